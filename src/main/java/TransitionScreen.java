/*
 * Image gallery screen. The constructor counts the consecutively numbered resources c1.png, c2.png
 * and so on, then starts in list view at the first image. In list view the left and right keys
 * step the index with wrap-around and reload the single preview held in memory, while the right
 * soft key toggles to a dialog view drawn by the owner's dialogPanel. show must be called to size
 * that panel and load the first preview, since paint draws only the background while preview is
 * null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that pages through numbered images, with a dialog view.
 */

public final class TransitionScreen
{
    private GameCanvas owner;              //GameCanvas object
    public byte mode;                      //Current view mode
    /**
     * Counted once in the constructor by probing names until one is missing, so it stays 0 when
     * c1.png does not exist.
     */
    public byte count = 0;                 //Number of images available
    private byte index;                    //Index of current image
    private Image preview;                 //Current image
    private Image header;                  //Screen header
    public static byte MODE_LIST = 0;      //List view
    public static byte MODE_VIEW = 1;      //Dialog view

    /**
     * Constructor
     */
    public TransitionScreen (GameCanvas owner)
    {
        this.owner = owner;

        //Load title graphic and count images
        header = ImageLoader.loadImage ("p03.png");
        while (ImageLoader.resourceExists ("c" + (count + 1) + ".png")) count++;

        //Show list view
        reset ();
    }

    /**
     * Set up the dialog panel and load the current image.
     */
    public final void show ()
    {
        owner.dialogPanel.setup (GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth,
            GameCanvas.panelAltHeight, GameCanvas.fontId, true);
        owner.dialogPanel.setText (GameCanvas.getString ((short) 18),
            GameCanvas.getString ((short) 35));
        loadPreview ();
    }


    /**
     * Reset index and show list view.
     */
    public final void reset ()

    {
        index = 0;
        // With the preview dropped, paint draws only the gradient until loadPreview runs again,
        // through show or a list key.
        preview = null;
        mode = MODE_LIST;
    }

    /**
     * Draw screen.
     */
    public final void paint (Graphics g)
    {
        //Draw background
        TileMap.fillGradient (g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
            192, 141, 108, 128, 60, 43, 2, 0x00000000);

        if (preview != null)
        {
            //If list
            if (mode == MODE_LIST)
            {
                //Draw image
                g.drawImage (preview, GameCanvas.screenWidth >> 1, 0, Graphics.HCENTER
                    | Graphics.TOP);

                //Draw header
                g.drawImage (header, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight
                    - GameCanvas.textPadding, Graphics.HCENTER | Graphics.BOTTOM);

                //Draw labels
                owner.drawDialogText (g, GameCanvas.getString ((short) 18),
                    GameCanvas.getString ((short) 17));
            } //If dialog view
            else if (mode == MODE_VIEW)
            {
                //Draw panel background
                owner.dialogPanel.paint (g);

                //Draw view label
                owner.drawDialogText (g, null, GameCanvas.getString ((short) 17));
            }
        }
    }

    public final boolean handleKey (int keyCode)
    {
        //If right soft key
        if (keyCode == -7)
        {
            //Toggle view
            if (mode == MODE_LIST) mode = MODE_VIEW;
            else mode = MODE_LIST;

            // The right soft key is consumed in both views.
            return true;
        } //If left soft key
        else if (keyCode == -6)
        {
            //Switch to list view
            if (mode == MODE_VIEW)
            {
                mode = MODE_LIST;
                return true;
            }
        } //If list
        else if (mode == MODE_LIST)
        {
            //Next image
            if (keyCode == 5 || keyCode == 54)
            {
                // Wraps forward: with count 3, index 2 goes back to 0. 54 is the MIDP key code for
                // the 6 key.
                if (index < count - 1)
                    index++;
                else
                    index = 0;
            } //Previous image
            else if (keyCode == 2 || keyCode == 52)
            {
                // Wraps backward: with count 3, index 0 goes to 2. 52 is the MIDP key code for the
                // 4 key.
                if (index > 0)
                    index--;
                else
                    index = (byte)(count - 1);
            }
            // This runs for every other key in list view as well, so any key reloads the current
            // image even when the index is unchanged.
            loadPreview();
            return true;
        }

        // Reached for the left soft key in list view and for non-soft keys in dialog view, so the
        // caller can handle them.
        return false;
    }

    /**
     * Load the current image.
     */
    public final void loadPreview()
    {
        //Load image into memory
        preview = ImageLoader.loadImage ("c" + String.valueOf (index + 1) + ".png" );
    }
}
