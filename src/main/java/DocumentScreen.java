/*
 * Shows a canvas listing documents from the server and lets the user pick a file to fill a form
 * field. The constructor makes this screen the browser's listener and starts a load with one
 * command parameter. parseDocumentEntry turns each pipe-separated record it is given into an entry
 * of a FileBrowser tree, and setStatus updates the title bar text. Keys and taps move the
 * selection or scroll the list. Choosing an entry whose state is "1" writes its URL into the
 * field, clears the listener and returns to the browser.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DocumentScreen extends Canvas implements CommandListener {
private Command backCommand = new Command("Return", Command.CANCEL, 1),
choiceCommand = new Command("Choice", Command.OK, 1);
private Display display;
private Browser browser;
private FileBrowser menu;
private Setting parentField;
private Font font;
private Image folderIcon = BrowserUtils.loadImage("/3.png"), fileIcon = BrowserUtils.loadImage("/4.png");
private String status;
private int barHeight, lastPointerY, canvasWidth, canvasHeight;

public
DocumentScreen(final Display display2, final Browser browser2, final Setting textField)  {
	super();
	display = display2;
	browser = browser2;
	parentField = textField;
	font = browser.font;
	// The title bar is the font height plus 4 pixels, and the menu is placed below it at the same
	// offset.
	barHeight = font.getHeight() + 4;
	setFullScreenMode(false);
	// This must run before the FileBrowser is built, because the menu's width and height come from
	// canvasWidth and canvasHeight.
	computeSize();
	menu = new FileBrowser(0, 0, barHeight, canvasWidth, canvasHeight - barHeight);
	menu.font = browser.font;
	status = "Access to documents list...";
	addCommand(choiceCommand);
	addCommand(backCommand);
	setCommandListener(this);
	final NameValue[] params = new NameValue[1];
	params[0] = new NameValue("command", "syncmdisk");
	// The listener is set before the load starts, and both exits through commandAction clear it
	// again.
	browser.listener = this;
	browser.loadUrl("", "", "", params, "", browser.serverAddress, browser.servletPath, false);
	}
private final void
computeSize() {
	// In full-screen mode the canvas's own size is used; otherwise the dimensions stored on the
	// browser are used.
	if (browser.fullScreen) {
		canvasHeight = getHeight();
		canvasWidth = getWidth();
		}
	else {
		canvasHeight = browser.canvasHeight;
		canvasWidth = browser.canvasWidth;
		}
	}

public final void
setStatus(final String result) {
	// A "check" result changes the status only while it still shows the initial loading text,
	// turning it into the no-access message. A status set later, such as "Mobile hard disk", is
	// kept.
	if (result.equals("check")) {
		if (status.equals("Access to documents list..."))
			status = "No access to the documents list!";
		}
	else
		status = result;
	repaint();
	}

/**
 * Expects kind|text|parentPath|path. For example, "0|Docs|root|root/docs" gives a folder-icon
 * entry titled Docs with path "root/docs", attached to the item found for "root". Any kind other
 * than "0" gets the file icon. The last field keeps any further pipes, and a record with fewer
 * than three separators is ignored.
 */
public final void
parseDocumentEntry(final String result) {
	String kind = null, path = null, text = null, parentPath = null;
	int index;
	if ((index = result.indexOf("|")) >= 0) {
		kind = result.substring(0, index);
		path = result.substring(index + 1);

		if ((index = path.indexOf("|")) >= 0) {
			text = path.substring(0, index);
			path = path.substring(index + 1);

			if ((index = path.indexOf("|")) >= 0) {
				parentPath = path.substring(0, index);
				path = path.substring(index + 1);
				BookmarkEntry parent = menu.findItem(parentPath);

				BookmarkEntry entry = new BookmarkEntry(text, path, parent, kind, kind.equals("0") ? folderIcon : fileIcon);
				menu.addItem(entry);

				status = "Mobile hard disk";
				repaint();
				}
			}
		}
	}

