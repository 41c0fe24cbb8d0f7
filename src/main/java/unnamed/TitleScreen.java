/*
 * Runs the title flow as a state machine held in the static state byte: 1 loads the intro images,
 * 2 plays the bouncing intro, 3 does nothing, 4 is the six-entry menu, 5 and 6 show about and help
 * text, 7 animates a scene of falling sprites, 8 shows the best score and 9 picks a chapter.
 * handleKey moves between states on the bits of GameView's keyState, update advances timed motion,
 * and draw paints the tiled background and then renders the current state into an off-screen
 * buffer with jitter and noise before copying it to the canvas. loadResources must run before
 * draw, because draw reads the sprite set to size the view the first time it runs. unloadResources
 * frees what loadResources and renderBuffer created.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends GameCanvas {
	public BitmapFont font;
	/**
	 * Shared by every instance; the constructor sets it to 1, so the first update loads the intro
	 * images.
	 */
	public static byte state;
	public SpriteSet sprites;
	public AnimationSet animations;
	/**
	 * Frame index for id 200; adding the chapter number, 1 or 2, gives the frame drawn in chapter
	 * select.
	 */
	public byte chapterFrameBase;
	public String[] menuTexts;
	public String currentText;
	/**
	 * Menu entry from 0 to 5; both direction keys wrap around at the ends.
	 */
	public byte selectedIndex;
	/**
	 * Vertical text offset passed to drawScrolling; it starts at viewHeight for the about text and
	 * at 0 for the help text.
	 */
	public int scrollY;
	/**
	 * Help scroll speed in pixels per update, kept between -5 and 5.
	 */
	public byte scrollVelocity;
	/**
	 * drawX and drawY place the buffer in content coordinates, and viewWidth and viewHeight give
	 * its size; draw sets all four once for each layout.
	 */
	public static int drawX;
	public static int drawY;
	public static int viewWidth;
	public static int viewHeight;
	public Image buffer;
	public Graphics bufferGraphics;
	public Image[] noiseDots;
	public Image[] noiseStrips;

	/**
	 * The tune stopped by setActive(false), kept so that setActive(true) can start it again.
	 */
	private String pausedMusic = null;
	/**
	 * Arrow offset, cycling from 0 to 4 once per rendered frame.
	 */
	public int arrowTick = 0;
	
	public Image logoImage;
	/**
	 * Frames left to wait once both bumpers have come to rest.
	 */
	public int introFrames;
	public Image bumperImage;
	public int introY1;
	public int introVelocity1;
	public int introY2;
	public int introVelocity2;
	
	/**
	 * Static, so the background position carries on across instances; draw moves each offset by
	 * one pixel per frame.
	 */
	public static int scrollX = 0;
	public static int scrollYOffset = 0;
	public static short tileSize;
	public static byte tileIndex;

	public TitleScreen() {
		state = 1;
	}

	/**
	 * True resumes whatever was stopped earlier, false remembers the current tune and stops it;
	 * GameView's paused flag is set to the opposite of active.
	 */
	public final void setActive(boolean active) {
		if (active) {
			if (pausedMusic != null) {
				App.playMusic(pausedMusic, -1);
				pausedMusic = null;
			}
		} else {
			// If App.currentMidi is null, pausedMusic stays null and the later resume plays
			// nothing.
			pausedMusic = App.currentMidi;
			App.stopMusic();
		}
		GameView.instance.paused = !active;
	}

	public final boolean start() {
		// Always reopens on the first entry, which needs no sound suffix.
		selectedIndex = 0;
		currentText = menuTexts[0];
		if (App.transitionState == 3) {
			App.startTransition((byte) 2, null, 16);
		}
		// Coming back in state 7 rebuilds the falling-sprite scene and restarts its animations;
		// handleKey frees them again when state 7 is left.
		if (state == 7) {
			App.gameScreen.scene.reset();
			App.gameScreen.playAnimations(5, App.gameScreen.chapterAnimations,
					GameScreen.chapterPoses[9], 8, 225);
		}
		App.playMusic("/title.mid", -1);
		// Coming back from chapter select opens the menu instead.
		if (state == 9) {
			state = 4;
		}
		return true;
	}

	public final void loadResources() {
		System.gc();
		try {
			font = new BitmapFont("/fntb.f");
			// One extra pixel per line, which also changes the scroll limits worked out in update.
			font.lineHeight++;
			sprites = new SpriteSet().load("/menu.s");
			animations = new AnimationSet().load("/menu.a", sprites);
			chapterFrameBase = (byte) sprites.frameIndex(200);
			tileIndex = 2;
			// The background tile step is the width of frame 2, so scrolling tiles repeat
			// every tileSize pixels.
			tileSize = sprites.frames[tileIndex].width;
			menuTexts = App.loadLinesFromResource("/menu.txt", null, 0);
		} catch (IOException ex) {
		}
		super.loadResources();
	}

	public final void unloadResources() {
		// These calls expect loadResources to have filled the fields; the buffer and noise images
		// stay null if renderBuffer never ran.
		font.release();
		font = null;
		sprites.release();
		sprites = null;
		animations.release();
		animations = null;
		buffer = null;
		bufferGraphics = null;
		if (noiseDots != null) {
			for (int i = 0; i < noiseDots.length; i++) {
				noiseDots[i] = null;
			}
			noiseDots = null;
		}
		if (noiseStrips != null) {
			for (int i = 0; i < noiseStrips.length; i++) {
				noiseStrips[i] = null;
			}
			noiseStrips = null;
		}
		for (int i = menuTexts.length - 1; i >= 0; i--) {
			menuTexts[i] = null;
		}
		menuTexts = null;
		System.gc();
		super.unloadResources();
	}

	public final synchronized void handleKey(int key) {
		// Keys are ignored while a transition runs.
		if (App.transitionActive) {
			return;
		}
		// Reads the bits of the keys being held rather than the key code passed in.
		short keys = GameView.instance.keyState;
		switch (state) {
			case 3: {
				return;
			}
			case 4: {
				byte previousIndex = this.selectedIndex;
				// 1028 and 2056 each test two bits, so either of two keys moves the selection;
				// 12288 likewise tests two bits.
				if ((keys & 1028) != 0) {
					if (--this.selectedIndex < 0) {
						this.selectedIndex = 5;
					}
				} else if ((keys & 2056) != 0) {
					if (++this.selectedIndex > 5) {
						this.selectedIndex = 0;
					}
				} else if ((keys & 12288) != 0) {
					switch (this.selectedIndex) {
						case 0: {
							state = 9;
							break;
						}
						case 1: {
							App.soundEnabled = !App.soundEnabled;
							if (App.soundEnabled) {
								App.playMusic("/title.mid", -1);
							} else {
								App.stopMusic();
							}
							// Forces the text refresh below even though the index did not change,
							// so the suffix shows the new sound setting.
							previousIndex = -1;
							break;
						}
						case 2: {
							state = 8;
							break;
						}
						case 3: {
							System.gc();
							App.setItems(this.font, App.loadLinesFromResource("/help.txt", this.font, viewWidth), viewWidth, viewHeight);
							GameView.instance.keyState = 0;
							this.scrollY = 0;
							this.scrollVelocity = 0;
							state = 6;
							break;
						}
						case 4: {
							this.showAbout();
							break;
						}
						case 5: {
							App.stopMusic();
							App.saveSettings();
							GameView.instance.requestExit(true);
							break;
						}
					}
				}
				// For example, entry 1 with sound on shows menuTexts[1] followed by menuTexts[7];
				// with sound off, menuTexts[8] is appended instead.
				if (this.selectedIndex != previousIndex) {
					this.currentText = this.menuTexts[this.selectedIndex];
					if (this.selectedIndex == 1) {
						this.currentText = this.currentText + this.menuTexts[App.soundEnabled ? 7 : 8];
					}
				}
				break;
			}
			case 5: {
				// Only the 12288 or 16384 bits close the about text; other keys leave it running.
				if ((keys & 12288) == 0 && (keys & 16384) == 0) {
					break;
				}
				// Clearing keyState stops the same press from being handled again in the menu.
				GameView.instance.keyState = 0;
				App.clearItems();
				state = 4;
				break;
			}
			case 7: {
				// Any key leaves the scene: each resource is released before it is set to null,
				// then showAbout moves to state 5.
				App.gameScreen.chapterSprites.release();
				App.gameScreen.chapterSprites = null;
				App.gameScreen.chapterAnimations.release();
				App.gameScreen.chapterAnimations = null;
				App.gameScreen.scene.release();
				App.gameScreen.scene = null;
				this.showAbout();
				break;
			}
			case 8: {
				GameView.instance.keyState = 0;
				state = 4;
				return;
			}
			case 9: {
				if ((keys & 1028) != 0) {
					// The chapter cycles between 1 and 2 and wraps in both directions.
					if (--App.gameScreen.chapter < 1) {
						App.gameScreen.chapter = 2;
					}
				} else if ((keys & 2056) != 0) {
					if (++App.gameScreen.chapter > 2) {
						App.gameScreen.chapter = 1;
					}
				} else if ((keys & 12288) != 0) {
					// Passes the title font to App before starting the transition into the game
					// screen.
					App.titleFont = this.font;
					App.startTransition((byte) 1, App.gameScreen, 16);
				} else if ((keys & 16384) != 0) {
					state = 4;
				}
				break;
			}
		}
	}

	private void showAbout() {
		System.gc();
		// Lines are wrapped to viewWidth, so draw must already have set the view size.
		App.setItems(this.font, App.loadLinesFromResource("/about.txt", this.font, viewWidth), viewWidth, viewHeight);
		GameView.instance.keyState = 0;
		// Text starts just below the view and scrolls up from there in update.
		this.scrollY = viewHeight;
		state = 5;
	}

	public final synchronized void update() {
		short keys = GameView.instance.keyState;
		switch (state) {
			case 1: {
				this.loadIntroImages();
				state = 2;
				break;
			}
			case 2: {
				// The intro ends when a key is pressed or the wait runs out; it then releases its
				// images and opens the menu.
				if (this.updateIntro()) {
					this.releaseIntroImages();
					GameView.instance.keyState = 0;
					state = 4;
				}
				break;
			}
			case 4: {
				return;
			}
			case 5: {
				// Scrolls up one pixel per update until the offset reaches -(itemCount - 4) *
				// lineHeight; for example, 10 lines of height 12 stop at -72.
				if (this.scrollY > -(App.itemCount - 4) * this.font.lineHeight) {
					this.scrollY -= 1;
				}
				break;
			}
			case 6: {
				// Each held key raises the speed by one per update, up to 5 in either direction;
				// with neither held, subtracting the sign moves it one step back toward 0.
				if ((keys & 514) != 0 && this.scrollVelocity > -5) {
					this.scrollVelocity -= 1;
				} else if ((keys & 257) != 0 && this.scrollVelocity < 5) {
					this.scrollVelocity += 1;
				} else {
					this.scrollVelocity -= App.sign(this.scrollVelocity);
				}
				this.scrollY += this.scrollVelocity;
				int totalHeight = App.itemCount * this.font.lineHeight;
				// For example, 20 lines of 10 pixels in a 120-pixel view allow offsets from -80 to
				// 0; text that fits inside the view stays at 0.
				this.scrollY = App.clamp(this.scrollY, (totalHeight <= viewHeight) ? 0 : (-(totalHeight - viewHeight)), 0);
				// 28672 is 12288 | 16384, the same bits that close state 5.
				if ((keys & 28672) == 0) break;
				GameView.instance.keyState = 0;
				App.clearItems();
				state = 4;
				break;
			}
			case 7: {
				if (App.gameScreen.scene != null) {
					// Walks all 16 slots from the end, dropping state 2, mode 1 sprites whose
					// integer y (posY >> 8) is more than 20 below the view.
					for (int i = 15; i >= 0; i--) {
						Sprite sprite;
						if (((sprite = App.gameScreen.scene.sprites[i]).state != 2) || (sprite.mode != 1) || ((sprite.posY >> 8) <= viewHeight + 20)) continue;
						App.gameScreen.scene.stop(i);
					}
					short slot;
					// When randomBelow(10) returns 0, a sprite appears at a random x, 20 pixels
					// above the view; play returns -1 when no slot is free, and then no downward
					// speed is set.
					if (App.randomBelow(10) == 0 && (slot = App.gameScreen.scene.play(this.animations, -1, App.randomRange(10, 11), App.randomBelow(viewWidth), -20, 0, 1, 1)) != -1) {
						App.gameScreen.scene.setVelocity(slot, 0, App.randomRange(256, 768));
					}
					App.gameScreen.scene.update();
				}
				break;
			}
		}
	}

	private void renderBuffer() {
		// Created on the first render, because the view size is known only after draw has worked
		// out the layout.
		if (buffer == null) {
			buffer = Image.createImage(viewWidth, viewHeight);
			bufferGraphics = buffer.getGraphics();
			noiseDots = new Image[5];
			noiseStrips = new Image[5];
			for (int i = 0; i < 5; i++) {
				int gray = App.randomRange(40, 74);
				// The same level in all three channels gives a gray; for example, 50 gives
				// 0x323232.
				int color = gray | (gray << 8) | (gray << 16);
				Graphics dotGraphics;
				(dotGraphics = (noiseDots[i] = Image.createImage(1, 1)).getGraphics()).setColor(color);
				dotGraphics.fillRect(0, 0, 1, 1);
				Graphics stripGraphics;
				(stripGraphics = (noiseStrips[i] = Image.createImage(1, viewHeight)).getGraphics()).setColor(color);
				stripGraphics.fillRect(0, 0, 1, viewHeight);
			}
		}
		// States 5 and 6 skip this clear, and drawScrolling receives the same color instead.
		if (state != 6 && state != 5) {
			bufferGraphics.setColor(2368548);
			bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
		}
		if (state != 7) {
			// Shifts the content by a random offset from randomBelow(2) on each axis; state 7 is
			// drawn without the shift.
			bufferGraphics.translate(App.randomBelow(2), App.randomBelow(2));
		}
		switch (state) {
			case 4: {
				font.drawString(bufferGraphics, this.currentText, viewWidth >> 1, viewHeight >> 1, 17);
				break;
			}
			case 5:
			case 6: {
				App.drawScrolling(bufferGraphics, 0, 0, this.scrollY, 2368548);
				break;
			}
			case 7: {
				App.gameScreen.scene.paint(bufferGraphics);
				break;
			}
			case 8: {
				// Both strings use the centre line but different anchors: 33 is Graphics.BOTTOM |
				// HCENTER, while the score uses only HCENTER.
				font.drawString(bufferGraphics, menuTexts[2], viewWidth >> 1, viewHeight >> 1, 33);
				font.drawString(bufferGraphics, Integer.toString(App.bestScore), viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER);
				break;
			}
			case 9: {
				// The chapter is 1 or 2, so this draws one of the two frames after
				// chapterFrameBase.
				sprites.drawFrame(bufferGraphics, this.chapterFrameBase + App.gameScreen.chapter, viewWidth >> 1, viewHeight >> 1, 0);
				break;
			}
		}
		if (state == 4 || state == 9) {
			// Arrows on both sides of the text, moving in and out
			int halfTextWidth = font.stringWidth(this.currentText) >> 1;
			font.drawChar(bufferGraphics, '<', (viewWidth >> 1) - halfTextWidth - arrowTick, viewHeight >> 1, 18);
			font.drawChar(bufferGraphics, '>', (viewWidth >> 1) + halfTextWidth + arrowTick, viewHeight >> 1, 16);
			// Five positions from 0 to 4, so the arrows step outward four pixels and then jump
			// back.
			if (++arrowTick > 4) {
				arrowTick = 0;
			}
		}
                
		if (state != 7) {
			// Removes the shift so the noise lands in fixed buffer coordinates; in state 7 no
			// shift was applied.
			bufferGraphics.translate(-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
		}
		// 100 one-pixel dots and 2 full-height strips, each taking one of the five grays at
		// random, are placed at random spots every frame.
		for (int i = 100; i != 0; i--) {
			bufferGraphics.drawImage(this.noiseDots[App.randomBelow(5)], App.randomBelow(viewWidth), App.randomBelow(viewHeight), 0);
		}
		for (int i = 2; i != 0; i--) {
			bufferGraphics.drawImage(this.noiseStrips[App.randomBelow(5)], App.randomBelow(viewWidth), 0, 0);
		}
	}

	public final synchronized void draw(Graphics graphics) {
		// The view is the first rect of the frame with id 2; +1 counts both edges as inclusive.
		if (!App.layoutReady) {
			App.updateLayout();
			
			short[] tileFrameRect = sprites.frames[sprites.frameIndex(2)].rects[0];
			
			drawX = App.halfContentWidth + tileFrameRect[0];
			drawY = App.contentHeight + tileFrameRect[1];
			viewWidth = tileFrameRect[2] - tileFrameRect[0] + 1;
			// Rounded up to an even size so that centring with >>1 comes out exact; for example, a
			// rect from 10 to 130 gives 121, then 122.
			if ((viewWidth & 1) == 1) viewWidth++;
			viewHeight = tileFrameRect[3] - tileFrameRect[1] + 1;
			if ((viewHeight & 1) == 1) viewHeight++;
		}
		// Clears any translation left by earlier painting and opens the clip to the whole canvas.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());

		// The intro states paint the whole canvas themselves, without the tiled background or the
		// content offset.
		if (state != 1 && state != 2) {
			this.paintScrollingBackground(graphics);
			graphics.translate(App.contentX, App.contentY);
		}
		switch (state) {
			case 1:
			case 3: {
				break;
			}
			case 2: {
				this.paintIntro(graphics);
				break;
			}
			default: {
				this.renderBuffer();
				graphics.drawImage(this.buffer, drawX, drawY, 0);

				sprites.drawFrame(graphics, 1, App.halfContentWidth, App.contentHeight, 0);
				sprites.drawFrame(graphics, 0, App.halfContentWidth, 0, 0);

				font.drawString(graphics, App.texts[1], 1, App.contentHeight - 1, 32);
				font.drawString(graphics, App.texts[2], App.contentWidth - 1, App.contentHeight - 1, 34);
				break;
			}
		}
		// Reset again so the transition overlay is drawn in canvas coordinates over everything
		// else.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		App.paintTransition(graphics);
	}

	private void loadIntroImages() {
		try {
			logoImage = Image.createImage("/m.png");
			bumperImage = Image.createImage("/p.png");
		} catch(Exception e) {  }

		// Start positions, falling from above
		introY1 = -100;
		introVelocity1 = 0;
		introY2 = -150;
		introVelocity2 = 0;
		
		// Wait time, 2 seconds
		introFrames = (int) (2 * (1000 / GameView.instance.frameDelay));
	}

	private void releaseIntroImages() {
		bumperImage = null;
		logoImage = null;
                
	}

	private boolean updateIntro() {
		// Fall and bounce
		if (++introVelocity1 > 9) introVelocity1 = 9;
		// For example, landing at speed 9 rebounds at -27/4, which Java truncates to -6; speed 1
		// rebounds at 0, so each bumper comes to rest at 13.
		if ((introY1 += introVelocity1) > 13) {
			introY1 = 13;
			introVelocity1 = -introVelocity1 * 3 / 4;
		}
		if (++introVelocity2 > 9) introVelocity2 = 9;
		if ((introY2 += introVelocity2) > 13) {
			introY2 = 13;
			introVelocity2 = -introVelocity2 * 3 / 4;
		}
		
		// The wait counts down once both have come to rest
		if (introY1 == 13 && introVelocity1 == 0 && introY2 == 13 && introVelocity2 == 0) {
			introFrames--;
		}

		// Intro exit condition
		// Ends when the wait is over or a key is pressed
		if (introFrames != 0 && GameView.instance.keyState == 0) {
			return false;
		}
		return true;
	}

	private void paintIntro(Graphics g) {
		int canvasW = GameView.instance.getWidth();
		int canvasH = GameView.instance.getHeight();
		
		// The logo is centred
		int logoX = (canvasW - logoImage.getWidth()) >> 1;
		int logoY = (canvasH - logoImage.getHeight()) >> 1;

		// Background
		g.setColor(0xFF6600);
		g.fillRect(0,0,canvasW, canvasH);
		
		// Logo and bumpers
		g.drawImage(logoImage, logoX, logoY, 0);
		// The bumpers sit at fixed x offsets over the logo and drop by introY1 and introY2.
		g.drawImage(bumperImage, logoX + 103, logoY + introY1, 0);
		g.drawImage(bumperImage, logoX + 137, logoY + introY2, 0);
	}

	private void paintScrollingBackground(Graphics g) {
		// Division truncates toward zero, so a negative offset steps back one more tile; for
		// example, scrollYOffset -5 with tileSize 16 gives -1 and startY 5 - 16 = -11.
		int tileCountX = scrollX / tileSize;
		if (scrollX < 0) tileCountX--;
		int tileCountY = scrollYOffset / tileSize;
		if (scrollYOffset < 0) tileCountY--;

		// For example, scrollX 37 with tileSize 16 gives 2 tiles and startX -5, so the first
		// column starts at or left of the edge.
		int startX = -scrollX + tileCountX * tileSize;
		int startY = -scrollYOffset + tileCountY * tileSize;

		// Background tiles
		for (int y = startY; y < App.screenHeight; y += tileSize) {
			for (int x = startX; x < App.screenWidth; x += tileSize) {
				sprites.drawFrame(g, tileIndex, x, y, 0);
			}
		}
		// Changed after painting, so the tiles drift left and down one pixel per drawn frame.
		scrollX++; 
		scrollYOffset--;
	}
}
