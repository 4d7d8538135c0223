/**
 * Board game implementation of MapObject class.
 */

public final class Block extends MapObject {

    /**
     * Static, so one value is shared by every Block; resetCounters sets it to 0.
     */
    public static byte rank; // How the last result stands against the level's record

    /**
     * Carries across levels: resetCounters restores it from savedTotal, and setState adds one each
     * time a move ends in rest.
     */
    public static short totalMoves; // Number of steps made this game
    /**
     * Incremented together with totalMoves, but resetCounters sets it back to 0.
     */
    public static short sessionMoves = 0; // Number of steps made this level
    public static String playerName; // Name last entered for a record

    /**
     * 10 means no queued move; update reads 0 as right, 1 as left, 2 as up and 3 as down.
     */
    public byte nextMove = 10; // Next move
    /**
     * Baseline copied into totalMoves whenever the counters reset.
     */
    public static short savedTotal = 0; // Saved number of steps

    /**
     * Constructor
     *
     * @param type Block type: 0 the whole block, 1 one cube of a split
     */
    public Block (byte type)
    {
        super (type, type, 0, 0, (byte) 0);
        // Every construction resets the shared static counters, so creating any Block restores
        // totalMoves to savedTotal and zeroes sessionMoves.
        resetCounters ();
    }

    /**
     * Set initial data
     *
     * @param column    Initial column
     * @param row          Initial row
     * @param fade        Whether to fade in the block
     */
    public final void startAt (int column, int row, boolean fade)
    {
        // The camera takes the old x and y, read before they are overwritten below.
        GameCanvas.cameraX = x;
        GameCanvas.cameraY = y;

        //Initialize
        setPosition (column, row);
        x = column;
        y = row;
        dirty = true;
        active = true;
        play (this, (byte) 0, true, (byte) -1);
        // direction 0 is the upright orientation, so the setState call below picks the upright
        // resting animation.
        direction = 0;
        // setState(0) runs before state is cleared, so if the block was mid-move or falling, state
        // != 0 adds one to both move counters. The resting branch also runs the swap, trigger,
        // split and goal checks.
        setState ((byte) 0);
        moveTicks = 0;
        state = 0;
        offsetY = 0;
        offsetX = 0;

        //Reset pending tile
        TileMap.clearPendingTile ();
    }

    public static final void resetCounters ()
    {
        //Set steps to saved steps
        totalMoves = savedTotal;
        sessionMoves = 0;
        rank = 0;
    }

    /**
     * Checks whether the block can stand where it is; if not, starts its fall.
     */
    public final void beginMove ()
    {
        // canMove fills slot 0 for the anchor square and slot 1 for the second square of a lying
        // double block.
        boolean feedback[] = new boolean[2];

        //If the block cannot stand here
        if (!canMove (feedback))
        {
            // Keeps a block that is already falling from restarting its fall and sound.
            if (state != 7)
            {
                applyFeedback (feedback);

                //Silent fall
                setState ((byte) 7);
                // A nonzero moveTicks also stops update from starting a queued nextMove while the
                // block falls, since case 7 never counts it down.
                moveTicks = MapObject.frameCount;
                offsetX = 0;
                // The fall starts two tiles lower in offsetY; update then adds fallHeight *
                // gravity each frame.
                offsetY = 2 * TileMap.tileHeight;

                //Play
                if (GameCanvas.soundEnabled)
                {
                    // stopAll(0) stops even a level's only track before sound 5 plays.
                    SoundPlayer.stopAll (0);
                    SoundPlayer.play (5);
                }
            }
        }
    }

