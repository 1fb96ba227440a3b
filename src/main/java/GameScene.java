/*
 * Runs a passing minigame on the stadium scene: runners carry the ball along two depth lanes,
 * directional input passes it to another runner, and opponents that close in cause a miss.
 * updateLayer drives a state machine: 0 tutorial pages, 1 result panel waiting for
 * checkCrowdTrigger, 2 play, 3 score banner, 4 panel growth then offerRetry. In play, each tick
 * steers the camera, dispatches input to tryKick and spawns through maybeSpawn, then resolves the
 * pass in flight and updates runners and opponents. The runners and opponents vectors, the
 * in-flight target and the blocked flag are shared by these steps and paintLayer. Each pass raises
 * score and totalScore, and each miss spends one of ballIndex's three balls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class GameScene extends StadiumScene implements LookupTables
{

    final int typeCorner = 0;
    final int typeBall = 1;
    final int typeFlag = 2;
    final int typeGoal = 3;
    final int typeSpecial = 4;
    final int sideLeft = 0;
    final int sideRight = 1;
    final int sideCenter = 2;
    final int sideBack = 3;
    /**
     * Weights per spawn type, with rows for types 3 to 8 (row = type − 3) and columns for
     * rewardLevel; maybeSpawn sums a column until the sum passes a roll of 0–99. Columns 0, 1 and
     * 2 total 85, 80 and 90, so higher rolls fall past type 8; column 3 totals exactly 100.
     */
    public static final int[][] spawnWeights = {
            {25, 20, 15, 15},
            {25, 20, 15, 15},
            {25, 20, 15, 15},
            {10, 20, 15, 20},
            {0, 0, 15, 20},
            {0, 0, 15, 15}
    };
    /**
     * Screen x ranges in pixels; canIntercept requires a direction 0 runner to lie inside row 0
     * and a direction 4 runner inside row 1.
     */
    int[][] laneRanges = {
            {0, 240},
            {0, 240}
    };
    final int startX = 60;
    final int startY = 0;
    /**
     * Pixel depths of the two lanes: spawnZ puts size 1 workers at farSpawnZ and size 0 workers at
     * nearSpawnZ.
     */
    final int farSpawnZ = MainCanvas.fromFixed(StadiumScene.distanceToLane(225));
    final int midX = 180;
    final int originX;
    final int nearSpawnZ = MainCanvas.fromFixed(StadiumScene.distanceToLane(151));
    final int maxLives = 3;
    final int minX = -40;
    final int maxX = 250;
    /**
     * Fixed-point x speeds for runners, negated for direction 4; the opponent speeds below are one
     * whole unit lower plus 16 raw units.
     */
    final int nearSpeed = MainCanvas.toFixed(30);
    final int farSpeed = MainCanvas.toFixed(25);
    final int nearBounceSpeed = MainCanvas.toFixed(29) + 16;
    final int farBounceSpeed = MainCanvas.toFixed(24) + 16;
    /**
     * Base spawn interval per rewardLevel; maybeSpawn adds jitter from −75 to +74.
     */
    final int[] spawnIntervals = {1300, 800, 500, 300};
    final int spawnJitter = 150;
    final int minLevel = 1;
    final int maxLevel = 3;
    /**
     * Passes needed per rewardLevel; pointsPerPass is 1000 divided by this value, so 15 gives 66.
     */
    final int[] passTargets = {10, 15, 20, 25};

    final int levelGoal = 1000;
    final int stepCount = 3;

    Ball ball;
    Vector runners;
    Vector opponents;
    int targetIndex;
    long nextSpawnTime;
    int spawnCount;
    TiledSprite[] ringSprites;
    /**
     * Set by updateOpponents while an opposing opponent closes in on the carrier; renderRings then
     * draws ring frame 3 instead of 1.
     */
    boolean blocked;
    /**
     * Receiver chosen by tryKick for the pass in flight; while it is non-null, tryKick refuses new
     * passes and resolveTarget checks each tick whether the ball has reached it.
     */
    Worker target;
    long nextBlinkTime;
    int colorIndex;
    int score;
    int pointsPerPass;

    GameScene(MainCanvas game, boolean isHost) {
        super(game, isHost);
        originX = 0;
        init();
    }

    /**
     * When either prefs.findMarked call returns non-zero on the host, the tutorial is skipped and
     * the scene starts at the result panel (state 1); otherwise it starts at state 0. Lives start
     * full: onMiss counts ballIndex down, and the game ends when it reaches 0.
     */
    void init() {
        if ((game.prefs.findMarked(true) != 0 || game.prefs.findMarked(false) != 0) && isHost) {
            state = 1;
        } else {
            state = 0;
        }
        totalScore = 0;
        score = 0;
        targetIndex = -1;
        ballSlots = maxLives;
        ballIndex = maxLives;
    }

    /**
     * Loader step for items 0 to 3, run in order, pumping a loading frame after each piece. Step 2
     * needs the ball created in step 1, because resetRunners hands it to the first runner; in
     * tutorial mode step 2 also lays out page 280.
     */
    void loadAssets(int item) {
        switch (item) {
            case 0:
                loadStadiumAssets(false, 8);
                game.pumpLoadingFrame();
                initHud(true);
                game.pumpLoadingFrame();
                // Indexed by worker size: element 0 for size 0 and element 1 for size 1.
                ringSprites = new TiledSprite[2];
                ringSprites[1] = new TiledSprite("corner_kick_rings", 4, 1);
                ringSprites[0] = new TiledSprite("ballcontrol_small_rings", 4, 1);
                game.pumpLoadingFrame();
                break;
            case 1:
                createPlayer();
                game.pumpLoadingFrame();
                break;
            case 2:
                loadSpriteSets();
                game.pumpLoadingFrame();
                resetRunners();
                game.pumpLoadingFrame();
                resetOpponents();
                game.pumpLoadingFrame();
                if (state == 0) {
                    tutorialPage = 280;
                    loadLevel(tutorialPage);
                }
                break;
            case 3:
                game.finishLoading();
                break;
        }
    }

    void createPlayer() {
        ball = new Ball(game, 0, 0, 0, Ball.lightDamping);
    }

    /**
     * Starts a round: the camera moves right at the whole-unit value of nearSpeed from x = startX,
     * and a single size 1 runner at the far depth takes the ball and moves at farSpeed.
     * pointsPerPass is set here from rewardLevel, e.g. 1000 / 20 = 50 at level 2.
     */
    void resetRunners() {
        cameraPos.setVelocity(MainCanvas.fromFixed(nearSpeed), 0);
        cameraPos.x = startX;
        applyScroll();
        runners = new Vector();
        Worker r = new Worker(game, new Body3D(startX, startY, farSpawnZ), true, 1, 1, 0, -1);
        r.body.vx = farSpeed;
        r.beginWork(ball);
        runners.addElement(r);
        blocked = false;
        spawnCount = 0;
        pointsPerPass = 1000 / passTargets[rewardLevel];
    }

    void resetOpponents() {
        opponents = new Vector();
    }

    /**
     * Size 0 workers are drawn before the ball and size 1 workers after it, so the ball sits
     * between the two lanes. The host banner reads score over target, e.g. "7/15"; which HUD
     * overlays appear depends on state.
     */
    void paintLayer(Graphics g) {
        paintStadium(g);
        renderRings(g);
        renderOpponents(g, 0);
        renderRunners(g, 0);
        ball.draw(g, cameraPos);
        renderRunners(g, 1);
        renderOpponents(g, 1);
        if (isHost) {
            game.drawBanner(g, new StringBuffer(String.valueOf(score)).append("/").append(passTargets[rewardLevel]).toString());
        }
        if (state == 0) {
            renderHud(g, tutorialPage);
        }
        if (state > 1) {
            paintHud(g);
        }
        if (state >= 3) {
            paintScoreBanner(g);
        }
        if (state == 1) {
            paintResultPanel(g);
        }
    }

    void renderRunners(Graphics g, int layer) {
        for (int i = 0; i < runners.size(); i++) {
            Worker r = (Worker) runners.elementAt(i);
            if (r.size == layer) {
                r.render(g, cameraPos);
            }
        }
    }

    /**
     * Only busy runners get a ring; the sprite is chosen by size and drawn at the runner's screen
     * x and its lane's screen y.
     */
    void renderRings(Graphics g) {
        for (int i = 0; i < runners.size(); i++) {
            Worker r = (Worker) runners.elementAt(i);
            if (r.busy) {
                int x = MainCanvas.fromFixed(r.body.x - cameraPos.x);
                int y = StadiumScene.laneToDistance(r.body.z);
                ringSprites[r.size].paint(g, x, y, blocked ? 3 : 1, 3);
            }
        }
    }

    void renderOpponents(Graphics g, int layer) {
        for (int i = 0; i < opponents.size(); i++) {
            Worker o = (Worker) opponents.elementAt(i);
            if (o.size == layer) {
                o.render(g, cameraPos);
            }
        }
    }

    /**
     * Paints 8 grass strips, each with frame i. Each strip is offset by its parallax point minus
     * the camera x, reusing the last point when fewer than 8 exist, and the strips stack downward
     * by strip height.
     */
    void paintGrass(Graphics g, int offset) {
        for (int i = 0; i < 8; i++) {
            grassLayer.seqFrame = i;
            int sx = (i >= parallaxPoints.length ? parallaxPoints[parallaxPoints.length - 1].x : parallaxPoints[i].x) - cameraPos.x;
            paintTiledSprite(g, grassLayer, sx, offset);
            offset += grassLayer.height;
        }
    }

    /**
     * One tick of the state machine. elapsedMs accumulates wall time between calls, and startMs
     * does so only once play has begun; while lastTickMs is 0, no time is added.
     */
    void updateLayer(int inputMask, int dt, long now) {
        if (lastTickMs > 0L) {
            elapsedMs += now - lastTickMs;
            if (state > 1) {
                startMs += now - lastTickMs;
            }
        }
        // The exact mask 1048576, with the menu cheat active, jumps to the score banner with a
        // full 1000. It returns before lastTickMs is updated, so the next tick's delta also covers
        // this one.
        if (inputMask == 1048576 && MenuScreen.cheatActivated && state < 3) {
            totalScore = 1000;
            showCrowdReaction();
            state = 3;
            return;
        }
        lastTickMs = now;
        if (inputMask == 131072) {
            game.pauseSceneIfPlaying();
        }
        switch (state) {
            case 0:
                // Confirm bits step through tutorial pages 280 to 283; after page 283 the round is
                // reset and the result panel is shown.
                if ((inputMask & 0x1020) != 0) {
                    if (++tutorialPage <= 283) {
                        loadLevel(tutorialPage);
                    } else {
                        resetRunners();
                        resetOpponents();
                        state = 1;
                    }
                }
                // Cycles the blink colour used by renderHud every 100 ms.
                if (now > nextBlinkTime) {
                    if (++colorIndex >= MenuScreen.blinkColors.length) {
                        colorIndex = 0;
                    }
                    nextBlinkTime = now + 100L;
                    return;
                }
                break;
            case 1:
                if (checkCrowdTrigger(inputMask)) {
                    state = 2;
                    game.hud.reset();
                    return;
                }
                break;
            case 2:
                scrollTarget = 0;
                // The camera follows the carrier, or the receiver while nobody carries the ball,
                // aiming for screen x 60 when heading in direction 0 and 180 otherwise. The two
                // ifs stack: a 130-pixel gap moves 5 + 3 = 8 whole units per tick, a 40-pixel gap
                // moves 2, and a gap of 15 or less moves nothing.
                Worker active = findActiveRunner();
                Worker anim = active != null ? active : target;
                if (anim != null) {
                    int anchorX = anim.direction == 0 ? startX : midX;
                    int camDelta = MainCanvas.fromFixed(anim.body.x - cameraPos.x) - anchorX;
                    if (Math.abs(camDelta) > 120) {
                        cameraPos.x += MainCanvas.toFixed(camDelta < 0 ? -5 : 5);
                    }
                    if (Math.abs(camDelta) > 60) {
                        cameraPos.x += MainCanvas.toFixed(camDelta < 0 ? -3 : 3);
                    } else if (Math.abs(camDelta) > 15) {
                        cameraPos.x += MainCanvas.toFixed(camDelta < 0 ? -2 : 2);
                    }
                    cameraPos.setVelocity(anim.direction == 0 ? MainCanvas.fromFixed(nearSpeed) : -MainCanvas.fromFixed(nearSpeed), 0);
                }
                // Input, scrolling and spawning run only while a runner is busy; maybeSpawn
                // dereferences active, so the call must stay inside this check. Each bit group
                // maps to a tryKick code equal to that group, while the confirm bits make the
                // carrier give up the ball instead.
                if (active != null) {
                    if ((inputMask & 0x1020) != 0) {
                        active.setPending(1, active.direction);
                        active.dismiss(ball, 8, active.direction);
                    } else if ((inputMask & 0x202) != 0) {
                        tryKick(active, 514);
                    } else if ((inputMask & 0x8004) != 0) {
                        tryKick(active, 32772);
                    } else if ((inputMask & 0x808) != 0) {
                        tryKick(active, 2056);
                    } else if ((inputMask & 0x2010) != 0) {
                        tryKick(active, 8208);
                    }
                    scrollTarget = MainCanvas.fromFixed(cameraPos.velX);
                    applyScroll();
                    updateCameraPoints();
                    cameraPos.applyVelocity();
                    maybeSpawn(active);
                }
                updateCrowd();
                advanceAdvert();
                updateSpeech(elapsedMs);
                resolveTarget();
                updateRunners(active);
                updateOpponents(active);
                game.updateBanner(now, 5);
                // The round continues unless the field is empty, or a single runner remains with
                // no opponents and zero x speed, as stopRunner leaves it.
                if ((runners.size() != 0 || opponents.size() != 0)
                        && (runners.size() != 1 || opponents.size() != 0 || ((Worker) runners.elementAt(0)).body.vx != 0)) {
                    break;
                }
                // Running out of balls, or the host reaching the pass target, ends the game;
                // otherwise the next ball starts from a fresh round at the result panel.
                if (ballIndex == 0 || isHost && score >= passTargets[rewardLevel]) {
                    state = 3;
                    showCrowdReaction();
                    return;
                } else {
                    nextCheerMs = 0L;
                    state = 1;
                    resetRunners();
                    resetOpponents();
                    return;
                }
            case 3:
                game.updateBanner(now, 5);
                if ((inputMask & 0x1020) != 0) {
                    state = 4;
                    return;
                }
                break;
            case 4:
                // Grows the panel 30 pixels per tick until it is at least 239 wide, then calls
                // offerRetry on each following tick.
                if (panelWidth < 239) {
                    panelWidth += 30;
                    return;
                }
                offerRetry();
                break;
        }
    }

    /**
     * Moves the ball, then decides whether it has reached the receiver. Crossing the receiver's
     * depth counts as arrival: past it in z for a size 0 receiver, short of it for size 1.
     * Otherwise the ball arrives once its x has passed the receiver in its direction of travel. On
     * arrival the receiver takes the ball and target is cleared.
     */
    void resolveTarget() {
        ball.advance(elapsedMs);
        boolean snap = false;
        if (target != null) {
            if (target.size == 0 && ball.body.z > target.body.z
                    || target.size == 1 && ball.body.z < target.body.z) {
                snap = true;
            } else if (ball.body.vx < 0 && ball.body.x > target.body.x
                    || ball.body.vx > 0 && ball.body.x < target.body.x) {
                return;
            } else {
                snap = true;
            }
        }
        if (target == null || !snap) {
            return;
        }
        target.beginWork(ball);
        target.setState(1);
        // Once the host has made enough passes, no opponent check runs: every worker speeds up
        // fourfold to leave the screen, and the banner shows only if no ball was lost.
        if (isHost && score >= passTargets[rewardLevel]) {
            showBanner = ballIndex == maxLives;
            for (int i = 0; i < runners.size(); i++) {
                Worker r = (Worker) runners.elementAt(i);
                r.body.vx <<= 2;
            }
            for (int i = 0; i < opponents.size(); i++) {
                Worker o = (Worker) opponents.elementAt(i);
                o.body.vx <<= 2;
            }
            target = null;
            return;
        }
        // An opposing opponent in the receiver's lane, not in state 17, within trajectoryOffsets
        // of the receiver and in front of it makes the receiver lose the ball on the catch. This
        // uses the same setPending and dismiss pair as the confirm bits.
        for (int i = 0; i < opponents.size(); i++) {
            Worker o = (Worker) opponents.elementAt(i);
            if (o.size == target.size
                    && o.direction != target.direction
                    && o.state != 17
                    && Math.abs(o.body.x - target.body.x) <= GameConstants.trajectoryOffsets[target.size]) {
                if (o.direction == 0 && o.body.x < target.body.x
                        || o.direction == 4 && o.body.x > target.body.x) {
                    target.setPending(1, target.direction);
                    target.dismiss(ball, 8, target.direction);
                }
            }
        }
        target = null;
    }

    /**
     * Drops runners outside screen x −60 to 300; i-- keeps the loop from skipping the element that
     * slides into the removed slot. Then hides the ball while the carrier is engaged, and advances
     * and re-states each runner.
     */
    void updateRunners(Worker active) {
        for (int i = 0; i < runners.size(); i++) {
            Worker r = (Worker) runners.elementAt(i);
            if (MainCanvas.fromFixed(r.body.x - cameraPos.x) < -60
                    || MainCanvas.fromFixed(r.body.x - cameraPos.x) > 300) {
                runners.removeElementAt(i--);
            }
        }
        ball.visible = active == null || !active.isEngaged();
        if (active != null && active.state == 16) {
            active.setState(1);
        }
        for (int i = 0; i < runners.size(); i++) {
            Worker r = (Worker) runners.elementAt(i);
            r.advanceTime(elapsedMs);
            r.updateCarried(ball);
            // Busy or dirty runners, and every runner when nobody carries the ball, keep their
            // state here, so the later branches run only with a non-null active.
            if (r.busy || r.dirty || active == null) {
                // At rewardLevel 4, when computeFlags reports no clean same-direction runner in
                // the other lane (bit 8), a dirty runner heading like the carrier turns round once
                // it passes screen x 180 (direction 0) or comes within 60 (direction 4). The first
                // matching dirty opponent doubles its speed, and clearing dirty stops a second
                // turn.
                if (active != null && !r.busy && r.dirty && r.direction == active.direction
                        && (r.direction == 0 && Math.abs(MainCanvas.fromFixed(r.body.x - cameraPos.x)) > 180
                        || r.direction == 4 && Math.abs(MainCanvas.fromFixed(r.body.x - cameraPos.x)) < 60)
                        && rewardLevel == 4 && (computeFlags() & 8) == 0
                        && r.dirty) {
                    System.out.println("FLIP!");
                    for (int j = 0; j < opponents.size(); j++) {
                        Worker o = (Worker) opponents.elementAt(j);
                        if (o.size == r.size && o.direction == r.direction && o.dirty) {
                            o.body.vx <<= 1;
                            break;
                        }
                    }
                    r.setStateAndDirection(1, r.direction == 0 ? 4 : 0);
                    r.dirty = false;
                    r.body.vx = -r.body.vx;
                    r.direction = r.direction == 0 ? 4 : 0;
                }
            } else if (r.state == 1 && canIntercept(r, active)) {
                r.setStateAndDirection(16, r.direction);
            } else if (active != null || target != null) {
                if (r.state == 16 && !canIntercept(r, active)) {
                    r.setStateAndDirection(1, r.direction);
                }
            } else {
                r.setStateAndDirection(1, r.direction);
            }
        }
    }

    void updateOpponents(Worker active) {
        // Recomputed every tick. Opponents are removed only after leaving through the edge they
        // head for: direction 4 past screen x −60, direction 0 past 300.
        blocked = false;
        for (int i = 0; i < opponents.size(); i++) {
            Worker o = (Worker) opponents.elementAt(i);
            if (o.direction == 4 && MainCanvas.fromFixed(o.body.x - cameraPos.x) < -60
                    || o.direction == 0 && MainCanvas.fromFixed(o.body.x - cameraPos.x) > 300) {
                opponents.removeElementAt(i--);
            }
        }
        for (int i = 0; i < opponents.size(); i++) {
            Worker o = (Worker) opponents.elementAt(i);
            o.advanceTime(elapsedMs);
            if (active != null) {
                // An opposing opponent in the carrier's lane, in front of it and within 1.5 ×
                // trajectoryOffsets, sets blocked. Within 1 × it also enters state 17, once, and
                // doubles its speed.
                if (o.size == active.size
                        && o.direction != active.direction
                        && Math.abs(o.body.x - active.body.x)
                        <= GameConstants.trajectoryOffsets[active.size] + (GameConstants.trajectoryOffsets[active.size] >> 1)) {
                    if (o.direction == 0 && o.body.x < active.body.x
                            || o.direction == 4 && o.body.x > active.body.x) {
                        blocked = true;
                        if (o.state != 17 && Math.abs(o.body.x - active.body.x) <= GameConstants.trajectoryOffsets[active.size]) {
                            o.setPending(1, o.direction);
                            o.setState(17);
                            o.body.vx <<= 1;
                        }
                    }
                }
                // A state 17 opponent in the carrier's lane whose whole-unit x lies within twice
                // the ball's half-width of the ball stops the carrier and counts a miss. The loss
                // code is picked from the opponent's direction.
                if (o.state == 17 && active.busy && active.size == o.size
                        && Math.abs(MainCanvas.fromFixed(ball.body.x) - MainCanvas.fromFixed(o.body.x)) < ball.halfWidth << 1
                        && !active.isEngaged()) {
                    stopRunner(active);
                    onMiss(active, o.direction == 0 ? 8208 : 2056);
                }
            }
        }
    }

    /**
     * Attempts a pass for the key code dir. 514 and 32772 pass across lanes (size 1 to 0, and 0 to
     * 1), keeping the last reachable clean idle runner but stopping early at one heading against
     * the carrier. 2056 and 8208 pass within the lane to the first reachable opposing runner at
     * smaller or larger x. A miss is counted when no receiver is found.
     */
    void tryKick(Worker active, int dir) {
        // Only one pass may be in flight; while target is set, the key press is ignored.
        if (target != null) {
            return;
        }
        target = null;
        int side = active.direction;
        int size = active.size;
        int oppSide = side == 0 ? 4 : 0;
        switch (dir) {
            case 514:
                if (size == 1) {
                    for (int i = 0; i < runners.size(); i++) {
                        Worker r = (Worker) runners.elementAt(i);
                        if (!r.busy && r.size == 0 && !r.dirty && canIntercept(r, active)) {
                            target = r;
                            if (r.direction == oppSide) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 2056:
                for (int i = 0; i < runners.size(); i++) {
                    Worker r = (Worker) runners.elementAt(i);
                    if (!r.busy
                            && r.direction == oppSide
                            && r.body.x < active.body.x
                            && r.size == size
                            && canIntercept(r, active)) {
                        target = r;
                        break;
                    }
                }
                break;
            case 8208:
                for (int i = 0; i < runners.size(); i++) {
                    Worker r = (Worker) runners.elementAt(i);
                    if (!r.busy
                            && r.direction == oppSide
                            && r.body.x > active.body.x
                            && r.size == size
                            && canIntercept(r, active)) {
                        target = r;
                        break;
                    }
                }
                break;
            case 32772:
                if (size == 0) {
                    System.out.println(runners.size());
                    for (int i = 0; i < runners.size(); i++) {
                        Worker r = (Worker) runners.elementAt(i);
                        if (!r.busy && r.size == 1 && !r.dirty && canIntercept(r, active)) {
                            target = r;
                            if (r.direction == oppSide) {
                                break;
                            }
                        }
                    }
                }
                break;
        }
        // Sound 3 plays whenever no sound is running, for hits and misses alike.
        if (game.currentSound == -1) {
            game.playSoundIfChanged(3);
        }
        // Scores the pass. For the host, the total snaps to 1000 on the pass that integer division
        // would leave short, e.g. target 15: 15 × 66 = 990 becomes 1000.
        if (target != null) {
            active.attachAuxOverlay();
            score++;
            totalScore = score * pointsPerPass;
            if (isHost && totalScore < 1000 && totalScore + pointsPerPass > 1000) {
                totalScore = 1000;
            }
            startBlink();
            game.setBannerY(75);
            // The receiver keeps moving at farSpeed in its own direction while the passer speeds
            // up fourfold.
            target.body.vx = target.direction == 0 ? farSpeed : -farSpeed;
            active.body.vx <<= 2;
            // Other runners in the receiver's lane and direction speed up fourfold and turn round.
            // On a cross-lane pass, dirty ones instead turn round and become clean, and each takes
            // nearSpeed outside the receiver's lane or farSpeed inside it, signed by direction.
            for (int i = 0; i < runners.size(); i++) {
                Worker r = (Worker) runners.elementAt(i);
                if (r.equals(target) || r.equals(active)) {
                    continue;
                }
                if (r.state == 15) {
                    r.resetToPending();
                }
                if (r.size == target.size && r.direction == target.direction) {
                    r.body.vx <<= 2;
                    r.body.vx = -r.body.vx;
                    r.direction = r.direction == 0 ? 4 : 0;
                } else if (active.size != target.size) {
                    if (r.dirty) {
                        r.direction = r.direction == 0 ? 4 : 0;
                        r.dirty = false;
                    }
                    if (r.size != target.size) {
                        r.body.vx = r.direction == 0 ? nearSpeed : -nearSpeed;
                    } else {
                        r.body.vx = r.direction == 0 ? farSpeed : -farSpeed;
                    }
                }
            }
            // Opponents in the receiver's lane and direction, outside state 17, speed up fourfold
            // and turn round if they are behind the receiver. On a cross-lane pass, other moving
            // opponents outside state 17 double their speed.
            for (int i = 0; i < opponents.size(); i++) {
                Worker o = (Worker) opponents.elementAt(i);
                if (o.size == target.size
                        && o.direction == target.direction
                        && o.state != 17) {
                    o.body.vx <<= 2;
                    if (o.direction == 0 && o.body.x < target.body.x
                            || o.direction == 4 && o.body.x > target.body.x) {
                        o.body.vx = -o.body.vx;
                        o.direction = o.direction == 0 ? 4 : 0;
                    }
                } else if (active.size != target.size && o.body.vx != 0 && o.state != 17) {
                    o.body.vx <<= 1;
                }
            }
            // A same-lane receiver closer than trajectoryOffsets takes the ball at once, while the
            // passer plays a hand-off animation in state 15 chosen by lane and direction.
            if (target.size == active.size
                    && target.body.distanceTo(active.body) < GameConstants.trajectoryOffsets[active.size]) {
                int anim;
                if (active.size == 0) {
                    anim = active.direction == 0 ? 7 : 5;
                } else {
                    anim = active.direction == 0 ? 1 : 3;
                }
                active.endWork(ball);
                active.setPending(1, active.direction);
                active.setStateAndDirection(15, anim);
                target.beginWork(ball);
                target.setState(1);
                target = null;
            } else {
                // Otherwise the ball is aimed 1.5 spacings ahead of the receiver along its
                // direction, e.g. spacing 20 gives 30 pixels, and resolveTarget later completes
                // the catch.
                int offset = target.spacing + (target.spacing >> 1);
                final Body3D passTarget = new Body3D(MainCanvas.fromFixed(target.body.x) + (target.direction == 0 ? offset : -offset), MainCanvas.fromFixed(target.body.y), MainCanvas.fromFixed(target.body.z));
                ball.target = passTarget;
                active.assignTarget(passTarget, ball, 250);
            }
        } else {
            onMiss(active, dir);
        }
    }

    /**
     * Tells whether runner a can receive from b: a must be clean and on screen within the range
     * for its direction. For a same-lane, opposite-direction pair, any opponent in b's lane
     * strictly between their x positions blocks the pass. With b null, only the screen check
     * applies.
     */
    boolean canIntercept(Worker a, Worker b) {
        int cx = MainCanvas.fromFixed(a.body.x - cameraPos.x);
        if (a.dirty) {
            return false;
        }
        boolean inside = a.direction == 0 && cx >= laneRanges[0][0] && cx <= laneRanges[0][1]
                || a.direction == 4 && cx >= laneRanges[1][0] && cx <= laneRanges[1][1];
        if (inside && b != null) {
            if (a.size == b.size && a.direction != b.direction) {
                int lo = Math.min(a.body.x, b.body.x);
                int hi = Math.max(a.body.x, b.body.x);
                for (int i = 0; i < opponents.size(); i++) {
                    Worker o = (Worker) opponents.elementAt(i);
                    int ox = o.body.x;
                    if (o.size == b.size && lo < ox && ox < hi) {
                        return false;
                    }
                }
            }
            return true;
        }
        return inside;
    }

    /**
     * Counts a lost ball: the carrier drops it, one life is spent, and the ball is steered away by
     * key code (off screen left or right for 514, toward a fixed point for the others). All
     * workers then speed up fourfold so the field clears and updateLayer can end the round.
     */
    void onMiss(Worker active, int dir) {
        System.out.println("BAD");
        active.attachTopOverlay();
        game.playSoundIfChanged(4);
        game.vibrateIfOn(150);
        targetIndex = -1;
        showBanner = false;
        active.endWork(ball);
        ballIndex--;
        int camX = MainCanvas.fromFixed(cameraPos.x);
        switch (dir) {
            case 514:
                ball.steerTo(new Body3D(active.direction == 0 ? 480 + camX : -4 * startX + camX, startY, MainCanvas.fromFixed(active.body.z)), active.size == 0 ? 50 : 70);
                break;
            case 2056:
                ball.body.steerToward(new Body3D(startY, startY, MainCanvas.fromFixed(camX + nearSpawnZ + (farSpawnZ - nearSpawnZ >> 1))), 500);
                break;
            case 8208:
                ball.body.steerToward(new Body3D(startY, startY, MainCanvas.fromFixed(camX + nearSpawnZ + (farSpawnZ - nearSpawnZ >> 1))), 500);
                break;
            case 32772:
                ball.body.steerToward(new Body3D(2 * startX + camX, startY, 64), 500);
                break;
        }
        for (int i = 0; i < runners.size(); i++) {
            Worker r = (Worker) runners.elementAt(i);
            r.body.vx <<= 2;
        }
        for (int i = 0; i < opponents.size(); i++) {
            Worker o = (Worker) opponents.elementAt(i);
            o.body.vx <<= 2;
        }
    }

    /**
     * Pauses the worker and zeroes its speed, which lets updateLayer end the round once it is the
     * only worker left.
     */
    void stopRunner(Worker w) {
        w.beginPause(w.direction);
        w.body.vx = 0;
    }

    /**
     * Builds a bit set describing the field around the carrier. Bit 5 means another runner in its
     * lane, bits 3 and 7 a clean or dirty runner in the other lane moving its way, bits 4 and 8
     * one moving against it, and bit 6 an opponent in its lane. maybeSpawn rejects spawn type n
     * when bit n is set.
     */
    int computeFlags() {
        Worker w = findActiveRunner();
        int flags = 0;
        if (w == null) {
            // (byte) 255 is −1, so every bit is set and any spawn type is rejected.
            return (byte) 255;
        }
        for (int i = 0; i < runners.size(); i++) {
            Worker r = (Worker) runners.elementAt(i);
            if (r.equals(w)) {
                continue;
            }
            if (r.size == w.size) {
                flags |= 32;
            } else if (r.direction == w.direction) {
                flags |= r.dirty ? 128 : 8;
            } else {
                flags |= r.dirty ? 256 : 16;
            }
        }
        for (int i = 0; i < opponents.size(); i++) {
            Worker o = (Worker) opponents.elementAt(i);
            if (o.size == w.size) {
                flags |= 64;
            }
        }
        return flags;
    }

    /**
     * Draws a tutorial page. From page 281 on, the first idle type −1 runner and the first type −1
     * opponent are circled in the blink colour. The page text is wrapped to 234 pixels and centred
     * in a rounded panel whose bottom sits at y 285.
     */
    void renderHud(Graphics g, int stage) {
        g.setColor(MenuScreen.blinkColors[colorIndex]);
        if (stage != 280) {
            for (int i = 0; i < runners.size(); i++) {
                Worker r = (Worker) runners.elementAt(i);
                if (r.type == -1 && !r.busy) {
                    drawRunner(g, r);
                    break;
                }
            }
            for (int i = 0; i < opponents.size(); i++) {
                Worker o = (Worker) opponents.elementAt(i);
                if (o.type != -1) {
                    continue;
                }
                drawRunner(g, o);
                break;
            }
        }
        char[] lines = game.fontLarge.wrapText(MainCanvas.strings[stage], 234);
        int h = game.fontLarge.getTextHeight(lines);
        game.fillRoundPanel(g, 0, 302 - (h + 6 + 17), 240, h + 6);
        game.fontLarge.drawChars(g, lines, 120, 302 - (3 + (h >> 1) + 17), 3);
    }

    /**
     * Circles a worker with an ellipse 1.5 times its base box of 30 × 50 for size 0 or 60 × 70 for
     * size 1, with the axes swapped in state 17; size 0 gives 45 × 75.
     */
    void drawRunner(Graphics g, Worker w) {
        int w1 = w.size == 0 ? 30 : 60;
        int h1 = w.size == 0 ? 50 : 70;
        if (w.state == 17) {
            int tmp = w1;
            w1 = h1;
            h1 = tmp;
        }
        int rw = w1 * 3 >> 1;
        int rh = h1 * 3 >> 1;
        int y = StadiumScene.laneToDistance(w.body.z) - (h1 >> 1);
        int x = MainCanvas.fromFixed(w.body.x) - (rw >> 1);
        g.drawArc(x, y - (rh >> 1), rw, rh, 0, 360);
    }

    /**
     * Lays out a tutorial page; pages other than 280, 282 and 283 leave the field as it is. The
     * final line reads element 0, so it relies on runners being non-empty.
     */
    void loadLevel(int curLevel) {
        switch (curLevel) {
            case 280:
                resetRunners();
                resetOpponents();
                runners.addElement(new Worker(game, new Body3D(120, 0, nearSpawnZ), true, 0, 16, 4, -1));
                opponents.addElement(new Worker(game, new Body3D(180, 0, farSpawnZ), false, 1, 1, 4, 0));
                break;
            case 282:
                resetRunners();
                resetOpponents();
                runners.addElement(new Worker(game, new Body3D(180, 0, farSpawnZ), true, 1, 16, 4, -1));
                break;
            case 283:
                resetRunners();
                resetOpponents();
                // Page 283 freezes a blocking scene: an opponent in state 17 one trajectory offset
                // ahead of the start and the carrier in state 8. Both sit on fixed animation
                // frames clamped to their sequence length, and the ball is hidden.
                blocked = true;
                opponents.addElement(new Worker(game, new Body3D(startX + MainCanvas.fromFixed(GameConstants.trajectoryOffsets[1]), 0, farSpawnZ), false, 1, 17, 4, -1));
                Worker r = (Worker) runners.elementAt(0);
                r.setState(8);
                r.animation.frame = Math.min(r.animation.frameEnd - 1, 3);
                ball.visible = false;
                Worker o = (Worker) opponents.elementAt(0);
                o.animation.frame = Math.min(o.animation.frameEnd - 1, 5);
                break;
        }
        ((Worker) runners.elementAt(0)).updateCarried(ball);
    }

    /**
     * Returns the screen's left edge for side 0 and its right edge, 240 pixels on, for any other
     * side, in whole units.
     */
    int sideX(int side) {
        return side == 0 ? MainCanvas.fromFixed(cameraPos.x) : 240 + MainCanvas.fromFixed(cameraPos.x);
    }

    int spawnZ(int side) {
        if (side == 1) {
            return farSpawnZ;
        }
        return nearSpawnZ;
    }

    /**
     * The carrier is the first busy runner. Once the host has reached its pass target, no carrier
     * is reported, which stops input and spawning in updateLayer.
     */
    Worker findActiveRunner() {
        if (isHost && score >= passTargets[rewardLevel]) {
            return null;
        }
        for (int i = 0; i < runners.size(); i++) {
            Worker r = (Worker) runners.elementAt(i);
            if (r.busy) {
                return r;
            }
        }
        return null;
    }

    boolean isReady() {
        if (state < 3) {
            return true;
        }
        return false;
    }

    /**
     * Runs once the spawn timer has passed. The next time is rearmed first, e.g. 1300 + (0 to 149)
     * − 75 at level 0, so an early return still waits a full interval. The first two spawns are
     * fixed as types 4 then 6; later ones are drawn from spawnWeights, retrying up to 9 times
     * while computeFlags rejects the type.
     */
    void maybeSpawn(Worker active) {
        if (nextSpawnTime < MainCanvas.frameTime) {
            nextSpawnTime = MainCanvas.frameTime + spawnIntervals[rewardLevel] + Math.abs(game.random.nextInt() % spawnJitter) - 75;
            int spawnType = 3;
            int tries = 0;
            int flags = computeFlags();
            if (spawnCount > 1) {
                do {
                    // At level 0, a roll of 30 passes type 3 at 25 and stops at type 4 at 50. A
                    // roll above the column total runs past type 8 and leaves spawnType at 9,
                    // which no case handles, so nothing spawns though spawnCount still rises; in
                    // column 0 this happens for rolls 85 to 99.
                    int roll = Math.abs(game.random.nextInt() % 100);
                    int cumulative = 0;
                    // each retry continues from the previously picked type
                    for (; spawnType < 9; spawnType++) {
                        cumulative += spawnWeights[spawnType - 3][rewardLevel];
                        if (roll < cumulative) {
                            break;
                        }
                    }
                } while ((flags & 1 << spawnType) != 0 && ++tries < 9);
                if ((flags & 1 << spawnType) != 0) {
                    return;
                }
            } else {
                spawnType = spawnCount == 0 ? 4 : 6;
            }
            spawnCount++;
            // Positions are relative to the carrier: forward is its direction and bouncedSize the
            // other lane. Opponents spawn 10 pixels inside the edge, at a lane depth shifted by 15
            // for the far lane or by −10 for the near one.
            int forward = active.direction;
            int runnerSide = active.size;
            int oppDir = forward == 0 ? 4 : 0;
            int bouncedSize = runnerSide == 1 ? 0 : 1;
            int offset = 10;
            int farAdj = bouncedSize == 1 ? 15 : -10;
            Worker newRunner = null;
            Worker newOpp = null;
            System.out.println(new StringBuffer("spawnType : ").append(spawnType).toString());
            // Types 7 and 3 spawn in the other lane moving with the carrier, 8 and 4 in the other
            // lane against it, 5 a runner and 6 an opponent in the carrier's lane against it.
            // Types 7 and 8 add an opponent and mark both new workers dirty. For the first two
            // spawns, the flag tests inside the cases are the only ones made.
            switch (spawnType) {
                case 7:
                    if ((flags & 8) != 0 || (flags & 256) != 0) {
                        return;
                    }
                    newOpp = new Worker(game, new Body3D(sideX(forward) + (forward == 0 ? offset : -offset), startY, spawnZ(bouncedSize) + farAdj), false, bouncedSize, 1, forward, spawnType);
                    newOpp.dirty = true;
                    // falls through: a runner is spawned along with this opponent
                case 3:
                    if ((flags & 128) != 0) {
                        return;
                    }
                    newRunner = new Worker(game, new Body3D(sideX(forward), startY, spawnZ(bouncedSize)), true, bouncedSize, 1, forward, spawnType);
                    if (newOpp != null) {
                        newRunner.dirty = true;
                    }
                    break;
                case 8:
                    if ((flags & 16) != 0 || (flags & 128) != 0) {
                        return;
                    }
                    newOpp = new Worker(game, new Body3D(sideX(oppDir) + (oppDir == 0 ? offset : -offset), startY, spawnZ(bouncedSize) + farAdj), false, bouncedSize, 1, oppDir, spawnType);
                    newOpp.dirty = true;
                    // falls through: a runner is spawned along with this opponent
                case 4:
                    if ((flags & 256) != 0) {
                        return;
                    }
                    newRunner = new Worker(game, new Body3D(sideX(oppDir), startY, spawnZ(bouncedSize)), true, bouncedSize, 1, oppDir, spawnType);
                    if (newOpp != null) {
                        newRunner.dirty = true;
                    }
                    break;
                case 5:
                    newRunner = new Worker(game, new Body3D(sideX(oppDir), startY, spawnZ(runnerSide)), true, runnerSide, 1, oppDir, spawnType);
                    break;
                case 6:
                    newOpp = new Worker(game, new Body3D(sideX(oppDir), startY, spawnZ(runnerSide)), false, runnerSide, 1, oppDir, spawnType);
                    break;
            }
            // Runners get nearSpeed in the other lane and farSpeed in the carrier's lane, and
            // opponents the matching bounce speeds, all negated for direction 4.
            if (newRunner != null) {
                newRunner.body.vx = newRunner.size != runnerSide ? nearSpeed : farSpeed;
                if (newRunner.direction == 4) {
                    newRunner.body.vx = -newRunner.body.vx;
                }
                runners.addElement(newRunner);
            }
            if (newOpp != null) {
                newOpp.body.vx = newOpp.size != runnerSide ? nearBounceSpeed : farBounceSpeed;
                if (newOpp.direction == 4) {
                    newOpp.body.vx = -newOpp.body.vx;
                }
                opponents.addElement(newOpp);
            }
        }
    }

}
