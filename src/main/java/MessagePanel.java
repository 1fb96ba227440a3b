/*
 * Runs a panel that slides along the bottom of a 240×302 screen, showing wrapped text beside a
 * character or player strip. Plain messages use state 0. Typed prompts use state 1: they take over
 * the soft keys, and on confirmation run an action chosen by type, such as starting a minigame or
 * match, resetting saved data or quitting. The panel spans x from slideX to panelX. show sets both
 * to 1, and update widens panelX by 30 per call up to 239. After hide, update finishes any
 * slide-in, then moves slideX up to 239 so the panel shrinks away. paint draws only while panelX
 * exceeds slideX.
 */
import javax.microedition.lcdui.Graphics;

class MessagePanel implements LookupTables {

    /**
     * Pixels moved per update; from 1, panelX passes 31, 61 and so on, and is clamped to 239 on
     * the 8th update.
     */
    private final int slideSpeed = 30;
    MainCanvas game;
    TextRenderer textRenderer;
    Sprite characterStrip;
    Sprite playerStrip;
    boolean visible;
    boolean centered;
    int panelHeight;
    int stripWidth;
    int state;
    /**
     * -1 until a typed prompt sets it.
     */
    int type = -1;
    int stripFrame;
    char[] wrappedText;
    /**
     * Hold the game's soft keys while a typed prompt has replaced them; 7 is the value paint
     * treats as no soft key.
     */
    byte savedLeftSoftKey, savedRightSoftKey;
    int slideX;
    int panelX;
    public int messageId;

    MessagePanel(MainCanvas game) {
        this.game = game;
        characterStrip = new PackedImage("sir_alex_strip");
        stripWidth = ((PackedImage) characterStrip).getValue(2, 0, 0);
        panelHeight = 80;
        textRenderer = game.fontLarge;
        visible = false;
        // Both edges at 239 give zero width, so nothing paints until show.
        slideX = 239;
        panelX = 239;
        clearSavedSoftKeys();
        stripFrame = 0;
        centered = false;
    }

    void showTyped(String message, int panelType) {
        wrapMessage(message);
        type = panelType;
        state = 1;
        // The current keys are saved before they are replaced, so hide can put them back.
        savedLeftSoftKey = game.leftSoftKey;
        savedRightSoftKey = game.rightSoftKey;
        game.leftSoftKey = 1;
        game.rightSoftKey = 5;
        // Unlike showMessage, this always restarts the slide-in, even when the panel is already
        // visible.
        show();
    }

    void showMessage(String msg) {
        wrapMessage(msg);
        state = 0;

        // Swapping text in an open panel keeps its slide position.
        if (!visible) {
            show();
        }
    }

    void showMessageWithValue(String msg, int value) {
        wrapMessage(msg);
        state = 0;
        messageId = value;

        if (!visible) {
            show();
        }
    }

    void wrapMessage(String msg) {
        // 224 pixels of text width, less the strip width when a strip is drawn beside the text; a
        // 60-pixel strip leaves 164.
        int wrapWidth = 224;
        if (!centered) {
            wrapWidth -= stripWidth;
        }
        wrappedText = textRenderer.wrapText(msg, wrapWidth);
    }

    /**
     * Rewraps the text and sets messageId, but leaves state and visibility untouched.
     */
    void setMessageValue(String msg, int value) {
        int wrapWidth = 224;
        messageId = value;

        if (!centered) {
            wrapWidth -= stripWidth;
        }
        wrappedText = textRenderer.wrapText(msg, wrapWidth);
    }

    void show() {
        visible = true;
        // Equal edges mean zero width; update then widens the panel to the right.
        panelX = 1;
        slideX = 1;
    }

    void hide() {
        visible = false;

        // Only typed prompts saved soft keys, so only they restore them.
        if (state == 1) {
            restoreSoftKeys();
        }
    }

    void reset() {
        hide();
        // Both edges at 239 remove the panel at once, without a slide-out.
        panelX = 239;
        slideX = 239;
    }

    void restoreSoftKeys() {
        game.leftSoftKey = savedLeftSoftKey;
        game.rightSoftKey = savedRightSoftKey;
        clearSavedSoftKeys();
    }

    void clearSavedSoftKeys()
    {


        savedLeftSoftKey = savedRightSoftKey = 7;
    }

