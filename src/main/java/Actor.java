/**
 * Models one piece on an 11-by-12 board whose behaviour is chosen by an integer type code. It
 * shares one static Board, through which it reads cell flags, places and moves itself, adds tiles
 * and layers, and sends neighbour notifications. Each constructor sets the type and calls spawn,
 * which loads the flag masks, places the piece with moveTo, picks its animation and derives its
 * speeds. update runs a per-type state machine in which tryMove starts a timed glide (state 1 or
 * 4) that later updates advance in hundredth-pixel steps until the piece is idle again. Blasts
 * travel through spreadExplosion and pushDirection, which can relay a beam from piece to piece,
 * while onAction, onActivate and onExit react to outside events.
 */
public class Actor
{
	/**
	 * Shared by every actor; all constructors except the no-argument one reach it through spawn,
	 * so it must be set before they run.
	 */
	public static Board world;
	public TileItem position = new TileItem();
	
	public Animation animation = new Animation();
	/**
	 * prevGrid holds the cell a move started from; update compares it with gridX and gridY to pick
	 * the glide axis, and moveTo sets both equal, so a placement produces no glide.
	 */
	public int prevGridX, gridX;
	public int prevGridY, gridY;
	/**
	 * state is 0 for idle, 1 for a glide at speed, 4 for a glide at fastSpeed, and 2 for a
	 * per-type finishing stage; phase is a per-type sub-stage.
	 */
	public int state, phase;
	/**
	 * timer counts the updates left in a glide, but DOTS use it as a cycle counter and SWITCH as a
	 * once-per-update toggle guard; counter is the DOTS cycle length, the ARROW orientation 0..3,
	 * or the growth step of a JEP field.
	 */
	public int timer, counter, cooldown, delay;
	/**
	 * Held in hundredths of a pixel; setPixelPosition divides by 100 to get the drawn left and
	 * top, so 1600 is 16 pixels.
	 */
	public int pixelX, pixelY;
	public int speed, fastSpeed;
	public int direction;
	/**
	 * Update counter for stepAnimation: the frame shown is animation.start plus stepIndex divided
	 * by animation.step.
	 */
	public int stepIndex;
	/**
	 * justTurned is set when a walking glide ends while turning is set, and cleared when a later
	 * glide ends without it.
	 */
	public boolean turning, justTurned;
	/**
	 * A live actor with flags 0x01, 0x10 or 0x08 stops a beam, 0x10 also relays it through
	 * pushDirection, and 0x01 lets cell direction bits carry it; mask 0x02 skips fast moves and
	 * notification, 0x04 skips notification and, like 0x40, allows cell-driven moves; blockMask
	 * lists the cell bits that stop this actor's own beam.
	 */
	public char flags, mask, blockMask;
	/**
	 * Set once redraw has shown the old and new cells; while it is true, redraw does nothing for
	 * types other than STARBURST.
	 */
	public boolean drawn;
	public boolean dead;
	public Actor linkedNext = null, linkedPrev = null;
	/**
	 * -1 means no type, so every per-type switch falls to its default or to no case.
	 */
	public int type = -1;
	
	/**
	 * Builds an unplaced actor without touching world or calling spawn, so grid position and
	 * speeds stay zero.
	 */
	public Actor()
	{
		type = -1;
		dead = false;
	}
	
	/**
	 * Chooses only a first frame here; spawn calls applyFrame, which replaces the animation for
	 * the types it handles.
	 */
	public Actor(int x, int y, int type, int dir)
	{
		int frame = 0;
		this.type = type;

		switch (this.type)
		{
		case 0: // GHOST
			frame = 192;
			break;
		case 1: // JEP
			frame = 87;
			break;
		case 3: // BOMB
			frame = 65;
			break;
		case 4: // COP
			frame = 97;
			break;
		case 5: // SWITCH
			Actor.world.switchOn = false;
			frame = 95;
			break;
		case 6: // ARROW
			switch (dir)
			{
			case 0:
				frame = 82;
				break;
			case 1:
				frame = 83;
				break;
			case 2:
				frame = 84;
				break;
			case 3:
				frame = 85;
				break;
			}
			break;
		case 7: // BOMBMAN
			frame = 99;
			break;
		case 8: // DYNAMITE
			switch (dir)
			{
			case 0: // UP
				frame = 74;
				break;
			case 1: // RIGHT
				frame = 76;
				break;
			case 2: // DOWN
				frame = 78;
				break;
			case 3: // LEFT
				frame = 80;
				break;
			}
			break;
		case 9: // LUNCHBOX
			frame = 50;
			break;
		case 10: // CELLPHONE
			switch (this.direction)
			{
			case 0: // UP
				frame = 62;
				break;
			case 1: // RIGHT
				frame = 65;
				break;
			case 2: // DOWN
				frame = 68;
				break;
			case 3: // LEFT
				frame = 71;
				break;
			}
			break;
		}
		
		// direction must be set before spawn, because loadFlags chooses DYNAMITE's blockMask from
		// it and applyFrame chooses the DYNAMITE and CELLPHONE frames from it.
		if (this.type == 8 ||this.type == 9 || this.type == 10)
			this.direction = dir;
		
		spawn(x, y, frame);
		
		// spawn has just reset stepIndex, so this offset survives. ARROW keeps its orientation in
		// counter; other types except DYNAMITE start dir frames in, e.g. step 3 and dir 2 give
		// stepIndex 6, so the first stepAnimation shows start + 2.
		if (this.type == 6)
			counter = dir;
		else if (this.type != 8)
			stepIndex = dir * animation.step;
		
		// Doubled only after spawn, because spawn recomputes speed; with halfTileSize 8 this gives
		// 800, so a 16-pixel tile takes 1600 / 800 = 2 updates.
		if (this.type == 9 || this.type == 10)
			speed *= 2;
	}
	
