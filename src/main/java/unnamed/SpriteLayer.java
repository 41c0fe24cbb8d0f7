package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A fixed number of sprite slots, each playing one animation at a position.
 */
public final class SpriteLayer {
    public Sprite[] sprites;

    public SpriteLayer(int count) {
        sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = new Sprite();
        }
    }

    /**
     * Starts animation animationId of set at (x, y) in slot, or in the highest free slot when slot
     * is -1, since the poses fill groups from slot 0. Returns the slot used, or -1 when none is
     * free. a and c are 0 and 1 at every call and change nothing here.
     */
    public final short play(AnimationSet set, int slot, int animationId, int x, int y, int a, int mode, int c) {
        if (slot == -1) {
            slot = sprites.length - 1;
            while (sprites[slot].state == 2) {
                if (--slot < 0) {
                    return -1;
                }
            }
        }
        Sprite sprite = sprites[slot];
        sprite.animations = set;
        sprite.animation = set.indexOf(animationId);
        sprite.step = 0;
        sprite.tick = 0;
        sprite.posX = x << 8;
        sprite.posY = y << 8;
        sprite.velX = 0;
        sprite.velY = 0;
        sprite.mode = (byte) mode;
        sprite.flags = 0;
        sprite.state = 2;
        return (short) slot;
    }

    public final void stop(int slot) {
        sprites[slot].state = 0;
    }

    public final void setVelocity(int slot, int vx, int vy) {
        sprites[slot].velX = vx;
        sprites[slot].velY = vy;
    }

    /**
     * Moves every playing sprite by its velocity and advances its animation one tick. A one-shot
     * animation that has shown its last step sets flag 4 and frees its slot.
     */
    public final void update() {
        for (int i = 0; i < sprites.length; i++) {
            Sprite sprite = sprites[i];
            if (sprite.state != 2) {
                continue;
            }
            sprite.posX += sprite.velX;
            sprite.posY += sprite.velY;
            AnimationSet set = sprite.animations;
            if (++sprite.tick >= set.ticks[sprite.animation][sprite.step]) {
                sprite.tick = 0;
                if (++sprite.step == set.frames[sprite.animation].length) {
                    if (set.loops[sprite.animation]) {
                        sprite.step = 0;
                    } else {
                        sprite.step--;
                        sprite.flags |= 4;
                        sprite.state = 0;
                    }
                }
            }
        }
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < sprites.length; i++) {
            Sprite sprite = sprites[i];
            if (sprite.state == 2) {
                AnimationSet set = sprite.animations;
                set.sprites.drawFrame(g, set.frames[sprite.animation][sprite.step], sprite.posX >> 8, sprite.posY >> 8, 0);
            }
        }
    }

    public final void reset() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 0;
        }
    }

    public final void release() {
        sprites = null;
    }
}
