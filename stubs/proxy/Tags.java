package proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the tag stream that WapPageLoader.parseStream reads: text (0 + 2-byte length + UTF-8),
 * line break (32), element t opened (t) or closed (-t), element with attributes (t + 60, then
 * attribute bytes ended by -1: 80+n string slot, 60+n int slot, 40+n flag, 20+n byte slot) and the
 * end of the text block (-26).
 */
final class Tags {
    static final int DIV = 1, FORM = 3, LI = 5, UL = 7, OL = 9, BIG = 11, PRE = 15, P = 17, META = 19, RULE = 27;
    static final int TITLE = 2, LINK = 4, IMG = 6, BOLD = 8, ITALIC = 10, INPUT = 12, SELECT = 14, OPTION = 16,
            TEXTAREA = 18, ANCHOR = 34;
    static final int TEXT_FIELD = 0, PASSWORD = 1, CHECKBOX = 2, RADIO = 3, SUBMIT = 4, RESET = 5, OPEN_VIEWER = 6,
            HIDDEN = 7, IMAGE_SUBMIT = 8;

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(buf);

    Tags text(String s) {
        byte[] b = bytes(s);
        for (int off = 0; off < b.length; ) {
            int n = Math.min(60000, b.length - off);
            while (off + n < b.length && (b[off + n] & 0xC0) == 0x80) {
                n--; // keep each piece whole UTF-8
            }
            write(0);
            writeBytes(b, off, n);
            off += n;
        }
        return this;
    }

    Tags br() {
        return write(32);
    }

    Tags open(int element) {
        return write(element);
    }

    Tags close(int element) {
        return write(-element);
    }

    /** Opens an element whose attributes follow; end() closes the attribute list. */
    Tags start(int element) {
        return write(element + 60);
    }

    Tags s(int slot, String value) {
        if (value != null) {
            byte[] b = bytes(value);
            write(80 + slot);
            writeBytes(b, 0, Math.min(b.length, 65535));
        }
        return this;
    }

    Tags i(int slot, int value) {
        write(60 + slot);
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    Tags f(int slot, boolean on) {
        return on ? write(40 + slot) : this;
    }

    Tags b(int slot, int value) {
        write(20 + slot);
        return write(value);
    }

    Tags end() {
        return write(-1);
    }

    Tags meta(String name, String value) {
        return start(META).s(0, name).s(1, value).end().close(META);
    }

    Tags title(String title) {
        return title == null || title.trim().isEmpty() ? this : open(TITLE).text(title.trim()).close(TITLE);
    }

    Tags link(String href, String label) {
        return start(LINK).s(0, href).end().text(label).close(LINK);
    }

    /** The finished stream, ended by -26. */
    byte[] finish() {
        write(-26);
        return buf.toByteArray();
    }

    private Tags write(int b) {
        buf.write(b);
        return this;
    }

    private void writeBytes(byte[] b, int off, int n) {
        buf.write(n >> 8);
        buf.write(n);
        buf.write(b, off, n);
    }

    /** UTF-8 of the text with characters outside the BMP (which the client can't decode) as '?'. */
    static byte[] bytes(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                i++;
                sb.append('?');
            } else {
                sb.append(Character.isSurrogate(c) ? '?' : c);
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
