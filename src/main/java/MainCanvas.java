/*
 * Runs the whole application on one canvas. A background thread started in the constructor loads
 * fonts, settings, scores, language text, images and music. It then loops: it handles at most one
 * pending key, advances the game in play state, paints, and sleeps so each frame lasts frameDelay
 * milliseconds. An integer state chooses what paint draws and how keys are handled: 0 loading
 * splash, 1 splash image, 2 language list, 3 main menu, 4 a screen drawn and driven by GameScreen,
 * 5 play, 6 name entry, 7 high scores, 8 closing. setState is the only method that writes state;
 * it also picks a screen transition, rebuilds soft-key commands and sets redraw flags, and during
 * a transition frames are drawn off screen and revealed by a wipe.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas
        extends GameCanvas implements Runnable, CommandListener {

    /**
     * Receives destroyApp(false) once the run loop ends.
     */
    public static Init app;
    public static GraphicsHelper utils;
    public static GameScreen field;
    private static Random random = new Random();
    /**
     * Last non-zero key code from keyPressed, taken by handleInput; 0 means no key is waiting.
     */
    private static int pendingKey = 0;
    public static Thread gameThread;
    private static Font titleFont;
    public static Font smallFont;
    public static int smallFontHeight;
    public static int spaceWidth;
    public static int labelWidth;
    private static int okWidth;
    private static int cancelWidth;
    public static KeyState keys;
    public static HighScores scores;
    public static DeviceInfo device;
    public static SoundPlayer music;
    public static TextResources language;
    public static TextMenu textMenu = new TextMenu();
    public Display display;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Target frame length in milliseconds for the run loop; setState sets it to 80, or to
     * GameScreen.frameDelay during play.
     */
    private static int frameDelay = 80;
    /**
     * Loading progress shown by drawSplash, from 0 to 100; it only grows.
     */
    private static int loadPercent;
    private static String loadText;
    /**
     * Sixteen grey levels rising to white and falling back; stepping an index through them makes
     * text pulse or roll.
     */
    public static int[] colors = {
        0x202020, 0x404040, 0x606060, 0x808080,
        0xa0a0a0, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0,
        0xffffff, 0xf0f0f0, 0xe0e0e0, 0xc0c0c0,
        0xa0a0a0, 0x808080, 0x606060, 0x404040
    };
    public static int languageIndex;
    private static int lastLanguageIndex;
    private static int listOffset;
    /**
     * Gap between language rows; stays -1 until drawLanguageList first lays out the list.
     */
    private static int listRowGap = -1;
    private static int titleMusicId = -1;
    private static int menuMode = 0;
    /**
     * Main menu item from 0 to 6; handleMenuKey wraps it and skips items that don't apply, and
     * buildMenuText turns it into menuText.
     */
    private static int menuIndex = 0;
    private static int menuItemIndex;
    private static String menuText;
    private static int menuTop;
    public static String primaryLabel;
    private static String okLabel;
    private static String cancelLabel;
    private static Command primaryCommand;
    private static Command okCommand;
    private static Command cancelCommand;
    private static int arrowWidth;
    private static int visibleRows;
    private static int scrollX;
    private static int selectedX;
    private static int selectedY;
    private static int colorIndex;
    private static String selectedText;
    private static int state = 0;
    private static byte initialized;
    private static byte painting;
    private static byte hiddenFlag;
    private static byte soundOff;
    private static byte savedFlag;
    private static byte gameStarted;
    private static byte hasSave;
    private static byte layoutDirty = 1;
    private static byte drawLanguageList;
    private static byte languageSelected;
    /**
     * While true, paint only calls super.paint and handleInput does nothing; true until the run
     * loop knows the screen size, and again while a key is being handled.
     */
    public static boolean busy = true;
    /**
     * Requests a full redraw; state changes, size changes and visibility events set it, and the
     * drawing code clears it.
     */
    public static boolean dirty = true;
    private static byte menuReset = 1;
    private static Image logo;
    private static Image logoSub;
    private static long splashStart;
    private static int pendingFrame = -1;
    private static Image splashImage;
    private static long splashStartTime;
    private static Font listFont;
    private static String scoreTitle;
    /**
     * Formatted score rows, built lazily by drawScores; null forces a rebuild from the current
     * table, so setState(7) clears it.
     */
    private static StringBuffer[] scoreLines;
    private static int titleX;
    private static int titleY;
    private static int colorPhase;
    private static int lineWidth;
    private static int listHeight;
    /**
     * Offset of the first score row inside the view; it starts at viewHeight, so the list scrolls
     * in from below.
     */
    private static int listScroll = -1;
    /**
     * 0 scrolls the score list up, 1 scrolls it down.
     */
    private static int scrollDir;
    private static int charCellWidth;
    private static int lineHeight;
    private static int listX;
    private static int headerHeight;
    private static int viewHeight;
    private static int lineChars;
    // width difference of 'W' and '.'; zero for a fixed-width font
    private static int widthSpread;
    private static int scoreDigits;
    private static byte confirmFlag;
    private static byte submitFlag;
    private static String alphabet;
    private static String nameTitle;
    private static String rankTitle;
    /**
     * Restored from settings and used to prefill the five name characters; it is trimmed of
     * surrounding whitespace only when added to the score table.
     */
    private static String playerName = "AAAAA";
    private static Font nameFont;
    /**
     * Zero-based row of the last entered score, which drawScores highlights; -1 when there is
     * none.
     */
    private static int editScoreIndex = -1;
    private static int titleXPos;
    private static int rankXPos;
    private static int nameHeaderY;
    private static int rankY;
    private static int newScore;
    private static int cursorIndex;
    private static int charIndex;
    private static char[] nameChars;
    private static int maxCharWidth;
    private static int nameCharHeight;
    private static int charGap;
    private static int nameStartX;
    private static int nameBaseY;
    private static int cursorSize;
    private static int cursorPulse;
    /**
     * Set by setState; the next full draw of the menu, name entry or scores plays the title music
     * and clears it.
     */
    private static byte needRedraw;
    /**
     * Screen size, reduced in play by the menu label width plus a space and by one small-font
     * line.
     */
    public static int lastWidth;
    public static int lastHeight;
    /**
     * True while a wipe runs; paint then draws into backBuffer and copies it out through wipeIn or
     * wipeOut.
     */
    public static boolean transitioning;
    private static int transitionType;
    /**
     * Phase of the running transition, taken from usedTransitions; wipeIn moves on both axes in
     * phase 0 and on one axis in phase 1.
     */
    private static byte transitionPhase;
    private static int transitionStep;
    /**
     * The last four transition types, oldest first; mode 0 of pickTransition avoids them.
     */
    private static int[] recentTransitions;
    /**
     * Next phase for each of the eight types, seeded at random and flipped on every use.
     */
    private static byte[] usedTransitions;
    /**
     * Off-screen image the size of the first painted frame; during a transition each state draws
     * here.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Toggled at the start of each wipeIn; in phase 1 it chooses the axis.
     */
    private static int transitionFlip;
    // percent steps of the sliding transition
    private static byte[] wipeTable = {
        1, 2, 4, 7, 11, 16, 22, 29, 37, 45, 53, 61, 69, 77, 85, 90, 94, 96, 98, 99, 100
    };
    /**
     * Graphics of the GameCanvas off-screen buffer; drawing there reaches the display only at
     * flushGraphics.
     */
    private static Graphics screenGraphics;
    private static byte exitRequested;
    private static byte savedWorld;
    /**
     * Graphics the current state draws into: backGraphics during a transition, otherwise
     * screenGraphics.
     */
    private static Graphics drawTarget;
    private static byte menuNeedsRefresh = 1;

    /**
     * Sets up the canvas and starts the thread that does all loading and runs the frame loop, so
     * the constructor returns before most resources exist; only the two splash logos and
     * GameScreen are created here.
     */
    public MainCanvas(Init app, Display display) {
        // false keeps key events flowing to keyPressed and keyReleased, which feed KeyState and
        // pendingKey.
        super(false);
        setFullScreenMode(true);
        // utils must exist before the loadImage calls below, which go through it.
        utils = new GraphicsHelper(this);
        this.app = app;
        this.display = display;
        this.display.setCurrent(this);
        logo = utils.loadImage("/de1.png");
        logoSub = utils.loadImage("/de2.png");
        nameChars = new char[5];
        field = new GameScreen(this, 0, 0);
        System.gc();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Runs on gameThread. It paints once so the full-screen size can be read, loads everything
     * through initResources while the splash shows progress, then loops until exitRequested is
     * set. The quit item, state 8 or a key in state 8 sets it.
     */
    public void run() {
        long elapsed;
        if (screenGraphics == null) {
            screenGraphics = getGraphics();
        }
        // busy is still true, so this paint only calls super.paint; the sizes are read after this
        // first shown frame.
        repaint();
        serviceRepaints();
        screenWidth = getWidth();
        screenHeight = getHeight();
        GameScreen.setScreenSize(screenWidth, screenHeight);
        // Clearing busy lets the repaints in setLoadProgress, called from initResources, draw the
        // loading splash.
        busy = false;
        initResources();
        lastWidth = screenWidth;
        lastHeight = screenHeight;
        while (exitRequested == 0) {
            long start = System.currentTimeMillis();
            handleInput();
            // Game logic advances only in play and only while not hidden; hideNotify sets
            // hiddenFlag, and startGame or a resume clears it.
            if (state == 5 && hiddenFlag == 0) {
                GameScreen.update();
            }
            paint(screenGraphics);
            // Sleeps for the rest of the frame: with frameDelay 80 and a 30 ms frame it sleeps 50
            // ms, and frames longer than frameDelay run back to back.
            elapsed = System.currentTimeMillis() - start;
            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {
                }
            }
        }
        // Music is stopped before destroyApp, so no player is left sounding when the loop ends.
        if (music != null) {
            music.stop();
        }
        app.destroyApp(false);
    }

    /**
     * Creates every long-lived object in a fixed order and reports progress to the splash between
     * steps. Settings are read before the SoundPlayer exists, so a saved sound-off choice can mute
     * it at once. The initialized flag, set at the end, makes later calls return at once.
     */
    private void initResources() {
        if (initialized == 1) {
            return;
        }
        int titleSize;
        int titleStyle;
        int titleFlags;
        smallFont = GraphicsHelper.createFont(0, 0, 8);
        spaceWidth = GraphicsHelper.charWidth(smallFont, ' ');
        smallFontHeight = smallFont.getHeight();
        // Three size classes choose the font arguments: both sides over 230, both sides over 120,
        // or smaller; GraphicsHelper.createFont interprets the three numbers.
        if (screenHeight > 120 && screenWidth > 120) {
            int listSize;
            int listStyle;
            int listFlags;
            if (screenHeight > 230 && screenWidth > 230) {
                titleSize = 0;
                titleStyle = 1;
                titleFlags = 16;
                titleFont = GraphicsHelper.createFont(titleSize, titleStyle, titleFlags);
                listSize = 32;
                listStyle = 1;
                listFlags = 16;
            } else {
                titleSize = 0;
                titleStyle = 1;
                titleFlags = 0;
                titleFont = GraphicsHelper.createFont(titleSize, titleStyle, titleFlags);
                listSize = 32;
                listStyle = 1;
                listFlags = 0;
            }
            listFont = GraphicsHelper.createFont(listSize, listStyle, listFlags);
            int nameSize = 0;
            int nameStyle = 1;
            int nameFlags = 16;
            nameFont = GraphicsHelper.createFont(nameSize, nameStyle, nameFlags);
        } else {
            titleSize = 0;
            titleStyle = 0;
            titleFlags = 8;
            titleFont = GraphicsHelper.createFont(titleSize, titleStyle, titleFlags);
            listFont = GraphicsHelper.createFont(32, 0, 8);
            int nameSize = 0;
            int nameStyle = 1;
            int nameFlags = 0;
            nameFont = GraphicsHelper.createFont(nameSize, nameStyle, nameFlags);
        }
        // -1 matches no type, so the first pickTransition in mode 0 can choose any of the eight.
        recentTransitions = new int[4];
        usedTransitions = new byte[8];
        for (int i = 0; i < recentTransitions.length; i++) {
            recentTransitions[i] = -1;
        }
        // Each type starts with a random phase; pickTransition reads it and flips it on every use.
        for (int i = 0; i < usedTransitions.length; i++) {
            if ((random.nextInt() & 1) != 0) {
                usedTransitions[i] = 1;
            }
        }
        setLoadProgress(0, "[init Menu]");
        // hasSave becomes 1 only when the Cfg record was complete; later checks use it to decide
        // whether languageIndex and soundOff hold saved values.
        hasSave = loadSettings();
        setLoadProgress(5, null);

        music = new SoundPlayer(15);
        if (hasSave == 1 && soundOff == 1) {
            music.setMuted(true);
        }
        setLoadProgress(10, null);

        setLoadProgress(10, "[init Device]");
        device = new DeviceInfo(display);
        setLoadProgress(14, null);
        setLoadProgress(17, null);
        keys = new KeyState(this);
        setLoadProgress(21, "[reading Scores]");
        scores = new HighScores("HiS", 10);
        setLoadProgress(28, null);
        // An empty table is seeded by GameScreen, so drawScores has a first row to size its
        // columns from.
        if (scores.count() == 0) {
            setLoadProgress(35, null);
            GameScreen.initHighScores();
        }
        setLoadProgress(42, "[loading Language]");
        language = new TextResources("/t");
        setLoadProgress(49, null);
        // A saved index outside the language list is not loaded here; onSplashDone or skipSplash
        // then resets it to the default and opens the language list.
        if (hasSave == 1 && languageIndex < TextResources.size()) {
            TextResources.load((String) TextResources.entries().elementAt(languageIndex));
        }
        setLoadProgress(56, "[loading Images]");
        setLoadProgress(59, null);
        splashImage = utils.loadImage("/bi.png");
        setLoadProgress(70, null);
        setLoadProgress(63, "[loading Music]");
        titleMusicId = music.addPlayer("/ti.mid");
        GameScreen.init();
        // Restores the world read by loadSettings; it is 0 when no settings were read, since
        // savedWorld then keeps its default.
        GameScreen.worldIndex = savedWorld;
        // arrowWidth spaces the scrolling arrows and is a divisor in drawMenu and
        // drawLanguageList, so it is set before either can be drawn.
        arrowWidth = GraphicsHelper.charWidth(titleFont, '>');
        setCommandListener(this);
        setLoadProgress(100, "");

        System.gc();
        // The splash stays for one more second counted from here; drawSplash compares against
        // splashStart and then calls onSplashDone.
        splashStart = System.currentTimeMillis();
        initialized = 1;
    }

    /**
     * The record layout is a validity byte, then the language index (int), soundOff, savedFlag, the
     * player name (UTF) and a world byte. The result is 1 only when the validity byte is non-zero
     * and every field was read. On a short record the exception is swallowed and 0 is returned,
     * but the fields read before the failure keep their new values.
     */
    private static byte loadSettings() {
        byte[] data;
        byte result = 0;
        if ((data = GraphicsHelper.loadRecord("Cfg")) == null) {
            return result;
        }
        ByteArrayInputStream buf = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(buf);
        try {
            // A zero first byte leaves every setting unchanged and reports no save.
            if (dataStream.readByte() != 0) {
                languageIndex = dataStream.readInt();
                soundOff = dataStream.readByte();
                savedFlag = dataStream.readByte();
                playerName = dataStream.readUTF();
                savedWorld = dataStream.readByte();
                result = 1;
            }
        } catch (Exception e) {
        }
        try {
            dataStream.close();
        } catch (Exception e) {
        }
        try {
            buf.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Writes the layout that loadSettings reads and stores it as the Cfg record; any exception is
     * swallowed, and hasSave then stays as it was.
     */
    public static void saveSettings() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(buf);
        try {
            dataStream.writeByte(1);
            dataStream.writeInt(languageIndex);
            dataStream.writeByte(soundOff);
            dataStream.writeByte(savedFlag);
            dataStream.writeUTF(playerName);
            // When field is null the world byte is left out, and loadSettings then reads the
            // shorter record as incomplete and returns 0.
            if (field != null) {
                dataStream.writeByte(GameScreen.worldIndex);
            }
            GraphicsHelper.saveRecord("Cfg", buf.toByteArray());
            hasSave = 1;
        } catch (Exception e) {
        }
        try {
            dataStream.close();
        } catch (Exception e) {
        }
        try {
            buf.close();
        } catch (Exception e) {
        }
    }

    /**
     * Updates the loading splash synchronously: repaint plus serviceRepaints makes paint draw
     * state 0 before the loading step continues.
     */
    public final void setLoadProgress(int percent, String message) {
        // Progress only grows: a call with 10 right after 10 returns at once, and its message is
        // not shown either.
        if (percent <= loadPercent) {
            return;
        }
        // Values over 100 are clamped to 100; a null message keeps the previous label.
        loadPercent = percent > 100 ? 100 : percent;
        if (message != null) {
            loadText = message;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Called by the platform when the canvas size changes; the new size is used from the next full
     * redraw, which dirty requests.
     */
    public final void sizeChanged(int w, int h) {
        if (field != null) {
            GameScreen.setScreenSize(w, h);
        }
        screenWidth = w;
        screenHeight = h;
        dirty = true;
        layoutDirty = 1;
    }

    /**
     * The play soft key and the name-entry Cancel both return to the menu. In play the game music
     * is stopped first, and gameStarted stays set, so menu item 0 can resume the game.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == primaryCommand || cmd == cancelCommand) {
            if (state == 5) {
                GameScreen.stopMusic();
            }
            setState(3);
        }
        // OK only sets confirmFlag; drawNameEntry finishes the entry over the next two frames.
        if (cmd == okCommand && state == 6) {
            confirmFlag = 1;
        }
    }

    /**
     * menuItemIndex chooses the level. hiddenFlag is cleared after setState so the run loop starts
     * updating the game, and gameStarted lets menu item 0 resume it later.
     */
    private void startGame() {
        GameScreen.startLevel(menuItemIndex);
        setState(5);
        hiddenFlag = 0;
        gameStarted = 1;
    }

    /**
     * Called with the result of a finished game, and clears gameStarted so menu item 0 no longer
     * resumes. A qualifying score with rank 0 goes straight to the table, any other rank opens
     * name entry, and a score that doesn't qualify returns to the menu.
     */
    public final void onScoreChecked(boolean qualified, int score) {
        gameStarted = 0;
        if (qualified) {
            int rank = scores.rankOf(score);
            if (rank == 0) {
                setState(7);
                return;
            }
            // Setting alphabet to null makes drawNameEntry reload its texts and recompute its
            // layout; clearing both flags stops an earlier confirm from submitting at once.
            cursorIndex = 0;
            alphabet = null;
            submitFlag = 0;
            confirmFlag = 0;
            newScore = score;
            setState(6);
            return;
        } else {
            setState(3);
        }
    }

    /**
     * Rebuilds the LCDUI commands on devices without a soft-right key. Play gets one command with
     * the menu label, name entry gets OK and Cancel, and menu, scores and state 9 remove all
     * three; commandAction maps them back to actions.
     */
    private void updateCommands(int newState) {
        if (newState == 5) {
            if (primaryCommand != null) {
                removeCommand(primaryCommand);
            }
            primaryCommand = new Command(primaryLabel, Command.EXIT, 1);
            addCommand(primaryCommand);
        }
        if (newState == 6) {
            if (primaryCommand != null) {
                removeCommand(primaryCommand);
            }
            okCommand = new Command(okLabel, Command.EXIT, 1);
            cancelCommand = new Command(cancelLabel, Command.BACK, 1);
            addCommand(okCommand);
            addCommand(cancelCommand);
        }
        if (newState == 3 || newState == 7 || newState == 9) {
            if (primaryCommand != null) {
                removeCommand(primaryCommand);
            }
            if (okCommand != null) {
                removeCommand(okCommand);
            }
            if (cancelCommand != null) {
                removeCommand(cancelCommand);
            }
        }
    }

    /**
     * Compares newState with the old state, which is overwritten only at the end, so the checks
     * below see where the change comes from.
     */
    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        // Play and name entry keep any transition that is already running. Loading splash to
        // splash image and the exit use types 0 to 3, and splash image to menu uses types 4 to 7.
        // Every other change picks a random type that was not used recently.
        if (newState != 6 && newState != 5) {
            if (newState == 1 && state == 0) {
                pickTransition((byte) 1);
            } else if (newState == 3 && state == 1) {
                pickTransition((byte) 2);
            } else if (newState == 8) {
                pickTransition((byte) 1);
            } else {
                resetTransition();
            }
        }
        layoutDirty = 1;
        // Entering play stops the title music and measures the menu label; lastWidth and
        // lastHeight shrink by that label plus a space and by one small-font line.
        if (newState == 5) {
            music.stop();
            primaryLabel = TextResources.text("m");
            labelWidth = smallFont.stringWidth(primaryLabel);
            lastWidth = screenWidth - labelWidth - spaceWidth;
            lastHeight = screenHeight - smallFontHeight;
        }
        // Name entry needs the OK and Cancel widths for drawSoftKeys before its first frame.
        if (newState == 6) {
            okLabel = TextResources.text("mok");
            cancelLabel = TextResources.text("mca");
            okWidth = smallFont.stringWidth(okLabel);
            cancelWidth = smallFont.stringWidth(cancelLabel);
        }
        if (!KeyState.hasSoftRightKey()) {
            updateCommands(newState);
        }
        // Entering the menu from play, or from an early state before menuTop has been placed,
        // makes drawMenu restart the title music; menuReset makes it rebuild the text.
        if (newState == 3) {
            if (state == 5 || state < 3 && menuTop == 0) {
                needRedraw = 1;
            }
            menuReset = 1;
        }
        // The score list restarts the title music unless it is entered from name entry, state 9 or
        // the menu; clearing scoreLines makes drawScores rebuild from the current table.
        if (newState == 7) {
            if (state != 6 && state != 9 && state != 3) {
                needRedraw = 1;
            }
            scoreLines = null;
        }
        if (newState == 6) {
            needRedraw = 1;
        }
        state = newState;
        dirty = true;
        // Play runs at GameScreen's frame length and every other state at 80 ms.
        frameDelay = state == 5 ? GameScreen.frameDelay : 80;
        System.gc();
    }

    /**
     * Pauses play when the canvas is hidden. hiddenFlag stops updates and drawing, keyState is
     * cleared so no key stays held, and all music is stopped.
     */
    public final void hideNotify() {
        dirty = true;
        if (state == 5 && hiddenFlag == 0) {
            if (field != null) {
                GameScreen.stopMusic();
            }
            hiddenFlag = 1;
        }
        if (keys != null) {
            KeyState.keyState = 0;
        }
        if (music != null) {
            music.stop();
        }
    }

    /**
     * When the canvas is shown again, a paused game goes to the menu instead of resuming directly;
     * menu item 0 resumes it. Any running transition is dropped, so the next frame draws straight
     * to the screen.
     */
    public final void showNotify() {
        dirty = true;
        transitioning = false;
        if (state == 5) {
            if (hiddenFlag == 0) {
                if (field != null) {
                    GameScreen.stopMusic();
                }
                hiddenFlag = 1;
            }
            setState(3);
        }
        needRedraw = 1;
        if (keys != null) {
            KeyState.keyState = 0;
        }
    }

    /**
     * Slides the back buffer in from an edge or a corner over 21 steps, with wipeTable giving the
     * percent already on screen. Bit 0 of direction chooses left or right, and bit 1 chooses top
     * or bottom.
     */
    private static void wipeIn(Graphics g, Image img, int direction) {
        int dx = 0;
        int dy = 0;
        int w = img.getWidth();
        int h = img.getHeight();
        // transitionFlip toggles once per transition; in phase 1 it chooses whether this slide
        // moves horizontally or vertically, while phase 0 moves on both axes.
        if (transitionStep == 0) {
            transitionFlip ^= 1;
        }
        if (transitionPhase == 0 || transitionFlip == 0) {
            int sx, ex;
            if ((direction & 1) == 0) {
                // With bit 0 clear the offset is w times the percent minus w. For w 240 at step 0
                // that is 2 - 240 = -238, so the image sits almost fully to the left, and at step
                // 20 it is 0. With bit 0 set the offset is positive and the image comes in from
                // the right.
                sx = w * wipeTable[transitionStep] / 100;
                ex = w;
            } else {
                sx = w;
                ex = w * wipeTable[transitionStep] / 100;
            }
            dx = sx - ex;
        }
        if (transitionPhase == 0 || transitionFlip != 0) {
            int sy, ey;
            if ((direction & 2) == 0) {
                sy = h * wipeTable[transitionStep] / 100;
                ey = h;
            } else {
                sy = h;
                ey = h * wipeTable[transitionStep] / 100;
            }
            dy = sy - ey;
        }
        g.setClip(0, 0, w, h);
        g.drawImage(img, dx, dy, 0);
        // The last step drawn is 20, the final wipeTable entry, and transitioning ends after it.
        transitionStep++;
        if (transitionStep > 20) {
            transitioning = false;
        }
    }

    /**
     * Reveals the back buffer in 15-pixel bands starting from one edge: 0 top, 1 bottom, 2 left, 3
     * right. Each band grows by one line per step, and the band at distance dist starts dist/15
     * steps after the first, which staggers the sweep.
     */
    private static void wipeOut(Graphics g, Image img, int edge) {
        int progress = 0;
        int maxDist = edge < 2 ? screenHeight : screenWidth;
        for (int dist = 0; dist < maxDist; dist += 15) {
            // For transitionStep 3 from the top: band 0 shows 3 lines, band 15 shows 2 and band 30
            // shows 1; band 45 has step 0 and ends the loop.
            int step = transitionStep - dist / 15;
            if (step <= 0) {
                break;
            }
            // Bands past 16 steps are complete; they are counted and then covered together by the
            // next partial band's larger clip instead of being drawn one by one.
            if (step > 16) {
                progress++;
            } else if (progress != 0) {
                if (edge == 0) {
                    g.setClip(0, 0, screenWidth, dist + step);
                } else if (edge == 1) {
                    g.setClip(0, screenHeight - dist - 15, screenWidth, screenHeight);
                } else if (edge == 2) {
                    g.setClip(0, 0, dist + step, screenHeight);
                } else {
                    g.setClip(screenWidth - dist - 15, 0, screenWidth, screenHeight);
                }
                g.drawImage(img, 0, 0, 0);
                progress = 0;
            } else {
                if (edge == 0) {
                    g.setClip(0, dist, screenWidth, step);
                } else if (edge == 1) {
                    g.setClip(0, screenHeight - dist - 15, screenWidth, step);
                } else if (edge == 2) {
                    g.setClip(dist, 0, step, screenHeight);
                } else {
                    g.setClip(screenWidth - dist - 15, 0, step, screenHeight);
                }
                g.drawImage(img, 0, 0, 0);
            }
        }
        // The sweep ends once the farthest band has had its steps: for a height of 320 that is
        // after the frame with step 36.
        if (++transitionStep > 15 + maxDist / 15) {
            transitioning = false;
        }
    }

    public static void resetTransition() {
        pickTransition((byte) 0);
    }

    /**
     * Starts a transition and records it. Mode 0 draws any of the eight types not among the last
     * four; only four are excluded, so a free type always exists. Mode 1 draws 0 to 3, the band
     * sweeps of wipeOut, and mode 2 draws 4 to 7, the slides of wipeIn.
     */
    private static void pickTransition(byte mode) {
        transitioning = true;
        transitionStep = 0;
        if (mode == 0) {
            // pick a transition not among the recently used ones
            do {
                transitionType = (random.nextInt() & 0xff) % 8;
                int i = 0;
                while (i < recentTransitions.length) {
                    if (transitionType == recentTransitions[i]) {
                        break;
                    }
                    i++;
                }
                if (i == recentTransitions.length) {
                    break;
                }
            } while (true);
        } else {
            transitionType = random.nextInt() & 3;
            if (mode == 2) {
                transitionType += 4;
            }
        }
        int j;
        // Shifts the history left and appends, so recentTransitions holds the last four types,
        // oldest first.
        for (j = 0; j < recentTransitions.length - 1; j++) {
            recentTransitions[j] = recentTransitions[j + 1];
        }
        recentTransitions[j] = transitionType;
        // Uses the stored phase and flips it, so two uses of the same type alternate between phase
        // 0 and phase 1.
        transitionPhase = usedTransitions[transitionType];
        usedTransitions[transitionType] = (byte) (transitionPhase == 1 ? 0 : 1);
    }

    public static void stopTransition() {
        transitioning = false;
    }

    /**
     * Draws one frame for the current state. While a transition runs, the state is drawn into
     * backBuffer and then revealed on the real screen by a wipe; otherwise it is drawn directly.
     * flushGraphics then pushes the canvas buffer to the display.
     */
    public final void paint(Graphics g) {
        if (painting == 1 || busy) {
            // A repaint asked for by flushGraphics shows the frame already drawn off screen.
            super.paint(g);
            return;
        }
        // While painting is set, reentrant calls fall back to super.paint and handleInput leaves
        // the pending key for a later frame.
        painting = 1;
        if (screenGraphics == null) {
            screenGraphics = getGraphics();
        }
        Graphics realScreen = screenGraphics;
        // The back buffer is created once, at the size of the first drawn frame.
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
        }
        drawTarget = backGraphics != null && transitioning ? backGraphics : realScreen;
        if (titleFont != null) {
            GraphicsHelper.setFont(drawTarget, titleFont);
        }
        // Each state starts with a full-screen clip, because earlier drawing leaves narrower clips
        // behind: wipeOut, and the partial redraws of name entry and scores.
        drawTarget.setClip(0, 0, screenWidth, screenHeight);
        switch (state) {
            case 0:
                drawSplash(drawTarget);
                break;
            case 1:
                drawSplashImage(drawTarget);
                break;
            case 2:
                drawLanguageList(drawTarget);
                break;
            case 3:
                drawMenu(drawTarget);
                break;
            case 4:
                GameScreen.drawMenu(drawTarget, dirty);
                dirty = false;
                break;
            case 5:
                if (hiddenFlag != 0) {
                    break;
                }
                drawPlay(drawTarget);
                break;
            case 6:
                drawNameEntry(drawTarget);
                drawSoftKeys(drawTarget);
                break;
            case 7:
                drawScores(drawTarget);
                break;
            // Exit state: blacks out the screen on a full redraw, and once the exit transition has
            // finished sets exitRequested so the run loop stops.
            case 8:
                if (dirty) {
                    GraphicsHelper.setDrawColorRgb(drawTarget, 0, 0, 0);
                    drawTarget.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (!transitioning) {
                    exitRequested = 1;
                }
                break;
        }
        // Types below 4 are band sweeps and types 4 to 7 are slides; wipeIn receives 0 to 3 as its
        // direction bits.
        if (backGraphics != null && transitioning) {
            drawTarget = realScreen;
            if (transitionType < 4) {
                wipeOut(drawTarget, backBuffer, transitionType);
            } else {
                wipeIn(drawTarget, backBuffer, transitionType - 4);
            }
        }
        flushGraphics();
        painting = 0;
    }

    /**
     * Draws OK at the bottom left and Cancel at the bottom right of name entry, on red rounded
     * boxes of one shared width, with each label centered in its box.
     */
    private static void drawSoftKeys(Graphics g) {
        if (state == 6) {
            // Example: OK 20 and Cancel 40 pixels wide with a space of 4 give boxes 44 wide;
            // Cancel then starts 2 pixels into its box and OK 12 pixels into its box.
            int width = (cancelWidth > okWidth ? cancelWidth : okWidth) + spaceWidth;
            GraphicsHelper.setFont(g, smallFont);
            GraphicsHelper.setDrawColor(g, 0xff0000);
            g.fillRoundRect(screenWidth - width, screenHeight - smallFontHeight, width, smallFontHeight, 5, 5);
            GraphicsHelper.setDrawColor(g, 0xffffff);
            GraphicsHelper.drawText(g, cancelLabel,
                    screenWidth - width + (width - cancelWidth) / 2,
                    screenHeight - smallFontHeight, 0);
            GraphicsHelper.setDrawColor(g, 0xff0000);
            g.fillRoundRect(0, screenHeight - smallFontHeight, width, smallFontHeight, 5, 5);
            GraphicsHelper.setDrawColor(g, 0xffffff);
            GraphicsHelper.drawText(g, okLabel,
                    (width - okWidth) / 2,
                    screenHeight - smallFontHeight, 0);
        }
    }

    private static void drawPlay(Graphics g) {
        GameScreen.draw(g, dirty);
        if (state == 5) {
            dirty = false;
            // Read again every frame, so a change to GameScreen.frameDelay during play takes
            // effect at once.
            frameDelay = GameScreen.frameDelay;
        }
    }

    /**
     * Shows the loading screen: the first logo centered, with the second logo below it used as a
     * progress bar. Once loading has finished and one more second has passed, it hands over to
     * onSplashDone instead of drawing.
     */
    private final void drawSplash(Graphics g) {
        GraphicsHelper.setFont(g, GraphicsHelper.createFont(0, 0, 8));
        GraphicsHelper.setDrawColor(g, 0xffffff);
        int w = getWidth();
        int h = getHeight();
        if (splashStart != 0L && splashStart + 1000L < System.currentTimeMillis()) {
            onSplashDone();
            return;
        }
        g.fillRect(0, 0, w, h);
        if (logo != null) {
            GraphicsHelper.drawImage(g, logo, 0, (h - (logo.getHeight() + logoSub.getHeight() + 3)) / 2, 1);
        }
        if (logoSub != null && loadPercent != 0) {
            // The bar is uncovered from the middle outward. For a 100-pixel logo at 40 percent,
            // barWidth is 40 and barOffset 30, so white rectangles cover 30 pixels on each side
            // and 40 stay visible.
            int barWidth = logoSub.getWidth() * loadPercent / 100;
            int barOffset = (logoSub.getWidth() - barWidth) / 2;
            int barY = (h - (logo.getHeight() + logoSub.getHeight() + 3)) / 2 + logo.getHeight() + 3;
            int barX = (w - logoSub.getWidth()) / 2;
            GraphicsHelper.drawImage(g, logoSub, barX, barY, 0);
            if (loadPercent < 100) {
                g.fillRect(barX, barY, barOffset, logoSub.getHeight());
                g.fillRect(barX + logoSub.getWidth() - barOffset, barY, barOffset, logoSub.getHeight());
            }
        }
    }

    /**
     * Shows the splash image for three seconds, counted from the first frame after the entering
     * transition has finished; a missing image skips straight on. skipSplash then goes to the
     * language list or the menu.
     */
    private void drawSplashImage(Graphics g) {
        if (splashStartTime == 0L && !transitioning) {
            splashStartTime = System.currentTimeMillis();
        }
        if (splashImage == null || !transitioning && splashStartTime != 0L && splashStartTime + 3000L < System.currentTimeMillis()) {
            skipSplash();
        } else {
            // The background is cleared only on a full redraw; the image is drawn every frame.
            if (dirty) {
                dirty = false;
                GraphicsHelper.setDrawColor(g, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            GraphicsHelper.drawImage(g, splashImage, 0, 0, 3);
        }
    }

    /**
     * Handles three cases, one per frame. After a choice it first draws the chosen language's name
     * alone; on the next frame it applies the choice and leaves for the menu; otherwise it draws
     * the list with the highlighted entry animated.
     */
    private void drawLanguageList(Graphics g) {
        Font font = GraphicsHelper.getFont(g);
        int lineHeightVal = font.getHeight();
        if (drawLanguageList == 1) {
            drawLanguageList = 0;
            GraphicsHelper.setDrawColor(g, 0x64701b);
            g.fillRect(0, 0, screenWidth, screenHeight);
            GraphicsHelper.setDrawColor(g, -1);
            String name = TextResources.displayName(languageIndex);
            if (name == null) {
                name = "...";
            }
            GraphicsHelper.drawText(g, name, (screenWidth - font.stringWidth(name)) / 2, (screenHeight - font.getHeight()) / 2, 0);
            return;
        }
        // Second frame of a choice: loads the chosen texts, rebuilds the menu label in that
        // language, switches to the menu and then saves, so the saved record already holds the new
        // languageIndex.
        if (languageSelected == 1) {
            languageSelected = 0;
            TextResources.load((String) TextResources.entries().elementAt(languageIndex));
            buildMenuText();
            setState(3);
            saveSettings();
            return;
        }
        // The list is redrawn only on a full redraw or a changed selection; other frames only
        // animate the highlighted entry.
        if (dirty || languageIndex != lastLanguageIndex) {
            int count = TextResources.size();
            Vector names = TextResources.entries();
            lastLanguageIndex = languageIndex;
            dirty = false;
            // The row layout is computed once. The division needs at least two entries; state 2 is
            // reached only when more than one language exists.
            if (listRowGap < 0) {
                listRowGap = (screenHeight - lineHeightVal * count) / (count - 1);
                if (listRowGap > lineHeightVal) {
                    listRowGap = lineHeightVal;
                } else if (listRowGap < 0) {
                    listRowGap = 0;
                }
                // Example: height 320, line height 20 and five languages give a gap of (320-100)/4
                // = 55, capped to 20, and an offset of (320-100-80)/2 = 70, which centers the
                // block.
                listOffset = (screenHeight - lineHeightVal * count - (count - 1) * listRowGap) / 2;
                if (listOffset < 0) {
                    listOffset = 0;
                }
            }
            GraphicsHelper.setDrawColor(g, 0x64701b);
            g.fillRect(0, 0, screenWidth, screenHeight);
            GraphicsHelper.setDrawColor(g, -1);
            // The highlighted entry is not drawn in this loop; its position and text go to
            // drawColorScroller, and visibleRows is the number of arrows that fit between it and
            // the screen edge.
            for (int i = 0; i < count; i++) {
                String entry = (String) names.elementAt(i);
                if (i == languageIndex) {
                    selectedX = (screenWidth - font.stringWidth(entry)) / 2;
                    selectedY = listOffset + i * (lineHeightVal + listRowGap);
                    visibleRows = selectedX / arrowWidth + 1;
                    selectedText = entry;
                } else {
                    GraphicsHelper.setDrawColor(g, -1);
                    GraphicsHelper.drawText(g, entry, 0, listOffset + i * (lineHeightVal + listRowGap), 129);
                }
            }
        }
        drawColorScroller(g, colors, -1, false);
    }

    /**
     * Sets menuText from menuIndex, or from menuItemIndex when menuMode is 1, and flags drawMenu
     * to center the new text again.
     */
    private static void buildMenuText() {
        menuNeedsRefresh = 1;
        if (menuMode == 0) {
            switch (menuIndex) {
                case 0:
                    // Item 0 is offered only with a game in progress or a saved world above 0;
                    // otherwise the selection moves to item 1.
                    if (gameStarted != 1 && GameScreen.worldIndex == 0) {
                        menuIndex = 1;
                        menuText = TextResources.text("mst");
                        break;
                    }
                    menuText = TextResources.text("mre");
                    break;
                case 1:
                    menuText = TextResources.text("mst");
                    break;
                case 2:
                    menuText = TextResources.text("mhe");
                    break;
                case 3:
                    menuText = TextResources.text("mso") + " " + TextResources.text(soundOff == 1 ? "off" : "on");
                    break;
                case 4:
                    menuText = TextResources.text("msc");
                    break;
                case 5:
                    menuText = TextResources.text("mla");
                    break;
                case 6:
                    menuText = TextResources.text("mqu");
                    break;
                default:
                    return;
            }
        } else if (menuMode == 1) {
            // Index 0 uses the key mmo0 and every other index uses mba.
            String keyName = menuItemIndex < 1 ? "mmo" + menuItemIndex : "mba";
            menuText = TextResources.text(keyName);
        }
    }

    // draws the selected text framed by scrolling, color-cycling arrows; -1 as text color follows the palette
    private static void drawColorScroller(Graphics g, int[] palette, int textColor, boolean menu) {
        // colorIndex advances by one per call, so the palette appears to travel along the arrows
        // from frame to frame. scrollX moves all arrows one pixel per frame within one arrow
        // width: inward for the menu, outward for the language list.
        int idx = colorIndex;
        // The left row ends one and a half arrows before the text. Example: screen 240, text 80
        // wide and arrows 8 wide give selectedX 80, visibleRows 11 and a left start of 80 - 12 -
        // 88 = -20, so the row begins off screen.
        int baseX = selectedX - arrowWidth - arrowWidth / 2;
        baseX -= visibleRows * arrowWidth;
        colorIndex++;
        if (colorIndex >= palette.length) {
            colorIndex = 0;
        }
        if (menu) {
            scrollX++;
            if (scrollX >= arrowWidth) {
                scrollX = 0;
            }
        } else {
            scrollX--;
            if (scrollX < 0) {
                scrollX = arrowWidth - 1;
            }
        }
        for (int k = 0; k < visibleRows; k++) {
            if (menu) {
                idx--;
                if (idx < 0) {
                    idx = palette.length - 1;
                }
                GraphicsHelper.setDrawColor(g, palette[idx]);
                GraphicsHelper.drawChar(g, '>', baseX + k * arrowWidth + scrollX, selectedY, 0);
            } else {
                idx++;
                if (idx >= palette.length) {
                    idx = 0;
                }
                GraphicsHelper.setDrawColor(g, palette[idx]);
                GraphicsHelper.drawChar(g, '<', baseX + k * arrowWidth + scrollX, selectedY, 0);
            }
        }
        // With -1 the text takes the palette entry reached after the left row, which matches the
        // arrows beside it.
        GraphicsHelper.setDrawColor(g, textColor == -1 ? palette[idx] : textColor);
        GraphicsHelper.drawText(g, selectedText, selectedX, selectedY, 128);
        // screenWidth - selectedX is the text's right edge because selectedX centers the text; in
        // the example above the right row starts at 160 + 12 = 172.
        int rightBaseX = screenWidth - selectedX + arrowWidth + arrowWidth / 2;
        for (int k = 0; k < visibleRows; k++) {
            if (menu) {
                GraphicsHelper.setDrawColor(g, palette[idx]);
                GraphicsHelper.drawChar(g, '<', rightBaseX + k * arrowWidth - scrollX, selectedY, 0);
                idx++;
                if (idx >= palette.length) {
                    idx = 0;
                }
                continue;
            }
            GraphicsHelper.setDrawColor(g, palette[idx]);
            GraphicsHelper.drawChar(g, '>', rightBaseX + k * arrowWidth - scrollX, selectedY, 0);
            idx--;
            if (idx < 0) {
                idx = palette.length - 1;
            }
        }
    }

    /**
     * Draws the main menu: the current item as centered text framed by arrows, over a scene drawn
     * by GameScreen. A full rebuild happens on a reset, a full redraw or missing text.
     */
    private static void drawMenu(Graphics g) {
        if (menuReset == 1 || dirty || menuText == null) {
            if (layoutDirty == 1) {
                layoutDirty = 0;
            }
            buildMenuText();
            dirty = true;
            menuReset = 0;
            // menuTop is set once, one font line above the bottom of the screen.
            if (menuTop == 0) {
                menuTop = screenHeight - GraphicsHelper.getFont(g).getHeight();
                if (menuTop + GraphicsHelper.getFont(g).getHeight() > screenHeight) {
                    menuTop = screenHeight - GraphicsHelper.getFont(g).getHeight();
                }
            }
        }
        boolean needsBackground;
        // After a text change the item is centered again and the screen blacked out, which also
        // makes the scene redraw its background.
        if (menuNeedsRefresh == 1) {
            menuNeedsRefresh = 0;
            selectedX = (screenWidth - GraphicsHelper.getFont(g).stringWidth(menuText)) / 2;
            selectedY = menuTop;
            visibleRows = selectedX / arrowWidth + 1;
            selectedText = menuText;
            GraphicsHelper.setDrawColor(g, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            needsBackground = true;
        } else {
            needsBackground = dirty;
        }
        // A non-zero return from the scene moves the item to that y.
        int overlayHeight = GameScreen.drawScrollingScene(g, needsBackground, selectedY);
        if (overlayHeight != 0) {
            selectedY = overlayHeight;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        dirty = false;
        drawColorScroller(g, colors, 0xffffff, true);
        // needRedraw from setState starts the title music once and requests a full redraw on the
        // next frame.
        if (needRedraw == 1) {
            needRedraw = 0;
            music.play(titleMusicId, 0);
            dirty = true;
        }
    }

    public final void backToMenu() {
        setState(3);
    }

    /**
     * Returns 0 for a character missing from the alphabet, so editing such a character starts
     * counting from the first letter.
     */
    private static int indexOfChar(char c) {
        for (int i = 0; i < alphabet.length(); i++) {
            if (alphabet.charAt(i) == c) {
                return i;
            }
        }
        return 0;
    }

    private static void clearBackground(Graphics g) {
        GraphicsHelper.setDrawColor(g, 0x64701b);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Name entry for a new high score: five characters are edited one at a time under a bobbing
     * cursor, with a title and the rank above them. Confirming takes two frames: the first draws
     * the language name on a cleared screen, and the next stores the name and score and opens the
     * table.
     */
    private void drawNameEntry(Graphics g) {
        GraphicsHelper.setFont(g, nameFont);
        // First frame after entering: alphabet is null, so the texts and the whole layout are
        // computed here once.
        if (alphabet == null) {
            alphabet = TextResources.text("sch");
            nameTitle = TextResources.text("sti");
            rankTitle = TextResources.text("sgr") + " " + scores.rankOf(newScore);
            int i;
            // Prefills from the saved name and pads with the alphabet's first character up to five
            // characters.
            for (i = 0; i < nameChars.length && i < playerName.length(); i++) {
                nameChars[i] = playerName.charAt(i);
            }
            while (i < nameChars.length) {
                nameChars[i] = alphabet.charAt(0);
                i++;
            }
            charIndex = indexOfChar(nameChars[cursorIndex]);
            maxCharWidth = 0;
            for (int j = 0; j < alphabet.length(); j++) {
                int w = GraphicsHelper.charWidth(nameFont, alphabet.charAt(j));
                if (w > maxCharWidth) {
                    maxCharWidth = w;
                }
            }
            // Widths are rounded up to even numbers so halving them in the cursor math stays
            // exact.
            if ((maxCharWidth & 1) != 0) {
                maxCharWidth++;
            }
            nameCharHeight = nameFont.getHeight();
            cursorSize = maxCharWidth;
            cursorSize &= ~1;
            // Free width after five cells and a one-cell margin on each side, split over four gaps
            // and capped at one cell. Example: width 240, cell 14: 240-70-28 = 142, 142/4 = 35,
            // capped to 14, and nameStartX = (240-70-56)/2 = 57.
            charGap = screenWidth - maxCharWidth * nameChars.length - 2 * maxCharWidth;
            if (charGap > 0) {
                charGap /= nameChars.length - 1;
                if (charGap > maxCharWidth) {
                    charGap = maxCharWidth;
                }
            } else {
                charGap = 0;
            }
            nameStartX = (screenWidth - maxCharWidth * nameChars.length - charGap * (nameChars.length - 1)) / 2;
            titleXPos = (screenWidth - titleFont.stringWidth(nameTitle)) / 2;
            rankXPos = (screenWidth - titleFont.stringWidth(rankTitle)) / 2;
            // The name row sits at two thirds of the height, with the title and rank spaced above
            // it. Example: height 320 and a line of 20 give nameBaseY 213, nameHeaderY (213-40)/2
            // = 86 and rankY (213-86-20)/2 + 86 = 139.
            nameBaseY = screenHeight * 2 / 3;
            nameHeaderY = (nameBaseY - 2 * nameCharHeight) / 2;
            rankY = (nameBaseY - nameHeaderY - nameCharHeight) / 2 + nameHeaderY;
        }
        if (confirmFlag == 1) {
            confirmFlag = 0;
            submitFlag = 1;
            clearBackground(g);
            String name = TextResources.displayName(languageIndex);
            if (name == null) {
                name = "...";
            }
            GraphicsHelper.setFont(g, titleFont);
            GraphicsHelper.setDrawColor(g, 0xffffff);
            GraphicsHelper.drawText(g, name, 0, 0, 131);
            return;
        }
        // Second confirm frame. The rank is taken before add, so editScoreIndex is the zero-based
        // row the new entry will take, and drawScores highlights it; the name goes to settings
        // before the table is saved.
        if (submitFlag == 1) {
            submitFlag = 0;
            editScoreIndex = scores.rankOf(newScore) - 1;
            playerName = new String(nameChars);
            saveSettings();
            scores.add(playerName.trim(), newScore);
            scores.save();
            setState(7);
            return;
        }
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        // A full redraw clears everything. Otherwise only a band around the name row is cleared
        // and redrawn: from one cell left of the first character, across all cells plus two, and
        // three lines tall from one line above the baseline.
        if (dirty) {
            if (needRedraw == 1) {
                needRedraw = 0;
                music.play(titleMusicId, 0);
            }
            dirty = false;
            clipX = 0;
            clipY = 0;
            clipW = screenWidth;
            clipH = screenHeight;
        } else {
            clipX = nameStartX - maxCharWidth;
            clipY = nameBaseY - nameCharHeight;
            clipW = maxCharWidth * (nameChars.length + 2) + (nameChars.length - 1) * charGap;
            clipH = 3 * nameFont.getHeight();
        }
        g.setClip(clipX, clipY, clipW, clipH);
        clearBackground(g);
        GraphicsHelper.setDrawColor(g, 0xffffff);
        for (int i = 0; i < nameChars.length; i++) {
            int xOffset = 1 + (maxCharWidth - GraphicsHelper.charWidth(nameFont, nameChars[i])) / 2;
            int x = nameStartX + i * maxCharWidth + i * charGap;
            GraphicsHelper.setDrawColor(g, 0xffffff);
            GraphicsHelper.drawChar(g, nameChars[i], x + xOffset, nameBaseY, 128);
        }
        colorPhase++;
        if (colorPhase >= colors.length) {
            colorPhase = 0;
        }
        GraphicsHelper.setFont(g, titleFont);
        GraphicsHelper.setDrawColor(g, 0xffffff);
        GraphicsHelper.drawText(g, nameTitle, titleXPos, nameHeaderY, 128);
        GraphicsHelper.drawText(g, rankTitle, rankXPos, rankY, 128);
        GraphicsHelper.setFont(g, nameFont);
        GraphicsHelper.setDrawColor(g, colors[colorPhase]);
        // cursorPulse cycles from 2 up to cursorSize/4 + 2 and back to 2, moving both chevrons
        // away from the character and back; with cursorSize 14 it takes 3, 4, 5 and 2 in turn.
        if (cursorPulse++ >= cursorSize / 4 + 2) {
            cursorPulse = 2;
        }
        int xOffset = 1 + (maxCharWidth - GraphicsHelper.charWidth(nameFont, nameChars[cursorIndex])) / 2;
        int cursorX = nameStartX + cursorIndex * maxCharWidth + cursorIndex * charGap;
        // Three offset passes make each chevron three pixels thick: one points up above the
        // character and one points down below it.
        for (int offset = -1; offset < 2; offset++) {
            g.drawLine(-1 + cursorX + offset, 0 + nameBaseY - cursorPulse,
                    -1 + cursorX + cursorSize / 2 + offset, 0 + nameBaseY - cursorPulse - cursorSize / 2);
            g.drawLine(-1 + cursorX + cursorSize / 2 + offset, 0 + nameBaseY - cursorPulse - cursorSize / 2,
                    -1 + cursorX + cursorSize + offset, 0 + nameBaseY - cursorPulse);
            g.drawLine(-1 + cursorX + offset, 0 + nameBaseY + cursorPulse + nameCharHeight,
                    -1 + cursorX + cursorSize / 2 + offset, 0 + nameBaseY + cursorPulse + nameCharHeight + cursorSize / 2);
            g.drawLine(-1 + cursorX + cursorSize / 2 + offset, 0 + nameBaseY + cursorPulse + nameCharHeight + cursorSize / 2,
                    -1 + cursorX + cursorSize + offset, 0 + nameBaseY + cursorPulse + nameCharHeight);
        }
        // The selected character is drawn again, in the pulsing color, over its white copy.
        GraphicsHelper.setDrawColor(g, colors[colorPhase]);
        GraphicsHelper.drawChar(g, nameChars[cursorIndex], cursorX + xOffset, nameBaseY, 128);
    }

    /**
     * Shows the high-score table as fixed-width lines of dot-padded name and score. The list
     * scrolls up and down inside a view below the title, with colors rolling along each line.
     */
    private static void drawScores(Graphics g) {
        GraphicsHelper.setFont(g, listFont);
        if (scoreLines == null) {
            // A zero widthSpread means a fixed-width font; otherwise each character is centered in
            // a cell one pixel narrower than 'W'.
            widthSpread = GraphicsHelper.charWidth(listFont, 'W') - GraphicsHelper.charWidth(listFont, '.');
            StringBuffer nameBuf = new StringBuffer(16);
            StringBuffer scoreBuf = new StringBuffer(16);
            scoreLines = new StringBuffer[scores.count()];
            for (int i = 0; i < scoreLines.length; i++) {
                scoreLines[i] = new StringBuffer(20);
            }
            int pad = 0;
            for (int r = 1; r <= scores.count(); r++) {
                nameBuf.setLength(0);
                nameBuf.append(scores.nameAt(r));
                // Names are padded with dots and then cut to exactly five characters.
                for (int len = nameBuf.length(); len < 5; len++) {
                    nameBuf.append('.');
                }
                nameBuf.setLength(5);
                scoreBuf.setLength(0);
                scoreBuf.append(scores.scoreAt(r));
                // The first row fixes the score width and the middle padding. With a 240-pixel
                // screen, a cell of 12 and a five-digit top score, pad is 20 - 5 - 5 - 1 = 9,
                // which gives 19-character lines. Lower scores are left-padded with dots to the
                // top score's digit count.
                if (r == 1) {
                    scoreDigits = scoreBuf.length();
                    pad = screenWidth
                            / (widthSpread == 0 ? GraphicsHelper.charWidth(listFont, 'W') : GraphicsHelper.charWidth(listFont, 'W') - 1)
                            - scoreDigits - 5;
                    pad--;
                    if (pad < 0) {
                        pad = 0;
                    }
                } else {
                    for (int len = scoreBuf.length(); len < scoreDigits; len++) {
                        scoreBuf.insert(0, '.');
                    }
                }
                scoreLines[r - 1].append(nameBuf);
                for (int d = 0; d < pad; d++) {
                    scoreLines[r - 1].append('.');
                }
                scoreLines[r - 1].append(scoreBuf);
            }
            scoreTitle = TextResources.text("msc");
            titleX = (screenWidth - listFont.stringWidth(scoreTitle)) / 2;
            lineHeight = listFont.getHeight();
            charCellWidth = widthSpread == 0 ? GraphicsHelper.charWidth(listFont, 'W') : GraphicsHelper.charWidth(listFont, 'W') - 1;
            listHeight = scoreLines.length * lineHeight;
            lineWidth = charCellWidth * scoreLines[0].length();
            listX = (screenWidth - lineWidth) / 2;
            lineChars = scoreLines[0].length();
            // The header is three lines tall and the view ends one line above the bottom. Rows are
            // spaced one and a half lines apart, and a list shorter than the view spreads its rows
            // to fill it.
            headerHeight = 3 * lineHeight;
            viewHeight = screenHeight - headerHeight - lineHeight;
            lineHeight += lineHeight / 2;
            listHeight = scoreLines.length * lineHeight;
            if (listHeight < viewHeight) {
                lineHeight += (viewHeight - listHeight - 1) / scoreLines.length;
                listHeight = scoreLines.length * lineHeight;
            }
            // Scrolling starts with the first row at the bottom of the view.
            listScroll = viewHeight;
            titleY = (headerHeight - lineHeight) / 2;
            if (titleY <= 0) {
                titleY = 1;
            }
        }
        // A full redraw clears the whole screen, otherwise only the list area is cleared. Both
        // cases end with the clip on the list area, so rows drawn outside it are cut off.
        if (dirty) {
            if (needRedraw == 1) {
                needRedraw = 0;
                music.play(titleMusicId, 0);
            }
            dirty = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            clearBackground(g);
            g.setClip(0, headerHeight - 1, screenWidth, viewHeight + 1);
        } else {
            g.setClip(0, headerHeight - 1, screenWidth, viewHeight + 1);
            clearBackground(g);
        }
        colorPhase++;
        if (colorPhase >= colors.length) {
            colorPhase = 0;
        }
        // scroll the list back and forth inside the view
        if (scrollDir == 0) {
            // Direction 0 moves up one pixel per frame. A list taller than the view turns around
            // when its bottom reaches the bottom of the view; direction 1 then moves down until
            // the top row is back at the top. A list that fits stops at offset 0, because
            // direction 1 only moves lists taller than the view. Example: view 200, list 260: the
            // offset runs from 200 down to -61, then up to 0, then between 0 and -61.
            if (viewHeight - listHeight <= 0) {
                listScroll--;
                if (listScroll < viewHeight - listHeight) {
                    scrollDir ^= 1;
                }
            } else if (--listScroll <= 0) {
                scrollDir ^= 1;
            }
        } else if (viewHeight - listHeight < 0 && ++listScroll >= 0) {
            scrollDir ^= 1;
        }
        int xOffset = 0;
        for (int line = 0; line < scoreLines.length; line++) {
            int y = listScroll + headerHeight + line * lineHeight;
            // Rows wholly above or below the view are skipped.
            if (headerHeight > y + lineHeight || headerHeight + viewHeight < y) {
                continue;
            }
            // Fixed-width fonts get a grey shadow one pixel up and to the left.
            if (widthSpread == 0) {
                GraphicsHelper.setDrawColor(g, 0x606060);
                GraphicsHelper.drawText(g, scoreLines[line].toString(), listX - 1, y - 1, 0);
            }
            // Even rows run the palette forward from colorPhase and odd rows run it backward from
            // half a cycle later, so neighbouring rows roll in opposite directions.
            if ((line & 1) == 0) {
                int phase = colorPhase;
                for (int ci = 0; ci < lineChars; ci++) {
                    char ch = scoreLines[line].charAt(ci);
                    if (widthSpread != 0) {
                        xOffset = (charCellWidth - GraphicsHelper.charWidth(listFont, ch)) / 2;
                    }
                    // The new entry's row ORs 0xf000 into each color, setting high green bits so
                    // the row stands out.
                    int color = line == editScoreIndex ? (0xf000 | colors[phase]) : colors[phase];
                    GraphicsHelper.setDrawColor(g, color);
                    GraphicsHelper.drawChar(g, ch, listX + ci * charCellWidth + xOffset, y, 0);
                    phase++;
                    if (phase >= colors.length) {
                        phase = 0;
                    }
                }
            } else {
                int phase = (colorPhase + colors.length / 2) % colors.length;
                for (int ci = 0; ci < lineChars; ci++) {
                    char ch = scoreLines[line].charAt(ci);
                    if (widthSpread != 0) {
                        xOffset = (charCellWidth - GraphicsHelper.charWidth(listFont, ch)) / 2;
                    }
                    int color = line == editScoreIndex ? (0xf000 | colors[phase]) : colors[phase];
                    GraphicsHelper.setDrawColor(g, color);
                    GraphicsHelper.drawChar(g, ch, listX + ci * charCellWidth + xOffset,
                            listScroll + headerHeight + line * lineHeight, 0);
                    phase--;
                    if (phase < 0) {
                        phase = colors.length - 1;
                    }
                }
            }
        }
        // The title is drawn last, with the full clip, in the current phase color.
        g.setClip(0, 0, screenWidth, screenHeight);
        GraphicsHelper.setDrawColor(g, colors[colorPhase]);
        GraphicsHelper.drawText(g, scoreTitle, titleX, titleY, 128);
    }

    /**
     * Records the key both in KeyState and as pendingKey; a press not yet handled is replaced by a
     * newer one.
     */
    public final void keyPressed(int keyCode) {
        if (keys != null) {
            KeyState.pressKey(keyCode);
        }
        if (keyCode != 0) {
            pendingKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        if (keys != null) {
            KeyState.releaseKey(keyCode);
        }
    }

    /**
     * Handles at most one key per frame. An early return leaves pendingKey set, so a key pressed
     * during loading or drawing is handled on a later frame.
     */
    private void handleInput() {
        if (pendingKey == 0 || initialized == 0 || painting == 1 || busy) {
            return;
        }
        int key = pendingKey;
        pendingKey = 0;
        // While busy is set, repaints requested meanwhile only show the canvas buffer as the key
        // changes state.
        busy = true;
        switch (state) {
            case 0:
                onSplashTimeout();
                break;
            case 1:
                advanceSplash();
                break;
            case 2:
                handleLanguageKey(key);
                break;
            case 3:
                handleMenuKey(key);
                break;
            case 4:
                GameScreen.handleMenuKey(key);
                break;
            case 5:
                handlePlayKey(key);
                break;
            case 6:
                handleNameKey(key);
                break;
            case 7:
                handleScoreKey(key);
                break;
            // Any key during the exit fade quits at once.
            case 8:
                exitRequested = 1;
                break;
        }
        busy = false;
    }

    /**
     * Leaves the loading splash for the splash image if there is one, else for the language list
     * when there is a choice to make, else for the menu, and releases the logos.
     */
    private void onSplashDone() {
        if (splashImage != null) {
            splashStartTime = 0L;
            setState(1);
        } else if (TextResources.size() > 1 && (hasSave != 1 || languageIndex >= TextResources.size())) {
            languageIndex = TextResources.defaultLanguage;
            setState(2);
        } else {
            setState(3);
        }
        logo = null;
        logoSub = null;
        if (pendingFrame >= 0) {
            music.release(pendingFrame);
        }
        System.gc();
    }

    /**
     * A key during the loading splash skips the one-second wait, but only once loading has
     * finished.
     */
    private void onSplashTimeout() {
        if (initialized != 1) {
            return;
        }
        onSplashDone();
    }

    /**
     * Makes the same choice as onSplashDone without the splash image step, then releases the
     * image.
     */
    private void skipSplash() {
        if (TextResources.size() > 1 && (hasSave != 1 || languageIndex >= TextResources.size())) {
            languageIndex = TextResources.defaultLanguage;
            setState(2);
        } else {
            setState(3);
        }
        splashImage = null;
        System.gc();
    }

    private void advanceSplash() {
        skipSplash();
    }

    /**
     * Up and down stop at the ends of the list instead of wrapping.
     */
    private void handleLanguageKey(int key) {
        if (KeyState.isUp(key)) {
            if (languageIndex > 0) {
                languageIndex--;
            }
        } else if (KeyState.isDown(key)) {
            languageIndex++;
            if (languageIndex >= TextResources.size()) {
                languageIndex = TextResources.size() - 1;
            }
        } else if (KeyState.isSoftLeft(key) || KeyState.isFire(key)) {
            // Choosing a language other than the current one, or choosing with no save or no
            // language loaded, starts the two-frame apply sequence; choosing the current language
            // goes straight to the menu.
            if (hasSave == 0
                    || TextResources.currentName() == null
                    || TextResources.currentName().compareTo((String) TextResources.entries().elementAt(languageIndex)) != 0) {
                languageSelected = 1;
                drawLanguageList = 1;
                // Draws the chosen name at once through the canvas Graphics, outside paint, so it
                // shows before the next frame loads the texts.
                drawLanguageList(getGraphics());
                flushGraphics();
            } else {
                setState(3);
            }
        }
    }

    /**
     * Down or right and up or left move through seven items with wrap-around; fire or soft-left
     * acts on the current item.
     */
    private void handleMenuKey(int key) {
        if (KeyState.isDown(key) || KeyState.isRight(key)) {
            if (menuMode == 0) {
                menuIndex++;
                if (menuIndex >= 7) {
                    menuIndex = 0;
                }
                // Skips item 0 when there is nothing to continue and item 5 when only one language
                // exists; one skip is enough because these two items are not neighbours.
                if (menuIndex == 0 && gameStarted == 0 && GameScreen.worldIndex == 0
                        || menuIndex == 5 && TextResources.size() <= 1) {
                    menuIndex++;
                    if (menuIndex >= 7) {
                        menuIndex = 0;
                    }
                }
            } else if (menuMode == 1) {
                menuItemIndex++;
                if (menuItemIndex > 1) {
                    menuItemIndex = 0;
                }
            }
            buildMenuText();
            return;
        }
        if (KeyState.isUp(key) || KeyState.isLeft(key)) {
            if (menuMode == 0) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 6;
                }
                if (menuIndex == 0 && gameStarted == 0 && GameScreen.worldIndex == 0
                        || menuIndex == 5 && TextResources.size() <= 1) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 6;
                    }
                }
            } else if (menuMode == 1) {
                menuItemIndex--;
                if (menuItemIndex < 0) {
                    menuItemIndex = 1;
                }
            }
            buildMenuText();
            return;
        }
        if (KeyState.isSoftLeft(key) || KeyState.isFire(key)) {
            if (menuMode == 0) {
                switch (menuIndex) {
                    case 0:
                        // With a paused game, item 0 resumes it and starts a fresh transition.
                        // Otherwise item 0 continues from the saved world and item 1 starts from
                        // world 0, both through startGame.
                        if (gameStarted == 1) {
                            setState(5);
                            GameScreen.resumeAfterPause();
                            resetTransition();
                            hiddenFlag = 0;
                            return;
                        }
                        break;
                    case 1:
                        break;
                    case 2:
                        setState(4);
                        return;
                    case 3:
                        // Turning sound back on sets
                        // needRedraw, so the menu restarts the title music.
                        if (soundOff == 1) {
                            soundOff = 0;
                            music.setMuted(false);
                            needRedraw = 1;
                        } else {
                            soundOff = 1;
                            music.setMuted(true);
                        }
                        saveSettings();
                        buildMenuText();
                        return;
                    case 4:
                        setState(7);
                        return;
                    case 5:
                        setState(2);
                        return;
                    // Quit fades to black through state 8 when a back buffer exists; without one
                    // it exits at the next loop check.
                    case 6:
                        music.stop();
                        if (backBuffer == null) {
                            exitRequested = 1;
                            return;
                        }
                        setState(8);
                        return;
                    default:
                        return;
                }
                if (menuIndex == 1) {
                    GameScreen.worldIndex = 0;
                }
                menuIndex = 0;
                menuMode = 0;
                startGame();
            } else if (menuMode == 1) {
                menuIndex = 0;
                menuMode = 0;
                if (menuItemIndex < 1) {
                    startGame();
                    return;
                }
                buildMenuText();
            }
        }
    }

    /**
     * Soft-right pauses to the menu, and soft-left counts as fire on devices that report a fire
     * key; every other key goes to GameScreen.
     */
    private void handlePlayKey(int key) {
        if (KeyState.isSoftRight(key)) {
            GameScreen.stopMusic();
            setState(3);
            return;
        }
        if (KeyState.isSoftLeft(key) && KeyState.hasFireKey()) {
            key = KeyState.getFireCode();
        }
        GameScreen.handleKey(key);
    }

    /**
     * Soft-right cancels without saving, left and right move the cursor within 0 to 4, up and down
     * step through the alphabet with wrap-around, and fire or soft-left confirms.
     */
    private void handleNameKey(int key) {
        if (KeyState.isSoftRight(key)) {
            setState(3);
            return;
        }
        if (KeyState.isLeft(key)) {
            if (cursorIndex > 0) {
                cursorIndex--;
            }
            charIndex = indexOfChar(nameChars[cursorIndex]);
        } else if (KeyState.isRight(key)) {
            cursorIndex++;
            if (cursorIndex >= 5) {
                cursorIndex = 4;
            }
            charIndex = indexOfChar(nameChars[cursorIndex]);
        } else if (KeyState.isDown(key)) {
            // Stepping down from index 0 wraps to the last character: with 27 characters it
            // becomes 26.
            charIndex = (charIndex > 0 ? charIndex : alphabet.length()) - 1;
            nameChars[cursorIndex] = alphabet.charAt(charIndex);
        } else if (KeyState.isUp(key)) {
            charIndex++;
            if (charIndex >= alphabet.length()) {
                charIndex = 0;
            }
            nameChars[cursorIndex] = alphabet.charAt(charIndex);
        } else if (KeyState.isSoftLeft(key) || KeyState.isFire(key)) {
            confirmFlag = 1;
        }
    }

    /**
     * Any confirming key returns to the menu; the formatted lines are dropped to free memory, and
     * setState(7) rebuilds them on the next visit.
     */
    private void handleScoreKey(int key) {
        if (KeyState.isSoftLeft(key) || KeyState.isSoftRight(key) || KeyState.isFire(key)) {
            setState(3);
            scoreLines = null;
            System.gc();
        }
    }
}
