import java.io.IOException;

/**
 * A text attribute of the page stream, kept as its UTF-8 bytes until it is needed.
 */
public final class ByteText {
	public byte[] data;

	public ByteText(byte[] data) {
		this.data = data;
	}

	/**
	 * The text decoded from UTF-8, or null when there is no data.
	 */
	public final String text() {
		if (data == null) {
			return null;
		}
		try {
			return BrowserUtils.decodeUtf8(data);
		} catch (IOException e) {
			// not UTF-8: fall back to the platform encoding
			return new String(data);
		}
	}
}
