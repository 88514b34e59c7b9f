import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    // Steps from (x, y) along the direction mask in 16 pixel tiles while on screen:
    // -1 when a solid tile lies no farther away than the enemy, else the enemy index.
    private static byte chooseStep(byte dirMask, int x, int y, byte enemyIndex)
    {
        if(dirMask == 0)
            return -1;
        int startX = x;
        int startY = y;
        int dx = enemies[enemyIndex].getCenterX() - x;
        int dy = enemies[enemyIndex].getCenterY() - y;
        int enemyDist = dx * dx + dy * dy;
        do
        {
            // Left (bit 1) wins over right (bit 2), and down (bit 4) wins over up (bit 8), so a
            // mask holding both bits of a pair moves only one way.
            if((dirMask & 1) == 1)
                x -= 16;
            else
            if((dirMask & 2) == 2)
                x += 16;
            if((dirMask & 4) == 4)
                y += 16;
            else
            if((dirMask & 8) == 8)
                y -= 16;
            // Only collision value 1 blocks the view; the tile index is masked to 0..63 because
            // each level row of collisionMap holds 64 entries.
            if(collisionMap[levelIndex][tileAt(x, y) & 0x3f] == 1)
            {
                // Both distances stay squared, so no square root is needed. For example, an enemy
                // at dx 30, dy 40 gives 2500, and a wall two steps left gives 32 * 32 = 1024,
                // which is not greater, so the result is -1.
                int wallDist = (x - startX) * (x - startX) + (y - startY) * (y - startY);
                return wallDist > enemyDist ? enemyIndex : -1;
            }
        } while(x - cameraPos[0] >= 0 && x - cameraPos[0] <= 240 && y - cameraPos[1] >= 0 && y - cameraPos[1] <= 320);
        return enemyIndex;
    }

    // 127 advances to the scene that follows the current one.
    private static void changeScene(int scene)
    {
        // The counters are reset for every scene, so each scene starts its timers from 0.
        System.gc();
        animTimer2 = 0;
        frameTicks = 0;
        // 0x7f means advance: 6 leads to 2, 2 to 1, 1 to 3, and 5 to 1. From any other scene the
        // current scene is only re-entered.
        if(scene != 0x7f)
            currentScene = scene;
        else
        if(currentScene == 6)
            currentScene = 2;
        else
        if(currentScene == 2)
        {
            currentScene = 1;
            // While no language has been chosen (chosenStage < 0), the menu opens on list 3, which
            // buildLevelImages fills from the available languages.
            menuFlag = chosenStage >= 0 ? 0 : 3;
        } else
        if(currentScene == 1)
        {
            backdropImage = null;
            currentScene = 3;
        } else
        if(currentScene == 5)
        {
            currentScene = 1;
            menuFlag = 0;
        }
        if(currentScene == 6)
        {
            backdropImages = new Image[7];
            backdropImages[1] = loadImage("/topgam");
            backdropImages[2] = loadImage("/presents");
            backdropImages[3] = loadImage("/ruido0");
            backdropImages[4] = loadImage("/ruido1");
            backdropImages[5] = loadImage("/ruido2");
            backdropImages[6] = loadImage("/ruido3");
            backdropImage = loadImage("/TOKI_SCR");
            loadTables();
            loadSprite(9, "/typo0", 160, hitHeights);
            return;
        }
        if(currentScene == 1)
        {
            unloadSprite(2);
            unloadSprite(1);
            unloadSprite(8);
            setScreen(1);
            if(backdropImage == null)
                backdropImage = loadImage("/TOKI_SCR");
            startLevel(menuFlag);
            return;
        }
        if(currentScene == 2)
        {
            backColor = palette[0];
            setScreen(0);
            if(backdropImage == null)
                backdropImage = loadImage("/TOKI_SCR");
            // Sprites 9 and 10 are loaded only when absent, so scenes that share them do not
            // reload them.
            if(partIndexes[9] == null)
                loadSprite(9, "/typo0", 160, hitHeights);
            healthLevel = 6;
            return;
        }
        if(currentScene == 8)
        {
            if(partIndexes[9] == null)
                loadSprite(9, "/typo0", 160, hitHeights);
            setScreen(1);
            if(partIndexes[10] == null)
                loadSprite(10, "/typo1", 160, hitHeights);
            startGame();
            return;
        }
        if(currentScene == 9)
        {
            setScreen(1);
            loadIntroFrames();
            return;
        }
        if(currentScene == 4)
        {
            setScreen(1);
            unloadSprite(10);
            System.gc();
            if(cheatFlag != 0)
                flagTable[0] = 3;
            resetState();
            loadLevel();
            return;
        }
        if(currentScene == 10)
        {
            setScreen(1);
            loadPromoFrames();
            return;
        }
        if(currentScene == 5)
            return;
        if(currentScene == 11)
        {
            stopMidi();
            if(partIndexes[9] == null)
                loadSprite(9, "/typo0", 160, hitHeights);
            setScreen(1);
            if(partIndexes[10] == null)
                loadSprite(10, "/typo1", 160, hitHeights);
            byte scratchBytes[] = new byte[1];
            scratchBytes[0] = 6;
            Object scratchObject = null;
            boolean scratchFlags[] = new boolean[1];
            scratchFlags[0] = false;
            Object otherScratchObject = null;
            loadSprite(12, "/botones", 6, buttonLayout);
            backgroundImage2 = renderTextColor(lookupString(localeText, 13, 0), palette[2]);
            carouselImages = null;
            System.gc();
            levelId = -1;
            drawMode = 1;
            drawFlag = 1;
            // saveData and aliasBytes are the same array, so name entry edits aliasBytes directly,
            // starting at its first character.
            saveData = aliasBytes;
            aliasCursor = 0;
            animTimer2 = 10;
            return;
        }
        if(currentScene == 12)
        {
            setScreen(1);
            backgroundImage2 = renderTextColor(lookupString(localeText, 15, 0), palette[2]);
            effectImages = null;
            levelFrames = 5;
            bossHealth = 0;
            frameTicks = 0;
            animTimer2 = 10;
            return;
        }
        if(currentScene == 3)
        {
            setScreen(1);
            loadSceneAssets((byte)0);
            return;
        }
        if(currentScene == 7)
        {
            if(partIndexes[9] == null)
                loadSprite(9, "/typo0", 160, hitHeights);
            setScreen(1);
            if(partIndexes[10] == null)
                loadSprite(10, "/typo1", 160, hitHeights);
            loadSceneAssets((byte)1);
            return;
        }
        if(currentScene == 13)
        {
            setScreen(1);
            stopMidi();
            setTitleText((byte)19, (byte)0);
            backgroundImage2 = renderTextColor(lookupString(localeText, 19, 0), palette[2]);
            String lines[] = loadStringArray(8, 5, 0);
            lines[0] = (new StringBuffer()).append(lines[0]).append(((MIDlet) (midlet)).getAppProperty("MIDlet-Name")).toString();
            lines[1] = (new StringBuffer()).append(lines[1]).append(((MIDlet) (midlet)).getAppProperty("MIDlet-Version")).toString();
            // getAppProperty returns null for an absent attribute. The loop below turns nulls into
            // empty strings before rendering.
            lines[3] = ((MIDlet) (midlet)).getAppProperty("MIDlet-Vendor");
            effectImages = new Image[5];
            for(int line = 0; line < 5; line++)
            {
                if(lines[line] == null)
                    lines[line] = "";
                effectImages[line] = renderText(lines[line]);
            }

            levelId = -1;
            drawMode = 0;
            drawFlag = 1;
            bossHealth = 0;
            return;
        }
        if(currentScene == 14)
            showCredits();
    }

    private static void freeResources(int scene)
    {
        // The cases branch on nextScene, so it must be set before this is called. System.gc runs
        // for every scene, including ones with no case.
        switch(scene)
        {
        case -1: 
        case 4: 
            enemies = null;
            objectData = null;
            unloadSprite(5);
            unloadSprite(8);
            unloadSprite(5);
            unloadSprite(4);
            // Scene 7 keeps sprites 1 and 2, and only scene 2 also drops the map and tile data.
            if(nextScene != 7)
            {
                unloadSprite(2);
                unloadSprite(1);
            }
            if(nextScene == 2)
            {
                spriteData = null;
                tileMap = null;
                unloadSprite(0);
                clearMap();
            }
            lastKey = -1;
            hurtTimer = 0;
            break;

        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
            effectImages = null;
            backgroundImage2 = null;
            break;

        case 5:
        case 7:
            lastKey = -1;
            if(nextScene != 11 && nextScene != 8)
            {
                unloadSprite(6);
                backgroundImage = null;
                unloadSprite(7);
            } else
            {
                spriteData = null;
                tileMap = null;
                unloadSprite(0);
                clearMap();
                unloadSprite(6);
                backgroundImage = null;
                unloadSprite(7);
            }
            break;

        case 6:
            stopMidi();
            backdropImages = null;
            break;

        case 3:
            unloadSprite(6);
            backgroundImage = null;
            unloadSprite(7);
            break;

        case 1:
            // Menu assets are freed only when leaving toward 127, 3 or 4. Other targets keep them
            // for a return to the menu.
            if(nextScene != 127 && nextScene != 3 && nextScene != 4)
                break;
            effectImages = null;
            backgroundImage2 = null;
            unloadSprite(10);
            carouselImages = null;
            enemyImages = null;
            itemImages = null;
            unloadSprite(12);
            unloadSprite(11);
            break;
        }
        System.gc();
    }

    private static boolean insertScore()
    {
        boolean placed = false;
        int slot;
        // Using <= puts a new score above an equal old one, so the first row holding that value is
        // the new entry. buildScoreImages depends on that order.
        for(slot = 0; !placed && slot < 5; slot++)
            if(highScoreValues[slot] <= score)
                placed = true;

        // slot is one past the place of the new entry; shift the lower entries down
        for(int shift = 4; shift >= slot; shift--)
        {
            // When no slot qualified, slot ends at 5 and this loop does not run. When the score
            // tops the table, slot is 1, so shift - 1 never goes below 0. The entry at index 4 is
            // always the one dropped.
            highScoreValues[shift] = highScoreValues[shift - 1];
            highNames[shift] = highNames[shift - 1];
        }

        if(placed)
            highScoreValues[slot - 1] = score;
        return placed;
    }

    private static void handleInput()
    {
        // States 5 and 6 ignore every key.
        if(playerState == 6 || playerState == 5)
            return;
        // Here frameTicks holds a key code: 56, 53, 50, 52 and 54 are Canvas.KEY_NUM8, KEY_NUM5,
        // KEY_NUM2, KEY_NUM4 and KEY_NUM6.
        if(frameTicks == 56)
        {
            duck = true;
            if(playerState == 4 || playerState == 3)
            {
                direction = checkpointTimer;
                checkpointTimer = 3;
                return;
            }
            if(playerState == 1 && getFloorType() == 4)
            {
                int tileShift = 0;
                if(collisionMap[levelIndex][tileAt(playerPos[0], playerPos[1]) & 0x3f] != 4)
                    tileShift = 1;
                // This snaps x onto the tile grid. With x 37, a shift of 1 gives 32 + 16 - 12 =
                // 36, and a shift of 0 gives 20.
                playerPos[0] = (playerPos[0] / 16) * 16 + 16 * tileShift - 12;
                playerState = 3;
                dropCount = 0;
                hitTimer = 0;
                invulnTimer = 0;
                checkpointTimer = 3;
                return;
            }
            if(playerState == 0 || playerState == 1)
            {
                playerState = 1;
                checkpointTimer = 0;
                frameTicks = 0;
                return;
            }
        } else
        if(frameTicks == 53)
        {
            if(aimMask == 0)
                aimMask = (byte)(1 << direction - 1);
            fireBullet();
            return;
        }
        if(frameTicks == 50)
        {
            duck = false;
            lastInputTime = System.currentTimeMillis();
            if(playerState == 4 || playerState == 3)
            {
                direction = checkpointTimer;
                checkpointTimer = 4;
                return;
            }
            if(playerState == 0 || getFloorType() == 3 || getFloorType() == 4)
            {
                targetIndex = -1;
                animTimer = 20;
                // Level 4 gets two extra ticks, 22 instead of 20.
                if(levelIndex == 4)
                    animTimer += 2;
                ammo = 4;
                playerState = 2;
                return;
            }
            if(playerState == 1)
            {
                playerState = 0;
                frameTicks = 0;
                return;
            }
        } else
        if(frameTicks == 52)
        {
            checkpointTimer = 1;
            dropCount = 1;
            lastInputTime = System.currentTimeMillis();
            if(playerState == 4 || playerState == 3)
            {
                animTimer = 10;
                ammo = 4;
                playerState = 2;
                direction = 1;
                fireHeld3 = false;
                // This moves x to the start of the next tile, so 37 becomes 48.
                playerPos[0] = (playerPos[0] / 16 + 1) * 16;
                return;
            }
        } else
        if(frameTicks == 54)
        {
            checkpointTimer = 2;
            dropCount = 2;
            lastInputTime = System.currentTimeMillis();
            if(playerState == 4 || playerState == 3)
            {
                animTimer = 10;
                ammo = 4;
                playerState = 2;
                direction = 2;
                fireHeld3 = false;
                playerPos[0] = (playerPos[0] / 16 + 1) * 16;
                return;
            }
        }
    }

    private static void loadTables()
    {
        try
        {
            DataInputStream stream;
            // This retries until openResource returns a stream and never gives up.
            for(stream = null; stream == null; stream = openResource("/tables.bin"));
            keyMapA = new byte[126];
            keyMapB = new byte[126];
            enemyFlags = new byte[10];
            colorTable = new byte[10];
            collisionMap = new byte[5][64];
            // The reads must follow the layout of tables.bin exactly: per-level collision rows of
            // levelHeights[level] bytes, the four byte tables, the five short tables, then the two
            // back tile tables. Any exception is swallowed and leaves later tables unfilled.
            for(int level = 0; level < 5; level++)
                stream.read(collisionMap[level], 0, levelHeights[level]);

            stream.read(keyMapA);
            stream.read(keyMapB);
            stream.read(enemyFlags);
            stream.read(colorTable);
            headRows = new short[28];
            animTable = new short[24];
            dimensions = new short[64];
            enemySprites = new short[64];
            levelData = new short[40];
            backTileA = new byte[160];
            backTileB = new byte[160];
            for(int index = 0; index < headRows.length; index++)
                headRows[index] = stream.readShort();

            for(int index = 0; index < animTable.length; index++)
                animTable[index] = stream.readShort();

            for(int index = 0; index < dimensions.length; index++)
                dimensions[index] = stream.readShort();

            for(int index = 0; index < enemySprites.length; index++)
                enemySprites[index] = stream.readShort();

            for(int index = 0; index < levelData.length; index++)
                levelData[index] = stream.readShort();

            stream.read(backTileA);
            stream.read(backTileB);
            stream.close();
        }
        catch(Exception ignored) { }
    }

    private static void loadLanguages()
    {
        int savedStage = chosenStage;
        compressedData = new byte[6];
        langCount = 0;
        langCodes = new String[6];
        // chosenStage doubles as the loop index because checkLanguageFile reads
        // langCodes[chosenStage]. The saved value is restored afterwards.
        for(chosenStage = 0; chosenStage < 6; chosenStage++)
            langCodes[chosenStage] = lookupString("/lang.txt", (byte)chosenStage, 0);

        for(chosenStage = 0; chosenStage < 6; chosenStage++)
        {
            compressedData[chosenStage] = 1;
            checkLanguageFile();
            // A language counts only when its text file can be read.
            if(compressedData[chosenStage] == 1)
                langCount++;
        }

        chosenStage = savedStage;
        if(chosenStage < 0)
        {
            // pick the language matching the device locale, the first one otherwise
            String locale;
            if((locale = System.getProperty("microedition.locale")) == null)
            {
                chosenStage = 0;
            } else
            {
                // Matching is by prefix, so a locale such as "xx-YY" matches the code "xx". No
                // match leaves 6, which falls back to 0 below.
                for(chosenStage = 0; chosenStage < 6 && !locale.startsWith(langCodes[chosenStage]); chosenStage++);
                introDone = 0;
            }
            if(chosenStage >= 6)
                chosenStage = 0;
        }
    }

    private static void checkLanguageFile()
    {
        localeText = (new StringBuffer()).append("/text__").append(langCodes[chosenStage]).append(".txt").toString();
        if(readResource(localeText) == null)
            compressedData[chosenStage] = 0;
    }

    private static void saveState()
    {
        // This copies the six stored values into the live fields, and restoreState does the exact
        // reverse. A field added to one must be added to the other.
        levelIndex = musicOn;
        lastWeapon = levelOffset;
        actionKind = dashDir;
        animTick = lastHealth;
        animPhase = bonusFlag;
        score = bestScore;
    }

    private static void restoreState()
    {
        musicOn = levelIndex;
        levelOffset = lastWeapon;
        dashDir = actionKind;
        lastHealth = animTick;
        bonusFlag = animPhase;
        bestScore = score;
    }

    private static void drawBackground()
    {
        int noiseFrame = animTimer2;
        int period = randomInt(15) + 1;
        // This is always 0 or 1. With period 10 and timer 17, it gives 7 * 2 / 10 = 1, which turns
        // the random jitter on.
        int shake = (animTimer2 % period * 2) / period;
        for(int y = 0; y < 321; y += 32)
        {
            for(int x = 0; x < 240; x += 32)
            {
                activeGraphics.setClip(x, y, 32, 32);
                // Cells step through the three noise images so neighbouring cells differ. Rows run
                // to y 320, so 11 rows cover the 321-pixel height.
                activeGraphics.drawImage(backdropImages[3 + noiseFrame % 3], x, y, 0);
                noiseFrame++;
            }

        }

        activeGraphics.setClip(0, 0, 240, 321);
        activeGraphics.setColor(palette[4]);
        // One dark line on every other row gives 160 lines over 320 pixels.
        for(int line = 0; line < 160; line++)
            activeGraphics.fillRect(0, line * 2, 240, 1);

        // The logo is skipped on frames that are a multiple of a random modulus, which makes it
        // flicker. Anchor 3 is HCENTER | VCENTER.
        if(animTimer2 % (30 + randomInt(5)) != 0)
            activeGraphics.drawImage(backdropImages[1], 120 + randomInt(4) * shake, 160 + randomInt(3) * shake, 3);
        if(animTimer2 % (20 + randomInt(6)) != 0)
            activeGraphics.drawImage(backdropImages[2], (240 - backdropImages[2].getWidth()) + randomInt(2) * shake, (321 - backdropImages[2].getHeight() * 2) + randomInt(1) * shake, 0);
    }

    private static void handleMenuKey()
    {
        if(frameTicks == -6 || frameTicks == -7)
        {
            // The first press opens the pause menu and stops the music. The next press resumes on
            // choice 0, using track 5 when actionKind is 8, or quits to scene 2 on choice 1.
            if(menuStage == 0)
            {
                stopMidi();
                menuStage = -1;
                menuChoice = 0;
            } else
            {
                if(menuChoice == 0)
                {
                    if(actionKind != 8)
                        playMidi(0, 0);
                    else
                        playMidi(5, 0);
                    needsRedraw = true;
                }
                if(menuChoice != 0)
                {
                    difficulty2 = 1;
                    nextScene = 2;
                    menuFlag = 0;
                    saveHighScore();
                }
                menuStage = 0;
            }
            // Setting frameTicks to 0 consumes the key so it is not handled again.
            frameTicks = 0;
        } else
        if(frameTicks == 50)
        {
            if(menuStage != 0 && menuChoice != 0)
            {
                menuChoice = 0;
                frameTicks = 0;
            }
        } else
        if(frameTicks == 56 && menuStage != 0 && menuChoice != 1)
        {
            menuChoice = 1;
            frameTicks = 0;
        }
    }

    private static void drawMenu()
    {
        if(menuStage == 0)
            return;
        if(followCamera)
        {
            paintScene();
            clipEnabled = true;
            if(bossState == -1)
            {
                drawEnemies();
                drawObjects();
            } else
            {
                drawScene();
            }
            drawPlayer();
            clipEnabled = false;
            paintHud();
        }
        activeGraphics.setColor(palette[0]);
        activeGraphics.fillRect(20, 80, 200, fontHeight * 2 + 2);
        activeGraphics.setColor(palette[5]);
        activeGraphics.fillRect(21, 81, 198, fontHeight * 2);
        activeGraphics.setColor(palette[6]);
        // The highlight bar covers the row of menuChoice, one fontHeight per row.
        activeGraphics.fillRect(21, 81 + menuChoice * fontHeight, 198, fontHeight);
        activeGraphics.setColor(palette[1]);
        drawText(lookupString(localeText, 0, 0), 120, 81, 17);
        drawText(lookupString(localeText, 1, 0), 120, 81 + fontHeight, 17);
    }

    private static void startLevel(int level)
    {
        levelId = level;
        menuSelection = -1;
        currentMusic2 = 0;
        spriteData = null;
        tileMap = null;
        unloadSprite(0);
        enemies = null;
        objectData = null;
        levelNames = null;
        System.gc();
        if(partIndexes[9] == null)
            loadSprite(9, "/typo0", 160, hitHeights);
        if(partIndexes[10] == null)
            loadSprite(10, "/typo1", 160, hitHeights);
        System.gc();
        fontVariant = 0;
        if(partIndexes[11] == null)
        {
            loadSprite(11, "/iconos_fases", 5, iconLayout);
            System.gc();
        }
        if(enemyImages == null)
            loadAltMenuImages();
        if(partIndexes[12] == null)
            loadSprite(12, "/botones", 6, buttonLayout);
        bossHealth = 0;
        // Level 4 builds its own carousel in startGame, so no option images are built here.
        if(levelId != 4)
            buildLevelImages(flagTable[levelId]);
        stopMidi();
        if(levelId == 1)
        {
            playMidi(2, 1);
            gameOverShown = true;
        }
        if(levelId == 0)
        {
            playMidi(0, 0);
            if(lastKey >= 0)
                bgmId = lastKey;
        }
    }

    private static void buildLevelImages(byte newBgm)
    {
        // 127 keeps the current bgmId.
        if(newBgm != 127)
            bgmId = newBgm;
        carouselImages = null;
        System.gc();
        int count = directionTable[levelId];
        if(levelId == 0 && currentLang == null)
            count--;
        else
        if(levelId == 3)
            count = langCount;
        // The first half holds the normal images and the second half the alternate ones, at
        // itemCount + count.
        carouselImages = new Image[count << 1];
        drawMode = 1;
        drawFlag = 1;
        int groupStart = 0;
        int suffixStart = 0;
        // groupStart sums the sizes of the groups before levelId. suffixStart sums all groups, so
        // value images follow every option group. With group sizes 4 and 3 and levelId 1,
        // groupStart is 4 and suffixStart is 7.
        for(int group = 0; group < directionTable.length; group++)
        {
            suffixStart += directionTable[group];
            if(group < levelId)
                groupStart += directionTable[group];
        }

        itemCount = 0;
        scores = new int[count];
        for(int entry = 0; entry < count; entry++)
        {
            // Skipping entry 0 makes itemCount trail entry, so scores maps each item back to its
            // entry.
            if(levelId == 2 && entry == 0)
                continue;
            scores[itemCount] = entry;
            int altSlot = itemCount + count;
            fill:
            {
                if(levelId != 2 || entry != 0 && entry != 1 && entry != 3)
                {
                    if(levelId == 3)
                    {
                        int seen = -1;
                        byte langIndex = 0;
                        do
                        {
                            if(langIndex >= compressedData.length)
                                break fill;
                            if(compressedData[langIndex] == 1)
                                seen++;
                            if(seen == entry)
                                break;
                            langIndex++;
                        } while(true);
                    }
                    carouselImages[itemCount] = enemyImages[groupStart + entry];
                    carouselImages[altSlot] = itemImages[groupStart + entry];
                    break fill;
                }
                // option image joined with the image of its current value
                int suffixIndex = 0;
                int width = enemyImages[groupStart + entry].getWidth();
                int height = enemyImages[groupStart + entry].getHeight();
                if(entry == 0)
                    suffixIndex = bestTime;
                else
                if(entry == 1)
                    suffixIndex = lineCount;
                else
                if(entry == 3)
                    suffixIndex = difficulty;
                int totalWidth = width + enemyImages[suffixStart + suffixIndex].getWidth();
                // The option image and its current value image are joined side by side, with
                // anchor 20 (TOP | LEFT).
                carouselImages[itemCount] = Image.createImage(totalWidth, height);
                activeGraphics = carouselImages[itemCount].getGraphics();
                drawBitmap(enemyImages[groupStart + entry], 0, 0, 20);
                drawBitmap(enemyImages[suffixStart + suffixIndex], enemyImages[groupStart + entry].getWidth(), 0, 20);
                carouselImages[altSlot] = Image.createImage(totalWidth, height);
                activeGraphics = carouselImages[altSlot].getGraphics();
                drawBitmap(itemImages[groupStart + entry], 0, 0, 20);
                drawBitmap(itemImages[suffixStart + suffixIndex], enemyImages[groupStart + entry].getWidth(), 0, 20);
                // drawBitmap draws into activeGraphics, so it must point back at the screen once
                // the images are built.
                activeGraphics = screenGraphics;
            }
            itemCount++;
        }

        carouselOffsetX = 120;
        bannerY = 320;
        carouselTargetX = 0;
        carouselState = 3;
    }

    private static void startGame()
    {
        // startLevel(4) skips buildLevelImages, so the carousel is built below, after the scene is
        // forced to 8.
        startLevel(4);
        setTitleText((byte)6, (byte)0);
        buildScoreImages();
        facingLeft2 = false;
        levelId = 4;
        currentScene = 8;
        carouselImages = null;
        System.gc();
        buildCarouselMenu();
        drawMode = 1;
        drawFlag = 1;
        saveHighScore();
    }

    private static void buildScoreImages()
    {
        Image parts[] = new Image[2];
        effectImages = new Image[6];
        // fontVariant selects the font used by renderText, so it must be set before each call.
        fontVariant = 1;
        for(int row = 0; row < 5; row++)
        {
            parts[0] = renderText(new String(highNames[row]));
            parts[1] = renderText(String.valueOf(highScoreValues[row]));
            effectImages[row] = Image.createImage(185, parts[0].getHeight());
            activeGraphics = effectImages[row].getGraphics();
            activeGraphics.setColor(palette[6]);
            activeGraphics.fillRect(0, 0, 185, effectImages[row].getHeight());
            drawBitmap(parts[0], 0, 0, 20);
            // Anchor 24 is TOP | RIGHT, so scores line up at the right edge of the 185-pixel row.
            drawBitmap(parts[1], 184, 0, 24);
            if(highScoreValues[row] == score)
            {
                fontVariant = 0;
                // Slot 5 gets a copy of the new entry in font variant 0, and the row itself is
                // redrawn with the entered name.
                parts[0] = renderText(new String(aliasBytes));
                parts[1] = renderText(String.valueOf(score));
                effectImages[5] = Image.createImage(185, parts[0].getHeight());
                activeGraphics = effectImages[5].getGraphics();
                activeGraphics.setColor(palette[6]);
                activeGraphics.fillRect(0, 0, 185, effectImages[5].getHeight());
                drawBitmap(parts[0], 0, 0, 20);
                drawBitmap(parts[1], 184, 0, 24);
                fontVariant = 1;
                parts[0] = renderText(new String(aliasBytes));
                parts[1] = renderText(String.valueOf(score));
                effectImages[row] = Image.createImage(185, parts[0].getHeight());
                activeGraphics = effectImages[row].getGraphics();
                activeGraphics.setColor(palette[6]);
                activeGraphics.fillRect(0, 0, 185, effectImages[row].getHeight());
                drawBitmap(parts[0], 0, 0, 20);
                drawBitmap(parts[1], 184, 0, 24);
                activeGraphics = screenGraphics;
                highNames[row] = aliasBytes;
                saveHighScore();
            }
        }

    }

    public static boolean running;
    public static boolean isSoundOn;
    public static boolean fireHeld;
    public static boolean gameOverShown;
    public static boolean gameOver;
    public static int lastKey;
    public static boolean needsRedraw;
    public static int itemCount;
    public static int scores[];
    public static Random random;
    public static byte saveData[];
    public static String currentText;
    public static int aliasCursor;
    public static short levelData[];
    public static byte tileMap[];
    public static byte spriteData[];
    public static byte collisionMap[][];
    public static int markers[];
    public static int cameraPos[];
    public static short animTable[];
    public static short headRows[];
    public static short dimensions[];
    public static short enemySprites[];
    public static int playerPos[];
    public static int score;
    private static int animTick;
    private static int animPhase;
    private static int animTimer;
    private static int ammo;
    private static int playerState;
    private static int direction;
    private static int checkpointTimer;
    private static byte keyMapA[];
    private static byte keyMapB[];
    private static int hitTimer;
    private static int invulnTimer;
    private static short bobOffset;
    private static int aimMask;
    private static byte bulletPower[];
    private static byte bulletAge[];
    private static byte enemyFlags[];
    private static byte colorTable[];
    private static boolean fireHeld3;
    private static int bossState;
    private static int hurtTimer;
    private static int difficulty;
    public static short objectData[];
    public static int objectCount;
    public static EnemySprite enemies[];
    public static int enemyCount;
    public static int targetIndex;
    public static long lastInputTime;
    private static int lastWeapon;
    private static int actionKind;
    public static Image backgroundImage;
    public static byte animState;
    public static byte menuStage;
    public static byte menuChoice;
    public static int fontVariant;
    public static byte backTileA[];
    public static byte backTileB[];
    public static Image backdropImage;
    public static int frameTicks;
    public static int dropCount;
    public static boolean duck;
    public static int levelIndex;
    private static int difficulty2;
    public static String levelNames[];
    public static int menuSelection;
    public static int currentMusic2;
    private static boolean followCamera;
    private static Image backdropImages[];
    public static MainClass midlet;
    public static String currentLang;
    public static int chosenStage;
    public static int langCount;
    public static byte compressedData[];
    public static int introDone;
    public static String localeText;
    private static int currentScene;
    private static int nextScene;
    private static int levelFrames;
    private static int healthLevel;
    public static int animTimer2;
    private static int fontHeight;
    private static int bgmId;
    private static int levelId;
    private static int menuFlag;
    private static int carouselState;
    private static int bossHealth;
    private static short carouselOffsetX;
    private static short bannerY;
    private static short carouselTargetX;
    private static Image carouselImages[];
    private static Image enemyImages[];
    private static Image itemImages[];
    private static int drawMode;
    private static int drawFlag;
    private static Image effectImages[];
    private static Image backgroundImage2;
    private static boolean facingLeft2;
    private static String langCodes[];
    public static int mapWidth;
    public static int deferredCount;
    public static int highScoreValues[];
    public static byte highNames[][];
    public static int lootCount;
    public static int musicOn;
    public static int dashDir;
    public static int levelOffset;
    public static int lastHealth;
    public static int bonusFlag;
    public static int bestScore;
    public static int cheatFlag;
    public static byte aliasBytes[];
    public static int lineCount;
    public static int bestTime;
    public static Graphics activeGraphics;
    public static Graphics screenGraphics;
    public static int drawState;
    public int offsetX;
    public int offsetY;
    public static int backColor;
    public static boolean clipEnabled;
    public static int attackCount;
    public static int clipW2;
    public static short partIndexes[][];
    public static final byte flagTable[];
    public static final short hitHeights[];
    public static final short iconLayout[];
    public static final byte levelHeights[];
    public static final short buttonLayout[];
    public static final byte directionTable[];
    public static final int palette[];


}
