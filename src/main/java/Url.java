/**
 * A URL split into host (with its port) and path (with query and fragment), as
 * BrowserUtils.splitUrlHostPath splits it; relative references are resolved against a base.
 */
public final class Url {
	public String host;
	public String path;
	private String scheme = "http://";

	public Url(String url) {
		if (url == null) {
			url = "";
		}
		int i = schemeEnd(url);
		if (i > 0 && url.startsWith("://", i) && !url.startsWith("http://")) {
			// other schemes keep their prefix; the split itself is the same
			scheme = url.substring(0, i + 3);
			url = url.substring(i + 3);
		}
		String[] hostPath = BrowserUtils.splitUrlHostPath(url);
		host = hostPath[0];
		path = hostPath[1];
	}

	/**
	 * Resolves relative against base: an absolute URL stands as it is, "//host/.." takes the
	 * base's scheme, "/.." the base's host, "?.." and "#.." the base's path, and anything else
	 * the base's directory; "." and ".." segments are then removed.
	 */
	public Url(Url base, String relative) {
		if (relative == null) {
			relative = "";
		}
		relative = relative.trim();
		int colon = schemeEnd(relative);
		if (colon > 0 && !relative.startsWith("://", colon)) {
			// a scheme without "//" (mailto:, tel:, wtai:) stands as it is
			scheme = relative;
			host = "";
			path = "";
			return;
		}
		if (colon > 0) {
			// absolute (http://, https:// or any other scheme)
			Url u = new Url(relative);
			scheme = u.scheme;
			host = u.host;
			path = u.path;
			return;
		}
		scheme = base.scheme;
		host = base.host;
		String basePath = base.path == null || base.path.length() == 0 ? "/" : base.path;
		if (relative.startsWith("//")) {
			String[] hostPath = BrowserUtils.splitUrlHostPath(relative.substring(2));
			host = hostPath[0];
			path = hostPath[1];
		} else if (relative.length() == 0) {
			path = strip(basePath, '#');
		} else if (relative.charAt(0) == '/') {
			path = normalize(relative);
		} else if (relative.charAt(0) == '#') {
			path = strip(basePath, '#') + relative;
		} else if (relative.charAt(0) == '?') {
			path = strip(strip(basePath, '#'), '?') + relative;
		} else {
			String dir = strip(strip(basePath, '#'), '?');
			dir = dir.substring(0, dir.lastIndexOf('/') + 1);
			path = normalize(dir + relative);
		}
	}

	/**
	 * The absolute URL of the given Url.
	 */
	public final String resolve(Url url) {
		return url.scheme + url.host + url.path;
	}

	/* 协议名后的 ':' 位置, 没有协议名时为 -1 */
	private static int schemeEnd(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ':') {
				return i > 0 ? i : -1;
			}
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) {
				return -1;
			}
		}
		return -1;
	}

	private static String strip(String s, char c) {
		int i = s.indexOf(c);
		return i >= 0 ? s.substring(0, i) : s;
	}

	/* 去掉路径中的 "." 和 ".." 段, 查询串不动 */
	private static String normalize(String p) {
		String query = "";
		int q = p.indexOf('?');
		int h = p.indexOf('#');
		if (h >= 0 && (q < 0 || h < q)) {
			q = h;
		}
		if (q >= 0) {
			query = p.substring(q);
			p = p.substring(0, q);
		}
		String[] segments = BrowserUtils.splitString(p, "/");
		String[] out = new String[segments.length];
		int n = 0;
		for (int i = 1; i < segments.length; i++) {
			String seg = segments[i];
			boolean last = i == segments.length - 1;
			if (seg.equals(".")) {
				if (last) {
					out[n++] = "";
				}
			} else if (seg.equals("..")) {
				if (n > 0) {
					n--;
				}
				if (last) {
					out[n++] = "";
				}
			} else {
				out[n++] = seg;
			}
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < n; i++) {
			buf.append('/').append(out[i]);
		}
		if (buf.length() == 0) {
			buf.append('/');
		}
		return buf.append(query).toString();
	}
}
