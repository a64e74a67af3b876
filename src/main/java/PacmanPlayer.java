/**
 * Drives a grid-based player actor. Each update reads one input byte, from live world input or
 * from inputBuffer during replay, then runs a small state machine: states 0 and 4 take input, 3
 * plays an ending animation, 5 only redraws, and 6 plays the exit animation and ends the level.
 * The constructor only creates the Animation objects; applyFrame fills in their frame ranges,
 * which update and updateFrame read. fireProjectile adds a new Actor in the cell ahead and sets
 * world.busy, and every shot path checks that flag first. redraw asks the grid to show the cells
 * around the old and new positions.
 */
public final class PacmanPlayer extends Actor
{
  public Animation idleUpFrames;
  public Animation idleRightFrames;
  public Animation idleDownFrames;
  public Animation idleLeftFrames;

  public Animation walkUpFrames;
  public Animation walkRightFrames;
  public Animation walkDownFrames;
  public Animation walkLeftFrames;

  public Animation pushUpFrames;
  public Animation pushRightFrames;
  public Animation pushDownFrames;
  public Animation pushLeftFrames;

  public Animation deathFrames;
  public Animation spawnFrames;
  public Animation ghostEatenFrames;
  public Animation exitFrames;

  public Animation chompUpFrames;
  public Animation chompRightFrames;
  public Animation chompDownFrames;
  public Animation chompLeftFrames;

  public TileItem sprite;

  /**
   * Set to 1 when a shot is taken and reset to 0 at the end of any state 0 or 4 update where bit
   * 0x10 is clear.
   */
  public int fireLatch;
  public boolean turnPending;
  /**
   * When set, update advances the chomp overlay each update, and fireProjectile spawns kind 10
   * instead of 9 and sets frozen.
   */
  public boolean powerMode;
  /**
   * Set by a power-mode shot and cleared by any direction bit; while set, the idle step shows
   * fixed frames 48 to 51 instead of animating.
   */
  public boolean frozen;
  /**
   * Raised by the give-up bit or by onIdle; in state 0 or 4 it leads to state 3 unless eaten is
   * set.
   */
  public boolean deathPending;
  public boolean gaveUp;
  public boolean eaten;
  /**
   * When death is pending and eaten is set, the first such update only raises this to 1; later
   * updates call onTick.
   */
  public int deathDelay;

  /**
   * recording and replaying share replayIndex and inputBuffer, so spawn clears both flags and the
   * index together.
   */
  public boolean recording;
  public boolean replaying;
  public byte[] inputBuffer;

  public int replayIndex;
  public int frameCounter;
  /**
   * Makes a new direction wait before moving: set to 2 on the turning update, 1 on the next, and 0
   * on the third, when tryMove finally runs.
   */
  public int turnCooldown;
  /**
   * Counts successful tryMove calls only; as a short it wraps from 32767 to -32768.
   */
  public short moveCount;

  /**
   * The animations and sprite are created before spawn because spawn writes sprite.mode and
   * sprite.scale.
   */
  public PacmanPlayer(int x, int y)
  {
    idleUpFrames     = new Animation();
    idleRightFrames  = new Animation();
    idleDownFrames   = new Animation();
    idleLeftFrames   = new Animation();

    walkUpFrames     = new Animation();
    walkRightFrames  = new Animation();
    walkDownFrames   = new Animation();
    walkLeftFrames   = new Animation();

    pushUpFrames    = new Animation();
    pushRightFrames = new Animation();
    pushDownFrames  = new Animation();
    pushLeftFrames  = new Animation();

    deathFrames      = new Animation();
    spawnFrames      = new Animation();
    ghostEatenFrames = new Animation();
    exitFrames       = new Animation();

    chompUpFrames    = new Animation();
    chompRightFrames = new Animation();
    chompDownFrames  = new Animation();
    chompLeftFrames  = new Animation();

    sprite = new TileItem();
    moveCount = 0;
    // One byte per update, so recording or replay covers at most 600 updates.
    inputBuffer = new byte[600];
    // Goes through this class's spawn so every flag and counter starts cleared; the boolean result
    // is not checked.
    spawn(x, y, 8);
  }

