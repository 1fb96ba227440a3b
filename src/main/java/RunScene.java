/*
 * Runs a side-scrolling dodge run: the runner is placed at x 60 while every other body gets
 * velocity -scrollTarget, so any change of speed must be followed by applyScroll. The track is a
 * queue of segment kinds whose first entry is the tile at trackStart. updateCameraPoints drops
 * tiles that leave on the left and appends new ones, and addSegment spawns cones and trick pads
 * with each. updateLayer runs a state machine: 0 tutorial, 1 pan back, -1 waiting, 2 accelerating,
 * 3 cruising, 4 past the finish, 5 braking after a hit, 6 and 7 results. loadAssets must run its
 * phases 0 to 6 in order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Running scene: the player steers across the track, dodges cones,
 * uses trick pads and runs to the finish line.
 */
class RunScene extends StadiumScene implements LookupTables {
    
    /**
     * A quarter of laneZero, since the shift by two divides a non-negative value by four;
     * laneWidth is the same value and is what the Ball constructor receives in loadAssets phase 2.
     */
    public static final int quarterWidth = StadiumScene.laneZero >> 2;
    public static final int laneWidth = quarterWidth;
    // range of the sideways steering step (fixed point):
    public static final int minSteerStep = MainCanvas.toFixed(12);
    /**
     * applyInput interpolates between minSteerStep and this value once the speed is above
     * targetSpeed, and reaches it when scrollTarget equals speedCap.
     */
    public static final int maxSteerStep = MainCanvas.toFixed(18);
    
    // segment types: the track along the low or high side, rising or falling between them, or with a trick pad:
    final int segmentLow = 0;
    /**
     * These are final ints with constant values, so they can serve as case labels in paintTiles,
     * checkTrickZone, pickNextSegment and updateCameraPoints; buildTrack and updateCameraPoints
     * also pass the same values as plain literals (0, 1, 3, 5).
     */
    final int segmentRise = 1;
    final int segmentFall = 2;
    final int segmentHigh = 3;
    final int segmentLowPad = 4;
    final int segmentHighPad = 5;
    final int segmentKind6 = 6;
    final int segmentKindNone = -1;
    final int trackKind0 = 0;
    final int trackKind1 = 1;
    final int trackKind2 = 2;
    final int trackKind3 = 3;
    final int trackKind4 = 4;
    final int trackKind5 = 5;
    final int trackKind6 = 6;
    final int trackKind7 = 7;
    final int slotKind0 = 0;
    final int slotKind1 = 1;
    final int slotKind2 = 2;
    final int slotKind3 = 3;
    final int slotKind4 = 4;
    final int slotKind5 = 5;
    final int slotKind6 = 6;
    
    final int slotKindAlt = 2;
    
    final int barLength = 12;
    
    // cruise running speed:
    int targetSpeed;
    // accumulated running distance:
    int distanceTravelled;
    // distance at which the speed is raised next:
    int nextBonusDistance;
    // maximum running speed:
    int speedCap;
    // scrolling layers:
    Sprite buildingsLayer;
    Sprite treesLayer;
    Sprite cloudsLayer;
    // ground layers:
    Image grassTopImage;
    Image grassTrackImage;
    Image grassLowImage;
    Image finishLineImage;
    // parallax layers offsets:
    Body3D buildingsOffset;
    /**
     * applyScroll gives buildingsOffset 1/64 of the speed, treesOffset two thirds and cloudsOffset
     * the full speed; paintStadium also draws the grass track and low grass on cloudsOffset, so
     * those layers move at the same rate as the tiles.
     */
    Body3D treesOffset;
    Body3D cloudsOffset;
    // track tile images:
    Image[] tileImages = new Image[2];
    /**
     * Index 0 holds the flat tile and index 1 the curve; tileGlowImages uses the same layout and
     * is drawn over the tiles only while trickReady is set.
     */
    Image[] tileGlowImages = new Image[2];
    // cone obstacle sprite template:
    Sprite coneTemplate;
    // trick pad sprite template:
    Sprite padTemplate;
    // tutorial hint arrows:
    PackedImage arrowsSprite;
    // dirt skid after a fall:
    PackedImage dirtSkid;
    // tile width/height:
    int tileWidth;
    /**
     * Both are taken from the curve image in loadAssets phase 3; each segment advances the track
     * by tileWidth pixels.
     */
    int tileHeight;
    // player lateral range:
    int minLaneY;
    /**
     * Bounds for player.body.z, which applyInput compares with them directly; set in loadAssets
     * phase 4 as the track centre plus or minus a half-range.
     */
    int maxLaneY;
    // retries remaining:
    int retries;
    // accumulated score (fixed point):
    int scoreAccum;
    // set while the player is inside the scoring zone:
    boolean trickReady;
    // set while the player touches a trick pad:
    boolean nearTrickTarget;
    // set while a trick animation is running:
    boolean trickActive;
    // set when a dirt skid should appear during the fall:
    boolean skidPending;
    // segment type repeated once the finish is placed, -1 before:
    int lastSegmentKind;
    // speed at the moment the finish line was crossed:
    int speedOnFinish;
    // braking step after a collision:
    int brakeStep;
    // distance of the last trick:
    int lastTrickDistance;
    // prepared track segments types:
    Vector segmentKinds = new Vector();
    // active cone obstacles:
    Vector obstacles = new Vector();
    // active trick pads:
    Vector ramps = new Vector();
    // position of the first track tile:
    Body3D trackStart;
    // finish line position, null until placed:
    Body3D finishPoint;
    // half the player frame width, taken on the first skid; -1 until then:
    int skidOffset = -1;
    // time of the next hint blink toggle:
    long nextFlipTime;
    // human player:
    Worker player;
    // the ball he runs with:
    Ball ball;
    
    /**
     * Runs init right after the base constructor; the assets are loaded later, through loadAssets.
     */
    RunScene(MainCanvas canvas, boolean host) {
        super(canvas, host);
        init();
    }
    
    /**
     * Resets the per-run values. targetSpeed grows by 18 per reward level, e.g. rewardLevel 2
     * gives 50 + 36 = 86. retries and ballIndex both start at 3, and each collision decrements
     * both.
     */
    void init() {
        totalScore = 0;
        targetSpeed = 50 + rewardLevel * 18;
        scrollTarget = 0;
        retries = 3;
        ballSlots = 3;
        ballIndex = 3;
        // no repeated segment yet:
        lastSegmentKind = -1;
        showBanner = true;
    }
    
