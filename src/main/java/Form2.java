/*
 * Collects a form's fields and submits them through the browser. addField keeps every field in
 * order and also keeps DeferredItem fields in a separate list. deselectGroup scans that list to
 * uncheck the other items that share a name. submit makes name/value pairs from fields that are
 * enabled and not disabled, turning a multi-select field into one pair per selected option. It
 * then passes the pairs and the optional params table to browser.loadPage.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Form2 {
public String action, charset;
private Vector radioFields;
private boolean post;
private String enctype;
public Vector fields;
public Hashtable params;
private boolean isWapMode;

public
Form2(final String action, final boolean post, final String formEnctype, final String charset, final boolean isWapMode)  {
	this.action = action;
	this.post = post;
	enctype = formEnctype;
	this.charset = charset;
	fields = new Vector();
	radioFields = new Vector();
	this.isWapMode = isWapMode;
	}

public final String
getMethod() {
	return post ? "post" : "get";
	}

public final void
deselectGroup(final DeferredItem item) {
	DeferredItem radio;
	for (Enumeration i = radioFields.elements(); i.hasMoreElements();) {
		// The identity test skips the item itself, and group membership is decided by equal names.
		if ((radio = (DeferredItem)i.nextElement()) != item)
			if (radio.name.equals(item.name))
				radio.setChecked(false);
		}
	}

public final void
addField(final Setting field) {
	fields.addElement(field);
	if (field instanceof DeferredItem)
		radioFields.addElement(field);
	}

public final int
getFieldCount() {
	return fields.size();
	}

public final Enumeration
getFields() {
	return fields.elements();
	}

public final void
submit(final Browser browser) {
	final Vector pairs = new Vector(fields.size());
	Setting setting;
	for (Enumeration i = fields.elements(); i.hasMoreElements();) {
		setting = (Setting)i.nextElement();
		// A check field's enabled flag is its checked state, so an unchecked box sends no pair.
		if (!setting.disabled && setting.enabled) {
			if (setting instanceof SelectField && ((SelectField)setting).multiple) {
				Tab option;
				for (Enumeration items = ((SelectField)setting).options.elements(); items.hasMoreElements();) {
					option = (Tab)items.nextElement();
					if (option.selected)
						pairs.addElement(new NameValue(setting.name, option.url));
					}
				// The continue stops a multi-select field from also adding a pair from getValue.
				continue;
				}

			pairs.addElement(new NameValue(setting.name, setting.getValue()));
			}
		}

	final NameValue[] parameters = new NameValue[pairs.size()];
	pairs.copyInto(parameters);
	browser.updateLastUrl();
	browser.loadPage(action, getMethod(), enctype, parameters, charset, false, true, true, false, false, browser.serverAddress, browser.servletPath, params, isWapMode);
	}

public final void
addParam(final String name, final String value) {
	// The table stays null until the first addParam. A later value for the same name replaces the
	// earlier one.
	if (params == null)
		params = new Hashtable();
	params.put(name, value);
	}

public final void
resetFields() {
	Setting field;
	for (Enumeration i = fields.elements(); i.hasMoreElements();) {
		field = (Setting)i.nextElement();
		field.reset();
		}
	}
}
