import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// the world of a level: the grid, its actors, the render layers and the level's state
public final class Board {
	/**
	 * Static, so the sound and music settings are shared by every Board and outlive any one of
	 * them.
	 */
	public static boolean soundEnabled, musicEnabled;

	public boolean vibrateEnabled;

	public GameCanvas hud;

	public Board2 grid;

	public PacmanPlayer player;

	public Vector<Actor> actors = new Vector<>();

	// four layers, drawn 0 to 3
	public RenderItem[][] layers = new RenderItem[4][16];

	public int[] layerCounts = new int[4];

	public int inputFlags;

	public boolean inputLocked;

	public int pendingMoves, pendingTurns;

	public boolean canPause, savedState, started, finished, won, levelFailed, levelDone, stateChanged,
			frozen, busy, switchOn;

	// counter counts the ticks of a level, then the width of the closing sweep
	public int counter, dotsNeeded, dotsEaten, currentTune, elapsedSeconds;

	public Board(GameCanvas hud) {
		this.hud = hud;
		grid = new Board2();
		grid.world = this;
		// Actor reads its world from this static field, so the Board built last is the one every
		// actor uses.
		Actor.world = this;
	}

	// stores a copy, so one item can be added again with new values
	public final void addLayer(RenderItem item, int layer) {
		// A full layer doubles its array: 16, then 32, then 64 slots. Arrays never shrink;
		// clearLayers only resets the counts.
		if (layerCounts[layer] == layers[layer].length) {
			RenderItem[] grown = new RenderItem[layers[layer].length * 2];
			System.arraycopy(layers[layer], 0, grown, 0, layerCounts[layer]);
			layers[layer] = grown;
		}
		layers[layer][layerCounts[layer]++] = item.copy();
	}

	public final void clearLayers() {
		for (int l = 0; l < 4; l++) {
			// Slots are nulled as well as counted out, so the copies of the last frame can be
			// collected.
			for (int i = 0; i < layerCounts[l]; i++) {
				layers[l][i] = null;
			}
			layerCounts[l] = 0;
		}
	}

	public final void clear() {
		actors.removeAllElements();
		clearLayers();
	}

	public final void reset() {
		clear();
		grid.reset();
		counter = 0;
		dotsNeeded = 0;
		dotsEaten = 0;
		elapsedSeconds = 0;
		inputFlags = 0;
		savedState = started = finished = won = levelFailed = levelDone = stateChanged = false;
		frozen = busy = switchOn = false;
		canPause = true;
	}

	// Level n is 12 lines of 11 characters and a newline, from byte 144 * n of /maps.txt.
	public final void loadLevel(int n) {
		byte[] map = new byte[144];
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/maps.txt"));
			// Each level takes 144 = 12 * 12 bytes, so level 3 starts at byte 432. Column 11 of
			// each line is its newline, which the x < 11 loops skip.
			dis.skipBytes(144 * n);
			dis.readFully(map);
			dis.close();
		} catch (IOException e) {
			// On a read error nothing is set or added, and the grid and actors keep what they
			// held.
			return;
		}

		for (int y = 0; y < 12; y++) {
			for (int x = 0; x < 11; x++) {
				// floor first, under conveyors and actors too
				grid.setCellType(x, y, 0);
				int type = cellType((char) map[y * 12 + x]);
				if (type != 0) {
					grid.setCellType(x, y, type);
				}
			}
		}

		// The player is added in its own pass before every other actor. With actors emptied by
		// reset, it becomes element 0 and updates first in each tick.
		for (int y = 0; y < 12; y++) {
			for (int x = 0; x < 11; x++) {
				if (map[y * 12 + x] == 'P') {
					player = new PacmanPlayer(x, y);
					actors.addElement(player);
				}
			}
		}

		for (int y = 0; y < 12; y++) {
			for (int x = 0; x < 11; x++) {
				Actor actor = createActor((char) map[y * 12 + x], x, y);
				if (actor != null) {
					actors.addElement(actor);
				}
			}
		}

		grid.decorateTiles(1);
		grid.decorateTiles(2);
		grid.decorateTiles(4);
		grid.updateArrows();
		grid.scatterDecor();
		grid.mutateCells();

