import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 *	A screen.
 */
public abstract class Screen
{
    /**
     *	Shows this screen on <code>display</code>.
     *
     *	@param display the display to use
     *	@param d the Displayable to return to
     */
    public abstract void show(Browser browser,
                             Display display,
                             Displayable d,
                             int x, int y,
                             boolean down);

    /**
     *	Gets the index.
     */
    public abstract int getIndex();

    /**
     *	Gets the kind of screen.
     */
    public abstract int getKind();

    /**
     *	Selects the item.
     */
    public void onSelect(int i)
    {}

    /**
     *	Draws the screen.
     */
    public void draw(OffsetGraphics g, Vector items, boolean focused)
    {}
}
