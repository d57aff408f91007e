/*
 * Runs the whole application as a state machine on one full-screen 320 by 240 canvas. The loop in
 * run() asks for a repaint at most about every 62 ms. Each paint handles the keys queued since the
 * last frame, runs the exit hook of the current state and the entry hook of nextState when they
 * differ, advances one frame, then draws the current state. Handlers change screens only by
 * writing nextState, and the shared stateTimer drives fades and countdowns on most screens.
 * Settings and progress bytes sit in saveData, which is written to record 1 of a record store.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	private Main app;
	Display display;

	/**
	 * A new generator is made each time a fresh game starts in startGame.
	 */
	public static Random random;
	public boolean running;
	/**
	 * Written by hideNotify and showNotify and read by the loop in run(); volatile so the loop
	 * thread sees the change.
	 */
	public volatile boolean paused;
	/**
	 * Counts frames up to 2520, then starts again at 0, and is reset to 0 on every state change;
	 * the blinking icons and prompts derive their phase from it.
	 */
	public static int frameCount;
	/**
	 * Per-screen timer: a positive value counts down through a fade-out, a negative value counts
	 * up through a fade-in, and most key handlers act only when it is 0.
	 */
	public static int stateTimer;
	public static int transitionTimer;
	public static byte musicLevel;

	public static Image background;
	public static Image pressKeyImage;
	public static Image logoImage;
	public static Image menuImage;
	public static Image okIcon;
	public static Image backIcon;

	public static Image numberSmallImage;
	public static Image numberLargeImage;
	public static Image frameImage;
	public static Image messageImage;
	public static Image hpMpImage;
	public static Image hudImage;
	public static Image missCrtImage;
	public static Image menuBackImage1;
	public static Image menuBackImage2;
	public static Image itemBackImage;
	public static Image itemSelectImage;
	public static Image itemImage;
	public static Image taskLabelImage;

	/**
	 * States are plain ints. A handler requests one here, and enterState copies it to currentState
	 * at the next paint.
	 */
	public static int nextState;
	public static int currentState;
	/**
	 * The state most recently left. The pause, dialog and text screens use it, or fixed targets,
	 * to go back.
	 */
	public int previousState;
	/**
	 * The state that was left before the pause began, kept so that leaving the pause restores it.
	 */
	private int pausedPrevious;
	/**
	 * The target that fadeOutStep switches to when its countdown reaches 1.
	 */
	public int returnState;
	public static ResourceLoader resources;
	public static BattleScreen game;
	public static TextPanel textPanel;
	public static SoundPlayer soundPlayer;
	public static GameRecordStore recordStore;
	/**
	 * True when menu row 0 is confirmed while saveData[3] is non-zero; false when a new story is
	 * started.
	 */
	public boolean useSave;
	/**
	 * The 185-byte record 1. Byte 0 holds the sound level, byte 1 is zeroed together with it, byte
	 * 2 is read into musicLevel, and byte 3 chooses between the five-row and six-row title menus.
	 */
	public static byte[] saveData;
	public MenuScreen menuScreen;
	/**
	 * Passed to menuScreen.show when state -8 is entered.
	 */
	public int menuTarget;
	public int selectIndex;
	public static Font smallFont;
	public static Font mediumFont;
	private int loopIndex;
	private int keyCount;
	/**
	 * Holds at most five key releases per frame; keyReleased drops any further ones until
	 * processInput empties it.
	 */
	private int[] keyQueue;
	/**
	 * The last mapped key press, or -1 once processInput has consumed it.
	 */
	private int heldKey;
	/**
	 * True while the left (yes) button of the dialog is selected.
	 */
	public boolean confirmYes;
	/**
	 * Chooses the dialog text and what confirming yes does: 0 and 1 leave through fixed states, 2
	 * and 3 return to previousState.
	 */
	public byte exitChoice;
	public int yesButtonWidth;
	public int noButtonWidth;
	public int buttonHeight;
	public static boolean soundOn;
	/**
	 * 0 before any track is loaded, 1 while playing, 2 while stopped; setSoundState compares
	 * against it to avoid repeated play or stop calls.
	 */
	public static byte soundState;
	/**
	 * Ranges from 0 to 5. It is passed straight to soundPlayer.setVolume and stored in
	 * saveData[0].
	 */
	public static byte soundLevel;
	public static byte musicType;
	/**
	 * True from startGame until a dialog choice ends play. While it is set, the game object
	 * survives trips through the menus.
	 */
	public static boolean inGame;
	private static long lastFrameTime;
	/**
	 * Row of the main menu cursor.
	 */
	public byte menuIndex;
	public byte storyIndex;
	/**
	 * Cursor in the two-entry character submenu of the in-play menu, or -1 while that submenu is
	 * closed.
	 */
	public byte subIndex;
	private int rowHeight;
	private int rowCount;
	private int panelTop;

	/**
	 * Pixel offset of the scrolling text, shared by the chapter, intro and about screens.
	 */
	public int scrollOffset;
	/**
	 * Story chapter 0 to 2, or 3 once the story has finished or been skipped.
	 */
	public int chapterIndex;
	/**
	 * Scroll step per frame on the intro and about screens, kept in steps of 2 between -4 and 4.
	 */
	public byte scrollSpeed;
	/**
	 * The loading bar fills as loadStep approaches loadTotal.
	 */
	public int loadTotal;
	public int loadStep;
	/**
	 * True while key 5 is held on a chapter screen, doubling the scroll speed.
	 */
	public boolean fastScroll;

	public int textCursor;

	public int spareCounterB;
	/**
	 * When true, run() repaints without waiting between frames.
	 */
	public boolean noSleep;

	public GameCanvas(Main app, Display display) {
		this.display = display;
		this.app = app;
		// currentState -1 matches no exit hook, and nextState -2 makes the first paint enter the
		// logo screen.
		currentState = -1;
		nextState = -2;
		previousState = currentState;
		keyCount = 0;
		// Backs the five-release limit checked in keyReleased.
		keyQueue = new int[5];
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		resources = new ResourceLoader();
		inGame = false;
		textPanel = new TextPanel();
		menuScreen = new MenuScreen(this);
		soundState = 0;
		musicType = 1;
		soundPlayer = new SoundPlayer();
		// A title track that loads starts soundState at 2, the stopped state in setSoundState.
		if (soundPlayer.load(musicType, 0)) {
			soundState = 2;
		}

		menuIndex = 0;
		rowHeight = 12;
		rowCount = 10;
		// Shift binds after subtraction: (320 - (16 * 10 - 2)) >> 1 = (320 - 158) >> 1 = 81.
		panelTop = 320 - ((rowHeight + 4) * 10 - 2) >> 1;
		setFullScreenMode(true);
		// The ok icon is loaded here because the sound prompt draws it before the loading screen
		// has loaded the other images.
		okIcon = resources.loadImage("ok");
		// Button sizes add 2 pixels to the label size so that drawDialog can inset the text by one
		// pixel.
		yesButtonWidth = smallFont.stringWidth(GameStrings.yesLabel) + 2;
		noButtonWidth = smallFont.stringWidth(GameStrings.noLabel) + 2;
		buttonHeight = smallFont.getHeight() + 2;
		noSleep = false;
		// start() only sets the flags that the run() loop tests.
		start();

	}

	/**
	 * Drops the shared images and closes the sound player before exit. After this, soundPlayer is
	 * null, so nothing may call setSoundState. The game is released only when it is not in play.
	 */
	public void clearImages() {
		numberSmallImage = null;
		numberLargeImage = null;
		frameImage = null;
		messageImage = null;
		hpMpImage = null;
		hudImage = null;
		missCrtImage = null;
		menuBackImage1 = null;
		menuBackImage2 = null;
		itemBackImage = null;
		itemSelectImage = null;
		itemImage = null;
		taskLabelImage = null;
		okIcon = null;
		backIcon = null;
		soundPlayer.release();
		soundPlayer.close();
		soundPlayer = null;
		if (!inGame && game != null) {
			game.releaseResources();
			game = null;
		}
	}

	public void start() {
		running = true;
		paused = false;
	}

	public void stop() {
		running = false;
	}

	/**
	 * Called when the canvas is hidden. It stops the music, clears the game input so that no key
	 * stays held, and requests the pause screen.
	 */
	protected void hideNotify() {
		paused = true;
		if (soundOn) {
			setSoundState((byte) 2);
		}
		if (inGame) {
			game.inputFlags = 0;
			game.attackQueued = false;
		}
		// showNotify leaves this request in place, so the pause screen stays until key 10 is
		// pressed.
		nextState = -11;
	}

	protected void showNotify() {
		paused = false;
		// Cleared because the release of key 5 may have been missed while the canvas was hidden.
		fastScroll = false;
	}

	public void run() {
		while (running) {
			if (!paused) {
				// The time is taken before drawing, so the 62 ms frame budget includes the paint.
				lastFrameTime = System.currentTimeMillis();
				repaint();
				// serviceRepaints blocks until paint has run, so each frame's logic has finished
				// before the wait starts.
				serviceRepaints();
				if (!noSleep) {
					// hold each frame to at least 62 ms
					for (; System.currentTimeMillis() - lastFrameTime < 62L; Thread
							.yield())
						;
					try {
						// A further 10 ms sleep after the busy wait gives other threads time; an
						// interrupt is ignored.
						Thread.sleep(10L);
					} catch (Exception e) {
					}
				}
			}
		}
		// Reached only after stop(), which updateSplash calls at the end of the shutdown screen.
		app.destroyApp(true);
	}

	/**
	 * Runs the entry hook for nextState and commits the change. previousState is updated here too,
	 * so that back navigation works.
	 */
	public void enterState() {
		// This runs before the equality check, so while the game is both current and requested,
		// game.enterState is called on every frame, not only on entry.
		if (nextState == -7 && game != null) {
			game.enterState();
		}
		if (nextState == currentState) {
			return;
		}
		// Leaving play clears the game's input so that a key held at the switch does not stay
		// active.
		if (currentState == -7 && inGame) {
			game.inputFlags = 0;
			game.attackQueued = false;
		}
		// Each new screen starts its animation phase from frame 0.
		frameCount = 0;
		switch (nextState) {
		case -11:
			enterPause();
			break;
		case -10:
			enterSplash();
			break;
		case -9:
			enterExitDialog();
			break;
		case -8:
			enterMenuScreen();
			break;
		case -7:
			startGame();
			break;
		case -6:
			enterMenu();
			break;
		case -5:
			loadTitle();
			break;
		case -4:
			initLoading();
			break;
		case -3:
			enterSoundPrompt();
			break;
		case -2:
			resetStateTimer();
			break;
		case 1:
			enterIntro();
			break;
		case 2:
			enterSoundSettings();
			break;
		case 3:
			loadChapter();
			break;
		case 4:
			enterAbout();
			break;
		case 6:
			enterSelect();
			break;
		default:
			break;

		}
		// previousState keeps the state that was left. The pause and dialog screens return to it.
		// Leaving the pause gives back the one from before it, as if there had been no pause.
		if (nextState == -11) {
			pausedPrevious = previousState;
		}
		// For example, title menu -6 to pause: pausedPrevious becomes the state before the menu
		// and previousState becomes -6. A key then returns to -6, and previousState becomes that
		// earlier state again.
		previousState = currentState == -11 ? pausedPrevious : currentState;
		currentState = nextState;
	}

	/**
	 * Advances the frame counter and runs the current state's per-frame update.
	 */
	public void updateFrame() {
		if (frameCount < 2520) {
			frameCount++;
		} else {
			frameCount = 0;
		}
		switch (currentState) {
		case -11:
			onPause();
			break;
		case -10:
			updateSplash();
			break;
		case -9:
			updateDialog();
			break;
		case -8:
			updateMenuScreen();
			break;
		case -7:
			updateGame();
			break;
		case -6:
			fadeOutStep();
			break;
		case -5:
			fadeInTitle();
			break;
		case -4:
			loadImageStep();
			break;
		case -3:
			countdownTimer();
			break;
		case -2:
			loadLogo();
			break;
		case 1:
			updateIntroScroll();
			break;
		case 2:
			applySoundSetting();
			break;
		case 3:
			updateScroll();
			break;
		case 4:
			updateAboutScroll();
			break;
		case 6:
			updateSelect();
			break;
		default:
			break;
		}
	}

	/**
	 * The order matters. processInput may set nextState. leaveState then runs the exit hook while
	 * currentState is still the old state. enterState runs the entry hook and only after that
	 * commits currentState.
	 */
	protected void paint(Graphics g) {
		processInput();
		leaveState();
		enterState();
		updateFrame();
		// The clip is reset to the full screen because the previous frame's draw code may have
		// left it narrowed around an icon.
		g.setClip(0, 0, 320, 240);
		switch (currentState) {
		case -11:
			drawPause(g);
			break;
		case -10:
			drawBlank(g);
			break;
		case -9:
			drawDialog(g);
			break;
		case -8:
			drawMenuScreen(g);
			break;
		case -7:
			drawGame(g);
			break;
		case -6:
			drawMenu(g);
			break;
		case -5:
			drawTitle(g);
			break;
		case -4:
			drawLoading(g);
			break;
		case -3:
			drawSoundPrompt(g);
			break;
		case -2:
			drawLogo(g);
			break;
		case 1:
			drawIntro(g);
			break;
		case 2:
			drawSoundSettings(g);
			break;
		case 3:
			drawChapter(g);
			break;
		case 4:
			drawAbout(g);

			break;
		case 6:
			drawSelectMenu(g);

			break;
		case 5:
		default:
			break;
		}
	}

	/**
	 * Runs the exit hook of currentState when a different state has been requested; the hooks
	 * mostly drop images loaded on entry.
	 */
	public void leaveState() {
		if (nextState == currentState) {
			return;
		}
		switch (currentState) {
		case -11:
			leavePause();
			break;
		case -10:
			leaveSplash();
			break;
		case -9:
			clearTitleBackground();
			break;
		case -8:
			checkTaskProgress();
			break;
		case -7:
			endGame();
			break;
		case -6:
			unloadMenu();
			break;
		case -5:
			unloadTitle();
			break;
		case -3:
			// Hidden during the prompt, the settings wait for its answer after the pause.
			if (nextState != -11) {
				loadSettings();
			}
			break;
		case -2:
			leaveLogo();
			break;
		case 1:
			leaveIntro();
			break;
		case 2:
			leaveSoundSettings();
			break;
		case 3:
			clearBackground();
			break;
		case 4:
			leaveAbout();
			break;
		case 6:
			unloadSelect();
			break;
		case -4:
		case -1:
		case 0:
		case 5:
		default:
			break;
		}
	}

	/**
	 * Only the latest press is kept, so two presses within one frame leave only the second.
	 */
	public void keyPressed(int code) {
		heldKey = KeyMapper.mapKey(code);
	}

	/**
	 * Releases are queued in order and lost once five are waiting.
	 */
	public void keyReleased(int code) {
		if (keyCount < 5) {
			keyQueue[keyCount++] = KeyMapper.mapKey(code);
		}
	}

	/**
	 * Sends the held press to the current state's key handler and each queued release to its
	 * release handler. States -4, -1, 5 and -10 take no input, but the press and the queue are
	 * cleared in every state, so keys never carry over to the next screen.
	 */
	public void processInput() {
		loopIndex = 0;

		switch (currentState) {
		case -11:
			if (heldKey > -1) {
				handlePauseKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onPauseRelease(keyQueue[loopIndex++]);
			}
			break;
		case -9:
			if (heldKey > -1) {
				handleDialogKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onDialogRelease(keyQueue[loopIndex++]);
			}
			break;
		case -8:
			if (heldKey > -1) {
				handleSubmenuKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onSubmenuRelease(keyQueue[loopIndex++]);
			}
			break;
		case -7:
			if (heldKey > -1) {
				handleGameKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onGameKeyRelease(keyQueue[loopIndex++]);
			}
			break;
		case -6:
			if (heldKey > -1) {
				handleMenuKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onMenuRelease(keyQueue[loopIndex++]);
			}
			break;
		case -5:
			if (heldKey > -1) {
				handleTitleKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onTitleRelease(keyQueue[loopIndex++]);
			}
			break;
		case -4:
			break;
		case -3:
			if (heldKey > -1) {
				handleSoundKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onSoundRelease(keyQueue[loopIndex++]);
			}
			break;
		case -2:
			if (heldKey > -1) {
				onLogoKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onLogoRelease(keyQueue[loopIndex++]);
			}
			break;
		case -1:
			break;
		case 1:
			if (heldKey > -1) {
				handleIntroKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onIntroRelease(keyQueue[loopIndex++]);
			}
			break;
		case 2:
			if (heldKey > -1) {
				handleSoundSettingKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onSoundSettingsRelease(keyQueue[loopIndex++]);
			}
			break;
		case 3:
			if (heldKey > -1) {
				handleChapterKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onChapterRelease(keyQueue[loopIndex++]);
			}
			break;
		case 4:
			if (heldKey > -1) {
				handleAboutKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onAboutRelease(keyQueue[loopIndex++]);
			}
			break;
		case 5:
			break;
		case 6:
			if (heldKey > -1) {
				handleSelectKey(heldKey);
			}
			while (loopIndex < keyCount) {
				onSelectRelease(keyQueue[loopIndex++]);
			}
			break;
		case -10:

		default:
			break;

		}
		keyCount = 0;
		heldKey = -1;
	}

	private void resetStateTimer() {
		if (currentState != -11) {
			stateTimer = 0;
		}
	}

	/**
	 * Shows the logo images in sequence, then requests the sound prompt once no further image is
	 * found.
	 */
	private void loadLogo() {
		// a new logo image every 16 frames until none is left
		if ((stateTimer & 0xf) == 0) {
			// stateTimer 0 loads "Logo1", 16 loads "Logo2", and so on.
			logoImage = resources.loadImage((new StringBuffer()).append("Logo")
					.append((stateTimer >> 4) + 1).toString());
			if (logoImage == null) {
				nextState = -3;
			}
		}
		stateTimer++;
	}

	private void drawLogo(Graphics g) {
		if (logoImage == null) {
			return;
		} else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 320, 240);
			// Centres the image; anchor 20 is TOP | LEFT, and (320 - width) >> 1 is the left edge.
			g.drawImage(logoImage, 320 - logoImage.getWidth() >> 1,
					240 - logoImage.getHeight() >> 1, 20);
			return;
		}
	}

	private void leaveLogo() {
	}

	/**
	 * A key skips the logos, except on a frame where stateTimer is still 0.
	 */
	private void onLogoKey(int key) {
		if (stateTimer == 0) {
			return;
		} else {
			nextState = -3;
			return;
		}
	}

	private void onLogoRelease(int key) {
	}

	private void initLoading() {
		if (currentState != -11) {
			// Steps 0 to 12 each load one image and step 13 requests the title, but the bar
			// divides by 14.
			loadTotal = 14;
			loadStep = 0;
		}
	}

	private void loadImageStep() {
		// Loads one image per frame so that the loading bar can be redrawn between loads.
		if (loadStep == 0) {
			numberSmallImage = resources.loadImage("number_small");
		} else if (loadStep == 1) {
			numberLargeImage = resources.loadImage("number_large");
		} else if (loadStep == 2) {
			hpMpImage = resources.loadImage("hpmp");
		} else if (loadStep == 3) {
			missCrtImage = resources.loadImage("misscrt");
		} else if (loadStep == 4) {
			messageImage = resources.loadImage("ui_message");
		} else if (loadStep == 5) {
			frameImage = resources.loadImage("ui_dhk");
		} else if (loadStep == 6) {
			menuBackImage1 = resources.loadImage("menu_back1");
		} else if (loadStep == 7) {
			menuBackImage2 = resources.loadImage("menu_back2");
		} else if (loadStep == 8) {
			itemBackImage = resources.loadImage("item_back");
		} else if (loadStep == 9) {
			itemSelectImage = resources.loadImage("item_select");
		} else if (loadStep == 10) {
			itemImage = resources.loadImage("item");
		} else if (loadStep == 11) {
			taskLabelImage = resources.loadImage("tasklabel");
		} else if (loadStep == 12) {
			backIcon = resources.loadImage("back");
		} else {
			nextState = -5;
		}
		loadStep++;
	}

	private void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setFont(smallFont);
		g.setColor(0xbbbbbb);
		g.drawString(GameStrings.loadingText, 160, 118, 33);
		g.setColor(0xffffff);
		g.drawRect(12, 122, 296, 12);
		// Bar width is loadStep * 292 / loadTotal; for example, step 7 gives 7 * 292 / 14 = 146
		// pixels.
		for (int k = 0; k < (loadStep * 292) / loadTotal; k++) {
			// k & 0x3f runs from 0 to 63, and |32 - that| << 2 runs from 128 down to 0 and back
			// up, so the grey goes 192, 64, 192 every 64 pixels.
			int color = 64 + (Math.abs(32 - (k & 0x3f)) << 2);
			g.setColor(color, color, color);
			g.fillRect(14 + k, 124, 1, 9);
		}

	}

	private void enterSoundPrompt() {
		if (currentState != -11) {
			stateTimer = 0;
			// Sound starts off; the player must pick yes explicitly.
			soundOn = false;
		}
	}

	/**
	 * Entry sets stateTimer to 0, so this counts only when another path has left a positive value.
	 */
	private void countdownTimer() {
		if (stateTimer > 0) {
			stateTimer--;
		}
	}

	private void drawSoundPrompt(Graphics g) {
		if (stateTimer > 0) {
			Drawing.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.setColor(16777215);
			// Anchor 33 is HCENTER | BOTTOM. The selected answer is drawn in white and the other
			// in grey.
			g.drawString(GameStrings.enableSoundsPrompt, 160, 112, 33);
			if (soundOn) {
				g.drawString(GameStrings.yesLabel, 80, 128, 17);
				g.setColor(0x444444);
				g.drawString(GameStrings.noLabel, 240, 128, 17);
			} else {
				g.drawString(GameStrings.noLabel, 240, 128, 17);
				g.setColor(0x444444);
				g.drawString(GameStrings.yesLabel, 80, 128, 17);
			}
			g.setClip(2, 226, 16, 12);
			// The icon image holds two 16-pixel frames side by side. (frameCount >> 1) % 2 picks
			// one every two frames, and the 16-pixel clip shows only that one; for example,
			// frameCount 2 draws at x = 2 - 16 = -14.
			g.drawImage(okIcon, 2 - (frameCount >> 1) % 2 * 16, 226, 20);
		}
	}

	/**
	 * Opens the record store and reads record 1. It is called when the sound prompt is left, so it
	 * runs after the yes or no answer is known.
	 */
	private void loadSettings() {
		recordStore = new GameRecordStore("Game");
		saveData = recordStore.readRecord(1);
		// A missing record or one of another length is replaced by 185 zero bytes with only the
		// sound level set, and written back at once.
		if (saveData == null || saveData.length != 185) {
			saveData = new byte[185];
			if (soundOn) {
				soundLevel = 3;
			} else {
				soundLevel = 0;
			}
			saveData[0] = soundLevel;
			recordStore.writeRecord(1, saveData);
		} else {
			if (soundOn) {
				soundLevel = saveData[0];
				// With sound on, a stored level of 0 becomes 3. This is used in memory only and is
				// not written back.
				if (soundLevel == 0) {
					soundLevel = 3;
				}
			} else {
				// With sound off, bytes 0 and 1 are zeroed and written, so the settings screen
				// later shows level 0.
				soundLevel = 0;
				saveData[0] = soundLevel;
				saveData[1] = soundLevel;
				recordStore.writeRecord(1, saveData);
			}
			// musicLevel is read only from an existing record; a fresh record leaves it unchanged.
			musicLevel = saveData[2];
		}
		soundPlayer.setVolume(soundLevel);
	}

	private void handleSoundKey(int key) {
		if (stateTimer != 0) {
			return;
		}
		switch (key) {
		case 5:
		case 10:
			// Leaving state -3 runs loadSettings through leaveState before the loading screen
			// starts.
			nextState = -4;
			break;

		case 6:
			// Key 6 selects no, drawn on the right at x 240; key 4 selects yes, drawn on the left
			// at x 80.
			if (soundOn) {
				soundOn = false;
			}
			break;
		case 4:
			if (!soundOn) {
				soundOn = true;
			}
			break;
		}
	}

	private void onSoundRelease(int key) {
	}

	private void loadTitle() {
		logoImage = resources.loadImage("title");
		pressKeyImage = resources.loadImage("p1");
		musicType = 1;
		// The title track is loaded again here, because the shutdown path or an earlier track may
		// have left the player elsewhere.
		if (soundPlayer.load(musicType, 0)) {
			soundState = 2;
		}
		if (currentState != -11) {
			if (currentState == -4) {
				// Coming from the loading screen, the title fades in over 12 frames; other
				// arrivals show it at once. Keys wait until stateTimer reaches 0.
				stateTimer = -12;
			} else {
				stateTimer = 0;
			}
		}
	}

	private void fadeInTitle() {
		// Called every frame; setSoundState only calls play when the player is not already marked
		// as playing.
		setSoundState((byte) 1);
		if (stateTimer < 0) {
			stateTimer++;
		}
	}

	private void drawTitle(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 320, 240);
		g.fillRect(0, 0, 320, 240);
		g.drawImage(logoImage, 320 - logoImage.getWidth() >> 1, 0, 20);
		if (stateTimer < 0) {
			Drawing.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
		} else if (frameCount / 5 % 2 == 0) {
			g.drawImage(pressKeyImage, 160, 212, 33);
		}
	}

	private void unloadTitle() {
		logoImage = null;
		background = null;
		pressKeyImage = null;
	}

	private void handleTitleKey(int key) {
		if (stateTimer != 0) {
			return;
		} else {
			nextState = -6;
			return;
		}
	}

	private void onTitleRelease(int key) {
	}

	/**
	 * Loads the menu image and resets the menu. A return from the pause keeps the cursor state and
	 * the timer as they were.
	 */
	private void enterMenu() {
		menuImage = resources.loadImage("menu");
		if (!inGame) {
			background = resources.loadImage("title_bg");
		} else if (currentState != -11) {
			game.inputFlags = 0;
			game.attackQueued = false;
			subIndex = -1;
		}
		// Coming back from the select screen (6) puts the cursor on row 5, the row that opens it.
		if (currentState == 6) {
			menuIndex = 5;
		} else {
			menuIndex = 0;
		}
		if (currentState != -11) {
			stateTimer = 0;
		}
	}

	/**
	 * Confirm handlers set stateTimer to 11 and returnState. Counting down, stateTimer reaches 1
	 * after 10 frames, and that frame requests returnState.
	 */
	private void fadeOutStep() {
		setSoundState((byte) 1);
		if (stateTimer > 0) {
			stateTimer--;
			if (stateTimer == 1) {
				nextState = returnState;
			}
		} else if (stateTimer < 0) {
			stateTimer++;
		}
	}

	private void drawMenu(Graphics g) {
		// While a switch to the game is pending, the menu draws only black so that the fade does
		// not show the menu.
		if (nextState == -7) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 320, 240);
			return;
		}
		if (inGame) {
			game.renderBattleField(g);
			Drawing.drawFrame(g, frameImage, 96, 56, 128, 128);
			g.setColor(0xc995fe);
			// The highlight row is 16 pixels high, so its y is 72 + menuIndex * 16; for example,
			// row 3 is at y 120.
			g.fillRect(104, 72 + (menuIndex << 4), 112, 16);
			// The menu image is drawn in clipped slices, each offset so that the wanted rows of
			// the image land in the panel order.
			g.setClip(320 - menuImage.getWidth() >> 1, 72, menuImage
					.getWidth(), 80);
			g
					.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, -24,
							20);
			g.setClip(320 - menuImage.getWidth() >> 1, 152, menuImage
					.getWidth(), 16);
			g.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, 120, 20);
			if (subIndex > -1) {
				// The character submenu sits at x 184 and moves down with the selected row. The
				// highlight y for menuIndex 2 and subIndex 1 is 70 + 32 + 8 + 20 = 130.
				Drawing.drawFrame(g, frameImage, Math.min(184, 240), 70 + (menuIndex << 4), 80, 56);
				g.setColor(0xc995fe);
				g.fillRect(Math.min(184, 240) + 8, 70 + (menuIndex << 4) + 8
						+ 20 * subIndex, 64, 20);
				g.setColor(0xb07040);
				for (int i = 0; i < 2; i++) {
					g.drawString(GameStrings.characterNames[i], Math.min(184, 240) + 40, 70
							+ (menuIndex << 4) + 8 + 20 * i, 17);
				}
			}
			g.setClip(302, 226, 16, 12);
			g.drawImage(backIcon, 302 - (frameCount >> 1) % 2 * 16, 226, 20);
		} else {
			g.setColor(0x000000);
			g.setClip(0, 0, 320, 240);
			g.fillRect(0, 0, 320, 240);
			Drawing.drawFrame(g, frameImage, 96, 56, 128, 128);
			// With saveData[3] zero, the panel shows five rows starting at y 80; otherwise six
			// rows start at y 72.
			if (saveData[3] == 0) {
				g.setColor(0xc995fe);
				g.fillRect(104, 80 + (menuIndex << 4), 112, 16);
				g.setClip(320 - menuImage.getWidth() >> 1, 80, menuImage.getWidth(), 16);
				g.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, 64, 20);
				g.setClip(320 - menuImage.getWidth() >> 1, 96, menuImage.getWidth(), 48);
				g.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, 48, 20);
				g.setClip(320 - menuImage.getWidth() >> 1, 144, menuImage.getWidth(), 16);
				g.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, -48,20);
			} else {
				g.setColor(0xc995fe);
				g.fillRect(104, 72 + (menuIndex << 4), 112, 16);
				g.setClip(320 - menuImage.getWidth() >> 1, 72, menuImage.getWidth(), 32);
				g.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, 72, 20);
				g.setClip(320 - menuImage.getWidth() >> 1, 104, menuImage.getWidth(), 48);
				g.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, 56, 20);
				g.setClip(320 - menuImage.getWidth() >> 1, 152, menuImage.getWidth(), 16);
				g.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, -40,20);
			}
		}
		g.setClip(2, 226, 16, 12);
		g.drawImage(okIcon, 2 - (frameCount >> 1) % 2 * 16, 226, 20);
		// The fade is drawn for either sign of stateTimer, over whatever the menu has drawn.
		if (stateTimer > 0) {
			Drawing.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
		} else if (stateTimer < 0) {
			Drawing.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
		}
	}

	private void unloadMenu() {
		menuImage = null;
		background = null;
	}

	/**
	 * Acts on keys only while no fade is running, that is, while stateTimer is 0.
	 */
	private void handleMenuKey(int key) {
		if (stateTimer != 0) {
			return;
		}
		switch (key) {
		case 5:
		case 10:
			// Out of play with saveData[3] zero, rows 0 to 4 lead to: new story, sound settings,
			// intro, about, exit dialog. With it non-zero, six rows lead to: game, new story,
			// sound settings, intro, about, exit dialog. In play, every row opens the menu screen
			// with some target, except row 5, which opens the select screen.
			switch (menuIndex) {
			case 0:
				if (inGame) {
					nextState = -8;
					menuTarget = 6;
				} else {
					if (saveData[3] == 0) {
						useSave = false;
						returnState = 3;
						// No state is requested directly. fadeOutStep counts stateTimer down and
						// then switches to returnState.
						stateTimer = 11;
					} else {
						useSave = true;
						returnState = -7;
						stateTimer = 11;
					}
					break;
				}
				break;
			case 3:
				if (inGame) {
					nextState = -8;
					menuTarget = 0;
				} else {
					if (saveData[3] == 0) {
						nextState = 4;
					} else {
						nextState = 1;
					}
					break;
				}
				break;
			case 1:
				if (inGame) {
					nextState = -8;
					menuTarget = 1;
				} else {
					if (saveData[3] == 0) {
						nextState = 2;
					} else {
						useSave = false;
						returnState = 3;
						stateTimer = 11;
					}
					break;
				}
				break;
			// In play, rows 2 and 4 first open the two-name character submenu when
			// PlayerData.partyReady is set, with the cursor on currentPlayer. A second confirm goes
			// to the menu screen.
			case 4:
				if (inGame) {
					if (subIndex == -1) {
						if (PlayerData.partyReady) {
							subIndex = PlayerData.currentPlayer;
						} else {
							nextState = -8;
							menuTarget = 2;
						}
					} else {
						nextState = -8;
						menuTarget = 2;
					}
				} else {
					if (saveData[3] == 0) {
						exitChoice = 0;
						nextState = -9;
					} else {
						nextState = 4;
					}
					break;
				}
				break;
			case 5:
				if (inGame) {
					nextState = 6;
				} else {
					exitChoice = 0;
					nextState = -9;
				}
				break;
			case 2:
				if (inGame) {
					if (subIndex == -1) {
						if (PlayerData.partyReady) {
							subIndex = PlayerData.currentPlayer;
							
						} else {
							nextState = -8;
							menuTarget = 3;
							break;
						}
					} else {
						nextState = -8;
						menuTarget = 3;
					}
					
				} else {
					if (saveData[3] == 0) {
						nextState = 1;
					} else {
						nextState = 2;
					}
					break;
				}
				break;
			}
			break;
		case 2:
			if (inGame) {
				if (subIndex == -1) {
					// Adding the row count minus one steps back with wrap-around; from row 0, (0 +
					// 5) % 6 = 5.
					menuIndex = (byte) ((menuIndex + 5) % 6);
				} else {
					// With two entries, (subIndex + 1) % 2 toggles between 0 and 1.
					subIndex = (byte) ((subIndex + 2 - 1) % 2);
				}
			} else {
				if (saveData[3] == 0) {
					// The five-row layout wraps over rows 0 to 4; for example, (0 + 4) % 5 = 4.
					menuIndex = (byte) ((menuIndex + 4) % 5);
				} else {
					menuIndex = (byte) ((menuIndex + 5) % 6);
				}
			}
			break;
		case 8:
			if (inGame) {
				if (subIndex == -1) {
					menuIndex = (byte) ((menuIndex + 1) % 6);
				} else {
					subIndex = (byte) ((subIndex + 2 - 1) % 2);
				}
			} else {
				if (saveData[3] == 0) {
					menuIndex = (byte) ((menuIndex + 1) % 5);
				} else {
					menuIndex = (byte) ((menuIndex + 1) % 6);
				}
			}
			break;
		
		case 11:
			// Key 11 first closes an open character submenu; a second press goes back to the game.
			if (inGame) {
				if (subIndex == -1) {
					nextState = -7;
				} else {
					subIndex = -1;
				}
			} 
		}
		
	}

	private void onMenuRelease(int key) {
	}

	private void enterMenuScreen() {
		menuScreen.show(menuTarget);
	}

	/**
	 * Exit hook of the menu screen. It refreshes that screen and then recomputes task 15.
	 */
	private void checkTaskProgress() {
		menuScreen.refresh();
		// Only a task already in state 2 or 3 is touched. It becomes 3 when any of the 16 item
		// slots holds id 49, and 2 otherwise.
		if (TaskTable.tasks[15].state == 2 || TaskTable.tasks[15].state == 3) {
			TaskTable.tasks[15].state = 2;
			for (int i = 0; i < 16; i++) {
				if (PlayerData.slotItems[i] == 49) {
					TaskTable.tasks[15].state = 3;
					break;
				}
			}

		}
	}

	/**
	 * A positive stateTimer returns to the menu on the next frame, a negative one fades in, and
	 * only at 0 does the menu screen run its own update.
	 */
	private void updateMenuScreen() {
		setSoundState((byte) 1);
		if (stateTimer > 0) {
			nextState = -6;
		} else if (stateTimer < 0) {
			stateTimer++;
		} else {
			menuScreen.updateInput();
		}
	}

	private void drawMenuScreen(Graphics g) {
		// Nothing is drawn while stateTimer is positive, since that frame is about to leave.
		if (stateTimer <= 0) {
			if (stateTimer == 0) {
				menuScreen.render(g);
			} else if (stateTimer < 0) {
				menuScreen.render(g);
				Drawing.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
			}
		}
	}

	private void handleSubmenuKey(int key) {
		menuScreen.handleKey(key);
	}

	private void onSubmenuRelease(int key) {
	}

	/**
	 * Places the select cursor on the row that leads to the screen just left: intro gives row 1,
	 * about row 2, the dialog row 3, and anything else row 0.
	 */
	private void enterSelect() {
		if (currentState != -11) {
			if(currentState==1){
				selectIndex = 1;
			}
			else if(currentState==4){
				selectIndex = 2;
			}
			else if(currentState==-9){
				selectIndex = 3;
			}
			else{
				selectIndex = 0;
			}
		}
		menuImage = resources.loadImage("menu");
		if (!inGame) {

		}
	}

	private void updateSelect() {
		setSoundState((byte) 1);
	}

	private void drawSelectMenu(Graphics g) {
		if (inGame) {
			game.renderBattleField(g);
		} else {
			g.setColor(0);
			g.setClip(0, 0, 320, 240);
			g.fillRect(0, 0, 320, 240);
		}
		g.setColor(0);
		g.setClip(0, 0, 320, 240);
		g.fillRect(0, 0, 320, 240);
		Drawing.drawFrame(g, frameImage, 96, 56, 128, 128);
		g.setColor(0xc995fe);
		// Rows are 20 pixels apart from y 80; for example, row 2 is highlighted at y 120.
		g.fillRect(104, 80 + selectIndex * 20, 112, 20);
		g.setClip(320 - menuImage.getWidth() >> 1, 80, menuImage.getWidth(), 16);
		g.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, 32, 20);
		g.setClip(320 - menuImage.getWidth() >> 1, 100, menuImage.getWidth(), 16);
		g.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, 36, 20);
		g.setClip(320 - menuImage.getWidth() >> 1, 120, menuImage.getWidth(), 16);
		g.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, 40, 20);
		g.setClip(320 - menuImage.getWidth() >> 1, 140, menuImage.getWidth(), 16);
		g.drawImage(menuImage, 320 - menuImage.getWidth() >> 1, -36, 20);
		g.setClip(2, 226, 16, 12);
		g.drawImage(okIcon, 2 - (frameCount >> 1) % 2 * 16, 226, 20);
		g.setClip(302, 226, 16, 12);
		g.drawImage(backIcon, 302 - (frameCount >> 1) % 2 * 16, 226, 20);
	}

	private void unloadSelect() {
		menuImage = null;
	}

	private void handleSelectKey(int key) {
		if (stateTimer != 0) {
			return;
		}
		switch (key) {
		case 5:
		case 10:
			switch (selectIndex) {
			// Row 0 opens the sound settings, row 1 the intro, row 2 about, and row 3 the quit
			// dialog.
			case 0:
				nextState = 2;
				break;
			case 1:
				nextState = 1;
				break;
			case 2:
				nextState = 4;
				break;
			case 3:
				if (inGame) {
					// In play, the quit prompt (choice 1) is used, whose yes returns to the title;
					// otherwise the exit prompt (choice 0) is used, whose yes shuts down.
					exitChoice = 1;
				} else {
					exitChoice = 0;
				}
				nextState = -9;
				break;
			
			}
			break;
		case 2:
			// (selectIndex + 3) % 4 steps back with wrap-around; from row 0 it gives row 3.
			selectIndex = (selectIndex + 3) % 4;
			break;
		case 8:
			selectIndex = (selectIndex + 1) % 4;
			break;
		case 11:
			nextState = -6;
			break;
		case 3:
		case 6:
		case 7:
		case 9:
		case 0:
		case 1:
		default:
			break;
		}
	}

	private void onSelectRelease(int key) {
	}

	/**
	 * A new story starts on the first chapter's background. Back from the pause, the current
	 * chapter's is loaded again, at most the last chapter's (3 once a story has ended).
	 */
	private void loadChapter() {
		background = resources.loadImage(ChapterNames.names[currentState != -11 ? 0 : Math.min(chapterIndex, 2)]);
		// A fresh story fades in over 12 frames, with chapter 0's text placed in the 288 by 83 box
		// that drawChapter clips to.
		if (currentState != -11) {
			stateTimer = -12;
			chapterIndex = 0;
			scrollOffset = 0;
			textPanel.setBounds(288, 83);
			textPanel.setFont(smallFont);
			textPanel.setText(GameStrings.storyLines[chapterIndex]);
			fastScroll = false;
		}
	}

	private void clearBackground() {
		background = null;
	}

	/**
	 * Three phases: a positive stateTimer fades out, a negative one fades in, and 0 scrolls the
	 * text.
	 */
	private void updateScroll() {
		setSoundState((byte) 1);
		if (stateTimer > 0) {
			stateTimer--;
			if (stateTimer == 1) {
				// At the last fade-out frame, chapters 1 and 2 load their backgrounds and fade in
				// over 11 frames. Once chapterIndex is 3, the game starts instead.
				if (chapterIndex < 3) {
					background = resources.loadImage(ChapterNames.names[chapterIndex]);
					stateTimer = -11;
				} else {
					nextState = -7;
				}
			}
		} else if (stateTimer < 0) {
			stateTimer++;
		} else {
			if (!fastScroll) {
				// The normal speed is 1 pixel every second frame; fast scroll moves 2 pixels every
				// frame.
				if (frameCount % 2 == 0) {
					scrollOffset++;
				}
			} else {
				scrollOffset += 2;
			}
			// The text is drawn at y 220 - scrollOffset, the bottom of the 83-pixel window. Once
			// the offset reaches textHeight + 83, the last line has passed the top. For example, a
			// 200-pixel text ends at offset 283.
			if (scrollOffset >= textPanel.textHeight() + 83) {
				if (chapterIndex < 2) {
					chapterIndex++;
					textPanel.setText(GameStrings.storyLines[chapterIndex]);
					scrollOffset = 0;
					stateTimer = 11;
				} else {
					// After chapter 2, chapterIndex becomes 3, so the fade-out ends in the game.
					chapterIndex++;
					stateTimer = 11;
				}
			}
		}
	}

	private void drawChapter(Graphics g) {
		if (stateTimer > 0) {
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.drawImage(background, 160, 0, 17);
			Drawing.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
		} else if (stateTimer == 0) {
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.drawImage(background, 160, 0, 17);
			g.setClip(16, 137, 288, 83);
			textPanel.draw(g, 16, 220 - scrollOffset, 0xffffff);
			g.setClip(2, 226, 16, 12);
			g.drawImage(okIcon, 2 - (frameCount >> 1) % 2 * 16, 226, 20);
		} else if (stateTimer < 0) {
			g.drawImage(background, 160, 0, 17);
			Drawing.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
		}
	}

	private void handleChapterKey(int key) {
		if (stateTimer != 0) {
			return;
		}
		if (key == 10) {
			// Key 10 skips the rest of the story: with chapterIndex 3, the fade-out leads straight
			// to the game.
			chapterIndex = 3;
			stateTimer = 11;
		} else if (key == 5) {
			fastScroll = true;
		}
	}

	private void onChapterRelease(int key) {
		// Only the release of key 5 ends fast scrolling, so it lasts as long as the key is held.
		if (key == 5) {
			fastScroll = false;
		}
	}

	private void enterSoundSettings() {
	}

	/**
	 * soundOn follows the current level every frame, so raising the level above 0 here lets
	 * setSoundState start the music.
	 */
	private void applySoundSetting() {
		if (soundLevel == 0) {
			soundOn = false;
		} else {
			soundOn = true;
		}
		setSoundState((byte) 1);
	}

	private void drawSoundSettings(Graphics g) {
		Drawing.drawFrame(g, frameImage, 0, 0, 320, 240);
		g.setClip(8, 220, 16, 12);
		g.drawImage(okIcon, 8 - (frameCount >> 1) % 2 * 16, 220, 20);
		g.setClip(0, 0, 320, 240);
		g.setColor(0xb07040);
		g.drawString(GameStrings.soundOption, 160, 20, 17);
		g.drawString(GameStrings.musicOption, 32, 40, 20);
		int cellWidth = 23;
		// Five cells 23 pixels wide from x 32; cells below soundLevel are filled. Level 3 fills
		// the cells at x 33, 56 and 79.
		for (int i = 0; i < 5; i++) {
			if (i < soundLevel) {
				g.fillRect(32 + cellWidth * i + 1, 60, cellWidth - 2, 16);
			} else {
				g.drawRect(32 + cellWidth * i + 1, 60, cellWidth - 2, 16);
			}
		}
	}

	private void leaveSoundSettings() {
	}

	private void handleSoundSettingKey(int key) {
		switch (key) {
		case 5:
		case 10:
			if (soundLevel == 0) {
				soundOn = false;
			} else {
				soundOn = true;
			}
			
			// The player is marked stopped so that the next setSoundState(1) calls play again with
			// the chosen level.
			soundState = 2;
			soundPlayer.setVolume(soundLevel);
			// Only byte 0 changes, and the whole record is rewritten.
			saveData[0] = soundLevel;
			recordStore.writeRecord(1, saveData);
			if (inGame) {
				nextState = 6;
				break;
			}
			nextState = -6;
			break;
		case 4:
			if (soundLevel > 0) {
				soundLevel--;
				// The volume is applied at once so the player hears each step; it is stored only
				// on confirm.
				soundPlayer.setVolume(soundLevel);
			}
			break;

		case 6:
			if (soundLevel < 5) {
				soundLevel++;
				soundPlayer.setVolume(soundLevel);
			}
			break;

		}
	}

	private void onSoundSettingsRelease(int key) {
	}

	private void enterIntro() {
		if (currentState != -11) {
			scrollOffset = 0;
			scrollSpeed = 0;
			textPanel.setBounds(288, 208);
			textPanel.setText(GameStrings.introductionText);
			textPanel.setFont(smallFont);
		}
	}

	private void updateIntroScroll() {
		setSoundState((byte) 1);
		if (scrollSpeed > 0) {
			// Forward scrolling stops at textHeight - 208, the offset at which the last line meets
			// the bottom of the 208-pixel box. With a 300-pixel text, speed 4 and offset 90, the
			// step would overshoot 92, so the offset is set to 92 and the speed to 0.
			if (scrollOffset <= textPanel.textHeight() - 208 - scrollSpeed) {
				scrollOffset += scrollSpeed;
			} else if (textPanel.textHeight() > 208) {
				scrollOffset = textPanel.textHeight() - 208;
				scrollSpeed = 0;
			}
		} else if (scrollSpeed < 0) {
			// Backward scrolling stops at 0 in the same way, resetting the speed.
			if (scrollOffset >= -scrollSpeed) {
				scrollOffset += scrollSpeed;
			} else {
				scrollOffset = 0;
				scrollSpeed = 0;
			}
		}
	}

	private void drawIntro(Graphics g) {
		Drawing.drawFrame(g, frameImage, 0, 0, 320, 240);
		g.setColor(0xb07040);
		if (scrollOffset > 0) {
			// Each arrow is a fan of ten lines from one tip. The top arrow shows when text lies
			// above; the bottom one shows while the offset is short of the end.
			for (int i = -5; i < 5; i++) {
				g.drawLine(160, 8, 160 + i, 16);
			}
		}
		if (scrollOffset < textPanel.textHeight() - 208) {
			for (int i = -5; i < 5; i++) {
				g.drawLine(160, 232, 160 + i, 224);
			}
		}
		g.setClip(8, 220, 16, 12);
		g.drawImage(okIcon, 8 - (frameCount >> 1) % 2 * 16, 220, 20);
		g.setClip(16, 16, 288, 208);
		textPanel.draw(g, 16, 16 - scrollOffset, 0xb07040);
	}

	private void leaveIntro() {
	}

	private void handleIntroKey(int key) {
		switch (key) {
		case 5:
		case 10:
			if (inGame) {
				nextState = 6;
				break;
			}
			nextState = -6;
			break;

		case 2:
			// Speeds run -4, -2, 0, 2, 4. One press of the opposite key slows the scroll down, and
			// two reverse it.
			if (scrollSpeed > -4) {
				scrollSpeed -= 2;
			}
			break;
		case 8:
			if (scrollSpeed < 4) {
				scrollSpeed += 2;
			}
			break;
		}
	}

	private void onIntroRelease(int key) {
	}

	private void enterAbout() {
		if (currentState != -11) {
			scrollOffset = 0;
			scrollSpeed = 0;
			textPanel.setBounds(288, 208);
			textPanel.setText("[ABOUT]/n/nBlackbeard Treasure/n/nv1.0.2/n/n[SUPPORT]/n/n[HARBOR GAMES]/n/nwww.harborgames.example/nsupport@harborgames.example/n/n");
			textPanel.setFont(smallFont);
		}
	}

	/**
	 * Works the same as updateIntroScroll, with the about text in the same 208-pixel box.
	 */
	private void updateAboutScroll() {
		setSoundState((byte) 1);
		if (scrollSpeed > 0) {
			if (scrollOffset <= textPanel.textHeight() - 208 - scrollSpeed) {
				scrollOffset += scrollSpeed;
			} else if (textPanel.textHeight() > 208) {
				scrollOffset = textPanel.textHeight() - 208;
				scrollSpeed = 0;
			}
		} else if (scrollSpeed < 0) {
			if (scrollOffset >= -scrollSpeed) {
				scrollOffset += scrollSpeed;
			} else {
				scrollOffset = 0;
				scrollSpeed = 0;
			}
		}
	}

	private void drawAbout(Graphics g) {
		Drawing.drawFrame(g, frameImage, 0, 0, 320, 240);
		g.setColor(0xb07040);
		if (scrollOffset > 0) {
			for (int i = -5; i < 5; i++) {
				g.drawLine(160, 8, 160 + i, 16);
			}
		}
		if (scrollOffset < textPanel.textHeight() - 208) {
			for (int i = -5; i < 5; i++) {
				g.drawLine(160, 232, 160 + i, 224);
			}
		}
		g.setClip(8, 220, 16, 12);
		g.drawImage(okIcon, 8 - (frameCount >> 1) % 2 * 16, 220, 20);
		g.setClip(16, 16, 288, 208);
		textPanel.draw(g, 16, 16 - scrollOffset, 0xb07040);
	}

	private void leaveAbout() {
	}

	private void handleAboutKey(int key) {
		switch (key) {
		case 5:
		case 10:
			if (inGame) {
				nextState = 6;
				break;
			}
			nextState = -6;
			break;

		case 2:
			if (scrollSpeed > -4) {
				scrollSpeed -= 2;
			}
			break;
		case 8:
			if (scrollSpeed < 4) {
				scrollSpeed += 2;
			}
			break;
		}
	}

	private void onAboutRelease(int key) {
	}

	/**
	 * Coming back from a menu during play only clears input. Otherwise any leftover game is
	 * released before a new one is built and entered.
	 */
	private void startGame() {
		menuIndex = 0;
		if (inGame) {
			game.inputFlags = 0;
			return;
		}
		random = new Random();
		if (game != null) {
			game.releaseResources();
			game = null;
		}
		game = new BattleScreen(this);
		game.enterState();
		inGame = true;
	}

	private void updateGame() {
		game.updateState();
	}

	private void drawGame(Graphics g) {
		game.renderState(g);
	}

	/**
	 * While inGame is set, leaving state -7 keeps the game alive, so the menus can return to it.
	 * handleDialogKey clears inGame first so that this releases the game.
	 */
	private void endGame() {
		if (inGame) {
			return;
		}
		if (game != null) {
			game.releaseResources();
		}
		game = null;
	}

	private void handleGameKey(int key) {
		game.handleKey(key);
	}

	private void onGameKeyRelease(int key) {
		game.handleKeyRelease(key);
	}

	/**
	 * On entry other than from the pause, picks the default button and the text for exitChoice.
	 * Choice 2 preselects yes, and choice 3 appends the coin count to its text.
	 */
	public void enterExitDialog() {
		if (currentState != -11) {
			if (exitChoice == 2) {
				confirmYes = true;
			} else {
				confirmYes = false;
			}
			textPanel.setBounds(288, 180);
			textPanel.setFont(smallFont);
			if (exitChoice == 0) {
				textPanel.setText(GameStrings.exitPrompt);
			} else if (exitChoice == 1) {
				textPanel.setText(GameStrings.quitGamePrompt);
			} else if (exitChoice == 2) {
				textPanel.setText(GameStrings.hintTexts[14]);
			} else if (exitChoice == 3) {
				textPanel.setText((new StringBuffer()).append(GameStrings.hintTexts[20]).append("  ").append(PlayerData.coins).append("/n").append(GameStrings.hintTexts[15]).toString());
			}
		}
		if (!inGame) {
			background = resources.loadImage("title_bg");
		}
	}

	public void updateDialog() {
		setSoundState((byte) 1);
	}

	public void clearTitleBackground() {
		if (!inGame) {
			background = null;
		}
	}

	public void drawDialog(Graphics g) {
		int textColor = 11563072;
		int highlightColor = 0xf8b850;
		g.setColor(textColor);
		g.setFont(smallFont);
		Drawing.drawFrame(g, frameImage, 0, 0, 320, 240);
		textPanel.draw(g, 16, 16, textColor, -1);
		// With a button height of 14, this gives 224 - ((240 - 226) >> 1) - 14 = 203.
		int buttonY = 224 - (240 - (212 + buttonHeight) >> 1) - buttonHeight;
		if (confirmYes) {
			// Buttons are centred at x 106 (yes) and x 213 (no). The selected one is filled and
			// its label drawn with a shadow.
			g.fillRect(106 - (yesButtonWidth >> 1), buttonY, yesButtonWidth, buttonHeight);
			g.drawString(GameStrings.noLabel, (213 - (noButtonWidth >> 1)) + 1, buttonY + 1, 20);
			Drawing.drawShadowText(g, GameStrings.yesLabel, (106 - (yesButtonWidth >> 1)) + 1, buttonY + 1, 20, textColor, highlightColor);
		} else {
			g.fillRect(213 - (noButtonWidth >> 1), buttonY, noButtonWidth, buttonHeight);
			g.drawString(GameStrings.yesLabel, (106 - (yesButtonWidth >> 1)) + 1, buttonY + 1, 20);
			Drawing.drawShadowText(g, GameStrings.noLabel, (213 - (noButtonWidth >> 1)) + 1, buttonY + 1, 20, textColor, highlightColor);
		}
		g.setClip(2, 226, 16, 12);
		g.drawImage(okIcon, 2 - (frameCount >> 1) % 2 * 16, 226, 20);
	}

	public void handleDialogKey(int key) {
		switch (key) {
		case 5:
		case 10:
			if (confirmYes) {
				switch (exitChoice) {
				// Yes on choice 0 ends any game and goes to the shutdown screen; yes on choice 1
				// ends the game and returns to the title.
				case 0:
					if (inGame) {
						inGame = false;
						endGame();
					}
					nextState = -10;
					return;
				case 1:
					if (inGame) {
						inGame = false;
						endGame();
					}
					nextState = -5;
					return;
				}
				// For other choices, both answers return to previousState. In scene 56, yes also
				// saves the game before setting its state to 44.
				nextState = previousState;
				if (inGame && game.sceneId == 56) {
					game.saveGameState();
					game.state = 44;	
				}
			
			} else {
				nextState = previousState;
				if (inGame && game.sceneId == 56) {
					game.state = 44;	
				}
			}
			break;
		
		case 4:
		case 6:
			// Keys 4 and 6 each just toggle between the two buttons.
			if (confirmYes) {
				confirmYes = false;
			} else {
				confirmYes = true;
			}
			break;
		}
	}

	public void onDialogRelease(int key) {
	}

	private void enterPause() {
	}

	private void onPause() {
		// Called every frame of the pause; stops the music only if it is marked as playing.
		setSoundState((byte) 2);
	}

	private void drawPause(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setFont(smallFont);
		g.setColor(0xffffff);
		g.drawString(GameStrings.pauseLabel, 160, 120, 33);
		g.setClip(2, 226, 16, 12);
		g.drawImage(okIcon, 2 - (frameCount >> 1) % 2 * 16, 226, 20);
	}

	private void leavePause() {
	}

	private void handlePauseKey(int key) {
		// Only key 10 resumes; enterState then restores the state from before the pause.
		if (key == 10) {
			nextState = previousState;
		}
	}

	private void onPauseRelease(int key) {
	}

	private void enterSplash() {
		// The shutdown screen lasts 20 frames, and the music is stopped and rewound.
		stateTimer = 20;
		textPanel.setBounds(288, 208);
		textPanel.setText("Harbor Games");
		textPanel.setFont(smallFont);
		setSoundState((byte) 0);
	}

	private void updateSplash() {
		// At 0, the images and player are dropped and the loop is stopped; stateTimer stays 0, so
		// this happens once.
		if (stateTimer > 0) {
			stateTimer--;
			if (stateTimer == 0) {
				clearImages();
				stop();
			}
		}
	}

	private void drawBlank(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
	}

	private void leaveSplash() {
	}

	// 0 = stop and reset, 1 = play, 2 = stop
	public void setSoundState(byte state) {
		// Every request is ignored while soundOn is false.
		if (!soundOn) {
			return;
		}
		if (state == 0) {
			if (soundState == 1) {
				soundState = 2;
				soundPlayer.stop();
				soundPlayer.setMediaTime(0L);
			}
		} else if (state == 2) {
			if (soundState == 1) {
				soundState = 2;
				soundPlayer.stop();
			}
		} else if (state == 1 && soundState != 1) {
			soundPlayer.setVolume(soundLevel);
			soundPlayer.play(-1);
			soundState = 1;
			return;
		}
	}
}
