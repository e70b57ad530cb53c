public abstract class Component {
public int width, height;
public Slot parent;

public
Component(final int width2, final int height2) {
	width = width2;
	height = height2;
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
paint(final OffsetGraphics graphics, final boolean selected, final int y);

public abstract String
getText();

public abstract int
getDepth();
}
