/*
 * Calls GameCanvas's saveProgress, loadProgress, resetProgress and computeLevelLimit, and the
 * ScreenManager's formatTime and applyTemporaryStats, directly on one started canvas. It checks
 * the score, time and unlocked arrays, the settings and the texts the screens build from them.
 * Before every test progress is cleared and the game returns to the menu, so each case starts with
 * no best values.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The record's save, load and reset, the level limit, and the figures the screens show. */
public class RecordRulesTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		canvas = GameDriver.start();
		GameDriver.toMainMenu();
		// Marks the first run as over, so the loads below start from a known value. The language
		// test case sets it back after turning it on.
		GameCanvas.firstRun = false;
	}

	@Before
	public void clearProgress() {
		GameDriver.clearProgress();
		GameDriver.menu();
	}

	@Test(timeout = 10000)
	public void savedRecordLoadsBackWholeShortsAndSettings() {
		// Values above 255 check that both bytes of each short come back. Level 8 has a time but
		// no score.
		canvas.bestScores[7] = 300;
		canvas.bestTimes[7] = 200;
		canvas.bestScores[8] = 0;
		canvas.bestTimes[8] = 90;
		canvas.world.vibrateEnabled = true;
		Board.soundEnabled = true;
		GameCanvas.languageIndex = 1;
		canvas.saveProgress();

		canvas.bestScores[7] = canvas.bestTimes[7] = canvas.bestTimes[8] = 0;
		canvas.world.vibrateEnabled = Board.soundEnabled = false;
		GameCanvas.languageIndex = 0;
		canvas.loadProgress();
		assertEquals(300, canvas.bestScores[7]);
		assertEquals(200, canvas.bestTimes[7]);
		assertTrue(canvas.levelUnlocked[7]);
		// On load, a level counts as unlocked only when its saved score is not 0.
		assertFalse("no score: locked, whatever its time", canvas.levelUnlocked[8]);
		assertEquals(90, canvas.bestTimes[8]);
		assertTrue(canvas.world.vibrateEnabled && Board.soundEnabled);
		assertEquals(1, GameCanvas.languageIndex);

		// a record with no language chosen makes the next start a first run again
		GameCanvas.languageIndex = -1;
		canvas.saveProgress();
		canvas.loadProgress();
		assertTrue(GameCanvas.firstRun);
		GameCanvas.firstRun = false;
		GameCanvas.languageIndex = 0;
		Board.soundEnabled = false;
		canvas.saveProgress();
	}

	@Test(timeout = 10000)
	public void resetClearsScoresAndTimesOnly() {
		canvas.bestScores[3] = 12;
		canvas.bestTimes[3] = 34;
		canvas.world.vibrateEnabled = true;
		canvas.saveProgress();
		canvas.currentLevel = 3;
		canvas.resetProgress();
		assertEquals(0, canvas.bestScores[3]);
		assertEquals(0, canvas.bestTimes[3]);
		assertFalse(canvas.levelUnlocked[3]);
		assertEquals(0, canvas.currentLevel);
		// With no level unlocked, highestUnlocked is -1 and the limit is the first row of 5.
		assertEquals(-1, canvas.highestUnlocked);
		assertEquals(5, canvas.levelLimit);
		// Reset keeps the vibrate setting, which is then switched back off for later tests.
		assertTrue(canvas.world.vibrateEnabled);
		assertEquals(0, GameCanvas.languageIndex);
		canvas.world.vibrateEnabled = false;
	}

	/**
	 * Locks all 100 levels, unlocks those given and returns the recomputed limit.
	 */
	static int limit(int... unlocked) {
		for (int i = 0; i < 100; i++) {
			canvas.levelUnlocked[i] = false;
		}
		for (int i : unlocked) {
			canvas.levelUnlocked[i] = true;
		}
		canvas.computeLevelLimit();
		return canvas.levelLimit;
	}

	@Test(timeout = 10000)
	public void threeLevelsOfTheNewestRowOpenTheNextRow() {
		// Rows are five levels wide. Each row in turn with at least three unlocked opens the next
		// one, counting from the first row. (0, 1, 5, 6, 7) stays at 5, because row 0 has two. (0,
		// 1, 2, 10, 11, 12) stops at 10, because row 1 is empty. All levels give 100.
		assertEquals(5, limit());
		assertEquals(5, limit(0, 1, 5, 6, 7));
		assertEquals(10, limit(0, 2, 4));
		assertEquals(15, limit(0, 1, 2, 5, 6, 7));
		assertEquals(10, limit(0, 1, 2, 10, 11, 12));
		int[] all = new int[100];
		for (int i = 0; i < 100; i++) {
			all[i] = i;
		}
		assertEquals(100, limit(all));
	}

	@Test(timeout = 10000)
	public void timesShowAsMinutesAndTwoDigitSeconds() {
		ScreenManager sm = canvas.screenManager;
		// Minutes, then seconds padded to two digits. Example: 125 gives 2 and 5, shown as 2:05.
		assertEquals("0:00", sm.formatTime(0));
		assertEquals("0:09", sm.formatTime(9));
		assertEquals("2:05", sm.formatTime(125));
		assertEquals("1:00", sm.formatTime(60));
		assertEquals("10:59", sm.formatTime(659));
	}

	@Test(timeout = 10000)
	public void levelSelectShowsEachLevelsValueAndTheCompletion() {
		canvas.targetTimes[0] = canvas.targetScores[0] = 100;
		canvas.levelUnlocked[0] = true;
		canvas.bestScores[0] = 27;
		canvas.bestTimes[0] = 10;
		canvas.levelUnlocked[7] = true;
		canvas.bestScores[7] = 100;
		canvas.bestTimes[7] = 300;
		canvas.targetTimes[7] = 255;
		canvas.targetScores[7] = 255;
		canvas.currentLevel = 7;
		canvas.screenManager.setState(1);
		String screen = GameDriver.screenTexts();
		assertTrue(screen, screen.contains(GameCanvas.hintLines[16] + ": 4000"));
		// level 0 both targets (2000), level 7 the moves only (1500), of 200000
		assertTrue(screen, screen.contains("1.7% " + GameCanvas.textLines[15]));

		canvas.bestScores[7] = 1000;
		canvas.currentLevel = 7;
		canvas.screenManager.setState(1);
		// 1000 moves on level 7 would give less than 0, and the value is held at 0.
		assertTrue("never below 0", GameDriver.screenTexts().contains(GameCanvas.hintLines[16] + ": 0"));
		canvas.currentLevel = 0;
		canvas.screenManager.setState(1);
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.hintLines[16] + ": 6473"));
		canvas.currentLevel = 8;
		canvas.screenManager.setState(1);
		// A locked level shows a value of 0.
		assertTrue("locked", GameDriver.screenTexts().contains(GameCanvas.hintLines[16] + ": 0"));
	}

	@Test(timeout = 10000)
	public void onlyFewerMovesOrLessTimeMakeARecord() {
		Board w = canvas.world;
		ScreenManager sm = canvas.screenManager;
		// The board gets a fresh level 3 with set stats, and applyTemporaryStats writes the bests.
		// Progress was cleared, so both the moves and the time are new records.
		w.reset();
		w.loadLevel(3);
		canvas.currentLevel = 3;
		w.player.moveCount = 30;
		w.elapsedSeconds = 20;
		sm.applyTemporaryStats();
		assertTrue("the first win is a record", sm.newMovesRecord && sm.newTimeRecord);
		assertEquals(30, canvas.bestScores[3]);
		sm.setState(3);
		assertTrue(canvas.levelUnlocked[3]);
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.hintLines[3]));

		w.player.moveCount = 30;
		w.elapsedSeconds = 25;
		sm.applyTemporaryStats();
		// Equal moves and a longer time (25 against 20) are no record, and the bests stay.
		assertFalse("as many moves is no record", sm.newMovesRecord || sm.newTimeRecord);
		assertEquals(30, canvas.bestScores[3]);
		assertEquals(20, canvas.bestTimes[3]);
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.hintLines[2]));

		// Fewer moves make a moves record only. The old best of 30 is kept in previousBestMoves
		// and shown on its own line.
		w.player.moveCount = 28;
		sm.applyTemporaryStats();
		assertTrue(sm.newMovesRecord);
		assertFalse(sm.newTimeRecord);
		assertEquals(28, canvas.bestScores[3]);
		assertEquals(30, sm.previousBestMoves);
		String screen = GameDriver.screenTexts();
		assertTrue(screen, screen.contains(GameCanvas.hintLines[3]));
		assertTrue(screen, screen.contains("\n30\n"));
	}
}
