/*
 * Static audio manager. The constructor resolves each base name to an existing .mp3, .amr or .mid
 * resource, in that order of preference. loadPlayers then creates, realizes and prefetches one
 * player per track, reading packed bytes when s.pk2 exists. play maps a sound index through
 * GameCanvas.soundTrackMap and interrupts a running track only for one of higher priority; stopAll
 * halts everything, fading tracks whose fade flag is 0. All state is static, so the constructor
 * and loadPlayers must run before play, stopAll or setVolume.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Audio player that can play MIDI, AMR, and MP3 files, and tracks the currently
 * playing track.
 */
public final class SoundPlayer {
    private static String[] sources;      //Audio files
    private static Player[] players;      //Players
    private static int trackCount;        //Number of audio files in level
    /**
     * Index into players of the track last started, or -1 before any play and after stopAll
     * finishes its loop.
     */
    public static int current = -1;       //Currently playing track
    private static int mp3Count;          //Number of MP3 files
    private static int amrCount;          //Number of AMR files
    private static int midCount;          //Number of MIDs
    private static int unknownCount;      //Number of unknowns
    /**
     * Lets stopAll leave a level's only track running when it is called with a nonzero onlySingle.
     */
    private static boolean singleTrack;   //Whether there is only one track
    public static boolean enabled = true; //Whether the player is enabled
    /**
     * Set by setVolume whenever the level is 0; play then reapplies volume 0 before starting a
     * track.
     */
    private static boolean silent = false;//Whether the player is silent

    //Audio MIME types and file extensions
    private static final String[] MIME_TYPES = {
            "audio/midi", "audio/amr", "audio/mp3", ".mid", ".amr", ".mp3"
    };

    /**
     * Constructor
     *
     * @param names Array of audio file names to detect, without extensions
     */
    public SoundPlayer (String[] names)
    {
        // The caller's array is changed in place, since sources refers to the same array: each
        // entry gains its resolved extension.
        sources = names;
        trackCount = sources.length;
        mp3Count = 0;
        midCount = 0;
        amrCount = 0;
        unknownCount = 0;
        singleTrack = false;

        //For each track
        for (int i = 0; i < trackCount; i++)
        {
            //If an MP3 exists
            if (ImageLoader.resourceExists (sources[i] + MIME_TYPES[5]))
            {
                //Append extension to name and signal MP3 was found
                sources[i] += MIME_TYPES[5];
                mp3Count++;
            } //Else if an AMR exists
            else if (ImageLoader.resourceExists (sources[i] + MIME_TYPES[4]))
            {
                //Append extension to name and signal AMR was found
                sources[i] += MIME_TYPES[4];
                amrCount++;
            } //Else if a MIDI exists
            else if (ImageLoader.resourceExists (sources[i] + MIME_TYPES[3]))
            {
                //Append extension to name and signal MIDI was found
                sources[i] += MIME_TYPES[3];
                midCount++;
            } //Else mark as unknown
            else
            {
                // A name with no match keeps its slot under a .unknown suffix; in the unpacked
                // case getResourceAsStream finds nothing for it and returns null, so loadPlayers
                // skips it.
                sources[i] += ".unknown";
                unknownCount++;
            }
        }

        //If this level only has one track, and it is MIDI, AMR, or MP3
        if ((midCount == 1 || mp3Count == 1 || amrCount == 1) && trackCount - unknownCount == 1)
        {
            //Signal we have one track only
            singleTrack = true;
        }
    }

    /**
     * Initialize and store audio players.
     *
     * @param canvas Reference to GameCanvas
     */
    public final void loadPlayers (GameCanvas canvas)
    {
        try
        {
            boolean packed = false;
            InputStream stream = null;

            // Sized to every track so indices match sources; entries whose stream is missing stay
            // null.
            players = new Player[trackCount];

            //Is soundtrack packed?
            if (ImageLoader.resourceExists ("s.pk2")) packed = true;

            //For each sound; a track that fails to load stays null and the rest still load
            for (int i = 0; i < trackCount; i++) try
            {
                //Open stream; the leading slash makes each path absolute from the root of the jar
                if (packed) stream = new ByteArrayInputStream (ImageLoader.loadData (sources[i]));
                else stream = SoundPlayer.class.getResourceAsStream ("/" + sources[i]);

                // A missing stream leaves players[i] null; if sound i maps to track i, that sound
                // is remapped to -1 so play returns early for it.
                if (stream == null)
                {
                    //If the sound maps to this track
                    if (GameCanvas.soundTrackMap[i] == i)
                    {
                        //Reassign track to no sound
                        GameCanvas.soundTrackMap[i] = -1;
                    }

                    continue;
                } else
                {
                    // Index into MIME_TYPES: anything not ending in .mid or .amr is opened as
                    // audio/mp3.
                    int j = 0;

                    //Determine type
                    if (sources[i].endsWith (MIME_TYPES[3])) j = 0;         //MIDI
                    else if (sources[i].endsWith (MIME_TYPES[4])) j = 1;    //AMR
                    else j = 2;                                             //MP3

                    //Set sound and initialize player
                    players[i] = Manager.createPlayer (stream, MIME_TYPES[j]);
                    // Realizing and prefetching now acquires the media resources up front, so a
                    // later start needs less work.
                    players[i].realize ();
                    players[i].prefetch ();

                    //Loop background sounds
                    if (GameCanvas.trackLoopFlags[i] == 0) players[i].setLoopCount (-1);
                    //Do NOT loop sound effects
                    else players[i].setLoopCount (1);
                }
            } catch (Exception e)
            {
                players[i] = null;
            }

            //Set the volume
            setVolume (GameCanvas.soundVolume);
        } catch (Exception e)
        {
        }
    }