  /**
   * When super.spawn fails this returns false and leaves every field as it was. moveCount and
   * inputBuffer are not reset here.
   */
  public final boolean spawn(int x, int y, int id)
  {
    if (!super.spawn(x, y, id))
    {
      return false;
    }

    direction = 2; // DOWN
    position.scale = 2;
    position.mode = 2;
    sprite.mode = 1;
    sprite.scale = 2;
    fireLatch = 0;
    turnPending = false;
    powerMode = false;
    frozen = false;
    deathPending = false;
    gaveUp = false;
    eaten = false;
    recording = false;
    replaying = false;
    replayIndex = 0;
    turnCooldown = 0;
    frameCounter = 0;
    deathDelay = 0;

    return true;
  }

  /**
   * Ranges placed one after another share no frames: walk up starts at 8 and walk right at 14, six
   * frames on. Frames 48 to 51, between the push ranges and 52, are the frozen idle poses used in
   * update.
   */
  public final void applyFrame()
  {
    idleUpFrames.init(0, 2, 4);
    idleRightFrames.init(2, 2, 4);
    idleDownFrames.init(4, 2, 4);
    idleLeftFrames.init(6, 2, 4);

    walkUpFrames.init(8, 6, 1);
    walkRightFrames.init(14, 6, 1);
    walkDownFrames.init(20, 6, 1);
    walkLeftFrames.init(26, 6, 1);

    pushUpFrames.init(32, 4, 4);
    pushRightFrames.init(36, 4, 4);
    pushDownFrames.init(40, 4, 4);
    pushLeftFrames.init(44, 4, 4);

    chompUpFrames.init(62, 3, 3);
    chompRightFrames.init(65, 3, 3);
    chompDownFrames.init(68, 3, 3);
    chompLeftFrames.init(71, 3, 3);

    // Death, spawn and ghost-eaten use the same range from 52, and exit starts right after it at
    // 59.
    deathFrames.init(52, 7, 4);
    spawnFrames.init(52, 7, 4);
    ghostEatenFrames.init(52, 7, 4);
    exitFrames.init(59, 7, 4);

    // Shows the first idle-down frame to match the initial DOWN direction.
    position.frame = idleDownFrames.start;
  }

  public final boolean moveTo(int x, int y)
  {
    super.moveTo(x, y);
    // Pixel coordinates are stored scaled by 100; for example, with tileSize 16, gridX 3, halfTileSize 8
    // and offsetX 0, pixelX is (48 - 8) * 100 = 4000.
    pixelX = (GameCanvas.tileSize * gridX - world.hud.halfTileSize
      + world.hud.offsetX) * 100;
    // The Y position is one tile higher than the row. For example, tileSize 16, gridY 3 and
    // offsetY 0 give (48 + 0 - 16) * 100 = 3200.
    pixelY = (GameCanvas.tileSize * gridY + world.hud.offsetY
      - GameCanvas.tileSize) * 100;
    setPixelPosition(pixelX, pixelY);

    return true;
  }

  /**
   * Does its work only on a call where drawn is false and then sets it, so repeated calls do
   * nothing until drawn is false again.
   */
  public final void redraw()
  {
    if (world.frozen && world.counter >= position.left)
    {
      return;
    }

    if (!drawn)
    {
      drawn = true;

      // Moving down or standing still refreshes the cell above the old position; the prevGridY > 0
      // test keeps that row index from going below 0.
      if (gridY >= prevGridY)
      {
        if (prevGridY > 0)
        {
          world.grid.showCell(prevGridX, prevGridY - 1);
        }
      }
      else if (gridY < prevGridY)
      {
        // Moving up refreshes the cell below the old position, but only above row 11, the last row
        // that fireProjectile allows.
        if (prevGridY < 11)
        {
          world.grid.showCell(prevGridX, prevGridY + 1);
        }
      }

      world.grid.showCell(prevGridX, prevGridY);
      world.grid.showCell(gridX, gridY);

      // Outside state 0, the side cells of the old position and the row above it are also
      // refreshed.
      if (state != 0)
      {
        world.grid.showCell(prevGridX + 1, prevGridY);
        world.grid.showCell(prevGridX + 1, prevGridY - 1);
        world.grid.showCell(prevGridX - 1, prevGridY);
        world.grid.showCell(prevGridX - 1, prevGridY - 1);

        if (powerMode && !world.busy)
        {
          if (direction == 2 || direction == 0) // DOWN or UP
          {
            world.grid.showCell(prevGridX - 1, prevGridY);
            world.grid.showCell(prevGridX - 1, prevGridY - 1);
          }
        }
      }

      // The side cells of the new position and the row above it are refreshed on every drawing
      // pass.
      world.grid.showCell(gridX - 1, gridY);
      world.grid.showCell(gridX - 1, gridY - 1);
      world.grid.showCell(gridX + 1, gridY);
      world.grid.showCell(gridX + 1, gridY - 1);

      if (gridY > 0)
      {
        world.grid.showCell(gridX, gridY - 1);
      }
    }
  }

