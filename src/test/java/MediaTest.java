/*
 * Drives the WebClient MIDlet through the Phone helper to check the features that hand work to the
 * phone or to the server: downloads, enlarged photos, media playback, SMS, colour messages and
 * calls. listen() runs once for the class. It adds a MicroEmulator Message listener that stores
 * the last word of each message in asked. It also replaces System.out so that everything printed
 * is copied into out, which printed() reads. Each test opens a page, moves the focus with focus()
 * and fires a menu item or a screen command with press(). It then polls with waitAsked or
 * Phone.waitFor, because the MIDlet acts on its own threads.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Download, enlarged photo, media player, SMS, send to a phone through the
 * server, call a number. What the MIDlet asks the phone to open (MIDlet.platformRequest) is read from
 * MicroEmulator's side: its message "MIDlet requests that the device handle the following URL: ...".
 */
public class MediaTest {
    /**
     * Written by the Message listener and read by the test thread. Vector's synchronized methods
     * let contains() run while entries are being added. Each entry is the text after the last
     * space of a message, which for a platform request is the URL itself.
     */
    static final Vector<String> asked = new Vector<>();
    /**
     * Copy of every byte printed to System.out since listen(). Writes can come from the MIDlet's
     * threads, so both sides lock on this object.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * It is volatile so that the writer, running on the printing thread, sees the value the test
     * thread set. While it is set, a println on that thread throws instead of printing.
     */
    static volatile Thread offline; // a thread whose printing fails, as the SMS stand-in's network would

