/*
 * JUnit tests of bookmarks: adding the current page, the manager screen with folders, moves, edits
 * and deletes, the recent-visit row, the edit form's checks, server sync, scrolling a long list
 * and an emptied folder. Each test starts on the home page with the bookmark store deleted. The
 * helpers drive the manager as a user would: act runs a menu entry fetched by its field name,
 * select moves the selection with keypad keys, fill types into an edit form and saves it, and
 * labels reads the stored bookmarks back in order, so checks go against storage rather than the
 * screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.Before;
import org.junit.Test;

/** Bookmarks (Collectors, "My collection"), kept in RMS; their sync with the server. */
public class BookmarkTest {
    @Before
    public void noBookmarks() throws Exception {
        Phone.home();
        SettingsStore.deleteBookmarkStore(); // the bookmark store, as "Delete all" clears it
    }

    @Test
    public void collectorsAddsTheCurrentPageKeptAcrossARestartAndOpenedFromTheManager() throws Exception {
        Browser page = Phone.open(Phone.site + "/bm-page.html");
        Phone.menu(Phone.controller().collectionsItem);
        EntryEditForm form = Phone.shown(EntryEditForm.class);
        // The form is prefilled with the current page's title.
        assertEquals("Bm Test Page", ((TextField) Phone.field(form, "nameField")).getString());
        save(form);
        Phone.waitFor("the page", () -> Phone.current() == page);

        // A restart shows the bookmark was written to storage, not only held in memory.
        Phone.quit();
        Phone.launch();
        Phone.menu(Phone.controller().bookmarkItem);
        CatalogScreen manager = Phone.shown(CatalogScreen.class);
        select(manager, "Bm Test Page");
        act(manager, "confirmItem");
        assertTrue(Phone.text(Phone.loaded()).contains("Bookmark test page"));
        assertEquals(Phone.site + "/bm-page.html", Phone.page().currentPageUrl);
    }

    @Test
    public void managerMakesFoldersMovesEditsAndDeletes() throws Exception {
        CatalogScreen manager = manager();
        add(manager, "newItem", "Alpha", Phone.site + "/bm-page.html");
        add(manager, "newCatalogItem", "Folder", null);
        add(manager, "newItem", "Beta", Phone.site + "/bm-two.html");
        // labels lists every stored entry, folders included, in stored order, each followed by a
        // bar.
        assertEquals("Alpha|Folder|Beta|", labels());

        select(manager, "Beta");
        // Moving Beta up swaps it with Folder; moving Alpha down then swaps it with Beta, giving
        // Beta|Alpha|Folder.
        act(manager, "moveUpItem"); // up
        assertEquals("Alpha|Beta|Folder|", labels());
        select(manager, "Alpha");
        act(manager, "moveDownItem"); // down
        assertEquals("Beta|Alpha|Folder|", labels());

        select(manager, "Alpha");
        act(manager, "editorItem");
        EntryEditForm editor = Phone.shown(EntryEditForm.class);
        ((TextField) Phone.field(editor, "nameField")).setString("Alpha 2");
        save(editor);
        Phone.waitFor("the manager", () -> Phone.current() == manager);

        select(manager, "Alpha 2");
        act(manager, "moveItem"); // to a folder
        List folders = (List) Phone.field(manager, "contentsList");
        // Row 1 of the chooser must be Folder for the selection below to file Alpha 2 under it.
        assertEquals("Folder", folders.getString(1));
        folders.setSelectedIndex(1, true);
        manager.commandAction((Command) Phone.field(manager, "okCommand"), folders);
        // The stored text holds Alpha 2, its folder and its address joined by bars, so this checks
        // the move changed only the folder.
        assertTrue(SettingsStore.bookmarksToString().contains("Alpha 2|Folder|" + Phone.site + "/bm-page.html`"));

        select(manager, "Folder");
        act(manager, "confirmItem"); // into the folder
        // Row 0 is not a bookmark here, so the folder's one bookmark sits at row 1.
        assertEquals("Alpha 2", list(manager).getItem(1).title);
        act(manager, "upperItem");
        select(manager, "Folder");
        // Deleting a folder also removes what it holds, so only Beta is left.
        act(manager, "deleteItem"); // the folder with what it holds
        assertEquals("Beta|", labels());

        act(manager, "deleteAllItem");
        Form ask = Phone.shown(Form.class);
        assertEquals("Bookmark the need to remove all data?", ((StringItem) ask.get(0)).getText());
        // Confirming from the question form deletes everything; the list keeps only its Recent
        // visit row.
        manager.commandAction((Command) Phone.field(manager, "deleteOkCommand"), ask);
        assertEquals("", labels());
        assertEquals(1, list(manager).getItemCount()); // only "Recent visit"
    }

