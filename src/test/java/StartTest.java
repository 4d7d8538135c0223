/*
 * Starts the game fresh and checks the intro image, the config palette and the sound prompt. It
 * then accepts sound and tests the main menu: its entries, the cursor row painted in the highlight
 * colour, and up and down wrapping around the entries.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start, the intro and the main menu. */
public class StartTest {

    /** Counts the pixels of one colour in a band of rows. */
    private static int count (Image image, int colour, int top, int height)
    {
        int[] pixels = new int[image.getWidth () * height];
        // Reads a band of rows across the full width; masking to 24 bits below ignores alpha.
        image.getRGB (pixels, 0, image.getWidth (), 0, top, image.getWidth (), height);
        int n = 0;
        for (int p : pixels) if ((p & 0xffffff) == colour) n++;
        return n;
    }

    @Test
    public void introLeadsThroughTheSoundPromptToTheMainMenu ()
    {
        GameCanvas game = GameHost.start ();
        assertNotNull ("intro image", GameCanvas.introImage);
        assertEquals ("the config palette colours the logo splashes", 4, GameCanvas.palette.length);
        assertEquals ("Play with sound?", GameHost.label (25));

        GameHost.press (GameHost.SOFT_RIGHT);
        GameHost.waitFor ("the main menu", () -> GameCanvas.gameState == 2);
        assertTrue ("sound is on", SoundPlayer.enabled);
        assertEquals (0, game.menuState);
        assertArrayEquals (game.mainMenuItems, game.currentMenu);
        assertEquals ("Play", GameHost.label (game.currentMenu[game.menuCursor]));

        // The cursor row is drawn in the highlight font's colour, the rows around it are not
        Image screen = Image.createImage (ScreenInfo.width, ScreenInfo.height);
        Game.canvas.paint (screen.getGraphics ());
        // The cursor row comes from the menu layout: half the free space below the 46-pixel top
        // and above a line of font 0, less half of five rows, then two rows down.
        int cursorRow = 44 + 2 + ((ScreenInfo.height - TextRenderer.fontHeights[0] - 2 - 46) >> 1)
            - (5 * GameCanvas.lineHeight >> 1) + 2 * GameCanvas.lineHeight;
        // The cursor row shows more than 20 pixels of the highlight colour; the row above has none
        // of it, and its text is black instead.
        assertTrue (count (screen, 0x7a1c00, cursorRow, GameCanvas.lineHeight) > 20);
        assertEquals (0, count (screen, 0x7a1c00, cursorRow - GameCanvas.lineHeight, GameCanvas.lineHeight));
        assertTrue (count (screen, 0x000000, cursorRow - GameCanvas.lineHeight, GameCanvas.lineHeight) > 20);

        // Up and down wrap around the seven entries
        GameHost.press (GameHost.UP);
        assertEquals ("Gallery", GameHost.label (game.currentMenu[game.menuCursor]));
        GameHost.press (GameHost.DOWN, GameHost.DOWN);
        assertEquals ("Practice", GameHost.label (game.currentMenu[game.menuCursor]));
        // Practice is the second of seven entries, so six DOWN presses wrap back round to Play.
        for (int i = 0; i < 6; i++) GameHost.press (GameHost.DOWN);
        assertEquals ("Play", GameHost.label (game.currentMenu[game.menuCursor]));
    }
}
