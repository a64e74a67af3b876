/*
 * Checks the movement and actor rules on small boards built inside the running game: each test
 * empties the shared world to plain floor with GameDriver.board, places cells and actors, then
 * calls canEnter, update or Board.tick by hand. A new Actor is found by actorAt on the grid but is
 * not in Board.actors, so tests that tick the board add it to the list themselves, while
 * GameDriver.player inserts the player first. Tests that tick clear the layers at the end so the
 * drawn items do not pile up.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Board2.canEnter and the actors' own rules, on small boards built in the running game. */
public class GridRulesTest {
	static Board w;
	static Board2 g;

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.start();
		// Built once here so g is set; each test builds a fresh board again.
		w = GameDriver.board();
		g = w.grid;
	}

	@Test(timeout = 10000)
	public void wallsWaterAndFencesStopWhatTheirMaskSays() {
		w = GameDriver.board();
		PacmanPlayer p = GameDriver.player(5, 5);
		g.setCellType(6, 5, 5); // wall
		g.setCellType(4, 5, 28); // water
		g.setCellType(5, 4, 4); // ground
		g.setCellType(5, 6, 6); // fence
		// The player's mask stops wall 5, water 28 and fence 6, but not ground 4.
		assertFalse(g.canEnter(6, 5, p));
		assertFalse(g.canEnter(4, 5, p));
		assertTrue(g.canEnter(5, 4, p));
		assertFalse(g.canEnter(5, 6, p));

		Actor block = new Actor(1, 4, 0, 0);
		g.setCellType(1, 5, 7); // fence
		g.setCellType(1, 3, 4);
		// The block has its own mask: fence 7 stops it, ground 4 does not.
		assertFalse(g.canEnter(1, 5, block));
		assertTrue(g.canEnter(1, 3, block));

		// a shot flies over water but not through walls
		Actor shot = new Actor(8, 6, 9, 0);
		g.setCellType(8, 5, 28);
		g.setCellType(9, 6, 5);
		assertTrue(g.canEnter(8, 5, shot));
		assertFalse(g.canEnter(9, 6, shot));
	}

	@Test(timeout = 10000)
	public void blockGivesWayOnTheThirdPushInARowAndResistsAgainAfterAPause() {
		w = GameDriver.board();
		PacmanPlayer p = GameDriver.player(3, 5);
		Actor block = new Actor(4, 5, 0, 0);
		// canEnter does the pushing: two calls in a row are refused, and the third moves the block
		// to (5, 5) before any update.
		assertFalse(g.canEnter(4, 5, p));
		assertFalse(g.canEnter(4, 5, p));
		assertTrue(g.canEnter(4, 5, p));
		assertEquals(5, block.gridX);
		assertSame(block, g.actorAt(5, 5));
		// Up to ten updates let the block finish its slide, with state back at 0.
		for (int i = 0; i < 10 && block.state != 0; i++) {
			block.update();
		}

		// two pushes, then a pause long enough for the resistance to come back
		g.movePiece(3, 5, 4, 5);
		// movePiece moves the player on the grid; gridX is set by hand to match.
		p.gridX = 4;
		assertFalse(g.canEnter(5, 5, p));
		assertFalse(g.canEnter(5, 5, p));
		// Four updates are a long enough pause that the third push in total is refused again.
		for (int i = 0; i < 4; i++) {
			block.update();
		}
		assertFalse(g.canEnter(5, 5, p));
		assertEquals(5, block.gridX);

		// a block pushed against a wall stays
		g.setCellType(6, 5, 5);
		// Five pushes in a row are all refused, so the count never moves a block into a wall.
		for (int i = 0; i < 5; i++) {
			assertFalse(g.canEnter(5, 5, p));
		}
		assertEquals(5, block.gridX);
	}

	@Test(timeout = 10000)
	public void conveyorCellsAreOneWay() {
		w = GameDriver.board();
		g.setCellType(5, 5, 11); // '>'
		PacmanPlayer p = GameDriver.player(6, 5);
		// From (6, 5) the step left runs against the right-pointing conveyor and is refused; from
		// (4, 5) the step right runs along it.
		assertFalse("against it", g.canEnter(5, 5, p));
		p.gridX = 4;
		assertTrue("along it", g.canEnter(5, 5, p));
		p.gridX = 5;
		assertFalse("off it backwards", g.canEnter(4, 5, p));
		assertTrue("off it sideways", g.canEnter(5, 4, p));
		// a shot is no mover the conveyors turn back
		Actor shot = new Actor(6, 7, 9, 3);
		// Made at (6, 7), then placed by hand at (6, 5); direction 3 points left, against the
		// conveyor, and the step is still allowed.
		shot.gridX = 6;
		shot.gridY = 5;
		assertTrue(g.canEnter(5, 5, shot));
	}

	@Test(timeout = 10000)
	public void exitOpensOnlyOnceEveryDotIsEaten() {
		w = GameDriver.board();
		g.setCellType(5, 5, 32);
		// A map 'X' gives exit cell 32 with a type-4 actor on it, as built here.
		Actor cop = new Actor(5, 5, 4, 0);
		Actor dot = new Actor(1, 1, 2, 0, 0);
		Actor block = new Actor(4, 5, 0, 0);
		PacmanPlayer p = GameDriver.player(5, 6);
		// Making the dot raised dotsNeeded to 1, so the exit is shut.
		assertEquals(1, w.dotsNeeded);
		assertFalse(g.canEnter(5, 5, p));
		assertFalse(cop.dead);

		dot.onActivate();
		assertEquals(1, w.dotsEaten);
		assertFalse("a block never opens it", g.canEnter(5, 5, block));
		assertTrue(g.canEnter(5, 5, p));
		// Once the player may enter, the type-4 actor on the exit is dead.
		assertTrue(cop.dead);
	}

	@Test(timeout = 10000)
	public void stepAnimationHoldsEachFrameStepUpdatesAndTellsTheEnd() {
		w = GameDriver.board();
		Actor a = new Actor(1, 1, 0, 0);
		Animation anim = new Animation();
		// Frames 50 to 52, each held for 2 calls: six calls give 50 50 51 51 52 52, and the
		// seventh returns true with the frame back at 50.
		anim.init(50, 3, 2);
		a.resetStepIndex();
		int[] frames = new int[6];
		for (int i = 0; i < 6; i++) {
			assertFalse(a.stepAnimation(anim));
			frames[i] = a.position.frame;
		}
		assertArrayEquals(new int[] { 50, 50, 51, 51, 52, 52 }, frames);
		assertTrue(a.stepAnimation(anim));
		assertEquals(50, a.position.frame);

		// With step 0 the frame never moves on and no end is ever reported.
		anim.init(60, 3, 0);
		for (int i = 0; i < 10; i++) {
			assertFalse(a.stepAnimation(anim));
		}
		assertEquals("step 0 never changes the frame", 50, a.position.frame);
	}

	@Test(timeout = 10000)
	public void conveyorsSlideABlockCellByCellUntilPlainFloor() {
		w = GameDriver.board();
		g.setCellType(3, 5, 11);
		g.setCellType(4, 5, 11);
		Actor block = new Actor(3, 5, 0, 0);
		// One update on conveyor 11 starts the slide: state 4, with gridX already at 4 while the
		// sprite catches up.
		block.update();
		assertEquals(4, block.state);
		assertEquals(4, block.gridX);
		// The updates needed to cross one tile; with tileSize 16 and fastSpeed 400 that is 16 *
		// 100 / 400 = 4.
		int ticks = GameCanvas.tileSize * 100 / block.fastSpeed;
		for (int i = 0; i < ticks; i++) {
			block.update();
		}
		assertEquals("the next conveyor carries it on", 5, block.gridX);
		// Five extra updates leave time to stop on the plain floor at x 5, with the sprite snapped
		// to offsetX plus five tiles.
		for (int i = 0; i < ticks + 5; i++) {
			block.update();
		}
		assertEquals(0, block.state);
		assertEquals(5, block.gridX);
		assertEquals((GameCanvas.tileSize * 5 + w.hud.offsetX), block.position.left);
	}

	@Test(timeout = 10000)
	public void litDynamiteLaysABeamThatArrowsTurnAndWallsStop() {
		w = GameDriver.board();
		Actor sw = new Actor(1, 1, 5, 0);
		Actor dynamite = new Actor(2, 5, 8, 1);
		g.setCellType(3, 5, 6); // '=' stops vertical beams only
		Actor arrow = new Actor(6, 5, 6, 0);
		g.setCellType(6, 9, 5);
		new Actor(9, 5, 0, 0);

		// Dynamite with direction 1 stays unlit until the switch's onAction turns switchOn on.
		dynamite.update();
		assertEquals("unlit while the switch is off", 0, dynamite.state);
		sw.onAction();
		assertTrue(w.switchOn);
		dynamite.update();
		assertEquals(1, dynamite.state);
		// After commitTiles the beam codes read 8 at the dynamite, 1 along the row, 6 where the
		// arrow turns it, and 2 downwards.
		g.commitTiles();
		dynamite.spreadExplosion();
		assertEquals(8, g.tiles[2][5]);
		for (int x = 3; x < 6; x++) {
			assertEquals(1, g.tiles[x][5]);
		}
		assertEquals("the arrow turns the beam down", 6, g.tiles[6][5]);
		assertEquals(0, g.tiles[7][5]);
		assertEquals(2, g.tiles[6][6]);
		assertEquals(2, g.tiles[6][8]);
		assertEquals("a wall stops it", 0, g.tiles[6][9]);

		// an arrow turns on a turntable only, once an update
		arrow.onAction();
		// On plain floor onAction leaves counter at 0; on turntable 22, two calls before an update
		// turn it once, to frame 83, and one more after update makes 2.
		assertEquals(0, arrow.counter);
		g.setCellType(6, 5, 22);
		arrow.onAction();
		arrow.onAction();
		assertEquals(1, arrow.counter);
		assertEquals(83, arrow.position.frame);
		arrow.update();
		arrow.onAction();
		assertEquals(2, arrow.counter);
		g.commitTiles();
		dynamite.spreadExplosion();
		assertEquals("this arrow lets a beam from the left pass no more", 0, g.tiles[6][6]);

		// The switch is updated and toggled again, and the next dynamite update puts it out,
		// showing frame 76.
		sw.update();
		sw.onAction();
		dynamite.update();
		assertEquals("out again", 0, dynamite.state);
		assertEquals(76, dynamite.position.frame);
	}

	@Test(timeout = 10000)
	public void shotsFlyUntilBlockedThenLeaveAndLetTheNextOneGo() {
		w = GameDriver.board();
		PacmanPlayer p = GameDriver.player(5, 8);
		Actor sw = new Actor(5, 3, 5, 0);
		w.actors.addElement(sw);
		p.direction = 0;
		// Input 16 is fire: with the player facing up, the tick adds a type-9 shot as the third
		// actor and sets busy.
		w.inputFlags = 16;
		w.tick();
		assertTrue(w.busy);
		assertEquals(3, w.actors.size());
		Actor shot = w.actors.elementAt(2);
		assertEquals(9, shot.type);
		w.tick();
		assertEquals("holding fire shoots once", 3, w.actors.size());
		w.inputFlags = 0;
		// The shot flies up from y 8 until the switch at y 3 stops it at y 4, switches it on and
		// leaves, which clears busy.
		for (int i = 0; i < 40 && w.actors.contains(shot); i++) {
			w.tick();
		}
		assertFalse(w.actors.contains(shot));
		assertEquals("it stopped below the switch", 4, shot.gridY);
		assertTrue("and switched it on", w.switchOn);
		assertFalse(w.busy);

		// in power mode the shot turns back once and freezes the player while it flies
		p.powerMode = true;
		p.direction = 1;
		w.inputFlags = 16;
		w.tick();
		w.inputFlags = 0;
		// In power mode the shot is type 10 and freezes the player while it flies.
		Actor phone = w.actors.lastElement();
		assertEquals(10, phone.type);
		assertTrue(p.frozen);
		boolean turned = false;
		// Within 200 ticks it must face direction 3 at some tick, then leave and unfreeze the
		// player.
		for (int i = 0; i < 200 && w.actors.contains(phone); i++) {
			w.tick();
			turned |= phone.direction == 3;
		}
		assertTrue(turned);
		assertFalse(w.actors.contains(phone));
		assertFalse(p.frozen);
		assertFalse(w.busy);
		// The ticks filled the shared layers; clearing them keeps later tests from drawing them.
		w.clearLayers();
	}

	@Test(timeout = 10000)
	public void aShotWithNoRoomBesideThePlayerLeavesAtOnce() {
		w = GameDriver.board();
		PacmanPlayer p = GameDriver.player(5, 8);
		Actor sw = new Actor(5, 7, 5, 0);
		w.actors.addElement(sw);
		p.direction = 0;
		w.inputFlags = 16;
		// The switch fills the only cell ahead, so the shot hits it, is dead at once and is
		// removed in the same tick, leaving two actors.
		w.tick();
		w.inputFlags = 0;
		assertTrue("the switch it hit is on", w.switchOn);
		assertSame("and stays where it was", sw, w.grid.actorAt(5, 7));
		assertEquals(2, w.actors.size());
		assertFalse(w.busy);
		// Empties the layers this tick filled.
		w.clearLayers();
	}
}
