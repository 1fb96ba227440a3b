import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Boots FrameWork in MicroEmulator's headless host (240x320) and plays it with device key codes. */
class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, HASH = 35;

    static MainCanvas game;

    /** Starts the MIDlet and waits for the language list. */
    static MainCanvas boot() {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "FrameWork"});
        waitFor(() -> FrameWork.gameCanvas != null && FrameWork.gameCanvas.lastState == 1, 30000);
        game = FrameWork.gameCanvas;
        return game;
    }

    /** Boots and answers the prompts as a player: first language, sound off, past the logos to the main menu. */
    static MainCanvas bootToMainMenu() {
        boot();
        press(FIRE);
        waitFor(() -> game.langStage == 1, 5000);
        press(RIGHT_SOFT);
        waitFor(() -> game.menuScreen.currentMenu != null && game.menuScreen.currentMenu.menuId == 1, 20000);
        press(FIRE);
        waitFor(() -> inMenu(2), 5000);
        return game;
    }

    static boolean inMenu(int menuId) {
        return game.state == 2 && game.menuScreen.currentMenu != null && game.menuScreen.currentMenu.menuId == menuId;
    }

    /** Holds a key for about two frames of the game loop, then lets it go. */
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        sleep(150);
        game.keyReleased(keyCode);
        sleep(250);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms, state " + game.state + " langStage " + game.langStage);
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
