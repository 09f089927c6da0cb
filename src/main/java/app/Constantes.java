/*
 * Static numeric settings shared by other classes; meta is a mutable array, and the rest are
 * compile-time constants.
 */
package app;

public class Constantes
{

	/**
	 * TextScreen.setWindow adds this to scroll on each paint, so text moves up two pixels at a
	 * time.
	 */
	public static final byte vScroll = -2;
	public static final byte xTABLA = 8;
	public static final byte yTABLA = 8;
	public static final byte LADO = 15;
	public static final byte mLADO = 7;
	public static final byte incScroll = 5;
	public static final short COLUMNAS = 22;
	public static final short FILAS = 22;
	public static short[][] meta = {{114,144,108,114},{108,114,114,144},{0,1,2,1},{0,0,0,1}};
	public static final byte xVirtual = 20;
	public static final byte topeXDado = 100;
	public static final byte yDado = 70;
	public static final byte yTablej = 48;
	public static final byte separacionPuntos = 10;
}
