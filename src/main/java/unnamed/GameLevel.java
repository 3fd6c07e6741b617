/*
 * Runs one level of a game on a 16-pixel cell grid in which the player walks, shoots and collects
 * items while up to 60 other entities wander, chase and shoot. Each update() moves the player from
 * the state handleKey set, steers the entities, moves and tests projectiles, drains or refills
 * gauges, ticks item respawns and, every third frame, rebuilds the y-sorted list drawWorld walks.
 * Nearly all state is static and shared with the draw methods and with player fields such as
 * playerX from SpriteAnimator. loadLevel turns the level's distance maps into the 2-bit direction
 * tables nextStep follows, and drawList stays null until allocate runs.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields used here but not declared here, such as playerX, playerState, offsetX, screenWidth,
 * random, frameDurations and frameHeaders, are reached through SpriteAnimator, and drawSprite does
 * all sprite drawing.
 */
public final class GameLevel extends SpriteAnimator {

    // ====================================================================
    // CONSTANTS & TABLES
    // ====================================================================

    // Colour palettes for the two gauge bars, each in a normal and a flashing variant
    public static final int[] healthBarPaletteNormal = {0x00003333, 0x002D727E, 0x0058B0C8, 0x000032, 0x000005, 0x000001, 0x000000, 0x000000};
    /**
     * Same as healthBarPaletteNormal except for the third entry; drawStatusBar swaps it in one
     * frame at a time while gauges[1] is below 40, so the lower bar flashes.
     */
    public static final int[] healthBarPaletteAlt    = {0x00003333, 0x002D727E, 0x00FAFAFA, 0x000032, 0x000005, 0x000001, 0x000000, 0x000000};
    /**
     * Palette for the bar drawn for gauges[0] on normal frames.
     */
    public static final int[] energyBarPaletteHigh   = {0x00991111, 0x00CC1111, 0x00FF1111, 0x000032, 0x000005, 0x000001, 0x000000, 0x000000};
    /**
     * Differs from the high palette only in the third entry; drawStatusBar swaps it in to flash
     * the upper bar when gauges[0] is under 40 or alertTimer is positive.
     */
    public static final int[] energyBarPaletteLow    = {0x00991111, 0x00CC1111, 0x00FAFAFA, 0x000032, 0x000005, 0x000001, 0x000000, 0x000000};

    // Masks selecting the 2-bit direction of a cell inside a packed byte
    public static final short[] dirBitMasks = {3, 12, 48, 192};

    // Respawn delay factor per item type
    public static final short[] itemCosts = {20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20};

    public static final byte[] shotTileLimits = {4, 2, 1, 3};

    public static final byte[] walkTileLimits = {74, 59, 60, 20};

    // Respawn cells per level as {cellX, cellY} pairs
    public static final byte[][] respawnCells = {
        {1, 17, 17, 1, 34, 17},
        {18, 14, 30, 18, 6, 4},
        {13, 14, 20, 4, 3, 17},
        {2, 6, 30, 7, 32, 34}
    };

    // ====================================================================
    // MUTABLE STATE
    // ====================================================================

    public static int score = 0;
    /**
     * Multiplies every score gain; loadLevel sets it to 1, 2 or 3 for levels 0, 1 and 2, and to 1
     * for any other level.
     */
    public static byte scoreMultiplier = 1;
    /**
     * Counts update() calls that reach their end; updateScore scores on every tenth value, and
     * drawStatusBar takes its low three bits to time the border flash.
     */
    public static int frameCounter = 0;
    /**
     * drawStatusBar calls since the lower bar last used the alternate palette; it is reset to 0
     * each time that palette is drawn.
     */
    public static byte barFrames = 0;
    /**
     * Frames spent in state 0 or 1 since updateGauges last drained gauges[1] for idling.
     */
    public static byte idleTicks = 0;
    /**
     * Frames spent in state 2 or 4 since updateGauges last drained gauges[1] for activity.
     */
    public static byte activeTicks = 0;
    /**
     * gauges[1] as drawStatusBar last saw it, so the next call can tell whether the value rose.
     */
    public static byte lastHealth = 0;
    /**
     * While true, updateGauges raises gauges[1] towards gauges[2] by 2 per frame instead of
     * draining it; setHealTarget sets it.
     */
    public static boolean healing = false;
    /**
     * drawStatusBar calls since the upper bar last used energyBarPaletteLow.
     */
    public static byte flashFrames = 0;
    /**
     * Set to 5 by item type 0; while positive the upper bar keeps flashing, and each low-palette
     * frame takes one off.
     */
    public static byte alertTimer = 0;
    /**
     * Frame phase for rebuildDrawList; loadLevel and reset set it to 2 so that the next update
     * rebuilds the list at once.
     */
    public static byte animPhase = 2;

    // Item table: {level, type, cellX, cellY, respawnTimer (-1 = present), animFrame, tickCount, anim}
    public static short[][] itemTable = {
        {0,6,11,11,-1,0,0,14},{0,6,24,23,-1,0,0,14},{0,1,29,4,-1,0,0,13},{0,1,33,35,-1,0,0,13},
        {0,1,11,24,-1,0,0,13},{0,5,2,35,-1,0,0,12},{0,5,24,11,-1,0,0,12},{1,11,2,4,-1,0,0,14},
        {1,11,33,4,-1,0,0,14},{1,4,12,13,-1,0,0,14},{1,4,33,18,-1,0,0,14},{1,4,2,35,-1,0,0,14},
        {1,8,13,35,-1,0,0,12},{1,8,2,22,-1,0,0,12},{1,10,19,18,-1,0,0,13},{1,10,21,35,-1,0,0,13},
        {2,9,33,35,-1,0,0,16},{2,7,18,4,-1,0,0,15},{2,2,33,10,-1,0,0,13},{2,2,17,35,-1,0,0,13},
        {2,0,33,4,-1,0,0,12},{2,0,33,25,-1,0,0,12},{2,0,2,35,-1,0,0,12},{3,1,11,13,-1,0,0,13},
        {3,1,6,28,-1,0,0,13},{3,1,2,4,-1,0,0,13},{3,0,33,6,-1,0,0,12}
    };

    // Gauges 0-100: [0] and [1] are shown as bars, [2] is the value [1] refills towards
    public static byte[] gauges = new byte[3];
    /**
     * Player's cell as row * mapWidth + column; entity pathing and checkTarget compare cells in
     * this form.
     */
    public static int currentCell = 0;
    /**
     * True after a movePlayer call that ran state 3 or stunned the player on a pick-up, until the
     * next movePlayer; handleKey ignores movement and fire keys while it is set.
     */
    public static boolean stunned = false;

    // Player start cell per level
    public static short[][] spawnPoints = {{7,7}};
    /**
     * Level whose items and entities are updated, moved and drawn; it also indexes respawnCells
     * and spawnPoints.
     */
    public static byte currentLevel = 0;

    // Rendering
    public static short[][] drawList = null;
    /**
     * Cell each distance map counts from, one per map, read from the level resource by parseMap.
     */
    public static short[] mapTargets = null;
    /**
     * One unsigned distance byte per cell per map, read with & 255; updateEntities rejects a
     * wander target whose value in map 0 is 255.
     */
    public static byte[][] distanceMaps = null;
    /**
     * Per map, the direction from each cell to a neighbour with a lower distance, four cells to a
     * byte; buildDistanceMaps writes it and neighborOf reads it.
     */
    public static byte[][] tileDirBits = null;

    // Entities: {x, y, cell, waitTimer, targetCell, chaseCounter, deathTimer}, max 60
    // State: {type, direction, mode, level, spriteSet, anim, frame, tick, shotCooldown}
    public static int[][] entities = new int[60][7];
    /**
     * entityState[i][0] == 0 marks slot i as free. Mode [2] drives updateEntities: 1 wanders to
     * random targets, 2 chases the player, 3 has just fired, 4 follows a hit and 5 waits to
     * respawn. [8] is a shot cooldown counted down every frame.
     */
    public static byte[][] entityState = new byte[60][9];

    // Projectiles: position {x, y, unused}, info {owner type, direction}, max 40
    public static int[][] effectPositions = new int[40][3];
    /**
     * Projectile slots reused in ring order and never compacted; effectActive marks which ones
     * move, collide and draw.
     */
    public static byte[][] effectInfo = new byte[40][2];
    public static boolean[] effectActive = new boolean[40];
    /**
     * Next slot spawnEffect writes, wrapping from 39 to 0, so a shot fired while all 40 are live
     * replaces the oldest slot.
     */
    public static byte effectIndex = 0;

    // Floating text ring buffer, max 3
    public static byte[][] floatTexts = new byte[3][];
    /**
     * Screen position where each floating text started; the text drifts from it by
     * floatTextOffsets.
     */
    public static int[][] floatTextPos = new int[3][2];
    public static int[] floatTextOffsets = new int[3];
    /**
     * Next floating text slot, cycling 0, 1, 2.
     */
    public static byte floatTextCursor = 0;

    /**
     * 0 normally and 1 while gauges[0] is empty; it doubles player steps, speeds gauge drain and
     * changes animation timing.
     */
    public static byte speedShift = 0;
    /**
     * Set to 12 when speedShift turns on, and to 0 when it turns off or a level loads.
     */
    public static byte speedImageTimer = 0;
    /**
     * Scales addScore gains, item respawn delays and damage from entity shots; reset sets it to 0,
     * so until it changes, all of those are zero.
     */
    public static byte bonusMultiplier = 0;

    // ====================================================================
    // NAVIGATION & MOVEMENT
    // ====================================================================

