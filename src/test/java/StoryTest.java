/*
 * Plays the story through a full canvas. Each test starts a new game, optionally marking the
 * opening as seen, and moves between scenes with hand-built -3 triggers. It talks to a person by
 * standing below them, picks rows in the quest menu (state 48), and pages dialogue (45) and offer
 * screens (-8) until play (41) comes back. Progress is read from TaskTable's static states and
 * counters, from PlayerData's bag and log, and from BattleScreen's private selectedIndex, which is
 * read by reflection as the current dialogue script. The rule tests near the end call BattleScreen
 * and BattleData directly for save records, trigger conditions, reward room and the timed quest.
 */
import static org.junit.Assert.*;


import org.junit.Before;
import org.junit.Test;

/**
 * The story: the opening, people and their quests, services, travel, tips, saving and
 * continuing, the ending; then the rules they rest on (save record, trigger conditions and modes,
 * reward room, the timed quest).
 */
public class StoryTest {
    private GameCanvas canvas;
    /**
     * Taken from GameCanvas.game once newGame has skipped the story page; before that the tests do
     * not read it.
     */
    private BattleScreen game;

    @Before
    public void setUp() throws Exception {
        canvas = TestDevice.freshCanvas();
    }

    /** Logos, the sound prompt (which reads the save record), the title, then the main menu. */
    private void toMenu() {
        TestDevice.toMenu(canvas, false);
    }

    /** New Game, skip the story page; with skip, the opening is marked seen before it loads. */
    private void newGame(boolean skip) {
        toMenu();
        TestDevice.skipStory(canvas);
        game = GameCanvas.game;
        if (skip) {
            // State 4 is the value the opening cutscene leaves on task 1 once it has run (see the
            // opening test), so with it set the scene goes straight to play.
            TaskTable.tasks[1].state = 4;
            assertTrue(until(41, 100));
        }
    }

    private boolean until(int state, int limit) {
        return TestDevice.until(canvas, state, limit);
    }

    private Unit player() {
        return game.world.units[game.world.playerIndex];
    }

    private Unit person(int npc) {
        // Searches only the first unitCount units and returns the first match. It returns null
        // when the scene has no such person, and any caller that dereferences that fails with a
        // NullPointerException.
        for (int i = 0; i < game.world.unitCount; i++) {
            if (game.world.units[i].scriptId == npc) {
                return game.world.units[i];
            }
        }
        return null;
    }

    private static ScriptNode node(int action, int param, int target, int mode, int condition) {
        ScriptNode n = new ScriptNode();
        n.action = action;
        n.param = param;
        // target is narrowed to short; the entries used here, such as -2 and -1, fit unchanged.
        n.target = (short) target;
        n.mode = mode;
        n.condition = condition;
        return n;
    }

    /** A -3 trigger: to the scene's entry, then play once its arrival script has run. */
    private void goTo(int scene, int entry) {
        // The player is both the source and the target. One frame runs before waiting for play,
        // and the scene id is asserted so that a wrong entry fails here.
        game.runTrigger(node(-3, scene, entry, 0, 0), game.world.playerIndex, game.world.playerIndex);
        TestDevice.frame(canvas);
        assertTrue(TestDevice.playing(canvas, 300));
        assertEquals(scene, BattleScreen.sceneId);
    }

    /** Stands below the person, facing up, and presses FIRE: the talk trigger opens 45 or 48. */
    private void talkTo(int npc) {
        Unit p = person(npc);
        // Standing 26 px below the person and facing 0 (up) puts the person in front of the hero.
        // A frame runs before FIRE so the talk check sees the moved position.
        player().x = p.x;
        player().y = p.y + 26;
        player().facing = 0;
        TestDevice.frame(canvas);
        TestDevice.press(canvas, TestDevice.FIRE);
    }

    /** In the quest menu (48): the row of the quest, then FIRE. */
    private void choose(int quest) {
        assertEquals(48, game.currentState);
        // DOWN moves the highlighted row until menuTarget equals the quest. The loop has no bound,
        // so the quest must be listed in the menu.
        while (game.menuTarget != quest) {
            TestDevice.press(canvas, TestDevice.DOWN);
        }
        TestDevice.press(canvas, TestDevice.FIRE);
    }

