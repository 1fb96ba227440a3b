/*
 * Builds, updates and draws one menu screen, whose layout, input handling and drawing are chosen
 * by screenKind: a list menu, a stat table, scrolling text, level-tab choices with a carousel, a
 * splash image or a cup bracket. The constructors pass everything to configure, which stores the
 * settings and runs the per-kind initialiser, and enter prepares layout, tutorial or unlock
 * overlays, soft keys and music each time the screen is shown. Each handleKey call first advances
 * timers and then sends the key to the overlay, goBack, navigate, handleSpecialKey or
 * selectCurrent. Images and light sprites live in the shared MenuScreens object, and settings
 * changes are written back through game.prefs.savePrefs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements LookupTables, which is where the unqualified limitPairs and trainingsPerRound tables
 * used below come from.
 */
class MenuScreen implements LookupTables
{
	MainCanvas game;
	TextRenderer font;
	/**
	 * String index drawn at the top-left by paint. A value of 0 means no header.
	 */
	short headerId;
	/**
	 * Wrapped body text. Depending on the screen it is help text, a hint bubble or the high-score
	 * caption, and on the high-score screen its last space-separated token is parsed as the score
	 * to highlight.
	 */
	char[] wrappedText;
	/**
	 * Total wrapped lines in wrappedText, set by updateLabel.
	 */
	int lineCount;
	/**
	 * Top and bottom of the content area. computeBounds resets them, and renderHighScores
	 * overwrites them while drawing.
	 */
	int listTop;
	int listBottom;
	/**
	 * Pixel height of the visible text window, at most listBottom - listTop rounded down to whole
	 * lines.
	 */
	int height;
	/**
	 * String indexes of the items. selectCurrent and the helper switches match on these values,
	 * not on positions.
	 */
	short[] itemIds;
	/**
	 * Item anchor points. A list menu gets one per item, 18 px apart; the other kinds always get
	 * five carousel slots.
	 */
	TweenPoint[] itemPositions;
	/**
	 * layoutItems always sets both to the same value. renderNavBar treats itemIds.length >
	 * totalCount as "more items than slots" and then rotates the carousel.
	 */
	int visibleCount;
	int totalCount;
	/**
	 * Copied to the game in enter. A rightSoftKey of 5 is what lets goBack leave the screen.
	 */
	byte leftSoftKey;
	byte rightSoftKey;
	/**
	 * 0 list, 1 table, 2 text, 3 choice, 4 splash, 5 trophy bracket. configure has no initialiser
	 * for 5; enter prepares it.
	 */
	int screenKind;
	/**
	 * The seven-argument constructor passes -1. A nonzero value adds the nav bar and shortens the
	 * content area, and 2 makes list items show on/off toggle icons.
	 */
	int variant;
	int menuId;
	int selectedIndex;
	/**
	 * Item ids that show a toggle sprite. This is read only when variant is 2.
	 */
	short[] toggleIds = null;
	/**
	 * Scroll limits in text lines (or high-score rows). scrollOffset stays within 0..maxScroll.
	 */
	int maxScroll;
	int scrollOffset;
	/**
	 * Bracket animation progress in pixels. barFill grows along a connector first, then barOffset
	 * grows along its vertical part. Both restart at 0 on enter.
	 */
	int barFill;
	int barOffset;
	/**
	 * Cup whose teams or cups are listed. Menu 15 sets it on menu 16 before opening that menu.
	 */
	int cupIndex;
	/**
	 * Difficulty tab 0..3 on choice screens; it wraps at both ends.
	 */
	int selectedLevel;
	/**
	 * Drives the bonus panel on high-score menu 13: 1 shows "+1", 2 shows "+2", 0 shows none.
	 */
	int bonusLevel;
	/**
	 * Slide-in position of the hint box, recreated at x = -240 on every enter.
	 */
	TweenPoint hintPos;
	/**
	 * While an overlay is active, most keys are swallowed and each select key moves on to the next
	 * page of overlayTextIds.
	 */
	boolean overlayActive;
	int overlayStep;
	short[] overlayTextIds;
	/**
	 * Next frame time at which the overlay blink (every 100 ms) or the unlock slide (1 s after
	 * enter) advances.
	 */
	long nextTickTime;
	/**
	 * Width revealed so far by the unlock wipe, going from 0 to 96 in 3 px steps.
	 */
	int slideX;
	int slidePhase; // 0=闪烁等待, 1=滑动, 2=停止
	/**
	 * Time of the next hintTick step in updateIdleTimer.
	 */
	long nextBlinkTime;
	/**
	 * Number of preview lights, 0..2, added to the selected stat in renderPlayers.
	 */
	int hintTick;
	/**
	 * Eight-step colour ramp that rises and falls. updateTimers moves one step every 100 ms, so a
	 * full cycle takes 800 ms.
	 */
	public static final int[] blinkColors = {
		3355392, 6710784, 10066176, 13421568, 16776960, 13421568, 10066176, 6710784
	};
	int blinkIndex = 0;
	/**
	 * Light positions indexed [side][stat row][light]. Side 0 is the player, side 1 the opponent,
	 * with ten lights per row.
	 */
	TweenPoint[][][] playerSlots;
	/**
	 * Set when a training minigame starts from table menu 5 and cleared again at the end of enter.
	 */
	boolean levelSelected;
	/**
	 * Shared screen resources, taken from MenuScreens.current() at configure time.
	 */
	MenuScreens menuScreens;
	Vector history = new Vector();

	/**
	 * Static, so once set it stays set for every screen. Nothing in this class clears it.
	 */
	public static boolean cheatActivated = false;
	/**
	 * checkCheat compares this sequence against the last six key codes received on list menu 2.
	 */
	int[] cheatCode = {512*1024, 256, 1024, 0x04000, 64*1024, 0x100000};
	/**
	 * Sliding window of the most recent key codes, oldest first. Its length matches cheatCode.
	 */
	int[] cheatHistory = new int[cheatCode.length];

	/** 构造函数 */
	MenuScreen (MainCanvas game, int menuId, short[] itemIds, byte leftSoftKey, byte rightSoftKey, int screenKind, int variant)
	{
		// Header 0 means paint draws no header line for this screen.
		configure(game, (short) 0, menuId, itemIds, leftSoftKey, rightSoftKey, screenKind, variant, null);
	}

	MenuScreen (MainCanvas game, short headerId, int menuId, short[] itemIds, byte leftSoftKey, byte rightSoftKey, int screenKind)
	{
		// This form gives variant -1, which counts as nonzero for the nav-bar and bounds checks.
		configure(game, headerId, menuId, itemIds, leftSoftKey, rightSoftKey, screenKind, -1, null);
	}

	MenuScreen (MainCanvas game, short headerId, int menuId, short[] itemIds, byte leftSoftKey, byte rightSoftKey, int screenKind, int variant)
	{
		configure(game, headerId, menuId, itemIds, leftSoftKey, rightSoftKey, screenKind, variant, null);
	}

	MenuScreen (MainCanvas game, short headerId, int menuId, short[] itemIds, byte leftSoftKey, byte rightSoftKey, int screenKind, int variant, short[] toggleIds)
	{
		configure(game, headerId, menuId, itemIds, leftSoftKey, rightSoftKey, screenKind, variant, toggleIds);
	}

	/** 配置当前屏幕的参数并初始化对应类型的状态 */
	void configure (MainCanvas game, short headerId, int menuId, short[] itemIds, byte leftSoftKey, byte rightSoftKey, int screenKind, int variant, short[] toggleIds)
	{
		// The resource holder is captured once here; later screens read images and lights through
		// this reference.
		menuScreens = MenuScreens.current();
		this.game = game;
		this.headerId = headerId;
		this.screenKind = screenKind;
		this.variant = variant;
		this.menuId = menuId;
		this.itemIds = itemIds;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;

		// The toggle list is copied element by element, so it stays fixed even if the caller's
		// array changes afterwards.
		if (toggleIds != null) {
			this.toggleIds = new short[toggleIds.length];
			for (int i = 0; i < toggleIds.length; i++) {
				this.toggleIds[i] = toggleIds[i];
			}
		}

		// Bounds are set before the per-kind initialiser so the screen starts with valid listTop
		// and listBottom.
		computeBounds();

		switch (this.screenKind) {
			case 0: // TYPE_MENU
				initListScreen();
				break;
			case 1: // TYPE_TABLE
				initGridScreen();
				break;
			case 2: // TYPE_TEXT
				initTextScreen();
				break;
			case 3: // TYPE_CHOICE
				initPanelScreen();
				break;
			case 4: // TYPE_SPLASH
				initImageScreen();
				break;
		}
	}

	/** 处理按键输入：方向导航、确认、取消、以及各菜单特殊按键 */
	void handleKey (int keyCode, int keyState, long time)
	{
		// Timers advance on every call, including calls with keyCode 0, so blinking, slides and
		// hint cycling keep running without input.
		updateTimers(time);

		// Only nonzero keys on list menu 2 feed the cheat window, so idle calls don't push zeros
		// into it.
		if (this.screenKind == 0 && this.menuId == 2 && keyCode != 0) {
			System.out.println(new StringBuffer().append("key_press=").append(keyCode).toString());
			checkCheat(keyCode);
		}

		// On table menu 12, keys with bits 0x1020 are dropped, so only key 131072 reaches
		// selectCurrent there and starts the match.
		if (this.screenKind == 1 && this.menuId == 12 && (keyCode & 0x1020) != 0) {
			return;
		}

		// A splash screen reacts only to 0x1020 keys: it returns to menu 2 and releases the splash
		// image. Every other key is ignored.
		if (this.screenKind == 4) {
			if ((keyCode & 0x1020) != 0) {
				game.menuScreen.resetToMenu(2);
				menuScreens.splashImage = null;
			}

			return;
		}

		// During an overlay only select keys count. Example: the menu 5 tutorial has four pages,
		// and the fourth press ends it and sets tutorialDone.
		if (this.overlayActive) {
			if ((keyCode & 0x1020) != 0 || keyCode == 131072) {
				overlayStep++;

				// Unlock overlays on menus 15 and 16 keep the highlight that enter placed on the
				// newly unlocked row.
				if (menuId != 15 && menuId != 16) {
					selectedIndex = 0;
					selectedLevel = 0;
				}

				// After the last page the overlay closes and the flag tied to this menu is stored,
				// so it is not shown again.
				if (overlayStep >= overlayTextIds.length) {
					overlayActive = false;
					switch (menuId) {
					case 5:
						game.prefs.tutorialDone = true;
						break;

					case 6:
						game.prefs.miniGamesTutorialDone = true;
						break;

					case 14:
						game.prefs.helpShown = true;
						break;

					case 15:
						game.prefs.newTierUnlocked = false;
						break;

					case 16:
						game.prefs.newCupUnlocked[cupIndex] = false;
						break;
					}
					game.prefs.savePrefs();
				}
			}
		} else if ((keyCode & 0x1020) == 0 && keyCode != 131072) {
			// Keys 262144 and 64 go back. They are checked first because they have no 0x1020 bits.
			if (keyCode == 262144 || keyCode == 64) {
				goBack();
			} else if ((keyCode & 0xaa1e) != 0) {
				navigate(keyCode);
			} else {
				handleSpecialKey(keyCode);
			}
		} else {
			// Reached when the key has a 0x1020 bit or equals 131072.
			selectCurrent();
		}

	}

