/**
 * Static tables and lookups for skills, items, quests, dialogue and unit templates. The game state
 * they read and change lives in PlayerData and TaskTable.
 */
public class BattleData {
    // ---- skills, items, equipment, shop, drops ----
    /** Mana costs of skills 0..5 (skillDescriptions), 6 Keya's plain shot, 7 and 8 boss shots. */
    private static final int[] SKILL_COSTS = {10, 50, 50, 20, 20, 100, 1, 0, 0};
    /** Attack added by each skill id. */
    private static final int[] SKILL_POWERS = {15, 10, 60, 15, 0, 40, 0, 10, 20};
    /** The inn's price, as the prompt (hintTexts[15]) says. */
    public static final int innPrice = 100;
    /** What the merchant sells: the potions, then Lv1 and Lv2 of every gear kind. */
    public static short[] shopItems = {46, 47, 48, 49, 50, 51, 0, 1, 5, 6, 10, 11, 15, 16, 20, 21, 25, 26, 30, 31, 35, 36};
    /** Per gear slot (Weapon, Head, Body, Limb) and level: Attack, Defence, Hit, Critical, HP, MP. */
    private static final int[][][] GEAR_BONUS = {
        {{5, 0, 0, 0, 0, 0}, {12, 0, 0, 0, 0, 0}, {22, 0, 0, 0, 0, 0}, {35, 0, 0, 0, 0, 0}, {50, 0, 0, 0, 0, 0}},
        {{0, 2, 0, 0, 0, 10}, {0, 4, 0, 0, 0, 20}, {0, 7, 0, 0, 0, 30}, {0, 10, 0, 0, 0, 40}, {0, 14, 0, 0, 0, 50}},
        {{0, 3, 0, 0, 20, 0}, {0, 6, 0, 0, 40, 0}, {0, 10, 0, 0, 70, 0}, {0, 15, 0, 0, 100, 0}, {0, 21, 0, 0, 150, 0}},
        {{0, 1, 2, 1, 0, 0}, {0, 2, 4, 2, 0, 0}, {0, 3, 6, 3, 0, 0}, {0, 4, 8, 4, 0, 0}, {0, 5, 10, 5, 0, 0}}
    };
    /** Trinkets 40..45: Ruby Ring, Diamond Ring, Eyepatch, Pipe, Crystal Ball, Cross Badge. */
    private static final int[][] TRINKET_BONUS = {
        {10, 0, 0, 0, 0, 0}, {0, 10, 0, 0, 0, 0}, {0, 0, 10, 0, 0, 0}, {0, 0, 0, 8, 0, 0}, {0, 0, 0, 0, 0, 100}, {0, 0, 0, 0, 100, 0}
    };
    /**
     * Indexed by gear level (item % 5) and the same for every kind. Any Lv3 piece (item % 5 == 2)
     * costs 1200 and sells for 600.
     */
    private static final int[] GEAR_PRICES = {100, 400, 1200, 3000, 6000};
    /** Healing Lv1..3, Mana Lv1..3, the four fruits. */
    private static final int[] USE_PRICES = {30, 100, 250, 40, 120, 300, 2000, 2000, 2000, 2000};
    /**
     * Indexed by potion level: item - 46 for healing potions, item - 49 for mana potions.
     */
    private static final int[] RESTORE = {100, 300, 500};

    public static int skillCost(int id) {
        // Valid ids are 0..8; any other id throws ArrayIndexOutOfBoundsException.
        return SKILL_COSTS[id];
    }

    public static int skillPower(int id) {
        return SKILL_POWERS[id];
    }

    /** Equipment slot of an item: 0..3 for the 40 gear items (kind / 2), 4 for trinkets, else -1. */
    public static int equipSlot(int item) {
        // Ids 0..9 are slot 0, 10..19 slot 1, 20..29 slot 2 and 30..39 slot 3.
        if (item >= 0 && item < 40) {
            return item / 10;
        }
        if (item >= 40 && item < 46) {
            return 4;
        }
        return -1;
    }

    /** Sword, Cap, Coat, Boots are Heidel's; Orb, Hat, Robe, Wings Keya's; trinkets fit both. */
    public static boolean canEquip(int player, int item) {
        if (item >= 0 && item < 40) {
            // item / 5 is the kind 0..7, and its parity is the owner. Item 17 is kind 3, which is
            // odd, so it belongs to player 1.
            return item / 5 % 2 == player;
        }
        return item >= 40 && item < 46;
    }

