/*
 * Runs a five-kick penalty round. updateLayer drives a numbered state machine that takes each kick
 * through an instruction message, aim, bend and power choices, the kicker's run-up, ball flight,
 * goal checks and a pause, then sets up the next kick or ends the round. Each kick gets a shot
 * type whose shotTable row names the net cells to hit and any power or bend rule.
 * resolveBallArrival predicts the crossing cell and grades it, while checkGoalHit and
 * keepActorOnScreen handle posts, crossbar and net. Drawing shares a 20-band perspective offset
 * table that scrollCamera rebuilds as the camera eases, and loadAssets steps 0 to 5 must run in
 * order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PenaltyShotScreen extends StadiumScene implements LookupTables {

    final int shotsLimit = 3;
    /**
     * kickCount (5) sizes the slot arrays, the group of shot types per reward level in
     * chooseShotSlots and the number of trajectory meter segments in paintTrajectory.
     */
    final int kickCount = shotsLimit + 2;
    // column indices into shotTable
    int powerSlot = 0;
    /**
     * In the power column 0 means no rule, a positive value is the lowest powerLevel accepted and
     * a negative value bounds it from above: -1 accepts only levels 0 and 1, and 5 accepts only
     * level 5 because powerLevel tops out at 5.
     */
    int minPowerSlot = powerSlot + 1;
    int bendSlot = minPowerSlot + 1;
    final int powerLevelCount = 6;

    // per shot type: target area mask, required power (negative: maximum power), required bend
    final int[][] shotTable = {
            { 32319, 0, 0 },
            { 14043, 0, 0 },
            { 28086, 0, 0 },
            { 32767, 5, 0 },
            { 32767, -1, 0 },
            { 63, 0, 0 },
            { 32256, 0, 0 },
            { 4681, 0, 0 },
            { 18724, 0, 0 },
            { 64, 5, 0 },
            { 32767, 0, 3 },
            { 63, 0, 3 },
            { 32256, 0, 3 },
            { 20485, 0, 0 },
            { 4681, 0, 3 },
            { 4097, 0, 3 },
            { 16388, 0, 3 },
            { 20485, 5, 0 },
            { 1, 0, 0 },
            { 4096, 0, 0 }
    };

    // area bits of the net cells, bottom row first, five columns each
    final int[][] areaMasks = {
            { 4, 32, 256, 2048, 16384 },
            { 2, 16, 128, 1024, 8192 },
            { 1, 8, 64, 512, 4096 }
    };

    final int zoneLeftTop = 0;
    final int zoneLeftMid = zoneLeftTop + 1;
    final int zoneLeftBot = zoneLeftTop + 2;
    final int zoneMidTop = zoneLeftTop + 3;
    final int zoneMidMid = zoneLeftTop + 4;
    final int zoneMidBot = zoneLeftTop + 5;
    final int zoneRightTop = zoneLeftTop + 6;
    final int zoneRightMid = zoneLeftTop + 7;
    final int zoneRightBot = zoneLeftTop + 8;
    final int zoneCenterTop = zoneLeftTop + 9;
    final int zoneCenterMid = zoneLeftTop + 10;
    final int zoneCenterBot = zoneLeftTop + 11;
    final int zoneFarTop = zoneLeftTop + 12;
    final int zoneFarMid = zoneLeftTop + 13;
    final int netLeftCol = 0;
    final int netCol1 = 1;
    final int netCol2 = 2;
    final int netCol3 = 3;
    final int netCol4 = 4;
    final int netCol5 = 5;

    /**
     * Start depth of every ball, in pixels; advanceBall puts the finished ball back here.
     */
    final int ballStartY = MainCanvas.fromFixed(StadiumScene.distanceToLane(216));
    final int ballHighLimit = 2000;
    final int ballLowLimit = 1500;
    final int kicksPerGame = 5;
    final int maxBendSteps = 200;
    final int kickSpeedMax = 300;
    final int bonusStep = 100;
    final int netRows = 3;
    final int powerStepMs = 200; // power level step interval
    final int minSwipe = 0;
    final int swipeStep = 1;
    final int bendTypeCount = 2;
    final int aimLevels = 3;
    final int netDepth = 20;

    /**
     * Depth used by scrollCamera to skew the bands: each band's offset is scaled by its y relative
     * to this value.
     */
    public static final int vanishingLane = StadiumScene.distanceToLane(-75);

    final int cameraMaxLag = 200;
    final int goalPostHeight = 20;
    final int netTopY = 150;

    /**
     * Three balls take turns; advanceBall returns the one just used to its lane and start depth
     * and makes the next one, modulo 3, active.
     */
    Ball[] balls = new Ball[3];
    Worker kicker;
    Worker keeper;
    /**
     * Twenty depth bands from the top of the ground to its near edge, each holding the x offset
     * for that depth; pointAtHeight reads them.
     */
    TweenPoint[] netPoints = new TweenPoint[20];
    TweenPoint cameraCenter;

    Sprite meterSprite;
    Sprite arrowSprite;
    Sprite netGlowSprite;

    int viewWidth;
    int groundTop;
    int cameraX;
    int cameraTargetX;
    /**
     * Only the velocity of shotAim matters: adjustAim sets vx and vy, paintTrajectory previews
     * them, and applyKickPower uses them while replacing vz with a power-based speed.
     */
    Body3D shotAim;
    /**
     * Deadline in elapsedMs for the post-shot pause in state 10, set 1500 ms ahead by finishShot.
     */
    long pauseUntil;
    long nextPowerStepMs;
    /**
     * swipeUntil and buttonHeld drive key repeat in checkButtonHold and are shared by every button
     * mask it is asked about.
     */
    long swipeUntil;
    boolean buttonHeld;
    int activeBallIndex;
    /**
     * Bit set of net cells the current shot type accepts, copied from column 0 of shotTable.
     */
    int shotMask;
    /**
     * Power chosen in state 6, cycling 0 to 5; it sets kick speed, trims bend and is graded
     * against the power rule.
     */
    int powerLevel;
    /**
     * Per-shot flags cleared in retryShot: ballInNetChecked makes checkGoalHit run once, and
     * ballScored marks a goal. netResolved makes resolveBallArrival run once, and shotRejected
     * marks a shot that broke its type's rules.
     */
    boolean ballInNetChecked;
    boolean ballScored;
    boolean netResolved;
    boolean shotRejected;

    // number of points awarded for this shot
    int pointsAwarded;

    // current shot type
    int shotIndex;
    /**
     * Shot types for the five kicks, read from the end as ballIndex counts down.
     */
    int slotChoices[] = new int[kickCount];

    // true if slot was completed.
    boolean slotUsed[] = new boolean[kickCount];

    // net rect points
    int netLeftX;
    int netWidth;
    int netHeight;

    int netColStep; // 1/5 of width
    int netRowStep; // 1/3 of height

    /**
     * String index of the message explaining the last failed shot, or -1; retryShot shows it
     * instead of the shot instructions and advanceOnKey clears it.
     */
    short failReason;
    boolean shotPending;

    PenaltyShotScreen(MainCanvas game, boolean challenged) {
        super(game, challenged);
        init();
    }

    /**
     * Resets the round: ballIndex counts kicks left, starting at five, and ballSlots fixes how
     * many HUD icons paintTimeOrBalls draws.
     */
    void init() {
        totalScore = 0;
        ballIndex = kicksPerGame; // ballIndex represents the count of balls in the field!!!
        pointsAwarded = -1;
        ballSlots = ballIndex;
        failReason = -1;
    }

    /**
     * Shuffles the five shot types of the current reward level into slotChoices by drawing without
     * replacement, so rewardLevel 2 gives types 10 to 14 in random order. shotTable has 20 rows,
     * which covers reward levels 0 to 3.
     */
    void chooseShotSlots() {
        int rand;
        Vector things = new Vector();
        int first = rewardLevel * kickCount;
        int last = first + kickCount;
        for (int i = first; i < last; i++) {
            things.addElement(new Integer(i));
        }

        for (int i = 0; i < kickCount; i++) {
            // The remainder's magnitude is below the vector size, so its absolute value is a valid
            // index from 0 to size - 1.
            rand = Math.abs(game.random.nextInt() % things.size());
            slotChoices[i] = ((Integer) things.elementAt(rand)).intValue();
            things.removeElementAt(rand);
        }
        // ballIndex is still five here, so the first kick reads slotChoices[4].
        shotIndex = slotChoices[ballIndex - 1];
        // NOTE: shotTable is [shotType][shotProps]
        shotMask = shotTable[shotIndex][0];
    }

    /**
     * Builds the scene in stages, one per call with loadingProgress 0 to 5, calling
     * pumpLoadingFrame between heavy allocations; step 5 ends loading. Later steps rely on earlier
     * ones: step 1 places balls using viewWidth, and step 3 places the kicker from the active ball
     * made in step 1.
     */
    void loadAssets(int loadingProgress) {
        int i;
        switch (loadingProgress) {
            case 0:
                loadStadiumAssets(true, 16);
                // The world spans three 240-pixel screens; the camera centre starts at (720 - 240)
                // >> 1 = 240, showing the middle one.
                viewWidth = 240 * 3;
                groundTop = StadiumScene.distanceToLane(stadiumLayer.getHeight() + stadiumTopImage.getHeight() + advertLayer.height);
                cameraCenter = new TweenPoint(viewWidth - 240 >> 1, 0);
                // buildHeightTable reads groundTop, so it must follow the line above.
                buildHeightTable();
                netWidth = goalImage.getWidth();
                netHeight = goalImage.getHeight();
                // Centres the goal in the 720-pixel world; netColStep and netRowStep are
                // fixed-point fifths and thirds of the net, used by findNetArea.
                netLeftX = viewWidth - netWidth >> 1;
                netColStep = MainCanvas.toFixed(netWidth) / 5;
                netRowStep = MainCanvas.toFixed(netHeight) / 3;
                netGlowSprite = new TiledSprite("netglow", 3, 1);
                netGlowSprite.frameDelay = 150;
                netGlowSprite.loopMode = 3;
                break;
            case 1:
                // ball sprite
                for (i = 0; i < 3; i++) {
                    game.pumpLoadingFrame();
                    balls[i] = new Ball(game, (viewWidth >> 1) + GameConstants.laneOffsets[i], 0, ballStartY, Ball.heavyDamping);
                }
                // advanceBall resets ball 0 and moves the turn on, so the first kick is taken with
                // ball 1 and shotAim starts from its position.
                activeBallIndex = 0;
                advanceBall();
                break;
            case 2:
                // bend meter
                game.pumpLoadingFrame();
                meterSprite = new PackedImage("bend_meter");
                meterSprite.frameDelay = 200;
                meterSprite.setSequenceRange(0, 2);
                meterSprite.loopMode = 3;
                arrowSprite = new PackedImage("bend_arrows");
                initHud(true);
                break;
            case 3:
                loadSpriteSets();
                game.pumpLoadingFrame();
                // The kicker stands 30 pixels left of and 60 pixels nearer than the active ball,
                // the same offset placeKicker uses before each later kick.
                kicker = new Worker(game,
                        new Body3D(MainCanvas.fromFixed(balls[activeBallIndex].body.x) - 30, 0, MainCanvas.fromFixed(balls[activeBallIndex].body.z) - 60),
                        true,
                        1,
                        0,
                        1,
                        0);
                game.pumpLoadingFrame();
                // The keeper stands at the world's centre x, one kicker spacing in front of
                // horizonY.
                Body3D keeperPos = new Body3D(viewWidth >> 1,
                        0,
                        horizonY - kicker.spacing
                );
                keeper = new Worker(game, keeperPos, true, 0, 0, 6, 2);
                // target goes to where he originally was.
                keeper.target = keeperPos.copy();
                break;
            case 4:
                chooseShotSlots();
                // The tutorial (state 0) runs when no preference entry is marked either way or
                // when this player is not the host; otherwise play waits in state 1.
                if (game.prefs.findMarked(true) == 0 && game.prefs.findMarked(false) == 0 || !isHost) {
                    state = 0;
                    tutorialTexts = new int[]{270, 271, 272};
                    tutorialPage = 0;
                    System.out.println("In calll first time");
                    game.hud.showMessageWithValue(MainCanvas.strings[tutorialTexts[tutorialPage]], tutorialTexts[tutorialPage]);
                } else {
                    state = 1;
                }
                break;
            case 5:
                game.finishLoading();
                break;
        }
    }

    /**
     * ***************************************************************************
     * PENALTY specific
     * ***************************************************************************
     */

    void retryShot() {
        // Prepares the next kick from state 2. It picks the shot type and shows either the last
        // failure reason or the new instructions. It releases any ball the keeper holds, rotates
        // to the next ball, repositions the kicker and clears the per-shot flags. finishShot has
        // already decremented ballIndex, so this reads the next entry of slotChoices.
        shotIndex = slotChoices[ballIndex - 1];
        if (failReason != -1) {
            game.hud.showMessageWithValue(MainCanvas.strings[failReason], failReason);
        } else {
            game.hud.showMessageWithValue(MainCanvas.strings[237 + shotIndex], 237 + shotIndex);
        }
        shotPending = false;
        shotMask = shotTable[shotIndex][0];
        keeper.endCarry(balls[activeBallIndex]);
        advanceBall();
        placeKicker();
        ballScored = netResolved = ballInNetChecked = false;
    }

    /**
     * Returns the current ball to its lane and start depth, then makes the next ball active and
     * retargets the camera. Aim is reset: no sideways speed, lift halfway between minLift and
     * maxLift, forward speed maxKickSpeed, no bend and power 0.
     */
    void advanceBall() {
        balls[activeBallIndex].body = new Body3D(
                (viewWidth >> 1) + GameConstants.laneOffsets[activeBallIndex],
                0,
                ballStartY);
        balls[activeBallIndex].updateSize();
        // Pre-increment then modulo cycles 0, 1, 2, 0; the reset above must happen before the
        // index moves.
        activeBallIndex = ++activeBallIndex % 3;
        updateCameraTarget();
        shotAim = new Body3D(balls[activeBallIndex].body.copy());
        shotAim.vx = 0;
        shotAim.vy = GameConstants.maxLift + GameConstants.minLift >> 1;
        shotAim.vz = GameConstants.maxKickSpeed;
        balls[activeBallIndex].clearPush();
        balls[activeBallIndex].visible = true;
        powerLevel = 0;
    }

    void placeKicker() {
        // Same offset from the active ball as in loadAssets, with the kicker's animation state
        // reset.
        kicker.body = new Body3D(MainCanvas.fromFixed(balls[activeBallIndex].body.x) - 30, 0, MainCanvas.fromFixed(balls[activeBallIndex].body.z) - 60);
        kicker.setState(0);
    }


    void paintLayer(Graphics g){
        // Draws back to front: stadium, pitch lines and play field, then the score banner from
        // state 12 on, the HUD and, in state 1, the result panel.
        paintStadium(g);
        paintPitchLines(g);
        paintPlayfield(g);
        if (state >= 12) {
            paintScoreBanner(g);
        }
        paintHud(g);

        if (state == 1) {
            paintResultPanel(g);
        }
    }


    void paintPlayfield(Graphics g) {
        // Orders goal, keeper, ball and kicker by depth. The goal is drawn before the ball unless
        // the ball is deeper than the goal line plus netDepth, and the keeper before the ball
        // unless the ball is deeper than him, so whichever is nearer ends on top. The kicker is
        // drawn last.
        Ball ball = balls[activeBallIndex];
        boolean behindGoalie = ball.body.z > keeper.body.z;
        boolean behindGoalLine = MainCanvas.fromFixed(ball.body.z) > horizonY + netDepth;
        // Screen x of the goal centre: the world centre 360 minus the band offset at goal-line
        // depth.
        int targetXOffset = (viewWidth >> 1) - MainCanvas.fromFixed(pointAtHeight(MainCanvas.toFixed(horizonY)).x);

        if (!behindGoalLine) {
            paintGoal(g, targetXOffset);
        }

        if (!behindGoalie) {
            keeper.render(g, pointAtHeight(keeper.body.z));
        }

        // arrows and meter
        if (state >= 4 && state <= 6) {
            paintTrajectory(g);
        }

        // The shadow is dropped when ball and keeper share a depth.
        ball.drawShadow = ball.body.z != keeper.body.z;
        ball.draw(g, pointAtHeight(ball.body.z));

        if (behindGoalLine) {
            paintGoal(g, targetXOffset);
        }

        if (behindGoalie) {
            keeper.render(g, pointAtHeight(keeper.body.z));
        }
        kicker.render(g, pointAtHeight(kicker.body.z));
    }

    void paintTimeOrBalls(Graphics g) {
        // Draws one HUD icon per kick. Kicks still to come (i < ballIndex) show the plain ball.
        // The slot of the kick just taken (i == ballIndex) advances its sprite one frame per paint
        // until the last, and older slots show the last frame. Slots whose kick scored use the
        // bounce sprite.
        int x;
        PackedImage declared;
        for (int i = 0; i < ballSlots; i++) {
            // Slots sit ballSlotWidth apart from x = 8, each icon centred: with width 20, slot 1
            // is at 8 + 20 + 10 = 38.
            x = 7 + ballSlotWidth * i + 1 + (ballSlotWidth >> 1);

            declared = (PackedImage) hudBallSprite.self();
            if (i < ballIndex) {
                g.drawImage(hudBallImage, x, 10, Graphics.HCENTER | Graphics.VCENTER);
            } else if (slotUsed[i]) {
                declared = (PackedImage) hudBallBounce.self();
            }

            if (i == ballIndex) {
                declared.paint(g, x, 10, ballBounceFrame, Graphics.HCENTER | Graphics.VCENTER);
                if (ballBounceFrame < (declared.frameTotal - 1)) {
                    ballBounceFrame++;
                }
            } else if (i > ballIndex) {
                declared.paint(g, x, 10, declared.frameTotal - 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    void paintGoal(Graphics g, int perspOffset) {
        // draw goal
        g.drawImage(goalImage, perspOffset, 100, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(goalShadowImage, perspOffset, 100, Graphics.HCENTER | Graphics.BOTTOM);

        int tlx = perspOffset - (netWidth >> 1);

        // The lit area is inset 4 pixels at each side and 4 at the top so the glow stays inside
        // the posts and crossbar; sizes stay fixed-point until drawn.
        int innerWidth = MainCanvas.toFixed(netWidth - 8);
        int innerHeight = MainCanvas.toFixed(netHeight - 4);
        int colWidth = innerWidth / 5;
        int rowHeight = innerHeight / 3;

        int sum = shotMask;
        // inset the net so that it doesn't overlap the posts
        int xs = tlx + 4;
        int ys = 100 - MainCanvas.fromFixed(innerHeight);

        g.setColor(MenuScreen.blinkColors[0]);

        // all of them
        if ((sum & 0x7fff) == 0x7fff) {
            paintNetCell(g, xs, ys, xs, ys,
                    MainCanvas.fromFixed(innerWidth),
                    MainCanvas.fromFixed(innerHeight));
            sum &= ~0x7fff;
        }

        // first two columns
        if ((sum & 0x3f) == 0x3f) {
            paintNetCell(g, xs, ys, xs, ys,
                    MainCanvas.fromFixed(colWidth << 1),
                    MainCanvas.fromFixed(innerHeight));
            sum &= ~0x3f;
        }

        // last two columns
        if ((sum & 0x7e00) == 0x7e00) {
            paintNetCell(g, xs, ys,
                    xs + MainCanvas.fromFixed(innerWidth - (colWidth << 1)), ys,
                    MainCanvas.fromFixed(colWidth << 1),
                    MainCanvas.fromFixed(innerHeight));
            sum &= ~0x7e00;
        }

        // top two rows
        if ((sum & 0x36db) == 0x36db) {
            paintNetCell(g, xs, ys, xs, ys,
                    MainCanvas.fromFixed(innerWidth),
                    MainCanvas.fromFixed(rowHeight << 1));
            sum &= ~0x36db;
        }

        // bottom two rows
        if ((sum & 0x6db6) == 0x6db6) {
            paintNetCell(g, xs, ys,
                    xs,
                    100 - MainCanvas.fromFixed(rowHeight << 1),
                    MainCanvas.fromFixed(innerWidth),
                    MainCanvas.fromFixed(rowHeight << 1));
            sum &= ~0x6db6;
        }

        // first column
        if ((sum & 0x7) == 0x7) {
            paintNetCell(g, xs, ys, xs, ys,
                    MainCanvas.fromFixed(colWidth),
                    MainCanvas.fromFixed(innerHeight));
            sum &= ~0x7;
        }

        // middle column
        if ((sum & 0x1c0) == 0x1c0) {
            paintNetCell(g, xs, ys,
                    xs + MainCanvas.fromFixed(colWidth << 1), ys,
                    MainCanvas.fromFixed(colWidth),
                    MainCanvas.fromFixed(innerHeight));
            sum &= ~0x1c0;
        }

        // last column
        if ((sum & 0x7000) == 0x7000) {
            paintNetCell(g, xs, ys,
                    xs + MainCanvas.fromFixed(innerWidth - colWidth), ys,
                    MainCanvas.fromFixed(colWidth),
                    MainCanvas.fromFixed(innerHeight));
            sum &= ~0x7000;
        }

        // top row
        if ((sum & 0x1249) == 0x1249) {
            paintNetCell(g, xs, ys, xs, ys,
                    MainCanvas.fromFixed(innerWidth),
                    MainCanvas.fromFixed(rowHeight));
            sum &= ~0x1249;
        }

        // middle row
        if ((sum & 0x2492) == 0x2492) {
            paintNetCell(g, xs, ys,
                    xs,
                    100 - MainCanvas.fromFixed(rowHeight << 1),
                    MainCanvas.fromFixed(innerWidth),
                    MainCanvas.fromFixed(rowHeight));
            sum &= ~0x2492;
        }

        // bottom row
        if ((sum & 0x4924) == 0x4924) {
            paintNetCell(g, xs, ys,
                    xs,
                    100 - MainCanvas.fromFixed(rowHeight),
                    MainCanvas.fromFixed(innerWidth),
                    MainCanvas.fromFixed(rowHeight));
            sum &= ~0x4924;
        }

        // remaining single cells
        int i, j;
        // Bits left over are painted cell by cell, row i counted up from the goal line as in
        // areaMasks.
        if (sum != 0) {
            for (i = 0; i < netRows; i++) {
                for (j = 0; j < 5; j++) {
                    if ((sum & areaMasks[i][j]) != 0) {
                        paintNetCell(g, xs, ys, xs + MainCanvas.fromFixed(j * colWidth), 100 - MainCanvas.fromFixed((i + 1) * rowHeight),
                                MainCanvas.fromFixed(colWidth),
                                MainCanvas.fromFixed(rowHeight));
                    }
                }
            }
        }
        // Restores a full-screen clip so later drawing is not cut to the last cell.
        g.setClip(0, 0, 240, 302);
    }

    void paintNetCell(Graphics g, int tlx, int tly, int clx, int cly, int cw, int ch) {
        // Clips to one region and draws the whole glow sprite from the net's inner top-left, so
        // only the part over that region shows.
        g.setClip(clx, cly, cw, ch);
        netGlowSprite.paint(g, tlx, tly, Graphics.TOP | Graphics.LEFT);
    }


    // return TweenPoint representing x on net lines
    TweenPoint pointAtHeight(int h) {
        // Finds the first of the 20 bands whose y is at or beyond h and returns its x offset; an h
        // beyond every band gets band 0. Only x is filled in.
        TweenPoint p = new TweenPoint(0, 0);
        p.x = netPoints[0].x;
        for (int i = 0; i < 20; i++) {
            if (h <= netPoints[i].y) {
                p.x = netPoints[i].x;
                break;
            }
        }
        return p;
    }

    // fill in the height look up table with appropriate x values.
    void buildHeightTable() {
        // Splits groundTop into 20 equal depths, band i ending at (i + 1) / 20 of it, each
        // starting at x offset 240; scrollCamera later skews them.
        int y;
        for (int i = 0; i < 20; i++) {
            y = MainCanvas.fromFixed((i + 1) * groundTop / 20);
            netPoints[i] = new TweenPoint(viewWidth - 240 >> 1, y);
        }
    }

    // eases the camera toward its target and skews the height table accordingly
    void scrollCamera() {
        // Moves cameraX a quarter of the remaining gap per call and snaps within 4 pixels, so a
        // gap of 100 becomes 75, 57, 43 and so on. Any gap of 4 or more moves at least 1, so the
        // snap is reached. Each band's x then becomes the camera centre minus cameraX -
        // cameraX·(vanishingLane - y)/vanishingLane, that is minus cameraX·y/vanishingLane, giving
        // the skew. cameraPos takes the last band.
        if (cameraX != cameraTargetX) {
            cameraX += (cameraTargetX - cameraX) / 4;
            if (Math.abs(cameraX - cameraTargetX) < 4) {
                cameraX = cameraTargetX;
            }
            // new center, world coords
            int newCX = (viewWidth >> 1) + cameraX - 240 / 2;
            cameraCenter.x = MainCanvas.toFixed(newCX);

            long t;
            for (int i = 0; i < 20; i++) {
                t = MainCanvas.divFixedLong(MainCanvas.mulFixed(MainCanvas.toFixed(cameraX), vanishingLane - netPoints[i].y), vanishingLane);
                netPoints[i].x = cameraCenter.x - (MainCanvas.toFixed(cameraX) - (int) t);
            }

            cameraPos.x = netPoints[netPoints.length - 1].x;
        }
    }

    void updateCameraTarget() {
        // set new center
        cameraTargetX = MainCanvas.fromFixed(balls[activeBallIndex].body.x) - (viewWidth >> 1);
    }


    // real_y is NOT in 3D!!!
    void paintTiledImage(Graphics g, Image im, int realY) {
        // tile it from the beginning.
        int width = im.getWidth();
        // Starts the first tile left of the screen edge by the band offset at that y modulo the
        // tile width, then repeats tiles until x passes 240.
        int x = -(MainCanvas.fromFixed(pointAtHeight(StadiumScene.distanceToLane(realY)).x) % width);
        while (x <= 240) {
            g.drawImage(im, x, realY, Graphics.TOP | Graphics.LEFT);
            x += width;
        }
    }

    /**
     * Paints 16 grass strips downward from realY, each shifted by the band offset for its own y,
     * so strips at different depths shift by different amounts.
     */
    void paintGrass(Graphics g, int realY) {
        int tk;
        for (int i = 0; i < 16; i++) {
            tk = pointAtHeight(StadiumScene.distanceToLane(realY)).x;
            grassLayer.seqFrame = i;
            paintTiledSprite(g, grassLayer, -tk, realY);
            realY += grassLayer.height;
        }
    }

    void paintPitchLines(Graphics g) {
        // Draws the goal line at y = 100 and a box 1.5 goal widths wide there, an eighth wider at
        // y = 133 for perspective. It adds the spot at y = 165, the penalty line at y = 201 and a
        // lower half ellipse below it. Each piece is shifted by the band offset at its own depth.
        g.setColor(0xffffff);
        // goal line
        g.drawLine(0, 100, 240, 100);
        int w = goalImage.getWidth() * 3 >> 1;
        int w2 = w + (w >> 3);
        int h = 133;
        int tk = (viewWidth - w >> 1) - MainCanvas.fromFixed(pointAtHeight(MainCanvas.toFixed(horizonY)).x);
        int tk2 = (viewWidth - w2 >> 1) - MainCanvas.fromFixed(pointAtHeight(StadiumScene.distanceToLane(h)).x);
        // side lines
        g.drawLine(tk, 100, tk2, h);
        g.drawLine(tk2, h, tk2 + w2, h);
        g.drawLine(tk + w, 100, tk2 + w2, h);
        int y = 4;
        int r = 2;

        int realY;
        realY = StadiumScene.distanceToLane(201);
        // spot
        g.fillArc((viewWidth >> 1) - MainCanvas.fromFixed(pointAtHeight(realY + MainCanvas.toFixed(horizonY) >> 1).x) - (r << 1), 165, r << 2, y, 0, 360);

        // penalty line
        g.fillRect(0, 201, 240, r);
        int perim = 72;
        int radius = 15;
        tk = (viewWidth >> 1) - MainCanvas.fromFixed(pointAtHeight(realY).x);
        // arc of the penalty area line
        g.drawArc(tk - perim, 186, perim << 1, radius << 1, 180, 180);
        // Drawn twice, one pixel apart, for a two-pixel line.
        g.drawArc(tk - perim, 187, perim << 1, radius << 1, 180, 180);
    }

    /**
     * Previews the shot by stepping a copy of the active ball five times with gravity 98 and the
     * aim velocity, drawing a meter segment at each stored position. Segments are drawn from the
     * farthest step to the nearest so nearer ones overlap. Each step is pushed sideways by
     * sinFixed(25·(i + 1)) times minus half of pushX, so the preview curves with the bend.
     */
    void paintTrajectory(Graphics g) {
        Vector steps = new Vector();
        Ball vtb = new Ball(game, balls[activeBallIndex].body.copy());
        vtb.setGravity(98);
        vtb.body.setVelocity(
                MainCanvas.fromFixed(shotAim.vx),
                MainCanvas.fromFixed(shotAim.vy),
                MainCanvas.fromFixed(shotAim.vz));

        // fill trajectory buffer
        for (int i = 0; i < kickCount; i++) {
            vtb.update();
            steps.addElement(vtb.body.copy());
        }

        int j;
        int i;
        TweenPoint point;
        int tp;
        int sc;
        int laneY;
        int seq;
        // draw steps in reverse order so that trajectory is backwards
        for (i = kickCount - 1; i >= 0; i--) {
            vtb.body = (Body3D) steps.elementAt(i);
            point = pointAtHeight(vtb.body.z);
            // In state 5 the middle segment, step 2, gets left and right arrows at ground level
            // and at the segment; bk wobbles them 0 to 3 pixels with frameCount.
            boolean highlight = state == 5 && i == 2;
            int bk = game.frameCount % 8 >> 1;

            j = MainCanvas.sinFixed(25 * (i + 1));
            vtb.body.x += MainCanvas.mulFixedInt(j, -(balls[activeBallIndex].pushX >> 1));

            // x meter or bend wave, whatever you want to call it.
            sc = MainCanvas.fromFixed(vtb.body.x) - MainCanvas.fromFixed(point.x);
            laneY = StadiumScene.laneToDistance(vtb.body.z);
            if (highlight) {
                arrowSprite.paint(g, sc - (meterSprite.width >> 1) - bk, laneY, 0, 1, Graphics.RIGHT | Graphics.BOTTOM);
                arrowSprite.paint(g, sc + (meterSprite.width >> 1) + bk, laneY, 1, 1, Graphics.LEFT | Graphics.BOTTOM);
            }
            // Lifts the segment from its ground position by the step's height.
            tp = laneY - MainCanvas.fromFixed(vtb.body.y);

            // y meter
            if (state == 6) {
                // always draw all the segments, and highlight the ones that have been selected
                seq = 0;
                // In state 6 the first powerLevel steps use sequence frame 3 and the rest frame 0,
                // so power 3 lights steps 0 to 2, nearest the ball.
                if (i < powerLevel) {
                    seq = 3;
                }
                meterSprite.paint(g, sc, tp, i, seq, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                meterSprite.paint(g, sc, tp, i, meterSprite.seqFrame, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // x meter
            if (highlight) {
                arrowSprite.paint(g, sc - (meterSprite.width >> 1) - bk, tp, 0, 0, Graphics.RIGHT | Graphics.BOTTOM);
                arrowSprite.paint(g, sc + (meterSprite.width >> 1) + bk, tp, 1, 0, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }

    /**
     * ***************************************************************************
     * INPUT
     * ***************************************************************************
     */
    void updateLayer(int btns, int prevBtns, long et) {
        // Per-frame update. Pause and cheat keys return before any timing. elapsedMs then
        // accumulates the gap between calls, skipping the first while lastTickMs is 0. Keys in
        // states 3 to 6 step through the shot setup, and actors, speech, net glow and camera
        // update every frame. Ball physics runs from state 8.
        if (btns == 131072) {
            game.pauseSceneIfPlaying();
            return;
        }
        else if (btns == 1048576 && MenuScreen.cheatActivated && state < 12) {
            // Jumps straight to the end banner with 1000 points.
            totalScore = 1000;
            showCrowdReaction();
            state = 12;
            return;
        }
        if (lastTickMs > 0) {
            elapsedMs += et - lastTickMs;
        }
        lastTickMs = et;

        if (state >= 3 && state <= 6) {
            if (state == 4 || state == 5) {
                meterSprite.updateSequence(elapsedMs);
            }
            // Mask 0x1020 advances the setup and 262144 steps it back.
            if ((btns & 0x1020) != 0) {
                advanceOnKey();
            } else if (btns == 262144) {
                rollbackState();
            }
        }

        kicker.advanceTime(elapsedMs);
        updateKeeper();

        updateSpeech(elapsedMs);
        netGlowSprite.updateFrame(elapsedMs);

        scrollCamera();
        if (state >= 8) {
            for (int i = 0; i < 3; i++) {
                balls[i].advance(et);
            }

        }
        if (state > 1 && state < 12) {
            updateCrowd();
            advanceAdvert();
        }

        // States: 0 tutorial, 1 waits until checkCrowdTrigger accepts, 2 sets up the next kick, 3
        // instructions, 4 aim, 5 bend, 6 power, 7 run-up, 8 flight, 9 ball settling, 10 pause, 11
        // kicker leaving, 12 end banner, 13 panel sliding in.
        switch (state) {
            case 0:
                if ((btns & 0x1020) != 0) {
                    nextTutorialStep();
                }
                break;
            case 1:
                if (checkCrowdTrigger(btns)) {
                    state = 3;
                    game.hud.setMessageValue(MainCanvas.strings[237 + shotIndex], 237 + shotIndex);
                }
                break;
            case 2:
                retryShot();
                state = 3;
                break;
            case 4:
                adjustAim(btns, prevBtns, elapsedMs);
                break;
            case 5:
                adjustBend(btns, prevBtns, elapsedMs);
                break;
            case 6:
                cyclePowerLevel();
                break;
            case 7:
                // The ball is struck on frame 4 of the kicker's animation.
                if (kicker.animation.frame == 4) {
                    applyKickPower();
                    state = 8;
                }
                break;
            case 8:
                checkBallProgress(balls[activeBallIndex]);
                break;
            case 9:
                keepActorOnScreen(balls[activeBallIndex]);
                // when ball is done moving, go on to the next shot
                if (balls[activeBallIndex].body.isMoving() == false) {
                    finishShot();
                }
                break;
            case 10:
                keepActorOnScreen(balls[activeBallIndex]);
                if (pauseUntil < elapsedMs) {
                    // The round ends after the fifth kick or, for the host, once totalScore
                    // reaches the mode's value in limitPairs; otherwise state 2 sets up the next
                    // kick.
                    if (ballIndex <= 0 || isHost && totalScore >= LookupTables.limitPairs[game.mode][1]) {

                        state = 11;
                        if (kicker.nextBody != null) {
                            kicker.body = kicker.nextBody;
                            kicker.nextBody = null;
                        }
                        // The kicker walks off sideways: left of the screen centre he gets vx 80
                        // and direction 0, otherwise -80 and direction 4.
                        boolean aimLeft = MainCanvas.fromFixed(kicker.body.x) < 120 + MainCanvas.fromFixed(pointAtHeight(kicker.body.z).x);
                        kicker.body.setVelocity(aimLeft ? 80 : -80, 0, 0);
                        kicker.setStateAndDirection(1, aimLeft ? 0 : 4);
                    } else {
                        state = 2;
                    }
                }
                break;
            case 11:
                // The end banner appears once the kicker has left the screen.
                if (!kicker.isOnScreen(pointAtHeight(kicker.body.z))) {
                    showCrowdReaction();
                    state = 12;
                }
                break;
            case 12:
                if ((btns & 0x1020) != 0) {
                    state = 13;
                }
                break;
            case 13:
                // show the panel
                if (panelWidth < 239) {
                    panelWidth += 30;
                } else {
                    offerRetry();
                }
                break;

        }

    }

    void updateKeeper() {
        // While the keeper is in state 6 and stopped, he steers back toward his home target at
        // speed 20. On arriving he is snapped home, and if the ball is settling in state 9 this
        // also finishes the shot. In any other keeper state his body is held still.
        if (keeper.state == 6) {
            if (!keeper.body.isMoving()) {
                keeper.body.steerToward(keeper.target, 20);
            } else if (keeper.isNearTarget()) {
                resetKeeper();
                if (state == 9) {
                    finishShot();
                }
            }
        } else {
            keeper.body.stop();
        }
        keeper.advanceTime(elapsedMs);
    }

    void resetKeeper() {
        // Snaps the keeper back to his home target and sets state 0, direction 6.
        keeper.body = keeper.target.copy();
        keeper.setStateAndDirection(0, 6);
    }

    void checkBallProgress(Ball ball) {
        // Runs each frame of state 8. When the ball's front edge reaches the keeper's depth, state
        // 9 begins. A rejected shot is then carried by the keeper, or parried to just in front of
        // him when he is in state 3. Past the midpoint between keeper and kicker,
        // resolveBallArrival grades the shot once. A ball that loses all forward speed before
        // either ends the shot as a miss.
        int bZ = MainCanvas.fromFixed(ball.body.z);
        int gZ = MainCanvas.fromFixed(keeper.body.z);

        if (bZ + ball.halfWidth >= gZ) {
            state = 9;
            if (shotRejected) {
                findNetArea(ball);
                if (keeper.state != 3) {
                    keeper.beginCarry(ball);
                } else {
                    game.playSoundIfChanged(4);
                    ball.reflect(2, Ball.parryBounce);
                    ball.body.z = keeper.body.z - MainCanvas.toFixed(ball.halfWidth);
                }
            }
        }
        else if (bZ > gZ + MainCanvas.fromFixed(kicker.body.z) >> 1 && !netResolved) {
            resolveBallArrival();
        } else if (ball.body.vz == 0) {
            System.out.println("lameDuck. go to next state");
            state = 9;
            ballScored = false;
            finishShot();
        }
        // further checks are performed in keepActorOnScreen
    }

    void checkGoalHit(Ball ball) {

        // Called once when the ball first reaches the goal line; it assumes a goal. A ball above
        // the crossbar, near the bar's top or wide of both posts clears ballScored and ends the
        // shot at once. Lower crossbar touches double a falling ball's vy or bounce a rising one.
        // Post touches double a ball already heading inward or bounce it. A ball between the posts
        // is slowed, and touches that do not end the shot still count as goals.
        System.out.println("checkForGoal");
        int x = MainCanvas.fromFixed(ball.body.x);
        int y = MainCanvas.fromFixed(ball.body.y);

        // innocent until proven guilty
        ballScored = true;

        if (y > netHeight) {
            System.out.println("flew over the net");
            failReason = 276;
            ballScored = false;
            finishShot();
            game.playSoundIfChanged(4);
            return;
        }
        // With netHeight 60 the crossbar band covers balls overlapping 56 to 60; a centre from 58
        // to 60 is too high, lower touches stay in play.
        if (y + ball.halfWidth >= netHeight - 4 && y - ball.halfWidth <= netHeight) {
            game.playSoundIfChanged(6);
            System.out.println("hit top post. y: " + y + " radius: " + ball.halfWidth + " net_h: " + netHeight);
            if (y >= netHeight - 2) {
                System.out.println("too high");
                ball.body.vy += ball.body.vy >> 2;
                failReason = 276;
                ballScored = false;
                finishShot();
                game.playSoundIfChanged(4);
                return;
            }
            if (ball.body.vy < 0) {
                ball.body.vy <<= 1;
            } else {
                ball.reflect(1, Ball.fullBounce);
            }

        }

        if (x + ball.halfWidth >= netLeftX && x - ball.halfWidth <= netLeftX + 4) {
            System.out.println("hit left post");
            if (ball.body.vx > 0) {
                ball.body.vx <<= 1;
            } else {
                ball.reflect(0, Ball.fullBounce);
            }
            game.playSoundIfChanged(6);
        } else if (x + ball.halfWidth >= netLeftX + netWidth - 4 && x - ball.halfWidth <= netLeftX + netWidth) {
            System.out.println("hit right post");
            if (ball.body.vx < 0) {
                ball.body.vx <<= 1;
            } else {
                ball.reflect(0, Ball.fullBounce);
            }

            game.playSoundIfChanged(6);
        } else if (x - ball.halfWidth >= netLeftX && x + ball.halfWidth <= netLeftX + netWidth) {
            System.out.println("The ball is in the net!!");
            ball.body.dampen();
        } else {
            System.out.println("missed horribly");
            ballScored = false;
            finishShot();
            game.playSoundIfChanged(4);
        }
        if (ballScored) {
            game.playSoundIfChanged(5);
        }
    }

    void keepActorOnScreen(Ball ball) {
        // Runs in states 9 and 10 once the ball is at or past the goal line; the first such call
        // grades it through checkGoalHit. After a goal the ball is damped and held inside the net:
        // below the crossbar, at most netDepth behind the line and between the posts' inner edges.
        // After a miss, a ball more than its width beyond groundTop vanishes if above the advert
        // boards, or bounces back off them.
        int x = MainCanvas.fromFixed(ball.body.x);
        int y = MainCanvas.fromFixed(ball.body.y);
        int z = MainCanvas.fromFixed(ball.body.z);

        if (z >= horizonY) {

            if (ballInNetChecked == false) {
                ballInNetChecked = true;
                checkGoalHit(ball);
            } else if (ballScored) {
                ball.body.dampen();

                // keep the ball below the crossbar
                if (y > netHeight) {
                    ball.body.dampen();
                    ball.reflect(1, Ball.deadBounce);
                    ball.body.y = Math.min(MainCanvas.toFixed(netHeight), ball.body.y);
                }

                // keep the ball within the depth of the net
                if (z > horizonY + netDepth) {
                    ball.body.dampen();
                    ball.body.vz = 0;
                    ball.body.z = Math.min(MainCanvas.toFixed(horizonY + netDepth), ball.body.z);
                }

                // keep the ball between the posts
                if (x - ball.halfWidth < netLeftX + 4 || x + ball.halfWidth > netLeftX + netWidth - 4) {
                    ball.body.dampen();
                    ball.reflect(0, Ball.deadBounce);
                    ball.body.x = MainCanvas.clamp(ball.body.x,
                            MainCanvas.toFixed(netLeftX + 4 + ball.halfWidth),
                            MainCanvas.toFixed(netLeftX + netWidth - 4 - ball.halfWidth));
                }
            } else {
                // out of the goal
                if (z > MainCanvas.fromFixed(groundTop) + (ball.halfWidth << 1)) {
                    if (y > advertLayer.height) {
                        ball.visible = false;
                    } else {
                        ball.reflect(2, Ball.deadBounce);
                        ball.body.z = Math.min(groundTop, ball.body.z);
                    }
                }
            }
        }
    }

    void resolveBallArrival() {

        // Predicts the shot on a copy of the active ball, stepping it to the goal-line depth. If
        // it stops moving forward first, failReason becomes 277 and no grading or dive follows.
        // Otherwise the crossing cell must lie in shotMask and the row's power and bend rules must
        // hold, or shotRejected is set with a matching failReason. The keeper then sidesteps, and
        // netResolved is set on every path.
        Ball ball = balls[activeBallIndex].copy();
        MainCanvas.fromFixed(keeper.body.z);
        // ball never made it to net?!?
        boolean giveUp = false;
        while (MainCanvas.fromFixed(ball.body.z) < horizonY) {
            ball.update();
            if (ball.body.vz <= 0) {
                System.out.println("ball didn't reach net?");
                giveUp = true;
                failReason = 277;
                break;
            }
        }
        if (!giveUp) {
            // now we should be at ball.z == horizonY
            // check for net hit

            int netArea = findNetArea(ball);
            shotRejected = false;

            // now let's compare the area to the mask for this level
            if (netArea != -1) {
                // A crossing outside the net (-1) skips these checks and leaves shotRejected
                // false.
                if ((netArea & shotMask) == 0) {
                    System.out.println("not in correct area");
                    shotRejected = true;
                } else {
                    int minPow = shotTable[shotIndex][minPowerSlot];
                    if (minPow != 0) {
                        if (minPow < 0) {
                            if (powerLevel > -minPow) // if the ball wasn't weak enough
                            {
                                System.out.println("not weak enough");
                                shotRejected = true;
                                failReason = 275;
                            }
                        } else {
                            if (powerLevel < minPow) // if the ball wasn't powerful enough
                            {
                                System.out.println("not powerful enough. our power: " + powerLevel + " target power: " + minPow);
                                shotRejected = true;
                                failReason = 274;
                            }
                        }
                    } // power check

                    // now for the bend check
                    minPow = shotTable[shotIndex][bendSlot];
                    // Bend counts whole bendSteps of |pushX| after applyKickPower trimmed it, so
                    // 2.9 steps counts as 2 and fails a requirement of 3.
                    if (minPow != 0 && Math.abs(balls[activeBallIndex].pushX) / GameConstants.bendStep < minPow) {
                        System.out.println("wrong bend: pow: " + minPow + "bendX: " + Math.abs(balls[activeBallIndex].pushX) / GameConstants.bendStep);
                        shotRejected = true;
                        failReason = 273;
                    }

                } // zone check
            }

            // decides which way the goalkeeper dives
            boolean bendingOut = true;
            // Accepted shots that need bend or used power 3 or more make the keeper dive one way,
            // others the opposite way. A netArea of -1 has every bit set, so it takes the first
            // branch; a middle-column crossing dives by shotMask only when the shot was accepted.
            int bend = shotTable[shotIndex][bendSlot];
            if (!shotRejected && (bend != 0 || powerLevel >= 3)) {
                bendingOut = false;
            }

            if ((netArea & 0x3f) != 0) {
                keeper.beginSidestep(bendingOut ? 4 : 0);
            } else if ((netArea & 0x7e00) != 0) {
                keeper.beginSidestep(bendingOut ? 0 : 4);
            } else if (!shotRejected) {
                if ((shotMask & 0x7000) == 0 && (shotMask & 0xe00) == 0) {
                    keeper.beginSidestep(4);
                } else {
                    keeper.beginSidestep(0);
                }
            }

        }
        netResolved = true;
    }

    // Returns the area bit of the net cell the ball is in, or -1 outside the net
    int findNetArea(Ball ball) {
        // convert projected position to pixels

        int bX = MainCanvas.fromFixed(ball.body.x);
        // Scans the grid upward from the goal line, each row left to right, returning the first
        // cell whose top is above the ball and whose right edge is right of it. A ball outside the
        // posts or above the third row gets -1. With 20-pixel rows, bY 25 fails row 0 and matches
        // row 1, so in the left column it returns 2.
        int bY = MainCanvas.fromFixed(ball.body.y);

        int ih = netRowStep; // grid size
        int jh;

        // First check if the ball hit the net at all
        if (bX > netLeftX && bX < netLeftX + netWidth) {
            int i;
            int j;

            // find the bottom row first
            for (i = 0; i < netRows; i++) {
                jh = MainCanvas.toFixed(netLeftX);
                for (j = 0; j < 5; j++) {
                    jh += netColStep;

                    // see what area we're in
                    if (bY < MainCanvas.fromFixed(ih) && bX < MainCanvas.fromFixed(jh)) {
                        System.out.println("area found: i: " + i + " j: " + j);
                        return areaMasks[i][j]; // found correct area
                    }
                }

                ih += netRowStep;
            }
        }
        System.out.println("no area found - outside of net");
        return -1;
    }


    // set the kick speed from the chosen power
    void applyKickPower() {
        // Forward speed rises from minKickSpeed in sixths of the range, so power 5 gives five
        // sixths of it and never maxKickSpeed. Weaker kicks keep less bend: pushX moves toward
        // zero by (5 - powerLevel)·bendStep / 2, 2.5 steps at power 0 and none at power 5. This
        // runs before resolveBallArrival, which grades the trimmed bend.
        int speedRange = GameConstants.maxKickSpeed - GameConstants.minKickSpeed;
        int y = GameConstants.minKickSpeed + speedRange / 6 * powerLevel;

		// the bigger the power, the smaller the bend
		if (balls[activeBallIndex].pushX < 0){
			balls[activeBallIndex].pushX += ((5 - powerLevel) * GameConstants.bendStep >> 1);
		}
		else if (balls[activeBallIndex].pushX > 0){
			balls[activeBallIndex].pushX -= ((5 - powerLevel) * GameConstants.bendStep >> 1);
		}


        balls[activeBallIndex].body.setVelocity(
                MainCanvas.fromFixed(shotAim.vx),
                MainCanvas.fromFixed(shotAim.vy),
                MainCanvas.fromFixed(y));

        // kick
        game.playSoundIfChanged(3);
    }

    /**
     * Ends a kick. A goal marks its HUD slot, vibrates, adds 300 points and starts the
     * celebration; pointsAwarded is 0, so the bonus term adds nothing. A miss swaps the kicker's
     * overlay and hides the banner. Either way one kick is used and state 10 waits 1500 ms.
     */
    void finishShot() {
        if (ballScored) {
            // ballIndex is decremented only below, so this marks the kick just taken, which
            // paintTimeOrBalls then draws with the bounce sprite.
            slotUsed[ballIndex - 1] = true;
            game.vibrateIfOn(150);
            pointsAwarded = 0;
            int stepScore = 300 + (pointsAwarded * 100);
            totalScore += stepScore;
            showSpeechAt(new StringBuffer().append(MainCanvas.strings[pointsAwarded > 0 ? 58 : 57]).append(" +").append(stepScore).toString(), elapsedMs, MainCanvas.fromFixed(cameraPos.x) + 240 / 2);
            kicker.attachAuxOverlay();
            spawnFlagPair();
            startBlink();
        } else {
            pointsAwarded = -1;
            showBanner = false;
            kicker.attachTopOverlay();
        }

        ballIndex--;
        resetBallBounce();
        pauseUntil = elapsedMs + 1500;
        state = 10;
    }

    void cyclePowerLevel() {
        // cycle the power level through 0..5
        if (nextPowerStepMs < elapsedMs) {
            // Steps power every 200 ms and wraps through powerLevelCount, so 4, 5, 0, 1; pressing
            // on to state 7 stops it.
            nextPowerStepMs = elapsedMs + powerStepMs;
            powerLevel = ++powerLevel % powerLevelCount;
        }
    }

    void adjustAim(int btns, int prevBtns, long et) {
        // Each counted press of mask 2056 lowers shotAim.vx by 10 pixels in fixed point and 8208
        // raises it, within minAimX to maxAimX; masks 32772 and 514 lower and raise vy by 5 within
        // minLift to maxLift.
        int delComp = checkButtonHold(btns, prevBtns, 2056, et);
        shotAim.vx = Math.max(GameConstants.minAimX, shotAim.vx - MainCanvas.toFixed(10) * delComp);
        delComp = checkButtonHold(btns, prevBtns, 8208, et);
        shotAim.vx = Math.min(GameConstants.maxAimX, shotAim.vx + MainCanvas.toFixed(10) * delComp);

        delComp = checkButtonHold(btns, prevBtns, 32772, et);
        shotAim.vy = Math.max(GameConstants.minLift, shotAim.vy - MainCanvas.toFixed(5) * delComp);
        delComp = checkButtonHold(btns, prevBtns, 514, et);
        shotAim.vy = Math.min(GameConstants.maxLift, shotAim.vy + MainCanvas.toFixed(5) * delComp);
    }

    void adjustBend(int btns, int prevBtns, long et) {
        // Mask 2056 adds one bendStep to pushX up to maxBend and 8208 subtracts one down to
        // minBend, the reverse sense of those masks in adjustAim.
        int bk = checkButtonHold(btns, prevBtns, 2056, et);
        balls[activeBallIndex].pushX = Math.min(GameConstants.maxBend, (balls[activeBallIndex].pushX + (GameConstants.bendStep * bk)));
        bk = checkButtonHold(btns, prevBtns, 8208, et);
        balls[activeBallIndex].pushX = Math.max(GameConstants.minBend, (balls[activeBallIndex].pushX - (GameConstants.bendStep * bk)));
    }

    // 1 if the button is pressed now or still counts as held after the repeat delay
    int checkButtonHold(int btns, int prevBtns, int buttonMask, long et) {
        // Returns 1 on every call where btns has the mask. When only prevBtns has it, the first
        // call after swipeUntil arms a 200 ms delay and returns 0, and calls after that delay
        // return 1 until btns has the mask again. The delay state is shared, so masks checked in
        // the same frame share it.
        if ((btns & buttonMask) != 0 || (prevBtns & buttonMask) != 0) {
            if ((btns & buttonMask) != 0) {
                buttonHeld = false;
                return 1;
            } else if (swipeUntil < et) {
                // held or repeated?
                if (buttonHeld) {
                    return 1;
                }
                swipeUntil = et + 200L;
                buttonHeld = true;
            }
        }
        return 0;
    }

    void advanceOnKey() {
        // In state 3 a showing failure message is swapped for the shot instructions on the first
        // press; the next press hides the HUD and starts aiming. States 4 and 5 step forward.
        // State 6 fixes power and starts the run-up, returning the keeper home if he is not in
        // state 0.
        switch (state) {
            case 3:
                if (failReason != -1) {
                    game.hud.setMessageValue(MainCanvas.strings[237 + shotIndex], 237 + shotIndex);
                    failReason = -1;
                    break;
                } else {
                    game.hud.hide();
                }
                state++;
                setSoftKeys(leftSoftKey, (byte) 5);
                break; // goto state 4
            case 4:
                state++;
                break; // goto state 5
            case 5: // goto state 6
                state++;
                break;
            case 6: // goto state 7
                setSoftKeys(leftSoftKey, (byte) 7);
                kicker.beginDeparture(balls[activeBallIndex], -1, -1);
                state = 7;
                if (keeper.state != 0) {
                    resetKeeper();
                }
                break;
        }
    }

    void rollbackState() {
        // Steps back one stage, undoing what the later stage set: leaving 5 clears bend, leaving 6
        // clears power, and leaving 4 re-shows the instructions. State 3 stays put.
        switch (state) {
            case 3: // can't rollback
                break;
            case 4:
                setSoftKeys(leftSoftKey, (byte) 7);
                game.hud.showMessageWithValue(MainCanvas.strings[237 + shotIndex], 237 + shotIndex);
                state--;
                break;
            case 5:
                balls[activeBallIndex].pushX = 0;
                state--;
                break;
            case 6:
                powerLevel = 0;
                state--;
                break;
        }
    }

    void nextTutorialStep() {

        // Shows the next tutorial page; after the last of tutorialTexts the HUD closes and state 1
        // begins.
        tutorialPage++;
        System.out.println("tutorialCounter=" + tutorialPage);
        // see if we completed the tutorial
        if (tutorialPage >= tutorialTexts.length) {
            // match starts
            game.hud.hide();
            state = 1;
        } else {
            game.hud.setMessageValue(MainCanvas.strings[tutorialTexts[tutorialPage]], tutorialTexts[tutorialPage]);
        }
    }

    boolean isReady() {
        // True until the round reaches the end banner in state 12.
        if (state < 12) {
            return true;
        }
        return false;
    }
}
