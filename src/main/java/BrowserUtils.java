/*
 * Static helpers for a MIDP browser. Text helpers decode UTF-8, percent-encode form values and
 * escape HTML. URL helpers split, resolve and classify addresses, and header helpers parse content
 * types and build query strings. Templates with $(name) placeholders are filled from a table or a
 * mapper, and there are LCDUI helpers for alerts, lists, image scaling and shadow lines. Several
 * helpers feed one another: urlEncode serves buildQueryString, hexByteValue and hexDigitValue
 * serve escapeHtml, replaceVariables delegates to substituteVariables, and isInternalUrl reads
 * startPageCommand. The public static fields are the only shared state, and no method depends on
 * another having been called first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class BrowserUtils {
	
	/**
	 * isInternalUrl matches this as a prefix, so any URL beginning with it counts as internal.
	 */
	public static String startPageCommand = "http://command/command=startpage";
	
	/**
	 * These are public and not final, so other code can assign different soft-key codes at run
	 * time; the values here are only the starting ones.
	 */
	public static int keyLeftSoft = -6;
	public static int keyRightSoft = -7;
	
	public static final String[] userAgents = new String[] {
		"", 
		"UcWebClient 5.0", 
		"Openwave",
		"Mozilla/4.0 (compatible; MSIE 4.0; SmartPhone; Symbian OS/1.1.0) NetFront/3.2",
	};

	public static int maxBufferSize = 4096;

	public static String[] storeNames = new String[] { "S5", "F5", "P5", "A5", "C5" };
	
	/**
	 * Six rows of 24 ints each; every row has the same length, so a column index that is valid in
	 * one row is valid in all of them.
	 */
	public static int[][] themeColors = { 
		{
			5603250, 5603250, 5603250, 16777215, 0, 0, 10937087, 8761314, 466561, 0, 6655938, 5603250,
			16777215, 255, 14211288, 0, 6710886, 16777215, 81784, 11579568, 11579568, 466561, 16777215,
			10921638,
		},
		{
			11125211, 6533881, 1287423, 0, 0, 0, 10937087, 13739263, 0, 466561, 11125211, 1287423,
			16777215, 255, 15592941, 0, 5604704, 16777215, 5604704, 11125211, 6533881, 466561, 466561,
			14342874,
		},
		{
			11708891, 6533881, 11312856, 0, 0, 0, 13739263, 6533881, 466561, 0, 13739263, 11312856,
			16777215, 255, 15592941, 0, 5604704, 16777215, 5604704, 13684944, 13739263, 466561, 466561,
			14342874,
		},
		{
			8092539, 7039851, 11312856, 0, 0, 0, 16777215, 8092539, 16777215, 0, 8092539, 7368816,
			16777215, 255, 14211288, 0, 5604704, 16777215, 5604704, 13684944, 8092539, 0, 16777215,
			10921638,
		},
		{
			16747064, 16747064, 11312856, 0, 0, 0, 16777215, 6533881, 16747064, 0, 16747064, 16747064,
			16777215, 255, 14211288, 0, 5604704, 16777215, 5604704, 16747064, 16747064, 466561, 466561,
			10921638,
		},
		{
			4686970, 4686970, 4686970, 0, 0, 0, 16777215, 6533881, 466561, 0, 4686970, 4686970,
			16777215, 255, 14211288, 0, 5604704, 16777215, 5604704, 4686970, 4686970, 466561, 466561,
			10921638,
		},
	};
	
	public static final String getVersion() { 
		return "4.0.0.19"; 
	}
	
	/**
	 * Returns true when every character is whitespace or a control-like filler, and also for an
	 * empty string.
	 */
	public static final boolean isBlank (String wml) {
		boolean result = true;
		
		int len = wml.length();
		char ch;
		for (int i = 0; i < len; i++ ) {
			ch = wml.charAt(i);
			
			if ( (ch >= '\u001C' && ch <= ' ') || (ch == '\t') || (ch == '\n') || (ch == '\r') || (ch == '\u00A0') || (ch == '\u00D0') ) {
				// this is blank
			} else {
				// these are relevant characters
				result = false;
				// Setting i to len ends the loop at the first relevant character, like a break
				// would.
				i = len;
			}
		}
		
		return result;
	} // END isBlank
	
	/**
	 * showTime is the alert timeout in milliseconds and is passed straight to Alert.setTimeout.
	 */
	public static final void showAlert(Display display, String message, Displayable next, int showTime) {
		Alert a = new Alert("Attention", message, null, AlertType.INFO);
		a.setTimeout(showTime);
		
		if (next != null) {
			// With a next screen, MIDP shows that Displayable once the alert is dismissed;
			// otherwise the alert simply replaces the current screen.
			display.setCurrent(a, next);
		} else {
			display.setCurrent(a);
		}
	}
	
	public static final void showAlertDefault(Display display, String message, Displayable next) {
		showAlert(display, message, next, 2000);
	}
	
	/**
	 * Decodes the one-, two- and three-byte UTF-8 forms by hand, reading the top four bits of each
	 * lead byte to choose the form. A null array gives an empty string, and a truncated or
	 * malformed sequence throws UTFDataFormatException.
	 */
	public static final String decodeUtf8 (byte bytes[]) throws IOException {
		if (bytes == null) {
			return "";
		}
		
		final int utflen = bytes.length;
		// Every char takes at least one byte, so the byte count is an upper bound on the chars
		// produced.
		final char chararr[] = new char[ utflen ];
		
		int c;
		int char2;
		int char3;
		int count = 0;
		int charlen = 0;
		
		while (count < utflen) {
			c = bytes[ count ] & 0xFF;
			
			switch (c >> 4) {
			case 0: case 1: case 2: case 3: case 4: case 5:
			case 6: case 7:
				// 0xxxxxxx
				count++;
				chararr[ charlen++ ] = (char)c;
				break;
			case 12: case 13:
				// 110x xxxx 10xx xxxx
				count += 2;
				if (count > utflen) {
					throw new UTFDataFormatException();
				}
				char2 = bytes[ count - 1 ];
				if ((char2 & 0xC0) != 0x80) {
					throw new UTFDataFormatException();
				}
				// Example: bytes C3 A9 give ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = (3 << 6) | 0x29
				// = 0xE9.
				chararr[ charlen++ ] = (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
				break;
			case 14:
				// 1110 xxxx 10xx xxxx 10xx xxxx
				count += 3;
				if (count > utflen) {
					throw new UTFDataFormatException();
				}
				char2 = bytes[ count - 2 ];
				char3 = bytes[ count - 1 ];
				if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
					throw new UTFDataFormatException();
				}
				// Example: E2 82 AC give (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
				chararr[ charlen++ ] = (char)(((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
				break;
			// Lead bytes of four-byte sequences also land here, so characters above U+FFFF cannot
			// be decoded.
			default:
				// 10xx xxxx, 1111 xxxx
				throw new UTFDataFormatException();
			}
		}
		
		// The number of chars produced may be less than 
		// utflen.
		return new String(chararr, 0, charlen);
	}
	
	/**
	 * Reads a two-byte unsigned length (0 to 65535) and then exactly that many bytes;
	 * DataInput.readFully throws EOFException if the stream ends early.
	 */
	public static final byte[] readByteArray (DataInput in) throws IOException {
		int len = in.readUnsignedShort();
		byte bytes[] = new byte[ len ];
		in.readFully(bytes, 0, len);
		
		return bytes;
	}
	
	/**
	 * Empties the list by deleting the selected element over and over, reselecting index 0 after
	 * each delete so the next pass has a selection.
	 */
	public static final void clearList (List list) {
		int nElements = list.size();
		if (nElements == 0) {
			return;
		}
		
		int selectedIndex = 0;
		// The loop stops once getSelectedIndex reports -1; exceptions from delete or
		// setSelectedIndex are swallowed and the loop tries again.
		while ((selectedIndex = list.getSelectedIndex()) != -1) {
			try {
				list.delete(selectedIndex);
				nElements = list.size();
				if (nElements > 0) {
					list.setSelectedIndex(0, true);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Splits on every occurrence of separator and keeps empty pieces. For example, "a,,b," split
	 * on "," gives {"a", "", "b", ""}. Null or empty input gives an empty array.
	 */
	public static final String[] splitString (String string, String separator) {
		if (string == null || string.length() == 0) {
			return new String[0];
		}
		
		Vector vector = new Vector();
		
		int last = 0;
		int index = string.indexOf(separator);
		
		// Loops while a separator is found at a position inside the string.
		while ((index >= string.length() || index == -1) == false) {
			vector.addElement(string.substring(last, index));
			last = index + separator.length();
			
			index = string.indexOf(separator, index + separator.length());
		}
		
		// The text after the last separator, or the whole string if none was found, is always
		// added as the final piece.
		vector.addElement(string.substring(last));
		
		// toArray
		String[] array = new String[ vector.size() ];
		for (int i = 0; i < array.length; i++) {
			array[i] = (String)vector.elementAt(i);
		}
		
		vector.removeAllElements();
		
		return array;
	}
	
	/**
	 * Reads the stream until its end. With a positive limit, reading stops
	 * once more than that many bytes have been read.
	 */
	public static final byte[] readStream (InputStream in, int limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int total = 0;
		int read;
		
		// The limit is checked against the total before each chunk is added, so more than limit
		// bytes can be kept. Example: with limit 1500 and full 1024-byte reads, two chunks pass
		// (totals 0 and 1024), the result holds 2048 bytes, and the third chunk is read but
		// dropped.
		while (-1 != (read = in.read(chunk)) && (limit == 0 || limit > 0 && limit >= total)) {
			total += read;
			out.write(chunk, 0, read);
		}
		
		return out.toByteArray();
	}
	
	/**
	 * Encodes the UTF-8 bytes of str in form style: a space becomes '+', ASCII letters, digits and
	 * . - _ * are kept, and every other byte becomes %xx in lowercase hex. Null gives "".
	 */
	public static final String urlEncode (String str) {
		if (str == null) {
			return "";
		}
		
		StringBuffer buf = new StringBuffer();
		
		byte bytes[] = null;
		
		try {
			bytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = str.getBytes();
		}
		
		final int len = bytes.length;
		byte b;
		
		for (int i = 0; i < len; i++) {
			b = bytes[i];	
			
			if (b == ' ') {
				buf.append('+');
			} else if (!(b >= '0' && b <= '9') && !(b >= 'A' && b <= 'Z') && !(b >= 'a' && b <= 'z') && !(b == '.') && !(b == '-') && !(b == '_') && !(b == '*')) {
				// A line feed is always sent as a CR LF pair.
				if (b == 10) {
					buf.append("%0D%0A");
					continue;
				}
				
				buf.append('%');
				
				// Bytes above 127 are negative here, so toHexString gives eight digits (0xC3 gives
				// "ffffffc3") and only the last two are kept; a single digit gets a leading zero,
				// so a tab becomes %09.
				String hex = Integer.toHexString(b);  
				if (hex.length() < 2) {
					buf.append('0');
				} else if (hex.length() > 2) {
					hex = hex.substring( hex.length() - 2 );
				}
				
				buf.append(hex);
			} else {
				buf.append((char)b);
			}
		}
		
		return buf.toString();
	}
	
	public static final String[] splitUrlHostPath (String url) {
		String host = null;
		String path = null;
		int i;
		
		if (url.startsWith("http://")) {
			url = url.substring(7);
		}
		
		// A slash at position 0 is treated like no slash, so the whole input becomes the host.
		if ((i = url.indexOf("/")) > 0) {
			host = url.substring(0, i);
			
			path = url.substring(i);
			if (path == null || path.length() == 0) {
				path = "/";
			} 
		} else {
			host = url;
			path = "/";
		}
		
		return new String[] { host, path };
	}
	
	/**
	 * Works on UTF-8 bytes: < > & and, if requested, the double quote become entities. Every byte
	 * above 127 becomes its own numeric reference. Null is returned unchanged.
	 */
	public static final String escapeHtml (String string, boolean encodeQuotes) {
		if (string == null) {
			return string;	
		}
		
		byte bytes[] = null;
		
		try {
			bytes = string.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			bytes = string.getBytes();
		}
			
		final int len = bytes.length;
		final StringBuffer buf = new StringBuffer( len );
		
		char ch;
		
		for (int i = 0; i < len; i++) {
			// Casting a negative byte to char gives a value of at least 0xFF80, so every byte of a
			// multi-byte sequence takes the ch > 127 branch.
			ch = (char)bytes[i];
			
			switch (ch) {
				case '<': {
					buf.append("&lt;");
					break; 
				}
				case '>': {
					buf.append("&gt;");
					break; 
				}
				case '&': {
					buf.append("&amp;");
					break; 
				}
				case '"': {
					if (encodeQuotes) {
						buf.append("&quot;");
					} else {
						buf.append(ch);
					}
					break; 
				}
				default: {
					if (ch > 127) { 
						// Example: the bytes C3 A9 are written as "&#195;&#169;".
						buf.append("&#").append(BrowserUtils.hexByteValue(bytes[i])).append(';');
					} else {
						buf.append(ch); 
					}
				}
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Returns the low eight bits of b as an unsigned value by reading its last two hex digits. For
	 * example, -61 gives "ffffffc3", then "c3", then 12 * 16 + 3 = 195.
	 */
	public static final int hexByteValue (final int b) {
		String part = Integer.toHexString(b);
		
		int len;
		if ((len = part.length()) >= 2) {
			part = part.substring(len - 2);
		}
		
		int value = b;
		
		if (part.length() > 0) {
			if (part.length() == 2) {
				value = hexDigitValue(part.substring(0, 1), 16) + hexDigitValue(part.substring(1), 1);
			} else {
				value = hexDigitValue( part.substring(0), 1 );
			}
		}
		
		return value;
	}
	
	/**
	 * mult is the digit's place weight (16 or 1). Letters a to f and digits 1 to 9 are matched
	 * here; "0" and any other string fall through to Integer.parseInt, which may throw
	 * NumberFormatException.
	 */
	public static final int hexDigitValue (String digitChar, int mult) {
		if (digitChar.equals("A") || digitChar.equals("a")) {
			return 10 * mult;
		} else if (digitChar.equals("B") || digitChar.equals("b")) {
			return 11 * mult;
		} else if (digitChar.equals("C") || digitChar.equals("c")) {
			return 12 * mult;
		} else if (digitChar.equals("D") || digitChar.equals("d")) {
			return 13 * mult;
		} else if (digitChar.equals("E") || digitChar.equals("e")) {
			return 14 * mult;
		} else if (digitChar.equals("F") || digitChar.equals("f")) {
			return 15 * mult;
		} else if (digitChar.equals("1")) {
			return 1 * mult;
		} else if (digitChar.equals("2")) {
			return 2 * mult;
		} else if (digitChar.equals("3")) {
			return 3 * mult;
		} else if (digitChar.equals("4")) {
			return 4 * mult;
		} else if (digitChar.equals("5")) {
			return 5 * mult;
		} else if (digitChar.equals("6")) {
			return 6 * mult;
		} else if (digitChar.equals("7")) {
			return 7 * mult;
		} else if (digitChar.equals("8")) {
			return 8 * mult;
		} else if (digitChar.equals("9")) {
			return 9 * mult;
		}
		
		return Integer.parseInt(digitChar);
	}
	
	public static final String resolveUrl (String baseUrl, String relativeUrl) {
		if (relativeUrl == null || relativeUrl.length() == 0) {
			return baseUrl;	
		}
		
		relativeUrl = relativeUrl.trim();
		
		if (relativeUrl != null && relativeUrl.startsWith("http://")) {
			return relativeUrl;
		}
		
		Url baseUrlObj = new Url(baseUrl);
		Url urlObj = new Url(baseUrlObj, relativeUrl);
		return urlObj.resolve(urlObj);
	}
	
	
	/**
	 * Parses the mime type from the content type header.
	 * 
	 * @param mimeTypeWithCharset contentType
	 * @return String[] { mimeType, charset}
	 */
	public static final String[] parseMimeType (String mimeTypeWithCharset) {
		String mimeType = null;
		String charset = null;
		
		final int i;
		
		if ((i = mimeTypeWithCharset.indexOf(";")) != -1) {
			mimeType = mimeTypeWithCharset.substring(0, i);
			charset = mimeTypeWithCharset.substring(i + 1, mimeTypeWithCharset.length());
			
			int j;
			// Example: "text/html; charset=UTF-8" gives {"text/html", "utf-8"}. Anything up to the
			// first '.' after the '=' is also dropped, so "charset=x.y" gives "y".
			if ( (j = charset.indexOf("=")) != -1) {
				charset = charset.substring(j + 1, charset.length());
				
				if ( (j = charset.indexOf(".")) != -1) {
					charset = charset.substring(j + 1, charset.length());
				}
			}
		} else {
			// Without a ';' the charset is the empty string, never null.
			mimeType = mimeTypeWithCharset;
			charset = "";
		}
		
		return new String[] { mimeType.trim().toLowerCase(), charset.trim().toLowerCase() };
	}
	
	/**
	 * Returns 0 for any text Integer.parseInt rejects, so a parsed 0 and a failure look the same.
	 */
	public static final int parseIntSafe(String intString) {
		int result = 0;
		
		try {
			result = Integer.parseInt( intString );
		} catch (NumberFormatException e) {
			// ignore exception
		}
		
		return result;
	}
	
	/**
	 * Joins each name and value, both URL-encoded, as name=value pairs separated by '&'. For
	 * example, {a: "x y"} gives "a=x+y". A null or empty array gives "".
	 */
	public static final String buildQueryString (NameValue variables[]) {
		if (variables == null || variables.length == 0) {
			return "";	
		}
		
		final StringBuffer buf = new StringBuffer();
		
		for (int i = 0, len = variables.length; i < len; i++) {
			buf.append( ( urlEncode(variables[i].name) ) );
			buf.append("=");
			buf.append( ( urlEncode(variables[i].value) ) );
			buf.append("&");
		}
		
		// Removes the '&' added after the last pair; the array is non-empty here, so the buffer is
		// never empty.
		buf.deleteCharAt( buf.length() - 1 );
		
		return buf.toString();
	}
	
	/**
	 * Mode 0 accepts digits, ';', ',' and spaces only; mode 1 is true once
	 * two ASCII letters follow each other; mode 2 accepts single-byte text only.
	 */
	public static final boolean matchesInputMode (String text, int mode) {
		int consequentLetters = 0;
		
		for (int i = 0; i < text.length(); i++) {
			byte[] bytes = null;
			
			try {
				// Each character is encoded on its own, so more than one byte means a non-ASCII
				// character.
				bytes = text.substring(i, i + 1).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				bytes = text.substring(i, i + 1).getBytes();
			}
			
			if ( mode == 0 ) {
				if (bytes.length > 1) {
					return false;
				}
				
				if ( (bytes[0] < '0') || (bytes[0] > '9') ) {
					if ( (bytes[0] != ';') && (bytes[0] != ',') && (bytes[0] != ' ') ) {
						return false; 
					}
				}
			} // END mode == 0 
			else if (mode == 1) {
				if (bytes.length < 2 && (   (bytes[0] >= 'A' && bytes[0] <= 'Z') || (bytes[0] >= 'a' && bytes[0] <= 'z')   )) {
					consequentLetters++;
					
					if ( consequentLetters > 1 ) {
						return true;
					}
				} else {
					consequentLetters = 0;
				}
			} else if (mode == 2 && bytes.length > 1) {
				return false;
			}
		}
		
		// Modes 0 and 2 pass if no character was rejected. Mode 1, and any unknown mode, returns
		// false unless an early true occurred; for example, "a1b" fails mode 1 and "ab" passes.
		if (mode == 0 || mode == 2) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param text The text containing placeholders
	 * @param variables A Hashtable containing { name, value } as String
	 * @return The new string, where all parameter are replaced by their defined values
	 */
	public static final String replaceVariables (String text, final Hashtable variables) {
		// Adapts the Hashtable to a StringMapper so the lookup goes through substituteVariables;
		// missing names map to null.
		return substituteVariables(text, new StringMapper() {
			private final Hashtable table = variables;
			
			public final String map (String placeHolderName) {
				return (String)this.table.get(placeHolderName);
			}
		});
	}
	
	/**
	 * A two-state scanner. Mode 1 copies text until a '$', and mode 2 collects a placeholder name,
	 * looks it up and appends the value. For example, "Hi $(user)!" with user mapped to "Bob"
	 * gives "Hi Bob!". A null mapper returns the text unchanged.
	 */
	public static final String substituteVariables(String text, StringMapper mapper) {
		if (mapper == null) {
			return text;
		}
		
		char[] chars = text.toCharArray();
		int pos = 0, len = text.length(), mode = 1;
		StringBuffer buf = new StringBuffer( len );
		
		boolean loop;
		int c;
		StringBuffer key;
		
		do {
			loop = false;
			switch (mode) {
			case 1:
				if (pos >= len) {
					break;
				}
				if ( (c = chars[ pos++ ]) == '$') {
					mode = 2;
					loop = true;
				} else if (c == -1) {
					break;
				} else {
					buf.append((char)c);
					loop = true;
				}
				break;
				
			case 2:
				key = new StringBuffer();
				while (pos < len) {
					// ')' ends the name and '(' is skipped, so both "$(name)" and "$name" are
					// accepted.
					if ( (c = chars[ pos++ ]) == ')') {
						break;
					} else if (c == '(') {
						continue;
					} else if (c == -1) {
						break;
					} else if (c == '$') {
						// A '$' inside a name is copied to the output, not added to the key.
						buf.append((char)c);
					} else {
						if (isNameChar((char)c) || c == ':' || c == '_') {
							key.append((char)c);
						} else {
							// Steps back so the character that ended the name is copied as
							// ordinary text in mode 1; in "$a b" the space is kept.
							pos--;
							break;
						}
					}
				}
				
				String keyString = key.toString();
				
				// Only the part after a prefix separated by ':' is looked up
				final int colon = keyString.indexOf(':');
				// Only a colon after at least one character strips a prefix; ":x" is looked up as
				// ":x".
				if (colon > 0) {
					keyString = keyString.substring(colon + 1, keyString.length());
				}
				
				String val = mapper.map(keyString);
				// A placeholder with no mapped value is dropped from the output.
				if (val != null) {
					buf.append( val );
				}
				
				mode = 1;
				loop = true;
				break;
			}
		} while (loop);
		
		return buf.toString();
	}
	
	private static final boolean isNameChar (char c) {
		if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == ':'
				|| c == '.') {
			return true;
		}
		
		return false;
	}
	
	public static final boolean isWhitelistedHost (String url) {
		if (BrowserController.whitelistedHosts == null) {
			return false;
		}
		
		if (url == null || url.length() == 0) {
			return false;	
		}
		
		if (!url.startsWith("http://")) {
			return false;
		}
		
		int position = url.indexOf("http://");
		int i;
		int len = url.length();
		
		String host = url.substring( position + 7, len );
		
		if ( (i = host.indexOf("/")) != -1) {
			host = host.substring(0, i);
		}
		
		if ( host.indexOf(":") != -1) {
			host = host.substring( 0, host.indexOf(":") );
		}
		
		host = host.toLowerCase();
		
		if ( BrowserController.whitelistedHosts.contains(host) ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Wraps a card content within "card" tags 
	 * @param contentString The stringed content of the card
	 * @return An inputstream containing proper card for parsing by parser
	 */
	public static final InputStream wrapCardAsStream (String contentString) {
		
		StringBuffer buf = new StringBuffer();
		// The XML declaration states utf-8, which matches the encoding used for the bytes below.
		buf.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buf.append("<card>");
		buf.append(contentString);
		buf.append("</card>");
		
		contentString = buf.toString();
		buf = null;
		
		byte[] data = null;
		
		try {
			data = contentString.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			data = contentString.getBytes();
		}
		
		return new ByteArrayInputStream( data );
	}
	
	/**
	 * Nearest-neighbour scaling in two passes with 16.16 fixed-point steps: columns are stretched
	 * into a width by originalHeight image, then rows into the final width by height image.
	 */
	public static final Image scaleImage (Image original, int width, int height) {
		int originalWidth = original.getWidth();
		int originalHeight = original.getHeight();
			
        Image scaledImage = Image.createImage( width, originalHeight );
        Graphics g = scaledImage.getGraphics();
        int dx, dy;
        // Example: scaling 100 columns to 50 gives dx = 2 << 16, and xStart begins at half a step,
        // so target columns take source columns 1, 3, 5 and so on.
        dx = (originalWidth << 16) / width;
        dy = (originalHeight << 16) / height;
        int xStart = dx / 2;
        int yStart = dy / 2;

        for (int x = 0; x < width; x++) {
            g.setClip(x, 0, 1, originalHeight);
            // The one-pixel clip and the offset place source column (xStart >> 16) exactly at
            // target column x.
            g.drawImage(original, x - (xStart >> 16), 0, Graphics.TOP | Graphics.LEFT);
            xStart += dx;
        }

        Image newImage = Image.createImage( width, height );
        g = newImage.getGraphics();

        for (int y = 0; y < height; y++) {
            g.setClip(0, y, width, 1);
            g.drawImage(scaledImage, 0, y - (yStart >> 16), Graphics.TOP | Graphics.LEFT);
            yStart += dy;
        }
        
        return newImage;
	}
	
	public static final String formatTime (int which, int timezoneOffset) {
		Calendar cal = Calendar.getInstance();
		Date currentTime = new Date();
		// Shifts the current time by timezoneOffset whole hours before Calendar reads it in the
		// default time zone.
		currentTime.setTime(System.currentTimeMillis() + (60 * 60 * 1000) * timezoneOffset);
		
		cal.setTime(currentTime);
		
		String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
		String min = "" + cal.get(Calendar.MINUTE);
		
		if (which == 1) {
			// which == 1 gives "day/month" without padding; Calendar.MONTH starts at 0, hence the
			// + 1. Any other value gives "HH:MM" padded to two digits, such as "09:05".
			return "" + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1);
		}
		
		return "" + (hour.length() > 1 ? hour : "0" + hour) 
			+ ":" + (min.length() > 1 ? min : "0" + min);
	}
		
    /**
     * Draws bottom shadow lines, each one a bit lighter than the one before.
     * 
     * @param baseColor
     * @param g
     * @param gl
     * @param x
     * @param width
     * @param y
     * @param pad
     */
    public static final void drawShadowLines (int baseColor, Graphics g, OffsetGraphics gl, int x, int width, int y, int pad) {
    	drawShadowLinesDirected(baseColor, g, gl, x, width, y, true, pad);
    }

    /**
     * Draws shadow lines, each one a bit lighter than the one before.
     * 
     * @param baseColor
     * @param g
     * @param gl
     * @param x
     * @param width
     * @param y
     * @param southShadow If true, draw bottom shadow, otherwise 
     * top shadow
     * @param pad
     */
    public static final void drawShadowLinesDirected (int baseColor, Graphics g, OffsetGraphics gl, int x, int width, int y, boolean southShadow, int pad) {
    	Graphics graphics = null;
        // g takes priority; the Graphics inside gl is used only when g is null, and nothing is
        // drawn if neither is available.
        if (g == null) {
        	graphics = gl.graphics;
        } else {
        	graphics = g;
        }
        
        if (graphics == null) {
        	return;
        }
        
        // Setting the colour and reading it back splits baseColor into its red, green and blue
        // parts.
        graphics.setColor( baseColor );
        int red = graphics.getRedComponent();
        int green = graphics.getGreenComponent();
        int blue = graphics.getBlueComponent();
        int toAdd = 5;
        
        int highest = pad * toAdd;
        // The step drops from 5 to 2 when pad * 5 would exceed the headroom to 255 of at least two
        // components; for example, pad 4 on 0x808080 needs 20, which fits, so the step stays 5.
        if ( (highest > 255 - red && highest > 255 - green) || (highest > 255 - blue && highest > 255 - green) || (highest > 255 - blue && highest > 255 - red) ) {
        	// If too much padding is added, decrease the adding factor
        	toAdd = 2;
        }
        
        for (int i = 0; i < pad; i++) {
        	// Component values are kept below 255
        	graphics.setColor( baseColor );
        	// When gl is given, lines go through gl.drawLine even if g was also passed.
        	if (gl != null) {
        		gl.drawLine(x, southShadow ? y + i : y - i, x + width, southShadow ? y + i : y - i);
        	} else {
        		graphics.drawLine(x, southShadow ? y + i : y - i, x + width, southShadow ? y + i : y - i);
        	}
        	
            red = red + toAdd;
            green = green + toAdd;
            blue = blue + toAdd;
            
            if (blue >= 255) {
            	blue = 255 - 1;
            }
            
            if (red > 255) {
            	red = 255 - 1;
            }
            
            if (green > 255) {
            	green = 255 - 1;
            }
            
            baseColor = (red << 16) | (green << 8) | blue;
        }
    }
    
	/**
	 * True when the URL contains one of three fixed substrings anywhere, or starts with "ext:" or
	 * startPageCommand; null or empty gives false.
	 */
	public static final boolean isInternalUrl(String url) {
		if (url == null || url.length() == 0) {
			return false;
		}
		
		int partposi = url.indexOf("http://192.168.");
		
		if (partposi < 0) {
			partposi = url.indexOf("//sh:");
		}
		
		if (partposi < 0) {
			partposi = url.indexOf("nemo://");
		}
		
		if (partposi < 0) {
			// For the prefix tests only the sign matters, so 1 just marks a match.
			partposi = url.startsWith("ext:") ? 1 : -1;
		}
		
		if (partposi < 0) {
			partposi = url.startsWith(startPageCommand) ? 1 : -1;
		}
		
		
		if (partposi >= 0) {
			return true;
		}
		
		return false;
	}
	
	public static final String getAcceptHeader() {
		String imJpg = "";
		Image jpeg = null;
		
		try {
			// JPEG support is probed by decoding a bundled resource; any failure, such as no
			// decoder or no resource, leaves image/jpeg out of the header.
			jpeg = Image.createImage("/1.jpg");
				
			if (jpeg != null) {
				imJpg = "image/jpeg,";
			}
		} catch(Exception e) { }
		
		return PlayerScreen.getContentTypes() + imJpg;
	}
	
	/**
	 * Returns null if the resource is missing or cannot be decoded, because every exception is
	 * swallowed.
	 */
	public static final Image loadImage (String resourceName) {
		Image result = null;
		
		try {
			result = Image.createImage(resourceName);
		} catch (Exception e) {
		}
		
		return result;
	}
}
