import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mini-game A (PenaltyShotScreen) from Play > Mini games: five free kicks, +300 for each that meets its objective. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PenaltyShotTest {

    /**
     * Booted once and shared by both tests, which run in name order.
     */
    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        game = GameHarness.bootToMainMenuWithCheats();
    }

    @Test
    public void aKickThatMeetsItsObjectiveScores300AndTheLastBallEndsWithTheScoreInTheHighScoreTable() {
        // Sound stays on for this test only. It is switched off as the test's last step, so a
        // failed assertion above leaves it on.
        game.prefs.soundOn = true;
        // Game 0 at difficulty 0; prefs.scores[0] below is this game's table.
        PenaltyShotScreen scene = (PenaltyShotScreen) GameHarness.startQuickPlay(0, 0);
        assertEquals(0, scene.state);
        assertTrue(game.hud.visible); // tutorial, three pages
        // There is no cap: the loop ends only once state 3 is reached.
        while (scene.state != 3) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue(scene.shotIndex < 5); // easy objectives
        // ballIndex counts down, so after this kick comes the end banner, not another ball.
        scene.ballIndex = 1; // the last of the five balls

        // one column left of centre, at mid height: a full-power kick needs no lift, a gentle one two steps
        boolean fullPower = scene.shotTable[scene.shotIndex][1] == 5;
        GameHarness.press(GameHarness.FIRE, GameHarness.LEFT);
        if (!fullPower) {
            GameHarness.press(GameHarness.UP, GameHarness.UP);
        }
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE); // no bend, then the power meter
        // The next FIRE, pressed while the meter reads the needed power, stops it there.
        GameHarness.waitFor(() -> scene.powerLevel == (fullPower ? 5 : 1), 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.currentSound == 3, 3000); // the kick
        GameHarness.waitFor(() -> scene.state == 10, 8000);
        assertTrue(scene.ballScored);
        // One kick on a score of 0: 0 + 300.
        assertEquals(300, scene.totalScore);

        GameHarness.waitFor(() -> scene.state == 12, 8000); // the kicker walks off, the end banner
        GameHarness.waitFor(() -> game.currentSound == 7, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        assertEquals(300, game.prefs.scores[0][0]);
        GameHarness.press(GameHarness.FIRE);
        game.prefs.soundOn = false;
    }

    @Test
    public void atExpertEachObjectiveChecksZonePowerAndBendAndTheBarStopsAHighKick() {
        PenaltyShotScreen scene = (PenaltyShotScreen) GameHarness.startQuickPlay(0, 3);
        for (int i = 0; i < 5; i++) {
            assertTrue(scene.slotChoices[i] >= 15); // expert objectives
        }
        while (scene.state != 3) {
            GameHarness.press(GameHarness.FIRE);
        }
        // While paused, kick() can set the scene's fields and call its steps without the frame
        // loop moving the ball.
        GameHarness.press(GameHarness.LEFT_SOFT); // paused: the scene stands still while the kicks are worked out
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);

        assertTrue(kick(scene, 3, 5, 0, 0, 0) > 0); // anywhere at full power
        // Objective 3 takes only power 5; 4 is refused with reason 274.
        assertEquals(0, kick(scene, 3, 4, 0, 0, 0));
        assertEquals(274, scene.failReason);
        assertTrue(kick(scene, 4, 1, 2, 0, 0) > 0); // a gentle one
        // Objective 4 takes power 1; 2 is refused with reason 275.
        assertEquals(0, kick(scene, 4, 2, 2, 0, 0));
        assertEquals(275, scene.failReason);
        assertEquals(0, kick(scene, 18, 5, 0, 0, 0)); // the top left corner
        // Power alone falls short; two lift steps and three aim-left steps reach net cell 1.
        assertEquals(1, kick(scene, 18, 5, 2, 3, 0));
        assertEquals(0, kick(scene, 10, 5, 0, 0, 0)); // bend it
        assertEquals(273, scene.failReason);
        // Three bend steps the negative way meet the objective.
        assertTrue(kick(scene, 10, 5, 0, 0, -3) > 0);

        // Four lift steps at full power. The bar is only judged at the goal line.
        kick(scene, 3, 5, 4, 0, 0); // high
        scene.checkGoalHit(atTheGoalLine(scene));
        assertFalse(scene.ballScored);
        assertEquals(276, scene.failReason);

        Ball ball = atTheGoalLine(scene); // low, its left edge 2 px outside the left post
        ball.body.y = 0;
        ball.body.x = MainCanvas.toFixed(scene.netLeftX - 2 + ball.halfWidth);
        ball.body.vx = -MainCanvas.toFixed(3);
        // Moving left at 3 px, the ball must come back off the post (vx turns positive) and still
        // count.
        scene.checkGoalHit(ball);
        assertTrue("a post rebound, not a clear miss", scene.ballScored);
        assertTrue(ball.body.vx > 0);
    }

    /**
     * Kicks the waiting ball as the keys would set it up (power, lift, aim left and bend in key steps) and judges it:
     * 0 if it misses its objective (the keeper takes it), else the net cell it flies into (-1 outside the net).
     */
    static int kick(PenaltyShotScreen scene, int objective, int power, int lift, int left, int bend) {
        scene.shotIndex = objective;
        scene.shotMask = scene.shotTable[objective][0];
        // Cleared so a reason left by an earlier kick can't satisfy the next assertion.
        scene.failReason = -1;
        // Each aim-left step is 10 px; a negative vx aims left.
        scene.shotAim.vx = -MainCanvas.toFixed(10) * left;
        // + binds tighter than >>, so this is the midpoint of minLift..maxLift, plus 5 px of
        // fixed-point lift per step.
        scene.shotAim.vy = (GameConstants.maxLift + GameConstants.minLift >> 1) + MainCanvas.toFixed(5) * lift;
        scene.balls[scene.activeBallIndex].pushX = GameConstants.bendStep * bend;
        scene.powerLevel = power;
        // Power is applied before the arrival is resolved.
        scene.applyKickPower();
        scene.resolveBallArrival();
        // A rejected kick returns 0 without looking at the net.
        return scene.shotRejected ? 0 : scene.findNetArea(atTheGoalLine(scene));
    }

    static Ball atTheGoalLine(PenaltyShotScreen scene) {
        // A copy is stepped here so the scene's own ball does not move.
        Ball ball = scene.balls[scene.activeBallIndex].copy();
        // Stops at horizonY or once vz is no longer positive; a ball with vz <= 0 is returned as
        // copied.
        while (MainCanvas.fromFixed(ball.body.z) < scene.horizonY && ball.body.vz > 0) {
            ball.update();
        }
        return ball;
    }
}