	/**
	 * Builds a DOTS actor: dir modulo 3 picks one of three frame sets and is kept in phase, and
	 * attrib lengthens the idle cycle; any other type spawns with frame 0.
	 */
	public Actor(int x, int y, int type, int attrib, int dir)
	{
		int frame = 0;
		this.type = type;

		switch (this.type)
		{
		case 2: // DOTS
			switch ((dir % 3))
			{
				case 0:
					frame = 0x5B;
					break;
				case 1:
					frame = 0xF4;		
					break;
				case 2:
					frame = 0xF8;
					break;
			}
		}
		
		spawn(x, y, frame);

		if (this.type == 2)
		{
			// counter sets the idle cycle length used in update, so attrib 0 gives 25; every dot
			// raises dotsNeeded, which COP compares with dotsEaten.
			counter = 25 + attrib;
			phase = dir % 3;
			Actor.world.dotsNeeded++;
		}
	}
	
	/**
	 * Takes the animation from the caller; it lasts through spawn only for types that applyFrame
	 * leaves alone, such as 5, 6 or 14.
	 */
	public Actor(int x, int y, int type, int frame, int numFrames, int cycleLength, int dir)
	{
		this.type = type;
		this.animation.init(frame, numFrames, cycleLength);
		spawn(x, y, frame);
		stepIndex = dir * animation.step;
	}
	
	/**
	 * Resets the per-life state, loads flags and places the actor. If moveTo fails because the
	 * cell is out of range or the grid refuses it, the actor is already marked dead and this
	 * returns false before the frame or the speeds are set.
	 */
	public boolean spawn(int targetX, int targetY, int frame)
	{
		state = 0;
		phase = 0;
		timer = 0;
		counter = 0;
		cooldown = 2;
		delay = 0;
		dead = false;
		turning = justTurned = false;
		loadFlags();

		if (!moveTo(targetX, targetY))
			return false;
		
		// The frame is set before applyFrame because DOTS start their animation at position.frame.
		position.frame = frame;
		position.mode = 1;
		applyFrame();
		resetStepIndex();
		
		/* Calculate base speeds */
		speed = (world.hud.halfTileSize * 50);
		fastSpeed = (world.hud.halfTileSize * 25);
		
		return true;
	}
	
	/**
	 * BOMB grants the player power mode and pokes the grid; LUNCHBOX and CELLPHONE release the
	 * world's busy flag, and CELLPHONE also unfreezes the player.
	 */
	public final void onExit()
	{
		switch (type)
		{
		case 3: // BOMB
			if (world != null)
			{
				world.player.powerMode = true;
				world.player.updateFrame();
			}
			// notifyNeighbors takes no cell, so it runs once for each non-empty orthogonal
			// neighbour, up to four times; the bounds keep the indices inside the 11-by-12 tile
			// array.
			if (gridX > 0 && world.grid.tiles[gridX - 1][gridY] != 0)
				world.grid.notifyNeighbors();
			if (gridX < 10 && world.grid.tiles[gridX + 1][gridY] != 0)
				world.grid.notifyNeighbors();
			if (gridY > 0 && world.grid.tiles[gridX][gridY - 1] != 0)
				world.grid.notifyNeighbors();
			if (gridY < 11 && world.grid.tiles[gridX][gridY + 1] != 0)
				world.grid.notifyNeighbors();
			break;
		case 9: // LUNCHBOX
		case 10: // CELLPHONE
			world.busy = false;
			if (type == 10) // CELLPHONE
				if (world.player != null)
					world.player.frozen = false;
		}
	}
	
	/**
	 * init gets a first frame, a frame count and how many updates each frame is held, matching how
	 * stepAnimation reads start, length and step; e.g. GHOST cycles 192..195 at eight updates
	 * each. Types without a case keep their current animation.
	 */
	public void applyFrame()
	{
		switch (type)
		{
			case 0: // GHOST
				animation.init(192, 4, 8);
				break;
			case 1: // JEP
				animation.init(88, 3, 1);
				break;
			case 2: // DOTS
				animation.init(position.frame, 4, 1);
				break;
			case 3: // BOMB
				animation.init(65, 3, 3);
				break;
			case 4: // COP
				animation.init(221, 2, 3);
				break;
			case 7: // BOMBMAN
				animation.init(99, 4, 4);
				break;
			case 8: // DYNAMITE
				switch (this.direction)
				{
				case 0: // UP
					animation.init(74, 2, 1);
					break;
				case 1: // RIGHT
					animation.init(76, 2, 1);
					break;
				case 2: // DOWN
					animation.init(78, 2, 1);
					break;
				case 3: // LEFT
					animation.init(80, 2, 1);
					break;
				}
				break;
			case 9: // LUNCHBOX
				animation.init(50, 4, 1);
				break;
			case 10: // CELLPHONE
				switch (this.direction)
				{
				case 0: // UP
					animation.init(62, 3, 3);
					break;
				case 1: // RIGHT
					animation.init(65, 3, 3);
					break;
				case 2: // DOWN
					animation.init(68, 3, 3);
					break;
				case 3: // LEFT
					animation.init(71, 3, 3);
					break;
				}
				break;
		}
	}
	
