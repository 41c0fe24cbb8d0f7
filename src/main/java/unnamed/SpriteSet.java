package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite frames read from one resource. The format is big-endian: the frame count as a short, then
 * per frame its id (short), the x and y of its anchor inside the image (shorts), a rectangle count
 * (byte) and that many rectangles of four shorts, and the length of its PNG (int) followed by the
 * PNG.
 */
public final class SpriteSet {
    public SpriteFrame[] frames;
    private short[] ids;

    public final SpriteSet load(String path) throws IOException {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        int count = stream.readShort();
        frames = new SpriteFrame[count];
        ids = new short[count];
        for (int i = 0; i < count; i++) {
            SpriteFrame frame = frames[i] = new SpriteFrame();
            ids[i] = stream.readShort();
            frame.anchorX = stream.readShort();
            frame.anchorY = stream.readShort();
            frame.rects = new short[stream.readByte()][4];
            for (int r = 0; r < frame.rects.length; r++) {
                for (int k = 0; k < 4; k++) {
                    frame.rects[r][k] = stream.readShort();
                }
            }
            byte[] png = new byte[stream.readInt()];
            GameView.readFully(stream, png, 0, png.length);
            frame.image = Image.createImage(png, 0, png.length);
            frame.width = (short) frame.image.getWidth();
            frame.height = (short) frame.image.getHeight();
        }
        stream.close();
        return this;
    }

    public final void release() {
        frames = null;
        ids = null;
    }

    /**
     * The index of the frame with this id, or -1. The frames stored after it follow at the next
     * indices.
     */
    public final int frameIndex(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws frame index with its anchor at (x, y). Flag 1 mirrors it left to right about the
     * anchor.
     */
    public final void drawFrame(Graphics g, int index, int x, int y, int flags) {
        SpriteFrame frame = frames[index];
        if ((flags & 1) == 0) {
            g.drawImage(frame.image, x - frame.anchorX, y - frame.anchorY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(frame.image, 0, 0, frame.width, frame.height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    x + frame.anchorX - frame.width, y - frame.anchorY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
