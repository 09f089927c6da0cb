/*
 * Runs a MIDP game: a Canvas whose own thread calls the current GameSection's doFrame, repaints
 * and sleeps to hold a fixed frame time, while the event thread turns raw key codes into bit flags
 * in keyStatus and forwards them to the section. createInstance must be called first; it builds
 * the singleton, makes it the current display and starts the loop. setGameSection and the frame
 * step share the object's monitor, so a section is never swapped during doFrame. The rest are
 * helpers for Player-based sound, big-endian ints, RecordStore saves and resource loading.
 */
package com.privedor.game;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Kernel
	extends Canvas
	implements Runnable
{
	/**
	 * Set by createInstance and cleared to null when run ends.
	 */
	public static Kernel instance;
	public Thread thread;
	private MIDlet midlet;
	private boolean destroyOnExit;
	/**
	 * Written by stop on another thread and polled by the loop, hence volatile.
	 */
	private volatile boolean stopRequested;

	public boolean bPause;
	public boolean bVisible;

	/**
	 * Indexed by the K_ constants 0 to 18; each byte is compared with the raw key code, so only
	 * codes from -128 to 127 can match. It is null if the resource is absent.
	 */
	public byte[] keyMap;
	//Game Action codes
	public static final byte K_UP = 0;
	public static final byte K_DOWN = 1;
	public static final byte K_LEFT = 2;
	public static final byte K_RIGHT = 3;
	public static final byte K_A = 4;
	public static final byte K_B = 5;
	public static final byte K_C = 6;
	public static final byte K_D = 7;

	public static final byte K_CUP = 8;
	public static final byte K_CDOWN = 9;
	public static final byte K_CLEFT = 10;
	public static final byte K_CRIGHT = 11;

	public static final byte K_CFIRE = 12;

	public static final byte K_SK_LEFT = 13;
	public static final byte K_SK_RIGHT = 14;

	public static final byte K_OK = K_SK_LEFT;
	public static final byte K_CANCEL = K_SK_RIGHT;

	//Diagonal Keys treated as two.
	public static final byte K_UP_LEFT = 15;
	public static final byte K_UP_RIGHT = 16;
	public static final byte K_DOWN_LEFT = 17;
	public static final byte K_DOWN_RIGHT = 18;

	/**
	 * Bit i is set while action i is held; only bits 0 to 14 are used, since diagonal entries set
	 * two direction bits.
	 */
	public short keyStatus;

	public static final byte SND_LOOP = 0x01;

	/**
	 * Minimum milliseconds per frame; 66 gives about 15 frames per second.
	 */
	public long frameTicks;

	public GameSection gameSection;
	private Image backBuffer;
	private Graphics backBufferGraphics;
	/**
	 * Whether the current section had its resources loaded before it was installed, so replacing
	 * it leaves them loaded.
	 */
	private boolean resourcesPreloaded;

	private Kernel(MIDlet midlet)
	{
		this.midlet = midlet;
		destroyOnExit = true;
		stopRequested = false;
		bPause = false;
		bVisible = true;
		keyStatus = 0;
		frameTicks = 66; //1000/15fps
		super.setFullScreenMode(true);

		keyMap = loadResource("/keymap.bin");
	}

	public static Kernel createInstance(MIDlet midlet)
	{
		instance = new Kernel(midlet);
		Display.getDisplay(instance.midlet).setCurrent(instance);
		instance.thread = new Thread(instance);
		instance.thread.start();

		return instance;
	}

	/**
	 * On a double-buffered canvas the section draws directly; otherwise it draws into an
	 * off-screen image the size of the canvas, created on the first paint, which is then copied to
	 * the screen.
	 */
	public void paint(Graphics g)
	{
	    if (bVisible && gameSection != null)
	    {
	    	if (super.isDoubleBuffered())
	    	{
	    		gameSection.paint(g);
	    		return;
	    	}

	    	//if the current system has no double buffering, we create
	    	//an off-screen buffer and draw there.
	    	if (backBuffer == null)
    		{
    			backBuffer = Image.createImage(super.getWidth(), super.getHeight());
    			backBufferGraphics = backBuffer.getGraphics();
    		}
	    	gameSection.paint(backBufferGraphics);
	    	g.drawImage(backBuffer, 0, 0, 0);
	    }
	}

	public void run()
	{
		long n = 0;
		long last = 0;

		while (!stopRequested)
		{
			// While hidden, no frames or repaints run; the loop only sleeps 1 ms per pass.
			if (!bVisible)
			{
				try{Thread.sleep(1);} catch (InterruptedException e){}
				continue;
			}

			n  = System.currentTimeMillis();

			// Held for the frame, so a section that a key switches on the event thread is not
			// dropped between the check and the call.
			synchronized (this)
			{
				if (!bPause && gameSection != null)
					gameSection.doFrame();
			}
			// serviceRepaints blocks until paint finishes, so drawing time is counted in the
			// frame's time.
			super.repaint();
			super.serviceRepaints();

			// The frame sleeps only for what is left: with a 40 ms frame and frameTicks 66 it
			// sleeps 26 ms; a frame longer than 66 ms gets no sleep.
			if ((last = System.currentTimeMillis() - n) < frameTicks)
				try{Thread.sleep(frameTicks - last);} catch (InterruptedException e){}
		}

		// Reached after stop; the current section is ended and freed before the MIDlet is
		// destroyed.
		bPause = false;
		stopRequested = false;
		setGameSection(null);
		instance = null;
		if (destroyOnExit)
			midlet.notifyDestroyed();
	}

	/**
	 * Only sets flags; the loop ends after the frame in progress.
	 */
	public final synchronized void stop(boolean destroyOnExit)
	{
		this.destroyOnExit = destroyOnExit;
		stopRequested = true;
	}


	public final synchronized void stop()
	{
		stop(true);
	}

	/**
	 * Ends the old section and frees its resources unless they were loaded before it was set, then
	 * loads resources for the new one if needed. The new section is installed only when
	 * initSection returns true; otherwise gameSection stays null.
	 */
	public synchronized void setGameSection(GameSection gs)
	{
		if (gameSection != null)
		{
			gameSection.endSection();
			if (!resourcesPreloaded)
				gameSection.freeResources();
			gameSection = null;
		}
		if (gs != null)
		{
			resourcesPreloaded = gs.resourcesLoaded;
			if (!resourcesPreloaded)
				gs.loadResources();
			if (gs.initSection())
			{
				// A section set while the canvas is hidden is told so at once.
				if (!bVisible)
					gs.show(false);
				gameSection = gs;
			}
		}
	}

	public void keyPressed(int code)
	{
		boolean keyPressed = false;

		// Searches from K_SK_RIGHT down to 0 and stops at the first match, so if two entries share
		// a code the higher index wins.
		for (int i = K_SK_RIGHT; i >= 0; i--)
			if (code == keyMap[i])
			{
				keyStatus |= (1 << i);
				keyPressed = true;
				break;
			}

		// Diagonals are tried only when no single key matched; for example, the up-left code sets
		// bits 0 and 2, making keyStatus 5.
		if (!keyPressed)
		if (code == keyMap[K_UP_LEFT])
			keyStatus |= ((1 << K_UP) | (1 << K_LEFT));
		else
			if (code == keyMap[K_UP_RIGHT])
				keyStatus |= ((1 << K_UP) | (1 << K_RIGHT));
			else
				if (code == keyMap[K_DOWN_LEFT])
					keyStatus |= ((1 << K_DOWN) | (1 << K_LEFT));
				else
					if (code == keyMap[K_DOWN_RIGHT])
						keyStatus |= ((1 << K_DOWN) | (1 << K_RIGHT));

		// The section receives the raw code after keyStatus is updated, and only while the canvas
		// is visible.
		if (bVisible && gameSection != null)
		{
			gameSection.keyPressed(code);
		}
	}

	public void keyReleased(int code)
	{
		boolean keyPressed = false;

		for (int i = K_SK_RIGHT; i >= 0; i--)
			if (code == keyMap[i])
			{
				keyStatus &= ~(1 << i);
				keyPressed = true;
				break;
			}

		// Releasing a diagonal clears both direction bits, even if a single direction key is still
		// held.
		if (!keyPressed)
		if (code == keyMap[K_UP_LEFT])
			keyStatus &= ~((1 << K_UP) | (1 << K_LEFT));
		else
			if (code == keyMap[K_UP_RIGHT])
				keyStatus &= ~((1 << K_UP) | (1 << K_RIGHT));
			else
				if (code == keyMap[K_DOWN_LEFT])
					keyStatus &= ~((1 << K_DOWN) | (1 << K_LEFT));
				else
					if (code == keyMap[K_DOWN_RIGHT])
						keyStatus &= ~((1 << K_DOWN) | (1 << K_RIGHT));

		if (bVisible && gameSection != null)
			gameSection.keyReleased(code);
	}

    /**
     * Takes a K_ action constant from 0 to 14, not a raw key code.
     */
    public final boolean getKeyPressedStatus(int keyCode)
    {
    	if ((keyStatus & (1 << keyCode)) != 0)
     		return true;
    	return false;
    }

    public final void setKeyPressedStatus(int keyCode, boolean pressed)
    {
    	if (pressed)
    		keyStatus |= (1 << keyCode);
    	else
    		keyStatus &= ~((1 << keyCode));
    }

	public synchronized void pause(boolean p)
	{
		bPause = p;
	}

	/**
	 * Hiding always pauses; showNotify lifts the pause by itself only when there is no section, so
	 * with a section the pause stays until pause(false) is called.
	 */
	public void hideNotify()
	{
		bVisible = false;
		bPause = true;
		if (gameSection != null)
			gameSection.show(bVisible);
	}

	public void showNotify()
	{
		bVisible = true;
		if (gameSection != null)
			gameSection.show(bVisible);
		else
			bPause = false;
	}

	/**
	 * Returns an unstarted Player as an Object, or null when the resource is absent or the player
	 * cannot be created.
	 */
	public Object openSound(String fname, String mediaFormat)
	{
		InputStream is = null;
		Object s = null;
		try
		{
			if ((is = getClass().getResourceAsStream(fname)) != null)
				s = Manager.createPlayer(is, mediaFormat);
		}
		catch (Exception ioe)
		{
			// A player that was made owns the stream; one that failed leaves it to close here.
			try {is.close();} catch (Exception e) {}
		}

		return s;
	}

	public void closeSound(Object sound)
	{
		if (sound == null)
			return;

		((Player)sound).deallocate();
		((Player)sound).close();
	}

	/**
	 * A loop count of -1 makes the Player repeat indefinitely; prefetch then start begins
	 * playback, and any media error is ignored.
	 */
	public void playSound(Object sound, int flags)
	{
		if (sound == null)
			return;

		try
		{
			if ((flags & SND_LOOP) != 0)
				((Player)sound).setLoopCount(-1);

			((Player)sound).prefetch();
			((Player)sound).start();
		}
		catch (Exception ioe)
		{}
	}

	public void stopSound(Object sound)
	{
		if (sound == null)
			return;

		try
		{
			((Player)sound).stop();
		}
		catch (Exception ioe)
		{}

	}

	/**
	 * Music uses the same Player path as sounds.
	 */
	public Object openMusic(String fname, String mediaFormat)
	{
		return openSound(fname, mediaFormat);
	}

	public void closeMusic(Object music)
	{
		closeSound(music);
	}

	public void playMusic(Object music, int flags)
	{
		playSound(music, flags);
	}

	public void stopMusic(Object music)
	{
		stopSound(music);
	}

	public void playTone(int note, int duration, int volume)
	{
		try{Manager.playTone(note, duration,volume);}catch (MediaException e){}
	}

	public void vibrate(int time)
	{
		Display.getDisplay(midlet).vibrate(time);
	}

	/**
	 * Stores the int big-endian: 0x01020304 becomes bytes 01 02 03 04 from ofs.
	 */
	public static void writeInt(int val, byte[] buf, int ofs)
  	{
    	buf[ofs + 0] = (byte)(val >>> 24);
    	buf[ofs + 1] = (byte)(val >>> 16);
    	buf[ofs + 2] = (byte)(val >>> 8);
    	buf[ofs + 3] = (byte)val;
  	}

  	public static int readInt(byte[] buf, int ofs)
  	{
    	// Masking with 0xFF stops sign extension; without it, a byte 0xFF would become -1 and set
    	// all the upper bits.
    	return 	((buf[ofs + 0] & 0xFF) << 24) 	|
    			((buf[ofs + 1] & 0xFF) << 16) 	|
    			((buf[ofs + 2] & 0xFF) << 8) 	|
    			((buf[ofs + 3] & 0xFF));
  	}

  	/**
  	 * Reads records 1 to n into indices 0 to n-1. Returns null when the store does not exist; if a
  	 * read fails midway, later entries stay null.
  	 */
  	public static byte[][] loadRMS(String storeName, int rmsGroups)
  	{
  		byte[][] rms = null;
  		RecordStore rs = null;
  		try
  		{
  			rs = RecordStore.openRecordStore(storeName, false);


  			rms = new byte[rs.getNumRecords()][];
  			for (int i = 0; i < rms.length; i++)
  				rms[i] = rs.getRecord(i + 1);
  		}
  		catch (Exception e)
  		{}
  		try {rs.closeRecordStore();} catch (Exception e) {}
  		return rms;
  	}

  	public static void saveRMS(String storeName, byte[][] records, int rmsGroups)
  	{
  		RecordStore rs = null;
  		try
  		{
  			rs = RecordStore.openRecordStore(storeName, true);

  			// Entry i goes to record id i+1, added when the store has fewer records and
  			// overwritten otherwise.
  			for (int i = 0; i < records.length; i ++)
  			{
  				if (rs.getNumRecords() < i + 1)
					rs.addRecord(records[i], 0, records[i].length);
				else
					rs.setRecord(i + 1, records[i], 0, records[i].length);
  			}

  		}
  		catch (Exception e)
  		{
  			// A full store or a failed write is reported, not passed over as saved.
  			e.printStackTrace();
  		}
  		try {rs.closeRecordStore();} catch (Exception e) {}

  	}

  	/**
  	 * Loops because read may return fewer bytes than asked, and throws EOFException if the stream
  	 * ends before len bytes.
  	 */
  	public static final void readStreamData(InputStream is, byte[] b, int ofs, int len)
		throws IOException
	{
		while (len > 0)
		{
			int read = is.read(b, ofs, len);
			if (read < 0)
				throw new EOFException();
			ofs += read;
			len -= read;
		}
	}

  	/**
  	 * Returns null when the resource is missing; on a read error it returns the bytes read so far.
  	 */
  	public byte[] loadResource(String name)
	{
		InputStream is;
		byte[] buf = null;

		if ((is = getClass().getResourceAsStream(name)) != null)
		{
			try
			{
				int cbuf = 1024;
				byte tmp[] = new byte[cbuf];
				int c;
				int size;

				// Grows the buffer by each chunk until the end of the stream, as a read may return
				// fewer bytes than asked before the end.
				while ((c = is.read(tmp)) != -1)
				{
					size = (buf != null ? buf.length : 0);
					byte[] nbuf = new byte[size + c];
					if (buf != null)
						System.arraycopy(buf, 0, nbuf, 0, buf.length);
					System.arraycopy(tmp, 0, nbuf, size, c);

					buf = nbuf;
				}
			}
			catch (IOException e) {}
			try {is.close();} catch (IOException e) {}
		}
		return buf;
	}

	public Image loadImage(String name)
	{
		Image image = null;
		try {image = Image.createImage(name);} catch (IOException e) {}
		return image;
	}
}
