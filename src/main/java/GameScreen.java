/*
 * Runs a timed kicking minigame. The player steers a striker box over a pitch area and presses
 * confirm while it overlaps a randomly placed, pulsing target. The overlap percentage then decides
 * whether the pass that arrives is shot into the goal or sent wide. state drives the flow: 1 shows
 * the intro panel, 0 the two tutorial pages, 2 live play through updateRound, and 3 the final
 * score. Each attempt moves swingState from aiming to pass in flight to shot, and resetRound
 * starts the next attempt while totalScore, comboStreak and the startMs clock carry over.
 * loadAssets must run its steps in order, because createSprites reads the mask image from step 0
 * and the rectangles that init builds.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends StadiumScene implements LookupTables
{
	final int levelOne = 1;
	final int levelTwo = 2;
	final int levelThree = 3;
	final int levelZero = 0;
	final int phaseZero = 0;
	final int phaseOne3 = 1;
	final int phaseTwo = 2;
	final int phaseThree3 = 3;
	final int powerMaxPercent = 75;
	final int powerHalfPercent = 50;
	final int powerMidPercent = 50;
	final int powerLowPercent = 25;
	int difficulty;
	final int modeZero = 0;
	final int modeOne = 1;
	final int modeTwo = 2;
	final int resultZero = 0;
	final int resultOne = 1;
	final int resultTwo = 2;
	final int resultThree = 3;
	final int grade1 = 1;
	final int grade2 = 2;
	final int grade3 = 3;
	final int grade4 = 4;
	final int secondMs = 1000;
	final int roundLimitMs = 60000;
	final int tickMs = 1000;
	final int minTick = 1;
	final int maxStreakBonus = 5;
	final int screenWidthRef = 148;
	final int screenHeightRef = 75;
	Worker strikerSprite;
	Worker passerSprite;
	Worker keeperSprite;
	/**
	 * Parallel tables of 30 entries each: one index into targetXOffsets and targetYOffsets gives
	 * one target spot, relative to pitchZone's top-left corner, and randomizeTarget picks that
	 * index.
	 */
	int[] targetXOffsets = {1, 4, 7, 10, 16, 47, 47, 48, 48, 50, 99, 97, 96, 96, 134, 145, 146, 146, 148, 62, 19, 56,
			8, 111, 115, 148, 10, 118, 133, 94};
	int[] targetYOffsets = {27, 42, 32, 50, 66, 27, 43, 31, 47, 66, 27, 41, 35, 51, 27, 42, 33, 49, 67, 66,
			65, 64, 40, 49, 57, 41, 61, 57, 39, 53};
	Ball ballSprite;
	Rect pitchZone;
	Rect goalArea;
	Rect rightArea;
	Rect gateRect;
	Target target;
	/**
	 * The striker's rectangle; its bottom edge (y + height) is the foot line used for depth and
	 * for placing cursorBox.
	 */
	Rect cursor;
	/**
	 * A 35x14 box centred on cursor.x and on the foot line, the same size as target, so intersects
	 * compares two equal boxes.
	 */
	Rect cursorBox;
	Rect keeperRect;
	boolean showingBonus;
	PackedImage targetCircle;
	Image powerMeterMask;
	/**
	 * 0 while aiming (input and target pulsing active), 1 while the pass travels to the striker, 2
	 * once the shot has been launched.
	 */
	int swingState;
	boolean active;
	boolean showTutorial;
	int pitchCount;
	int tempCounter;
	/**
	 * Written by intersects when confirm is pressed, and read by checkHitZone when the pass
	 * arrives.
	 */
	int overlapPercent;
	/**
	 * 0 means no grade yet, 1 to 3 mean low, mid and high overlap, and 4 means below thresholdLow;
	 * both drawHint and computeScore read it.
	 */
	int hitGrade;
	/**
	 * Copied from hitGrade in each resetRound, so computeScore can award the combo bonus according
	 * to how the previous attempt went.
	 */
	int prevGrade;
	int comboBonus;
	/**
	 * Scene x offset (100) of the play area. The camera scrolls scrollX up to this value, and the
	 * timer and the round clock only run once it is reached.
	 */
	int offsetX;
	int scrollX;
	long waitBaseTime;
	/**
	 * Set when a pass or shot is launched and cleared by resetRound. While it is set, the
	 * 60-second timeout does not end the game, and reaching the score limit ends it only after a
	 * one-second wait.
	 */
	boolean delayedGameOver;
	boolean waitDone;
	boolean hasHit;
	boolean missed;
	boolean pitchLeft;
	boolean hitStarted;
	int cursorDirection;
	int circleFrame;
	/**
	 * Grows by divFixed(1, 10) on each update, and a pulse frame needs divFixed(circleTime, 6).
	 * Treating both as quotients, a frame advances roughly every circleTime×10/6 updates: about 8
	 * at circleTime 5 and 5 at circleTime 3.
	 */
	int timer;
	int nextPulse;
	/**
	 * Overlap percentages that separate the grades; init sets them per difficulty.
	 */
	int thresholdHigh;
	int thresholdMid;
	int thresholdLow;
	int circleTime;
	/**
	 * Count of consecutive attempts credited with a combo, capped at 5 by computeScore; a miss
	 * resets it to 0.
	 */
	int comboStreak;
	/**
	 * Pixels the cursor moves per update: 4, or 6 at the hardest difficulty.
	 */
	int step;
	boolean targetHidden;
	int tutorialPage;
	Random random;
	int leftLaneStart;
	int[] gradientA;
	int[] gradientB;
	int maskX;
	int maskY;
	long maxDelay;
	long lastHitTime;
	/**
	 * The time after a shot (400 ms) before the hit or miss sound is requested.
	 */
	long hitWindow;

	/**
	 * Sets only display defaults; all per-game state is set later by init.
	 */
	GameScreen(MainCanvas canvas, boolean restored)
	{
		super(canvas, restored);
		this.overlapPercent = 0;
		this.offsetX = 100;
		this.scrollX = 0;
		this.hitStarted = false;
		this.hasHit = false;
		this.missed = false;
		this.targetHidden = false;
		this.cursorDirection = -1;
		this.showingBonus = false;
		this.active = true;
		this.nextPulse = 1;
		this.gradientA = new int[]{0x68fe00, 0xa7fe00, 0xecfe00, 0xfed000, 0xfe8700, 0xfe3600};
		this.gradientB = new int[]{0x68ff00, 0xa8ff00, 0xedff00, 0xffd000, 0xff8700, 0xff3700};
	}

	/**
	 * Builds all geometry, sets the difficulty values from rewardLevel and places the first
	 * target. goalImage must already be loaded when this runs.
	 */
	void init()
	{
		this.showTutorial = false;
		this.hitGrade = 0;
		this.pitchCount = 0;
		this.timer = 0;
		this.circleFrame = 0;
		this.swingState = 0;
		this.pitchLeft = false;
		this.hasHit = false;
		this.missed = false;
		this.targetHidden = false;
		this.showingBonus = false;
		this.nextPulse = MainCanvas.divFixed(this.circleTime, 6);
		this.state = 1;
		this.tutorialPage = 0;
		this.totalScore = 0;
		this.comboStreak = 0;
		this.tempCounter = 0;
		this.hitStarted = false;
		// The time label reads 60 seconds until updateRound starts counting down.
		this.timeText = String.valueOf(60);
		this.target = new Target();
		this.target.setLayoutSized(0, 0, 35, 14, true);
		this.cursor = new Rect();
		// With offsetX 100 the cursor starts at x 220 with its foot line at y 219, inside
		// pitchZone.
		this.cursor.setBounds(120 + this.offsetX, 151, 24, 68);
		this.cursorBox = new Rect();
		this.cursorBox.setBounds(this.cursor.x - 17, this.cursor.y + this.cursor.height - 7, 35, 14);
		this.pitchZone = new Rect();
		// With offsetX 100 this spans x 119 to 267 and y 181 to 256; moveCursor keeps the foot
		// line inside it.
		this.pitchZone.setBounds(19 + this.offsetX, 181, 148, 75);
		this.keeperRect = new Rect();
		this.keeperRect.setBounds(120, this.horizonY - 50, 30, 50);
		this.goalArea = new Rect();
		int center = 30 >> 1;
		// The shift binds after the subtraction, so this is (240 − width) / 2, which centres the
		// goal on a 240-pixel-wide screen.
		int left = 240 - this.goalImage.getWidth() >> 1;
		// The goal mouth is the inner 70% of the goal image. For a 100-pixel goal, left is 70,
		// goalArea.x is 85 and the width is 70.
		this.goalArea.x = left + this.goalImage.getWidth() * 15 / 100;
		this.goalArea.width = this.goalImage.getWidth() - this.goalImage.getWidth() * 30 / 100;
		this.leftLaneStart = this.goalArea.x;
		this.goalArea.height = 4;
		this.goalArea.y = 100 - this.goalImage.getHeight() * 15 / 100;
		this.rightArea = new Rect();
		// The landing strip for missed shots, starting 15% of the goal width past its right edge
		// and half the goal width wide. For a 100-pixel goal it runs from x 185 with width 50.
		this.rightArea.x = left + this.goalImage.getWidth() + this.goalImage.getWidth() * 15 / 100;
		this.rightArea.y = this.goalArea.y;
		this.rightArea.width = this.goalImage.getWidth() >> 1;
		this.rightArea.height = this.goalArea.height;
		this.gateRect = new Rect();
		// The spot where the passer stands and where the ball starts each attempt, at x 311 with
		// its bottom at y 100.
		this.gateRect.x = this.offsetX + 211;
		this.gateRect.width = 30;
		this.gateRect.height = 50;
		this.gateRect.y = 100 - this.gateRect.height;
		this.step = 4;
		// Any rewardLevel outside 0 to 3 keeps step 4 and leaves circleTime and the thresholds as
		// they were.
		this.difficulty = this.rewardLevel;
		switch (this.difficulty)
		{
			case 0:
				this.circleTime = 5;
				this.thresholdHigh = 75;
				this.thresholdMid = 50;
				this.thresholdLow = 25;
				break;

			case 1:
				this.circleTime = 4;
				this.thresholdHigh = 85;
				this.thresholdMid = 60;
				this.thresholdLow = 35;
				break;

			case 2:
				this.circleTime = 3;
				this.thresholdHigh = 85;
				this.thresholdMid = 60;
				this.thresholdLow = 35;
				break;

			case 3:
				this.circleTime = 3;
				this.thresholdHigh = 90;
				this.thresholdMid = 70;
				this.thresholdLow = 50;
				this.step = 6;
				break;
		}
		// Recomputed here because the earlier assignment used circleTime from before the switch.
		this.nextPulse = MainCanvas.divFixed(this.circleTime, 6);
		this.random = new Random();
		// Needs pitchZone, which is built above.
		randomizeTarget();
		this.maxDelay = 2000L;
		this.lastHitTime = 0L;
		this.hitWindow = 400L;
		// Points added per combo step, so the combo bonus reaches at most 5 × 50 = 250.
		this.comboBonus = 50;
	}

	/**
	 * Staged loading, called with successive steps. Each step pumps the loading frame so the
	 * loading screen keeps drawing. Step 2 runs init before createSprites because the sprites are
	 * placed from cursor, gateRect and keeperRect.
	 */
	void loadAssets(int loadStep)
	{
		switch (loadStep)
		{
			case 0:
				loadStadiumAssets(true, 16);
				initHud(false);
				game.pumpLoadingFrame();
				powerMeterMask = MainCanvas.createImage("powermeter_mask");
				targetCircle = new PackedImage("target_circle_transparency");
				game.pumpLoadingFrame();
				return;

			case 1:
				game.pumpLoadingFrame();
				return;

			case 2:
				init();
				loadSpriteSets();
				createSprites();
				syncSprites();
				game.pumpLoadingFrame();
				resetRound();
				game.pumpLoadingFrame();
				// The tutorial is skipped only when this screen is the host and either prefs
				// lookup finds a marked entry; in every other case showTutorial is set.
				if ((game.prefs.findMarked(true) != 0) || (game.prefs.findMarked(false) != 0))
				{
					if (isHost)
						break;
				}
				this.showTutorial = true;
				return;

			case 3:
				game.finishLoading();
				return;
		}
	}

	/**
	 * Gives the striker, passer, ball and keeper their starting positions. Afterwards syncSprites
	 * rewrites the striker's x and z from cursor on every move.
	 */
	void createSprites()
	{
		this.strikerSprite = new Worker(game,
		                               new Body3D(this.cursor.x - this.offsetX + (this.cursor.width >> 1), 0,
		                                          MainCanvas.fromFixed(
				                                          distanceToLane(this.cursor.y + this.cursor.height))),
		                               true, 1, 0, 2, 0);
		this.passerSprite = new Worker(game,
		                              new Body3D(this.gateRect.x, 0,
		                                         MainCanvas.fromFixed(
				                                         distanceToLane(this.gateRect.y + this.gateRect.height))),
		                              true, 0, 0, 5, 0);
		this.ballSprite = new Ball(this.game, 0, 0, 0);
		resetBallPosition();
		Body3D keeperBody = new Body3D(this.keeperRect.x, 0, this.keeperRect.y + this.keeperRect.height);
		this.keeperSprite = new Worker(this.game, keeperBody, true, 0, 0, 6, 2);
		// The keeper's home position; updateKeeper steers back to it after a dive.
		this.keeperSprite.target = keeperBody.copy();
		// The mask is right-aligned on the 240-pixel screen; paintLayer shifts it by offsetX −
		// scrollX.
		this.maskX = 240 - this.powerMeterMask.getWidth();
		this.maskY = 100;
	}

	/**
	 * Puts the ball back at the passer's foot position and stops it, ready for the next pass.
	 */
	void resetBallPosition()
	{
		this.ballSprite.body.x = this.gateRect.x;
		this.ballSprite.body.y = 0;
		this.ballSprite.body.z = MainCanvas.fromFixed(this.gateRect.y + this.gateRect.height);
		this.ballSprite.stop();
	}

	/**
	 * Ends one attempt without touching totalScore, comboStreak or the round clock. It is called
	 * on pulse timeout, when a missed shot lands and when the keeper's dive stops. prevGrade is
	 * saved before hitGrade is cleared.
	 */
	public void resetRound()
	{
		this.prevGrade = this.hitGrade;
		this.hitGrade = 0;
		this.pitchCount = 0;
		this.timer = 0;
		this.circleFrame = 0;
		this.swingState = 0;
		this.pitchLeft = false;
		this.hasHit = false;
		this.missed = false;
		this.targetHidden = false;
		this.showingBonus = false;
		this.nextPulse = MainCanvas.divFixed(this.circleTime, 6);
		this.delayedGameOver = false;
		resetBallPosition();
		randomizeTarget();
	}

	/**
	 * The remainder lies in −29 to 29, so its absolute value is a valid index. For example,
	 * nextInt −47 gives −17, so index 17 places the target at (146 + 119, 49 + 181) = (265, 230).
	 */
	public void randomizeTarget()
	{
		Random random = new Random();
		int index = Math.abs(random.nextInt() % this.targetXOffsets.length);
		this.target.x = this.targetXOffsets[index] + this.pitchZone.x;
		this.target.y = this.targetYOffsets[index] + this.pitchZone.y;
		String str = null;
	}

	/**
	 * Draws back to front: stadium, HUD (after the intro), goal, mask, pitch lines, target,
	 * passer, ball, keeper, striker and hint, then the overlay for the current state.
	 */
	void paintLayer(Graphics graphics)
	{
		paintStadium(graphics);
		if (this.state > 1)
			paintHud(graphics);
		int i = 120;
		int j = i - this.scrollX;
		paintGoal(graphics, j);
		graphics.drawImage(this.powerMeterMask, this.maskX + this.offsetX - this.scrollX, this.maskY, 20);
		paintPitchLines(graphics);
		drawTarget(graphics);
		this.passerSprite.render(graphics, this.cameraPos);
		this.ballSprite.draw(graphics, this.cameraPos);
		this.keeperSprite.render(graphics, this.cameraPos);
		drawStriker(graphics);
		drawHint(graphics);
		switch (this.state)
		{
			case 0:
				// Tutorial text appears only after the camera has finished scrolling in.
				if (this.scrollX < this.offsetX)
					break;
				drawLabel(graphics, this.tutorialPage);
				break;

			case 1:
				paintResultPanel(graphics);
				break;

			case 3:
				// The end banner is suppressed when the score is below the mode's limit.
				if (this.totalScore < limitPairs[game.mode][1])
				{
					this.showBanner = false;
				}
				paintScoreBanner(graphics);
				break;

			default:
				break;
		}
	}

	/**
	 * Wraps tutorial string 223 + page to 210 pixels and draws it on a panel 1.5 times the text
	 * height, rising from y 302. For text 20 pixels high, h becomes 30, the panel starts at y 257,
	 * and the text is centred at y 272 (anchor 3 is HCENTER|VCENTER).
	 */
	void drawLabel(Graphics graphics, int page)
	{
		TextRenderer font = this.game.fontSmall;
		int r = 210;
		char lines[] = font.wrapText(MainCanvas.strings[223 + page], r);
		int h = font.getTextHeight(lines);
		int v = 302;
		h += h >> 1;
		int u = 240;
		this.game.fillRoundPanel(graphics, 1, v - (h + (h >> 1)), u, h);
		font.drawChars(graphics, lines, 121, v - h, 3);
	}

	/**
	 * target.x and target.y are the centre. The pulse image is hidden once a pass is triggered,
	 * but the white 35x14 outline is always drawn.
	 */
	public void drawTarget(Graphics graphics)
	{
		int x = this.target.x - this.scrollX;
		int y = this.target.y;
		if (!this.targetHidden)
			this.targetCircle.paint(graphics, x, y, this.circleFrame, 3);
		graphics.setColor(0xffffff);
		graphics.drawArc(x - 17, y - 7, 35, 14, 0, 360);
	}

	/**
	 * During play, frame 5 of the circle image marks the striker's feet.
	 */
	public void drawStriker(Graphics graphics)
	{
		int i = 0;
		int j = 0;
		if (this.state == 2)
		{
			i = this.cursor.x - this.scrollX;
			j = this.cursor.y + this.cursor.height;
			this.targetCircle.paint(graphics, i, j, 5, 3);
		}
		this.strikerSprite.render(graphics, this.cameraPos);
	}

	/**
	 * Maps hitGrade 1 to 4 to a feedback string; grade 0 draws no panel. The panel sits at y 302 −
	 * 40 − 20 = 242.
	 */
	void drawHint(Graphics graphics)
	{
		int hintWidth = 240;
		int hintHeight = 40;
		int hintX = 1;
		int hintY = 302 - hintHeight - (hintHeight >> 1);
		TextRenderer font = this.game.fontSmall;
		String s = null;
		switch (this.hitGrade)
		{
			case 1:
				s = MainCanvas.strings[288];
				break;
			case 2:
				s = MainCanvas.strings[291];
				break;
			case 3:
				s = MainCanvas.strings[290];
				break;
			case 4:
				s = MainCanvas.strings[289];
				break;
		}
		if (s != null)
		{
			game.fillRoundPanel(graphics, hintX, hintY, hintWidth, hintHeight);
			font.drawString(graphics, s, hintX + (hintWidth >> 1), hintY + (hintHeight >> 1), 3);
		}
	}

	/**
	 * Per-frame update. elapsedMs accumulates real time. startMs, the round clock, only advances
	 * in states 2 and 3 after the camera has reached offsetX, so the scroll-in does not use up the
	 * 60 seconds.
	 */
	void updateLayer(int keys, int held, long now)
	{
		if (keys == 131072)
		{
			this.game.pauseSceneIfPlaying();
			return;
		}
		if ((keys == 1048576) && MenuScreen.cheatActivated && this.state < 3)
		{
			this.totalScore = 1000;
			showCrowdReaction();
			this.state = 3;
			return;
		}
		// The first call, with lastTickMs still 0, only records the time.
		if (this.lastTickMs > 0L)
		{
			this.elapsedMs += now - this.lastTickMs;
			if ((this.state > 1) && (this.scrollX >= this.offsetX))
			{
				this.startMs += now - this.lastTickMs;
			}
		}
		this.lastTickMs = now;
		updateSpeech(this.elapsedMs);
		// Crowd and advert animate only during live play.
		if ((this.state != 1) && (this.state != 0) && (this.state != 3))
		{
			updateCrowd();
			advanceAdvert();
		}
		switch (this.state)
		{
			case 0:
				this.cameraPos.advanceTo(this.elapsedMs);
				this.scrollX = MainCanvas.fromFixed(this.cameraPos.x);
				if (this.scrollX < this.offsetX)
					break;
				if ((keys & 0x1020) != 0)
				{
					this.tutorialPage++;
					if (this.tutorialPage >= 2)
					{
						this.tutorialPage = 0;
						this.state = 2;
						return;
					}
				}
				break;
			case 1:
				// Leaving the intro scrolls the camera to offsetX over 1000 ms and hides the HUD.
				if (checkCrowdTrigger(keys))
				{
					this.cameraPos.startTimedMove(this.offsetX, 0, 1000L, this.elapsedMs);
					this.game.hud.hide();
					if (this.showTutorial)
					{
						this.state = 0;
						break;
					}
					else
					{
						this.state = 2;
					}
					return;
				}
				break;
			case 2:
				checkGameOver();
				this.cameraPos.advanceTo(this.elapsedMs);
				this.scrollX = MainCanvas.fromFixed(this.cameraPos.x);
				updateRound(keys);
				break;
			case 3:
				if ((keys & 0x1020) != 0)
				{
					offerRetry();
				}
				break;
		}
		return;
	}

	/**
	 * Ends the game in one of two ways. If the clock passes 60000 ms with nothing in flight, it
	 * ends at once. If the host reaches limitPairs[mode][1], it ends at once when nothing is in
	 * flight, and otherwise 1000 ms of round clock after the limit was first seen. For example, a
	 * limit reached at startMs 42300 ends once startMs exceeds 43300.
	 */
	boolean checkGameOver()
	{
		boolean result = false;
		if (this.startMs > 60000L)
		{
			if (!this.delayedGameOver)
			{
				this.state = 3;
				showCrowdReaction();
				result = true;
				System.out.println("Game End without wait");
			}
		}
		else if ((this.isHost) && (this.totalScore >= limitPairs[this.game.mode][1]))
		{
			if (this.delayedGameOver)
			{
				if (!this.waitDone)
				{
					this.waitBaseTime = Math.abs(this.startMs);
					this.waitDone = true;
				}
				if (this.startMs > this.waitBaseTime + 1000L)
				{
					this.state = 3;
					showCrowdReaction();
					result = true;
					System.out.println("With Wait Game End");
				}
			}
			else
			{
				System.out.println("Game End without waiting and mDelayedGameOver=" + this.delayedGameOver);
				this.state = 3;
				showCrowdReaction();
				result = true;
			}
		}
		return result;
	}

	/**
	 * Order matters: keys and the pulse timer are handled before the cursor moves, and actors
	 * advance before the code checks whether the pass has arrived. The label shows whole seconds
	 * left; for example, startMs 12500 shows 47.
	 */
	void updateRound(int keys)
	{
		this.timeText = String.valueOf((60000L - this.startMs) / 1000L);
		handleInput(keys);
		updateTimer(keys);
		moveCursor();
		this.ballSprite.advance(this.elapsedMs);
		this.passerSprite.advanceTime(this.elapsedMs);
		updateKeeper(this.elapsedMs);
		// Runs once per pass, because swingState moves on to 2.
		if ((this.swingState == 1) && (isBallArrived()))
		{
			this.swingState = 2;
			this.game.playSoundIfChanged(3);
			// shotOffset is in 0 to width − 1; a value past the middle sets pitchLeft, which sends
			// the keeper's sidestep in direction 0. For example, with width 70 an offset of 50
			// sets it.
			int shotOffset = Math.abs(this.random.nextInt() % this.goalArea.width);
			if (shotOffset > this.goalArea.width >> 1)
			{
				this.pitchLeft = true;
			}
			else
			{
				this.pitchLeft = false;
			}
			// Uses the overlap measured when confirm was pressed.
			checkHitZone(this.overlapPercent);
			if (this.hasHit)
			{
				startKeeperDive();
			}
			this.ballSprite.setGravity(98);
			int targetX;
			int targetY;
			if (this.missed)
			{
				int offset = Math.abs(this.random.nextInt() % this.rightArea.width);
				targetX = this.rightArea.x + offset;
				targetY = this.rightArea.y;
			}
			else
			{
				targetX = this.goalArea.x + shotOffset;
				targetY = this.goalArea.y;
			}
			this.moveActorToLane(this.ballSprite, this.strikerSprite, targetX, targetY, 2, 0, 2, 1, 30, 3, 0, false);
			this.delayedGameOver = true;
			this.lastHitTime = this.elapsedMs;
			this.hitStarted = false;
			if (this.hasHit)
			{
				this.showingBonus = true;
				this.game.vibrateIfOn(150);
				this.strikerSprite.attachAuxOverlay();
			}
			if (this.missed)
			{
				this.strikerSprite.attachTopOverlay();
			}
		}
		// The ball is kept in view for the whole of a successful shot.
		if (this.hasHit)
		{
			keepActorOnScreen(this.ballSprite);
		}
		// Scores once: computeScore clears showingBonus, and it waits for the striker's state to
		// return to 0.
		if ((this.showingBonus) && (this.strikerSprite.state == 0))
		{
			int bonus = computeScore();
			if (bonus > 0)
			{
				showSpeech(MainCanvas.strings[58] + " +" + bonus, this.elapsedMs);
			}
			else
			{
				showSpeech(MainCanvas.strings[57], this.elapsedMs);
			}
		}
		// A miss ends the attempt when the ball lands; a hit ends it through updateKeeper instead.
		if ((this.missed) && (isBallArrived()))
		{
			resetRound();
		}
		// Once hitWindow has passed since the shot, the outcome sound is requested on every later
		// update of the attempt.
		if ((this.hasHit) && (this.elapsedMs > this.lastHitTime + this.hitWindow))
		{
			this.game.playSoundIfChanged(5);
		}
		if ((this.missed) && (this.elapsedMs > this.lastHitTime + this.hitWindow))
		{
			this.game.playSoundIfChanged(4);
		}
	}

	/**
	 * Only while aiming after the scroll-in: after the sixth pulse frame the attempt is dropped
	 * through resetRound, so prevGrade becomes 0 and the next score gets no combo.
	 */
	public void updateTimer(int keys)
	{
		if ((this.scrollX >= this.offsetX) && (this.state > 1))
		{
			this.timer += MainCanvas.divFixed(1, 10);
			if (this.swingState == 0)
			{
				if ((this.circleFrame < 6) && (this.timer >= this.nextPulse))
				{
					this.timer = 0;
					this.circleFrame++;
				}
				if (this.circleFrame == 6)
				{
					resetRound();
				}
			}
		}
	}

	/**
	 * Direction codes: 0 moves right, 2 up, 4 left and 6 down. The bound is checked before
	 * stepping, so the cursor can pass the edge by up to one step; moving right from 220 in steps
	 * of 4, it stops at 268. While stopped, the striker idles facing 2.
	 */
	public void moveCursor()
	{
		int runState = 0;
		int facing = 2;
		switch (this.cursorDirection)
		{
			case 0:
				if (this.cursor.x > this.pitchZone.x + this.pitchZone.width)
					break;
				this.cursor.x += this.step;
				runState = 1;
				facing = 0;
				break;
			case 2:
				if (this.cursor.y + this.cursor.height < this.pitchZone.y)
					break;
				this.cursor.y -= this.step;
				runState = 1;
				facing = 2;
				break;
			case 4:
				if (this.cursor.x < this.pitchZone.x)
					break;
				this.cursor.x -= this.step;
				runState = 1;
				facing = 4;
				break;
			case 6:
				if (this.cursor.y + this.cursor.height > this.pitchZone.y + this.pitchZone.height)
					break;
				this.cursor.y += this.step;
				runState = 1;
				facing = 6;
				break;
		}
		this.strikerSprite.setStateAndDirection(runState, facing);
		this.strikerSprite.setDirection(facing);
		syncSprites();
	}

	/**
	 * Must follow every cursor move so the striker's body and cursorBox match the position that
	 * checkTargetHit will test.
	 */
	void syncSprites()
	{
		this.strikerSprite.body.x = MainCanvas.toFixed(this.cursor.x);
		this.strikerSprite.body.z = distanceToLane(this.cursor.y + this.cursor.height);
		this.cursorBox.x = this.cursor.x - 17;
		this.cursorBox.y = this.cursor.y + this.cursor.height - 7;
		this.strikerSprite.advanceTime(this.elapsedMs);
	}

	/**
	 * While the keeper is in state 6: when its body stops, it heads back home, the camera returns
	 * and the next attempt begins. When it comes near home, it snaps there and goes to state 0. In
	 * any other state its body is held still.
	 */
	void updateKeeper(long now)
	{
		if (this.keeperSprite.state == 6)
		{
			if (!this.keeperSprite.body.isMoving())
			{
				this.keeperSprite.body.steerToward(this.keeperSprite.target, 50);
				this.cameraPos.startTimedMove(this.offsetX, 0, 1000L, this.elapsedMs);
				resetRound();
			}
			else if (this.keeperSprite.isNearTarget())
			{
				this.keeperSprite.body = this.keeperSprite.target.copy();
				this.keeperSprite.setStateAndDirection(0, 6);
			}
		}
		else
		{
			this.keeperSprite.body.stop();
		}
		this.keeperSprite.advanceTime(this.elapsedMs);
	}

	/**
	 * Only the first call per attempt starts a sidestep: direction 0 when pitchLeft is set,
	 * otherwise 4.
	 */
	public boolean startKeeperDive()
	{
		if (!this.hitStarted)
		{
			if (this.pitchLeft)
			{
				this.keeperSprite.beginSidestep(0);
			}
			else
			{
				this.keeperSprite.beginSidestep(4);
			}
		}
		this.hitStarted = true;
		return this.hitStarted;
	}

	/**
	 * Grade 1 earns 25 and grades 2 and 3 earn 50. If the previous attempt was graded 1 to 3, the
	 * streak grows (up to 5) and adds streak × 50. For example, prevGrade 2, streak 2 and grade 3
	 * add 50 + 150; the return value is only the bonus, 150.
	 */
	public int computeScore()
	{
		this.showingBonus = false;
		int scoreGain = 0;
		int bonus = 0;
		switch (this.hitGrade)
		{
			case 1:
				scoreGain = 25;
				break;
			case 2:
				scoreGain = 50;
				break;
			case 3:
				scoreGain = 50;
				break;
		}
		this.totalScore += scoreGain;
		if ((this.prevGrade == 1) || (this.prevGrade == 2) || (this.prevGrade == 3))
		{
			if (this.comboStreak < 5)
			{
				this.comboStreak++;
			}
			bonus = this.comboStreak * this.comboBonus;
			this.totalScore += bonus;
		}
		resetPanelPosition();
		return bonus;
	}

	/**
	 * Converts the target's centre into a top-left box; with 35x14 that is x − 17 and y − 7.
	 */
	boolean checkTargetHit()
	{
		boolean result = false;
		Rect targetRect = new Rect();
		targetRect.x = this.target.x - (this.target.width >> 1);
		targetRect.y = this.target.y - (this.target.height >> 1);
		targetRect.width = this.target.width;
		targetRect.height = this.target.height;
		if (intersects(this.cursorBox, targetRect))
		{
			result = true;
		}
		targetRect = null;
		return result;
	}

	/**
	 * The boxes must overlap (touching counts on the top edge only). For equal-sized boxes, |xGap|
	 * and |yGap| are the overlap width and height, so the percent is the shared area over rr1's
	 * area. For example, dx 5 and dy 2 give 30·12·100/490 = 73, which is grade 2 at difficulty 0.
	 * A result of 0 is raised to 1.
	 */
	public boolean intersects(Rect rr1, Rect rr2)
	{
		int phasePercent = 0;
		int xMin = 0;
		int xMax = 0;
		int yMin = 0;
		int yMax = 0;
		boolean flag = false;
		if ((rr1.x + rr1.width > rr2.x) && (rr1.x < rr2.x + rr2.width) && (rr1.y + rr1.height >= rr2.y) &&
				(rr1.y < rr2.y + rr2.height))
		{
			flag = true;
			int rArea = rr1.width * rr1.height;
			int xGap = Math.abs(rr2.x - rr1.x) - rr1.width;
			int yGap = Math.abs(rr2.y - rr1.y) - rr1.height;
			this.overlapPercent = Math.abs(xGap) * Math.abs(yGap) * 100 / rArea;
			if (this.overlapPercent == 0)
			{
				this.overlapPercent = 1;
			}
			if (this.overlapPercent >= this.thresholdHigh)
			{
				this.hitGrade = 3;
			}
			else if ((this.overlapPercent >= this.thresholdMid) && (this.overlapPercent < this.thresholdHigh))
			{
				this.hitGrade = 2;
			}
			else if ((this.overlapPercent >= this.thresholdLow) && (this.overlapPercent < this.thresholdMid))
			{
				this.hitGrade = 1;
			}
			else if (this.overlapPercent < this.thresholdLow)
			{
				this.hitGrade = 4;
			}
		}
		return flag;
	}

	/**
	 * At or above thresholdLow the shot counts and the camera pans to −offsetX/4 (−25) over 1000
	 * ms. Below it, the banner is hidden and the combo streak resets.
	 */
	public void checkHitZone(int percent)
	{
		if (percent >= this.thresholdLow)
		{
			this.hasHit = true;
			this.cameraPos.startTimedMove(-(this.offsetX >> 2), 0, 1000L, this.elapsedMs);
		}
		else if (percent < this.thresholdLow)
		{
			this.missed = true;
			this.showBanner = false;
			this.comboStreak = 0;
		}
	}

	/**
	 * Arrived means the ball's state is nonzero (it is then stopped), or state 0 with the ball
	 * either stopped or aligned with its target.
	 */
	boolean isBallArrived()
	{
		boolean result = false;
		if (this.ballSprite.state == 0)
		{
			if (this.ballSprite.body.isMoving())
			{
				if (this.ballSprite.isAlignedWithTarget())
				{
					result = true;
				}
			}
			else
			{
				result = true;
			}
		}
		else
		{
			this.ballSprite.body.stop();
			result = true;
		}
		System.out.println("Reached=" + result);
		return result;
	}

	/**
	 * True in every state before the end screen.
	 */
	boolean isReady()
	{
		if (this.state < 3)
		{
			return true;
		}
		return false;
	}

	/**
	 * Only while aiming. When several direction bits are set, the later tests win. Confirm stops
	 * the striker; if the boxes overlap, it records the grade and passes the ball from the passer
	 * to the striker's feet. Otherwise aiming simply continues.
	 */
	public void handleInput(int keys)
	{
		if (this.swingState == 0)
		{
			if ((keys & 0x202) != 0)
			{
				this.cursorDirection = 2;
			}
			if ((keys & 0x8004) != 0)
			{
				this.cursorDirection = 6;
			}
			if ((keys & 0x808) != 0)
			{
				this.cursorDirection = 4;
			}
			if ((keys & 0x2010) != 0)
			{
				this.cursorDirection = 0;
			}
			if ((keys & 0x1020) != 0)
			{
				this.strikerSprite.setStateAndDirection(0, 2);
				this.cursorDirection = -1;
				if (checkTargetHit())
				{
					this.swingState = 1;
					this.targetHidden = true;
					int tx = this.cursor.x;
					int ty = this.cursor.y + this.cursor.height;
					this.ballSprite.setGravity(98);
					this.moveActorToLane(this.ballSprite, this.passerSprite, tx, ty, 2, 0,
					                     5, 5, 40, 3, 0, false);
					this.game.playSoundIfChanged(3);
					delayedGameOver = true;
				}
			}
		}
	}
}
