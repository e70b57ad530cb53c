import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Unpacks a packed text block (types 20001, 20004, 20005): zlib/deflate data as
 * DeflaterOutputStream writes it, read from a stream capped at the block's length.
 */
public final class UnpackingInputStream extends InflaterInputStream {

	public UnpackingInputStream(InputStream in) {
		super(in);
	}
}
