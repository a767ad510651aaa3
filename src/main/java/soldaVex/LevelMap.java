/*
 * Keeps a level's actor records in a byte buffer of 19-byte entries, creates Actor objects for
 * them from a fixed pool as they come near the camera, updates and draws them, and scrolls the
 * camera after a followed actor. load must run first to fill the buffers, offsets and bounds.
 * update then restores the saved data, reloads live actors and snaps the camera, while tick runs
 * each frame, spawning, updating and easing the camera. All state is static, so the instance
 * methods and the static ones share the same arrays.
 */
package soldaVex;

public final class LevelMap {

    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * poolSize limits both how many pooled actors can be alive at once and how many entries
     * actorTypes can hold.
     */
    private static int poolSize = 105;
    private static Actor[] actorPool = new Actor[LevelMap.poolSize];
    /**
     * actorSlots[i] holds the actor index that pool slot i was handed to, or -1; slotInUse marks
     * whether the slot is taken.
     */
    private static short[] actorSlots = new short[LevelMap.poolSize];
    private static boolean[] slotInUse = new boolean[LevelMap.poolSize];
    /**
     * Indexed by record number; null means not spawned. Entries 0 and 1 and pinned ones are
     * created at load and survive resets.
     */
    static Actor[] actors;
    private static Actor cursorActor = new Actor();
    static int actorCount;
    static Region[] regions;
    /**
     * mapData is the live buffer actors load from; savedMapData is the copy taken at load, and
     * workingMapData is the copy update makes, which resetMapState restores mapData from.
     */
    private static byte[] mapData;
    private static byte[] savedMapData;
    private static byte[] workingMapData;
    private static int[] actorOffsets;
    /**
     * bounds[i] is {minX, minY, maxX, maxY}: the record's position widened by 150 on each side,
     * used by isVisible.
     */
    private static int[][] bounds;
    private static int slowFrames;
    private static int freezeFrames;
    public static int[] actorTypes = new int[LevelMap.poolSize];
    public static int actorTypeCount = 0;
    private static boolean limitCamera = false;
    private static int lastCameraX;
    private static int lastCameraY;
    static int minCameraX;
    static int maxCameraX;

    /**
     * Fills every pool slot with a fresh Actor and marks it free; the pool is static, so another
     * construction replaces all pooled objects.
     */
    public LevelMap() {
        for (int i = 0; i < LevelMap.poolSize; ++i) {
            LevelMap.actorPool[i] = new Actor();
            LevelMap.actorSlots[i] = -1;
            LevelMap.slotInUse[i] = false;
        }
    }

    /**
     * Takes the first free pool slot, records which index owns it, resets that actor and loads it
     * from the record at actorOffsets[index]. Callers rely on a free slot: with none, found stays
     * null and the load below dereferences it.
     */
    private static Actor spawnActor(final int index) {
        Actor found = null;
        for (int i = 0; i < LevelMap.poolSize; ++i) {
            if (!LevelMap.slotInUse[i]) {
                LevelMap.actorSlots[i] = (short)index;
                LevelMap.slotInUse[i] = true;
                LevelMap.actorPool[i].reset();
                found = LevelMap.actorPool[i];
                break;
            }
        }
        LevelMap.actors[index] = found;
        LevelMap.actors[index].load(LevelMap.mapData, LevelMap.actorOffsets[index]);
        return LevelMap.actors[index];
    }

    /**
     * Clears region contents, drops every actor except 0, 1 and pinned ones, and frees all pool
     * slots; pooled objects are reset later, when spawnActor reuses them.
     */
    public static void reset() {
        if (LevelMap.regions != null) {
            for (int i = 0; i < LevelMap.regions.length; ++i) {
                LevelMap.regions[i].content = null;
            }
        }
        if (LevelMap.actors != null) {
            for (int i = 0; i < LevelMap.actorCount; ++i) {
                if (LevelMap.actors[i] != null && i > 1 && LevelMap.actors[i].pinned == 0) {
                    LevelMap.actors[i] = null;
                }
            }
        }
        // Kept actors were made with new at load rather than taken from the pool, so every slot
        // can be freed.
        for (int i = 0; i < LevelMap.poolSize; ++i) {
            LevelMap.actorSlots[i] = -1;
            LevelMap.slotInUse[i] = false;
        }
    }

