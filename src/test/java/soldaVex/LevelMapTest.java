/*
 * Checks LevelMap without the emulator: each test builds the level in memory, with a floor and
 * four actor records, loads it in the same steps as GameCanvas.loadLevel, then calls tick, update
 * and the static helpers directly. Nothing runs in the background, so each tick is exactly one
 * frame, taken when the test calls it. The tests check which actors exist, where the camera is and
 * how pooled and pinned actors are kept.
 */
package soldaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the level's jobs rest on, through LevelMap with its actors on a 60 x 20 map whose
 * bottom two rows are floor.
 */
public class LevelMapTest {

    // Filling the pool, as GameCanvas does once.
    private final LevelMap map = new LevelMap();

    /**
     * Writes a record in the layout Actor.load reads, 19 bytes apart: the type at byte 0, x and y
     * as big-endian shorts at 7 and 9, every other byte zero.
     */
    private static void putRecord(final byte[] data, final int index, final int type, final int x, final int y) {
        final int n = index * 19;
        data[n] = (byte)type;
        data[n + 7] = (byte)(x >> 8);
        data[n + 8] = (byte)x;
        data[n + 9] = (byte)(y >> 8);
        data[n + 10] = (byte)y;
    }

    @Before
    public void loadLevel() {
        GameCanvas.mapWidths[0] = 60;
        GameCanvas.mapHeights[0] = 20;
        final byte[] tiles = new byte[60 * 20];
        // Rows 18 and 19, from index 1080 on, are solid, so feet at 288 = 18 x 16 stand on the
        // floor's top.
        for (int i = 18 * 60; i < tiles.length; ++i) {
            tiles[i] = 1;
        }
        // The player, a monster beside it, a pinned type 7, a monster far right, then 5 stray bytes.
        final byte[] data = new byte[4 * 19 + 5];
        putRecord(data, 0, 0, 40, 288);
        putRecord(data, 1, 2, 50, 288);
        putRecord(data, 2, 7, 100, 288);
        putRecord(data, 3, 3, 800, 288);
        LevelMap.reset();
        LevelMap.regions = new Region[] { new Region(tiles) };
        LevelMap.actorTypeCount = 0;
        // The length passed includes the 5 stray bytes after the records, and the tests expect
        // four actors from them.
        LevelMap.load(data, data.length);
        LevelMap.resetCamera();
        // Update then works from the left edge, where actor 3 at x = 800 is out of reach.
        LevelMap.cameraX = 0;
        this.map.update();
    }

    @Test
    public void loadMakesAnActorARecordAndPinsThePinnedTypes() {
        // All four records count, but actor 3 does not exist yet; the type 7 record is pinned and
        // the type 2 one is not.
        assertEquals(4, LevelMap.actorCount);
        assertEquals(50, LevelMap.actors[1].x >> 8);
        assertEquals(1, LevelMap.actors[2].pinned);
        assertEquals(0, LevelMap.actors[1].pinned);
        assertNull(LevelMap.actors[3]);
    }

    @Test
    public void farActorSpawnsOnlyOnceTheCameraIsWithinItsBox() {
        // Actor 3 at x = 800 is seen from 650; the player is kept at the screen's centre.
        LevelMap.cameraX = 409;
        // At camera 409 the screen's right edge is 649, one short of 650; at 410 it reaches 650,
        // and actor 3 spawns.
        LevelMap.actors[0].x = 529 << 8;
        this.map.tick();
        assertNull(LevelMap.actors[3]);
        LevelMap.cameraX = 410;
        LevelMap.actors[0].x = 530 << 8;
        this.map.tick();
        assertEquals(800, LevelMap.actors[3].x >> 8);
    }

    @Test
    public void cameraStepsTowardThePlayerAndStaysInsideTheMap() {
        // The camera moves 10 px a tick toward the player, so one tick from 0 gives 10; it then
        // stops at 960 - 240 = 720, and cameraY stays 0 because the map is exactly 320 px high.
        LevelMap.actors[0].x = 900 << 8;
        this.map.tick();
        assertEquals(10, LevelMap.cameraX);
        for (int i = 0; i < 100; ++i) {
            this.map.tick();
        }
        assertEquals(60 * 16 - 240, LevelMap.cameraX);
        assertEquals(0, LevelMap.cameraY);
    }

    @Test
    public void targetIsTheOverlappingShownActor() {
        final Actor player = LevelMap.actors[0];
        // The target must overlap and be shown: actor 1, 10 px away, is found; once beaten it is
        // skipped, and at 200 px it is too far.
        assertSame(LevelMap.actors[1], LevelMap.findTargetActor(player));
        LevelMap.actors[1].flags[3] = false;
        assertNull(LevelMap.findTargetActor(player));
        LevelMap.actors[1].flags[3] = true;
        LevelMap.actors[1].x = 200 << 8;
        assertNull(LevelMap.findTargetActor(player));
    }

    @Test
    public void resetMapStateDropsPooledActorsToSpawnAgainFromTheirRecords() {
        // With the camera near x = 800, one tick spawns actor 3; its x is then moved so that the
        // respawn can be seen to come from the record.
        LevelMap.cameraX = 700;
        LevelMap.actors[0].x = 820 << 8;
        this.map.tick();
        LevelMap.actors[3].x = 0;
        final Actor pinned = LevelMap.actors[2];
        final Actor pooled = LevelMap.actors[3];
        // The pinned actor 2 stays the same object, while the pooled actor 3 is dropped until the
        // next tick spawns it.
        LevelMap.resetMapState(true);
        assertNull(LevelMap.actors[3]);
        assertSame(pinned, LevelMap.actors[2]);
        this.map.tick();
        assertEquals(800, LevelMap.actors[3].x >> 8);
        // Actor 3 held pool slot 0, which is free again, so it respawns into the same object.
        assertSame(pooled, LevelMap.actors[3]);
    }

    @Test
    public void actorFallsAndLandsOnTheTileTopUnderItsFeet() {
        final Actor actor = LevelMap.actors[1];
        // From 200 the fall speeds up by 1 px a frame, so 31 updates are enough to land at 288
        // standing; with speedX set, the next update sinks 1 px, snaps back to 288 and gives state
        // 1.
        actor.y = 200 << 8;
        actor.update();
        assertEquals(2, actor.state);
        for (int i = 0; i < 30; ++i) {
            actor.update();
        }
        assertEquals(288, actor.y >> 8);
        assertEquals(0, actor.state);
        actor.speedX = 3 << 8;
        actor.update();
        assertEquals(1, actor.state);
    }
}
