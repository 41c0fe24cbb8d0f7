/*
 * Exercises the title screen's main menu: the wrap-around of its six entries, the sound toggle,
 * and the best-score, help and about entries. Each test reaches the menu through Phone, then
 * checks TitleScreen.state, the current text, App.items and the menu's scroll fields. State 4 is
 * the main menu itself, and Phone.toMainMenu waits for it.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameView;
import unnamed.TitleScreen;

public class MenuTest {
    @Test
    public void leftAndRightCycleSixEntriesWithWrapAround() {
        Phone.toMainMenu();
        Phone.select(0);
        // Left from entry 0 wraps to the last entry, 5.
        Phone.tap(Phone.LEFT);
        assertEquals(5, App.menuScreen.selectedIndex);
        assertEquals("Salir", App.menuScreen.currentText);
        Phone.tap(Phone.RIGHT);
        assertEquals(0, App.menuScreen.selectedIndex);
        // Six taps right from 0 visit 1 to 5 and then 0, since 6 % 6 is 0.
        for (int i = 1; i <= 6; i++) {
            Phone.tap(Phone.RIGHT);
            assertEquals(i % 6, App.menuScreen.selectedIndex);
        }
        assertEquals("Jugar", App.menuScreen.currentText);
    }

    @Test
    public void soundEntryTogglesSoundItsSuffixAndTheTitleMusic() {
        Phone.toMainMenu();
        Phone.select(1);
        assertEquals("Sonido: S\u00ed", App.menuScreen.currentText);
        Phone.tap(Phone.FIRE);
        assertFalse(App.soundEnabled);
        assertEquals("Sonido: No", App.menuScreen.currentText);
        // Turning sound off also stops the music, so the player is released.
        assertNull(App.midiPlayer);
        Phone.tap(Phone.FIRE);
        assertTrue(App.soundEnabled);
        assertEquals("Sonido: S\u00ed", App.menuScreen.currentText);
        // Turning sound back on restarts the title track.
        assertEquals("/title.mid", App.currentMidi);
    }

    @Test
    public void bestScoreEntryShowsUntilAnyKey() {
        // Entry 2 opens state 8, and any key returns to state 4.
        Phone.open(2);
        assertEquals(8, TitleScreen.state);
        Phone.tap(Phone.UP);
        assertEquals(4, TitleScreen.state);
    }

    @Test
    public void helpIsWrappedToTheViewAndScrollsWithSpeedBetweenItsEnds() {
        Phone.open(3);
        assertEquals(6, TitleScreen.state);
        // Every help line has been wrapped to fit the view width in the menu font.
        for (String line : App.items) {
            assertTrue(line, App.menuScreen.font.stringWidth(line) <= TitleScreen.viewWidth);
        }
        // bottom is the scroll offset that puts the last line at the foot of the view. For
        // example, a 300-pixel view with 40 lines of 10 pixels gives -100; a negative value means
        // the help is taller than the view.
        int bottom = TitleScreen.viewHeight - App.itemCount * App.menuScreen.font.lineHeight;
        assertTrue(bottom < 0);

        Phone.press(Phone.DOWN);
        // Holding down sets the speed to -5. The 50 ms pause then shows that scrolling stops at
        // bottom and does not pass it.
        Phone.waitFor(() -> App.menuScreen.scrollVelocity == -5);
        Phone.waitFor(() -> App.menuScreen.scrollY == bottom);
        Phone.pause(50);
        assertEquals(bottom, App.menuScreen.scrollY);
        Phone.release(Phone.DOWN);
        Phone.waitFor(() -> App.menuScreen.scrollVelocity == 0);

        Phone.press(Phone.UP);
        // Holding up scrolls back and stops at 0, the top end.
        Phone.waitFor(() -> App.menuScreen.scrollY == 0);
        Phone.pause(50);
        assertEquals(0, App.menuScreen.scrollY);
        Phone.release(Phone.UP);

        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> TitleScreen.state == 4);
        assertNull(App.items);
    }

    @Test
    public void aboutScrollsUpByItselfUntilItsLastLinesAndAKeyReturns() {
        Phone.open(4);
        assertEquals(5, TitleScreen.state);
        // Scrolling ends with only the last four lines below the top. For example, 20 lines of 12
        // pixels give -(20 - 4) * 12 = -192.
        int end = -(App.itemCount - 4) * App.menuScreen.font.lineHeight;
        // The text first moves up into the view by itself, with no key held.
        Phone.waitFor(() -> App.menuScreen.scrollY < TitleScreen.viewHeight);
        Phone.waitFor(() -> App.menuScreen.scrollY == end);
        Phone.pause(50);
        assertEquals(end, App.menuScreen.scrollY);
        Phone.tap(Phone.FIRE);
        assertEquals(4, TitleScreen.state);
        assertNull(App.items);
        assertSame(App.menuScreen, GameView.instance.scene);
    }
}
