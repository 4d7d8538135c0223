/*
 * Checks rules on their own by setting static fields directly instead of starting the game. The
 * rules covered are an animation sequence played forward and backward, per-frame roll steps that
 * add up to one cell's screen offset, the colour fade at its end and halfway through, and stopAll
 * stopping a track across a players array with empty slots. Each test writes the statics it reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

/** The animation, roll, colour and sound rules that play rests on, without the host. */
public class RulesTest {

    @Test
    public void animationRunsToItsEndForwardAndBackward ()
    {
        // One sequence of three frames, 5, 6 and 7.
        MapObject.sequences = new byte[][][] { { { 5, 6, 7 } } };
        MapObject sprite = new MapObject ((byte) 0, (byte) -1, 0, 0);

        // Going forward, play starts at 5; animate returns false on the steps to 6 and to 7, then
        // true at the end, where the frame stays at 7.
        MapObject.play (sprite, (byte) 0, true, (byte) 1);
        assertEquals (5, sprite.frame);
        assertFalse (MapObject.animate (sprite));
        assertFalse (MapObject.animate (sprite));
        assertEquals (7, sprite.frame);
        assertTrue (MapObject.animate (sprite));
        assertEquals (7, sprite.frame);

        // Going backward, play starts at the last frame and ends at 5.
        MapObject.play (sprite, (byte) 0, true, (byte) -1);
        assertEquals (7, sprite.frame);
        assertFalse (MapObject.animate (sprite));
        assertFalse (MapObject.animate (sprite));
        assertEquals (5, sprite.frame);
        assertTrue (MapObject.animate (sprite));
    }

    private static int sum (byte[] steps)
    {
        int total = 0;
        // Adds the steps as an int, so negative steps are counted with their sign.
        for (byte step : steps) total += step;
        return total;
    }

    @Test
    public void rollStepsAddUpToOneCellInEachDirection ()
    {
        TileMap.isoStepX = 17;
        TileMap.isoStepY = 5;
        TileMap.isoRowX = -7;
        TileMap.isoRowY = 17;
        // init builds one step per frame from the isometric vectors set above.
        MapObject.init ();
        assertEquals (MapObject.frameCount, MapObject.stepX.length);
        // The forward steps add up to the cell vector (17, 5), and the back steps add up to the
        // row vector (-7, 17).
        assertEquals (17, sum (MapObject.stepX));
        assertEquals (5, sum (MapObject.stepY));
        assertEquals (-7, sum (MapObject.backStepX));
        assertEquals (17, sum (MapObject.backStepY));
    }

    @Test
    public void colourBlendReachesTheTargetAndMixesHalfWay ()
    {
        TileMap.colorFadeEnabled = true;
        TileMap.previousColor = 0x204060;
        TileMap.targetColor = 0xe0a020;

        // On the first call the whole clock has elapsed
        TileMap.blendStartTime = -1L;
        TileMap.updateBlendedColor ();
        assertEquals (0xe0a020, TileMap.currentColor);
        assertEquals (-1L, TileMap.blendStartTime);

        TileMap.previousColor = 0x204060;
        // Half the interval ago puts each channel at its midpoint: 0x20 to 0xe0 gives 0x80, 0x40
        // to 0xa0 gives 0x70, and 0x60 to 0x20 gives 0x40, with 2 allowed for timing and rounding.
        TileMap.blendStartTime = System.currentTimeMillis () - TileMap.defaultStepInterval / 2;
        TileMap.updateBlendedColor ();
        int c = TileMap.currentColor;
        assertEquals (0x80, c >> 16 & 0xff, 2);
        assertEquals (0x70, c >> 8 & 0xff, 2);
        assertEquals (0x40, c & 0xff, 2);
    }

    @Test
    public void stopAllStopsEveryPlayingTrackPastMissingOnes () throws Exception
    {
        // One track found, then four names of which two are found: no longer a one-track set
        new SoundPlayer (new String[] { "track" });
        new SoundPlayer (new String[] { "track", "track", "none", "none" });

        // A one-element array lets the handler record the stop.
        boolean[] stopped = { false };
        Player playing = (Player) Proxy.newProxyInstance (Player.class.getClassLoader (),
            new Class[] { Player.class }, (proxy, method, args) -> {
                // The proxy reports STARTED until stop is called, then PREFETCHED.
                if (method.getName ().equals ("getState")) return stopped[0] ? Player.PREFETCHED : Player.STARTED;
                if (method.getName ().equals ("stop")) stopped[0] = true;
                // Methods returning long get 0L, because a null there cannot be unboxed.
                return method.getReturnType () == long.class ? (Object) 0L : null;
            });
        Field players = SoundPlayer.class.getDeclaredField ("players");
        players.setAccessible (true);
        // The private players array gets three null slots before the playing proxy at index 3.
        players.set (null, new Player[] { null, null, null, playing });
        SoundPlayer.current = 3;

        // stopAll must pass the three null slots without failing, stop the proxy and clear current
        // to -1.
        SoundPlayer.stopAll (1);
        assertTrue (stopped[0]);
        assertEquals (-1, SoundPlayer.current);
    }
}
