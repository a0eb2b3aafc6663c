import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

	static boolean enabled = true;

	static int screenWidth = 0;
	static int screenHeight = 0;
	static int[] colors;

	static Font[] fonts;

	static long lastTickTime = 0L;

	static int screenState = -1;

	static short[] rowData = new short[90];

	static short[] rowScroll = new short[45];

	static int entityCount = 0;
	static int currentIndex = 0;
	static int lastSelected = -1;

	static int mode = 0;
	static int drawFlags = 0;

	static Vector messages = new Vector(1, 1);

	static int commandTarget = 0;

	static long messageExpiry = 0L;

	static byte[] terrain = new byte[0];
	static int[] entryData = null;

	static byte[][] commandBuffers = (byte[][]) null;
	static int[][] entryLinks = (int[][]) null;

	static int mapWidth = -1;
	static int mapHeight = -1;
	static int cellWidth = 384;
	static int cellHeight = 384;
	static int cellHalfW = GameCanvas.cellWidth >> 1;
	static int cellHalfH = GameCanvas.cellHeight >> 1;

	static byte entryCount = -1;
	static long[] groupMasks = null;

	// per-unit stats: 30 units, 30 values each
	static int[][] unitStats = new int[30][30];
	// per-unit positions, 29 values per unit
	static int[] unitPositions;
	// per-unit paths as (x, y, extra) triples
	static int[][] entityPaths = new int[30][];

	static int unitCount = 5;
	static int blobCount = 0;

	// 6 values per unit
	static int[] inputState = null;

	static Vector eventQueue = new Vector(1, 1);
	static Vector pendingMessages = new Vector(1, 1);

	static boolean dialogOpen = false;
	static Vector dialogLines = new Vector(1, 1);
	static int dialogTop = 0;
	static int dialogHeight = 0;
	static int dialogWidth = 0;
	static int dialogLineHeight = 0;

	static int recordCount = 0;
	static int recordCountAlt = 0;

	static byte[][] entityFlags = new byte[30][10];
	static byte[][] extraSlots = new byte[30][3];

	static int barStart = findRecord(14, 0);
	static int barEnd = findRecord(14, 4);

	public static int[] activeUnitState = new int[9];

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

					for (int r = 0; r < unitCount; r++) {
						int otherOwner = unitStats[r][20];

						if (otherOwner == 0 || otherOwner == 2 || otherOwner == 6) {
							candidates++;

						}

					}

					int pick;

					if (candidates > 1) {
						pick = GameData.randomInt(candidates);

					} else {
						pick = 0;

					}

					int chosen = -1;
					int j = 0;

					for (int r = 0; r < unitCount; r++) {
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

					for (int r = 0; r < unitCount; r++) {
						if (unitStats[r][19] == chosen) {
							numForcesAttacking++;

						}

					}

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

				for (int r = 0; r < unitCount; r++) {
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

			if (GameData.randomInt(2) == 0) {
				waitChosen = true;

			} else if (GameData.randomInt(2) == 0) {
				idleChosen = true;

			} else if (GameData.randomInt(2) == 0) {
				roamChosen = true;

			} else {
				waitChosen = true;

			}

			int roll = GameData.randomInt(6);
			int currentEntry = unitStats[unit][17];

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
					int newEntryIndex = findLinkIndex(GameData.randomInt(maxEntries), currentEntry, btype);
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
				buildWaitScript(unit, 1000);

			} else if (idleChosen) {
				buildIdleScript(unit);

			} else if (roamChosen) {
				int oldEntry = unitStats[unit][17];
				int it2;

				do {
					it2 = resolveIndex(GameData.randomRange(0, entryCount - 1));

					long prereqFlags = groupMasks[it2];
					int offset = it2 * 6;

					if ((owner == 5 || owner == 6) && activeUnitState[4] > -1) {
						int teamNum = activeUnitState[0];
						int length = GameData.regionEntries[teamNum].length;

						it2 = GameData.regionEntries[teamNum][GameData.randomInt(length)];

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

	public static void chaseTarget(int attacking, int target) {
		int timeout = gameTime();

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

					if (dx == cellX && dy == cellY && aType != 7) {
						dstEntry = -1;

						continue;

					}

					if (aType == 7) {
						dstEntry = aEntry;

					}

				}

				int rdx = GameData.randomInt(cellHalfW >> 1);
				int rdy = GameData.randomInt(cellHalfH >> 1);
				int dstx = dx * cellWidth + cellHalfW + rdx;
				int dsty = dy * cellHeight + cellHalfH + rdy;

				if (dstEntry >= 0 && it2 < 100) {
					unitPositions[aOffset + 6] = dstx;
					unitPositions[aOffset + 7] = dsty;

				}

			}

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

				if (dx * dx + dy * dy < 30000) {
					if (((unitStats[oid][13] >> 1) & 1) == 1) {
						unitStats[oid][14] = 9;

						unitStats[oid][13] |= 0x200;

						unitStats[oid][18] = gameTime() + 300000;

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

						removeObject(oid);

						for (int i = 0; i < unitCount; i++) {
						}

						if (isStageActive(GameData.stageId)) {
							int old = GameCanvas.currentIndex;

							GameData.updateStage();

							for (int j = 0; j < GameData.stageTable.length; j++) {
								if (GameData.stageTable[j][1] == old) {
									GameData.stageIndex = j + 1;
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

	public static void showDialog(String msg) {
		dialogWidth = screenWidth;

		int maxTextWidth = dialogWidth - 16;
		String[] txts = GameData.wrapText(msg, GameCanvas.fonts[2], maxTextWidth, 0);

		dialogLines.addElement(txts);

		setSpriteScroll(9, 0, -1);

		setSpriteVisible(9, true);
		dialogOpen = GameData.inputEnabled;
		GameData.inputEnabled = false;
		screenState = 16;

		messageExpiry = System.currentTimeMillis() + 1000L;

	}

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

		short ts = rowScroll[29];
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
			int k0 = recordBytes[offset + 2];
			int k1 = recordBytes[offset + 3];

			if (p0 == k0 && p1 == k1) {
				ret++;

			}

			offset += 6;

		}

		return ret;

	}

	public static int findEntry(int p0, int p1, int which) {
		int i = 0;
		int offset = 0;

		for (int j = 0; j < recordCount; j++) {
			int k0 = recordBytes[offset + 2];
			int k1 = recordBytes[offset + 3];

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
			int k0 = recordBytes[offset + 0];
			int k1 = recordBytes[offset + 1];

			if (k0 == p0 && p1 == k1) {
				return i;

			}

			offset += 6;

		}

		return -1;

	}

	public static void initRecords() {
		recordCount = recordBytes.length / 6;
		recordCountAlt = recordBytesAlt.length / 4;

		for (int i = 0; i < unitCount; i++) {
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

	public static void fillTerrainSlots(int unit) {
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

	public static int findRecord(int p0, int p1) {
		for (int i = 0; i < recordCountAlt; i++) {
			int j = i << 2;

			int k0 = recordBytesAlt[j + 0];
			int k1 = recordBytesAlt[j + 1];

			if (p0 == k0 && k1 == p1) {
				return i;

			}

		}

		return -1;

	}

}
