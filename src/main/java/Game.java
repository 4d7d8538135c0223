/*
 * Runs the MIDlet lifecycle. The constructor loads strings, the text renderer, settings and
 * progress through GameCanvas statics, then builds the full-screen ScreenInfo canvas, which in
 * turn creates the game logic; startApp shows that canvas. The static instance, display and canvas
 * fields are shared handles other classes reach through Game, so the constructor must run before
 * any of them are read. exitGame stops audio and saves settings before telling the platform to
 * end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point.
 **/

public class Game extends MIDlet {
    public static Display display;
    public static ScreenInfo canvas;
    public static Game instance; // handle to midlet application

    /**
     * Constructor
     */
    public Game ()
    {
        instance = this;
        display = Display.getDisplay (this);

        try {
            //Load all strings and text settings
            GameCanvas.loadStrings ();
            GameCanvas.textRenderer = new TextRenderer ();

            //Load global data
            GameCanvas.loadSettings ();
            GameCanvas.loadProgress ();

            //Instantiate the full-screen canvas, which creates the game logic
            canvas = new ScreenInfo (this);
        } catch (Exception e) {
            //Let the platform report a start that failed
            throw new RuntimeException (e.toString ());
        }
    }


    /**
     * Sets the display to our canvas
     */
    public final void startApp ()
    {
        try {
            display.setCurrent (canvas);

        } catch (Exception e) { }
    }

    /**
     * Called by the system when the application is paused
     */
    public final void pauseApp () 
    {
        canvas.hideNotify ();
    }

    /**
     * Requests garbage collection
     */
    public final void destroyApp (boolean unconditional)
    {
        System.gc ();
    }

    /**
     * Stops audio, saves settings and exits
     */
    public final void exitGame ()
    {

        try {
            SoundPlayer.stopAll (0);
            GameCanvas.saveSettings ();

            Thread.sleep (200);
        } catch (Exception e) { }

        destroyApp (false);
        // destroyApp is called by hand first because the platform does not call it after
        // notifyDestroyed.
        notifyDestroyed ();
    }
}
