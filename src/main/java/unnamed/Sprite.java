package unnamed;

/**
 * One slot of a SpriteLayer. Positions and velocities are in 1/256 pixel.
 */
public final class Sprite {
    /** 2 while an animation plays; 0 once the slot is free. */
    public byte state;
    public byte mode;
    /** Bit value 4 is set once a one-shot animation has shown its last step. */
    public byte flags;
    public int posX;
    public int posY;
    int velX;
    int velY;
    AnimationSet animations;
    int animation;
    int step;
    int tick;
}
