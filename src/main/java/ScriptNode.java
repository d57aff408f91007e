/**
 * One script command: a unit's trigger, a path node of World.pathNodes, or a step of a scene's
 * script line. The meanings of action, param, target, mode and condition are those of
 * BattleScreen.runTrigger and checkTriggerCondition; id, x, y and next place a path node.
 */
public class ScriptNode {
    public int action;
    public int param;
    public short target;
    public int mode;
    public int condition;
    public int id;
    public int x;
    public int y;
    public int next;

    public ScriptNode() {
        // A node left unset keeps action -1 and next -1; in a script line, action -1 is a wait
        // node.
        this.action = -1;
        this.next = -1;
    }
}
