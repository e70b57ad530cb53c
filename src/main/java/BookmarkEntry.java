/*
 * Holds one tree row for a list view: title, url, parent link, state string and icon, plus an
 * optional tag, index and direct-mode flag set only by the longer constructor.
 */
import javax.microedition.lcdui.Image;

public final class BookmarkEntry {

	public String title;

	public String url;

	public BookmarkEntry parent;

	public String state;

	public int x;

	public int y;

	public int height;

	public int index;

	public Image icon;

	public boolean isWapMode;

	public String tag;

	public BookmarkEntry(String title, String url, BookmarkEntry parent,
			String state, Image icon, String tag, int index, boolean isWapMode) {
		this(title, url, parent, state, icon);
		this.tag = tag;
		this.index = index;
		this.isWapMode = isWapMode;
	}

	public BookmarkEntry(String title, String url, BookmarkEntry parent,
			String state, Image icon) {
		// -1 means no index was given; the longer constructor overwrites it.
		index = -1;
		this.title = title;
		this.url = url;
		this.parent = parent;
		this.state = state;
		this.icon = icon;
	}

}