    /** Bonus of a gear item to stat 0 Attack, 1 Defence, 2 Hit, 3 Critical, 4 HP, 5 MP. */
    public static int gearBonus(int item, int stat) {
        if (item >= 0 && item < 40) {
            // The row is the slot (item / 10) and the column the level (item % 5). Item 17 reads
            // [1][2], which gives Defence 7 and MP 30.
            return GEAR_BONUS[item / 10][item % 5][stat];
        }
        if (item >= 40 && item < 46) {
            // Trinket 40 is row 0, through trinket 45 at row 5.
            return TRINKET_BONUS[item - 40][stat];
        }
        return 0;
    }

    public static boolean isMissionItem(int item) {
        // Items 56..63 are the mission items, including the quest drops 56, 61, 62 and 63.
        return item >= 56 && item <= 63;
    }

    /** Buy price; mission items have none. */
    public static int itemPrice(int item) {
        // The ranges are tested in rising order, so each test relies on the ones before it. 0..39
        // are gear, 40..45 trinkets, 46..55 usables, and everything from 56 up costs 0.
        if (item < 40) {
            return GEAR_PRICES[item % 5];
        }
        if (item < 46) {
            // Every trinket has the same price.
            return 2500;
        }
        if (item < 56) {
            return USE_PRICES[item - 46];
        }
        return 0;
    }

    /** Half the price; -1 for mission items, which the merchant does not take. */
    public static int sellPrice(int item) {
        if (isMissionItem(item)) {
            return -1;
        }
        // Integer division rounds down, so item 46 (price 30) sells for 15.
        return itemPrice(item) / 2;
    }

    /**
     * Potions restore 100/300/500 hp (46..48) or mana (49..51) up to the maximum; fruits (52..55)
     * add 1 to STR, VIT, INT, AGI up to 99. Other items do nothing and give false.
     */
    public static boolean useItem(int player, int item) {
        if (item >= 46 && item <= 48) {
            // The sum is capped at the maximum. For the current player the field unit's hp is
            // copied too, so the unit on the field and the stored value stay equal. Mana has no
            // such copy.
            PlayerData.health[player] = Math.min(PlayerData.maxHealth[player], PlayerData.health[player] + RESTORE[item - 46]);
            if (player == PlayerData.currentPlayer && PlayerData.hero != null) {
                PlayerData.hero.hp = PlayerData.health[player];
            }
            return true;
        }
        if (item >= 49 && item <= 51) {
            PlayerData.mana[player] = Math.min(PlayerData.maxMana[player], PlayerData.mana[player] + RESTORE[item - 49]);
            return true;
        }
        if (item >= 52 && item <= 55) {
            byte[] stat;
            if (item == 52) {
                stat = PlayerData.strength;
            } else if (item == 53) {
                stat = PlayerData.vitality;
            } else if (item == 54) {
                stat = PlayerData.intelligence;
            } else {
                stat = PlayerData.agility;
            }
            // The value stops at 99, which keeps it inside the byte range.
            stat[player] = (byte) Math.min(99, stat[player] + 1);
            // Called after the stat changes, so anything it derives from the stat sees the new
            // value.
            PlayerData.applyStats(player);
            return true;
        }
        return false;
    }

