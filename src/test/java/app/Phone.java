package app;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.TitleScreen;

/**
 * Starts the MIDlet in MicroEmulator headless, in this JVM, and works it through GameView as the
 * host does: key codes as MicroEmulator sends them, and the canvas being hidden and shown.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final String[] KEYPAD = { "ABC", "DEF", "GHI", "JKL", "MNO\u00d1", "PQRS", "TUV", "WXYZ" };

    private Phone() {
    }

    /** Launches the MIDlet once per JVM and waits until the title screen runs. */
    static void start() {
        if (GameView.instance == null) {
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "app.App" });
        }
        waitFor(() -> GameView.instance != null && GameView.instance.scene != null);
    }

    /**
     * Goes to the main menu from wherever the game is: through the intro or another title state,
     * or out of a round by the options bar. Frames run every 5 ms instead of 62.
     */
    static void toMainMenu() {
        start();
        GameView.instance.frameDelay = 5;
        while (true) {
            waitFor(() -> !App.transitionActive && GameView.instance.scene != null && TitleScreen.state >= 2);
            if (GameView.instance.scene == App.gameScreen) {
                if (!App.gameScreen.optionsShown) {
                    tap(RIGHT_SOFT);
                }
                tap(LEFT_SOFT);
                waitFor(() -> GameView.instance.scene == App.menuScreen && !App.transitionActive);
            } else if (TitleScreen.state == 4) {
                return;
            } else {
                tap(RIGHT_SOFT);
            }
        }
    }

    /** Moves the main menu's selection right until it is on entry. */
    static void select(int entry) {
        while (App.menuScreen.selectedIndex != entry) {
            tap(RIGHT);
        }
    }

    /** Goes to the main menu and confirms its entry. */
    static void open(int entry) {
        toMainMenu();
        select(entry);
        tap(FIRE);
    }

    /**
     * Picks chapter from the main menu and plays into the round until letters can be entered and
     * its music has started.
     */
    static void startRound(int chapter) {
        open(0);
        while (App.gameScreen.chapter != chapter) {
            tap(RIGHT);
        }
        tap(FIRE);
        waitFor(() -> GameView.instance.scene == App.gameScreen && GameScreen.step == 8 && App.midiPlayer != null
                && ((Player) App.midiPlayer).getState() == Player.STARTED);
    }

    /** Taps the letter's key until the letter is pending. */
    static void type(char letter) {
        for (int key = 0; key < KEYPAD.length; key++) {
            if (KEYPAD[key].indexOf(letter) >= 0) {
                do {
                    tap('2' + key);
                } while (App.gameScreen.currentLetter != letter);
                return;
            }
        }
        fail("no key types " + letter);
    }

    /** Types and confirms a letter, then waits until its check and any miss animation are done. */
    static void guess(char letter) {
        type(letter);
        tap(FIRE);
        waitFor(() -> GameScreen.step != 12 && GameScreen.step != 100);
    }

    /** The answers of a category file, in the order GameScreen.loadQuestion reads them. */
    static String[] answers(String file) throws java.io.IOException {
        java.io.DataInputStream in = new java.io.DataInputStream(Phone.class.getResourceAsStream(file));
        byte[] lengths = new byte[in.readShort()];
        in.readFully(lengths);
        String[] answers = new String[lengths.length];
        for (int i = 0; i < lengths.length; i++) {
            byte[] text = new byte[lengths[i]];
            in.readFully(text);
            answers[i] = new String(text, "ISO-8859-1");
        }
        return answers;
    }

    /** The letters of the answer still hidden, each once, in the order they first stand. */
    static String hiddenLetters() {
        String answer = answer();
        long revealed = (Long) get(GameScreen.class, null, "revealedMask");
        StringBuilder hidden = new StringBuilder();
        for (int i = 0; i < answer.length(); i++) {
            char c = answer.charAt(i);
            if ((revealed & (1 << i)) == 0 && hidden.indexOf(String.valueOf(c)) < 0) {
                hidden.append(c);
            }
        }
        return hidden.toString();
    }

    static String answer() {
        char[] answer = (char[]) get(GameScreen.class, null, "answer");
        return new String(answer, 1, answer[0]);
    }

    static void press(int key) {
        GameView.instance.keyPressed(key);
    }

    static void release(int key) {
        GameView.instance.keyReleased(key);
    }

    /** Presses and releases a key, holding it for a few frames. */
    static void tap(int key) {
        press(key);
        pause(40);
        release(key);
        pause(10);
    }

    /** The host shows another screen over the canvas, or the canvas again. */
    static void setCanvasShown(boolean shown) {
        Display display = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet());
        display.setCurrent(shown ? (javax.microedition.lcdui.Displayable) GameView.instance : new Form(""));
        waitFor(() -> GameView.instance.visible == shown);
        // The host calls hideNotify or showNotify, which reaches the screen after visible is set.
        pause(200);
    }

    /** Draws the screen as GameView does and returns its pixels, 240 a row. */
    static int[] render(GameCanvas screen) {
        Image image = Image.createImage(240, 320);
        screen.draw(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static Object get(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            pause(2);
        }
    }
}
