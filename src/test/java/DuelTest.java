/*
 * Plays the goalkeeping mini-game from quick play and from the tournament's training grid. Tests
 * run in name order on one boot. The first test sets a top score of 100 on a fresh table before
 * the second ends a game with HASH. The training test starts by backing out to the main menu.
 * Where timing would make results flaky, the second test pauses the scene and sets keeperZone and
 * shotZone itself before calling save() or shoot().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mini-game D (DuelScene): keep goal against strikers; dive LEFT/RIGHT or catch with FIRE/UP; 3 balls. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelTest {

    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        game = GameHarness.bootToMainMenuWithCheats();
    }

    @Test
    public void aSaveScoresAKeeperWhoGoesEarlyIsBeatenAndTheLastBallEndsWithTheScoreInTheHighScoreTable() {
        DuelScene scene = (DuelScene) GameHarness.startQuickPlay(3, 0);
        assertEquals(0, scene.state); // the instructions
        passTheIntro(scene);
        saveTheNextShot(scene);
        assertEquals(100, scene.totalScore);
        // A save costs no ball, so three are still left.
        assertEquals(3, scene.ballIndex);

        scene.ballIndex = 1; // the last ball
        GameHarness.waitFor(() -> scene.phase == 0, 5000);
        GameHarness.press(GameHarness.LEFT); // before the kick
        GameHarness.waitFor(() -> scene.phase == 2, 8000);
        // After an early LEFT the shot goes to a zone other than 0: a goal, leaving the score at
        // 100.
        assertNotEquals(0, scene.shotZone);
        assertEquals(100, scene.totalScore);

        GameHarness.waitFor(() -> scene.state == 3, 5000); // the end banner
        // The goal took the last ball, so ballIndex reaches 0 and the game ends.
        assertEquals(0, scene.ballIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        assertEquals(100, game.prefs.scores[3][0]);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void savesInARowScoreMoreUpTo200AGoalEndsTheRunAndCostsABall() {
        DuelScene scene = (DuelScene) GameHarness.startQuickPlay(3, 2);
        passTheIntro(scene);
        GameHarness.press(GameHarness.LEFT_SOFT); // paused: the shots are worked out while the scene stands still
        GameHarness.waitFor(() -> GameHarness.inMenu(8), 3000);

        // Points for saves in a row rise by 25 from 100 and stop at 200. The running totals are
        // 100, 225, 375, 550, 750 and 950.
        int[] points = {100, 125, 150, 175, 200, 200};
        int score = 0;
        for (int i = 0; i < points.length; i++) {
            score += points[i];
            // Using i % 3 for both zones makes every ball a save, across all three zones.
            assertEquals(score, ball(scene, i % 3, i % 3));
        }
        // Keeper in zone 0 and shot in zone 2 is a goal: the score stays at 950 and one ball is
        // lost.
        assertEquals(score, ball(scene, 0, 2));
        assertEquals(2, scene.ballIndex);
        // The run restarted, so the next save is worth 100 again.
        assertEquals(score + 100, ball(scene, 1, 1));

        for (int i = 0; i < 12; i++) { // the striker shoots away from a keeper who went before the kick
            // Each keeper zone is tried four times.
            scene.keeperZone = i % 3;
            scene.shoot();
            assertNotEquals(scene.keeperZone, scene.shotZone);
        }

        // Resume, end the game with HASH, then go past the end banner and the results.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.state == 3, 3000);
        GameHarness.press(GameHarness.HASH);
        GameHarness.waitFor(() -> scene.state == 3, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void trainingShowsItsTargetEndsEarlyAt1000AndRaisesDefenceByTwo() {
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
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE);
        // The same wait and FIRE as leaveLoadingScreen, leaving the loading screen for the duel.
        GameHarness.waitFor(() -> game.state == 0 && MainCanvas.strings[13].equals(game.loadText), 20000);
        GameHarness.sleep(300);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.state == 3, 5000);
        DuelScene scene = (DuelScene) game.currentMode;
        assertTrue(scene.isHost);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, scene.state); // the training target
        passTheIntro(scene);

        int defence = game.playerTeam.values[1];
        // 900 plus one save of 100 reaches 1000. That ends the game at once, with three balls
        // still left and bonusTier 2.
        scene.totalScore = 900;
        saveTheNextShot(scene);
        GameHarness.waitFor(() -> scene.state == 3, 5000);
        assertEquals(3, scene.ballIndex);
        assertEquals(2, scene.bonusTier);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 5000);
        // values[1] is the defence stat; reaching the 1000 target raises it by 2.
        assertEquals(defence + 2, game.playerTeam.values[1]);
        // Unlike the cheat, finishing training writes the saved unlock flag for game 3.
        assertTrue(game.prefs.unlocked[3]);
    }

    static void passTheIntro(DuelScene scene) {
        // At most ten FIRE presses to get past states 0 and 1.
        for (int i = 0; i < 10 && scene.state < 2; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(2, scene.state);
    }

    /** Waits for the kick, then dives or catches where the ball goes, and waits for the result. */
    static void saveTheNextShot(DuelScene scene) {
        GameHarness.waitFor(() -> scene.phase == 1, 8000);
        int zone = scene.shotZone;
        // Zone 0 dives LEFT, zone 2 dives RIGHT, and any other zone catches with UP.
        GameHarness.press(zone == 0 ? GameHarness.LEFT : zone == 2 ? GameHarness.RIGHT : GameHarness.UP);
        GameHarness.waitFor(() -> scene.phase == 2, 5000);
        assertEquals(zone, scene.keeperZone);
    }

    /** The keeper's zone against the shot's when the ball reaches him, as the scene works it out; returns the score. */
    static int ball(DuelScene scene, int keeperZone, int shotZone) {
        scene.keeperZone = keeperZone;
        scene.shotZone = shotZone;
        // Calls save() directly, so the timing of the kick plays no part.
        scene.save();
        return scene.totalScore;
    }
}