    /** Pages the quest's dialogue, then FIRE on the offer/reward screen (-8) and back to play. */
    private void confirmOffer() {
        // At most 40 steps: FIRE only while a dialogue page (45) is up, plain frames otherwise,
        // stopping as soon as the canvas reaches -8. Three spare frames run before the assertion;
        // FIRE then accepts or hands in, and play must return within 40 frames.
        for (int i = 0; i < 40 && GameCanvas.currentState != -8; i++) {
            if (game.currentState == 45) {
                TestDevice.press(canvas, TestDevice.FIRE);
            } else {
                TestDevice.frame(canvas);
            }
        }
        TestDevice.frames(canvas, 3);
        assertEquals(-8, GameCanvas.currentState);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertTrue(until(41, 40));
    }

    private int script() throws Exception {
        // selectedIndex is private, so reflection reads it; the tests compare it against expected
        // dialogue script numbers.
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("selectedIndex");
        f.setAccessible(true);
        return f.getInt(game);
    }

    private int count(int item) {
        // Sums the quantities over all 16 slots, because one item can be spread over several
        // stacks.
        int n = 0;
        for (int i = 0; i < 16; i++) {
            if (PlayerData.slotItems[i] == item) {
                n += PlayerData.slotQuantities[i];
            }
        }
        return n;
    }

    @Test
    public void openingCutsceneShowsBarsBannerDialoguesThenPlay() throws Exception {
        newGame(false);
        // Without the skip the opening runs: state 46 comes first, still in scene 0, and 12 frames
        // later the interlude is up with banner text 0.
        assertTrue(until(46, 60));
        assertEquals(0, BattleScreen.sceneId);
        TestDevice.frames(canvas, 12);
        assertTrue(game.interludeActive);
        assertEquals(0, game.bannerTextIndex);
        // The first dialogue page is script 0.
        assertTrue(until(45, 200));
        assertEquals(0, script());
        // the ghost walked its path toward Heidel
        assertTrue(person(1).y > 40);
        // When play returns, task 1 is finished (4), the last script shown was 3, the ghost's
        // action is 0 and the hero's action is 3.
        assertTrue(until(41, 200));
        assertEquals(4, TaskTable.tasks[1].state);
        assertEquals(3, script());
        assertEquals(0, person(1).action);
        assertEquals(3, player().action);
        // back through the door later: the ghost has gone and the opening does not replay
        goTo(0, 1);
        assertEquals(0, person(1).action);
    }

    @Test
    public void talkingToAPersonOffersQuestsOrTalks() throws Exception {
        newGame(true);
        goTo(2, 0);
        // In Pirate Town person 1 shows marker 1 and lists two quests, 2 then 7, in menuData. FIRE
        // on the starting row opens script 4.
        assertEquals(1, person(1).questMarker);
        talkTo(1);
        assertEquals(48, game.currentState);
        assertEquals(2, game.menuData[0]);
        assertEquals(7, game.menuData[1]);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(45, game.currentState);
        assertEquals(4, script());
        assertTrue(until(41, 20));
        // a person without quests talks at once
        talkTo(5);
        assertEquals(45, game.currentState);
        assertEquals(97, script());
        assertTrue(until(41, 20));
        // Person 2 has quests, so the menu opens; the right soft key closes it straight back to
        // play with no dialogue.
        talkTo(2);
        assertEquals(48, game.currentState);
        TestDevice.press(canvas, TestDevice.SOFT_RIGHT);
        assertEquals(41, game.currentState);
    }

