/*
 * JUnit tests that drive the game through Harness and the static state of GameCanvas and GameData.
 * They check that key 48 and hideNotify toggle the pause flag inLoading and freeze currentTime,
 * and that a gap of more than three seconds since lastInputTime pauses the running loop. They also
 * check that each area selects its music track, that sounds the host cannot play leave the game
 * running, and that a locale's texts replace the defaults. Most tests begin with newGame, and all
 * pixel checks read the one shared screen image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PauseSoundTest {
    /**
     * Off-screen 176 by 220 image, created on the first paint and reused by every later paint and
     * pixel read in this class.
     */
    static Image screen;

    // a new game with its first event dialog closed
    static GameCanvas newGame() throws Exception {
        GameCanvas canvas = Harness.start();
        GameCanvas.inLoading = false;
        // Clears the pause flag and uses -1 as lastInputTime; aStallOfMoreThanThreeSecondsPauses
        // puts -1 back the same way before resuming with key 48.
        GameCanvas.lastInputTime = -1L;
        // Action 43 switches sound: soundTheHostCannotPlayDoesNotStopTheGame shows that 0 silences
        // playback and 1 restarts the chosen track, so the game starts with sound on.
        GameData.action(43, 1);
        GameData.action(40, 0);
        // Two ticks let the first event dialog open before dismiss closes it.
        Harness.tick(2);
        Harness.dismiss();
        return canvas;
    }

    static void paint(GameCanvas canvas) {
        if (screen == null) {
            screen = Image.createImage(176, 220);
        }
        // Paints the whole canvas into the shared image so pixel can read it back.
        canvas.paint(screen.getGraphics());
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking to 24 bits drops the alpha byte, so the value can be compared directly with
        // GameCanvas.colors[35].
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void zeroPausesAndResumes() throws Exception {
        GameCanvas canvas = newGame();
        // Key 48 pauses: the flag is set, and five ticks leave currentTime unchanged.
        Harness.press(48);
        assertTrue(GameCanvas.inLoading);
        int time = GameCanvas.currentTime();
        Harness.tick(5);
        assertEquals(time, GameCanvas.currentTime());
        paint(canvas);
        // While paused, the pixel at (2, 100) shows colors[35]; after resuming it no longer does.
        assertEquals(GameCanvas.colors[35], pixel(2, 100));
        Harness.press(48);
        assertFalse(GameCanvas.inLoading);
        Harness.tick(5);
        assertTrue(GameCanvas.currentTime() > time);
        paint(canvas);
        assertTrue(GameCanvas.colors[35] != pixel(2, 100));
        // hideNotify pauses as well, and the same key 48 resumes.
        canvas.hideNotify();
        assertTrue(GameCanvas.inLoading);
        Harness.press(48);
        assertFalse(GameCanvas.inLoading);
    }

    @Test
    public void eachAreaAndTheEventPlayTheirTrack() throws Exception {
        GameCanvas canvas = newGame();
        // After newGame, track 9 is both requested and playing, while currentTrack reads 6.
        assertEquals(9, GameData.track);
        assertEquals(9, GameData.playing);
        assertEquals(6, GameCanvas.currentTrack);
        GameCanvas.startBattle(-1);
        // Expected track per area, indexed by area number: areas 2, 5 and 7 use track 4, and the
        // rest use track 2.
        int[] want = {2, 2, 4, 2, 2, 4, 2, 4};
        for (int area = 7; area >= 0; area--) {
            place(area);
            // One tick after placing sets currentTrack and GameData.track. playing only follows on
            // the next tick, so track is the request and playing is what has started.
            Harness.tick(1);
            paint(canvas);
            assertEquals(area, GameCanvas.unitStats[0][17]);
            assertEquals(want[area], GameCanvas.currentTrack);
            assertEquals(want[area], GameData.track);
            Harness.tick(1);
            assertEquals(want[area], GameData.playing);
        }
    }

    // puts the player on a free cell of the area
    static void place(int area) {
        // Takes the first cell, in row-major order, whose terrain value equals the area. For
        // example, with w = 40 and a 24-pixel cell, i = 85 is column 5, row 2, giving x = 5*24+12
        // = 132.
        int w = GameCanvas.mapWidth;
        for (int i = 0; i < GameCanvas.terrain.length; i++) {
            if (GameCanvas.terrain[i] == area) {
                int x = (i % w) * GameCanvas.cellWidth + GameCanvas.cellWidth / 2;
                int y = (i / w) * GameCanvas.cellHeight + GameCanvas.cellHeight / 2;
                // The pixel position goes to slots 0/1 and 15/16, the cell to slots 2/3, and
                // unitStats[0][17] records the area, so every record of the player's location
                // agrees.
                GameCanvas.unitPositions[0] = GameCanvas.unitPositions[15] = x;
                GameCanvas.unitPositions[1] = GameCanvas.unitPositions[16] = y;
                GameCanvas.unitPositions[2] = i % w;
                GameCanvas.unitPositions[3] = i / w;
                GameCanvas.unitStats[0][17] = area;
                return;
            }
        }
        // Fails the test when no cell carries the area value.
        fail("no cell in area " + area);
    }

    // one pass of the game loop after a gap of 3.5 s pauses the game (the pass checks the gap before it repaints)
    @Test
    public void aStallOfMoreThanThreeSecondsPauses() throws Exception {
        GameCanvas canvas = newGame();
        // Runs the canvas's own loop on a daemon thread so a loop that never ends cannot keep the
        // JVM alive. running is set before start so the loop body executes.
        Thread loop = new Thread(canvas);
        loop.setDaemon(true);
        GameCanvas.running = true;
        // Backdates the last input by 3.5 s, past the three-second limit.
        GameCanvas.lastInputTime = System.currentTimeMillis() - 3500L;
        loop.start();
        // Polls for the pause flag for at most 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !GameCanvas.inLoading; i++) {
            Thread.sleep(20);
        }
        // Stops the loop and waits up to 1 s for it to end before checking.
        GameCanvas.running = false;
        loop.join(1000);
        assertTrue(GameCanvas.inLoading);
        GameCanvas.lastInputTime = -1L;
        Harness.press(48);
        assertFalse(GameCanvas.inLoading);
    }

    @Test
    public void soundTheHostCannotPlayDoesNotStopTheGame() throws Exception {
        newGame();
        // playSound records sound 10 even though no player exists, leaving effect null.
        GameData.playSound(10);
        assertEquals(10, GameData.sound);
        assertNull(GameData.effect);
        // playMusic(5) with no playable music still counts track 5 as playing, and the clock keeps
        // running.
        GameData.playMusic(5);
        int time = GameCanvas.currentTime();
        Harness.tick(3);
        assertEquals(5, GameData.playing);
        assertNull(GameData.music);
        assertTrue(GameCanvas.currentTime() > time);
        // Pausing and resuming leave playing unchanged.
        Harness.press(48);
        assertEquals(5, GameData.playing);
        Harness.press(48);
        // Back in play, action 43 with 0 silences: playing drops to 0, but track keeps 5 to
        // restart later.
        GameData.action(43, 0);
        Harness.tick(1);
        assertEquals(0, GameData.playing);
        assertEquals(5, GameData.track);
        Harness.press(48);
        assertEquals(0, GameData.playing);
        Harness.press(48);
        // Turning sound back on restarts the remembered track 5.
        GameData.action(43, 1);
        Harness.tick(1);
        assertEquals(5, GameData.playing);
    }

    @Test
    public void localeTextsReplaceTheDefault() throws Exception {
        Harness.start();
        // Saves the current locale and text 0 so both can be compared and restored.
        String before = GameData.locale, first = GameData.getText(0);
        GameData.setLocale("ZZ-ZZ");
        GameData.loadTables();
        assertEquals("Zed nul", GameData.getText(0));
        assertEquals("Zed\nfive", GameData.getText(5));
        // For QQ, text 0 equals the default again, so the ZZ-ZZ texts do not survive a reload.
        GameData.setLocale("QQ");
        GameData.loadTables();
        assertEquals(first, GameData.getText(0));
        // Restores the original locale so later tests see the default texts.
        GameData.setLocale(before);
        GameData.loadTables();
        assertEquals(first, GameData.getText(0));
    }
}
