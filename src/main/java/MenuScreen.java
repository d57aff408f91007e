/*
 * A single menu screen covering several targets, driven by two calls from the canvas each frame:
 * handleKey stores the last key, updateInput consumes it, and render draws the result. Input goes
 * to one layer at a time: the Yes/No prompt if open, otherwise the action list, otherwise the
 * screen under it. Confirmed actions act on the bag slot, equipment part or quest row under the
 * cursor. They read and write the shared static state of PlayerData, BattleData, TaskTable and
 * GameCanvas, so bag, gear and coin changes take effect at once. render paints the base view
 * first, then the action list, prompt, help ticker, message and soft key icons on top.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu screen (GameCanvas state -8). Targets, in GameStrings.helpTexts order: 0 status,
 * 1 items, 2 skills, 3 equipment, 4 buy, 5 sell, 6 quest log, 7 quest offer of pendingIndex.
 * Keys come in through handleKey and act in updateInput, which GameCanvas calls only while
 * stateTimer is 0. Leaving: stateTimer > 0 goes back to the in-game menu (-6), nextState -7 goes
 * back to play (targets 4, 5 and 7 are opened from play).
 */
public class MenuScreen {
    /**
     * Colour of body text; drawPrompt also uses it to fill the selected Yes/No box.
     */
    private static final int TEXT = 11563072;
    /**
     * Fill colour behind the selected row of any list, and behind the quest offer button.
     */
    private static final int HIGHLIGHT = 13211134;
    /**
     * Outline colour passed with TEXT to Drawing.drawShadowText for titles, buttons and the chosen
     * prompt answer.
     */
    private static final int EDGE = 0xf8b850;

    GameCanvas canvas;
    /**
     * TaskTable.tasks index shown by target 7. offerKey and drawOffer index with it unchecked, so
     * it must be set before show(7).
     */
    public int pendingIndex;
    private int target;
    /**
     * Party member whose skills, equipment and quests the screen works on; equip and item use go
     * by PlayerData.currentPlayer instead.
     */
    private int hero;
    /**
     * Means something different per target: bag slot 0..15 (1, 5), skill row (2), equipment part
     * (3), shop row (4), quest row (6) or reward index (7).
     */
    private int cursor;
    /**
     * Only one key is kept per frame: a second handleKey before updateInput overwrites the first.
     */
    private int key;
    /** Rows of the open action list (menuActions indices), or null when none is open. */
    private int[] actions;
    /**
     * Selected row of actions; reset to 0 each time a list opens.
     */
    private int actionRow;
    /** The open Yes/No prompt: its hintTexts index, or -1 when none is open. */
    private int prompt;
    /**
     * Starts false in ask, so each prompt opens with No selected.
     */
    private boolean promptYes;
    private String message;
    /**
     * Frames left before message clears; say sets it to 15.
     */
    private int messageTimer;
    /**
     * Grows by 3 each frame and sets the help line's scroll offset in drawTicker.
     */
    private int ticker;
    /**
     * Last string handed to GameCanvas.textPanel, compared by reference in drawPanelText.
     */
    private String panelText;

    public MenuScreen(GameCanvas canvas) {
        this.canvas = canvas;
        this.pendingIndex = -1;
    }

    /** Entry hook of state -8. Coming back from pause keeps the screen as it was. */
    public void show(int target) {
        if (GameCanvas.currentState == -11) {
            return;
        }
        this.target = target;
        // canvas.subIndex, when set, picks the party member; otherwise the active player is shown.
        this.hero = this.canvas.subIndex > -1 ? this.canvas.subIndex : PlayerData.currentPlayer;
        this.cursor = 0;
        // On the skills screen the cursor starts on the skill already chosen, when there is one.
        if (target == 2 && PlayerData.skillSlot[this.hero] > -1) {
            this.cursor = PlayerData.skillSlot[this.hero];
        }
        this.key = -1;
        this.ticker = 0;
        this.panelText = null;
        // Zeroed so updateInput runs for this screen; close sets it back to 1 to leave.
        GameCanvas.stateTimer = 0;
        refresh();
    }

    /** Closes the action list, the prompt and the message. */
    public void refresh() {
        this.actions = null;
        this.prompt = -1;
        this.message = null;
        this.messageTimer = 0;
    }

    public void handleKey(int key) {
        this.key = key;
    }

    /** One frame: the key pressed this frame acts, then the message and the help ticker move. */
    public void updateInput() {
        // The key is taken and cleared first, so it acts for exactly one frame.
        int k = this.key;
        this.key = -1;
        if (k > -1) {
            // Open prompt takes keys before an open action list, and both before the screen, so
            // only the top layer reacts.
            if (this.prompt > -1) {
                promptKey(k);
            } else if (this.actions != null) {
                actionKey(k);
            } else {
                screenKey(k);
            }
        }
        // Pre-decrement: a message from say is shown for 15 frames, then cleared; a new say
        // restarts the count.
        if (this.messageTimer > 0 && --this.messageTimer == 0) {
            this.message = null;
        }
        this.ticker += 3;
    }

