/*
 * JUnit tests for unit scripts, visitors, timers, leaving members, death and the dialog screen,
 * driven by Harness ticks on the shared static GameCanvas state. Each test starts from newGame,
 * which leaves a tutorial-free game with six slots and the player's own script stopped. run
 * installs a byte script as a unit's command buffer; inputState then holds, per unit, the script
 * slot at index 1 and the program counter at index 2, in rows of six. Several tests hand-build
 * unit rows or links and tick once, then assert how the next update treated them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LifeTest {
    // a new game with the tutorial's dialog, event and script closed, units 0-5 left
    static void newGame() throws Exception {
        Harness.start();
        // Setting state 12 and running six ticks lets the tutorial's opening dialog appear so that
        // dismiss can close it.
        GameCanvas.setScreenState(12);
        Harness.tick(6);
        Harness.dismiss();
        // startBattle(-1) ends the tutorial event, and cutting slotCount to 6 drops every unit
        // from index 6 up.
        GameCanvas.startBattle(-1);
        GameCanvas.slotCount = 6;
        // -1 detaches unit 0 from its script so the player does not move during the tests.
        GameCanvas.setSlot(0, -1);
        GameData.closeAll();
        Harness.tick(1);
        assertEquals(12, GameCanvas.screenState);
    }

    static int run(int unit, byte[] script) {
        // Slots below blobCount belong to the stage's own scripts, so each unit's test script goes
        // in a slot of its own past them.
        int slot = GameCanvas.blobCount + unit;
        GameCanvas.commandBuffers[slot] = script;
        GameCanvas.setSlot(unit, slot);
        return slot;
    }

    @Test
    public void memberScriptWalksToAnObject() throws Exception {
        newGame();
        int m = Harness.recruit();
        // The member's area comes from resolveIndex on its column 17.
        int area = GameCanvas.resolveIndex(GameCanvas.unitStats[m][17]);
        int t = 0;
        // Finds the first entity in that area whose actionTable entry 7 is not negative. It stops
        // at entityCount - 1 even if no entity matches.
        while (t < GameCanvas.entityCount - 1 && (GameCanvas.targetValues[t] != area || GameCanvas.actionTable[t * 10 + 7] < 0)) {
            t++;
        }
        GameCanvas.unitStats[m][1] = 70;
        GameCanvas.unitStats[m][2] = 70;
        run(m, new byte[] {15, 0, 0, 15, 5, 1, 9, 0, (byte) t});
        Harness.tick(1);
        // After one tick, column 15 of the member holds the target's value, showing the script
        // picked entity t.
        assertEquals(GameCanvas.targetValues[t], GameCanvas.unitStats[m][15]);
        boolean there = false;
        for (int i = 0; i < 600 && !there; i++) {
            Harness.tick(1);
            // Arrival means the member's position entry 6 matches the target's entry 7 and the
            // squared distance is at most 15000, which is about 122 units. It must happen within
            // 600 ticks.
            there = GameCanvas.unitPositions[m * 29 + 6] == GameCanvas.actionTable[t * 10 + 7]
                    && GameCanvas.distanceSquaredTo(m, t) <= 15000;
        }
        assertTrue(there);
    }

    @Test
    public void visitorsMoneyIsPaidWhenTheyAreGone() throws Exception {
        newGame();
        GameCanvas.lastSlot = 0;
        GameCanvas.unitStats[0][4] = 100000;
        // Action 24 with 5000 in column 6 of unit 0 is expected to pay nothing while the visitor
        // still occupies slot 6.
        GameData.action(24, 0);
        Harness.dismiss();
        assertEquals(2, GameCanvas.unitStats[6][20]);
        int gold = GameCanvas.unitStats[0][4];
        GameCanvas.unitStats[0][6] = 5000;
        Harness.tick(1);
        assertEquals(gold, GameCanvas.unitStats[0][4]);
        // Dropping slotCount back to 6 removes the visitor, so the next tick pays the 5000 and
        // clears column 6. It also resets lastSlot to -1 and shows a dialog naming $5000.
        GameCanvas.slotCount = 6;
        Harness.tick(1);
        assertEquals(16, GameCanvas.screenState);
        assertEquals(gold + 5000, GameCanvas.unitStats[0][4]);
        assertEquals(0, GameCanvas.unitStats[0][6]);
        assertEquals(-1, GameCanvas.lastSlot);
        String[] lines = (String[]) GameCanvas.dialogLines.lastElement();
        assertTrue(String.join(" ", lines).contains("$5000"));
        Harness.dismiss();
    }

    @Test
    public void aVisitorRaidsOneOfTheKind3ScriptsTheAreasLink() throws Exception {
        newGame();
        GameData.action(24, 0);
        Harness.dismiss();
        int v = 6, m = Harness.recruit();
        int raid = 0;
        while (GameCanvas.kinds[raid] != 3) raid++;
        for (int r = 0; r < GameCanvas.entryCount; r++) {
            GameCanvas.entryLinks[r] = new int[] {0, raid, 0, raid};
        }
        // Both units are detached from scripts so that the tick picks a new one. The member shares
        // the visitor's area, and the visitor's column 19 points at the member.
        GameCanvas.setSlot(v, -1);
        GameCanvas.setSlot(m, -1);
        GameCanvas.unitStats[m][17] = GameCanvas.unitStats[v][17];
        GameCanvas.unitStats[m][22] = -1;
        GameCanvas.unitStats[v][19] = m;
        GameCanvas.unitStats[v][0] = 0;
        GameCanvas.unitStats[v][7] = -1;
        Harness.tick(1);
        // The visitor then runs its own slot, blobCount + 6, and the member's column 19 points
        // back at the visitor.
        assertEquals(GameCanvas.blobCount + v, GameCanvas.inputState[v * 6 + 1]);
        assertEquals(v, GameCanvas.unitStats[m][19]);
    }

    @Test
    public void helperErrandOpensTheGarageDoor() throws Exception {
        newGame();
        // Entries in actionTable come ten to an object, so this is the base of the commandTarget
        // object; its entry 9 turning non-zero counts as the door opening.
        int door = GameCanvas.commandTarget * 10;
        boolean opened = false;
        for (int i = 0; i < 600 && !opened; i++) {
            Harness.tick(1);
            opened = GameCanvas.actionTable[door + 9] != 0;
        }
        assertTrue(opened);
    }

    @Test
    public void guardsLoopTheirScripts() throws Exception {
        newGame();
        int x4 = GameCanvas.unitPositions[4 * 29], y4 = GameCanvas.unitPositions[4 * 29 + 1];
        int starts = 0, pc = 0;
        boolean moved = false;
        for (int i = 0; i < 2000; i++) {
            Harness.tick(1);
            // A program counter lower than on the last tick counts as the script starting over.
            if (GameCanvas.inputState[4 * 6 + 2] < pc) {
                starts++;
            }
            pc = GameCanvas.inputState[4 * 6 + 2];
            // On every tick, unit 4 must stay on script slot drawOffsetX and unit 5 on
            // drawOffsetY.
            assertEquals(GameCanvas.drawOffsetX, GameCanvas.inputState[4 * 6 + 1]);
            moved |= GameCanvas.unitPositions[4 * 29] != x4 || GameCanvas.unitPositions[4 * 29 + 1] != y4;
            assertEquals(GameCanvas.drawOffsetY, GameCanvas.inputState[5 * 6 + 1]);
        }
        // The guard must restart at least twice and also move away from its first position.
        assertTrue(starts >= 2 && moved);
        // a guard whose script was stopped takes it up again
        Harness.dismiss();
        // resetUnit with -1 stops unit 4's script; one tick later it is back on drawOffsetX.
        GameCanvas.resetUnit(4, -1);
        Harness.tick(1);
        assertEquals(GameCanvas.drawOffsetX, GameCanvas.inputState[4 * 6 + 1]);
    }

    @Test
    public void dialogScrollsAndWaitsBeforeItCloses() throws Exception {
        newGame();
        GameCanvas.showDialog("one\ntwo");
        assertEquals(16, GameCanvas.screenState);
        assertFalse(GameData.menuActive);
        // counters[29] holds the dialog's scroll, and -2 must lower it.
        int scroll = GameCanvas.counters[29];
        Harness.press(-2);
        assertTrue(GameCanvas.counters[29] < scroll);
        // FIRE before messageExpiry passes keeps the dialog open. Once expiry is zeroed, -203
        // closes it and empties dialogLines.
        Harness.press(-5);
        assertEquals(16, GameCanvas.screenState);
        GameCanvas.messageExpiry = 0;
        Harness.press(-203);
        assertEquals(12, GameCanvas.screenState);
        assertEquals(0, GameCanvas.dialogLines.size());
    }

    @Test
    public void membersLeaveWhenOldOrOutOfLife() throws Exception {
        newGame();
        int old = Harness.recruit(), spent = Harness.recruit();
        // Column 11 is set to 335 for old and 300 for spent, with column 3 at 400 * 50 and 300 *
        // 50.
        GameCanvas.unitStats[old][11] = 335;
        GameCanvas.unitStats[old][3] = 400 * 50;
        GameCanvas.unitStats[spent][11] = 300;
        GameCanvas.unitStats[spent][3] = 300 * 50;
        // Bit 0x8000 on the player and a zero cooldowns[0] make this tick run the check. Both
        // members get bit 0x100 in column 13 and one dialog each, texts 140 and 141 in that order.
        GameCanvas.unitStats[0][13] |= 0x8000;
        GameCanvas.cooldowns[0] = 0;
        Harness.tick(1);
        assertEquals(16, GameCanvas.screenState);
        assertEquals(2, GameCanvas.dialogLines.size());
        assertTrue(String.join(" ", (String[]) GameCanvas.dialogLines.elementAt(0)).contains(GameData.getText(140).split("\n")[0]));
        assertTrue(String.join(" ", (String[]) GameCanvas.dialogLines.elementAt(1)).contains(GameData.getText(141).split("\n")[0]));
        assertEquals(0x100, GameCanvas.unitStats[old][13] & 0x100);
        assertEquals(0x100, GameCanvas.unitStats[spent][13] & 0x100);
        assertTrue(GameCanvas.cooldowns[0] > 0);
        Harness.dismiss();
    }

    @Test
    public void deathCatchesThePlayerAndEndsTheGame() throws Exception {
        newGame();
        // Column 11 of the player set to 1320 turns unit 3 into kind 7 within one tick.
        GameCanvas.unitStats[0][11] = 1320;
        Harness.tick(1);
        assertEquals(7, GameCanvas.unitStats[3][20]);
        assertTrue(GameCanvas.unitStats[3][14] != 9);
        GameCanvas.unitStats[3][12] = 0; // the rise is drawn by drawEntity, which the ticks do not run
        // Up to 500 ticks for the game to leave state 12 for 17; twelve more ticks reach state 11
        // with menu 21.
        for (int i = 0; i < 500 && GameCanvas.screenState == 12; i++) {
            Harness.tick(1);
        }
        assertEquals(17, GameCanvas.screenState);
        Harness.tick(12);
        assertEquals(11, GameCanvas.screenState);
        assertEquals(21, GameData.menuId);
    }

    @Test
    public void scriptSleepsBranchesAndEnds() throws Exception {
        newGame();
        int m = Harness.recruit();
        int gold = GameCanvas.unitStats[0][4];
        // sleep 300 ms; compare money with 100; equal? no; greater? jump over +1; +5; end
        run(m, new byte[] {1, 3, 7, 2, 100, 12, 0, 15, 8, 0, 15, 4, 2, 0, 1, 4, 2, 0, 5});
        Harness.tick(5);
        // Five ticks in, the sleep still holds the program counter at 0.
        assertEquals(0, GameCanvas.inputState[m * 6 + 2]);
        assertEquals(gold, GameCanvas.unitStats[0][4]);
        Harness.tick(1);
        // The money is far above 100, so the greater branch skips the +1 and only +5 is added. The
        // counter ends at 19, the script's length in bytes.
        assertEquals(gold + 5, GameCanvas.unitStats[0][4]);
        assertEquals(19, GameCanvas.inputState[m * 6 + 2]);
        // goto loops back to the sleep
        run(m, new byte[] {4, 2, 0, 1, 1, 1, 5, 0, 0});
        Harness.tick(6);
        // Six ticks give two passes of add 1, taking the total from +5 to +7.
        assertEquals(gold + 7, GameCanvas.unitStats[0][4]);
        // a low byte of 128 or more: add 200, then set 200
        run(m, new byte[] {4, 2, 0, (byte) 200});
        Harness.tick(1);
        // 200 is read as 200 and not -56: +5 +2 +200 = +207, and opcode 3 then sets the money to
        // exactly 200.
        assertEquals(gold + 207, GameCanvas.unitStats[0][4]);
        run(m, new byte[] {3, 2, 0, (byte) 200});
        Harness.tick(1);
        assertEquals(200, GameCanvas.unitStats[0][4]);
    }

    @Test
    public void timersFireAndReset() throws Exception {
        newGame();
        int mode = GameCanvas.mode, gold = GameCanvas.unitStats[0][4];
        // With 90 and 180, timer 4 fires on the second tick and raises mode by one. Timer 2 fires
        // on the third tick and pays 250000.
        GameCanvas.cooldowns[4] = 90;
        GameCanvas.cooldowns[2] = 180;
        Harness.tick(1);
        assertEquals(mode, GameCanvas.mode);
        Harness.tick(1);
        assertEquals(mode + 1, GameCanvas.mode);
        // After firing, each timer reads its default less 90.
        assertEquals(GameCanvas.cooldownDefaults[4], GameCanvas.cooldowns[4] + 90);
        assertEquals(gold, GameCanvas.unitStats[0][4]);
        Harness.tick(1);
        assertEquals(gold + 250000, GameCanvas.unitStats[0][4]);
        assertEquals(GameCanvas.cooldownDefaults[2], GameCanvas.cooldowns[2] + 90);
    }

    @Test
    public void aUnitLeavingRenumbersTheOthersLinks() throws Exception {
        newGame();
        // Link lists holding unit 5 are set up so the renumbering after the removal can be
        // checked.
        GameCanvas.leftLinks[1][0] = 5;
        GameCanvas.leftLinkCounts[1] = 1;
        GameCanvas.reverseSlots[4][0] = 5;
        GameCanvas.reverseLinkedCount[4] = 1;
        GameCanvas.removeObject(2);
        // Removing unit 2 shrinks slotCount from 6 to 5. References to 5 become 4, and the reverse
        // row of unit 4 moves to row 3.
        assertEquals(5, GameCanvas.slotCount);
        assertEquals(4, GameCanvas.leftLinks[1][0]);
        assertEquals(4, GameCanvas.reverseSlots[3][0]);
    }
}
