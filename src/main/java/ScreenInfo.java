/*
 * Nokia full-screen canvas that owns the GameCanvas logic and drives the game loop. Each paint
 * hands drawing to GameCanvas, then callSerially queues run, which advances the logic one step and
 * asks for another repaint, so frames chain with no thread of their own. Key, show and hide events
 * go straight to GameCanvas. The static width and height are read once in the constructor, after
 * full-screen mode is on.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class ScreenInfo extends FullCanvas implements Runnable {
    public Game game;               //Reference midlet

    //Full-screen canvas
    public static int width;
    public static int height;

    //Handle thread and canvas
    public GameCanvas gameLogic;

    /**
     * Constructor
     */
    public ScreenInfo (Game game)
    {
        //Enable full-screen mode on S40
        setFullScreenMode (true);

        this.game = game;

        width = getWidth ();
        height = getHeight ();

        gameLogic = new GameCanvas (this.game, this);
    }

    /**
     * Called serially by the display after each paint
     */
    public final void run ()
    {
        gameLogic.runLoop ();

        repaint ();
    }

    public final void paint (Graphics g)
    {
        //Let other Java threads run
        Thread.yield ();

        //Let GameCanvas handle all painting
        gameLogic.paint (g);

        //Schedules run() after this paint, which repaints again
        Game.display.callSerially (this);
    }

    public final void keyPressed (int keyCode)
    {
        gameLogic.handleKey (keyCode);
    }

    public final void keyReleased (int keyCode)
    {
        gameLogic.handleKeyRelease (keyCode);
    }

    public final void showNotify ()
    {
        gameLogic.onShow ();
    }

    public final void hideNotify ()
    {
        // This is reached both when the canvas is hidden and from Game.pauseApp, which calls
        // hideNotify directly.
        gameLogic.onHide ();
    }
}
