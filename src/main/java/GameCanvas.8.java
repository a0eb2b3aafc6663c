import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
	static boolean running = true;
	static byte[] buffer = new byte[GameCanvas.bufferSize];
	static int entityCount = 0;
	static int currentTrack = 0;
	static byte[][] commandBuffers = null;
	static int[] actionTable = null;
	static int[] targetValues = null;
	static int[][] unitStats = new int[30][30];
	static int[] unitPositions;
	static int slotCount = 5;
	static int[] inputState = null;
	static int[] hp = null;
	static int[] branchFlags = null;
	static int[][] leftLinks = null;
	static int[][] reverseSlots = null;
	static int[] leftLinkCounts = null;
	static int[] reverseLinkedCount = null;
	static byte[] dirtyFlags = null;
	static Vector eventQueue = new Vector(1, 1);
	static Vector pendingMessages = new Vector(1, 1);
	static boolean dirty = false;

	public static void runScript(int unit, int scriptId) {
		try {
			byte[] script = commandBuffers[scriptId];
			int base = unit * 6;
			int pc = inputState[base + 2];
			int end = inputState[base + 3];
			int stop = 0;
			int yielded = 0;
			int changed = 0;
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
			if (changed != 0)
				resetUnit(unit, -1);
			int atEnd = pc >= end ? 1 : 0;
			while (stop == 0 && atEnd == 0) {
				switch (script[pc]&0xff) {
				case 127:
					pc++;
					break;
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
					int duration = script[pc] * 100;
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
					GameData.triggerEvent(27);
					break;
				}
				case 7: { // compare stat
					pc++;
					byte op = script[pc];
					pc++;
					byte arg = script[pc];
					int current = getUnitStat(unit, op);
					if (current < 0) {
						branchFlags[unit] = 14;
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
						assignAction(leftLinks[unit][k], value, 1, unit);
					break;
				}
				case 24:
					for (int k = 0; k < leftLinkCounts[unit]; k++) {
						int member = leftLinks[unit][k];
						if (member != unit)
							unitStats[member][19] = unit;
					}
					break;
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
					GameData.pendingList.removeAllElements();
					GameData.enterMode(38);
					break;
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
					GameData.configureSpawn((int) (script[pc] & 0xff));
					break;
				case 3: // set stat
				{
					pc++;
					byte op = script[pc];
					pc++;
					int value = script[pc] << 8;
					pc++;
					value |= script[pc];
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
				case 4: // add to stat
				{
					pc++;
					byte op = script[pc];
					pc++;
					int value = script[pc] << 8;
					pc++;
					value |= script[pc];
					switch (op) {
					case 0:
					case 3:
						if (value > 0)
							value = value << 2;
					}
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
				case 31: {
					pc++;
					int bit = script[pc] & 0xff;
					dirtyFlags[unit] |= 1 << bit;
					break;
				}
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
				case 2:
					if (unit == 0) {
						pc++;
						int hi = (script[pc] & 0xff) << 8;
						pc++;
						int debugType = (hi | script[pc] & 0xff) & 0xFFFF;
						showMessage(GameData.getMessageId(debugType));
					} else
						pc = pc + 2;
					break;
				case 5:// goto
				{
					pc++;
					int hi = (script[pc] & 0xff) << 8;
					pc++;
					int target = (hi | script[pc] & 0xff) & 0xFFFF;
					pc = target - 1;
				}
				}
				if (yielded == 0) {
					pc++;
					inputState[base + 2] = pc;
				}
				atEnd = pc >= end ? 1 : 0;
				stop = atEnd == 0 && yielded == 0 ? 0 : 1;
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
			resetUnit(unit, -1);
		}
	}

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

}
