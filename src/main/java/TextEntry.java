/**
 * A named Setting that also carries a public, mutable text value.
 */
public final class TextEntry extends Setting {
	public String text;
	
	public TextEntry(String name) {
		super(name, null, true);
	}
}