    /** Buy, sell and the quest offer are opened from play; the rest from the in-game menu. */
    private boolean fromPlay() {
        return this.target == 4 || this.target == 5 || this.target == 7;
    }

    private void close() {
        // Targets reached from play return there through nextState; the others raise stateTimer to
        // go back to the in-game menu.
        if (fromPlay()) {
            GameCanvas.nextState = -7;
        } else {
            GameCanvas.stateTimer = 1;
        }
    }

    private void say(String s) {
        this.message = s;
        this.messageTimer = 15;
    }

    // ---- keys ----

    private void screenKey(int k) {
        // in the shop the left soft key cancels too, as its help line says
        if (k == 11 || k == 10 && (this.target == 4 || this.target == 5)) {
            // && binds tighter than ||: key 11 leaves from every target except 1 and 5, which
            // handle it in their own case; key 10 also leaves, but only in the shop targets 4 and
            // 5.
            close();
            return;
        }
        // Bag targets get 0 rows here; they use their own 16-cell wrap below.
        int rows = rowCount();
        switch (this.target) {
            case 1:
            case 5:
                // The bag is a 4 x 4 grid.
                if (k == 2) {
                    // Up and down move a whole row of 4 and wrap in the same column, e.g. slot 2
                    // up gives (2+12)%16 = 14.
                    this.cursor = (this.cursor + 12) % 16;
                } else if (k == 8) {
                    this.cursor = (this.cursor + 4) % 16;
                } else if (k == 4) {
                    // Left and right run through the slots in order, so slot 4 left gives 3, the
                    // end of the row above, and slot 0 left gives 15.
                    this.cursor = (this.cursor + 15) % 16;
                } else if (k == 6) {
                    this.cursor = (this.cursor + 1) % 16;
                } else if ((k == 5 || k == 10) && PlayerData.slotItems[this.cursor] != -1) {
                    // When selling, fire sells one unit straight away; otherwise the list offers
                    // doAction codes 1 (use), 0 (equip), 10 (set shortcut) and 2 (discard).
                    if (this.target == 5) {
                        sell(this.cursor);
                    } else {
                        openActions(new int[] {1, 0, 10, 2});
                    }
                }
                break;
            case 7:
                offerKey(k);
                break;
            default:
                // rows > 0 keeps the modulo from dividing by zero on an empty shop or quest log;
                // e.g. 3 rows, cursor 0, up gives (0+2)%3 = 2.
                if (rows > 0 && k == 2) {
                    this.cursor = (this.cursor + rows - 1) % rows;
                } else if (rows > 0 && k == 8) {
                    this.cursor = (this.cursor + 1) % rows;
                } else if (k == 5 || k == 10) {
                    if (this.target == 2) {
                        // Fire works on every skill row; chooseSkill rejects rows not yet learned.
                        chooseSkill();
                    } else if (this.target == 3 && PlayerData.equipment[this.hero][this.cursor] != -1) {
                        // Empty parts open no list. Code 3 has no case in doAction, so that row
                        // only closes the list.
                        openActions(new int[] {6, 3});
                    } else if (this.target == 4 && rows > 0) {
                        // Buying needs no list: one fire press spends the coins.
                        buy(BattleData.shopItems[this.cursor]);
                    } else if (this.target == 6 && rows > 0) {
                        // Code 9 leads to the abandon prompt; code 3 just closes the list.
                        openActions(new int[] {9, 3});
                    }
                }
                break;
        }
    }

    private int rowCount() {
        switch (this.target) {
            case 2:
                // Skills always have 3 rows; locked ones stay selectable.
                return 3;
            case 3:
                return 5;
            case 4:
                return BattleData.shopItems.length;
            case 6:
                return PlayerData.questCount;
            default:
                return 0;
        }
    }

    private void openActions(int[] rows) {
        this.actions = rows;
        // Each new list opens on its first row.
        this.actionRow = 0;
    }

    private void actionKey(int k) {
        if (k == 2) {
            this.actionRow = (this.actionRow + this.actions.length - 1) % this.actions.length;
        } else if (k == 8) {
            this.actionRow = (this.actionRow + 1) % this.actions.length;
        } else if (k == 11) {
            this.actions = null;
        } else if (k == 5 || k == 10) {
            int action = this.actions[this.actionRow];
            // List closed before doAction runs, so a prompt opened by ask becomes the only layer
            // taking keys.
            this.actions = null;
            doAction(action);
        }
    }

