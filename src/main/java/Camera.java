/**
 * The view of a scene: camX, camY is the map pixel at the screen's top-left corner. It follows one
 * unit (the player, or the one a -28 trigger focuses on), kept inside the map. On a map smaller
 * than the screen the camera sits at mapSize - screenSize, which with BattleScreen's centring offset
 * centres the map.
 */
public class Camera {
    /**
     * camX and camY are never negative unless the map is narrower or shorter than the 320x240
     * screen.
     */
    public int camX;
    public int camY;
    public int targetX;
    public int targetY;
    public boolean moved;
    /**
     * Set again on every update: bit 1 is up, 2 right, 4 down and 8 left.
     */
    public int scrollDir;
    private World world;
    /**
     * -1 means follow the player.
     */
    private int followed;

    public Camera(World world) {
        this.world = world;
        this.followed = -1;
    }

    public void focusOn(int unitIndex) {
        this.followed = unitIndex;
    }

    private void aim() {
        // If neither a followed unit nor a player exists, the target keeps its last value.
        int unit = this.followed < 0 ? this.world.playerIndex : this.followed;
        if (unit < 0) {
            return;
        }
        // The unit is centred, then clamped to [0, map width - 320]. min is applied last, so a map
        // narrower than 320 gives the negative offset that centres it. A unit at x 100 gives 0; on
        // a 640-wide map a unit at x 600 gives 320.
        this.targetX = Math.min(Math.max(this.world.units[unit].x - 160, 0), (this.world.mapCols << this.world.tileShiftX) - 320);
        this.targetY = Math.min(Math.max(this.world.units[unit].y - 120, 0), (this.world.mapRows << this.world.tileShiftY) - 240);
    }

    /** Jumps straight to the target (scene start). */
    public void snap() {
        this.aim();
        this.camX = this.targetX;
        this.camY = this.targetY;
        // Cleared so that the jump is not taken for a scroll.
        this.moved = false;
        this.scrollDir = 0;
    }

    /** Moves half the way to the target each frame (the last pixel at once); scrollDir bits 1 up 2 right 4 down 8 left. */
    public void update() {
        this.aim();
        this.scrollDir = 0;
        if (this.camX != this.targetX) {
            this.scrollDir |= this.targetX > this.camX ? 2 : 8;
            // Integer halving alone would stop 1 pixel short. From 0 to a target of 10, the steps
            // go 5, 7, 8, and then the snap below reaches 10.
            this.camX += (this.targetX - this.camX) / 2;
            if (Math.abs(this.targetX - this.camX) <= 1) {
                this.camX = this.targetX;
            }
        }
        if (this.camY != this.targetY) {
            this.scrollDir |= this.targetY > this.camY ? 4 : 1;
            this.camY += (this.targetY - this.camY) / 2;
            if (Math.abs(this.targetY - this.camY) <= 1) {
                this.camY = this.targetY;
            }
        }
        // True on every frame in which either axis changed.
        this.moved = this.scrollDir != 0;
    }
}
