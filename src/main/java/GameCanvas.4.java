import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas
extends Canvas implements Runnable, PlayerListener {

    public static boolean running;

    public static boolean gameOver;

    public static boolean isSoundOn;

    public static boolean paused;

    public static String[] labels;

    public static Random random;

    public static short[] levelData;

    public static byte[] spriteData;

    public static byte[] tileData;

    public static byte[][] collisionMap;

    public static int[] cameraPos;

    public static short[] animTable;

    public static short[] dimensions;

    public static short[] enemySprites;

    public static int[] playerPos;

    private static int animTick;

    private static int ammo;

    private static int playerState;

    private static int direction;

    private static byte[] keyMapA;

    private static byte[] keyMapB;

    private static int hitTimer;

    private static int invulnTimer;

    private static int frameIndex;

    private static int facing;

    private static int comboCount;

    private static int lockedDirection;

    private static int aimMask;

    private static int[] bulletPos;

    private static byte[] bulletActive;

    private static byte[] bulletPower;

    public static int energy;

    private static int fireLevel;

    private static byte[] bulletAge;

    private static byte[] enemyFlags;

    private static byte[] colorTable;

    private static boolean fireHeld;

    private static int bulletCount;

    public static int extraSpeed;

    private static int[] bossPos;

    private static int[] bossHome;

    private static int bossState;

    private static int menuIndex;

    private static int shootTimer;

    private static int lastBossHealth;

    private static int health;

    private static int shotsFired;

    private static int hitCount;

    private static int[] bossPath;

    private static int patrolSpeed;

    private static int lastLevel;

    private static EnemySprite[] effects;

    private static boolean volleyDone;

    // three shorts per object: x, y and packed flags
    public static short[] objectData;

    public static int objectCount;

    public static EnemySprite[] enemies;

    public static int enemyCount;

    public static int targetIndex;

    public static long elapsedTime;

    public static boolean debugMode;

    private static boolean hitPending;

    private static boolean actionPending;

    public static int levelIndex;

    public static int chosenStage;

    public static int keyCount;

    public static int visibleCount;

    public static int[] screenRect;

    public static int mapWidth;

    public static int scrollX2;

    public static int scrollX;

    public static int scrollY;

    public static int clipW;

    public static int clipH;

    public static final byte[] frameDurations;

    public static final byte[] frameCounts;

    public static final byte[] objectSizes;

    public static final byte[] dropTable;

    private static void chooseTarget() {
        int m;
        int targetX = playerPos[0] + (getFrameWidth(1, frameIndex) >> 1);
        int targetY = playerPos[1] - (getFrameHeight(1, frameIndex) >> 1);
        // Drops the locked target once the player is below its feet, above twice its height, or
        // farther from its centre horizontally than its half width.
        if (targetIndex != -1 && (playerPos[1] > enemies[targetIndex].pos[1] || playerPos[1] < enemies[targetIndex].pos[1] - (enemySprites[(int) (objectSizes[(int) enemies[targetIndex].type] << 1) + 1] << 1) || abs(targetX - enemies[targetIndex].getCenterX()) > abs(enemies[targetIndex].getCenterX() - enemies[targetIndex].pos[0]))) {
            targetIndex = -1;
        }
        // Squared-distance limit, about 328 units.
        int minDist = 107776;
        byte stepIdx = -1;
        // The search window is 720 by 672, centred on the middle of the clip area. Enemies holding
        // a drop are always included.
        int viewportX = scrollX + clipW / 2 - 360;
        int viewportY = scrollY + clipH / 2 - 336;
        int viewportX2 = viewportX + 720;
        int viewportY2 = viewportY + 672;
        visibleCount = 0;
        screenRect = new int[enemyCount];
        for (byte i = 0; i < enemyCount; i = (byte)(i + 1)) {
            if (enemies[i] == null) continue;
            if (enemies[i].itemDrop == 0 && (enemies[i].pos[0] < viewportX || enemies[i].pos[0] > viewportX2 || enemies[i].pos[1] < viewportY || enemies[i].pos[1] > viewportY2)) continue;
            // screenRect lists this tick's window entries for drawEnemies. An entry may be nulled
            // below after being listed, which drawEnemies skips.
            screenRect[visibleCount++] = i;
            enemies[i].update();
            // A candidate must be type 12 or lower, alive, have a zero timer, and sit on the
            // facing side (direction 2 right, 1 left). In state 4 any side counts. The nearest by
            // squared distance wins.
            if ((enemies[i].type <= 12) && enemies[i].health > 0 && enemies[i].timer == 0 && (direction == 2 && enemies[i].getCenterX() >= targetX || direction == 1 && enemies[i].getCenterX() <= targetX || playerState == 4) && (m = (enemies[i].getCenterX() - targetX) * (enemies[i].getCenterX() - targetX) + (enemies[i].getCenterY() - targetY) * (enemies[i].getCenterY() - targetY)) < minDist) {
                stepIdx = i;
                minDist = m;
            }
            // Dead enemies below type 12 are removed once more than 320 below the camera. Type 12
            // goes as soon as it is dead and holds no drop.
            if (enemies[i].type < 12 && enemies[i].health <= 0 && enemies[i].pos[1] - cameraPos[1] > 320) {
                enemies[i] = null;
                continue;
            }
            if (enemies[i].type != 12 || enemies[i].health > 0 || enemies[i].itemDrop != 0) continue;
            enemies[i] = null;
        }
        aimMask = 0;
        if (stepIdx != -1) {
            int dx = enemies[stepIdx].getCenterX() - targetX;
            int dy;
            // Bits: 1 left, 2 right, 8 up, 4 down. Both axes are set when neither offset exceeds
            // twice the other. Example: dx 10, dy -15 gives 2|8 = 10.
            if (abs(dy = enemies[stepIdx].getCenterY() - targetY) <= abs(dx) << 1) {
                if (dx <= 0) {
                    aimMask |= 1;
                } else {
                    aimMask |= 2;
                }
            }
            // In state 2 with no locked target, the vertical bit is not set.
            if (abs(dx) <= abs(dy) << 1 && !(playerState == 2 && targetIndex == -1)) {
                if (dy <= 0) {
                    aimMask |= 8;
                } else {
                    aimMask |= 4;
                }
            }
            // Aiming straight down is only kept in state 4 or on floor type 3.
            if (aimMask == 4 && playerState != 4 && getFloorType() != 3) {
                aimMask = 0;
            }
            // If chooseStep gives -1, there is no aim and fireBullet does nothing.
            if (chooseStep((byte)aimMask, targetX, targetY, stepIdx) == -1) {
                aimMask = 0;
            }
        }
    }

    private static void updateObjects() {
        int i;
        for (i = 0; i < objectCount; i = (int)(i + 1)) {
            // Flag layout per object: bits 0-2 type (index into dropTable), bits 3-7 kind, bits
            // 8-11 blink counter, bits 12-14 fade frame, bit 15 falling. Only kind 3 is processed
            // here.
            if ((objectData[i * 3 + 2] >> 3 & 0x1F) != 3) continue;
            int type = objectData[i * 3 + 2] >> 15 & 1;
            int animFrame = objectData[i * 3 + 2] >> 12 & 7;
            if (type == 1) {
                byte terrainBelowLeft = collisionMap[levelIndex][tileAt(objectData[i * 3] - 8, objectData[i * 3 + 1] + 8) & 0x3F];
                byte terrainBelowRight = collisionMap[levelIndex][tileAt(objectData[i * 3] + 8, objectData[i * 3 + 1] + 8) & 0x3F];
                // Lands when the right probe is not type 2 and at least one probe is outside types
                // 0 and 2. Otherwise it falls 8 units this tick.
                if ((terrainBelowLeft != 0 && terrainBelowLeft != 2 || terrainBelowRight != 0) && terrainBelowRight != 2) {
                    // Snaps to the tile row, then lifts by half the object's height. Example: y
                    // 100 gives (108/16)*16 = 96, minus half the height.
                    objectData[i * 3 + 1] = (short)((objectData[i * 3 + 1] + 8) / 16 * 16 - (dimensions[dropTable[objectData[i * 3 + 2] & 7] * 2 + 1] >> 1));
                } else {
                    objectData[i * 3 + 1] = (short)(objectData[i * 3 + 1] + 8);
                }
                // The fade frame only advances while debugMode is set.
                if (debugMode) {
                    ++animFrame;
                }
            }
            // Frame 7 removes the entry by shifting later entries down, which keeps their order.
            if (animFrame == 7) {
                for (int h = i; h < objectCount - 1; h = (int)(h + 1)) {
                    objectData[h * 3] = objectData[(h + 1) * 3];
                    objectData[h * 3 + 1] = objectData[(h + 1) * 3 + 1];
                    objectData[h * 3 + 2] = objectData[(h + 1) * 3 + 2];
                }
                objectCount = (int)(objectCount - 1);
                continue;
            }

            // Clears bits 12-14 and writes the frame back. The short cast keeps bit 15.
            objectData[i * 3 + 2] = (short)(objectData[i * 3 + 2] & 0xFFFF8FFF | animFrame << 12);
        }
    }

    private static void moveBossAlongPath() {
        if (hitCount == 0) {
            // While hitCount is 0 the boss hovers around its home. A table value of 8192 becomes
            // an offset of 8, since *16>>14 scales by 1/1024. The y index moves twice as fast,
            // wrapping at 40.
            bossPos[0] = bossHome[0] + (levelData[40 - menuIndex] * 16 >> 14);
            bossPos[1] = bossHome[1] + (levelData[(40 - menuIndex) * 2 % 40] * 16 >> 14);
            return;
        }
        int moving = 0;
        int dx = 0;
        int dy = 0;
        // Each axis steps by patrolSpeed and snaps once within one step. Only when both axes
        // arrive does the target advance, wrapping over bossPath.length/2 points.
        if (abs(dx = bossPath[lastLevel << 1] - bossPos[0]) > patrolSpeed) {
            bossPos[0] = bossPos[0] + patrolSpeed * sign(dx);
            moving = 1;
        } else {
            bossPos[0] = bossPath[lastLevel << 1];
        }
        if (abs(dy = bossPath[(lastLevel << 1) + 1] - bossPos[1]) > patrolSpeed) {
            bossPos[1] = bossPos[1] + patrolSpeed * sign(dy);
            moving = 1;
        } else {
            bossPos[1] = bossPath[(lastLevel << 1) + 1];
        }
        if (moving == 0) {
            lastLevel = (byte)((lastLevel + 1) % (bossPath.length >> 1));
        }
    }

    private static void resetBoss() {
        if (levelIndex >= 2) {
            int rightX = playerPos[0] + animTable[frameIndex << 1];
            do {
                // Re-rolls x until the boss width, dimensions[56], straddles neither the player's
                // left edge nor right edge.
                bossPos[0] = bossHome[0] = randomInt(192) + cameraPos[0];
            } while (bossPos[0] + dimensions[56] >= playerPos[0] && bossPos[0] <= playerPos[0] || bossPos[0] + dimensions[56] >= rightX && bossPos[0] <= rightX);
            bossPos[1] = bossHome[1] = 64 + randomInt(32) + cameraPos[1];
        } else {
            bossPos[0] = bossHome[0] = cameraPos[0] + 192;
            bossPos[1] = bossHome[1] = cameraPos[1] + 128;
        }
        byte type = (byte)randomInt(100);
        hitCount = 0;
        // Only even rolls on levels 1, 3 and 4 patrol a path, selected by hitCount 1. All other
        // cases hover.
        if (type % 2 == 0) {
            if (levelIndex == 1) {
                hitCount = 1;
                bossPath = new int[8];
                bossPath[0] = bossPath[6] = cameraPos[0] + 192;
                bossPath[2] = bossPath[4] = cameraPos[0] + 128;
                bossPath[1] = bossPath[3] = cameraPos[1] + 64;
                bossPath[5] = bossPath[7] = cameraPos[1] + 128;
                lastLevel = (byte)randomInt(4);
                bossPos[0] = bossPath[lastLevel << 1];
                bossPos[1] = bossPath[(lastLevel << 1) + 1];
                // Starts on a random waypoint and heads to the next one.
                lastLevel = (byte)((lastLevel + 1) % 4);
                patrolSpeed = 2;
                return;
            }
            if (levelIndex == 3) {
                hitCount = 1;
                bossPath = new int[6];
                bossPath[0] = cameraPos[0] + 192;
                bossPath[2] = cameraPos[0] + 64;
                bossPath[4] = cameraPos[0] + 128;
                bossPath[1] = bossPath[3] = cameraPos[1] + 64 + 32;
                bossPath[5] = cameraPos[1] + 128;
                lastLevel = (byte)randomInt(3);
                bossPos[0] = bossPath[lastLevel << 1];
                bossPos[1] = bossPath[(lastLevel << 1) + 1];
                lastLevel = (byte)((lastLevel + 1) % 3);
                patrolSpeed = 2;
                return;
            }
            if (levelIndex == 4) {
                hitCount = 1;
                bossPath = new int[4];
                bossPath[0] = cameraPos[0] + 192;
                bossPath[2] = cameraPos[0] + 64;
                bossPath[1] = bossPath[3] = cameraPos[1] + 128;
                // Level 4 starts on point 0 heading for point 1, at speed 16.
                lastLevel = (byte)1;
                bossPos[0] = bossPath[0];
                bossPos[1] = bossPath[1];
                patrolSpeed = 16;
            }
        }
    }

    // bit mask of the view edges that the given effect's bounds touch
    private static byte getEdgeMask(int idx) {
        if (effects[idx] == null || effects[idx].health <= 0) {
            return 0;
        }
        int[] bounds = effects[idx].getBounds();
        int[] view = getBounds();
        int[] clamped = getBounds();
        byte mask = 0;
        if (bounds[0] > view[2] || bounds[1] > view[3] || bounds[2] < view[0] || bounds[3] < view[1]) {
            return mask;
        }
        // Shrinks the view copy to the overlap with the effect. A coordinate stays equal to the
        // view's only where the effect reaches or passes that edge.
        for (int j = 0; j < clamped.length / 2; j = (int)(j + 1)) {
            if (bounds[j] > clamped[j]) {
                clamped[j] = bounds[j];
            }
            if (bounds[2 + j] < clamped[2 + j]) {
                clamped[2 + j] = bounds[2 + j];
            }
        }
        for (int j = 0; j < clamped.length; j = (int)(j + 1)) {
            if (view[j] != clamped[j]) continue;
            // Bit index is 2*(j/2)+(1+j)%2. Left edge gives 2, top 1, right 8, bottom 4. An effect
            // crossing only the left edge yields 2.
            mask = (byte)(mask + (1 << (2 * (j / 2) + (1 + j) % 2)));
        }
        return mask;
    }

    private static void updateBoss() {
        if (bossState == -1) {
            return;
        }
        // State 4 falls with speed growing by one per tick.
        if (bossState == 4) {
            bossPos[1] += patrolSpeed;
            patrolSpeed++;
            return;
        }
        updateBossCollision();
        updateBossShots();
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].update();
            }
        }
        // State 0 counts 10 ticks of appearing, then moves for 40 ticks in state 1.
        if (bossState == 0) {
            menuIndex--;
            if (menuIndex == 0) {
                volleyDone = false;
                menuIndex = 40;
                bossState = 1;
            }
            return;
        }
        if (bossState == 2) {
            menuIndex--;
            // Health is snapshotted while vanishing, so the 5-point damage threshold counts only
            // hits within one appearance.
            lastBossHealth = health;
            if (menuIndex == 0) {
                menuIndex = 10;
                bossState = 0;
                resetBoss();
            }
            return;
        }
        if (bossState == 1) {
            moveBossAlongPath();
            menuIndex--;
            // At tick 20 the boss starts its first volley. When the count ends or 5 damage lands,
            // it fires a final one.
            if (menuIndex == 20) {
                shootTimer = frameDurations[levelIndex];
                bossState = 3;
            } else if (health <= 0) {
                playSound(3, 1);
                onBossDefeated();
                bossState = 4;
                playerState = 5;
                patrolSpeed = 4;
            } else if (menuIndex == 0 || health <= lastBossHealth - 5) {
                bossState = 3;
                shootTimer = frameDurations[levelIndex];
                menuIndex = 0;
            }
        }
        if (bossState == 3) {
            shootTimer--;
            // Spawns a shot on every even timer value, into the first free effect slot. With no
            // free slot the shot is skipped.
            if (shootTimer % 2 == 0) {
                int freeSlot = 0;
                short[] shotPos = new short[2];
                shotPos[0] = (short)(bossPos[0] + 6);
                shotPos[1] = (short)(bossPos[1] - getFrameHeight(4, 3) + 17);
                while (freeSlot < effects.length && effects[freeSlot] != null) {
                    ++freeSlot;
                }
                if (freeSlot < effects.length) {
                    shotsFired++;
                    effects[freeSlot] = new EnemySprite((byte)11, shotPos, null, (byte)0);
                    effects[freeSlot].speed = 4;
                }
            }
            if (shootTimer == 0 || shotsFired == frameCounts[levelIndex] || volleyDone) {
                // volleyDone stays set until state 0 ends, so a second volley in the same cycle
                // ends after its first tick.
                volleyDone = true;
                shootTimer = frameDurations[levelIndex];
                if (menuIndex == 0) {
                    menuIndex = 10;
                    bossState = 2;
                } else {
                    bossState = 1;
                }
            }
            if (health <= 0) {
                menuIndex = 10;
                bossState = 2;
            }
        }
    }

    private static void drawPlayer() {
        if (animTick <= 0) return;
        int mirrorX = direction == 1 ? 1 : 0;
        int mirrorGun = direction == 1 ? 1 : 0;
        // hitTimer swings by invulnTimer, which flips sign to bounce the body frame.
        hitTimer = (int)(hitTimer + invulnTimer);
        if (playerState == 0 || playerState == 1) {
            byte baseFrame = playerState == 0 ? (byte)2 : 6;
            if (hitTimer != -1) {
                invulnTimer = (byte)(-invulnTimer);
            }
            frameIndex = (byte)(hitTimer + baseFrame);
        } else if (playerState == 2) {
            frameIndex = 3;
            invulnTimer = (byte)0;
            hitTimer = (byte)0;
        } else if (playerState == 4) {
            if (hitTimer != 0) {
                invulnTimer = (byte)(-invulnTimer);
            }
            frameIndex = (byte)(7 + abs(hitTimer));
            mirrorX = (hitTimer == 0 && invulnTimer < 0) ? 1 : 0;
        } else if (playerState == 3) {
            frameIndex = (byte)9;
            invulnTimer = 0;
            hitTimer = 0;
        } else if (playerState == 5) {
            frameIndex = (byte)10;
            mirrorX = 0;
            invulnTimer = 0;
            hitTimer = 0;
        } else if (playerState == 6) {
            frameIndex = (byte)11;
            invulnTimer = (byte)0;
            hitTimer = (byte)0;
        }
        if (playerState == 4) {
            facing = 1;
            mirrorGun = lockedDirection == 1 ? 1 : 0;
        } else {
            facing = 0;
        }
        if (flagCount((byte)aimMask) != -1) {
            facing = (int)(1 + flagCount((byte)aimMask));
        } else if (!fireHeld) {
            facing = (byte)(1 + flagCount((byte)(1 << direction - 1)));
        }
        // Adds 7 to switch to the second gun frame set, solid above combo 4 and blinking every 100
        // ms below it.
        if (comboCount > 4 || comboCount > 0 && elapsedTime % 200L < 100L) {
            facing = (byte)(facing + 7);
        }
        short drawX = (short)(playerPos[0] - cameraPos[0]);
        short drawY = (short)(playerPos[1] - cameraPos[1]);
        drawSprite(1, frameIndex, drawX, drawY, mirrorX == 0 ? 0 : 1, 36);
        drawY = (short)(drawY - getFrameHeight(1, frameIndex));
        // Gun offsets are stored 14 per body frame, only for body frames up to 8. Mirroring
        // measures from the right edge.
        if (frameIndex <= 8) {
            short gunX;
            if (mirrorGun != 0) {
                gunX = (short)(drawX - keyMapA[14 * frameIndex + facing] + getFrameWidth(1, frameIndex) - getFrameWidth(2, facing));
            } else {
                gunX = (short)(drawX + keyMapA[14 * frameIndex + facing]);
            }
            short gunY = (short)(drawY + keyMapB[14 * frameIndex + facing]);
            drawSprite(2, facing, gunX, gunY, mirrorGun == 0 ? 0 : 1, 20);
        }
        for (int i = 0; i < 6; i = (int)(i + 1)) {
            // Powered bullets blink while fireLevel is below 2.
            if (bulletActive[i] == 0 || bulletPower[i] != 0 && fireLevel < 2 && elapsedTime % 200L < 100L) continue;
            drawSprite(3, (int)(bulletPower[i] * 2 + bulletAge[i]), (int)(bulletPos[i * 2] - cameraPos[0]), (int)(bulletPos[i * 2 + 1] - cameraPos[1]), 0, 3);
        }
    }

    private static void drawEnemies() {
        for (int i = 0; i < visibleCount; i = (int)(i + 1)) {
            if (enemies[screenRect[i]] == null) continue;
            enemies[screenRect[i]].draw();
        }
    }

    private static void drawObjects() {
        int i;
        int frame = 0;
        for (i = 0; i < objectCount; i = (int)(i + 1)) {
            if ((objectData[i * 3 + 2] & 0xF8) >> 3 != 3) continue;
            int drawX = objectData[i * 3] - cameraPos[0];
            int drawY = objectData[i * 3 + 1] - cameraPos[1];
            if (drawX < 0 || drawY < 0 || drawX >= 240 || drawY >= 224) continue;
            int objType = objectData[i * 3 + 2] & 7;
            int specialFlag = objectData[i * 3 + 2] >> 8 & 0xF;
            if (objType != 2) {
                frame = 0;
            } else if (specialFlag % 4 > 1) {
                frame = 1;
            } else if (specialFlag / 4 == 1) {
                frame = 2;
            }
            int blink = objectData[i * 3 + 2] >> 15 & 1;
            int animFrame = objectData[i * 3 + 2] >> 12 & 7;
            // Falling objects blink once their fade frame passes 3.
            if (blink == 0 || animFrame <= 3 || animFrame > 3 && elapsedTime % 200L < 100L) {
                drawSprite(3, dropTable[objType] + frame, drawX, drawY, 0, 3);
            }
            if (objType != 2) continue;
            specialFlag = (specialFlag + 1) % 8;
            objectData[i * 3 + 2] = (short)(objectData[i * 3 + 2] & 0xF0FF | specialFlag << 8);
        }
    }

    private static void drawScene() {
        int i;
        short barLeft = 80;
        short barY = 10;
        drawSprite(4, 4, barLeft, barY, 0, 20);
        // Health 23 draws 3 pips on the upper row and 2 on the lower.
        for (i = 0; i < health % 10; i = (int)(i + 1)) {
            drawSprite(4, 5, (int)(barLeft + 17 + i * 8), (int)(barY - 5), 0, 20);
        }
        for (i = 0; i < health / 10; i = (int)(i + 1)) {
            drawSprite(4, 6, (int)(barLeft + 17 + i * 8), (int)(barY + 3), 0, 20);
        }
        short bossDrawX = (short)(bossPos[0] - cameraPos[0]);
        short bossDrawY = (short)(bossPos[1] - cameraPos[1]);
        int bossAlpha = 0;
        if (bossState == 4) {
            bossAlpha = 2;
        }
        // The boss blinks every 100 ms while appearing or vanishing.
        if (bossDrawX >= -64 && bossDrawX <= 240 && bossDrawY >= -64 && bossDrawY < 320 && (bossState != 0 && bossState != 2 || System.currentTimeMillis() / 100L % 2L != 0L)) {
            drawSprite(4, 3, bossDrawX, bossDrawY, bossAlpha, 36);
        }
        if (bossState == 3 || bossState == 1 && System.currentTimeMillis() / 500L % 2L != 0L) {
            short feetX = (short)(bossDrawX + 12);
            short feetY = (short)(bossDrawY - getFrameHeight(4, 3) + 4);
            int faceFrame = 1;
            int faceFlipped = 0;
            if (bossState == 3) {
                faceFrame = 2;
            } else if (bossState == 0 && menuIndex > 5 || bossState == 2 && menuIndex < 5) {
                faceFrame = 0;
            }
            if (playerPos[0] < bossPos[0]) {
                faceFlipped = 1;
            }
            drawSprite(4, faceFrame, feetX, feetY, faceFlipped, 20);
        }
        for (i = 0; i < effects.length; i = (int)(i + 1)) {
            if (effects[i] == null || bossState == 4) continue;
            effects[i].draw();
        }
    }

    public static void addObject(byte frame, boolean anim, short x, short y) {
        // objectData needs room for objectCount+1 entries.
        objectData[objectCount * 3] = x;
        objectData[objectCount * 3 + 1] = y;
        // object kind 3 stored in bits 3-7
        objectData[objectCount * 3 + 2] = (short)24;
        if (frame == 1) {
            short[] arrn = objectData;
            int n = objectCount * 3 + 2;
            // Frame 1 picks type 0 or 1 from the clock parity. Other frames are stored as given,
            // so they must fit in 3 bits.
            arrn[n] = (short)(arrn[n] | System.currentTimeMillis() % 2L);
        } else if (frame == 2) {
            short[] arrn = objectData;
            int n = objectCount * 3 + 2;
            arrn[n] = (short)(arrn[n] | 2);
        } else {
            short[] arrn = objectData;
            int n = objectCount * 3 + 2;
            arrn[n] = (short)(arrn[n] | frame);
        }
        if (anim) {
            objectData[objectCount * 3 + 2] = (short)(objectData[objectCount * 3 + 2] | 0x8000);
        }
        objectCount = (int)(objectCount + 1);
    }

    private static void fireBullet() {
        if (!fireHeld) return;
        if (bulletCount >= 6) return;
        if (aimMask == 0) return;
        if (playerState == 3) return;
        // Auto-fire continues only at energy 2. Otherwise the button must be pressed again.
        fireHeld = (energy == 2);
        bulletCount++;
        int freeBullet = 0;
        while (freeBullet < 6 && bulletActive[freeBullet] != 0) {
            ++freeBullet;
        }
        if (freeBullet >= 6) return;
        bulletPower[freeBullet] = (byte)energy;
        bulletActive[freeBullet] = (byte)aimMask;
        bulletAge[freeBullet] = 0;
        // Offset index: horizontal 0, down 1, down-diagonal 2, up 3, up-diagonal 4. A combo adds
        // 5.
        byte stepIdx = -1;
        if ((aimMask & 8) == 8) {
            stepIdx = 3;
        }
        if ((aimMask & 4) == 4) {
            stepIdx = 1;
        }
        if ((aimMask & 1) == 1 || (aimMask & 2) == 2) {
            ++stepIdx;
        }
        if (comboCount > 0) {
            stepIdx = (byte)(stepIdx + 5);
        }
        short bulletX = enemyFlags[stepIdx];
        short bulletY = (short)((short)colorTable[stepIdx] - getFrameHeight(1, frameIndex));
        // Body frames above 8 have no gun offsets, so frame 7's are used.
        if (frameIndex > 8) {
            frameIndex = 7;
        }
        int handDirection = direction;
        if (playerState == 4 || playerState == 3) {
            handDirection = (byte)lockedDirection;
        }
        bulletY = (short)(bulletY + keyMapB[14 * frameIndex + facing]);
        if ((bulletActive[freeBullet] & 1) == 1) {
            bulletPos[freeBullet * 2] = playerPos[0] - bulletX - keyMapA[14 * frameIndex + facing] + getFrameWidth(1, frameIndex);
        } else if (bulletActive[freeBullet] == 8 || bulletActive[freeBullet] == 4) {
            if (handDirection == 1) {
                bulletPos[freeBullet * 2] = playerPos[0] - bulletX - keyMapA[14 * frameIndex + facing] + getFrameWidth(1, frameIndex);
            } else {
                bulletPos[freeBullet * 2] = playerPos[0] + bulletX + keyMapA[14 * frameIndex + facing];
            }
        } else {
            bulletPos[freeBullet * 2] = playerPos[0] + bulletX + keyMapA[14 * frameIndex + facing];
        }
        bulletPos[freeBullet * 2 + 1] = playerPos[1] + bulletY;
    }

    private static void updateBullets() {
        int i;
        for (i = 0; i < 6; i = (int)(i + 1)) {
            if (bulletActive[i] == 0) continue;
            if ((bulletActive[i] & 1) == 1) {
                // Bullets move 16 per tick, with extraSpeed added on the horizontal only.
                bulletPos[i * 2] -= 16 + extraSpeed;
            } else if ((bulletActive[i] & 2) == 2) {
                bulletPos[i * 2] += 16 + extraSpeed;
            }
            if ((bulletActive[i] & 4) == 4) {
                bulletPos[i * 2 + 1] += 16;
            } else if ((bulletActive[i] & 8) == 8) {
                bulletPos[i * 2 + 1] -= 16;
            }
            int bullet1 = i;
            bulletAge[bullet1] = (byte)(bulletAge[bullet1] + 1);
            // Power 2 bullets age to 3 and expire. The others alternate between frames 0 and 1.
            if (bulletPower[i] != 2) {
                bulletAge[i] = (byte)(bulletAge[i] % 2);
            }
            byte t = collisionMap[levelIndex][tileAt(bulletPos[i * 2], bulletPos[i * 2 + 1]) & 0x3F];
            int n = i;
            if (t == 1 || bulletAge[n] == 3) {
                bulletActive[n] = (byte)0;
                bulletCount--;
            }
            if (bulletPos[i * 2] - cameraPos[0] < 0 || bulletPos[i * 2] - cameraPos[0] > 240 || bulletPos[i * 2 + 1] - cameraPos[1] < 0 || bulletPos[i * 2 + 1] - cameraPos[1] > 320) {
                bulletActive[i] = (byte)0;
                bulletCount--;
            }
            if (bossState == -1) {
                int j = 0;
                while (j < enemyCount) {
                    if (enemies[j] != null && enemies[j].timer == 0 && isInRect((int)bulletPos[i * 2], (int)bulletPos[i * 2 + 1], enemies[j].getBounds())) {
                        // Damage is 1 << power, so 1, 2 or 4.
                        enemies[j].health = (byte)Math.max(0, (int)(enemies[j].health - (1 << bulletPower[i])));
                        bulletActive[i] = (byte)0;
                        bulletCount--;
                    }
                    ++j;
                }
                continue;
            }
            if (bossState == 4) continue;
            int[] pos = new int[]{bossPos[0], bossPos[1] - getFrameHeight(4, 3), bossPos[0] + getFrameWidth(4, 3), bossPos[1]};
            // The boss only takes hits while moving or shooting.
            if (isInRect((int)bulletPos[i * 2], (int)bulletPos[i * 2 + 1], pos) && (bossState == 1 || bossState == 3)) {
                health = (byte)Math.max(0, health - (1 << bulletPower[i]));
                bulletActive[i] = (byte)0;
                bulletCount--;
            }
            for (int j = 0; j < effects.length; j = (int)(j + 1)) {
                if (effects[j] == null || !isInRect((int)bulletPos[i * 2], (int)bulletPos[i * 2 + 1], effects[j].getBounds())) continue;
                effects[j].health = (byte)Math.max(0, effects[j].health - (1 << bulletPower[i]));
                bulletActive[i] = (byte)0;
                bulletCount--;
            }
        }
    }
}
