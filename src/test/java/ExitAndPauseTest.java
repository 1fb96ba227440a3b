/*
 * Checks the system pause, both in a game and in the menus, and the main menu's Exit item, by
 * calling the MIDlet's lifecycle methods directly. Tests run in name order, so the exit test,
 * which ends the MIDlet, comes last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Main menu Exit (confirm, then the MIDlet ends) and the system pause (pauseApp / hideNotify and the return). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitAndPauseTest {

    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        game = GameHarness.bootToMainMenuWithCheats();
    }

    @Test
    public void pauseAppInAGameOpensThePauseMenuOnReturnAndInTheMenusPausesAndResumesTheMusic() {
        // DOWN and FIRE open menu 4, where FIRE starts sound 0; RIGHT_SOFT then returns to the
        // main menu.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(4), 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.currentSound == 0, 5000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(2), 3000);

        // pauseApp and startApp are called on the MIDlet itself, as the system would call them.
        FrameWork midlet = (FrameWork) game.midlet;
        // Back to the first main-menu item, where startQuickPlay's FIRE opens Play.
        GameHarness.press(GameHarness.UP);
        StadiumScene scene = GameHarness.startQuickPlay(5, 0);
        midlet.pauseApp();
        GameHarness.waitFor(() -> game.paused, 3000);
        midlet.startApp();
        // Coming back from a pause during play lands in the pause menu, not straight in the game.
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 5000);
        assertFalse(game.paused);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.state == 3 && game.currentMode == scene, 3000);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        // This pause-menu item asks for confirmation in the HUD panel; LEFT_SOFT accepts and leads
        // back to the main menu with sound 0.
        GameHarness.press(GameHarness.UP, GameHarness.FIRE);
        GameHarness.waitFor(() -> game.hud.visible && game.hud.panelX == 239, 3000);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(2) && game.currentSound == 0, 5000);

        midlet.pauseApp();
        GameHarness.waitFor(() -> game.paused, 3000);
        // In the menus, pausing stops the music and keeps its number in pausedSound; startApp
        // plays it again and clears pausedSound.
        assertEquals(-1, game.currentSound);
        assertEquals(0, game.pausedSound);
        midlet.startApp();
        GameHarness.waitFor(() -> !game.paused && game.currentSound == 0, 5000);
        assertEquals(-1, game.pausedSound);
        assertTrue(GameHarness.inMenu(2));
    }

    @Test
    public void theExitItemAsksFirstRightSoftCancelsLeftSoftEndsTheMidlet() {
        assertEquals("no UNITYGAMECATALOG, no More games", 5, game.menuScreen.currentMenu.itemIds.length);
        // DOWN until the item with id 52, the one that ends the game, is selected.
        while (game.menuScreen.currentMenu.itemIds[game.menuScreen.currentMenu.selectedIndex] != 52) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.hud.visible && game.hud.panelX == 239, 3000);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("FIRE does not confirm", game.hud.visible);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(game.hud.visible);
        assertTrue(game.running);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.hud.panelX == 239, 3000);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // The emulator's current MIDlet changing shows that the game's MIDlet has ended.
        GameHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, 3000);
        assertFalse(game.running);
    }
}
