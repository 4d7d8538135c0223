import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the Game MIDlet in MicroEmulator's headless host, as a user starts it, and sends it the
 * phone's keys. The host runs the canvas's own paint and run frames; the helpers wait for what
 * those frames bring about.
 */
final class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6,
        SOFT_RIGHT = -7;

    static GameCanvas game;

    /** Starts the MIDlet and waits for the sound prompt at the end of the intro. */
    static GameCanvas start ()
    {
        return start ("memory");
    }

    /**
     * Starts the MIDlet with record stores in memory or in files, and the suite's descriptor
     * for its properties, then waits for the sound prompt at the end of the intro.
     */
    static GameCanvas start (String recordStores)
    {
        Headless.main (new String[] { "--rms", recordStores, "--appclassloader", "system",
            "--propertiesjad", "target/game.jad", "Game" });
        waitFor ("the sound prompt", () -> Game.canvas != null
            && Game.canvas.gameLogic.introStep == GameCanvas.introEndStep);
        game = Game.canvas.gameLogic;
        return game;
    }

    /** Starts the MIDlet and answers the sound prompt with no sound. */
    static GameCanvas startToMenu ()
    {
        return startToMenu ("memory");
    }

    static GameCanvas startToMenu (String recordStores)
    {
        start (recordStores);
        press (SOFT_LEFT);
        waitFor ("the main menu", () -> GameCanvas.gameState == 2);
        return game;
    }

    /** Presses and releases keys, holding each long enough for a frame to see it. */
    static void press (int... keys)
    {
        for (int key : keys)
        {
            Game.canvas.keyPressed (key);
            sleep (60);
            Game.canvas.keyReleased (key);
            sleep (60);
        }
    }

    /** Holds a key until the condition comes true, then releases it. */
    static void hold (int key, String what, BooleanSupplier condition)
    {
        Game.canvas.keyPressed (key);
        waitFor (what, condition);
        Game.canvas.keyReleased (key);
    }

    static void waitFor (String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis () + 20000;
        while (!condition.getAsBoolean ())
        {
            if (System.currentTimeMillis () > end) throw new AssertionError ("Timed out waiting for " + what);
            sleep (20);
        }
    }

    static void sleep (long ms)
    {
        try
        {
            Thread.sleep (ms);
        } catch (InterruptedException e)
        {
            throw new RuntimeException (e);
        }
    }

    /** Moves the menu cursor to an entry and chooses it. */
    static void choose (int item)
    {
        for (int i = 0; i < 10 && game.currentMenu[game.menuCursor] != item; i++) press (DOWN);
        press (SOFT_RIGHT);
    }

    /** From a game: pauses, chooses Play and confirms ending the game, which opens the selector. */
    static void leaveGameForSelector ()
    {
        press (SOFT_RIGHT);
        waitFor ("the in-game menu", () -> GameCanvas.gameState == 2);
        choose (1);
        waitFor ("the confirmation", () -> GameCanvas.gameState == 12);
        press (SOFT_RIGHT);
        waitFor ("the level selector", () -> game.menuState == 3 && GameCanvas.levelLabelDrawn);
    }

    /** Opens the level selector from the main or in-game menu. */
    static void openSelector ()
    {
        choose (1);
        waitFor ("the level selector", () -> game.menuState == 3 && GameCanvas.levelLabelDrawn);
    }

    /** On the selector: steps to a level, confirms, and waits for its board. */
    static void loadLevel (int level)
    {
        if (Math.abs (GameCanvas.currentLevel - level) > 3)
            hold (GameCanvas.currentLevel < level ? UP : DOWN, "level " + level,
                () -> Math.abs (GameCanvas.currentLevel - level) <= 2);
        while (GameCanvas.currentLevel < level) press (UP);
        while (GameCanvas.currentLevel > level) press (DOWN);
        press (SOFT_RIGHT);
        waitForBoard ();
    }

    static void waitForBoard ()
    {
        waitFor ("the board", () -> GameCanvas.gameState == 0 && !GameCanvas.animating);
    }

    static Block block ()
    {
        return GameCanvas.blocks[GameCanvas.activeBlock];
    }

    /**
     * Plays moves as the level files lay them out (R, L, U, D, and 0 to swap the cubes). Levels
     * are stored landscape and shown transposed on the portrait screen, so the file's right is
     * the screen's down and the file's down is the screen's right.
     */
    static void roll (String moves)
    {
        for (char move : moves.toCharArray ())
        {
            waitFor ("the block at rest", () -> GameCanvas.gameState == 0 && !GameCanvas.animating
                && GameCanvas.animPhase == 0 && block ().state == 0 && block ().moveTicks == 0);
            if (move == '0')
            {
                press (48);
                continue;
            }
            Block block = block ();
            int key = move == 'R' ? DOWN : move == 'L' ? UP : move == 'D' ? RIGHT : LEFT;
            hold (key, "a roll", () -> block.state != 0 || GameCanvas.gameState != 0);
            waitFor ("the roll's end", () -> block.state == 0 || block.state == 7
                || GameCanvas.gameState != 0);
        }
    }

    /** The moves that solve a level, from the test data. */
    static String solution (int level) throws Exception
    {
        BufferedReader reader = new BufferedReader (new InputStreamReader (
            GameHost.class.getResourceAsStream ("/solutions.txt"), "UTF-8"));
        for (String line; (line = reader.readLine ()) != null; )
            if (line.startsWith (level + " ")) return line.substring (line.indexOf (' ') + 1);
        throw new AssertionError ("No solution for level " + level);
    }

    /** The label of a menu entry as drawn. */
    static String label (int item)
    {
        return GameCanvas.getString ((short) item);
    }
}
