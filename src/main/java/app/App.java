/*
 * Starts the MIDlet and provides a line loader that the screens share. startApp builds the Kernel
 * and the three sections once, then hands control to the main menu, which switches among the
 * sections through Kernel.setGameSection. loadLines turns a resource or a string into an array of
 * lines. It breaks at newlines and, when a width is given, at the last space that keeps a line
 * within that many font pixels.
 */
package app;

import com.privedor.game.Kernel;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import talrovex.BitmapFont;

public class App extends MIDlet
{
	public static MainMenu mainMenu;
	public static TextScreen textScreen;
	public static Game game;
	public static boolean demo = false;
	public void startApp() throws MIDletStateChangeException
	{
		try
		{
			// startApp can run again after a pause, so this check keeps the sections and game
			// state from being rebuilt.
			if ( Kernel.instance == null )
			{
				Kernel.createInstance(this);
				// MainMenu.LOGO_init holds the logo for LOGO_TIME * (1000 / frameTicks) frames,
				// which is 2 * 16 = 32 with 60.
				Kernel.instance.frameTicks = 60;
				mainMenu = new MainMenu();
				textScreen = new TextScreen();
				game = new Game();
				game.leePartida();
				Kernel.instance.setGameSection(mainMenu);
			}
		}
		catch( Exception e ) { }
	}
	
	public void pauseApp() {}
	
	public void destroyApp( boolean unconditional )
		throws MIDletStateChangeException {}
	
	/**
	 * Returns null when text is null and the resource cannot be read. A non-null text is read
	 * instead of the resource. With width 0 and no font, it splits only at newlines, and the
	 * newline itself is never kept in a line.
	 */
	public static String[] loadLines( String resource, BitmapFont f, int width,
			String text )
	{
		InputStream is = null;
		if ( resource != null )
			is = Kernel.instance.getClass().getResourceAsStream(resource);
		DataInputStream dis = null;
		char c = ' ';
		char[] line = new char[256];
		int len = 0, pt = 0, ptLastToken = 0, lineWidth = 0, charWidth, textPos = 1;
		boolean flag = false, isUnicode = false;
		Vector v = new Vector();
		String[] ret = null;
		if ( is != null && text == null )
		{
			dis = new DataInputStream( is );
			int b;
			try
			{
				b = dis.readByte() & 0xff;
				// a leading 0xFE byte marks a file with two-byte chars
				if ( b == 0xfe )
				{
					dis.readByte();
					isUnicode = true;
					c = dis.readChar();
				}
				else
					c = (char)b;
			}
			catch ( Exception e ) {}
		}
		else if ( text != null )
			c = text.charAt(0);
		try
		{
			while ( true )
			{
				flag = true;
				if ( len == line.length )
				{
					// A line longer than the buffer doubles it, so no text is cut or lost.
					char[] longer = new char[len * 2];
					System.arraycopy( line, 0, longer, 0, len );
					line = longer;
				}
				line[len] = c;
				if ( c==' ' || c=='\n' )
					ptLastToken = len;
				if ( width != 0 )
					charWidth = f.getAdvance( c );
				else
					charWidth = 0;
				// Example with width 30 and 6-pixel chars: in "ab cde" the 'e' would reach 36, so
				// "ab" is emitted, "cd" is shifted to the front with lineWidth 12, and 'e' is read
				// again into the new line.
				if ( c == '\n' || lineWidth + charWidth > width )
				{
					if ( width != 0 && ptLastToken < len )
					{
						lineWidth=0;
						if ( ptLastToken > 0 )
						{
							v.addElement( new String(line,0,ptLastToken) );
							pt = 0;
							ptLastToken++;
							while ( ptLastToken < len )
							{
								line[pt] = line[ptLastToken];
								lineWidth += f.getAdvance( line[pt] );
								ptLastToken++;
								pt++;
							}
							len = pt;
						}
						else
						{
						v.addElement( new String(line,0,len) );
							len = 0;
						}
					}
					else
					{
						v.addElement( new String(line,0,ptLastToken) );
						len = 0;
						lineWidth=0;
					}
					ptLastToken = 0;
					// only a newline is consumed; an overflowing char starts the next line
					flag = c == '\n';
				}
				else
				{
					len++;
					lineWidth += charWidth;
				}
				if ( flag )
				{
					if ( text != null )
						c = text.charAt(textPos++);
					else if ( isUnicode )
						c = dis.readChar();
					else
						c = (char)(dis.readByte()&0xff);
				}
			}
		}
		catch ( EOFException eof )
		{
			// End of stream is the normal exit for a resource. A string ends when charAt runs past
			// its length, which lands in the next handler.
			v.addElement( new String(line,0,len) );
			ret = new String[v.size()];
			v.copyInto( ret );
		}
		catch ( Exception e )
		{
			if ( text != null )
			{
				v.addElement( new String(line,0,len) );
				ret = new String[v.size()];
				v.copyInto( ret );
			}
		}
		try { dis.close(); } catch (Exception e){}
		v.removeAllElements();
		return ret;
	}
	
}
