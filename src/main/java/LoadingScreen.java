/**
 * Runs a loading task on its own thread, chosen by the game state.
 */
public final class LoadingScreen implements Runnable {
    public GameCanvas logic;      //Reference to GameCanvas
    /**
     * Stays false from construction until the new thread actually begins run.
     */
    public boolean started;       //Whether the thread was started by class
    public boolean finished = false;  //Whether loading has finished

    /**
     * Constructor
     *
     * @param logic Reference to GameCanvas
     */
    public LoadingScreen (GameCanvas logic)
    {
        //Store a reference to logic
        this.logic = logic;
        started = false;

        //Start loading
        Thread thread = new Thread (this);
        // The thread starts inside the constructor, so GameCanvas.gameState must already name the
        // task before the object is created.
        thread.start ();
    }

    /**
     * Runs the loading task selected by the game state.
     */
    public final void run ()
    {
        started = true;

        //Determine which task to run
        switch (GameCanvas.gameState)
        {
            //Intro
            case 1:
                try
                {
                    // Only the intro task has its exceptions caught here; returnToLevel and
                    // restoreSavedLevel run without a catch.
                    logic.runIntro ();
                } catch (Exception ex) { }
                break;
            //Returning to level
            case 4:
                logic.returnToLevel ();
                break;
            //Restoring saved level
            case 8:
                logic.restoreSavedLevel ();
                break;
        }

        // Set for any state, including ones with no case, so finished becomes true even when no
        // task ran; it is not reached if an uncaught task throws.
        finished = true;
    }
}
