/*
 * Shows the help or credits text, chosen by mode, as lines scrolling up over a background drawn
 * once into an off-screen image. MainMenu sets mode before switching here, and initSection loads
 * and wraps the matching file through carga. Each paint draws the visible lines and moves scroll
 * by movimientoScroll. Fire or either soft key returns to the main menu.
 */
package app;

import com.privedor.game.GameSection;
import com.privedor.game.Kernel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import talrovex.BitmapFont;

public class TextScreen extends GameSection
{
	public static final byte MODE_HELP = 0;
	public static final byte MODE_CREDITS = 1;

	public byte mode;

	public Image fondo;
	public String[] cadenas;
	public byte [] keyMap;
	public short scroll;
	public short inicioY;
	public byte movimientoScroll;

	public short xClip, yClip, wClip, hClip;
	public short xText;
	public byte alin;

	public short yFondo;
	
	public final int wLine = 7;
	
	public boolean initSection()
	{
		keyMap = Kernel.instance.keyMap;
		carga( mode );
		return true;
	}
	
	public void loadResources()
	{
		super.loadResources();
		try
		{
			// The background is built once at screen size from four tinted quadrants split by
			// 7-pixel strips, so paint only has to copy it.
			fondo = Image.createImage(Kernel.instance.getWidth(),
					Kernel.instance.getHeight() );
			Graphics g = fondo.getGraphics();
			int mitadX = Kernel.instance.getWidth() >> 1,
				mitadY = Kernel.instance.getHeight() >> 1;
			g.setColor( 0x00deb8b8 );
			g.fillRect( 0, 0, mitadX, mitadY );
			g.setColor( 0x00ffb4b4 );
			g.fillRect( 0, 0, mitadX-wLine, mitadY-wLine );
			g.setColor( 0x00ccffcc );
			g.fillRect( mitadX, 0, mitadX, mitadY );
			g.setColor( 0x00b8ffb8 );
			g.fillRect( mitadX+wLine, 0, mitadX, mitadY-wLine );
			g.setColor( 0x00b8dcb8 );
			g.fillRect( mitadX, mitadY-wLine, mitadX, wLine );
			g.setColor( 0x00ccccff );
			g.fillRect( 0, mitadY, mitadX-wLine, wLine );
			g.setColor( 0x00c5bbcc );
			g.fillRect( mitadX-wLine, mitadY, wLine, mitadY );
			g.setColor( 0x00b4b4ff );
			g.fillRect( 0, mitadY+wLine, mitadX-wLine, mitadY );
			g.setColor( 0x00ffffcc );
			g.fillRect( mitadX, mitadY, mitadX, mitadY );
			g.setColor( 0x00ffffb4 );
			g.fillRect( mitadX+wLine, mitadY+wLine, mitadX, mitadY );
			// fondo has the screen height, so this is 0.
			yFondo = (short)((Kernel.instance.getHeight() - fondo.getHeight()) >> 1);
			
			System.gc();
		}
		catch ( Exception e ) {}
	}

	public void freeResources()
	{
		super.freeResources();
		try
		{
			fondo = null;
		}
		catch ( Exception e ) {}
		if (cadenas != null)
		{
			for (int i=0; i<cadenas.length; i++)
				cadenas[i] = null;
		}
		System.gc();
	}

	public void endSection()
	{
		try
		{
			for (byte i=0; i<cadenas.length; i++)
				cadenas[i] = null;
		}
		catch ( Exception e ) {}
	}
	
	public void keyPressed(int keyCode)
	{
		if ( keyCode == keyMap[Kernel.K_SK_LEFT] ||
			 keyCode == keyMap[Kernel.K_CFIRE] ||
			 keyCode == keyMap[Kernel.K_SK_RIGHT] )
			Kernel.instance.setGameSection( App.mainMenu );
	}

	public void doFrame()
	{
	}

	public void paint(Graphics g)
	{
		try {
		g.setClip( 0,0,Kernel.instance.getWidth(),Kernel.instance.getHeight() );
		int i, j;
		g.drawImage( fondo, (Kernel.instance.getWidth() - fondo.getWidth())>>1,
			yFondo, Graphics.TOP|Graphics.LEFT);
		
		i = scroll;
		// Recomputed each paint as the screen centre, so text is centred whatever setWindow set.
		xText = (short)(Kernel.instance.getWidth() >> 1);
		j = 0;
		// skip the lines that have already scrolled above the screen
		if ( scroll < 0 )
		{
			// Line j sits at scroll + j * incY. For example, scroll -30 and incY 14 give j = 2 at
			// y = -2, the first line still partly on screen.
			i = -((-scroll) % MainMenu.incY);
			j = (-scroll / MainMenu.incY);
		}
		for (int h=Kernel.instance.getHeight();i<h&&j<cadenas.length;
			 i+=MainMenu.incY,j++)
		{
			MainMenu.font.drawString( g,cadenas[j],xText,i,BitmapFont.CENTER );
		}
		scroll+=movimientoScroll;
		
		// Restarts once the whole text plus two line pitches has passed above the window top; 10
		// lines, incY 14 and yClip 8 give a limit of -160.
		if ( scroll < yClip-(2+cadenas.length)*MainMenu.incY )
			scroll = inicioY;
		}
		catch ( Exception e ) {}
	}

	public void carga( byte txt )
	{
		mode = txt;
		switch ( mode )
		{
			case MODE_HELP:
				setWindow( 8,8,Kernel.instance.getWidth()-16,Kernel.instance.getHeight()-16,
					0,0,true,false );
				cadenas = App.loadLines( "/help.txt",MainMenu.font,Kernel.instance.getWidth()-14,
					null );
				break;
			case MODE_CREDITS:
				setWindow( 8,8,Kernel.instance.getWidth()-16,Kernel.instance.getHeight()-16,
					0,0,true,false );
				cadenas = App.loadLines( "/about.txt",MainMenu.font,Kernel.instance.getWidth()-14,
					null );
				break;
		}
	}

	/**
	 * With u set, the text starts at the window bottom and moves by vScroll; without it, the text
	 * stays at y1 below the window top. carga passes u true, so on a 320-pixel screen scroll
	 * starts at 8 + 304 = 312.
	 */
	public void setWindow( int x, int y, int w, int h, int x1, int y1,
			boolean u, boolean centrado )
	{
		xClip=(short)x; yClip=(short)y; wClip=(short)w; hClip=(short)h;
		if ( centrado )
		{
			xText=(short)(xClip+(w>>1));
			alin=(Graphics.TOP|Graphics.HCENTER);
		}
		else
		{
			xText=(short)(xClip+x1);
			alin=(Graphics.TOP|Graphics.LEFT);
		}
		if ( u )
			scroll=inicioY=(short)(yClip+hClip);
		else
			scroll=inicioY=(short)(yClip+y1);
		movimientoScroll=u?Constantes.vScroll:0;
	}
	
	public void show( boolean show )
	{
		Kernel.instance.keyStatus = 0;
		Kernel.instance.pause( !show );
	}

}
