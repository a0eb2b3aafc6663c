import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements Runnable {

    static boolean enabled = true;

    static int screenWidth = 0;
    static int screenHeight = 0;

    static int[] colors;
    static Font[] fonts;

    static int gameState = -1;

    static byte[] buffer = new byte[MainCanvas.resourceCount];

    static byte swordMode = 1;

    static int savedX = 0;
    static int savedY = 0;
    static int currentIndex = 0;

    static int mode = 0;
    static int drawFlags = 0;

    static boolean moving = false;
    static int goalIndex = 0;

    static boolean dirty2 = false;

    static int drawOffsetX = 0;
    static int drawOffsetY = 0;

    static byte[] layerBack = new byte[0];
    static byte[] terrain = new byte[0];
    static byte[] cellData = new byte[0];

    static int[] actionTable = null;

    static int mapWidth = -1;
    static int mapHeight = -1;

    static int cellWidth = 384;
    static int cellHeight = 384;

    static int cameraX;
    static int cameraY;
    static int viewWidth = 0;
    static int viewHeight = 0;


    static byte[] path;

    static final int MAX_ENT = 30;
    static final int POS_SIZE = 29;

    static int[][] unitStats = new int[MAX_ENT][30];
    static int[] unitPositions;

    static int[][] entityPaths = new int[MAX_ENT][];

    static int slotCount = 5;

    static int[] resultPos = new int[2];

    static int[] cooldowns = new int[6];
    static int[] cooldownDefaults = {150000, 1000, 900000, 2500, 5000, 2000};

    static int frameCounter = 0;

    public static void resetAllCooldowns() {
        for (int i = 0; i < cooldowns.length; i++) {
            resetCooldown(i);
        }
    }

    public static int elapsedTime() {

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

    static int[] inputState = null;

    static int[][] entityCaps = new int[MAX_ENT][2];

    static byte[][] entityFlags = new byte[MAX_ENT][10];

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
            d0 = Engine.vectorLength(pos);
        }

        int cos = unitPositions[ti + 9];
        int sin = unitPositions[ti + 10];

        pos[0] = cos * x0 - -sin * y0;
        pos[1] = -sin * x0 +  cos * y0;

        if (norm) {
            dx = Engine.vectorLength(pos);
            if (dx != d0) {
                pos[0] = (pos[0] * d0) / dx;
                pos[1] = (pos[1] * d0) / dx;
            }
        }
    }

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

            if (ex == 26 && ey == 7) {
                cellData[5] = 1;
            }

            if (aType == 4 || aType == 3 || releaseFlag) {
                if (!dirty2) {
                    if (ex == 37 && ey == 24) {

                        if (unitStats[i][14] == 9) {

                        } else if (unitStats[i][27] != 3) {
                            releaseUnitSlot(goalIndex, 1);
                        } else {
                            dirty2 = true;
                        }
                    }
                }
            }
        }
    }

    public static void resetEntity(int i) {
        int ti = i * POS_SIZE;

        unitPositions[ti + 6] = -1;
        unitPositions[ti + 7] = -1;
        unitStats[i][15] = -1;

        unitPositions[ti + 24] &= ~1 & ~4 & ~2;

        unitStats[i][19] = -1;

        int flags = unitStats[i][13] & ~0x10 & ~0x20;

        unitStats[i][21] = -1;

        int[] path = entityPaths[i];
        if (path != null) {
            for (int p = 0; p < path.length; ++p) {
                path[p] = -1;
            }

            setShape(i, path);
        }
    }

    public static int[] findTargetPosition(int area, int mx, int my) {
        resultPos[0] = -1;
        resultPos[1] = -1;

        area = resolveIndex(area);

        int a = -1;
        int x = -1;
        int y = -1;

        int attempts = 0;

        while (a != area && area >= 0) {
            int dx = Engine.random(4) - 2;
            int dy = Engine.random(4) - 2;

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

        int offX = Engine.random(cellWidth - 4);
        int offY = Engine.random(cellHeight - 4);

        resultPos[0] = x * cellWidth + offX + 2;
        resultPos[1] = y * cellHeight + offY + 2;

        return resultPos;
    }

    public static boolean moveEntity(int entityIndex) {
        boolean hasNextPoint = false;

        int ti = entityIndex * POS_SIZE;

        int currentX = unitPositions[ti + 2];
        int currentY = unitPositions[ti + 3];

        int nextTargetX = unitPositions[ti + 6];
        int nextTargetY = unitPositions[ti + 7];

        int startIndex = nextWaypoint(entityIndex);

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
                                int xOffset = Engine.random(hw - 1);
                                int yOffset = Engine.random(hh - 1);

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
                unitPositions[ti + 24] |= 2;
                unitPositions[ti + 24] &= ~4;

                int newWaypoint = nextWaypoint(entityIndex);

                if (newWaypoint >= 0) {
                    newAction = newWaypoint * 3;
                    unitPositions[ti + 6] = entityPaths[entityIndex][newAction + 0];
                    unitPositions[ti + 7] = entityPaths[entityIndex][newAction + 1];
                }
            }
        }

        return hasNextPoint;
    }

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

    public static void drawEntity(Graphics g0, int i, boolean hidden) {
        if (gameState == 14 && i == currentIndex) {
            return;
        }

        int ti = i * POS_SIZE;
        boolean visible = !hidden;

        int Zx = unitPositions[ti + 0];
        int Zy = unitPositions[ti + 1];
        int mx = (Zx + 8 >> 4) - (cameraX + 8 >> 4);
        int my = (Zy + 8 >> 4) - (cameraY + 8 >> 4);

        int xorig = mx;
        int yorig = my;

        int time = elapsedTime();

        int stt = unitStats[i][14];
        int role = unitStats[i][27];
        byte frame = (byte) (unitPositions[ti + 23] / 2);
        int maxLift = Engine.animData[1][4] + (Engine.animData[1][31] - 3);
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
            y -= Engine.sin(ang) >> 3;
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
        int agh = Engine.animData[bt][4] & 0xFF;
        int dh = unitStats[i][23];

        if (stt == 1 || stt == 14 || stt == 10 || stt == 11) {
            dh += 2;
            if (dh > agh - 2) {
                dh = agh - 2;
            }
            if (stt == 10) {
                if ((unitStats[i][26] < elapsedTime())) {
                    unitStats[i][26] = -1;
                }
            }
        } else {
            dh -= 2;
            if (dh < 0) {
                dh = 0;
            }
        }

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
                int hs1 = 6000 + Engine.random(2000);
                unitStats[i][26] = time + hs1;
            }

            if (hs > 0) {
                int left = hs - time;
                if (left < 6000) {
                    dh = dh + Engine.sin(left * 180 / 6000) * 50 / 360;
                    idle = false;
                }
            }
        } else {
            unitStats[i][26] = -1;
        }

        if (stt == 14 || stt == 10 || (stt == 11 && idle)) {
            dh += Engine.sin((frameCounter & 0x0F) * 360 / 15) * 2 / 255;
        }

        Engine.heightOffset = dh;
        Engine.baseY = y;

        if (stt != 6 && stt != 9) {

            Engine.frames[desh] = frame;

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
                        Engine.heightOffset = dh;
                        Engine.baseY = y;
                    }

                    if (visible) {
                        Engine.drawFrame(g0, bt, desh, x, y + dh, true, 0);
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
                    Engine.drawSprite(g0, desh, x, y + dh, bt, 0, 0);
                }
            }

            if (atype != 0 && atype != 7 && visible) {
                drawUnitSprites(g0, x, y + dh, i, desh);
            }
        }

        Engine.heightOffset = 0;
        Engine.baseY = 0;

        int cx = unitPositions[ti + 2];
        int cy = unitPositions[ti + 3];
        byte crs = layerBack[cy*mapWidth + cx];
        if (stt != 9 && (crs == 1 || crs == 3) && visible) {
            Engine.drawAnim(g0, 5, x, y);
        }

        Engine.heightOffset = dh;
        Engine.baseY = y;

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

        Engine.heightOffset = 0;
        Engine.baseY = 0;

        if ((swordMode == 1 || Engine.frames[6] != 1) && bt == 1) {
            if (Engine.frames[6] == 1) {
                savedX = Zx;
                savedY = Zy;

                if (desh == 1) {
                    savedX += (Engine.animData[1][38] << 4);
                } else if (desh == 2) {
                    savedX += (Engine.animData[1][73] << 4);
                }
            }

            savedY = savedY - Engine.frames[6] * 2;

            if (visible) {

                Engine.drawAnim(g0, 6, (savedX + 8 >> 4) - (cameraX + 8 >> 4), (savedY + 8 >> 4) - (cameraY + 8 >> 4));
                Engine.nextFrame(6);
            }
        }

        if (stt != 9) {

            if (visible) {
                if (stt == 5) {
                    Engine.drawFrame(g0, 30, 0, x, y, !hidden, 0);
                }

                if (stt == 4) {
                    Engine.drawFrame(g0, 30, 1, x, y, !hidden, 0);
                }

                if (horizontal) {
                    if (entityFlags[i][8] <= -1 && (atype == 1 || atype == 5)) {
                        Engine.drawFrame(g0, 31, 1, x, y, !hidden, 0);
                    } else {
                        Engine.drawFrame(g0, 31, 0, x, y, !hidden, 0);
                    }
                }
            }

            boolean idnt = time <= entityCaps[i][0];

            if (visible && (role == 2 || idnt)) {
                setClipArea(g0, 0, 0, viewWidth, viewHeight);

                if (Engine.images[36] != null) {
                    g0.drawImage(Engine.images[36][0], x + 10, y - 70 + dh, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        boolean showText = i == currentIndex && i > 0 && stt != 9;

        if (role == 3) {
            if (unitStats[i][9] == 1) {
                unitStats[i][10] = Engine.randomRange(0, maxLift - dh);
            }

            Engine.frames[11] = (byte) unitStats[i][9];
            Engine.drawAnim(g0, 11, x, y - unitStats[i][10]);
            if (frameCounter % 4 == 0) {
                Engine.nextFrame(11);
                unitStats[i][9] = Engine.frames[11];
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
                text = Engine.formatNumber(unitStats[i][12]);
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
