/*
 * Runs a ball-bouncing round on the stadium scene. After optional tutorial pages (state 0) and a
 * ready state (1), the player in state 2 presses an action key as the ball descends. A press
 * inside the tolerance around targetY scores 50; any press lets the worker animation send the ball
 * back up, but after a miss the launch is 27 lower. When the ball reaches height 0, one of three
 * balls is spent and play returns to state 1, or ends in the banner state 3, after which state 4
 * widens the panel and calls offerRetry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BounceScreen extends StadiumScene implements LookupTables {
    Ball ball;
    Worker ballAnim;
    PackedImage promptSprite;
    TiledSprite sweetSpots;
    final int[] speedTable;
    Image ballImage;
    boolean bounced;
    boolean ballLaunched;
    TweenPoint bounceTarget;
    long nextBounceTime;
    /**
     * State values 0..3 used by updateLayer; state 4 is reached by assigning phaseEnd.
     */
    final int stateIdle = 0;
    final int stateStart = 1;
    final int stateAim = 2;
    final int stateDone = 3;
    /**
     * Height passed to steerTo for the next bounce. A new ball starts at 222 and each miss
     * subtracts 27.
     */
    int launchY;
    int bounceFrame;
    final int phaseInit = 0;
    final int phaseReady = 1;
    final int phaseActive = 2;
    final int phaseBounce = 3;
    final int phaseEnd = 4;
    int targetY;
    /**
     * Half-width of the hit window around targetY. It is 6 - rewardLevel, so rewardLevel 2 accepts
     * heights strictly between targetY-4 and targetY+4.
     */
    int tolerance;
    /**
     * Run of consecutive hits, capped at 20 and reset to 0 by a miss.
     */
    int bounceCount;

    BounceScreen(MainCanvas game, boolean isHost) {
        super(game, isHost);
        this.speedTable = new int[] { 0, 10, 20, 30, 40 };
        init();
    }

    @Override
    void init() {
        this.totalScore = 0;
        this.bounceCount = 0;
        // The tutorial is skipped only for the host when findMarked reports a nonzero result;
        // every guest sees it.
        if (this.game.prefs.findMarked(true) == 0 && this.game.prefs.findMarked(false) == 0 || !this.isHost) {
            this.state = 0;
        } else {
            this.state = 1;
        }
        this.timeText = "";
        // ballIndex counts the balls still available; it starts equal to ballSlots and counts down
        // as balls drop.
        this.ballSlots = 3;
        this.ballIndex = 3;
        this.launchY = 222;
        this.ballLaunched = false;
        this.bounceTarget = null;
        this.tutorialPage = 0;
        this.tutorialTexts = new int[] { 32, 33, 34 };
        this.tolerance = 6 - this.rewardLevel;
        this.showBanner = true;
    }

    @Override
    void loadAssets(int step) {
        switch (step) {
            case 0:
                loadStadiumAssets(false, 8);
                this.game.pumpLoadingFrame();
                initHud(true);
                this.game.pumpLoadingFrame();
                this.promptSprite = new PackedImage("dodge_prompt_arrows");
                this.promptSprite.visible = true;
                this.game.pumpLoadingFrame();
                this.sweetSpots = new TiledSprite("sweet_spots", 3, 1);
                this.game.pumpLoadingFrame();
                this.ballImage = MainCanvas.createImage("ball_xlg_transparent");
                this.game.pumpLoadingFrame();
                return;
            case 1:
                createBall();
                this.game.pumpLoadingFrame();
                return;
            case 2:
                loadSpriteSets();
                createAnim();
                this.game.pumpLoadingFrame();
                return;
            case 3:
                computeTargetY();
                this.game.finishLoading();
                return;
            default:
                return;
        }
    }

    void createBall() {
        this.ball = new Ball(this.game, 120, 111, 151, Ball.mediumDamping);
        // Gravity grows with rewardLevel: level 2 gives 49 + (98/4) = 49 + 24 = 73.
        this.ball.setGravity(49 + (((this.rewardLevel * 49) / 4) * 1));
        this.ball.steerTo(new Body3D(120, 111, 151), this.launchY);
        this.ball.drawShadow = false;
        this.ball.setSprite(new TiledSprite("ball_xlg", 1, 1));
    }

    void createAnim() {
        this.ballAnim = new Worker(this.game, new Body3D(120, 0, 151), true, 2, 0, 6, 0);
    }

    /**
     * The ball is drawn only during play (state 2). The hint ball image and the sweet-spot marker
     * appear in the tutorial, during play and after, and in state 1 once a ball has been lost.
     */
    @Override
    void paintLayer(Graphics g) {
        paintStadium(g);
        this.ballAnim.render(g, this.cameraPos);
        if (this.state > 1 && this.state < 3) {
            drawBall(g);
        }
        if (this.state > 1 || this.ballIndex < this.ballSlots || this.state == 0) {
            paintHud(g);
            // Anchor 3 centres the image on the point. The screen y is the worker's lane distance
            // minus targetY, so a larger targetY is drawn higher.
            g.drawImage(this.ballImage, 120, StadiumScene.laneToDistance(this.ballAnim.body.z) - this.targetY, 3);
            // The marker shows until nextBounceTime, using frame 0 after a hit and frame 2 after a
            // miss.
            if (this.bounceTarget != null && this.nextBounceTime > this.elapsedMs) {
                this.sweetSpots.paint(g, MainCanvas.fromFixed(this.bounceTarget.x), StadiumScene.laneToDistance(this.ballAnim.body.z) - MainCanvas.fromFixed(this.bounceTarget.y), this.bounceFrame, 3);
            }
        }
        if (this.state == 0) {
            drawHud(g);
        } else if (this.state == 1) {
            paintResultPanel(g);
        } else if (this.state >= 3) {
            paintScoreBanner(g);
        }
    }

    void drawBall(Graphics g) {
        this.ball.draw(g, this.cameraPos);
    }

    /**
     * Tutorial page 1 shows a demo marker at targetY and page 2 animates the ball counter; then
     * the current page text is wrapped to 210 px and centred in a panel 30 px taller than the
     * text.
     */
    void drawHud(Graphics g) {
        switch (this.tutorialPage) {
            case 1:
                if (this.bounceTarget == null) {
                    this.bounceTarget = new TweenPoint(120, this.targetY);
                }
                // In the second half of each second, if the previous flash has expired, the marker
                // is shown again for 500 ms.
                if (Math.abs(this.elapsedMs % 1000) > 500 && this.nextBounceTime < this.elapsedMs) {
                    this.nextBounceTime = this.elapsedMs + 500;
                    this.bounceFrame = 0;
                    break;
                }
                break;
            case 2:
                // Cycles the counter over 2000 ms in quarters of 2000/(3+1) = 500 ms: 0..499 gives
                // 3, 500..999 gives 2, 1000..1499 gives 1, and 1500..1999 gives 0.
                this.ballIndex = this.ballSlots - (Math.abs((int) this.elapsedMs % 2000) / (2000 / (this.ballSlots + 1)));
                break;
        }
        TextRenderer font = this.game.fontSmall;
        char[] short_text = font.wrapText(MainCanvas.strings[this.tutorialTexts[this.tutorialPage]], 210);
        int th = font.getTextHeight(short_text);
        this.game.fillRoundPanel(g, 0, this.hudHeight, 240, th + 30);
        font.drawChars(g, short_text, 120, this.hudHeight + 15 + (th >> 1), 3);
    }

    /**
     * Exact key values pause or trigger the cheat; otherwise the game clocks advance and the
     * current state handles the keys.
     */
    @Override
    void updateLayer(int keys, int screenWidth, long gameTime) {
        if (keys == 131072) {
            this.game.pauseSceneIfPlaying();
            return;
        }
        if (keys == 1048576 && MenuScreen.cheatActivated && this.state < 3) {
            this.totalScore = 1000;
            showCrowdReaction();
            this.state = 3;
            return;
        }
        // Time starts counting only after a first tick has set lastTickMs, so the first call only
        // records gameTime.
        if (this.lastTickMs > 0) {
            this.elapsedMs += gameTime - this.lastTickMs;
            if (this.state > 1 || this.ballIndex < this.ballSlots) {
                if (this.state < 3) {
                    // The play clock shown in timeText as whole seconds runs from state 2, or
                    // after the first ball is lost, until the round is done.
                    this.startMs += gameTime - this.lastTickMs;
                    this.timeText = Long.toString(this.startMs / 1000);
                    if (this.ballIndex < this.ballSlots) {
                        this.ballAnim.advanceTime(this.elapsedMs);
                    }
                }
            }
        }
        this.lastTickMs = gameTime;
        if (this.state > this.stateStart && this.state < this.stateDone) {
            updateCrowd();
            advanceAdvert();
        }
        switch (this.state) {
            case 0:
                // Either bit of 4128 counts as the action key in every state that uses it.
                if ((keys & 4128) != 0) {
                    this.tutorialPage++;
                    if (this.tutorialPage >= this.tutorialTexts.length) {
                        this.state = this.stateStart;
                        this.tutorialPage = 0;
                        this.ballSlots = 3;
                        this.ballIndex = this.ballSlots;
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (checkCrowdTrigger(keys)) {
                    this.state = 2;
                    this.game.hud.reset();
                    return;
                }
                return;
            case 2:
                // Only one press counts per bounce, and only while the ball descends (negative
                // vy); ballLaunched blocks further presses until the worker animation starts.
                if ((keys & 4128) != 0 && this.ball.body.vy < 0 && !this.ballLaunched) {
                    System.out.println("bounce key pressed");
                    this.ballLaunched = true;
                    this.nextBounceTime = this.elapsedMs + 1000;
                    // Both bounds are strict, so a height exactly at targetY plus or minus
                    // tolerance is a miss.
                    if (MainCanvas.fromFixed(this.ball.body.y) < this.targetY + this.tolerance && MainCanvas.fromFixed(this.ball.body.y) > this.targetY - this.tolerance) {
                        this.bounceTarget = new TweenPoint(MainCanvas.fromFixed(this.ball.body.x), this.targetY);
                        this.bounceFrame = 0;
                        if (this.bounceCount < 20) {
                            this.bounceCount++;
                        }
                        startBlink();
                        this.totalScore += 50;
                    } else {
                        this.bounceTarget = new TweenPoint(MainCanvas.fromFixed(this.ball.body.x), MainCanvas.fromFixed(this.ball.body.y));
                        this.launchY -= 27;
                        this.bounceFrame = 2;
                        this.bounceCount = 0;
                    }
                }
                // After a press, once the ball has dropped below targetY but is still above 111,
                // the worker plays state 5. Clearing ballLaunched lets the next press count.
                if (this.ballAnim.state != 5 && MainCanvas.fromFixed(this.ball.body.y) < this.targetY && MainCanvas.fromFixed(this.ball.body.y) > 111 && this.ballLaunched) {
                    System.out.println("bounce animation playing");
                    this.ballAnim.setStateAndDirection(5, 6);
                    this.ballAnim.setPending(0, 6);
                    this.ballLaunched = false;
                    // A marker below height 127 makes the animation skip its first frame.
                    if (MainCanvas.fromFixed(this.bounceTarget.y) < 127) {
                        System.out.println("Frame set to HEAD_BOUNCE_FRAME_SKIP");
                        this.ballAnim.animation.frame = 1;
                    }
                }
                // From frame 3 of the bounce animation, a descending ball is steered back up. Once
                // the host reaches the mode's score limit the target height is 302; targetY is
                // recomputed for the new flight.
                if (this.ballAnim.state == 5 && MainCanvas.fromFixed(this.ball.body.vy) < 0 && this.ballAnim.animation.frame >= 3) {
                    System.out.println("bounce ball");
                    if (this.isHost && this.totalScore >= LookupTables.limitPairs[this.game.mode][1]) {
                        this.ball.steerTo(new Body3D(120, 111, 151), 302);
                    } else {
                        this.ball.steerTo(new Body3D(120, 111, 151), this.launchY);
                    }
                    computeTargetY();
                }
                this.ball.update();
                this.ballAnim.advanceTime(this.elapsedMs);
                updateSpeech(this.elapsedMs);
                // For the host at the score limit, the round ends as soon as the ball's height
                // exceeds the worker's lane distance.
                if (this.isHost && this.totalScore >= LookupTables.limitPairs[this.game.mode][1] && StadiumScene.laneToDistance(this.ballAnim.body.z) - MainCanvas.fromFixed(this.ball.body.y) < 0) {
                    this.state = 3;
                    showCrowdReaction();
                }
                // Height 0 means the ball was lost: the bounce state and the marker are cleared
                // and one ball is used up.
                if (MainCanvas.fromFixed(this.ball.body.y) == 0) {
                    resetBallBounce();
                    this.ballLaunched = false;
                    this.bounceTarget = null;
                    this.showBanner = false;
                    this.ballIndex--;
                    // Balls remain: a fresh ball at launch height 222 goes back to the ready
                    // state, with a cheer hint due in 1750 ms.
                    if (this.ballIndex != 0) {
                        this.launchY = 222;
                        createBall();
                        this.state = this.stateStart;
                        this.nextCheerMs = this.elapsedMs + 1750;
                        showCheerHint();
                        this.ballAnim.attachTopOverlay();
                        this.bounced = false;
                        computeTargetY();
                        return;
                    }
                    this.state = this.stateDone;
                    showCrowdReaction();
                    this.ballAnim.attachTopOverlay();
                    return;
                }
                return;
            case 3:
                this.ballAnim.advanceTime(this.elapsedMs);
                if ((keys & 4128) != 0) {
                    this.state = this.phaseEnd;
                    return;
                }
                return;
            case 4:
                this.ballAnim.advanceTime(this.elapsedMs);
                // The panel grows by 30 px per frame until it is at least 239 wide; only then is
                // offerRetry called.
                if (this.panelWidth < 239) {
                    this.panelWidth += 30;
                    return;
                } else {
                    offerRetry();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * True until the round reaches the done state.
     */
    @Override
    boolean isReady() {
        return this.state < this.stateDone;
    }

    /**
     * Steps a copy of the ball's motion (vy reduced by gravity, y increased by vy/10 per step)
     * until the ball is at or below height 111 and not rising. It then replays steps-5 steps from
     * the start and stores that height. For example, if 12 steps are needed, targetY is the height
     * after 7.
     */
    void computeTargetY() {
        int vy = MainCanvas.fromFixed(this.ball.body.vy);
        int py = MainCanvas.fromFixed(this.ball.body.y);
        int steps = 0;
        while (true) {
            if (py > 111 || vy > 0) {
                vy -= MainCanvas.fromFixed(this.ball.gravity);
                py += vy / 10;
                steps++;
            } else {
                int steps2 = steps - 1;
                int sz = MainCanvas.fromFixed(this.ball.body.vy);
                int sy = MainCanvas.fromFixed(this.ball.body.y);
                // With fewer than 5 steps this loop does not run, and targetY stays at the ball's
                // current height.
                for (int i = 0; i < steps2 - 4; i++) {
                    sz -= MainCanvas.fromFixed(this.ball.gravity);
                    sy += sz / 10;
                }
                this.targetY = sy;
                return;
            }
        }
    }
}
