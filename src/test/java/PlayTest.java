import static org.junit.Assert.*;


import org.junit.Before;
import org.junit.Test;

/**
 * A scene in play: a new game's scene, moving, fighting, skills and items, Keya, the
 * ship, death and scene changes, driven through GameCanvas and BattleScreen.
 */
public class PlayTest {
    private GameCanvas canvas;
    private BattleScreen game;

    @Before
    public void setUp() throws Exception {
        canvas = TestDevice.freshCanvas();
    }

    /** Menu, New Game, skip the story: the game loads scene 0 and fades in. */
    private void newGame() {
        TestDevice.toMenu(canvas, false);
        TestDevice.skipStory(canvas);
        game = GameCanvas.game;
        // The fade-in and any cutscene take up to 400 frames.
        assertTrue(playing(400));
    }

    /** Runs until play (state 41) holds, reading through any cutscene dialogue on the way. */
    private boolean playing(int limit) {
        return TestDevice.playing(canvas, limit);
    }

    private Unit player() {
        return game.world.units[game.world.playerIndex];
    }

    private void hold(int code, int frames) {
        // The key is released and one more frame runs, so the next hold starts from no key down.
        canvas.keyPressed(code);
        TestDevice.frames(canvas, frames);
        canvas.keyReleased(code);
        TestDevice.frame(canvas);
    }

    /** From the cabin's start, down through the door (a -3 trigger) into Pirate Town, scene 2. */
    private void toTown() {
        newGame();
        hold(TestDevice.DOWN, 40);
        assertTrue(playing(60));
        assertEquals(2, BattleScreen.sceneId);
    }

    /** A new game moved to a scene's entry, as its -3 exits and the ships (applyQuestReward) do. */
    private void toScene(int scene, int entry) {
        newGame();
        // sceneId and sceneArg are read when state 40 loads a scene, so they are set before it.
        BattleScreen.sceneId = (byte) scene;
        BattleScreen.sceneArg = entry;
        game.state = 40;
        assertTrue(playing(400));
    }

    /** Woodland's forest, scene 5, from the desert's side. */
    private void toField() {
        toScene(5, 1);
    }

    private int find(int kind) {
        return TestDevice.find(kind);
    }

