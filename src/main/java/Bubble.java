import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class Bubble extends Screen 
{

   public Form2 menu;


   public Setting selection;

   

   private Setting resource; 

   

   private int startRow = -1;
   
   

   public int rowCount = 0;

   
   

   public Bubble( Form2 menu, Setting selection, Setting resource )
   {
      this.menu = menu;
      this.selection = selection;
      this.resource = resource;
   }

	public final void draw(OffsetGraphics graphics, Vector items,
			boolean isFocused) {
		if (rowCount > 0) {
			int j = -1;
			int k = -1;
			int m = 0;
			int n = 0;
			Component component2 = null;
			Vector collection = new Vector();

			try { 
				for (int index = 0; index < rowCount; index++) {
					Component element = (Component) items.elementAt(startRow + index);
					collection.addElement(element);
					if (index == 0) {
						j = element.x;
						k = element.y;
					} else {
						if (element.y < k) {
							k = element.y;
						}
					}
					if ((index != 0) && (element.y > component2.y)) {
						int width;
						if ((width = component2.x + component2.getWidth()
								- j) > m) {
							m = width;
						}
						n = element.y + element.getPreferredHeight() - k;
					}
					if (index == rowCount - 1) {
						int width;
						if ((width = element.x + element.getWidth() - j) > m) {
							m = width;
						}
					}
					int height;
					if ((height = element.y + element.getPreferredHeight()
							- k) > n) {
						n = height;
					}
					component2 = element;
				}
				graphics.setStrokeStyle(0);
				
				// resources ending in ".y" get no bubble
				if (resource == null || !resource.name.endsWith(".y")) {
				try {
					n += 1;
					m += 1;

					graphics.setColor(BrowserController.colors[16]);

					graphics.drawLine(j, k + 2, j + 2, k);

					graphics.drawLine(j + 2, k, j + m - 2, k);

					graphics.drawLine(j + m - 2, k, j + m, k + 2);

					graphics.drawLine(j + m, k + 2, j + m, k - 2 + n);

					graphics.drawLine(j + m, k - 2 + n, j + m - 2, k + n);

					graphics.drawLine(j + m - 2, k + n, j + 2, k + n);

					graphics.drawLine(j + 2, k + n, j, k + n - 2);

					graphics.drawLine(j, k + n - 2, j, k + 2);

					graphics.setColor(BrowserController.colors[17]);

					int textColor = BrowserController.colors[14];

					int firstHalf = (n - 3) - (n - 3) / 2;
					int secondHalf = (n - 3) - firstHalf;

					graphics.setColor(BrowserController.colors[14]);
					graphics.fillRect(j + 2, k + 2, m - 3, firstHalf);

					graphics.setColor(BrowserController.colors[23]);
					graphics.fillRect(j + 2, k + 2 + firstHalf, m - 3,
							secondHalf);

					int countTextItems = 0;
                    TextItem2 dynamicLabel;
					for (int i = 0; i < collection.size(); i++) {
						try {
							
							if (collection.elementAt(i) instanceof TextItem2) {
								dynamicLabel = (TextItem2) collection.elementAt(i);

								dynamicLabel.y += 2;

								int labelColor = dynamicLabel.color;

								dynamicLabel.color = BrowserController.colors[15];

								dynamicLabel.paint(graphics, false, textColor);

								dynamicLabel.color = labelColor;

								dynamicLabel.y -= 2;

							}
						} catch (Exception e) {
						}
					}

					if (isFocused == true) {
						
						graphics.setColor(BrowserController.colors[11]);

						graphics.setStrokeStyle(0);

						graphics.drawRect(j - 2, k - 2, m + 4, n + 4);
						graphics.drawRect(j - 1, k - 1, m + 2, n + 2);
					}

				} catch (Exception e) {
				}
				}
			} catch (ArrayIndexOutOfBoundsException exc) {
			}
			collection.removeAllElements();
		}
	}


 

   public final void show( Browser browser, Display display, Displayable previous, int x, int y, boolean down )
   {
      if( selection != null ) 
      {
         selection.enabled = true;
         if( resource != null ) 
         {
            resource.enabled = true;
         }
         if( menu != null ) 
         {
            menu.submit( browser );
         } 
         else if( ( menu == null ) && ( resource != null ) ) 
         {
           
        	   NameValue[] getData;
               ( getData = new NameValue[1] )[0] = new NameValue( resource.name, resource.getValue() );
               browser.updateLastUrl();
               browser.loadPage( null, null, null, getData, null, false, true, true, false, false, browser.serverAddress, browser.servletPath, null, false );
           
         }
         selection.enabled = false;
         if( resource != null )
         {
            resource.enabled = false;
         }
      } 
      else 
      {menu.resetFields();}
     
   }


   
   public final int getStartRow()
   {return startRow;}



   public final int getRowCount()
   { return rowCount; }


   
   public final void addRow( int index )
   {
      
      if( rowCount++ == 0 )
      {
         startRow = index;
      }
   }

}