	/** 确认当前选中项：执行对应菜单的功能 */
	void selectCurrent ()
	{
		switch (this.screenKind) {
		case 0: // TYPE_MENU
			switch (this.menuId) {
			case 0: {
				// The language code is the first two characters of the selected langList entry,
				// lowercased. Strings are reloaded and saved only when the code changes.
				String lang = ((String) game.langList.elementAt(this.selectedIndex)).substring(0, 2).toLowerCase();

				if (!game.prefs.languageCode.equals(lang)) {
					game.loadStrings(lang);
					game.prefs.languageCode = lang;
					game.prefs.savePrefs();
				}

				menuScreens.back();
				return;
			}

			case 2:
				switch (this.itemIds[this.selectedIndex]) {
				case 43:
					game.menuScreen.openMenu(3);
					return;

				case 47:
					game.menuScreen.openMenu(4);
					return;

				case 48:
					game.menuScreen.openMenu(11);
					return;

				case 50:
					game.menuScreen.openMenu(10);
					return;

				case 51:
					game.menuScreen.openMenu(7);
					return;

				case 52:
					game.hud.showTyped(MainCanvas.strings[227], 0);
					return;

				case 285:
					// The URL launcher runs on a new thread, so this call returns at once.
					new Thread(new PlatformUrlLauncher(this)).start();
					break;
				}
				return;

			case 3:
				switch (this.itemIds[this.selectedIndex]) {
				case 46:
					game.menuScreen.openMenu(6);
					return;

				case 48:
					game.menuScreen.openMenu(11);
					game.showModeHint = false;
					break;

				case 177:
					// While a cup is in progress, menu 17 is shown instead of the tier list.
					if (game.prefs.cupInProgress) {
						game.menuScreen.showMenuById(17, true);
						return;
					}
					game.menuScreen.openMenu(15);
					return;
				}
				return;

			case 4:
				switch (this.itemIds[this.selectedIndex]) {
				case 3:
					menuScreens.openMenu(0);
					break;

				case 9:
					game.prefs.soundOn = !game.prefs.soundOn;
					game.prefs.savePrefs();
					// Sound 0 is requested after the toggle, so it follows the new soundOn value
					// at once.
					game.playSoundIfOn(0, true);
					System.out.println("MUSIC_THEMEeeeeeeeeee");
					System.out.println("IDS_SOUNDIDS_SOUNDIDS_SOUND");
					return;

				case 10:
					game.prefs.vibrateOn = !game.prefs.vibrateOn;
					game.prefs.savePrefs();
					game.vibrateIfOn(150);
					return;

				case 11:
					// The reset prompt (type 3) is shown only if data has not already been reset.
					if (!game.dataReset) {
						game.hud.showTyped(MainCanvas.strings[226], 3);
					}
					return;
				}
				return;

			case 8:
				switch (this.itemIds[this.selectedIndex]) {
				case 9:
					game.prefs.soundOn = !game.prefs.soundOn;
					game.prefs.savePrefs();

					if (game.prefs.soundOn) {
						game.playSoundIfOn(6, false);
					}
					return;

				case 10:
					game.prefs.vibrateOn = !game.prefs.vibrateOn;
					game.prefs.savePrefs();
					game.vibrateIfOn(150);
					return;

				case 47:
					menuScreens.openMenu(20);
					break;

				case 49:
					if (game.mode != 9) {
						game.hud.showTyped(MainCanvas.strings[230], 2);
					}
					return;

				case 50:
					game.menuScreen.openMenu(10);
					return;

				// The scene is resumed before stopping, so stop runs from an unpaused state.
				case 91:
					game.resumeSceneIfPaused();
					game.stop();
					return;

				case 92:
					game.hud.showTyped(MainCanvas.strings[228], 1);
					return;
				}
				return;

			case 15: {
				// The tier is the item id minus 175; for example item 177 is tier 2 and is allowed
				// only when findStartRow() is at least 2.
				int level = this.itemIds[this.selectedIndex] - 175;

				if (game.prefs.findStartRow() >= level) {
					game.menuScreen.menus[16].cupIndex = level;
					game.menuScreen.openMenu(16);
					return;
				}
				game.hud.showTyped(MainCanvas.strings[233], 8);
				return;
			}

			case 16: {
				// The cup is the item id minus 178. A bracket entry of 1 is enterable; entering
				// marks it 2, resets cup teams, saves and opens the trophy bracket (menu 14).
				int cup = this.itemIds[this.selectedIndex] - 178;

				if (game.prefs.bracket[this.cupIndex][cup] == 1) {
					game.prefs.bracket[this.cupIndex][cup] = 2;
					game.prefs.cupInProgress = true;
					game.prefs.resetCupTeams();
					game.prefs.savePrefs();
					game.menuScreen.openMenu(14);
					return;
				}
				game.hud.showTyped(MainCanvas.strings[234], 8);
				return;
			}

			case 17:
				switch (this.itemIds[this.selectedIndex]) {
				case 186:
					game.menuScreen.openMenu(14);
					return;

				case 187:
					game.hud.showTyped(MainCanvas.strings[232], 6);
					return;
				}
				return;

			case 19: {
				// Same as the menu 0 language choice, but it also rewraps the current HUD message
				// so the in-game screen saved in currentMode shows the new language.
				String lang = ((String) game.langList.elementAt(this.selectedIndex)).substring(0, 2).toLowerCase();

				if (!game.prefs.languageCode.equals(lang)) {
					game.loadStrings(lang);
					game.prefs.languageCode = lang;
					game.prefs.savePrefs();
					String message = new String(MainCanvas.strings[game.hud.messageId]);
					game.hud.wrapMessage(message);
					game.currentMode.savedScreen = game.hud.wrappedText;
				}

				menuScreens.back();
				return;
			}

			case 20:
				switch (this.itemIds[this.selectedIndex]) {
				case 3:
					menuScreens.openMenu(19);
					break;

				case 9:
					game.prefs.soundOn = !game.prefs.soundOn;
					game.prefs.savePrefs();

					if (game.prefs.soundOn) {
						game.playSoundIfOn(6, false);
					}
					return;

				case 10:
					game.prefs.vibrateOn = !game.prefs.vibrateOn;
					game.prefs.savePrefs();
					game.vibrateIfOn(150);
					return;
				}
				return;
			}
			return;

		case 1: // TYPE_TABLE
			switch (this.menuId) {
			case 5:
				// Item 74 cannot be selected as a game and shows message 229 instead.
				if (this.itemIds[this.selectedIndex] != 74) {
					if (!game.isTrainedGameId(this.itemIds[this.selectedIndex])) {
						// The stat trained by a slot comes from column 2 of limitPairs at the
						// slot's position. A stat already at 10 blocks the training with a
						// message.
						int category = limitPairs[this.selectedIndex][2];

						if (game.playerTeam.values[category] >= 10) {
							String message = MainCanvas.replaceFormat(MainCanvas.replaceFormat(MainCanvas.strings[236], MainCanvas.strings[78 + category]), MainCanvas.strings[78 + category]);
							game.hud.showTyped(message, 7);
							return;
						}

						levelSelected = true;
						game.startMinigame(this.itemIds[this.selectedIndex], true, game.getLevel());
					}
					return;
				}
				game.hud.showTyped(MainCanvas.strings[229], 4);
				return;

			case 12:
				if (this.itemIds[this.selectedIndex] == 93) {
					game.startMatch(game.playerTeam, game.opponentTeam);
				}
				return;
			}
			return;

		case 3: // TYPE_CHOICE
			switch (this.menuId) {
			case 6:
				// Minigame unlocks are checked by position (selectedIndex), while the game started
				// is the item id.
				if (game.prefs.isUnlocked(this.selectedIndex)) {
					game.startMinigame(this.itemIds[this.selectedIndex], false, this.selectedLevel);
					return;
				}
				game.hud.showTyped(MainCanvas.strings[235], 8);
				return;

			case 11:
				game.hud.showTyped(MainCanvas.strings[231], 5);
				return;

			// Leaving results screen 13: in single player two screens are popped and play
			// continues in the league (12) or in training (5), with the just-played mode selected.
			case 13:
				game.menuScreen.back();

				if (game.singlePlayer) {
					game.menuScreen.back();

					if (game.isTrainingDone()) {
						game.menuScreen.openMenu(12);
						return;
					}
					game.menuScreen.openMenu(5);
					game.menuScreen.currentMenu.selectedIndex = game.mode;
					return;
				}
				// In multiplayer the results screen stays open, with selection set to the played
				// mode.
				this.selectedIndex = game.mode;
				break;
			}
			return;

		case 5: // TYPE_TROPHY
			// The trophy screen continues to the league table once training is done, otherwise to
			// training menu 5.
			if (game.isTrainingDone()) {
				game.menuScreen.openMenu(12);
				return;
			}
			game.menuScreen.openMenu(5);
			break;
		}
	}

	/** 处理返回操作（从子菜单返回上级菜单） */
	void goBack ()
	{
		switch (this.screenKind) {
		case 5: // TYPE_TROPHY
			switch (this.menuId) {
			// Back from the menu 14 bracket rebuilds the stack as menu 2, then 3, then 17, instead
			// of popping one level.
			case 14:
				game.menuScreen.resetToMenu(2);
				game.menuScreen.openMenu(3);
				game.menuScreen.openMenu(17);
				return;
			}
		}

		// Other screens go back only when their right soft key is 5. Otherwise the key does
		// nothing.
		if (this.rightSoftKey == 5) {
			game.menuScreen.back();
		}
	}

	/** 更新各种计时器（闪烁效果、滑动动画等） */
	void updateTimers (long time)
	{
		switch (this.screenKind) {
		case 1: // TYPE_TABLE
			// The league table (menu 12) does not run the idle hint cycle.
			if (this.menuId != 12) {
				updateIdleTimer(time);
			}
			break;
		}

		// Menus other than 15 and 16 use the overlay blink. Each time blinkIndex wraps to 0 (every
		// 800 ms), pages 30 and 212 call navigate(8208) (0x2010, next item) and page 213 calls
		// navigate(32772) (0x8004, scroll or next level) to demonstrate the control.
		if (this.menuId != 15 && this.menuId != 16) {
			if (this.nextTickTime < game.frameTime && this.overlayActive) {
				this.nextTickTime = game.frameTime + 100L;
				blinkIndex++;

				if (blinkIndex >= blinkColors.length) {
					blinkIndex = 0;
				}

				if (blinkIndex == 0) {
					if (this.overlayTextIds[this.overlayStep] == 30 || this.overlayTextIds[this.overlayStep] == 212) {
						navigate(8208);
					} else if (this.overlayTextIds[this.overlayStep] == 213) {
						navigate(32772);
					}
				}
			}
		} else {
			// Menus 15 and 16 run the unlock slide: phase 0 waits for nextTickTime, phase 1 widens
			// slideX by 3 per call up to 96, then both unlock flags are cleared and saved once as
			// the phase moves to 2.
			if (this.slidePhase == 0) {
				if (this.nextTickTime < game.frameTime) {
					this.slidePhase++;
				}
			} else if (this.slidePhase == 1) {
				if (this.slideX < 96) {
					this.slideX += 3;
				} else {
					this.slidePhase++;
					game.prefs.newCupUnlocked[this.cupIndex] = false;
					game.prefs.newTierUnlocked = false;
					game.prefs.savePrefs();
				}
			}
		}

		// The hint box eases in only while no overlay covers it.
		if (!this.overlayActive && this.hintPos != null) {
			this.hintPos.stepEase();
		}
	}

