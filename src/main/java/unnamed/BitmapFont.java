/*
 * Renders text from a font resource made of one ignored byte, a length-prefixed image, a glyph
 * count and seven bytes per glyph. Each glyph has a char code and six metric bytes, stored in
 * glyphData; charIndex maps a char's low byte to that glyph's offset, or to -1. The drawing code
 * uses metric 0 and 1 as the glyph's x and y in the image, 2 and 3 as its width and height, 4 as
 * its vertical offset and 5 as its advance. The accent chars 0xB4, 0xA8, 0x60, 0x7E and 0x5E have
 * no advance of their own, and drawString places them over the next drawn glyph. Anchors use the
 * low nibble for horizontal and the high nibble for vertical alignment.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    // ==========================================================================
    // DATA
    // ==========================================================================

    public Image image;
    /**
     * Six bytes per glyph, in the order described above.
     */
    public byte[] glyphData;
    public short[] charIndex;
    /**
     * The tallest glyph height in the font, used for vertical centring and line spacing.
     */
    public int lineHeight;

    // ==========================================================================
    // CLASS LIFECYCLE
    // ==========================================================================

    public BitmapFont(String resourcePath) {
        // Any exception during loading is swallowed, which leaves the fields set only as far as
        // loading got. For example, a missing resource leaves image null.
        DataInputStream stream;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));

            stream.readByte();

            int imageSize = stream.readInt();
            byte[] imageData = new byte[imageSize];

            GameView.readFully(stream, imageData, 0, imageSize);
            image = Image.createImage(imageData, 0, imageSize);

            // The count is stored minus one, so a byte of 0 means one glyph and 255 means 256.
            int glyphCount = (stream.readByte() & 0xFF) + 1;

            glyphData = new byte[glyphCount * 6];
            // -1 marks a char the font has no glyph for.
            charIndex = new short[256];
            int index = 0;
            while (index < 256)
                charIndex[index++] = -1;

            lineHeight = 0;
            for (index = 0; index < glyphCount; index++) {
                int offset = index * 6;
                int charCode = stream.readByte() & 0xFF;

                glyphData[offset + 0] = stream.readByte();
                glyphData[offset + 1] = stream.readByte();
                glyphData[offset + 2] = stream.readByte();

                if ((glyphData[offset + 3] = stream.readByte()) > lineHeight) {
                    lineHeight = glyphData[offset + 3];
                }

                glyphData[offset + 4] = stream.readByte();
                glyphData[offset + 5] = stream.readByte();

                // If a char code appears twice, the later glyph wins.
                charIndex[charCode] = (short) offset;
            }

            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * After release, any metric or drawing call fails on the null arrays.
     */
    public final void release() {
        image = null;
        glyphData = null;
        charIndex = null;
    }

    // ==========================================================================
    // METRICS
    // ==========================================================================

    public final int charAdvance(char character) {
        // Accent chars give 0 so that wrapping and centring ignore them. Chars are looked up by
        // their low byte, so 0x141 uses the slot for 0x41.
        if (character == 0xB4 || character == 0xA8 || character == 0x60 ||
                character == 0x7E || character == 0x5E) {
            return 0;
        }

        short offset;
        if ((offset = charIndex[character & 0xFF]) != -1) {
            return glyphData[offset + 5];
        } else {
            return 0;
        }
    }

    /**
     * Gives the visible width, metric 2, while charAdvance gives the spacing step, metric 5.
     */
    public final int charWidth(char character) {
        if (character == 0xB4 || character == 0xA8 || character == 0x60 ||
                character == 0x7E || character == 0x5E) {
            return 0;
        }

        short offset;
        if ((offset = charIndex[character & 0xFF]) != -1) {
            return glyphData[offset + 2];
        } else {
            return 0;
        }
    }

    /**
     * Used with 'H' for top alignment, which puts the glyph's top at y.
     */
    private int charHeight(char character) {
        short offset;
        if ((offset = charIndex[character & 0xFF]) != -1) {
            return glyphData[offset + 3];
        } else {
            return 0;
        }
    }

    /**
     * Every char except the last adds its advance; the last adds only its visible width, so
     * trailing spacing is left out. For example, with advances of 6 and widths of 5, "ab" gives
     * 11.
     */
    public final int stringWidth(String text) {
        int totalWidth = 0;
        int index = 0;
        int remaining = text.length();

        while (remaining != 0) {
            int character = text.charAt(index) & 0xFF;

            // Skip accent marks and symbols
            if (character == 0xB4 ||
                    character == 0xA8 ||
                    character == 0x60 ||
                    character == 0x7E ||
                    character == 0x5E) {
                index++;
                remaining--;
                continue;
            }

            short offset;
            if ((offset = charIndex[character]) != -1) {
                // If it's not the last character, add its advance
                // Otherwise, just its visible width
                totalWidth += remaining > 1 ? glyphData[offset + 5] : glyphData[offset + 2];
            }

            index++;
            remaining--;
        }

        return totalWidth;
    }

    // ==========================================================================
    // DRAWING
    // ==========================================================================

    public final void drawChar(Graphics g, char c, int x, int y, int anchor) {
        // Letters with a diaeresis
        if (c == 0xC4) { // Ä
            // Drawn as a diaeresis followed by the base letter, and drawString puts the mark over
            // the letter.
            drawString(g, "\u00A8A", x, y, anchor);
            return;
        }
        if (c == 0xD6) { // Ö
            drawString(g, "\u00A8O", x, y, anchor);
            return;
        }
        if (c == 0xDC) { // Ü
            drawString(g, "\u00A8U", x, y, anchor);
            return;
        }

        // Horizontal alignment
        if ((anchor & 0x0F) != 0) {
            // A low nibble of 1 moves x by half the advance, which centres the glyph. A value of 2
            // moves it by the whole advance, rounded down to even, which right-aligns it.
            x -= (charAdvance(c) >> 1) * (anchor & 0x0F);
        }

        // Vertical alignment
        if ((anchor & 0xF0) != 0) {
            // Without bit 0x40, a high nibble of 1 centres the glyph on the half line height and 2
            // aligns its bottom.
            if ((anchor & 0x40) == 0) {
                y -= (lineHeight >> 1) * ((anchor >> 4) & 0x0F);
            } else {
                y -= charHeight('H') - 1;
            }
        }

        short index;
        if ((index = charIndex[c & 0xFF]) != -1) {
            // Save the original clip
            int origClipX = g.getClipX();
            int origClipY = g.getClipY();
            int origClipWidth = g.getClipWidth();
            int origClipHeight = g.getClipHeight();

            // Clip to the glyph
            g.clipRect(x, y + glyphData[index + 4],
                    glyphData[index + 2],
                    glyphData[index + 3]);

            // Shifts the whole image so that the glyph's image coordinates land at x and y plus
            // its vertical offset.
            g.drawImage(image,
                    x - (glyphData[index + 0] & 0xFF),
                    y + glyphData[index + 4] - glyphData[index + 1],
                    0);

            // Restore the original clip
            g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
        }
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        // Offset of an accent waiting to be drawn over the next glyph, or -1 when none is pending.
        short accentOffset = -1;

        // Horizontal alignment
        if ((anchor & 0x0F) != 0) {
            x -= (stringWidth(text) >> 1) * (anchor & 0x0F);
        }

        // Vertical alignment
        if ((anchor & 0xF0) != 0) {
            if ((anchor & 0x40) == 0) {
                y -= (lineHeight >> 1) * ((anchor >> 4) & 0x0F);
            } else {
                y -= charHeight('H') - 1;
            }
        }

        // Save the original clip
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipWidth = g.getClipWidth();
        int origClipHeight = g.getClipHeight();

        int index = 0;
        int remaining = text.length();

        while (remaining != 0) {
            char currentChar = text.charAt(index);

            if (currentChar == 0xB4 ||
                    currentChar == 0xA8 ||
                    currentChar == 0x60 ||
                    currentChar == 0x7E ||
                    currentChar == 0x5E) {
                // The accent is only remembered here, and no pen movement happens. If the font
                // lacks it, the value stays -1 and no accent is drawn.
                accentOffset = charIndex[currentChar];
                index++;
                remaining--;
                continue;
            }

            short glyphOffset;
            if ((glyphOffset = charIndex[currentChar & 0xFF]) != -1) {
                // Draw the base character
                g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
                g.clipRect(x, y + glyphData[glyphOffset + 4],
                        glyphData[glyphOffset + 2],
                        glyphData[glyphOffset + 3]);

                g.drawImage(image,
                        x - (glyphData[glyphOffset + 0] & 0xFF),
                        y + glyphData[glyphOffset + 4] - glyphData[glyphOffset + 1],
                        0);

                // Draw the accent, if any
                if (accentOffset != -1) {
                    // Lines the right edge of the accent's advance up with the base glyph's. For a
                    // base advance of 8 and an accent advance of 4, the accent starts at x + 4.
                    int accentX = x + glyphData[glyphOffset + 5] - glyphData[accentOffset + 5];
                    int accentY = y + glyphData[accentOffset + 4];

                    // Restore the original clip and clip to the accent
                    g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
                    g.clipRect(accentX, accentY,
                            glyphData[accentOffset + 2],
                            glyphData[accentOffset + 3]);

                    g.drawImage(image,
                            accentX - (glyphData[accentOffset + 0] & 0xFF),
                            accentY - glyphData[accentOffset + 1],
                            0);

                    accentOffset = -1;
                }

                // Only drawn glyphs move the pen. A char with no glyph neither advances nor uses
                // up a pending accent.
                x += glyphData[glyphOffset + 5];
            }

            index++;
            remaining--;
        }

        // Restore the original clip at the end
        g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
    }
}
