import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListMenu {

	private Vector items = new Vector();	// Root menu items (including levels).
	private Vector siblings; 					// Sibling group to focused item.
	private Vector path;					// Path from the focused item up to the root.
	private DataEntry current = null;	// currently focused, or parent of focused item.
	private Canvas canvas;					// The parent UI element.

	public int left;	// Horizontal origin.
	public int top;		// Vertical origin; menu columns are drawn above it.
	public int width, height;
	
	public int mode = 2;	// 1 = draw the menu columns, otherwise only the soft keys.
	public int index;		// position (focus) inside the current sibling group (vector).
	
	private int lastY; 		// Vertical position of the last drawn selected row.
	private Font font;
	private int lineHeight;
	private Vector hitAreas;	// Touch areas of the drawn rows.
	public DataEntry rightItem, leftItem;
	public boolean hasRight, hasLeft;

	public ListMenu(Canvas c, int l, int t, int w, int h) {
		canvas = c;
		left = l;
		top = t;
		width = w;
		height = h;
	}

	public final void setSoftKeys(DataEntry l, DataEntry r) {
		rightItem = r;
		leftItem = l;
	}
	
	public final void setFont(Font f) {
		font = f;
		lineHeight = f.getHeight();
	}

	public final DataEntry getItemAt(int x, int y) {		

		DataEntry item = null;		
		int focus = -1;
		
		if (hitAreas != null) {
			HitRegion area;
			for (int i=0; i<hitAreas.size(); i++) {
				area = (HitRegion) hitAreas.elementAt(i);
			
				if (x>=area.x && x<( area.x+area.width)) {
					if (y>=area.y && y<(area.y+area.height)) {
						focus = area.index;						
					}
				}
			}
		}

		if (focus>-1) {					
			
			if (focus>-1) item = (DataEntry) items.elementAt(focus);
			
			// If is parent item, enters inside.			
			if (hasChild(item)) {
				current = item;
				item = new DataEntry(null, 0,0, null, null);
				index =0;
			}
			
		}

		return item;
	}
	
	/**
	Find an item according to its key value. Returns null if not found.
	*/
	public final DataEntry findByKey(String k) {	
		DataEntry item=null;		
		if (items!=null) {
			DataEntry ele;
			for (int i=0; i<items.size(); i++) {
				ele = (DataEntry) items.elementAt(i);
				if (ele.value!=null && ele.value.equals(k)) {
					item = ele;
					break;
				}
			}
		}
		return item;
	}
	
	public final void paint(Graphics g) {

		g.setStrokeStyle(Graphics.SOLID);
		g.setFont(font);
		g.setClip(left, top-1, width +2, top+height+2);

		// Draw the soft keys.
		hasLeft =false;
		g.setColor(BrowserController.colors[5]);
		if (leftItem!=null) {		
			hasLeft=true;
			g.drawString(leftItem.name, left+3, top+2, Graphics.LEFT|Graphics.TOP);
		}
		hasRight = false;
		if (rightItem!=null) {			
			hasRight = true;
			g.setClip(canvas.getWidth()-width, top+2, width +2, top+height+2);
			g.drawString(rightItem.name, canvas.getWidth()-width+3, top+2, Graphics.LEFT|Graphics.TOP);
		}

		hitAreas=null;
		hitAreas = new Vector();
	
		if (mode==1) {

		path=null;
		path = new Vector();
		DataEntry parent = current;
		while (parent!=null) {
			path.addElement(parent); // Fill in reverse order.
			parent = parent.parent;
		}
		

		int columnLeft = 0;
		int columnWidth = 0;
		int columnTop = 0;
		int columnBottom = 0;
	
		lastY = -1; // Vertically position sub-menus in columns under the parent.

		// One column per level, from the root menu down to the focused level.
		for (int i=path.size(); i>=0; i--) {

			// Define which parent menu to use (according to recursive level).
			DataEntry parentItem =null;
			if (i!=path.size()) parentItem = (DataEntry) path.elementAt(i);

			// Retrieve items (list): sibling elements on the same parent item.
			siblings = new Vector();
			int selectedIndex = index;

			siblings = childrenOf(parentItem);
			
			// Row to highlight: the next item on the path, or the current focus.
			if (i-1 >=0) {
				DataEntry selected = (DataEntry) path.elementAt(i-1);
				selectedIndex = siblings.indexOf(selected);
			}		

			if (siblings.size()*lineHeight <=(top-2)) {
				if (lastY == -1) {
					columnTop = top-siblings.size()*lineHeight; 
				}
				else {
					if ((lastY+siblings.size()*lineHeight)>top) {
						columnTop = top-siblings.size()*lineHeight;					
					}
					else {
						columnTop = lastY;
					}
				}
			}
			else {
				int rows;
				rows = (top-2)/lineHeight;
				columnTop = top-rows*lineHeight;
			}
			columnBottom = columnTop+ (siblings.size()*lineHeight);
			if (top<columnBottom) columnBottom=top;

			columnWidth = font.stringWidth("Started to rain>")+16;
			columnBottom = columnBottom+2;
			
			drawColumn(g, columnLeft, columnTop, columnBottom, columnWidth, siblings, selectedIndex);
			
			// Offset for next column (sub-menu).
			if (canvas.getWidth()-columnLeft-(columnWidth*2)+3 >0) {
				columnLeft+=columnWidth;
			}
			else {
				columnLeft=canvas.getWidth()-columnWidth-9;
			}							
		}
	}// mode

	} //paint


	/**
	Draw an items' array including a group box.
	*/
	private void drawColumn(Graphics g, int left, int top, int bottom, int wid, Vector column, int selected) {

		// Box ---------------------------
		top = top-1;
		g.setColor(0xffffff);
		g.setClip(left, top-4, wid+2, (bottom-top)+6);		
		g.fillRect(left,top-3, wid-2, (bottom-top)+2);
		g.setColor(0x000000);
		g.drawRect(left,top-3, wid-2, (bottom-top)+2);

		// Right vertical.
		for (int x=1; x<Browser.barColors.length-1; x++) {
			g.setColor(Browser.barColors[x]);
			g.drawLine(left+wid-2+x, top+1, left+wid-2+x, bottom-1);
		}

		// Bottom horizontal.
		if (bottom<this.top) {
			for (int x=1; x<Browser.barColors.length-1; x++) {
				g.setColor(Browser.barColors[x]);
				g.drawLine(left+3, bottom-1+x, left+wid, bottom-1+x);
			}
		}

		// Text ----------------------------

		left+=3;

		// Calculate scroll offset (rows to skip).
		int firstRow=0;		
		while ((selected-firstRow) * lineHeight + lineHeight > bottom-top) {
			firstRow++;
		}
		// Out of range offset or focus: start from the first row.
		if (firstRow < 0 || firstRow >= column.size() || selected>=column.size()) {
			firstRow=0; selected=0;
		}

		// list repaint / text options ---------
		for (int w=firstRow; w<column.size(); w++) {

			g.setColor(0);
			DataEntry li = (DataEntry) column.elementAt(w);

			if (w==selected) {
				g.setStrokeStyle(Graphics.SOLID);
				BrowserUtils.drawShadowLines(BrowserController.colors[1], g, null, 
								left-2, wid-6, top-1, lineHeight+1);								
				g.setColor(BrowserController.colors[21]);
				lastY = top;
			}
			g.drawString(li.name, left, top, Graphics.LEFT | Graphics.TOP);

			// Add touch area -------
			HitRegion area = new HitRegion(left-3, top, lineHeight, wid, items.indexOf(li));
			hitAreas.addElement(area);

			// Signal parent members.
			if (hasChild(li)) {
				int dim = lineHeight - 6;
				if (dim < 8) dim = 8;
				int x = left+wid-8;
				int y = top+ (lineHeight-dim)/2+(dim/2);
				g.fillTriangle(x, y, x-(dim/2)+1, y-(dim/2)+1, x-(dim/2)+1, y+(dim/2)-1);
			}

			// Next row.
			top = top + lineHeight;

			// Stop when the next row would not fit.
			if (top + lineHeight > bottom) {
				break;
			}
		}
	}// drawColumn
	

	/**
	Sort by order, as a Vector, and return a Vector.	*/
	private Vector sortByOrder(Vector unordered) {
		DataEntry[] myArray = new DataEntry[unordered.size()];
		Vector elements = null;
		unordered.copyInto(myArray);
		DataEntry first, second;
		if (unordered!=null) {
			for (int i=0; i<myArray.length; i++) {		
				for (int x=i+1; myArray.length-x>0; x++) {
					if (myArray[i].order > myArray[x].order) {
						first=myArray[i];
						second=myArray[x];
						myArray[i]=second;
						myArray[x]=first;
					}
				}
			}
		}
		// Fill elements vector from arranged array.
		elements = new Vector();
		for (int i=0; i<myArray.length; i++) {
			elements.addElement(myArray[i]);
		}
		return elements;
	}// sortByOrder
	
	/**
	returns true if item is a parent Group box.
	*/
	private boolean hasChild(DataEntry e) {
		boolean check = false;
		DataEntry itm;
		if (items!=null) {
			for (int i=0; i<items.size(); i++) {
				itm = (DataEntry) items.elementAt(i);
				if (itm.parent==e) {
					// return immediately on first match.
					check = true;
					break;
				}
			}
		}
		return check;
	}// hasChild

	// Movement ----------------------

	public final void next() {
		if (siblings!=null) {		
			index++;
			if (index>=siblings.size()) index=0;
		}
	}
	
	public final void enterSelected() {
		if (siblings!=null) {
			DataEntry selected = (DataEntry) siblings.elementAt(index);			
			if (selected !=null) {			
				if (hasChild(selected)) {
					current = selected;
					index = 0;
					return;
				}
				else {
					if (current != null) {
						current = selected.parent;
					}
				}
			}
		}
	}
	
	public final void goBack() {
		if (current!=null) {				
			DataEntry origin = current;
			current = current.parent;
			index = childrenOf(current).indexOf(origin);
			if (index<0) index = 0;
		}
	}

	/**
	* Find children of the passed parent.
	*/
	private Vector childrenOf(DataEntry parent) {
		Vector v = new Vector();
		DataEntry el; 
		for (int i=0; i<items.size(); i++) {			
			el = (DataEntry) items.elementAt(i);
			if (el.parent == parent) {
				v.addElement(el);
			}
		}
		return v;
	}
	
	public final void previous() {
		if (siblings!=null) {
			index--;
			if (index<0) index = siblings.size()-1;			
		}
	}

	/**
	* Returns the focused item, or null if it is a parent item.
	*/
	public final DataEntry getFocused() {
		DataEntry selected = null;
		
		if (siblings!=null && index >= 0) selected = (DataEntry) siblings.elementAt(index);
		if (selected!=null && hasChild(selected)) selected = null;

		if (hasChild(selected)) return null;
		return selected;
		
	}
	
	public final void setFocused(DataEntry entry) {
		current = entry;
		if (current ==null) index = 0;
		else {
			index = childrenOf(entry.parent).indexOf(entry);
		}
	}

	public final void addItem(DataEntry entry) {
		if (items.indexOf(entry)<0) {
			items.addElement(entry);
			// Keep the vector ordered by ID.
			items = sortByOrder(items);
		}
	}

	public final void removeItem(DataEntry entry) {
		items.removeElement(entry);
		// On a removal, adjust the focus at least.
		if (index>=items.size()) index = items.size()-1;
	}

	public final void reset() {
		items = null;
		items = new Vector();
		index = 0;
		hitAreas = null;
		hitAreas = new Vector();
		path = null;
		path = new Vector();
		current = null;
	}
	
}