public final void
paint(final Graphics graphics) {
	graphics.setClip(0, 0, canvasWidth, canvasHeight);
     	graphics.setColor(0xffffff);
	// The white background stops 2 pixels short of the bottom edge.
	graphics.fillRect(0, 0, canvasWidth, canvasHeight - 2);
	final int increment = 0x060606;
	graphics.setStrokeStyle(Graphics.SOLID);
	// Each row of the title bar adds 0x060606 to the base color colors[7], raising every RGB
	// channel by 6 per row; row 3, for example, is the base plus 0x121212.
	for (int i = 0; i < barHeight - 2; i++) {
		graphics.setColor(BrowserController.colors[7] + increment * i);
		graphics.drawLine(0, i, canvasWidth, i);
		}
	graphics.setColor(0);
	graphics.drawRect(0, 0, canvasWidth, barHeight - 2);
     	graphics.setColor(0xffffff);
	graphics.drawRect(1, 1, canvasWidth - 2, barHeight - 4);

	graphics.drawString(status, 2, 1, Graphics.LEFT | Graphics.TOP);
	menu.paint(graphics);
	}

public final void
pointerPressed(final int x, final int y) {
	lastPointerY = y;
	// Only taps below the title bar count. A tap on an item selects it and acts like key 5. A tap
	// elsewhere pages up or down depending on whether it lies above or below menu.thumbY.
	if (y > barHeight && y < canvasHeight) {
		BookmarkEntry entry;
		if ((entry = menu.getItemAt(x, y)) != null) {
			menu.selectItem(entry);
			keyPressed(Canvas.KEY_NUM5);
			repaint();
			return;
			}

		// scroll up
		if (menu.thumbY > y) {
			menu.scrollPage(false);
			}
		// scroll down
		else if (menu.thumbY < y)
			menu.scrollPage(true);
		repaint();
		}
	}

public final void
pointerDragged(final int x, final int y) {
	// Each drag event scrolls a whole page. Direction is judged against the y stored on press,
	// because lastPointerY is not updated here.
	if (y > lastPointerY) {
		// scroll down
		menu.scrollPage(true);
		}
	// scroll up
	else if (y < lastPointerY) {
		menu.scrollPage(false);
		}
	repaint();
	}

public final void
keyRepeated(final int code) {
	keyPressed(code);
	}

public final void
keyPressed(int code) {
	// This sentinel matches no game action, so if getGameAction throws, only the digit-key checks
	// below can fire.
	int action = -9993999;
	try {
		action = getGameAction(code);
		}
	catch (final Exception e) {
		}
	// Fire or key 5 on an entry with state "1" goes through the choice command. Any other
	// selection, or none, is passed to openSelected instead.
	if (action == Canvas.FIRE || code == Canvas.KEY_NUM5) {
		BookmarkEntry item;
		if ((item = menu.getSelectedItem()) != null && item.state.equals("1"))
			commandAction(choiceCommand, this);
		else
			menu.openSelected();
		}

	if (action == Canvas.DOWN || code == Canvas.KEY_NUM8)
		menu.selectNext();

	if (action == Canvas.UP || code == Canvas.KEY_NUM2)
		menu.selectPrevious();


	if (action == Canvas.LEFT || code == Canvas.KEY_NUM4)
		menu.scrollPage(false);

	if (action == Canvas.RIGHT || code == Canvas.KEY_NUM6)
		menu.scrollPage(true);

	if (code == Canvas.KEY_NUM3)
		menu.scrollToEnd();

	if (code == Canvas.KEY_NUM1)
		menu.scrollToTop();
	repaint();
	}

public final void
commandAction(final Command command, final Displayable disp) {
	if (command == backCommand) {
		// The icons are dropped before control goes back to the browser and the listener is
		// cleared.
		fileIcon = null;
		folderIcon = null;
		display.setCurrent(browser);
		browser.listener = null;
		return;
		}

	if (command == choiceCommand) {
		BookmarkEntry item;
		if ((item = menu.getSelectedItem()) != null && item.state.equals("1")) {
			parentField.setValue("file|mdisk://" + item.url);
			((TextEntry)parentField).text = item.title;
			fileIcon = null;
			folderIcon = null;
			display.setCurrent(browser);
			browser.listener = null;
			return;
			}
		else
			BrowserUtils.showAlertDefault(display, "Document no choice!", this);
		}
	}
}