    public final boolean handleKey(int keyCode) {
        // Takes one key code at a time: 1, 2, 4 and 8 walk left, right, up and down, 16 fires, -1
        // asks to stop, 64, 128 and 256 are consumed with no effect, and 512 calls the canvas
        // state change. Only other codes return false.
        boolean handled = true;
        switch (keyCode) {
            case -1:
                setPlayerState((byte)0);
                break;
            case 1:
                if (!stunned) {
                    // Walking starts when the point 8 px to the left is free, or when
                    // avoidObstacle finds a gap near the wall and nudges the player toward it.
                    // Direction numbers follow neighborCell: 0 up, 1 down, 2 left, 3 right.
                    if (!CrankCanvas.isBlocked(playerX - 8, playerY, false) || avoidObstacle(2)) {
                        setPlayerState((byte)2);
                    }
                    // The facing changes even when walking is refused, so pressing into a wall
                    // still turns the player.
                    playerDirection = 2;
                }
                break;
            case 2:
                if (!stunned) {
                    if (!CrankCanvas.isBlocked(playerX + 8, playerY, false) || avoidObstacle(3)) {
                        setPlayerState((byte)2);
                    }
                    playerDirection = 3;
                }
                break;
            case 4:
                if (!stunned) {
                    if (!CrankCanvas.isBlocked(playerX, playerY - 8, false) || avoidObstacle(0)) {
                        setPlayerState((byte)2);
                    }
                    playerDirection = 0;
                }
                break;
            case 8:
                if (!stunned) {
                    if (!CrankCanvas.isBlocked(playerX, playerY + 8, false) || avoidObstacle(1)) {
                        setPlayerState((byte)2);
                    }
                    playerDirection = 1;
                }
                break;
            case 16:
                if (!stunned) {
                    // State 4 plays the firing animation; the shot starts at the player with owner
                    // 0, which checkEffectHits tests against entities rather than against the
                    // player.
                    setPlayerState((byte)4);
                    spawnEffect(playerX, playerY, playerDirection, (byte)0);
                    CrankCanvas.clearKeys();
                }
                break;
            case 64:
            case 128:
            case 256:
                break;
            case 512:
                CrankMIDlet.canvas.setState(6, 50);
                break;
            default:
                // Unrecognised codes are reported back so that the caller can handle them.
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Frees all 60 slots, then places 31 entities through spawnEntity, which fills the first free
     * slot, so they take slots 0 to 30 in this order. The arguments are type, cellX, cellY,
     * direction, mode and level: 8 entities go on level 0, 8 on level 1, 6 on level 2 and 9 on
     * level 3.
     */
    public final void initEntities() {
        // Only the type byte is cleared; initEntity overwrites the other fields when a slot is
        // reused.
        for (int i = 0; i < 60; i++)
            entityState[i][0] = 0;
        spawnEntity((byte)0x02, 0x02, 0x04, (byte)0x02, (byte)0x01, (byte)0x00);
        spawnEntity((byte)0x02, 0x17, 0x1C, (byte)0x02, (byte)0x01, (byte)0x00);
        spawnEntity((byte)0x02, 0x03, 0x04, (byte)0x03, (byte)0x01, (byte)0x00);
        spawnEntity((byte)0x02, 0x18, 0x1C, (byte)0x03, (byte)0x01, (byte)0x00);
        spawnEntity((byte)0x02, 0x02, 0x05, (byte)0x01, (byte)0x01, (byte)0x00);
        spawnEntity((byte)0x02, 0x17, 0x1D, (byte)0x01, (byte)0x01, (byte)0x00);
        spawnEntity((byte)0x01, 0x09, 0x1C, (byte)0x02, (byte)0x02, (byte)0x00);
        spawnEntity((byte)0x01, 0x13, 0x1F, (byte)0x02, (byte)0x02, (byte)0x00);
        spawnEntity((byte)0x01, 0x02, 0x04, (byte)0x03, (byte)0x01, (byte)0x01);
        spawnEntity((byte)0x01, 0x21, 0x04, (byte)0x02, (byte)0x01, (byte)0x01);
        spawnEntity((byte)0x01, 0x0F, 0x17, (byte)0x02, (byte)0x02, (byte)0x01);
        spawnEntity((byte)0x01, 0x19, 0x1A, (byte)0x02, (byte)0x02, (byte)0x01);
        spawnEntity((byte)0x05, 0x02, 0x04, (byte)0x03, (byte)0x01, (byte)0x01);
        spawnEntity((byte)0x05, 0x21, 0x12, (byte)0x02, (byte)0x01, (byte)0x01);
        spawnEntity((byte)0x05, 0x0F, 0x17, (byte)0x03, (byte)0x01, (byte)0x01);
        spawnEntity((byte)0x05, 0x19, 0x1A, (byte)0x02, (byte)0x01, (byte)0x01);
        spawnEntity((byte)0x01, 0x08, 0x18, (byte)0x03, (byte)0x01, (byte)0x02);
        spawnEntity((byte)0x01, 0x1B, 0x1F, (byte)0x02, (byte)0x02, (byte)0x02);
        // loadLevel moves these two type 3 entities again, because it sends every type 3 entity of
        // level 1 or 2 to a random respawn cell when that level loads.
        spawnEntity((byte)0x03, 0x0C, 0x07, (byte)0x03, (byte)0x02, (byte)0x02);
        spawnEntity((byte)0x03, 0x02, 0x1F, (byte)0x02, (byte)0x02, (byte)0x02);
        spawnEntity((byte)0x04, 0x02, 0x23, (byte)0x03, (byte)0x01, (byte)0x02);
        spawnEntity((byte)0x04, 0x1B, 0x05, (byte)0x02, (byte)0x01, (byte)0x02);
        spawnEntity((byte)0x01, 0x02, 0x04, (byte)0x03, (byte)0x01, (byte)0x03);
        spawnEntity((byte)0x01, 0x0C, 0x09, (byte)0x02, (byte)0x02, (byte)0x03);
        spawnEntity((byte)0x01, 0x17, 0x0D, (byte)0x03, (byte)0x01, (byte)0x03);
        spawnEntity((byte)0x01, 0x1F, 0x18, (byte)0x02, (byte)0x02, (byte)0x03);
        spawnEntity((byte)0x01, 0x0f, 0x22, (byte)0x03, (byte)0x01, (byte)0x03);
        spawnEntity((byte)0x01, 0x20, 0x23, (byte)0x02, (byte)0x02, (byte)0x03);
        spawnEntity((byte)0x01, 0x20, 0x06, (byte)0x02, (byte)0x02, (byte)0x03);
        spawnEntity((byte)0x01, 0x14, 0x07, (byte)0x03, (byte)0x01, (byte)0x03);
        spawnEntity((byte)0x01, 0x17, 0x1C, (byte)0x02, (byte)0x02, (byte)0x03);
    }

    /**
     * Converts the text to font 0 glyph bytes and stores it in the next of three slots, replacing
     * the oldest; drawFloatTexts then scrolls it upward and clears it.
     */
    private static void addFloatText(String text, int x, int y) {
        floatTexts[floatTextCursor] = FontRenderer.mapBytes((byte)0, text.getBytes());
        floatTextPos[floatTextCursor][0] = x;
        floatTextPos[floatTextCursor][1] = y;
        floatTextOffsets[floatTextCursor] = 0;
        // ++ updates the cursor before the assignment, so 0 becomes 1, 1 becomes 2, and 2 wraps to
        // 0.
        floatTextCursor = (floatTextCursor == 2) ? (byte)0 : ++floatTextCursor;
    }

    /**
     * Order matters: parseMap fills distanceMaps and mapTargets, buildDistanceMaps derives
     * tileDirBits from them, and currentCell uses the player position, which must already be
     * placed in the new level. Any exception ends loading silently and leaves the later steps
     * undone.
     */
    public final void loadLevel(byte level) {
        try {
            currentLevel = level;
            animPhase = 2;
            // Cells are 16 px, so a map 36 cells wide gives a mapPixelWidth of 576.
            mapPixelWidth = (CrankCanvas.mapWidth << 4);
            mapPixelHeight = (CrankCanvas.mapHeight << 4);
            // Level 2 reads the resource nodeMap2.dat; loadResource returns its bytes, or null.
            parseMap(loadResource(new StringBuffer().append("nodeMap").append(level).append(".dat").toString()));
            buildDistanceMaps();
            currentCell = (playerY >> 4) * CrankCanvas.mapWidth + (playerX >> 4);
            // Projectiles carry no level, so all of them are dropped on a level change.
            clearEffects();
            speedImageTimer = 0;
            SpriteAnimator.clearSprites();
            // Levels 0 and 3 give 1, level 1 gives 2 and level 2 gives 3.
            scoreMultiplier = (level == 2) ? (byte)0x03 : ((level == 1) ? (byte)0x02 : (byte)0x01);
            if (currentLevel == 2 || currentLevel == 1) {
                for (int i = 0; i < entities.length; i++)
                    if (entityState[i][0] == 0x03 && entityState[i][3] == currentLevel) {
                        // Pick an even index so it starts a {cellX, cellY} pair
                        int pick = Math.abs(random.nextInt() % respawnCells[currentLevel].length) >> 1 << 1;
                        // Each respawnCells row holds six values, so pick is 0, 2 or 4; a
                        // remainder of -5 gives 5 and then 4, which sends a level 1 entity to cell
                        // (6, 4). It restarts in mode 2 with direction -1, which updateEntities
                        // replaces at its next decision.
                        initEntity(i, (byte)0x03, respawnCells[currentLevel][pick], respawnCells[currentLevel][pick + 1], (byte)-1, (byte)0x02, currentLevel);
                    }
            }
        } catch (Exception e) {
            return;
        }
        return;
    }

    private static void setPlayerState(byte state) {
        // A request for state 0 becomes 1 from states 1 and 2 and is dropped otherwise. States 3
        // and 4 can only be left for 1. A real change resets stateTicks.
        boolean allowed = true;
        if (state == 0) {
            switch (playerState) {
                case 0x01:
                case 0x02:
                    state = 1;
                    break;
                default:
                    break;
            }
        }
        if (state == 0) {
            return;
        }
        // For example, a walk request (2) made while firing (4) is ignored until updateAnimState
        // returns the player to state 1.
        switch (playerState) {
            case 0x03:
            case 0x04:
                allowed = state == 1;
                break;
            default:
                break;
        }
        // Asking for the current state again keeps stateTicks running.
        if (allowed && state != playerState) {
            stateTicks = 0;
            playerState = state;
        }
    }

    /**
     * Runs one frame in a fixed order: end check, speed switch, player, entities, score,
     * projectiles, gauges, items and draw list. The entity and projectile steps read the player
     * position that movePlayer has just set. An exception ends the frame early, and frameCounter
     * is then not advanced.
     */
    public final void update() {
        try {
            // With both gauges empty, the canvas changes state with hasMedal false; when a type 3
            // entity reaches the player or is hit by a player shot, the same call is made with
            // hasMedal true.
            if (gauges[0] < 1 && gauges[1] < 1) {
                CrankCanvas.hasMedal = false;
                CrankCanvas.wipeEnabled = false;
                CrankMIDlet.canvas.setState(6, 56);
            }
            // speedShift turns on when gauges[0] runs out while gauges[1] remains, and turns off
            // once gauges[0] is refilled, for example by item type 0.
            if (speedShift == 0 && gauges[0] < 1 && gauges[1] > 0) {
                setSpeedShift((byte)1);
            } else if (speedShift == 1 && gauges[0] > 0 && gauges[1] > 0) {
                setSpeedShift((byte)0);
            }
            movePlayer();
            updateEntities();
            updateScore();
            updateEffects();
            updateGauges();
            updateItems();
            rebuildDrawList();
            frameCounter++;
        } catch (Exception e) {
            return;
        }
    }

    private void drawOverlay(Graphics g) {
        // World position minus the camera offset gives the screen position.
        drawPlayer(g, playerX - offsetX, playerY - offsetY);
    }

    /**
     * Errors from drawSprite are dropped, so a bad frame index skips the player for that frame.
     */
    private void drawPlayer(Graphics g, int x, int y) {
        try {
            // When playerAnim is -1, no player frame is drawn.
            if (playerAnim != -1) {
                drawSprite(g, 3, 0, 0, playerAnim, x, y, playerFrame);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a used slot when it is on the current level with a mode below 4, or when it is in mode
     * 4 with an odd timer, so a hit entity blinks; mode 5 is not drawn. Type 1 uses sheet 3, the
     * player's, with 16 added to its animation; types 2 and 3 use sheet 4, and the rest use sheet
     * 5.
     */
    private void drawEntity(Graphics g, int index) {
        SoundGameCanvas.resetClip(g);
        if (entityState[index][0] != 0)
            if (entityState[index][3] == currentLevel && entityState[index][2] < 4 || entityState[index][2] == 4 && (entities[index][6] & 1) == 1)
                if (SpriteAnimator.rectsIntersect(entities[index][0] - 12, entities[index][1] - 46, entities[index][0] + 12, entities[index][1], offsetX,
                        offsetY, offsetX + screenWidth, offsetY + screenHeight)) {
                    // The visibility box tested above reaches 12 px either side of the entity's
                    // point and 46 px above it.
                    if (entityState[index][0] == 1) {
                        drawSprite(g, 3, 0, entityState[index][4], entityState[index][5] + 16, entities[index][0] - offsetX, entities[index][1] - offsetY, entityState[index][6]);
                        return;
                    }
                    int spriteSheet = 5;
                    if (entityState[index][0] == 3 || entityState[index][0] == 2) {
                        spriteSheet = 4;
                    }
                    drawSprite(g, spriteSheet, 0, entityState[index][4], entityState[index][5], entities[index][0] - offsetX, entities[index][1] - offsetY, entityState[index][6]);
                }
    }

    /**
     * With sorted true, it draws in drawList order up to the -1 marker, so objects lower on the
     * map are drawn later and overlap those above them. Otherwise it draws all entities, then all
     * items, then the player, and each draw method applies its own filter.
     */
    public final void drawWorld(Graphics g, boolean sorted) {
        if (sorted) {
            for(int i = 0; i < drawList.length; ++i) {
                // rebuildDrawList ends the live part of the list with -1 in column 0; rows after
                // it are stale.
                if (drawList[i][0] == -1) {
                    return;
                }

                switch(drawList[i][0]) {
                    case 0:
                        drawEntity(g, drawList[i][1]);
                        break;
                    case 1:
                        drawItem(g, drawList[i][1]);
                        break;
                    case 2:
                        drawOverlay(g);
                }
            }

            return;
        } else {
            int i;
            for(i = 0; i < entities.length; ++i) {
                drawEntity(g, i);
            }

            for(i = 0; i < itemTable.length; ++i) {
                drawItem(g, i);
            }

            drawOverlay(g);
        }
    }

    // Every third frame, collect visible objects and sort them by y for drawing order
    private void rebuildDrawList() {
        // animPhase cycles 0, 1, 2 and the list is rebuilt only when it wraps, so between rebuilds
        // drawWorld uses y positions up to two frames old.
        animPhase = (byte) (animPhase + 1);
        if (animPhase > 2) {
            animPhase = 0;
            // Each row is {kind, index, y}: kind 0 is an entity, 1 an item and 2 the player. Items
            // sort by the top of their cell, cellY * 16, while entities and the player use their
            // pixel y.
            int count = 0;

            int i;
            for(i = 0; i < entities.length; i = i + 1) {
                if (entityState[i][3] == currentLevel && entityState[i][0] != 0) {
                    drawList[count][0] = 0;
                    drawList[count][1] = (short)i;
                    drawList[count][2] = (short)entities[i][1];
                    ++count;
                }
            }

            for(i = 0; i < itemTable.length; i = i + 1) {
                if (itemTable[i][0] == currentLevel) {
                    drawList[count][0] = 1;
                    drawList[count][1] = (short)i;
                    drawList[count][2] = (short)(itemTable[i][3] << 4);
                    ++count;
                }
            }

            // The player row goes last and a -1 row marks the end; count is the player's index, so
            // the sort covers every row except the marker.
            drawList[count][0] = 2;
            drawList[count][1] = -1;
            drawList[count][2] = (short)playerY;
            drawList[count + 1][0] = -1;
            sortDrawList(0, count);
        }
    }

    // Quicksort of drawList[low..high] by the y key in column 2
    private void sortDrawList(int low, int high) {
        // Hoare-style partition around the middle row's y. With y values 30, 10, 20, the pivot is
        // 10: left stops at 30 and right stops at 10, the two rows swap to give 10, 30, 20, the
        // indices cross, and only rows 1 to 2 are sorted again.
        int left = low;
        int right = high;
        int middle = (low + high) >> 1;
        short pivot = drawList[middle][2];

        while(true) {
            // This inner while acts as a crossing test: it runs once, recurses on both halves and
            // then returns.
            while(left > right) {
                if (low < right) {
                    sortDrawList(low, right);
                }

                if (left < high) {
                    sortDrawList(left, high);
                }

                return;
            }

            while(drawList[left][2] < pivot) {
                ++left;
            }

            while(pivot < drawList[right][2]) {
                --right;
            }

            // Rows equal to the pivot stop both scans and are swapped, which keeps the indices
            // moving. Rows are swapped by reference, so rows with equal y may change order between
            // rebuilds.
            if (left <= right) {
                short[] swap = drawList[left];
                drawList[left] = drawList[right];
                drawList[right] = swap;
                ++left;
                --right;
            }
        }
    }

    /**
     * Only draws, and moves nothing: each active projectile is drawn at its position shifted by
     * offsets chosen from its direction, using animation 6 + direction, followed by a 2 by 2 dot
     * in colour 0 at the dot offset.
     */
    public final void drawEffects(Graphics g) {
        SoundGameCanvas.resetClip(g);
        // Sprite x offset, sprite y offset, dot y offset; kept from one projectile to the next
        short[] offs = new short[3];
        for (int i = 0; i < 40; ++i) {
            if (effectActive[i]) {
                // Directions 2 and 3 set only the sprite y offset, so their x and dot offsets are
                // whatever the last up or down shot left, or 0 before any such shot.
                switch (effectInfo[i][1]) {
                    case 0:
                        offs[0] = 4;
                        offs[1] = -30;
                        offs[2] = -8;
                        break;
                    case 1:
                        offs[0] = 4;
                        offs[1] = -9;
                        offs[2] = 14;
                        break;
                    case 2:
                    case 3:
                        offs[1] = -37;
                        break;
                    default:
                        break;
                }
                // The visibility test uses the point 16 px above the projectile.
                if (SpriteAnimator.isPointInRect(effectPositions[i][0], effectPositions[i][1] - 16, offsetX, offsetY, offsetX + screenWidth, offsetY + screenHeight)) {
                    drawSprite(g, 6, 0, 3, 6 + effectInfo[i][1], effectPositions[i][0] - offsetX + offs[0], effectPositions[i][1] - offsetY + offs[1], 0);
                    SoundGameCanvas.resetClip(g);
                    g.setColor(0);
                    g.fillRect(effectPositions[i][0] - offsetX - 1 + offs[0], effectPositions[i][1] - offsetY - 1 + offs[2], 2, 2);
                }
            }
        }
    }

    /**
     * Draws only items of the current level whose respawn timer is -1, at the centre of their
     * cell. Cell (11, 11) gives world point (184, 184), which is tested against a box 24 px wide
     * and 34 px tall above it.
     */
    private void drawItem(Graphics g, int index) {
        int x = 0;
        int y = 0;
        // Types 7 to 11 appear only when slotUnlocked[0] to [4] is non-zero. findItemAt uses the same
        // gate, so hidden items cannot be collected.
        if (itemTable[index][1] != 7 || CrankCanvas.slotUnlocked[0] != 0) {
            if (itemTable[index][1] != 8 || CrankCanvas.slotUnlocked[1] != 0) {
                if (itemTable[index][1] != 9 || CrankCanvas.slotUnlocked[2] != 0) {
                    if (itemTable[index][1] != 10 || CrankCanvas.slotUnlocked[3] != 0) {
                        if (itemTable[index][1] != 11 || CrankCanvas.slotUnlocked[4] != 0) {
                            if (itemTable[index][0] == currentLevel) {
                                if (itemTable[index][4] == -1) {
                                    x = (itemTable[index][2] << 4) + 8;
                                    y = (itemTable[index][3] << 4) + 8;
                                    if (SpriteAnimator.rectsIntersect(x - 12, y - 34, x + 12, y, offsetX,
                                            offsetY, offsetX + screenWidth, offsetY + screenHeight)) {
                                        drawSprite(g, 6, 0, 3, itemTable[index][7], x - offsetX, y - offsetY, itemTable[index][5]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With asTime, value is read as seconds and printed as minutes:seconds with two-digit seconds.
     * 125 gives 2 and a colon, then 0 because 5 is below 10, then 5, so it reads 2:05.
     */
    public static final void drawNumber(Graphics g, int value, boolean asTime, byte font, int x, int y, byte alignment) {
        SoundGameCanvas.resetClip(g);
        String prefix = "";
        if (asTime) {
            prefix = new StringBuffer().append("").append(value / 60).append(":").append(value % 60 < 10 ? "0" : "").toString();
            value %= 60;
        }
        byte[] text = FontRenderer.mapBytes(font, new StringBuffer().append(prefix).append(value).toString().getBytes());
        FontRenderer.drawTextLine(g, font, 0, text, x, y, alignment);
    }

    /**
     * Left-pads the score with zeros to eight characters, so 1234 shows as 00001234, and draws it
     * in font 0 at x = screenWidth - 5 on the top row.
     */
    public static void drawScore(Graphics graphics) {
        String digits = new StringBuffer().append("").append(score).toString();
        StringBuffer padded = new StringBuffer(digits);
        while (padded.length() < 8) {
            padded.insert(0, '0');
        }
        FontRenderer.drawTextLine(graphics, (byte)0, 0, FontRenderer.mapBytes((byte)0, padded.toString().getBytes()), screenWidth - 5, 0, (byte)2);
    }

    /**
     * Clears a 24 px strip at the top, then draws the speed-mode border, the two gauge bars at
     * half their value and a status icon. Call it once per frame, since flashFrames, barFrames,
     * alertTimer and lastHealth all advance here.
     */
    public final void drawStatusBar(Graphics g) {
        SoundGameCanvas.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, 24);
        if (speedShift == 1) {
            boolean hideBorder = false;
            // In speed mode the 4 px border is hidden in frames 4 to 7 of every 8; in frames 0 to
            // 3 its colour follows the low two bits of frameCounter.
            if ((frameCounter & 4) == 4) {
                hideBorder = true;
            } else if ((frameCounter & 3) == 3) {
                g.setColor(13373713);
            } else if ((frameCounter & 2) == 2) {
                g.setColor(10031377);
            } else {
                g.setColor(16716049);
            }
            if (!hideBorder) {
                g.fillRect(0, 24, 4, screenHeight - 24);
                g.fillRect(screenWidth - 4, 24, 4, screenHeight - 24);
                g.fillRect(4, 24, screenWidth - 8, 4);
                g.fillRect(4, screenHeight - 4, screenWidth - 8, 4);
            }
        }
        // The normal palette is used unless gauges[0] is under 40 or alertTimer is positive. In
        // that case every third call shows the low palette: flashFrames goes 0, 1, 2 on normal
        // frames, and the third call resets it. Each low frame also takes one off alertTimer.
        if (gauges[0] >= 40 && alertTimer <= 0 || flashFrames <= 1) {
            CrankCanvas.drawPanel(g, energyBarPaletteHigh, 30, 5, gauges[0] >> 1);
            ++flashFrames;
        } else {
            CrankCanvas.drawPanel(g, energyBarPaletteLow, 30, 5, gauges[0] >> 1);
            flashFrames = 0;
            --alertTimer;
        }
        // The same one-in-three flash applies to gauges[1] under 40, counted by barFrames.
        if (gauges[1] < 40 && barFrames > 1) {
            CrankCanvas.drawPanel(g, healthBarPaletteAlt, 30, 13, gauges[1] >> 1);
            barFrames = 0;
        } else {
            CrankCanvas.drawPanel(g, healthBarPaletteNormal, 30, 13, gauges[1] >> 1);
            ++barFrames;
        }
        int icon;
        // Icon 2 is shown when gauges[1] rose since the last call or speed mode is on, icon 0 when
        // it is empty, and icon 1 otherwise.
        if (lastHealth >= gauges[1] && speedShift != 1) {
            if (lastHealth < 1) {
                icon = 0;
            } else {
                icon = 1;
            }
        } else {
            icon = 2;
        }
        drawSpriteAnimated(g, 6, 0, 3, icon, 15, 15);
        lastHealth = gauges[1];
    }

    /**
     * Each call draws a text and lifts it 2 px, so the text appears at offsets 0, -2, -4, -6 and
     * -8 and is cleared after the fifth draw.
     */
    public static void drawFloatTexts(Graphics g) {
        for(int i = 0; i < floatTexts.length; ++i) {
            if (floatTexts[i] != null) {
                FontRenderer.drawTextLine(g, (byte)0, 0, floatTexts[i], floatTextPos[i][0], floatTextPos[i][1] + floatTextOffsets[i], (byte)1);
                floatTextOffsets[i] -= 2;
                if (floatTextOffsets[i] < -8) {
                    floatTexts[i] = null;
                }
            }
        }
    }

    /**
     * Called by movePlayer when an animation reaches its last frame; states 3 and 4 both end in 1,
     * and other states are left alone.
     */
    private final void updateAnimState() {
        switch (playerState) {
            case 0x03:
                setPlayerState((byte)1);
                break;
            case 0x04:
                setPlayerState((byte)1);
            default:
                break;
        }
    }

    /**
     * Per frame, it picks the animation for playerState, steps the player when walking, switches
     * level at map edges, collects an item in the player's cell, moves the camera and advances the
     * animation.
     */
    private final void movePlayer() {
        loopAnim = true;
        // stunned and loopAnim are reset on every update. Only state 3 sets stunned, which makes
        // handleKey ignore movement and fire.
        stunned = false;
        switch (playerState) {
            case 0x00:
            case 0x01:
                // Idle uses animation base 0; setActiveFrame adds the facing, so bases 0, 4, 8 and
                // 12 each cover four directions.
                setActiveFrame((byte) 0);
                break;
            case 0x02:
                setActiveFrame((byte) 4);
                if (!stunned) {
                    if (playerDirection == 2) {
                        if (!CrankCanvas.isBlocked(playerX - 8, playerY, false)) {
                            // A step is 8 px, or 16 when speedShift is 1; the blocking check is
                            // made 8 px ahead.
                            playerX -= 8 << speedShift;
                        }
                    } else if (playerDirection == 3) {
                        if (!CrankCanvas.isBlocked(playerX + 8, playerY, false)) {
                            playerX += 8 << speedShift;
                        }
                    } else if (playerDirection == 0) {
                        if (!CrankCanvas.isBlocked(playerX, playerY - 8, false)) {
                            playerY -= 8 << speedShift;
                        }
                    } else if (playerDirection == 1 && !CrankCanvas.isBlocked(playerX, playerY + 8, false)) {
                        playerY += 8 << speedShift;
                    }
                }
                break;
            case 0x03:
                setActiveFrame((byte) 12);
                stunned = true;
                loopAnim = false;
                break;
            case 0x04:
                setActiveFrame((byte) 8);
                break;
            default:
                break;
        }
        // Leaving the map edge switches to the neighbouring level
        if (playerX < 16) {
            // Level links: level 0 west leads to 2, 3 west to 0, 0 east to 3, 2 east to 0, 1 south
            // to 0 and 0 north to 1. The new coordinate is written before loadMap, and only the
            // first edge in this chain is handled per frame.
            switch (currentLevel) {
                case 0x00:
                    playerX = 560;
                    CrankMIDlet.canvas.loadMap(2);
                    break;
                case 0x03:
                    playerX = 560;
                    CrankMIDlet.canvas.loadMap(0);
                    break;
                default:
                    break;
            }
        } else if (playerX > mapPixelWidth - 16) {
            switch (currentLevel) {
                case 0x00:
                    playerX = 16;
                    CrankMIDlet.canvas.loadMap(3);
                    break;
                case 0x02:
                    playerX = 16;
                    CrankMIDlet.canvas.loadMap(0);
                    break;
                default:
                    break;
            }
        } else if (playerY > mapPixelHeight - 16) {
            switch (currentLevel) {
                case 0x01:
                    playerY = 64;
                    CrankMIDlet.canvas.loadMap(0);
                    break;
                default:
                    break;
            }
        } else if (playerY < 64) {
            switch (currentLevel) {
                case 0x00:
                    playerY = 592;
                    CrankMIDlet.canvas.loadMap(1);
                    break;
                default:
                    break;
            }
        }

        // With mapWidth 36, a player at (184, 120) is in row 7, column 11, so currentCell is 263.
        currentCell = (playerY >> 4) * CrankCanvas.mapWidth + (playerX >> 4);
        int item;
        // A pick-up restarts the item's respawn timer and scores its points. It then either
        // refills gauges[0] (type 0) or starts healing gauges[1] and stuns the player.
        if ((item = findItemAt(playerX >> 4, playerY >> 4)) != -1) {
            byte stun = 1;
            int points = -1;
            // The timer is itemCosts * bonusMultiplier * 10, for example 20 * 1 * 10 = 200 frames;
            // updateItems counts it down, and the item returns once it reaches -1.
            itemTable[item][4] = (short)(itemCosts[itemTable[item][1]] * bonusMultiplier * 10);
            switch (itemTable[item][1]) {
                case 0x00: {
                    // Type 0 is the only pick-up that does not stun; it adds 70 to gauges[0] and
                    // forces five low-palette frames on the upper bar through alertTimer.
                    points = 50;
                    stun = 0;
                    alertTimer = 5;
                    adjustHealth((byte)70);
                    break;
                }
                // Types 1, 2 and 4 to 11 set a heal target their point value above the current
                // gauges[1]. A type with no case, such as 3, gives no points but still stuns.
                case 0x01:
                    points = 30;
                    setHealTarget((byte)30);
                    break;
                case 0x02: {
                    points = 60;
                    setHealTarget((byte)60);
                    break;
                }
                case 0x04: {
                    points = 20;
                    setHealTarget((byte)20);
                    break;
                }
                case 0x05: {
                    points = 40;
                    setHealTarget((byte)40);
                    break;
                }
                case 0x06: {
                    points = 50;
                    setHealTarget((byte)50);
                    break;
                }
                case 0x07: {
                    points = 80;
                    setHealTarget((byte)80);
                    break;
                }
                case 0x08: {
                    points = 20;
                    setHealTarget((byte)20);
                    break;
                }
                case 0x09: {
                    points = 100;
                    setHealTarget((byte)100);
                    break;
                }
                case 0x0a: {
                    points = 45;
                    setHealTarget((byte)45);
                    break;
                }
                case 0x0b: {
                    points = 25;
                    setHealTarget((byte)25);
                }
            }
            if (points != -1) {
                addScore(points);
                // The amount shown repeats addScore's formula, points * scoreMultiplier *
                // bonusMultiplier.
                addFloatText(new StringBuffer().append("+").append(points * scoreMultiplier * bonusMultiplier).toString(), playerX - offsetX, playerY - offsetY);
            }
            if (stun != 0) {
                // setPlayerState refuses state 3 while the player is firing (state 4), but the
                // stun animation and the stunned flag are applied regardless.
                setPlayerState((byte)0x03);
                setActiveFrame((byte) 0x0c);
                stunned = true;
            }
        }
        // The camera is updated after every position change of this frame, including level
        // switches.
        CrankMIDlet.canvas.updateCamera(playerX, playerY);
        ++playerFrameTicks;
        try {
            // A frame lasts its frameDurations entry, halved by speedShift. The entry is found at
            // sumSpriteParts(0, playerAnim, false) + playerFrame, and frameHeaders[0][playerAnim *
            // 2] is the frame count that ends the animation.
            if (playerAnim > -1 && playerFrame > -1
                    && playerFrameTicks >= frameDurations[0][sumSpriteParts(0, playerAnim, false) + playerFrame] >> speedShift) {
                ++playerFrame;
                playerFrameTicks = 0;
                if (playerFrame >= frameHeaders[0][playerAnim * 2 + 0]) {
                    // With loopAnim false (state 3) the last frame is held; otherwise the animation
                    // loops. In both cases updateAnimState then returns states 3 and 4 to 1.
                    playerFrame = loopAnim ? (byte)0 : (byte)(frameHeaders[0][playerAnim * 2 + 0] - 1);
                    updateAnimState();
                }
            }
        } catch (Exception e) {
        }

        // Counts frames in the current state; setPlayerState zeroes it on a real change.
        ++stateTicks;
    }

    /**
     * For each slot, it counts down the shot cooldown. For entities on the current level, it then
     * moves them between cell centres or runs their mode at a centre, and advances their
     * animation. An exception skips only that entity for the frame.
     */
    private void updateEntities() {
        for(int i = 0; i < entities.length; ++i) {
            try {
                // The cooldown falls on every slot, including free ones and those on other levels.
                if (entityState[i][8] > 0) {
                    --entityState[i][8];
                }

                if (entityState[i][0] != 0 && entityState[i][3] == currentLevel) {
                    if (entities[i][3] > 0) {
                        --entities[i][3];
                    }

                    // Entities only pick a new direction when centred on a cell
                    boolean offCentre = !((entities[i][0] & 15) == 8 && (entities[i][1] & 15) == 8);
                    // Steps are 4 px and positions start at cell centres (16 * cell + 8), so four
                    // moves reach the next centre. Modes 3 to 5 always run their case, even off
                    // centre.
                    if (offCentre && entityState[i][2] <= 2) {
                        moveEntity(i);
                    } else {
                        switch (entityState[i][2]) {
                            case 0x01: {
                                // Mode 1: types 1 and 3 switch to chasing when the player is on a
                                // free straight or L-shaped line. Every other type, or a type that
                                // cannot see the player, wanders, except type 2, which stands
                                // still in this mode.
                                if (entityState[i][0] != 1 && entityState[i][0] != 3
                                        || findPathDir(i, false) == -1 && chooseDirection(entities[i][0], entities[i][1], playerX, playerY) == -1) {
                                    if (entityState[i][0] != 2) {
                                        // With a target other than its own cell, the entity takes
                                        // one distance-map step toward it. aheadCell is two cells
                                        // on, or one for type 3; if it is the player's cell, types
                                        // other than 4 and 5 wait 4 frames instead of stepping.
                                        if (entities[i][2] != entities[i][4] && entities[i][4] != -1) {
                                            entityState[i][1] = nextStep(entities[i][2], entities[i][4]);
                                            int nextCell = neighborCell(entities[i][2], entityState[i][1]);
                                            int aheadCell = nextCell;
                                            if (entityState[i][0] != 3) {
                                                aheadCell = neighborCell(nextCell, entityState[i][1]);
                                            }

                                            if (entityState[i][0] != 5 && entityState[i][0] != 4 && checkTarget(i, aheadCell) != -1) {
                                                entities[i][3] = 4;
                                                break;
                                            }

                                            // The logical cell changes at once; moveEntity then
                                            // carries the pixel position across over the next
                                            // frames.
                                            entities[i][2] = nextCell;
                                            moveEntity(i);
                                            break;
                                        }

                                        // Pick a new wander target in a quadrant chosen from position and heading
                                        int rightHalf = entities[i][0] > mapPixelWidth >> 1 ? 1 : 0;
                                        int lowerHalf = entities[i][1] > mapPixelHeight >> 1 ? 1 : 0;
                                        // Heading up in the lower half targets the upper half;
                                        // otherwise it targets the other left-right half, and the
                                        // other headings work the same way. For example, heading
                                        // left (2) in the right half picks the left half and keeps
                                        // the vertical half.
                                        int pickRight = rightHalf;
                                        int pickLower = lowerHalf;
                                        switch (entityState[i][1]) {
                                            case 0x00:
                                                if (lowerHalf == 1) {
                                                    pickLower = 0;
                                                    break;
                                                }
                                                pickRight = rightHalf > 0 ? 0 : 1;
                                                break;
                                            case 0x01:
                                                if (lowerHalf == 0) {
                                                    pickLower = 1;
                                                    break;
                                                }
                                                pickRight = rightHalf > 0 ? 0 : 1;
                                                break;
                                            case 0x02:
                                                if (rightHalf == 1) {
                                                    pickRight = 0;
                                                    break;
                                                }
                                                pickLower = lowerHalf > 0 ? 0 : 1;
                                                break;
                                            case 0x03:
                                                if (rightHalf == 0) {
                                                    pickRight = 1;
                                                    break;
                                                }
                                                pickLower = lowerHalf > 0 ? 0 : 1;
                                                break;
                                            default:
                                                break;
                                        }

                                        // Up to ten random cells are tried in the chosen quadrant.
                                        // With mapWidth 36, cellX is 0 to 17, and the right half
                                        // mirrors it to 35 - cellX, that is 18 to 35. A cell whose
                                        // map 0 distance is 255 is rejected.
                                        for (int tries = 0; tries < 10; ++tries) {
                                            int cellX = Math.abs(random.nextInt()) % (CrankCanvas.mapWidth >> 1);
                                            int targetX = pickRight > 0 ? CrankCanvas.mapWidth - 1 - cellX : cellX;
                                            int cellY = Math.abs(random.nextInt()) % (CrankCanvas.mapHeight >> 1);
                                            int targetY = pickLower > 0 ? CrankCanvas.mapHeight - 1 - cellY : cellY;
                                            entities[i][4] = targetY * CrankCanvas.mapWidth + targetX;
                                            if ((distanceMaps[0][entities[i][4]] & 255) != 255) {
                                                break;
                                            }
                                        }

                                        // If all ten tries fail, the last target is kept and the
                                        // entity waits 4 frames.
                                        if ((distanceMaps[0][entities[i][4]] & 255) == 255) {
                                            entities[i][3] = 4;
                                        }
                                    }
                                    break;
                                }
                                // Entering mode 2 clears the counter of decisions made without a
                                // direct line.
                                entities[i][5] = 0;
                                entityState[i][2] = 2;
                                break;
                            }
                            case 0x02: {
                                int distance = 0;
                                // Chasers other than type 2 give up after more than 10 consecutive
                                // decisions that had to use the distance map, and return to mode
                                // 1.
                                if (entityState[i][0] != 2 && entities[i][5] > 10) {
                                    entityState[i][2] = 1;
                                    break;
                                }

                                // Preference order is a straight line to the player, then an
                                // L-shaped path, then a distance-map step toward the player's
                                // cell. distance is counted in whole cells along the straight
                                // line, so positions 40 and 150 px apart give 6.
                                entityState[i][1] = findPathDir(i, false);
                                boolean inSight = entityState[i][1] != -1;
                                if (inSight) {
                                    int from;
                                    int to;
                                    if (entityState[i][1] != 0 && entityState[i][1] != 1) {
                                        from = entities[i][0];
                                        to = playerX;
                                    } else {
                                        from = entities[i][1];
                                        to = playerY;
                                    }
                                    distance = Math.abs(from - to) / 16;
                                }

                                if (entityState[i][1] == -1) {
                                    entityState[i][1] = chooseDirection(entities[i][0], entities[i][1], playerX, playerY);
                                } else {
                                    entities[i][5] = 0;
                                }
                                if (entityState[i][1] == -1) {
                                    entityState[i][1] = nextStep(entities[i][2], currentCell);
                                    entities[i][5]++;
                                } else {
                                    entities[i][5] = 0;
                                }
                                int nextCell = neighborCell(entities[i][2], entityState[i][1]);
                                int aheadCell = nextCell;
                                if (entityState[i][0] != 3) {
                                    aheadCell = neighborCell(nextCell, entityState[i][1]);
                                }
                                // If the player holds the next or the ahead cell, the entity waits
                                // 4 frames, and a type 3 entity there also ends play through the
                                // canvas with hasMedal true. Otherwise it moves once its wait
                                // timer has run out.
                                if (checkTarget(i, aheadCell) == -1 && checkTarget(i, nextCell) == -1) {
                                    if (entities[i][3] < 1) {
                                        entities[i][2] = nextCell;
                                        moveEntity(i);
                                    }
                                } else {
                                    if (entityState[i][0] == 3) {
                                        CrankCanvas.hasMedal = true;
                                        CrankCanvas.wipeEnabled = false;
                                        CrankMIDlet.canvas.setState(6, 56);
                                    }
                                    entities[i][3] = 4;
                                }
                                findPathDir(i, false);
                                // A shot needs a straight line and an empty cooldown: types 1 and
                                // 2 fire from under 7 cells, type 3 from under 4 cells, and other
                                // types never fire. The shot uses the facing just chosen and the
                                // type as its owner, so it can hit only the player.
                                byte shotType;
                                if (entityState[i][0] == 1) {
                                    if (!inSight || distance >= 7 || entityState[i][8] != 0) {
                                        break;
                                    }
                                    shotType = 1;
                                } else if (entityState[i][0] == 2) {
                                    if (!inSight || distance >= 7 || entityState[i][8] != 0) {
                                        break;
                                    }
                                    shotType = 2;
                                } else {
                                    if (entityState[i][0] != 3 || !inSight || distance >= 4 || entityState[i][8] != 0) {
                                        break;
                                    }
                                    shotType = 3;
                                }
                                entityState[i][2] = 3;
                                spawnEffect(entities[i][0], entities[i][1], entityState[i][1], shotType);
                                break;
                            }
                            // Mode 3 lasts one decision: it returns to chasing and sets the
                            // cooldown to 14, 17 or 25 frames for types 1, 2 and 3.
                            case 0x03: {
                                entityState[i][2] = 2;
                                if (entityState[i][0] == 1) {
                                    entityState[i][8] = 14;
                                } else if (entityState[i][0] == 2) {
                                    entityState[i][8] = 17;
                                } else if (entityState[i][0] == 3) {
                                    entityState[i][8] = 25;
                                }
                                break;
                            }
                            // A hit entity counts up once per frame. After six frames, during
                            // which drawEntity blinks it on odd counts, it enters mode 5 with 250
                            // frames to wait.
                            case 0x04: {
                                entities[i][6]++;
                                if (entities[i][6] > 5) {
                                    entityState[i][2] = 5;
                                    entities[i][6] = 250;
                                }
                                break;
                            }
                            // On expiry the entity respawns at a random even-indexed pair of the
                            // level's respawnCells. It keeps its facing unless the pick sets one:
                            // on level 0, pick 0 faces right and pick 2 faces left; on levels 1, 2
                            // and 3, pick 0 faces up, left and right respectively.
                            case 0x05: {
                                entities[i][6]--;
                                if (entities[i][6] < 1) {
                                    int pick = Math.abs(random.nextInt() % respawnCells[currentLevel].length) >> 1 << 1;
                                    byte direction = entityState[i][1];
                                    if (currentLevel == 0) {
                                        if (pick != 0) {
                                            if (pick == 1) {
                                                direction = 1;
                                            } else if (pick == 2) {
                                                direction = 2;
                                            }
                                        } else {
                                            direction = 3;
                                        }
                                    } else if (currentLevel == 2) {
                                        if (pick == 0) {
                                            direction = 2;
                                        }
                                    } else if (currentLevel == 1) {
                                        if (pick == 0) {
                                            direction = 0;
                                        }
                                    } else if (currentLevel == 3 && pick == 0) {
                                        direction = 3;
                                    }
                                    // Type 2 always returns in mode 2; other types get mode 1 or 2
                                    // at random.
                                    if (entityState[i][0] != 2) {
                                        initEntity(i, entityState[i][0], respawnCells[currentLevel][pick], respawnCells[currentLevel][pick + 1], direction,
                                                Math.abs(random.nextInt() % 2) == 1 ? (byte) 1 : (byte) 2, currentLevel);
                                        break;
                                    }
                                    initEntity(i, entityState[i][0], respawnCells[currentLevel][pick], respawnCells[currentLevel][pick + 1], direction, (byte) 2, currentLevel);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Animation base: types 4 and 5 always use 0. Other types use 8 right after
                    // firing; 0 in mode 4 or 0, while the wait timer runs, or for type 2
                    // wandering; and 4 when walking. setEntityFrame adds the facing.
                    if (entityState[i][0] != 4 && entityState[i][0] != 5) {
                        if (entityState[i][2] == 3) {
                            setEntityFrame(i, (byte) 8);
                        } else if (entityState[i][2] == 4 || entityState[i][2] == 0 || entities[i][3] > 0) {
                            setEntityFrame(i, (byte) 0);
                        } else if (entityState[i][0] == 2 && entityState[i][2] == 1) {
                            setEntityFrame(i, (byte) 0);
                        } else {
                            setEntityFrame(i, (byte) 4);
                        }
                    } else {
                        setEntityFrame(i, (byte) 0);
                    }

                    ++entityState[i][7];
                    // Entity frame durations are doubled by speedShift while the player's are
                    // halved, so in speed mode entities animate at half speed and the player at
                    // double speed.
                    if (entityState[i][7] >= frameDurations[entityState[i][4]][sumSpriteParts(entityState[i][4], entityState[i][5], false) + entityState[i][6]] << speedShift) {
                        ++entityState[i][6];
                        entityState[i][7] = 0;
                    }

                    // frameHeaders at anim * 2 holds the frame count, and the frame wraps to 0
                    // past it.
                    if (entityState[i][6] >= frameHeaders[entityState[i][4]][entityState[i][5] * 2 + 0]) {
                        entityState[i][6] = 0;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hits are tested before moving, so a new shot is first checked where it spawned; each active
     * shot then moves 10 px per frame in its direction.
     */
    private void updateEffects() {
        checkEffectHits();

        for(int i = 0; i < 40; ++i) {
            if (effectActive[i]) {
                switch(effectInfo[i][1]) {
                    case 0:
                        effectPositions[i][1] = effectPositions[i][1] - 10;
                        break;
                    case 1:
                        effectPositions[i][1] = effectPositions[i][1] + 10;
                        break;
                    case 2:
                        effectPositions[i][0] = effectPositions[i][0] - 10;
                        break;
                    case 3:
                        effectPositions[i][0] = effectPositions[i][0] + 10;
                }
            }
        }
    }

    /**
     * Every tenth frame it adds 7, 5, 3 or 1 times scoreMultiplier, for gauges[1] above 75, above
     * 50, above 25 or lower; at 80 on level 2 that is 21. bonusMultiplier does not apply here.
     */
    private static void updateScore() {
        byte points = 1;
        if (frameCounter % 10 == 0) {
            if (gauges[1] > 75) {
                points = 7;
                score = score + (points * (scoreMultiplier));
            } else if (gauges[1] > 50) {
                points = 5;
                score = score + (points * (scoreMultiplier));
            } else if (gauges[1] > 25) {
                points = 3;
                score = score + (points * (scoreMultiplier));
            } else {
                score = score + (points * (scoreMultiplier));
            }
        }
    }

    /**
     * Respawn timers count down for every item on any level, but frames advance only for present
     * items of the current level that are on screen.
     */
    private void updateItems() {
        for(int i = 0; i < itemTable.length; ++i) {
            if (itemTable[i][4] != -1) {
                --itemTable[i][4];
            }

            if (itemTable[i][0] == currentLevel && itemTable[i][4] == -1) {
                int x = (itemTable[i][2] << 4) + 8;
                int y = (itemTable[i][3] << 4) + 8;
                if (SpriteAnimator.rectsIntersect(x - 12, y - 34, x + 12, y, offsetX,
                        offsetY, offsetX + screenWidth, offsetY + screenHeight)) {
                    ++itemTable[i][6];

                    if (itemTable[i][6] >= frameDurations[3][sumSpriteParts(3, itemTable[i][7], false) + itemTable[i][5]]) {
                        ++itemTable[i][5];
                        itemTable[i][6] = 0;
                    }

                    if (itemTable[i][5] >= frameHeaders[3][itemTable[i][7] * 2 + 0]) {
                        itemTable[i][5] = 0;
                    }
                }
            }
        }

    }

    /**
     * Negative points subtract on the same scale, and with bonusMultiplier 0 nothing changes.
     */
    private static void addScore(int points) {
        score = score + points * bonusMultiplier * scoreMultiplier;
    }

    /**
     * Drains gauges[1] by frame counters unless healing, and clamps it to 0 to 100. It also takes
     * 1 from gauges[0] on every frame that gauges[1] sits at 0.
     */
    private void updateGauges() {
        switch (playerState) {
            case 0x00:
            case 0x01:
                idleTicks = (byte) (idleTicks + 1);
                break;

            case 0x02:
            case 0x04:
                activeTicks = (byte) (activeTicks + 1);
                break;
        }
        if (!healing) {
            // Idle frames drain 1 point every 2 frames, or every frame when speedShift is 1 (1 >>
            // 1 is 0). Active frames drain 1 point every 6 frames, or every 3 in speed mode (5 >>
            // 1 is 2). At most one counter drains per frame, and state 3 counts nothing.
            if (idleTicks > 1 >> speedShift) {
                gauges[1] = (byte) (gauges[1] - 1);
                idleTicks = 0;
            } else if (activeTicks > 5 >> speedShift) {
                gauges[1] = (byte) (gauges[1] - 1);
                activeTicks = 0;
            }
        } else if (gauges[1] < gauges[2]) {
            // Healing adds 2 per frame and can pass gauges[2] by 1 on the last step, since only
            // the cap of 100 below limits it. Healing stops on the frame after the target is met.
            gauges[1] = (byte) (gauges[1] + 2);
        } else {
            healing = false;
        }

        if (gauges[1] > 100) {
            gauges[1] = 100;
        }

        if (gauges[1] < 0) {
            gauges[1] = 0;
        }

        if (gauges[1] == 0) {
            adjustHealth((byte)-1);
        }
    }

    /**
     * A new heal replaces any pending target rather than adding to it. At a gauges[1] of 50, a +30
     * item sets the target to 80, which is reached in 15 frames at 2 per frame.
     */
    private static void setHealTarget(byte amount) {
        int target = gauges[1] + amount;
        if (target > 100) {
            target = 100;
        }
        gauges[2] = (byte) target;
        healing = true;
    }

    /**
     * The remainder lies in -3 to 3, so abs gives a direction from 0 to 3.
     */
    private static byte randomDirection() {
        return (byte)Math.abs(random.nextInt() % 4);
    }


    /**
     * Moves 4 px in the facing if that point is free; otherwise it picks a random facing and stays
     * put this frame. A facing outside 0 to 3, such as -1, does nothing.
     */
    private void moveEntity(int index) {
        switch (entityState[index][1]) {
            case 0:
                if (!CrankCanvas.isBlocked(entities[index][0], entities[index][1] - 4, false)) {
                    entities[index][1] -= 4;
                    return;
                }
                entityState[index][1] = randomDirection();
                return;
            case 1:
                if (!CrankCanvas.isBlocked(entities[index][0], entities[index][1] + 4, false)) {
                    entities[index][1] += 4;
                    return;
                }
                entityState[index][1] = randomDirection();
                return;
            case 2:
                if (!CrankCanvas.isBlocked(entities[index][0] - 4, entities[index][1], false)) {
                    entities[index][0] -= 4;
                    return;
                }
                entityState[index][1] = randomDirection();
                return;
            case 3:
                if (!CrankCanvas.isBlocked(entities[index][0] + 4, entities[index][1], false)) {
                    entities[index][0] += 4;
                    return;
                }
                entityState[index][1] = randomDirection();
                return;
            default:
                return;
        }
    }

    /**
     * Fills the first free slot and returns its index, or -1 when all 60 are in use; callers here
     * ignore the result.
     */
    private int spawnEntity(byte type, int cellX, int cellY, byte direction, byte mode, byte level) {
        for(int i = 0; i < entities.length; ++i) {
            if (entityState[i][0] == 0) {
                initEntity(i, type, cellX, cellY, direction, mode, level);
                return i;
            }
        }

        return -1;
    }

    /**
     * Cell (2, 4) becomes pixel (40, 72), the cell centre, which keeps the 4 px steps aligned with
     * centres. The target is cleared to -1, and the sprite set follows the type: 0 for type 1, 1
     * for types 2 and 3, and 2 for types 4 and 5.
     */
    private static void initEntity(int index, byte type, int cellX, int cellY, byte direction, byte mode, byte level) {
        entities[index][0] = (cellX << 4) + 8;
        entities[index][1] = (cellY << 4) + 8;
        entities[index][2] = cellY * CrankCanvas.mapWidth + cellX;
        entities[index][4] = -1;
        entityState[index][1] = direction;
        entityState[index][0] = type;
        entityState[index][3] = level;
        entityState[index][6] = 0;
        entityState[index][7] = 0;
        entityState[index][2] = mode;
        entities[index][6] = 0;
        if (entityState[index][0] == 1) {
            entityState[index][4] = 0;
        } else if (entityState[index][0] == 2) {
            entityState[index][4] = 1;
        } else if (entityState[index][0] == 3) {
            entityState[index][4] = 1;
        } else if (entityState[index][0] == 4 || entityState[index][0] == 5) {
            entityState[index][4] = 2;
        }

        // The starting animation is base 0 plus the facing, matching setEntityFrame.
        entityState[index][5] = entityState[index][1];
    }

    /**
     * Places the shot 16 px ahead when facing up, left or right; when facing down it starts at the
     * shooter's point. The slot is overwritten whether or not it is still active.
     */
    private static void spawnEffect(int x, int y, byte direction, byte owner) {
        int offsetYShot = 0;
        int offsetXShot = 0;
        if (direction == 0) {
            offsetYShot = -16;
        } else if (direction == 2) {
            offsetXShot = -16;
        } else if (direction == 3) {
            offsetXShot = 16;
        }

        effectActive[effectIndex] = true;
        effectPositions[effectIndex][0] = x + offsetXShot;
        effectPositions[effectIndex][1] = y + offsetYShot;
        effectInfo[effectIndex][0] = owner;
        effectInfo[effectIndex][1] = direction;
        effectIndex = effectIndex == 39 ? (byte) 0 : ++effectIndex;
    }

    /**
     * There is no bounds or row-wrap check, so stepping left from the first cell of a row lands on
     * the last cell of the row above. Directions outside 0 to 3 give -1.
     */
    private static int neighborCell(int cell, int direction) {
        switch (direction) {
            case 0:
                cell -= CrankCanvas.mapWidth;
                return cell;
            case 1:
                cell += CrankCanvas.mapWidth;
                return cell;
            case 2:
                --cell;
                return cell;
            case 3:
                ++cell;
                return cell;
            default:
                return -1;
        }
    }

    /**
     * Applies the same unlock gate as drawItem plus the present-on-this-level test, and returns
     * the first item at the cell, or -1.
     */
    private static int findItemAt(int cellX, int cellY) {
        for(int i = 0; i < itemTable.length; ++i) {
            if ((itemTable[i][1] != 7 || CrankCanvas.slotUnlocked[0] != 0) && (itemTable[i][1] != 8 || CrankCanvas.slotUnlocked[1] != 0) && (itemTable[i][1] != 9 || CrankCanvas.slotUnlocked[2] != 0) && (itemTable[i][1] != 10 || CrankCanvas.slotUnlocked[3] != 0) && (itemTable[i][1] != 11 || CrankCanvas.slotUnlocked[4] != 0) && itemTable[i][0] == currentLevel && itemTable[i][4] == -1 && itemTable[i][2] == cellX && itemTable[i][3] == cellY) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the straight-line direction from the entity to the player's cell, or -1 when they
     * share neither column nor row or a tile between them is blocked.
     */
    private byte findPathDir(int index, boolean strict) {
        return scanPath(entities[index][0], entities[index][1], playerX, playerY, strict);
    }

    // Direction along a free straight row or column from (fromX, fromY) to the target's cell centre, or -1
    private static byte scanPath(int fromX, int fromY, int toX, int toY, boolean strict) {
        // Clearing the sign bit turns a negative coordinate into a large positive one. The target
        // is then snapped to its cell centre, so 189 becomes 189 + 8 - 13 = 184.
        int mask = Integer.MAX_VALUE;
        toX &= mask;
        toY &= mask;
        fromX &= mask;
        fromY &= mask;
        toX += (8 - toX % 16);
        toY += (8 - toY % 16);
        // The start must equal that centre exactly, so only entities standing on a cell centre can
        // match. Each cell centre after the start, up to the target, is tested with isBlocked, and
        // a start in the same cell counts as in line and returns 1.
        if (toX == fromX) {
            int step = toY < fromY ? -16 : 16;
            int pos = fromY;
            if (step > 0) {
                while (pos < toY) {
                    pos += 16;
                    if (CrankCanvas.isBlocked(fromX, pos, strict)) {
                        return -1;
                    }
                }
            } else {
                while (pos > toY) {
                    pos -= 16;
                    if (CrankCanvas.isBlocked(fromX, pos, strict)) {
                        return -1;
                    }
                }
            }

            return step > 0 ? (byte) 1 : (byte) 0;
        } else if (toY == fromY) {
            int step = toX < fromX ? -16 : 16;
            int pos = fromX;
            if (step > 0) {
                while (pos < toX) {
                    pos += 16;
                    if (CrankCanvas.isBlocked(pos, fromY, strict)) {
                        return -1;
                    }
                }
            } else {
                while (pos > toX) {
                    pos -= 16;
                    if (CrankCanvas.isBlocked(pos, fromY, strict)) {
                        return -1;
                    }
                }
            }

            return step > 0 ? (byte) 3 : (byte) 2;
        } else {
            return -1;
        }
    }

    // First leg of a free L-shaped path from (x1, y1) to (x2, y2), or -1
    private byte chooseDirection(int x1, int y1, int x2, int y2) {
        // Tries horizontal then vertical, then vertical then horizontal, with each leg a scanPath;
        // it returns the first leg's facing, chosen from the raw coordinates.
        if (scanPath(x1, y1, x2, y1, false) != -1 && scanPath(x2, y1, x2, y2, false) != -1) {
            return (byte)(x2 < x1 ? 2 : 3);
        } else if (scanPath(x1, y1, x1, y2, false) != -1 && scanPath(x1, y2, x2, y2, false) != -1) {
            return (byte)(y2 < y1 ? 0 : 1);
        } else {
            return (byte) -1;
        }
    }


    // Direction from cell 'from' towards 'target', following the nearest distance map
    private byte nextStep(int from, int target) {
        // Uses the distance map whose value at target is smallest: the first one on ties, and map
        // 0 if all are 255. It walks from target along that map's directions toward the map's root
        // cell. If the walk passes from, it returns the step back toward target; otherwise it
        // returns the step from from toward the root.
        int best = 0;
        int minDistance = 255;

        for(int i = 0; i < distanceMaps.length; ++i) {
            if ((distanceMaps[i][target] & 255) < minDistance) {
                best = i;
                minDistance = distanceMaps[i][target] & 255;
            }
        }

        int cell = target;
        // When currentCell is the chosen root, the walk is skipped and the step goes toward the
        // root. For a chain target, A, from, ..., root, the walk meets from right after A, and the
        // result faces A.
        if (currentCell != mapTargets[best]) {
            do {
                int previous = cell;
                cell = neighborOf(best, cell);
                if (cell == from) {
                    return directionBetween(from, previous);
                }
            } while(cell != mapTargets[best]);
        }

        return directionBetween(from, neighborOf(best, from));
    }

    /**
     * Reads the cell's 2 bits: cell 13 is in byte 3 at shift 2 with mask 12. Values 0 to 3 step
     * up, down, left and right, as in neighborCell, and a cell that had no lower neighbour reads 0
     * and steps up.
     */
    private static int neighborOf(int map, int cell) {
        switch ((tileDirBits[map][cell >> 2] & dirBitMasks[cell & 3]) >> ((cell & 3) << 1)) {
            case 0:
                cell -= CrankCanvas.mapWidth;
                return cell;
            case 1:
                cell += CrankCanvas.mapWidth;
                return cell;
            case 2:
                --cell;
                return cell;
            case 3:
                ++cell;
                return cell;
            default:
                return 0;
        }
    }


    /**
     * Falls through from default to case 100: any index other than 100 returns 100 when cell is
     * the player's cell and -1 otherwise, while index 100 always gives -1. Callers pass slots 0 to
     * 59.
     */
    private static int checkTarget(int index, int cell) {
        switch (index) {
            default:
                if (currentCell == cell) {
                    return 100;
                }
            case 100:
                return -1;
        }
    }

    // Slides the player around a corner when the way ahead is blocked
    private static boolean avoidObstacle(int direction) {
        // Probes nine points 16 px ahead, offset sideways from -32 to 32 px in 8 px steps, and
        // keeps the free offset closest to straight ahead, with the negative side winning ties.
        // The player is then nudged 8 px, toward the chosen side when the offset is not zero.
        int dx = 0;
        int dy = 0;
        int bestShift = 999;
        switch (direction) {
            case 0:
                dy = -16;
                break;
            case 1:
                dy = 16;
                break;
            case 2:
                dx = -16;
                break;
            case 3:
                dx = 16;
        }

        for(int shift = -4; shift < 5; ++shift) {
            int x;
            int y;
            int offset;
            if (dx == 0) {
                x = playerX + dx + (shift << 4 >> 1);
                y = playerY;
                offset = dy;
            } else {
                x = playerX + dx;
                y = playerY + dy;
                offset = shift << 4 >> 1;
            }
            boolean blocked = CrankCanvas.isBlocked(x, y + offset, false);
            if (!blocked && Math.abs(shift) < Math.abs(bestShift)) {
                bestShift = shift;
            }
        }

        // 999 means no probe was free, so handleKey does not start walking.
        if (bestShift != 999) {
            if (dx == 0 && bestShift < 0) {
                playerX -= 8;
            } else if (dx == 0 && bestShift > 0) {
                playerX += 8;
            } else {
                playerY = bestShift < 0 ? playerY - 8 : playerY + 8;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests each active shot in screen space, using an 8 px box against 16 px boxes. The player's
     * shots (owner 0) are tested against current-level entities in modes 0 to 2, and all other
     * shots against the player. Any shot is then dropped once it is off screen or on a tile that
     * isBlocked reports in strict mode.
     */
    private void checkEffectHits() {
        for(int i = 0; i < 40; ++i) {
            if (effectActive[i]) {
                int shotX = effectPositions[i][0] - offsetX - 4;
                int shotY = effectPositions[i][1] - offsetY - 4;
                if (effectInfo[i][0] == 0) {
                    for(int j = 0; j < entities.length; ++j) {
                        int targetX = entities[j][0] - offsetX - 8;
                        int targetY = entities[j][1] - offsetY - 8;
                        if (entityState[j][0] != 0) {
                            if (entityState[j][3] == currentLevel) {
                                if (entityState[j][2] <= 2) {
                                    if (SpriteAnimator.rectsIntersect(shotX, shotY, shotX + 8, shotY + 8, targetX, targetY, targetX + 16, targetY + 16)) {
                                        effectActive[i] = false;
                                        // A hit stops the shot and the entity scan. Type 3 ends
                                        // play with hasMedal true; types 1 and 2 enter mode 4,
                                        // start an 8-point heal and score 100 or 50.
                                        if (entityState[j][0] == 3) {
                                            CrankCanvas.hasMedal = true;
                                            CrankCanvas.wipeEnabled = false;
                                            CrankMIDlet.canvas.setState(6, 56);
                                        } else if (entityState[j][0] != 4 && entityState[j][0] != 5) {
                                            if (entityState[j][0] == 2) {
                                                // Hitting a type 2 that is still standing in mode 1
                                                // puts every type 2 on this level into chase mode.
                                                if (entityState[j][2] == 1) {
                                                    for(int k = 0; k < entities.length; ++k) {
                                                        if (entityState[k][0] == 2 && entityState[k][3] == currentLevel) {
                                                            entityState[k][2] = 2;
                                                        }
                                                    }
                                                }

                                                entityState[j][2] = 4;
                                                setHealTarget((byte)8);
                                                addScore(50);
                                                addFloatText(new StringBuffer().append("+").append(50 * scoreMultiplier * bonusMultiplier).toString(), entities[j][0] - offsetX, entities[j][1] - offsetY);
                                            } else {
                                                entityState[j][2] = 4;
                                                setHealTarget((byte)8);
                                                addScore(100);
                                                addFloatText(new StringBuffer().append("+").append(100 * scoreMultiplier * bonusMultiplier).toString(), entities[j][0] - offsetX, entities[j][1] - offsetY);
                                            }
                                        } else {
                                            // Types 4 and 5 cost 50 points and release a type 3
                                            // chaser, at (34, 17) on level 2, or at (17, 36) on
                                            // level 1 when the current level is not 2.
                                            if (currentLevel == 2) {
                                                spawnEntity((byte)3, 34, 17, (byte)2, (byte)2, (byte)2);
                                            } else {
                                                spawnEntity((byte)3, 17, 36, (byte)0, (byte)2, (byte)1);
                                            }

                                            entityState[j][2] = 4;
                                            setHealTarget((byte)8);
                                            addScore(-50);
                                            // The text is built with an empty prefix, so the minus
                                            // sign comes from the negative value.
                                            addFloatText(new StringBuffer().append("").append(-50 * scoreMultiplier * bonusMultiplier).toString(), entities[j][0] - offsetX, entities[j][1] - offsetY);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int playerLeft = playerX - offsetX - 8;
                    int playerTop = playerY - offsetY - 8;
                    if (SpriteAnimator.rectsIntersect(shotX, shotY, shotX + 8, shotY + 8, playerLeft, playerTop, playerLeft + 16, playerTop + 16)) {
                        effectActive[i] = false;
                        // Damage is 6 * bonusMultiplier taken off gauges[0], for example 12 at a
                        // multiplier of 2, clamped by adjustHealth.
                        adjustHealth((byte)(-6 * bonusMultiplier));
                        SpriteAnimator.addSprite((byte)3, (byte)5, playerX, playerY - 23);
                    }
                }

                // The off-screen test box spans 4 px left to 8 px right and 16 px above to 8 px
                // below the shot.
                if (!SpriteAnimator.rectsIntersect(effectPositions[i][0] - 4, effectPositions[i][1] - 16, effectPositions[i][0] + 8, effectPositions[i][1] + 8, offsetX, offsetY, offsetX + screenWidth, offsetY + screenHeight)) {
                    effectActive[i] = false;
                }

                if (CrankCanvas.isBlocked(effectPositions[i][0], effectPositions[i][1], true)) {
                    effectActive[i] = false;
                }
            }
        }

    }

    // Packs, per cell, the direction to a neighbour with a lower distance (2 bits per cell)
    private static void buildDistanceMaps() {
        // Checks the neighbours up, down, left and right and records the first with a smaller
        // distance. Edge guards stop the top row looking up, the bottom row looking down, and the
        // first and last columns looking sideways. Cells with no smaller neighbour keep bits 00.
        tileDirBits = new byte[distanceMaps.length][];

        for(int i = 0; i < distanceMaps.length; ++i) {
            // Four cells fit per byte, plus one extra byte, so 1348 cells need 338 bytes.
            tileDirBits[i] = new byte[(distanceMaps[i].length >> 2) + 1];

            for(int j = 0; j < distanceMaps[i].length; ++j) {
                int distance = distanceMaps[i][j] & 255;
                int slot = j >> 2;
                int direction;
                if (j >= CrankCanvas.mapWidth && (distanceMaps[i][j - CrankCanvas.mapWidth] & 255) < distance) {
                    direction = 0;
                } else if (j < CrankCanvas.mapWidth * (CrankCanvas.mapHeight - 1) && (distanceMaps[i][j + CrankCanvas.mapWidth] & 255) < distance) {
                    direction = 1;
                } else if (j % CrankCanvas.mapWidth > 0 && (distanceMaps[i][j - 1] & 255) < distance) {
                    direction = 2;
                } else {
                    if (j % CrankCanvas.mapWidth >= CrankCanvas.mapWidth - 1 || (distanceMaps[i][j + 1] & 255) >= distance) {
                        continue;
                    }
                    direction = 3;
                }
                // Cell j uses bits (j & 3) * 2: cell 6 goes to byte 1 at shift 4, so direction 3
                // ORs in 0x30.
                tileDirBits[i][slot] = (byte) (tileDirBits[i][slot] | (direction << ((j & 3) << 1)));
            }
        }

    }

    /**
     * Inverse of neighborCell for adjacent cells: to one row above gives 0, below gives 1, left
     * gives 2 and right gives 3. Any other difference gives -1.
     */
    private static byte directionBetween(int from, int to) {
        try {
            int difference = from - to;
            if (difference == CrankCanvas.mapWidth) {
                return 0;
            }
            if (difference == -CrankCanvas.mapWidth) {
                return 1;
            }
            if (difference == 1) {
                return 2;
            }
            if (difference != -1) {
                return -1;
            }
            return 3;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The frame restarts only when the animation actually changes, so calling this every frame
     * keeps a running animation going.
     */
    private static void setActiveFrame(byte base) {
        if (((byte) (base + playerDirection)) != playerAnim) {
            playerFrame = 0;
            playerFrameTicks = 0;
        }

        playerAnim = (byte) (base + playerDirection);
    }

    private static void setSpeedShift(byte shift) {
        byte offset = 0;
        // Shift 1 doubles player steps, halves the player's frame durations, speeds up gauge drain
        // and sets speedImageTimer to 12.
        if (shift == 0) {
            speedShift = 0;
        } else {
            speedShift = 1;
            offset = 12;
        }

        speedImageTimer = offset;
    }

    /**
     * Applies the same rule as setActiveFrame to an entity, resetting frame and tick only on a
     * real change.
     */
    private static void setEntityFrame(int index, byte base) {
        if (((byte) (base + entityState[index][1])) != entityState[index][5]) {
            entityState[index][6] = 0;
            entityState[index][7] = 0;
        }

        entityState[index][5] = (byte) (base + entityState[index][1]);
    }

    /**
     * Puts the player at the centre of the level's spawn cell, so (7, 7) gives (120, 120), facing
     * down in state 1. It fills both gauges with a matching heal target and clears the score,
     * counters and floating texts. animPhase 2 makes the next update rebuild drawList.
     */
    public static void reset() {
        playerX = (spawnPoints[currentLevel][0] << 4) + 8;
        playerY = (spawnPoints[currentLevel][1] << 4) + 8;
        playerDirection = 1;
        playerAnim = 1;
        playerState = 1;
        gauges[0] = 100;
        gauges[1] = 100;
        gauges[2] = gauges[1];
        frameCounter = 0;
        score = 0;
        idleTicks = 0;
        activeTicks = 0;
        playerFrame = 0;
        speedShift = 0;
        bonusMultiplier = 0;
        alertTimer = 0;
        animPhase = 2;

        for(int i = 0; i < floatTexts.length; ++i)
            floatTexts[i] = null;
    }


    /**
     * Deactivates every projectile slot; effectIndex keeps its position.
     */
    private static void clearEffects() {
        for(int i = 0; i < 40; ++i) {
            effectActive[i] = false;
        }

    }

    /**
     * Adds in int before clamping: at 100, adding 70 would wrap the byte to -86, but the result of
     * 170 clamps to 100. Results below 0 clamp to 0.
     */
    private static void adjustHealth(byte amount) {
        int result = gauges[0] + amount;
        gauges[0] += amount;
        if (result > 100) {
            gauges[0] = 100;
        } else if (result < 0) {
            gauges[0] = 0;
        }
    }

    /**
     * Reads the resource a byte at a time into a 20480-byte buffer and returns a copy of the whole
     * buffer, so bytes after the data are 0. A missing resource, or one longer than the buffer,
     * ends in the catch and returns null.
     */
    private byte[] loadResource(String name) {
        byte[] buffer = new byte[20480];

        try {
            InputStream stream = this.getClass().getResourceAsStream(name);
            int length = 0;

            int value;
            while((value = stream.read()) != -1) {
                buffer[length] = (byte)value;
                ++length;
            }

            stream.close();
            byte[] result = new byte[buffer.length];

            for(int i = 0; i < length; ++i) {
                result[i] = buffer[i];
            }

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // Layout: map count, cell count (16-bit LE), one 16-bit target cell per map, then one distance byte per cell per map
    private static void parseMap(byte[] data) {
        // Example: bytes 1 and 2 of 68 and 5 give 68 + 5 * 256 = 1348 cells. With two maps the
        // targets fill bytes 3 to 6 and the distances start at byte 7, with map i, cell j at 7 + i
        // * cellCount + j. An exception stops parsing inside the catch and leaves the arrays
        // partly filled.
        try {
            byte mapCount = data[0];
            int cellCount = (data[1] & 255) + ((data[2] & 255) << 8);
            distanceMaps = new byte[mapCount][cellCount];
            mapTargets = new short[mapCount];

            for(int i = 0; i < mapCount; ++i) {
                mapTargets[i] = (short)((data[3 + (i << 1)] & 255) + ((data[4 + (i << 1)] & 255) << 8));
            }

            int offset = 3 + (mapCount << 1);

            for(int i = 0; i < mapCount; ++i) {
                for(int j = 0; j < cellCount; ++j) {
                    distanceMaps[i][j] = data[offset + i * cellCount + j];
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Sizes drawList for 60 entities, every item and the player, which is 88 rows with 27 items,
     * and creates the per-sheet sprite tables for count sheets. Any exception is dropped.
     */
    public static void allocate(int count) {
        try {
            drawList = new short[60 + itemTable.length + 1][3];
            partRects = new byte[count][];
            frameHeaders = new byte[count][];
            partFrames = new byte[count][][];
            frameDurations = new byte[count][];
            partCounts = new byte[count][];
            currentFrames = new byte[count][];
            frameTicks = new byte[count][];
            spriteImages = new Image[count];
            CrankCanvas.loadProgress += 2;
        } catch (Exception e) {

        }
    }
}
