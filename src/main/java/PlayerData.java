/**
 * The party: Heidel (0) and Keya (1). Static state read and saved by BattleScreen; the derived
 * combat stats follow STR/VIT/INT/AGI and the equipment (GameStrings.helpTexts[0]).
 * INT is the fourth saved stat byte.
 */
public class PlayerData {
    /**
     * Index of the active hero, 0 or 1; switchHero flips it with 1 - currentPlayer.
     */
    public static byte currentPlayer;
    public static boolean partyReady;
    public static boolean canFly;
    public static byte selectedSlot;
    public static int coins;
    /**
     * Sixteen bag slots. Item -1 marks an empty slot, and addItem keeps each quantity at 9 or
     * less.
     */
    public static short[] slotItems = new short[16];
    public static byte[] slotQuantities = new byte[16];
    public static int[] quests = new int[5];
    public static int questCount;
    public static byte[] levels = new byte[2];
    /**
     * Experience still needed for the next level. It counts down, and levelUp runs once it is 0 or
     * below.
     */
    public static int[] expRemaining = new int[2];
    public static int[] health = new int[2];
    public static int[] mana = new int[2];
    public static int[] maxHealth = new int[2];
    public static int[] maxMana = new int[2];
    public static byte[] strength = new byte[2];
    public static byte[] vitality = new byte[2];
    public static byte[] agility = new byte[2];
    public static byte[] intelligence = new byte[2];
    public static short[][] equipment = new short[2][5];
    /**
     * Stays -1 until level 5 opens the first skill slot.
     */
    public static byte[] skillSlot = new byte[2];
    /** skillNames ids of each hero's three skill slots. */
    public static byte[][] skillIds = {{0, 1, 2}, {3, 4, 5}};
    public static Unit hero;
    /**
     * While this is above 0, applyStats doubles the hero Unit's attack and crit rate.
     */
    public static int boostTimer;
    public static int[] attack = new int[2];
    public static int[] defense = new int[2];
    public static int[] hitRate = new int[2];
    public static int[] critRate = new int[2];

    /** Level 1 STR, VIT, INT, AGI of Heidel and Keya, and what each level adds. */
    private static final byte[][] BASE_STATS = {{6, 6, 3, 4}, {5, 4, 6, 5}};
    private static final byte[][] GROWTH = {{2, 2, 1, 1}, {2, 1, 2, 1}};