    private void doAction(int action) {
        // Read from the bag even when the cursor is an equipment part or quest row; only cases 1,
        // 10 and 2 use it.
        int item = PlayerData.slotItems[this.cursor];
        switch (action) {
            case 0:
                equip(this.cursor);
                break;
            case 1:
                if (usable(item)) {
                    // Items are used by the active player even when another member is shown.
                    BattleData.useItem(PlayerData.currentPlayer, item);
                    takeOne(this.cursor);
                } else {
                    say(GameStrings.messageTexts[14]);
                }
                break;
            case 10:
                if (usable(item)) {
                    // Marks the slot as the shortcut item; drawBag outlines it and clearSlot
                    // resets it.
                    PlayerData.selectedSlot = (byte) this.cursor;
                } else {
                    say(GameStrings.messageTexts[14]);
                }
                break;
            case 2:
                if (BattleData.isMissionItem(item)) {
                    say(GameStrings.messageTexts[14]);
                } else {
                    // Discard only asks here (hintTexts 17); the slot is emptied in promptKey
                    // after Yes.
                    ask(17);
                }
                break;
            case 6:
                // Here the cursor is the equipment part, 0..4.
                unequip(this.cursor);
                break;
            case 9:
                ask(16);
                break;
            default:
                break;
        }
    }

    private void ask(int hint) {
        // The prompt's hintTexts index doubles as the action to run on Yes.
        this.prompt = hint;
        this.promptYes = false;
    }

    private void promptKey(int k) {
        if (k == 4 || k == 6) {
            // Left and right both toggle, since there are only two answers.
            this.promptYes = !this.promptYes;
        } else if (k == 11) {
            this.prompt = -1;
        } else if (k == 5 || k == 10) {
            if (this.promptYes) {
                // Prompt 17 empties the whole bag stack; every other prompt (16 from the quest
                // log) abandons the quest under the cursor.
                if (this.prompt == 17) {
                    clearSlot(this.cursor);
                } else {
                    this.canvas.game.abandonQuest(PlayerData.quests[this.cursor]);
                    say(GameStrings.messageTexts[18]);
                    // Keeps the cursor on a row if the log is now shorter, e.g. 3 quests, cursor
                    // 2, abandon: count 2, cursor 1.
                    if (this.cursor >= PlayerData.questCount && this.cursor > 0) {
                        this.cursor--;
                    }
                }
            }
            // Fire closes the prompt whether the answer was Yes or No.
            this.prompt = -1;
        }
    }

    private void offerKey(int k) {
        Task task = TaskTable.tasks[this.pendingIndex];
        if (k == 4 || k == 6) {
            // The cursor picks a reward only for a completed (state 3) kind 2 task. Left adds
            // length - 1, so with 3 rewards cursor 0 goes to 2.
            if (task.state == 3 && task.kind == 2) {
                this.cursor = (this.cursor + (k == 4 ? task.rewardItems.length - 1 : 1)) % task.rewardItems.length;
            }
        } else if (k == 5 || k == 10) {
            // State 1 accepts; state 3 completes, passing the chosen reward for kind 2 and -1
            // otherwise.
            if (task.state == 1) {
                this.canvas.game.acceptQuest(this.pendingIndex);
            } else if (task.state == 3) {
                this.canvas.game.completeQuest(this.pendingIndex, task.kind == 2 ? this.cursor : -1);
            }
            // Fire closes the offer in every state, even when nothing was accepted or completed.
            close();
        }
    }

    // ---- rules of the screens ----

    private static boolean usable(int item) {
        // Items 46..55 are usable; drawItemInfo maps them to statusLabels 0..9.
        return item >= 46 && item <= 55;
    }

    /** One of the item fits in the bag: a free slot or a stack of it below 9. */
    private static boolean hasRoom(int item) {
        // Checks all 16 slots; a stack holds at most 9.
        for (int i = 0; i < 16; i++) {
            if (PlayerData.slotItems[i] == -1 || PlayerData.slotItems[i] == item && PlayerData.slotQuantities[i] < 9) {
                return true;
            }
        }
        return false;
    }

    private static void takeOne(int slot) {
        PlayerData.slotQuantities[slot]--;
        // Removes the item once its stack reaches 0.
        if (PlayerData.slotQuantities[slot] <= 0) {
            clearSlot(slot);
        }
    }

    private static void clearSlot(int slot) {
        PlayerData.slotItems[slot] = -1;
        PlayerData.slotQuantities[slot] = 0;
        // Also drops the shortcut if it pointed at this slot.
        if (PlayerData.selectedSlot == slot) {
            PlayerData.selectedSlot = -1;
        }
    }