    /**
     * Loads in slices so the caller can show progress, calling pumpLoadingFrame between them. The
     * phases depend on each other: phase 3 loads arrowsSprite only if phase 0 chose the tutorial.
     * Phase 4 reads buildingsLayer and grassTrackImage from phase 1, and tileHeight plus the cone
     * and pad templates from phase 3. Phase 6 ends the loading.
     */
    void loadAssets(int phase) {
        switch (phase) {
            case 0:
                game.pumpLoadingFrame();
                // tutorial prompts unless both counts are set on the host:
                if (game.prefs.findMarked(true) == 0 && game.prefs.findMarked(false) == 0
                        || !isHost) {
                    state = 0;
                    // Prompt ids in page order; paintPrompt uses each one as an index into
                    // MainCanvas.strings, and confirmPrompt ends the tutorial on the last id
                    // without advancing the page.
                    tutorialTexts = new int[] {
                    266,267,268,269};
                    tutorialPage = 0;
                } else {
                    state = -1;
                }
                game.pumpLoadingFrame();
                return;
            case 1:
                game.pumpLoadingFrame();
                initLayers();
                game.pumpLoadingFrame();
                initHud(true);
                game.pumpLoadingFrame();
                return;
            case 2:
                ball = new Ball(game, 83, 0, laneWidth);
                dirtSkid = new PackedImage("dirt_skid");
                dirtSkid.visible = false;
                game.pumpLoadingFrame();
                return;
            case 3:
                // plain and curved ground tile images:
                tileImages[0] = MainCanvas.createImage("concentration_tile");
                tileImages[1] = MainCanvas.createImage("concentration_tile_curve");
                // The tile size comes from the curve image; paintTiles draws the flat image twice
                // in each flat segment.
                tileWidth = tileImages[1].getWidth();
                tileHeight = tileImages[1].getHeight();
                game.pumpLoadingFrame();
                // glow variants of the above:
                tileGlowImages[0] = MainCanvas.createImage("concentration_tile_glow");
                tileGlowImages[1] = MainCanvas.createImage("concentration_tile_curve_glow");
                game.pumpLoadingFrame();
                // Cone sheet with three frames that starts limited to frame 0; checkCollision
                // widens the range of a hit cone so the remaining frames play once.
                coneTemplate = new TiledSprite("cones",3,1);
                coneTemplate.setFrameRange(0,0);
                coneTemplate.frameDelay = 100;
                game.pumpLoadingFrame();
                // arrowsSprite is painted only behind state == 0 checks, so it can stay unloaded
                // outside the tutorial.
                if (state == 0) {
                    arrowsSprite = new PackedImage("dodge_prompt_arrows");
                    game.pumpLoadingFrame();
                }
                padTemplate = new TiledSprite("trick_pad",2,1);
                game.pumpLoadingFrame();
                finishLineImage = MainCanvas.createImage("finishline");
                return;
            case 4: {
                // The track line's y is the height of the buildings layer plus half the grass
                // track height; trackStart keeps it as its y.
                int st = buildingsLayer.height + (grassTrackImage.getHeight() >> 1);
                trackStart = new Body3D(0,st,0);
                // tx is the lane coordinate of the track line; the second distanceToLane call
                // gives the half-range the player may move on either side of it.
                int tx = StadiumScene.distanceToLane(st);
                // half of the lateral range around the track centre:
                st = StadiumScene.distanceToLane(302 - (tileHeight >> 1));
                minLaneY = tx - st;
                maxLaneY = tx + st;
                // buildTrack needs trackStart and the lane range set just above, because
                // addSegment places the tutorial cones and pad from them; applyScroll then reads
                // dirtSkid, which phase 2 created.
                buildTrack();
                applyScroll();
                // e.g. rewardLevel 2 caps the speed at 150, against a cruise speed of 86.
                speedCap = 130 + rewardLevel * 10;
                return;
            }
            case 5:
                loadSpriteSets();
                // The runner starts at x 60, and his z is minLaneY plus half of screenOffset, both
                // in whole units.
                player = new Worker(game, new Body3D(60, 0, MainCanvas.fromFixed(minLaneY) + 
                        MainCanvas.fromFixed(GameConstants.screenOffset >> 1)), true, 1, 0, 0, 0);
                player.beginWork(ball);
                player.updateCarried(ball);
                // Lights the track glow while waiting to start; once the run begins,
                // checkTrickZone recomputes it every frame.
                trickReady = true;
                return;
            case 6:
                game.finishLoading();
                return;
        }
    }
    
    void initLayers() {
        grassTopImage = MainCanvas.createImage("grass_top");
        grassTrackImage = MainCanvas.createImage("grass_track");
        grassLowImage = MainCanvas.createImage("grass_low");
        buildingsLayer = new PackedImage("buildings");
        treesLayer = new PackedImage("trees");
        cloudsLayer = new PackedImage("clouds");
        // parallax layers offsets:
        buildingsOffset = new Body3D(0, 0, 0);
        treesOffset = new Body3D(0, 0, 0);
        cloudsOffset = new Body3D(0, 0, 0);
    }
    
    /**
     * The paint order sets the overlaps: background, track tiles, HUD, then the obstacles and
     * runner over them. The overlay for the current state comes last: the prompt, the waiting
     * panel, or the score banner in states 6 and 7.
     */
    void paintLayer(Graphics g) {
        paintStadium(g);
        paintTiles(g);
        paintHud(g);
        paintObstacles(g);
        if (state == 0) {
            // tutorial prompt:
            paintPrompt(g);
        } else if (state == -1) {
            paintResultPanel(g);
        } else if (state >= 6) {
            paintScoreBanner(g);
        }
    }
    
