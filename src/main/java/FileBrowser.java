/*
 * Shows a scrollable one-column list of BookmarkEntry rows arranged as a folder tree. addItem
 * records every entry in allItems and lays out those belonging to currentPath in items, while
 * listDirectory rebuilds the shown list for a path, putting a ".." row first in non-root folders.
 * Rows get absolute y values from originY with a fixed height of font height plus 2, and
 * selectedIndex and scrollOffset, a pixel offset, move over items. paint draws the rows shifted up
 * by scrollOffset plus a scroll bar whose thumb top it records in thumbY. Page and end scrolling
 * set selectFirstVisible so the next paint selects the first row it draws.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FileBrowser {
    /**
     * Top-left of the list area; entries' x and y are stored in these same coordinates before
     * scrolling.
     */
    private int originX;
    private int originY;
    /**
     * Excludes the scroll bar column, which the constructor takes off the given width.
     */
    private int width;
    private int height;
    /**
     * Rows of the folder in currentPath, in display order.
     */
    private Vector items;
    /**
     * Every entry added since the last reset, across all folders; listDirectory filters it.
     */
    private Vector allItems;
    /**
     * Index into items, not allItems.
     */
    public int selectedIndex;
    /**
     * url of the folder on show; "" stands for the root, whose entries have a null parent.
     */
    public String currentPath = "";
    /**
     * Pixels scrolled down; an entry is drawn at its stored y minus this value.
     */
    private int scrollOffset;
    /**
     * When set, the next paint makes the first row that passes its visibility test the selection,
     * then clears the flag.
     */
    private boolean selectFirstVisible;
    public Font font;
    private int scrollBarWidth = 5;
    private int thumbHeight = 10;
    /**
     * Thumb top from the last paint, or -1 when every row fits and no bar is drawn.
     */
    public int thumbY = -1;

    /**
     * Uses Vector.indexOf, so the entry must be among the shown rows; otherwise the selection
     * stays.
     */
    public final void selectItem(BookmarkEntry item) {
        int idx = items.indexOf(item);

        if (idx >= 0) selectedIndex = idx;
    }

    /**
     * The scroll bar is carved off the right of w; reset runs last so both lists exist before
     * addItem.
     */
    public FileBrowser(int startY, int startX, int y, int w, int h) {
        this.font = Font.getDefaultFont();
        this.originX = startX;
        this.originY = y;
        this.width = w - this.scrollBarWidth;
        this.height = h;
        this.reset();
    }

    /**
     * Counts all stored entries, not only the shown rows.
     */
    public final int getItemCount() {
        return this.allItems.size();
    }

    /**
     * currentPath is left as it was, so later addItem calls still filter by the previous folder.
     */
    public final void reset() {
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.allItems = new Vector();
        this.items = new Vector();
    }

    /**
     * Searches from the newest entry back, so among entries sharing a url the last added wins;
     * null when none match.
     */
    public final BookmarkEntry findItem(String name) {
        BookmarkEntry e = null;
        if (this.allItems != null) {
            int i = this.allItems.size() - 1;

            while (i >= 0) {
                e = (BookmarkEntry) this.allItems.elementAt(i);
                if (e.url == null || !e.url.equals(name)) {
                    e = null;
                    i--;
                    continue;
                }
                break;
            }
        }

        return e;
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        // The clip covers the list plus scroll bar and reaches 50 px below the list area.
        g.setClip(0, this.originY, this.width + this.scrollBarWidth, this.height + 50);
        g.fillRect(this.originX, this.originY, this.width + this.scrollBarWidth, this.height);
        OffsetGraphics gx = new OffsetGraphics(g);
        gx.translate(0, -this.scrollOffset);
        gx.setFont(this.font);
        // Same row height that addItem and listDirectory assign.
        int rowH = this.font.getHeight() + 2;
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                BookmarkEntry e = (BookmarkEntry) this.items.elementAt(i);
                // Example: originY 20, height 100, scrollOffset 30, row height 14 draws rows whose
                // y lies from 50 to 144.
                if (e.y >= this.scrollOffset + this.originY && e.y <= this.scrollOffset + this.height + e.height) {
                    if (this.selectFirstVisible) {
                        this.selectedIndex = i;
                        this.selectFirstVisible = false;
                    }

                    gx.setColor(BrowserController.colors[9]);
                    if (this.selectedIndex == i) {
                        gx.setStrokeStyle(Graphics.SOLID);
                        int highlightWidth = this.width;
                        // When every row fits there is no bar, so the highlight also spans the
                        // bar's column.
                        if (this.items.size() * rowH < this.height) {
                            highlightWidth = this.width + this.scrollBarWidth;
                        }

                        BrowserUtils.drawShadowLines(BrowserController.colors[7], g, gx, e.x, highlightWidth, e.y, e.height);
                        gx.setColor(BrowserController.colors[8]);
                    }

                    if (e.icon != null) {
                        int iy = e.y;
                        // Icons shorter than the row are centred: a 10 px icon in a 14 px row
                        // drops 2 px.
                        if (e.icon.getHeight() < e.height) {
                            iy += (e.height - e.icon.getHeight()) / 2;
                        }

                        gx.drawImage(e.icon, e.x, iy, Graphics.TOP | Graphics.LEFT);
                    }

                    gx.drawString(e.title, e.x + (e.icon != null ? e.icon.getWidth() + 1 : 0), e.y, Graphics.TOP | Graphics.LEFT);
                }

                // Rows come in ascending y, so the first row below the area ends the loop.
                if (e.y > this.scrollOffset + this.height + this.originY) {
                    break;
                }
            }

            // The bar appears only when rows times row height exceeds the area height.
            if (this.items.size() * rowH <= this.height) {
                this.thumbY = -1;
            } else {
                g.setStrokeStyle(Graphics.SOLID);

                // One vertical line per colour in Browser.barColors forms the track.
                for (int i = 0; i < Browser.barColors.length; i++) {
                    g.setColor(Browser.barColors[i]);
                    g.drawLine(this.originX + this.width + i, this.originY, this.originX + this.width + i,
                            this.originY + this.height);
                }

                // Thumb position and size scale with scrollOffset and the area: height 100, 20
                // rows of 14 (280 px) and offset 70 give thumbY originY+25 and thumbHeight 35.
                this.thumbY = this.originY + this.height * this.scrollOffset / (this.items.size() * rowH);
                if (this.thumbY < 0) this.thumbY = this.originY;

                g.setColor(BrowserController.colors[10]);
                this.thumbHeight = this.height * this.height / (this.items.size() * rowH);
                if (this.thumbHeight > this.height) this.thumbHeight = this.height - 20;

                // Keeps the thumb's bottom from running past the track's bottom.
                if (this.thumbY > this.originY + this.height - this.thumbHeight) {
                    this.thumbY = this.originY + this.height - this.thumbHeight;
                }

                g.fillRect(this.originX + this.width + 1, this.thumbY, this.scrollBarWidth, this.thumbHeight);
                g.setColor(0x000000);
                g.drawRect(this.originX + this.width + 1, this.thumbY, this.scrollBarWidth, this.thumbHeight);
                g.setColor(BrowserController.colors[6]);
                g.drawLine(this.originX + this.width + 1, this.thumbY + 1, this.originX + this.width + 1,
                        this.thumbY + this.thumbHeight);
                g.drawLine(this.originX + this.width + 1, this.thumbY + 1, this.originX + this.width + this.scrollBarWidth,
                        this.thumbY + 1);
            }
        }
    }

    /**
     * On the last row wraps to the top; otherwise scrolls one row height when the next row's
     * bottom falls below the shown area. With no rows it only resets to the top.
     */
    public final void selectNext() {
        if (this.selectedIndex >= this.items.size() - 1) {
            this.scrollToTop();
        } else {
            BookmarkEntry e = (BookmarkEntry) this.items.elementAt(this.selectedIndex + 1);
            if (e.y + e.height > this.scrollOffset + this.originY + this.height) {
                this.scrollOffset += e.height;
            }

            this.selectedIndex++;
        }
    }

    /**
     * On the first row wraps to the last, setting scrollOffset to the last row's bottom minus
     * height: originY 20, height 100 and 10 rows of 14 put that bottom at 160 and the offset at
     * 60; it becomes 0 when the last row fits.
     */
    public final void selectPrevious() {
        if (this.items.isEmpty()) return;

        if (this.selectedIndex <= 0) {
            BookmarkEntry e = (BookmarkEntry) this.items.elementAt(this.items.size() - 1);
            if (e.y + e.height > this.originY + this.height) {
                this.scrollOffset = e.y + e.height - this.height;
            } else {
                this.scrollOffset = 0;
            }

            this.selectedIndex = this.items.size() - 1;
        } else {
            BookmarkEntry e = (BookmarkEntry) this.items.elementAt(this.selectedIndex - 1);
            if (e.y < this.scrollOffset + this.originY) {
                this.scrollOffset -= e.height;
            }

            this.selectedIndex--;
        }

        // Reaching the first row always scrolls back to the top.
        if (this.selectedIndex == 0) {
            this.scrollOffset = 0;
        }

        // A negative offset from stepping upward is reset to the top, with the first row selected.
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
            this.selectedIndex = 0;
        }
    }

    /**
     * Only entries whose state is "0" open. For ".." the entry's parent is the folder on show, so
     * the path moves to that folder's parent, or to the root when it has none; any other entry's
     * url becomes the path. The list is then rebuilt.
     */
    public final void openSelected() {
        BookmarkEntry e = this.getSelectedItem();
        if (e != null) {
            if (!e.state.equals("0")) {
                return;
            }

            if (e.url.equals("..")) {
                if (e.parent == null) {
                    return;
                }

                if (e.parent.parent != null) this.currentPath = e.parent.parent.url;
                else this.currentPath = "";
            } else {
                this.currentPath = e.url;
            }

            this.reloadList();
        }
    }

    /**
     * Rebuilds the rows from allItems and returns selection and scroll to the top.
     */
    public final void reloadList() {
        this.items = this.listDirectory(this.currentPath);
        this.selectedIndex = 0;
        this.scrollOffset = 0;
    }

    public final void scrollToTop() {
        this.scrollOffset = 0;
        this.selectedIndex = 0;
    }

    /**
     * Acts only when rows reach below the area, scrolling so the last whole page shows: 20 rows of
     * 14 with height 100 fit 7 rows, giving offset 280-98=182.
     */
    public final void scrollToEnd() {
        int rowH = this.font.getHeight() + 2;
        if (this.scrollOffset + this.height + this.originY < this.items.size() * rowH + this.originY) {
            int visible = this.height / rowH;
            this.scrollOffset = this.items.size() * rowH - visible * rowH;
            this.selectFirstVisible = true;
        }
    }

    /**
     * Moves by the whole rows that fit in the area. Down moves only while rows lie below the
     * current page; up stops at 0.
     */
    public final void scrollPage(boolean down) {
        int rowH = this.font.getHeight() + 2;
        int visible = this.height / rowH;
        if (down) {
            if (this.scrollOffset + visible * rowH < this.items.size() * rowH) {
                this.scrollOffset = this.scrollOffset + visible * rowH;
                this.selectFirstVisible = true;
            }

        } else {
            if (this.scrollOffset - visible * rowH < 0) {
                this.scrollOffset = 0;
                this.selectFirstVisible = true;
            } else {
                this.scrollOffset -= visible * rowH;
                this.selectFirstVisible = true;
            }
        }
    }

    /**
     * elementAt throws on a bad index; the catch turns that into null.
     */
    public final BookmarkEntry getItem(int idx) {
        try {
            return (BookmarkEntry) this.items.elementAt(idx);
        } catch (Exception e) {
            return null;
        }
    }

    public final BookmarkEntry getSelectedItem() {
        return this.getItem(this.selectedIndex);
    }

    /**
     * Skips rows whose url is "lastAccess"; null when every row is one.
     */
    public final BookmarkEntry getFirstRealItem() {
        BookmarkEntry e = null;

        for (int i = 0; i < this.items.size(); i++) {
            e = (BookmarkEntry) this.items.elementAt(i);
            if (!e.url.equals("lastAccess")) break;

            e = null;
        }

        return e;
    }

    /**
     * Takes a point in screen coordinates; x must be left of width minus scrollBarWidth. After
     * adding scrollOffset to y it searches up from the selected row if that row's top is at or
     * below the point, else down, returning the first row whose y..y+height contains it. Null
     * outside the area, with no rows, or with no match.
     */
    public final BookmarkEntry getItemAt(int x, int y) {
        if (y > this.originY && y < this.originY + this.height && x < this.originX + this.width - this.scrollBarWidth
                && !this.items.isEmpty()) {
            y += this.scrollOffset;
            BookmarkEntry e = (BookmarkEntry) this.items.elementAt(this.selectedIndex);
            if (e.y >= y) {
                int i = this.selectedIndex;

                while (i >= 0) {
                    e = (BookmarkEntry) this.items.elementAt(i);
                    if (e.y > y || e.y + e.height < y) {
                        e = null;
                        i--;
                        continue;
                    }
                    break;
                }
            } else if (e.y < y) {
                int i = this.selectedIndex;

                while (i < this.items.size()) {
                    e = (BookmarkEntry) this.items.elementAt(i);
                    if (e.y > y || e.y + e.height < y) {
                        e = null;
                        i++;
                        continue;
                    }
                    break;
                }
            }

            return e;
        } else {
            return null;
        }
    }

    /**
     * Every entry goes into allItems; it is shown at once only when it belongs to currentPath,
     * laid out under the last shown row.
     */
    public final void addItem(BookmarkEntry e) {
        this.allItems.addElement(e);
        if (e.parent != null && e.parent.url.equals(this.currentPath)
                || e.parent == null && this.currentPath == "") {
            // Shown rows are indented 2 px here, while listDirectory places them at originX.
            e.x = this.originX + 2;
            e.y = this.originY + this.items.size() * (this.font.getHeight() + 2);
            e.height = this.font.getHeight() + 2;
            this.items.addElement(e);
        }
    }

    /**
     * Returns a new Vector but rewrites x, y and height on the matching entries in allItems. A
     * folder with children yields a ".." row and then the children, one row height apart from
     * originY. A path naming an entry with no children yields only a ".." row whose parent is that
     * entry. An unmatched path yields an empty list.
     */
    public final Vector listDirectory(String path) {
        Vector v = new Vector();
        BookmarkEntry upEntry = null;
        BookmarkEntry folderEntry = null;
        if (this.allItems != null) {
            for (int i = 0; i < this.allItems.size(); i++) {
                BookmarkEntry e = (BookmarkEntry) this.allItems.elementAt(i);
                if (e.url.equals(path)) {
                    folderEntry = e;
                }

                if (e.parent != null && e.parent.url.equals(path)
                        || e.parent == null && path.length() == 0) {
                    // A ".." entry leading back up goes before the first child of a non-root folder
                    if (upEntry == null && e.parent != null) {
                        upEntry = new BookmarkEntry("..", "..", e.parent, "0", null);
                        upEntry.x = this.originX;
                        upEntry.y = this.originY + v.size() * (this.font.getHeight() + 2);
                        upEntry.height = this.font.getHeight() + 2;
                        v.addElement(upEntry);
                    }

                    e.x = this.originX;
                    e.y = this.originY + v.size() * (this.font.getHeight() + 2);
                    e.height = this.font.getHeight() + 2;
                    v.addElement(e);
                }
            }
        }

        if (v.size() == 0 && folderEntry != null) {
            upEntry = new BookmarkEntry("..", "..", folderEntry, "0", null);
            upEntry.x = this.originX;
            upEntry.y = this.originY + v.size() * (this.font.getHeight() + 2);
            upEntry.height = this.font.getHeight() + 2;
            v.addElement(upEntry);
        }

        return v;
    }
}
