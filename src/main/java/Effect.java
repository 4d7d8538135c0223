/*
 * Screen effect made of parts that are drawn together: the goal burst, the split flash and the
 * fireworks of the last level. TileMap.loadSecondSpriteData reads the tables from s1d.dat:
 * sequences[type][animation] lists the parts, and each part is frameDataSize shorts in frameData
 * (x, y, sprite type, sprite animation) from frameOffsets[type]. frame indexes the parts' sprite
 * animation, so a run lasts as long as that animation.
 */
public final class Effect {
    public static short[][][] sequences;    //Parts by type and animation
    public static short[] frameData;        //Part data
    public static short[] frameOffsets;     //Start of each type in frameData
    public static final byte frameDataSize = 4;

    public byte type;
    public byte animation;
    public int frame;
    public int x;
    public int y;
    public boolean active;

    public Effect (byte type)
    {
        init (type);
    }

    /**
     * Restarts the effect as the given type.
     */
    public final void init (byte type)
    {
        this.type = type;
        animation = 0;
        frame = 0;
        active = true;
    }

    public static final short partData (int type, int part, int field)
    {
        return frameData[frameOffsets[type] + part * frameDataSize + field];
    }

    /**
     * Starts an animation at its first frame; effects only play forward.
     */
    public static final void startAnimation (Effect effect, byte animation, boolean restart,
        byte direction)
    {
        effect.animation = animation;
        if (restart) effect.frame = 0;
        effect.active = true;
    }

    /**
     * Steps the effect one frame.
     *
     * @return Whether its run has ended
     */
    public static final boolean animate (Effect effect)
    {
        short part = sequences[effect.type][effect.animation][0];
        int length = MapObject.sequences[partData (effect.type, part, 2)]
            [partData (effect.type, part, 3)].length;

        if (effect.frame + 1 >= length) return true;
        effect.frame++;
        return false;
    }
}
