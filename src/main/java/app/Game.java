/*
 * Runs a four-colour board race game on a scrolling board. Players pick colours, roll a die and
 * walk four pieces each around a 68-square ring, up an 8-step ladder and into the goal, with
 * captures, barriers and bonus moves. keyPressed and maquinaEstados drive a state machine held in
 * estado, and maquinaEstados does each state's entry work and builds the message lines in cads.
 * doFrame animates the die and scrolls the board, while paint draws the current state and, in
 * MOVIMIENTO_FICHA, walks the chosen piece through abandonaCasilla every few frames. celdaDestino
 * decides where a piece may go, cambiaFicha offers the human the pieces that can move, and riesgo
 * scores them for the machine player. Positions live in fichas, board occupancy in casillas and
 * ladder counts in escaleras; guardaPartida and leePartida store and rebuild them from a 24-byte
 * record.
 */
package app;

import com.privedor.game.GameSection;
import com.privedor.game.Kernel;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import talrovex.BitmapFont;

/**
 * Most state is public fields shared by the drawing, input and rule methods below; the only
 * synchronised code is the piece search in cambiaFicha.
 */
public class Game extends GameSection
{
	//************************************************************************
	//*
	//* STATE CONSTANTS
	//*
	//************************************************************************
	public final static byte  SELECCION_FICHAS = 0;
	/**
	 * Values of estado that paint, doFrame, keyPressed and maquinaEstados switch on; none of
	 * paint, doFrame or keyPressed has a case for GAME_OVER, so it also serves as a momentary
	 * do-nothing state.
	 */
	public final static byte         INICIO_TURNO = 1;
	public final static byte            TIRAR_DADO = 2;
	public final static byte          ELEGIR_FICHA = 3;
	public final static byte     MOVIMIENTO_FICHA = 4;
	public final static byte     FICHAS_BLOQUEADAS = 5;
	/**
	 * Entered when the roller's seis count reaches 3; the last moved piece is sent home.
	 */
	public final static byte         TERCER_SEIS = 6;
	/**
	 * Bonus states: reaching the goal earns a 10-square move and a capture a 20-square move, both
	 * played through ELEGIR_FICHA again.
	 */
	public final static byte        LLEGADA_META = 7;
	public final static byte        FICHA_CAPTURADA = 8;
	public final static byte       CAMPEON = 9;
	public final static byte  GAME_OVER = 10;
	
	/**
	 * Set while a game is running (each INICIO_TURNO and a good load) and cleared at GAME_OVER or
	 * when a saved game cannot be read.
	 */
	public boolean bExitTemp;
	
	/**
	 * Key codes indexed by the Kernel.K_* constants; keyPressed compares the raw key against these
	 * entries.
	 */
	public byte[]      keyMap;

	//************************************************************************
	//*
	//*	SCREEN
	//*
	//************************************************************************
	public int         wScreen;
	public int         hScreen;
	/**
	 * Six frame images drawn by paintFrame: 2 then 0 at the top left, 3 then 1 at the top right, 4
	 * and 5 along the bottom edge; marco[2]'s width also sets text margins.
	 */
	public Image[]     marco;
	/**
	 * Lines of /text.txt, addressed by fixed indices everywhere; every message and label is built
	 * from them.
	 */
	public String[]    textos;

	//************************************************************************
	//*
	//*	Estado de la partida
	//*
	//************************************************************************
	
	public byte estado;	
	/**
	 * One flag per colour during selection: 1 once a player has taken it, so the cursor skips it.
	 */
	public byte[] libres = new byte[] {0,0,0,0};
	/**
	 * Current player, 0 to nPlayers-1; during colour selection it instead counts the colours
	 * chosen so far. Callers set it to -1 before INICIO_TURNO so the increment there lands on
	 * player 0.
	 */
	public byte turno;
	/**
	 * 1 for a game against the machine, in which player 1 is played by riesgo; 0 for a game among
	 * people. It decides when selection ends and which messages are shown.
	 */
	public byte contraMovil;
	/**
	 * The colour 0..3 of each player indexes mare (times 3), entrada, casa, meta and ficha;
	 * inicializaParchis sets every slot to -1 until chosen.
	 */
	public byte[] players;		//Determina el color de cada jugador
	/**
	 * fichas[player][piece] encodes a position: 0 at home, 1 to 68 a ring square, -1 to -8 a
	 * ladder step counted from the entrance, 70 at the goal.
	 */
	public byte[][] fichas;
	/**
	 * One row per square 0 to 70: grid x, grid y, orientation (2 or 3) and occupancy. Occupancy is
	 * -1 when empty, else first player*10 plus second player+1 when a second piece shares it; 13
	 * means player 1 with player 2, and 12 is player 1's barrier, since a barrier has v/10 == v%10
	 * - 1.
	 */
	public byte[][] casillas;		
	/**
	 * Piece 0..3 of the current player that is highlighted or moving.
	 */
	public byte indice;
	/**
	 * Result of the latest celdaDestino call from cambiaFicha: 0 none, positive a ring square,
	 * negative a ladder step.
	 */
	public byte casillaDest;
	/**
	 * Squares covered by the current step in abandonaCasilla: 1, or 2 when jumping a square that
	 * already holds two pieces.
	 */
	public byte inc;
	/**
	 * Set by cambiaFicha to 15 by 30 or 30 by 15 pixels, following the square's orientation or the
	 * ladder's direction.
	 */
	public byte dX, dY;		// Dimensiones del Rect. de destino de la flecha
	/**
	 * Grid position of the highlighted destination, scaled by Constantes.LADO when drawn.
	 */
	public byte bloqueXdest;
	public byte bloqueYdest;
	/**
	 * Largest scroll offsets: 330 minus the screen size keeps scrolling within a 330-pixel span,
	 * so a 176-pixel-wide screen gives topeX 154.
	 */
	public short topeX;
	public short topeY;
	/**
	 * Twelve safe squares, three per colour; mare[colour*3] is that colour's exit square, where
	 * pieces leave home. A piece arriving along the ring never captures on any of them, and riesgo
	 * rewards landing there.
	 */
	public byte[] mare = {5,12,17, 56,63,68, 22,29,34, 39,46,51};
	/**
	 * Indexed by colour: row 0 is the ring square a piece passes just before turning onto its
	 * ladder, rows 1 and 2 the grid step per ladder square, and rows 3 and 4 the half-square
	 * shifts used for single ladder pieces.
	 */
	public byte[][] entrada = {
			{ 68, 51, 17, 34 },			//Casilla de entrada
			{  0, -1,  1, 0 },			//Desplazamiento x de la escalera
			{  1,  0,  0,-1 },			//Desplazamiento y de la escalera
			{  0,  1,  1, 0 },			//Ajuste y
			{  1,  0,  0, 1 } };		//Ajuste x
	//Posición de casa por color {x, y}
	public byte[][] casa = {{4,17,4,17 },
					 {4,4,17,17}};
	//Posiciones en la meta
	public short[][] meta = Constantes.meta;
	/**
	 * Consecutive sixes per player, counted when the die is rolled; any other face resets it and a
	 * third six triggers TERCER_SEIS.
	 */
	public byte[] seis;
	
	/**
	 * Last moved piece of each player, recorded when a move is confirmed; TERCER_SEIS sends that
	 * piece home.
	 */
	public byte[] ultDes;
	/**
	 * escaleras[player][step] counts the player's pieces on ladder step 1 to 8; a count of 2 makes
	 * the step full.
	 */
	public byte[][] escaleras;

	/**
	 * Players in the game; GAME_OVER sets it to 0 before saving, and leePartida rejects a saved
	 * count outside 1 to 4.
	 */
	public byte nPlayers;
	//***********************************************************************
	//*
	//*  SELECCION COLORES: MULTIJUGADOR
	//*
	//**********************************************************************
	public byte op;
	/**
	 * Background colour per colour index, filled behind the colour under the selection cursor.
	 */
	public int[] color =  {0xED1C24, 0x3CB878, 0x605CA8, 0xFFF472} ;	//colores de fondo
	public String[] cads;
	//***********************************************************************
	//*
	//*  TABLEROS
	//*
	//**********************************************************************
	public byte contador;
	//Rotación dado
	public byte xVirtual;
	/**
	 * x and y serve twice: the die's position during TIRAR_DADO and the board's scroll offset in
	 * ELEGIR_FICHA and MOVIMIENTO_FICHA.
	 */
	public short y;
	/**
	 * Height term of the current bounce arc, set to xVirtual squared over FACTOR at the arc's
	 * start so the die begins on Constantes.yDado.
	 */
	public short y0;
	public short x;
	/**
	 * Divisor of the arc: 5 at each roll and 3 more per bounce, flattening later bounces.
	 */
	public byte FACTOR;
	/**
	 * After a roll it holds the face minus one, 0 to 5. ELEGIR_FICHA turns it into squares to move
	 * (1 to 7, or 10 and 20 for bonuses), and abandonaCasilla counts it down to 0 as the piece
	 * walks.
	 */
	public byte resDado;
	public Random aleatorio = new Random();
	/**
	 * Row patterns for the pip grid: entry j is 1 where a pip is drawn in column j.
	 */
	public byte[][] filaDado = { {0,0,0},    //0
			  			  {1,0,0},    //1
			  			  {0,1,0},    //2
			  			  {0,0,1},    //3
			  			  {1,0,1} };  //4
	/**
	 * For each die result, the filaDado pattern used by each of the three pip rows.
	 */
	public byte[][] puntosDado = { {0,2,0},  //1
							{1,0,3},  //2
							{1,2,3},  //3	
							{4,0,4},  //4
							{4,2,4},  //5
							{4,4,4} };//6
	//Imagenes
	public Image   tabler;
	/**
	 * paintDice cycles frames 0 to 3 while spinning, then draws 4 as the resting face and 5 for
	 * each pip.
	 */
	public Image[] dado;
	public Image   flecha;
	public Image   barra; 
	public Image[] tablero;
	public Image[] ficha;
	public Image[] colores;
	/**
	 * Width allowed for wrapped message text, handed to App.loadLines.
	 */
	public int 	wClip;
	//***********************************************************************
	//*
	//*  MISCELANEA
	//*
	//**********************************************************************
	public BitmapFont font;
	