  public final void loadFlags()
  {
    flags = 0x40;
    mask = 0x0D;
    blockMask = 0x1D;
  }

  /**
   * moveCount rises only when the parent move succeeds, so blocked attempts are not counted.
   */
  public final boolean tryMove(int x, int y)
  {
    if (super.tryMove(x, y))
    {
      ++moveCount;
      return true;
    }
    return false;
  }

  /**
   * Picks the chomp overlay frame for the current direction and places the overlay sprite one tile
   * below position.top, and one tile further right when facing left.
   */
  public final void updateFrame()
  {
    int i = 0;

    switch (direction)
    {
      case 0: // UP
      {
        // Frame index is start plus frameCounter / step; with start 62 and step 3, counter 7
        // gives 64. Past the last frame it wraps to start and resets the counter.
        i = chompUpFrames.start + frameCounter / chompUpFrames.step;

        if (i > chompUpFrames.start + chompUpFrames.length - 1)
        {
          i = chompUpFrames.start;
          frameCounter = 0;
        }
      } break;

      case 1: // RIGHT
      {
        i = chompRightFrames.start + frameCounter / chompRightFrames.step;

        if (i > chompRightFrames.start + chompRightFrames.length - 1)
        {
          i = chompRightFrames.start;
          frameCounter = 0;
        }
      } break;

      case 2: // DOWN
      {
        i = chompDownFrames.start + frameCounter / chompDownFrames.step;

        if (i > chompDownFrames.start + chompDownFrames.length - 1)
        {
          i = chompDownFrames.start;
          frameCounter = 0;
        }
      } break;

      case 3: // LEFT
      {
        i = chompLeftFrames.start + frameCounter / chompLeftFrames.step;

        if (i > chompLeftFrames.start + chompLeftFrames.length - 1)
        {
          i = chompLeftFrames.start;
          frameCounter = 0;
        }
      } break;
    }

    // For a direction outside 0 to 3 no case matches, and the frame stays 0.
    sprite.frame = i;

    if (direction == 3) // LEFT
    {
      sprite.left = position.left + GameCanvas.tileSize;
    }
    else
    {
      sprite.left = position.left;
    }

    sprite.top = position.top + GameCanvas.tileSize;
  }

  /**
   * In state 5, update only redraws, so from here the player takes no input and plays no
   * animation.
   */
  public final void onTick()
  {
    if (eaten)
    {
      state = 5;
      resetStepIndex();
      position.frame = idleDownFrames.start;
    }
  }

