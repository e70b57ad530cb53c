/*
 * Tests the site features reached from the menu: recommended sites fetched from the local test
 * server, the "My site" list (feeds, cookie deletion, clipboard, storage on the phone), pages
 * preserved on the phone and reopened offline, and pages and links kept in the online space. Pages
 * come from Phone.site, screens are driven through private Command fields read with Phone.field,
 * and commandAction is called directly. The helpers choose, preserve, storage and row move through
 * the ImageScreen and its storage list. serverRecommends replaces the server's recommended list
 * before the recommendation tests.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.Before;
import org.junit.Test;

/**
 * Recommended sites; "My site"; pages saved on the phone and reopened offline;
 * addresses kept in the online space.
 */
public class SiteTest {
    /**
     * Refreshed from Phone before each test.
     */
    private BrowserController c;

    @Before
    public void browser() throws Exception {
        Phone.home();
        c = Phone.controller();
    }

    @Test
    public void recommendationIsFilledFromTheServerThenOpensASite() throws Exception {
        serverRecommends();
        SettingsStore.setRewebValue("");
        Phone.menu(c.recommendationItem); // nothing kept yet: asks the server (custom_update)
        // The server replies with a page counting the three entries set by serverRecommends, and
        // the browser page stays current.
        assertTrue(Phone.text(Phone.loaded()).contains("3 recommended websites updated."));
        assertSame(Phone.page(), Phone.current());

        // With a kept list now present, the same item opens the favorites screen instead of asking
        // the server.
        Phone.menu(c.recommendationItem);
        FavoritesScreen sites = Phone.shown(FavoritesScreen.class);
        // itemList starts with the category Local selected.
        FileBrowser list = (FileBrowser) Phone.field(sites, "itemList");
        assertEquals("Local", list.getSelectedItem().title);
        Phone.key('5'); // into the category
        Phone.key('8'); // past ".."
        assertEquals("Bm Page", list.getSelectedItem().title);
        // Key 5 on a site opens its address.
        Phone.key('5');
        assertTrue(Phone.text(Phone.loaded()).contains("Bookmark test page"));
    }

    @Test
    public void aSearchSiteAsksForAKeyword() throws Exception {
        serverRecommends();
        SettingsStore.setRewebValue("local|2|Local|1`local.google|1|Local Search|3"); // as citem brings it
        Phone.menu(c.recommendationItem);
        FavoritesScreen sites = Phone.shown(FavoritesScreen.class);
        Phone.key('5');
        Phone.key('8');
        // Opening a search site shows a Form with a keyword field.
        Phone.key('5');
        Form ask = Phone.shown(Form.class);
        Command search = (Command) Phone.field(sites, "searchCommand");
        // Searching with the field empty is refused with the "Can fill!" alert.
        sites.commandAction(search, ask);
        assertEquals("Can fill!", Phone.shown(Alert.class).getString());

        ((TextField) ask.get(0)).setString("blue sky");
        // The keyword replaces {keyword} in the site's address, with its space encoded as +, so
        // "blue sky" becomes q=blue+sky.
        sites.commandAction(search, ask);
        Phone.loaded();
        assertEquals(Phone.site + "/bm-two.html?q=blue+sky", Phone.page().currentPageUrl);
        assertTrue(Phone.text(Phone.page()).contains("The second page."));
    }

    @Test
    public void mySiteListsFeedsDeletesServerCookiesAndOpensStorageAndClipboard() throws Exception {
        Phone.open(Phone.site + "/bm-page.html");
        // Each row of My site is chosen in turn: the feed row loads a page listing Bm Feed, and
        // the cookie row loads the server's confirmation.
        choose("RSS subscription");
        assertTrue(Phone.text(Phone.loaded()).contains("Bm Feed"));
        choose("Delete COOKIE");
        assertTrue(Phone.text(Phone.loaded()).contains("Your cookies were deleted."));

        choose("Clipboard");
        Phone.shown(ReplicationScreen.class);
        // Local Storage shows the storage list, titled My memory, whose last row reports the total
        // space.
        javax.microedition.lcdui.List stored = storage(choose("Local Storage"));
        assertEquals("My memory", stored.getTitle());
        assertTrue(stored.getString(stored.size() - 1).startsWith("Total space :"));
    }

