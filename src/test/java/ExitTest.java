/*
 * Checks that pressing -1 then -203 on the main menu stops the game loop and removes the MIDlet's
 * context from MicroEmulator.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        MenuTest.mainMenu();
        assertNotNull(MIDletBridge.getMIDletContext(GameData.instance));
        Harness.press(-1);
        assertEquals(3, GameData.menuCursor);
        GameCanvas.running = true;
        Harness.press(-203);
        assertFalse(GameCanvas.running);
        assertNull(MIDletBridge.getMIDletContext(GameData.instance));
    }
}
