import java.util.ArrayDeque;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Starts GMIDlet once per JVM in MicroEmulator's headless mode, stops the game's own timer and
 * then steps the game through GameCanvas.onTimerTick, so that every test runs the same ticks.
 */
public final class GameDriver {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

	public static GameCanvas canvas;

	public static int up, down, left, right, fire;

	private GameDriver() {
	}

	/** Starts the emulator (once) and returns the canvas, the game's timer stopped. */
	public static synchronized GameCanvas start() throws Exception {
		if (canvas != null) {
			return canvas;
		}
		// Headless, so no AWT window is opened.
		System.setProperty("java.awt.headless", "true");
		Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--usesystemclassloader",
				"--propertiesjad", "target/gmidlet.jad", "GMIDlet" }), "emulator");
		// A daemon thread, so the JVM can exit when the tests end.
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// The game is ready once its phase is 2 and the canvas is on the display. The loop
			// polls every 20 ms for up to 30 s.
			if (GMIDlet.instance != null && GameCanvas.phase == 2
					&& Display.getDisplay(GMIDlet.instance).getCurrent() instanceof GameCanvas) {
				break;
			}
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the game did not start");
			}
			Thread.sleep(20);
		}
		canvas = (GameCanvas) Display.getDisplay(GMIDlet.instance).getCurrent();
		// From here on only the driver's tick() moves the game, so runs repeat exactly.
		stopTimer();
		// Key codes are asked of the canvas, because they differ between devices.
		up = canvas.getKeyCode(Canvas.UP);
		down = canvas.getKeyCode(Canvas.DOWN);
		left = canvas.getKeyCode(Canvas.LEFT);
		right = canvas.getKeyCode(Canvas.RIGHT);
		fire = canvas.getKeyCode(Canvas.FIRE);
		return canvas;
	}

	/** Stops the game's timer and lets a tick that is running end. */
	public static void stopTimer() throws InterruptedException {
		if (canvas.timer != null) {
			canvas.timer.cancel();
			canvas.timer = null;
		}
		// cancel() does not wait for a tick that is already running; the sleep gives that tick
		// time to end.
		Thread.sleep(150);
	}

	public static void tick(int n) {
		for (int i = 0; i < n; i++) {
			canvas.onTimerTick();
		}
	}

	/** A key released for a tick, pressed for one, then released again: a menu acts on it once. */
	public static void press(int key) {
		// The tick before the press lets the game see the key released first.
		tick(1);
		canvas.keyPressed(key);
		tick(1);
		canvas.keyReleased(key);
		tick(1);
	}

	/** Keys typed faster than a tick: only the cheat-code reader of keyPressed sees them. */
	public static void typeCode(String keys) {
		for (char c : keys.toCharArray()) {
			// A digit char is its own key code: '0' is 48, which is Canvas.KEY_NUM0.
			canvas.keyPressed(c);
			canvas.keyReleased(c);
		}
	}

	/** Back to the main menu through the screen manager, whatever runs. */
	public static void menu() {
		// Cleared so that no held direction carries over into the menu.
		canvas.world.inputFlags = 0;
		canvas.screenManager.setState(0);
		tick(1);
	}

	/** Moves the cursor of a menu to a row. */
	public static void row(int n) {
		// At most ten presses each way; an unreachable row throws.
		for (int i = 0; i < 10 && canvas.screenManager.selectedIndex > n; i++) {
			press(up);
		}
		for (int i = 0; i < 10 && canvas.screenManager.selectedIndex < n; i++) {
			press(down);
		}
		if (canvas.screenManager.selectedIndex != n) {
			throw new AssertionError("row " + n + " not reached");
		}
	}

	/** The texts the current screen draws, one a line (the screen is drawn once for this). */
	public static String screenTexts() {
		Board w = canvas.world;
		// Layers are cleared before and after, so only this screen's texts are collected and none
		// are left for the real drawing.
		w.clearLayers();
		canvas.screenManager.needsRedraw = true;
		canvas.screenManager.update();
		StringBuilder sb = new StringBuilder();
		for (int l = 0; l < 4; l++) {
			for (int i = 0; i < w.layerCounts[l]; i++) {
				if (w.layers[l][i] instanceof TextItem) {
					sb.append(((TextItem) w.layers[l][i]).text).append('\n');
				}
			}
		}
		w.clearLayers();
		return sb.toString();
	}

	/** No level done, no bests: the progress of a new game, in memory. */
	public static void clearProgress() {
		for (int i = 0; i < 100; i++) {
			canvas.levelUnlocked[i] = false;
			canvas.bestScores[i] = canvas.bestTimes[i] = 0;
		}
	}

	public static int state() {
		return ScreenManager.currentState;
	}

	/** Ticks until the screen state is the one asked for; fails after max ticks. */
	public static void tickUntilState(int state, int max) {
		for (int i = 0; i < max && state() != state; i++) {
			tick(1);
		}
		if (state() != state) {
			throw new AssertionError("state " + state() + " instead of " + state);
		}
	}

	/** From the start of the game (splashes, language list, music question) to the main menu. */
	public static void toMainMenu() {
		if (state() < 0) {
			// Up to 200 ticks for the splashes to reach state 12.
			tickUntilState(12, 200);
		}
		if (state() == 12) {
			press(fire);
		}
		if (state() == 13) {
			// State 13 is answered with the left soft key.
			press(LEFT_SOFT);
		}
		if (state() != 0) {
			throw new AssertionError("not in the main menu: " + state());
		}
	}

	/** Level n through the level select (debug mode lets the cursor past the unlocked levels). */
	public static void startLevel(int n) {
		if (state() != 0) {
			throw new AssertionError("not in the main menu: " + state());
		}
		press(fire);
		if (state() != 1) {
			throw new AssertionError("no level select: " + state());
		}
		boolean debug = GameCanvas.debugMode;
		// Debug mode is forced only while the cursor moves, then put back before fire, so the
		// level starts under the caller's mode.
		GameCanvas.debugMode = true;
		// The level select has five levels a row; level 12 is row 2, column 2.
		while (canvas.screenManager.selectedIndex / 5 < n / 5) {
			press(down);
		}
		while (canvas.screenManager.selectedIndex / 5 > n / 5) {
			press(up);
		}
		while (canvas.screenManager.selectedIndex % 5 < n % 5) {
			press(right);
		}
		while (canvas.screenManager.selectedIndex % 5 > n % 5) {
			press(left);
		}
		GameCanvas.debugMode = debug;
		press(fire);
		if (canvas.menuState != 1 || canvas.currentLevel != n) {
			throw new AssertionError("level " + n + " did not start: state " + state() + " menuState "
					+ canvas.menuState + " level " + canvas.currentLevel + " cursor " + canvas.screenManager.selectedIndex);
		}
	}

	/** The running game's world emptied to an 11x12 floor, for rule tests that build their own board. */
	public static Board board() {
		Board w = canvas.world;
		w.reset();
		// The player is dropped so a test places its own with player().
		w.player = null;
		for (int x = 0; x < 11; x++) {
			for (int y = 0; y < 12; y++) {
				w.grid.setCellType(x, y, 0);
			}
		}
		return w;
	}

	/** A player on the board, first of its actors, as Board.loadLevel makes it. */
	public static PacmanPlayer player(int x, int y) {
		Board w = canvas.world;
		w.player = new PacmanPlayer(x, y);
		// Inserted at 0, so it updates before the other actors.
		w.actors.insertElementAt(w.player, 0);
		return w.player;
	}

	/**
	 * Plays the running level to its end: walks to the nearest dot not yet eaten, or once all are
	 * eaten to the exit, each time the player is at rest, over the cells the player can enter
	 * (pushing a block is a step that needs several ticks). Returns when the level is finished.
	 */
	public static void playToEnd(int maxTicks) {
		Board w = canvas.world;
		for (int i = 0; i < maxTicks && !w.finished; i++) {
			PacmanPlayer p = w.player;
			int bits = 0;
			// Input is given only while the player is at rest and the level is not ending;
			// otherwise no keys are held.
			if (p.state == 0 && !w.stateChanged) {
				int dir = firstStep(w, p.gridX, p.gridY);
				// Directions 0 to 3 (up, right, down, left) map to input bits 1, 2, 4 and 8.
				bits = dir < 0 ? 0 : new int[] { 1, 2, 4, 8 }[dir];
			}
			w.inputFlags = bits;
			tick(1);
		}
		w.inputFlags = 0;
	}

	/** One step of the running level towards its next goal, played until the player is at rest. */
	public static void stepOnce() {
		PacmanPlayer p = canvas.world.player;
		int moves = p.moveCount;
		int dir = firstStep(canvas.world, p.gridX, p.gridY);
		// Needs a reachable goal. With none, firstStep returns -1 and this index throws
		// ArrayIndexOutOfBoundsException.
		canvas.world.inputFlags = new int[] { 1, 2, 4, 8 }[dir];
		// Up to 20 ticks for the move to register, then up to 20 more for the player to come to
		// rest.
		for (int i = 0; i < 20 && p.moveCount == moves; i++) {
			tick(1);
		}
		canvas.world.inputFlags = 0;
		for (int i = 0; i < 20 && p.state != 0; i++) {
			tick(1);
		}
	}

	/**
	 * Indexed by direction: 0 up, 1 right, 2 down, 3 left.
	 */
	private static final int[] DX = { 0, 1, 0, -1 }, DY = { -1, 0, 1, 0 };

	/** The first direction of a shortest way to a goal (a dot, or the exit when all are eaten). */
	static int firstStep(Board w, int sx, int sy) {
		Board2 g = w.grid;
		boolean exitOpen = w.dotsEaten == w.dotsNeeded;
		int[][] first = new int[11][12];
		boolean[][] seen = new boolean[11][12];
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		seen[sx][sy] = true;
		queue.add(new int[] { sx, sy });
		while (!queue.isEmpty()) {
			int[] c = queue.poll();
			for (int d = 0; d < 4; d++) {
				int x = c[0] + DX[d], y = c[1] + DY[d];
				if (x < 0 || y < 0 || x > 10 || y > 11 || seen[x][y]) {
					continue;
				}
				seen[x][y] = true;
				// Neighbours of the start record their own direction; every other cell inherits
				// its parent's. Breadth-first order makes the first goal found a nearest one.
				int dir = c[0] == sx && c[1] == sy ? d : first[c[0]][c[1]];
				first[x][y] = dir;
				Actor a = g.actorAt(x, y);
				boolean exit = (g.getFlags(x, y) & 0x20) != 0;
				// An exit cell is the goal only once it is open; otherwise a dot (actor type 2)
				// is.
				if (exit ? exitOpen : a != null && a.type == 2) {
					return dir;
				}
				// An exit is never walked through, open or shut.
				if ((g.getFlags(x, y) & w.player.blockMask) != 0 || exit) {
					continue;
				}
				// a block can be pushed on when the cell behind it is free floor
				if (a != null && a.type == 0) {
					int bx = x + DX[d], by = y + DY[d];
					if (bx < 0 || by < 0 || bx > 10 || by > 11 || g.actorAt(bx, by) != null
							|| (g.getFlags(bx, by) & a.blockMask) != 0) {
						continue;
					}
				} else if (a != null) {
					// Any actor other than a pushable block stops the way.
					continue;
				}
				queue.add(new int[] { x, y });
			}
		}
		return -1;
	}
}
