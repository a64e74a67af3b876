/*
 * Keeps an 11-column by 12-row board as parallel arrays for tile layers, cell graphics, cell
 * flags, visibility and the actor on each cell, indexed [x][y]. Layout code sets cells through
 * setCellType, and decorateTiles, chooseCellTile and updateArrows then pick graphics from the flag
 * patterns of neighbouring cells. Movement goes through canEnter, which checks blocking masks and
 * one-way gate flags and then settles an occupied target cell by activating, pushing or notifying
 * its occupant. Tile layers are double-buffered: commitTiles moves tiles into prevTiles, and
 * updateChangedTiles redraws only the cells whose tile differs from that snapshot. showCell marks
 * a cell visible and asks its actor to redraw.
 */
import java.util.Random;

public final class Board2 {
	public static int startCode = 132;
	public short[][] tiles = new short[11][12]; // Tile type of each cell, 0 - empty cell
	/**
	 * Snapshot of tiles taken by commitTiles, and the baseline that updateChangedTiles compares
	 * against.
	 */
	public short[][] prevTiles = new short[11][12];
	public short[][] frames = new short[11][12]; // Frame number for current cell
	/**
	 * Set when tiles have been committed; notifyNeighbors commits only while this is false.
	 */
	public boolean dirty;
	public short[][] cells = new short[11][12]; // Cell graphics
	public short[][] cellFlags = new short[11][12]; // Cell flags
	public boolean[][] visible = new boolean[11][12];
	public Actor[][] pieces = new Actor[11][12];
	/**
	 * Supplies the dot counters and hud used by canEnter; it must be assigned before canEnter
	 * runs.
	 */
	public Board world;

	public Board2() {
		reset();
	}

	public final void reset() {
		int i;
		for (i = 0; i < 11; i++)
			for (int i2 = 0; i2 < 12; i2++)
				cellFlags[i][i2] = 0;

		for (i = 0; i < 11; i++)
			for (int i3 = 0; i3 < 12; i3++)
				pieces[i][i3] = null;

		// Runs after pieces are cleared, so the notifyPiece calls made by revealAll find no actors
		// to redraw.
		commitTiles();
		dirty = true;
		revealAll();
	}

	public final void commitTiles() {
		// Moves the current tiles into prevTiles and zeroes tiles, so the next layer is built up
		// from empty cells.
		for (int x = 0; x < 11; x++)
			for (int y = 0; y < 12; y++) {
				prevTiles[x][y] = tiles[x][y];
				tiles[x][y] = 0;
			}
	}

	public final void randomizeTiles(int k)
	{
		Random rnd = new Random();
		for (int x = 0; x < 11; x++)
			for (int y = 0; y < 12; y++) {
				// k counts only non-empty tiles, so with k = 0 the 1st, 4th, 7th and so on
				// non-empty tiles get a new variant.
				if (tiles[x][y] != 0) {
					if (k % 3 == 0)
						setTileVariant(x, y, rnd.nextInt());
					k++;
				}
			}
	}

	public final void setTileVariant(int x, int y, int t) {
		int newTile = 0;
		// Tile types 1 to 3 have four frame variants and types 4 to 7 have two; any other type
		// leaves newTile at 0. For example, tile 2 with t = 7 gives 228 + 3 = 231.
		switch (tiles[x][y])
		{
		case 1:
			newTile = 224 + Math.abs(t) % 4;
			break;
		case 2:
			newTile = 228 + Math.abs(t) % 4;
			break;
		case 3:
			newTile = 232 + Math.abs(t) % 4;
			break;
		case 4:
			newTile = 236 + Math.abs(t) % 2;
			break;
		case 5:
			newTile = 238 + Math.abs(t) % 2;
			break;
		case 6:
			newTile = 240 + Math.abs(t) % 2;
			break;
		case 7:
			newTile = 242 + Math.abs(t) % 2;
			break;
		}
		frames[x][y] = (short )newTile;
		showCell(x, y);
	}

	public final void notifyNeighbors() {
		if (!dirty) {
			dirty = true;
			commitTiles();
		}
	}

	public final void addTile(int x, int y, int t) {
		// Adding the value a cell already holds is ignored; otherwise values add up, so 0 plus 2
		// gives 2, another 2 is skipped, and then 3 gives 5.
		if (tiles[x][y] == t) {
			return;
		}
		tiles[x][y] += t;
	}

