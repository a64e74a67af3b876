import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The language chosen in the first start's list: its texts, the record, the next start. */
public class LanguageTest {

	@Test(timeout = 60000)
	public void languageChosenOnFirstStartIsShownSavedAndSkipsTheListNextTime() throws Exception {
		GameCanvas canvas = GameDriver.start();
		GameDriver.tickUntilState(12, 200);
		String english = GameCanvas.textLines[7];
		GameDriver.press(GameDriver.down);
		GameDriver.press(GameDriver.down);
		assertEquals("two languages: the cursor stops on the last", 1, canvas.screenManager.selectedIndex);
		GameDriver.press(GameDriver.fire);

		assertEquals(13, GameDriver.state());
		assertEquals(1, GameCanvas.languageIndex);
		assertEquals("Deutsch", GameCanvas.textLines[18]);
		assertNotEquals(english, canvas.screenManager.leftLabel);
		assertNull("the list is dropped once chosen", GameCanvas.languageImages);
		assertFalse("the first run is over", GameCanvas.firstRun);
		RecordStore rs = RecordStore.openRecordStore("SaveData", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		assertEquals(1, data[data.length - 3]);

		// "Yes" to music: the menu tune
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(0, GameDriver.state());
		assertTrue(Board.musicEnabled);
		assertEquals(3, ResourceReleaser.releaseIndex);

		// a reset of the progress keeps the language
		canvas.resetProgress();
		assertEquals(1, GameCanvas.languageIndex);

		// the next start reads the record: the language is kept and the list is not shown
		GameCanvas.languageIndex = 0;
		canvas.loadProgress();
		assertFalse(GameCanvas.firstRun);
		assertEquals(1, GameCanvas.languageIndex);
		canvas.screenManager.setState(-2);
		GameDriver.tickUntilState(13, 60);
		assertEquals("Deutsch", GameCanvas.textLines[18]);
	}
}
