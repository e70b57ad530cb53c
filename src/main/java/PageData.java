import java.util.Hashtable;
import java.util.Vector;

public final class PageData {

    public String title;
    public String url;
    public String baseUrl;
    public int horizontalMax;
    public int height;
    public Vector links;
    public Vector images;
    public Vector items;
    public Vector menuItems;
    public Vector historyItems;
    public int viewMode;
    public Hashtable anchors;
    public Hashtable imageCache;
    public Hashtable formFields;
    public Bookmark cursor;
    public int itemIndex;
    public int scrollY;
    public int scrollX;
    public int rowIndex;
    public boolean horizontal;
    public boolean reloadFlag;

    public PageData() {
    }

    public final void clearCaches() {
        if (url != null &&
                url.startsWith(BrowserUtils.startPageCommand)) {
            return;
        }
        historyItems = null;
        images = null;
        menuItems = null;
        items = null;
        links = null;
        anchors = null;
        formFields = null;
        imageCache = null;
    }

    public final void reset() {
        if (anchors != null) {
            anchors.clear();
        }
        if (formFields != null) {
            formFields.clear();
        }
        if (imageCache != null) {
            imageCache.clear();
        }
        clearCaches();
        imageCache = null;
        formFields = null;
        anchors = null;
        cursor = null;
        url = null;
        baseUrl = null;
        title = null;
    }
}
