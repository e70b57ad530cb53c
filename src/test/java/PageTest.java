/*
 * Tests loading and navigation in the WebClient MIDlet: typed addresses and the recent list, page
 * rendering and forms, cookies across a redirect, focus and scrolling by key, Stop, the
 * back/forward cache with Update, and the start page's history. Static pages come from Phone.site.
 * ownServer starts a second loopback server for answers that need state or timing, and the counter
 * it shares between /count and /post lets a test tell a fresh request from a cached page. Helpers
 * drive the MIDlet as a user would, through menu items, form commands and key presses. They then
 * wait with Phone.loaded or Phone.waitFor, because loading runs on other threads.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A typed address; a page through the proxy (text, links, image, form, cookies, redirect);
 * scroll, focus, Stop; back, forward, page cache, Update; history on the start page.
 */
public class PageTest {
    /**
     * Base URL of the server started in ownServer; set once before any test runs.
     */
    private static String own;
    /**
     * One counter serves both /count and /post, and each request increments it. A value that stays
     * unchanged therefore shows that a page came from the cache.
     */
    private static final AtomicInteger counts = new AtomicInteger();
    /**
     * Each latch has a count of 1, so only the first /slow request is held back. After slowGo is
     * released, later /slow requests answer at once.
     */
    private static final CountDownLatch slowSeen = new CountDownLatch(1);
    private static final CountDownLatch slowGo = new CountDownLatch(1);

