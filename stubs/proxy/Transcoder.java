package proxy;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Turns an HTML document into the elements the client knows: title, text, line breaks and blocks,
 * bold/italic, links, images (each with its photo: fetched, turned into PNG and scaled to the
 * screen), forms and their controls, named anchors.
 */
final class Transcoder {
    private static final Pattern SPACES = Pattern.compile("[ \\t\\n\\r\\f]+");
    private static final int MAX_IMAGES = 40;

    final Tags tags = new Tags();
    /** Photo blocks to send after the text block: name "src#w,h" -> PNG bytes. */
    final Map<String, byte[]> photos = new LinkedHashMap<>();
    /** The form controls sent, by the id the client sends back in clientAction. */
    final Map<String, Element> controls = new HashMap<>();

    private final String pageUrl;
    private final String charset;
    private final int width;
    /** The image quality asked for (Protocol.Req.images): 0 none. */
    private final int images;
    private final Map<String, BufferedImage> decoded = new ConcurrentHashMap<>();
    private boolean lineStart = true;
    private boolean spaceBefore = true;
    private boolean inPre;
    private int depth;

    private Transcoder(String pageUrl, String charset, int width, int images) {
        this.pageUrl = pageUrl;
        this.charset = charset;
        this.width = width;
        this.images = images;
    }

    /** loader fetches an image's bytes (null when it can't). */
    static Transcoder html(Document doc, String pageUrl, String charset, int width, int images,
            Function<String, byte[]> loader) {
        Transcoder t = new Transcoder(pageUrl, charset, width, images);
        if (images > 0) {
            t.prefetch(doc, loader);
        }
        t.tags.title(doc.title());
        Element body = doc.body();
        t.children(body != null ? body : doc);
        return t;
    }

    /** Fetches and decodes the page's images, a few at a time. */
    private void prefetch(Document doc, Function<String, byte[]> loader) {
        Set<String> srcs = new LinkedHashSet<>();
        for (Element img : doc.select("img[src], input[type=image][src]")) {
            if (img.absUrl("src").startsWith("http") && srcs.size() < MAX_IMAGES) {
                srcs.add(img.absUrl("src"));
            }
        }
        srcs.parallelStream().forEach(src -> {
            BufferedImage img = decode(loader.apply(src));
            if (img != null) {
                decoded.put(src, img);
            }
        });
    }

    private void children(Element e) {
        if (++depth < 400) {
            for (Node child : e.childNodes()) {
                node(child);
            }
        }
        depth--;
    }

    private static final Set<String> SKIPPED = words("script style head template svg math title");
    private static final Set<String> BLOCKS = words("div section article header footer nav aside main center address"
            + " figure figcaption fieldset legend details summary dt dd tr table caption noscript");
    private static final Set<String> PARAGRAPHS = words("p blockquote dl");
    private static final Set<String> BOLD = words("b strong");
    private static final Set<String> ITALIC = words("i em cite var dfn");

    private static Set<String> words(String list) {
        return new HashSet<>(Arrays.asList(list.split(" ")));
    }

