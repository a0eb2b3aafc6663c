/**
 * Runs GameCanvas.loadStage for one stage, printing any Throwable it throws, then sets the
 * volatile progress past 100 whether loading succeeded or failed.
 */
public class MapLoader implements Runnable {
    GameCanvas canvas;
    int stage;
    public volatile int progress = 0;

    public MapLoader(GameCanvas canvas, int stage) {
        this.canvas = canvas;
        this.stage = stage;
    }

    public void run() {
        try {
            canvas.loadStage(stage);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // past 100: the loading screen ends (GameCanvas.updateScreenState)
        progress = 101;
    }
}
