/*
 * Runs a goalkeeping mini-game on top of StadiumScene. updateLayer drives the scene states
 * (instructions, result panel, play, score banner, closing panel), and while playing updateDuel
 * steps each attack through run-up, flight and result. nextAttack places a striker at a bottom
 * corner and steers him in; when his kick animation reaches frame 4, shoot fires the ball at a
 * random zone, and save compares that zone with keeperZone once the ball reaches the keeper's
 * depth. elapsedMs, summed from the frame timestamps, is the one clock for the actors, the speech
 * bubbles and the pause between attacks, and paintLayer orders ball, goal and keeper by depth.
 */
import javax.microedition.lcdui.Graphics;

// Mini-game D: the player keeps goal. Strikers in the other kit run in from a
// corner and shoot at the left, the middle or the right of the goal; LEFT and
// RIGHT dive, FIRE or UP catch in the middle. A keeper who goes before the kick
// is sent the wrong way. A save scores more for each save in a row; a goal
// costs one of the 3 balls.
class DuelScene extends StadiumScene implements LookupTables {

    Worker keeper;
    Worker striker;
    Ball ball;
    // 0 run-up and kick, 1 shot on its way, 2 result
    int phase;
    // 0 left, 1 middle, 2 right; the keeper's is -1 until he moves
    int keeperZone;
    /**
     * Zone of the current shot, chosen in shoot; save compares it with keeperZone.
     */
    int shotZone;
    /**
     * Saves in a row, reset to 0 by a goal; the points formula caps it at 5, so a run pays 100,
     * 125, 150, 175, then 200 for the fifth save and every one after.
     */
    int saves;
    /**
     * Mirrors the striker's start x (-40 or 280), his steering target (84 or 156), the side of the
     * ball's kick offset and the direction he runs off in.
     */
    boolean fromLeft;
    /**
     * elapsedMs value after which the result phase ends; save sets it 1500 ms past the outcome.
     */
    long pauseUntil;

    DuelScene(MainCanvas game, boolean isHost) {
        super(game, isHost);
        init();
    }

    /**
     * Three balls; only a goal spends one, and the round ends when ballIndex reaches 0.
     */
    void init() {
        totalScore = 0;
        ballSlots = 3;
        ballIndex = 3;
        timeText = "";
        // Goes straight to state 1, the result panel, only for the host when prefs.findMarked
        // returns non-zero for either argument; otherwise the state 0 instruction panel shows
        // first.
        if (game.prefs.findMarked(true) == 0 && game.prefs.findMarked(false) == 0 || !isHost) {
            state = 0;
        } else {
            state = 1;
        }
    }

    void loadAssets(int step) {
        switch (step) {
            case 0:
                loadStadiumAssets(true, 8);
                initHud(true);
                game.pumpLoadingFrame();
                return;
            case 1:
                loadSpriteSets();
                // The keeper stands 15 units before the horizon at x 120; target keeps a copy of
                // that spot so nextAttack and the walk back after a dive can return him to it.
                keeper = new Worker(game, new Body3D(120, 0, horizonY - 15), true, 0, 0, 6, 2);
                keeper.target = keeper.body.copy();
                ball = new Ball(game, 120, 0, 0);
                // keeper and ball are built first because nextAttack repositions both.
                nextAttack();
                game.pumpLoadingFrame();
                return;
            case 2:
                game.finishLoading();
                return;
        }
    }

    /**
     * Turns a screen row into a pitch depth in whole units from distanceToLane's fixed-point
     * result.
     */
    int laneZ(int screenY) {
        return MainCanvas.fromFixed(distanceToLane(screenY));
    }

    // A new striker runs in from a bottom corner; the keeper is back in the middle.
    void nextAttack() {
        // nextInt can be negative, but the even test still splits both signs between the two
        // sides, since -3 % 2 is -1, not 0.
        fromLeft = game.random.nextInt() % 2 == 0;
        striker = new Worker(game, new Body3D(fromLeft ? -40 : 280, 0, laneZ(290)), false, 1, 1, fromLeft ? 1 : 3, 0);
        // Run-up speed grows with rewardLevel: 90 at level 0, 105 at level 1.
        striker.body.steerToward(fromLeft ? 84 : 156, 0, laneZ(205), 90 + 15 * rewardLevel);
        // Clears a ball caught on a middle save, drops queued animations and snaps the keeper back
        // to his home spot before the next kick.
        keeper.endCarry(ball);
        keeper.resetPending();
        keeper.body = keeper.target.copy();
        keeper.setStateAndDirection(0, 6);
        ball.stop();
        ball.visible = false;
        keeperZone = -1;
        phase = 0;
    }

