import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One scene: the tile map with its walk/fly/block grid, the units (scene units sorted along the
 * map's long axis, then a 20-slot pool for shots), path nodes, script lines, the camera and the
 * five floating effects. The scene is read from the plain text file /scene<N>.txt: one record a
 * line, numbers separated by spaces, '#' lines are comments; coordinates are map pixels, a unit's
 * x, y the centre of its body.
 * <ul>
 * <li>map cols rows layers; then one "row" of cols characters per map row: '.' ground, '~' water
 * (Keya flies over it, the ship sails only on it), '#' wall;</li>
 * <li>player type: the scene's own player when BattleScreen asks for type 2 (the ship);</li>
 * <li>entry id x y facing: entry points, sceneArg picks one, the first is the default;</li>
 * <li>unit type x y facing scriptId [action param target mode condition]: a unit of
 * BattleData.unitTemplate(type) with its trigger;</li>
 * <li>node id x y next [action param target mode condition]: a path node, next is the index of
 * the following node in file order (-1 none);</li>
 * <li>line n action param target mode condition [id x y next]: a node of script line n;
 * autostart n: the line that opens the scene.</li>
 * </ul>
 */
public class World {
    /** Grid codes: ground, water, wall. */
    static final int GROUND = 0;
    static final int WATER = 1;
    static final int WALL = 2;

    /**
     * Scene units occupy 0..unitCount-1, and the pool slots follow.
     */
    public Unit[] units;
    public int unitCount;
    public int playerIndex;
    public int layerCount;
    public int[] layerSizes;
    public int mapCols;
    public int mapRows;
    public int tileShiftX;
    public int tileShiftY;
    public ScriptNode[] pathNodes;
    public Effect[] effects;
    public Camera camera;
    public int loadStepCount;
    /** Script lines 0..14 of the scene for TextManager (null where the scene has none). */
    public ScriptNode[][] scriptLines;
    /** The script line that starts with the scene, -1 for none. */
    public int autoLine;

    private byte[][] grid;
    private Image[] tiles;
    private int playerType;
    private int scenePlayerType;
    private Vector unitRecords;
    private Vector entries;

    public World() {
        this.playerIndex = -1;
        // A shift of 4 means tiles of 16x16 pixels.
        this.tileShiftX = 4;
        this.tileShiftY = 4;
    }

    /** Reads /scene<N>.txt: the map, the entry points, the unit records, path nodes and script lines. */
    public void load(int scene) {
        this.unitRecords = new Vector();
        this.entries = new Vector();
        Vector nodes = new Vector();
        // Line numbers index this array, so they must be 0..14.
        Vector[] lines = new Vector[15];
        this.autoLine = -1;
        this.scenePlayerType = 0;
        int row = 0;
        String text = readText("/scene" + scene + ".txt");
        int pos = 0;
        while (pos < text.length()) {
            // A last line without a newline is still read.
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] f = fields(line);
            if (f[0].equals("map")) {
                this.mapCols = Integer.parseInt(f[1]);
                this.mapRows = Integer.parseInt(f[2]);
                this.layerCount = Integer.parseInt(f[3]);
                // map must come before the rows, because the grid is allocated here.
                this.grid = new byte[this.mapRows][this.mapCols];
            } else if (f[0].equals("row")) {
                // A row needs at least mapCols characters, and extra ones are ignored. Rows fill
                // from the top in file order.
                for (int c = 0; c < this.mapCols; c++) {
                    char ch = f[1].charAt(c);
                    // Any character other than '~' and '#' is ground.
                    this.grid[row][c] = (byte) (ch == '~' ? WATER : ch == '#' ? WALL : GROUND);
                }
                row++;
            } else if (f[0].equals("player")) {
                this.scenePlayerType = Integer.parseInt(f[1]);
            } else if (f[0].equals("entry")) {
                this.entries.addElement(numbers(f));
            } else if (f[0].equals("unit")) {
                this.unitRecords.addElement(numbers(f));
            } else if (f[0].equals("node")) {
                int[] n = numbers(f);
                ScriptNode node = trigger(n, 4);
                node.id = n[0];
                node.x = n[1];
                node.y = n[2];
                node.next = n[3];
                nodes.addElement(node);
            } else if (f[0].equals("line")) {
                int[] n = numbers(f);
                // n[0] is the line number; the trigger follows at 1..5, and id x y next at 6..9
                // when given.
                ScriptNode node = trigger(n, 1);
                if (n.length > 6) {
                    node.id = n[6];
                    node.x = n[7];
                    node.y = n[8];
                    node.next = n[9];
                }
                // Nodes of one line keep their file order.
                if (lines[n[0]] == null) {
                    lines[n[0]] = new Vector();
                }
                lines[n[0]].addElement(node);
            } else if (f[0].equals("autostart")) {
                this.autoLine = Integer.parseInt(f[1]);
            }
        }
        // Path nodes keep file order, which is the index that node.next refers to.
        this.pathNodes = new ScriptNode[nodes.size()];
        nodes.copyInto(this.pathNodes);
        this.scriptLines = new ScriptNode[15][];
        for (int i = 0; i < 15; i++) {
            if (lines[i] != null) {
                this.scriptLines[i] = new ScriptNode[lines[i].size()];
                lines[i].copyInto(this.scriptLines[i]);
            }
        }
    }

    private static String readText(String name) {
        try {
            InputStream in = World.class.getResourceAsStream(name);
            StringBuffer sb = new StringBuffer();
            byte[] buf = new byte[512];
            int n;
            // Each byte becomes one char, so the file is read as single-byte text.
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    // Dropping '\r' lets files with CRLF endings parse like LF ones.
                    if (buf[i] != '\r') {
                        sb.append((char) buf[i]);
                    }
                }
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits on single spaces, and runs of spaces yield no empty fields: "unit  3 4" gives unit,
     * 3, 4.
     */
    private static String[] fields(String line) {
        Vector v = new Vector();
        int pos = 0;
        while (pos < line.length()) {
            int end = line.indexOf(' ', pos);
            if (end < 0) {
                end = line.length();
            }
            if (end > pos) {
                v.addElement(line.substring(pos, end));
            }
            pos = end + 1;
        }
        String[] f = new String[v.size()];
        v.copyInto(f);
        return f;
    }

    /** The numbers after the record name. */
    private static int[] numbers(String[] f) {
        // A field that is not a number throws NumberFormatException.
        int[] n = new int[f.length - 1];
        for (int i = 1; i < f.length; i++) {
            n[i - 1] = Integer.parseInt(f[i]);
        }
        return n;
    }

    /** A script node from five numbers at n[from..]: action, param, target, mode, condition. */
    private static ScriptNode trigger(int[] n, int from) {
        ScriptNode node = new ScriptNode();
        // A record shorter than that keeps the node's defaults.
        if (n.length >= from + 5) {
            node.action = n[from];
            node.param = n[from + 1];
            node.target = (short) n[from + 2];
            node.mode = n[from + 3];
            node.condition = n[from + 4];
        }
        return node;
    }

    /**
     * Prepares the load steps. step is the first load step to run (0); fresh gives the scene new
     * effects and a new camera.
     */
    public void init(int step, boolean fresh) {
        // Three steps in all: starting at step 0 leaves 3, starting at step 2 leaves 1.
        this.loadStepCount = 3 - step;
        this.layerSizes = new int[this.layerCount];
        // cell 0 holds things on the ground, cell 1 everything standing on it (drawn later)
        this.layerSizes[0] = 2;
        for (int i = 1; i < this.layerCount; i++) {
            this.layerSizes[i] = 1;
        }
        // Without fresh, the effects and camera of the earlier scene stay.
        if (fresh) {
            this.effects = new Effect[5];
            for (int i = 0; i < 5; i++) {
                this.effects[i] = new Effect();
            }
            this.camera = new Camera(this);
        }
    }

    /** 0 and 1: the hero (PlayerData.hero once it exists); 2: the scene's own player (the ship). */
    public void setPlayerType(int type) {
        this.playerType = type;
    }

    /** Step 0 loads the tiles, step 1 builds the units, step 2 loads the unit art. */
    public void loadStep(int step) {
        if (step == 0) {
            this.tiles = new Image[3];
            for (int i = 0; i < 3; i++) {
                this.tiles[i] = GameCanvas.resources.loadImage("tile" + i);
            }
        } else if (step == 1) {
            this.buildUnits();
        } else {
            for (int i = 0; i < this.unitCount; i++) {
                Unit.image("unit" + this.units[i].kind);
            }
            Unit.image("effect");
        }
    }

    private void buildUnits() {
        int count = this.unitRecords.size() + 1;
        Unit[] list = new Unit[count];
        // Type 2 takes the scene's player; a scene without a player record gives type 0.
        int type = this.playerType == 2 ? this.scenePlayerType : this.playerType;
        Unit player;
        // The hero carries over between scenes with its hp and stats; only per-scene state is
        // cleared.
        if (type != 2 && PlayerData.hero != null) {
            player = PlayerData.hero;
            player.pathNode = -1;
            player.state = 0;
            player.cooldown = 0;
            player.immuneTimer = 0;
            player.respawnTimer = 0;
        } else {
            player = new Unit();
            player.setup(BattleData.unitTemplate(type));
        }
        // The first entry is the default and at least one is needed; when several share the id,
        // the last one wins.
        int[] entry = (int[]) this.entries.elementAt(0);
        for (int i = 0; i < this.entries.size(); i++) {
            int[] e = (int[]) this.entries.elementAt(i);
            if (e[0] == BattleScreen.sceneArg) {
                entry = e;
            }
        }
        // trigger targets (-28 focus, -29 turn) name the player by scriptId -2
        player.scriptId = -2;
        player.x = entry[1];
        player.y = entry[2];
        player.facing = (byte) entry[3];
        list[0] = player;
        for (int i = 1; i < count; i++) {
            int[] r = (int[]) this.unitRecords.elementAt(i - 1);
            Unit u = new Unit();
            u.setup(BattleData.unitTemplate(r[0]));
            u.x = r[1];
            u.y = r[2];
            u.facing = (byte) r[3];
            u.scriptId = (short) r[4];
            u.trigger = trigger(r, 5);
            // setup chose the standing row for facing 2; the file's facing needs the row picked
            // again.
            if (u.action == 3) {
                u.setAnimation(2 + u.facing);
            }
            list[i] = u;
        }
        // Spawn and previous place are the start place, set after the player has been put at its
        // entry.
        for (int i = 0; i < count; i++) {
            list[i].spawnX = list[i].x;
            list[i].spawnY = list[i].y;
            list[i].prevX = list[i].x;
            list[i].prevY = list[i].y;
        }
        // sorted along the long axis, as BattleScreen's visible window expects
        boolean byX = this.mapCols >= this.mapRows;
        // Insertion sort with a strict comparison keeps records with equal coordinates in file
        // order; square maps sort by x.
        for (int i = 1; i < count; i++) {
            Unit u = list[i];
            int j = i - 1;
            while (j >= 0 && (byX ? list[j].x > u.x : list[j].y > u.y)) {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = u;
        }
        this.unitCount = count;
        // 20 extra units, never set up, follow the scene units as the pool for shots.
        this.units = new Unit[count + 20];
        for (int i = 0; i < count; i++) {
            this.units[i] = list[i];
            // The player's index is looked up after the sort has moved it.
            if (list[i] == player) {
                this.playerIndex = i;
            }
        }
        for (int i = count; i < count + 20; i++) {
            this.units[i] = new Unit();
        }
    }

    /** A thin bar of the given width across the loading screen. */
    public void drawLoadBar(Graphics g, int width, int y, int step) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0x808080);
        g.drawRect(0, y - 3, 319, 5);
        g.setColor(0xffffff);
        g.fillRect(0, y - 2, width, 4);
    }

    /** Draws the tiles of one layer that fall on the screen; camX, camY is the map point at the top-left. */
    public void drawLayer(Graphics g, int layer, int camX, int camY) {
        g.setClip(0, 0, 320, 240);
        // Only cells on the 320x240 screen are drawn: camX 40 gives columns 2..22 with 16-pixel
        // tiles. The clamps keep a camera past the edge inside the grid.
        int firstCol = Math.max(0, camX >> this.tileShiftX);
        int firstRow = Math.max(0, camY >> this.tileShiftY);
        int lastCol = Math.min(this.mapCols - 1, camX + 319 >> this.tileShiftX);
        int lastRow = Math.min(this.mapRows - 1, camY + 239 >> this.tileShiftY);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c <= lastCol; c++) {
                // The grid code is the index of the tile image.
                g.drawImage(this.tiles[this.grid[r][c]], (c << this.tileShiftX) - camX, (r << this.tileShiftY) - camY, 20);
            }
        }
    }

    /** Whether this cell stops a box: walls stop all; water stops walkers (mode 0); ground stops the ship (mode 2). */
    private boolean blocked(int col, int row, int mode) {
        // Outside the map counts as blocked.
        if (col < 0 || row < 0 || col >= this.mapCols || row >= this.mapRows) {
            return true;
        }
        int code = this.grid[row][col];
        if (code == WALL) {
            return true;
        }
        if (code == WATER) {
            // Water stops only walkers; fliers (1) and the ship (2) pass.
            return mode == 0;
        }
        // Ground stops only the ship.
        return mode == 2;
    }

    private boolean blockedBox(int x, int y, int w, int h, int mode) {
        // Covers every cell the pixels x..x+w-1 touch: x 30 with w 16 gives columns 1 and 2. A
        // negative x shifts to a negative column, which counts as blocked.
        for (int r = y >> this.tileShiftY; r <= y + h - 1 >> this.tileShiftY; r++) {
            for (int c = x >> this.tileShiftX; c <= x + w - 1 >> this.tileShiftX; c++) {
                if (blocked(c, r, mode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * How far (0..amount) the box {x, y, w, h} may move in dir (0 up, 1 right, 2 down, 3 left)
     * before its leading edge would touch a cell it cannot enter or leave the map; only that edge
     * counts, so a box pushed into a wall can still leave it. mode is the mover's moveMode:
     * 0 walks, 1 flies over water, 2 sails on water only.
     */
    public int clipMove(int[] rect, int dir, int amount, int mode) {
        int moved = 0;
        // Steps one pixel at a time, so the result stops right before the first blocked pixel; the
        // work grows with amount.
        while (moved < amount) {
            int step = moved + 1;
            int x = rect[0] + (dir == 1 ? step : dir == 3 ? -step : 0);
            int y = rect[1] + (dir == 2 ? step : dir == 0 ? -step : 0);
            // Only a one-pixel strip along the leading edge is tested: moving right, box {30, 40,
            // 16, 16} checks x = 46 at step 1, rows 40..55. An x or y below 0 stops the move at
            // the map's top or left edge.
            if (x < 0 || y < 0 || blockedBox(dir == 1 ? x + rect[2] - 1 : x, dir == 2 ? y + rect[3] - 1 : y, dir % 2 == 1 ? 1 : rect[2], dir % 2 == 0 ? 1 : rect[3], mode)) {
                break;
            }
            moved = step;
        }
        return moved;
    }

    /** Whether the heroes may switch here (key 9): not while the player is over water or walls. */
    public boolean canSwitchHero() {
        // Tested with walking rules, so water under any part of the box refuses the switch.
        int[] box = this.units[this.playerIndex].bounds(52);
        return !blockedBox(box[0], box[1], box[2], box[3], 0);
    }

    public void release() {
        this.units = null;
        this.pathNodes = null;
        this.scriptLines = null;
        this.tiles = null;
        this.grid = null;
        this.effects = null;
        this.camera = null;
        // The art cache is static, so it is emptied along with the scene.
        Unit.images.clear();
    }
}
