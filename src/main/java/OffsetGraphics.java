/*
 * Wraps a MIDP Graphics and adds a running translation to every coordinate passed to drawing and
 * clip calls. The clip getters subtract the offset again, so a clip that is read and then passed
 * back to setClip lands in the same place. Widths, heights and colors pass through unchanged. It
 * also draws two composite shapes, a raised panel and a triangle outline. A helper replaces a
 * color with the background's complement when the two are too close.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffsetGraphics
{
  public Graphics graphics;
  
  private int offsetX = 0;
  private int offsetY = 0;
  
  public OffsetGraphics(Graphics g)
  {
    graphics = g;
  }
  
  /**
   * Offsets add up across calls and are never reset here; translate(-dx, -dy) undoes a shift.
   */
  public final void translate(int distanceX, int distanceY)
  {
    offsetX += distanceX;
    offsetY += distanceY;
  }
  
  public final int getColor()
  {
    return graphics.getColor();
  }
  
  public final void setColor(int clr)
  {
    graphics.setColor(clr);
  }
  
  public final void setStrokeStyle(int style)
  {
    graphics.setStrokeStyle(style);
  }
  
  public final void setFont(Font font)
  {
    graphics.setFont(font);
  }
  
  /**
   * Returns the clip in this wrapper's coordinates, the inverse of what setClip adds.
   */
  public final int getClipX()
  {
    return graphics.getClipX() - offsetX;
  }
  
  public final int getClipY()
  {
    return graphics.getClipY() - offsetY;
  }
  
  public final int getClipWidth()
  {
    return graphics.getClipWidth();
  }
  
  public final int getClipHeight()
  {
    return graphics.getClipHeight();
  }
  
  public final void clipRect(int x, int y, int width, int height)
  {
    graphics.clipRect(x + offsetX, y + offsetY, width, height);
  }
  
  public final void setClip(int x, int y, int width, int height)
  {
    graphics.setClip(x + offsetX, y + offsetY, width, height);
  }
  
  public final void drawLine(int x1, int y1, int x2, int y2)
  {
    graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
  }
  
  public final void fillRect(int x, int y, int width, int height)
  {
    graphics.fillRect(x + offsetX, y + offsetY, width, height);
  }
  
  public final void drawRect(int x, int y, int width, int height)
  {
    graphics.drawRect(x + offsetX, y + offsetY, width, height);
  }
  
  public final void drawString(String str, int x, int y, int anchor)
  {
    graphics.drawString(str, x + offsetX, y + offsetY, anchor);
  }
  
  public final void drawImage(Image img, int x, int y, int anchor)
  {
    graphics.drawImage(img, x + offsetX, y + offsetY, anchor);
  }
  
  public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
  {
    graphics.fillTriangle(x1 + offsetX, y1 + offsetY, x2 + offsetX, 
      y2 + offsetY, x3 + offsetX, y3 + offsetY);
  }
  
  /**
   * Outlines the triangle (x,y), (xa,ya), (xb,yb) in black, then draws three lines beside it in
   * clr. With cornerStyle 1 the two sides move up and down by one pixel and the third side shifts
   * by direction along x. Otherwise the sides move one pixel right and left and the third side
   * shifts by direction along y.
   */
  public final void drawShadowedEdge(int x, int xa, int xb, int ya, int yb, 
    int y, int direction, int cornerStyle, int clr)
  {
    setStrokeStyle(Graphics.SOLID);
    
    setColor(0);
    drawLine(x, y, xa, ya);
    drawLine(x, y, xb, yb);
    drawLine(xb, yb, xa, ya);
    
    setColor(clr);
    if (cornerStyle == 1)
    {
      drawLine(x, y - 1, xa, ya - 1);
      drawLine(x, y + 1, xb, yb + 1);
      drawLine(xa - direction, ya - 1, xb - direction, yb + 1);
    }
    else
    {
      drawLine(x + 1, y, xa + 1, ya);
      drawLine(x - 1, y, xb - 1, yb);
      drawLine(xa + 1, ya + direction, xb - 1, yb + direction);
    }
  }
  
  /**
   * Replaces the current clip and does not restore it, so callers that need the old clip must save
   * it first. It fills the interior with the current color, draws a mid-gray (0x808080) border,
   * then a light gray (0xCCCCCC) line along the bottom and right edges.
   */
  public final void drawRaisedPanel(int x, int y, int width, int height)
  {
    setStrokeStyle(Graphics.SOLID);
    
    setClip(x - 1, y - 2, width + 6, height + 6);
    fillRect(x + 2, y + 2, width - 3, height - 3);
    
    setColor(8421504);
    drawRect(x, y, width, height);
    
    setColor(13421772);
    drawLine(x + 1, y + height, x + width - 1, y + height);
    drawLine(x + width, y + height, x + width, y);
  }
  
  public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
  {
    graphics.drawRoundRect(x + offsetX, y + offsetY, width, height, 
      arcWidth, arcHeight);
  }
  
  public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
  {
    graphics.fillRoundRect(x + offsetX, y + offsetY, width, height, 
      arcWidth, arcHeight);
  }
  
  /**
   * Returns refColor unless each of its RGB channels is within 49 of the same channel of bkgColor.
   * In that case it returns 0xFFFFFF minus bkgColor, the per-channel inverse. For example,
   * refColor 0 on a background of 0x101010 gives 0xEFEFEF.
   */
  public final int pickContrastingColor(int refColor, int bkgColor)
  {
    // With no Graphics, refColor is returned unchanged.
    if (graphics != null)
    {
      // Channels are read by setting each color on the Graphics, so the original color is put back
      // before the comparison.
      int origColor = graphics.getColor();
      graphics.setColor(bkgColor);
      
      int red1 = graphics.getRedComponent();
      int green1 = graphics.getGreenComponent();
      int blue1 = graphics.getBlueComponent();
      
      graphics.setColor(refColor);
      int red2 = graphics.getRedComponent();
      int green2 = graphics.getGreenComponent();
      int blue2 = graphics.getBlueComponent();
      
      graphics.setColor(origColor);
      if (((red1 - red2 < 50) && (red1 - red2 > -50)) && ((green1 - green2 < 50) && (green1 - green2 > -50)) && 
        ((blue1 - blue2 < 50) && (blue1 - blue2 > -50))) {
        return 16777215 - bkgColor;
      }
    }
    return refColor;
  }
}
