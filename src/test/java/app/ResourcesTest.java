/*
 * Checks the key map, the fonts and the text resources. The key test feeds host key codes to
 * GameView and reads keyState. The font test gathers every text line and category answer and
 * requires a glyph for each character. The last test reads a UTF-16 text and draws characters
 * above the byte range.
 */
package app;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.BitmapFont;
import unnamed.GameScreen;
import unnamed.GameView;

public class ResourcesTest {
    @Test
    public void keyMapGivesEachHostKeyTheBitsTheScreensRead() {
        Phone.toMainMenu();
        // While a curtain runs the screens ignore keys, so only keyState changes.
        App.transitionActive = true;
        // Diagonal digits combine direction bits: '1' is up plus left (1 | 4 = 5), '3' up plus
        // right (9), '7' down plus left (6) and '9' down plus right (10). The keys '5' and '0' set
        // no bit.
        int[][] keyBits = { { Phone.UP, 1 }, { Phone.DOWN, 2 }, { Phone.LEFT, 4 }, { Phone.RIGHT, 8 },
                { '2', 256 }, { '8', 512 }, { '4', 1024 }, { '6', 2048 }, { Phone.FIRE, 4096 },
                { Phone.LEFT_SOFT, 8192 }, { Phone.RIGHT_SOFT, 16384 }, { '1', 5 }, { '3', 9 }, { '7', 6 },
                { '9', 10 }, { '5', 0 }, { '0', 0 } };
        try {
            for (int[] keyBit : keyBits) {
                GameView.instance.keyPressed(keyBit[0]);
                // While a key is held, keyState holds only that key's bits.
                assertEquals("key " + keyBit[0], keyBit[1], GameView.instance.keyState);
                GameView.instance.keyReleased(keyBit[0]);
                assertEquals(0, GameView.instance.keyState);
            }
        } finally {
            // Restored in finally, so a failed assert does not leave keys ignored for later tests
            // that share this JVM's MIDlet.
            App.transitionActive = false;
        }
    }

    @Test
    public void fontsHaveAGlyphForEveryTextAndAnswer() throws IOException {
        Phone.start();
        BitmapFont[] fonts = { new BitmapFont("/fnt.f"), new BitmapFont("/fntb.f") };
        StringBuilder all = new StringBuilder();
        for (String file : new String[] { "/texts.txt", "/menu.txt", "/help.txt", "/about.txt", "/jmi0", "/jmi" }) {
            for (String line : App.loadLinesFromResource(file, null, 0)) {
                all.append(line);
            }
        }
        // EndingTest indexes /jmi lines up to 17, so the file must have exactly 18 lines.
        assertEquals(18, App.loadLinesFromResource("/jmi", null, 0).length);
        for (String file : (String[]) Phone.get(GameScreen.class, null, "categoryFiles")) {
            String[] answers = Phone.answers(file);
            // Each category file holds at least ten answers, and each answer is 1 to 16 capitals,
            // Ñ or spaces.
            assertTrue(file, answers.length >= 10);
            for (String answer : answers) {
                assertTrue(file + " " + answer, answer.matches("[A-Z\u00d1 ]{1,16}"));
                all.append(answer);
            }
        }
        // The digits and marks used by the score and the timer also need glyphs.
        all.append("0123456789_\"<>");
        for (BitmapFont font : fonts) {
            // Sixteen of the wide letter W fit in 240 pixels, matching the 16-character answer
            // limit.
            assertTrue(16 * font.charWidth('W') <= 240);
            for (int i = 0; i < all.length(); i++) {
                // charIndex is looked up by the character's low byte, and -1 means the font has no
                // glyph for it.
                assertNotEquals("glyph for " + all.charAt(i), -1, font.charIndex[all.charAt(i) & 0xFF]);
            }
        }
    }

    @Test
    public void textReadAsUtf16DrawsCharactersPastTheByteRange() {
        Phone.start();
        BitmapFont font = new BitmapFont("/fnt.f");
        // A text led by FE FF is read as UTF-16, so a typographic quote reaches the font.
        byte[] text = { (byte) 0xFE, (byte) 0xFF, 0x20, 0x19, 0, 'A', 0, '\n' };
        String line = App.readWrappedLines(new ByteArrayInputStream(text), null, 0)[0];
        // 0x2019 followed by A; the trailing newline ends the only line.
        assertEquals("\u2019A", line);
        Graphics g = Image.createImage(240, 320).getGraphics();
        font.drawString(g, line, 0, 0, 0);
        // A character above 0xFF only needs to draw without throwing.
        font.drawChar(g, '\u20ac', 0, 0, 0);
    }
}
