/*
 * Shows the stored bookmarks as a folder tree on a canvas, with a soft-key menu for opening,
 * adding, editing, deleting, reordering and moving entries. reload reads the bookmarks and
 * recent-visit info from SettingsStore, and rebuildBookmarks turns them into FileBrowser entries.
 * Every edit writes to SettingsStore first, then reloads, rebuilds and restores the current folder
 * path. Key and pointer input is routed by menu.mode: when it is 1, keys drive the menu, and when
 * it is 2, they drive the list. Confirmation Forms and the folder List report back through
 * commandAction.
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
import javax.microedition.lcdui.List;

/**
 * Collection managers
 * 
 * 
 */
public final class CatalogScreen extends RotatableCanvas implements CommandListener {
	/**
	 * Filled by loadData; rebuildBookmarks reads elements 0 (site) and 1 (address), and element 2
	 * compared with "true" becomes the recent entry's last flag, the slot other entries fill with
	 * isWapMode.
	 */
	public Object[] visitInfo = null;// Recently visited
	// Parent interface
	private Browser mainScreen;
	/**
	 * Its right soft key is Return at the root and Upper inside a folder, switched in
	 * onEntrySelected and on upperItem.
	 */
	private ListMenu menu;
	/**
	 * onMenuAction matches these entries by reference, so each must stay one shared instance.
	 */
	private DataEntry confirmItem = new DataEntry("Determined", Command.OK, 1,
			null, null);
	private DataEntry returnItem = new DataEntry("Return", Command.CANCEL, 2,
			null, null);
	private DataEntry upperItem = new DataEntry("Upper", Command.OK, 5, null,
			null);
	private DataEntry menuItem = new DataEntry("Menu", Command.CANCEL, 1, null,
			null);
	private DataEntry newItem = new DataEntry("New", Command.OK, 2, null, null);
	private DataEntry newCatalogItem = new DataEntry("New catalogs", Command.OK,
			3, null, null);

	private DataEntry editorItem = new DataEntry("Editor", Command.OK, 4, null,
			null);
	private DataEntry deleteItem = new DataEntry("Delete", Command.OK, 5, null,
			null);
	private DataEntry deleteAllItem = new DataEntry("Delete all", Command.OK, 6,
			null, null);
	private DataEntry moveUpItem = new DataEntry("Shifted", Command.OK, 7, null,
			null);
	private DataEntry moveDownItem = new DataEntry("Depression", Command.OK, 8,
			null, null);
	private DataEntry moveItem = new DataEntry("Contents move", Command.OK, 10,
			null, null);
	private DataEntry syncItem = new DataEntry("Synchronization management",
			Command.OK, 11, null, null);
	/**
	 * okCommand and cancelCommand belong to contentsList, and the delete commands to the
	 * delete-all Form; labels repeat, so commandAction tells them apart only by reference.
	 */
	private Command okCommand = new Command("Determined", Command.OK, 10);
	private Command cancelCommand = new Command("Canceled", Command.CANCEL, 10);

	private List contentsList;
	private Command deleteOkCommand = new Command("Determined", Command.OK, 10);
	private Command deleteCancelCommand = new Command("Canceled", Command.CANCEL,
			10);
	private Display display;
	/**
	 * Raw store data; null when nothing was loaded or right after delete-all.
	 */
	private ItemState[] bookmarks;
	/**
	 * Entry picked by moveItem, held while contentsList is shown and read by saveContentsChoice.
	 */
	private BookmarkEntry selectedEntry;

	// list manager
	private FileBrowser bookmarkList;
	/**
	 * Always the first list row with index -1, so actions that require index >= 0 skip it.
	 */
	private BookmarkEntry recentEntry;
	private Image pageIcon = BrowserUtils.loadImage("/4.png");
	private Image folderIcon = BrowserUtils.loadImage("/3.png");

	/**
	 * Y of the last press; drags compare against it and never update it, so direction is relative
	 * to the press point.
	 */
	private int lastY;
	private int barHeight;
	private int screenWidth;
	private int screenHeight;