    /** Equips the bag item on the hero who may wear it (the active one first). */
    private void equip(int slot) {
        short item = PlayerData.slotItems[slot];
        int part = BattleData.equipSlot(item);
        int p = PlayerData.currentPlayer;
        // The other member is tried only when the party is ready and the active one cannot wear
        // the item; 1 - p swaps 0 and 1.
        if (part > -1 && !BattleData.canEquip(p, item) && PlayerData.partyReady) {
            p = 1 - p;
        }
        if (part < 0 || !BattleData.canEquip(p, item)) {
            say(GameStrings.messageTexts[10]);
            return;
        }
        // Piece currently worn on that part, or -1.
        short old = PlayerData.equipment[p][part];
        // From a stack, one unit is taken and the old piece goes to the bag, so room is checked
        // first. A single item instead swaps places with the old piece in its slot, or frees the
        // slot when nothing was worn.
        if (PlayerData.slotQuantities[slot] > 1) {
            if (old != -1 && !hasRoom(old)) {
                say(GameStrings.messageTexts[0]);
                return;
            }
            PlayerData.slotQuantities[slot]--;
            if (old != -1) {
                PlayerData.addItem(old);
            }
        } else if (old != -1) {
            PlayerData.slotItems[slot] = old;
        } else {
            clearSlot(slot);
        }
        PlayerData.equipment[p][part] = item;
        // Stats are recomputed only for the member who changed gear.
        PlayerData.applyStats(p);
        say(GameStrings.messageTexts[11]);
    }

    private void unequip(int part) {
        short item = PlayerData.equipment[this.hero][part];
        // Bag room is checked before removal, so a full bag leaves the piece worn and shows
        // messageTexts[0].
        if (!hasRoom(item)) {
            say(GameStrings.messageTexts[0]);
            return;
        }
        PlayerData.addItem(item);
        PlayerData.equipment[this.hero][part] = -1;
        PlayerData.applyStats(this.hero);
    }

    private void chooseSkill() {
        // Rows at or past skillCount are not learned yet.
        if (this.cursor >= skillCount(this.hero)) {
            say(GameStrings.messageTexts[14]);
            return;
        }
        PlayerData.skillSlot[this.hero] = (byte) this.cursor;
        if (this.hero == PlayerData.currentPlayer) {
            // The active member's attack type changes at once; another member's choice is only
            // stored.
            PlayerData.hero.attackType = PlayerData.skillSlot[this.hero];
        }
    }

    /** One skill per ten levels from level 5, at most 3 (as the HUD counts them). */
    private static int skillCount(int p) {
        // E.g. level 4 gives 0, 5 gives (10)/10 = 1, 15 gives 2, 25 gives 3, and 40 gives 4,
        // capped to 3.
        return PlayerData.levels[p] < 5 ? 0 : Math.min(3, (PlayerData.levels[p] + 5) / 10);
    }

    private void buy(short item) {
        // Price is checked before room; coins drop only when both tests pass.
        if (PlayerData.coins < BattleData.itemPrice(item)) {
            say(GameStrings.messageTexts[2]);
        } else if (!hasRoom(item)) {
            say(GameStrings.messageTexts[0]);
        } else {
            PlayerData.coins -= BattleData.itemPrice(item);
            PlayerData.addItem(item);
        }
    }

    private void sell(int slot) {
        short item = PlayerData.slotItems[slot];
        // Mission items are refused with messageTexts[25] and stay in the bag.
        if (BattleData.isMissionItem(item)) {
            say(GameStrings.messageTexts[25]);
            return;
        }
        PlayerData.coins += BattleData.sellPrice(item);
        takeOne(slot);
    }

    // ---- drawing ----

    public void render(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        // Screens opened from play use the second background; the rest use the first.
        if (fromPlay()) {
            g.drawImage(GameCanvas.menuBackImage2, 0, 0, 20);
        } else {
            g.drawImage(GameCanvas.menuBackImage1, 0, 0, 20);
        }
        g.setFont(GameCanvas.mediumFont);
        switch (this.target) {
            case 0:
                drawStatus(g, 0, 8);
                // Second member's status is drawn in the right half only once the party is ready.
                if (PlayerData.partyReady) {
                    drawStatus(g, 1, 164);
                }
                break;
            case 1:
            case 5:
                drawBag(g);
                break;
            case 2:
                drawSkills(g);
                break;
            case 3:
                drawEquipment(g);
                break;
            case 4:
                drawShop(g);
                break;
            case 6:
                drawQuestLog(g);
                break;
            case 7:
                drawOffer(g);
                break;
            default:
                break;
        }
        // Overlays go after the base view: list, prompt over it, ticker, then message on top.
        if (this.actions != null) {
            drawActions(g);
        }
        if (this.prompt > -1) {
            drawPrompt(g);
        }
        drawTicker(g);
        if (this.message != null) {
            g.setClip(0, 0, 320, 240);
            Drawing.drawMessage(g, this.message, GameCanvas.smallFont);
        }
        g.setClip(2, 226, 16, 12);
        // Two 16-pixel frames side by side; (frameCount >> 1) % 2 switches frame every 2 frames,
        // e.g. frameCount 2 shifts the image 16 left.
        g.drawImage(GameCanvas.okIcon, 2 - (GameCanvas.frameCount >> 1) % 2 * 16, 226, 20);
        g.setClip(302, 226, 16, 12);
        g.drawImage(GameCanvas.backIcon, 302 - (GameCanvas.frameCount >> 1) % 2 * 16, 226, 20);
    }

