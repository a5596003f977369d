/*
 * Draws text from an image strip in which each glyph is a fixed-size cell. A glyph is found by its
 * character's position in the charset string. The anchor bits first shift the start point, and
 * then glyphs are laid out left to right, one cell width apart.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public Image sheet;
    private byte charWidth;
    private byte charHeight;
    public String charset;
    public short fallbackIndex;

    public BitmapFont(Image image, int width, int height, String chars, int fallback) {
        sheet = image;
        charWidth = (byte) width;
        charHeight = (byte) height;
        charset = chars;
        // A fallback of -1 picks the position of '?' in the charset. If the charset has no '?',
        // unknown characters draw nothing but still advance the pen.
        fallbackIndex = (short) (fallback == -1 ? chars.indexOf(63) : fallback);
    }

    public final int drawString(String s, int i, int j, int k) {
        return drawStringTo(MainCanvas.instance.graphics, s, i, j, k);
    }

    public final int drawStringTo(Graphics graphics, String s, int i, int j, int k) {
        if (s == null || graphics == null) {
            return i;
        }
        // Bit 1 centres the text on x: with 8-pixel cells and 5 characters, x moves left by 20.
        // Bit 8 right-aligns instead.
        if ((k & 1) == 1) {
            i -= (charWidth * s.length()) >> 1;
        } else if ((k & 8) == 8) {
            i -= charWidth * s.length();
        }
        // Bit 2 centres vertically by half a cell, and bit 0x20 puts the text's bottom at y.
        if ((k & 2) == 2) {
            j -= charHeight >> 1;
        } else if ((k & 0x20) == 32) {
            j -= charHeight;
        }
        try {
            for (int l = 0; l < s.length(); l++) {
                char c = s.charAt(l);
                int i1;
                if ((i1 = charset.indexOf(c)) == -1) {
                    i1 = fallbackIndex;
                }
                if (i1 >= 0) {
                    // Glyph n sits at x = n * charWidth in the sheet. Anchor 20 is TOP|LEFT, so
                    // each cell is placed by its top-left corner.
                    graphics.drawRegion(sheet, i1 * charWidth, 0, charWidth, charHeight, 0, i, j, 20);
                }
                i += charWidth;
            }

        } catch (Throwable throwable) {
        }
        // Returns the x just past the last glyph, which callers use to place something after the
        // text. If drawing throws, the x reached so far is returned.
        return i;
    }
}
