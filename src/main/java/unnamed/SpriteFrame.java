package unnamed;

import javax.microedition.lcdui.Image;

/**
 * TitleScreen reads rects[0] as inclusive left, top, right, bottom.
 */
public final class SpriteFrame {
	public short left;
	public short top;
	public short right;
	public short bottom;
	public Image image;
	public short[][] rects;
	public short pivotX;
	public short pivotY;
	public short frameDelay;
}
