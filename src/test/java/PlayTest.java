/*
 * Drives one game session through a chain of tests that run in name order, and each test starts
 * from wherever the previous one left the game. The session is started once, to the menu, by the
 * class setup. Most steps go through GameHost: it presses keys, rolls the block by direction
 * letters, loads levels and waits on conditions. Each test then checks static fields of
 * GameCanvas, Block and TileMap. A few steps call game code directly, such as resolveTrigger and
 * pauseApp, to reach cases that key presses alone do not isolate.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game, in the order a player meets its parts: selector, rolls and falls,
 * the goal and name entry, the cheats, the fragile tile, switches, the split tile, pausing,
 * practice and the last level.
 */
@FixMethodOrder (MethodSorters.NAME_ASCENDING)
public class PlayTest {
    // The canvas returned at startup, shared by every test; menu fields are read from it, while
    // level, state and records are static on GameCanvas.
    static GameCanvas game;

    @BeforeClass
    public static void start ()
    {
        // Runs once for the whole class, so no test gets a fresh game and each relies on the state
        // its predecessors left.
        game = GameHost.startToMenu ();
    }

    // Checks the block GameHost reports as the one under control; direction 0 is upright, while -2
    // and 1 are the two lying directions that t02 walks through.
    private static void assertBlock (int x, int y, int direction)
    {
        Block block = GameHost.block ();
        assertEquals ("x", x, block.cellX);
        assertEquals ("y", y, block.cellY);
        assertEquals ("direction", direction, block.direction);
    }

    @Test
    public void t01_selectorOpensAtTheHighestUnlockedLevelAndLoadsIt ()
    {
        GameHost.openSelector ();
        // Only level 1 is unlocked on a fresh start, so UP cannot move the selector past it.
        assertEquals (1, GameCanvas.currentLevel);
        GameHost.press (GameHost.UP);
        assertEquals ("no level past the unlocked one", 1, GameCanvas.currentLevel);

        GameHost.press (GameHost.SOFT_RIGHT);
        assertEquals ("loading screen", 4, GameCanvas.gameState);
        GameHost.waitForBoard ();
        assertBlock (1, 1, 0);
        // The move count starts again from zero with each level load.
        assertEquals (0, Block.sessionMoves);

        // The landscape file is shown transposed on the portrait screen: its goal at (7, 4)
        assertEquals (6, TileMap.gridWidth);
        assertEquals (10, TileMap.gridHeight);
        // getTile takes the screen x first, then y, so the file's (7, 4) reads at (4, 7), and the
        // goal tile there is 7.
        assertEquals (7, TileMap.getTile (4, 7));
    }

    @Test
    public void t02_blockRollsCountsMovesAndFallsOffTheBoard ()
    {
        // Upright to lying along the screen's y and back, two cells on
        GameHost.roll ("R");
        // From upright at (1, 1), one R lying along y puts the block at y 2, covering 2 and 3; the
        // next R stands it up at y 4.
        assertBlock (1, 2, -2);
        GameHost.roll ("R");
        assertBlock (1, 4, 0);
        // Upright to lying along x, sideways, upright again
        GameHost.roll ("D");
        assertBlock (2, 4, 1);
        GameHost.roll ("R");
        assertBlock (2, 5, 1);
        GameHost.roll ("D");
        assertBlock (4, 5, 0);
        // Lying along y rolls sideways and stands up backwards
        GameHost.roll ("R");
        assertBlock (4, 6, -2);
        GameHost.roll ("U");
        assertBlock (3, 6, -2);
        GameHost.roll ("L");
        assertBlock (3, 5, 0);
        assertEquals (0, GameHost.block ().state);
        // Eight single rolls so far, each one counted in sessionMoves.
        assertEquals (8, Block.sessionMoves);

        // Lying across the board's last row, half over nothing: it falls, and the level restarts
        GameHost.roll ("RR");
        // From upright at (3, 5), two R rolls leave it upright at y 8; one more R lays it over y 9
        // and 10, and with a grid height of 10 the last row is y 9.
        assertBlock (3, 8, 0);
        GameHost.roll ("R");
        // State 7 is the fall; the restart then puts the block back at (1, 1) and clears the ten
        // counted moves.
        assertEquals (7, GameHost.block ().state);
        GameHost.waitFor ("the restart", () -> GameHost.block ().state == 0);
        assertBlock (1, 1, 0);
        assertEquals (0, Block.sessionMoves);
    }