	/**
	 * textos is loaded once here; every message elsewhere is built from it by index.
	 */
	public Game()
    {
        textos = App.loadLines( "/text.txt", null, 0, null );
	}

	//************************************************************************
	//*
	//*   LOGICA Y GRAFICOS
	//*
	//**********************************************************************
    public boolean initSection()
	{		
		keyMap = Kernel.instance.keyMap;
		topeX = (short) (330 - Kernel.instance.getWidth());
		topeY = (short) (330 - Kernel.instance.getHeight());
		wScreen = Kernel.instance.getWidth();
		hScreen = Kernel.instance.getHeight();
        
        // The menu's font is shared, so MainMenu.font must already be loaded when this section
        // starts.
        font = MainMenu.font;
        
		return true;
	}
    
    /**
     * @see com.privedor.game.GameSection#loadResources()
     */
    public void loadResources()
    {
        super.loadResources();
        
        marco= new Image[ 6 ];
		for ( int i =0; i < 6 ; ++i )
		{
			marco[ i ] = Kernel.instance.loadImage( "/frame" + i + ".png" );
		}
		// Text width leaves room for four frame-piece widths, or for 4 pixels when no frame image
		// loaded.
		if (marco[ 2 ]!= null) wClip = Kernel.instance.getWidth() - marco[ 2 ].getWidth() * 4; 
		else wClip = Kernel.instance.getWidth() - 4;
		
		//cargando imag. lugares escogidos
		if ( estado == SELECCION_FICHAS )
		{
			// Colour previews are only drawn during selection and INICIO_TURNO drops them, so they
			// load only when estado already holds SELECCION_FICHAS.
			colores = new Image[ 4 ] ;
			for (int i = 0 ; i < 4; ++i )
				colores[i] = Kernel.instance.loadImage( "/m" + i + ".png" );
		}
		
		//cargando tablero
		tablero = new Image[ 4 ] ;
		for (int i = 0 ; i < 4; ++i )
			tablero[i] = Kernel.instance.loadImage( "/t" + i + ".png" );			
		
		// Backdrop drawn above the rolling die by paintDice.
		tabler = Kernel.instance.loadImage( "/tablej.png" );

		//cargando dados
		dado = new Image[6] ;
		for ( int i = 0 ; i < 6; ++i )
			dado[i] = Kernel.instance.loadImage( "/d" + i + ".png" );
		  
		ficha = new Image[4] ;
		for ( int i = 0; i < 4; ++i )
			ficha[i] = Kernel.instance.loadImage( "/f" + i + ".png" );
		  
		//Cargando barra de herramientas y flechas de selección
		barra   = Kernel.instance.loadImage( "/barra.png" );
		flecha  = Kernel.instance.loadImage( "/flecha.png" );  	
    }
    
    /**
     * @see com.privedor.game.GameSection#freeResources()
     */
    public void freeResources() 
    {
        super.freeResources();
    
        if ( colores != null )
		{
			for(int i = 0; i < colores.length ; ++i )
				colores[ i ] = null;
		}
		if ( marco != null )
		{
			for ( int i = 0; i < 6 ; ++i )
				marco[i] = null;
		}
		marco = null;
		
		if ( dado != null )
		{
			for ( int i = 0; i < 6 ; ++i )
				dado[i] = null;
		}
		dado = null;
		
		if ( tablero != null )
		{
			for ( int i = 0; i < 4 ; ++i )
				tablero[i] = null;
		}
		tablero = null;
		
		for ( int i = 0; i < 4 ; ++i )
			ficha[i] = null;
		ficha = null;		  
		
		tabler  = null;	
		barra   = null;	
		flecha  = null;	
		
		// Asks the VM to reclaim the dropped images straight away.
		System.gc();
    }
    
	/**
	 * Draws the current state, but in MOVIMIENTO_FICHA it also advances the game, so a piece's
	 * walking speed follows how often paint runs. Any exception is caught and printed, leaving
	 * that frame partly drawn.
	 */
	public void paint( Graphics g )
	{
		try
		{	
                g.setClip( 0,0, wScreen, hScreen );
                
				final int width = barra.getWidth();
				final int height = barra.getHeight();
				
				switch ( estado )
				{
					case SELECCION_FICHAS:					
						paintSelectPlayers(g);
					break;
					case INICIO_TURNO:
						g.setColor(0);
						g.fillRect(0, 0, Kernel.instance.getWidth(), Kernel.instance.getHeight());
						g.setColor ( 0xffffff );
						
						// Blinks the message: contador runs 2, 1, then reaches 0 and is reset to
						// 3, so the text shows on two frames out of three.
						if ( --contador > 0 )						
							drawStrings( g, cads, wScreen >>1, ( hScreen  - cads.length * MainMenu.incY ) >> 1, BitmapFont.CENTER | BitmapFont.MIDDLE );
						else contador = 3;
					
							paintFrame(g);						
					break;
					// Rotación del dado
						case TIRAR_DADO:
							// The die's position comes from doFrame; paintDice also advances its
							// spin frame.
							paintDice(g);
							paintFrame(g);
					break;
					case ELEGIR_FICHA:
						pintaTablero( g );
						// Every fifth frame a black rectangle covers the destination before the
						// pieces are drawn, making it flash.
						if ( --contador <= 0 )
							{
								g.setColor(0);
								g.fillRect(bloqueXdest * Constantes.LADO - x, bloqueYdest * Constantes.LADO - y, dX, dY );
								contador = 5;			
							}
						pintaFichas( g );
						//Pinta las flechas de selección
						if ( fichas[turno][indice] > 0 )
							g.drawImage( flecha,casillas[ fichas[turno][indice] ][0] * Constantes.LADO - x - 31 + (contador << 1),
												casillas[ fichas[turno][indice] ][1] * Constantes.LADO - y - 38 + (contador << 1) , Graphics.TOP| Graphics.LEFT );
						// A ladder piece's arrow is placed -fichas steps from the entrance along
						// entrada rows 1 and 2. In both cases contador<<1 makes the arrow bob by
						// 10, 8, 6, 4 and 2 pixels over the five-frame cycle.
						if ( fichas[turno][indice] < 0 )
							g.drawImage( flecha,casillas[ entrada[0][ players[turno] ] ][0] * Constantes.LADO - x - 31 + (contador << 1)
												- entrada[1][players[turno]] * Constantes.LADO * fichas[turno][indice] ,
												casillas[ entrada[0][ players[turno] ] ][1] * Constantes.LADO - y - 39 + (contador << 1)
												- entrada[2][players[turno]] * Constantes.LADO * fichas[turno][indice], Graphics.TOP| Graphics.LEFT );					
						//Barra de herramientas inferior
						g.drawImage( barra, 0,hScreen - height, 0 );
						// The right-aligned second copy makes the bar reach both bottom corners,
						// with textos[0] and textos[1] centred in each end.
						g.drawImage( barra, wScreen ,hScreen - height, Graphics.TOP | Graphics.RIGHT );
						g.setColor( 0xffff00 );
						font.drawString( g, textos[ 0 ], width >> 1, hScreen - (height >> 1), BitmapFont.CENTER | BitmapFont.MIDDLE );
						font.drawString( g, textos[ 1 ], wScreen - ( width >> 1 ), hScreen - (height >> 1), BitmapFont.CENTER | BitmapFont.MIDDLE );	
					break;
					case MOVIMIENTO_FICHA:
						pintaTablero(g);
						pintaFichas(g);
						g.drawImage( barra, 0,hScreen - height, 0 );
						// Only the left label shows while moving, as soft-left or B is the one key
						// besides fire that MOVIMIENTO_FICHA handles.
						font.drawString( g, textos[ 0 ], width >> 1, hScreen - (height >> 1), BitmapFont.CENTER | BitmapFont.MIDDLE );
						// Every fourth frame the piece takes one step and the view follows it,
						// after which contador restarts at 4; between steps paint returns straight
						// away.
						if ( --contador <= 0 )
						{
							// resDado reaches 0 when the move is complete, after which fire ends
							// the turn in keyPressed.
							if ( resDado > 0 )
							{								
								abandonaCasilla();
								cambiaScroll( turno, indice );
							}
							contador = 4;	
						}
						else return;
					break;
					case FICHAS_BLOQUEADAS:
					// All message states share the blinking text of INICIO_TURNO; a key press
					// moves on.
					case TERCER_SEIS:
					case LLEGADA_META:
					case FICHA_CAPTURADA:
					case CAMPEON:
						
						g.setColor ( 0 );
						g.fillRect ( 0,0, wScreen, hScreen );
						g.setColor ( 0xffffff );
						if ( --contador > 0 )
							drawStrings( g, cads, wScreen >>1, ( hScreen  - cads.length * MainMenu.incY ) >> 1, BitmapFont.CENTER | BitmapFont.MIDDLE );
						else contador = 3;
				  			
						paintFrame(g);
					break;
				}				
        }
		catch( Exception e) 
		{ 
            e.printStackTrace(); 
        }		
	}

