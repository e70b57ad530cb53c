/**
 * A Setting that remembers its starting checked state for reset. setChecked stores the state in
 * enabled and, only when checking, passes this item to listener.deselectGroup.
 */
public final class DeferredItem extends Setting {
	
	public Form2 listener;
	
	private boolean defaultChecked;
	
	public DeferredItem(Form2 listener, String name, String value, boolean checked, boolean disabled) {
		super(name, value, checked);
		
		this.listener = listener;
		this.defaultChecked = checked;
		this.disabled = disabled;
	}
	
	public final void setChecked (boolean checked) {
		this.enabled = checked;

		if (this.enabled && this.listener != null) {
			this.listener.deselectGroup(this);
		}
	}
	
	public final void reset () {
		this.setChecked( this.defaultChecked );
	}

}
