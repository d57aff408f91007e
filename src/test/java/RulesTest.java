/*
 * Checks the party and bag rules with no canvas or scene: each test rebuilds the static party,
 * then calls PlayerData and BattleData directly and compares their results with numbers built from
 * the same helpers the game uses. Experience is kept as an amount still owed, so a negative value
 * is overflow that levelUp carries forward. The live hero Unit is checked alongside the saved
 * per-hero arrays, because level-ups, item use, gear, switching and the attack boost all have to
 * keep the two in step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The party and item rules (PlayerData, BattleData) that BattleScreen and MenuScreen rest on. */
public class RulesTest {

    /**
     * Runs before every test. All of this state is static, so without the rebuild each test would
     * start from what the previous one left. The boost timer is cleared and a new hero Unit is
     * made before newParty runs, so the assertions read back a fresh unit through PlayerData.hero.
     */
    @Before
    public void newParty() {
        // as BattleScreen's constructor does
        PlayerData.initPlayers();
        PlayerData.boostTimer = 0;
        PlayerData.hero = new Unit();
        PlayerData.newParty();
    }

    @Test
    public void levelUpCarriesOverflowAcrossLevels() {
        // a kill worth two levels and 5 more: awardKill subtracts, then calls levelUp
        PlayerData.expRemaining[0] = -(PlayerData.expForLevel(2) + 5);
        PlayerData.levelUp((byte) 0);
        assertEquals(3, PlayerData.levels[0]);
        assertEquals(PlayerData.expForLevel(3) - 5, PlayerData.expRemaining[0]);
        // The same call also refills the live unit's hp and copies the new level onto it.
        assertEquals(PlayerData.maxHealth[0], PlayerData.hero.hp);
        assertEquals(3, PlayerData.hero.level);
    }

    @Test
    public void skillSlotOpensAtLevelFive() {
        PlayerData.levels[1] = 3;
        // After the step to level 4 adds expForLevel(4), exactly 1 point is still owed, so the
        // loop stops at 4. There the skill slot is still -1.
        PlayerData.expRemaining[1] = 1 - PlayerData.expForLevel(4);
        PlayerData.levelUp((byte) 1);
        assertEquals(4, PlayerData.levels[1]);
        assertEquals(-1, PlayerData.skillSlot[1]);
        // Zero owed counts as reached, so the next call moves to level 5, where skill slot 0
        // opens.
        PlayerData.expRemaining[1] = 0;
        PlayerData.levelUp((byte) 1);
        assertEquals(5, PlayerData.levels[1]);
        assertEquals(0, PlayerData.skillSlot[1]);
    }

    @Test
    public void levelStopsAtForty() {
        // From level 38, a huge overflow would climb far past the cap. Strength starts one below
        // 99 and must end at exactly 99 after the growth.
        PlayerData.levels[0] = 38;
        PlayerData.strength[0] = 98;
        PlayerData.expRemaining[0] = -10000000;
        PlayerData.levelUp((byte) 0);
        assertEquals(40, PlayerData.levels[0]);
        // a saved byte: growth must not wrap it negative
        assertEquals(99, PlayerData.strength[0]);
    }

    @Test
    public void expForLevelIsNeverZero() {
        // the HUD divides by it, level 40 included
        for (int level = 0; level <= 40; level++) {
            // Every level from 0 up to the cap must return a positive need.
            assertTrue(PlayerData.expForLevel(level) > 0);
        }
    }

    @Test
    public void itemsStackToNineThenTakeANewSlot() {
        // The same potion is added ten times: slot 0 fills to nine, the tenth starts slot 1 with
        // 1, and each add reports success.
        for (int i = 0; i < 10; i++) {
            assertTrue(PlayerData.addItem((short) 46));
        }
        assertEquals(9, PlayerData.slotQuantities[0]);
        assertEquals(46, PlayerData.slotItems[1]);
        assertEquals(1, PlayerData.slotQuantities[1]);
    }

    @Test
    public void fullBagRefusesNewItemsButFillsStacks() {
        // Sixteen different ids take the sixteen slots, one each, and the bag is not full before
        // any of these adds.
        for (short item = 0; item < 16; item++) {
            assertFalse(PlayerData.isInventoryFull());
            PlayerData.addItem(item);
        }
        assertTrue(PlayerData.isInventoryFull());
        // Once the bag is full a new id is refused, but id 3, already held in slot 3, still stacks
        // to 2.
        assertFalse(PlayerData.addItem((short) 47));
        assertTrue(PlayerData.addItem((short) 3));
        assertEquals(2, PlayerData.slotQuantities[3]);
    }

