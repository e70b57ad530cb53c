import java.util.Hashtable;
import java.util.Vector;

public final class Request {
public String name, action, method, label, encoding;
public Vector params;
public Hashtable headers;

public
Request(final String action, final String formName, final String method, final String image, final String enctype)  {
	super();
	this.action = action;
	name = formName;
	this.method = method;
	label = image;
	encoding = enctype;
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
