import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    static boolean running = true;
    static int viewWidth = 0;
    static Font[] fonts;
    static byte[] layerBack = new byte[0];
    static byte[] terrain = new byte[0];
    static int[] entryData = null;
    static byte[] cellData = new byte[0];
    static byte[][] unitBytes = null;
    static byte[][][] groupPaths;
    static int mapWidth = -1;
    static int mapHeight = -1;
    static int cellWidth = 384;
    static int cellHeight = 384;
    static int cellHalfW = cellWidth >> 1;
    static int cellHalfH = cellHeight >> 1;
    static Image tileImage = null;
    static Graphics tileGraphics = null;
    static Image barImage = null;
    static Graphics barGraphics = null;
    static int clipWidth = 0;
    static int clipHeight = 0;
    static int barHeight = 72;
    /** One bit per tile type (4 x 32 types) still to be drawn. */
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
    /** Walkability of the 16x16 search window, indexed [y][x]; 1 means blocked. */
    static byte[][] blockGrid = new byte[16][16];
    static int gridOffsetX = 0;
    static int gridOffsetY = 0;
    static int gridEndX = 0;
    static int gridEndY = 0;
    static int[][] unitStats = new int[30][30];
    /** Per-unit motion data, 29 entries per unit. */
    static int[] unitMotion;
    static int[][] unitPaths = new int[30][];
    static int slotCount = 5;
    static int unitBase = 0;
    /** Per-unit link data, 6 entries per unit. */
    static int[] inputState = null;
    static int[][] unitHistory = null;
    static int[][] unitOrders = null;
    static int[] historyCount = null;
    static int[] orderCount = null;
    static byte[][] unitAttributes = new byte[30][10];
    static byte[][] unitTraits = new byte[30][3];
    public static int[][] unitTimers = new int[30][4];
    public static int[] effectState = new int[9];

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
        setClipArea(graphics, 0, 0, clipWidth, clipHeight);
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

    public static void initImages() {
        if (!imagesReady) {
            if (tileImage == null) {
                tileImage = Image.createImage(24, 24);
                tileGraphics = tileImage.getGraphics();
            }
            if (barImage == null) {
                barImage = Image.createImage(24, barHeight);
                barGraphics = barImage.getGraphics();
            }
            imagesReady = true;
            if (GameData.tileStrip == null) {
                drawTileRow(1);
                GameData.tileStrip = Image.createImage(viewWidth + 48, 24);
                Graphics g = GameData.tileStrip.getGraphics();
                for (int x = 0; x < viewWidth + 48; x += 24) {
                    g.drawImage(tileImage, x, 0, 20);
                }
            }
        }
    }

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
        if (startX == goalX && startY == goalY) {
            if (path != null) {
                path = null;
            }
            return 1;
        }
        if (!isWalkable(goalX, goalY)) {
            return 2;
        }
        if (listMarker > 1000000) {
            for (short x = 0; x < 16; x++) {
                for (short y = 0; y < 16; y++) {
                    listState[x][y] = 0;
                }
            }
            listMarker = 10;
        }
        listMarker += 2;
        short openMarker = (short) (listMarker - 1);
        pathLength = 0;
        gCost[startX][startY] = 0;
        short openCount = 1;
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
                            openHeap[slot] = stone;
                            openX[stone] = (byte) nx;
                            openY[stone] = (byte) y;
                            int stepCost = Math.abs(nx - cX) == 1 && Math.abs(y - cY) == 1 ? 99 : 2;
                            gCost[nx][y] = (short) (gCost[cX][cY] + stepCost);
                            hCost[openHeap[slot]] = (short) (10 * (Math.abs(nx - goalX) + Math.abs(y - goalY)));
                            fCost[openHeap[slot]] = (short) (gCost[nx][y] + hCost[openHeap[slot]]);
                            parentX[nx][y] = (byte) cX;
                            parentY[nx][y] = (byte) cY;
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
            if (listState[goalX][goalY] == openMarker) {
                result = 1;
                break;
            }
        } while (ty++ < 2500);
        if (result == 1) {
            short i = goalX;
            short j = goalY;
            do {
                short iNext = (short) parentX[i][j];
                j = (short) parentY[i][j];
                i = iNext;
                pathLength++;
            } while (i != startX || j != startY);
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
                path[q] += gridOffsetX;
                path[q + 1] += gridOffsetY;
            }
        }
        return (short) result;
    }

    public static void updateUnits() {
        int xad = 0;
        for (int u = 0; u < slotCount; u++) {
            int tp = unitStats[u][20];
            int link = inputState[xad + 1];
            boolean isFullHp = (unitStats[u][13] >> 7 & 1) == 1;
            boolean nPart = link >= 0 && link != unitBase + 0 + u;
            boolean effectActive = effectState[0] >= 0;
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
                    if (effectActive && !nPart && GameData.randomInt(3) == 0) {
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

    public static void spawnUnit(int u, int type) {
        resetUnit(u);
        int minu = u * 29;
        switch (type) {
            case 7:
                {
                    int originX = unitMotion[2];
                    int originY = unitMotion[3];
                    boolean in = false;
                    int fil = resolveIndex(unitStats[0][17]);
                    // place near unit 0 on a tile of the same region
                    while (!in) {
                        unitMotion[minu + 2] = originX + (-GameData.randomRange(0, 5) + 2);
                        unitMotion[minu + 3] = originY + (-GameData.randomRange(0, 5) + 2);
                        unitMotion[minu + 0] = unitMotion[minu + 2] * cellWidth + cellHalfW;
                        unitMotion[minu + 1] = unitMotion[minu + 3] * cellHeight + cellHalfH;
                        unitMotion[minu + 15] = unitMotion[minu + 0];
                        unitMotion[minu + 16] = unitMotion[minu + 1];
                        int indx = unitMotion[minu + 2] + mapWidth * unitMotion[minu + 3];
                        if (indx >= 0 && indx < terrain.length) {
                            byte tile = terrain[indx];
                            in = resolveIndex(tile) == fil;
                            unitStats[u][17] = tile;
                            if (tile < 0 || tile >= 64) {
                                unitStats[u][17] = -4;
                            }
                        }
                    }
                    unitMotion[minu + 21] = 0;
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
                    unitMotion[minu + 21] = GameData.randomRange(32, 48);
                    unitMotion[minu + 22] = 1 + u - 1;
                    setGoal(u, -1, -1);
                    assignSlot(u, -1, 200);
                    setDirection(u, 2);
                    assignUnitTarget(u, -1);
                    unitMotion[minu + 0] = 27 * cellWidth + cellHalfW;
                    unitMotion[minu + 1] = 1 * cellHeight + cellHalfH;
                    unitMotion[minu + 2] = 27;
                    unitMotion[minu + 3] = 1;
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
                    assignUnitTarget(u, -1);
                    break;
                }
        }
    }

    public static void resetUnit(int h) {
        unitStats[h] = new int[30];
        unitAttributes[h] = new byte[10];
        unitTraits[h] = new byte[3];
        unitTimers[h] = new int[4];
        unitPaths[h] = null;
        unitBytes[unitBase + 0 + h] = null;
        unitHistory[h] = new int[15];
        unitOrders[h] = new int[15];
        historyCount[h] = 0;
        orderCount[h] = 0;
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
            unitMotion[k] = 0;
        }
        int q = h * 6;
        for (int p = 0; p < 6; p++) {
            inputState[q + p] = -1;
        }
    }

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
                            showMessage(GameData.getText(nameId) + ":\n" + GameData.getText(141));
                            if ((unitStats[0][13] >> 15 & 1) != 1) {
                                unitStats[0][13] |= 0x8000;
                                showMessage(GameData.getText(349) + "\n" + GameData.getText(348));
                            }
                        }
                        if (unitStats[u][11] >= 336 && !says) {
                            unitStats[u][13] |= 0x100;
                            int nameId = unitStats[u][12];
                            showMessage(GameData.getText(nameId) + ":\n" + GameData.getText(140));
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }
}
