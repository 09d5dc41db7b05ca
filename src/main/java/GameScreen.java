import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and most methods are static, so the whole game shares one set of state; the
 * constructor only stores the canvas, a Random and the screen size into those statics.
 */
public final class GameScreen {

    static private Random random;
    static private int screenWidth;
    static private int screenHeight;

    /**
     * setState sets this to 80 when play starts from anything but the hint overlay, and to 50 on
     * every other state change.
     */
    public static int frameDelay=80;

    /**
     * Player ids returned by sound.addPlayer in init, -1 until then; useAltMusic picks which of
     * the two plays in each world.
     */
    private static byte musicTrack=-1;
    private static byte musicTrackAlt=-1;

    /**
     * initHighScores seeds each of these names into the high-score table with a random score.
     */
    private static final String[] playerNames={
        "Ace","Bolt","Comet","Dash","Echo","Flint","Gale","Hawk","Iris","Jade"
    };
    private static HighScores scores;
    private static SoundPlayer sound;

    private static GraphicsHelper resources;
    private static TextMenu menu;

    /**
     * Shared map instance. Most map work goes through Level's static members; this object is
     * assigned as the viewport of the player, shot, spark, platforms and enemies.
     */
    public static Level level;
    /**
     * Shared hit buffer filled by map queries. Entry i describes one touched tile through the
     * parallel arrays left, top, right, bottom, depth, tile and layer, and the query's return
     * value says how many entries are valid. Every collision check reuses it, so its contents only
     * hold until the next query.
     */
    private static TileHits obstacles;
    /**
     * One-entry buffer for the platform marker lookups in updatePlatforms, kept apart so those
     * queries do not overwrite obstacles.
     */
    private static TileHits probe;

    /**
     * Top-left corner of the play viewport on screen. loadLevel centres it; for example, a
     * 352-wide screen with viewWidth 304 gives gameX 24.
     */
    private static int gameX;
    private static int gameY;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Layer index of the map layer named "/ba"; triggerObstacle only changes tiles on this layer.
     */
    private static int backgroundId;

    private static int score;
    /**
     * Pick-up counter shown on the HUD; addScore keeps it below 100 by turning each full hundred
     * into a life.
     */
    private static byte pickups;
    private static byte lives;
    /**
     * Hit points, 4 when full. drawHud also uses the value as the health icon's frame, so it must
     * stay within 0..4.
     */
    private static byte health;

    /**
     * Time of the last processed update; update ignores calls that come less than 80 ms after it.
     */
    private static long lastFrameTime;

    /**
     * Screen state: -1 none yet, 0 level intro card, 1 playing, 2 level bonus tally, 3 game over,
     * 4 final lives bonus, 5 ending text scroll, 6 hint overlay over the frozen game. Starting at
     * -1 lets the first setState(0) pass its same-state check.
     */
    private static int state = -1;
    /**
     * When the current state was entered. The timed screens measure their delays from it, and
     * handleKey zeroes it to end a screen early.
     */
    private static long stateStartTime;

    /**
     * setState sets this to 1. Each screen clears it on its first paint and uses it to run one-off
     * setup, such as building text or loading the level.
     */
    private static byte redrawFlag=1;

    private static String levelName;
    private static short levelWidth, levelHeight;

    /**
     * Level clock in update ticks, reset to 2500 by loadLevel. At one tick per 80 ms that is 200
     * s. The HUD shows it as timeLeft/10, and the level end pays timeLeft/10*10 points.
     */
    private static short timeLeft=2500;
    /**
     * Current world, 0..11. useAltMusic and the "/mh" map name are indexed by it, and reaching 12
     * leads to the ending.
     */
    public static byte worldIndex;

    /**
     * 0 until the intro screen has called loadLevel once after painting its card.
     */
    private static byte introDone;
    /**
     * When 1, the next loadLevel reloads the map and rebuilds platforms, enemies and the spawn
     * point. When 0, loadLevel only puts the player back at the spawn point, as after losing a
     * life.
     */
    private static byte levelLoaded;

    private static Sprite player= new Sprite();
    private static Image spriteSheet;
    /**
     * Player's top-left corner in level pixels. The frame is 22 by 24, and those two constants
     * stand for the player's size throughout.
     */
    private static int playerX, playerY;
    /**
     * Position before the current vertical or horizontal move. handleLanding and adjustObstacle
     * use it to tell which side a tile was entered from.
     */
    private static int prevPlayerX, prevPlayerY;
    /**
     * playerState: 0 standing, 1 running, 2 falling, 3 jumping, 4 on a ladder, 5 dying. facing:
     * bit 1 set means facing right.
     */
    private static byte playerState, facing;
    /**
     * Pixels per update. Horizontal speed changes in steps of 2 up to ±8; falling speed is capped
     * at 11, and a jump starts at -11.
     */
    private static int velocityX, velocityY;
    /**
     * jumpStartY measures how high a held jump has risen; fallStartY is where a fall began, used
     * for fall damage.
     */
    private static int jumpStartY, fallStartY;
    /**
     * Cleared whenever a jump starts and set after a jump taken in mid-air, so only one extra jump
     * is allowed until the next jump from the ground. While it is 1, setPlayerAnim uses the climb
     * frames for a jump.
     */
    private static byte onGround;
    /**
     * Time the dying state began; update waits 2500 ms from it before respawning.
     */
    private static long stateTimer;
    /**
     * Invulnerability countdown. tryHit ignores hits while it is nonzero, and draw decrements it
     * once per paint, blinking the player.
     */
    private static byte hitCooldown;
    /**
     * Cleared whenever the dying state starts; updatePlayer then sets it to the time-up text when
     * the clock reaches zero.
     */
    private static String message;
    /**
     * Set by update when the last life is lost; draw then switches to the game-over screen.
     */
    private static byte levelDone;
    private static Sprite shot=new Sprite();
    private static byte shotFacing;
    /**
     * 1 while the player's shot is in flight; only one shot exists at a time.
     */
    private static byte shotActive;
    private static Sprite spark=new Sprite();
    /**
     * shots is the remaining ammunition, refilled to 5 by an ammo tile. sparkTimer keeps the hand
     * spark on for a few paints after shots reaches 0.
     */
    private static byte shots, sparkTimer;
    /**
     * Moving platforms built from map markers; they stay in this list for the whole level.
     */
    private static Vector platforms=new Vector(5, 3);
    /**
     * enemies holds the enemies near the player, which are updated and drawn each frame.
     * offscreenEnemies holds the far ones, and updateVisibleEnemies moves sprites between the two
     * lists.
     */
    private static Vector enemies=new Vector(12, 3);
    private static Vector offscreenEnemies=new Vector(12, 3);
    private static Image enemyImage;

    /**
     * Player frame sequences: each array lists sheet frames played in order, with right- and
     * left-facing variants. setPlayerAnim picks one from playerState and facing.
     */
    private static final byte[] frameIdleRight={0};
    private static final byte[] frameIdleLeft={6};
    private static final byte[] frameRunRight={1, 2, 3, 4};
    private static final byte[] frameRunLeft={7, 8, 9, 10};
    private static final byte[] frameJumpRight={5};
    private static final byte[] frameJumpLeft={11};
    private static final byte[] frameClimbRight={2, 3, 4, 5, 5, 5, 5};
    private static final byte[] frameClimbLeft={8, 9, 10, 11, 11, 11, 11};
    private static final byte[] frameDeath={12, 13, 14, 15};
    private static final byte[] frameFall={16, 17};
    private static final byte[] frameSlide={1, 2, 3, 4, 5, 5, 5, 5, 6, 7, 8, 9,
        10, 11, 11, 11, 11};

    /**
     * dustFrames animates the HUD pickup icon. cheerFrames and waveFrames are tile animations
     * added where a depth 12 hurting tile is touched, chosen by the player's direction of
     * movement.
     */
    private static final byte[] dustFrames={0, 0, 1, 1, 2, 2, 3, 3};
    private static final byte[] cheerFrames={23, 23, 23, 23, 23, 23, 23, 23, 23, 22};
    private static final byte[] waveFrames={43, 43, 43, 43, 43, 43, 43, 43, 43, 22};


