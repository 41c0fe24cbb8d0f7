/*
 * Checks that menu entry 5 ends the MIDlet: the music player and the menu font are released, and
 * the score and sound setting are saved to the record store and read back by App.loadSettings.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameView;

public class ExitTest {
    @Test
    public void exitStopsTheMusicSavesTheSettingsAndEndsTheMidlet() {
        Phone.toMainMenu();
        assertNotNull(App.midiPlayer);
        GameScreen.score = 321;
        Phone.select(5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameView.instance == null);
        assertNull(App.midiPlayer);
        assertNull(App.menuScreen.font);

        byte[] record = GameView.readRecords("AHORCADO")[0];
        assertEquals(1, record[0]);
        assertEquals(321, GameView.readInt(record, 1));
        // Both values are cleared first, so the asserts below show that loadSettings restored them
        // from the record.
        App.soundEnabled = false;
        App.bestScore = 0;
        App.loadSettings();
        assertTrue(App.soundEnabled);
        assertEquals(321, App.bestScore);
    }
}