    /**
     * What a killed unit leaves, -1 for nothing. Quest items come from their monsters while the
     * quest wants them; other monsters sometimes leave a potion, a gear item of their level or
     * a fruit.
     */
    public static short dropItem(int kind, int level) {
        // golden slime: the lost Seeds of quest 23, while it is taken (accepting sets state 3) and
        // until they are in the bag
        if (kind == 12 && TaskTable.tasks[23].state >= 2 && TaskTable.tasks[23].state <= 3 && !inBag(63)) {
            // There is no random roll, so every kill gives the Seeds until one is in the bag.
            return 63;
        }
        // evil spirit: the Broken Ring of quest 24, once
        if (kind == 23 && TaskTable.tasks[24].state >= 1 && TaskTable.tasks[24].state <= 3) {
            // There is no roll and no bag check: each kill gives item 62 while task 24 is at state
            // 1..3.
            return 62;
        }
        // Woodland slimes and dragons: the Mana potion Lante asks for (quest 15)
        if ((kind == 11 || kind == 13) && TaskTable.tasks[15].state == 2 && Drawing.randomInt(4) == 0) {
            return 49;
        }
        // the far bank's monsters, where Greedy Island's food is still found: the Local Special
        // that quests 17 and 18 want
        if (kind >= 27 && kind <= 29 && (TaskTable.tasks[17].state == 1 || TaskTable.tasks[18].state == 1) && Drawing.randomInt(4) == 0) {
            return 61;
        }
        // sandworms: Annie's lost supplies, while quest 30 or 31 (for which abandoning takes them
        // back) is taken and until they are in the bag
        if (kind == 17 && (TaskTable.tasks[30].state >= 2 && TaskTable.tasks[30].state <= 3 || TaskTable.tasks[31].state >= 2 && TaskTable.tasks[31].state <= 3) && !inBag(56) && Drawing.randomInt(4) == 0) {
            return 56;
        }
        // only monsters (kinds 10..39 and the caterpillar 130) leave the common drops
        if ((kind < 10 || kind >= 40) && kind != 130) {
            return -1;
        }
        // The potion tier rises every 14 levels and stops at 2. Level 20 gives tier 1, and level
        // 30 gives tier 2.
        int tier = Math.min(2, level / 14);
        // Out of 200: 0..15 give a healing potion (8%), 16..23 a mana potion (4%), 24..27 a gear
        // item (2%), 28 a fruit (0.5%). Everything else gives nothing.
        int roll = Drawing.randomInt(200);
        if (roll < 16) {
            return (short) (46 + tier);
        }
        if (roll < 24) {
            return (short) (49 + tier);
        }
        if (roll < 28) {
            // A random kind 0..7 times 5, plus a level that rises every 8 levels up to 4. Kind 3
            // at level 20 gives 15 + 2 = 17.
            return (short) (Drawing.randomInt(8) * 5 + Math.min(4, level / 8));
        }
        if (roll < 29) {
            return (short) (52 + Drawing.randomInt(4));
        }
        return -1;
    }

    private static boolean inBag(int item) {
        // Only the first 16 slots are searched.
        for (int i = 0; i < 16; i++) {
            if (PlayerData.slotItems[i] == item) {
                return true;
            }
        }
        return false;
    }