	/**
	 * Tints the screen with the colour under the cursor op, centres its preview, prints the prompt
	 * in cads above it and adds the soft-key labels.
	 */
	public void paintSelectPlayers( Graphics g)
	{
		int yTexto;
		g.setColor( color[ op ] );
		g.fillRect(0,0, Kernel.instance.getWidth(), Kernel.instance.getHeight());
		paintFrame(g);
		
		//Pintando imagen del color escogido seleccionado
		if ( colores != null )
		{
			// The prompt goes halfway between the screen top and the preview's top edge.
			yTexto = (Kernel.instance.getHeight() - colores[ op ].getHeight()) >> 1;
			g.drawImage( colores[ op ], (Kernel.instance.getWidth() - colores[ op ].getWidth()) >> 1,
										yTexto, Graphics.TOP|Graphics.LEFT );
		}
		else yTexto = Kernel.instance.getHeight() >> 1;
		
		g.setColor(0);	
		drawStrings( g, cads, wScreen >>1, yTexto >> 1, BitmapFont.CENTER | BitmapFont.MIDDLE );
		
		g.setColor( 0 );
		int mrgY = 1;
		// With frame images the corner labels are inset by marco[2]'s width, otherwise by 1 pixel.
		if ( marco[ 1 ] != null )
			mrgY = marco[ 2 ].getWidth();
		// The left label is shown against the machine, and among people once two colours are
		// chosen, which is when soft-left starts the game instead of picking a colour.
		if ( contraMovil == 1 || ( contraMovil == 0 && turno > 1 ))
			font.drawString( g, textos[ 2 ], mrgY + 2, hScreen - mrgY, BitmapFont.LEFT | BitmapFont.BOTTOM );				
		font.drawString( g, textos[ 3 ], wScreen - 2 - mrgY, hScreen - mrgY, BitmapFont.RIGHT | BitmapFont.BOTTOM );					
	}
	
	/**
	 * Draws the six frame pieces over whatever is already on screen; exceptions are swallowed.
	 */
	public void paintFrame( Graphics g )
	{
		try
		{
			if ( marco[ 0 ] != null)
			{
				g.drawImage( marco[ 2 ], 0 , 0, 0 );
				g.drawImage( marco[ 3 ], wScreen , 0, Graphics.TOP | Graphics.RIGHT );
				g.drawImage( marco[ 0 ], 0 , 0, 0 );
				g.drawImage( marco[ 1 ], wScreen , 0, Graphics.TOP | Graphics.RIGHT );
				g.drawImage( marco[ 4 ], 0 , hScreen - marco[ 4 ].getHeight(), 0 );
				g.drawImage( marco[ 5 ], wScreen , hScreen - marco[ 5 ].getHeight(), Graphics.TOP | Graphics.RIGHT );
			}
		} catch( Exception e) { }
	}
	
	/**
	 * Draws the backdrop, the black area below it and the spinning die at (x, y); once the die
	 * rests it draws the resting face centred with the pips for resDado.
	 */
	public void paintDice(Graphics g)
	{
		int yTblero = 0;
		int width = Kernel.instance.getWidth();
		yTblero = Constantes.yTablej + tabler.getHeight();
		g.setColor( 0xffffff );
		g.fillRect(0,0, width, yTblero );
		
		if ( tabler != null )
			g.drawImage( tabler, (width - tabler.getWidth()) >> 1, Constantes.yTablej, Graphics.TOP|Graphics.LEFT );
					
		g.setColor(0);
		int alto = Kernel.instance.getHeight() - yTblero;
		g.fillRect(0, yTblero, width, hScreen - yTblero );
					
		//GIRO VIRTUAL DEL DADO
		g.drawImage( dado[op], x, y, Graphics.TOP | Graphics.LEFT);	        
		// op is reused as the spin frame, cycling 0 to 3 on every paint, which is why TIRAR_DADO
		// resets it.
		op++;
		if ( op > 3 ) op = 0;	        
		if ( xVirtual > Constantes.xVirtual )	//El dado quedó abajo
		{
			op = 0; int yDado = yTblero + ( ( alto - dado[4].getHeight() ) >> 1 );
			g.drawImage( dado[4],( width ) >> 1, yDado, 
							Graphics.HCENTER | Graphics.TOP);
			for ( int i = 0; i < 3; i++ )
				for ( int j = 0; j < 3; j++ )
				{											
					// puntosDado[resDado][i] picks the filaDado pattern for pip row i, and a 1 in
					// column j draws a pip offset by (j-1, i-1) times Constantes.separacionPuntos
					// from the face centre.
					if ( filaDado[ puntosDado[resDado][i] ][j] == 1 && estado == TIRAR_DADO )
						//Mostrar puntos
						g.drawImage( dado[5], (width >> 1) + (j - 1) * Constantes.separacionPuntos, 
											  yDado + ( ( dado[4].getHeight() - dado[5].getHeight() ) >> 1 ) + (i - 1) * Constantes.separacionPuntos,   
											  Graphics.HCENTER | Graphics.TOP);
				}
		}
	}
	
	/**
	 * Draws the board as four equal square tiles in a 2x2 grid, shifted by the scroll offset (x,
	 * y).
	 */
	public void pintaTablero(Graphics g)
	{
		final short side = (short) tablero[0].getWidth();
		g.drawImage( tablero[0], -x, -y, Graphics.TOP | Graphics.LEFT );
		g.drawImage( tablero[1], -x + side, -y, Graphics.TOP | Graphics.LEFT );
		g.drawImage( tablero[2], -x, -y + side, Graphics.TOP | Graphics.LEFT );
		g.drawImage( tablero[3], -x + side, -y + side, Graphics.TOP | Graphics.LEFT );	
	}
	
	/**
	 * Draws pieces in four passes: ring squares from casillas occupancy, ladder steps from
	 * escaleras, pieces at home (fichas 0) and pieces at the goal (fichas 70). Grid positions are
	 * scaled by Constantes.LADO and shifted by the scroll; an exception ends the drawing and is
	 * printed.
	 */
	public void pintaFichas(Graphics g)
	{		
		try
		{
			for ( int i = 1 ; i < 69; i++ )
			{				
				// Occupancy 0 is player 0 alone, so >= 0 means occupied.
				if ( casillas[i][3] >= 0 )
				{
					int despX, despY;				
					// Orientation 2 spaces pieces horizontally and 3 vertically, by
					// Constantes.mLADO per slot.
					if ( casillas[i][2] == 2 ) 
					{
						despX = Constantes.mLADO;
						despY = 0;
					}
					else
					{
						despX = 0;
						despY = Constantes.mLADO;
					}
					
					// A lone piece sits one offset in, between the two slots used when the square
					// is shared.
					if ( ( casillas[i][3] % 10 == 0 ) )					
						g.drawImage( ficha[ players[ casillas[i][3]/10 ]],
								  	casillas[i][0] * Constantes.LADO - x  + despX,
									casillas[i][1] * Constantes.LADO - y  + despY, Graphics.TOP | Graphics.LEFT );
					else
					{					
						g.drawImage( ficha[ players[ casillas[i][3]/10 ]],
											casillas[i][0] * Constantes.LADO - x,
											casillas[i][1] * Constantes.LADO - y, Graphics.TOP | Graphics.LEFT );
						// The second occupant's player is v%10 - 1, so 13 draws player 2 two
						// offsets in.
						g.drawImage( ficha[ players[ casillas[i][3] % 10 -1 ] ],
				 					casillas[i][0] * Constantes.LADO - x + 2 * despX, 
				 					casillas[i][1] * Constantes.LADO - y + 2 * despY, Graphics.TOP | Graphics.LEFT );
					}
				}
			}
			//DIBUJA LAS FICHAS EN LAS ESCALERAS
			for( int i = 0; i < nPlayers; i++ )
				for( int j = 1; j < 8; j++ )
				{				
					// One piece on a step is shifted half a square by entrada rows 4 (x) and 3
					// (y); two pieces sit at the full-square shift and at the step's base
					// position.
					if ( escaleras[i][j] == 1 )			
						g.drawImage( ficha[ players[ i ] ],	
								casillas[ entrada[ 0 ][ players[i] ] ][ 0 ] * Constantes.LADO - x
								+ entrada[1][players[i]] * Constantes.LADO*j
								+ Constantes.mLADO * entrada[4][players[i]],
							casillas[ entrada[ 0 ][ players[i] ] ][ 1 ] * Constantes.LADO - y
								+ entrada[2][players[i]] * Constantes.LADO * j
								+ Constantes.mLADO * entrada[3][players[i]], Graphics.TOP | Graphics.LEFT );
					if ( escaleras[i][j] == 2 )
					{
						g.drawImage( ficha[ players[ i ] ],	
								casillas[ entrada[ 0 ][ players[i] ] ][ 0] * Constantes.LADO - x
								+ entrada[1][players[i]] * Constantes.LADO*j
								+ Constantes.LADO * entrada[4][players[i]],
							casillas[ entrada[ 0 ][ players[i] ] ][1] * Constantes.LADO - y
								+ entrada[2][players[i]] * Constantes.LADO * j
								+ Constantes.LADO * entrada[3][players[i]], Graphics.TOP | Graphics.LEFT );	
						g.drawImage( ficha[ players[ i ] ],	
										casillas[ entrada[ 0 ][ players[i] ] ][ 0 ] * Constantes.LADO - x
										+ entrada[1][players[i]] * Constantes.LADO*j,
									casillas[ entrada[ 0 ][ players[i] ] ][ 1 ] * Constantes.LADO - y
										+ entrada[2][players[i]] * Constantes.LADO * j, Graphics.TOP | Graphics.LEFT );
					}
				}		
			//DIBUJA FICHAS ENCERRADAS
			for(int i = 0; i < nPlayers; i++)
				for(int j = 0; j < 4; j++)
					if ( fichas[i][j] == 0 )
					{
						// Home slots form a 2x2 block around casa: piece j takes column offset -1
						// or +1 from j%2 and row offset from j/2, so piece 3 sits at (+1, +1).
						byte maxE = (byte) (j % 2);
						byte maxN = (byte) (j / 2);
						if( maxE == 0) maxE = -1; if( maxN == 0 ) maxN = -1;
						g.drawImage( ficha[players[i]], 
							(casa[0][players[i]] + maxE )* Constantes.LADO - x, 
							(casa[1][players[i]] + maxN )* Constantes.LADO - y, Graphics.TOP | Graphics.LEFT );
					}
			//DIBUJA LA FICHA EN LA CASILLA META
			for(int i = 0; i < nPlayers; i++)
				for(int j = 0; j < 4; j++)
				{
					// meta rows 0 and 1 give each colour's pixel origin, rows 2 and 3 per-piece
					// offsets in squares, applied along the axes that entrada rows 3 and 4 select.
					if ( fichas[i][j] == 70 )
						g.drawImage( ficha[ players[i] ], 
								meta[0][players[i]] + meta[2][j] * entrada[4][players[i]] * Constantes.LADO - x,
								meta[1][players[i]] + meta[2][j] * entrada[3][players[i]] * Constantes.LADO + entrada[4][players[i]] * meta[3][j] * Constantes.LADO - y,
								Graphics.TOP | Graphics.LEFT);
				}
		} catch (Exception e ) { System.out.println ( "Pinta fichas: " + e.toString() ); }
	}
	
