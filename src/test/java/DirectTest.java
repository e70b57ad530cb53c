import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Job 4: WML decks, fetched and laid out by the browser itself (direct mode, WmlPageBuilder). */
public class DirectTest {
    /** Moves the focus with 8 or 2 to the given item of the page and activates it with the fire key. */
    static void follow(Browser page, int item) throws Exception {
        for (int i = 0; i < 10 && page.itemIndex != item; i++) {
            Phone.key(page.itemIndex < item ? 56 : 50);
        }
        assertEquals(item, page.itemIndex);
        Phone.key(-5);
    }

    @Test
    public void deckShowsItsCardsFollowsLinksAndSubmitsWithVariables() throws Exception {
        Phone.startPage();
        Browser page = Phone.open(Phone.site + "/wml-deck.wml"); // typed: the server answers directwap
        assertEquals("First card", page.title);
        String text = Phone.text(page);
        assertTrue(text, text.contains("Hello") && text.contains("Card two") && text.contains("Send"));
        assertFalse(text, text.contains("card two"));
        assertTrue(page.formFields.containsKey(Phone.site + "/wml-pic.png#0,0")); // the image, fetched

        follow(page, 0); // "Card two"
        Phone.waitFor("the second card", () -> Phone.text(Phone.page()).contains("This is card two"));
        Phone.loaded(); // its timer (1 s) goes back to the first card
        assertTrue(Phone.text(page), Phone.text(page).contains("Hello"));

        follow(page, 1); // the input, "Bob"
        TextBox box = Phone.shown(TextBox.class);
        box.setString("Eve");
        MediaTest.press(box, "Determined");
        Phone.shown(Browser.class);
        follow(page, 3); // "Send"
        Phone.loaded();
        assertTrue(Phone.text(page), Phone.text(page).contains("Hi World")); // setvar
        assertTrue(page.currentPageUrl, page.currentPageUrl.endsWith("/wml-echo.wml?n=Eve&c=g")); // postfields
    }

    @Test
    public void onEnterForwardGoesOnWithTheVariablesItSets() throws Exception {
        Phone.startPage();
        Browser page = Phone.open(Phone.site + "/wml-enter.wml");
        assertEquals("Echo", page.title);
        assertTrue(Phone.text(page), Phone.text(page).contains("Hi Ann"));
    }

    @Test
    public void webPagesGoThroughTheServerAndErrorsBecomeACard() throws Exception {
        Phone.startPage();
        Browser page = Phone.open(Phone.site + "/wml-deck.wml");
        follow(page, 4); // "Web page": a direct link whose answer is HTML
        Phone.loaded();
        assertTrue(Phone.text(page), Phone.text(page).contains("Plain web page"));

        page = Phone.open(Phone.site + "/wml-missing.wml");
        assertTrue(Phone.text(page), Phone.text(page).contains("404"));
    }
}