		currentTune = 0;
		// Sets the level tune (0) as the one asked for without starting it.
		ResourceReleaser.releaseIndex = 0;
	}

	// the Board2.setCellType code of a map character; actors stand on floor
	private int cellType(char c) {
		switch (c) {
		case '#':
			return 5;
		case '~':
			return 28;
		case ':':
			return 4;
		case '=':
			return 6;
		case '!':
			return 7;
		case '"':
			return 3;
		case '+':
			return 22;
		case 'X':
			return 32;
		case '^':
			return 10;
		case '>':
			return 11;
		case 'v':
			return 12;
		case '<':
			return 13;
		default:
			return 0;
		}
	}

	private Actor createActor(char c, int x, int y) {
		switch (c) {
		case 'o':
			return new Actor(x, y, 2, 0, 0);
		case 'B':
			return new Actor(x, y, 0, 0);
		case 'J':
			return new Actor(x, y, 1, 0);
		case '*':
			return new Actor(x, y, 3, 0);
		case 'S':
			return new Actor(x, y, 5, 0);
		case 'M':
			return new Actor(x, y, 7, 0);
		// An 'X' cell is both the exit cell (type 32 in cellType) and an actor of type 4 standing
		// on it.
		case 'X':
			return new Actor(x, y, 4, 0);
		case '0':
		case '1':
		case '2':
		case '3':
			return new Actor(x, y, 6, c - '0');
		case 'u':
		case 'r':
		case 'd':
		case 'l':
			// The index in "urdl" is the direction: u 0, r 1, d 2, l 3.
			return new Actor(x, y, 8, "urdl".indexOf(c));
		case 'U':
		case 'R':
		case 'D':
		case 'L':
			return new DirectionalMover(x, y, "URDL".indexOf(c));
		default:
			return null;
		}
	}

	// one timer tick of a running level
	public final void tick() {
		// after every start or resume the whole screen is drawn again
		if (started) {
			started = false;
			Rect black = new Rect();
			black.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
			addLayer(black, 0);
			grid.revealAll();
			hud.screenManager.drawSoftKeys();
		}

		if (!frozen) {
			counter++;
			// Ticks counted while frozen do not add to the time. For example, with 50 ms ticks a
			// counter of 40 gives 2 seconds.
			elapsedSeconds = counter * hud.tickMillis / 1000;
		}

		// actors may add actors (shots) while they update; a shot that found no room is dead at once
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = actors.elementAt(i);
			if (!actor.dead) {
				actor.update();
			}
		}

		// Walks backwards so that removeElementAt does not skip the element after a removed one. A
		// dead player is never removed; it only fails the level.
		for (int i = actors.size() - 1; i >= 0; i--) {
			Actor actor = actors.elementAt(i);
			if (actor.dead) {
				if (actor == player) {
					levelFailed = true;
				} else {
					grid.removePiece(actor.gridX, actor.gridY, actor);
					actor.onExit();
					actors.removeElementAt(i);
				}
			}
		}

		// beams are laid again after anything near them changed
		if (grid.dirty) {
			for (int i = 0; i < actors.size(); i++) {
				actors.elementAt(i).spreadExplosion();
			}
			grid.updateChangedTiles();
			grid.dirty = false;
		}

		grid.randomizeTiles(counter);

		// the water shimmers now and then
		if (counter % 20 == 0) {
			grid.deactivateCells();
			grid.activateCells();
		}

		// the level ends with a black sweep over the play area from the left
		if (stateChanged || levelFailed) {
			if (!frozen) {
				frozen = true;
				canPause = false;
				// counter is reused as the sweep's width from here on. It restarts at 0 once, on
				// the first ending tick.
				counter = 0;
			}

			counter += GameCanvas.tileSize;

			Rect sweep = new Rect();
			sweep.set(hud.offsetX, hud.offsetY, hud.offsetX + counter, hud.offsetY + 12 * GameCanvas.tileSize, 0, 0, 0);
			addLayer(sweep, 3);

			// For example, with a tileSize of 16 and a screenWidth of 176, the sweep ends after 12
			// ticks, once counter reaches 192. finished makes this block run only once.
			if (counter > GameCanvas.screenWidth && !finished) {
				if (levelDone) {
					hud.screenManager.applyTemporaryStats();
				}
				won = levelDone || levelFailed;
				finished = true;
			}
		}

		drawWorld();
	}

	// adds the cells shown since the last frame and the actors that moved
	public final void drawWorld() {
		// One TileItem serves every cell, because addLayer stores a copy each time.
		TileItem cell = new TileItem();

		for (int x = 0; x < 11; x++) {
			for (int y = 0; y < 12; y++) {
				// Only cells marked visible since the last frame are drawn again; clearVisible
				// unmarks them all at the end.
				if (grid.isVisible(x, y)) {
					cell.left = hud.offsetX + x * GameCanvas.tileSize;
					cell.top = hud.offsetY + y * GameCanvas.tileSize;
					cell.frame = grid.getCell(x, y);
					addLayer(cell, 0);

					if (grid.tiles[x][y] != 0) {
						cell.frame = grid.frames[x][y];
						addLayer(cell, 1);
					}
				}
			}
		}

		for (int i = 0; i < actors.size(); i++) {
			Actor actor = actors.elementAt(i);
			if (actor.drawn) {
				addLayer(actor.position, 2);
				if (actor == player && player.powerMode) {
					addLayer(player.sprite, 2);
				}
				// An actor is drawn again only after it sets drawn once more.
				actor.drawn = false;
			}
		}

		grid.clearVisible();
	}

	public final void enableMusic() {
		musicEnabled = true;
		hud.loadMusic();
		ResourceReleaser.play(3);
	}

	public final void disableMusic() {
		musicEnabled = false;
		ResourceReleaser.stop();
	}
}
