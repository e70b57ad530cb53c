public final class DeferredItem extends Setting {
	
	public Form2 listener;
	
	private boolean pending;
	
	public DeferredItem(Form2 listener, String lbl, String label, boolean pending, boolean initial) {
		super(lbl, label, pending);
		
		this.listener = listener;
		this.pending = pending;
		this.modified = initial;
	}
	
	public final void setReady (boolean intoNext) {
		this.enabled = intoNext;

		if (this.enabled && this.listener != null) {
			this.listener.deselectGroup(this);
		}
	}
	
	public final void reset () {
		this.setReady( this.pending );
	}

}
