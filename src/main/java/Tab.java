public final class Tab {
    private SelectField owner;
    public String title;
    public String url;
    private boolean cached;
    public boolean selected;
    public Binding view;

    public Tab(SelectField owner, String text, String value, boolean cached) {
        this.owner = owner;
        this.setTitle(text);
        this.setUrl(value);
        this.cached = cached;
        this.setSelected(cached);
    }

    public Tab(SelectField owner, String text, String value, String cachedTag) {
        this.owner = owner;
        this.setTitle(text);
        this.setUrl(value);
        if (this.owner.selectedLabel != null && this.owner.selectedLabel.equals(value)) {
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

    public final void refresh() {
        this.setSelected(this.cached);
    }
}
