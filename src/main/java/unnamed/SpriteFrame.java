/*
 * Holds one sprite frame: its image, size, anchor and pivot points, rectangles and frame delay.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteFrame {
	public short left;
	public short width;
	public short height;
	public short anchorX;
	public Image image;
	public short[][] rects;
	public short anchorY;
	public short pivotY;
	public short frameDelay;
}
