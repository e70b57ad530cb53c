/*
 * Saves a laid-out page as one record in SettingsStore and rebuilds a page from such a record.
 * save walks the text and image items and recomputes their positions from widths, heights and
 * maxLineWidth. It writes a tagged stream: the page name, a tag-1 or tag-2 block per item followed
 * by any link starting on it, then page info (6), markers (7), menu entries (4), properties (5)
 * and a -1 terminator. load hands the record to readFrom, which dispatches on each tag byte to the
 * matching reader and refills the collections and page-info fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class PageStore {

    public int freeSpace;
    public String title;
    public String baseUrl;
    /**
     * save receives this as an index into items and rewrites it as the position of the matching
     * item among the text and image items it saves.
     */
    public int rowIndex;
    public int scrollY;
    public int itemIndex;
    public int totalHeight;
    public boolean horizontalMode;
    public int pad;
    public int scrollX;
    public int maxLineWidth;
    public Vector items;
    public Vector markers;
    public Vector links;
    public Vector menuItems;
    public Hashtable properties;
    public int viewMode;
    private int linkCount;

    public PageStore() {
    }

    public final String[][] readRecords() {
        String[][] list = SettingsStore.loadRecordPairs();
        this.freeSpace = SettingsStore.getStoreFreeSize();
        return list;
    }

    /**
     * Any exception while parsing is swallowed, including running out of data before the -1 tag.
     * Blocks read before the failure stay in place, and page-info fields that were not reached
     * keep their earlier values.
     */
    public final void load(int recordId) {
        byte[] bytes = SettingsStore.readRawRecord(recordId);
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(bytes));
        try {
            readFrom(in);
        } catch (Exception e) {
        }
    }

    private void readFrom(DataInputStream in)
            throws IOException {
        // Fresh collections each time, so a load replaces their contents rather than adding to
        // them. The page-info fields change only when a tag-6 block is present.
        items = new Vector();
        menuItems = new Vector();
        links = new Vector();
        properties = new Hashtable();
        markers = new Vector();
        byte b;
        // stored page name, not used when loading
        in.readUTF();
        // A byte that matches no tag is skipped by itself, and blocks are accepted in any order
        // until -1 ends the loop.
        do {
            b = in.readByte();
            if (b == 1) {
                readTextItem(in);
            } else if (b == 2) {
                readImageItem(in);
            } else if (b == 3) {
                readLink(in);
            } else if (b == 4) {
                readMenuItem(in);
            } else if (b == 5) {
                readProperty(in);
            } else if (b == 6) {
                readPageInfo(in);
            } else if (b == 7) {
                readMarker(in);
            }
        } while (b != -1);
    }

    private void readMarker(DataInputStream in)
            throws IOException {
        int x = in.readInt();
        int y = in.readInt();
        int w = in.readInt();
        int h = in.readInt();
        int color = in.readInt();
        markers.addElement(new Slot(x, y, w, h, color));
    }

    /**
     * The stored order is width, align, x, y, color, matching the image branch of writeItem. The
     * constructor takes the position first.
     */
    private void readImageItem(DataInputStream in)
            throws IOException {
        int width = in.readInt();
        int align = in.readInt();
        int xpos = in.readInt();
        int ypos = in.readInt();
        int color = in.readInt();
        items.addElement(new ImageItem(xpos, ypos,
                width, align, color));
    }

    private void readLink(DataInputStream in)
            throws IOException {
        int startRow = in.readInt();
        int rowCount = in.readInt();
        String text = in.readUTF();
        links.addElement(new LinkElement(text, startRow, rowCount));
    }

    /**
     * The stored int becomes the entry's order and the parent is always null. An empty value
     * string turns back into null, so an entry saved with an empty value reads back as null.
     */
    private void readMenuItem(DataInputStream in)
            throws IOException {
        String name = in.readUTF();
        int kind = in.readInt();
        int idOrItem = in.readInt();
        String value = in.readUTF();
        if (value.length() == 0) {
            value = null;
        }
        menuItems.addElement(new DataEntry(name, kind,
                idOrItem, null, value));
    }

    private void readProperty(DataInputStream in)
            throws IOException {
        String key = in.readUTF();
        String value = in.readUTF();
        properties.put(key, value);
    }

    /**
     * A null title or baseUrl was saved as the empty string and comes back as the empty string,
     * not null.
     */
    private void readPageInfo(DataInputStream in)
            throws IOException {
        this.title = in.readUTF();
        this.viewMode = in.readInt();
        this.scrollY = in.readInt();
        this.totalHeight = in.readInt();
        this.scrollX = in.readInt();
        this.itemIndex = in.readInt();
        this.rowIndex = in.readInt();
        this.horizontalMode = in.readBoolean();
        this.baseUrl = in.readUTF();
    }

    /**
     * A break count of zero leaves lineBreaks null. writeItem writes zero for a null array, so an
     * empty array also reads back as null. The font is rebuilt from the stored face, style and
     * size.
     */
    private void readTextItem(DataInputStream in)
            throws IOException {
        String text = in.readUTF();
        int face = in.readInt();
        int style = in.readInt();
        int size = in.readInt();
        int[] breaks = null;
        int lbLength = in.readInt();
        if (lbLength > 0) {
            breaks = new int[lbLength];
            for (int i = 0; i < breaks.length; i++) {
                breaks[i] = in.readInt();
            }
        }
        int flags = in.readInt();
        int xpos = in.readInt();
        int ypos = in.readInt();
        int clr = in.readInt();
        TextItem2 item = new TextItem2(text, xpos, ypos,
                Font.getFont(face, style, size),
                flags, clr);
        item.lineBreaks = breaks;
        items.addElement(item);
    }

    /**
     * Appends the page as a new record, and does nothing when items is empty. Only an empty name
     * is replaced, by the title when it is not blank and otherwise by "Unnamed". An exception
     * other than running out of memory skips appendRecord, so nothing is stored.
     */
    public final void save(String name) {
        if (items.size() <= 0) {
            return;
        }
        int xpos = 0;
        int ypos = 0;
        int lastHeight = 0;
        int itemCount = 0;
        linkCount = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            // on low memory whatever has been written so far is still stored
            try {
                if (name.equals("")) {
                    name = "Unnamed";
                    if (title != null && !title.trim().equals("")) {
                        name = title;
                    }
                }
                out.writeUTF(name);
                for (int idx = 0; idx < items.size(); idx++) {
                    // Free heap under 8000 bytes causes the same early stop as a real allocation
                    // failure.
                    if (Runtime.getRuntime().freeMemory() < 8000) {
                        throw new OutOfMemoryError();
                    }
                    Component item = (Component) items.elementAt(idx);
                    // On reaching the item at the original index, rowIndex is marked -1, so the
                    // next text or image item, possibly this one, records its saved position and
                    // its top in scrollY. Example: items [other, text, text] with rowIndex 0 give
                    // rowIndex 0 and scrollY 0. Other component types are neither written nor
                    // counted.
                    if (rowIndex == idx) {
                        rowIndex = -1;
                    }
                    if (item instanceof TextItem2 ||
                            item instanceof ImageItem) {
                        if (rowIndex == -1) {
                            rowIndex = itemCount;
                            scrollY = ypos;
                        }
                        // A new row starts when the item would overflow maxLineWidth, or when its
                        // x field is 2 or 0 and its text is not empty, but never for the first
                        // saved item. Example: with maxLineWidth 100, widths 60 then 50 give 110,
                        // so the second item goes to (0, first item's height). A row advances by
                        // the previous item's height, not by the tallest item in the row.
                        if ((xpos + item.getWidth() > maxLineWidth &&
                                itemCount != 0) ||
                                ((item.x == 2 || item.x == 0) &&
                                        itemCount != 0 &&
                                        !item.getText().equals(""))) {
                            xpos = 0;
                            ypos += lastHeight;
                        }
                        Font font = null;
                        int align;
                        byte type;
                        int imgIndex = 0;
                        if (item instanceof ImageItem) {
                            ImageItem img = (ImageItem) item;
                            type = 2;
                            align = img.flags;
                            // imgIndex carries the image item's width field, which readImageItem
                            // passes back into the same constructor argument.
                            imgIndex = img.width;
                        } else {
                            type = 1;
                            TextItem2 t = (TextItem2) item;
                            align = t.flags;
                            font = t.font;
                        }
                        writeItem(out, xpos, ypos, type, imgIndex, align,
                                item, font, item.getColor());
                        xpos += item.getWidth();
                        lastHeight = item.getPreferredHeight();
                        // A link whose startRow equals this item's index in items is written right
                        // after the item, renumbered to the item's saved position.
                        writeLink(out, idx, itemCount);
                        itemCount++;
                    }
                }
                // Page info follows the items, so rowIndex and scrollY already hold their
                // translated values. itemIndex is always saved as 0.
                totalHeight = ypos + pad * 2;
                itemIndex = 0;
                out.writeByte(6);
                out.writeUTF(title == null ? "" : title);
                out.writeInt(viewMode);
                out.writeInt(scrollY);
                out.writeInt(totalHeight);
                out.writeInt(scrollX);
                out.writeInt(itemIndex);
                out.writeInt(rowIndex);
                out.writeBoolean(horizontalMode);
                out.writeUTF(baseUrl == null ? "" : baseUrl);
                writeMarkers(out);
                writeMenuItems(out, menuItems);
                writeProperties(out, properties);
                out.writeByte(-1);
            } catch (OutOfMemoryError error) {
            }
            // After an out-of-memory stop the bytes lack the -1 terminator, so a later load reads
            // up to the cut and then ends with an end-of-data exception.
            byte[] bytes = baos.toByteArray();
            out.close();
            SettingsStore.appendRecord(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
        }
        System.gc();
    }

    private void writeMarkers(DataOutputStream out)
            throws IOException {
        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                Component sl = (Component) markers.elementAt(i);
                writeMarker(out, sl.x, sl.y,
                        sl.getWidth(),
                        sl.getPreferredHeight(), sl.getColor());
            }
        }
    }

    private void writeMarker(DataOutputStream out,
                             int x, int y, int width, int height,
                             int clr) throws IOException {
        // tag written as an int; the reader skips its leading zero bytes
        out.writeInt(7);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(clr);
    }

    /**
     * The field sequence must stay in step with readTextItem and readImageItem: type,
     * type-specific part, then align, x, y and color. For text, font must be non-null.
     */
    private void writeItem(DataOutputStream out, int xpos,
                           int ypos, byte type, int imgIndex, int align,
                           Component item, Font font, int clr)
            throws IOException {
        out.writeByte(type);
        if (type == 1) {
            out.writeUTF(((TextItem2) item).getText());
            out.writeInt(font.getFace());
            out.writeInt(font.getStyle());
            out.writeInt(font.getSize());
            int[] breaks;
            if ((breaks = ((TextItem2) item).lineBreaks) != null) {
                out.writeInt(breaks.length);
                for (int i = 0; i < breaks.length; i++) {
                    out.writeInt(breaks[i]);
                }
            } else {
                out.writeInt(0);
            }
        } else {
            out.writeInt(imgIndex);
        }
        out.writeInt(align);
        out.writeInt(xpos);
        out.writeInt(ypos);
        out.writeInt(clr);
    }

    private void writeLink(DataOutputStream out,
                           int idx, int itmCount)
            throws IOException {
        // Because of the break, at most one link is written per item. Entries that are not
        // LinkElement are skipped, and links must be non-null whenever an item is saved.
        for (int i = 0; i < links.size(); i++) {
            Screen sl = (Screen) links.elementAt(i);
            if (sl instanceof LinkElement) {
                LinkElement sr = (LinkElement) sl;
                if (sr.startRow == idx) {
                    out.writeByte(3);
                    out.writeInt(itmCount);
                    out.writeInt(sr.rowCount);
                    out.writeUTF(sr.getText());
                    linkCount++;
                    break;
                }
            }
        }
    }

    private void writeMenuItems(DataOutputStream out,
                                 Vector list) throws IOException {
        // list must be non-null. A null value is written as the empty string.
        for (int i = 0; i < list.size(); i++) {
            DataEntry a = (DataEntry) list.elementAt(i);
            out.writeByte(4);
            out.writeUTF(a.name);
            out.writeInt(a.kind);
            out.writeInt(a.order);
            out.writeUTF(a.value == null ? "" : a.value);
        }
    }

    /**
     * Keys come out in the table's enumeration order, which is unspecified. A value that is not a
     * String fails the cast, and the whole save is dropped.
     */
    private void writeProperties(DataOutputStream out,
                                 Hashtable h) throws IOException {
        String key = null;
        Enumeration e = h.keys();
        while (e.hasMoreElements()) {
            out.writeByte(5);
            out.writeUTF(key = (String) e.nextElement());
            out.writeUTF((String) h.get(key));
        }
    }
}