	public void loadFlags()
	{
		switch (type)
		{
			case 0: // GHOST
				flags = 0x01;
				mask = 0x00;
				this.blockMask = 0x1D;
				break;
			case 1: // JEP
				flags = 0x13;
				mask = 0x00;
				this.blockMask = 0x1D;
				break;
			case 2: // DOTS
				flags = 0x08;
				mask = 0x00;
				this.blockMask = 0x00;
				break;
			case 3: // BOMB
				flags = 0x08;
				mask = 0x08;
				this.blockMask = 0x00;
				break;
			case 4: // COP
				flags = 0x04;
				mask = 0x00;
				this.blockMask = 0x00;
				break;
			case 5: // SWITCH
				flags = 0x02;
				mask = 0x00;
				this.blockMask = 0x00;
				break;
			case 6: // ARROW
				flags = 0x33;
				mask = 0x00;
				this.blockMask = 0x1D;
				break;
			// No mask is set here, so BOMBMAN keeps its previous mask, which is zero on a new
			// actor.
			case 7: // BOMBMAN
				flags = 0x10;
				this.blockMask = 0x00;
				break;
			case 8: // DYNAMITE
				flags = 0x12;
				mask = 0x00;
				// A vertical beam is stopped by cell bits 0x09 and a horizontal one by 0x11;
				// pushDirection uses the same rule for relayed beams.
				switch (direction)
				{
				case 0: // UP
				case 2: // DOWN
					this.blockMask = 0x09;
					break;
				default:
					this.blockMask = 0x11;
					break;
				}
				break;
			case 9: // LUNCHBOX
				flags = 0x00;
				mask = 0x02;
				this.blockMask = 0x19;
				break;
			case 10: // CELLPHONE
				flags = 0x00;
				mask = 0x0A;
				this.blockMask = 0x19;
				break;
			default:
				flags = 0x00;
				mask = 0x00;
				this.blockMask = 0x00;
				break;
		}
	}
	
	public void redraw()
	{
		if (this.type == 14) // STARBURST
		{
			drawn = false;
			world.grid.showCell(gridX, gridY);
		}
		else
		{
			if (!drawn)
			{
				drawn = true;
				world.grid.showCell(prevGridX, prevGridY);
				world.grid.showCell(gridX, gridY);
			}
		}
	}
	
	/**
	 * Places the actor directly with no glide. Other types must fit the 11-by-12 grid and be
	 * accepted by grid.place, or they are marked dead. STARBURST accepts a 21-by-23 range, keeps
	 * its previous cell and skips the grid.
	 */
	public boolean moveTo(int targetX, int targetY)
	{
		if (this.type == 14) // STARBURST
		{
			prevGridX = gridX;
			prevGridY = gridY;
			gridX = targetX;
			gridY = targetY;
			
			if (gridX > 20 || gridY > 22)
			{
				dead = true;
				return false;
			}
			
			setPixelPosition(
					(GameCanvas.tileSize * gridX) + 
						world.hud.offsetX,
					(GameCanvas.tileSize * gridY) + 
						world.hud.offsetY);
			
			position.frame = animation.start;
			redraw();
			
			return true;
		}
		
		gridX = targetX;
		gridY = targetY;
		prevGridX = gridX;
		prevGridY = gridY;
		
		if (gridX > 10 || gridY > 11)
		{
			dead = true;
			return false;
		}
		
		if (!world.grid.place(targetX, targetY, this))
		{
			dead = true;
			return false;
		}
		
		// Stored times 100: tileSize 16, gridX 3 and offsetX 8 give 5600, which is drawn at left
		// 56.
		pixelX = (GameCanvas.tileSize * gridX + 
				world.hud.offsetX) * 100;
		pixelY = (GameCanvas.tileSize * gridY + 
				world.hud.offsetY) * 100;
		setPixelPosition(pixelX, pixelY);
		redraw();
		
		return true;
	}
	