    @Test
    public void aSavedPageReopensOfflineAndIsDeleted() throws Exception {
        Browser page = Phone.open(Phone.site + "/bm-two.html");
        // Two pages are preserved under names before moving to a third page.
        preserve("Other");
        Phone.open(Phone.site + "/bm-page.html");
        preserve("Kept page");
        Phone.open(Phone.site + "/hello.html");

        ImageScreen mySite = choose("Local Storage");
        javax.microedition.lcdui.List stored = storage(mySite);
        // Three rows: the two saved pages and, last, the space row with the store's free size.
        assertEquals(3, stored.size());
        assertEquals("Total space :" + SettingsStore.getStoreFreeSize(), stored.getString(2));

        stored.setSelectedIndex(row(stored, "Kept page"), true);
        // The saved page reopens in the same Browser under its original address.
        mySite.commandAction(command(mySite, "openCommand"), stored);
        Phone.waitFor("the page", () -> Phone.current() == page);
        assertTrue(Phone.text(page).contains("Bookmark test page"));
        assertEquals(Phone.site + "/bm-page.html", page.currentPageUrl);

        // a reopened page has no entry of its own: Collectors, Home page, and Update of a page back from the cache
        Phone.menu(c.collectionsItem);
        // Collections on the reopened page shows the entry edit form.
        Phone.shown(EntryEditForm.class);
        Phone.home();
        Phone.menu(c.homePageItem);
        // The home page shows the history; Back then returns to the reopened page and then to
        // hello.html, and Update reloads it.
        assertTrue(Phone.text(Phone.loaded()).contains("Historic visit"));
        Phone.menu(c.backItem);
        assertTrue(Phone.text(Phone.loaded()).contains("Bookmark test page"));
        Phone.menu(c.backItem);
        assertEquals(Phone.site + "/hello.html", Phone.loaded().currentPageUrl);
        Phone.menu(c.refreshItem);
        assertTrue(Phone.text(Phone.loaded()).contains("Hello from the site"));

        stored.setSelectedIndex(row(stored, "Other"), true);
        mySite.commandAction(command(mySite, "deleteCommand"), stored);
        // Deleting Other leaves one page and the space row.
        assertEquals(2, stored.size());
        stored.setSelectedIndex(1, true); // the space row is not a page
        // Deleting the space row changes nothing, so Kept page is still the first row.
        mySite.commandAction(command(mySite, "deleteCommand"), stored);
        assertEquals("Kept page", stored.getString(0));

        // Delete all leaves only the space row and empties the stored record pairs.
        mySite.commandAction(command(mySite, "deleteAllCommand"), stored);
        assertEquals(1, stored.size());
        assertEquals(0, SettingsStore.loadRecordPairs().length);
    }

    @Test
    public void aSavedPageReopensWhereItWasScrolled() throws Exception {
        Browser page = Phone.open(Phone.site + "/page-long.html?kept");
        // Key 6 scrolls, and the test waits until the fling has stopped before reading positions.
        Phone.key('6');
        Phone.waitFor("the scroll", () -> !(Boolean) Phone.field(page, "flinging"));
        String line = null;
        // Finds the first row at or below scrollY whose text starts with Line; the loop ends at
        // the first match.
        for (int i = 0; line == null; i++) {
            Component row = (Component) page.rows.elementAt(i);
            line = row.y >= page.scrollY && String.valueOf(row.getText()).startsWith("Line") ? row.getText() : null;
        }
        preserve("Scrolled");
        ImageScreen mySite = choose("Local Storage");
        javax.microedition.lcdui.List stored = storage(mySite);
        stored.setSelectedIndex(row(stored, "Scrolled"), true);
        mySite.commandAction(command(mySite, "openCommand"), stored);
        Phone.waitFor("the page", () -> Phone.current() == page);
        boolean inView = false;
        // After reopening, that line must lie in the visible band: with scrollY 400 and
        // contentHeight 280, y must be from 400 up to 679.
        for (int i = 0; i < page.rows.size(); i++) {
            Component row = (Component) page.rows.elementAt(i);
            inView |= line.equals(row.getText()) && row.y >= page.scrollY && row.y < page.scrollY + page.contentHeight;
        }
        assertTrue(line + " at " + page.scrollY, inView);
        // Saved pages are removed so other tests see an empty store.
        mySite.commandAction(command(mySite, "deleteAllCommand"), stored);
    }

