import static org.junit.Assert.*;

import org.junit.Test;

/** The portal row of an edition whose /lang has a portal URL: asked first, then the game leaves. */
public class PortalTest {

	@Test(timeout = 30000)
	public void portalRowAsksThenOpensTheUrlAndEndsTheGame() throws Exception {
		GameCanvas canvas = GameDriver.start();
		GameDriver.toMainMenu();
		GameCanvas.hasPortalUrl = true;
		GameCanvas.portalUrl = "http://example.invalid/more";
		GameDriver.menu();
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.textLines[25]));
		GameDriver.row(5);
		GameDriver.press(GameDriver.down);
		assertEquals("six rows", 5, canvas.screenManager.selectedIndex);
		GameDriver.press(GameDriver.fire);
		assertEquals("the last row still exits", 6, GameDriver.state());
		GameDriver.press(GameDriver.RIGHT_SOFT);

		GameDriver.row(4);
		GameDriver.press(GameDriver.fire);
		assertEquals(14, GameDriver.state());
		assertTrue(GameDriver.screenTexts().contains(GameCanvas.textLines[26]));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("no", 0, GameDriver.state());
		assertNotNull(org.microemu.MIDletBridge.getMIDletContext(GMIDlet.instance));

		GameDriver.row(4);
		GameDriver.press(GameDriver.fire);
		GameDriver.tick(1);
		// the tick's own update, without its repaint: a destroyed MIDlet's display paints no more
		canvas.keyPressed(GameDriver.LEFT_SOFT);
		canvas.screenManager.update();
		assertNull("the MIDlet is destroyed", org.microemu.MIDletBridge.getMIDletContext(GMIDlet.instance));
		assertEquals(-1, ResourceReleaser.releaseIndex);
	}
}
