/*
 * Builds a fresh board and player for most cases through GameDriver and sets Board.inputFlags
 * directly as a bit mask. It then calls update on a PacmanPlayer or DirectionalMover without any
 * screen and checks direction, grid cells, state, moveCount and the board's end flags. As the
 * cases show, bit 1 is up, 2 right, 4 down, 8 left, 16 fire and 32 give up.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** PacmanPlayer's input, turns and end states; DirectionalMover's line of sight. */
public class PlayerRulesTest {
	/**
	 * The board from the last setup. g and the tests read it after the helpers return.
	 */
	static Board w;

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.start();
	}

	/** A fresh player facing down in the middle of an empty board, after one update with the keys. */
	static PacmanPlayer afterOneUpdate(int keys) {
		w = GameDriver.board();
		PacmanPlayer p = GameDriver.player(5, 5);
		w.inputFlags = keys;
		p.update();
		// Keys are cleared after the one update, so later updates in a test run with no input.
		w.inputFlags = 0;
		return p;
	}

	@Test(timeout = 10000)
	public void oneInputActsAnUpdateGiveUpFirstThenFireUpDownLeftRight() {
		// 63 sets every bit and giving up wins. No shot is added, so the player is the only actor.
		PacmanPlayer p = afterOneUpdate(63);
		assertTrue(p.deathPending && p.gaveUp);
		assertEquals(1, w.actors.size());

		// 31 lacks the give-up bit, so fire acts: a shot is added and the player still faces down
		// (2).
		p = afterOneUpdate(31);
		assertFalse(p.deathPending);
		assertEquals("a shot", 2, w.actors.size());
		assertEquals(2, p.direction);

		// Only the highest-priority key acts. 15 turns up, and 14 (8|4|2) turns down over left and
		// right. Since it already faces down, 14 steps at once to gridY 6. 10 (8|2) turns left,
		// and 2 alone turns right.
		assertEquals(0, afterOneUpdate(15).direction);
		p = afterOneUpdate(14);
		assertEquals(2, p.direction);
		assertEquals("already facing down: a step at once", 6, p.gridY);
		assertEquals(3, afterOneUpdate(10).direction);
		assertEquals(1, afterOneUpdate(2).direction);
	}

	@Test(timeout = 10000)
	public void aTurnCostsTwoUpdatesBeforeTheFirstStep() {
		w = GameDriver.board();
		PacmanPlayer p = GameDriver.player(5, 5);
		// A wall two cells to the right lets exactly one step happen.
		g(7, 5);
		// The first update only turns, the second waits, and the third steps to x 6 with state 1.
		w.inputFlags = 2;
		p.update();
		assertEquals(1, p.direction);
		p.update();
		assertEquals(5, p.gridX);
		p.update();
		assertEquals(6, p.gridX);
		assertEquals(1, p.state);
		// Updates in one step: tileSize * 100 / speed. Example: a tile of 16 at speed 200 gives 8
		// updates.
		int stepTicks = GameCanvas.tileSize * 100 / p.speed;
		for (int i = 0; i < stepTicks; i++) {
			p.update();
		}
		assertEquals("the same direction goes on without a pause", 6, p.gridX);
		assertEquals(0, p.state);
		for (int i = 0; i < 5; i++) {
			p.update();
		}
		assertEquals("a wall stops it", 6, p.gridX);
		// Turning and being blocked do not count, so only the single step adds to moveCount.
		assertEquals("only steps made count as moves", 1, p.moveCount);
	}

	/**
	 * Cell type 5 is used as a blocking cell, both for steps and for the mover's line of sight.
	 */
	static void g(int x, int y) {
		w.grid.setCellType(x, y, 5);
	}

	@Test(timeout = 10000)
	public void reachingTheExitWinsAndGivingUpLoses() {
		w = GameDriver.board();
		// Puts cell type 32 and an actor below the player, which walks down (flag 4) until state
		// 6. More updates end the level won, and the cell's flags are cleared to 0.
		w.grid.setCellType(5, 6, 32);
		new Actor(5, 6, 4, 0);
		PacmanPlayer p = GameDriver.player(5, 5);
		w.inputFlags = 4;
		for (int i = 0; i < 10 && p.state != 6; i++) {
			p.update();
		}
		w.inputFlags = 0;
		assertEquals(6, p.state);
		assertEquals(6, p.gridY);
		for (int i = 0; i < 100 && !w.stateChanged; i++) {
			p.update();
		}
		assertTrue(w.stateChanged && w.levelDone);
		assertEquals(0, w.grid.getFlags(5, 6));

		// Giving up leads to state 3 and a level that ends with levelDone false.
		p = afterOneUpdate(32);
		p.update();
		assertEquals(3, p.state);
		for (int i = 0; i < 100 && !w.stateChanged; i++) {
			p.update();
		}
		assertTrue(w.stateChanged);
		assertFalse(w.levelDone);
	}

	/** Whether a mover facing left from (8, 5) sees the player at (px, py) past the cell (5, 5). */
	static boolean sees(int px, int py, int between, boolean dot, int facing) {
		w = GameDriver.board();
		PacmanPlayer p = GameDriver.player(px, py);
		w.grid.setCellType(5, 5, between);
		if (dot) {
			new Actor(5, 5, 2, 0, 0);
		}
		DirectionalMover m = new DirectionalMover(8, 5, facing);
		m.update();
		// A mover commits exactly when the player is caught, meaning eaten and with death pending.
		assertEquals(m.committed, p.eaten && p.deathPending);
		return m.committed;
	}

	@Test(timeout = 10000)
	public void moverCatchesThePlayerOnlyInAClearLineAhead() {
		// Each case is one line of sight. Clear cells and type 28 let the mover see. Types 5 and
		// 7, a dot in between, another row, or facing away (1) block it. Facing up (0) from (8, 5)
		// sees the player at (8, 1).
		assertTrue(sees(2, 5, 0, false, 3));
		assertTrue("water hides nothing", sees(2, 5, 28, false, 3));
		assertFalse(sees(2, 5, 5, false, 3));
		assertFalse(sees(2, 5, 7, false, 3));
		assertFalse(sees(2, 5, 0, true, 3));
		assertFalse(sees(2, 6, 0, false, 3));
		assertFalse("behind it", sees(2, 5, 0, false, 1));
		assertTrue(sees(8, 1, 0, false, 0));
	}

	@Test(timeout = 10000)
	public void caughtPlayerIsFetchedAndTheLevelEndsLost() {
		// Runs the catch twice: facing left (3) with the player at x 2, then facing right (1) with
		// the player at x 10.
		for (int facing = 3; facing > 0; facing -= 2) {
			assertTrue(sees(facing == 3 ? 2 : 10, 5, 0, false, facing));
			PacmanPlayer p = w.player;
			DirectionalMover m = null;
			// Finds the mover by scanning row 5, columns 0 to 10.
			for (int x = 0; x < 11; x++) {
				if (w.grid.actorAt(x, 5) instanceof DirectionalMover) {
					m = (DirectionalMover) w.grid.actorAt(x, 5);
				}
			}
			// Two player updates put the caught player in state 5.
			p.update();
			p.update();
			assertEquals(5, p.state);
			// Each mover update moves its sprite one tile toward the player.
			int left = m.bodySprite.left, step = facing == 3 ? -GameCanvas.tileSize : GameCanvas.tileSize;
			m.update();
			assertEquals(left + step, m.bodySprite.left);
			for (int i = 0; i < 20 && p.state == 5; i++) {
				m.update();
			}
			assertEquals(3, p.state);
			// The sprite stops on the player's cell: tileSize * gridX plus the HUD's x offset.
			assertEquals("from either side it comes onto the player's cell", GameCanvas.tileSize * p.gridX + w.hud.offsetX,
					m.bodySprite.left);
			for (int i = 0; i < 100 && !w.stateChanged; i++) {
				p.update();
			}
			assertTrue(w.stateChanged);
			assertFalse(w.levelDone);
		}
	}
}
