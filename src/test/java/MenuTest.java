/*
 * A fresh game is played from the title into state 41 and its bag emptied, then each test presses
 * keys through the in-game menu (state -6) or opens the menu screen (-8) straight from play and
 * checks PlayerData, TaskTable and canvas fields after the keys. PlayerData and TaskTable are read
 * and written as static fields, so each test sets the values it depends on itself. openRow reaches
 * a menu row by pressing the left soft key, then DOWN row times, then FIRE. openFromPlay mimics a
 * switch requested from play by setting nextState and menuTarget before a single frame.
 */
import static org.junit.Assert.*;


import org.junit.Before;
import org.junit.Test;

/**
 * The in-game menu (-6) and the menu screen (-8) with a new game in play.
 */
public class MenuTest {
    private GameCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = TestDevice.freshCanvas();
        TestDevice.toMenu(canvas, false);
        TestDevice.skipStory(canvas);
        // the opening already seen: the scene opens in plain play
        TaskTable.tasks[1].state = 4;
        // setUp fails unless until reports state 41 with the limit 100, so every test starts from
        // plain play.
        assertTrue(TestDevice.until(canvas, 41, 100));
        // Coins and all 16 bag slots are cleared, so a test's own put calls fully define the bag
        // and the slot numbers it checks.
        PlayerData.coins = 0;
        for (int i = 0; i < 16; i++) {
            PlayerData.slotItems[i] = -1;
            PlayerData.slotQuantities[i] = 0;
        }
    }

    private void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            TestDevice.press(canvas, codes[i]);
        }
    }

    /** Opens row of the in-game menu (0 quests, 1 items, 2 equipment, 3 status, 4 skills, 5 select). */
    private void openRow(int row) {
        TestDevice.press(canvas, TestDevice.SOFT_LEFT);
        // Checking the menu state before stepping rows makes a failed open fail here, not in a
        // later, less clear assertion.
        assertEquals(-6, GameCanvas.currentState);
        for (int i = 0; i < row; i++) {
            TestDevice.press(canvas, TestDevice.DOWN);
        }
        TestDevice.press(canvas, TestDevice.FIRE);
    }

    private void put(int slot, int item, int count) {
        // The casts narrow to short and byte, so a count above 127 would wrap.
        PlayerData.slotItems[slot] = (short) item;
        PlayerData.slotQuantities[slot] = (byte) count;
    }

    /** Opens a screen from play as BattleScreen does (buy 4, sell 5, quest offer 7). */
    private void openFromPlay(int target) {
        // Both values are set before the frame, so the switch to -8 within that one frame sees the
        // target.
        GameCanvas.nextState = -8;
        canvas.menuTarget = target;
        TestDevice.frame(canvas);
        assertEquals(-8, GameCanvas.currentState);
    }

    @Test
    public void inGameMenuRowsWrapHeroSubmenuAndBack() {
        TestDevice.press(canvas, TestDevice.SOFT_LEFT);
        // UP from row 0 wraps to row 5, and DOWN from row 5 wraps back to 0.
        TestDevice.press(canvas, TestDevice.UP);
        assertEquals(5, canvas.menuIndex);
        TestDevice.press(canvas, TestDevice.DOWN);
        assertEquals(0, canvas.menuIndex);
        // partyReady is set before row 2 is opened, so the hero submenu offers a second hero: DOWN
        // then FIRE picks it and opens equipment screen 3.
        PlayerData.partyReady = true;
        keys(new int[] {TestDevice.DOWN, TestDevice.DOWN, TestDevice.FIRE});
        assertEquals(0, canvas.subIndex);
        TestDevice.press(canvas, TestDevice.DOWN);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(-8, GameCanvas.currentState);
        assertEquals(3, canvas.menuTarget);
        // Keya's equipment: her weapon is the one the screen unequips
        keys(new int[] {TestDevice.FIRE, TestDevice.FIRE});
        assertEquals(-1, PlayerData.equipment[1][0]);
        assertEquals(5, PlayerData.slotItems[0]);
        TestDevice.press(canvas, TestDevice.SOFT_RIGHT);
        // SOFT_RIGHT returns to the menu within 5 frames with subIndex -1, the submenu closed; a
        // second SOFT_RIGHT leaves to state -7.
        assertTrue(TestDevice.runUntil(canvas, -6, 5));
        assertEquals(-1, canvas.subIndex);
        TestDevice.press(canvas, TestDevice.SOFT_RIGHT);
        assertEquals(-7, GameCanvas.currentState);
    }

    @Test
    public void statusShowsKeyaOnlyOnceSheHasJoined() {
        openRow(3);
        assertEquals(0, canvas.menuTarget);
        // (233, 50) is in the number of Keya's STR
        int alone = TestDevice.pixel(233, 50);
        PlayerData.partyReady = true;
        TestDevice.frame(canvas);
        assertTrue(alone != TestDevice.pixel(233, 50));
    }

    @Test
    public void itemsUseShortcutEquipAndDrop() {
        put(0, 46, 2);
        put(1, 10, 1);
        put(2, 20, 1);
        // Health and hero hp start at 1 so using item 46 shows a rise.
        PlayerData.health[0] = 1;
        PlayerData.hero.hp = 1;
        int defense = PlayerData.defense[0];
        openRow(1);
        assertEquals(1, canvas.menuTarget);
        // Use, Equip, ShortCut, Drop
        keys(new int[] {TestDevice.FIRE, TestDevice.FIRE});
        assertTrue(PlayerData.health[0] > 1);
        assertEquals(1, PlayerData.slotQuantities[0]);
        // FIRE, DOWN, DOWN picks ShortCut for slot 0; then RIGHT moves to slot 1, whose Equip
        // moves item 10 into equipment[0][1] and frees the slot.
        keys(new int[] {TestDevice.FIRE, TestDevice.DOWN, TestDevice.DOWN, TestDevice.FIRE});
        assertEquals(0, PlayerData.selectedSlot);
        keys(new int[] {TestDevice.RIGHT, TestDevice.FIRE, TestDevice.DOWN, TestDevice.FIRE});
        assertEquals(10, PlayerData.equipment[0][1]);
        assertEquals(-1, PlayerData.slotItems[1]);
        assertTrue(PlayerData.defense[0] > defense);
        // UP from Use wraps to Drop; the confirm starts on No, so the next FIRE keeps item 20.
        keys(new int[] {TestDevice.RIGHT, TestDevice.FIRE, TestDevice.UP, TestDevice.FIRE});
        // asked first: No keeps it, Yes drops it
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(20, PlayerData.slotItems[2]);
        // LEFT moves the confirm to Yes before FIRE, so this time the item is dropped.
        keys(new int[] {TestDevice.FIRE, TestDevice.UP, TestDevice.FIRE, TestDevice.LEFT, TestDevice.FIRE});
        assertEquals(-1, PlayerData.slotItems[2]);
    }

    @Test
    public void skillsChooseTheSkillKeyThreeUses() {
        // At level 15 slot 1 can be chosen and sets hero.attackType to 1; the second DOWN, FIRE
        // leaves the choice at 1.
        PlayerData.levels[0] = 15;
        PlayerData.skillSlot[0] = 0;
        openRow(4);
        assertEquals(2, canvas.menuTarget);
        keys(new int[] {TestDevice.DOWN, TestDevice.FIRE});
        assertEquals(1, PlayerData.skillSlot[0]);
        assertEquals(1, PlayerData.hero.attackType);
        // the third slot opens at level 25
        keys(new int[] {TestDevice.DOWN, TestDevice.FIRE});
        assertEquals(1, PlayerData.skillSlot[0]);
    }

    @Test
    public void equipmentUnequipLowersTheStats() {
        // The attack is read before unequipping; the weapon goes back to bag slot 0 and the hero
        // unit must show the lowered value.
        int attack = PlayerData.attack[0];
        openRow(2);
        assertEquals(3, canvas.menuTarget);
        keys(new int[] {TestDevice.FIRE, TestDevice.FIRE});
        assertEquals(-1, PlayerData.equipment[0][0]);
        assertEquals(0, PlayerData.slotItems[0]);
        assertTrue(PlayerData.attack[0] < attack);
        assertEquals(PlayerData.attack[0], PlayerData.hero.attack);
    }

    @Test
    public void buyAndSellThenBackToPlay() {
        PlayerData.coins = 1000;
        // the merchant's Buy (service quest 54) opens the shop
        GameCanvas.game.completeQuest(54, -1);
        TestDevice.frames(canvas, 2);
        assertEquals(-8, GameCanvas.currentState);
        TestDevice.press(canvas, TestDevice.FIRE);
        // The expected coins follow the first shop item's price, e.g. 1000 minus that price after
        // one FIRE.
        int price = BattleData.itemPrice(BattleData.shopItems[0]);
        assertEquals(1000 - price, PlayerData.coins);
        assertEquals(BattleData.shopItems[0], PlayerData.slotItems[0]);
        // the left soft key cancels, as the help line says: nothing more is bought
        TestDevice.press(canvas, TestDevice.SOFT_LEFT);
        TestDevice.frames(canvas, 3);
        assertEquals(-7, GameCanvas.currentState);
        assertEquals(1000 - price, PlayerData.coins);
        // Quest 55 opens the sell screen; FIRE sells slot 0 for sellPrice, not for the buy price.
        GameCanvas.game.completeQuest(55, -1);
        TestDevice.frames(canvas, 2);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(1000 - price + BattleData.sellPrice(BattleData.shopItems[0]), PlayerData.coins);
        assertEquals(-1, PlayerData.slotItems[0]);
    }

    @Test
    public void buyingNeedsCoinsAndRoom() {
        openFromPlay(4);
        // Coins are 0 from setUp, so nothing is bought; afterwards all 16 slots are full, so even
        // 1000 coins buy nothing.
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(-1, PlayerData.slotItems[0]);
        PlayerData.coins = 1000;
        for (int i = 0; i < 16; i++) {
            put(i, 20, 9);
        }
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(1000, PlayerData.coins);
    }

    @Test
    public void missionItemsAreNeitherDroppedNorSold() {
        put(0, 58, 1);
        openRow(1);
        // The same drop keys as in the items test, with Yes chosen, leave mission item 58 in
        // place; selling it also changes nothing.
        keys(new int[] {TestDevice.FIRE, TestDevice.UP, TestDevice.FIRE, TestDevice.LEFT, TestDevice.FIRE});
        assertEquals(58, PlayerData.slotItems[0]);
        TestDevice.press(canvas, TestDevice.SOFT_RIGHT);
        assertTrue(TestDevice.runUntil(canvas, -6, 5));
        TestDevice.press(canvas, TestDevice.SOFT_RIGHT);
        openFromPlay(5);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(58, PlayerData.slotItems[0]);
        assertEquals(0, PlayerData.coins);
    }

    @Test
    public void equippingTheOtherHerosGearFailsUntilSheHasJoined() {
        put(0, 15, 1);
        openRow(1);
        // FIRE, DOWN, FIRE chooses Equip for item 15, which goes to equipment[1][1] only after
        // partyReady is set.
        keys(new int[] {TestDevice.FIRE, TestDevice.DOWN, TestDevice.FIRE});
        assertEquals(15, PlayerData.slotItems[0]);
        assertEquals(-1, PlayerData.equipment[1][1]);
        PlayerData.partyReady = true;
        keys(new int[] {TestDevice.FIRE, TestDevice.DOWN, TestDevice.FIRE});
        assertEquals(15, PlayerData.equipment[1][1]);
    }

    @Test
    public void questOfferAcceptThenLogAbandonTakesTheItemBack() {
        // pendingIndex picks the offered quest 36; accepting records it and puts item 58 in slot
        // 0.
        canvas.menuScreen.pendingIndex = 36;
        openFromPlay(7);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(-7, GameCanvas.currentState);
        assertEquals(36, PlayerData.quests[0]);
        assertEquals(58, PlayerData.slotItems[0]);
        openRow(0);
        assertEquals(6, canvas.menuTarget);
        keys(new int[] {TestDevice.FIRE, TestDevice.FIRE});
        // asked first
        assertEquals(1, PlayerData.questCount);
        // LEFT then FIRE answers Yes: the quest leaves the log, task 36 goes back to state 1 and
        // item 58 is removed.
        keys(new int[] {TestDevice.LEFT, TestDevice.FIRE});
        assertEquals(0, PlayerData.questCount);
        assertEquals(1, TaskTable.tasks[36].state);
        assertEquals(-1, PlayerData.slotItems[0]);
    }

    @Test
    public void questOfferRewardOneGivesTheChosenItem() {
        canvas.menuScreen.pendingIndex = 23;
        openFromPlay(7);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(3, TaskTable.tasks[23].state);
        put(0, 63, 1);
        // With state forced back to 3 and item 63 in the bag, RIGHT picks the second reward: 2 of
        // item 50, task state 4 and an empty log.
        TaskTable.tasks[23].state = 3;
        openFromPlay(7);
        keys(new int[] {TestDevice.RIGHT, TestDevice.FIRE});
        assertEquals(-7, GameCanvas.currentState);
        assertEquals(50, PlayerData.slotItems[0]);
        assertEquals(2, PlayerData.slotQuantities[0]);
        assertEquals(4, TaskTable.tasks[23].state);
        assertEquals(0, PlayerData.questCount);
    }

    @Test
    public void selectScreenQuitGameGoesToTheTitle() {
        openRow(5);
        // Row 5 switches to state 6 instead of -8; UP, FIRE then leads to -9, and LEFT, FIRE to -5
        // with inGame cleared.
        assertEquals(6, GameCanvas.currentState);
        keys(new int[] {TestDevice.UP, TestDevice.FIRE});
        assertEquals(-9, GameCanvas.currentState);
        keys(new int[] {TestDevice.LEFT, TestDevice.FIRE});
        assertEquals(-5, GameCanvas.currentState);
        assertFalse(GameCanvas.inGame);
    }
}
