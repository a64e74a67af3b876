/*
 * Plays level 0 of one shared GameCanvas through GameDriver key presses and ticks, and checks what
 * each ending leaves behind. The checks cover the state number GameDriver reports, menuState, the
 * unlocked flags, the best scores and times, the "SaveData" record and
 * ResourceReleaser.releaseIndex, which holds the tune asked for. The canvas is started once for
 * the class. Before every test it goes back to the menu, clears progress and sets currentLevel to
 * 0, so each test begins from a locked level 0 with no best values.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Levels as played: won, paused, lost, failed, hidden and shown again, with their tunes. */
public class LevelTest {
	/**
	 * Shared by all tests and set once in startGame, so any state a test leaves on it (levels,
	 * flags, tunes) is seen by the tests that follow.
	 */
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		canvas = GameDriver.start();
		GameDriver.toMainMenu();
	}

	@Before
	public void backToMenu() {
		// The order matters: back to the menu first, then progress is cleared and currentLevel is
		// set to 0. The next-level check, which expects 1 after a win, relies on starting from 0.
		GameDriver.menu();
		GameDriver.clearProgress();
		canvas.currentLevel = 0;
	}

	@Test(timeout = 30000)
	public void levelZeroPlayedToTheResultScreenThenNext() {
		GameDriver.startLevel(0);
		Board w = canvas.world;
		// A positive dot count makes the win depend on eating dots, so checking that dotsEaten
		// equals dotsNeeded means something.
		assertTrue(w.dotsNeeded > 0);
		GameDriver.playToEnd(3000);
		assertTrue(w.finished && w.won && w.levelDone);
		assertEquals(w.dotsNeeded, w.dotsEaten);
		// The result screen (state 3) is only checked after one more tick, and the test expects
		// the state to have changed by then.
		GameDriver.tick(1);

		assertEquals(3, GameDriver.state());
		assertEquals(0, canvas.menuState);
		assertTrue(canvas.levelUnlocked[0]);
		// Progress was cleared before the test, so this first win is a record and the best values
		// equal this run's moves and seconds.
		assertEquals(w.player.moveCount, canvas.bestScores[0]);
		assertEquals(w.elapsedSeconds, canvas.bestTimes[0]);
		String screen = GameDriver.screenTexts();
		assertTrue(screen, screen.contains(GameCanvas.textLines[10] + " 1-1"));
		assertTrue(screen, screen.contains(GameCanvas.hintLines[3]));
		assertTrue(screen, screen.contains("" + w.player.moveCount));

		// On the result screen LEFT_SOFT goes on to the next level. currentLevel becomes 1 and
		// play resumes on the same Board object, whose finished flag is reset.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(1, canvas.menuState);
		assertEquals(1, canvas.currentLevel);
		assertFalse(w.finished);
	}

	@Test(timeout = 30000)
	public void wonLevelIsKeptInTheRecordAndReadBack() throws Exception {
		GameDriver.startLevel(0);
		GameDriver.playToEnd(3000);
		GameDriver.tick(1);
		// Both are read from memory after the win, so the comparison below checks what
		// saveProgress wrote.
		short moves = canvas.bestScores[0], time = canvas.bestTimes[0];
		assertTrue(moves > 0);

		RecordStore rs = RecordStore.openRecordStore("SaveData", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		// Level 0's moves sit big-endian in bytes 0 and 1 and its time in bytes 2 and 3. The low
		// byte is masked to stay unsigned. Example: 300 moves are stored as 1 and 44, and (1 << 8)
		// | 44 gives 300.
		assertEquals(moves, (data[0] << 8) | (data[1] & 0xff));
		assertEquals(time, (data[2] << 8) | (data[3] & 0xff));

		// The memory values are wiped before loading, so the asserts can only pass if loadProgress
		// restores them from the record.
		canvas.levelUnlocked[0] = false;
		canvas.bestScores[0] = canvas.bestTimes[0] = 0;
		canvas.loadProgress();
		assertTrue(canvas.levelUnlocked[0]);
		// Only level 0 was won, so level 1 must still be locked after the load.
		assertFalse(canvas.levelUnlocked[1]);
		assertEquals(moves, canvas.bestScores[0]);
		assertEquals(time, canvas.bestTimes[0]);
	}

	@Test(timeout = 30000)
	public void pauseMenuContinuesRestartsAndLeaves() {
		GameDriver.startLevel(0);
		Board w = canvas.world;
		// Packs the position into one int so a single compare covers both axes. The packing is
		// distinct while gridY stays below 100.
		int start = w.player.gridX * 100 + w.player.gridY;
		GameDriver.stepOnce();
		int there = w.player.gridX * 100 + w.player.gridY;
		assertNotEquals(start, there);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameDriver.state());
		assertEquals(0, canvas.menuState);
		int counter = w.counter;
		GameDriver.tick(5);
		// While paused, ticks must not advance the board's counter.
		assertEquals("the level stands still", counter, w.counter);
		String screen = GameDriver.screenTexts();
		for (int i : new int[] { 12, 13, 32, 1, 3, 14 }) {
			assertTrue(screen, screen.contains(GameCanvas.textLines[i]));
		}

		// The cursor starts on the first pause row, so fire continues play from where the player
		// stood.
		GameDriver.press(GameDriver.fire);
		assertEquals("continue", 1, canvas.menuState);
		assertEquals(there, w.player.gridX * 100 + w.player.gridY);
		GameDriver.tick(1);
		assertTrue(w.counter > counter);

		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.row(1);
		GameDriver.press(GameDriver.fire);
		assertEquals("restart", 1, canvas.menuState);
		// Restart puts the player back on the start cell and sets moveCount to 0.
		assertEquals(start, w.player.gridX * 100 + w.player.gridY);
		assertEquals(0, w.player.moveCount);

		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.row(3);
		GameDriver.press(GameDriver.fire);
		assertEquals("options", 5, GameDriver.state());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("back to the pause menu", 2, GameDriver.state());

		// Row 2 asks first (state 11). RIGHT_SOFT answers no and returns to the pause menu, and
		// the second try answers yes with LEFT_SOFT.
		GameDriver.row(2);
		GameDriver.press(GameDriver.fire);
		assertEquals(11, GameDriver.state());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("no", 2, GameDriver.state());
		GameDriver.row(2);
		GameDriver.press(GameDriver.fire);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals("level select", 1, GameDriver.state());

		// Fire on level select starts the level again. The pause menu's row 5, answered yes, then
		// leaves to the main menu.
		GameDriver.press(GameDriver.fire);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.row(5);
		GameDriver.press(GameDriver.fire);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals("main menu", 0, GameDriver.state());
		assertEquals(0, canvas.menuState);
	}

	@Test(timeout = 30000)
	public void givingUpLosesTheLevelAndRetryStartsItAgain() {
		GameDriver.startLevel(0);
		Board w = canvas.world;
		int start = w.player.gridX;
		GameDriver.stepOnce();
		// STAR is held for one tick and then released, which is the give-up input. The loop then
		// waits up to 200 ticks for state 4.
		canvas.keyPressed(GameDriver.STAR);
		GameDriver.tick(1);
		canvas.keyReleased(GameDriver.STAR);
		GameDriver.tickUntilState(4, 200);
		// Giving up counts as neither done nor failed, and the level stays locked.
		assertFalse(w.levelDone || w.levelFailed);
		assertFalse(canvas.levelUnlocked[0]);
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.textLines[28]));
		assertEquals(GameCanvas.textLines[9], canvas.screenManager.leftLabel);

		// LEFT_SOFT on this screen retries the same level: currentLevel stays 0 and the player is
		// back at its start with no moves.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(1, canvas.menuState);
		assertEquals(0, canvas.currentLevel);
		assertFalse(w.finished);
		assertEquals(start, w.player.gridX);
		assertEquals(0, w.player.moveCount);
	}

	@Test(timeout = 30000)
	public void shootingAJepFailsTheLevelWithoutUnlockingIt() {
		GameDriver.startLevel(0);
		Board w = canvas.world;
		// a JEP on a free cell beside the player, who faces it
		PacmanPlayer p = w.player;
		// The direction order is up, right, down, left, with y growing downward. Counting d down
		// from 3 means the last assignment wins, so the lowest-numbered free, empty neighbour is
		// faced. Example: if the right (1) and left (3) cells are free, d = 3 is set first and
		// then d = 1, so the player faces right.
		int[] dx = { 0, 1, 0, -1 }, dy = { -1, 0, 1, 0 };
		for (int d = 3; d >= 0; d--) {
			int x = p.gridX + dx[d], y = p.gridY + dy[d];
			if (w.grid.getFlags(x, y) == 0 && w.grid.actorAt(x, y) == null) {
				p.direction = d;
			}
		}
		// The new actor is placed on the faced cell and added to the board's actor list.
		w.actors.addElement(new Actor(p.gridX + dx[p.direction], p.gridY + dy[p.direction], 1, 0));
		canvas.keyPressed(GameDriver.fire);
		GameDriver.tick(1);
		canvas.keyReleased(GameDriver.fire);
		// Ticks until play ends (menuState leaves 1), with at most 200 ticks.
		for (int i = 0; i < 200 && canvas.menuState == 1; i++) {
			GameDriver.tick(1);
		}
		assertTrue(w.player.dead);
		assertTrue(w.levelFailed);
		assertEquals(3, GameDriver.state());
		// A failed level is not unlocked and gets no score.
		assertFalse(canvas.levelUnlocked[0]);
		assertEquals(0, canvas.bestScores[0]);
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.hintLines[5]));

		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals("the same level again", 0, canvas.currentLevel);
		assertEquals(1, canvas.menuState);
		assertFalse(w.levelFailed);
	}

	@Test(timeout = 30000)
	public void hidingPausesTheLevelAndShowingOffersThePauseMenu() throws Exception {
		GameDriver.startLevel(0);
		Board w = canvas.world;
		GameDriver.tick(3);
		// Hiding sets phase to 1 and switches play to the pause screen, state 2.
		canvas.hideNotify();
		assertEquals(1, GameCanvas.phase);
		assertEquals(2, GameDriver.state());
		int counter = w.counter;
		GameDriver.tick(5);
		assertEquals("no ticks while hidden", counter, w.counter);

		// Showing sets phase to 2 and creates the timer again. It is stopped at once so the ticks
		// that follow are only the ones the test makes.
		canvas.showNotify();
		assertEquals(2, GameCanvas.phase);
		assertNotNull("the timer runs again", canvas.timer);
		GameDriver.stopTimer();
		GameDriver.tick(1);
		// After showing, the game stays in the pause menu until fire continues it.
		assertEquals(2, GameDriver.state());
		assertEquals(0, canvas.menuState);
		GameDriver.press(GameDriver.fire);
		assertEquals(1, canvas.menuState);
		GameDriver.tick(1);
		assertTrue(w.counter > counter);

		// The MIDlet's pauseApp and startApp are expected to move phase just as hideNotify and
		// showNotify do.
		GMIDlet.instance.pauseApp();
		assertEquals(1, GameCanvas.phase);
		GMIDlet.instance.startApp();
		assertEquals("started again after a pause by the system", 2, GameCanvas.phase);
		assertNotNull(canvas.timer);
		GameDriver.stopTimer();
		GameDriver.tick(1);
		assertEquals(2, GameDriver.state());
	}

	@Test(timeout = 30000)
	public void tunesFollowTheLevelAndTheMenus() throws Exception {
		Board.soundEnabled = true;
		Board.musicEnabled = true;
		try {
			GameDriver.startLevel(0);
			// The tune indexes are 0 for the level, 1 for lost, 2 for won and 3 for the menu, as
			// the messages state. Pausing keeps index 0.
			assertEquals("level tune", 0, ResourceReleaser.releaseIndex);
			GameDriver.press(GameDriver.RIGHT_SOFT);
			assertEquals("paused: stopped, kept for later", 0, ResourceReleaser.releaseIndex);
			GameDriver.press(GameDriver.fire);
			assertEquals(0, ResourceReleaser.releaseIndex);

			canvas.keyPressed(GameDriver.STAR);
			GameDriver.tick(1);
			canvas.keyReleased(GameDriver.STAR);
			GameDriver.tickUntilState(4, 200);
			assertEquals("lost", 1, ResourceReleaser.releaseIndex);
			GameDriver.press(GameDriver.RIGHT_SOFT);
			assertEquals(1, GameDriver.state());
			// RIGHT_SOFT on the lost screen goes to level select, state 1, with the menu tune.
			assertEquals("menu tune after a result", 3, ResourceReleaser.releaseIndex);

			GameDriver.press(GameDriver.fire);
			GameDriver.playToEnd(3000);
			GameDriver.tick(1);
			assertEquals(3, GameDriver.state());
			assertEquals("won", 2, ResourceReleaser.releaseIndex);

			// hidden in a menu and shown again: the tune asked for is kept and played again
			canvas.hideNotify();
			// Hiding and showing in a menu keep the index of the tune asked for.
			assertEquals(2, ResourceReleaser.releaseIndex);
			canvas.showNotify();
			GameDriver.stopTimer();
			assertEquals(2, ResourceReleaser.releaseIndex);
		} finally {
			// Only sound is switched back off here. musicEnabled stays true for the tests that
			// follow.
			Board.soundEnabled = false;
		}
	}
}
