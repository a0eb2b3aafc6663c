/*
 * JUnit tests of the state Harness.start leaves behind. They cover loader progress, screen state
 * 11 with the sound question menu open, the loaded fonts and level tables, the door and script
 * tables, and the button counters that key presses drive through updateButtons.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startLoadsTheLevelAndOpensTheFirstMenu() throws Exception {
        Harness.start();
        assertTrue(GameCanvas.loader.progress > 100);
        assertEquals(11, GameCanvas.screenState);
        assertTrue(GameData.menuActive);
        assertNotNull(GameCanvas.fonts[1]);
        assertEquals(8, GameCanvas.entryCount);
        // commandBuffers holds blobCount script buffers plus 30 further slots.
        assertEquals(GameCanvas.blobCount + 30, GameCanvas.commandBuffers.length);
        // "Play with sound?" is asked in silence; "Sound on" starts the title track
        assertEquals(11, GameData.menuId);
        // A tick on the question menu plays nothing.
        Harness.tick(1);
        assertEquals(0, GameData.playing);
        // Key -203 answers the menu, after which menu 0 is shown and track 1 plays.
        Harness.press(-203);
        assertEquals(0, GameData.menuId);
        assertEquals(1, GameData.playing);
    }

    @Test
    public void levelTablesJoinAreasDoorsAndObjects() throws Exception {
        Harness.start();
        // Each of the 7 door records is six cellData entries: two different area indexes (the
        // second below entryCount), then the door's column and row, whose terrain value is
        // negative.
        assertEquals(7, GameCanvas.cellCount);
        for (int d = 0; d < GameCanvas.cellCount; d++) {
            int a = GameCanvas.cellData[d * 6], b = GameCanvas.cellData[d * 6 + 1];
            assertTrue(a != b && a >= 0 && b >= 0 && b < GameCanvas.entryCount);
            int x = GameCanvas.cellData[d * 6 + 2], y = GameCanvas.cellData[d * 6 + 3];
            assertTrue(GameCanvas.terrain[y * GameCanvas.mapWidth + x] < 0);
        }
        // actionTable rows are ten entries wide; the commandTarget row is checked in slots 1 and
        // 2.
        int gate = GameCanvas.commandTarget * 10;
        assertEquals(37, GameCanvas.actionTable[gate + 1]);
        assertEquals(23, GameCanvas.actionTable[gate + 2]);
        // cells rows are five wide: the first entry of the shop row names a cell whose slot 3 is
        // 14.
        assertEquals(14, GameCanvas.cells[GameCanvas.actionTable[GameCanvas.shopData * 10] * 5 + 3]);
        for (int s = 0; s < GameCanvas.blobCount; s++) {
            byte[] script = GameCanvas.commandBuffers[s];
            // Every script has 127 in its second-to-last byte.
            assertEquals(127, script[script.length - 2]);
        }
        // Column 20, row 44 holds 64, a value resolveIndex maps to -1.
        assertEquals(64, GameCanvas.terrain[GameCanvas.mapWidth * 44 + 20]);
    }

    @Test
    public void keyPressesSetButtonStates() throws Exception {
        GameCanvas canvas = Harness.start();
        // Key -1 drives button 15. Each updateButtons adds 5 while the key is held, so two calls
        // give 10.
        canvas.keyPressed(-1);
        GameCanvas.updateButtons();
        assertEquals(5, GameCanvas.getButtonState(15));
        GameCanvas.updateButtons();
        assertEquals(10, GameCanvas.getButtonState(15));
        assertTrue(GameCanvas.isButtonDown(15));
        assertFalse(GameCanvas.isButtonDown(55));
        // After release, two updates bring the counter back to 0.
        canvas.keyReleased(-1);
        GameCanvas.updateButtons();
        GameCanvas.updateButtons();
        assertEquals(0, GameCanvas.getButtonState(15));
        // Key 56 drives button 20 and leaves button 15 at 0.
        canvas.keyPressed(56);
        GameCanvas.updateButtons();
        assertEquals(5, GameCanvas.getButtonState(20));
        assertEquals(0, GameCanvas.getButtonState(15));
        // Clears the buttons so no held state carries into other tests on the static canvas.
        GameCanvas.clearButtons();
    }
}
