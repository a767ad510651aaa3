package soldaVex;

/**
 * One tile layer of a level, one byte a tile row by row: 0 is open, anything else solid.
 */
final class Region {

    byte[] content;
    private final byte[] tiles;

    Region(final byte[] tiles) {
        this.tiles = tiles;
        this.reset();
    }

    /**
     * Sets the layer in play back to the tiles as loaded.
     */
    void reset() {
        // A copy, so what play writes to content leaves tiles as loaded for the next reset.
        this.content = new byte[this.tiles.length];
        System.arraycopy(this.tiles, 0, this.content, 0, this.tiles.length);
    }
}