    /**
     * Animates the player's fall if movement is not possible.
     *
     * @param feedback     canMove result
     */
    public final void applyFeedback (boolean[] feedback)
    {
        //Animate
        switch (state)
        {
            //If moving left
            case 1:
                // state still holds the move that just finished, while direction already holds the
                // turned orientation, because update turns the block before beginMove calls this.
                if (direction == 0) play (this, (byte) 16, true, (byte) -1);
                else if (direction == 1)
                {
                    // For a lying block, a landing with only one half unsupported shifts col or
                    // row by one and picks a tipping animation by which half lacks support. When
                    // both halves fail, the plain falling animation for that move stays.
                    if (!feedback[0] && feedback[1]) --cellX;
                    play (this, (byte) 26, true, (byte) -1);
                    if ( feedback[0] && !feedback[1])
                    {
                        cellX++;
                        play (this, (byte) 25, true, (byte) -1);
                    }
                } else if (direction == -2)
                {
                    play (this, (byte) 20, true, (byte) -1);
                    if ( feedback[0] && !feedback[1])
                    {
                        cellY++;
                        play (this, (byte) 23, true, (byte) -1);
                    }
                    if (!feedback[0] && feedback[1])
                    {
                        --cellY;
                        play (this, (byte) 24, true, (byte) -1);
                    }
                }
                break;
            //If moving right
            case 2:
                if (direction == 0) play (this, (byte) 15, true, (byte) -1);
                else if (direction == 1)
                {
                    play (this, (byte) 25, true, (byte) -1);
                    // Only col moves here, because animation 25 was already chosen on the line
                    // above.
                    if ( feedback[0] && !feedback[1]) ++cellX;
                    if (!feedback[0] && feedback[1])
                    {
                        --cellX;
                        play (this, (byte) 26, true, (byte) -1);
                    }
                } else if (direction == -2)
                {
                    play (this, (byte) 19, true, (byte) -1);
                    if ( feedback[0] && !feedback[1])
                    {
                        cellY++;
                        play (this, (byte) 23, true, (byte) -1);
                    }
                    if (!feedback[0] && feedback[1])
                    {
                        --cellY;
                        play (this, (byte) 24, true, (byte) -1);
                    }
                }
                break;
            //If moving up
            case 3:
                if (direction == 0) play (this, (byte) 17, true, (byte) -1);
                else if (direction == 1)
                {
                    play (this, (byte) 22, true, (byte) -1);
                    if ( feedback[0] && !feedback[1])
                    {
                        cellX++;
                        play (this, (byte) 25, true, (byte) -1);
                    }
                    if (!feedback[0] && feedback[1])
                    {
                        --cellX;
                        play (this, (byte) 26, true, (byte) -1);
                    }
                } else if (direction == -2)
                {
                    play (this, (byte) 24, true, (byte) -1);
                    if ( feedback[0] && !feedback[1])
                    {
                        cellY++;
                        play (this, (byte) 23, true, (byte) -1);
                    }
                    // Only row moves here, because animation 24 was already chosen above.
                    if (!feedback[0] && feedback[1]) --cellY;
                }
                break;
            //If moving down
            case 4:
                if (direction == 0) play (this, (byte) 18, true, (byte) -1);
                else if (direction == 1)
                {
                    play (this, (byte) 21, true, (byte) -1);
                    if ( feedback[0] && !feedback[1])
                    {
                        cellX++;
                        play (this, (byte) 25, true, (byte) -1);
                    }
                    if (!feedback[0] && feedback[1])
                    {
                        --cellX;
                        play (this, (byte) 26, true, (byte) -1);
                    }
                } else if (direction == -2)
                {
                    play (this, (byte) 23, true, (byte) -1);
                    // Only row moves here, because animation 23 was already chosen above.
                    if ( feedback[0] && !feedback[1]) ++cellY;
                    if (!feedback[0] && feedback[1])
                    {
                        --cellY;
                        play (this, (byte) 24, true, (byte) -1);
                    }
                }
                break;
        }
    }

    /**
     * Check if movement is possible.
     *
     * @param feedback      Data to feed back
     * @return Whether movement is possible in current direction
     */
    public final boolean canMove (boolean[] feedback)


    {
        // Both start true, so a block that skips the second check (standing, or a single) is
        // judged on its anchor square alone.
        boolean supported = true, secondSupported = true;
        short cell = -1, secondCell = -1;

        //If square beyond edge
        if (cellX < 0 || cellY < 0 || cellX >= TileMap.gridWidth || cellY >= TileMap.gridHeight)
        {
            //Fall into nothingness
            supported = false;
        } //Else
        else
        {
            //Get properties
            try
            {
                // An exception from cellIndex is swallowed, leaving cell at -1 so the square
                // counts as unsupported.
                cell = TileMap.cellIndex (cellX, cellY);
            } catch (Exception e) { }
            if (cell == -1)
            {
                //Default to fall
                supported = false;
            }

            //If the tile cannot hold the block
            if (TileMap.tileInfoType (TileMap.getTileFlag (cell)) == 3)
            {
                // A tile whose info type is 3 also counts as unsupported.
                supported = false;
            }
        }

        //If a double block is lying down, check its second square too
        if (type == 0 && direction != 0)
        {
            secondCell = -1;

            // Check rear square new position
            int col2 = cellX, row2 = cellY;
            // The second square is one column right for direction 1 and one row down for -2; for
            // example, a block at (4,2) with direction 1 also rests on (5,2).
            if (direction == 1)
            {
                col2++;
            }
            if (direction == -2)
            {
                row2++;
            }

            //If square beyond edge
            if (col2 < 0 || row2 < 0 || col2 >= TileMap.gridWidth || row2 >= TileMap.gridHeight)
            {
                secondSupported = false;
            } //Else
            else
            {
                //Get properties
                try
                {
                    secondCell = TileMap.cellIndex (col2, row2);
                } catch (Exception e) { }
                if (secondCell == -1)
                {
                    //Default to fall
                    secondSupported = false;
                }

                //If the tile cannot hold the block
                if (TileMap.tileInfoType (TileMap.getTileFlag (secondCell)) == 3)
                {
                    secondSupported = false;
                }
            }
        }

        //Store results
        feedback[0] = supported;
        // For type 1 the next line copies slot 0 into slot 1, so applyFeedback never sees a
        // half-supported single block.
        feedback[1] = secondSupported;

        //If this is not a double, set second value
        if (type == 1) feedback[1] = feedback[0];

        //Return result
        if (supported && secondSupported) return true;
        else return false;
    }