    private void drawTicker(Graphics g) {
        // Help line chosen by target, in the order the class comment lists.
        String help = GameStrings.helpTexts[this.target];
        int width = GameCanvas.mediumFont.stringWidth(help);
        if (width == 0) {
            return;
        }
        g.setClip(20, 224, 280, 16);
        g.setFont(GameCanvas.mediumFont);
        g.setColor(0xffffff);
        // Text starts at x 300, the right edge of the 20..300 clip, and moves 3 px left per frame.
        // The cycle is width + 280, e.g. width 100 returns to 300 at ticker 380.
        g.drawString(help, 300 - this.ticker % (width + 280), 226, 20);
    }

    private static void row(Graphics g, int x, int y, int w, int h) {
        // Helpers reset the clip because cell and icon drawing leave it narrowed.
        g.setClip(0, 0, 320, 240);
        g.setColor(HIGHLIGHT);
        g.fillRect(x, y, w, h);
    }

    private static void text(Graphics g, String s, int x, int y) {
        g.setClip(0, 0, 320, 240);
        g.setColor(TEXT);
        g.drawString(s, x, y, 20);
    }

    /** A 20x20 bag cell: frame, icon and (above 1) the count digit, as the HUD shortcut draws it. */
    private static void drawCell(Graphics g, int item, int count, int x, int y) {
        g.setClip(x, y, 20, 20);
        g.drawImage(GameCanvas.itemBackImage, x, y, 20);
        if (item > -1) {
            Drawing.drawItem(g, item, x + 2, y + 2);
            if (count > 1) {
                g.setClip(x + 12, y + 11, 8, 9);
                // Digit strip is 8 px per cell and shifted by count << 3, so cell index count
                // shows; e.g. 3 moves it 24 left.
                g.drawImage(GameCanvas.numberSmallImage, x + 12 - (count << 3), y + 11, 20);
            }
        }
    }

    /** A full-height frame at x, w wide, with the title centred at its top in the small font. */
    private static void drawTitledFrame(Graphics g, int x, int w, String title, int titleY) {
        Drawing.drawFrame(g, GameCanvas.frameImage, x, 16, w, 204);
        g.setClip(0, 0, 320, 240);
        g.setFont(GameCanvas.smallFont);
        // Anchor 17 is HCENTER|TOP in MIDP, centring the title on the frame.
        Drawing.drawShadowText(g, title, x + (w >> 1), titleY, 17, TEXT, EDGE);
        g.setFont(GameCanvas.mediumFont);
    }

    private static void drawGold(Graphics g, int x, int y) {
        text(g, GameStrings.hintTexts[20], x, y);
        Drawing.drawNumber(g, PlayerData.coins, x + 40, y + 2, 7);
    }

    /** Name and description of an item: effect, gear slot with what is worn there, or mission item. */
    private void drawItemInfo(Graphics g, int item, int x, int y) {
        text(g, GameStrings.itemNames[item], x, y);
        if (usable(item)) {
            // Second line: usable items show their effect; mission items show statusLabels[13].
            text(g, GameStrings.statusLabels[item - 46], x, y + 16);
        } else if (BattleData.isMissionItem(item)) {
            text(g, GameStrings.statusLabels[13], x, y + 16);
        } else if (BattleData.equipSlot(item) > -1) {
            int part = BattleData.equipSlot(item);
            text(g, GameStrings.equipSlotNames[part], x, y + 16);
            // For gear, each member able to wear it gets a pair of lines, 32 px apart: name, then
            // what they wear on that part.
            for (int p = 0; p < 2; p++) {
                if (BattleData.canEquip(p, item)) {
                    text(g, GameStrings.characterNames[p], x, y + 32 + 32 * p);
                    text(g, GameStrings.statusLabels[10] + equippedName(p, part), x, y + 48 + 32 * p);
                }
            }
        }
    }

