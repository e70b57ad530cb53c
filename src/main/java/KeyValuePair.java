/**
 * Holds a public key and value, formatted as key=value; with null parts printed as null.
 */
public final class KeyValuePair {
	public String key, value;

	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(key);
		buffer.append("=");
		buffer.append(value);
		buffer.append(';');
		return buffer.toString();
	}
}
