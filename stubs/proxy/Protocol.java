package proxy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The protocol side: reads a <req>, does the work (fetching and transcoding a page, or a command)
 * and writes the answer: headers, control bytes, a text block with its tag stream (packed with
 * zlib when the request says uz="true"), photo or media blocks, and the end (-1).
 */
final class Protocol {
    static final String COMMAND_PREFIX = "http://command/command=";
    static final String START_PAGE = COMMAND_PREFIX + "startpage";
    private static final int MAX_BODY = 4 << 20;
    private static final int MAX_SERVED = 200;
    private static final int MAX_PAGES = 50;
    private static final String[] DISK_FOLDERS = {"pages", "links", "images"};

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Registered accounts: name -> {password, mobile}. */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private List<String[]> recommended;

    /** What the server keeps for one serial number. */
    static final class Session {
        final String sn;
        volatile CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        /** Pages served: {url, title, text}. */
        final List<String[]> served = new ArrayList<>();
        /** Feeds seen on the pages served: url -> title. */
        final Map<String, String> feeds = new LinkedHashMap<>();
        /** The online space: {folder, address}. */
        final List<String[]> disk = new ArrayList<>();
        volatile String favoData;
        volatile String regName;
        volatile long bytesSent;
        /** The pages served, by the pageinfo token sent with each (for clientAction and refresh). */
        final Map<String, Page> pages = Collections.synchronizedMap(new LinkedHashMap<String, Page>() {
            protected boolean removeEldestEntry(Map.Entry<String, Page> eldest) {
                return size() > 2 * MAX_PAGES;
            }
        });

        Session(String sn) {
            this.sn = sn;
        }
    }

    /** What a pageinfo token names: the page's address, charset and controls, and the fetch that made it. */
    static final class Page {
        String url;
        String charset;
        Map<String, Element> controls = Collections.emptyMap();
        /** The fetch's {url, method, enctype, charset}, and its fields; null for a page a command made. */
        String[] request;
        List<String[]> fields;
    }

    /** The parsed <req>. */
    static final class Req {
        final Map<String, String> attrs = new HashMap<>();
        String uri = "";
        String ref;
        String cookie;
        String method;
        String enctype;
        String charset;
        int width = 176;
        /** The image quality: 0 no images, 1 microfilm, 2 low colour, 3 standard, 4 full colour. */
        int images = 4;
        String userAgent;
        final List<String[]> fields = new ArrayList<>();

        boolean packed() {
            return "true".equalsIgnoreCase(attrs.get("uz"));
        }
    }

    /** One answer, written by toBytes. */
    static final class Reply {
        final List<String[]> headers = new ArrayList<>();
        String pageUrl;
        String newSn;
        /** Content that changes between requests: the client must not serve it again from its page cache. */
        boolean reload;
        final Page page = new Page();
        Tags tags;
        Map<String, byte[]> photos = Collections.emptyMap();
        String mediaType;
        byte[] media;

        Reply(String pageUrl, Tags tags) {
            this.pageUrl = pageUrl;
            page.url = pageUrl;
            this.tags = tags;
        }

