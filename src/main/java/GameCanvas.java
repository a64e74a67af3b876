/*
 * Runs a tile-based game on a MIDP Canvas: it turns key presses into bit flags on the Board, draws
 * the Board's four render layers each frame, and advances play in onTimerTick by ticking the Board
 * or updating the ScreenManager. initGame must run before play. It loads saved progress from a
 * record store, then the language list and demo keys, the level targets and the splash images, and
 * then starts a Timer. The static phase field gates the loop: 2 lets ticks update and repaint, and
 * 1 makes the next tick cancel the timer. saveProgress, loadProgress and resetProgress share one
 * 403-byte record.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// the main class for game
public final class GameCanvas extends Canvas {
	/**
	 * Full-screen mode is set before layoutScreen reads getWidth and getHeight, so the measured
	 * size includes the area that full-screen mode adds.
	 */
	public GameCanvas() {
		super();

		this.setFullScreenMode(true);

		try {
			// Waits half a second before measuring the screen; an interrupted sleep is ignored and
			// construction goes on.
			Thread.sleep(500);
		} catch (Exception e) {

		}

		layoutScreen();

		System.gc();
	}

	/**
	 * Not assigned in this class; it must be set before vibrate runs with vibration enabled.
	 */
	public Display display;

	public static int screenWidth;

	public static int screenHeight;

	public static int tileSize;

	public static int doubleTileSize;

	public int halfTileSize;

	/**
	 * Top of the play area in pixels, computed by layoutScreen.
	 */
	public int offsetY;

	public int offsetX;

	public int tickMillis;

	public static String version;

	// the main game board
	public Board world = new Board(this);

	// the screen manager
	public ScreenManager screenManager = new ScreenManager(world, this);

	/**
	 * 2 while the game runs, so ticks update and repaint; 1 after pauseGame or quitGame, so the
	 * next tick cancels the timer.
	 */
	public static int phase;

	public boolean musicLoaded = false;

	public boolean pausePending = false;

	/**
	 * 1 while a level is being played, set by startLevel; 0 after the level finishes; 2 after
	 * quitGame.
	 */
	public int menuState;

	public int currentLevel;

	public int levelLimit = 0;

	/**
	 * One entry per level, 100 in all; a level counts as unlocked when its saved best score is
	 * non-zero.
	 */
	public boolean[] levelUnlocked = new boolean[100];

	public short[] bestScores = new short[100];

	public short[] bestTimes = new short[100];

	/**
	 * Index of the last unlocked level, or -1 when none is unlocked.
	 */
	public int highestUnlocked = -1;

	public short[] targetScores = new short[100]; 

	public short[] targetTimes = new short[100]; // level target times

	// the tileset images
	public Image tileSet16;

	public Image tileSet32;

	// the fade image
	public Image fadeImage;

	public Image splashImage;

	public Image logoImage;

	// the level select image
	public Image levelSelectImage;

	public Image softKeysImage;

	public Timer timer = null;

	public LoopTask timerTask = null;

	public static String title = new String();

	public static String description = new String();

	public static int languageCount = 1;

	public static byte languageIndex = -1;

	public static String[] languageCodes;

	public static Image[] languageImages;

	public static Image listFooterImage;

	public static int rowsVisible;

	public static int listBottom;

	public static int listX;

	public static int listY;

	public static String demoMessage;

	public static String demoUrl;

	public static int startLevels = 5;

	public static boolean hasPortalUrl = false;

	public static boolean demoMode = false;

	public static boolean hasDemoUrl = false;

	public static Image titleImage;

	public static boolean firstRun = false;


	/**
	 * Holds the keys typed after '0' starts a code; it is emptied when the code is handled.
	 */
	private StringBuffer codeBuffer = new StringBuffer(3);

	private boolean collectingCode;

	public static String[] textLines;

	public static String[] hintLines;

	public static String portalUrl = "";

	public static boolean debugMode = false;

	public final void layoutScreen() {
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();

		// The tile size is fixed at 10 pixels on every screen, whatever the screen's size.
		tileSize = 10;
		doubleTileSize = tileSize * 2;
		halfTileSize = tileSize / 2;

		// The play area takes 12 tiles at the bottom. With a 320-pixel screen and tileSize 10,
		// offsetY = 320 - 120 = 200.
		offsetY = (screenHeight - (12 * tileSize));

		// Stored here but not read by this class.
		tickMillis = 60;

	}

	// vibrates only when vibration is enabled
	public final void vibrate(int time) {
		// vibrateEnabled is restored by loadProgress, so the saved setting applies from start-up.
		if (world.vibrateEnabled) {
			display.vibrate(time);
		}
	}

	// the keyPressed method for the GameCanvas
	public final void keyPressed(int k) {
		// A '0' press only starts collecting and is not itself stored. Later keys are appended
		// until a '1' arrives or 10 keys are held. For example, 0, 5, 6, 1 hands "561" to
		// handleCheatCode.
		if (collectingCode) {
			codeBuffer.append((char) k);

			if (codeBuffer.length() == 10 || k == '1') {
				handleCheatCode(codeBuffer.toString());

				codeBuffer.setLength(0);
				collectingCode = false;
			}
		} else {
			if (k == '0') {
				collectingCode = true;
			}
		}

		// left soft key
		if (k == -6) {
			// The soft keys are tested by their raw codes -6 and -7 before getGameAction, and each
			// returns early so it sets no direction bit.
			world.inputFlags |= 64;
			return;
		}

		// right soft key
		if (k == -7) {
			// During play (menuState 1) the right soft key opens the pause menu at once, but only
			// if the board allows pausing.
			world.inputFlags |= 128;

			if (menuState == 1) {
				if (world.canPause)
				{
					this.showPauseMenu();
				}
			}
			return;
		}

		// Bits: UP 1, RIGHT 2, DOWN 4, LEFT 8, FIRE 16, star or pound 32, left soft 64, right soft
		// 128. keyReleased clears the same bits, so both methods must map keys alike.
		int g = this.getGameAction(k);

		// test the gameaction key indexes first
		switch (g) {
		// UP key
		case Canvas.UP: {
			world.inputFlags |= 1;
			break;
		}

		case Canvas.LEFT: {
			world.inputFlags |= 8;
			break;
		}

		case Canvas.RIGHT: {
			world.inputFlags |= 2;
			break;
		}

		case Canvas.DOWN: {
			world.inputFlags |= 4;
			break;
		}

		case Canvas.FIRE: {
			world.inputFlags |= 16;
			break;
		}

		default: {
			// test the raw keys if necessary
			switch (k) {
			// The number keys are checked only when getGameAction gives no direction or fire, and
			// 2, 4, 6, 8 and 5 set the same bits as the game actions.
			case KEY_STAR:
			case KEY_POUND: {
				world.inputFlags |= 32;

				break;
			}

			case KEY_NUM2: {
				world.inputFlags |= 1;
				break;
			}

			case KEY_NUM4: {
				world.inputFlags |= 8;
				break;
			}

			case KEY_NUM6: {
				world.inputFlags |= 2;
				break;
			}

			case KEY_NUM8: {
				world.inputFlags |= 4;
				break;
			}

			case KEY_NUM5: {
				world.inputFlags |= 16;
				break;
			}

			}
		}

		}

	}

	// key released event for the GameCanvas
	public final void keyReleased(int k) {
		// Each branch clears exactly the bit that keyPressed set for the same key, so a held key
		// stays set until it is released.
		if (k == -6) {
			world.inputFlags &= ~64;
			return;
		}

		if (k == -7) {
			world.inputFlags &= ~128;
			return;
		}

		int g = this.getGameAction(k);

		// test the gameaction key indexes first
		switch (g) {
		// UP key
		case Canvas.UP: {
			world.inputFlags &= ~1;
			break;
		}

		case Canvas.LEFT: {
			world.inputFlags &= ~8;
			break;
		}

		case Canvas.RIGHT: {
			world.inputFlags &= ~2;
			break;
		}

		case Canvas.DOWN: {
			world.inputFlags &= ~4;
			break;
		}

		case Canvas.FIRE: {
			world.inputFlags &= ~16;
			break;
		}

		default: {
			// test the raw keys if necessary
			switch (k) {
			case KEY_STAR:
			case KEY_POUND: {
				world.inputFlags &= ~32;

				break;
			}
			case KEY_NUM2: {
				world.inputFlags &= ~1;
				break;
			}

			case KEY_NUM4: {
				world.inputFlags &= ~8;
				break;
			}

			case KEY_NUM6: {
				world.inputFlags &= ~2;
				break;
			}

			case KEY_NUM8: {
				world.inputFlags &= ~4;
				break;
			}

			case KEY_NUM5: {
				world.inputFlags &= ~16;
				break;
			}
			}
		}

		}

	}

	// shows a framed message in the centre of the screen
	public final void showLoadingMessage() {
		// Drops anything queued for this frame, so the message is drawn on its own.
		world.clearLayers();

		// Clearing the fade image stops paint from drawing it over the message.
		fadeImage = null;

		TextItem ti = new TextItem();

		Rect r = new Rect();

		// The text is placed at the screen centre; the shifts halve the width and height.
		ti.setContent(textLines[16], screenWidth >> 1,
				screenHeight >> 1);

		r.set(0, 0, screenWidth, screenHeight, 0, 0, 0);

		world.addLayer(r, 3);

		ti.highlight();

		// The frame box is sized from the text's measured width and height, with a margin of 4
		// pixels to each side and below and 8 pixels above the origin.
		r.set(ti.originX - ti.measureWidth(ti.text, this) / 2 - 4,
				(ti.originY) - 8, ti.originX
						+ ti.measureWidth(ti.text, this) / 2 + 4, ti.originY
						+ ti.measureHeight(ti.text, this) + 4, 0, 0, 0);

		world.addLayer(ti, 3);

		ColorLine cl;

		cl = new ColorLine();

		// The four yellow lines are set one pixel outside the box and trace its left, right, top
		// and bottom edges in that order.
		cl.setColor(255, 255, 0);

		cl.x1 = r.x - 1;
		cl.y1 = r.y - 1;

		cl.x2 = cl.x1;
		cl.y2 = r.y + r.height;

		world.addLayer(cl, 3);

		cl.x1 = r.x + r.width;
		cl.y1 = r.y - 1;

		cl.x2 = cl.x1;
		cl.y2 = r.y + r.height;

		world.addLayer(cl, 3);

		cl.x1 = r.x - 1;
		cl.y1 = r.y - 1;

		cl.x2 = r.x + r.width;
		cl.y2 = cl.y1;

		world.addLayer(cl, 3);

		cl.x1 = r.x - 1;
		cl.y1 = r.y + r.height;

		cl.x2 = r.x + r.width;
		cl.y2 = cl.y1;

		world.addLayer(cl, 3);

		// The message appears only if phase is 2; otherwise the layers wait for the next paint.
		this.repaintIfRunning();
	}

	// repaints the game if its running
	public final void repaintIfRunning() {
		if (GameCanvas.phase == 2) {
			this.repaint();
			// serviceRepaints blocks until paint has run, so the frame is on screen before the
			// caller goes on with slow loading.
			this.serviceRepaints();
		}
	}

	// our Canvas implementation of the paint method for the GameCanvas
	// this is where everything gets drawn
	public final void paint(Graphics g) {
		FontRenderer.graphics = g;

		g.setClip(0, 0, screenWidth, screenHeight);

		// The fade image is drawn centred on white and then cleared, so it shows for one frame
		// unless it is set again.
		if (fadeImage != null) {

			g.setColor(255, 255, 255);

			g.fillRect(0, 0, screenWidth, screenHeight);

			g.drawImage(fadeImage, (screenWidth / 2),
					(screenHeight / 2), Graphics.VCENTER | Graphics.HCENTER);

			fadeImage = null;
		}

		// State 12 draws the language list, one image per row tileSize pixels apart from listY,
		// with the footer image in the bottom-left corner.
		if (ScreenManager.currentState == 12) {
			if (languageImages != null) {
				g.setColor(0);
				g.setClip(0, 0, screenWidth, screenHeight);

				g.fillRect(0, 0, screenWidth, screenHeight);

				int y = listY;

				for (int i = 0; i < languageImages.length; i++) {
					g.drawImage(languageImages[i], listX, y, Graphics.LEFT
							| Graphics.TOP);

					y += tileSize;
				}

				g.drawImage(listFooterImage, 1,
						(screenHeight - listFooterImage.getHeight() - 1),
						Graphics.LEFT | Graphics.TOP);
			}
		}

		// now, each layer ...
		RenderItem items[];

		// Layers are drawn from 0 to 3, so items in higher layers cover lower ones; within a layer
		// the order of adding decides.
		for (int l = 0; l < 4; l++) {
			items = world.layers[l];

			for (int i = 0; i < world.layerCounts[l]; i++) {
				items[i].render(g, this);

				// restore clip to full screen
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}

		// Layers are emptied after every paint, so whatever should be visible must be added again
		// before each repaint.
		world.clearLayers();

		if (debugMode) {
			g.setColor(0xff0000);

			g.drawString("C", screenWidth, 0, Graphics.TOP
					| Graphics.RIGHT);
		}
	}

	/**
	 * Also discards queued moves and turns, so input from before a pause or level start is not
	 * carried over.
	 */
	public final void resetInput() {
		world.inputLocked = false;

		world.pendingMoves = 0;
		world.pendingTurns = 0;
	}

	public final void lockInput() {
		world.inputLocked = true;
	}

	public final void unlockInput() {
		world.inputLocked = false;
	}

	/**
	 * With phase 1 the timer is cancelled and dropped, which stops further ticks until resumeGame
	 * or initGame makes a new one.
	 */
	public final void onTimerTick() {
		if (phase == 1) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} else {
			if (phase == 2) {
				if (menuState == 1) {
					// A pause requested by resumeGame is shown on the first tick back in play.
					if (this.pausePending) {
						this.showPauseMenu();
					}

					// A finished level leaves play mode: a win goes to screen state 3 with sound
					// 2, a loss to state 4 with sound 1. The method then returns without
					// repainting, so the new screen draws on a later tick.
					if (world.finished) {
						menuState = 0;

						unlockInput();

						if (world.won) {
							screenManager.setState(3);

							if (Board.soundEnabled) {
								ResourceReleaser.play(2);
							}
						} else {
							screenManager.setState(4);

							if (Board.soundEnabled) {
								ResourceReleaser.play(1);
							}
						}
						return;
					} else {
						world.tick();
					}
				} else {
					screenManager.update();
				}
			}

			this.repaintIfRunning();
		}
	}

	// reads the target times and scores of all levels
	private void loadLevelData() {
		// levels.dat holds 100 target-time bytes followed by 100 target-score bytes, each a single
		// unsigned byte, so targets range from 0 to 255.
		try {
			InputStream s = this.getClass().getResourceAsStream("/levels.dat");

			for (int i = 0; i < 100; i++) {
				targetTimes[i] = (short) s.read();
			}

			for (int i = 0; i < 100; i++) {
				targetScores[i] = (short) s.read();
			}

			s.close();
		} catch (Exception e) {
			// On failure the error is printed and the targets already read are kept.
			System.err.println(e + " : " + e.getMessage());
		}
	}

	public final void initGame() {
		GameCanvas.phase = 2;

		// The order matters: loadProgress sets languageIndex, which loadDemoStrings uses to pick
		// its demo keys, and loadSplashImages must finish before softKeysImage's height is read.
		loadProgress();

		loadDemoStrings();

		loadLevelData();

		loadSplashImages();

		updateUnlockedLevels();

		int softkeysHeight = softKeysImage.getHeight();

		// Rows of the list are 9 pixels high above the soft-key bar, with 8 pixels reserved at the
		// top. A 320-pixel screen with a 20-pixel bar gives (320 - 20 - 8) / 9 = 32 rows and
		// listBottom = 8 + 288 = 296.
		rowsVisible = (screenHeight - softkeysHeight - 8) / 9;

		listBottom = 8 + (9 * rowsVisible);

		// A timer already present is left running, so a second call does not start a second loop.
		if (timer == null) {
			timer = new Timer();

			timerTask = new LoopTask(this);

			timer.schedule(timerTask, 0L);
		}
	}

	// hide notify -- stop the timer
	public final void hideNotify() {
		// Called by the platform when the canvas leaves the screen.
		pauseGame();
	}

	// show notify -- restart the timer
	public final void showNotify() {
		// Called by the platform when the canvas returns to the screen.
		resumeGame();
	}

	public final void pauseGame() {
		if (timer != null) {
			timer.cancel();

			timer = null;
		}

		// In play, the remembered screen becomes the pause screen (state 2), so the game reopens
		// paused.
		if (menuState == 1) {
			this.unlockInput();

			ScreenManager.currentState = 2;
		}

		// releaseIndex is saved before stop() and put back after it, so playSound can start the
		// same entry again on resume.
		int index = ResourceReleaser.releaseIndex;

		ResourceReleaser.stop();

		ResourceReleaser.releaseIndex = index;

		phase = 1;
	}

	public final void resumeGame() {
		// Outside play the current screen is shown again; in play the pause menu is requested for
		// the next tick instead.
		if (menuState != 1) {
			screenManager.setState(ScreenManager.currentState);
		} else {
			this.setPausePending();
		}

		// set this after showing the current screen
		GameCanvas.phase = 2;

		// Music restarts only when neither the current screen nor the return screen is the pause
		// screen and there is an entry to play.
		if (this.screenManager.returnState != 2) {
			if (ScreenManager.currentState != 2) {
				if (ResourceReleaser.releaseIndex >= 0) {
					this.playSound();
				}
			}
		}

		// forget what keys were on
		resetInput();

		// A new Timer is made because pauseGame cancelled the old one, and a cancelled Timer
		// cannot schedule again.
		if (timer == null) {
			timer = new Timer();

			timerTask = new LoopTask(this);

			timer.schedule(timerTask, 0L);
		}
	}

	public final void setPausePending() {
		pausePending = true;
	}

	public final void loadAssets() {
		// Text must be loaded first, since showLoadingMessage draws textLines[16].
		this.loadLanguage(GameCanvas.languageIndex);

		showLoadingMessage();

		System.gc();

		try {
			// System.gc between the tileset decodes lets the collector reclaim memory before the
			// next large image is created. A failed load is ignored and leaves the remaining
			// images null.
			tileSet32 = Image.createImage("/32x32TileSet.png");

			System.gc();

			tileSet16 = Image.createImage("/16x16TileSet.png");

			levelSelectImage = Image.createImage("/levelSelect.png");

			System.gc();
		} catch (IOException e) {

		}

		System.gc();
	}

	private void updateUnlockedLevels() {
		// State -3 is set before the level pointers are worked out.
		screenManager.setState(-3);

		currentLevel = 0;
		levelLimit = 5;

		// highestUnlocked ends at the last unlocked index, and currentLevel at the first locked
		// one. With levels 0 to 2 unlocked, that gives 2 and 3. If every level is unlocked,
		// currentLevel stays 0.
		for (int x = 0; x < 100; x++) {
			if (levelUnlocked[x]) {
				highestUnlocked = x;
			}
		}

		for (int x = 0; x < 100; x++) {
			if (!levelUnlocked[x]) {
				currentLevel = x;

				break;
			}
		}
	}

	private void showPauseMenu() {
		this.unlockInput(); // keys are now unlocked

		if (menuState == 1) {
			// Only play mode switches to the pause screen and stops the music, keeping
			// releaseIndex for resume.
			this.screenManager.setState(2);

			int index = ResourceReleaser.releaseIndex;

			ResourceReleaser.stop();

			ResourceReleaser.releaseIndex = index;
		}

		pausePending = false;
	}

	// start level
	public final void startLevel() {
		world.started = true;

		// forget what keys were on

		resetInput();

		// The board's canPause value is saved at level start.
		world.savedState = world.canPause;

		// The left soft label comes from textLines and the right one from hintLines; both arrays
		// must be loaded by loadLanguage first.
		screenManager.leftLabel = textLines[0];
		screenManager.rightLabel = hintLines[18];

		menuState = 1;

		world.inputFlags = 0;

		// Music and the input lock start only while the game is running; if the game is paused,
		// resumeGame starts the music later.
		if (GameCanvas.phase == 2) {
			playSound();

			this.lockInput();
		}
	}

	public final void computeLevelLimit() {
		levelLimit = 5;

		boolean lockNext = false;
		int unlockedInGroup;

		do {
			lockNext = false;
			unlockedInGroup = 0;

			// Each pass counts the unlocked levels in the last group of five below levelLimit.
			// With levels 0, 1 and 2 unlocked, the count is 3, so the limit grows to 10 and levels
			// 5 to 9 are checked next.
			for (int x = levelLimit - 5; x < levelLimit; x++) {
				if (levelUnlocked[x]) {
					unlockedInGroup++;
				}
			}

			// levels are split into groups of 5, e.g. 1-5, 6-10
			// more than 2 unlocked levels in a group open the next group

			if (unlockedInGroup > 2) {
				// The limit grows only while it is at most 95, so it stops at 100 and the loop
				// never indexes past the last level.
				if (levelLimit <= 95) {
					levelLimit += 5;

					lockNext = true;
				}
			}
		} while (lockNext);
	}

	public final void loadReplay() {
		try {
			// Each level has its own resource, for example "/replay3.rpl" for level 3; a missing
			// file or read error leaves the buffer as it was.
			InputStream s = this.getClass().getResourceAsStream(
					"/replay" + currentLevel + ".rpl");

			// The replay for the current level fills the first 600 bytes of the buffer; a read may
			// return fewer bytes, so it is read until the buffer is full or the stream ends.
			for (int n = 0, r; n < 600 && (r = s.read(world.player.inputBuffer, n, 600 - n)) > 0; n += r) {
			}

			s.close();
		} catch (Exception e) {

		}
	}

	public final void saveProgress() {
		RecordStore saveData = null;
		try {
			saveData = RecordStore.openRecordStore("SaveData", true);

			// The layout is 4 bytes per level (score high, score low, time high, time low), then
			// language, sound and vibrate in the last three bytes.
			byte data[] = new byte[(100 * 4) + // bestScores, bestTime
					1 + // vibrate
					1 + // sound
					1]; // lang

			// An empty store first gets a blank record, so setRecord(1, ...) has a record to
			// overwrite.
			if (saveData.getNumRecords() < 1) {
				saveData.addRecord(data, 0, data.length);
			}

			for (int x = 0; x < 100; x++) {
				// Demo mode saves zero scores, so on the next loadProgress no level counts as
				// unlocked.
				if (demoMode) {
					data[(x * 4)] = 0;
					data[(x * 4) + 1] = 0;
				} else {
					// Values are split big-endian: a score of 300 is stored as 0x01 and 0x2C.
					data[(x * 4)] = (byte) (bestScores[x] >> 8);
					data[(x * 4) + 1] = (byte) (bestScores[x]);
				}

				data[(x * 4) + 2] = (byte) (bestTimes[x] >> 8);
				data[(x * 4) + 3] = (byte) (bestTimes[x]);
			}

			if (world.vibrateEnabled) {
				data[data.length - 1] = 1;
			} else {
				data[data.length - 1] = 0;
			}

			if (Board.soundEnabled) {
				data[data.length - 2] = 1;
			} else {
				data[data.length - 2] = 0;
			}

			data[data.length - 3] = languageIndex;

			saveData.setRecord(1, data, 0, data.length);

			saveData.closeRecordStore();
		} catch (Exception e) {
			// a failed save still closes the store it opened
			try {
				saveData.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	public final void loadProgress() {
		RecordStore loadData = null;
		try {
			loadData = RecordStore.openRecordStore("SaveData", true);

			byte data[] = new byte[(100 * 4) + // bestScores, bestTime
					1 + // vibrate
					1 + // sound
					1]; // lang

			// A new store gets a record whose language byte is -1, which marks the first run so a
			// language can be chosen.
			if (loadData.getNumRecords() < 1) {
				data[data.length - 3] = -1;

				loadData.addRecord(data, 0, data.length);

				GameCanvas.firstRun = true;
			}

			data = loadData.getRecord(1);

			for (int x = 0; x < 100; x++) {
				bestScores[x] = (short) (data[x * 4] << 8);
				// The low byte is masked with 0xff because Java bytes are signed; 0x90 would
				// otherwise widen to 0xff90 and overwrite the high byte.
				bestScores[x] |= (short) (data[(x * 4) + 1] & 0xff);

				bestTimes[x] = (short) (data[(x * 4) + 2] << 8);
				bestTimes[x] |= (short) (data[(x * 4) + 3] & 0xff);

				// Unlocking is derived, not stored: any level with a non-zero best score is
				// unlocked.
				if (bestScores[x] != 0) {
					levelUnlocked[x] = true;
				} else {
					levelUnlocked[x] = false;
				}
			}

			if (data[data.length - 1] == 1) {
				world.vibrateEnabled = true;
			} else {
				world.vibrateEnabled = false;
			}

			if (data[data.length - 2] == 1) {
				Board.soundEnabled = true;
			} else {
				Board.soundEnabled = false;
			}

			// On the first run the stored language is ignored and -1 is kept, so the language
			// choice still appears.
			if (!GameCanvas.firstRun) {
				languageIndex = data[data.length - 3];
			} else {
				languageIndex = (byte) -1;
			}

			if (languageIndex == -1) {
				GameCanvas.firstRun = true;
			}

			loadData.closeRecordStore();
		} catch (Exception e) {
			// a failed load still closes the store it opened
			try {
				loadData.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	public final void resetProgress() {
		RecordStore saveData = null;
		try {
			saveData = RecordStore.openRecordStore("SaveData", true);

			byte data[] = new byte[(100 * 4) + // bestScores, bestTime
					1 + // vibrate
					1 + // sound
					1]; // lang

			if (saveData.getNumRecords() < 1) {
				saveData.addRecord(data, 0, data.length);
			}

			// Every byte except the last is zeroed, clearing all scores and times; the last three
			// bytes are then set from the current language, sound and vibrate settings.
			for (int x = 0; x < data.length - 1; x++) {
				data[x] = 0;
			}

			data[data.length - 1] = languageIndex;

			data[data.length - 2] = (byte) (Board.soundEnabled ? 1 : 0);
			data[data.length - 1] = (byte) (world.vibrateEnabled ? 1 : 0);

			data[data.length - 3] = languageIndex;

			currentLevel = 0;

			highestUnlocked = -1;

			levelLimit = 5;

			saveData.setRecord(1, data, 0, data.length);

			saveData.closeRecordStore();

			// Reloading after the write rebuilds bestScores, bestTimes and levelUnlocked from the
			// cleared record.
			loadProgress();
		} catch (Exception e) {
			// a failed reset still closes the store it opened
			try {
				saveData.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	public final void quitGame() {
		world.clear();

		releaseImages();

		phase = 1;

		menuState = 2;

		// destroyApp is called before notifyDestroyed so the MIDlet's own clean-up runs before the
		// platform is told it has ended.
		GMIDlet.instance.destroyApp(true);

		GMIDlet.instance.notifyDestroyed();
	}

	public final void playSound() {
		if (Board.soundEnabled) {
			ResourceReleaser.play(ResourceReleaser.releaseIndex);
		}
	}

	public final void loadMusic() {
		if (musicLoaded) {
			return;
		}

		showLoadingMessage();
		System.gc();

		// musicLoaded becomes true only after a full load, so a failed load is retried on the next
		// call.
		try {
			DataInputStream dis = new DataInputStream(
					this.getClass().getResourceAsStream("/m"));

			ResourceReleaser.load(dis);

			dis.close();

			musicLoaded = true;
		} catch (Exception e) {

		}
	}

	public final void resetMusicLoaded() {
		musicLoaded = false;
	}

	private void loadSplashImages() {
		System.gc();

		try {
			splashImage = Image.createImage("/splash.png");

			logoImage = Image.createImage("/mDisneyLogo.png");

			softKeysImage = Image.createImage("/softKeys.png");

			System.gc();
		} catch (IOException e) {
			return;
		}
	}

	public final void releaseSplash() {
		splashImage = null;
		logoImage = null;
		System.gc();
	}

	private void releaseImages() {
		splashImage = null;
		logoImage = null;
		fadeImage = null;

		levelSelectImage = null;

		softKeysImage = null;

		tileSet16 = null;

		tileSet32 = null;

		resetMusicLoaded();
	}

	// the following load methods load up information in
	// to the game from external resources

	// the method to load up a language
	public static final void loadLanguage(int language) {
		// -1 (no language chosen) loads language 0's file but keeps languageIndex at -1, so the
		// game still treats the language as unchosen.
		if (language == -1) {
			language = 0;

			languageIndex = (byte) -1;
		} else {
			languageIndex = (byte) language;
		}

		String dataFile = "/text__" + languageCodes[language] + ".txt";

		title = null;
		description = null;

		textLines = null;

		hintLines = null;

		System.gc();

		DataInputStream dis = null;
		try {
			dis = new DataInputStream(GMIDlet.instance
					.getClass().getResourceAsStream(dataFile));

			// File layout: 2 bytes skipped, a UTF title, 2 bytes skipped, a UTF description, then
			// a short count and that many UTF text lines, then a second count of UTF hint lines.
			dis.skipBytes(2);

			title = dis.readUTF().toUpperCase();

			// Demo builds put a demo marker before the title, and every title ends with a space
			// and the version.
			if (GameCanvas.demoMode) {
				title = "- DEMO -||" + title;
			}

			title = title + " " + version;

			dis.skipBytes(2);

			description = dis.readUTF();

			// the count is encoded in 2 bytes
			short count = dis.readShort();

			textLines = new String[count];

			// each text is encoded in UTF
			for (int i = 0; i < count; i++) {
				textLines[i] = dis.readUTF();
			}

			count = dis.readShort();

			hintLines = new String[count];

			// each text is encoded in UTF
			for (int i = 0; i < count; i++) {
				hintLines[i] = dis.readUTF();
			}

			dis.close();

			// Entry 32 of the text lines is replaced by hint 19 after loading, so the file needs
			// at least 33 text lines and 20 hints.
			textLines[32] = hintLines[19];

			loadTitleImage();
		} catch (Exception e) {
			try {
				dis.close();
			} catch (Exception e2) {
			}
			// On any failure the file is closed and loading falls back to language 0 once. If
			// language 0 itself fails, the text arrays are left null.
			if (language != 0) {
				loadLanguage(0);
			}
		}

		// The font is loaded whether the text loaded or not.
		FontRenderer.loadFont(GMIDlet.instance.getClass());
	}

	// the method to load up the title image
	public static final void loadTitleImage() {
		try {
			// the title image of a language
			byte si = languageIndex;

			if (languageIndex == -1) {
				si = 0;
			}

			// The resource holds a 2-byte length and then that many PNG bytes; a failed read
			// leaves the previous titleImage.
			String imageFile = "/sp__" + languageCodes[si];

			DataInputStream dis = new DataInputStream(GMIDlet.instance
					.getClass().getResourceAsStream(imageFile));

			// A 2-byte length is followed by the PNG bytes, so an image is limited to 32767 bytes.
			short length = dis.readShort();

			byte[] png = new byte[length];

			dis.readFully(png);

			dis.close();

			titleImage = Image.createImage(png, 0, length);
		} catch (Exception e) {

		}
	}

	// the method to load up the language list and the demo messages
	public static final void loadDemoStrings() {
		try {
			DataInputStream dis = new DataInputStream(GMIDlet.instance
					.getClass().getResourceAsStream("/lang"));

			// The resource starts with the language code list; key and value strings follow.
			languageCodes = GMIDlet.readStringArray(dis);

			languageCount = languageCodes.length;

			try {
				byte curLangCode = languageIndex;

				if (curLangCode == -1) {
					curLangCode = 0;
				}

				String demoMsgString = "demoMsg__"
						+ languageCodes[curLangCode].toLowerCase();
				String demoUrlString = "demoURL__"
						+ languageCodes[curLangCode].toLowerCase();

				String find;

				// reads until the end of the stream
				while (true) {
					find = dis.readUTF();

					if ("portalURL".equals(find)) {
						portalUrl = dis.readUTF();

						if (portalUrl != null && !portalUrl.equals("")) {
							hasPortalUrl = true;
						}
					}

					if (demoMsgString.equals(find)) {
						demoMessage = dis.readUTF();

						if (demoMessage != null && !demoMessage.equals("")) {
							demoMode = true;
						}
					} else {
						if (demoUrlString.equals(find)) {
							demoUrl = dis.readUTF();

							if ((demoUrl != null) && (!demoUrl.equals(""))) {
								demoMode = true;
								hasDemoUrl = true;
							}
						}
					}
				}
			} catch (Exception leave) {
				dis.close();
			}
		} catch (Exception e) {

		}
	}

	public static final void loadLanguageImages() {
		// With a single language there is no chooser, so the language images are not loaded.
		if (languageCount <= 1) {
			return;
		}

		Image[] images = new Image[languageCodes.length];

		try {
			// Each language image comes from "/lp__" plus its code, with a 2-byte length before
			// the PNG bytes; the footer comes from "/lpok".
			for (int x = 0; x < images.length; x++) {
				DataInputStream dis = new DataInputStream(GMIDlet.instance
						.getClass().getResourceAsStream(
								"/lp__" + languageCodes[x]));

				short length = dis.readShort();

				byte[] png = new byte[length];

				dis.readFully(png);

				dis.close();

				images[x] = Image.createImage(png, 0, png.length);
			}

			DataInputStream dis = new DataInputStream(GMIDlet.instance
					.getClass().getResourceAsStream("/lpok"));

			short length = dis.readShort();

			byte[] png = new byte[length];

			dis.readFully(png);

			dis.close();

			listFooterImage = Image.createImage(png, 0, png.length);

			// The array is published only after every image and the footer decode, so paint never
			// sees a partly filled list.
			languageImages = images;
		} catch (Exception e) {

		}

		// The list is centred. Three languages on a 240x320 screen with a widest image of 100
		// give listX = 70 and listY = (320 - 30) / 2 = 145.
		int drawHeight = languageCount * tileSize;

		int largestWidth = 0;

		for (int x = 0; x < languageImages.length; x++) {
			if (languageImages[x].getWidth() > largestWidth) {
				largestWidth = languageImages[x].getWidth();
			}
		}

		listX = ((screenWidth - largestWidth) >> 1);
		listY = ((screenHeight - drawHeight) >> 1);
	}

	public final void handleCheatCode(String code) {
		// "0001" (typed as 0, 0, 0, 0, 1) toggles debug mode; the other codes work only while
		// debug mode is on.
		if (code.equals("0001")) {
			debugMode = !debugMode;

			return;
		} else {
			if (debugMode) {
				if (code.equals("561")) {
					// Marks the level as won and finished, so the next tick shows the win screen.
					world.won = true;
					world.finished = true;
				} else {
					if (code.equals("2551")) {
						// Unlocks every level and fills only empty records: a score of 999 and a
						// time of 99 * 60 = 5940; existing bests are kept.
						for (int x = 0; x < bestScores.length; x++) {
							levelUnlocked[x] = true;

							if (bestScores[x] == 0) {
								bestScores[x] = 999;
							}

							if (bestTimes[x] == 0) {
								bestTimes[x] = 99 * 60;
							}
						}

						saveProgress();
					} else {
						if (code.equals("2561")) {
							for (int x = 0; x < bestScores.length; x++) {
								levelUnlocked[x] = true;

								// Sets each best to one below its target; a target of 120 becomes
								// 119.
								bestScores[x] = (short) (targetScores[x] - 1);
								bestTimes[x] = (short) (targetTimes[x] - 1);
							}

							saveProgress();
						}
					}
				}
			}
		}
	}
}
