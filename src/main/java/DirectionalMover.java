/**
 * An actor that faces one of four directions (0 up, 1 right, 2 down, 3 left) and lunges along that
 * line once the player stands in it. The constructor picks the idle frame base from the direction
 * and spawns the actor, and applyFrame places a body sprite on the actor with an eye sprite one
 * tile behind it. Each update calls watchForPlayer, which checks the cells and actors between the
 * two and, if the line is clear, marks the player as eaten and sets committed. After that, while
 * the player's state is 5, update moves both sprites one tile per call toward the player and then
 * sets the player's state to 3.
 */
public final class DirectionalMover extends Actor {

	public Animation animator;
	public boolean committed;
	public TileItem bodySprite, eyeSprite;

	public DirectionalMover(int column, int row, int orientation) {
		// populate properties
		animator = new Animation();
		direction = orientation;
		committed = false;
		bodySprite = new TileItem();
		eyeSprite = new TileItem();
		// initial animation state
		int startIndex = 0;
		// Idle frame bases are four apart per direction, from 108 to 120; any other direction
		// keeps 0.
		switch (direction) {
		case 0: 	startIndex = 108;	break;
		case 1:		startIndex = 112;	break;
		case 2:		startIndex = 116;	break;
		case 3:		startIndex = 120;	break;
		default:	break;
		}
		// place the actor
		spawn(column, row, startIndex);
	}

	public final void loadFlags() {
		flags = 16;
		mask = 0;
		blockMask = 0;
	}

	/**
	 * Reads the actor's current position, so the sprites are placed wherever the actor is when
	 * this runs.
	 */
	public final void applyFrame() {
		switch (direction) {
		case 0: // facing up
			animator.init(108, 3, 3);
			bodySprite.frame = 255;
			eyeSprite.frame = 267;
			// The eye sits one tile opposite the facing direction; when facing up it is one
			// tileSize below the body.
			eyeSprite.top = position.top + GameCanvas.tileSize;
			eyeSprite.left = position.left;
			break;
		case 1: // facing right
			animator.init(112, 3, 3);
			bodySprite.frame = 256;
			eyeSprite.frame = 268;
			eyeSprite.top = position.top;
			eyeSprite.left = position.left - GameCanvas.tileSize;
			break;
		case 2: // facing down
			animator.init(116, 3, 3);
			bodySprite.frame = 257;
			eyeSprite.frame = 269;
			eyeSprite.top = position.top - GameCanvas.tileSize;
			eyeSprite.left = position.left;
			break;
		case 3: // facing left
			animator.init(120, 3, 3);
			bodySprite.frame = 258;
			eyeSprite.frame = 270;
			eyeSprite.top = position.top;
			eyeSprite.left = position.left + GameCanvas.tileSize;
			break;
		default: break;
		}
		bodySprite.left = position.left;
		bodySprite.top = position.top;
	}

