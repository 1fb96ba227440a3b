/*
 * Boots once for all tests, entering the sound-prompt cheat and the main-menu cheat on the way,
 * then checks what each one gives. The prompt's message is captured during the boot, while it is
 * still on screen. Later tests first go back to the main menu, since they can run in any order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cheats: 4 2 8 6 2 6 on the "Sound?" prompt ("HATMAN!!!": every quick-play game unlocked, '*' '0' '#' raise the
 * stats on the stats tables) and "*1379#" on the main menu ('#' in a mini-game ends it with 1000).
 */
public class CheatsTest {

    static MainCanvas game;
    static String soundPromptMessage;

    @BeforeClass
    public static void boot() {
        game = GameHarness.boot();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.bootStage == 1, 5000);
        GameHarness.press('4', '2', '8', '6', '2', '6');
        // Read after the last digit and before RIGHT_SOFT answers the prompt; a hidden HUD gives
        // an empty string, which fails the check.
        soundPromptMessage = game.hud.visible ? new String(game.hud.wrappedText) : "";
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> game.menuScreen.currentMenu != null && game.menuScreen.currentMenu.menuId == 1, 20000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(2), 5000);
        GameHarness.press(GameHarness.STAR, '1', '3', '7', '9', GameHarness.HASH);
    }

    static void backToMainMenu() {
        // At most eight RIGHT_SOFT presses, stopping once menu 2 shows; the wait below fails the
        // test if it never does.
        for (int i = 0; i < 8 && !GameHarness.inMenu(2); i++) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
        }
        GameHarness.waitFor(() -> GameHarness.inMenu(2), 3000);
    }

    @Test
    public void hatmanOnTheSoundPromptIsShownAndUnlocksEveryQuickPlayGame() {
        assertEquals("HATMAN!!!", soundPromptMessage.trim());
        for (int i = 0; i < 9; i++) {
            // The saved flags stay false while isUnlocked reports true, so the cheat unlocks games
            // without writing the unlock flags.
            assertFalse(game.prefs.unlocked[i]);
            assertTrue("game " + i, game.prefs.isUnlocked(i));
        }
    }

    @Test
    public void star1379HashOnTheMainMenuThenHashEndsALockedGameWith1000() {
        backToMainMenu();
        assertTrue(MenuScreen.cheatActivated);
        StadiumScene scene = GameHarness.startQuickPlay(8, 0);
        for (int i = 0; i < 10 && scene.totalScore != 1000; i++) {
            // FIRE comes first, so a screen ahead of play is passed before HASH is tried; up to
            // ten rounds.
            GameHarness.press(GameHarness.FIRE, GameHarness.HASH);
        }
        assertEquals(1000, scene.totalScore);
        for (int i = 0; i < 12 && game.state == 3; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.sleep(600);
        }
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 3000);
        // splitHiScores decides which table layout holds game 8's best score.
        int best = MainCanvas.splitHiScores ? game.prefs.scoresMulti[8][0][0] : game.prefs.scores[8][0];
        assertEquals(1000, best);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(6), 3000);
    }

    @Test
    public void starZeroAndHashRaiseTheStatsOnTheTrainingTable() {
        backToMainMenu();
        game.prefs.reset();
        GameHarness.openTraining();
        assertArrayEquals(new int[] {1, 1, 1}, game.playerTeam.values);
        // One STAR, two zeros and one HASH, against rises of 1, 2 and 1 on the three stats.
        GameHarness.press(GameHarness.STAR, '0', '0', GameHarness.HASH);
        assertArrayEquals(new int[] {2, 3, 2}, game.playerTeam.values);
        // Overwrites the values in memory, so loadPrefs can only bring back 2, 3, 2 if the raise
        // was saved.
        game.playerTeam.setAll(1, 1, 1);
        assertTrue(game.prefs.loadPrefs());
        assertArrayEquals(new int[] {2, 3, 2}, game.playerTeam.values);
        assertTrue(GameHarness.inMenu(5));
    }
}