    /** A server for what static files can't do: a cookie with a redirect, a visit counter, a slow page. */
    @BeforeClass
    public static void ownServer() throws Exception {
        // Port 0 takes any free port; own is built from the port actually bound.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/set", ex -> {
            // Path=/ makes the cookie apply to every path on this host, including /show, where it
            // is echoed.
            ex.getResponseHeaders().add("Set-Cookie", "page=yum; Path=/");
            ex.getResponseHeaders().add("Location", "/show");
            // A length of -1 sends the 302 with no body, leaving only the Location header to
            // follow.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        // When no cookie came back, getFirst yields null and the page reads "Cookie seen null".
        http.createContext("/show", ex -> answer(ex, "Cookie seen " + ex.getRequestHeaders().getFirst("Cookie")));
        http.createContext("/count", ex -> answer(ex, "Visit " + counts.incrementAndGet()));
        // The form posts its text input together with the submit button's name and value, so the
        // body is word=hi&go=Send.
        http.createContext("/ask", ex -> answer(ex, "Ask", "<form action=\"/post\" method=\"post\"><input name=\"word\" value=\"hi\">"
                + "<input type=\"submit\" name=\"go\" value=\"Send\"></form>"));
        // The posted body is echoed after the counter, for example "Post 3 word=hi&go=Send".
        http.createContext("/post", ex -> answer(ex, "Post " + counts.incrementAndGet() + " " + new String(ex.getRequestBody().readAllBytes())));
        http.createContext("/slow", ex -> {
            slowSeen.countDown();
            try {
                // Holds the request until the test releases it or 20 seconds pass; an interrupt
                // also ends the wait, and the page is answered anyway.
                slowGo.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer now
            }
            answer(ex, "Slow page");
        });
        // A cached pool lets other paths answer while /slow holds one thread; without an executor
        // all requests would share the server's single thread.
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        own = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static void answer(HttpExchange ex, String text) throws java.io.IOException {
        // The same text serves as both title and body.
        answer(ex, text, text);
    }

    private static void answer(HttpExchange ex, String title, String html) throws java.io.IOException {
        byte[] body = ("<html><head><title>" + title + "</title></head><body>" + html + "</body></html>").getBytes();
        ex.getResponseHeaders().add("Content-Type", "text/html");
        ex.sendResponseHeaders(200, body.length);
        // Closing the response body in try-with-resources ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static AddressForm addressForm() throws Exception {
        // The form may become current later, on the event thread, so the wait is needed before the
        // cast.
        Phone.menu(Phone.controller().addressItem);
        Phone.waitFor("the address form", () -> Phone.current() instanceof AddressForm);
        return (AddressForm) Phone.current();
    }

    /** Types an address into Open > Address and presses "Determined". */
    private static void type(AddressForm form, String address) throws Exception {
        ((TextField) Phone.field(form, "addressField")).setString(address);
        // Calls the form's command handler directly with its own OK command, as the soft key
        // would.
        form.commandAction((Command) Phone.field(form, "okCommand"), form);
    }

    /** Presses 8 until the focused item passes the test, then 5 on it. */
    private static Browser activate(Predicate<Object> focused) throws Exception {
        // Presses 8 up to 80 times. The bounds check skips a focus index of -1 or one past the
        // item list.
        for (int i = 0; i < 80; i++) {
            Browser page = Phone.page();
            if (page.itemIndex >= 0 && page.itemIndex < page.pageItems.size()
                    && focused.test(page.pageItems.elementAt(page.itemIndex))) {
                // The char '5' has the same code as Canvas.KEY_NUM5, so the focused item is
                // activated.
                Phone.key('5');
                return Phone.loaded();
            }
            Phone.key('8');
        }
        throw new AssertionError("nothing to focus");
    }

    /** Activates the start page's "Historic visit" row of that address. */
    private static Browser openFromHistory(Browser start, String url) throws Exception {
        int n = -1;
        for (int i = 0; i < start.history.length; i++) {
            // Keeps the first match only: once n is set, later equal entries leave it alone, and
            // null slots are skipped. If nothing matches, n stays -1, the search looks for
            // ext:hist/-1 and activate fails.
            n = n < 0 && start.history[i] != null && start.history[i].url.equals(url) ? i : n;
        }
        // The start page's history rows are links whose text ends with ext:hist/ followed by the
        // slot index.
        return activate(link("ext:hist/" + n));
    }

    private static Predicate<Object> link(String url) {
        // Compares only the end of the text, so a suffix such as "?3" or "/page-next.html" is
        // enough.
        return o -> o instanceof LinkElement && ((LinkElement) o).getText().endsWith(url);
    }

    @Test
    public void typedAddressGetsHttpIsKeptAmongRecentAndLoads() throws Exception {
        Phone.startPage();
        String address = Phone.site.substring("http://".length()) + "/page-next.html?typed";
        type(addressForm(), address);
        Browser page = Phone.loaded();
        assertTrue(Phone.text(page), Phone.text(page).contains("The next page."));
        assertEquals("http://" + address, page.currentPageUrl);

        AddressForm again = addressForm();
        ChoiceGroup recent = (ChoiceGroup) Phone.field(again, "recentChoices");
        // The address just typed is expected at row 1 of the recent choices.
        assertEquals("http://" + address, recent.getString(1));
        recent.setSelectedIndex(1, true);
        // Calling itemStateChanged copies the chosen row into the address field.
        again.itemStateChanged(recent); // as the phone does on a choice
        assertEquals("http://" + address, ((TextField) Phone.field(again, "addressField")).getString());
        // Back leaves the form without loading, so the current page is shown again.
        again.commandAction((Command) Phone.field(again, "backCommand"), again);
        Phone.waitFor("the page", () -> Phone.current() == Phone.page());
    }

    @Test
    public void recentInputKeepsTheLastTenOnceEach() throws Exception {
        Phone.startPage();
        for (int i = 0; i < 12; i++) {
            // Twelve loads: ?0 to ?10, then ?5 a second time.
            type(addressForm(), Phone.site + "/page-next.html?" + (i == 11 ? 5 : i));
            Phone.loaded();
        }
        // The recent addresses are kept as one string, each followed by a backquote.
        String kept = SettingsStore.getRecentUrls();
        // Eleven distinct addresses were typed but only ten are kept, so ?0, the oldest, is
        // dropped.
        assertEquals(10, kept.split("`").length);
        assertFalse(kept, kept.contains("?0`"));
        // The repeated ?5 moves to the end instead of appearing twice, which the next line checks.
        assertTrue(kept, kept.endsWith("?10`" + Phone.site + "/page-next.html?5`"));
        assertEquals(kept.indexOf("?5`"), kept.lastIndexOf("?5`"));
    }

    @Test
    public void emptyAddressSaysUrlForAir() throws Exception {
        Phone.startPage();
        AddressForm form = addressForm();
        // An address of only spaces counts as empty.
        type(form, "  ");
        Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
        assertEquals("URL for air!", ((Alert) Phone.current()).getString());
        // The alert goes by itself, and the form must then be current again.
        Phone.waitFor("the form again", () -> Phone.current() == form);
        form.commandAction((Command) Phone.field(form, "backCommand"), form);
        Phone.waitFor("the page", () -> Phone.current() == Phone.page());
    }

    @Test
    public void pageShowsTitleTextLinkImageAndFormThatSendsEveryField() throws Exception {
        Phone.startPage();
        Browser page = Phone.open(Phone.site + "/page-form.html?show");
        assertEquals("Page form", page.title);
        String text = Phone.text(page);
        // Bold text takes a row of its own, hence the line breaks around "bold".
        assertTrue(text, text.contains("Plain \nbold\n text.") && text.contains("Next page") && text.contains("Send"));
        int images = 0;
        for (int i = 0; i < page.rows.size(); i++) {
            // Exactly one row of the page is an ImageRef.
            images += page.rows.elementAt(i) instanceof ImageRef ? 1 : 0;
        }
        assertEquals(1, images);
        // Decoded images are keyed by the image URL with a size suffix.
        assertTrue(page.images.containsKey(Phone.site + "/page-dot.png#8,8")); // the page's decoded images

        // Activates the first Bubble on the page, which is the submit button.
        page = activate(o -> o instanceof Bubble); // the submit button
        assertTrue(Phone.text(page), Phone.text(page).contains("The next page."));
        // Every field, including the hidden one and the button's go=Send, goes into the query,
        // with the space in the text area encoded as +.
        assertEquals(Phone.site + "/page-next.html?name=ann&pw=x&cb=yes&r=b&s=2&ta=hi+there&h=secret&go=Send",
                page.currentPageUrl);
    }

    @Test
    public void aPasswordFieldWithTheServersFlagStaysMaskedInItsEditor() throws Exception {
        Browser page = Phone.startPage();
        TextEditor editor = new TextEditor(new Setting("pw", "x", true), 0, 20, TextField.PASSWORD, null, null, null,
                false, false, "pw", true); // as PageBuilder makes it for an input whose flag f2 is set
        editor.show(page, BrowserController.display, page, 0, 0, false);
        TextBox box = Phone.shown(TextBox.class);
        // Masks the other constraint bits so that only the PASSWORD flag is compared.
        assertEquals(TextField.PASSWORD, box.getConstraints() & TextField.PASSWORD);
        // Canceling the editor must bring the page back as the current screen.
        editor.commandAction(Phone.command(box, "Canceled"), box);
        Phone.waitFor("the page", () -> Phone.current() == page);
    }

    @Test
    public void followingALinkOpensItsPage() throws Exception {
        Phone.startPage();
        Phone.open(Phone.site + "/page-form.html?link");
        // Activates the first link whose text ends with /page-next.html.
        Browser page = activate(link("/page-next.html"));
        assertEquals("Page next", page.title);
        assertTrue(Phone.text(page), Phone.text(page).contains("The next page."));
    }

    @Test
    public void cookieSetOnARedirectIsSentBack() throws Exception {
        Phone.startPage();
        Browser page = Phone.open(own + "/set");
        // The 302 is followed to /show, and the cookie it set is sent with that request.
        assertEquals(own + "/show", page.currentPageUrl);
        assertTrue(Phone.text(page), Phone.text(page).contains("Cookie seen page=yum"));
    }

    @Test
    public void keysMoveTheFocusAndScrollThePage() throws Exception {
        Phone.startPage();
        Browser page = Phone.open(Phone.site + "/page-long.html?keys");
        // A fresh page focuses item 0.
        assertEquals(0, page.itemIndex);
        Phone.key('8');
        Phone.key('8');
        // Two presses of 8 from item 0 land on the link ending ?3, and one press of 2 then goes
        // back to ?2.
        assertTrue(link("?3").test(page.pageItems.elementAt(page.itemIndex)));
        Phone.key('2');
        assertTrue(link("?2").test(page.pageItems.elementAt(page.itemIndex)));
        // The first 6 must scroll past half the content height, a second must go further, and 4
        // must come back up.
        int down = scroll('6');
        assertTrue(down > page.contentHeight / 2);
        int further = scroll('6');
        assertTrue(further > down);
        assertTrue(scroll('4') < further);
    }

    /** A page key, then its (smooth) scroll to its end. */
    private static int scroll(char key) throws Exception {
        Phone.key(key);
        // Waits for the flinging field to clear, because scrollY is final only once the smooth
        // scroll has ended.
        Phone.waitFor("the scroll", () -> !(Boolean) Phone.field(Phone.page(), "flinging"));
        return Phone.page().scrollY;
    }

    @Test
    public void stopEndsALoadAndKeepsThePageShown() throws Exception {
        Phone.startPage();
        Browser page = Phone.open(Phone.site + "/page-next.html?stop");
        // Starts the /slow load without waiting for it; the server holds the answer until slowGo
        // is released.
        page.navigateAnchor(own + "/slow", false);
        assertTrue(slowSeen.await(20, TimeUnit.SECONDS));
        // While a load runs, the right soft key carries the Stop item.
        assertSame(Phone.controller().stopItem, page.menu.rightItem);
        Phone.key(BrowserUtils.keyRightSoft); // "Stop"
        // Phone.key waits for the press to finish on the event thread, so the loader must already
        // be cancelled here.
        assertTrue(page.loader.cancelled);
        slowGo.countDown();
        // Releases the held answer and gives it time to arrive; the cancelled load must not
        // replace the page shown.
        Thread.sleep(1500);
        assertEquals("Page next", page.title);
        assertFalse(Phone.text(page), Phone.text(page).contains("Slow page"));
    }

    @Test
    public void backAndForwardComeFromTheCacheAndUpdateLoadsAgain() throws Exception {
        Phone.startPage();
        Phone.open(own + "/count");
        // The count after /count loaded; a cached view shows this same number.
        int visits = counts.get();
        Phone.open(Phone.site + "/page-next.html?back");
        BrowserController c = Phone.controller();
        Phone.menu(c.backItem);
        Browser page = Phone.loaded();
        assertTrue(Phone.text(page), Phone.text(page).contains("Visit " + visits));
        Phone.menu(c.forwardItem);
        assertTrue(Phone.text(Phone.loaded()).contains("The next page."));
        Phone.menu(c.backItem);
        // Back and forward served both pages from the cache, so the server saw no new /count
        // request.
        assertEquals(visits, counts.get());
        Phone.menu(c.refreshItem); // "Update"
        page = Phone.loaded();
        // Update fetches /count again, so the counter is one higher.
        assertTrue(Phone.text(page), Phone.text(page).contains("Visit " + (visits + 1)));
    }

    @Test
    public void updatePostsAFormResultAgainAndAFormShownAgainByBackSubmits() throws Exception {
        Phone.startPage();
        Phone.open(own + "/ask");
        Browser page = activate(o -> o instanceof Bubble); // Send
        // After one post the counter gives the number that the first result shows.
        int posts = counts.get();
        assertTrue(Phone.text(page), Phone.text(page).contains("Post " + posts + " word=hi&go=Send"));
        Phone.menu(Phone.controller().refreshItem); // "Update"
        page = Phone.loaded();
        // Update sends the post again rather than showing the cached result, so the count rises by
        // one.
        assertTrue(Phone.text(page), Phone.text(page).contains("Post " + (posts + 1) + " word=hi&go=Send"));
        Phone.menu(Phone.controller().backItem);
        assertEquals("Ask", Phone.loaded().title);
        // Back shows the Ask form again, and submitting it posts once more, which makes the count
        // two above the first.
        page = activate(o -> o instanceof Bubble);
        assertTrue(Phone.text(page), Phone.text(page).contains("Post " + (posts + 2) + " word=hi&go=Send"));
    }

    @Test
    public void aFormResultReopenedFromHistoryLeavesTheStartPageItsOwn() throws Exception {
        Phone.startPage();
        Phone.open(own + "/ask?hist");
        activate(o -> o instanceof Bubble);
        // Going home builds the start page, whose history now includes the /post result.
        Phone.menu(Phone.controller().homePageItem);
        Browser page = Phone.loaded();
        page = openFromHistory(page, own + "/post"); // sent again from the start page: the server's answer is a message
        // Waits until the page's address no longer begins with the start-page command, meaning the
        // answer has loaded.
        Phone.waitFor("the answer", () -> !Phone.page().currentPageUrl.startsWith(BrowserUtils.startPageCommand));
        assertEquals(own + "/post", page.currentPageUrl);
        Phone.menu(Phone.controller().homePageItem);
        page = Phone.loaded();
        // Back on the start page, neither the title nor the history section may be taken over by
        // the reopened post's answer.
        assertNotEquals(Phone.text(page), "Action", page.title);
        assertTrue(Phone.text(page), Phone.text(page).contains("Historic visit"));
    }

    @Test
    public void cacheSetupOfTwoKeepsTheLastTwoPagesAndBackGoesToThePreviousOne() throws Exception {
        Phone.startPage();
        // A cache of two pages, restored to 6 in finally whatever the outcome.
        cacheSetup("2");
        try {
            for (int i = 1; i <= 3; i++) {
                Phone.open(Phone.site + "/page-next.html?cache" + i);
            }
            Phone.menu(Phone.controller().backItem);
            assertTrue(Phone.loaded().currentPageUrl.endsWith("?cache2"));
            // With only ?cache2 and ?cache3 kept, ?cache1 is gone, so a second Back stays on
            // ?cache2.
            Phone.menu(Phone.controller().backItem);
            assertTrue(Phone.loaded().currentPageUrl.endsWith("?cache2"));
        } finally {
            cacheSetup("6");
        }
    }

    /** Installed > System: "Cache setup", then "Determined". */
    private static void cacheSetup(String size) throws Exception {
        // The system item opens SettingsForm, possibly later on the event thread, hence the wait.
        Phone.menu(Phone.controller().systemItem);
        Phone.waitFor("the settings", () -> Phone.current() instanceof SettingsForm);
        SettingsForm form = (SettingsForm) Phone.current();
        ((TextField) Phone.field(form, "cacheSizeField")).setString(size);
        form.commandAction((Command) Phone.field(form, "applyCommand"), form);
        Phone.waitFor("the page", () -> Phone.current() == Phone.page());
        // Applying the form sets the page's cacheCapacity to the number typed.
        assertEquals(Integer.parseInt(size), Phone.page().cacheCapacity);
    }

    @Test
    public void historyOnTheStartPageOpensAVisitedPageAgain() throws Exception {
        Phone.startPage();
        Phone.open(Phone.site + "/page-long.html?hist");
        Phone.menu(Phone.controller().homePageItem);
        Browser page = Phone.loaded();
        String text = Phone.text(page);
        // On the start page, the visited page's title is listed after the "Historic visit"
        // heading.
        assertTrue(text, text.indexOf("Page long") > text.indexOf("Historic visit"));
        page = openFromHistory(page, Phone.site + "/page-long.html?hist");
        // A fixed pause lets the reopened page finish loading before its title and address are
        // read.
        Thread.sleep(2000);
        assertEquals("Page long", page.title);
        assertEquals(Phone.site + "/page-long.html?hist", page.currentPageUrl);
    }
}
