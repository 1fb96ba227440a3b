/*
 * Runs a five-shot penalty mini-game on GameScreen with the same scene states as the other
 * mini-games, while updateShot steps each shot through six phases. nextShot has the passer roll
 * the ball to the spot; the player then moves aimX, and a power value bounces between 0 and 100 by
 * powerStep each frame until the second press sends the striker on his run-up. When the kick
 * animation reaches frame 4, shoot settles result and the keeper's dive before the ball leaves,
 * and finishShot scores it once the ball reaches the keeper's depth. elapsedMs is the one clock
 * for all actors and for the pause between shots.
 */
import javax.microedition.lcdui.Graphics;

// Mini-game C: the passer rolls the ball to the spot, LEFT/RIGHT aim along the
// goal, FIRE starts the power meter and FIRE again shoots at the power shown.
// In the red the ball flies over the bar, in the lowest green the keeper has it;
// otherwise the keeper dives to a side and the more power, the less he reaches.
// Five shots, the same view as B, with B's power meter mask and bar colours.
class PowerMeterScreen extends GameScreen implements LookupTables {

    // 0 pass to the spot, 1 aim, 2 power meter, 3 run-up and kick, 4 ball on its way, 5 result
    int phase;
    /**
     * Target x on the goal line; nextShot sets it to the centre, 120, and aiming keeps it 8 pixels
     * inside each post.
     */
    int aimX;
    /**
     * Power from 0 to 100, frozen at the value shown on the second press.
     */
    int power;
    /**
     * Signed change of power per frame, set once at load and flipped at each end of the bar;
     * nextShot does not reset its sign, so a negative step at power 0 is flipped on the first
     * frame.
     */
    int powerStep;
    // 0 goal, 1 saved, 2 over the bar
    int result;
    /**
     * Depth of the penalty spot, the lane under screen row 222; the striker's waiting place and
     * the end of his run-up are measured from it.
     */
    int spotZ;
    long pauseUntil;

    PowerMeterScreen(MainCanvas game, boolean isHost) {
        super(game, isHost);
        init();
    }

    void init() {
        totalScore = 0;
        // Five balls; every shot spends one, whatever its outcome.
        ballSlots = 5;
        ballIndex = 5;
        timeText = "";
        // Goes straight to the result panel only for the host when prefs.findMarked returns
        // non-zero for either argument; otherwise the instructions show first.
        if (game.prefs.findMarked(true) == 0 && game.prefs.findMarked(false) == 0 || !isHost) {
            state = 0;
        } else {
            state = 1;
        }
    }

    void loadAssets(int step) {
        switch (step) {
            case 0:
                loadStadiumAssets(true, 16);
                initHud(true);
                // paintMeter draws this mask and takes the bar's size and place from it.
                powerMeterMask = MainCanvas.createImage("powermeter_mask");
                game.pumpLoadingFrame();
                return;
            case 1:
                loadSpriteSets();
                // spotZ is set before the actors because the striker waits 50 units short of it.
                spotZ = laneZ(222);
                ballSprite = new Ball(game, 188, 0, laneZ(150));
                passerSprite = new Worker(game, new Body3D(200, 0, laneZ(150)), true, 0, 0, 5, 0);
                strikerSprite = new Worker(game, new Body3D(98, 0, spotZ - 50), true, 1, 0, 1, 0);
                keeperSprite = new Worker(game, new Body3D(120, 0, horizonY - 15), true, 0, 0, 6, 2);
                keeperSprite.target = keeperSprite.body.copy();
                // At level 0 power moves 5 a frame, crossing the whole bar in 20 frames; level 1
                // gives 7.
                powerStep = 5 + 2 * rewardLevel;
                game.pumpLoadingFrame();
                return;
            case 2:
                game.finishLoading();
                return;
        }
    }

    int laneZ(int screenY) {
        return MainCanvas.fromFixed(distanceToLane(screenY));
    }