	/**
	 * Cycles hintTick 0, 1, 2 with a 1500 ms pause on 0 and 750 ms on 1 and 2, so renderPlayers
	 * pulses one then two preview lights. Trained games and item 229 keep it at 0.
	 */
	void updateIdleTimer (long time)
	{
		if (game.isTrainedGame(this.selectedIndex) || this.itemIds[this.selectedIndex] == 229) {
			this.hintTick = 0;
		} else {
			if (this.nextBlinkTime < game.frameTime) {
				this.hintTick++;

				if (this.hintTick > 2) {
					this.hintTick = 0;
				}

				this.nextBlinkTime = game.frameTime + (750 * (this.hintTick != 0 ? 1 : 2));
			}
		}
	}

	// 聚焦指定槽的高亮
	void focusSlot (int slot)
	{
		for (int n = 0; n < menuScreens.lights.length; n++) {
			menuScreens.lights[n].resetFrames();
			menuScreens.lights[n].frame = menuScreens.lights[n].frameTotal - 1;
			menuScreens.lights[n].loopMode = 0;
		}

		if (slot >= limitPairs.length || slot < 0) {
			return;
		}

		menuScreens.lights[slot].resetFrames();
		menuScreens.lights[slot].frame = 0;
		menuScreens.lights[slot].firstFrame = 0;
		menuScreens.lights[slot].frameDelay = 60;
		menuScreens.lights[slot].repeatsLeft = -1;
		menuScreens.lights[slot].loopMode = 2;
	}

	/**
	 * Plays the chosen light's animation once (repeatsLeft 1, loopMode 1) after parking all
	 * others. renderPlayers uses this to animate one newly earned point.
	 */
	void activateSlot (int slot)
	{
		resetSlots();
		menuScreens.lights[slot].resetFrames();
		menuScreens.lights[slot].frame = 0;
		menuScreens.lights[slot].frameDelay = 60;
		menuScreens.lights[slot].repeatsLeft = 1;
		menuScreens.lights[slot].loopMode = 1;
	}

	/**
	 * Parks every light on its final frame with loopMode 0, which renderPlayers reads as "idle,
	 * free to animate again".
	 */
	void resetSlots ()
	{
		for (int n = 0; n < menuScreens.lights.length; n++) {
			menuScreens.lights[n].resetFrames();
			menuScreens.lights[n].frame = menuScreens.lights[n].frameTotal - 1;
			menuScreens.lights[n].loopMode = 0;
		}
	}

	/**
	 * Run each time the screen becomes current. It rebuilds layout, restarts overlays and the hint
	 * slide, pushes soft keys to the game and picks the music.
	 */
	void enter ()
	{
		// loadTrophy acts only for kind 5. Because it runs before drawing, the bracket always has
		// an image.
		this.loadTrophy();
		this.computeBounds();

		switch (this.screenKind) {
		case 0: // TYPE_MENU
			this.layoutItems();

			// A pending unlock on menu 15 or 16 moves the highlight to the new row and opens
			// one-page overlay 40, whose slide starts 1000 ms later.
			if (this.menuId == 15 && game.prefs.newTierUnlocked || this.menuId == 16 && game.prefs.newCupUnlocked[this.cupIndex]) {
				if (this.menuId == 15 && game.prefs.newTierUnlocked) {
					this.selectedIndex = game.prefs.findStartRow();
					System.out.println(new StringBuffer().append("set difficulty highlight: ").append(this.selectedIndex).toString());
				} else if (this.menuId == 16 && game.prefs.newCupUnlocked[this.cupIndex]) {
					this.selectedIndex = game.prefs.findLastMarked(this.cupIndex);
					System.out.println(new StringBuffer().append("set cup highlight: ").append(this.selectedIndex).toString());
				}

				this.slidePhase = 0;
				this.nextTickTime = game.frameTime + 1000L;
				this.overlayActive = true;
				this.overlayStep = 0;
				this.slideX = 0;
				this.overlayTextIds = new short[] {
					40
				};
			}

			if (this.screenKind == 0 && this.menuId == 3) {
				this.updateHintLabel();
			}
			break;

		case 1: // TYPE_TABLE
			// The training table shows the four-page tutorial until tutorialDone is saved.
			if (this.menuId == 5 && !game.prefs.tutorialDone) {
				this.overlayActive = true;
				this.overlayStep = 0;
				this.overlayTextIds = new short[] {
					28, 29, 30, 31
				};
			}

			// Light positions need menuScreens.lights to be loaded, since their width sets the
			// spacing.
			this.layoutPlayers();
			this.resetSlots();

			if (this.variant != 0) {
				checkChoiceTutorial();
			}
			break;

		case 2: // TYPE_TEXT
			// Help screens (variant 1) restart at the first item. Other text screens are
			// rewrapped, so a language change takes effect.
			if (this.variant == 1) {
				this.selectedIndex = 0;
				this.updateHelpText();
			} else {
				this.initTextScreen();
			}
			break;

		case 3: // TYPE_CHOICE
			checkChoiceTutorial();
			break;

		case 5: // TYPE_TROPHY
			// The bracket animation restarts from nothing on every visit.
			this.barFill = 0;
			this.barOffset = 0;

			if (!game.prefs.helpShown) {
				this.overlayActive = true;
				this.overlayStep = 0;
				this.overlayTextIds = new short[] {
					214
				};
			}
			break;
		}

		// Recomputes scroll limits for the text just prepared, which also resets scrollOffset to
		// 0.
		this.updateLabel();
		this.hintPos = new TweenPoint(-240, 0);
		this.hintPos.startEase(0, 0, 7);
		game.leftSoftKey = this.leftSoftKey;
		game.rightSoftKey = this.rightSoftKey;

		// Music is left alone when previousState is 3. Menus 5, 12, 13 and 14 use track 1 and the
		// rest use track 0, and a track is restarted only if a different one is playing.
		if (game.prefs.soundOn && game.previousState != 3) {
			if (this.menuId != 5 && this.menuId != 14 && this.menuId != 12 && this.menuId != 13) {
				if (game.currentSound != 0) {
					game.playSoundIfOn(0, true);
				}
			} else if (game.currentSound != 1) {
				game.playSoundIfOn(1, true);
			}
		}

		this.levelSelected = false;
	}

	// 小游戏选择界面首次进入时的教程提示
	private void checkChoiceTutorial ()
	{
		// Three pages; pages 212 and 213 make updateTimers step the carousel and level
		// automatically while shown.
		if (this.menuId == 6 && !game.prefs.miniGamesTutorialDone) {
			this.overlayActive = true;
			this.overlayStep = 0;
			this.overlayTextIds = new short[] {
				211, 212, 213
			};
		}
	}

	/**
	 * Releases the trophy image so it is not kept while other screens are shown.
	 */
	void leave ()
	{
		this.clearTrophy();
	}

	/**
	 * Coordinates are nudged to multiples of 3 throughout. List example: y starts at 166 and moves
	 * up to 168, then rows follow every 18 px. Carousel example with 30 px buttons and five items:
	 * centreX = 120 - 15 = 105, two steps of 33 give 39, and the slots are 39, 72, 105, 138 and
	 * 171, centring the middle button on 120.
	 */
	void layoutItems ()
	{
		if (this.screenKind == 0) {
			this.itemPositions = new TweenPoint[this.itemIds.length];
			int x = 12 + menuScreens.selectImage.getWidth();
			int y = 166;

			while (y % 3 > 0) {
				y++;
			}

			while (x % 3 > 0) {
				x++;
			}

			for (int n = 0; n < this.itemIds.length; n++) {
				this.itemPositions[n] = new TweenPoint(x, y);
				y += 18;
			}

			this.visibleCount = this.totalCount = this.itemIds.length;
		} else {
			// Exactly five slots are always made, even when fewer items exist; only visibleCount
			// of them are drawn.
			this.itemPositions = new TweenPoint[5];

			this.visibleCount = this.totalCount = Math.min(5, this.itemIds.length);
			int centreX = 120;

			// With an odd count the middle button is centred; with an even count the gap between
			// the two middle buttons sits at 120.
			if ((this.visibleCount & 1) != 0) {
				centreX = 120 - (menuScreens.buttons.width >> 1);
			}

			while (centreX % 3 != 0) {
				centreX++;
			}

			int x = centreX;
			int half = this.visibleCount >> 1;

			while (half-- > 0) {
				x -= menuScreens.buttons.width + 3;
			}

			while (x % 3 != 0) {
				x--;
			}

			for (int n = 0; n < 5; n++) {
				this.itemPositions[n] = new TweenPoint(x + n * (menuScreens.buttons.width + 3), 195);
			}
		}

	}

	/**
	 * findMarked is called once with true before the palette lookup, and the palette is 16 plus
	 * the marked cup from findMarked(false).
	 */
	void loadTrophy ()
	{
		if (this.screenKind == 5) {
			game.prefs.findMarked(true);
			menuScreens.trophyImage = MainCanvas.loadImageWithPalette("tourneytrophy", game.loadPalette(16 + game.prefs.findMarked(false)));
		}
	}

	void clearTrophy ()
	{
		menuScreens.trophyImage = null;
	}

	void initListScreen ()
	{
		this.font = game.fontSmall;
		this.layoutItems();
	}

	void initGridScreen ()
	{
		this.font = game.fontSmall;
		this.layoutItems();
	}

	void initPanelScreen ()
	{
		this.font = game.fontSmall;
		this.layoutItems();
	}

	/**
	 * Text screens use the large font and wrap to 215 px. Menu 7 puts a title and the
	 * MIDlet-Version property in front of the text, separated by '|'.
	 */
	void initTextScreen ()
	{
		this.font = game.fontLarge;
		String string = "";

		if (this.menuId == 7) {
			string = new StringBuffer().append(string).append("Sensible Soccer Skills|").toString();
			string = new StringBuffer().append(string).append("V ").toString();
			string = new StringBuffer().append(string).append(game.midlet.getAppProperty("MIDlet-Version")).toString();
		}

		string = new StringBuffer().append(string).append(MainCanvas.strings[this.itemIds[0]]).toString();
		this.wrappedText = this.font.wrapText(string, 215);

		// Help screens also need carousel positions for their nav bar.
		if (this.variant == 1) {
			this.layoutItems();
		}
	}

