/*
 * Checks the emulated phone's first start: a welcome screen sits over the start page until its
 * left soft key is pressed, opening a site page stores a serial number, and after that a relaunch
 * shows the start page directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** First start (welcome page over the start page until a serial number is stored); exit. */
public class StartTest {
    @Test
    public void firstStartShowsWelcomeThenStartPageAndTheServerSerialNumberEndsIt() throws Exception {
        Phone.start();
        Browser welcome = (Browser) Phone.current();
        assertNotSame(Phone.page(), welcome);
        assertTrue(Phone.text(welcome).contains("Welcome to use!"));

        Phone.key(BrowserUtils.keyLeftSoft); // "Determined"
        Phone.waitFor("the start page", () -> Phone.current() == Phone.page());
        String start = Phone.text(Phone.page());
        assertTrue(start, start.contains("Mobile browsing"));
        assertTrue(start, start.contains("Historic visit"));
        // No serial number is stored yet; the page request below is what makes one appear.
        assertNull(SettingsStore.getSerialNumber());

        Browser page = Phone.open(Phone.site + "/hello.html");
        assertTrue(Phone.text(page), Phone.text(page).contains("Hello from the site"));
        assertNotNull(SettingsStore.getSerialNumber());

        Phone.quit();
        Phone.launch();
        assertSame(Phone.page(), Phone.current());
    }
}
