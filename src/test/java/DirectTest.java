/*
 * JUnit tests of WML decks the browser fetches and lays out itself: cards, links, timers, input
 * with variables, onenterforward, HTML answers, error pages and cookies. follow moves the focus
 * with the 8 and 2 keys and fires the focused item. The last test runs its own local HTTP server,
 * which echoes the Cookie header it receives and sets a cookie on every answer.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** WML decks, fetched and laid out by the browser itself (direct mode, WmlPageBuilder). */
public class DirectTest {
    /** Moves the focus with 8 or 2 to the given item of the page and activates it with the fire key. */
    static void follow(Browser page, int item) throws Exception {
        // At most ten presses, after which the assertion reports a focus that never reached the
        // item.
        for (int i = 0; i < 10 && page.itemIndex != item; i++) {
            Phone.key(page.itemIndex < item ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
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
        // Only the first card is laid out, so text belonging to card two must not appear yet.
        assertFalse(text, text.contains("card two"));
        assertTrue(page.images.containsKey(Phone.site + "/wml-pic.png#0,0")); // the image, fetched

        follow(page, 0); // "Card two"
        Phone.waitFor("the second card", () -> Phone.text(Phone.page()).contains("This is card two"));
        Phone.loaded(); // its timer (1 s) goes back to the first card
        assertTrue(Phone.text(page), Phone.text(page).contains("Hello"));

        follow(page, 1); // the input, "Bob"
        TextBox box = Phone.shown(TextBox.class);
        box.setString("Eve");
        // Confirming the TextBox stores Eve in the input's variable before Send uses it.
        MediaTest.press(box, "Determined");
        Phone.shown(Browser.class);
        follow(page, 3); // "Send"
        Phone.loaded();
        assertTrue(Phone.text(page), Phone.text(page).contains("Hi World")); // setvar
        // The submitted address carries the typed variable and a fixed field as its query.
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
        // A missing deck still yields a page, whose text holds the 404 status.
        assertTrue(Phone.text(page), Phone.text(page).contains("404"));
    }

    @Test
    public void aCookieIsSentBackUnderItsOwnNameAndWholeValue() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the address.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            byte[] body = ("<?xml version=\"1.0\"?><wml><card title=\"Jar\"><p>Got " + cookie + "</p></card></wml>").getBytes();
            // The value contains '=' characters and is followed by attributes, so the check below
            // expects the name and whole value.
            ex.getResponseHeaders().add("Set-Cookie", "Sid=YWJj==; Path=/; HttpOnly");
            ex.getResponseHeaders().add("Content-Type", "text/vnd.wap.wml");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            Phone.startPage();
            String jar = "http://127.0.0.1:" + http.getAddress().getPort() + "/jar.wml";
            // The first request only receives the cookie; the second must send it back.
            Phone.open(jar);
            Browser page = Phone.open(jar + "?again");
            assertTrue(Phone.text(page), Phone.text(page).contains("Got Sid=YWJj==;"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            http.stop(0);
        }
    }
}