    private static String equippedName(int p, int part) {
        // itemNames[65] stands for an empty part.
        return PlayerData.equipment[p][part] == -1 ? GameStrings.itemNames[65] : GameStrings.itemNames[PlayerData.equipment[p][part]];
    }

    private void drawStatus(Graphics g, int p, int x) {
        drawTitledFrame(g, x, 148, GameStrings.characterNames[p], 24);
        g.setClip(x + 90, 48, 17, 9);
        // 17x9 window cut from the hpMpImage sheet at offset (175, 11), placed just before the
        // level number.
        g.drawImage(GameCanvas.hpMpImage, x + 90 - 175, 48 - 11, 20);
        Drawing.drawNumber(g, PlayerData.levels[p], x + 108, 48, 2);
        // Values follow statNames 0..3; statNames 4 and 5 are health and mana below.
        int[] stats = {PlayerData.strength[p], PlayerData.vitality[p], PlayerData.intelligence[p], PlayerData.agility[p]};
        for (int i = 0; i < 4; i++) {
            text(g, GameStrings.statNames[i], x + 12, 44 + 14 * i);
            Drawing.drawNumber(g, stats[i], x + 50, 46 + 14 * i, 3);
        }
        text(g, GameStrings.statNames[4], x + 12, 104);
        // Current health and mana are clamped at 0 for display only.
        Drawing.drawNumber(g, Math.max(0, PlayerData.health[p]), x + 50, 106, 4);
        Drawing.drawSlash(g, x + 82, 106);
        Drawing.drawNumber(g, PlayerData.maxHealth[p], x + 90, 106, 4);
        text(g, GameStrings.statNames[5], x + 12, 118);
        Drawing.drawNumber(g, Math.max(0, PlayerData.mana[p]), x + 50, 120, 4);
        Drawing.drawSlash(g, x + 82, 120);
        Drawing.drawNumber(g, PlayerData.maxMana[p], x + 90, 120, 4);
        drawCombat(g, p, x + 12, 140);
    }

    private static void drawCombat(Graphics g, int p, int x, int y) {
        int[] values = {PlayerData.attack[p], PlayerData.defense[p], PlayerData.hitRate[p], PlayerData.critRate[p]};
        for (int i = 0; i < 4; i++) {
            text(g, GameStrings.combatStatNames[i], x, y + 16 * i);
            Drawing.drawNumber(g, values[i], x + 70, y + 2 + 16 * i, 4);
        }
    }

    private void drawBag(Graphics g) {
        Drawing.drawFrame(g, GameCanvas.frameImage, 8, 16, 120, 120);
        for (int i = 0; i < 16; i++) {
            // i & 3 is the column, i >> 2 the row, on a 24 px pitch; e.g. slot 6 sits at (68, 52).
            drawCell(g, PlayerData.slotItems[i], PlayerData.slotQuantities[i], 20 + (i & 3) * 24, 28 + (i >> 2) * 24);
        }
        g.setClip(20 + (this.cursor & 3) * 24, 28 + (this.cursor >> 2) * 24, 20, 20);
        g.drawImage(GameCanvas.itemSelectImage, 20 + (this.cursor & 3) * 24, 28 + (this.cursor >> 2) * 24, 20);
        // Shortcut slot gets an extra cursor frame on top of the selection image.
        if (PlayerData.selectedSlot > -1) {
            g.setClip(0, 0, 320, 240);
            Drawing.drawCursor(g, 20 + (PlayerData.selectedSlot & 3) * 24, 28 + (PlayerData.selectedSlot >> 2) * 24, 20, 20);
        }
        Drawing.drawFrame(g, GameCanvas.frameImage, 136, 16, 176, 204);
        int item = PlayerData.slotItems[this.cursor];
        if (item > -1) {
            drawItemInfo(g, item, 148, 28);
            // Sell price shown only for items that can be sold.
            if (this.target == 5 && !BattleData.isMissionItem(item)) {
                text(g, GameStrings.menuActions[5], 148, 164);
                Drawing.drawNumber(g, BattleData.sellPrice(item), 188, 166, 6);
            }
        } else {
            // itemNames[64] names an empty slot.
            text(g, GameStrings.itemNames[64], 148, 28);
        }
        if (this.target == 5) {
            drawGold(g, 148, 188);
        }
    }

