/*
 * Checks the typed debug codes, the summary shown after level 99 and the demo edition, driving the
 * running game through GameDriver. One canvas is started before all tests, and each test ends by
 * restoring the full edition, language 0, empty progress and the main menu, so the tests do not
 * depend on each other. Codes are typed faster than a tick, and the checks read canvas fields, the
 * screen state and the saved record.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The debug codes, the summary after the last level, and the demo edition's branch. */
public class DebugAndDemoTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		canvas = GameDriver.start();
		GameDriver.toMainMenu();
	}

	/**
	 * Demo and debug are static flags, so they are reset here; the language is loaded again
	 * because the title text follows the demo flag.
	 */
	@After
	public void backToFullEdition() {
		GameCanvas.demoMode = false;
		GameCanvas.debugMode = false;
		GameCanvas.loadLanguage(0);
		GameDriver.clearProgress();
		GameDriver.menu();
	}

	/**
	 * Record 1 holds four bytes a level: the score as a high-then-low short at level * 4, the time
	 * in the next two bytes.
	 */
	static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("SaveData", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	@Test(timeout = 30000)
	public void debugCodesWorkOnlyInDebugMode() throws Exception {
		// A best made before the unlock code, to show that the code keeps it.
		canvas.bestScores[0] = 40;
		canvas.levelUnlocked[0] = true;
		// The same code before 00001 must change nothing.
		GameDriver.typeCode("02551");
		assertFalse("not in debug mode", canvas.levelUnlocked[5]);

		GameDriver.typeCode("00001");
		assertTrue(GameCanvas.debugMode);
		GameDriver.typeCode("02551");
		assertTrue(canvas.levelUnlocked[5] && canvas.levelUnlocked[99]);
		// For a level with no best, 02551 fills in 999 points and 99 * 60 = 5940 for the time.
		assertEquals(999, canvas.bestScores[5]);
		assertEquals(99 * 60, canvas.bestTimes[5]);
		assertEquals("a score already made is kept", 40, canvas.bestScores[0]);
		byte[] data = record();
		// 999 is 0x03E7, saved as bytes 3 and 0xE7; the low byte is masked because Java bytes are
		// signed.
		assertEquals(999, (data[5 * 4] << 8) | (data[5 * 4 + 1] & 0xff));

		// 02561 sets each best one below its target, which the summary later counts as every level
		// within its targets.
		GameDriver.typeCode("02561");
		assertEquals(canvas.targetScores[7] - 1, canvas.bestScores[7]);
		assertEquals(canvas.targetTimes[7] - 1, canvas.bestTimes[7]);

		// a code ends after ten keys: the keys after it start no code
		GameDriver.typeCode("0" + "2222222222");
		// Read as a fresh code, 00001 switches debug mode off again, so the long run before it did
		// not swallow these keys.
		GameDriver.typeCode("00001");
		assertFalse(GameCanvas.debugMode);
	}

	@Test(timeout = 60000)
	public void lastLevelWonShowsTheGameSummary() {
		GameDriver.typeCode("00001");
		GameDriver.startLevel(99);
		// In debug mode 0561 finishes the running level, and one tick reaches state 3.
		GameDriver.typeCode("0561");
		GameDriver.tick(1);
		assertEquals(3, GameDriver.state());
		assertTrue(canvas.levelUnlocked[99]);
		assertEquals("no level select after the last level", "", canvas.screenManager.rightLabel);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(3, GameDriver.state());

		GameDriver.press(GameDriver.fire);
		assertEquals(10, GameDriver.state());
		String screen = GameDriver.screenTexts();
		assertTrue(screen, screen.contains(GameCanvas.hintLines[10]));
		assertTrue(screen, screen.contains(GameCanvas.hintLines[7] + ": 99|"));
		assertFalse(screen, screen.contains(GameCanvas.hintLines[8]));
		GameDriver.press(GameDriver.fire);
		assertEquals("levels still locked: level select", 1, GameDriver.state());

		// every level unlocked within its targets
		GameDriver.typeCode("02561");
		GameDriver.menu();
		GameDriver.startLevel(99);
		GameDriver.typeCode("0561");
		GameDriver.tick(1);
		GameDriver.press(GameDriver.fire);
		assertEquals(10, GameDriver.state());
		screen = GameDriver.screenTexts();
		assertTrue(screen, screen.contains(GameCanvas.hintLines[8]));
		assertTrue(screen, screen.contains(GameCanvas.hintLines[9]));
		// With every level within its targets, the summary returns to state 0 rather than the
		// level select.
		GameDriver.press(GameDriver.fire);
		assertEquals(0, GameDriver.state());
	}

	@Test(timeout = 30000)
	public void demoEditionHidesLevelSelectAndEndsWithItsMessage() throws Exception {
		// The demo flag only shows in the texts once the language is loaded again.
		GameCanvas.demoMode = true;
		GameCanvas.demoMessage = "Get the full game";
		GameCanvas.loadLanguage(0);
		assertTrue(GameCanvas.title.startsWith("- DEMO -||"));

		GameDriver.startLevel(GameCanvas.startLevels - 1);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameDriver.state());
		assertFalse(GameDriver.screenTexts().contains(GameCanvas.textLines[32]));
		// Six downs over five rows stop at index 4, so the cursor does not wrap.
		for (int i = 0; i < 6; i++) {
			GameDriver.press(GameDriver.down);
		}
		assertEquals("five rows", 4, canvas.screenManager.selectedIndex);
		GameDriver.press(GameDriver.fire);
		assertEquals("the last row is the main menu", 11, GameDriver.state());
		// Back out, then row 0 and fire: menuState 1, the level running again.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.row(0);
		GameDriver.press(GameDriver.fire);
		assertEquals(1, canvas.menuState);

		GameDriver.typeCode("00001");
		GameDriver.typeCode("0561");
		GameDriver.tick(1);
		assertEquals(3, GameDriver.state());
		assertFalse("a demo unlocks nothing", canvas.levelUnlocked[GameCanvas.startLevels - 1]);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(3, GameDriver.state());
		GameDriver.press(GameDriver.fire);
		// After the demo's last level, fire leads to state 15 with the demo message, and leaving
		// it plays tune 3 in the main menu.
		assertEquals(15, GameDriver.state());
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.demoMessage));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, GameDriver.state());
		assertEquals(3, ResourceReleaser.releaseIndex);

		// a demo keeps no scores, so nothing reads back as unlocked
		canvas.bestScores[2] = 50;
		canvas.bestTimes[2] = 20;
		canvas.saveProgress();
		byte[] data = record();
		// Level 2's score bytes are saved as 0 while its time byte keeps 20.
		assertEquals(0, data[2 * 4 + 1]);
		assertEquals(20, data[2 * 4 + 3]);
	}
}