    @Test
    public void t03_goalShowsTheResultAndTheNameEntryKeepsTheRecord () throws Exception
    {
        // Rolling the stored solution for level 1 reaches the goal, which is gameState 10.
        GameHost.roll (GameHost.solution (1));
        assertEquals (10, GameCanvas.gameState);
        // Waits until the result text has run out to its full length before any key is pressed.
        GameHost.waitFor ("the result", () -> GameCanvas.textProgress == GameCanvas.textTargetLen);
        assertEquals ("first record", 1, Block.rank);

        GameHost.press (GameHost.SOFT_RIGHT);
        assertEquals ("name entry", 7, GameCanvas.gameState);
        GameHost.press (GameHost.SOFT_RIGHT);
        // Accepting with nothing typed leaves the name entry open.
        assertEquals ("an empty name is refused", 7, GameCanvas.gameState);
        GameHost.press ('2', '3', GameHost.SOFT_RIGHT);

        GameHost.waitFor ("the selector", () -> game.menuState == 3 && GameCanvas.gameState == 2);
        // Scores are indexed from 0 for level 1, and the record is the move count, as t11 also
        // shows for level 80.
        assertEquals (7, GameCanvas.levelScores[0]);
        assertEquals ("AD", GameCanvas.levelNames[0]);
        assertEquals ("next level unlocked", 2, GameCanvas.maxLevel);
        assertEquals (2, GameCanvas.currentLevel);

        // A tie or a better count is a record again, a worse one is not, a new level always is
        assertEquals (2, GameCanvas.getLevelRank ((byte) 1, (short) 7));
        assertEquals (2, GameCanvas.getLevelRank ((byte) 1, (short) 6));
        assertEquals (0, GameCanvas.getLevelRank ((byte) 1, (short) 8));
        assertEquals (1, GameCanvas.getLevelRank ((byte) 2, (short) 30));
    }

    @Test
    public void t04_cheatsSkipALevelThenUnlockAll ()
    {
        // The first key sequence moves both the current and the highest unlocked level from 2 to
        // 3, and no further.
        GameHost.press ('1', '3', '7', '9', '4', '6', '*', '#', '1');
        assertEquals (3, GameCanvas.currentLevel);
        assertEquals (3, GameCanvas.maxLevel);
        // The second key sequence unlocks every level up to 80, the last level, which t11 plays.
        GameHost.press ('*', '3', '4', '9', '7', '6', '#', '1', '*');
        assertEquals (80, GameCanvas.maxLevel);
    }

    @Test
    public void t05_fragileTileGivesWayUnderAStandingBlockAndComesBack ()
    {
        // Level 3 can be loaded directly because the cheat unlocked it.
        GameHost.loadLevel (3);
        GameHost.roll ("RDRR");
        // Tile value 3 is the fragile kind; (3, 6) has to hold it before the final roll.
        assertEquals (3, TileMap.getTile (3, 6));
        GameHost.roll ("R");
        // The block ends upright on (3, 7); that tile turns to 0 and a falling-tile sprite starts
        // as the block falls.
        assertBlock (3, 7, 0);
        assertEquals (7, GameHost.block ().state);
        assertEquals ("the tile falls", 0, TileMap.getTile (3, 7));
        assertTrue (GameCanvas.fallingTileSprite.active);

        GameHost.waitFor ("the restart", () -> GameHost.block ().state == 0);
        assertEquals ("the tile is back", 3, TileMap.getTile (3, 7));
    }

