/*
 * JUnit tests that move the player through the level by pressing keys on the Harness canvas and
 * ticking, then check positions, area titles, door crossings and pathfinding against the level
 * tables in GameCanvas. newGame enters screen state 12 with the menu closed, and untilFree runs
 * the tutorial script until unit 0 is no longer busy. walk and step turn the pixel positions in
 * unitPositions into cells using cellWidth and cellHeight. Each unit has a 29-entry block in
 * unitPositions: slots 0/1 hold the pixel position, 2/3 the cell, and 6/7 the movement goal.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class WorldTest {
    static void newGame() throws Exception {
        Harness.start();
        GameCanvas.clearButtons();
        GameData.menuActive = false;
        // Buttons and the menu flag are cleared first so earlier input cannot act on the play
        // state 12.
        GameCanvas.setScreenState(12);
    }

    // ticks until the tutorial script has let the player go, closing the tutorial dialogs with FIRE
    static void untilFree() throws Exception {
        // First waits up to 20 ticks for unit 0 to become busy, that is, for the tutorial script
        // to take control.
        for (int i = 0; i < 20 && !GameCanvas.isBusy(0); i++) {
            Harness.tick(1);
        }
        // Then loops up to 1000 times until play state 12 is reached, no menu is open and unit 0
        // is free; each dialog (state 16) is answered with key -5.
        for (int i = 0; i < 1000 && (GameCanvas.screenState != 12 || GameData.menuActive || GameCanvas.isBusy(0)); i++) {
            if (GameCanvas.screenState == 16) {
                Harness.press(-5);
            }
            Harness.tick(1);
            Thread.sleep(10);
        }
        assertFalse(GameCanvas.isBusy(0));
    }

    /**
     * Player's column and row: the pixel position divided by the cell size.
     */
    static int col() { return GameCanvas.unitPositions[0] / GameCanvas.cellWidth; }
    static int row() { return GameCanvas.unitPositions[1] / GameCanvas.cellHeight; }

    static String title() {
        // areaTitle is filled by paintStatus, so the status is painted into a throwaway image
        // before the field is read.
        GameCanvas.paintStatus(Image.createImage(176, 220).getGraphics());
        return GameCanvas.areaTitle;
    }

    // holds a key until the player stands in the cell (a value < 0: any column / row), closing dialogs on the way
    static void walk(int key, int c, int r) throws Exception {
        GameCanvas canvas = Harness.canvas;
        canvas.keyPressed(key);
        // Runs at most 400 ticks. A negative target skips that axis, so walk(-1, -1, top) only
        // waits for the row.
        for (int i = 0; i < 400 && ((c >= 0 && col() != c) || (r >= 0 && row() != r)); i++) {
            if (GameCanvas.screenState == 16) {
                // After a dialog is closed, the key is pressed again so the walk goes on.
                Harness.dismiss();
                canvas.keyPressed(key);
            }
            Harness.tick(1);
        }
        canvas.keyReleased(key);
        Harness.tick(2);
    }

    // where the key sends the player's goal, from the player's cell (a dialog on the way is closed and the key pressed again)
    static int[] step(int key) throws Exception {
        int[] goal;
        do {
            Harness.dismiss();
            int c = col(), r = row();
            Harness.canvas.keyPressed(key);
            Harness.tick(1);
            // handleInput is called directly after the tick, so goal slots 6/7 reflect this key.
            GameCanvas.handleInput();
            Harness.canvas.keyReleased(key);
            // The goal cell minus the start cell; for example, goal column 21 from column 20 with
            // the same row gives {1, 0}.
            goal = new int[] {GameCanvas.unitPositions[6] / GameCanvas.cellWidth - c, GameCanvas.unitPositions[7] / GameCanvas.cellHeight - r};
            Harness.tick(2);
        } while (GameCanvas.screenState == 16);
        return goal;
    }

    @Test
    public void newGamePlacesTheUnitsInTheirAreas() throws Exception {
        newGame();
        // Expected area per unit; unit 3 is skipped, so its -9 is never compared.
        int[] areas = {0, 5, 5, -9, 4, 4};
        for (int u = 0; u < 6; u++) {
            // Unit u's cell comes from slots u*29+3 (row) and u*29+2 (column); for unit 1, those
            // are indexes 32 and 31.
            int cell = GameCanvas.unitPositions[u * 29 + 3] * GameCanvas.mapWidth + GameCanvas.unitPositions[u * 29 + 2];
            if (u != 3) {
                assertEquals(areas[u], GameCanvas.resolveIndex(GameCanvas.terrain[cell]));
                // unitStats[u][17] holds the raw terrain value of the unit's cell, and
                // resolveIndex maps that value to the area.
                assertEquals(GameCanvas.terrain[cell], GameCanvas.unitStats[u][17]);
            }
        }
        assertEquals(9, GameCanvas.unitStats[3][14]);
        assertEquals(7, GameCanvas.unitStats[3][20]);
        assertEquals(0, GameCanvas.activeUnitState[0]);
        // Within 20 ticks the tutorial opens a dialog (state 16) while unit 0 is busy.
        for (int i = 0; i < 20 && GameCanvas.screenState != 16; i++) {
            Harness.tick(1);
        }
        assertTrue(GameCanvas.isBusy(0));
        assertEquals(16, GameCanvas.screenState);
    }

    @Test
    public void aPoolOfMoreThanFifteenWaterCellsIsDrawn() throws Exception {
        newGame();
        int c = col(), r = row();
        // Copies layerBack so the fill can be undone after painting.
        byte[] back = GameCanvas.layerBack.clone();
        // Writes 3 over a 5 by 5 block, 25 cells and so more than fifteen, from the player's row
        // downward and two columns to each side. The test then passes if painting does not throw.
        for (int y = r; y <= r + 4; y++) {
            for (int x = c - 2; x <= c + 2; x++) {
                GameCanvas.layerBack[y * GameCanvas.mapWidth + x] = 3;
            }
        }
        Harness.canvas.paint(Image.createImage(176, 220).getGraphics());
        // Restores layerBack so other tests see the original map.
        System.arraycopy(back, 0, GameCanvas.layerBack, 0, back.length);
    }

    static int area() { return GameCanvas.resolveIndex(GameCanvas.unitStats[0][17]); }

    /**
     * A cell counts as open when its terrain value is non-negative; door cells, which are
     * negative, count as closed.
     */
    static boolean open(int c, int r) { return GameCanvas.terrain[r * GameCanvas.mapWidth + c] >= 0; }

    @Test
    public void arrowKeysWalkThePlayerThroughDoorsButNotWalls() throws Exception {
        newGame();
        untilFree();
        int from = area(), top = row(), left = col();
        // The painted title is the upper-cased text named by slot 2 of the area's six-entry
        // entryData row.
        assertEquals(GameData.getText(GameCanvas.entryData[from * 6 + 2]).toUpperCase(), title());
        while (open(left, top - 1)) top--;
        while (open(left - 1, top)) left--;
        // top and left were moved to the area's top-left open corner; the player walks there, up
        // with -1 and then left with -3.
        walk(-1, -1, top);
        walk(-3, left, -1);
        assertEquals(top, row());
        // From the corner, up and left leave the goal on the current cell, -4 and 51 move it one
        // column right, and 57 moves it one cell diagonally down and right.
        assertArrayEquals(new int[] {0, 0}, step(-1));
        assertArrayEquals(new int[] {0, 0}, step(-3));
        assertArrayEquals(new int[] {1, 0}, step(-4));
        assertArrayEquals(new int[] {1, 0}, step(51));
        assertArrayEquals(new int[] {1, 1}, step(57));
        // After that step's ticks, the goal column slot reads -1.
        assertEquals(-1, GameCanvas.unitPositions[6]);
        // Searches the door records from the last one down and stops at the first that joins the
        // start area and whose row is not above top; && binds tighter than ||.
        int d = GameCanvas.cellCount - 1;
        while (GameCanvas.cellData[d * 6] != from && GameCanvas.cellData[d * 6 + 1] != from || GameCanvas.cellData[d * 6 + 3] < top) d--;
        int dx = GameCanvas.cellData[d * 6 + 2], dy = GameCanvas.cellData[d * 6 + 3];
        // The door's other area is the sum of both areas minus the start: areas 0 and 1 from area
        // 0 give 1.
        int to = GameCanvas.cellData[d * 6] + GameCanvas.cellData[d * 6 + 1] - from;
        // Walks right to the door's column, then down to the row just above it.
        walk(-4, dx, -1);
        walk(-2, -1, dy - 1);
        assertEquals(dx, col());
        // Down from there aims one row lower, onto the door cell.
        assertArrayEquals(new int[] {0, 1}, step(-2));
        // Walking two rows past the door puts the player in the other area, whose title then
        // shows.
        walk(-2, -1, dy + 2);
        assertEquals(to, area());
        assertEquals(GameData.getText(GameCanvas.entryData[to * 6 + 2]).toUpperCase(), title());
        assertFalse(title().equals(GameData.getText(GameCanvas.entryData[from * 6 + 2]).toUpperCase()));
    }

    @Test
    public void areasDoorsAndPathsFollowTheLevelTables() throws Exception {
        newGame();
        // resolveIndex keeps the area number 3 and -1 as they are, and gives -1 for 64.
        assertEquals(3, GameCanvas.resolveIndex(3));
        assertEquals(-1, GameCanvas.resolveIndex(-1));
        assertEquals(-1, GameCanvas.resolveIndex(64));
        // For (27, 5) it returns the door record joining areas 0 and 1; for (26, 5) it returns -1.
        int d = GameCanvas.findEdgeIndex(27, 5);
        assertEquals(0, GameCanvas.cellData[d * 6]);
        assertEquals(1, GameCanvas.cellData[d * 6 + 1]);
        assertEquals(-1, GameCanvas.findEdgeIndex(26, 5));
        // between areas: a route Porch -> the door -> Hall
        GameCanvas.unitPositions[2] = 20;
        GameCanvas.unitPositions[3] = 2;
        GameCanvas.setShape(0, null);
        // With 64 as the last argument no shape is stored; with 0 a route is built.
        GameCanvas.planRoute(0, 1, 64);
        assertNull(GameCanvas.getShape(0));
        GameCanvas.planRoute(0, 1, 0);
        int[] route = GameCanvas.getShape(0);
        // Route coordinates use 384 units per cell: 27*384+192 is the middle of column 27, and
        // 6*384-48 is just above row 6. The door's y therefore lies between the values at indexes
        // 1 and 7.
        assertEquals(27 * 384 + 192, route[3]);
        assertEquals(6 * 384 - 48, route[4]);
        assertTrue(route[1] < route[4] && route[7] > route[4]);
        // inside one area: A* in the 16x16 window
        GameCanvas.initPathArrays();
        // Marks the blocked cells for the window around (20, 2) to (25, 4), after initPathArrays
        // has prepared the arrays.
        GameCanvas.updateBlockedGrid(20, 2, 25, 4, 0);
        // Result 1 means found: path holds x, y pairs, 7 cells here, with the goal (25, 4) in
        // entries 12 and 13.
        assertEquals(1, GameCanvas.findPath((short) 20, (short) 2, (short) 25, (short) 4));
        assertEquals(7 * 2, GameCanvas.path.length);
        assertEquals(25, GameCanvas.path[12]);
        assertEquals(4, GameCanvas.path[13]);
        // When the start equals the goal the search succeeds and path is null.
        assertEquals(1, GameCanvas.findPath((short) 20, (short) 2, (short) 20, (short) 2));
        assertNull(GameCanvas.path);
        // Result 2 is returned for the targets (20, 0) and (20, 7).
        assertEquals(2, GameCanvas.findPath((short) 20, (short) 2, (short) 20, (short) 0));
        assertEquals(2, GameCanvas.findPath((short) 20, (short) 2, (short) 20, (short) 7));
    }
}
