import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor of a scene (World.units): a hero, the ship, a monster, a person, an object, a trigger
 * tile or a shot. x, y is the centre of the body box (faction 4 blockers: the middle of its bottom
 * edge). Stats come from a BattleData.unitTemplate row (see there for the columns).
 *
 * animTick counts frames since the last setAnimation. The end of a
 * one-shot animation ends the action: an attack (5) or skill (6) goes back to 3 and starts the
 * cooldown, a hurt (7) goes back to 3, a death (9) ends at 0, a stopped shot (kind 61 at 3) ends at
 * 0. A flying shot (kind 60) bursts (9) when its flight time runs out.
 *
 * Art: unit<kind>.png is a grid of cells of the unit's width x height: one row per animation index
 * (0..103; the last is a skill of attackType 2 facing left, 92 + 3 + (2 << 2)), FRAMES columns.
 * phase is the column the tick has reached, the next one every FRAME_TICKS ticks and round again
 * after the last, so stand and walk loop (kind 30 steps on phase 4). effect.png is the same grid of
 * 24x24 cells, one row per overlay id 110..124, its column reached by the overlay's own tick.
 */
public class Unit {
    public int x;
    public int y;
    public short kind;
    public byte faction;
    public byte action;
    public byte facing;
    public int hp;
    public short maxHp;
    public byte level;
    public short attack;
    public short defense;
    public short hitRate;
    public short critRate;
    public int speed;
    public int range;
    public int chaseRange;
    public int attackPeriod;
    public byte attackType;
    public int blockSides;
    public int layer;
    public int cell;
    public int cooldown;
    public int expDrop;
    public int goldDrop;
    public byte moveMode;
    public int flightTime;
    public int prevX;
    public int prevY;
    public int spawnX;
    public int spawnY;
    public boolean hurtsOnTouch;
    public int immuneTimer;
    public int invincibleTime;
    public boolean inactive;
    public boolean locked;
    public int labelOffset;
    public int pathNode;
    public int phase;
    public int questMarker;
    public boolean returning;
    public short scriptId;
    public int animTick;
    public boolean provoked;
    public int state;
    public int respawnTimer;
    public int targetKind;
    public ScriptNode trigger;

    /** Unit art by kind ("unit" + kind), shared by the scene; World.release clears it. */
    static Hashtable images = new Hashtable();
    private static final int HURT_TICKS = 4;
    private static final int SKILL_TICKS = 8;
    private static final int DEATH_TICKS = 6;
    private static final int OVERLAY_TICKS = 6;
    private static final int FRAMES = 5;
    private static final int FRAME_TICKS = 2;

    private int w;
    private int h;
    private int shapeKind;
    private int reach;
    private int attackTicks;
    private int strikeTick;
    private int respawn;
    private int animation;
    private int overlayId;
    private int overlayTick;
    private Image art;
    private int artKind = -1;

    public Unit() {
        this.trigger = new ScriptNode();
        this.pathNode = -1;
        this.questMarker = -1;
        this.overlayId = -1;
        // -1 differs from the default kind 0, so a unit never set up reads its kind's shape on its
        // first update.
        this.shapeKind = -1;
    }

    /** Takes a BattleData.unitTemplate row: kind, stats and shape; the unit starts fresh. */
    public void setup(short[] t) {
        this.kind = t[1];
        this.faction = (byte) t[2];
        this.maxHp = t[3];
        this.hp = t[3];
        this.level = (byte) t[4];
        this.attack = t[5];
        this.defense = t[6];
        this.hitRate = t[7];
        this.critRate = t[8];
        this.chaseRange = t[11];
        this.attackPeriod = t[14];
        this.invincibleTime = t[15];
        this.expDrop = t[16];
        this.goldDrop = t[17];
        this.blockSides = t[18];
        this.hurtsOnTouch = t[19] != 0;
        this.targetKind = t[20];
        this.moveMode = (byte) t[21];
        this.respawn = t[22];
        this.action = (byte) t[27];
        this.shape(t);
        this.layer = 0;
        this.facing = 2;
        this.attackType = 0;
        this.cooldown = 0;
        this.immuneTimer = 0;
        this.state = 0;
        this.respawnTimer = 0;
        this.flightTime = 0;
        this.phase = 0;
        this.provoked = false;
        this.returning = false;
        this.locked = false;
        this.inactive = false;
        this.pathNode = -1;
        this.questMarker = -1;
        this.overlayId = -1;
        // A standing unit uses row 2 + facing, here 4; any other action is its own row.
        this.setAnimation(this.action == 3 ? 2 + this.facing : this.action);
    }

