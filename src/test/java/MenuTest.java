/*
 * Drives the main menu of one running game, started once before the tests and shared by all of
 * them, and checks what each screen shows and changes. The tests run in name order because they
 * depend on each other: each ends back on the main menu, t03 unlocks every level for t05 to reset,
 * and t04 and t06 put back the tables they change. GameHost sends the keys and waits on the game's
 * static state; t02 and picture() call DialogPanel and paint directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help, About, Records and statistics, Options and the Gallery. */
@FixMethodOrder (MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void start ()
    {
        game = GameHost.startToMenu ();
    }

    private static void back ()
    {
        // Backs out of the current screen and waits for state 2, so the next test starts from the
        // menu.
        GameHost.press (GameHost.SOFT_LEFT);
        GameHost.waitFor ("the menu", () -> GameCanvas.gameState == 2);
    }

    @Test
    public void t01_helpScrollsAndAboutShowsTheVersion ()
    {
        GameHost.choose (7);
        assertEquals (6, GameCanvas.gameState);
        GameHost.press (GameHost.DOWN, GameHost.DOWN);
        assertEquals (2, game.dialogPanel.firstLine);
        GameHost.press (GameHost.UP);
        assertEquals (1, game.dialogPanel.firstLine);
        back ();

        GameHost.choose (6);
        assertEquals (6, GameCanvas.gameState);
        assertEquals ("1.0.0", GameCanvas.appVersion);
        back ();
    }

    @Test
    public void t02_dialogBodyStopsAtItsEnds ()
    {
        DialogPanel panel = new DialogPanel ();
        panel.font = GameCanvas.textRenderer;
        panel.setup (0, 0, 160, 100, (byte) 0, true);
        // Twenty lines taller than the body, so scrollTo's clamp to size minus visible lines
        // decides where scrolling stops.
        panel.setText ("Title", "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\n18\n19\n20");
        int shown = panel.textHeight / TextRenderer.fontHeights[0];

        panel.keyPressed (1);
        assertEquals (0, panel.firstLine);
        for (int i = 0; i < 30; i++) panel.keyPressed (6);
        assertEquals (20 - shown, panel.firstLine);
        panel.scrollTo (-1);
        assertEquals (0, panel.firstLine);

        // setup keeps the text and firstLine 0; with scrolls false keyPressed returns early, so a
        // down key no longer moves it.
        panel.setup (0, 0, 160, 100, (byte) 0, false);
        panel.keyPressed (6);
        assertEquals ("a panel that does not scroll", 0, panel.firstLine);
    }

    @Test
    public void t03_recordsOpenAtTheLastLevelPlayedAndFlipToStatistics ()
    {
        // Unlock every level and step the selector to level 40, then back to the menu
        GameHost.openSelector ();
        GameHost.press ('*', '3', '4', '9', '7', '6', '#', '1', '*');
        // Holding may run past level 40, so the loop below steps back down.
        GameHost.hold (GameHost.UP, "level 40", () -> GameCanvas.currentLevel >= 40);
        while (GameCanvas.currentLevel > 40) GameHost.press (GameHost.DOWN);
        back ();
        assertEquals (0, game.menuState);

        GameHost.choose (4);
        assertEquals (5, GameCanvas.gameState);
        assertEquals (39 - 1, game.dialogPanel.firstLine);
        GameHost.press (GameHost.SOFT_RIGHT);
        assertEquals ("statistics", 13, GameCanvas.gameState);
        GameHost.press (GameHost.SOFT_RIGHT);
        assertEquals (5, GameCanvas.gameState);
        back ();
    }

    @Test (timeout = 20000)
    public void t04_statisticsAndRecordListText ()
    {
        // Copies are restored in finally so later tests see the real scores even if an assertion
        // fails.
        short[] scores = GameCanvas.levelScores.clone ();
        String[] names = GameCanvas.levelNames.clone ();
        try
        {
            GameCanvas.levelScores[0] = 12;
            GameCanvas.levelNames[0] = "AB";
            GameCanvas.levelScores[2] = 19;
            GameCanvas.levelNames[2] = "%2U";
            // Levels 1 and 3 are solved: 12 + 19 = 31 moves, and 31 / 2 averages to 15 with
            // integer division.
            assertEquals ("Levels solved: 2\nTotal moves: 31\nAverage moves: 15", GameCanvas.getStatsText ());
            assertTrue (GameCanvas.getLevelListText ().startsWith ("1. 12 AB\n2. - \n3. 19 %2U\n"));
            assertEquals (80, GameCanvas.getLevelListText ().split ("\n").length);
        } finally
        {
            System.arraycopy (scores, 0, GameCanvas.levelScores, 0, scores.length);
            System.arraycopy (names, 0, GameCanvas.levelNames, 0, names.length);
        }
        // With the tables restored no level counts as solved, so every figure is 0.
        assertEquals ("Levels solved: 0\nTotal moves: 0\nAverage moves: 0", GameCanvas.getStatsText ());
        assertEquals ("New record: 9 moves! Your best is now 9.",
            GameCanvas.formatString ((short) 44, new Object[] { new Integer (9) }));
    }

    @Test
    public void t05_optionsCycleTheSoundAndResetAfterAsking ()
    {
        GameHost.choose (13);
        assertEquals (2, game.menuState);
        String sound = GameHost.label (14);
        GameHost.choose (14);
        assertEquals (3, GameCanvas.optionValues[GameCanvas.optionIndex]);
        assertEquals (sound + GameHost.label (15), sound + "On");
        GameHost.press (GameHost.SOFT_RIGHT);
        // Choosing the sound entry moved it to value 3; the confirm key sets it to 0 and turns
        // sound off.
        assertEquals (0, GameCanvas.optionValues[GameCanvas.optionIndex]);
        assertTrue (!SoundPlayer.enabled);

        GameHost.choose (27);
        assertEquals (12, GameCanvas.gameState);
        // Declining leaves all 80 levels that t03 unlocked; confirming drops maxLevel to 1.
        GameHost.press (GameHost.SOFT_LEFT);
        assertEquals (80, GameCanvas.maxLevel);
        GameHost.choose (27);
        GameHost.press (GameHost.SOFT_RIGHT);
        assertEquals (1, GameCanvas.maxLevel);

        GameCanvas.levelScores[5] = 20;
        GameHost.choose (28);
        GameHost.press (GameHost.SOFT_RIGHT);
        // Resetting the records marks the level unsolved with -1.
        assertEquals (-1, GameCanvas.levelScores[5]);
        GameHost.press (GameHost.SOFT_LEFT);
        assertEquals (0, game.menuState);
    }

    @Test
    public void t06_soundValuesFollowTheTracksThatExist ()
    {
        byte[] settings = GameCanvas.soundTrackMap.clone ();
        try
        {
            GameCanvas.sfxLocked = false;
            // Mapping each track to itself makes every track present, giving three option values.
            for (int i = 0; i < settings.length; i++) GameCanvas.soundTrackMap[i] = (byte) i;
            GameCanvas.buildOptionList ();
            assertArrayEquals (new byte[] { 0, 1, 2 }, GameCanvas.optionValues);
            assertEquals (2, GameCanvas.soundTier);

            // With track 2 missing the list drops to two values.
            GameCanvas.soundTrackMap[2] = -1;
            GameCanvas.buildOptionList ();
            assertArrayEquals (new byte[] { 0, 3 }, GameCanvas.optionValues);
        } finally
        {
            System.arraycopy (settings, 0, GameCanvas.soundTrackMap, 0, settings.length);
            GameCanvas.buildOptionList ();
        }
        assertArrayEquals ("no tracks shipped", new byte[] { 0, 3 }, GameCanvas.optionValues);
    }

    /** The colour at the middle of the gallery's picture as drawn. */
    private static int picture ()
    {
        Image screen = Image.createImage (ScreenInfo.width, ScreenInfo.height);
        // Paints under the game's lock, so this call does not overlap any other code holding that
        // lock.
        synchronized (game)
        {
            game.paint (screen.getGraphics ());
        }
        int[] pixel = new int[1];
        screen.getRGB (pixel, 0, 1, ScreenInfo.width / 2, 60, 1, 1);
        // getRGB returns ARGB; the mask drops alpha so colours compare as plain RGB.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void t07_galleryPagesWithWrapAndFlipsToText ()
    {
        GameHost.choose (5);
        assertEquals (11, GameCanvas.gameState);
        int first = picture ();
        // From the first picture, left wraps to the last one.
        GameHost.press (GameHost.LEFT);
        int last = picture ();
        assertTrue ("wraps back to the last", last != first);
        GameHost.press (GameHost.RIGHT);
        assertEquals ("wraps on to the first", first, picture ());
        GameHost.press (GameHost.RIGHT);
        int second = picture ();
        assertTrue (second != first && second != last);
        GameHost.press (GameHost.LEFT);
        assertEquals (first, picture ());

        GameHost.press (GameHost.SOFT_RIGHT);
        // The text view fills its panel with DialogPanel's background colour, which the sampled
        // point falls inside.
        assertEquals ("the text view's panel", 0xfff4e0, picture ());
        GameHost.press (GameHost.SOFT_LEFT);
        assertEquals (first, picture ());
        back ();
        assertEquals (0, game.menuState);
    }
}
