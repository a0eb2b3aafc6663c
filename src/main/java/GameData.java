/*
 * Serves as the MIDlet entry point and as the shared static store and helper library for the game:
 * sprite and animation tables, tiles and localized texts read from resource files, integer math,
 * sprite painting, a table-driven menu system and WAV playback. startApp builds the canvas and
 * starts its thread, and the loaders keep their results in static fields that the drawing code
 * reads. A menu is a short array in scripts: setMenu and build turn it into menuEntries and
 * menuTexts, confirmMenu sends the highlighted row to openSub or action, and menuStack keeps (id,
 * cursor) pairs for going back. playMusic and stopMusic only record the wanted track and set
 * pendingUpdate, and runPendingUpdate later starts or stops the player to match.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameData extends MIDlet {
    /**
     * Set on the first startApp call; a later startApp sees it non-null and only shows the
     * existing canvas again.
     */
    static GameData instance;
    static GameCanvas canvas;
    static Random rnd = new Random();
    static String locale;
    /**
     * Indexed by text id as parsed by loadTables; holes stay null and getText turns them into "".
     */
    static String[] texts = new String[0];
    // bit 0: sound on, once menu 11 has asked
    static int status = 0;

    /**
     * Per sprite set (0..255): one image per colour variant, filled by loadSet.
     */
    static Image[][] images = new Image[256][];
    /**
     * Per sprite set, 7 bytes for each frame: cell column, cell row, a byte left at 0, width,
     * height, then signed x and y draw offsets.
     */
    static byte[][] spriteMetrics = new byte[256][];
    /**
     * Per sprite set, {cell width, cell height}: the largest frame size in the set, used as the
     * grid step in paintFrame.
     */
    static int[][] spriteSizes = new int[256][];
    static Image[] tileset = new Image[256];
    static Image tileStrip;
    /**
     * Current position within each of the 14 animations, advanced by nextFrame and reset by
     * initRuntime.
     */
    static byte[] frames = new byte[14];
    static byte[][] anims = new byte[14][];
    /**
     * Sprite set each animation draws from when used through drawAnim.
     */
    static int[] animSets = new int[14];
    /**
     * While above 0, paintFrame with cut set hides whatever lies at or below baseY.
     */
    static int heightOffset = 0;
    static int baseY = 0;
    /**
     * sin of 0..90 whole degrees scaled by 256 and rounded, so sines[30] is 128 and sines[90] is
     * 256.
     */
    static int[] sines = new int[91];

    static boolean menuActive = false;
    static int menuId = -1;
    static int menuFlags = 0;
    static int menuCursor = 0;
    static int[][] menuEntries = new int[0][];
    static String[] menuTexts = new String[0];
    /**
     * Holds two Integers per level: the menu id to return to, then its cursor.
     */
    static Vector menuStack = new Vector(4, 4);
    static int menuTitle = -1;
    static int menuBack = -1;
    static int menuList = 0;
    /**
     * pickText, pickTarget and pickKind hold the template item of a list menu, set by build and
     * used when a generated row is confirmed.
     */
    static int pickText;
    static int pickTarget;
    static int pickKind;
    /**
     * Menu scripts by menu id: {title, flags, end, list}, then 4 shorts per item up to the end
     * position.
     */
    static short[][] scripts = new short[40][];

    static boolean pendingUpdate = false;
    /**
     * track is the music wanted, playing the one actually started, 0 meaning none.
     */
    static int track = 0;
    static int playing = 0;
    static int sound = 0;
    static Player music;
    static Player effect;

    // per force: name (240+), -, cost/2000, attack, health, exp reward/10, exp range/10 (2),
    // length/150 s, count range (2), veteran %, -
    static byte[][] forceData = {
            {0, 0, 5, 30, 40, 20, 5, 20, 1, 2, 3, 10, 0},
            {1, 0, 10, 45, 50, 40, 20, 60, 2, 3, 4, 20, 0},
            {2, 0, 15, 50, 70, 60, 40, 100, 2, 3, 5, 30, 0},
            {3, 0, 25, 70, 60, 90, 80, 120, 3, 4, 6, 40, 0},
            {4, 0, 40, 85, 80, 110, 100, 127, 3, 5, 7, 50, 0},
            {5, 0, 60, 95, 90, 127, 120, 127, 4, 6, 8, 60, 0}};
    // per force: the areas its units go to
    static int[][] regionGroups = {{0, 1}, {1, 2, 3}, {1, 3, 6}, {4, 5, 1}, {0, 1, 4, 5}, {0, 1, 2, 3, 4, 5, 6, 7}};
    // per skill bit: name text, stat, change, cost in thousands
    static int[] itemTable = {40, 2, 10, 5, 41, 0, 10, 8, 42, 2, 15, 10, 43, 0, 15, 12, 44, 1, -20, 10,
            45, 0, 20, 15, 46, 0, 25, 20, 47, 2, 20, 20, 48, 1, -30, 30,
            49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10,
            49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10,
            49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10,
            49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10, 49, 0, 5, 10};
    // per guest offer: guests, visits each, chance %, cost in thousands
    static int[] visitTable = {2, 2, 20, 0, 2, 3, 30, 2, 3, 3, 40, 5, 1, 4, 50, 1, 4, 4, 60, 10};

    // menus: id, title, flags, list, then items {text, target, kind, value}
    // kinds: 100 open menu, 101 action, 102 list entry, 105 label, 106 menu to return to
    // actions: 9 back, 22 learn, 24 invite, 25 send away (GameCanvas menus), 40.. below
    // lists: 1 disciples, 2 forces
    static final short[][] menus = {
            {11, 86, 0, 0, 87, 43, 101, 1, 88, 43, 101, 0},
            {0, 89, 0, 0, 90, 40, 101, 0, 91, 41, 101, 0, 92, 42, 101, 0},
            {21, 93, 2, 0, 94, 44, 101, 0},
            {10, 95, 2, 0, 95, 0, 105, 0},
            {5, 125, 2, 0, 96, 9, 101, 0, 97, 12, 100, 0, 98, 38, 100, 0, 99, 34, 100, 0,
                    100, 43, 101, 2, 101, 44, 101, 0},
            {6, 126, 2, 0, 97, 12, 100, 0, 102, 7, 100, 0, 103, 45, 101, 0, 104, 8, 100, 0,
                    98, 38, 100, 0, 105, 33, 100, 0, 106, 33, 100, 1},
            {12, 97, 2, 1, 110, 35, 100, 0},
            {35, -1, 2, 0, 99, 47, 101, 0, 102, 20, 100, 0, 177, 9, 101, 0},
            {7, 113, 2, 1, 110, 20, 100, 0},
            {34, 112, 2, 1, 110, 47, 101, 0},
            {8, 114, 2, 0, 285, 31, 100, 0, 286, 31, 100, 1, 287, 31, 100, 2, 288, 31, 100, 3,
                    289, 31, 100, 4, 177, 9, 101, 0},
            {38, 111, 2, 2, 123, 46, 101, 0}};

    static {
        // Fills the quarter-wave table once at class load; sin(30°) * 256 + 0.5 truncates to 128.
        for (int d = 0; d <= 90; d++) {
            sines[d] = (int) (Math.sin(d * Math.PI / 180) * 256 + 0.5);
        }
    }

    public void startApp() {
        // Resuming after pauseApp: everything is already built, so only the canvas is made current
        // again.
        if (instance != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        instance = this;
        // Index 1 (medium bold) is the font the menu code draws with.
        GameCanvas.fonts = new Font[] {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
        // Palette read by index elsewhere, such as 35 for the menu screen background and 19, 20
        // and 29 for menu rows.
        GameCanvas.colors = new int[] {0xFFFFFF, 0x808080, 0x000000, 0x101020, 0xF0F0C0, 0x404040, 0x404040,
                0xFFD040, 0x404040, 0x404040, 0x404040, 0x404040, 0x404040, 0x404040, 0x404040, 0x40C0FF,
                0x40D040, 0xE0C040, 0xE04040, 0x9090D0, 0x5050A0, 0x202050, 0x404040, 0x404040, 0x404040,
                0x404040, 0x404040, 0x404040, 0x404040, 0xFFFFFF, 0xFFF0A0, 0xFFD080, 0xFFB060, 0xFF9040,
                0x60A060, 0x183018, 0xFF8000, 0x404040, 0xFFFFFF, 0x000000, 0x000000, 0x000000};
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        try {
            // A missing or unreadable splash image leaves splash null instead of stopping
            // start-up.
            GameCanvas.splash = Image.createImage("/s00.png");
        } catch (Exception e) {
            GameCanvas.splash = null;
        }
        // The state is set before the thread starts, so the canvas loop begins in state 1.
        GameCanvas.setScreenState(1);
        GameCanvas.gameThread = new Thread(canvas);
        GameCanvas.gameThread.start();
    }

    public void pauseApp() {
        // Pausing is left to the canvas; the players are not closed here.
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        // Clears the run flag of the canvas loop, then closes both players.
        GameCanvas.running = false;
        pauseAll();
    }

    static void initRuntime() {
        // Reseeds from the clock so each run gets a different random sequence.
        rnd.setSeed(System.currentTimeMillis());
        for (int i = 0; i < frames.length; i++) {
            frames[i] = 0;
        }
        // Unlike initMenus, this leaves GameCanvas.textItems untouched.
        menuStack.removeAllElements();
        menuActive = false;
        menuId = -1;
        menuEntries = new int[0][];
        menuTexts = new String[0];
    }

    static void setLocale(String name) {
        locale = name;
    }

    static void loadResources() {
        // Every set first shares one array holding a single null image, so paintFrame draws
        // nothing for sets the sprite file never defines.
        Image[] none = new Image[1];
        for (int i = 0; i < 256; i++) {
            images[i] = none;
            spriteMetrics[i] = null;
            spriteSizes[i] = null;
        }
        // Cache shared by all sets and the tiles, so an image named by several sets is read once.
        Hashtable files = new Hashtable();
        String[] lines = readLines("/sprites.txt");
        for (int l = 0; lines != null && l < lines.length; l++) {
            String[] w = words(lines[l]);
            if (w.length > 3 && w[0].equals("S")) {
                loadSet(w, files);
            } else if (w.length > 2 && w[0].equals("A")) {
                int a = Integer.parseInt(w[1]);
                animSets[a] = Integer.parseInt(w[2]);
                anims[a] = new byte[w.length - 3];
                for (int i = 3; i < w.length; i++) {
                    anims[a][i - 3] = (byte) Integer.parseInt(w[i]);
                }
            }
        }
        // The tile sheet is cut into 16 columns of 12x12 cells; tile i comes from column i & 15
        // and row i >> 4, so tile 37 is at x 60, y 24.
        Image all = loadImage("tiles", files);
        for (int i = 0; i < 256; i++) {
            if (all != null) {
                tileset[i] = Image.createImage(all, (i & 15) * 12, (i >> 4) * 12, 12, 12, 0);
            } else {
                // Without a tile sheet every tile is a blank 12x12 image, keeping tileset free of
                // nulls.
                tileset[i] = Image.createImage(12, 12);
            }
        }
    }

    // S set image variants {count w h dx dy}...: frames lie row by row in a grid of the largest frame size
    static void loadSet(String[] w, Hashtable files) {
        // Words from index 4 come in groups of five; a trailing incomplete group is skipped by the
        // i + 4 < length test.
        int set = Integer.parseInt(w[1]);
        int variants = Integer.parseInt(w[3]);
        int n = 0;
        int cw = 1;
        int ch = 1;
        for (int i = 4; i + 4 < w.length; i += 5) {
            n += Integer.parseInt(w[i]);
            // The grid cell is the largest width and height of all groups, so every frame fits in
            // one cell.
            cw = Math.max(cw, Integer.parseInt(w[i + 1]));
            ch = Math.max(ch, Integer.parseInt(w[i + 2]));
        }
        Image[] row = new Image[variants];
        for (int v = 0; v < variants; v++) {
            // Variant 0 uses the base name and variant v uses name_v, each through the shared
            // cache.
            row[v] = loadImage(v == 0 ? w[2] : w[2] + "_" + v, files);
        }
        // Columns per grid row come from the width of variant 0; a missing image or one narrower
        // than a cell still gives one column, avoiding a division by zero below.
        int cols = row[0] == null ? 1 : Math.max(1, row[0].getWidth() / cw);
        byte[] m = new byte[n * 7];
        int f = 0;
        for (int i = 4; i + 4 < w.length; i += 5) {
            int count = Integer.parseInt(w[i]);
            for (int j = 0; j < count; j++, f++) {
                // Frames are numbered across groups in order; with groups "3 16 16 0 0" and "2 24
                // 20 -4 -4" the cell is 24x20, a 72-pixel-wide image gives 3 columns, and frame 4
                // lies at column 1, row 1.
                m[f * 7 + 0] = (byte) (f % cols);
                m[f * 7 + 1] = (byte) (f / cols);
                m[f * 7 + 3] = (byte) Integer.parseInt(w[i + 1]);
                m[f * 7 + 4] = (byte) Integer.parseInt(w[i + 2]);
                m[f * 7 + 5] = (byte) Integer.parseInt(w[i + 3]);
                m[f * 7 + 6] = (byte) Integer.parseInt(w[i + 4]);
            }
        }
        images[set] = row;
        spriteMetrics[set] = m;
        spriteSizes[set] = new int[] {cw, ch};
    }

    static Image loadImage(String name, Hashtable files) {
        // Only images that loaded are cached, so a missing name is tried again on each call and
        // returns null.
        Image img = (Image) files.get(name);
        if (img == null) {
            try {
                img = Image.createImage("/" + name + ".png");
                files.put(name, img);
            } catch (Exception e) {
                img = null;
            }
        }
        return img;
    }

    static void loadTables() {
        String[] lines = null;
        // The first two letters pick the file, so a locale such as "de-DE" reads /texts_de.txt,
        // falling back to /texts.txt.
        if (locale != null && locale.length() >= 2) {
            lines = readLines("/texts_" + locale.substring(0, 2) + ".txt");
        }
        if (lines == null) {
            lines = readLines("/texts.txt");
        }
        if (lines == null) {
            // With no text file at all the current texts array is kept.
            return;
        }
        int max = -1;
        int[] ids = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // An id ends at the first space or tab, whichever comes first.
            int sp = lines[i].indexOf(' ');
            int tab = lines[i].indexOf('\t');
            if (sp < 0 || (tab >= 0 && tab < sp)) {
                sp = tab;
            }
            ids[i] = -1;
            try {
                // Lines that do not start with an integer keep id -1 and are left out of the
                // table.
                ids[i] = Integer.parseInt(sp < 0 ? lines[i] : lines[i].substring(0, sp));
            } catch (NumberFormatException e) {
            }
            max = Math.max(max, ids[i]);
        }
        // Sized by the largest id found, so ids may leave gaps; with no valid id max stays -1 and
        // the table is empty.
        String[] t = new String[max + 1];
        for (int i = 0; i < lines.length; i++) {
            if (ids[i] >= 0) {
                int sp = lines[i].indexOf(' ');
                int tab = lines[i].indexOf('\t');
                if (sp < 0 || (tab >= 0 && tab < sp)) {
                    sp = tab;
                }
                // A line holding only its id yields "". When an id repeats, the later line wins.
                t[ids[i]] = sp < 0 ? "" : unescape(lines[i].substring(sp + 1));
            }
        }
        texts = t;
    }

    static String unescape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only backslash followed by n becomes a line break; any other backslash is kept as it
            // is.
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                b.append('\n');
                i++;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    // non-empty lines of a resource file, '#' lines left out; null if there is no such file
    static String[] readLines(String name) {
        InputStream in = GameData.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        String all;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads the whole stream before decoding, so multi-byte UTF-8 characters are never
            // split between buffers.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            all = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        Vector v = new Vector();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            // Strips the carriage return of Windows line endings.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0 && line.charAt(0) != '#') {
                v.addElement(line);
            }
            start = end + 1;
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    static String[] words(String s) {
        Vector v = new Vector();
        int i = 0;
        while (i < s.length()) {
            // Any character at or below the space code (space, tab, control characters) separates
            // words, and runs of them count as one.
            while (i < s.length() && s.charAt(i) <= ' ') {
                i++;
            }
            int j = i;
            while (j < s.length() && s.charAt(j) > ' ') {
                j++;
            }
            if (j > i) {
                v.addElement(s.substring(i, j));
            }
            i = j;
        }
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }

    static void initMenus() {
        for (int i = 0; i < menus.length; i++) {
            short[] m = menus[i];
            short[] s = new short[m.length];
            // Turns a table entry {id, title, flags, list, items} into the script header {title,
            // flags, end, list}; end is the array length, so every item is used. Menu 11 becomes
            // {86, 0, 12, 0, 87, 43, 101, 1, 88, 43, 101, 0}.
            s[0] = m[1];
            s[1] = m[2];
            s[2] = (short) m.length;
            s[3] = m[3];
            for (int j = 4; j < m.length; j++) {
                s[j] = m[j];
            }
            scripts[m[0]] = s;
        }
        // Also resets the whole menu state, breadcrumbs included, so no menu is open afterwards.
        menuStack.removeAllElements();
        GameCanvas.textItems.removeAllElements();
        menuActive = false;
        menuId = -1;
        menuEntries = new int[0][];
        menuTexts = new String[0];
    }

    static void initSound() {
        // Closes both players; with track at 0 nothing plays until playMusic is called.
        pauseAll();
        track = 0;
        sound = 0;
    }

    static void finishLoading() {
        GameCanvas.loader.progress = 100;
        GameCanvas.currentTrack = 0;
        // Only queues track 1; it starts on the next runPendingUpdate.
        playMusic(1);
    }

    // ---- text

    static String getText(int id) {
        // Unknown or missing ids give "" so callers can concatenate without null checks.
        if (id >= 0 && id < texts.length && texts[id] != null) {
            return texts[id];
        }
        return "";
    }

    static String[] wrapText(String text, Font font, int maxWidth, int flags) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int nl = text.indexOf('\n', start);
            // Each \n splits the text into paragraphs that are wrapped one by one.
            String s = nl < 0 ? text.substring(start) : text.substring(start, nl);
            while (s.length() > 0 && font.stringWidth(s) > maxWidth) {
                int end = 1;
                // Grows the prefix while it fits; end starts at 1, so even one character wider
                // than maxWidth is emitted alone and the loop always moves on.
                while (end < s.length() && font.substringWidth(s, 0, end + 1) <= maxWidth) {
                    end++;
                }
                // Breaks at the last space at or before end; if the fitting prefix is "hello wor",
                // end is 9 and the space at 5 gives the line "hello". A space at index 0 is not
                // used, so a word too long for a line is cut mid-word.
                int sp = s.lastIndexOf(' ', end);
                if (sp > 0) {
                    end = sp;
                }
                lines.addElement(s.substring(0, end));
                // Spaces at the break are dropped so the next line does not start with them.
                while (end < s.length() && s.charAt(end) == ' ') {
                    end++;
                }
                s = s.substring(end);
            }
            // Keeps an empty line for an empty paragraph that ends in \n, and returns one empty
            // line for empty text.
            if (s.length() > 0 || lines.size() == 0 || nl >= 0) {
                lines.addElement(s);
            }
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // ---- numbers

    static int random(int n) {
        // Returns 0 to n - 1; a zero or negative n gives 0 rather than the exception nextInt would
        // throw.
        if (n <= 0) {
            return 0;
        }
        return rnd.nextInt(n);
    }

    static int randomRange(int a, int b) {
        if (b < a) {
            return a;
        }
        // Both ends included: randomRange(20, 80) gives one of 61 values.
        return a + rnd.nextInt(b - a + 1);
    }

    static int randomOffset(int n) {
        if (n <= 0) {
            return 0;
        }
        // Uniform from -n to n inclusive.
        return rnd.nextInt(2 * n + 1) - n;
    }

    static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    static boolean inRange(int v, int min, int max) {
        return min <= v && v <= max;
    }

    static int countBits(long mask) {
        int n = 0;
        while (mask != 0) {
            // Clears the lowest set bit each turn, so it loops once per set bit: 0b1011 takes
            // three turns.
            mask &= mask - 1;
            n++;
        }
        return n;
    }

    static long sqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        long x = v;
        // Newton's method on integers, giving the floor of the root: for 10, x goes 10, 5, 3 and
        // stops when y is no longer smaller.
        long y = (x + 1) / 2;
        while (y < x) {
            x = y;
            y = (x + v / x) / 2;
        }
        return x;
    }

    static int intSqrt(int v) {
        return (int) sqrt(v);
    }

    static int vectorLength(int[] v) {
        // Squares in long, so coordinates beyond 46340 do not overflow int.
        return (int) sqrt((long) v[0] * v[0] + (long) v[1] * v[1]);
    }

    // degrees, amplitude 256
    static int sin(int deg) {
        // Folds any angle, negative ones included, into 0..359, then mirrors it onto the 0..90
        // table: sin(210) is -sines[30], -128, and sin(-30) becomes 330, also -128.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return sines[deg];
        } else if (deg <= 180) {
            return sines[180 - deg];
        } else if (deg <= 270) {
            return -sines[deg - 180];
        }
        return -sines[360 - deg];
    }

    static int updateViewDistance(int squared) {
        return intSqrt(squared);
    }

    // ---- sprites

    static void drawSprite(Graphics g, int set, int frame, int x, int y, boolean clip, int variant) {
        // A negative frame draws frame 0; clip becomes paintFrame's cut flag.
        paintFrame(g, set, frame < 0 ? 0 : frame, x, y, variant, clip);
    }

    // a sprite set drawn at the current frame of animation anim
    static void drawPart(Graphics g, int anim, int x, int y, int set, int frameOffset, int variant) {
        // The animation supplies only the frame number, plus frameOffset; the image comes from
        // set, so one animation can drive several sets.
        paintFrame(g, set, animFrame(anim) + frameOffset, x, y, variant, true);
    }

    static void drawAnim(Graphics g, int anim, int x, int y) {
        if (anim >= 0 && anim < anims.length && anims[anim] != null) {
            // Uses the animation's own set, variant 0 and the cut rule.
            paintFrame(g, animSets[anim], animFrame(anim), x, y, 0, true);
        }
    }

    static int animFrame(int anim) {
        if (anim < 0 || anim >= anims.length || anims[anim] == null) {
            return 0;
        }
        int f = frames[anim];
        // A position outside the animation falls back to its first entry.
        if (f < 0 || f >= anims[anim].length) {
            f = 0;
        }
        // Masked so frame numbers 128..255 stored in bytes come out positive.
        return anims[anim][f] & 0xff;
    }

    // frame 0 plays once, then the animation loops from frame 1 (1 = a cycle is over)
    static void nextFrame(int anim) {
        if (anim < 0 || anim >= anims.length || anims[anim] == null) {
            return;
        }
        frames[anim]++;
        if (frames[anim] >= anims[anim].length) {
            // With length 4 the positions run 0, 1, 2, 3, 1, 2, 3, ...; an animation of one frame
            // stays at 0.
            frames[anim] = (byte) (anims[anim].length > 1 ? 1 : 0);
        }
    }

    // cut: nothing below the line baseY while heightOffset > 0 (a unit sunk in water or in a bubble)
    static void paintFrame(Graphics g, int set, int frame, int x, int y, int variant, boolean cut) {
        if (set < 0 || set >= images.length || frame < 0) {
            return;
        }
        byte[] m = spriteMetrics[set];
        Image[] row = images[set];
        int k = frame * 7;
        // Unknown sets and frames past the metrics are skipped without drawing.
        if (m == null || row == null || k + 6 >= m.length) {
            return;
        }
        if (variant < 0 || variant >= row.length) {
            variant = 0;
        }
        Image img = row[variant];
        if (img == null) {
            return;
        }
        int w = m[k + 3] & 0xff;
        int h = m[k + 4] & 0xff;
        // Source position is the frame's grid cell times the set's cell size, and the size is the
        // frame's own width and height.
        int sx = (m[k] & 0xff) * spriteSizes[set][0];
        int sy = (m[k + 1] & 0xff) * spriteSizes[set][1];
        // A cell outside the image, such as a variant smaller than variant 0 that set the grid, is
        // not drawn.
        if (sx + w > img.getWidth() || sy + h > img.getHeight()) {
            return;
        }
        // Offsets are signed bytes, so frames can be drawn left of or above the anchor.
        int dx = x + m[k + 5];
        int dy = y + m[k + 6];
        if (cut && heightOffset > 0) {
            // A frame whose top is at or below the cut line would be wholly hidden.
            if (baseY <= dy) {
                return;
            }
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // clipRect intersects with the current clip, so only rows above baseY, and inside the
            // old clip, are drawn: dy 100, baseY 110 and h 20 show the top 10 rows.
            g.clipRect(dx, dy, w, baseY - dy);
            g.drawRegion(img, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
            // Restores the caller's clip so later drawing is not cut.
            g.setClip(cx, cy, cw, ch);
        } else {
            g.drawRegion(img, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- menus

    static void openMenu(int id) {
        if (menuActive && id == menuId) {
            return;
        }
        // Opening a menu when none is shown, or opening a root menu (0, 5, 6, 11, 21), starts a
        // fresh stack with no way back.
        if (!menuActive || menuId < 0 || id == 0 || id == 5 || id == 6 || id == 11 || id == 21) {
            menuStack.removeAllElements();
            setMenu(id);
        } else {
            // Read before setMenu rebuilds menuTexts: the highlighted row's text is the breadcrumb
            // unless the new menu has a title.
            String crumb = rowText(menuCursor - 1);
            menuStack.addElement(new Integer(menuId));
            menuStack.addElement(new Integer(menuCursor));
            setMenu(id);
            if (menuTitle >= 0) {
                crumb = getText(menuTitle);
            }
            // setMenu has already cut textItems to the new depth, so the breadcrumb lands at the
            // level just pushed.
            GameCanvas.textItems.addElement(crumb);
        }
        menuActive = true;
    }

    static void showMenu(int id) {
        if (menuActive && id == menuId) {
            return;
        }
        // a unit list the game closed itself is not reopened as another menu
        if (!menuActive && !GameCanvas.suspended && GameCanvas.isGameKey(menuId)) {
            return;
        }
        // Unlike openMenu, always starts a fresh stack and adds no breadcrumb.
        menuStack.removeAllElements();
        setMenu(id);
        menuActive = true;
    }

    // menu id current, not shown
    static void selectMenu(int id) {
        menuStack.removeAllElements();
        // The menu becomes current for building and lookups while menuActive stays as it was.
        setMenu(id);
    }

    static void closeMenu() {
        if (menuStack.size() >= 2) {
            int n = menuStack.size();
            int id = ((Integer) menuStack.elementAt(n - 2)).intValue();
            int cursor = ((Integer) menuStack.elementAt(n - 1)).intValue();
            menuStack.removeElementAt(n - 1);
            menuStack.removeElementAt(n - 2);
            setMenu(id);
            // The saved cursor is restored only if the rebuilt menu still has that many rows;
            // otherwise it stays on row 1 as setMenu left it.
            if (cursor <= menuEntries.length) {
                menuCursor = cursor;
                select();
            }
        } else if (menuId == 21) {
            // game over: every way out ends the game as its item does
            action(44, 0);
        } else if (GameCanvas.screenState == 11) {
            // the menu screen always shows a menu
            if (menuId != 0) {
                openMenu(0);
            }
        } else {
            // Any other menu with nothing under it closes all menus.
            closeAll();
        }
    }

    // back to menu id if it is on the stack, else show it alone; 9 or -1: one level back
    static void returnTo(int id) {
        if (id < 0 || id == 9) {
            closeMenu();
            return;
        }
        // Pops one level at a time; if id is not on the stack it stops once the stack is empty.
        while (menuId != id && menuStack.size() >= 2) {
            closeMenu();
        }
        if (menuId != id) {
            // Not found: the menu is shown alone on a fresh stack.
            showMenu(id);
        }
    }

    static void setMenu(int id) {
        try {
            // Menus 20, 19, 31 and 33 are written at open time by GameCanvas before they are
            // built.
            if (id == 20) {
                GameCanvas.writeSlotCommands();
            } else if (id == 19) {
                GameCanvas.writeTargetCommand();
            } else if (id == 31) {
                GameCanvas.writeSelectionCommand();
            } else if (id == 33) {
                GameCanvas.writeVisibleSlots();
            }
        } catch (RuntimeException e) {
            // If writing the menu throws, its script is cleared and it builds with no rows.
            scripts[id] = null;
        }
        menuId = id;
        // Every opened menu starts on its first row.
        menuCursor = 1;
        build();
        int depth = menuStack.size() / 2;
        if (GameCanvas.textItems.size() > depth) {
            // Breadcrumbs deeper than the stack are dropped.
            GameCanvas.textItems.setSize(depth);
        }
        // Only menu 5 sets the suspended flag; opening any other menu clears it.
        GameCanvas.suspended = id == 5;
        GameCanvas.setSpriteScroll(6, -1, 0);
        select();
    }

    // a menu written at run time: header {title, flags, end, list}, then 4 shorts per item; returns the first item
    static int beginScript(int id, int items, int flags, int title) {
        // Room for items entries; end starts at 4, meaning no items yet. The caller writes items
        // from the returned position, 4 shorts each, then calls endScript with the position after
        // the last one.
        short[] s = new short[4 + items * 4];
        s[0] = (short) title;
        s[1] = (short) flags;
        s[2] = 4;
        scripts[id] = s;
        return 4;
    }

    // up to three closing items (kind -1: none); the menu ends after them
    static void endScript(int id, int pos, int text1, int target1, int kind1, int text2, int target2, int kind2,
            int text3, int target3, int kind3) {
        short[] s = scripts[id];
        int[] items = {text1, target1, kind1, text2, target2, kind2, text3, target3, kind3};
        // Items of kind -1 are skipped and writing stops once the array is full.
        for (int i = 0; i < 9 && pos + 3 < s.length; i += 3) {
            if (items[i + 2] != -1) {
                s[pos + 0] = (short) items[i];
                s[pos + 1] = (short) items[i + 1];
                s[pos + 2] = (short) items[i + 2];
                s[pos + 3] = 0;
                pos += 4;
            }
        }
        // From 12 with two closing items, end becomes 20 and build reads items up to there.
        s[2] = (short) pos;
    }

    // rows of the current menu from its script
    static void build() {
        short[] s = menuId >= 0 && menuId < scripts.length ? scripts[menuId] : null;
        Vector rows = new Vector();
        // Cleared first, so a menu without a script builds as empty, untitled and without a back
        // target.
        menuBack = -1;
        menuTitle = -1;
        menuFlags = 0;
        menuList = 0;
        if (s != null) {
            menuTitle = s[0];
            menuFlags = s[1];
            menuList = s[3];
            for (int p = 4; p + 3 < s.length && p < s[2]; p += 4) {
                // Kind 106 makes no row; it only names the menu returned to after an action.
                if (s[p + 2] == 106) {
                    menuBack = s[p + 1];
                } else if (menuList != 0) {
                    // In a list menu each item is a template, expanded into one row per unit or
                    // force; the pick fields keep the last template seen.
                    pickText = s[p];
                    pickTarget = s[p + 1];
                    pickKind = s[p + 2];
                    listRows(rows);
                } else {
                    rows.addElement(new int[] {s[p], s[p + 1], s[p + 2], s[p + 3]});
                }
            }
        }
        menuEntries = new int[rows.size()][];
        rows.copyInto(menuEntries);
        menuTexts = new String[menuEntries.length];
        for (int i = 0; i < menuEntries.length; i++) {
            int[] r = menuEntries[i];
            menuTexts[i] = getText(r[0]);
            if (menuList == 2 && r[2] == 102) {
                // Force rows get " $" and the value GameCanvas.getStat gives for that force index
                // and 2, the same value action 46 checks against gold.
                menuTexts[i] = menuTexts[i] + " $" + GameCanvas.getStat(r[1], 2);
            }
        }
        if (menuCursor > menuEntries.length) {
            // Keeps the cursor within 1..rows; an empty menu leaves it at 0, and rowText then
            // returns "".
            menuCursor = menuEntries.length;
        }
        if (menuCursor < 1 && menuEntries.length > 0) {
            menuCursor = 1;
        }
    }

    static void listRows(Vector rows) {
        if (menuList == 1) {
            // Slot 0 is the player and never listed; a unit is listed while its [20] is 1 and bits
            // 1, 8 and 9 of its [13] are clear, so action 25 setting 0x2 or 0x100 removes it.
            for (int u = 1; u < GameCanvas.slotCount; u++) {
                int f = GameCanvas.unitStats[u][13];
                if (GameCanvas.unitStats[u][20] == 1 && (f >> 1 & 1) == 0 && (f >> 8 & 1) == 0 && (f >> 9 & 1) == 0) {
                    rows.addElement(new int[] {GameCanvas.unitStats[u][12], u, 102, 0});
                }
            }
        } else if (menuList == 2) {
            for (int i = 0; i < forceData.length; i++) {
                // Row text is 240 plus the name byte; the row value is the force index.
                rows.addElement(new int[] {240 + (forceData[i][0] & 0xff), i, 102, 0});
            }
        }
        // Counts all rows built so far, so the placeholder appears only when the menu has no row
        // at all.
        if (rows.size() == 0) {
            // unit 0 (the player): GameCanvas reads [1] of menu 12 as the unit the camera follows
            rows.addElement(new int[] {pickText, 0, 105, 0});
        }
    }

    static String rowText(int i) {
        if (i < 0 || i >= menuTexts.length) {
            return "";
        }
        return menuTexts[i];
    }

    // the highlighted row becomes the bottom bar text; in a unit list its unit is the selected one
    static void select() {
        // Only generated unit rows (kind 102) change the selection; a placeholder row does not.
        if (menuList == 1 && menuCursor >= 1 && menuCursor <= menuEntries.length) {
            int[] r = menuEntries[menuCursor - 1];
            if (r[2] == 102) {
                GameCanvas.currentIndex = r[1];
            }
        }
        GameCanvas.setMessage(null, rowText(menuCursor - 1));
    }

    // up
    static void menuNext() {
        if (menuEntries.length > 0) {
            // Moves up and wraps from the first row to the last.
            menuCursor--;
            if (menuCursor < 1) {
                menuCursor = menuEntries.length;
            }
            select();
        }
    }

    // down
    static void menuPrev() {
        if (menuEntries.length > 0) {
            // Moves down and wraps from the last row to the first.
            menuCursor++;
            if (menuCursor > menuEntries.length) {
                menuCursor = 1;
            }
            select();
        }
    }

    static int getCount(int id) {
        if (id == menuId) {
            // For the open menu this counts built rows, list expansion included.
            return menuEntries.length;
        }
        short[] s = id >= 0 && id < scripts.length ? scripts[id] : null;
        int n = 0;
        for (int p = 4; s != null && p + 3 < s.length && p < s[2]; p += 4) {
            // For other menus only the script items are counted, leaving out kind 106; list
            // templates count as one.
            if (s[p + 2] != 106) {
                n++;
            }
        }
        return n;
    }

    // rebuilds a unit list (units come and go), the cursor staying on its unit
    static void updateStage() {
        int unit = -1;
        if (menuCursor >= 1 && menuCursor <= menuEntries.length) {
            // The row value is the unit index in a unit list.
            unit = menuEntries[menuCursor - 1][1];
        }
        build();
        for (int i = 0; i < menuEntries.length; i++) {
            // If the unit is gone the cursor stays where build clamped it.
            if (menuEntries[i][2] == 102 && menuEntries[i][1] == unit) {
                menuCursor = i + 1;
            }
        }
        select();
    }

    static void updateMenu() {
        int depth = menuStack.size() / 2;
        // Same breadcrumb trim as setMenu, for menus changed without reopening.
        if (GameCanvas.textItems.size() > depth) {
            GameCanvas.textItems.setSize(depth);
        }
        if (menuList == 1) {
            // Only unit lists are rebuilt, since their rows depend on changing unit state.
            updateStage();
        }
    }

    static void confirmMenu() {
        if (menuCursor < 1 || menuCursor > menuEntries.length) {
            return;
        }
        int[] r = menuEntries[menuCursor - 1];
        // Kind 100 opens a submenu, 101 runs an action, 102 is a generated list row; labels (105)
        // do nothing.
        if (r[2] == 100) {
            openSub(r[1], r[3]);
        } else if (r[2] == 101) {
            action(r[1], r[3]);
        } else if (r[2] == 102) {
            if (menuList == 1) {
                GameCanvas.currentIndex = r[1];
            }
            // A list row uses its template's kind and target, with its own unit or force index as
            // the value.
            if (pickKind == 100) {
                openSub(pickTarget, r[1]);
            } else {
                action(pickTarget, r[1]);
            }
        }
    }

    static void openSub(int id, int value) {
        // The submenus that write themselves read their input from GameCanvas, so it is set before
        // opening: 19 gets the highlighted row, 31 and 33 the item value, and 8 starts from unit
        // 0.
        if (id == 19) {
            GameCanvas.selectedCell = menuCursor - 1;
        } else if (id == 31) {
            GameCanvas.lastSlot = value;
        } else if (id == 33) {
            GameCanvas.menuOffset = value;
        } else if (id == 8) {
            GameCanvas.currentIndex = 0;
        }
        openMenu(id);
    }

    static void action(int a, int value) {
        int[][] stats = GameCanvas.unitStats;
        int u = GameCanvas.currentIndex;
        // Gold is stats[0][4], unit 0's fifth stat; u is the selected unit.
        switch (a) {
            case 9:
                closeMenu();
                break;
            case 22: {
                // Index into the 4-int groups of itemTable; b = 4 gives text 44, stat 1, change
                // -20, cost 10 000.
                int b = GameCanvas.selectedCell & 31;
                int cost = itemTable[b * 4 + 3] * 1000;
                if (stats[0][4] < cost) {
                    GameCanvas.showDialog(getText(118));
                    break;
                }
                // Records the skill bit, then changes the stat, kept within 0..100.
                stats[u][5] |= 1 << b;
                int st = itemTable[b * 4 + 1];
                stats[u][st] = clamp(stats[u][st] + itemTable[b * 4 + 2], 0, 100);
                GameCanvas.addGold(-cost);
                returnTo(menuBack);
                break;
            }
            case 24: {
                // Menu 8 passes values 0..4 through openSub into lastSlot; row 2 means 3 guests of
                // 3 visits each, 40 %, costing 5 000.
                int o = clamp(GameCanvas.lastSlot, 0, 4) * 4;
                int cost = visitTable[o + 3] * 1000;
                boolean here = false;
                for (int i = 0; i < GameCanvas.slotCount; i++) {
                    // Only one group of guests (units with [20] == 2) may be present at a time.
                    here |= stats[i][20] == 2;
                }
                if (here) {
                    GameCanvas.showDialog(getText(120));
                } else if (stats[0][4] < cost) {
                    GameCanvas.showDialog(getText(118));
                } else {
                    // Stops early at 30 slots, yet the full cost is still paid.
                    for (int i = 0; i < visitTable[o] && GameCanvas.slotCount < 30; i++) {
                        int v = GameCanvas.slotCount++;
                        GameCanvas.spawnUnit(v, 2);
                        GameCanvas.unitStats[v][5] = visitTable[o + 1];
                        GameCanvas.unitStats[v][7] = visitTable[o + 2];
                    }
                    GameCanvas.addGold(-cost);
                    returnTo(menuBack);
                    GameCanvas.showDialog(getText(124));
                }
                break;
            }
            case 25: {
                // Maps the highlighted row (clamped to 0..4) to its unit through the slots menu 33
                // wrote.
                int v = GameCanvas.visibleSlots[clamp(menuCursor - 1, 0, 4)];
                GameCanvas.currentIndex = v;
                // menuOffset 0 sets bit 8 and any other value bit 1; either one drops the unit
                // from unit lists.
                stats[v][13] |= GameCanvas.menuOffset == 0 ? 0x100 : 0x2;
                returnTo(menuBack);
                GameCanvas.showDialog(getText(stats[v][12]) + ":\n" + getText(GameCanvas.menuOffset == 0 ? 127 : 128));
                break;
            }
            case 40:
                // Clears menus, breadcrumbs and dialog lines, and stops the music before switching
                // to state 12.
                menuStack.removeAllElements();
                GameCanvas.textItems.removeAllElements();
                GameCanvas.dialogLines.removeAllElements();
                menuActive = false;
                menuId = -1;
                stopMusic();
                GameCanvas.setScreenState(12);
                break;
            case 41:
                GameCanvas.splashIndex = 1;
                GameCanvas.lastSplashTime = 0L;
                GameCanvas.setScreenState(2);
                break;
            case 42:
                GameCanvas.running = false;
                pauseAll();
                instance.notifyDestroyed();
                break;
            case 43:
                // Value 2 toggles the sound bit, 0 or 1 sets it (menu 11 offers 1 and 0);
                // pendingUpdate makes the next runPendingUpdate start or stop the music.
                status = value == 2 ? status ^ 1 : (status & ~1) | value;
                pendingUpdate = true;
                if (menuId == 11) {
                    // After the first question the main menu follows.
                    openMenu(0);
                }
                break;
            case 44:
                GameCanvas.startBattle(-1);
                GameCanvas.setScreenState(11);
                playMusic(1);
                break;
            case 45: {
                int n = 0;
                for (int i = 1; i < GameCanvas.slotCount; i++) {
                    if (stats[i][20] == 1) {
                        n++;
                    }
                }
                // At most 5 units with [20] == 1 beside the player, and 30 slots in all.
                if (n >= 5 || GameCanvas.slotCount >= 30) {
                    GameCanvas.showDialog(getText(117));
                } else if (stats[0][4] < 20000) {
                    GameCanvas.showDialog(getText(118));
                } else {
                    int v = GameCanvas.slotCount++;
                    GameCanvas.spawnUnit(v, 1);
                    int[] s = GameCanvas.unitStats[v];
                    s[0] = randomRange(20, 80);
                    s[1] = randomRange(20, 60);
                    s[2] = randomRange(60, 100);
                    // Derived from whatever spawnUnit left in [11]: a value of 4 gives 1 200.
                    s[3] = 1000 + s[11] * 50;
                    GameCanvas.addGold(-20000);
                    GameCanvas.showDialog(getText(s[12]) + ":\n" + getText(121));
                }
                break;
            }
            case 46:
                if (value < 0) {
                    break;
                }
                // Refused while activeUnitState[0] is 0 or more; tutorial mode skips the price
                // check.
                if (GameCanvas.activeUnitState[0] >= 0) {
                    GameCanvas.showDialog(getText(119));
                } else if (!GameCanvas.tutorialMode && stats[0][4] < GameCanvas.getStat(value, 2)) {
                    GameCanvas.showDialog(getText(118));
                } else {
                    closeAll();
                    GameCanvas.startBattle(value);
                }
                break;
            case 47:
                // Needs a selected unit other than the player.
                if (u <= 0) {
                    break;
                }
                // Copies the unit's 5 pairs of entityFlags into savedItems before screen state 14
                // takes over.
                for (int slot = 0; slot < 5; slot++) {
                    GameCanvas.savedItems[slot][0] = GameCanvas.entityFlags[u][slot * 2 + 0];
                    GameCanvas.savedItems[slot][1] = GameCanvas.entityFlags[u][slot * 2 + 1];
                }
                GameCanvas.menuIndex = 4;
                GameCanvas.altText = false;
                GameCanvas.framed = true;
                // Assigned directly, not through setScreenState, and the menu is hidden without
                // clearing its stack.
                GameCanvas.screenState = 14;
                menuActive = false;
                break;
            default:
                break;
        }
    }

    static void closeAll() {
        menuStack.removeAllElements();
        GameCanvas.textItems.removeAllElements();
        menuActive = false;
        menuId = -1;
        // Also clears the suspended flag that menu 5 sets.
        GameCanvas.suspended = false;
    }

    static void drawMenu(Graphics g) {
        int sw = GameCanvas.screenWidth;
        int sh = GameCanvas.screenHeight;
        int state = GameCanvas.screenState;
        Font font = GameCanvas.fonts[1];
        // The bottom bar always shows the highlighted row.
        GameCanvas.setMessage(g, rowText(menuCursor - 1));
        // The menu screen (state 11) draws its own full background, tile strip, sprites, panel and
        // title before any list.
        if (state == 11) {
            g.setClip(0, 0, sw, sh);
            g.setColor(GameCanvas.colors[35]);
            g.fillRect(0, 0, sw, sh);
            if (tileStrip != null) {
                // The strip sits 24 pixels above the bottom bar.
                g.drawImage(tileStrip, 0, sh - GameCanvas.bottomBarHeight - 24, Graphics.TOP | Graphics.LEFT);
            }
            GameCanvas.updateSprites(g);
            int h = GameCanvas.panelHeight;
            GameCanvas.drawPanel(g, true, 0, h, h);
            g.setClip(0, 0, sw, sh);
            g.setColor(GameCanvas.colors[0]);
            GameCanvas.setSpriteBounds(7, 11, 0, sw - 22, h, 156);
            GameCanvas.drawTextBox(getText(menuTitle), 7, font, g);
        }
        // Flag bit 1 (value 2) means the rows are not drawn as a box; only the bottom bar shows
        // the highlighted one.
        if ((menuFlags >> 1 & 1) == 1) {
            // states 12 and 14 draw the bar themselves (GameCanvas.paintOverlay)
            if (state != 12 && state != 14) {
                GameCanvas.drawMessage(g);
            }
            return;
        }
        int n = menuEntries.length;
        int lh = font.getHeight() + 4;
        int w = sw - 32;
        // The box is centred vertically: 3 rows with a 16-pixel font give row height 20, box
        // height 72, and on a 320-pixel screen y 124.
        int bh = n * lh + 12;
        int y = (sh - bh) / 2;
        g.setClip(0, 0, sw, sh);
        GameCanvas.drawFrame(g, 16, y, w, bh, 0, 0, 1, false);
        for (int i = 0; i < n; i++) {
            int ty = y + 6 + i * lh;
            g.setClip(0, 0, sw, sh);
            // The highlighted row gets a filled bar and is drawn through drawTextBox; the others
            // are centred plain strings.
            if (i == menuCursor - 1) {
                g.setColor(GameCanvas.colors[20]);
                g.fillRect(19, ty, w - 6, lh);
                g.setColor(GameCanvas.colors[29]);
                GameCanvas.setSpriteBounds(6, 22, ty, w - 12, lh, 156);
                GameCanvas.drawTextBox(rowText(i), 6, font, g);
            } else {
                g.setColor(GameCanvas.colors[19]);
                g.setFont(font);
                g.drawString(rowText(i), sw >> 1, ty + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // ---- sound: tracks are /tN.wav; the chosen track is kept in track, the one started in playing

    static boolean isStateSet(int bit) {
        // Bit 0 of status is the sound setting, set by action 43.
        return (status >> bit & 1) == 1;
    }

    static void playMusic(int t) {
        // Only records the wish; the player changes in runPendingUpdate.
        track = t;
        pendingUpdate = true;
    }

    static void stopMusic() {
        track = 0;
        pendingUpdate = true;
    }

    static void playSound(int id) {
        // The id is kept even with sound off.
        sound = id;
        if (!isStateSet(0)) {
            return;
        }
        // Closes the previous effect first, so only one effect plays at a time; it plays once.
        close(effect);
        effect = start(id, 1);
    }

    static void pauseMusic() {
        if (music != null) {
            try {
                // Stops without closing, so resume can start the same player again.
                music.stop();
            } catch (Exception e) {
            }
        }
    }

    static void pauseAll() {
        close(music);
        close(effect);
        music = null;
        effect = null;
        // Resetting playing makes the next runPendingUpdate start the wanted track again.
        playing = 0;
    }

    static void resume() {
        if (music != null) {
            try {
                music.start();
            } catch (Exception e) {
            }
        }
        // Schedules a check in case track or the sound setting changed meanwhile.
        pendingUpdate = true;
    }

    // on the game thread: starts or stops the music to match track and the sound setting
    static void runPendingUpdate() {
        pendingUpdate = false;
        // Nothing plays while sound is off or the canvas is loading; the track is kept and comes
        // back afterwards.
        int want = isStateSet(0) && !GameCanvas.inLoading ? track : 0;
        // An unchanged track is left running rather than restarted.
        if (want == playing) {
            return;
        }
        close(music);
        // A loop count of -1 makes the player repeat until closed.
        music = want > 0 ? start(want, -1) : null;
        playing = want;
    }

    static Player start(int id, int loops) {
        Player p = null;
        try {
            // Track or effect id N is read from /tN.wav; a missing resource gives null.
            InputStream in = GameData.class.getResourceAsStream("/t" + id + ".wav");
            if (in == null) {
                return null;
            }
            p = Manager.createPlayer(in, "audio/x-wav");
            p.setLoopCount(loops);
            p.start();
            return p;
        } catch (Throwable e) {
            // Any failure, Errors included, closes a half-built player and returns null, so
            // callers just hold no player.
            close(p);
            return null;
        }
    }

    static void close(Player p) {
        if (p != null) {
            try {
                // Errors while closing are ignored so shutdown and track changes go on.
                p.close();
            } catch (Throwable e) {
            }
        }
    }
}
