/*
 * Boots a fresh MainCanvas with cheats inside its one test and walks game 0's pause menu end to
 * end. Resume returns the same scene and tutorial page. Restart, once confirmed, loads again and
 * builds a new scene. Options toggles sound, Help opens menu 10, and Quit, once confirmed, returns
 * to the main menu with sound 0 playing. Confirms appear as a panel at panelX 239, where the left
 * soft key means yes and the right soft key no.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu every mini-game opens on the left soft key: Resume, Restart (confirm), Options, Help, Quit (confirm). */
public class PauseMenuTest {

    @Test
    public void resumeRestartOptionsHelpAndQuitFromAFreeKickTutorial() {
        MainCanvas game = GameHarness.bootToMainMenuWithCheats();
        StadiumScene scene = GameHarness.startQuickPlay(0, 0);
        assertEquals(0, scene.state);
        // Kept to check that Resume shows the very same page array again.
        char[] page = game.hud.wrappedText;

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        // The tutorial panel hides while paused and shows again after Resume.
        assertFalse(game.hud.visible);
        GameHarness.press(GameHarness.FIRE); // Resume
        GameHarness.waitFor(() -> game.state == 3, 3000);
        assertSame(scene, game.currentMode);
        assertEquals(0, scene.state);
        assertTrue(game.hud.visible);
        assertSame(page, game.hud.wrappedText);

        pauseAndPick(game, 1); // Restart
        GameHarness.waitFor(() -> game.hud.visible, 3000);
        // Declining leaves the pause menu open, so FIRE picks Restart again.
        GameHarness.press(GameHarness.RIGHT_SOFT); // no
        assertFalse(game.hud.visible);
        assertTrue(GameHarness.inMenu(8));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.hud.panelX == 239, 3000);
        GameHarness.press(GameHarness.LEFT_SOFT); // yes
        // Restart goes through loading (state 0) with string 13 as the load text; after a short
        // wait FIRE starts the new scene.
        GameHarness.waitFor(() -> game.state == 0 && MainCanvas.strings[13].equals(game.loadText), 20000);
        GameHarness.sleep(300);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.state == 3, 3000);
        assertNotSame(scene, game.currentMode);
        assertEquals(0, game.currentMode.state);

        pauseAndPick(game, 2); // Options: sound on plays a ping
        GameHarness.waitFor(() -> GameHarness.inMenu(20), 3000);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(game.prefs.soundOn);
        assertEquals(6, game.currentSound);
        // Back in menu 8 the cursor is still on Options, so one DOWN reaches Help and, after Help,
        // another reaches Quit.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE); // Help
        GameHarness.waitFor(() -> GameHarness.inMenu(10), 3000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE); // Quit
        GameHarness.waitFor(() -> game.hud.panelX == 239, 3000);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(2), 3000);
        assertEquals(0, game.currentSound); // the menu theme again
    }

    /** Opens the pause menu with the left soft key and selects its item (0 Resume ... 4 Quit). */
    static void pauseAndPick(MainCanvas game, int item) {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        // Counts from Resume, assuming the pause menu opens with the cursor on it each time.
        for (int i = 0; i < item; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }
}
