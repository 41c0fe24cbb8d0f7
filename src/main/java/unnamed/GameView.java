/*
 * A full-screen MIDP canvas that runs one frame-loop thread and passes updates, draws and key
 * events to the current GameCanvas scene. It also has static helpers for media players, big-endian
 * ints and record stores. create builds the single instance, shows it and starts run. run updates,
 * repaints and sleeps out the rest of frameDelay until requestExit sets quit, then clears the
 * scene and may destroy the MIDlet. setScene gates updating and painting through running, and key
 * codes are mapped through keyMap, read from /keymap.bin, into bits of keyState.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameView extends Canvas implements Runnable
{
	public static GameView instance;
  
	private boolean destroyOnExit;
	private boolean quit;
	public boolean paused;
	private MIDlet midlet;
	public Thread thread;
	public boolean visible;
	public long frameDelay;
  public GameCanvas scene;
  private boolean sceneLoaded;
	public short keyState;
	public short[] keyMap;
	private boolean running;
  
	private Image backBuffer;
  private Graphics backGraphics;
  
  
  private GameView( MIDlet m )
	{    
    midlet = m;
		destroyOnExit = true;
		quit = false;
		this.paused = false;
    visible = true;
    keyState = 0;
    // 1000 / 15 is 66 ms, about 15 frames per second; run sleeps only the part of this budget a
    // frame leaves unused.
    frameDelay = 1000 / 15;
		setFullScreenMode( true );
		short firstByte;
		// Entries 0 to 14 each own one bit of keyState; entries 15 to 18 are combined keys that
		// set two bits.
		keyMap = new short[19];
    
		DataInputStream input = new DataInputStream( getClass().getResourceAsStream("/keymap.bin") );
    
		try
		{
			// a leading -1 marks a keymap stored as shorts, otherwise as bytes
			if ( (firstByte = input.readByte()) == -1 )
			{
				input.readByte(); // ignored byte
				// In the short format, 19 big-endian shorts follow the marker and the skipped
				// byte.
				for ( int i = 0; i < 19; i++ ) keyMap[i] = input.readShort();
			}
			else
			{
				// In the byte format, the byte already read is entry 0, so only 18 more are read;
				// readByte is signed, so each entry ranges from -128 to 127.
				keyMap[0] = firstByte;
				for ( int i = 1; i < 19; i++ ) keyMap[i] = input.readByte();
			}
				
			input.close();
		} catch ( IOException e ) { }
		running = false;
	}
	
	public static GameView create(MIDlet m)
	{
		instance = new GameView(m);
		Display.getDisplay( m ).setCurrent( instance );
		instance.thread = new Thread( instance );
		instance.thread.start();
		return instance;
	}
  
  public final void paint( Graphics g )
	{
    // running is false while setScene swaps scenes, so no draw reaches a half-set scene.
    if ( !running ) return;
    
    if ( visible && scene != null )
      if ( isDoubleBuffered() ) scene.draw( g );
      else
      {
        // Without platform double buffering, the scene draws into an off-screen image the size of
        // the canvas, created on first use, which is then copied in a single drawImage.
        if ( backBuffer == null )
        {
          backBuffer = Image.createImage( getWidth(), getHeight() );
          backGraphics = backBuffer.getGraphics();
        }
        scene.draw( backGraphics );
        g.drawImage( backBuffer, 0, 0, 0 );
      }
	}
	
  
	public final void run()
	{		
    while ( !quit )
    {
      // While hidden, the loop neither updates nor repaints and only polls every 1 ms.
      if ( visible )
      {
        long ms = System.currentTimeMillis();
        // scene is read once: setScene on another thread may clear it between a check and the call.
        GameCanvas current = scene;
        if ( !paused && current != null && running ) current.update();
        repaint();
        // serviceRepaints waits for paint to finish, so the measured frame time includes drawing.
        serviceRepaints();
        // For example, a 20 ms frame with frameDelay 66 sleeps 46 ms; a frame over budget does not
        // sleep.
        if ( (ms = System.currentTimeMillis() - ms) < frameDelay )
          try { Thread.sleep( frameDelay - ms ); } catch ( InterruptedException e ) { }
      } else
        try { Thread.sleep( 1 ); } catch ( InterruptedException e ) { }
    }
		// The scene is released through setScene and instance is cleared, so create can build a
		// fresh view afterwards.
		paused = quit = false;
		setScene( null );
		instance = null;
		if ( destroyOnExit ) midlet.notifyDestroyed();
	}
	
	/**
	 * Only sets flags; the loop thread shuts down after finishing its current frame.
	 */
	public final synchronized void requestExit( boolean destroyOnExit )
	{
		this.destroyOnExit = destroyOnExit;
		quit = true;
	}
	
	public final synchronized void setScene( GameCanvas s )
	{
		running = false;
		if ( scene != null )
		{
			// Only a scene that setScene loaded itself is unloaded here; a preloaded one is not.
			if ( !sceneLoaded ) scene.unload();
			scene = null;
		}
		if ( s != null )
		{
			sceneLoaded = s.preloaded;
			if ( !sceneLoaded ) s.load();
			// A scene not ready after loading is dropped, leaving scene null and running false, so
			// nothing updates or draws.
			if ( s.isReady() )
      {
        // A scene set while the view is hidden starts inactive, and showNotify activates it.
        if ( !visible ) s.setActive( false );
        scene = s;
        running = true;
      }
		}
	}
	
	public final void keyPressed( int key )
	{
		// The four combined entries are tried only when no single key matched: 0x0005 is bits 0
		// and 2, 0x0009 bits 0 and 3, 0x0006 bits 1 and 2, and 0x000a bits 1 and 3.
		boolean done = false;
		// Scanning runs from 14 down, so if a code appears twice, the higher index wins.
		for ( short i = 14; i >=0; --i )
			if ( key == keyMap[i] )
			{
				keyState |= 1 << i;
				done = true;
				break;
			}
		
		// combined keys set two bits at once
		if ( !done )
			if ( key == keyMap[15] ) keyState |= 0x0005;
			else if ( key == keyMap[16] ) keyState |= 0x0009;
			else if ( key == keyMap[17] ) keyState |= 0x0006;
			else if ( key == keyMap[18] ) keyState |= 0x000a;
		
    // The scene gets the raw code even when it matched no mapping.
    if ( visible && scene != null )
      scene.handleKey( key );
	}

	public final void keyReleased(int key)
	{
		boolean done = false;
		for ( short i = 14; i >=0; --i )
			if ( key == keyMap[i] )
			{
				// Releasing a combined key clears both of its bits, even if one of them is still
				// held by its own single key.
				keyState &= ~(1 << i);
				done = true;
				break;
			}
		
		// combined keys clear two bits at once
		if ( !done )
			if ( key == keyMap[15] ) keyState &= ~0x0005;
			else if ( key == keyMap[16] ) keyState &= ~0x0009;
			else if ( key == keyMap[17] ) keyState &= ~0x0006;
			else if ( key == keyMap[18] ) keyState &= ~0x000a;
	}
  
  public final void hideNotify()
  {
    visible = false;
    // showNotify clears paused only when no scene is set; with a scene, paused stays set.
    paused = true;
    if ( scene != null )
      scene.setActive( false );
  }
  
  public final void showNotify()
  {
    visible = true;
    if ( scene != null )
      scene.setActive( true );
    else
      paused = false;
  }

  /**
   * Returns null when the resource is missing or creation throws; the helpers below do nothing
   * when given null.
   */
  private Object createPlayer( String src, String type )
  {
    Player player = null;
    
    try
    {
      InputStream is = getClass().getResourceAsStream( src );
      if ( is != null ) player = Manager.createPlayer( is, type );
    }
    catch( Exception e ) { }
    
    return player;
  }

  private static void closePlayer( Object player )
  {
    if ( player != null ) ((Player)player).close();
  }

  private static void startPlayer( Object player, int loopCount )
  {
    if ( player == null ) return;

    Player p = (Player)player;

    // A player that is already started is left as it is rather than restarted.
    if ( p.getState() != Player.STARTED )
      try
      {
        p.setLoopCount( loopCount );
        p.prefetch();
        p.start();
      }
      catch( Exception e ) { }
  }

  private static void stopPlayer( Object player )
  {
    if ( player != null )
      try
      {
        ((Player)player).stop();
        ((Player)player).deallocate();
      }
      catch( Exception e ) { }
  }

  public final Object loadPlayer( String src, String type )
  {
    return createPlayer( src, type );
  }

  public final void releasePlayer( Object p )
  {
    closePlayer( p );
  }

  public final void startPlayerLoop( Object player, int loopCount, int offset )
  {
    startPlayer( player, loopCount );
  }

  public final void deallocatePlayer( Object p )
  {
    stopPlayer( p );
  }

  /**
   * Big-endian order: 0x01020304 becomes bytes 01 02 03 04 from offset onward.
   */
  public static void writeInt( int value, byte[] dest, int offset )
	{
		dest[ offset ] = (byte)( value >>> 24 );
		dest[ offset + 1 ] = (byte)( value >>> 16 );
		dest[ offset + 2 ] = (byte)( value >>> 8 );
		dest[ offset + 3 ] = (byte)( value );
	}

	public static int readInt( byte[] a, int off )
	{
		// Masking with 0xFF stops sign extension, so byte 0x80 counts as 128, not -128.
		return (a[off] & 0xFF) << 24 | (a[off+1] & 0xFF) << 16 | (a[off+2] & 0xFF) << 8 | (a[off+3] & 0xFF);
  }
  
  /**
   * Record i is read from ID i+1; returns null if the store cannot be opened, and a later failure
   * leaves the rest of the array null.
   */
  public static byte[][] readRecords( String recordStore )
  {
    RecordStore rs = null;
    int numRecords;
    byte[][] records = null;
    try
    {
      rs = RecordStore.openRecordStore( recordStore, false );
      numRecords = rs.getNumRecords();
			records = new byte[ numRecords ][];
      for ( int i = 0; i < numRecords; i++ )
        records[ i ] = rs.getRecord( i + 1 );
    }
    catch ( Exception e ) { }
    finally
    {
      try { if ( rs != null ) rs.closeRecordStore(); } catch ( Exception e ) { }
    }
    return records;
  }
  
  public static void writeRecords( String recordStore, byte[][] records )
  {
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore( recordStore, true );
			
      // Entry i goes to ID i+1, added when the store has fewer records and overwritten otherwise;
      // records past records.length are kept.
      for ( int i = 0; i < records.length; i++ )
				if ( rs.getNumRecords() < i + 1 ) rs.addRecord( records[ i ], 0, records[ i ].length );
				else rs.setRecord( i + 1, records[ i ], 0, records[ i ].length );
    }
    catch ( Exception e ) { }
    finally
    {
      try { if ( rs != null ) rs.closeRecordStore(); } catch ( Exception e ) { }
    }
  }
	
	public static final void readFully( InputStream in, byte[] buffer, int offset, int length ) throws IOException
	{ 
		int read;
		// read may return fewer bytes than requested, so the loop continues; end of stream before
		// length bytes throws EOFException.
		while ( length > 0 )
		{
			read = in.read( buffer, offset, length );
			if ( read < 0 ) throw new EOFException();
			offset += read;
			length -= read;
		}
	}
}
