import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mini-game C (PowerMeterScreen): aim along the goal, time the power meter, beat the keeper; five shots. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PowerMeterTest {

    /**
     * Booted once and shared by all three tests, which run in name order.
     */
    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        game = GameHarness.bootToMainMenuWithCheats();
    }

    @Test
    public void aShotAtThePostBeatsTheKeeperAndTheLastBallEndsWithTheScoreInTheHighScoreTable() {
        // Game 2 at difficulty 0; its scores land in prefs.scores[2].
        PowerMeterScreen scene = (PowerMeterScreen) GameHarness.startQuickPlay(2, 0);
        assertEquals(0, scene.state); // the instructions
        passTheIntro(scene);
        GameHarness.waitFor(() -> scene.phase == 1, 5000); // the ball is on the spot
        scene.ballIndex = 1; // the last of the five balls
        shootAtTheLeftPost(scene);
        // A result of 0 is a goal, 1 a save, and 2 a shot over the bar.
        assertEquals(0, scene.result);
        // A goal scores 100 + 2 * power, e.g. 220 at power 60 and 260 at power 80.
        int score = 100 + 2 * scene.power;
        assertEquals(score, scene.totalScore);

        GameHarness.waitFor(() -> scene.state == 3, 5000); // the end banner
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        assertEquals(score, game.prefs.scores[2][0]);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void atExpertTheMeterRunsFasterTheRedFliesOverTheLowestGreenIsSavedAndMorePowerScoresMore() {
        PowerMeterScreen scene = (PowerMeterScreen) GameHarness.startQuickPlay(2, 3);
        // At expert the meter moves 11 per step.
        assertEquals(11, scene.powerStep);
        passTheIntro(scene);
        GameHarness.waitFor(() -> scene.phase == 1, 5000);
        GameHarness.press(GameHarness.LEFT_SOFT); // paused: the shots are worked out while the scene stands still
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);

        // At aim 80, power 90 (the red) flies over and power 10 is saved; neither scores.
        assertEquals(2, shoot(scene, 80, 90));
        assertEquals(1, shoot(scene, 80, 10));
        assertEquals(0, scene.totalScore);
        assertEquals(0, shoot(scene, 80, 60)); // beyond the keeper's reach, whichever way he dives
        // 100 + 2 * 60 = 220.
        assertEquals(220, scene.totalScore);
        assertEquals(0, shoot(scene, 160, 80));
        // 100 + 2 * 80 = 260 more.
        assertEquals(220 + 260, scene.totalScore);
        // Four shots leave the last of the five balls.
        assertEquals(1, scene.ballIndex);

        // FIRE resumes from the pause, then '#' brings the end banner.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.state == 3, 3000);
        GameHarness.press(GameHarness.HASH);
        GameHarness.waitFor(() -> scene.state == 3, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void trainingShowsItsTargetEndsEarlyAt1000AndRaisesAttackByTwo() {
        // Up to eight right soft presses get back to the main menu.
        for (int i = 0; i < 8 && !GameHarness.inMenu(2); i++) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
        }
        GameHarness.press(GameHarness.FIRE); // Play
        GameHarness.waitFor(() -> GameHarness.inMenu(3), 3000);
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE); // Tournament, tier, cup
        GameHarness.waitFor(() -> GameHarness.inMenu(14), 3000);
        for (int i = 0; i < 8 && !GameHarness.inMenu(5); i++) {
            GameHarness.press(GameHarness.FIRE); // the bracket help, then the training grid
        }
        for (int i = 0; i < 8 && game.menuScreen.currentMenu.overlayActive; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE);
        // Loading is done once loadText shows strings[13]; FIRE after a short wait leaves the
        // loading screen.
        GameHarness.waitFor(() -> game.state == 0 && MainCanvas.strings[13].equals(game.loadText), 20000);
        GameHarness.sleep(300);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.state == 3, 5000);
        PowerMeterScreen scene = (PowerMeterScreen) game.currentMode;
        assertTrue(scene.isHost);
        GameHarness.press(GameHarness.FIRE);
        // Training opens on the target as state 1.
        assertEquals(1, scene.state); // the training target
        passTheIntro(scene);

        int attack = game.playerTeam.values[0];
        GameHarness.waitFor(() -> scene.phase == 1, 5000);
        // 900 plus one goal of at least 220 passes 1000, so training ends after this first shot
        // with four balls left.
        scene.totalScore = 900;
        shootAtTheLeftPost(scene);
        GameHarness.waitFor(() -> scene.state == 3, 5000);
        assertEquals(4, scene.ballIndex);
        // bonusTier 2 goes with the +2 to attack checked below.
        assertEquals(2, scene.bonusTier);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        assertEquals(attack + 2, game.playerTeam.values[0]);
        // Index 2 is the game that startQuickPlay(2, ...) opens.
        assertTrue(game.prefs.unlocked[2]);
    }

    static void passTheIntro(PowerMeterScreen scene) {
        // Up to ten presses, and the intro must end at exactly state 2.
        for (int i = 0; i < 10 && scene.state < 2; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(2, scene.state);
    }

    /** LEFT to the post, FIRE, FIRE with the meter rising past 60 (below the red), and waits for the result. */
    static void shootAtTheLeftPost(PowerMeterScreen scene) {
        // LEFT is held, not tapped, so the aim keeps moving until it reaches 80.
        game.keyPressed(GameHarness.LEFT);
        GameHarness.waitFor(() -> scene.aimX == 80, 3000);
        game.keyReleased(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        // Waits for the meter to rise (powerStep > 0) to 60 or above before stopping it.
        GameHarness.waitFor(() -> scene.power >= 60 && scene.powerStep > 0, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> scene.phase == 5, 8000);
    }

    /** The kick at this aim and power, then the ball's arrival, as the scene works them out; returns the result. */
    static int shoot(PowerMeterScreen scene, int aimX, int power) {
        scene.aimX = aimX;
        scene.power = power;
        // The kick first, then the arrival, which sets result and the score.
        scene.shoot();
        scene.finishShot();
        return scene.result;
    }
}
