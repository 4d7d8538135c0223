import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Exit from the menu, and what a new start brings back from file records. */
public class KeepStateTest {

    @Test
    public void progressRecordsAndNameComeBackAfterExit () throws Exception
    {
        File home = Files.createTempDirectory ("rms").toFile ();
        System.setProperty ("user.home", home.getPath ());

        GameCanvas game = GameHost.startToMenu ("file");
        GameHost.openSelector ();
        GameHost.loadLevel (1);
        GameHost.roll (GameHost.solution (1));
        GameHost.waitFor ("the result", () -> GameCanvas.textProgress == GameCanvas.textTargetLen);
        GameHost.press (GameHost.SOFT_RIGHT, '2', '3', GameHost.SOFT_RIGHT);
        GameHost.waitFor ("the selector", () -> game.menuState == 3 && GameCanvas.gameState == 2);
        GameHost.press (GameHost.SOFT_LEFT);

        // Exit asks first; -6 backs out, -7 saves, stops audio and ends the MIDlet
        GameHost.press (GameHost.SOFT_LEFT);
        assertEquals (12, GameCanvas.gameState);
        GameHost.press (GameHost.SOFT_LEFT);
        assertEquals (2, GameCanvas.gameState);
        GameHost.press (GameHost.SOFT_LEFT, GameHost.SOFT_RIGHT);
        GameHost.waitFor ("the MIDlet's end",
            () -> org.microemu.MIDletBridge.getCurrentMIDlet () != Game.instance);
        assertEquals (-1, SoundPlayer.current);

        // Forget what is held in memory, then start again on the same record stores
        GameCanvas.maxLevel = 1;
        Block.totalMoves = 0;
        Block.playerName = null;
        GameCanvas.levelScores = null;
        GameCanvas.nameChars = new byte[] { -1, -1, -1, -1, -1 };
        Game.canvas = null;
        GameHost.start ("file");

        assertEquals (2, GameCanvas.maxLevel);
        assertEquals (7, Block.totalMoves);
        assertEquals ("AD", Block.playerName);
        assertEquals (32, GameCanvas.nameChars[0]);
        assertEquals (7, GameCanvas.levelScores[0]);
        assertEquals ("AD", GameCanvas.levelNames[0]);
    }
}
