/*
 * Drives one booted MainCanvas from the main menu into the help and about text screens and checks
 * what they show against the loaded string table. Both tests share that game, so each ends with
 * the right soft key and leaves the main menu current for the other. Text is compared after '|'
 * becomes a space and case is lowered, so wrap points and case do not affect a match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu Help (a general topic and one per mini-game) and About (name, MIDlet-Version, about text). */
public class HelpAboutTest {

    /**
     * Set once in boot and shared by both tests, in whatever order they run.
     */
    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        // Must come before the boot so the game starts with the JAD settings; the about test
        // expects version 1.0.0 in its text.
        GameHarness.useJad();
        game = GameHarness.bootToMainMenu();
    }

    /** The text a text screen shows, as one line in lower case. */
    static String shown() {
        // Reads the current menu's wrapped text, so it means something only while a text screen is
        // the current menu.
        return new String(game.menuScreen.currentMenu.wrappedText).replace('|', ' ').toLowerCase();
    }

    static String string(int id) {
        // Normalised the same way as shown(), so the two compare directly.
        return MainCanvas.strings[id].replace('|', ' ').toLowerCase();
    }

    static void openFromMainMenu(int itemId, int menuId) {
        // The main menu (id 2) must be current within 3 seconds; the loop then presses DOWN until
        // itemId is under the cursor, and it never ends if that item is absent.
        GameHarness.waitFor(() -> GameHarness.inMenu(2), 3000);
        while (game.menuScreen.currentMenu.itemIds[game.menuScreen.currentMenu.selectedIndex] != itemId) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(menuId), 3000);
    }

    @Test
    public void helpTopicsChangeWithLeftRightAndScrollWithUpDown() {
        // Item 50 opens menu 10, whose first topic is item 54, showing string 35.
        openFromMainMenu(50, 10);
        MenuScreen help = game.menuScreen.currentMenu;
        assertEquals(54, help.itemIds[help.selectedIndex]);
        assertEquals(string(35), shown());

        // Topics wrap: one RIGHT gives 65, then two LEFTs go 65 to 54 to 73, so 73 sits just
        // before 54.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(65, help.itemIds[help.selectedIndex]);
        assertEquals(string(16), shown());
        GameHarness.press(GameHarness.LEFT, GameHarness.LEFT);
        assertEquals(73, help.itemIds[help.selectedIndex]);
        assertEquals(string(24), shown());

        GameHarness.press(GameHarness.RIGHT);
        assertTrue("the general topic is longer than its box", help.maxScroll > 0);
        // Each DOWN scrolls one step from 0, giving 2 after two presses; UP brings it back to 1.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(2, help.scrollOffset);
        GameHarness.press(GameHarness.UP);
        assertEquals(1, help.scrollOffset);
        GameHarness.press(GameHarness.RIGHT_SOFT);
    }

    @Test
    public void aboutShowsTheNameTheVersionFromTheJadAndTheAboutText() {
        // Item 51 opens menu 7; the name and version are joined straight to string 15 with no
        // separator.
        openFromMainMenu(51, 7);
        assertEquals(("Sensible Soccer Skills V 1.0.0" + MainCanvas.strings[15].replace('|', ' ')).toLowerCase(), shown());
        GameHarness.press(GameHarness.RIGHT_SOFT);
    }
}
