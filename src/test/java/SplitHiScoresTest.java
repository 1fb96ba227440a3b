/*
 * Checks high scores kept per game and difficulty once the JAD turns on split scores. It fills
 * scoresMulti directly, opens Play > High scores (menu 11) and picks game 6. UP and DOWN step
 * through the four difficulty tabs. FIRE brings up a HUD panel, and LEFT_SOFT accepts it, clearing
 * every tab of that game. Game 7 keeps its score, and this holds in memory and again after prefs
 * are reloaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Split-Hi-Scores=true in the JAD: Play > High scores keeps one table per difficulty tab, UP/DOWN picks the tab. */
public class SplitHiScoresTest {

    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        // The JAD line has to be set before boot, since splitHiScores is read at startup.
        GameHarness.useJad("Split-Hi-Scores: true");
        game = GameHarness.bootToMainMenu();
    }

    @Test
    public void eachDifficultyHasItsTabAndSelectClearsAllTabsOfThatGame() {
        TourneyStore prefs = game.prefs;
        assertTrue(MainCanvas.splitHiScores);
        assertNull(prefs.scores);
        prefs.insertScore(400, 6, 2);
        prefs.insertScore(300, 6, 0);
        prefs.insertScore(200, 7, 2);
        // insertScore takes score, game and difficulty: 400 lands first in game 6, tab 2.
        assertArrayEquals(new int[] {400, 0, 0, 0, 0}, prefs.scoresMulti[6][2]);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(3), 3000);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(11), 3000);
        MenuScreen menu = game.menuScreen.currentMenu;
        while (menu.selectedIndex != 6) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.UP);
        assertEquals(3, menu.selectedLevel);
        // From tab 3, three DOWN presses give 2, so DOWN raises the index and wraps past 3 to 0.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(2, menu.selectedLevel);

        GameHarness.press(GameHarness.FIRE);
        // Waits until the HUD is visible and its panel has reached x 239.
        GameHarness.waitFor(() -> game.hud.visible && game.hud.panelX == 239, 3000);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.inMenu(11));
        // The first pass checks memory; the second checks what loadPrefs read back from storage.
        for (int pass = 0; pass < 2; pass++) {
            assertArrayEquals(new int[4][5], prefs.scoresMulti[6]);
            assertEquals("other games keep theirs", 200, prefs.scoresMulti[7][2][0]);
            assertTrue(prefs.loadPrefs());
        }
    }
}
