import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    static GameData engine;
    static boolean running = true;
    static boolean inLoading = false;
    static long lastFrameTime;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] colors;
    static Font[] fonts;
    static LoadProgress loader;
    static long lastInputTime = -1L;
    static long lastTickTime = 0L;
    static Image splash = null;
    static int colorOffset = 0;
    static int screenState = -1;
    static int resourceCount = GameCanvas.resourceTable.length;
    static byte[] buffer = new byte[GameCanvas.resourceCount];
    static short[] counters = new short[45];
    static boolean framed = false;
    static boolean altText = false;


    static int savedIndex;

    static int fadeLevel = 0;
    static byte[][] savedItems = new byte[5][2];
    static boolean drawPending = false;
    static int selectedSlot = -1;

    static int scrollX = 0;
    static int scrollY = 0;
    static int currentIndex = 0;
    static int lastSelected = -1;
    static int mode = 0;
    static int drawFlags = 0;


    static int currentTrack = 0;

    static boolean moved = false;
    static boolean exiting = false;


    static int keyFlags = 0;
    static int targetSlot = -1;
    static int altSlot = -1;
    static boolean moving = false;
    static long messageExpiry = 0L;

    static byte[] terrain = new byte[0];
    static int mapWidth = -1;
    static int mapHeight = -1;
    static int clipLeft = -1;
    static int clipTop = -1;
    static int cellWidth = 384;
    static int cellHeight = 384;
    static int cellHalfW = GameCanvas.cellWidth >> 1;
    static int cellHalfH = GameCanvas.cellHeight >> 1;
    static boolean stateChanged = false;
    static int clipY = 0;
    static int viewWidth = 0;
    static int viewHeight = 0;
    static int[][] unitStats = new int[30][30];
    static int[] unitPositions;
    static int slotCount = 5;
    static boolean dialogOpen = false;
    static Vector dialogLines = new Vector(1, 1);
    static byte[][] entityFlags = new byte[30][10];

    static int menuIndex = 4;
    public static int selectedCell;
    public static int menuOffset = 0;
    public static int[] visibleSlots = new int[5];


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
        GameData.endScript(31, GameData.beginScript(31, 5, 2, 280 + selectedSlot), -1, 8, 106, 201, 24, 101, 187, 9, 101);
    }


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

    public GameCanvas(GameData engine) {
        GameCanvas.engine = engine;
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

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
                    graphics.setColor(GameCanvas.colors[38 + GameCanvas.colorOffset]);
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
                    graphics.setColor(GameCanvas.colors[38 + GameCanvas.colorOffset]);
                } catch (Exception e) {graphics.setColor(16777215);}

                graphics.fillRect(0, 0, screenWidth, screenHeight);

                if (GameCanvas.splash != null) {

                    graphics.drawImage(GameCanvas.splash, screenWidth / 2, screenHeight / 2, 3);

                }
                break;
            case 12:
            case 14:
                drawFlags = 0;

                updateScroll();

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


    static void handleInput() {
        if (GameCanvas.isSolidTile(40)) {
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
                        if (GameCanvas.isSolidTile(105)) {

                            GameData.menuPrev();
                        }
                        if (GameCanvas.isSolidTile(100)) {

                            GameData.menuNext();
                        }
                    }
                    if (GameCanvas.isSolidTile(85)) {
                        if (GameCanvas.targetSlot == -1) {
                            GameData.confirmMenu();
                        } else {
                            GameData.openMenu(GameCanvas.targetSlot);
                        }
                    }
                } else {

                    if (GameCanvas.isSolidTile(60)) {
                        GameCanvas.setSpriteScroll(6, -1, 0);
                        GameData.menuPrev();
                    }
                    if (GameCanvas.isSolidTile(55)) {
                        GameCanvas.setSpriteScroll(6, -1, 0);
                        GameData.menuNext();
                    }
                    if (GameCanvas.isSolidTile(85)) {
                        if (GameCanvas.targetSlot == -1) {
                            GameData.confirmMenu();
                        } else {
                            GameData.openMenu(GameCanvas.targetSlot);
                        }
                    }
                }

                if (GameCanvas.isSolidTile(65)) {
                    if (GameCanvas.altSlot == -1) {
                        GameData.closeMenu();
                    } else {
                        GameData.openMenu(GameCanvas.altSlot);
                    }
                }
                if (GameCanvas.isSolidTile(66)) {
                    GameData.closeMenu();
                }
            } else {
                if (GameCanvas.isSolidTile(50) && GameCanvas.screenState == 12) {
                    GameCanvas.exiting = true;
                    GameData.menuStack.removeAllElements();
                    GameData.showMenu(5);
                    GameData.menuActive = true;
                } else {
                    switch (GameCanvas.screenState) {
                        case 12:

                            int blocked = GameCanvas.unitStats[0][22] < 0 ? 1 : 0;
                            GameCanvas.moved = true;
                            GameCanvas.moving = false;
                            GameCanvas.isSolidTile(110);

                            if (!GameData.menuActive && blocked != 0) {
                                int x = GameCanvas.unitPositions[0];
                                int y = GameCanvas.unitPositions[1];
                                int startX = x;
                                int startY = y;
                                boolean horizontal = false;
                                int cellW = GameCanvas.cellWidth;
                                boolean changed = false;

                                boolean keyUp = GameCanvas.isSolidTile(15);
                                boolean keyDown = GameCanvas.isSolidTile(20);
                                boolean keyLeft = GameCanvas.isSolidTile(25);
                                boolean keyRight = GameCanvas.isSolidTile(30);


                                boolean blockedLeft = false;
                                boolean blockedRight = false;
                                boolean blockedUp = false;
                                boolean blockedDown = false;

                                int cellX = GameCanvas.unitPositions[0] / GameCanvas.cellWidth;
                                int cellY = GameCanvas.unitPositions[1] / GameCanvas.cellHeight;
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
                                if (GameCanvas.isSolidTile(36)) {
                                    if (blockedLeft) {
                                        keyUp = true;
                                    } else if (blockedUp) {
                                        keyLeft = true;
                                    } else {
                                        x -= cellW;
                                        y -= cellW;
                                        changed = true;
                                        GameCanvas.moved = false;
                                        GameCanvas.unitPositions[9] = -11;
                                        GameCanvas.unitPositions[10] = -11;
                                        GameCanvas.moving = true;
                                    }
                                }
                                if (GameCanvas.isSolidTile(39)) {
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
                                if (GameCanvas.isSolidTile(38)) {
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
                                if (GameCanvas.isSolidTile(37)) {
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
                                if (!GameCanvas.moved && (GameCanvas.unitPositions[23]) / 2 == 0) {
                                    GameCanvas.unitPositions[23] = 3;
                                }

                                if (changed) {
                                    if (x > GameCanvas.clipLeft) {
                                        x = GameCanvas.clipLeft - 1;
                                    }
                                    if (y > GameCanvas.clipTop) {
                                        y = GameCanvas.clipTop - 1;
                                    }
                                    int tileX = x / GameCanvas.cellWidth;
                                    int tileY = y / GameCanvas.cellHeight;

                                    int rowBase = tileY * GameCanvas.mapWidth;
                                    if (GameCanvas.findEdgeIndex(tileX, tileY) >= 0) {
                                        if (horizontal) {
                                            x = tileX * GameCanvas.cellWidth + cellHalfW;
                                            y = tileY * GameCanvas.cellHeight + cellHalfW;
                                        } else {
                                            x = tileX * GameCanvas.cellWidth + cellHalfW;
                                            y = (tileY + 1) * GameCanvas.cellHeight - (cellHalfW >> 1);
                                        }
                                    } else {

                                        int flags = GameCanvas.unitPositions[25] <= 0 ? 1 : 0;
                                        // Target cell is blocked: slide to the nearest open neighbour
                                        if (GameCanvas.terrain[rowBase + tileX] < 0) {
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

                                    GameCanvas.unitPositions[6] = x + offsetX + 0;
                                    GameCanvas.unitPositions[7] = y + offsetY + 0;
                                }

                                if (GameCanvas.isSolidTile(35)) {
                                    GameData.menuActive = true;
                                    GameData.showMenu(6);
                                    GameData.menuStack.removeAllElements();
                                }
                            }
                            break;
                        case 14:
                            boolean nextKey = GameCanvas.isSolidTile(100);
                            boolean prevKey = GameCanvas.isSolidTile(105);
                            boolean slotKey0 = GameCanvas.isSolidTile(90);
                            boolean slotKey1 = GameCanvas.isSolidTile(95);

                            boolean confirm = (GameCanvas.isSolidTile(35) || GameCanvas.isSolidTile(45));

                            if (GameCanvas.isSolidTile(50)) {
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
                            if (GameCanvas.isSolidTile(15)) {
                                GameCanvas.counters[29] -= -8;
                            }
                            if (GameCanvas.isSolidTile(20)) {
                                GameCanvas.counters[29] -= 8;
                            }
                            if (System.currentTimeMillis() > GameCanvas.messageExpiry
                                    && (GameCanvas.isSolidTile(50) || GameCanvas.isSolidTile(35))) {
                                GameCanvas.dialogLines.removeElementAt(0);
                                GameCanvas.setSpriteScroll(9, 0, -1);
                                if (GameCanvas.dialogLines.size() == 0) {
                                    GameCanvas.screenState = 12;
                                    GameData.menuActive = GameCanvas.dialogOpen;
                                    GameCanvas.stateChanged = true;
                                }
                                GameCanvas.drawPending = true;

                                GameCanvas.clearTileStates();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        GameCanvas.updateTileStates();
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

    public static void pauseGame() {

        if (GameCanvas.screenState != 2 && GameCanvas.screenState != 1) {
            GameCanvas.inLoading = true;
        }
        if (GameData.isStateSet(0)) {
            GameData.pauseMenu();
        } else {
            GameData.pauseAll();
        }
    }

    public void run() {
        while (GameCanvas.running) {

            GameCanvas.handleInput();
            if (!GameCanvas.inLoading) {

                if (GameData.menuActive) {
                    GameData.updateMenu();
                }
                GameCanvas.updateFrame();
            }


            if (GameData.pendingUpdate) {
                GameData.runPendingUpdate();
            }

            // A long gap between ticks means the app was suspended
            if (GameCanvas.lastInputTime > 0 && !GameCanvas.inLoading) {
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

        for (int idx = 0; idx < resourceCount; idx++) {
            int slot = GameCanvas.indexOfTile(GameCanvas.resourceTable[idx][0]);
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

}