    /**
     * If the double block stands upright on a tile of type 2, it starts
     * falling, the tile is cleared and the falling tile sprite drops at the same
     * square.
     *
     * @return Whether the fall was started
     */
    public final boolean tryBreakTile ()
    {
        boolean fell = false;
        short cell;
        byte tileType;

        //If the block stands upright and is not falling
        if (type == 0 && direction == 0 && state != 7)
        {
            //Check the tile below
            cell = TileMap.cellIndex (cellX, cellY);
            // Only tile type 2 under an upright double (type 0, direction 0) that is not
            // already falling starts this fall; lying blocks and singles never trigger it.
            tileType = TileMap.tileInfoType (TileMap.getTileFlag (cell));
            if (tileType == 2)
            {
                fell = true;

                //Silent fall
                setState ((byte) 7);
                moveTicks = MapObject.frameCount;
                offsetX = 0;
                offsetY = 2 * TileMap.tileHeight;
                play (this, (byte) 0, true, (byte) 1);

                //Clear the tile
                TileMap.tileFlags[cell] = 0;
                // The tile flag is zeroed and its index recorded in pendingTileIndex; startAt
                // clears that record through clearPendingTile.
                TileMap.pendingTileIndex = cell;
                GameCanvas.fallingTileSprite.active = true;
                GameCanvas.fallingTileSprite.cellX = cellX;
                GameCanvas.fallingTileSprite.cellY = cellY;
                GameCanvas.fallingTileSprite.offsetX = 0;
                // The falling tile sprite is placed on the same square, three tiles down in offsetY
                // against the block's two, and put in state 7.
                GameCanvas.fallingTileSprite.offsetY = 3 * TileMap.tileHeight;
                GameCanvas.fallingTileSprite.state = 7;

                //Play sound
                if (GameCanvas.soundEnabled)
                {
                    SoundPlayer.stopAll (0);
                    SoundPlayer.play (10);
                }
            }
        }

        //Signal result
        return fell;
    }

    /**
     * Sets block state.
     *
     * @param newState State index
     */
    public final void setState (byte newState)
    {
        // Only the values 0 to 4 and 7 are handled; any other value leaves state unchanged.
        switch (newState)
        {
            //Resting
            case 0:
                //Increment moves
                if (state != 0)
                {
                    // Counted only on a change into rest, so repeated setState(0) calls while
                    // resting add nothing; a move left that ends supported adds one to each
                    // counter.
                    totalMoves++;
                    sessionMoves++;
                }

                // state is set to 0 before the swap, trigger, split and goal checks so they all
                // see a resting block.
                state = 0;

                //If split block
                if (GameCanvas.splitActive)
                {
                    //Join the halves
                    GameCanvas.tryJoinBlocks ();
                }

                //Play
                if (direction == 1) play (this, (byte) 1, true, (byte) 1);
                else if (direction == 0) play (this, (byte) 0, true, (byte) 1);
                else if (direction == -2) play (this, (byte) 2, true, (byte) 1);

                //Set triggers
                GameCanvas.checkTriggers ();

                //Attempt a split
                GameCanvas.trySplitBlock ();

                //Check for goal
                GameCanvas.checkGoal ();
                break;
            //Moving left
            case 1:
                state = 1;

                // The animation follows the orientation from before the move, because direction
                // turns only when update finishes the move.
                if (direction == 0) play (this, (byte) 5, true, (byte) 1);
                else if (direction == 1) play (this, (byte) 4, true, (byte) 1);
                else if (direction == -2) play (this, (byte) 12, true, (byte) 1);

                //Animate HUD sprite
                play (GameCanvas.hudSprite, (byte) 1, true, (byte) 1);
                break;

            //Moving right
            case 2:
                state = 2;

                if (direction == 0) play (this, (byte) 3, true, (byte) 1);
                else if (direction == 1) play (this, (byte) 6, true, (byte) 1);
                else if (direction == -2) play (this, (byte) 11, true, (byte) 1);

                //Animate HUD sprite
                play (GameCanvas.hudSprite, (byte) 1, true, (byte) 1);
                break;

            //Moving up
            case 3:
                state = 3;

                if (direction == 1) play (this, (byte) 14, true, (byte) 1);
                else if (direction == 0) play (this, (byte) 7, true, (byte) 1);
                else if (direction == -2) play (this, (byte) 10, true, (byte) 1);

                //Animate HUD sprite
                play (GameCanvas.hudSprite, (byte) 1, true, (byte) 1);
                break;

            //Moving down
            case 4:
                state = 4;

                if (direction == 1) play (this, (byte) 13, true, (byte) 1);
                else if (direction == 0) play (this, (byte) 9, true, (byte) 1);
                else if (direction == -2) play (this, (byte) 8, true, (byte) 1);

                //Animate HUD sprite
                play (GameCanvas.hudSprite, (byte) 1, true, (byte) 1);
                break;

            // Falling sets only state, with no animation or counters; callers set the offsets and
            // moveTicks themselves.
            case 7:
                state = 7;
                break;
        }
    }

