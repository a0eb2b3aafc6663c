import org.microemu.app.Headless;

// Starts the MIDlet once in MicroEmulator (no window) and lets the tests drive its ticks.
class Harness {
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameData"});
            long end = System.currentTimeMillis() + 60000;
            while (GameCanvas.screenState != 11 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            GameCanvas.running = false;
            Thread.sleep(300);
            canvas = (GameCanvas) GameData.resources;
        }
        return canvas;
    }

    // one pass of GameCanvas.run()
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.handleInput();
            if (!GameCanvas.inLoading) {
                if (GameData.menuActive) {
                    GameData.updateMenu();
                }
                GameCanvas.updateScreenState();
            }
            if (GameData.pendingUpdate) {
                GameData.runPendingUpdate();
            }
        }
    }

    static void press(int code) {
        canvas.keyPressed(code);
        tick(1);
        canvas.keyReleased(code);
        tick(2);
    }
}