        byte[] toBytes(boolean pack) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(headers.size());
            for (String[] h : headers) {
                out.writeUTF(h[0]);
                out.writeUTF(h[1]);
            }
            if (pageUrl != null) {
                out.writeByte(0);
                out.writeUTF(pageUrl);
            }
            if (newSn != null) {
                out.writeByte(1);
                out.writeUTF(newSn);
            }
            if (reload) {
                out.writeByte(2);
                out.writeUTF("true");
            }
            out.writeByte(-1);
            if (tags != null) {
                byte[] stream = tags.finish();
                if (pack) {
                    ByteArrayOutputStream packed = new ByteArrayOutputStream();
                    try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
                        z.write(stream);
                    }
                    stream = packed.toByteArray();
                }
                out.writeInt(pack ? 20001 : 1);
                out.writeInt(0);
                out.writeUTF("");
                out.writeInt(stream.length);
                out.writeInt(photos.size());
                out.write(stream);
                for (Map.Entry<String, byte[]> p : photos.entrySet()) {
                    out.writeInt(2);
                    out.writeInt(p.getValue().length);
                    out.writeUTF(p.getKey());
                    out.write(p.getValue());
                }
            }
            if (media != null) {
                out.writeInt(3);
                out.writeInt(media.length);
                out.writeUTF(mediaType);
                out.write(media);
            }
            out.writeInt(-1);
            return bytes.toByteArray();
        }
    }

    /** A fetched answer. */
    static final class Fetched {
        String url;
        String type = "";
        String charset;
        byte[] body;
    }

    byte[] handle(byte[] body, String userAgent) {
        Req r = parse(new String(body, StandardCharsets.ISO_8859_1));
        r.userAgent = userAgent;
        String sn = r.attrs.get("SN");
        boolean fresh = sn == null || sn.length() <= 5;
        if (fresh) {
            sn = String.format("%012d", random.nextLong() & 0xFFFFFFFFFFL);
        }
        Session s = sessions.computeIfAbsent(sn, Session::new);
        Reply reply;
        try {
            reply = answer(r, s);
        } catch (Exception e) {
            reply = message(r.uri, "Error", "The stand-in could not answer: " + e);
        }
        if (fresh) {
            reply.newSn = sn;
        }
        if (reply.page.request != null && reply.tags != null) { // a page fetched and shown, not a command's answer
            String token = Long.toHexString(random.nextLong());
            // named by its own token (a clientAction on it), and by the token it was asked with and its address
            // (a refresh sends the token its history entry kept: that of the page it was asked from)
            s.pages.put(token, reply.page);
            s.pages.put(r.attrs.get("pageinfo") + " " + reply.pageUrl, reply.page);
            reply.headers.add(new String[] {"pageinfo", token});
        }
        try {
            byte[] bytes = reply.toBytes(r.packed());
            s.bytesSent += bytes.length;
            return bytes;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the request ------------------------------------------------------------------------

    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
    private static final Pattern NV = Pattern.compile("<nv><n>(.*?)</n><v>(.*?)</v></nv>", Pattern.DOTALL);

    static Req parse(String xml) {
        Req r = new Req();
        r.attrs.putAll(attributes(find(xml, "<req\\b([^>]*)>")));
        r.cookie = unescape(find(xml, "<cookie>(.*?)</cookie>"));
        r.ref = attributes(find(xml, "<uri\\b([^>]*)>")).get("ref");
        r.uri = unescape(find(xml, "<uri\\b[^>]*>(.*?)</uri>")).trim();
        Map<String, String> display = attributes(find(xml, "<display\\b([^>]*)>"));
        int width = Transcoder.number(display.getOrDefault("width", ""));
        r.width = width > 0 ? width : r.width;
        int images = Transcoder.number(display.getOrDefault("images", ""));
        r.images = images >= 0 ? Math.min(images, 4) : r.images;
        Map<String, String> form = attributes(find(xml, "<f\\b([^>]*)>"));
        r.method = form.get("method");
        r.enctype = form.get("enctype");
        r.charset = form.get("charset");
        for (Matcher nv = NV.matcher(xml); nv.find(); ) {
            r.fields.add(new String[] {urlDecode(unescape(nv.group(1))), urlDecode(unescape(nv.group(2)))});
        }
        return r;
    }

    private static String find(String s, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(s);
        return m.find() ? m.group(1) : "";
    }

    private static Map<String, String> attributes(String s) {
        Map<String, String> into = new HashMap<>();
        for (Matcher m = ATTR.matcher(s); m.find(); ) {
            into.put(m.group(1), unescape(m.group(2)));
        }
        return into;
    }

    /** Undoes the client's escaping: entities, and &#N; per UTF-8 byte; then decodes UTF-8. */
    static String unescape(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10) {
                String e = s.substring(i + 1, semi);
                int v = -1;
                try {
                    v = e.equals("lt") ? '<' : e.equals("gt") ? '>' : e.equals("amp") ? '&' : e.equals("quot") ? '"'
                            : e.equals("apos") ? '\'' : e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16)
                            : e.startsWith("#") ? Integer.parseInt(e.substring(1)) : -1;
                } catch (NumberFormatException ex) {
                    v = -1;
                }
                if (v >= 0) {
                    byte[] bytes = v < 256 ? new byte[] {(byte) v} : new String(Character.toChars(v)).getBytes(StandardCharsets.UTF_8);
                    b.write(bytes, 0, bytes.length);
                    i = semi;
                    continue;
                }
            }
            b.write(c);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    static String urlEncode(String s, String charset) {
        try {
            return URLEncoder.encode(s == null ? "" : s, charsetOf(charset).name());
        } catch (UnsupportedEncodingException | RuntimeException e) {
            return s;
        }
    }

    // ---- what to do -------------------------------------------------------------------------

    private Reply answer(Req r, Session s) throws IOException {
        takeClientCookies(r, s);
        String token = r.attrs.get("pageinfo");
        String action = param(r.fields, "clientAction");
        if (!action.isEmpty() && !r.uri.startsWith(COMMAND_PREFIX)) { // a command's own form names its command
            return clientAction(r, s, s.pages.get(token), action);
        }
        Page asked = s.pages.get(token + " " + r.uri);
        if (asked != null && r.fields.isEmpty()) { // asked again: the fetch that made the page, its form fields included
            return page(r, s, asked.request[0], asked.request[1], asked.request[2], asked.request[3], asked.fields);
        }
        if (r.uri.startsWith(COMMAND_PREFIX)) {
            String[] parts = r.uri.substring(COMMAND_PREFIX.length()).split("[&?]");
            List<String[]> params = new ArrayList<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq > 0) {
                    params.add(new String[] {urlDecode(parts[i].substring(0, eq)), urlDecode(parts[i].substring(eq + 1))});
                }
            }
            params.addAll(r.fields);
            return command(r, s, urlDecode(parts[0]), params);
        }
        if (r.uri.isEmpty()) {
            if (!r.fields.isEmpty() && r.fields.get(0)[0].equals("command")) {
                return command(r, s, r.fields.get(0)[1], r.fields.subList(1, r.fields.size()));
            }
            return message(r.uri, "Nothing to open", "The request named no page and no command.");
        }
        return page(r, s, r.uri, r.method, r.enctype, r.charset, r.fields);
    }

    /** Cookies the client learned in direct mode, sent as "k=v;...domain=host;path=/p;". */
    private static void takeClientCookies(Req r, Session s) {
        String domain = find(r.cookie, "domain=([^;]*)").trim();
        for (String part : domain.isEmpty() ? new String[0] : r.cookie.split(";")) {
            String[] kv = part.split("=", 2);
            try {
                if (kv.length == 2 && !kv[0].trim().matches("(?i)domain|path|expires|max-age")) {
                    HttpCookie c = new HttpCookie(kv[0].trim(), kv[1].trim());
                    c.setPath("/");
                    c.setVersion(0);
                    s.cookies.getCookieStore().add(new URI("http://" + domain + "/"), c);
                }
            } catch (Exception e) {
                // not a cookie the jar takes
            }
        }
    }

    /** Fetches a page (a form's fields as query or body) and renders what came. */
    private Reply page(Req r, Session s, String url, String method, String enctype, String charset,
            List<String[]> fields) throws IOException {
        if (!url.matches("(?i)[a-z][a-z0-9+.-]*:.*")) {
            url = "http://" + url;
        }
        int hash = url.indexOf('#');
        url = hash < 0 ? url : url.substring(0, hash);
        if (!url.regionMatches(true, 0, "http", 0, 4)) {
            return dwurl(url);
        }
        List<String[]> named = new ArrayList<>();
        for (String[] f : fields) {
            if (f[0] != null && !f[0].isEmpty()) {
                named.add(new String[] {f[0], f[1] == null ? "" : f[1]});
            }
        }
        String[] request = {url, method, enctype, charset};
        boolean post = "post".equalsIgnoreCase(method);
        byte[] body = null;
        String type = null;
        if (post && enctype != null && enctype.toLowerCase().startsWith("multipart/")) {
            String boundary = "----standin" + Long.toHexString(random.nextLong());
            body = multipart(s, named, boundary, charset);
            type = "multipart/form-data; boundary=" + boundary;
        } else if (post || !named.isEmpty()) {
            StringBuilder q = new StringBuilder();
            for (String[] f : named) {
                q.append(q.length() > 0 ? "&" : "").append(urlEncode(f[0], charset)).append('=')
                        .append(urlEncode(diskAddress(s, f[1]), charset));
            }
            if (post) {
                body = q.toString().getBytes(StandardCharsets.ISO_8859_1);
                type = "application/x-www-form-urlencoded";
            } else {
                url += (url.indexOf('?') < 0 ? "?" : "&") + q;
            }
        }
        Fetched f;
        try {
            f = fetch(s, url, post ? "POST" : "GET", body, type, r.ref, r.userAgent);
        } catch (IOException | RuntimeException e) {
            return message(url, "Cannot open page", "Cannot open " + url + ": " + e.getMessage());
        }
        Reply reply = render(r, s, f);
        reply.page.request = request;
        reply.page.fields = named;
        return reply;
    }

    /** A value the online-disk picker put in a form ("file|mdisk://id") stands for the kept address. */
    private static String diskAddress(Session s, String value) {
        String[] item = diskItem(s, value);
        return item == null ? value : item[1];
    }

    private static String[] diskItem(Session s, String value) {
        if (value == null || !value.startsWith("file|mdisk://")) {
            return null;
        }
        String id = value.substring("file|mdisk://".length());
        synchronized (s) {
            for (int i = 0; i < s.disk.size(); i++) {
                if ((s.disk.get(i)[0] + "/" + (i + 1)).equals(id)) {
                    return s.disk.get(i);
                }
            }
        }
        return null;
    }

    private byte[] multipart(Session s, List<String[]> fields, String boundary, String charset) throws IOException {
        Charset cs = charsetOf(charset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] f : fields) {
            String[] item = diskItem(s, f[1]);
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"").getBytes(cs));
            if (item == null) {
                out.write(("\r\n\r\n" + f[1] + "\r\n").getBytes(cs));
                continue;
            }
            // a file picked from the online space: the kept address's content
            byte[] content;
            String type = "application/octet-stream";
            try {
                Fetched got = fetch(s, item[1], "GET", null, null, null, null);
                content = got.body;
                type = got.type.isEmpty() ? type : got.type;
            } catch (IOException e) {
                content = item[1].getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
            String file = item[1].replaceAll("[?#].*", "").replaceAll(".*/", "");
            out.write(("; filename=\"" + (file.isEmpty() ? "file" : file) + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(cs));
            out.write(content);
            out.write("\r\n".getBytes(cs));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(cs));
        return out.toByteArray();
    }

    /** The answer for what a fetch brought, by its type. */
    private Reply render(Req r, Session s, Fetched f) throws IOException {
        String type = f.type;
        if (type.isEmpty()) {
            String head = new String(f.body, 0, Math.min(f.body.length, 512), StandardCharsets.ISO_8859_1).trim().toLowerCase();
            type = head.startsWith("<?xml") && head.contains("<wml") ? "text/vnd.wap.wml"
                    : head.startsWith("<") ? "text/html" : "application/octet-stream";
        }
        if (type.contains("vnd.wap.wml")) {
            Reply reply = new Reply(null, null);
            reply.headers.add(new String[] {"directwap", "true"});
            return reply;
        }
        if (type.startsWith("image/")) {
            return photoPage(r, f.url, f.body, 0);
        }
        if ((type.startsWith("audio/") || type.startsWith("video/")) && f.body.length < MAX_BODY) {
            Tags t = new Tags().title(fileName(f.url)).text("Playing " + type + " (" + f.body.length / 1024 + "K)");
            Reply reply = new Reply(f.url, t);
            reply.mediaType = type;
            reply.media = f.body;
            return reply;
        }
        if (type.contains("html")) {
            return htmlPage(r, s, f);
        }
        if (type.startsWith("text/")) {
            Tags t = new Tags().title(fileName(f.url)).open(Tags.PRE);
            String text = new String(f.body, charsetOf(f.charset));
            for (String line : text.split("\r?\n", -1)) {
                t.text(line.isEmpty() ? " " : line).br();
            }
            return withCookies(s, new Reply(f.url, t.close(Tags.PRE)));
        }
        return dwurl(f.url);
    }

    private Reply htmlPage(Req r, Session s, Fetched f) throws IOException {
        Document doc = Jsoup.parse(new ByteArrayInputStream(f.body), f.charset, f.url);
        String charset = doc.charset().name();
        Transcoder t = Transcoder.html(doc, f.url, charset, r.width, r.images, src -> {
            try {
                return fetch(s, src, "GET", null, null, f.url, r.userAgent).body;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        });
        synchronized (s) {
            String text = doc.text();
            s.served.removeIf(p -> p[0].equals(f.url));
            s.served.add(new String[] {f.url, doc.title(), text.length() > 50000 ? text.substring(0, 50000) : text});
            if (s.served.size() > MAX_SERVED) {
                s.served.remove(0);
            }
            for (Element link : doc.select("link[rel~=(?i)alternate][type~=(?i)application/(rss|atom)\\+xml][href]")) {
                String title = link.attr("title").trim();
                s.feeds.put(link.absUrl("href"), title.isEmpty() ? doc.title() : title);
            }
        }
        Reply reply = new Reply(f.url, t.tags);
        reply.page.charset = charset;
        reply.page.controls = t.controls;
        reply.photos = t.photos;
        return withCookies(s, reply);
    }

    /** The `cookie` header: the cookies kept for the page's address. */
    private static Reply withCookies(Session s, Reply reply) {
        try {
            StringBuilder sb = new StringBuilder();
            for (HttpCookie c : s.cookies.getCookieStore().get(new URI(reply.pageUrl))) {
                sb.append(sb.length() > 0 ? "; " : "").append(c.getName()).append('=').append(c.getValue());
            }
            if (sb.length() > 0) {
                reply.headers.add(new String[] {"cookie", sb.toString()});
            }
        } catch (Exception e) {
            // no cookies to tell
        }
        return reply;
    }

    /** An image on its own: one photo named fullimg..., shown full-screen; zoom 0 fits the screen. */
    private Reply photoPage(Req r, String url, byte[] data, int zoom) {
        BufferedImage img = Transcoder.decode(data);
        if (img == null) {
            return message(url, "Image", "The image at " + url + " could not be read.");
        }
        if (r.images == 0) {
            return message(url, "Image", "Images are turned off; turn them on to see " + url);
        }
        int[] size = zoom <= 0 ? Transcoder.scaled(Transcoder.fit(img.getWidth(), img.getHeight(), r.width), r.images)
                : new int[] {r.width * (zoom + 1), Math.max(1, img.getHeight() * r.width * (zoom + 1) / img.getWidth())};
        byte[] png = Transcoder.png(img, size[0], size[1], r.images);
        if (png == null) {
            return message(url, "Image", "The image at " + url + " could not be scaled.");
        }
        String src = "fullimg" + (url.startsWith("http") ? url.substring(4) : "://" + url);
        Tags t = new Tags().title(fileName(url)).start(Tags.IMG).s(0, src).s(1, "").i(0, size[0]).i(1, size[1]).end();
        Reply reply = new Reply(url, t);
        reply.photos = Collections.singletonMap(src + "#" + size[0] + "," + size[1], png);
        return reply;
    }

    private static Reply dwurl(String url) {
        Tags t = new Tags().title(fileName(url)).text("Opening " + url + " outside the browser.").meta("dwurl", url);
        return new Reply(url, t);
    }

    private static Reply message(String pageUrl, String title, String text) {
        return new Reply(pageUrl, new Tags().title(title).open(Tags.P).text(text).close(Tags.P));
    }

    private static String fileName(String url) {
        String name = url.replaceAll("[?#].*", "").replaceAll("/+$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.isEmpty() ? url : name;
    }

    private static boolean supported(String charset) {
        try {
            return charset != null && Charset.isSupported(charset);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Charset charsetOf(String name) {
        return supported(name) ? Charset.forName(name) : StandardCharsets.UTF_8;
    }

    // ---- clientAction -----------------------------------------------------------------------

    /** A click or blur on a control of the page the token names: submit its form as the form says. */
    private Reply clientAction(Req r, Session s, Page named, String action) throws IOException {
        int dot = action.lastIndexOf('.');
        String id = dot > 0 ? action.substring(0, dot) : action;
        Element control = named == null ? null : named.controls.get(id);
        if (control == null) {
            return message(r.uri, "Action", "The control \"" + id + "\" is not on this page; reload the page.");
        }
        Element form = control.hasAttr("form") ? control.ownerDocument().getElementById(control.attr("form")) : null;
        for (Element p = control.parent(); form == null && p != null; p = p.parent()) {
            form = p.normalName().equals("form") ? p : null;
        }
        if (form == null) {
            return message(r.uri, "Action", "The control \"" + id + "\" belongs to no form.");
        }
        String name = control.attr("name");
        boolean image = "image".equalsIgnoreCase(control.attr("type"));
        List<String[]> fields = new ArrayList<>();
        for (String[] f : r.fields) {
            boolean imageY = f[0].endsWith(".y") && (f[1] == null || f[1].isEmpty());
            if (!f[0].equals("clientAction") && !imageY) {
                fields.add(f);
            }
        }
        if (image) {
            String prefix = name.isEmpty() ? "" : name + ".";
            fields.add(new String[] {prefix + "x", "1"});
            fields.add(new String[] {prefix + "y", "1"});
        } else if (action.endsWith(".click") && !name.isEmpty() && param(r.fields, name).isEmpty()
                && (control.normalName().equals("button") || "submit".equalsIgnoreCase(control.attr("type")))) {
            // the clicked submitter's own name=value, as a browser would send it
            fields.add(new String[] {name, control.hasAttr("value") ? control.attr("value") : control.text()});
        }
        String target = form.attr("action").trim().isEmpty() ? named.url : form.absUrl("action");
        return page(r, s, target, form.attr("method"), form.attr("enctype"), named.charset, fields);
    }

    // ---- commands ---------------------------------------------------------------------------

    /** The trimmed value of the named field, "" when there is none. */
    static String param(List<String[]> fields, String name) {
        for (String[] f : fields) {
            if (f[0].equals(name)) {
                return f[1] == null ? "" : f[1].trim();
            }
        }
        return "";
    }

    /** Commands whose answers change between requests. */
    private static final List<String> CHANGING = Arrays.asList("mydisk", "syncmdisk", "rss", "uploadFavo", "getFavoInfo",
            "downloadFavo", "user_info", "delck");

    private Reply command(Req r, Session s, String cmd, List<String[]> p) throws IOException {
        Reply reply = commandPage(r, s, cmd, p);
        reply.reload = CHANGING.contains(cmd);
        return reply;
    }

    private Reply commandPage(Req r, Session s, String cmd, List<String[]> p) throws IOException {
        String here = COMMAND_PREFIX + cmd;
        Tags t = new Tags();
        String name = param(p, "name");
        switch (cmd) {
            case "startpage_login": {
                String[] account = accounts.get(name);
                boolean ok = !name.isEmpty() && !param(p, "pass").isEmpty() && (account == null || account[0].equals(param(p, "pass")));
                s.regName = ok ? name : s.regName;
                t.open(Tags.P).text(ok ? "Welcome, " + name + "!" : account != null ? "Wrong password for " + name + "."
                        : "Signing in needs a name and a password.").close(Tags.P).meta("logined", String.valueOf(ok));
                if (!ok) {
                    t.open(Tags.P).link("ext:retrieve_password", "Retrieve password").close(Tags.P);
                }
                return new Reply(START_PAGE, ok ? t.meta("reg_name", name) : t);
            }
            case "startpage": // the start page refreshed: the server's part of it, as the session stands
                return new Reply(START_PAGE, s.regName == null ? t.meta("logined", "false")
                        : t.open(Tags.P).text("Welcome, " + s.regName + "!").close(Tags.P).meta("logined", "true"));
            case "startpage_search":
            case "search":
                return search(s, param(p, "keyword"));
            case "recommend":
                return formPage(t.title("Recommend to a friend"), here, "sendwp", new String[][] {{"0", "to", "", "Friend's phone number:"},
                    {"0", "text", "Try this browser on your phone.", "Message:"}, {"7", "url", r.ref == null ? "" : r.ref}, {"4", "send", "Send"}});
            case "uploadFavo":
                s.favoData = param(p, "favoData");
                return new Reply(here, t.title("Bookmarks").text(favoRecords(s.favoData).size() + " bookmarks are kept for you.")
                        .meta("info", favoRecords(s.favoData).size() + " bookmarks uploaded"));
            case "getFavoInfo":
                return new Reply(here, t.title("Bookmarks").text(favoRecords(s.favoData).size() + " bookmarks are kept for you.")
                        .meta("pt", "favoinfo"));
            case "downloadFavo": {
                List<String> records = favoRecords(s.favoData);
                t.title("Bookmarks").text(records.size() + " bookmarks downloaded.");
                records.forEach(rec -> t.meta("favorec", rec));
                return new Reply(here, t.meta("info", records.size() + " bookmarks downloaded"));
            }
            case "custom_update": {
                StringBuilder list = new StringBuilder();
                for (String[] site : recommended()) {
                    list.append(list.length() > 0 ? "`" : "").append(String.join("|", Arrays.copyOf(site, 4)));
                }
                return new Reply(here, t.title("Recommended websites").text(recommended().size() + " recommended websites updated.")
                        .meta("citem", list.toString()));
            }
            case "saveto":
                synchronized (s) {
                    for (String[] kind : new String[][] {{"page_url", "pages"}, {"link_url", "links"}, {"img_url", "images"}}) {
                        String given = param(p, kind[0]);
                        String address = given.equals("img:") ? "" : given; // the pseudo-link of a lone image
                        if (!address.isEmpty() && s.disk.stream().noneMatch(d -> d[0].equals(kind[1]) && d[1].equals(address))) {
                            s.disk.add(new String[] {kind[1], address});
                        }
                        if (!address.isEmpty()) {
                            t.text(kind[1] + ": " + address).br();
                        }
                    }
                }
                return new Reply(here, t.meta("info", "Saved to your online space"));
            case "mydisk":
                t.title("Mobile hard disk");
                synchronized (s) {
                    for (String folder : DISK_FOLDERS) {
                        t.open(Tags.P).open(Tags.BOLD).text(folder).close(Tags.BOLD).close(Tags.P).open(Tags.UL);
                        s.disk.stream().filter(d -> d[0].equals(folder)).forEach(d -> t.open(Tags.LI).link(d[1], d[1]).close(Tags.LI));
                        t.close(Tags.UL);
                    }
                }
                return new Reply(here, t);
            case "syncmdisk":
                synchronized (s) {
                    for (String folder : DISK_FOLDERS) {
                        t.meta("mdiskrec", "0|" + folder + "||" + folder);
                    }
                    for (int i = 0; i < s.disk.size(); i++) {
                        String[] d = s.disk.get(i);
                        t.meta("mdiskrec", "1|" + d[1] + "|" + d[0] + "|" + d[0] + "/" + (i + 1));
                    }
                    // read into the picker over the page being filled in: records and a status, nothing shown
                    return new Reply(here, t.meta("info", s.disk.size() + " items in your online space"));
                }
            case "download": {
                String ref = param(p, "ref");
                String url = ref.startsWith("http") ? new URL(new URL(ref), param(p, "url")).toString() : param(p, "url");
                return new Reply(here, t.title("Download").text("Downloading " + url).meta("dwurl", url));
            }
            case "fullimg": {
                String url = param(p, "url");
                try {
                    Fetched f = fetch(s, url, "GET", null, null, r.ref, r.userAgent);
                    return photoPage(r, url, f.body, Math.max(0, Math.min(4, Transcoder.number(param(p, "zoom")))));
                } catch (IOException e) {
                    return message(url, "Image", "Cannot fetch " + url + ": " + e.getMessage());
                }
            }
            case "sendwp": {
                String to = param(p, "to");
                System.out.println("sendwp sn=" + s.sn + " to=" + to + " url=" + param(p, "url") + " text="
                        + param(p, "text").replace('\n', ' '));
                return new Reply(here, t.title("Message").text("The message to " + to + " was sent.").meta("info", "Message sent to " + to));
            }
            case "user_info":
                return new Reply(here, t.title("My account").text("Serial number: " + s.sn).br()
                        .text("Registered name: " + (s.regName == null ? "(not signed in)" : s.regName)).br()
                        .text("Bytes sent to you: " + s.bytesSent));
            case "delck":
                s.cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                return new Reply(here, t.title("Cookies").text("Your cookies were deleted.").meta("info", "Cookies deleted"));
            case "rss":
                t.title("RSS subscription").text(s.feeds.isEmpty() ? "No feeds were found on the pages you visited." : "");
                synchronized (s) {
                    s.feeds.forEach((url, title) -> t.open(Tags.DIV).link(url, title.isEmpty() ? url : title).close(Tags.DIV));
                }
                return new Reply(here, t);
            case "signup_subs":
                if (name.isEmpty() || param(p, "pass").isEmpty()) {
                    return formPage(t.title("Sign up"), here, cmd, new String[][] {{"0", "name", name, "Name:"}, {"1", "pass", "", "Password:"},
                        {"0", "mobile", param(p, "mobile"), "Mobile number:"}, {"4", "signup", "Sign up"}});
                }
                accounts.put(name, new String[] {param(p, "pass"), param(p, "mobile")});
                s.regName = name;
                t.title("Sign up").text("You are registered as " + name + ".").meta("reg_name", name).meta("logined", "true");
                return new Reply(here, param(p, "mobile").isEmpty() ? t : t.meta("reg_mobile", param(p, "mobile")));
            case "retrieve_password": {
                if (name.isEmpty()) {
                    return formPage(t.title("Retrieve password"), here, cmd,
                            new String[][] {{"0", "name", "", "Name you signed up with:"}, {"4", "retrieve", "Retrieve"}});
                }
                String[] account = accounts.get(name);
                return new Reply(here, t.title("Retrieve password").text(account == null ? "No one signed up as " + name + "."
                        : "The password of " + name + " is " + account[0] + "."));
            }
            default:
                for (String[] site : recommended()) {
                    if (site[0].equals(cmd) && site.length > 4 && !site[4].isEmpty()) {
                        String url = site[4].replace("{keyword}", urlEncode(param(p, "keyword"), "UTF-8"));
                        return page(r, s, url, "get", null, null, Collections.emptyList());
                    }
                }
                return message(here, "Unknown command", "The stand-in knows no command \"" + cmd + "\".");
        }
    }

    /** A page holding a form that posts to a command; each field is {kind, name, value, label}. */
    private static Reply formPage(Tags t, String pageUrl, String cmd, String[][] fields) {
        t.start(Tags.FORM).s(0, COMMAND_PREFIX + cmd).b(0, 1).s(2, "UTF-8").end();
        for (String[] f : fields) {
            int kind = Integer.parseInt(f[0]);
            if (f.length > 3) {
                t.open(Tags.DIV).text(f[3]).close(Tags.DIV);
            }
            t.start(Tags.INPUT).b(1, kind).s(2, f[1]).s(3, f[2]).s(4, f[1]);
            (kind <= Tags.PASSWORD ? t.i(2, 20).i(3, 1024) : t).end();
        }
        return new Reply(pageUrl, t.close(Tags.FORM));
    }

    private Reply search(Session s, String keyword) {
        Tags t = new Tags().title("Search: " + keyword);
        String k = keyword.toLowerCase(Locale.ROOT);
        int found = 0;
        synchronized (s) {
            for (int i = s.served.size() - 1; i >= 0 && !k.isEmpty(); i--) {
                String[] page = s.served.get(i);
                if ((page[1] + " " + page[2]).toLowerCase(Locale.ROOT).contains(k)) {
                    t.open(Tags.DIV).link(page[0], page[1].trim().isEmpty() ? page[0] : page[1]).close(Tags.DIV);
                    found++;
                }
            }
        }
        if (found == 0) {
            t.text(keyword.isEmpty() ? "Type a word to search for." : "None of the pages you visited holds \"" + keyword + "\".");
        }
        return new Reply(COMMAND_PREFIX + "search&keyword=" + urlEncode(keyword, "UTF-8"), t);
    }

    /** The uploaded records, "label|extra|value" each, after the list's header line. */
    private static List<String> favoRecords(String data) {
        List<String> records = new ArrayList<>();
        String[] parts = data == null ? new String[0] : data.split("`");
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].indexOf('|') > 0) {
                records.add(parts[i]);
            }
        }
        return records;
    }

    /** The recommended sites: {code, level, title, order, address} from recommend.txt. */
    private synchronized List<String[]> recommended() throws IOException {
        if (recommended == null) {
            recommended = new ArrayList<>();
            try (InputStream in = TranscodingServer.class.getResourceAsStream("/proxy/recommend.txt")) {
                for (String line : in == null ? new String[0] : new String(readAll(in, MAX_BODY), StandardCharsets.UTF_8).split("\r?\n")) {
                    String[] f = line.trim().split("\\|", -1);
                    if (!line.trim().startsWith("#") && f.length >= 4) {
                        recommended.add(f);
                    }
                }
            }
        }
        return recommended;
    }

    // ---- fetching ---------------------------------------------------------------------------

    /** Fetches over HTTP with the serial number's cookies, following redirects. */
    static Fetched fetch(Session s, String url, String method, byte[] body, String type, String referer,
            String userAgent) throws IOException {
        for (int hop = 0; ; hop++) {
            URL u = new URL(url);
            if (TranscodingServer.isForbidden(u.getHost())) {
                throw new IOException("no connection is made to " + u.getHost());
            }
            HttpURLConnection c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", userAgent != null ? userAgent : "Mozilla/5.0 (transcoding stand-in)");
            c.setRequestProperty("Accept", "text/html,application/xhtml+xml,text/vnd.wap.wml;q=0.9,*/*;q=0.5");
            if (referer != null && referer.startsWith("http")) {
                c.setRequestProperty("Referer", referer);
            }
            URI uri;
            try {
                uri = u.toURI();
            } catch (Exception e) {
                throw new IOException("bad address " + url);
            }
            List<String> cookies = s.cookies.get(uri, Collections.emptyMap()).get("Cookie");
            if (cookies != null && !cookies.isEmpty()) {
                c.setRequestProperty("Cookie", String.join("; ", cookies));
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = c.getResponseCode();
            s.cookies.put(uri, c.getHeaderFields());
            String location = c.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && hop < 8) {
                referer = url;
                url = new URL(u, location.trim()).toString();
                if (status != 307 && status != 308) {
                    method = "GET";
                    body = null;
                }
                c.disconnect();
                continue;
            }
            Fetched f = new Fetched();
            f.url = url;
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            f.body = in == null ? new byte[0] : readAll(in, MAX_BODY);
            String contentType = c.getContentType();
            if (contentType != null) {
                String[] parts = contentType.split(";");
                f.type = parts[0].trim().toLowerCase(Locale.ROOT);
                for (String part : parts) {
                    if (part.trim().toLowerCase().startsWith("charset=")) {
                        f.charset = part.trim().substring(8).replace("\"", "").trim();
                    }
                }
            }
            if (!supported(f.charset)) {
                f.charset = null;
            }
            c.disconnect();
            return f;
        }
    }

    static byte[] readAll(InputStream in, int limit) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while (out.size() < limit && (n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