  /**
   * Input is read before any state check, so during replay replayIndex advances even on updates
   * that return early.
   */
  public final void update()
  {
    super.update();

    // Input bits: 1 up, 2 right, 4 down, 8 left, 0x10 action, 0x20 give up.
    char key;

    if (replaying)
    {
      // Replay reads one byte per update; past the end of the 600-byte buffer there is no input.
      key = replayIndex < inputBuffer.length ? (char) inputBuffer[replayIndex] : 0;
      ++replayIndex;
    }
    else
    {
      key = (char) world.inputFlags;
    }

    // The cell's type is cleared on every exit update; when the exit animation reports done, its
    // last frame is held and the level is flagged finished.
    if (state == 6)
    {
      world.grid.setCellType(gridX, gridY, 0);

      if (stepAnimation(exitFrames))
      {
        position.frame = exitFrames.start + exitFrames.length - 1;
        world.levelDone = true;
        world.stateChanged = true;
        return;
      }
    }
    else if (state == 5)
    {
      redraw();
      return;
    }
    else if (state == 3)
    {
      // State 3 vibrates for 500 ms and refreshes the 3x3 block of cells on every update that it
      // stays in this state, not just once.
      world.hud.vibrate(500);
      position.scale = 2;
      world.grid.showCell(gridX - 1, gridY - 1);
      world.grid.showCell(gridX - 1, gridY);
      world.grid.showCell(gridX - 1, gridY + 1);
      world.grid.showCell(gridX, gridY - 1);
      world.grid.showCell(gridX, gridY);
      world.grid.showCell(gridX, gridY + 1);
      world.grid.showCell(gridX + 1, gridY - 1);
      world.grid.showCell(gridX + 1, gridY);
      world.grid.showCell(gridX + 1, gridY + 1);

      // gaveUp takes priority over eaten, and eaten over spawn, when choosing which end animation
      // plays; the last frame is held when it finishes.
      if (gaveUp)
      {
        if (stepAnimation(deathFrames))
        {
          position.frame = deathFrames.start + deathFrames.length - 1;
          world.stateChanged = true;
          return;
        }
      }
      else if (eaten)
      {
        if (stepAnimation(ghostEatenFrames))
        {
          position.frame = ghostEatenFrames.start
            + ghostEatenFrames.length - 1;
          world.stateChanged = true;
          return;
        }
      }
      else
      {
        if (stepAnimation(spawnFrames))
        {
          position.frame = spawnFrames.start + spawnFrames.length - 1;
          world.stateChanged = true;
          return;
        }
      }

      return;
    }

    // The overlay frame is chosen from the current frameCounter before the increment. For example,
    // start 62, length 3 and step 3 with a counter of 9 gives 65, past 64, so it wraps to 62 and
    // the counter becomes 0, then 1.
    if (powerMode)
    {
      updateFrame();
      ++frameCounter;
    }

    // Any direction bit unfreezes the player before the idle step below, so that same update
    // already animates normally.
    if (frozen && ((key & 1) != 0 || (key & 2) != 0
      || (key & 4) != 0 || (key & 8) != 0))
    {
      frozen = false;
    }

    if (state == 0)
    {
      // Without eaten, the ending starts at once in state 3. With eaten, the first update raises
      // deathDelay and the next calls onTick, which sets state 5; the rest of this block still
      // runs that update.
      if (deathPending)
      {
        if (!eaten)
        {
          state = 3;
          resetStepIndex();

          if (gaveUp)
          {
            position.frame = deathFrames.start;
          }
          else if (eaten)
          {
            position.frame = idleDownFrames.start;
          }
          else
          {
            position.frame = spawnFrames.start;
          }

          return;
        }
        else
        {
          if (deathDelay > 0)
          {
            onTick();
          }
          else
          {
            ++deathDelay;
          }
        }
      }

      // Exit is checked only after a pending death has had its chance to return, so an ending
      // takes priority over the exit cell.
      if ((world.grid.cellFlags[gridX][gridY] & 0x20) != 0)
      {
        state = 6;
        position.frame = exitFrames.start;
        world.hud.resetInput();

        if (Board.soundEnabled)
        {
          world.hud.playSound();
        }

        return;
      }

      // turning ends once the bit for the current direction is released, and justTurned records
      // that this happened.
      if (turning)
      {
        switch (direction)
        {
          case 0: // UP
          {
            if ((key & 1) == 0)
            {
              turning = false;
            }
          } break;

          case 1: // RIGHT
          {
            if ((key & 2) == 0)
            {
              turning = false;
            }
          } break;

          case 2: // DOWN
          {
            if ((key & 4) == 0)
            {
              turning = false;
            }
          } break;

          case 3: // LEFT
          {
            if ((key & 8) == 0)
            {
              turning = false;
            }
          } break;
        }

        if (!turning)
        {
          justTurned = true;
        }
      }

      // The cooldown drops before the keys are read, so the turning update keeps 2 and no move
      // runs until two more updates have passed.
      if (turnCooldown > 0)
      {
        --turnCooldown;
      }

      // Only one key is handled per update, in this order: give up, action, up, down, left, right.
      if ((key & 0x20) != 0)
      {
        gaveUp = true;
        deathPending = true;
      }
      else if ((key & 0x10) != 0)
      {
        // fireLatch makes the action fire once per press; it is cleared only on an update where
        // the action bit is not held.
        if (fireLatch == 0)
        {
          fireLatch = 1;
          if (!world.busy)
          {
            fireProjectile();
          }
        }
      }
      else if ((key & 1) != 0)
      {
        if (direction != 0)
        {
          resetStepIndex();
          turnCooldown = 2;
          direction = 0;
        }

        if (turnCooldown <= 0)
        {
          // A blocked move leaves the player facing the pressed direction.
          if (!tryMove(gridX, gridY - 1))
          {
            direction = 0;
          }
        }
      }
      else if ((key & 4) != 0)
      {
        if (direction != 2)
        {
          resetStepIndex();
          turnCooldown = 2;
          direction = 2;
        }

        if (turnCooldown <= 0)
        {
          if (!tryMove(gridX, gridY + 1))
          {
            direction = 2;
          }
        }
      }
      else if ((key & 8) != 0)
      {
        if (direction != 3)
        {
          resetStepIndex();
          turnCooldown = 2;
          direction = 3;
        }

        if (turnCooldown <= 0)
        {
          if (!tryMove(gridX - 1, gridY))
          {
            direction = 3;
          }
        }
      }
      else if ((key & 2) != 0)
      {
        if (direction != 1)
        {
          resetStepIndex();
          turnCooldown = 2;
          direction = 1;
        }

        if (turnCooldown <= 0)
        {
          if (!tryMove(gridX + 1, gridY))
          {
            direction = 1;
          }
        }
      }

      if ((key & 0x10) == 0)
      {
        fireLatch = 0;
      }
    }

    // State 4 changes facing but never calls tryMove, and here the action bit comes after all
    // directions in priority.
    if (state == 4)
    {
      if (deathPending && !eaten)
      {
        state = 3;
        resetStepIndex();

        if (gaveUp)
        {
          position.frame = deathFrames.start;
        }
        else if (eaten)
        {
          position.frame = idleDownFrames.start;
        }
        else
        {
          position.frame = spawnFrames.start;
        }

        return;
      }

      if ((key & 0x20) != 0)
      {
        gaveUp = true;
        deathPending = true;
      }
      else if ((key & 1) != 0)
      {
        direction = 0;
      }
      else if ((key & 4) != 0)
      {
        direction = 2;
      }
      else if ((key & 8) != 0)
      {
        direction = 3;
      }
      else if ((key & 2) != 0)
      {
        direction = 1;
      }
      else if ((key & 0x10) != 0)
      {
        if (fireLatch == 0)
        {
          fireLatch = 1;
          if (!world.busy)
          {
            fireProjectile();
          }
        }
      }

      if (turnPending)
      {
        // Flags 256, 512, 1024 and 2048 pair with up, right, down and left. Each offsets the
        // coordinate by fastSpeed in that direction before testing tile alignment.
        if (world.grid.getFlags(prevGridX, prevGridY) == 256
          && (position.top - world.hud.offsetY
          - fastSpeed)
          % GameCanvas.tileSize == 0)
        {
          if (!world.busy)
          {
            fireProjectile();
          }
          turnPending = false;
        }
        else if (world.grid.getFlags(prevGridX, prevGridY) == 512
          && (position.left + fastSpeed + world.hud.offsetX)
          % GameCanvas.tileSize == 0)
        {
          if (!world.busy)
          {
            fireProjectile();
          }
          turnPending = false;
        }
        else if (world.grid.getFlags(prevGridX, prevGridY) == 1024
          && (position.top - world.hud.offsetY
          + fastSpeed)
          % GameCanvas.tileSize == 0)
        {
          if (!world.busy)
          {
            fireProjectile();
          }
          turnPending = false;
        }
        else if (world.grid.getFlags(prevGridX, prevGridY) == 2048
          && (position.left - fastSpeed + world.hud.offsetX) % GameCanvas.tileSize == 0 )
        {
          if (!world.busy)
          {
            fireProjectile();
          }
          turnPending = false;
        }
      }

      if ((key & 0x10) == 0)
      {
        fireLatch = 0;
      }
    }

    // When turning, the push animation is stepped; in state 0 or 4 the idle step below also runs
    // in the same update, after this one.
    if (turning)
    {
      switch (direction)
      {
        case 0: // UP
        {
          stepAnimation(pushUpFrames);
        } break;

        case 1: // RIGHT
        {
          stepAnimation(pushRightFrames);
        } break;

        case 2: // DOWN
        {
          stepAnimation(pushDownFrames);
        } break;

        case 3: // LEFT
        {
          stepAnimation(pushLeftFrames);
        } break;
      }
    }
    else if (state == 1)
    {
      switch (direction)
      {
        case 0: // UP
        {
          stepAnimation(walkUpFrames);
        } break;

        case 1: // RIGHT
        {
          stepAnimation(walkRightFrames);
        } break;

        case 2: // DOWN
        {
          stepAnimation(walkDownFrames);
        } break;

        case 3: // LEFT
        {
          stepAnimation(walkLeftFrames);
        } break;
      }
    }

    // While frozen, the direction picks one of the fixed frames 48 to 51 instead of stepping an
    // idle range.
    if (state == 0 || state == 4)
    {
      switch (direction)
      {
        case 0: // UP
        {
          if (frozen)
          {
            position.frame = 48;
          }
          else
          {
            stepAnimation(idleUpFrames);
          }
        } break;

        case 1: // RIGHT
        {
          if (frozen)
          {
            position.frame = 49;
          }
          else
          {
            stepAnimation(idleRightFrames);
          }
        } break;

        case 2: // DOWN
        {
          if (frozen)
          {
            position.frame = 50;
          }
          else
          {
            stepAnimation(idleDownFrames);
          }
        } break;

        case 3: // LEFT
        {
          if (frozen)
          {
            position.frame = 51;
          }
          else
          {
            stepAnimation(idleLeftFrames);
          }
        } break;
      }

      redraw();
    }

    // The length check stops recording once 600 bytes have been written, so later input is not
    // stored.
    if (recording && replayIndex < inputBuffer.length)
    {
      // Recording writes one byte per update at the same index that replay reads from, so a
      // recording and its playback stay in step frame for frame, up to the buffer's end.
      inputBuffer[replayIndex] = (byte)key;
      ++replayIndex;
    }
  }

