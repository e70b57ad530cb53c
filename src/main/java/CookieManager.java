/*
 * Keeps an in-memory cookie jar keyed by host name. storeFromResponse scans a connection's
 * response headers for Set-Cookie fields, parseCookie reduces each one to a single name/value
 * pair, and storeCookies merges the pairs into that host's list. applyToRequest later joins the
 * host's pairs through getCookieHeader into a Cookie request property. One shared instance holds
 * all state, a Vector of two-element arrays of host and pair list.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class CookieManager {
    /**
     * Created when the class loads; callers reach it only through getInstance.
     */
    private static CookieManager instance = new CookieManager();
    /**
     * Each element is an Object[2] of {host String, Vector of KeyValuePair} in insertion order, so
     * index 0 is the entry storeCookies evicts first.
     */
    private Vector cookies;

    private CookieManager() {
        this.cookies = new Vector();
    }

    public static final CookieManager getInstance() {
        return instance;
    }

    /**
     * Splits on ';' and keeps only the first name=value part whose name is not path, domain,
     * expires or max-age in any case; a bare token counts as the name only while none is set.
     * Example: "SID=a=b; Path=/" gives key "SID" and value "a=b". Never returns null, but key
     * stays null when no part qualifies.
     */
    public final KeyValuePair parseCookie(String cookieHeader) {
        KeyValuePair item = new KeyValuePair();
        String[] parts = BrowserUtils.splitString(cookieHeader, ";");

        for (int i = 0; i < parts.length; i++) {
            String val = parts[i];
            String[] nv = BrowserUtils.splitString(val, "=");
            if (nv.length >= 2) {
                String key = nv[0];
                // Cuts the raw part after its first '=' instead of using nv[1], so values that
                // themselves contain '=' stay whole.
                String value = val.substring(val.indexOf('=') + 1);
                key = key == null ? "" : key.trim();
                value = value == null ? "" : value.trim();
                String lower = key.toLowerCase();
                if (item.key == null && !"path".equals(lower) && !"domain".equals(lower) && !"expires".equals(lower)
                        && !"max-age".equals(lower)) {
                    item.key = key;
                    item.value = value;
                }
            } else if (nv.length == 1 && item.key == null) {
                item.key = nv[0].trim();
            }
        }

        return item;
    }

    /**
     * Exact string match on the host; -1 when the host has no entry.
     */
    private int indexOfHost(String host) {
        int count = this.cookies.size();

        for (int i = 0; i < count; i++) {
            Object[] pair = (Object[]) this.cookies.elementAt(i);
            if (host.equals(pair[0])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Replaces a known host's entry with an empty list appended at the end; an unknown host gets
     * no entry.
     */
    public final void resetCookies(String host, String path) {
        int idx = this.indexOfHost(host);
        if (idx != -1) {
            this.cookies.removeElementAt(idx);
            Vector list = new Vector();
            Object[] pair = new Object[] {host, list};
            this.cookies.addElement(pair);
        }
    }

    /**
     * Null or empty input changes nothing. A new host first evicts the oldest entry when more than
     * five are held, keeping at most six hosts, then gets a copy of incoming. For a known host
     * each incoming pair replaces any stored pair with the same key and is appended last.
     */
    public final void storeCookies(String host, String path, Vector incoming) {
        if (incoming != null && incoming.size() != 0) {
            int idx = this.indexOfHost(host);
            if (idx == -1) {
                if (this.cookies.size() > 5) {
                    this.cookies.removeElementAt(0);
                }

                Vector list = new Vector();

                for (int i = 0; i < incoming.size(); i++) {
                    list.addElement(incoming.elementAt(i));
                }

                Object[] pair = new Object[] {host, list};
                this.cookies.addElement(pair);
            } else {
                Object[] pair = (Object[]) this.cookies.elementAt(idx);
                Vector list = (Vector) pair[1];

                for (int i = 0; i < incoming.size(); i++) {
                    KeyValuePair kvp = (KeyValuePair) incoming.elementAt(i);
                    this.removeSameName(list, kvp);
                    list.addElement(kvp);
                }

                this.cookies.setElementAt(pair, idx);
            }
        }
    }

    /**
     * Enumeration restarts after each removal because removing from a Vector while enumerating it
     * can skip the next element.
     */
    private void removeSameName(Vector list, KeyValuePair kvp) {
        Enumeration eNum = list.elements();

        while (eNum.hasMoreElements()) {
            KeyValuePair old = (KeyValuePair) eNum.nextElement();
            if (old.key.equals(kvp.key)) {
                list.removeElement(old);
                eNum = list.elements();
            }
        }
    }

    /**
     * Joins each pair's toString with nothing added between them, so any separator must come from
     * KeyValuePair. Unknown host or empty list gives "".
     */
    public final String getCookieHeader(String host, String path) {
        int idx = this.indexOfHost(host);
        if (idx == -1) {
            return "";
        } else {
            Object[] pair = (Object[]) this.cookies.elementAt(idx);
            Vector list = (Vector) pair[1];
            if (list != null && list.size() != 0) {
                StringBuffer sb = new StringBuffer();
                int count = list.size();

                for (int i = 0; i < count; i++) {
                    KeyValuePair kvp = (KeyValuePair) list.elementAt(i);
                    sb.append(kvp.toString());
                }

                return sb.toString();
            } else {
                return "";
            }
        }
    }

    public final void storeFromResponse(String host, String path, HttpConnection conn) throws IOException {
        Vector items = new Vector();

        // getHeaderFieldKey returns null past the last header, which ends the loop; the header
        // name is matched case-insensitively.
        for (int i = 0; conn.getHeaderFieldKey(i) != null; i++) {
            String k = conn.getHeaderFieldKey(i);
            if (k != null && k.length() != 0 && "set-cookie".equals(k.toLowerCase())) {
                String v = conn.getHeaderField(i);
                KeyValuePair kvp = this.parseCookie(v);
                if (kvp != null) {
                    items.addElement(kvp);
                }
            }
        }

        // All pairs from one response are merged in a single call, so a later Set-Cookie with the
        // same name replaces an earlier one.
        this.storeCookies(host, path, items);
    }

    /**
     * Adds no Cookie header when the host has no stored pairs; HttpConnection accepts
     * setRequestProperty only before the request is sent, so call this first.
     */
    public final void applyToRequest(String host, String path, HttpConnection conn) throws IOException {
        String cookieHeader = this.getCookieHeader(host, path);
        if (cookieHeader != null && cookieHeader.length() != 0) {
            conn.setRequestProperty("Cookie", cookieHeader);
        }
    }
}