	/**
	 * Splash screens need only a font; paint draws the image directly.
	 */
	void initImageScreen ()
	{
		this.font = game.fontSmall;
	}

	/**
	 * Example with 8 px lights: gap = 19 + 4 = 23. The left row starts at 120 - 23 - 8 = 89, which
	 * moves outward to 87, then goes 79, 71 and so on leftward. The right row starts at 143, moves
	 * to 144, then goes rightward. Rows are 15 px apart from y 138, and light 0 is always the one
	 * nearest the centre.
	 */
	void layoutPlayers ()
	{
		int gap = 19 + (menuScreens.lights[0].width >> 1);
		int lightWidth = menuScreens.lights[0].width;
		this.playerSlots = new TweenPoint[2][][];

		for (int side = 0; side < 2; side++) {
			int y = 138;
			this.playerSlots[side] = new TweenPoint[3][];

			for (int row = 0; row < 3; row++) {
				int x = side == 0 ? 120 - gap - menuScreens.lights[0].width : 120 + gap;
				this.playerSlots[side][row] = new TweenPoint[10];

				while (x % 3 != 0) {
					x += side == 0 ? -1 : 1;
				}

				for (int n = 0; n < 10; n++) {
					this.playerSlots[side][row][n] = new TweenPoint(x, y);
					x = side == 0 ? x - lightWidth : x + lightWidth;
				}

				y += 15;
			}
		}

	}

	/**
	 * Default area is 100..282. Plain text screens stop here, while help text (variant 1) falls
	 * through to the table/choice rule, where a nonzero variant ends the area at 192, above the
	 * nav bar at 195.
	 */
	void computeBounds ()
	{
		this.listTop = 100;
		this.listBottom = 282;

		switch (this.screenKind) {
		case 2: // TYPE_TEXT
			if (this.variant != 1) {
				return;
			}

		case 1: // TYPE_TABLE
		case 3: // TYPE_CHOICE
			if (this.variant != 0) {
				this.listBottom = 192;
			}
			break;
		}
	}

	/**
	 * Example: area 182, line spacing 12, text of 20 lines gives height 240. That is too tall, so
	 * 15 lines are shown (height 180) and maxScroll is 5.
	 */
	void updateLabel ()
	{
		this.computeBounds();

		if (this.wrappedText != null) {
			int areaHeight = this.listBottom - this.listTop;
			int shownLines = (this.font.getTextHeight(this.wrappedText) / this.font.lineSpacing);
			this.lineCount = shownLines;
			this.height = this.lineCount * this.font.lineSpacing;

			if (this.height > areaHeight) {
				shownLines = areaHeight / this.font.lineSpacing;
				this.height = shownLines * this.font.lineSpacing;
			}

			this.maxScroll = this.lineCount - shownLines;
			this.scrollOffset = 0;
		}

	}

	/** 导航处理：根据方向键移动选中项（上下左右循环切换） */
	void navigate (int keyCode)
	{
		if ((keyCode & 0x202) != 0) {
			switch (this.screenKind) {
			case 0: // TYPE_MENU
				this.selectPrevious();

				if (this.menuId == 3) {
					this.updateHintLabel();
				}
				break;

			case 3: // TYPE_CHOICE
				// Up on a choice screen with a nav bar also lowers the level tab, wrapping from 0
				// to 3, then falls through to scrolling.
				if (this.variant != 0 && --this.selectedLevel < 0) {
					this.selectedLevel = 3;
				}
			case 2: // TYPE_TEXT
			case 1: // TYPE_TABLE
				if (this.scrollOffset > 0) {
					this.scrollOffset--;
				}
				break;
			}
		} else if ((keyCode & 0x8004) != 0) {
			switch (this.screenKind) {
			case 0: // TYPE_MENU
				this.selectNext();

				if (this.menuId == 3) {
					this.updateHintLabel();
				}
				break;

			case 3: // TYPE_CHOICE
				// Down raises the level tab, wrapping from 3 to 0, then falls through to
				// scrolling.
				if (this.variant != 0 && ++this.selectedLevel >= 4) {
					this.selectedLevel = 0;
				}
			case 2: // TYPE_TEXT
			case 1: // TYPE_TABLE
				if (this.scrollOffset < this.maxScroll) {
					this.scrollOffset++;
				}
				break;
			}
		} else if ((keyCode & 0x808) != 0) {
			switch (this.screenKind) {
			case 1: // TYPE_TABLE
			case 3: // TYPE_CHOICE
				this.selectPrevious();
				break;

			case 2: // TYPE_TEXT
				if (this.variant == 1) {
					this.selectPrevious();
				}
				break;
			}

			if (this.screenKind == 2 && this.variant == 1) {
				this.updateHelpText();
			}
		} else if ((keyCode & 0x2010) != 0) {
			switch (this.screenKind) {
			case 1: // TYPE_TABLE
			case 3: // TYPE_CHOICE
				this.selectNext();
				break;

			case 2: // TYPE_TEXT
				if (this.variant == 1) {
					this.selectNext();
				}
				break;
			}

			if (this.screenKind == 2 && this.variant == 1) {
				this.updateHelpText();
			}
		}

	}

	/**
	 * On table screens with the hat-man cheat on, three key codes each add one point to stats 0, 1
	 * and 2. resetSlots makes the lights idle so renderPlayers animates the new point on the next
	 * paint.
	 */
	void handleSpecialKey (int keyCode)
	{
		if (this.screenKind == 1 && game.isHatmanCheatOn()) {
			if (keyCode == 524288) {
				game.playerTeam.add(0, 1);
				this.resetSlots();
				game.prefs.savePrefs();
			} else if (keyCode == 128) {
				game.playerTeam.add(1, 1);
				this.resetSlots();
				game.prefs.savePrefs();
			} else if (keyCode == 1048576) {
				game.playerTeam.add(2, 1);
				this.resetSlots();
				game.prefs.savePrefs();
			}

		}
	}

	/**
	 * After a data reset, menu 4 hides its last item, so next wraps from length-2 straight to 0.
	 * At the end of the list it wraps only on list menus or carousels with more items than slots;
	 * for example four items in five slots stay on item 3.
	 */
	void selectNext ()
	{
		if (this.menuId == 4 && game.dataReset && this.selectedIndex == this.itemIds.length - 2) {
			this.selectedIndex = 0;
		} else {
			if (this.selectedIndex < this.itemIds.length - 1) {
				this.selectedIndex++;
				return;
			} else if (this.screenKind == 0 || this.itemIds.length > this.visibleCount) {
				this.selectedIndex = 0;
			}

		}
	}

	/**
	 * Mirror of selectNext. After a data reset on menu 4, previous from 0 lands on length-2 and
	 * skips the hidden last item.
	 */
	void selectPrevious ()
	{
		if (this.menuId == 4 && game.dataReset && this.selectedIndex == 0) {
			this.selectedIndex = this.itemIds.length - 2;
		} else {
			if (this.selectedIndex > 0) {
				this.selectedIndex--;
				return;
			} else if (this.screenKind == 0 || this.itemIds.length > this.visibleCount) {
				this.selectedIndex = this.itemIds.length - 1;
			}

		}
	}

	/** 绘制整个菜单屏幕（背景+标题+内容+覆盖层） */
	void paint (Graphics g)
	{
		if (this.screenKind != 4) {
			drawBackground(g);
		}

		if (this.headerId != 0) {
			// The header is rewrapped to 56 px on every paint.
			game.fontSmall.drawChars(g, game.fontSmall.wrapText(MainCanvas.strings[this.headerId], 56), 3, 5, 20);
		}

		switch (this.screenKind) {
		case 0: // TYPE_MENU
			renderFlat(g);
			break;

		case 1: // TYPE_TABLE
			renderLeague(g);
			break;

		case 2: // TYPE_TEXT
			renderTextScreen(g);
			break;

		case 3: // TYPE_CHOICE
			renderOptions(g);
			break;

		case 4: // TYPE_SPLASH
			g.drawImage(menuScreens.splashImage, 0, 0, 20);
			game.drawMessage(g, game.fontSmall);
			break;

		case 5: // TYPE_TROPHY
			renderTrophy(g);
			break;
		}

		if (this.overlayActive) {
			renderOverlay(g);
		}

	}

	/**
	 * Text after a '|' (char 124) becomes a second panel pinned to end at y 285. A '|' at index 0
	 * does not split, because indexOf must be greater than 0.
	 */
	void renderOverlay(Graphics g) {
    int splitAt = MainCanvas.strings[this.overlayTextIds[this.overlayStep]].indexOf(124);
    char[][] panels = new char[splitAt > 0 ? 2 : 1][];
    int panelY = 0;
    int panelHeight;
    if (panels.length > 1) {
        panels[0] = this.game.fontDefault.wrapText(MainCanvas.strings[this.overlayTextIds[this.overlayStep]].substring(0, splitAt), 224);
        panels[1] = this.game.fontDefault.wrapText(MainCanvas.strings[this.overlayTextIds[this.overlayStep]].substring(splitAt + 1), 224);
        panelHeight = this.game.fontDefault.getTextHeight(panels[0]) + 14;
    }
    else {
        panels[0] = this.game.fontDefault.wrapText(MainCanvas.strings[this.overlayTextIds[this.overlayStep]], 224);
        panelHeight = this.game.fontDefault.getTextHeight(panels[0]) + 14;
    }
    // Panel placement depends on the page. Pages with a frame outline the part of the screen they
    // describe in the current blink colour, and pages not listed keep panelY 0.
    switch (this.overlayTextIds[this.overlayStep]) {
        case 28:
        case 31:
        case 211:
        case 214: {
            // Shift binds after subtraction, so this is (302 - panelHeight) / 2; for example a 50
            // px panel lands at 126.
            panelY = 302 - panelHeight >> 1;
            break;
        }
        case 29: {
            panelY = 121 - panelHeight - 3;
            g.setColor(MenuScreen.blinkColors[this.blinkIndex]);
            g.drawRoundRect(3, 120, 234, 68, 10, 10);
            break;
        }
        case 30:
        case 212: {
            g.setColor(MenuScreen.blinkColors[this.blinkIndex]);
            panelY = MainCanvas.fromFixed(this.itemPositions[0].y) - 6 - panelHeight;
            // Frame around the carousel buttons and the arrow bar below them, starting 3 px above
            // the first slot.
            g.drawRoundRect(3, MainCanvas.fromFixed(this.itemPositions[0].y) - 3, 234, this.menuScreens.buttons.height + this.menuScreens.arrows.height + 12, 10, 10);
            break;
        }
        case 40: {
            // Page 40 names the newly unlocked tier (175 + row) or cup (178 + last marked) and
            // replaces the first panel's text and height.
            final int nameId = (this.menuId == 15) ? (175 + this.game.prefs.findStartRow()) : (178 + this.game.prefs.findLastMarked(this.cupIndex));
            panels[0] = this.game.fontDefault.wrapText(MainCanvas.replaceFormat(MainCanvas.strings[this.overlayTextIds[this.overlayStep]], MainCanvas.strings[nameId]), 224);
            panelHeight = this.game.fontDefault.getTextHeight(panels[0]) + 14;
            panelY = 121 - panelHeight - 3;
            break;
        }
        case 213: {
            panelY = 205;
            g.setColor(MenuScreen.blinkColors[this.blinkIndex]);
            g.drawRoundRect(70, 115, 99, 84, 10, 10);
            break;
        }
    }
    this.game.fillRoundPanel(g, 1, panelY, 238, panelHeight);
    // Text is drawn 7 px below the panel top: 4 px margin plus 3.
    this.game.fontDefault.drawChars(g, panels[0], 120, panelY + 4 + 3, 17);
    if (panels.length > 1) {
        final int lowerHeight = this.game.fontDefault.getTextHeight(panels[1]) + 14;
        final int lowerY = 285 - lowerHeight;
        this.game.fillRoundPanel(g, 1, lowerY, 238, lowerHeight);
        this.game.fontDefault.drawChars(g, panels[1], 120, lowerY + 4 + 3, 17);
    }
}