    // ---- dialogue scripts and the people's quests ----
    /**
     * dialogueScripts[script][step] = {portrait, dialogueLine}: one conversation a script, one
     * GameStrings.dialogueLines entry a step. Portraits ("<n>.png"): -1 none, 0 Heidel, 1 Keya (both
     * drawn left), 2 Blackbeard, 3 Whitebeard, 4 a man, 5 a woman, 6 a scholar or villager.
     */
    public static final int[][][] dialogueScripts = {
        {{0, 0}, {2, 1}, {0, 2}, {2, 3}},                                   // 0 the dream
        {{0, 4}, {0, 5}, {2, 6}},                                           // 1 the dream, lost
        {{0, 7}},                                                           // 2 falling
        {{0, 8}},                                                           // 3 waking up
        {{3, 31}},                                                          // 4 Whitebeard
        {{3, 11}, {0, 12}, {3, 13}, {0, 14}, {3, 15}, {0, 16}, {3, 17}, {0, 18},
            {3, 19}, {0, 20}, {3, 21}, {0, 22}, {3, 23}, {0, 24}, {3, 25}, {0, 26}}, // 5 quest 7
        {{0, 27}, {4, 28}, {0, 29}, {4, 30}},                               // 6 quest 2 done
        {{4, 34}},                                                          // 7 sailor
        {{5, 56}},                                                          // 8 innkeeper
        {{5, 58}},                                                          // 9 saved (53)
        {{5, 48}},                                                          // 10 rested (56)
        {{4, 57}},                                                          // 11 merchant
        {{6, 40}},                                                          // 12 Lante, quest 13
        {{4, 35}},                                                          // 13 guide
        {{4, 39}},                                                          // 14 drinker
        {{5, 41}},                                                          // 15 quest 14 done
        {{6, 42}},                                                          // 16 Lante, quest 15
        {{6, 43}},                                                          // 17 quest 15 done
        {{4, 49}, {0, 50}, {4, 51}, {0, 52}, {4, 53}},                      // 18 quest 16
        {{4, 54}},                                                          // 19 quest 19 done
        {{5, 44}, {0, 45}, {5, 46}},                                        // 20 quest 17
        {{5, 47}},                                                          // 21 quests 17/18 done
        {{4, 212}},                                                         // 22 quest 48
        {{4, 213}},                                                         // 23 quest 48 done
        {{4, 33}},                                                          // 24 quest 49
        {{4, 37}},                                                          // 25 quest 50
        {{3, 119}, {0, 120}, {1, 121}, {3, 122}, {3, 123}, {0, 124}, {3, 125}, {0, 126},
            {3, 127}, {0, 128}, {3, 129}, {0, 130}, {1, 131}, {3, 132}},    // 26 quest 12
        {{0, 148}, {3, 149}, {1, 150}, {3, 151}, {0, 152}, {3, 153}, {0, 154}, {3, 155}}, // 27 quest 9
        {{0, 60}, {4, 61}, {0, 62}, {1, 63}},                               // 28 thrown off the ship
        {{0, 64}, {1, 65}, {0, 66}, {1, 67}, {0, 68}, {1, 69}, {0, 70}, {1, 71}, {0, 72}}, // 29 Keya
        {{0, 73}, {4, 74}, {0, 75}, {4, 76}, {4, 77}},                      // 30 quest 13 done
        {{4, 79}},                                                          // 31 thanks
        {{4, 78}},                                                          // 32 quest 21
        {{4, 80}},                                                          // 33 quest 23
        {{4, 81}},                                                          // 34 quest 23 done
        {{4, 82}},                                                          // 35 Woodland
        {{4, 85}},                                                          // 36 Woodland
        {{4, 86}},                                                          // 37 camp
        {{4, 84}},                                                          // 38 quest 51
        {{4, 83}},                                                          // 39 low tide
        {{4, 87}, {0, 88}},                                                 // 40 still alive
        {{1, 89}, {0, 90}},                                                 // 41 the desert
        {{0, 91}, {1, 92}},                                                 // 42 quicksand
        {{0, 93}, {1, 94}},                                                 // 43 nothing
        {{0, 95}},                                                          // 44 skeletons
        {{4, 96}},                                                          // 45 quest 26
        {{4, 97}},                                                          // 46 quest 26 done
        {{5, 98}},                                                          // 47 quest 28 (Annie)
        {{0, 100}, {4, 101}, {4, 102}},                                     // 48 quest 28 done (Damoss)
        {{4, 114}, {4, 99}},                                                // 49 Damoss
        {{5, 103}},                                                         // 50 quest 29 done
        {{5, 104}},                                                         // 51 quest 30
        {{0, 105}, {5, 106}, {5, 107}},                                     // 52 quest 30 done
        {{4, 108}},                                                         // 53 quest 31 done
        {{4, 237}},                                                         // 54 quest 32
        {{4, 238}},                                                         // 55 quest 32 done
        {{4, 109}},                                                         // 56 thirsty
        {{4, 110}, {4, 111}},                                               // 57 quest 33
        {{4, 112}},                                                         // 58 help
        {{4, 113}},                                                         // 59 saved
        {{0, 115}, {1, 116}, {1, 117}, {0, 118}},                           // 60 no loot
        {{0, 133}, {1, 134}},                                               // 61 the wreck
        {{1, 135}, {0, 136}, {1, 137}},                                     // 62 repairs
        {{1, 138}, {0, 139}},                                               // 63 chilly
        {{2, 140}, {0, 141}},                                               // 64 the captain
        {{0, 142}},                                                         // 65 bones
        {{1, 143}, {0, 144}},                                               // 66 another ball
        {{4, 145}, {0, 146}, {4, 147}},                                     // 67 back to harbour
        {{1, 156}, {0, 157}, {1, 158}, {0, 159}},                           // 68 Greedy Island
        {{0, 160}, {6, 161}, {0, 162}, {6, 163}},                           // 69 quest 38
        {{0, 164}, {6, 165}, {6, 166}, {6, 167}, {0, 168}, {6, 169}, {0, 170}, {6, 171}}, // 70 quest 38 done
        {{6, 172}},                                                         // 71 silence
        {{6, 173}},                                                         // 72 quest 39
        {{6, 174}},                                                         // 73 quest 39 done
        {{6, 175}, {0, 176}, {6, 177}, {0, 178}, {6, 179}},                 // 74 quest 41
        {{6, 180}},                                                         // 75 quest 41 done
        {{5, 181}},                                                         // 76 quest 42
        {{4, 182}},                                                         // 77 quest 42 done
        {{4, 183}},                                                         // 78 Sanjay
        {{5, 184}},                                                         // 79 quest 43
        {{5, 185}},                                                         // 80 quest 43 done
        {{6, 186}, {1, 187}, {0, 188}, {6, 189}, {0, 190}, {6, 191}},       // 81 quest 36 done
        {{0, 192}, {6, 193}},                                               // 82 quest 44 done
        {{6, 194}},                                                         // 83 villager
        {{6, 195}},                                                         // 84 villager ship
        {{6, 196}},                                                         // 85 quest 52
        {{6, 197}, {0, 198}, {6, 199}},                                     // 86 welcome
        {{6, 200}},                                                         // 87 Andrei
        {{2, 201}, {0, 202}},                                               // 88 the guardian
        {{0, 203}, {1, 204}, {0, 205}, {1, 206}},                           // 89 the treasure
        {{3, 207}, {0, 208}, {3, 209}, {1, 210}, {3, 211}},                 // 90 back in town
        {{3, 214}, {0, 215}, {3, 216}, {0, 217}, {3, 218}, {0, 219}, {3, 220}, {0, 221},
            {3, 222}, {0, 223}, {3, 224}},                                  // 91 the real Blackbeard
        {{1, 225}, {0, 226}, {1, 227}, {0, 228}, {1, 229}, {0, 230}, {0, 231}, {1, 232},
            {0, 233}, {1, 234}, {0, 235}, {1, 236}},                        // 92 farewell
        {{1, 239}, {0, 240}, {1, 241}},                                     // 93 the bridge
        {{0, 9}, {4, 10}},                                                  // 94 the Juggernaut
        {{4, 32}},                                                          // 95 good fortunes
        {{4, 36}},                                                          // 96 the road
        {{4, 38}}                                                           // 97 pirates
    };

