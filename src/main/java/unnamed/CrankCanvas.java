/*
 * Runs the whole game screen as one canvas. The game thread loops once per frame: it reads keys,
 * advances the current screen and repaints. A second thread only repaints while the game thread is
 * blocked in startup, a load or an upload. A pair of codes, state and subState, picks both the key
 * handler in dispatchKey and the drawing path in paint, and setState does the entry work for each
 * new value, such as laying out a menu, loading a map or starting a wipe. During play, the
 * background lives in a grid of cached 64-pixel images that scrollTiles rotates and patches as the
 * camera moves, and isBlocked answers collision queries from the same map bytes. Highscores,
 * unlocked slots and volume persist in three records, and a top score can be posted to the server
 * named in the application properties.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import com.cascada.ScoreClient;
import com.cascada.ScoreParams;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All screens read and write the same static fields, so every handler and drawing method works on
 * one shared state. run() serves two threads, which it tells apart by comparing the current thread
 * with gameThread and animThread; the animation thread's loop only requests repaints.
 */
public final class CrankCanvas extends SoundGameCanvas implements Runnable {
    // Panel style: fill colour, border colour, bar colour, width, height, inset flag, vertical flag, anchor
    static final int[] buttonStyle;
    /**
     * Each menu array lists text IDs. layoutList stores the chosen array in listItems, drawList
     * draws each ID as a line, and handleListKey and handleTitleKey switch on the selected ID, so
     * an entry's meaning comes from those switches, not from its position.
     */
    static final byte[] pauseIds;
    static final byte[] settingsIds;
    static final byte[] soundIds;
    static final byte[] optionsIds;
    static final byte[] loseIds;
    static final byte[] yesNoIds;
    /**
     * Used instead of extrasIds for the extras list (subState 40) when cascadaRefer is set; it
     * adds entry 54, which opens the community menu.
     */
    static final byte[] communityExtrasIds;
    static final byte[] communityIds;
    static final byte[] extrasIds;
    static final byte[] mainMenuIds;
    /**
     * Unlike the other arrays this is a single page: entry 0 is the heading text and entry 1 the
     * body text, wrapped for subState 37.
     */
    static final byte[] mapIds;
    /**
     * drawCodeScreen draws entry j as the name of slot j once slotUnlocked[j] is set.
     */
    static final byte[] slotNameIds;
    /**
     * These are five four-key codes compared with codeDigits in handleCodeKey. A match sets the
     * same index of slotUnlocked.
     */
    static final byte[][] digitCodes;
    /**
     * drawLoading passes this to drawPanel for the map and title loading bar; it holds the same
     * values as buttonStyle.
     */
    static final int[] loadingStyle;
    /**
     * This and the next three fields are filled in the constructor from the application
     * properties.
     */
    static String version;
    static String serverUrl;
    static int clientId;
    static boolean highscoreUpload;
    /**
     * Read from a property in the constructor; it only chooses which extras list subState 40
     * shows.
     */
    static boolean cascadaRefer;
    /**
     * One byte per 16-pixel map cell, in rows of mapWidth bytes. The low seven bits index the tile
     * sheet in drawTile and are compared with the blocking limit in isBlocked; the top bit picks
     * one of the two tileFlags bytes in tileAt.
     */
    static byte[] mapData;
    static int mapWidth;
    static int mapHeight;
    /**
     * Two bytes read from the map file right after its size; tileAt returns entry 0 or 1 according
     * to the cell's top bit.
     */
    static byte[] tileFlags;
    /**
     * Set by loadMap; selects the walking and shot limits in isBlocked and which image drawMap
     * uses for animated objects.
     */
    static int mapIndex;
    /**
     * Five bytes per object from the map file: cell column, cell row, a byte with the x offset in
     * its high nibble and the y offset in its low nibble, a byte with the kind in its high nibble
     * and the sprite set in its low nibble, and a frame number. drawMap decodes them on every
     * paint.
     */
    static byte[][] mapObjects;
    /**
     * Wrapped body text for whichever screen is showing. Page bodies, upload messages and
     * community messages all replace it, so each screen rebuilds it on entry.
     */
    static byte[][] textLines;
    /**
     * Wrapped heading lines for drawPage, built together with textLines whenever a page is chosen.
     */
    static byte[][] labelLines;
    /**
     * paint draws nothing while this is false; initWipe and entering play (subState 12) set it.
     */
    static boolean canPaint;
    // Background is cached in 64x64 images; tileOrder maps screen slots to cached images
    static int tileCols;
    static int tileRows;
    static int tileCount;
    static Image[] tileImages;
    static Graphics[] tileGraphics;
    /**
     * Entry i is the index of the cached image that fills grid slot i, row-major with tileCols
     * slots per row. scrollTiles rotates these entries instead of moving pixels, and they start in
     * identity order.
     */
    static byte[] tileOrder;
    /**
     * Pixel position at which drawTileImages places the image grid. updateCamera moves it opposite
     * to the camera, and scrollTiles pulls it back by 64 and rotates tileOrder when it reaches 0
     * or -64.
     */
    static int scrollX;
    static int scrollY;
    /**
     * Top-left of the view in map pixels, clamped to the map by updateCamera and copied to
     * SpriteAnimator's offsets.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Camera position when tiles were last patched. updateMapAction compares its 16-pixel cell
     * with the current one to decide whether scrollTiles must run, and scrollTiles uses the
     * difference to count how many cells to redraw.
     */
    static int lastCameraX;
    static int lastCameraY;
    /**
     * Counts consecutive game frames in which heldKeys is not -1; it drops to 0 on the first frame
     * with nothing held.
     */
    static int idleTicks;
    /**
     * Screen size in 16-pixel cells, rounded up by initTiles; scrollTiles uses it to find the far
     * edges of the view.
     */
    static int screenTilesX;
    static int screenTilesY;
    /**
     * state picks the paint path and key handler, and subState picks the screen inside it. Both
     * start at -1, and only setState should change them so that the entry work for each value
     * runs.
     */
    static byte state;
    static byte subState;
    /**
     * run() compares the current thread with these two to decide which loop to execute.
     */
    static Thread gameThread;
    static Thread animThread;
    /**
     * Minimum length of one game-loop frame in milliseconds; run() yields until it has passed.
     */
    static int frameDelay;
    /**
     * While set, update skips all screen logic and paint skips drawGame. Entering state 6 sets it,
     * and entering state 4 or subState 12 clears it.
     */
    static boolean paused;
    /**
     * Set by hideNotify and cleared by showNotify; while it is set the game loop only sleeps in
     * 100 ms steps.
     */
    static boolean hidden;
    /**
     * Raised by showNotify on the UI thread and cleared by the game thread after handleResume.
     */
    static boolean resumeRequested;
    /**
     * Percentage from 0 to 100 that the startup and loading bars turn into a fill width. Loaders
     * add small steps and then run it up to 100.
     */
    static byte loadProgress;
    /**
     * Advanced once per game frame except in state 10. Blinking text tests frameCounter % 10 - 4 >
     * 0, which is true on 5 frames out of every 10.
     */
    static int frameCounter;
    /**
     * Counts paints of the intro screens; drawFade switches images at 30, 60 and 90.
     */
    static int fadeCounter;
    /**
     * Set once the startup sound question (state 10) is reached. After that start() does nothing,
     * and showNotify requests a resume.
     */
    static boolean wasStarted;
    static Image[] menuImages;
    static Image[] arrowImages;
    /**
     * Camera from the previous updateCamera call. The value -1 marks that there was no previous
     * call, so the first call does not shift scrollX and scrollY.
     */
    static int prevCameraX;
    static int prevCameraY;
    /**
     * List rectangle in screen pixels, set by layoutList or layoutListAlt and read by drawList and
     * drawListScreen.
     */
    static int listTop;
    static int listLeft;
    static int listWidth;
    static int listHeight;
    /**
     * Text IDs of the list on screen; selectedIndex indexes into it.
     */
    static byte[] listItems;
    /**
     * Chooses the dialog title: with it set, subStates 34 and 53 show text 28. handleTitleKey sets
     * it for entry 19 and clears it for entry 21.
     */
    static boolean helpToggle;
    /**
     * While set, yes/no dialog 34 clears the highscores instead of quitting, and layoutList uses
     * the centred placement.
     */
    static boolean confirmMode;
    /**
     * Zero or negative row shift: item i is drawn on row i + scrollOffset. The draw methods move
     * it one row per paint toward keeping the selection visible, and prevItem sets it at once when
     * it wraps.
     */
    static byte scrollOffset;
    /**
     * Number of 10-pixel rows that fit in listHeight.
     */
    static byte visibleItems;
    static byte scrollStep;
    static byte selectedIndex;
    /**
     * pageCount holds the last valid page index, not the number of pages; handleScrollKey stops at
     * 0 and at pageCount.
     */
    static byte pageIndex;
    static byte pageCount;
    /**
     * Five entries, kept in descending score order by handleInitialsKey. Each name is three
     * character bytes, and each time is the in-game clock value at the end of the run.
     */
    static byte[][] highscoreNames;
    static int[] highscores;
    static int[] highscoreTimes;
    /**
     * Index of the newest entry, which drawHighscores blinks and uploadScore sends. It is -1 when
     * the table was opened from the menu, which also enables the reset prompt.
     */
    static byte highscoreSlot;
    /**
     * Spiral wipe state: position, step, cell size and the bounds that shrink as the spiral turns
     * inward. initWipe sets them, and drawWipe walks and restores them.
     */
    static int wipeStepX;
    static int wipeStepY;
    static int wipeX;
    static int wipeY;
    static int cellWidth;
    static int cellHeight;
    static int wipeMaxX;
    static int wipeMaxY;
    static int wipeMinX;
    static int wipeMinY;
    /**
     * Chooses which of two sprite frames the end countdown shows.
     */
    static boolean hasMedal;
    /**
     * With this set, the wipe opens the view at the start of a run; without it, the wipe closes
     * the view at the end.
     */
    static boolean wipeEnabled;
    /**
     * Number of spiral cells counted by initWipe; drawWipe lowers it by 6 per paint while the view
     * opens.
     */
    static int wipeCount;
    /**
     * Turns true once the code is submitted. codeDigits holds the typed key codes and codeLength
     * how many there are.
     */
    static boolean codeEntered;
    static byte[] codeDigits;
    static byte codeLength;
    /**
     * One byte per slot, set to 1 once handleCodeKey unlocks it; stored in record 1.
     */
    static byte[] slotUnlocked;
    /**
     * Character code under the cursor while initials are entered. initials holds the three chosen
     * codes and initialIndex the next position.
     */
    static byte letterCursor;
    static byte[] initials;
    static byte initialIndex;
    /**
     * Set on entering subState 57 when the score beats the fifth entry, and cleared after the
     * entry is inserted.
     */
    static boolean newHighscore;
    /**
     * Paints left on the end screen before the initials screen; -1 means the countdown is not
     * running.
     */
    static int countdown;
    /**
     * finished and hideText are set by showEnd. With hideText set, the community screen ignores
     * keys; with finished set, it shows only textLines.
     */
    private static boolean finished;
    private static boolean hideText;
    /**
     * nameMode means the community screen was opened to set a name (entry 55); nameSubmitted means
     * keyboard input is still expected.
     */
    private static boolean nameMode;
    private static boolean nameSubmitted;
    /**
     * Selected key of the on-screen keyboard, from 0 to 36. keyboardX and keyboardY are its
     * top-left corner, set on entering subState 41.
     */
    private static int keyboardIndex;
    private static int keyboardX;
    private static int keyboardY;
    /**
     * Text typed on the community screen, created anew each time subState 41 is entered.
     */
    private static StringBuffer nameInput;
    /**
     * Upload screen phase: -1 means the offer is shown, 0 that the upload has started, 1 that the
     * result is shown. Entering subState 38 resets it to -1.
     */
    public static byte uploadState;
    /**
     * Filled from the server reply by uploadScore when the upload succeeds.
     */
    public static int rank;
    public static int totalPlayers;
    /**
     * Outcome code from uploadScore: 64 means success; any other value is used directly as the
     * text ID of the message.
     */
    public static byte uploadResult;
    /**
     * State of the bonus banner in drawGame: two pieces of text slide to mid-screen and then
     * apart, and bonusTimer holds the pause between those two moves.
     */
    public static boolean bonusShown;
    public static int bonusX;
    public static int bonusY;
    public static int bonusEndX;
    public static int bonusEndY;
    public static byte bonusTimer;
    /**
     * Set after image set 12 is loaded, so loadMap loads that set only for the first map.
     */
    static boolean loaded;
    /**
     * While set, paint skips the screen of the current state and draws the loading bar;
     * startLoading and endLoading switch it.
     */
    static boolean loading;
    /**
     * False while initWipe loads the end-screen images; drawWipe starts the end countdown only
     * once it is true.
     */
    static boolean mapReady;
    /**
     * Clearing this ends the game loop, after which run() destroys the MIDlet.
     */
    private boolean running = true;
    /**
     * Keeps the animation thread's repaint loop running; clearing it lets that thread finish.
     */
    private boolean animating = true;
    private GameLevel level = null;
    private ScoreClient scoreClient = null;
    /**
     * While showBanner is set, paint draws bannerText in a centred popup over any screen.
     */
    static boolean showBanner;
    static byte[] bannerText;
    /**
     * Each page is a pair {heading text ID, body text ID}. Subpages 32 and 58 page through
     * aboutPages, and the help screens page through helpPages.
     */
    static final byte[][] aboutPages;
    static final byte[][] helpPages;
    /**
     * Frame tables by set: sprites[set][frame] is {source x, source y, width, height}, filled by
     * loadSprites.
     */
    static byte[][][] sprites;

    /**
     * Makes this canvas the current display and sizes the cell counts from the current screen. It
     * then reads the version, server URL, client id and two flags from the application properties,
     * and creates the score client.
     */
    public CrankCanvas() {
        if (this.level == null) {
            this.level = new GameLevel();
        }
        Display.getDisplay(CrankMIDlet.midlet).setCurrent(this);
        this.initTiles();
        CrankCanvas.version = CrankMIDlet.midlet.getAppProperty("MIDlet-Version");
        CrankCanvas.serverUrl = "http://" + CrankMIDlet.midlet.getAppProperty("Server-URL");
        final String clientIdText = CrankMIDlet.midlet.getAppProperty("Client-ID");
        // A missing property gives 0; a value that is not a decimal integer makes parseInt throw
        // out of the constructor.
        CrankCanvas.clientId = ((clientIdText != null) ? Integer.parseInt(clientIdText) : 0);
        final String uploadProperty = CrankMIDlet.midlet.getAppProperty("Midlet-Highscore-UPLOAD");
        // The flag is on only when the property's first byte is 49, the code of the digit 1. Any
        // other first byte, or a missing property, leaves it off.
        CrankCanvas.highscoreUpload = ((uploadProperty != null) ? (uploadProperty.getBytes()[0] == 49) : false);
        final String referProperty = CrankMIDlet.midlet.getAppProperty("Midlet-Cascada-REFER");
        CrankCanvas.cascadaRefer = ((referProperty != null) ? (referProperty.getBytes()[0] == 49) : false);
        ScoreClient.init(CrankMIDlet.midlet);
        this.scoreClient = new ScoreClient();
    }
    
    /**
     * Called by the platform when the canvas size changes. The half sizes are taken by shifting,
     * so an odd size rounds down: a width of 177 gives 88.
     */
    protected final void sizeChanged(final int width, final int height) {
        SoundGameCanvas.screenWidth = width;
        SoundGameCanvas.screenHeight = height;
        SoundGameCanvas.halfWidth = (SoundGameCanvas.screenWidth >> 1);
        SoundGameCanvas.halfHeight = (SoundGameCanvas.screenHeight >> 1);
        this.initTiles();
    }
    
    /**
     * Cell counts round up, so a partial cell at the right or bottom edge still counts. Example:
     * 176 by 220 gives 11 columns and 14 rows, which is 13 full rows plus the 12-pixel remainder.
     */
    private void initTiles() {
        CrankCanvas.screenTilesX = SoundGameCanvas.screenWidth >> 4;
        CrankCanvas.screenTilesY = SoundGameCanvas.screenHeight >> 4;
        if (SoundGameCanvas.screenHeight % 16 != 0) {
            ++CrankCanvas.screenTilesY;
        }
        if (SoundGameCanvas.screenWidth % 16 != 0) {
            ++CrankCanvas.screenTilesX;
        }
        if (this.level == null) {
            this.level = new GameLevel();
        }
        SpriteAnimator.updateScreenSize();
    }
    
