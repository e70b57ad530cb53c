/*
 * Wraps another InputStream and counts the bytes read through it in the public count field. A
 * single-byte read adds one unless it hits end of stream, and a bulk read adds only a positive
 * result, so -1 or zero leaves count unchanged.
 */
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {
public InputStream stream;
public int count;

public
CountingInputStream(final InputStream stream) {
	super();
	count = 0;
	this.stream = stream;
	}

public final int
read() throws IOException {
	final int result = stream.read();
	if (result != -1)
		count++;
	return result;
	}

public final int
read(final byte[] b) throws IOException {
	return read(b, 0, b.length);
	}

public final int
read(final byte[] b, final int offset, final int length) throws IOException {
	final int result = stream.read(b, offset, length);
	if (result > 0)
		count += result;
	return result;
	}
}