    /**
     * People: {scene, npc (the unit's scriptId), talk script}; one with no row says script 71.
     * Scenes: 1 the inn, 2 Pirate Town, 4 the Desert, 5 and 10 Woodland, 20 The Lost
     * Sea, 29 the Ghost Ship, 30 Greedy Island, 31 the Dark Cave; 0 the cabin and 56 the ending
     * have no one to talk to.
     */
    private static final int[][] PEOPLE = {
        {1, 1, 8}, {1, 2, 97},
        {2, 1, 4}, {2, 2, 7}, {2, 4, 11}, {2, 5, 97}, {2, 6, 13}, {2, 7, 12}, {2, 8, 14}, {2, 9, 95}, {2, 10, 96},
        {4, 12, 49}, {4, 13, 56}, {4, 14, 37},
        {5, 1, 35},
        {10, 1, 39}, {10, 2, 36}, {10, 3, 96},
        {30, 18, 87}, {30, 19, 83}, {30, 20, 84}, {31, 16, 78}
    };

    /**
     * Quests: {quest, scene and npc offering it, task that must be done first, scene and npc it is
     * handed in to (state 3), questScript, questDoneScript}. The story steps that the scene files
     * set keep the main quests in the story's order: 11 (the second firedrake ball) before 12, 35
     * (back from the Ghost Ship) before 9, 45 (the treasure) before 52.
     */
    private static final int[][] QUESTS = {
        {7, 2, 1, 0, -1, -1, 5, -1},
        {2, 2, 1, 7, 2, 2, -1, 6},
        {12, 2, 1, 11, -1, -1, 26, -1},
        {9, 2, 1, 35, -1, -1, 27, -1},
        {49, 2, 2, 12, -1, -1, 24, -1},
        {50, 2, 2, 0, -1, -1, 25, -1},
        {53, 1, 1, 0, -1, -1, 9, -1},
        {56, 1, 1, 0, -1, -1, 10, -1},
        {54, 2, 4, 0, -1, -1, -1, -1},
        {55, 2, 4, 0, -1, -1, -1, -1},
        {13, 2, 7, 0, 5, 1, 12, 30},
        {20, 5, 1, 13, 2, 7, -1, 31},
        {14, 2, 6, 0, 1, 1, -1, 15},
        {15, 2, 7, 0, 2, 7, 16, 17},
        {16, 2, 8, 0, 2, 8, 18, -1},
        {19, 2, 8, 0, 2, 8, -1, 19},
        {17, 2, 9, 0, 2, 9, 20, 21},
        {48, 2, 10, 0, 2, 10, 22, 23},
        {51, 10, 1, 0, -1, -1, 38, -1},
        {18, 10, 3, 0, 10, 3, -1, 21},
        {52, 30, 20, 45, -1, -1, 85, -1},
        {21, 10, 2, 0, 10, 2, 32, 31},
        {23, 10, 2, 0, 10, 2, 33, 34},
        {26, 4, 14, 0, 4, 14, 45, 46},
        {28, 4, 11, 0, 4, 12, 47, 48},
        {29, 4, 12, 28, 4, 11, -1, 50},
        {30, 4, 11, 0, 4, 11, 51, 52},
        {31, 4, 11, 30, 4, 12, -1, 53},
        {32, 4, 13, 0, 4, 13, 54, 55},
        {33, 4, 13, 32, -1, -1, 57, -1},
        {42, 30, 15, 0, 31, 16, 76, 77},
        {43, 30, 15, 42, 30, 15, 79, 80},
        {36, 31, 16, 0, 30, 18, -1, 81},
        {44, 30, 18, 36, 30, 18, -1, 82},
        {38, 30, 19, 0, 30, 17, 69, 70},
        {39, 30, 17, 38, 30, 17, 72, 73},
        {41, 30, 17, 39, 30, 17, 74, 75}
    };

