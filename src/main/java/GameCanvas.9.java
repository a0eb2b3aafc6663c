import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Spiel-Canvas mit der Einheitenlogik.
 */
public class GameCanvas extends Canvas implements Runnable {

	// Schrift
	static Font[] fonts;
	static int    activeSlot      = -1;

	static int drawOffsetX = 0;
	static int drawOffsetY = 0;

	static byte[]   terrain        = new byte[0];
	static byte[][] commandBuffers = null;
	static int[][]  entryLinks     = null;
	static byte[]   cells          = null;
	static int[]    actionTable    = null;
	static int      mapWidth       = -1;
	static int      cellWidth      = 384;
	static int      cellHeight     = 384;
	static int      cellHalfH      = GameCanvas.cellHeight >> 1;
	static byte     entryCount     = -1;

	static String message    = "";

	static int[][] unitStats     = new int[30][30];
	static int[]   unitPositions;
	static int     slotCount     = 5;
	static int     blobCount     = 0;
	static int[]   inputState    = null;
	static int[]   hp            = null;
	static int[]   attack        = null;
	static int[]   defense       = null;
	static int[]   leftLinkCounts = null;
	static byte[]  kinds         = null;

	static Vector eventQueue      = new Vector(1, 1);
	static Vector pendingMessages = new Vector(1, 1);
	static int[][][] candidateCache   = null;

	static int[] resultPair = new int[2];

	static public int[] activeUnitState = new int[9];

	// ── Einheit zurücksetzen ────────────────────────────────────────────

