/*
 * Checks the high-score screen reached through Play. Scores inserted into TourneyStore go into one
 * table per game, capped by the Num-Hi-Scores JAD value. LEFT and RIGHT choose the game with
 * wrap-around, and FIRE asks for a confirm before clearing only that game's table. The clear is
 * checked in memory and again after loadPrefs reads the saved record back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play > High scores: one table of Num-Hi-Scores rows per mini-game; select clears that game's table after the confirm. */
public class HighScoresTest {

    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        // Caps each table at 3 rows, so the fourth insert into game 1 has to push out the lowest.
        GameHarness.useJad("Num-Hi-Scores: 3");
        game = GameHarness.bootToMainMenu();
    }

    static MenuScreen openHighScores() {
        // From the main menu FIRE opens menu 3, and its third item opens high-score menu 11.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(3), 3000);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(11), 3000);
        return game.menuScreen.currentMenu;
    }

    @Test
    public void leftRightPickTheGameAndSelectClearsItsTableAfterTheConfirm() {
        TourneyStore prefs = game.prefs;
        assertEquals(3, MainCanvas.numHiScores);
        assertNull(prefs.scoresMulti);
        // Inserts 100 to 400 into game 1; with three rows the table keeps 400, 300, 200 in
        // descending order and 100 drops out, while game 4 gets a single 50.
        for (int score = 100; score <= 400; score += 100) {
            prefs.insertScore(score, 1, 0);
        }
        prefs.insertScore(50, 4, 0);
        assertArrayEquals(new int[] {400, 300, 200}, prefs.scores[1]);

        MenuScreen menu = openHighScores();
        assertEquals(0, menu.selectedIndex);
        // LEFT from index 0 wraps to 8, the last game, and two RIGHTs then go 8, 0, 1.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(8, menu.selectedIndex);
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT);
        assertEquals(1, menu.selectedIndex);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.hud.visible && game.hud.panelX == 239, 3000);
        // The right soft key declines, so table 1 still holds 400.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(game.hud.visible);
        assertEquals(400, prefs.scores[1][0]);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.hud.visible && game.hud.panelX == 239, 3000);
        // The left soft key confirms and the screen stays on menu 11.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertFalse(game.hud.visible);
        assertTrue(GameHarness.inMenu(11));
        // Pass 0 checks memory; loadPrefs then reads the saved record, so pass 1 checks what was
        // stored.
        for (int pass = 0; pass < 2; pass++) {
            assertArrayEquals(new int[3], prefs.scores[1]);
            assertEquals("other games keep theirs", 50, prefs.scores[4][0]);
            assertTrue(prefs.loadPrefs());
        }
    }
}
