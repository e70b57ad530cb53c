/*
 * Wraps a stream so that at most limit bytes can be read or skipped from it. Each read or skip
 * call shrinks its request to the bytes still allowed, then advances position by what the wrapped
 * stream actually returned.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Limits the number of bytes that can be read from an input stream.
 */
public final class LimitedInputStream
	extends InputStream {
    private InputStream source;
    public long limit;
    public long position;
	public LimitedInputStream(InputStream decorated, long cap) {
        source = decorated;
        limit = cap;
        position = 0;
	}

    public final int read() throws IOException {
        if( limit <= position) {
            return -1;
        }
        int c = source.read();
        if( c == -1) {
            // Pins position at limit so that later calls return -1 without reading the wrapped
            // stream again.
            position = limit;
        } else
            position++;
        return c;
    }
    public final int read( byte[] arr) throws IOException {
        return read( arr, 0, arr.length);
    }
    public final int read( byte[] arr, int off, int len) throws IOException {
        if( limit <= position) {
            return -1;
        }
		// Shrinks the request to the remaining allowance; with limit 10, position 8 and len 5, len
		// becomes 2.
		if (limit <= (position + len)) {
			len = (int) (limit - position);
		}
        int bytesRead = source.read( arr, off, len);
        if( bytesRead > 0) {
            position += bytesRead;
        }
        return bytesRead;
    }
    public final long skip( long count) throws IOException {
        if (count > limit - position) {
            count = limit - position;
        }
        long skipped = source.skip( count);
        if( skipped > 0) {
            position += (int) skipped;
        }
        return skipped;
    }
}
