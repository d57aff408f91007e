/**
 * The 58 quests and story steps (titles and objectives in GameStrings.questTitles and
 * questObjectives), the 9 quest counters and the timer of the timed quests 28 and 29.
 * <p>
 * counters: 0 purple slimes and 1 red dragons (quest 21), 2 sandworms (26), 3 green dragons and
 * 4 caterpillars (39), 5 waters given (32), 6 water sent (42), 7 sample given (43), 8 quests and
 * story steps finished.
 */
public class TaskTable {
    /**
     * Indexed by task number, 0 to 57.
     */
    public static Task[] tasks;
    /**
     * Kept as bytes, so a counter holds at most 127.
     */
    public static byte[] counters = new byte[9];
    public static int timer;

    /**
     * One row a task: initial state, kind, requiredItem (handed over on accepting, taken back on
     * finishing), consumedItem, consumedCount, repeatCount (1 once, -1 again and again), coins,
     * experience. Rows with 0 state are story steps set by scripts, or quests hidden until then.
     */
    private static final int[][] DATA = {
        {4, 0, -1, -1, 0, 1, 0, 0},       // 0 always done
        {0, 0, -1, -1, 0, 1, 0, 0},       // 1 opening seen
        {1, 0, -1, -1, 0, 1, 0, 0},       // 2 Path to Riches: gold to the sailors, sail to 4
        {0, 0, -1, -1, 0, 1, 0, 0},       // 3 thrown off the ship
        {0, 0, -1, -1, 0, 1, 0, 0},       // 4 Keya joined
        {0, 0, -1, -1, 0, 1, 0, 0},       // 5 the camp reached
        {0, 0, -1, -1, 0, 1, 0, 0},       // 6 the desert reached
        {1, 0, -1, -1, 0, 1, 0, 0},       // 7 Path to Riches: Whitebeard's secret
        {0, 0, -1, -1, 0, 1, 0, 0},       // 8 the ghost ship sunk (no boss bar after)
        {1, 0, -1, -1, 0, 1, 0, 0},       // 9 Path to Riches: back from the ghost ship
        {0, 0, -1, -1, 0, 1, 0, 0},       // 10 the desert searched
        {0, 0, -1, -1, 0, 1, 0, 0},       // 11 the second firedrake ball
        {1, 0, -1, -1, 0, 1, 0, 0},       // 12 The Path to Riches: to Greedy Island
        {1, 1, -1, -1, 0, 1, 100, 50},    // 13 Missing Brother
        {1, 1, -1, -1, 0, 1, 50, 20},     // 14 Trip Preparation
        {1, 3, -1, 49, 1, 1, 0, 60},      // 15 Magic Research: a Mana Lv1 for Lante
        {1, 1, -1, -1, 0, 1, 300, 300},   // 16 Ghost Ship
        {1, 3, -1, 61, 1, 1, 0, 100},     // 17 Delicious Memory: the Local Special for a gift
        {1, 3, -1, 61, 1, -1, 0, 50},     // 18 Delicious Memory, again and again
        {1, 3, -1, -1, 0, 1, 500, 500},   // 19 Ghost Ship Captain
        {1, 1, -1, -1, 0, 1, 200, 100},   // 20 Happy Meeting
        {1, 1, -1, -1, 0, 1, 200, 150},   // 21 Protecting Woodland: 10 slimes, 5 red dragons
        {0, 0, -1, -1, 0, 1, 0, 0},       // 22 the first voyage: the ghost ship sighted
        {1, 2, -1, 63, 1, 1, 100, 100},   // 23 Lost Seeds
        {1, 0, -1, -1, 0, 1, 0, 0},       // 24 Mystery Treasure: the Broken Ring's drop ends it
        {0, 0, -1, -1, 0, 1, 0, 0},       // 25 story step
        {1, 1, -1, -1, 0, 1, 300, 300},   // 26 Pests: 20 sandworms
        {0, 0, -1, -1, 0, 1, 0, 0},       // 27 the ghost captain met
        {1, 0, -1, -1, 0, 1, 0, 0},       // 28 Help: to Damoss in time
        {1, 1, 57, -1, 0, 1, 100, 200},   // 29 Help: the Antidote to Annie in time
        {1, 0, -1, 56, 0, 1, 0, 0},       // 30 Lost Item: find the supplies (asked for, left for 31)
        {1, 1, -1, 56, 1, 1, 150, 150},   // 31 Restored: the supplies to Damoss
        {1, 3, -1, 60, 1, 5, 0, 50},      // 32 Fresh Water, up to five times
        {1, 3, -1, -1, 0, 1, 0, 0},       // 33 Grateful
        {0, 0, -1, -1, 0, 1, 0, 0},       // 34 Damoss saved
        {0, 0, -1, -1, 0, 1, 0, 0},       // 35 back from the Ghost Ship
        {1, 0, 58, -1, 0, 1, 0, 0},       // 36 Mysterious Logbook: to a scholar
        {0, 0, -1, -1, 0, 1, 0, 0},       // 37 on Greedy Island, welcomed in its village
        {1, 1, -1, -1, 0, 1, 300, 300},   // 38 Missing Elder
        {1, 1, -1, -1, 0, 1, 500, 600},   // 39 Danger: 10 green dragons, 10 caterpillars
        {0, 0, -1, -1, 0, 1, 0, 0},       // 40 story step
        {1, 3, -1, -1, 0, 1, 1000, 1000}, // 41 Spirit in Cave
        {1, 3, 60, -1, 0, 1, 0, 100},     // 42 Send Water
        {1, 1, -1, 59, 1, 1, 300, 200},   // 43 Collect Sample
        {1, 3, -1, 62, 1, 1, 0, 500},     // 44 Mysterious Logbook: the 4 fragments
        {0, 0, -1, -1, 0, 1, 0, 0},       // 45 the treasure found
        {0, 0, -1, -1, 0, 1, 0, 0},       // 46 back in Pirate Town with it
        {0, 0, -1, -1, 0, 1, 0, 0},       // 47 the end credits were seen
        {1, 1, -1, -1, 0, 1, 0, 200},     // 48 Generous Stranger: all the coins
        {1, 0, -1, -1, 0, -1, 0, 0},      // 49 To Greedy Island
        {1, 0, -1, -1, 0, -1, 0, 0},      // 50 To Woodland
        {1, 0, -1, -1, 0, -1, 0, 0},      // 51 To Pirate Town
        {1, 0, -1, -1, 0, -1, 0, 0},      // 52 To Pirate Town
        {1, 0, -1, -1, 0, -1, 0, 0},      // 53 Save Progress
        {1, 0, -1, -1, 0, -1, 0, 0},      // 54 Buy
        {1, 0, -1, -1, 0, -1, 0, 0},      // 55 Sell
        {1, 0, -1, -1, 0, -1, 0, 0},      // 56 Take a rest
        {0, 0, -1, -1, 0, 1, 0, 0}        // 57 No Task
    };

