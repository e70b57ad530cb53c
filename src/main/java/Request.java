/*
 * Describes an outgoing request made of URL, method, charset, encoding type and referer. Its
 * parameters and headers are created on first add. Parameters keep insertion order and may repeat
 * names; headers keep one value per name.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class Request {
public String url, method, charset, enctype, referer;
public Vector params;
public Hashtable headers;

public
Request(final String url, final String method, final String charset, final String enctype, final String referer)  {
	super();
	this.url = url;
	this.method = method;
	this.charset = charset;
	this.enctype = enctype;
	this.referer = referer;
	}

public final void
addParam(final String name, final String value) {
	final NameValue param = new NameValue(name, value);
	if (params == null)
		params = new Vector();

	params.addElement(param);
	}

public final void
addHeader(final String name, final String value) {
	if (headers == null)
		headers = new Hashtable();

	headers.put(name, value);
	}

public final NameValue[]
getParams() {
	// Returns a new array copy, or an empty array rather than null when no parameters were added.
	if (params != null &&  params.size() != 0) {
		final int size = params.size();
		final NameValue[] p = new NameValue[size];
		for (int i = 0; i < size; i++)
			p[i] = (NameValue)params.elementAt(i);
		return p;
		}

	return new NameValue[0];
	}
}