    private void drawSkills(Graphics g) {
        drawTitledFrame(g, 8, 304, GameStrings.characterNames[this.hero], 24);
        int count = skillCount(this.hero);
        for (int i = 0; i < 3; i++) {
            int y = 52 + 52 * i;
            if (i == this.cursor) {
                row(g, 20, y - 4, 280, 40);
            }
            if (i < count) {
                g.setClip(24, y, 20, 20);
                // Icon crop moves 60 px per member and 20 px per skill in the sheet, starting 17
                // px in.
                g.drawImage(GameCanvas.hpMpImage, 24 - 17 - 60 * this.hero - 20 * i, y, 20);
                // Marks the skill currently chosen.
                if (i == PlayerData.skillSlot[this.hero]) {
                    g.setClip(0, 0, 320, 240);
                    Drawing.drawCursor(g, 24, y, 20, 20);
                }
                int id = PlayerData.skillIds[this.hero][i];
                text(g, GameStrings.skillNames[id], 52, y);
                text(g, GameStrings.skillDescriptions[id], 52, y + 18);
            } else {
                // Locked rows show skillNames[6].
                text(g, GameStrings.skillNames[6], 52, y);
            }
        }
    }

    private void drawEquipment(Graphics g) {
        drawTitledFrame(g, 8, 184, GameStrings.characterNames[this.hero], 24);
        for (int part = 0; part < 5; part++) {
            int y = 50 + 32 * part;
            if (part == this.cursor) {
                row(g, 16, y - 8, 168, 32);
            }
            // Count 1 keeps drawCell from adding a digit.
            drawCell(g, PlayerData.equipment[this.hero][part], 1, 20, y - 4);
            text(g, GameStrings.equipSlotNames[part], 48, y - 6);
            text(g, equippedName(this.hero, part), 48, y + 8);
        }
        Drawing.drawFrame(g, GameCanvas.frameImage, 196, 16, 116, 204);
        drawCombat(g, this.hero, 206, 40);
        text(g, GameStrings.statNames[4], 206, 120);
        Drawing.drawNumber(g, PlayerData.maxHealth[this.hero], 246, 122, 4);
        text(g, GameStrings.statNames[5], 206, 136);
        Drawing.drawNumber(g, PlayerData.maxMana[this.hero], 246, 138, 4);
    }

    private void drawShop(Graphics g) {
        drawTitledFrame(g, 8, 160, GameStrings.menuActions[4], 22);
        // The list scrolls by whole rows so the cursor row stays inside the 7 visible ones.
        int first = Math.max(0, this.cursor - 6);
        for (int i = first; i < BattleData.shopItems.length && i < first + 7; i++) {
            int y = 44 + 24 * (i - first);
            if (i == this.cursor) {
                row(g, 16, y, 144, 16);
            }
            Drawing.drawItem(g, BattleData.shopItems[i], 20, y);
            text(g, GameStrings.itemNames[BattleData.shopItems[i]], 40, y + 2);
        }
        Drawing.drawFrame(g, GameCanvas.frameImage, 172, 16, 140, 204);
        // Without this guard an empty shop would index shopItems[0].
        if (BattleData.shopItems.length > 0) {
            short item = BattleData.shopItems[this.cursor];
            drawItemInfo(g, item, 182, 28);
            text(g, GameStrings.menuActions[4], 182, 164);
            Drawing.drawNumber(g, BattleData.itemPrice(item), 222, 166, 6);
        }
        drawGold(g, 182, 188);
    }

    private void drawQuestLog(Graphics g) {
        Drawing.drawFrame(g, GameCanvas.frameImage, 8, 16, 304, 204);
        g.setClip(0, 0, 320, 240);
        for (int i = 0; i < PlayerData.questCount; i++) {
            int q = PlayerData.quests[i];
            // Quest rows are 20 px apart from y 28 with no scrolling.
            int y = 28 + 20 * i;
            if (i == this.cursor) {
                row(g, 16, y, 288, 16);
            }
            String title = GameStrings.questTitles[q];
            // Completed quests get the completed label in brackets after their title.
            if (TaskTable.tasks[q].state == 3) {
                title = title + "(" + GameStrings.completedLabel + ")";
            }
            text(g, title, 24, y + 2);
        }
        if (PlayerData.questCount > 0) {
            drawPanelText(g, GameStrings.questObjectives[PlayerData.quests[this.cursor]], 24, 136, 272, GameCanvas.mediumFont);
        }
    }