    @Test
    public void potionsHealUpToTheMaximum() {
        // Fifty below the maximum: item 46's heal is clipped at the maximum on both the saved
        // health and the live unit's hp.
        PlayerData.hero.hp = PlayerData.health[0] = PlayerData.maxHealth[0] - 50;
        assertTrue(BattleData.useItem(0, 46));
        assertEquals(PlayerData.maxHealth[0], PlayerData.health[0]);
        assertEquals(PlayerData.maxHealth[0], PlayerData.hero.hp);
        // Item 50 restores up to 300 mana, bounded by the second hero's maximum. Item 0 cannot be
        // used, so that call returns false.
        PlayerData.mana[1] = 0;
        BattleData.useItem(1, 50);
        assertEquals(Math.min(300, PlayerData.maxMana[1]), PlayerData.mana[1]);
        assertFalse(BattleData.useItem(0, 0));
    }

    @Test
    public void fruitsRaiseTheStatAndWhatItDrives() {
        int maxHp = PlayerData.maxHealth[0];
        // Item 53 leaves vitality at 7 and raises max health, and the raised maximum is also
        // copied to the live unit.
        BattleData.useItem(0, 53);
        assertEquals(7, PlayerData.vitality[0]);
        assertTrue(PlayerData.maxHealth[0] > maxHp);
        assertEquals(PlayerData.maxHealth[0], PlayerData.hero.maxHp);
        // With intelligence already at 99, item 54 leaves it at 99.
        PlayerData.intelligence[1] = 99;
        BattleData.useItem(1, 54);
        assertEquals(99, PlayerData.intelligence[1]);
    }

    @Test
    public void equipmentMovesTheStats() {
        int attack = PlayerData.attack[0];
        // Putting gear 4 in hero 0's first equipment slot must swap exactly gear 0's bonus for
        // gear 4's in attack. The live unit picks up the new value through applyStats.
        PlayerData.equipment[0][0] = 4;
        PlayerData.applyStats(0);
        assertEquals(attack - BattleData.gearBonus(0, 0) + BattleData.gearBonus(4, 0), PlayerData.attack[0]);
        assertEquals(PlayerData.attack[0], PlayerData.hero.attack);
        // Hero 0 can wear gear 4 but not gear 9, and item 60 has sell price -1.
        assertTrue(BattleData.canEquip(0, 4));
        assertFalse(BattleData.canEquip(0, 9));
        assertEquals(-1, BattleData.sellPrice(60));
    }

    @Test
    public void switchingHeroesSwapsTheUnit() {
        // partyReady is set as it is once the second hero has joined. Hero 0's hp of 7 goes out
        // with him; hero 1 comes in at full health with his own attack, and switching back brings
        // back the 7.
        PlayerData.partyReady = true;
        PlayerData.hero.hp = 7;
        PlayerData.switchHero();
        assertEquals(1, PlayerData.currentPlayer);
        assertEquals(1, PlayerData.hero.kind);
        assertEquals(PlayerData.maxHealth[1], PlayerData.hero.hp);
        assertEquals(PlayerData.attack[1], PlayerData.hero.attack);
        PlayerData.switchHero();
        assertEquals(0, PlayerData.hero.kind);
        assertEquals(7, PlayerData.hero.hp);
    }

    @Test
    public void levelUpDuringBoostKeepsTheBoostToUndo() {
        // A running boost (timer 50) and zero experience owed: the level-up applies the new
        // level's stats and keeps them doubled on the unit.
        PlayerData.boostTimer = 50;
        PlayerData.expRemaining[0] = 0;
        PlayerData.levelUp((byte) 0);
        // the boost's end halves attack and crit: they must come back to the new level's values
        assertEquals(PlayerData.attack[0], PlayerData.hero.attack >> 1);
        assertEquals(PlayerData.critRate[0], PlayerData.hero.critRate >> 1);
    }

    @Test
    public void switchingDuringBoostDropsIt() {
        // Switching with the boost still running clears its timer, and the incoming hero carries
        // his plain attack with no doubling.
        PlayerData.boostTimer = 50;
        PlayerData.switchHero();
        assertEquals(0, PlayerData.boostTimer);
        assertEquals(PlayerData.attack[1], PlayerData.hero.attack);
    }

    @Test
    public void questLogCloseGaps() {
        // Two quests are logged, then the first is cleared to -1. compactQuests moves 21 down to
        // index 0, leaves -1 behind it and counts 1.
        PlayerData.quests[PlayerData.questCount++] = 13;
        PlayerData.quests[PlayerData.questCount++] = 21;
        PlayerData.quests[0] = -1;
        PlayerData.compactQuests();
        assertEquals(1, PlayerData.questCount);
        assertEquals(21, PlayerData.quests[0]);
        assertEquals(-1, PlayerData.quests[1]);
    }

    @Test
    public void dropsNothingOrTheQuestItem() {
        // Drops depend on task states, so the table is reset first. Kinds 0, 60 and 41 return -1
        // here; once task 23 is at state 2, kind 12 returns item 63.
        TaskTable.init();
        assertEquals(-1, BattleData.dropItem(0, 5));
        assertEquals(-1, BattleData.dropItem(60, 5));
        assertEquals(-1, BattleData.dropItem(41, 5));
        TaskTable.tasks[23].state = 2;
        assertEquals(63, BattleData.dropItem(12, 5));
    }
}