	/**
	 * initSize must run before barHeight and the menu and list geometry, which use screenHeight
	 * and screenWidth; reload runs last, once the list exists.
	 */
	public CatalogScreen(Browser parent, Display display, String mainTitle) {
		this.setTitle(mainTitle);
		this.mainScreen = parent;
		this.offscreen = parent.offscreen;
		this.rotation = parent.rotation;
		this.display = display;
		setFullScreenMode(mainScreen.fullScreen);
		setCommandListener(this);
		initSize();
		// For example, a 16-pixel font gives 19-pixel bars, leaving screenHeight - 38 for the
		// list.
		barHeight = mainScreen.font.getHeight() + 3;
		// Configuration key response list
		menu = new ListMenu(mainScreen, 0, screenHeight - barHeight,
				mainScreen.font.stringWidth("Menu") + 7, barHeight);
		menu.setFont(mainScreen.font);
		menu.setSoftKeys(menuItem, returnItem);

		bookmarkList = new FileBrowser(0, 0, barHeight, screenWidth,
				screenHeight - 2 * barHeight);
		bookmarkList.font = mainScreen.font;

		addMenuItem(confirmItem);
		addMenuItem(newItem);
		addMenuItem(editorItem);
		addMenuItem(deleteItem);
		addMenuItem(deleteAllItem);

		addMenuItem(moveUpItem);
		addMenuItem(moveDownItem);
		addMenuItem(moveItem);
		addMenuItem(syncItem);
		addMenuItem(newCatalogItem);
		reload();
	}

	/**
	 * Copies the parent's canvas size; the fixed size is set only when the parent is in offscreen
	 * mode.
	 */
	private void initSize() {
		screenHeight = this.mainScreen.canvasHeight;
		screenWidth = this.mainScreen.canvasWidth;
		if (!mainScreen.offscreen)
			return;
		this.fixedHeight = screenHeight;
		this.fixedWidth = screenWidth;
	}

	private void addMenuItem(DataEntry item) {
		menu.addItem(item);
	}

	/** Loads the bookmarks and the recent-visit info from the store */
	private void loadData() {
		bookmarks = SettingsStore.loadBookmarks();
		visitInfo = SettingsStore.parseRecentAddress();
	}

	/** reload */
	public final void reload() {
		loadData();
		rebuildBookmarks();
	}

	/**
	 * Top-level bookmarks are added first and get their label as id, so the second pass can
	 * resolve each catalog name with findItem. Nested entries get currentTimeMillis + i as id,
	 * which keeps ids apart even when labels repeat. An empty value makes a folder (state "0",
	 * folder icon), and any other value makes a link (state "1"). Example: {label "News", value
	 * ""} becomes folder "News", and {catalog "News", label "X"} is attached under it.
	 */
	private void rebuildBookmarks() {
		bookmarkList.reset();
		// Needs visitInfo with at least three elements; reload always loads it before this runs.
		String lastSite = (String) visitInfo[0];
		String lastAddress = (String) visitInfo[1];
		String siteText = lastSite != null ? "-" + lastSite : "";
		String addrText = lastAddress != null ? lastAddress : "";
		boolean lastOn = "true".equals(visitInfo[2]);
		recentEntry = new BookmarkEntry("Recent visit" + siteText, "lastAccess",
				null, "1", pageIcon, addrText, -1, lastOn);
		bookmarkList.addItem(recentEntry);
		if (bookmarks != null) {
			for (int i = 0; i < bookmarks.length; i++) {
				if (bookmarks[i].catalog == null || bookmarks[i].catalog.length() == 0) {
					bookmarkList.addItem(new BookmarkEntry(bookmarks[i].label,
							bookmarks[i].label, null,
							bookmarks[i].value.equals("") ? "0" : "1",
							bookmarks[i].value.equals("") ? folderIcon : pageIcon,
							bookmarks[i].value, bookmarks[i].index, bookmarks[i].isWapMode));
				}
			}
			for (int i = 0; i < bookmarks.length; i++) {
				if (bookmarks[i].catalog != null && bookmarks[i].catalog.length() > 0) {
					BookmarkEntry parent = bookmarkList.findItem(bookmarks[i].catalog);
					bookmarkList.addItem(new BookmarkEntry(bookmarks[i].label, (System
							.currentTimeMillis() + i)
							+ "", parent, bookmarks[i].value.equals("") ? "0" : "1",
							bookmarks[i].value.equals("") ? folderIcon : pageIcon,
							bookmarks[i].value, bookmarks[i].index, bookmarks[i].isWapMode));
				}
			}
		}
		refreshView();
	}

