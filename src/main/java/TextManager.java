/**
 * The scripted sequences of a scene: up to 15 lines, each a list of script nodes (the loaded
 * World's scriptLines) run in order through BattleScreen.runTrigger.
 * <p>
 * The scene's autostart line (World.autoLine) starts when the scene is loaded and opens it as a
 * cutscene (state 46, ended by a -10 node). Its node 0 may be a header, action -1 with condition
 * mode 3: then the line starts only if the condition's task is done and the header's target task
 * (when above 0) is not, so a cutscene plays once; a -6 node starts a header line only then too.
 * The nodes run one after another, several in a frame, each only if its condition's task is done.
 * A -1 node waits param frames, or with param 0 until resume(line); a -7 dialogue waits until
 * finishLine(line). A node that changes the screen's state ends the frame's run.
 */
public class TextManager {
    /**
     * All state is static, so building a TextManager rebinds every use to that screen.
     */
    private static BattleScreen game;
    private static ScriptNode[][] lines;
    private static boolean bound;
    private static boolean cutscene;
    private static int running = -1;
    /**
     * Next node of each line, or -1 while the line is idle.
     */
    private static int[] position = new int[15];
    /**
     * Above 0 means frames left to wait; below 0 means held until resume or finishLine.
     */
    private static int[] waiting = new int[15];

    public TextManager(BattleScreen g) {
        game = g;
        reset();
    }

    /** Forgets the lines of the previous scene; the next scene's are taken once it is loaded. */
    public static void reset() {
        bound = false;
        lines = null;
        cutscene = false;
        running = -1;
        for (int i = 0; i < 15; i++) {
            position[i] = -1;
            waiting[i] = 0;
        }
    }

    /**
     * Deferred to the first update, start or opensWithCutscene after reset, so the scene's world
     * is loaded by then.
     */
    private static void bind() {
        if (bound) {
            return;
        }
        bound = true;
        lines = game.world.scriptLines;
        int auto = game.world.autoLine;
        if (lines == null || auto < 0 || auto >= lines.length || lines[auto] == null) {
            return;
        }
        if (isHeader(auto)) {
            if (!allowed(auto)) {
                return;
            }
            // A header line starts just past its header node.
            position[auto] = 1;
        } else {
            position[auto] = 0;
        }
        waiting[auto] = 0;
        cutscene = true;
    }

    /** A header line plays only while its condition's task is done and its target task is not. */
    private static boolean allowed(int line) {
        // condition >>> 3 is the task and the low bits hold the mode; for example, 35 is task 4 in
        // mode 3.
        return TaskTable.tasks[lines[line][0].condition >>> 3].state == 4 && (lines[line][0].target <= 0 || TaskTable.tasks[lines[line][0].target].state != 4);
    }

    private static boolean isHeader(int line) {
        return lines[line] != null && lines[line].length > 0 && lines[line][0].action == -1 && (lines[line][0].condition & 3) == 3;
    }

    public static void update() {
        bind();
        if (lines == null) {
            return;
        }
        int state = game.state;
        for (int i = 0; i < lines.length && i < 15; i++) {
            while (position[i] >= 0) {
                // A wait of 3 drops to 2 in the frame it is set, then to 1 and 0, and the line
                // goes on in the frame after.
                if (waiting[i] > 0) {
                    waiting[i]--;
                    break;
                }
                if (waiting[i] < 0) {
                    break;
                }
                if (lines[i] == null || position[i] >= lines[i].length) {
                    position[i] = -1;
                    break;
                }
                // Advanced before running, so a start that the node itself causes is not undone.
                ScriptNode node = lines[i][position[i]++];
                // A node whose task is not done is skipped, not waited on.
                if (TaskTable.tasks[node.condition >>> 3].state != 4) {
                    continue;
                }
                if (node.action == -1) {
                    waiting[i] = node.param > 0 ? node.param : -1;
                    continue;
                }
                if (node.action == -7) {
                    // Set before the trigger, so a finishLine that the trigger calls at once is
                    // not lost.
                    waiting[i] = -1;
                }
                running = i;
                game.runTrigger(node, game.resolveTriggerTarget(node, game.world.playerIndex, game.world.playerIndex), game.world.playerIndex);
                running = -1;
                // A state change, or lines cleared during the trigger, ends this frame's run.
                if (game.state != state || lines == null) {
                    return;
                }
            }
        }
    }

    /** Runs line n from its start (a -6 node); a header line only while its header allows it. */
    public static void start(int line) {
        bind();
        if (lines == null || line >= lines.length || lines[line] == null || isHeader(line) && !allowed(line)) {
            return;
        }
        position[line] = isHeader(line) ? 1 : 0;
        waiting[line] = 0;
    }

    /** Lets a waiting line n go on (a -5 node, e.g. at the end of a walker's path). */
    public static void resume(int line) {
        if (position[line] >= 0) {
            waiting[line] = 0;
        }
    }

    /** The line whose node is running, else -1. */
    public static int currentLine() {
        return running;
    }

    /** The dialogue a node of line n opened has ended: the line goes on. */
    public static void finishLine(int line) {
        // Only an open-ended wait is cleared; a timed one keeps counting.
        if (waiting[line] < 0) {
            waiting[line] = 0;
        }
    }

    /** True when the loaded scene opens with a cutscene line (state 46 until a -10 node). */
    public static boolean opensWithCutscene() {
        bind();
        return cutscene;
    }

    public static void release() {
        game = null;
        lines = null;
        bound = false;
    }
}
