/*
 * Draws a full-screen canvas of recommended sites as a tree, with a title bar on top, a scrolling
 * FileBrowser in the middle and a soft-key bar at the bottom. The constructor sizes everything
 * from the parent Browser, then parseEntries splits a backtick-separated settings string into
 * Recommendation records, sorts them by order and adds category nodes before site nodes so that
 * each site can find its parent. Pointer and key events move or open the selection. Opening a site
 * sets a command parameter on the browser and reloads, except that urls containing "google" first
 * collect a keyword through a Form whose commands return to commandAction. When nothing parses,
 * the constructor asks the browser to reload with custom_update.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class FavoritesScreen extends RotatableCanvas implements CommandListener {
	private Browser browser;

	private DataEntry okKey = new DataEntry("OK", Command.OK, 0, null, null);

	private DataEntry backKey = new DataEntry("Back", Command.CANCEL, 0, null, null);

	private Form form;

	private TextField keywordField;

	private Command searchCommand = new Command("Inquiries", Command.OK, 1);

	private Command cancelCommand = new Command("Canceled", Command.CANCEL, 2);

	private Command copyCommand = new Command("Replication", Command.OK, 4);

	private Command pasteCommand = new Command("Adhesive", Command.OK, 3);

	private Display display;

	private FileBrowser itemList;

	private Image categoryIcon;

	private Image siteIcon;

	private ListMenu softKeyBar;

	/**
	 * Height shared by the title bar and the soft-key bar; the list area lies between the two.
	 */
	private int barHeight;

	/**
	 * y of the last press. Drags are compared with it to pick a scroll direction.
	 */
	private int lastPointerY;

	private int width;

	private int height;

	public final int getCount() {
		return this.itemList.getItemCount();
	}

	public FavoritesScreen(Browser parent, Display ui) {
		setTitle("Recommended website");
		browser = parent;
		siteIcon = BrowserUtils.loadImage("/4.png");
		categoryIcon = BrowserUtils.loadImage("/3.png");
		super.offscreen = parent.offscreen;
		super.rotation = parent.rotation;
		display = ui;
		this.setFullScreenMode(true);
		// For example, a 14-pixel font gives 17-pixel bars and a list area 34 pixels shorter than
		// the screen.
		int titleHeight = browser.font.getHeight() + 3;
		// Must run before the FileBrowser and ListMenu are built, because both are sized from
		// width and height.
		this.initDimensions();
		barHeight = titleHeight;
		itemList = new FileBrowser(0, 0, barHeight, width, height - 2 * barHeight);
		itemList.font = parent.font;
		int softW = browser.font.stringWidth("Menu") + 7;
		softKeyBar = new ListMenu(this, 0, height - barHeight, softW, barHeight);
		softKeyBar.setFont(parent.font);
		softKeyBar.setSoftKeys(okKey, backKey);
		this.parseEntries(SettingsStore.getRewebValue());
		// An empty list after parsing makes the browser reload with custom_update instead of
		// leaving an empty screen.
		if (this.getCount() < 1) {
			if (browser != null) {
				browser.postParams = new NameValue[1];
				browser.postParams[0] = new NameValue("command",
						"custom_update");
				browser.reloadCurrent();
			}
		}
		System.gc();
	}

	/**
	 * Dimensions always come from the browser canvas; they are also pinned as fixed sizes on the
	 * base canvas only when the browser is offscreen.
	 */
	private void initDimensions() {
		height = browser.canvasHeight;
		width = browser.canvasWidth;
		if (!browser.offscreen)
			return;
		super.fixedHeight = height;
		super.fixedWidth = width;
	}

	public final void onPointerPressed(int x, int y) {
		lastPointerY = y;
		// Presses between the bars select and open an item through the KEY_NUM5 path. A press that
		// misses every item pages toward the press, compared with thumbY. Presses on the bottom
		// bar map to the left or right soft key by x against the soft-key width, and title-bar
		// presses are ignored.
		if (y > barHeight && y < height - barHeight) {
			BookmarkEntry item = this.itemList.getItemAt(x, y);
			if (item != null) {
				itemList.selectItem(item);
				onKeyPressed(Canvas.KEY_NUM5);
				this.refreshView();
			} else {
				if (this.itemList.thumbY > y) {
					this.itemList.scrollPage(false);
				} else if (this.itemList.thumbY < y) {
					this.itemList.scrollPage(true);
				}
				this.refreshView();
			}
		} else if (y >= height - barHeight) {
			if (x < softKeyBar.width)
				this.onKeyPressed(BrowserUtils.keyLeftSoft);
			else if (x > width - softKeyBar.width) {
				this.onKeyPressed(BrowserUtils.keyRightSoft);
			}
		}
	}

	public final void onPointerDragged(int x, int y) {
		// Each drag event scrolls a whole page with no distance threshold. lastPointerY is not
		// updated here, so the direction stays relative to the original press.
		if (y > lastPointerY)
			this.itemList.scrollPage(true);
		else if (y < lastPointerY) {
			this.itemList.scrollPage(false);
		}
		this.refreshView();
	}

	public final void onKeyRepeated(int keyCode) {
		onKeyPressed(keyCode);
	}

	public final void onKeyPressed(int keyCode) {
		// Placeholder kept when getGameAction throws; it matches no game-action constant, so only
		// raw key codes are then tested.
		int gameAction = -9993999;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception ke) {
		}
		// FIRE, 5 and the left soft key all open the selection. A node with state "1" (a site)
		// sends its url as the command. Any other node, or no selection, goes to openSelected.
		if (gameAction == Canvas.FIRE
				|| keyCode == Canvas.KEY_NUM5
				|| keyCode == BrowserUtils.keyLeftSoft) {
			BookmarkEntry node = this.itemList.getSelectedItem();
			if (node != null && node.state.equals("1")) {
				if (browser != null) {
					if (node.url.indexOf("google") > 0)
						this.showKeywordForm();
					else {
						browser.postParams = new NameValue[1];
						browser.postParams[0] = new NameValue("command",
								node.url);
						browser.reloadCurrent();
						display.setCurrent(browser);
					}
				}
			} else
				this.itemList.openSelected();
		}
		if (gameAction == Canvas.DOWN
				|| keyCode == Canvas.KEY_NUM8)
			this.itemList.selectNext();
		if (gameAction == Canvas.UP
				|| keyCode == Canvas.KEY_NUM2)
			this.itemList.selectPrevious();
		if (gameAction == Canvas.LEFT
				|| keyCode == Canvas.KEY_NUM4)
			itemList.scrollPage(false);
		if (gameAction == Canvas.RIGHT
				|| keyCode == Canvas.KEY_NUM6)
			itemList.scrollPage(true);
		if (keyCode == Canvas.KEY_NUM3)
			this.itemList.scrollToEnd();
		if (keyCode == Canvas.KEY_NUM1)
			this.itemList.scrollToTop();
		// The right soft key leaves for the browser and clears softKeyBar.
		if (keyCode == BrowserUtils.keyRightSoft) {
			System.gc();
			softKeyBar = null;
			display.setCurrent(browser);
		}
		this.refreshView();
	}

	public final void commandAction(Command c, Displayable d) {
		// The search relies on showKeywordForm having created keywordField, and on the selected
		// item still being the one the form was built for. A blank keyword after trimming shows an
		// alert and sends nothing. Otherwise the command and keyword parameters are posted
		// together.
		if (c == searchCommand) {
			if (keywordField.getString().trim().equals("")) {
				BrowserUtils.showAlertDefault(display, "Can fill!", null);
				return;
			}
			browser.postParams = new NameValue[2];
			browser.postParams[0] = new NameValue("command", this.itemList
					.getSelectedItem().url);
			browser.postParams[1] = new NameValue("keyword", keywordField.getString()
					.trim());
			browser.reloadCurrent();
			display.setCurrent(browser);
		} else if (c == cancelCommand) {
			display.setCurrent(this);
		} else if (c == copyCommand) {
			BrowserController.copyText(keywordField.getString().trim());
		} else if (c == pasteCommand) {
			ReplicationScreen screen = new ReplicationScreen(display, form,
					keywordField, null);
			display.setCurrent(screen);
		}
	}

	/**
	 * A new Form is built on every call, titled from the selected item, with a text field of up to
	 * 512 characters.
	 */
	private void showKeywordForm() {
		form = new Form(this.itemList.getSelectedItem().title);
		keywordField = new TextField(this.itemList.getSelectedItem().title, "", 512,
				TextField.ANY);
		form.addCommand(cancelCommand);
		form.addCommand(searchCommand);
		form.addCommand(copyCommand);
		form.addCommand(pasteCommand);
		form.append(keywordField);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	/**
	 * Exchange sort by ascending order, in place, returning the same array. For example, orders
	 * 3,1,2 become 1,3,2 after i=0 and 1,2,3 after i=1.
	 */
	private Recommendation[] sortByRank(Recommendation[] list) {
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				for (int j = i + 1; list.length - j > 0; j++) {
					if (list[i].order > list[j].order) {
						Recommendation tmp = list[i];
						list[i] = list[j];
						list[j] = tmp;
					}
				}
			}
		}
		return list;
	}

	/**
	 * The input is split on backticks, and the part after the last backtick is parsed as well. For
	 * example, "a`b" yields "a" and then "b". A backtick at position 0 is not treated as a
	 * separator, so the rest is parsed as one line. An empty tail such as in "a`" fails parseEntry
	 * and is dropped.
	 */
	public final void parseEntries(String content) {
		Vector vector = new Vector();
		while (content != null) {
			String line = content;
			int index = content.indexOf("`");
			if (index > 0) {
				line = content.substring(0, index);
				content = content.substring(index + 1);
			}
			Recommendation node = parseEntry(line);
			if (node != null)
				vector.addElement(node);
			if (index <= 0)
				break;
		}
		Recommendation[] nodes = new Recommendation[vector.size()];
		vector.copyInto(nodes);
		nodes = sortByRank(nodes);
		// Level "2" entries are added first so that findItem can find them when level "1" entries
		// look up their parents.
		addEntries(nodes, "2");
		addEntries(nodes, "1");
		this.refreshView();
	}

	/**
	 * The parent key is the url up to its last dot: "news.sport" looks up "news", and a url with
	 * no dot gets a null parent. Level "2" becomes state "0" with the category icon; any other
	 * level becomes state "1" with the site icon.
	 */
	private void addEntries(Recommendation[] sorted, String level) {
		for (int idx = 0; idx < sorted.length; idx++) {
			if (sorted[idx].level.equals(level)) {
				String val = sorted[idx].url;
				int index = val.lastIndexOf('.');
				String parent = null;
				if (index > 0)
					parent = val.substring(0, index);
				BookmarkEntry parentNode = this.itemList.findItem(parent);
				String nodeState = level.equals("2") ? "0" : "1";
				BookmarkEntry node = new BookmarkEntry(sorted[idx].title,
						val, parentNode, nodeState, nodeState.equals("0") ? this.categoryIcon
								: siteIcon);
				itemList.addItem(node);
			}
		}
	}

	// Line format: url|level|title|order
	private Recommendation parseEntry(String line) {
		// Trace for "a.b|1|News|4": url "a.b", level "1", title "News", order 4, depth 2 from one
		// dot. Urls containing "top" keep depth 1. A non-numeric order throws
		// NumberFormatException out of parseEntries.
		if (line == null)
			return null;
		Recommendation node = new Recommendation();
		int i = line.indexOf("|");
		if (i < 0)
			return null;
		node.url = line.substring(0, i);
		node.level = line.substring(i + 1);
		int j = node.level.indexOf("|");
		node.title = node.level.substring(j + 1);
		node.level = node.level.substring(0, j);
		i = node.title.indexOf("|");
		node.order = Integer.parseInt(node.title.substring(i + 1));
		node.title = node.title.substring(0, i);
		node.depth = 1;
		if (node.url.indexOf("top") < 0) {
			String val = node.url;
			while ((i = val.indexOf("."))> 0) {
				val = val.substring(i + 1);
				node.depth++;
			}
		}
		return node;
	}

	public final void renderContent(Graphics g) {

		// The full clip is set again after itemList.paint, so the bars and title are not limited
		// by whatever clip the list left. The soft keys are painted last, on top.
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height - barHeight);
		itemList.paint(g);
		g.setClip(0, 0, width, height);
		g.setStrokeStyle(Graphics.SOLID);
		BrowserUtils.drawShadowLines(BrowserController.colors[0], g, null, 0, width,
				0, barHeight);
		BrowserUtils.drawShadowLines(BrowserController.colors[0], g, null, 0, width, height
				- barHeight, barHeight + 1);
		g.setColor(0x999999);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(0, barHeight, width, barHeight);
		g.drawLine(0, height - barHeight, width, height - barHeight);
		g.setColor(BrowserController.colors[22]);
		g.setFont(browser.font);
		g.drawString("Recommended website", 2, 1, Graphics.LEFT
				| Graphics.TOP);
		softKeyBar.paint(g);
	}

	private void refreshView() {
		this.refresh();
	}

	/**
	 * One parsed settings line: order drives sorting, and level decides whether it becomes a
	 * category or a site node.
	 */
	private static final class Recommendation {

		public String level;

		public String title;

		public String url;

		public int order;

		public int depth;
	}

}
