/**
 * Holds a named string setting with a current value and a default: setValue rejects null and takes
 * the first value as the default when none was given, and reset restores the default.
 */
public class Setting {
    public String name;
    private String defaultValue;
    private String value;
    public boolean enabled;
    public boolean disabled;

    public Setting(String n, String defVal, boolean enabled) {
        this.name = n;
        this.defaultValue = defVal;
        this.value = defVal;
        this.enabled = enabled;
        this.disabled = false;
    }

    public String getValue() {
        return this.value;
    }

    public final void setValue(String newVal) {
        if (newVal == null) {
            throw new NullPointerException();
        }

        if (this.defaultValue == null) {
            this.defaultValue = newVal;
        }

        this.value = newVal;
    }

    public void reset() {
        this.value = this.defaultValue;
    }
}
