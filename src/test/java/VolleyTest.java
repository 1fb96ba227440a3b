import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mini-game B (GameScreen) from Play > Mini games: run into the shrinking circle, 5 volleys the pass at goal; 60 s. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VolleyTest {

    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        game = GameHarness.bootToMainMenuWithCheats();
    }

    @Test
    public void aVolleyFromTheCircleScoresAndTheClockEndsPlayWithTheScoreInTheHighScoreTable() {
        GameScreen scene = (GameScreen) GameHarness.startQuickPlay(1, 0);
        assertEquals(1, scene.state); // "get ready"
        // Each FIRE press may be needed to leave "get ready", so the test keeps pressing until the
        // state changes.
        while (scene.state == 1) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitFor(() -> scene.scrollX >= scene.offsetX, 3000);
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE); // two tutorial pages
        assertEquals(2, scene.state);

        runIntoTheCircleAndVolley(scene);
        GameHarness.waitFor(() -> scene.totalScore > 0, 8000);
        int score = scene.totalScore;
        assertTrue(score == 25 || score == 50);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);
        scene.startMs = 59900; // the last tenth of a second
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> scene.state == 3, 8000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        assertEquals(score, game.prefs.scores[1][0]);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void atExpertTheCircleMustBeMetSquarelyAndAStreakAddsFiftyAVolleyMore() {
        GameScreen scene = (GameScreen) GameHarness.startQuickPlay(1, 3);
        assertEquals(6, scene.step);
        GameHarness.press(GameHarness.LEFT_SOFT); // paused: the scene stands still
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);

        Rect circle = new Rect();
        circle.setBounds(100, 200, 35, 14);
        assertTrue(scene.intersects(box(100), circle));
        assertEquals(3, scene.hitGrade);
        scene.intersects(box(105), circle); // 85 % of it: good on easy, less here
        assertEquals(2, scene.hitGrade);
        scene.intersects(box(120), circle);
        assertEquals(4, scene.hitGrade);
        // Grade 4 counts as a miss.
        scene.checkHitZone(scene.overlapPercent);
        assertTrue(scene.missed);

        // The totals climb 0, 50, 150, 275; resetRound between volleys keeps totalScore and
        // comboStreak.
        scene.totalScore = 0;
        scene.comboStreak = 0;
        scene.hitGrade = 3;
        assertEquals(0, scene.computeScore());
        assertEquals(50, scene.totalScore);
        scene.resetRound();
        scene.hitGrade = 2;
        assertEquals(50, scene.computeScore());
        assertEquals(150, scene.totalScore);
        scene.resetRound();
        scene.hitGrade = 1;
        assertEquals(100, scene.computeScore());
        assertEquals(275, scene.totalScore);

        scene.isHost = true; // the training target reached while the last volley flies: play ends a second later
        scene.totalScore = LookupTables.limitPairs[game.mode][1];
        scene.delayedGameOver = true;
        scene.startMs = 30000;
        assertFalse(scene.checkGameOver());
        scene.startMs = 31001;
        assertTrue(scene.checkGameOver());

        scene.startMs = 60001;
        scene.delayedGameOver = false;
        assertTrue(scene.checkGameOver());
        assertEquals(3, scene.state);
        assertFalse(scene.isReady());
    }

    static Rect box(int x) {
        Rect box = new Rect();
        box.setBounds(x, 200, 35, 14);
        return box;
    }

    /** Runs the player with the arrow keys to the circle's row, then along it, and stops there with 5. */
    static void runIntoTheCircleAndVolley(GameScreen scene) {
        // At most 10 attempts, so a volley that never starts cannot hang the test; it stops once
        // swingState leaves 0.
        for (int tries = 0; scene.swingState == 0 && tries < 10; tries++) {
            // Measured from the player's bottom edge, so the run stops with his feet on the
            // circle's row.
            int dy = scene.target.y - (scene.cursor.y + scene.cursor.height);
            int dx = scene.target.x - scene.cursor.x;
            // Counting starts at a fresh frame boundary, so the step count in run() matches frames
            // exactly.
            int frame = nextFrame();
            frame = run(frame, scene, dy, GameHarness.UP, GameHarness.DOWN);
            run(frame, scene, dx, GameHarness.LEFT, GameHarness.RIGHT);
            tap(GameHarness.FIRE);
            GameHarness.sleep(300);
        }
    }

    /**
     * Turns the player toward d and lets him run the nearest number of steps to it, one a frame. A key tapped during
     * frame k is read in frame k + 2, before that frame's step; returns the frame in which to tap the next key.
     */
    static int run(int frame, GameScreen scene, int d, int back, int forward) {
        // Rounds to the nearest whole step: with step 6, d = 10 gives (10 + 3) / 6 = 2 steps and d
        // = 8 gives 1.
        int steps = (Math.abs(d) + scene.step / 2) / scene.step;
        if (steps > 0) {
            tap(d < 0 ? back : forward);
            // The key is only read two frames after the tap, so waiting until frame + steps leaves
            // the next tap to land as this run ends.
            while (game.frameCount < frame + steps) {
                GameHarness.sleep(1);
            }
        }
        return frame + steps;
    }

    static int nextFrame() {
        int frame = game.frameCount;
        while (game.frameCount == frame) {
            GameHarness.sleep(1);
        }
        return game.frameCount;
    }

    static void tap(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }
}
