/*
 * Keeps named settings in insertion order and answers lookups over them. getSettings copies every
 * setting into a name and current value pair. getValue and getBinding find settings by name, and
 * for a select field they answer through its first selected option. With no settings added, the
 * results are an empty array, the empty string or null.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class SettingList {

    private Vector items;

    public final NameValue[] getSettings() {
        if (items == null) {
            return new NameValue[0];
        }
        int n;
        NameValue[] list = new NameValue[n = items.size()];
        for (int i = 0; i < n; i++) {
            Setting st = (Setting) items.elementAt(i);
            list[i] = new NameValue(st.name, st.getValue());
        }
        return list;
    }

    public final void addSetting(Setting s) {
        if (items == null) {
            items = new Vector();
        }
        items.addElement(s);
    }

    /**
     * Scans in insertion order, and the first non-select setting with this name returns its value.
     * A select field with no selected option does not end the search, so a later setting with the
     * same name can still answer. No match gives the empty string, and name must be non-null.
     */
    public final String getValue(String name) {
        if (items == null) {
            return "";
        }
        int n = items.size();
        for (int i = 0; i < n; i++) {
            Setting s = (Setting) items.elementAt(i);
            if (!name.equals(s.name)) {
                continue;
            }
            if (!(s instanceof SelectField)) {
                return s.getValue();
            }
            SelectField slct = (SelectField) s;
            Enumeration opts = slct.options.elements();
            while (opts.hasMoreElements()) {
                Tab t = (Tab) opts.nextElement();
                if (t.selected) {
                    return t.url;
                }
            }
        }
        return "";
    }

    /**
     * Same scan as getValue, but settings that are not select fields are skipped. Returns the
     * binding of the first selected option, or null.
     */
    public final Binding getBinding(String name) {
        if (items == null) {
            return null;
        }
        int n = items.size();
        for (int i = 0; i < n; i++) {
            Setting s = (Setting) items.elementAt(i);
            if (!name.equals(s.name)) {
                continue;
            }
            if (!(s instanceof SelectField)) {
                continue;
            }
            SelectField slct = (SelectField) s;
            Enumeration opts = slct.options.elements();
            while (opts.hasMoreElements()) {
                Tab t = (Tab) opts.nextElement();
                if (t.selected) {
                    return t.binding;
                }
            }
        }
        return null;
    }
}
