/*
 * Starts the app on a simulated phone, checks its first scene, texts and music, then plays the
 * intro twice: ended by a fire tap, then left to end without one.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameView;
import unnamed.TitleScreen;

public class StartTest {
    @Test
    public void startPlaysTheIntroThatAKeyOrItsTimerEnds() {
        Phone.start();
        assertSame(App.menuScreen, GameView.instance.scene);
        assertEquals("Aceptar", App.texts[1]);
        assertEquals("/title.mid", App.currentMidi);
        Phone.waitFor(() -> TitleScreen.state == 2);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> TitleScreen.state == 4);
        assertEquals("Jugar", App.menuScreen.currentText);

        // Replayed with no key, the intro ends once the pieces have rested for its timer.
        GameView.instance.frameDelay = 10;
        TitleScreen.state = 1;
        Phone.waitFor(() -> TitleScreen.state == 2);
        Phone.waitFor(() -> TitleScreen.state == 4);
        // Both intro positions must equal 13 once the untouched intro reaches state 4.
        assertEquals(13, App.menuScreen.introY1);
        assertEquals(13, App.menuScreen.introY2);
    }
}
