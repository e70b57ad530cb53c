public final class TextEntry extends ContentItem {
	public String text;
	
	public TextEntry(String text) {
		super(text, null, true);
	}
}
