/*
 * Runs a football stadium scene: it loads the stands, adverts, grass, goal and HUD art, draws them
 * scrolled by a fixed-point camera, and animates crowd flags, streamers and rolling adverts. It
 * also shows fan speech, clamps the ball inside the goal, places it relative to a worker, and
 * shows end-of-round results that update scores and player stats. elapsedMs is the shared clock
 * for blinking, advert rolls, crowd animation and cheer timing. cameraPos and cameraPoint together
 * set the scroll of every layer. The loading methods must run before painting, because painting
 * reads the images, sprites and camera bodies they create.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class StadiumScene
  implements LookupTables
{
  public static final int laneZero = MainCanvas.fromFixed(distanceToLane(0));
  final int horizonY = MainCanvas.fromFixed(distanceToLane(100));
  final int adOffset = 20;
  final int phaseNone = 0;
  final int phaseOne = 1;
  final int frameLimit = 5;
  final int phaseThree = 3;
  final int phaseSix = 6;
  final int ticksPerSecond = 1000;
  final int maxFans = 5;
  final int signIntervalMs = 5000;
  /**
   * cameraPos holds fixed-point coordinates; painting subtracts fromFixed of its y, and of its x
   * for most layers.
   */
  MainCanvas game;
  TweenPoint cameraPos;
  int state;
  int totalScore;
  int ballIndex;
  int ballSlots;
  int frameTick;
  byte leftSoftKey;
  byte rightSoftKey;
  /**
   * Scene clock in milliseconds; the blink, advert, cheer and crowd-frame timers all compare
   * against it.
   */
  long elapsedMs;
  long startMs;
  long lastTickMs;
  /**
   * Zero or less means no cheer deadline has been set yet; checkCrowdTrigger sets one on its first
   * call.
   */
  long nextCheerMs;
  boolean flashOn;
  /**
   * The score digits alternate fonts while elapsedMs is below this value; startBlink sets it one
   * second ahead.
   */
  long blinkUntilMs;
  boolean blinkState;
  boolean isHost;
  boolean showBall;
  boolean showBanner;
  boolean bannerDone;
  /**
   * When true, pauseScene hid the HUD message, and resumeScene must restore savedScreen and
   * savedMode.
   */
  boolean savedState;
  char[] savedScreen;
  int savedMode;
  int bonusTier;
  /**
   * The score banner is clipped to the band from panelWidth to panelTarget, so growing panelTarget
   * reveals it from left to right.
   */
  int panelWidth;
  int panelTarget;
  Sprite grassLayer;
  Image goalImage;
  Image goalShadowImage;
  Image stadiumTopImage;
  Image crowdImage;
  TiledSprite stadiumLayer;
  TiledSprite advertLayer;
  long nextAdvertMs;
  int advertOffset;
  PackedImage fanSignSprite;
  Image hudImage;
  Image hudBlinkImage;
  Image hudBallImage;
  PackedImage hudBallSprite;
  PackedImage hudBallBounce;
  int ballBounceFrame;
  PackedImage fanStreamer;
  PackedImage flagWave;
  String timeText;
  int hudHeight;
  int ballSlotWidth;
  int rewardLevel;
  /**
   * applyScroll resets layer velocities only when scrollTarget differs from scrollApplied, so
   * repeated calls with the same target are cheap.
   */
  int scrollTarget;
  int scrollApplied;
  PackedImage grumbleSprite;
  PackedImage successRingSprite;
  PackedImage fireSprite;
  /**
   * Crowd flags and streamers now on screen; flagCount counts how many of them are flags, capped
   * at three by updateCrowd.
   */
  Vector activeSprites = new Vector();
  int flagCount;
  /**
   * Zero means no flag burst is running; any other value makes updateCrowd call spawnFlagPair on
   * each update.
   */
  int spawnTimer;
  Body3D cameraPoint;
  /**
   * Five scroll bodies; applyScroll gives index 0 the slowest velocity and the camera follows it.
   */
  Body3D[] parallaxPoints = new Body3D[5];
  Vector speechBubbles = new Vector();
  TextRenderer smallFont;
  TextRenderer blinkFont;
  TextRenderer hudFont;
  boolean hintShown;
  int[] tutorialTexts;
  int tutorialPage;

  // Converts a fixed-point lane distance back to a screen depth on the tilted pitch.
  public static int laneToDistance(int lane) { return 302 - MainCanvas.fromFixed(MainCanvas.mulFixedInt(MainCanvas.sinFixed(16), lane)); }

  // Converts a screen depth into a fixed-point lane distance on the tilted pitch.
  public static int distanceToLane(int distance) {
    // Height above the screen bottom (302 minus the distance) divided by the fixed sine of 16, so
    // lines nearer the top give larger depths.
    return MainCanvas.divFixed(MainCanvas.toFixed(302 - distance), MainCanvas.sinFixed(16));
  }

  /**
   * Takes its argument as a height above the screen bottom: 302 minus it, then distanceToLane,
   * yields toFixed(lane) divided by the sine.
   */
  public static int laneToRawDistance(int lane) {
    return distanceToLane(302 - lane);
  }

  /**
   * Copies the reward level from the game and clears the game's slide banner and mode hint so
   * state from an earlier round does not show. The soft keys are set only on the scene here;
   * setSoftKeys is the way to update the game's copies as well.
   */
  StadiumScene(MainCanvas game, boolean isHost) {
    this.game = game;
    this.isHost = isHost;
    this.rewardLevel = game.rewardLevel;
    this.elapsedMs = 0L;
    this.lastTickMs = -1L;
    this.cameraPos = new TweenPoint(0, 0);
    this.leftSoftKey = 2;
    this.rightSoftKey = 7;
    resetPanelPosition();
    this.showBall = false;
    this.showBanner = true;
    game.showModeHint = false;
    this.bannerDone = false;
    this.flashOn = false;
    game.slideBanner = null;
  }

  void init() {
  }

  void paintLayer(Graphics graphics) {
  }

  void updateLayer(int keys, int dir, long frameMs) {
  }

  /**
   * First call arms a 3.5-second deadline and shows a random cheer hint. Later calls wait until
   * the deadline has passed with bannerDone set, or until a key in mask 0x1020 is pressed. The
   * first such call snaps the HUD panel to x 239; the next one sets bannerDone and returns true.
   * So a trigger needs two calls, and the panel is always fully out before true is returned.
   */
  boolean checkCrowdTrigger(int keys) {
    if (this.nextCheerMs <= 0L) {
      this.nextCheerMs = (this.elapsedMs + 3500L);

      showCheerHint();
    }
    else if (((this.nextCheerMs < this.elapsedMs) && (this.bannerDone)) || ((keys & 0x1020) != 0))
    {
      if (game.hud.panelX < 239) {
        game.hud.panelX = 239;
      } else {
        this.bannerDone = true;
        return true;
      }
    }
    return false;
  }

  /**
   * Pauses only when isReady allows it. The state is saved before the pause menu opens so
   * resumeScene can undo each step: the game state, sound and any visible HUD message with its
   * mode.
   */
  void pauseScene() {
    if (!isReady()) return;

    game.scenePaused = true;
    game.previousState = game.state;
    if (game.prefs.soundOn) {
      game.stop();
    }
    if (game.hud.visible) {
      this.savedState = true;
      this.savedScreen = game.hud.wrappedText;
      this.savedMode = game.hud.state;
      game.hud.hide();
    }
    game.menuScreen.openMenu(8);
  }

  /**
   * Undoes pauseScene in reverse. It closes the menu, restores the state and clears previousState
   * to -1. A HUD message comes back only if pauseScene saved one, and the flag is then cleared so
   * it is not restored twice.
   */
  void resumeScene() {
    game.scenePaused = false;
    game.menuScreen.back();
    game.state = game.previousState;
    game.previousState = -1;
    if (this.savedState) {
      game.hud.show();
      game.hud.wrappedText = this.savedScreen;
      game.hud.state = this.savedMode;
      this.savedState = false;
    }
  }

  /**
   * Ends a round. The HUD is hidden and sound stops in every mode, but mode 9 returns before any
   * score is stored or prefs are saved. The host records the played mode, stores the score and may
   * unlock the mode, then shows a result menu with the bonus tier. A non-host goes back, reopens
   * menu 6 on the current mode, and shows the same result text with no bonus.
   */
  void offerRetry() {
    game.hud.hide();
    game.stop();
    if (game.mode == 9)
      return;
    int textIndex;
    MenuScreen menu;
    if (this.isHost) {
      game.prefs.playedModes[game.prefs.playedCount] = game.mode;
      game.prefs.playedCount += 1;

      textIndex = 81;
      // Text 82 replaces 81 when insertScore accepts the score, meaning any result other than -1.
      if (game.prefs.insertScore(this.totalScore, game.mode, this.rewardLevel) != -1) {
        textIndex = 82;
      }
      // Reaching the first threshold in the mode's limitPairs row unlocks the mode; the unlock
      // result becomes the next mode hint.
      if (this.totalScore >= limitPairs[game.mode][0]) {
        game.showModeHint = game.prefs.unlock(game.mode);
      }

      menu = new MenuScreen(game, (short)48, 13, new short[] { 44 }, (byte)1, (byte)7, 3, 0);

      menu.wrappedText = menu.font.wrapText(new StringBuffer().append(MainCanvas.strings[textIndex]).append(this.totalScore).toString(), 215);
      menu.bonusLevel = this.bonusTier;
      game.menuScreen.showMenu(menu, true);
      game.menuScreen.currentMenu.selectedLevel = this.rewardLevel;
    } else {
      textIndex = 81;
      if (game.prefs.insertScore(this.totalScore, game.mode, this.rewardLevel) != -1) {
        textIndex = 82;
      }
      game.menuScreen.back();
      game.menuScreen.openMenu(6);
      game.menuScreen.currentMenu.selectedIndex = game.mode;
      game.menuScreen.currentMenu.selectedLevel = this.rewardLevel;

      menu = new MenuScreen(game, (short)48, 13, new short[] { 44 }, (byte)1, (byte)7, 3, 0);

      menu.wrappedText = menu.font.wrapText(new StringBuffer().append(MainCanvas.strings[textIndex]).append(this.totalScore).toString(), 215);

      menu.bonusLevel = 0;
      game.menuScreen.showMenu(menu, true);
      game.menuScreen.currentMenu.selectedLevel = this.rewardLevel;
    }

    // Both branches persist prefs here, so the played-mode record and any new score survive.
    game.prefs.savePrefs();
  }

  void showCheerHint() {
    // Math.abs of nextInt() % 3 gives 0, 1 or 2, which picks one of three consecutive hint strings
    // starting at 263.
    int abs = Math.abs(game.random.nextInt() % 3);
    game.hud.showMessageWithValue(MainCanvas.strings[(263 + abs)], 263 + abs);
  }

  /**
   * Picks one of three strings at 257 when the score reached the mode's first threshold, otherwise
   * one at 260. It then works out the bonus tier and sets the soft keys for the result screen.
   */
  void showCrowdReaction() {
    int abs = Math.abs(game.random.nextInt() % 3);
    if (this.totalScore >= limitPairs[game.mode][0])
      game.hud.showMessageWithValue(MainCanvas.strings[(257 + abs)], 257 + abs);
    else {
      game.hud.showMessageWithValue(MainCanvas.strings[(260 + abs)], 260 + abs);
    }
    computeBonusTier();

    setSoftKeys((byte)1, (byte)7);
  }

  /**
   * Only the host earns a tier: 2 at the second threshold, 1 at the first, otherwise 0. The tier
   * is capped so the team stat at limitPairs[mode][2] never goes above 10. For example, with the
   * stat at 9 a tier of 2 becomes min(2, 1) = 1, and a stat already at 10 adds 0.
   */
  void computeBonusTier() {
    int index = limitPairs[game.mode][2];
    this.bonusTier = 0;
    if (this.isHost) {
      if (this.totalScore >= limitPairs[game.mode][1])
        this.bonusTier = 2;
      else if (this.totalScore >= limitPairs[game.mode][0]) {
        this.bonusTier = 1;
      }

      this.bonusTier = Math.min(this.bonusTier, 10 - game.playerTeam.values[index]);

      game.playerTeam.add(index, this.bonusTier);
    }
  }

  void resetPanelPosition() {
    this.panelTarget = 1;
    this.panelWidth = 1;
  }

  /**
   * Each paint widens the reveal by 30 pixels up to 239. Starting from 1 it goes 31, 61 and so on
   * to 211, then 241 is capped to 239, so the banner is fully shown after eight paints.
   */
  void paintScoreBanner(Graphics graphics) {
    game.leftSoftKey = 8;
    if (this.panelTarget < 239) {
      this.panelTarget += 30;
      this.panelTarget = Math.min(this.panelTarget, 239);
    }

    int panelW = this.panelTarget - this.panelWidth;
    graphics.setClip(this.panelWidth, 0, panelW, 302);

    String text = new StringBuffer().append(MainCanvas.strings[83]).append("|").toString();
    if (this.showBanner) {
      text = new StringBuffer().append(text).append(MainCanvas.strings[61]).append("|").toString();
    }

    String bonus = "";

    if (this.bonusTier == 2)
      bonus = new StringBuffer().append("|+2 ").append(MainCanvas.strings[(78 + limitPairs[game.mode][2])]).append("!").toString();
    else if (this.bonusTier == 1) {
      bonus = new StringBuffer().append("|+1 ").append(MainCanvas.strings[(78 + limitPairs[game.mode][2])]).append("!").toString();
    }

    // Wrapped to 224 pixels. The bonus line appears only for tiers 1 and 2 and names the stat that
    // was raised.
    char[] chars = game.fontSmall.wrapText(new StringBuffer().append(text).append(MainCanvas.strings[85]).append(": ").append(this.totalScore).append(bonus).toString(), 224);

    // The text height plus 14 pixels of padding; the text is drawn 7 pixels below the panel top.
    int h = game.fontSmall.getTextHeight(chars) + 6 + 8;

    // Shifts bind looser than plus and minus, so the whole sum is halved. The panel centres midway
    // between the HUD's bottom and 285 minus the HUD panel height.
    int y = 285 - game.hud.panelHeight + this.hudHeight >> 1;
    game.fillRoundPanel(graphics, this.panelWidth, y - (h >> 1), panelW, h);

    game.fontSmall.drawChars(graphics, chars, 120, y - (h >> 1) + 4 + 3, 17);

    // Resets the clip to the full 240x302 screen so later painting is not confined to the banner
    // band.
    graphics.setClip(0, 0, 240, 302);
    // hintShown makes the banner sound play once per scene, not on every paint.
    if (!this.hintShown) {
      game.playSoundIfChanged(7);
      this.hintShown = true;
    }
  }

  void loadAssets(int value) {
    game.finishLoading();
  }

  /**
   * Loads the stand, crowd, advert, flag and streamer art, then the grass rows, then resets the
   * camera bodies. pumpLoadingFrame is called between loads so the loading screen keeps moving.
   * Goal images load only when loadGoal is true. paintPitchLines, paintGoal and keepActorOnScreen
   * read goalImage, so they need a scene loaded with it.
   */
  void loadStadiumAssets(boolean loadGoal, int grassRows)
  {
    if (loadGoal) {
      this.goalImage = MainCanvas.createImage("goal");
      this.goalShadowImage = MainCanvas.createImage("goal_shadow");
    }

    game.pumpLoadingFrame();

    this.stadiumTopImage = MainCanvas.createImage("stadium_top");
    game.pumpLoadingFrame();
    this.crowdImage = MainCanvas.createImage("crowd");
    game.pumpLoadingFrame();

    this.stadiumLayer = new TiledSprite("stadium", 2, 1);
    this.stadiumLayer.loopMode = 3;
    this.stadiumLayer.frameDelay = 750;
    game.pumpLoadingFrame();

    this.advertLayer = new TiledSprite("wallAdverts", 1, 3);
    game.pumpLoadingFrame();

    // The fan sign is the per-letter sprite that showSpeechAt copies; it is loaded only when the
    // speech layer is on.
    if (hasSpeechLayer()) {
      this.fanSignSprite = new PackedImage("fan_sign");
      this.fanSignSprite.frameDelay = 30;
      this.fanSignSprite.loopMode = 3;
      this.fanSignSprite.repeatsLeft = 2;
      game.pumpLoadingFrame();
    }

    this.flagWave = new PackedImage("flag_wave");
    this.flagWave.loopMode = 1;
    this.flagWave.frameDelay = 150;
    this.flagWave.repeatsLeft = 1;
    game.pumpLoadingFrame();

    this.fanStreamer = new PackedImage("fan_streamer");
    this.fanStreamer.loopMode = 1;
    this.fanStreamer.frameDelay = 150;
    this.fanStreamer.repeatsLeft = 1;

    loadGrassLayer(grassRows);
    resetCamera();
  }

  void loadGrassLayer(int rows) {
    this.grassLayer = new TiledSprite("grass_tiles", 1, rows);
    game.pumpLoadingFrame();
  }

  /**
   * Each row of the mode's playerSpriteSets table holds group, kind, row, column, frame and flag.
   * The cache index is row * 8 + column, and a sprite is loaded only if that slot is still null,
   * so sprites shared with an earlier mode are not reloaded. After the effect sprites, the mode
   * picks the HUD player strip; any mode not listed in the switch keeps strip 0.
   */
  void loadSpriteSets() {
    int length = playerSpriteSets[game.mode].length;

    System.out.println("comiiingggggg hereeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
    for (int i = 0; i < length; i++) {
      int group = playerSpriteSets[game.mode][i][0];
      int kind = playerSpriteSets[game.mode][i][1];
      int row = playerSpriteSets[game.mode][i][2];
      int col = playerSpriteSets[game.mode][i][3];
      int frame = playerSpriteSets[game.mode][i][4];
      int flag = playerSpriteSets[game.mode][i][5];

      if (game.playerSprites[group][(row * 8 + col)][frame] == null) {
        game.loadPlayerSprite(group, kind, row, col, flag, frame);
        game.pumpLoadingFrame();
      }
    }

    loadEffectSprites();

    int index = 0;
    switch (game.mode) {
    case 0:
    case 5:
      index = 0;
      break;
    case 1:
    case 2:
    case 8:
      index = 3;
      break;
    case 3:
      index = 1;
      break;
    case 4:
    case 6:
      index = 2;
      break;
    case 7:
      index = 4;
      break;
    }

    game.hud.setPlayerStrip(index);
  }

  /**
   * The three effect sprites start hidden, so nothing shows until the game makes them visible.
   */
  void loadEffectSprites()
  {
    this.grumbleSprite = new PackedImage("grumble_fail");
    this.grumbleSprite.visible = false;
    game.pumpLoadingFrame();
    this.successRingSprite = new PackedImage("success_ring");
    this.successRingSprite.visible = false;
    game.pumpLoadingFrame();
    this.fireSprite = new PackedImage("fire");
    this.fireSprite.visible = false;
  }

  /**
   * Loads the bouncing HUD ball twice from the same art, the second copy with palette 4; painting
   * uses the first. The outline's width sets the spacing of the ball slots. The hud image's height
   * is stored in hudHeight, which sets where the banner and result panel centre.
   */
  void initHud(boolean showBall) {
    this.hudBallSprite = new PackedImage("hudballbounce");
    this.hudBallBounce = new PackedImage("hudballbounce", game.loadPalette(4));
    this.hudBallImage = MainCanvas.createImage("hud_ball_outline");
    this.ballSlotWidth = this.hudBallImage.getWidth();
    game.pumpLoadingFrame();

    this.smallFont = new TextRenderer(1, 1);
    game.pumpLoadingFrame();
    this.hudImage = MainCanvas.createImage("hud");
    this.hudBlinkImage = MainCanvas.createImage("hud_blink");
    this.hudHeight = this.hudImage.getHeight();

    if (this.hudFont != null) this.hudFont = null;
    if (this.blinkFont != null) this.blinkFont = null;

    this.hudFont = new TextRenderer(1, 8);
    this.blinkFont = new TextRenderer(1, 9);

    this.showBall = showBall;
    game.ensureFonts();
  }

  /**
   * Anchor 20 is Graphics.TOP | LEFT. The blink variant is drawn while paintTimeOrBalls has set
   * flashOn for a low time value. When there is no speech layer, speech is drawn over the HUD;
   * otherwise paintBackdrop draws it behind the crowd.
   */
  void paintHud(Graphics graphics) {
    if (this.flashOn)
      graphics.drawImage(this.hudBlinkImage, 0, 0, 20);
    else {
      graphics.drawImage(this.hudImage, 0, 0, 20);
    }

    paintTimeOrBalls(graphics);
    paintTotalScore(graphics);
    if (!hasSpeechLayer())
      paintSpeech(graphics);
  }

  /**
   * In ball mode, each slot centre is 8 pixels in, plus whole slot widths, plus half a slot; with
   * a 14-pixel outline, slot 0 is at 15 and slot 1 at 29. Earlier slots show the outline, the
   * current slot plays the bounce one frame per paint until its last frame, and later slots show
   * that last frame. Otherwise the time is drawn, zero-padded to two digits.
   */
  void paintTimeOrBalls(Graphics graphics)
  {
    int digitW = this.smallFont.getTextWidth("0") + 1;
    if (this.showBall) {
      for (int slot = 0; slot < this.ballSlots; slot++) {
        int x = 7 + this.ballSlotWidth * slot + 1 + (this.ballSlotWidth >> 1);
        PackedImage ball = (PackedImage)this.hudBallSprite.self();
        if (slot < this.ballIndex) {
          graphics.drawImage(this.hudBallImage, x, 10, 3);
        }
        if (slot == this.ballIndex) {
          ball.paint(graphics, x, 10, this.ballBounceFrame, 3);
          if (this.ballBounceFrame < ball.frameTotal - 1)
            this.ballBounceFrame += 1;
        }
        else if (slot > this.ballIndex) {
          ball.paint(graphics, x, 10, ball.frameTotal - 1, 3);
        }
      }
      return;
    }
    if (this.timeText.length() < 2) {
      this.timeText = new StringBuffer().append("0").append(this.timeText).toString();
    }

    int labelX = 7;
    int labelY = 10;
    this.smallFont.drawString(graphics, MainCanvas.strings[84], labelX, labelY, 6);
    // Digits start one digit width after the end of the label, and each digit is placed a further
    // (i + 1) widths along.
    int digitStart = labelX + (this.smallFont.getTextWidth(MainCanvas.strings[84]) + digitW);

    char[] chars = this.timeText.toCharArray();

    int blink = 0;
    this.flashOn = false;

    // Low values (1..5) blink four times per second.
    if ((Integer.parseInt(this.timeText) != 0) && (Integer.parseInt(this.timeText) <= 5)) {
      // elapsedMs % 1000 / 250 gives 0 to 3 over each second, and % 2 turns that into on, off, on,
      // off. For example, 1300 ms gives 300 / 250 = 1, so the digits are hidden and the blink HUD
      // is shown.
      blink = (int)this.elapsedMs % 1000 / 250 % 2;
      if (blink != 0) this.flashOn = true;
    }

    for (int i = 0; i < chars.length; i++) {
      // A time of 0 also takes this branch, but blink stays 0, so "00" is drawn steadily in the
      // HUD font.
      if (Integer.parseInt(this.timeText) <= 5) {
        if (blink != 0) continue;
        this.hudFont.drawChar(graphics, chars[i], digitStart + (i + 1) * digitW, 10, 10); continue;
      }

      this.smallFont.drawChar(graphics, chars[i], digitStart + (i + 1) * digitW, 10, 10);
    }
  }

  /**
   * Right-aligns the score so its last digit sits at x 225. With two digits and a 6-pixel width
   * the digits go at 225 - 12 + 6 = 219 and 225. During a blink window the font alternates on each
   * paint, because blinkState flips once per call.
   */
  void paintTotalScore(Graphics graphics)
  {
    int digitW = this.smallFont.getTextWidth("0") + 1;

    int labelX = 225;

    int labelY = 10;
    char[] chars = Integer.toString(this.totalScore).toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      if ((this.blinkUntilMs > this.elapsedMs) && (this.blinkState))
        this.blinkFont.drawChar(graphics, chars[i], 225 - length * digitW + (i + 1) * digitW, 10, 10);
      else
        this.smallFont.drawChar(graphics, chars[i], 225 - length * digitW + (i + 1) * digitW, 10, 10);
    }
    if (this.blinkUntilMs > this.elapsedMs)
      this.blinkState = (!this.blinkState);
  }

  void startBlink()
  {
    this.blinkUntilMs = (this.elapsedMs + 1000L);
  }

  void resetBallBounce() {
    this.ballBounceFrame = 0;
  }

  void paintStadium(Graphics graphics) {
    paintGrass(graphics, paintBackdrop(graphics));
  }

  /**
   * Stacks from top to bottom: the stand top at minus the camera y, then the animated stand layer,
   * then crowd sprites and speech. The crowd image is drawn with its bottom on the stand layer's
   * bottom, so it covers sprites and speech placed there. Last comes the advert strip. The return
   * value is the y just below the adverts, where the grass starts. The x offset subtracts
   * cameraPos from cameraPoint, so the stands scroll differently from the grass.
   */
  int paintBackdrop(Graphics graphics) {
    int top = -MainCanvas.fromFixed(this.cameraPos.y);
    int offsetX = this.cameraPoint.x - this.cameraPos.x;

    paintTiledImageAt(graphics, this.stadiumTopImage, offsetX, top);
    int midY = top + this.stadiumTopImage.getHeight();

    paintTiledSprite(graphics, this.stadiumLayer, offsetX, midY);
    int bottomY = midY + this.stadiumLayer.getHeight();

    updateSprites(graphics);
    if (hasSpeechLayer()) {
      paintSpeech(graphics);
    }

    paintTiledImageAt(graphics, this.crowdImage, offsetX, bottomY - this.crowdImage.getHeight());

    paintAdvert(graphics, offsetX, bottomY);
    return bottomY + this.advertLayer.height;
  }

  void updateSprites(Graphics graphics) {
    // Runs from last to first so removing an element does not skip the next one. Each sprite is
    // given the camera point's speed, so it drifts with the stands.
    for (int i = this.activeSprites.size() - 1; i >= 0; i--) {
      PackedImage sprite = (PackedImage)this.activeSprites.elementAt(i);
      sprite.paint(graphics, MainCanvas.fromFixed(sprite.position.x) - MainCanvas.fromFixed(this.cameraPos.x), MainCanvas.fromFixed(sprite.position.y) - MainCanvas.fromFixed(this.cameraPos.y), 33);

      sprite.position.setVelocity(MainCanvas.fromFixed(this.cameraPoint.vx), 0, 0);

      // Sprites are removed once their animation has played to the last frame.
      if (sprite.frame == sprite.frameTotal - 1) {
        // Flags are told apart from streamers only by frame count. flagCount stays right only
        // while the flag and streamer animations have different frame totals.
        if (sprite.frameTotal == this.flagWave.frameTotal) this.flagCount -= 1;
        this.activeSprites.removeElementAt(i);
      }
    }
  }

  /**
   * Each call advances spawnTimer. At 3, 6, 9, 12 and 15 it places a streamer in the upper half of
   * the crowd band and a flag in the lower half. Each pair falls in a 40-pixel column: timer 3
   * gives x 40 to 79, and timer 15 gives 200 to 239. The timer passes 18 and is reset to 0 on the
   * call after, which stops updateCrowd from calling this method.
   */
  void spawnFlagPair() {
    this.spawnTimer += 1;
    if ((this.spawnTimer < 18) && (this.spawnTimer % 3 == 0)) {
      int top = this.stadiumTopImage.getHeight() + this.stadiumLayer.getHeight() - 3;

      int midLine = top;
      int crowdTop = top - this.crowdImage.getHeight();

      int x1 = Math.abs(game.random.nextInt()) % 40 + 40 * (this.spawnTimer / 3);
      int max = Math.max(this.flagWave.height, this.fanStreamer.height);
      // The modulo binds before the shift, so a random number below the band's free height is
      // halved. The crowd image must be taller than the taller sprite, or that height is zero or
      // negative.
      int y1 = crowdTop + (Math.abs(game.random.nextInt()) % (top - crowdTop - max) >> 1);

      Body3D pos1 = new Body3D(x1, y1, 0);
      Sprite streamer = (PackedImage)this.fanStreamer.self();
      streamer.position = new Body3D(pos1);
      this.activeSprites.addElement(streamer);

      int x2 = Math.abs(game.random.nextInt()) % 40 + 40 * (this.spawnTimer / 3);
      int y2 = top - (Math.abs(game.random.nextInt()) % (top - crowdTop - max) >> 1);

      Body3D pos2 = new Body3D(x2, y2, 0);
      Sprite flag = (PackedImage)this.flagWave.self();
      flag.position = new Body3D(pos2);
      this.activeSprites.addElement(flag);
      this.flagCount += 1;
    } else if (this.spawnTimer > 18) {
      this.spawnTimer = 0;
    }
  }

  /**
   * Advances every crowd sprite's frame. With fewer than five sprites, a roll of rand % 20 < 5
   * gives a 25% chance per call to add one. A coin flip of 0 adds a flag while there are fewer
   * than three flags; otherwise a streamer is added.
   */
  void updateCrowd() {
    for (int i = 0; i < this.activeSprites.size(); i++) {
      ((PackedImage)this.activeSprites.elementAt(i)).updateFrame(this.elapsedMs);
    }

    if ((this.activeSprites.size() < 5) && (Math.abs(game.random.nextInt()) % 20 < 5))
    {
      int top = this.stadiumTopImage.getHeight() + this.stadiumLayer.getHeight() - 3;

      int midLine = top;
      int crowdTop = top - this.crowdImage.getHeight();

      int side = Math.abs(game.random.nextInt()) % 2;
      int x = Math.abs(game.random.nextInt()) % 240;
      int max = Math.max(this.flagWave.height, this.fanStreamer.height);
      int y = top - Math.abs(game.random.nextInt()) % (top - crowdTop - max);

      Body3D pos = new Body3D(x, y, 0);
      if ((side == 0) && (this.flagCount < 3)) {
        Sprite flag = (PackedImage)this.flagWave.self();
        flag.position = new Body3D(pos);
        this.activeSprites.addElement(flag);
        this.flagCount += 1;
      } else {
        Sprite streamer = (PackedImage)this.fanStreamer.self();
        streamer.position = new Body3D(pos);
        this.activeSprites.addElement(streamer);
      }

    }

    if (this.spawnTimer != 0) spawnFlagPair();
    this.stadiumLayer.updateFrame(this.elapsedMs);
  }

  void paintGrass(Graphics graphics, int y) {
    paintTiledImageAt(graphics, this.grassLayer.image, -this.cameraPos.x, y);
  }

  /**
   * Draws in white (0xFFFFFF). The goal line is 100 below the stand top. The six-yard box runs
   * from it to 133: its back is 1.5 goal images wide and its front an eighth wider, so an 80-pixel
   * goal gives 120 and 135. The spot is at 167, a 2-pixel line at 201, and a lower half-arc 144
   * wide, drawn twice 1 pixel apart to thicken it.
   */
  void paintPitchLines(Graphics graphics) {
    graphics.setColor(16777215);
    int top = -MainCanvas.fromFixed(this.cameraPos.y);
    int y1 = top + 100;
    graphics.drawLine(0, y1, 240, y1);

    int goalWidth = this.goalImage.getWidth() * 3 >> 1;
    int goalSpan = goalWidth + (goalWidth >> 3);

    int y2 = top + 133;
    int centerX = 120 - MainCanvas.fromFixed(this.cameraPos.x);
    int leftX = centerX - (goalWidth >> 1);
    int nearLeftX = centerX - (goalSpan >> 1);

    graphics.drawLine(leftX, y1, nearLeftX, y2);
    graphics.drawLine(nearLeftX, y2, nearLeftX + goalSpan, y2);
    graphics.drawLine(leftX + goalWidth, y1, nearLeftX + goalSpan, y2);

    int spotW = 4;
    int spotH = 2;
    int spotY = distanceToLane(201);
    graphics.fillArc(centerX - 4, top + 167 - 2, 8, 4, 0, 360);
    graphics.fillRect(0, top + 201, 240, 2);
    int arcHalf = 72;
    int arcDrop = 15;
    graphics.drawArc(centerX - 72, top + 201 - 15, 144, 30, 180, 180);
    graphics.drawArc(centerX - 72, top + 201 - 15 + 1, 144, 30, 180, 180);
  }

  void paintGoal(Graphics graphics, int x) {
    // Anchor 33 is BOTTOM | HCENTER, so both images stand on the goal line at screen x. The shadow
    // is drawn first so the goal covers it.
    graphics.drawImage(this.goalShadowImage, x, 100 - MainCanvas.fromFixed(this.cameraPos.y), 33);

    graphics.drawImage(this.goalImage, x, 100 - MainCanvas.fromFixed(this.cameraPos.y), 33);
  }

  void paintTiledImage(Graphics graphics, Image image, int y) {
    paintTiledImageAt(graphics, image, 0, y);
  }

  void paintTiledImageAt(Graphics graphics, Image image, int x, int y) {
    paintTiledImageClipped(graphics, image, x, y, 20);
  }

  // Repeats the image across the screen width, shifted by the wrapped scroll offset.
  void paintTiledImageClipped(Graphics graphics, Image image, int x, int y, int anchor) {
    int width = image.getWidth();
    int start = MainCanvas.fromFixed(x) % width;
    int tileX = start;
    if (start > 0) tileX = start - width; else {
      tileX = start;
    }
    for (; tileX <= 240; tileX += width)
      graphics.drawImage(image, tileX, y, anchor);
  }

  /**
   * Same wrap and tiling as paintTiledImageClipped, passing the three extra values to each sprite
   * paint; paintAdvert uses it to choose a sequence frame.
   */
  void paintTiledSpriteFrame(Graphics graphics, Sprite sprite, int x, int y, int extra1, int extra2, int extra3)
  {
    int width = sprite.width;
    int start = MainCanvas.fromFixed(x) % width;
    int tileX = start;
    if (start > 0) tileX = start - width; else {
      tileX = start;
    }
    for (; tileX <= 240; tileX += width)
      sprite.paint(graphics, tileX, y, extra1, extra2, extra3);
  }

  void paintTiledSprite(Graphics graphics, Sprite sprite, int x, int y) {
    paintTiledSpriteAt(graphics, sprite, x, y, 20);
  }

  void paintTiledSpriteAt(Graphics graphics, Sprite sprite, int x, int y, int anchor) {
    int width = sprite.width;
    int start = MainCanvas.fromFixed(x) % width;
    int tileX = start;
    if (start > 0) tileX = start - width; else {
      tileX = start;
    }
    for (; tileX <= 240; tileX += width) {
      sprite.paint(graphics, tileX, y, anchor);
    }
  }

  /**
   * Creates new zero bodies for the camera and parallax points; paintBackdrop and applyScroll need
   * these before they run.
   */
  void resetCamera() {
    this.cameraPoint = new Body3D(0, 0, 0);
    for (int i = this.parallaxPoints.length - 1; i >= 0; i--)
      this.parallaxPoints[i] = new Body3D(0, 0, 0);
  }

  /**
   * Moves the camera, each crowd sprite and each parallax point one step on its velocity; it
   * should run once per update so they stay in step.
   */
  void updateCameraPoints()
  {
    this.cameraPoint.step();
    for (int i = 0; i < this.activeSprites.size(); i++) {
      ((PackedImage)this.activeSprites.elementAt(i)).position.step();
    }

    int length = this.parallaxPoints.length;
    for (int i = 0; i < length; i++)
      this.parallaxPoints[i].step();
  }

  void applyScroll()
  {
    if (this.scrollTarget != this.scrollApplied) {
      this.scrollApplied = this.scrollTarget;
      int length = this.parallaxPoints.length;
      // A quarter of the target is left out and the rest is split across the layers. With a target
      // of 100 and five layers, step is 75 / 5 = 15, so velocities run from -(100 - 60) = -40 at
      // index 0 to -100 at index 4.
      int step = (this.scrollTarget * 3 >> 2) / length;

      // Each parallax layer moves a little slower than the one in front of it.
      for (int i = 0; i < length; i++)
        this.parallaxPoints[i].setVelocity(-(this.scrollTarget - (length - i - 1) * step), 0, 0);

      // The camera and any speech bubbles take the slowest layer's speed, converted back from
      // fixed point into the units setVelocity takes.
      this.cameraPoint.setVelocity(MainCanvas.fromFixed(this.parallaxPoints[0].vx), 0, 0);

      if ((hasSpeechLayer()) && (!this.speechBubbles.isEmpty())) {
        int size = this.speechBubbles.size();
        for (int i = 0; i < size; i++)
          ((FloatingText)this.speechBubbles.elementAt(i)).position.setVelocity(MainCanvas.fromFixed(this.cameraPoint.vx), 0, 0);
      }
    }
  }

  /**
   * Keeps the game's soft keys and the scene's own copies the same.
   */
  void setSoftKeys(byte leftKey, byte rightKey) {
    game.leftSoftKey = leftKey;
    this.leftSoftKey = leftKey;
    game.rightSoftKey = rightKey;
    this.rightSoftKey = rightKey;
  }

  boolean isReady() {
    return true;
  }

  void showSpeech(String text, long startMs) {
    showSpeechAt(text, startMs, 120);
  }

  /**
   * New text is dropped while the first bubble is still moving and its right edge is past screen
   * centre 120, so bubbles do not overlap. Letter sprites start 30 ms apart, so the sign animates
   * letter by letter. With the camera moving, the bubble starts at x and drifts with it. When
   * still, it is centred on x: ten 12-pixel letters at x 120 start at 60. With no speech layer the
   * bubble has no letter sprites.
   */
  void showSpeechAt(String text, long startMs, int x) {
    if (hasSpeechLayer()) {
      if (!this.speechBubbles.isEmpty()) {
        FloatingText first = (FloatingText)this.speechBubbles.firstElement();
        if ((first.position.isMoving()) && (MainCanvas.fromFixed(first.position.x) + first.stripWidthTotal > 120))
          return;
      }
      int length = text.length();
      PackedImage[] letters = new PackedImage[length];
      for (int i = 0; i < length; i++) {
        letters[i] = ((PackedImage)this.fanSignSprite.self());
        letters[i].lastTime = (startMs + i * 30);
      }

      FloatingText bubble = new FloatingText(this, game, text, letters);

      int spacing = this.fanSignSprite.width;
      int baseY = this.stadiumTopImage.getHeight() + this.stadiumLayer.getHeight();
      if (this.cameraPoint.isMoving()) {
        bubble.position = new Body3D(x, baseY, 0);
        bubble.position.setVelocity(MainCanvas.fromFixed(this.cameraPoint.vx), 0, 0);
      } else {
        bubble.position = new Body3D(x - (length * spacing >> 1), baseY, 0);
      }
      this.speechBubbles.addElement(bubble);
    } else {
      FloatingText bubble = new FloatingText(this, game, text, null);
      this.speechBubbles.addElement(bubble);
    }
  }

  /**
   * Only the oldest bubble is told to finish its last strip; newer ones keep playing.
   */
  void dismissSpeech() {
    if (!this.speechBubbles.isEmpty())
      ((FloatingText)this.speechBubbles.firstElement()).lastStripDone = true;
  }

  /**
   * Updates each bubble and removes the ones that are no longer active, working backwards so
   * removal does not skip an element.
   */
  void updateSpeech(long now)
  {
    if (!this.speechBubbles.isEmpty()) {
      for (int i = this.speechBubbles.size() - 1; i >= 0; i--) {
        FloatingText bubble = (FloatingText)this.speechBubbles.elementAt(i);
        bubble.update(now);
        if (!bubble.active)
          this.speechBubbles.removeElementAt(i);
      }
    }
  }

  void paintSpeech(Graphics graphics) {
    if (!this.speechBubbles.isEmpty()) {
      int size = this.speechBubbles.size();
      for (int i = 0; i < size; i++)
        ((FloatingText)this.speechBubbles.elementAt(i)).paint(graphics);
    }
  }

  boolean hasSpeechLayer()
  {
    return true;
  }

  /**
   * Nothing happens until elapsedMs passes nextAdvertMs. Because of the short-circuit, the offset
   * then grows one pixel per call only while rolling. When it reaches the strip height, the offset
   * resets, the next roll is set 5 seconds later, and the sequence frame moves on, going back to 0
   * after the last.
   */
  void advanceAdvert() {
    if ((this.nextAdvertMs < this.elapsedMs) && 
      (++this.advertOffset >= this.advertLayer.height)) {
      this.advertOffset = 0;
      this.nextAdvertMs = (this.elapsedMs + 5000L);
      if (this.advertLayer.seqFrame == this.advertLayer.sequenceLength - 1) this.advertLayer.seqFrame = 0; else
        this.advertLayer.seqFrame += 1;
    }
  }

  /**
   * The following frame wraps to 0 after the last, so the roll stays continuous. Outside a roll,
   * only the current frame is drawn, at rest.
   */
  void paintAdvert(Graphics graphics, int x, int y) { if (this.nextAdvertMs < this.elapsedMs) {
      // While rolling, the current advert scrolls up and the next one follows below it.
      graphics.setClip(0, y, 240, this.advertLayer.height);
      paintTiledSpriteFrame(graphics, this.advertLayer, x, y - this.advertOffset, 0, this.advertLayer.seqFrame, this.advertLayer.flags);

      if (this.advertLayer.seqFrame == this.advertLayer.sequenceLength - 1) {
        paintTiledSpriteFrame(graphics, this.advertLayer, x, y - this.advertOffset + this.advertLayer.height, 0, 0, this.advertLayer.flags);
      }
      else {
        paintTiledSpriteFrame(graphics, this.advertLayer, x, y - this.advertOffset + this.advertLayer.height, 0, this.advertLayer.seqFrame + 1, this.advertLayer.flags);
      }

      graphics.setClip(0, 0, 240, 302);
    } else {
      paintTiledSpriteFrame(graphics, this.advertLayer, x, y, 0, this.advertLayer.seqFrame, this.advertLayer.flags);
    } }

  /**
   * Acts only once the ball's front edge is past horizonY, inside the goal. Above the goal image
   * height, the vertical motion reflects and the height is clamped. Deeper than 20 past the line,
   * depth motion stops and the depth is clamped. Outside posts set 4 pixels in from each side, the
   * sideways motion reflects and x is clamped between them. Each case damps the ball again, so
   * hits at once slow it more; a goal 80 wide centred in 240 has inner posts at 84 and 156.
   */
  void keepActorOnScreen(Ball player) {
    int x = MainCanvas.fromFixed(player.body.x);
    int y = MainCanvas.fromFixed(player.body.y);
    int z = MainCanvas.fromFixed(player.body.z);
    int width = this.goalImage.getWidth();
    int height = this.goalImage.getHeight();
    int goalLeft = 240 - width >> 1;
    if (z + player.halfWidth > this.horizonY) {
      player.body.dampen();
      if (y > height) {
        player.body.dampen();
        player.reflect(1, Ball.deadBounce);
        player.body.y = Math.min(MainCanvas.toFixed(height), player.body.y);
      }

      if (z > this.horizonY + 20) {
        player.body.dampen();
        player.body.vz = 0;
        player.body.z = Math.min(MainCanvas.toFixed(this.horizonY + 20), player.body.z);
      }

      if ((x - player.halfWidth < goalLeft + 4) || (x + player.halfWidth > goalLeft + width - 4))
      {
        player.body.dampen();
        player.reflect(0, Ball.deadBounce);
        player.body.x = MainCanvas.clamp(player.body.x, MainCanvas.toFixed(goalLeft + 4 + player.halfWidth), MainCanvas.toFixed(goalLeft + width - 4 - player.halfWidth));
      }
    }
  }

  /**
   * Stops the ball and ends the worker's action, then puts the ball at the worker's x. For
   * arrivals 1, 2 and 3 its depth is the worker's, rounded through a whole screen line, and its
   * height is 70, 53 or 0; other values leave height and depth as they were. The worker gets its
   * direction, state and pending values with loop mode 1. The ball then heads for x at the lane's
   * depth: with useDelay it steers over steerFrames with upward speed speed * 10, otherwise it
   * steers at speed. The target is stored on the ball.
   */
  public void moveActorToLane(Ball player, Worker worker, int x, int lane, int phase, int pendingA, int direction, int pendingB, int speed, int arrival, int steerFrames, boolean useDelay)
  {
    player.stop();
    worker.endWork(player);

    int distance = laneToDistance(worker.body.z);
    int startX = MainCanvas.fromFixed(worker.body.x);
    switch (arrival) {
    case 1:
      player.body.z = distanceToLane(distance);
      player.body.y = MainCanvas.toFixed(70);
      break;
    case 2:
      player.body.z = distanceToLane(distance);
      player.body.y = MainCanvas.toFixed(53);
      break;
    case 3:
      player.body.z = distanceToLane(distance);
      player.body.y = 0;
    }

    player.body.x = MainCanvas.toFixed(startX);
    worker.setDirection(direction);
    worker.setState(phase);
    worker.setPending(pendingA, pendingB);
    worker.animation.loopMode = 1;

    Body3D target = new Body3D(x, 0, MainCanvas.fromFixed(distanceToLane(lane)));
    if (useDelay) {
      player.body.steerToward(target, steerFrames);
      player.body.vy = MainCanvas.toFixed(speed * 10);
    } else {
      player.steerTo(target, speed);
    }
    player.target = target;
  }

  /**
   * Shown only to the host until bannerDone is set. It centres on the same midpoint as the score
   * banner. The template is filled twice with the same stat name, the title sits 15 pixels below
   * the panel top and the detail 15 pixels above its bottom.
   */
  void paintResultPanel(Graphics graphics) {
    if ((this.bannerDone) || (!this.isHost)) return;
    TextRenderer font = game.fontSmall;
    int maxW = 210;
    char[] title = font.wrapText(MainCanvas.strings[(188 + game.mode)], maxW);
    int titleH = font.getTextHeight(title) + 30;
    char[] detail = font.wrapText(MainCanvas.replaceFormat(MainCanvas.replaceFormat(MainCanvas.strings[198], MainCanvas.strings[(78 + limitPairs[game.mode][2])]), MainCanvas.strings[(78 + limitPairs[game.mode][2])]), maxW);

    int totalH = titleH + font.getTextHeight(detail);
    int top = 285 - game.hud.panelHeight + this.hudHeight >> 1;
    game.fillRoundPanel(graphics, 1, top - (totalH >> 1), 238, totalH);
    font.drawChars(graphics, title, 120, top - (totalH >> 1) + 15, 17);
    font.drawChars(graphics, detail, 120, top + (totalH >> 1) - 15, 33);
  }
}
