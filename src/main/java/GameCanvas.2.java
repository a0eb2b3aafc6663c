import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	
	static boolean running = true;
	
	static int screenWidth = 0;
	static int screenHeight = 0;
	
	static Font[] fonts;
	
	static long lastTickTime = 0L;
	
	static int resourceCount = GameCanvas.tileGroups.length;
	static byte[] buffer = new byte[GameCanvas.resourceCount];
	static byte[] cellKind = new byte[20];
	static byte[] cellMark = new byte[20];
	
	static short[] rowData = new short[90];
	static short[] counters = new short[45];
	static short[] spriteState = new short[15];
	
	static String[] textBuffer = new String[1];
	
	static int entityCount = 0;
	static int currentTrack = 0;
	
	static byte[] terrain = new byte[0];
	static short[][] tileImages = (short[][])null;
	
	static int[] entryData = null;
	static byte[] cellData = new byte[0];
	static byte cellCount = -1;
	static byte[][][] groupPaths;
	static byte[] cells = null;
	
	static int[] actionTable = null;
	
	static int[] targetValues = null;
	
	static int mapWidth = -1;
	static int mapHeight = -1;
	static int viewTileX = -1;
	static int viewTileY = -1;
	static int clipLeft = -1;
	static int clipTop = -1;
	static int scrollX2 = -1;
	static int scrollY2 = -1;
	static int halfScrollX = -1;
	static int halfScrollY = -1;
	static int cellWidth = 384;
	static int cellHeight = 384;
	static int cellHalfW = GameCanvas.cellWidth >> 1;
	static int cellHalfH = GameCanvas.cellHeight >> 1;
	static boolean built = false;
	static byte entryCount = -1;
	static long[] groupMasks = null;
	static int bottomBarHeight = 0;
	
	static int clipY = 0;
	
	static int viewWidth = 0;
	
	static int viewHeight = 0;
	static int[][] unitStats = new int[30][30];
	static int slotCount = 5;
	public static int[] activeUnitState = new int[9];
	
	static void updateTileStates() {
		for(int i = 0; i < resourceCount; ++i) {
			byte[] data = tileGroups[i];
			int v = indexOfTile((int)data[0]);
			int len = data.length;
			boolean hasGuardian = false;
			boolean hasArmy = false;
			
			for(int e = 2; e < len; ++e) {
				byte entry = data[e];
				
				if(cellKind[entry] == 20) {
					hasGuardian = true;
				} else if(cellKind[entry] == 30) {
					hasArmy = true;
				}
			}
			
			if(hasGuardian) {
				buffer[v] = 5;
			} else if(hasArmy) {
				buffer[v] = 10;
			} else {
				buffer[v] = 0;
			}
		}
		
		for(int j = 0; j < 20; ++j) {
			if(cellKind[j] == 20) {
				cellKind[j] = 30;
			}
			
			if(cellMark[j] == 10 || cellMark[j] == 40) {
				cellKind[j] = 10;
				cellMark[j] = 0;
			}
		}
	}
	
	static int indexOfTile(int id) {
		int index = -1;
		
		for(int i = resourceCount - 1; i >= 0; --i) {
			if(id == (int)tileGroups[i][0]) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	static boolean isSolidTile(int id) {
		boolean solid = false;
		int v = indexOfTile(id);
		
		if(v >= 0) {
			solid = (buffer[v] == 5);
			
			if(!solid) {
				byte[] data = tileGroups[v];
				boolean hasGuardian = (buffer[v] == 10);
				
				if(hasGuardian) {
					solid = (data[1] == 15);
				}
			}
		}
		
		return solid;
	}
	
	static int getTileState(int id) {
		int v = indexOfTile(id);
		return (int)buffer[v];
	}
	
	static void clearTileStates() {
		int len = buffer.length;
		
		for(int i = 0; i < len; ++i) {
			buffer[i] = 0;
		}
	}
	
	public static void drawClippedText(String str, int x, int y, int i, Graphics g) {
		y = y + 0;
		g.setClip((int)rowData[i * 6 + 0], (int)rowData[i * 6 + 1], (int)rowData[i * 6 + 2], (int)rowData[i * 6 + 3]);
		g.drawString(str, x, y, 20);
	}
	
	public static void drawTextWithClipPadding(String str, int x, int y, int i, Graphics g) {
		g.clipRect((int)rowData[i * 6 + 0] - 1, (int)rowData[i * 6 + 1] - 1, (int)rowData[i * 6 + 2] + 2, (int)rowData[i * 6 + 3] + 2);
		drawText(str, x, y, g);
	}
	
	public static void drawText(String str, int x, int y, Graphics g) {
		int c = g.getColor();
		y = y + 0;
		g.setColor(c);
		g.drawString(str, x, y, 20);
	}
	
	public static void setSpriteVisible(int i, boolean visible) {
		if(visible) {
			rowData[i * 6 + 5] = (short)1;
		} else {
			rowData[i * 6 + 5] = (short)0;
		}
	}
	
	public static void setSpriteBounds(int i, int x, int y, int w, int h, int flags) {
		rowData[i * 6 + 0] = (short)x;
		rowData[i * 6 + 1] = (short)y;
		rowData[i * 6 + 2] = (short)w;
		rowData[i * 6 + 3] = (short)h;
		rowData[i * 6 + 4] = (short)flags;
		setSpriteVisible(i, true);
	}
	
	public static void setSpriteScroll(int i, int a, int b) {
		counters[i * 3 + 0] = (short)a;
		counters[i * 3 + 1] = (short)b;
		counters[i * 3 + 2] = (short)0;
	}
	
	public static void drawTextBox(String str, int gi, Font font, Graphics g) {
		if(rowData[gi * 6 + 5] == 1) {
			String[] s;
			if((rowData[gi * 6 + 4] & 0x20) == 32) {
				s = Utils.wrapText(str, font, (int)rowData[gi * 6 + 2], 0);
			} else {
				s = textBuffer;
				s[0] = str;
			}
			
			drawTextLines(s, gi, font, g);
		}
	}
	
	public static void drawTextLines(String[] s, int i, Font font, Graphics g) {
		if(rowData[i * 6 + 5] == 1) {
			short flags = rowData[i * 6 + 4];
			int x = (int)rowData[i * 6 + 0];
			int y = (int)rowData[i * 6 + 1];
			int w = (int)rowData[i * 6 + 2];
			int h = (int)rowData[i * 6 + 3];
			int fontHeight = font.getHeight();
			
			if((flags & 8) == 8) {
				y += (h - fontHeight) / 2;
			}
			
			int ss = s.length;
			int totalHeight = ss * fontHeight;
			int firstWidth = font.stringWidth(s[0]);
			boolean left = (flags & 1) == 1;
			boolean right = (flags & 2) == 2;
			boolean center = (flags & 4) == 4;
			boolean manualWrap = (flags & 16) == 16;
			boolean noScroll = (flags & 64) == 64;
			boolean clipPad = (flags & 128) == 128;
			int lx = 0;
			boolean scrolling = (((int)counters[i * 3 + 0]) != 0);
			int textWidth = 0;
			int ox = (int)counters[i * 3 + 0];
			short oxx = counters[i * 3 + 1];
			boolean inset = false;
			int offset = -1;
			
			if(!noScroll) {
				if(manualWrap) {
					int varInset = (firstWidth - w) + 20;
					int off = (int)counters[i * 3 + 2];
					
					if(off < 0) {
						off = -off;
					}
					
					if(firstWidth > w) {
						inset = true;
						
						// wrap the marquee once it has scrolled past the text
						if(off >= varInset) {
							offset = firstWidth + 20;
						}
					} else if(oxx == 0) {
						counters[i * 3 + 2] = (short)0;
					}
					
					if(totalHeight > h) {
						inset = true;
						
						if(totalHeight <= off) {
							counters[i * 3 + 2] = (short)h;
						}
					} else if(ox == 0) {
						counters[i * 3 + 2] = (short)0;
					}
				}
			} else if(manualWrap) {
				if(firstWidth > w) {
					inset = true;
				} else if(oxx == 0) {
					counters[i * 3 + 2] = (short)0;
				}
				
				if(totalHeight > h) {
					inset = true;
				} else if(ox == 0) {
					counters[i * 3 + 2] = (short)0;
				}
			}
			
			// clamp manual scrolling and record which edge was hit
			if(noScroll && inset) {
				short off = counters[i * 3 + 2];
				int varInset = h - totalHeight;
				
				spriteState[i * 1 + 0] = 0;
				
				if(off < varInset) {
					counters[i * 3 + 2] = (short)varInset;
					spriteState[i * 1 + 0] = 1;
				}
				
				if(off > 0) {
					counters[i * 3 + 2] = (short)0;
					spriteState[i * 1 + 0] = 2;
				}
			}
			
			drawFontIfChanged(g, font);
			
			for(int ii = 0; ii < s.length; ++ii) {
				int stringWidth = font.stringWidth(s[ii]);
				
				if(stringWidth > textWidth) {
					textWidth = stringWidth;
				}
				
				if(left) {
					lx = x;
				} else if(right) {
					lx = x + (w - stringWidth);
				} else if(center) {
					lx = x + ((w - stringWidth) >> 1);
					
					if(lx < (int)rowData[i * 6 + 0]) {
						lx = (int)rowData[i * 6 + 0];
					}
				}
				
				int newY = y;
				
				if(scrolling) {
					ox = (int)counters[i * 3 + 0];
					
					if(ox != 0) {
						lx += counters[i * 3 + 2];
						
						if(stringWidth > w) {
							if(((lx + offset) <= (int)rowData[i * 6 + 0]) && (offset != -1)) {
								int diff = (int)rowData[i * 6 + 0] - (lx + offset);
								counters[i * 3 + 2] = (short)(ox - diff);
							}
						}
					}
				} else {
					newY += counters[i * 3 + 2];
				}
				
				if(clipPad) {
					drawTextWithClipPadding(s[ii], lx, newY + (ii * fontHeight), i, g);
				} else {
					drawClippedText(s[ii], lx, newY + (ii * fontHeight), i, g);
				}
				
				if(offset > 0) {
					if(clipPad) {
						drawTextWithClipPadding(s[ii], lx + offset, newY + (ii * fontHeight), i, g);
					} else {
						drawClippedText(s[ii], lx + offset, newY + (ii * fontHeight), i, g);
					}
				}
			}
			
			if(inset) {
				font.stringWidth(s[0]);
				
				if(!noScroll) {
					if(ox != 0) {
						counters[i * 3 + 2] += ox;
					} else {
						counters[i * 3 + 2] += oxx;
					}
				}
			}
		}
	}
	
	public static void updateViewport() {
		clipY = (0);
		viewWidth = (screenWidth - 0);
		viewHeight = ((screenHeight - bottomBarHeight) - 0);
		viewTileX = (viewWidth / 24) + 1;
		viewTileY = (viewHeight / 24) + 1;
		
		if(viewWidth > (viewTileX * 24)) {
			viewTileX++;
		}
		
		if(viewHeight > (viewTileY * 24)) {
			viewTileY++;
		}
		
		viewTileY += 2;
		clipLeft = (mapWidth * 384); 
		clipTop = (mapHeight * 384);
		scrollX2 = (viewWidth << 4);
		scrollY2 = (viewHeight << 4);
		halfScrollX = (scrollX2 >> 1);
		halfScrollY = (scrollY2 >> 1);
		int i = 0;

		targetValues = new int[entityCount];
		
		// each entity occupies 10 ints in actionTable
		for(int ii = 0; ii < entityCount; ++ii) {
			int ux = actionTable[i + 1];
			int uy = actionTable[i + 2];
			int utx = actionTable[i + 3];
			int uty = actionTable[i + 4];
			int dx = ((ux * cellWidth) + (((utx * cellWidth) / 64))) + cellHalfW;
			int dy = (((uy + 1) * cellHeight) + (((uty * cellHeight) / 64)));
			
			actionTable[i + 5] = dx;
			actionTable[i + 6] = dy;
			
			int cellIndex = (int)(actionTable[i + 0]) * 5;
			byte unitWidth = (byte)cells[cellIndex + 1];
			byte unitHeight = (byte)cells[cellIndex + 2];
			int cx = ux + unitWidth;
			int cy = uy + unitHeight;
			int md = (cx * cellWidth) + cellHalfW;
			int em = (cy * cellHeight) + cellHalfH;
			
			actionTable[i + 7] = md;
			actionTable[i + 8] = em;
			actionTable[i + 9] = 0;
			i += 10;
			targetValues[ii] = resolveIndex((int)terrain[(cy * mapWidth) + cx]);
		}
		
		groupMasks = new long[entryCount];
		
		// bit d of a group's mask is set when link d touches that group
		for(int j = 0 ; j < entryCount; ++j) {
			long u = 0L;
			int w = 0;
			
			for(int d = 0; d < cellCount; ++d) {
				byte a = cellData[w + 0];
				byte b = cellData[w + 1];
				
				if((a == j) || (b == j)) {
					u |= 1L << d;
				}
				
				w += 6;
			}
			
			groupMasks[j] = u;
		}
		
		groupPaths = new byte[entryCount][][];
		
		for(int j = 0; j < entryCount; ++j) {
			long gm = groupMasks[j];
			int gc = Utils.countBits(gm);
			groupPaths[j] = new byte[gc][];
			
			for(int m = 0, d = 0; m < cellCount; ++m) {
				if((((gm >> m) & 0x1L) == 1)) {
					byte[] path = buildGroupPath(j, m);
					groupPaths[j][d] = path;
					d++;
					
					for(int g = 1; g < path.length; ++g) {

					}
				}
			}
		}
		
		if(entryData == null) {
			entryData = new int[entryCount * 6];
		}
		
		int stride = 0;
		
		// centre of each group's tiles on the map
		for(int j = 0; j < entryCount; ++j) {
			int x = 0;
			int y = 0;
			int c = 0;
			int w = 0;
			
			for(int d = 0; d < mapHeight; ++d) {
				for(int m = 0; m < mapWidth; ++m) {
					byte val = (byte)resolveIndex((int)terrain[w]);
					w++;
					
					if(j == val) {
						x += m;
						y += d;
						c++;
					}
				}
			}
			
			if(c != 0) {
				x = x / c;
				y = y / c;
				
				if(j == 5) {
					x = 32;
					y = 24;
				}
				
				if(j == 28) {
					x = 40;
					y = 37;
				}
				
				entryData[stride + 0] = (byte)x;
				entryData[stride + 1] = (byte)y;
			} else {
				entryData[stride + 0] = -1;
				entryData[stride + 1] = -1;
			}
			
			stride += 6;
		}
		
		built = true;
	}
	
	// collects every group reachable from group x when starting through link y
	public static byte[] buildGroupPath(int x, int y) {
		int a, b;
		long g = 0;
		boolean start = true;
		long gm = 0; 
		long oo = 0; 
		int j = x;
		
		do {
			if(start) {
				oo |= 1L << y;
				start = false;
			} else {
				oo = groupMasks[j];
			}
			
			g |= 1L << j;
			
			for(int m = 0; m < cellCount; ++m) {
				if((((oo >> m) & 1) == 1)) {
					int w = m * 6;
					a = cellData[w + 0];
					b = cellData[w + 1];
					
					if(!(((g >> (long)a) & 1L) == 1) && !(((gm >> (long)a) & 1L) == 1)) {
						gm |= 1L << a;
					}
					
					if(!(((g >> (long)b) & 1L) == 1) && !(((gm >> (long)b) & 1L) == 1)) {
						gm |= 1L << b;
					}
				}
			}
			
			j = -1;
			
			for(int m = 0; m < entryCount; ++m) {
				if((((gm >> m) & 1) == 1) && !(((g >> m) & 1) == 1)) {
					j = m;
					break;
				}
			}
		} while(j >= 0);
		
		byte[] out = new byte[Utils.countBits(gm) + 1];
		out[0] = (byte)y;
		
		for(int i = 1, m = 0; m < entryCount; ++m) {
			if((((gm >> m) & 1) == 1)) {
				out[i] = (byte)m;
				++i;
			}
		}
		
		return out;
	}
	
	public static int findEdgeIndex(int x, int y) {
		int j = (cellCount - 1) * 6;
		int a, b;
		int index = -1;
		
		while(j >= 0) {
			a = (int)cellData[j + 2];
			b = (int)cellData[j + 3];
			
			if(((x == a) && (y == b))) {
				index = j / 6;
				break;
			}
			
			j -= 6;
		}
		
		return index;
	}
	
	public static final boolean isPassable(int id) {
		if(id < 0) {
			return false;
		}
		
		if(tileImages[id][1] <= 2) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isBlocking(int id) {
		if(id < 0) {
			return false;
		}
		
		if(tileImages[id][1] > 2) {
			return true;
		}
		
		return false;
	}
	
	public static int getMoveCost(int id) {
		if(id >= 64) {
			return currentTrack;
		}
		
		int t = resolveGroup(resolveIndex(id));
		
		for(int i = 0; i < slotCount; ++i) {
			if((resolveIndex(unitStats[i][17]) == t) && unitStats[i][14] == 2) {
				return 6;
			}
		}
		
		if(activeUnitState[4] > -1) {
			return 6;
		}
		
		switch(t) {
			case 0:
			case 1:
			case 4:
			case 6:
				return 2;
			case 2:
			case 5:
			case 7:
				return 4;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				return 5;
		}
		
		return 2;
	}
	
	public static int resolveGroup(int terrainId) {
		int table = terrainId;
		int groupId = entryData[table * 6 + 3];
		
		if(groupId >= 0) {
			table = groupId;
		}
		
		return table;
	}
	
	public static int resolveIndex(int terrainId) {
		int table = -1;
		int max = entryData.length / 6;
		
		if((terrainId >= 0) && (terrainId < max)) {
			int i = terrainId * 6;
			table = terrainId;
			
			if(entryData[i + 5] == 2) {
				table = entryData[i + 3];
			}
		}
		
		return table;
	}
	
	public static void stampEntityTiles(int i) {
		int u = (int)actionTable[i + 0];
		int type = cells[u * 5 + 4];
		int activity = 0;
		
		if(type < 0) {
			type = type * -1;
			activity = 0;
		} else {
			activity = 1;
		}
		
		int a = 0, b = 0, c = 0;
		int x = actionTable[i + 1];
		int y = actionTable[i + 2];
		
		// footprints holds rows of {type, width, height, x offset}
		for(int ii = 0; ii < footprints.length; ii += 4) {
			if(footprints[ii + 0] == type) {
				a = footprints[ii + 1];
				b = footprints[ii + 2];
				c = footprints[ii + 3];
				break;
			}
		}
		
		if((activity >= 0) && (a > 0) && (b > 0)) {
			for(int j = y; j > y - b; --j) {
				for(int m = x + c; m < x + c + a; ++m) {
					if((int)terrain[(j * mapWidth) + m] < 0) {
						if((type == 42) && (((m == 24) && (j == 11)) || ((m == 25) && (j == 11)) || ((m == 26) && (j == 11)))) {
							terrain[(j * mapWidth) + m] = (byte)55;
						} else {
							terrain[(j * mapWidth) + m] = (byte)64;
						}
					}
				}
			}
		}
		
		if(activity == 1) {
			byte id = cells[u * 5 + 0];
			a = 0;
			b = 0;
			c = 0;
			
			for(int ii = 0; ii < footprints.length; ii += 4) {
				if(footprints[ii + 0] == (int)id) {
					a = footprints[ii + 1];
					b = footprints[ii + 2];
					c = footprints[ii + 3];
					break;
				}
			}
			
			if((a > 0) && (b > 0)) {
				for(int j = y; j > y - b; --j) {
					for(int m = x + c; m < x + c + a; ++m) {
						terrain[(j * mapWidth) + m] = (byte)-1;
					}
				}
			}
		}
	}
	
}