    // draws 'ground' tiles, optionally with highlights:
    void paintTiles(Graphics g) {
        // x1 and y1 are the first tile's position on screen, trackStart minus the camera. Segment
        // i is drawn at x1 + i * tileWidth, and the loop stops at the end of the list or once x1
        // reaches 240.
        int x1 = MainCanvas.fromFixed(trackStart.x) -
                MainCanvas.fromFixed(cameraPos.x);
        int y1 = MainCanvas.fromFixed(trackStart.y) -
                MainCanvas.fromFixed(cameraPos.y);
        // k is half a tile height. Low tiles hang by their bottom from y1 + k; high tiles and
        // curves hang down by their top from y1 - k. A curve's tileHeight therefore spans both
        // levels.
        int n = segmentKinds.size(),i = 0,k = tileHeight >> 1;
        for (;i < n && x1 < 240;
                // next tile render position:
                x1 += tileWidth,i++) {
            int cls = ((Integer)segmentKinds.elementAt(i)).intValue();
            switch (cls) {
                case segmentLow:
                case segmentLowPad: {
                    g.drawImage(tileImages[0],x1,
                            y1 + k,
                            // BOTTOM|LEFT
                            36);
                    // The second copy sits one flat-image width to the right of the first.
                    g.drawImage(tileImages[0],
                            // next tile
                            x1 + tileImages[0].getWidth(),
                            // same Y
                            y1 + k,
                            // BOTTOM|LEFT
                            36);
                }
                break;
                case segmentRise:
                    g.drawImage(tileImages[1],x1,
                            y1 - k,
                            // TOP|LEFT
                            20);
                    break;
                case segmentFall:
                    // A fall is the rise curve drawn mirrored through drawImageRegion, at the same
                    // place a rise would take.
                    FrameWork.drawImageRegion(g,tileImages[1],
                            // src x,y
                            0,0,
                            // dst x,y
                            x1,y1 - k,
                            // width,height
                            tileWidth,tileHeight,
                            // mirror
                            2);
                    break;
                case segmentHigh:
                case segmentHighPad: {
                    g.drawImage(tileImages[0],x1,
                            y1 - k,
                            // TOP|LEFT
                            20);
                    g.drawImage(tileImages[0],
                            // next tile
                            x1 + tileImages[0].getWidth(),
                            // same Y
                            y1 - k,
                            // TOP|LEFT
                            20);
                }
                break;
            }
            // The glow pass repeats the geometry above with the glow images; its second flat copy
            // is offset by the plain tile's width, so both layers line up.
            if (trickReady) {
                switch (cls) {
                    case segmentLow:
                    case segmentLowPad: {
                        g.drawImage(tileGlowImages[0],x1,
                                y1 + k,
                                // BOTTOM|LEFT
                                36);
                        g.drawImage(tileGlowImages[0],
                                // next tile
                                x1 + tileImages[0].getWidth(),
                                // same Y
                                y1 + k,
                                // BOTTOM|LEFT
                                36);
                    }
                    break;
                    case segmentRise:
                        g.drawImage(tileGlowImages[1],x1,
                                y1 - k,
                                // TOP|LEFT
                                20);
                        break;
                    case segmentFall:
                        FrameWork.drawImageRegion(g,tileGlowImages[1],
                                // src x,y
                                0,0,
                                // dst x,y
                                x1,y1 - k,
                                // width,height
                                tileWidth,tileHeight,
                                // mirror
                                2);
                        break;
                    case segmentHigh:
                    case segmentHighPad: {
                        g.drawImage(tileGlowImages[0],x1,
                                y1 - k,
                                // TOP|LEFT
                                20);
                        g.drawImage(tileGlowImages[0],
                                // next tile
                                x1 + tileImages[0].getWidth(),
                                // same Y
                                y1 - k,
                                // TOP|LEFT
                                20);
                    }
                    break;
                }
            }
        }
    }
    
    // paints finish line, cones, trick pads, dirt skid and the runners:
    void paintObstacles(Graphics g) {
        int x1,y1,n,i;
        // The finish line is centred on finishPoint.x, and its top hangs half a grass track height
        // above the track line.
        if (finishPoint != null) {
            x1 = MainCanvas.fromFixed(finishPoint.x) -
                    MainCanvas.fromFixed(cameraPos.x);
            y1 = MainCanvas.fromFixed(trackStart.y) -
                    (grassTrackImage.getHeight() >> 1) -
                    MainCanvas.fromFixed(cameraPos.y);
            g.drawImage(finishLineImage,x1,y1,
                    // TOP|HCENTER
                    17);
        }
        n = obstacles.size();
        // cones in front of the player, painted after him:
        Vector movingObstacles = new Vector();
        for (i = 0;i < n;i++) {
            Sprite obst = (Sprite)obstacles.elementAt(i);
            x1 = MainCanvas.fromFixed(obst.position.x);
            y1 = MainCanvas.fromFixed(obst.position.z);
            // Compares the cone's world x with 60, the x loadAssets gives the runner. A cone
            // within player.spacing of that and with a smaller z than the runner is held back and
            // drawn after him; all other cones are drawn now.
            if (x1 < (60 + player.spacing) &&
                    x1 > (60 - player.spacing)
                    && y1 < MainCanvas.fromFixed(player.body.z)) {
                movingObstacles.addElement(obst);
            } else {
                paintObstacle(g,obst);
            }
        }
        paintRamps(g);
        if (dirtSkid.visible) {
            x1 = MainCanvas.fromFixed(dirtSkid.position.x)
                    - MainCanvas.fromFixed(cameraPos.x);
            // skidOffset shifts the skid left by half of the player's frame width, captured at the
            // first skid in updateLayer state 5.
            x1 -= skidOffset;
            // The skid's bottom sits 18 pixels (16 + 2) below the lane line of its z.
            y1 = StadiumScene.laneToDistance(dirtSkid.position.z) + 16
                    - MainCanvas.fromFixed(cameraPos.y) + 2;
            dirtSkid.paint(g,x1,y1,
                    // BOTTOM|LEFT
                    36);
        }
        // finally the runners and the cones in front of them:
        paintPlayer(g);
        n = movingObstacles.size();
        for (i = 0;i < n;i++) {
            paintObstacle(g,(Sprite)movingObstacles.elementAt(i));
        }
    }
    
    // cone sprites are anchored at the bottom:
    void paintObstacle(Graphics g,Sprite obst) {
        int w = obst.width;
        int h = obst.height;
        int x1 = MainCanvas.fromFixed(obst.position.x) -
                MainCanvas.fromFixed(cameraPos.x);
        // Skips a cone whose x less its width is past 240; cones that leave on the left are not
        // tested here but are removed in updateCameraPoints.
        if (x1 - obst.width > 240) {
            return;
        }
        // Bottom-anchored, a quarter of the cone's height below the lane line of its z.
        obst.paint(g,x1,
                StadiumScene.laneToDistance(obst.position.z) + (h >> 2) -
                        MainCanvas.fromFixed(cameraPos.y),
                // BOTTOM|HCENTER
                33);
    }
    
