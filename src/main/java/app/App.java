/*
 * Holds the MIDlet's shared static state: the two screens, the loaded texts, the sound and
 * best-score settings, a scrolling list renderer and a curtain transition. The first startApp call
 * creates GameView, loads the texts, builds both screens, reads the settings and shows the title
 * screen. Later calls do nothing. readWrappedLines turns a byte or UTF-16 stream into lines,
 * breaking them at the width the BitmapFont metrics give. drawScrolling keeps two off-screen
 * images, redraws only the strip a scroll uncovers and then swaps them. startTransition arms the
 * curtain, and paintTransition then moves it each frame and switches the scene when it closes.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.TitleScreen;

public class App extends MIDlet {
    // ==========================================================================
    // FIELDS
    // ==========================================================================

    // --- Screens ---
    public static TitleScreen menuScreen;
    public static GameScreen gameScreen;

    // --- Game Data ---
    public static String[] texts;
    /**
     * Starts at 200. loadSettings replaces it with the stored value, and saveSettings raises it
     * when GameScreen.score is higher.
     */
    public static short bestScore = 200;

    // --- Sound ---
    public static boolean soundEnabled;
    /**
     * Seeded here when the class loads and seeded again in startApp after the settings are read.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Kept as a plain Object and handled only through GameView's loadPlayer, startPlayerLoop and
     * deallocatePlayer.
     */
    public static Object midiPlayer;
    /**
     * Name of the stream now loaded. playMusic compares it so that asking for the same track again
     * does not restart it.
     */
    public static String currentMidi;

    // --- List Items ---
    public static short itemCount = 0;
    /**
     * Left x offset per item that centres its text in viewWidth. setItems reuses the array while
     * it is long enough.
     */
    public static short[] itemOffsets = null;
    public static String[] items = null;
    public static BitmapFont font;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Scroll position last drawn into buffer; items are drawn at y = scrollY + index * lineHeight,
     * so negative values move the list up. setItems sets Integer.MAX_VALUE so the next
     * drawScrolling call sees a change and redraws the whole view.
     */
    public static int scrollY;

    // --- Drawing Optimization ---
    public static Image buffer = null;
    private static Graphics bufferGraphics = null;
    public static Image bufferAlt = null;
    private static Graphics bufferAltGraphics = null;

    // --- Layout ---
    public static boolean layoutReady = false;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int contentX;
    public static int contentY;
    /**
     * The content area is the screen capped at 240 by 320 and centred by contentX and contentY.
     */
    public static int contentWidth;
    public static int contentHeight;
    public static int halfContentWidth;
    public static int halfContentHeight;

    // --- Transition (curtains) ---
    public static byte transitionState = 0;
    public static boolean transitionActive = false;
    public static int transitionSpeed;
    /**
     * Y of the bottom curtain row, which paintTransition draws on a 52-pixel grid. At -52 the
     * curtain is fully above the screen. startTransition does not reset it, so after a close it
     * stays low until a state-2 transition lifts it.
     */
    public static int curtainY = -52;
    public static Image curtainImage;
    public static Image curtainImageAlt;
    /**
     * When it is set, the text texts[6] is drawn in the centre on the frame the curtain finishes
     * closing. The next paintTransition call clears it.
     */
    public static BitmapFont titleFont = null;
    public static GameCanvas transitionTarget = null;

    /**
     * Sound starts on. loadSettings can turn it off again from the stored record.
     */
    public App() {
        soundEnabled = true;
        midiPlayer = null;
        currentMidi = null;
    }

    // ==========================================================================
    // MATH HELPERS
    // ==========================================================================

    public static int sign(int v) {
        return v < 0 ? -1 : (v > 0 ? 1 : 0);
    }

    /**
     * The bounds may be given in either order. For example, clamp(12, 10, 0) gives 10 and
     * clamp(-3, 10, 0) gives 0.
     */
    public static int clamp(int v, int a, int b) {
        if (a <= b) {
            if (v < a)
                v = a;
            if (v > b)
                v = b;
        } else {
            if (v < b)
                v = b;
            if (v > a)
                v = a;
        }
        return v;
    }

    public static int randomBelow(int max) {
        // Masking the sign bit makes the value non-negative, so the result lies in 0..max-1. A max
        // of zero throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % max;
    }

    public static int randomRange(int min, int max) {
        // Both ends are included. For example, randomRange(3, 5) gives 3 plus a value mod 3, so 3,
        // 4 or 5.
        return min + (random.nextInt() & 0x7FFFFFFF) % ((max - min) + 1);
    }

    // ==========================================================================
    // SOUND
    // ==========================================================================

    public static final void playMusic(String streamName, int loopCount) {
        // Does nothing while sound is off or when this stream is already current. streamName must
        // not be null, because equals is called on it.
        if (!soundEnabled || streamName.equals(currentMidi))
            return;

        // The old player is released before the new one is loaded. stopMusic clears currentMidi
        // only when a player exists.
        stopMusic();
        currentMidi = streamName;

        if (currentMidi != null) {
            // Loaded as MIDI and started at once, looping loopCount times as startPlayerLoop
            // handles it.
            midiPlayer = GameView.instance.loadPlayer(currentMidi, "audio/midi");

            GameView.instance.startPlayerLoop(midiPlayer, loopCount, 0);
        }
    }

    public static final void stopMusic() {
        // The null check makes repeated calls harmless. Clearing currentMidi lets the next
        // playMusic with the same name start the track again.
        if (midiPlayer != null) {
            currentMidi = null;
            GameView.instance.deallocatePlayer(midiPlayer);
            midiPlayer = null;
        }
    }

    // ==========================================================================
    // SETTINGS (RMS)
    // ==========================================================================

    public static void loadSettings() {
        byte[][] records;
        // The store "AHORCADO" holds one record. On null the defaults for sound and bestScore
        // stay.
        if ((records = GameView.readRecords("AHORCADO")) == null) {
            return;
        }
        byte[] record;
        // Byte 0 of the first record is the sound flag. The int stored from offset 1 is the best
        // score, cut down to a short.
        soundEnabled = (record = records[0])[0] != 0;
        bestScore = (short) GameView.readInt(record, 1);
    }

    public static void saveSettings() {
        // Whichever is higher of the stored best and the current GameScreen.score is written.
        if (GameScreen.score > bestScore) {
            bestScore = GameScreen.score;
        }

        // Five bytes: the sound flag at 0, then the int that GameView.writeInt puts at offset 1,
        // matching what loadSettings reads.
        byte[] record = new byte[5];
        record[0] = (byte) (soundEnabled ? 1 : 0);

        GameView.writeInt(bestScore, record, 1);
        GameView.writeRecords("AHORCADO", new byte[][] { record });
    }

    // ==========================================================================
    // LIFECYCLE
    // ==========================================================================

    public void startApp() throws MIDletStateChangeException {
        // The null check makes only the first startApp set things up, so resuming after a pause
        // keeps the existing screens and state.
        if (GameView.instance == null) {
            GameView.create(this);
            GameView.instance.frameDelay = 62L;

            // With a null font and width 0 nothing wraps, so each newline-separated line of the
            // resource becomes one entry.
            texts = loadLinesFromResource("/texts.txt", null, 0);
            menuScreen = new TitleScreen();
            gameScreen = new GameScreen();

            loadSettings();
            random.setSeed(System.currentTimeMillis());

            GameView.instance.setScene(menuScreen);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Asks the game loop to stop and then waits for its thread to end before the MIDlet is
        // torn down. Any exception while joining is ignored.
        GameView.instance.requestExit(false);
        try {
            if (GameView.instance.thread.isAlive()) {
                GameView.instance.thread.join();
            }
        } catch (Exception e) {
        }
    }

    // ==========================================================================
    // RESOURCE LOADING
    // ==========================================================================

    public static String[] loadLinesFromResource(String path, BitmapFont font, int maxWidth) {
        // The resource is looked up through GameView's class. A missing resource gives a null
        // stream, and readWrappedLines then returns null.
        return readWrappedLines(GameView.instance.getClass().getResourceAsStream(path), font, maxWidth);
    }

    public static String[] loadLinesFromBytes(byte[] data, BitmapFont font, int maxWidth) {
        return readWrappedLines(new ByteArrayInputStream(data), font, maxWidth);
    }

    /**
     * If the first byte is 0xFE, the next byte is skipped and the rest is read as two-byte
     * big-endian chars; otherwise each byte is one char. A line ends at a newline, or before the
     * char whose advance would push its width past maxWidth. A maxWidth of 0 turns width breaking
     * off, and font may then be null. The result is null for a null stream or for any IOException
     * other than end of file.
     */
    public static String[] readWrappedLines(InputStream in, BitmapFont font, int maxWidth) {
        int charCount;
        // Holds the line being built, at most 256 chars.
        char[] charBuffer = new char[256];
        charCount = 0;

        Vector lines = new Vector();
        String[] result = null;

        char currentChar;
        int currentWidth = 0;
        int lastBreakIndex = 0;
        int charAdvance = 0;
        boolean isUnicode = false;

        if (in != null) {
            DataInputStream stream = new DataInputStream(in);
            currentChar = ' ';

            try {
                // The first char is read outside the loop so the encoding can be detected. If that
                // read fails, currentChar stays a space.
                int firstByte = stream.readByte() & 0xFF;
                if (firstByte == 0xFE) {
                    stream.readByte();
                    isUnicode = true;
                    currentChar = stream.readChar();
                } else {
                    currentChar = (char) firstByte;
                }
            } catch (Exception e) {
            }

            try {
                while (true) {
                    boolean advance = true;
                    charBuffer[charCount] = currentChar;

                    // Remembers the last space or newline as the break point. Index 0 means no
                    // break point, so a space at the very start is not used as one.
                    if (currentChar == ' ' || currentChar == '\n') {
                        lastBreakIndex = charCount;
                    }

                    // With maxWidth 0 every advance is 0 and the width test never passes, so only
                    // '\n' ends a line.
                    if (maxWidth != 0) {
                        charAdvance = font.charAdvance(currentChar);
                    } else {
                        charAdvance = 0;
                    }

                    if (currentChar == '\n' || currentWidth + charAdvance > maxWidth) {
                        // When the line has no space, it is cut at the current char, which splits
                        // the word.
                        if (lastBreakIndex == 0) {
                            lastBreakIndex = charCount;
                        }

                        // The break char itself is left out of the line, and so is everything
                        // after it.
                        lines.addElement(new String(charBuffer, 0, lastBreakIndex));

                        // Chars after the break move to the front and their width is summed again.
                        // For example, with width 20 and advance 5, "ab cd" emits "ab" when 'd'
                        // would reach 25, carries "c" (width 5) and then handles 'd' again.
                        if (maxWidth != 0 && lastBreakIndex < charCount) {
                            currentWidth = 0;
                            int writeIndex = 0;
                            for (int readIndex = lastBreakIndex + 1; readIndex < charCount; readIndex++) {
                                charBuffer[writeIndex] = charBuffer[readIndex];
                                currentWidth += font.charAdvance(charBuffer[writeIndex]);
                                writeIndex++;
                            }
                            charCount = writeIndex;
                        } else {
                            charCount = 0;
                            currentWidth = 0;
                        }

                        lastBreakIndex = 0;
                        // A newline is used up. A char that overflowed is not read again from the
                        // stream, so the next pass puts it on the new line.
                        advance = (currentChar == '\n');
                    } else {
                        charCount++;
                        currentWidth += charAdvance;
                    }

                    if (advance) {
                        if (isUnicode) {
                            currentChar = stream.readChar();
                        } else {
                            currentChar = (char) (stream.readByte() & 0xFF);
                        }
                    }
                }

            } catch (EOFException eof) {
                // End of file is how the loop normally stops. The chars left, even none, become
                // the last line.
                lines.addElement(new String(charBuffer, 0, charCount));

                result = new String[lines.size()];
                lines.copyInto(result);
            } catch (IOException ioe) {
            }

            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        // Frees the Vector's references. The strings stay in result.
        lines.removeAllElements();
        return result;
    }

    // ==========================================================================
    // DYNAMIC LIST
    // ==========================================================================

    public static void setItems(BitmapFont useFont, String[] itemText, int width, int height) {
        // Each item is centred by (width - textWidth) >> 1; for width 100 and text 60 this gives
        // 20. The images are made only while buffer is null, so clearItems must run before the
        // view size changes.
        font = useFont;
        scrollY = Integer.MAX_VALUE;
        viewWidth = width;
        viewHeight = height;
        items = itemText;
        itemCount = (short) items.length;

        // A large enough old array is reused, and its extra entries are ignored because itemCount
        // bounds every loop.
        if (itemOffsets == null || itemOffsets.length < items.length)
            itemOffsets = new short[itemCount];

        for (short i = 0; i < itemCount; i++)
            itemOffsets[i] = (short) ((width - font.stringWidth(items[i])) >> 1);
    }

    public static void clearItems() {
        // Drops the items, font and both images, so the next list gets fresh buffers at its own
        // size. With no items it does nothing.
        if (itemCount != 0) {
            font = null;
            for (short i = 0; i < itemCount; i++)
                items[i] = null;

            items = null;
            bufferAlt = null;
            buffer = null;
            bufferAltGraphics = null;
            bufferGraphics = null;
            itemCount = 0;
        }
    }

    /**
     * Copies the old view shifted by the scroll change, clears only the uncovered strip and draws
     * the items that fall in it. For example, with viewHeight 100 and lineHeight 10, going from
     * -20 to -25 gives content rows 120..124, item 12 only, and a 5-pixel fill at y 95.
     */
    public static void drawScrolling(Graphics g, int dstX, int dstY, int newScrollY, int clearColor) {
        if (itemCount != 0) {
            if (newScrollY != scrollY) {
                if (buffer == null) {
                    bufferGraphics = (buffer = Image.createImage(viewWidth, viewHeight)).getGraphics();
                    bufferAltGraphics = (bufferAlt = Image.createImage(viewWidth, viewHeight)).getGraphics();
                }

                int viewMax;
                int viewMin;
                int offset;

                // The shift is capped at viewHeight, so a large jump, or the first draw after
                // setItems, redraws the whole view.
                offset = Math.min(Math.abs(scrollY - newScrollY), viewHeight);
                if (newScrollY < scrollY) {
                    viewMin = (-newScrollY + viewHeight) - 1;
                    viewMax = (viewMin - offset) + 1;
                } else {
                    viewMax = -newScrollY;
                    viewMin = (viewMax + offset) - 1;
                }

                // viewMax and viewMin are in list coordinates, the lowest and highest uncovered
                // row. Dividing by lineHeight gives the item range, which is then clamped to valid
                // indices.
                int startItem = viewMax / font.lineHeight;
                int endItem = viewMin / font.lineHeight;

                startItem = clamp(startItem, 0, itemCount - 1);
                endItem = clamp(endItem, 0, itemCount - 1);

                // The shifted copy keeps the rows still visible. The strip it leaves stale is
                // filled and redrawn below.
                bufferAltGraphics.drawImage(buffer, 0, newScrollY - scrollY, 0);
                scrollY = newScrollY;

                bufferAltGraphics.setColor(clearColor);
                bufferAltGraphics.fillRect(0, viewMax + newScrollY, viewWidth, (viewMin - viewMax) + 1);

                for (int y = (newScrollY + (startItem * font.lineHeight)); startItem <= endItem; startItem++) {
                    font.drawString(bufferAltGraphics, items[startItem], itemOffsets[startItem], y, 0);
                    y += font.lineHeight;
                }

                Graphics tempGraphics;
                // After the swap, buffer holds the new view and the next call copies from it.
                Image tempBuffer = buffer;
                buffer = bufferAlt;
                bufferAlt = tempBuffer;

                tempGraphics = bufferGraphics;
                bufferGraphics = bufferAltGraphics;
                bufferAltGraphics = tempGraphics;
            }

            // The shown image is drawn every call, even when the scroll did not change.
            g.drawImage(buffer, dstX, dstY, 0);
        }
    }

    // ==========================================================================
    // TRANSITIONS
    // ==========================================================================

    public static final void updateLayout() {
        // For a 360 by 640 screen, contentWidth is 240, contentX 60, contentHeight 320 and
        // contentY 160.
        screenWidth = GameView.instance.getWidth();
        screenHeight = GameView.instance.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        contentWidth = Math.min(screenWidth, 240);
        contentHeight = Math.min(screenHeight, 320);
        halfContentWidth = contentWidth >> 1;
        halfContentHeight = contentHeight >> 1;
        contentX = (screenWidth - contentWidth) >> 1;
        contentY = (screenHeight - contentHeight) >> 1;

        layoutReady = true;
    }

    /**
     * speed is the number of pixels the curtain moves per paintTransition call. State 1 closes the
     * curtain and then switches to targetScreen; state 2 opens it.
     */
    public static void startTransition(byte state, GameCanvas targetScreen, int speed) {
        transitionActive = true;
        transitionTarget = targetScreen;
        transitionState = state;
        transitionSpeed = speed;
    }

    // Moves the curtain down (state 1) or up (state 2); state 3 switches to the target scene
    public static void paintTransition(Graphics mainLayer) {
        // Meant to be called once per frame after the scene paints, so the curtain covers it.
        if (!transitionActive)
            return;

        // This check runs before the switch below, so the scene changes on the call after the one
        // where the curtain stopped. The curtain is still drawn on that call.
        if (transitionState == 3) {
            transitionActive = false;
            titleFont = null;
            if (transitionTarget != null)
                GameView.instance.setScene(transitionTarget);
        }

        switch (transitionState) {
            case 0:
                break;

            case 1:
                // The close ends once curtainY reaches screenHeight - 18. The last step can pass
                // that by up to speed - 1 pixels.
                if (curtainY < screenHeight - 18)
                    curtainY += transitionSpeed;
                else
                    transitionState = 3;
                break;

            case 2:
                // Once the curtain is back at -52, the transition ends and the images are
                // released.
                if (curtainY > -52)
                    curtainY -= transitionSpeed;
                else {
                    transitionActive = false;
                    transitionState = 0;
                    curtainImageAlt = null;
                    curtainImage = null;
                }
                break;
        }

        // The images load on first use. On an IOException they stay null.
        if (curtainImage == null) {
            try {
                curtainImage = Image.createImage("/cortina1.png");
                curtainImageAlt = Image.createImage("/cortina2.png");
            } catch (IOException e) {
            }
        }

        // Fills rows of the first image from just above curtainY up past the top edge, right to
        // left across the width. For curtainY 100, the rows are drawn at 48 and -4.
        for (int y = curtainY - 52; y > -52; y -= 52) {
            for (int x = screenWidth - 52; x > -52; x -= 52) {
                mainLayer.drawImage(curtainImage, x, y, 0);
            }
        }

        // The row at curtainY uses the second image, which forms the curtain's lower edge.
        for (int x = screenWidth - 52; x > -52; x -= 52) {
            mainLayer.drawImage(curtainImageAlt, x, curtainY, 0);
        }

        if (transitionState == 3 && titleFont != null) {
            titleFont.drawString(mainLayer, texts[6], centerX, centerY, 0x11);
        }
    }
}