    // The passer plays the ball to the spot and everyone takes their place.
    void nextShot() {
        // The passer plays his kick once and queues a return to state 0 with direction 5.
        passerSprite.setState(2);
        passerSprite.animation.loopMode = 1;
        passerSprite.setPending(0, 5);
        ballSprite.body = new Body3D(188, 0, laneZ(150));
        ballSprite.visible = true;
        // Rolls the ball from x 188 toward the spot at x 120; phase 0 of updateShot stops it
        // there.
        ballSprite.kickTo(120, 222, 100, 0);
        strikerSprite.resetPending();
        strikerSprite.body = new Body3D(98, 0, spotZ - 50);
        strikerSprite.setStateAndDirection(0, 1);
        keeperSprite.resetPending();
        keeperSprite.body = keeperSprite.target.copy();
        keeperSprite.setStateAndDirection(0, 6);
        aimX = 120;
        power = 0;
        phase = 0;
    }

    void paintLayer(Graphics g) {
        paintStadium(g);
        paintPitchLines(g);
        // Same depth order as the duel: net, goal, ball behind the keeper, keeper, passer, ball in
        // front, striker.
        boolean inNet = ballSprite.body.z > MainCanvas.toFixed(horizonY);
        boolean behindKeeper = ballSprite.body.z > keeperSprite.body.z;
        if (inNet) {
            ballSprite.draw(g, cameraPos);
        }
        paintGoal(g, 120);
        if (behindKeeper && !inNet) {
            ballSprite.draw(g, cameraPos);
        }
        keeperSprite.render(g, cameraPos);
        passerSprite.render(g, cameraPos);
        if (!behindKeeper) {
            ballSprite.draw(g, cameraPos);
        }
        strikerSprite.render(g, cameraPos);
        paintHud(g);
        // The meter shows from aiming through the ball's flight and is hidden during the pass and
        // the result pause.
        if (state == 2 && phase >= 1 && phase <= 4) {
            paintMeter(g);
        }
        if (state == 0) {
            TextRenderer font = game.fontSmall;
            char[] text = font.wrapText(MainCanvas.strings[25], 210);
            int h = font.getTextHeight(text);
            game.fillRoundPanel(g, 0, hudHeight, 240, h + 30);
            font.drawChars(g, text, 120, hudHeight + 15 + (h >> 1), 3);
        } else if (state == 1) {
            paintResultPanel(g);
        } else if (state >= 3) {
            paintScoreBanner(g);
        }
    }

    // The aim on the goal line and the power bar, green to red from the bottom, over its mask.
    void paintMeter(Graphics g) {
        // The aim ring, a 24 by 10 ellipse centred on aimX at row 100, is drawn only until the
        // run-up starts.
        if (phase <= 2) {
            g.setColor(0xffffff);
            g.drawArc(aimX - 12, 95, 24, 10, 0, 360);
        }
        int w = powerMeterMask.getWidth();
        int h = powerMeterMask.getHeight();
        // The bar sits at the bottom right, its right edge at x 234 and its bottom at y 277.
        int x = 234 - w;
        int y = 277 - h;
        // Row inside the mask above which the bar stays empty: power 0 gives h, nothing filled,
        // and power 100 gives 0, all filled.
        int fill = h - h * power / 100;
        g.drawImage(powerMeterMask, x, y, 20);
        // Six equal bands from the bottom, band i in gradientA[i], each clipped at fill. With h 60
        // and power 50, fill is 30: bands 0 to 2 fill rows 60 to 30 and the top three draw
        // nothing.
        for (int i = 0; i < 6; i++) {
            int bottom = h - i * h / 6;
            int top = Math.max(fill, h - (i + 1) * h / 6);
            if (bottom > top) {
                g.setColor(gradientA[i]);
                g.fillRect(x, y + top, w, bottom - top);
            }
        }
    }

