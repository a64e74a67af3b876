import static org.junit.Assert.*;

import org.junit.Test;

/** The first start of the game: splashes, the language list, the music question, the main menu. */
public class StartupTest {

	@Test(timeout = 60000)
	public void firstStartGoesThroughSplashesLanguageListAndMusicQuestionToMainMenu() throws Exception {
		GameCanvas canvas = GameDriver.start();
		assertTrue(GameCanvas.firstRun);
		// A first run starts in state -3 and must pass -2 before the language list, state 12; each
		// step gets 60 ticks.
		assertEquals(-3, GameDriver.state());
		GameDriver.tickUntilState(-2, 60);
		GameDriver.tickUntilState(12, 60);
		// two languages: one name image for each, the cursor on the first
		assertEquals(2, GameCanvas.languageImages.length);
		assertEquals(0, canvas.screenManager.selectedIndex);

		// Fire takes the highlighted language, the first, and opens the music question, state 13.
		GameDriver.press(GameDriver.fire);
		assertEquals(13, GameDriver.state());
		assertEquals(0, GameCanvas.languageIndex);
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.textLines[24]));

		// "No" to music
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, GameDriver.state());
		assertFalse(Board.musicEnabled);
		assertEquals(-1, ResourceReleaser.releaseIndex);
		String menu = GameDriver.screenTexts();
		for (int i : new int[] { 0, 1, 2, 3, 4, 5 }) {
			assertTrue(menu, menu.contains(GameCanvas.textLines[i]));
		}
		assertFalse(menu, menu.contains(GameCanvas.textLines[25]));
	}
}
