/**
 * A horizontal rule: a line of the given width and color at (x, y). PageStore saves it with
 * imageId (the width) and flags.
 */
public final class ImageItem extends Component {
public int imageId;
public int flags;
private int color;

public
ImageItem(final int x, final int y, final int width, final int flags, final int color) {
	super(x, y);
	imageId = width;
	this.flags = flags;
	this.color = color;
	}

public final int
getPreferredHeight() {
	return flags + 1;
	}

public final int
getWidth() {
	return imageId;
	}

public final void
setWidth(final int w) {
	imageId = w;
	}

public final void
setHeight(final int h) {
	}

public final void
paint(final OffsetGraphics g, final boolean selected, final int bgColor) {
	final int old = g.getColor();
	g.setStrokeStyle(0);
	g.setColor(g.pickContrastingColor(color, bgColor));
	g.drawLine(x, y, x + imageId - 1, y);
	g.setColor(old);
	}

public final String
getText() {
	return "";
	}

public final int
getDepth() {
	return color;
	}
}