    void updateLayer(int keys, int held, long now) {
        if (keys == 131072) {
            game.pauseSceneIfPlaying();
            return;
        }
        if (keys == 1048576 && MenuScreen.cheatActivated && state < 3) {
            totalScore = 1000;
            showCrowdReaction();
            state = 3;
            return;
        }
        if (lastTickMs > 0L) {
            elapsedMs += now - lastTickMs;
        }
        lastTickMs = now;

        switch (state) {
            case 0:
                if ((keys & 0x1020) != 0) {
                    state = 1;
                }
                return;
            case 1:
                // Entering play also places everyone for the first shot.
                if (checkCrowdTrigger(keys)) {
                    state = 2;
                    game.hud.reset();
                    nextShot();
                }
                return;
            case 2:
                updateCrowd();
                advanceAdvert();
                updateSpeech(elapsedMs);
                updateShot(keys, held);
                break;
            case 3:
                if ((keys & 0x1020) != 0) {
                    state = 4;
                }
                break;
            case 4:
                if (panelWidth < 239) {
                    panelWidth += 30;
                } else {
                    offerRetry();
                }
                break;
        }
        // States 0 and 1 return before this, so the actors only move from state 2 on.
        ballSprite.advance(elapsedMs);
        passerSprite.advanceTime(elapsedMs);
        strikerSprite.advanceTime(elapsedMs);
        if (keeperSprite.state == 6) {
            // back from a dive: walk to the middle of the goal
            if (!keeperSprite.body.isMoving()) {
                keeperSprite.body.steerToward(keeperSprite.target, 20);
            } else if (keeperSprite.isNearTarget()) {
                keeperSprite.body = keeperSprite.target.copy();
                keeperSprite.setStateAndDirection(0, 6);
            }
        }
        keeperSprite.advanceTime(elapsedMs);
    }

    void updateShot(int keys, int held) {
        // the shooter waits on the side he runs in from: left of the ball to aim right
        int side = aimX < 120 ? 1 : -1;
        // Half the goal width less 8, so the aim stays 8 pixels inside each post.
        int half = (goalImage.getWidth() >> 1) - 8;
        switch (phase) {
            case 0:
                // The ball rolls toward smaller depths; once at or past spotZ it is stopped and
                // placed exactly on the spot at x 120.
                if (ballSprite.body.z <= MainCanvas.toFixed(spotZ)) {
                    ballSprite.stop();
                    ballSprite.body = new Body3D(120, 0, spotZ);
                    phase = 1;
                }
                break;
            case 1:
                // Held keys move the aim 4 pixels a frame, clamped inside the posts.
                if ((held & 0x808) != 0) {
                    aimX = Math.max(120 - half, aimX - 4);
                }
                if ((held & 0x2010) != 0) {
                    aimX = Math.min(120 + half, aimX + 4);
                }
                // The striker stands 22 pixels to the side opposite the aim and switches as aimX
                // crosses 120; an aim of exactly 120 gives side -1 and puts him at x 98.
                strikerSprite.body.x = MainCanvas.toFixed(120 + 22 * side);
                strikerSprite.setStateAndDirection(0, side > 0 ? 3 : 1);
                if ((keys & 0x1020) != 0) {
                    phase = 2;
                }
                break;
            case 2:
                // Power bounces: with step 5 it runs 0, 5, up to 100, then back down; an
                // overshoot, as step 7 reaching 105, is clamped to 100 before the step reverses.
                power += powerStep;
                if (power >= 100 || power <= 0) {
                    power = Math.max(0, Math.min(100, power));
                    powerStep = -powerStep;
                }
                // The run-up heads 8 pixels to the striker's side of the centre and 14 units short
                // of the spot.
                if ((keys & 0x1020) != 0) {
                    strikerSprite.setStateAndDirection(1, side > 0 ? 3 : 1);
                    strikerSprite.body.steerToward(120 + 8 * side, 0, spotZ - 14, 40);
                    phase = 3;
                }
                break;
            case 3:
                // The run-up ends at depth spotZ - 14; the ball is struck at kick frame 4, or at
                // the sheet's last frame if that is earlier.
                if (strikerSprite.state == 1 && strikerSprite.body.z >= MainCanvas.toFixed(spotZ - 14)) {
                    strikerSprite.body.stop();
                    strikerSprite.setStateAndDirection(2, 2);
                    strikerSprite.animation.loopMode = 1;
                    strikerSprite.setPending(0, 2);
                } else if (strikerSprite.state == 2 && strikerSprite.animation.frame >= Math.min(4, strikerSprite.animation.frameEnd)) {
                    shoot();
                }
                break;
            case 4:
                // Resolved when the ball reaches the keeper's home depth; a save bounces back off
                // him, while a goal or a shot over the bar flies on.
                if (ballSprite.body.z >= keeperSprite.target.z) {
                    if (result == 1) {
                        ballSprite.reflect(2, Ball.parryBounce);
                    }
                    finishShot();
                }
                break;
            case 5:
                // Only a goal applies keepActorOnScreen to the ball.
                if (result == 0) {
                    keepActorOnScreen(ballSprite);
                }
                if (pauseUntil < elapsedMs) {
                    // The round ends when the balls run out, or for the host once totalScore
                    // reaches the second value of limitPairs for the current mode.
                    if (ballIndex == 0 || isHost && totalScore >= limitPairs[game.mode][1]) {
                        showCrowdReaction();
                        state = 3;
                    } else {
                        nextShot();
                    }
                }
                break;
        }
    }