	public final void updateChangedTiles() {
		Random rnd = new Random();
		for (int x = 0; x < 11; x++)
			for (int y = 0; y < 12; y++)
				if (tiles[x][y] != prevTiles[x][y]) {
					setTileVariant(x, y, rnd.nextInt());
				}
	}

	public final void clearVisible() {
		for (int x = 0; x < 11; x++)
			for (int y = 0; y < 12; y++)
				visible[x][y] = false;
	}

	public final void revealAll() {
		for (int x = 0; x < 11; x++) {
			for (int y = 0; y < 12; y++) {
				visible[x][y] = true;
				notifyPiece(x, y);
			}
		}
	}
	public final void activateCells() {
		Random rnd = new Random();
		for (int x = 0; x < 11; x++)
			for (int y = 0; y < 12; y++) {
				// nextInt can be negative, but a remainder of 0 still happens for about one draw
				// in five, so about a fifth of the 155 cells become 203.
				if (getCell(x, y) == 155 && rnd.nextInt() % 5 == 0) {
					cells[x][y] = 203;
					showCell(x, y);
				}
			}

	}

	public final void deactivateCells() {
		for (int x = 0; x < 11; x++)
			for (int y = 0; y < 12; y++)
				if (getCell(x, y) == 203) {
					cells[x][y] = 155;
					showCell(x, y);
				}

	}

	public final void setCell(int x, int y, int cell) {
		cells[x][y] = (short )cell;
		showCell(x, y);
	}

	public final void setCellType(int x, int y, int cell) {
		// Maps a layout type code to a graphic and a flag bit. Gate types 10 to 13 set only the
		// flag and keep the existing graphic.
		switch (cell) {
		case 0:
			cells[x][y] = 188;
			cellFlags[x][y] = 0;
			break;

		case 3:
			cells[x][y] = 58;
			cellFlags[x][y] = 64;
			break;

		case 4:
			cells[x][y] = 187;
			cellFlags[x][y] = 2;
			break;

		case 5:
			cells[x][y] = 171;
			cellFlags[x][y] = 1;
			break;

		case 6:
			cells[x][y] = 59;
			cellFlags[x][y] = 8;
			break;

		case 7:
			cells[x][y] = 60;
			cellFlags[x][y] = 16;
			break;

		case 32:
			cells[x][y] = 221;
			cellFlags[x][y] = 32;
			break;

		case 22:
			cells[x][y] = 86;
			cellFlags[x][y] = 128;
			break;

		case 28:
			cells[x][y] = 155;
			cellFlags[x][y] = 4;
			break;

		case 12:
			cellFlags[x][y] = 1024;
			break;
		case 13:
			cellFlags[x][y] = 2048;
			break;
		case 11:
			cellFlags[x][y] = 512;
			break;
		case 10:
			cellFlags[x][y] = 256;
			break;
		default:
			cells[x][y] = 45;
			cellFlags[x][y] = 0;
			break;
		}
		showCell(x, y);
	}

	public final boolean place(int x, int y, Actor obj) {
		// canEnter may act on an actor already in the target cell, even when it refuses entry.
		if (canEnter(x, y, obj)) {
			pieces[x][y] = obj;
			return true;
		} else {
			return false;
		}
	}

	public final boolean movePiece(int x0, int y0, int x1, int y1) {
		Actor obj = pieces[x0][y0];
		if (canEnter(x1, y1, obj)) {
			pieces[x0][y0] = null;
			// Whatever was stored at the target cell is overwritten, and the mover's own grid
			// coordinates are not updated here.
			pieces[x1][y1] = obj;
			return true;
		} else {
			return false;
		}
	}

	public final void removePiece(int x, int y, Actor obj) {
		if (pieces[x][y] == obj) {
			pieces[x][y] = null;
			// Only pieces with flag 0x10 trigger a floor refresh; notifyNeighbors acts once per clean
			// state, so several tiled neighbours cost one commit.
			if ((obj.flags & 0x10) != 0) {
				// Refresh the floor when a neighbouring cell has a tile
				if (x > 0 && tiles[x - 1][y] != 0)
					notifyNeighbors();
				if (x < 10 && tiles[x + 1][y] != 0)
					notifyNeighbors();
				if (y > 0 && tiles[x][y - 1] != 0)
					notifyNeighbors();
				if (y < 11 && tiles[x][y + 1] != 0)
					notifyNeighbors();
			}
			showCell(x, y);
		}
	}

