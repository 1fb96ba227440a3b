/*
 * Boots through the language and sound prompts to the main menu. It then checks the language
 * chosen, the 340-entry string table, and one pixel of the menu's locked image with alpha masked
 * off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void bootsThroughLanguageAndSoundPromptsToTheMainMenu() {
        MainCanvas game = GameHarness.bootToMainMenu();
        assertEquals("en", game.prefs.languageCode);
        assertEquals(340, MainCanvas.strings.length);
        assertTrue(MainCanvas.strings[53].length() > 0);
        int[] pixel = new int[1]; // lockable_lock in palette 22, over a 64-entry PLTE (length byte 0xC0)
        game.menuScreen.lockedImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF2020, pixel[0] & 0xFFFFFF);
    }
}
