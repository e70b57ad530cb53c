/*
 * Wraps kXML2's pull parser for reading WML decks, turning each XmlPullParserException into an
 * IOException carrying its text. setInput and next both end in update, which copies the current
 * event type, element name, attribute count and input encoding into public fields that callers
 * read directly. release detaches the input and resets those fields. In relaxed mode the parser
 * tolerates malformed markup and, after every setInput, is taught the nbsp and shy entities.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull tokenizer for WML decks: a thin layer over kXML2's KXmlParser. The fields eventType, name,
 * attributeCount and encoding are kept current after setInput and next; parser errors are handed
 * on as IOException.
 */
public final class WmlTokenizer {
public int eventType;
public String name;
public int attributeCount;
public String encoding;
private KXmlParser parser;
private boolean relaxed;

public
WmlTokenizer(final boolean relaxed) {
	this.relaxed = relaxed;
	parser = new KXmlParser();
	try {
		parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", relaxed);
		}
	catch (final XmlPullParserException e) {
		}
	}

public final void
setInput(final InputStream stream, final String enc) throws IOException {
	try {
		parser.setInput(stream, enc);
		// 实体表在 setInput 时被重置: 宽松模式下未定义的 &nbsp; 会被丢掉
		if (relaxed) {
			parser.defineEntityReplacementText("nbsp", "\u00a0");
			parser.defineEntityReplacementText("shy", "\u00ad");
			}
		}
	catch (final XmlPullParserException e) {
		throw new IOException(e.toString());
		}
	update();
	}

public final void
require(final int type, final String namespace, final String tag) throws IOException {
	try {
		parser.require(type, namespace, tag);
		}
	catch (final XmlPullParserException e) {
		throw new IOException(e.toString());
		}
	}

public final int
next() throws IOException {
	try {
		parser.next();
		}
	catch (final XmlPullParserException e) {
		throw new IOException(e.toString());
		}
	update();
	// Returns the refreshed eventType, so a caller can loop on next until END_DOCUMENT.
	return eventType;
	}

public final boolean
isEmptyElementTag() throws IOException {
	try {
		return parser.isEmptyElementTag();
		}
	catch (final XmlPullParserException e) {
		throw new IOException(e.toString());
		}
	}

public final String
getText() {
	return parser.getText();
	}

public final String
getAttributeName(final int index) {
	return parser.getAttributeName(index);
	}

public final String
getAttributeValue(final int index) {
	return parser.getAttributeValue(index);
	}

public final String
getAttribute(final String namespace, final String attrName) {
	return parser.getAttributeValue(namespace, attrName);
	}

public final void
release() {
	try {
		// Setting a null input detaches the stream; the fields are then reset so values from the
		// last deck are not read afterwards.
		parser.setInput(null);
		}
	catch (final Exception e) {
		}
	eventType = XmlPullParser.START_DOCUMENT;
	name = null;
	attributeCount = 0;
	}

private void
update() throws IOException {
	try {
		eventType = parser.getEventType();
		}
	catch (final XmlPullParserException e) {
		throw new IOException(e.toString());
		}
	name = parser.getName();
	attributeCount = parser.getAttributeCount();
	// The pull API reports -1 when the current event is not a start tag; clamping to 0 makes loops
	// over attributeCount run zero times.
	if (attributeCount < 0)
		attributeCount = 0;
	encoding = parser.getInputEncoding();
	// 没有 XML 声明时 kXML 按 UTF-8 解码
	if (encoding == null)
		encoding = "UTF-8";
	}
}
