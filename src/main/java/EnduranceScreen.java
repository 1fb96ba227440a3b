/*
 * Runs a timed minigame: five lane dummies lob shots toward a target zone beside a launcher, while
 * an aim cursor sweeps an arc around that zone and a fire press grades and scores the nearest
 * shot. updateLayer advances the clocks and dispatches on state (0 tutorial page, 1 intro panel, 2
 * play, 3 results). In play, updateGame recycles lanes through updateLanes, turns a stored fire
 * press into tryFire, and steps a phase machine that scores the hit and drives the launcher's
 * throw through prepareLaunch and checkFire. hitTier, firedLane, shotZone and scratchPoint are
 * shared between these methods, so the order of calls within a frame matters.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class EnduranceScreen extends StadiumScene implements LookupTables {

	/**
	 * Zone numbers as returned by zoneIndexOf; 0 there means the shot's target lies outside the
	 * target zone.
	 */
	final int ZONE_FIRST = 0;
	final int ZONE_SECOND = 1;
	final int ZONE_THIRD = 2;
	final int ZONE_FOURTH = 3;

	/**
	 * Values of phase during play; updateGame also uses 4 (end the round) and 5 (wait out the
	 * bonus time) directly.
	 */
	final int PHASE_IDLE = 0;
	final int PHASE_ARMED = 1;
	final int PHASE_LOADED = 2;
	final int PHASE_DONE = 3;

	/**
	 * Accuracy grades set by computeHitTier; TIER_NONE marks a miss and paints no bonus panel.
	 */
	final int TIER_NONE = 0;
	final int TIER_LOW = 1;
	final int TIER_MID = 2;
	final int TIER_HIGH = 3;

	final int DIR_FORWARD = 1;
	final int DIR_NONE = 0;
	final int LANE_COUNT = 5;
	final int FRAME_ZERO = 0;
	final int FRAME_ONE = 1;
	final int LEFT = 1;
	final int RIGHT = 2;
	final int COUNT_ONE = 1;
	final int COUNT_TWO = 2;
	final int COUNT_THREE = 3;
	final int COUNT_FOUR = 4;
	final int COUNT_FIVE = 5;

	/**
	 * Base scroll target; each consecutive hit adds AIM_STEP, so the fourth hit in a row gives 64
	 * + 4 * 16 = 128.
	 */
	final int AIM_RANGE = 64;
	final int AIM_STEP = 16;

	final int SPEED_SLOW = 0;
	final int SPEED_MEDIUM = 1;
	final int SPEED_FAST = 2;
	final int SPEED_MAX = 3;
	final int SWEEP_SPAN = 12;
	final int SWEEP_STEP = 6;

	final int SCORE_UNIT = 50;
	final int SPARK_FRAMES = 3;

	/**
	 * How long the spark effect may stay on after a hit, measured on elapsedMs.
	 */
	final int HIT_DELAY_MS = 200;

	final int BONUS_STEP = 1;
	/**
	 * After time runs out with a scored shot still pending, the round waits this long on startMs
	 * before ending.
	 */
	final int BONUS_TIME_MS = 1000;
	final int BONUS_MIN = 1;
	Ball[] shotSprites;

	Worker[] dummySprites;
	Rect spawnZone;
	Target aimPoint;
	Target hitMarker;
	Target trailMarker;

	/**
	 * Set by tryFire and read by updateCombo to either grow or reset the combo speed-up.
	 */
	boolean shotHit;
	int hitRadius;

	PackedImage sparkEffect;
	PackedImage targetCircles;
	boolean showTutorial;

	boolean targetInZone;
	long bonusStartTime;
	boolean doBonus = false;
	Rect targetZone;

	Worker launcher;
	Target scratchPoint;

	boolean firePressed;
	int lastRandomLane;
	int pulseStep;

	boolean bonusPending;
	int comboCount;
	int colorIndex;
	int driftDistance;
	Random random;
	Rect unusedZone;
	/**
	 * Round length in ms of startMs, which only advances while state is above 1.
	 */
	int timeLimit = 45000;
	Target[] lanes;
	int speedLevel;
	int lastLaneIndex;
	int zoneTop;
	int angle;
	boolean sparkActive;
	long sparkEndTime;
	int sparkFrame;
	int phase;
	/**
	 * Accuracy thresholds in percent, derived from zoneSpan in init; a smaller span narrows the
	 * bands.
	 */
	int hitTier;
	int tierTop;
	int tierMidLimit;
	int tierLowLimit;
	int angleStep;
	int cursorRadius;
	int sparkLength;
	int sweepDirection;
	int firedLane;
	int difficulty;
	int zoneSpan;
	int previousTier;
	int tutorialPage;
	int shotZone;
	int cursorOffset;
	long hitDelay;
	long hitTimestamp;

	/**
	 * Allocates lane records and their shot balls; each ball's target starts as a copy of its
	 * body. The launcher and dummies come from createSprites, so init must not run before it.
	 */
	EnduranceScreen(MainCanvas game1, boolean s) {
		super(game1, s);

		targetZone = new Rect();
		lanes = new Target[LANE_COUNT];
		shotSprites = new Ball[LANE_COUNT];
		for (int i = 0; i < LANE_COUNT; i++) {
			lanes[i] = new Target();
			shotSprites[i] = new Ball(game1, 0, 0, 0, Ball.heavyDamping);
			shotSprites[i].target = shotSprites[i].body.copy();
		}
		aimPoint = new Target();
		hitMarker = new Target();
		trailMarker = new Target();
		spawnZone = new Rect();
		random = new Random();
		unusedZone = new Rect();
		scratchPoint = new Target();
	}

	void init() {
		totalScore = 0;
		state = 1;
		timeText = "";
		// rewardLevel 0 to 3 selects a case in the switch below; any other value keeps the preset
		// speed and the previous zoneSpan, cursorRadius, colorIndex and sparkLength.
		difficulty = rewardLevel;
		showTutorial = false;

		firedLane = -1;
		angle = 0;
		zoneTop = 151;
		// Target zone at x 40..64, y 151..219; the spawn zone shares its top and height but sits
		// at x 290.
		targetZone.setBounds(40, zoneTop, 24, 68);
		int laneOffsetX = 50;
		spawnZone.setBounds(290, targetZone.y, 10, targetZone.height);
		for (int i = 0; i < LANE_COUNT; i++) {
			// Every lane starts off to the right at x 340 and marked done, so updateLanes
			// reschedules all five on the first play frame.
			lanes[i].setLayout(spawnZone.x + laneOffsetX, 0, 10, false);
			lanes[i].done = true;
			dummySprites[i].body.x = MainCanvas.toFixed(lanes[i].x);
			dummySprites[i].body.y = 0;
			dummySprites[i].body.z = distanceToLane(lanes[i].y);
		}
		angleStep = SWEEP_STEP;
		speedLevel = SPEED_MEDIUM;
		sweepDirection = RIGHT;

		phase = PHASE_ARMED;
		// updateLanes schedules each new lane one laneTime after lastLaneIndex's time; starting at
		// the last lane makes lane 0 follow lane 4.
		lastLaneIndex = LANE_COUNT - 1;
		switch (difficulty) {
		case 0:
			zoneSpan = 50;
			speedLevel = 1;
			cursorRadius = 26;
			colorIndex = 0;
			sparkLength = 4;
			break;
		case 1:
			zoneSpan = 40;
			// speedLevel shortens the spawn interval in updateLanes: (25 - 4) * 100 = 2100 ms here
			// against 2400 ms for level 0.
			speedLevel = 4;
			cursorRadius = 22;
			colorIndex = 1;
			sparkLength = 4;
			break;
		case 2:
			zoneSpan = 30;
			speedLevel = 7;
			cursorRadius = 20;
			colorIndex = 2;
			sparkLength = 3;
			break;
		case 3:
			zoneSpan = 20;
			speedLevel = 10;
			cursorRadius = 20;
			colorIndex = 3;
			sparkLength = 3;
			break;
		}

		hitRadius = cursorRadius;
		trailMarker.setLayout(0, 0, cursorRadius, false);
		tierTop = 100;
		// Bands are split in halves of zoneSpan below 100; with zoneSpan 50, HIGH is 75..100, MID
		// 50..74 and LOW below 50.
		tierMidLimit = tierTop - (zoneSpan >> 1);
		tierLowLimit = tierMidLimit - (zoneSpan >> 1);

		launcher.body.x = MainCanvas.toFixed(targetZone.x);
		launcher.body.z = distanceToLane(targetZone.y + targetZone.height);
		cursorOffset = 48;
		// Cursor rest position: 40 + 24 + 48 = 112 px, level with the zone top.
		int aimCenterX = targetZone.x + targetZone.width + cursorOffset;

		aimPoint.setLayout(aimCenterX, zoneTop, cursorRadius, false);

		lastRandomLane = 0;

		// hitMarker.angle holds an RGB colour, not an angle; white means ungraded.
		hitMarker.angle = 0xffffff;

		shotZone = ZONE_FIRST;

		firePressed = false;
		hitDelay = 500;
	}

	void loadAssets(int step) {
		switch (step) {
		case 0:
			loadStadiumAssets(false, 8);
			game.pumpLoadingFrame();
			initHud(false);

			scrollTarget = AIM_RANGE;
			applyScroll();
			game.pumpLoadingFrame();
			sparkEffect = new PackedImage("endurance_sparks");
			targetCircles = new PackedImage("endurance_target_circles");
			game.pumpLoadingFrame();
			break;
		case 1:
			game.pumpLoadingFrame();
			break;
		case 2:
			loadSpriteSets();

			createSprites();

			game.pumpLoadingFrame();
			init();
			game.pumpLoadingFrame();
			// A tutorial page is shown when the prefs hold no marked entries of either kind, or on
			// a non-host; the early return has the same effect as the break.
			if (game.prefs.findMarked(true) == 0 && game.prefs.findMarked(false) == 0 || !isHost) {
				showTutorial = true;
				return;
			}
			break;
		case 3:
			game.finishLoading();
			break;
		}
	}

	/**
	 * Must run before init, which writes the launcher and dummy bodies.
	 */
	void createSprites() {
		launcher = new Worker(game,
			new Body3D(0, 0, 0),
			true, 1, 1, 0, 0);

		dummySprites = new Worker[LANE_COUNT];
		for (int i = 0; i < LANE_COUNT; i++) {
			dummySprites[i] = new Worker(game,
				new Body3D(0, 0, 0),
				true, 1, 0, 4, 0);
		}
	}

	void paintLayer(Graphics g) {
		paintStadium(g);
		// State 1 falls into case 2 below, so the intro panel is drawn together with the hit
		// marker and tier bonus.
		if (state > 1) {
			paintHud(g);
		}
		if (sparkActive) {
			paintSpark(g);
		}
		paintTargetCircles(g);

		// a shot close to the launcher is drawn in front of it
		if (!targetInZone) {
			paintDummies(g);
			paintLauncher(g);
		} else {
			paintLauncher(g);
			paintDummies(g);
		}
		switch (state) {
		case 0:
			paintTitle(g, tutorialPage);
			return;
		case 1:
			paintResultPanel(g);
		case 2:

			if (hitMarker.visible) {
				paintHitMarker(g);
			}
			// The tier bonus panel stays up for hitDelay ms (500 after init) from the moment of
			// the hit.
			if (elapsedMs < hitTimestamp + hitDelay) {
				paintTierBonus(g);
			}
			return;
		case 3:
			// Below the mode's score limit the banner is switched off before painting the result.
			if (totalScore < LookupTables.limitPairs[game.mode][1]) {
				showBanner = false;
			}
			paintScoreBanner(g);
			break;
		}
	}

	void updateLayer(int keystate, int held, long time) {
		// This key code pauses instead of feeding the game.
		if (keystate == 131072) {
			game.pauseSceneIfPlaying();
			return;
		}
		// With cheatActivated in MenuScreen, this key ends the round at once with 1000 points.
		if (keystate == 1048576 && MenuScreen.cheatActivated && state < 3){
				totalScore = 1000;
				showCrowdReaction();
				state = 3;
				return;
		}
		// The first tick only records the time; after that elapsedMs always advances, while
		// startMs (the round clock) only runs in play and results.
		if (this.lastTickMs > 0L) {
			elapsedMs += time - this.lastTickMs;
			if (state > 1) {
				startMs += time - this.lastTickMs;
			}
		}
		this.lastTickMs = time;

		updateSpeech(elapsedMs);

		switch (state) {
		case 0:
			if ((keystate & 0x1020) != 0 || keystate == 131072) {
				// A single tutorial page: the first confirm press already exceeds 0 and starts
				// play.
				tutorialPage++;
				if (tutorialPage > 0) {
					tutorialPage = 0;
					state = 2;
					return;
				}
			}
			break;
		case 1:
			// checkCrowdTrigger decides when the intro panel is dismissed; it leads to the
			// tutorial or straight into play.
			if (checkCrowdTrigger(keystate)) {
				if (showTutorial) {
					state = 0;
				} else {
					state = 2;
				}
				game.hud.reset();
				return;
			}
			break;
		case 2:
			handleInput(keystate);
			updateGame();
			return;
		case 3:
			if ((keystate & 0x1020) != 0) {
				offerRetry();
				return;
			}
			break;
		}
	}

	/**
	 * True until the results state is reached.
	 */
	boolean isReady() {
		if (state < 3) {
			return true;
		}
		return false;
	}

	public void resetHitMarker() {
		hitMarker.angle = 0xFFFFFF;
		shotHit = false;
	}

	public void updateGame() {

		try {

			if (startMs <= timeLimit && !bonusPending) {
				// Shows remaining whole seconds: startMs 12300 gives |(12300 - 45000) / 1000| =
				// 32, since the division truncates toward zero.
				timeText = "" + Math.abs((startMs - timeLimit) / 1000L);
			}

			// Time running out, or a host reaching the mode's score limit, ends the round; a shot
			// scored in this frame first earns a one-second grace phase.
			if (startMs > timeLimit || (isHost && totalScore >= LookupTables.limitPairs[game.mode][1])) {
				if (bonusPending) {
					if (!doBonus) {
						bonusStartTime = Math.abs(startMs);
						doBonus = true;
						phase = 5;
					}
				} else {
					phase = 4;
				}
			}

			updateCrowd();

			updateCameraPoints();

			// Lanes are updated before checkFire so a launch sees this frame's shot positions.
			updateLanes();

			if (firedLane >= 0) {

				checkFire();
			}

			// The spark ends either after HIT_DELAY_MS or after sparkLength frames, whichever
			// comes first.
			if (elapsedMs > sparkEndTime) {
				sparkActive = false;
			}
			if (sparkActive) {
				sparkFrame++;
				if (sparkFrame >= sparkLength) {
					sparkActive = false;
					sparkFrame = 0;
				}
			}

			// A fire press from handleInput is acted on here once and then cleared.
			if (firePressed) {
				tryFire();
				firePressed = false;
			}

			switch (phase) {
			case PHASE_ARMED:
				// Clearing bonusPending here means the grace phase only applies to a hit scored in
				// the frame the round ends.
				bonusPending = false;
				updateAngle();
				break;
			case PHASE_LOADED:
				resetHitMarker();
				phase = PHASE_ARMED;
				break;
			case PHASE_DONE:
				// firedLane was set by tryFire in the previous frame; here the throw starts and
				// the hit is scored, and checkFire later releases the shot.
				if (firedLane >= 0) {
					launcher.animation.lastTime = -150000;
					prepareLaunch(shotSprites[firedLane],
						launcher, firedLane, targetZone);

					game.playSoundIfChanged(3);
					int sc = scoreHit();
					bonusPending = true;

					if (sc > 0) {
						showSpeech(MainCanvas.strings[58] + " +" + sc, elapsedMs);
						game.playSoundIfChanged(5);
					}
					updateCombo();
				}
				// LOADED lasts a single frame: it resets the marker and re-arms firing.
				phase = PHASE_LOADED;
				break;
			case 4:
				state = 3;
				showCrowdReaction();
				break;
			case 5:
				// Without a break, an unexpired wait simply leaves the switch.
				if (startMs > bonusStartTime + BONUS_TIME_MS) {
					phase = 4;
					break;
				}
			}

			if (hitMarker.visible) {
				updateHitMarker(aimPoint);
			}

			cameraPos.advanceTo(elapsedMs);

			launcher.advanceTime(elapsedMs);

			for (int i = 0; i < LANE_COUNT; i++) {
				shotSprites[i].advance(elapsedMs);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Places the shot 24 px right of the launcher at the launcher's depth, with a height chosen
	 * from shotZone (set by prepareLaunch). Reads lanes[firedLane], so it must run before
	 * firedLane is reset to -1.
	 */
	public void alignShotToLauncher(Ball shot, Worker to, int lane, Rect laneRect) {
		int xOffset = 24;
		to.endWork(shot);
		int shotX = MainCanvas.fromFixed(to.body.x) + xOffset;
		int shotY = laneToDistance(to.body.z);

		shot.body.x = MainCanvas.toFixed(shotX);
		shot.body.y = 0;
		switch (shotZone) {
		case 1:

			shot.body.z = distanceToLane(shotY);
			shot.body.y = MainCanvas.toFixed(laneRect.height);
			break;
		case 2:

			shot.body.z = distanceToLane(shotY);
			// The middle zone lifts the shot by the zone height minus the lane row's hit window,
			// the same window updateLanes used for its landing point.
			shot.body.y = MainCanvas.toFixed(laneRect.height - GameConstants.hitWindows[lanes[firedLane].frame]);
			break;
		case 3:

			shot.body.z = distanceToLane(shotY);
			shot.body.y = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the launcher's throw animation from the zone of the shot's target: zone 1 gives state
	 * 5, zone 2 gives state 18, zone 3 gives state 15 with forward direction, and zone 0 gives
	 * state 0. Also stores shotZone for alignShotToLauncher.
	 */
	public void prepareLaunch(Ball shot, Worker to, int lane, Rect laneRect) {
		int worker_state;
		shotZone = zoneIndexOf(lane, targetZone);
		int dir;
		worker_state = 0;
		dir = DIR_NONE;
		switch (shotZone) {
		case 1:

			worker_state = 5;
			dir = DIR_NONE;
			break;
		case 2:

			worker_state = 18;
			dir = DIR_NONE;
			break;
		case 3:

			worker_state = 15;
			dir = DIR_FORWARD;
			break;
		}

		launcher.setStateAndDirection(worker_state, dir);
		launcher.setPending(DIR_FORWARD, 0);
		launcher.animation.loopMode = DIR_FORWARD;
	}

	/**
	 * Called each frame while a lane is pending; waits for the launcher animation to reach its
	 * release frame, then sends the shot to a zone-dependent point. All three points share y =
	 * targetZone.y + 45, for example x 184 with heading 180 for zone 1.
	 */
	public void checkFire() {
		int lane, posX, posY, heading, speed;
		lane = zoneIndexOf(firedLane, targetZone);
		heading = 0;
		posX = 0;
		posY = 0;
		speed = 0;
		boolean done = false;

		switch (lane) {
		case 1:
			heading = 180;
			posX = targetZone.x + 144;
			posY = targetZone.y + 45;
			speed = 0;
			break;
		case 2:
			heading = 120;
			posX = targetZone.x + 72;
			posY = targetZone.y + 45;
			speed = 0;
			break;
		case 3:
			heading = 30;
			posX = targetZone.x + 240;
			posY = targetZone.y + 45;
			speed = 30;
			break;
		}
		int speedX = 0;
		int speedY = 0;
		// release the shot once the throw animation reaches its release frame
		if (launcher.state == 5 && launcher.animation.frame == 3 && firedLane >= 0) {
			launcher.nextBody = new Body3D(MainCanvas.fromFixed(launcher.body.x) + speedX, MainCanvas.fromFixed(launcher.body.y), MainCanvas.fromFixed(launcher.body.z));
			done = true;
		}
		if (launcher.state == 18 && launcher.animation.frame == 3 && firedLane >= 0) {
			launcher.nextBody = new Body3D(MainCanvas.fromFixed(launcher.body.x) + speedX, MainCanvas.fromFixed(launcher.body.y), MainCanvas.fromFixed(launcher.body.z));
			done = true;
		}
		if (launcher.state == 15 && launcher.animation.frame == 2 && firedLane >= 0) {
			done = true;
		}

		if (done) {
			alignShotToLauncher(shotSprites[firedLane],
				launcher, firedLane, targetZone);
			shotSprites[firedLane].setGravity(98);
			launchShot(shotSprites[firedLane], posX, posY, heading);

			firedLane = -1;
		}

		if (launcher.nextBody != null) {
			if (launcher.animation.frame == launcher.animation.frameEnd) {
				// On the last animation frame, the gap between the recorded position and the
				// zone's left edge becomes the distance to slide back.
				driftDistance = Math.abs(MainCanvas.fromFixed(launcher.nextBody.x) - targetZone.x);
			}
		}

		// slide the launcher back to its start position
		if (driftDistance > 0) {
			// Moves 2 px per frame and stops once the remaining distance is no longer positive;
			// this only runs on frames where checkFire is called.
			launcher.body.x -= MainCanvas.toFixed(COUNT_TWO);
			driftDistance -= COUNT_TWO;

		}
	}

	/**
	 * Sends the shot toward a ground-level point whose depth comes from the screen y, with gravity
	 * 98, and records that point as the shot's target so zoneIndexOf can classify it.
	 */
	public void launchShot(Ball shot, int x, int y, int heading) {
		shot.stop();
		shot.setGravity(98);
		Body3D target = new Body3D(
			x, 0, MainCanvas.fromFixed(distanceToLane(y)));
		shot.steerTo(target, heading);
		shot.target = target;
		shot.body.isMoving();
	}

	/**
	 * Each hit speeds the sweep and widens the scroll until angleStep passes 12: from 6, seven
	 * hits reach 13 and scroll 64 + 7 * 16 = 176. A miss restores both.
	 */
	public void updateCombo() {
		if (shotHit) {
			if (angleStep <= 12) {
				angleStep++;
				pulseStep++;
				scrollTarget = AIM_RANGE + (pulseStep * AIM_STEP);
				applyScroll();
			}
		} else {
			pulseStep = 0;
			scrollTarget = AIM_RANGE;
			applyScroll();
			angleStep = SWEEP_STEP;
		}
	}

	/**
	 * Grows the marker by 5 per call around t until it reaches hitRadius, then parks it off-screen
	 * and hides it; from size 1 with radius 26 that takes five calls.
	 */
	public void updateHitMarker(Target t) {
		if (hitMarker.size < hitRadius) {
			hitMarker.size += 5;
			hitMarker.setLayout(t.x, t.y, hitMarker.size, false);
			trailMarker.setLayout(hitMarker.x, hitMarker.y, trailMarker.size, false);
		}
		if (hitMarker.size >= hitRadius) {
			hitMarker.setLayout(-100, -100, 1, false);
			hitMarker.visible = false;
			hitMarker.angle = 0xffffff;
		}
	}

	public void paintSpark(Graphics g) {
		int x = aimPoint.x;
		int y = aimPoint.y;
		int frame_y = 0;
		// Row of the spark sheet for the current tier; TIER_NONE keeps row 0.
		switch (hitTier) {
		case TIER_LOW:
			frame_y = 2;
			break;
		case TIER_MID:
			frame_y = 0;
			break;
		case TIER_HIGH:
			frame_y = 1;
			break;
		}
		if (sparkFrame < 4) {
			sparkEffect.paint(g, x, y,
				sparkFrame, frame_y, 3);
		}
	}

	public void paintHitMarker(Graphics g) {
		int x = hitMarker.x - (hitMarker.width >> 1);
		int y = hitMarker.y - (hitMarker.height >> 1);
		// The colour set by computeHitTier is kept in the angle field.
		g.setColor(hitMarker.angle);
		g.drawArc(x, y, hitMarker.width, hitMarker.height, 0, 360);
	}

	public void paintLauncher(Graphics g) {
		launcher.render(g, cameraPos);
	}

	/**
	 * Column by difficulty colour; row by tier only while the spark is showing, else row 0.
	 */
	public void paintTargetCircles(Graphics g) {
		int x, y;
		x = y = 0;
		int index = 0;
		switch (hitTier) {
		case TIER_LOW:
			index = 0;
			break;
		case TIER_MID:
			index = 1;
			break;
		case TIER_HIGH:
			index = 2;
			break;
		}
		if (!sparkActive) {
			index = 0;
		}
		x = aimPoint.x;
		y = aimPoint.y;
		if (targetCircles != null) {
			targetCircles.paint(g, x, y,
				colorIndex, index, 3);
		}
	}

	public void paintDummies(Graphics g) {
		for (int i = 0; i < LANE_COUNT; i++) {
			dummySprites[i].render(g, cameraPos);
			// A shot is only drawn while its lane x lies within 0..239.
			if (lanes[i].x >= 0 && lanes[i].x < 240) {
				shotSprites[i].drawShadow = false;
				shotSprites[i].draw(g, cameraPos);
			}
		}
	}

	public void updateLanes() {

		try {
			int middle = 25;
			// Spawn interval in ms: level 1 gives 2400 and level 10 gives 1500.
			int laneTime = (middle - speedLevel) * 100;
			int i = 0;
			targetInZone = false;
			for (i = 0; i < LANE_COUNT; i++) {
				// A lane whose shot has stopped is recycled: it is moved back to the spawn zone
				// and given the next spawn time.
				if (!shotSprites[i].body.isMoving() && lanes[i].done) {
					lanes[i].active = true;
					lanes[i].hidden = false;
					shotSprites[i].stop();
				}

				if (lanes[i].active) {

					lanes[i].x = spawnZone.x;
					shotSprites[i].body.x = MainCanvas.toFixed(spawnZone.x);
					lanes[i].time = lanes[lastLaneIndex].time + laneTime;

					lanes[i].active = false;
					lanes[i].done = false;

					int row = 0;

					// pick a row different from the previous one
					int flag = 0;
					// Rows 0..2; a repeat of the last row is remapped, 0 to 1 and 1 or 2 to 0, so
					// two spawns in a row never share a row.
					int pick = Math.abs((random.nextInt()) % COUNT_THREE);
					if (lastRandomLane == pick) {

						if (pick == 0) flag = pick + 1;
						if (pick == 2) flag = pick - 1;
						if (pick > 0) flag = 0;
						pick = flag;
					}
					lastRandomLane = pick;
					lanes[i].frame = pick;
					// Row band within the 68 px spawn height: 68 / 3 = 22, so row 1 gives an
					// offset of 22..43.
					int zoneTop = randomOffset(spawnZone.height, lanes[i].frame);
					int zoneBottom = spawnZone.height;
					lanes[i].y = spawnZone.y + zoneTop;
					lastLaneIndex = i;
				}
				// At its spawn time the dummy is placed at the lane and the shot is thrown, with
				// gravity 73, to the zone's right edge at the row's hit-window height.
				if (startMs > lanes[i].time && !lanes[i].done) {
					int baseOffset = randomOffset(30, lanes[i].frame);
					int targetOffset = randomOffset(targetZone.height, lanes[i].frame);
					shotSprites[i].stop();

					dummySprites[i].body.x = MainCanvas.toFixed(lanes[i].x);
					dummySprites[i].body.y = 0;
					dummySprites[i].body.z = distanceToLane(lanes[i].y);

					int landingX = targetZone.x + targetZone.width;
					int landingY = targetZone.y + GameConstants.hitWindows[lanes[i].frame];

					shotSprites[i].setGravity(73);

					moveActorToLane(shotSprites[i],
						dummySprites[i], landingX,
						landingY, 0, 0, 4, 4, 40 + baseOffset, 3, 0, false);
					lanes[i].done = true;
				}

				if (lanes[i].done) {

					// While in flight, the lane tracks its shot so findClosestLane and painting
					// see current positions.
					lanes[i].x = MainCanvas.fromFixed(shotSprites[i].body.x);
					lanes[i].y = laneToDistance(shotSprites[i].body.z);

				}
				int checkY = laneToDistance(shotSprites[i].body.z);
				int checkX = MainCanvas.fromFixed(shotSprites[i].body.x);
				// targetInZone is set when any shot is inside the bottom quarter of the target
				// zone (y 202..219, x 40..64, both exclusive), which changes draw order in
				// paintLayer.
				int startY = targetZone.y + (targetZone.height - (targetZone.height >> 2));
				int endY = targetZone.y + (targetZone.height);

				if (checkY > startY && checkY < endY && checkX > targetZone.x && checkX < targetZone.x + targetZone.width) {
					targetInZone = true;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Random offset inside band x of a range split in thirds: with 30, band 2 gives 20..29. A
	 * range below 3 makes base 0 and the modulo throws.
	 */
	public int randomOffset(int zone_height, int x) {
		int base = zone_height / 3;
		int target_y = Math.abs((random.nextInt()) % base) + base * x;
		return target_y;
	}

	public int zoneIndexOf(int lane, Rect targetZone) {
		int zoneTop, middle, low, high;
		int result;
		zoneTop = targetZone.y;
		middle = targetZone.y + (targetZone.height >> 2);
		low = targetZone.y + (targetZone.height >> 1);
		high = targetZone.y + (targetZone.height);
		result = 0;
		// Classifies by the shot's target depth, not its current position; with height 68 the
		// bands are 151..168, 169..185 and 186..219, and a boundary value goes to the earlier
		// band.
		int shot_y = laneToDistance(shotSprites[lane].target.z);
		if (shot_y >= zoneTop && shot_y <= middle) result = 1;
		else if (shot_y >= middle && shot_y <= low) result = 2;
		else if (shot_y >= low && shot_y <= high) result = 3;
		return result;
	}

	/**
	 * Sweeps the angle in degrees over the right-hand arc from 280 through 0 (wrapping at 360) to
	 * 60, reversing at each end. Right adds angleStep, left subtracts it, and a value at or below
	 * 0 jumps to 359.
	 */
	public void updateAngle() {
		int outerArcMax = 280;
		int outerArcMin = 60;
		int totalAngle = 360;
		if (angle >= totalAngle) {
			if (sweepDirection == LEFT) {
				angle = angle - totalAngle - angleStep;
			} else {
				angle = angle - totalAngle + angleStep;
			}

		} else {
			if (sweepDirection == LEFT) {
				if (angle > 0 && angle <= outerArcMin) {
					angle -= angleStep;
				}
				if (angle >= outerArcMax && angle < totalAngle) {
					angle -= angleStep;
					if (angle <= outerArcMax) {
						sweepDirection = RIGHT;
						angle = outerArcMax;
					}
				}
			} else {
				if (angle >= outerArcMax && angle < totalAngle) {
					angle += angleStep;
				}
				if (angle >= 0 && angle <= outerArcMin) {
					angle += angleStep;
					if (angle >= outerArcMin) {
						sweepDirection = LEFT;
						angle = outerArcMin;
					}
				}
			}
			if (angle <= 0) {
				angle = totalAngle - 1;
			}
		}
		int rndOuterX = 50;
		int x = targetZone.x + targetZone.width;
		int y = targetZone.y + (targetZone.height >> 1);
		int len = 0;

		int overhang = 0;
		// degrees mapped to a 256-step circle
		int angle_norm = (((angle << 8) / 360));
		// Places the cursor on a 50 px circle around (64, 185); screen y grows downward, so 60
		// degrees is below right, about (89, 228).
		len = MainCanvas.fromFixed(MainCanvas.mulFixedInt(MainCanvas.toFixed(rndOuterX), MainCanvas.cosFixed(angle_norm)));

		overhang = MainCanvas.fromFixed(MainCanvas.mulFixedInt(MainCanvas.toFixed(rndOuterX), MainCanvas.sinFixed(angle_norm)));
		aimPoint.x = x + len;
		aimPoint.y = y + overhang;
	}

	/**
	 * Adds tier points (20, 40 or 50), then a combo bonus if the previous shot was also graded:
	 * comboCount grows to at most 6 and pays comboCount * 50, so the third graded hit in a row
	 * adds 100. Only the combo bonus is returned.
	 */
	public int scoreHit() {
		switch (hitTier) {
		case TIER_LOW:
			totalScore += 20;
			break;
		case TIER_MID:
			totalScore += 40;
			break;
		case TIER_HIGH:
			totalScore += 50;
			break;
		}
		int increment = 0;
		if (previousTier == TIER_MID || previousTier == TIER_HIGH || previousTier == TIER_LOW) {
			if (comboCount < 6) comboCount++;
			if (comboCount == 6) {
				launcher.attachFxOverlay();
			}
			increment = comboCount * SCORE_UNIT;
			totalScore += increment;
		}

		startBlink();
		return increment;
	}

	/**
	 * Returns the visible lane whose shot is nearest the cursor in screen coordinates, the single
	 * visible lane if there is one, or -1 if none is visible. Neighbouring pairs are compared, and
	 * scratchPoint is overwritten.
	 */
	public int findClosestLane() {
		int min = 0;
		int dis = 99999;
		int maxDistance = 0;
		int closestLane = -1;
		int firstLane = -1;
		int secondLane = -1;
		int[] activeLanes = new int[LANE_COUNT];
		int activeCount = 0;
		for (int i = 0; i < LANE_COUNT; i++) {
			if (!lanes[i].hidden) {
				activeLanes[activeCount] = i;
				activeCount++;
			}
		}
		if (activeCount == 1) {
			closestLane = activeLanes[0];
		}
		for (int i = 0; i < activeCount - 1; i++) {
			firstLane = activeLanes[i];
			secondLane = activeLanes[i + 1];
			scratchPoint.x = MainCanvas.fromFixed(shotSprites[firstLane].body.x) - MainCanvas.fromFixed(cameraPos.x);
			// Screen y is the ground position minus the height above ground and the camera offset.
			scratchPoint.y = laneToDistance(shotSprites[firstLane].body.z) - MainCanvas.fromFixed(shotSprites[firstLane].body.y) - MainCanvas.fromFixed(cameraPos.y);
			int d1 = distance(aimPoint, scratchPoint);
			scratchPoint.x = MainCanvas.fromFixed(shotSprites[secondLane].body.x) - MainCanvas.fromFixed(cameraPos.x);
			scratchPoint.y = laneToDistance(shotSprites[secondLane].body.z) - MainCanvas.fromFixed(shotSprites[secondLane].body.y) - MainCanvas.fromFixed(cameraPos.y);
			int d2 = distance(aimPoint, scratchPoint);
			int lane = d1 < d2 ? firstLane : secondLane;
			int dist = d1 < d2 ? d1 : d2;
			if (dist < dis) {
				dis = dist;
				closestLane = lane;
			}
		}
		return closestLane;
	}

	int distance(Target startPoint, Target endPoint) {
		int cdx, cdy, cds;
		int sx, sy; // Start vars.
		int ex, ey; // End vars.
		sx = startPoint.x;
		sy = startPoint.y;
		ex = endPoint.x;
		ey = endPoint.y;
		cdx = ex - sx;
		cdy = ey - sy;
		// Euclidean distance through the fixed-point square root, truncated to whole pixels.
		cds = MainCanvas.fromFixed(MainCanvas.sqrtFixed(cdx * cdx + cdy * cdy));
		return cds;
	}

	/**
	 * Fires at the nearest shot: outside aimPoint.size it counts as a miss and resets the combo;
	 * inside, the lane is hidden until updateLanes recycles it, and firedLane hands it to the next
	 * updateGame.
	 */
	public void tryFire() {
		try {
			int i = 0;
			int hitLane = -1;
			int closestLane = findClosestLane();
			if (closestLane < 0) {
				return;
			}
			scratchPoint.x = MainCanvas.fromFixed(shotSprites[closestLane].body.x) - MainCanvas.fromFixed(cameraPos.x);
			scratchPoint.y = laneToDistance(shotSprites[closestLane].body.z) - MainCanvas.fromFixed(shotSprites[closestLane].body.y) - MainCanvas.fromFixed(cameraPos.y);
			int dif = distance(aimPoint, scratchPoint);
			int hitBox = aimPoint.size;

			if (dif > hitBox) {
				shotHit = false;
				showBanner = false;
				comboCount = 0;
				launcher.attachTopOverlay();
				hitMarker.visible = true;
				hitTier = TIER_NONE;
				updateCombo();
				return;
			} else if (dif > hitBox) {
				return;
			} else {
				shotHit = true;
				launcher.attachAuxOverlay();
				sparkEndTime = elapsedMs + HIT_DELAY_MS;
				sparkFrame = 0;
				sparkActive = true;
				phase = PHASE_DONE;
				hitMarker.visible = false;
				lanes[closestLane].hidden = true;
				firedLane = closestLane;
				int hit = computeHitTier(closestLane);
				hitTimestamp = elapsedMs;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns distance into accuracy: with a cursor size of 26, distance 0 gives 100 and distance 10
	 * gives 100 - 1000 / 36 = 73. previousTier keeps the old grade for the combo test in scoreHit.
	 */
	public int computeHitTier(int lane) {
		scratchPoint.x = MainCanvas.fromFixed(shotSprites[lane].body.x) - MainCanvas.fromFixed(cameraPos.x);
		scratchPoint.y = laneToDistance(shotSprites[lane].body.z) - MainCanvas.fromFixed(shotSprites[lane].body.y) - MainCanvas.fromFixed(cameraPos.y);
		int dif = distance(aimPoint, scratchPoint);

		// accuracy in percent: 100 at the center of the cursor
		int result = 100 - ((dif * 100) / (aimPoint.size + 10));
		previousTier = hitTier;
		if (result >= 0 && result < tierLowLimit) {
			hitMarker.angle = 0xFF0000;
			hitTier = TIER_LOW;
		} else if (result >= tierLowLimit && result < tierMidLimit) {
			hitMarker.angle = 0xFFFF00;
			hitTier = TIER_MID;
		} else if (result >= tierMidLimit && result <= tierTop) {
			hitTier = TIER_HIGH;
			hitMarker.angle = 0x00FF00;
		}
		trailMarker.angle = hitMarker.angle;
		return result;
	}

	void paintGrass(Graphics g, int scrollY) {
		int scrollX = 0;
		for (int x = 0; x < 8; x++) {
			grassLayer.seqFrame = x;

			// Rows beyond the parallax points reuse the last point's scroll.
			scrollX = x >= parallaxPoints.length ? parallaxPoints[parallaxPoints.length - 1].x : parallaxPoints[x].x;

			paintTiledSprite(g, grassLayer,
				scrollX, scrollY);
			// Each row is stacked directly below the previous one.
			scrollY += grassLayer.height;
		}
	}

	void paintTitle(Graphics g, int messageIndex) {
		TextRenderer tr = game.fontSmall;
		char[] header = tr.wrapText(
			MainCanvas.strings[225 + messageIndex],
			210);
		int height = tr.getTextHeight(header);
		int left = 0;

		int top = 0;

		// The panel height is the wrapped text height plus 30, and the text is centred in it
		// across the full 240 px width.
		height += 30;
		int width = 240;
		int x = 0;
		int y = 0;
		game.fillRoundPanel(g, x, y, width, height);
		tr.drawChars(g,
			header,
			120, y + (height >> 1),
			3);
	}

	void paintTierBonus(Graphics g) {
		int top = 302;

		int height = 40;

		int width = 240;

		TextRenderer tr = game.fontSmall;
		String message = null;

		switch (hitTier) {
		case TIER_LOW:
			message = MainCanvas.strings[289] + "+20 points";
			break;
		case TIER_MID:
			message = MainCanvas.strings[288] + "+40 points";
			break;
		case TIER_HIGH:
			message = MainCanvas.strings[290] + "+50 points";
			break;
		}

		if (message != null) {
			// A 40 px panel at y 242; the text is drawn at its middle, y 262.
			game.fillRoundPanel(g, 1, 242, width, height);
			tr.drawString(g,
				message,
				121, 262,
				3
				);
		}
	}

	public void handleInput(int key) {

		if ((key & 0x1020) != 0 || (key & 0x1000) != 0) {
			// Fire is only accepted while armed; updateGame acts on it in the same frame.
			if (phase == PHASE_ARMED) {
				firePressed = true;
			}
		}
		// This key bit reverses the sweep at any point of the arc.
		if ((key & 2) != 0) {
			if (sweepDirection == LEFT) {
				sweepDirection = RIGHT;
			} else {
				sweepDirection = LEFT;
			}
		}
	}
}
