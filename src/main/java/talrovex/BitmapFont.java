/*
 * Loads a bitmap font from a resource made of a type byte, a length-prefixed image, a glyph count
 * minus one, and seven bytes per glyph: a character code followed by six metric bytes. chr holds
 * the six metrics of each glyph, and chrIndex maps the low byte of a char to that glyph's offset
 * in chr. Each glyph is drawn by clipping to its rectangle and drawing the whole image shifted.
 * drawString holds accent characters and draws them over the following character.
 */
package talrovex;

import com.privedor.game.Kernel;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	/**
	 * The low nibble is the horizontal anchor and the high nibble the vertical one; each acts as a
	 * multiplier of half the width or height.
	 */
	public static final int LEFT = 0x00;
	public static final int CENTER = 0x01;
	public static final int RIGHT = 0x02;
	public static final int TOP = 0x00;
	public static final int MIDDLE = 0x10;
	public static final int BOTTOM = 0x20;

	public Image image;
	public static final int CHR_SIZE = 6;
    public static final int X = 0;
    public static final int Y = 1;
    public static final int WIDTH = 2;
    public static final int HEIGHT = 3;
    public static final int OFFSET_Y = 4;
    public static final int ADVANCE = 5;

	/**
	 * Six signed bytes per glyph, so a metric above 127 reads as negative.
	 */
	public byte[] chr;
    /**
     * Codes with no glyph keep offset 0 and draw the first glyph loaded.
     */
    public short[] chrIndex;
    /**
     * Offsets in chr of the accent glyphs that drawString places over the next character.
     */
    public int ind_tilde;
    public int ind_dieresis;
    public int ind_tilde_inv;
    public int ind_circunflejo;
    public int ind_rabito;

    public int fontHeight;

	public BitmapFont(String fname)
	{

		DataInputStream dis = null;
		int fontChrs = 0;
		int imgLength = 0;
		byte[] imgData;

		try
		{
			dis = new DataInputStream(getClass().getResourceAsStream(fname));

			dis.readByte();//Type
			imgData = new byte[imgLength = dis.readInt()];
			Kernel.readStreamData(dis, imgData, 0, imgLength);
			image = Image.createImage(imgData, 0, imgLength);

			// The count is stored minus one: byte 0 means 1 glyph and 255 means 256.
			fontChrs = (dis.readByte() & 0xFF) + 1;

			chr = new byte[fontChrs * CHR_SIZE];
			chrIndex = new short[256];
			fontHeight = 0;
			int index;
			int ofs;
			for (int i = 0; i < fontChrs; i++)
			{
				ofs = i * CHR_SIZE;
				index = dis.readByte() & 0xFF;

				chr[ofs + X] = dis.readByte();
				chr[ofs + Y] = dis.readByte();
				chr[ofs + WIDTH] = dis.readByte();
				chr[ofs + HEIGHT] = dis.readByte();
				// fontHeight is the tallest glyph height, used for vertical anchoring.
				if (chr[ofs + HEIGHT] > fontHeight)
					fontHeight = chr[ofs + HEIGHT];
				chr[ofs + OFFSET_Y] = dis.readByte();
				chr[ofs + ADVANCE] = dis.readByte();

				chrIndex[index] = (short)ofs;
			}
			ind_tilde = chrIndex[180];
			ind_dieresis = chrIndex[168];

			ind_tilde_inv = chrIndex[96];
			ind_circunflejo = chrIndex[94];
			ind_rabito = chrIndex[126];
		}
        catch (Exception e)
		{
			// A missing or damaged font is reported where it fails, not later where it is drawn.
			e.printStackTrace();
		}
		try {dis.close();} catch (Exception e) {}
	}

	/**
	 * Only the low 8 bits of c are used, so chars above 255 share glyphs with lower codes.
	 */
	public int getAdvance(char c)
    {
    	return chr[chrIndex[c & 0xFF] + ADVANCE];
    }

	public int getWidth(char c)
    {
    	return chr[chrIndex[c & 0xFF] + WIDTH];
    }

	public int getHeight()
    {
    	return fontHeight;
    }


    public int stringWidth(String text)
    {
    	short index;
    	int width = 0;

    	for (int i = 0, c = text.length(); c != 0; c--, i++)
    	{
    		// Accent characters add no width, as drawString draws them over the next character.
    		if ("´`^~¨".indexOf(text.charAt(i)) >= 0)
    			continue;
    		index = chrIndex[text.charAt(i) & 0xFF];

   			// The final character adds its glyph width rather than its advance; for "AB" with A
   			// advancing 6 and B 5 wide, the result is 11.
   			width += (c > 1 ? chr[index + ADVANCE] : chr[index + WIDTH]);
    	}

    	return width;
    }

   	public void drawChar(Graphics g, char c, int x, int y, int anchor)
    {
    	short index;

    	// CENTER shifts by half the advance and RIGHT by twice that; an advance of 7 gives shifts
    	// of 3 and 6.
    	if ((anchor & 0xF) != LEFT)
    		x -= (getAdvance(c) >> 1) * (anchor & 0xF);

   		if ((anchor & 0xF0) != TOP)
   			y -= (fontHeight >> 1) * (anchor >> 4 & 0xF);
		index = chrIndex[c & 0xFF];

		int bx, by,bw, bh;

		// The caller's clip is saved and restored after the glyph is drawn.
		bx = g.getClipX();
		by = g.getClipY();
		bw = g.getClipWidth();
		bh = g.getClipHeight();

		g.clipRect(x, y + chr[index + OFFSET_Y], chr[index + WIDTH], chr[index + HEIGHT]);
		// Shifts the image so the glyph at (X, Y) lands at x, y+OFFSET_Y inside the clip.
		g.drawImage(image, x - chr[index + X], y + chr[index + OFFSET_Y] - chr[index + Y], 0);

		g.setClip(bx, by, bw, bh);
    }

   	public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
		int bx, by,bw, bh;
    	short index;
		int cx, cy;
		// Offset of an accent waiting for the next character; 0 means none.
		int offsetIndex = 0;

		if ((anchor & 0xF) != LEFT)
    		x -= (stringWidth(text) >> 1) * (anchor & 0xF);

   		if ((anchor & 0xF0) != TOP)
   			y -= (fontHeight >> 1) * (anchor >> 4 & 0xF);

   		bx = g.getClipX();
		by = g.getClipY();
		bw = g.getClipWidth();
		bh = g.getClipHeight();

	    for (int i = 0, c = text.length(); c != 0; c--, i++)
	    {
	 		switch (text.charAt(i))
	    	{
	    		case '´':
	    			offsetIndex = ind_tilde;
	    			break;
	    		case '`':
	    			offsetIndex = ind_tilde_inv;
	    			break;
	    		case '^':
	    			offsetIndex = ind_circunflejo;
	    			break;
	    		case '~':
	    			offsetIndex = ind_rabito;
	    			break;
	    		case '¨':
	    			offsetIndex = ind_dieresis;
	    			break;
	    		default:
	    			index = chrIndex[text.charAt(i) & 0xFF];
					// The clip is reset for each glyph because clipRect only narrows it.
					g.setClip(bx, by, bw, bh);
					g.clipRect(x, y + chr[index + OFFSET_Y], chr[index + WIDTH], chr[index + HEIGHT]);
					g.drawImage(image, x - chr[index + X], y + chr[index + OFFSET_Y] - chr[index + Y], 0);

					// draw the pending accent over the current character
					if (offsetIndex != 0)
					{
						// Aligns the accent's advance to the right end of the character's advance,
						// vertically at the accent's own OFFSET_Y.
						cx = x + chr[index + ADVANCE] - chr[offsetIndex + ADVANCE];
						cy = y + chr[offsetIndex + OFFSET_Y];
						g.setClip(bx, by, bw, bh);
						g.clipRect(cx, cy, chr[offsetIndex + WIDTH], chr[offsetIndex + HEIGHT]);
						g.drawImage(image, cx - chr[offsetIndex + X], cy - chr[offsetIndex + Y], 0);
						offsetIndex = 0;
					}

					x += chr[index + ADVANCE];
	    	}
    	}

		g.setClip(bx, by, bw, bh);
    }
}
