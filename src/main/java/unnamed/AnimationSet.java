package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Animations over the frames of one sprite set. The format is big-endian: the animation count as a
 * short, then per animation its id (short), whether it loops (byte, 1 or 0), its step count (byte)
 * and per step a frame index in the sprite set (short) and the ticks that frame shows (byte).
 */
public final class AnimationSet {
    public SpriteSet sprites;
    private short[] ids;
    boolean[] loops;
    short[][] frames;
    byte[][] ticks;

    public final AnimationSet load(String path, SpriteSet spriteSet) throws IOException {
        sprites = spriteSet;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        int count = stream.readShort();
        ids = new short[count];
        loops = new boolean[count];
        frames = new short[count][];
        ticks = new byte[count][];
        for (int i = 0; i < count; i++) {
            ids[i] = stream.readShort();
            loops[i] = stream.readByte() != 0;
            int steps = stream.readByte();
            frames[i] = new short[steps];
            ticks[i] = new byte[steps];
            for (int s = 0; s < steps; s++) {
                frames[i][s] = stream.readShort();
                ticks[i][s] = stream.readByte();
            }
        }
        stream.close();
        return this;
    }

    public final void release() {
        sprites = null;
        ids = null;
        loops = null;
        frames = null;
        ticks = null;
    }

    /** The index of the animation with this id, or -1. */
    final int indexOf(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }
}
