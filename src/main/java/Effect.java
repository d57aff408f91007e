import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A floating label over the field: a damage number (number_large digits, ten cells in a row) with
 * the miss or critical tag (misscrt: two cells in a row, miss then critical), or an item
 * icon. It rises for 12 frames and goes.
 */
public class Effect {
    public int active;
    private int value;
    private int x;
    private int y;
    private int style;
    private int icon;

    /** value -1 means no damage: only the miss tag shows. style 0 plain, 1 miss, 2 critical. */
    public void spawn(int value, int x, int y, int style) {
        this.value = value;
        this.x = x;
        this.y = y;
        this.style = style;
        this.icon = -1;
        // Lives 12 frames; update() lifts it 2 px per frame, so it rises 24 px in all.
        this.active = 12;
    }

    public void spawnIcon(int icon, int x, int y, int style) {
        // spawn() resets icon to -1, so the icon has to be set after it.
        this.spawn(-1, x, y, style);
        this.icon = icon;
    }

    public void update() {
        if (this.active > 0) {
            this.active--;
            this.y -= 2;
        }
    }

    public void draw(Graphics g, int camX, int camY) {
        int sx = this.x - camX;
        int sy = this.y - camY;
        // spawn() always sets icon to -1, so damage numbers never take this path. Icons skip the
        // tag and the digits.
        if (this.icon > -1) {
            Drawing.drawItem(g, this.icon, sx - 8, sy - 16);
            // Leave the full 320x240 clip for whatever draws next.
            g.setClip(0, 0, 320, 240);
            return;
        }
        Image tags = GameCanvas.missCrtImage;
        // The tag shows for a bare miss (value -1, cell 0) or for any style above 0. Style 1 gives
        // cell 0 and style 2 gives cell 1.
        if (tags != null && (this.value < 0 || this.style > 0)) {
            int w = tags.getWidth() >> 1;
            int h = tags.getHeight();
            int cell = this.style == 2 ? 1 : 0;
            g.setClip(sx - (w >> 1), sy - h - 14, w, h);
            // The sheet is shifted left by cell * w so the one-cell clip shows the chosen half.
            // Anchor 20 is TOP|LEFT.
            g.drawImage(tags, sx - (w >> 1) - cell * w, sy - h - 14, 20);
        }
        Image digits = GameCanvas.numberLargeImage;
        if (digits != null && this.value >= 0) {
            int w = digits.getWidth() / 10;
            int h = digits.getHeight();
            String text = Integer.toString(this.value);
            // Centres the number. With 8 px cells, "123" starts 12 px left of sx.
            int left = sx - (w * text.length() >> 1);
            for (int i = 0; i < text.length(); i++) {
                // value is at least 0 here, so every char is a digit 0..9.
                int d = text.charAt(i) - '0';
                g.setClip(left + i * w, sy - h, w, h);
                g.drawImage(digits, left + i * w - d * w, sy - h, 20);
            }
        }
        g.setClip(0, 0, 320, 240);
    }
}