    /**
     * Tables indexed by enemy type 0..15: the source rectangle in the enemy image
     * (spriteOffsetX/Y, spriteWidths, spriteHeights), the last Sprite constructor argument
     * (spriteFlags) and the points for a kill (enemyPoints). A type with 0 points cannot be shot
     * or stomped, and touching it always hurts.
     */
    private static final short[] spriteOffsetX={0, 0, 68, 0, 0, 60, 0, 0, 0, 76,
        88, 108, 106, 88, 106, 0};
    private static final short[] spriteOffsetY={0, 25, 25, 49, 61, 49, 64, 92,
            117, 117, 64, 92, 77, 82, 64, 0};
    private static final short[] spriteWidths={39, 17, 22, 15, 10, 22, 22, 27, 19,
        23, 18, 19, 10, 12, 20, 0};
    private static final short[] spriteHeights={25, 24, 24, 12, 3, 15, 28, 25,
            24, 24, 18, 30, 4, 9, 13, 0};
    private static final byte[] spriteFlags={4, 4, 4, 4, 1, 4, 4, 4, 4, 1, 1, 1,
        1, 2, 2, 0};
    private static final short[] enemyPoints={100, 100, 80, 90, 0, 80, 80, 80, 100,
        0, 0, 0, 0, 0, 0, 0};
    /**
     * Walking animations per enemy type, one table per direction. Types given noFrames show a
     * single frame, and types 14 and 15 have no table.
     */
    private static final byte[] noFrames = { 0 };
    private static final byte[] walkFrames = { 2, 2, 3, 3 };
    private static final byte[] walkFramesLeft = { 0, 0, 1, 1 };
    private static final byte[][] frameTablesRight = {
        walkFrames,
        walkFrames,
        walkFrames,
        walkFrames,
        noFrames,
        walkFrames,
        walkFrames,
        walkFrames,
        walkFrames,
        noFrames,
        noFrames,
        noFrames,
        noFrames,
        noFrames,
        null,
        null };
    private static final byte[][] frameTablesLeft = {
        walkFramesLeft,
        walkFramesLeft,
        walkFramesLeft,
        walkFramesLeft,
        noFrames,
        walkFramesLeft,
        walkFramesLeft,
        walkFramesLeft,
        walkFramesLeft,
        noFrames,
        noFrames,
        noFrames,
        noFrames,
        noFrames,
        null,
        null };
    /**
     * Respawn point in level pixels, taken from marker tile 63 and moved by checkpoint tiles;
     * loadLevel puts the player here on every call.
     */
    private static short spawnX, spawnY;
    /**
     * One entry per world: 0 plays musicTrack and 1 plays musicTrackAlt, so worlds 0..5 use the
     * first tune and 6..11 the second.
     */
    private static final byte[] useAltMusic={0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
    /**
     * HUD and effect sprites, all cut from the main sheet by loadSprites; layoutHud places the
     * icons and drawHud draws the numbers beside them.
     */
    private static Sprite hudHealthIcon=new Sprite();
    private static Sprite hudHeart=new Sprite();
    private static Sprite hudPickupIcon=new Sprite();
    private static Sprite hudLivesIcon=new Sprite();
    private static Sprite hudScoreIcon=new Sprite();
    private static Sprite hudTimeIcon=new Sprite();
    private static Sprite digitSprite=new Sprite();
    /**
     * Background tile image and its index; loadBackground keeps the image while the index stays
     * the same.
     */
    private static Image stageImage;
    private static int stageIndex;
    /**
     * Easing curve in percent, 21 steps from 1 to 100. It sets the fade length for the credits and
     * gives the slide-in percentages for the title images.
     */
    private static final byte[] fadeSteps={1, 2, 3, 5, 7, 11, 16, 23, 32, 41, 51, 60,
            69, 78, 85, 90, 94, 96, 98, 99, 100};
    /**
     * Credit fader: fadeStep counts through fadeSteps.length steps, fadeDirection 0 fades in and 1
     * fades out, and fadeStart is when the last fade-in finished.
     */
    private static long fadeStart;
    private static byte fadeStep;
    private static byte fadeDirection;
    private static byte creditFlip;
    private static String creditLine1;
    private static String creditLine2;
    /**
     * Number of the credit text pair that loads next.
     */
    private static byte creditIndex;
    /**
     * Title-scene layout, worked out on its first full paint. gapY spaces the two images, the clip
     * fields describe the area below the credit lines, and scrollX/Y advance the tiled background.
     */
    private static int gapY;
    private static int creditY;
    private static int savedHeight;
    private static int fontHeight;
    private static int scrollX;
    private static int scrollY;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int tileWidth;
    private static int tileHeight;
    /**
     * Title images: jaegerImage slides down from above, then huhnImage slides in from the left.
     * The Frame fields index fadeSteps, and jaegerY and huhnX are the full slide distances.
     */
    private static Image huhnImage;
    private static Image jaegerImage;
    private static int jaegerY;
    private static int jaegerFrame;
    private static int huhnX;
    private static int huhnFrame;
    /**
     * 1 until drawScrollingScene has done its layout.
     */
    private static byte firstDraw = 1;
    private static KeyState keys;
    private static TextResources strings;

    /**
     * Key sequences compared against the end of keyHistory; in recordKey, the row index selects
     * the effect.
     */
    private static final byte[][] cheatCodes={
        {52, 50, 54, 52, 55, 56, 51, 55, 55},
        {54, 52, 51, 57, 52},
        {48, 50, 51, 48, 52, 57, 52, 53, 51, 56, 48},
        {48, 50, 49, 49, 55, 51, 48, 54, 51, 53, 48},
        {50, 55, 54, 52, 54}
    };

    /**
     * The most recent keys, oldest first. It has 11 entries, the length of the longest code.
     */
    private static byte[] keyHistory=new byte[11];
    /**
     * Set by most codes; finishGame then submits 0 instead of the score.
     */
    private static byte cheated;
    /**
     * Set by one code to stop the level clock.
     */
    private static byte clockFrozen;
    /**
     * Platform frame lookup. Row 0 is used when the map has a "/mhts1" layer and row 1 for
     * "/mhts2"; the column is the platform marker's tile index minus 100.
     */
    private static final byte[][] mhtsSlots={
            {5, 6, 7, 8, 10},
            {6, 28, 23, 2, 29}
        };
    /**
     * Motion presets that direction markers 90..97 load into a platform, using the motion bits
     * described in animateEnemy. For example, marker 92 loads 5 (horizontal, to the right) and 93
     * loads 15 (diagonal, down and to the right).
     */
    private static final byte[] enemyPicks={8, 13, 5, 15, 10, 14, 4, 12};
    /**
     * Platform the player stands on, or null. While it is set, updatePlatforms carries the player
     * and updatePlayer skips gravity.
     */
    private static Sprite ridingPlatform;
    /**
     * Highest tile top landed on in one processTriggers pass, -1 when none yet.
     */
    private static int landingTop;
    /**
     * Player position when enemy culling last ran; updateVisibleEnemies does nothing until the
     * player has moved 16 px from it.
     */
    private static int lastQueryX;
    private static int lastQueryY;
    private static MainCanvas canvas;
    /**
     * HUD number positions: hudY is the row, and hudX holds the x of the lives, pickups, score and
     * time numbers, in that order.
     */
    private static int hudY;
    private static int[] hudX=new int[4];
    /**
     * Ending scroll: introTimer is the text's vertical offset in pixels. introPhase is 0 while
     * lines scroll up and 1 once the last page is in view and moving off before a rewind.
     */
    private static int introTimer;
    private static int introPhase;
    /**
     * Keeps the ending's lives bonus from being paid twice in one game.
     */
    private static byte bonusGiven;
    /**
     * Selects the hint text "hi" followed by this number, shown in state 6.
     */
    private static int powerupType;
    /**
     * Hint text line painted last; -1 forces a full repaint of the overlay.
     */
    private static int lastHiIndex=-1;
    /**
     * Flips on every paint, so tile animations advance at half the paint rate.
     */
    private static byte blinkToggle;
    /**
     * Last time a state was entered or play resumed; drawBanner slides the soft-key label away
     * once this is 7.5 s old.
     */
    private static long lastInputTime;
    /**
     * 1 after drawBanner has painted the label, so the next sliding paint first clears its old
     * area.
     */
    private static byte wasDrawn;
    /**
     * Position in MainCanvas.colors for the colour cycling on the bonus screens and the menu
     * arrows.
     */
    private static byte colorIndex;
    /**
     * Help page shown, -1 when the menu is not open. lastMenuSel is the text line painted last,
     * menuDirty forces a rebuild, menuCanNext says a next page exists, and menuBarHeight is the
     * height of the cursor bar.
     */
    private static byte menuSelection=-1;
    private static byte lastMenuSel=-1;
    private static byte menuDirty=1;
    private static Sprite menuCursor=new Sprite();
    private static byte menuFlag;
    private static byte menuCanNext=1;
    private static int menuBarHeight;

    /**
     * Must run before init and the other entry points, which use canvas and random.
     */
    public GameScreen(MainCanvas mainCanvas, int width, int height)
    {
        canvas = mainCanvas;
        random = new Random();
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Updates the stored size; loadLevel and the state screens read these values.
     */
    public static void setScreenSize(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Adds each name with a random score, then saves the table. nextInt()%7500 lies in
     * -7499..7499, so adding 7500 gives 1..14999, and /100*100 rounds down to a multiple of 100
     * from 0 to 14900. For example, -2345 gives 5155, stored as 5100.
     */
    public static final void initHighScores()
    {
        scores = MainCanvas.scores;
        for (int i=0; i<playerNames.length; ++i) {
            scores.add(playerNames[i],
                (random.nextInt()%7500+ 7500)/100*100);
        }
        scores.save();
    }

    /**
     * Takes the shared services from MainCanvas, builds the Level and the two hit buffers, and
     * registers both tunes, reporting load progress from 70 to 100. Must run after the constructor
     * and before startLevel.
     */
    public static void init()
    {
        scores = MainCanvas.scores;
        sound = MainCanvas.music;
        strings = MainCanvas.language;
        keys = MainCanvas.keys;
        resources = MainCanvas.utils;
        menu = MainCanvas.textMenu;

        canvas.setLoadProgress(70, "[init Engine]");
        level = new Level(8, 8);
        canvas.setLoadProgress(75, null);
        obstacles = new TileHits(10);
        probe = new TileHits(1);

        // load music
        canvas.setLoadProgress(80, "[loading Music]");
        musicTrack = (byte)sound.addPlayer("/s1.mid");
        musicTrackAlt = (byte)sound.addPlayer("/s2.mid");

        canvas.setLoadProgress(95, "[loading Graphics]");
        gcAndPause();
        canvas.setLoadProgress(100, "");
    }

    /**
     * Requests a garbage collection and sleeps 50 ms, ignoring any interruption. Called around
     * large image and map loads and after sprites are dropped.
     */
    private static final void gcAndPause() {
        System.gc();
        try {
            Thread.sleep(50L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Always takes element 0, so each removal never shifts items still to be visited; each sprite
     * is reset before it is dropped.
     */
    private static final void clearPlatforms() {
        int count=platforms.size();
        for (int i = 0; i < count; ++i) {
            ((Sprite)platforms.elementAt(0)).reset();
            platforms.removeElementAt(0);
        }
    }

    /**
     * Empties both enemy lists the same way, so a new level starts with no enemies left parked
     * offscreen.
     */
    private static final void clearEnemies() {
        int count = enemies.size();
        for (int i = 0; i < count; ++i) {
            ((Sprite)enemies.elementAt(0)).reset();
            enemies.removeElementAt(0);
        }
        int offscreenCount = offscreenEnemies.size();
        for (int i = 0; i < offscreenCount; ++i) {
            ((Sprite)offscreenEnemies.elementAt(0)).reset();
            offscreenEnemies.removeElementAt(0);
        }
        gcAndPause();
    }

    /**
     * Returns at once if this index is already loaded. Otherwise it drops the old image and
     * collects before loading the new one. Index n loads "/back" followed by n, so worlds 0..5 use
     * "/back0" and 6..11 use "/back1".
     */
    private static final void loadBackground(int index) {
        if (stageImage != null) {
            if (index == stageIndex) {
                return;
            }
            stageImage = null;
            gcAndPause();
        }
        stageIndex = index;
        stageImage = resources.loadImage("/back" + index);
    }

    /**
     * Prepares the level for play; called from the intro screen. With levelLoaded 1 it loads the
     * map, turns marker tiles into platforms, enemies and the spawn point, and removes those
     * markers; otherwise it keeps the map as it is. Either way it resets the clock, puts the
     * player at the spawn point, sizes and centres the viewport, lays out the HUD and picks the
     * background.
     */
    private static final void loadLevel() {
        gcAndPause();
        // Runs on every call, so losing a life also restores the full clock.
        timeLeft = 2500;
        if (enemyImage == null) {
            enemyImage = resources.loadImage("/emy.png");
        }
        ridingPlatform = null;
        if (levelLoaded == 1) {
            clearPlatforms();
            if (levelName != null) {
                Level.unloadMap(levelName);
            }
            gcAndPause();
            // worldIndex 0 gives "/mh1" and 11 gives "/mh12".
            levelName = "/mh" + (worldIndex + 1);
            spawnX = 0;
            spawnY = 0;
            level.loadMap(levelName);
            clearEnemies();
            // Only tiles with a negative layer are markers. Index 100 and up makes a platform
            // (index-100 picks its frame), 64..89 makes an enemy of type index-64, and 63 sets the
            // spawn point; other markers stay in the map. Each marker that is used is then
            // removed.
            for (int i = 0; i < Level.tileCount; ++i) {
                if (Level.tileLayer[i] >= 0) continue;
                if (Level.tileIndex[i] >= 100) {
                    addPlatform(Level.tileIndex[i] - 100, Level.tileX[i],
                        Level.tileY[i]);
                } else if (Level.tileIndex[i] >= 64 && Level.tileIndex[i] < 90) {
                    addEnemy(Level.tileIndex[i] - 64, Level.tileX[i], Level.tileY[i]);
                } else {
                    int type=Level.tileIndex[i];
                    if (type==63) {
                        spawnX = (short)Level.tileX[i];
                        spawnY = (short)Level.tileY[i];
                    } else {
                        continue;
                    }
                }
                Level.removeTile(Level.tileX[i],Level.tileY[i]);
            }
            levelLoaded = 0;
        }
        backgroundId = Level.layerIndexOf("/ba");
        Level.activateMap(levelName);
        levelWidth = (short)Level.getPixelWidth();
        levelHeight = (short)Level.getPixelHeight();
        playerX = spawnX;
        playerY = spawnY;
        playerState = 0;
        facing = 1;
        velocityX = 1;
        velocityY = 0;
        // The viewport is the screen, capped at 304 px wide and at the level height, and centred
        // on screen. For example, a 240x320 screen with a 200 px tall level gives a 240x200 view
        // at gameY 60.
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        if (viewHeight > levelHeight) {
            viewHeight = levelHeight;
        }
        if (viewWidth > 304) {
            viewWidth = 304;
        }
        gameX = (screenWidth - viewWidth) / 2;
        gameY = (screenHeight - viewHeight) / 2;
        Level.setViewport(gameX, gameY, viewWidth, viewHeight);
        loadSprites();
        setPlayerAnim(facing);
        player.setPosition(playerX, playerY);
        layoutHud();
        shotActive = 0;
        // Clears held keys so input from the intro screen does not move the player on the first
        // frame.
        KeyState.keyState = 0;
        loadBackground(worldIndex / 6);
        Level.setBackground(stageImage, 5, 5);
        // Gives 30 paints of invulnerability after each spawn.
        hitCooldown = 30;
        gcAndPause();
    }

    /**
     * Starts a new game: resets score and counters, sets lives to 5 and health to 4, marks the map
     * for reload and enters the intro screen. worldIndex is left as it is, so the game begins in
     * whichever world it holds. state is set to -1 first so that setState(0) always takes effect.
     */
    public static final void startLevel(int unused) {
        firstDraw = 1;
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        score = 0;
        pickups = 0;
        lives = 5;
        health = 4;
        levelLoaded = 1;
        shots = 0;
        bonusGiven = 0;
        cheated = 0;
        clockFrozen = 0;
        playerX = 0;
        playerY = 0;
        state = -1;
        setState(0);
        gcAndPause();
        KeyState.keyState = 0;
        clearEnemies();
    }

    public static final void stopMusic() {
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Restarts the world's tune if in the play or hint state, reactivates the map and viewport,
     * recentres the scroll on the player and drops held keys. In the ending state it sets
     * redrawFlag, so the ending text is rebuilt and starts again from the bottom.
     */
    public static final void resumeAfterPause() {
        if (state == 1 || state == 6) {
            byte track;
            if (useAltMusic[worldIndex] == 0) {
                track = musicTrack;
            } else {
                track = musicTrackAlt;
            }
            sound.play(track, 0);
        }
        Level.activateMap(levelName);
        Level.setViewport(gameX, gameY, viewWidth, viewHeight);
        Level.setScrollX(playerX + 22 - viewWidth / 2);
        Level.setScrollY(playerY - (viewHeight - 24)/2);
        setPlayerAnim(facing);
        KeyState.keyState = 0;
        if (state == 5) {
            redrawFlag = 1;
        }
        lastInputTime = System.currentTimeMillis();
    }

    /**
     * Each call advances one fade step for the current pair of credit lines: fade in, hold, fade
     * out, then load the next pair. While fading in, brightness is 255*step/21 (step 7 gives 85);
     * while fading out it is 255 minus that. After a fade-in the lines hold until 2500 ms past
     * fadeStart. After a fade-out, fadeStart is already old, so the next call flips back to fading
     * in and clears creditLine1, which loads the next pair.
     */
    private static final void drawCredits(Graphics g, boolean fullRedraw,long now) {
        int brightness = 255;
        if (fullRedraw) {
            fontHeight = g.getFont().getHeight();
        }
        // With all steps done, only a full redraw repaints the lines, at full brightness, while
        // they hold.
        if (fadeStep >= fadeSteps.length) {
            if (fadeStart + 2500L < now) {
                creditFlip = (byte)(creditFlip ^ 1);
                fadeDirection = (byte)(fadeDirection ^ 1);
                fadeStep = 0;
                if (fadeDirection == 0) {
                    creditFlip = (byte)(creditFlip ^ 1);
                    creditLine1 = null;
                } else if ((creditIndex&1) == 0) {
                    creditFlip = (byte)(creditFlip ^ 1);
                }
            }
            if (!fullRedraw) {
                return;
            }
        } else {
            if (fadeDirection == 0) {
                brightness = (255 * fadeStep) / fadeSteps.length;
            } else {
                brightness = 255 - (255 * fadeStep) / fadeSteps.length;
            }
            if (++fadeStep >= fadeSteps.length && fadeDirection == 0) {
                fadeStart = now;
            }
        }
        // Loads pair number creditIndex from the keys "cm1" and "cm2" plus the index, then
        // advances the index, wrapping to 0 when no "cm1" text exists for the next one. Brightness
        // 0 makes this call blank the strip instead of drawing text.
        if (creditLine1 == null) {
            brightness = 0;
            creditLine1 = TextResources.text("cm1" + creditIndex);
            creditLine2 = TextResources.text("cm2" + creditIndex);
            if (!TextResources.hasText("cm1" + ++creditIndex)) {
                creditIndex = 0;
            }
        }
        // Black-fills the two text rows so a faded-out pair leaves nothing behind.
        if (brightness == 0) {
            g.setColor(0);
            g.fillRect(0, creditY, MainCanvas.screenWidth, (fontHeight * 2) + 1);
        }
        if (brightness != 0) {
            Font font;
            g.setColor(brightness, brightness, brightness);
            font = g.getFont();
            // The lines are centred horizontally; the last argument to drawTextShadow is the
            // brightness capped at 96.
            GraphicsHelper.drawTextShadow(g, creditLine1, (MainCanvas.screenWidth - font.stringWidth(creditLine1))/2, creditY+1, brightness>96?96:brightness);
            GraphicsHelper.drawTextShadow(g, creditLine2, (MainCanvas.screenWidth - font.stringWidth(creditLine2))/2, creditY + fontHeight, brightness>96?96:brightness);
        }
    }

    /**
     * Paints the title scene: credits fading at the top, a tiled background below them that drifts
     * one pixel per axis per call, and two images that slide into place. The first full redraw
     * does the layout once, and later calls reuse it. Returns the height passed on that first
     * call.
     */
    public static final int drawScrollingScene(Graphics g, boolean fullRedraw, int height) {
        int startX;
        int tileX;
        int tileY;
        if (fullRedraw && firstDraw == 1) {
            firstDraw = 0;
            fontHeight = g.getFont().getHeight();
            savedHeight = height;

            clipX = 0;
            clipWidth = MainCanvas.screenWidth;
            // The area under the two credit text rows; clipY is two font heights.
            clipHeight = height - (clipY = (fontHeight*2));
            if (stageImage == null) {
                loadBackground(0);
            }
            if (stageImage != null) {
                tileWidth = stageImage.getWidth();
                tileHeight = stageImage.getHeight();
            }
            if (huhnImage == null) {
                huhnImage = resources.loadImage("/huhn.png");
            }
            if (jaegerImage == null) {
                jaegerImage = resources.loadImage("/jaeger.png");
                if (jaegerImage != null) {
                    jaegerY = -jaegerImage.getHeight();
                }
            }
            // Splits the spare height into thirds around the two images; for example, clipHeight
            // 260 with images 100 and 60 high gives gapY 33. If the images do not fit, gapY stays
            // 0.
            if (huhnImage != null && jaegerImage != null) {
                if (jaegerImage.getHeight() + huhnImage.getHeight() < clipHeight) {
                    gapY = (clipHeight - jaegerImage.getHeight() - huhnImage.getHeight())/3;
                }
            }

            // Slide distance for the top image is its own height plus the gap, so at 1% it starts
            // almost fully above the area.
            if (jaegerImage != null) {
                jaegerY = jaegerImage.getHeight() + gapY;
                jaegerFrame = 0;
            }
            if (huhnImage != null) {
                // Slide distance for the bottom image runs from fully off the left edge to
                // centred.
                huhnX = huhnImage.getWidth() + (screenWidth - huhnImage.getWidth())/2;
                huhnFrame = 0;
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawCredits(g, fullRedraw, System.currentTimeMillis());

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (stageImage != null) {
            // The offsets wrap modulo the tile size, so the tiles cover the area at any scroll
            // position; one pixel per call on each axis gives the diagonal drift.
            tileX = -(scrollX++ % tileWidth);
            tileY = -(scrollY++ % tileHeight);
            for (startX = tileX; tileY < clipHeight; tileY += tileHeight) {
                for (int x = startX; x < clipWidth; x += tileWidth) {
                    GraphicsHelper.drawImage(g, stageImage, clipX + x, tileY + clipY, 0);
                }
            }
        }
        if (jaegerImage != null) {
            // While a screen transition runs, the top image is held back unless its slide is
            // complete; each paint that shows it moves it one step along fadeSteps.
            if (!MainCanvas.transitioning || jaegerFrame == fadeSteps.length - 1) {
                if (jaegerFrame < fadeSteps.length - 1) {
                    ++jaegerFrame;
                }
                // y = gapY+clipY - (jaegerY - jaegerY*p/100) for percent p. With jaegerY 133, step
                // 1 (p 2) draws it 131 px above its rest position, and step 20 (p 100) draws it at
                // rest.
                GraphicsHelper.drawImage(g, jaegerImage, 0, gapY+clipY - (jaegerY - (jaegerY * fadeSteps[jaegerFrame]) / 100), 1);
            }
        }
        if (huhnImage != null) {
            // The bottom image starts sliding only after the top one has finished, using the same
            // curve horizontally.
            if (jaegerFrame == fadeSteps.length - 1) {
                if (huhnFrame < fadeSteps.length - 1) {
                    ++huhnFrame;
                }
                GraphicsHelper.drawImage(g, huhnImage, (MainCanvas.screenWidth - huhnImage.getWidth()) / 2 - ((huhnX - (huhnX*fadeSteps[huhnFrame])/100)), clipHeight - huhnImage.getHeight() - gapY + clipY, 0);
            }
        }
        return savedHeight;
    }

    /**
     * Launches the single shot 12 px below the player's top: from x+14 when facing right and from
     * x when facing left. Frame 0 is used facing right and frame 1 facing left.
     */
    private static final void fireShot() {
        shotActive = 1;
        shot.setFrame(facing ^ 1);
        shotFacing = facing;
        Sprite projectile; int startX;
        if ((facing&1) != 0) {
            projectile = shot;
            startX = player.baseX+22-8;
        } else {
            projectile = shot;
            startX = player.baseX;
        }
        projectile.setPosition(startX, player.baseY+12);
        // Firing uses up one of the shots. When they run out, sparkTimer starts a
        // 7-frame countdown for the hand spark.
        if (--shots <= 0) {
            sparkTimer = 7;
        }
    }

    // keeps the last keys pressed and checks them against the cheat codes
    private static final void recordKey(int key) {
        int i;
        // Shifts the history left by one so the newest key lands in the last slot.
        for (i = 0; i < keyHistory.length - 1; ++i) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[i] = (byte)key;
        // Each code is compared with as many of the latest history entries as the code is long; a
        // 5-key code is checked against slots 6..10.
        for (int code = 0; code < cheatCodes.length; ++code) {
            int matched;
            for (matched = 0; matched < cheatCodes[code].length && cheatCodes[code][matched] == keyHistory[keyHistory.length - cheatCodes[code].length + matched]; ++matched) {
            }
            if (matched == cheatCodes[code].length) {
                // Every code except index 4 sets cheated, which makes finishGame submit a score
                // of 0.
                if (code != 4) {
                    cheated = 1;
                }

                if (code == 0) {
                    continue;
                }
                // Code 1 ends the level with the bonus screen, code 2 gives 99 lives and stops the
                // clock, and code 3 sets pickups to 99, so the next pick-up gives a life.
                if (code == 1) {
                    setState(2);
                    continue;
                }

                if (code == 2) {
                    lives = 99;
                    clockFrozen = 1;
                    continue;
                }

                if (code != 3) {
                   continue;
                }
                pickups = 99;
            }
        }
    }

    /**
     * Handles one key press. Outside play it scrolls the hint overlay or ends the timed screens
     * early. In play it records the key for the codes, fires, steps off ladders, turns or starts
     * running, and jumps. Held movement is read from KeyState.keyState in updatePlayer instead.
     */
    public static final void handleKey(int key) {
        if (state != 1) {
            if (state == 6) {
                if (KeyState.isUp(key)) {
                    menu.scroll(-1);
                    return;
                }

                if (KeyState.isDown(key)) {
                    menu.scroll(1);
                    return;
                }

                if (KeyState.isLeft(key)) {
                    menu.pageUp();
                    return;
                }

                if (KeyState.isRight(key)) {
                    menu.pageDown();
                    return;
                }

                // Any other key closes the hint, but only once it has been shown for 1 s.
                // setState(1) coming from state 6 does not restart the music.
                if (stateStartTime + 1000L < System.currentTimeMillis()) {
                    lastHiIndex = -1;
                    menu.clear();
                    setState(1);
                }

                return;
            }

            // Zeroing stateStartTime ends the current timed screen at its next paint: the intro
            // and game-over delays count as elapsed, the bonus tallies finish, and the ending sees
            // 0 and finishes the game. In the ending this needs the fire key and 3 s on screen; on
            // the other screens any key does it.
            if (state != 5 || stateStartTime + 3000L < System.currentTimeMillis() && KeyState.isFire(key)) {
                stateStartTime = 0L;
            }

            return;
        }

        // While the player is dying, a key press zeroes stateTimer, so update respawns as soon as
        // the body has fallen out of the level instead of waiting the full 2.5 s.
        if (playerState == 5) {
            stateTimer = 0L;
            return;
        }

        recordKey(key);
        // Fires only with ammunition left and no shot in flight, and not while dying or on a
        // ladder.
        if (KeyState.isFire(key) && shotActive == 0 && shots > 0 && playerState != 5 && playerState != 4) {
            fireShot();
        }

        // On a ladder, sideways keys step 19 px off it. NUM1/NUM3, or left/right with the up bit
        // held, jump off; plain left or right drops off. The horizontal collision handling pushes
        // back a side step into a wall.
        if (playerState == 4) {
            int oldX = playerX;
            if (key == Canvas.KEY_NUM1 || KeyState.isLeft(key) && (KeyState.keyState & 1) != 0) {
                playerX -= 19;
                setPlayerState((byte)3, (byte)0);
            } else if (key == Canvas.KEY_NUM3 || KeyState.isRight(key) && (KeyState.keyState & 1) != 0) {
                playerX += 19;
                setPlayerState((byte)3, (byte)1);
            } else if (KeyState.isLeft(key)) {
                playerX -= 19;
                setPlayerState((byte)2, (byte)0);
                onGround = 0;
            } else if (KeyState.isRight(key)) {
                playerX += 19;
                setPlayerState((byte)2, (byte)1);
                onGround = 0;
            }

            if (oldX != playerX) {
                player.baseX = (short)playerX;
                int hits;
                if ((hits = player.collideWithMap(obstacles, 20, 63)) != 0) {
                    processTriggers(hits, (byte)1, (byte)1);
                }
            }

            return;
        }

        // Left or right starts running from standing; in any other state it only turns the player.
        if (KeyState.isLeft(key) || key == Canvas.KEY_NUM1) {
            if (playerState == 0) {
                setPlayerState((byte)1, (byte)0);
            } else {
                setPlayerAnim((byte)0);
            }
        } else if (KeyState.isRight(key) || key == Canvas.KEY_NUM3) {
            if (playerState == 0) {
                setPlayerState((byte)1, (byte)1);
            } else {
                setPlayerAnim((byte)1);
            }
        }

        // The jump keys are up, NUM1 and NUM3. Standing or running, this jumps; already jumping or
        // falling, it jumps once more if onGround is still 0.
        if (!KeyState.isUp(key) && key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM3) {
            return;
        }
        if (playerState != 1 && playerState != 0) {
            if ((playerState == 3 || playerState == 2) && onGround == 0) {
                setPlayerState((byte)3, facing);
                onGround = 1;
            }
        } else {
            setPlayerState((byte)3, facing);
        }

    }

    /**
     * Switches the player state and runs its entry effects: falling records fallStartY, jumping
     * records jumpStartY and starts upward at 11 px per update, and climbing stops all movement.
     * Asking for the current state does nothing, so entry effects run only on a real change.
     */
    private static final void setPlayerState(byte newState, byte newFacing) {
        if (newState == playerState) {
            return;
        }
        int fallDistance;
        if (newState == 2) {
            fallStartY = playerY;
        } else if (newState == 3) {
            jumpStartY = playerY;
            onGround = 0;
            velocityY = -11;
            ridingPlatform = null;
        } else if (newState == 4) {
            ridingPlatform = null;
            velocityY = 0;
            velocityX = 0;
        }

        // falling too far hurts on landing
        if (playerState == 2 && (newState == 1 || newState == 0)) {
            // Damage is 1 for every started 10 units above 20, where a unit is 8 px. A 250 px fall
            // gives 31 units and (31-20)/10+1 = 2 damage; falls under 168 px cost nothing. If the
            // hit is fatal, tryHit has already switched to dying, so the landing state is not
            // applied.
            fallDistance = (playerY - fallStartY) / 8;
            if (fallDistance > 20 && tryHit((fallDistance - 20)/10 + 1, null, (byte)1) == 1) {
                return;
            }
        }

        playerState = newState;
        // Dying bounces the player up at 22 px per update with the fall frames and stops the
        // music; update then drops the body through the level.
        if (newState == 5) {
            player.setSequence(frameFall);
            velocityY = -22;
            message = null;
            levelDone = 0;
            sound.stop();
            stateTimer = System.currentTimeMillis();
        } else {
            setPlayerAnim(newFacing);
        }

        player.setFrame(0);
    }

    /**
     * Stores the new facing and picks the animation for playerState and the facing bit. A jump
     * uses the climb frames while onGround is 1, and state 5 keeps the sequence set when dying
     * began.
     */
    private static final void setPlayerAnim(byte newFacing) {
        facing = newFacing;
        Sprite target;
        byte[] frames;
        switch (playerState) {
            case 0:
                if ((facing&1) != 0) {
                    target = player;
                    frames = frameIdleRight;
                } else {
                    target = player;
                    frames = frameIdleLeft;
                }
                break;
            case 1:
                if ((facing&1) != 0) {
                    target = player;
                    frames = frameRunRight;
                } else {
                    target = player;
                    frames = frameRunLeft;
                }
                break;
            case 2:
                if ((facing&1) != 0) {
                    target = player;
                    frames = frameJumpRight;
                } else {
                    target = player;
                    frames = frameJumpLeft;
                }
                break;
            case 3:
                if (onGround == 1) {
                    if ((facing&1) != 0) {
                        target = player;
                        frames = frameClimbRight;
                        break;
                    } else {
                        target = player;
                        frames = frameClimbLeft;
                        break;
                    }
                }

                if ((facing&1) != 0) {
                    target = player;
                    frames = frameJumpRight;
                } else {
                    target = player;
                    frames = frameJumpLeft;
                }
                break;
            case 4:
                target = player;
                frames = frameDeath;
                break;
            default:
                return;
        }
        target.setSequence(frames);
    }

    /**
     * Creates a moving platform from a map marker, cut from the first tileset layer found,
     * "/mhts1" or else "/mhts2"; with neither layer, no platform is made. Type 15 marks platforms,
     * and motion 0 keeps one still until a direction marker sets bits.
     */
    private static final void addPlatform(int slot, int x, int y) {
        int table = 0;
        int tileset;
        if ((tileset = Level.layerIndexOf("/mhts1")) < 0) {
            ++table;
            if ((tileset = Level.layerIndexOf("/mhts2")) < 0) {
                return;
            }
        }

        byte frame = mhtsSlots[table][slot];
        Sprite platform;
        (platform = new Sprite(Level.layers[tileset].image, Level.layers[tileset].sourceX[frame], Level.layers[tileset].sourceY[frame], Level.layers[tileset].width[frame], Level.layers[tileset].height[frame], 1)).type = 15;
        platform.motion = 0;
        platform.viewport = level;
        platform.setPosition(x, y);
        platforms.addElement(platform);
    }

    /**
     * Creates an enemy of the given type at (x, y) and keeps that spot in xPos/yPos as the home
     * chasers return to. Types 9..11 get status bit 4. Contact and shot checks require status 0,
     * so these types can neither be hit nor hurt the player by touch, and act only through what
     * they spawn. Returns the sprite so spawnChild can adjust it.
     */
    private static final Sprite addEnemy(int type, int x, int y) {
        Sprite enemy;
        (enemy = new Sprite(enemyImage, spriteOffsetX[type], spriteOffsetY[type], spriteWidths[type], spriteHeights[type], spriteFlags[type])).type = type;
        enemy.motion = 0;
        enemy.status = 0;
        enemy.timestamp = 0L;
        enemy.xPos = x;
        enemy.yPos = y;
        if (type >= 9 && type <= 11) {
           enemy.status |= 4;
        }

        enemy.setSequence(frameTablesRight[type]);
        enemy.viewport = level;
        enemy.setPosition(x, y);
        enemies.addElement(enemy);
        return enemy;
    }

    /**
     * Loads the main sheet once and cuts the player, HUD, shot and spark sprites from it; later
     * calls return at once, so layoutMenu can call it freely. The player's hit box is 16x22, inset
     * 3 px from the left and 2 px from the top of its 22x24 frame.
     */
    private static final void loadSprites() {
        if (spriteSheet != null) {
            return;
        }
        spriteSheet = resources.loadImage("/g0.png");
        player.init(spriteSheet, 0, 11, 22, 24, 18);
        player.setBounds(3, 2, 16, 22);
        player.viewport = level;
        hudPickupIcon.init(spriteSheet, 24, 0, 11, 11, 4);
        hudPickupIcon.setSequence(dustFrames);
        hudLivesIcon.init(spriteSheet, 0, 0, 11, 11, 1);
        hudScoreIcon.init(spriteSheet, 68, 0, 13, 11, 1);
        hudTimeIcon.init(spriteSheet, 11, 0, 13, 11, 1);
        digitSprite.init(spriteSheet, 81, 0, 6, 7, 10);
        shot.init(spriteSheet, 81, 7, 7, 3, 2);
        shot.viewport = level;
        spark.init(spriteSheet, 88, 59, 8, 24, 2);
        spark.viewport = level;
        hudHeart.init(spriteSheet, 141, 0, 8, 11, 1);
        hudHealthIcon.init(spriteSheet, 104, 59, 9, 9, 5);
    }

    /**
     * Runs from draw before enemies are painted, so a shot enemy starts blinking out in the same
     * paint; markDying also awards its points.
     */
    private static final void checkShotHits() {
        int count = enemies.size();
        Sprite enemy;
        for (int i = 0; i < count; ++i) {
            // The shot only hits living, scoring enemies other than type 1, and stops at the first
            // hit only through shotActive.
            if ((enemy = (Sprite)enemies.elementAt(i)).type != 1 && enemyPoints[enemy.type] != 0 && enemy.status == 0 && shot.intersects(enemy)) {
               shotActive = 0;
               markDying(enemy, (byte)2);
            }
        }
    }

    /**
     * Moves the shot 15 px per update in the direction it was fired. The shot ends once isVisible
     * reports false or it touches a solid tile (tiles 20..63).
     */
    private static final void moveShot() {
        Sprite projectile; int newX;
        if ((shotFacing&1) != 0) {
            projectile = shot;
            newX = projectile.baseX + 15;
        } else {
            projectile = shot;
            newX = projectile.baseX - 15;
        }

        projectile.baseX = (short)newX;
        if (!shot.isVisible() || shot.collideWithMap(null, 20, 63) != 0) {
            shotActive = 0;
        }
    }

    /**
     * Turns an enemy around: undoes step pixels of its last horizontal move, picks the animation
     * table for the new direction and flips the direction bit. Step 3 undoes a walk into a wall;
     * step 0 only turns at an edge.
     */
    private static final void animateEnemy(Sprite enemy, int step) {
        Sprite target; byte[][] tables;
        // motion bit 1 means facing or moving right, bit 2 moving down, bit 4 moving
        // horizontally, bit 8 moving vertically and bit 16 firing.
        if ((enemy.motion&1) != 0) {
            enemy.baseX -= step;
            target = enemy;
            tables = frameTablesRight;
        } else {
            enemy.baseX += step;
            target = enemy;
            tables = frameTablesLeft;
        }

        target.setSequence(tables[enemy.type]);
        enemy.motion ^= 1;
    }

    /**
     * Returns 1 when both the horizontal and the vertical distance between the top-left corners
     * are below range; range 88 with dx 50 and dy 90 gives 0.
     */
    private static final byte isNear(Sprite sprite, int range) {
        return (byte)(Math.abs(sprite.baseX - player.baseX) < range && Math.abs(sprite.baseY - player.baseY) < range? 1 : 0);
    }

    /**
     * Moves each platform within 200 px of the player by 4 px per update along the axes its motion
     * bits enable, reversing an axis at the level edge or a solid tile. It then applies direction
     * markers and carries or catches the player. Platforms farther away stay where they are.
     */
    private static final void updatePlatforms() {
        int count = platforms.size();
        for (int i = 0; i < count; ++i) {
            int dx = 0;
            int dy = 0;
            Sprite platform; short old;
            if ((platform = (Sprite)platforms.elementAt(i)) == null) {
                return;
            }

            if (isNear(platform, 200) != 0) {
                // The vertical step comes first: bit 2 picks down, and a blocked step is undone
                // and its direction reversed.
                if ((platform.motion&8) != 0) {
                    old = platform.baseY;
                    dy = ((platform.motion&2) != 0)?4:-4;
                    platform.baseY += dy;
                    if (platform.baseY < 0 || platform.baseY + platform.frameHeight > levelHeight || platform.collideWithMap(null, 20, 63) > 0) {
                        dy = 0;
                        platform.baseY = old;
                        platform.motion ^= 2;
                    }
                }

                if ((platform.motion&4) != 0) {
                    old = platform.baseX;
                    dx = ((platform.motion&1) != 0)?4:-4;
                    platform.baseX += dx;
                    if (platform.baseX < 0 || platform.baseX + platform.frameWidth > levelWidth || platform.collideWithMap(null, 20, 63) > 0) {
                        dx = 0;
                        platform.baseX = old;
                        platform.motion ^= 1;
                    }
                }

                // direction markers in the map steer the platform
                if (platform.collideWithMap(probe, 90, 99) != 0) {
                    // status counts the frames spent on a direction marker, so a marker only
                    // acts on the first frame of contact. Marker 8 flips horizontal direction, 9
                    // flips vertical direction, and the others load a preset from enemyPicks.
                    if (platform.status == 0) {
                        int marker;
                        if ((marker = probe.depth[0] - 90) == 8) {
                            platform.motion = platform.motion ^ 1;
                        } else if (marker == 9) {
                            platform.motion = platform.motion ^ 2;
                        } else {
                            platform.motion = enemyPicks[marker];
                        }
                    }

                    platform.status = platform.status + 1;
                } else {
                    platform.status = 0;
                }

                if (ridingPlatform == null) {
                    // Catches a player who is not jumping or climbing, overlaps the platform and
                    // has their top more than 8 px above it, as when coming down onto it. The
                    // player is placed 23 px above the platform, so the feet overlap it by one
                    // pixel.
                    if (playerState != 3 && playerState != 4 && isNear(platform, 88) == 1 && platform.intersects(player) && playerY + 8 < platform.baseY) {
                        setPlayerState((byte)0, facing);
                        ridingPlatform = platform;
                        playerY = platform.baseY - 24 + 1;
                        velocityX = 0;
                        velocityY = 0;
                    }
                } else if (platform == ridingPlatform) {
                    // The rider moves by the platform's step this update and drops off once fully
                    // past either end.
                    playerX += dx;
                    playerY += dy;
                    if (playerX > platform.baseX + platform.frameWidth || playerX + 22 < platform.baseX) {
                        ridingPlatform = null;
                    }
                }
            }
        }
    }

    /**
     * Moves a flying enemy 3 px per update along its enabled axis. A blocked vertical move
     * switches it to horizontal; a blocked horizontal move switches it to vertical and reverses
     * the up/down bit.
     */
    private static final void updateEnemy(Sprite enemy) {
        if ((enemy.motion&8) != 0) {
            short oldY = enemy.baseY;
            Sprite target;
            int newY;
            if ((enemy.motion&2) != 0) {
                target = enemy;
                newY = enemy.baseY + 3;
            } else {
                target = enemy;
                newY = enemy.baseY - 3;
            }

            target.baseY = (short)newY;
            if (enemy.baseY < 0 || enemy.baseY + enemy.frameHeight > levelHeight || enemy.collideWithMap(null, 20, 63) > 0) {
                enemy.baseY = oldY;
                enemy.motion |= 4;
                enemy.motion &= ~8;
            }
        }

        if ((enemy.motion&4) != 0) {
            short oldX = enemy.baseX;
            Sprite target; byte[][] tables;
            if ((enemy.motion&1) != 0) {
                enemy.baseX += 3;
                if (enemy.sequence != frameTablesLeft[enemy.type]) {
                    target = enemy;
                    tables = frameTablesLeft;
                    target.setSequence(tables[enemy.type]);
                }
            } else {
                enemy.baseX -= 3;
                if (enemy.sequence != frameTablesRight[enemy.type]) {
                    target = enemy;
                    tables = frameTablesRight;
                    target.setSequence(tables[enemy.type]);
                }
            }

            if (enemy.baseX < 0 || enemy.baseX + enemy.frameWidth > levelWidth || enemy.collideWithMap(null, 20, 63) > 0) {
                enemy.baseX = oldX;
                enemy.motion &= ~4;
                enemy.motion |= 8;
                enemy.motion ^= 2;
            }

        }
    }

    private static final void steerTowards(Sprite enemy, int targetX, int targetY, int chasing) {
        // While idle, after a hit (flag 8) or while retreating (flag 16), the direction is re-aimed
        // only every 40 frames. While chasing, it is re-aimed every frame.
        if (chasing == 0 || (enemy.status&24) != 0) {
            if ((enemy.timestamp -= 1L) >= 0L) {
                return;
            }

            enemy.status &= ~16;
            enemy.timestamp = 40L;
        }

        // Sets both axis bits, then the direction bits toward the target: an enemy at (50, 80)
        // aiming at (120, 40) gets 12|1 = 13, meaning right and up.
        enemy.motion = 12;
        if (enemy.baseX < targetX) {
            enemy.motion |= 1;
        }

        if (enemy.baseY < targetY) {
            enemy.motion |= 2;
        }

        // A hit enemy retreats: it reverses both axes for 20 frames.
        if ((enemy.status&8) != 0) {
            enemy.status ^= 24;
            enemy.motion ^= 3;
            enemy.timestamp = 20L;
        }

    }

    /**
     * Returns 1 when three things hold: the enemy's vertical centre lies within the player's
     * height; the enemy faces the player (direction bit set with the player to the right, or clear
     * with the player to the left); and no solid tile lies in a 3 px tall strip between their left
     * edges.
     */
    private static final byte canSeePlayer(Sprite enemy) {
        int centerY;
        if ((centerY = enemy.baseY + enemy.frameHeight / 2) >= player.baseY && centerY <= player.baseY + player.frameHeight) {
            int dx;
            if ((dx = enemy.baseX - player.baseX) <= 0 || (enemy.motion&1) == 0) {
                if (dx >= 0 || (enemy.motion&1) != 0) {
                    short startX; short startY; int distance;
                    if (dx > 0) {
                        startX = player.baseX;
                        startY = enemy.baseY;
                        distance = dx;
                    } else {
                        startX = enemy.baseX;
                        startY = enemy.baseY;
                        distance = -dx;
                    }

                    // For example, an enemy at x 200 facing left and a player at x 120 give dx 80,
                    // so the strip runs from 120 for 80 px.
                    if (Level.collectTiles(null, startX, startY, distance, 3, 20, 63) != 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Spawns an enemy of the given type at the parent's left edge and half height, shifted to line
     * up with the parent's right edge when the parent faces right. The child gets only the
     * direction bit, which sets which way the projectile types fly.
     */
    private static final Sprite spawnChild(Sprite parent, int type) {
        Sprite child = addEnemy(type, parent.baseX, parent.baseY + parent.frameHeight / 2);
        int direction;
        if ((parent.motion&1) != 0) {
            child.baseX += parent.frameWidth - child.frameWidth;
            direction = 1;
        } else {
            direction = 0;
        }

        child.motion = direction;
        return child;
    }

    /**
     * Chaser decision step. It counts timestamp down and decides again once it drops below 0:
     * every 11 updates when idle, every 3 when chasing. A fire bit pending from the last decision
     * spawns a type 4 projectile, sets a 16-update pause and reverses both directions; otherwise,
     * seeing the player sets the fire bit with a 4-update delay. updateEnemy does the actual
     * movement.
     */
    private static final void updateChaser(Sprite enemy, int targetX, int targetY, int chasing) {
        byte fired = 0;
        if ((enemy.timestamp -= 1L) < 0L) {
            if (chasing == 0) {
                enemy.timestamp = 10L;
            } else {
                enemy.timestamp = 2L;
            }

            short oldX = enemy.baseX;
            short oldY = enemy.baseY;
            if ((enemy.motion&16) != 0) {
                spawnChild(enemy, 4);
                enemy.timestamp = 15L;
                fired = 1;
            }

            enemy.motion = 12;
            if (oldY < targetY) {
                enemy.motion |= 2;
            }

            if (oldX < targetX) {
                enemy.motion |= 1;
            }

            if (chasing == 1 && fired == 0 && canSeePlayer(enemy) == 1) {
                enemy.motion |= 16;
                enemy.timestamp = 3L;
            }

            if (fired == 1) {
                enemy.motion ^= 3;
            }

            return;
        }

    }

    /**
     * Updates every active enemy by kind. Shot enemies (status 2) are left to drawEnemies, and
     * stomped ones (status 1) fall 9 px per update until out of view. Projectile types 4, 12 and
     * 13 fly 15 px per update until out of view or blocked, and type 14 lasts until its timestamp
     * runs out. Type 2 steers and type 3 chases and fires. The rest walk with gravity, and types
     * 9..11 and 8 fire when they see the player. Expired enemies are removed.
     */
    private static final void updateEnemies() {
        int count = enemies.size();
        for (int i = 0; i < count; ++i) {
            Sprite enemy;
            if ((enemy = (Sprite)enemies.elementAt(i)) == null) {
                return;
            }
            if ((enemy.status&2) == 0) {
                int expired=0;
                if ((enemy.status&1) !=0) {
                    if (enemy.isVisible()) {
                        enemy.baseY += 9;
                        continue;
                    }
                    expired++;
                } else {
                    enemy.nextFrame();
                }
                if (enemy.type == 4 || enemy.type == 12 || enemy.type == 13) {
                    Sprite target; int newX;
                    if ((enemy.motion&1) != 0){
                        target = enemy;
                        newX = target.baseX + 15;
                    } else {
                        target = enemy;
                        newX = target.baseX - 15;
                    }

                    target.baseX = (short)newX;
                    if (enemy.isVisible() && enemy.collideWithMap(null, 20, 63) == 0) {
                        continue;
                    }
                    expired++;
                }
                // Type 14 lasts while its countdown stays at or above 0, so with timestamp 5 it
                // survives 6 updates.
                if (enemy.type == 14) {
                    if ((enemy.timestamp -= 1L) >= 0L) {
                        continue;
                    }
                    expired++;
                }
                if (expired == 0 && enemy.type == 2) {
                    Sprite target; int targetX; int targetY; int chasing;
                    if (isNear(enemy, 88) == 1) {
                        target = enemy;
                        targetX = player.baseX;
                        targetY = player.baseY;
                        chasing = 1;
                    } else {
                        target = enemy;
                        targetX = enemy.xPos;
                        targetY = enemy.yPos;
                        chasing = 0;
                    }

                    steerTowards(target, targetX, targetY, chasing);
                    updateEnemy(enemy);
                } else if (expired == 0 && enemy.type == 3) {
                    Sprite target; int targetX; int targetY; int chasing;
                    if (isNear(enemy, 88) == 1) {
                        target = enemy;
                        targetX = player.baseX;
                        targetY = player.baseY;
                        chasing = 1;
                    } else {
                        target = enemy;
                        targetX = enemy.xPos;
                        targetY = enemy.yPos;
                        chasing = 0;
                    }

                    updateChaser(target, targetX, targetY, chasing);
                    updateEnemy(enemy);
                } else if(expired != 0) {
                    // Removing an enemy shifts later elements down, so count and i step back to
                    // visit the element now at i.
                    enemy.reset();
                    enemies.removeElement(enemy);
                    --count;
                    --i;
                } else {
                    // Walkers fall 9 px and then snap onto the first tile hit; airborne stays 0
                    // when they found ground.
                    int airborne = 0;
                    enemy.baseY += 9;
                    if (enemy.collideWithMap(obstacles, 20, 63) != 0) {
                        enemy.baseY = (short)(obstacles.top[0] - enemy.frameHeight);
                    } else {
                        ++airborne;
                    }
                    // Types 9..11 fire type+3 (12, 13 or 14) every 25 updates while visible and
                    // able to see the player. Types 10 and 11 place the projectile to their left,
                    // and 11 places it at foot level with a 5-update life.
                    if (enemy.type >= 9 && enemy.type <= 11) {
                        if (enemy.timestamp > 0L) {
                            --enemy.timestamp;
                        }
                        if (enemy.timestamp <= 0L && enemy.isVisible() && canSeePlayer(enemy) == 1) {
                            enemy.timestamp = 25L;
                            Sprite child=spawnChild(enemy, enemy.type + 3);
                            if (enemy.type == 11) {
                                child.timestamp = 5L;
                                child.setPosition(enemy.baseX - child.frameWidth, enemy.baseY + enemy.frameHeight - child.frameHeight);
                            }
                            if (enemy.type == 10) {
                                child.setPosition(enemy.baseX - child.frameWidth, enemy.baseY);
                            }
                        }
                    } else {
                        // Type 8 stands still while its fire bit is set. On seeing the player it
                        // fires a type 4, stops for 5 updates, then walks for at least 20 before
                        // it can fire again.
                        if (enemy.type == 8) {
                            if (enemy.timestamp > 0L) {
                                --enemy.timestamp;
                            }
                            if (enemy.timestamp <= 0L) {
                                if ((enemy.motion&16) != 0) {
                                    enemy.timestamp = 20L;
                                    enemy.motion &= ~16;
                                } else if (enemy.isVisible() && canSeePlayer(enemy) == 1) {
                                    enemy.timestamp = 5L;
                                    enemy.motion |= 16;
                                    spawnChild(enemy, 4);
                                }
                            }
                        }
                        if ((enemy.motion&16) == 0) {
                            Sprite target;
                            int newX;
                            if ((enemy.motion&1) != 0) {
                                target = enemy;
                                newX = target.baseX + 3;
                            } else {
                                target = enemy;
                                newX = target.baseX - 3;
                            }

                            target.baseX = (short)newX;
                            // Walking into a wall turns the enemy and undoes the 3 px step.
                            if (enemy.collideWithMap(obstacles, 20, 63) != 0) {
                                animateEnemy(enemy, 3);
                            }
                            // turn around at the edge of a platform
                            if (airborne == 0 && ((enemy.motion&1) == 0
                                    && Level.collectTiles(obstacles, enemy.baseX - 2, enemy.baseY + enemy.frameHeight + 1, 1, 1, 20, 63) == 0||
                                    (enemy.motion&1) != 0
                                    && Level.collectTiles(obstacles, enemy.baseX + enemy.frameWidth + 2, enemy.baseY + enemy.frameHeight + 1, 1, 1, 20, 63) == 0)) {
                                // The probe is a one-pixel query 2 px beyond the leading edge and
                                // 1 px below the feet. No solid tile there means a drop ahead, so
                                // the enemy turns without stepping back.
                                animateEnemy(enemy, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-update player logic, called first by update. It runs the clock and animation, dying
     * gravity, the shot, enemy culling, enemies and platforms, then ladder climbing and horizontal
     * speed, and finally the jump arc. update applies the position changes and collisions
     * afterwards.
     */
    private static final void updatePlayer() {
        // The clock stands still while clockFrozen is set.
        if (clockFrozen == 0 && --timeLeft == 0) {
            setPlayerState((byte)5, facing);
            message = TextResources.text("gti");
        }
        // On a ladder the animation advances only while climbing.
        if (playerState != 4) {
            player.nextFrame();
        }
        // While dying, only gravity applies: +4 per update, up to 11.
        if (playerState == 5) {
            if (velocityY < 11 && (velocityY += 4) > 11) {
                velocityY = 11;
            }
            return;
        }
        if (shotActive == 1) {
            moveShot();
        }
        // Culling is skipped while the player stands still and is not riding a platform, since the
        // position has not changed.
        if (playerState != 0 || ridingPlatform != null) {
            updateVisibleEnemies();
        }
        updateEnemies();
        updatePlatforms();
        // On a ladder, the up bit climbs 5 px per update with frames played forward, the down bit
        // descends with frames played backward, and otherwise the player holds still.
        if (playerState == 4) {
            if ((KeyState.keyState & 1) != 0) {
                velocityY = -5;
                player.nextFrame();
                return;
            }
            if ((KeyState.keyState & 2) != 0) {
                velocityY = 5;
                player.previousFrame();
                return;
            }
            velocityY = 0;
            return;
        }
        // Held right or left adds 2 per update, up to ±8. With neither held, speed decays by 2
        // toward 0: 5, 3, 1, then -1, which is set to 0.
        if ((KeyState.keyState & 0x210) != 0 && velocityX < 8) {
            velocityX = velocityX + 2;
        } else if ((KeyState.keyState & 0x88) != 0 && velocityX > -8) {
            velocityX = velocityX - 2;
        } else if (velocityX > 0 ? (velocityX -= 2) < 0 : velocityX < 0 && (velocityX += 2) > 0) {
            velocityX = 0;
        }

        // While riding a platform, its movement sets the player's height, so no jump or gravity
        // applies.
        if (ridingPlatform != null) {
            return;
        }

       int newVelocityY;
       // With the jump key held, -11 lasts until the player has risen 10 px, then falling starts
       // at -12; releasing early starts the fall at -5. Falling then adds 4 per update up to 11,
       // so a held jump climbs 11+12+8+4 = 35 px.
       if (playerState == 3) {
           if ((KeyState.keyState&0x281) != 0) {
                // jump key still held
                if (jumpStartY - playerY >= 10) {
                    --velocityY;
                    setPlayerState((byte)2, facing);
                    return;
                }
                return;
           }
           setPlayerState((byte)2, facing);
           newVelocityY = -5;
       } else {
           if (playerState != 2 || velocityY >= 11 || (velocityY = velocityY + 4) <= 11) {
               return;
           }
           newVelocityY = 11;
       }
       velocityY = newVelocityY;
    }

    /**
     * Returns 1 while a left or right key is held or horizontal speed is not yet 0.
     */
    private static final byte isMoving() {
        if ((KeyState.keyState & 0x210) == 0 && (KeyState.keyState & 0x88) == 0 && velocityX == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Pushes the player out of a solid tile met while moving sideways, using the previous x to
     * tell which side was entered; the 3 px values match the hit box inset. A tile at left 100 met
     * from x 70 (70+22-1-3 = 88 < 100) sets x to 100-22+3 = 81, so the box ends at 99. Horizontal
     * speed stops.
     */
    private static final void adjustObstacle(int index) {
        int edge;
        int offset;
        if (obstacles.left[index] > prevPlayerX + 22 - 1 - 3) {
            edge = obstacles.left[index] - 22;
            offset = 3;
        } else {
            if (obstacles.right[index] >= prevPlayerX + 3) {
                return;
            }
            edge = obstacles.right[index] - 3;
            offset = 1;
        }
        playerX = edge + offset;
        velocityX = 0;

    }

    private static final void handleLanding(int index) {
        if (obstacles.depth[index] == 19) {
            return;
        }

        int newVelocityY;
        // A tile whose top is below the old feet (player height 24) is a landing. landingTop keeps
        // the highest top met in this pass, so the player rests on the topmost tile.
        // processTriggers resets it to -1.
        if (obstacles.top[index] > prevPlayerY + 24 - 1) {
            triggerObstacle(index);
            if (landingTop == -1 || landingTop > obstacles.top[index]) {
                playerY = obstacles.top[index] - 24;
                landingTop = obstacles.top[index];
            }
            setPlayerState((byte)1, facing);
            newVelocityY = 0;
        }  else {
            // Otherwise the tile was hit from below. The player is placed just under it, and an
            // upward speed is turned downward (-8 becomes 8); on a ladder the player stops
            // instead.
            if (obstacles.bottom[index] >= prevPlayerY + 2) {
                return;
            }
            playerY = obstacles.bottom[index] - 2 + 1;
            if (playerState != 4) {
                setPlayerState((byte)2, facing);
                if (velocityY >= 0) {
                    return;
                }
                newVelocityY = velocityY * -1;

            } else {
                newVelocityY = 0;
            }
        }

        velocityY = newVelocityY;
    }

    /**
     * Advances crumbling tiles on the "/ba" layer when they are stood on. 29 splits into a 30 and
     * a 31 placed 8 px to its right; 30 becomes 32 and then 34; 31 becomes 33 and then 35; 34 and
     * 35 disappear; 36 and 37 become 30 and 31. It runs on landing and on each update spent
     * standing, so a tile of 30 is gone after three updates.
     */
    private static final void triggerObstacle(int index) {
        if (obstacles.layer[index] != backgroundId) {
            return;
        }
        int newTile = 0;
        switch (obstacles.tile[index]) {
        case 29:
            Level.updateTile(obstacles.layer[index], 30, obstacles.left[index], obstacles.top[index]);
            Level.addTile(obstacles.layer[index], 31, obstacles.left[index] + 8, obstacles.top[index]);
            break;
        case 30:
            newTile = 32;
            break;
        case 31:
            newTile = 33;
            break;
        case 32:
            newTile = 34;
            break;
        case 33:
            newTile = 35;
            break;
        case 34:
        case 35:
            Level.removeTile(obstacles.left[index], obstacles.top[index]);
            break;
        case 36:
            newTile = 30;
            break;
        case 37:
            newTile = 31;
            break;
        default:
            break;
        }

        if (newTile != 0) {
            Level.updateTile(obstacles.layer[index], newTile, obstacles.left[index], obstacles.top[index]);
        }

    }

    private static final void addScore(int points) {
        score += points;
        // pickups counts every pick-up, whatever its point value. Every 100 pickups convert
        // into one extra life, and the remainder is kept.
        if (++pickups >= 100) {
            pickups -= 100;
            ++lives;
        }

    }

    /**
     * Does nothing while the player is still invulnerable. Otherwise it applies the damage and
     * starts 30 paints of invulnerability. Unless noKnockback is 1 or the player is on a ladder,
     * it also pushes the player at 8 px per update: in the direction the attacker faces, or, with
     * no attacker, against the player's own motion or facing. A type 2 attacker gets status bit 8,
     * so steerTowards makes it retreat.
     */
    private static byte tryHit(int damage, Sprite attacker, byte noKnockback) {
        int knockback;
        if (hitCooldown != 0) {
            return 0;
        }
        // health starts at 4, is clamped at 0 and is used as the HUD
        // frame. Reaching 0 starts the dying state and returns 1 so that callers stop processing.
        if ((health -= damage) <= 0) {
            health = 0;
            setPlayerState((byte)5, facing);
            return 1;
        }
        hitCooldown = 30;
        if (noKnockback != 1 && playerState != 4) {
            if (attacker == null) {
                if (velocityX > 0 || velocityX == 0 && (facing&1) != 0) {
                    knockback = -8;
                } else {
                    knockback = 8;
                }
            } else {
                if (attacker.type == 2) {
                    attacker.status |= 8;
                }

                if ((attacker.motion&1) != 0) {
                    knockback = 8;
                } else {
                    knockback = -8;
                }
            }
            velocityX = knockback;
            return 0;
        }

        return 0;
    }

    /**
     * Applies the first count entries of obstacles from the last query. When solid is 1, tiles of
     * depth 20 and up push the player out: sideways if horizontal is 1, vertically otherwise. Each
     * tile's depth then picks an effect, and a fatal hit or an exit ends the pass early.
     */
    private static final void processTriggers(int count, byte horizontal, byte solid) {
        landingTop = -1;
        for (int i = 0; i < count; ++i) {
            if (solid == 1 && obstacles.depth[i] >= 20) {
                if (horizontal == 1) {
                    adjustObstacle(i);
                } else {
                    handleLanding(i);
                }
            }
            switch (obstacles.depth[i]) {
                // Depths 1 and 4 kill outright.
                case 1:
                case 4:
                    setPlayerState((byte)5, facing);
                    break;
                // Collectibles: the tile is removed and its index sets the points, so tile 7 gives
                // 200.
                case 2:
                    Level.removeTile(obstacles.left[i], obstacles.top[i]);
                    if (obstacles.tile[i] == 10) {
                        addScore(100);
                    } else if (obstacles.tile[i] == 9) {
                        addScore(80);
                    } else if (obstacles.tile[i] == 8) {
                        addScore(150);
                    } else if (obstacles.tile[i] == 7) {
                        addScore(200);
                    } else {
                        addScore(80);
                    }
                    break;
                // Hurting tiles with knockback; the pass stops if the hit was fatal.
                case 3:
                case 5:
                    if (tryHit(1, null, (byte)0) == 1) {
                        return;
                    }
                    break;
                // Ammunition refill.
                case 6:
                    Level.removeTile(obstacles.left[i], obstacles.top[i]);
                    shots = 5;
                    break;
                // Hint pick-ups (depths 7 and 15..18) open state 6 with the text "hi" plus the
                // number.
                case 7:
                    Level.removeTile(obstacles.left[i], obstacles.top[i]);
                    powerupType = 5;
                    setState(6);
                    break;
                // Exit: completes the level only when standing or running on it, and ends the pass
                // either way.
                case 9:
                    if (playerState == 0 || playerState == 1) {
                        setState(2);
                    }
                    return;
                case 10:
                    Level.removeTile(obstacles.left[i], obstacles.top[i]);
                    health = 4;
                    break;
                case 11:
                    Level.removeTile(obstacles.left[i], obstacles.top[i]);
                    ++lives;
                    break;
                case 12:
                    // Only while not invulnerable, so the animation is added once per hit.
                    if (hitCooldown != 0) {
                        break;
                    }
                    byte[] frames;
                    if (velocityX > 0 || velocityX == 0 && (facing&1) != 0) {
                        frames = cheerFrames;
                    } else {
                        frames = waveFrames;
                    }
                    Level.addAnimation(frames, obstacles.layer[i], obstacles.left[i], obstacles.top[i]);
                    if (tryHit(1, null, (byte)0) == 1) {
                        return;
                    }
                    break;
                // Checkpoint: the old spawn tile becomes 41, and this one becomes 42 and the new
                // spawn point; touching the current one again does nothing.
                case 13:
                    if (spawnX == (short)obstacles.left[i] && spawnY == (short)obstacles.top[i]) {
                        break;
                    }
                    Level.updateTile(obstacles.layer[i], 41, spawnX, spawnY);
                    Level.updateTile(obstacles.layer[i], 42, obstacles.left[i], obstacles.top[i]);
                    spawnX = (short)obstacles.left[i];
                    spawnY = (short)obstacles.top[i];
                    break;
                case 14:
                    Level.removeTile(obstacles.left[i], obstacles.top[i]);
                    addScore(20);
                    break;
                case 15:
                    Level.removeTile(obstacles.left[i], obstacles.top[i]);
                    powerupType = 1;
                    setState(6);
                    break;
                case 16:
                    Level.removeTile(obstacles.left[i], obstacles.top[i]);
                    powerupType = 2;
                    setState(6);
                    break;
                case 17:
                    Level.removeTile(obstacles.left[i], obstacles.top[i]);
                    powerupType = 3;
                    setState(6);
                    break;
                case 18:
                    Level.removeTile(obstacles.left[i], obstacles.top[i]);
                    powerupType = 4;
                    setState(6);
                    break;
                // Ladder grab while jumping or falling with the player's top+16 above the ladder's
                // bottom. The player moves to ladderX, the tile's left minus 8 (100 gives 92), if
                // a 22x24 box there is free of solid tiles.
                case 19:
                    if (playerState != 3 && playerState != 2 || playerY + 16 >= obstacles.bottom[i]) {
                        break;
                    }
                    int ladderX=obstacles.left[i] + 4 - 11 - 1;
                    if (Level.collectTiles(obstacles, ladderX, player.baseY, 22, 24, 20, 63) == 0) {
                        playerX = ladderX;
                        setPlayerState((byte)4, facing);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Game tick, for play only and at most once per 80 ms. After updatePlayer it moves the dying
     * body, drops the player off a ladder that has ended, and checks the ground under a standing
     * player. It then applies vertical and horizontal speed with collisions, and finally switches
     * between standing and running.
     */
    public static final void update() {
        long now = System.currentTimeMillis();
        if (state != 1) {
            return;
        }
        if (now - lastFrameTime < 80L) {
            return;
        }
        lastFrameTime = now;
        updatePlayer();
        if (playerState == 5) {
            // The body must fall below the level and 2.5 s must pass, unless a key zeroed
            // stateTimer. Then a life is lost; with lives left, the intro screen returns and
            // loadLevel respawns the player.
            if ((playerY += velocityY) > levelHeight + velocityY && now - stateTimer > 2500L) {
                if (--lives <= 0) {
                    levelDone = 1;
                    return;
                }

                health = 4;
                setState(0);
            }

            return;
        }

        if (playerState == 4) {
            // The player leaves the ladder and falls when no ladder or solid tiles (depth 19..63)
            // remain in their lower half.
            if (Level.collectTiles(obstacles, player.baseX, player.baseY + player.frameHeight/2, 22, 12, 19, 63) == 0) {
                velocityY = 11;
                setPlayerState((byte)2, facing);
            }
        } else if (playerState == 0 || playerState == 1) {
            // A standing player is tested one pixel lower. If a 1 px strip under the feet, 2 px
            // wider than the hit box, holds no solid tile, the player has walked off an edge.
            // Otherwise every touched tile is triggered, which crumbles the ground and collects
            // items.
            player.setPosition(playerX, playerY + 1);
            int hits;
            if (ridingPlatform == null) {
                if (Level.collectTiles(obstacles, player.baseX + player.offsetX - 1, player.baseY + player.frameHeight, player.width + 2, 1, 20, 63) == 0) {
                    velocityY = 11;
                    setPlayerState((byte)2, facing);
                    onGround = 0;
                } else if ((hits = player.collideWithMap(obstacles, 1, 63)) == 0) {
                    velocityY = 11;
                    setPlayerState((byte)2, facing);
                } else {
                    for (int i = 0; i < hits; ++i) {
                        triggerObstacle(i);
                    }
                    processTriggers(hits, (byte)0, (byte)0);
                }
            } else if ((hits = player.collideWithMap(obstacles, 1, 63)) != 0) {
                processTriggers(hits, (byte)0, (byte)0);
            }
        }

        if (velocityY != 0) {
            prevPlayerY = playerY;
            // Falling below levelHeight-12 kills.
            if ((playerY += velocityY) > levelHeight - 12) {
                setPlayerState((byte)5, facing);
                return;
            }

            player.setPosition(playerX, playerY);
            int hits;
            // Going down, the feet-strip query has already filled obstacles. The full hit-box
            // query is needed only when moving up or when the strip found more than one tile.
            if (velocityY < 0 || (hits = Level.collectTiles(obstacles, player.baseX + player.offsetX - 1, player.baseY + player.offsetY, player.width + 2, player.height, 1, 63)) > 1) {
                hits = player.collideWithMap(obstacles, 1, 63);
            }
            if (hits != 0) {
                processTriggers(hits, (byte)0, (byte)1);
            }

            player.setPosition(playerX, playerY);
        }
        if (velocityX != 0) {
            prevPlayerX = playerX;
            playerX += velocityX;
            player.setPosition(playerX, playerY);
            int hits;
            if ((hits = player.collideWithMap(obstacles, 1, 63)) != 0) {
                processTriggers(hits, (byte)1, (byte)1);
            }
            // Keeps the 22 px wide player inside the level horizontally.
            if (playerX > levelWidth - 22) {
                velocityX = 0;
                playerX = levelWidth - 22;
            } else if (playerX < 0) {
                velocityX = 0;
                playerX = 0;
            }
            player.setPosition(playerX, playerY);
        }
        byte newState;
        // A running player with no input and no speed starts standing; a standing player with
        // input or speed starts running.
        if (playerState == 1 && isMoving() == 0) {
            newState = 0;
        } else {
            if (playerState != 0 || isMoving() != 1) {
                return;
            }
            newState = 1;
        }

        setPlayerState(newState, facing);
    }

    /**
     * Marks an enemy as dying with a 12-step timer and adds its points. Flag 1 means stomped and
     * falling; flag 2 means shot and blinking.
     */
    private static final void markDying(Sprite enemy, byte flag) {
        enemy.status |= flag;
        enemy.timestamp = 12L;
        score += Math.abs(enemyPoints[enemy.type]);
    }

    /**
     * Moves enemies between the active and parked lists, so only those within one view size of the
     * player are updated and drawn. It runs again only after the player has moved 16 px on either
     * axis. With viewWidth 240 and the player at x 500, enemies with x in 260..740 are active.
     */
    private static final void updateVisibleEnemies() {
        if (Math.abs(lastQueryX - playerX) < 16 && Math.abs(lastQueryY - playerY) < 16) {
            return;
        }

        lastQueryX = playerX;
        lastQueryY = playerY;
        int top = playerY - viewHeight;
        int bottom = playerY + viewHeight;
        int left = playerX - viewWidth;
        int right = playerX + viewWidth;
        int count = offscreenEnemies.size();
        Sprite enemy;
        for (int i = 0; i < count && (enemy = (Sprite)offscreenEnemies.elementAt(i)) != null; ++i) {
            if (enemy.baseY > top && enemy.baseY < bottom && enemy.baseX > left && enemy.baseX < right) {
                enemies.addElement(enemy);
                offscreenEnemies.removeElement(enemy);
                --count;
                --i;
            }
        }

        count = enemies.size();
        for (int i = 0; i < count; ++i) {
            if ((enemy = (Sprite)enemies.elementAt(i)) == null) {
                return;
            }
            // Type 15 is never parked.
            if (enemy.type != 15 && (enemy.baseY < top || enemy.baseY > bottom || enemy.baseX < left || enemy.baseX > right)) {
                 offscreenEnemies.addElement(enemy);
                 enemies.removeElement(enemy);
                 --count;
                 --i;
            }
        }
    }

    private static final void drawPlatforms(Graphics g) {
        int count = platforms.size();

        for (int i = 0; i < count; ++i) {
             ((Sprite)platforms.elementAt(i)).paint(g);
        }

    }

    /**
     * Paints enemies and handles contact with the player. A shot enemy blinks, painted on every
     * other step of its 12-step timer, and is removed at 0. A living enemy touched by the player
     * hurts, unless it gives points and the player is jumping or falling, not rising, with feet
     * above its bottom. That stomps it and bounces the player up at 11.
     */
    private static final void drawEnemies(Graphics g) {
        int count = enemies.size();
        Sprite enemy;
        for (int i = 0; i < count; ++i) {
            if ((enemy = (Sprite)enemies.elementAt(i)) == null) {
                return;
            }
            if ((enemy.status&2) != 0) {
                if (enemy.timestamp > 0L) {
                    if ((enemy.timestamp--&1L) == 0L) {
                        enemy.paint(g);
                    }
                } else {
                    enemy.reset();
                    enemies.removeElement(enemy);
                    --count;
                    --i;
                }
            } else {
                enemy.paint(g);
                if (enemy.status == 0 && enemy.intersects(player)) {
                    if (enemyPoints[enemy.type] > 0) {
                        if (playerState != 3 && playerState != 2 || velocityY < 0 || playerY + player.frameHeight >= enemy.baseY + enemy.frameHeight) {
                            tryHit(1, enemy, (byte)0);
                        } else {
                            markDying(enemy, (byte)1);
                            velocityY = -11;
                        }
                    } else {
                        tryHit(1, enemy, (byte)0);
                    }
                }
            }
        }

    }

    /**
     * Draws value right-aligned at 8 px per digit, lowest digit on the right. digits > 0 fixes the
     * width, padding with 0 and dropping higher digits; 0 counts the digits and still draws a
     * single 0 for zero. 42 with 3 digits draws 0, 4 and 2 at x, x+8 and x+16. Negative values
     * draw as 0.
     */
    private static final void drawNumber(Graphics g, int value, int x, int y, int digits) {
        int place = 1;
        int count;
        int number;
        if ((number = value) < 0) {
            number = 0;
        }
        if (digits > 0) {
            count = digits;
        } else {
            count = 0;
            for (int divisor = place; number / divisor != 0; divisor *= 10) {
                ++count;
            }
        }
        if (count > 0) {
            count--;
        }
        x += count * 8;
        while(count >= 0) {
            digitSprite.setFrame(number / place % 10);

            digitSprite.setPosition(x, y);
            digitSprite.paint(g);
            x -= 8;
            count--;
            place *= 10;
        }
    }

    /**
     * Puts lives at the left and time at the right of the top row, and spaces pickups and score
     * evenly between them, with 88 px reserved for those two. With gameX 0 and viewWidth 240: time
     * icon at 198, midStart 26, space 84, gap 28, pickup icon at 54 and score icon at 110. Health
     * sits at the bottom left.
     */
    private static final void layoutHud() {
        int top = gameY + 3; // top
        int left = gameX + 3; // left
        hudY = top + 2;
        hudLivesIcon.setPosition(left, top);

        hudX[0] = left + 11 + 3;
        hudTimeIcon.setPosition(gameX + viewWidth - 18 - 2 - 9 - 13, top);
        hudX[3] = hudTimeIcon.baseX + 13 + 3;
        int midStart = hudX[0] + 3 + 6;
        int space = hudTimeIcon.baseX - midStart;
        space -= 88;
        int gap = space / 3;
        hudPickupIcon.setPosition(midStart + gap, top);
        hudX[1] = hudPickupIcon.baseX + 11 + 3;
        int scoreX = hudX[1] + 12 + 2 + gap;
        hudScoreIcon.setPosition(scoreX, top);
        hudX[2] = scoreX + 13 + 3;
        hudHealthIcon.setPosition(gameX + 5, gameY + viewHeight - 5 - 11);
    }

    /**
     * Lives show one digit capped at 9, pickups two digits, score six and time three. One heart
     * per remaining shot runs leftward from the bottom right, 16 px apart.
     */
    private static final void drawHud(Graphics g) {
        drawNumber(g, lives<=9?lives:9, hudX[0], hudY, 1);
        hudLivesIcon.paint(g);
        hudPickupIcon.nextFrame();
        drawNumber(g, pickups, hudX[1], hudY, 2);
        hudPickupIcon.paint(g);
        drawNumber(g, score, hudX[2], hudY, 5 + 1);
        hudScoreIcon.paint(g);
        drawNumber(g, timeLeft / 10, hudX[3], hudY, 3);
        hudTimeIcon.paint(g);
        hudHealthIcon.setFrame(health);
        hudHealthIcon.paint(g);
        if (shots > 0){
            for (int i = 0; i < shots; ++i) {
                hudHeart.setPosition(gameX + viewWidth - (10 + i * 16), gameY + viewHeight - 5 - 11);
                hudHeart.paint(g);
            }
        }
    }

    /**
     * Enters a screen state unless it is already current. Entering the intro stops the music
     * unless the player is dying. Starting play from anything but the hint overlay starts the
     * world's tune and sets frameDelay to 80; any other change sets 50. Also restarts
     * stateStartTime and lastInputTime.
     */
    private static final void setState(int newState) {
        if (state == newState) {
            return;
        }
        redrawFlag = 1;
        if (newState == 0 && playerState != 5) {
            sound.stop();
        }
        if (newState == 1 && state != 6) {
            frameDelay=80;
            byte track;
            int trackId;
            if (useAltMusic[worldIndex] == 0) {

                trackId = musicTrack;
            } else {
                trackId = musicTrackAlt;
            }
            track = (byte)trackId;
            sound.play(track, 0);
        } else {
            frameDelay = 50;
        }

        stateStartTime = System.currentTimeMillis();
        lastInputTime = stateStartTime;
        state = newState;
    }

    /**
     * Draws the text centred, with a grey copy one pixel up and to the left beneath it, then
     * restores the colour.
     */
    private static final void drawOutlinedText(Graphics g, String text, int y) {
        Font font;
        font = g.getFont();
        int color = g.getColor();
        g.setColor(0x606060);
        g.drawString(text, (screenWidth - font.stringWidth(text))/2-1, y-1, 0);
        g.setColor(color);
        g.drawString(text, (screenWidth - font.stringWidth(text))/2, y, 0);
    }
    /**
     * Fills a box with diagonal lines of the given colour, then outlines it. The line's end walks
     * right along the top edge and then down the right side; its start walks down the left side
     * and then along the bottom; each moves 2 px per step until all four counters reach the box
     * size.
     */
    private static void drawFrame(Graphics g, int x,
        int y, int width, int height, int color) {
        GraphicsHelper.setDrawColor(g, color);

        int step = 0;
        int startX = 0;
        int endX = 0;
        int startY = 0;
        int endY = 0;

        while (startX < width || startY < height || endX < width
                || endY < height) {
            if (step > 0) {
                if (x+endX < x+width) {
                    endX += 2;
                }  else if (y+endY < y+height) {
                    endY += 2;
                }
                if (y+startY < y+height) {
                    startY += 2;
                }  else if (x+startX < x+width) {
                    startX += 2;
                }
            }

            g.drawLine(x+startX, y+startY, x+endX, y+endY);
            ++step;
        }

        g.drawRect(x, y, width-1, height-1);

    }


    /**
     * Paints the non-play states and runs their timers. An active transition is stopped first,
     * except over the hint overlay.
     */
    private static final void drawState(Graphics g,boolean fullRedraw) {
        fontHeight = g.getFont().getHeight();
        if (MainCanvas.transitioning && state != 6) {
            MainCanvas.stopTransition();
            return;
        }

        switch(state) {
            case 0: {
                // Past the last world, the ending starts and the world index resets to 0.
                if (worldIndex == 12) {
                    setState(5);
                    worldIndex = 0;
                    return;
                }
                // The first paint draws the intro card, and the next call loads the level behind
                // it. Play starts 5.5 s after the card was painted, and settings are saved at that
                // point.
                if (redrawFlag == 0) {
                    if (introDone == 0) {
                        loadLevel();
                        introDone = 1;
                    }
                    if (System.currentTimeMillis() - stateStartTime >= 5500L) {
                        setState(1);
                        MainCanvas.saveSettings();
                    }
                    return;
                }

                introDone = 0;
                if (redrawFlag != 1 && !fullRedraw) {
                    return;
                }
                redrawFlag = 0;
                sound.stop();
                stateStartTime = System.currentTimeMillis();
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                // Lines are spaced by (height-3*font)/4, capped at one font height with the block
                // centred. Height 320 and font 16 give spacing 16, offset 104, and lines at 120,
                // 152 and 184.
                int spacing = (screenHeight - 3 * fontHeight) / 4;
                int offset = 0;
                if (spacing > fontHeight) {
                    spacing = fontHeight;
                    offset = (screenHeight - (5 * spacing)) / 2 - spacing;
                }
                GraphicsHelper.drawText(g, TextResources.text("gst") + " " + (worldIndex + 1), 0, spacing + offset, 129);
                GraphicsHelper.drawText(g, TextResources.text("wo" + (worldIndex / 6 + 1)), 0, spacing * 2 + fontHeight + offset, 129);
                GraphicsHelper.drawText(g, TextResources.text("gre"), 0, spacing * 3 + 2 * fontHeight + offset, 129);
                return;
            }
            // Level bonus (2) and final bonus (4); both set levelLoaded so the next intro reloads
            // the map.
            case 2:
            case 4: {
                levelLoaded = 1;
                if (redrawFlag == 1 && state == 2) {
                    redrawFlag = 0;
                    sound.stop();
                }

                // Ticks of 50 ms. The level bonus shows the remaining time counting down one per
                // tick; after 100 ticks (5 s) it adds timeLeft/10*10 (1234 gives 1230) and moves
                // on to the next world, or to the final bonus after the twelfth. The final bonus
                // goes to the ending after 3.5 s.
                long ticks = (System.currentTimeMillis() - stateStartTime)/50L;
                if (state == 2) {
                    if (ticks > 100L) {
                        score += timeLeft / 10 * 10;
                        playerX = 0;
                        playerY = 0;
                        setState(++worldIndex >= 12 ? 4 : 0);
                        return;
                    }
                } else if (System.currentTimeMillis() - stateStartTime >= 3500L) {
                    setState(5);
                }

                // Keeps the displayed countdown from going below 0.
                if (timeLeft / 10 - ticks < 0L) {
                    ticks = timeLeft / 10;
                }

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int textY = (screenHeight - 3 * fontHeight) / 2;
                if (++colorIndex >= MainCanvas.colors.length) {
                    colorIndex = 0;
                }

                g.setColor(0xffffff);
                Graphics target; String key;
                if (state == 2) {
                    target = g;
                    key = "gbo";
                } else {
                    target = g;
                    key = "glb";
                }
                drawOutlinedText(target, TextResources.text(key), textY);
                g.setColor(MainCanvas.colors[colorIndex]);
                if (state == 2) {
                    drawOutlinedText(g, (timeLeft / 10 - ticks) + " x 10 : " + (score + ticks * 10), textY + (fontHeight * 2));
                    return;
                }
                // The lives bonus shown here is paid when the ending starts.
                drawOutlinedText(g, lives + " x 1000 : " + lives * 1000, textY + (fontHeight * 2));
                return;
            }
            // Game over is painted once, then finishGame runs after 3.5 s.
            case 3:
                if (redrawFlag == 1) {
                    sound.stop();
                }

                if (redrawFlag != 1 && !fullRedraw) {
                    if (System.currentTimeMillis() - stateStartTime >= 3500L) {
                        finishGame();
                        return;
                    }
                    return;
                } else {
                    redrawFlag = 0;
                    g.setColor(0xffffff);
                    drawOutlinedText(g, TextResources.text("gov"), (screenHeight - fontHeight)/2);
                    return;
                }

            // On entry, the ending pays 1000 per life once, loads the "end" text into the menu and
            // sets introTimer to the screen height. The text then moves up one pixel per paint,
            // advancing a line at a time. Once the last page is in view it keeps moving for a page
            // height, then rewinds and starts over. A key that zeroes stateStartTime finishes the
            // game.
            case 5: {
                if (redrawFlag == 1) {
                    worldIndex = 0;
                    sound.play(musicTrackAlt, 0);
                    if (bonusGiven == 0) {
                        bonusGiven = 1;
                        score += 1000 * lives;
                    }
                    int lineHeight = Font.getFont(0, 0, 16).getHeight();
                    redrawFlag = 0;
                    introPhase = 0;
                    if (menu == null) {
                        menu = new TextMenu();
                    }

                    menu.clear();
                    menu.setText(TextResources.text("end"));
                    TextMenu target;
                    int left;
                    int top;
                    int right;
                    int bottom;
                    int spacing;
                    // The size branches differ only in line spacing: 16 on screens over 230 px
                    // both ways, 0 over 120, and 8 otherwise.
                    if (screenHeight > 100 && screenWidth > 100) {
                        if (screenHeight > 120 && screenWidth > 120) {
                            if (screenHeight > 230 && screenWidth > 230) {
                                target = menu;
                                left = 8;
                                top = 0;
                                right = screenWidth - 8;
                                bottom = screenHeight + lineHeight;
                                spacing = 16;
                            } else {
                                target = menu;
                                left = 8;
                                top = 0;
                                right = screenWidth - 8;
                                bottom = screenHeight + lineHeight;
                                spacing = 0;
                            }
                        } else {
                            target = menu;
                            left = 8;
                            top = 0;
                            right = screenWidth - 8;
                            bottom = screenHeight + lineHeight;
                            spacing = 8;
                        }
                    } else {
                        target = menu;
                        left = 8;
                        top = 0;
                        right = screenWidth - 8;
                        bottom = screenHeight + lineHeight;
                        spacing = 8;
                    }

                    target.setBounds(left, top, right, bottom, spacing);
                    introTimer = screenHeight;
                }

                if (stateStartTime == 0L) {
                    menu.clear();
                    finishGame();
                    return;
                }

                if (introPhase == 0) {
                    if (--introTimer <= -menu.lineHeight) {
                        introTimer = 0;
                        menu.scroll(1);
                        if (menu.topLine == menu.lineCount - menu.visibleLines) {
                            ++introPhase;
                        }
                    }
                } else if (--introTimer <= -menu.visibleLines * menu.lineHeight) {
                    introPhase = 0;
                    introTimer = screenHeight;
                    menu.rewind();
                }

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x606060);
                menu.offsetY = introTimer - 1;
                menu.offsetX = -1;
                menu.paint(g, true, false);
                menu.offsetX = 0;
                menu.offsetY = introTimer;
                g.setColor(0xffffff);
                menu.paint(g, true, false);
                return;
            }
            // Hint overlay: the text "hi" plus powerupType in a framed box. When the text has
            // scrolled, draw is called with state briefly set to 1 to repaint the frozen play
            // field, and the frame and shadowed text go on top; otherwise nothing is painted.
            case 6: {
                int lineHeight = GraphicsHelper.createFont(0, 0, 8).getHeight();
                if (redrawFlag == 1 || fullRedraw) {
                    if (menu == null) {
                        menu = new TextMenu();
                    }

                    menu.clear();
                    menu.setText(TextResources.text("hi" + powerupType));
                    menu.setBounds(lineHeight / 2 + 6, lineHeight / 2 + 1, MainCanvas.screenWidth - lineHeight - 6, MainCanvas.screenHeight - lineHeight - 1 - 2, 0);
                    redrawFlag = 0;
                    lastHiIndex = -1;
                }

                if (lastHiIndex != menu.topLine) {
                    lastHiIndex = menu.topLine;
                    state = 1;
                    draw(g, true);
                    state = 6;
                    drawFrame(g, lineHeight/2, lineHeight/2, MainCanvas.screenWidth - lineHeight, MainCanvas.screenHeight - lineHeight - 1 , 0);
                    g.setColor(0x606060);
                    menu.offsetY = -1;
                    menu.offsetX = -1;
                    menu.paint(g, true, true);
                    menu.offsetX = 0;
                    menu.offsetY = 0;
                    g.setColor(0xffffff);
                    menu.paint(g, true, true);
                }

                return;
            }
            default:
                return;
        }
    }

    /**
     * Draws the spark at the hand on the facing side, inset by state: 2 standing, 8 running, and 3
     * in the air, raised 4 px. It is not drawn on a ladder or while dying. Once shots run out,
     * each call counts sparkTimer down, and draw stops calling this when it reaches 0.
     */
    private static void drawSpark(Graphics g) {
        int offsetY = 0;
        int inset;
        if (shots <= 0) {
            --sparkTimer;
        }

        if (playerState == 4 || playerState == 5) {
            return;
        }

        inset=0;
        if (playerState == 0) {
           inset=2;
        } else if (playerState == 3 || playerState == 2) {
           offsetY = 4;
           inset=3;
        } else if (playerState == 1) {
           inset=8;
        }

        int sparkX;
        if ((facing&1) != 0) {
            sparkX = player.baseX+player.frameWidth-inset;
        } else {
            sparkX = player.baseX-spark.frameWidth+inset;
        }

        spark.setPosition(sparkX, player.baseY-offsetY);
        spark.setFrame(facing^1);
        spark.paint(g);
    }

    /**
     * Paints one play frame; other states go to drawState. Order: scroll centred on the player,
     * tile animations every second paint, map, shot hits, enemies with contact damage, platforms,
     * shot, player, spark, HUD, dying message, game-over switch, label. Always returns true.
     */
    public static final boolean draw(Graphics g, boolean fullRedraw) {
        if (state != 1) {
            drawState(g, fullRedraw);
            return true;
        }

        if (redrawFlag == 1 || fullRedraw) {
            redrawFlag = 0;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (playerState != 5) {
            Level.setScrollX(playerX - (viewWidth - 22)/2);
            Level.setScrollY(playerY - (viewHeight - 24)/2);
        }

        if ((blinkToggle=(byte)(blinkToggle ^ 1)) != 0) {
            Level.advanceAnimations();
        }

        Level.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        if(shotActive == 1) {
            checkShotHits();
        }
        drawEnemies(g);
        drawPlatforms(g);
        if (shotActive == 1) {
            shot.paint(g);
        }
        // hitCooldown counts down here, once per paint. While it runs, the player is drawn only
        // when the new value is even, so 30 paints give 15 visible ones.
        if (hitCooldown == 0 || (--hitCooldown&1) == 0) {
            player.setPosition(playerX, playerY);
            player.paint(g);
            if (shots > 0 || sparkTimer > 0) {
                drawSpark(g);
            }
        }
        drawHud(g);

        // The message shows while dying, unless the last life is already gone.
        if (playerState == 5 && message != null && levelDone == 0) {
            g.setColor(0xffffff);
            drawOutlinedText(g, message, (screenHeight - fontHeight) / 2);
        }
        if (levelDone == 1) {
            levelDone = 0;
            setState(3);
        }
        drawBanner(g);
        return true;
    }

    /**
     * Draws the soft-key label in a red rounded box at the bottom right. After 7.5 s it moves down
     * one pixel every 125 ms (9 s gives 12 px), clearing the area it left, and is no longer drawn
     * once it has moved past the small font height.
     */
    private static final void drawBanner(Graphics g) {
        int bannerTop;
        long elapsed;
        int slide = 0;

        // after 7.5 s without input the banner slides away
        if ((elapsed=System.currentTimeMillis()-lastInputTime) > 7500L) {
            slide = (int)((elapsed - 7500L) / 125L);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        if (slide != 0) {
            if (slide < MainCanvas.smallFontHeight || wasDrawn == 1) {
                bannerTop = MainCanvas.lastHeight;
                if (MainCanvas.lastHeight < gameY + viewHeight) {
                    bannerTop = gameY + viewHeight;
                }

                wasDrawn = 0;
                g.setColor(0);
                g.fillRect(MainCanvas.lastWidth, bannerTop, MainCanvas.labelWidth + MainCanvas.spaceWidth, MainCanvas.smallFontHeight);
                g.fillRect(gameX + viewWidth, MainCanvas.lastHeight, screenWidth - gameX - viewWidth, MainCanvas.smallFontHeight);
            }

            if (slide > MainCanvas.smallFontHeight) {
                return;
            }
        }

        g.setFont(MainCanvas.smallFont);
        g.setColor(0xff0000);
        g.fillRoundRect(MainCanvas.lastWidth, MainCanvas.lastHeight + slide, MainCanvas.labelWidth + MainCanvas.spaceWidth, MainCanvas.smallFontHeight, 5, 5);
        g.setColor(0xffffff);
        g.drawString(MainCanvas.primaryLabel, screenWidth - MainCanvas.labelWidth - MainCanvas.spaceWidth/2, screenHeight - MainCanvas.smallFontHeight + slide, 0);
        wasDrawn = 1;
    }

    /**
     * Prepares the cursor sprite for the help page: the player's running frames on page 0, the
     * frameSlide sequence on page 1; on other pages it stays reset.
     */
    private static final void layoutMenu() {
        menuCursor.reset();
        loadSprites();
        if (menuSelection == 0 || menuSelection == 1) {
            menuCursor.init(spriteSheet, 0, 11, 22, 24, 18);
            Sprite target; byte[] frames;
            if (menuSelection == 0) {
                target = menuCursor;
                frames = frameRunRight;
            } else {
                target = menuCursor;
                frames = frameSlide;
            }
            target.setSequence(frames);
        }
    }

    /**
     * Paints a help page. When dirty it rebuilds the cursor and the text "h" plus the page number.
     * It repaints everything only when the text has scrolled or on a full redraw, and otherwise
     * just the top bar. It animates the cursor every other paint and draws colour-cycling arrows
     * where a previous or next page exists.
     */
    public static final void drawMenu(Graphics g, boolean fullRedraw) {
        if (menuSelection == -1) {
            menuSelection = 0;
        }
        if (menuDirty == 1) {
            menuDirty = 0;
            lastMenuSel = -1;
            layoutMenu();
            menuCursor.setPosition((MainCanvas.screenWidth - menuCursor.frameWidth)/2, 3);
            menuBarHeight = menuCursor.frameHeight >= fontHeight ? menuCursor.frameHeight : fontHeight;
            menuBarHeight += 6;
            menu.clear();
            menu.setText(TextResources.text("h" + menuSelection));
            menu.setBounds(8, menuBarHeight, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 1, 0);
        }

        g.setColor(0x64701b);
        if (!fullRedraw && lastMenuSel == menu.topLine) {
            g.fillRect(0, 0, MainCanvas.screenWidth, menuBarHeight);
        } else {
            lastMenuSel = (byte)menu.topLine;
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0xffffff);
            menu.paint(g, true, true);
            menuFlag=0;
        }

        if ((menuFlag=(byte)(menuFlag ^ 1)) != 0) {
            menuCursor.nextFrame();
        }
        menuCursor.paint(g);
        if (++colorIndex >= MainCanvas.colors.length) {
            colorIndex = 0;
        }

        g.setColor(MainCanvas.colors[colorIndex]);
        // The arrow shifts left one pixel per colour step, so it moves as the colour cycles.
        int arrowX = (menuCursor.baseX-g.getFont().charWidth('<')+ MainCanvas.colors.length)/2 - colorIndex;
        int arrowY = menuCursor.baseY + (menuCursor.frameHeight - fontHeight)/2;
        if (menuSelection > 0) {
            g.drawChar('<', arrowX, arrowY, 0);
        }

        if (menuCanNext == 1) {
            g.drawChar('>', MainCanvas.screenWidth - arrowX - g.getFont().charWidth('>'), arrowY, 0);
        }

    }

    /**
     * Up and down scroll the text and left and right change page; any other key closes the menu
     * and resets it for next time. menuCanNext is then set from whether the text "h" plus the next
     * page number exists.
     */
    public static final void handleMenuKey(int key) {
        if (KeyState.isUp(key)) {
            menu.scroll(-1);
        } else if (KeyState.isDown(key)) {
            menu.scroll(1);
        } else if (KeyState.isLeft(key)) {
            if (menuSelection > 0) {
                --menuSelection;
                menuDirty = 1;
            }
        } else {
            if (!KeyState.isRight(key)) {
                menuCursor.reset();
                lastMenuSel = -1;
                menuSelection = -1;
                menuCanNext = 1;
                menuDirty = 1;
                menu.clear();
                gcAndPause();
                canvas.backToMenu();
                return;
            }
            if (menuCanNext == 1) {
                ++menuSelection;
                menuDirty = 1;
            }
        }

        menuCanNext = (byte)(TextResources.hasText("h" + (menuSelection + 1)) ? 1 : 0);
    }

    /**
     * Ends the game: drops enemies, platforms and the map, stops the music and reports the score
     * to the canvas, or 0 when a code was used.
     */
    private static final void finishGame() {
        int finalScore;
        clearEnemies();
        clearPlatforms();
        if (levelName != null) {
            Level.unloadMap(levelName);
            levelName = null;
        }

        sound.stop();
        gcAndPause();
        if (cheated == 1) {
            finalScore = 0;
        } else {
            finalScore = score;
        }
        canvas.onScoreChecked(true, finalScore);
    }
}