	/**
	 * Starts a one-tile glide only from idle; the target must be on the grid and accepted by
	 * grid.movePiece, otherwise nothing changes and false is returned.
	 */
	public boolean tryMove(int targetX, int targetY)
	{
		if (state != 0)
			return false;
		
		// prev is saved first, so a rejected move leaves prev equal to the current cell.
		prevGridX = gridX;
		prevGridY = gridY;
		
		/* Square must lie within bounds of 11x12 grid */
		if (targetX > 10 || targetY > 11 || targetX < 0 || targetY < 0)
			return false;
		
		/* The grid must allow the move */
		if (!world.grid.movePiece(gridX, gridY, targetX, targetY))
			return false;
		
		gridX = targetX;
		gridY = targetY;

		cooldown = 2;
		
		// Leaving a cell whose flags equal exactly one direction bit starts a fast move in state 4
		// and keeps the facing. Any extra bit fails this test, unlike the masked test in update,
		// and mask bit 0x02 opts out.
		if (!((mask & 0x02) != 0) && 
				(
					world.grid.getFlags(prevGridX, prevGridY) == 0x0400 ||
					world.grid.getFlags(prevGridX, prevGridY) == 0x0100 ||
					world.grid.getFlags(prevGridX, prevGridY) == 0x0800 ||
					world.grid.getFlags(prevGridX, prevGridY) == 0x0200
				))
		{
			state = 4;
			// Number of updates in the glide: tileSize 16 and fastSpeed 200 give 1600 / 200 = 8.
			timer = GameCanvas.tileSize * 100 / fastSpeed;
		}
		else
		{
			state = 1;
			timer = GameCanvas.tileSize * 100 / speed;
			// Face the direction of travel
			if (prevGridX < targetX)
				direction = 1;
			else if (prevGridX > targetX)
				direction = 3;
			// Facing follows the change of cell: right gives 1, left 3, down 2 and up 0.
			if (prevGridY < targetY)
				direction = 2;
			else if (prevGridY > targetY)
				direction = 0;
		}
		
		// Unless mask bit 0x02 or 0x04 is set, the grid is notified once for an occupied
		// destination and once for each occupied neighbour of the vacated cell.
		if ((!((mask & 0x02) != 0 || (mask & 0x04) != 0)))
		{
			if (world.grid.tiles[gridX][gridY] != 0)
				world.grid.notifyNeighbors();
			if (prevGridX > 0 && world.grid.tiles[prevGridX - 1][prevGridY] != 0)
				world.grid.notifyNeighbors();
			if (prevGridX < 10 && world.grid.tiles[prevGridX + 1][prevGridY] != 0)
				world.grid.notifyNeighbors();
			if (prevGridY > 0 && world.grid.tiles[prevGridX][prevGridY - 1] != 0)
				world.grid.notifyNeighbors();
			if (prevGridY < 11 && world.grid.tiles[prevGridX][prevGridY + 1] != 0)
				world.grid.notifyNeighbors();
		}
		
		redraw();
		
		return true;
	}
	
	public final void setPixelPosition(int x, int y)
	{
		pixelX = x;
		pixelY = y;
		
		position.left = pixelX / 100;
		position.top = pixelY / 100;
	}
	