    /**
     * A scene and npc pair with no row in PEOPLE gets script 71.
     */
    public static int talkScript(int scene, int npc) {
        int row = npcTalkIndex(scene, npc);
        return row < 0 ? 71 : PEOPLE[row][2];
    }

    /** The person's row in the people table, -1 for none. */
    public static int npcTalkIndex(int scene, int npc) {
        for (int i = 0; i < PEOPLE.length; i++) {
            if (PEOPLE[i][0] == scene && PEOPLE[i][1] == npc) {
                return i;
            }
        }
        return -1;
    }

    private static boolean offered(int[] q, int scene, int npc) {
        // Task q[0] must be untaken (state 1), its prerequisite task q[3] must be at state 4, and
        // any item it takes must be in the bag.
        return q[1] == scene && q[2] == npc && TaskTable.tasks[q[0]].state == 1 && TaskTable.tasks[q[3]].state == 4 && holdsWanted(q[0]);
    }

    /**
     * A quest with no objective ends as soon as it is taken, so one that takes an item is offered
     * only while the bag holds that item.
     */
    private static boolean holdsWanted(int quest) {
        return GameStrings.questObjectives[quest] != "" || wantedInBag(quest);
    }

    /** The item the quest takes (consumedItem) is in the bag, or it takes none. */
    private static boolean wantedInBag(int quest) {
        return TaskTable.tasks[quest].consumedItem == -1 || inBag(TaskTable.tasks[quest].consumedItem);
    }

    /**
     * Accepting an item quest meets it at once (markStoryFlag), so it is handed in only while the
     * bag holds its item.
     */
    private static boolean handedIn(int[] q, int scene, int npc) {
        // Task q[0] must be at state 3, and it must be handed in to this exact scene and npc.
        return q[4] == scene && q[5] == npc && TaskTable.tasks[q[0]].state == 3 && wantedInBag(q[0]);
    }

    /** {rows including TALK, quest of row 1, quest of row 2...}: offered and met quests here. */
    public static int[] npcQuests(int scene, int npc) {
        // One entry per quest plus the count, so the array can never overflow. Unused entries stay
        // 0.
        int[] rows = new int[QUESTS.length + 1];
        // The count starts at 1 because the TALK row always comes first. With two quests here,
        // rows is {3, q1, q2, ...}.
        rows[0] = 1;
        for (int i = 0; i < QUESTS.length; i++) {
            if (offered(QUESTS[i], scene, npc) || handedIn(QUESTS[i], scene, npc)) {
                // The row is written at the current count, and then the count goes up.
                rows[rows[0]++] = QUESTS[i][0];
            }
        }
        return rows;
    }

    private static int[] questRow(int quest) {
        for (int i = 0; i < QUESTS.length; i++) {
            if (QUESTS[i][0] == quest) {
                return QUESTS[i];
            }
        }
        // An unknown quest gives null, which questScript and questDoneScript turn into -1.
        return null;
    }

    public static int questScript(int quest) {
        int[] q = questRow(quest);
        return q == null ? -1 : q[6];
    }

    public static int questDoneScript(int quest) {
        int[] q = questRow(quest);
        return q == null ? -1 : q[7];
    }

    /** An offered quest here ('!'); the services (49..56) are always there and show none. */
    public static boolean hasQuestAt(int scene, int npc) {
        for (int i = 0; i < QUESTS.length; i++) {
            // Ids 49..56 are skipped whether or not they are in QUESTS, so 51 and 52 never show
            // '!' either.
            if ((QUESTS[i][0] < 49 || QUESTS[i][0] > 56) && offered(QUESTS[i], scene, npc)) {
                return true;
            }
        }
        return false;
    }

    /** A quest whose objective is met, to hand in here ('?'). */
    public static boolean questCompleteAt(int scene, int npc) {
        for (int i = 0; i < QUESTS.length; i++) {
            if (handedIn(QUESTS[i], scene, npc)) {
                return true;
            }
        }
        return false;
    }

