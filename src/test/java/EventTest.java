/*
 * JUnit tests that drive the MIDlet through Harness key presses and ticks and then assert on the
 * static state of GameCanvas and GameData. Because that state is shared between tests, each test
 * begins with newGame, which sets screen state 12 and closes menus and dialogs. The helpers read
 * that state: lastDialog reads the newest dialog, count tallies units by their column 20, and
 * recruit drives the house menu so that a new member becomes the current unit. The tests cover the
 * tutorial event, paid events and their ratings, skill menus, guests and the outfit editor.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EventTest {
    /**
     * dialogLines holds one String[] of wrapped lines per dialog, so this joins the newest one
     * with spaces, and it returns "" when there is none so an assertEquals fails with a readable
     * value.
     */
    static String lastDialog() {
        int n = GameCanvas.dialogLines.size();
        return n == 0 ? "" : String.join(" ", (String[]) GameCanvas.dialogLines.elementAt(n - 1));
    }

    static void tickUntilDialog() {
        // The 50-tick bound keeps a test from hanging, and the loop stops as soon as any state
        // other than 12, such as a dialog, takes over.
        for (int i = 0; i < 50 && GameCanvas.screenState == 12; i++) {
            Harness.tick(1);
        }
    }

    static void paint() {
        // Draws one frame to a 176 by 220 off-screen image, since Harness.tick only runs the
        // update half of the loop and never paints.
        Harness.canvas.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
    }

    static void newGame() throws Exception {
        Harness.start();
        GameData.closeAll();
        GameCanvas.setScreenState(12);
        Harness.dismiss();
    }

    /**
     * Only slots below slotCount are counted, so units past it are ignored even if their rows
     * still hold data.
     */
    static int count(int type) {
        int n = 0;
        for (int u = 0; u < GameCanvas.slotCount; u++) {
            n += GameCanvas.unitStats[u][20] == type ? 1 : 0;
        }
        return n;
    }

    // menu 6 (FIRE in the house), row 3 "Recruit"; the new member is left as the current unit
    static int recruit() {
        // Ends the running event first; in eventCostTutorialAndRatings a startBattle(-1) leaves
        // activeUnitState[0] at -1.
        GameCanvas.startBattle(-1);
        int u = Harness.recruit();
        // Column 20 of 1 is the kind count(1) looks for, so a failed recruit shows up here and not
        // later.
        assertEquals(1, GameCanvas.unitStats[u][20]);
        return u;
    }

    @Test
    public void tutorialEventRunsToTheResults() throws Exception {
        newGame();
        // Right after newGame the tutorial is on and activeUnitState[0] holds event 0.
        assertTrue(GameCanvas.tutorialMode);
        assertEquals(0, GameCanvas.activeUnitState[0]);
        int gold = GameCanvas.unitStats[0][4];
        // Ticking until a dialog appears lets the tutorial hand over: it shows text 377, turns
        // tutorialMode off and adds units of kinds 5 and 6, whose total activeUnitState[5] must
        // match.
        tickUntilDialog();
        assertEquals(GameData.getText(377), lastDialog());
        assertFalse(GameCanvas.tutorialMode);
        assertTrue(count(5) > 0 && count(6) > 0);
        assertEquals(count(5) + count(6), GameCanvas.activeUnitState[5]);
        Harness.dismiss();
        Harness.tick(3);
        paint();
        // Moving the end time in slot 2 to one tick in the past makes the next update close the
        // event and post its results.
        GameCanvas.activeUnitState[2] = GameCanvas.currentTime() - 1;
        tickUntilDialog();
        String results = lastDialog();
        assertTrue(results, results.startsWith(GameData.getText(240) + ":"));
        assertEquals(-1, GameCanvas.activeUnitState[0]);
        // The tutorial event must leave the money in unitStats[0][4] unchanged.
        assertEquals(gold, GameCanvas.unitStats[0][4]);
        Harness.dismiss();
        assertEquals(12, GameCanvas.screenState);
    }

    @Test
    public void memberLearnsASkillThroughMenus20And19() throws Exception {
        newGame();
        int u = recruit();
        // 1000 experience is expected to raise the level in column 6 to exactly 7.
        GameCanvas.addExperience(u, 1000);
        assertEquals(7, GameCanvas.unitStats[u][6]);
        GameCanvas.unitStats[u][5] = 1;
        int gold = GameCanvas.unitStats[0][4];
        // FIRE opens menu 6 and -2 moves down a row; each -203 confirms the row under the cursor,
        // going through menus 7, 20 and 19.
        Harness.press(-5);
        Harness.press(-2);
        Harness.press(-203);
        assertEquals(7, GameData.menuId);
        Harness.press(-203);
        assertEquals(20, GameData.menuId);
        assertEquals(GameData.getText(41), GameData.menuTexts[0]);
        Harness.press(-203);
        assertEquals(19, GameData.menuId);
        Harness.press(-203);
        // The last confirm sets column 5 to 3, takes 8000 from the money and returns to menu 6.
        assertEquals(3, GameCanvas.unitStats[u][5]);
        assertEquals(gold - 8000, GameCanvas.unitStats[0][4]);
        assertEquals(6, GameData.menuId);
        GameData.closeAll();
    }

    @Test
    public void optionThroughMenu31InvitesGuests() throws Exception {
        newGame();
        GameCanvas.startBattle(-1);
        int gold = GameCanvas.unitStats[0][4];
        // Three rows down from menu 6 gives menu 8, and one more row down then confirm gives menu
        // 31, whose title is text 281.
        Harness.press(-5);
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-203);
        assertEquals(8, GameData.menuId);
        Harness.press(-2);
        Harness.press(-203);
        assertEquals(31, GameData.menuId);
        assertEquals(GameData.getText(281), GameData.getText(GameData.menuTitle));
        Harness.press(-203);
        // Confirming in menu 31 shows text 124, adds exactly two units of kind 2 and costs 2000.
        assertEquals(GameData.getText(124), lastDialog());
        assertEquals(2, count(2));
        assertEquals(gold - 2000, GameCanvas.unitStats[0][4]);
        Harness.dismiss();
        GameData.closeAll();
    }

    @Test
    public void outfitEditorCancelsAndAccepts() throws Exception {
        newGame();
        int u = recruit();
        // A copy of the member's entityFlags is kept so that both the cancel and the accept paths
        // can be compared with it.
        byte[] before = GameCanvas.entityFlags[u].clone();
        Harness.press(-203);
        assertEquals(5, GameData.menuId);
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-203);
        assertEquals(34, GameData.menuId);
        Harness.press(-203);
        assertEquals(14, GameCanvas.screenState);
        // Inside state 14, -3 changes the flags; paint runs before the check.
        Harness.press(-3);
        paint();
        assertFalse(java.util.Arrays.equals(before, GameCanvas.entityFlags[u]));
        // -203 leaves the editor back to state 12 and restores the saved flags.
        Harness.press(-203);
        assertEquals(12, GameCanvas.screenState);
        assertArrayEquals(before, GameCanvas.entityFlags[u]);
        Harness.press(-203);
        assertEquals(14, GameCanvas.screenState);
        Harness.press(-3);
        byte[] changed = GameCanvas.entityFlags[u].clone();
        // The first FIRE keeps the editor open and the second leaves it, this time keeping the
        // changed flags.
        Harness.press(-5);
        assertEquals(14, GameCanvas.screenState);
        Harness.press(-5);
        assertEquals(12, GameCanvas.screenState);
        assertArrayEquals(changed, GameCanvas.entityFlags[u]);
        assertFalse(java.util.Arrays.equals(before, changed));
        GameData.closeAll();
    }

    static String wrapped(String text) {
        // Wraps text the way the dialogs are checked here, with fonts[2] at screenWidth - 16, so
        // an expected string can be compared with lastDialog.
        return String.join(" ", GameData.wrapText(text, GameCanvas.fonts[2], GameCanvas.screenWidth - 16, 0));
    }

    @Test
    public void eventCostTutorialAndRatings() throws Exception {
        newGame();
        int[] s = GameCanvas.activeUnitState;
        // newGame leaves the event end time in slot 1 one tick past currentTime.
        assertEquals(GameCanvas.currentTime() + 1, s[1]);
        // Row 2 of menu 38 during the tutorial only shows text 119 and starts nothing.
        GameData.openMenu(38);
        GameData.menuCursor = 2;
        GameData.confirmMenu();
        assertEquals(GameData.getText(119), lastDialog());
        Harness.dismiss();
        GameCanvas.startBattle(-1);
        GameCanvas.tutorialMode = false;
        GameCanvas.unitStats[0][4] = 29000;
        GameData.openMenu(38);
        GameData.menuCursor = 3;
        GameData.confirmMenu();
        // With 29000 the row 3 event shows text 118 instead and leaves no event running (-1).
        assertEquals(GameData.getText(118), lastDialog());
        assertEquals(-1, s[0]);
        Harness.dismiss();
        GameData.openMenu(38);
        GameData.menuCursor = 2;
        GameData.confirmMenu();
        // Row 2 now closes the menu and starts event 1 for 20000 (29000 - 20000 = 9000). It ends
        // 10000 after now, and slot 2 lies 300000 beyond that.
        assertFalse(GameData.menuActive);
        assertEquals(1, s[0]);
        assertEquals(9000, GameCanvas.unitStats[0][4]);
        assertEquals(GameCanvas.currentTime() + 10000, s[1]);
        assertEquals(s[1] + 300000, s[2]);
        GameCanvas.tutorialMode = true;
        // startBattle(0) while in tutorial mode charges nothing and resets the end time to now +
        // 1.
        GameCanvas.startBattle(0);
        assertEquals(9000, GameCanvas.unitStats[0][4]);
        assertEquals(GameCanvas.currentTime() + 1, s[1]);
        // average health of the fighters, then the life gained
        int[][] ratings = {{40, 0, 271, 249}, {60, 100, 270, 248}, {90, 100, 272, 250}};
        for (int[] r : ratings) {
            Harness.dismiss();
            int life = GameCanvas.unitStats[0][3];
            // Slot 6 over slot 7 gives the average: for {40, 0, ...}, 80 / 2 = 40. Slot 8 is the
            // life r[1] below the present value, and slot 2 in the past makes updateBattle finish
            // the event at once.
            GameCanvas.activeUnitState = s = new int[] {1, 1, GameCanvas.currentTime() - 1, 0, 1, 0, r[0] * 2, 2, life - r[1]};
            GameCanvas.updateBattle();
            // Life grows by the average less 20, so 40 gives +20 and 90 gives +70. The results
            // dialog is text 241, a colon, then texts r[2] and r[3].
            assertEquals(life + r[0] - 20, GameCanvas.unitStats[0][3]);
            assertEquals(wrapped(GameData.getText(241) + ":\n\n" + GameData.getText(r[2]) + "\n" + GameData.getText(r[3])), lastDialog());
            assertEquals(-1, s[0]);
        }
        Harness.dismiss();
    }

    @Test
    public void skillMasksAndSendingAway() throws Exception {
        newGame();
        int u = recruit();
        // menu 20 lists rows for currentIndex, so it must point at the recruit before the menu
        // opens.
        GameCanvas.currentIndex = u;
        GameCanvas.unitStats[u][6] = 11;
        GameCanvas.unitStats[u][5] = 2;
        GameData.openMenu(20);
        // At level 11 with column 5 at 2, menu 20 offers texts 40 and 43 and ends with text 177.
        assertArrayEquals(new String[] {GameData.getText(40), GameData.getText(43), GameData.getText(177)}, GameData.menuTexts);
        GameData.menuCursor = 2;
        GameData.confirmMenu();
        // Confirming row 2 only selects cell 3; a second confirm tries to buy it.
        assertEquals(3, GameCanvas.selectedCell);
        GameCanvas.unitStats[0][4] = 1000;
        GameData.confirmMenu();
        // With 1000 money the purchase fails with text 118 and column 5 stays at 2.
        assertEquals(GameData.getText(118), lastDialog());
        assertEquals(2, GameCanvas.unitStats[u][5]);
        Harness.dismiss();
        GameCanvas.unitStats[u][5] = 11;
        GameData.openMenu(20);
        // Once column 5 holds 11, the first row of menu 20 becomes entry 105 with text 137.
        assertEquals(105, GameData.menuEntries[0][2]);
        assertEquals(GameData.getText(137), GameData.menuTexts[0]);
        GameData.closeAll();
        GameData.openMenu(6);
        // Row 7 of menu 6 opens menu 33, whose first row is named by the member's column 12 text.
        GameData.menuCursor = 7;
        GameData.confirmMenu();
        assertEquals(33, GameData.menuId);
        assertEquals(GameData.getText(GameCanvas.unitStats[u][12]), GameData.menuTexts[0]);
        GameData.confirmMenu();
        // Confirming sets bit 2 of column 13 but not 0x100, keeps currentIndex on the member and
        // ends the dialog with text 128.
        assertEquals(2, GameCanvas.unitStats[u][13] & 0x102);
        assertEquals(u, GameCanvas.currentIndex);
        assertTrue(lastDialog().endsWith(GameData.getText(128)));
        Harness.dismiss();
        GameData.closeAll();
    }
}
