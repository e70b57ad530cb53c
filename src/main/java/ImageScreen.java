/*
 * Shows a "My site" menu whose rows either set one command parameter on the browser and reload its
 * current page, open a clipboard screen, or build a second list of locally stored pages. Both
 * lists send their commands to the same commandAction, which tells them apart by the command
 * object and by the displayable. The storage list and the entries array stay parallel: row i shows
 * entries[i][1] and uses entries[i][0] as its record id. A trailing "Total space" row has no
 * entry, so every handler rejects the last index. storageList is only created when "Local Storage"
 * is opened, so the storage commands can only arrive after that.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ImageScreen extends List implements CommandListener {
	private Command selectCommand = new Command("Determined", Command.OK, 1);

	private Command backCommand = new Command("Return", Command.CANCEL, 1);

	private Browser browser;

	private Display display;

	private List storageList;

	private Command openCommand = new Command("Determined", Command.OK, 1);

	private Command returnCommand = new Command("Return", Command.CANCEL, 2);

	private Command deleteCommand = new Command("Delete", Command.OK, 2);

	private Command deleteAllCommand = new Command("Delete all", Command.OK, 3);

	/**
	 * Rows read from PageStore: [0] holds a numeric record id as text and [1] the label shown in
	 * storageList. It is null after "Delete all" or once the last row is deleted.
	 */
	private String[][] entries;

	public ImageScreen(Browser parent, Display ui) {
		super("My site", List.IMPLICIT);
		browser = parent;
		display = ui;
		append("RSS subscription", null);
		append("Mobile hard disk", null);
		append("Local Storage", null);
		append("Clipboard", null);
		append("Delete COOKIE", null);
		this.addCommand(selectCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	/**
	 * An IMPLICIT list delivers its default select action as a SCREEN-type command, so that case
	 * is treated like selectCommand when it comes from this menu.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == selectCommand
				|| (c.getCommandType() == Command.SCREEN && d == this)) {
			openItem();
			return;
		}
		if (c == backCommand) {
			System.gc();
			display.setCurrent(browser);
			return;
		}

		if (c == returnCommand) {
			display.setCurrent(this);
			return;
		}
		// Opening a stored page skips the last row, because it is the space summary, and ignores
		// ids that are not positive. Any exception, such as a non-numeric id or a failing load, is
		// swallowed and the storage list stays on screen.
		if ((c == openCommand || (c.getCommandType() == Command.SCREEN && d == storageList))) {
			try {
				int i = storageList.getSelectedIndex();
				if (storageList.size() - 1 == i)
					return;
				int recordId = Integer.parseInt(entries[i][0]);
				if (recordId > 0) {
					PageStore store = new PageStore();
					store.load(recordId);
					browser.loadState(store);
					browser.flushCanvas();
					display.setCurrent(browser);
				}
			} catch (Exception ex) {
			}
			return;
		}
		// After the store is wiped, the list is rebuilt with only the summary row. Later handlers
		// then see size()-1 == 0 and reject every selection.
		if (c == deleteAllCommand) {
			SettingsStore.deleteDataStore();
			this.entries = null;
			BrowserUtils.clearList(this.storageList);
			storageList.append("Total space :" + SettingsStore.getStoreFreeSize(),
					null);
			System.gc();
			return;
		}
		if (c == this.deleteCommand) {
			int index = storageList.getSelectedIndex();
			if (this.storageList.size() - 1 == index)
				return;
			int recordID = Integer.parseInt(this.entries[index][0]);
			if (recordID > 0) {
				SettingsStore.deleteRawRecord(recordID);
				// The summary row is rewritten before the selected row is deleted, because
				// size()-1 still addresses the summary at this point.
				storageList.set(this.storageList.size() - 1, "Total space :"
						+ SettingsStore.getStoreFreeSize(), null);
				this.storageList.delete(index);
				// entries is rebuilt without the deleted row so its indices keep matching the list
				// rows. For example, length 3 with index 1 copies rows 0 and 2 into a two-row
				// array. When only one row was left, entries becomes null, which matches a list
				// that holds only the summary.
				if (this.entries.length > 1) {
					String[][] newArray = new String[this.entries.length - 1][2];
					int copyIndex = 0;
					for (int i = 0; i < this.entries.length; i++) {
						if (i != index) {
							newArray[copyIndex][0] = this.entries[i][0];
							newArray[copyIndex][1] = this.entries[i][1];
							copyIndex++;
						}
					}
					this.entries = newArray;
				} else
					this.entries = null;
			}
		}
	}

	private void openItem() {
		// Dispatch goes by the label text, not the index, so the labels here must match those
		// appended in the constructor exactly.
		int index = getSelectedIndex();
		if (index < 0)
			return;
		String selected = getString(index);
		if (selected.equals("Mobile hard disk")) {
			NameValue[] values = new NameValue[1];
			values[0] = new NameValue("command", "mydisk");
			browser.postParams = values;
			browser.reloadCurrent();
			display.setCurrent(browser);
		} else if (selected.equals("RSS subscription")) {
			NameValue[] values = new NameValue[1];
			values[0] = new NameValue("command", "rss");
			browser.postParams = values;
			browser.reloadCurrent();
			display.setCurrent(browser);
		} else if (selected.equals("Clipboard")) {
			display.setCurrent(new ReplicationScreen(display, this,
					null, null));
		} else if (selected.equals("Local Storage")) {
			// The storage list is built once and reused. Each visit clears it and refills it from
			// a fresh readRecords, so rows and entries line up again.
			if (this.storageList == null) {
				this.storageList = new List("My memory", List.IMPLICIT);
				this.storageList.addCommand(openCommand);
				this.storageList.addCommand(returnCommand);
				this.storageList.addCommand(deleteCommand);
				this.storageList.addCommand(deleteAllCommand);
				this.storageList.setCommandListener(this);
			}
			PageStore store = new PageStore();
			this.entries = store.readRecords();
			BrowserUtils.clearList(this.storageList);
			for (int idx = 0; idx < this.entries.length; idx++) {
				storageList.append(this.entries[idx][1], null);
			}
			// The summary is appended last, so it always sits at size()-1, the index that the
			// delete and open handlers skip.
			storageList.append("Total space :" + store.freeSpace, null);
			display.setCurrent(this.storageList);
		} else if (selected.equals("Delete COOKIE")) {
			browser.postParams = new NameValue[1];
			browser.postParams[0] = new NameValue("command", "delck");
			browser.reloadCurrent();
			display.setCurrent(browser);
		}
	}
}
