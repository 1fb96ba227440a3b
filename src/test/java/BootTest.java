import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void bootsThroughLanguageAndSoundPromptsToTheMainMenu() {
        MainCanvas game = GameHarness.bootToMainMenu();
        assertEquals("en", game.prefs.playerName);
        assertEquals(340, MainCanvas.strings.length);
        assertTrue(MainCanvas.strings[53].length() > 0);
    }
}
