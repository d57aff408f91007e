/**
 * One quest or story step of TaskTable. state: 0 hidden, 1 offered ('!'), 2 taken, 3 objective
 * met ('?'), 4 done. kind: 0 no reward (story steps, services, some quests), 1 coins/exp, 2 one
 * reward of several, 3 all rewards.
 */
public class Task {
    public byte state;
    public byte kind;
    public short requiredItem;
    public short consumedItem;
    public byte consumedCount;
    public byte repeatCount;
    public int rewardCoins;
    public int rewardExp;
    /**
     * Parallel to rewardCounts: the task gives rewardCounts[k] of rewardItems[k]. Empty when no
     * item is given.
     */
    public short[] rewardItems;
    public byte[] rewardCounts;

    /**
     * Values are cast down, so they must fit: counts in a byte and items in a short. The arrays
     * are kept as given, not copied.
     */
    public Task(int state, int kind, int requiredItem, int consumedItem, int consumedCount, int repeatCount, int rewardCoins, int rewardExp, short[] rewardItems, byte[] rewardCounts) {
        this.state = (byte) state;
        this.kind = (byte) kind;
        this.requiredItem = (short) requiredItem;
        this.consumedItem = (short) consumedItem;
        this.consumedCount = (byte) consumedCount;
        this.repeatCount = (byte) repeatCount;
        this.rewardCoins = rewardCoins;
        this.rewardExp = rewardExp;
        this.rewardItems = rewardItems;
        this.rewardCounts = rewardCounts;
    }
}
