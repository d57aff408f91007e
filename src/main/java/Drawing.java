import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by the screens.
 */
public class Drawing {
    // size of one piece of the ui_dhk frame image: a 3x3 grid of corners, edges and centre
    private static final int PIECE = 8;

    /**
     * Darkens the box towards color; |timer| 0 leaves it as it is and 12 covers it.
     */
    public static void drawFade(Graphics g, int x, int y, int w, int h, int color, int timer) {
        // Negative timers fade the same as positive ones. A timer of 6 gives alpha 127.
        int alpha = Math.min(12, Math.abs(timer)) * 255 / 12;
        // One row is built once and drawn h times, with its alpha applied.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = alpha << 24 | color & 0xffffff;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /**
     * A framed box from the pieces of img: corners, edges tiled, centre tiled. The clip is
     * restored afterwards.
     */
    public static void drawFrame(Graphics g, Image img, int x, int y, int w, int h) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int py = y; py < y + h; py += PIECE) {
            // The first piece row is the top edge and the last the bottom edge. The last row is
            // pulled up to end exactly at y + h, so it may overlap the row before it.
            int row = py == y ? 0 : py + PIECE >= y + h ? 2 : 1;
            int top = row == 2 ? y + h - PIECE : py;
            for (int px = x; px < x + w; px += PIECE) {
                // A box no wider than PIECE draws only the left column.
                int col = px == x ? 0 : px + PIECE >= x + w ? 2 : 1;
                int left = col == 2 ? x + w - PIECE : px;
                // The clip is reset before each clipRect, because clipRect intersects, so the clip
                // would otherwise shrink with every piece.
                g.setClip(cx, cy, cw, ch);
                g.clipRect(left, top, PIECE, PIECE);
                // The image is shifted so the wanted piece falls inside the clip; 20 is TOP |
                // LEFT.
                g.drawImage(img, left - col * PIECE, top - row * PIECE, 20);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawPanel(Graphics g, Image img, int x, int y, int w, int h) {
        drawFrame(g, img, x, y, w, h);
    }

    /**
     * Text with a one-pixel outline in edgeColor, filled with color.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int edgeColor, int color) {
        g.setColor(edgeColor);
        // The four outline copies are drawn first, so the fill on top stays readable.
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Text with a shadow one pixel down and right in shadowColor, filled with color.
     */
    public static void drawShadowText(Graphics g, String s, int x, int y, int anchor, int shadowColor, int color) {
        g.setColor(shadowColor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * The value in 8x9 digit cells of the number image, right-aligned in a field of the given
     * number of digits that starts at x. Cell 11 is the minus sign.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int digits) {
        String s = String.valueOf(value);
        // Shift binds looser than minus, so this is (digits - length) * 8. 42 in a 4-digit field
        // starts at x + 16. A longer value starts left of x.
        int left = x + (digits - s.length() << 3);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            drawCell(g, c == '-' ? 11 : c - '0', left + (i << 3), y);
        }
    }

    /**
     * The '/' of the number image, cell 10.
     */
    public static void drawSlash(Graphics g, int x, int y) {
        drawCell(g, 10, x, y);
    }

    private static void drawCell(Graphics g, int cell, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip limits the drawing to one 8x9 cell, and the image is shifted left by cell * 8
        // to bring that cell into it.
        g.setClip(x, y, 8, 9);
        g.drawImage(GameCanvas.numberSmallImage, x - (cell << 3), y, 20);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * The 16x16 icon of an item, its top-left at x, y: cells of the item image, row-major,
     * getWidth() >> 4 to a row.
     */
    public static void drawItem(Graphics g, int item, int x, int y) {
        // The clip stays set to this 16x16 box after the call.
        g.setClip(x, y, 16, 16);
        int cols = GameCanvas.itemImage.getWidth() >> 4;
        // In a 128-wide image (8 columns), item 17 is column 1, row 2, so the image is drawn at x
        // - 16, y - 32.
        g.drawImage(GameCanvas.itemImage, x - (item % cols << 4), y - (item / cols << 4), 20);
    }

    /**
     * The message bar across the middle of the screen with the message centred on it.
     */
    public static void drawMessage(Graphics g, String msg, Font font) {
        // The full-screen clip undoes any narrower clip left by earlier drawing.
        g.setClip(0, 0, 320, 240);
        g.drawImage(GameCanvas.messageImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(font);
        // The text's top is raised by half the font height, which centres it on y 120.
        drawText(g, msg, 160, 120 - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP, 0, 0xffffff);
    }

    /**
     * The selection box around one cell.
     */
    public static void drawCursor(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xf8b850);
        // drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 fill exactly w by h. The
        // second rectangle sits one pixel inside the first.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Greater than 0 when the {x, y, w, h} boxes overlap; 0 when they do not or either is null.
     */
    public static int overlaps(int[] a, int[] b) {
        if (a == null || b == null) {
            return 0;
        }
        // The comparisons are strict, so boxes that only touch at an edge do not overlap.
        if (a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3]) {
            return 1;
        }
        return 0;
    }

    /**
     * 0..n-1 from the game's random source.
     */
    public static int randomInt(int n) {
        // n must be positive; Random.nextInt throws otherwise.
        return GameCanvas.random.nextInt(n);
    }
}
