/*
 * Plays the passing mini-game (game 4) with cheats on, the two tests run in name order.
 * startAndPassTheTutorial steps through tutorial pages 280 to 283 and the get-ready panel into
 * state 2. The first test passes once, then loses each ball by passing toward an empty lane; the
 * second pauses so it can call tryKick directly, then waits for a slide tackle and hops over it.
 * Same-lane checks compare Worker.size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mini-game E (GameScene) from Play > Mini games: pass between team-mates on two lanes, 5 hops a tackle; 3 balls. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PassingTest {

    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        game = GameHarness.bootToMainMenuWithCheats();
    }

    @Test
    public void aPassAcrossScoresAndThreeLostBallsEndWithTheScoreInTheHighScoreTable() {
        GameScene scene = startAndPassTheTutorial(0);
        // At level 0 one pass gives score 1 and 100 points.
        passAcross(scene);
        assertEquals(1, scene.score);
        assertEquals(100, scene.totalScore);

        // For each ball: wait for a runner or a change of state, press through state 1, then pass
        // toward the side with nobody on it; ballIndex reads 2, 1, 0 in turn.
        for (int ball = 2; ball >= 0; ball--) {
            GameHarness.waitFor(() -> scene.state != 2 || scene.findActiveRunner() != null, 5000);
            while (scene.state == 1) {
                GameHarness.press(GameHarness.FIRE); // next ball
            }
            Worker runner = scene.findActiveRunner();
            GameHarness.press(runner.size == 1 ? GameHarness.DOWN : GameHarness.UP); // nobody on that side
            assertEquals(ball, scene.ballIndex);
            GameHarness.waitFor(() -> scene.state != 2, 8000);
        }
        assertEquals(3, scene.state);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        // 100 tops table 4.
        assertEquals(100, game.prefs.scores[4][0]);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void atExpertAPassIsWorthFortyAndAHopKeepsTheBallFromASlideTackle() {
        GameScene scene = startAndPassTheTutorial(3);
        GameHarness.waitFor(() -> scene.runners.size() > 1, 3000);
        GameHarness.press(GameHarness.LEFT_SOFT); // paused: the pass across is worked out while the scene stands still
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        Worker passer = scene.findActiveRunner();
        int speed = passer.body.vx;
        // Called straight on the paused scene with 514 as its second argument; at level 3 the pass
        // gives score 1 and quadruples the passer's vx.
        scene.tryKick(passer, 514);
        assertEquals(1, scene.score);
        assertEquals("the passer runs on four times as fast", speed << 2, passer.body.vx);
        GameHarness.press(GameHarness.FIRE); // Resume
        // The 40 for an expert pass shows in totalScore once the scene has resumed.
        assertEquals(40, scene.totalScore);

        Worker tackler = null;
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds for an opponent in state 17 on the active runner's lane,
        // scanning a copy of opponents taken with toArray rather than the collection itself.
        while (tackler == null && System.currentTimeMillis() < end) {
            Worker runner = scene.findActiveRunner();
            Object[] opponents = scene.opponents.toArray();
            for (int i = 0; runner != null && i < opponents.length; i++) {
                Worker o = (Worker) opponents[i];
                if (o.state == 17 && o.size == runner.size) {
                    tackler = o;
                }
            }
            GameHarness.sleep(5);
        }
        assertNotNull(tackler);
        // FIRE hops; the ball is kept if the tackler leaves opponents while ballIndex stays at 3.
        GameHarness.press(GameHarness.FIRE);
        final Worker sliding = tackler;
        GameHarness.waitFor(() -> !scene.opponents.contains(sliding) || scene.ballIndex < 3, 5000);
        assertEquals(3, scene.ballIndex);
    }

    static GameScene startAndPassTheTutorial(int level) {
        GameScene scene = (GameScene) GameHarness.startQuickPlay(4, level);
        // rewardLevel follows the level passed in.
        assertEquals(level, scene.rewardLevel);
        assertEquals(0, scene.state);
        for (int page = 280; page <= 283; page++) {
            assertEquals(page, scene.tutorialPage);
            GameHarness.press(GameHarness.FIRE);
        }
        while (scene.state == 1) {
            GameHarness.press(GameHarness.FIRE); // the "get ready" panel: slide it in, then go
        }
        assertEquals(2, scene.state);
        return scene;
    }

    /** Waits for the first team-mate on the far lane, then passes up to him. */
    static void passAcross(GameScene scene) {
        GameHarness.waitFor(() -> scene.runners.size() > 1, 3000);
        GameHarness.press(GameHarness.UP);
    }
}
