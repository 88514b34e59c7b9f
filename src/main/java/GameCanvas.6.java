import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static boolean gameFlag;
	public static boolean carouselMoving;
	public static boolean canvasReady;
	public static boolean levelMenuScrolling;
	public static boolean pageSliding;
	public static int mainMenuIndex;
	public static boolean screenFlag;
	public static int itemCount;
	public static int[] itemIds;
	public static String[] labels;
	public static byte[] editedAlias;
	public static String serverCode;
	public static int aliasCursor;
	public static short[] sineTable;
	public static short[] bodyFrames;
	public static short[] headFrames;
	public static int score;
	private static int frameTime;
	private static int waitTime;
	private static short trackIndex;
	private static int hintsOff;
	public static Image backgroundImage;
	public static short[] scenePositions;
	public static byte[] sceneFrames;
	public static byte animState;
	public static int fontVariant;
	public static int lastKey;
	public static int levelIndex;
	public static int continueMode;
	private static int limitFlag;
	public static int focusIndex;
	public static int cheatIndex;
	public static int cheatProgress;
	public static MainClass midlet;
	public static String userId;
	public static int languageIndex;
	public static byte[] languageAvailable;
	public static int languageChosen;
	public static String localeText;
	private static int cheatArmed;
	private static int nextScene;
	private static int serverState;
	private static HttpConnection httpConn;
	private static InputStream httpInput;
	private static DataOutputStream httpOutput;
	private static int serverCount;
	private static int serverRank;
	public static int frameCounter;
	private static int selectedIndex;
	private static int menuId;
	private static int sceneStep;
	private static int carouselState;
	private static int softKeyAction;
	private static short carouselOffsetX;
	private static short bannerY;
	private static short carouselTargetX;
	private static Image[] carouselImages;
	private static Image[] altMenuImagesLit;
	private static Image[] altMenuImages;
	private static int drawMode;
	private static int drawFlag;
	private static short pageX;
	private static short pageTargetX;
	private static Image[] effectImages;
	private static int messageType;
	private static int pageIndex;
	private static int pageStep;
	private static boolean confirmReset;
	public static int[] highScoreValues;
	public static byte[][] highNames;
	public static int unlockedLevels;
	public static int gameMode;
	public static int gameStarted;
	public static byte[] aliasBytes;
	public static short[] versionNumbers;
	public static short[][] hitCounts;
	public static int vibrationSetting;
	public static int soundSetting;
	public static Graphics activeGraphics;
	public static Graphics screenGraphics;
	public static boolean repaintPending;
	public static int sceneState;
	public int viewWidth;
	public int viewHeight;
	public static int cameraX;
	public static int cameraY;
	public static int scrollX;
	public static int scrollY;
	public static int playerX;
	public static int playerY;
	public static int playerSpeedX;
	public static int playerSpeedY;
	public static int playerState;
	public static int playerFrame;
	public static int lives;
	public static int energy;
	public static int timeLeft;
	public static int bonus;
	public static int coins;
	public static short[][] spriteRects;
	public static int[] bodyCounts;
	public static final byte[] introPageLines;
	public static final byte[] promoPageLines;
	public static final int[] defaultScores;
	public static final String[] defaultNames;
	public static final byte[][] cheatCodes;
	public static final short[] introFrames;
	public static final short[] finalFrames;
	public static final short[] transformFrames;
	public static final byte[] languageCounts;
	public static byte[] hintData;
	public static final int[] palette;

	private static void buildCarouselMenu() {
		int count = 1;
		// The second entry appears only for a known user whose score reaches the fifth high score,
		// and never while a reset is being confirmed.
		if (userId != null && score >= highScoreValues[4] && !confirmReset) {
			count++;
		}
		// Focus starts on the last entry, so the extra entry is preselected when it is offered.
		selectedIndex = (byte) (count - 1);

		String[] entries = new String[count];
		if (confirmReset) {
			entries[0] = lookupString(localeText, 20, 0);
		} else {
			entries[0] = new StringBuffer().append("<").append(lookupString(localeText, 5, 0)).append(">").toString();
		}
		if (count > 1) {
			entries[1] = new StringBuffer().append("<").append(lookupString(localeText, 12, 0)).append(">").toString();
		}

		// Each entry is rendered twice: first half highlighted, second half plain
		carouselImages = new Image[count << 1];

		itemCount = count;

		itemIds = new int[count];

		for (int i = 0; i < count; i++) {
			itemIds[i] = i;

			fontVariant = 1;
			carouselImages[i] = renderTextColor(entries[i], palette[2]);

			fontVariant = 0;
			carouselImages[count + i] = renderTextColor(entries[i], palette[2]);
		}

		carouselState = 3;
	}

	private static void loadIntroFrames() {
		stopMidi();

		pageIndex = 0;
		pageStep = 0;

		setTitleText((byte) 7, (byte) 0);

		int totalLines = 0;
		for (int i = 0; i < 10; i++) {
			totalLines += introPageLines[i];
		}
		effectImages = new Image[totalLines];

		for (int i = 0; i < effectImages.length; i++) {
			final String currentFrame = lookupString(localeText, (byte) i, 2);
			// A line of the form $n$ stands for a tile image instead of text
			if (currentFrame.startsWith("$")) {
				// The tile number lies between two '$', so "$3$" gives tile 3. A line without the
				// closing '$' throws.
				final int tileIndex = Integer.parseInt(currentFrame.substring(1, currentFrame.indexOf('$', 1)));
				effectImages[i] = createTileImage(3, tileIndex);
			} else {
				effectImages[i] = renderText(currentFrame);
			}
		}

		// The carousel images are released before collection to make room for the page images.
		carouselImages = null;
		System.gc();

		drawMode = 0;
		drawFlag = 1;
	}

	private static void loadPromoFrames() {
		stopMidi();

		pageIndex = 0;
		pageStep = 0;

		setTitleText((byte) 11, (byte) 0);

		int totalLines = 0;
		for (int i = 0; i < 4; i++) {
			totalLines += promoPageLines[i];
		}
		effectImages = new Image[totalLines];

		for (int i = 0; i < effectImages.length; i++) {
			final String currentFrame = lookupString(localeText, (byte) i, 4);
			// A line of the form $n$ stands for the promo image n
			if (currentFrame.startsWith("$")) {
				final int imageIndex = Integer.parseInt(currentFrame.substring(1, currentFrame.indexOf('$', 1)));
				effectImages[i] = loadImage("/promo" + imageIndex);
			} else {
				effectImages[i] = renderText(currentFrame);
			}
		}

		carouselImages = null;
		System.gc();

		drawMode = 0;
		drawFlag = 1;
	}

	private static void loadMessageFrames() {
		setTitleText((byte) 22, (byte) 0);

		// Message 0 uses strings 23 and 24, message 1 uses strings 25 to 27, and message 2 uses
		// strings 28 and 29.
		int lineCount = 2;
		int firstString = 23;
		if (messageType == 1) {
			lineCount = 3;
			firstString = 25;
		} else if (messageType == 2) {
			lineCount = 2;
			firstString = 28;
		}

		effectImages = new Image[lineCount];
		final String[] localFrames = new String[lineCount];
		for (int i = 0; i < lineCount; i++) {
			localFrames[i] = lookupString(localeText, (byte) (firstString + i), 0);
			// Missing strings render as empty lines rather than failing.
			if (localFrames[i] == null) {
				localFrames[i] = "";
			}
		}

		for (int i = 0; i < lineCount; i++) {
			effectImages[i] = renderText(localFrames[i]);
		}

		menuId = -1;

		drawMode = 1;

		if (messageType == 2) {
			drawMode = 0;
		}

		drawFlag = 1;
		softKeyAction = 0;
	}

	private static void loadSceneAssets(byte mode) {
		animState = 0;

		scenePositions = new short[8];
		sceneFrames = new byte[4];

		loadSprite(6, "/His_Transformacion", 4, transformFrames);

		if (mode == 0) {
			backgroundImage = loadImage("/His_Fondo");
			loadSprite(7, "/intro", 9, introFrames);

			// Head and body sprites are loaded only if they are not already in memory.
			if (spriteRects[2] == null) {
				loadSprite(2, "/toki_cabezas", 14, headFrames);
			}

			if (spriteRects[1] == null) {
				loadSprite(1, "/toki_cuerpos", 12, bodyFrames);
			}

			scenePositions[0] = 104;
			scenePositions[1] = 100;
			scenePositions[4] = -32;
		} else if (mode == 1) {
			backgroundImage = loadImage("/His_Fondo_Fin");
			loadSprite(7, "/final", 6, finalFrames);

			playMidi(6, 1);

			scenePositions[4] = 128;
			scenePositions[5] = scenePositions[7] = 99;
			scenePositions[6] = 32;
			// The ending plays the transformation backwards from its last frame.
			sceneFrames[3] = (byte) (bodyCounts[6] << 3);
		}

		markFrameTime();
	}

	private static void updateCarousel() {
		final int count = itemCount;

		carouselMoving = carouselState != 0;

		if (carouselState == 0) {
			focusIndex = (byte) selectedIndex;
			if (lastKey == -6) {
				// Menu 1 confirms only an unlocked level. Menu 4 accepts keys only while its page
				// rests at 120.
				if (menuId == 0 || menuId == 2 || menuId == 1 && selectedIndex < unlockedLevels
						|| menuId == 4 && pageX == 120 || menuId == 3) {
					carouselState = 4;
					softKeyAction = 1;
				}
				lastKey = 0;
			} else if (lastKey == -7) {
				if (menuId != 4 || menuId == 4 && pageX == 120) {
					carouselState = 4;
					softKeyAction = 2;
				}
				lastKey = 0;
			} else if (lastKey == 52 && count > 1) {
				levelMenuScrolling = menuId == 1;
				// Adding count - 1 steps back one place without a negative modulo: count 3 and
				// index 0 give 2.
				final int previous = (selectedIndex + (count - 1)) % count;
				focusIndex = (byte) previous;
				// Moving by half of both widths centres the neighbour. Widths 40 and 60 shift the
				// strip by 50.
				carouselTargetX = (short) (carouselOffsetX + (carouselImages[previous].getWidth() + carouselImages[selectedIndex].getWidth()) / 2);
				carouselState = 1;
				lastKey = 0;
			} else if (lastKey == 54 && count > 1) {
				levelMenuScrolling = menuId == 1;
				final int next = (selectedIndex + 1) % count;
				focusIndex = (byte) next;
				carouselTargetX = (short) (carouselOffsetX - (carouselImages[next].getWidth() + carouselImages[selectedIndex].getWidth()) / 2);
				carouselState = 2;
				lastKey = 0;
			}
		} else if (carouselState == 1) {
			if (carouselOffsetX == carouselTargetX) {
				// The selection changes only once the slide ends. The strip then snaps back to the
				// centre offset 120.
				selectedIndex = (byte) ((selectedIndex + (count - 1)) % count);
				carouselOffsetX = 120;
				carouselState = 0;
			} else {
				// Halving the remaining gap eases the motion, and the minimum of 1 makes the
				// offset land exactly on the target. Integer division alone would stop one pixel
				// short.
				carouselOffsetX += Math.max((carouselTargetX - carouselOffsetX) / 2, 1);
			}
		} else if (carouselState == 2) {
			if (carouselOffsetX == carouselTargetX) {
				selectedIndex = (byte) ((selectedIndex + 1) % count);
				carouselOffsetX = 120;
				carouselState = 0;
			} else {
				carouselOffsetX -= Math.max((carouselOffsetX - carouselTargetX) / 2, 1);
			}
		} else if (carouselState == 3) {
			// Banner slides up into view
			if (bannerY > 296) {
				bannerY -= 10;
			} else {
				bannerY = 283;
				carouselState = 0;
			}
		} else if (carouselState == 4) {
			// Banner slides down out of view, then the choice is applied
			if (bannerY < 320) {
				bannerY += 10;
			} else {
				bannerY = 320;
				handleSelection();
			}
		}
	}

	private static void checkSecretCode(int key) {
		if (cheatArmed == 1 && menuId == 0) {
			if (cheatIndex == -1) {
				// Only the first code whose first key matches is tracked. cheatProgress is always
				// 0 here, because every path that clears cheatIndex also resets it.
				for (byte cs = 0; cs < cheatCodes.length && cheatIndex == -1; cs++) {
					if (key == cheatCodes[cs][cheatProgress]) {
						cheatIndex = cs;
						cheatProgress++;
					}
				}
				if (cheatIndex == -1) {
					cheatProgress = 0;
				}
			} else if (key == cheatCodes[cheatIndex][cheatProgress]) {
				cheatProgress++;
				if (cheatProgress == cheatCodes[cheatIndex].length) {
					if (cheatIndex == 0) {
						limitFlag = 0;
					} else if (cheatIndex == 1) {
						unlockedLevels = 5;
						saveRecords();
					}
					cheatIndex = -1;
					cheatProgress = 0;
				}
			} else {
				cheatIndex = -1;
				cheatProgress = 0;
			}
		}
	}

	private static void handleSelection() {
		final int option = itemIds[selectedIndex];

		if (menuId == 0) {
			mainMenuIndex = selectedIndex;
			// A -7 key or option 5 in the main menu shows message 0 instead of acting on the
			// option.
			if (softKeyAction != 2 && option != 5) {
				if (option == 0) {
					nextScene = 8;
					score = 0;
				} else if (option == 1) {
					nextScene = 9;
				} else if (option == 2) {
					if (gameStarted != 0) {
						nextScene = 14;
						messageType = 1;
					} else {
						focusIndex = 0;
						continueMode = 0;
						openMenu(1);
					}
				} else if (option == 3) {
					if (gameStarted == 0) {
						nextScene = 14;
						messageType = 2;
					} else {
						continueMode = 1;
						nextScene = 4;
					}
				} else if (option == 4) {
					openMenu(2);
				} else if (option == 5) {
					exitGame();
				} else if (option == 6) {
					nextScene = 13;
				} else if (option == 7) {
					nextScene = 10;
				}
			} else {
				nextScene = 14;
				messageType = 0;
			}
		} else if (menuId == 1) {
			if (softKeyAction == 2) {
				frameCounter = 0;
				stopMidi();
				openMenu(0);
			} else if (option < unlockedLevels) {
				levelIndex = option;
				gameStarted = 1;
				nextScene = 127;
			} else {
				carouselState = 3;
			}
		} else if (menuId == 2) {
			if (softKeyAction == 2) {
				saveRecords();
				openMenu(0);
			} else if (option == 0) {
				// Increment then mask toggles between 0 and 1: 1 becomes 2 and masks to 0.
				soundSetting = ++soundSetting & 1;
				rebuildMenu((byte) 127);
			} else if (option == 1) {
				vibrationSetting = ++vibrationSetting & 1;
				rebuildMenu((byte) 127);
			} else if (option == 2) {
				openMenu(3);
			} else if (option == 3) {
				// This flips between 0 and 1: ~0 is -1, which masks to 1.
				hintsOff = (byte) (~hintsOff & 1);

				if (hintsOff == 1) {
					// This clears byte 2 of each of the nine four-byte hint records, k = 0 to 32.
					for (int k = 0; k < 36; k += 4) {
						hintData[k + 2] = 0;
					}
				}

				rebuildMenu((byte) 127);
			}
		} else if (menuId == 3) {
			if (softKeyAction == 2) {
				openMenu(2);
				return;
			}
			if (softKeyAction == 1) {
				setScreen(1);
				// Map the carousel position to the n-th available language
				int i = -1;
				for (byte l = 0; l < languageAvailable.length; l++) {
					if (languageAvailable[l] == 1) {
						i++;
					}
					if (i == option) {
						languageIndex = l;
						break;
					}
				}

				loadLanguage();
				loadAltMenuImages();
				labels = lookupStrings(10, 6, 0);

				saveRecords();
			}

			// The first language choice leads on to the main menu. Later changes return to the
			// options menu.
			if (languageChosen == 0) {
				languageChosen = 1;
				openMenu(0);
			} else {
				openMenu(2);
			}
		} else if (menuId == 4) {
			if (confirmReset) {
				if (softKeyAction == 1) {
					for (int i = 0; i < 5; i++) {
						highScoreValues[i] = defaultScores[i];
						highNames[i] = defaultNames[i].getBytes();
					}
					saveRecords();

					// Sliding the page out makes updateScene rebuild the score images from the
					// reset tables.
					pageX = 120;
					pageTargetX = -240;
					carouselState = 3;
					score = 0;
				}
				confirmReset = false;
				buildCarouselMenu();
			} else if (softKeyAction == 2) {
				nextScene = 1;
				sceneStep = 0;
			} else if (option == 0) {
				confirmReset = true;
				buildCarouselMenu();
			} else if (option == 1) {
				nextScene = 12;
			}
		}
		softKeyAction = 0;
	}

	private static void loadAltMenuImages() {
		int count = 0;

		for (int i = 0; i < languageCounts.length; i++) {
			count += languageCounts[i];
		}
		// The two extra strings follow the per-language entries in group 1.
		count += 2;

		altMenuImagesLit = new Image[count];
		altMenuImages = new Image[count];

		for (int i = 0; i < count; i++) {
			final String s = lookupString(localeText, (byte) i, 1);
			fontVariant = 1;
			altMenuImagesLit[i] = renderTextColor(s, palette[2]);
			fontVariant = 0;
			altMenuImages[i] = renderTextColor(s, palette[2]);
		}
	}

	private static void updateScene() {
		animatePanel();

		updateCarousel();

		// A page resting anywhere but 120 has finished sliding out. Its images are freed before
		// the new score images are built, then it re-enters from 480.
		if (pageX == pageTargetX && pageX != 120) {
			effectImages = null;

			System.gc();

			buildScoreImages();

			pageTargetX = 120;
			pageX = 480;
		}
	}

	private static void updateIntroPages() {
		pageSliding = false;

		animatePanel();

		if (pageX == pageTargetX) {
			// -240 means the old page is off screen. Only then does pageIndex change and the new
			// page come in from 480.
			if (pageX == -240) {
				// Old page has left the screen: switch page and slide the new one in
				pageIndex += pageStep;
				pageStep = 0;
				pageX = 480;
				pageTargetX = 120;
			} else if (lastKey == -7) {
				softKeyAction = 2;
				nextScene = 1;
				sceneStep = 0;
				lastKey = 0;
			} else if (lastKey == 52 && pageIndex != 0) {
				pageStep = -1;
				pageX = 120;
				pageTargetX = -240;
				lastKey = 0;
			} else if (lastKey == 54 && pageIndex < 9) {
				pageStep = 1;
				pageX = 120;
				pageTargetX = -240;
				lastKey = 0;
			}
		} else {
			pageSliding = true;
		}
	}

	private static void updatePromoPages() {
		animatePanel();

		// Promo pages 0 to 2 use drawMode 0 and page 3 uses 1.
		drawMode = (byte) (pageIndex / 3);
		if (pageX == pageTargetX) {
			if (pageX == -240) {
				pageIndex += pageStep;
				pageStep = 0;
				pageX = 480;
				pageTargetX = 120;
			} else if (lastKey == -6 && pageIndex == 3) {
				softKeyAction = 1;
				lastKey = 0;
				openStoreLink();
			} else if (lastKey == -7) {
				softKeyAction = 2;
				nextScene = 1;
				sceneStep = 0;
				lastKey = 0;
			} else if (lastKey == 52 && pageIndex != 0) {
				pageStep = -1;
				pageX = 120;
				pageTargetX = -240;
				lastKey = 0;
			} else if (lastKey == 54 && pageIndex < 3) {
				pageStep = 1;
				pageX = 120;
				pageTargetX = -240;
				lastKey = 0;
			}
		}
	}

	private static void openStoreLink() {
		// A failed platform request is ignored. The game exits either way.
		try {
			((MIDlet) midlet).platformRequest("http://mobile.store.example/index.php?dsd=TLT&idg=47");
		} catch (Exception e) {
		}
		exitGame();
	}

	private static void updateAliasEditor() {
		animatePanel();

		if (lastKey == -6) {
			frameCounter = 10;
			// This shares the array rather than copying it, so later edits to editedAlias also
			// change aliasBytes.
			aliasBytes = editedAlias;
			saveRecords();

			softKeyAction = 1;
			nextScene = 8;
		}

		else if (lastKey == -7) {
			softKeyAction = 2;
			nextScene = 1;
			sceneStep = 0;
		}

		else if (lastKey == 52) {
			// Adding 4 modulo 5 moves left one place and wraps from 0 to 4.
			aliasCursor = (byte) ((aliasCursor + 4) % 5);
		}

		else if (lastKey == 54) {
			aliasCursor = (byte) ((aliasCursor + 1) % 5);
		}

		// Letters cycle through A..Z and '-'
		else if (lastKey == 50) {
			// Stepping past 'A' gives '@', which wraps to '-'. Stepping past '-' gives ',', which
			// wraps to 'Z'.
			editedAlias[aliasCursor]--;
			if (editedAlias[aliasCursor] == '@') {
				editedAlias[aliasCursor] = '-';
			} else if (editedAlias[aliasCursor] == ',') {
				editedAlias[aliasCursor] = 'Z';
			}
		}

		else if (lastKey == 56) {
			// 'Z' plus one is '[', which wraps to '-'. '-' plus one is '.', which wraps to 'A'.
			editedAlias[aliasCursor]++;
			if (editedAlias[aliasCursor] == '[') {
				editedAlias[aliasCursor] = '-';
			} else if (editedAlias[aliasCursor] == '.') {
				editedAlias[aliasCursor] = 'A';
			}
		}
		lastKey = 0;
	}

	private void updateServerScore() {
		try {
			runMainLoop();

			// A null effectImages means the lines for the current serverState have not been built
			// yet. Their five strings come from the group numbered by serverState.
			if (effectImages == null) {
				effectImages = new Image[5];
				for (int i = 0; i < 5; i++) {
					final String currentFrame = lookupString(localeText, i, serverState);

					effectImages[i] = renderText(currentFrame);
				}
				canvasReady = true;
			}

			if (serverState == 5 || serverState == 7) {
				drawMode = 1;
				drawFlag = 1;
				if (lastKey == -6) {
					effectImages = new Image[1];
					effectImages[0] = renderText(lookupString(localeText, 16, 0));

					softKeyAction = 1;
					serverState = 3;

					lastKey = 0;
				} else if (lastKey == -7) {
					softKeyAction = 2;
					nextScene = 1;
					sceneStep = 0;
					lastKey = 0;
				}
			} else if (serverState == 3) {
				// A connection left from an earlier attempt is closed before a new one is opened.
				if (httpConn != null) {
					httpConn.close();
					httpConn = null;
				}

				frameCounter = 10;

				softKeyAction = 0;

				drawMode = 0;
				drawFlag = 0;

				// Bookkeeping starts with "12,", then the version part after the last '.', so
				// "1.2.7" adds "7". Then every hit count follows with a leading comma.
				final StringBuffer sb = new StringBuffer("12,");

				String version;
				if ((version = ((MIDlet) midlet).getAppProperty("MIDlet-Version")) != null) {
					sb.append(version.substring(version.lastIndexOf('.') + 1, version.length()) + ",");
				} else {
					sb.append(Integer.toString(versionNumbers[0]) + "," + Integer.toString(versionNumbers[1]));
				}

				for (int i = 0; i < hitCounts.length; i++) {
					for (int h = 0; h < hitCounts[i].length; h++) {
						sb.append("," + Integer.toString(hitCounts[i][h]));
					}
				}

				final String httpBody = "userid=" + userId + "&alias=" + new String(aliasBytes) + "&puntuacion=" + score
						+ "&bookkeeping=" + sb.toString();

				httpConn = (HttpConnection) Connector.open(
						"http://mobile.store.example/puntos/toki/anota.php", Connector.READ_WRITE);
				httpConn.setRequestMethod(HttpConnection.POST);
				httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				httpOutput = ((OutputConnection) httpConn).openDataOutputStream();
				httpOutput.write(httpBody.getBytes());
				httpOutput.close();
				httpOutput = null;

				if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
					lastKey = 0;

					// The buffer is sized from the reported content length. A length of -1
					// (unknown) throws here and falls into the failure state 7 through the catch.
					final byte[] reply = new byte[(int) ((ContentConnection) httpConn).getLength()];
					httpInput = ((InputConnection) httpConn).openInputStream();
					httpInput.read(reply);
					httpInput.close();
					httpInput = null;

					// Reply: a 5-character code, a separator, then "count;rank"
					final String response = new String(reply);
					serverCode = response.substring(0, 5);
					final String values = response.substring(6, response.length());
					serverCount = Integer.parseInt(values.substring(0, values.indexOf(';')));
					serverRank = Integer.parseInt(values.substring(values.indexOf(';') + 1, values.length()));

					// Clearing effectImages makes the next pass rebuild all five lines from string
					// group 6 before state 6 overwrites lines 2 and 4. That rebuild must come
					// first or the overwrite is lost.
					serverState = 6;

					effectImages = null;
					frameCounter = 10;
				} else {
					effectImages = null;
					serverState = 7;

					drawMode = 1;
					drawFlag = 1;
				}
			} else if (serverState == 6) {
				// httpConn being non-null makes this run once: the result lines are drawn and the
				// connection is closed on the first pass only.
				if (httpConn != null) {
					drawMode = 1;
					effectImages[2] = renderText(serverCode + " (" + serverCount + ")");
					effectImages[4] = renderText(serverRank + ". " + score);
					httpConn.close();
					httpConn = null;
				}
				if (lastKey == -6) {
					softKeyAction = 1;
					nextScene = 1;
					sceneStep = 0;
					lastKey = 0;
				}
			}
		} catch (Exception e) {
			effectImages = null;
			serverState = 7;
			drawMode = 1;
			drawFlag = 1;
		}
	}

	private static void updateSpriteAnimation(byte mode) {
		if (mode == 0) {
			if (lastKey != 0) {
				nextScene = 4;
			}

			if (animState == 0) {
				sceneFrames[2] = (byte) (3 + frameCounter % 2);

				scenePositions[4] += 4;
				// Shifting by 14 divides by 16384, so a table value of 16384 lifts the sprite by
				// 20. The index wraps every 40 frames.
				scenePositions[5] = (short) (byte) (61 + (sineTable[frameCounter % 40] * 20 >> 14));

				if (scenePositions[4] > 128) {
					animState++;
					scenePositions[6] = -36;
					scenePositions[2] = 104;
					scenePositions[3] = scenePositions[7] = 100;

					sceneFrames[0] = 1;
					sceneFrames[1] = 2;
				}
			} else if (animState == 1) {
				sceneFrames[3] = (byte) (5 + frameCounter % 4);

				scenePositions[2] -= 4;
				scenePositions[6] += 8;

				if (abs(scenePositions[6] - scenePositions[2]) <= 24) {
					sceneFrames[3] = 0;
					animState++;
				}
			} else if (animState == 2) {
				sceneFrames[3]++;

				// The transformation runs bodyCounts[6] * 8 frames. The ending starts from that
				// value and counts down.
				if (sceneFrames[3] == bodyCounts[6] << 3) {
					animState++;
				}
			} else if (animState == 3) {
				nextScene = 4;
			}
		} else if (mode == 1) {
			if (animState == 0) {
				sceneFrames[3]--;
				if (sceneFrames[3] == 0) {
					animState++;
					sceneFrames[2] = 0;
					sceneFrames[3] = 4;
				}
			} else if (animState == 1) {
				sceneFrames[2] = (byte) (frameCounter % 4);

				scenePositions[4] -= 4;

				if (abs(scenePositions[6] - scenePositions[4]) <= 16) {
					sceneFrames[3] = 5;
					sceneFrames[0] = 0;
					animState++;
				}
			} else if (animState == 2) {
				sceneFrames[0]++;

				if (sceneFrames[0] == 40) {
					animState++;
				}
			}
		}
	}

	public final synchronized void paint(Graphics g) {
		// Only repaints requested through repaintPending are drawn. Other system paints leave the
		// screen as it is.
		if (!repaintPending) {
			return;
		}
		screenGraphics = g;
		activeGraphics = g;
		if (sceneState >= 0) {
			paintScene();
		} else {
			paintLoading();
		}
		// Fill whatever lies below the 240x320 play area
		if (getHeight() > 320) {
			g.setClip(0, 320, getWidth(), getHeight() - 320);
			g.setColor(palette[0]);
			g.fillRect(0, 320, getWidth(), getHeight() - 320);
			// The clip is restored to the 240x320 play area.
			g.setClip(0, 0, 240, 320);
		}
		// The graphics references are cleared so no code draws with them outside paint.
		activeGraphics = null;
		screenGraphics = null;
		repaintPending = false;
	}
}
