/*
 * Exercises the Options menu (id 4) on one booted MainCanvas: sound, vibration, language and reset
 * data, each checked in memory and after loadPrefs reads the saved record back. The saved check
 * works by overwriting the in-memory field after a toggle and expecting reloaded() to restore the
 * chosen value. Tests may run in any order, so options() backs out to the main menu or reuses an
 * Options menu already open. Settings left by one test carry into the next, so the reset test
 * saves vibration off again at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Main menu > Options: sound, vibration, language, reset data; each choice saved in RecordStore "prefs". */
public class OptionsMenuTest {

    static MainCanvas game;

    @BeforeClass
    public static void boot() {
        game = GameHarness.bootToMainMenu();
    }

    /** Opens Options (backing out to the main menu first if need be) with the cursor on the given item id. */
    static MenuScreen options(int itemId) {
        // Up to three right soft presses back out of deeper menus, stopping early at the main menu
        // or Options.
        for (int i = 0; i < 3 && !GameHarness.inMenu(2) && !GameHarness.inMenu(4); i++) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
        }
        if (!GameHarness.inMenu(4)) {
            GameHarness.waitFor(() -> GameHarness.inMenu(2), 3000);
            // Item 47 on the main menu opens Options.
            while (game.menuScreen.currentMenu.itemIds[game.menuScreen.currentMenu.selectedIndex] != 47) {
                GameHarness.press(GameHarness.DOWN);
            }
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFor(() -> GameHarness.inMenu(4), 3000);
        }
        MenuScreen menu = game.menuScreen.currentMenu;
        // Never ends if itemId is not in Options.
        while (menu.itemIds[menu.selectedIndex] != itemId) {
            GameHarness.press(GameHarness.DOWN);
        }
        return menu;
    }

    /** What a restart would read back: the saved record loaded over the settings in memory. */
    static TourneyStore reloaded() {
        assertTrue(game.prefs.loadPrefs());
        return game.prefs;
    }

    @Test
    public void soundOnStartsTheMenuMusicSoundOffStopsItAndTheChoiceIsSaved() {
        options(9);
        // Sound starts off; one FIRE turns it on and starts sound 0 looping.
        assertFalse(game.prefs.soundOn);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.currentSound == 0, 5000);
        assertTrue(game.prefs.soundOn);
        assertTrue(game.looping);
        // Overwritten in memory so reloaded() can report true only if the choice was saved.
        game.prefs.soundOn = false;
        assertTrue(reloaded().soundOn);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.currentSound == -1, 5000);
        assertFalse(game.prefs.soundOn);
        game.prefs.soundOn = true;
        assertFalse(reloaded().soundOn);
    }

    @Test
    public void vibrationOnGivesATestVibrationAndTheChoiceIsSaved() {
        final Device device = DeviceFactory.getDevice();
        final List<Object> vibrations = new ArrayList<>();
        // The proxy forwards every Device call to the real device and records the first argument
        // of each vibrate call.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                vibrations.add(args[0]);
            }
            return method.invoke(device, args);
        }));
        try {
            options(10);
            assertFalse(game.prefs.vibrateOn);
            GameHarness.press(GameHarness.FIRE);
            assertTrue(game.prefs.vibrateOn);
            assertEquals(1, vibrations.size());
            // Turning vibration on gives one test vibration, with argument 150.
            assertEquals(150, vibrations.get(0));
            game.prefs.vibrateOn = false;
            assertTrue(reloaded().vibrateOn);

            GameHarness.press(GameHarness.FIRE);
            assertFalse(game.prefs.vibrateOn);
            assertEquals("no vibration when it is turned off", 1, vibrations.size());
            assertFalse(reloaded().vibrateOn);
        } finally {
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void languageReloadsTheStringsTheAboutTextFollowsAndTheChoiceIsSaved() {
        String englishAbout = MainCanvas.strings[15];
        // Item 3 opens menu 0; DOWN then FIRE picks its second entry, which sets "fr" and returns
        // to Options.
        options(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(0), 3000);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(4), 3000);
        assertEquals("fr", game.prefs.languageCode);
        // The strings are reloaded, so string 15 changes.
        assertNotEquals(englishAbout, MainCanvas.strings[15]);
        // Same saved check as for sound; the language then stays French for the rest of the class.
        game.prefs.languageCode = "en";
        assertEquals("fr", reloaded().languageCode);

        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(2), 3000);
        // Opens About (item 51, menu 7) to check that its text now ends with the new string 15.
        while (game.menuScreen.currentMenu.itemIds[game.menuScreen.currentMenu.selectedIndex] != 51) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(7), 3000);
        String about = new String(game.menuScreen.currentMenu.wrappedText).replace('|', ' ').toLowerCase();
        assertTrue(about, about.endsWith(MainCanvas.strings[15].replace('|', ' ').toLowerCase()));
        GameHarness.press(GameHarness.RIGHT_SOFT);
    }

    @Test
    public void resetDataAfterTheConfirmClearsScoresAndTournamentKeepsSettings() {
        TourneyStore prefs = game.prefs;
        // Data the reset must clear (a game 2 score, unlock 4, a bracket entry, a cup in round 2),
        // plus vibration on as a setting it must keep; all saved first.
        prefs.insertScore(500, 2, 0);
        prefs.unlock(4);
        prefs.bracket[0][1] = 1;
        prefs.cupInProgress = true;
        prefs.cupRound = 2;
        prefs.vibrateOn = true;
        prefs.savePrefs();
        // Whatever language an earlier test left; the reset must keep it.
        String language = prefs.languageCode;

        options(11);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.hud.visible && game.hud.panelX == 239, 3000);
        // The right soft key declines, so the score is still 500.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(game.hud.visible);
        assertEquals(500, prefs.scores[2][0]);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> game.hud.visible && game.hud.panelX == 239, 3000);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("FIRE does not confirm", game.hud.visible);
        // The left soft key confirms, and the game goes back to the main menu.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.inMenu(2), 3000);

        // Pass 0 checks memory; reloaded() then reads the saved record, so pass 1 checks what was
        // stored.
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(0, prefs.scores[2][0]);
            assertFalse(prefs.unlocked[4]);
            assertEquals(0, prefs.bracket[0][1]);
            assertFalse(prefs.cupInProgress);
            assertEquals(0, prefs.cupRound);
            assertTrue(prefs.vibrateOn);
            assertEquals(language, prefs.languageCode);
            assertTrue("Reset data greyed out", game.dataReset);
            reloaded();
        }
        // Saves vibration off again so the vibration test, if it runs later, starts from off.
        prefs.vibrateOn = false;
        prefs.savePrefs();

        game.menuScreen.resetToMenu(2); // to the menu already shown: the way back to it stays
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.inMenu(3), 3000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.inMenu(2));
    }
}