    /**
     * Start a new track if it has a higher priority than the current track.
     *
     * @param index Sound index, mapped to a track
     */
    public static final void play (int index)
    {
        // Turns a sound index into a track index; -1 means the sound has no loaded track.
        index = GameCanvas.soundTrackMap[index];

        //Do nothing if audio disabled or track not loaded
        if (!enabled || index == -1) return;

        //If set to silent
        if (silent)
        {
            //Keep volume at zero
            setVolume (0);
        }

        try
        {
            //If track is playing
            if (current != -1 && players[current].getState () == Player.STARTED)
            {
                //If new priority is higher
                if (GameCanvas.trackPriorities[current] < GameCanvas.trackPriorities[index])
                {
                    //Stop existing track and play new track
                    players[current].stop ();
                    // Reached only when the running track's priority is strictly lower: priorities
                    // 1 then 2 switch tracks, while 2 then 2 keep the current one. MMAPI clips
                    // setMediaTime(-1) to 0, which rewinds the stopped track.
                    players[current].setMediaTime (-1);
                    players[index].start ();
                    current = index;
                }
            } //Nothing playing
            else
            {
                //Play track
                players[index].start ();
                // Also taken when the current track ended on its own, since its state is then no
                // longer STARTED.
                current = index;
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Stop all audio.
     *
     * @param onlySingle Whether to stop audio if only a single track exists, such as on level start
     */
    public static final void stopAll (int onlySingle)
    {
        //Return if single track and onlySingle flag on
        if (singleTrack && onlySingle != 0) return;

        try
        {
            //For each track
            for (int i = 0; i < trackCount; i++)
            {
                //If track is loaded and playing
                if (players[i] != null && players[i].getState () == Player.STARTED)
                {
                    //If track fades out
                    if (GameCanvas.trackFadeFlags[i] == 0)
                    {
                        //Fade out sound
                        VolumeControl vc = (VolumeControl) players[i]
                            .getControl ("javax.microedition.media.control.VolumeControl");
                        // Fade example: from level 100 the loop lowers the volume by 5 every 10 ms
                        // and reaches 0 after 20 steps, about 200 ms, before the track stops.
                        while (vc.getLevel () > 0)
                        {
                            vc.setLevel (vc.getLevel () - 5);
                            Thread.sleep (10);
                        }

                        //Stop track
                        Thread.sleep (100);
                        players[i].stop ();
                        // After rewinding, the volume is set back to soundVolume so the next start
                        // is not silent after the fade.
                        players[i].setMediaTime (-1);

                        //Reset volume for next playback
                        vc.setLevel (GameCanvas.soundVolume);
                    } //Stop at once
                    else
                    {
                        //Stop track
                        players[i].stop ();
                        players[i].setMediaTime (-1);
                    }
                }
            }

            // Set only when the loop completes, so the next play starts any track without a
            // priority check.
            current = -1;
        } catch (Exception e)
        {
        }
    }

    /**
     * Set volume of all players.
     *
     * @param level  Value from 0 to 100
     */
    public static final void setVolume (int level)
    {
        //If no audio
        if (level == 0) silent = true;
        //Non-silent audio
        else silent = false;

        // silent is updated before the loop so that play keeps muting new starts while the level
        // is 0; null players of missing tracks are skipped.
        try
        {
            //For each track
            for (int i = 0; i < trackCount; i++)
            {
                //If the player is not null
                if (players[i] != null)
                {
                    //Set volume
                    VolumeControl vc = (VolumeControl)
                        players[i].getControl ("javax.microedition.media.control.VolumeControl");
                    vc.setLevel (level);
                }
            }
        } catch (Exception e)
        {
        }
    }
}