    // The keeper reads the shot at a chance that grows with the level, else picks a side.
    void shoot() {
        int dx = aimX - 120;
        // Power band 0 to 5, matching the meter's six colour bands: power 50 gives 3, 99 gives 5,
        // and 100 gives 6, capped to 5.
        int segment = Math.min(5, power * 6 / 100);
        // The keeper's first read follows the aim: left beyond 20 pixels left of centre, right
        // beyond 20 to the right, else he stays.
        int dive = dx < -20 ? -1 : (dx > 20 ? 1 : 0);
        // Outside the lowest band he keeps that read only if a roll of 0 to 99 is below 30 + 15
        // per rewardLevel (30 at level 0, 45 at level 1); otherwise he dives on the sign of
        // nextInt.
        if (segment > 0 && Math.abs(game.random.nextInt() % 100) >= 30 + 15 * rewardLevel) {
            dive = game.random.nextInt() < 0 ? -1 : 1;
        }
        // Top band goes over the bar and the lowest is saved. Otherwise it is a save when the aim
        // lies within 40 - power/4 of where the keeper ends, 66 pixels times dive: power 60, dx
        // 30, dive 1 gives 36 against 25, a goal.
        if (segment == 5) {
            result = 2;
        } else if (segment == 0 || Math.abs(dx - 66 * dive) < 40 - power / 4) {
            result = 1;
        } else {
            result = 0;
        }
        // dive 1 uses beginSidestep(0) and dive -1 beginSidestep(4); a keeper who stays does not
        // move.
        if (dive != 0) {
            keeperSprite.beginSidestep(dive > 0 ? 0 : 4);
        }
        // Speed rises with power, 150 at 0 to 300 at 100; the last argument is the goal height
        // plus 12 for a shot over the bar, else 4 plus power/10.
        ballSprite.kickTo(aimX, 100, 150 + 3 * power / 2, result == 2 ? goalImage.getHeight() + 12 : 4 + power / 10);
        game.playSoundIfChanged(3);
        phase = 4;
    }

    void finishShot() {
        strikerSprite.resetPending();
        strikerSprite.setStateAndDirection(0, result == 0 ? 6 : 2);
        if (result == 0) {
            // Only bands 1 to 4, power 17 to 83, can score, so a goal pays 134 to 266. String 58
            // marks band 4, the strongest band that scores, and 57 the rest.
            int points = 100 + 2 * power;
            totalScore += points;
            showSpeech(new StringBuffer().append(MainCanvas.strings[power * 6 / 100 == 4 ? 58 : 57]).append(" +").append(points).toString(), elapsedMs);
            game.playSoundIfChanged(5);
            game.vibrateIfOn(150);
            strikerSprite.attachAuxOverlay();
            spawnFlagPair();
            startBlink();
        } else {
            showBanner = false;
            game.playSoundIfChanged(4);
            strikerSprite.attachTopOverlay();
        }
        // Every shot spends a ball, so a round has at most five shots and ends sooner only on the
        // host's score limit.
        ballIndex--;
        resetBallBounce();
        pauseUntil = elapsedMs + 1500;
        phase = 5;
    }
}