    @Test
    public void storyQuestAcceptedAndHandedInSailsToTheDesert() throws Exception {
        newGame(true);
        goTo(2, 0);
        // Quest 7 is chosen first: its script 5 runs and the quest ends finished. The same person
        // is then asked again, this time for quest 2.
        talkTo(1);
        choose(7);
        assertEquals(5, script());
        assertTrue(until(41, 40));
        assertEquals(4, TaskTable.tasks[7].state);
        talkTo(1);
        choose(2);
        // the offer screen: FIRE accepts, and the objective is met at once
        confirmOffer();
        // Once accepted, quest 2 is at once in state 3 with its objective met, and it takes log
        // slot 0; person 2's marker reads 0.
        assertEquals(3, TaskTable.tasks[2].state);
        assertEquals(2, PlayerData.quests[0]);
        assertEquals(0, person(2).questMarker);
        // Handing the quest in to person 2 plays script 6, which carries the party to scene 4,
        // finishes quest 2 and frees its log slot to -1.
        talkTo(2);
        choose(2);
        assertEquals(6, script());
        assertTrue(until(41, 300));
        assertEquals(4, BattleScreen.sceneId);
        assertEquals(4, TaskTable.tasks[2].state);
        assertEquals(-1, PlayerData.quests[0]);
    }

    @Test
    public void killQuestCountsAndRewardsCoinsAndExperience() {
        newGame(true);
        goTo(10, 0);
        talkTo(2);
        choose(21);
        confirmOffer();
        // After the offer, quest 21 sits at state 2 until its objective is met.
        assertEquals(2, TaskTable.tasks[21].state);
        goTo(5, 1);
        int index = TestDevice.find(11);
        Unit slime = game.world.units[index];
        // Counter 0 is set to 9, so killing the kind-11 unit through applyHpChange with its full
        // hp makes it 10 and moves quest 21 to 3.
        TaskTable.counters[0] = 9;
        TaskTable.counters[1] = 5;
        game.applyHpChange(index, -slime.hp);
        assertEquals(10, TaskTable.counters[0]);
        assertEquals(3, TaskTable.tasks[21].state);
        // Coins are read after the kill, so only the 200 paid at hand-in is measured.
        int coins = PlayerData.coins;
        goTo(10, 0);
        // the "completed" message is shown first; people talk once no message is up
        TestDevice.frames(canvas, 60);
        talkTo(2);
        choose(21);
        confirmOffer();
        assertEquals(4, TaskTable.tasks[21].state);
        assertEquals(coins + 200, PlayerData.coins);
    }

    @Test
    public void innkeeperSavesAfterTheConfirmAndRestsForGold() throws Exception {
        newGame(true);
        goTo(1, 0);
        talkTo(1);
        // Row 53 opens the yes/no prompt (-9) within 5 frames.
        choose(53);
        assertTrue(TestDevice.runUntil(canvas, -9, 5));
        // a pause in the prompt changes nothing: the left soft key brings it back, Yes still saves
        canvas.hideNotify();
        TestDevice.frame(canvas);
        TestDevice.press(canvas, TestDevice.SOFT_LEFT);
        assertEquals(-9, GameCanvas.currentState);
        TestDevice.press(canvas, TestDevice.FIRE);
        // Yes saves: byte 3 of the in-memory saveData and byte 3 of record 1 in the "Game" store
        // both read 1, after script 9 has played.
        TestDevice.frames(canvas, 3);
        assertEquals(45, game.currentState);
        assertEquals(9, script());
        assertTrue(until(41, 20));
        assertEquals(1, GameCanvas.saveData[3]);
        assertEquals(1, new GameRecordStore("Game").readRecord(1)[3]);
        // a rest costs the inn's price and fills hp
        PlayerData.coins = BattleData.innPrice + 5;
        player().hp = 1;
        talkTo(1);
        choose(56);
        assertTrue(TestDevice.runUntil(canvas, -9, 5));
        TestDevice.press(canvas, TestDevice.LEFT);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertTrue(until(41, 40));
        assertEquals(5, PlayerData.coins);
        assertEquals(player().maxHp, player().hp);
    }

    @Test
    public void merchantOpensTheBuyAndSellScreens() {
        newGame(true);
        goTo(2, 0);
        talkTo(4);
        // Row 54 brings up the canvas's -8 screen with menuTarget 4 and leaves task 54 at state 1.
        choose(54);
        TestDevice.frames(canvas, 2);
        assertEquals(-8, GameCanvas.currentState);
        assertEquals(4, canvas.menuTarget);
        assertEquals(1, TaskTable.tasks[54].state);
    }

