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

    public int recordCount;
    public String title;
    public String baseUrl;
    public int focusIndex;
    public int focusY;
    public int scrollPos;
    public int totalHeight;
    public boolean wrap;
    public int pad;
    public int pageWidth;
    public int maxLineWidth;
    public Vector items;
    public Vector markers;
    public Vector links;
    public Vector attributes;
    public Hashtable properties;
    public int pageFlags;
    private int linkCount;

    public PageStore() {
    }

    public final String[][] readRecords() {
        String[][] list = SettingsStore.loadRecordPairs();
        this.recordCount = SettingsStore.getStoreFreeSize();
        return list;
    }

    public final void load(int r) {
        byte[] bytes = SettingsStore.readRawRecord(r);
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(bytes));
        try {
            readFrom(in);
        } catch (Exception e) {
        }
    }

    private void readFrom(DataInputStream in)
            throws IOException {
        items = new Vector();
        attributes = new Vector();
        links = new Vector();
        properties = new Hashtable();
        markers = new Vector();
        byte b;
        // stored page name, not used when loading
        in.readUTF();
        do {
            b = in.readByte();
            if (b == 1) {
                readTextItem(in);
            } else if (b == 2) {
                readImageItem(in);
            } else if (b == 3) {
                readLink(in);
            } else if (b == 4) {
                readAttribute(in);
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
        int width = in.readInt();
        int height = in.readInt();
        int xpos = in.readInt();
        int ypos = in.readInt();
        int color = in.readInt();
        markers.addElement(new Slot(width, height, xpos, ypos, color));
    }

    private void readImageItem(DataInputStream in)
            throws IOException {
        int flags = in.readInt();
        int align = in.readInt();
        int xpos = in.readInt();
        int ypos = in.readInt();
        int imgIndex = in.readInt();
        items.addElement(new ImageItem(xpos, ypos,
                flags, align, imgIndex));
    }

    private void readLink(DataInputStream in)
            throws IOException {
        int linkType = in.readInt();
        int linkValue = in.readInt();
        String text = in.readUTF();
        links.addElement(new LinkElement(text, linkType, linkValue));
    }

    private void readAttribute(DataInputStream in)
            throws IOException {
        String name = in.readUTF();
        int kind = in.readInt();
        int idOrItem = in.readInt();
        String value = in.readUTF();
        if (value.length() == 0) {
            value = null;
        }
        attributes.addElement(new DataEntry(name, kind,
                idOrItem, null, value));
    }

    private void readProperty(DataInputStream in)
            throws IOException {
        String key = in.readUTF();
        String value = in.readUTF();
        properties.put(key, value);
    }

    private void readPageInfo(DataInputStream in)
            throws IOException {
        this.title = in.readUTF();
        this.pageFlags = in.readInt();
        this.focusY = in.readInt();
        this.totalHeight = in.readInt();
        this.pageWidth = in.readInt();
        this.scrollPos = in.readInt();
        this.focusIndex = in.readInt();
        this.wrap = in.readBoolean();
        this.baseUrl = in.readUTF();
    }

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
        int color = in.readInt();
        int width = in.readInt();
        int align = in.readInt();
        TextItem2 item = new TextItem2(text, color, width,
                Font.getFont(face, style, size),
                flags, align);
        item.lineBreaks = breaks;
        items.addElement(item);
    }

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
                    if (Runtime.getRuntime().freeMemory() < 8000) {
                        throw new OutOfMemoryError();
                    }
                    Component item = (Component) items.elementAt(idx);
                    if (focusIndex == idx) {
                        focusIndex = -1;
                    }
                    if (item instanceof TextItem2 ||
                            item instanceof ImageItem) {
                        if (focusIndex == -1) {
                            focusIndex = itemCount;
                            focusY = ypos;
                        }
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
                            imgIndex = img.imageId;
                        } else {
                            type = 1;
                            TextItem2 t = (TextItem2) item;
                            align = t.flags;
                            font = t.font;
                        }
                        writeItem(out, xpos, ypos, type, imgIndex, align,
                                item, font, item.getDepth());
                        xpos += item.getWidth();
                        lastHeight = item.getPreferredHeight();
                        writeLink(out, idx, itemCount);
                        itemCount++;
                    }
                }
                totalHeight = ypos + pad * 2;
                scrollPos = 0;
                out.writeByte(6);
                out.writeUTF(title == null ? "" : title);
                out.writeInt(pageFlags);
                out.writeInt(focusY);
                out.writeInt(totalHeight);
                out.writeInt(pageWidth);
                out.writeInt(scrollPos);
                out.writeInt(focusIndex);
                out.writeBoolean(wrap);
                out.writeUTF(baseUrl == null ? "" : baseUrl);
                writeMarkers(out);
                writeAttributes(out, attributes);
                writeProperties(out, properties);
                out.writeByte(-1);
            } catch (OutOfMemoryError error) {
            }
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
                        sl.getPreferredHeight(), sl.getDepth());
            }
        }
    }

    private void writeMarker(DataOutputStream out,
                             int w, int h, int xpos, int ypos,
                             int clr) throws IOException {
        // tag written as an int; the reader skips its leading zero bytes
        out.writeInt(7);
        out.writeInt(w);
        out.writeInt(h);
        out.writeInt(xpos);
        out.writeInt(ypos);
        out.writeInt(clr);
    }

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
        for (int i = 0; i < links.size(); i++) {
            Screen sl = (Screen) links.elementAt(i);
            if (sl instanceof LinkElement) {
                LinkElement sr = (LinkElement) sl;
                if (sr.linkType == idx) {
                    out.writeByte(3);
                    out.writeInt(itmCount);
                    out.writeInt(sr.linkValue);
                    out.writeUTF(sr.getText());
                    linkCount++;
                    break;
                }
            }
        }
    }

    private void writeAttributes(DataOutputStream out,
                                 Vector list) throws IOException {
        for (int i = 0; i < list.size(); i++) {
            DataEntry a = (DataEntry) list.elementAt(i);
            out.writeByte(4);
            out.writeUTF(a.name);
            out.writeInt(a.kind);
            out.writeInt(a.id);
            out.writeUTF(a.value == null ? "" : a.value);
        }
    }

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
