/*
 * Draws and operates a one-row choice control on a form screen. draw paints the component at index
 * in the shared item list as a round radio (for a DeferredItem) or a ticked box. show changes the
 * choice's state and, with submitOnClick set, sends clientAction=<actionId>.click and asks the
 * browser to refocus actionId.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The control of a checkbox (CheckField) or radio button (DeferredItem). Selecting it toggles the
 * box or sets the radio; with submitOnClick it then posts clientAction=<id>.click as ChoiceScreen
 * does.
 */
public final class ChoiceHolder extends Screen {
private Form2 form;
private Setting choice;
private int index;
private boolean submitOnClick;
private String actionId;
private boolean disabled;

public
ChoiceHolder(final Form2 form, final Setting choice, final int index, final boolean submitOnClick, final String actionId, final boolean disabled) {
	this.form = form;
	this.choice = choice;
	this.index = index;
	this.submitOnClick = submitOnClick;
	this.actionId = actionId;
	this.disabled = disabled;
	}

public final void
draw(final OffsetGraphics g, final Vector items, final boolean focused) {
	try {
		// The caller's clip is saved here and restored after drawing. An index past the end of
		// items throws, and the exception is swallowed below, so nothing is drawn.
		final int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		final Component c = (Component)items.elementAt(index);
		final int size = c.getWidth();
		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(focused ? BrowserController.colors[11] : 0xffffff);
		if (choice instanceof DeferredItem) {
			// 单选: 圆形
			g.fillRoundRect(c.x, c.y, size, size, size, size);
			g.setColor(0x808080);
			g.drawRoundRect(c.x, c.y, size, size, size, size);
			if (choice.enabled) {
				g.setColor(focused ? 0xffffff : 0);
				g.fillRoundRect(c.x + 3, c.y + 3, size - 5, size - 5, size - 5, size - 5);
				}
			}
		else {
			// 复选: 方框与勾
			g.drawRaisedPanel(c.x, c.y, size, size);
			// A null choice ends up in this branch, because the radio test above fails for null,
			// and it draws an empty box.
			if (choice != null && choice.enabled) {
				g.setColor(focused ? 0xffffff : 0);
				// The tick is two strokes, each drawn twice one pixel apart to make it thicker.
				// For size 12 the first runs from (x+2, y+6) to (x+5, y+9), and the second runs
				// from there up to (x+10, y+2).
				g.drawLine(c.x + 2, c.y + size / 2, c.x + size / 2 - 1, c.y + size - 3);
				g.drawLine(c.x + 2, c.y + size / 2 + 1, c.x + size / 2 - 1, c.y + size - 2);
				g.drawLine(c.x + size / 2 - 1, c.y + size - 3, c.x + size - 2, c.y + 2);
				g.drawLine(c.x + size / 2 - 1, c.y + size - 2, c.x + size - 2, c.y + 3);
				}
			}
		g.setClip(clipX, clipY, clipW, clipH);
		}
	catch (final ArrayIndexOutOfBoundsException e) {
		}
	}

public final void
show(final Browser browser, final Display display, final Displayable previous, final int x, final int y, final boolean down) {
	if (disabled || choice == null)
		return;

	// enabled holds the checked state. A checkbox is flipped, but a radio is only ever set on;
	// pressing it again never clears it.
	if (choice instanceof CheckField)
		((CheckField)choice).setChecked(!choice.enabled);
	else if (choice instanceof DeferredItem)
		((DeferredItem)choice).setChecked(true);

	if (!submitOnClick)
		return;

	if (form != null) {
		Setting clickParam = null;
		for (Enumeration i = form.getFields(); i.hasMoreElements();) {
			final Setting field = (Setting)i.nextElement();
			// A form field named clientAction with the value <actionId>.click is enabled only for
			// this submit and disabled again afterwards, so later submits of the same form do not
			// carry the click.
			if ("clientAction".equals(field.name) && (actionId + ".click").equals(field.getValue())) {
				clickParam = field;
				break;
				}
			}
		if (clickParam != null)
			clickParam.enabled = true;
		form.submit(browser);
		browser.pendingFocusId = actionId;
		if (clickParam != null)
			clickParam.enabled = false;
		}
	else {
		final NameValue[] params = new NameValue[1];
		params[0] = new NameValue("clientAction", actionId + ".click");
		browser.updateLastUrl();
		browser.loadPage(null, null, null, params, null, false, true, true, false, false, browser.serverAddress, browser.servletPath, null, false);
		browser.pendingFocusId = actionId;
		}
	}

public final int
getStartRow() {
	return index;
	}

public final int
getRowCount() {
	return 1;
	}
}