	/** 渲染属性对比界面：双方标签+三项属性指示灯 */
	void renderLeague (Graphics g)
	{
		this.renderHeader(g);
		this.renderPlayers(g);

		if (this.variant != 0) {
			this.renderNavBar(g);
		}

		// The league table adds a panel above the soft keys showing the current cup name (178 +
		// marked cup), the round name (182 + cupRound) and the selected item's label.
		if (this.menuId == 12) {
			int panelBottom = 302 - game.softKeys.height - 2 - 3;
			int textHeight = this.font.fontHeight * 4;
			game.fillRoundPanel(g, 0, panelBottom - textHeight - 30, 240, textHeight + 30);
			String string = new StringBuffer().append(MainCanvas.strings[178 + game.prefs.findMarked(false)]).append("|").toString();
			string = new StringBuffer().append(string).append(MainCanvas.strings[182 + game.prefs.cupRound]).toString();
			this.font.drawString(g, string, 120, panelBottom - textHeight - 15, 17);
			string = MainCanvas.strings[this.itemIds[this.selectedIndex]];
			game.fontSelected.drawString(g, string, 120, panelBottom - 15, 33);
		}

	}

	/**
	 * Choice screens show high scores except on the minigame menu 6. Level tabs appear on menu 6,
	 * and with split scores also on menu 11 and on menu 13 in multiplayer.
	 */
	void renderOptions (Graphics g)
	{
		if (this.menuId != 6) {
			this.renderHighScores(g);
		}

		if (this.menuId == 6 || MainCanvas.splitHiScores && (this.menuId == 11 || this.menuId == 13 && !game.singlePlayer)) {
			this.renderTabs(g);
		}

		if (this.variant != 0) {
			this.renderNavBar(g);
		}

	}

	void renderFlat (Graphics g)
	{
		// Prints a console line on every paint.
		System.out.println("here in renderflatmenu");
		this.renderItems(g);

		// Only menu 3 has the hint bubble, filled by updateHintLabel.
		if (this.menuId == 3) {
			this.drawBubble(g, this.wrappedText);
		}

	}

	void renderTextScreen (Graphics g)
	{
		this.renderTextBody(g);
	}

	void renderTrophy (Graphics g)
	{
		this.renderCupDraw(g);
	}

	void drawBackground (Graphics g)
	{
		// The top image is drawn at TOP|LEFT (20), and below it the tile repeats across 240 px
		// until y reaches 302.
		g.drawImage(menuScreens.menuBackground, 0, 0, 20);
		int y = menuScreens.menuBackground.getHeight();
		int tileHeight = menuScreens.backgroundTile.getHeight();
		int tileWidth = menuScreens.backgroundTile.getWidth();

		while (y < 302) {
			for (int x = 0; x < 240; x += tileWidth) {
				g.drawImage(menuScreens.backgroundTile, x, y, 20);
			}

			y += tileHeight;
		}

	}

	/** 渲染高分榜 */
	void renderHighScores (Graphics g)
	{
		int highlightScore = -1;

		// The caption must end in digits after its last space, or Integer.parseInt throws
		// NumberFormatException.
		if (this.wrappedText != null) {
			String string = new String(this.wrappedText);
			highlightScore = Integer.parseInt(string.substring(string.lastIndexOf(32) + 1));
		}

		boolean centred = false;

		// Decides whether the table is centred (x 82) or moved left (x 25) to leave room for tabs
		// or the bonus panel.
		if (MainCanvas.splitHiScores) {
			if (game.singlePlayer && this.menuId == 13 && this.bonusLevel == 0) {
				centred = true;
			}
		} else if (this.menuId != 13 || this.bonusLevel == 0) {
			centred = true;
		}

		int rowStep = MainCanvas.splitHiScores ? 15 : this.font.lineSpacing;
		int boxHeight = rowStep * 4 + 12;
		// Overrides the bounds for this screen: 106 (143 without a nav bar), rounded down to a
		// multiple of 3, gives a top of 105 or 141.
		this.listTop = 106;
		this.listBottom = 302;

		if (this.variant == 0) {
			this.listTop += 37;
		}

		while (this.listTop % 3 != 0) {
			this.listTop--;
		}

		int boxX = !centred ? 25 : 82;
		g.setColor(5592405);
		g.drawRect(boxX, this.listTop, 75, boxHeight);
		int rowY = this.listTop;
		// The results screen shows the table of the mode just played; other screens use the
		// selection.
		int table = this.menuId == 13 ? game.mode : this.selectedIndex;

		if (this.wrappedText != null) {
			String string = new String(this.wrappedText);
			highlightScore = Integer.parseInt(string.substring(string.lastIndexOf(32) + 1));
			this.font.drawChars(g, this.wrappedText, 120, rowY - (this.font.lineSpacing << 1), 17);
		}

		if (MainCanvas.splitHiScores && rowY - this.font.fontHeight - 3 > this.listTop) {
			this.font.drawString(g, MainCanvas.strings[48], boxX + 37, rowY - this.font.lineSpacing, 17);
		}

		while (boxX % 3 != 0) {
			boxX++;
		}

		int rows = (this.listBottom - rowY) / this.font.lineSpacing;
		int count = MainCanvas.numHiScores;
		// A positive maxScroll means more scores than fit between rowY and listBottom.
		this.maxScroll = count - rows;

		if (this.maxScroll > 0) {
			this.drawScrollBar(g, rowY, (count - this.maxScroll) * this.font.lineSpacing);
		}

		g.setClip(0, this.listTop, 240, rows * this.font.lineSpacing);
		// Scores are right-aligned inside the box, or at the mirrored x when centred.
		int scoreX = !centred ? boxX + 75 - 6 : 240 - boxX;
		boxX += 3;
		g.setClip(0, 0, 240, 302);

		for (int n = 0; n < MainCanvas.numHiScores; n++) {
			int score = MainCanvas.splitHiScores ? game.prefs.scoresMulti[table][this.selectedLevel][n] : game.prefs.scores[table][n];
			TextRenderer rowFont;

			// 新纪录只高亮一次
			if (highlightScore == score && highlightScore > 0) {
				rowFont = game.fontSelected;
				// Negating the value makes it unequal to any later positive score in the list.
				highlightScore = -highlightScore;
			} else {
				rowFont = this.font;
			}

			int textY = rowY + 6;
			rowFont.drawString(g, new StringBuffer().append(n + 1).append(".").toString(), boxX, textY, 6);
			rowFont.drawString(g, Integer.toString(score), scoreX, textY, 10);
			rowY += rowStep;
		}

		g.setClip(0, 0, 240, 302);

		// Single-player results with a bonus show a box on the right with the +1 or +2 gain for
		// the stat that mode trains (limitPairs[mode][2]).
		if (game.singlePlayer && this.menuId == 13 && this.bonusLevel > 0) {
			int top = this.listTop;
			String string;

			if (this.bonusLevel == 2) {
				string = new StringBuffer().append(MainCanvas.strings[60]).append(MainCanvas.strings[209]).append("+2 ").append(MainCanvas.strings[78 + limitPairs[game.mode][2]]).append("!").toString();
			} else {
				string = new StringBuffer().append(MainCanvas.strings[59]).append(MainCanvas.strings[209]).append("+1 ").append(MainCanvas.strings[78 + limitPairs[game.mode][2]]).append("!").toString();
			}

			g.setColor(5592405);
			g.fillRoundRect(120, top, 136, 72, 16, 16);
			g.setColor(0);
			g.fillRoundRect(123, top + 3, 136, 66, 16, 16);
			game.fontSmall.drawString(g, string, 179, top + 36 + 1, 3);
		}

		if (game.showModeHint) {
			this.drawHintBox(g, game.mode, true);
		}

	}

	/** 渲染头部的两个标签 */
	void renderHeader (Graphics g)
	{
		// The player label sits at the left; the opponent label, 97 + teamId, is drawn at x 228
		// with anchor 24.
		this.font.drawString(g, MainCanvas.strings[97], 12, 121, 20);
		this.font.drawString(g, MainCanvas.strings[97 + game.opponentTeam.teamId], 228, 121, 24);
	}