    // trick pads, with a hint above them during the tutorial:
    void paintRamps(Graphics g) {
        // Walks the list from its end; frame 1 shows a pad the player is touching, as
        // checkRampContact marks it enabled.
        int w = padTemplate.width;
        int x1,y1;
        for (int i = ramps.size() - 1;i >= 0;i--) {
            Body3D ramp = (Body3D)ramps.elementAt(i);
            x1 = MainCanvas.fromFixed(ramp.x) -
                    MainCanvas.fromFixed(cameraPos.x);
            if (x1 <= 240) {
                y1 = StadiumScene.laneToDistance(ramp.z) - MainCanvas.fromFixed(cameraPos.y);
                int fr = (ramp.enabled ? 1 : 0);
                padTemplate.paint(g,x1,y1,fr,
                        // VCENTER|LEFT
                        6);
                if (state == 0) {
                    x1 += w >> 1;
                    y1 -= 6;
                    // In the tutorial an arrow bobs above each pad: (frameCount % 8) >> 1 cycles 0
                    // to 3 and holds each value two frames, e.g. frame 13 gives 5 >> 1 = 2 pixels
                    // up.
                    arrowsSprite.paint(g,x1,
                            y1 - ((game.frameCount % 8) >> 1),
                            1,
                            // BOTTOM|HCENTER
                            33);
                    // The text goes above the arrow, higher by the arrow's height plus 7 pixels.
                    y1 -= (arrowsSprite.height + 4 + 3);
                    game.fontSmall.drawString(g,
                            MainCanvas.strings[12],x1,y1,
                            // BOTTOM|HCENTER
                            33);
                }
            }
        }
    }
    
    /**
     * Paints back to front: the sky gradient down to the bottom of the buildings, and two cloud
     * halves meeting at x 120. Then the buildings, the grass top and the trees sharing
     * treesOffset. Last come the grass track and the low grass stacked under it, on cloudsOffset.
     */
    void paintStadium(Graphics g) {
        int y1 = buildingsLayer.height - MainCanvas.fromFixed(cameraPos.y);
        int x1 = buildingsOffset.x - cameraPos.x;
        // sky gradient above the buildings:
        MainCanvas.fillGradient(g,0,0,240,y1,2852806,7121107);
        cloudsLayer.paint(g,120,hudHeight,0,
                // TOP|RIGHT
                24);
        cloudsLayer.paint(g,120,hudHeight,1,
                // TOP|LEFT
                20);
        paintTiledSpriteAt(g,buildingsLayer,x1,y1,
                // BOTTOM|LEFT
                36);
        x1 = treesOffset.x - cameraPos.x;
        paintTiledImageClipped(g,grassTopImage,x1,y1,
                // BOTTOM|LEFT
                36);
        paintTiledSpriteAt(g,treesLayer,x1,y1,
                // BOTTOM|LEFT
                36);
        x1 = cloudsOffset.x - cameraPos.x;
        paintTiledImageAt(g,grassTrackImage,x1,y1);
        y1 += grassTrackImage.getHeight();
        paintTiledImageAt(g,grassLowImage,x1,y1);
    }
    
    /**
     * Runner and ball swap paint order by direction: direction 1, set while steering toward
     * maxLaneY, draws the ball first so the runner covers it.
     */
    void paintPlayer(Graphics g) {
        if (player.direction == 1) {
            ball.draw(g,cameraPos);
            player.render(g,cameraPos);
        } else {
            player.render(g,cameraPos);
            ball.draw(g,cameraPos);
        }
        // On the steering prompt two arrows frame the runner: one 73 pixels plus the bob above his
        // lane line, the other 3 pixels plus the bob below it, so they move apart and back in a
        // four-step cycle.
        if (state == 0 && tutorialTexts[tutorialPage] == 267) {
            // up/down hint arrows around the player:
            int x1 = MainCanvas.fromFixed(player.body.x);
            int y1 = StadiumScene.laneToDistance(player.body.z);
            int frame = ((game.frameCount % 8) >> 1);
            arrowsSprite.paint(g,x1,y1 - 70 - 3 - frame,0,
                    // BOTTOM|HCENTER
                    33);
            arrowsSprite.paint(g,x1,y1 + 3 + frame,1,
                    // TOP|HCENTER
                    17);
        }
    }
    