    /**
     * Restarts the level view: resets regions, the cursor actor and actor 0, restores both buffers
     * from the load-time copy, reloads every existing actor, spawns those now near the camera and
     * snaps the camera onto actor 0.
     */
    public final void update() {
        for (int i = 0; i < LevelMap.regions.length; ++i) {
            LevelMap.regions[i].reset();
        }
        LevelMap.cursorActor.reset();
        LevelMap.actors[0].reset();
        // The restore must come before the reload loop, because actors read their records from
        // mapData.
        System.arraycopy(LevelMap.savedMapData, 0, LevelMap.mapData, 0, LevelMap.savedMapData.length);
        System.arraycopy(LevelMap.savedMapData, 0, LevelMap.workingMapData, 0, LevelMap.savedMapData.length);
        for (int i = 0; i < LevelMap.actorCount; ++i) {
            Actor actor;
            if ((actor = LevelMap.actors[i]) != null) {
                actor.load(LevelMap.mapData, LevelMap.actorOffsets[i]);
            }
        }
        for (int i = 0; i < LevelMap.actorCount; ++i) {
            if (isVisible(LevelMap.cameraX, LevelMap.cameraY, i) && LevelMap.actors[i] == null) {
                spawnActor(i);
            }
        }
        moveCamera(true, LevelMap.actors[0]);
    }

    /**
     * Copies dataLength bytes and splits them into dataLength / 19 records; a trailing partial
     * record is ignored, so 100 bytes give 5 records at offsets 0, 19, 38, 57 and 76. Returns 0 on
     * every path.
     */
    public static int load(final byte[] data, final int dataLength) {
        LevelMap.savedMapData = new byte[dataLength];
        LevelMap.workingMapData = new byte[dataLength];
        LevelMap.mapData = new byte[dataLength];
        System.arraycopy(data, 0, LevelMap.mapData, 0, dataLength);
        System.arraycopy(LevelMap.mapData, 0, LevelMap.savedMapData, 0, dataLength);
        LevelMap.actorOffsets = new int[LevelMap.actorCount = dataLength / 19];
        LevelMap.bounds = new int[LevelMap.actorCount][];
        LevelMap.actors = new Actor[LevelMap.actorCount];
        int i = 0;
        for (int n = 0; i < LevelMap.actorCount; n += 19, ++i) {
            LevelMap.actorOffsets[i] = n;
            // Records 0 and 1 always get an Actor; later ones only when their first byte is one of
            // the listed codes, and those are pinned so resets keep them.
            if (i <= 1) {
                LevelMap.actors[i] = new Actor();
            }
            else if (LevelMap.mapData[i * 19] == 7 || LevelMap.mapData[i * 19] == 25 || LevelMap.mapData[i * 19] == 1 || LevelMap.mapData[i * 19] == 98 || LevelMap.mapData[i * 19] == 97) {
                LevelMap.actors[i] = new Actor();
                LevelMap.actors[i].pinned = 1;
            }
            LevelMap.bounds[i] = new int[4];
            // The 16-bit values at record offsets 7 and 9 are the x and y the bounds are built
            // around: a record at (400, 300) gets {250, 150, 550, 450}.
            LevelMap.bounds[i][0] = GameCanvas.readShortAt(LevelMap.mapData, n + 7) - 150;
            LevelMap.bounds[i][1] = GameCanvas.readShortAt(LevelMap.mapData, n + 9) - 150;
            LevelMap.bounds[i][2] = GameCanvas.readShortAt(LevelMap.mapData, n + 7) + 150;
            LevelMap.bounds[i][3] = GameCanvas.readShortAt(LevelMap.mapData, n + 9) + 150;
            // actorTypeCount is not reset here, so successive loads append. The running total must
            // stay within 105, or this store throws ArrayIndexOutOfBoundsException.
            LevelMap.actorTypes[LevelMap.actorTypeCount] = LevelMap.mapData[n];
            ++LevelMap.actorTypeCount;
        }
        return 0;
    }