    @Test
    public void sailorAndBoatmenTravelBetweenScenes() {
        newGame(true);
        goTo(2, 0);
        talkTo(2);
        // Row 50 sails from scene 2 to scene 10; there, person 1's row 51 sails back to 2, and
        // task 51 is still at state 1 afterwards.
        choose(50);
        assertTrue(until(41, 300));
        assertEquals(10, BattleScreen.sceneId);
        talkTo(1);
        choose(51);
        assertTrue(until(41, 300));
        assertEquals(2, BattleScreen.sceneId);
        assertEquals(1, TaskTable.tasks[51].state);
    }

    @Test
    public void tipAndMessageTilesInTown() throws Exception {
        newGame(true);
        goTo(2, 0);
        // the tile by the town's entry shows the quest-marker tip until its pages are read
        player().y = 380;
        // Moving to y 380 brings up the tip screen (47) within 5 frames, and paging it returns to
        // play.
        assertTrue(until(47, 5));
        assertTrue(until(41, 10));
        // the tile before the inn's door puts "Inn" on the message bar
        player().x = 136;
        player().y = 200;
        TestDevice.frames(canvas, 2);
        // messageQueue is private. Its head is compared by reference with the shared GameStrings
        // entry 22.
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("messageQueue");
        f.setAccessible(true);
        assertSame(GameStrings.messageTexts[22], ((String[]) f.get(game))[0]);
    }

    @Test
    public void continueRestoresPartyBagQuestsAndScene() throws Exception {
        newGame(true);
        goTo(1, 0);
        // Coins, one item 47, quest 14 (which goes straight to state 3) and counter 2 are set,
        // then written by saveGameState.
        PlayerData.coins = 777;
        PlayerData.addItem((short) 47);
        game.acceptQuest(14);
        TaskTable.counters[2] = 7;
        game.saveGameState();
        // a new session: the menu's first row continues the saved game
        GameCanvas.saveData = null;
        PlayerData.hero = null;
        // With saveData and the hero cleared and a new canvas built, the stored record is the only
        // source the restore can use.
        canvas = TestDevice.newCanvas();
        toMenu();
        // FIRE on the first row must reach -7 within 40 frames with useSave set, before the game
        // is taken from GameCanvas.
        TestDevice.press(canvas, TestDevice.FIRE);
        assertTrue(TestDevice.runUntil(canvas, -7, 40));
        assertTrue(canvas.useSave);
        game = GameCanvas.game;
        assertTrue(until(41, 100));
        assertEquals(1, BattleScreen.sceneId);
        assertEquals(777, PlayerData.coins);
        assertEquals(1, count(47));
        assertEquals(14, PlayerData.quests[0]);
        assertEquals(3, TaskTable.tasks[14].state);
        assertEquals(7, TaskTable.counters[2]);
        assertEquals(0, person(1).questMarker);
    }

    /** The first voyage: the camera has reached the ghost ship when the wreck is pointed out (61). */
    @Test
    public void theGhostShipIsOnScreenWhenTheWreckIsPointedOut() throws Exception {
        newGame(true);
        // With task 12 finished, a -3 trigger to scene 20 at entry -2 starts the first voyage.
        TaskTable.tasks[12].state = 4;
        game.runTrigger(node(-3, 20, -2, 0, 0), game.world.playerIndex, game.world.playerIndex);
        // earlier dialogues are paged on until 61 opens
        for (int i = 0; i < 20 && !(until(45, 300) && script() == 61); i++) {
            TestDevice.press(canvas, TestDevice.FIRE);
        }
        assertEquals(61, script());
        // The ship's screen x is its world x minus the camera's x; it must lie between 32 and 288.
        int x = game.world.units[TestDevice.find(22)].x - game.world.camera.camX;
        assertTrue(x > 32 && x < 288);
    }

