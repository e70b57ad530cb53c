import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class LinkElement extends Screen {
private byte[] bytes;
public int linkType = -1, linkValue = 0;
private boolean submitOnClick, isSubmit, secure, textMode = true;
private SettingList variables;
public Form2 form;

public
LinkElement(final SettingList vars, final byte[] text, final boolean link, final boolean secure2) {
	bytes = text;
	submitOnClick = link;
	variables = vars;
	secure = secure2;
	}

public
LinkElement(final SettingList vars, final String text, final boolean link, final boolean secure) {
	this(vars, text == null ? new byte[0] : text.getBytes(), link, secure);
	}

public
LinkElement(final SettingList vars, final boolean isSubmit, final boolean link, final boolean secure) {
	this(vars, (String)null, link, secure);
	this.isSubmit = isSubmit;
	}

public
LinkElement(final String text, final int kind, final int index) {
	final String _text = text == null ? "" : text;
	linkType = kind;
	linkValue = index;
	bytes = _text.getBytes();
	textMode = false;
	}

public final String
getText() {
	try {
		if (textMode)
			return BrowserUtils.decodeUtf8(bytes);
		}
	catch (final Exception e) {
		}
	return new String(bytes);
	}

public final void
show(final Browser browser, final Display display, final Displayable disp, final int x, final int y, final boolean pda) {
	browser.updateLastUrl();
	browser.stopLoading();
	String url = getText();
	if (url == null)
		url = "";

	if (url.startsWith("img"))
		return;

	if (url.startsWith("sendwp:")) {
		browser.midlet.lastText = url;
		browser.midlet.handleMenuItem(browser.midlet.colorMessageItem, disp);
		return;
		}

	if (url.startsWith("ext:")) {
		browser.midlet.handleUrl(url);
		return;
		}

	// without variables the url is an anchor
	if (variables == null) {
		if (url.length() > 0 && !url.equals("null"))
			browser.navigateAnchor(url, secure);
		return;
		}

	if (form == null)
		return;

	NameValue[] fields = null;
	if (form.getFieldCount() > 0)
		fields = buildFormParams();
	else
		fields = variables.getSettings();

	if (!submitOnClick && !isSubmit) {
		browser.navigateAnchor(url, secure);
		}
	else {
		browser.loadPage(form.action, form.getMethod(), null, fields, form.target, true, true, true, true, false, browser.referer, browser.servletPath, form.params, secure);
		}
	}

public final String
getTextAt(final Browser browser, final int x, final int y) {
	browser.updateLastUrl();
	return getText();
	}

public final int
getIndex() {
	return linkType;
	}

public final int
getKind() {
	return linkValue;
	}

public final void
onSelect(final int index) {
	if (linkValue++ == 0)
		linkType = index;
	}

private final NameValue[]
buildFormParams() {
	final Vector settings = new Vector(form.getFieldCount());
	Setting setting;
	for (Enumeration i = form.getFields(); i.hasMoreElements();) {
		setting = (Setting)i.nextElement();
		final String name = setting.name, preValue = setting.getValue();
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
			if ((value = variables.getValue(var)) != null)
				settings.addElement(new NameValue(name, value));
			}
		else
			settings.addElement(new NameValue(name, preValue));
		}

	final NameValue[] final_ = new NameValue[settings.size()];
	settings.copyInto(final_);
	return final_;
	}
}
