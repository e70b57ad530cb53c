/**
 * A plain filled rectangle placed at a position with its own colour, width and height. paint
 * narrows the clip to the slot's bounds, fills it, then restores the previous colour and clip, so
 * nothing outside the slot is touched. setHeight stretches the slot down to a given bottom
 * coordinate but ignores bottoms at or above its top.
 */
public final class Slot extends Component 
{

   public int color;

   private int width;

   public int height;




   public Slot( int x, int y, int w, int h, int color ) 
   {
      super( x, y );
      this.color = color;
      width = w;
      height = h;
   }

   public final int getPreferredHeight()
   {return height;}

   public final int getWidth() 
   {return width;}



   public final void setHeight( int bottom ) 
   {

      if( bottom - y > 0 ) 
      {   
          height = bottom - y;
      }
   }


   public final void paint( OffsetGraphics g, boolean selected, int bgColor ) 
   {
      int oldColor = g.getColor();
      g.setColor( color );
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip( x, y, width, height );
      g.fillRect( x, y, width, height );
      g.setColor( oldColor );
      g.setClip( clipX, clipY, clipWidth, clipHeight );
   }



   public final int getColor()
   {return color;}



    public final void setWidth(int w)
    {   width = w;    }



    public final String getText()
    {return "";}


}