	// Commits to the move when the player stands in line with a clear path between them
	public final void watchForPlayer() {
		Actor blocker = null;
		switch (direction) {
		case 0: { // facing up
			// The player counts only on the facing side and in the same column; only cells
			// strictly between the two are scanned, so an adjacent player commits with no checks.
			if (world.player.gridY < gridY) {
				if (world.player.gridX == gridX) {
					for (int y = gridY - 1; y > world.player.gridY; y--) {
						// A cell between them whose flags share any bit with 57 blocks the line
						// and ends the check without committing.
						if ((world.grid.getFlags(gridX, y) & 57) != 0) {
							return;
						}
					}
					for (int y = gridY - 1; y > world.player.gridY; y--) {
						blocker = world.grid.actorAt(gridX, y);
						if (blocker != null) {
							// Only actors of type 11 or 12 may stand between, and only if they are
							// in state 1 and have changed column since their previous cell, so
							// they are crossing the line sideways; any other actor blocks.
							if (blocker.type != 11 && blocker.type != 12) {
								return;
							}
							if (blocker.state != 1 || blocker.prevGridX == blocker.gridX) {
								return;
							}
						}
					}
					// The committed frame is the direction's base plus three, here 111.
					world.player.eaten = true;
					world.player.deathPending = true;
					position.frame = 111;
					committed = true;
				}
			}
			break;
		}
		case 1: { // facing right
			if (gridX < world.player.gridX) {
				if (world.player.gridY == gridY) {
					for (int x = gridX + 1; x < world.player.gridX; x++) {
						if ((world.grid.getFlags(x, gridY) & 57) != 0) {
							return;
						}
					}
					for (int x = gridX + 1; x < world.player.gridX; x++) {
						blocker = world.grid.actorAt(x, gridY);
						if (blocker != null) {
							if (blocker.type != 11 && blocker.type != 12) {
								return;
							}
							// On a horizontal line the crossing actor must have changed row
							// instead of column.
							if (blocker.state != 1 || blocker.prevGridY == blocker.gridY) {
								return;
							}
						}
					}
					world.player.eaten = true;
					world.player.deathPending = true;
					position.frame = 115;
					committed = true;
				}
			}
			break;
		}
		case 2: { // facing down
			if (gridY < world.player.gridY) {
				if (world.player.gridX == gridX) {
					for (int y = gridY + 1; y < world.player.gridY; y++) {
						if ((world.grid.getFlags(gridX, y) & 57) != 0) {
							return;
						}
					}
					for (int y = gridY + 1; y < world.player.gridY; y++) {
						blocker = world.grid.actorAt(gridX, y);
						if (blocker != null) {
							if (blocker.type != 11 && blocker.type != 12) {
								return;
							}
							if (blocker.state != 1 || blocker.prevGridX == blocker.gridX) {
								return;
							}
						}
					}
					world.player.eaten = true;
					world.player.deathPending = true;
					position.frame = 119;
					committed = true;
				}
			}
			break;
		}
		case 3: { // facing left
			if (world.player.gridX < gridX) {
				if (world.player.gridY == gridY) {
					for (int x = gridX - 1; x > world.player.gridX; x--) {
						if ((world.grid.getFlags(x, gridY) & 57) != 0) {
							return;
						}
					}
					for (int x = gridX - 1; x > world.player.gridX; x--) {
						blocker = world.grid.actorAt(x, gridY);
						if (blocker != null) {
							if (blocker.type != 11 && blocker.type != 12) {
								return;
							}
							if (blocker.state != 1 || blocker.prevGridY == blocker.gridY) {
								return;
							}
						}
					}
					world.player.eaten = true;
					world.player.deathPending = true;
					position.frame = 123;
					committed = true;
				}
			}
			break;
		}
		default: break;
		}
	}

	public final void update() {
		// watchForPlayer still runs after the commit, so the world flags and frame can be set
		// again on each update.
		watchForPlayer();

		// Once committed, the idle animation stops on the frame that watchForPlayer set.
		if (!committed) {
			stepAnimation(animator);
		}

		// The lunge advances only while the player is in state 5 and the world is not frozen.
		if (committed && world.player.state == 5) {
			if (!world.frozen) {
				redraw();
				boolean approaching = true;

				switch (direction) {
				case 0: { // facing up
					// Moves one tile per update until the body is within one tile below the
					// player. For example, with the body at 5 tiles and the player at 2, it moves
					// 5 to 4 to 3 and then stops.
					if (bodySprite.top > world.player.position.top + GameCanvas.tileSize) {
						bodySprite.top -= GameCanvas.tileSize;
						eyeSprite.top -= GameCanvas.tileSize;
					} else {
						approaching = false;
					}
					int x = gridX;
					int y = gridY;
					// Every update reveals each cell from the actor's own cell up to row 0.
					while (y >= 0) {
						world.grid.showCell(x, y--);
					}
					break;
				}
				case 1: { // facing right
					// This direction stops only when the body reaches the player's left edge, not
					// one tile short.
					if (bodySprite.left < world.player.position.left) {
						bodySprite.left += GameCanvas.tileSize;
						eyeSprite.left += GameCanvas.tileSize;
					} else {
						approaching = false;
					}
					int x = gridX;
					int y = gridY;
					// Columns are revealed up to 10 here, and rows up to 11 in the down case.
					while (x < 11) {
						world.grid.showCell(x++, y);
					}
					break;
				}
				case 2: { // facing down
					if (bodySprite.top < world.player.position.top - GameCanvas.tileSize) {
						bodySprite.top += GameCanvas.tileSize;
						eyeSprite.top += GameCanvas.tileSize;
					} else {
						approaching = false;
					}
					int x = gridX;
					int y = gridY;
					while (y < 12) {
						world.grid.showCell(x, y++);
					}
					break;
				}
				case 3: { // facing left
					if (bodySprite.left > world.player.position.left + GameCanvas.tileSize) {
						bodySprite.left -= GameCanvas.tileSize;
						eyeSprite.left -= GameCanvas.tileSize;
					} else {
						approaching = false;
					}
					int x = gridX;
					int y = gridY;
					while (x >= 0) {
						world.grid.showCell(x--, y);
					}
					break;
				}
				default: break;
				}

				// While still moving, both sprites are added to layer 2 on each update. On arrival
				// the player is put in state 3, which also ends the lunge because it needs state
				// 5.
				if (approaching) {
					world.addLayer(bodySprite, 2);
					world.addLayer(eyeSprite, 2);
				} else {
					world.player.state = 3;
				}
			}
		}
	}

}
