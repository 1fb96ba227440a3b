import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Boots FrameWork in MicroEmulator's headless host (240x320) and plays it with device key codes. */
class GameHarness {

    /**
     * Arrow and soft keys use negative device codes. STAR and HASH are the character codes of '*'
     * and '#'. Character literals such as '4' widen to their own codes when passed to press.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, HASH = 35;

    /**
     * There is one shared canvas for every helper. Each boot replaces it, so a test class must
     * boot before it uses any helper.
     */
    static MainCanvas game;

    /** JAD file whose properties the next boot reads (MicroEmulator --propertiesjad); null for none. */
    static String jadFile;

    /** Starts the MIDlet and waits for the language list. */
    static MainCanvas boot() {
        // --propertiesjad is passed only when useJad has set a file. Otherwise the emulator runs
        // FrameWork without extra JAD properties.
        Headless.main(jadFile == null ? new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "FrameWork"}
                : new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", jadFile, "FrameWork"});
        // FrameWork.gameCanvas is null until the MIDlet has built it, so it is checked before
        // lastState is read.
        waitFor(() -> FrameWork.gameCanvas != null && FrameWork.gameCanvas.lastState == 1, 30000);
        // game is assigned only after the wait, so the helpers never hold a canvas from an earlier
        // boot.
        game = FrameWork.gameCanvas;
        return game;
    }

    /** Boots and answers the prompts as a player: first language, sound off, past the logos to the main menu. */
    static MainCanvas bootToMainMenu() {
        boot();
        // FIRE picks the first language. bootStage 1 is the sound prompt, and RIGHT_SOFT answers
        // it with sound off.
        press(FIRE);
        waitFor(() -> game.bootStage == 1, 5000);
        press(RIGHT_SOFT);
        // Menu 1 appears after the logos. The next FIRE leaves it for the main menu, which is menu
        // 2.
        waitFor(() -> game.menuScreen.currentMenu != null && game.menuScreen.currentMenu.menuId == 1, 20000);
        press(FIRE);
        waitFor(() -> inMenu(2), 5000);
        return game;
    }

    /** Like bootToMainMenu, with "4 2 8 6 2 6" on the sound prompt (all games unlocked) and "*1379#" on the main menu. */
    static MainCanvas bootToMainMenuWithCheats() {
        boot();
        press(FIRE);
        waitFor(() -> game.bootStage == 1, 5000);
        // The digits are typed on the sound prompt, before RIGHT_SOFT closes it. Each press waits
        // for frames, so the game reads them in order.
        press('4', '2', '8', '6', '2', '6', RIGHT_SOFT);
        waitFor(() -> game.menuScreen.currentMenu != null && game.menuScreen.currentMenu.menuId == 1, 20000);
        press(FIRE);
        waitFor(() -> inMenu(2), 5000);
        // Nothing is awaited after the code, so the caller is left on the main menu.
        press(STAR, '1', '3', '7', '9', HASH);
        return game;
    }

    /** From the main menu or Mini games: picks game index 0-8 and difficulty 0-3, plays it and returns its scene. */
    static StadiumScene startQuickPlay(int index, int level) {
        // From the main menu this goes through Play (menu 3), where DOWN then FIRE opens Mini
        // games. From Mini games (menu 6) the step is skipped.
        if (inMenu(2)) {
            press(FIRE);
            waitFor(() -> inMenu(3), 5000);
            press(DOWN, FIRE);
        }
        waitFor(() -> inMenu(6), 5000);
        // Every bounded loop below re-checks menu 6. A stuck screen then ends in the timeout below
        // instead of a hang.
        for (int i = 0; i < 9 && inMenu(6) && game.menuScreen.currentMenu.overlayActive; i++) {
            press(FIRE);
        }
        // RIGHT moves one game per press. There are at most 9 presses for the nine games.
        for (int i = 0; i < 9 && inMenu(6) && game.menuScreen.currentMenu.selectedIndex != index; i++) {
            press(RIGHT);
        }
        // DOWN moves one difficulty per press, with four levels.
        for (int i = 0; i < 4 && inMenu(6) && game.menuScreen.currentMenu.selectedLevel != level; i++) {
            press(DOWN);
        }
        // The loops stop quietly at their bound, so this wait is what fails if the wanted game or
        // level was never reached.
        waitFor(() -> inMenu(6) && game.menuScreen.currentMenu.selectedIndex == index
                && game.menuScreen.currentMenu.selectedLevel == level, 1000);
        press(FIRE);
        // The loading screen is finished once loadText shows strings[13], the "press" prompt.
        waitFor(() -> game.state == 0 && MainCanvas.strings[13].equals(game.loadText), 20000);
        sleep(300);
        press(FIRE);
        waitFor(() -> game.state == 3, 5000);
        // The caller casts this to the concrete scene of the chosen game.
        return game.currentMode;
    }