    @BeforeClass
    public static void listen() {
        // When the text has no space, lastIndexOf gives -1 and the substring starts at 0, so the
        // whole text is kept.
        Message.addListener((level, title, text, e) -> asked.add(text.substring(text.lastIndexOf(' ') + 1)));
        // Kept so output still reaches the console: the replacement writes each byte there first
        // and then copies it to out.
        PrintStream console = System.out;
        // The PrintStream is built with autoflush, and the wrapped stream has no buffer, so each
        // byte reaches out as soon as it is written.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                // The throw happens before either write, so a failing thread leaves nothing on the
                // console or in out.
                if (Thread.currentThread() == offline) {
                    throw new IllegalStateException("no network");
                }
                console.write(b);
                synchronized (out) {
                    out.write(b);
                }
            }
        }, true));
    }

    /**
     * Returns to the browser start page first, so the test begins from the canvas whatever screen
     * an earlier test left open.
     */
    static Browser openMediaPage() throws Exception {
        Phone.home();
        return Phone.open(Phone.site + "/media-page.html");
    }

    /** Moves the focus with 8 or 2 to the given item of the page. */
    static void focus(Browser page, int item) throws Exception {
        // Each press moves the focus by one item: 8 when the focus is before the target, 2 when it
        // is after. The limit of 10 ends the loop if the item can't be reached, and the assertion
        // then reports the index reached.
        for (int i = 0; i < 10 && page.itemIndex != item; i++) {
            Phone.key(page.itemIndex < item ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        }
        assertEquals(item, page.itemIndex);
    }

    /**
     * Acts on whatever screen is current at the moment of the call; the overload below takes the
     * screen explicitly.
     */
    static void press(String label) throws Exception {
        press(Phone.current(), label);
    }

    /** Gives the screen its own command with that label, as its soft key would. */
    static void press(Displayable d, String label) throws Exception {
        ((CommandListener) Phone.field(d, "listener")).commandAction(Phone.command(d, label), d);
    }

    /**
     * Polls for up to 20 seconds through Phone.waitFor. The URL must equal a stored entry exactly.
     */
    static void waitAsked(String url) throws Exception {
        Phone.waitFor("the phone to be asked for " + url, () -> asked.contains(url));
    }

    static String printed() {
        // Takes the same lock as the writer, so the snapshot doesn't interleave with a write in
        // progress.
        synchronized (out) {
            return out.toString();
        }
    }

    @Test
    public void downloadHandsTheFocusedLinkToThePhoneThroughTheServer() throws Exception {
        Phone.home();
        Browser page = Phone.open(Phone.site + "/media-page.html?fresh"); // a page cached earlier keeps the last load's mode
        // Item 2 is the link whose download goes out as media-file.zip, the same link the
        // colour-message test sends.
        focus(page, 2);
        Phone.menu(Phone.controller().downloadItem);
        waitAsked(Phone.site + "/media-file.zip"); // the server's dwurl
        // The page itself must also show the server's answer, which proves the request went
        // through the server and did not only reach the phone.
        Phone.waitFor("the server's page", () -> Phone.text(page).contains("Downloading"));
    }

    @Test
    public void downloadInDirectModeAsksThePhoneItself() throws Exception {
        Phone.home();
        Browser page = Phone.open(Phone.site + "/wml-deck.wml");
        DirectTest.follow(page, 3); // to a deck reached directly
        // Waits for the directly reached deck to finish loading before moving the focus to its
        // item 0.
        Phone.loaded();
        focus(page, 0);
        Phone.menu(Phone.controller().downloadItem);
        // In direct mode the phone is asked for the deck's own address rather than a server URL,
        // and the page keeps its text.
        waitAsked(Phone.site + "/wml-deck.wml");
        assertTrue(Phone.text(page), Phone.text(page).contains("Hi World")); // no server page
    }

    @Test
    public void enlargedPhotoComesFromTheServerTwoScreensWide() throws Exception {
        Browser page = openMediaPage();
        focus(page, 3);
        Phone.menu(Phone.controller().enlargePhotoItem);
        // The menu item opens a choice List whose row 1 is preselected; the test accepts it
        // unchanged with Determined.
        assertEquals(1, Phone.shown(List.class).getSelectedIndex()); // "2Screen times"
        press("Determined");
        Phone.loaded();
        assertTrue(page.horizontalMode);
        // With that choice the horizontal scroll range is twice the content width, for example 480
        // when contentWidth is 240.
        assertEquals(2 * page.contentWidth, page.horizontalScrollMax);
        assertEquals("media-red.png", page.title);
    }

    @Test
    public void mediaFromTheServerPlaysInThePlayerScreen() throws Exception {
        // Builds one second of silent audio as a WAV: 8000 frames of 8-bit mono signed
        // little-endian samples at 8 kHz.
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), new AudioFormat(8000, 8, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, wav);
        // A one-track MIDI sequence at 24 ticks per quarter note, with a single note-on at tick
        // 48, written as type 0.
        Sequence tune = new Sequence(Sequence.PPQ, 24);
        tune.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 48));
        ByteArrayOutputStream mid = new ByteArrayOutputStream();
        MidiSystem.write(tune, 0, mid);
        // Port 0 lets the system choose a free port, which is read back from getAddress() when the
        // URLs are built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // Paths ending in .mid get the MIDI bytes; every other path, including /clip.mp4, gets
            // the WAV bytes.
            byte[] body = (path.endsWith(".mid") ? mid : wav).toByteArray();
            // The Content-Type is audio/x-wav for .wav, audio/midi for .mid and video/mp4
            // otherwise, so /clip.mp4 is announced as video even though its body is WAV.
            x.getResponseHeaders().add("Content-Type", path.endsWith(".wav") ? "audio/x-wav" : path.endsWith(".mid") ? "audio/midi" : "video/mp4");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        http.start();
        try {
            Phone.home();
            for (String file : new String[] {"/tone.wav", "/tune.mid"}) { // a clip, and MIDI through the synthesizer
                Phone.open("http://127.0.0.1:" + http.getAddress().getPort() + file);
                Form player = Phone.shown(Form.class);
                // A fresh player screen shows a time of zero in its first item before playback
                // starts.
                assertEquals("00:00.0", ((javax.microedition.lcdui.StringItem) player.get(0)).getText());
                press("Broadcast");
                // The Player is reached by reflection through the form's listener. Its media time
                // rising above zero shows that playback really began.
                Player media = (Player) Phone.field(Phone.field(player, "listener"), "player");
                Phone.waitFor("the media time to move", () -> media.getMediaTime() > 0);
                press("Quit");
                // Quit must return to the same Browser object the controller holds as its current
                // page.
                assertSame(Phone.page(), Phone.shown(Browser.class));
            }

            Phone.open("http://127.0.0.1:" + http.getAddress().getPort() + "/clip.mp4"); // no video player here
            // The loop ended with tune.mid, so the browser page still reads "Playing audio/midi";
            // that shows the mp4 did not replace it.
            assertTrue(Phone.text(Phone.page()), Phone.text(Phone.page()).contains("Playing audio/midi")); // the page before
        } finally {
            // stop(0) frees the port at once, and the finally block runs it even when an assertion
            // fails.
            http.stop(0);
        }
    }

    @Test
    public void smsGoesOutOverWirelessMessaging() throws Exception {
        Phone.home();
        Phone.menu(Phone.controller().smsItem);
        Form form = Phone.shown(Form.class);
        ((TextField) Phone.field(form, "phoneField")).setString("5550166");
        ((TextField) Phone.field(form, "messageField")).setString("Hello by SMS");
        press("Transmission");
        // Phone.alert returns only after the alert has gone by itself, so the next press finds the
        // form shown again.
        assertEquals("Sent!", Phone.alert());
        // The send's printed line reaches out through the System.out replacement installed in
        // listen().
        assertTrue(printed().contains("SMS to sms://5550166: Hello by SMS"));

        // press calls the listener directly on the test thread, so any println on that thread
        // during the send now throws.
        offline = Thread.currentThread(); // the message can't go out: the user is told
        try {
            press(form, "Transmission");
        } finally {
            // Cleared in finally, so later printing on this thread works even if the press throws.
            offline = null;
        }
        // The alert joins "Failure:" to the message of the exception that the writer threw.
        assertEquals("Failure:no network", Phone.alert());
    }

    @Test
    public void smsNeedsSixDigitsAndSomeText() throws Exception {
        Phone.home();
        Phone.menu(Phone.controller().smsItem);
        Form form = Phone.shown(Form.class);
        ((TextField) Phone.field(form, "phoneField")).setString("55501");
        press("Transmission");
        assertEquals("The median number of little", Phone.alert());
        ((TextField) Phone.field(form, "phoneField")).setString("555016");
        press(form, "Transmission");
        assertEquals("Space for news", Phone.alert());
    }

    @Test
    public void colorMessageSendsTheFocusedLinkThroughTheServer() throws Exception {
        Browser page = openMediaPage();
        focus(page, 2);
        Phone.menu(Phone.controller().colorMessageItem);
        Form form = Phone.shown(Form.class);
        ChoiceGroup what = (ChoiceGroup) form.get(0);
        // Row 1 of the first ChoiceGroup selects sending the focused link, as its label, checked
        // next, confirms.
        what.setSelectedIndex(1, true);
        assertEquals("Hyperlinks to documents", what.getString(1));
        ((TextField) form.get(1)).setString("5550177");
        ((TextField) form.get(2)).setString("Look");
        press("Transmission");
        // The message goes through the server, whose answer is loaded into the page, so the test
        // waits for that load.
        Phone.loaded();
        assertTrue(Phone.text(page), Phone.text(page).contains("The message to 5550177 was sent."));
        // The printed line must carry the number, the focused link's address and the text exactly
        // as they were entered.
        assertTrue(printed(), printed().contains("to=5550177 url=" + Phone.site + "/media-file.zip text=Look"));
    }

    @Test
    public void sendwpLinkOpensTheMessageFormWhichWantsANumber() throws Exception {
        Browser page = openMediaPage();
        // Item 1 is a sendwp link; activating it opens the message form directly rather than
        // through the menu.
        focus(page, 1);
        Phone.key(-5);
        Form form = Phone.shown(Form.class);
        assertEquals("Color text messages sent", form.getTitle());
        assertEquals(2, form.size()); // no choice: the link is what is sent
        press("Transmission"); // no number
        assertEquals("Illegal mobile phone numbers", Phone.alert());
        // Canceled must bring back the same Browser object that was shown before.
        press(form, "Canceled");
        assertSame(page, Phone.shown(Browser.class));
    }

    @Test
    public void telLinkCallsTheNumberThroughThePhone() throws Exception {
        Browser page = openMediaPage();
        focus(page, 0);
        Phone.key(-5);
        Form call = Phone.shown(Form.class);
        assertEquals("Call the phone", call.getTitle());
        TextField number = (TextField) call.get(0);
        // The number comes prefilled from the tel link of item 0.
        assertEquals("5550123", number.getString());
        // Two digits fail the same length check, and the same alert text, as in the SMS form.
        number.setString("55");
        press("Call");
        assertEquals("The median number of little", Phone.alert());
        number.setString("5550123");
        press(call, "Call");
        // Only a valid number reaches the phone, as a tel: URL caught by the Message listener.
        waitAsked("tel:5550123");
    }
}