	/**
	 * DYNAMITE, COP, DOTS and SWITCH use their own branches and return. Every other type runs the
	 * glide, idle and per-type stages in that order, so a glide that ends in this call lets the
	 * idle stage start the next move at once.
	 */
	public void update()
	{
		if (type == 8) // DYNAMITE
		{
			// Lights while the switch is on and burns out once it is off; state 2 is cleared in
			// the same call, so the base frame and a second notification arrive in the update that
			// sees the switch off.
			if (state == 0 && Actor.world.switchOn) /* Idle and the switch is on */
			{
				state = 1;
				this.position.frame = this.animation.start + 1;
				this.redraw();
	
				Actor.world.grid.notifyNeighbors();
			}
			if (state == 1 && !Actor.world.switchOn) /* Lit and the switch is off */
				state = 2;
			if (state == 2) /* Burnt out */
			{
				state = 0;
				this.position.frame = this.animation.start;
				
				Actor.world.grid.notifyNeighbors();
			}
			return;
		}
		else if (type == 4) // COP
		{
			// Activates once dotsEaten reaches dotsNeeded, and phase then stays 1.
			if (Actor.world.dotsNeeded == Actor.world.dotsEaten && phase == 0)
				phase = 1;
	
			if (phase == 1 && !Actor.world.frozen && !Actor.world.player.dead)
			{
				TileItem livewire = new TileItem();

				stepAnimation(animation);
	
				Actor.world.grid.showCell(gridX, gridY - 1);
	
				// The overlay one tile up follows the cop's offset into its own animation, so it
				// stays in step: cop frame 222 (start 221) gives 200. A new TileItem is added on
				// layer 3 each update.
				livewire.frame = 199 + (position.frame - animation.start);
				livewire.left = position.left;
				livewire.top = position.top - GameCanvas.tileSize;
	
				Actor.world.addLayer(livewire, 3);
	
				redraw();
			}
			return;
		}
		else if (type == 2) // DOTS
		{
			if (state == 1 && !Actor.world.player.dead)
			{
				redraw();
				
				if (stepAnimation(animation))
				{
					int x1, y1;
	
					// Then scans x outer and y inner, so the cell kept is the flagged one with the
					// largest x and then the largest y; with no such cell the dot stays put. left
					// and top are written in whole pixels, and pixelX and pixelY are left
					// unchanged.
					state = 2;
					
					// Move onto the last grid cell marked 0x20
					for (x1 = 0; x1 < 11; x1++)
						for (y1 = 0; y1 < 12; y1++)
							if (Actor.world.grid.getFlags(x1, y1) == 0x20)
							{
								prevGridX = gridX;
								prevGridY = gridY;
								gridX = x1;
								gridY = y1;
								position.left = (x1 * GameCanvas.tileSize) + 
									Actor.world.hud.offsetX;
								position.top = (y1 * GameCanvas.tileSize) + 
									Actor.world.hud.offsetY;
							}
				}
				return;
			}
			else if (state == 2)
			{
				redraw();

				if (stepAnimation(animation))
				{
					dead = true;
					return;
				}
			}
			// Idle cycle, also reached from state 2 until its animation completes: timer runs
			// 0..counter+1 and then resets, and the last five values animate. With counter 25,
			// frames step at timer 22 to 26 and a cycle lasts 27 updates.
			if (timer > counter - 4)
				stepAnimation(animation);
			
			if (timer > counter)
			{
				timer = 0;
				// Restarting stepIndex makes each burst begin at the first frame, since stepIndex
				// advances only inside stepAnimation.
				resetStepIndex();
			}
			else
				timer++;
			return;
		}
		else if (type == 5) // SWITCH
		{
			// Clearing timer every update lets onAction toggle again, and onAction raises timer,
			// so the switch toggles at most once between updates.
			timer = 0;
			return;
		}
		
		// A rotated ARROW holds state 2 until its next update, and onAction ignores rotations
		// meanwhile.
		if (state == 2 && type == 6) // ARROW
			state = 0;

		if (state == 1)
		{
			if (prevGridX < gridX)
			{
				setPixelPosition(pixelX + speed, pixelY);
				direction = 1;
			}
			else if (prevGridX > gridX)
			{
				setPixelPosition(pixelX - speed, pixelY);
				direction = 3;
			}
			
			if (prevGridY < gridY)
			{
				setPixelPosition(pixelX, pixelY + speed);
				direction = 2;
			}
			else if (prevGridY > gridY)
			{
				setPixelPosition(pixelX, pixelY - speed);
				direction = 0;
			}
			
			redraw();
			
			timer--;
			// The actor becomes idle in this same call, so the state-0 block below can start a
			// follow-on move with no pause; onTick is the hook for overriding types.
			if (timer == 0)
			{
				state = 0;
				onTick();
				
				if (turning)
				{
					turning = false;
					justTurned = true;
				}
				else
					justTurned = false;
			}
		}
		
		// State 4 glides at fastSpeed; a JEP in phase 2 is held in place with its timer frozen.
		if (state == 4 && (type != 1 || (type == 1 && phase != 2)))
		{
			if (prevGridX < gridX)
				setPixelPosition(pixelX + fastSpeed, pixelY);
			else if (prevGridX > gridX)
				setPixelPosition((pixelX - fastSpeed), pixelY);
			
			if (prevGridY < gridY)
				setPixelPosition(pixelX, pixelY + fastSpeed);
			else if (prevGridY > gridY)
				setPixelPosition(pixelX, pixelY - fastSpeed);
			
			redraw();

			timer--;
			if (timer == 0)
			{
				state = 0;
				onTick();
			}
		}
		
		if (state == 0)
		{
			if (delay > 0)
				delay--;
			else
				cooldown = 2;

			// Cell direction bits are tried in the order up 0x0100, right 0x0200, down 0x0400,
			// left 0x0800, and the first move that succeeds ends this update.
			if ((flags & 0x01) != 0 || (mask & 0x04) != 0 || (mask & 0x40) != 0)
			{
				if (((world.grid.getFlags(gridX, gridY) & 0x0100) != 0) && 
						tryMove(gridX, gridY - 1))
					return;
				if (((world.grid.getFlags(gridX, gridY) & 0x0200) != 0) && 
						tryMove(gridX + 1, gridY))
					return;
				if (((world.grid.getFlags(gridX, gridY) & 0x0400) != 0) && 
						tryMove(gridX, gridY + 1))
					return;
				if (((world.grid.getFlags(gridX, gridY) & 0x0800) != 0) && 
						tryMove(gridX - 1, gridY))
					return;
			}
			
			switch (type)
			{
			case 0: // GHOST
			case 3: // BOMB
			case 7: // BOMBMAN
			case 14: // STARBURST
				stepAnimation(animation);
				break;
			}
		}
		else if (state == 2)
		{
			switch (type)
			{
			// pushDirection puts BOMBMAN in state 2; when that animation completes the grid is
			// notified and the actor dies.
			case 7: // BOMBMAN
				if (stepAnimation(animation))
				{
					Actor.world.grid.notifyNeighbors();
					dead = true;
				}
				break;
			}
		}
		
		// Both masks include 0x02, so their moves never enter state 4 or notify neighbours, and
		// with neither flag 0x01 nor mask 0x04 or 0x40 they ignore cell direction bits.
		if (type == 9 || type == 10) // LUNCHBOX or CELLPHONE
		{
			if (state != 2)
				stepAnimation(animation);
			if (state == 0)
			{
				// While idle they keep moving in their direction; a blocked move restarts the
				// animation and enters state 2, with LUNCHBOX switching to the animation at 54 and
				// CELLPHONE reversing.
				switch (direction)
				{
				case 0: // UP
					if (!tryMove(gridX, gridY - 1))
					{
						stepIndex = 0;
						state = 2;
						
						if (type == 9)
							animation.init(54, 4, 1);
						else
							direction = 2;
					}
					break;
				case 1: // RIGHT
					if (!tryMove(gridX + 1, gridY))
					{
						stepIndex = 0;
						state = 2;

						if (type == 9)
							animation.init(54, 4, 1);
						else
							direction = 3;
					}
					break;
				case 2: // DOWN
					if (!tryMove(gridX, gridY + 1))
					{
						stepIndex = 0;
						state = 2;

						if (type == 9)
							animation.init(54, 4, 1);
						else
							direction = 0;
					}
					break;
				case 3: // LEFT
					if (!tryMove(gridX - 1, gridY))
					{
						stepIndex = 0;
						state = 2;

						if (type == 9)
							animation.init(54, 4, 1);
						else
							direction = 1;
					}
					break;
				}
			}
			if (state == 2)
			{
				if (type == 9)
				{
					if (stepAnimation(animation))
						dead = true;
				}
				else
				{
					// CELLPHONE bounces once: the first block reverses it and resumes with phase
					// 1, and the second kills it. The reversed phone tries its new direction on
					// the next update.
					if (phase == 0)
					{
						phase = 1;

						state = 0;

						switch (direction)
						{
						case 0: // UP
							animation.init(62, 3, 3);
							break;
						case 1: // RIGHT
							animation.init(65, 3, 3);
							break;
						case 2: // DOWN
							animation.init(68, 3, 3);
							break;
						case 3: // LEFT
							animation.init(71, 3, 3);
							break;
						}
					}
					else
						dead = true;
				}
			}
		}
		
		if (phase == 1)
		{
			switch (type)
			{
			case 1: // JEP
				// A JEP triggered by onAction or a beam plays its animation once, kills the player
				// and moves to phase 2.
				if (stepAnimation(animation))
				{
					Actor.world.player.dead = true;
					phase = 2;
				}
				break;
			}
		}
		else if (phase == 2)
		{
			switch (type)
			{
			case 1: // JEP
				// Draws up to three nested fields centred on the cell, growing each update;
				// counter 10 gives lengths 140, 96 and 20. The same sprite is recoloured and
				// passed again for each ring.
				ColorSprite field = new ColorSprite();
				
				field.setBaseColor(0x00, 0xFF, 0x00);
				field.setShadeColor(0x00, 0xDC, 0x00);
	
				field.left = (gridX * GameCanvas.tileSize) + 
						world.hud.halfTileSize + 
						world.hud.offsetX;
				field.top = (gridY * GameCanvas.tileSize) + 
						world.hud.halfTileSize + 
						world.hud.offsetY;
				field.length = counter * 14;
	
				world.addLayer(field, 3);
	
				if (counter >= 5)
				{
					field.setBaseColor(0x00, 0xAF, 0x00);
					field.setShadeColor(0x00, 0xA0, 0x00);
					
					field.length = (counter - 4) * 16;
	
					world.addLayer(field, 3);
				}
	
				if (counter >= 10)
				{
					field.setBaseColor(0x00, 0x91, 0x00);
					field.setShadeColor(0x00, 0x64, 0x00);
	
					field.length = (counter - 9) * 20;
					
					world.addLayer(field, 3);
				}
				
				counter++;
				
				break;
			}
		}
	}
	
