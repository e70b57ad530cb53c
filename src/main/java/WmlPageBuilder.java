/*
 * Turns a WML page read from a stream into laid-out content for a PageBuilder, then fetches and
 * places the images that the page referenced. load stores the base URL, the wanted card id and the
 * variable table. It then runs a recursive pull parse that sends each element start and end to a
 * handle/end method pair, and afterwards downloads the queued images. The handlers pass state
 * through shared pending fields (anchor, submit target, select field, option, event binding,
 * request, do item): a start tag sets one and the matching end tag consumes and clears it, so they
 * depend on the document's nesting order. Only the selected card produces output, and event
 * bindings found in it can be read back through the getters after loading.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.xmlpull.v1.XmlPullParser;

public final class WmlPageBuilder {
	/**
	 * Pull tokenizer, created in parseStream and set back to null when parsing ends, so it is
	 * non-null only during a parse.
	 */
	private WmlTokenizer parser = null;
	/**
	 * Request built by go, prev or refresh while inside onevent; the matching end tag moves it
	 * into pendingTask.
	 */
	private Request pendingRequest = null;
	/**
	 * Binding opened by onevent; while it is non-null, go, setvar and postfield feed a Request
	 * instead of a form submit target.
	 */
	private Binding pendingTask = null;
	/**
	 * Menu item created by do; its submit target is attached when the do element closes.
	 */
	private Bubble pendingItem = null;

	/**
	 * Non-null only between a template start and end; it lets do, go, setvar, postfield and
	 * refresh run even when no card is being rendered.
	 */
	private Object templateMarker = null;
	private Tab pendingOption = null;
	private Browser context;
	private WapPageLoader pageHost;
	private LinkElement pendingAnchor;
	/**
	 * Non-null only inside the card chosen for rendering; almost every handler returns early when
	 * it is null, so other cards produce no output.
	 */
	private SettingList cardState = null;
	/**
	 * Bit 0 is set while a link is open and cleared by flushAnchor; the value is passed to
	 * addText with each text run.
	 */
	private int anchorFlags;
	/**
	 * Fonts saved by pushFont and restored by popFont; big and small change currentFont without
	 * using this stack.
	 */
	private Stack fontStack = new Stack();
	private PageBuilder renderer;
	private Font currentFont;
	/**
	 * Submit target built by a, go, prev or refresh, then attached to the enclosing link or do
	 * item and handed to inputs and selects.
	 */
	private Form2 pendingSubmit;
	private boolean isWapMode = true;
	private SelectField pendingSelect;
	/**
	 * Text collected while a select is open; endOption turns it into the label of the current
	 * option.
	 */
	private String optionText = null;
	private int textColor = -1;
	private String baseUrl;
	/**
	 * Queued image keys of the form url#width,height, in document order and without duplicates;
	 * loadImages consumes and drops the list.
	 */
	private Vector imageUrls = null;
	/**
	 * Set from a timer element's value divided by ten.
	 */
	public long timerDuration;
	/**
	 * Bindings from the rendered card's attributes and onevent blocks, searched in insertion
	 * order.
	 */
	private Vector eventHandlers = null;
	/**
	 * Card id to render, or null to render the first card.
	 */
	private String targetCardId = null;
	/**
	 * Set when the document ends or the rendered card closes; every recursion level of parseCards
	 * stops once it is true.
	 */
	private boolean cardDone = false;
	/**
	 * Counter for options with neither onpick nor value, giving them keys "1", "2" and so on;
	 * reset when a select ends.
	 */
	private int anonymousOptionCount = 0;
	/**
	 * Names of inputs and selects with their initial values; escapeVars consults it.
	 */
	private Hashtable inputDefaults = null;
	/**
	 * Caller's variable table, checked first by substituteVars.
	 */
	private Hashtable variables = null;
	/**
	 * Select iname values, checked by substituteVars after the caller's table.
	 */
	private Hashtable inputValues = null;

	public WmlPageBuilder(Browser browser, WapPageLoader wapPageLoader, PageBuilder wapRenderer) {
		this.context = browser;
		this.pageHost = wapPageLoader;
		this.currentFont = browser.font;
		this.renderer = wapRenderer;
	}

	/**
	 * Call once per builder. The order matters because image URLs are collected only during
	 * parsing. Taking targetCardId from the renderer's anchor name lets a fragment select one
	 * card; when it is null the first card is rendered.
	 */
	public final void load(InputStream stream, String baseUrl, String encoding,
						   Hashtable variables) throws IllegalArgumentException,
			UnsupportedEncodingException, IOException {
		this.baseUrl = baseUrl;
		this.targetCardId = this.renderer.pendingAnchor;
		this.variables = variables;
		this.parseStream(stream);
		this.loadImages();
	}

	/**
	 * Any exception during parsing is printed and swallowed, so a malformed page keeps whatever
	 * was laid out before the error, and load still goes on to loadImages. The stream is closed
	 * and the tokenizer released in every case.
	 */
	private void parseStream(InputStream stream) throws IllegalArgumentException,
			IOException {
		this.parser = new WmlTokenizer(true);
		this.context.ensureMemory(8000L);

		try {
			this.context.setStatus("Page analytical processing ...");
			this.parser.setInput(stream, null);
			// Checks that the tokenizer is at its initial event (START_DOCUMENT) before stepping into
			// the content; a mismatch throws and is swallowed below.
			this.parser.require(XmlPullParser.START_DOCUMENT, null, null);
			this.parser.next();
			this.parseCards();
			this.context.setStatus("Page analysis completed");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				stream.close();
			}

			this.parser.release();
			this.parser = null;
		}

	}

	/**
	 * Fetches at most the first 16 queued images, one at a time, checking the abort flag before
	 * and after each download. A key without '#' leaves imageUrl null and is skipped, but
	 * handleImg always builds keys containing one.
	 */
	private void loadImages() throws IOException, OutOfMemoryError {
		if (SettingsStore.imageMode <= 0) {
			return;
		}

		if (this.imageUrls == null) {
			return;
		}

		int count = 0;
		int max = 0;
		if ((max = this.imageUrls.size()) <= 0) {
			return;
		}

		for (count = 0; count < max && count < 16; ++count) {
			Thread.yield();
			if (this.pageHost.cancelled) {
				break;
			}

			// Memory is reserved before each download, because the fetched bytes and the decoded
			// image are both held at once.
			this.context.ensureMemory(30000L);
			String urlWithDims = (String) this.imageUrls.elementAt(count);
			int sepIdx = -1;
			String imageUrl = null;
			if ((sepIdx = urlWithDims.indexOf("#")) != -1) {
				imageUrl = urlWithDims.substring(0, sepIdx);
			}

			if (imageUrl != null && imageUrl.length() != 0) {
				this.context.setStatus("Obtain photo -" + (count + 1) + "/"
						+ max);
				byte[] imgBytes = null;
				if ((imgBytes = this.fetchBytes(imageUrl, this.baseUrl)) != null
						&& imgBytes.length != 0) {
					Thread.yield();
					if (this.pageHost.cancelled) {
						break;
					}

					this.context.setStatus("Photo loading -"
							+ (imgBytes.length / 1024 + 1) + "K");
					Image img = null;

					try {
						// Bytes that cannot be decoded leave img null, and that image is skipped
						// silently.
						img = Image.createImage(imgBytes, 0, imgBytes.length);
					} catch (Exception ignored) {
					}

					if (img != null) {
						int iw = img.getWidth();
						int ih = img.getHeight();
						// Worked example: a 480x320 image on a 240-pixel-wide screen gives ih =
						// 240 * 320 / 480 = 160, so it is scaled to 240x160; narrower images keep
						// their size.
						if (iw > this.context.getWidth()) {
							// scale down to the screen width, keeping the aspect ratio
							ih = this.context.getWidth() * ih / iw;
							img = BrowserUtils.scaleImage(img,
									this.context.getWidth(), ih);
						}

						// The image is handed over under the full url#width,height key it was
						// queued with.
						this.renderer.putImage(urlWithDims, img);

						try {
							Thread.sleep(30L);
						} catch (InterruptedException ignored) {
						}
					}
				}
			}
		}

		// The queue is emptied even when the loop stopped early on abort or at the 16-image cap,
		// so images not yet fetched are dropped.
		this.imageUrls.removeAllElements();
		this.imageUrls = null;
		System.gc();
	}

	/**
	 * Recursive descent over the tokenizer. Each call consumes events until the end event of the
	 * enclosing element or the document end, and returns with the tokenizer still on that end
	 * event; the caller then checks it with require and steps past it. Text pieces are buffered
	 * and flushed as one addText call just before the next child start or the end event.
	 */
	private void parseCards() throws IOException {
		this.context.ensureMemory(3000L);
		boolean done = false;
		StringBuffer accumulatedText = null;

		do {
			Thread.yield();
			if (this.pageHost.cancelled) {
				break;
			}

			int tokenType;
			// END_DOCUMENT ends the document, START_TAG starts an element, END_TAG ends one, and every
			// other type is handled as text-like content.
			switch (tokenType = this.parser.eventType) {
				case XmlPullParser.END_DOCUMENT:
					done = true;
					this.cardDone = true;
					break;
				case XmlPullParser.START_TAG:
					// Pending text is flushed first, so it is laid out before the child element's
					// output.
					if (accumulatedText != null && accumulatedText.length() > 0) {
						this.addText(accumulatedText.toString());
						accumulatedText.setLength(0);
					}

					String tagName = this.parser.name;
					this.handleTagStart(tagName);
					// An empty tag such as br has no child events, so only a non-empty element
					// recurses.
					if (this.parser.isEmptyElementTag()) {
						this.parser.next();
					} else {
						this.parser.next();
						this.parseCards();
					}

					// When the rendered card closes, the card state is dropped and cardDone is
					// set, which ends parsing at every level, so later cards are never visited. A
					// card that was not selected goes on to handleTagEnd, and parsing continues
					// with the next card.
					if ("card".equals(tagName)) {
						if (this.cardState != null) {
							this.cardState = null;
							this.cardDone = true;
							break;
						}

						this.handleTagEnd(tagName);
					} else {
						this.handleTagEnd(tagName);
					}

					if (!this.cardDone) {
						// The recursive call returned on this element's end event; require
						// confirms that before stepping past it.
						this.parser.require(XmlPullParser.END_TAG, "", null);
						this.parser.next();
					}
					break;
				case XmlPullParser.END_TAG:
					if (accumulatedText != null && accumulatedText.length() > 0) {
						this.addText(accumulatedText.toString());
						accumulatedText.setLength(0);
					}

					done = true;
					break;
				default:
					String textContent;
					String trimmed;
					if ((textContent = this.parser.getText()) != null
							&& textContent.length() > 0
							&& (trimmed = textContent.trim()) != null
							&& trimmed.length() > 0) {
						// By operator precedence this reads as TEXT, or ENTITY_REF with a non-null
						// name. Pieces are trimmed and appended with no separator, so the pieces
						// "Hello " and "world" become "Helloworld".
						if (tokenType == XmlPullParser.TEXT || tokenType == XmlPullParser.ENTITY_REF
								&& this.parser.name != null) {
							if (accumulatedText == null) {
								accumulatedText = new StringBuffer();
							}

							accumulatedText.append(trimmed);
						}
					}

					this.parser.next();
			}
		} while (!done && !this.cardDone);

	}

	/**
	 * Unknown tags get no handler, but their children are still parsed and their text is laid out.
	 * b and strong make text bold, while i and em make it italic. A p start has no handler;
	 * only its end breaks the line.
	 */
	private void handleTagStart(String tagName) throws IOException {
		if ("card".equals(tagName)) {
			this.handleCard();
		} else if ("a".equals(tagName)) {
			this.handleA();
		} else if ("anchor".equals(tagName)) {
			this.handleAnchor();
		} else if ("go".equals(tagName)) {
			this.handleGo();
		} else if ("postfield".equals(tagName)) {
			this.handlePostField();
		} else if ("setvar".equals(tagName)) {
			this.handleSetVar();
		} else if ("onevent".equals(tagName)) {
			this.handleOnEvent();
		} else if ("input".equals(tagName)) {
			this.handleInput();
		} else if ("prev".equals(tagName)) {
			this.handlePrev();
		} else if ("refresh".equals(tagName)) {
			this.handleRefresh();
		} else if ("img".equals(tagName)) {
			this.handleImg();
		} else if ("timer".equals(tagName)) {
			this.handleTimer();
		} else if ("br".equals(tagName)) {
			this.handleBr();
		} else if ("select".equals(tagName)) {
			this.handleSelect();
		} else if ("option".equals(tagName)) {
			this.handleOption(tagName);
		} else if ("ucf".equals(tagName)) {
			this.handleUcf();
		} else if ("big".equals(tagName)) {
			this.handleBig();
		} else if ("small".equals(tagName)) {
			this.handleSmall();
		} else if (!"b".equals(tagName) && !"strong".equals(tagName)) {
			if (!"i".equals(tagName) && !"em".equals(tagName)) {
				if ("u".equals(tagName)) {
					this.handleUnderline();
				} else if ("do".equals(tagName)) {
					this.handleDo();
				} else if ("template".equals(tagName)) {
					this.beginTemplate();
				}
			} else {
				this.handleItalic();
			}
		} else {
			this.handleBold();
		}

	}

	/**
	 * A card end does nothing here, because parseCards handles the rendered card's close before
	 * this is reached.
	 */
	private void handleTagEnd(String tagName) throws IOException {
		if ("card".equals(tagName)) {
		} else if ("a".equals(tagName)) {
			this.endA();
		} else if ("anchor".equals(tagName)) {
			this.endAnchor();
		} else if ("go".equals(tagName)) {
			this.endGo();
		} else if ("onevent".equals(tagName)) {
			this.endOnEvent();
		} else if ("refresh".equals(tagName)) {
			this.endRefresh();
		} else if ("select".equals(tagName)) {
			this.endSelect();
		} else if ("option".equals(tagName)) {
			this.endOption();
		} else if ("p".equals(tagName)) {
			this.handleBr();
		} else if ("big".equals(tagName)) {
			this.endBig();
		} else if ("small".equals(tagName)) {
			this.endSmall();
		} else if (!"b".equals(tagName) && !"strong".equals(tagName)) {
			if (!"i".equals(tagName) && !"em".equals(tagName)) {
				if ("prev".equals(tagName)) {
					this.endPrev();
				} else if ("u".equals(tagName)) {
					this.endUnderline();
				} else if ("do".equals(tagName)) {
					this.endDo();
				} else if ("template".equals(tagName)) {
					this.endTemplate();
				}
			} else {
				this.endItalic();
			}
		} else {
			this.endBold();
		}

	}



	/**
	 * Text outside the rendered card is dropped. Variables are substituted before layout. While a
	 * select is open the text is kept as the pending option label instead of being drawn, and a
	 * later text run replaces an earlier one.
	 */
	private void addText(String text) {
		if (this.cardState == null) {
			return;
		}

		if (text == null || text.length() == 0) {
			return;
		}

		String trimmed = null;
		if ((trimmed = text.trim()) != null && trimmed.length() != 0) {
			String resolved = this.substituteVars(trimmed);
			if (this.pendingSelect != null) {
				this.optionText = resolved;
			} else {
				this.renderer.addText(resolved, null, this.pendingAnchor,
						this.textColor, this.anchorFlags, this.currentFont);
			}

		}
	}

	/**
	 * Event attributes become bindings with GET requests resolved against the base URL, in the
	 * fixed order ontimer, onenterforward, onenterbackward. The title is set on the browser for
	 * every card seen, including skipped ones. Card state is created only for the target card, or
	 * for any card when no target is set. Bindings are added after that decision, so addTask
	 * discards them for skipped cards.
	 */
	private void handleCard() {
		String id = null;
		String title = null;
		Binding[] tasks = new Binding[3];

		for (int attrIdx = 0; attrIdx < this.parser.attributeCount; ++attrIdx) {
			String attrName = this.parser.getAttributeName(attrIdx);
			Request request;
			if ("ontimer".equals(attrName)) {
				tasks[0] = new Binding("ontimer");
				String resolvedUrl = BrowserUtils.resolveUrl(this.baseUrl,
						this.parser.getAttributeValue(attrIdx));
				request = new Request(resolvedUrl, "get", this.parser.encoding, "", this.baseUrl);
				tasks[0].request = request;
			} else if ("onenterforward".equals(attrName)) {
				tasks[1] = new Binding("onenterforward");
				String resolvedUrl = BrowserUtils.resolveUrl(this.baseUrl,
						this.parser.getAttributeValue(attrIdx));
				request = new Request(resolvedUrl, "get", this.parser.encoding, "", this.baseUrl);
				tasks[1].request = request;
			} else if ("onenterbackward".equals(attrName)) {
				tasks[2] = new Binding("onenterbackward");
				String resolvedUrl = BrowserUtils.resolveUrl(this.baseUrl,
						this.parser.getAttributeValue(attrIdx));
				request = new Request(resolvedUrl, "get", this.parser.encoding, "", this.baseUrl);
				tasks[2].request = request;
			} else if ("id".equals(attrName)) {
				id = this.parser.getAttributeValue(attrIdx);
			} else if ("title".equals(attrName)) {
				title = this.parser.getAttributeValue(attrIdx);
			}
		}

		if (this.targetCardId != null) {
			if (this.targetCardId.equals(id)) {
				this.cardState = new SettingList();
			}
		} else {
			this.cardState = new SettingList();
		}

		this.context.title = title;

		for (int i = 0; i < tasks.length; ++i) {
			Binding task;
			if ((task = tasks[i]) != null) {
				this.addTask(task);
			}

			tasks[i] = null;
		}

	}



	/**
	 * Opens template scope; see templateMarker.
	 */
	private void beginTemplate() {
		this.templateMarker = new Object();
	}

	private void endTemplate() {
		// Closing a template adds a separator to the layout and leaves template scope.
		this.renderer.addRule(16744448);
		this.templateMarker = null;
	}

	/**
	 * A select with no attributes gets a placeholder field, so its options and endSelect still
	 * have a target. value and ivalue go through variable substitution. The form name is recorded
	 * in inputDefaults with an empty default. When iname is set, its ivalue (or "" when absent) is
	 * stored in inputValues, so later text can refer to it.
	 */
	private void handleSelect() {
		if (this.cardState == null) {
			return;
		}

		int attrCount;
		if ((attrCount = this.parser.attributeCount) <= 0) {
			this.pendingSelect = new SelectField("emptyName", false);
			return;
		}

		String name = "";
		String value = "";
		String iname = "";
		String ivalue = "";
		boolean multiple = false;

		for (int attrIdx = 0; attrIdx < attrCount; ++attrIdx) {
			String attrName = this.parser.getAttributeName(attrIdx);
			if ("name".equals(attrName)) {
				name = this.parser.getAttributeValue(attrIdx);
			} else if ("value".equals(attrName)) {
				value = this.parser.getAttributeValue(attrIdx);
			} else if ("iname".equals(attrName)) {
				iname = this.parser.getAttributeValue(attrIdx);
			} else if ("ivalue".equals(attrName)) {
				ivalue = this.parser.getAttributeValue(attrIdx);
			} else {
				String multipleValue;
				if ("multiple".equals(attrName)
						&& (multipleValue = this.parser.getAttributeValue(attrIdx)) != null
						&& "true".equals(multipleValue.toLowerCase())) {
					multiple = true;
				}
			}
		}

		value = this.substituteVars(value);
		ivalue = this.substituteVars(ivalue);
		String formName = "";
		if (name != null && name.length() > 0) {
			formName = name;
		} else if (iname != null) {
			formName = iname;
		}

		this.pendingSelect = new SelectField(formName, value, multiple,
				iname, ivalue);
		this.putInputDefault(formName, "");
		if (iname != null && iname.length() > 0) {
			this.putInputValue(iname,
					ivalue != null && ivalue.length() != 0 ? ivalue : "");
		}

	}

	/**
	 * applySelection runs before the field goes to addSelect, so the initial choice is in place when
	 * it is laid out. The field and the option counter are then cleared, so the next select starts
	 * fresh.
	 */
	private void endSelect() {
		if (this.cardState == null) {
			return;
		}

		this.pendingSelect.applySelection();
		this.renderer.addSelect(this.pendingSelect, this.cardState, this.pendingSubmit,
				this.currentFont, false, "", this.cardState);
		this.pendingSelect = null;
		this.anonymousOptionCount = 0;
	}

	/**
	 * The key comes from the resolved onpick URL first, then value, then a running number; for
	 * example, two options with no attributes in one select get the keys "1" and "2". An option is
	 * created only while a select is open.
	 */
	private void handleOption(String tagName) {
		if (this.cardState == null) {
			return;
		}

		int attrCount = this.parser.attributeCount;
		String onpickUrl = "";
		String value = "";

		for(int i = 0; i < attrCount; ++i) {
			String attrName = this.parser.getAttributeName(i);
			if ("onpick".equals(attrName)) {
				onpickUrl = BrowserUtils.resolveUrl(this.baseUrl, this.parser.getAttributeValue(i));
			} else if ("value".equals(attrName)) {
				value = this.parser.getAttributeValue(i);
			}
		}

		String valueKey;
		if ((valueKey = onpickUrl != null && onpickUrl.length() > 0 ? onpickUrl : value) == null || valueKey.length() == 0) {
			++this.anonymousOptionCount;
			valueKey = "" + this.anonymousOptionCount;
		}

		String resolvedValue = this.substituteVars(valueKey);
		if (this.pendingSelect != null) {
			this.pendingOption = new Tab(this.pendingSelect, "", resolvedValue, onpickUrl);
		}

	}

	/**
	 * The collected text, or "" when there is none, becomes the title, and the option joins the
	 * select's list. optionText is cleared so this option's text does not carry into the next
	 * one.
	 */
	private void endOption() {
		if (this.cardState == null) {
			return;
		}

		if (this.optionText == null) {
			this.optionText = "";
		}

		if (this.pendingOption != null) {
			this.pendingOption.setTitle(this.optionText);
			this.pendingSelect.options.addElement(this.pendingOption);
		}

		this.pendingOption = null;
		this.optionText = null;
	}

	/**
	 * size defaults to 512 and maxlength to 8192. A non-numeric size or maxlength throws
	 * NumberFormatException, which is caught in parseStream and ends the parse.
	 */
	private void handleInput() {
		if (this.cardState == null) {
			return;
		}

		int attrCount;
		if ((attrCount = this.parser.attributeCount) <= 0) {
			return;
		}

		String name = "";
		String value = "";
		String type = "";
		int columns = 512;
		int maxLength = 8192;

		for (int attrIdx = 0; attrIdx < attrCount; ++attrIdx) {
			String attrName = this.parser.getAttributeName(attrIdx);
			if ("name".equals(attrName)) {
				name = this.parser.getAttributeValue(attrIdx);
			} else if ("value".equals(attrName)) {
				value = this.parser.getAttributeValue(attrIdx);
			} else if ("type".equals(attrName)) {
				type = this.parser.getAttributeValue(attrIdx);
			} else if ("size".equals(attrName)) {
				String sizeStr = this.parser.getAttributeValue(attrIdx);
				columns = Integer.parseInt(sizeStr);
			} else if ("maxlength".equals(attrName)) {
				String maxLengthStr = this.parser.getAttributeValue(attrIdx);
				maxLength = Integer.parseInt(maxLengthStr);
			}
		}

		value = this.substituteVars(value);
		int password = 0;
		if ("password".equals(type)) {
			password = 1;
		}

		// Type password passes TextField.PASSWORD as the field constraints, any other type
		// TextField.ANY. The field is tied to the current submit target and recorded in
		// inputDefaults with its substituted value.
		this.renderer.addTextArea(name, value, 1, columns, maxLength,
				password == 1 ? TextField.PASSWORD : TextField.ANY, this.pendingSubmit,
				this.cardState, this.currentFont, false, false, name, false);
		this.putInputDefault(name, value);
	}

	/**
	 * A line break is added only when the cursor has moved past the left margin, so a break at the
	 * start of a line is skipped.
	 */
	private void handleBr() {
		if (this.cardState == null) {
			return;
		}

		PageBuilder layoutCtx = this.renderer;
		if (layoutCtx.x > this.context.pageMarginX) {
			layoutCtx.beginBlock(true, false, this.cardState, (byte) 1,
					this.currentFont);
		}

	}

	/**
	 * Images are skipped entirely when imageMode is 0 or less, the same check loadImages
	 * makes. A missing width or height stays 0; for example, a source S with width 20 and no
	 * height is queued as S#20,0. The same source with different dimensions gives two queue
	 * entries.
	 */
	private void handleImg() {
		if (this.cardState == null) {
			return;
		}

		if (SettingsStore.imageMode <= 0) {
			return;
		}

		int attrCount;
		if ((attrCount = this.parser.attributeCount) <= 0) {
			return;
		}

		String src = "";
		int imgWidth = 0;
		int imgHeight = 0;
		String alt = "";

		for (int attrIdx = 0; attrIdx < attrCount; ++attrIdx) {
			String attrName = this.parser.getAttributeName(attrIdx);
			if ("src".equals(attrName)) {
				src = BrowserUtils.resolveUrl(this.baseUrl, this.parser.getAttributeValue(attrIdx));
			} else if ("width".equals(attrName)) {
				imgWidth = BrowserUtils.parseIntSafe(this.parser.getAttributeValue(attrIdx));
			} else if ("height".equals(attrName)) {
				imgHeight = BrowserUtils.parseIntSafe(this.parser.getAttributeValue(attrIdx));
			} else if ("alt".equals(attrName)) {
				alt = this.parser.getAttributeValue(attrIdx);
			}
		}

		if (src == null || src.length() == 0) {
			return;
		}

		alt = this.substituteVars(alt);
		String withDims = src + "#" + imgWidth + "," + imgHeight;
		if (this.imageUrls == null) {
			this.imageUrls = new Vector();
		}

		if (!this.imageUrls.contains(withDims)) {
			this.imageUrls.addElement(withDims);
		}

		// Inside an open link the image joins that link. Otherwise a standalone "img:" link wraps
		// it and is flushed at once, and flushAnchor pops the underline font pushed here.
		if (this.pendingAnchor != null) {
			this.renderer.addImage(src, new int[] { imgWidth, imgHeight }, null,
					new boolean[] { false }, this.pendingAnchor, alt);
		} else {
			this.pendingAnchor = new LinkElement(this.cardState, "img:", false, true);
			this.pushFont(Font.STYLE_UNDERLINED);
			this.anchorFlags |= 1;
			this.renderer.addImage(src, new int[] { imgWidth, imgHeight }, null,
					new boolean[] { false }, this.pendingAnchor, alt);
			this.flushAnchor(this.pendingAnchor);
			this.pendingAnchor = null;
		}

	}

	/**
	 * A link without href is ignored and leaves no pending anchor, so its text is laid out as
	 * plain text. A '$' (char 36) in the resolved href marks the link as deferred. The default
	 * submit target is a non-post request to the href.
	 */
	private void handleA() {
		if (this.cardState == null) {
			return;
		}

		int attrCount;
		if ((attrCount = this.parser.attributeCount) <= 0) {
			return;
		}

		String href;
		if ((href = this.parser.getAttribute(null, "href")) == null || href.length() == 0) {
			return;
		}

		href = BrowserUtils.resolveUrl(this.baseUrl, href);
		boolean deferred = href.indexOf(36) != -1;
		this.pendingAnchor = new LinkElement(this.cardState, href, deferred, true);
		this.pushFont(Font.STYLE_UNDERLINED);
		this.anchorFlags |= 1;
		this.pendingSubmit = new Form2(href, false, "", "", true);
	}

	/**
	 * The link's submit target is attached and the link is flushed. Unlike endAnchor,
	 * pendingSubmit is kept.
	 */
	private void endA() {
		if (this.cardState == null) {
			return;
		}

		if (this.pendingAnchor != null) {
			this.pendingAnchor.form = this.pendingSubmit;
			this.flushAnchor(this.pendingAnchor);
			this.pendingAnchor = null;
		}

	}

	/**
	 * Unlike a, anchor has no href of its own. Its target comes from a nested go, prev or refresh
	 * that sets pendingSubmit before the anchor closes.
	 */
	private void handleAnchor() {
		if (this.cardState == null) {
			return;
		}

		this.pendingAnchor = new LinkElement(this.cardState, true, false, true);
		this.pushFont(Font.STYLE_UNDERLINED);
		this.anchorFlags |= 1;
	}

	private void endAnchor() {
		if (this.cardState == null) {
			return;
		}

		if (this.pendingAnchor != null) {
			this.pendingAnchor.form = this.pendingSubmit;
			this.flushAnchor(this.pendingAnchor);
			this.pendingAnchor = null;
			this.pendingSubmit = null;
		}

	}

	/**
	 * Works inside the rendered card or a template. The label falls back to type; for example,
	 * type "accept" with no label shows "accept". If the label is at least as wide as the rest of
	 * the line and the line is not empty, a new line is started first. The cursor then moves to 2
	 * plus the value addText returns.
	 */
	private void handleDo() {
		if (this.cardState == null && this.templateMarker == null) {
			return;
		}

		int attrCount;
		if ((attrCount = this.parser.attributeCount) <= 0) {
			return;
		}

		String type = "";
		String label = "";

		for (int attrIdx = 0; attrIdx < attrCount; ++attrIdx) {
			String attrName = this.parser.getAttributeName(attrIdx);
			if ("type".equals(attrName)) {
				type = this.parser.getAttributeValue(attrIdx);
			} else if ("label".equals(attrName)) {
				label = this.parser.getAttributeValue(attrIdx);
			}
		}

		String labelText = label != null && label.length() != 0 ? label : type;
		Setting menu = new Setting("__do", "", true);
		this.pendingItem = new Bubble(null, menu, null);
		if (this.currentFont.stringWidth(labelText) >= this.renderer.width
				- this.renderer.x && this.renderer.x > 0) {
			this.renderer.newLine(
					this.currentFont.getHeight() + SettingsStore.lineGap + 2);
		}

		this.renderer.x = 2 + this.renderer.addText(labelText, null,
				this.pendingItem, this.textColor, this.anchorFlags, this.currentFont);
		this.context.pageItems.addElement(this.pendingItem);
	}

	/**
	 * The go, prev or refresh target set inside the do is handed to the menu item; a do with no
	 * such child gets null.
	 */
	private void endDo() {
		if (this.cardState == null && this.templateMarker == null) {
			return;
		}

		this.pendingItem.form = this.pendingSubmit;
		this.pendingItem = null;
		this.pendingSubmit = null;
	}

	/**
	 * An onevent without a type is ignored, so a go inside it is treated as an ordinary submit
	 * target.
	 */
	private void handleOnEvent() {
		if (this.cardState == null) {
			return;
		}

		String type;
		if ((type = this.parser.getAttribute(null, "type")) == null || type.length() == 0) {
			return;
		}

		this.pendingTask = new Binding(type);
	}

	/**
	 * Inside an option the binding is also kept as that option's binding. It is stored only through
	 * addTask, so only bindings in the rendered card are kept.
	 */
	private void endOnEvent() {
		if (this.cardState == null) {
			return;
		}

		if (this.pendingTask == null) {
			return;
		}

		if (this.pendingOption != null) {
			this.pendingOption.binding = this.pendingTask;
		}

		this.addTask(this.pendingTask);
		this.pendingTask = null;
	}

	/**
	 * Inside onevent, the pair goes into the pending request's headers, and it is dropped if no go
	 * has opened a request yet. Otherwise it becomes a parameter of the current submit target.
	 * With neither present it is ignored.
	 */
	private void handleSetVar() throws IOException {
		if (this.cardState == null && this.templateMarker == null) {
			return;
		}

		int attrCount;
		if ((attrCount = this.parser.attributeCount) <= 0) {
			return;
		}

		String name = "";
		String value = "";

		for (int attrIdx = 0; attrIdx < attrCount; ++attrIdx) {
			String attrName = this.parser.getAttributeName(attrIdx);
			if ("name".equals(attrName)) {
				name = this.parser.getAttributeValue(attrIdx);
			} else if ("value".equals(attrName)) {
				value = this.parser.getAttributeValue(attrIdx);
			}
		}

		if (this.pendingTask != null) {
			if (this.pendingRequest == null) {
				return;
			}

			this.pendingRequest.addHeader(name, value);
		} else if (this.pendingSubmit != null) {
			this.pendingSubmit.addParam(name, value);
		}

	}

	/**
	 * The value passes through escapeVars, so $ references keep their $(name) form. Inside onevent
	 * the pair becomes a request parameter; otherwise it becomes a hidden field on the submit
	 * target.
	 */
	private void handlePostField() {
		if (this.cardState == null && this.templateMarker == null) {
			return;
		}

		int attrCount;
		if ((attrCount = this.parser.attributeCount) <= 0) {
			return;
		}

		String name = "";
		String value = "";

		for (int attrIdx = 0; attrIdx < attrCount; ++attrIdx) {
			String attrName = this.parser.getAttributeName(attrIdx);
			if ("name".equals(attrName)) {
				name = this.parser.getAttributeValue(attrIdx);
			} else if ("value".equals(attrName)) {
				value = this.parser.getAttributeValue(attrIdx);
			}
		}

		value = this.escapeVars(value);
		if (this.pendingTask != null) {
			this.pendingRequest.addParam(name, value);
		} else if (this.pendingSubmit != null) {
			this.renderer.addHiddenField(name, value, this.pendingSubmit);
		}

	}

	/**
	 * The charset falls back to the document encoding. Inside onevent this builds a Request for
	 * endGo to attach. Otherwise it replaces pendingSubmit, choosing post only when method equals
	 * "post" ignoring case (so "POST" counts); a missing method leaves "" and a non-post target.
	 */
	private void handleGo() {
		if (this.cardState == null && this.templateMarker == null) {
			return;
		}

		String href = "";
		String method = "";
		String acceptCharset = "";
		String enctype = "";

		int attrCount;
		if ((attrCount = this.parser.attributeCount) <= 0) {
			return;
		}

		for (int attrIdx = 0; attrIdx < attrCount; ++attrIdx) {
			String attrName = this.parser.getAttributeName(attrIdx);
			if ("href".equals(attrName)) {
				href = BrowserUtils.resolveUrl(this.baseUrl,
						this.parser.getAttributeValue(attrIdx));
			} else if ("method".equals(attrName)) {
				method = this.parser.getAttributeValue(attrIdx);
			} else if ("accept-charset".equals(attrName)) {
				acceptCharset = this.parser.getAttributeValue(attrIdx);
			} else if ("enctype".equals(attrName)) {
				enctype = this.parser.getAttributeValue(attrIdx);
			}
		}

		if (acceptCharset == null || acceptCharset.length() == 0) {
			acceptCharset = this.parser.encoding;
		}

		if (this.pendingTask != null) {
			this.pendingRequest = new Request(href, method, acceptCharset,
					enctype, this.baseUrl);
		} else if (this.pendingItem != null) {
			boolean postMethod = "post".equals(method.toLowerCase());
			this.pendingSubmit = new Form2(href, postMethod, enctype,
					acceptCharset, this.isWapMode);
		} else {
			boolean postMethod = "post".equals(method.toLowerCase());
			this.pendingSubmit = new Form2(href, postMethod, enctype,
					acceptCharset, this.isWapMode);
		}

	}

	/**
	 * Only the onevent case needs work at the end; a form submit target stays in pendingSubmit for
	 * the enclosing a, anchor or do.
	 */
	private void endGo() {
		if (this.cardState == null && this.templateMarker == null) {
			return;
		}

		if (this.pendingTask != null) {
			this.pendingTask.request = this.pendingRequest;
			this.pendingRequest = null;
		}

	}

	/**
	 * Targets the browser's last URL (the previous deck). Outside onevent, the submit target is set only inside a
	 * do or when one already exists, so a prev inside an anchor with no earlier target leaves
	 * none.
	 */
	private void handlePrev() {
		if (this.cardState == null) {
			return;
		}

		String lastUrl = this.context.lastUrl;
		if (this.pendingTask != null) {
			this.pendingRequest = new Request(lastUrl, "get", "", null, this.baseUrl);
		} else if (this.pendingItem != null) {
			this.pendingSubmit = new Form2(lastUrl, false, "", "", true);
		} else if (this.pendingSubmit != null) {
			this.pendingSubmit = new Form2(lastUrl, false, "", "", true);
		}

	}

	private void endPrev() {
		if (this.cardState == null) {
			return;
		}

		if (this.pendingTask != null) {
			this.pendingTask.request = this.pendingRequest;
			this.pendingRequest = null;
		}

	}

	/**
	 * Targets the page's own base URL.
	 */
	private void handleRefresh() {
		if (this.cardState == null && this.templateMarker == null) {
			return;
		}

		if (this.pendingTask != null) {
			this.pendingRequest = new Request(this.baseUrl, "get", "", null, this.baseUrl);
		} else if (this.pendingItem != null) {
			this.pendingSubmit = new Form2(this.baseUrl, false, "", "", true);
		} else {
			this.pendingSubmit = new Form2(this.baseUrl, false, "", "", true);
		}

	}

	private void endRefresh() {
		if (this.cardState == null && this.templateMarker == null) {
			return;
		}

		if (this.pendingTask != null) {
			this.pendingTask.request = this.pendingRequest;
			this.pendingRequest = null;
		}

	}

	/**
	 * Example: a value of "100" gives a timerDuration of 10. A non-numeric value is ignored and
	 * the earlier duration stays.
	 */
	private void handleTimer() {
		if (this.cardState == null) {
			return;
		}

		String timerVal;
		if ((timerVal = this.parser.getAttribute(null, "value")) == null || timerVal.length() == 0) {
			return;
		}

		try {
			this.timerDuration = Long.parseLong(timerVal) / 10L;
		} catch (NumberFormatException e) {
		}

	}

	/**
	 * Passes a name and value pair to the page loader's handleProperty, only within the rendered card.
	 */
	private void handleUcf() {
		if (this.cardState == null) {
			return;
		}

		int attrCount;
		if ((attrCount = this.parser.attributeCount) <= 0) {
			return;
		}

		String name = "";
		String content = "";

		for (int attrIdx = 0; attrIdx < attrCount; ++attrIdx) {
			String attrName = this.parser.getAttributeName(attrIdx);
			if ("name".equals(attrName)) {
				name = this.parser.getAttributeValue(attrIdx);
			} else if ("value".equals(attrName)) {
				content = this.parser.getAttributeValue(attrIdx);
			}
		}

		this.pageHost.handleProperty(name, content);
	}

	/**
	 * MIDP sizes are 0 medium, 8 small and 16 large. When the base font is small, big yields
	 * medium; otherwise it yields large. Style is reset to plain. endBig and endSmall restore the
	 * browser's base font, not the font in use before the tag.
	 */
	private void handleBig() {
		this.currentFont = Font.getFont(this.currentFont.getFace(), Font.STYLE_PLAIN,
				this.context.font.getSize() == Font.SIZE_SMALL ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
	}

	private void endBig() {
		this.currentFont = this.context.font;
	}

	private void handleSmall() {
		this.currentFont = Font.getFont(this.currentFont.getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	private void endSmall() {
		this.currentFont = this.context.font;
	}

	private void handleBold() {
		this.pushFont(Font.STYLE_BOLD);
	}

	private void endBold() {
		this.popFont();
	}

	private void handleItalic() {
		this.pushFont(Font.STYLE_ITALIC);
	}

	private void endItalic() {
		this.popFont();
	}

	private void handleUnderline() {
		this.pushFont(Font.STYLE_UNDERLINED);
	}

	private void endUnderline() {
		this.popFont();
	}

	/**
	 * The style bit (1 bold, 2 italic, 4 underlined in MIDP) is ORed into the current style while
	 * face and size are kept; the previous font is saved for popFont.
	 */
	private void pushFont(int styleBit) {
		this.fontStack.push(this.currentFont);
		this.currentFont = Font.getFont(this.currentFont.getFace(),
				this.currentFont.getStyle() | styleBit,
				this.currentFont.getSize());
	}

	/**
	 * An unmatched end tag finds the stack empty and keeps the current font.
	 */
	private void popFont() {
		try {
			this.currentFont = (Font) this.fontStack.pop();
		} catch (EmptyStackException e) {
		}

	}

	/**
	 * Loops to follow redirects. A 300-307 response with a non-empty Location that differs from
	 * the current URL is resolved against the current URL, the old URL becomes the referer, and
	 * the request is retried. Any other response, errors included, returns the open connection for
	 * the caller to check; an abort returns null. Cookies are attached before the response is read
	 * and stored from every response, redirects included.
	 */
	private HttpConnection openConnection(String urlStr, String japId,
										  boolean v, String referer) throws IOException {
		HttpConnection conn = null;

		for (; ; ) {
			Thread.yield();
			if (this.pageHost.cancelled) {
				return null;
			}

			if (conn != null) {
				conn.close();
			}

			this.context.ensureMemory(0L);
			if (SettingsStore.useMonternet) {
				// route through the WAP gateway, passing the real host in X-Online-Host
				String[] hostAndPath = BrowserUtils.splitUrlHostPath(urlStr);
				String proxyUrl = "http://10.0.0.172:80" + hostAndPath[1];
				conn = (HttpConnection) Connector.open(proxyUrl);
				conn.setRequestProperty("X-Online-Host", hostAndPath[0]);
			} else {
				conn = (HttpConnection) Connector.open(urlStr);
			}

			// The method is always GET here, whatever the page's forms ask for.
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept",
					"text/vnd.wap.wml;q=0.9,image/*;q=0.6,*/*;q=0.1");
			conn.setRequestProperty("Connection", "Close");
			conn.setRequestProperty("Referer", referer);

			// Cookie scope uses the requested URL's host and path, not the gateway URL.
			Url uri = new Url(urlStr);
			String domain = uri.host;
			String path = uri.path;
			CookieManager.getInstance().applyToRequest(domain, path, conn);

			Thread.yield();
			if (this.pageHost.cancelled) {
				conn.close();
				return null;
			}

			int status = conn.getResponseCode();
			CookieManager.getInstance().storeFromResponse(domain, path, conn);

			if (status >= HttpConnection.HTTP_MULT_CHOICE && status <= HttpConnection.HTTP_TEMP_REDIRECT) {
				String location;
				if ((location = conn.getHeaderField("Location")) != null
						&& location.length() != 0
						&& !location.equals(urlStr)) {
					Thread.yield();
					if (this.pageHost.cancelled) {
						conn.close();
						return null;
					}

					referer = urlStr;
					urlStr = BrowserUtils.resolveUrl(urlStr, location);
					conn.close();
					continue;
				}

				return conn;
			}

			return conn;
		}
	}

	/**
	 * Returns the body of a 200 response. It returns null on abort, a non-200 status, an IO error,
	 * or when memory runs short. Memory is reserved for the declared length, or 300 KB when the
	 * length is unknown.
	 */
	public final byte[] fetchBytes(String url, String referer) {
		HttpConnection conn = null;
		byte[] result = null;
		InputStream is = null;

		try {
			Thread.yield();
			if (this.pageHost.cancelled) {
				return null;
			}

			conn = this.openConnection(url, "", false, referer);
			if (conn == null) {
				return null;
			}

			int status = conn.getResponseCode();
			Thread.yield();
			if (this.pageHost.cancelled) {
				return null;
			}

			if (status != HttpConnection.HTTP_OK) {
				return null;
			}

			long len = conn.getLength();
			if (len > 0L) {
				this.context.ensureMemory(len);
			} else {
				this.context.ensureMemory(300L * 1024L);
			}

			is = conn.openInputStream();
			byte[] buf = new byte[1024];
			long totalRead = 0L;
			int bytesRead = 0;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			while (true) {
				if (this.pageHost.cancelled) {
					result = null;
					break;
				}

				if ((bytesRead = is.read(buf)) == -1) {
					result = bos.toByteArray();
					bos.close();
					is.close();
					conn.close();
					break;
				}

				// Reading gives up when the bytes read reach the current free memory plus 30 KB;
				// for example, with 100 KB free at that check, it stops once 130 KB have been
				// read.
				if (totalRead >= Runtime.getRuntime().freeMemory() + 30L * 1024L) {
					result = null;
					System.gc();
					break;
				}

				bos.write(buf, 0, bytesRead);
				totalRead += bytesRead;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (IOException ignored) {
				}
			}

		}

		return result;
	}

	/**
	 * Bindings outside the rendered card are dropped.
	 */
	private void addTask(Binding task) {
		if (this.cardState == null) {
			return;
		}

		if (this.eventHandlers == null) {
			this.eventHandlers = new Vector();
		}

		this.eventHandlers.addElement(task);
	}

	/**
	 * The first binding with the event name wins. A card attribute therefore takes precedence over
	 * a later onevent of the same type, because handleCard adds its bindings at card start.
	 */
	private Request findEventRequest(String eventName) {
		if (this.eventHandlers != null && this.eventHandlers.size() != 0) {
			for (int i = 0; i < this.eventHandlers.size(); ++i) {
				Binding task = (Binding) this.eventHandlers.elementAt(i);
				if (eventName.equals(task.type)) {
					return task.request;
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Meaningful after load; returns null when the rendered card had no such binding.
	 */
	public final Request getOnTimerRequest() {
		return this.findEventRequest("ontimer");
	}

	public final Request getOnEnterForwardRequest() {
		return this.findEventRequest("onenterforward");
	}

	private void putInputDefault(String name, String value) {
		if (this.cardState == null) {
			return;
		}

		if (this.inputDefaults == null) {
			this.inputDefaults = new Hashtable();
		}

		this.inputDefaults.put(name, value);
	}

	private void putInputValue(String name, String value) {
		if (this.cardState == null) {
			return;
		}

		if (this.inputValues == null) {
			this.inputValues = new Hashtable();
		}

		this.inputValues.put(name, value);
	}

	/**
	 * Strings without '$' are returned unchanged. Otherwise each variable name is looked up first
	 * in the caller's table, then in select iname values, and an unknown name maps to "". For
	 * example, with x mapped to "1" in the variables, a reference to x becomes "1".
	 */
	private String substituteVars(String text) {
		if (text.indexOf('$') != -1) {
			text = BrowserUtils.substituteVariables(text, new StringMapper() {
				public final String map(String key) {
					if (WmlPageBuilder.this.variables != null
							&& WmlPageBuilder.this.variables.containsKey(key)) {
						return (String) WmlPageBuilder.this.variables.get(key);
					} else if (WmlPageBuilder.this.inputValues != null
							&& WmlPageBuilder.this.inputValues.containsKey(key)) {
						return (String) WmlPageBuilder.this.inputValues.get(key);
					} else {
						return "";
					}
				}
			});
		}

		return text;
	}

	/**
	 * The mapper returns $(name) for every name, known input or not, so a postfield value keeps
	 * its references rather than current values.
	 */
	private String escapeVars(String text) {
		if (text.indexOf('$') != -1) {
			text = BrowserUtils.substituteVariables(text, new StringMapper() {
				public final String map(String key) {
					if (WmlPageBuilder.this.inputDefaults != null
							&& WmlPageBuilder.this.inputDefaults.containsKey(key)) {
						return "$(" + key + ")";
					} else {
						return "$(" + key + ")";
					}
				}
			});
		}

		return text;
	}

	/**
	 * Adds the link to the layout and clears bit 0 of anchorFlags (-2 has every bit set except bit
	 * 0). It then pops the underline font pushed when the link opened.
	 */
	private void flushAnchor(LinkElement anch) {
		this.renderer.addRegion(anch);
		this.anchorFlags &= -2;
		this.popFont();
	}

	/**
	 * Releases the tokenizer and drops references so they can be collected. fontStack and renderer
	 * become null, so the builder cannot be used for another load.
	 */
	public final void reset() {
		if (this.parser != null) {
			this.parser.release();
		}

		this.parser = null;
		this.fontStack = null;
		this.imageUrls = null;
		this.eventHandlers = null;
		this.pendingRequest = null;
		this.pendingTask = null;
		this.renderer = null;
		this.pendingSubmit = null;
		this.pendingSelect = null;
		this.pendingAnchor = null;
		System.gc();
	}
}