    /** A fresh session: level 1 party, empty bag and quest log, no hero bound yet. */
    public static void initPlayers() {
        hero = null;
        currentPlayer = 0;
        partyReady = false;
        canFly = true;
        selectedSlot = -1;
        coins = 0;
        for (int i = 0; i < 16; i++) {
            slotItems[i] = -1;
            slotQuantities[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            quests[i] = -1;
        }
        questCount = 0;
        for (int p = 0; p < 2; p++) {
            levels[p] = 1;
            // expForLevel(1) is 5 * 2 * 3 = 30.
            expRemaining[p] = expForLevel(1);
            strength[p] = BASE_STATS[p][0];
            vitality[p] = BASE_STATS[p][1];
            intelligence[p] = BASE_STATS[p][2];
            agility[p] = BASE_STATS[p][3];
            for (int s = 0; s < 5; s++) {
                equipment[p][s] = -1;
            }
            skillSlot[p] = -1;
        }
        // each hero starts with the level 1 weapon: Sword Lv1 and Orb Lv1
        equipment[0][0] = 0;
        equipment[1][0] = 5;
    }

    /** A new game: both heroes at full hp and mana. */
    public static void newParty() {
        for (int p = 0; p < 2; p++) {
            applyStats(p);
            health[p] = maxHealth[p];
            mana[p] = maxMana[p];
        }
        takeHero();
    }

    /** After loadGameState: derives the stats the save does not hold. */
    public static void loadParty() {
        for (int p = 0; p < 2; p++) {
            applyStats(p);
        }
        takeHero();
    }

    /** The hero Unit takes the active hero's hp and skill. */
    private static void takeHero() {
        // hero must be bound before newParty or loadParty, because this reads it with no null
        // check.
        hero.hp = health[currentPlayer];
        // A hero with no skill slot yet (-1) still gets attack type 0.
        hero.attackType = (byte) Math.max(0, skillSlot[currentPlayer]);
    }

    /** Experience needed from the start of a level to the next one. */
    public static int expForLevel(int level) {
        // Level 1 needs 30, level 10 needs 5 * 11 * 12 = 660, and level 39 needs 8200.
        return 5 * (level + 1) * (level + 2);
    }

    /**
     * Called once expRemaining has reached 0 or below: raises the level while the overflow covers
     * the next one, up to 40, and carries what is left over.
     */
    public static void levelUp(byte player) {
        int oldLevel = levels[player];
        // At level 40 the loop stops, and any remainder at or below 0 is kept.
        while (expRemaining[player] <= 0 && levels[player] < 40) {
            levels[player]++;
            // Overflow carries over: -5 left at level 1 becomes level 2 with -5 + 60 = 55.
            expRemaining[player] += expForLevel(levels[player]);
            // stats stop at 99, as fruits do (they are saved as bytes)
            strength[player] = (byte) Math.min(99, strength[player] + GROWTH[player][0]);
            vitality[player] = (byte) Math.min(99, vitality[player] + GROWTH[player][1]);
            intelligence[player] = (byte) Math.min(99, intelligence[player] + GROWTH[player][2]);
            agility[player] = (byte) Math.min(99, agility[player] + GROWTH[player][3]);
        }
        // the first skill slot opens at level 5; slots 2 and 3 follow at 15 and 25 by level alone
        if (levels[player] >= 5 && skillSlot[player] == -1) {
            skillSlot[player] = 0;
            if (player == currentPlayer && hero != null) {
                hero.attackType = 0;
            }
        }
        // This runs before the refill, so hp and mana fill to the new maximum.
        applyStats(player);
        // Only a level actually gained refills hp and mana; a call at level 40 just recomputes.
        if (levels[player] > oldLevel) {
            // a new level refills hp and mana
            health[player] = maxHealth[player];
            mana[player] = maxMana[player];
            if (player == currentPlayer && hero != null) {
                hero.hp = health[player];
            }
        }
    }

    /** Recomputes the derived stats of a hero from its level, stats and equipment. */
    public static void applyStats(int player) {
        // Gear bonus per stat: 0 attack, 1 defense, 2 hit rate, 3 crit rate, 4 max hp, 5 max mana.
        int[] bonus = new int[6];
        for (int s = 0; s < 5; s++) {
            if (equipment[player][s] != -1) {
                for (int b = 0; b < 6; b++) {
                    bonus[b] += BattleData.gearBonus(equipment[player][s], b);
                }
            }
        }
        // Heidel at level 1 without gear gets attack 12, defense 3, hit 74, crit 5, max hp 100 and
        // max mana 25.
        attack[player] = strength[player] * 2 + bonus[0];
        defense[player] = vitality[player] / 2 + bonus[1];
        hitRate[player] = 70 + agility[player] + bonus[2];
        critRate[player] = 3 + agility[player] / 2 + bonus[3];
        maxHealth[player] = 40 + vitality[player] * 10 + bonus[4];
        maxMana[player] = 10 + intelligence[player] * 5 + bonus[5];
        // A lower maximum, for example after removing gear, clamps current hp and mana down to it.
        health[player] = Math.min(health[player], maxHealth[player]);
        mana[player] = Math.min(mana[player], maxMana[player]);
        if (player == currentPlayer && hero != null) {
            hero.maxHp = (short) maxHealth[player];
            hero.hp = Math.min(hero.hp, maxHealth[player]);
            hero.attack = (short) attack[player];
            hero.defense = (short) defense[player];
            hero.hitRate = (short) hitRate[player];
            hero.critRate = (short) critRate[player];
            hero.level = levels[player];
            // The Unit's values were just rebuilt from attack[] and critRate[], so each call
            // doubles them once, never twice.
            if (boostTimer > 0) {
                // skill 4 doubled these; its end halves them again
                hero.attack <<= 1;
                hero.critRate <<= 1;
            }
        }
    }

    /** Puts one item in the bag: onto a stack under 9, else into an empty slot. */
    public static boolean addItem(short item) {
        // Partial stacks fill first, and a new slot is taken only when none has room. Answers
        // false when neither works.
        for (int i = 0; i < 16; i++) {
            if (slotItems[i] == item && slotQuantities[i] < 9) {
                slotQuantities[i]++;
                return true;
            }
        }
        for (int i = 0; i < 16; i++) {
            if (slotItems[i] == -1) {
                slotItems[i] = item;
                slotQuantities[i] = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Full means no empty slot, so addItem may still top up a stack.
     */
    public static boolean isInventoryFull() {
        for (int i = 0; i < 16; i++) {
            if (slotItems[i] == -1) {
                return false;
            }
        }
        return true;
    }

    /** Closes the gaps (-1) in the quest log and recounts it. */
    public static void compactQuests() {
        int n = 0;
        for (int i = 0; i < 5; i++) {
            if (quests[i] != -1) {
                quests[n++] = quests[i];
            }
        }
        questCount = n;
        while (n < 5) {
            quests[n++] = -1;
        }
    }

    /** Switches the active hero: the hero Unit takes the other one's kind, stats, hp and mana. */
    public static void switchHero() {
        // Only hp is copied back from the Unit, and it must happen before the index flips.
        health[currentPlayer] = hero.hp;
        // a running boost belongs to the hero leaving
        boostTimer = 0;
        currentPlayer = (byte) (1 - currentPlayer);
        hero.kind = currentPlayer;
        // Only Keya (1) flies, and only while canFly.
        if (currentPlayer == 1 && canFly) {
            hero.moveMode = 1;
        } else {
            hero.moveMode = 0;
        }
        // takeHero sets hp first, so applyStats then clamps it to the new hero's maximum.
        takeHero();
        applyStats(currentPlayer);
    }
}
