/*
 * Runs one browser window on a phone canvas. The laid-out page is held as rows of components plus
 * a list of focusable items. The window paints the visible slice with a top bar, status bar,
 * scrollbar and menu, and turns keys and taps into scrolling, focus moves and commands. Remote
 * pages load through a WapPageLoader on a new thread, while the start, welcome and help pages are
 * built locally with PageBuilder. Visited pages sit in a fixed-size back/forward cache of PageData
 * snapshots, and a short visit history is saved through SettingsStore. Input handlers and paint
 * code share the scroll, row, item and fling fields, and each paint repairs them.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Navigation, cache sizing and page loading are synchronized on the window. Paint and input
 * handlers are not synchronized, so they read the page fields in whatever state they find them.
 */
public final class Browser extends RotatableCanvas
{
    /**
     * Width of the page area: canvasWidth minus the scrollbar width SettingsStore.rollWidth, set
     * by computeScrollbarX.
     */
    public int contentWidth;

    /**
     * Height of the page area between the top and bottom bars, set by computeContentHeight.
     */
    public int contentHeight;

    /**
     * Canvas size captured by layout. layout keeps the old values only when asked to and when both
     * are positive.
     */
    public int canvasWidth;

    public int canvasHeight;

    /**
     * Top edge of the scrollbar thumb from the last paint. Taps on the scrollbar compare against
     * it, so it only holds once the bar has been painted.
     */
    private int scrollThumbY;

    /**
     * Thumb height from the last paint, used with scrollThumbY to tell taps above, on and below
     * the thumb apart.
     */
    private int scrollThumbHeight;

    /**
     * Zero in full-screen mode, otherwise one font line plus 3 pixels; see computeBottomBar.
     */
    private int bottomBarHeight;

    /**
     * Width of a soft-key button, the width of "Menu" plus 7. It places the menu and hit-tests
     * taps in the bottom corners.
     */
    private int menuButtonWidth;

    /**
     * Zero in full-screen mode, otherwise one font line plus 5; see computeTopBar.
     */
    private int topBarHeight;

    /**
     * Left margin of a line, set to 2 by computeTopBar. The row painter treats rows at this x as
     * line starts.
     */
    public int pageMarginX;

    public int contentTop;

    /**
     * Makes key 1 alternate between jumping to the top and to the bottom of the page.
     */
    private int keyToggleFlag;

    /**
     * Full width of a page laid out for horizontal scrolling. scrollHorizontal keeps scrollX
     * between 0 and this width minus contentWidth.
     */
    public int horizontalScrollMax;

    /**
     * Total page height. Scroll limits, the scrollbar and the fling stop all measure against it.
     */
    public int pageHeight;

    public String pendingFocusId = null;

    public int pageMarginTop = 0;

    /**
     * Line colours drawn in this order for the bar edges, the scrollbar rail and the status bar
     * borders.
     */
    public static int[] barColors = {0, 4738377, 9211531, 13487563, 15198181};

    public boolean initialized;
    /**
     * A value of 1, set by showProgress, makes paintContent redraw only the bars and menu. Every
     * paint sets it back to 3.
     */
    public int repaintState;
    public String redirectHost = "";
    public String deviceInfo;
    public String statusText;
    public int progressPercent = 0;
    public String currentPageUrl;
    public String lastUrl;
    public boolean fullScreen = true;
    public boolean reloadFlag;
    /**
     * Parameters resent by reloadCurrent.
     */
    public NameValue[] postParams;
    /**
     * Rows of [label code, action code] that mapKey searches to turn a key label into a command.
     */
    public int[][] keyMappings;
    /**
     * Maps lower-cased anchor names to their y position (Integer) on the page.
     */
    public Hashtable anchorMap;
    /**
     * Focusable items (Screen), each spanning getRowCount rows starting at getStartRow in rows.
     */
    public Vector pageItems;
    public Vector buttonSettings;
    public Vector menuItems;
    public Hashtable entryValues;
    public Hashtable images;
    /**
     * Laid-out page components in layout order. The paint loop stops at the first line below the
     * view, so the order matters.
     */
    public Vector rows;
    /**
     * Background boxes, painted before the rows.
     */
    public Vector slots;
    public InputStream inputStream;
    public WapPageLoader loader;
    /**
     * Also written by the loader thread, hence volatile.
     */
    public volatile boolean loading;
    public DocumentScreen listener;
    public boolean horizontalMode;
    /**
     * Set by the paint when the last row ends inside the view. moveFocus stops scrolling down once
     * it is set.
     */
    public boolean atEnd;
    public String title;
    public String serialNumber;
    public String extHeader;
    public int lastOptionCount;
    public Image fallbackImage;
    public Font font;
    public int viewMode = 1;
    /**
     * Vertical scroll offset in page pixels; 0 shows the top of the page.
     */
    public int scrollY;
    public int scrollX;
    /**
     * First row in view. Each paint starts its search from the value the previous paint left here.
     */
    public int rowIndex = 0;
    /**
     * Index of the focused item in pageItems.
     */
    public int itemIndex = 0;
    /**
     * When set, the next paint moves focus to the first item in view, so focus follows scrolling.
     */
    private boolean refocusPending;
    /**
     * A fling is a smooth scroll that continues over several paints; see startFling and
     * renderContent.
     */
    private boolean flinging = false;
    private boolean flingDown = false;
    /**
     * Pixels the running fling still has to move.
     */
    private int flingDistance;
    /**
     * Pixels moved per paint during a fling.
     */
    private int flingStep;
    /**
     * Set once a fling enters its slow tail, where it moves 1 pixel per paint.
     */
    private boolean flingSlowed;
    /**
     * Set by anchor jumps so the next paint's row search stops right at the anchor instead of
     * backing up to a line start.
     */
    private boolean anchorJump;
    public String locale;
    public String encoding;
    public String searchText;
    /**
     * Row where the next find-text search continues, or -1 when there is no search to repeat.
     */
    public int searchFromRow = -1;
    public ListMenu menu;
    public BrowserController controller;
    private boolean noCache;
    public boolean loginHidden;
    /**
     * Number of filled cache slots, counting from slot 0.
     */
    public int cacheCount;
    public int cacheCapacity;
    /**
     * Slot of the page on screen. It equals cacheCount when the shown page is not yet stored in
     * the cache.
     */
    public int cacheIndex;
    public PageData[] cache;
    public Bookmark currentEntry;
    public String pageInfo;
    public String serverAddress;
    public String servletPath = "/WebModule/servlet";
    /**
     * Entry for the page being loaded. resetPageState promotes it to currentEntry once the new
     * page is laid out.
     */
    public Bookmark pendingEntry;
    /**
     * Up to 8 recent visits, newest first.
     */
    public Bookmark[] history;
    /**
     * Last pointer position. Drags scroll by the difference to it.
     */
    public int touchY;
    public int touchX;
    /**
     * Set after '#' so the next key is read as a '#' combination.
     */
    private boolean hashPending = false;
    /**
     * Time of the last '#'. A combination expires 5 seconds after it.
     */
    private long lastKeyTime;

    /**
     * Uses the default full-screen flag, which is true.
     */
    public Browser(BrowserController controller)
    {
        setFullScreenMode(fullScreen);
        this.controller = controller;
    }

    public Browser(BrowserController controller, boolean fullscreenflag)
    {
        fullScreen = fullscreenflag;
        setFullScreenMode(fullScreen);
        this.controller = controller;
    }

    /**
     * Records pendingEntry at the front of the visit history, unless addFlag is false, the URL
     * starts with "javascript", or an equal entry is already stored. The history is then written
     * to SettingsStore. Any exception ends the call quietly.
     */
    public final void addHistory(boolean addFlag)
    {
        try
        {
            if (!addFlag)
                return;

            if (history == null)
                history = new Bookmark[8];

            String historyTitle;
            if (title == null || title.length() <= 0)
                historyTitle = "Unnamed";
            else
                historyTitle = title;

            // Titles longer than 10 characters keep only their first 9; a 12-character title
            // becomes 9 characters.
            if (historyTitle.length() > 10)
            {
                historyTitle = historyTitle.substring(0, 9);
            }
            if (pendingEntry != null && pendingEntry.url != null && pendingEntry.url.toLowerCase().startsWith("javascript"))
            {
                return;
            }

            // URLs count as equal when they differ only by a trailing "/", so "x" and "x/" match.
            boolean dup = false;
            for (int idx = 0; idx < history.length; idx++)
            {
                if (history[idx] != null && history[idx].url != null && (history[idx].url.equals(pendingEntry.url) ||
                        ((pendingEntry.url != null) && (((history[idx].url + "/").equals(pendingEntry.url)) || (history[idx].url.equals(pendingEntry.url + "/"))))))
                {
                    // Parameters must match name by name and value by value. If any pair differs,
                    // dup is set only long enough to leave the inner loop and is reset to false at
                    // the end of the check.
                    if (history[idx].parameters != null && pendingEntry.parameters != null)
                    {
                        if (history[idx].parameters.length == pendingEntry.parameters.length)
                        {
                            for (int pIdx = 0; pIdx < pendingEntry.parameters.length; pIdx++)
                            {
                                if (!history[idx].parameters[pIdx].name.equals(pendingEntry.parameters[pIdx].name) ||
                                        !history[idx].parameters[pIdx].value.equals(pendingEntry.parameters[pIdx].value))
                                {
                                    dup = true;
                                    break;
                                }
                            }
                            if (dup == false)
                            {
                                dup = true;
                                break;
                            }
                            dup = false;
                        }
                    } else if (history[idx].parameters == null && pendingEntry.parameters == null)
                    {
                        dup = true;
                        break;
                    }
                }
            }

            // New entries go to slot 0 and older ones move down one. The entry in the last slot
            // falls off, so at most 8 are kept.
            if (dup == false && pendingEntry != null)
            {
                Bookmark newEntry = pendingEntry;
                newEntry.title = historyTitle;
                if (history[0] != null && (history[0].parameters != null || history[0].url != null))
                {
                    // Entries shift only when slot 0 holds something, so an empty history just
                    // fills slot 0.
                    for (int idx = history.length - 1; idx > 0; idx--)
                    {
                        history[idx] = history[idx - 1];
                    }
                }
                history[0] = newEntry;
            }
            writeHistory(history);
        } catch (Exception e)
        {
        }
    }

    /**
     * Concatenates each non-null entry's toString into one string and saves it. An empty result
     * leaves the stored history untouched. The current title and URL are also saved as the recent
     * address.
     */
    private void writeHistory(Bookmark[] entries)
    {
        StringBuffer sb = new StringBuffer();

        for (int idx = 0; idx < entries.length; idx++)
        {
            if (entries[idx] != null)
                sb.append(entries[idx].toString());
        }

        String value = sb.toString();
        if (value == null || value.length() == 0)
            return;

        SettingsStore.setHistory(value);
        SettingsStore.saveRecentAddress(title, currentEntry.url, currentEntry.isWapMode);
    }

    /**
     * Builds a static welcome page on fresh page state: an optional logo, then a tinted box with
     * network hints.
     */
    public final void showWelcome()
    {
        resetPageState();
        viewMode = 0;
        PageBuilder builder = new PageBuilder(this, null);

        // The logo image is stored under the key "img#width,height" so the image row can find it.
        Image img = BrowserUtils.loadImage("/log.png");
        if (img != null)
        {
            builder.addVerticalSpace(1);
            builder.addImage("img", img.getWidth(), img.getHeight(), true, null, "");
            builder.putImage("img#" + img.getWidth() + "," + img.getHeight(), img);
        }
        Slot slot = builder.beginSlot(0xeeeeee);
        builder.addText("  Welcome to use!", null, null, 0, 0, font);
        builder.newLine(font.getHeight() + 2);
        builder.addText(" You are currently in use in networking:", null, null, 0, 0, font);
        builder.newLine(font.getHeight() + 2);
        builder.addText("  " + (SettingsStore.useMonternet ? "MONTERNET" : "Direct Internet"), null, null, 0xFF0000, 1, font);
        builder.newLine(font.getHeight() + 2);
        builder.addText("  If you can not use the network behind, please ensure that you first launched GPRS, " +
                "Please check the WAP browser while you can cluster! " +
                "If normal. Please try to change the system set up to set up the network:", null, null, 0xffffff, 0, font);
        builder.newLine(font.getHeight() + 2);
        builder.addText("  " + (SettingsStore.useMonternet ? "Direct Internet" : "MONTERNET"), null, null, 0xFF0000, 1, font);
        builder.endSlot(slot);
        // The box is made taller than the page plus two screen heights so the tint fills the
        // screen.
        slot.setHeight(pageHeight + contentHeight * 2);
    }

