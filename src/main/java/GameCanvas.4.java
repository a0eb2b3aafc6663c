import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    static boolean running = true;

    static int screenWidth = 0;
    static int screenHeight = 0;

    static int[] colors; //This array has all the different colors in the game

    static Font[] fonts;

    static int screenState = -1;

    static byte[] buffer = new byte[resourceCount];
    static short[] rowData = new short[90];

    static boolean framed = false;
    static boolean altText = false;

    static int tileCount = 0;
    static byte[] hits = new byte[15];
    static int blinkPhase = -1;

    static int currentIndex = 0;
    static int mode = 0;
    static int currentTrack = 0;

    static int bubbleOffset = 0;
    static int bubbleRadius = 0;
    static int bubbleRadiusSq = 0;

    static int keyFlags = 0;
    static int spriteMarginY = 0;
    static int spriteMarginX = 0;
    static int[][] spriteSlots = new int[4][9];

    static int margin = 0;
    static int bottomOffset = 0;
    static Vector messages = new Vector(1, 1);
    static boolean dirty2 = false;
    static int lastIndex = -1;

    static int offsetX = 0;
    static int offsetY = 0;
    static byte[] layerBack = new byte[0];

    static short[][] tileImages = (short[][])null;

    static int mapWidth = -1;
    static int mapHeight = -1;
    static int viewTileX = -1;
    static int viewTileY = -1;
    static int clipLeft = -1;
    static int clipTop = -1;
    static int halfScrollX = -1;
    static int halfScrollY = -1;

    static int cellWidth = 384;
    static int cellHeight = 384;

    static boolean built = false;

    static Font font = null;

    static int panelHeight = 0;
    static int bottomBarHeight = 0;
    static int minPanelY = -49;
    static int activeSlot2 = 0;

    static Vector textItems = new Vector(1, 1);
    static String currentText = "";
    static String lastText = "";
    static Image iconImage = null;
    static Graphics iconGraphics = null;
    static Graphics barGraphics = null;

    static int drawOffsetX;
    static int drawOffsetY;
    static int tileStartX;
    static int tileStartY;
    static int tileEndX;
    static int tileEndY;
    static int pixelStartX;
    static int pixelStartY;
    static int pixelEndX;
    static int pixelEndY;

    static int viewWidth = 0;
    static int viewHeight = 0;

    static boolean rowInit = false;
    // One bit per tile type present in the visible area
    static int[] rowFlags = new int[4];

    static boolean drawReady = false;

    static int[][] unitStats = new int[30][30];
    static int slotCount = 5;

    static int frameCounter = 0;

    static int matchCount;

    static int menuIndex = 4;

    public static int[] activeUnitState = new int[9];

    static public void drawPanel(Graphics g, boolean flag1, int woopwoop, int height, int maxH) {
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
        GameData.drawSprite(g, 24, 0, 0, height + woopwoop, false, 0);
        GameData.drawSprite(g, 24, 3, screenWidth, height + woopwoop, false, 0);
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
            k = 16 + (8 + GameData.spriteData[28][3]);

            int f = GameData.spriteData[28][4];
            GameData.drawSprite(g, 28, 0, 8, screenHeight - (bottomBarHeight - f) / 2 , false, 0);
            GameData.drawSprite(g, 28, 1, screenWidth - 8, screenHeight - (bottomBarHeight - f) / 2 , false, 0);
        }

        setSpriteBounds(4, k, screenHeight - bottomBarHeight, screenWidth - (k << 1), bottomBarHeight, 156);
        if ((GameData.getCount(GameData.selectedIndex) > 1) || screenState == 14){

            int s = GameData.spriteData[26][25];
            int a = rowData[25];

            GameData.drawSprite(g, 27, 0, screenWidth >> 1, screenHeight - bottomBarHeight, false, 0);
            GameData.drawSprite(g, 27, 1, screenWidth >> 1, (screenHeight) - 1, false, 0);

        }

        if (GameData.messageLog.size()/2 > 4){
            g.setColor(16777215, 16777215, 16777215);
        } else {
            g.setColor((colors[29 + GameData.messageLog.size()/2] >> 16) & 0xFF, (colors[29 + GameData.messageLog.size()/2] >> 8) & 0xFF, (colors[29 + GameData.messageLog.size()/2] & 0xFF));
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (lastText != currentText) {
                setSpriteScroll(4, -1, 0);
        }

        drawTextBox(currentText, 4, fonts[1], g);
        lastText = currentText;

       if (GameData.messageLog.size()/2 > 0){
            g.setColor(colors[0]);
            String most_recent_sent_line = (String)textItems.elementAt(GameData.messageLog.size()/2 - 1);
            g.setClip(0, 0, screenWidth, screenHeight);
            setSpriteBounds(5, margin, screenHeight - bottomBarHeight - i - bottomOffset, screenWidth - (margin << 1), i, 148);
            drawTextBox(most_recent_sent_line, 5, fonts[1], g);
       }
    }

    static public void drawCounter(Graphics g) {
            int sixaxis = font.getHeight();
        boolean flag = (GameData.selectionActive && isGameKey(GameData.selectedIndex)) || screenState == 14;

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

            int level = GameData.intSqrt(unitStats[activeSlot2][4] / 10);
            int levelExp = level * level * 10 + 1; //Exp at the start of the current level
            int levelRate = (level + 1) * (level + 1) * 10 - levelExp; // Rate between next level and current one
            int currentLevelExp = unitStats[activeSlot2][4] - levelExp; // Exp gained in the current level

            int panelOffsetYblaItampofuckit = panelHeight - 3 - (panelHeight - minPanelY);
            drawFrame(g, 0, panelOffsetYblaItampofuckit, width, 9, colors[15], currentLevelExp, levelRate, true); // Draw EXP BAR
            drawFrame(g, width, panelOffsetYblaItampofuckit, width, 9, colors[16], unitStats[activeSlot2][1], 100, true);
            drawFrame(g, width * 2, panelOffsetYblaItampofuckit, width, 9, colors[17], unitStats[activeSlot2][0], 100, true);
            drawFrame(g, width * 3, panelOffsetYblaItampofuckit, width, 9, colors[18], unitStats[activeSlot2][2], 100, true);

            String levelStr = (new StringBuffer()).append("").append(level + 1).toString();

            int j = font.charsWidth(levelStr.toCharArray(), 0, levelStr.length());
            int k = minPanelY / 2 - (panelHeight - minPanelY);
            g.setFont(font);
            g.setColor(colors[29]);

            int l = (panelHeight - sixaxis) / 2 - (panelHeight - minPanelY);

            drawText(levelStr, 8 + GameData.spriteData[25][38], l, g);

            GameData.drawSprite(g, 25, 5, 8, k, false, 0);
            GameData.drawSprite(g, 25, 2, width + width / 2, k, false, 0);
            GameData.drawSprite(g, 25, 4, width * 2 + width / 2, k, false, 0);
            GameData.drawSprite(g, 25, 6, width * 3 + width / 2, k, false, 0);

        } else if (!GameData.selectionActive && activeUnitState[0] >= 0 && activeUnitState[4] > -1) {
            int pos = currentPosition();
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
                    spriteSlots[j][2] = GameData.randomBetween(-spriteMarginY, screenHeight + (spriteMarginY << 1));

                    if (spriteSlots[j][2] < 0 || spriteSlots[j][2] > screenHeight + spriteMarginY) {
                            spriteSlots[j][1] = GameData.randomBetween(screenWidth >> 1, screenWidth + spriteMarginX);
                    } else {
                            spriteSlots[j][1] = screenWidth + spriteMarginX;
                    }

                    spriteSlots[j][3] = -(spriteMarginX << 1);

                    if (spriteSlots[j][2] < screenHeight >> 1) {
                            spriteSlots[j][4] = GameData.randomBetween(screenHeight + spriteMarginY, screenHeight + (spriteMarginY << 1));
                    } else {
                            spriteSlots[j][4] = GameData.randomBetween(-(spriteMarginY << 1), spriteMarginY);
                    }

                    spriteSlots[j][5] = 2;
                    spriteSlots[j][6] = 0;

                    if (bubbleRadius == 0) {
                            bubbleRadius = GameData.spriteSizes[78][0] / 2;
                        bubbleRadiusSq = GameData.spriteSizes[78][0] * GameData.spriteSizes[78][0];
                    }

                    if (j == 0) {
                            spriteSlots[j][7] = 23;
                    } else {
                        if (bubbleOffset == 0) {
                                bubbleOffset = GameData.spriteData[13][4] / 2;
                        }
                        int k = GameData.randomBetween(1, slotCount);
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

                    for (int i1 = 0; i1 < spriteSlots.length; i1++) {
                        if (i1 != j && spriteSlots[i1][0] != 0) {
                            int j1 = (spriteSlots[i1][1] - spriteSlots[j][1]) * (spriteSlots[i1][1] - spriteSlots[j][1])
                                          + (spriteSlots[i1][2] - spriteSlots[j][2]) * (spriteSlots[i1][2] - spriteSlots[j][2]);
                            if (j1 <= bubbleRadiusSq) {
                                spriteSlots[j][0] = 0;
                            }
                        }
                    }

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
                            GameData.pivotX = 35;
                        GameData.pivotY = spriteSlots[slot][2] + j2 - 16;
                        GameData.drawSprite(g, 1, 20, spriteSlots[0][1] + 6, (spriteSlots[0][2] + j2) - 16, false, 0);
                        GameData.drawSprite(g, 1, 0, spriteSlots[0][1] + 6, (spriteSlots[0][2] + j2) - 16, false, 0);

                        GameData.drawSprite(g, 31, 0, spriteSlots[0][1] + 6, (spriteSlots[0][2] + j2) - 16, false, 0);
                            GameData.pivotX = 0;
                        GameData.pivotY = 0;
                    } else {
                            GameData.drawSprite(g, 78, -1, spriteSlots[slot][1], spriteSlots[slot][2] + j2, false, 0);

                            if (spriteSlots[slot][8] != 12) {
                                GameData.pivotX = bubbleOffset;
                            GameData.pivotY = spriteSlots[slot][2] + j2 - 16;
                        } else {
                                GameData.pivotX = 20;
                            GameData.pivotY = spriteSlots[slot][2] + j2 - 16;
                        }

                        GameData.drawSprite(g, spriteSlots[slot][8], 0, spriteSlots[slot][1] + 6, (spriteSlots[slot][2] + j2) - 16 + bubbleOffset, true, 0);

                        if (spriteSlots[slot][8] != 12) {
                            drawUnitSprites(g, spriteSlots[slot][1] + 6, (spriteSlots[slot][2] + j2) - 16 + bubbleOffset, spriteSlots[slot][7], 0);
                            drawAnimatedUnit(g, spriteSlots[slot][1] + 6, (spriteSlots[slot][2] + j2) - 16 + bubbleOffset, spriteSlots[slot][7], 0);
                            GameData.pivotX = 0;
                            GameData.pivotY = 0;
                            GameData.drawSprite(g, 31, 1, spriteSlots[slot][1] + 6, (spriteSlots[slot][2] + j2) - 16, false, 0);
                        } else {
                            GameData.pivotX = 0;
                            GameData.pivotY = 0;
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
                    if (spriteSlots[slot][2] < -spriteMarginY || spriteSlots[slot][2] > screenHeight + spriteMarginY || spriteSlots[slot][1] < -spriteMarginX || spriteSlots[slot][1] > screenWidth + spriteMarginX) {
                            spriteSlots[slot][0] = 0;
                    }
                }
            }
        }
    }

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

    static public void drawMap(Graphics g, int i, int j) {
            int k = i + 8 >> 4 << 4;
            int l = j + 8 >> 4 << 4;

        if (!built) {
            return;
        }
        if (!drawReady) {
            return;
        }
            drawOffsetX = k - halfScrollX;
            drawOffsetY = l - halfScrollY;
        if (drawOffsetX < 0) {
            k -= drawOffsetX;
                drawOffsetX = 0;
        }
        if (drawOffsetY < 0) {
            l -= drawOffsetY;
                drawOffsetY = 0;
        }
        int i1 = k + halfScrollX;
        int j1 = l + halfScrollY;
        int k1 = i1 - clipLeft;
        int l1 = j1 - clipTop;
        if (k1 > 0) {
                drawOffsetX -= k1;
        }
        if (l1 > 0) {
                drawOffsetY -= l1;
        }
            tileStartX = drawOffsetX / cellWidth;
            tileStartY = drawOffsetY / cellHeight;
            tileEndX = tileStartX + viewTileX;
            tileEndY = tileStartY + viewTileY;
            pixelStartX = (tileStartX * cellWidth - drawOffsetX + 8 >> 4);
            pixelStartY = (tileStartY * cellHeight - drawOffsetY + 8 >> 4);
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
                            drawEntityOverlay(g, l4);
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

            for (int j3 = 0; j3 < slotCount; j3++) {
                if (((i3 >> j3) & 1) != 1) {
                    drawEntity(g, j3, true);
                }
            }

    }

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
                            if (j2 == 3) {
                                if (GameData.random(100) < 5 || hits[tileCount] > 1) {
                                    GameData.effectFrames[10] = hits[tileCount];
                                    GameData.drawEffect(g, 10, l2 + 12, k3 + 12);
                                    if (frameCounter % 3 == 0) {
                                        GameData.nextEffectFrame(10);
                                        hits[tileCount] = GameData.effectFrames[10];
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

}