    void paintLayer(Graphics g) {
        paintStadium(g);
        paintPitchLines(g);
        // A ball past the horizon depth is in the net and drawn before the goal frame; one between
        // keeper and goal line is drawn after the goal but under the keeper; otherwise it is drawn
        // over the keeper.
        boolean inNet = ball.body.z > MainCanvas.toFixed(horizonY);
        boolean behindKeeper = ball.body.z > keeper.body.z;
        if (inNet) {
            ball.draw(g, cameraPos);
        }
        paintGoal(g, 120);
        if (behindKeeper && !inNet) {
            ball.draw(g, cameraPos);
        }
        keeper.render(g, cameraPos);
        if (!behindKeeper) {
            ball.draw(g, cameraPos);
        }
        striker.render(g, cameraPos);
        paintHud(g);
        if (state == 0) {
            TextRenderer font = game.fontSmall;
            // The text wraps to 210 pixels, the panel is its height plus 15 pixels above and
            // below, and the text is centred on the panel's middle.
            char[] text = font.wrapText(MainCanvas.strings[26], 210);
            int h = font.getTextHeight(text);
            game.fillRoundPanel(g, 0, hudHeight, 240, h + 30);
            font.drawChars(g, text, 120, hudHeight + 15 + (h >> 1), 3);
        } else if (state == 1) {
            paintResultPanel(g);
        } else if (state >= 3) {
            paintScoreBanner(g);
        }
    }

    void updateLayer(int keys, int held, long now) {
        // Compared with == rather than a mask, so these act only when that exact key value
        // arrives.
        if (keys == 131072) {
            game.pauseSceneIfPlaying();
            return;
        }
        // With MenuScreen.cheatActivated set, this key ends the round at once with 1000 points and
        // the crowd reaction.
        if (keys == 1048576 && MenuScreen.cheatActivated && state < 3) {
            totalScore = 1000;
            showCrowdReaction();
            state = 3;
            return;
        }
        // elapsedMs grows by the gap between calls; the first call only records lastTickMs, since
        // 0 means no earlier tick.
        if (lastTickMs > 0L) {
            elapsedMs += now - lastTickMs;
        }
        lastTickMs = now;

        // States 0 and 1 return early, so the actors animate only from state 2 on; states 3 and 4
        // fall through so the last ball and players keep moving under the banner.
        switch (state) {
            case 0:
                if ((keys & 0x1020) != 0) {
                    state = 1;
                }
                return;
            case 1:
                if (checkCrowdTrigger(keys)) {
                    state = 2;
                    game.hud.reset();
                }
                return;
            case 2:
                updateCrowd();
                advanceAdvert();
                updateSpeech(elapsedMs);
                updateDuel(keys);
                break;
            case 3:
                if ((keys & 0x1020) != 0) {
                    state = 4;
                }
                break;
            case 4:
                // The closing panel widens 30 pixels a frame until it reaches at least 239, then
                // offerRetry is called.
                if (panelWidth < 239) {
                    panelWidth += 30;
                } else {
                    offerRetry();
                }
                break;
        }
        if (striker.state == 1 && phase > 0) {
            // after the kick the striker runs off
            striker.body.setVelocity(fromLeft ? 60 : -60, 0, 0);
        }
        striker.advanceTime(elapsedMs);
        ball.advance(elapsedMs);
        if (keeper.state == 6) {
            // back from a dive: walk to the middle of the goal
            if (!keeper.body.isMoving()) {
                keeper.body.steerToward(keeper.target, 20);
            } else if (keeper.isNearTarget()) {
                keeper.body = keeper.target.copy();
                keeper.setStateAndDirection(0, 6);
            }
        }
        keeper.advanceTime(elapsedMs);
    }

