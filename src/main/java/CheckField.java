/**
 * A checkable setting that saves its constructor-time checked state for reset; setChecked writes
 * the inherited enabled flag, which Form2.submit tests.
 */
public final class CheckField extends Setting {
private boolean defaultChecked;

public
CheckField(final String name, final String checkedValue, final boolean checked, final boolean disabled)  {
	super(name, checkedValue, checked);
	defaultChecked = checked;
	this.disabled = disabled;
	}

public final void
setChecked(final boolean checked) {
	enabled = checked;
	}

public final void
reset() {
	setChecked(defaultChecked);
	}
}
