import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.*;

/**
 * The headless MicroEmulator device the tests run on, and helpers that drive a GameCanvas one
 * frame at a time the way its run() loop does.
 */
public class TestDevice {
    /**
     * Set once the first init() finishes; init() is synchronized, so the emulator is set up only
     * once per JVM, however many tests call it.
     */
    private static boolean ready;
    public static Image screen;

    public static synchronized void init() throws Exception {
        if (!ready) {
            // Set before the emulator is created, so AWT sees the headless setting before anything
            // reads it.
            System.setProperty("java.awt.headless", "true");
            // Headless keeps its Common in the private field "emulator"; reflection reaches it so
            // the device can be set up without a window.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(new Headless());
            // The resizable device is 320 by 240, the same size as the screen image below and the
            // clip in frame().
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            args.add("--resizableDevice");
            args.add("320");
            args.add("240");
            common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            screen = Image.createImage(320, 240);
            ready = true;
        }
    }

    /**
     * A GameCanvas built as Main builds it, with no thread: the test runs its frames.
     */
    public static GameCanvas newCanvas() throws Exception {
        init();
        Main main = new Main();
        // No thread is started, so nothing advances unless a test calls frame().
        return new GameCanvas(main, Display.getDisplay(main));
    }

    /**
     * A GameCanvas as on a first start: no save record.
     */
    public static GameCanvas freshCanvas() throws Exception {
        init();
        try {
            // Deleting a store that does not exist throws; that is ignored, so a first run with no
            // save still goes on.
            RecordStore.deleteRecordStore("Game");
        } catch (Exception e) {
        }
        return newCanvas();
    }

    /**
     * Logos, the sound prompt (left = Yes, right = No), loading and the title; a key opens the main
     * menu.
     */
    public static void toMenu(GameCanvas canvas, boolean sound) {
        assertTrue(runUntil(canvas, -3, 60));
        // Left answers Yes to sound, right answers No.
        press(canvas, sound ? LEFT : RIGHT);
        press(canvas, FIRE);
        assertTrue(runUntil(canvas, -5, 30));
        // The title is given 14 frames before the key that opens the menu.
        frames(canvas, 14);
        press(canvas, FIRE);
        assertEquals(-6, GameCanvas.currentState);
    }

    /**
     * From the main menu: New Game, the story skipped with the left soft key, then game state -7.
     */
    public static void skipStory(GameCanvas canvas) {
        press(canvas, FIRE);
        assertTrue(runUntil(canvas, 3, 20));
        frames(canvas, 12);
        press(canvas, SOFT_LEFT);
        assertTrue(runUntil(canvas, -7, 40));
    }

    /**
     * Frames until the game in play (-7) is in the given BattleScreen state, at most limit;
     * dialogues and tips met on the way are paged with FIRE. Returns whether it got there.
     */
    public static boolean until(GameCanvas canvas, int state, int limit) {
        BattleScreen game = GameCanvas.game;
        // Both must hold: the canvas must be in play (-7) as well as the game in the wanted state.
        for (int i = 0; i < limit && (game.currentState != state || GameCanvas.currentState != -7); i++) {
            // 45 and 47 are paged with FIRE unless one of them is the target. A press costs two
            // frames, so limit counts steps, not frames.
            if ((game.currentState == 45 || game.currentState == 47) && state != game.currentState && GameCanvas.currentState == -7) {
                press(canvas, FIRE);
            } else {
                frame(canvas);
            }
        }
        return game.currentState == state && GameCanvas.currentState == -7;
    }

    /**
     * Like until(41), but play must then last 10 frames: a line that goes on after its scene's
     * opening cutscene is read through too.
     */
    public static boolean playing(GameCanvas canvas, int limit) {
        int calm = 0;
        // calm counts steps in a row found in state 41 and resets on any other, so a brief return
        // to play between dialogues does not count.
        for (int i = 0; i < limit && calm < 10; i++) {
            // With limit 1 this either finds 41 at once or spends one step getting closer.
            if (until(canvas, 41, 1)) {
                calm++;
                frame(canvas);
            } else {
                calm = 0;
            }
        }
        return calm == 10;
    }

    /**
     * Every shipped scene file (scene number to its World), built as a load builds it, with no hero.
     */
    public static java.util.Map<Integer, World> shippedScenes() {
        java.util.Map<Integer, World> scenes = new java.util.TreeMap<Integer, World>();
        PlayerData.hero = null;
        // The path is relative to the working directory, so tests must run from the project root.
        // list() has no set order; the TreeMap sorts by scene number.
        for (String name : new java.io.File("src/main/resources").list()) {
            if (name.matches("scene\\d+\\.txt")) {
                // Non-digits are stripped, so "scene12.txt" gives 12.
                Integer scene = Integer.valueOf(name.replaceAll("\\D", ""));
                World world = new World();
                world.load(scene.intValue());
                world.init(0, true);
                world.setPlayerType(0);
                world.loadStep(1);
                scenes.put(scene, world);
            }
        }
        return scenes;
    }

    /**
     * The script nodes of a World: its units' triggers, its path nodes and its script lines.
     */
    public static java.util.List<ScriptNode> nodes(World world) {
        // Arrays.asList is fixed-size; copying into an ArrayList lets triggers and lines be added.
        java.util.List<ScriptNode> nodes = new java.util.ArrayList<ScriptNode>(java.util.Arrays.asList(world.pathNodes));
        for (int i = 0; i < world.unitCount; i++) {
            nodes.add(world.units[i].trigger);
        }
        for (ScriptNode[] line : world.scriptLines) {
            // Empty script-line slots are null and are skipped.
            if (line != null) {
                nodes.addAll(java.util.Arrays.asList(line));
            }
        }
        return nodes;
    }

    /**
     * The index of the first scene unit of that kind in the game's world, -1 for none.
     */
    public static int find(int kind) {
        World world = GameCanvas.game.world;
        for (int i = 0; i < world.unitCount; i++) {
            if (world.units[i].kind == kind) {
                return i;
            }
        }
        return -1;
    }

    public static void frame(GameCanvas canvas) {
        Graphics g = screen.getGraphics();
        // The clip is reset every frame so that clipping left by the last paint does not cut this
        // one.
        g.setClip(0, 0, 320, 240);
        canvas.paint(g);
    }

    public static void frames(GameCanvas canvas, int n) {
        for (int i = 0; i < n; i++) {
            frame(canvas);
        }
    }

    /**
     * A press and release of one device key code (arrows -1..-4, fire -5, soft keys -6/-7, digits
     * Canvas.KEY_NUM0..9), each followed by a frame.
     */
    public static void press(GameCanvas canvas, int code) {
        // Each press costs two frames: one while held and one after release.
        canvas.keyPressed(code);
        frame(canvas);
        canvas.keyReleased(code);
        frame(canvas);
    }

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static int digit(int n) {
        // KEY_NUM0 is the code of '0' (48), so digit(3) is 51.
        return Canvas.KEY_NUM0 + n;
    }

    /**
     * Runs frames until the canvas reaches the state, at most limit frames; returns whether it did.
     */
    public static boolean runUntil(GameCanvas canvas, int state, int limit) {
        for (int i = 0; i < limit && GameCanvas.currentState != state; i++) {
            frame(canvas);
        }
        return GameCanvas.currentState == state;
    }

    /**
     * The colour of one pixel of the last frame.
     */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, leaving 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