	public final boolean canEnter(int x, int y, Actor obj) {
		boolean onGate = false;
		if ((cellFlags[x][y] & obj.blockMask) != 0) {
			obj.turning = false;
			return false;
		}
		// Flag 0x20 lets a mover with mask bit 4 in only once world.dotsEaten equals
		// world.dotsNeeded, and it marks the actor in that cell as dead.
		if ((cellFlags[x][y] & 0x20) != 0
				&& world.dotsEaten == world.dotsNeeded && (obj.mask & 4) != 0) {
			pieces[x][y].dead = true;
			return true;
		}
		// Determine direction of moving
		int dir = 0;
		// X is compared first, so a diagonal step counts as horizontal. A target equal to the
		// mover's own cell keeps dir 0, which means up.
		if (obj.gridX < x) {
			dir = 1;
		} else if (obj.gridX > x) {
			dir = 3;
		} else if (obj.gridY < y) {
			dir = 2;
		} else if (obj.gridY > y) {
			dir = 0;
		}
		// Gate flags apply only to movers with flag bit 1 or mask bit 4 or 0x40. A gate flag on
		// either the target cell or the mover's current cell blocks that direction: 2048 blocks
		// right, 512 left, 256 down and 1024 up.
		if ((obj.flags & 1) != 0 || (obj.mask & 4) != 0
				|| (obj.mask & 0x40) != 0)
		{
			switch (dir) {

			case 1: // right
				if ((cellFlags[x][y] & 2048) != 0
						|| (cellFlags[obj.gridX][obj.gridY] & 2048) != 0)
					return false;
				break;

			case 3: // left
				if ((cellFlags[x][y] & 512) != 0
						|| (cellFlags[obj.gridX][obj.gridY] & 512) != 0)
					return false;
				break;

			case 2: // down
				if ((cellFlags[x][y] & 256) != 0
						|| (cellFlags[obj.gridX][obj.gridY] & 256) != 0)
					return false;
				break;

			case 0: // up
				if ((cellFlags[x][y] & 1024) != 0
						|| (cellFlags[obj.gridX][obj.gridY] & 1024) != 0)
					return false;
				break;
			}
		}
		if (pieces[x][y] != null && pieces[x][y] != obj) {
			// The AND result must equal exactly one case value; combined or unmatched bits fall
			// through to return false.
			switch (pieces[x][y].flags & obj.mask) {
			case 8:
				pieces[x][y].onActivate();
				return true;

			case 4:
				pieces[x][y].onActivate();
				return false;

			case 1:
				// Gate status is tested on the mover's current cell and needs the flag to be
				// exactly one gate value.
				if (getFlags(obj.gridX, obj.gridY) == 1024 || getFlags(obj.gridX, obj.gridY) == 256
						|| getFlags(obj.gridX, obj.gridY) == 2048 || getFlags(obj.gridX, obj.gridY) == 512) {
					onGate = true;
				}
				// Each push attempt against a resisting piece costs one point of resistance, so
				// the occupant moves only after cooldown reaches zero, unless the mover's
				// target cell is a gate.
				if (pieces[x][y].cooldown > 0 && !onGate) {
					pieces[x][y].delay = 3;
					pieces[x][y].cooldown--;
					if (!obj.turning && !obj.justTurned) {
						obj.resetStepIndex();
					}
					obj.turning = true;
					return false;
				}
				boolean moved = false;
				int newX = 0, newY = 0;
				switch (dir) // 1 right, 3 left, 0 up, 2 down
				{
				case 1: // right
					// The occupant is pushed one cell further in the mover's direction, so a mover
					// going from (3,4) to (4,4) pushes an occupant at (4,4) toward (5,4).
					newX = pieces[x][y].gridX + 1;
					newY = pieces[x][y].gridY;
					break;
				case 3: //left
					newX = pieces[x][y].gridX - 1;
					newY = pieces[x][y].gridY;
					break;
				case 0: // up
					newX = pieces[x][y].gridX;
					newY = pieces[x][y].gridY - 1;
					break;
				case 2: // down
					newX = pieces[x][y].gridX;
					newY = pieces[x][y].gridY + 1;
					break;
				}
				moved = pieces[x][y].tryMove(newX, newY);

				if (moved) {
					if (!obj.turning && !obj.justTurned) {
						obj.resetStepIndex();
					}
					obj.turning = true;
					world.hud.vibrate(300);
				}
				return moved;

			case 2:
				pieces[x][y].onAction();
				break;

			case 64:
				pieces[x][y].onIdle();
				break;
			}
			return false;
		}
		// Free entry ends any push-turn state that earlier blocked attempts set.
		obj.turning = false;
		return true;
	}