	/** Sets the current path and shows its entries */
	public final void setCurrentPath(String path) {
		bookmarkList.currentPath = path;
		bookmarkList.reloadList();
		refreshView();
	}

	/**
	 * True only for a bookmark whose value is empty and whose label equals name exactly.
	 */
	public final boolean isCatalog(String name) {
		if (bookmarks != null) {
			for (int i = 0; i < bookmarks.length; i++) {
				if (bookmarks[i].value.equals("")) {
					if (bookmarks[i].label.equals(name))
						return true;
				}
			}
		}
		return false;
	}

	/** Open the address */
	private void onEntrySelected(BookmarkEntry item) {
		if (item == null) {
			return;
		}
		if (item.state.equals("1")) {// Links Project
			if (item.tag != null && item.tag.length() > 0) {
				mainScreen.navigateAnchor(item.tag, item.isWapMode);
				display.setCurrent(mainScreen);
			}
		} else {
			bookmarkList.openSelected();
			String path = bookmarkList.currentPath;
			if (path == null || path.length() == 0) {
				menu.removeItem(returnItem);
				menu.setSoftKeys(menuItem, returnItem);
			} else {
				menu.removeItem(returnItem);
				menu.addItem(returnItem);
				menu.setSoftKeys(menuItem, upperItem);
			}
		}
	}