    @Test
    public void theRecentVisitRowReopensTheLastPageVisited() throws Exception {
        Phone.open(Phone.site + "/bm-two.html");
        Phone.menu(Phone.controller().homePageItem);
        CatalogScreen manager = manager();
        // After a page is visited, the manager opens with the Recent visit row selected, titled
        // with that page's title.
        assertEquals("Recent visit-Two", list(manager).getSelectedItem().title);
        act(manager, "confirmItem");
        Phone.waitFor("the page", () -> (Phone.site + "/bm-two.html").equals(Phone.loaded().currentPageUrl));
        assertTrue(Phone.text(Phone.page()).contains("The second page."));
    }

    @Test
    public void editFormRefusesEmptyFieldsAndATakenFolderName() throws Exception {
        CatalogScreen manager = manager();
        add(manager, "newCatalogItem", "Folder", null);
        // Each refusal returns the alert text and goes back to the manager, so one manager serves
        // all four attempts; a name of a single space is refused like an empty one.
        assertEquals("Keep the same name list!", refusal(manager, "newCatalogItem", "Folder", null));
        assertEquals("Contents of the air!", refusal(manager, "newCatalogItem", " ", null));
        assertEquals("Name space!", refusal(manager, "newItem", "", "http://x/"));
        assertEquals("At the air!", refusal(manager, "newItem", "Name", " "));
        assertEquals("Folder|", labels());
    }

    @Test
    public void syncUploadsTheBookmarksAndDownloadBringsThemBack() throws Exception {
        BrowserController c = Phone.controller();
        Phone.menu((DataEntry) Phone.field(c, "uploadItem"));
        // With nothing stored, upload only shows an alert and then returns to the page.
        assertEquals("No record! Not upload", Phone.shown(Alert.class).getString());
        Phone.waitFor("the page", () -> Phone.current() == Phone.page());

        // The folder is saved before the bookmark that names it as its folder.
        SettingsStore.saveBookmark(-1, "Folder", "", "", false);
        SettingsStore.saveBookmark(-1, "Alpha", Phone.site + "/bm-page.html", "Folder", false);
        CatalogScreen manager = manager();
        act(manager, "syncItem"); // Synchronization management
        assertTrue(Phone.text(Phone.loaded()).contains("bookmarks are kept for you"));
        assertEquals(1, Phone.page().viewMode); // Upload and Download join the menu

        Phone.menu((DataEntry) Phone.field(c, "uploadItem"));
        assertTrue(Phone.text(Phone.loaded()).contains("2 bookmarks are kept for you."));
        // The local store is replaced by one stale entry, so the download must overwrite it with
        // the two uploaded ones.
        SettingsStore.deleteBookmarkStore();
        SettingsStore.saveBookmark(-1, "Stale", "http://stale/", "", false);

        Phone.menu((DataEntry) Phone.field(c, "downloadFavItem"));
        assertTrue(Phone.text(Phone.loaded()).contains("2 bookmarks downloaded."));
        assertEquals("Folder|Alpha|", labels());
        assertTrue(SettingsStore.bookmarksToString().contains("Alpha|Folder|" + Phone.site + "/bm-page.html`"));
    }

    @Test
    public void aLongListPagesBackToItsTopAndItsBarFollowsTheList() throws Exception {
        for (int i = 0; i < 40; i++) {
            SettingsStore.saveBookmark(-1, "B" + i, Phone.site + "/bm-page.html", "", false);
        }
        CatalogScreen manager = manager();
        FileBrowser list = list(manager);
        // Each row is the font height plus two pixels; the test rebuilds the list's geometry from
        // the same values to predict the scroll bar.
        int rowH = list.font.getHeight() + 2;
        int top = (Integer) Phone.field(list, "originY");
        int height = (Integer) Phone.field(list, "height");
        int listHeight = list.getItemCount() * rowH; // the whole list's height
        // With height 200 and rows of 20 this is (10 - 1) * 20 = 180, the offset the down key must
        // reach exactly and stop at.
        int lastButOne = (height / rowH - 1) * rowH;
        for (int i = 0; i < 60 && (Integer) Phone.field(list, "scrollOffset") < lastButOne; i++) {
            Phone.key('8');
        }
        assertEquals(lastButOne, Phone.field(list, "scrollOffset"));
        manager.flush();
        // The thumb's height is the visible share of the list: with height 200 and a list 820
        // high, 200 * 200 / 820 = 48 in integer division.
        assertEquals(height * height / listHeight, Phone.field(list, "thumbHeight"));
        // The thumb's top is the list top plus the scroll offset scaled the same way: 200 * 180 /
        // 820 = 43 pixels below originY.
        assertEquals(top + height * lastButOne / listHeight, list.thumbY);
        Phone.key('4'); // a page up
        assertEquals(0, Phone.field(list, "scrollOffset"));
    }

