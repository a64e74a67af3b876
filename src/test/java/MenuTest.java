/*
 * Starts the game once and walks the main menu's screens by rows, fire and soft keys. The checks
 * cover state numbers, the cursor's selectedIndex, Board's music and sound flags, the language,
 * the tune index and bytes of the "SaveData" record. Before every test the first language is
 * loaded and the game returns to the main menu, so the compared texts are those of language 0.
 * Byte 400 of the record holds the language and byte 401 the sound flag. Each level has four
 * bytes, moves then time.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's screens: help, about, options, progress reset and level select. */
public class MenuTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		canvas = GameDriver.start();
		GameDriver.toMainMenu();
	}

	@Before
	public void backToMenu() {
		// Loads the first language so the expected texts match even when a previous test left the
		// second one active.
		GameCanvas.loadLanguage(0);
		GameDriver.menu();
	}

	/**
	 * Reads record 1 from the store each time, so the asserts see what was last saved rather than
	 * what is in memory. The false argument means the store must already exist.
	 */
	static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("SaveData", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	@Test(timeout = 30000)
	public void helpScrollsTheDescriptionAndAboutShowsTheTitle() {
		GameDriver.row(2);
		GameDriver.press(GameDriver.fire);
		assertEquals(8, GameDriver.state());
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.description));
		// Rebuilds the help page height: the description is wrapped to screenWidth - 4, at 9
		// pixels a line, below an 8-pixel top. Only if it runs past listBottom does one down press
		// scroll, and it stores the offset as a negative selectedIndex of rowsVisible * 9.
		// Example: 20 lines give 180, and 188 past a listBottom of 160 scrolls.
		int height = TextItem.wrapText(GameCanvas.description, GameCanvas.screenWidth - 4, 1).length * 9;
		boolean longer = 8 + height > GameCanvas.listBottom;
		GameDriver.press(GameDriver.down);
		assertEquals("a screen down only if there is more", longer ? -GameCanvas.rowsVisible * 9 : 0,
				canvas.screenManager.selectedIndex);
		GameDriver.press(GameDriver.up);
		assertEquals(0, canvas.screenManager.selectedIndex);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, GameDriver.state());

		GameDriver.row(3);
		GameDriver.press(GameDriver.fire);
		assertEquals(9, GameDriver.state());
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.title));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, GameDriver.state());
	}

	@Test(timeout = 30000)
	public void optionsToggleMusicAndSoundAndCycleTheLanguage() throws Exception {
		GameDriver.row(1);
		GameDriver.press(GameDriver.fire);
		assertEquals(5, GameDriver.state());
		boolean music = Board.musicEnabled;
		GameDriver.press(GameDriver.fire);
		assertEquals(!music, Board.musicEnabled);
		GameDriver.press(GameDriver.fire);
		assertEquals(music, Board.musicEnabled);
		// Music is forced on, so the next fire turns it off. That gives no tune (-1) and label 22,
		// and the fire after it gives the menu tune (3) and label 21.
		Board.musicEnabled = true;
		GameDriver.press(GameDriver.fire);
		assertEquals(-1, ResourceReleaser.releaseIndex);
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.textLines[19] + " - " + GameCanvas.textLines[22]));
		GameDriver.press(GameDriver.fire);
		assertEquals(3, ResourceReleaser.releaseIndex);
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.textLines[19] + " - " + GameCanvas.textLines[21]));

		GameDriver.row(1);
		boolean sound = Board.soundEnabled;
		GameDriver.press(GameDriver.fire);
		assertEquals(!sound, Board.soundEnabled);
		// Byte 401 (written as 402 - 1) holds the new sound flag: 1 when it was off before the
		// toggle.
		assertEquals(sound ? 0 : 1, record()[402 - 1]);

		GameDriver.row(2);
		GameDriver.press(GameDriver.fire);
		// Each fire on the language row moves to the next language and saves its index in byte
		// 400.
		assertEquals(1, GameCanvas.languageIndex);
		assertEquals("Deutsch", GameCanvas.textLines[18]);
		assertEquals(1, record()[400]);
		GameDriver.press(GameDriver.fire);
		// With two languages, index 1 goes back to 0.
		assertEquals("the last language wraps to the first", 0, GameCanvas.languageIndex);
		assertEquals("English", GameCanvas.textLines[18]);

		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, GameDriver.state());
	}

	@Test(timeout = 30000)
	public void resetProgressAsksFirstThenClearsScoresAndKeepsSettings() throws Exception {
		// Level 2 gets a saved score first, so the reset has something to clear.
		canvas.bestScores[2] = 40;
		canvas.bestTimes[2] = 30;
		canvas.levelUnlocked[2] = true;
		canvas.saveProgress();
		GameDriver.row(1);
		GameDriver.press(GameDriver.fire);
		// Row 3 of options asks for confirmation (state 7), and answering no with RIGHT_SOFT keeps
		// the progress.
		GameDriver.row(3);
		GameDriver.press(GameDriver.fire);
		assertEquals(7, GameDriver.state());
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.textLines[11]));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(5, GameDriver.state());
		assertTrue("no keeps the progress", canvas.levelUnlocked[2]);

		boolean sound = Board.soundEnabled;
		byte language = GameCanvas.languageIndex;
		GameDriver.row(3);
		GameDriver.press(GameDriver.fire);
		assertEquals(7, GameDriver.state());
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(5, GameDriver.state());
		assertFalse(canvas.levelUnlocked[2]);
		assertEquals(0, canvas.bestScores[2]);
		assertEquals(0, canvas.bestTimes[2]);
		byte[] data = record();
		// 2 * 4 + 1 is the low byte of level 2's moves, since each level takes four bytes. The 40
		// saved above fits in that byte, so its zero shows the reset was written.
		assertEquals(0, data[2 * 4 + 1]);
		// Language and sound bytes must survive the reset.
		assertEquals(language, data[400]);
		assertEquals(sound ? 1 : 0, data[401]);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, GameDriver.state());
	}

	@Test(timeout = 30000)
	public void levelSelectMovesWithinTheOpenRowsAndStartsTheChosenLevel() {
		// With every level locked, only the first row of five is open.
		for (int i = 0; i < 100; i++) {
			canvas.levelUnlocked[i] = false;
		}
		canvas.currentLevel = 0;
		GameDriver.press(GameDriver.fire);
		assertEquals(1, GameDriver.state());
		assertEquals(5, canvas.levelLimit);
		// Six presses to the right stop at index 4, the end of the row. Down does nothing because
		// the next row is closed.
		for (int i = 0; i < 6; i++) {
			GameDriver.press(GameDriver.right);
		}
		assertEquals("the first row only", 4, canvas.screenManager.selectedIndex);
		GameDriver.press(GameDriver.down);
		assertEquals(4, canvas.screenManager.selectedIndex);
		GameDriver.press(GameDriver.left);
		assertEquals(3, canvas.screenManager.selectedIndex);
		// The hint for the selected level is found at 35 plus its index.
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.hintLines[35 + 3]));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, GameDriver.state());

		// three levels of a row open the next row
		canvas.levelUnlocked[0] = canvas.levelUnlocked[1] = canvas.levelUnlocked[2] = true;
		// Three levels unlocked in the first row give a limit of 10. From index 0, one down
		// reaches 5 and the second stays there, because index 10 is past the limit. Right then
		// picks level 6.
		GameDriver.press(GameDriver.fire);
		assertEquals(10, canvas.levelLimit);
		GameDriver.press(GameDriver.down);
		GameDriver.press(GameDriver.down);
		assertEquals(5, canvas.screenManager.selectedIndex);
		GameDriver.press(GameDriver.right);
		GameDriver.press(GameDriver.fire);
		assertEquals(1, canvas.menuState);
		assertEquals(6, canvas.currentLevel);
		// Puts the three levels back to locked, since this class's @Before does not clear
		// progress.
		for (int i = 0; i < 3; i++) {
			canvas.levelUnlocked[i] = false;
		}
	}
}