	/**
	 * Hook called when a glide ends; this version does nothing.
	 */
	public void onTick()
	{
		return;
	}
	
	/**
	 * Only a lit DYNAMITE fires. It marks its own cell with tile 0x08, then walks outward until
	 * the edge, a cell sharing a bit with blockMask, or a live actor with flag 0x01, 0x10 or 0x08.
	 * Passed cells get tile 0x02 on vertical beams and 0x01 on horizontal ones, e.g. facing right
	 * from x 5 it covers x 6..10.
	 */
	public final void spreadExplosion()
	{
		if (type != 8 || state != 1) // DYNAMITE
			return;
			
		world.grid.addTile(gridX, gridY, 0x08);
	
		switch (direction)
		{
		case 0: // UP
			for (int i = gridY - 1; i >= 0; i--)
			{
				if ((world.grid.getFlags(gridX, i) & blockMask) != 0)
					break;

				Actor addr;
				if ((addr = world.grid.actorAt(gridX, i)) != null 
						&& !addr.dead
						&& ((addr.flags & 0x01) != 0 || (addr.flags & 0x10) != 0 || (addr.flags & 0x08) != 0))
				{
					// A pushable actor passes the blast on; any other one stops it
					if ((addr.flags & 0x10) != 0)
						addr.pushDirection(direction);
					break;
				}
				world.grid.addTile(gridX, i, 0x02);
			}
			break;
		case 1: // RIGHT
			for (int i = gridX + 1; i < 11; i++)
			{
				if ((world.grid.getFlags(i, gridY) & blockMask) != 0)
					break;

				Actor addr;
				if ((addr = world.grid.actorAt(i, gridY)) != null 
						&& !addr.dead
						&& ((addr.flags & 0x01) != 0 || (addr.flags & 0x10) != 0 || (addr.flags & 0x08) != 0))
				{
					if ((addr.flags & 0x10) != 0)
						addr.pushDirection(direction);
					break;
				}
				world.grid.addTile(i, gridY, 0x01);
			}
			break;
		case 2: // DOWN
			for (int i = gridY + 1; i < 12; i++)
			{
				if ((world.grid.getFlags(gridX, i) & blockMask) != 0)
					break;
				
				Actor addr;
				if ((addr = world.grid.actorAt(gridX, i)) != null 
						&& !addr.dead
						&& ((addr.flags & 0x01) != 0 || (addr.flags & 0x10) != 0 || (addr.flags & 0x08) != 0))
				{
					if ((addr.flags & 0x10) != 0)
						addr.pushDirection(direction);
					break;
				}
				world.grid.addTile(gridX, i, 0x02);
			}
			break;
		case 3: // LEFT
			for (int i = gridX - 1; i >= 0; i--)
			{
				if ((world.grid.getFlags(i, gridY) & blockMask) != 0)
					break;

				Actor addr;
				if ((addr = world.grid.actorAt(i, gridY)) != null 
						&& !addr.dead
						&& ((addr.flags & 0x01) != 0 || (addr.flags & 0x10) != 0 || (addr.flags & 0x08) != 0))
				{
					if ((addr.flags & 0x10) != 0)
						addr.pushDirection(direction);
					break;
				}
				world.grid.addTile(i, gridY, 0x01);
			}
			break;
		}
	}
	
