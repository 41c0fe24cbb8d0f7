package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameView runs. setScene loads it, which runs its start once its resources are in;
 * the loop then updates and draws it, and key presses and the canvas being hidden or shown reach
 * it.
 */
public abstract class GameCanvas {
	/** A preloaded screen is neither loaded nor unloaded by setScene. */
	public boolean preloaded;
	private boolean ready;

	public final void load() {
		loadResources();
	}

	public final void unload() {
		unloadResources();
	}

	public final boolean isReady() {
		return ready;
	}

	/**
	 * Screens load their own resources first and end with this call, so start finds them.
	 */
	public void loadResources() {
		ready = start();
	}

	public void unloadResources() {
		ready = false;
	}

	/** Returns whether the screen is ready to run. */
	public abstract boolean start();

	public abstract void update();

	public abstract void draw(Graphics g);

	public abstract void handleKey(int key);

	/** False when the host hides the canvas, true when it shows it again. */
	public abstract void setActive(boolean active);
}
