/*
 * Anything placed on the board or the screen: the blocks, the bridge and marker sprites, the HUD
 * and the level's switches, bridges and split tiles. A board object stands on the cell
 * (cellX, cellY) and is drawn offsetX/offsetY pixels from it; a screen object keeps its pixel
 * position in cellX/cellY. The image is the GameCanvas.images slot given on creation, and a slot
 * of -1 means the object is never drawn. The static tables hold the animations that
 * TileMap.loadSpriteMap reads from s0d.dat: sequences[type][animation] lists frame ids, and each
 * frame is frameDataSize shorts in frameData (source x, source y, width, height, offset x,
 * offset y), starting at frameOffsets[type].
 */
import javax.microedition.lcdui.Image;

public class MapObject {
    //Animation tables
    public static byte[][][] sequences;     //Frame ids by type and animation
    public static short[] frameData;        //Frame rectangles and offsets
    public static short[] frameOffsets;     //Start of each type in frameData
    public static final byte frameDataSize = 6;

    //Sprite anchor, from graphics.dat
    public static byte anchorX;
    public static byte anchorY;

    //Roll steps: summed over frameCount frames they make one cell
    public static byte frameCount = 4;
    public static byte[] stepX;             //Along a row, x
    public static byte[] stepY;             //Along a row, y
    public static byte[] backStepX;         //From row to row, x
    public static byte[] backStepY;         //From row to row, y

    //Motion
    public static byte fallHeight = 3;      //Fall step per frame, times gravity
    public static byte gravity = 2;
    public static byte speed = 2;           //Camera speed

    public byte type;                       //Sprite type
    public Image image;                     //Sheet, null for no image
    public int cellX;
    public int cellY;
    public int x;
    public int y;
    public int offsetX;
    public int offsetY;
    public byte state;
    public byte direction;
    public boolean visible;
    public boolean active;
    public boolean dirty;

    //Animation
    public byte animation;                  //Current animation
    public byte frame;                      //Current frame id
    public byte playDirection;              //1 forward, -1 backward
    public int animTimer;                   //Frames played
    public int animFrame;                   //Index in the animation

    public short moveTicks;
    public byte mode;                       //Switch mode or bridge state
    public byte linkedType;                 //Bridge type a switch works
    public int linkX1;                      //Split targets
    public int linkY1;
    public int linkX2;
    public int linkY2;

    /**
     * Constructor
     *
     * @param type  Sprite type
     * @param image Slot of GameCanvas.images, -1 for none
     * @param x     Column, or screen x
     * @param y     Row, or screen y
     */
    public MapObject (byte type, byte image, int x, int y)
    {
        this (type, image, x, y, (byte) 0);
    }

    public MapObject (byte type, byte image, int x, int y, byte colour)
    {
        reset (type, image, x, y, colour);
    }

    /**
     * Reuses the object as a new one: visible, active and at rest.
     */
    public final void reset (byte type, byte image, int x, int y, byte colour)
    {
        setup (type, image, x, y);
        mode = colour;
        visible = true;
        active = true;
        state = 0;
        offsetX = 0;
        offsetY = 0;
        moveTicks = 0;
    }

    public final void setup (byte type, byte image, int x, int y)
    {
        this.type = type;
        this.image = image < 0 ? null : GameCanvas.images[image];
        setPosition (x, y);
    }

    public final void setPosition (int x, int y)
    {
        cellX = x;
        cellY = y;
    }

    public final void setAnimation (byte animation)
    {
        play (this, animation, true, (byte) 1);
    }

    /**
     * Builds the roll steps from the graphics header.
     */
    public static final void init ()
    {
        stepX = steps (TileMap.isoStepX);
        stepY = steps (TileMap.isoStepY);
        backStepX = steps (TileMap.isoRowX);
        backStepY = steps (TileMap.isoRowY);
    }

    /**
     * Splits a distance into frameCount steps that add up to it exactly.
     */
    private static byte[] steps (int distance)
    {
        byte[] steps = new byte[frameCount];
        for (int i = 0; i < frameCount; i++)
            steps[i] = (byte) (distance * (i + 1) / frameCount - distance * i / frameCount);
        return steps;
    }

    public static final short frameData (int type, int frame, int field)
    {
        return frameData[frameOffsets[type] + frame * frameDataSize + field];
    }

    /**
     * Starts an animation.
     *
     * @param restart   Whether to begin at its first frame in the given direction
     * @param direction 1 forward, -1 backward
     */
    public static final void play (MapObject obj, byte animation, boolean restart, byte direction)
    {
        int length = sequences[obj.type][animation].length;

        obj.animation = animation;
        obj.playDirection = direction;
        if (restart) obj.animFrame = direction > 0 ? 0 : length - 1;
        else if (obj.animFrame >= length) obj.animFrame = length - 1;
        obj.animTimer = 0;
        obj.frame = sequences[obj.type][animation][obj.animFrame];
    }

    /**
     * Steps the animation one frame in its direction.
     *
     * @return Whether it had already reached its end
     */
    public static final boolean animate (MapObject obj)
    {
        byte[] sequence = sequences[obj.type][obj.animation];
        int next = obj.animFrame + obj.playDirection;

        if (next < 0 || next >= sequence.length) return true;

        obj.animFrame = next;
        obj.animTimer++;
        obj.frame = sequence[next];
        return false;
    }
}
