import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.app.Headless;
import proxy.TranscodingServer;

/**
 * The phone the tests use: the WebClient MIDlet in MicroEmulator without a screen (RMS in files under a fresh
 * home folder, so a restart reads them back), the transcoding server stand-in on loopback as the JVM's HTTP
 * proxy, and a local HTTP server for the pages in src/test/resources/site.
 */
public final class Phone {
    public static TranscodingServer server;
    public static String site;
    private static File home;
    private static boolean launched;

    /** Starts the servers (once per JVM) and the MIDlet on a fresh RMS. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
            server = TranscodingServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                InputStream in = Phone.class.getResourceAsStream("/site" + path);
                byte[] body = in == null ? "not found".getBytes() : in.readAllBytes();
                String type = path.endsWith(".wml") ? "text/vnd.wap.wml" : path.endsWith(".png") ? "image/png"
                        : "text/html; charset=utf-8";
                exchange.getResponseHeaders().add("Content-Type", type);
                exchange.sendResponseHeaders(in == null ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.start();
            site = "http://127.0.0.1:" + http.getAddress().getPort();
        }
        if (!launched) {
            launch();
        }
    }

    /** Starts (once per JVM) and closes the welcome page if it shows: the start page is current. */
    public static Browser startPage() throws Exception {
        start();
        if (current() != page()) {
            key(BrowserUtils.keyLeftSoft);
            waitFor("the start page", () -> current() == page());
        }
        return page();
    }

    /** Starts the MIDlet (again): a restart of the program, its RMS kept. */
    public static void launch() throws Exception {
        WebClient.instance = null;
        launched = true;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "WebClient"});
        waitFor("the browser", () -> current() != null && current().isShown());
        Thread.sleep(300);
    }

    /** Ends the MIDlet as its Exit does. */
    public static void quit() {
        WebClient.quit(true);
    }

    public static BrowserController controller() throws Exception {
        Field f = WebClient.class.getDeclaredField("controller");
        f.setAccessible(true);
        return (BrowserController) f.get(WebClient.instance);
    }

    public static Browser page() throws Exception {
        return controller().currentPage;
    }

    public static Displayable current() {
        return WebClient.instance == null ? null : Display.getDisplay(WebClient.instance).getCurrent();
    }

    /** The page's text, row by row. */
    public static String text(Browser page) {
        StringBuffer sb = new StringBuffer();
        Vector rows = page.rows;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Object row = rows.elementAt(i);
            if (row instanceof Component && ((Component) row).getText() != null) {
                sb.append(((Component) row).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    /** The browser shown again, whatever screen an earlier test left (the welcome page closed on a first start). */
    public static Browser home() throws Exception {
        start();
        if (!(current() instanceof Browser)) {
            Display.getDisplay(WebClient.instance).setCurrent(page());
            waitFor("the page", () -> current() == page());
        }
        return startPage();
    }

    /** The screen of that kind once the display shows it (setCurrent takes effect on the event thread). */
    public static <T> T shown(Class<T> type) throws Exception {
        waitFor("a " + type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** The text of the alert shown, once it has gone by itself (its timer would otherwise close a later alert). */
    public static String alert() throws Exception {
        String text = shown(Alert.class).getString();
        waitFor("the alert to go", () -> !(current() instanceof Alert));
        return text;
    }

    /** A field of the program's objects, private or inherited. */
    public static Object field(Object o, String name) throws Exception {
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A command the screen carries, by its label. */
    public static Command command(Displayable d, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (Vector<?>) m.invoke(d)) {
            if (((Command) o).getLabel().equals(label)) {
                return (Command) o;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    public static void menu(DataEntry item) throws Exception {
        controller().handleMenuItem(item, page());
    }

    /** A key press on the canvas shown, as the phone's keypad gives it. */
    public static void key(int keyCode) throws Exception {
        RotatableCanvas canvas = (RotatableCanvas) current();
        waitFor("the canvas to show", canvas::isShown);
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(WebClient.instance).callSerially(() -> {
            canvas.keyPressed(keyCode);
            done.countDown();
        });
        done.await();
    }

    /** Opens an address as a typed one does, and waits for the page. */
    public static Browser open(String url) throws Exception {
        page().navigateAnchor(url, BrowserUtils.isWhitelistedHost(url));
        return loaded();
    }

    public static Browser loaded() throws Exception {
        Thread.sleep(100);
        waitFor("the page to load", () -> page().loader == null || page().loader.cancelled);
        return page();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Thread.getAllStackTraces().forEach((t, st) -> {
                    System.err.println(t);
                    for (StackTraceElement e : st) {
                        System.err.println("    " + e);
                    }
                });
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private Phone() {
    }
}
