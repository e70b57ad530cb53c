/*
 * Exercises the browser's tools on the emulated phone against pages from the test site: copying
 * text into clipboard records and pasting it back, finding text and its next match, the page
 * attributes form, the image quality setting, and picking an online-space file for an upload
 * field. Each test begins at the browser with its controller in c. Commands are fired by reading
 * the screens' private Command fields through Phone.field and calling commandAction directly. The
 * static helpers read the clipboard store, drive the paste screen, move focus to an item type and
 * inspect the rendered rows.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.Before;
import org.junit.Test;

/**
 * Tools: copy (Replication, every text form's copy) and paste (Adhesive); find in the page and find
 * next (# *); page attributes; image quality (Installed > Photo) sent with each request; a file from
 * the mobile hard disk for an upload field.
 */
public class ToolTest {
    /**
     * Set before each test; its menu items and command fields are what the tests fire.
     */
    private BrowserController c;

    @Before
    public void browserShown() throws Exception {
        Phone.home();
        c = Phone.controller();
    }

    /** The newest clipboard record: {id, label, text}. */
    static String[] lastCopied() {
        // Ids are compared as numbers, so "10" counts as newer than "9", which a string comparison
        // would get wrong. The result is null when the store holds no records.
        String[] last = null;
        for (String[] r : SettingsStore.loadRecordTriples()) {
            last = last == null || Integer.parseInt(r[0]) > Integer.parseInt(last[0]) ? r : last;
        }
        return last;
    }