    @Test
    public void keepToTheInternetSiteSavesPageAndLinkShownOnTheMobileHardDisk() throws Exception {
        choose("Mobile hard disk"); // seen before anything is kept: shown again, it must not come from the cache
        assertFalse(Phone.text(Phone.loaded()).contains(Phone.site));
        Phone.open(Phone.site + "/bm-page.html");
        // Keeping the site saves the page's address and its links, and the server's reply lists
        // both.
        Phone.menu(c.keepSiteItem);
        String kept = Phone.text(Phone.loaded());
        assertTrue(kept, kept.contains("pages: " + Phone.site + "/bm-page.html"));
        assertTrue(kept, kept.contains("links: " + Phone.site + "/bm-two.html"));

        choose("Mobile hard disk");
        String disk = Phone.text(Phone.loaded());
        assertTrue(disk, disk.contains(Phone.site + "/bm-page.html"));
        assertTrue(disk, disk.contains(Phone.site + "/bm-two.html"));

        Browser page = Phone.open(Phone.site + "/page-form.html?lone");
        // Moves itemIndex forward to the first link that also has an image address.
        while (!(page.pageItems.elementAt(page.itemIndex) instanceof LinkElement) || page.getImageUrl() == null) {
            page.itemIndex++; // the lone image: its link is the server's "img:", not an address to keep
        }
        // Here only the image is kept, so the reply has an images line and no links line.
        Phone.menu(c.keepSiteItem);
        kept = Phone.text(Phone.loaded());
        assertTrue(kept, kept.contains("images: " + Phone.site + "/page-dot.png"));
        assertFalse(kept, kept.contains("links:"));
    }

    // ---- helpers ----

    /** Open > Site, then the row so labelled, as its list's select does. */
    private ImageScreen choose(String label) throws Exception {
        // The site item is used only when the screen is not already showing, so repeated calls
        // reuse the same screen.
        if (!(Phone.current() instanceof ImageScreen)) {
            Phone.menu(c.siteItem);
        }
        ImageScreen mySite = Phone.shown(ImageScreen.class);
        // The row is found by its exact label and activated through selectCommand, as the list's
        // select does.
        mySite.setSelectedIndex(row(mySite, label), true);
        mySite.commandAction(command(mySite, "selectCommand"), mySite);
        return mySite;
    }

    /** Tool > Preservation website under that name. */
    private void preserve(String name) throws Exception {
        Browser page = Phone.page();
        // Preservation asks for a name in a TextBox; the OK command is read by reflection and sent
        // to the controller, which shows a success alert before returning to the page.
        Phone.menu(c.preservationItem);
        TextBox box = Phone.shown(TextBox.class);
        box.setString(name);
        c.commandAction((Command) Phone.field(c, "preservationOkCommand"), box);
        assertEquals("Successful preservation", Phone.shown(Alert.class).getString());
        Phone.waitFor("the page", () -> Phone.current() == page);
    }

    /** The list of pages saved on the phone, once shown. */
    private static javax.microedition.lcdui.List storage(ImageScreen mySite) throws Exception {
        // storageList becomes current after the Local Storage row is chosen, so the helper waits
        // for it.
        javax.microedition.lcdui.List stored = (javax.microedition.lcdui.List) Phone.field(mySite, "storageList");
        Phone.waitFor("the stored pages", () -> Phone.current() == stored);
        return stored;
    }

    /**
     * Exact, case-sensitive match of the row text; a missing label fails the test with an
     * AssertionError.
     */
    private static int row(javax.microedition.lcdui.List list, String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static Command command(ImageScreen mySite, String name) throws Exception {
        return (Command) Phone.field(mySite, name);
    }

    /** The stand-in's recommended sites, pointed at the local site (its own list names outside hosts). */
    @SuppressWarnings("unchecked")
    private static void serverRecommends() throws Exception {
        // Reaches the server's protocol object and replaces its private recommended list by
        // reflection.
        Object protocol = Phone.field(Phone.server, "protocol");
        Field f = protocol.getClass().getDeclaredField("recommended");
        f.setAccessible(true);
        // Five strings per entry: the first entry is the category Local with no address, and the
        // other two point at Phone.site, the search one with a {keyword} placeholder.
        List<String[]> sites = new ArrayList<>();
        sites.add(new String[] {"local", "2", "Local", "1", ""});
        sites.add(new String[] {"local.page", "1", "Bm Page", "2", Phone.site + "/bm-page.html"});
        sites.add(new String[] {"local.google", "1", "Local Search", "3", Phone.site + "/bm-two.html?q={keyword}"});
        f.set(protocol, sites);
    }
}
