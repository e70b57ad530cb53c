/*
 * Tests the browser's screen-level behaviour through the shared Phone driver: the two windows,
 * landscape rotation, hiding the bars, background operation, the help page's anchors and quitting.
 * Before each test the browser is brought home and the current BrowserController is cached in c,
 * whose menu items the tests activate. Each step sends keys or menu items and then checks public
 * fields of the Browser or SettingsStore. Phone.waitFor covers display changes that land after the
 * key returns.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Two windows (Switching window, key 3); display modes (landscape "Wang Ping", bars # #, full
 * screen, Background operation); the help page and its anchors; the program's own exits (menu
 * Exit, ext:quit).
 */
public class ScreenTest {
    /**
     * Refreshed before each test; the exit test calls browserShown again after relaunching,
     * because a new launch brings a new controller.
     */
    private BrowserController c;

    @Before
    public void browserShown() throws Exception {
        Phone.home();
        c = Phone.controller();
    }

    @Test
    public void key3SwitchesBetweenTwoWindows() throws Exception {
        Browser first = Phone.open(Phone.site + "/set-page.html");
        // Key 3 creates the second window, and Phone.page then returns that window's Browser,
        // which the controller also holds as secondWindow.
        Phone.key(Canvas.KEY_NUM3);
        Browser second = Phone.page();
        assertNotSame(first, second);
        assertSame(second, c.secondWindow);
        // The display changes after the key is handled, so the text is read only once the second
        // window is current.
        Phone.waitFor("the second window", () -> Phone.current() == second);
        assertTrue(Phone.text(second), Phone.text(second).contains("Mobile browsing"));
        // A second press toggles back to the existing first window rather than opening a third
        // one.
        Phone.key(Canvas.KEY_NUM3);
        assertSame(first, Phone.page());
        Phone.waitFor("the first window", () -> Phone.current() == first);
        assertTrue(Phone.text(first).contains("Settings test page"));
        // The menu item performs the same toggle as key 3, checked in both directions.
        Phone.menu(c.switchWindowItem);
        assertSame(second, Phone.page());
        Phone.menu(c.switchWindowItem);
        assertSame(first, Phone.page());
    }

    @Test
    public void wangPingTurnsThePageToLandscapeAndBack() throws Exception {
        Browser page = Phone.page();
        // Portrait size is recorded so rotation can be checked as a swap: a 240 by 320 canvas
        // would become 320 by 240.
        int width = page.canvasWidth;
        int height = page.canvasHeight;
        // Landscape draws off-screen, so offscreen turns true while canvasWidth and getWidth both
        // report the old height.
        Phone.menu(c.toggleItem);
        assertTrue(page.offscreen);
        assertEquals(height, page.canvasWidth);
        assertEquals(width, page.canvasHeight);
        assertEquals(height, page.getWidth());
        // # begins a two-key shortcut.
        Phone.key(Canvas.KEY_POUND);
        Phone.key(Canvas.KEY_NUM2); // the keypad turns with the screen: 2 is 4 here, # 4 is Wang Ping
        assertFalse(page.offscreen);
        assertEquals(width, page.canvasWidth);
        assertEquals(height, page.canvasHeight);
        page.fixedWidth = 0; // the round trip leaves the portrait size fixed; later layouts follow the phone again
        page.fixedHeight = 0;
    }

