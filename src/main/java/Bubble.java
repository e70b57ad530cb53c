/*
 * Groups a run of consecutive rows from a page's component list into a rounded, two-tone "bubble"
 * and ties it to a form action. addRow records where the run starts and how long it is. draw later
 * reads exactly those elements from the items vector to size and paint the box and its text. show
 * enables the selection (and resource, if any) while it submits the form or, without a form, sends
 * the resource as a single field to the browser.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class Bubble extends Screen 
{

   public Form2 form;


   public Setting selection;

   

   private Setting resource; 

   

   /**
    * Index into the items vector given to draw; stays -1 until the first addRow call.
    */
   private int startRow = -1;
   
   

   /**
    * Number of rows added through addRow; draw paints nothing while this is zero.
    */
   public int rowCount = 0;

   
   

   public Bubble( Form2 form, Setting selection, Setting resource )
   {
      this.form = form;
      this.selection = selection;
      this.resource = resource;
   }

	/**
	 * Computes the box from the elements' positions: left is the first element's x, top is the
	 * smallest y seen, and the width and height grow to cover every element's right and bottom
	 * edges.
	 */
	public final void draw(OffsetGraphics graphics, Vector items,
			boolean isFocused) {
		if (rowCount > 0) {
			int left = -1;
			int top = -1;
			int boxWidth = 0;
			int boxHeight = 0;
			Component previous = null;
			Vector collection = new Vector();

			try { 
				for (int index = 0; index < rowCount; index++) {
					// If startRow plus rowCount runs past the vector, elementAt throws
					// ArrayIndexOutOfBoundsException, which the outer catch absorbs, so nothing is
					// drawn.
					Component element = (Component) items.elementAt(startRow + index);
					collection.addElement(element);
					if (index == 0) {
						left = element.x;
						top = element.y;
					} else {
						if (element.y < top) {
							top = element.y;
						}
					}
					// A larger y than the previous element means a new line began, so the previous
					// line's right edge is now known. For example, with left 10, a previous x of
					// 10 and a width of 40, boxWidth becomes at least 40.
					if ((index != 0) && (element.y > previous.y)) {
						int width;
						if ((width = previous.x + previous.getWidth()
								- left) > boxWidth) {
							boxWidth = width;
						}
						boxHeight = element.y + element.getPreferredHeight() - top;
					}
					// The last line never sees a later, lower element, so its right edge is
					// measured here instead.
					if (index == rowCount - 1) {
						int width;
						if ((width = element.x + element.getWidth() - left) > boxWidth) {
							boxWidth = width;
						}
					}
					int height;
					if ((height = element.y + element.getPreferredHeight()
							- top) > boxHeight) {
						boxHeight = height;
					}
					previous = element;
				}
				graphics.setStrokeStyle(Graphics.SOLID);
				
				// resources ending in ".y" get no bubble
				if (resource == null || !resource.name.endsWith(".y")) {
				try {
					// Adding one pixel makes the outline enclose the last column and row of the
					// content.
					boxHeight += 1;
					boxWidth += 1;

					graphics.setColor(BrowserController.colors[16]);

					// Eight segments: four edges, each pair joined by a two-pixel diagonal that
					// cuts off the corner.
					graphics.drawLine(left, top + 2, left + 2, top);

					graphics.drawLine(left + 2, top, left + boxWidth - 2, top);

					graphics.drawLine(left + boxWidth - 2, top, left + boxWidth, top + 2);

					graphics.drawLine(left + boxWidth, top + 2, left + boxWidth, top - 2 + boxHeight);

					graphics.drawLine(left + boxWidth, top - 2 + boxHeight, left + boxWidth - 2, top + boxHeight);

					graphics.drawLine(left + boxWidth - 2, top + boxHeight, left + 2, top + boxHeight);

					graphics.drawLine(left + 2, top + boxHeight, left, top + boxHeight - 2);

					graphics.drawLine(left, top + boxHeight - 2, left, top + 2);

					graphics.setColor(BrowserController.colors[17]);

					int fillColor = BrowserController.colors[14];

					// The interior (boxHeight - 3) is split in two, and the top band gets the odd
					// pixel; boxHeight 20 gives 17, so firstHalf is 9 and secondHalf is 8.
					int firstHalf = (boxHeight - 3) - (boxHeight - 3) / 2;
					int secondHalf = (boxHeight - 3) - firstHalf;

					graphics.setColor(BrowserController.colors[14]);
					graphics.fillRect(left + 2, top + 2, boxWidth - 3, firstHalf);

					graphics.setColor(BrowserController.colors[23]);
					graphics.fillRect(left + 2, top + 2 + firstHalf, boxWidth - 3,
							secondHalf);

					int countTextItems = 0;
                    TextItem2 dynamicLabel;
					for (int i = 0; i < collection.size(); i++) {
						try {
							
							if (collection.elementAt(i) instanceof TextItem2) {
								dynamicLabel = (TextItem2) collection.elementAt(i);

								// The label is drawn two pixels lower in the bubble text colour,
								// then its y and colour are put back. A failure on one label is
								// caught per item, so the rest still paint.
								dynamicLabel.y += 2;

								int labelColor = dynamicLabel.color;

								dynamicLabel.color = BrowserController.colors[15];

								dynamicLabel.paint(graphics, false, fillColor);

								dynamicLabel.color = labelColor;

								dynamicLabel.y -= 2;

							}
						} catch (Exception e) {
						}
					}

					if (isFocused == true) {
						
						graphics.setColor(BrowserController.colors[11]);

						graphics.setStrokeStyle(Graphics.SOLID);

						// Two nested rectangles, one and two pixels outside the box, form a
						// two-pixel focus frame.
						graphics.drawRect(left - 2, top - 2, boxWidth + 4, boxHeight + 4);
						graphics.drawRect(left - 1, top - 1, boxWidth + 2, boxHeight + 2);
					}

				} catch (Exception e) {
				}
				}
			} catch (ArrayIndexOutOfBoundsException exc) {
			}
			collection.removeAllElements();
		}
	}


 

   /**
    * The selection and resource are enabled only around the submit or page load and then disabled
    * again.
    */
   public final void show( Browser browser, Display display, Displayable previous, int x, int y, boolean down )
   {
      if( selection != null ) 
      {
         selection.enabled = true;
         if( resource != null ) 
         {
            resource.enabled = true;
         }
         if( form != null ) 
         {
            form.submit( browser );
         } 
         else if( ( form == null ) && ( resource != null ) ) 
         {
           
        	   NameValue[] fields;
               ( fields = new NameValue[1] )[0] = new NameValue( resource.name, resource.getValue() );
               browser.updateLastUrl();
               browser.loadPage( null, null, null, fields, null, false, true, true, false, false, browser.serverAddress, browser.servletPath, null, false );
           
         }
         selection.enabled = false;
         if( resource != null )
         {
            resource.enabled = false;
         }
      } 
      else 
      {form.resetFields();}
     
   }


   
   public final int getStartRow()
   {return startRow;}



   public final int getRowCount()
   { return rowCount; }


   
   public final void addRow( int index )
   {
      
      // The post-increment means startRow is set only by the first call. Later indexes are only
      // counted, so draw assumes the rows follow on from startRow.
      if( rowCount++ == 0 )
      {
         startRow = index;
      }
   }

}