	public final void resetStepIndex()
	{
		stepIndex = 0;
	}

	/**
	 * Changes the frame only when stepIndex is a multiple of step. With start 192, length 4 and
	 * step 8, frames 192..195 show at stepIndex 0, 8, 16 and 24; at 32 the index 196 is past the
	 * end, so it wraps to 192 and returns true once per cycle. A step of 0 never changes the frame
	 * or completes.
	 */
	public final boolean stepAnimation(Animation target)
	{
		boolean complete = false;

		if (target.step != 0 && (stepIndex % target.step == 0))
		{
			int index = target.start + (stepIndex / target.step);

			if (index > target.start + target.length - 1)
			{
				index = target.start;
				resetStepIndex();
				complete = true;
			}

			position.frame = index;

			redraw();
		}

		// Runs after a wrap too, so stepIndex is 1 on the next call and every frame is still held
		// for step calls.
		stepIndex++;
		
		return complete;
	}
	
	public void onAction()
	{
		switch (type)
		{
			case 1: // JEP
				if (phase == 0)
					phase = 1;
				break;
			case 5: // SWITCH
				if (timer < 1)
				{
					if (state == 0)
					{
						state = 1;
						this.position.frame = 96;
						Actor.world.switchOn = true;
					}
					else if (state == 1)
					{
						state = 0;
						this.position.frame = 95;
						Actor.world.switchOn = false;
					}
					timer++;
					this.redraw();
				}
				break;
			case 6: // ARROW
				// Turns only while idle on a cell with flag 0x80: counter cycles 0, 1, 2, 3, 0 and
				// the frame follows as 82 + counter.
				if (state == 0 && (Actor.world.grid.getFlags(gridX, gridY) & 0x80) != 0)
				{
					counter++;
					if (counter > 3)
						counter = 0;
					this.position.frame = 82 + counter;
					state = 2;
					this.redraw();
					
					if (gridX > 0 && 
							world.grid.tiles[gridX - 1][gridY] != 0)
						world.grid.notifyNeighbors();
					if (gridX < 10 && 
							world.grid.tiles[gridX + 1][gridY] != 0)
						world.grid.notifyNeighbors();
					if (gridY > 0 && 
							world.grid.tiles[gridX][gridY - 1] != 0)
						world.grid.notifyNeighbors();
					if (gridY < 11 && 
							world.grid.tiles[gridX][gridY + 1] != 0)
						world.grid.notifyNeighbors();
				}
				break;
		}
	}
	
	/**
	 * DOTS start their eaten animation from frame 252 at scale 3 and count toward dotsEaten; BOMB
	 * is simply marked dead.
	 */
	public void onActivate()
	{
		switch (type)
		{
			case 2: // DOTS
				state = 1;
				resetStepIndex();
				this.animation.init(252, 3, 3);
				this.position.scale = 3;
				
				Actor.world.dotsEaten++;
				
				if (world != null)
				{
					if (gridX > 0 && 
							world.grid.tiles[gridX - 1][gridY] != 0)
						world.grid.notifyNeighbors();
					if (gridX < 10 && 
							world.grid.tiles[gridX + 1][gridY] != 0)
						world.grid.notifyNeighbors();
					if (gridY > 0 && 
							world.grid.tiles[gridX][gridY - 1] != 0)
						world.grid.notifyNeighbors();
					if (gridY < 11 && 
							world.grid.tiles[gridX][gridY + 1] != 0)
						world.grid.notifyNeighbors();
				}
				break;
			case 3: // BOMB
				dead = true;
				break;
		}
	}
	
	public void onIdle()
	{
	}
	