    /** The looks and reach of a kind; also re-read when a hero switch changes the hero's kind. */
    private void shape(short[] t) {
        this.shapeKind = t[1];
        this.speed = t[9];
        this.range = t[10];
        this.w = t[12];
        this.h = t[13];
        this.attackTicks = t[23];
        this.strikeTick = t[24];
        this.reach = t[25];
        this.cell = t[26];
        // Example: h 24 puts the label 26 above y for faction 4 (y at the bottom) and 14 above y
        // for the others (y at the centre).
        this.labelOffset = (this.faction == 4 ? this.h : this.h >> 1) + 2;
    }

    public int width() {
        return this.w;
    }

    public int height() {
        return this.h;
    }

    /** index = the action's base animation plus facing (BattleScreen.setUnitAction). */
    public void setAnimation(int index) {
        this.animation = index;
        this.animTick = 0;
        this.phase = 0;
    }

    /** A one-shot overlay over the unit (110..124: hits, death, switch, item use). 112 also brings a dead respawning monster back. */
    public void setAnimationId(short id) {
        this.overlayId = id;
        this.overlayTick = 0;
        // Only a dead unit with maxHp and a respawn time revives; the overlay plays either way.
        if (id == 112 && this.hp <= 0 && this.maxHp > 0 && this.respawn > 0) {
            this.hp = this.maxHp;
            this.action = 3;
            this.provoked = false;
            this.setAnimation(2 + this.facing);
        }
    }