    /**
     * Each frame handles the pause and cheat keys and the timers, then the running steps for
     * states 2 to 5, then the per-state switch, then the camera ease. checkTrickZone comes before
     * checkRampContact because contact needs trickReady. In the same frame the finish check takes
     * precedence over the collision check.
     */
    void updateLayer(int keys,int heldKeys,long ms) {
        // This is an exact match, so the pause fires only when this key value arrives alone.
        if (keys == 131072) {
            game.pauseSceneIfPlaying();
        }
        // cheat: finish immediately:
        if (keys == 1048576 && MenuScreen.cheatActivated) {
            if (state < 6) {
                totalScore = 1000;
                showCrowdReaction();
                state = 6;
                return;
            }
        }
        // lastTickMs is zero until the first frame, so that frame only records the time instead of
        // adding a delta measured from zero.
        if (lastTickMs > 0) {
            elapsedMs += ms - lastTickMs;
            if (state >= 2 && state <= 5) {
                // run timer:
                startMs += ms - lastTickMs;
                timeText = Long.toString(startMs / 1000);
            }
        }
        lastTickMs = ms;
        if (state >= 2 && state <= 5) {
            checkTrickZone();
            checkRampContact();
            updatePlayer();
            applyInput(heldKeys,keys);
            updateSpeech(elapsedMs);
            // Compares whole pixels. speedOnFinish keeps the speed so that applyScroll can carry
            // the runner on while the world slows, and the score is raised to at least the mode's
            // entry in limitPairs.
            if (state != 4 && finishPoint != null
                    && MainCanvas.fromFixed(player.body.x) >= MainCanvas.fromFixed(finishPoint.x)) {
                // finish line crossed:
                state = 4;
                speedOnFinish = scrollTarget;
                totalScore = Math.max(LookupTables.limitPairs[game.mode][1],totalScore);
            } else if (checkCollision() && state != 5) {
                retries--;
                ballIndex--;
                resetBallBounce();
                state = 5;
                player.endWork(ball);
                player.beginPause(0);
                showBanner = false;
                nearTrickTarget = false;
                // speed declines gradually:
                brakeStep = Math.min(12,MainCanvas.fromFixed(Math.abs(MainCanvas
                        .toFixed(scrollTarget)) / 10));
                // A skid needs at least the midpoint of the cruise and cap speeds, e.g. (50 + 130)
                // / 2 = 90 at rewardLevel 0.
                if (scrollTarget >= (targetSpeed + speedCap) >> 1) {
                    // fast enough for a dirt skid:
                    skidPending = true;
                }
            }
            // trick animation finished:
            if (trickActive &&
                    player.animation.frame == player.animation.frameEnd) {
                player.setStateAndDirection(1,0);
                ball.visible = true;
                trickActive = false;
            }
        } switch (state) {
            case -1:
                if (checkCrowdTrigger(keys)) {
                    state = 2;
                    player.setState(1);
                    game.hud.reset();
                }
                break;
            case 0:
                handlePrompt(keys,elapsedMs);
                break;
            case 1:
                // State 1 waits for the pan started by the last prompt to finish before showing
                // the waiting panel.
                if (!cameraPos.moving) {
                    state = -1;
                }
                break;
            // gradual acceleration at start:
            case 2:
                // The assignment inside max adds 2 first, and max lifts a standing start to 35: 0
                // becomes 35, then 37, 39, and so on. Once targetSpeed is reached, the speed is
                // clamped to it and state 3 begins.
                scrollTarget = Math.max(35,
                        scrollTarget += 2);
                applyScroll();
                if (scrollTarget >= targetSpeed) {
                    scrollTarget = targetSpeed;
                    state = 3;
                }
                break;
            // State 3 has no case here, since cruising speed changes only in updateDistance. After
            // the finish the world's speed halves each frame while applyScroll keeps the runner at
            // speedOnFinish, so he runs on until his x passes 263.
            case 4:
                // decelerate after the finish:
                scrollTarget >>= 1;
                applyScroll();
                if (MainCanvas.fromFixed(player.body.x) > 263) {
                    endRun();
                }
                break;
            case 5:
                // braking after a collision:
                scrollTarget = Math.max(0,scrollTarget - brakeStep);
                ball.body.x -= MainCanvas.toFixed(scrollTarget) / 10;
                applyScroll();
                player.animation.speed /= 3;
                // On frame 3 of the fall, a pending skid is placed at the runner's position with
                // the world's velocity, so it scrolls away with the track; clearing skidPending
                // limits this to once per fall.
                if (player.animation.frame == 3 && skidPending) {
                    if (skidOffset == -1) {
                        skidOffset = player.animation.width >> 1;
                    }
                    dirtSkid.visible = true;
                    dirtSkid.frame = 0;
                    dirtSkid.frameDelay = 115;
                    dirtSkid.loopMode = 1;
                    dirtSkid.position = player.body.copy();
                    dirtSkid.position.setVelocity(-scrollTarget,0,0);
                    skidPending = false;
                } else if (player.animation.frame == player.animation.frameEnd
                        && scrollTarget == 0) {
                    if (retries > 0) {
                        // run again:
                        state = 2;
                        player.beginWork(ball);
                        player.setStateAndDirection(1,0);
                        player.attachTopOverlay();
                    } else {
                        endRun();
                    }
                }
                break;
            case 6:
                if ((keys & 0x1020) != 0) {
                    state = 7;
                }
                break;
            case 7:
                // The panel grows 30 pixels a frame, and offerRetry is called on each frame once
                // it reaches 239 or more while the state stays 7.
                if (panelWidth < 239) {
                    panelWidth += 30;
                } else {
                    offerRetry();
                }
                break;
        } cameraPos.stepEase();
    }
    
    /**
     * Shared ending for the finish (state 4) and for running out of retries (state 5).
     */
    void endRun() {
        state = 6;
        setSoftKeys((byte) 1,(byte) 7);
        showCrowdReaction();
    }
    
    /**
     * curMs is only passed on to confirmPrompt; the blink timer reads the elapsedMs field, which
     * updateLayer also passes in as curMs.
     */
    void handlePrompt(int keys,long curMs) {
        if ((keys & 0x1020) != 0) {
            confirmPrompt(curMs);
        }
        switch (tutorialTexts[tutorialPage]) {
            case 266:
                // blink the track glow:
                if (nextFlipTime < elapsedMs) {
                    nextFlipTime = elapsedMs + 400L;
                    trickReady = !trickReady;
                }
                break;
        }
    }
    
    // advances the tutorial to the next prompt:
    void confirmPrompt(long curMs) {
        switch (tutorialTexts[tutorialPage]) {
            case 266:
                // Turns the glow back on in case the blink had just switched it off.
                trickReady = true;
                advancePrompt();
                return;
            case 267:
                // pan to the first cone:
                Sprite cone = (Sprite)obstacles.firstElement();
                cameraPos.startEase(
                        MainCanvas.fromFixed(cone.position.x) - 120,0,10);
                advancePrompt();
                return;
            case 268:
                // pan to the first trick pad:
                Body3D ramp = (Body3D)ramps.firstElement();
                cameraPos.startEase(
                        MainCanvas.fromFixed(ramp.x) - 120,0,5);
                advancePrompt();
                return;
            case 269:
                // pan back and start:
                cameraPos.startEase(0,0,5);
                state = 1;
                return;
        }
    }
    
    /**
     * Called only from the first three pages.
     */
    void advancePrompt() {
        tutorialPage++;
    }
    
    /**
     * Lays out the prompt panel by page: the first two pages use a half-width box at x 120 centred
     * vertically, the third spans the top under the HUD, and any other page sits at the bottom.
     */
    void paintPrompt(Graphics g) {
        int x,y,w,h;
        int id = tutorialTexts[tutorialPage];
        TextRenderer font = game.fontLarge;
        char[] str;
        switch (id) {
            case 266:
            case 267:
                x = 120;
                w = 236 >> 1;
                str = font.wrapText(MainCanvas.strings[id],108);
                h = font.getTextHeight(str);
                h += 14;
                // Subtraction binds before the shift, so this is (302 - h) / 2, e.g. h = 60 gives
                // y 121.
                y = 302 - h >> 1;
                break;
            case 268:
                x = 3;
                w = 234;
                str = font.wrapText(MainCanvas.strings[id],224);
                h = font.getTextHeight(str);
                h += 14;
                y = hudHeight;
                break;
            default:
                x = 3;
                w = 234;
                str = font.wrapText(MainCanvas.strings[id],224);
                h = font.getTextHeight(str);
                h += 14;
                y = 285 - h - 3;
                break;
        } game.fillRoundPanel(g,x,y,w,h);
        // Anchor 3 is HCENTER|VCENTER, which centres the text in the panel.
        font.drawChars(g,str,x + (w >> 1),y + (h >> 1),3);
    }
    
    /**
     * Skips distance, score and speed-ups after the finish.
     */
    void updatePlayer() {
        if (state != 4) {
            updateDistance();
        }
        updateCameraPoints();
        // animation speed follows the gap to the cruise speed:
        int vel = targetSpeed - scrollTarget;
        if (state == 4) {
            vel = targetSpeed - MainCanvas.fromFixed(player.body.vx);
        }
        player.animation.speed = ((vel > 0) ? vel << 1 : vel);
        player.advanceTime(elapsedMs);
        player.updateCarried(ball);
        ball.advance(elapsedMs);
    }
    
