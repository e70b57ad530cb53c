/*
 * Holds the state of one displayed page: its title and address, layout sizes, scroll and selection
 * positions, and the vectors and tables of rows, slots, items, menu entries, anchors, entry values
 * and images. Callers set the public fields directly. clearCaches drops the bulky collections, and
 * reset also empties the tables and forgets which page was shown.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class PageData {

    public String title;
    public String url;
    public String pageInfo;
    public int horizontalMax;
    public int height;
    public Vector rows;
    public Vector slots;
    public Vector pageItems;
    public Vector menuItems;
    public Vector buttonSettings;
    public int viewMode;
    public Hashtable anchors;
    public Hashtable entryValues;
    public Hashtable images;
    public Bookmark entry;
    public int itemIndex;
    public int scrollY;
    public int scrollX;
    public int rowIndex;
    public boolean horizontal;
    public boolean reloadFlag;

    public PageData() {
    }

    public final void clearCaches() {
        // A page whose url begins with the start-page command keeps all its collections, so
        // nothing is dropped for it.
        if (url != null &&
                url.startsWith(BrowserUtils.startPageCommand)) {
            return;
        }
        buttonSettings = null;
        slots = null;
        menuItems = null;
        pageItems = null;
        rows = null;
        anchors = null;
        images = null;
        entryValues = null;
    }

    public final void reset() {
        // The tables are emptied in place before being dropped, so any other holder of these same
        // table objects also sees them empty.
        if (anchors != null) {
            anchors.clear();
        }
        if (images != null) {
            images.clear();
        }
        if (entryValues != null) {
            entryValues.clear();
        }
        clearCaches();
        // For the start page clearCaches returns early, so these explicit assignments still drop
        // the three tables, while rows, slots and the item vectors survive.
        entryValues = null;
        images = null;
        anchors = null;
        entry = null;
        url = null;
        pageInfo = null;
        title = null;
    }
}
