/*
 * Plays the keepy-uppy mini-game through the scene states these loops step through: 0 tutorial, 1
 * waiting for a ball, 2 in play, 3 over. header polls the ball's fixed-point height every 2 ms and
 * presses FIRE at the chosen spot, so results depend on timing against the running game. Both
 * tests share one game booted with cheats, so their scores land in the same table 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Mini-game G (BounceScreen) from Play > Mini games: keepy-uppy headers, FIRE in the sweet spot, 3 balls. */
public class KeepyUppyTest {

    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        game = GameHarness.bootToMainMenuWithCheats();
    }

    @Test
    public void headsTheBallPausesAndEndsAfterThreeBallsWithTheScoreInTheHighScoreTable() {
        BounceScreen scene = startAndPassTheTutorial(0);
        // At level 0 one header in the sweet spot scores 50.
        header(scene, true);
        assertEquals(50, scene.totalScore);

        // Pausing opens menu 8 and leaves scene.state at 2; FIRE (Resume) brings game.state back
        // to 3.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.state == 3, 3000);
        assertEquals(2, scene.state);

        // Lets the remaining balls drop on their own, pressing FIRE whenever state 1 waits for the
        // next ball, for up to 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (scene.state < 3 && System.currentTimeMillis() < end) {
            if (scene.state == 1) {
                GameHarness.press(GameHarness.FIRE); // next ball
            }
            GameHarness.sleep(50);
        }
        assertEquals(3, scene.state);
        // ballIndex has counted down to 0, and the score is still the one header's 50.
        assertEquals(0, scene.ballIndex);
        assertEquals(50, scene.totalScore);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        // The 50 may sit in row 0 or row 1, because the other test can run first and put 1000
        // above it.
        assertTrue(game.prefs.scores[6][0] == 50 || game.prefs.scores[6][1] == 50);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void atExpertTheSweetSpotIsNarrowAndAMistimedHeaderScoresNothingAndDropsTheBall() {
        BounceScreen scene = startAndPassTheTutorial(3);
        // Level 3 sets tolerance to 3, the half-width of the window header aims into.
        assertEquals(3, scene.tolerance);
        header(scene, true);
        assertEquals(50, scene.totalScore);

        // A press away from the sweet spot adds nothing, resets bounceCount and puts launchY at
        // 222 - 27.
        header(scene, false);
        assertEquals(50, scene.totalScore);
        assertEquals(0, scene.bounceCount);
        assertEquals(222 - 27, scene.launchY);

        // With cheats on, HASH ends the game with 1000 as the total.
        GameHarness.press(GameHarness.HASH);
        GameHarness.waitFor(() -> scene.state == 3, 3000);
        assertEquals(1000, scene.totalScore);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        // 1000 is above anything the other test leaves, so it tops table 6.
        assertEquals(1000, game.prefs.scores[6][0]);
        GameHarness.press(GameHarness.FIRE);
    }

    static BounceScreen startAndPassTheTutorial(int level) {
        BounceScreen scene = (BounceScreen) GameHarness.startQuickPlay(6, level);
        assertEquals(0, scene.state);
        // Stops as soon as the state leaves 0, so no extra press carries into the next phase.
        for (int i = 0; i < 6 && scene.state == 0; i++) {
            GameHarness.press(GameHarness.FIRE); // three tutorial pages
        }
        for (int i = 0; i < 5 && scene.state == 1; i++) {
            GameHarness.press(GameHarness.FIRE); // the "get ready" panel
        }
        assertEquals(2, scene.state);
        return scene;
    }

    /** Presses FIRE as the falling ball passes the sweet spot, or well above it. */
    static void header(BounceScreen scene, boolean inSweetSpot) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            int y = MainCanvas.fromFixed(scene.ball.body.y);
            // Fires only while in play, with vy below 0 and no launch under way, choosing either
            // the window around targetY or a height more than 20 past it.
            if (scene.state == 2 && scene.ball.body.vy < 0 && !scene.ballLaunched
                    && (inSweetSpot ? Math.abs(y - scene.targetY) < scene.tolerance : y > scene.targetY + 20)) {
                GameHarness.press(GameHarness.FIRE);
                return;
            }
            // Polling every 2 ms keeps checks close together around the narrow expert window.
            GameHarness.sleep(2);
        }
        // Reached only when 8 seconds pass without a press.
        throw new AssertionError("the ball never fell past the sweet spot");
    }
}
