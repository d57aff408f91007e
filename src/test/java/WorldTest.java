import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the scenes rest on: how far a box may move on the map, and unit actions that end with
 * their animation.
 */
public class WorldTest {

    @Test
    public void clipMoveStopsAtWallsAndWaterByMode() {
        World world = new World();
        world.load(5);
        // the river starts at column 28 (x 448): a walker stops, a flier crosses
        int[] bank = {432, 200, 16, 24};
        // Direction 1 moves right: the box ends at x 448, where the river starts, so a walker gets
        // 0 px.
        assertEquals(0, world.clipMove(bank, 1, 10, 0));
        assertEquals(10, world.clipMove(bank, 1, 10, 1));
        // the ship sails only on water: 2 px to the bank, then no further
        int[] boat = {450, 200, 16, 16};
        // Direction 3 moves left: from 450 to the bank at 448 is 2 px.
        assertEquals(2, world.clipMove(boat, 3, 10, 2));
        // A ship (mode 2) on land may not move down at all.
        assertEquals(0, world.clipMove(bank, 2, 10, 2));
        // the wall column 0 ends at x 16
        int[] walker = {20, 100, 16, 16};
        assertEquals(4, world.clipMove(walker, 3, 10, 1));
        // a box pushed 4 px into that wall can step out of it, not further in
        int[] pushed = {12, 100, 16, 16};
        assertEquals(10, world.clipMove(pushed, 1, 10, 0));
        assertEquals(0, world.clipMove(pushed, 3, 10, 0));
        // the map's top edge
        int[] top = {88, 3, 16, 16};
        // Direction 0 moves up: y 3 leaves 3 px to the edge.
        assertEquals(3, world.clipMove(top, 0, 10, 0));
    }

    @Test
    public void attackHurtAndDeathEndWithTheirAnimation() {
        Unit slime = new Unit();
        slime.setup(BattleData.unitTemplate(11));
        slime.action = 5;
        slime.setAnimation(10);
        int strikes = 0;
        for (int i = 0; i < 8; i++) {
            assertEquals(5, slime.action);
            slime.update();
            // bounds(51) is non-null only on the striking frame.
            if (slime.bounds(51) != null) {
                strikes++;
            }
        }
        // one striking frame, then back to standing with the attack period as cooldown
        assertEquals(1, strikes);
        assertEquals(3, slime.action);
        assertEquals(slime.attackPeriod, slime.cooldown);
        // With hp 0, six updates must end the death action at 0.
        slime.action = 9;
        slime.hp = 0;
        slime.setAnimation(2);
        for (int i = 0; i < 6; i++) {
            slime.update();
        }
        assertEquals(0, slime.action);
        // a field monster comes back after its respawn time with effect 112
        assertTrue(slime.respawnTimer > 0);
        slime.setAnimationId((short) 112);
        assertEquals(3, slime.action);
        assertEquals(slime.maxHp, slime.hp);
    }

    @Test
    public void noEntryPointStandsOnASceneExit() {
        for (int scene : TestDevice.shippedScenes().keySet()) {
            for (int arg = -2; arg < 5; arg++) {
                World world = new World();
                world.load(scene);
                world.init(0, true);
                world.setPlayerType(0);
                // sceneArg is static and must be set before loadStep places the player.
                BattleScreen.sceneArg = arg;
                world.loadStep(1);
                int[] body = world.units[world.playerIndex].bounds(52);
                for (int i = 0; i < world.unitCount; i++) {
                    // Action -3 marks a scene exit; overlaps() returns 0 when the boxes do not
                    // touch.
                    if (world.units[i].trigger.action == -3) {
                        assertEquals("scene " + scene + " entry " + arg, 0, Drawing.overlaps(body, world.units[i].bounds(52)));
                    }
                }
            }
        }
    }

    @Test
    public void everyTriggerTileCanBeSteppedOn() {
        for (int scene : TestDevice.shippedScenes().keySet()) {
            World world = new World();
            world.load(scene);
            world.init(0, true);
            world.setPlayerType(2);
            world.loadStep(1);
            Unit player = world.units[world.playerIndex];
            int w = player.width();
            int h = player.height();
            for (int i = 0; i < world.unitCount; i++) {
                if (world.units[i].kind != 90) {
                    continue;
                }
                int[] b = world.units[i].bounds(52);
                // a player-sized box two pixels off each side of the tile (exits, tips, messages), moving onto it
                int[][] from = {{b[0] + (b[2] - w) / 2, b[1] - h - 1, 2}, {b[0] + (b[2] - w) / 2, b[1] + b[3] + 1, 0},
                        {b[0] - w - 1, b[1] + (b[3] - h) / 2, 1}, {b[0] + b[2] + 1, b[1] + (b[3] - h) / 2, 3}};
                boolean reached = false;
                for (int d = 0; d < 4; d++) {
                    // Each start is centred on the tile, 1 px away, and moves toward it: above
                    // moves down (2), below up (0), left right (1), right left (3). A full 2 px
                    // move means the box enters the tile by 1 px.
                    reached |= world.clipMove(new int[] {from[d][0], from[d][1], w, h}, from[d][2], 2, player.moveMode) == 2;
                }
                assertTrue("scene " + scene + " tile at " + world.units[i].x + "," + world.units[i].y, reached);
            }
        }
    }

    /** Every action case of BattleScreen.runTrigger is used by a unit, path node or script line of a shipped scene. */
    @Test
    public void everyTriggerActionIsUsedByAShippedScene() throws Exception {
        // The source path is relative to the project root.
        String code = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/java/BattleScreen.java")), "UTF-8");
        int start = code.indexOf("public void runTrigger(");
        // Only negative case labels are counted, from runTrigger up to the next public method.
        java.util.regex.Matcher cases = java.util.regex.Pattern.compile("case (-\\d+):").matcher(code.substring(start, code.indexOf("\n    public ", start + 1)));
        java.util.Set<Integer> used = new java.util.HashSet<Integer>();
        for (World world : TestDevice.shippedScenes().values()) {
            for (ScriptNode node : TestDevice.nodes(world)) {
                used.add(node.action);
            }
        }
        int count = 0;
        for (; cases.find(); count++) {
            assertTrue("action " + cases.group(1), used.contains(Integer.valueOf(cases.group(1))));
        }
        // This makes sure the scan found the cases, so the test cannot pass by matching nothing.
        assertTrue(count > 20);
    }
}