	/**
	 * During TIRAR_DADO moves the die along bouncing arcs; while choosing or moving a piece,
	 * scrolls the board by held direction keys, clamped to 0..topeX and 0..topeY.
	 */
	public void doFrame()
	{
		switch(estado)
		{
			case TIRAR_DADO:
				// xVirtual keeps rising to 110 after the die stops, which lets keyPressed tell a
				// finished roll (above 25) from one still bouncing.
				if ( xVirtual < 110 ) xVirtual += 4;
				// y = yDado - y0 + xVirtual²/FACTOR, a parabola peaking at xVirtual 0; with FACTOR
				// 5 and y0 80, xVirtual 20 gives 400/5 = 80, so y is back at Constantes.yDado.
				if ( x < Constantes.topeXDado && xVirtual < 21 )
				{
					y = (short) (Constantes.yDado - ( y0 - ( xVirtual * xVirtual / FACTOR ) ) );
					x += 4;
					// A bounce: xVirtual jumps to its negative, FACTOR grows by 3, and y0 becomes
					// xVirtual²/FACTOR so the new arc starts on the floor.
					if ( xVirtual == Constantes.xVirtual && x < Constantes.topeXDado )
					{ 
						xVirtual = -Constantes.xVirtual;
						FACTOR += 3;
						y0 = (short) (( xVirtual * xVirtual / FACTOR ));
					}
						
				}
			break;
			//Desplazando el tablero
			case MOVIMIENTO_FICHA:
			case ELEGIR_FICHA:
				if ( Kernel.instance.getKeyPressedStatus( Kernel.K_LEFT ) || Kernel.instance.getKeyPressedStatus( Kernel.K_CLEFT ) )
				{
					x -= Constantes.incScroll;
					if( x < 0 ) x = 0;
				}					
				if ( Kernel.instance.getKeyPressedStatus( Kernel.K_RIGHT ) || Kernel.instance.getKeyPressedStatus( Kernel.K_CRIGHT ) )
				{
					x += Constantes.incScroll;
					if( x > topeX ) x = topeX;
				}
				if ( Kernel.instance.getKeyPressedStatus( Kernel.K_UP ) || Kernel.instance.getKeyPressedStatus( Kernel.K_CUP ) )
				{
					y -= Constantes.incScroll;
					if ( y < 0 ) y = 0;
				}
				if ( Kernel.instance.getKeyPressedStatus( Kernel.K_DOWN ) || Kernel.instance.getKeyPressedStatus( Kernel.K_CDOWN ) )
				{
					y += Constantes.incScroll;
					if ( y > topeY ) y = topeY;
				}
			break;
		}
	}
	
