/*
 * Plays the dodge mini-game from quick play with the cheats on. It covers a single dodge, pausing
 * and resuming, the HASH end with 1000, a five-dodge combo, a wrong arrow, and the clock running
 * out. Both tests share one boot and use the same helper to pass the tutorial and the get-ready
 * panel. dodgeNextTackler answers each prompt with the arrow that matches expectedKey.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Mini-game F (DodgeGameScreen) from Play > Mini games: press the arrow shown before each tackler arrives. */
public class DodgeTest {

    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        game = GameHarness.bootToMainMenuWithCheats();
    }

    @Test
    public void dodgesATacklePausesAndEndsWithTheScoreInTheHighScoreTable() {
        DodgeGameScreen scene = startAndPassTheTutorial(0);
        dodgeNextTackler(scene);
        assertEquals(25, scene.totalScore);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.state == 3, 3000);
        // Resuming returns to the same scene, still in state 2.
        assertEquals(2, scene.state);

        GameHarness.press(GameHarness.HASH);
        GameHarness.waitFor(() -> scene.state == 4, 3000);
        assertEquals(1000, scene.totalScore);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        // The top entry for game index 5 takes the 1000.
        assertEquals(1000, game.prefs.scores[5][0]);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void fiveDodgesInARowEarnTheComboBonusAWrongArrowBreaksItAndTheClockEndsPlay() {
        DodgeGameScreen scene = startAndPassTheTutorial(2);
        assertEquals(45, scene.approachOffset);
        for (int i = 0; i < 5; i++) {
            dodgeNextTackler(scene);
        }
        assertEquals(5, scene.comboCount);
        // Four plain dodges at 25 each, then the fifth at 25 plus a bonus of 10: 135 in all.
        assertEquals(4 * 25 + (25 + 10), scene.totalScore);

        GameHarness.waitFor(() -> scene.arrowPrompt.visible && scene.expectedKey != -1, 5000);
        // This is always the wrong arrow: DOWN when UP is expected, otherwise UP. The score stays
        // at 135 and the combo drops to zero.
        GameHarness.press(scene.expectedKey == 514 ? GameHarness.DOWN : GameHarness.UP);
        assertEquals(0, scene.comboCount);
        assertEquals(135, scene.totalScore);

        // Moves startMs to 44900 so that the clock ends play within the wait below.
        scene.startMs = 44900;
        GameHarness.waitFor(() -> scene.state == 4, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        // Either of the top two entries counts, because with no fixed method order the other
        // test's 1000 may already be first.
        assertTrue(game.prefs.scores[5][0] == 135 || game.prefs.scores[5][1] == 135);
        GameHarness.press(GameHarness.FIRE);
    }

    static DodgeGameScreen startAndPassTheTutorial(int level) {
        DodgeGameScreen scene = (DodgeGameScreen) GameHarness.startQuickPlay(5, level);
        assertEquals(level, scene.rewardLevel);
        assertEquals(0, scene.state);
        assertTrue(scene.arrowPrompt.visible);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> scene.state == 1, 3000);
        // At most five FIRE presses while the get-ready state 1 lasts.
        for (int i = 0; i < 5 && scene.state == 1; i++) {
            GameHarness.press(GameHarness.FIRE); // the "get ready" panel: slide it in, then go
        }
        assertEquals(2, scene.state);
        return scene;
    }

    /** Waits for the arrow prompt and presses the arrow it shows. */
    static void dodgeNextTackler(DodgeGameScreen scene) {
        GameHarness.waitFor(() -> scene.arrowPrompt.visible && scene.expectedKey != -1, 5000);
        int score = scene.totalScore;
        // Codes 514, 32772 and 8208 map to UP, DOWN and RIGHT; any other code gets LEFT.
        switch (scene.expectedKey) {
            case 514: GameHarness.press(GameHarness.UP); break;
            case 32772: GameHarness.press(GameHarness.DOWN); break;
            case 8208: GameHarness.press(GameHarness.RIGHT); break;
            default: GameHarness.press(GameHarness.LEFT); break;
        }
        assertTrue("no points for the arrow shown", scene.totalScore > score);
    }
}
