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
     *	Gets the index of the first page row this control covers.
     */
    public abstract int getStartRow();

    /**
     *	Gets the number of page rows this control covers.
     */
    public abstract int getRowCount();

    /**
     *	Adds page row <code>i</code> to this control's rows.
     */
    public void addRow(int i)
    {}

    /**
     *	Draws the screen.
     */
    public void draw(OffsetGraphics g, Vector items, boolean focused)
    {}
}
