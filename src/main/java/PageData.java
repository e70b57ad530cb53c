import java.util.Hashtable;
import java.util.Vector;

public final class PageData {

    public String title;
    public String url;
    public String baseUrl;
    public int width;
    public int height;
    public Vector links;
    public Vector images;
    public Vector forms;
    public Vector anchors;
    public Vector frames;
    public int length;
    public Hashtable linkIndex;
    public Hashtable imageIndex;
    public Hashtable formIndex;
    public Bookmark cursor;
    public int x;
    public int y;
    public int scrollX;
    public int lineCount;
    public boolean loaded;
    public boolean complete;

    public PageData() {
    }

    public final void clearCaches() {
        if (url != null &&
                url.startsWith(BrowserUtils.startPageCommand)) {
            return;
        }
        frames = null;
        images = null;
        anchors = null;
        forms = null;
        links = null;
        linkIndex = null;
        formIndex = null;
        imageIndex = null;
    }

    public final void reset() {
        if (linkIndex != null) {
            linkIndex.clear();
        }
        if (formIndex != null) {
            formIndex.clear();
        }
        if (imageIndex != null) {
            imageIndex.clear();
        }
        clearCaches();
        imageIndex = null;
        formIndex = null;
        linkIndex = null;
        cursor = null;
        url = null;
        baseUrl = null;
        title = null;
    }
}
