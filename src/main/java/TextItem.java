import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextItem extends Component
{
    /**
     *	The source data.
     */
    private Setting source;

    /**
     *	The range width.
     */
    public int width;

    /**
     *	The range height.
     */
    public int height;

    public TextItem(Setting source, int x, int y, int width, int height, int constraints, Font font)
    {
        super(x, y);
        this.source = source;
        this.width = width;
        this.height = height;
        this.font = font;
        this.constraints = constraints;
    }

    private Font font;
    private int constraints;

    /**
     *	Gets the preferred height.
     */
    public final int getPreferredHeight()
    {
        return this.height;
    }

    /**
     *	Gets the width, in pixels.
     */
    public final int getWidth()
    {
        return this.width;
    }

    /**
     *	Draws the panel and the current text value.
     */
    public final void paint(OffsetGraphics g,
                            boolean isHighlighted,
                            int bgColor)
    {
        int tempClipX = g.getClipX();
        int tempClipY = g.getClipY();
        int tempClipWidth = g.getClipWidth();
        int tempClipHeight = g.getClipHeight();

        if(this.font != null)
        {
            // Draw the panel.

            if(isHighlighted)
                g.setColor(BrowserController.colors[11]);
            else
                g.setColor(0xffffff);

            g.drawRaisedPanel(this.x, this.y, this.width, this.height);

            // Draw the text value.

            g.setFont(this.font);
            String val;

            if((val = this.source.getValue()) != null && val.length() > 0)
            {
                if(isHighlighted)
                    g.setColor(0xffffff);
                else
                    g.setColor(0);

                g.clipRect(x, y, width, height);

                // If we are displaying a password field, then show all
                // contents as asterisk characters.

                if(this.constraints == TextField.PASSWORD)
                {
                    char[] asterisks = new char[val.length()];
                    for(int i = 0; i < asterisks.length; i++)
                    {
                        asterisks[i] = '*';
                    }
                    val = new String(asterisks);
                }

                // Display each line of this multiline text field until
                // the cumulative height of the text equals or exceeds
                // the height.

                int cumHeight = 0;
                int offset = 0;

                String substr = val;

                while(offset < val.length())
                {
                    // If the width of this substring fits within the width,
                    // then just draw it in a single iteration (i.e., no need
                    // to break this line).

                    if(font.stringWidth(substr) <= width)
                    {
                        g.drawString(substr, x + 2, y + cumHeight,
                                     Graphics.LEFT | Graphics.TOP);
                        break;
                    }

                    // Find the end offset of the current substring.

                    offset = 0;
                    for(int i = 1; i < substr.length(); i++)
                    {
                        String buffer = substr.substring(0, i);

                        if(font.stringWidth(buffer) >= (width -
                                                        font.stringWidth("Big")))
                        {
                            g.drawString(substr.substring(offset, i - 1),
                                         x + 2, y + cumHeight,
                                         Graphics.LEFT | Graphics.TOP);
                            substr = substr.substring(i - 1);
                            break;
                        }
                    }

                    cumHeight += this.font.getHeight();

                    if(cumHeight >= height)
                    {
                        break;
                    }
                }
            }
        }

        g.setClip(tempClipX, tempClipY, tempClipWidth, tempClipHeight);
    }

    /**
     *	Gets the colour; always -1 (none).
     */
    public final int getColor()
    {
        return -1;
    }

    /**
     *	Does nothing; the width is fixed.
     */
    public final void setWidth(int width)
    {}

    /**
     *	Does nothing; the height is fixed.
     */
    public final void setHeight(int height)
    {}
    /**
     *	Sets the host holding this component.
     */

    public final void setSlot(Slot host)
    {
        this.parent = host;
    }

    /**
     *	Gets the text.
     */
    public final String getText()
    {
        return null;
    }
}