    @Test
    public void t06_switchesPanTheCameraAndWorkTheBridges ()
    {
        // Leaves the running level for the selector before another level is loaded.
        GameHost.leaveGameForSelector ();
        GameHost.loadLevel (4);
        // (1, 5) starts as a gap; after the switch it holds a bridge tile, 8.
        assertEquals (0, TileMap.getTile (1, 5));
        // The camera position is saved so the pan can be shown to have moved it.
        int cameraX = GameCanvas.cameraX, cameraY = GameCanvas.cameraY;

        // Upright on the heavy switch: the camera pans to the bridge, which opens, and back
        GameHost.roll ("RURDLU");
        // animPhase above 10 marks the pan under way, and 0 marks the end of the pan back.
        GameHost.waitFor ("the pan", () -> GameCanvas.animPhase > 10);
        GameHost.waitFor ("the bridge", () -> TileMap.getTile (1, 5) == 8 && TileMap.getTile (1, 8) == 8);
        // Joining x and y into one string makes a change in either coordinate enough to pass.
        assertNotEquals (cameraX + "," + cameraY, GameCanvas.cameraX + "," + GameCanvas.cameraY);
        GameHost.waitFor ("the pan back", () -> GameCanvas.animPhase == 0);

        // A soft switch under a lying block closes the open bridge it also lies on: it falls
        GameHost.leaveGameForSelector ();
        GameHost.loadLevel (6);
        GameHost.roll ("DRRURR");
        // The last roll is made on its own, so the fall follows from that single move.
        GameHost.roll ("R");
        GameHost.waitFor ("the fall", () -> GameHost.block ().state == 7);
        assertEquals (0, TileMap.getTile (1, 7));
        GameHost.waitFor ("the restart", () -> GameHost.block ().state == 0);
        // A restart puts the bridges back to their starting tiles, not to how the switch left
        // them.
        assertEquals ("bridges back as they began", 8, TileMap.getTile (1, 7));

        // Mode 1 closes, 0 toggles, 2 opens every bridge of the linked type; the file's bridge
        // type 17, two cells along its x, turns into 22, two cells along the screen's y
        assertEquals (22, TileMap.bridges[0].type);
        // Holding the canvas's monitor keeps any code that locks the same object from running
        // between setting the trigger fields and reading the tiles.
        synchronized (game)
        {
            // Traced from open: mode 1 closes (0), mode 0 opens (8), mode 0 closes again (0), and
            // mode 2 opens (8).
            int[] modes = { 1, 0, 0, 2 };
            int[] tiles = { 0, 8, 0, 8 };
            for (int i = 0; i < modes.length; i++)
            {
                GameCanvas.triggerId = 22;
                GameCanvas.triggerDir = (byte) modes[i];
                GameCanvas.resolveTrigger ();
                // (1, 4) and (1, 7) belong to the two bridges of type 22, and both must change
                // together.
                assertEquals (tiles[i], TileMap.getTile (1, 4));
                assertEquals (tiles[i], TileMap.getTile (1, 7));
            }
        }
    }

    @Test
    public void t07_splitTileMakesTwoCubesThatSwapAndJoin ()
    {
        GameHost.leaveGameForSelector ();
        GameHost.loadLevel (7);
        // The rolls end on the split tile; both halves become type 1 cubes, and the second becomes
        // visible.
        GameHost.roll ("RURDLULDR");
        assertTrue (GameCanvas.splitActive);
        Block first = GameHost.block ();
        // otherBlock indexes the cube that is not under control.
        Block second = GameCanvas.blocks[GameCanvas.otherBlock];
        assertEquals (1, first.type);
        assertEquals (1, second.type);
        assertTrue (second.visible);
        assertEquals ("5,2 5,9", first.cellX + "," + first.cellY + " " + second.cellX + "," + second.cellY);

        // A cube moves one cell per roll, so four R rolls take the first one from y 2 to y 6.
        GameHost.roll ("RRRR");
        assertEquals ("5,6", first.cellX + "," + first.cellY);
        // The roll "0" hands control to the other cube.
        GameHost.roll ("0");
        assertEquals (second, GameHost.block ());
        // One L takes the second cube from y 9 to y 8, leaving the cubes at y 6 and y 8 with a gap
        // between them.
        GameHost.roll ("L");
        assertTrue ("two cells apart, still split", GameCanvas.splitActive);

        GameHost.roll ("L");
        assertFalse ("side by side they join", GameCanvas.splitActive);
        assertEquals (0, GameHost.block ().type);
        // After the second L the cubes are at y 6 and y 7, and they join as one block lying along
        // y from y 6.
        assertBlock (5, 6, -2);
        assertEquals ("drawn lying", 2, GameHost.block ().animation);
        // The joined block finishes the level, which reaches the goal state 10.
        GameHost.roll ("RRUUR");
        assertEquals (10, GameCanvas.gameState);
    }

