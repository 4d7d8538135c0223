/*
 * Draws text with the MIDP system fonts: font 0 is the plain text, font 1 the highlight. Strings
 * break at '\n' and wrap at the width they are given; an anchor without a vertical part is taken
 * as TOP.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public static int[] fontHeights;        //Line height of each font
    private static Font[] fonts;
    private static final int[] colours = { 0x000000, 0x7a1c00 };

    /**
     * Constructor
     */
    public TextRenderer ()
    {
        fonts = new Font[] {
            Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
        };
        fontHeights = new int[] { fonts[0].getHeight (), fonts[1].getHeight () };
    }

    /**
     * Draws text from y downwards, line by line, while the lines fit in height.
     */
    public final void drawString (Graphics g, String text, int x, int y, int width, int height,
        byte font, int anchor)
    {
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
            anchor |= Graphics.TOP;

        g.setFont (fonts[font]);
        g.setColor (colours[font]);

        Vector lines = wrap (text, width, font);
        for (int i = 0; i < lines.size () && (i == 0 || (i + 1) * fontHeights[font] <= height); i++)
            g.drawString ((String) lines.elementAt (i), x, y + i * fontHeights[font], anchor);
    }

    public final int charWidth (Graphics g, char c, byte font)
    {
        return fonts[font].charWidth (c);
    }

    public final void drawChar (Graphics g, char c, int x, int y, byte font)
    {
        g.setFont (fonts[font]);
        g.setColor (colours[font]);
        g.drawChar (c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks text into lines at '\n' and between words, so each line fits in width where its
     * words allow.
     */
    static Vector wrap (String text, int width, byte font)
    {
        Vector lines = new Vector ();
        int start = 0;

        while (start <= text.length ())
        {
            int end = text.indexOf ('\n', start);
            if (end < 0) end = text.length ();

            String line = "";
            int word = start;
            while (word < end)
            {
                int next = text.indexOf (' ', word);
                if (next < 0 || next > end) next = end;
                String piece = text.substring (word, next);

                if (line.length () > 0 && fonts[font].stringWidth (line + " " + piece) > width)
                {
                    lines.addElement (line);
                    line = piece;
                }
                else line = line.length () > 0 ? line + " " + piece : piece;
                word = next + 1;
            }
            lines.addElement (line);
            start = end + 1;
        }
        return lines;
    }
}
