import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game H (RunScene) from Mini games: tutorial, steering, scoring, pause, end banner, results. */
public class RunTest {

    @Test
    public void runsFromQuickPlayThroughTheTutorialToTheResults() {
        MainCanvas game = GameHarness.bootToMainMenuWithCheats();
        RunScene run = (RunScene) GameHarness.startQuickPlay(7, 0);
        assertEquals(0, run.state);
        GameHarness.waitFor(() -> {
            GameHarness.press(GameHarness.FIRE);
            return run.state == 2 || run.state == 3;
        }, 20000);

        GameHarness.waitFor(() -> run.crowdCount > 0, 5000);
        int lane = run.player.body.z;
        game.keyPressed(GameHarness.UP);
        GameHarness.sleep(400);
        game.keyReleased(GameHarness.UP);
        assertTrue(run.player.body.z > lane);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.state == 3, 3000);

        GameHarness.press(GameHarness.HASH);
        assertEquals(6, run.state);
        assertEquals(1000, run.crowdCount);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        assertEquals(1000, game.prefs.scores[7][0]);
    }
}
