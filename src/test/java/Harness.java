import org.microemu.app.Headless;

// Starts the MIDlet once in MicroEmulator (no window) and lets the tests drive its ticks.
class Harness {
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            // The system class loader lets the tests and the MIDlet share the same static
            // GameCanvas and GameData fields.
            Headless.main(new String[] {"--usesystemclassloader", "GameData"});
            long end = System.currentTimeMillis() + 60000;
            // Waits at most 60 s for the main menu (state 11).
            while (GameCanvas.screenState != 11 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Stops the game's own loop so that only tick drives it; the 300 ms pause lets that
            // loop see the flag and exit.
            GameCanvas.running = false;
            Thread.sleep(300);
            canvas = GameData.canvas;
        }
        return canvas;
    }

    // one pass of GameCanvas.run()
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.handleInput();
            // As in run(), menus and screen state are not updated while a stage loads.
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

    // closes the open dialogs with FIRE, without waiting out their first second
    static void dismiss() {
        for (int i = 0; i < 300 && GameCanvas.screenState == 16; i++) {
            // A zero expiry lets FIRE close a dialog at once; before that, FIRE is ignored.
            GameCanvas.messageExpiry = 0;
            press(-5);
        }
    }

    // menu 6 (FIRE in the house), row 3 "Recruit"; returns the new member
    static int recruit() {
        press(-5);
        press(-2);
        press(-2);
        press(-203);
        dismiss();
        GameData.closeAll();
        // The newest member always takes the last slot.
        return GameCanvas.slotCount - 1;
    }

    static void press(int code) {
        canvas.keyPressed(code);
        // One tick with the key held, then two after release, so every press is handled the same
        // way.
        tick(1);
        canvas.keyReleased(code);
        tick(2);
    }
}
