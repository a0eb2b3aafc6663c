import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	static boolean running = true;

	static boolean inLoading = false;

	static Thread gameThread = null;

	static int screenWidth = 0;

	static int screenHeight = 0;

	static int[] colors;

	static Font[] fonts;

	static LoadProgress loader;

	static int state = -1;

	static byte[] buffer = new byte[GameCanvas.bufferSize];

	static boolean framed = false;

	static boolean drawPending = false;

	static int entityCount = 0;

	static int selectedIndex = -1;

	static int currentTrack = 0;

	static int textMargin = 0;

	static Vector messages = new Vector(1, 1);

	static int saveData = 0;

	static int chestData = 0;

	static boolean overlayVisible = false;

	static int shopData = 0;

	static byte[] backgroundLayer = new byte[0];

	static byte[] terrainLayer = new byte[0];

	static short[][] tileImages = null;

	static int[] areaData = null;

	static byte[] collisions = new byte[0];

	static byte[][] secondary = null;

	static int[][] areaPoints = null;

	static byte collisionCount = -1;

	static byte[] entityTypes = null;

	static int[] entities = null;

	static int mapWidth = -1;

	static int mapHeight = -1;

	static byte areaCount = -1;

	static Font font = null;

	static int panelHeight = 0;

	static int bottomBarHeight = 0;

	static int currentName = -1;

	static int panelY = -49;

	static int menuPanelY = -49;

	static int nameFade = 0;

	static int miny = 0;

	static int maxy = 0;

	static boolean nameChanged = false;

	static String areaTitle = "";

	static String message = "";

	static int clipY = 0;

	static int viewHeight = 0;

	static int[][] unitStats = new int[30][30];

	static int secondaryCount = 0;

	static int[] inputState = null;

	public static boolean loadLevel() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(GameData.instance.getClass().getResourceAsStream("very.evil"));

			// entity types, 5 bytes each
			dis.readShort();
			int vNumEntries = dis.readShort();
			entityTypes = new byte[vNumEntries * 5];
			byte overrideID;
			for (int i = 0; i < vNumEntries; i++) {
				dis.readShort();
				entityTypes[i * 5 + 0] = dis.readByte();
				overrideID = (byte) (entityTypes[i * 5 + 0] + 29);
				if (overrideID < 84
						&& (GameData.spriteData == null || GameData.spriteData[overrideID] == null || GameData.spriteData[overrideID][0] == null)) {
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
			byte[] collision = layers[2];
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

				if (type != 0) {
					stampEntityTiles(baseId);
				}

				if (x == 37 && y == 23) {
					saveData = i;
				}
				byte t = entityTypes[typeDataPos + 3];
				if (t == 12) {
					chestData = i;
				}
				if (t == 14) {
					shopData = i;
				}
			}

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
			secondary = new byte[secondaryCount + 30][];
			for (i = 0; i < secondaryCount; i++) {
				int length = dis.readShort();

				secondary[i] = new byte[length];
				dis.read(secondary[i], 0, length);
			}

			// areas: 6 ints each, plus a list of point pairs
			dis.readShort();
			int numAreas = dis.readShort();
			areaCount = (byte) numAreas;

			if (areaData == null) {
				areaData = new int[areaCount * 6];
				areaPoints = new int[areaCount][];
			}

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
		if (menuPanelY > miny) {
			maxy -= menuPanelY - miny;
			miny = menuPanelY;
		}
		int bottom = miny + maxy;
		int limit = screenHeight - bottomBarHeight;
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
			name = areaData[base + 2];
			type = areaData[base + 5];
		}
		if (cur < 64
				&& (currentName != name || nameChanged)) {
			setSpriteScroll(2, -1, 0);
			if (currentName != name) {
				nameFade = 255;
				int track = getMoveCost(cur);

				if (track != currentTrack) {
					GameData.stopTrack();
					currentTrack = track;
					GameData.playTrack(currentTrack);
				}
			}
			currentName = name;
			areaTitle = GameData.getString(name).toUpperCase();
			newDisplay = true;
			nameChanged = false;
		}
		if (!GameData.dialogActive) {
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
			GameData.drawImage(g, 1, cursorX, y + 3, 1, 0, 0);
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

		drawTextBox(GameData.getString(274), 1, font, g);

		g.setClip(0, 0, screenWidth, screenHeight);
		setSpriteBounds(4, 8, offset, screenWidth - 8 * 2,
				screenHeight - offset, 28);
		drawTextBox(GameData.getString(279) + ": "
				+ GameData.getString(161), 4,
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

		drawHeaderBar(g, true, 0, panelHeight, panelHeight);
		drawBottomBar(g, true, bottomBarHeight, false);

		int diff = nh - mh;
		g.setClip(0, 0, screenWidth, screenHeight);

		drawFrame(g, border * 2, panelHeight - 3, border, 9,
				colors[16], unitStats[0][2], 100, true);
		drawFrame(g, border * 3, panelHeight - 3, border, 9,
				colors[18], unitStats[0][0], 100, true);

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

		int textHeight = sb - panelHeight - GameData.imageSizes[12][1];
		int margin = textMargin;
		setSpriteBounds(11, margin, panelHeight + 0, screenWidth - (margin << 1), textHeight, 25);
		String prefix = GameData.getString(275) + " ";
		String rating;
		if (diff > 100) {
			rating = prefix + GameData.getString(278);
		} else if (diff > 24) {
			rating = prefix + GameData.getString(276);
		} else {
			rating = prefix + GameData.getString(277);
		}
		drawTextBox(rating, 11, fonts[2], g);

		int v = bottomBarHeight - fh >> 1;

		g.setClip(0, 0, screenWidth, screenHeight);
		setSpriteBounds(4, 11, screenHeight - bottomBarHeight, screenWidth - 11
				* 2, bottomBarHeight, 156);
		drawTextBox(GameData.getString(274) + " - "
				+ GameData.getString(279) + ": "
				+ GameData.getString(161), 4,
				font, g);
	}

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

			drawHeaderBar(g, true, 0, panelY, panelY);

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
		if (state != 12 && state != 14) {
			return;
		}
		paintDialog(g);
		// blinking cursor
		if ((GameData.dialogActive && (GameData.frameCount >> 1 & 1) == 1) || state == 14) {
			paintCursor(g);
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
}
