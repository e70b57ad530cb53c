/*
 * A Canvas that can show its content turned a quarter turn. In offscreen mode, paint has the
 * subclass draw into an image sized in logical, unrotated dimensions and then paints that image
 * through a rotating Sprite. Key codes and pointer points are mapped back so that subclasses get
 * input in logical terms through onKeyPressed, onKeyRepeated, onPointerPressed and
 * onPointerDragged. getWidth and getHeight report the logical size, swapping the physical sides
 * while offscreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class RotatableCanvas
	extends Canvas {

	public static Image cachedImage = null;
	public boolean offscreen = false;

	public int fixedHeight = 0;
	public int fixedWidth = 0;

	/***Rotation used in offscreen mode: Sprite.TRANS_ROT90, any other value
	turns the opposite way.***/

	public int rotation = Sprite.TRANS_ROT90;
	
	private int mapKey(final int keyCode) {
		// This value equals none of LEFT, RIGHT, UP or DOWN, so if getGameAction throws, the
		// switches below fall through to the raw key code tables.
		int mappedKey = -999999;
		if (offscreen) {
				
			try {
				mappedKey = getGameAction(keyCode);
			}
			catch (final Exception e) {
				// The key has no associated game action.
			}

			// Directions turn with the screen: for example LEFT becomes KEY_NUM8 and UP becomes
			// KEY_NUM4, while the soft keys pass through unchanged.
			if (rotation == Sprite.TRANS_ROT90) {
				if (keyCode == BrowserUtils.keyLeftSoft || keyCode == BrowserUtils.keyRightSoft) return keyCode;
				switch (mappedKey) {
					case Canvas.LEFT:
						return KEY_NUM8;
					case Canvas.RIGHT:
						return KEY_NUM2;
					case Canvas.UP:
						return KEY_NUM4;
					case Canvas.DOWN:
						return KEY_NUM6;
					// Keys without a matching game action are looked up by raw code; a key found
					// in neither table falls through to the final return unchanged.
					default: switch (keyCode) {
							// Raw direction key codes.
							case -4: return -1;
							case -3: return -2;
							case -2: return -4;
							case -1: return -3;
							case KEY_NUM1: return KEY_NUM7;
							case KEY_NUM3: return KEY_NUM1;
							case KEY_NUM7: return KEY_NUM9;
							case KEY_NUM9: return KEY_NUM3;
							case KEY_NUM6: return KEY_NUM2;
							case KEY_NUM2: return KEY_NUM4;
							case KEY_NUM4: return KEY_NUM8;
							case KEY_NUM8: return KEY_NUM6;
								
						}
				};

			}
			else {
				// In the other rotation the directions turn the opposite way, and the soft keys
				// also swap sides.
				if (keyCode == BrowserUtils.keyLeftSoft) return BrowserUtils.keyRightSoft; // invert soft keys in -90 mode.
				if (keyCode == BrowserUtils.keyRightSoft) return BrowserUtils.keyLeftSoft;
				switch (mappedKey) {
					case Canvas.LEFT:
						return KEY_NUM2;
					case Canvas.RIGHT:
						return KEY_NUM8;
					case Canvas.UP:
						return KEY_NUM6;
					case Canvas.DOWN:
						return KEY_NUM4;
					default: switch (keyCode) {
							// Raw direction key codes.
							case -4: return -2;
							case -3: return -1;
							case -2: return -3;
							case -1: return -4;
							case KEY_NUM1: return KEY_NUM3;
							case KEY_NUM3: return KEY_NUM9;
							case KEY_NUM7: return KEY_NUM1;
							case KEY_NUM9: return KEY_NUM7;
							case KEY_NUM6: return KEY_NUM8;
							case KEY_NUM2: return KEY_NUM6;
							case KEY_NUM4: return KEY_NUM2;
							case KEY_NUM8: return KEY_NUM4;
						}
				}

			}

		}
		return keyCode;
	}	//mapKey()

	public final void keyPressed(final int keyCode) {
		onKeyPressed(mapKey(keyCode));
	}

	public final void keyReleased(final int keyCode) {
		mapKey(keyCode);
	}

	public final void keyRepeated(final int keyCode) {
		onKeyRepeated(mapKey(keyCode));
	}

	public void onKeyPressed(final int keyCode) {
	}

	public void onKeyRepeated(final int keyCode) {
	}

	public final int getWidth() {
		if (offscreen) {
			// cachedImage only exists during paint, since it is dropped afterwards, so outside
			// paint this returns the physical height.
			return cachedImage == null ? (super.getHeight()) :
					cachedImage.getWidth();
		}
		else {
			if (fixedWidth > 0) {
				return fixedWidth;
			}
		}
		return super.getWidth();
	}

	public final int getHeight() {

		if (offscreen) {
			return cachedImage == null ? (super.getWidth()) :
					cachedImage.getHeight();
		}
		else {
			if (fixedHeight > 0) {
				return fixedHeight;
			}
		}
		return super.getHeight();
	}

	public final void paint(Graphics g) {
		if (offscreen) {
			if (cachedImage == null) {
				try {
					// Sizes are swapped, the image is drawn rotated.
					int width = fixedHeight;
					int height = fixedWidth;
					if (height <= 0) {
						// Without fixed sizes, the clip supplies them swapped: a 320 by 240 clip
						// also gives a 240 by 320 image.
						height = g.getClipHeight();
					}
					if (width <= 0) {
						width = g.getClipWidth();
					}
					cachedImage = Image.createImage(height, width);
				}
				catch (final Exception e) {
					e.printStackTrace();
				}
			}
			try {
				final Graphics imageGraphics = cachedImage.getGraphics();
				// Copies the screen translation so that renderContent draws with the same origin
				// it would have on screen.
				imageGraphics.translate(g.getTranslateX(), g.getTranslateY());
				imageGraphics.setClip(0, 0, cachedImage.getWidth(), cachedImage.getHeight());
				renderContent(imageGraphics);

				// Paint the cached image transformed by the Sprite.
				g.setClip(0, 0, cachedImage.getHeight(), cachedImage.getWidth());
				final Sprite offscreenObject = new Sprite(cachedImage);
				offscreenObject.setTransform(rotation);
				offscreenObject.defineReferencePixel(0, 0);
				offscreenObject.setPosition(0, 0);
				offscreenObject.paint(g);

				// The image is rebuilt on every paint, so its size follows the current fixed sizes
				// or clip.
				cachedImage = null;
			}
			catch (final Exception e) {
				e.printStackTrace();
				// Any failure turns rotation off, so later paints draw directly and unrotated.
				offscreen = false;
				cachedImage = null;
			}
		}
		else {
			renderContent(g);
		}
	}

	/**
	 * Subclasses override this to draw, and receive either the screen Graphics or the image
	 * Graphics.
	 */
	public void renderContent(final Graphics g) {
		repaint();
	}

	/**Repaints a region given in logical (unrotated) coordinates. */
	public final void repaintRegion(final int x, final int y,
																	 final int width, final int height) {
		if (offscreen) {
			if (cachedImage != null) {
				// Turns the logical rectangle into screen space: with image height 320, a region
				// at x 5, y 10, 50 by 20 becomes repaint(290, 5, 20, 50).
				repaint(cachedImage.getHeight() - y - height, x, height, width);
			}
			else {
				// Without an image, getHeight here returns the physical width.
				repaint(getHeight() - y - height, x, height, width);
			}
		}
		else {
			repaint(x, y, width, height);
		}
	}

	public final void refresh() {
		repaint();
	}

	/** Pushes pending repaints through now. */
	public final void flush() {
		serviceRepaints();
	}

	/**Maps a screen point to logical coordinates.*/
	private int[] transformPoint(final int x, final int y) {
		final int[] ret = new int[2];
		if (offscreen) {
			// With a physical width of 320, a tap at (300, 50) becomes logical (50, 20).
			if (rotation == Sprite.TRANS_ROT90) {
				ret[0] = y;
				ret[1] = super.getWidth() - x;
			}
			else {
				// The opposite turn mirrors along the other axis, using the physical height
				// instead.
				ret[0] = super.getHeight() - y;
				ret[1] = x;
			}
		}
		else {
			ret[0] = x;
			ret[1] = y;
		}
		return ret;
	}

	/*** Pointer events are passed on in logical coordinates. */
	public final void pointerPressed(final int x, final int y) {
		final int[] coord = transformPoint(x, y);
		onPointerPressed(coord[0], coord[1]);
	}

	public final void pointerReleased(final int x, final int y) {
		transformPoint(x, y);
	}

	public final void pointerDragged(final int x, final int y) {
		final int[] coord = transformPoint(x, y);
		onPointerDragged(coord[0], coord[1]);
	}

	public void onPointerPressed(final int x, final int y) {
	}

	public void onPointerDragged(final int x, final int y) {
	}

}