    /** From the main menu: Play > Tournament, the first level and cup, the bracket, to the training grid (menu 5), past the tips. */
    static void openTraining() {
        press(FIRE);
        waitFor(() -> inMenu(3), 3000);
        press(FIRE);
        waitFor(() -> inMenu(15), 3000);
        press(FIRE);
        waitFor(() -> inMenu(16), 3000);
        press(FIRE);
        waitFor(() -> inMenu(14), 3000);
        // Tips overlays are dismissed with at most 8 presses. The FIRE after them moves from menu
        // 14 to the training grid.
        for (int i = 0; i < 8 && game.menuScreen.currentMenu.overlayActive; i++) {
            press(FIRE);
        }
        press(FIRE);
        waitFor(() -> inMenu(5), 3000);
        for (int i = 0; i < 8 && game.menuScreen.currentMenu.overlayActive; i++) {
            press(FIRE);
        }
    }

    /** Waits for the loading screen's "press" prompt and leaves it into the game. */
    static void leaveLoadingScreen() {
        waitFor(() -> game.state == 0 && MainCanvas.strings[13].equals(game.loadText), 30000);
        sleep(300);
        press(FIRE);
        waitFor(() -> game.state == 3, 5000);
    }

    /** Writes the game's JAD with the given "Name: value" lines set to a temporary file and boots with it next. */
    static void useJad(String... lines) {
        // With no lines this writes an unchanged copy. That still replaces a jadFile left by an
        // earlier test class in the same JVM.
        try {
            java.io.File file = java.io.File.createTempFile("jad", ".jad");
            // The file lives until the JVM exits, so jadFile stays valid for later boots in the
            // same run.
            file.deleteOnExit();
            // The path is relative to the working directory. If it is missing, the IOException
            // surfaces as a RuntimeException.
            java.util.List<String> jad = new java.util.ArrayList<>(java.nio.file.Files.readAllLines(java.nio.file.Paths.get("SensibleSoccerSkills.jad")));
            for (String line : lines) {
                // The key is matched with its colon, so "Name:" does not remove "Name-Other:". A
                // line with no ':' gives an empty prefix and removes every existing line.
                jad.removeIf(old -> old.startsWith(line.substring(0, line.indexOf(':') + 1)));
                jad.add(line);
            }
            java.nio.file.Files.write(file.toPath(), jad);
            jadFile = file.getPath();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean inMenu(int menuId) {
        // currentMenu can be null in state 2, so it is checked before menuId is read.
        return game.state == 2 && game.menuScreen.currentMenu != null && game.menuScreen.currentMenu.menuId == menuId;
    }

    /** Holds a key for about two frames of the game loop, then lets it go. */
    static void press(int keyCode) {
        // The key stays down for at least 150 ms and one frame, so the once-a-frame read sees it.
        // After release, 250 ms and two frames pass, so the next press reads as a new one.
        game.keyPressed(keyCode);
        sleep(150);
        waitFrames(1);
        game.keyReleased(keyCode);
        sleep(250);
        waitFrames(2);
    }

    /** Waits (at most 3 s) until the game loop has run n more frames: a key is read once a frame, however loaded the machine. */
    static void waitFrames(int n) {
        // On the 3 s limit this returns without failing. The later waitFor calls are what report a
        // stalled loop.
        int target = game.frameCount + n;
        for (long end = System.currentTimeMillis() + 3000; game.frameCount < target && System.currentTimeMillis() < end; ) {
            sleep(20);
        }
    }

    /**
     * A call with one int resolves to press(int). Calls with chars or several codes come here and
     * press them one after another.
     */
    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the clock, so it is always checked at least once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // state and bootStage go into the message to show where the game stopped.
                throw new AssertionError("timed out after " + timeoutMs + " ms, state " + game.state + " bootStage " + game.bootStage);
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