    /**
     * Update block status.
     */
    public final synchronized void update ()
    {
        // Any exception in a frame is swallowed, which skips the rest of that frame, including
        // tryBreakTile and MapObject.animate.
        try
        {
            //If idling and automated move specified
            if (nextMove != 10 && state != 8 && moveTicks == 0)
            {
                //Switch to animation
                switch (nextMove)
                {
                    //Right
                    case 0:
                        //Start move
                        setState ((byte) 2);
                        // moveTicks counts down from frameCount to 0 during the animation, and
                        // while it is nonzero a queued nextMove cannot restart the move. nextMove
                        // 0 maps to state 2 and 1 to state 1, so the two numberings differ.
                        moveTicks = MapObject.frameCount;
                        offsetX = 0;
                        offsetY = 0;

                        //Play move sound
                        if (GameCanvas.soundEnabled)
                        {
                            // stopAll(1) leaves a level's only track playing, unlike stopAll(0).
                            SoundPlayer.stopAll (1);
                            // Picks sound 7 or 8; nextInt can be negative, and a remainder of -1
                            // also selects 8.
                            if (GameCanvas.random.nextInt () % 2 == 0) SoundPlayer.play (7);
                            else SoundPlayer.play (8);
                        }

                        break;
                    //Left
                    case 1:
                        //Start move
                        setState ((byte) 1);
                        moveTicks = MapObject.frameCount;
                        offsetX = 0;
                        offsetY = 0;

                        //Play move sound
                        if (GameCanvas.soundEnabled)
                        {
                            SoundPlayer.stopAll (1);
                            if (GameCanvas.random.nextInt () % 2 == 0) SoundPlayer.play (7);
                            else SoundPlayer.play (8);
                        }

                        break;
                    //Up
                    case 2:
                        //Start move
                        setState ((byte) 3);
                        moveTicks = MapObject.frameCount;
                        offsetX = 0;
                        offsetY = 0;

                        //Play move sound
                        if (GameCanvas.soundEnabled)
                        {
                            SoundPlayer.stopAll (1);
                            if (GameCanvas.random.nextInt () % 2 == 0) SoundPlayer.play (7);
                            else SoundPlayer.play (8);
                        }

                        break;
                    //Down
                    case 3:
                        //Start move
                        setState ((byte) 4);
                        moveTicks = MapObject.frameCount;
                        offsetX = 0;
                        offsetY = 0;

                        //Play move sound
                        if (GameCanvas.soundEnabled)
                        {
                            SoundPlayer.stopAll (1);
                            if (GameCanvas.random.nextInt () % 2 == 0) SoundPlayer.play (7);
                            else SoundPlayer.play (8);
                        }

                        break;
                    default:
                        break;
                }
            }

            //Animate
            switch (state)
            {
                //Moving left
                case 1:
                    // Left and down index the step tables by frameCount - moveTicks, running
                    // forward, while right and up use moveTicks - 1, running backward; with
                    // frameCount 4, a left move reads indices 0, 1, 2, 3 and a right move reads 3,
                    // 2, 1, 0.
                    offsetX -= MapObject.stepX[MapObject.frameCount - moveTicks];
                    offsetY += MapObject.stepY[MapObject.frameCount - moveTicks];

                    //If double
                    if (direction == 0 && type == 0)
                    {
                        // An upright double applies each step twice, so its offset spans two
                        // squares, matching the second col-- below.
                        offsetX -= MapObject.stepX[MapObject.frameCount - moveTicks];
                        offsetY += MapObject.stepY[MapObject.frameCount - moveTicks];
                    }

                    moveTicks--;
                    if (moveTicks <= 0)
                    {
                        moveTicks = 0;
                        cellX--;

                        //If double, move one more square
                        if (direction == 0 && type == 0) cellX--;

                        // The offsets reset so the block draws at its new grid cell.
                        offsetX = 0;
                        offsetY = 0;

                        //Turn the block
                        if (direction == 1) direction = 0;
                        else if (direction == 0) direction = 1;

                        // beginMove runs after the turn, so canMove tests the new squares with the
                        // new orientation; an upright block at col 5 moving left ends lying with
                        // direction 1 at col 3, covering cols 3 and 4.
                        beginMove ();

                        // Only a supported block returns to rest; a falling one keeps state 7, so
                        // no move is counted.
                        if (state != 7) setState ((byte) 0);
                    }

                    break;

                //Moving right
                case 2:
                    offsetX += MapObject.stepX[moveTicks - 1];
                    offsetY -= MapObject.stepY[moveTicks - 1];

                    //If double
                    if (direction == 1 && type == 0)
                    {
                        offsetX += MapObject.stepX[moveTicks - 1];
                        offsetY -= MapObject.stepY[moveTicks - 1];
                    }

                    moveTicks--;
                    if (moveTicks <= 0)
                    {
                        moveTicks = 0;
                        // The anchor is the left square of a lying block, so an upright block
                        // moving right steps one column (col 5 to 6, then covering 6 and 7), while
                        // a lying one steps two.
                        cellX++;

                        //If double, move one more square
                        if (direction == 1 && type == 0) cellX++;

                        offsetX = 0;
                        offsetY = 0;

                        //Turn the block
                        if (direction == 0) direction = 1;
                        else if (direction == 1) direction = 0;

                        beginMove ();

                        if (state != 7) setState ((byte) 0);
                    }

                    break;

                //Moving up
                case 3:
                    // Vertical moves use the backStep tables instead of stepX and stepY.
                    offsetX -= MapObject.backStepX[moveTicks - 1];
                    offsetY -= MapObject.backStepY[moveTicks - 1];

                    //If double
                    if (direction == 0 && type == 0)
                    {
                        offsetX -= MapObject.backStepX[moveTicks - 1];
                        offsetY -= MapObject.backStepY[moveTicks - 1];
                    }

                    moveTicks--;
                    if (moveTicks <= 0)
                    {
                        moveTicks = 0;
                        // The anchor is the top square of a lying block, so an upright block at
                        // row 5 moving up ends at row 3, covering rows 3 and 4, while a lying one
                        // steps a single row.
                        cellY--;

                        //If double, move one more square
                        if (direction == 0 && type == 0) cellY--;

                        offsetX = 0;
                        offsetY = 0;

                        //Turn the block
                        if (direction == 0) direction = -2;
                        else if (direction == -2) direction = 0;

                        beginMove ();

                        if (state != 7) setState ((byte) 0);
                    }

                    break;

                //Moving down
                case 4:
                    offsetX += MapObject.backStepX[MapObject.frameCount - moveTicks];
                    offsetY += MapObject.backStepY[MapObject.frameCount - moveTicks];

                    //If double
                    if (direction == -2 && type == 0)
                    {
                        offsetX += MapObject.backStepX[MapObject.frameCount - moveTicks];
                        offsetY += MapObject.backStepY[MapObject.frameCount - moveTicks];
                    }

                    moveTicks--;
                    if (moveTicks <= 0)
                    {
                        moveTicks = 0;
                        // A block lying along rows (direction -2) steps two rows down to stand
                        // upright below its old lower square.
                        cellY++;

                        //If double, move one more square
                        if (direction == -2 && type == 0) cellY++;

                        offsetX = 0;
                        offsetY = 0;

                        //Turn the block
                        if (direction == 0) direction = -2;
                        else if (direction == -2) direction = 0;

                        beginMove ();

                        if (state != 7) setState ((byte) 0);
                    }

                    break;

                //Falling
                case 7:
                    // The fall has no end inside this method; offsetY keeps growing each frame, by
                    // 6 if fallHeight is 3 and gravity is 2.
                    offsetY += (MapObject.fallHeight * MapObject.gravity);
                    break;
            }

            //Check the tile below an upright block
            tryBreakTile ();

            //Step sprite
            MapObject.animate (this);
        } catch (Exception e) { }
    }
}
