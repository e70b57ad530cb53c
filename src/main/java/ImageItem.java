import javax.microedition.lcdui.Graphics;

/**
 * A horizontal rule: a line of the given width and color at (x, y). PageStore saves it with
 * its width and flags.
 */
public final class ImageItem extends Component {
public int width;
public int flags;
private int color;

public
ImageItem(final int x, final int y, final int width, final int flags, final int color) {
	super(x, y);
	this.width = width;
	this.flags = flags;
	this.color = color;
	}

public final int
getPreferredHeight() {
	return flags + 1;
	}

public final int
getWidth() {
	return width;
	}

public final void
setWidth(final int w) {
	width = w;
	}

public final void
setHeight(final int h) {
	}

public final void
paint(final OffsetGraphics g, final boolean selected, final int bgColor) {
	final int old = g.getColor();
	g.setStrokeStyle(Graphics.SOLID);
	g.setColor(g.pickContrastingColor(color, bgColor));
	g.drawLine(x, y, x + width - 1, y);
	g.setColor(old);
	}

public final String
getText() {
	return "";
	}

public final int
getColor() {
	return color;
	}
}