    // sets trickReady when the player is on the glowing part of the track:
    void checkTrickZone() {
        // Clears the flag, then decides it. The walk finds the tile under the runner: with
        // trackStart -10, tileWidth 40 and the runner at 60, x1 goes to 30, then 70, and n ends at
        // 1. The runner must be right of trackStart, or n stays -1.
        trickReady = false;
        int n = -1;
        int x1 = MainCanvas.fromFixed(trackStart.x);
        int x2 = MainCanvas.fromFixed(player.body.x);
        int y1 = StadiumScene.laneToDistance(player.body.z);
        // tile under the player:
        while (x1 < x2) {
            x1 += tileWidth;
            n++;
        } switch (((Integer)segmentKinds.elementAt(n)).intValue()) {
            // Flat and pad tiles count only near their own edge, within 20 pixels of the minLaneY
            // side for low tiles and of the maxLaneY side for high ones; curves count anywhere.
            case segmentLow:
            case segmentLowPad:
                if (y1 > StadiumScene.laneToDistance(minLaneY) - 20) {
                    trickReady = true;
                    return;
                }
                break;
            case segmentRise:
            case segmentFall:
                trickReady = true;
                break;
            case segmentHigh:
            case segmentHighPad:
                if (y1 < StadiumScene.laneToDistance(maxLaneY) + 20) {
                    trickReady = true;
                    return;
                }
                break;
        }
    }
    
    /**
     * Scans the pads from the end. The first pad touched while trickReady is set lights up, sets
     * nearTrickTarget and stops the scan, which leaves earlier pads in the list as they were. With
     * no contact every pad is turned off and nearTrickTarget is cleared.
     */
    void checkRampContact() {
        for (int i = ramps.size() - 1;i >= 0;i--) {
            Body3D ramp = (Body3D)ramps.elementAt(i);
            if (trickReady &&
                    MainCanvas.collide(player.body,ramp,
                            6,(padTemplate.width >> 1),false)) {
                nearTrickTarget = true;
                // visual feedback:
                ramp.enabled = true;
                return;
            }
            ramp.enabled = false;
        } nearTrickTarget = false;
    }
    
    /**
     * distanceTravelled is the sum of the speeds over the running frames. While trickReady is set,
     * the score grows by the speed over 50 at rewardLevel 0, or over 100 otherwise, in fixed
     * point; e.g. speed 50 at level 0 adds one point a frame.
     */
    void updateDistance() {
        distanceTravelled += scrollTarget;
        if (trickReady) {
            scoreAccum += MainCanvas.toFixed(scrollTarget)
                    / (rewardLevel == 0 ? 50 : 100);
            startBlink();
        }
        totalScore = MainCanvas.fromFixed(scoreAccum);
        // raise the speed step by step:
        if (distanceTravelled > nextBonusDistance
                && scrollTarget < speedCap) {
            nextBonusDistance = distanceTravelled +
                    1000 * Math.max(1,scrollTarget / targetSpeed);
            scrollTarget += 3;
            scrollTarget = Math.min(scrollTarget,speedCap);
            applyScroll();
        }
    }
    
    /**
     * Steering and tricks are off after the finish and while braking.
     */
    void applyInput(int heldKeys,int keys) {
        if (state == 5 || state == 4) {
            return;
        }
        // no steering during a trick:
        if (!trickActive) {
            // steering step scales with the running speed:
            int d = minSteerStep;
            // The step scales with speed: below the target it shrinks linearly (35 of 50 gives 0.7
            // of the minimum), and at the target it is exactly the minimum. Above the target it is
            // the minimum plus the max-min spread times speed over cap.
            if (scrollTarget < targetSpeed) {
                d = minSteerStep * scrollTarget / targetSpeed;
            } else if (scrollTarget > targetSpeed) {
                d = minSteerStep + (maxSteerStep - minSteerStep) * scrollTarget / speedCap;
            }
            if ((heldKeys & 0x202) != 0) {
                player.body.z += d;
                if (player.body.z >= maxLaneY) {
                    player.body.z = maxLaneY;
                    // At either bound the runner stops turning (direction 0); directions 1 and 7
                    // mark steering toward maxLaneY and toward minLaneY.
                    player.setDirection(0);
                } else {
                    player.setDirection(1);
                }
            } else if ((heldKeys & 0x8004) != 0) {
                player.body.z -= d;
                if (player.body.z <= minLaneY) {
                    player.body.z = minLaneY;
                    player.setDirection(0);
                } else {
                    player.setDirection(7);
                }
            } else {
                player.setDirection(0);
            }
        } // trick on a pad:
        if ((keys & 0x1020) != 0) {
            // A trick needs contact with a lit pad and more than tileWidth * 10 of
            // distanceTravelled since the last trick.
            if (nearTrickTarget &&
                    // at most once per ten tiles:
                    (lastTrickDistance +
                    tileWidth * 10 < distanceTravelled)) {
                trickActive = true;
                lastTrickDistance = distanceTravelled;
                // random trick animation:
                int rand = 8 + (Math.abs(game.random.nextInt()) % 4);
                player.dismiss(ball,
                        rand,
                        0);
                player.animation.frame = 0;
                // A trick is worth 40 points, and above two thirds of speedCap it also adds the fx
                // overlay. The pad cones ahead are then marked as passed, so the trick carries the
                // runner through them.
                scoreAccum += MainCanvas.toFixed(40);
                player.attachAuxOverlay();
                if (scrollTarget > ((speedCap << 1) / 3)) {
                    player.attachFxOverlay();
                }
                markObstaclesPassed(MainCanvas.fromFixed(player.body.x));
            }
        }
    }
    
    // marks pad cones near the player as passed:
    void markObstaclesPassed(int tx) {
        // Looks only at pad cones (paused) that are not yet flipped. Any of them whose x is left
        // of tx plus spacing, a tile and a cone width is flagged flipped, and checkCollision then
        // skips it.
        int z1 = MainCanvas.fromFixed(player.body.z);
        Sprite obst;
        int n = obstacles.size(),i = 0,rs = player.spacing;
        for (;i < n;i++) {
            obst = (Sprite)obstacles.elementAt(i);
            if (!obst.paused || obst.flipped) {
                continue;
            }
            int z2 = MainCanvas.fromFixed(obst.position.z);
            int x2 = MainCanvas.fromFixed(obst.position.x);
            if (x2 < (tx + rs + tileWidth + coneTemplate.width)) {
                obst.flipped = true;
            }
        }
    }
    
