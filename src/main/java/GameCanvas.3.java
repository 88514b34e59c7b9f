import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * All game state is static, so the canvas behaves as one shared game instance and every routine
 * below reads and writes the same fields.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean started;
    public static boolean audioOn;
    public static boolean zoomOut;
    public static boolean vibrationOn;
    public static boolean gameLoaded;
    public static String[] texts;
    public static GameCanvas globalclass;
    public static byte[] blockMap;
    public static byte[] blockTiles;
    public static int[] camera;
    public static int[] prevCamera;
    public static int lockDirection;
    public static int[] lockPosition;
    public static int[] playerPos;
    public static int[] prevPlayerPos;
    public static int score;
    private static int lives;
    private static int gemCount;
    private static int velocityY;
    private static int gravity;
    private static int playerState;
    private static int scrollStep;
    private static int facing;
    private static int inputDirection;
    private static int stepIndex;
    private static int moveAnim;
    private static int playerFrame;
    private static int shieldHits;
    private static short bonusPoints;
    private static int arrowHint;
    private static int aimFlags;
    public static int weaponType;
    private static int weaponTimer;
    private static boolean needsRepaint;
    private static boolean inputLocked;
    private static boolean ropeReleased;
    private static int ropeIndex;
    public static int pushSpeedX;
    private static int[] bossPos;
    private static int[] bossStartPos;
    private static int bossState;
    private static int bossTimer;
    private static int bossMaxHealth;
    private static int bossHealth;
    private static int bossShotCount;
    private static int bossPhase;
    private static GameObject[] bossShots;
    private static boolean levelLoaded;
    public static short[] triggers;
    public static int triggerCount;
    public static GameObject[] objects;
    public static int objectCount;
    public static int platformIndex;
    public static long lastTick;
    private static boolean checkActivators;
    private static boolean checkScrollTriggers;
    private static int lastGroup;
    private static int savedGroup;
    private static int sectionId;
    public static int airDirection;
    public static boolean running;
    public static int level;
    private static int deathPenalty;
    private static boolean syncView;
    public static int viewOffsetX;
    public static int hitBlockX;
    public static int hitBlockY;
    public static int visibleCount;
    public static int[] visibleObjects;
    public static int tick;
    public static int[] lockCamera;
    public static short[][] deathCounts;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static final byte[][] moveSteps;
    public static final int[] levelRows;
    public static final int[] levelColumns;
    public static final byte[] objectFrames;

    // Each trigger takes three shorts: x, y and flags (kind in bits 3..7, group in the high byte).
    private static void checkTriggers() {
        if (playerState == 6) {
            return;
        }
        int index = 0;
        while (index < triggerCount) {
            byte kind = (byte) ((triggers[3 * index + 2] & 0xf8) >> 3 & 0x1f);
            byte group = (byte) (triggers[3 * index + 2] >> 8 & 0xff);
            // activator: wakes every object of its group once the player crosses it
            if (kind == 0 && checkActivators && group > lastGroup) {
                // Low two bits: axis/2 picks the coordinate (0 and 1 x, 2 and 3 y). An even value
                // fires when that coordinate increases past the trigger, an odd one when it
                // decreases past it. For example, 3 fires on moving up across the trigger's y.
                byte axis = (byte) (triggers[3 * index + 2] & 3);
                // The flag is cleared before the test, so only the first activator with a group
                // above lastGroup is tested per call. Groups therefore fire in increasing order.
                checkActivators = false;
                int hit;
                if (axis % 2 == 0) {
                    hit = playerPos[axis / 2] > triggers[3 * index + axis / 2] && prevPlayerPos[axis / 2] <= triggers[3 * index + axis / 2] ? 1 : 0;
                } else {
                    hit = playerPos[axis / 2] <= triggers[3 * index + axis / 2] && prevPlayerPos[axis / 2] > triggers[3 * index + axis / 2] ? 1 : 0;
                }
                if (hit != 0) {
                    for (int n = 0; n < objectCount; n++) {
                        if (objects[n] != null && objects[n].triggerId == group) {
                            objects[n].activate();
                        }
                    }
                    lastGroup = group;
                    // There is no index step here. With checkActivators now false, the same
                    // trigger falls through to the generic branch and is stepped over on the next
                    // pass.
                    continue;
                }
                index++;
                continue;
            }
            // pickup
            if (kind == 3) {
                int[] bounds = getPlayerBounds();
                int hit;
                if ((hit = triggers[3 * index] >= bounds[0] && triggers[3 * index] <= bounds[2] && triggers[3 * index + 1] >= bounds[1]
                        && triggers[3 * index + 1] <= bounds[3] ? 1 : 0) != 0) {
                    byte item;
                    if ((item = (byte) (triggers[3 * index + 2] & 7)) == 5) {
                        shieldHits = 20;
                    }
                    if (item <= 2) {
                        // Items 0 and 1 give 500 points, item 2 gives 1000 and a gem. Every 20
                        // gems turn into an extra life and the count restarts.
                        score += 500 * (item / 2 + 1);
                        if (item == 2) {
                            gemCount++;
                        }
                        if (gemCount == 20) {
                            gemCount = 0;
                            lives++;
                        }
                    } else if (item <= 4) {
                        weaponTimer = 10;
                        // Items 3 and 4 give weapon 1 or 2 with timer 10. Item 7 has no effect but
                        // is still removed.
                        weaponType = (byte) (item - 2);
                    } else if (item == 6) {
                        lives++;
                    }
                    // Removal shifts later triples down one slot. The loop continues without
                    // advancing, so the trigger moved into this slot is tested next.
                    for (int n = index; n < triggerCount - 1; n++) {
                        triggers[3 * n] = triggers[3 * (n + 1)];
                        triggers[3 * n + 1] = triggers[3 * (n + 1) + 1];
                        triggers[3 * n + 2] = triggers[3 * (n + 1) + 2];
                    }
                    triggerCount--;
                    continue;
                }
                index++;
                continue;
            }
            // horizontal scroll lock
            if (kind == 1 && checkScrollTriggers) {
                checkScrollTriggers = false;
                int hit;
                if ((triggers[3 * index + 2] & 1) % 2 == 0) {
                    // Scroll locks fire only within 224 pixels of the trigger's y.
                    hit = playerPos[0] > triggers[3 * index] && prevPlayerPos[0] <= triggers[3 * index] && abs(playerPos[1] - triggers[3 * index + 1]) <= 224 ? 1 : 0;
                } else {
                    hit = playerPos[0] <= triggers[3 * index] && prevPlayerPos[0] > triggers[3 * index] && abs(playerPos[1] - triggers[3 * index + 1]) <= 224 ? 1 : 0;
                }
                if (hit != 0) {
                    savedGroup = lastGroup;
                    sectionId = (byte) ((triggers[3 * index + 2] & 0xff00) >> 8);
                    prepareScrollLock();
                    // Bit 0 picks the side: 0 gives lockDirection 2 and scrollStep 2, 1 gives 4
                    // and 1. Only one scroll trigger is tested per call because the flag is
                    // cleared first.
                    lockDirection = 2 << (triggers[3 * index + 2] & 1);
                    lockPosition[0] = triggers[3 * index];
                    lockPosition[1] = triggers[3 * index + 1];
                    scrollStep = (byte) (2 - (triggers[3 * index + 2] & 1));
                    lockCamera[0] = camera[0];
                    lockCamera[1] = camera[1];
                    if (sectionId == 8) {
                        setEffect(5, 0);
                    }
                    for (int n = index; n < triggerCount - 1; n++) {
                        triggers[3 * n] = triggers[3 * (n + 1)];
                        triggers[3 * n + 1] = triggers[3 * (n + 1) + 1];
                        triggers[3 * n + 2] = triggers[3 * (n + 1) + 2];
                    }
                    triggerCount--;
                    continue;
                }
                index++;
                continue;
            }
            // Kinds 4 and 5 go on to the vertical lock below only while scroll triggers are being
            // checked. Otherwise they are stepped over here like any other unhandled kind.
            if (kind != 4 && kind != 5 || !checkScrollTriggers) {
                // direction hint
                if (kind == 2) {
                    byte side;
                    int hit;
                    if ((side = (byte) ((triggers[3 * index + 2] & 1) % 2)) == 1) {
                        hit = playerPos[0] >= triggers[3 * index] && prevPlayerPos[0] <= triggers[3 * index] && abs(playerPos[1] - triggers[3 * index + 1]) <= 224 ? 1
                                : 0;
                    } else {
                        hit = playerPos[0] <= triggers[3 * index] && prevPlayerPos[0] >= triggers[3 * index] && abs(playerPos[1] - triggers[3 * index + 1]) <= 224 ? 1
                                : 0;
                    }
                    if (hit != 0) {
                        // The hint trigger stays in the list and fires on every crossing, with
                        // inclusive comparisons. Side 1 gives hint 1, side 0 gives hint 2.
                        arrowHint = (byte) (2 - side);
                    }
                    index++;
                    continue;
                }
                // boss arena entrance
                if (kind == 6) {
                    int hit;
                    if ((triggers[3 * index + 2] & 1) % 2 == 0) {
                        hit = playerPos[0] > triggers[3 * index] && prevPlayerPos[0] <= triggers[3 * index] && playerPos[1] <= triggers[3 * index + 1] && bossState == -1 ? 1
                                : 0;
                    } else {
                        hit = playerPos[0] <= triggers[3 * index] && prevPlayerPos[0] > triggers[3 * index] && playerPos[1] <= triggers[3 * index + 1] && bossState == -1 ? 1
                                : 0;
                    }
                    // This needs bossState -1, so a running fight blocks re-entry. The trigger is
                    // not removed, and the retest after continue fails because bossState is now 0.
                    if (hit != 0) {
                        loadResources(5);
                        // Boss resources are loaded and a collection requested before the shot
                        // array is allocated.
                        System.gc();
                        bossState = 0;
                        bossTimer = 10;
                        bossPhase = 0;
                        bossPos[0] = bossStartPos[0] = camera[0] + 192;
                        bossPos[1] = bossStartPos[1] = camera[1] + 128;
                        // Health is 10 plus 5 per level counted from 1: level 0 gives 15, level 2
                        // gives 25. The byte cast keeps the value positive up to level 22.
                        bossHealth = bossMaxHealth = (byte) (10 + (level + 1) * 5);
                        bossShotCount = 0;
                        bossShots = new GameObject[6];
                        continue;
                    }
                    index++;
                    continue;
                }
                index++;
                continue;
            }
            // vertical scroll lock
            checkScrollTriggers = false;
            int hit;
            if (kind == 4) {
                // Kind 4 fires when moving up past the trigger's y, kind 5 when moving down,
                // within 240 pixels horizontally.
                hit = playerPos[1] < triggers[3 * index + 1] && prevPlayerPos[1] >= triggers[3 * index + 1] && abs(playerPos[0] - triggers[3 * index]) <= 240 ? 1 : 0;
            } else {
                hit = playerPos[1] > triggers[3 * index + 1] && prevPlayerPos[1] <= triggers[3 * index + 1] && abs(playerPos[0] - triggers[3 * index]) <= 240 ? 1 : 0;
            }
            if (hit != 0) {
                savedGroup = lastGroup;
                sectionId = (byte) ((triggers[3 * index + 2] & 0xff00) >> 8);
                prepareScrollLock();
                lockDirection = 2 << (triggers[3 * index + 2] & 1);
                lockPosition[0] = triggers[3 * index];
                lockPosition[1] = triggers[3 * index + 1];
                // lockDirection is 2 or 4 from bit 0, so scrollStep is 2 or 1, as for horizontal
                // locks.
                scrollStep = (byte) (4 / lockDirection);
                lockCamera[0] = camera[0];
                lockCamera[1] = camera[1];
                for (int n = index; n < triggerCount - 1; n++) {
                    triggers[3 * n] = triggers[3 * (n + 1)];
                    triggers[3 * n + 1] = triggers[3 * (n + 1) + 1];
                    triggers[3 * n + 2] = triggers[3 * (n + 1) + 2];
                }
                triggerCount--;
                continue;
            }
            index++;
        }
    }

    private static void updateCamera() {
        if (syncView) {
            viewX = camera[0];
            viewY = camera[1];
        }
        // This is saved before the death check, so during death the camera stays put with the
        // previous position equal to the current one.
        prevCamera[0] = camera[0];
        prevCamera[1] = camera[1];
        if (playerState == 6) {
            return;
        }
        if (lockDirection == 2) {
            viewOffsetX = 56;
        } else if (lockDirection == 4) {
            viewOffsetX = viewWidth - 48 - 8;
        }
        // Keeps the player's x 16 pixels right of the lock offset: 56 for lock 2, viewWidth - 56
        // for lock 4.
        int targetX = playerPos[0] + 16 - viewOffsetX;
        int targetY;
        // stop the view at solid blocks in the scroll direction
        if ((targetY = playerPos[1] - (viewHeight - 64)) < viewY) {
            if (scanBlocks(targetX, targetY, viewWidth, viewY - targetY, 1, -1, 192)) {
                // hitBlockY is read as a block index (row * columns + column). A negative value
                // holds the view still.
                if (hitBlockY < 0) {
                    targetY = viewY;
                } else {
                    // Stops with the view top just below the blocking row. For example, index 25
                    // with 10 columns is row 2, giving a top of 192.
                    targetY = (hitBlockY / levelColumns[level] + 1) * 64;
                }
            }
        } else if (targetY > viewY && scanBlocks(viewX, viewY + viewHeight, viewWidth, targetY - viewY, 1, 1, 192)) {
            if (hitBlockY < 0) {
                targetY = viewY;
            } else {
                // Stops with the view bottom at the top of the blocking row.
                targetY = hitBlockY / levelColumns[level] * 64 - viewHeight;
            }
        }
        if (targetX < viewX) {
            if (scanBlocks(targetX, targetY, viewX - targetX, viewHeight, -1, 1, 128)) {
                if (hitBlockX < 0) {
                    targetX = viewX;
                } else {
                    // Stops with the view's left edge just right of the blocking column.
                    targetX = (hitBlockX + 1) % levelColumns[level] * 64;
                }
            }
        } else if (targetX > viewX && scanBlocks(viewX + 240, viewY, targetX - viewX, viewHeight, 1, 1, 64)) {
            if (hitBlockX < 0) {
                targetX = viewX;
            } else {
                // Stops with the view's right edge, 240 pixels from its left, at the blocking
                // column's left edge.
                targetX = hitBlockX % levelColumns[level] * 64 - 240;
            }
        }
        scrollTo(targetX, targetY);
        camera[0] = viewX;
        camera[1] = viewY;
    }

    // Blocks are 64x64 pixels made of 4x4 tiles of 16 pixels.
    public static int getTile(int x, int y) {
        int max = Math.max(0, x);
        int max1 = Math.max(0, y);
        // Negative coordinates clamp to 0 and larger ones wrap around the level size. The block id
        // is the low 6 bits, so there are at most 64 blocks of 16 tile bytes each. Example: x 100,
        // y 70 gives block column 1, row 1, tile row 0, tile column 2.
        int column = max / 64 % levelColumns[level];
        int rowOffset = max1 / 64 % levelRows[level] * levelColumns[level];
        int tileRow = max1 % 64 / 16 * 4;
        int tileColumn = max % 64 / 16;
        byte tile;
        return tile = blockTiles[(blockMap[rowOffset + column] & 0x3f) * 4 * 4 + tileRow + tileColumn];
    }

    private static void movePlayer() {
        prevPlayerPos[0] = playerPos[0];
        prevPlayerPos[1] = playerPos[1];
        if (playerState == 5) {
            // level clear: count the bonus into the score
            if (bonusPoints > 0) {
                // Pays at most 10 bonus points per tick at 10 score each. For example, a bonus of
                // 25 pays 100, 100, then 50 over three ticks.
                byte step = (byte) Math.min(10, bonusPoints);
                bonusPoints -= step;
                score += 10 * step;
            }
            return;
        }
        if (playerState == 6) {
            // The death fall ends once the player is more than 320 pixels below the camera top.
            // Lives never drop below 0, and the death is counted per level and section.
            if (playerPos[1] - camera[1] > 320) {
                lives = (byte) Math.max(0, lives - deathPenalty);
                deathCounts[level][sectionId]++;
                objects = null;
                triggers = null;
                setMode(1);
                resetPlayer();
                startLevel();
                return;
            }
            playerPos[1] = Math.max(0, playerPos[1] - velocityY);
            // Velocity is clamped at -16, so falling never exceeds 16 pixels per tick.
            velocityY = (byte) Math.max(-16, velocityY - gravity);
            return;
        }
        if (playerState == 2) {
            playerPos[0] += pushSpeedX;
            playerPos[1] = Math.max(0, Math.min(levelRows[level] * 64, playerPos[1] - velocityY));
            velocityY = (byte) Math.max(-16, velocityY - gravity);
            running = false;
            if (airDirection == 1) {
                playerPos[0] = Math.max(0, playerPos[0] - 4);
            } else if (airDirection == 2) {
                playerPos[0] = Math.min(levelColumns[level] * 64 - frameWidth(1, 0), playerPos[0] + 4);
            }
            // In the air, input only turns the player and is not cleared, unlike on the ground.
            if (inputDirection != 0) {
                facing = inputDirection;
                return;
            }
        } else {
            if (playerState == 0 || playerState == 1) {
                if (stepIndex > 0) {
                    stepIndex = 0;
                }
                if (inputDirection == 0) {
                    stepIndex = 0;
                    moveAnim = 0;
                } else if (inputDirection == 1) {
                    if (moveAnim == 0) {
                        moveAnim = -1;
                    }
                    playerPos[0] = Math.max(0, playerPos[0] - moveSteps[playerState][stepIndex + 2]);
                } else if (inputDirection == 2) {
                    if (moveAnim == 0) {
                        moveAnim = -1;
                    }
                    // X is clamped between 0 and the level width minus the width of frame 0.
                    playerPos[0] = Math.min(levelColumns[level] * 64 - frameWidth(1, 0), playerPos[0] + moveSteps[playerState][stepIndex + 2]);
                }
                if (inputDirection != 0) {
                    facing = inputDirection;
                }
                // Input is consumed each tick, so a held direction must be set again for the next
                // tick.
                inputDirection = 0;
                return;
            }
            if (playerState == 4 || playerState == 3) {
                if (inputDirection == 0) {
                    stepIndex = 0;
                    moveAnim = 0;
                } else if (inputDirection == 4) {
                    // Climbing moves 12 pixels per tick, direction 4 up and 3 down, clamped to the
                    // level.
                    playerPos[1] = Math.max(0, playerPos[1] - 12);
                    if (moveAnim == 0) {
                        moveAnim = 1;
                    }
                } else if (inputDirection == 3) {
                    playerPos[1] = Math.min(levelRows[level] * 64, playerPos[1] + 12);
                    if (moveAnim == 0) {
                        moveAnim = 1;
                    }
                }
                if (inputDirection != 0) {
                    facing = inputDirection;
                }
                inputDirection = 0;
            }
        }
    }

    private static void checkObjectCollisions() {
        if (playerState == 6) {
            return;
        }
        for (int n = 0; n < visibleCount; n++) {
            int id = visibleObjects[n];
            if (objects[id] != null) {
                byte contact;
                if ((contact = collideObject(id)) == 0) {
                    if (ropeIndex == id) {
                        ropeIndex = 0;
                        ropeReleased = true;
                    }
                } else if (objects[id].type < 12) {
                    // Stomping from the air, or touching with a shield up, damages the enemy and
                    // bounces the player. Either way one of the 20 shield charges is spent when
                    // available. A weak-point contact (16) with a shield costs only a charge,
                    // since collideObject already destroyed the point.
                    if (playerState == 2 && (contact & 4) == 4 || contact != 16 && shieldHits > 0) {
                        shieldHits = (byte) Math.max(0, shieldHits - 1);
                        objects[id].health--;
                        velocityY = 20;
                    } else if (contact == 16 && shieldHits > 0) {
                        shieldHits = (byte) Math.max(0, shieldHits - 1);
                    } else if (contact != 0) {
                        // Every death starts with velocityY 10 and gravity 4. movePlayer then
                        // plays the fall.
                        playerState = 6;
                        velocityY = 10;
                        gravity = 4;
                    }
                } else if (objects[id].type == 12) {
                    // Type 12 kills on any contact while alive, and afterwards only through a weak
                    // point.
                    if (contact != 0 && objects[id].health > 0 || contact == 16 && objects[id].health <= 0) {
                        playerState = 6;
                        velocityY = 10;
                        gravity = 4;
                    }
                } else if (objects[id].type == 17 && objects[id].touched == 0 || objects[id].type == 18
                        || objects[id].type == 19 && shieldHits == 0) {
                    if (contact != 0) {
                        playerState = 6;
                        velocityY = 10;
                        gravity = 4;
                    }
                } else if (objects[id].type > 15 && platformIndex != id) {
                    // rope: grab or let go when reaching its middle
                    if (objects[id].type == 16) {
                        airDirection = 0;
                        int ropeCenter = objects[id].pos[0] + frameWidth(5, objectFrames[16]) / 2;
                        int playerCenter = playerPos[0] + frameWidth(1, playerFrame) / 2;
                        int grab;
                        // A grab needs no other rope held, rope state 0, and the player's centre
                        // past the rope's centre: right of it for direction 0, left of it for
                        // direction 1.
                        if ((grab = ropeIndex != 0 && ropeIndex != id || (objects[id].direction != 0 || playerCenter <= ropeCenter) && (objects[id].direction != 1 || playerCenter >= ropeCenter)
                                ? 0 : 1) != 0 && objects[id].state == 0) {
                            ropeIndex = (byte) id;
                            // Each grab toggles the hold. The first sets the rope state to 1, the
                            // next launches the player with velocityY 48.
                            ropeReleased = !ropeReleased;
                            if (!ropeReleased) {
                                objects[id].state = 1;
                            } else {
                                playerState = 2;
                                velocityY = 48;
                                gravity = 4;
                            }
                        } else if (grab == 0) {
                            ropeIndex = 0;
                            ropeReleased = true;
                        }
                    }
                } else {
                    // platform: stand on it and move along with it
                    if ((contact & 4) == 4 || platformIndex == id) {
                        int step = 4;
                        if (objects[id].type == 15) {
                            step = 16;
                        }
                        if (!running) {
                            playerState = 0;
                        } else {
                            playerState = 1;
                        }
                        velocityY = 0;
                        gravity = 0;
                        playerPos[1] = objects[id].pos[1] - frameHeight(5, objectFrames[objects[id].type]);
                        // Type 15 centres the player on itself until pushSpeedX is set. From then
                        // on it pushes at 16 pixels per tick.
                        if (objects[id].type == 15 && pushSpeedX == 0) {
                            playerPos[0] = objects[id].pos[0] + (frameWidth(5, objectFrames[15]) >> 1) - (frameWidth(1, playerFrame) >> 1);
                        }
                        // Horizontal platforms carry the player 4 pixels per tick (16 for type
                        // 15), but only while platformIndex is not -1.
                        if (objects[id].moveAxis() == 0 && platformIndex != -1) {
                            playerPos[0] += step * objects[id].moveDirection();
                        }
                        platformIndex = (byte) id;
                        if (objects[id].type == 15) {
                            pushSpeedX = 16;
                            airDirection = 0;
                        }
                    }
                    objects[id].touched = 1;
                }
            }
        }
    }

    // Checks contact with the boss and sets the aim flags towards it.
    private static void checkBoss() {
        aimFlags = 0;
        if (playerState != 6 && playerState != 5 && bossState != 0 && bossState != 2) {
            int[] bounds = getPlayerBounds();
            int touching = 0;
            int[] bossBounds;
            (bossBounds = new int[4])[0] = bossPos[0];
            // The boss position is its bottom-left corner. Frame 3 of set 4 gives the box size.
            bossBounds[1] = bossPos[1] - frameHeight(4, 3);
            bossBounds[2] = bossPos[0] + frameWidth(4, 3);
            bossBounds[3] = bossPos[1];
            for (int corner = 0; corner < bounds.length; corner++) {
                // corner%2 picks the left or right edge, corner/2 the top or bottom. touching
                // latches at 1 once any player corner lies in the boss box.
                touching = touching == 0 && !pointInRect(bounds[corner % 2 << 1], bounds[(corner / 2 << 1) + 1], bossBounds) ? 0 : 1;
            }
            if (touching != 0) {
                playerState = 6;
                velocityY = 10;
                gravity = 4;
                return;
            }
            int playerX = playerPos[0] + (frameWidth(1, playerFrame) >> 1);
            int playerY = playerPos[1] - (frameHeight(1, playerFrame) >> 1);
            int dx = bossPos[0] + (frameWidth(3, 28) >> 1) - playerX;
            int dy;
            // A horizontal flag is set when |dy| <= 2|dx|, a vertical one when |dx| <= 2|dy|, so a
            // target near a diagonal sets both. Flags are 1 left, 2 right, 8 up, 4 down. Vertical
            // aim is off in the air.
            if (abs(dy = bossPos[1] - (frameHeight(3, 28) >> 1) - playerY) <= abs(dx) << 1) {
                if (dx <= 0) {
                    aimFlags |= 1;
                } else if (dx >= 0) {
                    aimFlags |= 2;
                }
            }
            if (abs(dx) <= abs(dy) << 1 && playerState != 2) {
                if (dy <= 0) {
                    aimFlags |= 8;
                } else {
                    aimFlags |= 4;
                }
            }
            // Horizontal aim behind the player clears all aiming.
            if ((aimFlags & 1) == 1 && facing == 2 || (aimFlags & 2) == 2 && facing == 1) {
                aimFlags = 0;
            }
            return;
        }
    }

    // Drops off-screen boss shots, checks contact and aims at the nearest one ahead.
    private static void checkBossShots() {
        if (playerState != 6 && playerState != 5 && bossHealth > 0) {
            int nearest = -1;
            // Squared-distance limit: only shots within about 328 pixels are aimed at.
            int nearestDistance = 107776;
            int playerX = playerPos[0] + (frameWidth(1, playerFrame) >> 1);
            int playerY = playerPos[1] - (frameHeight(1, playerFrame) >> 1);
            for (int n = 0; n < bossShots.length; n++) {
                // Shots more than 320 pixels below the camera top, or above it, are dropped and
                // uncounted.
                if (bossShots[n] != null && (bossShots[n].pos[1] - camera[1] > 320 || bossShots[n].pos[1] - camera[1] < 0)) {
                    bossShotCount--;
                    bossShots[n] = null;
                }
                if (bossShots[n] != null && bossShots[n].health > 0) {
                    byte contact = collideBossShot(n);
                    if (playerState == 2 && (contact & 4) == 4) {
                        bossShots[n].health = (byte) Math.max(0, bossShots[n].health - 1);
                        velocityY = 20;
                    } else if (contact != 0) {
                        playerState = 6;
                        velocityY = 10;
                        gravity = 4;
                    }
                    int distance;
                    // Only shots on the side the player faces are candidates.
                    if ((facing == 2 && bossShots[n].centerX() >= playerX || facing == 1 && bossShots[n].centerX() <= playerX) && (distance = (bossShots[n].centerX() - playerX)
                            * (bossShots[n].centerX() - playerX) + (bossShots[n].centerY() - playerY) * (bossShots[n].centerY() - playerY)) < nearestDistance) {
                        nearest = n;
                        nearestDistance = distance;
                    }
                }
            }
            if (nearest != -1) {
                int dx = bossShots[nearest].centerX() - playerX;
                int dy;
                if (abs(dy = bossShots[nearest].centerY() - playerY) <= abs(dx) << 1) {
                    if (dx <= 0) {
                        aimFlags |= 1;
                    } else {
                        aimFlags |= 2;
                    }
                }
                if (abs(dx) <= abs(dy) << 1 && playerState != 2) {
                    if (dy <= 0) {
                        aimFlags |= 8;
                    } else {
                        aimFlags |= 4;
                    }
                }
                // Aiming straight down alone is dropped.
                if (aimFlags == 4) {
                    aimFlags = 0;
                }
            }
            return;
        }
    }

    // Returns 16 for a hit weak point, 4 when standing on the object, else a bit per touching side.
    private static byte collideObject(int id) {
        if (objects[id] != null && objects[id].state >= 0) {
            int[] box = objects[id].getBounds();
            int[] player = getPlayerBounds();
            // A second copy is needed because this one is clipped to the intersection, while
            // player keeps the original edges for the comparison below.
            int[] overlap = getPlayerBounds();
            byte sides = 0;
            if (objects[id].type <= 12 && objects[id].hitPoints != null) {
                for (int n = 0; n < objects[id].hitPoints.length; n += 2) {
                    // Weak points are tested before the health check, so a dead enemy can still be
                    // hit through a living point. Each point fires once and is then destroyed.
                    if (pointInRect(objects[id].hitPoints[n], objects[id].hitPoints[n + 1], player) && objects[id].hitPointAlive[n >> 1] != 0) {
                        objects[id].destroyHitPoint(n >> 1);
                        return 16;
                    }
                }
            }
            // Enemies with no health left collide only through their weak points.
            if (objects[id].type <= 12 && objects[id].health <= 0) {
                return 0;
            }
            // While the player stands on this platform only horizontal overlap counts, so the
            // player stays attached even when the boxes stop touching vertically.
            if (platformIndex == id && player[0] <= box[2] && player[2] >= box[0]) {
                return 4;
            }
            if (box[0] <= player[2] && box[1] <= player[3] && box[2] >= player[0] && box[3] >= player[1]) {
                for (int n = 0; n < overlap.length / 2; n++) {
                    if (box[n] > overlap[n]) {
                        overlap[n] = box[n];
                    }
                    if (box[2 + n] < overlap[2 + n]) {
                        overlap[2 + n] = box[2 + n];
                    }
                }
                for (int n = 0; n < overlap.length; n++) {
                    if (player[n] == overlap[n]) {
                        // Sets a bit for each player edge the object box does not clip: 2 left, 1
                        // top, 8 right, 4 bottom. A player wholly inside the box gives 15. Callers
                        // test bit 4 for landing or stomping.
                        sides += 1 << 2 * (n / 2) + (1 + n) % 2;
                    }
                }
                return sides;
            }
            return 0;
        }
        return 0;
    }
}
