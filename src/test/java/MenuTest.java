/*
 * JUnit tests for menu navigation. They start from the main menu through mainMenu, or from a
 * running game through play, and then assert on GameData's menu state and GameCanvas's screen
 * state. play starts a new game with -203 and answers each dialog until the player's opening
 * script has finished. The tests cover new game, about, the in-game menus and their stack, game
 * over, the camera following a picked disciple, and cursor and back rules.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    // the main menu as the player finds it after loading
    static GameCanvas mainMenu() throws Exception {
        GameCanvas canvas = Harness.start();
        // Closing any menus left by an earlier test before setting state 11 gives a main menu with
        // nothing stacked.
        GameData.closeAll();
        GameCanvas.setScreenState(11);
        return canvas;
    }

    // New game from the main menu, the opening messages read and the player's opening script over
    static void play() throws Exception {
        mainMenu();
        Harness.press(-203);
        // Up to 20000 presses while a dialog shows or unit 0 still has a script slot. Each dialog
        // gets FIRE, and key 0 otherwise just runs ticks; zeroing messageExpiry first skips each
        // dialog's wait.
        for (int i = 0; i < 20000 && (GameCanvas.screenState == 16 || GameCanvas.inputState[1] >= 0); i++) {
            GameCanvas.messageExpiry = 0;
            Harness.press(GameCanvas.screenState == 16 ? -5 : 0);
        }
        Harness.tick(1);
    }

    @Test
    public void newGameFromTheMainMenu() throws Exception {
        mainMenu();
        assertEquals(0, GameData.menuId);
        assertTrue(GameData.menuActive);
        // A stale dialog entry must be cleared when a new game starts.
        GameCanvas.dialogLines.addElement("from the last game");
        Harness.press(-203);
        assertFalse(GameCanvas.dialogLines.contains("from the last game"));
        play();
        assertEquals(12, GameCanvas.screenState);
        assertFalse(GameData.menuActive);
        // A new game starts with 250000 money.
        assertEquals(250000, GameCanvas.unitStats[0][4]);
    }

    @Test
    public void aboutShowsTheSplashesAndReturnsToTheMainMenu() throws Exception {
        mainMenu();
        Harness.press(-2);
        Harness.press(-203);
        assertEquals(2, GameCanvas.screenState);
        assertFalse(GameData.menuActive);
        // At most five FIRE presses walk through the splash screens in state 2 back to menu 0.
        for (int i = 0; i < 5 && GameCanvas.screenState == 2; i++) {
            Harness.press(-5);
        }
        assertEquals(11, GameCanvas.screenState);
        assertTrue(GameData.menuActive);
        assertEquals(0, GameData.menuId);
    }

    @Test
    public void inGameMenus() throws Exception {
        play();
        // -203 opens menu 5 and suspends the game; -202 closes it and resumes.
        Harness.press(-203);
        assertTrue(GameData.menuActive);
        assertEquals(5, GameData.menuId);
        assertTrue(GameCanvas.suspended);
        Harness.press(-202);
        assertFalse(GameData.menuActive);
        assertFalse(GameCanvas.suspended);
        Harness.press(-5);
        assertTrue(GameData.menuActive);
        assertEquals(6, GameData.menuId);
        // Confirming in menu 6 opens menu 12 and pushes two entries on menuStack. -202 pops back
        // to menu 6 with the stack empty, and a second -202 closes it.
        Harness.press(-203);
        assertEquals(12, GameData.menuId);
        assertEquals(2, GameData.menuStack.size());
        Harness.press(-202);
        assertEquals(6, GameData.menuId);
        assertEquals(0, GameData.menuStack.size());
        Harness.press(-202);
        assertFalse(GameData.menuActive);
    }

    @Test
    public void gameOverLeadsBackToTheMainMenu() throws Exception {
        // F2 takes its item; F1 (and FIRE) leave it through closeMenu
        for (int key = -203; key <= -202; key++) {
            play();
            // Twelve ticks in state 17 reach the game-over menu 21 on an empty stack.
            GameCanvas.setScreenState(17);
            Harness.tick(12);
            assertEquals(11, GameCanvas.screenState);
            assertTrue(GameData.menuActive);
            assertEquals(21, GameData.menuId);
            assertEquals(0, GameData.menuStack.size());
            Harness.press(-2);
            assertEquals(1, GameData.menuCursor);
            // Either key on row 1 goes back to menu 0 on the main menu, with no event running and
            // track 1.
            Harness.press(key);
            assertEquals(11, GameCanvas.screenState);
            assertEquals(0, GameData.menuId);
            assertEquals(0, GameData.menuStack.size());
            assertEquals(-1, GameCanvas.activeUnitState[0]);
            assertEquals(1, GameData.track);
        }
    }

    // Exit runs action 42: running = false and notifyDestroyed. It is not confirmed here: once destroyed,
    @Test
    public void theCameraFollowsTheUnitPickedInTheDiscipleList() throws Exception {
        play();
        Harness.recruit();
        Harness.recruit();
        Harness.press(-5);
        Harness.press(-203);
        assertEquals(12, GameData.menuId);
        // After two recruits, menu 12 lists two rows whose entry 1 holds distinct unit indices
        // above 0. Its cursor starts on the first of them.
        assertEquals(2, GameData.menuEntries.length);
        int first = GameData.menuEntries[0][1], second = GameData.menuEntries[1][1];
        assertTrue(first > 0 && second > 0 && first != second);
        assertEquals(first, GameCanvas.currentIndex);
        Harness.press(-2);
        // Moving down and waiting 20 ticks makes the second unit current and brings the scroll
        // within 200 of it.
        Harness.tick(20);
        assertEquals(second, GameCanvas.currentIndex);
        assertEquals(2, GameData.menuCursor);
        int dx = GameCanvas.scrollX - GameCanvas.unitPositions[second * 29];
        int dy = GameCanvas.scrollY - GameCanvas.unitPositions[second * 29 + 1];
        assertTrue(dx * dx + dy * dy < 200 * 200);
    }

    @Test
    public void menuRules() throws Exception {
        mainMenu();
        // the cursor wraps both ways
        Harness.press(-1);
        assertEquals(3, GameData.menuCursor);
        Harness.press(-2);
        assertEquals(1, GameData.menuCursor);
        // back at the root of the menu screen keeps the main menu
        Harness.press(-202);
        assertTrue(GameData.menuActive);
        assertEquals(0, GameData.menuId);
        // a sub-menu remembers where it was opened; back returns there
        play();
        Harness.recruit();
        Harness.press(-5);
        // Six rows down lands on row 7 of menu 6.
        for (int i = 0; i < 6; i++) {
            Harness.press(-2);
        }
        assertEquals(7, GameData.menuCursor);
        Harness.press(-203);
        // menu 33 is written by GameCanvas: the disciples, then Back; its 106 row is not an item
        assertEquals(33, GameData.menuId);
        assertEquals(2, GameData.menuEntries.length);
        assertEquals(GameCanvas.unitStats[GameCanvas.visibleSlots[0]][12], GameData.menuEntries[0][0]);
        assertEquals(GameData.getText(177), GameData.menuTexts[1]);
        // Menu 33 records menuBack 9 and menuOffset 1, and getCount(33) matches its two rows.
        assertEquals(9, GameData.menuBack);
        assertEquals(1, GameCanvas.menuOffset);
        assertEquals(2, GameData.getCount(33));
        Harness.press(-1);
        // -1 then confirm returns to menu 6 with the cursor back on row 7; -202 then closes the
        // menus.
        Harness.press(-203);
        assertEquals(6, GameData.menuId);
        assertEquals(7, GameData.menuCursor);
        Harness.press(-202);
        assertFalse(GameData.menuActive);
    }
}
