/**
 * Abstract base for positioned items that report their size and text and paint themselves into an
 * OffsetGraphics, given selection state and background color.
 */
public abstract class Component {
public int x, y;
public Slot parent;

public
Component(final int x2, final int y2) {
	x = x2;
	y = y2;
	}

public abstract int
getPreferredHeight();

public abstract int
getWidth();

public abstract void
setWidth(int w);

public abstract void
setHeight(int h);

public abstract void
paint(final OffsetGraphics graphics, final boolean selected, final int bgColor);

public abstract String
getText();

public abstract int
getColor();
}
