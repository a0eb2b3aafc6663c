import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable { 
	static boolean running = true; 
	static int screenWidth = 0; 
	static int screenHeight = 0; 
	static int[] colors; 
	static Font[] fonts;
	static byte phase = 1;
	static byte state = 1;
	static byte[] hits = new byte[15];
	static int barHeight = 0; 
	static int[] stages = new int[2]; 
	static int[] ticks = new int[2]; 
	static int[] angles = new int[2];	 
	static int[] offsetX = new int[2]; 
	static int[] offsetY = new int[2]; 
	static int slot = 0; 
	static int entityCount = 0; 
	static int lastIndex = -1; 
	static int drawOffsetX = 0;
	static int drawOffsetY = 0;
	static byte[] cellData = new byte[0]; 
	static byte[][] commandBuffers = null;
	static int[][] entryLinks = null;
	static byte[] cells = null;
	static int[] actionTable = null;
	static byte entryCount = -1;
	static Image iconImage = null; 
	static int cameraX;
	static int cameraY;
	static int viewWidth = 0;
	static int viewHeight = 0;
	static int[][] unitStats = new int[30][30];
	static int[] unitPositions;
	static int slotCount = 5; 
	static int frameCounter = 0; 
	public static int[] spriteOffsets = {-29, -53, -8, -39, 17, -54, -7, -61};
	static int blobCount = 0; 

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
		if (GameData.spriteSets[43] != null && spriteId == 44 && actionTable[base + 9] == 1) {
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
				GameData.drawAnimation(gfx, 7, drawX, drawY);
				if (frameCounter % 4 == 0) {
					GameData.nextFrame(7);
				}
			}
			if (spriteId == 56) {
				int effectIndex;
				for (effectIndex = 0; effectIndex < 4; effectIndex++) {
					if (GameData.random(100) >= 50 && hits[effectIndex] <= 1) continue;
					GameData.animFrames[10] = hits[effectIndex];
					GameData.drawAnimation(gfx, 10, drawX + spriteOffsets[2 * effectIndex], drawY + spriteOffsets[2 * effectIndex + 1]);
					if (frameCounter % 3 == 0) {
						GameData.nextFrame(10);
						hits[effectIndex] = GameData.animFrames[10];
					}
					setClipArea(gfx, 0, 0, viewWidth, viewHeight);
				}
			}
			if (spriteId == 42) {
				if (GameData.animFrames[8] == 1 && frameCounter % 60 == 0) {
					GameData.drawAnimation(gfx, 8, drawX - 5, drawY - 13);
					GameData.nextFrame(8);
				} else if (GameData.animFrames[8] != 1) {
					GameData.drawAnimation(gfx, 8, drawX - 5, drawY - 13);
					GameData.nextFrame(8);
				}
				if (GameData.animFrames[9] == 1 && frameCounter % 60 == 30) {
					GameData.drawAnimation(gfx, 9, drawX + 18, drawY - 58);
					GameData.nextFrame(9);
				} else if (GameData.animFrames[9] != 1) {
					GameData.drawAnimation(gfx, 9, drawX + 18, drawY - 58);
					GameData.nextFrame(9);
				}
			}
			if (spriteId == 49) {
				if (ticks[slot] != 0 || (phase == 1 && actionTable[base + 9] == 1)) {
					if (stages[slot] == 0) {
						offsetX[slot] = 0;
						offsetY[slot] = -35;
						stages[slot]++;
					}
					if (GameData.animFrames[8 + slot] == 0 || GameData.animFrames[8 + slot] == 1) {
						GameData.drawSprite(gfx, 37, stages[slot] - 1, drawX + offsetX[slot], drawY + offsetY[slot], true, 0);
						offsetY[slot] -= 2;
						offsetX[slot] += GameData.sine(angles[slot]) / 200;
						angles[slot] += 60;
						if (angles[slot] >= 360) {
							angles[slot] = 0;
						}
						ticks[slot]++;
					}
					if (ticks[slot] == 15) {
						GameData.drawAnimation(gfx, 8 + slot, drawX + offsetX[slot], drawY + offsetY[slot]);
						GameData.nextFrame(8 + slot);
						if (GameData.animFrames[8 + slot] == 1) {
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
			if (spriteId >= 0 && spriteId < GameData.spriteSets.length && GameData.spriteSets[spriteId][0] != null) {
				return true;
			}
		} else if (type == 0) {
			return unitStats[index][14] != 9;
		}
		return false;
	}
	
	static int[] sortKeys;
	static int[] sortedTriples;
	static int matchCount;
	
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
						if (kind == 5) {
							drawOffsetX = blob;
						}
						if (kind == 6) {
							drawOffsetY = blob;
						}
					} else {
						kinds[blob] = 0;
					}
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
	
	public static int matchKind(int target, int kind) {
		int result = -1;
		if (kinds[target] == kind || kinds[target] == 4) {
			result = target;
		} else if (kind == 1 && kinds[target] == 3) {
			result = target;
		}
		return result;
	}
	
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
				if (inputState[base + 0] > priority) {
					return;
				}
				inputState[base + 0] = priority;
				inputState[base + 1] = execIndex;
				inputState[base + 2] = 0;
				inputState[base + 3] = len;
				inputState[base + 4] = -1;
				inputState[base + 5] = 0;
				unitStats[index][22] = index;
			} else {
				inputState[base + 0] = 0;
				inputState[base + 1] = -1;
				inputState[base + 2] = 0;
				inputState[base + 3] = 0;
				inputState[base + 4] = -1;
				inputState[base + 5] = 0;
				leftLinks[index] = new int[15];
				reverseSlots[index] = new int[15];
				commandBuffers[blobCount + 0 + index] = null;
			}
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
}
