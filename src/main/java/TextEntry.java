public final class TextEntry extends Setting {
	public String text;
	
	public TextEntry(String text) {
		super(text, null, true);
	}
}