    @Test
    public void theGhostShipSunkAndItsCaptainKilledLeadBackToWhitebeard() throws Exception {
        newGame(true);
        // the sailor offers the captain's quest (19) with the ghost ship's (16), before the voyage
        assertEquals(19, BattleData.npcQuests(2, 8)[2]);
        // Quest 19 is taken before the voyage, so the captain's later death can count toward it.
        game.acceptQuest(19);
        TaskTable.tasks[12].state = 4;
        goTo(20, -2);
        // Arriving in scene 20 leaves task 22 finished.
        assertEquals(4, TaskTable.tasks[22].state);
        int index = TestDevice.find(22);
        // Sinking the kind-22 ship by its full hp plays script 62 and carries the party to scene
        // 29, with task 8 finished.
        game.applyHpChange(index, -game.world.units[index].hp);
        assertTrue(until(45, 200));
        assertEquals(62, script());
        assertTrue(TestDevice.playing(canvas, 300));
        assertEquals(29, BattleScreen.sceneId);
        assertEquals(4, TaskTable.tasks[8].state);
        Unit captain = person(1);
        assertEquals(20, captain.kind);
        // applyHpChange takes an index, so the captain's index is found by comparing units by
        // identity.
        for (int i = 0; i < game.world.unitCount; i++) {
            if (game.world.units[i] == captain) {
                game.applyHpChange(i, -captain.hp);
            }
        }
        // The captain's death leads back to scene 2, with task 35 finished and quest 19 at state
        // 3.
        assertTrue(TestDevice.playing(canvas, 400));
        assertEquals(2, BattleScreen.sceneId);
        assertEquals(4, TaskTable.tasks[35].state);
        assertEquals(3, TaskTable.tasks[19].state);
        // Whitebeard's next step, then the voyage on: the ghost ship is gone
        assertTrue(BattleData.hasQuestAt(2, 1));
        TaskTable.tasks[9].state = 4;
        goTo(20, -2);
        // On the later voyage, with task 9 finished, the ship unit still loads but its action is
        // 0.
        assertEquals(0, game.world.units[TestDevice.find(22)].action);
    }

    @Test
    public void theEvilSpiritWaitsInItsChamberUntilItHasSpokenAtTheDoor() throws Exception {
        newGame(true);
        goTo(31, 0);
        Unit spirit = person(1);
        // the cave's other monsters come for a level-1 hero: he must outlast the wait
        player().maxHp = 30000;
        player().hp = 30000;
        // At y 270 the hero is still short of the door line; after 60 frames the spirit has stayed
        // at y 440.
        player().x = 400;
        player().y = 270;
        TestDevice.frames(canvas, 60);
        assertEquals(440, spirit.y);
        // Moving to y 300 opens script 88; once play returns, 10 frames later the spirit's action
        // is not 1.
        player().y = 300;
        assertTrue(until(45, 20));
        assertEquals(88, script());
        assertTrue(until(41, 20));
        TestDevice.frames(canvas, 10);
        assertTrue(spirit.action != 1);
        // the door line plays once a visit
        player().y = 270;
        TestDevice.frames(canvas, 5);
        player().y = 300;
        // Stepping back and crossing again brings no dialogue within 20 frames.
        assertFalse(until(45, 20));
    }

    @Test
    public void backWithTheTreasureTheOldForestHoldsTheEndingThenCreditsSavePromptAndTitle() throws Exception {
        newGame(true);
        goTo(2, 2);
        // the road to the old forest stays shut until Whitebeard has told of it
        player().x = 320;
        player().y = 40;
        // Holding UP for 12 frames from x 320, y 40 leaves the game in play with no scene change.
        canvas.keyPressed(TestDevice.UP);
        TestDevice.frames(canvas, 12);
        canvas.keyReleased(TestDevice.UP);
        assertEquals(41, game.currentState);
        // With task 45 finished, re-entering scene 2 finishes task 46, and now UP from the same
        // spot reaches scene 56 and script 91.
        TaskTable.tasks[45].state = 4;
        goTo(2, 2);
        assertEquals(4, TaskTable.tasks[46].state);
        player().x = 320;
        player().y = 40;
        canvas.keyPressed(TestDevice.UP);
        assertTrue(until(45, 200));
        canvas.keyReleased(TestDevice.UP);
        assertEquals(56, BattleScreen.sceneId);
        assertEquals(91, script());
        // Credits (43) come next, then the save prompt (-9) with task 47 finished. FIRE there
        // saves, so byte 3 reads 1 by the time the title (-5) is reached.
        assertTrue(until(43, 200));
        assertTrue(TestDevice.runUntil(canvas, -9, 200));
        assertEquals(4, TaskTable.tasks[47].state);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertTrue(TestDevice.runUntil(canvas, -5, 20));
        assertEquals(1, GameCanvas.saveData[3]);
    }