    /**
     * Builds the start page. It shows the logo, the optional start content read from inputStream,
     * a login form, quick links, a search field, the history list and the traffic total, then
     * marks it as the current entry. Running out of memory while building leaves the page as far
     * as it got.
     */
    public final void showStartPage(boolean keepIndex)
    {
        try
        {
            ensureMemory(5000L);
            // Stores the page being left in the cache, unless it is the start page itself or the
            // cache is at slot 0.
            if ((rows != null) && (cacheIndex > 0) && (currentEntry == null || currentEntry.url == null || (!currentEntry.url.startsWith(BrowserUtils.startPageCommand))))
                commitPending();
            // keepIndex is true when navigate shows a cached start page; otherwise the start page
            // counts as a new page beyond the cache.
            if (!keepIndex)
                cacheIndex = cacheCount;
            resetPageState();
            viewMode = 0;
            WapPageLoader startLoader = new WapPageLoader(this, null, null, null, null, null, null, false, false, null, null, null, false);

            PageBuilder builder = new PageBuilder(this, startLoader);
            Font linkFont = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_UNDERLINED, font.getSize());

            Image img = BrowserUtils.loadImage("/log.png");
            if (img != null)
            {
                LinkElement logoLink = new LinkElement(null, "http://forum.browser.example/wap/", false, false);
                builder.addVerticalSpace(1);
                builder.addImage("img", img.getWidth(), img.getHeight(), true, logoLink, "");
                builder.addRegion(logoLink);
                builder.putImage("img#" + img.getWidth() + "," + img.getHeight(), img);
            }

            builder.addVerticalSpace(3);
            // Focus starts on item 1. The login code below may move it to the first field that
            // still needs input.
            rowIndex = 1;
            itemIndex = 1;
            if (inputStream != null)
            {
                try
                {
                    // The same stream is parsed each time the start page is shown, so it is
                    // rewound first. A stream that cannot reset is read from where it stands.
                    inputStream.reset();
                }
                catch (IOException ea)
                {
                }

                startLoader.setInput(inputStream, "");
                startLoader.renderer = builder;
                currentPageUrl = BrowserUtils.startPageCommand;
                try
                {
                    startLoader.readPackets();
                    startLoader.renderer.display();
                }
                catch (IOException eb)
                {
                    eb.printStackTrace();
                }
            }
            // Only one of the three focus assignments below can apply. itemIndex is set to the
            // list size just before a field is added, which is the index that field receives. An
            // empty name focuses the name field, a name without a password focuses the password
            // field, and both filled focuses the login button.
            if (!loginHidden)
            {
                Form2 loginForm = new Form2(BrowserUtils.startPageCommand + "_login", true, null, null, false);
                String[] credentials = SettingsStore.getLoginCredentials();
                String name = credentials[0];
                String pass = credentials[1];
                if (name == null)
                    name = "";
                builder.addText(" Users  ", null, null, 0, 0, font);
                if (name.length() == 0)
                {
                    itemIndex = pageItems.size();
                }
                builder.addTextField("name", name, 1, 150, 1024, TextField.ANY, loginForm, null, font, false);
                builder.newLine(font.getHeight());
                builder.addText(" Password ", null, null, 0, 0, font);
                if (name.length() != 0 && pass.length() == 0)
                {
                    itemIndex = pageItems.size();
                }
                builder.addTextField("pass", pass, 1, 150, 1024, TextField.PASSWORD, loginForm, null, font, false);
                builder.newLine(font.getHeight());
                if (name.length() > 0 && pass.length() > 0)
                {
                    itemIndex = pageItems.size();
                }
                builder.addButton("login", "Teng recorded", loginForm, 4, 0, null, 0, font, "login");
                LinkElement signupLink = new LinkElement(null, "ext:signup_subs", false, false);
                builder.addText(" ", null, null, 0, 0, font);
                builder.addText("Note List", null, signupLink, -1, 1, linkFont);
                builder.addRegion(signupLink);
                builder.newLine(font.getHeight());
            }
            Slot browsingSlot = builder.beginSlot(0xeeeeee);
            builder.addText("Mobile browsing", null, null, 0, 0, font);
            builder.endSlot(browsingSlot);
            // Puts the rule right under the box's bottom edge, flush with the left margin.
            builder.y = browsingSlot.y + browsingSlot.height - 1;
            builder.x = pageMarginX;
            builder.addRule(0xbbbbbb);
            LinkElement addressLink = new LinkElement(null, "ext:urlinput", false, false);

            String sign = String.valueOf('\u00bb') + " ";
            builder.addText(sign, null, null, 0, 0, font);
            builder.addText("Address", null, addressLink, -1, 1, linkFont);
            // When the login form is hidden, focus starts on the Address link instead.
            if (loginHidden)
            {
                itemIndex = pageItems.size();
            }
            builder.addRegion(addressLink);

            builder.addText(" ", null, null, 0, 0, font);
            LinkElement bookmarkLink = new LinkElement(null, "ext:fav", false, false);
            builder.addText("Bookmark", null, bookmarkLink, -1, 1, linkFont);
            builder.addRegion(bookmarkLink);
            builder.addText(" ", null, null, 0, 0, font);
            LinkElement recommendationLink = new LinkElement(null, "ext:recomm", false, false);
            builder.addText("Recommendation", null, recommendationLink, -1, 1, linkFont);
            builder.addRegion(recommendationLink);

            builder.newLine(font.getHeight());
            Form2 searchForm = new Form2(BrowserUtils.startPageCommand + "_search", true, null, null, false);
            // The field width is given in characters: the content width minus a fixed label width
            // and 15 pixels, divided by the width of a space.
            builder.addTextField("keyword", "", 1, (contentWidth - font.stringWidth("\u00a0\u641c\u7d22\u00a0") - 15) / font.charWidth(' '),
                    1024, 0, searchForm, null, font, false);

            builder.addButton("submit", "Search", searchForm, 4, 0, null, 0, font, "submit");

            builder.newLine(font.getHeight());
            builder.addVerticalSpace(6);
            Slot historySlot = builder.beginSlot(0xeeeeee);
            builder.addText("Historic visit", null, null, 0, 0, font);
            builder.endSlot(historySlot);
            builder.newLine(font.getHeight());
            builder.y = historySlot.y + historySlot.height - 1;
            builder.x = pageMarginX;
            builder.addRule(0xbbbbbb);
            // Each history link carries its slot number as "ext:hist/i" plus the entry's WAP flag.
            if (history != null)
                for (int i = 0; i < history.length; i++)
                {
                    if (history[i] != null)
                    {
                        builder.addText(sign, null, null, 0, 0, font);
                        LinkElement historyLink;
                        if (history[i].isWapMode)
                            historyLink = new LinkElement(null, "ext:hist/" + i, false, true);
                        else
                            historyLink = new LinkElement(null, "ext:hist/" + i, false, false);
                        builder.addText(history[i].title, null, historyLink, -1, 1, linkFont);
                        builder.addRegion(historyLink);

                        builder.newLine(font.getHeight());
                    }
                }

            builder.addVerticalSpace(6);
            if (!SettingsStore.trafficStatsClosed)
            {
                Slot trafficSlot = builder.beginSlot(0xeeeeee);
                builder.addText("The flow visit flux", null, null, 0, 0, font);
                builder.endSlot(trafficSlot);
                builder.newLine(font.getHeight());
                builder.y = trafficSlot.y + trafficSlot.height - 1;
                builder.x = pageMarginX;
                builder.addRule(0xbbbbbb);
                int dataSize = SettingsStore.getDataSize();
                // The stored byte count is shown in whole kilobytes; 5000 bytes shows as 4K.
                builder.addText("Total :" + (dataSize / 1024) + "K", null, null, 0xff, 0, font);
            }

            // A fresh entry marked visited gives the start page its own cache identity under the
            // start command URL.
            currentEntry = new Bookmark();
            currentEntry.visited = true;
            currentPageUrl = currentEntry.url = BrowserUtils.startPageCommand;
            currentEntry.formMethod = System.currentTimeMillis() + "";
            statusText = null;

            repaintCanvas();
        } catch (OutOfMemoryError er)
        {
        }
    }

    /**
     * Moves dir steps through the page cache (negative means back). It stores the page on screen
     * first, then shows the target: the start page is rebuilt, a snapshot without rows is
     * reloaded, and any other snapshot is restored in place.
     */
    public final synchronized void navigate(int dir)
    {
        if (cacheCount > 0 && cache != null)
        {
            flinging = false;
            flingDistance = 0;
            // a full cache drops its oldest entry when the current page is stored: the rest move down one
            int previousIndex = cacheIndex - (cacheIndex >= cacheCapacity && rows != null && rows.size() > 0 ? 1 : 0);
            commitPending();

            // When the current page was just appended, the step counts from its old position.
            // Otherwise the index already points at the shown page.
            if (cacheIndex == cacheCount)
                cacheIndex = previousIndex + dir;
            else
                cacheIndex += dir;
            // The target is clamped to the filled slots, so stepping past either end shows the
            // first or last cached page.
            if (cacheIndex >= cacheCount)
                cacheIndex = cacheCount - 1;
            if (cacheIndex < 0)
                cacheIndex = 0;
            PageData page = cache[cacheIndex];
            currentPageUrl = page.url;
            rows = page.rows;
            currentEntry = page.entry;
            if (currentPageUrl.startsWith(BrowserUtils.startPageCommand))
            {
                showStartPage(true);
            } else if (rows == null)
            {
                // A snapshot without rows had its layout dropped to free memory, so the page is
                // fetched again with its stored form data.
                if (currentEntry != null)
                    loadPage(currentEntry.url, currentEntry.formMethod, currentEntry.formEnctype, currentEntry.parameters, currentEntry.formCharset,
                            currentEntry.locked, currentEntry.visited, true, false, true, serverAddress, servletPath, currentEntry.attributes, currentEntry.isWapMode);
                else
                    loadPage(currentPageUrl, null, null, null, null, false, false, true, false, true, serverAddress, servletPath, null, false);
            } else
            {
                restoreState(page);
            }
        }
        controller.setMode(viewMode);
        controller.updateMenu(1);
    }

    /**
     * Puts a cached snapshot back on screen, including scroll, focus, menu items and view mode.
     * The old page's menu items are removed before the snapshot's items are added, so the menu
     * shows only this page's entries.
     */
    private void restoreState(PageData page)
    {
        currentPageUrl = page.url;
        rows = page.rows;
        slots = page.slots;
        currentEntry = page.entry;
        pageInfo = page.pageInfo;
        pageItems = page.pageItems;
        title = page.title;
        scrollY = page.scrollY;
        anchorMap = page.anchors;
        images = page.images;
        pageHeight = page.height;
        scrollX = page.scrollX;
        horizontalMode = page.horizontal;
        horizontalScrollMax = page.horizontalMax;
        rowIndex = page.rowIndex;
        itemIndex = page.itemIndex;
        viewMode = page.viewMode;
        buttonSettings = page.buttonSettings;
        statusText = null;
        removeMenuItems(menuItems);
        menuItems = page.menuItems;
        entryValues = page.entryValues;
        reloadFlag = page.reloadFlag;
        addMenuItems(menuItems);
        controller.setMode(viewMode);
        repaintCanvas();
    }

    /**
     * Appends the current page to the cache, but only if it has rows. When the cache is full, slot
     * 0 is dropped and the others move down one, so the newest page takes the last slot.
     */
    private void trimCache()
    {
        if (rows != null && rows.size() > 0)
        {
            // drop the oldest entry when the cache is full
            if (cacheCount >= cacheCapacity)
            {
                PageData[] newCache = new PageData[cacheCapacity];
                System.arraycopy(cache, 1, newCache, 0, cacheCapacity - 1);
                cache = newCache;
                // After the shift the count is capacity minus 1, which is the free last slot.
                cacheCount = cache.length - 1;
            }
            cache[cacheCount++] = snapshotEntry();
        }
    }

    /**
     * Captures the current page as a PageData. The start page keeps only URL, title, entry and
     * rows, since it is rebuilt from scratch when shown.
     */
    private PageData snapshotEntry()
    {
        PageData page;
        page = new PageData();
        page.entry = currentEntry;
        page.url = currentPageUrl;
        page.title = title;
        page.rows = rows;
        if (!currentPageUrl.startsWith(BrowserUtils.startPageCommand))
        {
            page.slots = slots;
            page.pageItems = pageItems;
            page.scrollY = scrollY;
            page.scrollX = scrollX;
            page.horizontal = horizontalMode;
            page.horizontalMax = horizontalScrollMax;
            page.rowIndex = rowIndex;
            page.itemIndex = itemIndex;
            page.buttonSettings = buttonSettings;
            page.anchors = anchorMap;
            page.images = images;
            page.height = pageHeight;
            page.menuItems = menuItems;
            page.entryValues = entryValues;
            page.pageInfo = pageInfo;
            page.reloadFlag = reloadFlag;
            page.viewMode = viewMode;
        }
        return page;
    }

    /**
     * Returns the newest cache slot whose entry matches the request, or -1 when the cache is null,
     * nothing matches, or the match check throws.
     */
    private int findCachedEntry(String url, String formMethod, String formEnctype, NameValue[] parameters, String formCharset, boolean staticOnly)
    {
        try
        {
            if (cache != null)
            {
                for (int idx = cache.length - 1; idx >= 0; idx--)
                {
                    if (cache[idx] != null && Bookmark.matches(cache[idx].entry, url, formMethod, formEnctype, formCharset, parameters, staticOnly))
                    {
                        return idx;
                    }
                }
                return -1;
            }
            return -1;
        } catch (Exception exc)
        {
            return -1;
        }
    }

    /**
     * Copies the page into a PageStore for saving. Scroll position is not saved directly; instead
     * the first row in view is stored, so the page can reopen at that row.
     */
    public final void saveState(PageStore ps)
    {
        ps.scrollX = scrollX;
        // the row the page is reopened at: the first one in view (rowIndex is where the last paint stopped)
        int first = 0;
        // Skips rows whose bottom is at or above scrollY. Rows with tops 0, 20 and 40, each 20
        // high, and scrollY 25 give row 1. The last row is never skipped.
        while (first < rows.size() - 1 && ((Component) rows.elementAt(first)).y + ((Component) rows.elementAt(first)).getPreferredHeight() <= scrollY)
            first++;
        ps.rowIndex = first;
        ps.itemIndex = itemIndex;
        ps.maxLineWidth = contentWidth;
        ps.pad = font.getHeight();
        ps.horizontalMode = horizontalMode;
        ps.links = pageItems;
        ps.menuItems = menuItems;
        ps.items = rows;
        ps.markers = slots;
        ps.properties = entryValues;
        ps.title = title;
        ps.viewMode = viewMode;
        ps.baseUrl = currentPageUrl;
    }

    /**
     * Shows a page restored from a PageStore as a new page beyond the cache. The page on screen is
     * stored first when it was visited and not marked for reload. The restored page has no history
     * entry, so both current and pending entries are cleared.
     */
    public final void loadState(PageStore ps)
    {
        if ((rows != null) && (cacheIndex > 0) && (!reloadFlag) && currentEntry != null && currentEntry.visited)
            commitPending();
        cacheIndex = cacheCount;
        scrollX = ps.scrollX;
        scrollY = ps.scrollY;
        rowIndex = ps.rowIndex;
        itemIndex = ps.itemIndex;
        pageHeight = ps.totalHeight;
        // A short page gets a height of two screens plus two lines: 320 pixels tall with a
        // 16-pixel font gives 672.
        if (pageHeight < canvasHeight)
            pageHeight = ((2 * canvasHeight) + (2 * font.getHeight()));
        horizontalMode = ps.horizontalMode;
        pageItems = ps.links;
        menuItems = ps.menuItems;
        rows = ps.items;
        entryValues = ps.properties;
        title = ps.title;
        slots = ps.markers;
        statusText = null;
        currentPageUrl = ps.baseUrl;

        addMenuItems(menuItems);
        currentEntry = null;
        pendingEntry = null;
        viewMode = ps.viewMode;
    }

    /**
     * Reallocates the cache with size slots and drops every stored page. A size of 0 or less keeps
     * the old array but still empties the counters.
     */
    public final synchronized void setCacheSize(int size)
    {
        if (size > 0)
        {
            cacheCapacity = size;
            releaseCache(false, true);
            cache = new PageData[size];
        }
        cacheIndex = 0;
        cacheCount = 0;
    }

    /**
     * With partialOnly false, every snapshot is reset and removed and the counters are zeroed.
     * With partialOnly true, snapshots stay but their caches are cleared: dropAll clears all of
     * them, otherwise clearing stops after the first snapshot that still has rows.
     */
    public final synchronized void releaseCache(boolean partialOnly, boolean dropAll)
    {
        if (cache != null)
            for (int idx = 0; idx < cache.length; idx++)
            {
                if (cache[idx] != null)
                {
                    if (partialOnly)
                    {
                        if (cache[idx].rows != null && !dropAll)
                        {
                            cache[idx].clearCaches();
                            break;
                        }
                        cache[idx].clearCaches();
                    } else
                    {
                        cache[idx].reset();
                        cache[idx] = null;
                    }
                }
            }
        if (!partialOnly)
        {
            cacheCount = 0;
            cacheIndex = 0;
        }
    }

    /**
     * Sets up the font, full-screen mode and the locale and encoding from the platform properties.
     */
    public final void initDeviceInfo()
    {
        deviceInfo = BrowserUtils.getVersion();
        setFullScreenMode(fullScreen);
        atEnd = true;
        font = Font.getDefaultFont();

        horizontalMode = false;

        locale = System.getProperty("microedition.locale");
        encoding = System.getProperty("microedition.encoding");
        // A 5-character locale gets its language added as a lower-weight choice, so "en-US"
        // becomes "en-US, en;q=0.5", the Accept-Language format.
        if (locale != null && locale.length() == 5)
        {
            locale += ", " + locale.substring(0, 2) + ";q=0.5";
        }
    }

    /**
     * Makes sure free memory exceeds the reserve plus min, escalating step by step. First it
     * collects garbage, then it clears caches of the first cached page with rows, then of all
     * cached pages. After that it asks the other window to free memory, and finally it throws
     * OutOfMemoryError.
     */
    public final void ensureMemory(long min)
    {
        long free;
        if ((free = Runtime.getRuntime().freeMemory()) <= SettingsStore.memoryReserve + min)
        {
            System.gc();
            if ((free = Runtime.getRuntime().freeMemory()) < SettingsStore.memoryReserve + min)
            {
                releaseCache(true, false);
                // A further collection runs here only when at least 1800 bytes were free.
                if (free >= 1800L)
                    System.gc();
                if (Runtime.getRuntime().freeMemory() < SettingsStore.memoryReserve + min)
                {
                    releaseCache(true, true);
                    System.gc();
                    if (Runtime.getRuntime().freeMemory() < SettingsStore.memoryReserve + min)
                    {
                        // let the other window give up its cache as well
                        if (this == controller.currentPage)
                        {
                            if (controller.firstWindow == this && controller.secondWindow != null)
                            {
                                controller.secondWindow.ensureMemory(min);
                            } else if (controller.firstWindow != null)
                            {
                                controller.firstWindow.ensureMemory(min);
                            }
                        }
                        if (Runtime.getRuntime().freeMemory() < SettingsStore.memoryReserve + min)
                            throw new OutOfMemoryError();
                    }
                }
            }
        }
    }

    /**
     * Moves focus one item down or up and scrolls when the next item is off screen. Without items,
     * or at the last/first item, it scrolls by two lines instead. Index errors from items that
     * point past the rows are swallowed.
     */
    public final void moveFocus(boolean isDown)
    {
        try
        {
            if (isDown)
            {
                if (pageItems != null && itemIndex < pageItems.size() - 1)
                {
                    Screen item;
                    Component row;
                    // The loop stops one before the next item whose last row has a size, so
                    // zero-sized items are skipped. If none is found, idx reaches the last index
                    // and focus stays put.
                    int idx = itemIndex;
                    // skip items that have no visible size
                    while (idx < pageItems.size() - 1)
                    {
                        item = (Screen) pageItems.elementAt(++idx);
                        row = (Component) rows.elementAt(item.getStartRow() + item.getRowCount() - 1);
                        if (row.getPreferredHeight() != 0 || row.getWidth() != 0)
                        {
                            idx--;
                            break;
                        }
                    }
                    if (idx >= pageItems.size() - 1)
                        return;
                    itemIndex = idx;
                    item = (Screen) pageItems.elementAt(itemIndex);
                    row = (Component) rows.elementAt(item.getStartRow() + item.getRowCount() - 1);
                    // If the current item ends above the last line of the view, focus moves to the
                    // next item, with a two-line scroll when that item starts below the view.
                    if ((row.y + row.getPreferredHeight()) < (scrollY + contentHeight - font.getHeight()))
                    {
                        itemIndex++;
                        if (((Component) rows.elementAt(((Screen) pageItems.elementAt(itemIndex)).getStartRow())).y >= scrollY + contentHeight && !atEnd)
                        {
                            lineDown();
                        }
                        if (itemIndex >= pageItems.size())
                            itemIndex = pageItems.size() - 1;
                        repaintCanvas();
                        return;
                    }
                    // Otherwise the focus still moves if the next item starts inside the view.
                    if (((Component) rows.elementAt(((Screen) pageItems.elementAt(itemIndex + 1)).getStartRow())).y < scrollY + contentHeight)
                    {
                        itemIndex++;
                        if (itemIndex >= pageItems.size())
                            itemIndex = pageItems.size() - 1;
                        repaintCanvas();
                        return;
                    }
                    // An item that runs past the last line is scrolled into view by two lines
                    // before focus leaves it.
                    if ((row.y + row.getPreferredHeight()) > (scrollY + contentHeight - font.getHeight()))
                    {
                        lineDown();
                        repaintCanvas();
                        return;
                    }
                    if (!atEnd)
                    {
                        pageDown();
                        repaintCanvas();
                    }
                    return;
                }
                if (!atEnd)
                {
                    lineDown();
                    repaintCanvas();
                }
                return;
            }
            // Moving up: when the focused item starts in view, focus goes to the previous item
            // that has a size, or stays if none exists. When it starts above the view, the page
            // only scrolls up two lines.
            if (pageItems != null && itemIndex > 0 && itemIndex < pageItems.size())
            {
                if (((Component) rows.elementAt(((Screen) pageItems.elementAt(itemIndex)).getStartRow())).y >= scrollY)
                {
                    Screen item;
                    Component row;
                    int idx = itemIndex;
                    while (idx > 0)
                    {
                        item = (Screen) pageItems.elementAt(--idx);
                        row = (Component) rows.elementAt(item.getStartRow() + item.getRowCount() - 1);
                        if (row.getPreferredHeight() != 0 || row.getWidth() != 0)
                        {
                            // idx ends one past the sized item found, so the pre-decrement below
                            // selects it.
                            idx++;
                            break;
                        }
                    }
                    if (idx == 0)
                    {
                        return;
                    }
                    itemIndex = idx;
                    item = (Screen) pageItems.elementAt(--itemIndex);
                    row = (Component) rows.elementAt(item.getStartRow() + item.getRowCount() - 1);
                    // If that item is above the view, the page scrolls up two lines, and focus
                    // returns to the old item when the new one is still not visible.
                    if ((row.y + row.getPreferredHeight()) <= scrollY && scrollY > 0)
                    {
                        lineUp();
                        if ((row.y + row.getPreferredHeight()) <= scrollY)
                            itemIndex++;
                    }
                } else
                {
                    lineUp();
                }
                repaintCanvas();
                return;
            }
            if (scrollY > 0)
            {
                lineUp();
                repaintCanvas();
            }
        } catch (ArrayIndexOutOfBoundsException e)
        {
        }
    }

    /**
     * Scrolls one screen minus one font line, so a line stays visible across the jump. A 280-pixel
     * view with a 16-pixel font and no bottom bar moves 264 pixels.
     */
    private void pageDown()
    {
        scrollY += (contentHeight - (bottomBarHeight) - font.getHeight());
    }

    private void pageUp()
    {
        scrollY -= (contentHeight - (bottomBarHeight) - font.getHeight());
        if (scrollY < 0)
            scrollY = 0;
    }

    /**
     * Scrolls two font lines. Going past the page height clamps to one line above the end.
     */
    private void lineDown()
    {
        scrollY += (font.getHeight() * 2);
        if (scrollY > pageHeight)
            scrollY = pageHeight - font.getHeight();
    }

    private void lineUp()
    {
        scrollY -= (font.getHeight() * 2);
        if (scrollY < 0)
            scrollY = 0;
    }

    /**
     * Jumps to the top and resets row, item and focus to the start.
     */
    public final void scrollTop()
    {
        if (scrollY != 0)
        {
            scrollY = 0;
            rowIndex = 0;
            itemIndex = 0;
            refocusPending = true;
            repaintCanvas();
        }
    }

    /**
     * Puts the last screen of the page in view, or the top when the page is shorter than the view.
     */
    public final void scrollBottom()
    {
        scrollY = pageHeight - (contentHeight);
        if (scrollY < 0)
            scrollY = 0;
        refocusPending = true;
        repaintCanvas();
    }

    /**
     * Scrolls by delta pixels, clamped to 0 and pageHeight, and asks the next paint to refocus. A
     * delta that changes nothing causes no repaint.
     */
    public final void scrollBy(int delta)
    {
        if (scrollY + delta <= 0)
        {
            if (scrollY != 0)
            {
                scrollY = 0;
                refocusPending = true;
                repaintCanvas();
            }
        } else if (scrollY + delta >= pageHeight)
        {
            if (scrollY != pageHeight)
            {
                scrollY = pageHeight;
                refocusPending = true;
                repaintCanvas();
            }
        } else if (delta != 0)
        {
            scrollY += delta;
            refocusPending = true;
            repaintCanvas();
        }
    }

    /**
     * Scrolls one screen down or up. With smooth scrolling, only the first quarter moves here and
     * renderContent moves the rest over later paints. A second fling while one runs adds another
     * screen to the remaining distance.
     */
    public final void startFling(boolean down)
    {
        if (SettingsStore.smoothScroll)
        {
            flingSlowed = false;
            if (!flinging)
            {
                flingDistance = contentHeight - bottomBarHeight;
            } else
            {
                flingDistance += contentHeight - bottomBarHeight;
            }

            // For a 280-pixel view the first step is 70 pixels, leaving 210 for later paints.
            flingStep = flingDistance / 4;
            // A downward fling that would pass the page end does not start.
            if (down && flingDistance + scrollY >= pageHeight)
            {
                return;
            }
            if (down)
            {
                scrollY += flingStep;
            } else
            {
                scrollY -= flingStep;
            }
            flingDistance -= flingStep;
            // Moving above the top, or having nothing left to move, puts the page at the top.
            if ((scrollY < 0) || (flingDistance <= 0))
            {
                scrollY = 0;
                refocusPending = true;
            }
            flingDown = down;
            flinging = true;
            repaintCanvas();
        } else
        {
            // Without smooth scrolling, one page step is taken at once, and only while there is
            // room in that direction.
            if (down)
            {
                if (scrollY + contentHeight <= pageHeight)
                {
                    pageDown();
                    refocusPending = true;
                    repaintCanvas();
                }
            } else
            {
                if (scrollY > 0)
                {
                    pageUp();
                    refocusPending = true;
                    repaintCanvas();
                }
            }
        }
    }

    /**
     * Scrolls sideways by dx in horizontal mode, clamped to 0 and to horizontalScrollMax minus
     * contentWidth. With a 400-pixel page and 236-pixel view the limit is 164. A page no wider
     * than the view does not move right.
     */
    public final void scrollHorizontal(int dx)
    {
        if (horizontalMode)
        {
            if (scrollX + dx <= 0)
            {
                scrollX = 0;
            } else if (horizontalScrollMax > 0 && ((scrollX + dx >= horizontalScrollMax - contentWidth)))
            {
                if (horizontalScrollMax > contentWidth)
                {
                    scrollX = (horizontalScrollMax - contentWidth);
                }
            } else
                scrollX += dx;
            repaintCanvas();
        }
    }

    /**
     * Opens or follows the focused item by calling its show with a zero offset.
     */
    public final void activateItem()
    {
        try
        {
            if (pageItems != null)
                if (itemIndex >= 0 && itemIndex < pageItems.size())
                {
                    ((Screen) pageItems.elementAt(itemIndex)).show(this, BrowserController.display, this, 0, 0, false);
                    repaintCanvas();
                }
        } catch (ArrayIndexOutOfBoundsException e)
        {
        }
    }

    /**
     * The canvas minus both bars: 320 pixels with a 16-pixel font and bars of 19 and 21 gives 280.
     */
    public final void computeContentHeight()
    {
        contentHeight = ((canvasHeight - bottomBarHeight) - topBarHeight);
    }

    public final void computeBottomBar()
    {
        if (!SettingsStore.fullScreen)
            bottomBarHeight = (font.getHeight() + 3);
        else
            bottomBarHeight = 0;
    }

    public final void computeTopBar()
    {
        if (!SettingsStore.fullScreen)
            topBarHeight = (font.getHeight() + 5);
        else
            topBarHeight = 0;
        contentTop = topBarHeight;
        // Also sets the line margin, so computeTopBar must run before rows are laid out.
        pageMarginX = 2;
    }

    /**
     * Creates the soft-key menu below the page area, or moves the existing one there after a
     * layout change.
     */
    public final void createMenu()
    {
        menuButtonWidth = font.stringWidth("Menu") + 7;
        if (menu == null)
            menu = new ListMenu(this, 0, (contentHeight + topBarHeight), menuButtonWidth, bottomBarHeight);
        else
            menu.top = (contentHeight + topBarHeight);
        menu.setFont(font);
    }

    public final void relayout()
    {
        layout(false);
    }

    /**
     * Recomputes the whole layout. The order matters: both bar heights feed contentHeight, and the
     * menu is placed using contentHeight.
     */
    public final void layout(boolean preserveCanvas)
    {
        if (!preserveCanvas || canvasWidth <= 0 || canvasHeight <= 0)
        {
            canvasWidth = getWidth();
            canvasHeight = getHeight();
        }
        computeBottomBar();
        computeTopBar();
        computeContentHeight();
        computeScrollbarX();
        createMenu();
    }

    public final void computeScrollbarX()
    {
        contentWidth = (canvasWidth - SettingsStore.rollWidth);
    }

    /**
     * Paints a frame and advances a running fling by one step. The first call runs the layout.
     * Index and memory errors during painting are swallowed so the canvas keeps drawing.
     */
    public final void renderContent(Graphics g)
    {
        try
        {
            if (!initialized)
            {
                initialized = true;
                relayout();
            }
            paintContent(g);
            if (flinging && flingDistance > 0)
            {
                // slow down for the last steps of the fling
                if (flingDistance - flingStep - 15 <= 0 && !flingSlowed)
                {
                    flingStep = flingDistance - 3;
                    flingSlowed = true;
                }
                if (flingDown)
                {
                    // The last step takes exactly what is left and ends the fling.
                    if (flingDistance - flingStep <= 0 || flingStep <= 0)
                    {
                        flingStep = flingDistance;
                        refocusPending = true;
                        flinging = false;
                    }

                    scrollY += flingStep;
                    int lastStep = flingStep;
                    flingDistance -= flingStep;
                    if (flingSlowed)
                    {
                        flingStep = 1;
                    }
                    // A fling that reaches the last screen stops and undoes its last step.
                    if (scrollY >= (pageHeight - contentHeight))
                    {
                        flinging = false;
                        refocusPending = true;
                        scrollY -= lastStep;
                    }
                    repaintCanvas();
                } else
                {
                    // Upward, the final step likewise takes what is left, and the fling ends when
                    // it passes the top.
                    if (flingDistance - flingStep <= 0 || flingStep <= 0)
                    {
                        flingStep = flingDistance;
                        refocusPending = true;
                    }
                    scrollY -= flingStep;
                    flingDistance -= flingStep;
                    if (flingSlowed)
                    {
                        flingStep = 1;
                    }
                    if (scrollY < 0)
                    {
                        refocusPending = true;
                        scrollY = 0;
                        flinging = false;
                        flingDistance = 0;
                    }

                    repaintCanvas();
                }
            } else
            {
                flinging = false;
                flingSlowed = false;
                flingDistance = 0;
            }
        } catch (ArrayIndexOutOfBoundsException | OutOfMemoryError ex)
        {
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        repaintState = 3;
    }

    private void paintBackground(Graphics g)
    {
        g.setColor(SettingsStore.backColor);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Paints a full frame, or only the bars and menu when repaintState is 1 (a progress update).
     * The status bar goes on top whenever there is status text.
     */
    private void paintContent(Graphics g)
    {
        if (repaintState != 1)
        {
            paintBackground(g);
            try
            {
                paintRows(g);
            } catch (Exception exc)
            {
                exc.printStackTrace();
            }
            paintTopBar(g);
            paintBottomBar(g);
            if (menu != null)
            {
                menu.paint(g);
            }
            if (!horizontalMode)
                paintScrollbar(g);
            else
                paintHorizontal(g);
        } else
        {
            paintTopBar(g);
            paintBottomBar(g);
            if (menu != null)
            {
                menu.paint(g);
            }
        }
        if (this.statusText != null)
        {
            paintStatusBar(g);
        }
        repaintState = 3;
    }

    /**
     * In horizontal mode, draws arrow marks in the page's lower-left corner. An arrow is drawn for
     * each direction the page can still scroll: right, left, up and down. Sizes scale with an
     * eighth of the canvas width.
     */
    private void paintHorizontal(Graphics g)
    {
        OffsetGraphics og = new OffsetGraphics(g);
        og.translate(-scrollX, topBarHeight - scrollY);
        og.clipRect(scrollX, scrollY, canvasWidth, canvasHeight);
        int r = canvasWidth / 8;
        if ((scrollX + canvasWidth) < horizontalScrollMax)
        {
            int x1 = scrollX + r + 1;
            int y1 = scrollY + contentHeight - r / 2 - 1;
            int x2 = x1 - r / 4 + 1;
            og.drawShadowedEdge(x1, x2, x2, y1 - r / 4 + 1, y1 + r / 4 - 1, y1, 1, 1, 0xffff);
        }
        if (scrollX > 0)
        {
            int x1 = scrollX + 1;
            int y1 = scrollY + contentHeight - r / 2 - 1;
            int x2 = x1 + r / 4 - 1;
            og.drawShadowedEdge(x1, x2, x2, y1 - r / 4 + 1, y1 + r / 4 - 1, y1, -1, 1, 0xffff);
        }
        if (scrollY > 0)
        {
            int x1 = scrollX + 1 + r / 2;
            int y1 = scrollY + contentHeight - r - 2;
            int x2 = x1 + r / 4 - 1;
            int y2 = y1 + r / 4 - 1;
            og.drawShadowedEdge(x1, x2, x1 - r / 4 + 1, y2, y2, y1, 1, 2, 0xffff);
        }
        if (scrollY + contentHeight < pageHeight)
        {
            int x1 = scrollX + 1 + r / 2;
            int y1 = scrollY + contentHeight - 1;
            int x2 = x1 + r / 4 - 1;
            int y2 = y1 - r / 4 + 1;
            og.drawShadowedEdge(x1, x2, x1 - r / 4 + 1, y2, y2, y1, -1, 2, 0xffff);
        }
    }

    /**
     * Paints the background boxes and then the rows that reach into the view. Focus highlighting
     * and item decorations are drawn along the way. rowIndex and atEnd are updated for the input
     * code.
     */
    private void paintRows(Graphics g)
    {
        OffsetGraphics og;
        og = new OffsetGraphics(g);
        og.translate(-scrollX, topBarHeight - scrollY);
        g.setClip(0, topBarHeight, contentWidth, contentHeight);
        og.setStrokeStyle(Graphics.SOLID);

        if (g.getClipY() < canvasHeight && rows != null && !rows.isEmpty() && rows.size() > 0)
        {
            boolean found = false;
            boolean scanForward = false;
            boolean stop = false;
            if (rowIndex >= rows.size())
                rowIndex = rows.size() - 1;
            // find the first row that reaches into the visible area
            while (rowIndex >= 0 && rowIndex < rows.size())
            {
                Component candidate = (Component) rows.elementAt(rowIndex);
                if (scanForward)
                {
                    if (candidate.y + candidate.getPreferredHeight() > scrollY)
                    {
                        break;
                    }
                } else if (candidate.y <= scrollY && candidate.y + candidate.getPreferredHeight() > scrollY)
                {
                    found = true;
                } else if (found)
                {
                    if (candidate.x == 0 || candidate.x == 2)
                    {
                        scanForward = true;
                        continue;
                    }
                } else if (candidate.y + candidate.getPreferredHeight() <= scrollY)
                {
                    if (anchorJump)
                    {
                        stop = true;
                        rowIndex++;
                        continue;
                    }
                    found = true;
                    if (candidate.x == 0 || candidate.x == 2)
                    {
                        scanForward = true;
                        continue;
                    }
                }
                if (scanForward)
                {
                    rowIndex++;
                    continue;
                }
                if (stop)
                {
                    break;
                }
                rowIndex--;
            }
            anchorJump = false;
            if (rowIndex < 0)
                rowIndex = 0;
            else if (rowIndex >= rows.size())
                rowIndex = rows.size() - 1;

            // refocusPending makes the first item in view the focused one.
            int current = findCurrentItem();
            if (refocusPending)
            {
                itemIndex = current;
                refocusPending = false;
            }
            Screen item = null;
            Screen focusedItem = null;
            if (pageItems != null && pageItems.size() > 0)
            {
                focusedItem = (Screen) pageItems.elementAt(itemIndex);
                item = (Screen) pageItems.elementAt(current);
            }

            Component row = null;
            boolean pastBottom = false;
            // Box painting starts at the box that holds the first visible row, so boxes wholly
            // above the view are skipped.
            if (slots != null)
            {
                int start = 0;
                try
                {
                    row = (Component) rows.elementAt(rowIndex);
                    start = slots.indexOf(row.parent);
                } catch (Exception ex)
                {
                }
                if (start < 0)
                    start = 0;

                for (; start < slots.size() && (row = (Component) slots.elementAt(start)).y < topBarHeight + scrollY + contentHeight; start++)
                {
                    if (row.y + row.getPreferredHeight() >= scrollY && row.y < scrollY + contentHeight)
                        row.paint(og, false, 0);
                }
            }
            // Rows are painted until a second row below the view starts a line. Rows sharing the
            // last visible line are still considered.
            while (rowIndex < rows.size() && rows.size() > 0)
            {
                if ((row = (Component) rows.elementAt(rowIndex)).y >= topBarHeight + scrollY + contentHeight)
                {
                    if (pastBottom && row.x == pageMarginX)
                    {
                        break;
                    }
                    pastBottom = true;
                } else
                {
                    // On a white page no box colour is looked up; otherwise the row is told the
                    // colour of the box behind it.
                    int back = SettingsStore.backColor == 0xffffff ? 0xffffff : rowBackground(row, rowIndex);
                    // A row is highlighted when it lies inside the focused item and the current
                    // item is not a Bubble.
                    row.paint(og, focusedItem != null && focusedItem.getStartRow() <= rowIndex && rowIndex < focusedItem.getStartRow() + focusedItem.getRowCount()
                            && item != null && !(item instanceof Bubble), back);
                    // Each item whose rows end at this row draws its decoration, and the scan
                    // moves on to the next item.
                    while (item != null && item.getStartRow() <= rowIndex
                            && (item.getRowCount() > 1 ? rowIndex == item.getStartRow() + item.getRowCount() : rowIndex <= item.getStartRow() + item.getRowCount()))
                    {
                        item.draw(og, rows, itemIndex == current);
                        if (current < pageItems.size() - 1)
                        {
                            item = (Screen) pageItems.elementAt(++current);
                            continue;
                        }
                        item = null;
                    }
                }
                rowIndex++;
            }
            // The end counts as reached when there are no rows, or when the last row was passed
            // and ends inside the view.
            atEnd = row == null || rowIndex >= rows.size() && row.y + row.getPreferredHeight() <= scrollY + contentHeight;
            if (scrollY <= 0 && scrollX <= 0)
                return;
            og.translate(scrollX, scrollY);
        }
    }

    /**
     * Returns the colour behind row f. This is the colour of a box that covers the row's top by at
     * least half a font height and is taller than half the row. Other rows on the same line can
     * supply the colour too, and the first row after the line is used only when nothing was found
     * yet.
     */
    private int rowBackground(Component f, int from)
    {
        int top = f.y;
        int color = SettingsStore.backColor;
        if (f.parent != null && f.parent.y <= top && f.parent.y + f.parent.height > top + font.getHeight() / 2
                && f.parent.height > f.getPreferredHeight() / 2)
        {
            color = f.parent.color;
        }

        // rows on the same line may lie on a coloured box as well
        int nextIndex = from + 1;
        while (nextIndex < rows.size())
        {
            Component next = (Component) rows.elementAt(nextIndex);
            if (next.y + next.getPreferredHeight() > top && next.y < top + f.getPreferredHeight())
            {
                if (next.parent != null && next.parent.y <= top && next.parent.y + next.parent.height > top + font.getHeight() / 2
                        && next.parent.height > f.getPreferredHeight() / 2)
                {
                    color = next.parent.color;
                }
                nextIndex++;
                continue;
            }
            if (next.parent != null && next.parent.y <= top && next.parent.y + next.parent.height > top + font.getHeight() / 2
                    && next.parent.height > f.getPreferredHeight() / 2 && color == SettingsStore.backColor)
            {
                color = next.parent.color;
            }
            break;
        }
        return color;
    }

    /**
     * Finds the item that holds rowIndex, starting from itemIndex. It steps toward rowIndex in the
     * direction set by whether the first item starts before it. An item spanning several rows
     * matches any of them. At the list ends, or when the direction reverses, it returns the
     * nearest item.
     */
    private int findCurrentItem()
    {
        int res = itemIndex;
        if (pageItems != null && pageItems.size() > 0 && rowIndex < rows.size())
        {
            try
            {
                boolean direction = ((Screen) pageItems.elementAt(res)).getStartRow() < rowIndex;
                Screen item;
                int start;

                while ((start = (item = (Screen) pageItems.elementAt(res)).getStartRow()) != rowIndex)
                {
                    if (start < rowIndex)
                    {
                        for (int idx = 1; idx < item.getRowCount(); idx++)
                        {
                            start++;
                            if (start == rowIndex)
                                return res;
                        }
                        if (!direction)
                        {
                            if (res < pageItems.size() - 1)
                                res++;
                            return res;
                        }
                        if (res >= pageItems.size() - 1)
                            return res;
                        res++;
                        continue;
                    }
                    if (direction || res <= 0)
                        return res;
                    res--;
                }
                return res;
            } catch (Exception outOfBounds)
            {
            }
        }
        return res;
    }

    /**
     * In windowed mode, draws the top bar: edge lines, the clock, a 1/2 window switcher when two
     * windows exist, and the title clipped before the clock.
     */
    private void paintTopBar(Graphics g)
    {
        if (!SettingsStore.fullScreen)
        {
            g.setClip(0, 0, canvasWidth, topBarHeight + (6));
            g.setStrokeStyle(Graphics.SOLID);
            int y = topBarHeight - (5);
            BrowserUtils.drawShadowLines(BrowserController.colors[0], g, null, 0, canvasWidth, 0, y);
            for (int i = 0; i < barColors.length; i++)
            {
                g.setColor(barColors[i]);
                g.drawLine(0, y + i, canvasWidth, y + i);
            }

            g.setColor(0xffffff);
            g.setFont(font);
            String time = BrowserUtils.formatTime(0, SettingsStore.timeOffset);
            int width = 0;
            // window switcher showing which of the two windows is active
            if (controller.firstWindow != null && controller.secondWindow != null)
            {
                int width1 = font.stringWidth("1");
                int width2 = font.stringWidth("2");
                width = width1 + width2 + 9;
                y = y - 1;
                g.drawRect(canvasWidth - width, 0, width, y);
                g.drawRect(canvasWidth - width, 0, width1 + 4, y);
                g.setColor(0xdddddd);
                // The active window's number is drawn dark on a light box; the other number is
                // white.
                if (this != controller.firstWindow && controller.firstWindow != null)
                {
                    g.fillRect(canvasWidth - width2 - 5, 0, width2 + 5, y);
                    g.setColor(0x0);
                    g.drawString("2", canvasWidth - width2 - 3, 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString("1", canvasWidth - width + 2, 1, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    g.fillRect(canvasWidth - width + 1, 1, width1 + 4, y);
                    g.setColor(0);
                    g.drawString("1", canvasWidth - width + 2, 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString("2", canvasWidth - width2 - 3, 1, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0);
                g.drawRect(canvasWidth - width + 1, 1, width - 2, y - 2);
            }
            g.setColor(BrowserController.colors[22]);
            width += font.stringWidth(time);
            g.drawString(time, canvasWidth - width - 2, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, canvasWidth - width - 5, bottomBarHeight);
            g.drawString((title == null ? "PocketWeb5(RC4)" : title), 2, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void showNotify()
    {
        repaintCanvas();
    }

    /**
     * Shows load progress by redrawing only the status strip. That is the bottom of the canvas in
     * full-screen mode, or the bottom bar otherwise.
     */
    public final void showProgress(int percent, String text)
    {
        progressPercent = percent;
        statusText = text;
        repaintState = 1;

        int statusHeight = font.getHeight() + (2);

        if (bottomBarHeight == 0)
        {
            repaintRegion2(0, (canvasHeight - statusHeight - 2),
                    canvasWidth, statusHeight + 4);
            return;
        }
        repaintRegion2(0, (contentHeight + topBarHeight),
                canvasWidth, bottomBarHeight);
    }

    public final void setStatus(String text)
    {
        statusText = text;
        progressPercent = 0;
        repaintCanvas();
    }

    /**
     * Draws the bottom bar's fill and its top edge lines, using the first three bar colours.
     */
    private void paintBottomBar(Graphics g)
    {
        g.setClip(0, contentTop + (contentHeight - 2), canvasWidth, bottomBarHeight + 2);

        g.setStrokeStyle(Graphics.SOLID);
        BrowserUtils.drawShadowLines(BrowserController.colors[0], g, null, 0, canvasWidth, contentHeight + topBarHeight + 2, bottomBarHeight - 2);
        for (int i = 0; i < barColors.length - 2; i++)
        {
            g.setColor(barColors[i]);
            g.drawLine(0, (topBarHeight + contentHeight - i) + 2, canvasWidth, (topBarHeight + contentHeight - i) + 2);
        }
    }

    /**
     * Draws the status strip along the bottom of the canvas, with a progress fill and the status
     * text. In full-screen mode the Stop soft key is drawn at its right end.
     */
    private void paintStatusBar(Graphics g)
    {
        int barWidth = canvasWidth;
        if (!SettingsStore.fullScreen)
            barWidth -= menuButtonWidth;
        Font save = g.getFont();
        g.setFont(font);
        int statusHeight = font.getHeight() + (2);
        int top = canvasHeight - statusHeight + 2;
        g.setClip(0, top - 2, barWidth, statusHeight + 4);
        g.setColor(0xdddddd);
        g.fillRect(0, top, barWidth, statusHeight);
        g.setColor(0);
        g.drawRect(0, top - 1, barWidth, statusHeight + 2);
        for (int idx = 0; idx < 3; idx++)
        {
            g.setColor(barColors[(idx + 1)]);
            g.drawLine(barWidth - idx, top, barWidth - idx, top + statusHeight - 1);
        }
        // The fill is a share of the bar width: 45 percent of 240 pixels is 108.
        int progressWidth = (barWidth * progressPercent) / 100;
        if (progressWidth > barWidth)
            progressWidth = barWidth;
        g.setClip(0, top, progressWidth + 5, statusHeight);
        BrowserUtils.drawShadowLines(BrowserController.colors[2], g, null, 0, progressWidth - 1, top, statusHeight - 1);
        if (progressWidth + 3 <= barWidth)
        {
            for (int idx = 0; idx < 3; idx++)
            {
                g.setColor(barColors[(idx + 1)]);
                g.drawLine(progressWidth + idx, top, progressWidth + idx, top + statusHeight - 1);
            }
        }
        g.setColor(BrowserController.colors[3]);
        if (statusText != null && statusText.length() > 0)
        {
            // the text is drawn twice so it changes colour where the progress ends
            g.drawString(statusText, 1, top, Graphics.TOP | Graphics.LEFT);
            // Clipping to the unfilled part lets the second pass recolour the text there.
            g.setClip(progressWidth, top, barWidth - progressWidth + 1, statusHeight);
            g.setColor(BrowserController.colors[4]);
            g.drawString(statusText, 1, top, Graphics.TOP | Graphics.LEFT);
        }

        DataEntry rightItem = null;
        if (menu != null)
            rightItem = menu.rightItem;
        if (rightItem != null && SettingsStore.fullScreen && rightItem.name.equals(controller.stopItem.name))
        {
            int x = barWidth - menuButtonWidth;
            int bottomBarColor = BrowserController.colors[0];
            int one = 0x060606;
            g.setClip(x, top, menuButtonWidth, statusHeight + 4);
            // Each line of the button background is a fixed step brighter than the one above it.
            for (int i = statusHeight + (6); i > -2; i--)
            {
                g.setColor(bottomBarColor + one * i);
                g.drawLine(x, top + i, canvasWidth, top + i);
            }
            g.setColor(0xffffff);
            g.setClip(x, top - 1, menuButtonWidth, statusHeight + 4);
            g.drawString(menu.rightItem.name, x + 3, top - 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(save);
    }

    /**
     * Returns the target of the focused link. A link starting with '#' is resolved against the
     * current page, replacing any fragment there, so "page#old" with "#new" gives "page#new". A
     * cast or text error returns the current page URL.
     */
    public final String getCurrentUrl()
    {
        String url = null;
        if (pageItems != null)
        {
            try
            {
                if (itemIndex >= 0 && itemIndex < pageItems.size())
                {
                    url = ((LinkElement) pageItems.elementAt(itemIndex)).getTextAt(this, 0, 0);

                    if (url.length() > 0)
                    {
                        char ch = url.charAt(0);
                        if (ch == '#')
                        {
                            lastUrl = null;
                            int pos = currentPageUrl.indexOf('#');
                            if (pos != -1)
                            {
                                url = currentPageUrl.substring(0, pos) + url;
                            } else
                            {
                                url = currentPageUrl + url;
                            }
                        }
                    }
                }
            } catch (Exception exc)
            {
                url = currentPageUrl;
            }
        }
        return url;
    }

    /**
     * Returns the image source under the focused item, with a "fullimg" prefix replaced by "http".
     * It returns null when the item is not over an image row.
     */
    public final String getImageUrl()
    {
        String url = null;
        if (pageItems != null && rows != null)
        {
            if (itemIndex >= 0 && itemIndex < pageItems.size())
            {
                try
                {
                    int index = ((LinkElement) pageItems.elementAt(itemIndex)).startRow;
                    url = ((ImageRef) rows.elementAt(index)).src;
                    if (url.startsWith("fullimg"))
                    {
                        url = "http" + url.substring("fullimg".length());
                    }

                } catch (Exception exc)
                {
                }
            }
        }
        return url;
    }

    /**
     * Draws the vertical scrollbar when it has a width and the page is taller than the view. The
     * page length is the larger of pageHeight and the bottom of the last row.
     */
    private void paintScrollbar(Graphics g)
    {
        if (SettingsStore.rollWidth > 0)
        {
            int realShowHeight = 0;
            try
            {
                if ((rows.size() - 1 >= 0))
                {
                    Component v = (Component) rows.elementAt(rows.size() - 1);
                    realShowHeight = v.y + v.getPreferredHeight();
                }
            } catch (Exception e)
            {
            }

            int total = realShowHeight > pageHeight ? realShowHeight : pageHeight;
            if (total <= contentHeight)
                total = contentHeight;

            // The thumb shows the visible share: a 280-pixel view over 1120 pixels of page gives a
            // 70-pixel thumb. The thumb is kept between 10 pixels and the view height minus 5.
            scrollThumbHeight = ((contentHeight * contentHeight) / total);
            if (scrollThumbHeight >= (contentHeight))
            {
                scrollThumbHeight = contentHeight - 5;
            } else if (scrollThumbHeight < 10)
                scrollThumbHeight = 10;
            if (total > contentHeight)
            {
                g.setClip((contentWidth), (topBarHeight - 5),
                        SettingsStore.rollWidth, contentHeight + (5));
                g.setColor(0xffffff);
                g.setStrokeStyle(Graphics.SOLID);
                g.fillRect(contentWidth, (topBarHeight), SettingsStore.rollWidth, contentHeight);
                int colorIndex = 0;
                if (SettingsStore.rollWidth < barColors.length)
                    colorIndex = SettingsStore.rollWidth;
                int i = 0;
                g.setStrokeStyle(Graphics.SOLID);
                for (; colorIndex < barColors.length; colorIndex++)
                {
                    g.setColor(barColors[colorIndex]);
                    g.drawLine(contentWidth + i, (topBarHeight - 3), contentWidth + i, (topBarHeight + contentHeight));
                    i++;
                }

                // A scroll of 560 on that page puts the thumb 140 pixels below the top bar. At
                // scroll 0 it starts 3 pixels higher, so it meets the bar's edge.
                scrollThumbY = ((scrollY * contentHeight) / total) + topBarHeight;
                if (scrollY == 0)
                    scrollThumbY = topBarHeight - 3;
                if (scrollThumbY + scrollThumbHeight >= (topBarHeight + contentHeight))
                {
                    scrollThumbY = (topBarHeight + contentHeight - scrollThumbHeight);
                }
                if (scrollThumbY < 0)
                    scrollThumbY = 0;
                g.setColor(BrowserController.colors[10]);
                g.fillRect((contentWidth), scrollThumbY, SettingsStore.rollWidth, scrollThumbHeight);
                g.setColor(0);
                g.drawRect((contentWidth), scrollThumbY, SettingsStore.rollWidth, scrollThumbHeight);
                g.setColor(BrowserController.colors[6]);
                g.drawLine((contentWidth + 1), (scrollThumbY + 1), (contentWidth + 1), (scrollThumbY - 2) + scrollThumbHeight);
                g.drawLine((contentWidth + 1), scrollThumbY + 1, (contentWidth + SettingsStore.rollWidth - 1), scrollThumbY + 1);
            }
        }
    }

    /**
     * Runs one command code. Negative codes come from the key mappings, game actions and digit
     * codes from keys, and 90129 stands for the right soft key. Exceptions are swallowed so a bad
     * command leaves the window usable.
     */
    private void handleCommand(int cmd)
    {
        try
        {
            switch (cmd)
            {
            case -1017:
                releaseCache(true, true);
                BrowserUtils.showAlertDefault(BrowserController.display, "Remove Cache", this);
                break;
            case -1016:
                controller.handleMenuItem(controller.downloadItem, this);
                break;
            case -1015:
                controller.handleMenuItem(controller.pageAttributesItem, this);
                break;
            case -1012:
            {
                // Switching full-screen mode changes bar heights, so the layout and menu are
                // rebuilt. A Stop soft key showing before the switch is put back.
                SettingsStore.fullScreen = !SettingsStore.fullScreen;
                String rightName = null;
                DataEntry rightItem;
                if (menu != null && ((rightItem = menu.rightItem) != null))
                    rightName = rightItem.name;

                relayout();
                controller.updateMenu(1);
                controller.setMode(viewMode);

                if (rightName != null && rightName.equals(controller.stopItem.name))
                    menu.setSoftKeys(menu.leftItem, controller.stopItem);
                repaintCanvas();
                break;
            }
            case -1011:
                if (searchText != null)
                    findText(searchText, searchFromRow);
                break;
            case -1010:
                controller.handleMenuItem(controller.replicationItem, this);
                break;
            case -1009:
                controller.handleMenuItem(controller.photoItem, this);
                break;
            case -1008:
                controller.handleMenuItem(controller.systemItem, this);
                break;
            case -1007:
                controller.handleMenuItem(controller.collectionsItem, this);
                break;
            case -1006:
                controller.handleMenuItem(controller.siteItem, this);
                break;
            case -1005:
                controller.handleMenuItem(controller.toggleItem, this);
                break;
            case -1004:
                controller.handleMenuItem(controller.backgroundItem, this);
                break;
            case -1003:
                controller.handleMenuItem(controller.bookmarkItem, this);
                break;
            case -1002:
                controller.handleMenuItem(controller.recommendationItem, this);
                break;
            case -1001:
                controller.handleMenuItem(controller.addressItem, this);
                break;
            // In horizontal mode up and down scroll one line; otherwise they move focus.
            case Canvas.UP:
                if (horizontalMode)
                {
                    scrollBy(-font.getHeight());
                    break;
                }
                moveFocus(false);
                break;
            // Left and right page up and down, or scroll 8 pixels sideways in horizontal mode.
            case Canvas.LEFT:
                if (horizontalMode)
                {
                    scrollHorizontal(-8);
                    break;
                }
                startFling(false);
                break;
            case Canvas.RIGHT:
                if (horizontalMode)
                {
                    scrollHorizontal(8);
                    break;
                }
                startFling(true);
                break;
            case Canvas.DOWN:
                if (horizontalMode)
                {
                    scrollBy(font.getHeight());
                    break;
                }
                moveFocus(true);
                break;
            case Canvas.FIRE:
                activateItem();
                break;
            case Canvas.KEY_STAR:
                controller.handleMenuItem(controller.refreshItem, this);
                break;
            case Canvas.KEY_NUM0:
                pressLeftSoftKey();
                break;
            case Canvas.KEY_NUM1:
                // alternate between the top and the bottom of the page
                if (keyToggleFlag == 0)
                {
                    keyToggleFlag = 1;
                    if (horizontalMode)
                    {
                        scrollHorizontal(8 - contentWidth);
                        break;
                    }
                    scrollTop();
                    break;
                }
                keyToggleFlag = 0;
                if (horizontalMode)
                {
                    scrollHorizontal(contentWidth - 8);
                    break;
                }
                scrollBottom();
                break;
            case Canvas.KEY_NUM3:
                controller.handleMenuItem(controller.switchWindowItem, this);
                break;
            case Canvas.KEY_NUM5:
                activateItem();
                break;
            case Canvas.KEY_NUM7:
                navigate(-1);
                break;
            case Canvas.KEY_NUM9:
                navigate(1);
                break;
            case 90129:
                pressRightSoftKey();
                break;
            default:
                break;
            }
        } catch (Exception exc)
        {
        }
    }

    /**
     * Handles a tap. Taps in the page area hit the full-screen menu button, page the scrollbar, or
     * focus and open the tapped item. Taps elsewhere go to handleTopBar. (-1, -1) is ignored.
     */
    public final void onPointerPressed(int x, int y)
    {
        if (x == -1 && y == -1)
            return;

        touchX = x;
        touchY = y;
        // The page area reaches 6 pixels into the top bar, and only applies while the menu is not
        // open (mode 1).
        if (y >= topBarHeight - 6 && y < contentHeight + topBarHeight && menu.mode != 1)
        {
            int barHeight = (font.getHeight() + 3);

            // In full-screen mode the last line at the right edge acts as the right soft key.
            if (SettingsStore.fullScreen && y >= (contentHeight + topBarHeight) - barHeight && x >= canvasWidth - menuButtonWidth)
            {
                pressRightSoftKey();
                return;
            }

            if (pageItems != null)
            {
                try
                {
                    if (x >= canvasWidth - SettingsStore.rollWidth)
                    {
                        // tap on the scrollbar outside the thumb pages up or down
                        if (pageHeight > contentHeight && (y < scrollThumbY || (y > scrollThumbY + scrollThumbHeight && y <= (topBarHeight + contentHeight))))
                        {
                            // Tapping below the thumb pages down one view height and tapping above
                            // pages up. The result stays between 0 and the last screen.
                            if (y > scrollThumbY)
                            {
                                scrollY += contentHeight;
                                if (scrollY > pageHeight)
                                {
                                    scrollY = pageHeight - contentHeight;
                                }
                            } else if (y < scrollThumbY)
                                scrollY -= contentHeight;
                            if (scrollY < 0)
                                scrollY = 0;
                            refocusPending = true;
                            repaintCanvas();
                        }
                    } else
                    {
                        // The tap is converted to page coordinates before items are hit-tested.
                        int tx = x + scrollX;
                        int ty = scrollY + y - topBarHeight;
                        int next = itemIndex;
                        Screen item = (Screen) pageItems.elementAt(next);
                        Component focusRow = (Component) rows.elementAt(item.getStartRow());
                        // The search starts 10 items before the focus for taps below it, or 10
                        // after for taps above, and walks toward the tap.
                        boolean below = focusRow.y < ty;

                        if (below)
                            next -= 10;
                        else
                            next += 10;
                        if (next < 0)
                            next = 0;
                        if (next >= pageItems.size())
                            next = pageItems.size() - 1;
                        while (next >= 0 && next < pageItems.size())
                        {
                            item = (Screen) pageItems.elementAt(next);
                            int start = item.getStartRow();
                            Component row = (Component) rows.elementAt(start);
                            boolean hit = false;
                            for (int r = start; r < start + item.getRowCount(); r++)
                            {
                                row = (Component) rows.elementAt(r);
                                if (row instanceof TextItem2)
                                {
                                    if (hit = ((TextItem2) row).hitTest(tx, ty))
                                        break;
                                } else if (!(ty < row.y || ty > row.y + row.getPreferredHeight() || tx < row.x || tx > row.x + row.getWidth()))
                                {
                                    hit = true;
                                    break;
                                }
                            }
                            if (hit)
                            {
                                itemIndex = next;
                                // The item gets the tap position relative to the row that was hit.
                                item.show(this, BrowserController.display, this, tx - row.x, ty - row.y, true);
                                repaintCanvas();
                                return;
                            }
                            if (below)
                                next++;
                            else
                                next--;
                        }
                    }
                } catch (OutOfMemoryError | ArrayIndexOutOfBoundsException oom)
                {
                }
            }
            repaintCanvas();
            return;
        }
        handleTopBar(x, y);
    }

    /**
     * Handles taps outside the page area. With the menu open, a tap picks an item. A tap on an
     * item without a name keeps the menu open, and a tap elsewhere sets menu mode 2. In the bottom
     * corners a tap works as a soft key, and in the top bar it can hit the window switcher.
     */
    private void handleTopBar(int x, int y)
    {
        if (menu.mode == 1)
        {
            DataEntry item = menu.getItemAt(x, y);
            if (item != null)
            {
                if (item.name == null)
                {
                    menu.mode = (1);
                } else
                {
                    controller.handleMenuItem(item, this);
                }
            } else
            {
                menu.mode = (2);
                controller.updateMenu(1);
            }
            repaintCanvas();
            return;
        }
        if (y >= topBarHeight)
        {
            if (x <= menuButtonWidth && y >= topBarHeight + contentHeight)
            {
                pressLeftSoftKey();
                return;
            }
            if (x >= canvasWidth - menuButtonWidth && y >= topBarHeight + contentHeight)
            {
                pressRightSoftKey();
                return;
            }
        } else
        {
            int width1 = font.stringWidth("1");
            int width2 = font.stringWidth("2");
            // The switcher spans the widths of "1" and "2" plus 9 pixels at the right edge. A tap
            // on the other window's number switches windows.
            if (x > canvasWidth - width1 - width2 - 9)
            {
                if (x > (canvasWidth - width2 - 4))
                {
                    if (controller.secondWindow == null || controller.secondWindow != this)
                    {
                        controller.handleMenuItem(controller.switchWindowItem, this);
                        return;
                    }
                } else if (controller.firstWindow != null && controller.firstWindow != this)
                {
                    controller.handleMenuItem(controller.switchWindowItem, this);
                }
            }
        }
    }

    /**
     * Drag in the page area scrolls by the pointer's movement on both axes. Drag over the
     * scrollbar jumps to the matching position.
     */
    public final void onPointerDragged(int x, int y)
    {
        if (x < canvasWidth - SettingsStore.rollWidth && y < (contentHeight + topBarHeight)
                && touchY < (contentHeight + topBarHeight) && (menu.mode != 1) && y >= topBarHeight && touchY >= topBarHeight)
        {
            if (y != touchY && touchX < contentWidth - SettingsStore.rollWidth)
            {
                scrollBy(y - touchY);
                touchY = y;
            }
            if (x != touchX)
            {
                scrollHorizontal(x - touchX);
                touchX = x;
                return;
            }
        } else if (y < (contentHeight + topBarHeight) && (menu.mode != 1) && y >= topBarHeight && x > contentWidth)
        {
            // dragging along the scrollbar jumps to the matching position
            int realShowHeight = 0;
            try
            {
                realShowHeight = ((Component) rows.elementAt(rows.size() - 1)).y + ((Component) rows.elementAt(rows.size() - 1)).getPreferredHeight();
            } catch (Exception e)
            {
            }

            int total = realShowHeight > pageHeight ? realShowHeight : pageHeight;
            if (total <= contentHeight)
                total = contentHeight;
            // The position maps linearly: with a 280-pixel view over 1120 pixels, pointing 70
            // pixels into the bar gives scroll 280.
            scrollY = (((y - topBarHeight) * total) / contentHeight);
            if (scrollY < 0)
                scrollY = 0;
            if (scrollY > pageHeight)
                scrollY = pageHeight - contentHeight;
            refocusPending = true;

            repaintCanvas();
            touchY = y;
        }
    }

    /**
     * Maps a key press to a command and runs it, or passes it to the open menu. '#' is held back:
     * the next key within 5 seconds is looked up as a '#' combination. Soft keys always map to the
     * fixed left and right codes.
     */
    public final void onKeyPressed(int keyCode)
    {
        int actionCode = -9999;
        boolean wasPending = hashPending;
        boolean expired;
        expired = ((System.currentTimeMillis() - lastKeyTime) > 5000L);
        // After 5 seconds the held '#' is dropped, and the key is read on its own.
        if (expired)
            hashPending = false;
        // '#' starts a key combination
        if (!hashPending && keyCode == Canvas.KEY_POUND)
        {
            hashPending = true;
            lastKeyTime = System.currentTimeMillis();
            return;
        }
        hashPending = false;

        try
        {
            actionCode = mapKey(keyCode, wasPending && !expired);
        } catch (Exception ex)
        {
        }
        try
        {
            // Each key press first ensures memory; an OutOfMemoryError from that only triggers a
            // collection.
            ensureMemory(0L);
            if (BrowserUtils.keyLeftSoft == keyCode)
                actionCode = Canvas.KEY_NUM0;
            if (keyCode == BrowserUtils.keyRightSoft)
                actionCode = 90129;
            if (menu.mode == (1))
            {
                handleMenuKey(keyCode, actionCode);
            } else if (actionCode != -9999)
            {
                handleCommand(actionCode);
            }
        } catch (OutOfMemoryError oom)
        {
            System.gc();
        } catch (Exception exc)
        {
        }
    }

    /**
     * Repeats act exactly like presses, so holding a key keeps scrolling.
     */
    public final void onKeyRepeated(int keyCode)
    {
        onKeyPressed(keyCode);
    }

    /**
     * Handles keys while the menu is open. Digit keys 2, 4, 6, 8 and 5 act as the arrows and fire,
     * and 0 works as the right soft key. Soft keys run their normal command instead.
     */
    public final void handleMenuKey(int keyCode, int actionCode)
    {
        if (keyCode != BrowserUtils.keyLeftSoft && keyCode != BrowserUtils.keyRightSoft)
        {
            // A key mapped to the left soft key command is treated as key 0.
            if (actionCode == Canvas.KEY_NUM0)
                keyCode = actionCode;

            if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9)
                keyCode = getGameAction(keyCode);

            if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
            {
                DataEntry item;
                if ((item = menu.getFocused()) != null)
                {
                    controller.handleMenuItem(item, this);
                } else
                {
                    menu.enterSelected();
                }
            } else if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
            {
                menu.goBack();
            } else if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
            {
                if (menu.getFocused() == null)
                    menu.enterSelected();
            } else if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2)
            {
                menu.mode = 1;
                menu.previous();
            } else if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
            {
                menu.mode = 1;
                menu.next();
            } else if (keyCode == Canvas.KEY_NUM0)
            {
                pressRightSoftKey();
            }
            repaintCanvas();
            return;
        }
        handleCommand((BrowserUtils.keyRightSoft == keyCode) ? 90129 : Canvas.KEY_NUM0);
    }

    private void pressLeftSoftKey()
    {
        if (menu.hasLeft)
        {
            controller.handleMenuItem(menu.leftItem, this);
        }
    }

    private void pressRightSoftKey()
    {
        if (menu.hasRight)
        {
            controller.handleMenuItem(menu.rightItem, this);
        }
    }

    /**
     * Resets the menu to its first entry with no focus and sets its mode.
     */
    public final void setMenuState(int state)
    {
        menu.index = (0);
        menu.setFocused(null);
        menu.mode = state;
        repaintCanvas();
    }

    /**
     * Turns a key code into a command code. Digits, '#', '*' and the soft keys are looked up by
     * label in keyMappings, with the prefix tag for '#' combinations. An unmapped key becomes
     * -99999, which runs nothing. Other keys become game actions.
     */
    private int mapKey(int keyCode, boolean prefixMode)
    {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ||
                keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR ||
                keyCode == BrowserUtils.keyLeftSoft || keyCode == BrowserUtils.keyRightSoft)
        {
            if (keyMappings != null)
            {
                // The label for a combination is the prefix tag followed by the key's label.
                String label = (prefixMode ? KeyMapCanvas.prefixTag : "") + KeyMapCanvas.keyToLabel(keyCode);
                if (keyCode == Canvas.KEY_POUND)
                    label = (prefixMode ? KeyMapCanvas.prefixTag : "") + "#";
                if (keyCode == Canvas.KEY_STAR)
                    label = (prefixMode ? KeyMapCanvas.prefixTag : "") + "*";
                int labelCode = KeyMapCanvas.labelToKeyCode(label);
                keyCode = -99999;
                for (int i = 0; i < keyMappings.length; i++)
                {
                    if (keyMappings[i][0] == labelCode)
                    {
                        keyCode = keyMappings[i][1];
                        break;
                    }
                }
            }

            // number keys 2, 4, 6 and 8 act as directions
            if (keyCode == Canvas.KEY_NUM4)
                keyCode = Canvas.LEFT;
            if (keyCode == Canvas.KEY_NUM2)
                keyCode = Canvas.UP;
            if (keyCode == Canvas.KEY_NUM8)
                keyCode = Canvas.DOWN;
            if (keyCode == Canvas.KEY_NUM6)
                keyCode = Canvas.RIGHT;
        } else
        {
            try
            {
                keyCode = getGameAction(keyCode);
            } catch (Exception exc)
            {
            }
        }
        return (keyCode);
    }

    /**
     * For a URL with a '#' after its first character, jumps to that anchor on the current page
     * when the lower-cased name is known. Otherwise, or without a fragment, the URL is loaded.
     */
    public final void navigateAnchor(String url, boolean isWapMode)
    {
        int pos = url.indexOf('#');
        if (pos > 0)
        {
            String anchorName = url.substring(pos + 1);
            String lowerAnchor;
            try
            {
                lowerAnchor = anchorName.toLowerCase();
            } catch (Exception exc)
            {
                lowerAnchor = anchorName;
            }
            if (lowerAnchor != null)
            {
                if (anchorMap != null && !anchorMap.isEmpty())
                {
                    Integer anchorY;
                    if ((anchorY = (Integer) anchorMap.get(lowerAnchor)) != null)
                    {
                        scrollY = anchorY;
                        anchorJump = true;
                        refocusPending = true;
                        repaintCanvas();
                    } else
                    {
                        navigateTo(url, true, isWapMode);
                    }
                } else
                {
                    navigateTo(url, true, isWapMode);
                }
            } else
            {
                navigateTo(url, true, isWapMode);
            }
            return;
        }
        navigateTo(url, true, isWapMode);
    }

    /**
     * A URL that is only a fragment replaces the fragment in currentPageUrl without scrolling or
     * loading. Any other URL is loaded as a locked page.
     */
    public final void navigateTo(String url, boolean visited, boolean isWapMode)
    {
        if (url.length() > 0 && url.charAt(0) == '#')
        {
            lastUrl = null;
            int pos = currentPageUrl.indexOf('#');
            if (pos != -1)
            {
                currentPageUrl = currentPageUrl.substring(0, pos) + url;
            } else
            {
                currentPageUrl = currentPageUrl + url;
            }
            return;
        }
        loadPage(url, null, null, null, null, true, visited, true, false, false, serverAddress, servletPath, null, isWapMode);
    }

    /**
     * The start page is recorded as "home", which loadPageFull checks to capture login fields.
     */
    public final void updateLastUrl()
    {
        lastUrl = currentPageUrl;

        if (currentPageUrl != null && currentPageUrl.startsWith(BrowserUtils.startPageCommand))
            lastUrl = "home";
    }

    /**
     * Finds the next text row at or after from that contains text and scrolls it to the top. The
     * search position is kept for a repeat search. When nothing is found, the search state is
     * cleared.
     */
    public final void findText(String text, int from)
    {
        searchFromRow = -1;
        searchText = null;
        for (int r = from; r < rows.size(); r++)
        {
            Component row;
            if ((row = (Component) rows.elementAt(r)) instanceof TextItem2 && row.getText().indexOf(text) >= 0)
            {
                rowIndex = r;
                scrollY = row.y;
                searchFromRow = r + 1;
                searchText = text;
                refocusPending = true;
                repaintCanvas();
                return;
            }
        }
    }

    /**
     * Scrolls to a known anchor by its exact name; unknown names do nothing.
     */
    public final void scrollToAnchorName(String anchorName)
    {
        Integer anchorY;
        if (anchorMap != null && !(anchorMap.isEmpty()) && (anchorY = (Integer) anchorMap.get(anchorName)) != null)
        {
            scrollY = (anchorY);
            anchorJump = true;
            refocusPending = true;
            repaintCanvas();
        }
    }

    /**
     * Reloads with a null URL and the stored parameters.
     */
    public final void reloadCurrent()
    {
        loadPage(null, null, null, postParams, null, true, true, true, false, false, serverAddress, servletPath, null, false);
    }

    /**
     * Cancels any running load, then starts a loader for the request on a new thread.
     */
    public final synchronized void loadUrl(String url, String formMethod, String formEnctype, NameValue[] parameters,
            String formCharset, String serverAddress, String servletPath, boolean isWapMode)
    {
        stopLoading();
        loader = new WapPageLoader(this, url, formMethod, formEnctype, parameters, formCharset, lastUrl, serverAddress, servletPath, isWapMode);
        (new Thread(loader)).start();
    }

    public final void addDocumentEntry(String entry)
    {
        if (listener != null)
            listener.parseDocumentEntry(entry);
    }

    public final void setDocumentStatus(String status)
    {
        if (listener != null)
            listener.setStatus(status);
    }

    public final synchronized void loadPage(String url, String formMethod, String formEnctype, NameValue[] parameters,
            String formCharset, boolean locked, boolean visited, boolean addToHistory, boolean isVariable, boolean noCache,
            String serverAddress, String servletPath, Hashtable attrib, boolean isWapMode)
    {
        loadPageFull(url, formMethod, formEnctype, parameters, formCharset, locked, visited, addToHistory, isVariable, noCache, serverAddress, servletPath, 0, attrib, isWapMode);
    }

    /**
     * Starts loading a page, unless a locked and visited request can be served from the cache. In
     * that case it moves through the cache instead. If the request equals the page on screen, it
     * returns without doing anything.
     */
    public final synchronized void loadPageFull(String url, String formMethod, String formEnctype, NameValue[] parameters,
            String formCharset, boolean locked, boolean visited, boolean addToHistory, boolean isVariable, boolean noCache,
            String serverAddress, String servletPath, int mode, Hashtable attrib, boolean isWapMode)
    {
        try
        {
            stopLoading();

            int index = -1;
            if (locked && visited && !noCache)
            {
                index = findCachedEntry(url, formMethod, formEnctype, parameters, formCharset, true);
                // Cache slots marked for reload are not reused.
                if (index >= 0 && cache[index] != null && cache[index].reloadFlag)
                    index = -1;
                if (index < 0 && currentEntry != null && !reloadFlag
                        && Bookmark.matches(currentEntry, url, formMethod, formEnctype, formCharset, parameters, true))
                {
                    return;
                }
            }
            if (index >= 0)
            {
                // The offset is relative to the shown page. With 5 pages stored, the shown page
                // beyond them and a match in slot 2, the offset is -3, which navigate turns into
                // slot 2.
                navigate(index - cacheIndex);
            } else
            {
                this.noCache = noCache;
                loading = true;

                String entryPageInfo = null;
                // A no-cache load carries over the page info from the current entry, or else from
                // the pending one.
                if (this.noCache)
                {
                    if (pendingEntry != null)
                        entryPageInfo = pendingEntry.pageInfo;
                    if (currentEntry != null)
                        entryPageInfo = currentEntry.pageInfo;
                }

                pendingEntry = new Bookmark();
                if (this.noCache)
                    pendingEntry.pageInfo = entryPageInfo;
                pendingEntry.url = url;
                pendingEntry.formMethod = formMethod;
                pendingEntry.formEnctype = formEnctype;
                pendingEntry.parameters = parameters;
                pendingEntry.formCharset = formCharset;
                pendingEntry.locked = locked;
                pendingEntry.visited = visited;
                pendingEntry.isWapMode = isWapMode;
                if (url == null)
                    url = "";
                statusText = "Being connected network...";
                // remember the login entered on the start page
                if (lastUrl != null && lastUrl.startsWith("home") && parameters != null)
                {
                    String name = "";
                    String pass = "";
                    boolean hasLogin = false;

                    for (int i = 0; i < parameters.length; i++)
                    {
                        if (parameters[i].name.startsWith("name"))
                        {
                            name = parameters[i].value;
                            hasLogin = true;
                        }
                        if (parameters[i].name.startsWith("pass"))
                        {
                            pass = parameters[i].value;
                            hasLogin = true;
                        }
                    }
                    if (hasLogin)
                    {
                        if (!SettingsStore.saveAccessCode)
                            pass = "";
                        SettingsStore.setLoginCredentials(name, pass);
                    } else if (!SettingsStore.saveAccessCode)
                    {
                        SettingsStore.setLoginCredentials(SettingsStore.getLoginCredentials()[0], "");
                    }
                }
                loader = new WapPageLoader(this, url, formMethod, formEnctype, parameters, formCharset, lastUrl, addToHistory, isVariable, serverAddress, servletPath, attrib, isWapMode);
                loader.useCachedPage = this.noCache;
                // Only mode 0 is passed to the controller here.
                if (mode == 0)
                    controller.setMode(mode);
                controller.updateMenu(0);
                (new Thread(loader)).start();
                repaintCanvas();
                BrowserController.display.setCurrent(this);
            }
        } catch (OutOfMemoryError o)
        {
        } catch (Exception o)
        {
            o.printStackTrace();
        }
    }

    /**
     * Stores the page on screen in the cache. A page already in a slot is overwritten in place; a
     * new page is appended and becomes the slot just past the filled ones.
     */
    private void commitPending()
    {
        if (cache != null && cacheCapacity > 0)
        {
            if (cacheIndex <= cacheCount - 1)
            {
                cache[cacheIndex] = snapshotEntry();
                return;
            }
            trimCache();
            cacheIndex = cacheCount;
        }
    }

    /**
     * Stores a visited page before leaving it, dropping any forward pages first, as a browser does
     * when a new page is opened after going back. With no cache capacity, all snapshots are
     * released instead.
     */
    public final void saveCurrent()
    {
        if (cacheCapacity > 0 && currentEntry != null && currentEntry.visited && !noCache)
        {
            // drop the forward entries before storing the current page
            if (cacheCount > cacheIndex + 1)
            {
                for (int idx = cacheIndex + 1; idx < cache.length; idx++)
                {
                    if (cache[idx] != null)
                    {
                        cache[idx].reset();
                        cache[idx] = null;
                    }
                }
                cacheCount = cacheIndex + 1;
            }
            commitPending();
            cacheIndex = cacheCount;
            return;
        }
        if (cacheCapacity <= 0)
        {
            releaseCache(false, true);
        }
    }

    /**
     * Gives the page fresh empty containers and scroll state for a new layout. The pending entry
     * becomes current, keeping the old page info when it has none of its own.
     */
    public final void resetPageState()
    {
        flinging = false;
        slots = new Vector();
        rows = new Vector();
        pageItems = new Vector();
        menuItems = new Vector();
        entryValues = new Hashtable();
        buttonSettings = new Vector();
        anchorMap = new Hashtable();
        images = new Hashtable();
        rowIndex = 0;
        itemIndex = 0;
        scrollX = 0;
        scrollY = 0;
        horizontalMode = false;
        title = null;
        progressPercent = 0;
        if (pendingEntry != null)
            if (pendingEntry.pageInfo == null)
                pendingEntry.pageInfo = pageInfo;
        currentEntry = pendingEntry;
    }

    /**
     * Sets the cancel flag on the running loader. The thread itself is not interrupted here.
     */
    public final void stopLoading()
    {
        if (loader != null)
        {
            loading = false;
            loader.cancelled = true;
        }
        statusText = null;
        repaintCanvas();
    }

    /**
     * Empties and drops every page container and the page's menu items before a load, then
     * collects garbage. The status is set to the connecting text.
     */
    public final synchronized void clearPage()
    {
        if (rows != null)
        {
            rows.removeAllElements();
            rows = null;
        }
        if (slots != null)
        {
            slots.removeAllElements();
            slots = null;
        }
        if (pageItems != null)
        {
            pageItems.removeAllElements();
            pageItems = null;
        }
        if (buttonSettings != null)
        {
            buttonSettings.removeAllElements();
            buttonSettings = null;
        }
        removeMenuItems(menuItems);
        if (menuItems != null)
        {
            menuItems.removeAllElements();
            menuItems = null;
        }
        if (entryValues != null)
        {
            entryValues.clear();
            entryValues = null;
        }
        if (anchorMap != null)
        {
            anchorMap.clear();
            anchorMap = null;
        }
        if (images != null)
        {
            images.clear();
            images = null;
        }
        atEnd = true;
        pageHeight = 0;
        horizontalMode = false;

        statusText = "Servers are connected...";
        progressPercent = 0;
        System.gc();
    }

    public final void removeMenuItems(Vector items)
    {
        if (items != null)
            for (int idx = 0; idx < items.size(); idx++)
                removeMenuItem((DataEntry) items.elementAt(idx));
    }

    /**
     * Items are added from last to first.
     */
    public final void addMenuItems(Vector items)
    {
        if (items != null)
            for (int idx = items.size(); idx > 0; idx--)
                addMenuItem((DataEntry) items.elementAt(idx - 1));
    }

    public final void addMenuItem(DataEntry item)
    {
        if (menu != null)
            menu.addItem(item);
    }

    public final void removeMenuItem(DataEntry entry)
    {
        menu.removeItem(entry);
    }

    public final void refreshMenu()
    {
        menu.reset();
    }

    /**
     * Collects text for copying. Flag 0 gives the focused link, 1 the text rows in view, and 2
     * every text row. Text over the maximum buffer size is cut to 20 characters under that size.
     */
    public final String getTextContent(int flag)
    {
        StringBuffer buffer = new StringBuffer();
        try
        {
            if (flag == 0)
            {
                // text of the focused link
                try
                {
                    LinkElement link = (LinkElement) pageItems.elementAt(itemIndex);
                    for (int idx = 0; idx < link.rowCount; idx++)
                    {
                        Component row;
                        if ((row = (Component) rows.elementAt(idx + link.startRow)) instanceof TextItem2)
                            buffer.append(row.getText());
                    }
                } catch (Exception exc)
                {
                }
            } else if (flag == 1)
            {
                // text on the visible part of the page
                for (int i = 0; i < rows.size(); i++)
                {
                    Component t = (Component) rows.elementAt(i);
                    if (t instanceof TextItem2)
                    {
                        if ((t.y + t.getPreferredHeight()) > scrollY
                                && t.y < (scrollY + contentHeight))
                        {
                            buffer.append(t.getText());
                        } else if (t.y >= (scrollY + contentHeight))
                            break;
                    }
                }
            } else if (flag == 2)
            {
                for (int i = 0; i < rows.size(); i++)
                {
                    Component t = (Component) rows.elementAt(i);
                    if (t instanceof TextItem2)
                        buffer.append(t.getText());
                }
            }
        } catch (OutOfMemoryError eom)
        {
        }
        if (buffer.length() > BrowserUtils.maxBufferSize)
            buffer.setLength(BrowserUtils.maxBufferSize - 20);
        return buffer.toString();
    }

    /**
     * Stores the current page and builds the help page locally. Its index links to the anchors "0"
     * to "4" on the same page, and the help page gets its own entry so it can be cached and
     * revisited.
     */
    public final void showHelp()
    {
        saveCurrent();
        resetPageState();
        viewMode = 0;

        String linkPrefix = "http://#";
        String anchorTop = "0";
        String anchorNetwork = "1";
        String anchorKeys = "2";
        String anchorFeatures = "3";
        String anchorAbout = "4";
        String backText = "*Back to index";
        Font titleFont = Font.getFont(Font.FACE_SYSTEM, font.getStyle() | Font.STYLE_ITALIC, Font.SIZE_LARGE);
        PageBuilder builder = new PageBuilder(this, null);
        builder.addAnchor(anchorTop);
        Slot titleSlot = builder.beginSlot(0x808080);
        Image image = BrowserUtils.loadImage("/l.png");
        if (image != null)
        {
            builder.addVerticalSpace(1);
            builder.addImage("img", image.getWidth(), image.getHeight(), false, null, "");
            builder.putImage("img#" + image.getWidth() + "," + image.getHeight(), image);
        }
        int x = builder.x;
        int y = builder.y;
        // the title is drawn twice, offset by one pixel
        builder.addText("PocketWeb5(RC4)System help", null, null, 0xff0000, 0, titleFont);
        builder.x = (x + 1);
        builder.y = y;
        builder.addText("PocketWeb5(RC4)System help", null, null, 0xffffff, 0, titleFont);

        builder.newLine(titleFont.getHeight());
        builder.endSlot(titleSlot);
        // The rule goes right under the title box.
        builder.y = titleSlot.y + titleSlot.height;
        builder.addRule(0);

        String version = "070110";
        Slot indexSlot = builder.beginSlot(0xeeeeee);
        builder.addText("Version date:" + version, null, null, 0xff0000, 1, font);
        builder.newLine(font.getHeight());
        addHelpLink(builder, "*Note network set up", linkPrefix + anchorNetwork);
        builder.newLine(font.getHeight());
        addHelpLink(builder, "*Shortcut Key usage", linkPrefix + anchorKeys);
        builder.newLine(font.getHeight());
        addHelpLink(builder, "*The table shows the functional", linkPrefix + anchorFeatures);
        builder.newLine(font.getHeight());
        addHelpLink(builder, "*Friends recommended", "http://command/command=recommend");
        builder.newLine(font.getHeight());
        addHelpLink(builder, "*Report wrong", "mailto: support@browser.example");
        builder.newLine(font.getHeight());
        builder.endSlot(indexSlot);
        addHelpLink(builder, "Seen on PocketWeb5(RC4)", linkPrefix + anchorAbout);
        builder.newLine(font.getHeight());
        builder.endSlot(indexSlot);

        addSection(builder, "*Note network set up", anchorNetwork);
        addHelpText(builder, "   You are currently using the network connections:", 0);
        addHelpText(builder, "   " + (SettingsStore.useMonternet ? "MONTERNET" : "Direct Internet") + "!", 0xff0000);
        addHelpText(builder, "   If you can not use the network behind, please ensure that you first launched GPRS, Please check the WAP browser while you can cluster! If normal. Please try to change the system set up to set up the network:", 0);
        addHelpText(builder, "   " + (SettingsStore.useMonternet ? "Direct Internet" : "MONTERNET") + "!", 0xff0000);
        addNavLink(builder, backText, linkPrefix + anchorTop);

        addSection(builder, "*Shortcut Key usage", anchorKeys);
        addHelpParagraph(builder, "    Press group and individual support faster and faster button operation, and support of self-defined shortcut keys. The combination of these key components were : Project definition of the other hotels. Press acquiescence to the following operational definition (horizontal screen will state the definition of shortcut keys automatically switch):");
        addHelpParagraph(builder, " 0:  Pop / active menu.");
        addHelpParagraph(builder, " 1:  Jumping to the top of / pages tail.");
        addHelpParagraph(builder, " 2:  Moving focus of the current page if there is no link, then moving his party.");
        addHelpParagraph(builder, " 3:  Two window switching.");
        addHelpParagraph(builder, " 4:  Progressive double screen.");
        addHelpParagraph(builder, " 5:  Selected current focus.");
        addHelpParagraph(builder, " 6:  Double down the screen.");
        addHelpParagraph(builder, " 7:  Page forward.");
        addHelpParagraph(builder, " 8:  Moving down the focus of the current page if there is no link, then moving down his party.");
        addHelpParagraph(builder, " 9:  Back page");
        addHelpParagraph(builder, " *: Breaking the current page.");
        addHelpParagraph(builder, " #:  Key bond portfolio switching.");
        addHelpParagraph(builder, " #+0: Since the site opened lose function.");
        addHelpParagraph(builder, " #+1: Website opened recommended list.");
        addHelpParagraph(builder, " #+2: Gong opened bookmark list.");
        addHelpParagraph(builder, " #+3: Implantation procedures background (if such a function).");
        addHelpParagraph(builder, " #+4: Wang Ping.");
        addHelpParagraph(builder, " #+5: I opened the site.");
        addHelpParagraph(builder, " #+6: At present, collection pages.");
        addHelpParagraph(builder, " #+7: Open systems setup.");
        addHelpParagraph(builder, " #+8:Switching set up for pictures.");
        addHelpParagraph(builder, " #+9: Replication operation.");
        addHelpParagraph(builder, " #+*: Find the next word.");
        addHelpParagraph(builder, " #+# : Switch state column.");
        addHelpText(builder, " Note : install a shortcut keys to the setup function.", 0xff0000);
        addNavLink(builder, backText, linkPrefix + anchorTop);

        addSection(builder, "*The table shows the functional", anchorFeatures);
        String bullet = " " + String.valueOf('\u00bb');
        addHelpParagraph(builder, bullet + "Page browsers support wap/web");
        addHelpParagraph(builder, bullet + "Networking support cmwap/cmnet");
        addHelpParagraph(builder, bullet + "Download management support, HTTP download (take cell phone support)");
        addHelpParagraph(builder, bullet + "Support for PC and cell phone message synchronization function");
        addHelpParagraph(builder, bullet + "Small-screen display terminal operation and optimization technology");
        addHelpParagraph(builder, bullet + "Rearrangements small screen terminals and data optimization technology");
        addHelpParagraph(builder, bullet + "Multi-window browsing");
        addHelpParagraph(builder, bullet + "360-degree rotating screen browsing");
        addHelpParagraph(builder, bullet + "Support photographs, music, DOC, PDF, PPT, XLS, ZIP, RAR, TXT, HTM. EML format of the visit and other Annex");
        addHelpParagraph(builder, bullet + "Embedded Mobile mail subscription functional RSS news network hard disks, classified website");
        addHelpParagraph(builder, bullet + "Recommendation website technology incorporates more than 60 wonderful website on the Internet");
        addNavLink(builder, backText, linkPrefix + anchorTop);

        addSection(builder, "Seen on PocketWeb5(RC4)", anchorAbout);
        builder.addText("  Example Software Limited", null, null, 0xff0000, 0, font);
        builder.newLine(font.getHeight());
        builder.addText("Official website:", null, null, 0, 0, font);
        addHelpLink(builder, "http://www.browser.example", "http://www.browser.example");
        builder.newLine(font.getHeight());
        builder.addText("Official download:", null, null, 0, 0, font);
        addHelpLink(builder, "http://wap.browser.example", "http://wap.browser.example");
        builder.newLine(font.getHeight());
        addHelpLink(builder, "More help>>", "www.browser.example/help_web.htm");
        builder.newLine(font.getHeight());
        addHelpLink(builder, "Users proposal>>", "www.browser.example/contact.htm");

        currentEntry = new Bookmark();
        currentEntry.visited = true;
        currentEntry.url = "http://help.html";
        currentPageUrl = "http://help.html";
        statusText = null;
    }

    private void addHelpParagraph(PageBuilder builder, String text)
    {
        addHelpLine(builder, text, 0);
        builder.newLine(font.getHeight());
    }

    /**
     * Adds one line of text followed by a gap of a third of a font line.
     */
    private void addHelpLine(PageBuilder builder, String text, int color)
    {
        builder.addText(text, null, null, color, 0, font);
        builder.newLine(font.getHeight() / 3);
    }

    private void addHelpText(PageBuilder builder, String text, int color)
    {
        builder.addText(text, null, null, color, 0, font);
        builder.newLine(font.getHeight());
    }

    private void addHelpLink(PageBuilder builder, String text, String url)
    {
        LinkElement link = new LinkElement(null, url, false, false);
        builder.addText(text, null, link, 0xff, 0, font);
        builder.addRegion(link);
    }

    /**
     * Starts a help section: an anchor to jump to, then a tinted heading box with rules above and
     * below.
     */
    private void addSection(PageBuilder builder, String text, String keyId)
    {
        builder.addAnchor(keyId);
        Slot slot = builder.beginSlot(0x808080);
        builder.addRule(0xeeeeee);
        builder.addText(text, null, null, 0xffffff, 1, font);
        builder.newLine(font.getHeight());
        builder.endSlot(slot);
        builder.y = slot.y + slot.height;
        builder.addRule(0xdddddd);
    }

    private void addNavLink(PageBuilder builder, String text, String url)
    {
        LinkElement link;
        link = new LinkElement(null, url, false, false);
        builder.addText("  " + text, null, link, 0xff, 1, font);
        builder.newLine(font.getHeight());
        builder.addRegion(link);
    }

    /**
     * Requests a repaint of the whole canvas.
     */
    public final void repaintCanvas()
    {
        repaintRegion2(0, 0, canvasWidth, canvasHeight);
    }

    public final void repaintRegion2(int x, int y, int width, int height)
    {
        repaintRegion(x, y, width, height);
    }

    public final void flushCanvas()
    {
        flush();
    }
}