    /**
     * No hits while accelerating or braking, nor during a trick.
     */
    boolean checkCollision() {
        if (state == 2 || state == 5) {
            return false;
        }
        // invulnerable during a trick:
        if (trickActive) {
            return false;
        }
        boolean result = false;
        int n = obstacles.size(),i = 0;
        Body3D p1 = player.body;
        Sprite obst;
        for (;i < n;i++) {
            obst = (Sprite)obstacles.elementAt(i);
            // already hit, or a pad cone outside the scoring zone:
            if (obst.flipped ||
                    (obst.paused && !trickReady)) {
                continue;
            }
            // The hit box's half-width is half a cone. The first cone hit returns true at once, so
            // at most one cone is hit per frame.
            int x2 = coneTemplate.width >> 1;
            if (MainCanvas.collide(
                    p1,obst.position,
                    6,x2,false)) {
                game.vibrateIfOn(150);
                result = true;
                // knock the cone over:
                obst.flipped = true;
                // Knock-over: the cone's frame range widens to its last frame and plays once.
                obst.setFrameRange(0,obst.frameEnd);
                obst.firstFrame = obst.frameEnd;
                obst.repeatsLeft = 1;
                return result;
            }
        } return result;
    }
    
    /**
     * Fills the start with flat tiles from trackStart until past 240 + tileWidth, e.g. seven tiles
     * for trackStart 0 and tileWidth 40. pickNextSegment reads the last two entries, so this fill
     * must leave at least two.
     */
    void buildTrack() {
        int i,n;
        // flat tiles filling the screen:
        for (i = MainCanvas.fromFixed(trackStart.x);i < 240 + tileWidth;
                i += tileWidth) {
            segmentKinds.addElement(new Integer(0));
        }
        
        // fixed tutorial section:
        if (state == 0) {
            // Tutorial track: a rise with cones, two high tiles and a high pad, then enough high
            // tiles to span 120 + tileWidth pixels more; here n and i only count the tiles.
            addSegment(1);
            n = i + tileWidth;
            addSegment(3);
            n += tileWidth;
            addSegment(3);
            n += tileWidth;
            addSegment(5);
            for (i = n;i < n + 120 + tileWidth;) {
                i += tileWidth;
                addSegment(3);
            } return;
            
        }
    }
    
    /**
     * Steps every body by its velocity. When the first tile is a full tile off the left,
     * trackStart moves right by one tile and the first kind is dropped, so index 0 keeps being the
     * tile at trackStart. One kind is then appended in its place.
     */
    void updateCameraPoints() {
        buildingsOffset.step();
        treesOffset.step();
        cloudsOffset.step();
        trackStart.step();
        if (MainCanvas.fromFixed(trackStart.x) <= -tileWidth) {
            trackStart.x += MainCanvas.toFixed(tileWidth);
            segmentKinds.removeElementAt(0);
            if (lastSegmentKind != -1) {
                // after the finish is placed, keep repeating the last kind:
                addSegment(lastSegmentKind);
            } else if (isHost
                    && totalScore >= 750) {
                // place the finish line:
                lastSegmentKind = ((Integer)segmentKinds.lastElement()).intValue();
                // A curve or pad at the end is closed with the flat kind on its far side: rise and
                // high pad lead to high, fall and low pad to low. The stretch after the finish
                // stays flat.
                switch (lastSegmentKind) {
                    case segmentRise:
                    case segmentHighPad:
                        addSegment(3);
                        lastSegmentKind = 3;
                        break;
                    case segmentFall:
                    case segmentLowPad:
                        addSegment(0);
                        lastSegmentKind = 0;
                        break;
                    default:
                        addSegment(lastSegmentKind);
                        break;
                } int n = MainCanvas.fromFixed(trackStart.x) + tileWidth * segmentKinds
                        .size();
                finishPoint = new Body3D(n,0,0);
                finishPoint.setVelocity(-scrollTarget,0,0);
            } else {
                pickNextSegment();
            }
        } // cones:
        // Both loops run backwards, so removeElementAt does not skip the next entry. Cones go once
        // they are a cone width off the left, pads once they are two pad widths off.
        for (int i = obstacles.size() - 1;i >= 0;) {
            Sprite obs = (Sprite)obstacles.elementAt(i);
            obs.position.step();
            obs.updateFrame(elapsedMs);
            if (MainCanvas.fromFixed(obs.position.x) < -coneTemplate.width) {
                obstacles.removeElementAt(i);
            } i--;
        } for (int i = ramps.size() - 1;i >= 0;) {
            Body3D ramp = (Body3D)ramps.elementAt(i);
            ramp.step();
            if (MainCanvas.fromFixed(ramp.x) < -(padTemplate.width << 1)) {
                ramps.removeElementAt(i);
            } i--;
        }
        // The skid moves only while it is shown, and the finish only once it is placed.
        if (dirtSkid.visible) {
            dirtSkid.position.step();
            dirtSkid.updateFrame(elapsedMs);
        } if (finishPoint != null) {
            finishPoint.step();
        }
    }
    