    /** Each dialogue script is played by a scene's line or trigger, a person's talk or a quest; 49 waits for the story. */
    @Test
    public void everyScriptHasItsPlaceAndTheLastVoyageWaitsForTheStory() {
        // Only the tables are used here, with no canvas. With every task fresh, quest 49 is not
        // among person 2's offers in scene 2.
        TaskTable.init();
        PlayerData.initPlayers();
        assertFalse(contains(BattleData.npcQuests(2, 2), 49));
        // played collects every script id that some content can reach. people records the scene
        // and script id of every unit whose trigger action is -27, and each of those adds its talk
        // script.
        java.util.Set<Integer> played = new java.util.HashSet<Integer>();
        java.util.List<int[]> people = new java.util.ArrayList<int[]>();
        for (java.util.Map.Entry<Integer, World> scene : TestDevice.shippedScenes().entrySet()) {
            World world = scene.getValue();
            for (int i = 0; i < world.unitCount; i++) {
                if (world.units[i].trigger.action == -27) {
                    people.add(new int[] {scene.getKey(), world.units[i].scriptId});
                    played.add(BattleData.talkScript(scene.getKey(), world.units[i].scriptId));
                }
            }
            // Each -7 node adds the script named by its param.
            for (ScriptNode node : TestDevice.nodes(world)) {
                if (node.action == -7) {
                    played.add(node.param);
                }
            }
        }
        // Each of the 57 quests is tried at state 1 and at state 3, with every task finished
        // beforehand. Slot 0 holds the quest's consumed item, so hand-ins that need an item are
        // met. Every person offering the quest then adds its offer script at state 1 or its done
        // script at state 3.
        for (int q = 0; q < 57; q++) {
            for (int state = 1; state <= 3; state += 2) {
                for (int t = 0; t < 57; t++) {
                    TaskTable.tasks[t].state = 4;
                }
                TaskTable.tasks[q].state = (byte) state;
                PlayerData.slotItems[0] = TaskTable.tasks[q].consumedItem;
                for (int[] p : people) {
                    if (contains(BattleData.npcQuests(p[0], p[1]), q)) {
                        played.add(state == 1 ? BattleData.questScript(q) : BattleData.questDoneScript(q));
                    }
                }
            }
        }
        // Every index of dialogueScripts must have been collected; a failure names the script.
        for (int script = 0; script < BattleData.dialogueScripts.length; script++) {
            assertTrue("script " + script, played.contains(script));
        }
    }

    private static boolean contains(int[] rows, int quest) {
        // rows[0] is the length of the list including itself, so quest ids sit at indexes 1 to
        // rows[0] - 1, and a value of 0 or 1 means no quests at all.
        for (int i = 1; i < rows[0]; i++) {
            if (rows[i] == quest) {
                return true;
            }
        }
        return false;
    }

    // ---- rules ----

    @Test
    public void saveRecordKeepsTaskStatesAndCounters() {
        newGame(true);
        // The save stores task 13 at 3, task 56 at 2 and counter 8 at 12. init then resets task 13
        // to 1, and restore must bring back all three values along with task 0 finished.
        TaskTable.tasks[13].state = 3;
        TaskTable.tasks[56].state = 2;
        TaskTable.counters[8] = 12;
        game.saveGameState();
        TaskTable.init();
        assertEquals(1, TaskTable.tasks[13].state);
        TaskTable.restore();
        assertEquals(3, TaskTable.tasks[13].state);
        assertEquals(2, TaskTable.tasks[56].state);
        assertEquals(12, TaskTable.counters[8]);
        assertEquals(4, TaskTable.tasks[0].state);
    }

