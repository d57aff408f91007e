import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/**
 * The front end: logos, sound prompt, loading, title, main menu and its screens, pause.
 */
public class FrontEndTest {
    private GameCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = TestDevice.freshCanvas();
    }

    private void toMenu(boolean sound) {
        TestDevice.toMenu(canvas, sound);
    }

    @Test
    public void startShowsLogosSoundPromptLoadingTitleAndMenu() throws Exception {
        TestDevice.frame(canvas);
        // One frame in, the canvas is in state -2 with the logo loaded.
        assertEquals(-2, GameCanvas.currentState);
        assertNotNull(GameCanvas.logoImage);
        toMenu(true);
        assertTrue(GameCanvas.soundOn);
        assertNotNull(GameCanvas.itemImage);
        assertNotNull(GameCanvas.backIcon);
    }

    @Test
    public void mainStartShowsTheCanvas() throws Exception {
        Main main = new Main();
        main.startApp();
        // startApp runs the canvas on its own; the pause gives it time to show.
        Thread.sleep(500);
        assertTrue(Display.getDisplay(main).getCurrent() instanceof GameCanvas);
        ((GameCanvas) Display.getDisplay(main).getCurrent()).stop();
        Thread.sleep(300);
    }

    @Test
    public void menuHasFiveRowsWithoutASaveAndSixWithOne() {
        toMenu(false);
        // The menu wraps: up from row 0 lands on row 4, five rows in all.
        TestDevice.press(canvas, TestDevice.UP);
        assertEquals(4, canvas.menuIndex);
        TestDevice.press(canvas, TestDevice.DOWN);
        assertEquals(0, canvas.menuIndex);
        // With saveData[3] set to 2 a sixth row appears.
        GameCanvas.saveData[3] = 2;
        TestDevice.press(canvas, TestDevice.UP);
        assertEquals(5, canvas.menuIndex);
    }

    @Test
    public void soundLevelIsSavedAndKeptAfterARestart() throws Exception {
        toMenu(true);
        TestDevice.press(canvas, TestDevice.DOWN);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(2, GameCanvas.currentState);
        assertEquals(3, GameCanvas.soundLevel);
        // The level starts at 3, and three presses stop at 5, the top.
        TestDevice.press(canvas, TestDevice.RIGHT);
        TestDevice.press(canvas, TestDevice.RIGHT);
        TestDevice.press(canvas, TestDevice.RIGHT);
        assertEquals(5, GameCanvas.soundLevel);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(-6, GameCanvas.currentState);
        // Record 1 of the store "Game" is 185 bytes, with the sound level in byte 0.
        byte[] record = new GameRecordStore("Game").readRecord(1);
        assertEquals(185, record.length);
        assertEquals(5, record[0]);

        // A new canvas reads the level back from the record.
        canvas = TestDevice.newCanvas();
        toMenu(true);
        assertEquals(5, GameCanvas.soundLevel);
    }

    @Test
    public void soundOffWritesZeroLevelIntoTheRecord() throws Exception {
        GameRecordStore store = new GameRecordStore("Game");
        byte[] record = new byte[185];
        record[0] = 4;
        record[1] = 4;
        record[2] = 2;
        store.writeRecord(1, record);
        // Starting without sound zeroes bytes 0 and 1 but keeps byte 2, read as musicLevel.
        toMenu(false);
        record = store.readRecord(1);
        assertEquals(0, record[0]);
        assertEquals(0, record[1]);
        assertEquals(2, GameCanvas.musicLevel);
        // a record of another length is replaced by a fresh one
        store.writeRecord(1, new byte[10]);
        canvas = TestDevice.newCanvas();
        toMenu(true);
        assertEquals(185, store.readRecord(1).length);
        // The fresh record starts at level 3.
        assertEquals(3, store.readRecord(1)[0]);
    }

    @Test
    public void introductionAndAboutScrollBetweenBothEnds() {
        toMenu(false);
        for (int row = 2; row <= 3; row++) {
            canvas.menuIndex = (byte) row;
            TestDevice.press(canvas, TestDevice.FIRE);
            int state = GameCanvas.currentState;
            assertEquals(row == 2 ? 1 : 4, state);
            TestDevice.press(canvas, TestDevice.UP);
            TestDevice.frames(canvas, 5);
            assertEquals(0, canvas.scrollOffset);
            TestDevice.press(canvas, TestDevice.DOWN);
            TestDevice.press(canvas, TestDevice.DOWN);
            TestDevice.frames(canvas, 200);
            // 208 pixels are visible, so the bottom offset is textHeight - 208, never below 0.
            int bottom = Math.max(0, GameCanvas.textPanel.textHeight() - 208);
            assertEquals(bottom, canvas.scrollOffset);
            TestDevice.press(canvas, TestDevice.FIRE);
            assertEquals(-6, GameCanvas.currentState);
        }
    }

    @Test
    public void exitAsksAndYesClosesNoReturns() {
        toMenu(false);
        canvas.menuIndex = 4;
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(-9, GameCanvas.currentState);
        assertFalse(canvas.confirmYes);
        // hidden and resumed, No still goes back to the menu
        canvas.hideNotify();
        canvas.showNotify();
        TestDevice.frame(canvas);
        // SOFT_LEFT does nothing in the dialog.
        TestDevice.press(canvas, TestDevice.SOFT_LEFT);
        assertEquals(-9, GameCanvas.currentState);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(-6, GameCanvas.currentState);
        canvas.menuIndex = 4;
        TestDevice.press(canvas, TestDevice.FIRE);
        // LEFT moves the choice to Yes; state -10 then stops the loop within 25 frames.
        TestDevice.press(canvas, TestDevice.LEFT);
        assertTrue(canvas.confirmYes);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(-10, GameCanvas.currentState);
        TestDevice.frames(canvas, 25);
        assertFalse(canvas.running);
    }

    @Test
    public void newGameScrollsTheStoryThenEntersPlay() {
        toMenu(false);
        // as after a story told before in this session
        canvas.chapterIndex = 3;
        TestDevice.press(canvas, TestDevice.FIRE);
        assertTrue(TestDevice.runUntil(canvas, 3, 20));
        // the first chapter's picture, not the last one of that story
        int[] pixel = new int[1];
        GameCanvas.background.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The top-left pixel, with alpha masked off, identifies the first chapter's picture.
        assertEquals(0x204060, pixel[0] & 0xffffff);
        TestDevice.frames(canvas, 12);
        int before = canvas.scrollOffset;
        // Holding fire scrolls fast, at least 18 pixels in 10 frames; releasing it clears
        // fastScroll.
        canvas.keyPressed(TestDevice.FIRE);
        TestDevice.frames(canvas, 10);
        assertTrue(canvas.scrollOffset - before >= 18);
        canvas.keyReleased(TestDevice.FIRE);
        TestDevice.frame(canvas);
        assertFalse(canvas.fastScroll);
        // SOFT_LEFT skips the rest of the story and goes on into play.
        TestDevice.press(canvas, TestDevice.SOFT_LEFT);
        assertEquals(3, canvas.chapterIndex);
        assertTrue(TestDevice.runUntil(canvas, -7, 20));
        assertTrue(GameCanvas.inGame);
        assertNotNull(GameCanvas.game);
    }

    @Test
    public void hidingTheScreenPausesAndTheLeftSoftKeyResumes() {
        toMenu(false);
        // Hiding pauses in state -11; fire is ignored there, and SOFT_LEFT goes back to the menu.
        canvas.hideNotify();
        TestDevice.frame(canvas);
        assertEquals(-11, GameCanvas.currentState);
        TestDevice.press(canvas, TestDevice.FIRE);
        assertEquals(-11, GameCanvas.currentState);
        TestDevice.press(canvas, TestDevice.SOFT_LEFT);
        assertEquals(-6, GameCanvas.currentState);
    }

    @Test
    public void keyMapperMapsArrowsFireSoftKeysAndDigits() {
        // Game keys map to keypad numbers: up 2, down 8, left 4, right 6, fire 5, soft keys 10 and
        // 11; unknown codes give -1.
        assertEquals(2, KeyMapper.mapKey(-1));
        assertEquals(8, KeyMapper.mapKey(-2));
        assertEquals(4, KeyMapper.mapKey(-3));
        assertEquals(6, KeyMapper.mapKey(-4));
        assertEquals(5, KeyMapper.mapKey(-5));
        assertEquals(10, KeyMapper.mapKey(-6));
        assertEquals(11, KeyMapper.mapKey(-7));
        assertEquals(7, KeyMapper.mapKey(TestDevice.digit(7)));
        assertEquals(-1, KeyMapper.mapKey(-8));
        assertEquals(-1, KeyMapper.mapKey('a'));
    }

    @Test
    public void textPanelWrapsAtSpacesAndPages() {
        TextPanel panel = new TextPanel();
        // Proportional face, plain style, small size.
        Font font = Font.getFont(64, 0, 8);
        panel.setFont(font);
        // One pixel wider than "aaa bbb" and two lines tall.
        panel.setBounds(font.stringWidth("aaa bbb") + 1, 2 * font.getHeight());
        panel.setText("aaa bbb ccc/ndd/pee");
        // "aaa bbb" / "ccc" / "dd" fill a page and a half; "/p" starts the third page
        assertEquals(4 * font.getHeight(), panel.textHeight());
        assertEquals(3, panel.getLength());
        panel.setText("");
        // Empty text still counts as one page.
        assertEquals(1, panel.getLength());
        // a word wider than the box is cut, not lost
        panel.setBounds(font.stringWidth("ab"), font.getHeight());
        panel.setText("abcd");
        assertEquals(2, panel.getLength());
    }
}
