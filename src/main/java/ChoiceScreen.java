/*
 * Draws a select control as a panel with a drop-down arrow, and on show swaps the display to a
 * native List of the owner's options. show stores the list, the previous displayable and the
 * display, which commandAction then uses, so show must run before a command arrives. On confirm,
 * commandAction copies the List choices back into the SelectField. It may then load a page from a
 * binding or URL value found through linkResolver, and may send a click action through the form or
 * a direct page load before returning to the previous displayable. Cancel only returns and drops
 * the list and display references.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class ChoiceScreen extends Screen implements CommandListener
{
    /**
     *	The owner.
     */
    private SelectField owner;

    /**
     *	The index.
     */
    private int index;

    private Font font;

    private List list = null;
    private Displayable previous = null;
    private Display display = null;

    /**
     * When true, a confirmed choice sends a clientAction value of clickName plus ".click";
     * clickHandler, when set, is the form submitted with it.
     */
    private boolean clickable;
    private Form2 clickHandler;
    private String clickName;

    /**
     * When set, it is consulted by the select's name after a confirmed choice; previous must then
     * be a Browser, since commandAction casts it.
     */
    private SettingList linkResolver;

    public ChoiceScreen(SelectField owner,
                        int index,
                        Font font,
                        boolean clickable,
                        Form2 clickHandler,
                        String clickName,
                        SettingList linkResolver)
    {
        this.owner = owner;
        this.index = index;
        this.font = font;
        this.clickable = clickable;
        this.clickHandler = clickHandler;
        this.clickName = clickName;
        this.linkResolver = linkResolver;
    }

    public final void draw(OffsetGraphics g, Vector items, boolean focused)
    {
        try
        {
        int tempClipX = g.getClipX();
        int tempClipY = g.getClipY();
        int tempClipWidth = g.getClipWidth();
        int tempClipHeight = g.getClipHeight();

        // An index outside items throws here and the catch below skips the whole drawing.
        Component c = (Component) items.elementAt(this.index);
        g.setFont(this.font);
        g.setStrokeStyle(Graphics.SOLID);

        // Focused: fill with colors[11] and draw white text; otherwise use a white fill and black
        // text.
        if (focused)
            g.setColor(BrowserController.colors[11]);
        else
            g.setColor(0xffffff);

        g.drawRaisedPanel(c.x, c.y +
                          0, c.getWidth(), c.getPreferredHeight() + 1);

        String label = this.owner.getSelectedLabel();

        if (label != null)
        {
            if (focused)
                g.setColor(0xffffff);
            else
                g.setColor(0);

            // Narrows the clip to end just past the start of the drop-down button so a long label
            // is cut off instead of drawn across it; with width 100 and height 16 the clip is 87
            // pixels wide from x - 1. The clip is widened again after the label.
            g.setClip(c.x + 0 - 1, c.y + 0 - 1 - 1,
                      c.getWidth() - c.getPreferredHeight() + 3,
                      c.getPreferredHeight() + 3 + 2);
            g.drawString(label, c.x + 0 + 2, c.y + 0,
                         Graphics.LEFT | Graphics.TOP);
            g.setClip(c.x + 0 - 1, c.y + 0 - 1 - 1,
                      c.getWidth() + 6,
                      c.getPreferredHeight() + 3 + 2);
        }

        // The button area is height - 3 wide and starts height pixels in from the panel's right
        // edge.
        int dropDownWidth = c.getPreferredHeight() - 3;
        int dropDownX = c.x + c.getWidth() - c.getPreferredHeight();
        int dropDownY = c.y + 2;
        BrowserUtils.drawShadowLines(BrowserController.colors[19],
                                     null, g, dropDownX, c.getPreferredHeight() - 2,
                                     dropDownY, dropDownWidth);

        // Arrow size.
        int opening = 8;
        // Arrow width is 8 pixels, or height - 6 on short controls: a height of 12 gives 6.
        if (c.getPreferredHeight() < 14)
            opening = c.getPreferredHeight() - 6;

        g.setColor(BrowserController.colors[18]);
        // Centres the arrow in the button: for height 16 the opening is 8, so arrowX is c.x +
        // width - 9 and the tip arrowY is c.y + 10. The base sits 3 pixels above the tip, at
        // arrowX - 3 and arrowX + 3, giving a downward-pointing triangle.
        int arrowX = c.x + 0 + c.getWidth()
            - c.getPreferredHeight() + 2 + 0;
        arrowX += ((c.getPreferredHeight() - 6) - opening) / 2;
        arrowX += opening / 2;
        int arrowY = c.y + c.getPreferredHeight() - 3 + 0;
        arrowY -= ((c.getPreferredHeight() -  6) - opening / 2) / 2;
        g.fillTriangle(arrowX, arrowY,
                       arrowX + opening / 2 - 1,
                       arrowY - opening / 2 + 1,
                       arrowX - opening / 2 + 1,
                       arrowY - opening / 2 + 1);
        g.drawShadowedEdge(arrowX, arrowX
                           + opening / 2 - 1,
                           arrowX - opening / 2 + 1, arrowY - opening / 2 + 1,
                           arrowY - opening / 2 + 1, arrowY,
                           -1, 2, 0xcccccc);
        // Restores the caller's clip saved at the top.
        g.setClip(tempClipX, tempClipY, tempClipWidth, tempClipHeight);
        }

        catch (ArrayIndexOutOfBoundsException e)
        {}
    }

    public final void show(Browser browser, Display display, Displayable previous, int x, int y, boolean down)
    {
        if(owner.multiple)
        {
            // MULTIPLE lets several options stay checked; IMPLICIT makes a single pick fire the
            // list's select command at once.
            this.list = new List(null, List.MULTIPLE);
        }
        else
        {
            this.list = new List(null, List.IMPLICIT);
        }

        Enumeration e = this.owner.options.elements();

        while(e.hasMoreElements())
        {
            Tab t = (Tab)e.nextElement();
            this.list.append(t.title, null);
        }

        if(owner.multiple)
        {
            int i = 0;
            // A second pass over the same options marks each list row with its Tab's selected
            // flag, row i matching option i.
            e = this.owner.options.elements();

            while (e.hasMoreElements())
            {
                Tab t = (Tab)e.nextElement();
                this.list.setSelectedIndex(i, t.selected);
                i++;
            }
        }
        else if(this.list.size() > 0)
        {
            // Starts the single-choice list on the owner's current choice; skipped for an empty
            // list.
            this.list.setSelectedIndex(this.owner.getSelectedIndex(), true);
        }

        // Fresh commands are made on every show, so commandAction tells them apart by command
        // type, not identity.
        this.list.addCommand(new Command("Determined", Command.OK, 1));
        this.list.addCommand(new Command("Canceled", Command.CANCEL, 69));

        this.list.setCommandListener(this);
        this.previous = previous;
        this.display = display;

        display.setCurrent(this.list);
    }

    public final void commandAction(Command command, Displayable d)
    {
        // In single mode the IMPLICIT list's select command has type SCREEN, so tapping an option
        // confirms just like OK.
        if (command.getCommandType() == Command.OK || (!owner.multiple &&
                                                       Command.SCREEN == command.getCommandType()))
        {
            if(owner.multiple)
            {
                for(int i = 0; i < this.list.size(); i++)
                {
                    try
                    {
                        // Row i maps to option i; if options holds fewer entries than the list,
                        // the index error is caught and that row is skipped.
                        Tab t = (Tab) this.owner.options.elementAt(i);
                        t.setSelected(this.list.isSelected(i));
                    }
                    catch (ArrayIndexOutOfBoundsException ise)
                    {}
                }
            }
            else
            {
                int selectedIndex = this.list.getSelectedIndex();
                this.owner.selectIndex(selectedIndex);
                BrowserUtils.showAlertDefault(this.display, selectedIndex + "", d);
            }

            if (this.linkResolver != null)
            {
                Browser browser = (Browser) this.previous;
                Binding binding;

                // A binding with a request reloads the page from that request's URL, method,
                // encoding, parameters, charset and headers, then returns at once, so click
                // handling and the switch back to previous are skipped. A binding without a
                // request falls through to the click handling.
                if ((binding = linkResolver.getBinding(owner.name)) != null)
                {

                    Request request = binding.request;

                    if (request != null)
                    {
                        browser.loadPage(request.url, request.method, request.enctype,
                                         request.getParams(), request.charset, false,
                                         true, true, false, false,
                                         browser.serverAddress, browser.servletPath,
                                         request.headers, true);

                        return;
                    }
                }

                else
                {
                    String value = this.linkResolver.getValue(this.owner.name);

                    if (value != null)
                    {
                        if (value.startsWith("http://"))
                        {
                            browser.navigateAnchor(value, browser.pendingEntry.isWapMode);
                        }
                    }
                }
            }

            if(clickable && this.clickHandler != null && this.previous instanceof Browser)
            {
                Enumeration clickParams = clickHandler.getFields();
                Setting clickParam = null;

                // A null clickName becomes empty, so the value searched for is then ".click".
                if(this.clickName == null) this.clickName = "";

                while(clickParams.hasMoreElements())
                {
                    clickParam = (Setting) clickParams.nextElement();

                    // Looks for the form's clientAction setting whose value is clickName plus
                    // ".click", e.g. "size.click" for clickName "size"; clickParam is null after
                    // the loop when none matches.
                    if(clickParam.name != null && clickParam.name.equals("clientAction") &&
                       clickParam.getValue().equals(this.clickName + ".click"))
                    {
                        break;
                    }
                    else
                        clickParam = null;
                }

                if(clickParam != null)
                {
                    // The matching setting is enabled only around this submit and disabled again
                    // right after, so it stays disabled for later submissions.
                    clickParam.enabled = true;
                }

                clickHandler.submit((Browser) this.previous);
                ((Browser) this.previous).pendingFocusId = this.clickName;

                if(owner != null && owner.options != null)
                {
                    ((Browser) this.previous).lastOptionCount = owner.options.size();
                }

                if(clickParam != null)
                {
                    clickParam.enabled = false;
                }
            }
            else if(clickable)
            {
                // Without a form, the page is loaded with just this one clientAction parameter,
                // after updateLastUrl runs on the browser.
                NameValue[] params = new NameValue[1];
                params[0] = new NameValue("clientAction", this.clickName + ".click");

                ((Browser) this.previous).updateLastUrl();

                ((Browser) this.previous).loadPage(
                    null, null, null, params,
                    null, false, true,
                    true, false, false,
                    ((Browser) this.previous).serverAddress,
                    ((Browser) this.previous).servletPath, null, false);
                ((Browser) this.previous).pendingFocusId = this.clickName;
            }

            // previous is shown again after every confirm that did not return early above.
            this.display.setCurrent(this.previous);
        }
        else if(command.getCommandType() == Command.CANCEL)
        {
            // Cancel leaves the owner's selection unchanged and drops the list and display; show
            // sets them again next time.
            this.display.setCurrent(this.previous);
            this.list = null;
            this.display = null;
        }
    }

    /**
     *	Gets the index of the page row of this control.
     */
    public final int getStartRow()
    {
        // The same index that draw uses to find its component in items.
        return this.index;
    }

    /**
     *	Gets the number of page rows of this control: one.
     */
    public final int getRowCount()
    {
        return 1;
    }
}