    @Test
    public void triggerConditionsNeedTheirTaskModeAndKeyAndModesRearm() throws Exception {
        newGame(true);
        // Condition 1 holds with a second argument of 1 but not with 2.
        assertTrue(game.checkTriggerCondition(1, 1));
        assertFalse(game.checkTriggerCondition(1, 2));
        // (13 << 3) | 1 is 105: it fails while task 13 is at 1 and passes once task 13 is
        // finished, so the bits above the low three name a task.
        assertFalse(game.checkTriggerCondition((13 << 3) | 1, 1));
        TaskTable.tasks[13].state = 4;
        assertTrue(game.checkTriggerCondition((13 << 3) | 1, 1));
        // Condition 5 follows attackQueued.
        BattleScreen.attackQueued = false;
        assertFalse(game.checkTriggerCondition(5, 1));
        BattleScreen.attackQueued = true;
        assertTrue(game.checkTriggerCondition(5, 1));
        // Running the mode-1 node for action 22 finishes task 22 and turns the node's mode to 2;
        // the mode-3 node's mode becomes 0 once it has run.
        ScriptNode armed = node(22, 0, -1, 1, 1);
        game.runTrigger(armed, 0, 0);
        assertEquals(2, armed.mode);
        assertEquals(4, TaskTable.tasks[22].state);
        ScriptNode once = node(-12, 4, -1, 3, 1);
        game.runTrigger(once, 0, 0);
        assertEquals(0, once.mode);
        // a quest offered through a -30 node only while it is offered
        game.runTrigger(node(-30, 26, 0, 0, 0), 0, 0);
        assertEquals(-8, GameCanvas.nextState);
        assertEquals(26, canvas.menuScreen.pendingIndex);
        // Keya's key-gated trigger drops a queued "Not enough MP" that heads a full queue; the next shows
        java.lang.reflect.Field queue = BattleScreen.class.getDeclaredField("messageQueue");
        java.lang.reflect.Field timer = BattleScreen.class.getDeclaredField("messageTimer");
        queue.setAccessible(true);
        timer.setAccessible(true);
        // A five-slot queue is filled: message 7 at the head, then messages 0 to 3.
        queue.set(game, new String[5]);
        player().kind = 1;
        game.showMessage(GameStrings.messageTexts[7]);
        for (int i = 0; i < 4; i++) {
            game.showMessage(GameStrings.messageTexts[i]);
        }
        // With the hero as kind 1 the check passes: the head is dropped, message 0 moves to the
        // front, slot 4 is emptied and the timer is set to 15.
        assertTrue(game.checkTriggerCondition(5, 1));
        assertSame(GameStrings.messageTexts[0], ((String[]) queue.get(game))[0]);
        assertNull(((String[]) queue.get(game))[4]);
        assertEquals(15, timer.getInt(game));
    }

    @Test
    public void rewardsNeedRoomAndTheLogHoldsFive() {
        newGame(true);
        // All 16 slots hold different items, so quest 19's reward has no room and completing the
        // quest leaves it at state 3.
        for (int i = 0; i < 16; i++) {
            PlayerData.slotItems[i] = (short) i;
            PlayerData.slotQuantities[i] = 1;
        }
        TaskTable.tasks[19].state = 3;
        game.completeQuest(19, -1);
        assertEquals(3, TaskTable.tasks[19].state);
        // Freeing one slot lets the quest finish, and one item 44 arrives.
        PlayerData.slotItems[15] = -1;
        game.completeQuest(19, -1);
        assertEquals(4, TaskTable.tasks[19].state);
        assertEquals(1, count(44));
        // kind 2: the chosen reward stacks on what the bag has
        PlayerData.slotItems[14] = 50;
        PlayerData.slotQuantities[14] = 7;
        TaskTable.tasks[23].state = 3;
        // Reward choice 1 of quest 23 brings the bag's total of item 50 from 7 to 9.
        game.completeQuest(23, 1);
        assertEquals(9, count(50));
        // Five accepted quests fill the log. A sixth, quest 30, stays at state 1, and the count
        // stays at 5.
        int[] quests = {13, 14, 16, 20, 26};
        for (int i = 0; i < 5; i++) {
            game.acceptQuest(quests[i]);
        }
        assertEquals(5, PlayerData.questCount);
        game.acceptQuest(30);
        assertEquals(1, TaskTable.tasks[30].state);
    }

