/*
 * Persists the browser's preferences and small pieces of user data in MIDP record stores. Most
 * public methods open one store from BrowserUtils.storeNames, work on it through the single static
 * handle, and close it again before returning. Preferences live in public static fields that are
 * loaded from and saved to one record keyed "SET". Other single values are key/value records
 * located by findRecordByKey, which leaves the match in recordId for the read or write that
 * follows. Bookmarks, raw data records and label/text pairs each have a store of their own.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {
    /**
     * These initial values are the defaults. restoreDefaults repeats every one of them, so a
     * change here must be made there too.
     */
    public static int maxEntries = 6;
    public static int fontSize = 0;
    public static boolean useMonternet = true;
    public static boolean proxyEnabled = false;
    public static String proxyServer = "";
    public static String proxyPort = "";
    public static int backColor = 0xFFFFFF;
    public static String password = "";
    public static boolean passwordEnabled = false;
    public static long memoryReserve = 8000L;
    public static boolean smallScreen = true;
    public static int skinIndex = 0;
    public static boolean smoothScroll = true;
    public static int timeOffset = 0;
    public static boolean secondLink = true;
    public static int subTextSize = 50;
    public static int imageMode = 3;
    public static boolean javascript = true;
    public static boolean cookies = true;
    public static boolean fullScreen = false;
    public static int downloadLimit = 300;
    public static int browserIndex = 1;
    public static int uaTypeIndex = 0;
    public static int lineGap = 1;
    public static int rollWidth = 2;
    public static boolean backlight = true;
    public static int brightness = 90;
    public static boolean hiddenTaskBar = true;
    public static boolean trafficStatsClosed = false;
    public static int rotation = 0;
    public static boolean saveAccessCode = true;
    public static boolean autoLogin = false;
    /**
     * This is the id of the record last matched by findRecordByKey, or -1. putValue, loadSettings
     * and saveSettings use it right after the lookup, so no other lookup may run in between.
     */
    private static int recordId = -1;
    /**
     * Every openStore call replaces this shared handle, so only one store is worked on at a time.
     * closeStore closes it but leaves the reference in place.
     */
    private static RecordStore store;

    /**
     * Opens the named store, creating it if it is absent. A failure is swallowed and leaves store
     * unchanged.
     */
    private static void openStore(String name) {
        try {
            store = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, false);
        } catch (Exception e) {}
    }

    private static void closeStore() {
        if (store == null) return;
        try { store.closeRecordStore(); } catch (Exception e) {}
    }

    // 0: less than 2 KB free, 1: enough space, 2: store not open
    public static final int getStorageState() {
        int available = 0;
        try { available = store.getSizeAvailable(); }
        catch (RecordStoreNotOpenException e) { return 2; }
        // The floor is 2048 bytes. With 1500 bytes free the state is 0 and the writers refuse to
        // save; with 5000 bytes free it is 1.
        if (available < 2048) return 0;
        return 1;
    }

    /**
     * Returns the free bytes in store 2, or 0 when that store cannot be opened or read.
     */
    public static final int getStoreFreeSize() {
        openStore(BrowserUtils.storeNames[2]);
        int size = getAvailableSize();
        closeStore();
        return size;
    }

    private static int getAvailableSize() {
        if (store == null) return 0;
        try { return store.getSizeAvailable(); }
        catch (RecordStoreNotOpenException e) { return 0; }
    }

    /**
     * Fields are read in exactly the order saveSettings writes them, so a change to one method
     * must be mirrored in the other. A record shorter than expected ends in an IOException that is
     * swallowed. Fields read before that point keep their new values, and the rest keep their
     * current ones.
     */
    public static final void loadSettings() {
        openStore(BrowserUtils.storeNames[0]);
        if (store == null) return;
        if (!findRecordByKey("SET")) { closeStore(); return; }
        try {
            byte[] data = store.getRecord(recordId);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Skips the "SET" key that findRecordByKey matched.
            dis.readUTF();
            int v = 0;
            // Only maxEntries, imageMode, backColor, lineGap, uaTypeIndex and skinIndex are
            // range-checked. An out-of-range stored value leaves the current one in place; every
            // other field is taken as stored.
            v = dis.readInt(); if (v >= 0 && v < 10) maxEntries = v;
            fontSize = dis.readInt();
            v = dis.readInt(); if (v >= 0 && v < 5) imageMode = v;
            useMonternet = dis.readBoolean();
            javascript = dis.readBoolean();
            cookies = dis.readBoolean();
            subTextSize = dis.readInt();
            fullScreen = dis.readBoolean();
            browserIndex = dis.readInt();
            rollWidth = dis.readInt();
            password = dis.readUTF();
            passwordEnabled = dis.readBoolean();
            timeOffset = dis.readInt();
            v = dis.readInt(); if (v >= 0 && v <= 0xFFFFFF) backColor = v;
            // A stored reserve above 500000 is replaced by 10000. For example, 600000 becomes
            // 10000, while 8000 stays 8000.
            long t = dis.readLong(); memoryReserve = t > 500000L ? 10000L : t;
            proxyEnabled = dis.readBoolean();
            proxyServer = dis.readUTF();
            proxyPort = dis.readUTF();
            smallScreen = dis.readBoolean();
            secondLink = dis.readBoolean();
            downloadLimit = dis.readInt();
            hiddenTaskBar = dis.readBoolean();
            trafficStatsClosed = dis.readBoolean();
            rotation = dis.readInt();
            backlight = dis.readBoolean();
            brightness = dis.readInt();
            smoothScroll = dis.readBoolean();
            autoLogin = dis.readBoolean();
            saveAccessCode = dis.readBoolean();
            v = dis.readInt(); if (v >= 0 && v < 30) lineGap = v;
            v = dis.readInt(); if (v >= 0 && v < BrowserUtils.userAgents.length) uaTypeIndex = v;
            // The skin index is the only value stored as a short, and writeShort in saveSettings
            // must stay paired with this readShort.
            v = dis.readShort(); if (v >= 0 && v < BrowserUtils.themeColors.length) skinIndex = v;
            bais.close(); dis.close();
        } catch (IOException e) {}
        catch (InvalidRecordIDException e) {}
        catch (RecordStoreNotOpenException e) {}
        catch (RecordStoreException e) {}
        finally { closeStore(); }
    }

    /**
     * Overwrites the "SET" record found by key, or adds a new record when there is none. When less
     * than 2 KB is free, the user is alerted and nothing is written.
     */
    public static final void saveSettings() {
        openStore(BrowserUtils.storeNames[0]);
        if (store == null) return;
        int state = getStorageState();
        if (state == 0) {
            BrowserUtils.showAlertDefault(BrowserController.display, "RMS enough storage space, space for the screening!", null);
            closeStore();
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The key is written first so that findRecordByKey can pick this record out from the
            // key/value records in the same store.
            dos.writeUTF("SET");
            dos.writeInt(maxEntries);
            dos.writeInt(fontSize);
            dos.writeInt(imageMode);
            dos.writeBoolean(useMonternet);
            dos.writeBoolean(javascript);
            dos.writeBoolean(cookies);
            dos.writeInt(subTextSize);
            dos.writeBoolean(fullScreen);
            dos.writeInt(browserIndex);
            dos.writeInt(rollWidth);
            dos.writeUTF(password);
            dos.writeBoolean(passwordEnabled);
            dos.writeInt(timeOffset);
            dos.writeInt(backColor);
            dos.writeLong(memoryReserve);
            dos.writeBoolean(proxyEnabled);
            dos.writeUTF(proxyServer);
            dos.writeUTF(proxyPort);
            dos.writeBoolean(smallScreen);
            dos.writeBoolean(secondLink);
            dos.writeInt(downloadLimit);
            dos.writeBoolean(hiddenTaskBar);
            dos.writeBoolean(trafficStatsClosed);
            dos.writeInt(rotation);
            dos.writeBoolean(backlight);
            dos.writeInt(brightness);
            dos.writeBoolean(smoothScroll);
            dos.writeBoolean(autoLogin);
            dos.writeBoolean(saveAccessCode);
            dos.writeInt(lineGap);
            dos.writeInt(uaTypeIndex);
            dos.writeShort(skinIndex);
            dos.flush();
            byte[] data = baos.toByteArray();
            if (findRecordByKey("SET")) store.setRecord(recordId, data, 0, data.length);
            else store.addRecord(data, 0, data.length);
            dos.close(); baos.close();
        } catch (InvalidRecordIDException e) {}
        catch (RecordStoreNotOpenException e) {}
        catch (RecordStoreException e) {}
        catch (IOException e) {}
        finally { closeStore(); }
    }

    /**
     * Reads each bookmark in store 1 as label, value, catalog and WAP flag. The record id is kept
     * in index so it can later be passed to saveBookmark or deleteBookmark. Unreadable records are
     * skipped. With no records the result is an empty array, but when records exist and none can
     * be read the result is null.
     */
    public static final ItemState[] loadBookmarks() {
        openStore(BrowserUtils.storeNames[1]);
        if (store == null) return new ItemState[0];
        RecordEnumeration enumeration = null;
        try { enumeration = store.enumerateRecords(null, null, false); } catch (RecordStoreNotOpenException e) {}
        int count = enumeration.numRecords();
        if (count <= 0) { closeStore(); return new ItemState[0]; }
        Vector v = new Vector(count);
        for (int i = 1; i <= count; i++) {
            try {
                int id = enumeration.nextRecordId();
                byte[] data = store.getRecord(id);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                ItemState bm = new ItemState();
                bm.label = dis.readUTF();
                bm.value = dis.readUTF();
                bm.catalog = dis.readUTF();
                bm.isWapMode = dis.readBoolean();
                bm.index = id;
                v.addElement(bm);
                dis.close();
                bais.close();
            } catch (Exception e) {}
        }
        closeStore();
        ItemState[] bms = null;
        if (v.size() > 0) {
            bms = new ItemState[v.size()];
            v.copyInto(bms);
        }
        // The enumeration is requested without a comparator, so its order is not fixed; sorting by
        // record id gives a stable order.
        return sortBookmarks(bms);
    }

    /**
     * The export is a header row followed by label|catalog|value entries, each ending in a
     * backtick. The fields are in the order importBookmark expects.
     */
    public static final String bookmarksToString() {
        ItemState[] bms = loadBookmarks();
        if (bms == null || bms.length == 0) return "";
        StringBuffer sb = new StringBuffer("Domain name|Contents higher|URL`");
        for (int i = 0; i < bms.length; i++) {
            if (bms[i] != null) {
                sb.append(bms[i].label);
                sb.append("|");
                sb.append(bms[i].catalog);
                sb.append("|");
                sb.append(bms[i].value);
                sb.append("`");
            }
        }
        return sb.toString();
    }

    // orders by record id
    private static ItemState[] sortBookmarks(ItemState[] bms) {
        ItemState b = null;
        // This is an exchange sort by ascending record id, quadratic in the count. For example,
        // ids 5, 2, 9 become 2, 5, 9 after one swap.
        if (bms != null)
            for (int i = 0; i < bms.length; i++)
                for (int j = i + 1; bms.length - j > 0; j++)
                    if (bms[i].index > bms[j].index) {
                        b = bms[i]; bms[i] = bms[j]; bms[j] = b;
                    }
        return bms;
    }

    /**
     * Returns 0 when the bookmark is written and -1 otherwise, including when the store reports
     * that it is not open (state 2). An id of -1 adds a new record, and any other id overwrites
     * that record. extra is stored third and is what loadBookmarks returns as catalog.
     */
    public static final int saveBookmark(int id, String label, String value, String extra, boolean isWapMode) {
        openStore(BrowserUtils.storeNames[1]);
        if (store == null) return -1;
        int state = getStorageState();
        if (state == 0) {
            BrowserUtils.showAlertDefault(BrowserController.display, "RMS enough storage space, space for the screening!", null);
            closeStore();
            return -1;
        }
        if (state == 1) {
            int result = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeUTF(label);
                dos.writeUTF(value);
                dos.writeUTF(extra);
                dos.writeBoolean(isWapMode);
                dos.flush();
                byte[] data = baos.toByteArray();
                baos.close(); dos.close();
                if (id != -1) store.setRecord(id, data, 0, data.length);
                else store.addRecord(data, 0, data.length);
                result = 0;
            } catch (InvalidRecordIDException e) {}
            catch (RecordStoreNotOpenException e) {}
            catch (RecordStoreException e) {}
            catch (IOException e) {}
            finally { closeStore(); }
            return result;
        }
        return -1;
    }

    // input format: label|extra|value
    public static final void importBookmark(String data) {
        // For example, "a|b|c|d" gives label "a", extra "b" and value "c|d". Label and extra are
        // trimmed but value is not. Input with fewer than two separators is ignored, and imported
        // bookmarks are always saved as non-WAP.
        if (data.indexOf("|") < 0) return;
        int c = data.indexOf("|");
        String label = data.substring(0, c).trim();
        data = data.substring(c + 1, data.length());
        c = data.indexOf("|");
        if (c < 0) return;
        String extra = data.substring(0, c).trim();
        saveBookmark(-1, label, data.substring(c + 1), extra, false);
    }

    /**
     * Overwrites the record holding key, or adds a new one when findRecordByKey leaves recordId at
     * -1.
     */
    private static void putValue(String key, String value) {
        if (store == null) return;
        findRecordByKey(key);
        writeRecord(key, value, recordId);
    }

    /**
     * A key/value record is a UTF key followed by a UTF value, with null stored as the empty
     * string. When space is low the write is skipped silently, without the alert the other writers
     * show.
     */
    private static void writeRecord(String key, String value, int id) {
        if (store == null) return;
        int state = getStorageState();
        if (state == 0) return;
        if (state == 1) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(key);
                dos.writeUTF(value == null ? "" : value);
                dos.flush();
                byte[] data = baos.toByteArray();
                if (id != -1) store.setRecord(id, data, 0, data.length);
                else store.addRecord(data, 0, data.length);
                dos.close(); baos.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Returns "" when no store is set, but null when the key is absent or its record cannot be
     * read. Callers therefore see two different empty results.
     */
    private static String readValue(String key) {
        if (store == null) return "";
        String val = null;
        if (findRecordByKey(key)) {
            try {
                byte[] data = store.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                dis.readUTF();
                val = dis.readUTF();
                dis.close(); bais.close();
            } catch (Exception e) {}
        }
        return val;
    }

    // sets recordId to the record whose first UTF field equals key, or -1
    private static boolean findRecordByKey(String key) {
        if (store == null) return false;
        // This is a linear pass over all records on every call. Any read error ends the whole scan
        // with false, so a record that does not begin with a UTF string hides every key after it.
        recordId = -1;
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            int count = e.numRecords();
            for (int i = 1; i <= count; i++) {
                int id = e.nextRecordId();
                byte[] data = store.getRecord(id);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                String k = dis.readUTF();
                bais.close(); dis.close();
                if (key.equals(k)) { recordId = id; return true; }
            }
            return false;
        } catch (Exception e) { return false; }
    }

    /**
     * Returns the bytes of one record in store 2, or an empty array when the record is missing or
     * the store cannot be read.
     */
    public static final byte[] readRawRecord(int recordNum) {
        openStore(BrowserUtils.storeNames[2]);
        byte[] data = new byte[0];
        if (store == null) return data;
        try { data = store.getRecord(recordNum); }
        catch (InvalidRecordIDException e) {}
        catch (RecordStoreNotOpenException e) {}
        catch (RecordStoreException e) {}
        closeStore();
        return data;
    }

    public static final void appendRecord(byte[] data) {
        openStore(BrowserUtils.storeNames[2]);
        if (store == null) return;
        int state = getStorageState();
        if (state == 0) {
            BrowserUtils.showAlertDefault(BrowserController.display, "RMS enough storage space, space for the screening!", null);
            closeStore();
            return;
        }
        try { store.addRecord(data, 0, data.length); }
        catch (RecordStoreNotOpenException e) {}
        catch (RecordStoreException e) {}
        closeStore();
    }

    /**
     * Lists store 2 as {record id, first UTF string} rows. A read error stops the filling and
     * leaves the remaining rows null. An empty store gives a zero-length array.
     */
    public static final String[][] loadRecordPairs() {
        openStore(BrowserUtils.storeNames[2]);
        if (store == null) return null;
        String[][] result = null;
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            result = new String[e.numRecords()][2];
            for (int i = 1; i <= e.numRecords(); i++) {
                int id = e.nextRecordId();
                byte[] data = store.getRecord(id);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                result[i - 1][0] = String.valueOf(id);
                result[i - 1][1] = dis.readUTF();
                bais.close(); dis.close();
            }
        } catch (Exception e) {}
        closeStore();
        return result;
    }

    /**
     * Lists store 4 as {record id, label, text} rows, in the layout appendPair writes. With no
     * records the result is null rather than an empty array.
     */
    public static final String[][] loadRecordTriples() {
        openStore(BrowserUtils.storeNames[4]);
        if (store == null) return null;
        String[][] result = null;
        ByteArrayInputStream bais = null;
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            if (e.numRecords() > 0) result = new String[e.numRecords()][3];
            for (int i = 0; i < e.numRecords(); i++) {
                int id = e.nextRecordId();
                byte[] data = store.getRecord(id);
                bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                result[i][0] = id + "";
                result[i][1] = dis.readUTF();
                result[i][2] = dis.readUTF();
                dis.close(); bais.close();
            }
        } catch (IOException e) {}
        catch (InvalidRecordIDException e) {}
        catch (RecordStoreNotOpenException e) {}
        catch (RecordStoreException e) {}
        finally { closeStore(); }
        return result;
    }

    public static final void appendPair(String label, String text) {
        openStore(BrowserUtils.storeNames[4]);
        if (store == null) return;
        int state = getStorageState();
        if (state == 0) BrowserUtils.showAlertDefault(BrowserController.display, "RMS enough space, debris finishing!", null);
        else if (state == 1) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeUTF(label);
                dos.writeUTF(text);
                dos.flush();
                byte[] data = baos.toByteArray();
                store.addRecord(data, 0, data.length);
                dos.close(); baos.close();
            } catch (Exception e) {}
        }
        closeStore();
    }

    public static final String getRecentUrls() {
        openStore(BrowserUtils.storeNames[3]);
        String v = readValue("ru");
        closeStore();
        return v;
    }

    public static final void setRecentUrls(String url) {
        openStore(BrowserUtils.storeNames[3]);
        putValue("ru", url);
        closeStore();
    }

    /**
     * Store 0 holds the single-value entries KEY, reg_name, reg_mobile, lname, pass, SN, CVER and
     * REWEB alongside the SET record. Store 3 holds ru, dsize, his and RA.
     */
    public static final String getKeyMap() {
        openStore(BrowserUtils.storeNames[0]);
        String v = readValue("KEY");
        closeStore();
        return v;
    }

    public static final void setKeyMap(String key) {
        openStore(BrowserUtils.storeNames[0]);
        putValue("KEY", key);
        closeStore();
    }

    public static final void setRegName(String name) {
        openStore(BrowserUtils.storeNames[0]);
        putValue("reg_name", name);
        closeStore();
    }

    public static final String getRegMobile() {
        openStore(BrowserUtils.storeNames[0]);
        String v = readValue("reg_mobile");
        closeStore();
        return v;
    }

    public static final void setRegMobile(String mobile) {
        openStore(BrowserUtils.storeNames[0]);
        putValue("reg_mobile", mobile);
        closeStore();
    }

    /**
     * Both values come from store 0, under lname and pass. Either entry is null when it has not
     * been saved yet.
     */
    public static final String[] getLoginCredentials() {
        String[] result = new String[2];
        openStore(BrowserUtils.storeNames[0]);
        result[0] = readValue("lname");
        result[1] = readValue("pass");
        closeStore();
        return result;
    }

    public static final void setLoginCredentials(String user, String pass) {
        openStore(BrowserUtils.storeNames[0]);
        putValue("lname", user);
        putValue("pass", pass);
        closeStore();
    }

    public static final String getSerialNumber() {
        openStore(BrowserUtils.storeNames[0]);
        String v = readValue("SN");
        closeStore();
        return v;
    }

    public static final void setSerialNumber(String sn) {
        openStore(BrowserUtils.storeNames[0]);
        putValue("SN", sn);
        closeStore();
    }

    public static final String getClientVersion() {
        openStore(BrowserUtils.storeNames[0]);
        String v = readValue("CVER");
        closeStore();
        return v;
    }

    public static final void setClientVersion(String ver) {
        openStore(BrowserUtils.storeNames[0]);
        putValue("CVER", ver);
        closeStore();
    }

    /**
     * The traffic counter is kept as a decimal string under "dsize"; an empty or unreadable value
     * is passed to parseIntSafe as it is.
     */
    public static final int getDataSize() {
        openStore(BrowserUtils.storeNames[3]);
        String v = readValue("dsize");
        closeStore();
        return BrowserUtils.parseIntSafe(v);
    }

    public static final void clearDataSize() {
        openStore(BrowserUtils.storeNames[3]);
        putValue("dsize", "");
        closeStore();
    }

    public static final void addDataSize(int bytes) {
        // This is a read-modify-write of the counter: a stored "1200" plus 300 bytes is saved as
        // "1500". Zero or negative amounts leave it untouched.
        if (bytes <= 0) return;
        openStore(BrowserUtils.storeNames[3]);
        String v = readValue("dsize");
        int current = BrowserUtils.parseIntSafe(v);
        current += bytes;
        putValue("dsize", current + "");
        closeStore();
    }

    public static final String getHistory() {
        openStore(BrowserUtils.storeNames[3]);
        String v = readValue("his");
        closeStore();
        return v;
    }

    public static final void setHistory(String history) {
        openStore(BrowserUtils.storeNames[3]);
        putValue("his", history);
        closeStore();
    }

    public static final String getRewebValue() {
        openStore(BrowserUtils.storeNames[0]);
        String v = readValue("REWEB");
        closeStore();
        return v;
    }

    public static final void setRewebValue(String val) {
        openStore(BrowserUtils.storeNames[0]);
        putValue("REWEB", val);
        closeStore();
    }

    public static final String getRecentAddress() {
        openStore(BrowserUtils.storeNames[3]);
        String v = readValue("RA");
        closeStore();
        return v;
    }

    public static final void setRecentAddress(String joined) {
        openStore(BrowserUtils.storeNames[3]);
        putValue("RA", joined);
        closeStore();
    }

    // returns {name, url, "true"/"false" for the "dw" flag}
    public static final Object[] parseRecentAddress() {
        String joined = getRecentAddress();
        Object[] result = new Object[3];
        if (joined == null || joined.length() == 0) return result;
        // The stored form is name|`$url, with |`$dw appended in WAP mode, so "Home|`$a.b|`$dw"
        // yields {"Home", "a.b", "true"}. With no separator, or one at the very start (an empty
        // name), all three entries stay null.
        int separatorIdx = joined.indexOf("|`$");
        if (separatorIdx > 0) {
            result[0] = joined.substring(0, separatorIdx);
            joined = joined.substring(separatorIdx + "|`$".length());
            separatorIdx = joined.indexOf("|`$dw");
            if (separatorIdx != -1) {
                result[1] = joined.substring(0, separatorIdx);
                result[2] = "true";
            } else {
                result[1] = joined;
                result[2] = "false";
            }
        }
        return result;
    }

    public static final void saveRecentAddress(String name, String url, boolean isWapMode) {
        if (url == null || url.length() == 0) return;
        if (name == null || name.length() == 0) name = "Unnamed";
        // Names longer than 10 characters are cut to their first 9. An 11-character name keeps 9
        // characters, while a 10-character name is kept whole.
        if (name.length() > 10) {
            name = name.substring(0, 9);
        }
        String s = name + "|`$" + url;
        if (isWapMode) s = s + "|`$" + "dw";
        setRecentAddress(s);
    }

    public static final void deleteClipboardStore() { deleteStore(BrowserUtils.storeNames[4]); }

    public static final void deleteBookmarkStore() { deleteStore(BrowserUtils.storeNames[1]); }

    public static final void deleteDataStore() { deleteStore(BrowserUtils.storeNames[2]); }

    private static void deleteStore(String name) {
        try { RecordStore.deleteRecordStore(name); } catch (Exception e) {}
    }

    public static final void deleteAllStores() {
        // Errors, such as a store that does not exist, are ignored, so every name is tried.
        for (int i = 0; i < BrowserUtils.storeNames.length; i++) deleteStore(BrowserUtils.storeNames[i]);
    }

    public static final void deleteRawRecord(int recordNum) {
        openStore(BrowserUtils.storeNames[2]);
        removeRecord(recordNum);
        closeStore();
    }

    public static final void deleteBookmark(int recordId) {
        openStore(BrowserUtils.storeNames[1]);
        removeRecord(recordId);
        closeStore();
    }

    public static final void deleteEntry(int recordId) {
        openStore(BrowserUtils.storeNames[4]);
        removeRecord(recordId);
        closeStore();
    }

    private static void removeRecord(int id) {
        if (store == null) return;
        try { store.deleteRecord(id); } catch (Exception e) {}
    }

    // recreates the store with its records re-added
    public static final void rebuildStore(String name) {
        // The recreated store assigns record ids afresh, so ids held elsewhere, such as a
        // bookmark's index, may no longer match after a rebuild.
        openStore(name);
        Vector v = copyRecords();
        closeStore();
        deleteStore(name);
        openStore(name);
        restoreRecords(v);
        closeStore();
    }

    private static Vector copyRecords() {
        if (store == null) return null;
        Vector v = new Vector();
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) v.addElement(e.nextRecord());
        } catch (InvalidRecordIDException e) {}
        catch (RecordStoreNotOpenException e) {}
        catch (RecordStoreException e) {}
        return v;
    }

    private static void restoreRecords(Vector v) {
        if (store == null) return;
        // Records are re-added starting from the last one copied and ending with the first.
        for (int i = v.size() - 1; i >= 0; i--) {
            byte[] data = (byte[]) v.elementAt(i);
            try { store.addRecord(data, 0, data.length); }
            catch (Exception e) {}
        }
        v.removeAllElements();
    }

    public static final void compactBookmarks() { rebuildStore(BrowserUtils.storeNames[1]); }

    public static final void compactHistory() { rebuildStore(BrowserUtils.storeNames[3]); }

    // "Resumption of acquiescence": back to the declared defaults, then save
    public static final void restoreDefaults() {
        // Resets every preference to its field initializer and saves immediately, so the defaults
        // also replace the stored "SET" record.
        maxEntries = 6;
        fontSize = 0;
        useMonternet = true;
        proxyEnabled = false;
        proxyServer = "";
        proxyPort = "";
        backColor = 0xFFFFFF;
        password = "";
        passwordEnabled = false;
        memoryReserve = 8000L;
        smallScreen = true;
        skinIndex = 0;
        smoothScroll = true;
        timeOffset = 0;
        secondLink = true;
        subTextSize = 50;
        imageMode = 3;
        javascript = true;
        cookies = true;
        fullScreen = false;
        downloadLimit = 300;
        browserIndex = 1;
        uaTypeIndex = 0;
        lineGap = 1;
        rollWidth = 2;
        backlight = true;
        brightness = 90;
        hiddenTaskBar = true;
        trafficStatsClosed = false;
        rotation = 0;
        saveAccessCode = true;
        autoLogin = false;
        saveSettings();
    }

    // "Debris collate": rebuild the bookmark and history stores
    public static final void cleanStorage() {
        // Rebuilds only stores 1 and 3; stores 0, 2 and 4 are left as they are.
        compactBookmarks();
        compactHistory();
    }

    public static final void cleanMemory() {
        // This is only a request to the VM; collection is not guaranteed to run.
        System.gc();
    }
}
