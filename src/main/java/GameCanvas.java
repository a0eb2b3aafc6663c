import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import javax.microedition.lcdui.Displayable;

/**
 * GameCanvas holds almost all game state in static arrays indexed by unit or entity slot. One
 * thread runs run(), which drives input, the logic for the current screen state and repainting
 * every 90 ms.
 */
public class GameCanvas extends Canvas implements Runnable {
    static GameData engine;
    static boolean running = true;
    static boolean inLoading = false;
    static long lastFrameTime;
    static Thread gameThread = null;
    static int screenWidth = 0;
    static int screenHeight = 0;
    // all the colours of the game
    static int[] colors;
    static Font[] fonts;
    static MapLoader loader;
    static long lastInputTime = -1L;
    static long lastSplashTime = 0L;
    static Image splash = null;
    static int splashIndex = 0;
    static boolean introShown = false;
    static int screenState = -1;
    // Each row: button id, 15 if holding it repeats it, then the key indices that press it
    static final byte[][] buttons = {{15, 15, 0, 7}, {20, 15, 3, 13}, {25, 15, 1, 9}, {30, 15, 2, 11}, {36, 15, 6},
            {37, 15, 8}, {39, 15, 12}, {38, 15, 14}, {35, 0, 4, 10}, {50, 0, 17}, {45, 0, 18}, {40, 0, 5},
            {55, 0, 0, 7}, {60, 0, 3, 13}, {65, 0, 18}, {66, 0, 4, 10}, {85, 0, 17}, {80, 0, 18}, {90, 0, 1, 9},
            {95, 0, 2, 11}, {100, 0, 0, 7}, {105, 0, 3, 13}, {110, 0, 15}};
    static int resourceCount = GameCanvas.buttons.length;
    static byte[] buffer = new byte[GameCanvas.resourceCount];
    static byte[] cellKind = new byte[20];
    static byte[] keyReleaseTimers = new byte[20];
    /**
     * Six shorts per text box: x, y, width, height, flags and a visible flag.
     */
    static short[] rowData = new short[90];
    static short[] counters = new short[45];
    static short[] spriteState = new short[15];
    static String[] textBuffer = new String[1];
    static boolean framed = false;
    static boolean altText = false;
    static int savedIndex;
    static int fadeLevel = 0;
    static byte[][] savedItems = new byte[5][2];
    static boolean drawPending = false;
    static int lastSlot = -1;
    static byte phase = 1;
    static byte state = 1;
    static byte swordMode = 1;
    static int tileCount = 0;
    static byte[] hits = new byte[15];
    static int blinkPhase = -1;
    static int savedX = 0;
    static int savedY = 0;
    static int barHeight = 0;
    static int[] stages = new int[2];
    static int[] ticks = new int[2];
    static int[] angles = new int[2];
    static int[] offsetX = new int[2];
    static int[] offsetY = new int[2];
    static int slot = 0;
    static int scrollX = 0;
    static int scrollY = 0;
    static int avgX = 0;
    static int avgY = 0;
    static int entityCount = 0;
    static int currentIndex = 0;
    static int lastSelected = -1;
    static boolean highlightVisible = false;
    static int mode = 0;
    static int drawFlags = 0;
    static int currentTrack = 0;
    static boolean moved = false;
    static boolean suspended = false;
    static int bubbleOffset = 0;
    static int bubbleRadius = 0;
    static int bubbleRadiusSq = 0;
    static int keyFlags = 0;
    static int spriteMarginY = 0;
    static int spriteMarginX = 0;
    static int[][] spriteSlots = new int[4][9];
    static int followDistance = 0;
    static int followStep = 0;
    static int targetSlot = -1;
    static int altSlot = -1;
    static int pathEndX = -1;
    static int pathEndY = -1;
    static boolean moving = false;
    static Vector messages = new Vector<>(1, 1);
    static int commandTarget = 0;
    static int chestData = 0;
    static boolean dirty2 = false;
    static int shopData = 0;
    static int lastIndex = -1;
    static int drawOffsetX = 0;
    static int drawOffsetY = 0;
    static long messageExpiry = 0L;
    static byte[] layerBack = new byte[0];
    static byte[] terrain = new byte[0];
    static short[][] tileImages = null;
    /**
     * Six ints per area: 0-1 centre tile from updateViewport, 2 the text id shown as the area
     * name, 3 the area it stands for, 4 and 5 read from the level file. When field 5 is 2,
     * resolveIndex follows field 3.
     */
    static int[] entryData = null;
    /**
     * Six bytes per link cell: two bordering terrain values, x, y, type and a runtime flag byte.
     */
    static byte[] cellData = new byte[0];
    static byte[][] commandBuffers = null;
    static int[][] entryLinks = null;
    static byte cellCount = -1;
    static byte[][][] groupPaths;
    /**
     * Five bytes per entity type: image index, two interaction offsets, kind, and a negated image
     * index when the image is missing.
     */
    static byte[] cells = null;
    /**
     * Ten ints per entity: type, x, y, two offsets in 64ths of a cell, draw point, interaction
     * point and a taken flag.
     */
    static int[] actionTable = null;
    static int[] targetValues = null;
    static int mapWidth = -1;
    static int mapHeight = -1;
    static int viewTileX = -1;
    static int viewTileY = -1;
    static int clipLeft = -1;
    static int clipTop = -1;
    static int scrollX2 = -1;
    static int scrollY2 = -1;
    static int halfScrollX = -1;
    static int halfScrollY = -1;
    /**
     * Cells are 384 units: 24 pixels in 1/16-pixel units. Positions in unitPositions and
     * actionTable use the same units, and >> 4 turns them into pixels.
     */
    static int cellWidth = 384;
    static int cellHeight = 384;
    static int cellHalfW = GameCanvas.cellWidth >> 1;
    static int cellHalfH = GameCanvas.cellHeight >> 1;
    static boolean built = false;
    static byte entryCount = -1;
    static long[] groupMasks = null;
    /**
     * Rows of four ints: type, width, height and x offset of the cells an entity covers.
     */
    static int[] footprints = {39, 3, 1, -1, 40, 1, 1, 0, 41, 1, 1, 0, 42, 3, 1, -1, 48, 1, 1, 0, 66, 2, 2, 0, 71, 1, 1, 0, 72,
            1, 1, 0, 73, 1, 1, 0, 74, 1, 1, 0, 75, 1, 1, 0, 79, 3, 2, -1};
    static Font font = null;
    static int panelHeight = 0;
    static int bottomBarHeight = 0;
    static int currentName = -1;
    static int panelY = -49;
    static int minPanelY = -49;
    static int nameFade = 0;
    static int miny = 0;
    static int maxy = 0;
    static int activeSlot2 = 0;
    static Vector textItems = new Vector<>(1, 1);
    static boolean stateChanged = false;
    static String areaTitle = "";
    static String message = "";
    static String currentText = "";
    static String lastText = "";
    static Image iconImage = null;
    static Graphics iconGraphics = null;
    static Image barImage = null;
    static Graphics barGraphics = null;
    static int cameraX;
    static int cameraY;
    static int tileStartX;
    static int tileStartY;
    static int tileEndX;
    static int tileEndY;
    static int pixelStartX;
    static int pixelStartY;
    static int pixelEndX;
    static int pixelEndY;
    static int clipY = 0;
    static int viewWidth = 0;
    static int viewHeight = 0;
    static boolean rowInit = false;
    // One bit per tile type present in the visible area
    static int[] rowFlags = new int[4];
    static int barWidth = 72;
    static int[] bits = new int[4];
    static boolean imagesReady = false;
    static short[] openHeap;
    static short[][] listState;
    static byte[] openX;
    static byte[] openY;
    static byte[][] parentX;
    static byte[][] parentY;
    static short[] fCost;
    static short[][] gCost;
    static short[] hCost;
    static short pathLength;
    static byte[] path;
    static short listMarker = 10;
    static boolean pathArraysReady = false;
    static byte[][] blockGrid = new byte[16][16];
    static int gridOffsetX = 0;
    static int gridOffsetY = 0;
    static int gridEndX = 0;
    static int gridEndY = 0;
    static int[][] unitStats = new int[30][30];
    /**
     * 29 ints per unit: 0-1 position, 2-3 cell, 4-5 smoothed velocity, 6-7 goal (-1 none), 9-10
     * heading of length 16, 11-12 wander point, 13-14 wander centre, 15-16 last free position,
     * 17-18 previous velocity, 19-20 previous heading, 21 base speed, 23 walk counter, 24 flag
     * bits, 25 bounce count, 26 facing, 27 pending facing, 28 speed measured last move.
     */
    static int[] unitPositions;
    static int[][] entityPaths = new int[30][];
    static int slotCount = 5;
    static int[] neighborCells = new int[6];
    static int[] totalForce = new int[2];
    static int[] avgVelocity = new int[2];
    static int[] stepVector = new int[2];
    static int[] prevVelocity = new int[2];
    static int[] nudgeVector = new int[2];
    static int[] repulseVector = new int[2];
    static int[] perceptionRange = new int[30];
    static int[] neighborIds = new int[30];
    static int neighborCount = 0;
    static int[] probeBuffer = new int[2];
    static int[] resultPos = new int[2];
    static int[] cooldowns = new int[6];
    /**
     * Cooldown lengths in milliseconds of game time. onCooldownExpired handles 0 (every 150 s), 2
     * (every 15 min), 3 (every 2.5 s) and 4 (every 5 s).
     */
    static int[] cooldownDefaults = {150000, 1000, 900000, 2500, 5000, 2000};
    static int frameCounter = 0;
    public static int[] spriteOffsets = {-29, -53, -8, -39, 17, -54, -7, -61};
    static int[] sortKeys;
    static int[] sortedTriples;
    static int matchCount;
    static int blobCount = 0;
    /**
     * Six ints per unit: priority, script index (-1 none), pc, end, wait phase (21 waiting, 22
     * done) and sleep counter.
     */
    static int[] inputState = null;
    static int[] hp = null;
    static int[] branchFlags = null;
    static int[] attack = null;
    static int[] defense = null;
    static int[][] leftLinks = null;
    static int[][] reverseSlots = null;
    static int[] leftLinkCounts = null;
    static int[] reverseLinkedCount = null;
    static byte[] dirtyFlags = null;
    static byte[] kinds = null;
    static Vector eventQueue = new Vector<>(1, 1);
    static Vector pendingMessages = new Vector<>(1, 1);
    static int[][][] candidateCache = null;
    static int[] resultPair = new int[2];
    static int[][] entityCaps = new int[30][2];
    static boolean dialogOpen = false;
    static Vector dialogLines = new Vector<>(1, 1);
    static int dialogTop = 0;
    static int dialogHeight = 0;
    static int dialogWidth = 0;
    static int dialogLineHeight = 0;
    static int recordCount = 0;
    static int recordCountAlt = 0;
    static byte[][] entityFlags = new byte[30][10];
    static byte[][] extraSlots = new byte[30][3];
    /**
     * These run during class setup, before assignGroups sets recordCountAlt, so both start at -1.
     * fillUnitSlots computes them again.
     */
    static int barStart = findRecord(14, 0);
    static int barEnd = findRecord(14, 4);
    static byte[] unitDefs = {8, 0, 1, 1, 1, -1, 8, 20, 1, 1, 1, -1, 8, 40, 1, 3, 1, 0, 8, 60, 1, 2, 1, 0, 8, 80, 1, 0, 1, 0,
            15, 0, 2, 0, 1, 0, 15, 20, 2, 3, 1, 0, 16, 0, 2, 1, 1, -1, 16, 20, 2, 2, 1, 1, 17, 0, 2, 2, 1, 1, 17, 20, 2,
            1, 1, -1, 19, 0, 2, 0, 1, 0, 19, 20, 2, 1, 1, -1, 19, 40, 2, 4, 1, 0, 20, 0, 2, 3, 1, 0, 21, 0, 2, 2, 1, 1};
    static byte[] iconFrames = {9, 0, 1, 1, 9, 4, 1, 1, 9, 8, 1, 1, 9, 12, 1, 1, 9, 16, 1, 1, 9, 20, 1, 1, 9, 24, 1, 1, 22, 0,
            2, 1, 22, 4, 2, 1, 22, 8, 2, 1, 22, 12, 2, 1, 22, 16, 2, 1, 22, 20, 2, 1, 22, 24, 2, 1, 22, 28, 2, 1, 10, 0,
            1, 1, 10, 4, 1, 1, 10, 8, 1, 1, 10, 12, 1, 1, 14, 0, 2, 1, 14, 1, 2, 1, 14, 2, 2, 1, 14, 3, 2, 1, 14, 4, 2,
            1, 11, 0, 1, 1, 11, 4, 1, 1, 11, 8, 1, 1, 11, 12, 1, 1, 11, 16, 1, 1, 11, 20, 1, 1, 11, 24, 1, 1, 23, 0, 2,
            1, 23, 4, 2, 1, 23, 8, 2, 1, 23, 12, 2, 1, 23, 16, 2, 1, 23, 20, 2, 1, 23, 24, 2, 1, 23, 28, 2, 1, 23, 32,
            2, 1};
    public static int[][] animState = new int[30][4];
    static int menuIndex = 4;
    /**
     * activeUnitState describes the current battle; see startBattle for the fields.
     */
    public static int[] activeUnitState = new int[9];
    static boolean tutorialMode = true;
    public static int selectedCell;
    static boolean dirty = false;
    public static int menuOffset = 0;
    public static int[] visibleSlots = new int[5];

    public static void setScreenState(int state) {
        leaveScreenState();
        GameCanvas.screenState = state;
        enterScreenState();
    }

    public static void enterScreenState() {
        switch (screenState) {
            case 1:
                loader = new MapLoader(GameData.canvas, 1);
                new Thread(loader).start();
                break;
            case 2:
                splash = null;
                GameData.menuActive = false;
                GameData.selectMenu(0);
                break;
            case 11:
                assignGroups();
                for (int unit = 1; unit < 30; unit++) {
                    if (unitStats[unit][20] == 0) {
                        unitStats[unit][20] = 1;
                        fillRandomSlotsTwo(unit);
                        unitStats[unit][2] = 100;
                    }
                }
                setSpriteScroll(6, -1, 0);
                setSpriteScroll(7, -1, 0);
                if (GameData.spriteMetrics[24] != null) {
                    followDistance = GameData.spriteMetrics[24][17] - GameData.spriteMetrics[24][17] / 3;
                    followStep = GameData.spriteMetrics[24][18] / 5;
                } else {
                    followDistance = 4;
                    followStep = 8;
                }
                if (!introShown) {
                    GameData.openMenu(11);
                    introShown = true;
                    break;
                }
                GameData.openMenu(0);
                break;
            case 12:
                resetBattleState();
                slotCount = 6;
                loadLevel();
                resetPhysics();
                resetAllCooldowns();
                resetSort();
                initSlots();
                resetUnit(0);
                // Unit 0 starts with flag word 0 and base speed 64.
                unitPositions[24] = 0;
                unitPositions[21] = 64;
                unitStats[0][19] = -1;
                unitStats[0][20] = 0;
                unitStats[0][2] = 75;
                unitStats[0][0] = 75;
                unitStats[0][15] = -1;
                unitStats[0][4] = 250000;
                unitStats[0][11] = 720;
                unitStats[0][3] = 42000;
                setGoal(0, -1, -1);
                setDirection(0, 2);
                for (int unit = 0; unit < slotCount; unit++) {
                    if (unit == 3) {
                        spawnUnit(3, 7);
                        unitStats[3][14] = 9;
                    } else {
                        int base = unit * 29;
                        boolean placed = false;
                        if (unit > 0) {
                            resetUnit(unit);
                        }
                        // Retry random positions until the unit stands on terrain that suits its role
                        while (!placed) {
                            unitPositions[base + 0] = GameData.randomRange(0, mapWidth * cellWidth);
                            unitPositions[base + 1] = GameData.randomRange(0, mapHeight * cellHeight);
                            unitPositions[base + 15] = unitPositions[base + 0];
                            unitPositions[base + 16] = unitPositions[base + 1];
                            unitPositions[base + 2] = unitPositions[base + 0] / cellWidth;
                            unitPositions[base + 3] = unitPositions[base + 1] / cellHeight;
                            int tileIndex = unitPositions[base + 2] + mapWidth * unitPositions[base + 3];
                            if (tileIndex >= 0 && tileIndex < terrain.length) {
                                byte tile = terrain[tileIndex];
                                // Units 1 and 2 must start in region 5, units 4 and 5 in region 4,
                                // the others in region 0. The loop never ends if the map lacks
                                // such a tile.
                                if (unit != 1 && unit != 2) {
                                    if (unit != 4 && unit != 5) {
                                        placed = resolveIndex(tile) == 0;
                                    } else {
                                        placed = resolveIndex(tile) == 4;
                                    }
                                } else {
                                    placed = resolveIndex(tile) == 5;
                                }
                                unitStats[unit][17] = tile;
                                if (tile < 0) {
                                    unitStats[unit][17] = -4;
                                }
                            }
                        }
                        unitStats[unit][16] = -1;
                        if (unit > 0) {
                            unitStats[unit][15] = -1;
                            unitStats[unit][12] = GameData.randomRange(203, 228);
                            unitStats[unit][20] = 1;
                            unitStats[unit][19] = -1;
                            unitStats[unit][13] &= ~0x10;
                            unitStats[unit][21] = -1;
                            unitStats[unit][0] = GameData.randomRange(0, 100);
                            unitStats[unit][2] = GameData.randomRange(0, 100);
                            unitStats[unit][4] = 0;
                            addExperience(unit, GameData.randomRange(0, 100));
                            unitStats[unit][1] = GameData.randomRange(0, 100);
                            unitStats[unit][14] = 0;
                            unitStats[unit][11] = GameData.randomRange(216, 296);
                            // Stat 3 starts at 1000 + stat 11 * 50, so stat 3 / 50 - stat 11
                            // starts at 20. showUnitMessages counts that down.
                            unitStats[unit][3] = 1000 + unitStats[unit][11] * 50;
                            if (unit == 1) {
                                unitPositions[base + 21] = 48;
                            } else if (unit == 2) {
                                unitPositions[base + 21] = 48;
                            } else {
                                unitPositions[base + 21] = GameData.randomRange(32, 48);
                            }
                            unitPositions[base + 22] = unit;
                            setGoal(unit, -1, -1);
                        } else {
                            unitStats[unit][12] = 76;
                        }
                        base += 29;
                    }
                }
                if (slotCount > 1) {
                    assignGroups();
                }
                if (slotCount > 2) {
                    unitStats[1][20] = 4;
                    unitStats[2][20] = 3;
                    unitStats[1][12] = 76;
                    unitStats[2][12] = 76;
                    initFollower(1);
                    initFollower(2);
                }
                if (slotCount > 4) {
                    unitStats[4][20] = 8;
                    unitStats[4][12] = 185;
                    initGuard(4);
                    unitStats[5][20] = 8;
                    unitStats[5][12] = 177;
                    initGuard(5);
                    assignOrder(5, shopData, 1, 5);
                    unitStats[5][14] = 6;
                    unitStats[5][27] = 1;
                }
                scrollX = unitPositions[0];
                scrollY = unitPositions[1];
                updateStatus();
                tutorialMode = true;
                startBattle(0);
                break;
            case 17:
                fadeLevel = 255;
                break;
            default:
                break;
        }
    }

    public static void leaveScreenState() {}

    public static void updateScreenState() {
        switch (screenState) {
            case 1:
                // The loader reports above 100 only when finished.
                if (loader != null && loader.progress > 100) {
                    splashIndex++;
                    setScreenState(11);
                    GameData.openMenu(11);
                }
                break;
            case 2:
                // Each splash image stays three seconds; a key press sets lastSplashTime to 0 to
                // skip ahead.
                if (System.currentTimeMillis() < lastSplashTime + 3000L && lastSplashTime != 0L) {
                    break;
                }
                lastSplashTime = System.currentTimeMillis();
                try {
                    if (splashIndex < 10) {
                        // Names are /s00.png, /s01.png and so on. The first missing file ends the
                        // splash sequence.
                        splash = Image.createImage("/s0" + splashIndex + "." + "png");
                    } else {
                        splash = Image.createImage("/s" + splashIndex + "." + "png");
                    }
                    splashIndex++;
                    break;
                } catch (Exception e) {
                    splash = null;
                    setScreenState(11);
                    GameData.openMenu(0);
                    GameData.menuActive = true;
                    break;
                }
            case 12:
                if (!inLoading && !suspended) {
                    int offset = 0;
                    for (int slot = 0; slot < 1; slot++) {
                        // Clears the flag byte of the first link record each frame; updateEntities
                        // sets it again while a unit stands on its trigger cell.
                        cellData[offset + 5] = 0;
                        offset += 6;
                    }
                    releaseUnitSlot(chestData, 0);
                    dirty2 = false;
                    if (!GameData.menuActive) {
                        int up = getButtonState(15);
                        int down = getButtonState(20);
                        int left = getButtonState(25);
                        int right = getButtonState(30);
                        int upLeft = getButtonState(36);
                        int downLeft = getButtonState(39);
                        int upRight = getButtonState(37);
                        int downRight = getButtonState(38);
                        boolean playerIdle = false;
                        if (unitStats[0][20] == 0) {
                            playerIdle = unitStats[0][22] < 0;
                        }
                        // No direction held: stop the player's movement
                        if (left == 0 && right == 0 && up == 0 && down == 0 && upLeft == 0 && downLeft == 0
                                && upRight == 0 && downRight == 0 && playerIdle) {
                            unitPositions[6] = -1;
                            unitPositions[7] = -1;
                        }
                    }
                    // inputState[1] is unit 0's script index. While the player runs a script, menu
                    // 10 is forced open.
                    if (inputState[1] >= 0) {
                        if (!GameData.menuActive) {
                            GameData.menuActive = true;
                            GameData.openMenu(10);
                            GameData.menuStack.removeAllElements();
                        }
                    } else if (GameData.menuId == 10) {
                        GameData.menuActive = false;
                    }
                    updateSlots();
                    updateUnits2();
                    updateEntities();
                    checkCooldowns();
                    for (int unit = 0; unit < slotCount; unit++) {
                        updateHeading(unit);
                    }
                    GameData.nextFrame(5);
                    if (GameData.menuId == 12) {
                        int entry = GameData.menuCursor - 1;
                        if (entry < GameData.menuEntries.length && entry >= 0) {
                            currentIndex = GameData.menuEntries[entry][1];
                        }
                    }
                    // Camera follows the average position of the leader and its group
                    int count = 1;
                    int leader = 0;
                    // With the menu open the camera follows the selected unit instead of unit 0.
                    if (GameData.menuActive) {
                        leader = currentIndex;
                    }
                    int leaderBase = 29 * leader;
                    int leaderX = unitPositions[leaderBase + 0];
                    int leaderY = unitPositions[leaderBase + 1];
                    avgX = leaderX;
                    avgY = leaderY;
                    int base = 0;
                    for (int unit = 0; unit < slotCount; unit++) {
                        if (unit != 0 && unitStats[unit][22] == leader) {
                            avgX += unitPositions[base + 0];
                            avgY += unitPositions[base + 1];
                            count++;
                        }
                        base += 29;
                    }
                    avgX /= count;
                    avgY /= count;
                    int deltaX = avgX - leaderX;
                    int deltaY = avgY - leaderY;
                    GameData.updateViewDistance(deltaX * deltaX + deltaY * deltaY);
                    int scrollDeltaX = avgX - scrollX;
                    int scrollDeltaY = avgY - scrollY;
                    if (scrollX != avgX) {
                        // Within 32 units (2 pixels) the camera snaps; further away it closes a
                        // quarter of the gap per frame, so 400 becomes 300.
                        if (Math.abs(scrollDeltaX) < 32) {
                            scrollX = avgX;
                        } else {
                            scrollX += scrollDeltaX >> 2;
                        }
                    }
                    if (scrollY != avgY) {
                        if (Math.abs(scrollDeltaY) < 32) {
                            scrollY = avgY;
                        } else {
                            scrollY += scrollDeltaY >> 2;
                        }
                    }
                    updateBattle();
                    if (!inLoading) {
                        tickCooldowns();
                    }
                    if (lastSlot >= slotCount) {
                        lastSlot = -1;
                        if (unitStats[0][6] > 0) {
                            addGold(unitStats[0][6]);
                            unitStats[0][6] = 0;
                        }
                    }
                    if (unitStats[0][6] > 0 && lastSlot >= 0) {
                        int members = 0;
                        for (int unit = 0; unit < slotCount; unit++) {
                            if (unitStats[unit][20] == 2) {
                                members++;
                            }
                        }
                        int slotOffset = lastSlot * 4;
                        if (members == 0 && unitStats[0][6] > 0) {
                            addGold(unitStats[0][6]);
                            String text = GameData.getText(309);
                            showDialog(text + " $" + unitStats[0][6] + "\n");
                            unitStats[0][6] = 0;
                            lastSlot = -1;
                        }
                    }
                    int elapsed = unitStats[0][11];
                    // Unit 3 waits in state 9 until unit 0's stat 3 / 50 no longer exceeds stat
                    // 11, or stat 11 reaches 1320. It then appears next to unit 0.
                    if ((unitStats[0][3] / 50 - elapsed <= 0 || unitStats[0][11] >= 1320) && unitStats[3][14] == 9) {
                        spawnUnit(3, 7);
                        unitStats[3][19] = 0;
                        unitStats[3][14] = 0;
                    }
                    // The low-health hint shows once, using flag bit 16.
                    if (unitStats[0][2] < 20 && (unitStats[0][13] >> 16 & 1) != 1) {
                        unitStats[0][13] |= 0x10000;
                        showDialog(GameData.getText(349) + "\n" + GameData.getText(350));
                    }
                }
                break;
            case 17:
                fadeLevel -= 25;
                if (fadeLevel < 0) {
                    fadeLevel = 0;
                    GameData.menuStack.removeAllElements();
                    GameData.menuActive = true;
                    setScreenState(11);
                    GameData.openMenu(21);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key codes 35, 42 and 48..57 are the MIDP codes for '#', '*' and '0'..'9'. Key index 5..14
     * follows the digits in order.
     */
    protected void keyPressed(int keyCode) {
        // Pressing a key releases all the others on the next update, so only one key counts as
        // held at a time.
        releaseAllKeys();
        clearButtons();
        int keyIndex = -1;
        switch (keyCode) {
            case -203:
                keyIndex = 17;
                break;
            case -202:
                keyIndex = 18;
                break;
            case -5:
                keyIndex = 4;
                break;
            case -4:
                keyIndex = 2;
                break;
            case -3:
                keyIndex = 1;
                break;
            case -2:
                keyIndex = 3;
                break;
            case -1:
                keyIndex = 0;
                break;
            case 35:
                keyIndex = 15;
                break;
            case 42:
                keyIndex = 16;
                break;
            case 48:
                keyIndex = 5;
                break;
            case 49:
                keyIndex = 6;
                break;
            case 50:
                keyIndex = 7;
                break;
            case 51:
                keyIndex = 8;
                break;
            case 52:
                keyIndex = 9;
                break;
            case 53:
                keyIndex = 10;
                break;
            case 54:
                keyIndex = 11;
                break;
            case 55:
                keyIndex = 12;
                break;
            case 56:
                keyIndex = 13;
                break;
            case 57:
                keyIndex = 14;
                break;
            default:
                break;
        }
        if (keyIndex >= 0) {
            if (screenState != 2 && screenState != 1) {
                // 20 marks a fresh press. Zeroing the release timer cancels the release that
                // releaseAllKeys just queued for this key.
                cellKind[keyIndex] = 20;
                keyReleaseTimers[keyIndex] = 0;
            } else {
                // Any key skips to the next splash image
                lastSplashTime = 0L;
            }
        }
    }

    protected void keyRepeated(int keyCode) {}

    protected void keyReleased(int keyCode) {
        switch (keyCode) {
            case -203:
                keyReleaseTimers[17] = 10;
                break;
            case -202:
                keyReleaseTimers[18] = 10;
                break;
            case -5:
                keyReleaseTimers[4] = 10;
                break;
            case -4:
                keyReleaseTimers[2] = 10;
                break;
            case -3:
                keyReleaseTimers[1] = 10;
                break;
            case -2:
                keyReleaseTimers[3] = 10;
                break;
            case -1:
                keyReleaseTimers[0] = 10;
                break;
            case 35:
                keyReleaseTimers[15] = 10;
                break;
            case 42:
                keyReleaseTimers[16] = 10;
                break;
            case 48:
                keyReleaseTimers[5] = 10;
                break;
            case 49:
                keyReleaseTimers[6] = 10;
                break;
            case 50:
                keyReleaseTimers[7] = 10;
                break;
            case 51:
                keyReleaseTimers[8] = 10;
                break;
            case 52:
                keyReleaseTimers[9] = 10;
                break;
            case 53:
                keyReleaseTimers[10] = 10;
                break;
            case 54:
                keyReleaseTimers[11] = 10;
                break;
            case 55:
                keyReleaseTimers[12] = 10;
                break;
            case 56:
                keyReleaseTimers[13] = 10;
                break;
            case 57:
                keyReleaseTimers[14] = 10;
                break;
            default:
                break;
        }
    }

    static void releaseAllKeys() {
        for (int key = 0; key < 20; key++) {
            keyReleaseTimers[key] = 10;
        }
    }

	
	/**
	 * Converts key states into button states once per frame: 5 on the first frame after a press,
	 * 10 while held, 0 otherwise. Fresh presses then become held, and released keys go back to 10.
	 */
	static void updateButtons() {
		for(int i = 0; i < resourceCount; ++i) {
			byte[] data = buttons[i];
			int v = indexOfButton(data[0]);
			int len = data.length;
			boolean pressed = false;
			boolean held = false;
			
			for(int e = 2; e < len; ++e) {
				byte entry = data[e];
				
				if(cellKind[entry] == 20) {
					pressed = true;
				} else if(cellKind[entry] == 30) {
					held = true;
				}
			}
			
			if(pressed) {
				buffer[v] = 5;
			} else if(held) {
				buffer[v] = 10;
			} else {
				buffer[v] = 0;
			}
		}
		
		for(int j = 0; j < 20; ++j) {
			if(cellKind[j] == 20) {
				cellKind[j] = 30;
			}
			
			// A timer value of 10 or 40 releases the key.
			if(keyReleaseTimers[j] == 10 || keyReleaseTimers[j] == 40) {
				cellKind[j] = 10;
				keyReleaseTimers[j] = 0;
			}
		}
	}
	
	/**
	 * Returns -1 for an id that is not in buttons. getButtonState has no check, so it must only
	 * get listed ids.
	 */
	static int indexOfButton(int id) {
		int index = -1;
		
		for(int i = resourceCount - 1; i >= 0; --i) {
			if(id == buttons[i][0]) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	static boolean isButtonDown(int id) {
		boolean down = false;
		int v = indexOfButton(id);
		
		if(v >= 0) {
			down = (buffer[v] == 5);
			
			if(!down) {
				byte[] data = buttons[v];
				boolean held = (buffer[v] == 10);
				
				if(held) {
					// A held button repeats only for table rows whose second byte is 15.
					down = (data[1] == 15);
				}
			}
		}
		
		return down;
	}
	
	static int getButtonState(int id) {
		int v = indexOfButton(id);
		return (int)buffer[v];
	}
	
	static void clearButtons() {
		int len = buffer.length;
		
		for(int i = 0; i < len; ++i) {
			buffer[i] = 0;
		}
	}
	
	public static void drawClippedText(String str, int x, int y, int i, Graphics g) {
		y = y + 0;
		g.setClip((int)rowData[i * 6 + 0], (int)rowData[i * 6 + 1], (int)rowData[i * 6 + 2], (int)rowData[i * 6 + 3]);
		g.drawString(str, x, y, 20);
	}
	
	public static void drawTextWithClipPadding(String str, int x, int y, int i, Graphics g) {
		g.clipRect((int)rowData[i * 6 + 0] - 1, (int)rowData[i * 6 + 1] - 1, (int)rowData[i * 6 + 2] + 2, (int)rowData[i * 6 + 3] + 2);
		drawText(str, x, y, g);
	}
	
	public static void drawText(String str, int x, int y, Graphics g) {
		int c = g.getColor();
		y = y + 0;
		g.setColor(c);
		g.drawString(str, x, y, 20);
	}
	
	public static void setSpriteVisible(int i, boolean visible) {
		if(visible) {
			rowData[i * 6 + 5] = (short)1;
		} else {
			rowData[i * 6 + 5] = (short)0;
		}
	}
	
	public static void setSpriteBounds(int i, int x, int y, int w, int h, int flags) {
		rowData[i * 6 + 0] = (short)x;
		rowData[i * 6 + 1] = (short)y;
		rowData[i * 6 + 2] = (short)w;
		rowData[i * 6 + 3] = (short)h;
		rowData[i * 6 + 4] = (short)flags;
		setSpriteVisible(i, true);
	}
	
	/**
	 * a = -1 scrolls overflowing text one pixel left per frame; (0, -1) gives vertical scrolling.
	 */
	public static void setSpriteScroll(int i, int a, int b) {
		counters[i * 3 + 0] = (short)a;
		counters[i * 3 + 1] = (short)b;
		counters[i * 3 + 2] = (short)0;
	}
	
	public static void drawTextBox(String str, int gi, Font font, Graphics g) {
		if(rowData[gi * 6 + 5] == 1) {
			String[] s;
			if((rowData[gi * 6 + 4] & 0x20) == 32) {
				s = GameData.wrapText(str, font, (int)rowData[gi * 6 + 2], 0);
			} else {
				s = textBuffer;
				s[0] = str;
			}
			
			drawTextLines(s, gi, font, g);
		}
	}
	
	/**
	 * Flag bits: 1 left, 2 right, 4 centre, 8 vertical centre, 16 scroll overflowing text, 32 word
	 * wrap (in drawTextBox), 64 manual scroll only, 128 clip one pixel wider. 156 means clip pad,
	 * scroll, vertical centre and centre; 113 means manual scroll, wrap, scroll and left.
	 */
	public static void drawTextLines(String[] s, int i, Font font, Graphics g) {
		if(rowData[i * 6 + 5] == 1) {
			short flags = rowData[i * 6 + 4];
			int x = (int)rowData[i * 6 + 0];
			int y = (int)rowData[i * 6 + 1];
			int w = (int)rowData[i * 6 + 2];
			int h = (int)rowData[i * 6 + 3];
			int fontHeight = font.getHeight();
			
			if((flags & 8) == 8) {
				y += (h - fontHeight) / 2;
			}
			
			int ss = s.length;
			int totalHeight = ss * fontHeight;
			int firstWidth = font.stringWidth(s[0]);
			boolean left = (flags & 1) == 1;
			boolean right = (flags & 2) == 2;
			boolean center = (flags & 4) == 4;
			boolean manualWrap = (flags & 16) == 16;
			boolean noScroll = (flags & 64) == 64;
			boolean clipPad = (flags & 128) == 128;
			int lx = 0;
			// counters holds three shorts per box: horizontal step, vertical step and the current
			// offset. A non-zero horizontal step means a sideways marquee; otherwise the offset
			// moves the lines vertically.
			boolean scrolling = (((int)counters[i * 3 + 0]) != 0);
			int textWidth = 0;
			int ox = (int)counters[i * 3 + 0];
			short oxx = counters[i * 3 + 1];
			boolean inset = false;
			int offset = -1;
			
			if(!noScroll) {
				if(manualWrap) {
					int varInset = (firstWidth - w) + 20;
					int off = (int)counters[i * 3 + 2];
					
					if(off < 0) {
						off = -off;
					}
					
					if(firstWidth > w) {
						inset = true;
						
						// wrap the marquee once it has scrolled past the text
						if(off >= varInset) {
							// A second copy is drawn firstWidth + 20 pixels to the right, so the
							// marquee loops with a 20-pixel gap.
							offset = firstWidth + 20;
						}
					} else if(oxx == 0) {
						counters[i * 3 + 2] = (short)0;
					}
					
					if(totalHeight > h) {
						inset = true;
						
						if(totalHeight <= off) {
							counters[i * 3 + 2] = (short)h;
						}
					} else if(ox == 0) {
						counters[i * 3 + 2] = (short)0;
					}
				}
			} else if(manualWrap) {
				if(firstWidth > w) {
					inset = true;
				} else if(oxx == 0) {
					counters[i * 3 + 2] = (short)0;
				}
				
				if(totalHeight > h) {
					inset = true;
				} else if(ox == 0) {
					counters[i * 3 + 2] = (short)0;
				}
			}
			
			// clamp manual scrolling and record which edge was hit
			if(noScroll && inset) {
				short off = counters[i * 3 + 2];
				int varInset = h - totalHeight;
				
				spriteState[i * 1 + 0] = 0;
				
				if(off < varInset) {
					counters[i * 3 + 2] = (short)varInset;
					spriteState[i * 1 + 0] = 1;
				}
				
				if(off > 0) {
					counters[i * 3 + 2] = (short)0;
					spriteState[i * 1 + 0] = 2;
				}
			}
			
			drawFontIfChanged(g, font);
			
			for(int ii = 0; ii < s.length; ++ii) {
				int stringWidth = font.stringWidth(s[ii]);
				
				if(stringWidth > textWidth) {
					textWidth = stringWidth;
				}
				
				if(left) {
					lx = x;
				} else if(right) {
					lx = x + (w - stringWidth);
				} else if(center) {
					lx = x + ((w - stringWidth) >> 1);
					
					if(lx < (int)rowData[i * 6 + 0]) {
						lx = (int)rowData[i * 6 + 0];
					}
				}
				
				int newY = y;
				
				if(scrolling) {
					ox = (int)counters[i * 3 + 0];
					
					if(ox != 0) {
						lx += counters[i * 3 + 2];
						
						if(stringWidth > w) {
							if(((lx + offset) <= (int)rowData[i * 6 + 0]) && (offset != -1)) {
								int diff = (int)rowData[i * 6 + 0] - (lx + offset);
								counters[i * 3 + 2] = (short)(ox - diff);
							}
						}
					}
				} else {
					newY += counters[i * 3 + 2];
				}
				
				if(clipPad) {
					drawTextWithClipPadding(s[ii], lx, newY + (ii * fontHeight), i, g);
				} else {
					drawClippedText(s[ii], lx, newY + (ii * fontHeight), i, g);
				}
				
				if(offset > 0) {
					if(clipPad) {
						drawTextWithClipPadding(s[ii], lx + offset, newY + (ii * fontHeight), i, g);
					} else {
						drawClippedText(s[ii], lx + offset, newY + (ii * fontHeight), i, g);
					}
				}
			}
			
			if(inset) {
				font.stringWidth(s[0]);
				
				if(!noScroll) {
					if(ox != 0) {
						// Automatic scrolling moves the offset by one step per drawn frame.
						counters[i * 3 + 2] += ox;
					} else {
						counters[i * 3 + 2] += oxx;
					}
				}
			}
		}
	}
	
	/**
	 * Recomputes every derived view and map table after a level loads, so it must run after
	 * loadLevel has filled terrain, actionTable, cells and cellData.
	 */
	public static void updateViewport() {
		clipY = (0);
		viewWidth = (screenWidth - 0);
		viewHeight = ((screenHeight - bottomBarHeight) - 0);
		// Tiles are 24 pixels. A 240-pixel view gives 240 / 24 + 1 = 11 columns, enough for a
		// partly shown tile at either side.
		viewTileX = (viewWidth / 24) + 1;
		viewTileY = (viewHeight / 24) + 1;
		
		if(viewWidth > (viewTileX * 24)) {
			viewTileX++;
		}
		
		if(viewHeight > (viewTileY * 24)) {
			viewTileY++;
		}
		
		// Two extra rows cover tall tiles drawn above their own row.
		viewTileY += 2;
		clipLeft = (mapWidth * 384); 
		clipTop = (mapHeight * 384);
		// scrollX2 and scrollY2 are the view size in 1/16-pixel units. A 240-pixel view gives
		// 3840, and halfScrollX is then 1920.
		scrollX2 = (viewWidth << 4);
		scrollY2 = (viewHeight << 4);
		halfScrollX = (scrollX2 >> 1);
		halfScrollY = (scrollY2 >> 1);
		int i = 0;

		targetValues = new int[entityCount];
		
		// each entity occupies 10 ints in actionTable
		for(int ii = 0; ii < entityCount; ++ii) {
			int ux = actionTable[i + 1];
			int uy = actionTable[i + 2];
			int utx = actionTable[i + 3];
			int uty = actionTable[i + 4];
			// Fields 3 and 4 are offsets in 64ths of a cell. Entity x 5 with offset 32 gives 5 *
			// 384 + 192 + 192 = 2304, the middle of the cell's right half.
			int dx = ((ux * cellWidth) + (((utx * cellWidth) / 64))) + cellHalfW;
			// The y value uses the entity row plus one, so the draw point sits on the bottom edge
			// of its cell.
			int dy = (((uy + 1) * cellHeight) + (((uty * cellHeight) / 64)));
			
			actionTable[i + 5] = dx;
			actionTable[i + 6] = dy;
			
			int cellIndex = (int)(actionTable[i + 0]) * 5;
			byte unitWidth = (byte)cells[cellIndex + 1];
			byte unitHeight = (byte)cells[cellIndex + 2];
			// Fields 7 and 8 become the centre of the cell offset from the entity by the type's
			// bytes 1 and 2. Units walk to that point, and targetValues records its region.
			int cx = ux + unitWidth;
			int cy = uy + unitHeight;
			int md = (cx * cellWidth) + cellHalfW;
			int em = (cy * cellHeight) + cellHalfH;
			
			actionTable[i + 7] = md;
			actionTable[i + 8] = em;
			actionTable[i + 9] = 0;
			i += 10;
			targetValues[ii] = resolveIndex((int)terrain[(cy * mapWidth) + cx]);
		}
		
		groupMasks = new long[entryCount];
		
		// bit d of a group's mask is set when link d touches that group
		for(int j = 0 ; j < entryCount; ++j) {
			long u = 0L;
			int w = 0;
			
			// Bit d of a group's mask is set when link d borders that group.
			for(int d = 0; d < cellCount; ++d) {
				byte a = cellData[w + 0];
				byte b = cellData[w + 1];
				
				if((a == j) || (b == j)) {
					u |= 1L << d;
				}
				
				w += 6;
			}
			
			groupMasks[j] = u;
		}
		
		groupPaths = new byte[entryCount][][];
		
		for(int j = 0; j < entryCount; ++j) {
			long gm = groupMasks[j];
			int gc = GameData.countBits(gm);
			groupPaths[j] = new byte[gc][];
			
			for(int m = 0, d = 0; m < cellCount; ++m) {
				if((((gm >> m) & 0x1L) == 1)) {
					byte[] path = buildGroupPath(j, m);
					groupPaths[j][d] = path;
					d++;
					
					for(int g = 1; g < path.length; ++g) {

					}
				}
			}
		}
		
		if(entryData == null) {
			entryData = new int[entryCount * 6];
		}
		
		int stride = 0;
		
		// centre of each group's tiles on the map
		for(int j = 0; j < entryCount; ++j) {
			int x = 0;
			int y = 0;
			int c = 0;
			int w = 0;
			
			for(int d = 0; d < mapHeight; ++d) {
				for(int m = 0; m < mapWidth; ++m) {
					byte val = (byte)resolveIndex((int)terrain[w]);
					w++;
					
					if(j == val) {
						x += m;
						y += d;
						c++;
					}
				}
			}
			
			if(c != 0) {
				x = x / c;
				y = y / c;
				
				// Groups 5 and 28 use fixed centres instead of the average of their tiles.
				if(j == 5) {
					x = 32;
					y = 24;
				}
				
				if(j == 28) {
					x = 40;
					y = 37;
				}
				
				entryData[stride + 0] = (byte)x;
				entryData[stride + 1] = (byte)y;
			} else {
				// A group with no tiles on the map gets -1, which findNearestUnit and updateAi
				// treat as unusable.
				entryData[stride + 0] = -1;
				entryData[stride + 1] = -1;
			}
			
			stride += 6;
		}
		
		built = true;
	}
	
	// collects every group reachable from group x when starting through link y
	public static byte[] buildGroupPath(int x, int y) {
		int a, b;
		long g = 0;
		boolean start = true;
		long gm = 0; 
		long oo = 0; 
		int j = x;
		
		// g is the set of groups already expanded and gm the set found so far. Both are 64-bit
		// masks, so groups and links must number 64 or fewer.
		do {
			if(start) {
				oo |= 1L << y;
				start = false;
			} else {
				// Only the first step is limited to link y; later groups spread through all their
				// links.
				oo = groupMasks[j];
			}
			
			g |= 1L << j;
			
			for(int m = 0; m < cellCount; ++m) {
				if((((oo >> m) & 1) == 1)) {
					int w = m * 6;
					a = cellData[w + 0];
					b = cellData[w + 1];
					
					if(!(((g >> (long)a) & 1L) == 1) && !(((gm >> (long)a) & 1L) == 1)) {
						gm |= 1L << a;
					}
					
					if(!(((g >> (long)b) & 1L) == 1) && !(((gm >> (long)b) & 1L) == 1)) {
						gm |= 1L << b;
					}
				}
			}
			
			// Picks the lowest group that has been found but not yet expanded; -1 ends the search.
			j = -1;
			
			for(int m = 0; m < entryCount; ++m) {
				if((((gm >> m) & 1) == 1) && !(((g >> m) & 1) == 1)) {
					j = m;
					break;
				}
			}
		} while(j >= 0);
		
		// Slot 0 keeps the starting link, so callers read the groups from index 1.
		byte[] out = new byte[GameData.countBits(gm) + 1];
		out[0] = (byte)y;
		
		for(int i = 1, m = 0; m < entryCount; ++m) {
			if((((gm >> m) & 1) == 1)) {
				out[i] = (byte)m;
				++i;
			}
		}
		
		return out;
	}
	
	/**
	 * Returns the index of the link cell at (x, y), or -1. Several gameplay checks treat a link
	 * cell as passable even when its terrain is negative.
	 */
	public static int findEdgeIndex(int x, int y) {
		int j = (cellCount - 1) * 6;
		int a, b;
		int index = -1;
		
		while(j >= 0) {
			a = (int)cellData[j + 2];
			b = (int)cellData[j + 3];
			
			if(((x == a) && (y == b))) {
				index = j / 6;
				break;
			}
			
			j -= 6;
		}
		
		return index;
	}
	
	/**
	 * A tile image at most two 12-pixel rows high fits in a 24-pixel cell and is drawn in the
	 * ground pass. Taller images are drawn per row by drawTileMarks so they can cover units.
	 */
	public static final boolean isPassable(int id) {
		if(id < 0) {
			return false;
		}
		
		if(tileImages[id][1] <= 2) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isBlocking(int id) {
		if(id < 0) {
			return false;
		}
		
		if(tileImages[id][1] > 2) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Callers use the result as a music track. Ids of 64 and up keep the current track, and any
	 * area with a unit in state 2, or an active battle, gives track 6.
	 */
	public static int getMoveCost(int id) {
		if(id >= 64) {
			return currentTrack;
		}
		
		int t = resolveGroup(resolveIndex(id));
		
		for(int i = 0; i < slotCount; ++i) {
			if((resolveIndex(unitStats[i][17]) == t) && unitStats[i][14] == 2) {
				return 6;
			}
		}
		
		if(activeUnitState[4] > -1) {
			return 6;
		}
		
		switch(t) {
			case 0:
			case 1:
			case 4:
			case 6:
				return 2;
			case 2:
			case 5:
			case 7:
				return 4;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				return 5;
		}
		
		return 2;
	}
	
	/**
	 * Follows field 3 whenever it is 0 or more. terrainId must be a valid area index, or the
	 * lookup throws.
	 */
	public static int resolveGroup(int terrainId) {
		int table = terrainId;
		int groupId = entryData[table * 6 + 3];
		
		if(groupId >= 0) {
			table = groupId;
		}
		
		return table;
	}
	
	/**
	 * Returns -1 for ids outside the area table. An area whose field 5 is 2 stands for the area
	 * named in its field 3.
	 */
	public static int resolveIndex(int terrainId) {
		int table = -1;
		int max = entryData.length / 6;
		
		if((terrainId >= 0) && (terrainId < max)) {
			int i = terrainId * 6;
			table = terrainId;
			
			if(entryData[i + 5] == 2) {
				table = entryData[i + 3];
			}
		}
		
		return table;
	}
	
	/**
	 * Stamps or clears an entity's footprint in terrain. Footprint rows run upward from the
	 * entity's row, and columns start at x plus the footprint's x offset.
	 */
	public static void stampEntityTiles(int i) {
		int u = (int)actionTable[i + 0];
		int type = cells[u * 5 + 4];
		int activity = 0;
		
		// A negative byte 4 marks a type without an image; its absolute value is the image index
		// used to look up the footprint.
		if(type < 0) {
			type = type * -1;
			activity = 0;
		} else {
			activity = 1;
		}
		
		int a = 0, b = 0, c = 0;
		int x = actionTable[i + 1];
		int y = actionTable[i + 2];
		
		// footprints holds rows of {type, width, height, x offset}
		for(int ii = 0; ii < footprints.length; ii += 4) {
			if(footprints[ii + 0] == type) {
				a = footprints[ii + 1];
				b = footprints[ii + 2];
				c = footprints[ii + 3];
				break;
			}
		}
		
		if((activity >= 0) && (a > 0) && (b > 0)) {
			for(int j = y; j > y - b; --j) {
				for(int m = x + c; m < x + c + a; ++m) {
					if((int)terrain[(j * mapWidth) + m] < 0) {
						// For footprint 42 three cells on row 11 get 55 instead of 64; other
						// blocked cells in a footprint become 64.
						if((type == 42) && (((m == 24) && (j == 11)) || ((m == 25) && (j == 11)) || ((m == 26) && (j == 11)))) {
							terrain[(j * mapWidth) + m] = (byte)55;
						} else {
							terrain[(j * mapWidth) + m] = (byte)64;
						}
					}
				}
			}
		}
		
		// Types with an image clear their footprint to -1, making it blocked.
		if(activity == 1) {
			byte id = cells[u * 5 + 0];
			a = 0;
			b = 0;
			c = 0;
			
			for(int ii = 0; ii < footprints.length; ii += 4) {
				if(footprints[ii + 0] == (int)id) {
					a = footprints[ii + 1];
					b = footprints[ii + 2];
					c = footprints[ii + 3];
					break;
				}
			}
			
			if((a > 0) && (b > 0)) {
				for(int j = y; j > y - b; --j) {
					for(int m = x + c; m < x + c + a; ++m) {
						terrain[(j * mapWidth) + m] = (byte)-1;
					}
				}
			}
		}
	}

	/**
	 * Reads the level file. On any read error, including a malformed layer or collision cell, it
	 * returns false and leaves the tables partly filled.
	 */
	public static boolean loadLevel() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(GameData.instance.getClass().getResourceAsStream("very.evil"));
			byte[] entityTypes, backgroundLayer, terrainLayer, collisions;
			byte[][] secondary;
			int[] entities, areaData = entryData;
			int[][] areaPoints = entryLinks;
			byte collisionCount, areaCount;
			int secondaryCount;

			// entity types, 5 bytes each
			dis.readShort();
			int vNumEntries = dis.readShort();
			entityTypes = new byte[vNumEntries * 5];
			cells = entityTypes;
			byte overrideID;
			for (int i = 0; i < vNumEntries; i++) {
				dis.readShort();
				entityTypes[i * 5 + 0] = dis.readByte();
				// Type ids are shifted by 29 into image indices. A type whose image below 84 is
				// missing gets index 84 and stores its negated image index in byte 4; its
				// remaining three bytes are read and dropped.
				overrideID = (byte) (entityTypes[i * 5 + 0] + 29);
				if (overrideID < 84
						&& (GameData.images == null || GameData.images[overrideID] == null || GameData.images[overrideID][0] == null)) {
					// no sprite for this type: skip its data and mark it
					dis.readByte();
					dis.readByte();
					dis.readByte();

					entityTypes[i * 5 + 4] = (byte) -overrideID;

					entityTypes[i * 5 + 0] = 84;
				} else {
					entityTypes[i * 5 + 1] = dis.readByte();
					entityTypes[i * 5 + 2] = dis.readByte();
					entityTypes[i * 5 + 3] = dis.readByte();
					entityTypes[i * 5 + 0] = overrideID;
					entityTypes[i * 5 + 4] = 0;
				}

				// n / n is 1 for any count above zero, so each section moves the loader bar to a
				// fixed value.
				loader.progress = 10 * vNumEntries / vNumEntries + 50;
				Thread.yield();
			}

			// tile images: width, height, then the pixels
			dis.readShort();
			int numTileSets = dis.readShort();
			tileImages = new short[numTileSets][];
			for (int h = 0; h < numTileSets; h++) {
				dis.readShort();
				int width = dis.readShort();
				int height = dis.readShort();
				int pixelCount = width * height;
				byte[] pixels = new byte[pixelCount];
				int slice = 0;
				int scanline = 0;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						pixels[y * width + x] = dis.readByte();
					}
				}
				// Each tile image is stored as {columns, rows, cell indices...}, one short per
				// cell.
				tileImages[h] = new short[2 + width * height];
				tileImages[h][slice++] = (short) width;
				tileImages[h][slice++] = (short) height;
				for (scanline = 0; scanline < pixels.length; scanline++) {
					tileImages[h][slice++] = (short) pixels[scanline];
				}

				loader.progress = 15 * numTileSets / numTileSets + 60;
				Thread.yield();
			}

			// map layers
			dis.readShort();
			dis.readShort();
			dis.readShort();
			int layerMapWidth = dis.readShort();
			int layerMapHeight = dis.readShort();
			byte numLayers = dis.readByte();

			mapWidth = layerMapWidth;
			mapHeight = layerMapHeight;

			int tempWidth = 0;
			int tempHeight = 0;

			byte[][] layers = new byte[numLayers][];
			for (int i = 0; i < numLayers; i++) {
				int layerWidth = dis.readShort();
				int layerHeight = dis.readShort();
				switch (dis.readByte()) {
				case 0: {
					layers[i] = new byte[layerWidth * layerHeight];
					// Raw layers are filled using the map size and stored using the layer width,
					// so both widths must match.
					for (int y = 0; y < layerMapHeight; y++) {
						for (int x = 0; x < layerMapWidth; x++) {
							layers[i][y * layerWidth + x] = dis.readByte();
						}
					}
					break;
				}
				case 3: {
					// run-length encoded
					layers[i] = new byte[layerWidth * layerHeight];
					int xr = 0;
					int yr = 0;
					while (yr < layerHeight) {
						// The run length is an unsigned byte from 0 to 255. A run of 0 writes
						// nothing, and runs wrap onto the next row at layerWidth.
						int rl = (dis.readByte() + 256) & 0xFF;
						byte val = dis.readByte();

						while (--rl >= 0) {
							layers[i][yr * layerWidth + xr] = val;
							if (++xr >= layerWidth) {
								xr = 0;
								yr++;
							}
						}
					}
					break;
				}
				default:
					return false;
				}
				switch (i) {
				case 2: {
					tempWidth = layerWidth;
					tempHeight = layerHeight;
					break;
				}
				default:
					break;
				}

				loader.progress = 10 * numLayers / numLayers + 75;
				Thread.yield();
			}
			backgroundLayer = layers[0];
			terrainLayer = layers[1];
			layerBack = backgroundLayer;
			terrain = terrainLayer;
			byte[] collision = layers[2];
			// collisionCount is a byte, and link indices are later used as bits in a long, so a
			// level may hold at most 64 link cells.
			collisionCount = 0;
			for (int y = 0, p = 0; y < tempHeight; y++) {
				for (int x = 0; x < tempWidth; x++) {
					if (collision[p] >= 0) {
						collisionCount++;
					}
					p++;
				}
			}

			collisions = new byte[collisionCount * 6];
			cellCount = collisionCount;
			cellData = collisions;

			int i = 0;
			int p = 0;
			for (int y = 0; y < tempHeight; y++) {
				for (int x = 0; x < tempWidth; x++) {
					byte typ = collision[p];
					if (typ >= 0) {
						/*
						 * neighbours: A above, B left, C below, D right
						 */
						int tA = terrainLayer[(y - 1) * mapWidth + x];
						int tB = terrainLayer[y * mapWidth + x - 1];
						int tC = terrainLayer[(y + 1) * mapWidth + x];
						int tD = terrainLayer[y * mapWidth + x + 1];
						int tiledef = -1;
						boolean tA_free = tA < 0;
						boolean tB_free = tB < 0;
						boolean tC_free = tC < 0;
						boolean tD_free = tD < 0;

						byte type;

						final byte tWall = 0;

						final byte tPerpendicularWall = 1;
						final byte tPlatform = 2;

						// A link cell counts as a platform when it has a blocked neighbour on both
						// axes or its value is above 8. It is a wall when both its up and down
						// neighbours are free.
						if (!(tB_free && tD_free) && !(tA_free && tC_free)
								|| typ > 8) {
							type = tPlatform;
						} else if (tA_free && tC_free) {
							type = tWall;
						} else {
							type = tPerpendicularWall;
						}

						// first two different non-negative neighbour tiles
						int[] overs = new int[] { tA, tB, tC, tD };
						int i2 = 0;
						// Takes the first open neighbour and then the next one with a different
						// value. A cell without two different open neighbours runs past the array,
						// and the load fails.
						while (tiledef < 0) {
							tiledef = overs[i2++];
						}
						int tileDefTemp = tiledef;
						while (tiledef == tileDefTemp) {
							int ti = overs[i2++];
							if (ti >= 0) {
								tileDefTemp = ti;
							}
						}
						// Each link record is six bytes: two bordering terrain values, x, y, type,
						// and a spare byte that the game uses as a runtime flag.
						collisions[i * 6 + 0] = (byte) tiledef;
						collisions[i * 6 + 1] = (byte) tileDefTemp;
						collisions[i * 6 + 2] = (byte) x;
						collisions[i * 6 + 3] = (byte) y;
						collisions[i * 6 + 4] = (byte) type;
						i++;
					}
					p++;
				}
				loader.progress = 10 * tempHeight / tempHeight + 85;
				Thread.yield();
			}

			/**
			 * NPCs
			 */
			int numEntities = dis.readShort();
			entities = new int[numEntities * 10];
			actionTable = entities;
			entityCount = numEntities;
			for (i = 0; i < numEntities; i++) {

				byte id = dis.readByte();
				byte x = dis.readByte();
				byte y = dis.readByte();
				byte directionality = dis.readByte();
				byte quest = dis.readByte();

				int baseId = i * 10;
				int typeDataPos = id * 5;
				byte type = entityTypes[typeDataPos + 4];
				entities[baseId + 0] = id;
				entities[baseId + 1] = x & 0xFF;
				entities[baseId + 2] = y & 0xFF;
				entities[baseId + 3] = directionality;
				entities[baseId + 4] = quest;

				// Only types without a loaded image have a non-zero byte 4, so only those are
				// stamped into the terrain.
				if (type != 0) {
					stampEntityTiles(baseId);
				}

				// Entity indices found by fixed position (37, 23) and by kind 12 and 14 are kept
				// for scripts and game logic.
				if (x == 37 && y == 23) {
					commandTarget = i;
				}
				byte t = entityTypes[typeDataPos + 3];
				if (t == 12) {
					chestData = i;
				}
				if (t == 14) {
					shopData = i;
				}
			}

			// These cells are forced to 64 after stamping. 64 is neither blocked (negative) nor a
			// region (0..63).
			terrainLayer[mapWidth * 44 + 20] = 64;
			terrainLayer[mapWidth * 44 + 21] = 64;
			terrainLayer[mapWidth * 44 + 22] = 64;

			terrainLayer[mapWidth * 45 + 20] = 64;
			terrainLayer[mapWidth * 45 + 21] = 64;
			terrainLayer[mapWidth * 45 + 22] = 64;

			terrainLayer[mapWidth * 46 + 22] = 64;

			terrainLayer[mapWidth * 47 + 20] = 64;
			terrainLayer[mapWidth * 47 + 21] = 64;
			terrainLayer[mapWidth * 47 + 22] = 64;

			terrainLayer[mapWidth * 52 + 20] = 64;
			terrainLayer[mapWidth * 52 + 21] = 64;
			terrainLayer[mapWidth * 52 + 22] = 64;

			terrainLayer[mapWidth * 53 + 20] = 64;
			terrainLayer[mapWidth * 53 + 21] = 64;
			terrainLayer[mapWidth * 53 + 22] = 64;

			terrainLayer[mapWidth * 54 + 22] = 64;

			dis.readShort();
			secondaryCount = dis.readShort();
			// 30 extra slots past the loaded scripts hold one generated script per unit, at
			// blobCount + unit.
			secondary = new byte[secondaryCount + 30][];
			blobCount = secondaryCount;
			commandBuffers = secondary;
			for (i = 0; i < secondaryCount; i++) {
				int length = dis.readShort();

				secondary[i] = new byte[length];
				dis.readFully(secondary[i], 0, length);
			}

			// areas: 6 ints each, plus a list of point pairs
			dis.readShort();
			int numAreas = dis.readShort();
			areaCount = (byte) numAreas;

			// Area tables already allocated are reused, so the first level loaded fixes their
			// size.
			if (areaData == null) {
				areaData = new int[areaCount * 6];
				areaPoints = new int[areaCount][];
			}
			entryCount = areaCount;
			entryData = areaData;
			entryLinks = areaPoints;

			for (i = 0, p = 0; i < numAreas; i++) {

				dis.readShort();

				int x = dis.readShort();
				int y = dis.readByte();
				int lev = dis.readByte();
				int s = dis.readInt();

				areaData[p + 2] = x;
				areaData[p + 3] = y;
				areaData[p + 4] = s;
				areaData[p + 5] = lev;
				p += 6;

				int pointCount = dis.readByte();
				areaPoints[i] = new int[pointCount * 2];

				for (int j = 0, k = 0; j < pointCount; j++) {
					int val = dis.readShort();
					areaPoints[i][k + 0] = val;
					val = dis.readShort();
					areaPoints[i][k + 1] = val;

					k += 2;
				}
				loader.progress = 5 * numAreas / numAreas + 95;
				Thread.yield();
			}

			// Level load ends by rebuilding the viewport tables and resetting units, cooldowns,
			// sorting and slots. Later levels start from the same state.
			initHud();
			updateViewport();
			initImages();
			resetPhysics();
			resetAllCooldowns();
			resetSort();
			initSlots();
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				dis.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The bottom bar is one font line plus 16 pixels high. The top panel uses the taller of the
	 * font and the icon sprite.
	 */
	public static void initHud() {
		font = fonts[1];
		int fh = font.getHeight();
		byte alh = GameData.spriteMetrics[25][25];
		if (alh > fh) {
			panelHeight = alh + 16;
		} else {
			panelHeight = fh + 16;
		}
		bottomBarHeight = fh + 16;
		setSpriteBounds(2, 11, screenHeight - bottomBarHeight, screenWidth - 22, bottomBarHeight, 156);

		setSpriteScroll(2, -1, 0);
		setSpriteScroll(3, -1, 0);
		setSpriteScroll(4, -1, 0);
		setSpriteScroll(1, -1, 0);
		setSpriteScroll(5, -1, 0);
		setSpriteScroll(11, -1, 0);

		viewHeight = screenHeight - bottomBarHeight;
		miny = clipY;
		maxy = viewHeight;
	}

	/**
	 * Fits the view between the sliding panels and the bottom bar.
	 */
	public static void updateStatus() {
		int miny = GameCanvas.miny;
		int maxy = GameCanvas.maxy;
		if (panelY > miny) {
			maxy -= panelY - miny;
			miny = panelY;
		}
		if (minPanelY > miny) {
			maxy -= minPanelY - miny;
			miny = minPanelY;
		}
		int bottom = miny + maxy;
		int limit = screenHeight - bottomBarHeight;
		// Whatever the panels took from the top is also removed at the bottom, so the view ends at
		// the bottom bar.
		if (bottom != limit) {
			maxy -= limit - bottom;
		}
		clipY = miny;
		viewHeight = maxy;
	}

	public static void paintStatus(Graphics g) {
		if (inLoading) {
			paintResults(g);
			return;
		}

		boolean newDisplay = false;
		int name = -1;
		int type = -1;
		int cur = unitStats[0][17];
		if (cur < 64) {
			cur = unitStats[0][17];
			int base = cur * 6;
			name = entryData[base + 2];
			type = entryData[base + 5];
		}
		if (cur < 64
				&& (currentName != name || stateChanged)) {
			setSpriteScroll(2, -1, 0);
			if (currentName != name) {
				nameFade = 255;
				int track = getMoveCost(cur);

				if (track != currentTrack) {
					GameData.stopMusic();
					currentTrack = track;
					GameData.playMusic(currentTrack);
				}
			}
			currentName = name;
			areaTitle = GameData.getText(name).toUpperCase();
			newDisplay = true;
			stateChanged = false;
		}
		if (!GameData.menuActive) {
			g.setClip(0, 0, screenWidth, screenHeight);
			drawBottomBar(g, newDisplay, bottomBarHeight, false);

			if (nameFade > 0) {
				nameFade = clamp(0, 255, nameFade, -51);
			}

			if (type == 2) {
				g.setColor(0x0099FF);
			} else {
				g.setColor(0xFFFFFF);
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			drawTextBox(areaTitle, 2, font, g);
		}

		paintPanel(g);

		paintOverlay(g);
	}

	/**
	 * Draws a 3-pixel bevelled frame with two fills and two markers scaled against maxValue;
	 * maxValue must not be 0.
	 */
	public static void drawMeter(Graphics g, int x, int y, int width,
			int height, int backgroundColor, int value, int maxValue,
			int precision, boolean showValue) {
		g.setColor(colors[3]);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(colors[19]);
		g.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
		g.setColor(colors[20]);
		g.drawRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1);
		g.setColor(colors[21]);
		g.fillRect(x + 3, y + 3, width - 2 * 3, height - 2 * 3);

		if (showValue) {
			g.setColor(colors[34]);
			int mod = value * (width - 2 * 3) / maxValue;
			g.fillRect(x + 3, y + 3, mod, height - 2 * 3);

			g.setColor(colors[33]);
			mod = precision * (width - 2 * 3) / maxValue;
			g.fillRect(x + 3, y + 3, mod, height - 2 * 3);
			int cursorX = x
					+ 3
					+ value
					* (width - 2 * 3)
					/ maxValue;
			GameData.drawPart(g, 1, cursorX, y + 3, 1, 0, 0);
			cursorX = x + 3
					+ value
					* (width - 2 * 3)
					/ maxValue;
			GameData.drawSprite(g, 1, 20, cursorX, y + 3, false, 0);

			cursorX = x
					+ 3
					+ precision
					* (width - 2 * 3)
					/ maxValue;
			GameData.drawSprite(g, 12, 1, cursorX, y + 3, false, 0);

		}
	}

	/**
	 * Same frame as drawMeter with one fill of value / maxValue; maxValue must not be 0.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width,
			int height, int backgroundColor, int value, int maxValue,
			boolean showValue) {
		g.setColor(colors[3]);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(colors[19]);
		g.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
		g.setColor(colors[20]);
		g.drawRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1);
		g.setColor(colors[21]);
		g.fillRect(x + 3, y + 3, width - 2 * 3, height - 2 * 3);

		if (showValue) {
			g.setColor(backgroundColor);
			g.fillRect(x + 3, y + 3, value * (width - 2 * 3) / maxValue,
					height - 2 * 3);
		}
	}

	public static void paintMenu(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(colors[3]);

		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(colors[0]);
		Font font = fonts[1];
		int offset = font.getHeight();

		offset += 2;
		offset *= 2;

		setSpriteBounds(1, 8, 0, screenWidth - 8 * 2, screenHeight
				- offset, 28);

		drawTextBox(GameData.getText(274), 1, font, g);

		g.setClip(0, 0, screenWidth, screenHeight);
		setSpriteBounds(4, 8, offset, screenWidth - 8 * 2,
				screenHeight - offset, 28);
		drawTextBox(GameData.getText(279) + ": "
				+ GameData.getText(161), 4,
				GameCanvas.font, g);
	}

	public static void paintResults(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);

		int fh = font.getHeight();
		int border = screenWidth / 4;
		byte map = GameData.spriteMetrics[26][31];
		int sb;
		if (GameData.spriteMetrics[24] != null) {
			sb = screenHeight - (bottomBarHeight
					+ (GameData.spriteMetrics[26][39] + GameData.spriteMetrics[26][41])
					+ Math.abs(GameData.spriteMetrics[24][20]));
		} else {
			sb = screenHeight - (bottomBarHeight
					+ (GameData.spriteMetrics[26][39] + GameData.spriteMetrics[26][41]));
		}
		int py = panelHeight >> 1;
		int mh = unitStats[0][11];
		int nh = unitStats[0][3] / 50;

		g.setColor(colors[35]);
		g.fillRect(0, 0, screenWidth, screenHeight);

		drawPanel(g, true, 0, panelHeight, panelHeight);
		drawBottomBar(g, true, bottomBarHeight, false);

		int diff = nh - mh;
		g.setClip(0, 0, screenWidth, screenHeight);

		drawFrame(g, border * 2, panelHeight - 3, border, 9,
				colors[16], unitStats[0][2], 100, true);
		drawFrame(g, border * 3, panelHeight - 3, border, 9,
				colors[18], unitStats[0][0], 100, true);

		// The meter shows both values minus 600 on a 720 scale.
		drawMeter(g, map - 1, sb, screenWidth - 2 * map + 2, 9, colors[1], nh - 600, 720,
				mh - 600, true);

		GameData.drawSprite(g, 25, 3, 9, py, false, 0);
		GameData.drawSprite(g, 25, 8, 2 * border + border / 2, py, false, 0);
		GameData.drawSprite(g, 25, 7, 3 * border + border / 2, py, false, 0);
		GameData.drawSprite(g, 26, 4, 0, sb, false, 0);
		GameData.drawSprite(g, 26, 5, screenWidth, sb, false, 0);

		drawPending = false;
		g.setColor(colors[29]);
		int xo = 13 + GameData.spriteMetrics[25][24];

		setSpriteBounds(1, xo, 0, screenWidth / 2 - 8 - xo,
				panelHeight, 25);
		drawTextBox(unitStats[0][4] + "", 1,
				font, g);

		int textHeight = sb - panelHeight - GameData.spriteSizes[12][1];
		int margin = followDistance;
		setSpriteBounds(11, margin, panelHeight + 0, screenWidth - (margin << 1), textHeight, 25);
		String prefix = GameData.getText(275) + " ";
		String rating;
		// The rating text depends on how far stat 3 / 50 is above stat 11: more than 100, more
		// than 24, or less.
		if (diff > 100) {
			rating = prefix + GameData.getText(278);
		} else if (diff > 24) {
			rating = prefix + GameData.getText(276);
		} else {
			rating = prefix + GameData.getText(277);
		}
		drawTextBox(rating, 11, fonts[2], g);

		int v = bottomBarHeight - fh >> 1;

		g.setClip(0, 0, screenWidth, screenHeight);
		setSpriteBounds(4, 11, screenHeight - bottomBarHeight, screenWidth - 11
				* 2, bottomBarHeight, 156);
		drawTextBox(GameData.getText(274) + " - "
				+ GameData.getText(279) + ": "
				+ GameData.getText(161), 4,
				font, g);
	}

	/**
	 * The panel slides 7 pixels per frame between -49 (hidden) and panelHeight while the menu key
	 * is held.
	 */
	public static boolean paintPanel(Graphics g) {
		boolean pressed = inputState[1] >= 0;
		boolean draw = pressed || panelY > 0;

		// slide the panel in while pressed, out otherwise
		if (pressed) {
			panelY = clamp(-49, panelHeight, panelY, 7);
		} else if (panelY != -49) {
			panelY = clamp(-49, panelHeight, panelY, -7);
		}

		if (draw) {
			int fontHeight = fonts[1].getHeight();

			drawPanel(g, true, 0, panelY, panelY);

			int ak = 35 - fontHeight >> 1;

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(colors[0]);
			setSpriteBounds(3, 11, panelY - panelHeight, screenWidth
					/ 2 - 8, panelHeight, 156);
			drawTextBox(message, 3, font,
					g);

			int border = screenWidth / 4;
			g.setClip(0, 0, screenWidth, screenHeight);
			drawFrame(g, border * 2, panelY - 3, border, 9, colors[16],
					unitStats[0][2], 100, true);
			drawFrame(g, border * 3, panelY - 3, border, 9, colors[18],
					unitStats[0][0], 100, true);

			g.setClip(0, 0, screenWidth, screenHeight);
			int py = panelY / 2 - (panelHeight - panelY);

			GameData.drawSprite(g, 25, 8, border * 2 + border / 2, py,
					false, 0);
			GameData.drawSprite(g, 25, 7, border * 3 + border / 2, py,
					false, 0);
		}
		return false;
	}

	/**
	 * Argument order is (min, max, current, step), unlike GameData.clamp.
	 */
	public static int clamp(int min, int max, int current, int inc) {
		int next = current + inc;
		if (next < min) {
			next = min;
		} else if (next > max) {
			next = max;
		}
		return next;
	}

	public static void paintOverlay(Graphics g) {
		if (screenState != 12 && screenState != 14) {
			return;
		}
		drawCounter(g);
		// blinking cursor
		if ((GameData.menuActive && (GameData.menuFlags >> 1 & 1) == 1) || screenState == 14) {
			drawMessage(g);
		}
	}

	public static void drawBottomBar(Graphics g, boolean fullSize, int h,
			boolean shouldDrawLogo) {
		g.setClip(0, 0, screenWidth, screenHeight);

		int y = screenHeight - h;

		if (fullSize) {
			g.setColor(colors[3]);
			g.drawRect(0, y, screenWidth - 1, h - 1);
			g.setColor(colors[19]);
			g.drawRect(1, y + 1, screenWidth - 2 - 1, h - 2 - 1);
			g.setColor(colors[20]);
			g.drawRect(2, y + 2, screenWidth - 2 * 2 - 1, h - 2 * 2 - 1);
		}
		g.setColor(colors[21]);
		g.fillRect(3, y + 3, screenWidth - 2 * 3, h - 2 * 3);
		GameData.drawSprite(g, 24, 1, 0, screenHeight - h,
				false, 0);
		GameData.drawSprite(g, 24, 2, screenWidth, screenHeight
				- h, false, 0);

		if (shouldDrawLogo && !GameCanvas.framed) {
			GameData.drawSprite(g, 28, 3, screenWidth - 3, screenHeight - 3,
					false, 0);
		}
	}

    static public void drawPanel(Graphics g, boolean flag1, int cornerOffset, int height, int maxH) {
        int borderPad = 0;
        int offsetY = 0;
        if (height < maxH) {
            borderPad = 3;
            offsetY = -3;
        }
        if (flag1) {
            g.setClip(0, offsetY, screenWidth, screenHeight);
            g.setColor(colors[3]);
            g.drawRect(0, offsetY, screenWidth - 1, height + borderPad - 1);
            g.setColor(colors[19]);
            g.drawRect(1, offsetY + 1, (screenWidth - 2) - 1, (height - 2) + borderPad - 1);
            g.setColor(colors[20]);
            g.drawRect(2, offsetY + 2, (screenWidth - 4) - 1, (height - 4) + borderPad - 1);
            g.setColor(colors[21]);
            g.fillRect(3, offsetY + 3, screenWidth - 6, (height - 6) + borderPad);
        }
        GameData.drawSprite(g, 24, 0, 0, height + cornerOffset, false, 0);
        GameData.drawSprite(g, 24, 3, screenWidth, height + cornerOffset, false, 0);
    }

    static public void drawMessage(Graphics g) {
        if (screenState == 14) {
            if (!altText) {
                currentText = GameData.getText((80 + menuIndex));
            } else {
                currentText = GameData.getText(85);
            }
        }

        int i = fonts[1].getHeight();
        int j = bottomBarHeight - 4 - i >> 1;
        int k = 16;

        drawBottomBar(g, true, bottomBarHeight, true);
        if (framed) {
            k = 16 + (8 + GameData.spriteMetrics[28][3]);

            int f = GameData.spriteMetrics[28][4];
            GameData.drawSprite(g, 28, 0, 8, screenHeight - (bottomBarHeight - f) / 2 , false, 0);
            GameData.drawSprite(g, 28, 1, screenWidth - 8, screenHeight - (bottomBarHeight - f) / 2 , false, 0);
        }

        setSpriteBounds(4, k, screenHeight - bottomBarHeight, screenWidth - (k << 1), bottomBarHeight, 156);
        if ((GameData.getCount(GameData.menuId) > 1) || screenState == 14){

            int s = GameData.spriteMetrics[26][25];
            // rowData[25] is the y of box 4 (4 * 6 + 1).
            int a = rowData[25];

            GameData.drawSprite(g, 27, 0, screenWidth >> 1, screenHeight - bottomBarHeight, false, 0);
            GameData.drawSprite(g, 27, 1, screenWidth >> 1, (screenHeight) - 1, false, 0);

        }

        // The menu stack holds two elements per level, so size / 2 is the depth used to pick the
        // text colour.
        if (GameData.menuStack.size()/2 > 4){
            g.setColor(255, 255, 255);
        } else {
            g.setColor(colors[29 + GameData.menuStack.size()/2]);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Compares references, so the scroll restarts whenever a new String object is set, even
        // with equal text.
        if (lastText != currentText) {
                setSpriteScroll(4, -1, 0);
        }

        drawTextBox(currentText, 4, fonts[1], g);
        lastText = currentText;

       if (GameData.menuStack.size()/2 > 0){
            g.setColor(colors[0]);
            String lastLine = (String)textItems.elementAt(GameData.menuStack.size()/2 - 1);
            g.setClip(0, 0, screenWidth, screenHeight);
            setSpriteBounds(5, followDistance, screenHeight - bottomBarHeight - i - followStep, screenWidth - (followDistance << 1), i, 148);
            drawTextBox(lastLine, 5, fonts[1], g);
       }
    }

    static public void drawCounter(Graphics g) {
            int fontHeight = font.getHeight();
        boolean flag = (GameData.menuActive && isGameKey(GameData.menuId)) || screenState == 14;

        if (flag && currentIndex != 0) {
                flag = true;
        } else {
                flag = false;
        }

        boolean leveled = false;
        if (flag || minPanelY > 0) {
            leveled = true;
        }

        if (flag) {
            minPanelY += 7;
            if (minPanelY > panelHeight) {
                minPanelY = panelHeight;
            }
        } else if (minPanelY != -49) {
                minPanelY -= 7;
            if (minPanelY < -49) {
                minPanelY = -49;
            }
        }

        if (leveled) {

            if (currentIndex != 0) {
                activeSlot2 = currentIndex;
            }
            int width = screenWidth / 4;
            drawPanel(g, true, 0, minPanelY, panelHeight);

            g.setClip(0, 0, screenWidth, screenHeight);

            // With 300 experience the root of 30 is 5. The bar then spans 251..360, is 49 of 109
            // full, and the label shows level 6.
            int level = GameData.intSqrt(unitStats[activeSlot2][4] / 10);
            int levelExp = level * level * 10 + 1; //Exp at the start of the current level
            int levelRate = (level + 1) * (level + 1) * 10 - levelExp; // Rate between next level and current one
            int currentLevelExp = unitStats[activeSlot2][4] - levelExp; // Exp gained in the current level

            int barY = panelHeight - 3 - (panelHeight - minPanelY);
            drawFrame(g, 0, barY, width, 9, colors[15], currentLevelExp, levelRate, true); // Draw EXP BAR
            drawFrame(g, width, barY, width, 9, colors[16], unitStats[activeSlot2][1], 100, true);
            drawFrame(g, width * 2, barY, width, 9, colors[17], unitStats[activeSlot2][0], 100, true);
            drawFrame(g, width * 3, barY, width, 9, colors[18], unitStats[activeSlot2][2], 100, true);

            String levelStr = (new StringBuffer()).append("").append(level + 1).toString();

            int j = font.charsWidth(levelStr.toCharArray(), 0, levelStr.length());
            int k = minPanelY / 2 - (panelHeight - minPanelY);
            g.setFont(font);
            g.setColor(colors[29]);

            int l = (panelHeight - fontHeight) / 2 - (panelHeight - minPanelY);

            drawText(levelStr, 8 + GameData.spriteMetrics[25][38], l, g);

            GameData.drawSprite(g, 25, 5, 8, k, false, 0);
            GameData.drawSprite(g, 25, 2, width + width / 2, k, false, 0);
            GameData.drawSprite(g, 25, 4, width * 2 + width / 2, k, false, 0);
            GameData.drawSprite(g, 25, 6, width * 3 + width / 2, k, false, 0);

        } else if (!GameData.menuActive && activeUnitState[0] >= 0 && activeUnitState[4] > -1) {
            int pos = currentTime();
            int min = activeUnitState[1];
            int max = activeUnitState[2];

            int length = max - min;
            int position = max - pos;

            int width = screenWidth - (screenWidth >> 2);
            int x = screenWidth >> 3;
            g.setClip(0, 0, screenWidth, screenHeight);
            drawFrame(g, x, 10, width, 10, colors[36], position, length, true);
        }
    }

    static public void setMessage(Graphics g, String s) {
            currentText = s;
    }

    /**
     * Floating sprites cross the screen. A new one may start when the random roll is 6 or lower,
     * no other is in its slot and the spawn countdown is zero.
     */
    static public void updateSprites(Graphics g) {
            viewHeight = screenHeight;

        if (GameData.spriteSizes[78] != null) {

            int i = GameData.random(100);
            if (i <= 6) {
                int j;
                if (i == 1 || i == 2) {
                        j = 1;
                } else if (i == 3 || i == 4) {
                        j = 2;
                } else {
                        j = 0;
                }

                if (spriteSlots[j][0] == 0 && keyFlags == 0) {

                        spriteMarginY = GameData.spriteSizes[78][1];
                        spriteMarginX = GameData.spriteSizes[78][0];

                    spriteSlots[j][0] = 1;
                    spriteSlots[j][2] = GameData.randomRange(-spriteMarginY, screenHeight + (spriteMarginY << 1));

                    if (spriteSlots[j][2] < 0 || spriteSlots[j][2] > screenHeight + spriteMarginY) {
                            spriteSlots[j][1] = GameData.randomRange(screenWidth >> 1, screenWidth + spriteMarginX);
                    } else {
                            spriteSlots[j][1] = screenWidth + spriteMarginX;
                    }

                    spriteSlots[j][3] = -(spriteMarginX << 1);

                    if (spriteSlots[j][2] < screenHeight >> 1) {
                            spriteSlots[j][4] = GameData.randomRange(screenHeight + spriteMarginY, screenHeight + (spriteMarginY << 1));
                    } else {
                            spriteSlots[j][4] = GameData.randomRange(-(spriteMarginY << 1), spriteMarginY);
                    }

                    spriteSlots[j][5] = 2;
                    spriteSlots[j][6] = 0;

                    if (bubbleRadius == 0) {
                            bubbleRadius = GameData.spriteSizes[78][0] / 2;
                        // The collision distance squared is one full sprite width squared, so
                        // sprites closer than their width bounce apart.
                        bubbleRadiusSq = GameData.spriteSizes[78][0] * GameData.spriteSizes[78][0];
                    }

                    if (j == 0) {
                            spriteSlots[j][7] = 23;
                    } else {
                        if (bubbleOffset == 0) {
                                bubbleOffset = GameData.spriteMetrics[13][4] / 2;
                        }
                        int k = GameData.randomRange(1, slotCount);
                        int l = unitStats[k][20];
                            spriteSlots[j][7] = k;
                        byte spriteId;
                        switch (l) {
                        case 1: // '\001'
                        case 5: // '\005'
                                spriteId = 13;
                            spriteSlots[j][8] = spriteId;
                            break;

                        case 7: // '\007'
                                spriteId = 12;
                            spriteSlots[j][8] = spriteId;
                            break;

                        default:
                                spriteId = 6;
                            spriteSlots[j][8] = spriteId;
                            break;
                        }
                    }

                    // A new sprite that lands too close to an existing one is dropped at once.
                    for (int i1 = 0; i1 < spriteSlots.length; i1++) {
                        if (i1 != j && spriteSlots[i1][0] != 0) {
                            int j1 = (spriteSlots[i1][1] - spriteSlots[j][1]) * (spriteSlots[i1][1] - spriteSlots[j][1])
                                          + (spriteSlots[i1][2] - spriteSlots[j][2]) * (spriteSlots[i1][2] - spriteSlots[j][2]);
                            if (j1 <= bubbleRadiusSq) {
                                spriteSlots[j][0] = 0;
                            }
                        }
                    }

                    // keyFlags counts down the frames until the next spawn, twice the sprite's
                    // half width.
                    keyFlags = bubbleRadius << 1;
                }
            }

            if (keyFlags > 0) {
                keyFlags--;
            }

            for (int slot = 0; slot < spriteSlots.length; slot++) {
                if (spriteSlots[slot][0] == 1) {
                        for (int k1 = slot + 1; k1 < spriteSlots.length; k1++) {
                            if (spriteSlots[k1][0] != 0) {
                            int l1 = (spriteSlots[k1][1] - spriteSlots[slot][1]) * (spriteSlots[k1][1] - spriteSlots[slot][1])
                                          + (spriteSlots[k1][2] - spriteSlots[slot][2]) * (spriteSlots[k1][2] - spriteSlots[slot][2]);
                            if (l1 <= bubbleRadiusSq) {
                                spriteSlots[slot][5] *= -1;
                                spriteSlots[k1][5] *= -1;
                            }
                        }
                    }

                    int j2 = GameData.sin(spriteSlots[slot][6]) / 100;
                    spriteSlots[slot][6] += 20;
                    if (slot == 0) {
                            GameData.drawSprite(g, 78, -1, spriteSlots[0][1], spriteSlots[0][2] + j2, false, 0);
                            GameData.heightOffset = 35;
                        GameData.baseY = spriteSlots[slot][2] + j2 - 16;
                        GameData.drawSprite(g, 1, 20, spriteSlots[0][1] + 6, (spriteSlots[0][2] + j2) - 16, false, 0);
                        GameData.drawSprite(g, 1, 0, spriteSlots[0][1] + 6, (spriteSlots[0][2] + j2) - 16, false, 0);

                        GameData.drawSprite(g, 31, 0, spriteSlots[0][1] + 6, (spriteSlots[0][2] + j2) - 16, false, 0);
                            GameData.heightOffset = 0;
                        GameData.baseY = 0;
                    } else {
                            GameData.drawSprite(g, 78, -1, spriteSlots[slot][1], spriteSlots[slot][2] + j2, false, 0);

                            if (spriteSlots[slot][8] != 12) {
                                GameData.heightOffset = bubbleOffset;
                            GameData.baseY = spriteSlots[slot][2] + j2 - 16;
                        } else {
                                GameData.heightOffset = 20;
                            GameData.baseY = spriteSlots[slot][2] + j2 - 16;
                        }

                        GameData.drawSprite(g, spriteSlots[slot][8], 0, spriteSlots[slot][1] + 6, (spriteSlots[slot][2] + j2) - 16 + bubbleOffset, true, 0);

                        if (spriteSlots[slot][8] != 12) {
                            drawUnitSprites(g, spriteSlots[slot][1] + 6, (spriteSlots[slot][2] + j2) - 16 + bubbleOffset, spriteSlots[slot][7], 0);
                            drawAnimatedUnit(g, spriteSlots[slot][1] + 6, (spriteSlots[slot][2] + j2) - 16 + bubbleOffset, spriteSlots[slot][7], 0);
                            GameData.heightOffset = 0;
                            GameData.baseY = 0;
                            GameData.drawSprite(g, 31, 1, spriteSlots[slot][1] + 6, (spriteSlots[slot][2] + j2) - 16, false, 0);
                        } else {
                            GameData.heightOffset = 0;
                            GameData.baseY = 0;
                            GameData.drawSprite(g, 31, 0, spriteSlots[slot][1] + 6, (spriteSlots[slot][2] + j2) - 16, false, 0);
                        }
                    }

                    if (spriteSlots[slot][3] != spriteSlots[slot][1]) {
                        if (spriteSlots[slot][3] < spriteSlots[slot][1]) {
                                spriteSlots[slot][1] -= spriteSlots[slot][5];
                            if (spriteSlots[slot][1] < spriteSlots[slot][3]) {
                                spriteSlots[slot][1] = spriteSlots[slot][3];
                            }
                        } else {
                                spriteSlots[slot][1] += spriteSlots[slot][5];
                            if (spriteSlots[slot][1] > spriteSlots[slot][3]) {
                                spriteSlots[slot][1] = spriteSlots[slot][3];
                            }
                        }
                    }
                    if (spriteSlots[slot][4] != spriteSlots[slot][2]) {
                        if (spriteSlots[slot][4] < spriteSlots[slot][2]) {
                                spriteSlots[slot][2] -= spriteSlots[slot][5];
                            if (spriteSlots[slot][2] < spriteSlots[slot][4]) {
                                spriteSlots[slot][2] = spriteSlots[slot][4];
                            }
                        } else {
                                spriteSlots[slot][2] += spriteSlots[slot][5];
                            if (spriteSlots[slot][2] > spriteSlots[slot][4]) {
                                spriteSlots[slot][2] = spriteSlots[slot][4];
                            }
                        }
                    }
                    // Sprites more than one sprite size off screen are freed.
                    if (spriteSlots[slot][2] < -spriteMarginY || spriteSlots[slot][2] > screenHeight + spriteMarginY || spriteSlots[slot][1] < -spriteMarginX || spriteSlots[slot][1] > screenWidth + spriteMarginX) {
                            spriteSlots[slot][0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Clips the rectangle to the current view before setting it.
     */
    static public void setClipArea(Graphics g, int x1, int y1, int x2, int y2) {
            int viewW = viewWidth;
            int viewH = viewHeight;

        if (x1 < 0) {
                x2 += x1 - 0;
            x1 = 0;
        }

        if (y1 < 0) {
                y2 += y1 - 0;
            y1 = 0;
        }

        int mx1 = x1 + x2;
        int my1 = y1 + y2;

        if (mx1 > viewW) {
                x2 -= mx1 - viewW;
        }

        if (my1 > viewH) {
                y2 -= my1 - viewH;
        }

        g.setClip(x1, y1, x2, y2);
    }

    /**
     * Camera and map positions are in 1/16-pixel units. The camera is clamped to the map, and
     * units and entities are drawn row by row between the tile passes so tall tiles overlap them
     * in the right order.
     */
    static public void drawMap(Graphics g, int i, int j) {
            // Rounds the scroll position to a whole pixel (a multiple of 16).
            int k = i + 8 >> 4 << 4;
            int l = j + 8 >> 4 << 4;

        if (!built) {
            return;
        }
        if (!imagesReady) {
            return;
        }
            cameraX = k - halfScrollX;
            cameraY = l - halfScrollY;
        if (cameraX < 0) {
            k -= cameraX;
                cameraX = 0;
        }
        if (cameraY < 0) {
            l -= cameraY;
                cameraY = 0;
        }
        int i1 = k + halfScrollX;
        int j1 = l + halfScrollY;
        int k1 = i1 - clipLeft;
        int l1 = j1 - clipTop;
        if (k1 > 0) {
                cameraX -= k1;
        }
        if (l1 > 0) {
                cameraY -= l1;
        }
            tileStartX = cameraX / cellWidth;
            tileStartY = cameraY / cellHeight;
            tileEndX = tileStartX + viewTileX;
            tileEndY = tileStartY + viewTileY;
            // The screen offset of the first tile, in pixels, rounded.
            pixelStartX = (tileStartX * cellWidth - cameraX + 8 >> 4);
            pixelStartY = (tileStartY * cellHeight - cameraY + 8 >> 4);
            pixelEndX = pixelStartX + viewTileX * 24;
            pixelEndY = pixelStartY + viewTileY * 24;
        if (pixelEndX < viewWidth) {
                tileEndX++;
        }
        if (pixelEndY < viewHeight) {
                tileEndY++;
        }
        if (pixelStartX > 0) {
                tileStartX--;
            pixelStartX -= 24;
        }
        if (pixelEndY > 0) {
                tileStartY--;
            pixelStartY -= 24;
        }
        if (tileStartX < 0) {
                pixelStartX -= tileStartX * 24;
                tileStartX = 0;
        }
        if (tileStartY < 0) {
                pixelStartY -= tileStartY * 24;
                tileStartY = 0;
        }
        if (tileEndX >= mapWidth) {
                tileEndX = mapWidth - 1;
        }
        if (tileEndY >= mapHeight) {
                tileEndY = mapHeight - 1;
        }

        setClipArea(g, 0, 0, viewWidth, viewHeight);
        drawTiles(g, pixelStartX, pixelStartY, tileStartX, tileEndX, tileStartY, tileEndY);

        int i2 = pixelStartY;
        // Bit mask of the entities drawn inside the visible rows
        int i3 = 0;
        // Rows one above and one below the view are scanned so entities overlapping the edge are
        // drawn.
        for (int i4 = tileStartY - 1; i4 <= tileEndY + 1; i4++) {
            if (i4 >= 0) {
                int entries[] = collectNear(i4, tileStartX - 1, tileEndX);
                int j4 = 0;

                for (int k4 = 0; k4 < matchCount; k4++) {
                    if (entries.length - 3 > j4) {
                        int l4 = entries[j4 + 2];
                        switch (entries[j4 + 1]) {
                        case 0: // '\0'
                            if (i4 >= tileStartY && i4 <= tileEndY) {
                                drawEntity(g, l4, false);
                                i3 |= 1 << l4;
                            }
                            break;

                        case 1: // '\001'
                            drawEntity(g, l4);
                            break;
                        }
                    }
                    j4 += 3;
                }

                if (i4 >= tileStartY && i4 <= tileEndY) {
                    setClipArea(g, 0, 0, viewWidth, viewHeight);
                    drawTileMarks(g, pixelStartX, i2, tileStartX, tileEndX, i4);
                    i2 += 24;
                }
            }
        }

            // Units not drawn in a visible row still go through drawEntity with hidden set, which
            // advances their animation state without drawing.
            for (int j3 = 0; j3 < slotCount; j3++) {
                if (((i3 >> j3) & 1) != 1) {
                    drawEntity(g, j3, true);
                }
            }

    }

    /**
     * Each tile type in view is composed once into iconImage and then copied to every cell of that
     * type, instead of being built cell by cell.
     */
    static public void drawTiles(Graphics g, int i, int j, int k, int l, int i1, int j1) {
            tileCount = 0;
            rowFlags[0] = 0;
            rowFlags[1] = 0;
            rowFlags[2] = 0;
            rowFlags[3] = 0;
        int k1 = i1 * mapWidth;
        //Collect the tile types in view
        for (int l1 = i1; l1 <= j1; l1++) {
            for (int i2 = k; i2 <= l; i2++) {
                byte tile = layerBack[k1 + i2];
                if (isPassable(tile)) {
                    // rowFlags holds 128 bits, one per tile id from 0 to 127.
                    int i3 = tile >> 5;
                    rowFlags[i3] |= 1 << tile - (i3 << 5);
                }
            }

            k1 += mapWidth;
        }

        //Loop to draw tiles
        setClipArea(g, 0, 0, viewWidth, viewHeight);
        int j2 = 0;
        int j3 = 0;
        if (rowFlags[0] != 0) {
                j3++;
        }
        if (rowFlags[1] != 0) {
                j3++;
        }
        if (rowFlags[2] != 0) {
                j3++;
        }
        if (rowFlags[3] != 0) {
                j3++;
        }
            tileCount = 0;
        while (j3 != 0) {
            int word = j2 >> 5;
            int k2 = j2 - (word << 5);
            if (((rowFlags[word] >> k2) & 1) == 1) {
                int l2 = i;
                int k3 = j;
                rowFlags[word] ^= 1 << k2;
                drawTileRow(j2);
                int i4 = i1 * mapWidth;
                for (int l3 = i1; l3 <= j1; l3++) {
                    for (int i5 = k; i5 <= l; i5++) {
                        if (j2 == layerBack[i4 + i5]) {
                            g.drawImage(iconImage, l2, k3, 20);
                            // Only the first 15 type-3 cells in view get the random sparkle; hits
                            // keeps each one's frame.
                            if (j2 == 3 && tileCount < hits.length) {
                                if (GameData.random(100) < 5 || hits[tileCount] > 1) {
                                    GameData.frames[10] = hits[tileCount];
                                    GameData.drawAnim(g, 10, l2 + 12, k3 + 12);
                                    if (frameCounter % 3 == 0) {
                                        GameData.nextFrame(10);
                                        hits[tileCount] = GameData.frames[10];
                                    }
                                    setClipArea(g, 0, 0, viewWidth, viewHeight);
                                }
                                tileCount++;
                            }
                        }
                        l2 += 24;
                    }

                    k3 += 24;
                    l2 = i;
                    i4 += mapWidth;
                }
            }
            j3 = 0;
            if (rowFlags[0] != 0) {
                    j3++;
            }
            if (rowFlags[1] != 0) {
                    j3++;
            }
            if (rowFlags[2] != 0) {
                    j3++;
            }
            if (rowFlags[3] != 0) {
                    j3++;
            }
            j2++;
        }
        if (frameCounter % 2 == 0) {
            //Animation phase, -1 to 1
            blinkPhase++;
            if (blinkPhase > 1) {
                    blinkPhase = -1;
            }
        }
    }

    /**
     * Composes a tile image from 12-pixel cells into the 24x24 iconImage, so a two-by-two image
     * fills it.
     */
    public static void drawTileRow(int i) {
        Graphics graphics = iconGraphics;
        short tileData[] = tileImages[i];
        int j = 0;
        j++;
        //tileData[0] holds the column count and tileData[1] the row count; the cell indices follow
        int k = tileData[0];
        j++;
        int l = tileData[1];
        int i1 = 0;
        int j1 = 0;
        for (int k1 = 0; k1 < l; k1++) {
            for (int l1 = 0; l1 < k; l1++) {

                //Keep only the low byte of the cell index
                int i2 = tileData[j] & 0xff;
                if (i2 < 0) {
                    graphics.setColor(0);
                    graphics.setClip(i1, j1, 12, 12);
                    graphics.fillRect(i1, j1, 12, 12);
                } else {
                    graphics.drawImage(GameData.tileset[i2], i1, j1, 20);
                }
                i1 += 12;
                j++;
            }

            j1 += 12;
            i1 = 0;
        }

    }

    /**
     * Composes a tall tile image into the 24x72 barImage. After the first call the top two cell
     * rows are skipped, so they keep what was drawn before.
     */
    public static void drawTileRowClipped(int i) {
        Graphics graphics = barGraphics;
        short tileData[] = tileImages[i];
        int j = 0;
        j++;
        int k = tileData[0];
        j++;
        int l = tileData[1];
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        if (rowInit) {
            k1 = 2;
            j = 2 + 2 * k;
        } else {
            rowInit = true;
        }
        for (i1 = k1; i1 < l; i1++) {
            for (int l1 = 0; l1 < k; l1++) {
                int i2 = tileData[j] & 0xff;
                j1 = i1 * 12;
                k1 = l1 * 12;
                if (i2 < 0) {
                    graphics.setColor(0);
                    graphics.setClip(k1, j1, 12, 12);
                    graphics.fillRect(k1, j1, 12, 12);
                } else {
                    graphics.drawImage(GameData.tileset[i2], k1, j1, 20);
                }
                j++;
            }

        }

    }

    /**
     * Draws the tall tiles of one map row, after the entities of that row. Each image is 72 pixels
     * high and drawn 48 pixels above the row, so it rises over the two rows behind it.
     */
    public static void drawTileMarks(Graphics graphics, int x, int y, int startCol, int endCol, int row) {
        bits[0] = 0;
        bits[1] = 0;
        bits[2] = 0;
        bits[3] = 0;
        int rowStart = row * mapWidth;
        for (int col = startCol; col <= endCol; col++) {
            byte typ = (byte) (layerBack[rowStart + col] & 0xff);
            if (isBlocking(typ)) {
                int word = typ >> 5;
                bits[word] |= 1 << typ - (word << 5);
            }
        }
        setClipArea(graphics, 0, 0, viewWidth, viewHeight);
        int chk = 0;
        int id = 0;
        if (bits[0] != 0) {
            id++;
        }
        if (bits[1] != 0) {
            id++;
        }
        if (bits[2] != 0) {
            id++;
        }
        if (bits[3] != 0) {
            id++;
        }
        // draw each marked tile type once, over every column that has it
        while (id > 0) {
            int ind = chk >> 5;
            int bit = chk - (ind << 5);
            if ((bits[ind] >> bit & 1) == 1) {
                bits[ind] ^= 1 << bit;
                drawTileRowClipped(chk);
                int xx = x;
                int yy = y - 48;
                for (int col = startCol; col <= endCol; col++) {
                    if (layerBack[rowStart + col] == chk) {
                        graphics.drawImage(barImage, xx, yy, 20);
                    }
                    xx += 24;
                }
            }
            chk++;
            id = 0;
            if (bits[0] != 0) {
                id++;
            }
            if (bits[1] != 0) {
                id++;
            }
            if (bits[2] != 0) {
                id++;
            }
            if (bits[3] != 0) {
                id++;
            }
        }
    }

    /**
     * Creates the tile buffers once. tileStrip is a row of tile image 1, 48 pixels wider than the
     * screen.
     */
    public static void initImages() {
        if (!imagesReady) {
            if (iconImage == null) {
                iconImage = Image.createImage(24, 24);
                iconGraphics = iconImage.getGraphics();
            }
            if (barImage == null) {
                barImage = Image.createImage(24, barWidth);
                barGraphics = barImage.getGraphics();
            }
            imagesReady = true;
            if (GameData.tileStrip == null) {
                drawTileRow(1);
                GameData.tileStrip = Image.createImage(screenWidth + 48, 24);
                Graphics g = GameData.tileStrip.getGraphics();
                for (int x = 0; x < screenWidth + 48; x += 24) {
                    g.drawImage(iconImage, x, 0, 20);
                }
            }
        }
    }

    /**
     * Among the link paths of region fr that reach region frid, picks the link with the smallest
     * squared distance from frid's centre to the link plus link to (x2, y2). Link notp is skipped
     * unless it is the only path. Returns -1 if fr or frid does not resolve.
     */
    public static byte findNearestUnit(int fr, int frid, int x2, int y2, int notp) {
        byte b = -1;
        int id = resolveIndex(frid);
        int cour = resolveIndex(fr);
        if (cour < 0) {
            return -1;
        }
        if (id < 0) {
            return -1;
        }
        byte[][] paths = groupPaths[cour];
        int amt = paths.length;
        int entry = id * 6;
        int unitX = entryData[entry + 0];
        int unitY = entryData[entry + 1];
        for (int i = 0; i < amt; i++) {
            byte[] pathIds = paths[i];
            int len = pathIds.length;
            if (pathIds[0] != notp || amt <= 1) {
                for (int j = 1; j < len; j++) {
                    if (pathIds[j] == id) {
                        if (b >= 0) {
                            byte b0 = b;
                            byte b1 = pathIds[0];
                            int cell0 = b0 * 6;
                            byte b0x = cellData[cell0 + 2];
                            byte b0y = cellData[cell0 + 3];
                            int d0x = unitX - b0x;
                            int d0y = unitY - b0y;
                            int d = d0x * d0x + d0y * d0y;
                            int cell1 = b1 * 6;
                            byte b1x = cellData[cell1 + 2];
                            byte b1y = cellData[cell1 + 3];
                            int d1x = unitX - b1x;
                            int d1y = unitY - b1y;
                            int e = d1x * d1x + d1y * d1y;
                            int t0x = b0x - x2;
                            int t0y = b0y - y2;
                            d += t0x * t0x + t0y * t0y;
                            int t1x = b1x - x2;
                            int t1y = b1y - y2;
                            if (d < e + (t1x * t1x + t1y * t1y)) {
                                b = b0;
                            } else {
                                b = b1;
                            }
                        } else {
                            b = pathIds[0];
                        }
                    }
                }
            }
        }
        return b;
    }

    static boolean isWalkable(short x, short y) {
        int height = blockGrid.length;
        if (x < blockGrid[0].length && y < height && x >= 0 && y >= 0) {
            return blockGrid[y][x] != 1;
        }
        return false;
    }

    /**
     * The 17x17 and 258-entry arrays are allocated once and kept for every later search.
     */
    static void initPathArrays() {
        if (!pathArraysReady) {
            blockGrid = new byte[16][16];
            openHeap = new short[258];
            listState = new short[17][17];
            openX = new byte[258];
            openY = new byte[258];
            parentX = new byte[17][17];
            parentY = new byte[17][17];
            fCost = new short[258];
            gCost = new short[17][17];
            hCost = new short[258];
            pathArraysReady = true;
        }
    }

    /** Fills the 16x16 search window centred between the two points. */
    public static void updateBlockedGrid(int side, int side2, int ty, int hero, int rt) {
        int mtyp = resolveIndex(rt);
        // Example: start column 10 and goal column 30 put the window centre at 20 and gridOffsetX
        // at 12.
        int centerX = ty + side >> 1;
        int centerY = hero + side2 >> 1;
        gridOffsetX = centerX - 8;
        gridOffsetY = centerY - 8;
        if (gridOffsetX < 0) {
            gridOffsetX = 0;
        }
        if (gridOffsetY < 0) {
            gridOffsetY = 0;
        }
        gridEndX = gridOffsetX + 16;
        gridEndY = gridOffsetY + 16;
        // At the right or bottom edge the window ends at the map border and may be narrower than
        // 16.
        if (gridEndX >= mapWidth) {
            gridEndX -= gridEndX - mapWidth;
        }
        if (gridEndY >= mapHeight) {
            gridEndY -= gridEndY - mapHeight;
        }
        int g = gridOffsetY * mapWidth;
        for (int y = gridOffsetY; y < gridEndY; y++) {
            int ty2 = y - gridOffsetY;
            for (int x = gridOffsetX; x < gridEndX; x++) {
                int tx2 = x - gridOffsetX;
                // A cell is blocked unless its region matches rt's or it holds a link cell from
                // cellData.
                if (resolveIndex(terrain[g + x]) != mtyp && findEdgeIndex(x, y) < 0) {
                    blockGrid[ty2][tx2] = 1;
                } else {
                    blockGrid[ty2][tx2] = 0;
                }
            }
            g += mapWidth;
        }
    }

    /**
     * A* search inside the 16x16 window. Returns 1 when a path was found (or start equals goal),
     * 2 when the goal is blocked or unreachable, 0 when the iteration limit was hit.
     */
    static short findPath(short x1, short y1, short x2, short y2) {
        int result = 0;
        short stone = 0;
        short startX = (short) (x1 - gridOffsetX);
        short startY = (short) (y1 - gridOffsetY);
        short goalX = (short) (x2 - gridOffsetX);
        short goalY = (short) (y2 - gridOffsetY);
        // A path of length zero is reported as success with path set to null.
        if (startX == goalX && startY == goalY) {
            if (path != null) {
                path = null;
            }
            return 1;
        }
        if (!isWalkable(goalX, goalY)) {
            return 2;
        }
        // After about 16000 searches the markers near the short limit, so the grid is cleared and
        // numbering starts again at 10.
        if (listMarker > 32000) {
            for (short x = 0; x < 16; x++) {
                for (short y = 0; y < 16; y++) {
                    listState[x][y] = 0;
                }
            }
            listMarker = 10;
        }
        // Each search raises listMarker by 2. A cell is closed when listState equals listMarker
        // and open when it equals listMarker - 1, so older values never match and the grid needs
        // no clearing between searches.
        listMarker += 2;
        short openMarker = (short) (listMarker - 1);
        pathLength = 0;
        gCost[startX][startY] = 0;
        short openCount = 1;
        // openHeap is a 1-based binary min-heap of node ids ordered by fCost. The start node gets
        // id 1.
        openHeap[1] = 1;
        openX[1] = (byte) startX;
        openY[1] = (byte) startY;
        int ty = 0;
        do {
            if (openCount == 0) {
                result = 2;
                break;
            }
            // take the cheapest node off the open list and close it
            short cX = (short) openX[openHeap[1]];
            short cY = (short) openY[openHeap[1]];
            listState[cX][cY] = listMarker;
            openCount--;
            // The last heap entry moves to the root and sinks below any child whose fCost is lower
            // or equal.
            openHeap[1] = openHeap[openCount + 1];
            short x = 1;
            while (true) {
                short w = x;
                short child = (short) (w << 1);
                if (child + 1 <= openCount) {
                    if (fCost[openHeap[w]] >= fCost[openHeap[child]]) {
                        x = child;
                    }
                    if (fCost[openHeap[x]] >= fCost[openHeap[child + 1]]) {
                        x = (short) (child + 1);
                    }
                } else if (child <= openCount && fCost[openHeap[w]] >= fCost[openHeap[child]]) {
                    x = child;
                }
                if (w == x) {
                    break;
                }
                short t = openHeap[w];
                openHeap[w] = openHeap[x];
                openHeap[x] = t;
            }
            short ymin = (short) (cY - 1);
            short ymax = (short) (cY + 1);
            short xmin = (short) (cX - 1);
            short xmax = (short) (cX + 1);
            for (short y = ymin; y <= ymax; y++) {
                for (short nx = xmin; nx <= xmax; nx++) {
                    boolean offX = nx != cX;
                    boolean offY = y != cY;
                    // only straight neighbours inside the window that are not closed or blocked
                    if ((!offX || !offY) && nx >= 0 && y >= 0 && nx < 16 && y < 16 && listState[nx][y] != listMarker
                            && blockGrid[y][nx] != 1) {
                        if (listState[nx][y] != openMarker) {
                            // new node: add it to the open list
                            stone++;
                            short slot = (short) (openCount + 1);
                            // Every cell is pushed at most once per search, so ids stay within
                            // 1..256 and fit the 258-entry arrays. Id 1 is reused here after the
                            // start node was popped.
                            openHeap[slot] = stone;
                            openX[stone] = (byte) nx;
                            openY[stone] = (byte) y;
                            int stepCost = Math.abs(nx - cX) == 1 && Math.abs(y - cY) == 1 ? 99 : 2;
                            gCost[nx][y] = (short) (gCost[cX][cY] + stepCost);
                            // Each Manhattan step to the goal weighs 10 against a step cost of 2,
                            // so the heuristic dominates. A node three cells from the goal has h =
                            // 30 whatever its g.
                            hCost[openHeap[slot]] = (short) (10 * (Math.abs(nx - goalX) + Math.abs(y - goalY)));
                            fCost[openHeap[slot]] = (short) (gCost[nx][y] + hCost[openHeap[slot]]);
                            parentX[nx][y] = (byte) cX;
                            parentY[nx][y] = (byte) cY;
                            // The new node rises while its fCost is not greater than its parent's.
                            while (slot != 1) {
                                short parent = (short) (slot >> 1);
                                if (fCost[openHeap[slot]] > fCost[openHeap[parent]]) {
                                    break;
                                }
                                short t = openHeap[parent];
                                openHeap[parent] = openHeap[slot];
                                openHeap[slot] = t;
                                slot = parent;
                            }
                            openCount++;
                            listState[nx][y] = openMarker;
                        } else {
                            // already open: keep the cheaper route
                            int stepCost = Math.abs(nx - cX) == 1 && Math.abs(y - cY) == 1 ? 99 : 2;
                            short d = (short) (gCost[cX][cY] + stepCost);
                            if (d < gCost[nx][y]) {
                                parentX[nx][y] = (byte) cX;
                                parentY[nx][y] = (byte) cY;
                                gCost[nx][y] = d;
                                // The heap has no position index, so a cheaper route to an open
                                // node is found by scanning it.
                                for (short k = 1; k <= openCount; k++) {
                                    if (openX[openHeap[k]] == nx && openY[openHeap[k]] == y) {
                                        fCost[openHeap[k]] = (short) (gCost[nx][y] + hCost[openHeap[k]]);
                                        short pos = k;
                                        while (pos != 1) {
                                            short parent = (short) (pos >> 1);
                                            if (fCost[openHeap[pos]] >= fCost[openHeap[parent]]) {
                                                break;
                                            }
                                            short t = openHeap[parent];
                                            openHeap[parent] = openHeap[pos];
                                            openHeap[pos] = t;
                                            pos = parent;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The search stops as soon as the goal is opened, not when it is closed.
            if (listState[goalX][goalY] == openMarker) {
                result = 1;
                break;
            }
        } while (ty++ < 2500);
        if (result == 1) {
            short i = goalX;
            short j = goalY;
            // The first walk counts the steps from the goal back to the start. The second fills
            // path from the end, so path runs start to goal with the start cell left out.
            do {
                short iNext = (short) parentX[i][j];
                j = (short) parentY[i][j];
                i = iNext;
                pathLength++;
            } while (i != startX || j != startY);
            // path holds x, y byte pairs, so map coordinates must be below 128.
            path = new byte[pathLength * 2];
            i = goalX;
            j = goalY;
            short ix = (short) (pathLength << 1);
            do {
                ix -= 2;
                path[ix] = (byte) i;
                path[ix + 1] = (byte) j;
                short iNext = (short) parentX[i][j];
                j = (short) parentY[i][j];
                i = iNext;
            } while (i != startX || j != startY);
            int len = path.length;
            for (int q = 0; q < len; q += 2) {
                // Converts window coordinates back to map coordinates.
                path[q] += gridOffsetX;
                path[q + 1] += gridOffsetY;
            }
        }
        return (short) result;
    }

    /**
     * Runs every 2.5 s of game time and drifts stats 2 and 3 for unit 0 and role 1 and 5 units.
     */
    public static void updateUnits() {
        int xad = 0;
        for (int u = 0; u < slotCount; u++) {
            int tp = unitStats[u][20];
            int link = inputState[xad + 1];
            boolean isFullHp = (unitStats[u][13] >> 7 & 1) == 1;
            // True when the unit's input slot runs a script other than its own generated one.
            boolean nPart = link >= 0 && link != blobCount + 0 + u;
            boolean effectActive = activeUnitState[0] >= 0;
            boolean hidden = (unitStats[u][13] >> 1 & 1) == 1 || (unitStats[u][13] >> 9 & 1) == 1;
            switch (tp) {
                case 0:
                    {
                        if (!isFullHp && !nPart && !effectActive) {
                            addClamped(u, 2, 0, 100, -1);
                            if (unitStats[u][2] < 10) {
                                unitStats[u][3]--;
                            }
                            if (unitStats[u][3] < 0) {
                                unitStats[u][3] = 0;
                            }
                        }
                        int ttp = 0;
                        for (int at = 0; at < slotCount; at++) {
                            if (unitStats[at][20] == 1) {
                                ttp++;
                            }
                        }
                        if (ttp <= 0 && !effectActive) {
                            unitStats[u][3] -= 50;
                        }
                        if (unitStats[u][2] >= 90) {
                            unitStats[u][3]++;
                        }
                        break;
                    }
                case 1:
                case 5:
                    if (!hidden) {
                        if (!isFullHp && !nPart && !effectActive) {
                            adjustHealth(u, -1);
                            if (unitStats[u][2] < 50) {
                                unitStats[u][3]--;
                            }
                            if (unitStats[u][2] < 20) {
                                unitStats[u][3]--;
                            }
                        }
                    } else {
                        unitStats[u][3] += 3;
                    }
                    if (unitStats[u][2] > 50) {
                        unitStats[u][3]++;
                    }
                    if (effectActive && !nPart && GameData.random(3) == 0) {
                        adjustHealth(u, -1);
                    }
                    if (unitStats[0][4] <= 0) {
                        unitStats[u][3] -= 5;
                        unitStats[u][2]--;
                    }
                    break;
                default:
                    break;
            }
            xad += 6;
        }
    }

    public static void addClamped(int loc, int nm, int mi, int ma, int toa) {
        unitStats[loc][nm] += toa;
        if (unitStats[loc][nm] < mi) {
            unitStats[loc][nm] = mi;
        }
        if (unitStats[loc][nm] > ma) {
            unitStats[loc][nm] = ma;
        }
    }

    public static int countUnitsInGroup(int g, int typ) {
        int y = 0;
        if (g < 0) {
            return 0;
        }
        int g2 = resolveGroup(g);
        for (int u = 0; u < slotCount; u++) {
            if (unitStats[u][20] == typ && resolveGroup(unitStats[u][17]) == g2) {
                y++;
            }
        }
        return y;
    }

    /**
     * Type 7 appears within a few cells of unit 0 in the same region and loops until it finds such
     * a cell. Other types start at cell (27, 1), the same cell onArrival sends leaving units to.
     */
    public static void spawnUnit(int u, int type) {
        resetUnit(u);
        int minu = u * 29;
        switch (type) {
            case 7:
                {
                    int originX = unitPositions[2];
                    int originY = unitPositions[3];
                    boolean in = false;
                    int fil = resolveIndex(unitStats[0][17]);
                    // place near unit 0 on a tile of the same region
                    while (!in) {
                        unitPositions[minu + 2] = originX + (-GameData.randomRange(0, 5) + 2);
                        unitPositions[minu + 3] = originY + (-GameData.randomRange(0, 5) + 2);
                        unitPositions[minu + 0] = unitPositions[minu + 2] * cellWidth + cellHalfW;
                        unitPositions[minu + 1] = unitPositions[minu + 3] * cellHeight + cellHalfH;
                        unitPositions[minu + 15] = unitPositions[minu + 0];
                        unitPositions[minu + 16] = unitPositions[minu + 1];
                        int indx = unitPositions[minu + 2] + mapWidth * unitPositions[minu + 3];
                        if (indx >= 0 && indx < terrain.length) {
                            byte tile = terrain[indx];
                            in = resolveIndex(tile) == fil;
                            unitStats[u][17] = tile;
                            if (tile < 0 || tile >= 64) {
                                unitStats[u][17] = -4;
                            }
                        }
                    }
                    unitPositions[minu + 21] = 0;
                    unitStats[u][19] = 0;
                    unitStats[u][21] = -1;
                    unitStats[u][14] = 15;
                    unitStats[u][20] = type;
                    unitStats[u][0] = 0;
                    unitStats[u][12] = 30;
                    unitStats[u][11] = -1;
                    assignSlot(u, -1, 200);
                    unitStats[u][12] = 110;
                    setDirection(u, 2);
                    break;
                }
            default:
                {
                    boolean unique = false;
                    int nameId = -1;
                    // The loop needs an unused name id in the range, or it never ends.
                    if (type == 1 || type == 5) {
                        // pick a name id not used by another unit
                        while (!unique) {
                            nameId = GameData.randomRange(203, 228);
                            unique = true;
                            for (int w = 0; w < slotCount; w++) {
                                if (unitStats[w][12] == nameId && w != u) {
                                    unique = false;
                                }
                            }
                        }
                    }
                    if (type == 2) {
                        nameId = 301;
                    }
                    if (type == 6) {
                        nameId = 384;
                    }
                    unitStats[u][12] = nameId;
                    unitStats[u][19] = -1;
                    unitStats[u][21] = -1;
                    unitStats[u][13] &= ~0x10;
                    unitStats[u][14] = 0;
                    unitStats[u][11] = GameData.randomRange(216, 296);
                    unitPositions[minu + 21] = GameData.randomRange(32, 48);
                    unitPositions[minu + 22] = u;
                    setGoal(u, -1, -1);
                    assignSlot(u, -1, 200);
                    setDirection(u, 2);
                    resetUnit(u, -1);
                    unitPositions[minu + 0] = 27 * cellWidth + cellHalfW;
                    unitPositions[minu + 1] = 1 * cellHeight + cellHalfH;
                    unitPositions[minu + 2] = 27;
                    unitPositions[minu + 3] = 1;
                    unitStats[u][17] = terrain[1 * mapWidth + 27];
                    if (unitStats[u][17] < 0 || unitStats[u][17] >= 64) {
                        unitStats[u][17] = -2;
                    }
                    unitStats[u][20] = type;
                    unitStats[u][3] = 50;
                    if (type != 5 && type != 1) {
                        fillRandomSlots(u);
                    } else {
                        fillRandomSlotsTwo(u);
                    }
                    resetUnit(u, -1);
                    break;
                }
        }
    }

    /**
     * Full reset of a slot: fresh stat and flag arrays, no path, no script, and all position
     * fields zero.
     */
    public static void resetUnit(int h) {
        unitStats[h] = new int[30];
        entityFlags[h] = new byte[10];
        extraSlots[h] = new byte[3];
        animState[h] = new int[4];
        entityPaths[h] = null;
        commandBuffers[blobCount + 0 + h] = null;
        leftLinks[h] = new int[15];
        reverseSlots[h] = new int[15];
        leftLinkCounts[h] = 0;
        reverseLinkedCount[h] = 0;
        unitStats[h][15] = -1;
        unitStats[h][16] = -1;
        unitStats[h][17] = -3;
        unitStats[h][19] = -1;
        unitStats[h][20] = -1;
        unitStats[h][21] = -1;
        unitStats[h][22] = -1;
        unitStats[h][28] = -1;
        int ric = h * 29;
        int ric2 = (h + 1) * 29;
        for (int k = ric; k < ric2; k++) {
            unitPositions[k] = 0;
        }
        int q = h * 6;
        for (int p = 0; p < 6; p++) {
            inputState[q + p] = -1;
        }
    }

    /**
     * Runs every 150 s. A role-1 unit ages by one and, once stat 3 / 50 no longer exceeds its age
     * or the age reaches 336, says its line once (flag bit 8).
     */
    public static void showUnitMessages() {
        for (int u = 0; u < slotCount; u++) {
            switch (unitStats[u][20]) {
                case 0:
                    unitStats[u][11]++;
                    break;
                case 1:
                    {
                        unitStats[u][11]++;
                        int pTi = unitStats[u][3] / 50 - unitStats[u][11];
                        boolean says = (unitStats[u][13] >> 8 & 1) == 1;
                        if (pTi <= 0 && !says) {
                            unitStats[u][13] |= 0x100;
                            int nameId = unitStats[u][12];
                            showDialog(GameData.getText(nameId) + ":\n" + GameData.getText(141));
                            if ((unitStats[0][13] >> 15 & 1) != 1) {
                                unitStats[0][13] |= 0x8000;
                                showDialog(GameData.getText(349) + "\n" + GameData.getText(348));
                            }
                        }
                        if (unitStats[u][11] >= 336 && !says) {
                            unitStats[u][13] |= 0x100;
                            int nameId = unitStats[u][12];
                            showDialog(GameData.getText(nameId) + ":\n" + GameData.getText(140));
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

  /**
   * Deletes a unit by shifting every later unit down one slot. References to later units are
   * lowered by one and references to the removed unit become -1.
   */
  public static void removeObject(int unitIndex)
  {
    if (unitIndex < slotCount - 1) {
      int sourceIndex = unitIndex + 1;
      int copyCount = slotCount - sourceIndex;
      System.arraycopy(hp, sourceIndex, hp, unitIndex, copyCount);
      System.arraycopy(branchFlags, sourceIndex, branchFlags, unitIndex, copyCount);
      System.arraycopy(attack, sourceIndex, attack, unitIndex, copyCount);
      System.arraycopy(defense, sourceIndex, defense, unitIndex, copyCount);
      for (int i = 0; i < slotCount; i++)
      {
        int size = leftLinkCounts[i];
        for (int j = 0; j < size; j++) {
          if (leftLinks[i][j] > unitIndex) {
            leftLinks[i][j] -= 1;
          }
        }
        size = reverseLinkedCount[i];
        for (int j = 0; j < size; j++) {
          if (reverseSlots[i][j] > unitIndex) {
            reverseSlots[i][j] -= 1;
          }
        }
      }
      System.arraycopy(leftLinkCounts, sourceIndex, leftLinkCounts, unitIndex, copyCount);
      
      System.arraycopy(reverseLinkedCount, sourceIndex, reverseLinkedCount, unitIndex, copyCount);
      
      System.arraycopy(perceptionRange, sourceIndex, perceptionRange, unitIndex, copyCount);
      
      int snrSourceIndex = (unitIndex + 1) * 6;
      int dstIndex = unitIndex * 6;
      int snrCount = (slotCount - (unitIndex + 1)) * 6;
      System.arraycopy(inputState, snrSourceIndex, inputState, dstIndex, snrCount);
      
      // Per-unit script slots shift with the units, so running script indices above the removed
      // unit's slot drop by one.
      int snrThreshold = (slotCount - slotCount) + blobCount + unitIndex;
      for (int i = 0; i < slotCount; i++)
      {
        int idx = i * 6;
        if (inputState[(idx + 1)] > snrThreshold)
          inputState[(idx + 1)] -= 1;
      }
      int physicsSourceIndex = (unitIndex + 1) * 29;
      dstIndex = unitIndex * 29;
      int physicsCount = (slotCount - (unitIndex + 1)) * 29;
      System.arraycopy(unitPositions, physicsSourceIndex, unitPositions, dstIndex, physicsCount);
      
      int previewCount = unitIndex + 1;
      for (int i = 0; i < previewCount; i++)
      {
        int previewTeam = unitStats[i][22];
        if (unitStats[i][19] == unitIndex) {
          unitStats[i][19] = -1;
        }
        if (previewTeam > unitIndex)
        {
          unitStats[i][22] -= 1;
        } else if (previewTeam == unitIndex) {
          unitStats[i][22] = -1;
        }
      }
      for (int i = previewCount; i < slotCount; i++)
      {
        int previewTeam = unitStats[i][22];
        int previewTarget = unitStats[i][19];
        if (previewTarget > unitIndex) {
          unitStats[i][19] -= 1;
        } else if (previewTarget == unitIndex) {
          unitStats[i][19] = -1;
        }
        if (previewTeam > unitIndex)
        {
          unitStats[i][22] -= 1;
        } else if (previewTeam == unitIndex) {
          unitStats[i][22] = -1;
        }
        entityFlags[(i - 1)] = entityFlags[i];
        extraSlots[(i - 1)] = extraSlots[i];
        unitStats[(i - 1)] = unitStats[i];
        animState[(i - 1)] = animState[i];
        entityPaths[(i - 1)] = entityPaths[i];
        leftLinks[(i - 1)] = leftLinks[i];
        reverseSlots[(i - 1)] = reverseSlots[i];
        commandBuffers[((slotCount - slotCount) + blobCount + (i - 1))] = commandBuffers[((slotCount - slotCount) + blobCount + i)];
      }
    }
    if ((isGameKey(GameData.menuId)) && 
      (currentIndex == unitIndex)) {
      GameData.menuActive = false;
    }
    slotCount -= 1;
  }
  
  public static boolean isActive(int unitIndex)
  {
    return ((unitStats[unitIndex][20] == 1) || (unitStats[unitIndex][20] == 5)) && (
      ((unitStats[unitIndex][13] >> 8 & 0x1) != 1) && ((unitStats[unitIndex][13] >> 1 & 0x1) != 1) && ((unitStats[unitIndex][13] >> 9 & 0x1) != 1) && ((unitStats[unitIndex][13] >> 0 & 0x1) != 1));
  }
  
  public static boolean isGameKey(int mode)
  {
    return (mode == 12) || (mode == 7) || (mode == 8) || (mode == 34) || (mode == 35);
  }
  
  public static void resetPhysics()
  {
    if (unitPositions == null) {
      unitPositions = new int[870];
    }
    int i = unitPositions.length;
    while (i > 0) {
      unitPositions[(--i)] = 0;
    }
    i = unitPositions.length;
    for (int k = 0; k < i; k += 29)
    {
      unitPositions[(k + 9)] = 16;
      unitPositions[(k + 10)] = 0;
      
      unitPositions[(k + 13)] = 64;
      unitPositions[(k + 14)] = 0;
      GameData.randomRange(0, 1500);
      GameData.randomRange(0, 1500);
      
      unitPositions[(k + 11)] = 64;
      unitPositions[(k + 12)] = 0;
      unitPositions[(k + 26)] = 0;
      unitPositions[(k + 27)] = 0;
    }
  }
  
  public static void setGoal(int unitIndex, int goalX, int goalY)
  {
    int u = unitIndex * 29;
    unitPositions[(u + 6)] = goalX;
    unitPositions[(u + 7)] = goalY;
  }
  
  public static void setShape(int unitIndex, int[] shape)
  {
    entityPaths[unitIndex] = shape;
  }
  
  public static int[] getShape(int unitIndex)
  {
    return entityPaths[unitIndex];
  }
  
  /**
   * Returns the index of the first waypoint not yet used (x and y both 0 or more), or -1.
   */
  public static int findFirstValidIndex(int shapeOffset)
  {
    int result = -1;
    int[] poly = entityPaths[shapeOffset];
    if (poly != null)
    {
      int vertCount = poly.length / 3;
      int k = 0;
      for (int i = 0; i < vertCount; i++)
      {
        int x = poly[(k + 0)];
        int y = poly[(k + 1)];
        if ((x >= 0) && (y >= 0))
        {
          result = i;
          return result;
        }
        k += 3;
      }
    }
    return result;
  }
  

  /**
   * Returns the neighbour cell of a link whose terrain equals targetRegion in slots 0 and 1, and
   * another open neighbour in slots 3 and 4, or -1.
   */
  public static int[] getNeighborCells(int cellIndex, int targetRegion)
  {
    int offset = 0;
    neighborCells[0] = -1;
    neighborCells[1] = -1;
    offset += 3;
    neighborCells[3] = -1;

    neighborCells[4] = -1;
    int base = cellIndex * 6;
    byte col = cellData[(base + 2)];
    byte row = cellData[(base + 3)];
    
    byte up = -1;
    byte down = -1;
    byte left = -1;
    byte right = -1;
    if (row - 1 >= 0)
    {
      offset = (row - 1) * mapWidth;
      up = terrain[(col + offset)];
    }
    if (row + 1 < mapHeight)
    {
      offset = (row + 1) * mapWidth;
      down = terrain[(col + offset)];
    }
    if (col + 1 < mapWidth)
    {
      offset = row * mapWidth;
      right = terrain[(col + 1 + offset)];
    }
    if (col - 1 >= 0)
    {
      offset = row * mapWidth;
      left = terrain[(col - 1 + offset)];
    }
    int towardX = -1;
    int towardY = -1;
    int otherX = -1;
    int otherY = -1;
    // A neighbour only counts when the cell on the opposite side differs. The left/right checks
    // come later and win when both axes qualify.
    if ((up >= 0) && (up != down))
    {
      if (up == targetRegion)
      {
        towardX = col;
        towardY = row - 1;
      }
      else
      {
        otherX = col;
        otherY = row - 1;
      }
    }
    if ((down >= 0) && (up != down))
    {
      if (down == targetRegion)
      {
        towardX = col;
        towardY = row + 1;
      }
      else
      {
        otherX = col;
        otherY = row + 1;
      }
    }
    if ((left >= 0) && (left != right))
    {
      if (left == targetRegion)
      {
        towardX = col - 1;
        towardY = row;
      }
      else
      {
        otherX = col - 1;
        otherY = row;
      }
    }
    if ((right >= 0) && (left != right))
    {
      if (right == targetRegion)
      {
        towardX = col + 1;
        towardY = row;
      }
      else
      {
        otherX = col + 1;
        otherY = row;
      }
    }
    offset = 0;
    neighborCells[0] = towardX;
    neighborCells[1] = towardY;
    offset += 3;
    neighborCells[3] = otherX;
    neighborCells[4] = otherY;
    
    return neighborCells;
  }
  
  /**
   * Builds a three-waypoint route through the chosen link. Each waypoint is (x, y, flags) in
   * 1/16-pixel units; the first waypoint has flag bits 0 and 1 set and the others have them clear.
   */
  public static void planRoute(int unitIndex, int fromCell, int toCell)
  {
    int u = unitIndex * 29;
    int col = unitPositions[(u + 2)];
    int row = unitPositions[(u + 3)];
    int goal = resolveIndex(toCell);
    int start = resolveIndex(fromCell);
    if ((col >= 0) && (row >= 0) && (goal >= 0))
    {
      byte next = findNearestUnit(goal, start, col, row, unitStats[unitIndex][21]);
      if (next < 0)
      {
        unitStats[unitIndex][21] = -1;
        findNearestUnit(goal, start, col, row, -1);
      }
      if (next >= 0)
      {
        unitStats[unitIndex][21] = next;
        int cellBase = next * 6;
        byte cellCol = cellData[(cellBase + 2)];
        byte cellRow = cellData[(cellBase + 3)];
        
        int[] neighbors = getNeighborCells(next, goal);
        int k = 0;
        int fromX = neighbors[k];
        int fromY = neighbors[(k + 1)];
        k += 3;
        int toX = neighbors[k];
        int toY = neighbors[(k + 1)];
        int halfWidth = cellWidth >> 1;
        int halfHeight = cellHeight >> 1;
        int n = 0;
        int[] shape = new int[9];
        shape[0] = (fromX * cellWidth + halfWidth);
        shape[1] = (fromY * cellHeight + halfHeight);
        shape[2] |= 0x1;
        shape[2] |= 0x2;
        n += 3;
        shape[3] = (cellCol * cellWidth + halfWidth);
        // The middle waypoint sits 384 >> 3 = 48 units, 3 pixels, above the bottom edge of the
        // link cell.
        shape[4] = ((cellRow + 1) * cellHeight - (cellWidth >> 3));
        shape[5] &= 0xFFFFFFFE;
        shape[5] &= 0xFFFFFFFD;
        n += 3;
        shape[6] = (toX * cellWidth + halfWidth);
        shape[7] = (toY * cellHeight + halfHeight);
        shape[8] &= 0xFFFFFFFE;
        shape[8] &= 0xFFFFFFFD;
        setShape(unitIndex, shape);
      }
    }
  }
  
  /**
   * Adds up the seek force toward the goal, a quarter of the wander force and twice the separation
   * force. After the move, a unit that entered a blocked cell steps back.
   */
  public static void updateMotion(int unitIndex)
  {
    totalForce[0] = 0;
    totalForce[1] = 0;
    int u = unitIndex * 29;
    int goalX = unitPositions[(u + 6)];
    int goalY = unitPositions[(u + 7)];
    findFirstValidIndex(unitIndex);
    int state = unitStats[unitIndex][20];
    boolean detached = (state == 0) && (unitStats[unitIndex][22] < 0);
    // Without a goal the unit stops, and its velocity and measured speed are cleared.
    if ((goalX >= 0) && (goalY >= 0))
    {
      int[] step = computeStep(unitIndex, goalX, goalY, true);
      totalForce[0] += step[0];
      totalForce[1] += step[1];
      if (((unitPositions[(u + 24)] >> 0 & 0x1) != 1) && ((unitPositions[(u + 24)] >> 1 & 0x1) != 1) && (!detached)) {}
      boolean wander = ((unitPositions[(u + 24)] >> 1 & 0x1) != 1) && (!detached);
      

      // Separation is skipped for units following a target and for role 7.
      boolean separate = (!detached) && (unitStats[unitIndex][19] < 0) && (state != 7);
      if (wander)
      {
        int[] nudge = randomNudge(unitIndex);
        totalForce[0] += nudge[0] >> 2;
        totalForce[1] += nudge[1] >> 2;
      }
      if (separate)
      {
        int[] repulse = avoidObstacles(unitIndex);
        totalForce[0] += (repulse[0] << 1);
        totalForce[1] += (repulse[1] << 1);
      }
      moveBy(unitIndex, totalForce);
      unitPositions[(u + 2)] = (unitPositions[(u + 0)] / cellWidth);
      unitPositions[(u + 3)] = (unitPositions[(u + 1)] / cellHeight);
      int col = unitPositions[(u + 2)];
      int row = unitPositions[(u + 3)];
      int cell = row * mapWidth + col;
      byte tile = terrain[cell];
      if ((tile < 0) && (state != 7))
      {
        // Step back to the last position when entering a blocked tile
        if ((findEdgeIndex(col, row) < 0) && (((state == 0) && (!isBusy(unitIndex))) || (unitPositions[(u + 25)] < 20)))
        {
          unitPositions[(u + 0)] = unitPositions[(u + 15)];
          unitPositions[(u + 1)] = unitPositions[(u + 16)];
          unitPositions[(u + 2)] = (unitPositions[(u + 0)] / cellWidth);
          unitPositions[(u + 3)] = (unitPositions[(u + 1)] / cellHeight);
          unitPositions[(u + 4)] = 0;
          unitPositions[(u + 5)] = 0;
          unitPositions[(u + 28)] = 0;
          // Each bounce adds 10. Units other than an idle player may then pass after two bounces
          // in a row, and moveEntity replans once the count is above 1.
          unitPositions[(u + 25)] += 10;
        }
      }
      else if (state == 0) {
        // The player's bounce count resets on any open cell.
        unitPositions[(u + 25)] = 0;
      }
      if ((tile >= 0) && (tile < 64)) {
        unitStats[unitIndex][17] = tile;
      }
      unitPositions[(u + 15)] = unitPositions[(u + 0)];
      unitPositions[(u + 16)] = unitPositions[(u + 1)];
    }
    else
    {
      unitPositions[(u + 4)] = 0;
      unitPositions[(u + 5)] = 0;
      unitPositions[(u + 17)] = 0;
      unitPositions[(u + 18)] = 0;
      unitPositions[(u + 28)] = 0;
    }
  }
  
  /**
   * Role 7 speeds up by one step per call up to 384 and moves at a quarter of that, at most 96
   * units per frame.
   */
  public static int getMaxSpeed(int unitIndex)
  {
    int speed = 0;
    int leader = unitStats[unitIndex][19];
    if (unitStats[unitIndex][20] == 7)
    {
      int u = unitIndex * 29;
      if (unitPositions[(u + 21)]++ > 384) {
        unitPositions[(u + 21)] = 384;
      }
      return unitPositions[(u + 21)] >> 2;
    }
    // Units following a target move at the target's base speed so groups keep together.
    if (leader >= 0) {
      speed = unitPositions[(leader * 29 + 21)];
    } else {
      speed = unitPositions[(unitIndex * 29 + 21)];
      if (unitIndex == 0) {
        // The player moves at three quarters of its speed while a script is running.
        if (inputState[1] >= 0) {
          speed = speed * 3 >> 2;
        }
      }
    }
    return speed;
  }
  
  /**
   * Caps the force at the maximum speed, moves the unit and smooths its velocity. The heading
   * (fields 9 and 10) is kept as a vector of length 16.
   */
  public static void moveBy(int unitIndex, int[] force)
  {
    int u = unitIndex * 29;
    int length = GameData.vectorLength(force);
    int maxSpeed = getMaxSpeed(unitIndex);
    if (length > maxSpeed)
    {
      force[0] = (force[0] * maxSpeed / length);
      force[1] = (force[1] * maxSpeed / length);
    }
    avgVelocity[0] = unitPositions[(u + 4)];
    avgVelocity[1] = unitPositions[(u + 5)];
    int speed = GameData.vectorLength(avgVelocity);
    unitPositions[(u + 28)] = speed;
    unitPositions[(u + 0)] += force[0];
    unitPositions[(u + 1)] += force[1];
    // A player under direct control stops dead when no key moved it, without smoothing.
    if ((!isBusy(unitIndex)) && (unitStats[unitIndex][20] == 0) && (moved))
    {
      unitPositions[(u + 4)] = 0;
      unitPositions[(u + 5)] = 0;
      unitPositions[(u + 17)] = 0;
      unitPositions[(u + 18)] = 0;
    }
    else
    {
      // The new velocity is the mean of the previous smoothed velocity, the current one and this
      // frame's force.
      unitPositions[(u + 4)] = ((unitPositions[(u + 17)] + unitPositions[(u + 4)] + force[0]) / 3);
      
      unitPositions[(u + 5)] = ((unitPositions[(u + 18)] + unitPositions[(u + 5)] + force[1]) / 3);
      
      unitPositions[(u + 17)] = unitPositions[(u + 4)];
      unitPositions[(u + 18)] = unitPositions[(u + 5)];
    }
    boolean turn = true;
    if (unitIndex == 0) {
      turn = !moving;
    }
    if ((turn) && (speed > 0))
    {
      // Velocity (30, 40) has length 50 and becomes (9, 12), close to length 16.
      avgVelocity[0] = ((avgVelocity[0] << 4) / speed);
      avgVelocity[1] = ((avgVelocity[1] << 4) / speed);
      
      boolean direct = (!isBusy(unitIndex)) && (unitStats[unitIndex][20] == 0);
      int headX;
      int headY;
      if (direct)
      {
        headX = unitPositions[(u + 4)];
        headY = unitPositions[(u + 5)];
      }
      else
      {
        // Scripted units blend the new direction with the previous heading, so turns take a few
        // frames.
        headX = avgVelocity[0] + unitPositions[(u + 19)] >> 1;
        headY = avgVelocity[1] + unitPositions[(u + 20)] >> 1;
      }
      if ((headX != 0) || (headY != 0))
      {
        avgVelocity[0] = headX;
        avgVelocity[1] = headY;
      }
      length = GameData.vectorLength(avgVelocity);
      if (length > 0)
      {
        headX = ((avgVelocity[0] << 4) / length);
        headY = ((avgVelocity[1] << 4) / length);
        

        unitPositions[(u + 19)] = unitPositions[(u + 9)];
        unitPositions[(u + 20)] = unitPositions[(u + 10)];
        
        unitPositions[(u + 9)] = headX;
        unitPositions[(u + 10)] = headY;
      }
    }
  }
  
  public static int[] computeStep(int unitIndex, int targetX, int targetY, boolean arrive)
  {
    stepVector[0] = 0;
    stepVector[1] = 0;
    int u = unitIndex * 29;
    
    int posX = unitPositions[(u + 0)];
    int posY = unitPositions[(u + 1)];
    int dx = targetX - posX;
    int dy = targetY - posY;
    // Converts the distance to whole pixels, rounded, before scaling it to the unit's maximum
    // speed.
    stepVector[0] = (dx + 8 >> 4);
    stepVector[1] = (dy + 8 >> 4);
    
    int length = GameData.vectorLength(stepVector);
    if (length > 0)
    {
      int maxSpeed = getMaxSpeed(unitIndex);
      stepVector[0] = (stepVector[0] * maxSpeed / length);
      stepVector[1] = (stepVector[1] * maxSpeed / length);
      prevVelocity[0] = unitPositions[(u + 4)];
      prevVelocity[1] = unitPositions[(u + 5)];
    }
    // Within 5 pixels the goal counts as reached and is cleared to -1. Opcode 25 waits for exactly
    // this.
    if ((length <= 5) && (arrive))
    {
      unitPositions[(u + 7)] = unitPositions[(u + 6)];
      
      unitPositions[(u + 8)] = unitPositions[(u + 7)];
      setGoal(unitIndex, -1, -1);
      stepVector[0] = 0;
      stepVector[1] = 0;
    }
    return stepVector;
  }
  
  /**
   * Wander steering: the wander point moves by a random jitter of at most 8 and is pulled back
   * onto a circle of radius 64 around the wander centre. The unit then steps toward that point
   * scaled up by 16.
   */
  public static int[] randomNudge(int unitIndex)
  {
    int u = unitIndex * 29;
    
    // Units next to a blocked or edge cell do not wander.
    boolean blocked = isBlocked(unitPositions[(u + 2)], unitPositions[(u + 3)]);
    nudgeVector[0] = 0;
    nudgeVector[1] = 0;
    if (blocked) {
      return nudgeVector;
    }
    int jitterX = GameData.randomOffset(1500);
    int jitterY = GameData.randomOffset(1500);
    nudgeVector[0] = jitterX;
    nudgeVector[1] = jitterY;
    int jitterLength = GameData.vectorLength(nudgeVector);
    if (jitterLength > 8)
    {
      jitterX = jitterX * 8 / jitterLength;
      jitterY = jitterY * 8 / jitterLength;
    }
    int wanderX = unitPositions[(u + 11)];
    int wanderY = unitPositions[(u + 12)];
    int shiftedX = wanderX + jitterX;
    int shiftedY = wanderY + jitterY;
    nudgeVector[0] = (shiftedX - unitPositions[(u + 13)]);
    
    nudgeVector[1] = (shiftedY - unitPositions[(u + 14)]);
    
    int length = GameData.vectorLength(nudgeVector);
    nudgeVector[0] = (nudgeVector[0] * 64 / length);
    
    nudgeVector[1] = (nudgeVector[1] * 64 / length);
    
    unitPositions[(u + 11)] = (unitPositions[(u + 13)] + nudgeVector[0]);
    
    unitPositions[(u + 12)] = (unitPositions[(u + 14)] + nudgeVector[1]);
    
    nudgeVector[0] = (nudgeVector[0] << 4) + unitPositions[(u + 0)];
    nudgeVector[1] = (nudgeVector[1] << 4) + unitPositions[(u + 1)];
    return computeStep(unitIndex, nudgeVector[0], nudgeVector[1], false);
  }
  
  /**
   * True when any cell in the 3x3 block around (col, row) is off the map or blocked.
   */
  public static boolean isBlocked(int col, int row)
  {
    int left = col - 1;
    int right = col + 1;
    int top = row - 1;
    int bottom = row + 1;
    
    boolean blocked = false;
    
    int clampedLeft = GameData.clamp(left, 0, mapWidth - 1);
    int clampedRight = GameData.clamp(right, 0, mapWidth - 1);
    int clampedTop = GameData.clamp(top, 0, mapHeight - 1);
    int clampedBottom = GameData.clamp(bottom, 0, mapHeight - 1);
    blocked |= clampedLeft != left;
    blocked |= clampedRight != right;
    blocked |= clampedTop != top;
    blocked |= clampedBottom != bottom;
    if (blocked) {
      return blocked;
    }
    int rowBase = clampedTop * mapWidth;
    for (int r = clampedTop; (r <= clampedBottom) && (!blocked); r++)
    {
      for (int c = clampedLeft; (c <= clampedRight) && (!blocked); c++) {
        blocked |= terrain[(rowBase + c)] < 0;
      }
      rowBase += mapWidth;
    }
    return blocked;
  }
  
  /**
   * Sums a 16-unit push away from each neighbour in front of the unit. Outside the 3x3 blocked
   * check, the unit's perception range then shrinks when crowded and widens when free.
   */
  public static int[] avoidObstacles(int unitIndex)
  {
    int u = unitIndex * 29;
    int posX = unitPositions[(u + 0)];
    int posY = unitPositions[(u + 1)];
    
    boolean blocked = isBlocked(unitPositions[(u + 2)], unitPositions[(u + 3)]);
    
    int[] neighbors = findNeighbors(unitIndex, true);
    int remaining = neighborCount;
    
    repulseVector[0] = 0;
    repulseVector[1] = 0;
    if (blocked) {
      return repulseVector;
    }
    int sumX = 0;
    int sumY = 0;
    while (remaining > 0)
    {
      remaining--;
      int other = neighbors[remaining] * 29;
      int otherX = unitPositions[(other + 0)];
      int otherY = unitPositions[(other + 1)];
      repulseVector[0] = (otherX - posX);
      
      repulseVector[1] = (otherY - posY);
      
      int length = GameData.vectorLength(repulseVector);
      int pushX = -(repulseVector[0] << 4) / length;
      int pushY = -(repulseVector[1] << 4) / length;
      
      sumX += pushX;
      sumY += pushY;
    }
    repulseVector[0] = sumX;
    repulseVector[1] = sumY;
    // perceptionRange is compared with squared pixel distances. 600 is about 24 pixels and 8 about
    // 3 pixels, and it changes by 120 per frame.
    if ((repulseVector[0] < 0 ? -repulseVector[0] : repulseVector[0]) + (repulseVector[1] < 0 ? -repulseVector[1] : repulseVector[1]) > 5)
    {
      perceptionRange[unitIndex] -= 120;
      if (perceptionRange[unitIndex] < 8) {
        perceptionRange[unitIndex] = 8;
      }
    }
    else
    {
      perceptionRange[unitIndex] += 120;
      if (perceptionRange[unitIndex] > 600) {
        perceptionRange[unitIndex] = 600;
      }
    }
    return repulseVector;
  }
  
  /**
   * Picks the facing from the heading (0 down, 1 right, 2 up, 3 left) and steps the walk frame
   * counter.
   */
  public static void updateHeading(int unitIndex)
  {
    int u = unitIndex * 29;
    int dirX = unitPositions[(u + 9)];
    int dirY = unitPositions[(u + 10)];
    int speed = unitPositions[(u + 28)];
    
    int col = unitPositions[(u + 2)];
    int row = unitPositions[(u + 3)];
    byte tile = layerBack[(row * mapWidth + col)];
    int anim = unitStats[unitIndex][14];
    // Back-layer tiles 1 and 3 switch an idle unit to state 14, and leaving them switches it back.
    if ((tile == 1) || (tile == 3))
    {
      if ((anim == 0) || (anim == 7)) {
        unitStats[unitIndex][14] = 14;
      }
    }
    else if (anim == 14) {
      unitStats[unitIndex][14] = 0;
    }
    if (anim == 12)
    {
      unitPositions[(u + 26)] = 0;
      return;
    }
    int absX = dirX < 0 ? 0 - dirX : dirX;
    int absY = dirY < 0 ? 0 - dirY : dirY;
    
    int facing;
    if (absX > absY) {
      if (dirX > 0) {
        facing = 1;
      } else {
        facing = 3;
      }
    } else if (dirY > 0) {
      facing = 0;
    } else {
      facing = 2;
    }
    if (((absX > 0) || (absY > 0)) && (facing < 0)) {
      facing = unitPositions[(u + 26)];
    }
    if (facing >= 0) {
      // Scripted units and non-player units change facing only after two calls agree, which stops
      // flicker on diagonal headings.
      if ((isBusy(unitIndex)) || (unitStats[unitIndex][20] != 0))
      {
        if (unitPositions[(u + 27)] == facing) {
          unitPositions[(u + 26)] = facing;
        }
        unitPositions[(u + 27)] = facing;
      }
      else
      {
        unitPositions[(u + 26)] = facing;
        unitPositions[(u + 27)] = facing;
      }
    }
    if ((speed > 3) || (anim == 16))
    {
      int step = 0;
      if (unitStats[unitIndex][20] == 0) {
        step = 2;
      } else if (speed > 5) {
        step = 2;
      }
      unitPositions[(u + 23)] += step;
      // The walk counter runs 2, 4 .. 10 and wraps to 2. drawEntity shows frame counter / 2, so
      // frames 1..5 while walking and 0 when still.
      if (unitPositions[(u + 23)] > 10) {
        unitPositions[(u + 23)] = 2;
      }
    }
    else
    {
      unitPositions[(u + 23)] = 0;
    }
  }
  
  /**
   * Lists units within the perception range. With checkFront set, only units ahead of this unit's
   * heading count. The result is valid up to neighborCount.
   */
  public static int[] findNeighbors(int unitIndex, boolean checkFront)
  {
    int u = unitIndex * 29;
    int posX = unitPositions[(u + 0)];
    int posY = unitPositions[(u + 1)];
    
    int other = 0;
    neighborCount = 0;
    for (int index = 0; index < slotCount; index++) {
      if (index != unitIndex)
      {
        int otherX = unitPositions[(other + 0)];
        int otherY = unitPositions[(other + 1)];
        int dx = posX - otherX >> 4;
        int dy = posY - otherY >> 4;
        if (dx * dx + dy * dy < perceptionRange[unitIndex])
        {
          boolean accept = true;
          if (checkFront)
          {
            probeBuffer[0] = otherX;
            probeBuffer[1] = otherY;
            // After rotation, x is the dot product with the heading, so a value of 0 or less means
            // the other unit is beside or behind.
            rotatePoint(probeBuffer, unitIndex, false);
            if (probeBuffer[0] <= 0) {
              accept = false;
            }
          }
          if (accept)
          {
            neighborIds[neighborCount] = index;
            neighborCount += 1;
          }
        }
      }
      other += 29;
    }
    return neighborIds;
  }

 

	/**
	 * Draws one map entity at its draw point. Kind 12 and image 60 are hidden while taken; kind 10
	 * draws a frame whose height grows by one pixel every other frame up to 40 while taken.
	 */
	public static void drawEntity(Graphics gfx, int index) {
		int base = index * 10;
		int idx = actionTable[base + 0] * 5;
		int spriteId = cells[idx + 0];
		byte w = cells[idx + 3];
		if (w == 12 && actionTable[base + 9] == 1) {
			return;
		}
		int posX = actionTable[base + 5];
		int posY = actionTable[base + 6];
		int drawX = (posX + 8 >> 4) - (cameraX + 8 >> 4);
		int drawY = (posY + 8 >> 4) - (cameraY + 8 >> 4);
		if (GameData.images[43] != null && spriteId == 44 && actionTable[base + 9] == 1) {
			if (frameCounter % 2 == 0) {
				spriteId--;
			}
		}
		if (spriteId == 60 && actionTable[base + 9] == 1) {
			return;
		}
		if (w == 10) {
			setClipArea(gfx, 0, 0, viewWidth, viewHeight);
			if (barHeight > 0) {
				gfx.setColor(colors[0]);
				gfx.fillRect(drawX - 19, drawY - 77, 62, barHeight);
			}
			gfx.setColor(colors[3]);
			gfx.fillRect(drawX - 24, drawY - 77, 72, 3);
			gfx.fillRect(drawX - 24, drawY - 77 + barHeight, 72, 3);
			if (actionTable[base + 9] == 1) {
				if (barHeight < 40 && frameCounter % 2 == 0) {
					barHeight++;
				}
				if (barHeight == 40) {
					int shade = GameData.random(80) + 100;
					gfx.setColor(shade << 16 | shade << 8 | shade);
					gfx.fillRect(drawX - 14, drawY - 77 + 8, 52, barHeight - 13);
				}
			} else if (barHeight > 0 && frameCounter % 2 == 0) {
				barHeight--;
			}
		} else if (w == 11) {
			if (cellData[5] == 1) {
				GameData.drawSprite(gfx, spriteId, 0, drawX, drawY, true, 0);
				GameData.drawSprite(gfx, spriteId, 1, drawX, drawY, true, 0);
			} else {
				GameData.drawSprite(gfx, spriteId, -1, drawX, drawY, true, 0);
			}
			gfx.setClip(0, 0, screenWidth, screenHeight);
			drawTileRow(47);
			gfx.drawImage(iconImage, drawX - 24 - 12, drawY - 72, 20);
			gfx.drawImage(iconImage, drawX - 12, drawY - 72, 20);
			gfx.drawImage(iconImage, drawX + 24 - 12, drawY - 72, 20);
		} else {
			GameData.drawSprite(gfx, spriteId, -1, drawX, drawY, true, 0);
			if (spriteId == 80 && state == 1) {
				GameData.drawAnim(gfx, 7, drawX, drawY);
				if (frameCounter % 4 == 0) {
					GameData.nextFrame(7);
				}
			}
			if (spriteId == 56) {
				int effectIndex;
				for (effectIndex = 0; effectIndex < 4; effectIndex++) {
					// Each of the four effect points starts with a 1-in-2 chance per frame and
					// keeps running once its frame passes 1.
					if (GameData.random(100) >= 50 && hits[effectIndex] <= 1) continue;
					GameData.frames[10] = hits[effectIndex];
					GameData.drawAnim(gfx, 10, drawX + spriteOffsets[2 * effectIndex], drawY + spriteOffsets[2 * effectIndex + 1]);
					if (frameCounter % 3 == 0) {
						GameData.nextFrame(10);
						hits[effectIndex] = GameData.frames[10];
					}
					setClipArea(gfx, 0, 0, viewWidth, viewHeight);
				}
			}
			if (spriteId == 42) {
				if (GameData.frames[8] == 1 && frameCounter % 60 == 0) {
					GameData.drawAnim(gfx, 8, drawX - 5, drawY - 13);
					GameData.nextFrame(8);
				} else if (GameData.frames[8] != 1) {
					GameData.drawAnim(gfx, 8, drawX - 5, drawY - 13);
					GameData.nextFrame(8);
				}
				if (GameData.frames[9] == 1 && frameCounter % 60 == 30) {
					GameData.drawAnim(gfx, 9, drawX + 18, drawY - 58);
					GameData.nextFrame(9);
				} else if (GameData.frames[9] != 1) {
					GameData.drawAnim(gfx, 9, drawX + 18, drawY - 58);
					GameData.nextFrame(9);
				}
			}
			if (spriteId == 49) {
				// Two effect slots for image 49 are used in turn on each call. A slot runs 15
				// rising steps, then plays its animation, and its stage cycles 1..3.
				if (ticks[slot] != 0 || (phase == 1 && actionTable[base + 9] == 1)) {
					if (stages[slot] == 0) {
						offsetX[slot] = 0;
						offsetY[slot] = -35;
						stages[slot]++;
					}
					if (GameData.frames[8 + slot] == 0 || GameData.frames[8 + slot] == 1) {
						GameData.drawSprite(gfx, 37, stages[slot] - 1, drawX + offsetX[slot], drawY + offsetY[slot], true, 0);
						offsetY[slot] -= 2;
						offsetX[slot] += GameData.sin(angles[slot]) / 200;
						angles[slot] += 60;
						if (angles[slot] >= 360) {
							angles[slot] = 0;
						}
						ticks[slot]++;
					}
					if (ticks[slot] == 15) {
						GameData.drawAnim(gfx, 8 + slot, drawX + offsetX[slot], drawY + offsetY[slot]);
						GameData.nextFrame(8 + slot);
						if (GameData.frames[8 + slot] == 1) {
							ticks[slot] = 0;
							stages[slot]++;
							angles[slot] = 0;
							offsetX[slot] = 0;
							offsetY[slot] = -35;
						}
						if (stages[slot] > 3) {
							stages[slot] = 0;
						}
					}
				}
				// two effect slots are animated alternately
				slot++;
				if (slot >= 2) {
					slot = 0;
				}
			}
		}
	}
	
	public static boolean isActive(int index, int type) {
		if (type == 1) {
			int base = index * 10;
			int idx = actionTable[base + 0] * 5;
			byte spriteId = cells[idx + 0];
			if (cells[idx + 3] == 10) {
				return true;
			}
			if (spriteId >= 0 && spriteId < GameData.images.length && GameData.images[spriteId][0] != null) {
				return true;
			}
		} else if (type == 0) {
			return unitStats[index][14] != 9;
		}
		return false;
	}
	
	public static void resetSort() {
		if (sortKeys == null) {
			sortKeys = new int[75];
			sortedTriples = new int[75];
		}
		int i = 0;
		for (; i < sortKeys.length; i++) {
			sortKeys[i] = 0;
			sortedTriples[i] = 0;
		}
		matchCount = 0;
	}
	
	// Collects units and entities on the given side within [lo, hi] as (key, type, index) triples, sorted by key.
	public static int[] collectNear(int X, int lo, int hi) {
		int nextPOS = 0;
		int nextTRIPLE = 0;
		matchCount = 0;
		if (lo < 0) {
			lo = 0;
		}
		int i;
			for (i = 0; i < slotCount; nextPOS += 29) {
			int side = unitPositions[nextPOS + 3];
			int sorter = unitPositions[nextPOS + 2];
			if (X == side && lo <= sorter && hi >= sorter) {
				sortedTriples[nextTRIPLE + 0] = unitPositions[nextPOS + 1];
				sortedTriples[nextTRIPLE + 1] = 0;
				sortedTriples[nextTRIPLE + 2] = i;
				nextTRIPLE += 3;
				matchCount++;
			}
			i++;
		}
		i = 0;
		for (nextPOS = 0; i < entityCount; nextPOS += 10) {
			int side = actionTable[nextPOS + 2];
			int sorter = actionTable[nextPOS + 1];
			// Entities are taken one column wider on each side so a footprint reaching into view
			// is still drawn.
			if (X == side && lo - 1 <= sorter && hi + 1 >= sorter && isActive(i, 1)) {
				sortedTriples[nextTRIPLE + 0] = actionTable[nextPOS + 6];
				sortedTriples[nextTRIPLE + 1] = 1;
				sortedTriples[nextTRIPLE + 2] = i;
				nextTRIPLE += 3;
				matchCount++;
			}
			i++;
		}
		boolean noSwap = false;
		while (!noSwap) {
			int n1 = 0;
			int n2 = 3;
			noSwap = true;
			for (i = 1; i < matchCount; i++) {
				int a = sortedTriples[n1 + 0];
				int b = sortedTriples[n2 + 0];
				if (b < a) {
					noSwap = false;
					int sortKey = sortedTriples[n1 + 1];
					int origIdx = sortedTriples[n1 + 2];
					int prevB = sortedTriples[n2 + 1];
					int prevO = sortedTriples[n2 + 2];
					sortedTriples[n1 + 0] = b;
					sortedTriples[n1 + 1] = prevB;
					sortedTriples[n1 + 2] = prevO;
					sortedTriples[n2 + 0] = a;
					sortedTriples[n2 + 1] = sortKey;
					sortedTriples[n2 + 2] = origIdx;
				}
				n1 += 3;
				n2 += 3;
			}
		}
		return sortedTriples;
	}
	
	/**
	 * Allocates the per-slot tables once and resets them for each level. Loaded scripts are tagged
	 * once with the kind from their trailing "127, kind" bytes.
	 */
	public static void initSlots() {
		int i;
		int n;
		if (hp == null) {
			hp = new int[30];
			branchFlags = new int[30];
			attack = new int[30];
			defense = new int[30];
			leftLinkCounts = new int[30];
			reverseLinkedCount = new int[30];
		}
		i = 0;
		while (i < 30) {
			hp[i] = 0;
			branchFlags[i] = 0;
			attack[i] = 0;
			defense[i] = 0;
			leftLinkCounts[i] = 0;
			reverseLinkedCount[i] = 0;
			i++;
		}
		if (inputState == null) {
			inputState = new int[180];
		}
		i = 0;
		while (i < inputState.length) {
			inputState[i] = 0;
			i++;
		}
		if (dirtyFlags == null) {
			dirtyFlags = new byte[30];
		}
		if (leftLinks == null) {
			leftLinks = new int[30][15];
			reverseSlots = new int[30][15];
		}
		for (i = 0; i < 30; i++) {
			assignSlot(i, -1, 100);
		}
		for (i = 0; i < 30; i++) {
			n = 0;
			leftLinkCounts[i] = 0;
			dirtyFlags[i] = 0;
			while (n < 15) {
				leftLinks[i][n] = -2;
				reverseSlots[i][n] = -3;
				n++;
			}
		}
		int blob;
		if (kinds == null) {
			kinds = new byte[blobCount];
			blob = 0;
			while (blob < blobCount) {
				byte[] buffer = commandBuffers[blob];
				n = buffer.length;
				if (n >= 2) {
					// a buffer ending in 127, k is tagged with kind k
					int marker = buffer[n - 2];
					int kind = buffer[n - 1];
					if (marker == 127) {
						kinds[blob] = (byte)kind;
						// drawOffsetX and drawOffsetY get the indices of the scripts tagged kind 5
						// and 6; units 4 and 5 restart them in updateUnits2.
						if (kind == 5) {
							drawOffsetX = blob;
						}
						if (kind == 6) {
							drawOffsetY = blob;
						}
					} else {
						kinds[blob] = 0;
					}
					// lastIndex becomes the first link script of the first area that resolves to
					// 3. updateBattle starts it for unit 0 at the end of the tutorial.
					if (lastIndex < 0 && kind == 1) {
						n = 0;
						while (n < entryCount && lastIndex < 0) {
							int e = resolveIndex(n);
							if (e == 3) {
								int[] nextL = entryLinks[n];
								if (nextL.length > 0) {
									lastIndex = nextL[1];
								}
							}
							n++;
						}
					}
				}
				blob++;
			}
		}
	}
	
	/**
	 * Script kind 4 matches any request, and kind 3 also matches a request for kind 1.
	 */
	public static int matchKind(int target, int kind) {
		int result = -1;
		if (kinds[target] == kind || kinds[target] == 4) {
			result = target;
		} else if (kind == 1 && kinds[target] == 3) {
			result = target;
		}
		return result;
	}
	
	/**
	 * entryLinks holds pairs per area; the second value of each pair is a script index.
	 */
	public static int countKind(int entry, int kind) {
		int count = 0;
		int pairs = 0;
		int[] links = entryLinks[entry];
		if (links != null) {
			pairs = links.length / 2;
		}
		int n = 0;
	for (int i = 0; i < pairs; i++) {
			int target = links[n + 1];
			if (matchKind(target, kind) == target) {
				count++;
			}
			n += 2;
		}
		return count;
	}
	
	public static int findLinkIndex(int nth, int entry, int kind) {
		int[] links = entryLinks[entry];
		int found = 0;
		int k = 0;
		while (k < links.length) {
			int target = links[k + 1];
			if (matchKind(target, kind) == target) {
				if (found == nth) {
					return k / 2;
				}
				found++;
			}
			k += 2;
		}
		return -1;
	}
	
	public static void setSlot(int index, int execIndex) {
		assignSlot(index, execIndex, 0);
	}
	
	/**
	 * A new script replaces the current one only if its priority is not lower than the running
	 * one's. execIndex -1, or any index past commandBuffers, stops the unit's script instead.
	 */
	public static void assignSlot(int index, int execIndex, int priority) {
		int base;
		int len;
		try {
			base = index * 6;
			if (execIndex >= commandBuffers.length) {
				execIndex = -1;
			}
			if (execIndex > -1) {
				len = commandBuffers[execIndex].length;
				// inputState[base + 0] holds the running script's priority; -1 means none, so any
				// script may start.
				if (inputState[base + 0] > priority) {
					return;
				}
				inputState[base + 0] = priority;
				inputState[base + 1] = execIndex;
				inputState[base + 2] = 0;
				inputState[base + 3] = len;
				inputState[base + 4] = -1;
				inputState[base + 5] = 0;
				// A unit running a script counts as owning itself (stat 22).
				unitStats[index][22] = index;
			} else {
				inputState[base + 0] = -1;
				inputState[base + 1] = -1;
				inputState[base + 2] = 0;
				inputState[base + 3] = 0;
				inputState[base + 4] = -1;
				inputState[base + 5] = 0;
				leftLinks[index] = new int[15];
				reverseSlots[index] = new int[15];
				commandBuffers[blobCount + 0 + index] = null;
			}
			// When a script stops, every unit it owned or had selected is either reset (dirty bit
			// 0 set) or detached, which clears its owner, target and flag 0x40.
			if (execIndex < 0) {
				if ((dirtyFlags[index] >> 0 & 1) == 1) {
					for (int i = 0; i < slotCount; i++) {
						int owner = unitStats[i][22];
						boolean leftLinked = false;
						int k = 0;
						while (k < leftLinkCounts[index]) {
							if (i == leftLinks[index][k]) {
								leftLinked = true;
								break;
							}
							k++;
						}
						k = 0;
						while (k < reverseLinkedCount[index]) {
							if (i == reverseSlots[index][k]) {
								leftLinked = true;
								break;
							}
							k++;
						}
						if (index == owner || leftLinked) {
							resetUnit(i, index);
						}
					}
				} else {
					for (int i = 0; i < slotCount; i++) {
						int owner = unitStats[i][22];
						boolean leftLinked = false;
						int k2 = 0;
						while (k2 < leftLinkCounts[index]) {
							if (i == leftLinks[index][k2]) {
								leftLinked = true;
								break;
							}
							k2++;
						}
						k2 = 0;
						while (k2 < reverseLinkedCount[index]) {
							if (i == reverseSlots[index][k2]) {
								leftLinked = true;
								break;
							}
							k2++;
						}
						if (index == owner || leftLinked) {
							unitStats[i][22] = -1;
							unitStats[i][19] = -1;
							unitStats[i][13] &= ~0x40;
						}
					}
				}
				// Passing index as entityCode keeps resetUnit from calling assignSlot again.
				resetUnit(index, index);
				dirtyFlags[index] = 0;
			}
			reverseLinkedCount[index] = 0;
			leftLinkCounts[index] = 0;
		} catch (Exception e) {
		}
	}

	public static void updateSlots() {
		int base = 0;
		for (int s = 0; s < slotCount; s++) {
			int cmd = inputState[base + 1];
			if (cmd > -1) {
				if (inputState[base + 2] >= inputState[base + 3]) {
					setSlot(s, -1); // done
				} else {
					runScript(s, cmd);
				}
			}
			base += 6;
		}
	}

	/**
	 * Runs one unit's script until it yields or ends. Per-unit state is six ints in inputState:
	 * priority, script index, pc, end, wait phase and sleep counter.
	 */
	public static void runScript(int unit, int scriptId) {
		try {
			byte[] script = commandBuffers[scriptId];
			int base = unit * 6;
			int pc = inputState[base + 2];
			int end = inputState[base + 3];
			int stop = 0;
			int yielded = 0;
			int changed = 0;
			// Drops selected members that now belong to another unit or carry flag bit 8 or 1.
			// Later entries shift down one place.
			for (int k = 0; k < leftLinkCounts[unit];) {
				int member = leftLinks[unit][k];
				int target = unitStats[member][22];
				int flag = (unitStats[member][13] >> 8 & 1) != 1 && (unitStats[member][13] >> 1 & 1) != 1 ? 0 : 1;
				if (target != unit || flag != 0) {
					if (member != unit) {
						changed = changed == 0 && flag == 0 ? 0 : 1;
						for (int j = k + 1; j < leftLinkCounts[unit]; j++) {
							int moved = leftLinks[unit][j];
							leftLinks[unit][j - 1] = moved;
						}
						k = 0;
						leftLinkCounts[unit]--;
					}
					k++;
				} else
					k++;
			}
			// The same pruning for the saved selection in reverseSlots, which also drops members
			// carrying flag bit 9.
			for (int k = 0; k < reverseLinkedCount[unit];) {
				int member = reverseSlots[unit][k];
				int target = unitStats[member][22];
				int flag = (unitStats[member][13] >> 8 & 1) != 1 && (unitStats[member][13] >> 1 & 1) != 1
						&& (unitStats[member][13] >> 9 & 1) != 1 ? 0 : 1;
				if (target != unit || flag != 0) {
					if (member != unit) {
						for (int j = k + 1; j < reverseLinkedCount[unit]; j++) {
							int moved = reverseSlots[unit][j];
							reverseSlots[unit][j - 1] = moved;
						}
						changed = changed == 0 && flag == 0 ? 0 : 1;
						k = 0;
						reverseLinkedCount[unit]--;
					}
					k++;
				} else
					k++;
			}
			// Set only when a dropped member carried one of the flag bits. The unit then abandons
			// its script through resetUnit.
			if (changed != 0)
				resetUnit(unit, -1);
			// pc at or past end means the script ran out; the finishing block below still runs on
			// the same call.
			int atEnd = pc >= end ? 1 : 0;
			while (stop == 0 && atEnd == 0) {
				// Each case leaves pc on the last byte it consumed, and the shared increment after
				// the switch moves to the next opcode. An opcode with no operands leaves pc on
				// itself.
				switch (script[pc]&0xff) {
				// 127 marks the trailing "127, kind" tag read by initSlots. Together with the
				// shared increment it skips both bytes.
				case 127:
					pc++;
					break;
				// Reads a big-endian x and y and sets them as every selected member's goal. It
				// then falls through into case 28, which consumes one more byte as a direction.
				case 99: {
					pc++;
					int hi=(script[pc]&0xff)<<8;
					pc++;
					int x=hi|(script[pc]&0xff);
					pc++;
					hi=(script[pc]&0xff)<<8;
					pc++;
					int y=hi|(script[pc]&0xff);
					
					for(int i=0;i<leftLinkCounts[unit];i++)
					{
						int off=leftLinks[unit][i]*29;
						unitPositions[off+6]=x;
						unitPositions[off+7]=y;
					}
				}
				// falls through to case 28
				case 28: { // set direction
					pc++;
					int dir = script[pc] & 0xff;
					for (int i = 0; i < leftLinkCounts[unit]; i++)
						setDirection(leftLinks[unit][i], dir);
					break;
				}
				case 1: // sleep
				{
					pc++;
					// The operand is a signed byte in units of 100 ms, so 10 gives 1000 ms. The
					// countdown below drops by 90 per frame, the frame length. A 1000 ms wait
					// therefore yields on about 12 frames before the script continues.
					int duration = script[pc] * 100;
					// First pass: store the duration and yield. Later passes: subtract 90 and
					// yield until the counter reaches 0 or below. Then mark the wait finished, so
					// the next pass falls through to the next opcode.
					if (inputState[base + 4] == 21) {
						if (inputState[base + 5] <= 0)
							inputState[base + 4] = 22;
						else {
							yielded = 1;
							inputState[base + 5] -= 90;
						}
					} else {
						inputState[base + 4] = 21;
						inputState[base + 5] = duration * 1;
						yielded = 1;
					}
					break;
				}
				// Compares the operand with the previous branchFlags value rather than with a
				// stat. The outcome uses the same 11/12/13 codes.
				case 18: {
					int prev = branchFlags[unit];
					branchFlags[unit] = 0;
					pc++;
					byte op = script[pc];
					if (op == prev)
						branchFlags[unit] = 13;
					else if (op > prev)
						branchFlags[unit] = 11;
					else if (op < prev)
						branchFlags[unit] = 12;
					break;
				}
				case 33: {
					GameData.playSound(27);
					break;
				}
				// Compares a stat from getUnitStat with a signed byte operand. The result is left
				// in branchFlags for the next branch opcode: 11 greater, 12 less, 13 equal, 14
				// stat not available.
				case 7: { // compare stat
					pc++;
					byte op = script[pc];
					pc++;
					byte arg = script[pc];
					int current = getUnitStat(unit, op);
					if (current < 0) {
						branchFlags[unit] = 14;
						// A unit other than 0 asking for stat 3 against 100 counts as "less"
						// rather than "not available".
						if (unit > 0 && op == 3 && arg == 100)
							branchFlags[unit] = 12;
					} else if (current == arg)
						branchFlags[unit] = 13;
					else if (current > arg)
						branchFlags[unit] = 11;
					else if (current < arg)
						branchFlags[unit] = 12;
					break;
				}
				// Opcodes 8, 11 and 12 jump when branchFlags holds 11, 12 or 13. A jump consumes
				// the flag; a branch not taken puts the flag back for the next test.
				case 8: // branch if greater
				{
					pc++;
					int hi = (script[pc] & 0xff) << 8;
					pc++;
					int target = hi | script[pc] & 0xff;
					int saved = branchFlags[unit];
					branchFlags[unit] = 0;
					if (saved == 11)
						pc = target - 1;
					else
						branchFlags[unit] = saved;
					break;
				}
				case 11: {
					pc++;
					int hi = (script[pc] & 0xff) << 8;
					pc++;
					int target = hi | script[pc] & 0xff;
					int saved = branchFlags[unit];
					branchFlags[unit] = 0;
					if (saved == 12)
						pc = target - 1;
					else
						branchFlags[unit] = saved;
					break;
				}
				case 12: {
					pc++;
					int hi = (script[pc] & 0xff) << 8;
					pc++;
					int target = hi | script[pc] & 0xff;
					int saved = branchFlags[unit];
					branchFlags[unit] = 0;
					if (saved == 13)
						pc = target - 1;
					else
						branchFlags[unit] = saved;
					break;
				}
				// op 0 clears the selection and op 5 selects the unit itself. Ops 1, 2 and 6
				// select other units in the same region, at most arg of them. Afterwards hp[unit]
				// holds the selection size.
				case 15: // select targets
				{
					pc++;
					byte op = script[pc];
					pc++;
					byte arg = script[pc];
					int owner;
					int target;
					switch (op) {
					case 5: // select self
						if (unit >= 0) {
							leftLinks[unit][leftLinkCounts[unit]] = unit;
							leftLinkCounts[unit]++;
						}
						break;
					case 1:
					case 2:
					case 6: // select multiple targets
						int group = resolveIndex(unitStats[unit][17]);
						int done = 0;
						int pass = 0;
						// Pass 0 accepts only units already targeting this unit (stat 19). Pass 1
						// accepts any unit that matches. The first pass fills the selection before
						// the second pass adds strangers.
						while (done == 0) {
							for (int u = 1; u < slotCount && leftLinkCounts[unit] < arg; u++) {
								boolean ok = true;
								if (pass == 0 && unitStats[u][19] != unit)
									ok = false;
								int kind = unitStats[u][20];
								int match = 0;
								switch (op) {
								case 1:
									match = kind != 4 && kind != 3 && kind != 7 && kind != 8 ? 1 : 0;
									break;
								case 2:
									match = kind == 1 || kind == 5 ? 1 : 0;
									break;
								case 6:
									match = unitStats[u][14] == 2 ? 1 : 0;
									break;
								default:
									break;
								}
								owner = unitStats[u][22];
								int ownerPriority = getPriority(owner);
								target = unitStats[u][19];
								int targetPriority = getPriority(target);
								int myPriority = getPriority(unit);
								int blocked = (unitStats[u][13] >> 8 & 1) != 1 && (unitStats[u][13] >> 1 & 1) != 1
										&& (unitStats[u][13] >> 9 & 1) != 1 ? 0 : 1;
								// A candidate is skipped when its owner or target outranks this
								// unit by getPriority, when it carries flag bit 8, 1 or 9, or when
								// it stands in another region.
								if (match == 0 || ok == false || myPriority < ownerPriority && owner >= 0
										|| myPriority < targetPriority && target >= 0 || u == unit || blocked != 0
										|| resolveIndex(unitStats[u][17]) != group)
									continue;
								int found = 0;
								for (int m = 0; m < leftLinkCounts[unit]; m++)
									if (leftLinks[unit][m] == u)
										found = 1;
								if (found != 0)
									continue;
								leftLinks[unit][leftLinkCounts[unit]] = u;
								leftLinkCounts[unit]++;
							}
							if (pass != 0)
								done = 1;
							else
								pass = 1;
						}
						break;

					case 0:
						leftLinkCounts[unit] = 0;
						break;
					default:
						break;
					}
					hp[unit] = leftLinkCounts[unit];
					break;
				}
				case 16:
					for (int k = 0; k < leftLinkCounts[unit]; k++)
						resetUnit(leftLinks[unit][k], unit);
					break;
				// Copies the entity's flag field (actionTable + 9) into branchFlags. When fewer
				// than two operand bytes remain, the unit is reset instead.
				case 17:
					if (pc + 2 < script.length) {
						pc++;
						int hi = (script[pc] & 0xff) << 8;
						pc++;
						int target = (hi | script[pc] & 0xff) & 0xFFFF;
										
						int index = ((target)) * 10;
						
						int branch = actionTable[index + 9];
						
						branchFlags[unit] = branch;
					} else {
						resetUnit(unit, -1);
					}
					break;
				// Frees the entity slot named by the operand unless a unit of equal or higher
				// priority already occupies it. In that case this unit gives up its script.
				case 13:
					try {
						pc++;
						int hi = (script[pc] & 0xff) << 8;
						pc++;
						int target = (hi | script[pc] & 0xff) & 0xffff;
						pc++;
						byte op = script[pc];
						int found = 0;
						int myPriority = getPriority(unit);
						for (int id = 0; id < slotCount; id++)
							if (unitStats[id][16] == target && getPriority(id) >= myPriority)
								found = 1;
						if (found == 0)
							releaseUnitSlot(target, op);
						else
							resetUnit(unit, -1);
					} catch (Exception e) {
					}
					break;
				case 14: {
					pc++;
					int hi = (script[pc] & 0xff) << 8;
					pc++;
					int value = (hi | script[pc] & 0xff) & 0xFFFF;
					for (int k = 0; k < leftLinkCounts[unit]; k++)
						assignOrder(leftLinks[unit][k], value, 1, unit);
					break;
				}
				case 24:
					for (int k = 0; k < leftLinkCounts[unit]; k++) {
						int member = leftLinks[unit][k];
						if (member != unit)
							unitStats[member][19] = unit;
					}
					break;
				// Phase one gives every member a random point in its current region and yields.
				// Phase two yields until every member's goal has been cleared to -1, which
				// computeStep does on arrival.
				case 25:
					try {
						if (inputState[base + 4] == 21) { // waiting
							boolean allDone = true;
							for (int k = 0; k < leftLinkCounts[unit]; k++) {
								int off = leftLinks[unit][k] * 29;
								int x = unitPositions[off + 6];
								int y = unitPositions[off + 7];
								if (x >= 0 || y >= 0)
									allDone = false;
							}
							if (allDone == true)
								inputState[base + 4] = 22;
							else
								yielded = 1;
						} else {
							inputState[base + 4] = 21;
							for (int k = 0; k < leftLinkCounts[unit]; k++) {
								int member = leftLinks[unit][k];
								int off = member * 29;
								int x = unitPositions[off + 2];
								int y = unitPositions[off + 3];
								int[] path = findTargetPosition(unitStats[member][17], x, y);
								unitPositions[off + 6] = path[0];
								unitPositions[off + 7] = path[1];
							}
							yielded = 1;
						}
					}
					catch (Exception e) {
					}
					break;
				case 27: {
					pc++;
					int hi = (script[pc] & 0xff) << 8;
					pc++;
					int x = (hi | script[pc] & 0xff) & 0xFFFF;
					pc++;
					hi = script[pc] << 8;
					pc++;
					int y = hi | script[pc];
					eventQueue.addElement(new Integer(x));
					eventQueue.addElement(new Integer(y));
					break;
				}
				case 34:
					GameData.menuStack.removeAllElements();
					GameData.showMenu(38);
					break;
				// Target is an entity index. The first phase routes members to the region in
				// targetValues[target]. Once all are there, each member is placed on the entity,
				// and the second phase waits until all are within the distance below.
				case 9:
					try {
						pc++;
						int hi = (script[pc] & 0xff) << 8;
						pc++;
						int target = hi | script[pc] & 0xff;
						if (target >= 0 && target <= entityCount)
							if (inputState[base + 4] == 21) { // waiting
								boolean allDone = true;
								for (int k = 0; k < leftLinkCounts[unit]; k++) {
									int member = leftLinks[unit][k];
									if (member >= 0 && member < slotCount) {
										// 15000 is a squared distance in 1/16-pixel units, about
										// 122 units or 7.6 pixels from the entity's centre point.
										if (distanceSquaredTo(member, target) > 15000)
											allDone = false;
									} else
										allDone = true;
								}
								if (allDone == true)
									inputState[base + 4] = 22;
								else
									yielded = 1;
							} else { // not waiting
								boolean allDone = true;
								for (int k = 0; k < leftLinkCounts[unit]; k++) {
									int member = leftLinks[unit][k];
									if (member >= 0 && member < slotCount) {
										if (resolveIndex(unitStats[member][17]) != targetValues[target]
												&& targetValues[target] >= 0) {
											unitStats[member][15] = targetValues[target];
											allDone = false;
										}
									} else
										allDone = false;
								}
								if (allDone == true) {
									for (int k = 0; k < leftLinkCounts[unit]; k++) {
										int member = leftLinks[unit][k];
										if (member >= 0)
											placeUnit(member, target, unit);
										else {
											String msg = "ERROR SET TARGET OBJ NPC " + unit + " IN SCRIPT "
													+ scriptId + "\n num:" + leftLinkCounts[unit];
											for (int n = 0; n < leftLinkCounts[unit]; n++)
												msg = msg + "," + leftLinks[unit][n];
										}
									}
									// Moving into the waiting phase here means the next frame
									// starts checking distances.
									inputState[base + 4] = 21;
								}
								yielded = 1;
							}
					} catch (Exception e) {
					}
					break;
				case 35:
					for (int k = 0; k < leftLinkCounts[unit]; k++)
						fillUnitSlots(leftLinks[unit][k], false);
					break;
				case 32:
					pc++;
					GameData.playMusic(script[pc] & 0xff);
					break;
				// The 16-bit value is masked to 0..65535, so this opcode cannot store a negative
				// stat.
				case 3: // set stat
				{
					pc++;
					byte op = script[pc];
					pc++;
					int value = script[pc] << 8;
					pc++;
					value |= script[pc] & 0xff;
					setUnitStat(unit, (int) op, (int) (value & 0xffff));
					break;
				}
				case 19: // set reverse link
					try {
						pc++;
						byte op = script[pc];
						int t = reverseSlots[unit][op];
						if (reverseLinkedCount[unit] > 0) {
							leftLinks[unit][0] = t;
							leftLinkCounts[unit] = 1;
						} else {
							assignSlot(unit, -1, 200);
							return;
						}
					} catch (Exception e) {
					}
					break;
				// Unlike case 3, the value keeps its sign. Positive amounts for stats 0 and 3 are
				// multiplied by 4; stat 11 means experience and stat 2 means gold.
				case 4: // add to stat
				{
					pc++;
					byte op = script[pc];
					pc++;
					int value = script[pc] << 8;
					pc++;
					value |= script[pc] & 0xff;
					switch (op) {
					case 0:
					case 3:
						if (value > 0)
							value = value << 2;
					}
					// Experience goes only to role-1 units and is doubled when the unit is owned
					// by unit 0.
					if (op == 11) {
						if (unitStats[unit][20] == 1) {
							if (unitStats[unit][22] == 0)
								value = value << 1;
							dirty = true;
							addExperience(unit, value);
						}
					} else if (op == 2)
						addGold(value);
					else {
						int current = getUnitStat(unit, op);
						if (current >= 0)
							setUnitStat(unit, op, current + value);
					}
					break;
				}
				// Operands below 32 set stat 14 of every member; 32 and above set stat 27 to the
				// operand minus 32.
				case 23:
				{
					pc++;
					byte op = script[pc];
					for (int k = 0; k < leftLinkCounts[unit]; k++) {
						int member = leftLinks[unit][k];
						if (op < 32)
							unitStats[member][14] = (int) op;
						else
							unitStats[member][27] = op - 32;
					}
					break;
				}
				// Starts the given script on every member, with a priority bonus of 100 for unit
				// 0. When the unit replaces its own script it yields, so the old pc is not written
				// over the new script's start.
				case 10: // assign slot
				{
					pc++;
					int hi = (script[pc] & 0xff) << 8;
					pc++;
					int value = hi | script[pc] & 0xff;
					for (int k = 0; k < leftLinkCounts[unit]; k++) {
						int member = leftLinks[unit][k];
						int bonus = 0;
						if (member == 0)
							bonus = 100;
						assignSlot(member, (int) value, bonus);
						if (member == unit)
							yielded = 1;
					}
					break;
				}
				case 22:
					for (int k = 0; k < leftLinkCounts[unit]; k++) {
						int member = leftLinks[unit][k];
						unitStats[member][22] = unit;
						unitStats[member][13] |= 64;
					}
					break;
				case 20:
					System.arraycopy(leftLinks[unit], 0, reverseSlots[unit], 0, leftLinks[unit].length);
					reverseLinkedCount[unit] = leftLinkCounts[unit];
					break;
				case 21:
					System.arraycopy(reverseSlots[unit], 0, leftLinks[unit], 0, leftLinks[unit].length);
					leftLinkCounts[unit] = reverseLinkedCount[unit];
					break;
				// x and y are packed as x << 8 | y to test whether the pair is already queued. A
				// pair is added to pendingMessages only once.
				case 26: { // add pair if not already present
					pc++;
					int hi = (script[pc] & 0xff) << 8;
					pc++;
					int x = (hi | script[pc] & 0xff) & 0xFFFF;
					pc++;
					hi = script[pc] << 8;
					pc++;
					int y = (hi | script[pc]);
					int count = pendingMessages.size() / 2;
					int[] pairs = new int[count];
					for (int p = 0; p < count; p++) {
						int px = ((Integer) pendingMessages.elementAt(p * 2)).intValue();
						int py = ((Integer) pendingMessages.elementAt(p * 2 + 1)).intValue();
						pairs[p] = px << 8 | py;
					}
					int key = (x << 8) | y;
					int found = 0;
					for (int q = 0; q < count; q++)
						if (key == pairs[q])
							found = 1;
					if (found == 0) {
						pendingMessages.addElement(new Integer(x));
						pendingMessages.addElement(new Integer(y));
					}
					break;
				}
				// Bit 0 makes the finishing block reset owned units rather than just detach them.
				// Bit 1 keeps stat 14 across the end of the script.
				case 31: {
					pc++;
					int bit = script[pc] & 0xff;
					dirtyFlags[unit] |= 1 << bit;
					break;
				}
				// The first phase sets each member's destination region and ownership, then
				// yields. The second phase waits until each member stands in its destination
				// region or in the target region.
				case 6:
					try {
						pc++;
						int hi = (script[pc] & 0xff) << 8;
						pc++;
						int target = (hi | script[pc] & 0xff) & 0xFFFF;
						if (inputState[base + 4] == 21) { // waiting
							boolean allDone = true;
							for (int k = 0; k < leftLinkCounts[unit]; k++) {
								int member = leftLinks[unit][k];
								int kind = resolveIndex(unitStats[member][15]);
								int cur = resolveIndex(unitStats[member][17]);
								int want = resolveIndex(target);
								if (cur != kind && kind >= 0 && cur != want)
									allDone = false;
							}
							if (allDone == true)
								inputState[base + 4] = 22;
							else
								yielded = 1;
						} else {
							inputState[base + 4] = 21;
							for (int k = 0; k < leftLinkCounts[unit]; k++) {
								int member = leftLinks[unit][k];
								setUnitOwner(target, member);
								unitStats[member][22] = unit;
							}
							yielded = 1;
						}
					}
					catch (Exception e) {
					}
					break;
				// Only unit 0 shows the text; other units skip the two operand bytes.
				case 2:
					if (unit == 0) {
						pc++;
						int hi = (script[pc] & 0xff) << 8;
						pc++;
						int debugType = (hi | script[pc] & 0xff) & 0xFFFF;
						showDialog(GameData.getText(debugType));
					} else
						pc = pc + 2;
					break;
				case 5:// goto
				{
					pc++;
					int hi = (script[pc] & 0xff) << 8;
					pc++;
					int target = (hi | script[pc] & 0xff) & 0xFFFF;
					// The target is set one short because the shared increment below adds one.
					// Jump targets are big-endian 16-bit offsets from the start of the script.
					pc = target - 1;
				}
				}
				// A yielding opcode neither advances nor saves pc, so the same opcode runs again
				// next frame from the saved position. inputState[base + 4] tells it which phase it
				// is in: 21 means waiting and 22 means the wait has ended.
				if (yielded == 0) {
					pc++;
					inputState[base + 2] = pc;
				}
				atEnd = pc >= end ? 1 : 0;
				stop = atEnd == 0 && yielded == 0 ? 0 : 1;
				// When the script has run out, units owned by this one are reset or released,
				// depending on dirty bit 0.
				if (atEnd != 0) {
					int savedMode = -1;
					if ((dirtyFlags[unit] >> 1 & 1) == 1)
						savedMode = unitStats[unit][14];
					if ((dirtyFlags[unit] >> 0 & 1) == 1) {
						for (int m = 0; m < slotCount; m++)
							if (unit == unitStats[m][22])
								resetUnit(m, unit);
					} else
						for (int m = 0; m < slotCount; m++)
							if (unit == unitStats[m][22]) {
								unitStats[m][22] = -1;
								unitStats[m][19] = -1;
							}
					if (savedMode >= 0)
						unitStats[unit][14] = savedMode;
				}
			}
		} catch (Exception e) {
			// Any out-of-range read in a script ends up here, and the unit drops its script.
			resetUnit(unit, -1);
		}
	}

	/**
	 * dir 0 keeps the current facing; 1 up, 2 down, 3 right and 4 left set a heading of length 16.
	 */
	public static void setDirection(int id, int dir) {
		int base = id * 29;
		switch (dir) {
		case 0:
			break;
		case 1:
			unitPositions[base + 9] = 0;
			unitPositions[base + 10] = -16;
			unitPositions[base + 26] = 2;
			break;
		case 2:
			unitPositions[base + 9] = 0;
			unitPositions[base + 10] = 16;
			unitPositions[base + 26] = 0;
			break;
		case 3:
			unitPositions[base + 9] = 16;
			unitPositions[base + 10] = 0;
			unitPositions[base + 26] = 1;
			break;
		case 4:
			unitPositions[base + 9] = -16;
			unitPositions[base + 10] = 0;
			unitPositions[base + 26] = 3;
			break;
		}
	}

	public static int getPriority(int unit) {
		if (unit < 0)
			return unit;
		switch (unitStats[unit][20]) {
		case 0:
			return 100;
		case 1:
		case 5:
			return 0;
		case 2:
		case 6:
			return 50;
		}
		return 0;
	}

	// Schrift

	// ── Einheit zurücksetzen ────────────────────────────────────────────

	static public void resetUnit(int unitSlot, int entityCode) {
		int   actionSlot = unitStats[unitSlot][16];
		boolean releasePosition = actionSlot >= 0;
		// A unit occupying an entity (stat 16) is moved to the entity's centre point, and the
		// entity's flag is cleared.
		if (releasePosition) {
			int act  = actionSlot * 10;
			int posX = actionTable[act + 7];
			int posY = actionTable[act + 8];
			int u    = unitSlot * 29;
			unitPositions[u + 0]     = posX;
			unitPositions[u + 1]     = posY;
			unitPositions[u + 2]     = posX / cellWidth;
			unitPositions[u + 3]     = posY / cellHeight;
			int flags = unitStats[unitSlot][13] & ~8;
			unitStats[unitSlot][13] = flags;
			unitStats[unitSlot][16] = -1;
			actionTable[act + 9] = 0;
		}
		resetEntity(unitSlot);
		unitStats[unitSlot][22]       = -1;
		unitStats[unitSlot][14] = 7;
		unitStats[unitSlot][27]        = 0;
		unitStats[unitSlot][13] &= ~0x40;
		if (entityCode != unitSlot) {
			assignSlot(unitSlot, -1, 200);
		}
	}

	// ── Einheit freigeben ───────────────────────────────────────────────

	static public void releaseUnitSlot(int ownerUnit, int freeBlob) {
		if (ownerUnit < 0) return;
		if (ownerUnit >= actionTable.length / 10) return;
		int act       = ownerUnit * 10;
		int entryType  = actionTable[act + 0];
		int region = entryType * 5;
		switch (cells[region + 3]) {
			default:
				if (freeBlob == 1) {
					actionTable[act + 9] = 1;
					return;
				}
				for (int u = 0; u < slotCount; u++) {
					if (unitStats[u][16] == ownerUnit) {
						resetUnit(u, -1);
					}
				}
				break;
		}
		actionTable[act + 9] = 0;
	}

	// ── Aktion zuweisen ────────────────────────────────────────────────

	static public void assignOrder(int blobSrc, int ownerUnit, int alert, int cond) {
		int     act   = ownerUnit * 10;
		int     type  = actionTable[act + 0];
		int     ent   = type * 5;
		byte type2 = cells[ent + 3];
		boolean alert2 = false;
		int         prio2     = getPriority(blobSrc);
		for (int u = 0; u < slotCount; u++) {
			if (unitStats[u][16] == ownerUnit && getPriority(u) > prio2) {
				alert2 = true;
			}
		}
		int u = blobSrc * 29;
		boolean verbose = !alert2;
		if (verbose) {
			switch (type2) {
				case 3:
				case 4:
					unitStats[blobSrc][16] = ownerUnit;
					unitStats[blobSrc][22]  = cond;
					releaseUnitSlot(ownerUnit, 1);
					break;
				case 6:
					unitPositions[u + 3] += 3;
					break;
				default:
					int posX = actionTable[act + 5];
					int posY = actionTable[act + 6] - cellHalfH;
					unitPositions[u + 0] = posX;
					unitPositions[u + 1] = posY;
					if (type2 == 14) {
						unitPositions[u + 2] = posX / cellWidth;
						unitPositions[u + 3] = posY / cellHeight;
					}
					int flags = unitStats[blobSrc][13] | 8;
					unitStats[blobSrc][13] = flags;
					unitStats[blobSrc][16] = ownerUnit;
					unitStats[blobSrc][22]  = cond;
					releaseUnitSlot(ownerUnit, 1);
					break;
			}
			unitPositions[blobSrc * 29 + 28] = 0;
		} else {
			resetUnit(blobSrc, -1);
		}
	}

	// ── Statuswert für Einheit setzen ──────────────────────────────────

	static public void setUnitStat(int unitSlot, int unitType, int value) {
		int owner = unitStats[unitSlot][20];
		switch (unitType) {
			case 0:
				if (owner == 0) {
					unitStats[unitSlot][2] = GameData.clamp(value, 0, 100);
				}
				break;
			case 1:
				if (owner != 0) {
					adjustHealth(unitSlot, value);
				}
				break;
			case 2:
				setGold(value);
				break;
			case 3:
				if (owner == 0) {
					unitStats[unitSlot][0] = GameData.clamp(value, 0, 100);
				}
				break;
			case 4:
				if (owner != 0) {
					unitStats[unitSlot][1] = GameData.clamp(value, 0, 100);
				}
				break;
			case 5:
				if (owner == 0) {
					unitStats[unitSlot][3] = value;
				}
				break;
			case 6:
				hp[unitSlot] = value;
				break;
			case 7:
				attack[unitSlot] = value;
				break;
			case 9:
				if (owner != 0) {
					unitStats[unitSlot][0] = GameData.clamp(value, 0, 100);
				}
				break;
			case 10:
				defense[unitSlot] = value;
				break;
		}
	}

	// ── Statuswert für Einheit lesen ──────────────────────────────────

	static public int getUnitStat(int unitSlot, int unitType) {
		int owner = unitStats[unitSlot][20];
		switch (unitType) {
			case 0:
				return unitSlot == 0 ? unitStats[unitSlot][2] : -1;
			case 1:
				return owner != 0 ? unitStats[unitSlot][2] : -1;
			case 2:
				return unitStats[0][4];
			case 3:
				return unitSlot == 0 ? unitStats[unitSlot][0] : -1;
			case 4:
				return owner != 0 ? unitStats[unitSlot][1] : -1;
			case 9:
				return owner != 0 ? unitStats[unitSlot][0] : -1;
			case 6     :
				return hp[unitSlot];
			case 7  :
				return attack[unitSlot];
			case 8   :
				return leftLinkCounts[unitSlot];
			case 5:
				return unitSlot == 0 ? unitStats[unitSlot][3] : -1;
			case 10    :
				return defense[unitSlot];
			case 11      :
				if (owner == 1) return unitStats[unitSlot][4];
				return 0;
			default:
				return -1;
		}
	}

	// ── Einheit einem Besitzer zuweisen ────────────────────────────────

	static public void setUnitOwner(int ownerGroup, int targetUnit) {
		resetEntity(targetUnit);
		unitStats[targetUnit][15] = ownerGroup;
	}

	// ── Einheit auf Position setzen ────────────────────────────────────

	static public void placeUnit(int userUnit, int ownerUnit, int targetBlob) {
		unitStats[userUnit][22] = targetBlob;
		resetEntity(userUnit);
		int act    = ownerUnit * 10;
		int posX   = actionTable[act + 7];
		int posY   = actionTable[act + 8];
		int offX   = actionTable[act + 1];
		int offY   = actionTable[act + 2];
		int entry  = actionTable[act + 0];
		int entryRegion = entry * 5;
		byte col   = cells[entryRegion + 1];
		byte row   = cells[entryRegion + 2];
		int u      = userUnit * 29;
		unitPositions[u + 6]     = posX;
		unitPositions[u + 7]     = posY;
		int   index    = (offY + row) * mapWidth + (offX + col);
		byte terrain  = GameCanvas.terrain[index];
		unitStats[userUnit][15] = resolveIndex(terrain);
		int[] shape = getShape(userUnit);
		if (shape == null || shape.length < 3) {
			shape = new int[3];
		} else {
			int len = shape.length;
			for (int k = 0; k < len; k++) {
				shape[k] = -1;
			}
		}
		shape[0] = posX;
		shape[1] = posY;
		setShape(userUnit, shape);
	}

	// ── Befehls-Skripte ──────────────────────────────────────────────

	static public boolean isBusy(int unitSlot) {
		return inputState[unitSlot * 6 + 1] >= 0;
	}

	/**
	 * Same prefix as buildGotoScript with depth as the region. It ends with opcode 10, which
	 * switches the unit to script axis.
	 */
	static public void setupProgram(int ownerUnit, int axis, int depth) {
		resetUnit(ownerUnit, -1);
		int program = blobCount + 0 + ownerUnit;
		byte[] c   = commandBuffers[program];
		if (c == null || c.length < 30) { c = new byte[30]; }
		int i = 0;
		c[i++] = 15;  c[i++] = 0;
		c[i++] = 0;   c[i++] = 15;
		c[i++] = 5;   c[i++] = 1;
		c[i++] = 6;
		byte b0 = (byte)((depth >> 8) & 0xFF);
		byte b1 = (byte)(depth & 0xFF);
		c[i++] = b0;  c[i++] = b1;
		c[i++] = 25;  c[i++] = 1;
		c[i++] = 0;   c[i++] = 40;
		c[i++] = 15;  c[i++] = 0;
		c[i++] = 0;   c[i++] = 15;
		c[i++] = 5;   c[i++] = 1;
		byte c0 = (byte)((axis >> 8) & 0xFF);
		byte c1 = (byte)(axis & 0xFF);
		c[i++] = 10;
		c[i++] = c0;  c[i++] = c1;
		int len = c.length;
		while (i < len) { c[i++] = 0; }
		commandBuffers[program] = c;
		setSlot(ownerUnit, program);
		if (ownerUnit == 0) {
			message = GameData.getText(71);
		}
	}

	/**
	 * Each unit's generated script lives at commandBuffers[blobCount + unit]. loadLevel reserves
	 * 30 such slots past the loaded scripts.
	 */
	static public void buildAttackScript(int opponent, int attacker, int idx, int slot) {
		resetUnit(attacker, -1);
		resetUnit(opponent, -1);
		unitStats[attacker][19] = opponent;
		if (unitStats[attacker][1] < 25) {
			unitStats[attacker][1] = 25;
		}
		if (unitStats[opponent][1] < 25) {
			unitStats[opponent][1] = 25;
		}
		int program = blobCount + 0 + opponent;
		byte[] c = commandBuffers[program];
		if (c == null || c.length < 30) { c = new byte[30]; }
		int i = 0;
		c[i++] = 15;  c[i++] = 0;
		c[i++] = 0;   c[i++] = 15;
		c[i++] = 2;   c[i++] = 2;
		c[i++] = 16;  c[i++] = 22;
		c[i++] = 15;  c[i++] = 5;
		c[i++] = 1;
		c[i++] = 6;
		byte b0 = (byte)((slot >> 8) & 0xFF);
		byte b1 = (byte)(slot & 0xFF);
		c[i++] = b0;  c[i++] = b1;
		c[i++] = 25;  c[i++] = 1;
		c[i++] = 0;   c[i++] = 40;
		c[i++] = 15;  c[i++] = 0;
		c[i++] = 0;   c[i++] = 15;
		c[i++] = 5;   c[i++] = 1;
		byte d0 = (byte)((idx >> 8) & 0xFF);
		byte d1 = (byte)(idx & 0xFF);
		c[i++] = 10;
		c[i++] = d0;  c[i++] = d1;
		int len = c.length;
		while (i < len) { c[i++] = 0; }
		commandBuffers[program] = c;
		setSlot(opponent, program);
	}

	/**
	 * Writes a sleep of tileCode / 100 tenths of a second, then selects self and sets stat 27 to 1
	 * (33 - 32). 1000 gives a one-second wait. The zero padding matches no opcode and is stepped
	 * over.
	 */
	static public void buildTileScript(int unitSlot, int tileCode) {
		int program = blobCount + 0 + unitSlot;
		byte[] c   = commandBuffers[program];
		if (c == null || c.length < 12) { c = new byte[12]; }
		int i = 0;
		// The operand byte is signed, so tileCode must stay below 12800 for a non-negative sleep.
		byte f0 = (byte)(tileCode / 100);
		c[i++] = 1;   c[i++] = f0;
		c[i++] = 15;  c[i++] = 0;
		c[i++] = 0;   c[i++] = 15;
		c[i++] = 5;   c[i++] = 1;
		c[i++] = 23;  c[i++] = 33;
		int len = c.length;
		while (i < len) { c[i++] = 0; }
		commandBuffers[program] = c;
		setSlot(unitSlot, program);
	}

	/**
	 * Writes "15 0 0, 15 5 1, 25": select self, then walk to a random point in the current region
	 * and wait there.
	 */
	static public void buildIdleScript(int slot) {
		int program = blobCount + 0 + slot;
		byte[] c   = commandBuffers[program];
		if (c == null || c.length < 7) { c = new byte[7]; }
		int i = 0;
		c[i++] = 15;  c[i++] = 0;
		c[i++] = 0;   c[i++] = 15;
		c[i++] = 5;   c[i++] = 1;
		c[i++] = 25;
		int len = c.length;
		while (i < len) { c[i++] = 0; }
		commandBuffers[program] = c;
		setSlot(slot, program);
	}

	/**
	 * Writes "15 0 0, 15 5 1, 6 pos, 25": clear the selection, select self, send self to region
	 * pos, then wait until arrived.
	 */
	static public void buildGotoScript(int slot, int pos) {
		int program = blobCount + 0 + slot;
		byte[] c   = commandBuffers[program];
		if (c == null || c.length < 10) { c = new byte[10]; }
		int i = 0;
		c[i++] = 15;  c[i++] = 0;
		c[i++] = 0;   c[i++] = 15;
		c[i++] = 5;   c[i++] = 1;
		c[i++] = 6;
		byte p0 = (byte)((pos >> 8) & 0xFF);
		byte p1 = (byte)(pos & 0xFF);
		c[i++] = p0;  c[i++] = p1;
		c[i++] = 25;
		int len = c.length;
		while (i < len) { c[i++] = 0; }
		commandBuffers[program] = c;
		setSlot(slot, program);
	}

	// ── Warteschlangen leeren ────────────────────────────────────────────

	static public void clearPending() {
		eventQueue.removeAllElements();
		pendingMessages.removeAllElements();
	}

	static public void updateUnits2() {
		for (int unit = 0; unit < slotCount; unit++) {
			int role    = unitStats[unit][20];
			boolean inputType = false;
			boolean selected      = (unitStats[unit][13] >> 8 & 1) == 1;
			boolean evaluated      = (unitStats[unit][13] >> 1 & 1) == 1;
			if (selected || evaluated) {
				onArrival(unit);
				inputType = true;
			}
			boolean cancelled = (unitStats[unit][13] >> 9 & 1) == 1;
			// Units marked with flag bit 9 stay in state 9 until game time passes stat 18, then
			// come back with a message.
			if (cancelled) {
				int elapsed = currentTime();
				if (unitStats[unit][18] > elapsed) {
					unitStats[unit][14] = 9;
					continue;
				}
				unitStats[unit][13] &= ~0x200;
				unitStats[unit][13] &= ~0x100;
				unitStats[unit][13] &= ~2;
				unitStats[unit][14] = 0;
				if (isGameKey(GameData.menuId)) {
					GameData.showMenu(5);
				}
				showDialog(new StringBuffer().append(GameData.getText(unitStats[unit][12]))
						.append(":\n").append(GameData.getText(354)).toString());
				resetUnit(unit, -1);
			}
			if (inputType) continue;
			switch (role) {
			case 0:
				if (unitStats[unit][14] == 2) {
					initUnitPosition(unit);
				}
				break;
			case 1:
				updateAi(unit);
				break;
			case 2:
				updateUnitAi(unit);
				break;
			case 3:
			case 4:
				queueCommand(unit);
				break;
			case 5:
			case 6:
				stepAi(unit);
				break;
			case 7:
				checkArrival(unit);
				break;
			case 8:
				// inputState[25] and [31] are the script indices of units 4 and 5 (unit * 6 + 1).
				// An idle unit restarts its tagged script at priority -1, so any other script can
				// replace it.
				if (inputState[25] <= 0) {
					assignSlot(4, drawOffsetX, -1);
				}
				if (inputState[31] <= 0) {
					assignSlot(5, drawOffsetY, -1);
				}
				break;
			}
		}               //slotCount
	}               //updateUnits2()

	static public void initUnitPosition(int unit) {
		int u = unit * 29;
		int col = unitPositions[u + 6];
		int row = unitPositions[u + 7];
		if (col < 0 || row < 0) {
			col = unitPositions[u + 2];
			row = unitPositions[u + 3];
			col = col * cellWidth + GameData.randomRange(2, cellWidth - 4);
			row = row * cellHeight + GameData.randomRange(2, cellHeight - 4);
			unitPositions[u + 6] = col;
			unitPositions[u + 7] = row;
		}
	}

	// ── Einheiten-KI ────────────────────────────────────────────────────

	static public void updateUnitAi(int unit) {
		int     assigned = unitStats[unit][19];
		int     cond    = unitStats[unit][22];
		// Skipped while running a script or when owned by unit 0.
		if (isBusy(unit) || cond == 0) {
			return;
		}
		int   now    = currentTime();
		if (assigned < 0) {
			int enemy = -1;
			for (int u = 0; u < slotCount; u++) {
				int role = unitStats[u][20];
				if (role != 1 && role != 5) continue;
				enemy = u;
				if (GameData.random(3) == 0) {
					break;
				}
			}
			if (enemy >= 0) {
				unitStats[unit][19] = enemy;
			} else {
				int region = GameData.random(16);
				if (activeUnitState[4] > -1) {
					int group = activeUnitState[0];
					int   len   = GameData.regionGroups[group].length;
					region       = GameData.regionGroups[group][GameData.random(len)];
				}
				buildGotoScript(unit, region);
			}
		} else {
			chaseTarget(unit, assigned);
		}
		int position = resolveIndex(unitStats[unit][17]);
		int  count  = countUnitsInGroup(position, 1) + countUnitsInGroup(position, 5);
		if (assigned < 0 || count <= 0) {
			return;
		}
		int   readyTime = unitStats[unit][0];
		int   delay    = unitStats[unit][1];
		// Stat 0 is reused here as the next check time; checks come 10 to 20 seconds apart.
		if (readyTime <= now) {
			int nextCheck = now + GameData.randomRange(10000, 20000);
			unitStats[unit][0] = nextCheck;
		} else {
			return;
		}
		int   preloadTime = unitStats[unit][7];
		int    roll        = GameData.random(100);
		boolean enemyIdle =
			unitStats[assigned][19] < 0 &&
			unitStats[assigned][22] < 0;
		int region = resolveIndex(unitStats[assigned][17]);
		boolean sameGroup = region == position;
		if (roll <= preloadTime || !enemyIdle) {
			unitStats[unit][1] = now + 1000;
			int totalDamage = 0;
			for (int u = 0; u < slotCount; u++) {
				int role   = unitStats[u][20];
				boolean hostile = role == 1 || role == 5;
				if (!hostile) continue;
				region = resolveIndex(unitStats[u][17]);
				if (region != position) continue;
				int a   = unitStats[u][2];
				// Each hostile unit in the region adds stat 4 times the mean of stats 0 and 2,
				// divided by 1000, at least 50. The total is added to unit 0's stat 6.
				int avg = unitStats[u][4] * (unitStats[u][0] + a >> 1) / 1000;
				if (avg < 50) {
					totalDamage += 50 + avg;
				} else {
					totalDamage += avg;
				}
			}
			unitStats[unit][2] = totalDamage;
			unitStats[unit][3] = now + 200;
			GameData.playSound(10);
			unitStats[unit][5]--;
			if (unitStats[unit][5] <= 0) {
				unitStats[unit][13] |= 0x100;
			}
			unitStats[0][6] += unitStats[unit][2];
		} else if (sameGroup) {
			int    pend = 0;
			for (int r = 0; r < entryCount; r++) {
				pend += entryLinks[r].length / 2;
			}
			// Collects every link whose script is tagged kind 3, and runs an attack script through
			// one of them at random.
			int[][] candidates = new int[pend][3];
			pend = 0;
			for (int r = 0; r < entryCount; r++) {
				int[] links = entryLinks[r];
				for (int l = 0; l < links.length; l += 2) {
					int u = links[l + 1];
					int r2 = kinds[u];
					if (r2 == 3) {
						candidates[pend][1] = u;
						candidates[pend][0] = r;
						pend++;
					}
				}
			}
			int idx    = GameData.random(pend);
			int item = candidates[idx][1];
			int slot2 = candidates[idx][0];
			int p2      = resolveIndex(unitStats[assigned][17]);
			int g     = resolveIndex(unitStats[unit][17]);
			sameGroup = g == p2;
			if (sameGroup) {
				buildAttackScript(unit, assigned, item, slot2);
			}
		}
		int nextCheck = now + GameData.randomRange(10000, 20000);
		unitStats[unit][0] = nextCheck;
		unitStats[unit][2] = 0;
		unitStats[unit][19] = -1;
	}

	static public int getUnitCategory(int region) {
		int result = -1;
		switch (region) {
		case 1    :
		case 5    :
			result = 2;
			break;
		case 6 :
			result = 3;
			break;
		case 8     :
			result = 5;
			break;
		}
		return result;
	}

	/**
	 * Returns {target, area} for a unit's next trip. Candidates come from links whose script kind
	 * matches the role; during a battle they are limited to regionGroups of the enemy record.
	 */
	static public int[] findTarget(int x) {
		resultPair[0] = -1;
		resultPair[1] = -1;
		int target  = unitStats[x][20];
		int r2      = getUnitCategory(target);
		// Candidates are built once per run, split by script kind 0..6.
		if (candidateCache == null) {
			candidateCache = new int[7][][];
			for (int i = 0; i < 7; i++) {
				int num = 0;
				for (int group = 0; group < entryCount; group++) {
					int[] vertices = entryLinks[group];
					for (int l = 0; l < vertices.length; l += 2) {
						int v    = vertices[l + 1];
						int kind = kinds[v];
						if (kind == i) {
							num++;
						}
					}
				}
				candidateCache[i] = new int[num][2];
				int pend = 0;
				for (int group = 0; group < entryCount; group++) {
					int[] vertices = entryLinks[group];
					for (int l = 0; l < vertices.length; l += 2) {
						int v    = vertices[l + 1];
						int kind = kinds[v];
						if (kind == i) {
							candidateCache[i][pend][1] = group;
							candidateCache[i][pend][0] = v;
							pend++;
						}
					}
				}
			}
		}
		int     p       = -1;
		int vertex     = -1;
		int slot    = -1;
		if (activeUnitState[4] > -1) {
			// Ziele auf die aktive Gruppe beschränken
			p = activeUnitState[0];
		}
		boolean validTarget   = false;
		// With flag bit 10 set the unit picks a link in its own group. The search starts at a
		// random area and wraps around once.
		if ((unitStats[x][13] >> 10 & 1) == 1) {
			// Eintrag derselben Gruppe ab zufälligem Startpunkt suchen
			int group  = resolveGroup(resolveIndex(unitStats[x][17]));
			int found  = -1;
			int start  = GameData.random(entryCount);
			int end    = start + entryCount;
			int count  = 0;
			for (int j = start; j < end; j++) {
				int g = j;
				if (g >= entryCount) {
					g -= entryCount;
				}
				if (group == resolveGroup(resolveIndex(g))) {
					count = countKind(g, r2);
					if (count > 0) {
						found = g;
						break;
					}
				}
			}
			if (count > 0) {
				unitStats[x][13] &= ~0x400;
				int link = findLinkIndex(GameData.random(count), found, r2);
				int v    = entryLinks[found][link * 2 + 1];
				resultPair[0] = v;
				resultPair[1] = found;
				return resultPair;
			}
		} else {
			while (!validTarget) {
				int f0 = candidateCache[r2].length;
				int f2 = GameData.random(f0);
				f0 = candidateCache[4].length;
				int f3 = GameData.random(f0);
				vertex                     = candidateCache[r2][f2][1];
				slot                    = candidateCache[r2][f2][0];
				// One pick in 2 (role 1 and 5) or in 5 (others) uses a kind-4 link instead,
				// assuming random(n) returns 0..n-1.
				int kind = r2 == 2 ? 2 : 5;
				f0 = GameData.random(kind);
				if (f0 < 1) {
					vertex = candidateCache[4][f3][1];
					slot = candidateCache[4][f3][0];
				}
				resultPair[1]   = resolveIndex(vertex);
				resultPair[0]    = slot;
				if (p >= 0) {
					int len   = GameData.regionGroups[p].length;
					int group = resolveGroup(resolveIndex(vertex));
					for (int j = 0; j < len; j++) {
						if (group == GameData.regionGroups[p][j]) {
							validTarget  = true;
							break;
						}
					}
				} else {
					validTarget = true;      // Ziel existiert, gültig
				}
			}
		}
		return resultPair;
	}

	/**
	 * Unit 3 reaching unit 0 within one cell (a squared distance of 384²) starts the fade of state
	 * 17.
	 */
	static public void checkArrival(int unit) {
		if (unitStats[3][14] == 9) {
			return;
		}
		if (GameData.menuActive) {
			GameData.showMenu(5);
		}
		int assigned  = unitStats[unit][19];
		boolean     valid    = assigned >= 0 && assigned != unit;
		boolean     realPlayers = unitStats[3][12] != 0;
		if (valid && !realPlayers) {
			chaseTarget(unit, assigned);
			int x = unitPositions[0];
			int y = unitPositions[1];
			// Indices 87 and 88 are unit 3's position (3 * 29).
			int target   = unitPositions[87];
			int y2    = unitPositions[88];
			int dx     = target - x;
			int dy     = y2 - y;
			int  radius2 = dx * dx + dy * dy;
			int  radius  = cellWidth * cellWidth;
			if (radius2 <= radius) {
				setScreenState(17);
				return;
			}
		}
	}

	// per-unit stats: 30 units, 30 values each
	// per-unit positions, 29 values per unit
	// per-unit paths as (x, y, extra) triples
	// 6 values per unit

	public static void updateAi(int unit) {
		if (unitStats[unit][14] == 2) {
			initUnitPosition(unit);

		} else {
			int target = unitStats[unit][19];
			boolean hasTarget = target >= 0 && target != unit;

			if (inputState[unit * 6 + 1] >= 0) {
				return;

			}

			if (hasTarget) {
				if (inputState[unit * 6 + 1] < 0 || target == 0) {
					chaseTarget(unit, target);

				}

				return;

			}

			if (((unitStats[unit][13] >> 6) & 1) == 1) {
				return;

			}

			int owner = unitStats[unit][20];

			if (unitStats[unit][15] >= 0) {
				return;

			}

			if (owner == 1 || owner == 5) {
				if (((unitStats[unit][13] >> 10) & 1) == 1) {
					int[] ttl = findTarget(unit);

					setupProgram(unit, ttl[0], ttl[1]);

					return;

				}

				if (unitStats[unit][1] > 90) {
					int candidates = 0;

					for (int r = 0; r < slotCount; r++) {
						int otherOwner = unitStats[r][20];

						if (otherOwner == 0 || otherOwner == 2 || otherOwner == 6) {
							candidates++;

						}

					}

					int pick;

					if (candidates > 1) {
						pick = GameData.random(candidates);

					} else {
						pick = 0;

					}

					int chosen = -1;
					int j = 0;

					for (int r = 0; r < slotCount; r++) {
						int otherOwner = unitStats[r][20];

						if (otherOwner == 0 || otherOwner == 2 || otherOwner == 6) {
							if (j == pick) {
								chosen = r;

							}

							j++;

						}

					}

					resetUnit(unit, -1);

					int numForcesAttacking = 0;

					for (int r = 0; r < slotCount; r++) {
						if (unitStats[r][19] == chosen) {
							numForcesAttacking++;

						}

					}

					// At most three units chase the same target at once.
					if (numForcesAttacking < 3) {
						unitStats[unit][19] = chosen;

						unitStats[unit][27] = 1;

						if (chosen == 0 && ((unitStats[0][13] >> 17) & 1) != 1) {
							unitStats[0][13] |= 0x20000;

							showDialog(GameData.getText(unitStats[unit][12]) + ":\n" + GameData.getText(351));

						}

						return;

					}

				} else if (unitStats[unit][1] < 50 || unitStats[unit][2] < 50) {
					int[] ttl = findTarget(unit);

					setupProgram(unit, ttl[0], ttl[1]);

					return;

				}

			}

			if (owner == 6) {
				int numFriendNearby = 0;

				for (int r = 0; r < slotCount; r++) {
					if (unitStats[r][19] == unit) {
						numFriendNearby++;

					}

				}

				if (numFriendNearby > 1) {
					int[] ttl = findTarget(unit);

					setupProgram(unit, ttl[0], ttl[1]);

					return;

				}

			}

			boolean waitChosen = false;
			boolean idleChosen = false;
			boolean roamChosen = false;

			// Halving chances: wait 1/2, idle 1/4, roam 1/8, wait again 1/8.
			if (GameData.random(2) == 0) {
				waitChosen = true;

			} else if (GameData.random(2) == 0) {
				idleChosen = true;

			} else if (GameData.random(2) == 0) {
				roamChosen = true;

			} else {
				waitChosen = true;

			}

			int roll = GameData.random(6);
			int currentEntry = unitStats[unit][17];

			// Runs a link script of the current area, one roll in six. Stat 28 keeps the same
			// area's script from repeating on consecutive visits.
			if (roll == 0 && currentEntry != unitStats[unit][28]) {
				int btype = 0;

				switch (owner) {
				case 1:
				case 5:
					btype = 2;

					break;

				case 6:
					btype = 3;

					break;

				default:
					break;
				}

				int maxEntries = countKind(currentEntry, btype);

				if (maxEntries > 0) {
					int newEntryIndex = findLinkIndex(GameData.random(maxEntries), currentEntry, btype);
					int newEntryId = entryLinks[currentEntry][newEntryIndex * 2 + 1];

					if (currentEntry != unitStats[unit][28]) {
						setSlot(unit, newEntryId);

						unitStats[unit][28] = currentEntry;

						return;

					}

				} else {
					int[] ttl = findTarget(unit);

					setupProgram(unit, ttl[0], ttl[1]);

				}

			}

			if (waitChosen) {
				buildTileScript(unit, 1000);

			} else if (idleChosen) {
				buildIdleScript(unit);

			} else if (roamChosen) {
				int oldEntry = unitStats[unit][17];
				int it2;

				// Retries until it finds an area other than the current one with a valid centre
				// and links. The map therefore needs at least two such areas.
				do {
					it2 = resolveIndex(GameData.randomRange(0, entryCount - 1));

					long prereqFlags = groupMasks[it2];
					int offset = it2 * 6;

					if ((owner == 5 || owner == 6) && activeUnitState[4] > -1) {
						int teamNum = activeUnitState[0];
						int length = GameData.regionGroups[teamNum].length;

						it2 = GameData.regionGroups[teamNum][GameData.random(length)];

						offset = it2 * 6;

					}

					if (entryData[offset + 0] < 0 || entryData[offset + 1] < 0 || prereqFlags == 0L) {
						it2 = oldEntry;

					}

				} while (it2 == oldEntry);

				buildGotoScript(unit, it2);

			}

		}

	}

	public static void queueCommand(int unit) {
		int base = unit * 6;
		int slot = inputState[base + 1];
		boolean ready = false;

		if (slot >= 0) {
			if (inputState[base + 2] >= inputState[base + 3]) {
				ready = true;

			}

		} else {
			ready = true;

		}

		if (ready) {
			int instrSet = unit * 29;
			int entry = unitStats[unit][17];
			int btype = unitStats[unit][20];
			int instrcb = -1;
			int instrca = -1;
			int listIdx = -1;

			switch (btype) {
			case 3:

				// eventQueue holds pairs pushed by opcode 27 as (x, y). Here y becomes the region
				// and x the entity target.
				if (eventQueue.size() > 0) {
					instrcb = ((Integer) eventQueue.elementAt(1)).intValue();

					instrca = ((Integer) eventQueue.elementAt(0)).intValue();

				}

				listIdx = blobCount + 0 + unit;

				break;

			case 4:

				if (pendingMessages.size() > 0) {
					instrcb = ((Integer) pendingMessages.elementAt(1)).intValue();

					instrca = ((Integer) pendingMessages.elementAt(0)).intValue();

				}

				listIdx = blobCount + 0 + unit;

				break;

			default:
				break;
			}

			int state = unitStats[unit][14];

			if (instrcb >= 0 && instrca >= 0) {
				unitStats[unit][21] = -1;

				byte[] prog = commandBuffers[listIdx];

				if (prog == null || prog.length < 17) {
					prog = new byte[17];

				}

				// Builds a script that goes to region instrcb (opcode 6), goes to entity instrca
				// (opcode 9) and then sleeps for 1000 ms. Both values are written high byte first.
				int iCount = 0;

				// script bytes, both queued values stored high byte first
				prog[iCount++] = 15;
				prog[iCount++] = 0;
				prog[iCount++] = 0;
				prog[iCount++] = 15;
				prog[iCount++] = 5;
				prog[iCount++] = 1;
				prog[iCount++] = 23;
				prog[iCount++] = 0;
				prog[iCount++] = 6;

				byte b1 = (byte) (instrcb & 0xff);
				byte b2 = (byte) (instrcb >> 8 & 0xff);

				prog[iCount++] = b2;
				prog[iCount++] = b1;
				prog[iCount++] = 9;

				byte b1_10_ = (byte) (instrca & 0xff);
				byte b2_12_ = (byte) (instrca >> 8 & 0xff);

				prog[iCount++] = b2_12_;
				prog[iCount++] = b1_10_;
				prog[iCount++] = 1;
				prog[iCount++] = 10;

				while (iCount < prog.length) {
					prog[iCount++] = 0;

				}

				commandBuffers[listIdx] = prog;

				setSlot(unit, listIdx);

				// Element 1 is removed before element 0 so the first removal does not shift the
				// element still to be removed.
				switch (btype) {
				case 3:

					eventQueue.removeElementAt(1);
					eventQueue.removeElementAt(0);

					break;

				case 4:

					pendingMessages.removeElementAt(1);
					pendingMessages.removeElementAt(0);

					break;

				default:
					break;
				}

			} else if (state != 9) {
				int dist = distanceSquaredTo(unit, GameCanvas.commandTarget);

				// Without a queued pair, the unit heads to commandTarget unless it is already in
				// region 5 within the 15000 distance. The script sets stat 14 to 9 and dirty bit
				// 1, which keeps that state after the script ends.
				if (entry != 5 || dist > 15000) {
					byte[] buffer = commandBuffers[listIdx];

					if (buffer == null || buffer.length < 17) {
						buffer = new byte[17];

					}

					int bufPos = 0;

					unitStats[unit][21] = -1;

					buffer[bufPos++] = 15;
					buffer[bufPos++] = 0;
					buffer[bufPos++] = 0;
					buffer[bufPos++] = 15;
					buffer[bufPos++] = 5;
					buffer[bufPos++] = 1;

					int target = GameCanvas.commandTarget;

					buffer[bufPos++] = 6;
					buffer[bufPos++] = 0;
					buffer[bufPos++] = 5;
					buffer[bufPos++] = 9;

					byte b1 = (byte) (target & 0xff);
					byte b2 = (byte) (target >> 8 & 0xff);

					buffer[bufPos++] = b2;
					buffer[bufPos++] = b1;
					buffer[bufPos++] = 23;
					buffer[bufPos++] = 9;
					buffer[bufPos++] = 31;
					buffer[bufPos++] = 1;

					while (bufPos < buffer.length) {
						buffer[bufPos++] = 0;

					}

					commandBuffers[listIdx] = buffer;

					setSlot(unit, listIdx);

				}

			} else {
				inputState[base + 1] = -1;
				unitStats[unit][14] = 9;

			}

		}

	}

	/**
	 * Sends the attacker after a target still in play. In another region it only sets the
	 * destination region; in the same region it replans toward a cell near the target every 4 to 9
	 * seconds.
	 */
	public static void chaseTarget(int attacking, int target) {
		int timeout = currentTime();

		if (((unitStats[target][13] >> 8) & 1) != 1 && ((unitStats[target][13] >> 1) & 1) != 1 && ((unitStats[target][13] >> 9) & 1) != 1) {
			int tPos = resolveIndex(unitStats[target][17]);
			int aPos = resolveIndex(unitStats[attacking][17]);
			int aOffset = attacking * 29;
			int tOffset = target * 29;
			boolean doPathfind = false;
			int aType = unitStats[attacking][20];
			int x = unitPositions[aOffset + 6];
			int y = unitPositions[aOffset + 7];

			if (aPos != tPos) {
				if (resolveIndex(unitStats[attacking][15]) != tPos) {
					unitStats[attacking][15] = tPos;

					unitStats[attacking][13] &= ~0x20;

				}

			} else if (((unitStats[attacking][13] >> 5) & 1) != 1) {
				resetEntity(attacking);

				unitStats[attacking][19] = target;

				doPathfind = true;

				unitStats[attacking][13] |= 0x20;

			} else {
				int tX = unitPositions[tOffset + 0];
				int tY = unitPositions[tOffset + 1];
				int aX = unitPositions[aOffset + 0];
				int aY = unitPositions[aOffset + 1];
				int dx = aX - tX;
				int dy = aY - tY;

				// 600000 is a squared distance in 1/16-pixel units, about 775 units or 2 cells.
				// Each attacker index adds 5000 so units spread out.
				if (dx * dx + dy * dy <= 600000 + attacking * 5000 && aType != 7) {
					doPathfind = unitStats[attacking][29] < timeout;

				} else {
					int[] path = entityPaths[attacking];

					if (path != null) {
						int numSteps = path.length / 3;
						boolean foundStep = false;
						int aEntry = (numSteps - 1) * 3;

						// use the last valid step of the path
						for (int s = numSteps - 1; s >= 0 && !foundStep; s--) {
							int stepX = path[aEntry + 0];
							int stepY = path[aEntry + 1];

							if (stepX >= 0 && stepY >= 0) {
								x = stepX;
								y = stepY;
								foundStep = true;

							}

							aEntry -= 3;

						}

					}

					int ex = x - tX;
					int ey = y - tY;

					if (ex * ex + ey * ey > 600000 || aType == 7) {
						resetEntity(attacking);

						unitStats[attacking][19] = target;
						doPathfind = true;

					}

				}

			}

			if (doPathfind) {
				unitStats[attacking][29] = timeout + GameData.randomRange(4000, 9000);

				int cellX = unitPositions[tOffset + 2];
				int cellY = unitPositions[tOffset + 3];
				int aEntry = resolveIndex(unitStats[attacking][17]);
				int dstEntry = -1;
				int dx = cellX;
				int dy = cellY;
				int it2 = 0;

				// pick a cell near the target's cell in the attacker's area
				while (aEntry != dstEntry && it2++ < 100) {
					int rdx = GameData.randomRange(-2, 2);
					int rdy = GameData.randomRange(-2, 2);

					if (aType == 7) {
						rdx = 0;
						rdy = 0;

					}

					dx = GameData.clamp(cellX + rdx, 0, mapWidth - 2);

					dy = GameData.clamp(cellY + rdy, 0, mapHeight - 2);

					dstEntry = resolveIndex(terrain[dy * mapWidth + dx]);

					// The target's own cell is refused, except for role 7, so attackers stop next
					// to it. After 100 tries the goal stays unchanged.
					if (dx == cellX && dy == cellY && aType != 7) {
						dstEntry = -1;

						continue;

					}

					if (aType == 7) {
						dstEntry = aEntry;

					}

				}

				int rdx = GameData.random(cellHalfW >> 1);
				int rdy = GameData.random(cellHalfH >> 1);
				int dstx = dx * cellWidth + cellHalfW + rdx;
				int dsty = dy * cellHeight + cellHalfH + rdy;

				if (dstEntry >= 0 && it2 < 100) {
					unitPositions[aOffset + 6] = dstx;
					unitPositions[aOffset + 7] = dsty;

				}

			}

			// A nearly stopped attacker turns to face the target.
			if (unitPositions[aOffset + 28] < 5) {
				int tX = unitPositions[tOffset + 0];
				int tY = unitPositions[tOffset + 1];
				int aX = unitPositions[aOffset + 0];
				int aY = unitPositions[aOffset + 1];

				if ((aX - tX < 0 ? 0 - (aX - tX) : aX - tX) >= (aY - tY < 0 ? 0 - (aY - tY) : aY - tY)) {
					if (aX > tX) {
						setDirection(attacking, 4);

					} else {
						setDirection(attacking, 3);

					}

				} else if (aY > tY) {
					setDirection(attacking, 1);

				} else {
					setDirection(attacking, 2);

				}

			}

			return;

		}

		resetUnit(attacking, -1);

	}

	public static void stepAi(int oid) {
		updateAi(oid);

	}

	/**
	 * Called each frame for units with flag bit 8 or 1. In region 0 they walk to cell (27, 1) and
	 * on arrival either wait five game minutes there (bit 1) or leave the map. Elsewhere they are
	 * sent to region 0.
	 */
	public static void onArrival(int oid) {
		try {
			int guard = unitStats[oid][15];

			if (unitStats[oid][17] == 0) {
				int offset = oid * 29;
				int dstx = 27 * cellWidth + cellHalfW;
				int dsty = 1 * cellHeight + cellHalfH;
				int x = unitPositions[offset + 6];
				int y = unitPositions[offset + 7];

				if (x < 0 || y < 0) {
					unitPositions[offset + 6] = dstx;
					unitPositions[offset + 7] = dsty;

					unitStats[oid][13] |= 0x40;

				}

				x = unitPositions[offset + 0];
				y = unitPositions[offset + 1];

				int dx = x - dstx;
				int dy = y - dsty;

				// 30000 is about 173 units, 11 pixels, from the cell's centre.
				if (dx * dx + dy * dy < 30000) {
					if (((unitStats[oid][13] >> 1) & 1) == 1) {
						unitStats[oid][14] = 9;

						unitStats[oid][13] |= 0x200;

						unitStats[oid][18] = currentTime() + 300000;

						unitStats[oid][13] &= ~2;

					} else {
						int owner = unitStats[oid][20];

						if (owner == 1 || owner == 5) {
							int reward = unitStats[oid][4];

							unitStats[0][5] += reward;

							if (owner == 1) {
								unitStats[0][7]++;

							}

						}

						// Removal shifts later units down one slot, so the menu cursor is looked
						// up again by the old unit index.
						removeObject(oid);

						for (int i = 0; i < slotCount; i++) {
						}

						if (isGameKey(GameData.menuId)) {
							int old = GameCanvas.currentIndex;

							GameData.updateStage();

							for (int j = 0; j < GameData.menuEntries.length; j++) {
								if (GameData.menuEntries[j][1] == old) {
									GameData.menuCursor = j + 1;
								}
							}
						}
					}
				}

			} else if (guard != 0) {
				resetUnit(oid, -1);

				unitStats[oid][15] = 0;

				buildGotoScript(oid, 0);

			}

		} catch (Exception ain) {
		}

	}

	public static void showText(int sid) {
		showDialog(GameData.getText(sid));

	}

	/**
	 * Queues the text, switches straight to state 16 and remembers whether a menu was open.
	 * Setting screenState directly skips setScreenState, so no enter or leave code runs.
	 */
	public static void showDialog(String msg) {
		dialogWidth = screenWidth;

		int maxTextWidth = dialogWidth - 16;
		String[] txts = GameData.wrapText(msg, GameCanvas.fonts[2], maxTextWidth, 0);

		dialogLines.addElement(txts);

		setSpriteScroll(9, 0, -1);

		setSpriteVisible(9, true);
		dialogOpen = GameData.menuActive || dialogLines.size() > 1 && dialogOpen;
		GameData.menuActive = false;
		screenState = 16;

		// New dialogs ignore dismissal for one second, so a held key does not close them at once.
		messageExpiry = System.currentTimeMillis() + 1000L;

	}

	/**
	 * The box covers the lower half of the screen and shrinks to fit short texts. Arrows show when
	 * the text can scroll.
	 */
	public static void paintDialog(Graphics g) {
		String[] lines = (String[]) dialogLines.elementAt(0);

		dialogTop = 0 + (screenHeight >> 1);
		dialogHeight = screenHeight - (screenHeight >> 1);
		dialogWidth = screenWidth;

		dialogLineHeight = GameData.spriteSizes[28][1];

		int dw = dialogWidth - 16;
		int dh = dialogHeight - 8 - dialogLineHeight;
		int lh = GameCanvas.fonts[2].getHeight();
		int tah = lines.length * lh + dialogLineHeight + 8;

		// shrink the box to fit short texts
		if (tah < dialogHeight) {
			dialogHeight = tah;
			dh = dialogHeight - 8 - dialogLineHeight;
			dialogTop = screenHeight - dialogHeight;

		}

		setSpriteBounds(9, 8, dialogTop + 8, dw, dh, 113);

		short ts = counters[29];
		// rowData[57] is the height of box 9 (9 * 6 + 3).
		int th = rowData[57] - lines.length * lh;
		boolean scrollUp = ts < -8;
		boolean scrollDown = ts > th + 8;

		g.setClip(0, dialogTop, dialogWidth, dialogHeight);

		g.setColor(colors[21]);
		g.fillRect(0, dialogTop, dialogWidth, dialogHeight);

		g.setColor(colors[3]);

		g.drawRect(0, dialogTop, dialogWidth - 1, dialogHeight - 1);

		g.setColor(colors[19]);
		g.drawRect(1, dialogTop + 1, dialogWidth - 2 - 1, dialogHeight - 2 - 1);

		g.setColor(colors[20]);
		g.drawRect(2, dialogTop + 2, dialogWidth - 4 - 1, dialogHeight - 4 - 1);

		g.setColor(colors[0]);

		int qw = dialogWidth >> 2;

		if (scrollUp) {
			GameData.drawSprite(g, 27, 0, screenWidth >> 1, dialogTop, false, 0);

		}

		if (scrollDown) {
			GameData.drawSprite(g, 27, 1, screenWidth >> 1, screenHeight, false, 0);

		}

		drawTextLines(lines, 9, GameCanvas.fonts[2], g);

		if (System.currentTimeMillis() > messageExpiry) {
			GameData.drawSprite(g, 28, 3, screenWidth - 3, screenHeight - 3, false, 0);

		}

	}

	public static int countEntries(int p0, int p1) {
		int ret = 0;
		int offset = 0;

		for (int i = 0; i < recordCount; i++) {
			int k0 = unitDefs[offset + 2];
			int k1 = unitDefs[offset + 3];

			if (p0 == k0 && p1 == k1) {
				ret++;

			}

			offset += 6;

		}

		return ret;

	}

	/**
	 * Returns the index of the which-th record whose bytes 2 and 3 match, or -1.
	 */
	public static int findEntry(int p0, int p1, int which) {
		int i = 0;
		int offset = 0;

		for (int j = 0; j < recordCount; j++) {
			int k0 = unitDefs[offset + 2];
			int k1 = unitDefs[offset + 3];

			if (k0 == p0 && k1 == p1) {
				if (i == which) {
					return j;

				}

				i++;

			}

			offset += 6;

		}

		return -1;

	}

	public static int indexOfEntry(int p0, int p1) {
		int offset = 0;

		for (int i = 0; i < recordCount; i++) {
			int k0 = unitDefs[offset + 0];
			int k1 = unitDefs[offset + 1];

			if (k0 == p0 && p1 == k1) {
				return i;

			}

			offset += 6;

		}

		return -1;

	}

	/**
	 * Sets the record counts used by the lookups below and clears every unit's layers and extra
	 * slots.
	 */
	public static void assignGroups() {
		recordCount = unitDefs.length / 6;
		recordCountAlt = iconFrames.length / 4;

		for (int i = 0; i < slotCount; i++) {
			int btype = unitStats[i][20];

			for (int j = 5; --j >= 0; ) {
				entityFlags[i][j * 2 + 0] = -1;

			}

			for (int j = extraSlots[i].length; --j >= 0; ) {
				extraSlots[i][j] = -1;

			}

			switch (btype) {
			case 1:

				fillRandomSlotsTwo(i);

				break;

			default:
				break;
			}

		}

	}

	/**
	 * Slot 0 maps health onto the overlay range, slot 1 always gets a random record, slot 2 only
	 * when full is set. Roles other than 1 and 5 get -1.
	 */
	public static void fillUnitSlots(int unit, boolean full) {
		if (full) {
			for (int i = 3; --i >= 0; ) {
				extraSlots[unit][i] = -1;

			}

		}

		for (int j = 3; --j >= 0; ) {
			switch (unitStats[unit][20]) {
			case 1:
			case 5:

				switch (j) {
				case 0:

					if (full) {
						int hp = unitStats[unit][2];

						barStart = findRecord(14, 0);
						barEnd = findRecord(14, 4);

						int count = barEnd - barStart;
						int val = barStart + count - hp * count / 100;

						extraSlots[unit][j] = (byte) val;

					}

					continue;

				case 1:
				{
					int val = GameData.randomRange(findRecord(22, 0), findRecord(22, 28));

					extraSlots[unit][j] = (byte) val;

					continue;
				}

				case 2:

					if (full) {
						int val = GameData.randomRange(findRecord(23, 0), findRecord(23, 32));

						extraSlots[unit][j] = (byte) val;

					}

					continue;

				default:
					continue;
				}

			default:
				extraSlots[unit][j] = -1;

				continue;

			}

		}

	}

	public static void fillDefaultSlots(int unit) {
		for (int i = 3; --i >= 0; ) {
			extraSlots[unit][i] = -1;

		}

		for (int j = 3; --j >= 0; ) {
			int kind = unitStats[unit][20];

			extraSlots[unit][j] = -1;

			switch (j) {
			case 0:
			{
				int val = GameData.randomRange(findRecord(9, 0), findRecord(9, 24));

				extraSlots[unit][j] = (byte) val;

				continue;
			}

			case 1:
			{
				if (kind != 2) {
					int val = GameData.randomRange(findRecord(10, 0), findRecord(10, 12));

					extraSlots[unit][j] = (byte) val;

					continue;

				}

				int spriteId = findRecord(10, 0);

				extraSlots[unit][j] = (byte) spriteId;

				continue;
			}

			case 2:
			{
				if (kind != 2) {
					int val = GameData.randomRange(findRecord(11, 0), findRecord(11, 24));

					extraSlots[unit][j] = (byte) val;

					continue;

				}

				int spriteId = findRecord(11, 16);

				extraSlots[unit][j] = (byte) spriteId;

				continue;
			}

			default:
				continue;
			}

		}

	}

	/**
	 * Searches only the first recordCountAlt records. That count stays 0 until assignGroups runs,
	 * and before then every lookup returns -1.
	 */
	public static int findRecord(int p0, int p1) {
		for (int i = 0; i < recordCountAlt; i++) {
			int j = i << 2;

			int k0 = iconFrames[j + 0];
			int k1 = iconFrames[j + 1];

			if (p0 == k0 && k1 == p1) {
				return i;

			}

		}

		return -1;

	}

    // Unit slots, animated unit drawing, the battle state and the gold, health and
    // experience helpers of GameCanvas.
    public static void drawUnitSprites(Graphics g,int dx,int dy,int idx,int side){
        // Draws up to five layer records from entityFlags (record and variant pairs). While the
        // selected unit is edited in state 14, only layers up to the edited one are drawn.
        int count=5;
         if(screenState==14&&idx==currentIndex){
            count=menuIndex+1;
            if(menuIndex==1){
                count+=1;
            }
        }
         for(int i=0;i<count;i++){
            byte type=entityFlags[idx][i*2+0];
            if(type<0){
                continue;
            }          
            int record=type*6;
            int col=unitDefs[record+0]&0xff;
            int row=unitDefs[record+1]&0xff;
            byte icon=entityFlags[idx][i*2+1];
            if(icon<0){
                icon=0;
            }
             GameData.drawPart(g,side,dx,dy,col,row,icon);
        }  
    }
    
    public static void drawAnimatedUnit(Graphics g,int dx,int dy,int idx,int side){
        int group=unitStats[idx][20];
        int id=unitStats[idx][27];

        if(id==1||id==2){
            int time=currentTime();
            //随机奔跑
            if(animState[idx][0]-time<=0){
                animState[idx][0]=time+GameData.randomRange(1000,2500);
                if(GameData.random(2)==0){
                    animState[idx][1]=0;
                }else{
                    animState[idx][1]=GameData.randomRange(-1,1);
                }
            }  
            
            if(animState[idx][2]-time<=0){
                animState[idx][2]=time+GameData.random(250);
                animState[idx][3]=GameData.random(2);
            }           
        }else{
            animState[idx][1]=0;
            animState[idx][3]=0;
        }
        
        // The running offset in animState shifts the facing frame by -1..1 and wraps it into 0..3.
        int animFrame=side+animState[idx][1];
        int animHeight=dy+animState[idx][3];

        if(animFrame<0){
            animFrame=3;            
        }
        if(animFrame>=4){
            animFrame=0;
        }
        
        switch(group){        
        
        case 1:
        case 5:            
            GameData.drawSprite(g,18,animFrame,dx,animHeight,true,0);                
            break;        
        case 2:
        case 3:
        case 4:
        case 6:        
        case 8: 
            GameData.drawSprite(g,7,animFrame,dx,animHeight,true,0);
            break; 
        default:
            GameData.drawSprite(g,1,20+animFrame,dx,animHeight,true,0);
            if(idx==0&&animFrame==0){
                GameData.drawAnim(g,13,dx,animHeight);
                if(frameCounter%2==0){
                    GameData.nextFrame(13);
                }                
            }
            break;
        } 
        
        if(unitStats[idx][14]==13){
            GameData.drawAnim(g,12,dx,animHeight);
            if(frameCounter%4==0){
                GameData.nextFrame(12);
            }
            if(idx==0&&animFrame==0){
                 GameData.drawSprite(g,3,0,dx,animHeight,true,0);     
            }
        }
        switch(group){
        case 1:
        case 5:
            for(int i=0;i<3;i++){
                if(i>0){
                    int sprite=extraSlots[idx][i];
                    if(sprite<0) continue;
                     int s44=sprite<<2;
                     GameData.drawSprite(g,iconFrames[s44+0]&0xff,(iconFrames[s44+1]&0xff)+animFrame,dx,animHeight,true,0);      
                }else{                    
                     //按生命值选取叠加图
                     if(animFrame==0){
                         // Picks a health overlay between barStart and barEnd: health 60 with
                         // barStart 10 and barEnd 14 gives 40 * 3 / 80 = 1, record 11.
                         int spriteRecord=100-unitStats[idx][2];
                         spriteRecord*=(barEnd-barStart-1);
                         spriteRecord/=80;
                         spriteRecord+=barStart;
                         extraSlots[idx][i]=(byte)spriteRecord;
                         spriteRecord<<=2;
                         GameData.drawSprite(g,iconFrames[spriteRecord+0]&0xff,iconFrames[spriteRecord+1]&0xff,dx,animHeight,true,0);
                     }
                     
                }
            }             
            break;  
        default:
            for(int i=0;i<3;i++){
                int sprite=extraSlots[idx][i];
               
                if(sprite<0) continue;             
                int s44=sprite<<2;
                GameData.drawSprite(g,iconFrames[s44+0]&0xff,(iconFrames[s44+1]&0xff)+animFrame,dx,animHeight,true,0);             
            }
            break;
        }
    }
 
    
     public static void drawScreen(Graphics g){ 
        g.setColor(colors[35]);
        g.fillRect(0,0,screenWidth,screenHeight);
        int hw=screenHeight>>1;//屏幕高度的一半
        int fh=hw+(GameData.spriteMetrics[13][4]>>1);
        byte ww=GameData.spriteMetrics[26][24];      
         
         GameData.drawSprite(g,26,3,screenWidth/2-2*ww,screenHeight>>1,false,0);
         GameData.drawSprite(g,26,2,screenWidth/2+2*ww,screenHeight>>1,false,0);
         setClipArea(g,0,0,viewWidth,viewHeight);
         GameData.frames[0]=0;
         GameData.drawPart(g,0,screenWidth/2,fh,13,0,0);
         int selection=currentIndex;//当前单位
         drawUnitSprites(g,screenWidth/2,fh,selection,0);
         drawAnimatedUnit(g,screenWidth/2,fh,selection,0);     
    }

     
 /**
  * Steps the edited layer through the unitDefs records with byte 2 equal to 2 and byte 3 equal to
  * menuIndex, with -1 for an empty layer. delta 0 steps forward, anything else backward; the
  * variant always ends at 0.
  */
 public static void cycleSlot(int delta)
 {
     int selection=currentIndex;//当前单位
     int origX=entityFlags[selection][menuIndex*2+0];//原种类
     int origY=entityFlags[selection][menuIndex*2+1];//原外观     
     int x=origX,y=origY;
     if(y==-1){
         y=0;
     }
     if(delta==0){
         int labels=-1;
         int index=-1;
         // The empty choice always matches, so the loop ends even when no record does.
         while(labels!=2||index!=menuIndex){
             y+=1;
             if(y>=1){
                 y=0;
                 x+=1;
                 if(x>=recordCount){
                     x=-1;
                 }
             }
             if(x>=0){
                 int d6=x*6;
                 labels=unitDefs[d6+2];
                 index=unitDefs[d6+3];
             }else{
                 if(y==0){//-1 表示空槽
                     labels=2;
                     index=menuIndex;
                 }
             }
         }         
         
         entityFlags[selection][menuIndex*2+0]=(byte)x;//种类
         entityFlags[selection][menuIndex*2+1]=(byte)y;//外观
         return;
     }
     int labels=-1;
     int index=-1;
     while(labels!=2||index!=menuIndex){
         y-=1;
         if(y<0){
             y=0;
             x-=1;
             if(x<-1){
                 x=recordCount-1;
             }
         }
         if(x>=0){
            int d6=x*6;
             labels=unitDefs[d6+2];
             index=unitDefs[d6+3];
         }else{
             if(y==0){//-1 表示空槽
                 labels=2;
                 index=menuIndex;
             }
         }
     }
     
     entityFlags[selection][menuIndex*2+0]=(byte)x;
     entityFlags[selection][menuIndex*2+1]=(byte)y;
}

/**
 * Clears all ten layer bytes, then gives each layer its own random chance. fillDefaultSlots fills
 * the extra slots afterwards.
 */
public static void fillRandomSlots(int idx){
    int labels=entityFlags[idx].length;
    
    while(--labels>=0){
        entityFlags[idx][labels]=-1;
    }
    
    if(GameData.random(5)==0){
        int i=findEntry(1,2,GameData.random(countEntries(1,2)));
        if(i>=0){
            entityFlags[idx][4]=(byte)i;
            entityFlags[idx][5]=randomVariant(i);
        }
    }
    
    if(GameData.random(5)==0){
        int i=findEntry(1,0,GameData.random(countEntries(1,0)));
        entityFlags[idx][0]=(byte)i;
        entityFlags[idx][1]=randomVariant(i);        
    }else{
        int i=findEntry(1,3,GameData.random(countEntries(1,3)));
        entityFlags[idx][6]=(byte)i;
        entityFlags[idx][7]=randomVariant(i);  
    }
    
    if(GameData.random(2)==0){
        int i=findEntry(1,1,GameData.random(countEntries(1,1)));
        entityFlags[idx][2]=(byte)i;
        entityFlags[idx][3]=randomVariant(i);
    }
    fillDefaultSlots(idx);
}

public static void fillRandomSlotsTwo(int idx){
    int labels=entityFlags[idx].length;
    
    while(--labels>=0){
        entityFlags[idx][labels]=-1;
    }
    
    if(GameData.random(5)==0){
         int i=findEntry(2,3,GameData.random(countEntries(2,3)));
         if(i>=0){
             entityFlags[idx][6]=(byte)i;
             entityFlags[idx][7]=randomVariant(i);  
         }        
    }else{
         int i=findEntry(2,2,GameData.random(countEntries(2,2)));
        entityFlags[idx][4]=(byte)i;
        entityFlags[idx][5]=randomVariant(i);  
        
        if(GameData.random(3)==0){
            i=findEntry(2,0,GameData.random(countEntries(2,0)));
            entityFlags[idx][0]=(byte)i;
            entityFlags[idx][1]=randomVariant(i);        
        }else{
            i=findEntry(2,1,GameData.random(countEntries(2,1)));
            entityFlags[idx][2]=(byte)i;
            entityFlags[idx][3]=randomVariant(i);
        }
        if(GameData.random(3)==0){
            i=findEntry(2,4,GameData.random(countEntries(2,4)));
            entityFlags[idx][8]=(byte)i;
            entityFlags[idx][9]=randomVariant(i);
        }       
    }
    fillUnitSlots(idx,true);
}
//为记录随机选一种外观
public static byte randomVariant(int idx){
    int i=unitDefs[idx*6+0];
    int count=GameData.images[i].length;
    byte home=0;
    if(count>1){
       home=(byte)GameData.random(count) ;
    }
    return home;
}

public static void initFollower(int idx){
    int i=5;
    while(--i>=0){
        entityFlags[idx][i*2+0]=-1;
    } 
    i=3;
    while(--i>=0){
        extraSlots[idx][i]=-1;
    }  
    
    entityFlags[idx][0]=(byte)indexOfEntry(8,0);
    entityFlags[idx][2]=(byte)indexOfEntry(8,40);
    entityFlags[idx][4]=-1;
    
    entityFlags[idx][1]=0;
    entityFlags[idx][3]=1;
    entityFlags[idx][5]=0;
    extraSlots[idx][0]=(byte)findRecord(9,12);
    extraSlots[idx][1]=-1;
}

public static void initGuard(int idx){
    int i=5;
    while(--i>=0){
        entityFlags[idx][i*2+0]=-1;
    } 
    i=3;
    while(--i>=0){
        extraSlots[idx][i]=-1;
    }  
    
    entityFlags[idx][6]=(byte)indexOfEntry(8,40);
    entityFlags[idx][2]=(byte)indexOfEntry(8,20);
    entityFlags[idx][4]=(byte)indexOfEntry(8,60);
    
    entityFlags[idx][7]=2;
    entityFlags[idx][3]=0;
    entityFlags[idx][5]=1;
    extraSlots[idx][0]=(byte)findRecord(9,8);
    extraSlots[idx][1]=(byte)findRecord(11,8);
    extraSlots[idx][2]=(byte)findRecord(11,24);
    setDirection(idx,2);
    
}

//读取敌军数据表中的一项并换算
public static int getStat(int category,int slot){
    int result=0;
    byte record[]=GameData.forceData[category];
    switch(slot){
        case 0:
            result=240+(record[0]&0xff);
            break;
        case 1:
            result=record[1]&0xff;
            break;
        case 2:
            result=record[2]&0xff;
            result*=2000;
            break;
        case 3:
            result=record[3]&0xff;
            break;
        case 4:
            result=record[4]&0xff;            
            break;
        case 5:
            result=(record[5]&0xff)*10;
            break;
        case 6:
            result=(record[6]&0xff)*10;
            break;
        case 7:
            result=(record[7]&0xff);
            result*=10;
            break;
        case 8:
            result=record[8]&0xff;
             result*=150000;
            break;
        case 9:
            result=record[9]&0xff;            
            break;
        case 10:
            result=record[10]&0xff;
            break;
        case 11:
            result=record[11]&0xff;
            break;
         case 12:
            result=record[12]&0xff;
            break;
        default:
            break;
   
    }  
    return result;
 }

    public static void resetBattleState(){
        int n=activeUnitState.length;
        while(--n>=0){
            activeUnitState[n]=-1;
        }
    }

    /**
     * idx < 0 clears the battle. activeUnitState holds: 0 enemy record, 1 start, 2 end, 3 cost, 4
     * phase (-1 waiting, 1 spawned, 2 finished), 5 number spawned, 6-7 health sum and samples, 8
     * stat 3 at the start.
     */
    public static void startBattle(int idx){
        if(idx<0){
            int n=activeUnitState.length;
            while(--n>=0){
                activeUnitState[n]=-1;
             }
            return;
         }  
        int clock=currentTime();
        int delay=clock+1;
        // Record field 8 times 150000 ms gives the battle length, and field 2 times 2000 the cost.
        int step=getStat(idx, 8);
        int money=getStat(idx, 2);
        activeUnitState[0]=idx;
        // The tutorial battle starts on the next millisecond, is free, and gives its spawns unit 0
        // as owner and target.
        if(tutorialMode){
            activeUnitState[1]=delay;
        }else{
            activeUnitState[1]=clock+10000;
        }
        activeUnitState[2]=activeUnitState[1]+step;
        activeUnitState[3]=money;
        activeUnitState[6]=0;
        activeUnitState[7]=0;
        activeUnitState[8]=unitStats[0][3];        
        //扣钱
        if(!tutorialMode){
            addGold(-money);
        }
        
     }
    
    public static void updateBattle(){
        int enemy=activeUnitState[0];
         if(enemy<0){
             return;
         }  
         
         int clock=currentTime();
         int enemy2=activeUnitState[0];
         boolean battlePhase = (activeUnitState[4] <= -1);
         int startTime = activeUnitState[1];
         int queryTime = clock;
         
         // Before the spawn, while any unit carries flag bit 8, start and end move forward with
         // the clock, so the countdown does not run.
         if(battlePhase && startTime > -1) {
             boolean noDefense = true;
             for(int obj=0; obj<slotCount; ++obj) {
                 
                 if (((unitStats[obj][13] >> 8) & 1)==1)
                     noDefense=false;
         	 }
         	if(noDefense == false && queryTime>startTime) {
                int shift = queryTime - startTime;
                startTime += shift;
                activeUnitState[1] = startTime;
                activeUnitState[2] += shift;
	        }
         	
         	if(noDefense && activeUnitState[1] < queryTime) {
         		activeUnitState[4] = 1;
				if(isGameKey(GameData.menuId))
					GameData.menuActive=false;
     		
                int knightCount=GameData.randomRange(getStat(enemy2,9),getStat(enemy2,10) );
                int archerCount=knightCount>>1;
                int baseCount=slotCount;
                int total=baseCount+knightCount+archerCount;
                int offset=0;
            //总数超出上限时逐步削减
                while(total>=30){
                 total=baseCount+knightCount+archerCount;
                 if((offset&31)==0){
                     archerCount--;
                     if(archerCount<0){
                         knightCount-=1;
                         archerCount=0;
                     }
                 }else{
                     knightCount-=1;
                 }
                 offset++;
                } 
                currentTrack=getMoveCost(0);
                GameData.playMusic(currentTrack);
               int attack=getStat(enemy2,3) ;
                attack+=GameData.random(10);
                int health=getStat(enemy2,4) ;
                health+=GameData.random(10);
                int ultLifeMin=getStat(enemy2,6) ;
                int ultLifeMax=getStat(enemy2,7) ;
                if(attack>100){
                    attack=100;
                }
                if(health>100){
                    health=100;
                } 
                if(tutorialMode){
                    health=GameData.randomRange(70,85);
                }
                for(int i=0;i<knightCount;i++){

                    slotCount++;
                    int offset2=i+baseCount;
                    // Slots past 29 stop the spawn; knightCount is cut back to the units placed.
                    if(offset2>=30){
                        knightCount=i-1;
                        break;
                    }
                    spawnUnit(offset2,5);
                    unitStats[offset2][0]=GameData.randomRange(0,100) ;
                    unitStats[offset2][2]=attack;
                    unitStats[offset2][1]=health;                    
                    unitStats[offset2][4]=0;
                    unitStats[offset2][3]=1000+ unitStats[offset2][11]*50;
                    if(tutorialMode){
                       unitStats[offset2][19]=0;
                       unitStats[offset2][22]=0;
                    }else{
                       buildTileScript(offset2,GameData.randomRange(5,7000));
                    }

                    addExperience(offset2,GameData.randomRange(ultLifeMin,ultLifeMax));
                    for(int j=0;j<slotCount;j++){
                    }
                }
               // About percent% of the knights get a large experience boost.
               int percent=getStat(enemy2,11);
               int amount=percent*knightCount/100;
               for(int i=0;i<amount;i++){
                 if(GameData.randomRange(0,99)<=percent){
                     int offset2=i+baseCount;
                     unitStats[offset2][4]=0;
                     addExperience(offset2,GameData.randomRange(2000,8000));
                 }
               } 
               int idx2=slotCount;
               for(int i=0;i<archerCount;i++){
                    slotCount++;
                    int offset2=i+idx2;
                    if(offset2>=30){
                        archerCount=i-1;
                        break;
                    }                    
                    spawnUnit(offset2,6);
                    for(int j=0;j<slotCount;j++){
                    }
                    if(tutorialMode){
                       unitStats[offset2][19]=0;
                       unitStats[offset2][22]=0;
                    }else{
                       buildTileScript(offset2,GameData.randomRange(5,7000));
                    }
                    
               } 
             activeUnitState[5]=knightCount+archerCount;
              
              String text;
              String temp;
            if(tutorialMode){
                text=GameData.getText(377);
            }else{
               temp=GameData.getText(getStat(enemy2,0)) + "\n\n";
               text= temp+GameData.getText(264);
               text=text+" "+activeUnitState[5];              
            }
             
              if(tutorialMode){
                  assignSlot(0,lastIndex,getPriority(0));
                  message=GameData.getText(71);                                            
              }     
              
              tutorialMode=false;
              GameData.playMusic(9);
              showDialog(text);                       
            }
         } 
         
         if(activeUnitState[1]>0 && clock<=activeUnitState[2] ) {
             int timeRemaining=activeUnitState[2]-activeUnitState[1];
             int timeLeft=activeUnitState[2]-clock;
             // Splits the battle into fifths. Each of the first four boundaries shows its hint
             // once, using flag bits 11..14. With 150000 ms per battle, 45000 ms in gives 1 and
             // shows hint 344.
             int unlocks= ( timeRemaining- timeLeft)/ (timeRemaining/5);
             if(unlocks > 0 && unlocks < 5){
            	 unlocks -=1;
            	 if(((unitStats[0][13]>>(11+unlocks))&1)!=1) {
                     unitStats[0][13] |= 1<<(11+unlocks);
                     //display text
                     showDialog(GameData.getText(349)+"\n"+GameData.getText(344+unlocks));
                 }
            	 
             }
             // In the last minute, a warning shows once if no role-1 unit is left (flag bit 21,
             // cleared at the end).
             if( activeUnitState[2]-clock <= 60000 && ((unitStats[0][13]>>21)&1)!=1 ) {
            	 int nobles=0;
            	 for(int obj=0; obj<slotCount; ++obj) {
                     if(unitStats[obj][20]==1) {
                    	 nobles+=1;
                     	}
                 }
            	 if(nobles ==0) {  
	            	 showDialog(GameData.getText(257));
	            	 unitStats[0][13]|= 1<<21;
	             }
             }
            
             // Adds the mean health of the units counted by isActive once per frame; the result
             // rating uses the average.
             int healthSum=0;
         	 int active=0;
             for(int obj=0; obj<slotCount; ++obj) {
             	if(isActive(obj)) {
             		healthSum+=unitStats[obj][2];
             		active+=1;
             	}
             }
             
             if(healthSum == 0) healthSum =1;
             if(active > 0) {
            	 healthSum = healthSum/active;
            	 activeUnitState[6]+=healthSum;
            	 activeUnitState[7]+=1;
             }
         }
         
         // Role 5 and 6 units without flag bit 8 get it now, which sends them away through
         // onArrival. Experience is paid only once none of the flagged ones remains outside region
         // 0.
         if(clock > activeUnitState[2] ) {
            unitStats[0][13]&=~(1<<21);
            boolean notList = true;
            for(int obj=0; obj<slotCount; ++obj) {
	            switch (unitStats[obj][20]) {
	        	case 5:
	        	case 6:
	            	if(((unitStats[obj][13]>>8)&1)==1)
	            		{
		            	if(unitStats[obj][17]!=0) {
		            				notList=false;
		            		  	}
	            		} else {
		        	     	unitStats[obj][13]|=1<<8;
	     	     		}
	                 break;
	       		}
            }
            if(notList) {
            	int uni=getStat(enemy,5);
            	int dia = 0;
	            for(int obj=0; obj<slotCount; ++obj) {
	                if(unitStats[obj][20]==1) {
	                	dirty=true;
	               	 	addExperience(obj, uni);
	                 	dia+=1;
	                 	}
	             }
            
            	 if(dia <=0 && ((unitStats[0][13]>>18)&1)!=1) {
            		 	unitStats[0][13]|=1<<18;
            		 	showDialog(GameData.getText(349)+"\n"+GameData.getText(352));
            	 }            
             }
             
            
            // RESULTS
             if(activeUnitState[4] == 1) {
            	 activeUnitState[4] = 2;
            	 String text= GameData.getText(getStat(activeUnitState[0],0)) + ":\n\n";
            	// The average sample sets the rating text (below 50, below 85, else). Anything
            	// above 20 is added to unit 0's stat 3.
            	int result=activeUnitState[6];
            	  if(result<=0) result = 1;
            	  int completed = 0;
            	  if(activeUnitState[7]>0) {
                      completed=1;
                      int average = (result/activeUnitState[7]);
                      if(average < 50) {
                    	  	text+=GameData.getText(271);
                      	} else
                      if(average < 85) {
                    	  	text+=GameData.getText(270);
                      	} else {
                      		text+=GameData.getText(272);
                      	}
                      int drop = average-20;
                      if(drop >0)
                      		unitStats[0][3]+=drop;
                      
                      result = unitStats[0][3]-activeUnitState[8];
                      text += "\n";
                      if(result < 75){
                    	  	text+=GameData.getText(249);
                      	}
                      	else if(result < 150){
                    	  	text+=GameData.getText(248);
                      	}
                      	else {
                      		text+=GameData.getText(250);
                      	}
                      if(isGameKey(GameData.menuId))
                          GameData.menuActive=false;
  	             }
            	 
            	  // Clears the battle and goes back to the area's music track.
            	  startBattle(-1);//reset
            	  int track=getMoveCost(unitStats[0][17]);
            	  if(track != currentTrack) {
            		  GameData.stopMusic();
                      currentTrack=track;
                      GameData.playMusic(currentTrack);
            	  }
            	  if(completed!=0)
            		  showDialog(text);
             	}
	    }       
            

     
    }

	public static void addGold(int val) {
        setGold(unitStats[0][4] + val);
	}
    
    /**
     * Warnings at 25000 and at 0 show once, using flag bits 19 and 20. The flags re-arm only when
     * gold climbs back above the threshold.
     */
    public static void setGold(int val) {
        unitStats[0][4]=val;
		if(unitStats[0][4] < 25000 && unitStats[0][4] >=0 && ((unitStats[0][13]>>19)&1)!=1) {
            unitStats[0][13] |= 1<<19;
            showDialog(GameData.getText(349)+"\n"+GameData.getText(150));
        }
		if(unitStats[0][4] < 0 && ((unitStats[0][13]>>20)&1)!=1) {
            unitStats[0][13] |= 1<<20;
            unitStats[0][13] |= 1<<19;
            showDialog(GameData.getText(349)+"\n"+GameData.getText(151));
        }
		//重置
		if(unitStats[0][4] >0) {
			unitStats[0][13] &= ~(1<<20);
		}
		if(unitStats[0][4] >25000) {
            unitStats[0][13] &= ~(1<<19);
        }
	}

	/**
	 * Health is clamped to 0..100. A role-1 unit warns once below 20 and re-arms above 20 through
	 * stat 7.
	 */
	public static void adjustHealth(int obj, int amount) {
		int set=unitStats[obj][2] + amount;
        unitStats[obj][2]=GameData.clamp(set,0,100);
        if(unitStats[obj][20]==1&&(unitStats[obj][2]<20)
        	    &&unitStats[obj][7]==0){
            showDialog(GameData.getText(unitStats[obj][12])+":\n"
                +GameData.getText(143));
            unitStats[obj][7]=1;
        }
		if(unitStats[obj][2]>20 && unitStats[obj][20]==1){
			unitStats[obj][7]=0;
		}
	}
    
    /**
     * The level is the integer root of experience / 10, plus one. The dialog shows only when dirty
     * was set by the caller, and dirty is cleared on every call.
     */
    public static void addExperience(int obj, int amount) {
    	int x=unitStats[obj][4];
    	if(x==0)
    		x=1;
    	x/=10;
    	int oldLevel = GameData.intSqrt(x)+1;
    	unitStats[obj][4] += amount;
    	
    	x=unitStats[obj][4]/10;
    	x=GameData.intSqrt(x)+1;
    	int y=x;
    	int skillCore=0;
    	// The loop leaves the low level / 3 bits set: level 7 gives 0b11 and level 9 gives 0b111.
    	// writeSlotCommands compares that mask with stat 5.
    	while(y>=3) {
    		y/=3;
    		skillCore|=((1<<y)-1);
    	}
    	unitStats[obj][6]=skillCore;
    	if(oldLevel<x) {
    		//dialog here
    		 if(dirty)
			 	  	showDialog(GameData.getText(unitStats[obj][12])+":\n"+
			 	     GameData.getText(142));
         	}
    	dirty=false;
	}

    /**
     * Lists one entry per bit set in stat 6 but not in stat 5. When there is none, a single fixed
     * entry is written so the list is never empty.
     */
    public static void writeSlotCommands() {
        int wanted = unitStats[currentIndex][6];
        int taken = unitStats[currentIndex][5];

        int count = GameData.countBits((long) (wanted ^ taken));
        if (count == 0) {
            count++;
        }

        int pos = GameData.beginScript(20, count + 3, 2, 32);
        short[] script = GameData.scripts[20];
        int added = 0;
        // One entry per bit that is set in the first mask but not in the second
        for (int bit = 0; bit < 32; bit++) {
            if ((wanted >> bit & 1) == 1 && (taken >> bit & 1) == 0) {
                script[pos + 0] = (short) GameData.itemTable[bit * 4];
                script[pos + 2] = 100;
                script[pos + 1] = 19;
                pos += 4;
                added++;
            }
        }

        if (added <= 0) {
            script[pos + 0] = 137;
            script[pos + 2] = 105;
            script[pos + 1] = -1;
            pos += 4;
        }

        GameData.endScript(20, pos, 177, 9, 101, -1, -1, -1, -1, -1, -1);
    }

    /**
     * Replaces selectedCell, a position in that list, with the bit number it stands for.
     */
    public static void writeTargetCommand() {
        int wanted = unitStats[currentIndex][6];
        int taken = unitStats[currentIndex][5];

        // Turn the selected list position into the matching bit number
        int index = -1;
        for (int bit = 0; bit < 32; bit++) {
            if ((wanted >> bit & 1) == 1 && (taken >> bit & 1) == 0) {
                index++;
                if (index == selectedCell) {
                    selectedCell = bit;
                    break;
                }
            }
        }

        GameData.endScript(19, GameData.beginScript(19, 5, 2, 0 + selectedCell), -1, 6, 106, 201, 22, 101, 187, 9, 101);
    }

    public static void writeSelectionCommand() {
        GameData.endScript(31, GameData.beginScript(31, 5, 2, 280 + lastSlot), -1, 8, 106, 201, 24, 101, 187, 9, 101);
    }

    /**
     * Lists role-1 units without flag bit 1 or 9. visibleSlots holds five entries, so at most five
     * such units may exist.
     */
    public static void writeVisibleSlots() {
        int count = 0;
        for (int idx = 0; idx < slotCount; idx++) {
            if (unitStats[idx][20] == 1 && (unitStats[idx][13] >> 1 & 1) != 1 && (unitStats[idx][13] >> 9 & 1) != 1) {
                visibleSlots[count] = idx;
                count++;
            }
        }

        int pos = GameData.beginScript(33, 4 + count, 2, 356 + menuOffset);
        short[] script = GameData.scripts[33];
        script[pos + 1] = 9;
        script[pos + 2] = 106;
        pos += 4;
        for (int i = 0; i < count; i++) {
            script[pos + 0] = (short) unitStats[visibleSlots[i]][12];
            script[pos + 1] = 25;
            script[pos + 2] = 101;
            pos += 4;
        }

        GameData.endScript(33, pos, 177, 9, 101, -1, -1, -1, -1, -1, -1);
    }

    /**
     * Screen size is read after switching to full screen so it includes the full-screen area.
     */
    public GameCanvas(GameData engine) {
        GameCanvas.engine = engine;
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    /**
     * States: 1 loading bar, 2 splash, 12 map, 14 map with the unit editor, 16 dialog over the
     * map, 17 fade. Menus are drawn on top in any state.
     */
    public void paint(Graphics graphics) {
        switch (screenState) {
            case 1:
                if (loader == null) break;

                int halfWidth = screenWidth >> 1;
                int lineHeight = GameCanvas.fonts[1].getHeight();
                int progress = loader.progress;
                if (progress > 100) {progress = 100;}

                graphics.setClip(0, 0, screenWidth, screenHeight);
                try {
                    graphics.setColor(GameCanvas.colors[38 + GameCanvas.splashIndex]);
                } catch (Exception e) {
                    graphics.setColor(16777215);
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                if (GameCanvas.splash != null) {

                    graphics.drawImage(GameCanvas.splash, screenWidth / 2, screenHeight / 2, 3);

                    int imageBottom = (screenHeight + GameCanvas.splash.getHeight()) / 2;

                    int barY = (screenHeight - imageBottom) / 2 + imageBottom;

                    graphics.setColor(0);
                    try {
                        graphics.drawString(GameData.getText(192), halfWidth, barY - lineHeight, 17);
                    } catch (Exception e) {}

                    barY += 8;

                    graphics.drawRect(halfWidth - 37, barY, 75, 8);

                    graphics.fillRect(halfWidth + 2 - 37, barY + 2, 72 * progress / 100, 5);
                }

                break;
            case 2:

                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                try {
                    graphics.setColor(GameCanvas.colors[38 + GameCanvas.splashIndex]);
                } catch (Exception e) {graphics.setColor(16777215);}

                graphics.fillRect(0, 0, screenWidth, screenHeight);

                if (GameCanvas.splash != null) {

                    graphics.drawImage(GameCanvas.splash, screenWidth / 2, screenHeight / 2, 3);

                }
                break;
            case 12:
            case 14:
                drawFlags = 0;

                updateStatus();

                // A paused game still draws the map once when drawPending is set.
                if (!GameCanvas.inLoading || drawPending) {
                    graphics.translate(0, clipY);
                    drawMap(graphics, scrollX, scrollY);
                    graphics.translate(0, -clipY);
                }

                graphics.setClip(0, clipY, viewWidth, viewHeight);

                if (((drawFlags >> 0 & 1) == 1) && screenState == 12) {
                    graphics.setColor(GameCanvas.colors[0]);
                    graphics.fillRect(0, clipY, viewWidth, viewHeight);
                }

                if (screenState == 14) {
                    drawScreen(graphics);

                }
                paintStatus(graphics);
                drawFlags = 0;

                break;
            case 16:
                if (GameCanvas.inLoading) {
                    paintResults(graphics);
                    break;
                }
                // Under a dialog the map is drawn only when drawPending is set after a change.
                if (drawPending) {
                    graphics.translate(0, clipY);
                    drawMap(graphics, scrollX, scrollY);
                    graphics.translate(0, -clipY);
                    if (screenState == 14) {
                        drawScreen(graphics);

                    }
                    paintStatus(graphics);
                    drawPending = false;
                }
                paintDialog(graphics);
                break;
            case 17:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            default:
                break;
        }
        if (GameData.menuActive) {
            GameData.drawMenu(graphics);
        }
    }

    /**
     * Button ids come from the buttons table. The digits double the arrows: '2' up, '8' down, '4'
     * left, '6' right, with '1', '3', '7' and '9' as diagonals.
     */
    static void handleInput() {
        if (GameCanvas.isButtonDown(40)) {
            if (GameCanvas.inLoading) {

                GameCanvas.resumeGame();

            } else {

                GameCanvas.pauseGame();
            }
        }

        if (!GameCanvas.inLoading) {
            if (GameData.menuActive) {

                if (((GameData.menuFlags >> 1 & 1) == 1)) {
                    if (GameData.menuId != 21) {
                        if (GameCanvas.isButtonDown(105)) {

                            GameData.menuPrev();
                        }
                        if (GameCanvas.isButtonDown(100)) {

                            GameData.menuNext();
                        }
                    }
                    if (GameCanvas.isButtonDown(85)) {
                        if (GameCanvas.targetSlot == -1) {
                            GameData.confirmMenu();
                        } else {
                            GameData.openMenu(GameCanvas.targetSlot);
                        }
                    }
                } else {

                    if (GameCanvas.isButtonDown(60)) {
                        GameCanvas.setSpriteScroll(6, -1, 0);
                        GameData.menuPrev();
                    }
                    if (GameCanvas.isButtonDown(55)) {
                        GameCanvas.setSpriteScroll(6, -1, 0);
                        GameData.menuNext();
                    }
                    if (GameCanvas.isButtonDown(85)) {
                        if (GameCanvas.targetSlot == -1) {
                            GameData.confirmMenu();
                        } else {
                            GameData.openMenu(GameCanvas.targetSlot);
                        }
                    }
                }

                if (GameCanvas.isButtonDown(65)) {
                    if (GameCanvas.altSlot == -1) {
                        GameData.closeMenu();
                    } else {
                        GameData.openMenu(GameCanvas.altSlot);
                    }
                }
                if (GameCanvas.isButtonDown(66)) {
                    GameData.closeMenu();
                }
            } else {
                if (GameCanvas.isButtonDown(50) && GameCanvas.screenState == 12) {
                    GameCanvas.suspended = true;
                    GameData.menuStack.removeAllElements();
                    GameData.showMenu(5);
                    GameData.menuActive = true;
                } else {
                    switch (GameCanvas.screenState) {
                        case 12:

                            // Direct movement works only while unit 0 has no owner script (stat 22
                            // below 0).
                            int blocked = GameCanvas.unitStats[0][22] < 0 ? 1 : 0;
                            GameCanvas.moved = true;
                            GameCanvas.moving = false;
                            GameCanvas.isButtonDown(110);

                            if (!GameData.menuActive && blocked != 0) {
                                int x = GameCanvas.unitPositions[0];
                                int y = GameCanvas.unitPositions[1];
                                int startX = x;
                                int startY = y;
                                boolean horizontal = false;
                                int cellW = GameCanvas.cellWidth;
                                boolean changed = false;

                                boolean keyUp = GameCanvas.isButtonDown(15);
                                boolean keyDown = GameCanvas.isButtonDown(20);
                                boolean keyLeft = GameCanvas.isButtonDown(25);
                                boolean keyRight = GameCanvas.isButtonDown(30);

                                boolean blockedLeft = false;
                                boolean blockedRight = false;
                                boolean blockedUp = false;
                                boolean blockedDown = false;

                                int cellX = GameCanvas.unitPositions[0] / GameCanvas.cellWidth;
                                int cellY = GameCanvas.unitPositions[1] / GameCanvas.cellHeight;
                                // On the outer ring of the map, neighbours are not read, and sides
                                // at or past the border count as blocked.
                                if (cellX > 0 && cellY > 0 && cellX < GameCanvas.mapWidth - 1 && cellY < GameCanvas.mapHeight - 1) {
                                    int index = cellY * GameCanvas.mapWidth + cellX;

                                    byte east = GameCanvas.terrain[index + 1];
                                    byte west = GameCanvas.terrain[index - 1];
                                    blockedRight = (east < 0 && GameCanvas.findEdgeIndex(cellX + 1, cellY) < 0);
                                    blockedLeft = (west < 0 && GameCanvas.findEdgeIndex(cellX - 1, cellY) < 0);
                                    byte north = GameCanvas.terrain[index - GameCanvas.mapWidth];
                                    byte south = GameCanvas.terrain[index + GameCanvas.mapWidth];
                                    blockedUp = (north < 0 && GameCanvas.findEdgeIndex(cellX, cellY - 1) < 0);
                                    blockedDown = (south < 0 && GameCanvas.findEdgeIndex(cellX, cellY + 1) < 0);

                                } else {
                                    if (cellY >= GameCanvas.mapHeight) {
                                        blockedDown = true;
                                    }
                                    if (cellX >= GameCanvas.mapWidth) {
                                        blockedRight = true;
                                    }
                                    if (cellX <= 0) {
                                        blockedLeft = true;
                                    }
                                    if (cellY <= 0) {
                                        blockedUp = true;
                                    }
                                }

                                // Diagonal moves fall back to a straight move when one side is blocked
                                if (GameCanvas.isButtonDown(36)) {
                                    if (blockedLeft) {
                                        keyUp = true;
                                    } else if (blockedUp) {
                                        keyLeft = true;
                                    } else {
                                        // A diagonal moves one cell on both axes. A heading of
                                        // (±11, ±11) is about 15.6 long, close to the 16 of
                                        // straight moves.
                                        x -= cellW;
                                        y -= cellW;
                                        changed = true;
                                        GameCanvas.moved = false;
                                        GameCanvas.unitPositions[9] = -11;
                                        GameCanvas.unitPositions[10] = -11;
                                        GameCanvas.moving = true;
                                    }
                                }
                                if (GameCanvas.isButtonDown(39)) {
                                    if (blockedLeft) {
                                        keyDown = true;
                                    } else if (blockedDown) {
                                        keyLeft = true;
                                    } else {
                                        x -= cellW;
                                        y += cellW;
                                        changed = true;
                                        GameCanvas.moved = false;
                                        GameCanvas.unitPositions[9] = -11;
                                        GameCanvas.unitPositions[10] = 11;
                                        GameCanvas.moving = true;
                                    }
                                }
                                if (GameCanvas.isButtonDown(38)) {
                                    if (blockedRight) {
                                        keyDown = true;
                                    } else if (blockedDown) {
                                        keyRight = true;
                                    } else {
                                        x += cellW;
                                        y += cellW;
                                        changed = true;
                                        GameCanvas.moved = false;
                                        GameCanvas.unitPositions[9] = 11;
                                        GameCanvas.unitPositions[10] = 11;
                                        GameCanvas.moving = true;
                                    }
                                }
                                if (GameCanvas.isButtonDown(37)) {
                                    if (blockedUp) {
                                        keyRight = true;
                                    } else if (blockedRight) {
                                        keyUp = true;
                                    } else {
                                        x += cellW;
                                        y -= cellW;
                                        changed = true;
                                        GameCanvas.moved = false;
                                        GameCanvas.unitPositions[9] = 11;
                                        GameCanvas.unitPositions[10] = -11;
                                        GameCanvas.moving = true;
                                    }
                                }
                                if (keyUp) {
                                    y -= cellW;
                                    changed = true;
                                    horizontal = true;
                                    GameCanvas.unitPositions[9] = 0;
                                    GameCanvas.unitPositions[10] = -16;
                                    GameCanvas.moving = true;
                                    GameCanvas.unitPositions[26] = 2;
                                    GameCanvas.moved = false;
                                }
                                if (keyDown) {
                                    y += cellW;
                                    changed = true;
                                    horizontal = true;
                                    GameCanvas.unitPositions[9] = 0;
                                    GameCanvas.unitPositions[10] = 16;
                                    GameCanvas.moving = true;
                                    GameCanvas.unitPositions[26] = 0;
                                    GameCanvas.moved = false;

                                }
                                if (keyLeft) {
                                    x -= cellW;
                                    changed = true;
                                    GameCanvas.unitPositions[9] = -16;
                                    GameCanvas.unitPositions[10] = 0;
                                    GameCanvas.moving = true;
                                    GameCanvas.moved = false;
                                    GameCanvas.unitPositions[26] = 3;
                                }
                                if (keyRight) {
                                    x += cellW;
                                    changed = true;
                                    GameCanvas.unitPositions[9] = 16;
                                    GameCanvas.unitPositions[10] = 0;
                                    GameCanvas.moving = true;
                                    GameCanvas.moved = false;
                                    GameCanvas.unitPositions[26] = 1;
                                }
                                // A walk counter below 2 jumps to 3, so the walk animation starts
                                // at once.
                                if (!GameCanvas.moved && (GameCanvas.unitPositions[23]) / 2 == 0) {
                                    GameCanvas.unitPositions[23] = 3;
                                }

                                if (changed) {
                                    // clipLeft and clipTop are the map size in 1/16-pixel units;
                                    // the target is kept just inside.
                                    if (x > GameCanvas.clipLeft) {
                                        x = GameCanvas.clipLeft - 1;
                                    }
                                    if (y > GameCanvas.clipTop) {
                                        y = GameCanvas.clipTop - 1;
                                    }
                                    int tileX = x / GameCanvas.cellWidth;
                                    int tileY = y / GameCanvas.cellHeight;

                                    int rowBase = tileY * GameCanvas.mapWidth;
                                    // A target on a link cell is snapped to its centre. Up and
                                    // down moves land 96 units (6 pixels) above the cell's bottom
                                    // edge.
                                    if (GameCanvas.findEdgeIndex(tileX, tileY) >= 0) {
                                        if (horizontal) {
                                            x = tileX * GameCanvas.cellWidth + cellHalfW;
                                            y = tileY * GameCanvas.cellHeight + cellHalfW;
                                        } else {
                                            x = tileX * GameCanvas.cellWidth + cellHalfW;
                                            y = (tileY + 1) * GameCanvas.cellHeight - (cellHalfW >> 1);
                                        }
                                    } else {

                                        // With no bounces pending, sliding also recentres the
                                        // other axis; otherwise that axis keeps the starting
                                        // coordinate.
                                        int flags = GameCanvas.unitPositions[25] <= 0 ? 1 : 0;
                                        // Target cell is blocked: slide to the nearest open neighbour
                                        if (GameCanvas.terrain[rowBase + tileX] < 0) {
                                            // After an up or down move, a blocked target slides to
                                            // the open cell left or right of it, whichever is
                                            // closer to the start. Left and right moves try the
                                            // cells above and below.
                                            if (horizontal) {
                                                int rx;
                                                int lx;
                                                int ly;
                                                rx = tileX - 1;

                                                ly = tileY;
                                                lx = tileX + 1;

                                                int ry = tileY;
                                                boolean canRight = GameData.inRange(lx, 0, GameCanvas.mapWidth - 1);
                                                boolean canLeft = GameData.inRange(rx, 0, GameCanvas.mapWidth - 1);
                                                if (canRight) {
                                                    int rowIndex = ry * GameCanvas.mapWidth;
                                                    if (GameCanvas.terrain[rowIndex + lx] < 0 && GameCanvas.findEdgeIndex(lx, ry) < 0) {
                                                        canRight = false;
                                                    } else {
                                                        x = lx * GameCanvas.cellWidth + cellHalfW;

                                                        if (flags != 0) {
                                                            y = ry * GameCanvas.cellHeight + cellHalfH;
                                                        } else {
                                                            y = startY;
                                                        }
                                                    }
                                                }
                                                if (canLeft) {
                                                    int rowIndex = ly * GameCanvas.mapWidth;
                                                    if (GameCanvas.terrain[rowIndex + rx] >= 0 || GameCanvas.findEdgeIndex(rx, ly) >= 0) {
                                                        int candidate = rx * GameCanvas.cellWidth + cellHalfW;
                                                        if (flags != 0) {
                                                            y = ly * GameCanvas.cellHeight + cellHalfH;
                                                        } else {
                                                            y = startY;
                                                        }

                                                        if (canRight) {
                                                            if ((candidate - startX < 0 ? 0 - (candidate - startX) : candidate - startX) < (x - startX < 0 ? 0 - (x - startX) : x - startX)) {
                                                                x = candidate;
                                                            }
                                                        } else {
                                                            x = candidate;
                                                        }
                                                    }
                                                }
                                            } else {
                                                int upY;
                                                int upX;
                                                int downY;
                                                int downX;
                                                upX = tileX;
                                                upY = tileY - 1;
                                                downX = tileX;
                                                downY = tileY + 1;

                                                boolean canUp = GameData.inRange(upY, 0, GameCanvas.mapHeight - 1);
                                                boolean canDown = GameData.inRange(downY, 0, GameCanvas.mapHeight - 1);

                                                if (canDown) {
                                                    int rowIndex = downY * GameCanvas.mapWidth;
                                                    if (GameCanvas.terrain[rowIndex + downX] < 0 && GameCanvas.findEdgeIndex(downX, downY) < 0) {
                                                        canDown = false;
                                                    } else {
                                                        y = (downY + 1) * GameCanvas.cellHeight - (cellHalfH >> 1);
                                                        if (flags != 0) {
                                                            x = downX * GameCanvas.cellWidth + cellHalfW;
                                                        } else {
                                                            x = startX;
                                                        }

                                                    }
                                                }
                                                if (canUp) {
                                                    int rowIndex = upY * GameCanvas.mapWidth;
                                                    if (GameCanvas.terrain[rowIndex + upX] >= 0 || GameCanvas.findEdgeIndex(upX, upY) >= 0) {
                                                        int candidate = (upY + 1) * GameCanvas.cellHeight - (cellHalfH >> 1);
                                                        if (flags != 0) {
                                                            x = upX * GameCanvas.cellWidth + cellHalfW;
                                                        } else {
                                                            x = startX;
                                                        }

                                                        if (canDown) {
                                                            if ((candidate - startY < 0 ? 0 - (candidate - startY) : candidate - startY) < (y - startY < 0 ? 0 - (y - startY) : y - startY)) {
                                                                y = candidate;
                                                            }
                                                        } else {
                                                            y = candidate;
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Keep the unit from passing the centre of its cell towards a blocked side
                                    int offsetX = 0;
                                    int offsetY = 0;
                                    if (blockedLeft) {
                                        offsetX = cellX * GameCanvas.cellWidth + cellHalfW - x;
                                        if (offsetX < 0) {
                                            offsetX = 0;
                                        }
                                    }
                                    if (blockedRight) {
                                        offsetX = cellX * GameCanvas.cellWidth + cellHalfW - x;
                                        if (offsetX > 0) {
                                            offsetX = 0;
                                        }
                                    }
                                    if (blockedUp ) {
                                        offsetY = cellY * GameCanvas.cellHeight + cellHalfH - y;
                                        if (offsetY  < 0) {
                                            offsetY = 0;
                                        }
                                    }
                                    if (blockedDown && !keyUp) {
                                        offsetY = cellY * GameCanvas.cellHeight + cellHalfH - y;
                                        if (offsetY > 0) {
                                            offsetY = 0;
                                        }
                                    }

                                    // The result becomes the player's goal; movement itself
                                    // happens in updateMotion.
                                    GameCanvas.unitPositions[6] = x + offsetX + 0;
                                    GameCanvas.unitPositions[7] = y + offsetY + 0;
                                }

                                if (GameCanvas.isButtonDown(35)) {
                                    GameData.menuActive = true;
                                    GameData.showMenu(6);
                                    GameData.menuStack.removeAllElements();
                                }
                            }
                            break;
                        case 14:
                            boolean nextKey = GameCanvas.isButtonDown(100);
                            boolean prevKey = GameCanvas.isButtonDown(105);
                            boolean slotKey0 = GameCanvas.isButtonDown(90);
                            boolean slotKey1 = GameCanvas.isButtonDown(95);

                            boolean confirm = (GameCanvas.isButtonDown(35) || GameCanvas.isButtonDown(45));

                            // Cancel outside confirm mode restores the five slots from savedItems
                            // and returns to the map. Inside confirm mode it only returns to the
                            // slot being edited.
                            if (GameCanvas.isButtonDown(50)) {
                                if (!GameCanvas.altText) {
                                    for (int slot = 0; slot < 5; slot++) {
                                        GameCanvas.entityFlags[GameCanvas.currentIndex][slot * 2 + 0] = GameCanvas.savedItems[slot][0];
                                        GameCanvas.entityFlags[GameCanvas.currentIndex][slot * 2 + 1] = GameCanvas.savedItems[slot][1];
                                    }
                                    GameCanvas.menuIndex = 4;
                                    GameCanvas.screenState = 12;
                                    GameData.menuActive = true;
                                    GameCanvas.stateChanged = true;
                                    GameCanvas.framed = false;
                                } else {
                                    GameCanvas.menuIndex = GameCanvas.savedIndex;
                                }
                                GameCanvas.altText = false;
                            }

                            if (!GameCanvas.altText) {
                                if (nextKey) {
                                    GameCanvas.menuIndex++;
                                    if (GameCanvas.menuIndex >= 5) {
                                        GameCanvas.menuIndex -= 5;
                                    }
                                }
                                if (prevKey) {
                                    GameCanvas.menuIndex--;
                                    if (GameCanvas.menuIndex < 0) {
                                        GameCanvas.menuIndex += 5;
                                    }
                                }
                                if (slotKey0) {
                                    GameCanvas.cycleSlot(0);
                                }
                                if (slotKey1) {
                                    GameCanvas.cycleSlot(1);
                                }
                            }

                            // The first confirm asks for confirmation and remembers the slot; the
                            // second commits the changes and returns to state 12.
                            if (confirm) {
                                if (!GameCanvas.altText) {
                                    GameCanvas.altText = true;
                                    GameCanvas.savedIndex = GameCanvas.menuIndex;
                                    GameCanvas.menuIndex = 4;
                                } else {
                                    GameCanvas.altText = false;
                                    GameCanvas.menuIndex = 4;
                                    GameCanvas.screenState = 12;
                                    GameData.menuActive = true;
                                    GameCanvas.stateChanged = true;
                                    GameCanvas.framed = false;
                                }
                            }

                            break;
                        case 16:
                            if (GameCanvas.isButtonDown(15)) {
                                // counters[29] is the scroll offset of text box 9 (9 * 3 + 2).
                                // Each press moves it by 8 pixels, and drawTextLines clamps it.
                                GameCanvas.counters[29] -= -8;
                            }
                            if (GameCanvas.isButtonDown(20)) {
                                GameCanvas.counters[29] -= 8;
                            }
                            // A dialog can be dismissed only after messageExpiry. Closing the last
                            // one returns to state 12 directly and restores the menu state saved
                            // by showDialog.
                            if (System.currentTimeMillis() > GameCanvas.messageExpiry
                                    && (GameCanvas.isButtonDown(50) || GameCanvas.isButtonDown(35))) {
                                GameCanvas.dialogLines.removeElementAt(0);
                                GameCanvas.setSpriteScroll(9, 0, -1);
                                if (GameCanvas.dialogLines.size() == 0) {
                                    GameCanvas.screenState = 12;
                                    GameData.menuActive = GameCanvas.dialogOpen;
                                    GameCanvas.stateChanged = true;
                                }
                                GameCanvas.drawPending = true;

                                GameCanvas.clearButtons();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        GameCanvas.updateButtons();
    }

    public void hideNotify() {
        GameCanvas.pauseGame();
    }

    public void showNotify() {
        GameCanvas.drawPending = true;
        GameCanvas.stateChanged = true;
    }

    public static void resumeGame() {
        GameCanvas.inLoading = false;
        GameCanvas.drawPending = true;
        GameData.resume();
        GameCanvas.stateChanged = true;
    }

    /**
     * Splash and loading screens are never paused.
     */
    public static void pauseGame() {

        if (GameCanvas.screenState != 2 && GameCanvas.screenState != 1) {
            GameCanvas.inLoading = true;
        }
        if (GameData.isStateSet(0)) {
            GameData.pauseMusic();
        } else {
            GameData.pauseAll();
        }
    }

    /**
     * One pass per 90 ms frame. That frame length is also what currentTime, tickCooldowns and the
     * script sleep counter count in.
     */
    public void run() {
        while (GameCanvas.running) {

            GameCanvas.handleInput();
            if (!GameCanvas.inLoading) {

                if (GameData.menuActive) {
                    GameData.updateMenu();
                }
                GameCanvas.updateScreenState();
            }

            if (GameData.pendingUpdate) {
                GameData.runPendingUpdate();
            }

            // A long gap between ticks means the app was suspended
            if (GameCanvas.lastInputTime > 0 && !GameCanvas.inLoading) {
                // A gap of more than three seconds between frames pauses the game.
                if (System.currentTimeMillis() - GameCanvas.lastInputTime > 3000L) {
                    GameCanvas.pauseGame();
                }
            }
            GameCanvas.lastInputTime = System.currentTimeMillis();
            this.repaint();
            try {
                this.serviceRepaints();
            } catch (Exception e) {
            }

            long elapsed = System.currentTimeMillis() - GameCanvas.lastFrameTime;
            if (elapsed < 90L) {
                try {
                    Thread.sleep(90L - elapsed);
                } catch (Exception e) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }

        // Buttons still flagged as just pressed are demoted to held.
        for (int idx = 0; idx < resourceCount; idx++) {
            int slot = GameCanvas.indexOfButton(GameCanvas.buttons[idx][0]);
            if (GameCanvas.buffer[slot] == 5) {
                GameCanvas.buffer[slot] = 10;
            }
        }
    }

    public void loadStage(int stage) {
        Runtime.getRuntime();

        GameData.initRuntime();
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            locale = locale.toUpperCase();
        }
        GameData.setLocale(locale);
        switch (stage) {
            case 1:

                GameCanvas.loader.progress = 0;
                Thread.yield();
                GameData.loadResources();
                GameCanvas.loader.progress = 20;
                Thread.yield();
                GameData.loadTables();
                GameCanvas.loader.progress = 50;
                Thread.yield();
                loadLevel();
                initHud();
                updateViewport();
                initImages();
                resetPhysics();
                resetAllCooldowns();
                resetSort();
                initSlots();
                GameData.initMenus();
                GameData.initSound();
                GameData.finishLoading();
                break;
            default:
                break;
        }
    }

    public static void drawFontIfChanged(Graphics graphics, Font font) {
        if (font != graphics.getFont()) {
            graphics.setFont(font);
        }
    }

    static final int MAX_ENT = 30;
    static final int POS_SIZE = 29;

    public static void resetAllCooldowns() {
        for (int i = 0; i < cooldowns.length; i++) {
            resetCooldown(i);
        }
    }

    /**
     * Game time in milliseconds. It advances only through tickCooldowns, which runs in state 12
     * while not paused or suspended, so it stands still during dialogs and pauses.
     */
    public static int currentTime() {

        return frameCounter * 90;
    }

    public static void resetCooldown(int index) {
        cooldowns[index] = cooldownDefaults[index];
    }

    public static void checkCooldowns() {
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] <= 0) {
                onCooldownExpired(i);
            }
        }
    }

    public static void tickCooldowns() {
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i] -= 90;
            }
        }
        frameCounter ++;
    }

    /**
     * Each handled cooldown restarts itself; the others stay at or below zero.
     */
    public static void onCooldownExpired(int cd) {
        switch (cd) {
            case 0 : {
                showUnitMessages();
                resetCooldown(0);
                break;
            }
            case 2 : {
                addGold(2500 * 100);
                showText(149);
                resetCooldown(2);
            }
            break;
            case 3 : {
                updateUnits();
                resetCooldown(3);
                break;
            }
            case 4 : {
                mode++;
                resetCooldown(4);
                break;
            }
        }
    }

    // Moves the point into the unit's rotated frame; with norm set the original length is kept.
    public static void rotatePoint(int[] pos, int i, boolean norm) {
        int dx = 0;

        int ti = i * POS_SIZE;
        int px = unitPositions[ti+0];
        int py = unitPositions[ti+1];

        int x0 = pos[0] - px;
        int y0 = pos[1] - py;
        int d0 = 0;

        if (norm) {
            pos[0] = x0;
            pos[1] = y0;
            d0 = GameData.vectorLength(pos);
        }

        int cos = unitPositions[ti + 9];
        int sin = unitPositions[ti + 10];

        // With heading (16, 0), a point 32 ahead becomes (512, 0): results are scaled by the
        // heading length of 16.
        pos[0] = cos * x0 - -sin * y0;
        pos[1] = -sin * x0 +  cos * y0;

        if (norm) {
            dx = GameData.vectorLength(pos);
            if (dx != d0) {
                pos[0] = (pos[0] * d0) / dx;
                pos[1] = (pos[1] * d0) / dx;
            }
        }
    }

    /**
     * Moves each unit that has no entity, except the player under direct control. Position
     * triggers at fixed cells follow.
     */
    public static void updateEntities() {
        for (int i = 0, j = 0, n = slotCount; i < n; ++i, j += 6) {
            int eState = unitStats[i][16];

            int aType = unitStats[i][20];

            boolean releaseFlag = inputState[j + 1] >= 0;

            if (eState < 0) {
                if (((unitStats[i][13] >> 6) & 1) == 1) {

                }

                boolean noActionTarget = unitStats[i][16] < 0;

                switch (aType) {
                    case 0: {

                        int targeto = unitStats[i][22];
                        int targeth = inputState[1];

                        if (targeto < 0 && targeth < 0) {

                        } else if (!noActionTarget) {

                        } else {
                            moveEntity(i);
                        }
                        break;
                    }

                    default: {
                        moveEntity(i);
                        break;
                    }
                }

                boolean moveFlag1 = true;
                int status = unitStats[i][14];
                int onWay = unitStats[i][23];

                switch (status) {
                    case 0: {

                        if (onWay != 0) {
                            if (aType != 7) {
                                moveFlag1 = false;
                            }

                        }

                        break;
                    }
                }

                if (moveFlag1) {
                    updateMotion(i);
                }
            }

            int ti = i * POS_SIZE;
            int ex = unitPositions[ti+2];
            int ey = unitPositions[ti+3];

            // Standing on cell (26, 7) sets the flag byte of the first link record.
            // updateScreenState clears it every frame, so it holds only while someone stands
            // there.
            if (ex == 26 && ey == 7) {
                cellData[5] = 1;
            }

            if (aType == 4 || aType == 3 || releaseFlag) {
                if (!dirty2) {
                    // A role 3 or 4 unit, or any scripted unit, on cell (37, 24) marks
                    // commandTarget as taken. With stat 27 at 3 it sets dirty2 instead.
                    if (ex == 37 && ey == 24) {

                        if (unitStats[i][14] == 9) {

                        } else if (unitStats[i][27] != 3) {
                            releaseUnitSlot(commandTarget, 1);
                        } else {
                            dirty2 = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the goal, destination, target and path flags, and overwrites the path with -1 in
     * place.
     */
    public static void resetEntity(int i) {
        int ti = i * POS_SIZE;

        unitPositions[ti + 6] = -1;
        unitPositions[ti + 7] = -1;
        unitStats[i][15] = -1;

        unitPositions[ti + 24] &= ~1 & ~4 & ~2;

        unitStats[i][19] = -1;

        int flags = unitStats[i][13] & ~0x10 & ~0x20;
        unitStats[i][13] = flags;

        unitStats[i][21] = -1;

        int[] path = entityPaths[i];
        if (path != null) {
            for (int p = 0; p < path.length; ++p) {
                path[p] = -1;
            }

            setShape(i, path);
        }
    }

    /**
     * Looks for a random cell near (mx, my) in region area that has no blocked cell around it.
     * After 50 failures it returns (-1, -1).
     */
    public static int[] findTargetPosition(int area, int mx, int my) {
        resultPos[0] = -1;
        resultPos[1] = -1;

        area = resolveIndex(area);

        int a = -1;
        int x = -1;
        int y = -1;

        int attempts = 0;

        while (a != area && area >= 0) {
            int dx = GameData.random(4) - 2;
            int dy = GameData.random(4) - 2;

            x = mx + dx;
            y = my + dy;

            if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
                int mapIndex = y * mapWidth + x;
                a = resolveIndex(terrain[mapIndex]);
                if (a == area) {
                    if (isBlocked(x, y)) {
                        a = -1;
                    }
                }
            }

            ++attempts;
            if (attempts > 50) {
                return resultPos;
            }
        }

        // The point is at least 2 units inside the cell's left and top edges.
        int offX = GameData.random(cellWidth - 4);
        int offY = GameData.random(cellHeight - 4);

        resultPos[0] = x * cellWidth + offX + 2;
        resultPos[1] = y * cellHeight + offY + 2;

        return resultPos;
    }

    /**
     * Moves a unit along its path. When it has no goal, it takes the next unused waypoint, or
     * plans a route when its region, target or entity differs. After a bounce it replans with A*
     * and splices the result in front of the remaining waypoints.
     */
    public static boolean moveEntity(int entityIndex) {
        boolean hasNextPoint = false;

        int ti = entityIndex * POS_SIZE;

        int currentX = unitPositions[ti + 2];
        int currentY = unitPositions[ti + 3];

        int nextTargetX = unitPositions[ti + 6];
        int nextTargetY = unitPositions[ti + 7];

        int startIndex = findFirstValidIndex(entityIndex);

        // A goal of -1 means the last waypoint was reached or there is none.
        boolean needPathLookup = nextTargetX < 0 || nextTargetY < 0;

        boolean moveToHome = unitStats[entityIndex][20] == 0;
        if (moveToHome) {
            moveToHome = !isBusy(0);
        }

        if (needPathLookup) {

            if (startIndex < 0) {
                byte colorSrc = terrain[(currentX + mapWidth * currentY)];

                boolean doit = (colorSrc >= 0 && colorSrc < 0x40);
                if (doit) {
                    unitStats[entityIndex][17] = colorSrc;
                }

                int customFlag = unitStats[entityIndex][19];
                int newTarget = unitStats[entityIndex][16];

                int bodyID = resolveIndex(unitStats[entityIndex][15]);
                int bodyID2 = resolveIndex(unitStats[entityIndex][17]);
                // Plans a route when the unit is outside its destination region, has a target
                // (stat 19) or has an entity (stat 16). Otherwise it drops its destination, and
                // any unit except an idle player gets flag 0x10 and loses its goal.
                if ((bodyID2 != bodyID && unitStats[entityIndex][15] >= 0) || customFlag >= 0 || newTarget >= 0) {
                    planRoute(entityIndex, unitStats[entityIndex][15], unitStats[entityIndex][17]);
                    unitPositions[ti + 24] &= ~2;
                    startIndex = 0;
                    unitPositions[ti + 11] = 50;
                    unitPositions[ti + 12] = 0;
                } else {

                    unitStats[entityIndex][15] = -1;
                    startIndex = -1;

                    unitStats[entityIndex][21] = -1;
                    if (!moveToHome) {
                        unitStats[entityIndex][13] |= 0x10;
                        resetEntity(entityIndex);
                    }
                }
            }

            if (startIndex < 0) {
                return false;
            }

            int[] path = entityPaths[entityIndex];

            nextTargetX = unitPositions[ti + 7];
            int newAction = startIndex * 3;
            boolean targetB1 = true;
            boolean attackAble = true;

            if (path != null) {
                if (path.length > 0) {
                    nextTargetX = entityPaths[entityIndex][newAction+0];
                    nextTargetY = entityPaths[entityIndex][newAction+1];

                    // A consumed waypoint is overwritten with -1, so findFirstValidIndex always
                    // returns the next one.
                    entityPaths[entityIndex][newAction+0] = -1;
                    entityPaths[entityIndex][newAction+1] = -1;

                    targetB1 = ((entityPaths[entityIndex][newAction+2] >> 0) & 1) == 1;
                    attackAble = ((entityPaths[entityIndex][newAction+2] >> 1) & 1) == 1;
                } else {
                    return false;
                }
            }

            setGoal(entityIndex, nextTargetX, nextTargetY);
            hasNextPoint = true;

            if (targetB1) {
                unitPositions[ti + 24] &= ~1;
            }

            if (!attackAble) {
                unitPositions[ti + 24] |= 4;
            } else {
                unitPositions[ti + 24] &= ~4;
            }
        }

        int retarget = unitPositions[ti + 25];
        // [25] grows by 10 on every bounce in updateMotion, so the first bounce triggers a replan.
        // Units already on an A* path (position flag bit 1) do not replan again.
        if (retarget > 1 && ((unitPositions[ti + 24] >> 1) & 1) != 1 && !moveToHome) {
            unitPositions[ti + 25] = 0;

            int newAction = startIndex * 3;

            short x1 = (short)unitPositions[ti + 2];
            short y1 = (short)unitPositions[ti + 3];
            short x2 = -1;
            short y2 = -1;
            if (entityPaths[entityIndex] != null && startIndex >= 0) {
                x2 = (short)(entityPaths[entityIndex][newAction+0] / cellWidth);
                y2 = (short)(entityPaths[entityIndex][newAction+1] / cellHeight);
            }

            if (x2 <= 0 && y2 <= 0) {
                x2 = (short)(unitPositions[ti + 6] / cellWidth);
                y2 = (short)(unitPositions[ti + 7] / cellHeight);
            }

            if (x2 <= 0 && y2 <= 0) {
                if (unitStats[entityIndex][19] < 0 && moveToHome) {
                    unitStats[entityIndex][13] |= 0x10;
                }
                return false;
            }

            initPathArrays();
            updateBlockedGrid(x1, y1, x2, y2, unitStats[entityIndex][17]);

            int pathId = findPath(x1, y1, x2, y2);
            if (pathId == 1) {

                int[] oldPath = getShape(entityIndex);
                int oldLength = 0;
                if (oldPath != null) {
                    oldLength = oldPath.length / 3;
                }

                int newLength = 0;
                if (path != null) {
                    newLength = path.length >> 1;
                }

                // The new path is the A* cells followed by the old waypoints. Without old
                // waypoints the last A* cell is replaced by the original target point.
                int total = oldLength + newLength;
                int[] pathx = new int[total * 3];
                int p;
                int q;
                int r;
                int s;

                p = 0;
                q = 0;
                r = 0;
                s = 0 + newLength;
                int hw = cellWidth >> 1;
                int hh = cellHeight >> 1;

                for (int t = 0; t < total; ++t, p += 3) {
                    pathx[p + 0] = -1;
                    pathx[p + 1] = -1;

                    if (t < s) {
                        if (r < path.length) {
                            if (r >= path.length - 3) {
                                if (oldLength == 0) {
                                    pathx[p + 0] = nextTargetX;
                                    pathx[p + 1] = nextTargetY;
                                }
                            } else {
                                // Each A* waypoint gets a random offset into the lower-right
                                // quarter of its cell, so units sharing a route do not stack.
                                int xOffset = GameData.random(hw - 1);
                                int yOffset = GameData.random(hh - 1);

                                pathx[p + 0] = path[r + 0] * cellWidth + hw + xOffset;
                                pathx[p + 1] = path[r + 1] * cellHeight + hh + yOffset;
                            }
                        } else {
                            pathx[p + 0] = unitPositions[ti + 6];
                            pathx[p + 1] = unitPositions[ti + 7];
                        }

                        pathx[p + 2] &= ~1;
                        pathx[p + 2] |= 2;

                        r += 2;
                    } else if (oldLength > 0) {
                        if (q < oldPath.length) {
                            pathx[p + 0] = oldPath[q + 0];
                            pathx[p + 1] = oldPath[q + 1];
                            pathx[p + 2] = oldPath[q + 2];

                            q += 3;
                        }
                    }
                }

                setShape(entityIndex, pathx);
                // Position flag bit 1 marks travel on an A* path. It turns off wandering in
                // updateMotion and blocks further replans until planRoute clears it.
                unitPositions[ti + 24] |= 2;
                unitPositions[ti + 24] &= ~4;

                int newWaypoint = findFirstValidIndex(entityIndex);

                if (newWaypoint >= 0) {
                    newAction = newWaypoint * 3;
                    unitPositions[ti + 6] = entityPaths[entityIndex][newAction + 0];
                    unitPositions[ti + 7] = entityPaths[entityIndex][newAction + 1];
                }
            }
        }

        return hasNextPoint;
    }

    /**
     * Squared distance from the unit to the entity's interaction point, or -1 when that point is
     * unset.
     */
    public static int distanceSquaredTo(int entityIndex, int goalIndex) {
        int distance = -1;

        int ti = entityIndex * POS_SIZE;
        int tj = goalIndex * 10;
        int newGoalX = actionTable[tj + 7];
        int newGoalY = actionTable[tj + 8];

        if (newGoalX >= 0 && newGoalY >= 0) {
            int cx = unitPositions[ti + 0];
            int cy = unitPositions[ti + 1];

            int dx = newGoalX - cx;
            int dy = newGoalY - cy;

            distance = dx * dx + dy * dy;
        }

        return distance;
    }

    /**
     * Draws one unit; with hidden set it runs the same state updates without drawing. dh is a lift
     * that rises 2 per frame toward the sprite height in states 1, 10, 11 and 14 and sinks
     * otherwise.
     */
    public static void drawEntity(Graphics g0, int i, boolean hidden) {
        if (screenState == 14 && i == currentIndex) {
            return;
        }

        int ti = i * POS_SIZE;
        boolean visible = !hidden;

        int Zx = unitPositions[ti + 0];
        int Zy = unitPositions[ti + 1];
        // Converts both positions to pixels before subtracting, so units and tiles round the same
        // way.
        int mx = (Zx + 8 >> 4) - (cameraX + 8 >> 4);
        int my = (Zy + 8 >> 4) - (cameraY + 8 >> 4);

        int xorig = mx;
        int yorig = my;

        int time = currentTime();

        int stt = unitStats[i][14];
        int role = unitStats[i][27];
        byte frame = (byte) (unitPositions[ti + 23] / 2);
        int maxLift = GameData.spriteMetrics[1][4] + (GameData.spriteMetrics[1][31] - 3);
        int desh = unitPositions[ti + 26];

        int x = xorig;
        int y = yorig;

        Font font = fonts[2];
        int font_h = font.getHeight();

        int finalY = yorig - 65;

        if (stt == 12) {
            int ang = unitStats[i][24];
            ang = ang + 18;
            if (ang >= 180) {
                ang -= 180;
            }
            unitStats[i][24] = ang;
            y -= GameData.sin(ang) >> 3;
        }

        int atype = unitStats[i][20];
        int bt = -1;
        switch (atype) {
            case 0:
                bt = 1;
                break;

            case 1:
            case 5: {
                bt = 13;
                break;
            }

            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
                bt = 6;
                break;

            case 7: {
                bt = 12;
                break;
            }
        }

        if (bt < 0) {
            return;
        }
        int agh = GameData.spriteMetrics[bt][4] & 0xFF;
        int dh = unitStats[i][23];

        if (stt == 1 || stt == 14 || stt == 10 || stt == 11) {
            dh += 2;
            if (dh > agh - 2) {
                dh = agh - 2;
            }
            if (stt == 10) {
                if ((unitStats[i][26] < currentTime())) {
                    unitStats[i][26] = -1;
                }
            }
        } else {
            dh -= 2;
            if (dh < 0) {
                dh = 0;
            }
        }

        // States 3, 4 and 5, and state 12 past angle 72, draw the unit lying down at half height.
        boolean horizontal = stt == 3 || stt == 5 || stt == 4 || (stt == 12 && unitStats[i][24] > 72);

        if (horizontal) {
            dh = agh / 2;
            desh = 0;
            frame = 0;
        } else if (stt == 6) {
            dh = agh / 2;
            desh = 2;
            frame = 0;
        }

        if (stt == 12 && unitStats[i][24] <= 72) {
            y -= dh;
            dh = 0;
        }

        if (stt == 8 || stt == 13) {
            dh = agh - 2;
        }

        if (stt == 7) {
            dh = 0;
        }

        unitStats[i][23] = dh;

        boolean idle = true;

        if (stt == 10) {
            int hs = unitStats[i][26];

            if (hs < 0) {
                int hs1 = 6000 + GameData.random(2000);
                unitStats[i][26] = time + hs1;
            }

            if (hs > 0) {
                int left = hs - time;
                if (left < 6000) {
                    dh = dh + GameData.sin(left * 180 / 6000) * 50 / 360;
                    idle = false;
                }
            }
        } else {
            unitStats[i][26] = -1;
        }

        if (stt == 14 || stt == 10 || (stt == 11 && idle)) {
            dh += GameData.sin((frameCounter & 0x0F) * 360 / 15) * 2 / 255;
        }

        GameData.heightOffset = dh;
        GameData.baseY = y;

        if (stt != 6 && stt != 9) {

            // Drawing the base sprite sets the frame of the animation picked by facing.
            GameData.frames[desh] = frame;

            if (atype == 7) {
                int radius = unitStats[i][0];

                if (radius >= 0) {
                    if (visible) {
                        g0.setColor(colors[3]);
                        setClipArea(g0, 0, 0, viewWidth, viewHeight);
                        g0.fillArc(x - radius, y - radius / 2, 2 * radius, radius, 0, 360);
                    }

                    if (radius < 16 && unitStats[i][11] == -1) {
                        unitStats[i][0]++;
                    } else if (radius > -1 && unitStats[i][11] == -2) {
                        unitStats[i][0]--;
                    }
                }

                if (radius >= 16 || unitStats[i][11] == -2) {
                    dh = unitStats[i][12];
                    if (dh > 0) {
                        GameData.heightOffset = dh;
                        GameData.baseY = y;
                    }

                    if (visible) {
                        GameData.drawSprite(g0, bt, desh, x, y + dh, true, 0);
                    }

                    if (dh > 0) {
                        unitStats[i][12]--;
                    } else {
                        unitStats[i][11] = -2;
                        unitStats[i][14] = 0;
                    }
                }
            } else {
                if (visible) {
                    GameData.drawPart(g0, desh, x, y + dh, bt, 0, 0);
                }
            }

            if (atype != 0 && atype != 7 && visible) {
                drawUnitSprites(g0, x, y + dh, i, desh);
            }
        }

        GameData.heightOffset = 0;
        GameData.baseY = 0;

        int cx = unitPositions[ti + 2];
        int cy = unitPositions[ti + 3];
        byte crs = layerBack[cy*mapWidth + cx];
        if (stt != 9 && (crs == 1 || crs == 3) && visible) {
            GameData.drawAnim(g0, 5, x, y);
        }

        GameData.heightOffset = dh;
        GameData.baseY = y;

        int diffX = 0;
        if (frame == 2) {
            diffX = 1;
        }

        if (frame == 4) {
            diffX = -1;
        }

        if (stt != 9 && atype != 7 && visible) {
            drawAnimatedUnit(g0, x + diffX, y + dh, i, desh);
        }

        GameData.heightOffset = 0;
        GameData.baseY = 0;

        if ((swordMode == 1 || GameData.frames[6] != 1) && bt == 1) {
            if (GameData.frames[6] == 1) {
                savedX = Zx;
                savedY = Zy;

                if (desh == 1) {
                    savedX += (GameData.spriteMetrics[1][38] << 4);
                } else if (desh == 2) {
                    savedX += (GameData.spriteMetrics[1][73] << 4);
                }
            }

            savedY = savedY - GameData.frames[6] * 2;

            if (visible) {

                GameData.drawAnim(g0, 6, (savedX + 8 >> 4) - (cameraX + 8 >> 4), (savedY + 8 >> 4) - (cameraY + 8 >> 4));
                GameData.nextFrame(6);
            }
        }

        if (stt != 9) {

            if (visible) {
                if (stt == 5) {
                    GameData.drawSprite(g0, 30, 0, x, y, !hidden, 0);
                }

                if (stt == 4) {
                    GameData.drawSprite(g0, 30, 1, x, y, !hidden, 0);
                }

                if (horizontal) {
                    if (entityFlags[i][8] <= -1 && (atype == 1 || atype == 5)) {
                        GameData.drawSprite(g0, 31, 1, x, y, !hidden, 0);
                    } else {
                        GameData.drawSprite(g0, 31, 0, x, y, !hidden, 0);
                    }
                }
            }

            // entityCaps[i][0] is a game time until which the marker above the unit stays visible.
            boolean idnt = time <= entityCaps[i][0];

            if (visible && (role == 2 || idnt)) {
                setClipArea(g0, 0, 0, viewWidth, viewHeight);

                if (GameData.images[36] != null) {
                    g0.drawImage(GameData.images[36][0], x + 10, y - 70 + dh, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // The name appears only over the selected unit, never over unit 0.
        boolean showText = i == currentIndex && i > 0 && stt != 9;

        if (role == 3) {
            if (unitStats[i][9] == 1) {
                unitStats[i][10] = GameData.randomRange(0, maxLift - dh);
            }

            GameData.frames[11] = (byte) unitStats[i][9];
            GameData.drawAnim(g0, 11, x, y - unitStats[i][10]);
            if (frameCounter % 4 == 0) {
                GameData.nextFrame(11);
                unitStats[i][9] = GameData.frames[11];
            }
        }

        String text = "";

        if (atype == 2) {
            int tm = unitStats[i][3];
            if (visible && tm >= time) {
                drawFlags |= 1;
                showText = false;
            }
        }

        if (showText && visible) {
            setClipArea(g0, 0, 0, screenWidth, screenHeight);

            if (atype != 2) {
                text = GameData.getText(unitStats[i][12]);
            }

            int ind = i * 6;

            int textWidth = font.stringWidth(text);
            int textX = xorig - (textWidth >> 1);

            setClipArea(g0, 0, 0, viewWidth, viewHeight);

            switch (atype) {
                case 1:
                    g0.setColor(colors[7]);
                    break;

                case 2:
                    g0.setColor(colors[0]);
                    break;

                case 5:
                    g0.setColor(colors[15]);
                    break;

                default:
                    g0.setColor(colors[4]);
                    break;
            }

            drawFontIfChanged(g0, font);
            drawText(text, textX, finalY + 0, g0);
        }
    }

}