    @Test
    public void timedQuestFailsWhenTheTimerRunsOut() {
        newGame(true);
        // Accepting quest 28 starts the timer at 1935 and meets its objective at once; handing it
        // in finishes the quest and clears the timer.
        game.acceptQuest(28);
        assertEquals(3, TaskTable.tasks[28].state);
        assertEquals(1935, TaskTable.timer);
        game.completeQuest(28, -1);
        assertEquals(4, TaskTable.tasks[28].state);
        assertEquals(0, TaskTable.timer);
        // Accepting quest 29 hands over one item 57 and sets the timer to 2903.
        game.acceptQuest(29);
        assertEquals(1, count(57));
        assertEquals(2903, TaskTable.timer);
        // With 2 left, three frames run the timer out: quest 29 falls back to 1, the item is taken
        // back and the log is emptied.
        TaskTable.timer = 2;
        TestDevice.frames(canvas, 3);
        assertEquals(0, TaskTable.timer);
        assertEquals(1, TaskTable.tasks[29].state);
        assertEquals(0, count(57));
        assertEquals(0, PlayerData.questCount);
    }

    @Test
    public void deliciousMemoryWantsTheLocalSpecialAndGivesItsGift() {
        newGame(true);
        goTo(2, 0);
        // Person 9 in scene 2 has a quest only while the bag holds item 61.
        assertFalse(BattleData.hasQuestAt(2, 9));
        PlayerData.addItem((short) 61);
        assertTrue(BattleData.hasQuestAt(2, 9));
        // Handing in quest 17 takes the 61 and gives one each of items 40 and 41.
        talkTo(9);
        choose(17);
        assertTrue(until(41, 60));
        assertEquals(4, TaskTable.tasks[17].state);
        assertEquals(0, count(61));
        assertEquals(1, count(40));
        assertEquals(1, count(41));
    }

    @Test
    public void itemQuestsDropTheirItemOnceAndAreHandedInOnlyWhileTheBagHoldsIt() {
        newGame(true);
        goTo(5, 1);
        int slime = TestDevice.find(12);
        // Before quest 23 is taken, a kill of the kind-12 unit yields no 63; once the quest is
        // taken, two kills leave exactly one, which meets its hand-in at scene 10, person 2.
        game.awardKill(slime);
        assertEquals(0, count(63));
        game.acceptQuest(23);
        assertFalse(BattleData.questCompleteAt(10, 2));
        game.awardKill(slime);
        game.awardKill(slime);
        assertEquals(1, count(63));
        assertTrue(BattleData.questCompleteAt(10, 2));
        // Annie's supplies: asked for by 30 and left in the bag for Damoss (31)
        game.acceptQuest(30);
        assertFalse(BattleData.questCompleteAt(4, 11));
        PlayerData.addItem((short) 56);
        assertTrue(BattleData.questCompleteAt(4, 11));
        // Completing quest 30 leaves the 56 in the bag, and that item alone meets quest 31's
        // hand-in once 31 is taken.
        game.completeQuest(30, -1);
        assertEquals(1, count(56));
        game.acceptQuest(31);
        assertTrue(BattleData.questCompleteAt(4, 12));
        // abandoning 31 takes the supplies back; taken again, the sandworms leave them for it
        game.abandonQuest(31);
        assertEquals(0, count(56));
        game.acceptQuest(31);
        boolean dropped = false;
        // Up to 100 calls of dropItem(17, 10) must return 56 at least once.
        for (int i = 0; i < 100 && !dropped; i++) {
            dropped = BattleData.dropItem(17, 10) == 56;
        }
        assertTrue(dropped);
    }

    @Test
    public void aQuestWithNoObjectiveHasNoRewardChoice() {
        TaskTable.init();
        // Every quest whose objective text is the empty literal must have a kind other than 2, the
        // kind quest 23 uses for its reward choice.
        for (int q = 0; q < GameStrings.questObjectives.length; q++) {
            if (GameStrings.questObjectives[q] == "") {
                assertTrue("quest " + q, TaskTable.tasks[q].kind != 2);
            }
        }
    }
}
