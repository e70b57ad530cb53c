/*
 * Represents a link whose target URL is held as bytes and acts on it when activated. show decodes
 * the URL and dispatches on it. An "img" prefix does nothing, while "sendwp:" and "ext:" go to the
 * browser controller. A link without variables navigates as an anchor. A link tied to a form
 * either navigates or loads the form action with parameters, taking $-prefixed values from the
 * variables list. The row fields record which rows the link spans.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class LinkElement extends Screen {
private byte[] bytes;
public int startRow = -1, rowCount = 0;
/**
 * When textMode is true the bytes are decoded as UTF-8. The row-span constructor clears it, so its
 * bytes are read with the platform default charset.
 */
private boolean submitOnClick, isSubmit, isWapMode, textMode = true;
private SettingList variables;
public Form2 form;

public
LinkElement(final SettingList vars, final byte[] text, final boolean submitOnClick, final boolean isWapMode) {
	bytes = text;
	this.submitOnClick = submitOnClick;
	variables = vars;
	this.isWapMode = isWapMode;
	}

public
LinkElement(final SettingList vars, final String text, final boolean submitOnClick, final boolean isWapMode) {
	// A null text becomes an empty array, so getText then returns "".
	this(vars, text == null ? new byte[0] : text.getBytes(), submitOnClick, isWapMode);
	}

public
LinkElement(final SettingList vars, final boolean isSubmit, final boolean submitOnClick, final boolean isWapMode) {
	// The String cast selects the String constructor with null text, which leaves the URL empty.
	this(vars, (String)null, submitOnClick, isWapMode);
	this.isSubmit = isSubmit;
	}

public
LinkElement(final String text, final int startRow, final int rowCount) {
	final String _text = text == null ? "" : text;
	this.startRow = startRow;
	this.rowCount = rowCount;
	bytes = _text.getBytes();
	textMode = false;
	}

public final String
getText() {
	// If UTF-8 decoding throws, the bytes are read with the default charset instead.
	try {
		if (textMode)
			return BrowserUtils.decodeUtf8(bytes);
		}
	catch (final Exception e) {
		}
	return new String(bytes);
	}

public final void
show(final Browser browser, final Display display, final Displayable disp, final int x, final int y, final boolean down) {
	browser.updateLastUrl();
	browser.stopLoading();
	String url = getText();
	if (url == null)
		url = "";

	// The prefixes are tested in order, and the first match ends show.
	if (url.startsWith("img"))
		return;

	if (url.startsWith("sendwp:")) {
		browser.controller.presetSendUrl = url;
		browser.controller.handleMenuItem(browser.controller.colorMessageItem, disp);
		return;
		}

	if (url.startsWith("ext:")) {
		browser.controller.handleUrl(url);
		return;
		}

	// without variables the url is an anchor
	if (variables == null) {
		if (url.length() > 0 && !url.equals("null"))
			browser.navigateAnchor(url, isWapMode);
		return;
		}

	// A link with variables but no form does nothing.
	if (form == null)
		return;

	NameValue[] fields = null;
	// When the form has fields, their values are used after $-substitution; otherwise the
	// variables themselves become the parameters.
	if (form.getFieldCount() > 0)
		fields = buildFormParams();
	else
		fields = variables.getSettings();

	// A plain link navigates to its own URL even though parameters were built. A submit link, or
	// one set to submit on click, loads the form action instead.
	if (!submitOnClick && !isSubmit) {
		browser.navigateAnchor(url, isWapMode);
		}
	else {
		browser.loadPage(form.action, form.getMethod(), null, fields, form.charset, true, true, true, true, false, browser.serverAddress, browser.servletPath, form.params, isWapMode);
		}
	}

public final String
getTextAt(final Browser browser, final int x, final int y) {
	browser.updateLastUrl();
	return getText();
	}

public final int
getStartRow() {
	return startRow;
	}

public final int
getRowCount() {
	return rowCount;
	}

public final void
addRow(final int index) {
	// Only the first addRow sets startRow, and later calls just count; addRow(7) then addRow(8)
	// gives startRow 7 and rowCount 2.
	if (rowCount++ == 0)
		startRow = index;
	}

private final NameValue[]
buildFormParams() {
	final Vector settings = new Vector(form.getFieldCount());
	Setting setting;
	for (Enumeration i = form.getFields(); i.hasMoreElements();) {
		setting = (Setting)i.nextElement();
		final String name = setting.name, preValue = setting.getValue();
		// A value starting with $ names a variable. "$(user:e)" and "$(user)" both give "user"
		// (the text between '(' and ':' or ')'), and "$user" gives "user".
		if (preValue != null && preValue.length() > 0 && preValue.charAt(0) == '$') {
			String var = null;
			if (preValue.indexOf('(') > 0 && preValue.indexOf(')') > 0) {
				if (preValue.indexOf(':') > 0) {
					var = preValue.substring(preValue.indexOf('(') + 1, preValue.indexOf(':'));
					}
				else
					var = preValue.substring(preValue.indexOf('(') + 1, preValue.indexOf(')'));
				}
			else
				var = preValue.substring(1);
			String value;
			// If the variable is unknown, the field is left out entirely rather than sent empty.
			if ((value = variables.getValue(var)) != null)
				settings.addElement(new NameValue(name, value));
			}
		else
			settings.addElement(new NameValue(name, preValue));
		}

	final NameValue[] params = new NameValue[settings.size()];
	settings.copyInto(params);
	return params;
	}
}