	/** 渲染三项属性的指示灯 */
	void renderPlayers (Graphics g)
	{
		int labelY = 138 + (menuScreens.lights[0].height >> 1);

		// Item 74 parks all lights on every frame, so nothing is focused while it is selected.
		if (this.itemIds[this.selectedIndex] == 74) {
			this.resetSlots();
		}

		for (int stat = 0; stat < 3; stat++) {
			game.fontSmall.drawString(g, MainCanvas.strings[75 + stat], 120, labelY, 3);
			g.setColor(5592405);
			menuScreens.lights[stat].updateFrame(game.frameTime);

			// snapshot catches up with values one point at a time, and each step waits until the
			// previous play-once animation has returned the light to loopMode 0.
			if (game.playerTeam.snapshot[stat] != game.playerTeam.values[stat] && menuScreens.lights[stat].loopMode == 0 && !this.overlayActive) {
				game.playerTeam.snapshot[stat]++;
				this.resetSlots();
				this.activateSlot(stat);
			} else if (this.menuId != 12 && this.selectedIndex < limitPairs.length && stat == limitPairs[this.selectedIndex][2] && menuScreens.lights[stat].loopMode == 0 && !this.overlayActive) {
				this.focusSlot(stat);
			}

			// A stat already caught up and trained by the selected game previews hintTick extra
			// lights. The total is capped at 10.
			int lit = game.playerTeam.snapshot[stat];

			if (!this.overlayActive && game.playerTeam.snapshot[stat] == game.playerTeam.values[stat] && this.selectedIndex < limitPairs.length && stat == limitPairs[this.selectedIndex][2]) {
				lit += this.hintTick;
			}

			if (lit > 10) {
				lit = 10;
			}

			for (int light = 0; light < lit; light++) {
				menuScreens.lights[stat].paint(g, MainCanvas.fromFixed(this.playerSlots[0][stat][light].x), MainCanvas.fromFixed(this.playerSlots[0][stat][light].y), menuScreens.lights[stat].frame, 20);
			}

			// Light 0 is the rightmost player light, so the frame starts nine light widths further
			// left to cover all ten.
			g.drawRect(MainCanvas.fromFixed(this.playerSlots[0][stat][0].x) - menuScreens.lights[stat].width * 9 - 1, MainCanvas.fromFixed(this.playerSlots[0][stat][0].y) - 1,
					menuScreens.lights[stat].width * 10 + 2, menuScreens.lights[stat].height + 2);

			// Opponent lights always show their last frame; they are not animated.
			for (int light = 0; light < game.prefs.nextOppStats[stat]; light++) {
				menuScreens.lights[stat].paint(g, MainCanvas.fromFixed(this.playerSlots[1][stat][light].x), MainCanvas.fromFixed(this.playerSlots[1][stat][light].y), menuScreens.lights[0].frameTotal - 1, 20);
			}

			g.drawRect(MainCanvas.fromFixed(this.playerSlots[1][stat][0].x) - 1, MainCanvas.fromFixed(this.playerSlots[1][stat][0].y) - 1, menuScreens.lights[stat].width * 10 + 2,
					menuScreens.lights[stat].height + 2);
			labelY += 15;
		}

		// The training table shows how many trainings were played against the allowance for the
		// current cup.
		if (this.menuId == 5) {
			String string = new StringBuffer().append(MainCanvas.strings[45]).append(game.prefs.playedCount).append('/')
			.append(trainingsPerRound[game.prefs.findMarked(false)]).toString();
			game.fontSmall.drawString(g, string, 120, this.listTop, 17);
		}

	}

	/**
	 * On menus 15 and 16, rows past findStartRow() or with bracket value 0 are locked, and the
	 * newly unlocked row blinks and is then wiped from locked to normal text by the unlock slide.
	 */
	void renderItems (Graphics g)
	{
		/** 绘制子菜单项列表（名称+选中高亮+开关状态） */
		menuScreens.playerIcons.paint(g, 240 - menuScreens.playerIcons.width, 141, 20);

		for (int n = 0; n < this.visibleCount; n++) {
			boolean locked = false;
			boolean blinking = false;

			switch (this.menuId) {
			case 15:
				if (this.overlayActive && game.prefs.newTierUnlocked && n == game.prefs.findStartRow()) {
					blinking = true;
				}

				if (n > game.prefs.findStartRow()) {
					locked = true;
				}
				break;

			case 16:
				if (this.overlayActive && game.prefs.newCupUnlocked[this.cupIndex] && n == game.prefs.findLastMarked(this.cupIndex)) {
					blinking = true;
				}

				if (game.prefs.bracket[this.cupIndex][n] == 0) {
					locked = true;
				}
				break;
			}

			// During phase 0 the new row's icon alternates between the two lock images on even and
			// odd frames.
			if (blinking && this.slidePhase == 0) {
				g.drawImage((game.frameCount & 1) == 0 ? menuScreens.lockedImage : menuScreens.lockImage, MainCanvas.fromFixed(this.itemPositions[n].x) - 3,
						MainCanvas.fromFixed(this.itemPositions[n].y) + 3, 24);
			} else if (n == this.selectedIndex) {
				if (locked) {
					g.drawImage(menuScreens.lockImage, MainCanvas.fromFixed(this.itemPositions[n].x) - 3, MainCanvas.fromFixed(this.itemPositions[n].y) + 3, 24);
				} else {
					g.drawImage(menuScreens.selectImage, MainCanvas.fromFixed(this.itemPositions[n].x) - 9, MainCanvas.fromFixed(this.itemPositions[n].y) + 3, 20);
				}
			} else if (locked) {
				g.drawImage(menuScreens.lockedImage, MainCanvas.fromFixed(this.itemPositions[n].x) - 3, MainCanvas.fromFixed(this.itemPositions[n].y) + 3, 24);
			}

			g.setColor(5592405);

			if (this.variant == 2) {
				for (int n4 = 0; n4 < this.toggleIds.length; n4++) {
					if (this.itemIds[n] == this.toggleIds[n4]) {
						menuScreens.optionSprite.paint(g, MainCanvas.fromFixed(this.itemPositions[n].x) + 3 + 81, MainCanvas.fromFixed(this.itemPositions[n].y), this.isToggleOn(this.itemIds[n]) ? 1 : 0, 20);

						// After a data reset, menu 4 paints a grey block over the last item to
						// hide it; this matches selectNext and selectPrevious skipping it.
						if (this.menuId == 4 && game.dataReset) {
							int textWidth = game.fontSmall.getTextWidth(MainCanvas.strings[11]);
							g.setColor(11184810);
							g.fillRect(MainCanvas.fromFixed(this.itemPositions[this.itemIds.length - 1].x),
									MainCanvas.fromFixed(this.itemPositions[this.itemIds.length - 1].y), textWidth + 5, 12);
						}
						break;
					}
				}
			}

			TextRenderer font = game.fontSmall;

			// Locked rows and a row still waiting to slide use the menu font; the selected open
			// row uses the selected font.
			if (!locked && (!blinking || this.slidePhase != 0)) {
				if (n == this.selectedIndex) {
					font = game.fontSelected;
				}
			} else {
				font = game.fontMenu;
			}

			int textX = MainCanvas.fromFixed(this.itemPositions[n].x) + 3 + 1;
			int textY = MainCanvas.fromFixed(this.itemPositions[n].y) + 6;

			// During the wipe the first slideX pixels show the normal font and the rest of the 96
			// px show the locked font. At slideX 48 each half is 48 px.
			if (this.overlayActive && blinking && this.slidePhase == 1) {
				g.setClip(textX, 0, this.slideX, 302);
			}

			font.drawString(g, MainCanvas.strings[this.itemIds[n]], textX, textY, 6);

			if (this.overlayActive && blinking && this.slidePhase == 1) {
				g.setClip(textX + this.slideX, 0, 96 - this.slideX, 302);
				game.fontMenu.drawString(g, MainCanvas.strings[this.itemIds[n]], textX, textY, 6);
			}

			// Restores the full-screen clip so the wipe clip does not leak into the next row.
			g.setClip(0, 0, 240, 302);
		}

	}

	/**
	 * The bar sits 6 px below the buttons, rounded up to a multiple of 3. The selected label is
	 * centred in it, and arrows appear only when the carousel rotates.
	 */
	void renderNavBar(Graphics g) {
    int barY = 195 + this.menuScreens.buttons.height + 6;
    while (barY % 3 != 0) {
        ++barY;
    }
    g.setColor(5592405);
    g.drawRect(14, barY - 1, 212, this.menuScreens.arrows.height + 3 - 1);
    int labelY = barY + (this.menuScreens.arrows.height - this.game.fontSmall.fontHeight >> 1);
    int centre;
    // With an odd slot count the highlight stays in the middle slot and the items rotate under it;
    // with an even count the highlight follows selectedIndex.
    if ((this.visibleCount & 0x1) != 0x0) {
        centre = this.totalCount >> 1;
    }
    else {
        centre = this.selectedIndex;
    }
    for (int slot = 0; slot < this.visibleCount; ++slot) {
        int item;
        // Example carousel with 11 items, 5 slots and selection 0: slot 0 shows item (11 + 0 + 0 -
        // 2) % 11 = 9 and slot 2 shows item 0.
        if (this.itemIds.length <= this.totalCount) {
            item = slot;
        }
        else {
            item = (this.itemIds.length + slot + this.selectedIndex - (this.visibleCount >> 1)) % this.itemIds.length;
        }
        final boolean done = this.menuId == 5 && this.game.isTrainedGameId(this.itemIds[item]);
        boolean tinted = false;
        int buttonDrop = 6;
        if (slot == centre) {
            final boolean locked = this.menuId == 6 && !this.game.prefs.isUnlocked(this.selectedIndex);
            // The centre button is tinted only when its game is neither trained nor locked. The
            // label uses the menu font when it is not tinted.
            tinted = !done && !locked;
            (!tinted ? this.game.fontMenu : this.game.fontSmall).drawString(g, MainCanvas.strings[this.itemIds[this.selectedIndex]], 120, labelY, 17);
            g.drawImage(this.menuScreens.minigameSelectImage, MainCanvas.fromFixed(this.itemPositions[slot].x) + 1, MainCanvas.fromFixed(this.itemPositions[slot].y) + 1, 20);
            // The centre button is drawn level with the selection image; the other buttons sit 6
            // px lower.
            buttonDrop = 0;
            if (locked) {
                g.drawImage(this.menuScreens.lockImage, MainCanvas.fromFixed(this.itemPositions[slot].x), MainCanvas.fromFixed(this.itemPositions[slot].y), 20);
            }
        }
        if (tinted) {
            this.menuScreens.buttonsTinted.paint(g, MainCanvas.fromFixed(this.itemPositions[slot].x), MainCanvas.fromFixed(this.itemPositions[slot].y) + buttonDrop, this.buttonFrame(this.itemIds[item]), 20);
        }
        else {
            this.menuScreens.buttons.paint(g, MainCanvas.fromFixed(this.itemPositions[slot].x), MainCanvas.fromFixed(this.itemPositions[slot].y) + buttonDrop, this.buttonFrame(this.itemIds[item]), 20);
        }
        if (done) {
            this.menuScreens.lockableCheck.paint(g, MainCanvas.fromFixed(this.itemPositions[slot].x), MainCanvas.fromFixed(this.itemPositions[slot].y) + buttonDrop, 20);
        }
    }
    if (this.itemIds.length > this.totalCount) {
        int arrowX;
        // The left arrow starts after the soft-key width plus 3, rounded up to a multiple of 3;
        // the right arrow is mirrored.
        for (arrowX = this.game.softKeys.width + 3; arrowX % 3 != 0; ++arrowX) {}
        int leftPressed = 0;
        int rightPressed = 0;
        // Arrows show their pressed frame while a matching key is held, but not under an overlay.
        if (!this.overlayActive) {
            if ((this.game.heldKeys & 0x800) != 0x0 || (this.game.heldKeys & 0x8) != 0x0) {
                leftPressed = 1;
            }
            if ((this.game.heldKeys & 0x2000) != 0x0 || (this.game.heldKeys & 0x10) != 0x0) {
                rightPressed = 1;
            }
        }
        this.menuScreens.arrows.paint(g, arrowX, barY, 0, leftPressed, 20);
        this.menuScreens.arrows.paint(g, 240 - arrowX - this.menuScreens.arrows.width, barY, 1, rightPressed, 20);
    }
    // Help screens (variant 1) get no hint box.
    if (this.variant != 1) {
        this.drawHintBox(g, this.selectedIndex, false);
    }
}