    /** Item rewards: {task, item, count, item, count...} for kinds 2 (one of them) and 3 (all). */
    private static final int[][] REWARDS = {
        {15, 50, 2},
        {17, 40, 1, 41, 1},
        {18, 46, 2, 49, 2},
        {19, 44, 1},
        {23, 47, 2, 50, 2},
        {32, 52, 1},
        {33, 45, 1},
        {41, 43, 1, 48, 3},
        {42, 59, 1},
        {44, 42, 1, 53, 1}
    };

    /**
     * Builds the tasks from DATA and REWARDS; restore writes into them, so this must run first.
     */
    public static void init() {
        // The 58 must match the number of rows in DATA.
        tasks = new Task[58];
        for (int i = 0; i < 58; i++) {
            int[] d = DATA[i];
            // Every task starts with empty reward arrays, so a task without a REWARDS row never
            // holds null.
            tasks[i] = new Task(d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], new short[0], new byte[0]);
        }
        for (int r = 0; r < REWARDS.length; r++) {
            Task task = tasks[REWARDS[r][0]];
            // Entries after the task id come in pairs, so every row must have odd length; 5
            // entries give 2 pairs.
            int n = REWARDS[r].length >> 1;
            task.rewardItems = new short[n];
            task.rewardCounts = new byte[n];
            for (int k = 0; k < n; k++) {
                // The row {41, 43, 1, 48, 3} gives task 41 one item 43 and three item 48.
                task.rewardItems[k] = (short) REWARDS[r][1 + 2 * k];
                task.rewardCounts[k] = (byte) REWARDS[r][2 + 2 * k];
            }
        }
        // Zeroed for a new game. restore overwrites the counters for a loaded game and leaves
        // timer untouched.
        counters = new byte[9];
        timer = 0;
    }

    /** States and counters back from the save record: saveData[4..60] and [61..69]. */
    public static void restore() {
        // Only tasks 0..56 come from the save; task 57 keeps the state init gave it.
        for (int i = 0; i < 57; i++) {
            tasks[i].state = GameCanvas.saveData[4 + i];
        }
        for (int i = 0; i < 9; i++) {
            counters[i] = GameCanvas.saveData[61 + i];
        }
    }

    /** Whether quest q can be offered now (a -30 node opens its offer only then). */
    public static boolean isAvailable(int questIndex) {
        // Only state 1 answers true; hidden, taken, met and done tasks all answer false.
        return tasks[questIndex].state == 1;
    }
}
