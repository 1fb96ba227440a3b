/*
 * Plays the endurance mini-game once from quick play, from the tutorial through to the results.
 * Along the way it checks the sweep, the pause and the HASH end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Mini-game I (EnduranceScreen) from Mini games: tutorial, sweeping cursor, pause, end banner, results. */
public class EnduranceTest {

    @Test
    public void playsFromQuickPlayThroughTheTutorialToTheResults() {
        MainCanvas game = GameHarness.bootToMainMenuWithCheats();
        EnduranceScreen endurance = (EnduranceScreen) GameHarness.startQuickPlay(8, 0);
        assertEquals(1, endurance.state);
        // FIRE on each poll until the tutorial, state 0, is reached; one more FIRE starts play.
        GameHarness.waitFor(() -> {
            GameHarness.press(GameHarness.FIRE);
            return endurance.state == 0;
        }, 10000);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, endurance.state);

        int x = endurance.aimPoint.x, y = endurance.aimPoint.y;
        // Waits for the cursor to move on its own before UP reverses the sweep.
        GameHarness.waitFor(() -> endurance.aimPoint.x != x || endurance.aimPoint.y != y, 3000);
        int sweep = endurance.sweepDirection;
        GameHarness.press(GameHarness.UP);
        assertNotEquals(sweep, endurance.sweepDirection);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.state == 3, 3000);

        GameHarness.press(GameHarness.HASH);
        // HASH ends the game on the spot with the cheat's 1000.
        assertEquals(3, endurance.state);
        assertEquals(1000, endurance.totalScore);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        assertEquals(1000, game.prefs.scores[8][0]);
    }
}