	/** Operations */
	public final void onMenuAction(DataEntry id, Displayable c) {
		if (id == confirmItem) {
			onEntrySelected(bookmarkList.getSelectedItem());
		} else if (id == newItem) {
			// The folder field is prefilled with the parent title of the first real row, so the
			// new bookmark defaults to the open folder, or "" at the root.
			BookmarkEntry item = bookmarkList.getFirstRealItem();
			EntryEditForm adder = new EntryEditForm(display, "Increase collections", "",
					"http://www.", item != null ? (item.parent != null ? item.parent.title
							: "") : "", false, this, null,
					-1);
			display.setCurrent(adder);
		} else if (id == returnItem) {
			System.gc();
			display.setCurrent(mainScreen);
		} else if (id == newCatalogItem) {
			// Folders are created only at the root: when the view is empty or its first row has no
			// parent.
			BookmarkEntry item = bookmarkList.getFirstRealItem();
			if (item == null || (item != null && item.parent == null)) {
				EntryEditForm adder = new EntryEditForm(display, "New catalogs", "", "", "",
						false, this, null,
						-1);
				display.setCurrent(adder);
			}
		} else if (id == deleteItem) {// delete
			// Requires index >= 0, so the recent entry cannot be deleted. The children are listed
			// before the parent record goes, and each child with a non-negative index is deleted
			// too.
			BookmarkEntry item = bookmarkList.getSelectedItem();
			if (item != null && (item.url != null || item.state.equals("1"))) {
				if (item.index >= 0) {
					Vector items = bookmarkList.listDirectory(item.url);
					SettingsStore.deleteBookmark(item.index);
					if (items != null) {
						for (int i = 0; i < items.size(); i++) {
							BookmarkEntry child = ((BookmarkEntry) items.elementAt(i));
							if (child.index >= 0) {
								SettingsStore.deleteBookmark(child.index);
							}
						}
					}
					loadData();
					// The path is saved before rebuildBookmarks, which resets the view, so
					// setCurrentPath can return to the same folder.
					String path = bookmarkList.currentPath;
					rebuildBookmarks();
					setCurrentPath(path);
				}
			}
		} else if (id == deleteAllItem) {
			// Prompt
			Form informBulk = new Form("Delete");
			// Nothing is deleted here; the store is cleared only when deleteOkCommand arrives in
			// commandAction.
			informBulk.append("Bookmark the need to remove all data?");
			informBulk.addCommand(deleteOkCommand);
			informBulk.addCommand(deleteCancelCommand);
			informBulk.setCommandListener(this);
			display.setCurrent(informBulk);
		} else if (id == editorItem) {
			BookmarkEntry item = bookmarkList.getSelectedItem();
			// Only stored entries (index >= 0) can be edited.
			if (item != null && item.index >= 0) {
				EntryEditForm editor = new EntryEditForm(display, "Edited collection",
						item.title, item.tag, item.parent != null ? item.parent.title
								: "", item.isWapMode, this, null,
						item.index);
				display.setCurrent(editor);
			}
		} else if (id == moveUpItem) {// Shift
			BookmarkEntry current = bookmarkList.getSelectedItem();
			// Row 0 is the recent entry, so index > 0 keeps it fixed. Example: selected row 2
			// swaps with row 1, while selected row 1 gives index 0 and nothing moves.
			int index = bookmarkList.selectedIndex - 1;
			if (index > 0) {
				swapEntries(current, bookmarkList.getItem(index), -1);
			}
		} else if (id == moveDownItem) {// Move down
			BookmarkEntry current = bookmarkList.getSelectedItem();
			int index = bookmarkList.selectedIndex + 1;
			// index > 1 means the selection is row 1 or later, so row 0 never moves down; the
			// upper bound keeps the target inside the list.
			if (index > 1 && index < bookmarkList.getItemCount()) {
				swapEntries(current, bookmarkList.getItem(index), 1);
			}
		} else if (id == moveItem) {
			selectedEntry = bookmarkList.getSelectedItem();
			if (selectedEntry == null || selectedEntry.index < 0) {
				return;
			}
			// Move the Items
			if (selectedEntry.state.equals("1")) {
				showContents();
				display.setCurrent(contentsList);
			}
		} else if (id == syncItem) {// Synchronization management
			// Sends a single command parameter by reloading the browser's current page, then shows
			// the browser.
			mainScreen.postParams = new NameValue[1];
			mainScreen.postParams[0] = new NameValue("command", "getFavoInfo");
			mainScreen.reloadCurrent();
			display.setCurrent(mainScreen);
		} else if (id == upperItem) {
			// Opens row 0 and restores the root soft-key layout, with Return on the right.
			bookmarkList.selectedIndex = 0;
			bookmarkList.openSelected();
			menu.removeItem(returnItem);
			menu.setSoftKeys(menuItem, returnItem);
		}
	}

	/**
	 * Dispatch is by Command reference. SCREEN commands, which include an implicit List's select
	 * command, act as confirm on this canvas and as OK on contentsList.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			// The chosen string is either "Gen Contents" or a folder label.
			String contents = contentsList.getString(contentsList.getSelectedIndex());
			saveContentsChoice(contents);
			display.setCurrent(this);
		} else if (c == cancelCommand) {
			display.setCurrent(this);
		} else if (c == deleteCancelCommand) {
			display.setCurrent(this);
		} else if (c == deleteOkCommand) {
			SettingsStore.deleteBookmarkStore();
			// With bookmarks null, the rebuild leaves only the recent entry.
			bookmarks = null;
			rebuildBookmarks();
			display.setCurrent(this);
		}
		// Actions
		else {
			if (c.getCommandType() == Command.SCREEN) {
				if (d == this) {
					onMenuAction(confirmItem, this);
				} else if (d == contentsList) {
					commandAction(okCommand, contentsList);
				}
			}
		}

	}

	/**
	 * The List is created once and then cleared and refilled on each call: the root option first,
	 * then every bookmark with an empty value.
	 */
	private void showContents() {
		if (contentsList == null) {
			contentsList = new List("Contents choice", List.IMPLICIT);
			contentsList.addCommand(okCommand);
			contentsList.addCommand(cancelCommand);
			contentsList.setCommandListener(this);
		}
		BrowserUtils.clearList(contentsList);
		Image img = BrowserUtils.loadImage("/1.png");
		contentsList.append("Gen Contents", img);
		if (bookmarks != null) {
			for (int i = 0; i < bookmarks.length; i++) {
				if (bookmarks[i].value.equals("")) {
					contentsList.append(bookmarks[i].label, img);
				}
			}
		}
	}

