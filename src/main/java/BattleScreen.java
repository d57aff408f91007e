/*
 * Runs the in-scene play screen as a state machine with codes 40 to 48: step-by-step scene
 * loading, the live field, a death fade, the ending, a black hand-off screen, dialogue, scripted
 * interludes, hints and an NPC talk menu. Callers write a code into state; enterState then runs
 * that state's entry step and makes it current, and the update, render and key methods dispatch on
 * currentState, while codes below 40 go to GameCanvas.nextState instead of being entered. A field
 * update rebuilds per-cell lists of units near the camera, then ticks timers and runs the player,
 * unit AI, attacks and faction-ordered collisions over those lists before moving the camera.
 * Triggers carried by units and path nodes fire on contact, proximity, defeat or arrival and,
 * through runTrigger, change quests, scenes, dialogue, music and interludes. Quest, inventory and
 * experience data live in the static TaskTable and PlayerData, which saveGameState and
 * loadGameState keep at fixed byte positions of GameCanvas.saveData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    GameCanvas canvas;
    /**
     * Holds 46 or 41, chosen on the last loading step, and is copied into state when the fade-in
     * timer reaches -1.
     */
    private int pendingState;
    /**
     * Requested state. A handler asks for a switch by writing here; codes 40 to 48 are entered by
     * the next enterState, while codes below 40 are passed to GameCanvas.nextState by updateState
     * or handleKey, and this field is then set back to currentState.
     */
    protected int state;
    /**
     * State whose update, render and key handlers run. It changes only inside enterState, so a
     * request written to state takes effect at the next enterState call.
     */
    protected int currentState;
    /**
     * The state that was current before the last switch; dialogue, hints and the talk menu return
     * to it when they close, and returnToPreviousState branches on it.
     */
    protected int previousState;
    World world;
    TextManager textManager;
    /**
     * Speaker image for the current dialogue row. It is loaded by using the row's portrait id as a
     * resource name and dropped when the dialogue closes.
     */
    public static Image portrait;
    /**
     * Also serves as a readiness flag: dialogue and hint rendering and dialogue keys do nothing
     * while it is null, and updateHint clears it when the hint text runs out.
     */
    public static Image nextPageIcon;
    /**
     * Second value of a scene change, taken from the trigger's target or set by quest rewards; it
     * is -1 after a saved game is restored.
     */
    public static int sceneArg;
    /**
     * Scene loaded by the next loading state. Many rules below test it by number: blocked attacks,
     * no flying, layer drawing and whether the HUD is shown.
     */
    public static byte sceneId;
    public boolean ready;
    public int tick;
    /**
     * Per layer and cell, the indices of units near the camera. buildUnitSlots rebuilds these
     * lists every field update and sorts them by y; each cell row has room for every scene unit
     * plus the 20 pool entries.
     */
    private int[][][] slotUnits;
    /**
     * Number of valid entries in the matching slotUnits row; entries past it are stale.
     */
    private int[][] slotCounts;
    /**
     * firstVisible and lastVisible bound the scene unit indices, player excluded, that lie within
     * half a screen of the camera along the map's long axis; buildUnitSlots looks only between
     * them.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * Held direction bits: 1 up, 2 right, 4 down, 8 left. Key presses set them, releases clear
     * them, and every state entry zeroes them, so a key held across a state change has to be
     * pressed again.
     */
    public byte inputFlags;
    /**
     * Row of BattleData.dialogueScripts that state 45 plays.
     */
    private int selectedIndex;
    private int dialogueStep;
    /**
     * TextManager line to finish when a dialogue returns to the field or an interlude; -1 means
     * none, and only values 0 to 14 are passed on.
     */
    private int resumeLine;
    private int panelHeight;
    private int[] collisionRect;
    private int idleTimer;
    private int sceneTimer;
    private int moveX;
    private int moveY;
    private int turnCounter;
    /**
     * Set by the attack key and cleared at the end of each field update, so trigger conditions
     * that need the key see the press only during the next field update.
     */
    public static boolean attackQueued;
    private int[] rectScratch;
    private int randomRoll;
    private int damageValue;
    /**
     * Five-slot message queue. Slot 0 is on screen and later slots wait their turn; entries are
     * compared by reference, not by content.
     */
    private String[] messageQueue;
    /**
     * Frames left for the message in slot 0, 15 per message. While it is above zero, dialogue
     * waits and shows the message instead, and the talk trigger does nothing.
     */
    private int messageTimer;
    /**
     * Index into GameStrings.hintTexts for state 47.
     */
    private int tipIndex;
    public static int talkIndex;
    /**
     * Countdown from 30 for the location-name banner: frames 30 to 23 open it, 22 to 8 hold it, 7
     * to 1 close it. A message being drawn cuts it to 0.
     */
    public int bannerFrames;
    public int bannerTextIndex;
    public int transitionTimer;
    public int loadStep;
    public int displayedLoadStep;
    /**
     * Unit type passed to World.setPlayerType on the first loading step; set from the save,
     * scene-change triggers and quest rewards.
     */
    public short nextPlayerType;
    public int hudBarX;
    public int hudMargin;
    public int targetIndex;
    /**
     * Talk menu rows from BattleData.npcQuests: element 0 is the row count including the plain
     * talk row, elements 1 onward are quest indices.
     */
    public int[] menuData;
    public int menuRow;
    public int menuWidth;
    public int pendingOwner;
    public short talkNpcId;
    public int activeSlot;
    /**
     * Quest index of the highlighted talk menu row, or -1 while the talk row is highlighted.
     */
    public int menuTarget;
    /**
     * Offsets that center the 176x208 view in the 320x240 screen: (320-176)>>1 = 72 across and
     * (240-208)>>1 = 16 down.
     */
    public int originX;
    public int originY;
    public int viewWidth;
    public int viewHeight;
    public int effectTimer;
    public int menuX;
    public int[] cachedRect;
    public int rangeScratch;
    public int bonusTimer;
    /**
     * Divisor set to the countdown's start value >> 5, so TaskTable.timer / clockScale falls from
     * about 32 to 0 as the countdown runs and renderTimer can pick a color from it.
     */
    public int clockScale;
    /**
     * True while an interlude shows its black bars; trigger -10 uses it to slide the bars out
     * before returning to the field.
     */
    public boolean interludeActive;
    /**
     * Frames of shaking left, 7 when started. While it is above zero, shakeOffset alternates
     * between +2 and -2 and is added to horizontal drawing.
     */
    public int screenShake;
    public int shakeOffset;
    /**
     * cameraX and cameraY center a map that is narrower or shorter than the screen, and are 0
     * otherwise; they are computed once per scene load.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Scratch value for renderBattleField: which kill counter (0 to 4) to show above the enemy
     * being drawn, or -1 for none.
     */
    public byte counterIndex;
    public boolean fadeOut;

    /**
     * Creates the screen in loading state 40, so the first enterState starts loading scene
     * sceneId. With a usable save it restores the player data stored from offset 70 on, drops
     * timed quests 28 and 29 (the countdown is not part of the save), and picks the starting unit
     * type from the current character; otherwise it starts at scene 0 with type 0.
     */
    public BattleScreen(GameCanvas g) {
        this.canvas = g;
        this.previousState = -1;
        this.currentState = -1;
        this.state = 40;
        this.textManager = new TextManager(this);
        this.inputFlags = 0;
        this.screenShake = 0;
        TaskTable.init();
        this.panelHeight = 50;
        this.messageTimer = 0;
        this.failTimedQuests();
        this.ready = true;
        attackQueued = false;
        this.world = new World();
        this.viewWidth = 176;
        this.viewHeight = 208;
        this.originX = 320 - this.viewWidth >> 1;
        this.originY = 240 - this.viewHeight >> 1;
        PlayerData.initPlayers();
        PlayerData.boostTimer = 0;
        this.hudMargin = 4;
        this.messageQueue = new String[5];
        // Byte 3 of the save holds the scene id written by saveGameState; 0 means there is no game
        // to continue.
        if (g.useSave && GameCanvas.saveData[3] != 0) {
            sceneId = GameCanvas.saveData[3];
            sceneArg = -1;
            // loadGameState reads only offsets 70 and up (character, flags, coins, inventory,
            // quests, stats); the task states and counters at offsets 4 to 69 are not read by it.
            loadGameState();
            TaskTable.restore();
            this.abandonQuest(28);
            this.abandonQuest(29);
            // Character 0 continues as unit type 0 and character 1 as type 1.
            if (PlayerData.currentPlayer == 0) {
                this.nextPlayerType = 0;
            } else {
                this.nextPlayerType = 1;
            }
        } else {
            sceneId = 0;
            sceneArg = 0;
            this.nextPlayerType = 0;
        }
    }

    /**
     * Drops images, the world and the text manager. World becomes null, so no other method of this
     * screen may run afterwards.
     */
    public void releaseResources() {
        portrait = null;
        nextPageIcon = null;
        this.world.release();
        this.world = null;
        if (this.textManager != null) {
            TextManager.release();
            this.textManager = null;
        }
    }

    /**
     * Runs the entry step of a newly requested state once per change and returns at once if
     * nothing changed. frameCount restarts at 0, so blinking and frame-based timing in the new
     * state begin fresh. previousState is updated after the entry step, so entry code still sees
     * the old state as currentState.
     */
    public void enterState() {
        if (this.state == this.currentState) {
            return;
        }
        this.inputFlags = 0;
        GameCanvas.frameCount = 0;
        switch (this.state) {
            case 40:
                this.enterLoading();
                break;
            case 41:
                this.refreshUnitFlags();
                break;
            case 42:
                this.startFadeOut();
                break;
            case 43:
                this.enterEndCredits();
                break;
            case 44:
                this.enterGameOver();
                break;
            case 45:
                this.enterDialogue();
                break;
            case 46:
                this.clearUnitStatus();
                break;
            case 47:
                this.enterHint();
                break;
            case 48:
                this.enterTalkMenu();
                break;
            default:
                break;
        }
        this.previousState = this.currentState;
        this.currentState = this.state;
    }

    /**
     * Runs one update of the active state. A request below 40 means the canvas should switch to
     * another screen: the value goes to GameCanvas.nextState and state is reset, so this screen
     * stays in its current state while the canvas acts.
     */
    public void updateState() {
        switch (this.currentState) {
            case 40:
                this.updateLoading();
                break;
            case 41:
                this.updateBattle();
                break;
            case 42:
                this.updateFadeOut();
                break;
            case 43:
                this.updateEndCredits();
                break;
            case 44:
                this.updateGameOver();
                break;
            case 45:
                this.updateDialogue();
                break;
            case 46:
                this.updateCutscene();
                break;
            case 47:
                this.updateHint();
                break;
            case 48:
                this.updateTalkMenu();
                break;
            default:
                break;
        }
        if (this.state < 40) {
            GameCanvas.nextState = this.state;
            this.state = this.currentState;
        }
    }

    public void renderState(Graphics g) {
        switch (this.currentState) {
            case 40:
                this.renderLoading(g);
                break;
            case 41:
                this.renderBattle(g);
                break;
            case 42:
                this.renderFadeOut(g);
                break;
            case 43:
                this.renderEndCredits(g);
                break;
            case 44:
                this.renderBlackScreen(g);
                break;
            case 45:
                this.renderDialogue(g);
                break;
            case 46:
                this.renderCutscene(g);
                break;
            case 47:
                this.renderHint(g);
                break;
            case 48:
                this.renderTalkMenu(g);
                break;
            default:
                break;
        }
    }

    /**
     * Sends a key press to the active state's handler, with the same below-40 hand-off as
     * updateState; the field's menu key (-6) and the confirmation requests (-9) leave this way.
     */
    public void handleKey(int keyCode) {
        switch (this.currentState) {
            case 40:
                this.ignoreLoadingKey(keyCode);
                break;
            case 41:
                this.handleBattleCommand(keyCode);
                break;
            case 42:
                this.ignoreFadeKey(keyCode);
                break;
            case 43:
                this.ignoreCreditsKey(keyCode);
                break;
            case 44:
                this.ignoreBlackKey(keyCode);
                break;
            case 45:
                this.handleDialogueKey(keyCode);
                break;
            case 46:
                this.ignoreCutsceneKey(keyCode);
                break;
            case 47:
                this.handleHintKey(keyCode);
                break;
            case 48:
                this.handleTalkMenuKey(keyCode);
                break;
            default:
                break;
        }
        if (this.state < 40) {
            GameCanvas.nextState = this.state;
            this.state = this.currentState;
        }
    }

    /**
     * Only the field state reacts to releases, by clearing held direction bits. No release handler
     * writes state, so no hand-off check is needed here.
     */
    public void handleKeyRelease(int keyCode) {
        switch (this.currentState) {
            case 40:
                this.ignoreLoadingRelease(keyCode);
                break;
            case 41:
                this.handleBattleRelease(keyCode);
                break;
            case 42:
                this.ignoreFadeRelease(keyCode);
                break;
            case 43:
                this.ignoreCreditsRelease(keyCode);
                break;
            case 44:
                this.ignoreBlackRelease(keyCode);
                break;
            case 45:
                this.ignoreDialogueRelease(keyCode);
                break;
            case 46:
                this.ignoreCutsceneRelease(keyCode);
                break;
            case 47:
                this.ignoreHintRelease(keyCode);
                break;
            case 48:
                this.ignoreTalkMenuRelease(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a scene load with 12 frames of fade before any work; loadStep -1 marks that nothing
     * has been loaded yet, and targetIndex, a unit index in the old scene, is cleared.
     */
    private void enterLoading() {
        GameCanvas.transitionTimer = 12;
        // Scene 56 starts with the message timer at 0; the queued strings themselves stay.
        if (sceneId == 56) {
            this.messageTimer = 0;
        }
        this.interludeActive = false;
        this.loadStep = -1;
        this.displayedLoadStep = -1;
        this.targetIndex = -1;
    }

    /**
     * Drives loading by the sign of GameCanvas.transitionTimer: a positive value counts the fade
     * down, zero performs one loading step per call, and a negative value counts the fade-in up.
     * With zero, loadStep runs -1 (reset text, load the scene, set the player type), then 0 to
     * loadStepCount-1 (World.loadStep), then four finishing steps: slot tables and party, camera
     * centering, slots and quest markers, and the choice of the next state. One step per update
     * lets renderLoading show progress between steps.
     */
    private void updateLoading() {
        // Scene 0 uses sound state 2; every other scene uses 1.
        if (sceneId == 0) {
            this.canvas.setSoundState((byte) 2);
        } else {
            this.canvas.setSoundState((byte) 1);
        }
        if (GameCanvas.transitionTimer > 0) {
            GameCanvas.transitionTimer--;
        } else if (GameCanvas.transitionTimer == 0) {
            // The screen is kept awake from the first step until the last finishing step clears
            // noSleep.
            if (this.loadStep == -1) {
                this.canvas.noSleep = true;
                TextManager.reset();
                this.loadSceneUnits();
                this.loadStep = 0;
                this.world.setPlayerType(this.nextPlayerType);
            } else {
                // loadStep is post-incremented, so World.loadStep gets the old index, and the
                // early return keeps it to one world step per update.
                if (this.loadStep < this.world.loadStepCount) {
                    this.world.loadStep(this.loadStep++);
                    return;
                }
                if (this.loadStep == this.world.loadStepCount) {
                    // Each cell list can hold every scene unit plus the 20 pool entries, the most
                    // buildUnitSlots can place in one cell.
                    this.slotUnits = new int[this.world.layerCount][][];
                    this.slotCounts = new int[this.world.layerCount][];
                    for (int layer = 0; layer < this.world.layerCount; layer++) {
                        this.slotUnits[layer] = new int[this.world.layerSizes[layer]][this.world.unitCount + 20];
                        this.slotCounts[layer] = new int[this.world.layerSizes[layer]];
                    }
                    // The party is set up only while PlayerData.hero is still null; once set,
                    // later scene loads keep it. When set up, the save decides between restoring
                    // the party and creating a new one.
                    if (PlayerData.hero == null) {
                        PlayerData.hero = this.world.units[this.world.playerIndex];
                        if (this.canvas.useSave) {
                            if (GameCanvas.saveData[3] != 0) {
                                PlayerData.loadParty();
                            } else {
                                PlayerData.newParty();
                            }
                        } else {
                            PlayerData.newParty();
                        }
                    }
                    // The player unit always starts active, unlocked and standing (action 3),
                    // whatever the scene data gave it.
                    this.world.units[this.world.playerIndex].locked = false;
                    this.world.units[this.world.playerIndex].inactive = false;
                    this.world.units[this.world.playerIndex].action = 3;
                    // Scenes 30 to 38 forbid flying and force move mode 0; everywhere else flying
                    // is allowed and character 1 moves in mode 1.
                    if (sceneId >= 30 && sceneId <= 38) {
                        PlayerData.canFly = false;
                        PlayerData.hero.moveMode = 0;
                    } else {
                        PlayerData.canFly = true;
                        if (PlayerData.currentPlayer == 1) {
                            PlayerData.hero.moveMode = 1;
                        }
                    }
                    this.loadStep++;
                } else if (this.loadStep == this.world.loadStepCount + 1) {
                    // The camera jumps to its target instead of scrolling there, and the visible
                    // window is computed from that target.
                    this.world.camera.snap();
                    this.computeVisibleRange();
                    // A map narrower than the screen is centered: 8 columns with tileShiftX 4 make
                    // 128 px, so cameraX = (320-128)>>1 = 96. The same rule applies to height with
                    // 240.
                    if (this.world.mapCols << this.world.tileShiftX < 320) {
                        this.cameraX = 320 - (this.world.mapCols << this.world.tileShiftX) >> 1;
                    } else {
                        this.cameraX = 0;
                    }
                    if (this.world.mapRows << this.world.tileShiftY < 240) {
                        this.cameraY = 240 - (this.world.mapRows << this.world.tileShiftY) >> 1;
                    } else {
                        this.cameraY = 0;
                    }
                    this.loadStep++;
                } else if (this.loadStep == this.world.loadStepCount + 2) {
                    // Slots and markers need the visible window computed on the previous step.
                    this.buildUnitSlots();
                    this.updateQuestMarkers();
                    this.loadStep++;
                } else if (this.loadStep == this.world.loadStepCount + 3) {
                    // A scene whose text script opens with a cutscene goes to interlude state 46;
                    // others go straight to the field.
                    if (TextManager.opensWithCutscene()) {
                        this.pendingState = 46;
                    } else {
                        this.pendingState = 41;
                    }
                    // -11 starts the fade-in; the negative branch counts up and switches state at
                    // -1, ten updates later. loadStep is not advanced here, but the timer is no
                    // longer zero, so this step is not repeated.
                    GameCanvas.transitionTimer = -11;
                    this.canvas.noSleep = false;
                }
            }
        } else if (GameCanvas.transitionTimer < 0) {
            GameCanvas.transitionTimer++;
            // The switch happens at -1, so the timer does not return to 0 in this state and no
            // loading step runs again.
            if (GameCanvas.transitionTimer == -1) {
                this.state = this.pendingState;
            }
        }
    }

    /**
     * Draws what matches the loading phase: only a fade while the timer is positive, a black
     * screen with a progress bar and the loading text while loading, and the newly loaded field
     * under a fade once the timer is negative.
     */
    private void renderLoading(Graphics g) {
        if (GameCanvas.transitionTimer > 0) {
            Drawing.drawFade(g, 0, 0, 320, 240, 0, GameCanvas.transitionTimer);
        } else if (GameCanvas.transitionTimer == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            if (this.loadStep > 0) {
                // The bar width is 320 px times loadStep over loadStepCount + 4 steps and never
                // shrinks: with 6 world steps and loadStep 5 it is 320*5/10 = 160.
                if (this.displayedLoadStep < 320 * this.loadStep / (this.world.loadStepCount + 4)) {
                    this.displayedLoadStep = 320 * this.loadStep / (this.world.loadStepCount + 4);
                }
                this.world.drawLoadBar(g, this.displayedLoadStep, 120, this.loadStep);
            }
            g.setClip(0, 0, 320, 240);
            g.setColor(16777215);
            // Anchor 40 is RIGHT|BOTTOM, so the text ends at the screen's bottom-right corner.
            g.drawString(GameStrings.loadingText, 318, 238, 40);
        } else if (GameCanvas.transitionTimer < 0) {
            this.renderBattleField(g);
            Drawing.drawFade(g, 0, 0, 320, 240, 0, GameCanvas.transitionTimer);
        }
    }

    private void ignoreLoadingKey(int keyCode) {
    }

    private void ignoreLoadingRelease(int keyCode) {
    }

    /**
     * Entry step for the field: only NPC quest markers are refreshed, so quest changes made in
     * dialogue or menus show up when play resumes.
     */
    public void refreshUnitFlags() {
        this.updateQuestMarkers();
    }

    /**
     * One field update. Timers tick first, then the slot lists are rebuilt before anything walks
     * them; the player, AI, attacks and collisions work on those lists. attackQueued is cleared
     * last, so every trigger checked during this update could see the attack key.
     */
    private void updateBattle() {
        this.canvas.setSoundState((byte) 1);
        if (this.bannerFrames > 0) {
            this.bannerFrames--;
        }
        if (this.screenShake > 0) {
            this.screenShake--;
            if (this.screenShake > 0) {
                // frameCount%2 << 2 is 0 or 4, so the offset alternates +2 and -2 and returns to 0
                // on the last shake frame.
                this.shakeOffset = 2 - (GameCanvas.frameCount % 2 << 2);
            } else {
                this.shakeOffset = 0;
            }
        }
        if (this.transitionTimer > 0) {
            this.transitionTimer--;
        }
        // When a timed quest's countdown reaches zero during play, the quest is failed here.
        if (TaskTable.timer > 0) {
            TaskTable.timer--;
            if (TaskTable.timer == 0) {
                this.failTimedQuests();
            }
        }
        // Scene scripts advance before units act, so triggers started by text take effect in the
        // same update.
        TextManager.update();
        this.buildUnitSlots();
        this.updateUnitTimers();
        this.updatePlayer();
        this.updateAllUnits();
        this.updateCamera();
        attackQueued = false;
    }

    /**
     * Draws the field, the HUD, the countdown while one runs, the location banner and the current
     * message.
     */
    public void renderBattle(Graphics g) {
        this.renderBattleField(g);
        this.renderHud(g);
        if (TaskTable.timer > 0) {
            this.renderTimer(g);
        }
        // Opening phase: the clip band grows 2 px per frame upward from y 120 and the text is
        // drawn at its top, so it slides into view; bannerFrames 26 gives an 8 px band starting at
        // 112.
        if (this.bannerFrames > 22) {
            g.setClip(0, 120 - (30 - this.bannerFrames << 1), 320, 30 - this.bannerFrames << 1);
            g.setFont(GameCanvas.mediumFont);
            Drawing.drawText(g, GameStrings.locationNames[this.bannerTextIndex], 320 - GameCanvas.mediumFont.stringWidth(GameStrings.locationNames[this.bannerTextIndex]) >> 1, 120 - (30 - this.bannerFrames << 1), 20, 2199523, 16777215);
        } else if (this.bannerFrames > 7) {
            g.setClip(0, 0, 320, 240);
            g.setFont(GameCanvas.mediumFont);
            Drawing.drawText(g, GameStrings.locationNames[this.bannerTextIndex], 320 - GameCanvas.mediumFont.stringWidth(GameStrings.locationNames[this.bannerTextIndex]) >> 1, 104, 20, 2199523, 16777215);
        } else if (this.bannerFrames > 0) {
            g.setClip(0, 120 - (this.bannerFrames << 1), 320, this.bannerFrames << 1);
            g.setFont(GameCanvas.mediumFont);
            Drawing.drawText(g, GameStrings.locationNames[this.bannerTextIndex], 320 - GameCanvas.mediumFont.stringWidth(GameStrings.locationNames[this.bannerTextIndex]) >> 1, 120 - (this.bannerFrames << 1), 20, 2199523, 16777215);
        }
        if (this.messageTimer > 0 && this.state == 41) {
            this.renderMessage(g);
        }
    }

    /**
     * Maps field keys, numbered as in the case comments, to player actions. Most need the player
     * alive; attack and skill also need it standing or walking (action 3 or 4) and are refused in
     * scenes 1, 2, 3, 10, 15 and 34. Direction keys only set held bits, and movePlayer does the
     * moving.
     */
    private void handleBattleCommand(int keyCode) {
        switch (keyCode) {
            case 1:// use the selected item
                // Kind 2 cannot use items. Using one takes one from the stack; an emptied stack
                // frees the slot and clears the selection, so further presses do nothing until
                // another item is selected.
                if (this.world.units[this.world.playerIndex].hp > 0 && this.world.units[this.world.playerIndex].kind != 2 && PlayerData.selectedSlot > -1) {
                    BattleData.useItem(PlayerData.currentPlayer, PlayerData.slotItems[PlayerData.selectedSlot]);
                    PlayerData.slotQuantities[PlayerData.selectedSlot]--;
                    if (PlayerData.slotQuantities[PlayerData.selectedSlot] == 0) {
                        PlayerData.slotItems[PlayerData.selectedSlot] = -1;
                        PlayerData.selectedSlot = -1;
                    }
                    this.playUnitEffect((short) 124, this.world.playerIndex);
                }
                break;
            case 2:// up
                if (this.world.units[this.world.playerIndex].action <= 4) {
                    this.inputFlags |= 1;
                }
                break;
            case 3:// cast the selected skill
                // Kind 2 has no skills, and skillSlot -1 means no skill is unlocked yet.
                if (this.world.units[this.world.playerIndex].hp > 0 && sceneId != 1 && sceneId != 2 && sceneId != 3 && sceneId != 10 && sceneId != 15 && sceneId != 34
                        && PlayerData.skillSlot[PlayerData.currentPlayer] > -1 && this.world.units[this.world.playerIndex].kind != 2
                        && (this.world.units[this.world.playerIndex].action == 3 || this.world.units[this.world.playerIndex].action == 4)) {
                    // The cost is checked and charged for the same skill id; with too little mana
                    // the code falls through to message 7 and no skill starts.
                    if (PlayerData.mana[PlayerData.currentPlayer] >= BattleData.skillCost(PlayerData.skillIds[PlayerData.currentPlayer][PlayerData.skillSlot[PlayerData.currentPlayer]])) {
                        this.setUnitAction(this.world.playerIndex, (byte) 6);
                        PlayerData.mana[PlayerData.currentPlayer] -= BattleData.skillCost(PlayerData.skillIds[PlayerData.currentPlayer][PlayerData.skillSlot[PlayerData.currentPlayer]]);
                        // Skill 1 knocks down every hostile (faction 1) unit in the slot lists
                        // that is neither removed (0) nor defeated (9): action 8 with a 50-frame
                        // recovery count, 25 for kinds 20, 21 and 23. updateUnitTimers sets each
                        // back to standing when its count ends.
                        if (PlayerData.skillIds[PlayerData.currentPlayer][PlayerData.skillSlot[PlayerData.currentPlayer]] == 1) {
                            for (int layer = 0; layer < this.world.layerCount; layer++) {
                                for (int cell = 0; cell < this.world.layerSizes[layer]; cell++) {
                                    for (int slot = 0; slot < this.slotCounts[layer][cell]; slot++) {
                                        if (this.world.units[this.slotUnits[layer][cell][slot]].faction == 1 && this.world.units[this.slotUnits[layer][cell][slot]].action != 0
                                                && this.world.units[this.slotUnits[layer][cell][slot]].action != 9) {
                                            if (this.world.units[this.slotUnits[layer][cell][slot]].kind != 21 && this.world.units[this.slotUnits[layer][cell][slot]].kind != 23
                                                    && this.world.units[this.slotUnits[layer][cell][slot]].kind != 20) {
                                                this.world.units[this.slotUnits[layer][cell][slot]].state = 50;
                                            } else {
                                                this.world.units[this.slotUnits[layer][cell][slot]].state = 25;
                                            }
                                            this.setUnitAction(this.slotUnits[layer][cell][slot], (byte) 8);
                                        }
                                    }
                                }
                            }
                            this.screenShake = 7;
                            break;
                        }
                        // Skill 4 doubles attack and crit rate only when no boost is running, then
                        // restarts the 100-frame timer, so recasting extends the boost without
                        // doubling again. The stats are halved back when the timer runs out in
                        // updatePlayer or when a dialogue starts.
                        if (PlayerData.skillIds[PlayerData.currentPlayer][PlayerData.skillSlot[PlayerData.currentPlayer]] == 4) {
                            if (PlayerData.boostTimer == 0) {
                                PlayerData.hero.attack <<= 1;
                                PlayerData.hero.critRate <<= 1;
                            }
                            PlayerData.boostTimer = 100;
                            break;
                        }
                        // Skill 5 strikes every living, non-immune hostile in the slot lists with
                        // the player's attack through applyAttackDamage; units with targetKind -1
                        // take no damage and show an effect with value -1 instead.
                        if (PlayerData.skillIds[PlayerData.currentPlayer][PlayerData.skillSlot[PlayerData.currentPlayer]] == 5) {
                            for (int layer = 0; layer < this.world.layerCount; layer++) {
                                for (int cell = 0; cell < this.world.layerSizes[layer]; cell++) {
                                    for (int slot = 0; slot < this.slotCounts[layer][cell]; slot++) {
                                        if (this.world.units[this.slotUnits[layer][cell][slot]].faction == 1 && this.world.units[this.slotUnits[layer][cell][slot]].action != 0
                                                && this.world.units[this.slotUnits[layer][cell][slot]].action != 9 && this.world.units[this.slotUnits[layer][cell][slot]].immuneTimer == 0) {
                                            if (this.world.units[this.slotUnits[layer][cell][slot]].targetKind == -1) {
                                                this.addEffect(-1, this.world.units[this.slotUnits[layer][cell][slot]].x,
                                                        this.world.units[this.slotUnits[layer][cell][slot]].y - this.world.units[this.slotUnits[layer][cell][slot]].labelOffset + 2, 0);
                                            } else {
                                                this.applyAttackDamage(this.world.playerIndex, this.slotUnits[layer][cell][slot]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    this.showMessage(GameStrings.messageTexts[7]);
                }
                break;
            case 4:// left
                if (this.world.units[this.world.playerIndex].action <= 4) {
                    this.inputFlags |= 8;
                }
                break;
            case 5:// attack
                if (this.world.units[this.world.playerIndex].hp > 0 && sceneId != 1 && sceneId != 2 && sceneId != 3 && sceneId != 10 && sceneId != 15 && sceneId != 34
                        && (this.world.units[this.world.playerIndex].action == 3 || this.world.units[this.world.playerIndex].action == 4)) {
                    // Kind 0 attacks freely; kind 1 needs enough mana for skill 6, which
                    // updateUnitAttacks charges when the shot appears; any other kind waits for
                    // its cooldown to reach 0.
                    if (this.world.units[this.world.playerIndex].kind == 0) {
                        this.setUnitAction(this.world.playerIndex, (byte) 5);
                    } else if (this.world.units[this.world.playerIndex].kind == 1) {
                        if (PlayerData.mana[PlayerData.currentPlayer] >= BattleData.skillCost(6)) {
                            this.setUnitAction(this.world.playerIndex, (byte) 5);
                        } else {
                            this.showMessage(GameStrings.messageTexts[7]);
                        }
                    } else if (this.world.units[this.world.playerIndex].cooldown == 0) {
                        this.setUnitAction(this.world.playerIndex, (byte) 5);
                    }
                }
                // Set even when no attack starts, so in scenes where attacking is refused the key
                // still counts for triggers that wait for it.
                attackQueued = true;
                break;
            case 6:// right
                if (this.world.units[this.world.playerIndex].action <= 4) {
                    this.inputFlags |= 2;
                }
                break;
            case 7:// cycle the skill slot
                if (this.world.units[this.world.playerIndex].hp > 0 && this.world.units[this.world.playerIndex].kind != 2 && PlayerData.skillSlot[PlayerData.currentPlayer] != -1) {
                    // The number of unlocked slots is min(3, (level+5)/10): one from level 5, two
                    // from 15, three from 25. At level 17 the slot cycles 0, 1, 0. The hero's
                    // attackType follows the slot and picks the skill animation in setUnitAction.
                    PlayerData.skillSlot[PlayerData.currentPlayer] = (byte) ((PlayerData.skillSlot[PlayerData.currentPlayer] + 1) % Math.min(3, (PlayerData.levels[PlayerData.currentPlayer] + 5) / 10));
                    PlayerData.hero.attackType = PlayerData.skillSlot[PlayerData.currentPlayer];
                }
                break;
            case 8:// down
                if (this.world.units[this.world.playerIndex].action <= 4) {
                    this.inputFlags |= 4;
                }
                break;
            case 9:
                // Switching needs the second character available (partyReady) and
                // World.canSwitchHero, otherwise message 6 appears. Re-applying the current action
                // after the switch gives the new hero its animation.
                if (PlayerData.partyReady && this.world.units[this.world.playerIndex].hp > 0 && this.world.units[this.world.playerIndex].kind != 2
                        && (this.world.units[this.world.playerIndex].action == 3 || this.world.units[this.world.playerIndex].action == 4)) {
                    if (this.world.canSwitchHero()) {
                        PlayerData.switchHero();
                        this.setUnitAction(this.world.playerIndex, this.world.units[this.world.playerIndex].action);
                        this.world.units[this.world.playerIndex].setAnimationId((short) 112);
                        break;
                    }
                    this.showMessage(GameStrings.messageTexts[6]);
                }
                break;
            case 10:// menu
                if (this.world.units[this.world.playerIndex].hp > 0) {
                    // -6 is passed to the canvas by handleKey; this screen itself stays in the
                    // field state.
                    this.state = -6;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the bit set by the matching press, so movePlayer stops using that direction.
     */
    private void handleBattleRelease(int keyCode) {
        switch (keyCode) {
            case 2:
                this.inputFlags &= ~1;
                break;
            case 4:
                this.inputFlags &= ~8;
                break;
            case 6:
                this.inputFlags &= ~2;
                break;
            case 8:
                this.inputFlags &= ~4;
                break;
            default:
                break;
        }
    }

    /**
     * Prepares state 45 for script selectedIndex: a two-line text panel 278 px wide, the first
     * row's text and portrait, and the page icon that enables rendering and keys. A running boost
     * ends with its stats halved, immunity and cooldown are cleared, and the player stands unless
     * it is kind 2.
     */
    private void enterDialogue() {
        GameCanvas.textPanel.setSize(278, 2 * GameCanvas.smallFont.getHeight() + 2);
        GameCanvas.textPanel.setFont(GameCanvas.smallFont);
        this.canvas.textCursor = 0;
        this.dialogueStep = 0;
        // Each script row is {portrait id, index into GameStrings.dialogueLines}.
        GameCanvas.textPanel.setText(GameStrings.dialogueLines[BattleData.dialogueScripts[this.selectedIndex][this.dialogueStep][1]]);
        portrait = GameCanvas.resources.loadImage(BattleData.dialogueScripts[this.selectedIndex][this.dialogueStep][0] + "");
        nextPageIcon = GameCanvas.resources.loadImage("p2");
        if (PlayerData.boostTimer > 0) {
            PlayerData.boostTimer = 0;
            PlayerData.hero.attack >>= 1;
            PlayerData.hero.critRate >>= 1;
        }
        PlayerData.hero.immuneTimer = 0;
        PlayerData.hero.cooldown = 0;
        if (this.world.units[this.world.playerIndex].kind != 2) {
            this.setUnitAction(this.world.playerIndex, (byte) 3);
        }
    }

    /**
     * Waits while a message is shown. Once textCursor has passed the panel's length, the next row
     * is loaded, or the dialogue closes after the last row.
     */
    private void updateDialogue() {
        this.canvas.setSoundState((byte) 1);
        if (this.messageTimer > 0) {
            return;
        }
        if (this.canvas.textCursor >= GameCanvas.textPanel.getLength()) {
            if (this.dialogueStep < BattleData.dialogueScripts[this.selectedIndex].length - 1) {
                this.dialogueStep++;
                this.canvas.textCursor = 0;
                GameCanvas.textPanel.setText(GameStrings.dialogueLines[BattleData.dialogueScripts[this.selectedIndex][this.dialogueStep][1]]);
                portrait = GameCanvas.resources.loadImage(BattleData.dialogueScripts[this.selectedIndex][this.dialogueStep][0] + "");
            } else {
                this.returnToPreviousState();
            }
        }
    }

    /**
     * Draws the field, then either the pending message or the dialogue: optional interlude bars,
     * the portrait, the bottom panel with the text and the blinking page icon.
     */
    private void renderDialogue(Graphics g) {
        if (nextPageIcon == null) {
            return;
        }
        this.renderBattleField(g);
        if (this.messageTimer > 0) {
            this.renderMessage(g);
            return;
        }
        g.setClip(0, 0, 320, 240);
        if (this.interludeActive) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 32);
            g.fillRect(0, 208, 320, 32);
        }
        // Portrait id -1 means no image. Ids 0 and 1 are drawn at the left edge (TOP|LEFT), all
        // others right-aligned at x 318 (TOP|RIGHT); both overlap the panel by 8 px.
        if (BattleData.dialogueScripts[this.selectedIndex][this.dialogueStep][0] != -1 && portrait != null) {
            if (BattleData.dialogueScripts[this.selectedIndex][this.dialogueStep][0] != 0 && BattleData.dialogueScripts[this.selectedIndex][this.dialogueStep][0] != 1) {
                g.drawImage(portrait, 318, 240 - this.panelHeight - portrait.getHeight() + 8, 24);
            } else {
                g.drawImage(portrait, 2, 240 - this.panelHeight - portrait.getHeight() + 8, 20);
            }
        }
        Drawing.drawPanel(g, GameCanvas.frameImage, 0, 240 - this.panelHeight, 320, this.panelHeight);
        g.setClip(0, 0, 320, 240);
        // Text is drawn only while the cursor has not passed its end; the vertical offset centers
        // two font lines in the 50 px panel.
        if (this.canvas.textCursor < GameCanvas.textPanel.getLength()) {
            GameCanvas.textPanel.draw(g, 16, 240 - this.panelHeight + (this.panelHeight - 2 * GameCanvas.smallFont.getHeight() + 2 >> 1), 11563072, this.canvas.textCursor);
        }
        // The icon strip holds two 16 px frames; (frameCount>>1)%2*16 switches frames every two
        // updates inside the 16x12 clip.
        g.setClip(296, 220, 16, 12);
        g.drawImage(nextPageIcon, 296 - (GameCanvas.frameCount >> 1) % 2 * 16, 220, 20);
    }

    /**
     * Key 5 advances the text cursor; key 10 leaves at once, skipping any remaining rows.
     */
    private void handleDialogueKey(int keyCode) {
        if (this.messageTimer <= 0 && nextPageIcon != null) {
            switch (keyCode) {
                case 5:
                    this.canvas.textCursor++;
                    break;
                case 10:
                    this.returnToPreviousState();
                    break;
                default:
                    break;
            }
        }
    }

    private void ignoreDialogueRelease(int keyCode) {
    }

    /**
     * Closes a dialogue. From the field (41) or an interlude (46) it finishes the saved text line
     * and goes back. From the talk menu (48) it returns to the field and, for a quest row, acts on
     * the quest: an offered quest (state 1) or one ready to hand in (state 3) is either completed
     * at once or sent to menu screen 7 as pendingIndex, depending on its objective text and kind.
     */
    private void returnToPreviousState() {
        portrait = null;
        nextPageIcon = null;
        if (this.previousState != 46 && this.previousState != 41) {
            if (this.previousState == 48) {
                // Row 0 is the plain talk row, which needed nothing beyond the dialogue.
                if (this.menuRow == 0) {
                    this.state = 41;
                } else if (TaskTable.tasks[this.menuTarget].state == 1) {
                    if (GameStrings.questObjectives[this.menuTarget] == "") {
                        this.state = 41;
                        this.completeQuest(this.menuTarget, -1);
                    } else {
                        this.state = 41;
                        // The menu request is written to the canvas directly instead of through
                        // state, while this screen goes back to the field.
                        GameCanvas.nextState = -8;
                        this.canvas.menuTarget = 7;
                        this.canvas.menuScreen.pendingIndex = this.menuTarget;
                    }
                } else if (TaskTable.tasks[this.menuTarget].state == 3) {
                    if (TaskTable.tasks[this.menuTarget].kind != 0 && GameStrings.questObjectives[this.menuTarget] != "") {
                        this.state = 41;
                        GameCanvas.nextState = -8;
                        this.canvas.menuTarget = 7;
                        this.canvas.menuScreen.pendingIndex = this.menuTarget;
                    } else {
                        this.state = 41;
                        this.completeQuest(this.menuTarget, -1);
                    }
                }
            }
        } else {
            // Only line numbers 0 to 14 are finished; -1 means the dialogue was not started from
            // running text.
            if (this.resumeLine > -1 && this.resumeLine < 15) {
                TextManager.finishLine(this.resumeLine);
            }
            this.state = this.previousState;
        }
    }

    private void clearUnitStatus() {
        // Every unit in the pool is cleared when an interlude starts.
        for (int i = this.world.unitCount; i < this.world.unitCount + 20; i++) {
            // The action is written directly rather than through setUnitAction, so animations and
            // lock flags stay as they were.
            this.world.units[i].action = 0;
        }
    }

    /**
     * Interlude update. The bars slide in while the timer counts from 8 to 0, and a banner freezes
     * everything while it plays; then text, slots and unit timers advance and walking units follow
     * their path nodes. Trigger -10 sets the timer to -7, and counting up to -1 returns to the
     * field. Player input is not read here.
     */
    private void updateCutscene() {
        if (GameCanvas.transitionTimer > 0) {
            GameCanvas.transitionTimer--;
            return;
        }
        if (GameCanvas.transitionTimer < 0) {
            GameCanvas.transitionTimer++;
            if (GameCanvas.transitionTimer == -1) {
                this.state = 41;
            }
            return;
        }
        // While the banner plays, nothing else in the interlude advances.
        if (this.bannerFrames > 0) {
            this.bannerFrames--;
            return;
        }
        TextManager.update();
        this.buildUnitSlots();
        this.updateUnitTimers();
        for (int layer = 0; layer < this.world.layerCount; layer++) {
            for (int cell = 0; cell < this.world.layerSizes[layer]; cell++) {
                for (int slot = 0; slot < this.slotCounts[layer][cell]; slot++) {
                    int unitIndex = this.slotUnits[layer][cell][slot];
                    // walkers follow their path and fire each node's script once they reach it
                    if (this.world.units[unitIndex].action == 4 && this.world.units[unitIndex].pathNode > -1
                            && !this.tryMoveUnit(unitIndex, this.world.pathNodes[this.world.units[unitIndex].pathNode].x, this.world.pathNodes[this.world.units[unitIndex].pathNode].y, this.world.units[unitIndex].speed)) {
                        // tryMoveUnit returns false both on arrival and when blocked, so a blocked
                        // unit also runs the node's trigger and moves on to the node's next.
                        if (this.checkTriggerCondition(this.world.pathNodes[this.world.units[unitIndex].pathNode].condition, 1)) {
                            this.runTrigger(this.world.pathNodes[this.world.units[unitIndex].pathNode], this.resolveTriggerTarget(this.world.pathNodes[this.world.units[unitIndex].pathNode], unitIndex, -1), -1);
                        }
                        this.world.units[unitIndex].pathNode = this.world.pathNodes[this.world.units[unitIndex].pathNode].next;
                    }
                }
            }
        }
        this.updateCamera();
    }

    /**
     * Bars are (8-timer)*4 px while sliding in, the fixed 32 px at timer 0, and -timer*4 px while
     * sliding out: timer -7 gives 28 px, -1 gives 4.
     */
    private void renderCutscene(Graphics g) {
        this.renderBattleField(g);
        g.setColor(0);
        g.setClip(0, 0, 320, 240);
        if (GameCanvas.transitionTimer > 0) {
            g.fillRect(0, 0, 320, (8 - GameCanvas.transitionTimer) * 4);
            g.fillRect(0, 240 - (8 - GameCanvas.transitionTimer) * 4, 320, (8 - GameCanvas.transitionTimer) * 4);
        } else if (GameCanvas.transitionTimer < 0) {
            g.fillRect(0, 0, 320, -GameCanvas.transitionTimer * 4);
            g.fillRect(0, 240 - -GameCanvas.transitionTimer * 4, 320, -GameCanvas.transitionTimer * 4);
        } else if (this.interludeActive) {
            g.fillRect(0, 0, 320, 32);
            g.fillRect(0, 208, 320, 32);
        }
        if (this.bannerFrames > 22) {
            g.setClip(0, 120 - (30 - this.bannerFrames << 1), 320, 30 - this.bannerFrames << 1);
            g.setFont(GameCanvas.mediumFont);
            Drawing.drawText(g, GameStrings.locationNames[this.bannerTextIndex], 320 - GameCanvas.mediumFont.stringWidth(GameStrings.locationNames[this.bannerTextIndex]) >> 1, 120 - (30 - this.bannerFrames << 1), 20, 2199523, 16777215);
        } else if (this.bannerFrames > 7) {
            g.setFont(GameCanvas.mediumFont);
            Drawing.drawText(g, GameStrings.locationNames[this.bannerTextIndex], 320 - GameCanvas.mediumFont.stringWidth(GameStrings.locationNames[this.bannerTextIndex]) >> 1, 104, 20, 2199523, 16777215);
        } else if (this.bannerFrames > 0) {
            g.setClip(0, 120 - (this.bannerFrames << 1), 320, this.bannerFrames << 1);
            g.setFont(GameCanvas.mediumFont);
            Drawing.drawText(g, GameStrings.locationNames[this.bannerTextIndex], 320 - GameCanvas.mediumFont.stringWidth(GameStrings.locationNames[this.bannerTextIndex]) >> 1, 120 - (this.bannerFrames << 1), 20, 2199523, 16777215);
        }
    }

    private void ignoreCutsceneKey(int keyCode) {
    }

    private void ignoreCutsceneRelease(int keyCode) {
    }

    /**
     * Loads hint tipIndex into a 272x76 panel; setting the page icon marks the hint ready to draw.
     */
    private void enterHint() {
        this.canvas.textCursor = 0;
        nextPageIcon = GameCanvas.resources.loadImage("p2");
        GameCanvas.textPanel.setSize(272, 76);
        GameCanvas.textPanel.setFont(GameCanvas.smallFont);
        GameCanvas.textPanel.setText(GameStrings.hintTexts[this.tipIndex]);
    }

    /**
     * Closes once the cursor passes the text. Unit timers still run, but only animation advances,
     * because immunity, cooldown and recovery counts tick in the field state only.
     */
    private void updateHint() {
        this.canvas.setSoundState((byte) 1);
        if (this.canvas.textCursor >= GameCanvas.textPanel.getLength()) {
            nextPageIcon = null;
            this.state = this.previousState;
        }
        this.updateUnitTimers();
    }

    private void renderHint(Graphics g) {
        if (nextPageIcon == null) {
            return;
        }
        this.renderBattleField(g);
        Drawing.drawPanel(g, GameCanvas.frameImage, 16, 60, 288, 120);
        g.setClip(272, 152, 16, 12);
        g.drawImage(nextPageIcon, 272 - (GameCanvas.frameCount >> 1) % 2 * 16, 152, 20);
        g.setClip(0, 0, 320, 240);
        GameCanvas.textPanel.draw(g, 24, 76, 11563072, this.canvas.textCursor);
    }

    private void handleHintKey(int keyCode) {
        switch (keyCode) {
            case 5:
                this.canvas.textCursor++;
                break;
            default:
                break;
        }
    }

    private void ignoreHintRelease(int keyCode) {
    }

    /**
     * Sizes the menu to its widest row: at least 64 px, the talk label, and every quest title,
     * with the completed label appended for quests in state 3.
     */
    private void enterTalkMenu() {
        this.menuRow = 0;
        this.menuTarget = -1;
        this.menuWidth = Math.max(64, GameCanvas.smallFont.stringWidth(GameStrings.talkLabel));
        for (int i = 1; i < this.menuData[0]; i++) {
            if (TaskTable.tasks[this.menuData[i]].state == 3) {
                this.menuWidth = Math.max(this.menuWidth,
                        GameCanvas.smallFont.stringWidth(GameStrings.questTitles[this.menuData[i]] + "(" + GameStrings.completedLabel + ")"));
            } else {
                this.menuWidth = Math.max(this.menuWidth, GameCanvas.smallFont.stringWidth(GameStrings.questTitles[this.menuData[i]]));
            }
        }
    }

    /**
     * Acts only after a yes/no confirmation has returned (canvas.previousState -9), which
     * handleTalkMenuKey requests for quests 53 and 56. Yes on 53 plays its script; yes on 56
     * charges BattleData.innPrice and plays its script, or shows message 2 when coins are short;
     * no returns to the previous state.
     */
    private void updateTalkMenu() {
        this.canvas.setSoundState((byte) 1);
        if (this.canvas.previousState == -9) {
            if (this.menuTarget == 53) {
                if (this.canvas.confirmYes) {
                    this.selectedIndex = BattleData.questScript(this.menuTarget);
                    this.state = 45;
                } else {
                    this.state = this.previousState;
                }
            } else if (this.menuTarget == 56) {
                if (this.canvas.confirmYes) {
                    if (PlayerData.coins < BattleData.innPrice) {
                        this.showMessage(GameStrings.messageTexts[2]);
                        this.state = this.previousState;
                    } else {
                        this.selectedIndex = BattleData.questScript(this.menuTarget);
                        this.state = 45;
                        PlayerData.coins -= BattleData.innPrice;
                    }
                } else {
                    this.state = this.previousState;
                }
            }
        }
    }

    /**
     * Draws the field, then the menu panel at y 48 with 20 px rows, a highlight bar on menuRow,
     * and blinking OK and back icons. On the first frame back from a confirmation it draws only
     * the field and rewrites canvas.previousState to -7, after which updateTalkMenu and
     * handleTalkMenuKey stop treating that confirmation as new.
     */
    private void renderTalkMenu(Graphics g) {
        this.renderBattleField(g);
        if (this.canvas.previousState == -9) {
            this.canvas.previousState = -7;
            return;
        }
        // The panel is 20 + menuWidth wide; it sits at x 16 while that width is under 288,
        // otherwise it is centered by (300-menuWidth)>>1.
        if (288 > 20 + this.menuWidth) {
            this.menuX = 16;
        } else {
            this.menuX = 300 - this.menuWidth >> 1;
        }
        Drawing.drawPanel(g, GameCanvas.frameImage, this.menuX, 48, 20 + this.menuWidth, 16 + 20 * this.menuData[0]);
        g.setFont(GameCanvas.smallFont);
        g.setColor(13211134);
        g.fillRect(this.menuX + 8, 58 + 20 * this.menuRow, this.menuWidth + 4, 16);
        g.setColor(11563072);
        g.drawString(GameStrings.talkLabel, this.menuX + 10 + (this.menuWidth >> 1), 60, 17);
        for (int i = 1; i < this.menuData[0]; i++) {
            if (TaskTable.tasks[this.menuData[i]].state == 3) {
                g.drawString(GameStrings.questTitles[this.menuData[i]] + "(" + GameStrings.completedLabel + ")", this.menuX + 10 + (this.menuWidth >> 1), 60 + 20 * i, 17);
            } else {
                g.drawString(GameStrings.questTitles[this.menuData[i]], this.menuX + 10 + (this.menuWidth >> 1), 60 + 20 * i, 17);
            }
        }
        g.setClip(2, 226, 16, 12);
        g.drawImage(GameCanvas.okIcon, 2 - (GameCanvas.frameCount >> 1) % 2 * 16, 226, 20);
        g.setClip(302, 226, 16, 12);
        g.drawImage(GameCanvas.backIcon, 302 - (GameCanvas.frameCount >> 1) % 2 * 16, 226, 20);
    }

    /**
     * Moves the highlight with keys 2 and 8, acts on the row with 5 or 10, and goes back with 11;
     * keys are ignored while a confirmation result is still pending.
     */
    private void handleTalkMenuKey(int keyCode) {
        if (this.canvas.previousState == -9) {
            return;
        }
        switch (keyCode) {
            case 2:
                // Moving up adds count-1 modulo count to wrap backwards: with 3 rows, row 0 goes
                // to 2.
                this.menuRow = (this.menuRow + (this.menuData[0] - 1)) % this.menuData[0];
                if (this.menuRow > 0) {
                    this.menuTarget = this.menuData[this.menuRow];
                    break;
                }
                this.menuTarget = -1;
                break;
            case 5:
            case 10:
                // Row 0 plays the NPC's plain talk script, with no text line to finish afterwards.
                if (this.menuRow == 0) {
                    this.selectedIndex = BattleData.talkScript(sceneId, this.talkNpcId);
                    this.resumeLine = -1;
                    this.state = 45;
                    break;
                }
                // An offered quest: 53 and 56 ask for confirmation first (exitChoice picks the
                // question); a quest with an intro script plays it and returnToPreviousState
                // finishes the choice; otherwise it completes at once or opens menu screen 7,
                // depending on its objective text.
                if (TaskTable.tasks[this.menuTarget].state == 1) {
                    if (this.menuTarget == 53) {
                        this.canvas.exitChoice = 2;
                        this.state = -9;
                        break;
                    }
                    if (this.menuTarget == 56) {
                        this.canvas.exitChoice = 3;
                        this.state = -9;
                        break;
                    }
                    if (BattleData.questScript(this.menuTarget) != -1) {
                        this.selectedIndex = BattleData.questScript(this.menuTarget);
                        this.state = 45;
                        break;
                    }
                    if (GameStrings.questObjectives[this.menuTarget] == "") {
                        this.state = 41;
                        this.completeQuest(this.menuTarget, -1);
                        break;
                    }
                    this.state = 41;
                    GameCanvas.nextState = -8;
                    this.canvas.menuTarget = 7;
                    this.canvas.menuScreen.pendingIndex = this.menuTarget;
                    break;
                }
                // A quest ready to hand in plays its closing script if it has one; otherwise
                // quests of kind other than 0 with objective text open menu screen 7, and the rest
                // complete straight away.
                if (TaskTable.tasks[this.menuTarget].state == 3) {
                    if (BattleData.questDoneScript(this.menuTarget) != -1) {
                        this.selectedIndex = BattleData.questDoneScript(this.menuTarget);
                        this.state = 45;
                        break;
                    }
                    if (TaskTable.tasks[this.menuTarget].kind != 0 && GameStrings.questObjectives[this.menuTarget] != "") {
                        this.state = 41;
                        GameCanvas.nextState = -8;
                        this.canvas.menuTarget = 7;
                        this.canvas.menuScreen.pendingIndex = this.menuTarget;
                        break;
                    }
                    this.state = this.previousState;
                    this.completeQuest(this.menuTarget, -1);
                }
                break;
            case 8:
                this.menuRow = (this.menuRow + 1) % this.menuData[0];
                if (this.menuRow > 0) {
                    this.menuTarget = this.menuData[this.menuRow];
                    break;
                }
                this.menuTarget = -1;
                break;
            case 11:
                this.state = this.previousState;
                break;
            default:
                break;
        }
    }

    private void ignoreTalkMenuRelease(int keyCode) {
    }

    /**
     * Death sequence: 8 frames of closing bars, then state 44.
     */
    private void startFadeOut() {
        this.fadeOut = true;
        GameCanvas.transitionTimer = 8;
    }

    /**
     * The switch comes when the timer reaches 1, after 7 updates; the bars are then (8-1)*15 = 105
     * px each, leaving 30 px open in the middle.
     */
    private void updateFadeOut() {
        GameCanvas.transitionTimer--;
        if (GameCanvas.transitionTimer == 1) {
            this.state = 44;
        }
    }

    private void renderFadeOut(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, (8 - GameCanvas.transitionTimer) * 15);
        g.fillRect(0, 240 - (8 - GameCanvas.transitionTimer) * 15, 320, (8 - GameCanvas.transitionTimer) * 15);
    }

    private void ignoreFadeKey(int keyCode) {
    }

    private void ignoreFadeRelease(int keyCode) {
    }

    /**
     * Ending: bars open over 8 frames (timer -8 to 0), then a 100-frame countdown shows the rising
     * picture and closing text; at 0 task 47 is closed and a confirmation with exitChoice 2 is
     * requested through state -9.
     */
    private void enterEndCredits() {
        GameCanvas.transitionTimer = -8;
        GameCanvas.background = GameCanvas.resources.loadImage("title00");
    }

    private void updateEndCredits() {
        if (GameCanvas.transitionTimer > 0) {
            GameCanvas.transitionTimer--;
            if (GameCanvas.transitionTimer == 0) {
                // Task 47 is closed before the confirmation is requested, so a save made from it
                // sees the ending as done.
                TaskTable.tasks[47].state = 4;
                this.canvas.exitChoice = 2;
                this.state = -9;
            }
        } else if (GameCanvas.transitionTimer < 0) {
            GameCanvas.transitionTimer++;
            if (GameCanvas.transitionTimer == 0) {
                // The end of the opening bars starts the 100-frame countdown.
                GameCanvas.transitionTimer = 100;
            }
        }
    }

    private void renderEndCredits(Graphics g) {
        if (GameCanvas.transitionTimer <= 0) {
            g.setColor(4202656);
            // (8+timer)*15 grows from 0 at -8 to 120 at 0, when the two bars meet.
            g.fillRect(0, 0, 320, (8 + GameCanvas.transitionTimer) * 15);
            g.fillRect(0, 240 - (8 + GameCanvas.transitionTimer) * 15, 320, (8 + GameCanvas.transitionTimer) * 15);
        } else {
            g.setColor(4202656);
            g.fillRect(0, 0, 320, 240);
            // The picture rises 2 px per frame: y = 240 - min(118, (100-timer)*2), so it starts
            // off screen at timer 100 and stops at 122 when the timer reaches 41, the same frame
            // the text appears.
            g.drawImage(GameCanvas.background, 0, 240 - Math.min(118, 100 - GameCanvas.transitionTimer << 1), 20);
            if (GameCanvas.transitionTimer < 41) {
                g.setFont(GameCanvas.mediumFont);
                Drawing.drawText(g, GameStrings.endingText, 160, 16, 17, 16777215, 16776960);
            }
        }
    }

    private void ignoreCreditsKey(int keyCode) {
    }

    private void ignoreCreditsRelease(int keyCode) {
    }

    private void enterGameOver() {
    }

    /**
     * Marks play as over and asks the canvas for state -5 on every update; the screen shows black
     * until the canvas switches.
     */
    private void updateGameOver() {
        GameCanvas.inGame = false;
        GameCanvas.nextState = -5;
    }

    private void renderBlackScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
    }

    private void ignoreBlackKey(int keyCode) {
    }

    private void ignoreBlackRelease(int keyCode) {
    }

    /**
     * Loads scene sceneId into the world and initializes it; runs on the first loading step,
     * before the world's own steps.
     */
    public void loadSceneUnits() {
        this.world.load(sceneId);
        this.world.init(0, true);
    }

    /**
     * Sets a unit's action and the matching animation. Most animations are a base index plus
     * facing (0 up, 1 right, 2 down, 3 left): walking (4) facing left is 6+3 = 9. Faction 9 units
     * only take the action value. Attack (5) and skill (6) lock the unit, which keeps updatePlayer
     * from moving the player; any other action unlocks it. Other code calls it with the unit's
     * current action after changing facing, just to refresh the animation.
     */
    public void setUnitAction(int unitIndex, byte action) {
        this.world.units[unitIndex].action = action;
        if (this.world.units[unitIndex].faction == 9) {
            return;
        }
        this.world.units[unitIndex].locked = false;
        if (action == 0) {
            this.world.units[unitIndex].setAnimation(0);
        } else if (action == 1) {
            this.world.units[unitIndex].setAnimation(1);
        } else if (action == 3) {
            this.world.units[unitIndex].setAnimation(2 + this.world.units[unitIndex].facing);
        } else if (action == 4) {
            this.world.units[unitIndex].setAnimation(6 + this.world.units[unitIndex].facing);
        } else if (action == 5) {
            this.world.units[unitIndex].setAnimation(10 + this.world.units[unitIndex].facing);
            this.world.units[unitIndex].locked = true;
        } else if (action == 6) {
            this.world.units[unitIndex].locked = true;
            // Skill animations come in groups of four per attack type: facing 2 with attackType 1
            // gives 92+2+4 = 98.
            this.world.units[unitIndex].setAnimation(92 + this.world.units[unitIndex].facing + (this.world.units[unitIndex].attackType << 2));
        } else if (action == 7) {
            this.world.units[unitIndex].setAnimation(2 + this.world.units[unitIndex].facing);
        } else if (action == 8) {
            this.world.units[unitIndex].setAnimation(22 + this.world.units[unitIndex].facing);
        } else if (action == 9) {
            // Defeat (9) uses animation 48 for kind 60 and the standing animation for everything
            // else.
            if (this.world.units[unitIndex].kind == 60) {
                this.world.units[unitIndex].setAnimation(48);
            } else {
                this.world.units[unitIndex].setAnimation(2 + this.world.units[unitIndex].facing);
            }
        } else if (action == 2) {
            // Action 2 uses animation 38 for the player and 39 for other units.
            if (unitIndex == this.world.playerIndex) {
                this.world.units[unitIndex].setAnimation(38);
            } else {
                this.world.units[unitIndex].setAnimation(39);
            }
        } else if (action == 10) {
            this.world.units[unitIndex].setAnimation(42);
        }
    }

    /**
     * Player update: a defeated player (hp 0 and action 0) starts the death fade, an expiring
     * boost halves attack and crit rate back, and movement runs only while the unit is not locked
     * by an attack or skill.
     */
    public void updatePlayer() {
        if (this.world.units[this.world.playerIndex].hp <= 0 && this.world.units[this.world.playerIndex].action == 0) {
            this.state = 42;
            return;
        }
        if (PlayerData.boostTimer > 0) {
            PlayerData.boostTimer--;
            if (PlayerData.boostTimer == 0) {
                PlayerData.hero.attack >>= 1;
                PlayerData.hero.critRate >>= 1;
            }
        }
        if (this.world.units[this.world.playerIndex].locked) {
            return;
        }
        this.movePlayer();
    }

    /**
     * Moves the player one step for the first held direction in the order up, down, right, left. A
     * standing player turns and starts walking in the same update; with no direction held, a
     * walking player stops.
     */
    public void movePlayer() {
        if ((this.inputFlags & 0xf) == 0) {
            if (this.world.units[this.world.playerIndex].action == 4) {
                this.setUnitAction(this.world.playerIndex, (byte) 3);
            }
            return;
        }
        if ((this.inputFlags & 1) == 1) {// up
            if (this.world.units[this.world.playerIndex].action == 3) {
                if (this.world.units[this.world.playerIndex].facing != 0) {
                    this.world.units[this.world.playerIndex].facing = 0;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 4);
            }
            if (this.world.units[this.world.playerIndex].action == 4) {
                this.tryMoveUnit(this.world.playerIndex, this.world.units[this.world.playerIndex].x, this.world.units[this.world.playerIndex].y - this.world.units[this.world.playerIndex].speed, this.world.units[this.world.playerIndex].speed);
            }
        } else if ((this.inputFlags & 4) == 4) {// down
            if (this.world.units[this.world.playerIndex].action == 3) {
                if (this.world.units[this.world.playerIndex].facing != 2) {
                    this.world.units[this.world.playerIndex].facing = 2;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 4);
            }
            if (this.world.units[this.world.playerIndex].action == 4) {
                this.tryMoveUnit(this.world.playerIndex, this.world.units[this.world.playerIndex].x, this.world.units[this.world.playerIndex].y + this.world.units[this.world.playerIndex].speed, this.world.units[this.world.playerIndex].speed);
            }
        } else if ((this.inputFlags & 2) == 2) {// right
            if (this.world.units[this.world.playerIndex].action == 3) {
                if (this.world.units[this.world.playerIndex].facing != 1) {
                    this.world.units[this.world.playerIndex].facing = 1;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 4);
            }
            if (this.world.units[this.world.playerIndex].action == 4) {
                this.tryMoveUnit(this.world.playerIndex, this.world.units[this.world.playerIndex].x + this.world.units[this.world.playerIndex].speed, this.world.units[this.world.playerIndex].y, this.world.units[this.world.playerIndex].speed);
            }
        } else if ((this.inputFlags & 8) == 8) {// left
            if (this.world.units[this.world.playerIndex].action == 3) {
                if (this.world.units[this.world.playerIndex].facing != 3) {
                    this.world.units[this.world.playerIndex].facing = 3;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 4);
            }
            if (this.world.units[this.world.playerIndex].action == 4) {
                this.tryMoveUnit(this.world.playerIndex, this.world.units[this.world.playerIndex].x - this.world.units[this.world.playerIndex].speed, this.world.units[this.world.playerIndex].y, this.world.units[this.world.playerIndex].speed);
            }
        }
    }

    /**
     * Counts down respawn timers (not in scene 7) and puts a unit back at its spawn point when its
     * timer ends, then runs AI, attacks and collisions in that order, so attack boxes and
     * collisions use the positions the AI just produced.
     */
    public void updateAllUnits() {
        int aliveCount = 0;
        for (int i = 0; i < this.world.unitCount; i++) {
            if (this.world.units[i].respawnTimer > 0 && sceneId != 7) {
                this.world.units[i].respawnTimer--;
                if (this.world.units[i].respawnTimer == 0) {
                    this.world.units[i].x = this.world.units[i].spawnX;
                    this.world.units[i].y = this.world.units[i].spawnY;
                    this.world.units[i].setAnimationId((short) 112);
                }
            }
            if (this.world.units[i].kind == 20 && this.world.units[i].action != 0) {
                aliveCount++;
            }
        }
        // When exactly five kind-20 units are active, all except the one with scriptId 1 are
        // removed, and that one gets full hp and a chase range of 256.
        if (aliveCount == 5) {
            for (int i = 0; i < this.world.unitCount; i++) {
                if (this.world.units[i].kind == 20 && this.world.units[i].action != 0) {
                    if (this.world.units[i].scriptId != 1) {
                        this.setUnitAction(i, (byte) 0);
                    } else {
                        this.world.units[i].hp = this.world.units[i].maxHp;
                        this.world.units[i].chaseRange = 256;
                    }
                }
            }
        }
        this.updateUnitAI();
        this.updateUnitAttacks();
        this.updateUnitCollisions();
    }

    /**
     * Moves every standing or walking unit in the slot lists. Pool entries fly straight or along
     * their path; kind 60 ends defeated and kind 61 stands when blocked or out of range. Ordinary
     * enemies chase the player or wander near their spawn, and kinds 21 and 23 line up with the
     * player at 46 px. The player, kind 2 and kind 22 are not moved here.
     */
    public void updateUnitAI() {
        for (int layer = 0; layer < this.world.layerCount; layer++) {
            for (int cell = 0; cell < this.world.layerSizes[layer]; cell++) {
                for (int slot = 0; slot < this.slotCounts[layer][cell]; slot++) {
                    int unitIndex = this.slotUnits[layer][cell][slot];
                    if (this.world.units[unitIndex].action == 3 || this.world.units[unitIndex].action == 4) {
                        if (this.world.units[unitIndex].kind != 23 && this.world.units[unitIndex].kind != 21) {
                            // Entries from unitCount up are the shot pool filled by spawnShot;
                            // they move only while walking and never chase.
                            if (unitIndex >= this.world.unitCount) {
                                if (this.world.units[unitIndex].action == 4) {
                                    if (!this.walkStep(unitIndex)) {
                                        if (this.world.units[unitIndex].kind == 60) {
                                            this.setUnitAction(unitIndex, (byte) 9);
                                        } else if (this.world.units[unitIndex].kind == 61) {
                                            this.setUnitAction(unitIndex, (byte) 3);
                                        }
                                    }
                                    // range is the remaining travel distance copied from the
                                    // shooter by spawnShot: range 48 at speed 10 runs out after 5
                                    // frames.
                                    if (this.world.units[unitIndex].range > 0) {
                                        this.world.units[unitIndex].range -= this.world.units[unitIndex].speed;
                                        if (this.world.units[unitIndex].range <= 0) {
                                            if (this.world.units[unitIndex].kind == 60) {
                                                this.setUnitAction(unitIndex, (byte) 9);
                                            } else if (this.world.units[unitIndex].kind == 61) {
                                                this.setUnitAction(unitIndex, (byte) 3);
                                            }
                                        }
                                    }
                                }
                            } else if (this.world.units[unitIndex].kind != 30 && (this.world.units[unitIndex].kind != 11 || this.world.units[unitIndex].provoked)) {
                                if (unitIndex != this.world.playerIndex && this.world.units[unitIndex].kind != 2 && this.world.units[unitIndex].kind != 22) {
                                    // A walking unit pursues while the player stands within
                                    // chaseRange of the unit's spawn point on both axes; a
                                    // provoked unit pursues within twice that range, even from
                                    // standing. Otherwise provoked is cleared and the unit
                                    // wanders.
                                    if (this.world.units[unitIndex].action == 4 && Math.abs(this.world.units[this.world.playerIndex].x - this.world.units[unitIndex].spawnX) <= this.world.units[unitIndex].chaseRange
                                            && Math.abs(this.world.units[this.world.playerIndex].y - this.world.units[unitIndex].spawnY) <= this.world.units[unitIndex].chaseRange || this.world.units[unitIndex].provoked
                                            && Math.abs(this.world.units[this.world.playerIndex].x - this.world.units[unitIndex].spawnX) <= this.world.units[unitIndex].chaseRange << 1
                                            && Math.abs(this.world.units[this.world.playerIndex].y - this.world.units[unitIndex].spawnY) <= this.world.units[unitIndex].chaseRange << 1) {
                                        if (this.world.units[unitIndex].action != 4) {
                                            this.setUnitAction(unitIndex, (byte) 4);
                                        }
                                        // While the player is not immune the unit heads for the
                                        // player's previous position and falls back to wandering
                                        // if that got it nowhere; while the player is immune,
                                        // chasePlayer moves it away.
                                        if (this.world.units[this.world.playerIndex].immuneTimer == 0) {
                                            this.tryMoveUnit(unitIndex, this.world.units[this.world.playerIndex].prevX, this.world.units[this.world.playerIndex].prevY, this.world.units[unitIndex].speed);
                                            if (this.world.units[unitIndex].x == this.world.units[unitIndex].prevX && this.world.units[unitIndex].y == this.world.units[unitIndex].prevY) {
                                                this.wander(unitIndex);
                                            }
                                        } else {
                                            this.chasePlayer(unitIndex);
                                        }
                                    } else {
                                        if (this.world.units[unitIndex].provoked) {
                                            this.world.units[unitIndex].provoked = false;
                                        }
                                        this.wander(unitIndex);
                                    }
                                }
                            } else if (this.world.units[unitIndex].kind != 30 || this.world.units[unitIndex].phase == 4) {
                                // This branch handles kind 30, which wanders only in phase 4, and
                                // kind 11 while not provoked, which wanders.
                                this.wander(unitIndex);
                            }
                        } else {
                            // Kinds 21 and 23 keep 46 px from the player; the value is rewritten
                            // every update over whatever range the attack code left.
                            this.world.units[unitIndex].range = 46;
                            boolean moved = true;
                            // They move away while the player is not knocked down and a boost or
                            // immunity is running; this does not happen when character 1 is
                            // active.
                            if (PlayerData.currentPlayer != 1 && this.world.units[this.world.playerIndex].state <= 0 && (PlayerData.boostTimer != 0 || this.world.units[this.world.playerIndex].immuneTimer != 0)) {
                                this.chasePlayer(unitIndex);
                            } else {
                                // Facing left or right, inside the player's vertical band they
                                // close horizontally to 46 px; outside it they first match the
                                // player's x and, once that is done or blocked, close vertically.
                                // Facing up or down works the same with the axes swapped.
                                if (this.world.units[unitIndex].facing != 0 && this.world.units[unitIndex].facing != 2) {
                                    if (this.world.units[unitIndex].y > this.world.units[this.world.playerIndex].y - this.world.units[this.world.playerIndex].height()
                                            && this.world.units[unitIndex].y < this.world.units[this.world.playerIndex].y + this.world.units[unitIndex].height()) {
                                        if (this.world.units[unitIndex].x > this.world.units[this.world.playerIndex].x + this.world.units[unitIndex].range) {
                                            moved = this.tryMoveUnit(unitIndex, this.world.units[this.world.playerIndex].x + this.world.units[unitIndex].range, this.world.units[unitIndex].y, this.world.units[unitIndex].speed);
                                        } else if (this.world.units[unitIndex].x < this.world.units[this.world.playerIndex].x - this.world.units[unitIndex].range) {
                                            moved = this.tryMoveUnit(unitIndex, this.world.units[this.world.playerIndex].x - this.world.units[unitIndex].range, this.world.units[unitIndex].y, this.world.units[unitIndex].speed);
                                        } else {
                                            moved = false;
                                        }
                                    } else {
                                        if (this.world.units[unitIndex].x != this.world.units[this.world.playerIndex].x) {
                                            moved = this.tryMoveUnit(unitIndex, this.world.units[this.world.playerIndex].x, this.world.units[unitIndex].y, this.world.units[unitIndex].speed);
                                        }
                                        if (this.world.units[unitIndex].x == this.world.units[this.world.playerIndex].x || !moved) {
                                            if (this.world.units[unitIndex].y > this.world.units[this.world.playerIndex].y) {
                                                if (this.world.units[unitIndex].y > this.world.units[this.world.playerIndex].y + this.world.units[unitIndex].range) {
                                                    moved = this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[this.world.playerIndex].y + this.world.units[unitIndex].range,
                                                            this.world.units[unitIndex].speed);
                                                } else {
                                                    moved = false;
                                                }
                                            } else if (this.world.units[unitIndex].y < this.world.units[this.world.playerIndex].y - this.world.units[unitIndex].range) {
                                                moved = this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[this.world.playerIndex].y - this.world.units[unitIndex].range,
                                                        this.world.units[unitIndex].speed);
                                            } else {
                                                moved = false;
                                            }
                                        }
                                    }
                                } else if (this.world.units[unitIndex].x
                                        > this.world.units[this.world.playerIndex].x - (this.world.units[this.world.playerIndex].width() + this.world.units[unitIndex].width() >> 1)
                                        && this.world.units[unitIndex].x
                                        < this.world.units[this.world.playerIndex].x + (this.world.units[this.world.playerIndex].width() + this.world.units[unitIndex].width() >> 1)) {
                                    if (this.world.units[unitIndex].y > this.world.units[this.world.playerIndex].y + this.world.units[unitIndex].range) {
                                        moved = this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[this.world.playerIndex].y + this.world.units[unitIndex].range, this.world.units[unitIndex].speed);
                                    } else if (this.world.units[unitIndex].y < this.world.units[this.world.playerIndex].y - this.world.units[unitIndex].range) {
                                        moved = this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[this.world.playerIndex].y - this.world.units[unitIndex].range, this.world.units[unitIndex].speed);
                                    } else {
                                        moved = false;
                                    }
                                } else {
                                    if (this.world.units[unitIndex].y != this.world.units[this.world.playerIndex].y) {
                                        moved = this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[this.world.playerIndex].y, this.world.units[unitIndex].speed);
                                    }
                                    if (this.world.units[unitIndex].y == this.world.units[this.world.playerIndex].y || !moved) {
                                        if (this.world.units[unitIndex].x > this.world.units[this.world.playerIndex].x) {
                                            if (this.world.units[unitIndex].x > this.world.units[this.world.playerIndex].x + this.world.units[unitIndex].range) {
                                                moved = this.tryMoveUnit(unitIndex, this.world.units[this.world.playerIndex].x + this.world.units[unitIndex].range, this.world.units[unitIndex].y,
                                                        this.world.units[unitIndex].speed);
                                            } else {
                                                moved = false;
                                            }
                                        } else if (this.world.units[unitIndex].x < this.world.units[this.world.playerIndex].x - this.world.units[unitIndex].range) {
                                            moved = this.tryMoveUnit(unitIndex, this.world.units[this.world.playerIndex].x - this.world.units[unitIndex].range, this.world.units[unitIndex].y, this.world.units[unitIndex].speed);
                                        } else {
                                            moved = false;
                                        }
                                    }
                                }
                                // A walking unit that could not move turns toward the player along
                                // the larger gap and stands; a standing unit is set walking again.
                                if (this.world.units[unitIndex].action == 4) {
                                    if (!moved) {
                                        if (Math.abs(this.world.units[unitIndex].x - this.world.units[this.world.playerIndex].x)
                                                > Math.abs(this.world.units[unitIndex].y - this.world.units[this.world.playerIndex].y)) {
                                            if (this.world.units[unitIndex].x > this.world.units[this.world.playerIndex].x) {
                                                this.world.units[unitIndex].facing = 3;
                                            } else {
                                                this.world.units[unitIndex].facing = 1;
                                            }
                                        } else if (this.world.units[unitIndex].y > this.world.units[this.world.playerIndex].y) {
                                            this.world.units[unitIndex].facing = 0;
                                        } else {
                                            this.world.units[unitIndex].facing = 2;
                                        }
                                        this.setUnitAction(unitIndex, (byte) 3);
                                    }
                                } else if (this.world.units[unitIndex].action == 3) {
                                    this.setUnitAction(unitIndex, (byte) 4);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts attacks and spawns shots for units in the slot lists. Standing or walking units test
     * an attack box against the player's body and switch to attack (5) or skill (6); units already
     * attacking spawn shots on fixed animation ticks. Kind 22 fires on a timed cycle instead of a
     * box test.
     */
    public void updateUnitAttacks() {
        for (int layer = 0; layer < this.world.layerCount; layer++) {
            for (int cell = 0; cell < this.world.layerSizes[layer]; cell++) {
                for (int slot = 0; slot < this.slotCounts[layer][cell]; slot++) {
                    int unitIndex = this.slotUnits[layer][cell][slot];
                    if (this.world.units[unitIndex].action == 3 || this.world.units[unitIndex].action == 4) {
                        if (this.world.units[unitIndex].kind == 19) {
                            // Kind 19 covers both sides: its body box is widened by range on each
                            // side across its facing, so a unit facing down reaches range px to
                            // the left and right.
                            this.rectScratch = this.world.units[unitIndex].bounds(52);
                            switch (this.world.units[unitIndex].facing) {
                                case 0:
                                case 2:
                                    this.rectScratch[0] -= this.world.units[unitIndex].range;
                                    this.rectScratch[2] += this.world.units[unitIndex].range << 1;
                                    break;
                                case 1:
                                case 3:
                                    this.rectScratch[1] -= this.world.units[unitIndex].range;
                                    this.rectScratch[3] += this.world.units[unitIndex].range << 1;
                                    break;
                                default:
                                    break;
                            }
                            if (this.world.units[unitIndex].cooldown == 0 && Drawing.overlaps(this.world.units[this.world.playerIndex].bounds(52), this.rectScratch) > 0) {
                                this.setUnitAction(unitIndex, (byte) 5);
                            }
                        } else if (this.world.units[unitIndex].kind == 22) {
                            // Kind 22 runs a cycle of 21 waves, one every attackPeriod frames.
                            // With period 8 the cycle is 168 frames and frame 40 gives wave 5;
                            // waves 0 to 13 alternate between two muzzles on path node 2+wave,
                            // waves 14 to 20 fire pairs on fixed nodes.
                            int cycleTick = GameCanvas.frameCount % (21 * this.world.units[unitIndex].attackPeriod);
                            // Below half hp the period becomes 5; cycleTick above was already
                            // computed with the old period, so the faster pace starts from the
                            // next frame.
                            if (this.world.units[unitIndex].hp < this.world.units[unitIndex].maxHp >> 1) {
                                this.world.units[unitIndex].attackPeriod = 5;
                            }
                            if (cycleTick % this.world.units[unitIndex].attackPeriod == 0) {
                                int wave = cycleTick / this.world.units[unitIndex].attackPeriod;
                                if (wave < 14) {
                                    if (wave % 2 == 0) {
                                        this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 40, this.world.units[unitIndex].y - 32, 2 + wave);
                                    } else {
                                        this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y - 24, 2 + wave);
                                    }
                                } else {
                                    switch (wave) {
                                        case 14:
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 40, this.world.units[unitIndex].y - 32, 5);
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y - 24, 6);
                                            break;
                                        case 15:
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 40, this.world.units[unitIndex].y - 32, 4);
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y - 24, 7);
                                            break;
                                        case 16:
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 40, this.world.units[unitIndex].y - 32, 3);
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y - 24, 8);
                                            break;
                                        case 17:
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 40, this.world.units[unitIndex].y - 32, 2);
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y - 24, 9);
                                            break;
                                        case 18:
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 40, this.world.units[unitIndex].y - 32, 13);
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y - 24, 12);
                                            break;
                                        case 19:
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 40, this.world.units[unitIndex].y - 32, 14);
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y - 24, 11);
                                            break;
                                        case 20:
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 40, this.world.units[unitIndex].y - 32, 15);
                                            this.spawnProjectile(unitIndex, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y - 24, 10);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Each wave also plays the attack animation.
                                this.setUnitAction(unitIndex, (byte) 5);
                            }
                        } else if (this.world.units[unitIndex].kind != 23 && this.world.units[unitIndex].kind != 21) {
                            // Only scene units, not pool shots, other than the player and kind 2,
                            // attack here, and only with no cooldown and a positive range.
                            if (unitIndex != this.world.playerIndex && this.world.units[unitIndex].kind != 2 && unitIndex < this.world.unitCount && this.world.units[unitIndex].cooldown == 0
                                    && this.world.units[unitIndex].range > 0) {
                                // The attack box is a strip range px deep directly in front of the
                                // body: above it for facing 0, to its right for 1, below for 2, to
                                // its left for 3.
                                this.rectScratch = this.world.units[unitIndex].bounds(52);
                                switch (this.world.units[unitIndex].facing) {
                                    case 0:
                                        this.rectScratch[1] -= this.world.units[unitIndex].range;
                                        this.rectScratch[3] = this.world.units[unitIndex].range;
                                        break;
                                    case 1:
                                        this.rectScratch[0] += this.rectScratch[2];
                                        this.rectScratch[2] = this.world.units[unitIndex].range;
                                        break;
                                    case 2:
                                        this.rectScratch[1] += this.rectScratch[3];
                                        this.rectScratch[3] = this.world.units[unitIndex].range;
                                        break;
                                    case 3:
                                        this.rectScratch[0] -= this.world.units[unitIndex].range;
                                        this.rectScratch[2] = this.world.units[unitIndex].range;
                                        break;
                                    default:
                                        break;
                                }
                                if (Drawing.overlaps(this.world.units[this.world.playerIndex].bounds(52), this.rectScratch) > 0) {
                                    this.setUnitAction(unitIndex, (byte) 5);
                                }
                            }
                        } else {
                            // Kinds 21 and 23 attack only while on screen and the player is not
                            // immune. A boost or a roll (likelier at low hp) triggers a screen-shaking
                            // special that knocks the player down.
                            if (this.world.units[unitIndex].cooldown == 0 && this.world.units[unitIndex].x > this.world.camera.camX && this.world.units[unitIndex].x < this.world.camera.camX + 320
                                    && this.world.units[unitIndex].y > this.world.camera.camY && this.world.units[unitIndex].y < this.world.camera.camY + 240
                                    && this.world.units[this.world.playerIndex].immuneTimer == 0) {
                                // The knockdown special is certain while a boost runs; otherwise
                                // it needs randomInt(100) returning 0 above half hp, or
                                // randomInt(50) returning 0 at or below. Either way the player's
                                // recovery count must be 0.
                                if (this.world.units[this.world.playerIndex].state == 0 && (PlayerData.boostTimer > 0
                                        || this.world.units[unitIndex].hp > this.world.units[unitIndex].maxHp >> 1 && Drawing.randomInt(100) == 0
                                        || this.world.units[unitIndex].hp <= this.world.units[unitIndex].maxHp >> 1 && Drawing.randomInt(50) == 0)) {
                                    this.world.units[unitIndex].attackType = 1;
                                    this.setUnitAction(unitIndex, (byte) 6);
                                    // The player is knocked down for 50 frames unless already
                                    // removed or defeated.
                                    if (this.world.units[this.world.playerIndex].action != 0 && this.world.units[this.world.playerIndex].action != 9) {
                                        this.setUnitAction(this.world.playerIndex, (byte) 8);
                                        this.world.units[this.world.playerIndex].state = 50;
                                    }
                                    this.screenShake = 7;
                                } else {
                                    // Otherwise range is cleared and a ranged skill is rolled:
                                    // attackType 2 reaching 88 (kind 23) or 112 (kind 21), rolled
                                    // with randomInt(60) at low hp or randomInt(40) while the
                                    // player is knocked down; failing that, attackType 0 reaching
                                    // 48 or 127. A range still 0 means no skill this update.
                                    this.world.units[unitIndex].range = 0;
                                    if (this.world.units[unitIndex].hp <= this.world.units[unitIndex].maxHp >> 1 && Drawing.randomInt(60) == 0
                                            || this.world.units[this.world.playerIndex].state > 0 && Drawing.randomInt(40) == 0) {
                                        this.world.units[unitIndex].attackType = 2;
                                        if (this.world.units[unitIndex].kind == 23) {
                                            this.world.units[unitIndex].range = 88;
                                        } else if (this.world.units[unitIndex].kind == 21) {
                                            this.world.units[unitIndex].range = 112;
                                        }
                                    } else if (this.world.units[unitIndex].hp > this.world.units[unitIndex].maxHp >> 1 && Drawing.randomInt(40) == 0
                                            || this.world.units[unitIndex].hp <= this.world.units[unitIndex].maxHp >> 1 && Drawing.randomInt(20) == 0) {
                                        this.world.units[unitIndex].attackType = 0;
                                        if (this.world.units[unitIndex].kind == 23) {
                                            this.world.units[unitIndex].range = 48;
                                        } else if (this.world.units[unitIndex].kind == 21) {
                                            this.world.units[unitIndex].range = 127;
                                        }
                                    }
                                    if (this.world.units[unitIndex].range > 0) {
                                        this.rectScratch = this.world.units[unitIndex].bounds(52);
                                        switch (this.world.units[unitIndex].facing) {
                                            case 0:
                                                this.rectScratch[1] -= this.world.units[unitIndex].range;
                                                this.rectScratch[3] = this.world.units[unitIndex].range;
                                                break;
                                            case 1:
                                                this.rectScratch[0] += this.rectScratch[2];
                                                this.rectScratch[2] = this.world.units[unitIndex].range;
                                                break;
                                            case 2:
                                                this.rectScratch[1] += this.rectScratch[3];
                                                this.rectScratch[3] = this.world.units[unitIndex].range;
                                                break;
                                            case 3:
                                                this.rectScratch[0] -= this.world.units[unitIndex].range;
                                                this.rectScratch[2] = this.world.units[unitIndex].range;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (Drawing.overlaps(this.world.units[this.world.playerIndex].bounds(52), this.rectScratch) > 0) {
                                            this.setUnitAction(unitIndex, (byte) 6);
                                        }
                                    }
                                }
                            }
                            // Without a skill, every tenth frame a 48 px strip in front is tested
                            // and may start a plain attack; range is left at 48.
                            if (this.world.units[unitIndex].action != 6) {
                                if (GameCanvas.frameCount % 10 == 0) {
                                    this.rectScratch = this.world.units[unitIndex].bounds(52);
                                    this.world.units[unitIndex].range = 48;
                                    switch (this.world.units[unitIndex].facing) {
                                        case 0:
                                            this.rectScratch[1] -= this.world.units[unitIndex].range;
                                            this.rectScratch[3] = this.world.units[unitIndex].range;
                                            break;
                                        case 1:
                                            this.rectScratch[0] += this.rectScratch[2];
                                            this.rectScratch[2] = this.world.units[unitIndex].range;
                                            break;
                                        case 2:
                                            this.rectScratch[1] += this.rectScratch[3];
                                            this.rectScratch[3] = this.world.units[unitIndex].range;
                                            break;
                                        case 3:
                                            this.rectScratch[0] -= this.world.units[unitIndex].range;
                                            this.rectScratch[2] = this.world.units[unitIndex].range;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (Drawing.overlaps(this.world.units[this.world.playerIndex].bounds(52), this.rectScratch) > 0) {
                                        this.setUnitAction(unitIndex, (byte) 5);
                                    }
                                }
                            }
                        }
                    }
                    if (this.world.units[unitIndex].action == 5) {
                        if (this.world.units[unitIndex].kind == 2) {
                            // Kind 2 fires pairs at animation ticks 1, 4 and 7, sweeping from its
                            // front to its back: facing up or down the pairs fly left and right,
                            // facing sideways they fly up and down.
                            switch (this.world.units[unitIndex].facing) {
                                case 0:
                                case 2:
                                    if (this.world.units[unitIndex].animTick == 1) {
                                        // The row offset 10*facing flips with facing: facing 0
                                        // fires first at y-10, facing 2 first at y+10, both the
                                        // side the unit faces.
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y - 10 + 10 * this.world.units[unitIndex].facing, 3);
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x + 8, this.world.units[unitIndex].y - 10 + 10 * this.world.units[unitIndex].facing, 1);
                                        break;
                                    }
                                    if (this.world.units[unitIndex].animTick == 4) {
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y, 3);
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x + 8, this.world.units[unitIndex].y, 1);
                                        break;
                                    }
                                    if (this.world.units[unitIndex].animTick == 7) {
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y + 10 - 10 * this.world.units[unitIndex].facing, 3);
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x + 8, this.world.units[unitIndex].y + 10 - 10 * this.world.units[unitIndex].facing, 1);
                                    }
                                    break;
                                case 1:
                                case 3:
                                    if (this.world.units[unitIndex].animTick == 1) {
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x + 10 - 10 * (this.world.units[unitIndex].facing - 1), this.world.units[unitIndex].y - 8, 0);
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x + 10 - 10 * (this.world.units[unitIndex].facing - 1), this.world.units[unitIndex].y + 8, 2);
                                        break;
                                    }
                                    if (this.world.units[unitIndex].animTick == 4) {
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x, this.world.units[unitIndex].y - 8, 0);
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x, this.world.units[unitIndex].y + 8, 2);
                                        break;
                                    }
                                    if (this.world.units[unitIndex].animTick == 7) {
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x - 10 + 10 * (this.world.units[unitIndex].facing - 1), this.world.units[unitIndex].y - 8, 0);
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x - 10 + 10 * (this.world.units[unitIndex].facing - 1), this.world.units[unitIndex].y + 8, 2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.world.units[unitIndex].kind == 19) {
                            // Kind 19 shoots once, at tick 1, toward whichever side of it the
                            // player is on.
                            if (this.world.units[unitIndex].animTick == 1) {
                                switch (this.world.units[unitIndex].facing) {
                                    case 0:
                                    case 2:
                                        if (this.world.units[this.world.playerIndex].x < this.world.units[unitIndex].x) {
                                            this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x - 8, this.world.units[unitIndex].y, 3);
                                            break;
                                        }
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x + 8, this.world.units[unitIndex].y, 1);
                                        break;
                                    case 1:
                                    case 3:
                                        if (this.world.units[this.world.playerIndex].y < this.world.units[unitIndex].y) {
                                            this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x, this.world.units[unitIndex].y - 8, 0);
                                            break;
                                        }
                                        this.spawnShot(unitIndex, 61, this.world.units[unitIndex].x, this.world.units[unitIndex].y + 8, 2);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (this.world.units[unitIndex].kind != 13 && this.world.units[unitIndex].kind != 14 && this.world.units[unitIndex].kind != 27 && this.world.units[unitIndex].kind != 28
                                && this.world.units[unitIndex].kind != 29) {
                            // Kind 1 pays skill 6's mana on each frame its attack hitbox (bounds
                            // 51) exists and fires one type-6 shot from its position in its
                            // facing.
                            if (this.world.units[unitIndex].kind == 1 && this.world.units[unitIndex].bounds(51) != null) {
                                PlayerData.mana[PlayerData.currentPlayer] -= BattleData.skillCost(6);
                                this.spawnShot(unitIndex, 6, this.world.units[unitIndex].x, this.world.units[unitIndex].y, this.world.units[unitIndex].facing);
                            }
                        } else {
                            // Kinds 13, 14, 27, 28 and 29 fire a type-6 shot from the center of
                            // their hitbox: x 10 and width 20 give x 20.
                            int[] hitBox = this.world.units[unitIndex].bounds(51);
                            if (hitBox != null) {
                                this.spawnShot(unitIndex, 6, hitBox[0] + (hitBox[2] >> 1), hitBox[1] + (hitBox[3] >> 1), this.world.units[unitIndex].facing);
                            }
                        }
                    } else if (this.world.units[unitIndex].action == 6 && this.world.units[unitIndex].kind == 21 && this.world.units[unitIndex].attackType == 0) {
                        int[] hitBox = this.world.units[unitIndex].bounds(51);
                        if (hitBox != null) {
                            this.spawnShot(unitIndex, 6, hitBox[0] + (hitBox[2] >> 1), hitBox[1] + (hitBox[3] >> 1), this.world.units[unitIndex].facing);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests each pair of active units (not 0 or 9) in the same layer once: later cells, or later
     * slots of the same cell. Units in different layers never meet. compareFactions decides
     * whether a pair interacts and which goes first into resolveUnitContact; 0 means they ignore
     * each other, which includes any two units of one faction.
     */
    public void updateUnitCollisions() {
        for (int layer = 0; layer < this.world.layerCount; layer++) {
            for (int cell = 0; cell < this.world.layerSizes[layer]; cell++) {
                for (int slot = 0; slot < this.slotCounts[layer][cell]; slot++) {
                    int unitA = this.slotUnits[layer][cell][slot];
                    if (this.world.units[unitA].action != 0 && this.world.units[unitA].action != 9) {
                        for (int cellB = cell; cellB < this.world.layerSizes[layer]; cellB++) {
                            for (int slotB = 0; slotB < this.slotCounts[layer][cellB]; slotB++) {
                                if (cellB != cell || slotB > slot) {
                                    int unitB = this.slotUnits[layer][cellB][slotB];
                                    if (this.world.units[unitB].action != 0 && this.world.units[unitB].action != 9) {
                                        byte order = this.compareFactions(this.world.units[unitA].faction, this.world.units[unitB].faction);
                                        if (order > 0) {
                                            this.resolveUnitContact(unitA, unitB);
                                        }
                                        if (order < 0) {
                                            this.resolveUnitContact(unitB, unitA);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * unitA is the one acted on, unitB the one whose blocking, touch damage, trigger or shot
     * applies. Overlapping bodies collide; otherwise the player can fire an armed talk trigger of
     * an NPC, or of an active kind 41, within a Manhattan distance under 48 (dx 30 + dy 10 = 40
     * fires). Character 1 passes through kinds 42, 43 and 103 without any contact.
     */
    public void resolveUnitContact(int unitA, int unitB) {
        if (this.world.units[unitA].faction == 0 && (this.world.units[unitB].kind == 42 || this.world.units[unitB].kind == 43 || this.world.units[unitB].kind == 103) && PlayerData.currentPlayer == 1) {
            return;
        }
        if (Drawing.overlaps(this.world.units[unitA].bounds(52), this.world.units[unitB].bounds(52)) > 0) {
            this.handleBodyCollision(unitA, unitB);
        } else if (this.world.units[unitA].faction == 0 && (this.world.units[unitB].faction == 2 || this.world.units[unitB].kind == 41 && this.world.units[unitB].action != 0)
                && this.world.units[unitB].trigger.action != -1 && this.world.units[unitB].trigger.mode == 1
                && Math.abs(this.world.units[unitA].x - this.world.units[unitB].x) + Math.abs(this.world.units[unitA].y - this.world.units[unitB].y) < 48) {
            this.fireUnitTrigger(unitA, unitB);
        }
        // Mode 2 means fired and waiting; the test square around A has side max(width, height), 24
        // for a 16x24 unit, centered on A.
        if (this.world.units[unitB].trigger.mode == 2) {
            int[] area = new int[4];
            area[2] = Math.max(this.world.units[unitA].width(), this.world.units[unitA].height());
            area[3] = area[2];
            area[0] = this.world.units[unitA].x - (area[2] >> 1);
            area[1] = this.world.units[unitA].y - (area[3] >> 1);
            // once the unit has left the trigger area the trigger is armed again
            if (Drawing.overlaps(area, this.world.units[unitB].bounds(52)) <= 0) {
                this.world.units[unitB].trigger.mode = 1;
                if (this.world.units[unitB].trigger.action == -12 && (this.world.units[unitB].trigger.param == 22 || this.world.units[unitB].trigger.param == 23)) {
                    this.removeMessage(GameStrings.messageTexts[this.world.units[unitB].trigger.param]);
                }
            }
        }
        // No attacks are traded with NPCs (faction 2) or made by a kind-60 A; either unit in
        // attack or skill action then checks a hit on the other.
        if (this.world.units[unitB].faction != 2 && this.world.units[unitA].kind != 60) {
            if (this.world.units[unitA].action == 5 || this.world.units[unitA].action == 6) {
                this.checkAttackHit(unitA, unitB);
            }
            if (this.world.units[unitB].action == 5 || this.world.units[unitB].action == 6) {
                this.checkAttackHit(unitB, unitA);
            }
        }
    }

    /**
     * Decides whether an attack lands. Targets that are immune, already hurt (action 7) or marked
     * with hp or maxHp -1 are skipped. Kind 52 only takes 1 hp per hit from a kind-0 attacker's
     * hitbox. Shots of kinds 60 and 61 hit on contact; other attackers need their hitbox (bounds
     * 51) to overlap the target's body (bounds 52).
     */
    public void checkAttackHit(int attacker, int target) {
        if (this.world.units[target].immuneTimer <= 0 && this.world.units[target].action != 7) {
            if (this.world.units[target].maxHp != -1 && this.world.units[target].hp != -1) {
                if (this.world.units[target].kind == 52) {
                    if (this.world.units[attacker].kind == 0 && Drawing.overlaps(this.world.units[attacker].bounds(51), this.world.units[target].bounds(52)) > 0) {
                        this.world.units[target].hp--;
                        if (this.world.units[target].hp <= 0) {
                            this.setUnitAction(target, (byte) 0);
                            this.playUnitEffect((short) 111, target);
                        } else {
                            this.playUnitEffect((short) 110, target);
                        }
                    }
                    return;
                }
                if (this.world.units[attacker].kind == 60 || this.world.units[attacker].kind == 61
                        || Drawing.overlaps(this.world.units[attacker].bounds(51), this.world.units[target].bounds(52)) > 0) {
                    // targetKind -1 ignores kind-60 shots and kind-1 attacks, and targetKind 1
                    // ignores kind 0; such a hit only shows a -1 effect.
                    if (this.world.units[target].targetKind == -1) {
                        if (this.world.units[attacker].kind == 60 || this.world.units[attacker].kind == 1) {
                            this.addEffect(-1, this.world.units[target].x, this.world.units[target].y - this.world.units[target].labelOffset + 2, 0);
                            return;
                        }
                    } else if (this.world.units[target].targetKind == 1 && this.world.units[attacker].kind == 0) {
                        this.addEffect(-1, this.world.units[target].x, this.world.units[target].y - this.world.units[target].labelOffset + 2, 0);
                        return;
                    }
                    this.applyAttackDamage(attacker, target);
                }
            }
        }
    }

    /**
     * Computes and applies damage. The base is the attacker's attack, plus skill power in skill
     * action: the player's selected skill, skill 8 for kind 21, or for kind 23 character 0's skill
     * in slot attackType. Defense removes up to 90%, a random factor and the level gap scale the
     * rest, then a hit roll picks full, critical (x1.5) or graze damage; the change passed on is
     * at least -1.
     */
    public void applyAttackDamage(int attacker, int target) {
        if (this.world.units[attacker].faction == 3) {
            // Faction 3 attackers deal 5% of max hp but never take the last point: maxHp 200 deals
            // 10, and a target at 6 hp drops only to 1.
            this.damageValue = this.world.units[target].maxHp / 20;
            this.applyHpChange(target, Math.max(-(this.world.units[target].hp - 1), -this.damageValue));
            this.addEffect(this.damageValue, this.world.units[target].x, this.world.units[target].y - this.world.units[target].labelOffset + 2, 0);
            return;
        }
        this.damageValue = this.world.units[attacker].attack;
        if (this.world.units[attacker].action == 6) {
            if (this.world.units[attacker].kind != 0 && this.world.units[attacker].kind != 1) {
                if (this.world.units[attacker].kind == 23) {
                    this.damageValue += BattleData.skillPower(PlayerData.skillIds[0][this.world.units[attacker].attackType]);
                } else if (this.world.units[attacker].kind == 21) {
                    this.damageValue += BattleData.skillPower(8);
                }
            } else {
                this.damageValue += BattleData.skillPower(PlayerData.skillIds[PlayerData.currentPlayer][PlayerData.skillSlot[PlayerData.currentPlayer]]);
            }
        }
        // Example: attack 40, defense 30, attacker level 10: the cut is 30*100/60 = 50%, leaving
        // 20, and a random term of 10 (factor 100) keeps 20. Level 10 against 12 gives factor 90,
        // so 18; a crit makes 18*3>>1 = 27, and a graze keeps 30 to 60 percent of 18.
        this.damageValue = this.damageValue * (100 - Math.min(90, this.world.units[target].defense * 100 / (this.world.units[attacker].level * 6))) / 100 * (90 + Drawing.randomInt(21)) / 100;
        this.damageValue = this.damageValue * Math.max(10, Math.min(150, 100 + (this.world.units[attacker].level - this.world.units[target].level) * 5)) / 100;
        this.randomRoll = Drawing.randomInt(100);
        // The hit chance rises 3 points and the crit chance 2 points per level of advantage, and
        // falls by the same amounts per level behind.
        if (this.randomRoll <= this.world.units[attacker].hitRate + (this.world.units[attacker].level - this.world.units[target].level) * 3) {
            this.randomRoll = Drawing.randomInt(100);
            if (this.randomRoll <= this.world.units[attacker].critRate + (this.world.units[attacker].level - this.world.units[target].level) * 2) {
                this.damageValue = this.damageValue * 3 >> 1;
                this.addEffect(Math.max(1, this.damageValue), this.world.units[target].x, this.world.units[target].y - this.world.units[target].labelOffset + 2, 2);
            } else {
                this.addEffect(Math.max(1, this.damageValue), this.world.units[target].x, this.world.units[target].y - this.world.units[target].labelOffset + 2, 0);
            }
        } else {
            this.damageValue = this.damageValue * (30 + Drawing.randomInt(31)) / 100;
            this.addEffect(Math.max(1, this.damageValue), this.world.units[target].x, this.world.units[target].y - this.world.units[target].labelOffset + 2, 1);
        }
        this.applyHpChange(target, Math.min(-1, -this.damageValue));
        // A surviving target flashes by who hit it; a defeated non-player target awards coins, exp
        // and drops before the defeat effect plays.
        if (this.world.units[target].hp > 0) {
            if (target == this.world.playerIndex) {
                this.showHitEffect(target, 2);
            } else if (this.world.units[attacker].kind == 0) {
                this.showHitEffect(target, 0);
            } else {
                this.showHitEffect(target, 1);
            }
        } else {
            if (target != this.world.playerIndex) {
                this.awardKill(target);
            }
            this.playUnitEffect((short) 111, target);
        }
    }

    /**
     * Pushes overlapping units apart: if A moved on an axis where B stayed, A is moved out of B,
     * else B out of A. Then B may hurt A on touch, B's trigger may fire with A as actor (when
     * armed, or when fired but gated on the attack key), and shots hit A and end: kind 60 as
     * defeated, kind 61 as standing.
     */
    public void handleBodyCollision(int unitA, int unitB) {
        if (this.world.units[unitA].x != this.world.units[unitA].prevX && this.world.units[unitB].x == this.world.units[unitB].prevX
                || this.world.units[unitA].y != this.world.units[unitA].prevY && this.world.units[unitB].y == this.world.units[unitB].prevY) {
            this.separateUnits(unitA, unitB);
        } else {
            this.separateUnits(unitB, unitA);
        }
        if (this.world.units[unitB].hurtsOnTouch && this.world.units[unitA].immuneTimer == 0) {
            this.applyAttackDamage(unitB, unitA);
            this.world.units[unitB].cooldown = this.world.units[unitB].attackPeriod;
        }
        if (this.world.units[unitB].trigger.action != -1 && (this.world.units[unitB].trigger.mode == 1 || this.world.units[unitB].trigger.mode == 2 && (this.world.units[unitB].trigger.condition & 4) == 4)) {
            this.fireUnitTrigger(unitA, unitB);
        }
        if (this.world.units[unitB].kind == 60) {
            if (this.world.units[unitB].action != 9) {
                this.checkAttackHit(unitB, unitA);
                this.setUnitAction(unitB, (byte) 9);
            }
        } else if (this.world.units[unitB].kind == 61 && this.world.units[unitB].action != 3) {
            this.checkAttackHit(unitB, unitA);
            this.setUnitAction(unitB, (byte) 3);
        }
    }

    /**
     * Runs B's trigger with A as actor when its condition matches contact mode 1 and its task and
     * key requirements hold.
     */
    public void fireUnitTrigger(int unitA, int unitB) {
        if (!this.checkTriggerCondition(this.world.units[unitB].trigger.condition, 1)) {
            return;
        }
        int target = this.resolveTriggerTarget(this.world.units[unitB].trigger, unitA, unitB);
        this.runTrigger(this.world.units[unitB].trigger, target, unitB);
    }

    /**
     * prevX and prevY hold the previous position, so a mover is pushed back only out of the side
     * it came from. blockSides bits are 1 top, 2 right, 4 bottom, 8 left.
     */
    public void separateUnits(int mover, int blocker) {
        // A faction-4 blocker pushes a mover coming down onto it (y above prevY) to just above it,
        // with no test of which side the mover is on.
        if ((this.world.units[blocker].blockSides & 1) == 1) {
            if (this.world.units[blocker].faction == 4) {
                if (this.world.units[mover].y > this.world.units[mover].prevY) {
                    this.world.units[mover].y = this.world.units[blocker].y - this.world.units[blocker].height() - (this.world.units[mover].height() >> 1);
                }
            } else if (this.world.units[mover].y > this.world.units[mover].prevY && this.world.units[mover].y < this.world.units[blocker].y) {
                // When the pushed position would leave the map top, the mover is put at the edge
                // and the blocker moved below it instead. Otherwise, with blocker y 100, blocker
                // height 32 and mover height 16, the mover ends at 100 - (32+16 >> 1) = 76.
                if (this.world.units[blocker].y - (this.world.units[blocker].height() >> 1) - this.world.units[mover].height() < 0) {
                    this.world.units[mover].y = this.world.units[mover].height() >> 1;
                    this.world.units[blocker].y = this.world.units[mover].y + (this.world.units[blocker].height() + this.world.units[mover].height() >> 1);
                } else {
                    this.world.units[mover].y = this.world.units[blocker].y - (this.world.units[blocker].height() + this.world.units[mover].height() >> 1);
                }
            }
        }
        if ((this.world.units[blocker].blockSides & 4) == 4) {
            if (this.world.units[blocker].faction == 4) {
                if (this.world.units[mover].y < this.world.units[mover].prevY) {
                    this.world.units[mover].y = this.world.units[blocker].y + (this.world.units[mover].height() >> 1);
                }
            } else if (this.world.units[mover].y < this.world.units[mover].prevY && this.world.units[mover].y > this.world.units[blocker].y) {
                // Near the map bottom (mapRows << tileShiftY px) the mover is clamped at the edge
                // and the blocker moved above it instead.
                if (this.world.units[blocker].y + (this.world.units[blocker].height() >> 1) + this.world.units[mover].height() > this.world.mapRows << this.world.tileShiftY) {
                    this.world.units[mover].y = (this.world.mapRows << this.world.tileShiftY) - (this.world.units[mover].height() >> 1);
                    this.world.units[blocker].y = this.world.units[mover].y - (this.world.units[blocker].height() + this.world.units[mover].height() >> 1);
                } else {
                    this.world.units[mover].y = this.world.units[blocker].y + (this.world.units[blocker].height() + this.world.units[mover].height() >> 1);
                }
            }
        }
        if ((this.world.units[blocker].blockSides & 2) == 2 && this.world.units[mover].x < this.world.units[mover].prevX && this.world.units[mover].x > this.world.units[blocker].x) {
            if (this.world.units[blocker].x + (this.world.units[blocker].width() >> 1) + this.world.units[mover].width() > this.world.mapCols << this.world.tileShiftX) {
                this.world.units[mover].x = (this.world.mapCols << this.world.tileShiftX) - (this.world.units[mover].width() >> 1);
                this.world.units[blocker].x = this.world.units[mover].x - (this.world.units[blocker].width() + this.world.units[mover].width() >> 1);
            } else {
                this.world.units[mover].x = this.world.units[blocker].x + (this.world.units[blocker].width() + this.world.units[mover].width() >> 1);
            }
        }
        if ((this.world.units[blocker].blockSides & 8) == 8 && this.world.units[mover].x > this.world.units[mover].prevX && this.world.units[mover].x < this.world.units[blocker].x) {
            if (this.world.units[blocker].x - (this.world.units[blocker].width() >> 1) - this.world.units[mover].width() < 0) {
                this.world.units[mover].x = this.world.units[mover].width() >> 1;
                this.world.units[blocker].x = this.world.units[mover].x + (this.world.units[blocker].width() + this.world.units[mover].width() >> 1);
            } else {
                this.world.units[mover].x = this.world.units[blocker].x - (this.world.units[blocker].width() + this.world.units[mover].width() >> 1);
            }
        }
    }

    /**
     * Rewards the current character for a kill: coins, exp up to level 40 with a penalty while it
     * leads the other character, and a possible item drop that can advance quests.
     */
    public void awardKill(int unitIndex) {
        PlayerData.coins += this.world.units[unitIndex].goldDrop;
        if (PlayerData.levels[PlayerData.currentPlayer] < 40) {
            int gainedExp = this.world.units[unitIndex].expDrop;
            // the stronger character gains less while the two are far apart in level
            if (PlayerData.levels[PlayerData.currentPlayer] > PlayerData.levels[Math.abs(PlayerData.currentPlayer - 1)]) {
                int levelGap = Math.abs(PlayerData.levels[0] - PlayerData.levels[1]);
                if (levelGap >= 10) {
                    gainedExp = 0;
                } else if (levelGap >= 3) {
                    // A gap of 3 to 9 scales exp by (10-gap)/8: 40 exp at gap 4 gives 40*6>>3 =
                    // 30; a gap under 3 gives full exp.
                    gainedExp = gainedExp * (10 - levelGap) >> 3;
                }
            }
            // expRemaining counts down to the next level; a gain that reaches it is subtracted and
            // levelUp is called, and at level 40 the remainder is cleared.
            if (gainedExp >= PlayerData.expRemaining[PlayerData.currentPlayer]) {
                byte oldLevel = PlayerData.levels[PlayerData.currentPlayer];
                PlayerData.expRemaining[PlayerData.currentPlayer] -= gainedExp;
                PlayerData.levelUp(PlayerData.currentPlayer);
                if (PlayerData.levels[PlayerData.currentPlayer] == 40) {
                    PlayerData.expRemaining[PlayerData.currentPlayer] = 0;
                }
                // Levels 5, 15 and 25 unlock skill slots (see the slot formula in
                // handleBattleCommand), so crossing one shows message 16.
                if (oldLevel < 5 && PlayerData.levels[PlayerData.currentPlayer] >= 5 || oldLevel < 15 && PlayerData.levels[PlayerData.currentPlayer] >= 15
                        || oldLevel < 25 && PlayerData.levels[PlayerData.currentPlayer] >= 25) {
                    this.showMessage(GameStrings.messageTexts[16]);
                }
                // After a level-up with both characters available, a widening gap shows hint 18 (3
                // or more) or 19 (10 or more).
                if (PlayerData.partyReady) {
                    int levelGap = Math.abs(PlayerData.levels[0] - PlayerData.levels[1]);
                    if (levelGap >= 10) {
                        this.tipIndex = 19;
                        this.state = 47;
                    } else if (levelGap >= 3) {
                        this.tipIndex = 18;
                        this.state = 47;
                    }
                }
            } else {
                PlayerData.expRemaining[PlayerData.currentPlayer] -= gainedExp;
            }
        }
        // A drop goes into the inventory, or message 0 appears when it is full; some items make
        // their quest ready (3) or close it (4).
        short drop = BattleData.dropItem(this.world.units[unitIndex].kind, this.world.units[unitIndex].level);
        if (drop > -1) {
            if (PlayerData.addItem(drop)) {
                this.showMessage(GameStrings.messageTexts[1] + GameStrings.itemNames[drop]);
                if (drop == 63) {
                    TaskTable.tasks[23].state = 3;
                } else if (drop == 49) {
                    if (TaskTable.tasks[15].state == 2) {
                        TaskTable.tasks[15].state = 3;
                    }
                } else if (drop == 56) {
                    if (TaskTable.tasks[30].state == 2) {
                        TaskTable.tasks[30].state = 3;
                    }
                } else if (drop == 62) {
                    TaskTable.tasks[24].state = 4;
                }
            } else {
                this.showMessage(GameStrings.messageTexts[0]);
            }
        }
    }

    /**
     * Steps the unit away from the player: along the axis with the larger gap it moves speed px to
     * the far side, and only if that move worked also along the other axis. A unit at (100,50)
     * with the player at (60,40) moves right, then down. A standing unit is set walking first.
     */
    public void chasePlayer(int unitIndex) {
        if (this.world.units[unitIndex].action != 3 && this.world.units[unitIndex].action != 4) {
            return;
        }
        if (this.world.units[unitIndex].action == 3) {
            this.setUnitAction(unitIndex, (byte) 4);
        }
        if (Math.abs(this.world.units[unitIndex].x - this.world.units[this.world.playerIndex].x) > Math.abs(this.world.units[unitIndex].y - this.world.units[this.world.playerIndex].y)) {
            if (this.world.units[unitIndex].x > this.world.units[this.world.playerIndex].x) {
                if (this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x + this.world.units[unitIndex].speed, this.world.units[unitIndex].y, this.world.units[unitIndex].speed)) {
                    if (this.world.units[unitIndex].y > this.world.units[this.world.playerIndex].y) {
                        this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[unitIndex].y + this.world.units[unitIndex].speed, this.world.units[unitIndex].speed);
                    } else {
                        this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[unitIndex].y - this.world.units[unitIndex].speed, this.world.units[unitIndex].speed);
                    }
                }
            } else if (this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x - this.world.units[unitIndex].speed, this.world.units[unitIndex].y, this.world.units[unitIndex].speed)) {
                if (this.world.units[unitIndex].y > this.world.units[this.world.playerIndex].y) {
                    this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[unitIndex].y + this.world.units[unitIndex].speed, this.world.units[unitIndex].speed);
                } else {
                    this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[unitIndex].y - this.world.units[unitIndex].speed, this.world.units[unitIndex].speed);
                }
            }
        } else if (this.world.units[unitIndex].y > this.world.units[this.world.playerIndex].y) {
            if (this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[unitIndex].y + this.world.units[unitIndex].speed, this.world.units[unitIndex].speed)) {
                if (this.world.units[unitIndex].x > this.world.units[this.world.playerIndex].x) {
                    this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x + this.world.units[unitIndex].speed, this.world.units[unitIndex].y, this.world.units[unitIndex].speed);
                } else {
                    this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x - this.world.units[unitIndex].speed, this.world.units[unitIndex].y, this.world.units[unitIndex].speed);
                }
            }
        } else if (this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[unitIndex].y - this.world.units[unitIndex].speed, this.world.units[unitIndex].speed)) {
            if (this.world.units[unitIndex].x > this.world.units[this.world.playerIndex].x) {
                this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x + this.world.units[unitIndex].speed, this.world.units[unitIndex].y, this.world.units[unitIndex].speed);
            } else {
                this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x - this.world.units[unitIndex].speed, this.world.units[unitIndex].y, this.world.units[unitIndex].speed);
            }
        }
    }

    /**
     * Moves a unit toward a target point by at most {@code step}; a negative step moves it by the
     * given offsets instead. Returns false once it stands on the target or could not move at all.
     */
    public boolean tryMoveUnit(int unitIndex, int targetX, int targetY, int step) {
        if (step > -1 && this.world.units[unitIndex].x == targetX && this.world.units[unitIndex].y == targetY) {
            return false;
        }
        this.collisionRect = this.world.units[unitIndex].bounds(52);
        // Units 16 px tall collide only with an 8 px strip across their middle.
        if (this.collisionRect[3] == 16) {
            this.collisionRect[1] = this.world.units[unitIndex].y - 4;
            this.collisionRect[3] = 8;
        }
        // Split of the step: on a shared column or row the whole step goes to the other axis;
        // factions 0 to 2 move vertically first; other factions split by distance, e.g. dx 30, dy
        // 10 and step 8 give moveY 10*8/40 = 2 and moveX 6.
        if (step > -1) {
            if (this.world.units[unitIndex].x == targetX) {
                this.moveX = 0;
                this.moveY = step;
            } else if (this.world.units[unitIndex].y == targetY) {
                this.moveX = step;
                this.moveY = 0;
            } else if (this.world.units[unitIndex].faction <= 2) {
                this.moveX = 0;
                this.moveY = step;
            } else {
                this.moveY = Math.abs(targetY - this.world.units[unitIndex].y) * step / (Math.abs(targetX - this.world.units[unitIndex].x) + Math.abs(targetY - this.world.units[unitIndex].y));
                this.moveX = step - this.moveY;
            }
            // The vertical move uses the distance returned by World.clipMove for side 0 (up) or 2
            // (down) and is capped at targetY so the unit never overshoots; a facing change
            // re-applies the action to refresh the animation.
            if (this.world.units[unitIndex].y > targetY) {
                this.world.units[unitIndex].y = Math.max(targetY, this.world.units[unitIndex].y - this.world.clipMove(this.collisionRect, 0, this.moveY, this.world.units[unitIndex].moveMode));
                if (this.world.units[unitIndex].facing != 0) {
                    this.world.units[unitIndex].facing = 0;
                    this.setUnitAction(unitIndex, this.world.units[unitIndex].action);
                }
            } else if (this.world.units[unitIndex].y < targetY) {
                this.world.units[unitIndex].y = Math.min(targetY, this.world.units[unitIndex].y + this.world.clipMove(this.collisionRect, 2, this.moveY, this.world.units[unitIndex].moveMode));
                if (this.world.units[unitIndex].facing != 2) {
                    this.world.units[unitIndex].facing = 2;
                    this.setUnitAction(unitIndex, this.world.units[unitIndex].action);
                }
            }
            // Factions 0 and 1 whose y still equals prevY (vertical move done or blocked) use the
            // whole step horizontally, so they slide around obstacles one axis at a time.
            if (this.world.units[unitIndex].faction < 2 && this.world.units[unitIndex].x != targetX && this.world.units[unitIndex].y == this.world.units[unitIndex].prevY) {
                this.moveX = step;
                this.moveY = 0;
            }
            if (this.moveX != 0) {
                if (this.world.units[unitIndex].x > targetX) {
                    this.world.units[unitIndex].x = Math.max(targetX, this.world.units[unitIndex].x - this.world.clipMove(this.collisionRect, 3, this.moveX, this.world.units[unitIndex].moveMode));
                    if (this.world.units[unitIndex].facing != 3) {
                        this.world.units[unitIndex].facing = 3;
                        this.setUnitAction(unitIndex, this.world.units[unitIndex].action);
                    }
                } else if (this.world.units[unitIndex].x < targetX) {
                    this.world.units[unitIndex].x = Math.min(targetX, this.world.units[unitIndex].x + this.world.clipMove(this.collisionRect, 1, this.moveX, this.world.units[unitIndex].moveMode));
                    if (this.world.units[unitIndex].facing != 1) {
                        this.world.units[unitIndex].facing = 1;
                        this.setUnitAction(unitIndex, this.world.units[unitIndex].action);
                    }
                }
            }
        } else {
            this.moveX = targetX;
            this.moveY = targetY;
            if (this.moveX > 0) {
                this.world.units[unitIndex].x += this.world.clipMove(this.collisionRect, 1, this.moveX, this.world.units[unitIndex].moveMode);
            } else if (this.moveX < 0) {
                this.world.units[unitIndex].x -= this.world.clipMove(this.collisionRect, 3, -this.moveX, this.world.units[unitIndex].moveMode);
            }
            if (this.moveY > 0) {
                this.world.units[unitIndex].y += this.world.clipMove(this.collisionRect, 2, this.moveY, this.world.units[unitIndex].moveMode);
            } else if (this.moveY < 0) {
                this.world.units[unitIndex].y -= this.world.clipMove(this.collisionRect, 0, -this.moveY, this.world.units[unitIndex].moveMode);
            }
        }
        if (step > -1 && this.world.units[unitIndex].x == targetX && this.world.units[unitIndex].y == targetY) {
            return false;
        }
        // Movement is judged against prevX/prevY, not the position at the start of this call, so a
        // unit that already moved since those were stored counts as moved.
        if (this.world.units[unitIndex].x == this.world.units[unitIndex].prevX && this.world.units[unitIndex].y == this.world.units[unitIndex].prevY) {
            return false;
        }
        return true;
    }

    /**
     * Without a path node the unit aims speed+1 px ahead in its facing, one px beyond what a step
     * covers, so the target is never reached and the result only reports whether it moved.
     */
    public boolean walkStep(int unitIndex) {
        if (this.world.units[unitIndex].pathNode == -1) {
            switch (this.world.units[unitIndex].facing) {
                case 0:
                    return this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[unitIndex].y - this.world.units[unitIndex].speed - 1, this.world.units[unitIndex].speed);
                case 1:
                    return this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x + this.world.units[unitIndex].speed + 1, this.world.units[unitIndex].y, this.world.units[unitIndex].speed);
                case 2:
                    return this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x, this.world.units[unitIndex].y + this.world.units[unitIndex].speed + 1, this.world.units[unitIndex].speed);
                case 3:
                    return this.tryMoveUnit(unitIndex, this.world.units[unitIndex].x - this.world.units[unitIndex].speed - 1, this.world.units[unitIndex].y, this.world.units[unitIndex].speed);
                default:
                    return false;
            }
        }
        return this.tryMoveUnit(unitIndex, this.world.pathNodes[this.world.units[unitIndex].pathNode].x, this.world.pathNodes[this.world.units[unitIndex].pathNode].y, this.world.units[unitIndex].speed);
    }

    /**
     * Idle roaming around the spawn point. A standing unit starts walking when randomInt(10)
     * returns 0. A walker farther than chaseRange from spawn on either axis heads home until
     * tryMoveUnit returns false, on arrival or when blocked. Otherwise it walks in its facing,
     * turns at random now and then or when blocked, and stops when randomInt(100) returns 0.
     */
    public void wander(int unitIndex) {
        if (this.world.units[unitIndex].action == 3 && Drawing.randomInt(10) == 0) {
            this.setUnitAction(unitIndex, (byte) 4);
        }
        if (this.world.units[unitIndex].action == 4) {
            if (this.world.units[unitIndex].x - this.world.units[unitIndex].spawnX > this.world.units[unitIndex].chaseRange || this.world.units[unitIndex].spawnX - this.world.units[unitIndex].x > this.world.units[unitIndex].chaseRange
                    || this.world.units[unitIndex].y - this.world.units[unitIndex].spawnY > this.world.units[unitIndex].chaseRange || this.world.units[unitIndex].spawnY - this.world.units[unitIndex].y > this.world.units[unitIndex].chaseRange) {
                this.world.units[unitIndex].returning = true;
            }
            if (this.world.units[unitIndex].returning) {
                if (!this.tryMoveUnit(unitIndex, this.world.units[unitIndex].spawnX, this.world.units[unitIndex].spawnY, this.world.units[unitIndex].speed)) {
                    this.world.units[unitIndex].returning = false;
                }
            } else {
                // The period 18 + (index & 3) spreads units over 18 to 21 frames so they don't all
                // turn together: unit 6 checks every 20 frames.
                if (GameCanvas.frameCount % (18 + (unitIndex & 3)) == 0 && Drawing.randomInt(3) == 0) {
                    this.world.units[unitIndex].facing = (byte) Drawing.randomInt(4);
                    this.setUnitAction(unitIndex, this.world.units[unitIndex].action);
                }
                if (!this.walkStep(unitIndex)) {
                    this.world.units[unitIndex].facing = (byte) Drawing.randomInt(4);
                    this.setUnitAction(unitIndex, this.world.units[unitIndex].action);
                }
                if (Drawing.randomInt(100) == 0) {
                    this.setUnitAction(unitIndex, (byte) 3);
                }
            }
        }
    }

    /**
     * After a camera move, the visible window is shifted in the scroll direction instead of being
     * recomputed from scratch.
     */
    public void updateCamera() {
        this.world.camera.update();
        if (this.world.camera.moved) {
            this.scrollVisibleWindow(this.world.camera.scrollDir);
        }
    }

    /**
     * Finds the window of scene unit indices near the camera target: on x for wide maps and on y
     * for tall ones, with half a screen of margin (160 or 120 px). The scans step forward from
     * index 0 and back from the last index and stop at the first unit inside, which gives a
     * correct range only when units are stored in order along that axis. The player's index is
     * stepped over because buildUnitSlots adds the player separately.
     */
    public void computeVisibleRange() {
        this.firstVisible = 0;
        if (this.firstVisible == this.world.playerIndex && this.firstVisible < this.world.unitCount - 1) {
            this.firstVisible++;
        }
        this.lastVisible = this.world.unitCount - 1;
        if (this.lastVisible == this.world.playerIndex && this.lastVisible > 0) {
            this.lastVisible--;
        }
        if (this.world.mapCols >= this.world.mapRows) {
            while (this.world.units[this.firstVisible].x < this.world.camera.targetX - 160) {
                this.firstVisible++;
                if (this.firstVisible == this.world.playerIndex) {
                    this.firstVisible++;
                }
                if (this.firstVisible >= this.world.unitCount) {
                    this.firstVisible = this.world.unitCount - 1;
                    break;
                }
            }
            do {
                if (this.world.units[this.lastVisible].x <= this.world.camera.targetX + 320 + 160) {
                    return;
                }
                this.lastVisible--;
                if (this.lastVisible == this.world.playerIndex) {
                    this.lastVisible--;
                }
            } while (this.lastVisible > 0);
            this.lastVisible = 0;
            return;
        }
        while (this.world.units[this.firstVisible].y < this.world.camera.targetY - 120) {
            this.firstVisible++;
            if (this.firstVisible == this.world.playerIndex) {
                this.firstVisible++;
            }
            if (this.firstVisible >= this.world.unitCount) {
                this.firstVisible = this.world.unitCount - 1;
                break;
            }
        }
        do {
            if (this.world.units[this.lastVisible].y <= this.world.camera.targetY + 240 + 120) {
                return;
            }
            this.lastVisible--;
            if (this.lastVisible == this.world.playerIndex) {
                this.lastVisible--;
            }
        } while (this.lastVisible > 0);
        this.lastVisible = 0;
    }

    /**
     * Shifts the window by scanning from its current ends. On wide maps a masked direction of 2
     * (toward larger x) drops units from the front and adds at the back, and 8 does the reverse;
     * on tall maps 4 and 1 do the same along y. Other values, such as a vertical scroll on a wide
     * map, leave the window unchanged.
     */
    public void scrollVisibleWindow(int direction) {
        if (this.world.mapCols >= this.world.mapRows) {
            if ((direction & 0xa) == 2) {
                while (this.world.units[this.firstVisible].x < this.world.camera.camX - 160) {
                    this.firstVisible++;
                    if (this.firstVisible == this.world.playerIndex) {
                        this.firstVisible++;
                    }
                    if (this.firstVisible >= this.world.unitCount) {
                        this.firstVisible = this.world.unitCount - 1;
                        break;
                    }
                }
                if (this.lastVisible < this.world.unitCount - 1) {
                    do {
                        if (this.world.units[this.lastVisible + 1].x >= this.world.camera.camX + 320 + 160) {
                            return;
                        }
                        this.lastVisible++;
                        if (this.lastVisible == this.world.playerIndex) {
                            this.lastVisible++;
                        }
                    } while (this.lastVisible < this.world.unitCount - 1);
                    this.lastVisible = this.world.unitCount - 1;
                }
                return;
            }
            if ((direction & 0xa) == 8) {
                scanFirst: {
                    if (this.firstVisible > 0) {
                        do {
                            if (this.world.units[this.firstVisible - 1].x <= this.world.camera.camX - 160) {
                                break scanFirst;
                            }
                            this.firstVisible--;
                            if (this.firstVisible == this.world.playerIndex) {
                                this.firstVisible--;
                            }
                        } while (this.firstVisible > 0);
                        this.firstVisible = 0;
                    }
                }
                do {
                    if (this.world.units[this.lastVisible].x <= this.world.camera.camX + 320 + 160) {
                        return;
                    }
                    this.lastVisible--;
                    if (this.lastVisible == this.world.playerIndex) {
                        this.lastVisible--;
                    }
                } while (this.lastVisible > 0);
                this.lastVisible = 0;
            }
        } else {
            if ((direction & 5) == 1) {
                scanFirst: {
                    if (this.firstVisible > 0) {
                        do {
                            if (this.world.units[this.firstVisible - 1].y <= this.world.camera.camY - 120) {
                                break scanFirst;
                            }
                            this.firstVisible--;
                            if (this.firstVisible == this.world.playerIndex) {
                                this.firstVisible--;
                            }
                        } while (this.firstVisible > 0);
                        this.firstVisible = 0;
                    }
                }
                do {
                    if (this.world.units[this.lastVisible].y <= this.world.camera.camY + 240 + 120) {
                        return;
                    }
                    this.lastVisible--;
                    if (this.lastVisible == this.world.playerIndex) {
                        this.lastVisible--;
                    }
                } while (this.lastVisible > 0);
                this.lastVisible = 0;
                return;
            }
            if ((direction & 5) == 4) {
                while (this.world.units[this.firstVisible].y < this.world.camera.camY - 120) {
                    this.firstVisible++;
                    if (this.firstVisible == this.world.playerIndex) {
                        this.firstVisible++;
                    }
                    if (this.firstVisible >= this.world.unitCount) {
                        this.firstVisible = this.world.unitCount - 1;
                        break;
                    }
                }
                if (this.lastVisible < this.world.unitCount - 1) {
                    do {
                        if (this.world.units[this.lastVisible + 1].y >= this.world.camera.camY + 240 + 120) {
                            return;
                        }
                        this.lastVisible++;
                        if (this.lastVisible == this.world.playerIndex) {
                            this.lastVisible++;
                        }
                    } while (this.lastVisible < this.world.unitCount - 1);
                    this.lastVisible = this.world.unitCount - 1;
                }
                return;
            }
        }
    }

    /**
     * The low two bits of {@code condition} must equal {@code expectedMode}; bit 4 additionally needs the
     * attack key this frame; the remaining bits name the task that must be finished.
     */
    public boolean checkTriggerCondition(int condition, int expectedMode) {
        if ((condition & 3) != expectedMode) {
            return false;
        }
        // The key-gated case also makes the player stand and, for kind 1, removes message 7, even
        // when the task check then fails. Example: condition 41 is mode 1, no key bit, task 5.
        if ((condition & 4) == 4) {
            if (attackQueued) {
                this.setUnitAction(this.world.playerIndex, (byte) 3);
                if (this.world.units[this.world.playerIndex].kind == 1) {
                    this.removeMessage(GameStrings.messageTexts[7]);
                }
                if (TaskTable.tasks[condition >>> 3].state == 4) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (TaskTable.tasks[condition >>> 3].state == 4) {
            return true;
        }
        return false;
    }

    /**
     * Turns the trigger's target code into a unit index: -1 is the owner, -2 and -3 the actor,
     * anything else the first scene unit with that scriptId, or the actor when none matches.
     * Callers pass -1 for a side that does not exist, as path nodes have no owner and a dying unit
     * has no actor.
     */
    public int resolveTriggerTarget(ScriptNode trigger, int actor, int owner) {
        if (trigger.target == -1) {
            return owner;
        }
        if (trigger.target == -2) {
            return actor;
        }
        if (trigger.target == -3) {
            return actor;
        }
        for (int i = 0; i < this.world.unitCount; i++) {
            if (this.world.units[i].scriptId == trigger.target) {
                return i;
            }
        }
        return actor;
    }

    /**
     * Executes one trigger action on target, where owner is the unit carrying the trigger.
     * Negative actions are commands; actions 1 to 56 close that task. Afterwards mode 1 (armed)
     * becomes 2 (fired, re-armed by resolveUnitContact once the actor leaves), and mode 3 becomes
     * 0, which none of the contact or defeat checks accept.
     */
    public void runTrigger(ScriptNode trigger, int target, int owner) {
        switch (trigger.action) {
            // -31 marks an accepted quest (state 2) ready to hand in.
            case -31:
                if (TaskTable.tasks[trigger.param].state == 2) {
                    TaskTable.tasks[trigger.param].state = 3;
                }
                break;
            // -30 opens menu screen 7 for quest param when TaskTable.isAvailable allows it.
            case -30:
                if (TaskTable.isAvailable(trigger.param)) {
                    this.canvas.menuScreen.pendingIndex = trigger.param;
                    this.state = 41;
                    GameCanvas.nextState = -8;
                    this.canvas.menuTarget = 7;
                }
                break;
            // -29 turns the first unit with scriptId target to facing param and refreshes its
            // animation.
            case -29:
                for (short unit = 0; unit < this.world.unitCount; unit++) {
                    if (this.world.units[unit].scriptId == trigger.target) {
                        this.world.units[unit].facing = (byte) trigger.param;
                        this.setUnitAction(unit, this.world.units[unit].action);
                        break;
                    }
                }
                break;
            // -28 points the camera at the first unit with scriptId target.
            case -28:
                for (short unit = 0; unit < this.world.unitCount; unit++) {
                    if (this.world.units[unit].scriptId == trigger.target) {
                        this.world.camera.focusOn(unit);
                        break;
                    }
                }
                break;
            // -27 starts talking to an NPC and is skipped while a message is showing; target -1
            // uses the owner's scriptId. With only the talk row, the dialogue starts directly,
            // otherwise the talk menu opens; a walking owner is stopped.
            case -27:
                if (this.messageTimer == 0) {
                    if (trigger.target == -1) {
                        this.talkNpcId = this.world.units[owner].scriptId;
                    } else {
                        this.talkNpcId = trigger.target;
                    }
                    this.pendingOwner = owner;
                    talkIndex = BattleData.npcTalkIndex(sceneId, this.talkNpcId);
                    this.menuData = BattleData.npcQuests(sceneId, this.talkNpcId);
                    if (this.menuData[0] == 1) {
                        this.selectedIndex = BattleData.talkScript(sceneId, this.talkNpcId);
                        this.resumeLine = -1;
                        this.state = 45;
                    } else {
                        this.state = 48;
                    }
                    if (this.world.units[owner].action == 4) {
                        this.setUnitAction(owner, (byte) 3);
                    }
                }
                break;
            // -26 forbids flying and forces move mode 0; -25 below allows it again, with mode 1
            // for character 1.
            case -26:
                PlayerData.canFly = false;
                PlayerData.hero.moveMode = 0;
                break;
            case -25:
                PlayerData.canFly = true;
                if (PlayerData.currentPlayer == 1) {
                    PlayerData.hero.moveMode = 1;
                }
                break;
            // -24 records the unit with scriptId param in targetIndex, or -1 when that unit is the
            // player.
            case -24:
                for (int unit = 0; unit < this.world.unitCount; unit++) {
                    if (this.world.units[unit].scriptId == trigger.param) {
                        if (unit != this.world.playerIndex) {
                            this.targetIndex = unit;
                            break;
                        }
                        this.targetIndex = -1;
                        break;
                    }
                }
                break;
            // -23 switches music: the old player is released and memory collected before track
            // param is loaded; sound state 2 is set only if loading succeeded.
            case -23:
                if (GameCanvas.soundPlayer != null) {
                    GameCanvas.soundPlayer.release();
                    GameCanvas.soundPlayer = null;
                }
                System.gc();
                GameCanvas.soundPlayer = new SoundPlayer();
                if (GameCanvas.soundPlayer.load(1, trigger.param)) {
                    GameCanvas.soundState = 2;
                }
                break;
            // -22 switches away when character 1 is active and refreshes the player's animation.
            case -22:
                if (PlayerData.currentPlayer == 1) {
                    PlayerData.switchHero();
                    this.setUnitAction(this.world.playerIndex, this.world.units[this.world.playerIndex].action);
                }
                break;
            // -21 opens hint param in state 47.
            case -21:
                this.tipIndex = trigger.param;
                this.state = 47;
                break;
            // -20 shakes the screen and shows message 19, except in scene 29.
            case -20:
                this.screenShake = 7;
                if (sceneId != 29) {
                    this.showMessage(GameStrings.messageTexts[19]);
                }
                break;
            // -19 shows location name param as the banner.
            case -19:
                this.bannerFrames = 30;
                this.bannerTextIndex = trigger.param;
                break;
            // -18 makes target cast skill type param.
            case -18:
                this.world.units[target].attackType = (byte) trigger.param;
                this.setUnitAction(target, (byte) 6);
                break;
            // -17 and -16 turn hero switching off and on through partyReady.
            case -17:
                PlayerData.partyReady = false;
                break;
            case -16:
                PlayerData.partyReady = true;
                break;
            // -13 puts target on the path node whose id is param; the search relies on such a node
            // existing. Units of factions 0 to 2 start walking.
            case -13: {
                short node;
                for (node = 0; trigger.param != this.world.pathNodes[node].id; node++) {
                }
                this.world.units[target].pathNode = node;
                if (this.world.units[target].faction <= 2) {
                    this.setUnitAction(target, (byte) 4);
                }
                break;
            }
            // -12 queues message param.
            case -12:
                this.showMessage(GameStrings.messageTexts[trigger.param]);
                break;
            // -11 changes target's hp by param (negative damages) and shows the matching flash, or
            // the defeat effect.
            case -11:
                this.applyHpChange(target, trigger.param);
                if (this.world.units[target].hp > 0) {
                    if (target == this.world.playerIndex) {
                        this.showHitEffect(target, 2);
                        break;
                    }
                    if (this.world.units[this.world.playerIndex].kind == 0) {
                        this.showHitEffect(target, 0);
                        break;
                    }
                    this.showHitEffect(target, 1);
                    break;
                }
                this.playUnitEffect((short) 111, target);
                break;
            // -10 ends an interlude: with bars shown, timer -7 lets updateCutscene slide them out
            // before returning to the field; without bars the field returns at once.
            case -10:
                if (this.interludeActive) {
                    GameCanvas.transitionTimer = -7;
                    this.interludeActive = false;
                    break;
                }
                this.state = 41;
                break;
            // -9 starts an interlude with bars sliding in over 8 frames.
            case -9:
                this.state = 46;
                GameCanvas.transitionTimer = 8;
                this.interludeActive = true;
                break;
            // -7 plays dialogue script param and remembers the current text line so
            // returnToPreviousState can finish it.
            case -7:
                this.selectedIndex = trigger.param;
                this.resumeLine = TextManager.currentLine();
                this.state = 45;
                break;
            // -6 starts text script param and -5 resumes one.
            case -6:
                TextManager.start(trigger.param);
                break;
            case -5:
                TextManager.resume(trigger.param);
                break;
            // -4 sets target's action to param.
            case -4:
                this.setUnitAction(target, (byte) trigger.param);
                break;
            // -3 changes to scene param with entry target. The next player type is 2 when going to
            // scenes 20, 21, 22 or 56 or leaving 21 or 22, and otherwise the current unit's kind.
            // Messages 22 and 23 are removed when leaving scene 2.
            case -3:
                if (trigger.param == 28 && trigger.target == 1) {
                    this.showMessage(GameStrings.messageTexts[30]);
                } else if (trigger.param == 28 || trigger.param == 27 && trigger.target != 0) {
                    this.showMessage(GameStrings.messageTexts[29]);
                }
                if (trigger.param != 20 && trigger.param != 21 && trigger.param != 22 && trigger.param != 56 && sceneId != 21 && sceneId != 22) {
                    this.nextPlayerType = this.world.units[this.world.playerIndex].kind;
                } else {
                    this.nextPlayerType = 2;
                }
                if (sceneId == 2) {
                    this.removeMessage(GameStrings.messageTexts[22]);
                    this.removeMessage(GameStrings.messageTexts[23]);
                }
                sceneId = (byte) trigger.param;
                sceneArg = trigger.target;
                this.state = 40;
                break;
            // -2 starts the ending.
            case -2:
                this.state = 43;
                break;
            // -1 is no action; returning here also leaves the trigger mode unchanged.
            case -1:
                return;
            // Positive actions 1 to 56 mark that task closed (state 4).
            default:
                if (trigger.action > 0 && trigger.action < 57) {
                    TaskTable.tasks[trigger.action].state = 4;
                }
                break;
        }
        if (trigger.mode == 1) {
            trigger.mode = 2;
        } else if (trigger.mode == 3) {
            trigger.mode = 0;
        }
    }

    /**
     * Adds delta to a living unit's hp, clamped to 0..maxHp. Immunity blocks damage but not
     * healing. The player's hp is copied to PlayerData.health except for kind 2. A delta of 0 or
     * less counts as a hit: the unit becomes immune for invincibleTime, provoked and hurt (action
     * 7), or on reaching 0 is set defeated (9), runs its defeat trigger (condition mode 2) and
     * counts toward quests.
     */
    public void applyHpChange(int unitIndex, int delta) {
        if (this.world.units[unitIndex].hp > 0 && (this.world.units[unitIndex].immuneTimer == 0 || delta > 0)) {
            int oldHp = this.world.units[unitIndex].hp;
            this.world.units[unitIndex].hp = Math.max(0, Math.min(this.world.units[unitIndex].maxHp, this.world.units[unitIndex].hp + delta));
            if (unitIndex == this.world.playerIndex && this.world.units[unitIndex].kind != 2) {
                PlayerData.health[PlayerData.currentPlayer] = this.world.units[unitIndex].hp;
            }
            if (delta <= 0) {
                if (this.world.units[unitIndex].hp > 0) {
                    this.world.units[unitIndex].immuneTimer = this.world.units[unitIndex].invincibleTime;
                    if (!this.world.units[unitIndex].provoked) {
                        this.world.units[unitIndex].provoked = true;
                    }
                    this.setUnitAction(unitIndex, (byte) 7);
                    // Message 17 appears once as the player drops below a quarter of max hp: with
                    // maxHp 200, going from 60 to 45 triggers it, 45 to 30 does not.
                    if (unitIndex == this.world.playerIndex && oldHp >= this.world.units[unitIndex].maxHp >> 2 && this.world.units[unitIndex].hp < this.world.units[unitIndex].maxHp >> 2) {
                        this.showMessage(GameStrings.messageTexts[17]);
                    }
                } else {
                    this.world.units[unitIndex].state = 0;
                    this.setUnitAction(unitIndex, (byte) 9);
                    if (this.world.units[unitIndex].trigger.action != -1 && this.world.units[unitIndex].trigger.mode == 1 && this.checkTriggerCondition(this.world.units[unitIndex].trigger.condition, 2)) {
                        int target = this.resolveTriggerTarget(this.world.units[unitIndex].trigger, -1, unitIndex);
                        this.runTrigger(this.world.units[unitIndex].trigger, target, unitIndex);
                    }
                    this.updateQuestProgress(unitIndex);
                }
            }
        }
    }

    /**
     * Adds a quest to the five-entry active list, refusing when the list is full (message 27) or
     * when the quest hands over an item and the inventory is full (message 0). The quest becomes
     * state 2, its item is given, and markStoryFlag may make it ready at once or start a
     * countdown.
     */
    public void acceptQuest(int questIndex) {
        if (PlayerData.questCount == 5) {
            this.showMessage(GameStrings.messageTexts[27]);
            return;
        }
        if (TaskTable.tasks[questIndex].requiredItem != -1 && PlayerData.isInventoryFull()) {
            this.showMessage(GameStrings.messageTexts[0]);
            return;
        }
        PlayerData.quests[PlayerData.questCount++] = questIndex;
        PlayerData.compactQuests();
        TaskTable.tasks[questIndex].state = 2;
        if (TaskTable.tasks[questIndex].requiredItem != -1) {
            PlayerData.addItem(TaskTable.tasks[questIndex].requiredItem);
        }
        this.markStoryFlag(questIndex);
        this.updateQuestMarkers();
    }

    /**
     * Hands in a quest; choice is the reward row for kind 2 quests and -1 where none applies.
     * Entries 49 to 56, 7, 9 and 12 only run applyQuestReward. Kinds 2 and 3 first check inventory
     * room and stop with message 0 if the rewards would not fit. Then the quest leaves the active
     * list, its repeat count decides whether it is offered again (1) or closed (4), quest items
     * are taken, and coins, exp for both characters and items are given.
     */
    public void completeQuest(int questIndex, int choice) {
        if (questIndex >= 49 && questIndex <= 56 || questIndex == 7 || questIndex == 9 || questIndex == 12) {
            this.applyQuestReward(questIndex);
            return;
        }
        if (TaskTable.tasks[questIndex].kind == 2) {
            if (TaskTable.tasks[questIndex].requiredItem == -1) {
                // Room check for one reward stack, at most 9 per slot: an empty slot fits; a
                // matching stack fits if the total stays within 9, else its room is subtracted and
                // the search goes on. Needing 5 with a stack of 7: 7+5 is over 9, so 3 are still
                // needed.
                byte needed = TaskTable.tasks[questIndex].rewardCounts[choice];
                int missing = 1;
                for (int slot = 0; slot < 16; slot++) {
                    if (PlayerData.slotItems[slot] == -1) {
                        missing--;
                        break;
                    }
                    if (PlayerData.slotItems[slot] == TaskTable.tasks[questIndex].rewardItems[choice]) {
                        if (PlayerData.slotQuantities[slot] + needed <= 9) {
                            missing--;
                            break;
                        }
                        needed -= 9 - PlayerData.slotQuantities[slot];
                    }
                }
                if (missing > 0) {
                    this.showMessage(GameStrings.messageTexts[0]);
                    return;
                }
            }
        } else if (TaskTable.tasks[questIndex].kind == 3) {
            // Kind 3 gives every reward row: each free slot, or slot holding the quest's item
            // (freed on completion), absorbs one row, and matching stacks absorb rows that fit as
            // above.
            int remaining = TaskTable.tasks[questIndex].rewardItems.length;
            byte[] needed = new byte[TaskTable.tasks[questIndex].rewardItems.length];
            for (int reward = 0; reward < TaskTable.tasks[questIndex].rewardItems.length; reward++) {
                needed[reward] = TaskTable.tasks[questIndex].rewardCounts[reward];
            }
            for (int slot = 0; slot < 16; slot++) {
                if (PlayerData.slotItems[slot] != -1 && PlayerData.slotItems[slot] != TaskTable.tasks[questIndex].requiredItem) {
                    for (int reward = 0; reward < TaskTable.tasks[questIndex].rewardItems.length; reward++) {
                        if (PlayerData.slotItems[slot] == TaskTable.tasks[questIndex].rewardItems[reward] && needed[reward] > 0) {
                            if (PlayerData.slotQuantities[slot] + needed[reward] <= 9) {
                                remaining--;
                                needed[reward] = 0;
                                if (remaining == 0) {
                                    break;
                                }
                            } else {
                                needed[reward] -= 9 - PlayerData.slotQuantities[slot];
                            }
                        }
                    }
                } else if (--remaining == 0) {
                    break;
                }
            }
            if (remaining > 0) {
                this.showMessage(GameStrings.messageTexts[0]);
                return;
            }
        }
        // The quest's entry is cleared and the list compacted.
        for (int i = 0; i < PlayerData.questCount; i++) {
            if (PlayerData.quests[i] == questIndex) {
                PlayerData.quests[i] = -1;
                PlayerData.compactQuests();
                break;
            }
        }
        // A positive repeat count is used up one hand-in at a time: at 1 the quest closes, above 1
        // it is offered again; -1 offers it again every time.
        if (TaskTable.tasks[questIndex].repeatCount > 0) {
            TaskTable.tasks[questIndex].repeatCount--;
            if (TaskTable.tasks[questIndex].repeatCount == 0) {
                TaskTable.tasks[questIndex].state = 4;
            } else {
                TaskTable.tasks[questIndex].state = 1;
            }
        } else {
            if (TaskTable.tasks[questIndex].repeatCount != -1) {
                return;
            }
            TaskTable.tasks[questIndex].state = 1;
        }
        // The item handed over by the quest is removed entirely; the consumed item loses
        // consumedCount, and a slot that runs out is freed along with the selection if it was
        // selected.
        if (TaskTable.tasks[questIndex].requiredItem != -1 || TaskTable.tasks[questIndex].consumedItem != -1) {
            for (int slot = 0; slot < 16; slot++) {
                if (PlayerData.slotItems[slot] == TaskTable.tasks[questIndex].requiredItem) {
                    PlayerData.slotItems[slot] = -1;
                    PlayerData.slotQuantities[slot] = 0;
                } else if (PlayerData.slotItems[slot] == TaskTable.tasks[questIndex].consumedItem) {
                    PlayerData.slotQuantities[slot] -= TaskTable.tasks[questIndex].consumedCount;
                    if (PlayerData.slotQuantities[slot] <= 0) {
                        PlayerData.slotItems[slot] = -1;
                        PlayerData.slotQuantities[slot] = 0;
                        if (slot == PlayerData.selectedSlot) {
                            PlayerData.selectedSlot = -1;
                        }
                    }
                }
            }
        }
        // Kind 0 quests give no coins, exp or items.
        if (TaskTable.tasks[questIndex].kind != 0) {
            PlayerData.coins += TaskTable.tasks[questIndex].rewardCoins;
            if (TaskTable.tasks[questIndex].rewardExp > 0) {
                // Exp goes to both characters, each with its own level-up check and skill-slot
                // message.
                for (int player = 0; player < 2; player++) {
                    if (TaskTable.tasks[questIndex].rewardExp >= PlayerData.expRemaining[player]) {
                        byte oldLevel = PlayerData.levels[player];
                        PlayerData.expRemaining[player] -= TaskTable.tasks[questIndex].rewardExp;
                        PlayerData.levelUp((byte) player);
                        if (PlayerData.levels[player] == 40) {
                            PlayerData.expRemaining[player] = 0;
                        }
                        if (oldLevel < 5 && PlayerData.levels[player] >= 5 || oldLevel < 15 && PlayerData.levels[player] >= 15 || oldLevel < 25 && PlayerData.levels[player] >= 25) {
                            this.showMessage(GameStrings.messageTexts[16]);
                        }
                    } else {
                        PlayerData.expRemaining[player] -= TaskTable.tasks[questIndex].rewardExp;
                    }
                }
            }
            if (TaskTable.tasks[questIndex].kind == 3) {
                for (int reward = 0; reward < TaskTable.tasks[questIndex].rewardItems.length; reward++) {
                    for (int count = 0; count < TaskTable.tasks[questIndex].rewardCounts[reward]; count++) {
                        PlayerData.addItem(TaskTable.tasks[questIndex].rewardItems[reward]);
                    }
                }
            } else if (TaskTable.tasks[questIndex].kind == 2) {
                for (int count = 0; count < TaskTable.tasks[questIndex].rewardCounts[choice]; count++) {
                    PlayerData.addItem(TaskTable.tasks[questIndex].rewardItems[choice]);
                }
            }
        }
        // Quest 2 changes scene in applyQuestReward and shows no completion message.
        if (questIndex != 2) {
            this.showMessage(GameStrings.messageTexts[15]);
        }
        this.applyQuestReward(questIndex);
        this.updateQuestMarkers();
    }

    /**
     * Removes a quest from the active list and offers it again (state 1), taking back its items
     * except for quest 44; consumed items are reduced only for item ids 56 and up other than 59.
     * Counters and markers are reset even when the quest was not active, which the constructor
     * relies on for 28 and 29.
     */
    public void abandonQuest(int questIndex) {
        int i = 0;
        while (i < PlayerData.questCount) {
            if (PlayerData.quests[i] != questIndex) {
                i++;
                continue;
            }
            PlayerData.quests[i] = -1;
            TaskTable.tasks[questIndex].state = 1;
            if (questIndex != 44 && (TaskTable.tasks[questIndex].requiredItem != -1 || TaskTable.tasks[questIndex].consumedItem != -1)) {
                for (int slot = 0; slot < 16; slot++) {
                    if (PlayerData.slotItems[slot] == TaskTable.tasks[questIndex].requiredItem) {
                        PlayerData.slotItems[slot] = -1;
                        PlayerData.slotQuantities[slot] = 0;
                    } else if (PlayerData.slotItems[slot] == TaskTable.tasks[questIndex].consumedItem && PlayerData.slotItems[slot] >= 56 && PlayerData.slotItems[slot] != 59) {
                        PlayerData.slotQuantities[slot] -= TaskTable.tasks[questIndex].consumedCount;
                        if (PlayerData.slotQuantities[slot] <= 0) {
                            PlayerData.slotItems[slot] = -1;
                            PlayerData.slotQuantities[slot] = 0;
                            if (slot == PlayerData.selectedSlot) {
                                PlayerData.selectedSlot = -1;
                            }
                        }
                    }
                }
            }
            PlayerData.compactQuests();
            break;
        }
        this.resetQuestCounters(questIndex);
        this.updateQuestMarkers();
    }

    /**
     * The quests listed here become ready to hand in (state 3) as soon as they are accepted. 28
     * and 29 also start a countdown: 1935 frames of 62 ms is just under 2 minutes (shown as 1:59)
     * and 2903 just under 3, with clockScale 1935>>5 = 60 or 90.
     */
    public void markStoryFlag(int questIndex) {
        switch (questIndex) {
            case 2:
            case 13:
            case 14:
            case 15:
            case 20:
            case 23:
            case 30:
            case 31:
            case 32:
            case 36:
            case 38:
            case 42:
            case 43:
            case 44:
            case 48:
                TaskTable.tasks[questIndex].state = 3;
                break;
            case 28:
                TaskTable.timer = 1935;
                TaskTable.tasks[questIndex].state = 3;
                this.clockScale = TaskTable.timer >> 5;
                break;
            case 29:
                TaskTable.timer = 2903;
                TaskTable.tasks[questIndex].state = 3;
                this.clockScale = TaskTable.timer >> 5;
                break;
            default:
                break;
        }
    }

    /**
     * Per-quest effects of handing in; counters[8] is raised for many story quests. 2 and 49 to 52
     * change scene with player type 2, 48 empties the wallet, 53 saves, 54 and 55 open canvas
     * menus 4 and 5, 56 restores hp and mana of both characters, 28 and 29 stop the countdown, and
     * 7, 9 and 12 are closed.
     */
    public void applyQuestReward(int questIndex) {
        if (questIndex == 2) {
            sceneId = 4;
            sceneArg = 0;
            this.state = 40;
            this.nextPlayerType = 2;
            TaskTable.counters[8]++;
        } else if (questIndex != 7 && questIndex != 9 && questIndex != 12) {
            // Quests 17 and 18 exclude each other: finishing 17 resets 18, 24, 33, 44 and 48 to
            // state 0, and finishing 18 resets 17.
            if (questIndex == 17) {
                TaskTable.tasks[18].state = 0;
                TaskTable.tasks[24].state = 0;
                TaskTable.tasks[33].state = 0;
                TaskTable.tasks[44].state = 0;
                TaskTable.tasks[48].state = 0;
                TaskTable.counters[8]++;
            } else if (questIndex == 18) {
                TaskTable.tasks[17].state = 0;
                TaskTable.counters[8]++;
            } else if (questIndex != 28 && questIndex != 29) {
                if (questIndex == 32) {
                    // counters[5] counts hand-ins of 32 up to 5, and only the first raises
                    // counters[8]; quest 42 is dropped once 32 is done.
                    TaskTable.counters[5] = (byte) Math.min(5, TaskTable.counters[5] + 1);
                    if (TaskTable.counters[5] == 1) {
                        TaskTable.counters[8]++;
                    }
                    this.abandonQuest(42);
                } else if (questIndex == 42) {
                    if (TaskTable.counters[6] == 0) {
                        TaskTable.counters[6] = 1;
                        TaskTable.counters[8]++;
                    }
                } else if (questIndex == 43) {
                    if (TaskTable.counters[7] == 0) {
                        TaskTable.counters[7] = 1;
                        TaskTable.counters[8]++;
                    }
                } else if (questIndex == 48) {
                    PlayerData.coins = 0;
                    TaskTable.counters[8]++;
                } else if (questIndex == 49) {
                    sceneId = 20;
                    sceneArg = -2;
                    this.state = 40;
                    this.nextPlayerType = 2;
                } else if (questIndex == 50) {
                    sceneId = 10;
                    sceneArg = 2;
                    this.state = 40;
                    this.nextPlayerType = 2;
                } else if (questIndex == 51) {
                    sceneId = 2;
                    sceneArg = 2;
                    this.state = 40;
                    this.nextPlayerType = 2;
                } else if (questIndex == 52) {
                    sceneId = 2;
                    sceneArg = 2;
                    this.state = 40;
                    this.nextPlayerType = 2;
                } else if (questIndex == 53) {
                    // The save is written here, after the quest has already been updated.
                    saveGameState();
                } else if (questIndex == 54) {
                    this.canvas.menuTarget = 4;
                    GameCanvas.nextState = -8;
                } else if (questIndex == 55) {
                    this.canvas.menuTarget = 5;
                    GameCanvas.nextState = -8;
                } else if (questIndex == 56) {
                    for (int player = 0; player < 2; player++) {
                        PlayerData.health[player] = PlayerData.maxHealth[player];
                        PlayerData.mana[player] = PlayerData.maxMana[player];
                    }
                    // The hero unit's hp follows the refilled health of the active character.
                    PlayerData.hero.hp = PlayerData.health[PlayerData.currentPlayer];
                } else {
                    TaskTable.counters[8]++;
                }
            } else {
                TaskTable.timer = 0;
                TaskTable.counters[8]++;
            }
        } else {
            TaskTable.tasks[questIndex].state = 4;
            this.updateQuestMarkers();
        }
    }

    /**
     * Clears the kill tallies of quests 21 (counters 0 and 1), 26 (2) and 39 (3 and 4), or the
     * countdown for 28 and 29.
     */
    public void resetQuestCounters(int questIndex) {
        if (questIndex == 21) {
            TaskTable.counters[0] = 0;
            TaskTable.counters[1] = 0;
        } else if (questIndex == 26) {
            TaskTable.counters[2] = 0;
        } else if (questIndex != 28 && questIndex != 29) {
            if (questIndex == 39) {
                TaskTable.counters[3] = 0;
                TaskTable.counters[4] = 0;
            }
        } else {
            TaskTable.timer = 0;
        }
    }

    /**
     * Counts a defeated unit toward accepted (state 2) quests and marks them ready (state 3) when
     * full: 21 needs 10 kind-11 and 5 kind-13 units under level 8, 26 needs 20 kind-17 units of
     * level 8 to 15, 39 needs 10 each of kinds 27 and 130 of level 16 to 23, and 19 and 41 need
     * one kind 20 or kind 23.
     */
    public void updateQuestProgress(int unitIndex) {
        if (TaskTable.tasks[19].state == 2 && this.world.units[unitIndex].kind == 20) {
            TaskTable.tasks[19].state = 3;
        }
        if (TaskTable.tasks[21].state == 2) {
            if (this.world.units[unitIndex].kind == 11 && this.world.units[unitIndex].level < 8) {
                if (TaskTable.counters[0] < 10) {
                    TaskTable.counters[0]++;
                }
            } else if (this.world.units[unitIndex].kind == 13 && this.world.units[unitIndex].level < 8 && TaskTable.counters[1] < 5) {
                TaskTable.counters[1]++;
            }
            if (TaskTable.counters[0] == 10 && TaskTable.counters[1] == 5) {
                TaskTable.tasks[21].state = 3;
                this.showMessage(GameStrings.questTitles[21] + GameStrings.completedLabel);
            }
        }
        if (TaskTable.tasks[26].state == 2 && this.world.units[unitIndex].kind == 17 && this.world.units[unitIndex].level >= 8 && this.world.units[unitIndex].level < 16 && TaskTable.counters[2] < 20) {
            TaskTable.counters[2]++;
            if (TaskTable.counters[2] == 20) {
                TaskTable.tasks[26].state = 3;
                this.showMessage(GameStrings.questTitles[26] + GameStrings.completedLabel);
            }
        }
        if (TaskTable.tasks[39].state == 2) {
            if (this.world.units[unitIndex].kind == 27 && this.world.units[unitIndex].level >= 16 && this.world.units[unitIndex].level < 24) {
                if (TaskTable.counters[3] < 10) {
                    TaskTable.counters[3]++;
                }
            } else if (this.world.units[unitIndex].kind == 130 && this.world.units[unitIndex].level >= 16 && this.world.units[unitIndex].level < 24 && TaskTable.counters[4] < 10) {
                TaskTable.counters[4]++;
            }
            if (TaskTable.counters[3] == 10 && TaskTable.counters[4] == 10) {
                TaskTable.tasks[39].state = 3;
                this.showMessage(GameStrings.questTitles[39] + GameStrings.completedLabel);
            }
        }
        if (TaskTable.tasks[41].state == 2 && this.world.units[unitIndex].kind == 23) {
            TaskTable.tasks[41].state = 3;
            this.showMessage(GameStrings.questTitles[41] + GameStrings.completedLabel);
        }
    }

    /**
     * Sets the marker over each NPC (faction 2) of this scene: 0 when BattleData.questCompleteAt
     * holds, 1 when hasQuestAt holds, -1 otherwise.
     */
    public void updateQuestMarkers() {
        for (int i = 0; i < this.world.unitCount; i++) {
            if (this.world.units[i].faction == 2) {
                if (BattleData.questCompleteAt(sceneId, this.world.units[i].scriptId)) {
                    this.world.units[i].questMarker = 0;
                } else if (BattleData.hasQuestAt(sceneId, this.world.units[i].scriptId)) {
                    this.world.units[i].questMarker = 1;
                } else {
                    this.world.units[i].questMarker = -1;
                }
            }
        }
    }

    /**
     * Also runs when the quest timer reaches 0: a timed quest still running (state 3) is dropped and
     * its failure message is shown.
     */
    public void failTimedQuests() {
        // Only one quest is failed per call, checking 28 first.
        if (TaskTable.tasks[28].state == 3) {
            this.abandonQuest(28);
            this.showMessage(GameStrings.messageTexts[21]);
        } else if (TaskTable.tasks[29].state == 3) {
            this.abandonQuest(29);
            this.showMessage(GameStrings.messageTexts[21]);
        }
    }

    /**
     * Draws the map and the units from layer 0's slot lists in y order, shifted by the shake
     * offset, with overlays: the player's boost time and low-hp warning, and in the field state
     * enemy hp bars, level badges and kill counters. Effects, the upper map layers of scenes 23 to
     * 55, and black edges while shaking at the map's side come last.
     */
    public void renderBattleField(Graphics g) {
        // Scenes 13 to 19, 1 and 3 draw layer frameCount%4 over layer 0 on three frames out of
        // four when such a layer exists; scenes 20 to 22 and 56 show a different whole layer each
        // frame, cycling through all of them.
        if (sceneId >= 13 && sceneId <= 19 || sceneId == 1 || sceneId == 3) {
            this.world.drawLayer(g, 0, this.cameraX + this.world.camera.camX + this.shakeOffset, this.cameraY + this.world.camera.camY);
            if (GameCanvas.frameCount % 4 > 0) {
                if (GameCanvas.frameCount % 4 < this.world.layerCount) {
                    this.world.drawLayer(g, GameCanvas.frameCount % 4, this.cameraX + this.world.camera.camX + this.shakeOffset, this.cameraY + this.world.camera.camY);
                }
            }
        } else if (sceneId >= 20 && sceneId <= 22 || sceneId == 56) {
            this.world.drawLayer(g, GameCanvas.frameCount % this.world.layerCount, this.cameraX + this.world.camera.camX + this.shakeOffset, this.cameraY + this.world.camera.camY);
        } else {
            this.world.drawLayer(g, 0, this.cameraX + this.world.camera.camX + this.shakeOffset, this.cameraY + this.world.camera.camY);
        }
        for (int cell = 0; cell < this.world.layerSizes[0]; cell++) {
            for (int slot = 0; slot < this.slotCounts[0][cell]; slot++) {
                // Units shake with the map: 2 px sideways and 1 px vertically (shakeOffset >> 1).
                this.world.units[this.slotUnits[0][cell][slot]]
                        .draw(g, this.cameraX + this.world.camera.camX + this.shakeOffset, this.cameraY + this.world.camera.camY + (this.shakeOffset >> 1));
                if (this.world.units[this.slotUnits[0][cell][slot]].faction == 0) {
                    if (PlayerData.boostTimer > 0) {
                        g.setClip(this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX - 24,
                                this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY, 38, 10);
                        g.drawImage(GameCanvas.hpMpImage, this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX - 24 - 137,
                                this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY - GameCanvas.frameCount % 2 * 10, 20);
                        // Boost time is shown in tenths of its frame count: 100 frames shows 10.
                        Drawing.drawNumber(g, PlayerData.boostTimer / 10, this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX + 16,
                                this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY, 1);
                    }
                    if (this.world.units[this.slotUnits[0][cell][slot]].hp < this.world.units[this.slotUnits[0][cell][slot]].maxHp >> 2) {
                        // The warning blinks, shown 5 frames out of every 10.
                        if (GameCanvas.frameCount % 10 < 5) {
                            g.setClip(0, 0, 320, 240);
                            g.setFont(GameCanvas.mediumFont);
                            Drawing.drawText(g, GameStrings.messageTexts[9], this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX,
                                    this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY
                                    - this.world.units[this.slotUnits[0][cell][slot]].labelOffset, 33, 16711680, 16776960);
                        }
                    }
                }
                // Enemy overlays appear only for living hostile units during the field state.
                if (this.world.units[this.slotUnits[0][cell][slot]].faction == 1 && this.world.units[this.slotUnits[0][cell][slot]].hp > 0
                        && this.world.units[this.slotUnits[0][cell][slot]].action != 0 && this.currentState == 41) {
                    if (this.world.units[this.slotUnits[0][cell][slot]].kind == 22) {
                        if (TaskTable.tasks[8].state != 4) {
                            g.setClip(0, 0, 320, 240);
                            g.setColor(0);
                            g.fillRect(7, 228, 306, 4);
                            g.setColor(16711680);
                            // Kind 22 gets a 304 px bar along the bottom while task 8 is open: 150
                            // of 600 hp gives 76 px, never less than 2.
                            g.fillRect(8, 228,
                                    Math.max(2, this.world.units[this.slotUnits[0][cell][slot]].hp * 304 / this.world.units[this.slotUnits[0][cell][slot]].maxHp), 3);
                            g.setColor(16777215);
                            g.drawRect(7, 228, 306, 4);
                        }
                    } else {
                        g.setClip(0, 0, 320, 240);
                        g.setColor(16711680);
                        // Other enemies get a 32 px bar above their label point: (hp<<5)/maxHp, so
                        // 30 of 120 hp gives 8 px.
                        g.fillRect(this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX - 16,
                                this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY - this.world.units[this.slotUnits[0][cell][slot]].labelOffset
                                - 5, Math.max(2, (this.world.units[this.slotUnits[0][cell][slot]].hp << 5) / this.world.units[this.slotUnits[0][cell][slot]].maxHp),
                                3);
                        g.setColor(0);
                        g.drawRect(this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX - 17,
                                this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY - this.world.units[this.slotUnits[0][cell][slot]].labelOffset
                                - 6, 33, 4);
                        // Kinds 19, 20, 21 and 23 show no level badge.
                        if (this.world.units[this.slotUnits[0][cell][slot]].kind != 19 && this.world.units[this.slotUnits[0][cell][slot]].kind != 20
                                && this.world.units[this.slotUnits[0][cell][slot]].kind != 21 && this.world.units[this.slotUnits[0][cell][slot]].kind != 23) {
                            g.setClip(this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX - 16,
                                    this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY
                                    - this.world.units[this.slotUnits[0][cell][slot]].labelOffset - 15, 17, 9);
                            g.drawImage(GameCanvas.hpMpImage, this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX - 16 - 175,
                                    this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY
                                    - this.world.units[this.slotUnits[0][cell][slot]].labelOffset - 15 - 11, 20);
                            Drawing.drawNumber(g, this.world.units[this.slotUnits[0][cell][slot]].level,
                                    this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX + 1,
                                    this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY
                                    - this.world.units[this.slotUnits[0][cell][slot]].labelOffset - 15, 2);
                        }
                        // Kill counters use the same quest, kind and level rules as
                        // updateQuestProgress and show count/target over qualifying enemies; when
                        // two checks hold, the later index wins.
                        this.counterIndex = -1;
                        if (TaskTable.tasks[21].state == 2 && this.world.units[this.slotUnits[0][cell][slot]].level < 8) {
                            if (this.world.units[this.slotUnits[0][cell][slot]].kind == 11 && TaskTable.counters[0] < 10) {
                                this.counterIndex = 0;
                            }
                            if (this.world.units[this.slotUnits[0][cell][slot]].kind == 13 && TaskTable.counters[1] < 5) {
                                this.counterIndex = 1;
                            }
                        }
                        if (TaskTable.tasks[26].state == 2 && this.world.units[this.slotUnits[0][cell][slot]].level >= 8
                                && this.world.units[this.slotUnits[0][cell][slot]].level < 16 && this.world.units[this.slotUnits[0][cell][slot]].kind == 17
                                && TaskTable.counters[2] < 20) {
                            this.counterIndex = 2;
                        }
                        if (TaskTable.tasks[39].state == 2 && this.world.units[this.slotUnits[0][cell][slot]].level >= 16
                                && this.world.units[this.slotUnits[0][cell][slot]].level < 24) {
                            if (this.world.units[this.slotUnits[0][cell][slot]].kind == 27 && TaskTable.counters[3] < 10) {
                                this.counterIndex = 3;
                            }
                            if (this.world.units[this.slotUnits[0][cell][slot]].kind == 130 && TaskTable.counters[4] < 10) {
                                this.counterIndex = 4;
                            }
                        }
                        if (this.counterIndex > -1) {
                            Drawing.drawNumber(g, TaskTable.counters[this.counterIndex], this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX - 20,
                                    this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY, 2);
                            Drawing.drawSlash(g, this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX - 4,
                                    this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY);
                            switch (this.counterIndex) {
                                case 0:
                                    Drawing.drawNumber(g, 10, this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX + 4,
                                            this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY, 2);
                                    break;
                                case 1:
                                    Drawing.drawNumber(g, 5, this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX + 4,
                                            this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY, 2);
                                    break;
                                case 2:
                                    Drawing.drawNumber(g, 20, this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX + 4,
                                            this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY, 2);
                                    break;
                                case 3:
                                    Drawing.drawNumber(g, 10, this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX + 4,
                                            this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY, 2);
                                    break;
                                case 4:
                                    Drawing.drawNumber(g, 10, this.world.units[this.slotUnits[0][cell][slot]].x - this.cameraX - this.world.camera.camX + 4,
                                            this.world.units[this.slotUnits[0][cell][slot]].y - this.cameraY - this.world.camera.camY, 2);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Effects are drawn over the units without the shake offset.
        for (int i = 0; i < 5; i++) {
            if (this.world.effects[i].active != 0) {
                this.world.effects[i].draw(g, this.cameraX + this.world.camera.camX, this.cameraY + this.world.camera.camY);
            }
        }
        // In scenes 23 to 55 every upper layer is drawn over units and effects.
        if (sceneId > 22 && sceneId < 56) {
            for (int layer = 1; layer < this.world.layerCount; layer++) {
                this.world.drawLayer(g, layer, this.cameraX + this.world.camera.camX + this.shakeOffset, this.cameraY + this.world.camera.camY);
            }
        }
        if (this.shakeOffset != 0) {
            // At the left or right map edge, shaking would show the area beyond the map, so that
            // strip is painted black.
            if (this.world.camera.camX == 0 && this.shakeOffset < 0) {
                g.setColor(0);
                g.setClip(0, 0, -this.shakeOffset, 240);
                g.fillRect(0, 0, -this.shakeOffset, 240);
            } else if (this.world.camera.camX == (this.world.mapCols << this.world.tileShiftX) - 320 && this.shakeOffset > 0) {
                g.setColor(0);
                g.setClip(320 - this.shakeOffset, 0, this.shakeOffset, 240);
                g.fillRect(320 - this.shakeOffset, 0, this.shakeOffset, 240);
            }
        }
    }

    /**
     * Draws the HUD, except in scene 56. Kind 2 shows its unit hp and a bar filling as its
     * cooldown ends: period 20 and cooldown 5 give (20-5)*80/20 = 60 px. Other kinds show hp and
     * mana from PlayerData, level, an exp bar, unlocked skill slots with a cursor, and the
     * selected item with its count.
     */
    public void renderHud(Graphics g) {
        if (sceneId == 56) {
            return;
        }
        if (this.world.units[this.world.playerIndex].kind != 2) {
            g.setClip(this.hudMargin, this.hudMargin, 17, 20);
            g.drawImage(GameCanvas.hpMpImage, this.hudMargin, this.hudMargin, 20);
            Drawing.drawNumber(g, Math.max(0, PlayerData.health[PlayerData.currentPlayer]), this.hudMargin + 19, this.hudMargin, 3);
            Drawing.drawSlash(g, this.hudMargin + 19 + 24, this.hudMargin);
            Drawing.drawNumber(g, PlayerData.maxHealth[PlayerData.currentPlayer], this.hudMargin + 19 + 32, this.hudMargin, 3);
            Drawing.drawNumber(g, Math.max(0, PlayerData.mana[PlayerData.currentPlayer]), this.hudMargin + 19, this.hudMargin + 11, 3);
            Drawing.drawSlash(g, this.hudMargin + 19 + 24, this.hudMargin + 11);
            Drawing.drawNumber(g, PlayerData.maxMana[PlayerData.currentPlayer], this.hudMargin + 19 + 32, this.hudMargin + 11, 3);
            g.setClip(320 - this.hudMargin - 52, this.hudMargin, 17, 9);
            g.drawImage(GameCanvas.hpMpImage, 320 - this.hudMargin - 52 - 175, this.hudMargin - 11, 20);
            Drawing.drawNumber(g, PlayerData.levels[PlayerData.currentPlayer], 320 - this.hudMargin - 52 + 17, this.hudMargin, 2);
            g.setClip(320 - this.hudMargin - 52, this.hudMargin + 11, 52, 6);
            g.setColor(0);
            g.fillRect(320 - this.hudMargin - 52, this.hudMargin + 11, 52, 6);
            g.setColor(16776960);
            // expRemaining counts down, so the bar fills: 30 left of 120 gives 50 - 30*50/120 = 38
            // px.
            int expBar = 50 - PlayerData.expRemaining[PlayerData.currentPlayer] * 50 / PlayerData.expForLevel(PlayerData.levels[PlayerData.currentPlayer]);
            g.fillRect(320 - this.hudMargin - 52, this.hudMargin + 11, expBar, 6);
            g.setColor(11563072);
            g.drawRect(320 - this.hudMargin - 52, this.hudMargin + 11, 51, 5);
            if (PlayerData.skillSlot[PlayerData.currentPlayer] > -1) {
                // The skill strip is 20 px per unlocked slot, right-aligned; each character's
                // icons sit at their own offset in the shared image.
                this.hudBarX = 320 - this.hudMargin - 20 * Math.min(3, (PlayerData.levels[PlayerData.currentPlayer] + 5) / 10);
                g.setClip(this.hudBarX, 240 - this.hudMargin - 20, 320 - this.hudMargin - this.hudBarX, 20);
                if (PlayerData.currentPlayer == 0) {
                    g.drawImage(GameCanvas.hpMpImage, this.hudBarX - 17, 240 - this.hudMargin - 20, 20);
                } else if (PlayerData.currentPlayer == 1) {
                    g.drawImage(GameCanvas.hpMpImage, this.hudBarX - 77, 240 - this.hudMargin - 20, 20);
                }
                Drawing.drawCursor(g, this.hudBarX + PlayerData.skillSlot[PlayerData.currentPlayer] * 20, 240 - this.hudMargin - 20, 20, 20);
            }
            if (PlayerData.selectedSlot > -1) {
                g.setClip(this.hudMargin, 240 - this.hudMargin - 20, 20, 20);
                g.drawImage(GameCanvas.itemBackImage, this.hudMargin, 240 - this.hudMargin - 20, 20);
                g.setClip(this.hudMargin + 2, 240 - this.hudMargin - 20 + 2, 16, 16);
                // Items are 16 px cells with image width >> 4 columns: with 8 columns, item 13 is
                // column 5, row 1, so the sheet is shifted by -80 and -16.
                g.drawImage(GameCanvas.itemImage, this.hudMargin + 2 - (PlayerData.slotItems[PlayerData.selectedSlot] % (GameCanvas.itemImage.getWidth() >> 4) << 4),
                        240 - this.hudMargin - 20 + 2 - (PlayerData.slotItems[PlayerData.selectedSlot] / (GameCanvas.itemImage.getWidth() >> 4) << 4), 20);
                if (PlayerData.slotQuantities[PlayerData.selectedSlot] > 1) {
                    g.setClip(this.hudMargin + 12, 240 - this.hudMargin - 9, 8, 9);
                    // Digits are 8 px cells shifted by quantity << 3; counts are single digits
                    // because stacks stop at 9.
                    g.drawImage(GameCanvas.numberSmallImage, this.hudMargin + 12 - (PlayerData.slotQuantities[PlayerData.selectedSlot] << 3), 240 - this.hudMargin - 9, 20);
                }
            }
        } else {
            g.setClip(8, 8, 17, 10);
            g.drawImage(GameCanvas.hpMpImage, 8, 8, 20);
            Drawing.drawNumber(g, this.world.units[this.world.playerIndex].hp, 27, 8, 4);
            Drawing.drawSlash(g, 59, 8);
            Drawing.drawNumber(g, this.world.units[this.world.playerIndex].maxHp, 67, 8, 4);
            g.setClip(0, 0, 320, 240);
            g.setColor(16776960);
            g.fillRect(8, 19, (this.world.units[this.world.playerIndex].attackPeriod - this.world.units[this.world.playerIndex].cooldown) * 80 / this.world.units[this.world.playerIndex].attackPeriod, 8);
            g.setColor(16777215);
            g.drawRect(8, 19, 80, 8);
        }
    }

    /**
     * Shows the head of the queue and counts its time down here, in the render pass; when it runs
     * out the queue shifts up and the next message gets 15 frames. Any banner is cut off so the
     * two don't overlap.
     */
    public void renderMessage(Graphics g) {
        if (this.bannerFrames != 0) {
            this.bannerFrames = 0;
        }
        this.messageTimer--;
        Drawing.drawMessage(g, this.messageQueue[0], GameCanvas.smallFont);
        if (this.messageTimer == 0) {
            for (int i = 0; i < 5; i++) {
                if (i < 4) {
                    this.messageQueue[i] = this.messageQueue[i + 1];
                } else {
                    this.messageQueue[i] = null;
                }
            }
            if (this.messageQueue[0] != null) {
                this.messageTimer = 15;
            }
        }
    }

    /**
     * colorStep falls from about 32 to 0 as the countdown runs, and the box color is computed from
     * it in three bands: above 16, at 16 and below.
     */
    public void renderTimer(Graphics g) {
        int colorStep = TaskTable.timer / this.clockScale;
        if (colorStep > 16) {
            g.setColor((32 - colorStep << 20) + 1048320);
        } else if (colorStep == 16) {
            g.setColor(16776960);
        } else {
            g.setColor((colorStep << 12) + 16711680);
        }
        g.setClip(0, 0, 320, 240);
        g.fillRect(this.hudMargin, this.hudMargin + 22, 44, 13);
        g.setColor(0);
        g.drawRect(this.hudMargin, this.hudMargin + 22, 44, 13);
        // the timer counts frames of 62 ms; shown as minutes and seconds
        Drawing.drawNumber(g, TaskTable.timer * 62 / 60000, this.hudMargin + 2, this.hudMargin + 24, 2);
        g.setClip(this.hudMargin + 18, this.hudMargin + 24, 8, 9);
        g.drawImage(GameCanvas.numberSmallImage, this.hudMargin + 18 - 96, this.hudMargin + 24, 20);
        // 1935 frames give 119970 ms: 1 minute and 119 % 60 = 59 seconds.
        Drawing.drawNumber(g, TaskTable.timer * 62 / 1000 % 60, this.hudMargin + 26, this.hudMargin + 24, 2);
    }

    /**
     * Starts a number effect in the first of five free effect slots; when all five are busy it is
     * dropped.
     */
    public void addEffect(int value, int x, int y, int style) {
        for (int i = 0; i < 5; i++) {
            if (this.world.effects[i].active == 0) {
                this.world.effects[i].spawn(value, x, y, style);
                break;
            }
        }
    }

    /**
     * Hit flash: source 2 (player hit) and kind 52 use animation 110; sources 1 and 0 pick it by
     * the item in equipment slot 0 of character 1 or 0, with 110 for an empty slot and no flash
     * for other ids.
     */
    public void showHitEffect(int unitIndex, int source) {
        if (source != 2 && this.world.units[unitIndex].kind != 52) {
            if (source == 1) {
                switch (PlayerData.equipment[1][0]) {
                    case -1:
                        this.world.units[unitIndex].setAnimationId((short) 110);
                        break;
                    case 5:
                        this.world.units[unitIndex].setAnimationId((short) 119);
                        break;
                    case 6:
                        this.world.units[unitIndex].setAnimationId((short) 120);
                        break;
                    case 7:
                        this.world.units[unitIndex].setAnimationId((short) 121);
                        break;
                    case 8:
                        this.world.units[unitIndex].setAnimationId((short) 122);
                        break;
                    case 9:
                        this.world.units[unitIndex].setAnimationId((short) 123);
                        break;
                    default:
                        break;
                }
            } else if (source == 0) {
                switch (PlayerData.equipment[0][0]) {
                    case -1:
                        this.world.units[unitIndex].setAnimationId((short) 110);
                        break;
                    case 0:
                        this.world.units[unitIndex].setAnimationId((short) 114);
                        break;
                    case 1:
                        this.world.units[unitIndex].setAnimationId((short) 115);
                        break;
                    case 2:
                        this.world.units[unitIndex].setAnimationId((short) 116);
                        break;
                    case 3:
                        this.world.units[unitIndex].setAnimationId((short) 117);
                        break;
                    case 4:
                        this.world.units[unitIndex].setAnimationId((short) 118);
                        break;
                    default:
                        break;
                }
            }
        } else {
            this.world.units[unitIndex].setAnimationId((short) 110);
        }
    }

    /**
     * Appends a message unless the same string object is already queued, and starts the timer only
     * when it lands at the head, since later entries wait for renderMessage. A full queue drops
     * it.
     */
    public void showMessage(String message) {
        for (int i = 0; i < 5; i++) {
            if (this.messageQueue[i] == message) {
                return;
            }
            if (this.messageQueue[i] == null) {
                this.messageQueue[i] = message;
                if (i == 0) {
                    this.messageTimer = 15;
                }
                return;
            }
        }
    }

    /**
     * Removes a queued message by reference and shifts the rest up; the timer restarts at 15 if
     * the head changed, or stops when the queue is empty.
     */
    public void removeMessage(String message) {
        for (int i = 0; i < 5; i++) {
            if (this.messageQueue[i] == message) {
                for (int j = i; j < 4; j++) {
                    this.messageQueue[j] = this.messageQueue[j + 1];
                }
                this.messageQueue[4] = null;
                if (this.messageQueue[0] == null) {
                    this.messageTimer = 0;
                } else if (i == 0) {
                    this.messageTimer = 15;
                }
            }
        }
    }

    public void playUnitEffect(short effectId, int unitIndex) {
        this.world.units[unitIndex].setAnimationId(effectId);
    }

    public void addIconEffect(short iconId, int x, int y, int style) {
        for (int i = 0; i < 5; i++) {
            if (this.world.effects[i].active == 0) {
                this.world.effects[i].spawnIcon(iconId, x, y, style);
                break;
            }
        }
    }

    /**
     * Spawns a type-61 shot with no facing on the path node whose id is nodeId; the search relies
     * on such a node existing. Used for kind 22's waves.
     */
    public int spawnProjectile(int source, int x, int y, int nodeId) {
        short node;
        for (node = 0; nodeId != this.world.pathNodes[node].id; node++) {
        }
        int newIndex = this.spawnShot(source, 61, x, y, -1);
        this.world.units[newIndex].pathNode = node;
        return newIndex;
    }

    /**
     * Takes the first pool entry (unitCount to unitCount+19) whose action is 0 or less; if the
     * scan reaches the last entry, that one is used even while busy. The shot copies range (its
     * travel distance), level, attack, hit and crit from the shooter, with skill 7's power added
     * for kind 21, and starts walking with no path.
     */
    public int spawnShot(int source, int type, int x, int y, int facing) {
        int slot = this.world.unitCount;
        while (this.world.units[slot].action > 0) {
            slot++;
            if (slot == this.world.unitCount + 20 - 1) {
                break;
            }
        }
        this.world.units[slot].setup(BattleData.unitTemplate(type));
        // Shots from faction 0 become faction 5, all others 6, which compareFactions uses to
        // decide what they hit.
        if (this.world.units[source].faction == 0) {
            this.world.units[slot].faction = 5;
        } else {
            this.world.units[slot].faction = 6;
        }
        this.world.units[slot].x = x;
        this.world.units[slot].y = y;
        this.world.units[slot].facing = (byte) facing;
        this.world.units[slot].range = this.world.units[source].range;
        // Kind-60 shots move 10 px per step, with flightTime 12 from kind 1 and 22 from other
        // shooters; kind 61 also moves 10.
        if (this.world.units[slot].kind == 60) {
            this.world.units[slot].speed = 10;
            if (this.world.units[source].kind == 1) {
                this.world.units[slot].flightTime = 12;
            } else {
                this.world.units[slot].flightTime = 22;
            }
        } else if (this.world.units[slot].kind == 61) {
            this.world.units[slot].speed = 10;
        }
        this.world.units[slot].level = this.world.units[source].level;
        if (this.world.units[source].kind == 21) {
            this.world.units[slot].attack = (short) (this.world.units[source].attack + BattleData.skillPower(7));
        } else {
            this.world.units[slot].attack = this.world.units[source].attack;
        }
        this.world.units[slot].hitRate = this.world.units[source].hitRate;
        this.world.units[slot].critRate = this.world.units[source].critRate;
        this.setUnitAction(slot, (byte) 4);
        this.world.units[slot].pathNode = -1;
        return slot;
    }

    /**
     * Advances animation for every slot-list unit and all active effects; immunity, cooldown and
     * recovery (state) count down only in the field state, so dialogue, hints and interludes
     * freeze them. A recovery count that ends sets the unit standing.
     */
    public void updateUnitTimers() {
        for (int layer = 0; layer < this.world.layerCount; layer++) {
            for (int cell = 0; cell < this.world.layerSizes[layer]; cell++) {
                for (int slot = 0; slot < this.slotCounts[layer][cell]; slot++) {
                    int unitIndex = this.slotUnits[layer][cell][slot];
                    this.world.units[unitIndex].update();
                    if (this.currentState == 41) {
                        if (this.world.units[unitIndex].immuneTimer > 0) {
                            this.world.units[unitIndex].immuneTimer--;
                        }
                        if (this.world.units[unitIndex].cooldown > 0) {
                            this.world.units[unitIndex].cooldown--;
                        }
                        if (this.world.units[unitIndex].state > 0) {
                            this.world.units[unitIndex].state--;
                            if (this.world.units[unitIndex].state == 0) {
                                this.setUnitAction(unitIndex, (byte) 3);
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            if (this.world.effects[i].active != 0) {
                this.world.effects[i].update();
            }
        }
    }

    /**
     * Refills the per-cell unit lists: the player first, then scene units from the visible window
     * that also lie within half a screen on the other axis, then pool entries near the camera.
     * Pool entries farther out are removed (action 0), which frees them for spawnShot. The lists
     * are then sorted by y, which sets drawing and processing order.
     */
    public void buildUnitSlots() {
        for (int layer = 0; layer < this.world.layerCount; layer++) {
            for (int cell = 0; cell < this.world.layerSizes[layer]; cell++) {
                this.slotCounts[layer][cell] = 0;
            }
        }
        if (this.world.playerIndex != -1) {
            this.slotUnits[this.world.units[this.world.playerIndex].layer][this.world.units[this.world.playerIndex].cell][0] = this.world.playerIndex;
            this.slotCounts[this.world.units[this.world.playerIndex].layer][this.world.units[this.world.playerIndex].cell]++;
        }
        if (this.world.mapCols >= this.world.mapRows) {
            for (int i = this.firstVisible; i <= this.lastVisible; i++) {
                if (i != this.world.playerIndex && this.world.units[i].y > this.world.camera.camY - 120 && this.world.units[i].y < this.world.camera.camY + 240 + 120) {
                    this.slotUnits[this.world.units[i].layer][this.world.units[i].cell][this.slotCounts[this.world.units[i].layer][this.world.units[i].cell]] = i;
                    this.slotCounts[this.world.units[i].layer][this.world.units[i].cell]++;
                }
            }
        } else {
            for (int i = this.firstVisible; i <= this.lastVisible; i++) {
                if (i != this.world.playerIndex && this.world.units[i].x > this.world.camera.camX - 160 && this.world.units[i].x < this.world.camera.camX + 320 + 160) {
                    this.slotUnits[this.world.units[i].layer][this.world.units[i].cell][this.slotCounts[this.world.units[i].layer][this.world.units[i].cell]] = i;
                    this.slotCounts[this.world.units[i].layer][this.world.units[i].cell]++;
                }
            }
        }
        for (int i = this.world.unitCount; i < this.world.unitCount + 20; i++) {
            // Pool entries flagged inactive are placed too, even with action 0.
            if (this.world.units[i].action > 0 || this.world.units[i].inactive) {
                if (this.world.units[i].x >= this.world.camera.camX - 160 && this.world.units[i].x <= this.world.camera.camX + 320 + 160
                        && this.world.units[i].y >= this.world.camera.camY - 120 && this.world.units[i].y <= this.world.camera.camY + 240 + 120) {
                    this.slotUnits[this.world.units[i].layer][this.world.units[i].cell][this.slotCounts[this.world.units[i].layer][this.world.units[i].cell]] = i;
                    this.slotCounts[this.world.units[i].layer][this.world.units[i].cell]++;
                } else if (i >= this.world.unitCount && i < this.world.unitCount + 20) {
                    this.setUnitAction(i, (byte) 0);
                }
            }
        }
        this.sortUnitSlots();
    }

    /**
     * Exchange sort of each cell list by ascending y, so units lower on screen are drawn later and
     * appear in front.
     */
    public void sortUnitSlots() {
        for (int layer = 0; layer < this.world.layerCount; layer++) {
            for (int cell = 0; cell < this.world.layerSizes[layer]; cell++) {
                for (int first = 0; first < this.slotCounts[layer][cell] - 1; first++) {
                    for (int second = first + 1; second < this.slotCounts[layer][cell]; second++) {
                        if (this.world.units[this.slotUnits[layer][cell][first]].y > this.world.units[this.slotUnits[layer][cell][second]].y) {
                            int swap = this.slotUnits[layer][cell][first];
                            this.slotUnits[layer][cell][first] = this.slotUnits[layer][cell][second];
                            this.slotUnits[layer][cell][second] = swap;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 1 when the left unit is the one acted on (first argument of resolveUnitContact), -1
     * when the right one is, and 0 when they ignore each other. Faction 0 goes first against 1, 2,
     * 3, 4, 6 and 9; faction 1 against 4 and 5; faction 2 against 4; faction 4 against 5 and 6. A
     * player (0) and an enemy shot (6) give 1, so the shot acts on the player.
     */
    public byte compareFactions(short leftFaction, short rightFaction) {
        if (leftFaction == 0) {
            if (rightFaction == 1 || rightFaction == 2 || rightFaction == 3 || rightFaction == 4 || rightFaction == 6 || rightFaction == 9) {
                return 1;
            }
        } else if (leftFaction == 1) {
            if (rightFaction == 0) {
                return -1;
            }
            if (rightFaction == 4 || rightFaction == 5) {
                return 1;
            }
        } else if (leftFaction == 2) {
            if (rightFaction == 4) {
                return 1;
            }
            if (rightFaction == 0) {
                return -1;
            }
        } else if (leftFaction == 3) {
            if (rightFaction == 0) {
                return -1;
            }
        } else if (leftFaction == 4) {
            if (rightFaction == 0 || rightFaction == 1 || rightFaction == 2) {
                return -1;
            }
            if (rightFaction == 6 || rightFaction == 5) {
                return 1;
            }
        } else if (leftFaction == 5) {
            if (rightFaction == 4 || rightFaction == 1) {
                return -1;
            }
        } else if (leftFaction == 6) {
            if (rightFaction == 4 || rightFaction == 0) {
                return -1;
            }
        } else if (leftFaction == 9 && rightFaction == 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Writes the game into GameCanvas.saveData from offset 3 and passes it to recordStore.save
     * with 1. Layout: 3 scene (56 and up stored as 1), 4 to 60 task states, 61 to 69 counters, 70
     * character, 71 partyReady and 72 canFly stored inverted (0 means true), 73 selected slot, 74
     * to 77 coins big-endian, 78 to 125 sixteen slots of item (2 bytes) and count, 126 to 130
     * quests, then 27 bytes per character at 131 and 158.
     */
    public static void saveGameState() {
        int pos = 3;
        if (sceneId < 56) {
            GameCanvas.saveData[pos++] = sceneId;
        } else {
            GameCanvas.saveData[pos++] = 1;
        }
        for (int i = 0; i < 57; i++) {
            GameCanvas.saveData[pos++] = TaskTable.tasks[i].state;
        }
        for (int i = 0; i < 9; i++) {
            GameCanvas.saveData[pos++] = TaskTable.counters[i];
        }
        GameCanvas.saveData[pos++] = PlayerData.currentPlayer;
        if (PlayerData.partyReady) {
            GameCanvas.saveData[pos++] = 0;
        } else {
            GameCanvas.saveData[pos++] = 1;
        }
        if (PlayerData.canFly) {
            GameCanvas.saveData[pos++] = 0;
        } else {
            GameCanvas.saveData[pos++] = 1;
        }
        GameCanvas.saveData[pos++] = PlayerData.selectedSlot;
        GameCanvas.saveData[pos++] = (byte) (PlayerData.coins >>> 24 & 0xff);
        GameCanvas.saveData[pos++] = (byte) (PlayerData.coins >>> 16 & 0xff);
        GameCanvas.saveData[pos++] = (byte) (PlayerData.coins >>> 8 & 0xff);
        GameCanvas.saveData[pos++] = (byte) (PlayerData.coins & 0xff);
        for (int i = 0; i < 16; i++) {
            GameCanvas.saveData[pos++] = (byte) (PlayerData.slotItems[i] >>> 8 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (PlayerData.slotItems[i] & 0xff);
            GameCanvas.saveData[pos++] = PlayerData.slotQuantities[i];
        }
        for (int i = 0; i < 5; i++) {
            GameCanvas.saveData[pos++] = (byte) PlayerData.quests[i];
        }
        for (int player = 0; player < 2; player++) {
            GameCanvas.saveData[pos++] = PlayerData.levels[player];
            GameCanvas.saveData[pos++] = (byte) (PlayerData.expRemaining[player] >>> 24 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (PlayerData.expRemaining[player] >>> 16 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (PlayerData.expRemaining[player] >>> 8 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (PlayerData.expRemaining[player] & 0xff);
            // The current character's health is refreshed from the hero unit before writing;
            // inside the loop it simply runs twice with the same result.
            PlayerData.health[PlayerData.currentPlayer] = PlayerData.hero.hp;
            GameCanvas.saveData[pos++] = (byte) (PlayerData.health[player] >>> 24 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (PlayerData.health[player] >>> 16 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (PlayerData.health[player] >>> 8 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (PlayerData.health[player] & 0xff);
            GameCanvas.saveData[pos++] = (byte) (PlayerData.mana[player] >>> 24 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (PlayerData.mana[player] >>> 16 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (PlayerData.mana[player] >>> 8 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (PlayerData.mana[player] & 0xff);
            GameCanvas.saveData[pos++] = PlayerData.strength[player];
            GameCanvas.saveData[pos++] = PlayerData.vitality[player];
            GameCanvas.saveData[pos++] = PlayerData.agility[player];
            GameCanvas.saveData[pos++] = PlayerData.intelligence[player];
            for (int slot = 0; slot < 5; slot++) {
                GameCanvas.saveData[pos++] = (byte) (PlayerData.equipment[player][slot] >>> 8 & 0xff);
                GameCanvas.saveData[pos++] = (byte) (PlayerData.equipment[player][slot] & 0xff);
            }
        }
        GameCanvas.recordStore.save(1, GameCanvas.saveData);
    }

    /**
     * Reads the part of the save from offset 70 on, in the same order saveGameState writes it.
     */
    public static void loadGameState() {
        int pos = 70;
        PlayerData.currentPlayer = GameCanvas.saveData[pos++];
        if (GameCanvas.saveData[pos++] == 0) {
            PlayerData.partyReady = true;
        } else {
            PlayerData.partyReady = false;
        }
        if (GameCanvas.saveData[pos++] == 0) {
            PlayerData.canFly = true;
        } else {
            PlayerData.canFly = false;
        }
        PlayerData.selectedSlot = GameCanvas.saveData[pos++];
        // (b + 256) & 0xff turns a signed byte into 0..255, so -1 becomes 255; bytes 0, 0, 1, 44
        // give 300 coins.
        PlayerData.coins = ((GameCanvas.saveData[pos++] + 256 & 0xff) << 24) + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 16)
                + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff);
        for (int i = 0; i < 16; i++) {
            PlayerData.slotItems[i] = (short) (((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff));
            PlayerData.slotQuantities[i] = GameCanvas.saveData[pos++];
        }
        PlayerData.questCount = 0;
        for (int i = 0; i < 5; i++) {
            // An entry above -1 is an active quest, and questCount counts them.
            PlayerData.quests[i] = GameCanvas.saveData[pos++];
            if (PlayerData.quests[i] > -1) {
                PlayerData.questCount++;
            }
        }
        for (int player = 0; player < 2; player++) {
            PlayerData.levels[player] = GameCanvas.saveData[pos++];
            // The skill selection is not saved: it restarts at the first slot from level 5 and is
            // -1 below.
            if (PlayerData.levels[player] >= 5) {
                PlayerData.skillSlot[player] = 0;
            } else {
                PlayerData.skillSlot[player] = -1;
            }
            PlayerData.expRemaining[player] = ((GameCanvas.saveData[pos++] + 256 & 0xff) << 24) + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 16)
                    + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff);
            PlayerData.health[player] = ((GameCanvas.saveData[pos++] + 256 & 0xff) << 24) + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 16)
                    + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff);
            PlayerData.mana[player] = ((GameCanvas.saveData[pos++] + 256 & 0xff) << 24) + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 16)
                    + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff);
            PlayerData.strength[player] = GameCanvas.saveData[pos++];
            PlayerData.vitality[player] = GameCanvas.saveData[pos++];
            PlayerData.agility[player] = GameCanvas.saveData[pos++];
            PlayerData.intelligence[player] = GameCanvas.saveData[pos++];
            for (int slot = 0; slot < 5; slot++) {
                PlayerData.equipment[player][slot] = (short) (((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff));
            }
        }
    }
}
