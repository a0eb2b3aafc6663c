import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    static GameData engine;
    static boolean needsRepaint = true;
    static boolean running = false;
    static long lastTickTime;
    static Thread gameThread = null;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] colorTable;
    static Font[] fonts;
    static MapLoader loader;
    static long frameStartTime = -1L;
    static long lastSplashTime = 0L;
    static Image splash = null;
    static int splashIndex = 0;
    static boolean introShown = false;
    static int screenState = -1;
    // Each row: button id, x offset, then the key indices that press it
    static final byte[][] tileSpecs = {{15, 15, 0, 7}, {20, 15, 3, 13}, {25, 15, 1, 9}, {30, 15, 2, 11}, {36, 15, 6},
            {37, 15, 8}, {39, 15, 12}, {38, 15, 14}, {35, 0, 4, 10}, {50, 0, 17}, {45, 0, 18}, {40, 0, 5},
            {55, 0, 0, 7}, {60, 0, 3, 13}, {65, 0, 18}, {66, 0, 4, 10}, {85, 0, 17}, {80, 0, 18}, {90, 0, 1, 9},
            {95, 0, 2, 11}, {100, 0, 0, 7}, {105, 0, 3, 13}, {110, 0, 15}};
    static int tileCount = GameCanvas.tileSpecs.length;
    static byte[] buffer = new byte[GameCanvas.tileCount];
    static byte[] keyTimers = new byte[20];
    static byte[] keyReleaseTimers = new byte[20];
    static short[] rowData = new short[90];
    static short[] counters = new short[45];
    static short[] spriteState = new short[15];
    static String[] textSlots = new String[1];
    static boolean dialogOpen = false;
    static boolean dialogPending = false;
    static int dialogTimer;
    static int fadeLevel = 0;
    static byte[][] markerCoords = new byte[5][2];
    static boolean markersEnabled = false;
    static int lastSlot = -1;
    static byte speedSetting = 1;
    static byte difficultySetting = 1;
    static byte zoomSetting = 1;
    static int menuScroll = 0;
    static byte[] slotFlags = new byte[15];
    static int selectedSlot = -1;
    static int cursorX = 0;
    static int cursorY = 0;
    static int cursorFrame = 0;
    static int[] dragStart = new int[2];
    static int[] dragEnd = new int[2];
    static int[] touchStart = new int[2];
    static int[] touchEnd = new int[2];
    static int[] touchDelta = new int[2];
    static int scrollSpeed = 0;
    static int scrollX = 0;
    static int scrollY = 0;
    static int avgX = 0;
    static int avgY = 0;
    static int viewOffset = 0;
    static int currentIndex = 0;
    static int highlightedUnit = -1;
    static boolean highlightVisible = false;
    static int hintTimer = 0;
    static int hintIndex = 0;
    static int hintFrame = 0;
    static boolean battleMode = false;
    static boolean suspended = false;
    static int mapLeft = 0;
    static int mapTop = 0;
    static int mapRight = 0;
    static int mapBottom = 0;
    static int visibleCols = 0;
    static int visibleRows = 0;
    static int[][] animState = new int[4][9];
    static int followDistance = 0;
    static int followStep = 0;
    static int pathStartX = -1;
    static int pathStartY = -1;
    static int pathEndX = -1;
    static int pathEndY = -1;
    static boolean pathFound = false;
    static Vector pathNodes = new Vector<>(1, 1);
    static int pathLength = 0;
    static int currentCue = 0;
    static boolean eventTriggered = false;
    static int escortTarget = 0;
    static int lastEventId = -1;
    static int eventCounter = 0;
    static int eventStep = 0;
    static long eventTime = 0L;
    static byte[] objectMap = new byte[0];
    static byte[] tileMap = new byte[0];
    static short[][] objectTable = null;
    static int[] objectOffsets = null;
    static byte[] eventSlots = new byte[0];
    static byte[][] eventData = null;
    static int[][] eventParams = null;
    static byte mapId = -1;
    static byte[][][] mapLayers;
    static byte[] collisionMap = null;
    static int[] pathCosts = null;
    static int[] pathParents = null;
    static int mapWidth = -1;
    static int mapHeight = -1;
    static int spawnX = -1;
    static int spawnY = -1;
    static int exitX = -1;
    static int exitY = -1;
    static int homeX = -1;
    static int homeY = -1;
    static int targetTileX = -1;
    static int targetTileY = -1;
    static int tileWidth = 384;
    static int tileHeight = 384;
    static int halfTileWidth = GameCanvas.tileWidth >> 1;
    static int halfTileHeight = GameCanvas.tileHeight >> 1;
    static boolean mapLoaded = false;
    static byte mapTheme = -1;
    static long[] recordTimes = null;
    static int[] itemTable = {39, 3, 1, -1, 40, 1, 1, 0, 41, 1, 1, 0, 42, 3, 1, -1, 48, 1, 1, 0, 66, 2, 2, 0, 71, 1, 1, 0, 72,
            1, 1, 0, 73, 1, 1, 0, 74, 1, 1, 0, 75, 1, 1, 0, 79, 3, 2, -1};
    static Font smallFont = null;
    static int textScroll = 0;
    static int textLines = 0;
    static int textAnchor = -1;
    static int bubbleX = -49;
    static int bubbleY = -49;
    static int bubbleWidth = 0;
    static int bubbleHeight = 0;
    static int bubbleTimer = 0;
    static int bubbleStyle = 0;
    static Vector messages = new Vector<>(1, 1);
    static boolean messagesDirty = false;
    static String titleText = "";
    static String bodyText = "";
    static String leftSoftText = "";
    static String rightSoftText = "";
    static Image backBuffer = null;
    static Graphics backGraphics = null;
    static Image mapBuffer = null;
    static Graphics mapGraphics = null;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int mapPixelWidth;
    static int mapPixelHeight;
    static int shakeX = 0;
    static int shakeY = 0;
    static int shakeTimer = 0;
    static boolean shaking = false;
    static int[] barValues = new int[4];
    static int barWidth = 72;
    static int[] barTargets = new int[4];
    static boolean barsDirty = false;
    static short[] spriteIds;
    static short[][] spriteFrames;
    static byte[] spriteWidths;
    static byte[] spriteHeights;
    static byte[][] animFrames;
    static byte[][] animDelays;
    static short[] animIds;
    static short[][] animSequences;
    static short[] frameOffsets;
    static short frameCount;
    static byte[] frameFlags;
    static short animSpeed = 10;
    static boolean animPaused = false;
    static byte[][] visibility = new byte[16][16];
    static int visibleLeft = 0;
    static int visibleTop = 0;
    static int visibleRight = 0;
    static int visibleBottom = 0;
    static int[][] unitStats = new int[30][30];
    static int[] unitMotion;
    static int[][] unitPaths = new int[30][];
    static int unitCount = 5;
    static int[] orderCounts = new int[6];
    static int[] leaderPos = new int[2];
    static int[] targetPos = new int[2];
    static int[] rallyPos = new int[2];
    static int[] dropPos = new int[2];
    static int[] basePos = new int[2];
    static int[] exitPos = new int[2];
    static int[] unitTargetX = new int[30];
    static int[] unitTargetY = new int[30];
    static int activeUnits = 0;
    static int[] goldRange = new int[2];
    static int[] rewardRange = new int[2];
    static int[] stats = new int[6];
    static int[] statLimits = {150000, 1000, 900000, 2500, 5000, 2000};
    static int statIndex = 0;
    public static int[] markerOffsets = {-29, -53, -8, -39, 17, -54, -7, -61};
    static int[] spawnTimes;
    static int[] spawnTypes;
    static int spawnIndex;
    static int spawnTimer = 0;
    static int[] pendingEvent = null;
    static int[] eventArgs = null;
    static int[] eventFlags = null;
    static int[] eventValues = null;
    static int[] eventTargets = null;
    static int[][] triggerAreas = null;
    static int[][] triggerActions = null;
    static int[] triggerStates = null;
    static int[] triggerTimers = null;
    static byte[] questFlags = null;
    static byte[] questProgress = null;
    static Vector activeEvents = new Vector<>(1, 1);
    static Vector eventQueue = new Vector<>(1, 1);
    static int[][][] scriptTables = null;
    static int[] scriptCursor = new int[2];
    static int[][] unitWaypoints = new int[30][2];
    static boolean scriptRunning = false;
    static Vector scriptStack = new Vector<>(1, 1);
    static int scriptLine = 0;
    static int scriptWait = 0;
    static int scriptTarget = 0;
    static int scriptValue = 0;
    static int cameraTargetX = 0;
    static int cameraTargetY = 0;
    static byte[][] entityFlags = new byte[30][10];
    static byte[][] extraSlots = new byte[30][3];
    static int barFont = findRecord(14, 0);
    static int barFontGap = findRecord(14, 4);
    static byte[] uiLayout = {8, 0, 1, 1, 1, -1, 8, 20, 1, 1, 1, -1, 8, 40, 1, 3, 1, 0, 8, 60, 1, 2, 1, 0, 8, 80, 1, 0, 1, 0,
            15, 0, 2, 0, 1, 0, 15, 20, 2, 3, 1, 0, 16, 0, 2, 1, 1, -1, 16, 20, 2, 2, 1, 1, 17, 0, 2, 2, 1, 1, 17, 20, 2,
            1, 1, -1, 19, 0, 2, 0, 1, 0, 19, 20, 2, 1, 1, -1, 19, 40, 2, 4, 1, 0, 20, 0, 2, 3, 1, 0, 21, 0, 2, 2, 1, 1};
    static byte[] iconLayout = {9, 0, 1, 1, 9, 4, 1, 1, 9, 8, 1, 1, 9, 12, 1, 1, 9, 16, 1, 1, 9, 20, 1, 1, 9, 24, 1, 1, 22, 0,
            2, 1, 22, 4, 2, 1, 22, 8, 2, 1, 22, 12, 2, 1, 22, 16, 2, 1, 22, 20, 2, 1, 22, 24, 2, 1, 22, 28, 2, 1, 10, 0,
            1, 1, 10, 4, 1, 1, 10, 8, 1, 1, 10, 12, 1, 1, 14, 0, 2, 1, 14, 1, 2, 1, 14, 2, 2, 1, 14, 3, 2, 1, 14, 4, 2,
            1, 11, 0, 1, 1, 11, 4, 1, 1, 11, 8, 1, 1, 11, 12, 1, 1, 11, 16, 1, 1, 11, 20, 1, 1, 11, 24, 1, 1, 23, 0, 2,
            1, 23, 4, 2, 1, 23, 8, 2, 1, 23, 12, 2, 1, 23, 16, 2, 1, 23, 20, 2, 1, 23, 24, 2, 1, 23, 28, 2, 1, 23, 32,
            2, 1};
    public static int[][] unitBounds = new int[30][4];
    static int boundsCount = 4;
    public static int[] summary = new int[9];
    static boolean refreshHud = true;
    public static int selectedOption;
    static boolean hudLocked = false;
    public static int hudPage = 0;
    public static int[] hudValues = new int[5];

    public static void setScreenState(int state) {
        leaveScreenState();
        GameCanvas.screenState = state;
        enterScreenState();
    }

    public static void enterScreenState() {
        switch (screenState) {
            case 1:
                loader = new MapLoader(GameData.resources, 1);
                new Thread(loader).start();
                break;
            case 2:
                splash = null;
                GameData.overlayActive = false;
                GameData.selectMenu(0);
                break;
            case 11:
                assignGroups();
                for (int unit = 1; unit < 30; unit++) {
                    if (unitStats[unit][20] == 0) {
                        unitStats[unit][20] = 1;
                        reviveUnit(unit);
                        unitStats[unit][2] = 100;
                    }
                }
                setIconState(6, -1, 0);
                setIconState(7, -1, 0);
                if (GameData.unitTemplates[24] != null) {
                    followDistance = GameData.unitTemplates[24][17] - GameData.unitTemplates[24][17] / 3;
                    followStep = GameData.unitTemplates[24][18] / 5;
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
                resetWorld();
                unitCount = 6;
                loadMap();
                initUnits();
                initEvents();
                initTriggers();
                initScripts();
                resetUnit(0);
                unitMotion[24] = 0;
                unitMotion[21] = 64;
                unitStats[0][19] = -1;
                unitStats[0][20] = 0;
                unitStats[0][2] = 75;
                unitStats[0][0] = 75;
                unitStats[0][15] = -1;
                unitStats[0][4] = 250000;
                unitStats[0][11] = 720;
                unitStats[0][3] = 42000;
                setUnitTarget(0, -1, -1);
                setUnitOrder(0, 2);
                for (int unit = 0; unit < unitCount; unit++) {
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
                            unitMotion[base + 0] = GameData.randomRange(0, mapWidth * tileWidth);
                            unitMotion[base + 1] = GameData.randomRange(0, mapHeight * tileHeight);
                            unitMotion[base + 15] = unitMotion[base + 0];
                            unitMotion[base + 16] = unitMotion[base + 1];
                            unitMotion[base + 2] = unitMotion[base + 0] / tileWidth;
                            unitMotion[base + 3] = unitMotion[base + 1] / tileHeight;
                            int tileIndex = unitMotion[base + 2] + mapWidth * unitMotion[base + 3];
                            if (tileIndex >= 0 && tileIndex < tileMap.length) {
                                byte tile = tileMap[tileIndex];
                                if (unit != 1 && unit != 2) {
                                    if (unit != 4 && unit != 5) {
                                        placed = getTerrainType(tile) == 0;
                                    } else {
                                        placed = getTerrainType(tile) == 4;
                                    }
                                } else {
                                    placed = getTerrainType(tile) == 5;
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
                            setUnitMorale(unit, GameData.randomRange(0, 100));
                            unitStats[unit][1] = GameData.randomRange(0, 100);
                            unitStats[unit][14] = 0;
                            unitStats[unit][11] = GameData.randomRange(216, 296);
                            unitStats[unit][3] = 1000 + unitStats[unit][11] * 50;
                            if (unit == 1) {
                                unitMotion[base + 21] = 48;
                            } else if (unit == 2) {
                                unitMotion[base + 21] = 48;
                            } else {
                                unitMotion[base + 21] = GameData.randomRange(32, 48);
                            }
                            unitMotion[base + 22] = unit;
                            setUnitTarget(unit, -1, -1);
                        } else {
                            unitStats[unit][12] = 76;
                        }
                        base += 29;
                    }
                }
                if (unitCount > 1) {
                    assignGroups();
                }
                if (unitCount > 2) {
                    unitStats[1][20] = 4;
                    unitStats[2][20] = 3;
                    unitStats[1][12] = 76;
                    unitStats[2][12] = 76;
                    initFollower(1);
                    initFollower(2);
                }
                if (unitCount > 4) {
                    unitStats[4][20] = 8;
                    unitStats[4][12] = 185;
                    initGuard(4);
                    unitStats[5][20] = 8;
                    unitStats[5][12] = 177;
                    initGuard(5);
                    setEscort(5, escortTarget, 1, 5);
                    unitStats[5][14] = 6;
                    unitStats[5][27] = 1;
                }
                scrollX = unitMotion[0];
                scrollY = unitMotion[1];
                centerCamera();
                refreshHud = true;
                revealArea(0);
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
                if (loader != null && loader.progress > 100) {
                    splashIndex++;
                    setScreenState(11);
                    GameData.openMenu(11);
                }
                break;
            case 2:
                if (System.currentTimeMillis() < lastSplashTime + 3000L && lastSplashTime != 0L) {
                    break;
                }
                lastSplashTime = System.currentTimeMillis();
                try {
                    if (splashIndex < 10) {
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
                    GameData.overlayActive = true;
                    break;
                }
            case 12:
                if (!running && !suspended) {
                    int offset = 0;
                    for (int slot = 0; slot < 1; slot++) {
                        eventSlots[offset + 5] = 0;
                        offset += 6;
                    }
                    playCue(currentCue, 0);
                    eventTriggered = false;
                    if (!GameData.overlayActive) {
                        int up = getTileState(15);
                        int down = getTileState(20);
                        int left = getTileState(25);
                        int right = getTileState(30);
                        int upLeft = getTileState(36);
                        int downLeft = getTileState(39);
                        int upRight = getTileState(37);
                        int downRight = getTileState(38);
                        boolean playerIdle = false;
                        if (unitStats[0][20] == 0) {
                            playerIdle = unitStats[0][22] < 0;
                        }
                        // No direction held: stop the player's movement
                        if (left == 0 && right == 0 && up == 0 && down == 0 && upLeft == 0 && downLeft == 0
                                && upRight == 0 && downRight == 0 && playerIdle) {
                            unitMotion[6] = -1;
                            unitMotion[7] = -1;
                        }
                    }
                    if (pendingEvent[1] >= 0) {
                        if (!GameData.overlayActive) {
                            GameData.overlayActive = true;
                            GameData.openMenu(10);
                            GameData.menuItems.removeAllElements();
                        }
                    } else if (GameData.currentMenu == 10) {
                        GameData.overlayActive = false;
                    }
                    updateInput();
                    updateUnits();
                    updateEffects();
                    updateEvents();
                    for (int unit = 0; unit < unitCount; unit++) {
                        updateUnit(unit);
                    }
                    GameData.updateClock(5);
                    if (GameData.currentMenu == 12) {
                        int entry = GameData.menuCursor - 1;
                        if (entry < GameData.menuEntries.length && entry >= 0) {
                            currentIndex = GameData.menuEntries[entry][1];
                        }
                    }
                    // Camera follows the average position of the leader and its group
                    int count = 1;
                    int leader = 0;
                    if (GameData.overlayActive) {
                        leader = currentIndex;
                    }
                    int leaderBase = 29 * leader;
                    int leaderX = unitMotion[leaderBase + 0];
                    int leaderY = unitMotion[leaderBase + 1];
                    avgX = leaderX;
                    avgY = leaderY;
                    int base = 0;
                    for (int unit = 0; unit < unitCount; unit++) {
                        if (unit != 0 && unitStats[unit][22] == leader) {
                            avgX += unitMotion[base + 0];
                            avgY += unitMotion[base + 1];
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
                    if (!running) {
                        tickCooldowns();
                    }
                    if (lastSlot >= unitCount) {
                        lastSlot = -1;
                        if (unitStats[0][6] > 0) {
                            addGold(unitStats[0][6]);
                            unitStats[0][6] = 0;
                        }
                    }
                    if (unitStats[0][6] > 0 && lastSlot >= 0) {
                        int members = 0;
                        for (int unit = 0; unit < unitCount; unit++) {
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
                    if ((unitStats[0][3] / 50 - elapsed <= 0 || unitStats[0][11] >= 1320) && unitStats[3][14] == 9) {
                        spawnUnit(3, 7);
                        unitStats[3][19] = 0;
                        unitStats[3][14] = 0;
                    }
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
                    GameData.menuItems.removeAllElements();
                    GameData.overlayActive = true;
                    setScreenState(11);
                    GameData.openMenu(21);
                }
                break;
            default:
                break;
        }
    }

    protected void keyPressed(int keyCode) {
        releaseAllKeys();
        clearPressedKeys();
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
                keyTimers[keyIndex] = 20;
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
}