	public final void onKeyRepeated(int keyCode) {
		onKeyPressed(keyCode);
	}

	/**
	 * If getGameAction throws, the sentinel stays and only plain key-code tests can match. Left
	 * soft or 0 toggles the menu between modes 1 and 2, and right soft runs the menu's current
	 * right item. Other keys go to handleMenuKey while the menu is open, or otherwise move around
	 * the list.
	 */
	public final void onKeyPressed(int keyCode) {
		int gameAction = -9993999;
		try {
			gameAction = this.getGameAction(keyCode);
		} catch (Exception e) {
		}

		if (keyCode == BrowserUtils.keyLeftSoft || keyCode == Canvas.KEY_NUM0) {
			setMenuState(this.menu.mode == 1 ? 2 : 1);
		} else if (keyCode == BrowserUtils.keyRightSoft) {
			DataEntry item = this.menu.rightItem;
			if (item != null) {
				this.onMenuAction(item, this);
			}
		} else {
			if (this.menu.mode != 1) {
				// Scroll
				if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
					onEntrySelected(bookmarkList.getSelectedItem());
				} else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
					bookmarkList.selectNext();
				} else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
					bookmarkList.selectPrevious();
				} else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
					bookmarkList.scrollPage(false);
				} else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
					bookmarkList.scrollPage(true);
				} else if (keyCode == Canvas.KEY_NUM3) {
					bookmarkList.scrollToEnd();
				} else if (keyCode == Canvas.KEY_NUM1) {
					bookmarkList.scrollToTop();
				}
				// menu
			} else if (this.menu.mode == 1) {
				handleMenuKey(keyCode);
			}
		}
		this.refreshView();
	}

	/**
	 * Codes other than digits are converted to game actions so that one comparison covers both.
	 * FIRE runs the focused item and closes the menu; with nothing focused, it calls enterSelected
	 * instead. UP and DOWN force mode 1 before they move.
	 */
	public final void handleMenuKey(int keyCode) {
		if (!(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)) {
			keyCode = this.getGameAction(keyCode);
		}
		if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {// Open
			DataEntry t = this.menu.getFocused();
			if (t != null) {
				this.onMenuAction(t, this);
				this.setMenuState(2);
			} else {
				this.menu.enterSelected();
			}
		} else if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {// Scroll
			if (this.menu.getFocused() == null) {
				this.menu.enterSelected();
			}
		} else if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
			this.menu.goBack();
		} else {
			if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2) {// Up
				this.menu.mode = 1;
				this.menu.previous();
			} else if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {// Down
				this.menu.mode = 1;
				this.menu.next();
			}
		}
		this.refreshView();
	}

	/**
	 * Each change resets the menu index and clears focus, so the menu always reopens at its first
	 * item.
	 */
	public final void setMenuState(int mode) {
		this.menu.index = 0;
		this.menu.setFocused(null);
		this.menu.mode = mode;
		this.refreshView();
	}

	/**
	 * In mode 2, tapping a row selects it and replays KEY_NUM5 to open it. Tapping empty list
	 * space pages toward the tap relative to thumbY. In the bottom bar, the left menu-width opens
	 * the menu and the right one acts as the right soft key; a tap exactly on the bar's top line
	 * does nothing. With the menu open, a nameless item keeps the menu open, a named one runs and
	 * closes it, and a tap elsewhere closes it.
	 */
	public final void onPointerPressed(int x, int y) {
		lastY = y;

		if (menu.mode == 2) {
			if (y < screenHeight - barHeight) {
				// get index
				BookmarkEntry item = bookmarkList.getItemAt(x, y);
				if (item != null) {
					bookmarkList.selectItem(item);
					keyPressed(Canvas.KEY_NUM5);
					refreshView();
				} else {
					if (bookmarkList.thumbY > y) {
						bookmarkList.scrollPage(false);
					} else if (bookmarkList.thumbY < y) {
						bookmarkList.scrollPage(true);
					}
					refreshView();
				}
			} else {
				if (y > screenHeight - barHeight) {
					if (x < menu.width) {
						setMenuState(1);
					} else if (x > screenWidth - menu.width) {
						onKeyPressed(BrowserUtils.keyRightSoft);
					}
				}
			}
			return;
		}
		DataEntry selected = menu.getItemAt(x, y);
		if (selected != null) {
			if (selected.name == null) {
				menu.mode = 1;
			} else {
				onMenuAction(selected, this);
				menu.mode = 2;
			}
		} else {
			menu.mode = 2;
		}

		refreshView();
	}

	/**
	 * Pages once per drag event, down when the finger is below the press point and up when above.
	 */
	public final void onPointerDragged(int x, int y) {
		if (y > lastY) {
			bookmarkList.scrollPage(true);
		} else if (y < lastY) {
			bookmarkList.scrollPage(false);
		}
		refreshView();
	}

	/**
	 * "Gen Contents" maps to an empty catalog, the root. The entry is rewritten at the same store
	 * index, so selectedEntry must have been set by moveItem.
	 */
	private void saveContentsChoice(String catalog) {
		if (catalog.equals("Gen Contents")) {
			catalog = "";
		}
		SettingsStore.saveBookmark(selectedEntry.index, selectedEntry.title,
				selectedEntry.tag, catalog, selectedEntry.isWapMode);
		reload();
	}

	/**
	 * Swaps the two entries' contents between their store slots rather than moving records, so
	 * order follows slot position. After the rebuild, the selection moves by step to follow the
	 * entry; for example, moving down from row 3 selects row 4.
	 */
	private void swapEntries(BookmarkEntry fromItem, BookmarkEntry toItem, int step) {
		// Update the relevant data
		SettingsStore.saveBookmark(fromItem.index, toItem.title, toItem.tag,
				toItem.parent != null ? toItem.parent
						.title : "", toItem.isWapMode);
		SettingsStore.saveBookmark(toItem.index, fromItem.title, fromItem.tag,
				fromItem.parent != null ? fromItem.parent
						.title : "", fromItem.isWapMode);
		// refresh view
		int selectedIndex = bookmarkList.selectedIndex;
		String path = bookmarkList.currentPath;

		loadData();
		rebuildBookmarks();
		setCurrentPath(path);
		bookmarkList.selectedIndex = selectedIndex + step;
		refreshView();
	}

	/**
	 * The list is drawn first, then the bars, separators and title over it, and the menu last, so
	 * it covers everything.
	 */
	public final void renderContent(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		bookmarkList.paint(g);
		// draw toolbar
		g.setStrokeStyle(Graphics.SOLID);

		g.setClip(0, 0, screenWidth, screenHeight);
		BrowserUtils.drawShadowLines(BrowserController.colors[0], g, null, 0,
				screenWidth, 0, barHeight);
		BrowserUtils.drawShadowLines(BrowserController.colors[0], g, null, 0,
				screenWidth, screenHeight - barHeight, barHeight + 1);
		// draw borders
		g.setColor(0x999999);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(0, barHeight, screenWidth, barHeight);
		g.drawLine(0, screenHeight - barHeight, screenWidth, screenHeight - barHeight);
		g.setColor(BrowserController.colors[22]);
		g.drawString("Collection of clip", 2, 1, Graphics.TOP | Graphics.LEFT);

		// draw os menu
		menu.paint(g);
	}

	private void refreshView() {
		refresh();
	}

}
