import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the Game MIDlet in MicroEmulator's headless host, as a user starts it, and sends it the
 * phone's keys. The host runs the canvas's own paint and run frames; the helpers wait for what
 * those frames bring about.
 */
final class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
        SOFT_RIGHT = -7;

    static GameCanvas game;

    /** Starts the MIDlet and waits for the sound prompt at the end of the intro. */
    static GameCanvas start ()
    {
        Headless.main (new String[] { "--rms", "memory", "--appclassloader", "system", "Game" });
        waitFor ("the sound prompt", () -> Game.canvas != null
            && Game.canvas.gameLogic.introStep == GameCanvas.introEndStep);
        game = Game.canvas.gameLogic;
        return game;
    }

    /** Starts the MIDlet and answers the sound prompt with no sound. */
    static GameCanvas startToMenu ()
    {
        start ();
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

    /** The label of a menu entry as drawn. */
    static String label (int item)
    {
        return GameCanvas.getString ((short) item);
    }
}