	static public void resetUnit(int unitSlot, int entityCode) {
		int   actionSlot = unitStats[unitSlot][16];
		boolean releasePosition = actionSlot >= 0;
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
					unitStats[unitSlot][2] = Game.clamp(value, 0, 100);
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
					unitStats[unitSlot][0] = Game.clamp(value, 0, 100);
				}
				break;
			case 4:
				if (owner != 0) {
					unitStats[unitSlot][1] = Game.clamp(value, 0, 100);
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
					unitStats[unitSlot][0] = Game.clamp(value, 0, 100);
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
			message = Game.getText(71);
		}
	}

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

	static public void buildTileScript(int unitSlot, int tileCode) {
		int program = blobCount + 0 + unitSlot;
		byte[] c   = commandBuffers[program];
		if (c == null || c.length < 12) { c = new byte[12]; }
		int i = 0;
		byte f0 = (byte)((tileCode >> 8) & 0xFF);
		byte f1 = (byte)(tileCode & 0xFF);
		c[i++] = 1;   c[i++] = f0;  c[i++] = f1;
		c[i++] = 15;  c[i++] = 0;
		c[i++] = 0;   c[i++] = 15;
		c[i++] = 5;   c[i++] = 1;
		c[i++] = 23;  c[i++] = 33;
		int len = c.length;
		while (i < len) { c[i++] = 0; }
		commandBuffers[program] = c;
		setSlot(unitSlot, program);
	}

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
				if (isGameKey(Game.keyCode)) {
					Game.setState(5);
				}
				showDialog(new StringBuffer().append(Game.getText(unitStats[unit][12]))
						.append(":\n").append(Game.getText(354)).toString());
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
			col = col * cellWidth + Game.randomBetween(2, cellWidth - 4);
			row = row * cellHeight + Game.randomBetween(2, cellHeight - 4);
			unitPositions[u + 6] = col;
			unitPositions[u + 7] = row;
		}
	}

	// ── Einheiten-KI ────────────────────────────────────────────────────

	static public void updateUnitAi(int unit) {
		int     assigned = unitStats[unit][19];
		int     cond    = unitStats[unit][22];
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
				if (Game.random(3) == 0) {
					break;
				}
			}
			if (enemy >= 0) {
				unitStats[unit][19] = enemy;
			} else {
				int region = Game.random(16);
				if (activeUnitState[4] > -1) {
					int group = activeUnitState[0];
					int   len   = Game.regionGroups[group].length;
					region       = Game.regionGroups[group][Game.random(len)];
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
		if (readyTime <= now) {
			int nextCheck = now + Game.randomBetween(10000, 20000);
			unitStats[unit][0] = nextCheck;
		} else {
			return;
		}
		int   preloadTime = unitStats[unit][7];
		int    roll        = Game.random(100);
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
				int avg = unitStats[u][4] * (unitStats[u][0] + a >> 1) / 1000;
				if (avg < 50) {
					totalDamage += 50 + avg;
				} else {
					totalDamage += avg;
				}
			}
			unitStats[unit][2] = totalDamage;
			unitStats[unit][3] = now + 200;
			Game.playSound(10);
			unitStats[unit][5]--;
			if (unitStats[unit][5] <= 0) {
				unitStats[unit][13] |= 0x100;
			}
			unitStats[0][6] += unitStats[unit][2];
		} else if (sameGroup) {
			int    pend = 0;
			int[][] candidates = new int[entryCount][3];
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
			int idx    = Game.random(pend);
			int item = candidates[idx][1];
			int slot2 = candidates[idx][0];
			int p2      = resolveIndex(unitStats[assigned][17]);
			int g     = resolveIndex(unitStats[unit][17]);
			sameGroup = g == p2;
			if (sameGroup) {
				buildAttackScript(unit, assigned, item, slot2);
			}
		}
		int nextCheck = now + Game.randomBetween(10000, 20000);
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

	static public int[] findTarget(int x) {
		resultPair[0] = -1;
		resultPair[1] = -1;
		int target  = unitStats[x][20];
		int r2      = getUnitCategory(target);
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
		if ((unitStats[x][13] >> 10 & 1) == 1) {
			// Eintrag derselben Gruppe ab zufälligem Startpunkt suchen
			int group  = resolveGroup(resolveIndex(unitStats[x][17]));
			int found  = -1;
			int start  = Game.random(entryCount);
			int end    = start + entryCount;
			int count  = 0;
			for (int j = start; j < end; j++) {
				int g = j;
				if (g >= entryCount) {
					g -= entryCount;
				}
				if (group == resolveGroup(resolveIndex(g))) {
					count = countLinksOfKind(g, r2);
					if (count > 0) {
						found = g;
						break;
					}
				}
			}
			if (count > 0) {
				unitStats[x][13] &= ~0x400;
				int link = findLinkOfKind(Game.random(count), found, r2);
				int v    = entryLinks[found][link * 2 + 1];
				resultPair[0] = v;
				resultPair[1] = found;
				return resultPair;
			}
		} else {
			while (!validTarget) {
				int f0 = candidateCache[r2].length;
				int f2 = Game.random(f0);
				f0 = candidateCache[4].length;
				int f3 = Game.random(f0);
				vertex                     = candidateCache[r2][f2][1];
				slot                    = candidateCache[r2][f2][0];
				int kind = r2 == 2 ? 2 : 5;
				f0 = Game.random(kind);
				if (f0 < 1) {
					vertex = candidateCache[4][f3][1];
					slot = candidateCache[4][f3][0];
				}
				resultPair[1]   = resolveIndex(vertex);
				resultPair[0]    = slot;
				if (p >= 0) {
					int len   = Game.regionGroups[p].length;
					int group = resolveGroup(resolveIndex(vertex));
					for (int j = 0; j < len; j++) {
						if (group == Game.regionGroups[p][j]) {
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

	static public void checkArrival(int unit) {
		if (unitStats[3][14] == 9) {
			return;
		}
		if (Game.active) {
			Game.setState(5);
		}
		int assigned  = unitStats[unit][19];
		boolean     valid    = assigned >= 0 && assigned != unit;
		boolean     realPlayers = unitStats[3][12] != 0;
		if (valid && !realPlayers) {
			chaseTarget(unit, assigned);
			int x = unitPositions[0];
			int y = unitPositions[1];
			int target   = unitPositions[87];
			int y2    = unitPositions[88];
			int dx     = target - x;
			int dy     = y2 - y;
			int  radius2 = dx * dx + dy * dy;
			int  radius  = cellWidth * cellWidth;
			if (radius2 <= radius) {
				triggerEvent(17);
				return;
			}
		}
	}

}       // GameCanvas
