import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play > Tournament: tier (15), cup (16), bracket (14), training grid (5), match preview (12), the match (Field),
 * the progression (MainCanvas.endMatch, TourneyStore.advance), Continue / Abandon (17), progress kept in RecordStore.
 */
public class TournamentTest {

    /**
     * Shared by all tests, which have no fixed order. Each starts from the main menu or from fresh
     * progress.
     */
    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        game = GameHarness.bootToMainMenuWithCheats();
    }

    static void backToMainMenu() {
        // Up to eight presses, after which it must be at menu 2.
        for (int i = 0; i < 8 && !GameHarness.inMenu(2); i++) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
        }
        GameHarness.waitFor(() -> GameHarness.inMenu(2), 3000);
    }

    static void dismissOverlays() {
        for (int i = 0; i < 8 && game.menuScreen.currentMenu.overlayActive; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
    }

    /** Main menu > Play > Tournament. */
    static void openTournament() {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(3), 3000);
        GameHarness.press(GameHarness.FIRE);
    }

    /** From the bracket to the training grid. */
    static void openTraining() {
        GameHarness.waitFor(() -> GameHarness.inMenu(14), 3000);
        dismissOverlays();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(5), 3000);
        dismissOverlays();
    }

    /** Waits for a confirm panel to finish sliding in and answers it with the left soft key. */
    static void confirm(int type) {
        // The key is pressed only after the panel has slid to x 239 or more.
        GameHarness.waitFor(() -> game.hud.visible && game.hud.type == type && game.hud.panelX >= 239, 3000);
        GameHarness.press(GameHarness.LEFT_SOFT);
    }

    /** FIRE on the selected training game, '#' (cheat) ends it with 1000, FIRE on the results. */
    static void playTrainingGame() {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.leaveLoadingScreen();
        StadiumScene scene = game.currentMode;
        // FIRE, then '#', until the score shows 1000, at most twelve times.
        for (int i = 0; i < 12 && scene.totalScore != 1000; i++) {
            GameHarness.press(GameHarness.FIRE, GameHarness.HASH);
        }
        // FIRE every 600 ms through the results while the scene is still on (game.state 3).
        for (int i = 0; i < 12 && game.state == 3; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.sleep(600);
        }
        GameHarness.waitFor(() -> GameHarness.inMenu(13), 3000);
        GameHarness.press(GameHarness.FIRE);
    }

    /** The match once loading ends: right soft skips to full time, right soft shows the stats, FIRE back to the bracket. */
    static Field playMatch() {
        GameHarness.leaveLoadingScreen();
        Field field = (Field) game.currentMode;
        GameHarness.waitFor(() -> field.stage == 3, 20000);
        // RIGHT_SOFT goes from stage 3 to full time (4), and a second press shows the stats (5).
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> field.stage == 4, 3000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> field.stage == 5, 3000);
        // Type 1 is the cup celebration, which is left to the caller.
        for (int i = 0; i < 12 && field.type == 0 && game.state == 3; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.sleep(600);
        }
        return field;
    }

    /** What a restart does with the progress: a new store loaded from RecordStore "prefs" (MainCanvas.loadAppSettings). */
    static void restart() {
        // A new store replaces the one in memory, so only what savePrefs wrote comes back.
        game.prefs = new TourneyStore(game);
        assertTrue(game.prefs.loadPrefs());
        game.prefs.populateTourneyVector();
    }

    /** Fresh progress, then the cup picked on menu 16 (tier 0-1, cup 0-3) and drawn, at the given round. */
    static void startCup(int tier, int cup, int round) {
        game.prefs.reset();
        for (int i = 0; i <= tier; i++) {
            for (int j = 0; j < 4; j++) {
                // Bracket cells are 1 open, 0 locked and 2 the cup in progress. Every lower-tier
                // cup and every cup up to this one is open.
                game.prefs.bracket[i][j] = (i < tier || j <= cup) ? 1 : 0;
            }
        }
        game.prefs.bracket[tier][cup] = 2;
        game.prefs.cupInProgress = true;
        game.prefs.resetCupTeams();
        // Each win() plays one round through endMatch, so round 3 starts at the final.
        for (int i = 0; i < round; i++) {
            win();
        }
        // Saved, so that restart() finds the same cup and round.
        game.prefs.savePrefs();
    }

    static void win() {
        game.playerTeam.won = true;
        game.endMatch();
    }

    /**
     * queued(0) is the player's team and queued(1) the next opponent.
     */
    static int queued(int i) {
        return ((Integer) game.cupQueue.elementAt(i)).intValue();
    }

    @Test
    public void aCupPlayedByKeysTrainsLosesAndWinsRoundsAndIsThereAfterARestart() {
        backToMainMenu();
        game.prefs.reset();
        openTournament();
        GameHarness.waitFor(() -> GameHarness.inMenu(15), 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(16), 3000);
        GameHarness.press(GameHarness.FIRE);
        openTraining();
        // Picking cup 0 of tier 0 marks it in progress, and 16 teams are drawn.
        assertEquals(2, game.prefs.bracket[0][0]);
        assertEquals(16, game.cupQueue.size());

        // Free kicks raises attack by 2 and counts once this round
        assertEquals(65, game.menuScreen.currentMenu.itemIds[game.menuScreen.currentMenu.selectedIndex]);
        playTrainingGame();
        GameHarness.waitFor(() -> GameHarness.inMenu(5), 3000);
        // Free kicks raises attack from 1 to 3; unlocked[0] opens it in Quick play.
        assertArrayEquals(new int[] {3, 1, 1}, game.playerTeam.values);
        assertEquals(1, game.prefs.playedCount);
        assertTrue(game.prefs.unlocked[0]);
        // FIRE on the same game again starts nothing, because it counts once per round.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.sleep(500);
        assertTrue(GameHarness.inMenu(5));
        assertEquals(1, game.prefs.playedCount);

        // the second session ends training: the match preview, left soft kicks off; 7 against 4 wins
        GameHarness.press(GameHarness.RIGHT);
        playTrainingGame();
        GameHarness.waitFor(() -> GameHarness.inMenu(12), 3000);
        // 5 + 1 + 1 = 7 against 4.
        assertArrayEquals(new int[] {5, 1, 1}, game.playerTeam.values);
        assertEquals(4, game.opponentTeam.total());
        // Read before the match, since the queue is drawn anew when the match ends.
        int opponent = queued(1);
        GameHarness.press(GameHarness.LEFT_SOFT);
        Field field = playMatch();
        // Each of the ten runners has all 19 routes.
        for (int runner = 0; runner < 10; runner++) {
            for (int route = 0; route < 19; route++) {
                assertNotNull("runner " + runner + " route " + route, field.players[runner].routes[route]);
            }
        }
        GameHarness.waitFor(() -> GameHarness.inMenu(14), 5000);
        assertTrue(field.homeTeam.won);
        assertTrue(field.goalsScored[0] > field.goalsScored[1]);
        assertEquals(1, game.prefs.cupRound);
        // Column 1 of teamTable flags a team still in the cup; the beaten opponent shows 0.
        assertEquals(0, game.prefs.teamTable[opponent][1]);
        // The winning half, 8 of 16, is queued.
        assertEquals(8, game.cupQueue.size());

        // "Play match" (confirm) skips training; 7 against 8 loses: the round is replayed
        openTraining();
        GameHarness.press(GameHarness.LEFT, GameHarness.FIRE);
        confirm(4);
        // 7 against 8 loses.
        assertEquals(8, game.opponentTeam.total());
        opponent = game.opponentTeam.teamId;
        field = playMatch();
        GameHarness.waitFor(() -> GameHarness.inMenu(14), 5000);
        assertFalse(field.homeTeam.won);
        assertTrue(field.goalsScored[0] < field.goalsScored[1]);
        // A loss keeps the round, clears the played count and rolls the stats back to the round's
        // start, {5, 1, 1}.
        assertEquals(1, game.prefs.cupRound);
        assertEquals(0, game.prefs.playedCount);
        assertArrayEquals(new int[] {5, 1, 1}, game.playerTeam.values);

        // after a restart Play > Tournament offers Continue (menu 17), which opens the same round
        backToMainMenu();
        restart();
        openTournament();
        // With a cup in progress, Tournament opens the resume menu (17) instead of the tier menu.
        GameHarness.waitFor(() -> GameHarness.inMenu(17), 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(14), 3000);
        assertEquals(1, game.prefs.cupRound);
        assertArrayEquals(new int[] {5, 1, 1}, game.playerTeam.values);
        assertEquals(opponent, game.opponentTeam.teamId);
        assertEquals(8, game.opponentTeam.total());
    }

    @Test
    public void theResultFollowsTheStatsTheStrongerSideOrTheHomeSideOnATieScoresMore() {
        TripleCounter home = new TripleCounter(game);
        TripleCounter away = new TripleCounter(game);
        // Home against away totals are 6 vs 4, 3 vs 4, 6 vs 6 (a tie, so home wins) and 3 vs 30.
        int[][] stats = {{4, 1, 1, 1, 2, 1}, {1, 1, 1, 2, 1, 1}, {2, 2, 2, 1, 3, 2}, {1, 1, 1, 10, 10, 10}};
        boolean[] homeWins = {true, false, true, false};
        for (int c = 0; c < stats.length; c++) {
            // Thirty runs per case; the outcome must be the same on every run.
            for (int n = 0; n < 30; n++) {
                home.setAll(stats[c][0], stats[c][1], stats[c][2]);
                away.setAll(stats[c][3], stats[c][4], stats[c][5]);
                game.assignPossession(home, away);
                game.setupMatchStats(home, away);
                assertEquals(homeWins[c], home.won);
                assertEquals(!homeWins[c], away.won);
                TripleCounter winner = homeWins[c] ? home : away;
                TripleCounter loser = homeWins[c] ? away : home;
                assertTrue("case " + c, winner.goals > loser.goals);
                // Possession is always split to a sum of 100.
                assertEquals(100, home.possession + away.possession);
            }
        }
    }

    @Test
    public void aWinDrawsTheOtherTiesAndBringsTheNextOpponentUpToTheFinal() {
        backToMainMenu();
        startCup(0, 0, 0);
        int opponent = queued(1);
        game.playerTeam.setAll(3, 1, 1);
        win();
        assertEquals(1, game.prefs.cupRound);
        assertEquals(0, game.prefs.teamTable[opponent][1]);
        assertEquals(8, game.cupQueue.size());
        assertEquals(0, queued(0));
        int left = 0;
        // Column 1 summed over all 16 teams gives 8 left.
        for (int i = 0; i < 16; i++) {
            left += game.prefs.teamTable[i][1];
        }
        assertEquals(8, left);
        // Column 0 of a teamTable row is the team id.
        assertEquals(game.prefs.teamTable[queued(1)][0], game.opponentTeam.teamId);
        assertArrayEquals(game.opponentTeam.values, game.prefs.nextOppStats);
        // backup holds the stats from the start of the round, for a loss to roll back to.
        assertArrayEquals(new int[] {3, 1, 1}, game.playerTeam.backup);
        assertEquals(0, game.prefs.playedCount);
        // Four played-mode slots, with -1 meaning empty.
        assertArrayEquals(new int[] {-1, -1, -1, -1}, game.prefs.playedModes);
        assertFalse(game.isFinalRound());

        // Rounds 2 and 3 halve the queue to 4 and then 2, so the final has two teams.
        win();
        win();
        assertEquals(3, game.prefs.cupRound);
        assertEquals(2, game.cupQueue.size());
        assertTrue(game.isFinalRound());
        restart();
        assertEquals(3, game.prefs.cupRound);
        assertEquals(2, game.cupQueue.size());
        assertEquals(2, game.prefs.bracket[0][0]);
    }

    @Test
    public void aLossRollsTheStatsBackToTheStartOfTheRoundAndReplaysIt() {
        backToMainMenu();
        startCup(0, 0, 0);
        game.playerTeam.setAll(3, 1, 1);
        win();
        int opponent = queued(1);
        int[] opponentStats = game.opponentTeam.copyValues();
        game.playerTeam.setAll(5, 2, 1);
        // Two training games played this round, which the loss must clear.
        game.prefs.playedModes[0] = 0;
        game.prefs.playedModes[1] = 3;
        game.prefs.playedCount = 2;
        game.playerTeam.won = false;
        game.endMatch();
        assertArrayEquals(new int[] {3, 1, 1}, game.playerTeam.values);
        assertEquals(1, game.prefs.cupRound);
        assertEquals(opponent, queued(1));
        assertArrayEquals(opponentStats, game.opponentTeam.values);
        assertEquals(0, game.prefs.playedCount);
        assertArrayEquals(new int[] {-1, -1, -1, -1}, game.prefs.playedModes);
        restart();
        assertArrayEquals(new int[] {3, 1, 1}, game.playerTeam.values);
        assertEquals(0, game.prefs.playedCount);
    }

    @Test
    public void aFinalWonUnlocksTheNextCupTheLastCupTheNextTierAndTheLastOfAllMakesAChampion() {
        backToMainMenu();
        // Round 3 of tier 0 cup 0 is its final.
        startCup(0, 0, 3);
        game.playerTeam.setAll(6, 4, 2);
        assertFalse(game.isChampionRound());
        assertEquals(MainCanvas.replaceFormat(MainCanvas.strings[62], MainCanvas.strings[178]), game.buildStatusText());
        win();
        // Winning it opens cup 1 and ends this cup.
        assertArrayEquals(new int[] {1, 1, 0, 0}, game.prefs.bracket[0]);
        assertTrue(game.prefs.newCupUnlocked[0]);
        assertFalse(game.prefs.cupInProgress);
        // A finished cup resets the stats to {1, 1, 1}, backup included.
        assertArrayEquals(new int[] {1, 1, 1}, game.playerTeam.values);
        assertArrayEquals(new int[] {1, 1, 1}, game.playerTeam.backup);
        assertArrayEquals(new int[] {1, 1, 0, 0}, reloadedBracket(0));

        // Cup 3 is the last of tier 0; winning it opens the first cup of tier 1.
        startCup(0, 3, 3);
        assertEquals(MainCanvas.replaceFormat(MainCanvas.strings[63], MainCanvas.strings[175]), game.buildStatusText());
        win();
        assertArrayEquals(new int[] {1, 1, 1, 1}, game.prefs.bracket[0]);
        assertArrayEquals(new int[] {1, 0, 0, 0}, game.prefs.bracket[1]);
        assertTrue(game.prefs.newTierUnlocked);
        // findStartRow now gives tier 1.
        assertEquals(1, game.prefs.findStartRow());

        startCup(1, 3, 3);
        // The final of tier 1's last cup is the champion round.
        assertTrue(game.isChampionRound());
        assertEquals(MainCanvas.strings[64], game.buildStatusText());
        win();
        assertArrayEquals(new int[] {1, 1, 1, 1}, game.prefs.bracket[1]);
        assertFalse(game.prefs.cupInProgress);
    }

    static int[] reloadedBracket(int tier) {
        restart();
        return game.prefs.bracket[tier];
    }

    @Test
    public void lockedTiersAndCupsAreRefused() {
        backToMainMenu();
        game.prefs.reset();
        openTournament();
        GameHarness.waitFor(() -> GameHarness.inMenu(15), 3000);
        dismissOverlays();
        // DOWN goes to tier 1, which is locked after a reset.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        dismissLockedMessage();
        assertTrue(GameHarness.inMenu(15));
        GameHarness.press(GameHarness.UP, GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(16), 3000);
        dismissOverlays();
        // DOWN goes to cup 1, which is locked, so nothing is picked.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        dismissLockedMessage();
        assertTrue(GameHarness.inMenu(16));
        assertArrayEquals(new int[] {1, 0, 0, 0}, game.prefs.bracket[0]);
        assertFalse(game.prefs.cupInProgress);
    }

    /** The "locked" panel (type 8) slides in; FIRE closes it. */
    static void dismissLockedMessage() {
        GameHarness.waitFor(() -> game.hud.visible && game.hud.type == 8 && game.hud.panelX >= 239, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> !game.hud.visible, 3000);
    }

    @Test
    public void abandonFromTheResumeMenuEndsTheCupAfterTheConfirm() {
        backToMainMenu();
        // Saved at round 1, so Tournament offers the resume menu.
        startCup(0, 0, 1);
        openTournament();
        GameHarness.waitFor(() -> GameHarness.inMenu(17), 3000);
        // DOWN to Abandon, then the confirm panel of type 6.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        confirm(6);
        GameHarness.waitFor(() -> GameHarness.inMenu(15), 3000);
        assertFalse(game.prefs.cupInProgress);
        // The cup goes back from 2 (in progress) to 1 (open).
        assertEquals(1, game.prefs.bracket[0][0]);
        restart();
        assertFalse(game.prefs.cupInProgress);
        assertEquals(1, game.prefs.bracket[0][0]);
    }

    @Test
    public void theLastFinalWonShowsTheCupCelebrationThenTheCredits() {
        backToMainMenu();
        startCup(1, 3, 3);
        // Stats of 10, 10, 10 so the final is won.
        game.playerTeam.setAll(10, 10, 10);
        openTournament();
        GameHarness.waitFor(() -> GameHarness.inMenu(17), 3000);
        GameHarness.press(GameHarness.FIRE);
        openTraining();
        GameHarness.press(GameHarness.LEFT, GameHarness.FIRE);
        confirm(4);
        Field field = playMatch();
        // Type 1 is the celebration shown after the last final.
        GameHarness.waitFor(() -> field.type == 1, 3000);
        assertTrue(field.hasVictory);
        assertEquals(MainCanvas.strings[64], field.cupName);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // RIGHT_SOFT goes on to the credits (phase 4), where creditLine starts at 167 and reaches
        // 168 within ten seconds.
        GameHarness.waitFor(() -> field.phase == 4, 3000);
        assertEquals(167, field.creditLine);
        GameHarness.waitFor(() -> field.creditLine == 168, 10000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(15), 5000);
        assertFalse(game.prefs.cupInProgress);
    }
}