    // ---- unit templates ----
    /**
     * One row per template type: type, kind, faction, maxHp (-1 = cannot be hurt), level, attack,
     * defense, hitRate, critRate, speed, range, chaseRange, width, height, attackPeriod,
     * invincibleTime, expDrop, goldDrop, blockSides, hurtsOnTouch, targetKind (-1 shots do
     * nothing, 1 Heidel does nothing), moveMode (1 flies over water, 2 sails only on water),
     * respawn frames, attack ticks, strike tick, reach (-1 = range), cell, starting action
     * (1 stands still, 3 wanders or acts, 4 flies).
     */
    private static final short[][] UNIT_TEMPLATES = {
        // heroes and the ship
        {0, 0, 0, 100, 1, 17, 4, 80, 5, 4, 0, 0, 16, 24, 10, 12, 0, 0, 0, 0, 0, 0, 0, 6, 2, 20, 1, 3},
        {1, 1, 0, 80, 1, 12, 3, 85, 5, 4, 120, 0, 16, 24, 10, 12, 0, 0, 0, 0, 0, 1, 0, 6, 2, 12, 1, 3},
        {2, 2, 0, 300, 1, 60, 5, 80, 5, 3, 96, 0, 32, 32, 20, 12, 0, 0, 0, 0, 0, 2, 0, 9, 1, 0, 1, 3},
        // shots: 6 gives kind 60 (bursts), 61 gives kind 61
        {6, 60, 5, -1, 1, 0, 0, 0, 0, 10, 0, 0, 8, 8, 5, 0, 0, 0, 0, 0, 0, 1, 0, 6, 0, 0, 1, 4},
        {61, 61, 6, -1, 1, 0, 0, 0, 0, 10, 0, 0, 8, 8, 5, 0, 0, 0, 0, 0, 0, 1, 0, 6, 0, 0, 1, 4},
        // monsters
        {11, 11, 1, 30, 1, 12, 3, 75, 3, 2, 16, 64, 16, 16, 15, 8, 8, 5, 15, 0, 0, 0, 300, 8, 4, 16, 1, 3},
        {12, 12, 1, 30, 3, 14, 4, 75, 5, 2, 16, 64, 16, 16, 15, 8, 12, 20, 15, 0, 0, 0, 300, 8, 4, 16, 1, 3},
        {13, 13, 1, 40, 3, 15, 4, 75, 5, 2, 64, 80, 24, 24, 20, 8, 15, 8, 15, 0, 0, 1, 300, 8, 4, 8, 1, 3},
        {14, 14, 1, 60, 6, 22, 7, 78, 5, 2, 72, 80, 24, 24, 20, 8, 30, 15, 15, 0, 0, 1, 300, 8, 4, 8, 1, 3},
        {17, 17, 1, 120, 10, 40, 12, 80, 5, 2, 20, 80, 24, 16, 15, 8, 50, 20, 15, 0, 0, 0, 300, 8, 4, 20, 1, 3},
        {19, 19, 1, 60, 4, 18, 6, 80, 5, 0, 96, 0, 16, 16, 25, 8, 20, 10, 15, 0, 0, 0, 300, 8, 1, 8, 1, 3},
        {20, 20, 1, 80, 5, 20, 6, 80, 5, 2, 20, 96, 16, 24, 15, 8, 25, 10, 15, 0, 0, 0, 0, 8, 4, 20, 1, 3},
        {21, 21, 1, 300, 12, 40, 15, 85, 8, 2, 46, 0, 24, 32, 15, 10, 200, 100, 15, 0, 0, 1, 0, 8, 4, -1, 1, 3},
        {22, 22, 1, 300, 5, 20, 5, 85, 5, 0, 0, 0, 64, 64, 10, 10, 500, 300, 15, 0, 0, 0, 0, 8, 4, 8, 1, 3},
        {23, 23, 1, 250, 10, 35, 14, 85, 8, 2, 46, 0, 24, 32, 15, 10, 150, 80, 15, 0, 1, 0, 0, 8, 4, -1, 1, 3},
        {27, 27, 1, 200, 18, 60, 20, 82, 6, 2, 64, 80, 24, 24, 20, 8, 80, 30, 15, 0, 0, 1, 300, 8, 4, 8, 1, 3},
        {28, 28, 1, 220, 20, 65, 22, 82, 6, 2, 72, 80, 24, 24, 20, 8, 90, 35, 15, 0, 0, 1, 300, 8, 4, 8, 1, 3},
        {29, 29, 1, 240, 22, 70, 24, 82, 6, 2, 80, 80, 24, 24, 20, 8, 100, 40, 15, 0, 0, 1, 300, 8, 4, 8, 1, 3},
        {30, 30, 1, 50, 4, 16, 5, 80, 5, 1, 16, 64, 16, 16, 15, 8, 18, 8, 15, 0, 0, 0, 300, 8, 4, 16, 1, 3},
        {130, 130, 1, 210, 18, 62, 20, 82, 6, 2, 20, 80, 24, 24, 15, 8, 85, 30, 15, 0, -1, 0, 300, 8, 4, 20, 1, 3},
        // objects: chest, switch, plate, barrel, crate, spikes, rock
        {41, 41, 2, -1, 1, 0, 0, 0, 0, 0, 0, 0, 16, 16, 10, 0, 0, 0, 15, 0, 0, 0, 0, 6, 2, 0, 1, 1},
        {42, 42, 9, -1, 1, 0, 0, 0, 0, 0, 0, 0, 16, 16, 10, 0, 0, 0, 0, 0, 0, 0, 0, 6, 2, 0, 1, 1},
        {43, 43, 9, -1, 1, 0, 0, 0, 0, 0, 0, 0, 16, 16, 10, 0, 0, 0, 0, 0, 0, 0, 0, 6, 2, 0, 0, 1},
        {52, 52, 4, 3, 1, 0, 0, 0, 0, 0, 0, 0, 16, 16, 10, 0, 0, 0, 15, 0, 0, 0, 0, 6, 2, 0, 1, 1},
        {103, 103, 4, -1, 1, 0, 0, 0, 0, 0, 0, 0, 16, 16, 10, 0, 0, 0, 15, 0, 0, 0, 0, 6, 2, 0, 1, 1},
        {70, 70, 3, -1, 1, 0, 0, 0, 0, 0, 0, 0, 16, 16, 10, 0, 0, 0, 0, 1, 0, 0, 0, 6, 2, 0, 0, 1},
        {71, 71, 4, -1, 1, 0, 0, 0, 0, 0, 0, 0, 16, 16, 10, 0, 0, 0, 15, 0, 0, 0, 0, 6, 2, 0, 1, 1},
        // people (80 stands, 81 wanders, 82..85 stand), Keya before she joins, the trigger tile
        {80, 80, 2, -1, 1, 0, 0, 0, 0, 1, 0, 0, 16, 24, 10, 0, 0, 0, 15, 0, 0, 0, 0, 6, 2, 0, 1, 1},
        {81, 81, 2, -1, 1, 0, 0, 0, 0, 1, 0, 0, 16, 24, 10, 0, 0, 0, 15, 0, 0, 0, 0, 6, 2, 0, 1, 3},
        {82, 82, 2, -1, 1, 0, 0, 0, 0, 1, 0, 0, 16, 24, 10, 0, 0, 0, 15, 0, 0, 0, 0, 6, 2, 0, 1, 1},
        {83, 83, 2, -1, 1, 0, 0, 0, 0, 1, 0, 0, 16, 24, 10, 0, 0, 0, 15, 0, 0, 0, 0, 6, 2, 0, 1, 1},
        {84, 84, 2, -1, 1, 0, 0, 0, 0, 1, 0, 0, 16, 24, 10, 0, 0, 0, 15, 0, 0, 0, 0, 6, 2, 0, 1, 1},
        {85, 85, 2, -1, 1, 0, 0, 0, 0, 1, 0, 0, 16, 24, 10, 0, 0, 0, 15, 0, 0, 0, 0, 6, 2, 0, 1, 1},
        {86, 86, 2, -1, 1, 0, 0, 0, 0, 1, 0, 0, 16, 24, 10, 0, 0, 0, 15, 0, 0, 0, 0, 6, 2, 0, 1, 1},
        {90, 90, 9, -1, 1, 0, 0, 0, 0, 0, 0, 0, 16, 16, 10, 0, 0, 0, 0, 0, 0, 0, 0, 6, 2, 0, 0, 1}
    };

    /** The template row of a unit type, for Unit.setup (type 6 gives kind 60, type 61 kind 61). */
    public static short[] unitTemplate(int type) {
        // The first row whose type matches wins. An unknown type gives null.
        for (int i = 0; i < UNIT_TEMPLATES.length; i++) {
            if (UNIT_TEMPLATES[i][0] == type) {
                return UNIT_TEMPLATES[i];
            }
        }
        return null;
    }
}
