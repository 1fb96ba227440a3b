/*
 * Boots with cheats, starts game 7 from quick play at difficulty 2, presses FIRE until the run
 * reaches state 2 or 3, waits for state 3 and then pauses it into menu 8. The scene stands still
 * there, so each test drives the one shared static run by setting its fields and calling
 * updateDistance, applyInput or updateLayer by hand. Each test sets the fields it relies on before
 * checking totals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** RunScene's rules, on a run started at difficulty 2 from Mini games and held in the pause menu. */
public class RunScoringTest {

    static RunScene run;

    @BeforeClass
    public static void startARunAtDifficulty2AndPauseIt() {
        GameHarness.bootToMainMenuWithCheats();
        run = (RunScene) GameHarness.startQuickPlay(7, 2);
        // The condition itself presses FIRE on every poll, so waitFor keeps paging through the
        // intro until play starts.
        GameHarness.waitFor(() -> {
            GameHarness.press(GameHarness.FIRE);
            return run.state == 2 || run.state == 3;
        }, 20000);
        GameHarness.waitFor(() -> run.state == 3, 5000);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
    }

    @Test
    public void distanceScoresOnlyOnTheGlowingTrackAndTwiceAsFastAtDifficulty0() {
        // At difficulty 2 the expected speed is 50 + 2 * 18 = 86.
        assertEquals(50 + 2 * 18, run.targetSpeed);
        run.scoreAccum = 0;
        // An unreachable bonus distance keeps distance bonuses out of the totals checked below.
        run.nextBonusDistance = Integer.MAX_VALUE;
        run.scrollTarget = 100;
        run.trickReady = false;
        run.updateDistance();
        assertEquals(0, run.totalScore);
        run.trickReady = true;
        // With scrollTarget 100 at rewardLevel 2, each update adds one point: ten calls give 10.
        for (int i = 0; i < 10; i++) {
            run.updateDistance();
        }
        assertEquals(10, run.totalScore);
        // One update at rewardLevel 0 adds 2, taking the total from 10 to 12; rewardLevel is then
        // put back to 2.
        run.rewardLevel = 0;
        run.updateDistance();
        run.rewardLevel = 2;
        assertEquals(12, run.totalScore);
    }

    @Test
    public void aTrickOnALitPadScores40AtMostOncePerTenTiles() {
        run.scoreAccum = 0;
        run.trickActive = false;
        run.nearTrickTarget = true;
        run.lastTrickDistance = 0;
        // One past ten tiles from lastTrickDistance 0, so the spacing rule allows a trick.
        run.distanceTravelled = run.tileWidth * 10 + 1;
        run.applyInput(0, 0x20);
        assertTrue(run.trickActive);
        assertEquals(40, MainCanvas.fromFixed(run.scoreAccum));
        run.trickActive = false;
        // Same distance as the scored trick, so it adds nothing.
        run.applyInput(0, 0x20);
        assertEquals(40, MainCanvas.fromFixed(run.scoreAccum));
        // Twenty tiles farther but off the lit pad: still no score.
        run.nearTrickTarget = false;
        run.distanceTravelled += run.tileWidth * 20;
        run.applyInput(0, 0x20);
        assertEquals(40, MainCanvas.fromFixed(run.scoreAccum));
    }

    @Test
    public void theLastConeHitKnocksTheConeOverAndEndsTheRun() {
        run.trickActive = false;
        // One retry left makes this cone hit the last one.
        run.retries = 1;
        run.ballIndex = 1;
        Sprite cone = run.coneTemplate.self();
        cone.position = run.player.body.copy();
        run.obstacles.insertElementAt(cone, 0);
        // Time is advanced by hand, 70 ms per tick for at most 300 ticks, because the paused scene
        // does not tick on its own.
        long now = run.lastTickMs;
        for (int tick = 0; tick < 300 && run.state != 6; tick++) {
            now += 70;
            run.updateLayer(0, 0, now);
        }
        assertEquals(0, run.retries);
        assertEquals(6, run.state);
        assertTrue(cone.flipped);
        assertEquals(cone.frameEnd, cone.frame);
        assertTrue(cone.frameEnd > 0);
    }
}
