/*
 * Draws a page link as a row with the link text on the left and a raised Visit button, and opens
 * the link in a DocumentScreen when activated. Layout calls addRow to record which rows of the
 * page's entry list the link occupies. draw then takes the Component at the first of those rows
 * for position and size. Drawing goes through OffsetGraphics and puts the caller's clip back at
 * the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class VisitItem
  extends Screen
{
  private TextEntry link;
  private int startRow;
  private int rowCount;
  
  public VisitItem(TextEntry pageLink)
  {
    link = pageLink;
  }
  
  public final void show(Browser browser, Display display, Displayable backTo, 
    int x, int y, boolean down)
  {
    DocumentScreen document = new DocumentScreen(display, browser, link);
    display.setCurrent(document);
  }
  
  public final int getStartRow()
  {
    return startRow;
  }
  
  public final int getRowCount()
  {
    return rowCount;
  }
  
  /**
   * Only the first call sets startRow; every call adds one to rowCount.
   */
  public final void addRow(int index)
  {
    if (rowCount++ == 0) {
      startRow = index;
    }
  }
  
  public final void draw(OffsetGraphics g, Vector entries, boolean focused)
  {
    // startRow must index an element of entries; a null component draws nothing.
    Component component = (Component)entries.elementAt(startRow);
    if (component != null)
    {
      // The clip is saved in offset coordinates, which setClip at the end converts back, so the
      // caller's clip is left as it was.
      int origClipX = g.getClipX();
      int origClipY = g.getClipY();
      int origClipWidth = g.getClipWidth();
      int origClipHeight = g.getClipHeight();
      
      g.setColor(16777215);
      g.fillRect(2, component.y - 1, component.getWidth() + component.x - 2, 
        component.getPreferredHeight() + 2);
      
      g.setColor(10066329);
      g.drawRect(2, component.y - 1, component.getWidth() + component.x - 2, 
        component.getPreferredHeight() + 2);
      
      // Link text is clipped to end 4 pixels left of the button. With component.x of 80, the text
      // can use x from 2 through 75.
      g.setClip(2, component.y - 1, component.x - 2 - 4, 
        component.getPreferredHeight() + 2);
      if (link.text != null) {
        g.drawString(link.text, 3, component.y, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(13421772);
      // The wider clip leaves room for the button's edge lines outside the component bounds.
      g.setClip(component.x - 3, component.y - 1, component.getWidth() + 9, 
        component.getPreferredHeight() + 6);
      
      g.fillRect(component.x - 2, component.y - 1, component.getWidth() + 4, 
        component.getPreferredHeight() + 2);
      
      // White top and left lines, with gray and then black bottom and right lines, give the button
      // its raised edge.
      g.setColor(16777215);
      g.drawLine(component.x - 2, component.y, component.x + component.getWidth() + 2, component.y);
      g.drawLine(component.x - 2, component.y - 1, component.x - 2, 
        component.y + component.getPreferredHeight() + 3);
      
      g.setColor(13421772);
      g.drawLine(component.x - 2, component.y + component.getPreferredHeight(), 
        component.x + component.getWidth() + 3, component.y + component.getPreferredHeight());
      
      g.drawLine(component.x + component.getWidth() + 2, component.y, component.x + component.getWidth() + 2, 
        component.y + component.getPreferredHeight());
      
      g.drawLine(component.x - 3, component.y - 1, component.x - 3, 
        component.y + component.getPreferredHeight() + 1);
      
      g.setColor(0);
      g.drawLine(component.x - 2, component.y + component.getPreferredHeight() + 1, 
        component.x + component.getWidth() + 3, component.y + component.getPreferredHeight() + 1);
      
      g.drawLine(component.x + component.getWidth() + 3, component.y, 
        component.x + component.getWidth() + 3, component.y + component.getPreferredHeight() + 1);
      
      g.drawString("Visit", component.x, component.y, Graphics.TOP | Graphics.LEFT);
      
      // Focus is shown as a dotted rectangle over the component, and the stroke is set back to
      // solid afterwards.
      if (focused) {
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawRect(component.x, component.y, 
          component.getWidth(), component.getPreferredHeight());
        
        g.setStrokeStyle(Graphics.SOLID);
      }
      g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
    }
  }
}