    // random track generator:
    void pickNextSegment() {
        // Needs at least two kinds. rand_range is max(4, 6 - rewardLevel): 6 at level 0, 5 at
        // level 1, 4 from level 2 on. abs folds the possibly negative remainder to 0..range-1, and
        // at speedCap the value is lowered by one, so pads (<= 0) come up more often.
        int n = segmentKinds.size();
        int segment = ((Integer)segmentKinds.elementAt(n - 1))
                .intValue(),
                previous = ((Integer)segmentKinds.elementAt(n - 2))
                .intValue();
        int rand_range = Math.max(4,4 - rewardLevel + 2);
        int rand_val = game.random.nextInt() % rand_range;
        rand_val = Math.abs(rand_val);
        if (scrollTarget >= speedCap) {
            rand_val--;
        }
        int nextSegment = 0;
        // Flat kinds may stay flat, turn into their pad (from level 1) or curve toward the other
        // side. A curve right after a pad-then-flat pair is refused. Curves lead to the flat kind
        // on their far side, and from level 3 also to its pad or to the opposite curve. Pads
        // always return to their flat kind.
        switch (segment) {
            case segmentLow:
                if (rewardLevel > 0) {
                    if (rand_val <= 0) {
                        nextSegment = segmentLowPad;
                    } else if (rand_val == 1 && previous != segmentLowPad) {
                        nextSegment = segmentRise;
                    } else {
                        nextSegment = segmentLow;
                    }
                } else {
                    if (rand_val <= 1) {
                        nextSegment = segmentRise;
                    } else {
                        nextSegment = segmentLow;
                    }
                }
                break;
            case segmentRise:
                if (rewardLevel > 2) {
                    if (rand_val <= 0) {
                        nextSegment = segmentHighPad;
                    } else if (rand_val == 1) {
                        nextSegment = segmentFall;
                    } else {
                        nextSegment = segmentHigh;
                    }
                } else {
                    nextSegment = segmentHigh;
                }
                break;
            case segmentFall:
                if (rewardLevel > 2) {
                    if (rand_val <= 0) {
                        nextSegment = segmentLowPad;
                    } else if (rand_val == 1) {
                        nextSegment = segmentRise;
                    } else {
                        nextSegment = segmentLow;
                    }
                } else
                    nextSegment = segmentLow;
                break;
            case segmentHigh:
                if (rewardLevel > 0) {
                    if (rand_val <= 0
                            && rewardLevel > 0) {
                        nextSegment = segmentHighPad;
                    } else if (rand_val == 1
                            && previous != segmentHighPad) {
                        nextSegment = segmentFall;
                    } else {
                        nextSegment = segmentHigh;
                    }
                } else {
                    if (rand_val <= 1) {
                        nextSegment = segmentFall;
                    } else {
                        nextSegment = segmentHigh;
                    }
                }
                break;
            case segmentLowPad:
                nextSegment = segmentLow;
                break;
            case segmentHighPad:
                nextSegment = segmentHigh;
                break;
        }
        addSegment(nextSegment);
    }
    
    /**
     * Appends the kind and spawns its obstacles, each given velocity -scrollTarget so it moves
     * with the track from the start. Curves get a diagonal of three cones starting at the new
     * tile's right end. Each cone steps a quarter cone width right and mo lower in z; a fall
     * starts at maxLaneY, a rise at minLaneY + 2·mo.
     */
    void addSegment(int segmentKind) {
        int px,py;
        segmentKinds.addElement(new Integer(segmentKind));
        // curve tiles get a diagonal row of three cones:
        if (segmentKind == segmentFall
                || segmentKind == segmentRise) {
            int mo = MainCanvas.fromFixed(StadiumScene.distanceToLane(302
                    - coneTemplate.height));
            // mo is two thirds of the lane value of 302 minus a cone height; it is the z step
            // between the three cones.
            mo = (mo << 1) / 3;
            int cw = coneTemplate.width;
            int tw = cw >> 2;
            px = MainCanvas.fromFixed(trackStart.x) +
                    tileWidth * segmentKinds.size() + (segmentKind == segmentRise ?
                tw : 0);
            py = (segmentKind == segmentFall ? MainCanvas.fromFixed(maxLaneY) :
                    MainCanvas.fromFixed(minLaneY) + (mo << 1));
            int i = 0;
            for (;i < 3;i++) {
                Sprite cone = coneTemplate.self();
                cone.position = new Body3D(px,0,py);
                cone.position.setVelocity(-scrollTarget,0,0);
                obstacles.addElement(cone);
                px += tw;
                py -= mo;
            } return;
        } else if (segmentKind == segmentHighPad ||
                segmentKind == segmentLowPad) {
            // two pad cones and a trick pad:
            int initialY = MainCanvas.fromFixed(GameConstants.screenOffset);
            int cw = coneTemplate.width >> 1;
            int n = initialY;
            int tileX = MainCanvas.fromFixed(trackStart.x) + tileWidth * (segmentKinds
                    .size() - 1);
            // The pad cones sit half a tile plus half a cone into the new tile. One is cw below py
            // in z; the other is cw further right and initialY - cw below py. paused marks both as
            // pad cones.
            px = cw + (tileWidth >> 1);
            px += tileX;
            py = (segmentKind == segmentHighPad ? MainCanvas.fromFixed(maxLaneY)
                    : MainCanvas.fromFixed(minLaneY) + initialY);
            Sprite cone = coneTemplate.self();
            cone.position = new Body3D(px,0,py - cw);
            cone.position.setVelocity(-scrollTarget,0,0);
            cone.paused = true;
            obstacles.addElement(cone);
            cone = coneTemplate.self();
            cone.position = new Body3D(px + cw,0,py - initialY + cw);
            cone.position.setVelocity(-scrollTarget,0,0);
            cone.paused = true;
            obstacles.addElement(cone);
            // The pad sits halfway between the two cones in z, half a pad width left of the tile's
            // start.
            int rampZ = py - (initialY >> 1);
            int rampX = tileX - (padTemplate.width >> 1);
            StadiumScene.laneToDistance(MainCanvas.toFixed(rampZ));
            Body3D ramp = new Body3D(rampX,0,rampZ);
            ramp.setVelocity(-scrollTarget,0,0);
            ramps.addElement(ramp);
        }
    }
    
    /**
     * Pushes the current speed into every moving body, while new bodies from addSegment take it at
     * creation. E.g. speed 90 gives the buildings 1, the trees 60, and the track and ground 90.
     */
    void applyScroll() {
        // parallax: slower for far layers:
        buildingsOffset.setVelocity(-(scrollTarget >> 6),0,0);
        treesOffset.setVelocity(-((scrollTarget << 1) / 3),0,0);
        cloudsOffset.setVelocity(-scrollTarget,0,0);
        trackStart.setVelocity(-scrollTarget,0,0);
        for (int i = obstacles.size() - 1;i >= 0;) {
            ((Sprite)obstacles.elementAt(i)).position.setVelocity(-scrollTarget,0,0);
            i--;
        } for (int i = ramps.size() - 1;i >= 0;) {
            ((Body3D)ramps.elementAt(i)).setVelocity(-scrollTarget,0,0);
            i--;
        } if (dirtSkid.visible) {
            dirtSkid.position.setVelocity(-scrollTarget,0,0);
        }
        if (finishPoint != null) {
            finishPoint.setVelocity(-scrollTarget,0,0);
        }
        // As the world slows, the runner gains the difference, e.g. finishing at 100 with the
        // world at 50 moves him 50 to the right.
        if (state == 4) {
            // after the finish the player keeps the speed he had:
            player.body.setVelocity(speedOnFinish - scrollTarget,0,0);
        }
    }
    
    /**
     * True through the tutorial and the run, false on the result screens, states 6 and 7.
     */
    boolean isReady() {
        if (state < 6) {
            return true;
        }
        return false;
    }
}
