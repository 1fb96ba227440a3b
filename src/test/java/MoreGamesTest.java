/*
 * Boots with a catalog URL in the JAD, checks that More games appears as item 285 in the main
 * menu, and listens to the emulator's messages to confirm that selecting it issues exactly one
 * platform request for that URL while the main menu stays current.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** UNITYGAMECATALOG in the JAD adds More games to the main menu; selecting it hands the URL to platformRequest. */
public class MoreGamesTest {

    static final String URL = "http://example.com/catalog";

    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        GameHarness.useJad("UNITYGAMECATALOG: " + URL);
        game = GameHarness.bootToMainMenu();
    }

    @Test
    public void moreGamesIsListedAndRequestsTheCatalogUrl() {
        List<String> messages = new ArrayList<>();
        // The listener collects each message's text; the platform request shows up as one of them.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        MenuScreen menu = game.menuScreen.currentMenu;
        assertArrayEquals(new short[] {43, 47, 50, 51, 285, 52}, menu.itemIds);

        // Two UPs from index 0 wrap round to index 4, item 285.
        GameHarness.press(GameHarness.UP, GameHarness.UP);
        assertEquals(285, menu.itemIds[menu.selectedIndex]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> messages.size() > 0, 3000);
        assertEquals("MIDlet requests that the device handle the following URL: " + URL, messages.get(0));
        // Waits a little longer so a second request would be caught.
        GameHarness.sleep(300);
        assertEquals(1, messages.size());
        assertTrue(GameHarness.inMenu(2));
    }
}