    /** Pastes the clipboard record holding the text, as ReplicationScreen's OK does. */
    static void paste(String text) throws Exception {
        // Only works while a ReplicationScreen is shown, which the callers bring up by firing a
        // paste or Adhesive command first. Each row is {id, label, text}, and rows are matched on
        // the text column.
        ReplicationScreen screen = Phone.shown(ReplicationScreen.class);
        String[][] rows = (String[][]) Phone.field(screen, "rows");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][2].equals(text)) {
                screen.setSelectedIndex(i, true);
            }
        }
        screen.commandAction((Command) Phone.field(screen, "okCommand"), screen);
    }

    /**
     * Moves focus to the first page item of the given type. It fails with the type's name when
     * there is none, rather than letting a later step misfire.
     */
    static void focus(Browser page, Class<?> type) throws Exception {
        for (int i = 0; i < page.pageItems.size(); i++) {
            if (type.isInstance(page.pageItems.elementAt(i))) {
                page.itemIndex = i;
                return;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on the page");
    }

    /** The text at the top of the screen. */
    static String topRow(Browser page) {
        // The first text row at or below the scroll offset is the one shown at the top of the
        // screen. This is how the search tests see where the page was scrolled to. It gives null
        // when no text row is below the offset.
        for (Object row : page.rows) {
            if (row instanceof TextItem2 && ((Component) row).y >= page.scrollY) {
                return ((Component) row).getText();
            }
        }
        return null;
    }

    @Test
    public void copiesSelectedTextScreenAndWholePageAndPastesIntoTheAddress() throws Exception {
        // Focusing the link makes the first copy option take the link's text.
        focus(Phone.open(Phone.site + "/tool-page.html"), LinkElement.class); // "Next link"
        // The options in order: the focused item, the text on screen, and the whole page.
        String[] expected = {"Next link", "Alpha words here", "Delta needle two"};
        for (int i = 0; i < 3; i++) {
            Phone.menu(c.replicationItem);
            List list = Phone.shown(List.class);
            list.setSelectedIndex(i, true);
            c.commandAction((Command) Phone.field(c, "replicationOkCommand"), list);
            assertEquals("Reproduction of text", Phone.alert());
            // contains rather than equals, since the screen and page copies hold more than these
            // words.
            assertTrue(lastCopied()[2], lastCopied()[2].contains(expected[i]));
        }

        // The copy left an alert or list on the display, so the browser is put back before its
        // menu is used.
        BrowserController.display.setCurrent(Phone.page());
        Phone.menu(c.addressItem);
        AddressForm form = Phone.shown(AddressForm.class);
        form.commandAction((Command) Phone.field(form, "pasteCommand"), form);
        paste("Next link");
        assertSame(form, Phone.shown(AddressForm.class));
        assertEquals("http://www.Next link", ((TextField) Phone.field(form, "addressField")).getString());
    }

    @Test
    public void everyTextFormCopiesItsTextUnderATenCharacterLabelAndNothingWhenEmpty() throws Exception {
        Browser page = Phone.open(Phone.site + "/tool-page.html");
        focus(page, TextEditor.class); // the page's text input
        // The select key on a focused text input opens its TextBox.
        Phone.key(Canvas.KEY_NUM5);
        TextBox box = Phone.shown(TextBox.class);
        box.setString("typed into the page");
        TextEditor editor = (TextEditor) page.pageItems.elementAt(page.itemIndex);
        editor.commandAction(Phone.command(box, "Replication"), box);
        assertEquals("Reproduction of text", Phone.alert());
        // The label is the first ten characters: "typed into the page" gives "typed into", nine
        // letters and one space.
        assertArrayEquals(new String[] {"typed into", "typed into the page"},
                new String[] {lastCopied()[1], lastCopied()[2]});
        editor.commandAction(Phone.command(box, "Adhesive"), box);
        paste("typed into the page");
        // Adhesive appends the pasted text after what the box already holds, so the text appears
        // twice.
        assertEquals("typed into the pagetyped into the page", Phone.shown(TextBox.class).getString());

        BrowserController.display.setCurrent(page);
        Phone.menu(c.addressItem);
        AddressForm address = Phone.shown(AddressForm.class);
        address.commandAction((Command) Phone.field(address, "copyCommand"), address);
        assertEquals("Reproduction of text", Phone.alert());
        // The address form copies its field as it stands, which is only the default prefix.
        assertEquals("http://www.", lastCopied()[2]);

        BrowserController.display.setCurrent(page);
        Phone.menu(c.collectionsItem);
        EntryEditForm entry = Phone.shown(EntryEditForm.class);
        entry.commandAction((Command) Phone.field(entry, "copyCommand"), (TextField) Phone.field(entry, "addressField"));
        assertEquals("Reproduction of text", Phone.alert());
        // The entry form is filled with the current page's address, so that is what is copied.
        assertEquals(Phone.site + "/tool-page.html", lastCopied()[2]);

        BrowserController.display.setCurrent(page);
        Phone.menu(c.smsItem);
        PhoneForm sms = Phone.shown(PhoneForm.class);
        // The newest id before the copy; it is unchanged afterwards only if no record was added.
        String before = lastCopied()[0];
        sms.commandAction((Command) Phone.field(sms, "copyCommand"), sms); // the message is empty: nothing is copied
        assertEquals(before, lastCopied()[0]);
        ((TextField) Phone.field(sms, "messageField")).setString("See you");
        sms.commandAction((Command) Phone.field(sms, "copyCommand"), sms);
        assertEquals("Reproduction of text", Phone.alert());
        assertEquals("See you", lastCopied()[2]);
    }

    @Test
    public void findsTextThenFindsNextWithHashStar() throws Exception {
        Browser page = Phone.open(Phone.site + "/tool-long.html");
        Phone.menu(c.searchItem);
        TextBox box = Phone.shown(TextBox.class);
        box.setString("needle");
        c.commandAction((Command) Phone.field(c, "searchOkCommand"), box);
        // The search scrolls the same Browser object rather than opening a new page.
        assertSame(page, Phone.shown(Browser.class));
        assertEquals("Line 15 needle", topRow(page));

        // '#' followed by '*' is the find-next key sequence; it moves to the next match further
        // down.
        Phone.key('#');
        Phone.key('*');
        assertEquals("Line 30 needle", topRow(page));
    }

    @Test
    public void searchWithoutKeywordAsksForOne() throws Exception {
        Phone.menu(c.searchItem);
        TextBox box = Phone.shown(TextBox.class);
        // A keyword of only spaces counts as no keyword.
        box.setString("  ");
        c.commandAction((Command) Phone.field(c, "searchOkCommand"), box);
        assertEquals("Please input keywords", Phone.alert());
    }

    @Test
    public void pageAttributesOpenCopyPasteAndClearEachAddress() throws Exception {
        Browser page = Phone.open(Phone.site + "/tool-page.html");
        // Advances focus until an item reports an image address, so the form below gets an image
        // and a link address.
        for (page.itemIndex = 0; page.getImageUrl() == null; page.itemIndex++) {
            // focus the image link
        }
        Phone.menu(c.pageAttributesItem);
        AddressForm form = Phone.shown(AddressForm.class);
        TextField pageUrl = (TextField) Phone.field(form, "addressField");
        TextField photo = (TextField) Phone.field(form, "photoField");
        TextField link = (TextField) Phone.field(form, "linkField");
        assertEquals(Phone.site + "/tool-page.html", pageUrl.getString());
        // startsWith, since the photo address may carry more after the file name.
        assertTrue(photo.getString(), photo.getString().startsWith(Phone.site + "/tool-dot.png"));
        assertEquals(Phone.site + "/tool-next.html", link.getString());

        // The item passed names the field to work on, here the link field.
        form.commandAction((Command) Phone.field(form, "copyCommand"), link);
        assertEquals("Reproduction of text", Phone.alert());
        assertEquals(link.getString(), lastCopied()[2]);
        form.commandAction((Command) Phone.field(form, "emptyCommand"), photo);
        assertEquals("", photo.getString());
        form.commandAction((Command) Phone.field(form, "pasteCommand"), photo);
        paste(link.getString());
        assertEquals(link.getString(), photo.getString());

        // OK opens whatever the photo field now holds, which after the paste is the link's
        // address.
        form.commandAction((Command) Phone.field(form, "okCommand"), photo);
        assertTrue(Phone.text(Phone.loaded()).contains("You reached the next page"));
    }

    @Test
    public void theStartPageHasNoAttributes() throws Exception {
        // The start page comes first, so the attributes command has no page to describe.
        Phone.menu(c.homePageItem);
        Phone.menu(c.pageAttributesItem);
        assertEquals("Inquiries can not attribute!", Phone.alert());
    }

    /**
     * Chooses list entry quality (0 to 4) in the Photo setting. The confirming alert must echo
     * that entry's text.
     */
    private void photo(int quality) throws Exception {
        BrowserController.display.setCurrent(Phone.page());
        Phone.menu(c.photoItem);
        List list = Phone.shown(List.class);
        list.setSelectedIndex(quality, true);
        c.commandAction((Command) Phone.field(c, "photoOkCommand"), list);
        assertEquals("Switching to have:" + list.getString(quality), Phone.alert());
    }

    /**
     * True when a rendered row is an image whose source is the test site's dot picture.
     */
    static boolean hasImage(Browser page) {
        for (Object row : page.rows) {
            if (row instanceof ImageRef && ((ImageRef) row).src.contains("tool-dot.png")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void photoQualityIsSentWithEachRequest() throws Exception {
        photo(0); // "No map": the server sends the image's alt text instead of the image
        Browser page = Phone.open(Phone.site + "/tool-page.html?photo=0");
        assertTrue(Phone.text(page), Phone.text(page).contains("[dot]"));
        assertFalse(hasImage(page));

        // each other level its own picture: smaller or fewer colours below "Full Color", which keeps the original
        java.util.Set<String> pictures = new java.util.HashSet<>();
        String picture = null;
        for (int quality = 1; quality <= 4; quality++) {
            photo(quality);
            page = Phone.open(Phone.site + "/tool-page.html?photo=" + quality);
            assertTrue(hasImage(page));
            assertFalse(Phone.text(page).contains("[dot]"));
            // The decoded pictures are keyed by source plus a "#" suffix. Each one is summarised
            // as width x height and its top-left pixel's RGB in hex, with the alpha byte masked
            // off.
            for (java.util.Enumeration<?> names = page.images.keys(); names.hasMoreElements(); ) {
                Object name = names.nextElement();
                if (name.toString().contains("tool-dot.png#")) {
                    Image img = (Image) page.images.get(name);
                    int[] rgb = new int[1];
                    img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
                    picture = img.getWidth() + "x" + img.getHeight() + " " + Integer.toHexString(rgb[0] & 0xffffff);
                }
            }
            pictures.add(picture);
        }
        // Four different summaries mean each level from 1 to 4 gave the dot a picture of its own.
        assertEquals(pictures.toString(), 4, pictures.size());
        // After the loop, picture holds the last level (4, "Full Color"): a 40x30 image whose
        // top-left pixel is c81e1e.
        assertEquals("40x30 c81e1e", picture);
    }

    @Test
    public void picksAFileFromTheMobileHardDiskForAnUploadField() throws Exception {
        // StringBuffer, because the handler appends on the server's thread while the test reads
        // afterwards.
        StringBuffer uploaded = new StringBuffer();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every GET answers with a page whose multipart form has a file field "doc" and a Send
        // button. A POST records the raw body and answers "Upload received".
        http.createContext("/", x -> {
            boolean post = x.getRequestMethod().equals("POST");
            uploaded.append(post ? new String(x.getRequestBody().readAllBytes(), "UTF-8") : "");
            byte[] out = (post ? "<p>Upload received</p>" : "<html><head><title>Upload page</title></head><body>"
                    + "<form action=\"/up\" method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"doc\">"
                    + "<input type=\"submit\" name=\"go\" value=\"Send\"></form></body></html>").getBytes("UTF-8");
            x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            x.sendResponseHeaders(200, out.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(out);
            }
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            Phone.open(base + "/form");
            // Keeps the form page's address in the online space; Phone.loaded waits for that
            // answer.
            Phone.menu(c.keepSiteItem); // the page goes to the online space
            Phone.loaded();
            Browser page = Phone.open(base + "/form?again");

            focus(page, VisitItem.class);
            // The select key on the file field opens the mobile hard disk picker, which loads its
            // list from the server.
            Phone.key(Canvas.KEY_NUM5);
            DocumentScreen disk = Phone.shown(DocumentScreen.class);
            Phone.loaded();
            FileBrowser list = (FileBrowser) Phone.field(disk, "menu");
            assertEquals("pages", list.getSelectedItem().title);
            disk.keyPressed(Canvas.KEY_NUM5); // into "pages"
            // Steps down past entries whose state is not "1" (the syncmdisk records of kept items
            // start with "1|", folders with "0|"). It also stops when nothing is selected, and
            // then the assert below fails.
            while (list.getSelectedItem() != null && !"1".equals(list.getSelectedItem().state)) {
                disk.keyPressed(Canvas.KEY_NUM8);
            }
            assertEquals(base + "/form", list.getSelectedItem().title);
            disk.commandAction((Command) Phone.field(disk, "choiceCommand"), disk);

            assertSame(page, Phone.shown(Browser.class));
            TextEntry field = (TextEntry) Phone.field(page.pageItems.elementAt(page.itemIndex), "link");
            assertEquals(base + "/form", field.text);
            assertTrue(field.getValue(), field.getValue().startsWith("file|mdisk://pages/"));

            focus(page, Bubble.class); // Send
            Phone.key(Canvas.KEY_NUM5);
            assertTrue(Phone.text(Phone.loaded()).contains("Upload received"));
            // The file name is the kept address's last path segment once any query is dropped:
            // ".../form" gives "form".
            assertTrue(uploaded.toString(), uploaded.indexOf("name=\"doc\"; filename=\"form\"") > 0);
            // The uploaded content is the page fetched from the kept address, so its title shows
            // up in the body.
            assertTrue(uploaded.toString(), uploaded.indexOf("<title>Upload page</title>") > 0);
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            http.stop(0);
        }
    }
}