	public final void showCell(int x, int y) {
		// Coordinates are clamped rather than rejected, so showCell(-1, 12) marks (0, 11).
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (x > 10) {
			x = 10;
		}
		if (y > 11) {
			y = 11;
		}
		visible[x][y] = true;
		notifyPiece(x, y);
	}

	public final void notifyPiece(int x, int y) {
		if (pieces[x][y] != null) {
			pieces[x][y].redraw();
		}
	}

	public final boolean isVisible(int x, int y) {
		return visible[x][y];
	}

	public final int getCell(int x, int y) {
		return cells[x][y];
	}

	public final void updateArrows() {
		Random rnd = new Random();
		for (int i = 0; i < 11; i++)
			for (int j = 0; j < 12; j++) {
				// Each branch tests getFlags first, and getFlags returns 0 off the board. Because
				// of that short-circuit, the following direct cells read is never made outside the
				// array.
				switch (getCell(i, j)) {
				case 163:
					if ((getFlags(i + 1, j - 1) == 1 ||
							getFlags(i + 1, j + 1) == 1)
							&& cells[i + 1][j] != 165
							&& cells[i + 1][j] != 168) {
						cells[i][j] = 161;
					}
					break;

				case 167:
					if ((getFlags(i - 1, j - 1) ==
							1 || getFlags(i + 1, j - 1) == 1)
							&& cells[i][j - 1] != 162
							&& cells[i][j - 1] != 168
					) {
						cells[i][j] = 166;
					}
					break;

				case 169:
					if ((getFlags(i - 1, j - 1) ==
							1 || getFlags(i - 1, j + 1) == 1)
							&& cells[i - 1][j] != 159
							&& cells[i - 1][j] != 162) {
						cells[i][j] = 161;
					}
					break;

				case 170:
					if ((getFlags(i - 1, j + 1) ==
							1 || getFlags(i + 1, j + 1) == 1)
							&& cells[i][j + 1] != 159
							&& cells[i][j + 1] != 165) {
						cells[i][j] = 166;
					}
					break;

				case 171:
					chooseCellTile(i, j, rnd.nextInt(), rnd.nextInt());
					break;
				}
			}

	}

	public final void chooseCellTile(int x, int y, int var, int tile) {
		int sum = 0;
		int i = 0;
		int k = 0;
		int l = 0;
		// Builds a 4-bit sum from the diagonal neighbours: 1 for top-left, 2 for top-right, 4 for
		// bottom-right and 8 for bottom-left. A bit counts when that neighbour has flags exactly 1
		// or lies off the board.
		for (int m = 0; m < 4; m++) {
			// 4 diagonal neighbours
			switch (m) {
			case 0:
				i = x - 1;
				k = y - 1;
				l = 1;
				break;

			case 1:
				i = x + 1;
				k = y - 1;
				l = 2;
				break;

			case 2:
				i = x + 1;
				k = y + 1;
				l = 4;
				break;

			case 3:
				i = x - 1;
				k = y + 1;
				l = 8;
				break;
			}
			// Neighbours outside the board count as matching
			if (i >= 0 && i <= 10 && k >= 0 && k <= 11 && getFlags(i, k) != 1) {
				l = 0;
			}
			sum += l;
		}

		// For example, flagged top-left and top-right neighbours give sum 3, which selects 170.
		// Sums 0 and 15 choose a decoration only when var is a multiple of 4, and a negative tile
		// remainder ends at 156.
		switch (sum) {
		case 0: /* 0 */
		case 0x0f /* 15 */:
			if (var % 4 == 0)
			{
				if (tile % 5 == 0) {
					cells[x][y] = 198;
					return;
				}
				if (tile % 5 == 1) {
					cells[x][y] = 223;
					return;
				}
				if (tile % 5 == 2) {
					cells[x][y] = 265;
					return;
				}
				if (tile % 5 == 3) {
					cells[x][y] = 266;
					return;
				}
				cells[x][y] = 156;
			} else
			{
				cells[x][y] = 188;
			}
			break;

		case 3:
			cells[x][y] = 170;
			return;

		case 6:
			cells[x][y] = 169;
			return;

		case 7:
			cells[x][y] = 168;
			return;

		case 9:
			cells[x][y] = 163;
			return;

		case 11:
			cells[x][y] = 162;
			return;

		case 12:
			cells[x][y] = 167;
			return;

		case 0x0d: // 13
			cells[x][y] = 159;
			return;

		case 0x0e: // 14
			cells[x][y] = 165;
			return;

		default:
			cells[x][y] = 171;
			return;
		}
	}