    public void update() {
        // The position at the start of this update.
        this.prevX = this.x;
        this.prevY = this.y;
        // A kind changed from outside takes its new shape here, before this tick uses attackTicks.
        if (this.kind != this.shapeKind) {
            this.shape(BattleData.unitTemplate(this.kind));
        }
        this.animTick++;
        // Example: animTick 7 shows column 3 and animTick 10 column 0 again, so a loop lasts
        // FRAMES * FRAME_TICKS = 10 ticks.
        this.phase = this.animTick / FRAME_TICKS % FRAMES;
        // An overlay lives 6 ticks, so draw only reaches its columns 0..2.
        if (this.overlayId > -1 && ++this.overlayTick >= OVERLAY_TICKS) {
            this.overlayId = -1;
        }
        switch (this.action) {
            case 3:
                // A stopped shot stays for HURT_TICKS ticks after its last setAnimation.
                if (this.kind == 61 && this.animTick >= HURT_TICKS) {
                    this.action = 0;
                }
                break;
            case 4:
                // The count drops before the test, so a shot that starts with flightTime 0 bursts
                // on its first tick.
                if (this.kind == 60 && --this.flightTime <= 0) {
                    this.action = 9;
                    this.setAnimation(48);
                }
                break;
            case 5:
            case 6:
                if (this.animTick >= (this.action == 5 ? this.attackTicks : SKILL_TICKS)) {
                    this.endAction();
                    // The cooldown starts only once the swing has played out.
                    this.cooldown = this.attackPeriod;
                }
                break;
            case 7:
                if (this.animTick >= HURT_TICKS) {
                    this.endAction();
                }
                break;
            case 9:
                // The corpse ends at action 0, which is not drawn, and the respawn count starts.
                if (this.animTick >= DEATH_TICKS) {
                    this.action = 0;
                    this.setAnimation(0);
                    this.respawnTimer = this.respawn;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Also unlocks the unit and turns it back to its standing row.
     */
    private void endAction() {
        this.action = 3;
        this.locked = false;
        this.setAnimation(2 + this.facing);
    }

    /**
     * 52: the body box {x, y, w, h}. 51: the striking box in front of the unit, only on the strike
     * tick of an attack or skill, else null. A reach of -1 strikes as far as the unit's range.
     */
    public int[] bounds(int type) {
        int[] box = new int[4];
        box[0] = this.x - (this.w >> 1);
        // Faction 4 stands on y, so its box rises the full height: a 16x24 blocker at 100, 100
        // covers {92, 76, 16, 24}, any other unit {92, 88, 16, 24}.
        box[1] = this.faction == 4 ? this.y - this.h : this.y - (this.h >> 1);
        box[2] = this.w;
        box[3] = this.h;
        if (type == 52) {
            return box;
        }
        // The striking box exists on the single tick equal to strikeTick, so each swing can hit
        // only once.
        if (this.action != 5 && this.action != 6 || this.animTick != this.strikeTick) {
            return null;
        }
        // Example: reach -1 with range 40 strikes 40 pixels out.
        int length = this.reach < 0 ? this.range : this.reach;
        // The striking box shares the body's front edge and keeps its breadth: facing 1 with that
        // body and a length of 20 gives {108, 88, 20, 24}.
        switch (this.facing) {
            case 0:
                box[1] -= length;
                box[3] = length;
                break;
            case 1:
                box[0] += box[2];
                box[2] = length;
                break;
            case 2:
                box[1] += box[3];
                box[3] = length;
                break;
            // Facing 3, and any other value, strikes to the left.
            default:
                box[0] -= length;
                box[2] = length;
                break;
        }
        return box;
    }

    static Image image(String name) {
        Object img = images.get(name);
        if (img == null) {
            img = GameCanvas.resources.loadImage(name);
            // a missing image (an invisible trigger tile) is remembered as missing
            images.put(name, img == null ? name : img);
        }
        // The name stored for a missing image comes back as null, so callers test for null every
        // time.
        return img instanceof Image ? (Image) img : null;
    }

    /** Draws the unit at its place on the screen (map point minus camX, camY), blinking while immune. */
    public void draw(Graphics g, int camX, int camY) {
        // Action 0 draws nothing, overlay and quest marker included.
        if (this.action == 0) {
            return;
        }
        int[] box = this.bounds(52);
        int sx = box[0] - camX;
        int sy = box[1] - camY;
        g.setClip(0, 0, 320, 240);
        // The art is looked up once per kind, not every frame.
        if (this.artKind != this.kind) {
            this.artKind = this.kind;
            this.art = image("unit" + this.kind);
        }
        Image img = this.art;
        // While immune the body shows on even frames only; the overlay and marker keep showing.
        if (img != null && (this.immuneTimer == 0 || GameCanvas.frameCount % 2 == 0)) {
            g.setClip(sx, sy, this.w, this.h);
            // Only the cell (phase, animation) shows through the clip: for phase 2, animation 4
            // and a 16x24 unit the sheet is drawn 32 left and 96 up. Anchor 20 is TOP | LEFT.
            g.drawImage(img, sx - this.phase * this.w, sy - this.animation * this.h, 20);
        }
        if (this.overlayId > -1) {
            Image fx = image("effect");
            if (fx != null) {
                // The 24x24 overlay is centred on x, y, not on the body box.
                int fx0 = this.x - camX - 12;
                int fy0 = this.y - camY - 12;
                g.setClip(fx0, fy0, 24, 24);
                g.drawImage(fx, fx0 - this.overlayTick / FRAME_TICKS * 24, fy0 - (this.overlayId - 110) * 24, 20);
            }
        }
        if (this.questMarker > -1 && GameCanvas.taskLabelImage != null) {
            int cw = GameCanvas.taskLabelImage.getWidth() >> 1;
            int ch = GameCanvas.taskLabelImage.getHeight();
            int mx = this.x - camX - (cw >> 1);
            int my = this.y - camY - this.labelOffset - ch;
            // cell 0 is '!' (questMarker 1, an offered quest), cell 1 is '?' (0, an objective met)
            g.setClip(mx, my, cw, ch);
            g.drawImage(GameCanvas.taskLabelImage, mx - (1 - this.questMarker) * cw, my, 20);
        }
        // Leaves the full 320x240 clip for whatever draws next.
        g.setClip(0, 0, 320, 240);
    }
}