    /**
     * Draws the screen for the current state, then the overlays in a fixed order: banner, loading
     * bar, and the empty panel shown before start. Any exception ends the paint early and is
     * swallowed, so a failing frame leaves a partly drawn screen rather than stopping the app.
     */
    public final void paint(final Graphics graphics) {
        try {
            if (CrankCanvas.canPaint) {
                // During a load the normal screen is skipped, and the loading bar drawn below
                // covers the whole screen.
                if (!CrankCanvas.loading) {
                    switch (CrankCanvas.state) {
                        case 5: {
                            // In play, the wipe replaces the game view; a paused game draws
                            // nothing here.
                            if (CrankCanvas.subState == 56) {
                                this.drawWipe(graphics);
                                break;
                            }
                            if (!CrankCanvas.paused) {
                                this.drawGame(graphics);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            this.drawIntro(graphics);
                            break;
                        }
                        case 3: {
                            this.drawFade(graphics);
                            break;
                        }
                        case 4: {
                            this.drawMenuScreen(graphics);
                            break;
                        }
                        case 6: {
                            this.drawScreen(graphics);
                            break;
                        }
                        // States 9 and 10 show a bare list with no title; state 10 is the startup
                        // sound question.
                        case 10:
                        case 9: {
                            this.drawList(graphics, -1);
                            break;
                        }
                    }
                }
                if (CrankCanvas.showBanner) {
                    this.drawBanner(graphics);
                }
                SoundGameCanvas.resetClip(graphics);
                graphics.setColor(16711680);
                if (CrankCanvas.loading) {
                    this.drawLoading(graphics);
                }
                // Until start() sets state 2, only an empty, centred panel is shown.
                if (CrankCanvas.state == -1) {
                    SoundGameCanvas.resetClip(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
                    drawPanel(graphics, CrankCanvas.buttonStyle, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight, 0);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public final void keyPressed(final int keyCode) {
        super.keyPressed(keyCode);
    }
    
    public final void keyReleased(final int keyCode) {
        super.keyReleased(keyCode);
    }
    
    /**
     * Stopping sound and setting hidden makes the game loop sleep until showNotify. The rest of
     * the resume happens later in handleResume on the game thread.
     */
    protected final void hideNotify() {
        SoundGameCanvas.stopSound();
        if (!CrankCanvas.hidden) {
            SoundGameCanvas.stopSound();
        }
        CrankCanvas.hidden = true;
    }
    
    /**
     * The resume is left to the game thread, so handleResume runs there rather than on the UI
     * thread.
     */
    protected final void showNotify() {
        CrankCanvas.hidden = false;
        // Until the startup sound question has been reached there is nothing to resume, so no
        // request is made.
        if (CrankCanvas.wasStarted) {
            CrankCanvas.resumeRequested = true;
        }
    }
    
    /**
     * Both threads enter here. The game thread runs one frame per pass: it applies a pending
     * resume, stamps the time, hands any pending key to dispatchKey, advances with update, paints
     * synchronously, and yields until frameDelay has passed since the stamp. The animation thread
     * only repaints every 100 ms while animating is set, which keeps bars moving while the game
     * thread is blocked in a load or upload.
     */
    public final void run() {
        if (Thread.currentThread() == CrankCanvas.gameThread) {
            try {
                while (this.running) {
                    if (CrankCanvas.resumeRequested) {
                        this.handleResume();
                        CrankCanvas.resumeRequested = false;
                    }
                    if (!CrankCanvas.hidden) {
                        SoundGameCanvas.currentTime = System.currentTimeMillis();
                        if (SoundGameCanvas.keyState != -1) {
                            this.dispatchKey();
                        }
                        this.update();
                        this.repaint();
                        this.serviceRepaints();
                        // A collection is forced on every 16th frame, when the low four bits of
                        // frameCounter are all set: 15, 31, 47 and so on.
                        if ((CrankCanvas.frameCounter & 0xF) == 0xF) {
                            System.gc();
                        }
                        // Yielding keeps each frame at least frameDelay long; a frame that already
                        // took longer starts the next one at once.
                        while (System.currentTimeMillis() - SoundGameCanvas.currentTime < CrankCanvas.frameDelay) {
                            Thread.yield();
                        }
                    }
                    else {
                        // While hidden, no input, update or paint runs; the loop only polls the
                        // flag.
                        Thread.sleep(100L);
                    }
                }
            }
            catch (Exception ex) {}
        }
        else if (Thread.currentThread() == CrankCanvas.animThread) {
            while (this.animating) {
                final long currentTimeMillis = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                while (System.currentTimeMillis() - currentTimeMillis < 100L) {
                    Thread.yield();
                }
            }
        }
        // Whichever thread leaves its loop checks running. Only a cleared running flag, from
        // exitGame or state 8, destroys the MIDlet.
        if (!this.running) {
            CrankMIDlet.midlet.destroyApp(true);
            CrankMIDlet.midlet.notifyDestroyed();
        }
    }
    
    /**
     * Per-frame logic for the game thread. Apart from the two counters, only state 5 (play) and
     * state 2 (startup) do work here, and any exception is swallowed so that one failing frame
     * does not end the loop.
     */
    private void update() {
        try {
            CrankCanvas.idleTicks = ((SoundGameCanvas.heldKeys == -1) ? 0 : (CrankCanvas.idleTicks + 1));
            if (CrankCanvas.state != 10) {
                ++CrankCanvas.frameCounter;
            }
            if (!CrankCanvas.paused) {
                switch (CrankCanvas.state) {
                    case 3: {
                        if (CrankCanvas.canPaint) {
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (CrankCanvas.canPaint) {
                            this.updateMapAction();
                            break;
                        }
                        break;
                    }
                    // Startup: loadAssets runs to completion on the game thread while the
                    // animation thread repaints the progress bar, and then the sound question
                    // (state 10) is shown.
                    case 2: {
                        this.loadAssets();
                        this.setState(10, -1);
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * In active play (subState 12), this feeds held keys to the level, advances it, centres the
     * camera on the player, and patches the tile cache when the camera has entered a new 16-pixel
     * cell. In subState 18, held keys go to the list handler instead.
     */
    private void updateMapAction() {
        try {
            if (CrankCanvas.subState == 12) {
                this.level.handleKey(SoundGameCanvas.heldKeys);
                this.level.update();
                this.updateCamera(SpriteAnimator.playerX, SpriteAnimator.playerY);
                try {
                    // Only a change of cell needs new tiles; a move within a cell is handled by
                    // the scroll offset alone. Example: cameraX going from 31 to 33 moves from
                    // cell 1 to cell 2 and triggers scrollTiles.
                    if (CrankCanvas.cameraX >> 4 != CrankCanvas.lastCameraX >> 4 || CrankCanvas.cameraY >> 4 != CrankCanvas.lastCameraY >> 4) {
                        this.scrollTiles();
                    }
                }
                catch (Exception ex) {}
                // Updated after scrollTiles, which needs the old value to work out how far the
                // camera moved.
                CrankCanvas.lastCameraX = CrankCanvas.cameraX;
                CrankCanvas.lastCameraY = CrankCanvas.cameraY;
                return;
            }
            if (CrankCanvas.subState != 18) {
                return;
            }
            this.handleListKey(SoundGameCanvas.heldKeys);
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Routes the pending key (keyState) to the handler for the current screen. A handler returns
     * true when it has used the key, and keyState is then cleared; on false the key stays pending
     * and is offered again on the next frame.
     */
    private final void dispatchKey() {
        try {
            boolean b = false;
            switch (CrankCanvas.state) {
                case 3: {
                    b = this.handleIntroKey(SoundGameCanvas.keyState);
                    break;
                }
                case 4: {
                    if (CrankCanvas.subState == 30) {
                        b = this.handleTitleKey(SoundGameCanvas.keyState);
                        break;
                    }
                    if (CrankCanvas.subState == 31 || CrankCanvas.subState == 32 || CrankCanvas.subState == 37) {
                        b = this.handleScrollKey(SoundGameCanvas.keyState);
                        break;
                    }
                    // All of these are plain lists; subState 43 is the volume screen, which
                    // handleListKey treats separately.
                    if (CrankCanvas.subState == 34 || CrankCanvas.subState == 33 || CrankCanvas.subState == 36 || CrankCanvas.subState == 35 || CrankCanvas.subState == 40 || CrankCanvas.subState == 42 || CrankCanvas.subState == 43) {
                        b = this.handleListKey(SoundGameCanvas.keyState);
                        break;
                    }
                    if (CrankCanvas.subState == 38) {
                        b = this.handleHighscoreKey(SoundGameCanvas.keyState);
                        break;
                    }
                    if (CrankCanvas.subState == 39) {
                        b = this.handleCodeKey(SoundGameCanvas.keyState);
                        break;
                    }
                    if (CrankCanvas.subState == 41) {
                        b = this.handleCommunityKey(SoundGameCanvas.keyState);
                        break;
                    }
                    break;
                }
                // During play, including the opening wipe, every key goes to the level.
                case 5: {
                    b = this.level.handleKey(SoundGameCanvas.keyState);
                    break;
                }
                case 6: {
                    if (CrankCanvas.subState == 50) {
                        b = this.handleTitleKey(SoundGameCanvas.keyState);
                        break;
                    }
                    if (CrankCanvas.subState == 51 || CrankCanvas.subState == 58) {
                        b = this.handleScrollKey(SoundGameCanvas.keyState);
                        break;
                    }
                    if (CrankCanvas.subState == 53 || CrankCanvas.subState == 52 || CrankCanvas.subState == 54 || CrankCanvas.subState == 55 || CrankCanvas.subState == 18 || CrankCanvas.subState == 59) {
                        b = this.handleListKey(SoundGameCanvas.keyState);
                        break;
                    }
                    if (CrankCanvas.subState == 57) {
                        b = this.handleInitialsKey(SoundGameCanvas.keyState);
                        break;
                    }
                    if (CrankCanvas.subState == 38 || CrankCanvas.subState == 60) {
                        b = this.handleHighscoreKey(SoundGameCanvas.keyState);
                        break;
                    }
                    // Any other state-6 screen, such as the closing wipe, swallows the key.
                    b = true;
                    break;
                }
                case 9:
                case 10: {
                    b = this.handleListKey(SoundGameCanvas.keyState);
                    break;
                }
            }
            if (b) {
                SoundGameCanvas.keyState = -1;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Only key 16 acts: on the splash (subState 70) it skips to the title (71), and on the title
     * it opens the main menu. Held and pending keys are cleared in every case, so any other key is
     * dropped.
     */
    private final boolean handleIntroKey(final int key) {
        boolean b = true;
        switch (key) {
            case 16: {
                if (CrankCanvas.subState == 70) {
                    this.setState(3, 71);
                    break;
                }
                this.setState(4, 30);
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        clearKeys();
        return b;
    }
    
    /**
     * Handles every plain list. Keys 4 and 8 move the selection with wrap-around, and key 16 acts
     * on the selected text ID, first through the menu actions of the current state and then,
     * unless that step cleared b2, through the yes/no actions of the current subState. The volume
     * screens (43 and 59) use keys 1 and 2 to change the volume and key 16 to save it and go back.
     */
    private final boolean handleListKey(final int key) {
        boolean b = true;
        if (CrankCanvas.subState != 43 && CrankCanvas.subState != 59) {
            switch (key) {
                case 4: {
                    prevItem();
                    break;
                }
                case 8: {
                    nextItem();
                    break;
                }
                case 16: {
                    boolean b2 = true;
                    switch (CrankCanvas.state) {
                        case 4: {
                            // Menu actions before a run; each case is chosen by the text ID under
                            // the cursor, not by its position in the list.
                            switch (CrankCanvas.listItems[CrankCanvas.selectedIndex]) {
                                case 13: {
                                    // On the menu, turning sound on restarts track 0; the same
                                    // toggle in state 6 restarts track 1.
                                    if (SoundGameCanvas.isSoundEnabled()) {
                                        SoundGameCanvas.stopSound();
                                        SoundGameCanvas.setSoundEnabled(false);
                                        break;
                                    }
                                    SoundGameCanvas.setSoundEnabled(true);
                                    this.playSound((byte) 0, true);
                                    break;
                                }
                                case 16: {
                                    // The text position is set before the help pages open; the
                                    // same call comes before every page screen.
                                    FontRenderer.setTextPosition(0, SoundGameCanvas.screenWidth - (SoundGameCanvas.screenWidth >> 2) - 6, (SoundGameCanvas.screenHeight >> 1) - 20 - 3, (byte)2);
                                    this.setState(4, 31);
                                    break;
                                }
                                case 17: {
                                    FontRenderer.setTextPosition(0, SoundGameCanvas.screenWidth - (SoundGameCanvas.screenWidth >> 2) - 6, (SoundGameCanvas.screenHeight >> 1) - 20 - 3, (byte)2);
                                    this.setState(4, 32);
                                    break;
                                }
                                case 26: {
                                    // Back returns to the list that opened this one: community
                                    // menu 42 goes to extras 40, settings 35 to options 33, and
                                    // anything else to the main menu. b2 is cleared so that the
                                    // dialog switch below does not also act on this press.
                                    if (CrankCanvas.subState == 42) {
                                        this.setState(4, 40);
                                    }
                                    else if (CrankCanvas.subState == 35) {
                                        this.setState(4, 33);
                                    }
                                    else {
                                        this.setState(4, 30);
                                    }
                                    b2 = false;
                                    break;
                                }
                                case 27: {
                                    this.setState(4, 35);
                                    b2 = false;
                                    break;
                                }
                                case 32: {
                                    // Opening the table from the menu marks no newest entry.
                                    // drawHighscores shows this as the reset prompt, and
                                    // handleHighscoreKey takes it as leave to reset.
                                    CrankCanvas.highscoreSlot = -1;
                                    this.setState(4, 38);
                                    break;
                                }
                                case 33: {
                                    this.setState(4, 39);
                                    break;
                                }
                                case 46: {
                                    // Both community entries open screen 41 with fresh flags.
                                    // Entry 55 also sets nameMode and nameSubmitted so that the
                                    // on-screen keyboard asks for a name; entry 46 leaves
                                    // nameSubmitted as it was.
                                    CrankCanvas.hideText = false;
                                    CrankCanvas.finished = false;
                                    CrankCanvas.nameMode = false;
                                    this.setState(4, 41);
                                    break;
                                }
                                case 54: {
                                    this.setState(4, 42);
                                    break;
                                }
                                case 55: {
                                    CrankCanvas.hideText = false;
                                    CrankCanvas.finished = false;
                                    CrankCanvas.nameMode = true;
                                    CrankCanvas.nameSubmitted = true;
                                    this.setState(4, 41);
                                    break;
                                }
                                case 59: {
                                    this.setState(4, 43);
                                    break;
                                }
                            }
                            break;
                        }
                        case 6: {
                            // The same kinds of actions during or after a run, with different
                            // return targets and music.
                            switch (CrankCanvas.listItems[CrankCanvas.selectedIndex]) {
                                case 13: {
                                    if (SoundGameCanvas.isSoundEnabled()) {
                                        SoundGameCanvas.stopSound();
                                        SoundGameCanvas.setSoundEnabled(false);
                                        break;
                                    }
                                    SoundGameCanvas.setSoundEnabled(true);
                                    this.playSound((byte) 1, true);
                                    break;
                                }
                                case 16: {
                                    FontRenderer.setTextPosition(0, SoundGameCanvas.screenWidth - (SoundGameCanvas.screenWidth >> 2) - 6, (SoundGameCanvas.screenHeight >> 1) - 20 - 3, (byte)2);
                                    this.setState(6, 51);
                                    break;
                                }
                                case 17: {
                                    FontRenderer.setTextPosition(0, SoundGameCanvas.screenWidth - (SoundGameCanvas.screenWidth >> 2) - 6, (SoundGameCanvas.screenHeight >> 1) - 20 - 3, (byte)2);
                                    this.setState(6, 58);
                                    break;
                                }
                                case 21: {
                                    // Title images replace the tile sheet in image 0, so they are
                                    // reloaded before the main menu returns.
                                    SoundGameCanvas.stopSound();
                                    this.loadTitleImages(false);
                                    this.setState(4, 30);
                                    b2 = false;
                                    break;
                                }
                                case 25: {
                                    // Entering subState 11 loads map 0 and starts a new run from
                                    // the beginning.
                                    SoundGameCanvas.stopSound();
                                    this.setState(5, 11);
                                    b2 = false;
                                    break;
                                }
                                case 26: {
                                    if (CrankCanvas.subState == 54) {
                                        this.setState(6, 52);
                                    }
                                    else {
                                        this.setState(6, 50);
                                    }
                                    b2 = false;
                                    break;
                                }
                                case 27: {
                                    this.setState(6, 54);
                                    b2 = false;
                                    break;
                                }
                                case 59: {
                                    this.setState(6, 59);
                                    break;
                                }
                            }
                            break;
                        }
                        case 10: {
                            // Startup sound question: the first entry turns sound on and the
                            // second turns it off, and then the splash (subState 70) starts.
                            SoundGameCanvas.setSoundEnabled(CrankCanvas.selectedIndex == 0);
                            this.setState(3, 70);
                            b2 = false;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (b2) {
                        switch (CrankCanvas.subState) {
                            // With confirmMode set, this dialog asks to clear the highscores.
                            // Without it, entry 23 stops sound and calls exitGame, which clears
                            // running, so the game loop ends and the MIDlet is destroyed.
                            case 34: {
                                switch (CrankCanvas.listItems[CrankCanvas.selectedIndex]) {
                                    case 23: {
                                        if (CrankCanvas.confirmMode) {
                                            // The reset writes the default table to record 0 at
                                            // once, then returns to the table.
                                            resetHighscores();
                                            saveRecords(false, true, false);
                                            this.setState(4, 38);
                                            break;
                                        }
                                        SoundGameCanvas.stopSound();
                                        SoundGameCanvas.setSoundEnabled(false);
                                        this.exitGame();
                                        clearKeys();
                                        // The exit path returns at once, after clearing keys, and
                                        // skips the shared clearKeys below.
                                        return b;
                                    }
                                    case 24: {
                                        if (CrankCanvas.confirmMode) {
                                            CrankCanvas.confirmMode = false;
                                            this.setState(4, 38);
                                            break;
                                        }
                                        // No on the exit dialog clears helpToggle and returns to
                                        // the main menu.
                                        CrankCanvas.helpToggle = false;
                                        this.setState(4, 30);
                                        break;
                                    }
                                    default: {
                                        clearKeys();
                                        return b;
                                    }
                                }
                                break;
                            }
                            // On the in-game quit dialog, entry 23 reloads the title images and
                            // returns to the main menu. Entry 24 returns to the pause menu.
                            case 53: {
                                switch (CrankCanvas.listItems[CrankCanvas.selectedIndex]) {
                                    case 23: {
                                        SoundGameCanvas.stopSound();
                                        this.loadTitleImages(false);
                                        this.setState(4, 30);
                                        break;
                                    }
                                    case 24: {
                                        this.setState(6, 50);
                                        break;
                                    }
                                    default: {
                                        clearKeys();
                                        return b;
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Other keys are not used, but the keys are still cleared below.
                    b = false;
                    break;
                }
            }
            clearKeys();
            return b;
        }
        // Volume screen: keys 1 and 2 step the volume, and key 16 saves record 2 and returns to
        // the settings list of the current state. Keys are not cleared here, so only keyState is
        // reset, by dispatchKey.
        switch (key) {
            case 1: {
                this.increaseVolume();
                break;
            }
            case 2: {
                this.decreaseVolume();
                break;
            }
            case 16: {
                saveRecords(false, false, true);
                if (CrankCanvas.state == 6) {
                    this.setState(6, 54);
                    break;
                }
                this.setState(4, 35);
                break;
            }
        }
        return true;
    }
    
    /**
     * Keys on the highscore table and the upload offer. Key 256 declines the offer or, from the
     * menu view, asks to reset the table. Key 512 starts the upload, leaves the table, or offers
     * an upload after a new top score. Other keys return false, though the keys are cleared either
     * way.
     */
    private final boolean handleHighscoreKey(final int key) {
        boolean b = true;
        switch (key) {
            case 256: {
                // On the offer, 256 declines and goes to the after-game list.
                if (CrankCanvas.subState == 60 && CrankCanvas.uploadState == -1) {
                    this.setState(6, 18);
                    break;
                }
                // Only the menu view, which has no newest entry, can ask for a reset; after a run,
                // 256 does nothing.
                if (CrankCanvas.highscoreSlot == -1) {
                    CrankCanvas.confirmMode = true;
                    this.setState(4, 34);
                }
                break;
            }
            case 512: {
                if (CrankCanvas.subState == 60 && CrankCanvas.uploadState == -1) {
                    // The upload blocks the game thread, so a new animation thread repaints in the
                    // meantime. Afterwards the result text is built, and uploadState 1 shows it.
                    CrankCanvas.uploadState = 0;
                    this.animating = true;
                    CrankCanvas.animThread = new Thread(this);
                    CrankCanvas.animThread.start();
                    uploadScore();
                    this.animating = false;
                    CrankCanvas.animThread = null;
                    CrankCanvas.uploadState = 1;
                    // The value 64 marks success, and the rank sentence is built from rank and
                    // totalPlayers; any other result is itself the text ID of the message.
                    if (CrankCanvas.uploadResult == 64) {
                        CrankCanvas.textLines = FontRenderer.wrapLines((byte)0, FontRenderer.mapBytes((byte)0, ("You are ranked " + CrankCanvas.rank + " out of " + CrankCanvas.totalPlayers + ".").getBytes()), SoundGameCanvas.screenWidth - 20);
                        break;
                    }
                    CrankCanvas.textLines = FontRenderer.splitLines((byte)0, CrankCanvas.uploadResult, SoundGameCanvas.screenWidth - 20);
                    break;
                }
                // From the menu, 512 leaves for the extras list.
                if (CrankCanvas.state == 4) {
                    this.setState(4, 40);
                    break;
                }
                // After a run, an upload is offered only when the new entry took first place, no
                // upload has started and the upload property is on; otherwise the after-game list
                // follows.
                if (CrankCanvas.highscoreSlot == 0 && CrankCanvas.uploadState == -1 && CrankCanvas.highscoreUpload) {
                    CrankCanvas.uploadState = -1;
                    CrankCanvas.textLines = FontRenderer.splitLines((byte)0, 62, SoundGameCanvas.screenWidth - 20);
                    this.setState(6, 60);
                    break;
                }
                this.setState(6, 18);
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        clearKeys();
        return b;
    }
    
    /**
     * Keys of the main and pause menus. Keys 4 and 8 move the selection, and key 16 acts on the
     * selected ID and clears keys. The move keys return true without clearing heldKeys.
     */
    private final boolean handleTitleKey(final int key) {
        boolean b = true;
        switch (key) {
            case 4: {
                prevItem();
                break;
            }
            case 8: {
                nextItem();
                break;
            }
            case 16: {
                // Entry 15 starts a run, 18 opens options, 19 opens the exit dialog with
                // helpToggle set, 21 opens the quit dialog with it cleared, 22 resumes play, and
                // 34 opens extras.
                switch (CrankCanvas.listItems[CrankCanvas.selectedIndex]) {
                    case 15: {
                        SoundGameCanvas.stopSound();
                        this.setState(5, 11);
                        break;
                    }
                    case 18: {
                        if (CrankCanvas.state == 4) {
                            this.setState(4, 33);
                            break;
                        }
                        this.setState(6, 52);
                        break;
                    }
                    case 19: {
                        CrankCanvas.helpToggle = true;
                        this.setState(4, 34);
                        break;
                    }
                    case 21: {
                        this.setState(6, 53);
                        CrankCanvas.helpToggle = false;
                        break;
                    }
                    case 22: {
                        CrankCanvas.paused = false;
                        this.setState(5, 12);
                        break;
                    }
                    case 34: {
                        this.setState(4, 40);
                        break;
                    }
                }
                clearKeys();
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b;
    }
    
    /**
     * Paging keys for the help and about screens. Key 4 goes back and key 8 goes forward within 0
     * to pageCount, and key 16 returns to the options list of the current state. A page change
     * rewraps the heading and body of the new page to the screen width less 20.
     */
    private final boolean handleScrollKey(final int key) {
        boolean b = true;
        boolean b2 = false;
        switch (key) {
            case 4: {
                if (CrankCanvas.pageIndex != 0) {
                    --CrankCanvas.pageIndex;
                    b2 = true;
                }
                break;
            }
            case 8: {
                if (CrankCanvas.pageIndex != CrankCanvas.pageCount) {
                    ++CrankCanvas.pageIndex;
                    b2 = true;
                }
                break;
            }
            case 16: {
                if (CrankCanvas.state == 4) {
                    this.setState(4, 33);
                }
                else {
                    this.setState(6, 52);
                }
                clearKeys();
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        // Subpages 32 and 58 page through aboutPages, and the rest page through helpPages.
        // Subpage 37 has pageCount 0, so it never pages.
        if (b2) {
            if (CrankCanvas.subState != 32 && CrankCanvas.subState != 58) {
                CrankCanvas.labelLines = FontRenderer.splitLines((byte)0, CrankCanvas.helpPages[CrankCanvas.pageIndex][0], SoundGameCanvas.screenWidth - 20);
                CrankCanvas.textLines = FontRenderer.splitLines((byte)2, CrankCanvas.helpPages[CrankCanvas.pageIndex][1], SoundGameCanvas.screenWidth - 20);
            }
            else {
                CrankCanvas.labelLines = FontRenderer.splitLines((byte)0, CrankCanvas.aboutPages[CrankCanvas.pageIndex][0], SoundGameCanvas.screenWidth - 20);
                CrankCanvas.textLines = FontRenderer.splitLines((byte)2, CrankCanvas.aboutPages[CrankCanvas.pageIndex][1], SoundGameCanvas.screenWidth - 20);
            }
        }
        return b;
    }
    
    /**
     * Initials screen. With a new highscore, key 16 stores the cursor as the next initial and,
     * after the third, inserts the entry, while keys 4 and 8 cycle the cursor. Without one, key 16
     * moves on to the after-game list. Every key returns true, so unused keys are swallowed.
     */
    private final boolean handleInitialsKey(final int key) {
        switch (key) {
            case 16: {
                if (CrankCanvas.newHighscore) {
                    CrankCanvas.initials[CrankCanvas.initialIndex] = CrankCanvas.letterCursor;
                    ++CrankCanvas.initialIndex;
                    // The cursor restarts at 65 for each position.
                    CrankCanvas.letterCursor = 65;
                    if (CrankCanvas.initialIndex <= 2) {
                        break;
                    }
                    // The stored time is the same GameLevel.frameCounter / 10 value shown on the
                    // in-game clock.
                    final int score = GameLevel.score;
                    final int time = GameLevel.frameCounter / 10;
                    System.out.println(time);
                    // Insert the new score, shifting lower entries down one place
                    for (int i = 3; i > -1; --i) {
                        // At the top of the table the loop must place the entry itself: at place 0
                        // if it beats the first score, otherwise just below it.
                        if (i == 0) {
                            if (CrankCanvas.highscores[i] < score) {
                                CrankCanvas.highscores[i + 1] = CrankCanvas.highscores[i];
                                CrankCanvas.highscoreTimes[i + 1] = CrankCanvas.highscoreTimes[i];
                                for (byte b = 0; b < 3; ++b) {
                                    CrankCanvas.highscoreNames[i + 1][b] = CrankCanvas.highscoreNames[i][b];
                                }
                                CrankCanvas.highscores[i] = score;
                                CrankCanvas.highscoreTimes[i] = time;
                                for (byte b = 0; b < 3; ++b) {
                                    CrankCanvas.highscoreNames[i][b] = CrankCanvas.initials[b];
                                }
                                CrankCanvas.highscoreSlot = 0;
                                break;
                            }
                            CrankCanvas.highscores[i + 1] = score;
                            CrankCanvas.highscoreTimes[i + 1] = time;
                            for (byte b = 0; b < 3; ++b) {
                                CrankCanvas.highscoreNames[i + 1][b] = CrankCanvas.initials[b];
                            }
                            CrankCanvas.highscoreSlot = 1;
                            break;
                        }
                        // Lower scores move down one place, and the old fifth entry is
                        // overwritten. Example: with 1000, 850, 700, 550, 400 and a score of 600,
                        // 550 moves to place 4 at i = 3; at i = 2, 700 is not lower, so the entry
                        // goes to place 3. A tie goes below the existing score.
                        if (CrankCanvas.highscores[i] < score) {
                            CrankCanvas.highscores[i + 1] = CrankCanvas.highscores[i];
                            CrankCanvas.highscoreTimes[i + 1] = CrankCanvas.highscoreTimes[i];
                            for (byte b = 0; b < 3; ++b) {
                                CrankCanvas.highscoreNames[i + 1][b] = CrankCanvas.highscoreNames[i][b];
                            }
                            continue;
                        }
                        CrankCanvas.highscores[i + 1] = score;
                        CrankCanvas.highscoreTimes[i + 1] = time;
                        for (byte b = 0; b < 3; ++b) {
                            CrankCanvas.highscoreNames[i + 1][b] = CrankCanvas.initials[b];
                        }
                        CrankCanvas.highscoreSlot = (byte)(i + 1);
                        break;
                    }
                    // The table is saved before it is shown with the new entry blinking.
                    saveRecords(false, true, false);
                    CrankCanvas.newHighscore = false;
                    this.setState(6, 38);
                    break;
                }
                // Without a new highscore, the first press of 16 goes straight to the after-game
                // list.
                this.setState(6, 18);
                break;
            }
            case 8: {
                // Going down, the cursor cycles 90 to 65, then 57 to 48, then back to 90: 65 - 1
                // becomes 57 and 48 - 1 becomes 90.
                if (CrankCanvas.newHighscore) {
                    --CrankCanvas.letterCursor;
                    if (CrankCanvas.letterCursor == 47) {
                        CrankCanvas.letterCursor = 90;
                        break;
                    }
                    if (CrankCanvas.letterCursor == 64) {
                        CrankCanvas.letterCursor = 57;
                    }
                }
                break;
            }
            case 4: {
                // Going up, the cursor cycles 65 to 90, then 48 to 57, then back to 65: 91 becomes
                // 48 and 58 becomes 65.
                if (CrankCanvas.newHighscore) {
                    ++CrankCanvas.letterCursor;
                    if (CrankCanvas.letterCursor == 91) {
                        CrankCanvas.letterCursor = 48;
                        break;
                    }
                    if (CrankCanvas.letterCursor == 58) {
                        CrankCanvas.letterCursor = 65;
                    }
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * Returns the last raw key code unchanged when it is one of 48 to 57, the MIDP number-key
     * codes, and -2 otherwise. It never returns -1, so callers use -1 as their own submit marker.
     */
    private static byte keyToDigit() {
        switch (SoundGameCanvas.lastKeyCode) {
            case -5: {
                return -2;
            }
            case 48: {
                return 48;
            }
            case 49: {
                return 49;
            }
            case 50: {
                return 50;
            }
            case 51: {
                return 51;
            }
            case 52: {
                return 52;
            }
            case 53: {
                return 53;
            }
            case 54: {
                return 54;
            }
            case 55: {
                return 55;
            }
            case 56: {
                return 56;
            }
            case 57: {
                return 57;
            }
            default: {
                return -2;
            }
        }
    }
    
    /**
     * Code entry screen. Before submission, number keys append their codes up to four, 512 submits
     * and 256 leaves; after submission, only 512 leaves. Submission unlocks and saves every slot
     * whose code matches.
     */
    private final boolean handleCodeKey(final int key) {
        boolean b = true;
        byte digit = keyToDigit();
        switch (key) {
            case 256: {
                if (!CrankCanvas.codeEntered) {
                    this.setState(4, 40);
                }
                break;
            }
            case 512: {
                if (!CrankCanvas.codeEntered) {
                    // Key 512 becomes the submit marker -1, which the checks below treat as a
                    // submission.
                    digit = -1;
                    break;
                }
                this.setState(4, 40);
                break;
            }
        }
        // Digits are stored until codeDigits is full, and later digits are dropped. A non-digit
        // key returns false, so dispatchKey keeps keyState.
        if (digit != -1 && !CrankCanvas.codeEntered && CrankCanvas.codeLength < CrankCanvas.codeDigits.length) {
            if (digit > -1) {
                CrankCanvas.codeDigits[CrankCanvas.codeLength++] = digit;
            }
            else {
                b = false;
            }
        }
        else if (!CrankCanvas.codeEntered && digit == -1) {
            // Submitting locks further input, and the screen then shows the slot list.
            CrankCanvas.codeEntered = true;
            // Unlock every slot whose code matches the entered digits
            for (byte slot = 0; slot < 5; ++slot) {
                boolean matches = true;
                // Every byte of the code is compared with codeDigits. Unfilled positions stay 0
                // and never equal a key code, so a short entry matches nothing. Each match is
                // saved to record 1 at once.
                for (byte i = 0; i < CrankCanvas.digitCodes[slot].length; ++i) {
                    if (CrankCanvas.digitCodes[slot][i] != CrankCanvas.codeDigits[i]) {
                        matches = false;
                    }
                }
                if (matches) {
                    CrankCanvas.slotUnlocked[slot] = 1;
                    saveRecords(true, false, false);
                }
            }
        }
        return b;
    }
    
    /**
     * Community screen keys. With hideText set, every key is swallowed. Otherwise 256 returns to
     * the community menu and, unless finished is set, the key goes to one of three modes: the
     * on-screen keyboard for a name, number entry up to 10 digits, or submission of the number
     * with 512.
     */
    private final boolean handleCommunityKey(final int key) {
        boolean b = true;
        if (CrankCanvas.hideText) {
            return true;
        }
        switch (key) {
            case 256: {
                this.setState(4, 42);
                break;
            }
        }
        if (CrankCanvas.finished) {
            return true;
        }
        // drawCommunityScreen uses the same test to decide whether to show the keyboard, so input
        // and drawing stay in step.
        if ((CrankCanvas.nameMode && CrankCanvas.nameSubmitted) || this.scoreClient.getName() == "") {
            // On-screen keyboard: 9 columns of letters and digits, index 36 is backspace
            switch (key) {
                // Key 1 moves one key back and key 2 one key forward through all 37 keys, wrapping
                // between 0 and 36.
                case 1: {
                    if (CrankCanvas.keyboardIndex != 0) {
                        --CrankCanvas.keyboardIndex;
                        break;
                    }
                    CrankCanvas.keyboardIndex = 36;
                    break;
                }
                case 2: {
                    if (CrankCanvas.keyboardIndex != 36) {
                        ++CrankCanvas.keyboardIndex;
                        break;
                    }
                    CrankCanvas.keyboardIndex = 0;
                    break;
                }
                // Key 4 moves back one row: 36 goes to 35, 8 goes to 36, the other keys of the
                // first row wrap to the last character row (+27), and the rest move back 9.
                // Example: 4 goes to 31.
                case 4: {
                    if (CrankCanvas.keyboardIndex == 36) {
                        --CrankCanvas.keyboardIndex;
                        break;
                    }
                    if (CrankCanvas.keyboardIndex == 8) {
                        CrankCanvas.keyboardIndex = 36;
                        break;
                    }
                    if (CrankCanvas.keyboardIndex > 8) {
                        CrankCanvas.keyboardIndex -= 9;
                        break;
                    }
                    CrankCanvas.keyboardIndex += 27;
                    break;
                }
                // Key 8 moves forward one row: the first three rows move on by 9, 27 to 34 wrap to
                // the first row (-27), 35 goes to 36, and 36 goes to 8. Example: 31 goes to 4.
                case 8: {
                    if (CrankCanvas.keyboardIndex < 35) {
                        if (CrankCanvas.keyboardIndex < 27) {
                            CrankCanvas.keyboardIndex += 9;
                            break;
                        }
                        CrankCanvas.keyboardIndex -= 27;
                        break;
                    }
                    if (CrankCanvas.keyboardIndex != 36) {
                        ++CrankCanvas.keyboardIndex;
                        break;
                    }
                    CrankCanvas.keyboardIndex = 8;
                    break;
                }
                case 16: {
                    if (CrankCanvas.keyboardIndex != 36) {
                        // Indices below 26 map to character codes 65 upward. Indices 26-35 map to
                        // codes 48-57 through the offset of 22. For example, index 26 gives 48 and
                        // index 35 gives 57. This matches the labels drawn by drawCommunityScreen.
                        CrankCanvas.nameInput.append((char)(((CrankCanvas.keyboardIndex < 26) ? 65 : 22) + CrankCanvas.keyboardIndex));
                        break;
                    }
                    // On key 36 the last character is removed; nothing happens when the name is
                    // empty.
                    if (CrankCanvas.nameInput.length() > 0) {
                        CrankCanvas.nameInput.deleteCharAt(CrankCanvas.nameInput.length() - 1);
                    }
                    break;
                }
                case 512: {
                    // An empty name is not submitted. The name is lowercased and handed to the
                    // score client, and nameSubmitted is cleared so that the next keys reach
                    // number entry.
                    if (CrankCanvas.nameInput.length() > 0) {
                        CrankCanvas.nameSubmitted = false;
                        this.scoreClient.setName(CrankCanvas.nameInput.toString().toLowerCase());
                        CrankCanvas.nameInput.delete(0, CrankCanvas.nameInput.length());
                    }
                    break;
                }
                default: {
                    b = false;
                    break;
                }
            }
        }
        else if (CrankCanvas.nameInput.length() < 10 && key != 512) {
            switch (keyToDigit()) {
                case 48: {
                    CrankCanvas.nameInput.append("0");
                    break;
                }
                case 49: {
                    CrankCanvas.nameInput.append("1");
                    break;
                }
                case 50: {
                    CrankCanvas.nameInput.append("2");
                    break;
                }
                case 51: {
                    CrankCanvas.nameInput.append("3");
                    break;
                }
                case 52: {
                    CrankCanvas.nameInput.append("4");
                    break;
                }
                case 53: {
                    CrankCanvas.nameInput.append("5");
                    break;
                }
                case 54: {
                    CrankCanvas.nameInput.append("6");
                    break;
                }
                case 55: {
                    CrankCanvas.nameInput.append("7");
                    break;
                }
                case 56: {
                    CrankCanvas.nameInput.append("8");
                    break;
                }
                case 57: {
                    CrankCanvas.nameInput.append("9");
                    break;
                }
            }
        }
        else {
            // Once 10 digits are typed, or when the key is 512, only 512 acts.
            switch (key) {
                case 512: {
                    if (CrankCanvas.nameInput.length() > 0) {
                        // Outside name mode, and when the client's status check passes, the first
                        // highscore is sent with the typed number, and the input is kept.
                        // Otherwise the number is submitted and the input cleared, and in name
                        // mode the screen returns to the community menu.
                        if (!CrankCanvas.nameMode && this.scoreClient.getStatus() != "") {
                            final Hashtable hashtable = new Hashtable();
                            hashtable.put("highscore", "" + CrankCanvas.highscores[0]);
                            final ScoreParams scoreParams = new ScoreParams();
                            scoreParams.setAll(hashtable);
                            this.scoreClient.send("CHANGE_THIS_GAME_ID", CrankCanvas.nameInput.toString(), scoreParams, this);
                            break;
                        }
                        this.scoreClient.submit(CrankCanvas.nameInput.toString());
                        CrankCanvas.nameInput.delete(0, CrankCanvas.nameInput.length());
                        if (CrankCanvas.nameMode) {
                            this.setState(4, 42);
                        }
                    }
                    break;
                }
            }
        }
        return b;
    }
    
    /**
     * Runs on the game thread after the app returns to the foreground. When sound is on, it
     * restarts the music for the current screen: track 1 for play, pause and after-game screens,
     * track 0 for menus. A run in progress is moved to the pause menu, and the end countdown
     * restarts at 20.
     */
    private void handleResume() {
        if (CrankCanvas.loading) {
            // During a load, only play and pause screens get their music back, and nothing else
            // changes.
            if ((CrankCanvas.state == 6 || CrankCanvas.state == 5) && SoundGameCanvas.isSoundEnabled()) {
                this.playSound((byte)1, true);
            }
            return;
        }
        // Before start and during startup (states -1 and 2), nothing is resumed.
        if (CrankCanvas.state != -1 && CrankCanvas.state != 2) {
            if (CrankCanvas.state == 5) {
                this.setState(6, 50);
                if (!SoundGameCanvas.isSoundEnabled()) {
                    return;
                }
                this.playSound((byte)1, true);
            }
            else if (CrankCanvas.subState == 18) {
                if (!SoundGameCanvas.isSoundEnabled()) {
                    return;
                }
                this.playSound((byte)1, true);
            }
            else if (CrankCanvas.subState == 41) {
                if (!SoundGameCanvas.isSoundEnabled()) {
                    return;
                }
                this.playSound((byte)0, true);
            }
            else if (CrankCanvas.subState == 60) {
                // On the upload screen, returning from the background to a shown result sets
                // uploadState to 0, so drawHighscores runs its first-frame branch again. The offer
                // (-1) stays.
                if (CrankCanvas.uploadState == 1) {
                    CrankCanvas.uploadState = 0;
                }
                if (!SoundGameCanvas.isSoundEnabled()) {
                    return;
                }
                this.playSound((byte)1, true);
            }
            else if (CrankCanvas.subState == 56) {
                CrankCanvas.countdown = 20;
                if (!SoundGameCanvas.isSoundEnabled()) {
                    return;
                }
                this.playSound((byte)1, true);
            }
            else if (CrankCanvas.state == 6) {
                if (!SoundGameCanvas.isSoundEnabled()) {
                    return;
                }
                this.playSound((byte)1, true);
            }
            else {
                if (!SoundGameCanvas.isSoundEnabled()) {
                    return;
                }
                this.playSound((byte)0, true);
            }
            return;
        }
    }
    
    /**
     * This only flags the loop; the game thread finishes its current frame before run() destroys
     * the MIDlet.
     */
    public final void exitGame() {
        this.running = false;
    }
    
    /**
     * Starts once, and only while visible. State 2 is set before the threads start, so the game
     * thread's first update runs loadAssets while the animation thread repaints the startup bar.
     */
    public final void start() {
        if (!CrankCanvas.wasStarted && !CrankCanvas.hidden) {
            this.setState(2, -1);
            (CrankCanvas.animThread = new Thread(this)).start();
            (CrankCanvas.gameThread = new Thread(this)).start();
        }
    }
    
    /**
     * Lays out a menu list and selects an entry. Lists in state 4 without confirmMode sit in the
     * lower half, below the title art; the others start 18 pixels above the middle. The list is 70
     * pixels narrower than the screen, ends 30 pixels above the bottom and is at least 10 high.
     * Example at 176 by 208 in state 4: top 122, height 56 (5 rows), width 106, left 35.
     */
    private static void layoutList(final byte[] items, final int selected) {
        CrankCanvas.listItems = items;
        CrankCanvas.selectedIndex = (byte)selected;
        CrankCanvas.listTop = ((CrankCanvas.state == 4 && !CrankCanvas.confirmMode) ? (SoundGameCanvas.screenHeight - (SoundGameCanvas.screenHeight >> 1) + 18) : ((SoundGameCanvas.screenHeight >> 1) - 18));
        CrankCanvas.listWidth = SoundGameCanvas.screenWidth - 70;
        CrankCanvas.listHeight = SoundGameCanvas.screenHeight - CrankCanvas.listTop - 30;
        if (CrankCanvas.listHeight < 10) {
            CrankCanvas.listHeight = 10;
        }
        CrankCanvas.visibleItems = (byte)(CrankCanvas.listHeight / 10);
        if (CrankCanvas.listItems.length * 10 > CrankCanvas.listHeight) {
            CrankCanvas.visibleItems = (byte)(CrankCanvas.listHeight / 10);
        }
        CrankCanvas.listLeft = (byte)((SoundGameCanvas.screenWidth >> 1) - (CrankCanvas.listWidth >> 1));
        CrankCanvas.scrollOffset = 0;
        if (CrankCanvas.listItems.length > CrankCanvas.visibleItems) {
            CrankCanvas.scrollStep = (byte)(CrankCanvas.listHeight / (CrankCanvas.listItems.length - CrankCanvas.visibleItems + 1));
        }
        CrankCanvas.listLeft = (SoundGameCanvas.screenWidth >> 1) - (CrankCanvas.listWidth >> 1);
        CrankCanvas.scrollOffset = 0;
    }
    
    /**
     * Same placement as layoutList, used for the main and pause menus, but confirmMode does not
     * move the list. visibleItems is recomputed only when the items do not fit, so when they fit
     * it keeps its earlier value.
     */
    private static void layoutListAlt(final byte[] items, final int selected) {
        CrankCanvas.listItems = items;
        CrankCanvas.selectedIndex = (byte)selected;
        CrankCanvas.listTop = ((CrankCanvas.state == 4) ? (SoundGameCanvas.screenHeight - (SoundGameCanvas.screenHeight >> 1) + 18) : ((SoundGameCanvas.screenHeight >> 1) - 18));
        CrankCanvas.listWidth = SoundGameCanvas.screenWidth - 70;
        CrankCanvas.listHeight = SoundGameCanvas.screenHeight - CrankCanvas.listTop - 30;
        if (CrankCanvas.listHeight < 10) {
            CrankCanvas.listHeight = 10;
        }
        if (CrankCanvas.listItems.length * 10 > CrankCanvas.listHeight) {
            CrankCanvas.visibleItems = (byte)(CrankCanvas.listHeight / 10);
        }
        CrankCanvas.listLeft = (SoundGameCanvas.screenWidth >> 1) - (CrankCanvas.listWidth >> 1);
        CrankCanvas.scrollOffset = 0;
        if (CrankCanvas.listItems.length > CrankCanvas.visibleItems) {
            CrankCanvas.scrollStep = (byte)(CrankCanvas.listHeight / (CrankCanvas.listItems.length - CrankCanvas.visibleItems + 1));
        }
    }
    
    /**
     * Prepares the spiral wipe: the screen is split into a 10 by 10 grid of cells, and the walk
     * starts at the top-left heading right. For an opening wipe, it first walks the whole spiral
     * to count its cells into wipeCount, then restores the start. For a closing wipe, it loads the
     * end-screen images while the animation thread repaints, and sets mapReady when done.
     */
    private void initWipe() {
        CrankCanvas.wipeX = 0;
        CrankCanvas.wipeY = 0;
        // Example: 176 by 208 gives cells of 17 by 20, so the first turn comes past x = 159 and
        // the bottom edge is y = 188.
        CrankCanvas.cellWidth = SoundGameCanvas.screenWidth / 10;
        CrankCanvas.cellHeight = SoundGameCanvas.screenHeight / 10;
        CrankCanvas.wipeMaxX = SoundGameCanvas.screenWidth - CrankCanvas.cellWidth;
        CrankCanvas.wipeMaxY = SoundGameCanvas.screenHeight - CrankCanvas.cellHeight;
        // wipeMinX starts one cell left of the screen, so the first turn at the right edge raises
        // it to 0 and the bottom row then runs all the way to x = 0.
        CrankCanvas.wipeMinX = -CrankCanvas.cellWidth;
        CrankCanvas.wipeMinY = 0;
        CrankCanvas.wipeStepX = CrankCanvas.cellWidth;
        CrankCanvas.wipeStepY = 0;
        CrankCanvas.canPaint = true;
        CrankCanvas.wipeCount = 0;
        if (CrankCanvas.wipeEnabled) {
            // Count the cells of the spiral so it can be unwound frame by frame
            do {
                ++CrankCanvas.wipeCount;
                // Each step is checked before it is taken. A step past a bound is pulled back to
                // that bound and turned clockwise, and the bound on the opposite side moves one
                // cell inward, so the walk spirals toward the centre.
                if (CrankCanvas.wipeX > CrankCanvas.wipeMaxX) {
                    CrankCanvas.wipeStepY = (byte)CrankCanvas.cellHeight;
                    CrankCanvas.wipeStepX = 0;
                    CrankCanvas.wipeX = CrankCanvas.wipeMaxX;
                    CrankCanvas.wipeMinX += CrankCanvas.cellWidth;
                }
                else if (CrankCanvas.wipeX < CrankCanvas.wipeMinX) {
                    CrankCanvas.wipeStepY = (byte)-CrankCanvas.cellHeight;
                    CrankCanvas.wipeStepX = 0;
                    CrankCanvas.wipeX = CrankCanvas.wipeMinX;
                    CrankCanvas.wipeMaxX -= CrankCanvas.cellWidth;
                }
                else if (CrankCanvas.wipeY > CrankCanvas.wipeMaxY) {
                    CrankCanvas.wipeStepY = 0;
                    CrankCanvas.wipeStepX = (byte)-CrankCanvas.cellWidth;
                    CrankCanvas.wipeY = CrankCanvas.wipeMaxY;
                    CrankCanvas.wipeMinY += CrankCanvas.cellHeight;
                }
                else if (CrankCanvas.wipeY < CrankCanvas.wipeMinY) {
                    CrankCanvas.wipeStepY = 0;
                    CrankCanvas.wipeStepX = (byte)CrankCanvas.cellWidth;
                    CrankCanvas.wipeY = CrankCanvas.wipeMinY;
                    CrankCanvas.wipeMaxY -= CrankCanvas.cellHeight;
                }
                CrankCanvas.wipeX += CrankCanvas.wipeStepX;
                CrankCanvas.wipeY += CrankCanvas.wipeStepY;
            } while (CrankCanvas.wipeMaxX > CrankCanvas.wipeMinX);
            // The walk is reset so that drawWipe starts from the same corner.
            CrankCanvas.wipeX = 0;
            CrankCanvas.wipeY = 0;
            CrankCanvas.wipeStepX = CrankCanvas.cellWidth;
            CrankCanvas.wipeStepY = 0;
            CrankCanvas.wipeMaxX = SoundGameCanvas.screenWidth - CrankCanvas.cellWidth;
            CrankCanvas.wipeMaxY = SoundGameCanvas.screenHeight - CrankCanvas.cellHeight;
            CrankCanvas.wipeMinX = -CrankCanvas.cellWidth;
            CrankCanvas.wipeMinY = 0;
            return;
        }
        // Closing wipe: the end-screen images replace the tile sheet and animated slot 1 while
        // drawWipe keeps covering the view.
        CrankCanvas.mapReady = false;
        (CrankCanvas.animThread = new Thread(this)).start();
        SpriteAnimator.freeSprite(1);
        final byte[][][] pack = FontRenderer.readPack("/pf9");
        FontRenderer.drawBitmap(SoundGameCanvas.spriteImages[0].getGraphics(), 0, 0, pack[2][1], pack[1][1], 5);
        SpriteAnimator.loadSprite(1, pack[0][1]);
        System.gc();
        CrankCanvas.animThread = null;
        System.gc();
        CrankCanvas.mapReady = true;
    }
    
    /**
     * Switches to a state and subState and runs their entry work. State entry runs only when the
     * state changes, and subState entry only when the subState changes and is not -1. Passing -1
     * therefore keeps the subState, and entering the current subState again repeats nothing. Most
     * list subStates end in layoutList with their item array and default selection.
     */
    public final void setState(final int newState, final int newSubState) {
        boolean stateChanged = false;
        if (CrankCanvas.state != newState) {
            CrankCanvas.state = (byte)newState;
            stateChanged = true;
        }
        if (stateChanged) {
            switch (CrankCanvas.state) {
                case 2: {
                    CrankCanvas.loadProgress = 0;
                    break;
                }
                case 3: {
                    // Entering the intro always restarts track 0; entering the menu restarts it
                    // only when another track is playing.
                    this.playSound((byte)0, true);
                    break;
                }
                case 4: {
                    if (SoundGameCanvas.getPlayingIndex() != 0) {
                        this.playSound((byte)0, true);
                    }
                    CrankCanvas.paused = false;
                    break;
                }
                case 5: {
                    System.gc();
                    break;
                }
                case 6: {
                    CrankCanvas.paused = true;
                    break;
                }
                case 8: {
                    SoundGameCanvas.stopSound();
                    // State 8 ends both loops, so run() then destroys the MIDlet.
                    this.running = false;
                    this.animating = false;
                    break;
                }
                case 10: {
                    // Reaching the sound question stops the startup bar's repaint loop and marks
                    // the game as started.
                    this.animating = false;
                    layoutList(CrankCanvas.soundIds, 0);
                    CrankCanvas.wasStarted = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        boolean subStateChanged = false;
        if (CrankCanvas.subState != newSubState && newSubState != -1) {
            CrankCanvas.subState = (byte)newSubState;
            subStateChanged = true;
        }
        if (subStateChanged) {
            byte[] items;
            int selected;
            switch (CrankCanvas.subState) {
                case 11: {
                    // A new run: load map 0 and its level, reset the level state, place the
                    // camera, fill the tile cache, clear the end countdown, arm the opening wipe,
                    // set entity field 4 to -1, make sure track 1 plays, and hand over to the wipe
                    // (56).
                    this.loadMap(0);
                    this.level.loadLevel((byte)0);
                    GameLevel.reset();
                    this.updateCamera(SpriteAnimator.playerX, SpriteAnimator.playerY);
                    this.renderTiles();
                    CrankCanvas.countdown = -1;
                    GameLevel.speedImageTimer = 0;
                    CrankCanvas.wipeEnabled = true;
                    this.level.initEntities();
                    for (int i = 0; i < GameLevel.entities.length; ++i) {
                        GameLevel.entities[i][4] = -1;
                    }
                    if (SoundGameCanvas.getPlayingIndex() != 1) {
                        this.playSound((byte)1, true);
                    }
                    // The nested call changes only the subState, since the state is already 5.
                    this.setState(5, 56);
                    return;
                }
                case 12: {
                    if (SoundGameCanvas.getPlayingIndex() != 1) {
                        this.playSound((byte)1, true);
                    }
                    // Play: painting is enabled and the pause flag is cleared.
                    CrankCanvas.canPaint = true;
                    CrankCanvas.paused = false;
                    return;
                }
                case 18: {
                    items = CrankCanvas.loseIds;
                    selected = 0;
                    break;
                }
                case 30: {
                    if (SoundGameCanvas.getPlayingIndex() != 0) {
                        this.playSound((byte)0, true);
                    }
                    layoutListAlt(CrankCanvas.mainMenuIds, 0);
                    return;
                }
                case 31:
                case 51: {
                    // Help pages start at page 0; pageCount is the last index, one less than the
                    // number of pages.
                    CrankCanvas.pageCount = (byte)(CrankCanvas.helpPages.length - 1);
                    CrankCanvas.pageIndex = 0;
                    CrankCanvas.labelLines = FontRenderer.splitLines((byte)0, CrankCanvas.helpPages[CrankCanvas.pageIndex][0], SoundGameCanvas.screenWidth - 20);
                    CrankCanvas.textLines = FontRenderer.splitLines((byte)2, CrankCanvas.helpPages[CrankCanvas.pageIndex][1], SoundGameCanvas.screenWidth - 20);
                    return;
                }
                case 32:
                case 58: {
                    CrankCanvas.pageCount = (byte)(CrankCanvas.aboutPages.length - 1);
                    CrankCanvas.pageIndex = 0;
                    CrankCanvas.labelLines = FontRenderer.splitLines((byte)0, CrankCanvas.aboutPages[CrankCanvas.pageIndex][0], SoundGameCanvas.screenWidth - 20);
                    CrankCanvas.textLines = FontRenderer.splitLines((byte)2, CrankCanvas.aboutPages[CrankCanvas.pageIndex][1], SoundGameCanvas.screenWidth - 20);
                    return;
                }
                case 33: {
                    if (SoundGameCanvas.getPlayingIndex() != 0) {
                        this.playSound((byte)0, true);
                    }
                    items = CrankCanvas.optionsIds;
                    selected = 0;
                    break;
                }
                case 34:
                case 53: {
                    items = CrankCanvas.yesNoIds;
                    // Yes/no dialogs start on the second entry.
                    selected = 1;
                    break;
                }
                case 35:
                case 54: {
                    items = CrankCanvas.settingsIds;
                    selected = 0;
                    break;
                }
                case 37: {
                    CrankCanvas.pageCount = 0;
                    CrankCanvas.pageIndex = 0;
                    // A single page: pageCount 0 turns paging off.
                    CrankCanvas.labelLines = FontRenderer.splitLines((byte)0, CrankCanvas.mapIds[0], SoundGameCanvas.screenWidth - 20);
                    CrankCanvas.textLines = FontRenderer.splitLines((byte)2, CrankCanvas.mapIds[1], SoundGameCanvas.screenWidth - 20);
                    return;
                }
                case 38: {
                    CrankCanvas.confirmMode = false;
                    // The table always opens with no pending confirmation and with the upload
                    // offer reset.
                    CrankCanvas.uploadState = -1;
                    return;
                }
                case 39: {
                    CrankCanvas.codeEntered = false;
                    // A new zeroed four-byte buffer on each visit, so digits from an earlier visit
                    // are gone.
                    CrankCanvas.codeDigits = new byte[4];
                    CrankCanvas.codeLength = 0;
                    return;
                }
                case 40: {
                    items = CrankCanvas.cascadaRefer ? CrankCanvas.communityExtrasIds : CrankCanvas.extrasIds;
                    selected = 0;
                    break;
                }
                case 41: {
                    CrankCanvas.nameInput = new StringBuffer();
                    // The keyboard is 9 keys of 11 pixels (99 wide) and is centred across the
                    // screen, with its top 42 pixels below the centre line of a 44-pixel block.
                    // Example at 176 by 208: x = 38, y = 124.
                    CrankCanvas.keyboardX = SoundGameCanvas.screenWidth - 99 >> 1;
                    CrankCanvas.keyboardY = (SoundGameCanvas.screenHeight - 44 >> 1) + 42;
                    return;
                }
                case 42: {
                    items = CrankCanvas.communityIds;
                    selected = 0;
                    break;
                }
                case 50: {
                    layoutListAlt(CrankCanvas.pauseIds, 0);
                    return;
                }
                case 52: {
                    if (SoundGameCanvas.getPlayingIndex() != 1) {
                        this.playSound((byte)1, true);
                    }
                    items = CrankCanvas.optionsIds;
                    selected = 0;
                    break;
                }
                case 56: {
                    this.initWipe();
                    return;
                }
                case 57: {
                    // Only a score above the fifth entry starts initials entry; a tie does not.
                    if (GameLevel.score > CrankCanvas.highscores[4]) {
                        CrankCanvas.newHighscore = true;
                    }
                    for (byte i = 0; i < 3; ++i) {
                        // All three initials and the cursor start at 65.
                        CrankCanvas.initials[i] = 65;
                    }
                    CrankCanvas.letterCursor = 65;
                    CrankCanvas.initialIndex = 0;
                    return;
                }
                case 70: {
                    FontRenderer.setTextPosition(0, SoundGameCanvas.screenWidth - (SoundGameCanvas.screenWidth >> 2) - 6, (SoundGameCanvas.screenHeight >> 1) - 20 - 3, (byte)2);
                    CrankCanvas.pageCount = (byte)(CrankCanvas.helpPages.length - 1);
                    // The splash opens on help page 5. Pages above 4 are rewrapped to 126 pixels,
                    // so this page always uses the narrower width.
                    CrankCanvas.pageIndex = 5;
                    CrankCanvas.labelLines = FontRenderer.splitLines((byte)0, CrankCanvas.helpPages[CrankCanvas.pageIndex][0], SoundGameCanvas.screenWidth - 20);
                    CrankCanvas.textLines = FontRenderer.splitLines((byte)2, CrankCanvas.helpPages[CrankCanvas.pageIndex][1], SoundGameCanvas.screenWidth - 20);
                    if (CrankCanvas.pageIndex > 4) {
                        CrankCanvas.textLines = FontRenderer.splitLines((byte)2, CrankCanvas.helpPages[CrankCanvas.pageIndex][1], 126);
                    }
                    return;
                }
                case 71: {
                    // The title screen counts its own paints from 0.
                    CrankCanvas.fadeCounter = 0;
                    return;
                }
                default: {
                    return;
                }
            }
            layoutList(items, selected);
        }
    }
    
    /**
     * Draws a plain list, optionally under the title text ID n (-1 means no title). Lists in state
     * 4 also get the title art and three footer lines and use the menu cursor sprites, while
     * state-6 lists use the in-game image. The volume screens draw a bar instead of items.
     */
    private final void drawList(final Graphics graphics, final int n) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
        int n2 = 3;
        int n3 = 6;
        int n4 = 3;
        if (CrankCanvas.state == 10 || CrankCanvas.confirmMode) {
            n3 = 0;
            n2 = 2;
            n4 = 1;
        }
        if (CrankCanvas.state == 4 && !CrankCanvas.confirmMode) {
            n3 = 0;
            n4 = 1;
            n2 = 2;
            this.level.drawSprite(graphics, 0, 0, 1, 1, SoundGameCanvas.halfWidth, 30, 0);
            this.level.drawSpriteAnimated(graphics, 0, 0, 1, 0, SoundGameCanvas.halfWidth, 85);
            SoundGameCanvas.resetClip(graphics);
            FontRenderer.drawText(graphics, (byte)1, 0, SoundGameCanvas.halfWidth, SoundGameCanvas.screenHeight - 26, (byte)1);
            FontRenderer.drawText(graphics, (byte)1, 1, SoundGameCanvas.halfWidth, SoundGameCanvas.screenHeight - 19, (byte)1);
            FontRenderer.drawText(graphics, (byte)1, 2, SoundGameCanvas.halfWidth, SoundGameCanvas.screenHeight - 12, (byte)1);
        }
        if (CrankCanvas.subState != 43 && CrankCanvas.subState != 59) {
            int top = CrankCanvas.listTop;
            graphics.setColor(0);
            graphics.fillRect(CrankCanvas.listLeft, CrankCanvas.listTop, CrankCanvas.listWidth, CrankCanvas.listHeight);
            // A title pushes the items down by 11 pixels: 10 for the text and 1 for the rule under
            // it.
            if (n > -1) {
                FontRenderer.drawText(graphics, (byte)0, n, SoundGameCanvas.halfWidth, top, (byte)1);
                top += 10;
                graphics.setColor(16225309);
                graphics.fillRect(CrankCanvas.listLeft, top + 1, CrankCanvas.listWidth, 1);
                ++top;
            }
            // Scrolls one row per paint toward the selection. Example: with 3 visible rows, offset
            // 0 and selection 3, 3 > 2, so the offset becomes -1 and item 3 is drawn on row 2.
            if (CrankCanvas.selectedIndex > CrankCanvas.visibleItems - CrankCanvas.scrollOffset - 1) {
                --CrankCanvas.scrollOffset;
            }
            if (CrankCanvas.selectedIndex < -CrankCanvas.scrollOffset) {
                ++CrankCanvas.scrollOffset;
            }
            // The two cursor sprites sit 8 pixels outside the list, level with the selected row.
            this.level.drawSprite(graphics, n3, 0, n4, n2, CrankCanvas.listLeft - 8, top + 6 + (CrankCanvas.selectedIndex + CrankCanvas.scrollOffset) * 10, 0);
            this.level.drawSprite(graphics, n3, 0, n4, n2, CrankCanvas.listLeft + CrankCanvas.listWidth + 8, top + 6 + (CrankCanvas.selectedIndex + CrankCanvas.scrollOffset) * 10, 0);
            for (int i = 0; i < CrankCanvas.listItems.length; ++i) {
                final int n6 = top + (i + CrankCanvas.scrollOffset) * 10;
                // On the settings lists the first entry shows the current sound state: text 14
                // when sound is on, 13 when it is off.
                if ((CrankCanvas.subState != 35 && CrankCanvas.subState != 54) || i != 0) {
                    FontRenderer.drawTextClipped(graphics, (byte)0, CrankCanvas.listItems[i], SoundGameCanvas.halfWidth, n6, (byte)1, CrankCanvas.listLeft, top, CrankCanvas.listLeft + CrankCanvas.listWidth, top + CrankCanvas.listHeight);
                }
                else {
                    FontRenderer.drawTextClipped(graphics, (byte)0, 13 + (SoundGameCanvas.isSoundEnabled() ? 1 : 0), SoundGameCanvas.halfWidth, n6, (byte)1, CrankCanvas.listLeft, top, CrankCanvas.listLeft + CrankCanvas.listWidth, top + CrankCanvas.listHeight);
                }
            }
            return;
        }
        // Volume bar
        int n5 = CrankCanvas.listTop + 10;
        FontRenderer.drawText(graphics, (byte)0, 59, SoundGameCanvas.halfWidth, n5, (byte)1);
        n5 += 14;
        // The fill follows the volume in whole steps of 10. Example: volume 75 gives (100 - 75) /
        // 10 = 2, so 8 steps, or 80 pixels, drawn 77 wide inside the 100-pixel frame.
        final int barWidth = (10 - (100 - SoundGameCanvas.volume) / 10) * 10;
        graphics.setColor(16225309);
        graphics.drawRect(SoundGameCanvas.halfWidth - 50, n5, 100, 5);
        graphics.setColor(15975754);
        graphics.fillRect(SoundGameCanvas.halfWidth - 50 + 2, n5 + 2, barWidth - 3, 2);
        FontRenderer.drawText(graphics, (byte)0, 60, SoundGameCanvas.halfWidth - 50 - 4, n5 - 3, (byte)2);
        FontRenderer.drawText(graphics, (byte)0, 61, SoundGameCanvas.halfWidth + 50 + 5, n5 - 3, (byte)0);
    }
    
    /**
     * Startup screen: the panel fills in proportion to loadProgress, taken as a percentage of the
     * style width.
     */
    private final void drawIntro(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
        drawPanel(graphics, CrankCanvas.buttonStyle, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight, CrankCanvas.loadProgress * CrankCanvas.buttonStyle[3] / 100);
    }
    
    /**
     * Allocates the cache of 64-pixel images. The grid covers the screen plus one spare column and
     * row, because it is drawn shifted left and up by up to 64 pixels; a size that is an exact
     * multiple of 64 needs one fewer. Example: 176 by 208 gives 4 columns and 5 rows, 20 images; a
     * width of 128 gives 3 columns.
     */
    private static void createTileImages() {
        try {
            CrankCanvas.tileCols = SoundGameCanvas.screenWidth / 64 + 2;
            if (SoundGameCanvas.screenWidth % 64 == 0) {
                --CrankCanvas.tileCols;
            }
            CrankCanvas.tileRows = SoundGameCanvas.screenHeight / 64 + 2;
            if (SoundGameCanvas.screenHeight % 64 == 0) {
                --CrankCanvas.tileRows;
            }
            CrankCanvas.tileCount = CrankCanvas.tileCols * CrankCanvas.tileRows;
            CrankCanvas.tileImages = new Image[CrankCanvas.tileCount];
            CrankCanvas.tileOrder = new byte[CrankCanvas.tileCount];
            CrankCanvas.tileGraphics = new Graphics[CrankCanvas.tileCount];
            for (int i = 0; i < CrankCanvas.tileCount; ++i) {
                // The cache starts in identity order: slot i shows image i.
                CrankCanvas.tileOrder[i] = (byte)i;
                CrankCanvas.tileImages[i] = Image.createImage(64, 64);
                CrankCanvas.tileGraphics[i] = CrankCanvas.tileImages[i].getGraphics();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Centres the view on (x, y) and clamps it to the map edges. The max is applied before the
     * min, so on a map smaller than the screen the min wins and the camera can go negative.
     * Example: on a map 40 cells (640 pixels) wide with a 176-pixel screen, a player at x 100
     * gives 12, and at x 600 gives the right limit, 464.
     */
    public final void updateCamera(final int x, final int y) {
        CrankCanvas.cameraX = x - SoundGameCanvas.halfWidth;
        CrankCanvas.cameraY = y - SoundGameCanvas.halfHeight;
        CrankCanvas.cameraX = Math.max(CrankCanvas.cameraX, 0);
        CrankCanvas.cameraX = Math.min(CrankCanvas.cameraX, (CrankCanvas.mapWidth << 4) - SoundGameCanvas.screenWidth);
        CrankCanvas.cameraY = Math.max(CrankCanvas.cameraY, 0);
        CrankCanvas.cameraY = Math.min(CrankCanvas.cameraY, (CrankCanvas.mapHeight << 4) - SoundGameCanvas.screenHeight);
        // The camera's move is added to the grid offset in the opposite direction, so the cached
        // images stay aligned with the map.
        if (CrankCanvas.prevCameraX != -1) {
            CrankCanvas.scrollX += CrankCanvas.prevCameraX - CrankCanvas.cameraX;
            CrankCanvas.scrollY += CrankCanvas.prevCameraY - CrankCanvas.cameraY;
        }
        CrankCanvas.prevCameraX = CrankCanvas.cameraX;
        CrankCanvas.prevCameraY = CrankCanvas.cameraY;
        // Sprites are drawn relative to the same camera.
        SpriteAnimator.offsetX = CrankCanvas.cameraX;
        SpriteAnimator.offsetY = CrankCanvas.cameraY;
    }
    
    /**
     * Keeps the image cache in line with the camera after it enters a new 16-pixel cell. First,
     * when the grid offset has left the range between -64 and 0, the grid is shifted by one
     * 64-pixel block by rotating tileOrder, at most once per axis per call. Then the cells newly
     * exposed on the side the camera moved toward are redrawn from the map.
     */
    private final void scrollTiles() {
        // Rotate the cached images when the view moved a whole 64-pixel block
        if (CrankCanvas.scrollX >= 0) {
            // Offset at or above 0: each row's last image moves to its front and the grid moves
            // back 64 pixels. That image is then reused for the cells entering on the left.
            CrankCanvas.scrollX -= 64;
            for (int i = 0; i < CrankCanvas.tileRows; ++i) {
                final byte b = CrankCanvas.tileOrder[(i + 1) * CrankCanvas.tileCols - 1];
                for (int n = (i + 1) * CrankCanvas.tileCols - 1; n > i * CrankCanvas.tileCols; --n) {
                    CrankCanvas.tileOrder[n] = CrankCanvas.tileOrder[n - 1];
                }
                CrankCanvas.tileOrder[i * CrankCanvas.tileCols] = b;
            }
        }
        else if (CrankCanvas.scrollX <= -64) {
            // Offset at or below -64: each row's first image moves to its end, for a camera moving
            // right.
            CrankCanvas.scrollX += 64;
            for (int j = 0; j < CrankCanvas.tileRows; ++j) {
                final byte b2 = CrankCanvas.tileOrder[j * CrankCanvas.tileCols];
                for (int n2 = j * CrankCanvas.tileCols; n2 < (j + 1) * CrankCanvas.tileCols - 1; ++n2) {
                    CrankCanvas.tileOrder[n2] = CrankCanvas.tileOrder[n2 + 1];
                }
                CrankCanvas.tileOrder[(j + 1) * CrankCanvas.tileCols - 1] = b2;
            }
        }
        if (CrankCanvas.scrollY >= 0) {
            // The same rotation by columns: the bottom image moves to the top for a camera moving
            // up, and in the branch below the top image moves to the bottom.
            CrankCanvas.scrollY -= 64;
            for (int k = 0; k < CrankCanvas.tileCols; ++k) {
                final byte b4 = CrankCanvas.tileOrder[CrankCanvas.tileCols * (CrankCanvas.tileRows - 1) + k];
                for (int n3 = CrankCanvas.tileCols * (CrankCanvas.tileRows - 1) + k; n3 > k; n3 -= CrankCanvas.tileCols) {
                    CrankCanvas.tileOrder[n3] = CrankCanvas.tileOrder[n3 - CrankCanvas.tileCols];
                }
                CrankCanvas.tileOrder[k] = b4;
            }
        }
        else if (CrankCanvas.scrollY <= -64) {
            CrankCanvas.scrollY += 64;
            for (int k = 0; k < CrankCanvas.tileCols; ++k) {
                final byte b6 = CrankCanvas.tileOrder[k];
                for (int n4 = k; n4 < CrankCanvas.tileCols * (CrankCanvas.tileRows - 1) + k; n4 += CrankCanvas.tileCols) {
                    CrankCanvas.tileOrder[n4] = CrankCanvas.tileOrder[n4 + CrankCanvas.tileCols];
                }
                CrankCanvas.tileOrder[CrankCanvas.tileCols * (CrankCanvas.tileRows - 1) + k] = b6;
            }
        }
        // Redraw the newly exposed columns and rows
        try {
            // left and top are the grid-relative cell at the screen's top-left, and right and
            // bottom add the screen size in cells. Each 64-pixel image holds 4 by 4 cells, so grid
            // cell (c, r) lives in slot (r >> 2) * tileCols + (c >> 2) at position (c & 3, r & 3).
            final int left = -CrankCanvas.scrollX >> 4;
            final int top = -CrankCanvas.scrollY >> 4;
            final int right = left + CrankCanvas.screenTilesX;
            final int bottom = top + CrankCanvas.screenTilesY;
            final int mapCol = CrankCanvas.cameraX >> 4;
            final int mapRow = CrankCanvas.cameraY >> 4;
            int moved = 0;
            int column = 0;
            // One column is redrawn per 16 pixels moved, starting at the left edge when the camera
            // moved left and at the right edge when it moved right.
            if (CrankCanvas.cameraX < CrankCanvas.lastCameraX) {
                while (moved <= CrankCanvas.lastCameraX - CrankCanvas.cameraX) {
                    for (int row = top; row <= bottom; ++row) {
                        int tileIndex = (row >> 2) * CrankCanvas.tileCols + (left + column >> 2);
                        // A slot index past the end wraps around by tileCount.
                        if (tileIndex >= CrankCanvas.tileCount) {
                            tileIndex %= CrankCanvas.tileCount;
                        }
                        final int cell = mapCol + column + (mapRow + row - top) * CrankCanvas.mapWidth;
                        // Cells past the end of the map data are skipped.
                        if (cell < CrankCanvas.mapData.length) {
                            drawTile(CrankCanvas.tileGraphics[CrankCanvas.tileOrder[tileIndex]], left + column & 3, row & 3, CrankCanvas.mapData[cell]);
                        }
                    }
                    moved += 16;
                    ++column;
                }
            }
            else if (CrankCanvas.cameraX > CrankCanvas.lastCameraX) {
                while (moved < CrankCanvas.cameraX - CrankCanvas.lastCameraX) {
                    for (int row = top; row <= bottom; ++row) {
                        int tileIndex = (row >> 2) * CrankCanvas.tileCols + (right - column >> 2);
                        if (tileIndex >= CrankCanvas.tileCount) {
                            tileIndex %= CrankCanvas.tileCount;
                        }
                        final int cell = mapCol - column + CrankCanvas.screenTilesX + (mapRow + row - top) * CrankCanvas.mapWidth;
                        if (cell < CrankCanvas.mapData.length) {
                            drawTile(CrankCanvas.tileGraphics[CrankCanvas.tileOrder[tileIndex]], right - column & 3, row & 3, CrankCanvas.mapData[cell]);
                        }
                    }
                    moved += 16;
                    ++column;
                }
            }
            int movedY = 0;
            int rowOffset = 0;
            // Rows follow the same rule: redrawing starts at the top edge when the camera moved up
            // and at the bottom edge when it moved down.
            if (CrankCanvas.cameraY <= CrankCanvas.lastCameraY) {
                while (movedY <= CrankCanvas.lastCameraY - CrankCanvas.cameraY) {
                    for (int col = left; col <= right; ++col) {
                        int tileIndex = (top + rowOffset >> 2) * CrankCanvas.tileCols + (col >> 2);
                        if (tileIndex >= CrankCanvas.tileCount) {
                            tileIndex %= CrankCanvas.tileCount;
                        }
                        final int cell = mapCol + col - left + (mapRow + rowOffset) * CrankCanvas.mapWidth;
                        if (cell < CrankCanvas.mapData.length) {
                            drawTile(CrankCanvas.tileGraphics[CrankCanvas.tileOrder[tileIndex]], col & 3, top + rowOffset & 3, CrankCanvas.mapData[cell]);
                        }
                    }
                    movedY += 16;
                    ++rowOffset;
                }
                return;
            }
            if (CrankCanvas.cameraY > CrankCanvas.lastCameraY) {
                while (movedY <= CrankCanvas.cameraY - CrankCanvas.lastCameraY) {
                    for (int col = left; col <= right; ++col) {
                        int tileIndex = (bottom - rowOffset >> 2) * CrankCanvas.tileCols + (col >> 2);
                        if (tileIndex >= CrankCanvas.tileCount) {
                            tileIndex %= CrankCanvas.tileCount;
                        }
                        final int cell = mapCol + col - left + (mapRow - rowOffset + CrankCanvas.screenTilesY) * CrankCanvas.mapWidth;
                        if (cell < CrankCanvas.mapData.length) {
                            drawTile(CrankCanvas.tileGraphics[CrankCanvas.tileOrder[tileIndex]], col & 3, bottom - rowOffset & 3, CrankCanvas.mapData[cell]);
                        }
                    }
                    movedY += 16;
                    ++rowOffset;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Fills the whole image cache from the map around the camera. The camera is first snapped down
     * to a 16-pixel cell, the remainder is kept negated in scrollX and scrollY, and the camera is
     * restored after drawing. Example: cameraX 37 snaps to 32, scrollX becomes -5, and the camera
     * returns to 32 - (-5) = 37.
     */
    private void renderTiles() {
        try {
            CrankCanvas.scrollX = CrankCanvas.cameraX;
            CrankCanvas.scrollY = CrankCanvas.cameraY;
            CrankCanvas.cameraX = CrankCanvas.cameraX >> 4 << 4;
            CrankCanvas.cameraY = CrankCanvas.cameraY >> 4 << 4;
            // lastCamera holds the snapped position, so the next scrollTiles measures moves from
            // it.
            CrankCanvas.lastCameraX = CrankCanvas.cameraX;
            CrankCanvas.lastCameraY = CrankCanvas.cameraY;
            CrankCanvas.scrollX = CrankCanvas.cameraX - CrankCanvas.scrollX;
            CrankCanvas.scrollY = CrankCanvas.cameraY - CrankCanvas.scrollY;
            final int n = CrankCanvas.cameraX >> 4;
            final int n2 = CrankCanvas.cameraY >> 4;
            for (int i = 0; i < CrankCanvas.tileRows; ++i) {
                int n3;
                for (int j = 0; j < CrankCanvas.tileCols && (n3 = i * CrankCanvas.tileCols + j) < CrankCanvas.tileCount; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        for (int l = 0; l < 4; ++l) {
                            // Image slot n3 covers map cells starting 4 cells per image away from
                            // the camera cell; k and l run over its 4 by 4 cells.
                            final int n4 = n + j * 4 + k + (n2 + i * 4 + l) * CrankCanvas.mapWidth;
                            if (n4 < CrankCanvas.mapData.length) {
                                // The full byte is passed; drawTile keeps only the low seven bits.
                                drawTile(CrankCanvas.tileGraphics[CrankCanvas.tileOrder[n3]], k, l, CrankCanvas.mapData[n4] & 0xFF);
                            }
                        }
                    }
                }
            }
            CrankCanvas.cameraX -= CrankCanvas.scrollX;
            CrankCanvas.cameraY -= CrankCanvas.scrollY;
            SpriteAnimator.offsetX = CrankCanvas.cameraX;
            SpriteAnimator.offsetY = CrankCanvas.cameraY;
            // Painted at once so that the new view shows without waiting for the next frame.
            this.repaint();
            this.serviceRepaints();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Copies one 16-pixel tile into cell (col, row) of a 64-pixel image. The tile sheet (image 0,
     * 176 wide) holds 11 tiles per row, so tile t sits at column t % 11 and row t / 11, and the
     * clip limits the full sheet, drawn offset, to that one cell. Example: tile 25 is read from
     * (48, 32).
     */
    private static void drawTile(final Graphics graphics, final int col, final int row, final int cell) {
        try {
            final int tile = cell & 0x7F;
            SoundGameCanvas.setClipRect(graphics, col << 4, row << 4, 16, 16);
            graphics.drawImage(SoundGameCanvas.spriteImages[0], (col << 4) - (tile % 11 << 4), (row << 4) - (tile / 11 << 4), Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Image i is drawn at column i % tileCols and row i / tileCols of the grid, offset by (x, y).
     * tileOrder decides which cached image fills each grid slot. Drawing is clipped from y = top
     * down.
     */
    private static void drawTileImages(final Graphics graphics, final int x, final int y, final int top) {
        graphics.setColor(0);
        SoundGameCanvas.resetClip(graphics);
        SoundGameCanvas.setClipRect(graphics, 0, top, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight - top);
        int i = 0;
        try {
            while (i < CrankCanvas.tileImages.length) {
                graphics.drawImage(CrankCanvas.tileImages[CrankCanvas.tileOrder[i] & 0xFF], x + i % CrankCanvas.tileCols * 64, y + i / CrankCanvas.tileCols * 64, Graphics.TOP | Graphics.LEFT);
                ++i;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns {the tileFlags entry chosen by the cell's top bit, the tile index from its low seven
     * bits}. Any failure, such as a cell outside mapData, returns {0, 0}.
     */
    private static byte[] tileAt(final int x, final int y) {
        byte[] tile = new byte[2];
        try {
            final int cell = (x >> 4) + (y >> 4) * CrankCanvas.mapWidth;
            tile[0] = CrankCanvas.tileFlags[(CrankCanvas.mapData[cell] & 0x80) >> 7];
            tile[1] = (byte)(CrankCanvas.mapData[cell] & 0x7F);
        }
        catch (Exception ex) {}
        return tile;
    }
    
    /**
     * A point outside the map is always blocked. Inside, it is blocked when the tile under it, the
     * tile one pixel to its left or the tile one pixel above it has an index above the limit for
     * this map; shots and walking use separate limit tables. Example: with limit 40, tile 41
     * blocks and tile 40 does not.
     */
    public static boolean isBlocked(final int x, final int y, final boolean shot) {
        if (x < 0 || y < 0 || x >= CrankCanvas.mapWidth << 4 || y >= CrankCanvas.mapHeight << 4) {
            return true;
        }
        final byte[] tile = tileAt(x, y);
        byte[] leftTile = tile;
        byte[] upperTile = tile;
        if (x > 0) {
            leftTile = tileAt(x - 1, y);
        }
        if (y > 0) {
            upperTile = tileAt(x, y - 1);
        }
        final byte limit = (shot ? GameLevel.shotTileLimits : GameLevel.walkTileLimits)[CrankCanvas.mapIndex];
        return tile[1] > limit || leftTile[1] > limit || upperTile[1] > limit;
    }
    
    /**
     * The banner text is centred vertically in a popup 20 pixels narrower than the screen and 30
     * high.
     */
    private final void drawBanner(final Graphics graphics) {
        drawPopup(graphics, SoundGameCanvas.screenWidth - 20, 30, false);
        if (CrankCanvas.bannerText != null) {
            FontRenderer.drawTextLine(graphics, (byte)0, 0, CrankCanvas.bannerText, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight - (FontRenderer.lineHeight((byte)0) >> 1), (byte)1);
        }
    }
    
    /**
     * Screens of state 6, during or after a run. The table and the upload offer share
     * drawHighscores, and the closing wipe is drawn here too.
     */
    private final void drawScreen(final Graphics graphics) {
        switch (CrankCanvas.subState) {
            case 18: {
                this.drawList(graphics, 30);
                return;
            }
            case 38:
            case 60: {
                drawHighscores(graphics);
                break;
            }
            case 50: {
                this.drawListScreen(graphics);
                return;
            }
            case 58: {
                this.drawPage(graphics, SoundGameCanvas.screenHeight - 34);
            }
            case 51: {
                this.drawPage(graphics, SoundGameCanvas.screenHeight - 34);
                return;
            }
            case 52: {
                this.drawList(graphics, -1);
                return;
            }
            case 53: {
                if (CrankCanvas.helpToggle) {
                    this.drawList(graphics, 28);
                    return;
                }
                this.drawList(graphics, 29);
                return;
            }
            case 54: {
                this.drawList(graphics, -1);
                return;
            }
            case 56: {
                this.drawWipe(graphics);
                return;
            }
            case 57: {
                drawInitials(graphics);
                return;
            }
            case 59: {
                this.drawList(graphics, -1);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws the play view back to front: image cache, map objects, level, status bar, floating
     * texts and score. During the wipe (56) a still frame is drawn with the clock at 0, and during
     * subState 11 nothing is drawn.
     */
    private final void drawGame(final Graphics graphics) {
        try {
            if (CrankCanvas.subState == 56) {
                drawTileImages(graphics, CrankCanvas.scrollX, CrankCanvas.scrollY, 0);
                this.drawMap(graphics);
                this.level.drawWorld(graphics, false);
                this.level.drawStatusBar(graphics);
                GameLevel.drawFloatTexts(graphics);
                GameLevel.drawScore(graphics);
                GameLevel.drawNumber(graphics, 0, true, (byte)0, SoundGameCanvas.screenWidth - 5, 10, (byte)2);
                return;
            }
            if (CrankCanvas.subState != 11) {
                drawTileImages(graphics, CrankCanvas.scrollX, CrankCanvas.scrollY, 0);
                this.drawMap(graphics);
                this.level.drawEffects(graphics);
                this.level.drawWorld(graphics, true);
                this.level.drawAllSprites(graphics, 6, 0);
                this.level.drawStatusBar(graphics);
                GameLevel.drawFloatTexts(graphics);
                GameLevel.drawScore(graphics);
                GameLevel.drawNumber(graphics, GameLevel.frameCounter / 10, true, (byte)0, SoundGameCanvas.screenWidth - 5, 10, (byte)2);
                // A bonus fires each time the clock passes 120 times the multiplier: with
                // multiplier 1 at 121, then at 241 with multiplier 2.
                if (GameLevel.frameCounter / 10 > 120 * GameLevel.bonusMultiplier) {
                    CrankCanvas.bonusShown = true;
                    CrankCanvas.bonusX = 15 + SoundGameCanvas.halfWidth - 2;
                    CrankCanvas.bonusY = 0;
                    CrankCanvas.bonusEndX = 15 + SoundGameCanvas.halfWidth + 2;
                    CrankCanvas.bonusEndY = SoundGameCanvas.screenHeight;
                    ++GameLevel.bonusMultiplier;
                }
                if (CrankCanvas.bonusShown) {
                    // The banner hides once either piece leaves the screen sideways.
                    if (CrankCanvas.bonusX < 0 || CrankCanvas.bonusEndX > SoundGameCanvas.screenWidth) {
                        CrankCanvas.bonusShown = false;
                    }
                    if (CrankCanvas.bonusTimer > -1) {
                        --CrankCanvas.bonusTimer;
                    }
                    // Text 66 drops toward the middle by at most 20 pixels per frame while the
                    // number rises. Each frame in which either is still moving resets the 10-frame
                    // pause, and once it runs out they slide apart by 20 pixels per frame.
                    // Example: a half height of 104 is reached in 6 frames (five of 20 and one of
                    // 4).
                    if (CrankCanvas.bonusY < SoundGameCanvas.halfHeight) {
                        CrankCanvas.bonusY += ((SoundGameCanvas.halfHeight - CrankCanvas.bonusY > 20) ? 20 : (SoundGameCanvas.halfHeight - CrankCanvas.bonusY));
                        CrankCanvas.bonusTimer = 10;
                    }
                    else if (CrankCanvas.bonusTimer < 1) {
                        CrankCanvas.bonusX -= 20;
                    }
                    if (CrankCanvas.bonusEndY > SoundGameCanvas.halfHeight) {
                        CrankCanvas.bonusEndY -= ((CrankCanvas.bonusEndY - SoundGameCanvas.halfHeight > 20) ? 20 : (CrankCanvas.bonusEndY - SoundGameCanvas.halfHeight));
                        CrankCanvas.bonusTimer = 10;
                    }
                    else if (CrankCanvas.bonusTimer < 1) {
                        CrankCanvas.bonusEndX += 20;
                    }
                    FontRenderer.drawText(graphics, (byte)0, 66, CrankCanvas.bonusX, CrankCanvas.bonusY, (byte)2);
                    FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, ("" + GameLevel.bonusMultiplier).getBytes()), CrankCanvas.bonusEndX, CrankCanvas.bonusEndY, (byte)0);
                }
                // speedImageTimer counts down the frames that the centre image stays visible.
                if (GameLevel.speedImageTimer > 0) {
                    this.level.drawSpriteAnimated(graphics, 6, 0, 3, 4, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight);
                    --GameLevel.speedImageTimer;
                }
                // The HUD sprite is skipped while paused.
                if (!CrankCanvas.paused) {
                    this.drawHud(graphics);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The bar is drawn across the panel, or upward when style[6] is non-zero. An anchor of 2 puts
     * the right edge at x, 1 centres the panel, and any other value puts the top-left at (x, y).
     * An inset style shifts the bar by 2 and shortens it by 3. For example, buttonStyle at 50%
     * gives fill = 32, a bar 29 wide and 2 high.
     */
    public static void drawPanel(final Graphics graphics, final int[] style, final int anchorX, final int anchorY, final int fill) {
        int x = anchorX;
        int y = anchorY;
        try {
            if (style[7] == 2) {
                x -= style[3];
            }
            else if (style[7] == 1) {
                x -= style[3] >> 1;
                y -= style[4] >> 1;
            }
            // The clip is one pixel larger than the panel because drawRect covers width + 1 by
            // height + 1 pixels.
            SoundGameCanvas.setClipRect(graphics, x, y, style[3] + 1, style[4] + 1);
            graphics.setColor(style[0]);
            graphics.fillRect(x, y, style[3], style[4]);
            graphics.setColor(style[2]);
            int inset = 0;
            int shrink = 0;
            if (style[5] > 0) {
                inset = 2;
                shrink = 3;
            }
            if (style[6] == 0) {
                graphics.fillRect(x + inset, y + inset, fill - shrink, style[4] - shrink);
            }
            else {
                graphics.fillRect(x + inset, y + style[4] - fill + inset, style[3] - shrink, fill - shrink);
            }
            graphics.setColor(style[1]);
            graphics.drawRect(x, y, style[3], style[4]);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Intro screens. The splash (70) shows three images timed by paint count and then moves to the
     * title (71), which blinks text 3 and shows the footer lines.
     */
    private final void drawFade(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
        ++CrankCanvas.fadeCounter;
        switch (CrankCanvas.subState) {
            case 70: {
                // Paints 1 to 29 show two sprites, 30 to 59 one, 60 to 89 another, and the 90th
                // paint moves on.
                if (CrankCanvas.fadeCounter < 30) {
                    this.level.drawSprite(graphics, 3, 0, 0, 2, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight - 20, 0);
                    this.level.drawSprite(graphics, 3, 0, 0, 3, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight + 60, 0);
                    return;
                }
                if (CrankCanvas.fadeCounter < 60) {
                    this.level.drawSprite(graphics, 3, 0, 0, 0, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight, 0);
                    return;
                }
                if (CrankCanvas.fadeCounter < 90) {
                    this.level.drawSprite(graphics, 3, 0, 0, 1, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight, 0);
                    return;
                }
                this.setState(3, 71);
                return;
            }
            case 71: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
                this.level.drawSprite(graphics, 0, 0, 1, 1, SoundGameCanvas.halfWidth, 30, 0);
                this.level.drawSpriteAnimated(graphics, 0, 0, 1, 0, SoundGameCanvas.halfWidth, 85);
                if (CrankCanvas.frameCounter % 10 - 4 > 0) {
                    FontRenderer.drawText(graphics, (byte)0, 3, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight + 38, (byte)1);
                }
                FontRenderer.drawText(graphics, (byte)1, 0, SoundGameCanvas.halfWidth, SoundGameCanvas.screenHeight - 26, (byte)1);
                FontRenderer.drawText(graphics, (byte)1, 1, SoundGameCanvas.halfWidth, SoundGameCanvas.screenHeight - 19, (byte)1);
                FontRenderer.drawText(graphics, (byte)1, 2, SoundGameCanvas.halfWidth, SoundGameCanvas.screenHeight - 12, (byte)1);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Screens of state 4. Dialog 34 has a title only when helpToggle or confirmMode is set; with
     * neither, nothing is drawn.
     */
    private final void drawMenuScreen(final Graphics graphics) {
        SoundGameCanvas.resetClip(graphics);
        switch (CrankCanvas.subState) {
            case 30: {
                this.drawListScreen(graphics);
                return;
            }
            case 31: {
                this.drawPage(graphics, SoundGameCanvas.screenHeight - 34);
                return;
            }
            case 32: {
                this.drawPage(graphics, SoundGameCanvas.screenHeight - 34);
                return;
            }
            case 33: {
                this.drawList(graphics, -1);
                return;
            }
            case 34: {
                if (CrankCanvas.helpToggle) {
                    this.drawList(graphics, 28);
                    return;
                }
                if (CrankCanvas.confirmMode) {
                    this.drawList(graphics, 68);
                    return;
                }
                break;
            }
            case 35: {
                this.drawList(graphics, -1);
                return;
            }
            case 37: {
                this.drawPage(graphics, SoundGameCanvas.screenHeight - 34);
                return;
            }
            case 38: {
                drawHighscores(graphics);
                return;
            }
            case 39: {
                this.drawCodeScreen(graphics);
                return;
            }
            case 40: {
                this.drawList(graphics, -1);
                return;
            }
            case 41: {
                this.drawCommunityScreen(graphics);
                break;
            }
            case 42: {
                this.drawList(graphics, -1);
                return;
            }
            case 43: {
                this.drawList(graphics, -1);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Clears a centred box n wide and n2 high. With b set, it also draws a next arrow at the
     * bottom when later pages exist and a previous arrow at the top when not on page 0.
     */
    private static void drawPopup(final Graphics graphics, final int n, final int n2, final boolean b) {
        final int left = SoundGameCanvas.screenWidth - n >> 1;
        final int top = SoundGameCanvas.screenHeight - n2 >> 1;
        SoundGameCanvas.resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(left, top, n, n2);
        if (b) {
            if (CrankCanvas.pageIndex < CrankCanvas.pageCount) {
                graphics.setClip(left + (n >> 1) - 4, top + n2 - 4, 8, 5);
                graphics.drawImage(CrankCanvas.arrowImages[0], left + (n >> 1) + 21, top + n2, Graphics.RIGHT | Graphics.BOTTOM);
            }
            if (CrankCanvas.pageIndex != 0) {
                graphics.setClip(left + (n >> 1) - 3, top + 1, 7, 5);
                graphics.drawImage(CrankCanvas.arrowImages[0], left + (n >> 1) - 21, top - 4, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
    
    /**
     * Clearing both the pending and the held key state stops a press from acting again on the next
     * frame.
     */
    public static void clearKeys() {
        SoundGameCanvas.keyState = -1;
        SoundGameCanvas.heldKeys = -1;
    }
    
    /**
     * Record 1 holds slotUnlocked (5 bytes). Record 0 holds five score ints, five time ints and 15
     * initials bytes, read as 20 + 20 + 15 bytes. Record 2 holds the volume, read from its first
     * byte. A missing record is filled with defaults and written back.
     */
    private final void loadRecords(final boolean withSlots, final boolean withScores, final boolean withVolume) {
        try {
            if (withSlots) {
                final byte[] slotRecord = FontRenderer.loadRecord(1);
                // A null record means it does not exist yet.
                if (slotRecord != null) {
                    for (byte b4 = 0; b4 < 5; ++b4) {
                        CrankCanvas.slotUnlocked[b4] = slotRecord[b4];
                    }
                }
                else {
                    for (byte b5 = 0; b5 < 5; ++b5) {
                        CrankCanvas.slotUnlocked[b5] = 0;
                    }
                    saveRecords(true, false, false);
                }
            }
            if (withScores) {
                final byte[] scoreRecord = FontRenderer.loadRecord(0);
                if (scoreRecord != null) {
                    // Bytes 0 to 19 are the scores, 20 to 39 the times and 40 to 54 the initials,
                    // three per entry.
                    final byte[] b6 = new byte[20];
                    final byte[] b7 = new byte[20];
                    final byte[] b8 = new byte[15];
                    for (int i = 0; i < b6.length; ++i) {
                        b6[i] = scoreRecord[i];
                    }
                    for (int j = 0; j < b7.length; ++j) {
                        b7[j] = scoreRecord[b6.length + j];
                    }
                    for (int k = 0; k < b8.length; ++k) {
                        b8[k] = scoreRecord[b6.length + b7.length + k];
                    }
                    for (byte n3 = 0; n3 < 5; ++n3) {
                        for (byte n4 = 0; n4 < 3; ++n4) {
                            CrankCanvas.highscoreNames[n3][n4] = b8[n3 * 3 + n4];
                        }
                    }
                    CrankCanvas.highscores = FontRenderer.bytesToInts(b6);
                    CrankCanvas.highscoreTimes = FontRenderer.bytesToInts(b7);
                }
                else {
                    resetHighscores();
                    saveRecords(false, true, false);
                }
            }
            if (!withVolume) {
                return;
            }
            final byte[] volumeRecord = FontRenderer.loadRecord(2);
            // A missing volume record is written from the current volume.
            if (volumeRecord == null) {
                saveRecords(false, false, true);
                return;
            }
            // Only the first stored byte is read back.
            SoundGameCanvas.volume = volumeRecord[0];
        }
        catch (Exception ex) {}
    }
    
    /**
     * Writes the chosen records in the same layouts that loadRecords reads: slots in record 1;
     * scores, times and initials in record 0; volume in record 2.
     */
    private static void saveRecords(final boolean withSlots, final boolean withScores, final boolean withVolume) {
        if (withSlots) {
            final byte[] sourceData = new byte[5];
            for (byte b4 = 0; b4 < 5; ++b4) {
                sourceData[b4] = CrankCanvas.slotUnlocked[b4];
            }
            FontRenderer.saveRecord(sourceData, 1);
        }
        if (withScores) {
            final byte[] names = new byte[15];
            for (byte b6 = 0; b6 < 5; ++b6) {
                names[b6 * 3] = CrankCanvas.highscoreNames[b6][0];
                names[b6 * 3 + 1] = CrankCanvas.highscoreNames[b6][1];
                names[b6 * 3 + 2] = CrankCanvas.highscoreNames[b6][2];
            }
            final byte[] b7 = FontRenderer.intsToBytes(CrankCanvas.highscores);
            final byte[] b8 = FontRenderer.intsToBytes(CrankCanvas.highscoreTimes);
            final byte[] sourceData2 = new byte[b7.length + b8.length + names.length];
            for (int i = 0; i < b7.length; ++i) {
                sourceData2[i] = b7[i];
            }
            for (int j = 0; j < b8.length; ++j) {
                sourceData2[b7.length + j] = b8[j];
            }
            for (int k = 0; k < names.length; ++k) {
                sourceData2[b7.length + b8.length + k] = names[k];
            }
            FontRenderer.saveRecord(sourceData2, 0);
        }
        if (withVolume) {
            FontRenderer.saveRecord(FontRenderer.intsToBytes(new int[] { SoundGameCanvas.volume }), 2);
        }
    }
    
    /**
     * Startup loading on the game thread: records, fonts, the 176 by 160 tile sheet, per-image
     * values in frameData, sounds, level tables, the first image set, the title images and the
     * tile cache. loadProgress rises along the way; once done, it is run from 55 to 100 in 5 ms
     * steps and then held 100 ms, so the bar is seen to fill.
     */
    private final void loadAssets() {
        try {
            this.loadRecords(true, true, true);
            FontRenderer.loadFonts();
            CrankCanvas.loadProgress = 2;
            SoundGameCanvas.spriteImages = new Image[7];
            SoundGameCanvas.spriteImages[0] = Image.createImage(176, 160);
            CrankCanvas.loadProgress += 2;
            SoundGameCanvas.frameData = new short[7][1][4];
            CrankCanvas.loadProgress += 2;
            // Entries [2] and [3] are set for each image; for image 0 they match the 176 by 160
            // sheet. Entries [0] and [1], which drawSprite reads, are not set here.
            SoundGameCanvas.frameData[0][0][2] = 176;
            SoundGameCanvas.frameData[0][0][3] = 160;
            CrankCanvas.loadProgress += 2;
            SoundGameCanvas.frameData[1][0][2] = 97;
            SoundGameCanvas.frameData[1][0][3] = 68;
            CrankCanvas.loadProgress += 2;
            SoundGameCanvas.frameData[2][0][2] = 97;
            SoundGameCanvas.frameData[2][0][3] = 68;
            CrankCanvas.loadProgress += 2;
            SoundGameCanvas.frameData[4][0][2] = 135;
            SoundGameCanvas.frameData[4][0][3] = 120;
            CrankCanvas.loadProgress += 2;
            SoundGameCanvas.frameData[5][0][2] = 108;
            SoundGameCanvas.frameData[5][0][3] = 106;
            CrankCanvas.loadProgress += 2;
            SoundGameCanvas.frameData[3][0][2] = 144;
            SoundGameCanvas.frameData[3][0][3] = 180;
            CrankCanvas.loadProgress += 2;
            SoundGameCanvas.frameData[6][0][2] = 109;
            SoundGameCanvas.frameData[6][0][3] = 77;
            CrankCanvas.loadProgress += 2;
            final byte[][][] pack = FontRenderer.readPack("/pf2");
            // Each entry of the sound pack is stored under its own index.
            SoundGameCanvas.allocSoundData(pack.length);
            for (byte b = 0; b < pack.length; ++b) {
                SoundGameCanvas.storeSoundData(pack[b][1], b);
            }
            CrankCanvas.loadProgress += 2;
            System.gc();
            GameLevel.allocate(5);
            loadImageSet(7, 0, 3, 0, true);
            this.loadTitleImages(true);
            CrankCanvas.sprites = new byte[2][][];
            createTileImages();
            CrankCanvas.loadProgress = 55;
            System.gc();
            for (int i = CrankCanvas.loadProgress; i <= 100; ++i) {
                CrankCanvas.loadProgress = (byte)i;
                try {
                    Thread.sleep(5L);
                }
                catch (Exception ex) {}
            }
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex2) {}
        }
        catch (Exception ex3) {}
    }
    
    /**
     * Draws one in-game sprite at the bottom-right corner.
     */
    private final void drawHud(final Graphics graphics) {
        this.level.drawSprite(graphics, 6, 0, 3, 10, SoundGameCanvas.screenWidth - 3, SoundGameCanvas.screenHeight - 3, 0);
    }
    
    /**
     * Draws the main or pause menu. Outside state 6 it adds the title art and footer lines and
     * uses the menu cursor sprites. Like drawList, it moves scrollOffset one row per paint toward
     * the selection.
     */
    private final void drawListScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
        int n = 3;
        int n2 = 6;
        int n3 = 3;
        if (CrankCanvas.state != 6) {
            n = 2;
            n3 = 1;
            n2 = 0;
            this.level.drawSprite(graphics, 0, 0, 1, 1, SoundGameCanvas.halfWidth, 30, 0);
            this.level.drawSpriteAnimated(graphics, 0, 0, 1, 0, SoundGameCanvas.halfWidth, 85);
            SoundGameCanvas.resetClip(graphics);
            FontRenderer.drawText(graphics, (byte)1, 0, SoundGameCanvas.halfWidth, SoundGameCanvas.screenHeight - 26, (byte)1);
            FontRenderer.drawText(graphics, (byte)1, 1, SoundGameCanvas.halfWidth, SoundGameCanvas.screenHeight - 19, (byte)1);
            FontRenderer.drawText(graphics, (byte)1, 2, SoundGameCanvas.halfWidth, SoundGameCanvas.screenHeight - 12, (byte)1);
        }
        graphics.setColor(0);
        graphics.fillRect(CrankCanvas.listLeft, CrankCanvas.listTop, CrankCanvas.listWidth, CrankCanvas.listHeight);
        if (CrankCanvas.selectedIndex > CrankCanvas.visibleItems - CrankCanvas.scrollOffset - 1) {
            --CrankCanvas.scrollOffset;
        }
        if (CrankCanvas.selectedIndex < -CrankCanvas.scrollOffset) {
            ++CrankCanvas.scrollOffset;
        }
        this.level.drawSprite(graphics, n2, 0, n3, n, CrankCanvas.listLeft - 8, CrankCanvas.listTop + 6 + (CrankCanvas.selectedIndex + CrankCanvas.scrollOffset) * 10, 0);
        this.level.drawSprite(graphics, n2, 0, n3, n, CrankCanvas.listLeft + CrankCanvas.listWidth + 8, CrankCanvas.listTop + 6 + (CrankCanvas.selectedIndex + CrankCanvas.scrollOffset) * 10, 0);
        for (int i = 0; i < CrankCanvas.listItems.length; ++i) {
            FontRenderer.drawTextClipped(graphics, (byte)0, CrankCanvas.listItems[i], SoundGameCanvas.halfWidth, CrankCanvas.listTop + (i + CrankCanvas.scrollOffset) * 10, (byte)1, CrankCanvas.listLeft, CrankCanvas.listTop, CrankCanvas.listLeft + CrankCanvas.listWidth, CrankCanvas.listTop + CrankCanvas.listHeight);
        }
    }
    
    /**
     * Draws a help or about page: arrow sprites where more pages exist before or after, the
     * heading lines, a gap, then the body lines. The heading starts at screenHeight - n - 18;
     * callers pass screenHeight - 34, so it starts at y = 16.
     */
    private final void drawPage(final Graphics graphics, final int n) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
        if (CrankCanvas.pageIndex < CrankCanvas.pageCount) {
            if (CrankCanvas.state == 6) {
                this.level.drawSprite(graphics, 6, 0, 3, 10, SoundGameCanvas.halfWidth, SoundGameCanvas.screenHeight - 2, 0);
            }
            else {
                this.level.drawSprite(graphics, 0, 0, 1, 8, SoundGameCanvas.halfWidth, SoundGameCanvas.screenHeight - 3, 0);
            }
        }
        if (CrankCanvas.pageIndex != 0) {
            if (CrankCanvas.state == 6) {
                this.level.drawSprite(graphics, 6, 0, 3, 11, SoundGameCanvas.halfWidth, 2, 0);
            }
            else {
                this.level.drawSprite(graphics, 0, 0, 1, 9, SoundGameCanvas.halfWidth, 3, 0);
            }
        }
        int n2 = SoundGameCanvas.screenHeight - n - 18;
        int n3 = 2;
        int n4 = SoundGameCanvas.halfWidth;
        // About pages use a gap after the heading that depends on the page (32, 20, 16, 20, 12, 24
        // and 24 for pages 0 to 6); help pages use 2.
        if (CrankCanvas.subState != 32 && CrankCanvas.subState != 58) {
            if (CrankCanvas.pageIndex < 5) {
                n4 = SoundGameCanvas.halfWidth;
            }
        }
        else {
            n4 = SoundGameCanvas.halfWidth;
            if (CrankCanvas.pageIndex == 0) {
                n3 = 32;
            }
            else if (CrankCanvas.pageIndex == 1) {
                n3 = 20;
            }
            else if (CrankCanvas.pageIndex == 2) {
                n3 = 16;
            }
            else if (CrankCanvas.pageIndex == 3) {
                n3 = 20;
            }
            else if (CrankCanvas.pageIndex == 4) {
                n3 = 12;
            }
            else if (CrankCanvas.pageIndex == 5) {
                n3 = 24;
            }
            else if (CrankCanvas.pageIndex == 6) {
                n3 = 24;
            }
        }
        for (int i = 0; i < CrankCanvas.labelLines.length; ++i) {
            FontRenderer.drawTextLine(graphics, (byte)0, 0, CrankCanvas.labelLines[i], SoundGameCanvas.halfWidth, n2, (byte)1);
            n2 += FontRenderer.lineHeight((byte)0) + 1;
        }
        int n5 = n2 + (FontRenderer.lineHeight((byte)0) + n3);
        for (int j = 0; j < CrankCanvas.textLines.length; ++j) {
            if ((CrankCanvas.subState == 32 || CrankCanvas.subState == 58) && CrankCanvas.pageIndex == 0 && j == 1) {
                CrankCanvas.textLines[j] = FontRenderer.mapBytes((byte)1, ("V" + CrankCanvas.version).getBytes());
            }
            FontRenderer.drawTextLine(graphics, (byte)1, 0, CrankCanvas.textLines[j], n4, n5, (byte)1);
            n5 += FontRenderer.lineHeight((byte)1) + 1;
        }
    }
    
    /**
     * Draws the highscore table, or, for subState 60, the upload screen. The upload screen has
     * three phases by uploadState: 0 shows the waiting text for one paint and moves to 1, 1 shows
     * the result lines, and -1 shows the offer with text 23 on the right and 24 on the left.
     */
    private static void drawHighscores(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
        if (CrankCanvas.subState == 60) {
            if (CrankCanvas.uploadState == 0) {
                FontRenderer.drawText(graphics, (byte)0, 57, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight, (byte)1);
                CrankCanvas.uploadState = 1;
                return;
            }
            if (CrankCanvas.uploadState == 1) {
                // The lines are centred around mid-height, moved up by half their count times the
                // line height.
                int n = SoundGameCanvas.halfHeight - (CrankCanvas.textLines.length >> 1) * FontRenderer.lineHeight((byte)0);
                for (int i = 0; i < CrankCanvas.textLines.length; ++i) {
                    FontRenderer.drawTextLine(graphics, (byte)0, 0, CrankCanvas.textLines[i], SoundGameCanvas.halfWidth, n, (byte)1);
                    n += FontRenderer.lineHeight((byte)0) + 1;
                }
                FontRenderer.drawText(graphics, (byte)0, 53, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight - FontRenderer.lineHeight((byte)0), (byte)2);
                return;
            }
            int n2 = SoundGameCanvas.halfHeight - (CrankCanvas.textLines.length >> 1) * FontRenderer.lineHeight((byte)0);
            for (int j = 0; j < CrankCanvas.textLines.length; ++j) {
                FontRenderer.drawTextLine(graphics, (byte)0, 0, CrankCanvas.textLines[j], SoundGameCanvas.halfWidth, n2, (byte)1);
                n2 += FontRenderer.lineHeight((byte)0) + 1;
            }
            FontRenderer.drawText(graphics, (byte)0, 23, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight - FontRenderer.lineHeight((byte)0), (byte)2);
            FontRenderer.drawText(graphics, (byte)0, 24, 0, SoundGameCanvas.screenHeight - FontRenderer.lineHeight((byte)0), (byte)0);
            return;
        }
        // From the menu, where there is no newest entry, text 67 is shown at the bottom-left,
        // matching the reset prompt of key 256.
        if (CrankCanvas.highscoreSlot == -1) {
            FontRenderer.drawText(graphics, (byte)0, 67, 0, SoundGameCanvas.screenHeight - FontRenderer.lineHeight((byte)0), (byte)0);
        }
        FontRenderer.drawText(graphics, (byte)0, 53, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight - FontRenderer.lineHeight((byte)0), (byte)2);
        FontRenderer.drawText(graphics, (byte)0, 5, SoundGameCanvas.halfWidth, 15, (byte)1);
        // Five rows 30 pixels high from y = 35, each with the rank, the initials, and the score
        // above the time on the right. Times show as minutes and two-digit seconds: 125 gives
        // 2:05.
        for (int k = 0; k < 5; ++k) {
            graphics.setColor(16225309);
            graphics.drawRect(7, 35 + 30 * k, SoundGameCanvas.screenWidth - 15, 30);
            FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, ("" + (k + 1)).getBytes()), 15, 35 + 30 * k + 15 - (FontRenderer.lineHeight((byte)0) >> 1), (byte)0);
            if (CrankCanvas.highscoreSlot == k) {
                // The newest entry blinks
                if (CrankCanvas.frameCounter % 10 - 4 > 0) {
                    FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, new byte[] { CrankCanvas.highscoreNames[k][0], CrankCanvas.highscoreNames[k][1], CrankCanvas.highscoreNames[k][2] }), 30, 35 + 30 * k + 15 - (FontRenderer.lineHeight((byte)0) >> 1), (byte)0);
                    FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, ("" + CrankCanvas.highscores[k]).getBytes()), SoundGameCanvas.screenWidth - 20, 35 + 30 * k - 7 + 15 - (FontRenderer.lineHeight((byte)0) >> 1), (byte)2);
                    FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, ("" + CrankCanvas.highscoreTimes[k] / 60 + ":" + ((CrankCanvas.highscoreTimes[k] % 60 < 10) ? "0" : "") + CrankCanvas.highscoreTimes[k] % 60).getBytes()), SoundGameCanvas.screenWidth - 20, 35 + 30 * k + 7 + 15 - (FontRenderer.lineHeight((byte)0) >> 1), (byte)2);
                }
            }
            else {
                FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, new byte[] { CrankCanvas.highscoreNames[k][0], CrankCanvas.highscoreNames[k][1], CrankCanvas.highscoreNames[k][2] }), 30, 35 + 30 * k + 15 - (FontRenderer.lineHeight((byte)0) >> 1), (byte)0);
                FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, ("" + CrankCanvas.highscores[k]).getBytes()), SoundGameCanvas.screenWidth - 20, 35 + 30 * k - 7 + 15 - (FontRenderer.lineHeight((byte)0) >> 1), (byte)2);
                FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, ("" + CrankCanvas.highscoreTimes[k] / 60 + ":" + ((CrankCanvas.highscoreTimes[k] % 60 < 10) ? "0" : "") + CrankCanvas.highscoreTimes[k] % 60).getBytes()), SoundGameCanvas.screenWidth - 20, 35 + 30 * k + 7 + 15 - (FontRenderer.lineHeight((byte)0) >> 1), (byte)2);
            }
        }
    }
    
    /**
     * Fills sprites[set] from a frame table: byte 0 is the frame count n, followed by four bytes
     * per frame. Example: n = 2 reads bytes 1 to 8. A short table stops at the failing read and
     * leaves the remaining entries zero.
     */
    private static final void loadSprites(final int set, final byte[] data) {
        int pos = 0;
        try {
            ++pos;
            final int count = data[0] & 0xFF;
            CrankCanvas.sprites[set] = new byte[count][4];
            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < 4; ++j) {
                    CrankCanvas.sprites[set][i][j] = data[pos++];
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws the map objects near the view. A position is the cell coordinate times 16 plus the
     * in-cell offset: column 3 with offset byte 0x5A gives x = 53 and a y offset of 10.
     */
    private final void drawMap(final Graphics graphics) {
        try {
            if (CrankCanvas.mapObjects != null) {
                for (int i = 0; i < CrankCanvas.mapObjects.length; ++i) {
                    final int x = ((CrankCanvas.mapObjects[i][0] & 0xFF) << 4) + ((CrankCanvas.mapObjects[i][2] & 0xF0) >> 4);
                    final int y = ((CrankCanvas.mapObjects[i][1] & 0xFF) << 4) + (CrankCanvas.mapObjects[i][2] & 0xF);
                    final int kind = (CrankCanvas.mapObjects[i][3] & 0xF0) >> 4;
                    final int set = CrankCanvas.mapObjects[i][3] & 0xF;
                    final byte frame = CrankCanvas.mapObjects[i][4];
                    // Kind 1 is a still frame from the sprites table, drawn from image 1 + set
                    // when its rectangle touches the view.
                    if (kind == 1) {
                        final int width = CrankCanvas.sprites[set][frame][2] & 0xFF;
                        final int height = CrankCanvas.sprites[set][frame][3] & 0xFF;
                        if (x + width >= CrankCanvas.cameraX && x <= CrankCanvas.cameraX + SoundGameCanvas.screenWidth && y + height >= CrankCanvas.cameraY && y <= CrankCanvas.cameraY + SoundGameCanvas.screenHeight) {
                            this.drawSpriteFrame(graphics, 1 + set, 0, set, frame, x - CrankCanvas.cameraX, y - CrankCanvas.cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else if (kind == 2) {
                        final int marginX = SoundGameCanvas.screenWidth >> 2;
                        final int marginY = SoundGameCanvas.screenHeight >> 2;
                        if (x + marginX >= CrankCanvas.cameraX && x - marginX <= CrankCanvas.cameraX + SoundGameCanvas.screenWidth && y + marginY >= CrankCanvas.cameraY && y - marginY <= CrankCanvas.cameraY + SoundGameCanvas.screenHeight) {
                            final int screenX = x - CrankCanvas.cameraX;
                            final int screenY = y - CrankCanvas.cameraY;
                            if (CrankCanvas.mapIndex == 0) {
                                this.level.drawSpriteAnimated(graphics, 5, 0, set, frame, screenX, screenY);
                            }
                            else {
                                this.level.drawSpriteAnimated(graphics, 2, 0, set, frame, screenX, screenY);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws a frame whose source position is offset by the image's origin in frameData.
     */
    private void drawSpriteFrame(final Graphics graphics, final int image, final int origin, final int set, final int frame, final int x, final int y, final int anchor) {
        drawSprite(graphics, image, origin, set, frame, x, y, anchor, true);
    }
    
    /**
     * Each frame entry is {source x, source y, width, height}. With fromImageSet, the set's own
     * origin from frameData is added to the source position. The anchor bits follow the MIDP
     * Graphics constants (1 horizontal centre, 2 vertical centre, 8 right, 32 bottom), and the
     * position is adjusted for them. The frame rectangle is clipped and the whole image drawn
     * offset.
     */
    private static void drawSprite(final Graphics graphics, final int image, final int origin, final int set, final int frame, final int x, final int y, final int anchor, final boolean fromImageSet) {
        int originX = 0;
        int originY = 0;
        if (fromImageSet) {
            originX = (SoundGameCanvas.frameData[image][origin][0] & 0xFF);
            originY = (SoundGameCanvas.frameData[image][origin][1] & 0xFF);
        }
        int sourceX = CrankCanvas.sprites[set][frame][0] & 0xFF;
        int sourceY = CrankCanvas.sprites[set][frame][1] & 0xFF;
        final int width = CrankCanvas.sprites[set][frame][2] & 0xFF;
        final int height = CrankCanvas.sprites[set][frame][3] & 0xFF;
        if (fromImageSet) {
            sourceX += originX;
            sourceY += originY;
        }
        int shiftX = 0;
        int shiftY = 0;
        // The centre flags are tested last, so they override right and bottom when both are set.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            shiftX = width;
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            shiftY = height;
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            shiftX = width >> 1;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            shiftY = height >> 1;
        }
        // Only the frame's rectangle shows, since the whole image is drawn shifted so that the
        // frame lands at the target.
        SoundGameCanvas.setClipRect(graphics, x - shiftX, y - shiftY, width, height);
        if (fromImageSet) {
            graphics.drawImage(SoundGameCanvas.spriteImages[image], x - shiftX - sourceX, y - shiftY - sourceY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(CrankCanvas.menuImages[set], x - shiftX - sourceX, y - shiftY - sourceY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Past the last item, the selection wraps to 0 and the list scrolls back to the top.
     */
    private static void nextItem() {
        ++CrankCanvas.selectedIndex;
        if (CrankCanvas.selectedIndex > CrankCanvas.listItems.length - 1) {
            CrankCanvas.scrollOffset = 0;
            CrankCanvas.selectedIndex = 0;
        }
    }
    
    /**
     * Before the first item, the selection wraps to the last and the list scrolls so that item
     * sits on the bottom row. Example: with 5 items and 3 visible, offset -2 puts item 4 on row 2.
     * When all items fit, the offset stays 0.
     */
    private static void prevItem() {
        --CrankCanvas.selectedIndex;
        if (CrankCanvas.selectedIndex < 0) {
            CrankCanvas.scrollOffset = ((CrankCanvas.visibleItems > CrankCanvas.listItems.length) ? (byte)0 : (byte)(CrankCanvas.visibleItems - CrankCanvas.listItems.length));
            CrankCanvas.selectedIndex = (byte)(CrankCanvas.listItems.length - 1);
        }
    }
    
    /**
     * Wipe screen. Opening (wipeEnabled set): each paint lowers wipeCount by 6, draws the game and
     * covers the first wipeCount + 1 cells of the spiral, so the view opens from the centre
     * outward until play starts. Closing: each paint covers six more cells, continuing where the
     * last paint stopped; once the bounds cross, the end countdown runs and leads to the initials
     * screen.
     */
    private final void drawWipe(final Graphics graphics) {
        if (CrankCanvas.wipeEnabled) {
            CrankCanvas.wipeCount -= 6;
            // Example: wipeCount 100 gives 17 more paints, from 94 down to -2, and the last of
            // these covers nothing; play starts when the count reaches -8.
            if (CrankCanvas.wipeCount < -6) {
                this.setState(5, 12);
                return;
            }
            this.drawGame(graphics);
            SoundGameCanvas.resetClip(graphics);
            for (int i = 0; i < CrankCanvas.wipeCount + 1; ++i) {
                if (CrankCanvas.wipeX > CrankCanvas.wipeMaxX) {
                    CrankCanvas.wipeStepY = (byte)CrankCanvas.cellHeight;
                    CrankCanvas.wipeStepX = 0;
                    CrankCanvas.wipeX = CrankCanvas.wipeMaxX;
                    CrankCanvas.wipeMinX += CrankCanvas.cellWidth;
                }
                else if (CrankCanvas.wipeX < CrankCanvas.wipeMinX) {
                    CrankCanvas.wipeStepY = (byte)-CrankCanvas.cellHeight;
                    CrankCanvas.wipeStepX = 0;
                    CrankCanvas.wipeX = CrankCanvas.wipeMinX;
                    CrankCanvas.wipeMaxX -= CrankCanvas.cellWidth;
                }
                else if (CrankCanvas.wipeY > CrankCanvas.wipeMaxY) {
                    CrankCanvas.wipeStepY = 0;
                    CrankCanvas.wipeStepX = (byte)-CrankCanvas.cellWidth;
                    CrankCanvas.wipeY = CrankCanvas.wipeMaxY;
                    CrankCanvas.wipeMinY += CrankCanvas.cellHeight;
                }
                else if (CrankCanvas.wipeY < CrankCanvas.wipeMinY) {
                    CrankCanvas.wipeStepY = 0;
                    CrankCanvas.wipeStepX = (byte)CrankCanvas.cellWidth;
                    CrankCanvas.wipeY = CrankCanvas.wipeMinY;
                    CrankCanvas.wipeMaxY -= CrankCanvas.cellHeight;
                }
                graphics.setColor(0);
                graphics.fillRect(CrankCanvas.wipeX, CrankCanvas.wipeY, CrankCanvas.cellWidth, CrankCanvas.cellHeight);
                CrankCanvas.wipeX += CrankCanvas.wipeStepX;
                CrankCanvas.wipeY += CrankCanvas.wipeStepY;
            }
            // The walk is reset so that the next paint covers from the same corner again.
            CrankCanvas.wipeX = 0;
            CrankCanvas.wipeY = 0;
            CrankCanvas.wipeStepX = CrankCanvas.cellWidth;
            CrankCanvas.wipeStepY = 0;
            CrankCanvas.wipeMaxX = SoundGameCanvas.screenWidth - CrankCanvas.cellWidth;
            CrankCanvas.wipeMaxY = SoundGameCanvas.screenHeight - CrankCanvas.cellHeight;
            CrankCanvas.wipeMinX = -CrankCanvas.cellWidth;
            CrankCanvas.wipeMinY = 0;
            return;
        }
        // The end countdown waits until the end-screen images are loaded, then shows one of two
        // sprites for countdown paints.
        if (CrankCanvas.mapReady && CrankCanvas.countdown > -1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
            if (CrankCanvas.countdown > 0) {
                if (CrankCanvas.hasMedal) {
                    this.level.drawSpriteAnimated(graphics, 0, 0, 1, 1, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight);
                }
                else {
                    this.level.drawSpriteAnimated(graphics, 0, 0, 1, 0, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight);
                }
                SoundGameCanvas.resetClip(graphics);
                --CrankCanvas.countdown;
                return;
            }
            this.setState(6, 57);
            return;
        }
        for (int j = 0; j < 6; ++j) {
            // Once the horizontal bounds have crossed, the spiral is complete and the 20-paint
            // countdown starts.
            if (CrankCanvas.wipeMaxX < CrankCanvas.wipeMinX) {
                CrankCanvas.countdown = 20;
            }
            if (CrankCanvas.wipeX > CrankCanvas.wipeMaxX) {
                CrankCanvas.wipeStepY = (byte)CrankCanvas.cellHeight;
                CrankCanvas.wipeStepX = 0;
                CrankCanvas.wipeX = CrankCanvas.wipeMaxX;
                CrankCanvas.wipeMinX += CrankCanvas.cellWidth;
            }
            else if (CrankCanvas.wipeX < CrankCanvas.wipeMinX) {
                CrankCanvas.wipeStepY = (byte)-CrankCanvas.cellHeight;
                CrankCanvas.wipeStepX = 0;
                CrankCanvas.wipeX = CrankCanvas.wipeMinX;
                CrankCanvas.wipeMaxX -= CrankCanvas.cellWidth;
            }
            else if (CrankCanvas.wipeY > CrankCanvas.wipeMaxY) {
                CrankCanvas.wipeStepY = 0;
                CrankCanvas.wipeStepX = (byte)-CrankCanvas.cellWidth;
                CrankCanvas.wipeY = CrankCanvas.wipeMaxY;
                CrankCanvas.wipeMinY += CrankCanvas.cellHeight;
            }
            else if (CrankCanvas.wipeY < CrankCanvas.wipeMinY) {
                CrankCanvas.wipeStepY = 0;
                CrankCanvas.wipeStepX = (byte)CrankCanvas.cellWidth;
                CrankCanvas.wipeY = CrankCanvas.wipeMinY;
                CrankCanvas.wipeMaxY -= CrankCanvas.cellHeight;
            }
            graphics.setColor(0);
            graphics.fillRect(CrankCanvas.wipeX, CrankCanvas.wipeY, CrankCanvas.cellWidth, CrankCanvas.cellHeight);
            CrankCanvas.wipeX += CrankCanvas.wipeStepX;
            CrankCanvas.wipeY += CrankCanvas.wipeStepY;
        }
    }
    
    /**
     * Shows the score. With a new highscore, it blinks text 11 and shows the three initials 15
     * pixels apart; the position being chosen blinks the cursor, and the others show the stored
     * initials.
     */
    private static void drawInitials(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
        final int highscoreScore = GameLevel.score;
        FontRenderer.drawText(graphics, (byte)0, 10, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight - 20, (byte)1);
        FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, ("" + highscoreScore).getBytes()), SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight, (byte)1);
        if (CrankCanvas.newHighscore) {
            if (CrankCanvas.frameCounter % 10 - 4 > 0) {
                FontRenderer.drawText(graphics, (byte)0, 11, SoundGameCanvas.halfWidth, 10, (byte)1);
            }
            for (int i = -1; i < 2; ++i) {
                if (i + 1 == CrankCanvas.initialIndex) {
                    if (CrankCanvas.frameCounter % 10 - 4 > 0) {
                        FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, new byte[] { CrankCanvas.letterCursor }), SoundGameCanvas.halfWidth + 15 * i, SoundGameCanvas.screenHeight - 40, (byte)1);
                    }
                }
                else {
                    FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, new byte[] { CrankCanvas.initials[i + 1] }), SoundGameCanvas.halfWidth + 15 * i, SoundGameCanvas.screenHeight - 40, (byte)1);
                }
            }
        }
    }
    
    /**
     * Before submission, this shows the typed digits. After submission, it lists the five slots. An
     * unlocked slot shows its name and image, and a locked one shows text 42.
     */
    private final void drawCodeScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
        FontRenderer.drawText(graphics, (byte)0, 53, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight - FontRenderer.lineHeight((byte)0), (byte)2);
        if (!CrankCanvas.codeEntered) {
            FontRenderer.drawText(graphics, (byte)0, 26, 0, SoundGameCanvas.screenHeight - FontRenderer.lineHeight((byte)0), (byte)0);
            FontRenderer.drawText(graphics, (byte)0, 4, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight - 40, (byte)1);
            graphics.setColor(16225309);
            graphics.drawRect(40, SoundGameCanvas.halfHeight - 10, SoundGameCanvas.screenWidth - 80, 20);
            // Only the digits typed so far are shown.
            final byte[] array = new byte[CrankCanvas.codeLength];
            for (int i = 0; i < CrankCanvas.codeLength; ++i) {
                array[i] = CrankCanvas.codeDigits[i];
            }
            FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, array), SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight - 5, (byte)1);
            return;
        }
        FontRenderer.drawText(graphics, (byte)0, 36, SoundGameCanvas.halfWidth, 15, (byte)1);
        for (int j = 0; j < 5; ++j) {
            graphics.setColor(16225309);
            graphics.drawRect(7, 35 + 32 * j, SoundGameCanvas.screenWidth - 15, 32);
            FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, ("" + (j + 1)).getBytes()), 15, 35 + 32 * j + 16 - (FontRenderer.lineHeight((byte)0) >> 1), (byte)0);
            if (CrankCanvas.slotUnlocked[j] == 0) {
                FontRenderer.drawText(graphics, (byte)0, 42, 31, 35 + 32 * j + 16 - (FontRenderer.lineHeight((byte)0) >> 1), (byte)0);
            }
            else {
                // Slot j uses menu sprite frame 3 + j near the right end of its row.
                this.level.drawSprite(graphics, 0, 0, 1, 3 + j, -10 + SoundGameCanvas.screenWidth - 15, 45 + 32 * j + 16 - (FontRenderer.lineHeight((byte)0) >> 1) - (5 - j), 0);
                FontRenderer.drawText(graphics, (byte)0, CrankCanvas.slotNameIds[j], 31, 35 + 32 * j + 16 - (FontRenderer.lineHeight((byte)0) >> 1), (byte)0);
            }
        }
    }
    
    /**
     * Community screen. A finished exchange shows only textLines. Otherwise it shows either the
     * on-screen keyboard with the name being typed or the number field, choosing between them with
     * the same test as handleCommunityKey.
     */
    private final void drawCommunityScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
        if (!CrankCanvas.hideText) {
            FontRenderer.drawText(graphics, (byte)0, 26, 0, SoundGameCanvas.screenHeight - FontRenderer.lineHeight((byte)0), (byte)0);
        }
        if (CrankCanvas.finished) {
            int n = SoundGameCanvas.halfHeight - 10;
            for (int i = 0; i < CrankCanvas.textLines.length; ++i) {
                FontRenderer.drawTextLine(graphics, (byte)0, 0, CrankCanvas.textLines[i], SoundGameCanvas.halfWidth, n, (byte)1);
                n += FontRenderer.lineHeight((byte)0) + 1;
            }
            return;
        }
        FontRenderer.drawText(graphics, (byte)0, 53, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight - FontRenderer.lineHeight((byte)0), (byte)2);
        if ((CrankCanvas.nameMode && CrankCanvas.nameSubmitted) || this.scoreClient.getName() == "") {
            FontRenderer.drawText(graphics, (byte)0, 51, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight - 40, (byte)1);
            graphics.setColor(16225309);
            graphics.drawRect(38, SoundGameCanvas.halfHeight - 10, SoundGameCanvas.screenWidth - 80 + 4, 20);
            byte row = 0;
            byte column = 0;
            final byte[] array = new byte[1];
            // Keys 0 to 35 fill 9 columns in 4 rows of 11 pixels; key 36, the backspace, sits
            // below key 35, at column 8 of row 4.
            for (int j = 0; j < 37; ++j) {
                int x;
                int y;
                if (j != 36) {
                    x = CrankCanvas.keyboardX + 11 * column;
                    y = CrankCanvas.keyboardY + 11 * row;
                }
                else {
                    x = CrankCanvas.keyboardX + 88;
                    y = CrankCanvas.keyboardY + 44;
                }
                if (j == CrankCanvas.keyboardIndex) {
                    graphics.setColor(16225309);
                    graphics.drawRect(x + 1, y + 4, 10, 10);
                }
                if (j != 36) {
                    array[0] = (byte)(((j < 26) ? 65 : 22) + j);
                    FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, array), x + 6, y + 3, (byte)1);
                }
                else {
                    FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, "<".getBytes()), x + 6, y + 3, (byte)1);
                }
                byte b3;
                if (column < 8) {
                    b3 = (byte)(column + 1);
                }
                else {
                    b3 = 0;
                }
                column = b3;
                if (b3 == 0) {
                    ++row;
                }
            }
            if (CrankCanvas.nameInput.length() > 0) {
                final byte[] b4 = FontRenderer.mapBytes((byte)0, CrankCanvas.nameInput.toString().getBytes());
                // A name wider than the field (screen width less 80) is shifted left by the
                // overflow and clipped at x = 40, so its end stays visible. Example: at width 176
                // the field is 96, and a name 120 wide is drawn from x = 16.
                int stringWidth = FontRenderer.measureWidth(b4, (byte)0) - (SoundGameCanvas.screenWidth - 80);
                if (stringWidth < 0) {
                    stringWidth = 0;
                }
                FontRenderer.renderGlyphs(graphics, (byte)0, b4, 40 - stringWidth, SoundGameCanvas.halfHeight - (FontRenderer.lineHeight((byte)0) >> 1), 0, 40, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
            }
            return;
        }
        // Heading 56 shows when handleCommunityKey would send the highscore, and 52 when it would
        // submit the number.
        if (!CrankCanvas.nameMode && this.scoreClient.getStatus() != "") {
            FontRenderer.drawText(graphics, (byte)0, 56, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight - 40, (byte)1);
        }
        else {
            FontRenderer.drawText(graphics, (byte)0, 52, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight - 40, (byte)1);
        }
        graphics.setColor(16225309);
        graphics.drawRect(38, SoundGameCanvas.halfHeight - 10, SoundGameCanvas.screenWidth - 80 + 4, 20);
        if (CrankCanvas.nameInput.length() > 0) {
            final byte[] b5 = FontRenderer.mapBytes((byte)0, CrankCanvas.nameInput.toString().getBytes());
            int stringWidth2 = FontRenderer.measureWidth(b5, (byte)0) - (SoundGameCanvas.screenWidth - 80);
            if (stringWidth2 < 0) {
                stringWidth2 = 0;
            }
            FontRenderer.renderGlyphs(graphics, (byte)0, b5, 40 - stringWidth2, SoundGameCanvas.halfHeight - (FontRenderer.lineHeight((byte)0) >> 1), 0, 40, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
        }
    }
    
    /**
     * Starts the loading bar: paint switches to drawLoading, and a new animation thread repaints
     * it while the caller loads on the game thread. Each call is paired with endLoading to clear
     * loading again.
     */
    private final void startLoading() {
        CrankCanvas.loading = true;
        this.animating = true;
        CrankCanvas.loadProgress = 0;
        (CrankCanvas.animThread = new Thread(this)).start();
    }
    
    /**
     * Stops the bar; the animation thread leaves its loop the next time it checks animating.
     */
    private final void endLoading() {
        CrankCanvas.loading = false;
        this.animating = false;
        CrankCanvas.animThread = null;
        System.gc();
    }
    
    private final void drawLoading(final Graphics graphics) {
        SoundGameCanvas.resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
        drawPanel(graphics, CrankCanvas.loadingStyle, SoundGameCanvas.halfWidth, SoundGameCanvas.halfHeight, CrankCanvas.loadProgress * CrankCanvas.loadingStyle[3] / 100);
        System.gc();
    }
    
    /**
     * Loads map mapIndex behind the loading bar: the image sets for level, sprites, decor and tile
     * sheet, then the file "map" + mapIndex + ".dat". Its layout is a width byte, a height byte,
     * two tileFlags bytes, width * height tile bytes, an object count byte, and five bytes per
     * object. The level is then loaded, the camera placed and the image cache filled.
     */
    public final void loadMap(final int mapIndex) {
        try {
            this.startLoading();
            CrankCanvas.mapIndex = mapIndex;
            // Image set 12 is loaded only for the first map, and later maps keep it.
            if (!CrankCanvas.loaded) {
                for (int i = 1; i < SpriteAnimator.partFrames.length; ++i) {
                    SpriteAnimator.freeSprite(i);
                }
                loadImageSet(12, 0, 3, 0, true);
                CrankCanvas.loaded = true;
                CrankCanvas.loadProgress += 2;
                System.gc();
            }
            loadLevelAssets(mapIndex);
            CrankCanvas.loadProgress += 2;
            System.gc();
            loadSpriteSet(mapIndex);
            CrankCanvas.loadProgress += 2;
            System.gc();
            loadDecorAssets(mapIndex);
            CrankCanvas.loadProgress += 2;
            System.gc();
            loadMapAssets(mapIndex);
            CrankCanvas.loadProgress += 2;
            System.gc();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("map" + mapIndex + ".dat");
            ++CrankCanvas.loadProgress;
            CrankCanvas.mapWidth = (resourceAsStream.read() & 0xFF);
            CrankCanvas.mapHeight = (resourceAsStream.read() & 0xFF);
            CrankCanvas.loadProgress += 2;
            CrankCanvas.tileFlags = new byte[2];
            CrankCanvas.tileFlags[0] = (byte)resourceAsStream.read();
            CrankCanvas.tileFlags[1] = (byte)resourceAsStream.read();
            CrankCanvas.loadProgress += 2;
            // Example: a 40 by 30 map holds 1200 tile bytes.
            final int size = CrankCanvas.mapWidth * CrankCanvas.mapHeight;
            CrankCanvas.mapData = new byte[size];
            CrankCanvas.loadProgress += 2;
            for (int j = 0; j < size; ++j) {
                CrankCanvas.mapData[j] = (byte)resourceAsStream.read();
            }
            CrankCanvas.loadProgress += 2;
            final int count = (byte)resourceAsStream.read() & 0xFF;
            CrankCanvas.mapObjects = new byte[count][5];
            for (int k = 0; k < count; ++k) {
                for (int l = 0; l < 5; ++l) {
                    CrankCanvas.mapObjects[k][l] = (byte)resourceAsStream.read();
                }
            }
            CrankCanvas.loadProgress += 2;
            resourceAsStream.close();
            System.gc();
            this.level.loadLevel((byte)mapIndex);
            this.updateCamera(SpriteAnimator.playerX, SpriteAnimator.playerY);
            this.renderTiles();
            CrankCanvas.loadProgress += 2;
            // The bar is run up to 100 in 5 ms steps and held for 100 ms before the loading screen
            // ends.
            for (int n = CrankCanvas.loadProgress; n <= 100; ++n) {
                CrankCanvas.loadProgress = (byte)n;
                try {
                    Thread.sleep(5L);
                }
                catch (Exception ex) {}
            }
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex2) {}
            this.endLoading();
        }
        catch (Exception ex3) {}
    }
    
    /**
     * Draws the tile sheet for map n from pack 3 + n into image 0, replacing the previous sheet.
     */
    private static final void loadMapAssets(final int n) {
        final byte[][][] pack = FontRenderer.readPack("/pf" + (3 + n));
        FontRenderer.drawBitmap(SoundGameCanvas.spriteImages[0].getGraphics(), 0, 0, pack[1][1], pack[0][1], 4);
        System.gc();
    }
    
    /**
     * Frees animated slots 1 and 2 and loads the map's level images from pack 14 + 2 * map: 14, 16
     * and 18 for maps 0 to 2. Map 0 fills slot 1 only, while maps 1 and 2 also fill slot 2 from
     * the pack's third entry. Any other map leaves both slots empty.
     */
    private static final void loadLevelAssets(final int map) {
        SpriteAnimator.freeSprite(1);
        SpriteAnimator.freeSprite(2);
        final int pack = 14 + (map << 1);
        switch (map) {
            case 0: {
                loadImageSet(pack, 1, 4, 0, true);
                break;
            }
            case 1: {
                loadImageSet(pack, 1, 4, 0, true);
                loadImageSet(pack, 2, 5, 2, true);
                break;
            }
            case 2: {
                loadImageSet(pack, 1, 4, 0, true);
                loadImageSet(pack, 2, 5, 2, true);
                break;
            }
        }
    }
    
    /**
     * Decor for map n comes from pack 21 + n into animated slot 3 and image 6.
     */
    private static final void loadDecorAssets(final int n) {
        SpriteAnimator.freeSprite(3);
        loadImageSet(21 + n, 3, 6, 0, true);
    }
    
    /**
     * Drops sets 4 and up of the sprites table. It then loads still-frame set 0 (image 1) from
     * pack 13 + 2n, set 1 (image 2) for map 0 only, and animated slot 4 from pack 25 + n into
     * image 5 for map 0 or image 2 otherwise.
     */
    private static final void loadSpriteSet(final int n) {
        for (int i = 4; i < CrankCanvas.sprites.length; ++i) {
            CrankCanvas.sprites[i] = null;
        }
        System.gc();
        loadImageSet(13 + (n << 1), 0, 1, 0, false);
        if (n == 0) {
            loadImageSet(13 + (n << 1), 1, 2, 2, false);
        }
        loadImageSet(25 + n, 4, (n == 0) ? 5 : 2, 0, true);
    }
    
    /**
     * In a pack, entry is the frame table and entry + 1 is the image bytes. animated chooses
     * between SpriteAnimator's table and this class's sprites table.
     */
    private static final void loadImageSet(final int packNumber, final int slot, final int image, final int entry, final boolean animated) {
        final byte[][][] pack = FontRenderer.readPack("/pf" + packNumber);
        // The image is decoded from the bytes of entry + 1.
        SoundGameCanvas.spriteImages[image] = Image.createImage(pack[entry + 1][1], 0, pack[entry + 1][1].length);
        if (animated) {
            SpriteAnimator.loadSprite(slot, pack[entry][1]);
        }
        else {
            loadSprites(slot, pack[entry][1]);
        }
        CrankCanvas.loadProgress += 2;
        System.gc();
    }
    
    /**
     * At startup, the images load inside loadAssets' own progress. From the menu, the load shows
     * its own loading bar.
     */
    private void loadTitleImages(final boolean atStartup) {
        if (!atStartup) {
            this.startLoading();
        }
        // All animated slots after 0 are freed, then the title sheet replaces the tile sheet in
        // image 0.
        for (int i = 1; i < SpriteAnimator.partFrames.length; ++i) {
            SpriteAnimator.freeSprite(i);
        }
        final byte[][][] pack = FontRenderer.readPack("/pf8");
        FontRenderer.drawBitmap(SoundGameCanvas.spriteImages[0].getGraphics(), 0, 0, pack[2][1], pack[1][1], 4);
        SpriteAnimator.loadSprite(1, pack[0][1]);
        CrankCanvas.loadProgress += 2;
        System.gc();
        if (!atStartup) {
            for (int j = CrankCanvas.loadProgress; j <= 100; ++j) {
                CrankCanvas.loadProgress = (byte)j;
                try {
                    Thread.sleep(5L);
                }
                catch (Exception ex) {}
            }
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex2) {}
            this.endLoading();
        }
    }
    
    /**
     * Replaces the community message with text 58 and makes text visible again.
     */
    public final void showHint() {
        CrankCanvas.hideText = false;
        CrankCanvas.textLines = FontRenderer.splitLines((byte)0, 58, SoundGameCanvas.screenWidth - 20);
    }
    
    /**
     * Shows a failure's message on the community screen, dropping the part of toString() before
     * the first space. Example: "java.io.IOException: timeout" becomes " timeout"; a string
     * without a space is shown whole.
     */
    public final void showException(final Throwable t) {
        final String string = t.toString();
        final int space = string.indexOf(' ');
        CrankCanvas.hideText = false;
        CrankCanvas.textLines = FontRenderer.wrapLines((byte)0, FontRenderer.mapBytes((byte)0, ("" + string.substring((space < 0) ? 0 : space, string.length())).getBytes()), SoundGameCanvas.screenWidth - 20);
    }
    
    /**
     * Ends the community exchange: from then on the screen shows only text 57, and every key is
     * swallowed.
     */
    public final void showEnd() {
        CrankCanvas.finished = true;
        CrankCanvas.hideText = true;
        CrankCanvas.textLines = FontRenderer.splitLines((byte)0, 57, SoundGameCanvas.screenWidth - 20);
    }
    
    /**
     * Posts the newest entry as 16 bytes and stores the outcome in uploadResult; highscoreSlot
     * must be 0 or more. The outcome is 64 on success, with rank and totalPlayers read from the
     * reply, 63 when the reply's first byte is not 0, 65 when there is no reply, and -1 if
     * anything throws.
     */
    private static void uploadScore() {
        int n = 0;
        final byte[] b = new byte[16];
        int result = -1;
        try {
            // Packet: client id, name length, name, score and time, little-endian
            b[n++] = (byte)(CrankCanvas.clientId & 0xFF);
            b[n++] = (byte)(CrankCanvas.clientId >> 8 & 0xFF);
            b[n++] = (byte)(CrankCanvas.clientId >> 16 & 0xFF);
            b[n++] = (byte)(CrankCanvas.clientId >> 24 & 0xFF);
            // The name length is fixed at 3 and bytes 5 to 7 hold the initials, so the score
            // starts at byte 8. Example: clientId 258 is sent as 2, 1, 0, 0.
            b[n++] = 3;
            for (int i = 0; i < 3; ++i) {
                b[n++] = CrankCanvas.highscoreNames[CrankCanvas.highscoreSlot][i];
            }
            b[8] = (byte)(CrankCanvas.highscores[CrankCanvas.highscoreSlot] & 0xFF);
            b[9] = (byte)(CrankCanvas.highscores[CrankCanvas.highscoreSlot] >> 8 & 0xFF);
            b[10] = (byte)(CrankCanvas.highscores[CrankCanvas.highscoreSlot] >> 16 & 0xFF);
            b[11] = (byte)(CrankCanvas.highscores[CrankCanvas.highscoreSlot] >> 24 & 0xFF);
            b[12] = (byte)(CrankCanvas.highscoreTimes[CrankCanvas.highscoreSlot] & 0xFF);
            b[13] = (byte)(CrankCanvas.highscoreTimes[CrankCanvas.highscoreSlot] >> 8 & 0xFF);
            b[14] = (byte)(CrankCanvas.highscoreTimes[CrankCanvas.highscoreSlot] >> 16 & 0xFF);
            b[15] = (byte)(CrankCanvas.highscoreTimes[CrankCanvas.highscoreSlot] >> 24 & 0xFF);
            final byte[] response = FontRenderer.httpPost(CrankCanvas.serverUrl, b);
            if (response != null) {
                int pos = 0;
                // Reply on success: a 0 byte, then 4 bytes of rank and 4 bytes of total players,
                // each turned into an int by bytesToInts.
                if (response[pos++] == 0) {
                    result = 64;
                    final byte[] b3 = new byte[4];
                    for (int j = 0; j < 4; ++j) {
                        b3[j] = response[pos++];
                    }
                    CrankCanvas.rank = FontRenderer.bytesToInts(b3)[0];
                    for (int k = 0; k < 4; ++k) {
                        b3[k] = response[pos++];
                    }
                    CrankCanvas.totalPlayers = FontRenderer.bytesToInts(b3)[0];
                }
                else {
                    result = 63;
                }
            }
            else {
                result = 65;
            }
        }
        catch (Exception ex) {}
        CrankCanvas.uploadResult = (byte)result;
    }
    
    /**
     * Fills the table with fixed default names, scores from 1000 down to 400 in steps of 150, and
     * times from 24 down to 8 in steps of 4.
     */
    private static void resetHighscores() {
        CrankCanvas.highscoreNames[0][0] = 68;
        CrankCanvas.highscoreNames[0][1] = 65;
        CrankCanvas.highscoreNames[0][2] = 71;
        CrankCanvas.highscoreNames[1][0] = 77;
        CrankCanvas.highscoreNames[1][1] = 83;
        CrankCanvas.highscoreNames[1][2] = 83;
        CrankCanvas.highscoreNames[2][0] = 79;
        CrankCanvas.highscoreNames[2][1] = 68;
        CrankCanvas.highscoreNames[2][2] = 68;
        CrankCanvas.highscoreNames[3][0] = 80;
        CrankCanvas.highscoreNames[3][1] = 73;
        CrankCanvas.highscoreNames[3][2] = 88;
        CrankCanvas.highscoreNames[4][0] = 65;
        CrankCanvas.highscoreNames[4][1] = 80;
        CrankCanvas.highscoreNames[4][2] = 76;
        for (byte b = 0; b < 5; ++b) {
            CrankCanvas.highscores[b] = 1000 - b * 150;
            CrankCanvas.highscoreTimes[b] = 24 - b * 4;
        }
    }
    
    static {
        // Static defaults: fields holding sizes or positions start at -1 until they are measured,
        // and the tables below hold text IDs.
        buttonStyle = new int[] { 10031377, 13373713, 16716049, 64, 5, 1, 0, 1 };
        pauseIds = new byte[] { 22, 18, 21 };
        settingsIds = new byte[] { 13, 59, 26 };
        soundIds = new byte[] { 13, 14 };
        optionsIds = new byte[] { 27, 16, 17, 26 };
        loseIds = new byte[] { 25, 21 };
        yesNoIds = new byte[] { 23, 24 };
        communityExtrasIds = new byte[] { 32, 33, 54, 26 };
        communityIds = new byte[] { 46, 55, 26 };
        extrasIds = new byte[] { 32, 33, 26 };
        mainMenuIds = new byte[] { 15, 34, 18, 19 };
        mapIds = new byte[] { 9, 0 };
        slotNameIds = new byte[] { 37, 38, 39, 40, 41 };
        digitCodes = new byte[][] { { 50, 55, 49, 57 }, { 53, 57, 49, 50 }, { 52, 49, 52, 57 }, { 48, 51, 49, 55 }, { 55, 53, 51, 50 } };
        loadingStyle = new int[] { 10031377, 13373713, 16716049, 64, 5, 1, 0, 1 };
        CrankCanvas.version = "";
        CrankCanvas.serverUrl = "";
        CrankCanvas.clientId = 0;
        CrankCanvas.highscoreUpload = false;
        CrankCanvas.cascadaRefer = false;
        CrankCanvas.mapData = null;
        CrankCanvas.mapWidth = -1;
        CrankCanvas.mapHeight = -1;
        CrankCanvas.tileFlags = null;
        CrankCanvas.mapIndex = -1;
        CrankCanvas.mapObjects = null;
        CrankCanvas.textLines = null;
        CrankCanvas.labelLines = null;
        CrankCanvas.canPaint = true;
        CrankCanvas.tileCols = -1;
        CrankCanvas.tileRows = -1;
        CrankCanvas.tileCount = -1;
        CrankCanvas.tileImages = null;
        CrankCanvas.tileGraphics = null;
        CrankCanvas.tileOrder = null;
        CrankCanvas.scrollX = 0;
        CrankCanvas.scrollY = 0;
        CrankCanvas.cameraX = 0;
        CrankCanvas.cameraY = 0;
        CrankCanvas.lastCameraX = -1;
        CrankCanvas.lastCameraY = -1;
        CrankCanvas.idleTicks = 0;
        CrankCanvas.screenTilesX = -1;
        CrankCanvas.screenTilesY = -1;
        CrankCanvas.state = -1;
        CrankCanvas.subState = -1;
        CrankCanvas.gameThread = null;
        CrankCanvas.animThread = null;
        CrankCanvas.frameDelay = 100;
        CrankCanvas.paused = false;
        CrankCanvas.hidden = false;
        CrankCanvas.resumeRequested = false;
        CrankCanvas.loadProgress = 0;
        CrankCanvas.frameCounter = 0;
        CrankCanvas.fadeCounter = 0;
        CrankCanvas.wasStarted = false;
        CrankCanvas.menuImages = null;
        CrankCanvas.arrowImages = null;
        CrankCanvas.prevCameraX = -1;
        CrankCanvas.prevCameraY = -1;
        CrankCanvas.listTop = -1;
        CrankCanvas.listLeft = -1;
        CrankCanvas.listWidth = -1;
        CrankCanvas.listHeight = -1;
        CrankCanvas.listItems = null;
        CrankCanvas.helpToggle = false;
        CrankCanvas.confirmMode = false;
        CrankCanvas.scrollOffset = 0;
        CrankCanvas.visibleItems = 0;
        CrankCanvas.scrollStep = 0;
        CrankCanvas.selectedIndex = 0;
        CrankCanvas.highscoreNames = new byte[5][3];
        CrankCanvas.highscores = new int[5];
        CrankCanvas.highscoreTimes = new int[5];
        CrankCanvas.highscoreSlot = -1;
        CrankCanvas.hasMedal = false;
        CrankCanvas.wipeEnabled = false;
        CrankCanvas.wipeCount = 0;
        CrankCanvas.codeEntered = false;
        CrankCanvas.codeDigits = null;
        CrankCanvas.codeLength = 0;
        CrankCanvas.slotUnlocked = new byte[5];
        // The cursor is set to 65 before use, on entering subState 57.
        CrankCanvas.letterCursor = 32;
        CrankCanvas.initials = new byte[3];
        CrankCanvas.initialIndex = 0;
        CrankCanvas.newHighscore = false;
        CrankCanvas.countdown = -1;
        CrankCanvas.finished = false;
        CrankCanvas.hideText = false;
        CrankCanvas.nameMode = false;
        CrankCanvas.nameSubmitted = false;
        CrankCanvas.keyboardIndex = 0;
        CrankCanvas.keyboardX = 0;
        CrankCanvas.keyboardY = 0;
        CrankCanvas.nameInput = null;
        CrankCanvas.uploadState = -1;
        CrankCanvas.rank = 0;
        CrankCanvas.totalPlayers = 0;
        CrankCanvas.uploadResult = 0;
        CrankCanvas.bonusShown = false;
        // These take the half screen size as it is when the class is first initialised; drawGame
        // sets them again each time a bonus fires.
        CrankCanvas.bonusX = 15 + SoundGameCanvas.halfWidth - 2;
        CrankCanvas.bonusY = 0;
        CrankCanvas.bonusEndX = 15 + SoundGameCanvas.halfWidth + 2;
        CrankCanvas.bonusEndY = SoundGameCanvas.screenHeight;
        CrankCanvas.bonusTimer = 0;
        CrankCanvas.loaded = false;
        CrankCanvas.loading = false;
        CrankCanvas.mapReady = false;
        CrankCanvas.showBanner = false;
        CrankCanvas.bannerText = null;
        // There are seven about pages and nine help pages, so pageCount is 6 or 8 when paging
        // through them.
        aboutPages = new byte[][] { { 6, 1 }, { 7, 2 }, { 2, 3 }, { 2, 4 }, { 2, 5 }, { 2, 6 }, { 35, 7 } };
        helpPages = new byte[][] { { 8, 8 }, { 47, 18 }, { 44, 15 }, { 48, 19 }, { 49, 20 }, { 43, 13 }, { 43, 14 }, { 45, 16 }, { 50, 17 } };
        CrankCanvas.sprites = null;
    }
}
