public final class Slot extends Component 
{

   public int size;

   private int limit;

   public int height3;




   public Slot( int x, int y, int w, int h, int depth ) 
   {
      super( x, y );
      size = depth;
      limit = w;
      height3 = h;
   }

   public final int getPreferredHeight()
   {return height3;}

   public final int getWidth() 
   {return limit;}



   public final void setHeight( int bottom ) 
   {

      if( bottom - y > 0 ) 
      {   
          height3 = bottom - y;
      }
   }


   public final void paint( OffsetGraphics graphics2, boolean main, int color ) 
   {
      int level = graphics2.getColor();
      graphics2.setColor( size );
      int cw = graphics2.getClipX();
      int ch = graphics2.getClipY();
      int cx = graphics2.getClipWidth();
      int cy = graphics2.getClipHeight();
      graphics2.setClip( x, y, limit, height3 );
      graphics2.fillRect( x, y, limit, height3 );
      graphics2.setColor( level );
      graphics2.setClip( cw, ch, cx, cy );
   }



   public final int getDepth()
   {return size;}



    public final void setWidth(int w)
    {   limit = w;    }



    public final String getText()
    {return "";}


}