    void updateDuel(int keys) {
        // The keeper may commit once per attack, during the run-up or while the shot flies;
        // committing before the kick lets shoot steer the ball to another zone.
        if (keeperZone == -1 && phase < 2) {
            if ((keys & 0x808) != 0) {
                keeperZone = 0;
                keeper.beginSidestep(4);
            } else if ((keys & 0x2010) != 0) {
                keeperZone = 2;
                keeper.beginSidestep(0);
            } else if ((keys & 0x1222) != 0) {
                keeperZone = 1;
                // Loop mode 1 with one repeat plays the catch once; at its end repeatsLeft hits 0
                // and the sprite stops on its last frame.
                keeper.setStateAndDirection(7, 6);
                keeper.animation.loopMode = 1;
                keeper.animation.repeatsLeft = 1;
            }
        }
        switch (phase) {
            case 0:
                // The run-up ends when the striker's depth reaches the lane of row 205; he stops,
                // plays the kick once and queues state 1 with direction 0 from the left or 4 from
                // the right.
                if (striker.state == 1 && striker.body.z >= MainCanvas.toFixed(laneZ(205))) {
                    striker.body.stop();
                    striker.setState(2);
                    striker.animation.loopMode = 1;
                    striker.setPending(1, fromLeft ? 0 : 4);
                } else if (striker.state == 2 && striker.animation.frame >= Math.min(4, striker.animation.frameEnd)) {
                    shoot();
                }
                break;
            case 1:
                // Resolved as soon as the ball's depth reaches the keeper's home depth; its height
                // and x play no part, the zone comparison alone decides.
                if (ball.body.z >= keeper.target.z) {
                    save();
                }
                break;
            case 2:
                // Only after a goal, when the zones differ, is keepActorOnScreen applied to the
                // ball.
                if (keeperZone != shotZone) {
                    keepActorOnScreen(ball);
                }
                if (pauseUntil < elapsedMs) {
                    // The round ends when the balls run out, or for the host once totalScore
                    // reaches the second value of limitPairs for the current mode.
                    if (ballIndex == 0 || isHost && totalScore >= limitPairs[game.mode][1]) {
                        showCrowdReaction();
                        state = 3;
                    } else {
                        nextAttack();
                    }
                }
                break;
        }
    }

    // The striker picks a zone, away from a keeper who has already gone.
    void shoot() {
        // Math.abs of nextInt % 3 gives 0 to 2 for either sign. On a match with the committed
        // zone, adding 1 or 2 modulo 3 picks one of the other two, e.g. keeper 1 becomes 2 or 0;
        // an uncommitted keeper (-1) never matches.
        shotZone = Math.abs(game.random.nextInt() % 3);
        if (shotZone == keeperZone) {
            shotZone = (shotZone + 1 + Math.abs(game.random.nextInt() % 2)) % 3;
        }
        // The ball starts 10 units from the striker toward the goal centre and 10 units deeper.
        ball.body = new Body3D(MainCanvas.fromFixed(striker.body.x) + (fromLeft ? 10 : -10), 0, MainCanvas.fromFixed(striker.body.z) + 10);
        ball.visible = true;
        // Target x is 120 offset by 3/8 of the goal width per zone: a 96-wide goal puts the zones
        // at 84, 120 and 156. Speed is 140 plus 30 per rewardLevel; the last argument is a random
        // 6 to 17.
        ball.kickTo(120 + (shotZone - 1) * (goalImage.getWidth() * 3 >> 3), 100, 140 + 30 * rewardLevel, 6 + Math.abs(game.random.nextInt() % 12));
        game.playSoundIfChanged(3);
        phase = 1;
    }

    // The ball reaches the keeper: saved if he went to its zone, else a goal.
    void save() {
        if (keeperZone == shotZone) {
            // Pre-increment counts this save in the run before it is scored.
            int points = 75 + 25 * Math.min(++saves, 5);
            totalScore += points;
            // A middle save is caught and carried; a side save is parried back.
            if (shotZone == 1) {
                keeper.beginCarry(ball);
            } else {
                ball.reflect(2, Ball.parryBounce);
            }
            // String 57 introduces a first save and 58 a save in a run, followed by the points.
            showSpeech(new StringBuffer().append(MainCanvas.strings[saves > 1 ? 58 : 57]).append(" +").append(points).toString(), elapsedMs);
            game.playSoundIfChanged(5);
            keeper.attachAuxOverlay();
            spawnFlagPair();
            startBlink();
        } else {
            // A goal breaks the run, costs a ball and clears the banner; ballIndex reaching 0 ends
            // the round in updateDuel.
            saves = 0;
            showBanner = false;
            ballIndex--;
            resetBallBounce();
            game.playSoundIfChanged(4);
            game.vibrateIfOn(150);
            keeper.attachTopOverlay();
        }
        // Either outcome holds phase 2 for 1500 ms before the next attack or the end.
        pauseUntil = elapsedMs + 1500;
        phase = 2;
    }

    boolean isReady() {
        return state < 3;
    }
}