    private void drawOffer(Graphics g) {
        int q = this.pendingIndex;
        Task task = TaskTable.tasks[q];
        drawTitledFrame(g, 8, 304, GameStrings.questTitles[q], 24);
        drawPanelText(g, GameStrings.questObjectives[q], 24, 48, 272, GameCanvas.mediumFont);
        // Kind 0 shows no reward; kinds 2 and 3 get their own label, others the plain one.
        if (task.kind != 0) {
            String label = GameStrings.rewardLabel;
            if (task.kind == 2) {
                label = GameStrings.rewardOneLabel;
            } else if (task.kind == 3) {
                label = GameStrings.rewardAllLabel;
            }
            text(g, label, 24, 100);
            if (task.rewardCoins > 0) {
                drawGoldValue(g, task.rewardCoins, 160, 100);
            }
            // rewardItems may be null, which draws no cells.
            for (int i = 0; task.rewardItems != null && i < task.rewardItems.length; i++) {
                drawCell(g, task.rewardItems[i], task.rewardCounts[i], 24 + 28 * i, 122);
                // Cursor and chosen item name appear only while a kind 2 reward can be picked.
                if (task.kind == 2 && task.state == 3 && i == this.cursor) {
                    g.setClip(0, 0, 320, 240);
                    Drawing.drawCursor(g, 24 + 28 * i, 122, 20, 20);
                    text(g, GameStrings.itemNames[task.rewardItems[i]], 24, 148);
                }
            }
        }
        String button = null;
        if (task.state == 1) {
            button = GameStrings.menuActions[7];
        } else if (task.state == 3) {
            button = GameStrings.menuActions[8];
        }
        if (button != null) {
            int w = GameCanvas.smallFont.stringWidth(button) + 8;
            // Highlight is the button text width plus 8, centred on x 160.
            row(g, 160 - (w >> 1), 186, w, 16);
            g.setFont(GameCanvas.smallFont);
            Drawing.drawShadowText(g, button, 160, 186, 17, TEXT, EDGE);
        }
    }

    private static void drawGoldValue(Graphics g, int value, int x, int y) {
        Drawing.drawNumber(g, value, x, y + 2, 6);
        text(g, GameStrings.hintTexts[20], x + 52, y);
    }

    /** Text in GameCanvas.textPanel; it is wrapped again only when the text changes. */
    private void drawPanelText(Graphics g, String s, int x, int y, int w, Font font) {
        // Reference test: re-wrapping runs only for a different String object. When the quest log
        // is drawn under its prompt, both texts alternate and re-wrap each frame.
        if (s != this.panelText) {
            GameCanvas.textPanel.setBounds(w, 80);
            GameCanvas.textPanel.setFont(font);
            GameCanvas.textPanel.setText(s);
            this.panelText = s;
        }
        g.setClip(0, 0, 320, 240);
        g.setFont(font);
        GameCanvas.textPanel.draw(g, x, y, TEXT, -1);
        g.setFont(GameCanvas.mediumFont);
    }

    private void drawActions(Graphics g) {
        int x = 196;
        int y = 60;
        // Panel is 16 px plus 20 per row.
        Drawing.drawPanel(g, GameCanvas.frameImage, x, y, 96, 16 + 20 * this.actions.length);
        g.setFont(GameCanvas.smallFont);
        for (int i = 0; i < this.actions.length; i++) {
            if (i == this.actionRow) {
                row(g, x + 8, y + 8 + 20 * i, 80, 16);
            }
            g.setClip(0, 0, 320, 240);
            g.setColor(TEXT);
            // Anchor 17 centres each label on x + 48, the middle of the 96-wide panel.
            g.drawString(GameStrings.menuActions[this.actions[i]], x + 48, y + 10 + 20 * i, 17);
        }
        g.setFont(GameCanvas.mediumFont);
    }

    private void drawPrompt(Graphics g) {
        Drawing.drawPanel(g, GameCanvas.frameImage, 32, 60, 256, 120);
        drawPanelText(g, GameStrings.hintTexts[this.prompt], 48, 72, 224, GameCanvas.smallFont);
        g.setFont(GameCanvas.smallFont);
        int yes = GameCanvas.smallFont.stringWidth(GameStrings.yesLabel) + 2;
        int no = GameCanvas.smallFont.stringWidth(GameStrings.noLabel) + 2;
        int h = GameCanvas.smallFont.getHeight() + 2;
        g.setColor(TEXT);
        // Selected answer gets a filled box and shadowed text; the other is plain. Yes is centred
        // on 116, No on 204.
        if (this.promptYes) {
            g.fillRect(116 - (yes >> 1), 150, yes, h);
            g.drawString(GameStrings.noLabel, 204 - (no >> 1) + 1, 151, 20);
            Drawing.drawShadowText(g, GameStrings.yesLabel, 116 - (yes >> 1) + 1, 151, 20, TEXT, EDGE);
        } else {
            g.fillRect(204 - (no >> 1), 150, no, h);
            g.drawString(GameStrings.yesLabel, 116 - (yes >> 1) + 1, 151, 20);
            Drawing.drawShadowText(g, GameStrings.noLabel, 204 - (no >> 1) + 1, 151, 20, TEXT, EDGE);
        }
        g.setFont(GameCanvas.mediumFont);
    }
}