    @Test
    public void t08_pauseMenuResumesAndHidingPauses ()
    {
        // The name entry after level 7 keeps the name typed last time
        GameHost.waitFor ("the result", () -> GameCanvas.textProgress == GameCanvas.textTargetLen);
        // The first SOFT_RIGHT opens the name entry; the second accepts the name kept from level 1
        // without any typing.
        GameHost.press (GameHost.SOFT_RIGHT, GameHost.SOFT_RIGHT);
        GameHost.waitFor ("the selector", () -> game.menuState == 3 && GameCanvas.gameState == 2);
        assertEquals ("AD", GameCanvas.levelNames[6]);
        GameHost.loadLevel (8);

        // During play SOFT_RIGHT opens the pause menu, with the cursor on Resume.
        GameHost.press (GameHost.SOFT_RIGHT);
        assertEquals (2, GameCanvas.gameState);
        assertEquals ("Resume", GameHost.label (game.currentMenu[game.menuCursor]));
        GameHost.press (GameHost.SOFT_RIGHT);
        assertEquals (0, GameCanvas.gameState);

        // pauseApp is the lifecycle call made when the app is hidden; it opens the menu with
        // menuState 1.
        Game.instance.pauseApp ();
        assertEquals (2, GameCanvas.gameState);
        assertEquals (1, game.menuState);
        Game.canvas.showNotify ();
        // The game does not resume on showNotify alone; choosing entry 2 is what returns to play.
        GameHost.choose (2);
        assertEquals (0, GameCanvas.gameState);
    }

    @Test
    public void t09_playOrPracticeDuringAGameAskFirst ()
    {
        GameHost.press (GameHost.SOFT_RIGHT);
        // Choosing entry 1 while a level is running asks for confirmation, gameState 12, and
        // SOFT_LEFT backs out without changing the level.
        GameHost.choose (1);
        assertEquals ("confirmation", 12, GameCanvas.gameState);
        GameHost.press (GameHost.SOFT_LEFT);
        assertEquals ("backed out", 2, GameCanvas.gameState);
        assertEquals (8, GameCanvas.currentLevel);

        // Entry 3 asks the same way; confirming it starts practice on the current level, 8.
        GameHost.choose (3);
        assertEquals (12, GameCanvas.gameState);
        GameHost.press (GameHost.SOFT_RIGHT);
        GameHost.waitForBoard ();
        assertTrue (GameCanvas.practiceMode);
    }

    @Test
    public void t10_practiceNeitherUnlocksNorRecords () throws Exception
    {
        byte unlocked = GameCanvas.maxLevel;
        // The scores are cloned because comparing against the same array would always pass.
        short[] records = GameCanvas.levelScores.clone ();

        GameHost.roll (GameHost.solution (GameCanvas.currentLevel));
        GameHost.waitFor ("the result", () -> GameCanvas.textProgress == GameCanvas.textTargetLen);
        // After practice, the result leads straight to the main menu, with no name entry.
        GameHost.press (GameHost.SOFT_RIGHT);
        assertEquals (2, GameCanvas.gameState);
        assertEquals (game.mainMenu, game.currentMenu);
        assertEquals (unlocked, GameCanvas.maxLevel);
        assertArrayEquals (records, GameCanvas.levelScores);
    }

    @Test
    public void t11_lastLevelCompletesTheGame () throws Exception
    {
        GameHost.openSelector ();
        // The selector opens at 80 because the cheat unlocked every level.
        assertEquals (80, GameCanvas.currentLevel);
        GameHost.press (GameHost.SOFT_RIGHT);
        GameHost.waitForBoard ();
        String solution = GameHost.solution (80);
        GameHost.roll (solution);

        // Counts active effects of type 2; the last level sets off 12 of them.
        int fireworks = 0;
        for (Effect effect : GameCanvas.effects)
            if (effect != null && effect.active && effect.type == 2) fireworks++;
        assertEquals (12, fireworks);
        GameHost.waitFor ("the message", () -> GameCanvas.textProgress == GameCanvas.textTargetLen);
        // Message 39 takes the level count as its argument.
        assertEquals ("You have solved all 80 levels!", GameCanvas.formatString ((short) 39,
            new Object[] { new Integer (80) }));

        GameHost.press (GameHost.SOFT_RIGHT);
        assertEquals ("name entry for the record", 7, GameCanvas.gameState);
        // One typed key followed by accepting is enough for a name.
        GameHost.press ('2', GameHost.SOFT_RIGHT);
        GameHost.waitFor ("the main menu", () -> GameCanvas.gameState == 2);
        assertEquals (game.mainMenu, game.currentMenu);
        assertEquals (80, GameCanvas.maxLevel);
        // The stored record equals the solution's length, so each letter of it counts as one move.
        assertEquals (solution.length (), GameCanvas.levelScores[79]);
    }
}