    private void node(Node n) {
        if (n instanceof TextNode) {
            inline(((TextNode) n).getWholeText());
            return;
        }
        if (!(n instanceof Element)) {
            return;
        }
        Element e = (Element) n;
        String tag = e.normalName();
        if (!e.id().isEmpty()) {
            tags.start(Tags.ANCHOR).s(0, e.id()).end();
        }
        if (SKIPPED.contains(tag)) {
            return;
        } else if (BLOCKS.contains(tag)) {
            block(Tags.DIV, e, false);
        } else if (PARAGRAPHS.contains(tag)) {
            block(Tags.P, e, false);
        } else if (tag.matches("h[1-6]")) {
            block(tag.compareTo("h4") < 0 ? Tags.BIG : Tags.P, e, true);
        } else if (tag.matches("ul|ol|menu")) {
            block(tag.equals("ol") ? Tags.OL : Tags.UL, e, false);
        } else if (BOLD.contains(tag) || ITALIC.contains(tag)) {
            int element = BOLD.contains(tag) ? Tags.BOLD : Tags.ITALIC;
            tags.open(element);
            children(e);
            tags.close(element);
        } else if (tag.equals("br")) {
            tags.br();
            lineStart = true;
        } else if (tag.equals("hr")) {
            tags.open(Tags.RULE).close(Tags.RULE);
            lineStart = true;
        } else if (tag.matches("pre|listing|xmp")) {
            tags.open(Tags.PRE);
            inPre = true;
            children(e);
            inPre = false;
            tags.close(Tags.PRE);
            lineStart = true;
        } else if (tag.matches("td|th")) {
            children(e);
            inline(" ");
        } else if (tag.equals("li")) {
            listItem(e);
        } else if (tag.equals("a")) {
            link(e);
        } else if (tag.equals("img")) {
            image(e);
        } else if (tag.matches("i?frame")) {
            frame(e);
        } else if (tag.equals("form")) {
            form(e);
        } else if (tag.equals("input")) {
            input(e);
        } else if (tag.equals("button")) {
            button(e);
        } else if (tag.equals("select")) {
            select(e);
        } else if (tag.equals("textarea")) {
            textarea(e);
        } else {
            children(e);
        }
    }

    private void block(int element, Element e, boolean bold) {
        tags.open(element);
        lineStart = true;
        if (bold) {
            tags.open(Tags.BOLD);
        }
        children(e);
        if (bold) {
            tags.close(Tags.BOLD);
        }
        tags.close(element);
        lineStart = true;
    }

    private void listItem(Element e) {
        tags.open(Tags.LI);
        lineStart = true;
        Element list = e.parent();
        if (list != null && list.normalName().equals("ol")) {
            int n = 1;
            for (Element sib = e.previousElementSibling(); sib != null; sib = sib.previousElementSibling()) {
                n += sib.normalName().equals("li") ? 1 : 0;
            }
            inline(n + ". ");
        } else {
            inline("- ");
        }
        children(e);
        tags.close(Tags.LI);
        lineStart = true;
    }

