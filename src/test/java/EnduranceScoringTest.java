/*
 * Checks EnduranceScreen's scoring and time limit by setting its fields and calling handleInput
 * and updateGame directly. The setup passes the screens before play and then opens the pause menu.
 * That keeps the game loop from touching the fields between the tests' own calls.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** EnduranceScreen's rules, on a game started at difficulty 2 from Mini games and held in the pause menu. */
public class EnduranceScoringTest {

    static EnduranceScreen endurance;

    @BeforeClass
    public static void startAGameAtDifficulty2AndPauseIt() {
        GameHarness.bootToMainMenuWithCheats();
        endurance = (EnduranceScreen) GameHarness.startQuickPlay(8, 2);
        // FIRE is pressed on every poll until state 2, however many screens come first.
        GameHarness.waitFor(() -> {
            GameHarness.press(GameHarness.FIRE);
            return endurance.state == 2;
        }, 10000);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
    }

    /** Puts every ball dx pixels right of the cursor, presses FIRE in the game's update and returns the points won. */
    static int fireWithTheBallsAt(int dx) {
        EnduranceScreen e = endurance;
        // Each lane is reset and its shot sprite stopped, so every ball starts fresh for the
        // update.
        for (int i = 0; i < e.LANE_COUNT; i++) {
            e.lanes[i].hidden = false;
            e.lanes[i].done = false;
            e.lanes[i].active = false;
            e.lanes[i].time = Long.MAX_VALUE;
            e.shotSprites[i].stop();
            // Converts the cursor's screen x plus the camera offset to fixed point, putting the
            // ball dx pixels right of the cursor on screen.
            e.shotSprites[i].body.x = MainCanvas.toFixed(e.aimPoint.x + dx + MainCanvas.fromFixed(e.cameraPos.x));
            e.shotSprites[i].body.y = 0;
            e.shotSprites[i].body.z = StadiumScene.distanceToLane(e.aimPoint.y + MainCanvas.fromFixed(e.cameraPos.y));
        }
        e.firedLane = -1;
        e.phase = e.PHASE_ARMED;
        int before = e.totalScore;
        e.handleInput(0x20);
        e.updateGame();
        return e.totalScore - before;
    }

    @Test
    public void aHitScoresByItsAccuracyPlusAComboOf50PerHitInARow() {
        // Each hit scores for accuracy (50 at dx 0, 40 at 7, 20 at 15) plus 50 for each earlier
        // hit in the run. A miss at 25 scores 0 and restarts the run.
        assertEquals(0, fireWithTheBallsAt(25));
        assertEquals(50, fireWithTheBallsAt(0));
        assertEquals(40 + 50, fireWithTheBallsAt(7));
        assertEquals(20 + 100, fireWithTheBallsAt(15));
        assertEquals(0, fireWithTheBallsAt(25));
        assertEquals(50, fireWithTheBallsAt(0));
    }

    @Test
    public void theGameEndsAfter45Seconds() {
        long startMs = endurance.startMs;
        endurance.bonusPending = false;
        // Setting startMs to timeLimit + 1 is enough for one updateGame to end the game.
        endurance.startMs = endurance.timeLimit + 1;
        endurance.updateGame();
        assertEquals(3, endurance.state);
        // The fields are restored so the other test, run in either order, finds the game armed and
        // in play.
        endurance.startMs = startMs;
        endurance.state = 2;
        endurance.phase = endurance.PHASE_ARMED;
    }
}