	/**
	 * Moves the state machine on a key press: most states advance on any key, while colour
	 * selection, piece choice and the moving state test specific keys against keyMap. Exceptions
	 * are caught and printed.
	 */
	public void keyPressed( int key ) 
	{		
		try
		{
		switch( estado )
		{
			case SELECCION_FICHAS:				
				// Starts the game once at least two colours are chosen; with fewer, soft-left
				// falls through and picks the colour like fire. turno, the count chosen, becomes
				// nPlayers and is then set to -1 for INICIO_TURNO.
				if ( ( ( key == keyMap[ Kernel.K_SK_LEFT ] ) || ( key == keyMap[ Kernel.K_B ] ) )&& turno > 1 )
                { 
                    inicializaPartida( turno );
                    turno = -1;
                    maquinaEstados( INICIO_TURNO );
                    return; 
                }
				if ( ( key == keyMap[ Kernel.K_SK_RIGHT ] ) || ( key == keyMap[ Kernel.K_C ] ) )
				{
					Kernel.instance.setGameSection(App.mainMenu);
					return;
				}
				if ( ( key == keyMap[ Kernel.K_CLEFT ] || key == keyMap[ Kernel.K_LEFT ] ) )
					do { --op; if (op < 0) op = 3; }while ( libres[op] == 1 );
				if ( ( key == keyMap[ Kernel.K_CRIGHT ] || key == keyMap[ Kernel.K_RIGHT ] ) )
					do { ++op; if (op > 3) op = 0; }while ( libres[op] == 1 );
				if ( ( key == keyMap[ Kernel.K_CFIRE ] ) || ( key == keyMap[ Kernel.K_A ] ) || key == keyMap[ Kernel.K_SK_LEFT ] )
				{
					// Gives the colour under the cursor to player turno, marks it taken and moves
					// to the next chooser.
					players[turno] = op;
					libres[op] = 1;	turno++;
					// Among people play starts after four colours, against the machine after two,
					// player 1 being the machine.
					if ( (turno > 3 && contraMovil == 0 ) || ( turno > 1 && contraMovil == 1 ) )
					{
						inicializaPartida( turno );
						turno = -1;
						maquinaEstados( INICIO_TURNO );
						return;
					}
					// Moves the cursor on to the next free colour for the next chooser.
					do { ++op; if (op > 3) op = 0; }while ( libres[op] == 1 );
				}
				// Against the machine, after the first pick the prompt is textos[21]; otherwise it
				// names the next player, counting from 1.
				if ( turno == 1 && contraMovil== 1 )
					cads = App.loadLines( null, font, wClip, textos[ 21 ]);
                else
                    cads = App.loadLines( null, font, wClip, textos[ 20 ] + " " + (turno+1) );
			break;		
			case INICIO_TURNO:
                maquinaEstados( TIRAR_DADO );
			break;        
	  		case TIRAR_DADO:
	  			// Once past 25 the roll is taken. A key while the die still bounces sets xVirtual
	  			// to 21, which ends the arc in doFrame and puts the die at rest; doFrame then
	  			// raises it past 25.
	  			if ( xVirtual > 25 )
	  			{
                    // estado is GAME_OVER until maquinaEstados stores the next state, so paint,
                    // doFrame and keyPressed do nothing meanwhile.
                    estado = GAME_OVER;
	  				// seis was counted when the roll was made, so a third six goes to TERCER_SEIS
	  				// instead of a move.
	  				if ( seis[turno] == 3 ) 
	  					maquinaEstados( TERCER_SEIS );
	  				else
	  					maquinaEstados( ELEGIR_FICHA );
	  			}
	  			else
	  			{
	  				xVirtual = 21;
	  				x = Constantes.topeXDado; y = Constantes.yDado;
	  			}
	  		break;
	  		case ELEGIR_FICHA:
	  			// Leaves for the menu with its op set to CONTINUE.
	  			if ( ( key == keyMap[ Kernel.K_SK_LEFT ] ) || ( key == keyMap[ Kernel.K_B ] ) )
	  			{
					try
					{
						App.mainMenu.op = MainMenu.CONTINUE;
						Kernel.instance.setGameSection(App.mainMenu);
					} catch( Exception e) { e.printStackTrace(); }
	  			}
	  			if ( ( key == keyMap[ Kernel.K_SK_RIGHT ] ) || ( key == keyMap[ Kernel.K_C ] ) )
				{	
                    // Moves to the next piece celdaDestino lets move; if only one can, it comes
                    // back to the same piece.
                    cambiaFicha( indice );	//siguiente ficha que puede moverse
	  			}
	  			if ( ( key == keyMap[ Kernel.K_A ] ) || ( key == keyMap[ Kernel.K_CFIRE ] ) )
	  			{
	  				// maquinaEstados has no entry work for MOVIMIENTO_FICHA, so paint starts
	  				// walking the piece.
	  				maquinaEstados( MOVIMIENTO_FICHA );
	  			}
	  		break;
            case MOVIMIENTO_FICHA:
	  			if ( ( key == keyMap[ Kernel.K_SK_LEFT ] ) || ( key == keyMap[ Kernel.K_B ] ) )
	  			{
					try
					{
						App.mainMenu.op = MainMenu.CONTINUE;
					} catch( Exception e) { e.printStackTrace(); }
	  				Kernel.instance.setGameSection(App.mainMenu);
	  			}                
                // Fire ends the turn only after the move is complete.
                if( ( ( key == keyMap[ Kernel.K_A ] ) || ( key == keyMap[ Kernel.K_CFIRE ] ) )
	  				 && resDado == 0 )
                {
					// A six steps turno back so INICIO_TURNO gives the same player another roll:
					// with 3 players and turno 0, turno becomes 2 and INICIO_TURNO wraps it to 0.
					ultDes[turno] = indice;
					if ( seis[turno] > 0 )
					{
						turno--;
						if ( turno == -1 ) turno = (byte) (nPlayers - 1);
					}
					maquinaEstados( INICIO_TURNO );
                }
	  		break;
			//Bloqueadas:
            case FICHAS_BLOQUEADAS:
	  		case TERCER_SEIS:
	  			// The turn passes here, so its sixes no longer count towards a third one.
	  			seis[turno] = 0;
	  			maquinaEstados( INICIO_TURNO );
	  		break;
	  		case LLEGADA_META:
	  			// 9 becomes a 10-square bonus after ELEGIR_FICHA's increment.
	  			resDado = 9;
	  			maquinaEstados( ELEGIR_FICHA );
	  		break;
	  		case FICHA_CAPTURADA:
	  			// 19 likewise becomes a 20-square bonus move.
	  			resDado = 19;
	  			maquinaEstados( ELEGIR_FICHA );
	  		break;
	  		case CAMPEON:
                // The winner's message leads to GAME_OVER, which saves and returns to the menu.
                maquinaEstados( GAME_OVER );
	  		break;	  	
		}
		} catch(Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Does the entry work for nuevoEstado and then stores it in estado. The ELEGIR_FICHA branch
	 * returns early because cambiaFicha or riesgo may already have switched to FICHAS_BLOQUEADAS,
	 * which the final assignment would overwrite. States without a branch, such as
	 * MOVIMIENTO_FICHA, only change estado.
	 */
	public void maquinaEstados( int nuevoEstado)
	{
            switch ( nuevoEstado )
			{
				case SELECCION_FICHAS:
					// Builds a fresh empty board and frees every colour before selection.
					inicializaParchis();
					libres [0] = libres[1] = libres[2] = libres[3] = 0;
					// Stored before setGameSection, as loadResources loads the colour previews
					// only when estado is already SELECCION_FICHAS.
					estado = (byte) nuevoEstado;
                    Kernel.instance.setGameSection( App.game );

                    cads = App.loadLines( null, font, wClip, textos[ 20 ] + " 1" );
                    break;
				case INICIO_TURNO:
					// The colour previews are no longer drawn once play starts.
					if ( colores != null && colores[0] != null ) 
					{
						colores[ 0 ] = colores[ 1 ] = colores[ 2 ] = colores[ 3 ] = null;
						System.gc();
					}
					
					bExitTemp = true;
					turno++;
					
					if ( turno >= nPlayers ) 				
						turno = 0;
					//Turno de la máquina
					if ( contraMovil == 1 && turno == 1 )
					{
						cads = App.loadLines( null, font, wClip, textos[ 6 ] );
                    }
					else
						cads = App.loadLines( null, font, wClip, textos[ 5 ] + " " + (turno+1) );
					break;				
                case TIRAR_DADO:
                    // Takes 16 random bits r and computes ((r - 1) * 6 + 1) / 0xFFFF, giving 0 to
                    // 5, the face minus one. Example: r = 32768 gives 196603 / 65535 = 2, a face
                    // of 3; r = 0 gives -5 / 65535 = 0.
                    resDado = (byte) ( ( ( ( aleatorio.nextInt() & 0xFFFF ) - 1 ) * 6 + 1 ) / 0xFFFF );
					if ( resDado < 1 ) resDado = (byte) -resDado;
					
					//Preparando variables para el dado virtual
					op = xVirtual = 0;
					x = 0;
					y0 = (short) ( 400 / ( FACTOR = 5 ) );
					y = y0;
					// resDado 5 is a six; sixes are counted per player and any other face resets
					// the count.
					if ( resDado == 5 )
						seis[ turno ] ++;
					else seis[ turno ] = 0;
                    break;
				case ELEGIR_FICHA:
					estado = (byte) nuevoEstado;
					//Con todas las fichas fuera de casa el 6 vale 7
					if (  fichas[turno][0] != 0
							&& fichas[turno][1] != 0
							&& fichas[turno][2] != 0
							&& fichas[turno][3] != 0
							&& resDado == 5 )
						resDado = 6;
					// Turns resDado into squares to move: faces 1 to 5 stay, a six gives 6 with a
					// piece at home or 7 with all four out, and the bonus values 9 and 19 become
					// 10 and 20.
					resDado++;
					// Only the machine's turn goes to riesgo; estado is set to MOVIMIENTO_FICHA
					// first so the chosen piece starts walking at once, unless riesgo finds every
					// piece blocked.
					if ( !(contraMovil == 0 || ( contraMovil == 1 && turno == 0 )) )
					{
						//Riesgo usando IA
						estado = MOVIMIENTO_FICHA;	//momentaneo
						riesgo( resDado );
						return;
					}
					try
					{
						estado = ELEGIR_FICHA;
                        // Starting from -1 makes the search begin at piece 0.
                        cambiaFicha( -1 );
                        return;
                    }
					catch( Exception e ) { System.out.println("EF: " + e.toString()); }
                    break;
				case FICHAS_BLOQUEADAS:
                    if ( contraMovil == 1 && turno == 1 )
						cads = App.loadLines(null, font, wClip, textos[ 9 ]);
                    else cads = App.loadLines(null, font, wClip, textos[ 7 ] + " " + ( turno + 1 ) + "\n\n" + textos[ 8 ] );
                    break;				
				// A third six sends the last moved piece home if it is on the ring, releasing its
				// square the way abandonaCasilla does: 13 becomes 10 when turno is 2 and 20 when
				// turno is 1. A piece on the ladder or at home stays put.
				case TERCER_SEIS:
                    //Cargando mensaje
					casillaDest = 1;
					//Se evalúa una posible posición previa del jugador
					if ( fichas[turno][ultDes[turno]] > 0 )
					{
						//Si hay algún jugador en la casilla
						if ( casillas[ fichas[turno][ultDes[turno]] ][3] % 10 != 0 )
						{
							//Si la segunda ficha es del jugador
							if ( casillas[ fichas[turno][ultDes[turno]] ][3] % 10 - 1 == turno )
								casillas[ fichas[turno][ultDes[turno]] ][3] = (byte)
									( casillas[ fichas[turno][ultDes[turno]] ][3] / 10 * 10 );
							else casillas[ fichas[turno][ultDes[turno]] ][3] = (byte)
								( ( casillas[ fichas[turno][ultDes[turno]] ][3] % 10 - 1 ) * 10 );
						}
						else casillas[ fichas[turno][ultDes[turno]] ][3] = -1;
						casillaDest = 0;
						//Devolviendo la ficha a casa
						fichas[turno][ultDes[turno]] = 0;
					}													  
					cads = App.loadLines( null, font, wClip, textos[ 10 ] );
                    break;
				case LLEGADA_META:
                    // The bonus sizes in these texts, 10 here and 20 for a capture, match the
                    // values keyPressed prepares.
                    if ( contraMovil == 1 && turno == 1 )
                        cads = App.loadLines( null, font, wClip, textos[ 11 ] + "\n\n" + textos[ 15 ] + " 10" );
                    else
						cads = App.loadLines( null, font, wClip,
							textos[ 7 ] + " " + ( turno + 1 ) + "\n\n"
							+ textos[ 11 ] + "\n" + textos[ 12 ] + " 10" );
                    break;
				case FICHA_CAPTURADA:
                    if ( contraMovil == 1 && turno == 1 )
                        cads = App.loadLines( null, font, wClip, textos[ 14 ] + "\n\n" + textos[ 15 ] + " 20" );
                    else                    
						cads = App.loadLines( null, font, wClip,
							textos[ 7 ] + " " + ( turno + 1 ) + "\n\n"
							+ textos[ 13 ] + "\n" + textos[ 12 ] + " 20" );
                    break;
				case CAMPEON:
	            	if ( contraMovil == 1 && turno == 1 )
	            		cads = App.loadLines( null, font, wClip, textos[ 17 ] );
	            	else cads = App.loadLines( null, font, wClip, textos[ 7 ] + " " + ( turno + 1 ) + "\n\n" + textos[ 17 ] );
	            	break;
	        	case GAME_OVER:
	            	// Clearing nPlayers before saving stores a record that leePartida rejects, so
	            	// a finished game cannot be continued.
	            	bExitTemp = false;
	              	nPlayers = 0;

                    //guardando partida
                    guardaPartida();
						
					App.mainMenu.op = MainMenu.PLAY;
                    Kernel.instance.setGameSection(App.mainMenu);
                break;
			}
			
			// Reached by every branch except ELEGIR_FICHA.
			estado = (byte) nuevoEstado ;
	}

	/**
	 * Starts play for nPlayers players whose colours are set: allocates pieces, ladder counts, six
	 * counters and last-moved indices, puts each player's first piece on its exit square as
	 * occupancy i*10 and the rest at home. casillas must already come from inicializaParchis, and
	 * callers then set turno to -1.
	 */
	public void inicializaPartida( byte nPlayers)
	{
		this.nPlayers = nPlayers;
		turno = 0;
		
		fichas = new byte[nPlayers][4];
		// -fichas indexes escaleras directly, so ladder steps 1 to 8 use indices 1 to 8.
		escaleras = new byte[nPlayers][10];
				
		seis = new byte[nPlayers];
		ultDes = new byte[nPlayers];
		for(int i = 0; i < nPlayers; i++)
		{
			//La primera ficha de cada jugador empieza en su salida
			fichas[i][0] = mare [ players[i] * 3 ];			
			for(int j = 1; j< 4; j++) 
				fichas[i][j] = 0;					
			//Ponemos en el casillero el # de jugador (en la mare)
			casillas[ fichas[i][0] ][3] = (byte) ( i * 10 );
		}
	}
	
	/**
	 * Resets players to unassigned and computes grid position and orientation of squares 0 to 70,
	 * all empty. Later range tests overwrite earlier ones, so the last match wins: square 5 stays
	 * at (8, 5) orientation 2, 17 becomes (1, 10) orientation 3, and 30 becomes (8, 17)
	 * orientation 2.
	 */
	public void inicializaParchis()
	{
		turno = 0;
		this.players = new byte[] {-1,-1,-1,-1};		//no hay players		
		
		casillas = new byte[71][4];
				
		//Calcula x, y y orientación de cada casilla del tablero
		for(byte i = 0; i < casillas.length; i++)
		{
			casillas[i][0] = 8;
			casillas[i][1] = i;
			casillas[i][2] = 2;
			casillas[i][3] = -1;
			
			// Each range turns the path onto another arm, and squares 17, 34, 51 and 68, the
			// colours' entrance squares, get positions of their own.
			if (i > 8)
			{
				casillas[i][0] =(byte) ( 8 - ( i - 9 ));
				casillas[i][1] = 8;
				casillas[i][2] = 3;
			}
			if (i == 17)
			{
				casillas[i][0] = 1;
				casillas[i][1] += 2;
			}
			if (i > 17)
			{
				casillas[i][0] =(byte) ( i - 17 );
				casillas[i][1] = 12;
			}
			if (i > 25)
			{
				casillas[i][0] = 8;
				casillas[i][1] += ( i - 25 );
				casillas[i][2] = 2;
			}
			if (i == 34)
			{
				casillas[i][0] = 10;
				casillas[i][1] = 20;
			}
			if (i > 34)
			{
				casillas[i][0] = 12;
				casillas[i][1] = (byte) ( 20 - ( i - 35 ) );
			}
			if (i > 42)
			{
				casillas[i][0] +=(i - 42);
				casillas[i][1] = 12;
				casillas[i][2] = 3;
			}
			if (i == 51)
			{
				casillas[i][0] = 20;
				casillas[i][1] -= 2;
			}
			if (i > 51)
			{
				casillas[i][0] =(byte) ( 20 - ( i - 52 ) );
				casillas[i][1] = 8;
			}
			if (i > 59)
			{
				casillas[i][0] = 12;
				casillas[i][1] -= ( i - 60 );
				casillas[i][2] = 2;
			}
			if (i == 68)
			{
				casillas[i][0] = 10;
				casillas[i][1] = 1;
			}
		}			
	}

	/**
	 * Draws each line centred on x, stacking from y downward by the font height plus 2 pixels.
	 */
	public void drawStrings( Graphics g, String[] txts, int x, int y, int alineacion )
	{
		int man = txts.length;		
		for( int i = 0; i < man; ++i )
		{						
			font.drawString( g, txts[ i ], x, y, BitmapFont.CENTER );
			y += font.fontHeight + 2;
		}
	}
    ////////////////////////////////////////////////////////////////////////
	/////////////////////// METODOS AUXILIARES ////////////////////////////
	///////////////////////////////////////////////////////////////////////
	/**
	 * Centra la vista en la ficha indicada del jugador indicado.
	 */
	public void cambiaScroll( int turno, int indice )
	{
		try
		{
			// The target's pixel position minus half the screen centres it, then the offset is
			// clamped to the scroll limits.
			short midX = (short) ( Kernel.instance.getWidth() >> 1 );
			short midY = (short) ( Kernel.instance.getHeight() >> 1 );
			
			//Mostrar ficha escogida x,y
			if ( fichas[turno][indice] > 0 )
			{
				x = (short) ( casillas[fichas[turno][indice]][0] * Constantes.LADO - midX);
				y = (short) ( casillas[fichas[turno][indice]][1] * Constantes.LADO - midY );
			} else if ( fichas[turno][indice] == 0 )	//Ubicar la mare
			{
				// A piece at home is centred on its colour's exit square.
				x = (short) ( casillas[ mare[ players[turno] * 3 ] ][0] * Constantes.LADO - midX );
				y = (short) ( casillas[ mare[ players[turno] * 3 ] ][1] * Constantes.LADO - midY );			
			} else if ( fichas[ turno ][indice ] < 0 )
			{
				// A ladder piece lies -fichas steps from the entrance along entrada rows 1 and 2,
				// plus the half-square shift of rows 3 and 4.
				x = (short) (casillas[ entrada[0][players[turno]] ][0] * Constantes.LADO
							+ entrada[1][players[turno]] * Constantes.LADO * (- fichas[ turno ][indice ] )
							+ Constantes.mLADO * entrada[4][players[turno]] - midX );
				y = (short) (casillas[ entrada[0][players[turno]] ][1] * Constantes.LADO
							+ entrada[2][players[turno]] * Constantes.LADO * (- fichas[ turno ][indice ] )
							+ Constantes.mLADO * entrada[3][players[turno]] - midY);
			}
			//Comprobando topes
			if( x < 0 ) x = 0;
			if( x > topeX ) x = topeX;
			if( y < 0 ) y = 0;
			if( y > topeY ) y = topeY;
		} catch ( Exception e ) { System.out.println("Cambia scroll: " + e.toString() ); }
	}	
	
	/**
	 * Returns where the current player's piece would end after resDado squares: a ring square, a
	 * ladder step as -1 to -8, or 0 when it may not move. It walks the path without changing
	 * state, and an exception also gives 0. A 5 must take a piece out unless the player's own
	 * barrier holds the exit, and with 6 or 7 lone pieces wait while a shared-square piece can
	 * move.
	 */
	public byte celdaDestino( int indice, int resDado )
	{
		try
		{
			byte celdaDestino = fichas[turno][indice];

			//Primero: obtener la celda de destino
			if ( resDado != 5 )
			{
				if ( celdaDestino == 0 )	//ficha en la mare
					return 0;
			}
			else		//Por tirar el 5 y salir de la mare
			{
				//Si existen fichas en la mare  
				if ( fichas[turno][0] == 0
					 || fichas[turno][1] == 0
					 || fichas[turno][2] == 0
					 || fichas[turno][3] == 0 )
				{
					//Si la salida no está bloqueada por una barrera propia hay que sacar ficha
					if ( casillas[mare[players[turno] * 3]][3] % 10 -1 != turno || 
						 casillas[mare[players[turno] * 3]][3] % 10 -1 != casillas[mare[players[turno] * 3]][3]/10 )
					{
						// The exit is open: only pieces at home may move, each onto the exit
						// square.
						if ( celdaDestino != 0 )
							return 0;
						return mare[ players[turno] * 3 ];
					}
					// The player's own barrier holds the exit, so home pieces stay and the others
					// move normally.
					if ( celdaDestino == 0 )
						return 0;
				} 
				else if ( celdaDestino == 0 ) 
					return 0;	//TODAS las fichas estan FUERA
			}
			//En cualquier movimiento no se pueden mover fichas que ya llegaron a la meta
			if ( fichas[turno][indice] == 70 ) return 0;
			
 			//Con 6 o 7, si una barrera propia puede moverse, sólo se mueven fichas de barrera
			if ( resDado == 6 || resDado == 7)
			{
				// desBlock becomes true when some piece on a shared ring square can walk resDado
				// squares without meeting a barrier or a full ladder step.
				boolean desBlock = false;
				
				for ( int i1 = 0; i1 < 4; i1++ )
				{
					if ( fichas[turno][i1] > 0 && fichas[turno][i1] < 69 && casillas[ fichas[turno][i1] ][3] % 10 != 0 )
					{
						boolean nothing = true;
						byte llegada = fichas[turno][i1];
						
						// Walks that piece square by square, wrapping 68 to 1 and turning onto the
						// ladder after the entrance square.
						for ( int j = 0; j < resDado; j++ )
						{					
							if ( llegada > 0 )						//***avance casillas
							{
								llegada++;
								//Cruzando el tablero
								if ( llegada > 68 ) llegada = 1;
								//Entrando a la escalera
								if ( llegada == entrada[0][players[turno]] +1 )
									llegada = -1;
								//Identificando barreras
								else if ( casillas[llegada][3] > -1 )
									{
										if ( casillas[llegada][3] / 10 == casillas[llegada][3] % 10 -1 )
											nothing = false;
									}
								
							}
							if ( llegada < 0 )						//***avance escalera
							{
								llegada--;
								//Si hay 2 juntas
								if ( escaleras[turno][ -llegada ] == 2 )
									nothing = false;
							}
						}
						if ( nothing == true )
							{ desBlock = true; continue; }
					}
				}
				// A lone piece may not move then, leaving the 6 or 7 to a shared-square piece.
				if ( desBlock == true && casillas[ fichas[turno][indice] ][3] % 10 == 0 )
					return 0;
			}
			//La ficha está en el tbl-->  Enviar ficha a destino
			if ( celdaDestino >= 0 )
			{	
				int res;
				// res counts squares still to go, so the landing square is the step with res == 1.
				for ( res = resDado; res > 0; res-- )
				{
					celdaDestino++;
					
					// False only just after this colour's entrance, when the remaining res squares
					// go up the ladder. Example: entrance 17, piece on 15, move 4: 16, 17, then 18
					// with res 2, giving step -2.
					if ( celdaDestino -1 > entrada[0][players[turno]] 
					     || celdaDestino <= entrada[0][players[turno]] )
					{
						// Past 68 the ring continues at 1; for the colour whose entrance is 68 the
						// ladder test above has already fired.
						if ( celdaDestino == 69 ) celdaDestino = 1;
						
						//Identificando una casilla con barrera o con dos fichas
						if ( casillas[celdaDestino][3] > 0 )
						{
							// A barrier anywhere on the path blocks, while a square with two
							// pieces blocks only as the landing square.
							if ( casillas[celdaDestino][3] % 10 -1 == casillas[celdaDestino][3] / 10 )
								return 0;
							if ( casillas[celdaDestino][3] % 10 != 0 && res == 1 )
								return 0;
						}
					} else
					{
						//Entrando a la escalera con los pasos restantes
						if ( res > 8 ) return 0;
						return (byte) ( -res );
					}
				}
				return celdaDestino;
			}
			else	//La ficha está en la escalera
			{
				// On the ladder moving means more negative: step -3 with 4 gives -7, refused if
				// two pieces stand there; beyond -8 overshoots, and exactly -8 skips the full-step
				// check.
				if ( celdaDestino - resDado < -8 )
					return 0;
				if ( celdaDestino - resDado > -8 )
				{
					if ( escaleras[turno][-( celdaDestino - resDado )] == 2 )
						return 0;
				}
			}
			return (byte) ( celdaDestino - resDado );
		} catch ( Exception e ) { System.out.println("Celda Destino: " + e.toString() ); }
		
		return 0;
	}
	
	/**
	 * Moves the selected piece one step, or two when jumping a shared square, updating casillas,
	 * fichas and escaleras together; paint calls it every few frames until resDado is 0. Leaving
	 * home uses the whole roll, and capture or arrival at the goal switches to FICHA_CAPTURADA,
	 * LLEGADA_META or CAMPEON.
	 */
	public void abandonaCasilla()
	{
		inc = 1;	//Se avanza 1 celda por paso
		// The current square is released first: a lone piece leaves it empty; if this piece was
		// first occupant the second moves up (13 becomes 20), otherwise only the first remains (13
		// becomes 10).
		if ( fichas[turno][indice] > 0 )		//FICHA EN EL TABLERO
        {			
			//Liberando la casilla actual
			if ( casillas[fichas[turno][indice]][3] % 10  == 0 )	//Sola en la casilla
				casillas[fichas[turno][indice]][3] = -1;
			else if ( casillas[fichas[turno][indice]][3] / 10  == turno )
			{
				casillas[fichas[turno][indice]][3] = (byte)
							( (casillas[fichas[turno][indice]][3] % 10 -1 ) * 10 );
			}
			else
				casillas[fichas[turno][indice]][3] = (byte)
						( casillas[fichas[turno][indice]][3] / 10 * 10 );
			//*********** Evalua llegada meta - escaleras:
			if ( fichas[turno][indice] ==  entrada[0][players[turno]] )
			{
				// From its entrance square the piece steps onto ladder step 1, and the return
				// makes this step cost exactly one.
				fichas[turno][indice] = -1;
				escaleras[turno][1]++;
				
				resDado--;
				return;
			}
			else
			{			
				byte llegada;
				// The next square wraps from 69 to 1; if it already holds two pieces the piece
				// jumps two squares, using an extra unit of resDado.
				if ( (llegada = (byte) ( fichas[turno][indice] + inc ) ) == 69 )
					llegada = 1;
				//Si la casilla siguiente está ocupada se avanza de dos en dos
				if ( llegada > 0 && casillas[llegada][3] % 10 > 0 )
				{
					inc = 2; resDado--;
				}
 				fichas[turno][indice] += inc;
			}
			//Si se ha pasado la entrada, la ficha pasa a la escalera
			if ( fichas[turno][indice] == entrada[0][players[turno]] + 1 
					|| fichas[turno][indice] == entrada[0][players[turno]] + 2 )
			{
				// Having passed its entrance by one or two squares, the piece goes to ladder step
				// 1 or 2, since entrance minus position is -1 or -2.
				fichas[turno][indice] = (byte) 
					( entrada[0][players[turno]] - fichas[turno][indice] );
        
				escaleras[turno][-fichas[turno][indice]]++;
				resDado--;
				return;
			}
			
			// A jump from 67 reaches 69 and wraps to 1.
			if ( fichas[turno][indice] >= 69 )
				fichas[ turno ][ indice ] -= 68;
			//se registra la ficha en la celda correspondiente
			if ( casillas[fichas[turno][indice]][3] == -1 )
			{
				// An empty square takes this player alone as turno*10.
				casillas[fichas[turno][indice]][3] = (byte) ( turno * 10 );
			} 
			//Si la casilla está ocupada por un rival (salvo en los seguros) se captura
			else
			{
				boolean bMare = false;
				for ( int i = 0; i < mare.length ; i++ )
					if ( fichas[turno][indice] == mare[i] )
						bMare = true;
				// A capture needs the last step of the move (resDado <= 1), a square off the safe
				// list and a rival as first occupant; that rival's piece goes home, this player
				// holds the square alone and a 20-square bonus follows.
				if ( bMare == false
					 && casillas[fichas[turno][indice]][3] / 10 != turno
					 && resDado <= 1 )
				{
					for ( int b = 0; b < 4; b++ )
						if ( fichas[casillas[fichas[turno][indice]][3] / 10][b]
						               == fichas[turno][indice] )
						{	
							fichas[casillas[fichas[turno][indice]][3] / 10][b] = 0;
							break;
						}
					casillas[fichas[turno][indice]][3] = (byte) ( turno * 10 );
					resDado = 20;
					maquinaEstados( FICHA_CAPTURADA );
					return;
				}
				else
				{
					// Otherwise the piece joins as second occupant: player 2 joining player 1's
					// lone piece turns 10 into 13.
					casillas[fichas[turno][indice]][3] += turno + 1 ;
				}
			}
        }
		else if (fichas[turno][indice] == 0 )		//ENCERRADAS
		{
			// Leaving home puts the piece on its exit square and uses the whole roll, since
			// resDado 1 drops to 0 at the end.
			fichas[turno][indice] = mare[ players[turno] * 3 ];
			resDado = 1;			
			//*********** Evalua salida - fichCapturada
			if ( casillas[fichas[turno][indice]][3] == -1 )
				casillas[fichas[turno][indice]][3] = (byte) ( turno * 10 );
			else
			{
				// A lone occupant gets this piece as second.
				if ( casillas[fichas[turno][indice]][3] % 10 == 0 )
					casillas[fichas[turno][indice]][3] += turno + 1;
				else
				{
					// With two pieces already there one is captured, the second occupant if it is
					// a rival and otherwise the first; the captured piece goes home and this
					// player takes its place in the occupancy.
					if ( ( casillas[fichas[turno][indice]][3] % 10 - 1 ) != turno )
					{					
						for ( int b = 0; b < 4; b++ )
							if ( fichas[casillas[fichas[turno][indice]][3] % 10 -1][b]
							   == fichas[turno][indice] )
							{
								fichas[casillas[fichas[turno][indice]][3] % 10 -1][b] = 0;
								break;
							}
						//poner en 0 ficha que no pertenece al jug
						casillas[fichas[turno][indice]][3] -=
							casillas[fichas[turno][indice]][3] % 10 ;
						casillas[fichas[turno][indice]][3] += turno + 1;
					}
					else		//Capturando la primera ficha de la casilla
					{	
						for ( int b = 0; b < 4; b++ )	
							if ( fichas[casillas[fichas[turno][indice]][3] / 10][b]
   							                    == fichas[turno][indice] )
						{
							fichas[casillas[fichas[turno][indice]][3] / 10][b] = 0;
							break;
						}
						casillas[fichas[turno][indice]][3] -= 
							( casillas[ fichas[ turno ][ indice ] ][ 3 ] / 10) * 10;
						casillas[fichas[turno][indice]][3] +=  turno * 10;
					}
					//***Animar fichCapturada:
					resDado = 20;
					maquinaEstados( FICHA_CAPTURADA );
				}
			}
		}
		else		//MOV EN ESCALERA
		{
			// The piece moves one step deeper, and the step counts in escaleras follow it.
			escaleras[turno][-fichas[turno][indice]]--;
			fichas[turno][indice] --;
			escaleras[turno][-fichas[turno][indice]]++;
			// Step -8 is the goal: the piece is stored as 70, and the message depends on whether
			// all four have arrived.
			if ( fichas[turno][indice] == -8 )	//Llegada a la meta
			{
				fichas[turno][indice] = 70;
				
				//Si existen las 4 fichas en la meta
				if ( fichas[turno][0] == 70
					 && fichas[turno][1] == 70
					 && fichas[turno][2] == 70
					 && fichas[turno][3] == 70 )
					{
					maquinaEstados( CAMPEON );
					}
				else
					maquinaEstados( LLEGADA_META );
			}
		}
		
		resDado--;	
	}
	
	//Elección de ficha de la máquina
	public void riesgo( int res)
	{
		// Scores start at 50 and the highest nonzero score wins, even one below zero; 0 means the
		// piece cannot move, so all zeros means every piece is blocked.
		short [] riesgo = new short[]{ 50, 50, 50, 50 };
		final int tirada = res;
		
		// Leaving home scores 1000, breaking a barrier with 6 or 7 2000, and each player 0 piece
		// up to seven squares behind adds 40. Turning onto the ladder adds 20, the goal 25, a safe
		// square 30, joining its own piece 35, and landing on a lone player 0 piece 100. Passing a
		// player 0 piece costs 40. A barrier, full ladder step, full landing square or overshoot
		// gives 0.
		l1: for ( byte indice = 0; indice < 4; indice++ )
		{
			// The simulation below may raise res for this piece alone.
			res = tirada;
			byte llegada = fichas[ 1 ][ indice ];
			
			if ( llegada != 70 )
			{
				if ( llegada != 0 )	//La ficha ha salido
				{
					//Ficha en barrera
					if ( ( res == 6 || res == 7)
						 && fichas[1][ indice ] > 0
						 && casillas[fichas[1][indice]][3] % 10 != 0 )
						riesgo[indice] = 2000;
							
					//Comprobando si está en un seguro
					boolean bMare = false;
					for ( int i = 0; i < mare.length ; i++ )
						if ( mare[i] == llegada )
							bMare = true;
							
					//Amenazas en las 7 casillas anteriores
					if ( bMare == false )
						for ( int i2 = 1; i2 <= 7 ; i2++ )
						{
							// Walks back seven squares, wrapping from 1 to 68; a piece on the
							// ladder is not checked.
							if ( llegada > 0 )
								llegada--;
							if ( llegada == 0 )				//Vuelta al final del tablero
								llegada = 68;
							if ( llegada > 0 )				//Posibilidades ataque
								if ( casillas[llegada][3] >= 0 && casillas[llegada][3] / 10 == 0 )
									riesgo[indice] += 40;
								else if ( casillas[llegada][3] % 10 == 1 )
									riesgo[indice] += 40;
						}				
							
							
						byte lleg = fichas[1][indice];
								
						//Simulando el movimiento
						for ( int i = 1; i <= res ; i++ )
						{
							// Ring steps count up and ladder steps count down; a full ladder step
							// on the way rules the piece out.
							if ( lleg > 0 ) lleg++;
							//Barrera en la escalera
							if ( lleg < 0 )
								if ( --lleg > -8 )							
									if ( escaleras[1][-lleg] == 2 )
									{	
										riesgo[indice] = 0;							
										continue l1;
									}			
							if ( lleg > 68 ) lleg = 1;
								
							//Casillas intermedias
							if ( i < res )
							{
								// Reaching -8 before the last step overshoots the goal.
								if ( lleg == -8 )
								{
									riesgo[indice] = 0;									
									continue l1;
								}
								if( lleg > 0 )
									if ( casillas[lleg][3] > -1 )
									{
										if ( casillas[lleg][3] / 10 == casillas[lleg][3] % 10 - 1 ) 
										{
											riesgo[indice] = 0;
											continue l1;
										}
										else if ( casillas[lleg][3] < 10 ) riesgo[indice] -= 40;
									}
								// At the entrance the simulated piece moves to step -1 and res
								// grows by one, extending the loop by a step.
								if ( lleg == entrada[0][players[1]] )
								{
									riesgo[indice] += 20; 
									lleg = -1;									
									res++;
								}
							}
							else	//Casilla final
							{
								// Scores the landing square.
								if ( lleg == -8 ) 
								{
									riesgo[indice] += 25;
									System.out.println( "meta" );
								}
								for (int c = 0; c < mare.length ; c++)	//seguros
									if ( mare[c] == lleg )
										riesgo[indice] += 30;
								if ( lleg > 0 )
								{
									if ( casillas[lleg][3] >= 0
										 && casillas[lleg][3] % 10 != 0 )	//Barrera en destino
									{
										riesgo[indice] = 0;
										continue l1;
									}
									else if ( casillas[lleg][3] == 10 )
										riesgo[indice] += 35;
									else if ( casillas[lleg][3] == 0 )
										riesgo[indice] += 100;
								}
							}
						}
				} else	//Ficha en casa
				{
					// A piece at home leaves only on a 5, and not when occupancy 12, player 1's
					// own barrier, fills the exit square.
					if ( res != 5 || casillas[mare[ players[ 1 ] * 3 ]][3] == 12 )
						riesgo[ indice ] = 0;
					else
						riesgo[ indice ] = 1000;
				}
			} else riesgo[ indice ] = 0;	//Meta
		}

		byte indice = 0;
		short maximo = 0;	
		// Ties keep the lower index; maximo 0 stands for nothing picked yet.
		for ( byte i = 0; i < 4; i++ )
			if ( riesgo[i] != 0 && ( maximo == 0 || riesgo[i] > maximo ) )
			{
				indice = i;
				maximo = riesgo[i];
			}			
		this.indice = indice;		//Riesgo efectuado
		// estado is already MOVIMIENTO_FICHA, so paint walks the chosen piece from here; with
		// every score 0 the turn passes instead.
		cambiaScroll(1, this.indice);
			
		//Fichas bloqueadas
		if ( riesgo[0] == 0 && riesgo[1] == 0
			 && riesgo[2] == 0 && riesgo[3] == 0 )
			maquinaEstados( FICHAS_BLOQUEADAS );
	}
	
	/**
	 * Searches for the next piece of the current player that can move, starting after indiceInicio
	 * and wrapping past 3, and keeps its destination in casillaDest. Four refusals in a row switch
	 * to FICHAS_BLOQUEADAS. Then it sets the highlight rectangle on the destination and centres
	 * the view on the piece.
	 */
	public void cambiaFicha( int indiceInicio )
	{	
		this.indice = (byte) indiceInicio;
		try
		{
			short flag_infin = 0;
			
			synchronized(this)
			{
				do
				{
					indice++;
					if (indice > 3) indice = 0;
					
					casillaDest = celdaDestino( indice, resDado );
					
					// The search stops at the first movable piece, so four refusals mean all four
					// were tried.
					if ( casillaDest == 0 ) flag_infin++;
					//Ninguna ficha puede moverse
					if ( flag_infin == 4 )
					{
						maquinaEstados( FICHAS_BLOQUEADAS );
						return;
					}
								
				}while ( casillaDest == 0 );
			}
		}
		catch(Exception e) { System.out.println("Cambia ficha 1: " + e.toString()); }
		//No se corre el riesgo q sea 0
		if ( casillaDest < 0 )
		{
			// A ladder destination lies -casillaDest steps from the entrance along entrada rows 1
			// and 2; colours 1 and 2 get a 15 by 30 highlight, the others 30 by 15.
			bloqueXdest = (byte) ( casillas[entrada[0][players[turno]]][0] + entrada[1][players[turno]] * ( - casillaDest ) );
			bloqueYdest = (byte) ( casillas[entrada[0][players[turno]]][1] + entrada[2][players[turno]] * ( - casillaDest ) );
			if ( players[turno] == 1 || players[turno] == 2 )
				{ dX = 15; dY = 30; }
			else { dX = 30; dY = 15; }
		}
		else
		{
			// Orientation 3 squares get the tall 15 by 30 highlight.
			bloqueXdest = casillas[casillaDest][0];	
			bloqueYdest = casillas[casillaDest][1];		
			if ( casillas[casillaDest][2] == 3 )				//vertical-horizontal
				{ dX = 15; dY = 30; }
			else
				{ dX = 30; dY = 15; }
		}	
		cambiaScroll(turno, indice);	
	}
    
    /**
     * Saves one 24-byte record named PARTIDA: bytes 0 to 3 hold nPlayers, turno, contraMovil and a
     * sound flag (0 when sound is on), then five bytes per player, its colour and four piece
     * positions, so four players fill 4 + 4 * 5 = 24. Occupancy and ladder counts are rebuilt on
     * load from the positions.
     */
    public void guardaPartida()
    {
        byte[][] data = new byte[1][24];
        
        try
        {
            for ( int i = 0; i < 22; ++i )  data[0][i] = 0;

            //turno, contra movil, jugadores, fichas
            data[0][0] = nPlayers;
            data[0][1] = turno;
            data[0][2] = contraMovil;
			if( App.mainMenu.bSound )
				data[0][3] = 0;
			else
				data[0][3] = 1;

            int index = 4;
            for ( int i = 0; i < fichas.length; ++i )
            {
                data[0][index] = players[ i ];
                ++index;
                for ( int j = 0; j < 4; ++j )
                {
                    data[0][index] = fichas[i][j];
                    ++index;
                }
            }
        } catch ( Exception e )
        {
        }
                
        // Saved even if filling failed, with the bytes written up to that point.
        Kernel.saveRMS( "PARTIDA", data, 0 );
    }
    
	/**
	 * Restores a saved game: checks the player count, rebuilds the board, then replays each ring
	 * piece into casillas occupancy and each ladder piece into escaleras. A count outside 1 to 4
	 * or any exception clears bExitTemp instead.
	 */
	public void leePartida()
	{
		try
		{			
			byte[] data = Kernel.loadRMS( "PARTIDA", 0 )[0];
			
			bExitTemp = true;

			if ( data[3] == 0 )
				App.mainMenu.bSound = true;
			else
				App.mainMenu.bSound = false;

            byte numJugadores = data[0];
			// A finished game was saved with 0 players, so it stops here.
			if( numJugadores <=0 || numJugadores >4 )
			{
				bExitTemp = false;
				return;
			}
			nPlayers = numJugadores;
			fichas   = new byte[nPlayers][4];
			escaleras = new byte[nPlayers][10];
			// The new arrays start at zero, so six counts and last moved pieces are not carried
			// over.
			seis   	 = new byte[nPlayers];
			ultDes   	 = new byte[nPlayers];
			
			// Comes before reading turno and colours, because inicializaParchis sets turno to 0
			// and players to -1.
			inicializaParchis();
			
			turno = data[1];
            contraMovil = data[2];
			int index = 4;
			for ( int i =0 ; i < nPlayers; ++i )
			{
				players[i] = data[index];
				++index;
				
				for ( int j = 0; j < 4; ++j )
				{
					fichas[i][j] = data[index];
					++index;

					// Pieces are replayed in player order: the first found on a square becomes its
					// first occupant (i*10) and a second adds i+1.
					if ( fichas[i][j] > 0 && fichas[i][j] < 69 )
					{
						if ( casillas[ fichas[i][j] ][3]== -1 )
							casillas[ fichas[i][j] ][3] = (byte) ( i * 10 );
						else 
							casillas[ fichas[i][j] ][3] += i + 1;
					}
					// A ladder piece at step -s adds one to escaleras[i][s].
					if ( fichas[i][j] < 0 )
						escaleras[i][-fichas[i][j]]++;
				}
			}
			App.mainMenu.op = MainMenu.CONTINUE;
			// As a new game does: INICIO_TURNO steps turno on to the saved player and makes its
			// banner.
			turno--;
			maquinaEstados( INICIO_TURNO );

		} catch ( Exception e ) { 
		    bExitTemp = false;
		    System.out.println( "LLE PARTIDA: " + e.toString() ); 
		}
	}	
	
	/**
	 * Clears held keys and pauses the kernel while the section is hidden, resuming it when shown.
	 */
	public void show ( boolean show ) 
	{
        Kernel.instance.keyStatus = 0;
        Kernel.instance.pause ( !show );
    }
}
