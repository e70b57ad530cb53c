/**
 * Represents one option of a SelectField, holding its display title, its value in url (null
 * becomes "", a null title throws) and a selected flag. Selecting it in an owner whose multiple
 * flag is false passes it to the owner's selectOnly. The first constructor records a default
 * selection that reset restores, while the second selects the option when its value equals the
 * owner's initialValue.
 */
public final class Tab {
    private SelectField owner;
    public String title;
    public String url;
    private boolean defaultSelected;
    public boolean selected;
    public Binding binding;

    public Tab(SelectField owner, String text, String value, boolean defaultSelected) {
        this.owner = owner;
        this.setTitle(text);
        this.setUrl(value);
        this.defaultSelected = defaultSelected;
        this.setSelected(defaultSelected);
    }

    public Tab(SelectField owner, String text, String value, String onpickUrl) {
        this.owner = owner;
        this.setTitle(text);
        this.setUrl(value);
        if (this.owner.initialValue != null && this.owner.initialValue.equals(value)) {
            this.setSelected(true);
        }
    }

    public final void setSelected(boolean val) {
        this.selected = val;
        if (val && this.owner != null && !this.owner.multiple) {
            this.owner.selectOnly(this);
        }
    }

    public final void setTitle(String s) {
        if (s == null) {
            throw new NullPointerException();
        } else {
            this.title = s;
        }
    }

    public final void setUrl(String s) {
        if (s == null) {
            this.url = "";
        } else {
            this.url = s;
        }
    }

    public final void reset() {
        this.setSelected(this.defaultSelected);
    }
}