    void setPlayerStrip(int type) {
        playerStrip = new PackedImage("player_strip");
        playerStrip.frame = type;
    }

    void clearPlayerStrip() {
        playerStrip = null;
    }

    boolean update(int pressedKeys, int releasedKeys, long gameTime) {
        if (visible) {
            // Slide-in continues whether or not a key is pressed.
            if (panelX < 239) {
                panelX += slideSpeed;

                panelX = Math.min(panelX, 239);
            }

            // Presses matching mask 0x1020, or exactly 131072, go to handleKey, while exactly
            // 262144 only skips the slide or dismisses.
            if ((pressedKeys & 0x1020) != 0 || (pressedKeys == 131072)) {
                handleKey(pressedKeys);
            } else if (pressedKeys == 262144) {
                skipAnimation();
            }

            if (state == 1) {
                // True only for a visible typed prompt.
                return true;
            }
        } else {

            // After hide, an unfinished slide-in completes first; then the left edge moves right
            // until the width reaches 0.
            if (panelX < 239) {
                panelX += slideSpeed;

                panelX = Math.min(panelX, 239);
            } else if (slideX < 239) {
                slideX += slideSpeed;
                slideX = Math.min(slideX, 239);
            }
        }

        return false;
    }

    void paint(Graphics g) {
        int pw = panelX - slideX;
        if (pw > 0) {


            // Clipped to the panel's current width so a partly slid panel is cut off cleanly.
            g.setClip(slideX, 0, pw, 302);

            int panelY = 302;
            // Raised 17 pixels whenever either soft key is shown.
            if ((game.leftSoftKey != 7) || (game.rightSoftKey != 7)) {
                panelY -= 17;
            }

            game.fillRoundPanel(g, slideX, panelY - panelHeight, pw, panelHeight);

            if (!centered) {
                if (game.isHatmanCheatOn()) {
                    drawArrowPad(g);
                } else if ((playerStrip != null) && (game.state == 3)) {
                    playerStrip.paint(g, 0, panelY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    characterStrip.paint(g, 0, panelY, stripFrame, Graphics.BOTTOM | Graphics.LEFT);
                }

                // Text is centred at (243+stripWidth)/2, the middle of the space right of the
                // strip; a 60-pixel strip gives 151.
                textRenderer.drawChars(g, wrappedText, (243 + stripWidth) >> 1, panelY - (panelHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
            } else {
                textRenderer.drawChars(g, wrappedText, 120, panelY - (panelHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
            }



            // Resets the clip to the full 240×302 screen.
            g.setClip(0, 0, 240, 302);
        }
    }

    /**
     * Draws a small figure of circles, lines and rectangles scaled from panelHeight; with height
     * 80 the body radius is 26, the lines reach 34 and the top circle radius is 13. Its centre
     * uses a fixed 285 rather than the panelY computed in paint.
     */
    void drawArrowPad(Graphics g) {
        int bodyWidth = panelHeight / 3;
        int cx = 1 + (characterStrip.width >> 1);
        int cy = 285 - (panelHeight >> 1);

        g.setColor(0xaaaaaa);
        MainCanvas.fillCircle(g, cx, cy, bodyWidth);

        int armReach = bodyWidth * 4 / 3;
        g.drawLine(cx, cy, cx + armReach, cy - armReach);
        g.drawLine(cx + 1, cy, cx + armReach + 1, cy - armReach);
        g.drawLine(cx, cy, cx - armReach, cy - armReach);
        g.drawLine(cx - 1, cy, cx - armReach - 1, cy - armReach);

        int stemWidth = bodyWidth * 3 / 4;
        int stemHeight = bodyWidth * 3 / 2;
        int padSize = 2;

        g.setColor(0xaa1308);
        g.fillRect(cx - (stemWidth >> 1) - (padSize >> 1), cy - (stemHeight >> 1), padSize, stemHeight);
        g.fillRect(cx + (stemWidth >> 1) - (padSize >> 1), cy - (stemHeight >> 1), padSize, stemHeight);
        g.fillRect(cx - (stemWidth >> 1) - (padSize >> 1), cy - (padSize >> 1), stemWidth, padSize);
        g.setColor(0xaaaaaa);
        int headRadius = bodyWidth >> 1;
        int headOffset = headRadius * 3 / 4;
        int headY = cy - (bodyWidth + headOffset);
        MainCanvas.fillCircle(g, cx, headY, headRadius);

        int flapOffset = headRadius - padSize;
        int flapY = headY - flapOffset;
        int flapSpacing = headRadius << 1;
        int flapDrop = flapSpacing * 4 / 5;
        int flapThick = 2;
        g.fillRect(cx - flapSpacing, flapY - flapThick, headRadius << 2, flapThick);
        g.fillRect(cx - (flapDrop >> 1), flapY - flapSpacing, flapDrop, flapSpacing - padSize);
    }

    void handleKey(int keyCode) {
        if (state == 1) {
            // For these types, mask-0x1020 presses are ignored, so only the 131072 press reaches
            // their actions.
            if (((keyCode & 0x1020) != 0)
                    && ((type == 4) || (type == 9) || (type == 0)
                    || (type == 3) || (type == 2) || (type == 5) || (type == 1) || (type == 6))) {
                return;
            }



            // A press during slide-in only completes the slide, and the action waits for a later
            // press.
            if (panelX < 239) {
                panelX = 239;
                return;
            }

            // Hiding first restores the saved soft keys before the action changes game state.
            hide();

            switch (type) {
                case 8:
                    return;

                case 2:
                    game.menuScreen.back();
                    game.scenePaused = false;
                    // Restarts with minigame id 65 plus the current mode, keeping the current host
                    // flag and reward level.
                    game.startMinigame((short) (65 + game.mode), game.currentMode.isHost, game.currentMode.rewardLevel);

                    break;
                case 7:
                    game.startMinigame(game.menuScreen.currentMenu.itemIds[game.menuScreen.currentMenu.selectedIndex], true, game.getLevel());
                    break;
                case 4:
                    // Played count is looked up from trainingsPerRound by current level and saved
                    // before the match starts.
                    game.prefs.playedCount = trainingsPerRound[game.getLevel()];
                    game.prefs.savePrefs();

                    game.startMatch(game.playerTeam, game.opponentTeam);

                    break;

                case 1:
                    game.releaseFonts();
                    game.clearSprites();
                    clearPlayerStrip();
                    game.menuScreen.back();
                    // Two menu levels are popped before the follow-up menu opens: 12 after
                    // finished training for a host, otherwise 2.
                    game.menuScreen.back();

                    if (game.currentMode.isHost) {
                        if (game.isTrainingDone()) {
                            game.menuScreen.openMenu(12);
                        } else {
                            game.menuScreen.openMenu(2);
                            game.menuScreen.currentMenu.selectedIndex = 0;
                        }
                    } else {
                        game.menuScreen.openMenu(2);
                        game.menuScreen.currentMenu.selectedIndex = 0;
                        game.menuScreen.currentMenu.selectedLevel = game.currentMode.rewardLevel;
                    }

                    game.previousState = -1;
                    game.scenePaused = false;
                    if (game.prefs.soundOn) {
                        game.playSoundIfOn(0, true);
                    }
                    break;
                case 0:
                    game.stop();
                    game.running = false;
                    MenuScreens.destroy();
                    game.onVisibilityChange(3);
                    return;
                case 3:


                    game.stop();

                    game.prefs.reset();

                    game.dataReset = true;
                    game.prefs.savePrefs();
                    game.dataReset = true;
                    MenuScreens.current().resetToMenu(2);
                    game.playSoundIfOn(0, true);
                    return;
                case 5:
                    game.prefs.clearScores(game.keyToIndex(game.menuScreen.currentMenu.itemIds[game.menuScreen.currentMenu.selectedIndex]));
                    game.prefs.savePrefs();
                    break;
                case 6:
                    game.prefs.resetTraining();
                    game.prefs.clearMarks();
                    game.prefs.savePrefs();
                    game.menuScreen.back();
                    game.menuScreen.openMenu(15);
                    break;
                case 9:
                    // Starting slideX at 175 makes the slide-out take 3 updates while
                    // PlatformLinkTask runs on its own thread.
                    slideX = 175;
                    new Thread(new PlatformLinkTask(this)).start();
                    break;
            }
        }
    }

    /**
     * Same slide and dismiss handling as handleKey, but no action runs.
     */
    void skipAnimation() {
        if (state == 1) {
            if (panelX < 239) {
                panelX = 239;
                return;
            }

            hide();
        }
    }
}
