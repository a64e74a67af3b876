import static org.junit.Assert.*;

import org.junit.Test;

/** Exit from the main menu: asked first, then the game ends its MIDlet (the JVM goes on). */
public class QuitTest {

	@Test(timeout = 30000)
	public void exitAsksThenReleasesEverythingAndDestroysTheMidlet() throws Exception {
		GameCanvas canvas = GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(6, GameDriver.state());
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.textLines[11]));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("no", 0, GameDriver.state());

		GameDriver.row(4);
		GameDriver.press(GameDriver.fire);
		assertEquals(6, GameDriver.state());
		GameDriver.tick(1);
		assertNotNull(org.microemu.MIDletBridge.getMIDletContext(GMIDlet.instance));
		// the tick that quits paints no more: a destroyed MIDlet's display would never answer
		canvas.keyPressed(GameDriver.LEFT_SOFT);
		GameDriver.tick(1);

		assertEquals(1, GameCanvas.phase);
		assertEquals(2, canvas.menuState);
		assertNull(canvas.tileSet16);
		assertNull(canvas.softKeysImage);
		assertFalse(canvas.musicLoaded);
		assertEquals(0, canvas.world.actors.size());
		assertEquals(-1, ResourceReleaser.releaseIndex);
		assertNull("the MIDlet is destroyed", org.microemu.MIDletBridge.getMIDletContext(GMIDlet.instance));
		GameDriver.tick(3);
		assertEquals("a stopped game ticks no more", 6, GameDriver.state());
	}
}
