/*
 * Drives the game end to end through the running MIDlet: each test starts it headless, then
 * presses keys on its canvas or moves actors, and sleeps a few 50 ms frames before checking
 * positions, HP and shown flags. The game thread keeps ticking during those sleeps, so tests that
 * edit actors call pause first and resume the loop with startApp. Level and actor state live in
 * static fields of GameCanvas and LevelMap, which the tests read and write directly.
 */
package soldaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/**
 * The game's jobs as the phone runs them: MicroEmulator starts the MIDlet, whose canvas loads
 * map0.bin and runs the game loop every 50 ms.
 */
public class GameCanvasTest {

    private GameCanvas canvas;

    @Before
    public void startTheGame() throws InterruptedException {
        // A MIDlet left over from the previous test is exited first, so its loop does not tick the
        // shared static level beside the new one.
        if (cMIDlet.instance != null) {
            cMIDlet.instance.exit();
        }
        // Afterwards cMIDlet.display holds the GameCanvas that showCanvas set, which the cast
        // relies on.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "soldaVex.cMIDlet" });
        this.canvas = (GameCanvas)cMIDlet.display;
    }

    /**
     * Stops the loop, so that the test can move actors while no tick runs.
     */
    private static void pause() throws InterruptedException {
        cMIDlet.instance.pauseApp();
        // The 100 ms, two frames, let a tick already running finish before the caller edits
        // actors.
        Thread.sleep(100);
    }

    @Test
    public void startLoadsTheLevelWithThePlayerAtItsRecord() {
        // These come from map0.bin: a 60 x 20 tile map with ten actor records, the player's at
        // pixel (40, 288).
        assertEquals(60, GameCanvas.mapWidths[0]);
        assertEquals(20, GameCanvas.mapHeights[0]);
        assertEquals(10, LevelMap.actorCount);
        assertEquals(40, LevelMap.actors[0].x >> 8);
        assertEquals(288, LevelMap.actors[0].y >> 8);
        assertEquals(LevelMap.actors[0].x, GameCanvas.respawnX);
    }

    @Test
    public void keysWalkStopAndJump() throws InterruptedException {
        // Right walks at 3 px a frame, so about six frames in 300 ms move the player past 40.
        this.canvas.keyPressed(Canvas.KEY_NUM6);
        Thread.sleep(300);
        this.canvas.keyReleased(Canvas.KEY_NUM6);
        Thread.sleep(100);
        final int stoppedX = LevelMap.actors[0].x;
        assertTrue(stoppedX >> 8 > 40);
        // Two more frames with no key held must leave x unchanged, because keyReleased set speedX
        // to 0.
        Thread.sleep(200);
        assertEquals(stoppedX, LevelMap.actors[0].x);
        // The jump sets speedY to -10 px a frame and gravity adds 1 px a frame, so after about
        // four frames the feet are still above 288.
        this.canvas.keyPressed(Canvas.KEY_NUM2);
        Thread.sleep(200);
        assertTrue(LevelMap.actors[0].y >> 8 < 288);
    }

    @Test
    public void attackBeatsTheOverlappingActor() throws InterruptedException {
        pause();
        // The test expects this x to make the two boxes overlap, so FIRE clears actor 1's shown
        // flag while the player's stays set.
        LevelMap.actors[0].x = LevelMap.actors[1].x;
        this.canvas.keyPressed(Canvas.KEY_NUM5);
        assertFalse(LevelMap.actors[1].flags[3]);
        assertTrue(LevelMap.actors[0].flags[3]);
    }

    @Test
    public void fallCostsATenthAndAtZeroHpTheLevelStartsAgain() throws InterruptedException {
        pause();
        // A beaten pooled actor (index 3) is back once the level restarts.
        LevelMap.actors[3].flags[3] = false;
        // Feet at y = 400 are below the map, whose 20 rows make it 320 px high.
        LevelMap.actors[0].x = 500 << 8;
        LevelMap.actors[0].y = 400 << 8;
        cMIDlet.instance.startApp();
        Thread.sleep(300);
        // A fall costs 25 of 250 HP and returns the player to the respawn point, but actor 3 stays
        // beaten.
        assertEquals(225, GameCanvas.playerStats[1]);
        assertEquals(GameCanvas.respawnX, LevelMap.actors[0].x);
        assertFalse(LevelMap.actors[3].flags[3]);
        pause();
        // With 25 HP left, the next fall takes HP to 0, so the level restarts: HP is back to 250
        // and actor 3 is shown again.
        GameCanvas.playerStats[1] = 25;
        LevelMap.actors[0].y = 400 << 8;
        cMIDlet.instance.startApp();
        Thread.sleep(300);
        assertEquals(250, GameCanvas.playerStats[1]);
        assertEquals(GameCanvas.respawnX, LevelMap.actors[0].x);
        assertTrue(LevelMap.actors[3].flags[3]);
    }

    @Test
    public void pauseHaltsTheMapUntilTheCanvasIsShownAgain() throws InterruptedException {
        // The walk continues after pause, so x grows again only once startApp ends it.
        this.canvas.keyPressed(Canvas.KEY_NUM6);
        pause();
        final int pausedX = LevelMap.actors[0].x;
        Thread.sleep(200);
        assertEquals(pausedX, LevelMap.actors[0].x);
        cMIDlet.instance.startApp();
        Thread.sleep(200);
        assertTrue(LevelMap.actors[0].x > pausedX);
    }

    @Test
    public void rightSoftKeyLeavesTheGameAndEndsTheLoop() throws InterruptedException {
        this.canvas.keyPressed(Canvas.KEY_NUM6);
        // -7 exits while speedX is still 3 px, so an unchanged x two frames later shows that the
        // loop has stopped.
        this.canvas.keyPressed(-7);
        assertNull(cMIDlet.instance);
        Thread.sleep(100);
        final int leftX = LevelMap.actors[0].x;
        Thread.sleep(200);
        assertEquals(leftX, LevelMap.actors[0].x);
    }
}