    @Test
    public void aFolderLeftEmptyByDeleteAllTakesKeysTapsAndItsMenu() throws Exception {
        SettingsStore.saveBookmark(-1, "Folder", "", "", false);
        CatalogScreen manager = manager();
        select(manager, "Folder");
        act(manager, "confirmItem"); // into the folder: the menu gains "Return", the right soft key is "Upper"
        ListMenu menu = (ListMenu) Phone.field(manager, "menu");
        Phone.key(BrowserUtils.keyLeftSoft); // the menu
        manager.flush();
        Phone.key('2'); // up from the first row: the last one
        Phone.key(BrowserUtils.keyRightSoft); // "Upper" takes "Return" out of the menu
        manager.flush();
        assertSame(Phone.field(manager, "syncItem"), menu.getFocused()); // still the last row
        Phone.key(BrowserUtils.keyLeftSoft); // the menu closes

        select(manager, "Folder");
        act(manager, "confirmItem");
        act(manager, "deleteAllItem");
        manager.commandAction((Command) Phone.field(manager, "deleteOkCommand"), Phone.shown(Form.class));
        Phone.waitFor("the manager", () -> Phone.current() == manager);
        assertNull(list(manager).getSelectedItem()); // nothing left to show in the folder
        manager.keyPressed('2'); // up, on this thread so that a failure shows here
        // A tap just inside the list's top edge, with no row there to hit.
        manager.pointerPressed(10, (Integer) Phone.field(list(manager), "originY") + 5); // a tap on the list
        // Delete and Upper also run on the empty folder; the test only needs them to complete
        // without error.
        act(manager, "deleteItem");
        act(manager, "upperItem");
        Phone.key(BrowserUtils.keyRightSoft); // "Return"
        // Ending on the browser screen shows the manager still answers keys after all these
        // actions on an empty folder.
        Phone.shown(Browser.class);
    }

    // ---- helpers ----

    private static CatalogScreen manager() throws Exception {
        Phone.menu(Phone.controller().bookmarkItem);
        return Phone.shown(CatalogScreen.class);
    }

    /** The manager's "New" or "New catalogs", its form filled and kept. */
    private static void add(CatalogScreen manager, String item, String name, String address) throws Exception {
        fill(manager, item, name, address);
        Phone.waitFor("the manager", () -> Phone.current() == manager);
    }

    /** The alert a refused form shows; then back to the manager with the form's "Return". */
    private static String refusal(CatalogScreen manager, String item, String name, String address) throws Exception {
        EntryEditForm form = fill(manager, item, name, address);
        // The refused form shows an alert and then comes back itself, so its Return command is
        // needed to get back to the manager.
        String said = Phone.shown(Alert.class).getString();
        Phone.waitFor("the form again", () -> Phone.current() == form);
        form.commandAction((Command) Phone.field(form, "returnCommand"), form);
        return said;
    }

    private static EntryEditForm fill(CatalogScreen manager, String item, String name, String address) throws Exception {
        // Waiting for the manager first keeps act from running while an earlier screen change is
        // still pending.
        Phone.waitFor("the manager", () -> Phone.current() == manager);
        act(manager, item);
        EntryEditForm form = Phone.shown(EntryEditForm.class);
        ((TextField) Phone.field(form, "nameField")).setString(name);
        if (address != null) {
            ((TextField) Phone.field(form, "addressField")).setString(address);
        }
        save(form);
        return form;
    }

    private static void save(EntryEditForm form) throws Exception {
        // Saving runs the form's preservationCommand through its own listener, as pressing it
        // would.
        form.commandAction((Command) Phone.field(form, "preservationCommand"), form);
    }

    private static void act(CatalogScreen manager, String item) throws Exception {
        // The menu entry is read from the manager's field by name and handed to onMenuAction as a
        // menu pick would be.
        manager.onMenuAction((DataEntry) Phone.field(manager, item), manager);
    }

    private static FileBrowser list(CatalogScreen manager) throws Exception {
        return (FileBrowser) Phone.field(manager, "bookmarkList");
    }

    /** Moves the selection with the keypad (1: top, 8: down) to the row titled so. */
    private static void select(CatalogScreen manager, String title) throws Exception {
        Phone.waitFor("the manager", () -> Phone.current() == manager);
        Phone.key('1');
        // At most 20 steps, so a title that is never reached ends in the assertion below rather
        // than an endless loop.
        for (int i = 0; i < 20 && !title.equals(list(manager).getSelectedItem().title); i++) {
            Phone.key('8');
        }
        assertEquals(title, list(manager).getSelectedItem().title);
    }

    private static String labels() {
        StringBuffer sb = new StringBuffer();
        ItemState[] all = SettingsStore.loadBookmarks();
        // A null result counts as no bookmarks and gives an empty string.
        for (int i = 0; all != null && i < all.length; i++) {
            sb.append(all[i].label).append('|');
        }
        return sb.toString();
    }

}