  /**
   * Per axis, the nearer of the current and previous cells is chosen, then moved one step in the
   * facing direction. If that lands on the current cell it steps again; for example, facing right
   * with prevGridX 3, gridX 4 and the sprite nearer 3, x goes 3 to 4 to 5.
   */
  public final void fireProjectile()
  {
    {
      int x;
      int y;

      if (Math.abs(position.left - gridX * GameCanvas.tileSize
        + world.hud.offsetX) <= Math.abs(position.left - prevGridX
        * GameCanvas.tileSize + world.hud.offsetX))
      {
        x = gridX;
      }
      else
      {
        x = prevGridX;
      }

      // position.top plus one tile undoes the one-tile upward offset applied in moveTo, so rows
      // compare like columns.
      if (Math.abs(position.top
        + GameCanvas.tileSize - gridY
        * GameCanvas.tileSize - world.hud.offsetY) <= Math.abs(position.top
        + GameCanvas.tileSize - prevGridY
        * GameCanvas.tileSize - world.hud.offsetY))
      {
        y = gridY;
      }
      else
      {
        y = prevGridY;
      }

      switch (direction)
      {
        case 0: // UP
        {
          --y;
        } break;

        case 1: // RIGHT
        {
          ++x;
        } break;

        case 2: // DOWN
        {
          ++y;
        } break;

        case 3: // LEFT
        {
          --x;
        } break;
      }

      // Targets outside columns 0 to 10 and rows 0 to 11 are dropped without firing, and
      // world.busy stays unchanged.
      if (x < 0 || x > 10 || y < 0 || y > 11)
      {
        return;
      }

      if (x == gridX && y == gridY)
      {
        switch (direction)
        {
          case 0: // UP
          {
            --y;
          } break;

          case 1: // RIGHT
          {
            ++x;
          } break;

          case 2: // DOWN
          {
            ++y;
          } break;

          case 3: // LEFT
          {
            --x;
          } break;
        }
      }

      if (x < 0 || x > 10 || y < 0 || y > 11)
      {
        return;
      }

      // Both kinds set world.busy, and every caller checks it first, so no second shot fires while
      // it is set.
      if (!powerMode)
      {
        world.actors.add(new Actor(x, y, 9, direction));
        world.busy = true;
      }
      else
      {
        world.actors.add(new Actor(x, y, 10, direction));
        world.busy = true;
        frozen = true;
      }
    }
  }

  /**
   * Reads world.player's cell rather than this instance's fields, and returns only when that
   * cell's flags equal exactly 32; any other value, including 32 combined with other bits, marks
   * death pending.
   */
  public final void onIdle()
  {
    if (world.grid.getFlags(world.player.gridX, world.player.gridY)
      == 32)
    {
      return;
    }

    deathPending = true;
  }
}
