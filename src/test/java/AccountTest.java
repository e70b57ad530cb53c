/*
 * JUnit tests driving the emulated phone through the start page's login, sign-up, password
 * retrieval and search forms, and the account page. Each test starts on the start page with its
 * login form shown. fill and press find an item by kind and name in the page's item list, move the
 * focus there and act on it with the 5 key; setting ticks or clears a settings checkbox and
 * applies it. Tests that change a setting restore it in a finally block, so later tests start from
 * the default.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.Test;

/**
 * Log in, register, retrieve a password and search from the start page (server), with the "Auto Login"
 * and "Preserving access code" settings; the account page (Installed > Account, server user_info).
 */
public class AccountTest {
    private BrowserController c;

    /** The start page with its login form, as after a start. */
    @Before
    public void startPage() throws Exception {
        Phone.start();
        if (Phone.current() instanceof Browser) {
            Phone.startPage();
        }
        c = Phone.controller();
        home();
    }

    private void home() throws Exception {
        Phone.page().loginHidden = false; // and no stored login answer to replay
        Phone.page().inputStream = null;
        // Choosing the home page entry reloads the start page; making it current and waiting
        // ensures the test goes on only once the page itself is on screen.
        Phone.menu(c.homePageItem);
        BrowserController.display.setCurrent(Phone.page());
        Phone.waitFor("the start page", () -> Phone.current() == Phone.page());
    }

    private static int index(Browser page, Class<?> type, String name) throws Exception {
        for (int i = 0; i < page.pageItems.size(); i++) {
            Object item = page.pageItems.elementAt(i);
            // The name comes from a different place per kind: a text editor's source setting, a
            // bubble's selection, or a link's text; other kinds have no name and never match.
            Object itemName = item instanceof TextEditor ? ((Setting) Phone.field(item, "source")).name
                    : item instanceof Bubble ? (((Bubble) item).selection == null ? null : ((Bubble) item).selection.name)
                    : item instanceof LinkElement ? ((LinkElement) item).getText() : null;
            if (type.isInstance(item) && name.equals(itemName)) {
                return i;
            }
        }
        // Failing here names the missing item instead of acting on a wrong one.
        throw new AssertionError("no " + name + " on the page");
    }

    /** Types into the page's text field as its editor does. */
    static void fill(String name, String value) throws Exception {
        Browser page = Phone.page();
        page.itemIndex = index(page, TextEditor.class, name);
        // The 5 key opens the focused editor's TextBox; confirming through the editor's own
        // "Determined" command writes the value back into the page.
        Phone.key(Canvas.KEY_NUM5);
        TextBox box = Phone.shown(TextBox.class);
        box.setString(value);
        ((TextEditor) page.pageItems.elementAt(page.itemIndex)).commandAction(Phone.command(box, "Determined"), box);
        Phone.waitFor("the page", () -> Phone.current() == page);
    }

    /** Presses the page's button or link and waits for the answer. */
    static String press(Class<?> type, String name) throws Exception {
        Browser page = Phone.page();
        page.itemIndex = index(page, type, name);
        Phone.key(Canvas.KEY_NUM5);
        return Phone.text(Phone.loaded());
    }

    private void setting(String choice, boolean on) throws Exception {
        Phone.menu(c.systemItem);
        SettingsForm form = Phone.shown(SettingsForm.class);
        ((ChoiceGroup) Phone.field(form, choice)).setSelectedIndex(0, on);
        form.commandAction((Command) Phone.field(form, "applyCommand"), form);
        Phone.shown(javax.microedition.lcdui.Alert.class); // "Success!"
        BrowserController.display.setCurrent(Phone.page());
        Phone.waitFor("the page", () -> Phone.current() == Phone.page());
    }

    @Test
    public void loginKeepsTheAccessCodeAndAutoLoginSignsInAtStart() throws Exception {
        fill("name", "alice");
        fill("pass", "secret");
        String text = press(Bubble.class, "login");
        assertTrue(text, text.contains("Welcome, alice!"));
        assertFalse(text, text.contains("Users"));
        // With the access code preserved, both the name and the password are stored.
        assertArrayEquals(new String[] {"alice", "secret"}, SettingsStore.getLoginCredentials());

        setting("autoLoginChoice", true);
        try {
            // Quitting and relaunching shows that auto login signs in at startup from the stored
            // credentials.
            Phone.quit();
            Phone.launch();
            c = Phone.controller();
            text = Phone.text(Phone.loaded());
            assertTrue(text, text.contains("Welcome, alice!"));
        } finally {
            setting("autoLoginChoice", false);
        }
    }

    @Test
    public void withoutPreservingAccessCodeThePasswordIsNotKeptAndAnEmptyOneIsRefused() throws Exception {
        setting("accessCodeChoice", false);
        try {
            fill("name", "dave");
            fill("pass", "");
            String text = press(Bubble.class, "login");
            // An empty password is refused and the text Users stays on the page, unlike after a
            // successful login.
            assertTrue(text, text.contains("Signing in needs a name and a password."));
            assertTrue(text, text.contains("Users"));

            fill("pass", "hidden");
            assertTrue(press(Bubble.class, "login").contains("Welcome, dave!"));
            // Without the preserve setting only the name is kept; the stored password is empty.
            assertArrayEquals(new String[] {"dave", ""}, SettingsStore.getLoginCredentials());
        } finally {
            setting("accessCodeChoice", true);
        }
    }

    @Test
    public void registersThenRetrievesAForgottenPassword() throws Exception {
        String text = press(LinkElement.class, "ext:signup_subs"); // "Note List"
        assertTrue(text, text.contains("Mobile number:"));
        fill("name", "carol");
        fill("pass", "pw9");
        fill("mobile", "13800001111");
        text = press(Bubble.class, "signup");
        assertTrue(text, text.contains("You are registered as carol."));
        // The mobile number given at sign-up is kept on the phone.
        assertEquals("13800001111", SettingsStore.getRegMobile());

        home();
        fill("name", "carol");
        // A wrong password is entered on purpose to reach the retrieval link, which must give back
        // pw9.
        fill("pass", "pw8");
        text = press(Bubble.class, "login");
        assertTrue(text, text.contains("Wrong password for carol."));
        assertTrue(press(LinkElement.class, "ext:retrieve_password").contains("Name you signed up with:"));
        fill("name", "carol");
        text = press(Bubble.class, "retrieve");
        assertTrue(text, text.contains("The password of carol is pw9."));
    }

    @Test
    public void startPageSearchFindsVisitedPages() throws Exception {
        Phone.open(Phone.site + "/hello.html");
        Phone.menu(c.homePageItem);
        fill("keyword", "hello from");
        String text = press(Bubble.class, "submit");
        assertEquals("Search: hello from", Phone.page().title);
        assertTrue(text, text.contains("Hello page"));
    }

    @Test
    public void accountShowsTheSerialNumberAndName() throws Exception {
        Phone.open(Phone.site + "/hello.html"); // the first answer brings a serial number
        Phone.menu(c.accountItem);
        String text = Phone.text(Phone.loaded());
        assertEquals("My account", Phone.page().title);
        // The account page must show the same serial number the phone has stored.
        assertTrue(text, text.contains("Serial number: " + SettingsStore.getSerialNumber()));
        assertTrue(text, text.contains("Registered name: "));
    }
}