	/**
	 * Scrolling text is clipped to the window and shifted up by scrollOffset lines, with the
	 * scroll bar anchored at y 100. Short text is top-aligned on help screens and centred on y 151
	 * elsewhere.
	 */
	void renderTextBody(Graphics g) {
    if (this.maxScroll > 0) {
        g.setClip(0, this.listTop, 240, this.height);
        this.font.drawChars(g, this.wrappedText, 120, this.listTop - this.scrollOffset * this.font.lineSpacing, 17);
        g.setClip(0, 0, 240, 302);
        this.drawScrollBar(g, 100, this.height);
    }
    else if (this.variant == 1) {
        this.font.drawChars(g, this.wrappedText, 120, this.listTop, 17);
    }
    else {
        this.font.drawChars(g, this.wrappedText, 120, 151 - (this.height >> 1), 17);
    }
    if (this.variant == 1) {
        this.renderNavBar(g);
    }
}

	/**
	 * Four level tabs, strings 163 to 166, 18 px apart. The start y is 121 (158 without a nav bar)
	 * rounded down to 120 or 156, and the arrow marker is left off on the results menu 13.
	 */
	void renderTabs(Graphics g) {
    int tabY = 121;
    int tabX = 143;
    if (this.menuId == 6) {
        tabX = 82;
    }
    if (this.variant == 0) {
        tabY += 37;
    }
    while (tabY % 3 != 0) {
        --tabY;
    }
    g.setColor(5592405);
    for (int tab = 0; tab < 4; ++tab) {
        g.drawRect(tabX, tabY, 75, 12);
        if (tab == this.selectedLevel && this.menuId != 13) {
            g.drawImage(this.menuScreens.selectImage, tabX - 9, tabY + 3, 20);
        }
        ((tab == this.selectedLevel) ? this.game.fontSelected : this.game.fontSmall).drawString(g, MainCanvas.strings[163 + tab], tabX + 3 + 1, tabY + 6, 6);
        tabY += 18;
    }
}

	/**
	 * Draws a sixteen-team bracket: teams 0-7 in the left column, 8-15 in the right, with three
	 * rounds of connectors meeting at the central trophy. Team 0's path uses colour 11864065, like
	 * its highlight box.
	 */
	void renderCupDraw(Graphics g) {
    final int n = 9;
    final int n2 = 231;
    // Row height is logo height plus 6, and the box width is two logo widths.
    final int n3 = this.menuScreens.teamLogos.height + 6;
    final int n4 = this.menuScreens.teamLogos.width << 1;
    // Horizontal step per round: the width left after the trophy and both team columns (each 9 px
    // margin plus box), divided over eight steps.
    final int n5 = (240 - this.menuScreens.trophyImage.getWidth() - (n + n4 << 1)) / 8;
    final int n6 = this.listBottom + this.listTop >> 1;
    final int n7 = 8 * n3;
    int n8 = n6 - (n7 >> 1);
    int n9 = n8;
    for (int i = 0; i < 8; ++i) {
        g.setColor(3355443);
        g.drawRect(n, n9, n4, n3);
        g.drawRect(n2 - n4, n9, n4, n3);
        g.setColor(0);
        g.fillRect(n + 1, n9 + 1, n4 - 1, n3 - 1);
        g.fillRect(n2 - n4 + 1, n9 + 1, n4 - 1, n3 - 1);
        final int n10 = n9 + (n3 >> 1);
        final int n11 = n + (n4 >> 1);
        if (this.game.prefs.teamTable[i][1] == 1) {
            this.drawTeamLogo(g, n11, n10, this.game.prefs.teamTable[i][0], i == 0 && this.game.prefs.cupRound == 0);
        }
        final int n12 = 240 - n11;
        if (this.game.prefs.teamTable[i + 8][1] == 1) {
            this.drawTeamLogo(g, n12, n10, this.game.prefs.teamTable[i + 8][0], false);
        }
        n9 += n3;
    }
    g.setColor(11864065);
    g.drawRect(n, n8, n4, n3);
    int n13 = n + n4;
    int n14 = 2;
    int n15 = 1;
    int n16 = 1;
    // Vertical travel of the animated ball for the current round: half a row, doubled for each
    // round played.
    final int n17 = n3 << this.game.prefs.cupRound >> 1;
    int n18 = 0;
    // Each paint grows barFill by 1 px until a full step, then barOffset until the vertical travel
    // is done; barOffset does not move in the final round. n18 marks a frame that is still
    // animating.
    if (this.barFill < n5) {
        this.barFill += 1;
        n18 = 1;
    }
    else if (this.barOffset < n17 && !this.game.isFinalRound()) {
        this.barOffset += 1;
        n18 = 1;
    }
    final TweenPoint[] array = new TweenPoint[16];
    // Three connector rounds: n14 2, 1, 0 gives j steps of 2, 4 and 8 (4, 2 and 1 connectors per
    // side), each joining two blocks of n16 = 1, 2 and 4 teams.
    while (n14 >= 0) {
        final int n19 = n3 << n15;
        int i = n8 + (n19 >> 2);
        for (int j = 0; j < 8; j += 8 >> n14) {
            for (int k = 0; k < 2; ++k) {
                int n20 = 16777215;
                int n21 = 16777215;
                // Connectors of rounds already reached colour each half if any team in its block
                // is still in, and for the current round they record where that team's logo moves
                // to.
                if (this.game.prefs.cupRound >= n15 - 1) {
                    for (int l = j + k * 8, n22 = 0; n22 < 2; ++n22) {
                        for (int n23 = l; n23 < l + n16; ++n23) {
                            if (this.game.prefs.teamTable[n23][1] == 1) {
                                final boolean b = j == 0 && k == 0 && n23 == 0;
                                if (n22 == 0) {
                                    n20 = (b ? 11864065 : 16758547);
                                }
                                else {
                                    n21 = 16758547;
                                }
                                if (this.game.prefs.cupRound == n15) {
                                    int n24;
                                    if (n23 < 8) {
                                        n24 = n13 + n5;
                                    }
                                    else {
                                        n24 = 240 - (n13 + n5);
                                    }
                                    array[n23] = new TweenPoint(n24, i + (n19 >> 2));
                                }
                                else if (b && this.game.prefs.cupRound == 0) {
                                    array[0] = new TweenPoint(n13, i);
                                }
                            }
                        }
                        l += n16;
                    }
                }
                // Only connectors of the round about to be played (cupRound == n15 - 1) animate.
                final boolean b2 = this.game.prefs.cupRound == n15 - 1 && n18 != 0;
                if (k == 0) {
                    this.drawBarLeft(g, n13, i, n5, n19 >> 1, n20, n21, b2);
                }
                else {
                    this.drawBarRight(g, 240 - n13, i, n5, n19 >> 1, n20, n21, b2);
                }
            }
            i += n19;
        }
        --n14;
        ++n15;
        n16 <<= 1;
        n13 += n5;
    }
    g.setColor(3092271);
    g.fillRect(n13, n6 - 1, n5, 1);
    g.fillRect(240 - n13 - n5, n6 - 1, n5, 1);
    g.setColor(2105376);
    g.fillRect(n13, n6 + 2, n5, 2);
    g.fillRect(240 - n13 - n5, n6 + 2, n5, 2);
    final int intValue = ((Integer) this.game.cupQueue.elementAt(1)).intValue();
    // After the loop n15 is 4, so this branch runs once cupRound is 3 or more and the final lines
    // to the trophy are coloured. Element 1 of cupQueue gives the opponent's slot.
    if (this.game.prefs.cupRound >= n15 - 1) {
        g.setColor(11864065);
        g.fillRect(n13, n6, this.barFill, 2);
        array[0] = new TweenPoint(n13, n6);
        array[intValue] = new TweenPoint(240 - n13, n6);
        if (n18 != 0) {
            g.setColor(16777215);
            g.fillRect(n13 + this.barFill, n6, n5 - this.barFill, 2);
            g.setColor(16777215);
            g.fillRect(240 - n13 - n5, n6, n5 - this.barFill, 2);
        }
        g.setColor(16758547);
        g.fillRect(240 - n13 - this.barFill, n6, this.barFill, 2);
    }
    else {
        g.setColor(16777215);
        g.fillRect(n13, n6, n5, 2);
        g.fillRect(240 - n13 - n5, n6, n5, 2);
    }
    // The ball marks team 0's path, offset by barFill across and barOffset down from its last
    // recorded point.
    if (n18 != 0 && array[0] != null) {
        final int n25 = MainCanvas.fromFixed(array[0].y) + this.barOffset;
        final int n26 = MainCanvas.fromFixed(array[0].x) + this.barFill;
        g.setColor(11864065);
        MainCanvas.fillCircle(g, n26, n25, 4);
    }
    // From round 1 on, advanced teams' logos are drawn at their recorded connector ends, and team
    // 0's logo blinks.
    if (this.game.prefs.cupRound > 0) {
        for (int j = 0; j < 16; ++j) {
            if (array[j] != null) {
                final int fromFixed = MainCanvas.fromFixed(array[j].y);
                this.drawTeamLogo(g, MainCanvas.fromFixed(array[j].x), fromFixed, this.game.prefs.teamTable[j][0], j == 0);
            }
        }
    }
    // Anchor 3 (HCENTER|VCENTER) centres the trophy on the bracket middle.
    g.drawImage(this.menuScreens.trophyImage, 120, n6, 3);
    final int n27 = 240 - (n + n4 + n5 * 2 << 1);
    final char[] wrapText = this.game.fontSmall.wrapText(MainCanvas.strings[178 + this.game.prefs.findMarked(false)], n27);
    // The cup name is bottom-anchored, no higher than listTop plus its own height; the round name
    // below is clamped to end by y 285.
    final int n28 = Math.max(this.listTop + this.game.fontSmall.getTextHeight(wrapText), n8);
    this.game.fontSmall.drawChars(g, wrapText, 120, n28, 33);
    final char[] wrapText2 = this.game.fontSmall.wrapText(MainCanvas.strings[182 + this.game.prefs.cupRound], n27);
    final int n29 = Math.min(285 - this.game.fontSmall.getTextHeight(wrapText2), n8 + n7);
    this.game.fontSmall.drawChars(g, wrapText2, 120, n29, 17);
}

	/** 绘制气泡风格的提示文字 */
	void drawBubble (Graphics g, char[] text)
	{
		g.translate(0, 10);
		TextRenderer font = game.fontSmall;
		int bubbleHeight = font.getTextHeight(text) + 6;
		int bubbleBottom = 285 - menuScreens.playerIcons.height;
		int radius = 16;
		g.setColor(5592405);
		g.fillRoundRect(-16, bubbleBottom - bubbleHeight - 6, 234, bubbleHeight + 6, radius, radius);
		g.setColor(0);
		g.fillRoundRect(-16, bubbleBottom - bubbleHeight - 3, 231, bubbleHeight, radius, radius);
		font.drawChars(g, text, 107, bubbleBottom - (bubbleHeight >> 1) - 3, 3);
		g.translate(0, -10);
	}

