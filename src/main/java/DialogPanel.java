/*
 * Panel with a title and a wrapped body. setup places it and chooses the body's font; a panel
 * set up to scroll moves its body a line at a time on the up and down keys, and stops at the
 * first and last lines. textY, textWidth and textHeight give the body's area.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogPanel {
    public TextRenderer font;       //Renderer the panel draws with
    public int textY;               //Top of the body
    public int textWidth;           //Width of the body
    public int textHeight;          //Height of the body

    private int x;
    private int y;
    private int width;
    private int height;
    private byte bodyFont;
    private boolean scrolls;
    private String title = "";
    private Vector lines = new Vector ();
    int firstLine;                  //Top line shown

    public final void setup (int x, int y, int width, int height, byte font, boolean scrolls)
    {
        int padding = GameCanvas.textPadding;

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.bodyFont = font;
        this.scrolls = scrolls;
        textY = y + padding + TextRenderer.fontHeights[1] + padding;
        textWidth = width - 2 * padding;
        textHeight = y + height - padding - textY;
    }

    public final void setText (String title, String body)
    {
        this.title = title;
        lines = TextRenderer.wrap (body, textWidth, bodyFont);
        firstLine = 0;
    }

    public final void paint (Graphics g)
    {
        int lineHeight = TextRenderer.fontHeights[bodyFont];

        g.setColor (0xfff4e0);
        g.fillRect (x, y, width, height);
        g.setColor (0x7a1c00);
        g.drawRect (x, y, width - 1, height - 1);

        font.drawString (g, title, x + (width >> 1), y + GameCanvas.textPadding, width,
            TextRenderer.fontHeights[1], (byte) 1, Graphics.HCENTER | Graphics.TOP);

        for (int i = 0; i < visibleLines () && firstLine + i < lines.size (); i++)
            font.drawString (g, (String) lines.elementAt (firstLine + i), x + GameCanvas.textPadding,
                textY + i * lineHeight, textWidth, lineHeight, bodyFont, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Scrolls the body on up (game action or 2) and down (game action or 8).
     */
    public final void keyPressed (int keyCode)
    {
        if (!scrolls) return;

        if (keyCode == 1 || keyCode == 50) scrollTo (firstLine - 1);
        else if (keyCode == 6 || keyCode == 56) scrollTo (firstLine + 1);
    }

    /**
     * Shows the body from the given line, kept within its ends.
     */
    public final void scrollTo (int line)
    {
        firstLine = Math.max (0, Math.min (line, lines.size () - visibleLines ()));
    }

    private int visibleLines ()
    {
        return Math.max (1, textHeight / TextRenderer.fontHeights[bodyFont]);
    }
}
