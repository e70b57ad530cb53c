/*
 * A select form field whose options are Tab objects; an option's url is the submitted value and
 * its title is the shown label. The selection is read by scanning for the first selected option. A
 * single-choice field with options falls back to index 0 when none is selected.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class SelectField extends Setting {
public Vector options;
public boolean multiple;
public String selectedIndices, initialValue;

public
SelectField(final String name, final boolean isMultiple) {
	super(name, null, true);
	multiple = isMultiple;
	options = new Vector();
	}

public
SelectField(final String name, final String value, final boolean isMultiple, final String iname, final String indices)  {
	super(name, null, true);
	initialValue = value;
	multiple = isMultiple;
	options = new Vector();
	selectedIndices = indices;
	}

public final String
getValue() {
	final int selection = getSelectedIndex();
	// -1 means nothing is selected and the field is either multiple or has no options, so there is
	// no value.
	if (selection < 0)
		return null;
	return ((Tab)options.elementAt(selection)).url;
	}

public final String
getSelectedLabel() {
	if (options.isEmpty())
		return null;

	// A multiple field shows a fixed label instead of an option title.
	if (multiple)
		return "(The election)";

	return ((Tab)options.elementAt(getSelectedIndex())).title;
	}

public final void
selectOnly(final Tab option) {
	Tab curr;
	for (Enumeration i = options.elements(); i.hasMoreElements();) {
		curr = (Tab)i.nextElement();
		// Every option except the given one is deselected, and the given one is not selected here;
		// passing null clears all options.
		if (curr != option)
			curr.setSelected(false);
		}
	}

public final void
applySelection() {
	// selectedIndices is a ";"-separated list of 1-based positions, so "1;3" selects options 0 and
	// 2.
	if (selectedIndices == null || selectedIndices.length() == 0)
		return;

	final String[] indices = BrowserUtils.splitString(selectedIndices, ";");
	for (int i = 0; i < indices.length; i++) {
		final int index = BrowserUtils.parseIntSafe(indices[i]) - 1;
		final Tab option = (Tab)options.elementAt(index);
		option.setSelected(true);
		}
	}

public final int
getSelectedIndex() {
	Tab curr;
	int i = 0;
	for (Enumeration items = options.elements(); items.hasMoreElements(); i++) {
		curr = (Tab)items.nextElement();
		if (curr.selected)
			return i;
		}

	if (!multiple && !options.isEmpty())
		return 0;

	return -1;
	}

public final void selectIndex(final int index) {
	// -1 clears every option. Any other index selects that option without clearing the others.
	if (index == -1)
		selectOnly(null);
	else
		((Tab)options.elementAt(index)).setSelected(true);
	}

public final void
reset() {
	Tab option;
	for (Enumeration i = options.elements(); i.hasMoreElements();) {
		option = (Tab)i.nextElement();
		option.reset();
		}
	}
}