    /** Text as HTML shows it: runs of white space are one space, none at the start of a line. */
    private void inline(String text) {
        if (inPre) {
            String[] lines = text.split("\r?\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    tags.br();
                }
                if (!lines[i].isEmpty()) {
                    tags.text(lines[i].replace('\t', ' '));
                }
            }
            lineStart = false;
            return;
        }
        String s = SPACES.matcher(text).replaceAll(" ");
        if ((lineStart || spaceBefore) && s.startsWith(" ")) {
            s = s.substring(1);
        }
        if (s.isEmpty()) {
            return;
        }
        tags.text(s);
        lineStart = false;
        spaceBefore = s.endsWith(" ");
    }

    private String pageBase() {
        int hash = pageUrl.indexOf('#');
        return hash < 0 ? pageUrl : pageUrl.substring(0, hash);
    }

    private void link(Element e) {
        if (e.hasAttr("name")) {
            tags.start(Tags.ANCHOR).s(0, e.attr("name")).end();
        }
        String href = e.attr("href").trim();
        if (href.isEmpty() || href.toLowerCase().startsWith("javascript:")) {
            children(e);
            return;
        }
        String target = href.startsWith("#") ? pageBase() + href : e.absUrl("href");
        tags.start(Tags.LINK).s(0, target.isEmpty() ? href : target).end();
        if (e.text().trim().isEmpty() && e.select("img").isEmpty()) {
            inline(e.hasAttr("title") ? e.attr("title") : "[link]");
        } else {
            children(e);
        }
        tags.close(Tags.LINK);
        spaceBefore = false;
    }

    private void frame(Element e) {
        String src = e.absUrl("src");
        if (src.isEmpty()) {
            return;
        }
        tags.open(Tags.DIV);
        String label = e.hasAttr("title") ? e.attr("title") : e.hasAttr("name") ? e.attr("name") : src;
        tags.link(src, "[frame: " + label + "]");
        tags.close(Tags.DIV);
        lineStart = true;
    }

    /** The img tag for a fetched image, with its photo; the alt text when there is none. */
    private void image(Element e) {
        int[] size = photo(e);
        if (size == null) {
            String alt = e.attr("alt").trim();
            if (!alt.isEmpty()) {
                inline("[" + alt + "]");
            }
            return;
        }
        // an image outside a link is wrapped in an "img:" link, as the client does for WML, so it can take the focus
        boolean lone = e.closest("a[href]") == null;
        if (lone) {
            tags.start(Tags.LINK).s(0, "img:").end();
        }
        tags.start(Tags.IMG).s(0, e.absUrl("src")).s(1, e.attr("alt")).i(0, size[0]).i(1, size[1]).end();
        if (lone) {
            tags.close(Tags.LINK);
        }
        lineStart = false;
        spaceBefore = false;
    }

    /** Width and height of the image as sent (its photo queued), or null when it can't be shown. */
    private int[] photo(Element e) {
        String src = e.absUrl("src");
        BufferedImage img = images > 0 ? decoded.get(src) : null;
        if (img == null) {
            return null;
        }
        int w = number(e.attr("width"));
        int h = number(e.attr("height"));
        if (w <= 0 && h <= 0) {
            w = img.getWidth();
            h = img.getHeight();
        } else if (w <= 0) {
            w = Math.max(1, img.getWidth() * h / img.getHeight());
        } else if (h <= 0) {
            h = Math.max(1, img.getHeight() * w / img.getWidth());
        }
        int[] size = scaled(fit(w, h, width), images);
        String name = src + "#" + size[0] + "," + size[1];
        if (!photos.containsKey(name)) {
            byte[] png = png(img, size[0], size[1], images);
            if (png == null) {
                return null;
            }
            photos.put(name, png);
        }
        return size;
    }

    private void form(Element e) {
        String action = e.attr("action").trim().isEmpty() ? pageBase() : e.absUrl("action");
        String enctype = e.attr("enctype").trim();
        tags.start(Tags.FORM).s(0, action.isEmpty() ? e.attr("action") : action);
        if ("post".equalsIgnoreCase(e.attr("method").trim())) {
            tags.b(0, 1);
        }
        tags.s(1, enctype.isEmpty() ? null : enctype).s(2, charset).end();
        lineStart = true;
        children(e);
        tags.close(Tags.FORM);
        lineStart = true;
    }

    /** A unique id for a control, kept so that a clientAction naming it finds it again. */
    private String controlId(Element e) {
        String id = !e.id().isEmpty() ? e.id() : !e.attr("name").isEmpty() ? e.attr("name") : "c" + controls.size();
        String unique = id;
        for (int n = 2; controls.containsKey(unique); n++) {
            unique = id + "_" + n;
        }
        controls.put(unique, e);
        return unique;
    }

    private void input(Element e) {
        String type = e.attr("type").trim().toLowerCase();
        String value = e.attr("value");
        int kind;
        switch (type) {
            case "password": kind = Tags.PASSWORD; break;
            case "checkbox": kind = Tags.CHECKBOX; break;
            case "radio": kind = Tags.RADIO; break;
            case "submit": kind = Tags.SUBMIT; break;
            case "reset": kind = Tags.RESET; break;
            case "file": kind = Tags.OPEN_VIEWER; break;
            case "hidden": kind = Tags.HIDDEN; break;
            case "image": kind = Tags.IMAGE_SUBMIT; break;
            case "button": return; // acts only through scripts
            default: kind = Tags.TEXT_FIELD;
        }
        int[] size = kind == Tags.IMAGE_SUBMIT ? photo(e) : null;
        if (kind == Tags.IMAGE_SUBMIT && size == null) {
            kind = Tags.SUBMIT;
            value = e.hasAttr("alt") ? e.attr("alt") : value;
        }
        if (kind == Tags.SUBMIT && value.isEmpty()) {
            value = "Submit";
        } else if (kind == Tags.RESET && value.isEmpty()) {
            value = "Reset";
        }
        boolean scripted = e.hasAttr("onchange") || e.hasAttr("onclick") || e.hasAttr("onblur");
        tags.start(Tags.INPUT).b(1, kind).s(2, e.attr("name")).s(3, value).s(4, controlId(e));
        if (kind == Tags.TEXT_FIELD || kind == Tags.PASSWORD) {
            int columns = number(e.attr("size"));
            int max = number(e.attr("maxlength"));
            tags.i(2, columns > 0 ? columns : 20).i(3, max > 0 ? max : 1024).f(0, e.hasAttr("onchange") || e.hasAttr("onblur"));
        } else if (kind == Tags.CHECKBOX || kind == Tags.RADIO) {
            tags.f(0, e.hasAttr("checked")).f(1, scripted);
        } else if (kind == Tags.IMAGE_SUBMIT) {
            tags.s(0, e.absUrl("src")).s(1, e.attr("alt")).i(0, size[0]).i(1, size[1]);
        }
        tags.end();
        lineStart = false;
        spaceBefore = false;
    }

    private void button(Element e) {
        String type = e.attr("type").trim().toLowerCase();
        if (type.equals("button")) {
            children(e);
            return;
        }
        String value = e.hasAttr("value") ? e.attr("value") : e.text().trim();
        tags.start(Tags.INPUT).b(1, type.equals("reset") ? Tags.RESET : Tags.SUBMIT).s(2, e.attr("name"))
                .s(3, value.isEmpty() ? "Submit" : value).s(4, controlId(e)).end();
        lineStart = false;
        spaceBefore = false;
    }

    private void select(Element e) {
        tags.start(Tags.SELECT).s(0, e.attr("name")).s(4, controlId(e)).f(0, e.hasAttr("multiple"))
                .f(1, e.hasAttr("onchange")).end();
        for (Element o : e.select("option")) {
            String label = o.text().trim();
            tags.start(Tags.OPTION).s(0, o.hasAttr("value") ? o.attr("value") : label).f(0, o.hasAttr("selected")).end();
            if (!label.isEmpty()) {
                tags.text(label);
            }
            tags.close(Tags.OPTION);
        }
        tags.close(Tags.SELECT);
        lineStart = false;
        spaceBefore = false;
    }

    private void textarea(Element e) {
        int rows = number(e.attr("rows"));
        int cols = number(e.attr("cols"));
        tags.start(Tags.TEXTAREA).s(0, e.attr("name")).s(4, controlId(e)).i(0, rows > 0 ? rows : 3)
                .i(1, cols > 0 ? cols : 20).end();
        String text = e.wholeText();
        if (!text.isEmpty()) {
            tags.text(text);
        }
        tags.close(Tags.TEXTAREA);
        lineStart = false;
        spaceBefore = false;
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim().replace("px", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The size scaled down, keeping its shape, to at most maxWidth wide. */
    static int[] fit(int w, int h, int maxWidth) {
        if (w > maxWidth && maxWidth > 0) {
            h = Math.max(1, h * maxWidth / w);
            w = maxWidth;
        }
        return new int[] {Math.max(1, w), Math.max(1, h)};
    }

    /** The size at an image quality: half at microfilm, three quarters at low colour. */
    static int[] scaled(int[] size, int quality) {
        int eighths = quality == 1 ? 4 : quality == 2 ? 6 : 8;
        return new int[] {Math.max(1, size[0] * eighths / 8), Math.max(1, size[1] * eighths / 8)};
    }

    static BufferedImage decode(byte[] data) {
        try {
            return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Colours at each image quality: grey at microfilm, 256 colours at low colour, 16-bit at standard, all at full. */
    private static final int[] COLOURS = {BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_BYTE_GRAY,
        BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_USHORT_565_RGB, BufferedImage.TYPE_INT_ARGB};

    /** The image drawn at w x h in the colours of the image quality, as PNG. */
    static byte[] png(BufferedImage img, int w, int h, int quality) {
        try {
            BufferedImage out = new BufferedImage(w, h, COLOURS[quality]);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "png", bytes);
            return bytes.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
