/*
 * Runs a tile-puzzle game in which one block, or two halves after a split, is steered across a
 * board, and also covers the intro, menus, dialogs, level completion and saved records. handleKey
 * changes the static gameState and menuState, runLoop advances one tick of timers, animations,
 * camera and loading for the current state, and paint draws that state. All three are synchronized
 * on the instance, so a key, a tick and a frame never interleave. runIntro must have created the
 * blocks, effects, menus and dialog panel before any play or menu method runs. Progress, settings
 * and per-level records are kept as DataOutputStream bytes in record stores, and on-screen text
 * comes from a string table that loadStrings fills.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
{
    /**
     * True while the move effect from startMoveEffect plays. During that time handleKey drops play
     * keys and paint skips both blocks, until runLoop sees moveSprite's animation end and clears
     * this flag.
     */
    public static boolean animating = false;
    /**
     * Set by startRandomLevel and cleared by restartLevel. While it is true, a completed level
     * does not raise maxLevel and does not lead to name entry, and the level selector's up and
     * down keys leave currentLevel alone.
     */
    public static boolean practiceMode = false;

    // Input
    public boolean levelInProgress;

    // Logic Offsets
    public static Random  random            = new Random(System.currentTimeMillis());
    /**
     * Set at the end of the constructor. paint and runLoop do nothing until it is true.
     */
    public static boolean ready             = false;
    /**
     * Set by handleKeyRelease and cleared by handleKey. While it is set, each runLoop tick calls
     * clearInput instead of repeating the held key.
     */
    public static boolean keyReleased       = false;
    /**
     * Time of the last scroll or cursor key. Once it is more than 300 ms old and no release has
     * arrived, runLoop replays lastKeyCode on every tick. clearInput sets it to -1, which stops
     * the repeat because runLoop only repeats for positive times.
     */
    public long           lastInputTime;
    /**
     * Last key after game-action conversion; it is what runLoop's auto-repeat replays.
     */
    public int            lastKeyCode;

    // Text Entry
    public static boolean swapLabels        = false;
    /**
     * Key last pressed during name entry, or the sentinel -313 when no multi-tap character is
     * pending. A different real key first moves nameCursor to the next slot, and a repeat of the
     * same key keeps cycling the same slot.
     */
    public static int     lastChar;
    /**
     * When lastChar was pressed. paint commits the pending character by advancing nameCursor once
     * this is more than 1000 ms old.
     */
    public static long    lastCharTime;

    // Cheat Code State
    private static long   frameStart         = 0;
    /**
     * Compared with raw key codes in the level selector; keypad keys report their character codes,
     * so '1' matches the key that sends 49.
     */
    public static int[]   cheatSequenceA     = new int[] {
        '1', '3', '7', '9', '4', '6', '*', '#', '1'
        };  // Skips to the next level
    /**
     * Has the same nine entries as cheatSequenceA, whose length handleKey uses as the completion
     * point for both sequences.
     */
    public static int[]   cheatSequenceB     = new int[] {
        '*', '3', '4', '9', '7', '6', '#', '1', '*'
        };  // Unlocks every level
    /**
     * Number of keys of the chosen sequence matched so far. It drops to 0 on any wrong key and
     * again after a completed sequence has been applied.
     */
    public static int     cheatIndex         = 0;
    public static byte    cheatMode          = 0;  // 1 = next level, 2 = unlock all levels
    /**
     * Set by paint when it draws item 26 of the level selector, and cleared when a level is
     * started. A confirm key in the level selector does nothing until it is set.
     */
    public static boolean levelLabelDrawn    = false;

    // Main Menu Layout
    public final byte[] mainMenuItems      = new byte[] {
        1, 3, 7, 6, 4, 13, 5
    };
    /**
     * Points to mainMenuItems once runIntro has loaded resources, and is null before that.
     */
    public byte[]         mainMenu;

    // In-game Menu Layout
    public final byte[] gameMenuItems      = new byte[] {
        2, 1, 3, 7, 6, 4, 13, 5
    };
    /**
     * Points to gameMenuItems after loading. This is the main menu list with item 2, which resumes
     * play, placed in front, and it is shown while a level is paused.
     */
    public byte[]         gameMenu;

    // Options Menu Layout
    public final byte[]   optionsMenu      = new byte[] {
        14, 27, 28
    };

    // Level Selector Layout
    public final byte[]   levelMenu        = new byte[] {
        26
    };
    /**
     * Menu shown and navigated in gameState 2. Each entry is a string-table id: paint shows
     * getString of it as the label, and handleKey dispatches on the same id.
     */
    public byte[]         currentMenu;
    /**
     * Menu that the back key restores when leaving the options menu or the overlay screen.
     */
    public byte[]         previousMenu;
    /**
     * Cursor restored together with previousMenu.
     */
    public byte           savedCursor;
    /**
     * menuState restored together with previousMenu.
     */
    public byte           savedMenuState     = 0;
    /**
     * Which menu is up. In the shown code, 0 pairs with mainMenu, 1 with gameMenu, 2 with
     * optionsMenu, 3 with levelMenu and 5 with the overlay screen. The back key treats 4 like 2.
     */
    public byte           menuState          = 0;

    // Menu Draw Params
    private static short  menuTop;
    /**
     * drawTile acts only on alignCenter and alignBottom, and drawDigitString only on alignRight
     * and alignMiddle. Any other value leaves the given position as the top-left point.
     */
    public static byte    alignCenter        = 0;
    public static byte    alignLeft          = 1;
    public static byte    alignRight         = 2;
    public static byte    alignMiddle        = 3;
    public static byte    alignTop           = 5;
    public static byte    alignBottom        = 6;

    // Game Environment
    public static short   digitSlots         = 11;
    /**
     * Width of one glyph slot: the digits image width divided by digitSlots (11), so slot n begins
     * n * digitWidth pixels into the strip. drawDigitString uses slots 0 to 9 for digits, and
     * drawHud also draws slot 10.
     */
    public static int     digitWidth;
    public static int     digitHeight;
    /**
     * Set in runIntro from type 1 frame 0: shadowX is its width >> 4 and shadowY its full height.
     * drawSprite shifts type 26 sprites right by shadowX and up by shadowY.
     */
    public static int     shadowX;
    public static int     shadowY;
    /**
     * Target milliseconds per play tick; runLoop sleeps whatever is left after paint began.
     * loadConfig overwrites it.
     */
    public static short   frameDelayMs       = 40;
    /**
     * Pixel height of one menu row, and the spacing of the name-entry line below the dialog text.
     * loadConfig overwrites it.
     */
    public static short   lineHeight         = 18;
    /**
     * Number of menu rows paint shows around the cursor. runIntro lowers it to 3 when the menu
     * area is at most five rows tall.
     */
    public static byte    visibleRows        = 5;
    /**
     * Font ids passed to dialogPanel.setup: fontId for text pages and name entry, fontIdAlt for
     * confirmations and level-complete messages.
     */
    public static byte    fontId;
    public static byte    fontIdAlt;
    /**
     * Dialog panel rectangle from loadConfig. panelAltHeight is used with scrollable pages (setup
     * with true), and panelHeight with the others.
     */
    public static short   panelX;
    public static short   panelY;
    public static short   panelWidth;
    public static short   panelAltHeight;
    public static short   panelHeight;
    /**
     * Space reserved at the top. runIntro copies it to topBarHeight for the menuTop calculation.
     */
    public static short   topMargin          = 2;
    /**
     * Added to the first font height to give footerY, the space kept under the menu for the
     * soft-key labels.
     */
    public static short   bottomOffset       = 0;
    /**
     * Sleep per runLoop tick in idle states. busyDelayMs below is the sleep in the level-complete
     * state 10.
     */
    public static byte    idleDelayMs        = 50;
    public static byte    busyDelayMs        = 50;
    /**
     * runIntro sleeps this long before each pass with introStep from 1 to introLogoCount.
     */
    public static short   introDelayMs       = 1500;
    /**
     * Steps below this show logo frames. At this step runIntro loads the intro image, and at the
     * step after it loads the game resources.
     */
    public static byte    introLogoCount     = 5;
    /**
     * Step at which the intro stops advancing and waits for a key. handleKey then sets introStep
     * to one past this value, which runIntro turns into the main menu.
     */
    public static byte    introEndStep       = 11;
    /**
     * Background colours for the logo steps, read by loadConfig. paint uses palette[introStep -
     * 1], so it needs at least introLogoCount - 1 entries.
     */
    public static int[]   palette;
    /**
     * HUD anchor. drawHud draws the digits with their top at scoreY - digitHeight, so their bottom
     * edge sits on scoreY.
     */
    public static short   scoreX;
    public static short   scoreY;
    /**
     * Shared by paint and drawDialogText, and handed to dialogPanel as its font in runIntro.
     */
    public static TextRenderer textRenderer;
    /**
     * Offsets from loadConfig that are added to the screen positions of the goal effect
     * (checkGoal) and the split effect (updateCursors).
     */
    public static short   goalEffectOffsetX;
    public static short   goalEffectOffsetY;
    public static short   splitEffectOffsetX;
    public static short   splitEffectOffsetY;
    /**
     * Blink phase of the name-entry cursor. paint flips it each time blinkCounter passes 10, which
     * is every 12 frames that draw the cursor.
     */
    public static boolean blinkOn            = true;
    public static byte    blinkCounter       = 0;

    // Sound Configuration
    public static int     soundVolume;
    /**
     * The index into this array is the track number the rest of this class passes to
     * SoundPlayer.play. In the shown calls, 0 is the menu theme, 1 and 2 the game themes, 3 level
     * start, 4 level end, 6 bridge, 9 and 13 switches, 11 join and 12 split.
     */
    public static String[] soundFileNames    = { "Bloxo_-_Music_Main_Theme", "Bloxo_-_Music_Game_Theme_1", "Bloxo_-_Music_Game_Theme_2", "Bloxo_-_Music_Start_Level", "Bloxo_-_Music_End_Level", "Bloxo_-_SFX_Bloxo_Fall", "Bloxo_-_SFX_Bridge_Open_Close", "Bloxo_-_SFX_Move_1", "Bloxo_-_SFX_Move_2", "Bloxo_-_SFX_Switch", "Bloxo_-_SFX_Tile_Fall", "Bloxo_-_SFX_Join", "Bloxo_-_SFX_Split", "Bloxo_-_SFX_Switch_2" };
    /**
     * One byte per sound file, read by loadSoundConfig. buildOptionList treats -1 as an
     * unavailable track.
     */
    public static byte[]  soundTrackMap;

    /**
     * Indexed like soundFileNames. In these three tables, entries 0 to 2 (the themes) hold values
     * that differ from entries 3 to 13.
     */
    public static final byte[] trackPriorities  = new byte[] {
        22, 21, 21, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20
    };
    public static final byte[] trackLoopFlags   = new byte[] {
        0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    public static final byte[] trackFadeFlags   = new byte[] {
        0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * Created in the constructor after loadSoundConfig. runIntro later has it load its players.
     */
    public SoundPlayer    soundPlayer;
    /**
     * Set by updateSoundState. It gates every sound played by splits, joins, switches, bridges and
     * the goal, and it chooses between track 3 and playMenuMusic in returnToLevel.
     */
    public static boolean soundEnabled;

    // Screen State Tracking
    private static boolean volumeRestorePending = false;
    /**
     * Index into optionValues of the sound option shown by menu item 14.
     */
    public static byte    optionIndex;
    /**
     * Choices for the sound option, built by buildOptionList. updateSoundState turns 0 into
     * everything off, 1 into soundEnabled false, 2 into true, and 3 into the opposite of
     * musicLocked.
     */
    public static byte[]  optionValues;
    /**
     * True when track 1 or 2 is unavailable. buildOptionList sets it but does not clear it, and
     * while it is set the option list holds only 0 and 3.
     */
    public static boolean sfxLocked          = false;
    /**
     * True when every track from index 3 onward is unavailable (see buildOptionList). With it set,
     * option value 3 turns soundEnabled off.
     */
    public static boolean musicLocked        = false;
    public static byte    soundTier          = 0;  // Number of available game themes
    /**
     * Set by runIntro and read only in the menuTop calculation there.
     */
    private static short  topBarHeight       = 0;
    private static short  footerY            = 0;

    // Name Entry
    public static byte    nameCursor         = 0;
    /**
     * Five name slots. -1 is empty; any other value v shows as (char)(v + 33), so 32 shows as 'A'
     * and 15 as '0'.
     */
    public static byte[]  nameChars          = new byte[] {
        -1, -1, -1, -1, -1
    };
    /**
     * Index into currentMenu. paint centres the visible rows on it.
     */
    public byte           menuCursor;
    /**
     * String id of the confirmation shown in gameState 12 (45, 46, 47 or 48); the confirm key acts
     * on it.
     */
    private byte          dialogCode;
    /**
     * Reaches textTargetLen once runLoop has filled the level-complete dialog. paint shows the
     * dialog only then, and because runLoop checks it first, the fill happens once per completion.
     */
    public static byte    textProgress       = 0;
    public static byte    textTargetLen      = 30;
    /**
     * Intro progress, advanced one step per runIntro pass up to introEndStep and set one past it
     * by handleKey. onShow may step it back.
     */
    public byte           introStep;
    /**
     * Set by paint after it draws a loading or final screen. In states 4, 8 and 9, runLoop acts
     * only once it is set, so the loading work starts after a frame has been drawn.
     */
    public boolean        pendingFrame;

    // Game State
    public static byte    gameState          = 0;
    /**
     * State to return to when the overlay screen closes. pauseGame also records the state it
     * leaves here.
     */
    public byte           previousState;
    /**
     * Set once in the constructor from the screen size. cameraHalfWidth and cameraHalfHeight are
     * derived from these and used by easeCamera.
     */
    public static int     viewWidth;
    public static int     boardHeight;
    /**
     * Top-left of the view in board pixels. drawSprite subtracts these from each sprite's board
     * position.
     */
    public static int     cameraX;
    public static int     cameraY;
    /**
     * Board y of the view's bottom edge. checkBlockBounds treats a block more than four tile
     * heights below it as fallen.
     */
    public static int     cameraBottom;
    public static int     cameraHalfWidth;
    public static int     cameraHalfHeight;
    /**
     * Vertical offset of the board on screen, added by drawSprite and drawFixedSprite. The
     * constructor sets it to 0.
     */
    public static int     topInset           = 0;
    /**
     * Camera cut-scene phase in play. 0 means none; 1 to 10 is a delay counted one per tick; above
     * 10 the camera eases to focusX/focusY and counts still ticks (the trigger resolves at 15 and
     * the camera turns back at 25); -1 eases back to the block and ends at 0.
     */
    public static byte    animPhase          = 0;
    /**
     * Cell the camera eases toward during a cut-scene: the last matching bridge from
     * checkTriggers, then the active block.
     */
    public static int     focusX;
    public static int     focusY;
    /**
     * When set while animPhase is nonzero, runLoop ends the cut-scene at once: it resolves the
     * trigger if that has not happened yet and snaps the camera back to the block.
     */
    public static boolean pendingAnim        = false;
    /**
     * runLoop lets the trigger resolve and the camera turn back only while this is 0 or 3.
     * clearInput forces it to 3.
     */
    public static byte    animState          = 0;
    /**
     * Link value of the switch last stepped on. resolveTrigger leaves -10 behind, and
     * checkTriggers first resolves any other value it finds.
     */
    public static int     triggerId;
    /**
     * Mode of that switch. resolveTrigger places flag 1 for mode 2 and flag 0 for mode 1, and for
     * mode 0 it flips each bridge according to its current tile.
     */
    public static byte    triggerDir;
    /**
     * Camera position at the start of the tick. runLoop compares it after easeCamera to tell that
     * the camera has stopped moving.
     */
    public static int     lastCameraX;
    public static int     lastCameraY;
    /**
     * 1-based level number. The record arrays are indexed with currentLevel - 1.
     */
    public static byte    currentLevel       = 1;
    /**
     * Highest unlocked level, stored by saveProgress. The level selector cannot step above it.
     */
    public static byte    maxLevel           = 1;
    public static int     screenWidth;
    public static int     screenHeight;

    // Block Entities
    public static Block[] blocks             = new Block[2];
    /**
     * Drawn together with any block in state 7, and moved down by fallHeight * gravity each play
     * tick while active.
     */
    public static MapObject fallingTileSprite;
    /**
     * Drawn at fixed screen coordinates by drawFixedSprite. When its forward run ends, runLoop
     * plays it again backwards.
     */
    public static MapObject hudSprite;
    /**
     * selectorSprite, selectorA, moveSprite and joinSprite follow the active block, and selectorB
     * follows the other block. runLoop keeps each one on its block while visible and hides it when
     * its animation ends.
     */
    public static MapObject selectorSprite;
    /**
     * Goal sprites that checkGoal places on the block. runLoop waits for fadeSpriteA's animation
     * to end before filling the level-complete dialog.
     */
    public static MapObject fadeSpriteA;
    public static MapObject moveSprite;
    public static MapObject fadeSpriteB;
    public static MapObject selectorA;
    public static MapObject selectorB;
    public static MapObject joinSprite;
    /**
     * Indexed by sprite type. drawEffects takes each part's image from here.
     */
    public static MapObject[] tileSprites;
    /**
     * Index into blocks of the block that takes input; resetBoardState sets it to -1.
     */
    public static short   activeBlock;
    public static short   otherBlock;
    /**
     * Fixed slots. tryJoinBlocks always puts the joined block in slot A and hides slot B, so slot
     * B is shown only while the block is split.
     */
    public static short   blockSlotA = 0;
    public static short   blockSlotB = 1;
    /**
     * True from trySplitBlock until tryJoinBlocks or a fall in checkBlockBounds. swapActiveBlock
     * and checkBlockBounds consider the second block only while it is set.
     */
    public static boolean splitActive        = false;
    /**
     * Start cell to which checkBlockBounds returns a fallen block.
     */
    public static int     spawnX             = 0;
    public static int     spawnY             = 0;

    // Dialogs
    public  ScreenInfo screenInfo;
    /**
     * Created in runIntro. Each use calls setup and then setText, and paint draws it in the dialog
     * states.
     */
    public  DialogPanel dialogPanel;
    /**
     * Shown for menu item 5 in gameState 11. It receives keys first, and the back key closes it
     * only when the screen does not consume that key.
     */
    private TransitionScreen overlayScreen;

    // Overlay
    public static byte    textPadding        = 3;
    /**
     * Loading percentage, kept between 0 and 100 by setProgress.
     */
    private static int    progress;
    private static int    clearX;
    private static int    clearY;
    private static int    clearWidth;
    private static int    clearHeight;
    /**
     * Point where the loading bar's two gradients meet. It grows by 20 on each draw and goes back
     * to 0 once it passes the screen width.
     */
    public static short   scrollOffset       = 0;

    // Loading Screen
    public static LoadingScreen loadingScreen;
    /**
     * Set once the intro's LoadingScreen exists, so runLoop creates that screen only once.
     */
    public boolean        loadingShown       = false;
    /**
     * Cleared whenever a level load or the overlay starts. While it is false, runLoop in states 4
     * and 8 creates one LoadingScreen, waits for it, and then sets this flag.
     */
    public boolean        loadingShown2      = false;

    // Localization Strings
    public static String  appVersion         = "1.0.0";
    /**
     * Filled by loadStrings; getString indexes it directly.
     */
    private static String[] stringTable;

    // Image References
    public static Image   tileSheetImage;
    public static Image[] images;
    public static Image   introImage;
    /**
     * In play, paint draws only the lower half of this image at the bottom-right corner. In the
     * level selector it draws the whole image at the bottom centre.
     */
    public static Image   playButtonImage;
    /**
     * Current logo frame. runIntro sets it to null once the logos are done, and paint then draws
     * the loading text instead.
     */
    public static Image   logoFrameImage;
    public static Image   backgroundImage;
    public static Image   headerImage;
    /**
     * Strip of digitSlots glyphs side by side, cut into single glyphs by drawDigit and
     * drawDigitString.
     */
    public static Image   digitsImage;
    public static Image   blockImageA;
    public static Image   blockImageB;
    /**
     * Fifty slots created in runIntro and filled by spawnEffect. runLoop animates them, restarts
     * finished type 2 effects and switches off the others.
     */
    public static Effect[] effects;

    // Record Table
    public static short[] levelScores;
    /**
     * Per 0-based level, the best move count (-1 when unsolved) in levelScores and the name
     * entered for it in levelNames.
     */
    public static String[] levelNames;

    private static RecordStore recordStore;
    /**
     * Number of levels kept in the records, set by initRecords (80 from runIntro).
     */
    private static byte   levelCount;
    private static String storeName;

    /**
     * Returns the first index that holds targetValue, or 0 when none does, so a missing choice
     * selects the first entry. With optionValues {0, 3}, looking up 2 gives 0.
     */
    public static final byte findOptionIndex( byte targetValue )
    {
        for( byte i = 0; i < optionValues.length; i++ )
        {
            if( optionValues[i] == targetValue )
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Applies optionValues[optionIndex]. Value 0 disables the player, stops playback and returns
     * early; any other value enables the player and then sets soundEnabled below.
     */
    public static final void updateSoundState()
    {
        if( optionValues[optionIndex] == 0 )
        {
            SoundPlayer.enabled = false;
            soundEnabled = false;
            SoundPlayer.stopAll( 0 );
            return;
        }

        SoundPlayer.enabled = true;

        // Java precedence makes the middle test read as (value 3 and musicLocked) or value 1. So 2
        // turns soundEnabled on, 1 always turns it off, 3 turns it off only when musicLocked is
        // set, and the else branch is reached by 3 without musicLocked.
        if( optionValues[optionIndex] == 2 )
        {
            soundEnabled = true;
        }
        else if( optionValues[optionIndex] == 3 && musicLocked || optionValues[optionIndex] == 1 )
        {
            soundEnabled = false;
        }
        else
        {
            soundEnabled = true;
        }
    }

    /**
     * Derives sfxLocked, soundTier, musicLocked and the option list from soundTrackMap, so
     * loadSoundConfig must have filled it first. For example, with entries 1 and 2 present and
     * some later entry present, soundTier becomes 2 and the options are {0, 1, 2}. With entry 2
     * missing, sfxLocked is set, soundTier ends at 1 and the options are {0, 3}.
     */
    public static final void buildOptionList()
    {
        // When either theme is missing, soundTier starts at 0 and the next two tests raise it to 1
        // or 2 for whichever theme exists. When both are present, the value from before is
        // replaced by 2 in the second test.
        if( soundTrackMap[1] == -1 || soundTrackMap[2] == -1 )
        {
            sfxLocked = true;
            soundTier = 0;
        }

        if( soundTrackMap[1] != -1 )
        {
            soundTier = 1;
        }

        if( soundTrackMap[2] != -1 )
        {
            soundTier = 2;
        }

        // musicLocked reflects only the first entry from index 3 onward: it stops at the first
        // available one, so it ends true only when every entry from index 3 is -1. If
        // soundTrackMap has three or fewer entries, the flag keeps its previous value.
        for( int i = 3; i < soundTrackMap.length; i++ )
        {
            if( soundTrackMap[i] != -1 )
            {
                musicLocked = false;
                break;
            }
            else
            {
                musicLocked = true;
            }
        }

        // Either lock reduces the choices to off (0) and 3, and updateSoundState ties the effect
        // of 3 to musicLocked.
        if( sfxLocked || musicLocked )
        {
            optionValues = new byte[] {
                0, 3
            };
        }
        else
        {
            optionValues = new byte[] {
                0, 1, 2
            };
        }
    }

    /**
     * Sizes the view from ScreenInfo, loads the sound and layout configuration, puts the canvas in
     * intro state 1 with ready set, and runs one runLoop tick. Each loader's exception is printed
     * and skipped, so the static defaults stay in place when a resource cannot be read.
     */
    public GameCanvas( Game midlet, ScreenInfo canvas )
    {
        introStep = 0;
        pendingFrame = false;
        previousState = 0;
        loadingShown = false;
        loadingShown2 = false;
        screenInfo = canvas;
        topInset = 0;
        clearX = 0;
        // The clear band is the bottom 8 pixels of the screen, where drawLoadingBar draws the
        // loading bar.
        clearY = ScreenInfo.height - 8;
        clearWidth = ScreenInfo.width;
        clearHeight = 8;
        screenWidth = ScreenInfo.width;
        viewWidth = screenWidth;
        screenHeight = ScreenInfo.height;
        boardHeight = screenHeight - topInset;
        cameraX = 0;
        cameraY = topInset;
        cameraBottom = cameraY + boardHeight;
        cameraHalfWidth = viewWidth >> 1;
        cameraHalfHeight = boardHeight >> 1;

        // Must be sized before loadSoundConfig, which reads one byte for each entry.
        soundTrackMap = new byte[soundFileNames.length];

        try
        {
            loadSoundConfig();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        soundPlayer = new SoundPlayer( soundFileNames );

        try
        {
            loadConfig();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        levelInProgress = false;
        ready = true;
        // gameState 1 is the intro state that runIntro steps through.
        gameState = 1;
        introStep = 0;
        clearProgress();
        // Sets the target and previous fade colours to the same palette entry, with -1 as the
        // blend start time, before the first blended colour is computed.
        TileMap.targetColor = TileMap.fadePalette[0];
        TileMap.previousColor = TileMap.targetColor;
        TileMap.blendStartTime = -1L;
        TileMap.updateBlendedColor();

        try
        {
            TileMap.loadGraphicsHeader();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        MapObject.init();
        // runLoop performs a single tick per call; it has no loop of its own.
        runLoop();
    }

    /**
     * Resumes at maxLevel, the highest unlocked level. It zeroes the session moves and counters,
     * stops the falling tile, centres the camera on the active block, leaves practice mode and
     * saves that level, ignoring a failed save. It does not call TileMap.loadLevel, which the
     * loading state does later.
     */
    public final void restartLevel()
    {
        currentLevel = maxLevel;
        Block.sessionMoves = 0;
        Block.resetCounters();
        fallingTileSprite.active = false;
        animPhase = 0;
        // Both camera calls place the camera with the same formula, and lastCameraX/Y are copied
        // to match, so runLoop sees no motion on the first tick.
        setCameraTarget( blocks[activeBlock].cellX, blocks[activeBlock].cellY );
        textProgress = 0;
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        followCamera( blocks[activeBlock].cellX, blocks[activeBlock].cellY, MapObject.speed );
        practiceMode = false;

        try
        {
            saveProgress( currentLevel );
        }
        catch( Exception e )
        {
        }

        levelInProgress = true;
    }

    /**
     * Picks a practice level from 1 to 80. nextInt() % 80 lies in -79..79, abs gives 0..79 and +1
     * gives 1..80; for example, nextInt() = -163 gives -3, then 3, then level 4. Counters and
     * camera are prepared as in restartLevel, but nothing is saved.
     */
    public final void startRandomLevel()
    {
        currentLevel = (byte) ( Math.abs( random.nextInt() % 80 ) + 1 );
        Block.sessionMoves = 0;
        Block.resetCounters();
        fallingTileSprite.active = false;
        animPhase = 0;
        setCameraTarget( blocks[activeBlock].cellX, blocks[activeBlock].cellY );
        textProgress = 0;
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        followCamera( blocks[activeBlock].cellX, blocks[activeBlock].cellY, MapObject.speed );
        practiceMode = true;
        levelInProgress = true;
    }

    /**
     * Erases progress back to level 1 with zero session and total moves, and saves that, ignoring
     * a failed save. The confirmation for it is reached from the options menu, and setting
     * previousMenu to mainMenu makes the back key from there land on the main menu instead of the
     * in-game menu.
     */
    public final void resetSave()
    {
        currentLevel = 1;
        maxLevel = 1;
        Block.sessionMoves = 0;
        Block.totalMoves = 0;

        try
        {
            saveProgress( currentLevel );
        }
        catch( Exception e )
        {
        }

        previousMenu = mainMenu;
        levelInProgress = false;
    }

    /**
     * Moves to state 3, which the next runLoop tick turns into advanceLevel followed by the level
     * selector, and deactivates all effects. After level 80 it instead opens the main menu and
     * saves 80 as maxLevel.
     */
    public final void finishLevel()
    {
        gameState = 3;
        clearEffectFlags();

        if( currentLevel == 80 )
        {
            gameState = 2;
            menuCursor = 0;
            menuState = 0;
            currentMenu = mainMenu;
            // gameState is already 2 at this point, so pauseGame records 2 as previousState, puts
            // menuCursor at 0 and menuState at 1, and restarts track 0.
            pauseGame( true );
            maxLevel = currentLevel;

            try
            {
                saveProgress( currentLevel );
            }
            catch( Exception e )
            {
            }
        }
    }

    /**
     * Moves to the next level while below 80: the total move count is carried into savedTotal,
     * sessionMoves is zeroed, maxLevel is raised outside practice, and the result is saved (a
     * failure is ignored). At level 80 it switches to state 9, the final screen, instead.
     */
    private void advanceLevel()
    {
        if( currentLevel < 80 )
        {
            ++currentLevel;
            Block.savedTotal = Block.totalMoves;
            Block.sessionMoves = 0;

            if( currentLevel > maxLevel && !practiceMode )
            {
                maxLevel = currentLevel;
            }

            try
            {
                saveProgress( currentLevel );
            }
            catch( Exception e )
            {
            }
        }
        else
        {
            gameState = 9;
        }
    }

    /**
     * Loads currentLevel's board, and if loadLevel reports failure, loads level 1 instead. It then
     * recentres the camera, sets both blocks' queued move to 10 (the value used in this class to
     * clear a pending move) and starts the move effect, which holds input until it ends.
     */
    private void reloadBoard()
    {
        if( !TileMap.loadLevel( this, currentLevel ) )
        {
            currentLevel = 1;
            TileMap.loadLevel( this, currentLevel );
        }

        setCameraTarget( blocks[activeBlock].cellX, blocks[activeBlock].cellY );
        followCamera( blocks[activeBlock].cellX, blocks[activeBlock].cellY, MapObject.speed );
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        blocks[activeBlock].nextMove = 10;
        blocks[otherBlock].nextMove = 10;
        startMoveEffect();
    }

    /**
     * Switches into the in-game menu (state 2, menuState 1, cursor 0) and records the state it
     * came from. States 3 and 10 and the level selector are left as they are. The fade timer and
     * palette index are reset in every case.
     */
    public final void pauseGame( boolean resetMusic )
    {
        if( resetMusic )
        {
            SoundPlayer.play( 0 );
        }

        if( gameState != 3 && gameState != 10 && menuState != 3 )
        {
            previousState = gameState;
            gameState = 2;
            menuCursor = 0;
            menuState = 1;
        }

        TileMap.lastStepTime = System.currentTimeMillis();
        TileMap.paletteIndex = 0;
    }

    /**
     * Dispatches one key by gameState. The method is synchronized with paint and runLoop, so a
     * state change made here never lands in the middle of a frame or tick. Keys are ignored in
     * states 4 and 9.
     */
    public final synchronized void handleKey( int keyCode )
    {
        // onHide set the volume to 0; the first key afterwards restores the configured volume.
        if( volumeRestorePending )
        {
            volumeRestorePending = false;
            SoundPlayer.setVolume( soundVolume );
        }

        keyReleased = false;

        if( gameState == 4 || gameState == 9 )
        {
            return;
        }

        // Negative codes other than -6, -7 and -5 are replaced by their game action, and those
        // three codes are handled raw below.
        if( keyCode < 0 && keyCode != -6 && keyCode != -7 && keyCode != -5 )
        {
            keyCode = screenInfo.getGameAction( keyCode );
        }

        lastKeyCode = keyCode;

        if( gameState == 0 )
        {
            if( animating )
            {
                return;
            }

            // While a switch cut-scene runs (animPhase nonzero), the swap keys move nothing. They
            // set pendingAnim, which runLoop takes as a request to skip the cut-scene.
            if( animPhase != 0 && ( keyCode == 48 || keyCode == 53 || keyCode == 8 || keyCode == -5 ) )
            {
                pendingAnim = true;
                return;
            }

            // Each direction accepts a game-action value or a keypad code: 1 or 50 ('2') queues
            // move 2, 2 or 52 ('4') move 1, 5 or 54 ('6') move 0, and 6 or 56 ('8') move 3.
            switch( keyCode )
            {
            case -7:
                pauseGame( true );
                break;

            case -5:
            case 8:
            case 53:
                // The swap happens only while the block is split. The now-active block's queued
                // move is then cleared so that it does not take a stale step.
                swapActiveBlock();
                blocks[activeBlock].nextMove = 10;
                break;

            case 1:
            case 50:
                blocks[activeBlock].nextMove = 2;
                break;

            case 2:
            case 52:
                blocks[activeBlock].nextMove = 1;
                break;

            case 5:
            case 54:
                blocks[activeBlock].nextMove = 0;
                break;

            case 6:
            case 56:
                blocks[activeBlock].nextMove = 3;
                break;

            case 48:
                swapActiveBlock();
                break;
            }

            return;
        }

        // Level-complete state. A confirm key acts only after runLoop has filled the dialog, which
        // clears levelInProgress.
        if( gameState == 10 )
        {
            if( ( keyCode == -7 || keyCode == 8 || keyCode == 53 ) && !levelInProgress )
            {
                // A new or tied record outside practice opens name entry, and -313 marks that no
                // character is pending yet.
                if( Block.rank > 0 && !practiceMode )
                {
                    dialogPanel.setup( panelX, panelY, panelWidth, panelHeight, fontId, false );
                    dialogPanel.setText( getString( (short) 4 ), "" );
                    gameState = 7;
                    lastChar = -313;
                    nameCursor = 0;
                }
                else if( practiceMode )
                {
                    gameState = 2;
                    menuCursor = 0;
                    menuState = 0;
                    currentMenu = mainMenu;
                    pauseGame( true );
                }
                else
                {
                    finishLevel();
                }
            }

            return;
        }

        if( gameState == 2 )
        {
            try
            {
                // Cheat input is read only in the level selector. The same keys still fall through
                // to the menu handling below.
                if( menuState == 3 )
                {
                    // The first key chooses the sequence it begins, and later keys must follow
                    // that sequence. A wrong key drops the progress and is not taken as a new
                    // first key, so a fresh attempt needs another key.
                    if( cheatIndex == 0 )
                    {
                        if( keyCode == cheatSequenceA[cheatIndex] )
                        {
                            ++cheatIndex;
                            cheatMode = 1;
                        }
                        else if( keyCode == cheatSequenceB[cheatIndex] )
                        {
                            ++cheatIndex;
                            cheatMode = 2;
                        }
                        else
                        {
                            cheatIndex = 0;
                            cheatMode = 0;
                        }
                    }
                    else if( cheatIndex > 0 )
                    {
                        if( cheatMode == 1 )
                        {
                            if( keyCode == cheatSequenceA[cheatIndex] )
                            {
                                ++cheatIndex;
                            }
                            else
                            {
                                cheatIndex = 0;
                                cheatMode = 0;
                            }
                        }
                        else if( cheatMode == 2 )
                        {
                            if( keyCode == cheatSequenceB[cheatIndex] )
                            {
                                ++cheatIndex;
                            }
                            else
                            {
                                cheatIndex = 0;
                                cheatMode = 0;
                            }
                        }
                    }

                    // Mode 1 advances one level as if it had been completed. Mode 2 unlocks all 80
                    // levels without moving currentLevel.
                    if( cheatIndex >= cheatSequenceA.length )
                    {
                        if( cheatMode == 1 )
                        {
                            if( currentLevel < 80 )
                            {
                                advanceLevel();
                            }
                        }
                        else
                        {
                            maxLevel = 80;
                        }

                        cheatIndex = 0;
                        cheatMode = 0;
                    }
                }
            }
            catch( Exception e )
            {
            }

            switch( keyCode )
            {
            // Cases -7, -5, 8 and 53 all confirm the highlighted item. The item tests below run
            // one after another, and each match ends with break.
            case -7:
            case -5:
            case 8:
            case 53:
                // Item 1 restarts from maxLevel. While a level is running it first asks
                // confirmation 48, whose confirm repeats this branch. Otherwise it opens the level
                // selector with menuCursor set to currentLevel - 1.
                if( menuCursor < currentMenu.length && currentMenu[menuCursor] == 1 )
                {
                    if( levelInProgress )
                    {
                        dialogPanel.setup( panelX, panelY, panelWidth, panelHeight, fontIdAlt, false );
                        dialogPanel.setText( "", getString( (short) 48 ) );
                        gameState = 12;
                        dialogCode = 48;
                        break;
                    }

                    restartLevel();
                    savedMenuState = menuState;
                    previousMenu = currentMenu;
                    currentMenu = levelMenu;
                    menuState = 3;
                    menuCursor = (byte) ( currentLevel - 1 );
                    break;
                }

                // On the level selector, confirm acts only once paint has drawn the level label,
                // because drawing item 26 is what sets levelLabelDrawn. A press before the first
                // frame is ignored.
                if( menuState == 3 )
                {
                    if( levelLabelDrawn )
                    {
                        // Starting the selected level: state 4 shows the loading screen, runLoop
                        // creates the LoadingScreen after the next frame, and the in-game menu
                        // becomes the one for later pauses.
                        savedMenuState = menuState;
                        clearProgress();
                        loadingShown2 = false;
                        previousMenu = currentMenu;
                        gameState = 4;
                        currentMenu = gameMenu;
                        menuState = 1;
                        levelLabelDrawn = false;
                    }

                    break;
                }

                // Item 3 starts a random practice level and goes straight to loading. It also asks
                // confirmation 48 first while a level is running.
                if( currentMenu[menuCursor] == 3 )
                {
                    if( levelInProgress )
                    {
                        dialogPanel.setup( panelX, panelY, panelWidth, panelHeight, fontIdAlt, false );
                        dialogPanel.setText( "", getString( (short) 48 ) );
                        gameState = 12;
                        dialogCode = 48;
                        break;
                    }

                    startRandomLevel();
                    savedMenuState = menuState;
                    previousMenu = currentMenu;
                    clearProgress();
                    loadingShown2 = false;
                    gameState = 4;
                    currentMenu = gameMenu;
                    menuState = 1;
                    levelLabelDrawn = false;
                    break;
                }

                // Item 2 resumes play. A level number above 80 leads to the final state 9 instead.
                if( currentMenu[menuCursor] == 2 )
                {
                    if( currentLevel > 80 )
                    {
                        gameState = 9;
                        break;
                    }

                    // Before play resumes, the colour fade advances and playback stops. The level
                    // music is then chosen by soundEnabled.
                    TileMap.advanceColorFade();
                    SoundPlayer.stopAll( 0 );

                    if( !soundEnabled )
                    {
                        playMenuMusic();
                    }

                    gameState = 0;
                    currentMenu = gameMenu;
                    menuState = 1;
                    break;
                }

                // Item 13 opens the options menu and saves the menu, state and cursor for the back
                // key.
                if( currentMenu[menuCursor] == 13 )
                {
                    savedMenuState = menuState;
                    previousMenu = currentMenu;
                    currentMenu = optionsMenu;
                    menuState = 2;
                    savedCursor = menuCursor;
                    menuCursor = 0;
                    break;
                }

                // Item 14 steps the sound option backwards with wrap-around: with optionValues {0,
                // 1, 2}, index 0 becomes 2, then 1, then 0. If the player stays enabled, the new
                // setting is previewed with track 0 when effects are off or locked, and with track
                // 9 otherwise.
                if( currentMenu[menuCursor] == 14 )
                {
                    --optionIndex;

                    if( optionIndex < 0 )
                    {
                        optionIndex = (byte) ( optionValues.length - 1 );
                    }

                    updateSoundState();

                    if( SoundPlayer.enabled )
                    {
                        if( !soundEnabled || sfxLocked )
                        {
                            SoundPlayer.play( 0 );
                        }
                        else
                        {
                            SoundPlayer.stopAll( 0 );
                            SoundPlayer.play( 9 );
                        }
                    }

                    break;
                }

                // Items 27 and 28 ask confirmations 47 and 46. The confirm key in state 12 then
                // calls resetSave or resetRecords.
                if( currentMenu[menuCursor] == 27 )
                {
                    dialogPanel.setup( panelX, panelY, panelWidth, panelHeight, fontIdAlt, false );
                    dialogPanel.setText( "", getString( (short) 47 ) );
                    gameState = 12;
                    dialogCode = 47;
                    break;
                }

                if( currentMenu[menuCursor] == 28 )
                {
                    dialogPanel.setup( panelX, panelY, panelWidth, panelHeight, fontIdAlt, false );
                    dialogPanel.setText( "", getString( (short) 46 ) );
                    gameState = 12;
                    dialogCode = 46;
                    break;
                }

                // Item 7 shows strings 33 and 34 as one scrollable page, and item 6 builds a page
                // from several strings and appVersion.
                if( currentMenu[menuCursor] == 7 )
                {
                    String helpText = getString( (short) 33 );
                    String fullText = helpText + "\n\n" + getString( (short) 34 );
                    dialogPanel.setup( panelX, panelY, panelWidth, panelAltHeight, fontId, true );
                    dialogPanel.setText( getString( (short) 7 ), fullText );
                    gameState = 6;
                    break;
                }

                if( currentMenu[menuCursor] == 6 )
                {
                    dialogPanel.setup( panelX, panelY, panelWidth, panelAltHeight, fontId, true );
                    dialogPanel.setText( getString( (short) 6 ), getString( (short) 0 ) + "\n" + getString( (short) 19 ) + appVersion + "\n" + getString( (short) 29 ) + "\n" + getString( (short) 32 ) + "\n" + getString( (short) 31 ) + "\n" + getString( (short) 30 ) );
                    gameState = 6;
                    break;
                }

                // Item 4 lists the records and scrolls to the last completed level, which is
                // maxLevel in practice and currentLevel - 1 otherwise. scrollTo receives that
                // number minus 1 as a 0-based line.
                if( currentMenu[menuCursor] == 4 )
                {
                    dialogPanel.setup( panelX, panelY, panelWidth, panelAltHeight, fontId, true );
                    dialogPanel.setText( getString( (short) 4 ), getLevelListText() );
                    int lastLevel = practiceMode ? maxLevel : currentLevel - 1;
                    dialogPanel.scrollTo( lastLevel - 1 );
                    gameState = 5;
                    break;
                }

                // Item 5 opens the overlay screen and saves everything that the back key in state
                // 11 restores.
                if( currentMenu[menuCursor] == 5 )
                {
                    savedMenuState = menuState;
                    previousMenu = currentMenu;
                    previousState = gameState;
                    savedCursor = menuCursor;
                    loadingShown2 = false;
                    gameState = 11;
                    menuState = 5;
                    overlayScreen.show();
                }
                break;

            // Back key. From menuState 2 or 4 it restores the saved menu; from the level selector
            // (3) it returns to the main menu and drops the level in progress; from the main or
            // in-game menu (0 or 1) it asks exit confirmation 45. Other menu states ignore it.
            case -6:
                if( menuState != 1 && menuState != 0 )
                {
                    if( menuState == 2 || menuState == 4 )
                    {
                        menuState = savedMenuState;
                        currentMenu = previousMenu;
                        menuCursor = savedCursor;
                        SoundPlayer.play( 0 );
                        break;
                    }

                    if( menuState != 3 )
                    {
                        break;
                    }

                    gameState = 2;
                    currentMenu = mainMenu;
                    menuState = 0;
                    menuCursor = 0;
                    levelInProgress = false;
                    SoundPlayer.play( 0 );
                    break;
                }

                dialogPanel.setup( panelX, panelY, panelWidth, panelHeight, fontIdAlt, false );
                dialogPanel.setText( "", getString( (short) 45 ) );
                gameState = 12;
                dialogCode = 45;
                break;

            // Up wraps the cursor. In the level selector the one-entry levelMenu keeps the cursor
            // at 0 (0 - 1 wraps to length - 1 = 0), and the key instead raises currentLevel up to
            // maxLevel, outside practice only.
            case 1:
            case 50:
                --menuCursor;

                if( menuCursor < 0 )
                {
                    menuCursor = (byte) ( currentMenu.length - 1 );
                }

                if( menuState == 3 && !practiceMode && currentLevel < maxLevel )
                {
                    ++currentLevel;
                }

                // Stamps the time for runLoop's auto-repeat, which keeps stepping while the key is
                // held.
                lastInputTime = System.currentTimeMillis();
                break;

            case 6:
            case 56:
                ++menuCursor;

                if( menuCursor > currentMenu.length - 1 )
                {
                    menuCursor = 0;
                }

                if( menuState == 3 && !practiceMode && currentLevel > 1 )
                {
                    --currentLevel;
                }

                lastInputTime = System.currentTimeMillis();
                break;
            }

            return;
        }

        // Text page: the back key returns to the menu, and any other key goes to the panel, which
        // scrolls.
        if( gameState == 6 )
        {
            if( keyCode == -6 )
            {
                gameState = 2;
            }
            else
            {
                dialogPanel.keyPressed( keyCode );
                lastInputTime = System.currentTimeMillis();
            }

            return;
        }

        // Confirmation dialog: -7 carries out dialogCode's action and -6 cancels back to the menu.
        // Other keys are ignored.
        if( gameState == 12 )
        {
            if( keyCode == -7 )
            {
                if( dialogCode == 45 )
                {
                    SoundPlayer.stopAll( 0 );
                    Game.instance.exitGame();
                    return;
                }

                if( dialogCode == 48 )
                {
                    // Clearing levelInProgress first is what lets the repeated action below run
                    // without asking again.
                    levelInProgress = false;

                    // Confirming dialog 48 repeats the action the menu cursor was on, either
                    // restart (1) or random (3), now with levelInProgress cleared so the
                    // confirmation is not asked again.
                    if( currentMenu[menuCursor] == 1 )
                    {
                        restartLevel();
                        savedMenuState = menuState;
                        previousMenu = currentMenu;
                        currentMenu = levelMenu;
                        gameState = 2;
                        menuState = 3;
                        menuCursor = (byte) ( currentLevel - 1 );
                        return;
                    }

                    if( currentMenu[menuCursor] == 3 )
                    {
                        startRandomLevel();
                        savedMenuState = menuState;
                        previousMenu = currentMenu;
                        clearProgress();
                        loadingShown2 = false;
                        gameState = 4;
                        currentMenu = gameMenu;
                        menuState = 1;
                        levelLabelDrawn = false;
                        return;
                    }
                }
                else
                {
                    // 47 resets the saved progress and 46 clears the records. Both return to state
                    // 2 with the current menu unchanged.
                    if( dialogCode == 47 )
                    {
                        resetSave();
                        gameState = 2;
                        return;
                    }

                    if( dialogCode == 46 )
                    {
                        resetRecords();
                        gameState = 2;
                        return;
                    }
                }
            }
            else if( keyCode == -6 )
            {
                gameState = 2;
                return;
            }
        }
        else
        {
            // The records list (5) and the statistics page (13) switch to each other with -7, and
            // -6 returns to the menu.
            if( gameState == 5 )
            {
                if( keyCode == -6 )
                {
                    gameState = 2;
                }
                else if( keyCode == -7 )
                {
                    dialogPanel.setup( panelX, panelY, panelWidth, panelAltHeight, fontId, true );
                    dialogPanel.setText( getString( (short) 51 ), getStatsText() );
                    gameState = 13;
                }
                else
                {
                    dialogPanel.keyPressed( keyCode );
                    lastInputTime = System.currentTimeMillis();
                }

                return;
            }

            if( gameState == 13 )
            {
                if( keyCode == -6 )
                {
                    gameState = 2;
                }
                else if( keyCode == -7 )
                {
                    dialogPanel.setup( panelX, panelY, panelWidth, panelAltHeight, fontId, true );
                    dialogPanel.setText( getString( (short) 4 ), getLevelListText() );
                    int lastLevel = practiceMode ? maxLevel : currentLevel - 1;
                    dialogPanel.scrollTo( lastLevel - 1 );
                    gameState = 5;
                }
                else
                {
                    dialogPanel.keyPressed( keyCode );
                    lastInputTime = System.currentTimeMillis();
                }

                return;
            }

            if( gameState == 7 )
            {
                // Name entry works like a multi-tap keypad. A different key after a real one first
                // moves to the next slot, unless the cursor is already on the last slot. For
                // example, pressing 2 and then 3 writes slot 0 and then slot 1, while pressing 2
                // twice cycles slot 0.
                if( lastChar != -313 && lastChar != keyCode && nameCursor < nameChars.length - 1 )
                {
                    ++nameCursor;
                }

                lastChar = keyCode;
                lastCharTime = System.currentTimeMillis();

                switch( keyCode )
                {
                // -6 empties every slot and returns to the first one.
                case -6:
                    for( int i = 0; i < nameChars.length; ++i )
                    {
                        nameChars[i] = -1;
                    }

                    lastChar = -313;
                    nameCursor = 0;
                    break;

                // Confirm builds the name by mapping each slot to (char)(value + 33). An empty
                // slot (-1) gives char 32, a space, and trim removes spaces at the ends: slots 32,
                // 33, -1, -1, -1 give AB. If no slot is filled, the key does nothing.
                case -7:
                case -5:
                case 8:
                    String name = "";
                    boolean hasChar = false;

                    for( byte i = 0; i < nameChars.length; ++i )
                    {
                        name = name + (char) ( nameChars[i] + 33 );

                        if( nameChars[i] > -1 )
                        {
                            hasChar = true;
                        }
                    }

                    String trimmedName = name.trim();

                    if( hasChar )
                    {
                        Block.playerName = trimmedName;
                        setLevelRecord( currentLevel, Block.sessionMoves, Block.playerName );
                        finishLevel();
                    }
                    break;

                // Game actions 2 and 5 move the cursor left or right with wrap-around and end the
                // current multi-tap run.
                case 2:
                    --nameCursor;
                    lastChar = -313;

                    if( nameCursor < 0 )
                    {
                        nameCursor = (byte) ( nameChars.length - 1 );
                    }
                    break;

                case 5:
                    ++nameCursor;
                    lastChar = -313;

                    if( nameCursor > nameChars.length - 1 )
                    {
                        nameCursor = 0;
                    }
                    break;

                // Key 0 switches the slot between empty and 15, which shows as '0'.
                case 48:
                    if( nameChars[nameCursor] == 15 )
                    {
                        nameChars[nameCursor] = -1;
                    }
                    else if( nameChars[nameCursor] == -1 )
                    {
                        nameChars[nameCursor] = 15;
                    }
                    else
                    {
                        nameChars[nameCursor] = -1;
                    }
                    break;

                // Key 1 cycles 0 to 14 (chars 33 to 47), then 16 ('1'), then back to 0. An empty
                // slot or another key's value starts at 0.
                case 49:
                    if( nameChars[nameCursor] >= 0 && nameChars[nameCursor] < 14 )
                    {
                        ++nameChars[nameCursor];
                    }
                    else if( nameChars[nameCursor] == 14 )
                    {
                        nameChars[nameCursor] = 16;
                    }
                    else
                    {
                        nameChars[nameCursor] = 0;
                    }
                    break;

                // Keys 2 to 9 cycle the letters of their key and then the digit: key 2 steps
                // through 32, 33 and 34 ('A', 'B', 'C'), then 17 ('2'), then back to 32. Keys 7
                // and 9 have four letters (47 to 50 and 54 to 57). A slot holding another key's
                // value restarts at this key's first letter.
                case 50:
                    if( nameChars[nameCursor] >= 32 && nameChars[nameCursor] < 34 )
                    {
                        ++nameChars[nameCursor];
                    }
                    else if( nameChars[nameCursor] == 34 )
                    {
                        nameChars[nameCursor] = 17;
                    }
                    else
                    {
                        nameChars[nameCursor] = 32;
                    }
                    break;

                case 51:
                    if( nameChars[nameCursor] >= 35 && nameChars[nameCursor] < 37 )
                    {
                        ++nameChars[nameCursor];
                    }
                    else if( nameChars[nameCursor] == 37 )
                    {
                        nameChars[nameCursor] = 18;
                    }
                    else
                    {
                        nameChars[nameCursor] = 35;
                    }
                    break;

                case 52:
                    if( nameChars[nameCursor] >= 38 && nameChars[nameCursor] < 40 )
                    {
                        ++nameChars[nameCursor];
                    }
                    else if( nameChars[nameCursor] == 40 )
                    {
                        nameChars[nameCursor] = 19;
                    }
                    else
                    {
                        nameChars[nameCursor] = 38;
                    }
                    break;

                case 53:
                    if( nameChars[nameCursor] >= 41 && nameChars[nameCursor] < 43 )
                    {
                        ++nameChars[nameCursor];
                    }
                    else if( nameChars[nameCursor] == 43 )
                    {
                        nameChars[nameCursor] = 20;
                    }
                    else
                    {
                        nameChars[nameCursor] = 41;
                    }
                    break;

                case 54:
                    if( nameChars[nameCursor] >= 44 && nameChars[nameCursor] < 46 )
                    {
                        ++nameChars[nameCursor];
                    }
                    else if( nameChars[nameCursor] == 46 )
                    {
                        nameChars[nameCursor] = 21;
                    }
                    else
                    {
                        nameChars[nameCursor] = 44;
                    }
                    break;

                case 55:
                    if( nameChars[nameCursor] >= 47 && nameChars[nameCursor] < 50 )
                    {
                        ++nameChars[nameCursor];
                    }
                    else if( nameChars[nameCursor] == 50 )
                    {
                        nameChars[nameCursor] = 22;
                    }
                    else
                    {
                        nameChars[nameCursor] = 47;
                    }
                    break;

                case 56:
                    if( nameChars[nameCursor] >= 51 && nameChars[nameCursor] < 53 )
                    {
                        ++nameChars[nameCursor];
                    }
                    else if( nameChars[nameCursor] == 53 )
                    {
                        nameChars[nameCursor] = 23;
                    }
                    else
                    {
                        nameChars[nameCursor] = 51;
                    }
                    break;

                case 57:
                    if( nameChars[nameCursor] >= 54 && nameChars[nameCursor] < 57 )
                    {
                        ++nameChars[nameCursor];
                    }
                    else if( nameChars[nameCursor] == 57 )
                    {
                        nameChars[nameCursor] = 24;
                    }
                    else
                    {
                        nameChars[nameCursor] = 54;
                    }
                }

                return;
            }

            // Level finished: keys are ignored, except that at level 80 or above any key moves to
            // the final state 9.
            if( gameState == 3 )
            {
                if( currentLevel >= 80 )
                {
                    gameState = 9;
                }

                return;
            }

            // Overlay: it sees the key first, and only an unconsumed back key restores the saved
            // state, menu and cursor.
            if( gameState == 11 )
            {
                loadingShown2 = false;

                if( !overlayScreen.handleKey( keyCode ) && keyCode == -6 )
                {
                    gameState = previousState;
                    currentMenu = previousMenu;
                    menuState = savedMenuState;
                    menuCursor = savedCursor;
                    overlayScreen.reset();
                }
            }
            else if( gameState == 1 && introStep == introEndStep )
            {
                // Last intro step. -6 switches the player off and continues without sound. A
                // confirm key selects option 2 or 1 to match soundEnabled, or 3 when either lock
                // is set, applies it and continues.
                if( keyCode == -6 )
                {
                    SoundPlayer.enabled = false;
                    introStep = (byte) ( introEndStep + 1 );
                }

                if( keyCode == -7 || keyCode == 53 || keyCode == 8 )
                {
                    if( !sfxLocked && !musicLocked )
                    {
                        if( soundEnabled )
                        {
                            optionIndex = findOptionIndex( (byte) 2 );
                        }
                        else
                        {
                            optionIndex = findOptionIndex( (byte) 1 );
                        }
                    }
                    else
                    {
                        optionIndex = findOptionIndex( (byte) 3 );
                    }

                    updateSoundState();
                    introStep = (byte) ( introEndStep + 1 );
                }
            }
        }
    }

    public final void handleKeyRelease( int keyCode )
    {
        keyReleased = true;
    }

    /**
     * Draws the soft-key labels in the bottom corners: rightLabel on the right and leftLabel on
     * the left unless swapLabels exchanges them, and a null label is skipped. The y is
     * screenHeight - (fontHeight - textPadding) - textPadding, which equals screenHeight -
     * fontHeight: with fontHeights[0] of 12, the text top sits 12 pixels above the bottom edge.
     */
    public final void drawDialogText( Graphics graphics, String rightLabel, String leftLabel )
    {
        int labelOffset = TextRenderer.fontHeights[0] - textPadding;
        String leftText = null;
        String rightText = null;

        if( swapLabels )
        {
            leftText = rightLabel;
            rightText = leftLabel;
        }
        else
        {
            leftText = leftLabel;
            rightText = rightLabel;
        }

        if( rightText != null )
        {
            textRenderer.drawString( graphics, rightText, screenWidth - textPadding, screenHeight - labelOffset - textPadding, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT );
        }

        if( leftText != null )
        {
            textRenderer.drawString( graphics, leftText, textPadding, screenHeight - labelOffset - textPadding, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT );
        }
    }

    /**
     * Adds to the loading percentage through setProgress, so the total is clamped: 95 plus 10
     * gives 100.
     */
    public final void addProgress( int amount )
    {
        setProgress( progress + amount );
    }

    public final void setProgress( int value )
    {
        if( value < 0 )
        {
            value = 0;
        }
        else if( value > 100 )
        {
            value = 100;
        }

        progress = value;
    }

    public final void clearProgress()
    {
        progress = 0;
    }

    /**
     * Clears the bottom band, then draws two gradients that meet at scrollOffset, the second with
     * the same two triples in reverse order. The seam moves right 20 pixels per call and starts
     * again at the left once it passes the screen width.
     */
    public synchronized final void drawLoadingBar( Graphics graphics )
    {
        graphics.setColor( 16777215 );
        graphics.fillRect( clearX, clearY, clearWidth, clearHeight );
        graphics.setColor( 0 );

        if( scrollOffset > screenWidth )
        {
            scrollOffset = 0;
        }

        TileMap.fillGradient( graphics, 0, clearY, scrollOffset, screenHeight, 204, 102, 0, 248, 212, 175, 1, 0 );
        TileMap.fillGradient( graphics, scrollOffset, clearY, screenWidth, screenHeight, 248, 212, 175, 204, 102, 0, 1, 0 );
        scrollOffset += 20;
    }

    /**
     * Draws the frame for the current gameState and does nothing until ready is set.
     */
    public synchronized final void paint( Graphics graphics )
    {
        if( ready )
        {
            if( gameState == 0 )
            {
                // Marks when the play frame began; runLoop sleeps frameDelayMs minus the time
                // since then.
                frameStart = System.currentTimeMillis();
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                TileMap.drawBackground( graphics, currentLevel );

                // Blocks in state 7 are drawn before the tiles so that the board covers them, and
                // the falling tile is drawn with them while active.
                if( !animating )
                {
                    if( blocks[activeBlock].visible && blocks[activeBlock].state == 7 )
                    {
                        drawSprite( graphics, blocks[activeBlock] );

                        if( fallingTileSprite.active )
                        {
                            drawSprite( graphics, fallingTileSprite );
                        }
                    }

                    if( blocks[otherBlock].visible && blocks[otherBlock].state == 7 )
                    {
                        drawSprite( graphics, blocks[otherBlock] );

                        if( fallingTileSprite.active )
                        {
                            drawSprite( graphics, fallingTileSprite );
                        }
                    }
                }

                try
                {
                    TileMap.drawVisibleTiles( graphics, currentLevel );
                }
                catch( Exception e )
                {
                }

                // Bridge animations are drawn over the tiles and under the blocks that stand on
                // the board.
                for( short i = 0; i < TileMap.bridgeEffectCount; ++i )
                {
                    if( TileMap.bridgeEffects[i].active )
                    {
                        drawSprite( graphics, TileMap.bridgeEffects[i] );
                    }
                }

                // Blocks not in state 7 are drawn after the tiles. The other block goes before the
                // active one when its row is not below it and after it when it is, so the lower
                // block overlaps the upper.
                if( !animating )
                {
                    if( blocks[otherBlock].visible && blocks[otherBlock].cellY <= blocks[activeBlock].cellY && blocks[otherBlock].state != 7 )
                    {
                        drawSprite( graphics, blocks[otherBlock] );
                    }

                    if( blocks[activeBlock].visible && blocks[activeBlock].state != 7 )
                    {
                        drawSprite( graphics, blocks[activeBlock] );
                    }

                    if( blocks[otherBlock].visible && blocks[otherBlock].cellY > blocks[activeBlock].cellY && blocks[otherBlock].state != 7 )
                    {
                        drawSprite( graphics, blocks[otherBlock] );
                    }
                }

                if( selectorSprite.visible )
                {
                    drawSprite( graphics, selectorSprite );
                }

                if( selectorA.visible )
                {
                    drawSprite( graphics, selectorA );
                }

                if( selectorB.visible )
                {
                    drawSprite( graphics, selectorB );
                }

                if( joinSprite.visible )
                {
                    drawSprite( graphics, joinSprite );
                }

                if( moveSprite.visible )
                {
                    drawSprite( graphics, moveSprite );
                }

                for( int i = 0; i < effects.length; ++i )
                {
                    if( effects[i] != null && effects[i].active )
                    {
                        drawEffects( graphics, effects[i] );
                    }
                }

                // The clip lets only the lower half of playButtonImage show, placed at the
                // bottom-right corner.
                drawHud( graphics );
                graphics.setClip( screenWidth - playButtonImage.getWidth(), screenHeight - ( playButtonImage.getHeight() >> 1 ), playButtonImage.getWidth(), playButtonImage.getHeight() >> 1 );
                graphics.drawImage( playButtonImage, screenWidth - playButtonImage.getWidth(), screenHeight - playButtonImage.getHeight(), Graphics.TOP | Graphics.LEFT );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
            }
            else if( gameState == 10 )
            {
                // Level complete: the board without blocks, the two goal sprites, the effects and
                // the HUD. The dialog appears once runLoop has set textProgress to textTargetLen.
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                TileMap.drawBackground( graphics, currentLevel );

                try
                {
                    TileMap.drawVisibleTiles( graphics, currentLevel );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }

                if( fadeSpriteB.visible )
                {
                    drawSprite( graphics, fadeSpriteB );
                }

                if( fadeSpriteA.visible )
                {
                    drawSprite( graphics, fadeSpriteA );
                }

                for( int i = 0; i < effects.length; ++i )
                {
                    if( effects[i] != null && effects[i].active )
                    {
                        drawEffects( graphics, effects[i] );
                    }
                }

                drawHud( graphics );

                if( textProgress == textTargetLen )
                {
                    dialogPanel.paint( graphics );
                    drawDialogText( graphics, getString( (short) 22 ), null );
                }
            }
            else if( gameState == 1 )
            {
                // Intro. Steps 0 and introLogoCount draw nothing. Steps above introLogoCount draw
                // the gradient and intro image, with the loading bar before introEndStep and the
                // start prompt with soft-key labels from introEndStep on.
                if( introStep <= 0 || introStep >= introLogoCount )
                {
                    if( introStep <= introLogoCount )
                    {
                        return;
                    }

                    TileMap.fillGradient( graphics, 0, 0, screenWidth, screenHeight, 153, 255, 255, 0, 102, 204, 2, 0 );

                    if( introImage != null )
                    {
                        graphics.drawImage( introImage, 0, 0, Graphics.TOP | Graphics.LEFT );
                    }

                    if( introStep > introLogoCount && introStep < introEndStep )
                    {
                        drawLoadingBar( graphics );
                        textRenderer.drawString( graphics, getString( (short) 24 ), screenWidth >> 1, screenHeight - ( screenHeight / 3 ), panelWidth, panelHeight, (byte) 0, Graphics.HCENTER );
                    }
                    else
                    {
                        textRenderer.drawString( graphics, getString( (short) 25 ), screenWidth >> 1, screenHeight - ( screenHeight / 3 ), panelWidth, panelHeight, (byte) 0, Graphics.HCENTER );
                        drawDialogText( graphics, getString( (short) 20 ), getString( (short) 21 ) );
                    }
                }
                else
                {
                    // Logo steps 1 to introLogoCount - 1 fill the screen with palette[introStep -
                    // 1]; with introLogoCount 5 they use entries 0 to 3. Without a logo image, the
                    // loading text and bar are drawn instead.
                    graphics.setColor( palette[introStep - 1] );
                    graphics.fillRect( 0, 0, screenWidth, screenHeight );

                    if( logoFrameImage != null )
                    {
                        graphics.drawImage( logoFrameImage, ( screenWidth >> 1 ) - ( logoFrameImage.getWidth() >> 1 ), screenHeight / 2 - logoFrameImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT );
                    }
                    else
                    {
                        textRenderer.drawString( graphics, getString( (short) 24 ), screenWidth >> 1, menuTop + ( visibleRows >> 1 ) * lineHeight, screenWidth, screenHeight, (byte) 1, Graphics.TOP | Graphics.HCENTER );
                        drawLoadingBar( graphics );
                    }
                }
            }
            else
            {
                if( gameState == 2 )
                {
                    drawHeader( graphics );
                    int rowY = 0;
                    // Rows shown around the cursor: visibleRows / 2 on each side for menus over
                    // four entries, and 1 otherwise. A menu that fits in visibleRows is shown
                    // whole, without wrapping. With the 7-item main menu, visibleRows 5 and cursor
                    // 0, rows -2 to 2 map to items 5, 6, 0, 1 and 2.
                    byte rowsAbove = (byte) ( currentMenu.length > 4 ? visibleRows / 2 : 1 );
                    byte rowsBelow = (byte) ( currentMenu.length > 4 ? visibleRows / 2 : 1 );

                    if( currentMenu.length <= visibleRows )
                    {
                        rowsAbove = menuCursor;
                        rowsBelow = (byte) ( currentMenu.length - menuCursor - 1 );
                    }

                    for( byte row = (byte) ( menuCursor - rowsAbove ); row <= (byte) ( menuCursor + rowsBelow ); ++row )
                    {
                        byte item = row;

                        // Rows outside the menu wrap to the other end.
                        if( row < 0 )
                        {
                            item = (byte) ( currentMenu.length + row );
                        }
                        else if( row > currentMenu.length - 1 )
                        {
                            item = (byte) ( row - currentMenu.length );
                        }

                        String label = getString( (short) currentMenu[item] );

                        // Item 14 appends the label for the sound option's current value. Item 26
                        // appends the level number and records that it was drawn, which the level
                        // selector's confirm waits for.
                        if( currentMenu[item] == 14 )
                        {
                            if( optionValues[optionIndex] == 0 )
                            {
                                label = getString( (short) currentMenu[item] ) + getString( (short) 16 );
                            }
                            else if( optionValues[optionIndex] == 1 )
                            {
                                label = getString( (short) currentMenu[item] ) + getString( (short) 54 );
                            }
                            else if( optionValues[optionIndex] == 2 )
                            {
                                label = getString( (short) currentMenu[item] ) + getString( (short) 55 );
                            }
                            else if( optionValues[optionIndex] == 3 )
                            {
                                label = getString( (short) currentMenu[item] ) + getString( (short) 15 );
                            }
                        }
                        else if( currentMenu[item] == 26 )
                        {
                            label = getString( (short) currentMenu[item] ) + currentLevel;
                            levelLabelDrawn = true;
                        }

                        // Style 1 marks the cursor row, and in the level selector every row uses
                        // it.
                        if( item != menuCursor && menuState != 3 )
                        {
                            textRenderer.drawString( graphics, label, screenWidth >> 1, menuTop + rowY, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER );
                        }
                        else
                        {
                            textRenderer.drawString( graphics, label, screenWidth >> 1, menuTop + rowY, screenWidth, screenHeight, (byte) 1, Graphics.TOP | Graphics.HCENTER );
                        }

                        rowY += lineHeight;
                    }

                    // Left soft label: string 9 on the main and in-game menus, and string 17 on
                    // the options menu, the level selector and menuState 4. The right label is
                    // always string 22.
                    String leftLabel = null;

                    if( menuState == 1 || menuState == 0 )
                    {
                        leftLabel = getString( (short) 9 );
                    }

                    if( menuState == 2 || menuState == 4 || menuState == 3 )
                    {
                        leftLabel = getString( (short) 17 );
                    }

                    drawDialogText( graphics, getString( (short) 22 ), leftLabel );

                    // Outside practice, the level selector shows the whole play button at the
                    // bottom centre.
                    if( !practiceMode && menuState == 3 )
                    {
                        graphics.setClip( ( screenWidth >> 1 ) - ( playButtonImage.getWidth() >> 1 ), screenHeight - playButtonImage.getHeight(), playButtonImage.getWidth(), playButtonImage.getHeight() );
                        graphics.drawImage( playButtonImage, ( screenWidth >> 1 ) - ( playButtonImage.getWidth() >> 1 ), screenHeight - playButtonImage.getHeight(), Graphics.TOP | Graphics.LEFT );
                    }

                    graphics.setClip( 0, 0, screenWidth, screenHeight );
                }
                else if( gameState != 4 && gameState != 3 && gameState != 8 && gameState != 9 )
                {
                    // Each dialog state draws the header, the panel and its own soft-key labels;
                    // state 11 hands drawing to the overlay screen.
                    if( gameState == 11 )
                    {
                        overlayScreen.paint( graphics );
                    }
                    else if( gameState == 6 )
                    {
                        drawHeader( graphics );
                        dialogPanel.paint( graphics );
                        drawDialogText( graphics, null, getString( (short) 17 ) );
                    }
                    else if( gameState == 12 )
                    {
                        drawHeader( graphics );
                        dialogPanel.paint( graphics );
                        drawDialogText( graphics, getString( (short) 20 ), getString( (short) 21 ) );
                    }
                    else
                    {
                        if( gameState == 5 )
                        {
                            drawHeader( graphics );
                            dialogPanel.paint( graphics );
                            drawDialogText( graphics, getString( (short) 50 ), getString( (short) 17 ) );
                            return;
                        }

                        if( gameState == 13 )
                        {
                            drawHeader( graphics );
                            dialogPanel.paint( graphics );
                            drawDialogText( graphics, getString( (short) 53 ), getString( (short) 17 ) );
                            return;
                        }

                        if( gameState == 7 )
                        {
                            drawHeader( graphics );
                            dialogPanel.paint( graphics );
                            textRenderer.drawString( graphics, getString( (short) 10 ), screenWidth >> 1, dialogPanel.textY, dialogPanel.textWidth, dialogPanel.textHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER );
                            short charWidth = (short) textRenderer.charWidth( graphics, 'm', (byte) 0 );
                            // Centres the five slots, using the width of 'm' as the cell: with
                            // screen width 176 and charWidth 8, charX starts at 88 - 20 = 68.
                            short charX = (short) ( ( screenWidth >> 1 ) - ( nameChars.length * charWidth >> 1 ) );
                            boolean hasChar = false;

                            // After 1000 ms without a key, a pending multi-tap character is
                            // committed by moving to the next slot, except on the last slot.
                            if( System.currentTimeMillis() - lastCharTime > 1000L && lastChar != -313 && nameCursor < nameChars.length - 1 )
                            {
                                lastChar = -313;
                                ++nameCursor;
                            }

                            for( byte i = 0; i < nameChars.length; ++i )
                            {
                                // On alternate phases the cursor slot is drawn one pixel right and
                                // down rather than hidden. blinkCounter flips the phase when it
                                // passes 10 and restarts at 0, so each phase lasts 12 frames. An
                                // empty slot is drawn as char 95 (-1 + 63 + 33).
                                if( i == nameCursor && blinkOn )
                                {
                                    if( nameChars[i] == -1 )
                                    {
                                        textRenderer.drawChar( graphics, (char) ( nameChars[i] + 63 + 33 ), charX, dialogPanel.textY + lineHeight, (byte) 0 );
                                    }
                                    else
                                    {
                                        textRenderer.drawChar( graphics, (char) ( nameChars[i] + 33 ), charX, dialogPanel.textY + lineHeight, (byte) 0 );
                                    }

                                    if( blinkCounter > 10 )
                                    {
                                        blinkOn = !blinkOn;
                                        blinkCounter = -1;
                                    }

                                    ++blinkCounter;
                                }
                                else if( i == nameCursor && !blinkOn )
                                {
                                    if( nameChars[i] == -1 )
                                    {
                                        textRenderer.drawChar( graphics, (char) ( nameChars[i] + 63 + 33 ), charX + 1, dialogPanel.textY + lineHeight + 1, (byte) 0 );
                                    }
                                    else
                                    {
                                        textRenderer.drawChar( graphics, (char) ( nameChars[i] + 33 ), charX + 1, dialogPanel.textY + lineHeight + 1, (byte) 0 );
                                    }

                                    if( blinkCounter > 10 )
                                    {
                                        blinkOn = !blinkOn;
                                        blinkCounter = -1;
                                    }

                                    ++blinkCounter;
                                }
                                else if( i != nameCursor )
                                {
                                    if( nameChars[i] == -1 )
                                    {
                                        textRenderer.drawChar( graphics, (char) ( nameChars[i] + 63 + 33 ), charX, dialogPanel.textY + lineHeight, (byte) 0 );
                                    }
                                    else
                                    {
                                        textRenderer.drawChar( graphics, (char) ( nameChars[i] + 33 ), charX, dialogPanel.textY + lineHeight, (byte) 0 );
                                    }
                                }

                                if( nameChars[i] > -1 )
                                {
                                    hasChar = true;
                                }

                                charX = (short) ( charX + charWidth );
                            }

                            // The soft-key labels appear only once a slot is filled, which matches
                            // the confirm key's rule.
                            if( hasChar )
                            {
                                drawDialogText( graphics, getString( (short) 22 ), getString( (short) 23 ) );
                            }
                            else
                            {
                                drawDialogText( graphics, null, null );
                            }
                        }
                    }
                }
                else
                {
                    // States 4, 3 and 8 show the loading text and bar, and state 9 shows string
                    // 40. In all of them pendingFrame tells runLoop that a frame has been drawn.
                    if( gameState != 9 )
                    {
                        drawHeader( graphics );
                        textRenderer.drawString( graphics, getString( (short) 24 ), screenWidth >> 1, menuTop + ( visibleRows >> 1 ) * lineHeight, screenWidth, screenHeight, (byte) 1, Graphics.TOP | Graphics.HCENTER );
                        drawLoadingBar( graphics );
                    }
                    else
                    {
                        textRenderer.drawString( graphics, getString( (short) 40 ), screenWidth >> 1, ( screenHeight >> 1 ) - lineHeight, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER );
                    }

                    pendingFrame = true;
                }
            }
        }
    }

    /**
     * Takes the first empty or inactive slot among the first 49; slot 49 of the 50 created is
     * never used. Returns the slot, or -1 when effects is null or every slot is busy.
     */
    public static final short spawnEffect( byte type, int x, int y )
    {
        short slot = 0;
        boolean placed = false;

        if( effects != null )
        {
            // slot advances only when nothing was placed, so when the loop ends with placed true,
            // it still indexes the filled slot.
            while( !placed && slot < 49 )
            {
                // An empty slot gets a new Effect, and an inactive one is re-initialised so the
                // object is reused.
                if( effects[slot] == null )
                {
                    effects[slot] = new Effect( type );
                    Effect.startAnimation( effects[slot], (byte) 0, true, (byte) 1 );
                    effects[slot].x = x;
                    effects[slot].y = y;
                    placed = true;
                }
                else if( !effects[slot].active )
                {
                    effects[slot].init( type );
                    Effect.startAnimation( effects[slot], (byte) 0, true, (byte) 1 );
                    effects[slot].x = x;
                    effects[slot].y = y;
                    placed = true;
                }

                if( !placed )
                {
                    ++slot;
                }
            }
        }

        if( placed )
        {
            return slot;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Draws each part of the effect's current animation. partData gives the part's x and y offset
     * (fields 0 and 1), its sprite type (2) and its animation (3). The frame is that animation's
     * entry at the effect's shared frame counter, drawn centred at effect.x/y plus the offset. A
     * part that throws is skipped and the rest still draw.
     */
    public final void drawEffects( Graphics graphics, Effect effect )
    {
        if( !effect.active )
        {
            return;
        }

        for( int i = 0; i < Effect.sequences[effect.type][effect.animation].length; ++i )
        {
            try
            {
                short part = Effect.sequences[effect.type][effect.animation][i];
                short partX = Effect.partData( effect.type, part, 0 );
                short partY = Effect.partData( effect.type, part, 1 );
                short partType = Effect.partData( effect.type, part, 2 );
                short partAnim = Effect.partData( effect.type, part, 3 );
                byte frame = MapObject.sequences[partType][partAnim][effect.frame];
                drawTile( graphics, tileSprites[partType].image, partType, frame, partX + effect.x, partY + effect.y, alignCenter );
            }
            catch( Exception e )
            {
            }
        }
    }

    /**
     * Deactivates every effect but keeps the objects for spawnEffect to reuse. effects must
     * already exist, and runIntro creates it.
     */
    public static final void clearEffectFlags()
    {
        for( int i = 0; i < effects.length; ++i )
        {
            if( effects[i] != null && effects[i].active )
            {
                effects[i].active = false;
            }
        }
    }

    /**
     * Draws one frame of a sheet image through a clip. frameData fields 2 and 3 are the frame's
     * width and height, 4 and 5 its offset from (x, y), and 0 and 1 its place in the sheet, which
     * is subtracted so that part of the sheet lands under the clip. alignCenter centres the frame
     * on the point, and alignBottom moves it left by its width. An exception still restores the
     * full-screen clip.
     */
    public static final void drawTile( Graphics graphics, Image image, int type, int frame, int x, int y, byte align )
    {
        try
        {
            short width = MapObject.frameData( type, frame, 2 );
            short height = MapObject.frameData( type, frame, 3 );
            int drawX = x + MapObject.frameData( type, frame, 4 );
            int drawY = y + MapObject.frameData( type, frame, 5 );

            if( align == alignCenter )
            {
                drawX -= width >> 1;
                drawY -= height >> 1;
            }
            else if( align != alignTop && align == alignBottom )
            {
                drawX -= width;
            }

            int imageX = drawX;
            int imageY = drawY;
            // The clip covers the height pixels directly above drawY.
            graphics.setClip( drawX, drawY - height, width, height );
            graphics.drawImage( image, imageX - MapObject.frameData( type, frame, 0 ), imageY - MapObject.frameData( type, frame, 1 ), Graphics.TOP | Graphics.LEFT );
            graphics.setClip( 0, 0, screenWidth, screenHeight );
        }
        catch( Exception e )
        {
            graphics.setClip( 0, 0, screenWidth, screenHeight );
        }
    }

    /**
     * Fills the screen with TileMap's current fade colour and centres headerImage at the top. The
     * menu and dialog screens draw over this.
     */
    public final void drawHeader( Graphics graphics )
    {
        graphics.setColor( TileMap.currentColor );
        graphics.fillRect( 0, 0, screenWidth, screenHeight );
        graphics.drawImage( headerImage, ( screenWidth >> 1 ) - ( headerImage.getWidth() >> 1 ), 0, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Draws the HUD over the board: the background image, hudSprite, the move count after scoreX +
     * tileWidth, glyph 10 four glyph widths from the right edge, and currentLevel after it. For
     * level 12 with digitWidth 8 on a 176-pixel screen, glyph 10 sits at x 144 and the digits at
     * 152 and 160.
     */
    private void drawHud( Graphics graphics )
    {
        graphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        drawFixedSprite( graphics, hudSprite );
        drawDigitString( graphics, "" + Block.sessionMoves, scoreX + TileMap.tileWidth, scoreY - digitHeight, digitsImage, alignLeft );
        drawDigit( graphics, screenWidth - 4 * digitWidth, scoreY - digitHeight, digitsImage, 10 );
        drawDigitString( graphics, "" + currentLevel, screenWidth - 3 * digitWidth, scoreY - digitHeight, digitsImage, alignLeft );
    }

    /**
     * Draws each character as glyph slot charAt(i) - 48 by clipping one digitWidth cell and
     * shifting the strip left: '7' with digitWidth 8 draws the strip at drawX - 56. alignRight
     * makes the text end at x, alignMiddle centres it on x, and any other value starts it at x.
     */
    public static final void drawDigitString( Graphics graphics, String text, int x, int y, Image image, byte align )
    {
        int length = text.length();
        int drawX = x;

        if( align == alignRight )
        {
            drawX = x - length * digitWidth;
        }
        else if( align == alignMiddle )
        {
            drawX = x - ( length * digitWidth >> 1 );
        }

        for( byte i = 0; i < length; ++i )
        {
            graphics.setClip( drawX, y, digitWidth, digitHeight );
            graphics.drawImage( image, drawX - ( text.charAt( i ) - 48 ) * digitWidth, y, Graphics.TOP | Graphics.LEFT );
            drawX += digitWidth;
        }

        graphics.setClip( 0, 0, screenWidth, screenHeight );
    }

    /**
     * Draws glyph slot digit at (x, y) through a one-glyph clip, then restores the full-screen
     * clip.
     */
    public static final void drawDigit( Graphics graphics, int x, int y, Image image, int digit )
    {
        graphics.setClip( x, y, digitWidth, digitHeight );
        graphics.drawImage( image, x - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
    }

    /**
     * Returns string id with each %iU replaced by args[i].toString(); with null args the string
     * comes back unchanged. For a text reading %0U of %1U and args {3, 80}, the result is 3 of 80.
     */
    public static final String formatString( short id, Object[] args )
    {
        String text = getString( id );

        if( args != null )
        {
            for( int i = 0; i < args.length; ++i )
            {
                // Placeholders take the form %<index>U, for example %0U for the first argument.
                // Every occurrence is replaced, so the same argument may appear several times. The
                // search goes on after each inserted value, so a value holding the placeholder is
                // kept as it is.
                String placeholder = "%" + i + "U";
                String value = args[i].toString();
                int index = 0;

                do
                {
                    // indexOf returns -1 once no placeholder is left after index, and that value
                    // ends the loop.
                    if( ( index = text.indexOf( placeholder, index ) ) >= 0 )
                    {
                        text = text.substring( 0, index ) + value + text.substring( index + placeholder.length() );
                        index += value.length();
                    }
                }
                while( index >= 0 );
            }
        }

        return text;
    }

    /**
     * Draws a board sprite. The board position of its cell plus its offsets, minus the camera,
     * plus topInset and spriteStride, gives the frame's bottom-left point. The clip is trimmed to
     * the screen before drawing and restored afterwards.
     */
    private void drawSprite( Graphics graphics, MapObject sprite )
    {
        short cell = TileMap.cellIndex( sprite.cellX, sprite.cellY );
        short baseX = (short) ( TileMap.indexToScreenX( cell ) + sprite.offsetX );
        short baseY = (short) ( TileMap.indexToScreenY( cell ) + sprite.offsetY );
        int clipX = baseX - cameraX + MapObject.frameData( sprite.type, sprite.frame, 4 );
        int clipY = baseY - cameraY + topInset + MapObject.frameData( sprite.type, sprite.frame, 5 ) + TileMap.spriteStride;
        int drawX = clipX;
        int drawY = clipY;
        int clipWidth = MapObject.frameData( sprite.type, sprite.frame, 2 );
        int clipHeight = MapObject.frameData( sprite.type, sprite.frame, 3 );

        // Type 26 is drawn shifted by shadowX to the right and shadowY upward.
        if( sprite.type == 26 )
        {
            drawX += shadowX;
            clipX += shadowX;
            drawY -= shadowY;
            clipY -= shadowY;
        }

        // Clip trimming: a left overhang shrinks the width (clipX -30 with width 40 leaves 10 at x
        // 0), a top overhang cuts the height to clipY, a right overhang stops the width at the
        // screen edge, and a point below the screen reduces the height by the overhang.
        if( clipX < 0 )
        {
            clipWidth += clipX;
            clipX = 0;
        }

        if( clipY - clipHeight < 0 )
        {
            clipHeight = clipY;
        }

        if( drawX + clipWidth > ScreenInfo.width )
        {
            clipWidth = (short) ( ScreenInfo.width - drawX );
        }

        if( drawY > ScreenInfo.height )
        {
            clipHeight -= (short) ( drawY - ScreenInfo.height );
            clipY = ScreenInfo.height;
        }

        graphics.setClip( clipX, clipY - clipHeight, clipWidth, clipHeight );

        // Type 0 frames 0 to 2 and type 1 frame 0 draw from separate block images instead of the
        // sprite's own image. The anchor is BOTTOM | LEFT, which is why the image height is added
        // back to drawY.
        if( sprite.type == 0 && ( sprite.frame == 0 || sprite.frame == 1 || sprite.frame == 2 ) )
        {
            graphics.drawImage( blockImageA, drawX - MapObject.frameData( sprite.type, sprite.frame, 0 ), drawY + ( blockImageA.getHeight() - MapObject.frameData( sprite.type, sprite.frame, 1 ) ), Graphics.BOTTOM | Graphics.LEFT );
        }
        else if( sprite.type == 1 && sprite.frame == 0 )
        {
            graphics.drawImage( blockImageB, drawX - MapObject.frameData( sprite.type, sprite.frame, 0 ), drawY + ( blockImageB.getHeight() - MapObject.frameData( sprite.type, sprite.frame, 1 ) ), Graphics.BOTTOM | Graphics.LEFT );
        }
        else
        {
            graphics.drawImage( sprite.image, drawX - MapObject.frameData( sprite.type, sprite.frame, 0 ), drawY + ( sprite.image.getHeight() - MapObject.frameData( sprite.type, sprite.frame, 1 ) ), Graphics.BOTTOM | Graphics.LEFT );
        }

        graphics.setClip( 0, 0, screenWidth, screenHeight );
    }

    /**
     * Draws like drawSprite, but cellX and cellY are taken as screen pixels, with no camera,
     * stride, shadow or block images.
     */
    private void drawFixedSprite( Graphics graphics, MapObject sprite )
    {
        int clipX = sprite.cellX + MapObject.frameData( sprite.type, sprite.frame, 4 );
        int clipY = sprite.cellY + topInset + MapObject.frameData( sprite.type, sprite.frame, 5 );
        int drawX = clipX;
        int drawY = clipY;
        int clipWidth = MapObject.frameData( sprite.type, sprite.frame, 2 );
        int clipHeight = MapObject.frameData( sprite.type, sprite.frame, 3 );

        if( clipX < 0 )
        {
            clipWidth += clipX;
            clipX = 0;
        }

        if( clipY - clipHeight < 0 )
        {
            clipHeight = clipY;
        }

        if( drawX + clipWidth > ScreenInfo.width )
        {
            clipWidth = (short) ( ScreenInfo.width - drawX );
        }

        if( drawY > ScreenInfo.height )
        {
            clipHeight -= (short) ( drawY - ScreenInfo.height );
            clipY = ScreenInfo.height;
        }

        graphics.setClip( clipX, clipY - clipHeight, clipWidth, clipHeight );
        graphics.drawImage( sprite.image, drawX - MapObject.frameData( sprite.type, sprite.frame, 0 ), drawY + ( sprite.image.getHeight() - MapObject.frameData( sprite.type, sprite.frame, 1 ) ), Graphics.BOTTOM | Graphics.LEFT );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
    }

    // Checks the active block's cells against obj2; obj1 only decides the block's shape
    public static final boolean isOverlapping( MapObject obj1, MapObject obj2 )
    {
        boolean result = false;

        // Direction 1 covers the block's cell and the one to its right, and -2 covers the cell and
        // the one below. Any other type or direction covers one cell.
        if( obj1.type == 0 && obj1.direction == 1 )
        {
            if( blocks[activeBlock].cellX == obj2.cellX && blocks[activeBlock].cellY == obj2.cellY )
            {
                result = true;
            }
            else if( blocks[activeBlock].cellX + 1 == obj2.cellX && blocks[activeBlock].cellY == obj2.cellY )
            {
                result = true;
            }
        }
        else if( obj1.type == 0 && obj1.direction == -2 )
        {
            if( blocks[activeBlock].cellX == obj2.cellX && blocks[activeBlock].cellY == obj2.cellY )
            {
                result = true;
            }
            else if( blocks[activeBlock].cellX == obj2.cellX && blocks[activeBlock].cellY + 1 == obj2.cellY )
            {
                result = true;
            }
        }
        else if( blocks[activeBlock].cellX == obj2.cellX && blocks[activeBlock].cellY == obj2.cellY )
        {
            result = true;
        }

        return result;
    }

    /**
     * When the active block stands upright (type 0, direction 0) on a split tile, both blocks
     * become type 1 halves at the tile's two link cells. The selectors and the split effect then
     * start and track 12 plays.
     */
    public static final void trySplitBlock()
    {
        for( int i = 0; i < TileMap.splitTileCount; ++i )
        {
            if( TileMap.splitTiles[i] != null && isOverlapping( blocks[activeBlock], TileMap.splitTiles[i] ) && blocks[activeBlock].type == 0 && blocks[activeBlock].direction == 0 )
            {
                splitActive = true;
                blocks[activeBlock].setup( (byte) 1, (byte) 1, TileMap.splitTiles[i].linkX1, TileMap.splitTiles[i].linkY1 );
                blocks[activeBlock].visible = true;
                blocks[activeBlock].active = true;
                blocks[activeBlock].moveTicks = 0;
                blocks[activeBlock].nextMove = 10;
                blocks[otherBlock].setup( (byte) 1, (byte) 1, TileMap.splitTiles[i].linkX2, TileMap.splitTiles[i].linkY2 );
                blocks[otherBlock].visible = true;
                blocks[otherBlock].active = true;
                blocks[otherBlock].moveTicks = 0;
                blocks[otherBlock].nextMove = 10;
                blocks[activeBlock].direction = 0;
                blocks[activeBlock].state = 0;
                blocks[activeBlock].setAnimation( (byte) 0 );
                blocks[otherBlock].direction = 0;
                blocks[otherBlock].state = 0;
                blocks[otherBlock].setAnimation( (byte) 0 );
                // Phase 25 makes runLoop's next tick point focusX/Y at the active block and set
                // -1, so the camera eases there and the phase ends at 0.
                animPhase = 25;
                pendingAnim = false;
                updateSelector();
                updateCursors();

                if( soundEnabled )
                {
                    SoundPlayer.stopAll( 0 );
                    SoundPlayer.play( 12 );
                }
            }
        }
    }

    /**
     * Joins the halves when they occupy orthogonally adjacent cells. The joined block goes into
     * slot A at the left or upper of the two cells, lying along x (direction 1) or along y (-2),
     * and slot B is hidden. Only one of the four layouts can match; when none does, nothing
     * changes.
     */
    public static final void tryJoinBlocks()
    {
        byte joinDirection = 1;
        boolean canJoin = false;
        short slotId = activeBlock;

        if( blocks[activeBlock].cellX == blocks[otherBlock].cellX + 1 && blocks[activeBlock].cellY == blocks[otherBlock].cellY )
        {
            canJoin = true;
            joinDirection = 1;
            slotId = otherBlock;
        }

        if( blocks[activeBlock].cellX == blocks[otherBlock].cellX - 1 && blocks[activeBlock].cellY == blocks[otherBlock].cellY )
        {
            canJoin = true;
            joinDirection = 1;
            slotId = activeBlock;
        }

        if( blocks[activeBlock].cellX == blocks[otherBlock].cellX && blocks[activeBlock].cellY == blocks[otherBlock].cellY + 1 )
        {
            canJoin = true;
            joinDirection = -2;
            slotId = otherBlock;
        }

        if( blocks[activeBlock].cellX == blocks[otherBlock].cellX && blocks[activeBlock].cellY == blocks[otherBlock].cellY - 1 )
        {
            canJoin = true;
            joinDirection = -2;
            slotId = activeBlock;
        }

        if( canJoin )
        {
            // The cell is read from blocks[slotId] before setup runs, so this also holds when
            // slotId is slot A itself.
            blocks[blockSlotA].setup( (byte) 0, (byte) 0, blocks[slotId].cellX, blocks[slotId].cellY );
            blocks[blockSlotA].visible = true;
            blocks[blockSlotA].direction = joinDirection;
            blocks[blockSlotB].visible = false;
            activeBlock = blockSlotA;
            otherBlock = blockSlotB;
            splitActive = false;
            blocks[blockSlotA].state = 0;
            blocks[blockSlotA].setAnimation( (byte) ( joinDirection == 1 ? 1 : 2 ) );
            blocks[blockSlotA].nextMove = 10;
            blocks[blockSlotB].nextMove = 10;

            if( joinDirection == 1 )
            {
                MapObject.play( joinSprite, (byte) 0, true, (byte) 1 );
            }
            else
            {
                MapObject.play( joinSprite, (byte) 1, true, (byte) 1 );
            }

            joinSprite.cellX = blocks[activeBlock].cellX;
            joinSprite.cellY = blocks[activeBlock].cellY;
            joinSprite.offsetX = blocks[activeBlock].offsetX;
            joinSprite.offsetY = blocks[activeBlock].offsetY;
            joinSprite.visible = true;

            if( soundEnabled )
            {
                SoundPlayer.stopAll( 0 );
                SoundPlayer.play( 11 );
            }
        }
    }

    /**
     * Starts the selector animation on the active block. runLoop moves it with the block and hides
     * it when the animation ends.
     */
    public static final void updateSelector()
    {
        MapObject.play( selectorSprite, (byte) 0, true, (byte) 1 );
        selectorSprite.cellX = blocks[activeBlock].cellX;
        selectorSprite.cellY = blocks[activeBlock].cellY;
        selectorSprite.offsetX = blocks[activeBlock].offsetX;
        selectorSprite.offsetY = blocks[activeBlock].offsetY;
        selectorSprite.visible = true;
    }

    /**
     * Starts one marker on each block and spawns the split effect (type 1) near the screen centre
     * plus splitEffectOffsetX/Y: on a 176 by 208 screen with zero offsets it spawns at 88 - 22 =
     * 66 and 104 - 26 = 78.
     */
    public static final void updateCursors()
    {
        MapObject.play( selectorA, (byte) 0, true, (byte) 1 );
        selectorA.cellX = blocks[activeBlock].cellX;
        selectorA.cellY = blocks[activeBlock].cellY;
        selectorA.offsetX = blocks[activeBlock].offsetX;
        selectorA.offsetY = blocks[activeBlock].offsetY;
        selectorA.visible = true;
        MapObject.play( selectorB, (byte) 0, true, (byte) 1 );
        selectorB.cellX = blocks[otherBlock].cellX;
        selectorB.cellY = blocks[otherBlock].cellY;
        selectorB.offsetX = blocks[otherBlock].offsetX;
        selectorB.offsetY = blocks[otherBlock].offsetY;
        selectorB.visible = true;
        spawnEffect( (byte) 1, (short) ( ( screenWidth >> 1 ) - ( screenWidth >> 3 ) + splitEffectOffsetX ), (short) ( ( screenHeight >> 1 ) - ( screenHeight >> 3 ) + splitEffectOffsetY ) );
    }

    /**
     * Plays the move sprite on the active block and sets animating, which holds play keys and
     * hides the blocks until runLoop sees the animation end.
     */
    public static final void startMoveEffect()
    {
        MapObject.play( moveSprite, (byte) 0, true, (byte) 1 );
        moveSprite.cellX = blocks[activeBlock].cellX;
        moveSprite.cellY = blocks[activeBlock].cellY;
        moveSprite.offsetX = blocks[activeBlock].offsetX;
        moveSprite.offsetY = blocks[activeBlock].offsetY;
        moveSprite.visible = true;
        animating = true;
    }

    /**
     * Exchanges activeBlock and otherBlock only while split and while the active block's state is
     * 0, then marks the newly active block.
     */
    public static final void swapActiveBlock()
    {
        if( splitActive && blocks[activeBlock].state == 0 )
        {
            short swapTemp = activeBlock;
            activeBlock = otherBlock;
            otherBlock = swapTemp;
            updateSelector();
        }
    }

    /**
     * When the active block stands upright on a cell whose tile flag is 7, it switches to the
     * level-complete state 10, places both goal sprites on the block, plays track 4 if sound is
     * on, and spawns the goal effect.
     */
    public static final void checkGoal()
    {
        short goalIdx = TileMap.cellIndex( blocks[activeBlock].cellX, blocks[activeBlock].cellY );

        if( blocks[activeBlock].type == 0 && blocks[activeBlock].direction == 0 && TileMap.getTileFlag( goalIdx ) == 7 )
        {
            textProgress = 0;
            gameState = 10;
            fadeSpriteA.cellX = blocks[activeBlock].cellX;
            fadeSpriteA.cellY = blocks[activeBlock].cellY;
            fadeSpriteA.offsetX = blocks[activeBlock].offsetX;
            fadeSpriteA.offsetY = blocks[activeBlock].offsetY;
            fadeSpriteA.active = true;
            fadeSpriteA.visible = true;
            MapObject.play( fadeSpriteA, (byte) 0, true, (byte) 1 );
            fadeSpriteB.cellX = blocks[activeBlock].cellX;
            fadeSpriteB.cellY = blocks[activeBlock].cellY;
            fadeSpriteB.offsetX = blocks[activeBlock].offsetX;
            fadeSpriteB.offsetY = blocks[activeBlock].offsetY;
            fadeSpriteB.active = true;
            fadeSpriteB.visible = true;
            MapObject.play( fadeSpriteB, (byte) 0, true, (byte) 1 );

            if( soundEnabled )
            {
                SoundPlayer.stopAll( 0 );
                SoundPlayer.play( 4 );
            }

            spawnEffect( (byte) 0, (short) ( ( screenWidth >> 1 ) - ( screenWidth >> 3 ) + goalEffectOffsetX ), (short) ( ( screenHeight >> 1 ) - ( screenHeight >> 2 ) + goalEffectOffsetY ) );

            // On the last level outside practice, twelve type 2 effects are added. runLoop
            // restarts each one when it finishes, so they keep playing until clearEffectFlags.
            if( currentLevel == 80 && !practiceMode )
            {
                spawnEffect( (byte) 2, 0, 0 );
                spawnEffect( (byte) 2, -( screenWidth / 5 ), 0 );
                spawnEffect( (byte) 2, screenWidth / 5, 0 );
                spawnEffect( (byte) 2, screenWidth / 2, 0 );
                spawnEffect( (byte) 2, 0, screenHeight / 3 );
                spawnEffect( (byte) 2, -( screenWidth / 5 ), screenHeight / 2 );
                spawnEffect( (byte) 2, screenWidth / 5, screenHeight / 2 );
                spawnEffect( (byte) 2, screenWidth / 5, -( screenHeight / 2 ) );
                spawnEffect( (byte) 2, screenWidth / 2, screenHeight / 3 );
                spawnEffect( (byte) 2, -( screenWidth / 5 ), screenHeight / 3 );
                spawnEffect( (byte) 2, screenWidth / 5, screenHeight / 3 );
                spawnEffect( (byte) 2, 0, screenHeight / 2 );
            }
        }
    }

    /**
     * First resolves any trigger still pending. It then looks for a switch under the active block:
     * type 8 needs the block upright, and type 9 reacts to any block. A match records its link and
     * mode, starts the cut-scene at animPhase 1 and, if sound is on, plays track 13 for type 9 or
     * track 9 otherwise.
     */
    public static final void checkTriggers()
    {
        if( triggerId != -10 )
        {
            pendingAnim = true;
            resolveTrigger();
        }

        for( int i = 0; i < TileMap.switchCount; ++i )
        {
            if( TileMap.switches[i] != null && isOverlapping( blocks[activeBlock], TileMap.switches[i] ) && ( TileMap.switches[i].type == 8 && blocks[activeBlock].type == 0 && blocks[activeBlock].direction == 0 || TileMap.switches[i].type == 9 ) )
            {
                triggerId = TileMap.switches[i].linkedType;
                triggerDir = TileMap.switches[i].mode;
                animPhase = 1;

                if( soundEnabled )
                {
                    SoundPlayer.stopAll( 1 );

                    if( TileMap.switches[i].type == 9 )
                    {
                        SoundPlayer.play( 13 );
                    }
                    else
                    {
                        SoundPlayer.play( 9 );
                    }
                }

                // The camera pans to the last tile in bridges with a matching link; this loop
                // assumes bridges has no null entries.
                for( int t = 0; t < TileMap.bridges.length; ++t )
                {
                    if( TileMap.bridges[t].type == triggerId )
                    {
                        focusX = TileMap.bridges[t].cellX;
                        focusY = TileMap.bridges[t].cellY;
                    }
                }

                pendingAnim = false;
            }
        }
    }

    /**
     * Detects a fall. When either block's board y is at least four tile heights below cameraBottom
     * (64 pixels with 16-pixel tiles), it pauses 300 ms, rejoins a split block, restarts the block
     * at the spawn cell, resets the counters, re-places every active bridge from its stored type
     * and mode, and clears the effects.
     */
    public final void checkBlockBounds()
    {
        short checkIdx = TileMap.cellIndex( blocks[activeBlock].cellX, blocks[activeBlock].cellY );
        int blockPosY = TileMap.indexToScreenY( checkIdx ) + blocks[activeBlock].offsetY;
        int otherPosY = blockPosY;

        if( splitActive )
        {
            short splitIdx = TileMap.cellIndex( blocks[otherBlock].cellX, blocks[otherBlock].cellY );
            otherPosY = TileMap.indexToScreenY( splitIdx ) + blocks[otherBlock].offsetY;
        }

        if( blockPosY >= cameraBottom + 4 * TileMap.tileHeight || otherPosY >= cameraBottom + 4 * TileMap.tileHeight )
        {
            sleepMs( 300 );

            if( splitActive )
            {
                blocks[activeBlock].setup( (byte) 0, (byte) 0, spawnX, spawnY );
                blocks[otherBlock].visible = false;
                splitActive = false;
            }

            blocks[activeBlock].startAt( spawnX, spawnY, true );
            fallingTileSprite.active = false;
            Block.resetCounters();

            for( int i = 0; i < TileMap.bridgeCount; ++i )
            {
                if( TileMap.bridges[i] != null && TileMap.bridges[i].active )
                {
                    TileMap.placeTile( TileMap.bridges[i].cellX, TileMap.bridges[i].cellY, TileMap.bridges[i].type, TileMap.bridges[i].mode, false );
                }
            }

            clearEffectFlags();
        }
    }

    /**
     * Applies the pending trigger to every bridge whose type equals triggerId. Mode 2 places flag
     * 1, mode 0 places 1 unless the bridge tile is currently 8 (so it toggles), and any other mode
     * places 0. Track 6 plays if a bridge changed and sound is on, both blocks begin their pending
     * move, and triggerId goes back to -10.
     */
    public static final void resolveTrigger()
    {
        boolean triggered = false;

        for( int i = 0; i < TileMap.bridgeCount; ++i )
        {
            if( TileMap.bridges[i].type == triggerId )
            {
                byte tileFlag = 0;

                if( triggerDir == 2 )
                {
                    tileFlag = 1;
                }
                else if( triggerDir == 1 )
                {
                    tileFlag = 0;
                }
                else if( triggerDir == 0 )
                {
                    if( TileMap.getTile( TileMap.bridges[i].cellX, TileMap.bridges[i].cellY ) != 8 )
                    {
                        tileFlag = 1;
                    }
                    else
                    {
                        tileFlag = 0;
                    }
                }

                triggered = true;
                TileMap.placeTile( TileMap.bridges[i].cellX, TileMap.bridges[i].cellY, TileMap.bridges[i].type, tileFlag, true );
            }
        }

        if( triggered && soundEnabled )
        {
            SoundPlayer.stopAll( 0 );
            SoundPlayer.play( 6 );
        }

        blocks[activeBlock].beginMove();

        if( splitActive )
        {
            blocks[otherBlock].beginMove();
        }

        triggerId = -10;
    }

    /**
     * Centres the camera on a cell. For a block not in state 7, the active block's pixel offsets
     * are added so the camera follows its motion within the cell. cameraBottom is the cell's y
     * plus half the screen. An exception is swallowed, keeping whatever values were already set.
     */
    public static final void setCameraTarget( int targetX, int targetY )
    {
        try
        {
            short camIdx = TileMap.cellIndex( targetX, targetY );

            if( blocks[activeBlock].state == 7 )
            {
                cameraX = TileMap.indexToScreenX( camIdx ) - ( screenWidth >> 1 );
                cameraY = TileMap.indexToScreenY( camIdx ) - ( screenHeight >> 1 );
                cameraBottom = TileMap.indexToScreenY( camIdx ) + ( screenHeight >> 1 );
            }
            else
            {
                cameraX = TileMap.indexToScreenX( camIdx ) - ( screenWidth >> 1 ) + blocks[activeBlock].offsetX;
                cameraY = TileMap.indexToScreenY( camIdx ) - ( screenHeight >> 1 ) + blocks[activeBlock].offsetY;
                cameraBottom = TileMap.indexToScreenY( camIdx ) + ( screenHeight >> 1 ) + blocks[activeBlock].offsetY;
            }
        }
        catch( Exception ex )
        {
        }
    }

    /**
     * Places the camera with the same formula as setCameraTarget.
     */
    private void followCamera( int cellX, int cellY, byte timescale )
    {
        try
        {
            short camFollowIdx = TileMap.cellIndex( cellX, cellY );

            if( blocks[activeBlock].state == 7 )
            {
                cameraX = TileMap.indexToScreenX( camFollowIdx ) - ( screenWidth >> 1 );
                cameraY = TileMap.indexToScreenY( camFollowIdx ) - ( screenHeight >> 1 );
                cameraBottom = TileMap.indexToScreenY( camFollowIdx ) + ( screenHeight >> 1 );
            }
            else
            {
                cameraX = TileMap.indexToScreenX( camFollowIdx ) - ( screenWidth >> 1 ) + blocks[activeBlock].offsetX;
                cameraY = TileMap.indexToScreenY( camFollowIdx ) - ( screenHeight >> 1 ) + blocks[activeBlock].offsetY;
                cameraBottom = TileMap.indexToScreenY( camFollowIdx ) + ( screenHeight >> 1 ) + blocks[activeBlock].offsetY;
            }
        }
        catch( Exception ex )
        {
        }
    }

    /**
     * Moves the camera at most speed pixels per axis toward centring the cell, and snaps once
     * within speed. With cameraX 100, a target left edge of 70 and speed 12, it goes 88, 76, then
     * 70. runLoop detects arrival when a call leaves the camera unchanged.
     */
    private void easeCamera( int cellX, int cellY, byte speed )
    {
        try
        {
            short easeIdx = TileMap.cellIndex( cellX, cellY );
            short easeTargetX = TileMap.indexToScreenX( easeIdx );
            short easeTargetY = TileMap.indexToScreenY( easeIdx );

            if( cameraX > easeTargetX - cameraHalfWidth + speed )
            {
                cameraX = cameraX - speed;
            }
            else if( cameraX < easeTargetX - cameraHalfWidth - speed )
            {
                cameraX = cameraX + speed;
            }
            else
            {
                cameraX = easeTargetX - cameraHalfWidth;
            }

            if( cameraY > easeTargetY - cameraHalfHeight + speed )
            {
                cameraY = cameraY - speed;
            }
            else if( cameraY < easeTargetY - cameraHalfHeight - speed )
            {
                cameraY = cameraY + speed;
            }
            else
            {
                cameraY = easeTargetY - cameraHalfHeight;
            }
        }
        catch( Exception ex )
        {
        }
    }

    /**
     * On return to the screen: in the intro, a finished intro stays at introEndStep and a logo
     * step above 1 steps back one so that it is shown again. Name entry and level-complete stay
     * silent, and any other state restarts track 0. Input is cleared in every case.
     */
    public final void onShow()
    {
        if( gameState == 1 || gameState == 7 || gameState == 10 )
        {
            if( gameState == 1 )
            {
                if( introStep >= introEndStep )
                {
                    introStep = introEndStep;
                }
                else if( introStep < introLogoCount && introStep > 1 )
                {
                    --introStep;
                }
            }
        }
        else
        {
            SoundPlayer.play( 0 );
        }

        clearInput();
    }

    /**
     * Outside the intro, stops playback and sets the volume to 0 until the next key. States other
     * than the menu, the dialogs, name entry and the overlay are paused into the in-game menu.
     */
    public final void onHide()
    {
        if( gameState != 1 )
        {
            SoundPlayer.stopAll( 0 );
            volumeRestorePending = true;
            SoundPlayer.setVolume( 0 );

            if( gameState != 7 && gameState != 2 && gameState != 12 && gameState != 6 && gameState != 5 && gameState != 13 && gameState != 11 )
            {
                pauseGame( false );
            }

            clearInput();
        }
    }

    private void sleepMs( int millis )
    {
        try
        {
            Thread.sleep( millis );
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Forgets the held key and stops auto-repeat. A cut-scene whose animState is not 0 or 3 is
     * forced to 3 with animPhase 24, so runLoop reaches 25 on the next still tick and turns the
     * camera back to the block. In play, the active block's queued move is cleared.
     */
    public final void clearInput()
    {
        lastKeyCode = -1;
        lastInputTime = -1L;

        if( animState != 0 && animState != 3 )
        {
            animState = 3;
            animPhase = 24;
        }

        if( gameState == 0 )
        {
            blocks[activeBlock].nextMove = 10;
        }
    }

    /**
     * Performs one tick: key auto-repeat first, then the work of the current gameState. Any
     * exception in that work reloads the strings and restarts the intro at step 0.
     */
    public final synchronized void runLoop()
    {
        if( keyReleased )
        {
            clearInput();
        }
        else if( lastInputTime > 0L && System.currentTimeMillis() - lastInputTime > 300L )
        {
            if( gameState == 6 )
            {
                dialogPanel.keyPressed( lastKeyCode );
            }
            else if( gameState == 5 )
            {
                dialogPanel.keyPressed( lastKeyCode );
            }
            else if( gameState == 13 )
            {
                dialogPanel.keyPressed( lastKeyCode );
            }
            else if( gameState == 2 && menuState == 3 && !practiceMode )
            {
                if( lastKeyCode == 1 || lastKeyCode == 50 )
                {
                    if( currentLevel < maxLevel )
                    {
                        ++currentLevel;
                    }
                }
                else if( ( lastKeyCode == 6 || lastKeyCode == 56 && !practiceMode ) && currentLevel > 1 )
                {
                    --currentLevel;
                }
            }
        }

        try
        {
            if( ready )
            {
                // Play tick order: move the blocks, drop the falling tile, run the camera
                // cut-scene or follow the block, animate markers and effects, pace the frame, then
                // check for a fall.
                if( gameState == 0 )
                {
                    if( blocks[blockSlotA].active )
                    {
                        blocks[blockSlotA].update();
                    }

                    if( blocks[blockSlotB].active )
                    {
                        blocks[blockSlotB].update();
                    }

                    if( fallingTileSprite.active )
                    {
                        fallingTileSprite.offsetY += MapObject.fallHeight * MapObject.gravity;
                    }

                    // The camera is sampled before any easing, so a tick that leaves it unchanged
                    // counts as arrival.
                    lastCameraX = cameraX;
                    lastCameraY = cameraY;

                    // Skip request: if the trigger has not resolved yet (phase below 15 and not
                    // the return phase -1), it is resolved now. The cut-scene then ends and the
                    // camera jumps back to the block.
                    if( pendingAnim && animPhase != 0 )
                    {
                        pendingAnim = false;

                        if( animPhase < 15 && animPhase != -1 )
                        {
                            resolveTrigger();
                        }

                        animPhase = 0;
                        setCameraTarget( blocks[activeBlock].cellX, blocks[activeBlock].cellY );
                    }

                    // Phases 1 to 10 are a ten-tick wait before the camera starts to move.
                    if( animPhase >= 1 && animPhase <= 10 )
                    {
                        ++animPhase;
                    }

                    // Above 10, the phase counts ticks on which the camera stood still at the
                    // focus. The bridge changes at 15 and the camera turns back at 25, both only
                    // while animState is 0 or 3.
                    if( animPhase > 10 )
                    {
                        easeCamera( focusX, focusY, (byte) ( MapObject.speed * 6 ) );

                        if( cameraX == lastCameraX && cameraY == lastCameraY )
                        {
                            ++animPhase;
                        }

                        if( animPhase == 15 && ( animState == 0 || animState == 3 ) )
                        {
                            resolveTrigger();
                        }

                        if( animPhase == 25 && ( animState == 0 || animState == 3 ) )
                        {
                            focusX = blocks[activeBlock].cellX;
                            focusY = blocks[activeBlock].cellY;
                            animPhase = -1;
                        }
                    }
                    else if( animPhase < 0 )
                    {
                        easeCamera( focusX, focusY, (byte) ( MapObject.speed * 6 ) );

                        if( cameraX == lastCameraX && cameraY == lastCameraY )
                        {
                            animPhase = 0;
                            animState = 0;
                        }
                    }
                    else
                    {
                        // Without a cut-scene, the camera is recentred on the active block every
                        // tick.
                        followCamera( blocks[activeBlock].cellX, blocks[activeBlock].cellY, MapObject.speed );
                    }

                    boolean finishedAnim;

                    for( short i = 0; i < TileMap.bridgeEffectCount; ++i )
                    {
                        if( TileMap.bridgeEffects[i].active && MapObject.animate( TileMap.bridgeEffects[i] ) )
                        {
                            TileMap.bridgeEffects[i].active = false;
                        }
                    }

                    // Ping-pong: when a forward run of hudSprite ends, it is started again
                    // backwards.
                    if( MapObject.animate( hudSprite ) && hudSprite.playDirection == 1 )
                    {
                        MapObject.play( hudSprite, (byte) 0, true, (byte) -1 );
                    }

                    // Each marker keeps following its block while visible and hides when its
                    // animation reports the end. The end of the move sprite also releases
                    // animating.
                    if( selectorSprite.visible )
                    {
                        finishedAnim = MapObject.animate( selectorSprite );
                        selectorSprite.cellX = blocks[activeBlock].cellX;
                        selectorSprite.cellY = blocks[activeBlock].cellY;
                        selectorSprite.offsetX = blocks[activeBlock].offsetX;
                        selectorSprite.offsetY = blocks[activeBlock].offsetY;

                        if( finishedAnim )
                        {
                            selectorSprite.visible = false;
                        }
                    }

                    if( selectorA.visible )
                    {
                        finishedAnim = MapObject.animate( selectorA );
                        selectorA.cellX = blocks[activeBlock].cellX;
                        selectorA.cellY = blocks[activeBlock].cellY;
                        selectorA.offsetX = blocks[activeBlock].offsetX;
                        selectorA.offsetY = blocks[activeBlock].offsetY;

                        if( finishedAnim )
                        {
                            selectorA.visible = false;
                        }
                    }

                    if( selectorB.visible )
                    {
                        finishedAnim = MapObject.animate( selectorB );
                        selectorB.cellX = blocks[otherBlock].cellX;
                        selectorB.cellY = blocks[otherBlock].cellY;
                        selectorB.offsetX = blocks[otherBlock].offsetX;
                        selectorB.offsetY = blocks[otherBlock].offsetY;

                        if( finishedAnim )
                        {
                            selectorB.visible = false;
                        }
                    }

                    if( moveSprite.visible )
                    {
                        finishedAnim = MapObject.animate( moveSprite );
                        moveSprite.cellX = blocks[activeBlock].cellX;
                        moveSprite.cellY = blocks[activeBlock].cellY;
                        moveSprite.offsetX = blocks[activeBlock].offsetX;
                        moveSprite.offsetY = blocks[activeBlock].offsetY;

                        if( finishedAnim )
                        {
                            moveSprite.visible = false;
                            animating = false;
                        }
                    }

                    if( joinSprite.visible )
                    {
                        finishedAnim = MapObject.animate( joinSprite );
                        joinSprite.cellX = blocks[activeBlock].cellX;
                        joinSprite.cellY = blocks[activeBlock].cellY;
                        joinSprite.offsetX = blocks[activeBlock].offsetX;
                        joinSprite.offsetY = blocks[activeBlock].offsetY;

                        if( finishedAnim )
                        {
                            joinSprite.visible = false;
                        }
                    }

                    // Finished type 2 effects are re-initialised so that they loop; other finished
                    // types are switched off.
                    for( int i = 0; i < effects.length; ++i )
                    {
                        if( effects[i] != null && effects[i].active && Effect.animate( effects[i] ) )
                        {
                            if( effects[i].type == 2 )
                            {
                                effects[i].init( (byte) 2 );
                            }
                            else
                            {
                                effects[i].active = false;
                            }
                        }
                    }

                    // Frame pacing: with frameDelayMs 40 and 15 ms since paint began, the tick
                    // sleeps 25 ms. If paint took the whole budget or more, the tick only yields.
                    long elapsed = System.currentTimeMillis() - frameStart;
                    long remaining;

                    if( ( remaining = frameDelayMs - elapsed ) > 0L )
                    {
                        sleepMs( (int) remaining );
                    }
                    else
                    {
                        Thread.yield();
                    }

                    checkBlockBounds();
                }
                else if( gameState == 10 )
                {
                    for( int i = 0; i < effects.length; ++i )
                    {
                        if( effects[i] != null && effects[i].active && Effect.animate( effects[i] ) )
                        {
                            if( effects[i].type == 2 )
                            {
                                effects[i].init( (byte) 2 );
                            }
                            else
                            {
                                effects[i].active = false;
                            }
                        }
                    }

                    // Once the goal animation finishes, the message is chosen one time. Level 80
                    // outside practice uses string 39 with 80. Otherwise a new record (rank 1)
                    // uses 43, a tie or improvement (rank 2) uses 44, and rank 0 or practice picks
                    // 41 or 42 at random, since abs(nextInt() % 2) is 0 or 1.
                    if( textProgress < textTargetLen && MapObject.animate( fadeSpriteA ) )
                    {
                        if( !practiceMode )
                        {
                            Block.rank = getLevelRank( currentLevel, Block.sessionMoves );

                            if( currentLevel == 80 )
                            {
                                dialogPanel.setup( panelX, panelY, panelWidth, panelHeight, fontIdAlt, false );
                                String message = formatString( (short) 39, new Object[] {
                                        new Integer( 80 )
                                        } );
                                dialogPanel.setText( getString( (short) 38 ), message );
                            }
                            else if( Block.rank > 0 )
                            {
                                String message;

                                if( Block.rank == 1 )
                                {
                                    message = formatString( (short) 43, new Object[] {
                                            new Integer( Block.sessionMoves )
                                            } );
                                }
                                else
                                {
                                    message = formatString( (short) 44, new Object[] {
                                            new Integer( Block.sessionMoves )
                                            } );
                                }

                                dialogPanel.setup( panelX, panelY, panelWidth, panelHeight, fontIdAlt, false );
                                dialogPanel.setText( getString( (short) 37 ), message );
                            }
                            else
                            {
                                String message = formatString( (short) ( 41 + Math.abs( random.nextInt() % 2 ) ), new Object[] {
                                        new Integer( Block.sessionMoves )
                                        } );
                                dialogPanel.setup( panelX, panelY, panelWidth, panelHeight, fontIdAlt, false );
                                dialogPanel.setText( getString( (short) 37 ), message );
                            }
                        }
                        else
                        {
                            String message = formatString( (short) ( 41 + Math.abs( random.nextInt() % 2 ) ), new Object[] {
                                    new Integer( Block.sessionMoves )
                                    } );
                            dialogPanel.setup( panelX, panelY, panelWidth, panelHeight, fontIdAlt, false );
                            dialogPanel.setText( getString( (short) 37 ), message );
                        }

                        // Marks the message as ready for paint and lets the confirm key through.
                        textProgress = textTargetLen;
                        levelInProgress = false;
                    }

                    sleepMs( busyDelayMs );
                }
                else if( gameState == 1 )
                {
                    // The intro's loading screen is created once and runs on its own thread, which
                    // waits for a key at the last intro step, so this thread does not wait for it.
                    if( !loadingShown )
                    {
                        loadingScreen = new LoadingScreen( this );
                        loadingShown = true;
                    }

                    sleepMs( idleDelayMs );
                }
                else if( gameState == 2 )
                {
                    sleepMs( idleDelayMs );
                    TileMap.advanceColorFade();
                }
                else if( gameState == 4 )
                {
                    // Loading: once paint has drawn a frame and 100 ms have passed, one
                    // LoadingScreen is created and this thread yields until it reports finished.
                    // Because runLoop is synchronized, paint and handleKey wait for that to end.
                    TileMap.advanceColorFade();

                    if( pendingFrame )
                    {
                        sleepMs( 100 );

                        if( !loadingShown2 )
                        {
                            loadingScreen = new LoadingScreen( this );

                            while( !loadingScreen.finished )
                            {
                                Thread.yield();
                            }

                            loadingShown2 = true;
                        }
                    }
                }
                else if( gameState == 11 )
                {
                }
                else if( gameState == 3 )
                {
                    // Completion follow-up: advance the level, then open the level selector with
                    // the main menu as the back target.
                    TileMap.advanceColorFade();
                    advanceLevel();
                    gameState = 2;
                    menuState = 3;
                    menuCursor = currentLevel;
                    currentMenu = levelMenu;
                    previousMenu = mainMenu;
                    savedMenuState = 0;
                }
                else if( gameState == 8 )
                {
                    TileMap.advanceColorFade();

                    if( pendingFrame )
                    {
                        sleepMs( 100 );

                        if( !loadingShown2 )
                        {
                            loadingScreen = new LoadingScreen( this );

                            while( !loadingScreen.finished )
                            {
                                Thread.yield();
                            }

                            loadingShown2 = true;
                        }
                    }
                }
                else if( gameState == 9 )
                {
                    TileMap.advanceColorFade();

                    // Final screen: after it has been drawn and a second has passed, a record
                    // outside practice leads to name entry and anything else leads to the records
                    // list. The menu is reset to main at level 1 and track 0 starts.
                    if( pendingFrame )
                    {
                        sleepMs( 1000 );

                        if( Block.rank > 0 && !practiceMode )
                        {
                            dialogPanel.setup( panelX, panelY, panelWidth, panelHeight, fontIdAlt, false );
                            dialogPanel.setText( getString( (short) 4 ), "" );
                            gameState = 7;
                            lastChar = -313;
                            nameCursor = 0;
                        }
                        else
                        {
                            gameState = 5;
                        }

                        currentMenu = mainMenu;
                        menuState = 0;
                        currentLevel = 1;
                        SoundPlayer.play( 0 );
                    }
                }
                else if( gameState != 6 && gameState != 5 && gameState != 13 && gameState != 12 )
                {
                    // The remaining states only idle: name entry and the dialog states sleep, and
                    // the others advance the colour fade.
                    if( gameState == 7 )
                    {
                        sleepMs( idleDelayMs );
                    }
                    else
                    {
                        TileMap.advanceColorFade();
                    }
                }
                else
                {
                    sleepMs( idleDelayMs );
                }
            }
        }
        catch( Exception e )
        {
            // Recovery: the string table is reloaded and the intro restarts from its first step. A
            // failure here is swallowed as well.
            try
            {
                loadStrings();
                gameState = 1;
                introStep = 0;
            }
            catch( Exception e2 )
            {
            }
        }
    }

    /**
     * Drops the board's switch, bridge, split and bridge-effect lists, hides and stops both
     * blocks, and sets activeBlock and otherBlock to -1, so blocks[activeBlock] cannot be used
     * until they are assigned again. It then requests garbage collection and pauses for one
     * second.
     */
    public static final void resetBoardState()
    {
        TileMap.switches = null;
        TileMap.bridges = null;
        TileMap.splitTiles = null;
        TileMap.bridgeEffects = null;
        TileMap.switchCount = 0;
        TileMap.bridgeCount = 0;
        TileMap.bridgeEffectCount = 0;
        TileMap.splitTileCount = 0;

        for( int i = 0; i < blocks.length; ++i )
        {
            blocks[i].visible = false;
            blocks[i].active = false;
        }

        activeBlock = -1;
        otherBlock = -1;
        System.gc();

        try
        {
            Thread.sleep( 1000L );
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Reads lang.dat: an int count followed by that many UTF strings, which getString indexes by
     * id.
     */
    public static final void loadStrings() throws Exception {
        InputStream resource = GameCanvas.class.getResourceAsStream( "/lang.dat" );
        DataInputStream stream = new DataInputStream( resource );
        int count = stream.readInt();
        stringTable = new String[count];

        for( short i = 0; i < count; ++i )
        {
            stringTable[i] = stream.readUTF();
        }

        stream.close();
    }

    /**
     * Indexes the table directly: an id outside it throws ArrayIndexOutOfBoundsException, and a
     * call before loadStrings throws NullPointerException.
     */
    public static final String getString( short id )
    {
        return stringTable[id];
    }

    /**
     * Sets the store name and level count, allocates both arrays and loads them. It must run
     * before any other record method.
     */
    public static final void initRecords( String name, byte count )
    {
        storeName = name;
        levelCount = count;
        levelScores = new short[levelCount];
        levelNames = new String[levelCount];
        loadRecords();
    }

    /**
     * Marks every level as unsolved (-1 and an empty name) and writes the record.
     */
    private static void resetRecords()
    {
        for( int i = 0; i < levelCount; ++i )
        {
            levelScores[i] = -1;
            levelNames[i] = "";
        }

        saveRecords();
    }

    /**
     * The store holds a single record, id 1, with a short score and a UTF name for each level in
     * order. On first use it is created with -1 and an empty name for every level, then read back.
     * Any exception is swallowed, leaving the arrays as they were (zeros and nulls straight after
     * initRecords).
     */
    private static void loadRecords()
    {
        try
        {
            recordStore = RecordStore.openRecordStore( storeName, true );

            if( recordStore.getNumRecords() == 0 )
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream( bytes );

                for( int i = 0; i < levelCount; ++i )
                {
                    output.writeShort( -1 );
                    output.writeUTF( "" );
                }

                byte[] data = bytes.toByteArray();
                recordStore.addRecord( data, 0, data.length );
            }

            byte[] data = recordStore.getRecord( 1 );
            ByteArrayInputStream bytesIn = new ByteArrayInputStream( data );
            DataInputStream input = new DataInputStream( bytesIn );

            for( byte i = 0; i < levelCount; ++i )
            {
                levelScores[i] = input.readShort();
                levelNames[i] = input.readUTF();
            }

            input.close();
            bytesIn.close();
            recordStore.closeRecordStore();
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Overwrites record 1 with the arrays in the same layout. It relies on loadRecords having
     * created that record, and errors are swallowed.
     */
    private static void saveRecords()
    {
        try
        {
            recordStore = RecordStore.openRecordStore( storeName, true );
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream( bytes );

            for( byte i = 0; i < levelCount; ++i )
            {
                output.writeShort( levelScores[i] );
                output.writeUTF( levelNames[i] );
            }

            byte[] data = bytes.toByteArray();
            recordStore.setRecord( 1, data, 0, data.length );
            recordStore.closeRecordStore();
        }
        catch( Exception e )
        {
        }
    }

    /**
     * level is 1-based. Returns 1 when the level has no record, 2 when moves equal or beat the
     * record, and 0 otherwise: with a record of 20, 18 moves give 2 and 21 give 0.
     */
    public static final byte getLevelRank( byte level, short moves )
    {
        if( levelScores[--level] == -1 )
        {
            return 1;
        }
        else
        {
            return (byte) ( levelScores[level] >= moves ? 2 : 0 );
        }
    }

    /**
     * Stores moves and name for the 1-based level and writes all the records.
     */
    public static final void setLevelRecord( byte level, short moves, String name )
    {
        levelScores[--level] = moves;
        levelNames[level] = name;
        saveRecords();
    }

    /**
     * Counts the solved levels (score above -1), sums their scores and takes the integer mean for
     * string 52. Scores of 10 and 15 with every other level unsolved give 2, 25 and 12.
     */
    public static final String getStatsText()
    {
        int solved = 0;
        int total = 0;

        for( byte i = 0; i < levelCount; ++i )
        {
            if( levelScores[i] > -1 )
            {
                ++solved;
                total += levelScores[i];
            }
        }

        int average = 0;

        if( solved > 0 )
        {
            average = total / solved;
        }

        return formatString( (short) 52, new Object[] {
                new Integer( solved ), new Integer( total ), new Integer( average )
                } );
    }

    /**
     * Builds one line per level from string 49 with the 1-based number, the score (a space and a
     * dash when unsolved, otherwise a space and the number) and the stored name.
     */
    public static final String getLevelListText()
    {
        String text = "";

        for( byte i = 0; i < levelCount; ++i )
        {
            String score = levelScores[i] == -1 ? " -" : " " + levelScores[i];
            text = text + formatString( (short) 49, new Object[] {
                    new Integer( i + 1 ), score, levelNames[i]
            } ) + "\n";
        }

        return text;
    }

    /**
     * Writes one record: totalMoves as a short, then maxLevel and the given level as bytes. It
     * adds the record on the first save and overwrites record 1 afterwards, and loadProgress reads
     * the fields in the same order.
     */
    public static final void saveProgress( byte level ) throws Exception {
        RecordStore store = RecordStore.openRecordStore( "Bloxogd", true );
        byte[] data;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream( bytes );
        output.writeShort( Block.totalMoves );
        output.writeByte( maxLevel );
        output.writeByte( level );
        data = bytes.toByteArray();

        if( store.getNumRecords() == 0 )
        {
            store.addRecord( data, 0, data.length );
        }
        else
        {
            store.setRecord( 1, data, 0, data.length );
        }

        output.close();
        bytes.close();
        store.closeRecordStore();
    }

    /**
     * Returns the saved level, or -1 when nothing has been saved. It also restores totalMoves,
     * maxLevel and savedTotal, and zeroes sessionMoves.
     */
    public static final byte loadProgress() throws Exception {
        RecordStore store = RecordStore.openRecordStore( "Bloxogd", true );
        byte level = -1;

        if( store.getNumRecords() > 0 )
        {
            byte[] data = store.getRecord( 1 );
            ByteArrayInputStream bytes = new ByteArrayInputStream( data );
            DataInputStream input = new DataInputStream( bytes );
            Block.totalMoves = input.readShort();
            maxLevel = input.readByte();
            Block.savedTotal = Block.totalMoves;
            Block.sessionMoves = 0;
            level = input.readByte();
            input.close();
            bytes.close();
        }

        store.closeRecordStore();

        return level;
    }

    /**
     * Record layout: one byte, 1 or 0, for soundEnabled, then the player name as UTF, written as
     * empty when null.
     */
    public static final void saveSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore( "Bloxogs", true );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream( bytes );
        output.writeByte( soundEnabled ? 1 : 0 );
        output.writeUTF( Block.playerName == null ? "" : Block.playerName );
        byte[] data = bytes.toByteArray();

        if( store.getNumRecords() == 0 )
        {
            store.addRecord( data, 0, data.length );
        }
        else
        {
            store.setRecord( 1, data, 0, data.length );
        }

        output.close();
        bytes.close();
        store.closeRecordStore();
    }

    /**
     * Restores soundEnabled and the player name, and fills nameChars with each character minus 33,
     * the inverse of name entry's (char)(value + 33); slots beyond the name keep their values.
     * Returns -1 whenever it does not throw.
     */
    public static final byte loadSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore( "Bloxogs", true );

        if( store.getNumRecords() > 0 )
        {
            byte[] data = store.getRecord( 1 );
            ByteArrayInputStream bytes = new ByteArrayInputStream( data );
            DataInputStream input = new DataInputStream( bytes );
            soundEnabled = input.readByte() == 1;
            Block.playerName = input.readUTF();

            if( Block.playerName != null && Block.playerName.length() > 0 )
            {
                for( byte i = 0; i < Block.playerName.length(); ++i )
                {
                    nameChars[i] = (byte) ( Block.playerName.charAt( i ) - 33 );
                }
            }

            input.close();
            bytes.close();
        }

        store.closeRecordStore();
        return -1;
    }

    /**
     * Reads config.dat, whose fields must appear in exactly this order and with these types. The
     * version read from the file is then replaced by the MIDlet-Version application property when
     * that call does not throw.
     */
    public static final void loadConfig() throws Exception {
        InputStream resource = GameCanvas.class.getResourceAsStream( "/config.dat" );
        DataInputStream stream = new DataInputStream( resource );
        frameDelayMs = stream.readShort();
        appVersion = stream.readUTF();

        try
        {
            appVersion = Game.instance.getAppProperty( "MIDlet-Version" );
        }
        catch( Exception e )
        {
        }

        lineHeight = stream.readShort();
        visibleRows = stream.readByte();
        topMargin = stream.readShort();
        bottomOffset = stream.readShort();
        fontId = stream.readByte();
        fontIdAlt = stream.readByte();
        panelX = stream.readShort();
        panelY = stream.readShort();
        panelWidth = stream.readShort();
        panelAltHeight = stream.readShort();
        panelHeight = stream.readShort();
        idleDelayMs = stream.readByte();
        busyDelayMs = stream.readByte();
        introDelayMs = stream.readShort();
        introLogoCount = stream.readByte();
        introEndStep = stream.readByte();
        // An int count, then that many int colours for the logo backgrounds.
        int colorCount = stream.readInt();
        palette = new int[colorCount];

        for( int i = 0; i < colorCount; ++i )
        {
            palette[i] = stream.readInt();
        }

        goalEffectOffsetX = stream.readShort();
        goalEffectOffsetY = stream.readShort();
        splitEffectOffsetX = stream.readShort();
        splitEffectOffsetY = stream.readShort();
        scoreX = stream.readShort();
        scoreY = stream.readShort();
        stream.close();
    }

    /**
     * Reads sound.dat: an int volume, then one byte for each entry of soundTrackMap, which must
     * already be sized.
     */
    public static final void loadSoundConfig() throws Exception {
        InputStream resource = GameCanvas.class.getResourceAsStream( "/sound.dat" );
        DataInputStream stream = new DataInputStream( resource );
        soundVolume = stream.readInt();

        for( int i = 0; i < soundTrackMap.length; ++i )
        {
            soundTrackMap[i] = stream.readByte();
        }

        stream.close();
    }

    /**
     * Runs the intro on the calling thread until gameState leaves 1. Each pass handles the current
     * introStep and then advances it, up to introEndStep. There it spins on Thread.yield until
     * handleKey moves it to introEndStep + 1.
     */
    public final void runIntro()
    {
        while( gameState == 1 )
        {
            if( introStep <= introLogoCount && introStep > 0 )
            {
                sleepMs( introDelayMs );
            }

            // Preloads the next logo. If one is missing, the remaining logos are skipped by
            // jumping to introLogoCount.
            if( introStep < introLogoCount )
            {
                logoFrameImage = ImageLoader.loadImage( "logo" + String.valueOf( introStep + 1 ) + ".png" );

                if( logoFrameImage == null )
                {
                    introStep = introLogoCount;
                }
            }

            // intro.png is tried first, with intro.jpg as the fallback.
            if( introStep == introLogoCount )
            {
                introImage = ImageLoader.loadImage( "intro.png" );

                if( introImage == null )
                {
                    introImage = ImageLoader.loadImage( "intro.jpg" );
                }

                logoFrameImage = null;
                playButtonImage = ImageLoader.loadImage( "p1.png" );
            }

            if( introStep == introLogoCount + 1 )
            {
                // Loads all game resources in order and raises the progress by 10, 10, 5, 5 and 5
                // (35 in all). An exception abandons the rest of this step while the intro carries
                // on.
                try
                {
                    initRecords( "Bloxots", (byte) 80 );
                    addProgress( 10 );
                    TileMap.loadTileInfo();
                    addProgress( 10 );
                    TileMap.loadSpriteMap();
                    addProgress( 5 );
                    TileMap.loadSecondSpriteData();
                    addProgress( 5 );
                    soundPlayer.loadPlayers( this );
                    TileMap.loadImages( this );
                    TileMap.createEntities( this );
                    buildOptionList();
                    dialogPanel = new DialogPanel();
                    dialogPanel.font = textRenderer;
                    overlayScreen = new TransitionScreen( this );
                    mainMenu = mainMenuItems;
                    gameMenu = gameMenuItems;
                    blocks[blockSlotA] = new Block( (byte) 0 );
                    blocks[blockSlotB] = new Block( (byte) 1 );
                    effects = new Effect[50];
                    activeBlock = blockSlotA;
                    otherBlock = blockSlotB;
                    addProgress( 5 );
                    // The digits image is cut into digitSlots (11) equal glyph widths.
                    digitWidth = digitsImage.getWidth() / digitSlots;
                    digitHeight = digitsImage.getHeight();
                    shadowX = MapObject.frameData( 1, 0, 2 ) >> 4;
                    shadowY = MapObject.frameData( 1, 0, 3 );
                    topBarHeight = topMargin;
                    footerY = (short) ( TextRenderer.fontHeights[0] + bottomOffset );
                    introImage.getHeight();

                    // With room for no more than five rows, the menu shows three. menuTop centres
                    // visibleRows rows in the space between topBarHeight + 2 and footerY: with
                    // screen height 208, footerY 12, topBarHeight 2, lineHeight 18 and 5 rows, it
                    // is 4 + 96 - 45 = 55.
                    if( screenHeight - footerY - 2 - topBarHeight <= 5 * lineHeight )
                    {
                        visibleRows = 3;
                    }

                    menuTop = (short) ( topBarHeight + 2 + ( ( screenHeight - footerY - ( topBarHeight + 2 ) ) >> 1 ) - ( ( lineHeight * visibleRows ) >> 1 ) );
                }
                catch( Exception ex )
                {

                }
            }
            else if( introStep == introEndStep + 1 )
            {
                // After the key at the last step: start track 0 and open the main menu. The new
                // gameState ends the loop.
                SoundPlayer.play( 0 );
                currentMenu = mainMenu;
                menuState = 0;
                gameState = 2;
            }

            if( introStep < introEndStep )
            {
                ++introStep;
            }

            Thread.yield();
        }
    }

    /**
     * Loads the saved level's board, or falls back to restartLevel when nothing is saved or
     * loading throws. It then centres the camera and opens the level selector with the main menu
     * as the back target.
     */
    public final void restoreSavedLevel()
    {
        try
        {
            currentLevel = loadProgress();

            if( currentLevel == -1 )
            {
                restartLevel();
            }
            else
            {
                TileMap.loadLevel( this, currentLevel );
            }
        }
        catch( Exception e )
        {
            restartLevel();
        }

        animPhase = 0;
        setCameraTarget( blocks[activeBlock].cellX, blocks[activeBlock].cellY );
        followCamera( blocks[activeBlock].cellX, blocks[activeBlock].cellY, MapObject.speed );
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        gameState = 2;
        menuState = 3;
        menuCursor = currentLevel;
        currentMenu = levelMenu;
        previousMenu = mainMenu;
        savedMenuState = 0;
    }

    /**
     * Stops playback and starts game theme 1. With soundTier 2 it picks at random: abs(nextInt())
     * % 100 above 50 (49 of the 100 values) plays theme 1, and the other 51 values play theme 2.
     */
    public final void playMenuMusic()
    {
        SoundPlayer.stopAll( 1 );

        if( soundTier == 2 )
        {
            if( Math.abs( random.nextInt() ) % 100 > 50 )
            {
                SoundPlayer.play( 1 );
            }
            else
            {
                SoundPlayer.play( 2 );
            }
        }
        else
        {
            SoundPlayer.play( 1 );
        }
    }

    /**
     * Reloads the board for currentLevel and resumes play with track 3 when sound is enabled, or
     * with playMenuMusic otherwise. The in-game menu becomes current for the next pause.
     */
    public final void returnToLevel()
    {
        reloadBoard();
        gameState = 0;
        levelInProgress = true;

        if( soundEnabled )
        {
            SoundPlayer.stopAll( 1 );
            SoundPlayer.play( 3 );
        }
        else
        {
            playMenuMusic();
        }

        currentMenu = gameMenu;
        menuState = 1;
    }
}