	/** 绘制底部提示框 */
	void drawHintBox (Graphics g, int index, boolean modeHint)
	{
		if (!this.overlayActive) {
			TextRenderer font = game.fontSmall;
			boolean shown = true;
			char[] hint;

			if (modeHint) {
				hint = font.wrapText(MainCanvas.replaceFormat(MainCanvas.strings[41], MainCanvas.strings[65 + index]), 239);
			} else if (this.menuId == 6 && !game.prefs.isUnlocked(index)) {
				hint = font.wrapText(MainCanvas.replaceFormat(MainCanvas.strings[215], MainCanvas.strings[65 + index]), 239);
			} else {
				shown = false;
				hint = font.wrapText(MainCanvas.strings[199 + index], 239);
			}

			int boxHeight = font.getTextHeight(hint) + 2;
			int boxY = 285 - boxHeight;
			int radius = 16;

			if (shown) {
				g.setColor(5592405);
				// The box is 256 px wide from x -16, so once hintPos reaches 0 its right edge
				// meets the screen edge. Until then the whole box slides in from the left.
				g.fillRoundRect(-16 + MainCanvas.fromFixed(this.hintPos.x), boxY, 256, boxHeight, radius, radius);
				g.setColor(0);
				g.fillRoundRect(-18 + MainCanvas.fromFixed(this.hintPos.x), boxY + 2, 256, boxHeight - 4, radius, radius);
				font.drawChars(g, hint, 119 + MainCanvas.fromFixed(this.hintPos.x), boxY + (boxHeight >> 1), 3);
			}
		}

	}

	/**
	 * Shifts the window left by one, appends the new key and sets the static flag when all six
	 * entries match cheatCode in order.
	 */
	public void checkCheat(int lastKey) {
        for(int i=0; i<cheatCode.length-1; i++) {
            cheatHistory[i] = cheatHistory[i+1];
        }
        cheatHistory[cheatCode.length-1] = lastKey;
        boolean checked = true;
        for(int j=0; j<cheatCode.length; j++) {
            if (!(cheatCode[j] == cheatHistory[j]))
                checked = false;
        }
        if(checked) {
        	System.out.println("cheat activated");
            cheatActivated = true;
        }
    }

	/** 绘制球队徽标（可闪烁高亮） */
	void drawTeamLogo (Graphics g, int x, int y, int frame, boolean highlighted)
	{
		// A highlighted logo is drawn only when frameTime % 1600 is above 700, so it shows for 900
		// ms of every 1600 ms and is framed when shown.
		if (!highlighted || game.frameTime % 1600L > 700L) {
			menuScreens.teamLogos.paint(g, x, y, frame, 3);

			if (highlighted) {
				g.setColor(11864065);
				int w = menuScreens.teamLogos.width;
				int h = menuScreens.teamLogos.height;
				g.drawRect(x - (w >> 1) - 1, y - (h >> 1) - 1, w + 1, h + 1);
			}

		}
	}

	/** 绘制杯赛对阵图左半部分连线 */
	void drawBarLeft(Graphics g, int x, int y, int width, int height, int topColor,
			int bottomColor, boolean animating) {
		int span = height + 2;
		int halfSpan = span >> 1;
		g.setColor(3092271);
		g.fillRect(x, y - 1, width + 1, 2);
		g.fillRect(x, y + height - 1, width + 1, 2);
		g.fillRect(x + width - 2, y - 1, 3, span + 1);
		g.setColor(2105376);
		g.fillRect(x, y + 2, width, 2);
		g.fillRect(x, y + height + 2, width, 2);
		// While animating, the horizontals fill left to right by barFill. Once full, the top
		// vertical grows down by barOffset and the bottom vertical grows up from y + span, and
		// unfilled parts are drawn white.
		if (animating) {
			g.setColor(topColor);
			g.fillRect(x, y, this.barFill, 2);
			if (this.barFill < width) {
				g.setColor(16777215);
				g.fillRect(x + this.barFill, y, width - this.barFill, 2);
				g.fillRect(x + width - 2, y, 2, halfSpan);
			} else {
				g.fillRect(x + width - 2, y, 2, this.barOffset);
				g.setColor(16777215);
				g.fillRect(x + width - 2, y + this.barOffset, 2, halfSpan
						- this.barOffset);
			}
			g.setColor(bottomColor);
			g.fillRect(x, y + height, this.barFill, 2);
			if (this.barFill < width) {
				g.setColor(16777215);
				g.fillRect(x + this.barFill, y + height, width - this.barFill, 2);
				g.fillRect(x + width - 2, y + halfSpan, 2, halfSpan);
			} else {
				g.setColor(16777215);
				g.fillRect(x + width - 2, y + halfSpan, 2, halfSpan - this.barOffset);
				g.setColor(bottomColor);
				g.fillRect(x + width - 2, y + span - this.barOffset, 2,
						this.barOffset);
			}
		} else {
			g.setColor(topColor);
			g.fillRect(x, y, width, 2);
			g.fillRect(x + width - 2, y, 2, halfSpan);
			g.setColor(bottomColor);
			g.fillRect(x, y + height, width, 2);
			g.fillRect(x + width - 2, y + halfSpan, 2, halfSpan);
		}
	}

	/** 绘制杯赛对阵图右半部分连线 */
	void drawBarRight(Graphics g, int x, int y, int width, int height, int topColor,
			int bottomColor, boolean animating) {
		// Mirror of drawBarLeft: x is the right end, lines run to x - width, the vertical is at
		// the left end, and filling goes right to left.
		int n = x - width;
		int n2 = height + 2;
		int n3 = n2 >> 1;
		g.setColor(3092271);
		g.fillRect(n, y - 1, width, 2);
		g.fillRect(n, y + height - 1, width, 2);
		g.fillRect(n + 2, y, 1, height);
		g.setColor(2105376);
		g.fillRect(n, y + 2, width, 2);
		g.fillRect(n, y + n2, width, 2);
		if (animating) {
			g.setColor(topColor);
			g.fillRect(n + width - this.barFill, y, this.barFill, 2);
			if (this.barFill < width) {
				g.setColor(16777215);
				g.fillRect(n, y, width - this.barFill, 2);
				g.fillRect(n, y, 2, n3);
			} else {
				g.fillRect(n, y, 2, this.barOffset);
				g.setColor(16777215);
				g.fillRect(n, y + this.barOffset, 2, n3 - this.barOffset);
			}
			g.setColor(bottomColor);
			g.fillRect(n + width - this.barFill, y + height, this.barFill, 2);
			if (this.barFill < width) {
				g.setColor(16777215);
				g.fillRect(n, y + height, width - this.barFill, 2);
				g.fillRect(n, y + n3, 2, n3);
			} else {
				g.fillRect(n, y + n2 - this.barOffset, 2, this.barOffset);
				g.setColor(16777215);
				g.fillRect(n, y + n3, 2, n3 - this.barOffset);
			}
		} else {
			g.setColor(topColor);
			g.fillRect(n, y, width, 2);
			g.fillRect(n, y, 2, n3);
			g.setColor(bottomColor);
			g.fillRect(n, y + height, width, 2);
			g.fillRect(n, y + n3, 2, n3);
		}
	}

	/** 绘制滚动条 */
	void drawScrollBar(Graphics g, int y, int length) {
		// The thumb takes length / (maxScroll + 1) pixels, and leftover pixels are split above and
		// below the track. Example: length 182, maxScroll 5 gives a 30 px thumb, a 180 px track
		// starting 1 px below y, and 30 px of travel per step.
		int barX = 229;
		int barWidth = 8;
		int thumbHeight = length / (this.maxScroll + 1);
		int barY = length - thumbHeight * (this.maxScroll + 1);
		int barHeight = length - barY;
		barY = y + (barY >> 1);
		g.setColor(16777215);
		g.fillRect(barX, barY, barWidth, barHeight);
		g.setColor(0);
		g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
		g.setColor(16777215);
		g.fillRect(barX, barY + thumbHeight * this.scrollOffset, barWidth, thumbHeight);
	}

	/**
	 * Items 65 to 73 map to frames 0 to 8, and 54 and 74 share frame 9. Any unlisted id falls back
	 * to frame 0.
	 */
	int buttonFrame(int itemId) {
		// 菜单项 id 到图标帧
		switch (itemId) {
		case 54:
		case 74:
			return 9;

		case 55:
			return 10;

		case 65:
			return 0;

		case 66:
			return 1;

		case 67:
			return 2;

		case 68:
			return 3;

		case 69:
			return 4;

		case 70:
			return 5;

		case 71:
			return 6;

		case 72:
			return 7;

		case 73:
			return 8;
		}

		return 0;
	}

	/**
	 * Items 65 to 73 take help strings 16 to 24, and 54 and 55 take 35 and 36; any other item uses
	 * its own name string. updateLabel then recomputes the scroll window.
	 */
	void updateHelpText() {
		// 根据当前选中项更新说明文本
		String string;

		switch (this.itemIds[this.selectedIndex]) {
		case 54:
			string = MainCanvas.strings[35];
			break;

		case 55:
			string = MainCanvas.strings[36];
			break;

		case 65:
			string = MainCanvas.strings[16];
			break;

		case 66:
			string = MainCanvas.strings[17];
			break;

		case 67:
			string = MainCanvas.strings[18];
			break;

		case 68:
			string = MainCanvas.strings[19];
			break;

		case 69:
			string = MainCanvas.strings[20];
			break;

		case 70:
			string = MainCanvas.strings[21];
			break;

		case 71:
			string = MainCanvas.strings[22];
			break;

		case 72:
			string = MainCanvas.strings[23];
			break;

		case 73:
			string = MainCanvas.strings[24];
			break;

		default:
			string = MainCanvas.strings[this.itemIds[this.selectedIndex]];
		}

		this.wrappedText = this.font.wrapText(string, 215);
		this.updateLabel();
	}

	/**
	 * Only items 46, 48 and 177 have hints; any other item gives an empty bubble. No updateLabel
	 * call is needed, because drawBubble sizes itself from the text.
	 */
	void updateHintLabel() {
		// 根据当前选中项更新提示文本
		String string = "";

		switch (this.itemIds[this.selectedIndex]) {
		case 46:
			string = MainCanvas.strings[38];
			break;

		case 48:
			string = MainCanvas.strings[39];
			break;

		case 177:
			string = MainCanvas.strings[37];
			break;
		}

		this.wrappedText = this.font.wrapText(string, 215);
	}

	/** 判断指定开关项是否已开启（声音、震动） */
	boolean isToggleOn(short itemId) {
		switch (itemId) {
		case 9:
			return game.prefs.soundOn;

		case 10:
			return game.prefs.vibrateOn;
		}

		return false;
	}
}