	/**
	 * Reacts to a beam travelling in oldDir. JEP starts its phase, BOMBMAN begins its blast, and
	 * ARROW deflects the beam by marking its cell with a corner tile and casting a new beam from
	 * it.
	 */
	public final void pushDirection(int oldDir)
	{
		int newDir = 0;

		switch (type)
		{
		case 1: // JEP
			if (phase == 0)
				phase = 1;
			break;
		case 6: // ARROW
			// counter 0 turns right into down and up into left; 1 turns right into up and down
			// into left; 2 turns down into right and left into up; 3 turns up into right and left
			// into down. Each else's break leaves the outer switch, so other directions cast
			// nothing.
			if (counter == 0)
			{
				if (oldDir == 1)
				{
					newDir = 2;
					world.grid.addTile(gridX, gridY, 0x06);
				}
				else if (oldDir == 0)
				{
					newDir = 3;
					world.grid.addTile(gridX, gridY, 0x06);
				}
				else
					break;
			}
			else if (counter == 1)
			{
				if (oldDir == 1)
				{
					newDir = 0;
					world.grid.addTile(gridX, gridY, 0x05);
				}
				else if (oldDir == 2)
				{
					newDir = 3;
					world.grid.addTile(gridX, gridY, 0x05);
				}
				else
					break;
			}
			else if (counter == 2)
			{
				if (oldDir == 2)
				{
					newDir = 1;
					world.grid.addTile(gridX, gridY, 0x04);
				}
				else if (oldDir == 3)
				{
					newDir = 0;
					world.grid.addTile(gridX, gridY, 0x04);
				}
				else
					break;
			}				
			else if (counter == 3)
			{
				if (oldDir == 0)
				{
					newDir = 1;
					world.grid.addTile(gridX, gridY, 0x07);
				}
				else if (oldDir == 3)
				{
					newDir = 2;
					world.grid.addTile(gridX, gridY, 0x07);
				}
				else
					break;
			}

			// Same stopping rule as DYNAMITE's blockMask, chosen for the outgoing axis.
			int newBlock = 0;
			switch (newDir)
			{
				case 0: // UP
				case 2: // DOWN
					newBlock = 0x09;
					break;
				default:
					newBlock = 0x11;
					break;
			}

			// Casts the beam as spreadExplosion does; a relaying actor it meets is called in turn,
			// so beams can chain through several arrows.
			switch (newDir)
			{
			case 0: // UP
				for (int i = gridY - 1; i >= 0; i--)
				{
					if ((world.grid.getFlags(gridX, i) & newBlock) != 0)
						break;

					Actor addr;
					if ((addr = world.grid.actorAt(gridX, i)) != null 
							&& !addr.dead
							&& ((addr.flags & 0x01) != 0 || (addr.flags & 0x10) != 0 || (addr.flags & 0x08) != 0))
					{
						// A pushable actor passes the blast on; any other one stops it
						if ((addr.flags & 0x10) != 0)
							addr.pushDirection(newDir);
						break;
					}
					world.grid.addTile(gridX, i, 0x02);
				}
				break;
			case 1: // RIGHT
				for (int i = gridX + 1; i < 11; i++)
				{
					if ((world.grid.getFlags(i, gridY) & newBlock) != 0)
						break;

					Actor addr;
					if ((addr = world.grid.actorAt(i, gridY)) != null 
							&& !addr.dead
							&& ((addr.flags & 0x01) != 0 || (addr.flags & 0x10) != 0 || (addr.flags & 0x08) != 0))
					{
						if ((addr.flags & 0x10) != 0)
							addr.pushDirection(newDir);
						break;
					}
					world.grid.addTile(i, gridY, 0x01);
				}
				break;
			case 2: // DOWN
				for (int i = gridY + 1; i < 12; i++)
				{
					if ((world.grid.getFlags(gridX, i) & newBlock) != 0)
						break;
					
					Actor addr;
					if ((addr = world.grid.actorAt(gridX, i)) != null 
							&& !addr.dead
							&& ((addr.flags & 0x01) != 0 || (addr.flags & 0x10) != 0 || (addr.flags & 0x08) != 0))
					{
						if ((addr.flags & 0x10) != 0)
							addr.pushDirection(newDir);
						break;
					}
					world.grid.addTile(gridX, i, 0x02);
				}
				break;
			case 3: // LEFT
				for (int i = gridX - 1; i >= 0; i--)
				{
					if ((world.grid.getFlags(i, gridY) & newBlock) != 0)
						break;

					Actor addr;
					if ((addr = world.grid.actorAt(i, gridY)) != null 
							&& !addr.dead
							&& ((addr.flags & 0x01) != 0 || (addr.flags & 0x10) != 0 || (addr.flags & 0x08) != 0))
					{
						if ((addr.flags & 0x10) != 0)
							addr.pushDirection(newDir);
						break;
					}
					world.grid.addTile(i, gridY, 0x01);
				}
				break;
			}
			break;
		case 7: // BOMBMAN
			// The guard keeps repeated hits during the blast from restarting it.
			if (state != 2)
			{
				state = 2;
				animation.init(103, 4, 4);
				resetStepIndex();
			}
			break;
		}
	}
}
