package soldaVex;

import javax.microedition.lcdui.Graphics;

/**
 * A man or monster of the level. x and y are its feet, fixed point with 8 fraction bits, so
 * 40 << 8 is pixel 40. State 0 is standing, 1 walking and 2 in the air.
 */
final class Actor {

    int type;
    int x;
    int y;
    int speedX;
    int speedY;
    int state;
    int[] stateValues = new int[2];
    boolean[] flags = new boolean[4];
    int pinned;
    int focusOffsetX;
    int focusOffsetY;

    /**
     * Clears everything but pinned; the actor is not shown until it loads again.
     */
    void reset() {
        this.type = 0;
        this.x = 0;
        this.y = 0;
        this.speedX = 0;
        this.speedY = 0;
        this.state = 0;
        this.stateValues = new int[2];
        this.flags = new boolean[4];
        this.focusOffsetX = 0;
        this.focusOffsetY = 0;
    }

    /**
     * Reads the record at offset: byte 0 the type, the shorts at 7 and 9 the x and y in pixels.
     */
    void load(final byte[] data, final int offset) {
        this.type = data[offset];
        this.x = GameCanvas.readShortAt(data, offset + 7) << 8;
        this.y = GameCanvas.readShortAt(data, offset + 9) << 8;
        this.speedX = 0;
        this.speedY = 0;
        this.state = 0;
        // flags[3] is the flag the attack clears and findTargetActor requires; loading raises it
        // again.
        this.flags[3] = true;
    }

    void update() {
        // Gravity adds 1 px a frame to the fall, up to 12 px, so a fall never skips a 16 px tile.
        this.speedY = Math.min(this.speedY + 256, 12 << 8);
        this.x += this.speedX;
        this.y += this.speedY;
        final int feetY = this.y >> 8;
        // Falling feet that enter a solid tile stand on its top: feet at 290 land at 288.
        if (this.speedY > 0 && isSolid(this.x >> 8, feetY)) {
            // << binds looser than -, so the whole snapped row top is shifted back to fixed point.
            this.y = feetY - feetY % GameCanvas.tileHeight << 8;
            this.speedY = 0;
            // A standing actor still gains 256 a frame, sinks into the tile and lands here again,
            // so stepping off a ledge starts a fall at once.
            this.state = this.speedX == 0 ? 0 : 1;
        }
        else {
            this.state = 2;
        }
    }

    static boolean isSolid(final int px, final int py) {
        // Division rounds toward zero, so px -8 gives column 0; the check below turns negative
        // pixels away first.
        final int column = px / GameCanvas.tileWidth;
        final int row = py / GameCanvas.tileHeight;
        // Outside the map is open, so an actor falls out of a pit.
        if (px < 0 || py < 0 || column >= GameCanvas.mapWidths[0] || row >= GameCanvas.mapHeights[0]) {
            return false;
        }
        return LevelMap.regions[0].content[row * GameCanvas.mapWidths[0] + column] != 0;
    }

    /**
     * Fills the 16x32 box over its feet, blue for the player and red for the rest.
     */
    void draw(final int cameraX, final int cameraY) {
        final Graphics g = GameCanvas.screenGraphics;
        g.setColor(this == LevelMap.actors[0] ? 0x0000FF : 0xFF0000);
        g.fillRect((this.x >> 8) - 8 - cameraX, (this.y >> 8) - 32 - cameraY, 16, 32);
    }

    /**
     * The 16x32 boxes overlap when the feet are less than 16 apart across and 32 apart up or down.
     */
    boolean intersects(final Actor other) {
        // Whole pixels are compared, so the fraction bits never decide a hit.
        return Math.abs((this.x >> 8) - (other.x >> 8)) < 16 && Math.abs((this.y >> 8) - (other.y >> 8)) < 32;
    }
}
