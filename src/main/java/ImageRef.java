import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image on the page. src is the key "src#w,h" under which the picture is looked up in the
 * browser's image table; until it arrives a frame of the declared size is drawn instead.
 */
public final class ImageRef extends Component {
public String src;
public String props;
private Hashtable images;
private int w, h;

public
ImageRef(final Hashtable images, final String key, final int x, final int y, final int w, final int h, final String props) {
	super(x, y);
	this.images = images;
	src = key;
	this.w = w;
	this.h = h;
	this.props = props;
	}

public final int
getPreferredHeight() {
	return h;
	}

public final int
getWidth() {
	return w;
	}

public final void
setWidth(final int w) {
	this.w = w;
	}

public final void
setHeight(final int h) {
	this.h = h;
	}

public final void
setSlot(final Slot slot) {
	parent = slot;
	}

public final void
paint(final OffsetGraphics g, final boolean selected, final int bgColor) {
	final int color = g.getColor();
	Image img = null;
	if (images != null && src != null)
		img = (Image)images.get(src);

	if (img != null)
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	else if (w > 0 && h > 0) {
		// 图片未到: 画占位框
		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(g.pickContrastingColor(0x999999, bgColor));
		g.drawRect(x, y, w - 1, h - 1);
		}

	if (selected && w > 0 && h > 0) {
		g.setColor(BrowserController.colors[11]);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		}
	g.setColor(color);
	}

public final String
getText() {
	return "";
	}

public final int
getColor() {
	return -1;
	}
}
