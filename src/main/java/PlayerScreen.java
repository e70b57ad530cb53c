/*
 * Plays audio or video from a stream through the Mobile Media API player and, on request, a form
 * with a time label, an optional video item, a volume gauge and Quit/Broadcast/Suspended commands.
 * open creates the player and prepare realizes and prefetches it and builds the form. Commands and
 * player events then drive play, stop and close. A STARTED event starts a timer that refreshes the
 * time label; stop, end, close or start events cancel it. close releases the player and drops
 * every reference.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class PlayerScreen implements CommandListener, PlayerListener, ItemStateListener 
{

   private Player player = null;
   /**
    * Level on the 0–100 scale passed to VolumeControl.setLevel; the gauge's 0–10 value is
    * multiplied by 10 to produce it.
    */
   private int volume = 100; 
   private Form form;
   private VolumeControl volumeControl;
   private VideoControl videoControl;
   private Gauge gauge;
   private Item videoItem;
   private Display display;
   private Displayable previous;
   private StringItem timeItem = new StringItem( "", "" );
   /**
    * Microseconds, as returned by Player.getDuration.
    */
   private long duration;
   private Command playCommand = new Command( "Broadcast", Command.OK, 1 );
   private Command pauseCommand = new Command( "Suspended", Command.OK, 2 );
   private Command quitCommand = new Command( "Quit", Command.CANCEL, 1 );
   private Timer timer = null;
   private TimerTask task = null;
   /**
    * Period in milliseconds between time-label refreshes while playing.
    */
   private int updateInterval = 50;
   private boolean showControls;


   public PlayerScreen( Display display, Object previousScreen ) 
   {
      this.display = display;
      this.previous = (Displayable)previousScreen;
   }

 

   /**
    * The format string is the content type handed to Manager.createPlayer; a type starting with
    * "video" also requests a video item. Media or I/O errors make this return false.
    */
   public final boolean open( InputStream stream, String format, boolean withControls ) 
   {
      boolean completed = false;
      try 
      {
         player = Manager.createPlayer( stream, format );
         completed = prepare( format.startsWith( "video" ), withControls );
      
      } 
      catch( MediaException error ) 
      { 
      }
      catch( IOException error ) 
      { }
      return completed; 
   }


 

   public final boolean prepare( boolean video, boolean withControls ) 
   {     
      if (player == null )
      {
         return false;
      }
      boolean completed = false;
      showControls = withControls;
      try 
      {
         // deallocate first, so a player already prefetched by an earlier prepare call drops back
         // before being realized and prefetched again.
         player.deallocate();
         player.realize();
         player.prefetch();
         player.addPlayerListener( this );
         Control[] controls;
         // Every VolumeControl found is set to the current volume, and the last one is kept for
         // later gauge changes.
         if( ( controls = player.getControls() ) != null ) 
         {
            for( int index = 0; index < controls.length; index++ ) 
            {
               if( controls[index] instanceof VolumeControl ) 
               { 
                  volumeControl = (VolumeControl)controls[index];
                  volumeControl.setLevel( volume );
               }
            }
         }
         if( withControls ) 
         {
            form = new Form( "" );
            form.setCommandListener( this );
            form.addCommand( quitCommand );
            form.addCommand( playCommand );
            duration = player.getDuration();
            timeItem.setText( formatTime( duration ) );
            form.append( timeItem );
            form.setItemStateListener( this );
            // The video item is added only for video content whose player exposes a VideoControl;
            // USE_GUI_PRIMITIVE returns it as an Item that can be appended to the form.
            if( ( video ) && ( ( videoControl = (VideoControl)player.getControl(  "VideoControl" ) ) != null ) ) 
            {
               videoItem = (Item)videoControl.initDisplayMode( VideoControl.USE_GUI_PRIMITIVE, null );
               if( videoItem != null ) 
                  form.append( videoItem );
            }
            gauge = new Gauge( "Noise", true, 10, 0 );
            gauge.setValue( volume );
            gauge.setLayout( Item.LAYOUT_LEFT );
            form.append( gauge );
            display.setCurrent( form );
         }
         completed = true;
      } 
      catch( Exception error ) 
      { 
         error.printStackTrace();
         close();
      }
      
      return completed; 
   }

 

   /**
    * Pads with '0' on the left (prepend) or on the right until the text reaches count characters;
    * longer numbers are left as they are. For example, 7 with count 2 and prepend gives "07".
    */
   private String padNumber( long number, int count, boolean prepend ) 
   {
      StringBuffer buffer = new StringBuffer( String.valueOf( number ) );
      if( prepend) 
      {
         while( buffer.length() < count )
         {
            buffer.insert( 0, '0' );
         }
      } 
      else 
      {
         while( buffer.length() < count )
         {
            buffer.append( '0' );
         }
      }
      return buffer.toString();
   }


 

   /**
    * Produces minutes:seconds.tenths. For example, 83,400,000 µs gives value 834, minutes 1,
    * seconds 23 and tenths 4, so "01:23.4". Minutes are not capped at two digits.
    */
   private String formatTime( long microseconds) 
   {
      // tenths of a second
      long value = microseconds / 100000L;
      return new StringBuffer().append( padNumber( value / 10 / 60, 2, true ) ).append( ":" ).append( padNumber( value / 10 % 60, 2, true ) ).append( "." ).append( String.valueOf( value % 10 ) ).toString();
   }
   public final void play() 
   {
      if( player != null ) 
      {
         try 
         {
            player.start();
         } 
         catch( MediaException error ) 
         {
            close();
         }
      }
   }


 

   /**
    * Stops before closing and then clears every field, so later play or prepare calls see a null
    * player and do nothing.
    */
   public final void close() 
   {
      stop();
      if( player != null )
      {
         try 
         {
            player.close();
         } 
         catch( Exception error )
         {   }
      }
      player = null;
      volumeControl = null;
      if( timer != null )
         timer.cancel();
      timer = null;
      form = null;
      task = null;
      videoControl = null;
      videoItem = null;
      
      System.gc();
   }


   /**
    * Quit puts the previous screen back before releasing the player.
    */
   public final void commandAction( Command command, Displayable screen ) 
   {
      if( command == playCommand )
      {
         play();
      }
      if( command == quitCommand ) 
      {
         display.setCurrent( previous );
         close();
      }
      if( command ==  pauseCommand )
      {
         stop();
      }
   }


   
   
   /**
    * The cancel step runs before the STARTED branch creates a new timer, so a repeated STARTED
    * never leaves an earlier timer running.
    */
   public final void playerUpdate( Player producer, String event, Object value ) 
   {
      if( ( event.equals( PlayerListener.CLOSED ) || event.equals( PlayerListener.END_OF_MEDIA ) || event.equals( PlayerListener.STARTED ) || event.equals( PlayerListener.STOPPED ) ) && ( task != null ) ) 
      {
         task.cancel();
         task = null;
         timer.cancel();
         timer = null;
      }
      // When playback stops or ends, the Suspended command is swapped back for Broadcast.
      if( ( event.equals( PlayerListener.END_OF_MEDIA ) ||  event.equals( PlayerListener.STOPPED ) ) && showControls && form != null ) 
      {
         form.removeCommand( pauseCommand );
         form.addCommand( playCommand );
      }
      if( event.equals( PlayerListener.STARTED ) && showControls ) 
      {
         task = new TimerTask() 
         {
            public void run()
            {
               tick( PlayerScreen.this );
            }
         };
         timer = new Timer();
         timer.scheduleAtFixedRate( task, 0L, updateInterval );
         form.addCommand( pauseCommand );
         form.removeCommand( playCommand );
      }
      // Without controls there is no Quit command, so the player releases itself once the media
      // ends.
      if( event.equals( PlayerListener.END_OF_MEDIA ) && !showControls )
      {
         close();
      }
      System.gc();
   }


   /**
    * Called from the timer task's run, on the timer thread.
    */
   public static final void tick( PlayerScreen screen )
   {screen.updateTime();}

   
   private void stop() 
   {
      if( player != null ) 
      {
         try 
         {
            player.stop();

         } 
         catch( Exception error )
         {  }
      }
   }


   private void updateTime() 
   {
      // The label shows the total duration, then "-.-", then the current media position.
      timeItem.setText( new StringBuffer().append( formatTime( player.getDuration() ) ).append( "-.-" ).append( formatTime( player.getMediaTime() ) ).toString() );
   }

 

   /**
    * Gauge steps 0–10 map to volume 0–100; step 7 sets level 70.
    */
   public final void itemStateChanged( Item item )
   {
      if( item == gauge ) 
      {
         volume = gauge.getValue() * 10;
         if( volumeControl != null )
            volumeControl.setLevel( volume );
      }
   }
   

	/**
	 * Lists every content type the platform supports, each followed by a comma, trailing one
	 * included; returns an empty string when none are reported or the query throws.
	 */
	public static final String getContentTypes() {
		StringBuffer mimetypes = new StringBuffer();
		try {
			String[] types = Manager.getSupportedContentTypes(null);
			if (types != null) {
				for (int i = 0; i < types.length; i++) {
					mimetypes.append(types[i]);
					mimetypes.append(",");
				}
			}
		} catch (Exception e) {
		}
		return mimetypes.toString();
	}

  
}
