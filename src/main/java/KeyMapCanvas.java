/*
 * Edits which keys trigger browser actions: each row pairs a key label with an action name, up and
 * down choose a row, and any other positive key assigns itself to it. Pressing # first arms a
 * prefix, so the next key is recorded as "#+" plus its label. Saving joins the labels into a
 * "|"-separated string in SettingsStore and turns them into key codes for the browser's
 * keyMappings. loadLabels reads that string back into whichever of keyLabels and keyCodes exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class KeyMapCanvas extends Canvas implements CommandListener {
	/**
	 * Row i is {key label, action name} and pairs with row i of keyCodes, 26 rows each; rows with
	 * "" have no key.
	 */
	private String[][] keyLabels;
	/**
	 * Column 0 holds the assigned code, and column 1 keeps the default.
	 */
	public int[][] keyCodes;

	private Display display;
	private SettingsForm settingsForm;
	private int selectedIndex = 0;
	private int scrollY = 0;
	private int rowHeight = Font.getDefaultFont().getHeight() + 1;

	/**
	 * Armed by #, ignored once 50000 ms have passed since it was set.
	 */
	private boolean prefixMode = false;
	private long prefixTime;
	public static String prefixTag = "#+";
	private int rowCount = 0;

	/**
	 * keyLabels stays null here, so loadLabels fills only keyCodes.
	 */
	public KeyMapCanvas() {
		initKeyCodes();
		rowCount = keyCodes.length;
		loadLabels();
	}

	/**
	 * commandAction tells the three commands apart by type and priority: OK with priority 1 saves,
	 * OK with priority 2 returns, and HELP resets the labels.
	 */
	public KeyMapCanvas(Display display, SettingsForm settingsForm) {
		this.setFullScreenMode(false);
		this.display = display;
		this.settingsForm = settingsForm;
		Command c = new Command("Preservation", Command.OK, 1);
		addCommand(c);

		c = new Command("Resumption of acquiescence", Command.HELP, 1);
		addCommand(c);
		c = new Command("Return", Command.OK, 2);
		addCommand(c);

		setCommandListener(this);

		resetLabels();
		rowCount = keyLabels.length;
		loadLabels();

	}

	private void resetLabels() {
		keyLabels = new String[][] { { "0", "Menu" }, { "1", "Running / tail" },
				{ "2", "Shifted" }, { "3", "Switching window" },
				{ "4", "On page" }, { "5", "Confirmed" },
				{ "6", "The following pages" }, { "7", "Retreat" },
				{ "8", "Depression" }, { "9", "Advance" }, { "*", "Update" },
				{ "#+0", "Since transmission" },
				{ "#+1", "Recommendation" },
				{ "#+2", "Bookmark" }, { "#+3", "Background" },
				{ "#+4", "Wang Ping" }, { "#+5", "Site" },
				{ "#+6", "Collectors" }, { "#+7", "System" },
				{ "#+8", "Photo" }, { "#+9", "Replication" },
				{ "#+*", "The term investigation" },
				{ "#+#", "All state column" }, { "", "Page attributes" },
				{ "", "Remove Cache" }, { "", "Download" } };
	}

	private void initKeyCodes() {
		keyCodes = new int[][] { { Canvas.KEY_NUM0, Canvas.KEY_NUM0 }, { Canvas.KEY_NUM1, Canvas.KEY_NUM1 }, { Canvas.KEY_NUM2, Canvas.KEY_NUM2 }, { Canvas.KEY_NUM3, Canvas.KEY_NUM3 },
				{ Canvas.KEY_NUM4, Canvas.KEY_NUM4 }, { Canvas.KEY_NUM5, Canvas.KEY_NUM5 }, { Canvas.KEY_NUM6, Canvas.KEY_NUM6 }, { Canvas.KEY_NUM7, Canvas.KEY_NUM7 }, { Canvas.KEY_NUM8, Canvas.KEY_NUM8 },
				{ Canvas.KEY_NUM9, Canvas.KEY_NUM9 }, { Canvas.KEY_STAR, Canvas.KEY_STAR }, { -1001, -1001 }, { -1002, -1002 },
				{ -1003, -1003 }, { -1004, -1004 }, { -1005, -1005 },
				{ -1006, -1006 }, { -1007, -1007 }, { -1008, -1008 },
				{ -1009, -1009 }, { -1010, -1010 }, { -1011, -1011 },
				{ -1012, -1012 }, { -1015, -1015 }, { -1017, -1017 },
				{ -1016, -1016 } };

	}

	/**
	 * Rows are drawn until one starts below the view; rows above the view are still drawn, at
	 * negative y. Each row shows "action=>label".
	 */
	public final void paint(Graphics g) {
		this.setFullScreenMode(false);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		if(keyLabels == null)
			return;
		for (int i = 0; i < keyLabels.length; i++) {
			int y = i * rowHeight;
			if (y - 1 < scrollY + getHeight()) {

				if (i == selectedIndex) {
					g.setColor(0xFF8064);
					g.fillRect(0, y - 1 - scrollY, this.getWidth(), rowHeight + 1);
				}
				g.setColor(0x0000ff);

				String code = keyLabels[i][0];
				
				g.drawString(keyLabels[i][1] + "=>" + code, 2, y - scrollY, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	public final void keyPressed(int keyCode) {
		// The earlier prefix state is copied before it is cleared, so the label below still
		// carries the prefix.
		boolean prefixMode = this.prefixMode;
		if (System.currentTimeMillis() - prefixTime > 50000) {
			this.prefixMode = prefixMode = false;
		}

		// The first # only arms the prefix. A second # within the timeout is recorded as "#+#".
		if (!this.prefixMode && keyCode == Canvas.KEY_POUND) {
			this.prefixMode = true;
			prefixTime = System.currentTimeMillis();
			return;
		}
		this.prefixMode = false;
		int action = keyCode;
		// Only non-positive codes become game actions, so a digit key such as 8 is assigned rather
		// than moving the selection.
		if (keyCode <= 0) {
			action = getGameAction(keyCode);
		}

		if (action == Canvas.DOWN) {

			selectedIndex++;
			if (selectedIndex > keyLabels.length - 1) {
				selectedIndex = 0;

			}
			clampScroll();
			repaint();
			return;
		} else if (action == Canvas.UP) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = keyLabels.length - 1;

			}
			clampScroll();
			repaint();
			return;
		}

		if (keyCode > 0) {

			String label = (prefixMode ? prefixTag : "") + keyToLabel(keyCode);
			if (keyCode == Canvas.KEY_POUND) {
				label = (prefixMode ? prefixTag : "") + "#";
			}
			if (keyCode == Canvas.KEY_STAR) {
				label = (prefixMode ? prefixTag : "") + "*";
			}

			// A label already held by another row is swapped there, so each label sits on at most
			// one row. Example: row 5 holds "5" and row 2 holds "2"; pressing 2 on row 5 gives row
			// 2 "5" and row 5 "2".
			int oldIndex = indexOfLabel(label);
			if (oldIndex >= 0) {
				keyLabels[oldIndex][0] = keyLabels[selectedIndex][0];
			}
			keyLabels[selectedIndex][0] = label;
			repaint();
		}

	}

	/**
	 * Digit keys map to "0"–"9"; any other code becomes its decimal string.
	 */
	public static final String keyToLabel(int keyCode) {
		String code = keyCode + "";
		if (keyCode == Canvas.KEY_NUM0) {
			code = "0";
		} else if (keyCode == Canvas.KEY_NUM1) {
			code = "1";
		} else if (keyCode == Canvas.KEY_NUM2) {
			code = "2";
		} else if (keyCode == Canvas.KEY_NUM3) {
			code = "3";
		} else if (keyCode == Canvas.KEY_NUM4) {
			code = "4";
		} else if (keyCode == Canvas.KEY_NUM5) {
			code = "5";
		} else if (keyCode == Canvas.KEY_NUM6) {
			code = "6";
		} else if (keyCode == Canvas.KEY_NUM7) {
			code = "7";
		} else if (keyCode == Canvas.KEY_NUM8) {
			code = "8";
		} else if (keyCode == Canvas.KEY_NUM9) {
			code = "9";
		}
		return code;
	}

	/**
	 * Returns the last matching row, or -1 if there is none.
	 */
	private int indexOfLabel(String label) {
		int index = -1;
		for (int i = 0; i < keyLabels.length; i++) {
			if (label.equals(keyLabels[i][0])) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Either case puts the selected row at the top of the view. Example: with rowHeight 15 and
	 * height 300, selecting row 20 gives 315 > 300, so scrollY becomes 300.
	 */
	private void clampScroll() {

		if (selectedIndex * rowHeight < scrollY) {
			scrollY = (selectedIndex * rowHeight);
		}
		if (selectedIndex * rowHeight + rowHeight > getHeight() + scrollY) {
			scrollY = (selectedIndex * rowHeight);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.OK) {
			if (command.getPriority() == 1) {
				saveLabels();
				// Fresh defaults are rebuilt and then only column 0 is overwritten; "" labels
				// become -9999999.
				initKeyCodes();
				for (int i = 0; i < keyCodes.length; i++) {
					keyCodes[i][0] = labelToKeyCode(keyLabels[i][0]);
				}
				settingsForm.browser.keyMappings = keyCodes;
				BrowserUtils.showAlertDefault(display,
						"  Successful preservation!", settingsForm);
			} else {
				display.setCurrent(settingsForm);
			}
		} else if (command.getCommandType() == Command.HELP) {
			resetLabels();
			repaint();
		}

	}

	/**
	 * Each label is preceded by "|"; for example, labels "0", "#+2" and "" give "|0|#+2|".
	 */
	private void saveLabels() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < keyLabels.length; i++) {
			b.append("|");
			b.append(keyLabels[i][0]);
		}
		String str = b.toString();
		SettingsStore.setKeyMap(str);
	}

	/**
	 * Each pass drops text through the next "|" and takes the rest up to the following "|" as row
	 * i. It stops after rowCount rows or when no "|" remains.
	 */
	private void loadLabels() {
		String str = SettingsStore.getKeyMap();
		if (str == null || str.length() == 0) {
			return;
		}
		if (str.indexOf("|") == -1) {
			return;
		}
		loadStart: {
			for (int i = 0;; i++) {
				int s = str.indexOf("|");
				if (s == -1) {
					break loadStart;
				}

				str = str.substring(s + 1);
				String t = null;
				if (str.indexOf("|") > -1) {
					t = str.substring(0, str.indexOf("|"));
				} else {
					t = str;
				}
				if (keyLabels != null) {
					keyLabels[i][0] = t;

				}
				if (keyCodes != null) {
					keyCodes[i][0] = labelToKeyCode(t);
				}
				if (i >= rowCount - 1) {
					break loadStart;
				}
			}

		}
	}

	/**
	 * Labels outside the table, including "", return -9999999.
	 */
	public static final int labelToKeyCode(String label) {
		String[][] keys = { { "0", Canvas.KEY_NUM0 + "" },
				{ "1", Canvas.KEY_NUM1 + "" }, { "2", Canvas.KEY_NUM2 + "" },
				{ "3", Canvas.KEY_NUM3 + "" }, { "4", Canvas.KEY_NUM4 + "" },
				{ "5", Canvas.KEY_NUM5 + "" }, { "6", Canvas.KEY_NUM6 + "" },
				{ "7", Canvas.KEY_NUM7 + "" }, { "8", Canvas.KEY_NUM8 + "" },
				{ "9", Canvas.KEY_NUM9 + "" }, { "*", Canvas.KEY_STAR + "" },
				{ "#+0", -1001 + "" }, { "#+1", -1002 + "" },
				{ "#+2", -1003 + "" }, { "#+3", -1004 + "" },
				{ "#+4", -1005 + "" }, { "#+5", -1006 + "" },
				{ "#+6", -1007 + "" }, { "#+7", -1008 + "" },
				{ "#+8", -1009 + "" }, { "#+9", -1010 + "" },
				{ "#+*", -1011 + "" }, { "#+#", -1012 + "" } };
		for (int i = 0; i < keys.length; i++) {
			if (keys[i][0].equals(label)) {
				return Integer.parseInt(keys[i][1]);
			}
		}
		return -9999999;
	}

}