	public final void decorateTiles(int tile) {
		int k = 0;
		int l = 0;
		int mask = 0; // Bit mask of neighbours with the same flags
		int bit = 0;
		Random rnd = new Random();
		for (int i = 0; i < 11; i++)
			for (int j = 0; j < 12; j++) {
				// Off-board neighbours read as flags 0, so edges count as matching only when tile
				// is 0.
				if (getFlags(i, j) == tile) {
					mask = 0;
					for (int dir = 0; dir < 4; dir++) {
						switch (dir) {
						case 0: /* up */
							k = i;
							l = j - 1;
							bit = 1;
							break;

						case 1: /* right */
							k = i + 1;
							l = j;
							bit = 2;
							break;

						case 2: /* down */
							k = i;
							l = j + 1;
							bit = 4;
							break;

						case 3: /* left */
							k = i - 1;
							l = j;
							bit = 8;
							break;
						}
						if (getFlags(k, l) == tile)
							mask += bit;
					}

					// Only tile values 2, 1 and 4 write a graphic; for example, tile 2 with
					// matching neighbours up and left gives mask 9 and cell 181.
					switch (tile) {
					case 2:
						cells[i][j] = (short )(172 + mask);
						break;

					case 1:
						if (mask == 0) {
							// Each test draws a fresh random number, so the four chances are
							// independent, and a negative draw skips all of them and reaches 156.
							if (rnd.nextInt() % 5 == 0)
							{
								cells[i][j] = 198;
								break;
							}
							if (rnd.nextInt() % 5 == 1)
							{
								cells[i][j] = 223;
								break;
							}
							if (rnd.nextInt() % 5 == 2)
							{
								cells[i][j] = 265;
								break;
							}
							if (rnd.nextInt() % 5 == 3)
							{
								cells[i][j] = 266;
								break;
							}
							cells[i][j] = 156;
							break;
						} else {
							cells[i][j] = (short )(156 + mask);
							break;
						}

					case 4:
						cells[i][j] = (short )(140 + mask);
						break;
					}
				}
			}

	}

	public final void scatterDecor() {
		Random rnd = new Random();
		for (int x = 0; x < 11; x++)
			for (int y = 0; y < 12; y++)
				if (getFlags(x, y) == 0 && rnd.nextInt() % 2 == 0) // Cell without flags
					cells[x][y] = (short )(189 + Math.abs(rnd.nextInt()) % 3);
	}

	public final void mutateCells() {
		Random rnd = new Random();
		for (int x = 0; x < 11; x++)
			for (int y = 0; y < 12; y++) {
				// The opposite of activateCells: about four in five 155 cells become 98.
				if (getCell(x, y) == 155 && rnd.nextInt() % 5 != 0) {
					cells[x][y] = 98;
				}
			}

	}

	public final int getFlags(int x, int y) {
		// Off-board coordinates return 0 instead of throwing, which the neighbour scans depend on.
		return x >= 0 && y >= 0 && x <= 10 && y <= 11 ? cellFlags[x][y] : 0;
	}

	public final Actor actorAt(int x, int y) {
		return pieces[x][y];
	}
}