    /**
     * Draws each actor whose flags[3] is set, from the highest index down to 0, so lower indices
     * such as actor 0 are painted last and appear on top.
     */
    public static void render() {
        int[] drawOrder = new int[20];
        for (int i = LevelMap.actorCount - 1; i >= 0; --i) {
            Actor actor;
            if ((actor = LevelMap.actors[i]) != null && actor.flags[3]) {
                actor.draw(LevelMap.cameraX, LevelMap.cameraY);
            }
        }
        for (int i = 1; i < drawOrder.length; ++i) {
            Actor actor;
            if (drawOrder[i - 1] != 0 && (actor = LevelMap.actors[drawOrder[i - 1]]) != null && actor.flags[3]) {
                actor.draw(LevelMap.cameraX, LevelMap.cameraY);
            }
        }
        // Restores the clip to the whole 240x320 screen after the actor draws.
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Tests whether the 240x320 view with top-left (x, y) overlaps the record's widened bounds;
     * index 28 counts as visible everywhere. With bounds {250, 150, 550, 450}, a camera at (20, 0)
     * passes since 20 + 240 = 260 >= 250 and 0 + 320 >= 150.
     */
    private static boolean isVisible(final int x, final int y, final int index) {
        if (index == 28) {
            return true;
        }
        if (x <= LevelMap.bounds[index][2] && y <= LevelMap.bounds[index][3] && x + 240 >= LevelMap.bounds[index][0] && y + 320 >= LevelMap.bounds[index][1]) {
            return true;
        }
        return false;
    }

    /**
     * Scans from the highest index down and returns the first drawn actor other than seeker whose
     * state is in the listed set, with states 12 and 14 counting only when stateValues[1] is 0,
     * and which intersects seeker; null when none matches.
     */
    static Actor findTargetActor(final Actor seeker) {
        Actor actor;
        for (int i = LevelMap.actorCount - 1; i >= 0; --i) {
            if ((actor = LevelMap.actors[i]) != null && actor.flags[3] && actor != seeker && (actor.state <= 1 || (actor.state == 12 && actor.stateValues[1] == 0) || actor.state == 2 || actor.state == 15 || (actor.state == 14 && actor.stateValues[1] == 0) || actor.state == 13 || actor.state == 11 || actor.state == 31)) {
                if (seeker.intersects(actor)) {
                    return actor;
                }
            }
        }
        return null;
    }

    /**
     * Per-frame step: walks records from the highest index down, spawning any that has come into
     * view, updates each existing actor, then eases the camera toward the actor at
     * GameCanvas.cameraTargetIndex.
     */
    public final void tick() {
        for (int i = LevelMap.actorCount - 1; i >= 0; --i) {
            Actor actor = LevelMap.actors[i];
            if (isVisible(LevelMap.cameraX, LevelMap.cameraY, i) && actor == null) {
                actor = spawnActor(i);
            }
            if (actor != null) {
                actor.update();
            }
        }
        moveCamera(false, LevelMap.actors[GameCanvas.cameraTargetIndex]);
    }

    /**
     * Turns the distance left to cover into this frame's step. If the distance exceeds the speed,
     * a same-signed speed is subtracted, the rest is bucketed into 1, 2, 4 or 10 pixels, and the
     * speed is added back when it points the same way; otherwise the full distance is returned and
     * the camera lands exactly. Example: diff 50, speed 3 gives 47, bucket 10, plus 3 = 13.
     */
    private static int computeScrollStep(int diff, final int speed) {
        if (Math.abs(diff) > Math.abs(speed)) {
            if (speed != 0 && diff / speed > 0) {
                diff -= speed;
            }
            if (diff > 0) {
                if (diff < 3) {
                    diff = 1;
                }
                else if (diff < 8) {
                    diff = 2;
                }
                else if (diff < 32) {
                    diff = 4;
                }
                else {
                    diff = 10;
                }
                if (speed > 0) {
                    diff += speed;
                }
            }
            else {
                if (diff > -2) {
                    diff = -1;
                }
                else if (diff > -8) {
                    diff = -2;
                }
                else if (diff > -32) {
                    diff = -4;
                }
                else {
                    diff = -10;
                }
                if (speed < 0) {
                    diff += speed;
                }
            }
        }
        return diff;
    }

    /**
     * Restores mapData from workingMapData, drops each non-pinned actor beyond the first two and
     * frees its pool slot, then hides the cursor actor.
     */
    static void resetMapState(final boolean flag) {
        System.arraycopy(LevelMap.workingMapData, 0, LevelMap.mapData, 0, LevelMap.mapData.length);
        for (int i = 0; i < LevelMap.actorCount; ++i) {
            if (LevelMap.actors[i] != null && i > 1 && LevelMap.actors[i].pinned == 0) {
                LevelMap.actors[i] = null;
                // Frees the pool slot that spawned actor i: actor 3 may sit in slot 0.
                for (int j = 0; j < LevelMap.poolSize; ++j) {
                    if (LevelMap.slotInUse[j] && LevelMap.actorSlots[j] == i) {
                        LevelMap.slotInUse[j] = false;
                    }
                }
            }
        }
        if (LevelMap.cursorActor != null) {
            LevelMap.cursorActor.flags[3] = false;
        }
    }

    /**
     * Aims the camera so the actor sits at screen centre (120, 160 pixels in), adding the actor's
     * focus offset unless its state is 8 or more and not 12, 17, 18, 22 or 24. snap jumps the
     * whole way and asks for a full redraw; otherwise each axis eases via computeScrollStep.
     */
    private static void moveCamera(final boolean snap, final Actor actor) {
        int shiftX = 0;
        int shiftY = 0;
        // Positions and speeds are stored times 256, so shifting by 8 gives pixels: an actor at
        // pixel 500 gives targetX 380.
        final int targetX = (actor.x >> 8) - 120;
        final int targetY = (actor.y >> 8) - 160;
        int deltaX;
        int deltaY;
        if (actor.state >= 8 && actor.state != 17 && actor.state != 18) {
            if (actor.state != 12 && actor.state != 24 && actor.state != 22) {
                deltaX = targetX - LevelMap.cameraX;
                deltaY = targetY - LevelMap.cameraY;
            }
            else {
                deltaX = targetX + (actor.focusOffsetX - LevelMap.cameraX);
                deltaY = targetY + (actor.focusOffsetY - LevelMap.cameraY);
            }
        }
        else {
            deltaX = targetX + (actor.focusOffsetX - LevelMap.cameraX);
            deltaY = targetY + (actor.focusOffsetY - LevelMap.cameraY);
        }
        if (snap) {
            GameCanvas.needFullRedraw = true;
            LevelMap.cameraX += deltaX;
            LevelMap.cameraY += deltaY;
        }
        else {
            LevelMap.cameraY += computeScrollStep(deltaY, actor.speedY >> 8);
            LevelMap.cameraX += computeScrollStep(deltaX, actor.speedX >> 8);
            // When limiting is on, the camera stays within minCameraX..maxCameraX and actor 0 is
            // kept at least 24 pixels inside both screen edges.
            if (LevelMap.limitCamera) {
                if (LevelMap.cameraX < LevelMap.minCameraX) {
                    LevelMap.cameraX = LevelMap.minCameraX;
                }
                if (LevelMap.actors[0].x >> 8 < LevelMap.cameraX + 24) {
                    LevelMap.actors[0].x = LevelMap.cameraX + 24 << 8;
                }
                else if (LevelMap.actors[0].x >> 8 > LevelMap.cameraX + 240 - 24) {
                    LevelMap.actors[0].x = LevelMap.cameraX + 240 - 24 << 8;
                }
                if (LevelMap.cameraX > LevelMap.maxCameraX) {
                    LevelMap.cameraX = LevelMap.maxCameraX;
                }
            }
            // These countdowns drop once per eased call and stop at 0.
            if (LevelMap.slowFrames > 0) {
                --LevelMap.slowFrames;
            }
            if (LevelMap.freezeFrames > 0) {
                --LevelMap.freezeFrames;
            }
        }
        // These clamps hold in both modes: the camera stays between 0 and the map size minus the
        // screen, and actor 0 is put back at pixel 16 (4096 >> 8) if it goes further left.
        if (LevelMap.cameraX < 0) {
            LevelMap.cameraX = 0;
        }
        if (LevelMap.actors[0].x >> 8 < 16) {
            LevelMap.actors[0].x = 4096;
        }
        // Map width in pixels is mapWidths[0] * tileWidth; 40 tiles of 16 give 640, so cameraX is
        // capped at 400.
        if (LevelMap.cameraX > GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 240) {
            LevelMap.cameraX = GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 240;
            if (LevelMap.actors[0].x >> 8 > LevelMap.cameraX + 240 - 24) {
                LevelMap.actors[0].x = LevelMap.cameraX + 240 - 24 << 8;
            }
        }
        if (LevelMap.cameraY < 0) {
            LevelMap.cameraY = 0;
        }
        if (LevelMap.cameraY > GameCanvas.mapHeights[0] * GameCanvas.tileHeight - 320) {
            LevelMap.cameraY = GameCanvas.mapHeights[0] * GameCanvas.tileHeight - 320;
            // player fell below the map: lose a tenth of the maximum and respawn
            if ((LevelMap.actors[0].y >> 8) - 64 > GameCanvas.mapHeights[0] * GameCanvas.tileHeight) {
                // With playerStats[2] = 250, a fall costs 25. Reaching 0 or less calls
                // restartLevel. Otherwise the player returns to the stored position.
                GameCanvas.playerStats[1] -= GameCanvas.playerStats[2] / 10;
                if (GameCanvas.playerStats[1] <= 0) {
                    GameCanvas.restartLevel();
                }
                else {
                    LevelMap.actors[0].x = GameCanvas.respawnX;
                    LevelMap.actors[0].y = GameCanvas.respawnY;
                }
            }
        }
        // cameraMoved is true only on calls where the camera moved; a still camera clears it.
        if (LevelMap.lastCameraX == LevelMap.cameraX && LevelMap.lastCameraY == LevelMap.cameraY) {
            GameCanvas.cameraMoved = false;
        }
        else {
            GameCanvas.cameraMoved = true;
            // The last position is stored only on change, so the test above compares against where
            // the camera last moved to.
            LevelMap.lastCameraX = LevelMap.cameraX;
            LevelMap.lastCameraY = LevelMap.cameraY;
        }
    }

    /**
     * Sets the limits to the full map width and turns limiting off.
     */
    public static void resetCamera() {
        LevelMap.minCameraX = 0;
        LevelMap.maxCameraX = GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 240;
        LevelMap.limitCamera = false;
    }
}
