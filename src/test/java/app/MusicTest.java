/*
 * Checks which MIDI tracks play and with what loop counts, reading the host player's loop field by
 * reflection. Title music loops forever (-1), stops while the canvas is hidden and restarts when
 * it is shown. A round plays its own tick player once, then the theme once, then the play track
 * looping.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameView;

public class MusicTest {
    /** The loop count the host's MIDI player was given. */
    private static int loopCount(Object player) {
        // iLoopCount is a private field of the player's runtime class, read by reflection.
        return (Integer) Phone.get(player.getClass(), player, "iLoopCount");
    }

    @Test
    public void titleMusicPlaysLoopingAndStopsWhileTheCanvasIsHidden() {
        Phone.toMainMenu();
        assertEquals("/title.mid", App.currentMidi);
        assertEquals(Player.STARTED, ((Player) App.midiPlayer).getState());
        assertEquals(-1, loopCount(App.midiPlayer));

        Phone.setCanvasShown(false);
        assertNull(App.midiPlayer);
        assertTrue(GameView.instance.paused);
        Phone.setCanvasShown(true);
        assertEquals("/title.mid", App.currentMidi);
        assertEquals(-1, loopCount(App.midiPlayer));
        assertFalse(GameView.instance.paused);
    }

    @Test
    public void roundPlaysTheTickThemeAndPlayTracksWithTheirLoopCounts() {
        Phone.open(0);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> GameView.instance.scene == App.gameScreen);
        // Frames run every 20 ms here instead of the 5 ms that toMainMenu set.
        GameView.instance.frameDelay = 20;
        // GameScreen keeps its own player for the tick sound, separate from App.midiPlayer.
        Object tick = Phone.get(GameScreen.class, App.gameScreen, "midiPlayer");
        Phone.waitFor(() -> GameScreen.step == 5 && ((Player) tick).getState() == Player.STARTED);
        assertEquals(1, loopCount(tick));
        Phone.waitFor(() -> "/theme.mid".equals(App.currentMidi) && App.midiPlayer != null);
        assertEquals(1, loopCount(App.midiPlayer));
        Phone.waitFor(() -> "/play.mid".equals(App.currentMidi) && App.midiPlayer != null);
        assertEquals(-1, loopCount(App.midiPlayer));
    }
}
