package soldaVex;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen: loads the level, runs the game loop, draws the map and reads the keys.
 */
public class GameCanvas extends Canvas implements Runnable {

    static Graphics screenGraphics;
    // The index of the actor the camera follows; 0 is the player.
    static int cameraTargetIndex = 0;
    static boolean needFullRedraw;
    static boolean cameraMoved;
    static int[] mapWidths = new int[1];
    static int[] mapHeights = new int[1];
    static int tileWidth = 16;
    static int tileHeight = 16;
    // Level, HP and maximum HP.
    static int[] playerStats = { 1, 250, 250 };
    // The player's x and y where the level starts, fixed point.
    static int respawnX;
    static int respawnY;
    static int levelIndex = 0;
    private static LevelMap levelMap;
    private static Thread gameThread;
    private static boolean paused;
    private final Image mapImage;

    public GameCanvas() {
        // The game draws the whole 240x320 screen, with no title or soft key bar.
        this.setFullScreenMode(true);
        GameCanvas.levelMap = new LevelMap();
        this.mapImage = Image.createImage(240, 320);
    }

    /**
     * Shows this canvas and ends a pause. The first time, and again after hideCanvas, it loads the
     * level and starts the game loop.
     */
    void showCanvas() {
        // A null thread means no loop runs, so the level is loaded from its file again before a
        // new loop starts.
        if (GameCanvas.gameThread == null) {
            loadLevel();
            GameCanvas.gameThread = new Thread(this);
            GameCanvas.gameThread.start();
        }
        cMIDlet.display = this;
        // Setting the shown canvas anew would make the host hide it, and so pause the game again.
        final Display display = Display.getDisplay(cMIDlet.instance);
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        GameCanvas.paused = false;
    }

    protected void hideNotify() {
        // The loop keeps running while paused but skips the tick and the repaint.
        GameCanvas.paused = true;
    }

    static void hideCanvas() {
        // The loop ends at its next check; the next showCanvas loads the level again.
        GameCanvas.gameThread = null;
    }

    /**
     * Reads map<levelIndex>.bin: shorts width and height in tiles, the tiles row by row, a short
     * byte length, then the actor records.
     */
    private void loadLevel() {
        try {
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/map" + GameCanvas.levelIndex + ".bin"));
            // Both shorts are big-endian and signed.
            GameCanvas.mapWidths[0] = in.readShort();
            GameCanvas.mapHeights[0] = in.readShort();
            final byte[] tiles = new byte[GameCanvas.mapWidths[0] * GameCanvas.mapHeights[0]];
            in.readFully(tiles);
            // This length counts bytes, not records.
            final byte[] actorData = new byte[in.readShort()];
            in.readFully(actorData);
            in.close();
            LevelMap.reset();
            LevelMap.regions = new Region[] { new Region(tiles) };
            LevelMap.load(actorData, actorData.length);
            LevelMap.resetCamera();
            // The first update runs before the respawn point is read, so the respawn point is
            // where actor 0 stands after it.
            GameCanvas.levelMap.update();
            GameCanvas.respawnX = LevelMap.actors[0].x;
            GameCanvas.respawnY = LevelMap.actors[0].y;
        }
        catch (IOException ex) {
            // A short file ends in EOFException, which surfaces here as an unchecked exception
            // with only its message.
            throw new RuntimeException(ex.toString());
        }
    }

    public void run() {
        // The loop ends once hideCanvas drops its thread.
        while (GameCanvas.gameThread == Thread.currentThread()) {
            if (!GameCanvas.paused) {
                GameCanvas.levelMap.tick();
                this.repaint();
                // serviceRepaints waits for paint, so a tick never runs while the frame from the
                // last one is drawn.
                this.serviceRepaints();
            }
            try {
                // At least 50 ms a frame, so at most 20 ticks a second.
                Thread.sleep(50);
            }
            catch (InterruptedException ex) {
            }
        }
    }

    protected void paint(final Graphics g) {
        final int cameraX = LevelMap.cameraX;
        final int cameraY = LevelMap.cameraY;
        // The map image is redrawn only when the camera moved or a full redraw is asked for.
        if (GameCanvas.needFullRedraw || GameCanvas.cameraMoved) {
            GameCanvas.needFullRedraw = false;
            final Graphics mg = this.mapImage.getGraphics();
            mg.setColor(0xFFFFFF);
            mg.fillRect(0, 0, 240, 320);
            mg.setColor(0x808080);
            // Only the tiles in view: the camera at x = 40 starts at column 2.
            for (int row = cameraY / GameCanvas.tileHeight; row < GameCanvas.mapHeights[0] && row * GameCanvas.tileHeight < cameraY + 320; ++row) {
                for (int column = cameraX / GameCanvas.tileWidth; column < GameCanvas.mapWidths[0] && column * GameCanvas.tileWidth < cameraX + 240; ++column) {
                    if (Actor.isSolid(column * GameCanvas.tileWidth, row * GameCanvas.tileHeight)) {
                        mg.fillRect(column * GameCanvas.tileWidth - cameraX, row * GameCanvas.tileHeight - cameraY, GameCanvas.tileWidth, GameCanvas.tileHeight);
                    }
                }
            }
        }
        g.drawImage(this.mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Actor.draw draws through this, so it must be set before render.
        GameCanvas.screenGraphics = g;
        LevelMap.render();
        g.setColor(0x000000);
        // The HP text is drawn last, over the actors.
        g.drawString("HP " + GameCanvas.playerStats[1] + "/" + GameCanvas.playerStats[2], 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 4 or LEFT and 6 or RIGHT walk, 2 or UP jumps from the ground, 5 or FIRE beats the actor the
     * player overlaps, and the right soft key (-7) leaves the game.
     */
    protected void keyPressed(final int keyCode) {
        if (keyCode == -7) {
            cMIDlet.instance.exit();
            // The soft key returns before the game actions, so it never moves the player.
            return;
        }
        final Actor player = LevelMap.actors[0];
        final int action = this.getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            // 3 px a frame either way.
            player.speedX = -3 << 8;
        }
        else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
            player.speedX = 3 << 8;
        }
        else if ((keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) && player.state != 2) {
            // Only from the ground. Gravity takes 1 px off the rise each frame, so the jump rises
            // 9 + 8 + ... + 1 = 45 px.
            player.speedY = -10 << 8;
            player.state = 2;
        }
        else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            final Actor target = LevelMap.findTargetActor(player);
            if (target != null) {
                target.flags[3] = false;
            }
        }
    }

    protected void keyReleased(final int keyCode) {
        final int action = this.getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || action == Canvas.LEFT || action == Canvas.RIGHT) {
            // Releasing either direction stops the walk, even while the other key is still held.
            LevelMap.actors[0].speedX = 0;
        }
    }

    /**
     * HP is back to the maximum, the pooled actors respawn from their records, and the player
     * stands again where the level starts.
     */
    static void restartLevel() {
        GameCanvas.playerStats[1] = GameCanvas.playerStats[2];
        LevelMap.resetMapState(true);
        LevelMap.actors[0].x = GameCanvas.respawnX;
        LevelMap.actors[0].y = GameCanvas.respawnY;
        LevelMap.actors[0].speedX = 0;
        LevelMap.actors[0].speedY = 0;
    }

    /**
     * The signed big-endian short at offset: 0x01 0x2C gives 300, 0xFF 0xFE gives -2.
     */
    static int readShortAt(final byte[] data, final int offset) {
        // The low byte is masked, or 0x80 and above would sign-extend over the high byte.
        return (short)(data[offset] << 8 | data[offset + 1] & 0xFF);
    }
}