    @Test
    public void poundPoundHidesAndShowsTheBarsAndHiddenTaskBarIsFullScreen() throws Exception {
        Browser page = Phone.page();
        // The bars take part of the canvas, so the content area starts out shorter than it.
        int content = page.contentHeight;
        int height = page.canvasHeight;
        assertTrue(content < height);
        // # twice turns full screen on, stored in SettingsStore.fullScreen, and the content then
        // fills the whole canvas height.
        Phone.key(Canvas.KEY_POUND);
        Phone.key(Canvas.KEY_POUND);
        assertTrue(SettingsStore.fullScreen);
        assertEquals(height, page.contentHeight);
        Phone.key(Canvas.KEY_POUND);
        Phone.key(Canvas.KEY_POUND);
        assertFalse(SettingsStore.fullScreen);
        assertEquals(content, page.contentHeight);

        // The hidden-task-bar setting decides MIDP full-screen mode of the canvas, which is
        // separate from the # # bars toggle.
        SettingsForm form = SettingsTest.settings();
        Form advanced = SettingsTest.advanced(form);
        ((ChoiceGroup) SettingsTest.get(form, "hiddenTaskBarChoice")).setSelectedIndex(0, false);
        // The advanced page is confirmed first, and applying the main form then saves everything;
        // the Success alert marks the save as done.
        SettingsTest.command(form, "confirmCommand", advanced);
        SettingsTest.command(form, "applyCommand", form);
        SettingsTest.alert("Success!");
        assertFalse(SettingsStore.hiddenTaskBar);
        assertFalse(fullScreenMode(page));
        // Defaults have the task bar hidden, so rebuilding the pages puts the canvas back in
        // full-screen mode for later tests.
        SettingsStore.restoreDefaults();
        c.rebuildAllPages(false);
        assertTrue(fullScreenMode(page));
    }

    /** Whether the phone shows the canvas without its task bar (MIDP full-screen mode). */
    static boolean fullScreenMode(Browser page) throws Exception {
        // MIDP has no getter for full-screen mode, so the private field of Displayable is read by
        // reflection.
        java.lang.reflect.Field f = javax.microedition.lcdui.Displayable.class.getDeclaredField("fullScreenMode");
        f.setAccessible(true);
        return f.getBoolean(page);
    }

    @Test
    public void backgroundOperationLeavesThePageToThePhone() throws Exception {
        Browser page = Phone.page();
        Phone.key(Canvas.KEY_POUND);
        Phone.key(Canvas.KEY_NUM3); // # 3: Background, the display handed back (MicroEmulator keeps showing it)
        // Key 0 then opens the menu, seen as mode 1, and the right soft key leaves it so the menu
        // is not left open.
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(1, page.menu.mode);
        Phone.key(BrowserUtils.keyRightSoft);
    }

    @Test
    public void helpPageJumpsToItsAnchorsAndBack() throws Exception {
        Phone.menu(c.helpItem);
        Browser page = Phone.page();
        String text = Phone.text(page);
        assertTrue(text, text.contains("System help"));
        assertTrue(text, text.contains("#+4: Wang Ping."));
        assertEquals("http://help.html", page.currentPageUrl);
        follow(page, "http://#2"); // "*Shortcut Key usage"
        int keys = ((Integer) page.anchorMap.get("2")).intValue();
        assertTrue(keys > 0);
        assertEquals(keys, page.scrollY);
        // Anchor 0 sits at the top, so scrolling returns to 0.
        follow(page, "http://#0"); // "*Back to index"
        assertEquals(0, page.scrollY);
    }

    /** Focuses the first link to url and activates it with key 5. */
    static void follow(Browser page, String url) throws Exception {
        // Only a LinkElement whose text equals url matches; itemIndex is set to focus it before
        // key 5, and the test fails when no link matches.
        for (int i = 0; i < page.pageItems.size(); i++) {
            Object item = page.pageItems.elementAt(i);
            if (item instanceof LinkElement && url.equals(((LinkElement) item).getText())) {
                page.itemIndex = i;
                Phone.key(Canvas.KEY_NUM5);
                return;
            }
        }
        fail("no link " + url);
    }

    @Test
    public void exitFromTheMenuAndFromAnExtQuitLinkEndTheProgram() throws Exception {
        // quitItem is private, so it is read by reflection.
        Phone.menu(SettingsTest.get(c, "quitItem"));
        // After the exit the controller has no current page, and the current MIDlet is no longer
        // the browser.
        assertNull(c.currentPage);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof WebClient); // the phone's launcher again
        Phone.launch();
        browserShown();
        Phone.open(Phone.site + "/set-page.html");
        // The old controller is kept because c is replaced by the next browserShown call.
        BrowserController exiting = c;
        Phone.key(Canvas.KEY_NUM5); // the page's only link, ext:quit
        assertNull(exiting.currentPage);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof WebClient);
        // Relaunched so the following tests find the browser running.
        Phone.launch();
    }
}