    /** One step of a fight: turn or walk toward the target, or strike when it is next to the hero. */
    private void fightStep(Unit target) {
        int dx = target.x - player().x;
        int dy = target.y - player().y;
        // The key follows the larger distance; a tie goes to UP or DOWN.
        int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? TestDevice.RIGHT : TestDevice.LEFT) : (dy > 0 ? TestDevice.DOWN : TestDevice.UP);
        // Facing is 0 up, 1 right, 2 down, 3 left. LEFT gives 3 in walkingStopsAtWalls.
        int facing = key == TestDevice.UP ? 0 : key == TestDevice.RIGHT ? 1 : key == TestDevice.DOWN ? 2 : 3;
        // The hero strikes only when facing the target and within 36 px, counted as dx plus dy.
        if (player().facing != facing || Math.abs(dx) + Math.abs(dy) > 36) {
            hold(key, 1);
        } else {
            TestDevice.press(canvas, TestDevice.FIRE);
            // Five frames let the strike land before the next step.
            TestDevice.frames(canvas, 5);
        }
    }

    @Test
    public void newGameLoadsSceneZeroAndFadesInWithTheHud() {
        newGame();
        assertEquals(0, BattleScreen.sceneId);
        assertSame(PlayerData.hero, player());
        assertEquals(0, player().kind);
        assertEquals(160, player().x);
        TestDevice.frame(canvas);
        // the HUD's HP label (hpmp) at the top-left corner, over the floor tiles
        assertEquals(0xd04040, TestDevice.pixel(5, 5));
    }

    @Test
    public void walkingStopsAtWalls() {
        newGame();
        hold(TestDevice.LEFT, 10);
        // the first frame turns the hero, every frame moves it 4 px
        assertEquals(3, player().facing);
        assertTrue(player().x < 160 - 24);
        hold(TestDevice.LEFT, 40);
        // the wall column 0 ends at x 16; the 16 px wide hero stops with its centre at 24
        assertEquals(24, player().x);
        assertEquals(112, player().y);
    }

    @Test
    public void aDoorTriggerChangesTheSceneToTheTownEntry() {
        toTown();
        assertEquals(88, player().x);
        assertEquals(440, player().y);
        assertSame(PlayerData.hero, player());
    }

    @Test
    public void fightingShowsDamageAndAKillPaysGoldAndExperience() {
        toField();
        int slime = find(11);
        Unit target = game.world.units[slime];
        int exp = PlayerData.expRemaining[0];
        boolean numbers = false;
        // The cap of 300 steps keeps a missed target from stalling the test.
        for (int i = 0; i < 300 && target.hp > 0; i++) {
            fightStep(target);
            for (int e = 0; e < 5; e++) {
                // The five effect slots hold the damage numbers; any one active means a number was
                // shown.
                numbers |= game.world.effects[e].active != 0;
            }
        }
        assertTrue(numbers);
        assertEquals(0, target.hp);
        // A new game starts with 0 coins, so the coins are exactly the drop.
        assertEquals(target.goldDrop, PlayerData.coins);
        assertEquals(exp - target.expDrop, PlayerData.expRemaining[0]);
        TestDevice.frames(canvas, 8);
        // Action 0 means the dead unit has left the scene.
        assertEquals(0, target.action);
    }

    @Test
    public void theFieldsKind30MonsterMovesAsItsAnimationReachesFrameFour() {
        toField();
        Unit monster = game.world.units[find(30)];
        boolean moved = false;
        for (int i = 0; i < 600 && !moved; i++) {
            TestDevice.frame(canvas);
            moved = monster.x != monster.spawnX || monster.y != monster.spawnY;
        }
        assertTrue(moved);
    }

    @Test
    public void skillKeysThreeAndSevenAndItemKeyOne() {
        toField();
        // A debt of 30000 experience carries over into many levels in one levelUp.
        PlayerData.expRemaining[0] = -30000;
        PlayerData.levelUp((byte) 0);
        assertTrue(PlayerData.levels[0] >= 15);
        assertEquals(0, PlayerData.skillSlot[0]);
        int mana = PlayerData.mana[0];
        TestDevice.press(canvas, TestDevice.digit(3));
        // Action 6 is the skill, paid for in mana as soon as the key is pressed.
        assertEquals(6, player().action);
        assertEquals(mana - BattleData.skillCost(PlayerData.skillIds[0][0]), PlayerData.mana[0]);
        TestDevice.frames(canvas, 10);
        // the skill ends with its animation
        assertEquals(3, player().action);
        TestDevice.press(canvas, TestDevice.digit(7));
        assertEquals(1, PlayerData.skillSlot[0]);
        assertEquals(1, player().attackType);
        PlayerData.addItem((short) 46);
        PlayerData.selectedSlot = 0;
        player().hp = 1;
        PlayerData.health[0] = 1;
        TestDevice.press(canvas, TestDevice.digit(1));
        // Item 46 heals 100: 1 becomes 101. Using it from the shortcut clears the shortcut to -1.
        assertEquals(101, player().hp);
        assertEquals(-1, PlayerData.selectedSlot);
    }

    @Test
    public void keyaIsSavedJoinsSwitchesOnNineAndFliesOverTheBrokenBridge() {
        newGame();
        // the sailors' ship (quest 2) leaves Heidel on the Desert's shore
        game.applyQuestReward(2);
        assertTrue(playing(400));
        assertEquals(4, BattleScreen.sceneId);
        Unit keya = game.world.units[find(86)];
        // up beside her, then right into her: her rescue and the bridge are told, she joins and her unit leaves
        hold(TestDevice.UP, 14);
        hold(TestDevice.RIGHT, 20);
        assertTrue(playing(400));
        assertTrue(PlayerData.partyReady);
        assertEquals(0, keya.action);
        assertEquals(4, TaskTable.tasks[4].state);
        TestDevice.press(canvas, TestDevice.digit(9));
        assertEquals(1, PlayerData.currentPlayer);
        assertEquals(1, player().kind);
        // Keya's attack is a shot (kind 60) that costs mana
        int mana = PlayerData.mana[1];
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(mana - BattleData.skillCost(6), PlayerData.mana[1]);
        // A new shot takes the slot just past unitCount.
        assertEquals(5, game.world.units[game.world.unitCount].faction);
        assertEquals(60, game.world.units[game.world.unitCount].kind);
        TestDevice.frames(canvas, 8);
        // the broken bridge (rows 36..38, y 576..623) is water: over it there is no switching back
        hold(TestDevice.UP, 12);
        assertTrue(player().y > 576 && player().y < 624);
        TestDevice.press(canvas, TestDevice.digit(9));
        assertEquals(1, player().kind);
        hold(TestDevice.UP, 12);
        assertTrue(player().y < 576);
    }

    @Test
    public void heidelStepsOntoTheFieldSwitchAndFireOpensThePath() {
        toField();
        Unit lever = game.world.units[find(42)];
        player().x = lever.x;
        player().y = lever.y - 40;
        hold(TestDevice.DOWN, 10);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertTrue(game.screenShake > 0);
    }

    @Test
    public void theShipSailsFiresAndMeetsTheSeaMonster() {
        newGame();
        game.applyQuestReward(49);
        TestDevice.frames(canvas, 2);
        assertTrue(playing(60));
        assertEquals(20, BattleScreen.sceneId);
        assertEquals(2, player().kind);
        assertNotSame(PlayerData.hero, player());
        int boss = find(22);
        assertTrue(boss > -1);
        TestDevice.press(canvas, TestDevice.FIRE);
        TestDevice.frames(canvas, 8);
        int shots = 0;
        // Shots are looked for in the 20 slots after unitCount.
        for (int i = game.world.unitCount; i < game.world.unitCount + 20; i++) {
            if (game.world.units[i].kind == 61 && game.world.units[i].faction == 5) {
                shots++;
            }
        }
        assertTrue(shots >= 2);
        // sailing right brings the monster on screen, with its bar under the field
        hold(TestDevice.RIGHT, 45);
        // A red pixel at (9, 229) is the monster's health bar.
        assertEquals(0xff0000, TestDevice.pixel(9, 229));
        // sailing left onto the shore is the way back to Pirate Town's harbour
        hold(TestDevice.LEFT, 70);
        assertTrue(playing(60));
        assertEquals(2, BattleScreen.sceneId);
        assertSame(PlayerData.hero, player());
        assertEquals(456, player().x);
    }

    @Test
    public void deathReturnsToTheTitle() {
        newGame();
        game.applyHpChange(game.world.playerIndex, -1000);
        assertEquals(9, player().action);
        assertTrue(TestDevice.runUntil(canvas, -5, 60));
        assertFalse(GameCanvas.inGame);
    }

    /** Damage after defense and the 90..110% roll, for a sure hit without crit. */
    private int hit(Unit attacker, int target, int targetLevel) {
        Unit t = game.world.units[target];
        // Defense 0, 30000 hp and no immunity: each hit lands in full and never kills.
        t.level = (byte) targetLevel;
        t.defense = 0;
        t.maxHp = 30000;
        t.hp = 30000;
        t.immuneTimer = 0;
        game.applyAttackDamage(game.world.playerIndex, target);
        return 30000 - t.hp;
    }

    @Test
    public void damageScalesFivePercentALevelBetween10And150Percent() {
        newGame();
        Unit hero = player();
        hero.attack = 100;
        hero.level = 10;
        // A hit rate of 1000 always hits and a crit rate of -1000 never crits.
        hero.hitRate = 1000;
        hero.critRate = -1000;
        int target = find(90);
        for (int i = 0; i < 10; i++) {
            int even = hit(hero, target, 10);
            assertTrue(even >= 90 && even <= 110);
            int weaker = hit(hero, target, 1);
            // Nine levels lower gives 100 + 9 × 5 = 145%; times the 90..110% roll that is
            // 130.5..159.5.
            assertTrue(weaker >= 130 && weaker <= 160);
            int stronger = hit(hero, target, 40);
            // Thirty levels higher would be 100 − 150 = −50%, so it is held at 10%, about 9..11.
            assertTrue(stronger >= 9 && stronger <= 11);
        }
    }

    @Test
    public void aKillCarriesLeftoverExperienceIntoTheNextLevel() {
        newGame();
        int target = find(90);
        game.world.units[target].expDrop = 8;
        PlayerData.expRemaining[0] = 5;
        // 5 left minus a drop of 8 is 3 over. Level 2 then starts with 3 already earned.
        game.awardKill(target);
        assertEquals(2, PlayerData.levels[0]);
        assertEquals(PlayerData.expForLevel(2) - 3, PlayerData.expRemaining[0]);
    }
}
