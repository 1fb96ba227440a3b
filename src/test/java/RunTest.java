/*
 * Plays a whole training run on Easy through real key events, the way a player would. It opens
 * training, selects item 72, passes the tutorial, checks that UP moves the runner and that pause
 * and resume work. A loop then steers once a frame until the finish state 4, and the run's retries
 * and score are checked before the results lead to menu 13. The steering loop uses clear to test
 * each move one frame ahead against the cones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game H (RunScene), Concentration, from the tournament's training on Easy: tutorial, steering, pause, the finish line, results. */
public class RunTest {

    @Test(timeout = 300000)
    public void runsThroughTheTutorialPastEveryRowOfConesToTheFinishLineAndTheResults() {
        MainCanvas game = GameHarness.bootToMainMenu();
        GameHarness.openTraining();
        // RIGHT at most 12 times, until item id 72 is selected.
        for (int i = 0; i < 12 && game.menuScreen.currentMenu.itemIds[game.menuScreen.currentMenu.selectedIndex] != 72; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.leaveLoadingScreen();
        RunScene run = (RunScene) game.currentMode;
        // Easy training gives rewardLevel 0, and the run opens in state 0.
        assertEquals(0, run.rewardLevel);
        assertEquals(0, run.state);
        GameHarness.waitFor(() -> {
            GameHarness.press(GameHarness.FIRE);
            return run.state == 2 || run.state == 3;
        }, 20000);

        // Steering starts only after the run has begun scoring.
        GameHarness.waitFor(() -> run.totalScore > 0, 5000);
        int lane = run.player.body.z;
        game.keyPressed(GameHarness.UP);
        GameHarness.sleep(400);
        game.keyReleased(GameHarness.UP);
        // Holding UP raises body.z, so UP moves toward larger lanes and DOWN toward smaller.
        assertTrue(run.player.body.z > lane);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        GameHarness.press(GameHarness.FIRE);
        // FIRE in the pause menu resumes play, putting game.state back to 3.
        GameHarness.waitFor(() -> game.state == 3, 3000);

        // as a player would, once a frame: keep to the lit side of the path, steer to the open side of the next row of
        // cones when the move clears every cone, and do a trick on a lit pad
        int held = 0, top = run.maxLaneY - GameConstants.screenOffset / 2, bottom = run.minLaneY + GameConstants.screenOffset / 2;
        for (; run.state != 4; GameHarness.waitFrames(1)) {
            // The runner's distance from the track start, out of fixed point, divided by
            // tileWidth: 250 with a tileWidth of 50 is tile 5.
            int tile = MainCanvas.fromFixed(run.player.body.x - run.trackStart.x) / run.tileWidth;
            int target = ((Integer) run.segmentKinds.elementAt(tile)).intValue() % 2 == 1 ? top : bottom;
            // The first live cone, in list order, between 1 and 89 ahead overrides the path: a
            // cone below mid-lane sends the runner to top, otherwise to bottom.
            for (int i = 0; i < run.obstacles.size(); i++) {
                Sprite cone = (Sprite) run.obstacles.elementAt(i);
                int dx = MainCanvas.fromFixed(cone.position.x - run.player.body.x);
                if (!cone.paused && dx > 0 && dx < 90) {
                    target = cone.position.z < (run.minLaneY + run.maxLaneY) / 2 ? top : bottom;
                    break;
                }
            }
            int z = run.player.body.z, margin = MainCanvas.toFixed(9);
            // A dead band of 9 either side of the target stops the runner from wobbling around it.
            int way = z < target - margin ? 1 : z > target + margin ? -1 : 0;
            // A step is taken only if both 12 and 18 further along are clear of cones; otherwise
            // the runner holds its lane.
            if (way != 0 && !(clear(run, z + way * MainCanvas.toFixed(12)) && clear(run, z + way * MainCanvas.toFixed(18)))) {
                way = 0;
            }
            int key = way > 0 ? GameHarness.UP : way < 0 ? GameHarness.DOWN : 0;
            // Keys change only on a new direction: the old key is released before the new one is
            // pressed, so at most one is held.
            if (key != held) {
                if (held != 0) {
                    game.keyReleased(held);
                }
                if ((held = key) != 0) {
                    game.keyPressed(key);
                }
            }
            if (run.nearTrickTarget && !run.trickActive) {
                game.keyPressed(GameHarness.FIRE);
                GameHarness.waitFrames(1);
                game.keyReleased(GameHarness.FIRE);
            }
            // The run reaching state 6 inside this loop means it ended on cones, not at the
            // finish.
            assertTrue("the run ends at the finish line, not on cones", run.state < 6);
        }
        if (held != 0) {
            game.keyReleased(held);
        }
        // Retries still at 3 shows no cone was hit.
        assertEquals("no row of cones tripped the runner", 3, run.retries);
        assertTrue(run.totalScore >= 750);
        GameHarness.waitFor(() -> run.state == 6, 10000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
    }

    /** Whether a runner at lane z, one frame on, is at least 19 from every cone that can still trip him. */
    static boolean clear(RunScene run, int z) {
        for (int i = 0; i < run.obstacles.size(); i++) {
            Sprite cone = (Sprite) run.obstacles.elementAt(i);
            // Subtracting scrollTarget / 10 moves the cone to where it stands relative to the
            // runner one frame on.
            int dx = MainCanvas.fromFixed(cone.position.x - run.player.body.x) - run.scrollTarget / 10;
            int dz = MainCanvas.fromFixed(cone.position.z - z);
            // 361 is 19 squared; paused and knocked-over cones are skipped.
            if (!cone.paused && !cone.flipped && dx * dx + dz * dz < 361) {
                return false;
            }
        }
        return true;
    }
}
