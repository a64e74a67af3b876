/**
 * Runs the game's menus and info screens as a state machine over integer states, held in the
 * static currentState and previousState. Each update() pass turns edge-detected bits of
 * canvas.inputFlags into handleKey calls. Those calls move the selection or call setState, which
 * resets input and redraw flags and picks soft-key captions, and in some states unlocks, saves or
 * plays a tune. When gameData.menuState is 0 and needsRedraw is set, paint() rebuilds the screen
 * by reconfiguring four reusable drawables and handing them to canvas.addLayer through a per-state
 * draw method. selectedIndex and fitsOnScreen mean different things per state, so setState resets
 * fitsOnScreen and, in many states, selectedIndex.
 */
public final class ScreenManager {
   public Board canvas;
   public GameCanvas gameData;
   /**
    * Held flags start true, so a key already down when this object is built does nothing until
    * released. update() fires a key only on a press that follows a release, and setState sets all
    * seven back to true.
    */
   public boolean keyUpHeld = true;
   public boolean keyRightHeld = true;
   public boolean keyLeftHeld = true;
   public boolean keyDownHeld = true;
   public boolean keyFireHeld = true;
   public boolean keyActionHeld = true;
   public boolean keySoftHeld = true;
   /**
    * State that code 128 leaves the options screen for. setState stores 0 on the main menu, 2 on
    * the pause menu and 12 for state -1, and a confirmed reset forces it to 0.
    */
   public int returnState;
   /**
    * Takes the old currentState only when setState really changes state, and some cases then
    * overwrite it: 0 stores 0, while 12 and 13 store 12. Help, about and the state 11 cancel
    * return to it.
    */
   public static int previousState;
   public static int currentState;
   /**
    * Target of the state 11 confirmation. Pause row 14 stores 0 and row 32 stores 1, and code 64
    * in state 11 passes it to setState.
    */
   public int selectedOption;
   /**
    * Reset to 0 on entering state 1. drawScrollArrows moves each arrow away from the level strip
    * by a third of it.
    */
   public int scrollOffset;
   /**
    * Pixel height of the wrapped about text, cached by drawAbout. A value of 0 means not yet
    * measured, and a language change sets it back to 0.
    */
   public int hintTextHeight = 0;
   /**
    * Height cache filled and read by both drawHelp and drawDemoMessage. A value of 0 means not yet
    * measured.
    */
   public int messageTextHeight = 0;
   /**
    * Meaning depends on the state. On the help, about and demo screens, 1 means the text fits and
    * 0 allows scrolling down. drawResults cycles it 0..7 to blink record marks, and in states -3,
    * -2 and -1 update() counts passes with it.
    */
   public int fitsOnScreen;
   /**
    * Offset added to cursor frames 71 and 65 in drawCursor. setState resets it to 0.
    */
   public int iconSet;
   /**
    * Cycles 0 to 7, stepped once per drawPauseMenu and drawResults call and reset by setState.
    */
   public int animFrame;
   /**
    * Horizontal anchor for the cursor. In states 0 and 5 it is the selected row's right edge, in
    * state 2 half the selected row's width measured from screen centre, and in state 12 a fixed
    * offset left of the list.
    */
   public int cursorX;
   /**
    * Means the selected row in menus and the selected level 0..99 in level select. On the
    * scrolling text screens it is a scroll offset in pixels that stays 0 or negative.
    */
   public int selectedIndex;
   /**
    * Soft-key captions drawn by drawSoftKeys. An empty string suppresses that key's image. Null
    * suppresses the image too, and when both are null no captions are drawn.
    */
   public String leftLabel;
   public String rightLabel;
   /**
    * Set by applyTemporaryStats. drawResults then blinks a mark beside the run's value and prints
    * the replaced best in the best block.
    */
   public boolean newMovesRecord;
   public boolean newTimeRecord;
   /**
    * Bests that applyTemporaryStats replaced, kept so the results screen can still show them in
    * its best block.
    */
   public int previousBestMoves;
   public int previousBestTime;
   /**
    * Sum from computeTotalPoints, refreshed on entering states 0 and 1.
    */
   public int totalPoints;
   /**
    * paint() runs only while this is true and clears it at its end. setState and the key handlers
    * that change what is shown set it, and update() sets it on every pass in state 12.
    */
   public boolean needsRedraw;
   /**
    * One instance of each drawable is reconfigured and passed to canvas.addLayer many times in one
    * paint. The second addLayer argument ranges from 0 to 3 across calls, and full-screen fills
    * use 0.
    */
   public TextItem textLayer;
   public Rect fillLayer;
   public IconLayer iconLayer;
   public TileItem shapeLayer;
   /**
    * Options rows get ids lazily, in drawing order, the first time drawOptionsMenu shows them:
    * music 0, sound 1, language 2 only when more than one language exists, then reset. nextSlotId
    * ends as the row count, which bounds the down key. An id of -1 means it is not yet given.
    */
   private static int nextSlotId;
   private static int musicSlotId;
   private static int soundSlotId;
   private static int languageSlotId;
   private static int resetSlotId;
   /**
    * Set to null on entering states 8 and 9.
    */
   public static String[] listItems;
   /**
    * Text ids of the pause rows in display order, and also the command numbers handleKey switches
    * on. menuCommandIds maps each drawn row back to its id, because demo mode leaves out id 32 and
    * shifts later rows up.
    */
   private static final int[] menuLabelIds;
   private static byte[] menuCommandIds;
   /**
    * True while confirmation state 6, 7 or 11 is shown. setState clears the layers once on entry,
    * paint then skips clearLayers, and the menu draw methods skip their text and cursor. The
    * confirm and cancel keys of those states set it back to false.
    */
   private static boolean transitioning;

   /**
    * Leaves canvas and gameData null, and update, setState and every draw method dereference them.
    * Of the public methods, only formatTime reads neither field.
    */
   public ScreenManager() {
      super();
      this.canvas = null;
      this.gameData = null;
      this.textLayer = new TextItem();
      this.fillLayer = new Rect();
      this.iconLayer = new IconLayer();
      this.shapeLayer = new TileItem();
   }

   /**
    * canvas receives the layers and supplies inputFlags and level control, while gameData holds
    * progress arrays, images and the current level.
    */
   public ScreenManager(Board canvas, GameCanvas gameData) {
      super();
      this.canvas = null;
      this.gameData = null;
      this.textLayer = new TextItem();
      this.fillLayer = new Rect();
      this.iconLayer = new IconLayer();
      this.shapeLayer = new TileItem();
      this.canvas = canvas;
      this.gameData = gameData;
   }

   /**
    * Adds a full-screen fill and the title image centred at the top. Unless transitioning, it then
    * adds five or six rows one tileSize apart, starting at screenHeight/2 - 10, and the row
    * matching selectedIndex sets cursorX. Taking originX as the text centre, as the cursor math
    * does, each overwritten originX starts its row 6 pixels from the left edge.
    */
   private void drawMainMenu() {
      this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
      this.canvas.addLayer(this.fillLayer, 0);
      this.iconLayer.set(GameCanvas.titleImage, GameCanvas.screenWidth >> 1, 1, 1, 0);
      this.canvas.addLayer(this.iconLayer, 2);
      if (!transitioning) {
         this.textLayer.setContent(GameCanvas.textLines[0], 6 + GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 10);
         // originX is overwritten with half the measured width plus 6, so cursorX becomes
         // the full width plus 6. Example: width 50 gives originX 31 and cursorX 56. The
         // cursor is placed from this value.
         this.textLayer.originX = this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2 + 6;
         this.canvas.addLayer(this.textLayer, 3);
         if (this.selectedIndex == 0) {
            this.cursorX = this.textLayer.originX + this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2;
         }

         // Each row's y comes from the previous row's originY, so the order of these blocks fixes
         // the layout. Rows show text 1, 3, 2, optional 25, then 4, and handleKey maps indices
         // 0..5 in that display order.
         this.textLayer.setContent(GameCanvas.textLines[1], GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize);
         this.textLayer.originX = this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2 + 6;
         this.canvas.addLayer(this.textLayer, 3);
         if (this.selectedIndex == 1) {
            this.cursorX = this.textLayer.originX + this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2;
         }

         this.textLayer.setContent(GameCanvas.textLines[3], GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize);
         this.textLayer.originX = this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2 + 6;
         this.canvas.addLayer(this.textLayer, 3);
         if (this.selectedIndex == 2) {
            this.cursorX = this.textLayer.originX + this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2;
         }

         this.textLayer.setContent(GameCanvas.textLines[2], GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize);
         this.textLayer.originX = this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2 + 6;
         this.canvas.addLayer(this.textLayer, 3);
         if (this.selectedIndex == 3) {
            this.cursorX = this.textLayer.originX + this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2;
         }

         // This row is drawn only when hasPortalUrl is set, which moves the last row from index 4
         // to 5. The cursor test below and handleKey's down limit follow the same flag.
         if (GameCanvas.hasPortalUrl) {
            this.textLayer.setContent(GameCanvas.textLines[25], GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize);
            this.textLayer.originX = this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2 + 6;
            this.canvas.addLayer(this.textLayer, 3);
            if (this.selectedIndex == 4) {
               this.cursorX = this.textLayer.originX + this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2;
            }
         }

         this.textLayer.setContent(GameCanvas.textLines[4], GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize);
         this.textLayer.originX = this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2 + 6;
         this.canvas.addLayer(this.textLayer, 3);
         if (this.selectedIndex == 5 && GameCanvas.hasPortalUrl || this.selectedIndex == 4 && !GameCanvas.hasPortalUrl) {
            this.cursorX = this.textLayer.originX + this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2;
         }
      }
   }

   /**
    * Draws scrollable help text. selectedIndex, which is 0 or negative, lifts the text, so it
    * starts at y 6 + selectedIndex. The 8-pixel fill strip added after the text at a higher level
    * covers lines scrolled past the top. Arrow frame 196 appears top right once scrolled, and
    * frame 197 at listBottom while text still runs below it.
    */
   private void drawHelp() {
      this.shapeLayer.mode = 1;
      int textY = 8 + this.selectedIndex;
      this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
      this.canvas.addLayer(this.fillLayer, 0);
      this.textLayer.setContent(GameCanvas.description, GameCanvas.screenWidth / 2, textY - 2, GameCanvas.screenWidth - 4);
      this.textLayer.clipHeight = GameCanvas.listBottom;
      this.canvas.addLayer(this.textLayer, 2);
      this.fillLayer.set(0, 0, GameCanvas.screenWidth, 8, 0, 0, 0);
      this.canvas.addLayer(this.fillLayer, 3);
      if (this.selectedIndex < 0) {
         this.shapeLayer.frame = 196;
         this.shapeLayer.left = GameCanvas.screenWidth - GameCanvas.tileSize;
         this.shapeLayer.top = 0;
         this.canvas.addLayer(this.shapeLayer, 3);
      }

      if (this.messageTextHeight == 0) {
         // nine pixels per wrapped line
         this.messageTextHeight = TextItem.wrapText(this.textLayer.text, this.textLayer.maxWidth, 1).length * 9;
      }

      // Example: 20 wrapped lines give 180 pixels. With listBottom 150 and selectedIndex 0, 8 +
      // 180 > 150, so fitsOnScreen becomes 0. With rowsVisible 5, one down step subtracts 45, and
      // 8 - 45 + 180 = 143 fits, which sets fitsOnScreen to 1 and stops further down presses.
      if (8 + this.selectedIndex + this.messageTextHeight > GameCanvas.listBottom) {
         this.shapeLayer.frame = 197;
         this.shapeLayer.left = GameCanvas.screenWidth - GameCanvas.tileSize;
         this.shapeLayer.top = GameCanvas.listBottom - GameCanvas.tileSize;
         this.canvas.addLayer(this.shapeLayer, 3);
         this.fitsOnScreen = 0;
      } else {
         this.fitsOnScreen = 1;
      }
   }

   /**
    * Draws the music, sound, optional language and reset rows one tileSize apart from
    * screenHeight/2, and gives each its slot id on first display. The music and sound rows append
    * text 21 or 22 according to their current setting.
    */
   private void drawOptionsMenu() {
      this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
      this.canvas.addLayer(this.fillLayer, 0);
      if (GameCanvas.titleImage != null) {
         this.iconLayer.set(GameCanvas.titleImage, GameCanvas.screenWidth >> 1, 1, 1, 0);
         this.canvas.addLayer(this.iconLayer, 2);
      }

      if (!transitioning) {
         if (Board.musicEnabled) {
            this.textLayer.setContent(new StringBuffer().append(GameCanvas.textLines[19]).append(" - ").append(GameCanvas.textLines[21]).toString(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
         } else {
            this.textLayer.setContent(new StringBuffer().append(GameCanvas.textLines[19]).append(" - ").append(GameCanvas.textLines[22]).toString(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
         }

         this.textLayer.originX = this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2 + 6;
         this.canvas.addLayer(this.textLayer, 3);
         // The ids are static, so each is assigned once and kept for later visits. setState(5)
         // followed by the same update pass's paint assigns them before any options key is
         // handled.
         if (musicSlotId == -1) {
            musicSlotId = nextSlotId++;
         }

         if (this.selectedIndex == 0) {
            this.cursorX = this.textLayer.originX + this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2;
         }

         if (this.canvas.soundEnabled) {
            this.textLayer.setContent(new StringBuffer().append(GameCanvas.textLines[20]).append(" - ").append(GameCanvas.textLines[21]).toString(), GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize);
         } else {
            this.textLayer.setContent(new StringBuffer().append(GameCanvas.textLines[20]).append(" - ").append(GameCanvas.textLines[22]).toString(), GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize);
         }

         this.textLayer.originX = this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2 + 6;
         this.canvas.addLayer(this.textLayer, 3);
         if (soundSlotId == -1) {
            soundSlotId = nextSlotId++;
         }

         if (this.selectedIndex == 1) {
            this.cursorX = this.textLayer.originX + this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2;
         }

         // With a single language this row is neither drawn nor given an id, so languageSlotId
         // stays -1 and reset takes id 2.
         if (GameCanvas.languageCodes.length > 1) {
            this.textLayer.setContent(new StringBuffer().append(GameCanvas.textLines[17]).append(" - ").append(GameCanvas.textLines[18]).toString(), GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize);
            this.textLayer.originX = this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2 + 6;
            this.canvas.addLayer(this.textLayer, 3);
            if (languageSlotId == -1) {
               languageSlotId = nextSlotId++;
            }
         }

         // Sits outside the language block. When languageSlotId is -1 this cannot match, because
         // up stops selectedIndex at 0 on this screen.
         if (this.selectedIndex == languageSlotId) {
            this.cursorX = this.textLayer.originX + this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2;
         }

         this.textLayer.setContent(GameCanvas.textLines[30], GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize);
         this.textLayer.originX = this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2 + 6;
         this.canvas.addLayer(this.textLayer, 3);
         if (resetSlotId == -1) {
            resetSlotId = nextSlotId++;
         }

         if (this.selectedIndex == resetSlotId) {
            this.cursorX = this.textLayer.originX + this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2;
         }

         // Only the left caption changes, and only while the reset row is selected.
         if (this.selectedIndex == resetSlotId) {
            this.leftLabel = GameCanvas.textLines[5];
            this.rightLabel = GameCanvas.textLines[6];
         } else {
            this.leftLabel = GameCanvas.textLines[23];
            this.rightLabel = GameCanvas.textLines[6];
         }

      }
   }

   /**
    * Sums the points of unlocked levels below levelLimit.
    */
   private void computeTotalPoints() {
      this.totalPoints = 0;

      // Levels at or above levelLimit add nothing, and the arrays must hold at least levelLimit
      // entries.
      for(int level = 0; level < this.gameData.levelLimit; ++level) {
         if (this.gameData.levelUnlocked[level]) {
            this.totalPoints += this.computeLevelPoints(level, this.gameData.bestScores[level], this.gameData.bestTimes[level]);
         }
      }

   }

   private void drawLevelSelect() {
      this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
      this.canvas.addLayer(this.fillLayer, 0);
      this.drawLevelInfo(this.selectedIndex);
   }

   /**
    * Minutes are not padded or capped. Example: 125 gives 2 minutes and 5 seconds, and since 5 <
    * 10 the ":0" branch yields "2:05". 600 gives "10:00".
    */
   public final String formatTime(int totalSeconds) {
      int minutes = totalSeconds / 60;
      int seconds;
      if ((seconds = totalSeconds % 60) < 10) {
         return new StringBuffer().append(minutes).append(":0").append(seconds).toString();
      } else {
         return new StringBuffer().append(minutes).append(":").append(seconds).toString();
      }
   }

   /**
    * Draws a highlighted header of text 10 plus the level as row-column, then the level name, then
    * the command rows, skipping text and cursor while transitioning.
    */
   private void drawPauseMenu() {
      this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
      this.canvas.addLayer(this.fillLayer, 0);
      if (!transitioning) {
         // Levels come in rows of five. For example, currentLevel 7 gives 7/5+1 = 2 and 1 + 7%5 =
         // 3, shown as "2-3".
         this.textLayer.setContent(new StringBuffer().append(GameCanvas.textLines[10]).append(" ").append(this.gameData.currentLevel / 5 + 1).append("-").append(1 + this.gameData.currentLevel % 5).toString(), GameCanvas.screenWidth / 2, 2);
         this.textLayer.highlight();
         this.canvas.addLayer(this.textLayer, 3);
         int nameY = 2 + (this.textLayer.measureHeight(this.textLayer.text, this.gameData) + 2);
         // Level names start at hintLines index 35, one per level, so levels 0..99 read indices
         // 35..134.
         this.textLayer.setContent(new StringBuffer().append("").append(GameCanvas.hintLines[35 + this.gameData.currentLevel]).toString(), GameCanvas.screenWidth / 2, nameY);
         this.canvas.addLayer(this.textLayer, 3);
         this.textLayer.measureHeight(this.textLayer.text, this.gameData);
      }

      if (!transitioning) {
         int row = 0;
         // Set one tileSize above the first row, because each row is placed at originY + tileSize.
         // The first row lands at screenHeight/2 - 2*tileSize, the same rowTop drawCursor uses in
         // state 2.
         this.textLayer.originY = GameCanvas.screenHeight / 2 - GameCanvas.tileSize * 3;

         for(int labelIndex = 0; labelIndex < menuLabelIds.length; ++labelIndex) {
            // In demo mode label 32 is skipped. row counts only drawn rows, so after the skip it
            // differs from labelIndex and menuCommandIds keeps the mapping for handleKey.
            if (!GameCanvas.demoMode || menuLabelIds[labelIndex] != 32) {
               this.textLayer.setContent(GameCanvas.textLines[menuLabelIds[labelIndex]], GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize);
               menuCommandIds[row] = (byte)menuLabelIds[labelIndex];
               this.canvas.addLayer(this.textLayer, 3);
               if (this.selectedIndex == row) {
                  // In state 2 cursorX is half the row width. drawCursor places one cursor
                  // to the right of the centre and one to the left, mirrored by this amount.
                  this.cursorX = this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2;
               }

               ++row;
            }
         }
      }

      ++this.animFrame;
      if (this.animFrame >= 8) {
         this.animFrame = 0;
      }

   }

   /**
    * Lower score and lower time both count as better here (<= against the stored best). If this
    * run is not better, or the level was not yet unlocked, the run's values replace the bests and
    * the old ones are kept in previousBestMoves and previousBestTime. The record flags then drive
    * the record marks in drawResults.
    */
   public final void applyTemporaryStats() {
      // A tie keeps the stored best. A record is taken when moveCount is lower or the level is
      // still locked, and the locked test only sees a first clear if this runs before setState(3)
      // marks the level unlocked.
      if (this.gameData.bestScores[this.gameData.currentLevel] <= this.canvas.player.moveCount && this.gameData.levelUnlocked[this.gameData.currentLevel]) {
         this.newMovesRecord = false;
      } else {
         this.newMovesRecord = true;
         this.previousBestMoves = this.gameData.bestScores[this.gameData.currentLevel];
         this.gameData.bestScores[this.gameData.currentLevel] = this.canvas.player.moveCount;
      }

      if (this.gameData.bestTimes[this.gameData.currentLevel] <= this.canvas.elapsedSeconds && this.gameData.levelUnlocked[this.gameData.currentLevel]) {
         this.newTimeRecord = false;
      } else {
         this.newTimeRecord = true;
         this.previousBestTime = this.gameData.bestTimes[this.gameData.currentLevel];
         // bestTimes holds shorts, so elapsedSeconds is narrowed to 16 bits here.
         this.gameData.bestTimes[this.gameData.currentLevel] = (short)this.canvas.elapsedSeconds;
      }

   }

   /**
    * Builds the completion line shown at the top of level select. Each of 100 levels earns 1000
    * when unlocked plus 500 for each target met, up to 2000 per level and 200000 in all.
    */
   private String computeCompletion() {
      int points = 0;

      for(int level = 0; level < 100; ++level) {
         if (this.gameData.levelUnlocked[level]) {
            points += 1000;
            if (this.gameData.bestTimes[level] <= this.gameData.targetTimes[level]) {
               points += 500;
            }

            if (this.gameData.bestScores[level] <= this.gameData.targetScores[level]) {
               points += 500;
            }
         }
      }

      // completion in tenths of a percent
      int tenths = points / 200;
      // Example: 30 unlocked levels, 10 within target time and 5 within target moves give 30000 +
      // 5000 + 2500 = 37500, and 37500/200 = 187 tenths, printed "18.7%". Meeting every target
      // gives 1000 tenths, printed "100.0%".
      return new StringBuffer().append("").append(tenths / 10).append(".").append(tenths % 10).append("% ").append(GameCanvas.textLines[15]).toString();
   }

   /**
    * The steps run in a fixed order. Input and redraw flags reset first, confirmation states clear
    * layers, and a finished level is recorded. Then currentState changes and per-state captions
    * and selection are set. When called from handleKey, the new screen is painted later in the
    * same update pass.
    */
   public final void setState(int state) {
      // Because every key is marked held, the key that caused this switch must be released before
      // it can act on the new screen.
      this.keyUpHeld = true;
      this.keyRightHeld = true;
      this.keyLeftHeld = true;
      this.keyDownHeld = true;
      this.keyFireHeld = true;
      this.keyActionHeld = true;
      this.keySoftHeld = true;
      this.needsRedraw = true;
      // update() paints and runs the startup timer only while menuState is 0.
      this.gameData.menuState = 0;
      this.fitsOnScreen = 0;
      this.iconSet = 0;
      this.animFrame = 0;
      // Confirmation states start from an empty layer list and set transitioning, which stops
      // paint from clearing layers until their confirm or cancel key resets it.
      if (state == 11 || state == 6 || state == 7) {
         this.canvas.clearLayers();
         transitioning = true;
      }

      // Only a completed, non-demo level is recorded. It is unlocked, highestUnlocked grows if
      // needed, levelLimit is recomputed and progress is saved. This runs even when state 3 is
      // already current.
      if (state == 3 && !this.canvas.levelFailed && !GameCanvas.demoMode) {
         this.gameData.levelUnlocked[this.gameData.currentLevel] = true;
         if (this.gameData.currentLevel > this.gameData.highestUnlocked) {
            this.gameData.highestUnlocked = this.gameData.currentLevel;
         }

         this.gameData.computeLevelLimit();
         this.gameData.saveProgress();
      }

      // Calling setState with the current state keeps previousState, so the way back is not lost.
      if (currentState != state) {
         previousState = currentState;
         currentState = state;
      }

      // Tune 3 restarts on entering the main menu or level select from state 11, 3, 4 or 10, and
      // only with music on. After that, currentTune is 0.
      if (state == 0 || state == 1) {
         if (previousState == 11) {
            if (this.canvas.currentTune != 0 && Board.musicEnabled) {
               ResourceReleaser.play(3);
               this.canvas.currentTune = 0;
            } else if (Board.musicEnabled) {
               ResourceReleaser.play(3);
            }
         } else if ((previousState == 3 || previousState == 4 || previousState == 10) && Board.musicEnabled) {
            ResourceReleaser.play(3);
            this.canvas.currentTune = 0;
         }
      }

      switch(currentState) {
      // Startup states: paint shows logoImage for -3 and splashImage for -2 through fadeImage, and
      // draws nothing of its own for -1.
      case -3:
         this.returnState = 0;
         break;
      case -2:
         break;
      case -1:
         this.returnState = 12;
         break;
      case 0:
         this.returnState = 0;
         this.gameData.computeLevelLimit();
         this.computeTotalPoints();
         this.leftLabel = GameCanvas.textLines[5];
         this.rightLabel = GameCanvas.textLines[4];
         previousState = 0;
         this.selectedIndex = 0;
         break;
      case 1:
         this.returnState = 0;
         this.scrollOffset = 0;
         this.gameData.computeLevelLimit();
         // Level select opens on the level last played.
         this.selectedIndex = this.gameData.currentLevel;
         this.computeTotalPoints();
         this.leftLabel = GameCanvas.textLines[5];
         this.rightLabel = GameCanvas.textLines[31];
         break;
      case 2:
         this.returnState = 2;
         this.leftLabel = GameCanvas.textLines[5];
         this.rightLabel = GameCanvas.textLines[6];
         this.selectedIndex = 0;
         break;
      case 3:
         // The right caption is empty in demo mode and after completing level 99. The state 3
         // handler for code 128 likewise does nothing in demo mode or on level 99.
         if (this.canvas.levelFailed) {
            this.leftLabel = GameCanvas.textLines[27];
            if (GameCanvas.demoMode) {
               this.rightLabel = "";
            } else {
               this.rightLabel = GameCanvas.hintLines[0];
            }
         } else if (GameCanvas.demoMode) {
            this.leftLabel = GameCanvas.textLines[27];
            this.rightLabel = "";
         } else if (this.gameData.currentLevel < 99) {
            this.leftLabel = GameCanvas.textLines[27];
            this.rightLabel = GameCanvas.hintLines[0];
         } else {
            this.leftLabel = GameCanvas.textLines[27];
            this.rightLabel = "";
         }
         break;
      case 4:
         this.leftLabel = GameCanvas.textLines[9];
         this.rightLabel = GameCanvas.hintLines[0];
         break;
      case 5:
         this.leftLabel = GameCanvas.textLines[5];
         this.rightLabel = GameCanvas.textLines[6];
         this.selectedIndex = 0;
         break;
      case 6:
      case 7:
      case 11:
         this.selectedIndex = 0;
         this.leftLabel = GameCanvas.textLines[7];
         this.rightLabel = GameCanvas.textLines[8];
         break;
      case 8:
         this.leftLabel = "";
         this.rightLabel = GameCanvas.textLines[6];
         this.selectedIndex = 0;
         listItems = null;
         break;
      case 9:
         this.leftLabel = "";
         this.rightLabel = GameCanvas.textLines[6];
         this.selectedIndex = 0;
         listItems = null;
         break;
      case 10:
         this.leftLabel = GameCanvas.textLines[27];
         this.rightLabel = "";
         break;
      case 12:
         this.leftLabel = null;
         this.rightLabel = null;
         // States 12 and 13 both pin previousState to 12, whatever state came before.
         previousState = 12;
         this.selectedIndex = 0;
         // languageImages is loaded here because the state 12 down key reads its length.
         GameCanvas.loadLanguageImages();
         // Example: listX 40 and tileSize 16 give cursorX 16. drawCursor then sets left to cursorX
         // + 5 = 21, so a tile-wide cursor ends 3 pixels before listX.
         this.cursorX = GameCanvas.listX - GameCanvas.tileSize - 3 - 5;
         this.shapeLayer.left = this.cursorX;
         break;
      case 13:
         this.leftLabel = GameCanvas.textLines[7];
         this.rightLabel = GameCanvas.textLines[8];
         previousState = 12;
         this.selectedIndex = 0;
         break;
      case 14:
         this.leftLabel = GameCanvas.textLines[27];
         this.rightLabel = GameCanvas.textLines[6];
         break;
      case 15:
         // The left caption appears only when a demo URL exists, matching the fire handler that
         // opens it.
         if (GameCanvas.hasDemoUrl) {
            this.leftLabel = GameCanvas.textLines[27];
            this.rightLabel = GameCanvas.textLines[6];
         } else {
            this.leftLabel = "";
            this.rightLabel = GameCanvas.textLines[6];
         }
      }

   }

   /**
    * Draws three stacked blocks: this run, the best, and the target. Each block has a moves value
    * beside icon 220 and a time beside icon 219. Each line's y derives from the previous
    * textLayer.originY, so inserting a line shifts everything below it.
    */
   private void drawResults() {
      this.shapeLayer.mode = 1;
      this.textLayer.setContent(new StringBuffer().append(GameCanvas.textLines[10]).append(" ").append(this.gameData.currentLevel / 5 + 1).append("-").append(1 + this.gameData.currentLevel % 5).toString(), GameCanvas.screenWidth / 2, 1);
      this.canvas.addLayer(this.textLayer, 3);
      this.textLayer.setContent(GameCanvas.hintLines[35 + this.gameData.currentLevel], GameCanvas.screenWidth / 2, this.textLayer.originY + 9);
      this.canvas.addLayer(this.textLayer, 3);
      // Headers advance by tileSize + halfTileSize and value rows by tileSize + 1. Icon tops sit
      // at originY + 2 of the value just placed.
      this.textLayer.setContent(GameCanvas.hintLines[1], GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize + this.gameData.halfTileSize);
      this.canvas.addLayer(this.textLayer, 3);
      this.textLayer.setContent(new StringBuffer().append("").append(this.canvas.player.moveCount).toString(), GameCanvas.screenWidth / 2 - GameCanvas.tileSize + 4, this.textLayer.originY + GameCanvas.tileSize + 1);
      this.canvas.addLayer(this.textLayer, 3);
      this.shapeLayer.frame = 220;
      this.shapeLayer.left = GameCanvas.screenWidth / 2 - GameCanvas.tileSize * 2 - 6;
      this.shapeLayer.top = this.textLayer.originY + 6 - 4;
      this.canvas.addLayer(this.shapeLayer, 3);
      if (this.newMovesRecord) {
         // fitsOnScreen counts paints 0..7 here, so the record mark shows frame 201 for counts
         // 0..3 and frame 202 for 4..7.
         this.shapeLayer.frame = 201 + this.fitsOnScreen / 4;
         this.shapeLayer.left -= GameCanvas.tileSize + 5;
         this.canvas.addLayer(this.shapeLayer, 3);
      }

      this.shapeLayer.frame = 219;
      this.shapeLayer.left = GameCanvas.screenWidth / 2 + 2;
      this.canvas.addLayer(this.shapeLayer, 3);
      this.textLayer.setContent(new StringBuffer().append("").append(this.formatTime(this.canvas.elapsedSeconds)).toString(), GameCanvas.screenWidth / 2 + GameCanvas.tileSize + 14, this.textLayer.originY);
      this.canvas.addLayer(this.textLayer, 3);
      if (this.newTimeRecord) {
         this.shapeLayer.frame = 201 + this.fitsOnScreen / 4;
         // Taking originX as the text centre, the time mark sits 7 pixels right of the time text's
         // right edge.
         this.shapeLayer.left = this.textLayer.originX + this.textLayer.measureWidth(this.textLayer.text, this.gameData) / 2 + 2 + 5;
         this.canvas.addLayer(this.shapeLayer, 3);
      }

      // Uses header 2 when neither record was set this run and header 3 when either was.
      if (!this.newTimeRecord && !this.newMovesRecord) {
         this.textLayer.setContent(GameCanvas.hintLines[2], GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize + this.gameData.halfTileSize);
      } else {
         this.textLayer.setContent(GameCanvas.hintLines[3], GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize + this.gameData.halfTileSize);
      }

      this.canvas.addLayer(this.textLayer, 3);
      // applyTemporaryStats has already written this run into bestScores, so after a record the
      // replaced value comes from previousBestMoves. Otherwise the stored best is shown.
      if (this.newMovesRecord) {
         this.textLayer.setContent(new StringBuffer().append("").append(this.previousBestMoves).toString(), GameCanvas.screenWidth / 2 - GameCanvas.tileSize + 4, this.textLayer.originY + GameCanvas.tileSize + 1);
      } else {
         this.textLayer.setContent(new StringBuffer().append("").append(this.gameData.bestScores[this.gameData.currentLevel]).toString(), GameCanvas.screenWidth / 2 - GameCanvas.tileSize + 4, this.textLayer.originY + GameCanvas.tileSize + 1);
      }

      this.canvas.addLayer(this.textLayer, 3);
      this.shapeLayer.frame = 220;
      this.shapeLayer.left = GameCanvas.screenWidth / 2 - GameCanvas.tileSize * 2 - 6;
      this.shapeLayer.top = this.textLayer.originY + 6 - 4;
      this.canvas.addLayer(this.shapeLayer, 3);
      this.shapeLayer.frame = 219;
      this.shapeLayer.left = GameCanvas.screenWidth / 2 + 2;
      this.canvas.addLayer(this.shapeLayer, 3);
      if (this.newTimeRecord) {
         this.textLayer.setContent(new StringBuffer().append("").append(this.formatTime(this.previousBestTime)).toString(), GameCanvas.screenWidth / 2 + GameCanvas.tileSize + 14, this.textLayer.originY);
      } else {
         this.textLayer.setContent(new StringBuffer().append("").append(this.formatTime(this.gameData.bestTimes[this.gameData.currentLevel])).toString(), GameCanvas.screenWidth / 2 + GameCanvas.tileSize + 14, this.textLayer.originY);
      }

      this.canvas.addLayer(this.textLayer, 3);
      this.textLayer.setContent(GameCanvas.hintLines[4], GameCanvas.screenWidth / 2, this.textLayer.originY + GameCanvas.tileSize + this.gameData.halfTileSize);
      this.canvas.addLayer(this.textLayer, 3);
      this.textLayer.setContent(new StringBuffer().append("").append(this.gameData.targetScores[this.gameData.currentLevel]).toString(), GameCanvas.screenWidth / 2 - GameCanvas.tileSize + 4, this.textLayer.originY + GameCanvas.tileSize);
      this.canvas.addLayer(this.textLayer, 3);
      this.shapeLayer.frame = 220;
      this.shapeLayer.left = GameCanvas.screenWidth / 2 - GameCanvas.tileSize * 2 - 6;
      this.shapeLayer.top = this.textLayer.originY + 6 - 4;
      this.canvas.addLayer(this.shapeLayer, 3);
      this.shapeLayer.frame = 219;
      this.shapeLayer.left = GameCanvas.screenWidth / 2 + 2;
      this.canvas.addLayer(this.shapeLayer, 3);
      this.textLayer.setContent(new StringBuffer().append("").append(this.formatTime(this.gameData.targetTimes[this.gameData.currentLevel])).toString(), GameCanvas.screenWidth / 2 + GameCanvas.tileSize + 14, this.textLayer.originY);
      this.canvas.addLayer(this.textLayer, 3);
      ++this.animFrame;
      if (this.animFrame >= 8) {
         this.animFrame = 0;
      }

      ++this.fitsOnScreen;
      if (this.fitsOnScreen >= 8) {
         this.fitsOnScreen = 0;
      }

   }

   /**
    * Clears layers unless a confirmation is showing, then sets fillLayer to a full-screen fill
    * that several states add at level 0. It then runs the per-state drawing, adds the cursor or
    * scroll arrows, then the soft keys, and clears needsRedraw.
    */
   private void paint() {
      if (!transitioning) {
         this.canvas.clearLayers();
      }

      this.shapeLayer.mode = 1;
      // One ColorLine is reused for all four border lines of state 4.
      ColorLine border = new ColorLine();
      this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
      switch(currentState) {
      case -3:
         this.gameData.fadeImage = this.gameData.logoImage;
         break;
      case -2:
         this.gameData.fadeImage = this.gameData.splashImage;
         break;
      case 0:
         this.drawMainMenu();
         break;
      case 1:
         this.drawLevelSelect();
         break;
      case 2:
         this.drawPauseMenu();
         break;
      case 3:
         this.canvas.addLayer(this.fillLayer, 0);
         if (this.canvas.levelFailed) {
            this.textLayer.setContent(GameCanvas.hintLines[5], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
            this.textLayer.highlight();
            this.canvas.addLayer(this.textLayer, 3);
         } else {
            this.drawResults();
         }
         break;
      case 4: {
         // Shows the whole level revealed behind a boxed message.
         this.canvas.grid.revealAll();
         this.canvas.drawWorld();
         this.textLayer.setContent(GameCanvas.textLines[28], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
         this.textLayer.highlight();
         int textWidth = this.textLayer.measureWidth(this.textLayer.text, this.gameData);
         int textHeight = this.textLayer.measureHeight(this.textLayer.text, this.gameData);
         // The box is 2 pixels wider than the text on each side and starts 3 pixels above originY.
         // Example: width 60, height 10, originX 88 and originY 100 give a box from x 56 to 120
         // and y 97 to 111.
         this.fillLayer.x = this.textLayer.originX - textWidth / 2 - 2;
         this.fillLayer.y = this.textLayer.originY - 3;
         this.fillLayer.width = textWidth + 4;
         this.fillLayer.height = textHeight + 4;
         this.canvas.addLayer(this.fillLayer, 3);
         this.canvas.addLayer(this.textLayer, 3);
         // Four lines in colour 255, 255, 0 trace the left, top, right and bottom edges of the
         // box.
         border.setColor(255, 255, 0);
         border.x1 = this.fillLayer.x;
         border.y1 = this.fillLayer.y;
         border.x2 = border.x1;
         border.y2 = this.fillLayer.y + this.fillLayer.height;
         this.canvas.addLayer(border, 3);
         border.x1 = this.fillLayer.x;
         border.y1 = this.fillLayer.y;
         border.x2 = this.fillLayer.x + this.fillLayer.width;
         border.y2 = border.y1;
         this.canvas.addLayer(border, 3);
         border.x1 = this.fillLayer.x + this.fillLayer.width;
         border.y1 = this.fillLayer.y;
         border.x2 = this.fillLayer.x + this.fillLayer.width;
         border.y2 = this.fillLayer.y + this.fillLayer.height;
         this.canvas.addLayer(border, 3);
         border.x1 = this.fillLayer.x;
         border.y1 = this.fillLayer.y + this.fillLayer.height;
         border.x2 = this.fillLayer.x + this.fillLayer.width;
         border.y2 = this.fillLayer.y + this.fillLayer.height;
         this.canvas.addLayer(border, 3);
         break;
      }
      case 5:
         this.drawOptionsMenu();
         break;
      case 6:
      case 7:
      case 11:
         this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
         this.canvas.addLayer(this.fillLayer, 0);
         this.textLayer.setContent(GameCanvas.textLines[11], GameCanvas.screenWidth / 2, GameCanvas.screenHeight >> 1);
         this.canvas.addLayer(this.textLayer, 3);
         break;
      case 8:
         this.drawHelp();
         break;
      case 9:
         this.drawAbout();
         break;
      case 10: {
         int lockedCount = 0;
         int slowCount = 0;
         int overScoreCount = 0;

         // A locked level counts in all three tallies, and an unlocked one counts only when over
         // its target time or moves. All three at 0 means every level is unlocked and within both
         // targets.
         for(int level = 0; level < 100; ++level) {
            if (!this.gameData.levelUnlocked[level]) {
               ++lockedCount;
               ++slowCount;
               ++overScoreCount;
            } else {
               if (this.gameData.bestTimes[level] > this.gameData.targetTimes[level]) {
                  ++slowCount;
               }

               if (this.gameData.bestScores[level] > this.gameData.targetScores[level]) {
                  ++overScoreCount;
               }
            }
         }

         this.canvas.addLayer(this.fillLayer, 0);
         if (lockedCount == 0 && slowCount == 0 && overScoreCount == 0) {
            this.textLayer.setContent(GameCanvas.hintLines[8], GameCanvas.screenWidth / 2, 2);
            this.textLayer.highlight();
            this.canvas.addLayer(this.textLayer, 3);
            this.textLayer.setContent(GameCanvas.hintLines[9], GameCanvas.screenWidth / 2, this.textLayer.originY + this.textLayer.measureHeight(this.textLayer.text, this.gameData), GameCanvas.screenWidth - 4);
            this.canvas.addLayer(this.textLayer, 3);
         } else {
            this.textLayer.setContent(GameCanvas.hintLines[10], GameCanvas.screenWidth / 2, 2);
            this.textLayer.highlight();
            this.canvas.addLayer(this.textLayer, 3);
            this.textLayer.setContent(GameCanvas.hintLines[11], GameCanvas.screenWidth / 2, this.textLayer.originY + this.textLayer.measureHeight(this.textLayer.text, this.gameData), GameCanvas.screenWidth - 4);
            // Each count is appended as "name: count|", and a final "|" and hintLines[12] close
            // the text.
            this.textLayer.text = new StringBuffer().append(this.textLayer.text).append(GameCanvas.hintLines[7]).append(": ").append(lockedCount).append("|").toString();
            this.textLayer.text = new StringBuffer().append(this.textLayer.text).append(GameCanvas.hintLines[14]).append(": ").append(slowCount).append("|").toString();
            this.textLayer.text = new StringBuffer().append(this.textLayer.text).append(GameCanvas.hintLines[13]).append(": ").append(overScoreCount).append("|").toString();
            this.textLayer.text = new StringBuffer().append(this.textLayer.text).append("|").append(GameCanvas.hintLines[12]).toString();
            this.canvas.addLayer(this.textLayer, 3);
         }
         break;
      }
      case 12:
         // The language cursor moves one tileSize per row from listY, raised by a quarter tile.
         this.shapeLayer.top = GameCanvas.listY + GameCanvas.tileSize * this.selectedIndex - (GameCanvas.tileSize >> 2);
         this.drawCursor();
         this.canvas.addLayer(this.shapeLayer, 3);
         break;
      case 13:
         this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
         this.canvas.addLayer(this.fillLayer, 0);
         this.textLayer.setContent(GameCanvas.textLines[24], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
         this.canvas.addLayer(this.textLayer, 3);
         break;
      case 14:
         this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
         this.canvas.addLayer(this.fillLayer, 0);
         this.textLayer.setContent(GameCanvas.textLines[26], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 2, GameCanvas.screenWidth - 4);
         this.canvas.addLayer(this.textLayer, 3);
         break;
      case 15:
         this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
         this.canvas.addLayer(this.fillLayer, 0);
         this.drawDemoMessage();
      }

      // Selection cursors belong to states 0, 2 and 5 and are skipped while transitioning, and
      // state 1 draws scroll arrows instead.
      if (currentState != 2 && currentState != 0 && currentState != 5) {
         if (currentState == 1) {
            this.drawScrollArrows();
         }
      } else if (!transitioning) {
         this.drawCursor();
      }

      // Startup states -3, -2 and -1 draw no soft keys.
      if (currentState != -3 && currentState != -2 && currentState != -1) {
         this.drawSoftKeys();
      }

      this.needsRedraw = false;
   }

   /**
    * Same layout and scrolling as drawHelp, using GameCanvas.title as text and hintTextHeight as
    * its own height cache. handleKey scrolls it exactly like help.
    */
   private void drawAbout() {
      this.shapeLayer.mode = 1;
      int textY = 8 + this.selectedIndex;
      this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
      this.canvas.addLayer(this.fillLayer, 0);
      this.textLayer.setContent(GameCanvas.title, GameCanvas.screenWidth / 2, textY - 2, GameCanvas.screenWidth - 4);
      this.textLayer.clipHeight = GameCanvas.listBottom;
      this.canvas.addLayer(this.textLayer, 2);
      this.fillLayer.set(0, 0, GameCanvas.screenWidth, 8, 0, 0, 0);
      this.canvas.addLayer(this.fillLayer, 3);
      if (this.selectedIndex < 0) {
         this.shapeLayer.frame = 196;
         this.shapeLayer.left = GameCanvas.screenWidth - GameCanvas.tileSize;
         this.shapeLayer.top = 0;
         this.canvas.addLayer(this.shapeLayer, 3);
      }

      if (this.hintTextHeight == 0) {
         this.hintTextHeight = TextItem.wrapText(this.textLayer.text, this.textLayer.maxWidth, 1).length * 9;
      }

      if (8 + this.selectedIndex + this.hintTextHeight > GameCanvas.listBottom) {
         this.shapeLayer.frame = 197;
         this.shapeLayer.left = GameCanvas.screenWidth - GameCanvas.tileSize;
         this.shapeLayer.top = GameCanvas.listBottom - GameCanvas.tileSize;
         this.canvas.addLayer(this.shapeLayer, 3);
         this.fitsOnScreen = 0;
      } else {
         this.fitsOnScreen = 1;
      }

   }

   /**
    * Draws softKeysImage bottom-left for a non-empty left caption and bottom-right for a non-empty
    * right one. Both captions are then centred half of iconLayer's width in from their side, 13
    * pixels above the bottom.
    */
   public final void drawSoftKeys() {
      if (this.leftLabel != null && this.leftLabel.length() != 0) {
         this.iconLayer.set(this.gameData.softKeysImage, 0, GameCanvas.screenHeight, 0, 2);
         this.canvas.addLayer(this.iconLayer, 3);
      }

      if (this.rightLabel != null && this.rightLabel.length() != 0) {
         this.iconLayer.set(this.gameData.softKeysImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 2, 2);
         this.canvas.addLayer(this.iconLayer, 3);
      }

      if (this.leftLabel != null || this.rightLabel != null) {
         this.textLayer.setContent(this.leftLabel, this.iconLayer.getWidth() / 2, GameCanvas.screenHeight - 9 - 4);
         this.canvas.addLayer(this.textLayer, 3);
         this.textLayer.setContent(this.rightLabel, GameCanvas.screenWidth - this.iconLayer.getWidth() / 2, GameCanvas.screenHeight - 9 - 4);
         this.canvas.addLayer(this.textLayer, 3);
      }
   }

   /**
    * Points of a level from its best score and time, floored at 0; locked levels give 0. Example:
    * level 7 is in row 7/5+1 = 2, so the base is 60000 + 10000 = 70000. With score 100 and time
    * 300 this gives (70000 - 30000) / 10 = 4000. Any score*time above the base gives 0.
    */
   private int computeLevelPoints(int level, int score, int time) {
      if (!this.gameData.levelUnlocked[level]) {
         return 0;
      } else {
         int points = (60000 + 5000 * (level / 5 + 1) - score * time) / 10;
         return points < 0 ? 0 : points;
      }
   }

   /**
    * Draws, top to bottom, the completion line, a highlighted row-column header, the level name,
    * its points, a strip of the five levels in its row, then best versus target moves and time.
    * Each y is built from the heights of the lines above.
    */
   private void drawLevelInfo(int level) {
      this.textLayer.setContent(this.computeCompletion(), GameCanvas.screenWidth / 2, 0);
      this.canvas.addLayer(this.textLayer, 3);
      int y = this.textLayer.measureHeight(this.textLayer.text, this.gameData);
      y += 2;
      this.textLayer.setContent(new StringBuffer().append(GameCanvas.textLines[10]).append(" ").append(level / 5 + 1).append("-").append(1 + level % 5).toString(), GameCanvas.screenWidth / 2, y);
      this.textLayer.highlight();
      this.canvas.addLayer(this.textLayer, 3);
      y += this.textLayer.measureHeight(this.textLayer.text, this.gameData);
      this.textLayer.setContent(new StringBuffer().append("").append(GameCanvas.hintLines[35 + level]).toString(), GameCanvas.screenWidth / 2, y);
      this.canvas.addLayer(this.textLayer, 3);
      y += this.textLayer.measureHeight(this.textLayer.text, this.gameData) + 1;
      this.textLayer.setContent(new StringBuffer().append(GameCanvas.hintLines[16]).append(": ").append(this.computeLevelPoints(level, this.gameData.bestScores[level], this.gameData.bestTimes[level])).toString(), GameCanvas.screenWidth / 2, y);
      this.canvas.addLayer(this.textLayer, 3);
      this.shapeLayer.mode = 2;
      this.shapeLayer.scale = 3;
      // first level of the row of five
      int rowStart;
      for(rowStart = level; rowStart % 5 != 0; --rowStart) {
      }

      // The selected level uses frame 69 when unlocked and 68 when locked, and the others 67 or
      // 66. With screenWidth 176 the five anchors are 29, 59, 88, 117 and 147 before subtracting
      // tileSize.
      for(int column = 0; column < 5; ++column) {
         if (level % 5 == column) {
            if (this.gameData.levelUnlocked[level]) {
               this.shapeLayer.frame = 69;
            } else {
               this.shapeLayer.frame = 68;
            }
         } else if (this.gameData.levelUnlocked[rowStart + column]) {
            this.shapeLayer.frame = 67;
         } else {
            this.shapeLayer.frame = 66;
         }

         switch(column) {
         case 0:
            this.shapeLayer.left = GameCanvas.screenWidth / 6;
            break;
         case 1:
            this.shapeLayer.left = GameCanvas.screenWidth / 2 - GameCanvas.screenWidth / 6;
            break;
         case 2:
            this.shapeLayer.left = GameCanvas.screenWidth / 2;
            break;
         case 3:
            this.shapeLayer.left = GameCanvas.screenWidth / 2 + GameCanvas.screenWidth / 6;
            break;
         case 4:
            this.shapeLayer.left = GameCanvas.screenWidth - GameCanvas.screenWidth / 6;
         }

         this.shapeLayer.left -= GameCanvas.tileSize;
         this.shapeLayer.top = GameCanvas.screenHeight / 2 - GameCanvas.tileSize;
         // levelSelectImage goes under each box at level 1, and the box itself at level 3.
         this.iconLayer.set(this.gameData.levelSelectImage, this.shapeLayer.left, this.shapeLayer.top + GameCanvas.tileSize, 0, 1);
         this.canvas.addLayer(this.iconLayer, 1);
         this.canvas.addLayer(this.shapeLayer, 3);
      }

      int scoreY = this.shapeLayer.top + GameCanvas.tileSize * 3 - 2;
      this.textLayer.setContent(GameCanvas.hintLines[17], GameCanvas.screenWidth / 2, scoreY);
      this.canvas.addLayer(this.textLayer, 3);
      scoreY += this.textLayer.measureHeight(this.textLayer.text, this.gameData);
      this.shapeLayer.mode = 1;
      // Met-target frames 218 and 217 need a best within target on an unlocked level, otherwise
      // 220 and 219 show. The best is printed left of the icon and the target right of it.
      if (this.gameData.bestScores[level] <= this.gameData.targetScores[level] && this.gameData.levelUnlocked[level]) {
         this.shapeLayer.frame = 218;
      } else {
         this.shapeLayer.frame = 220;
      }

      this.shapeLayer.left = GameCanvas.screenWidth / 2 - this.gameData.halfTileSize;
      this.shapeLayer.top = scoreY + 3;
      this.textLayer.setContent(new StringBuffer().append("").append(this.gameData.bestScores[level]).toString(), GameCanvas.screenWidth / 2 - GameCanvas.tileSize - 6, scoreY + this.gameData.halfTileSize - 4);
      this.canvas.addLayer(this.shapeLayer, 3);
      this.canvas.addLayer(this.textLayer, 3);
      this.textLayer.setContent(new StringBuffer().append("").append(this.gameData.targetScores[level]).toString(), GameCanvas.screenWidth / 2 + GameCanvas.tileSize + 6, scoreY + this.gameData.halfTileSize - 4);
      this.canvas.addLayer(this.textLayer, 3);
      int timeY = scoreY + GameCanvas.tileSize;
      this.shapeLayer.mode = 1;
      if (this.gameData.bestTimes[level] <= this.gameData.targetTimes[level] && this.gameData.levelUnlocked[level]) {
         this.shapeLayer.frame = 217;
      } else {
         this.shapeLayer.frame = 219;
      }

      this.shapeLayer.left = GameCanvas.screenWidth / 2 - this.gameData.halfTileSize;
      this.shapeLayer.top = timeY + 3;
      this.textLayer.setContent(new StringBuffer().append("").append(this.formatTime(this.gameData.bestTimes[level])).toString(), GameCanvas.screenWidth / 2 - GameCanvas.tileSize - 6, timeY + this.gameData.halfTileSize - 4);
      this.canvas.addLayer(this.shapeLayer, 3);
      this.canvas.addLayer(this.textLayer, 3);
      this.textLayer.setContent(new StringBuffer().append("").append(this.formatTime(this.gameData.targetTimes[level])).toString(), GameCanvas.screenWidth / 2 + GameCanvas.tileSize + 6, timeY + this.gameData.halfTileSize - 4);
      this.canvas.addLayer(this.textLayer, 3);
   }

   /**
    * Applies one key code (1 up, 2 right, 4 down, 8 left, 16 fire, 64 action, 128 soft) to the
    * current state, then clears canvas.inputFlags. column is the selected level's place in its row
    * of five and is used only by level select.
    */
   private void handleKey(int key) {
      int column = this.selectedIndex % 5;
      switch(currentState) {
      case 0:
         switch(key) {
         case 1:
            if (this.selectedIndex > 0) {
               --this.selectedIndex;
               this.needsRedraw = true;
            }
            break;
         case 4:
            if (this.selectedIndex < 5 && GameCanvas.hasPortalUrl || this.selectedIndex < 4 && !GameCanvas.hasPortalUrl) {
               ++this.selectedIndex;
               this.needsRedraw = true;
            }
            break;
         case 16:
         case 64:
            switch(this.selectedIndex) {
            case 0:
               // Without debug mode and with levelLimit at or below -1, this starts level 0 at
               // once instead of opening level select.
               if (!GameCanvas.debugMode && this.gameData.levelLimit <= -1) {
                  this.canvas.reset();
                  this.canvas.loadLevel(0);
                  this.gameData.startLevel();
               } else {
                  this.setState(1);
               }
               break;
            case 1:
               this.setState(5);
               break;
            case 2:
               this.setState(8);
               break;
            case 3:
               this.setState(9);
               break;
            case 4:
               // Index 4 is the portal row only when that row is drawn. Otherwise it is the last
               // row and opens state 6 like index 5.
               if (GameCanvas.hasPortalUrl) {
                  this.setState(14);
               } else {
                  this.setState(6);
               }
               break;
            case 5:
               this.setState(6);
            }
            break;
         // Code 128 opens the state 6 confirmation from any row.
         case 128:
            this.setState(6);
         }
         break;
      case 1:
         switch(key) {
         case 1:
            // Up and down move a whole row of five, left and right one column, and right and down
            // stop at levelLimit - 1 unless debug mode is on. Example: levelLimit 12 at level 7
            // allows right to 8 but blocks down, since 12 > 11.
            if (this.selectedIndex > 4) {
               this.selectedIndex -= 5;
               this.needsRedraw = true;
            }

            this.drawLevelInfo(this.selectedIndex);
            break;
         case 2:
            if (column < 4 && (GameCanvas.debugMode || this.selectedIndex + 1 <= this.gameData.levelLimit - 1)) {
               ++this.selectedIndex;
               this.needsRedraw = true;
            }

            this.drawLevelInfo(this.selectedIndex);
            break;
         case 4:
            if (this.selectedIndex < 95 && (GameCanvas.debugMode || this.selectedIndex + 5 <= this.gameData.levelLimit - 1)) {
               this.selectedIndex += 5;
               this.needsRedraw = true;
            }

            this.drawLevelInfo(this.selectedIndex);
            break;
         case 8:
            if (column > 0) {
               --this.selectedIndex;
               this.needsRedraw = true;
            }

            this.drawLevelInfo(this.selectedIndex);
            break;
         case 16:
         case 64:
            // reset, loadLevel and startLevel together start a level from scratch. The same three
            // calls retry or advance a level elsewhere.
            this.gameData.currentLevel = this.selectedIndex;
            this.canvas.reset();
            this.canvas.loadLevel(this.selectedIndex);
            this.gameData.startLevel();
            break;
         case 128:
            this.setState(0);
         }
         break;
      case 2:
         switch(key) {
         case 1:
            if (this.selectedIndex > 0) {
               --this.selectedIndex;
               this.needsRedraw = true;
            }
            break;
         case 4:
            // There are six pause rows, or five in demo mode, so the last index is 5 or 4.
            int lastRow = 5;
            if (GameCanvas.demoMode) {
               --lastRow;
            }

            if (this.selectedIndex < lastRow) {
               ++this.selectedIndex;
               this.needsRedraw = true;
            }
            break;
         case 16:
         case 64:
            // Dispatches on the label id of the selected row rather than on its index, because
            // demo mode removes a row.
            switch(menuCommandIds[this.selectedIndex]) {
            case 1:
               this.setState(5);
               break;
            case 3:
               this.setState(8);
               break;
            case 12:
               // Id 12 calls startLevel without reloading and sets the in-game captions on
               // gameData.screenManager.
               this.gameData.startLevel();
               this.gameData.screenManager.leftLabel = GameCanvas.textLines[0];
               this.gameData.screenManager.rightLabel = GameCanvas.hintLines[18];
               break;
            case 13:
               this.canvas.reset();
               this.canvas.loadLevel(this.gameData.currentLevel);
               this.gameData.startLevel();
               break;
            // Ids 14 and 32 both open the state 11 confirmation. selectedOption records whether
            // confirming goes to state 0 or state 1.
            case 14:
               this.setState(11);
               this.selectedOption = 0;
               break;
            case 32:
               this.setState(11);
               this.selectedOption = 1;
            }
            break;
         case 128:
            this.gameData.startLevel();
         }
         break;
      case 3:
         switch(key) {
         case 16:
         case 64:
            // After a level, fire retries a failed level, shows the demo message after the last
            // demo level, shows the final screen after level 99, or moves on.
            if (this.canvas.levelFailed) {
               this.canvas.reset();
               this.canvas.loadLevel(this.gameData.currentLevel);
               this.gameData.startLevel();
            } else if (GameCanvas.demoMode && this.gameData.currentLevel >= GameCanvas.startLevels - 1) {
               this.setState(15);
            } else if (this.gameData.currentLevel == 99) {
               this.setState(10);
            } else if (this.gameData.currentLevel < 99) {
               if (this.gameData.currentLevel % 5 == 4 && this.gameData.currentLevel + 1 >= this.gameData.levelLimit) {
                  // end of row without access to the next one: go to the first unfinished level of this row
                  this.gameData.currentLevel -= 4;

                  // Example: finishing level 9 with levelLimit 10 drops currentLevel to 5. With 5
                  // and 6 unlocked and 7 locked, level 7 is loaded.
                  while(this.gameData.levelUnlocked[this.gameData.currentLevel]) {
                     ++this.gameData.currentLevel;
                  }

                  this.canvas.reset();
                  this.canvas.loadLevel(this.gameData.currentLevel);
                  this.gameData.startLevel();
               } else {
                  ++this.gameData.currentLevel;
                  this.canvas.reset();
                  this.canvas.loadLevel(this.gameData.currentLevel);
                  this.gameData.startLevel();
               }
            }
            break;
         case 128:
            if (!GameCanvas.demoMode && this.gameData.currentLevel != 99) {
               this.setState(1);
            }
         }
         break;
      case 4:
         switch(key) {
         case 16:
         case 64:
            this.canvas.reset();
            this.canvas.loadLevel(this.gameData.currentLevel);
            this.gameData.startLevel();
            break;
         case 128:
            this.setState(1);
         }
         break;
      case 5:
         switch(key) {
         case 1:
            if (this.selectedIndex > 0) {
               --this.selectedIndex;
               this.needsRedraw = true;
            }
            break;
         case 4:
            // nextSlotId equals the number of option rows once drawOptionsMenu has run.
            if (this.selectedIndex < nextSlotId - 1) {
               ++this.selectedIndex;
               this.needsRedraw = true;
            }
            break;
         case 16:
         case 64:
            // Music and sound toggle in place and redraw. Sound is saved here, while music goes
            // through the canvas methods.
            if (this.selectedIndex == musicSlotId) {
               if (Board.musicEnabled) {
                  this.canvas.disableMusic();
               } else {
                  this.canvas.enableMusic();
               }

               this.needsRedraw = true;
               previousState = 0;
            } else if (this.selectedIndex == soundSlotId) {
               if (this.canvas.soundEnabled) {
                  this.canvas.soundEnabled = false;
                  this.gameData.saveProgress();
               } else {
                  this.canvas.soundEnabled = true;
                  this.gameData.saveProgress();
               }

               this.needsRedraw = true;
               previousState = 0;
            } else if (this.selectedIndex == languageSlotId) {
               // Languages cycle with wrap-around, so with three languages index 2 steps back to
               // 0.
               ++GameCanvas.languageIndex;
               if (GameCanvas.languageIndex > GameCanvas.languageCodes.length - 1) {
                  GameCanvas.languageIndex = 0;
               }

               // After a language change, the cached wrapped-text heights are reset to 0. The
               // help, about and demo screens then remeasure their text in the new language.
               GameCanvas.loadDemoStrings();
               GameCanvas.loadLanguage(GameCanvas.languageIndex);
               this.gameData.saveProgress();
               this.needsRedraw = true;
               this.messageTextHeight = 0;
               this.hintTextHeight = 0;
            } else if (this.selectedIndex == resetSlotId) {
               // Reset goes through the state 7 confirmation rather than acting at once.
               this.setState(7);
            }
            break;
         case 128:
            // Returns to whichever of the main or pause menu opened options.
            this.setState(this.returnState);
         }
         break;
      case 6:
         switch(key) {
         // In the confirmation states 64 confirms and 128 cancels. Both clear transitioning first,
         // so the next screen clears its layers again.
         case 64:
            transitioning = false;
            this.gameData.quitGame();
            break;
         case 128:
            transitioning = false;
            this.setState(0);
         }
         break;
      case 7:
         switch(key) {
         case 64:
            transitioning = false;
            // After a reset returnState is forced to 0, so leaving options then goes to the main
            // menu.
            this.gameData.resetProgress();
            this.returnState = 0;
            this.setState(5);
            break;
         case 128:
            transitioning = false;
            this.setState(5);
         }
         break;
      case 8:
         switch(key) {
         case 1:
            if (this.selectedIndex < 0) {
               // Each press scrolls rowsVisible lines of 9 pixels. All steps are equal, so up
               // brings the offset back exactly to 0, and down stops once the text fits. update()
               // repeats these keys while held in states 8 and 9.
               this.selectedIndex += GameCanvas.rowsVisible * 9;
               this.needsRedraw = true;
            }
            break;
         case 4:
            if (this.fitsOnScreen == 0) {
               this.selectedIndex -= GameCanvas.rowsVisible * 9;
               this.needsRedraw = true;
            }
            break;
         case 128:
            this.setState(previousState);
         }
         break;
      case 9:
         switch(key) {
         case 1:
            if (this.selectedIndex < 0) {
               this.selectedIndex += GameCanvas.rowsVisible * 9;
               this.needsRedraw = true;
            }
            break;
         case 4:
            if (this.fitsOnScreen == 0) {
               this.selectedIndex -= GameCanvas.rowsVisible * 9;
               this.needsRedraw = true;
            }
            break;
         case 128:
            this.setState(previousState);
         }
         break;
      case 10:
         switch(key) {
         case 16:
         case 64:
            // Fire leads to level select while any level is locked, and to the main menu
            // otherwise.
            boolean allUnlocked = true;

            for(int level = 0; level < 100; ++level) {
               if (!this.gameData.levelUnlocked[level]) {
                  allUnlocked = false;
               }
            }

            if (!allUnlocked) {
               this.setState(1);
            } else {
               this.setState(0);
            }
         }
         break;
      case 11:
         switch(key) {
         case 64:
            transitioning = false;
            // Confirm goes to the state the pause row stored, and cancel returns to the previous
            // screen.
            this.setState(this.selectedOption);
            break;
         case 128:
            transitioning = false;
            this.setState(previousState);
         }
         break;
      case 12:
         switch(key) {
         case 1:
            if (this.selectedIndex > 0) {
               --this.selectedIndex;
               this.needsRedraw = true;
            }
            break;
         case 4:
            // languageImages is loaded when entering state 12 and set to null once a language is
            // chosen.
            if (this.selectedIndex < GameCanvas.languageImages.length - 1) {
               ++this.selectedIndex;
               this.needsRedraw = true;
            }
            break;
         case 16:
         case 64:
            // Choosing a language releases the list images, loads its strings and clears firstRun,
            // which update() checks before showing this screen. It then saves and moves on to the
            // music prompt.
            GameCanvas.languageImages = null;
            GameCanvas.listFooterImage = null;
            GameCanvas.languageIndex = (byte)this.selectedIndex;
            GameCanvas.loadDemoStrings();
            GameCanvas.loadLanguage(this.selectedIndex);
            GameCanvas.firstRun = false;
            this.gameData.saveProgress();
            this.setState(13);
            this.needsRedraw = true;
         }
         break;
      case 13:
         // Music prompt: 64 turns music on and 128 turns it off, and both open the main menu.
         if (key == 64) {
            this.canvas.enableMusic();
            this.setState(0);
         }

         if (key == 128) {
            this.canvas.disableMusic();
            this.setState(0);
         }
         break;
      case 14:
         if (key == 64) {
            // Opens the portal URL through GMIDlet, then returns to the main menu.
            GMIDlet.openUrl(GameCanvas.portalUrl);
            this.setState(0);
         }

         if (key == 128) {
            this.setState(0);
         }
         break;
      case 15:
         switch(key) {
         // Scrolls like help, but update() does not repeat keys in this state, so each step needs
         // a new press.
         case 1:
            if (this.selectedIndex < 0) {
               this.selectedIndex += GameCanvas.rowsVisible * 9;
               this.needsRedraw = true;
            }
            break;
         case 4:
            if (this.fitsOnScreen == 0) {
               this.selectedIndex -= GameCanvas.rowsVisible * 9;
               this.needsRedraw = true;
            }
            break;
         case 16:
         case 64:
            if (GameCanvas.hasDemoUrl) {
               GMIDlet.openUrl(GameCanvas.demoUrl);
            }
            break;
         case 128:
            // setState(0) plays no tune when coming from state 15, so tune 3 is started here.
            this.setState(0);
            ResourceReleaser.play(3);
         }
      }

      // Clearing inputFlags here matters because update() reads the bits one after another. After
      // one key is handled, the later checks in the same update see 0 and mark their keys as
      // released. So at most one key acts per update, and any other key still held fires on a
      // later update.
      this.canvas.inputFlags = 0;
   }

   /**
    * Checks the seven key bits in a fixed order, and each fires handleKey only on a press after a
    * release. It then paints when needed and runs the startup timer.
    */
   public final void update() {
      if ((this.canvas.inputFlags & 1) != 0) {
         // On the help and about screens, up and down fire on every pass while held, giving
         // continuous scrolling.
         if (!this.keyUpHeld || currentState == 8 || currentState == 9) {
            this.handleKey(1);
         }

         this.keyUpHeld = true;
      } else {
         this.keyUpHeld = false;
      }

      if ((this.canvas.inputFlags & 4) != 0) {
         if (!this.keyDownHeld || currentState == 8 || currentState == 9) {
            this.handleKey(4);
         }

         this.keyDownHeld = true;
      } else {
         this.keyDownHeld = false;
      }

      if ((this.canvas.inputFlags & 8) != 0) {
         if (!this.keyLeftHeld) {
            this.handleKey(8);
         }

         this.keyLeftHeld = true;
      } else {
         this.keyLeftHeld = false;
      }

      if ((this.canvas.inputFlags & 2) != 0) {
         if (!this.keyRightHeld) {
            this.handleKey(2);
         }

         this.keyRightHeld = true;
      } else {
         this.keyRightHeld = false;
      }

      if ((this.canvas.inputFlags & 16) != 0) {
         if (!this.keyFireHeld) {
            this.handleKey(16);
         }

         this.keyFireHeld = true;
      } else {
         this.keyFireHeld = false;
      }

      if ((this.canvas.inputFlags & 64) != 0) {
         if (!this.keyActionHeld) {
            this.handleKey(64);
         }

         this.keyActionHeld = true;
      } else {
         this.keyActionHeld = false;
      }

      if ((this.canvas.inputFlags & 128) != 0) {
         if (!this.keySoftHeld) {
            this.handleKey(128);
         }

         this.keySoftHeld = true;
      } else {
         this.keySoftHeld = false;
      }

      // Nothing is painted or timed unless gameData.menuState is 0, which setState sets.
      if (this.gameData.menuState == 0) {
         if (currentState == 12) {
            this.needsRedraw = true;
         }

         if (this.needsRedraw) {
            this.paint();
         }

         // setState reset fitsOnScreen, so each startup state lasts 51 passes. -3 moves to -2. -2
         // and -1 release the splash, load assets, and open language selection on a first run with
         // several languages, or the music prompt otherwise.
         if (currentState == -3 || currentState == -2 || currentState == -1) {
            ++this.fitsOnScreen;
            if (this.fitsOnScreen > 50) {
               if (currentState == -3) {
                  this.setState(-2);
               } else if (currentState == -2) {
                  this.gameData.releaseSplash();
                  this.gameData.loadAssets();
                  if (GameCanvas.firstRun && GameCanvas.languageCount > 1) {
                     this.setState(12);
                  } else {
                     this.setState(13);
                  }
               } else {
                  this.gameData.releaseSplash();
                  this.gameData.loadAssets();
                  if (GameCanvas.firstRun && GameCanvas.languageCount > 1) {
                     this.setState(12);
                  } else {
                     this.setState(13);
                  }
               }
            }
         }
      }

   }

   /**
    * Shows an up arrow when a row above exists (selectedIndex > 4) and a down arrow while
    * selectedIndex < levelLimit - 5. Both sit halfTileSize from the left edge, around the level
    * strip.
    */
   private void drawScrollArrows() {
      this.shapeLayer.mode = 1;
      this.shapeLayer.scale = 3;
      int upY = GameCanvas.screenHeight / 2 - GameCanvas.tileSize - GameCanvas.tileSize;
      if (this.selectedIndex > 4) {
         this.shapeLayer.frame = 196;
         this.shapeLayer.left = this.gameData.halfTileSize;
         this.shapeLayer.top = upY - this.scrollOffset / 3;
         this.canvas.addLayer(this.shapeLayer, 3);
      }

      int downY = upY + (2 * GameCanvas.tileSize + this.gameData.halfTileSize);
      if (this.selectedIndex < this.gameData.levelLimit - 5) {
         this.shapeLayer.frame = 197;
         this.shapeLayer.left = this.gameData.halfTileSize;
         this.shapeLayer.top = downY + this.scrollOffset / 3;
         this.canvas.addLayer(this.shapeLayer, 3);
      }

   }

   /**
    * cursorX is the cursor's horizontal position. State 12 gets its top from paint() and its
    * left from setState(12), so only the left-side frame is drawn for it.
    */
   private void drawCursor() {
      int rowTop = 0;
      switch(currentState) {
      case 0:
         rowTop = GameCanvas.screenHeight / 2 - 8;
         break;
      case 2:
         rowTop = GameCanvas.screenHeight / 2 - GameCanvas.tileSize * 2;
         break;
      case 5:
         rowTop = GameCanvas.screenHeight / 2 + 2;
      }

      this.shapeLayer.mode = 1;
      if (currentState != 12) {
         // Example in state 0 with screenHeight 208 and tileSize 16: rowTop is 96, so row 2 gets
         // top 96 + 32 + 2 = 130.
         this.shapeLayer.top = rowTop + this.selectedIndex * GameCanvas.tileSize + 2;
      }

      if (currentState == 2) {
         // In state 2 the right cursor sits 5 pixels past the centred row's right edge. The left
         // cursor, set below, ends 5 pixels before its left edge.
         this.shapeLayer.left = GameCanvas.screenWidth / 2 + this.cursorX + 5;
      } else {
         this.shapeLayer.left = this.cursorX + 5;
      }

      this.shapeLayer.frame = 71 + this.iconSet;
      if (currentState != 12) {
         this.canvas.addLayer(this.shapeLayer, 3);
      }

      if (currentState == 2 || currentState == 12) {
         this.shapeLayer.frame = 65 + this.iconSet;
         if (currentState != 12) {
            this.shapeLayer.left = GameCanvas.screenWidth / 2 - this.cursorX - GameCanvas.tileSize - 5;
         }

         this.canvas.addLayer(this.shapeLayer, 3);
      }

   }

   /**
    * Draws like drawHelp, but with the text at 8 + selectedIndex. Outside demo mode, state 15
    * paints only the full-screen fill.
    */
   private void drawDemoMessage() {
      if (GameCanvas.demoMode) {
         this.shapeLayer.mode = 1;
         int textY = 8 + this.selectedIndex;
         this.fillLayer.set(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 0);
         this.canvas.addLayer(this.fillLayer, 0);
         this.textLayer.setContent(GameCanvas.demoMessage, GameCanvas.screenWidth / 2, textY, GameCanvas.screenWidth - 4);
         this.textLayer.clipHeight = GameCanvas.listBottom;
         this.canvas.addLayer(this.textLayer, 2);
         this.fillLayer.set(0, 0, GameCanvas.screenWidth, 8, 0, 0, 0);
         this.canvas.addLayer(this.fillLayer, 3);
         if (this.selectedIndex < 0) {
            this.shapeLayer.frame = 196;
            this.shapeLayer.left = GameCanvas.screenWidth - GameCanvas.tileSize;
            this.shapeLayer.top = 0;
            this.canvas.addLayer(this.shapeLayer, 3);
         }

         if (this.messageTextHeight == 0) {
            this.messageTextHeight = TextItem.wrapText(this.textLayer.text, this.textLayer.maxWidth, 1).length * 9;
         }

         if (8 + this.selectedIndex + this.messageTextHeight > GameCanvas.listBottom) {
            this.shapeLayer.frame = 197;
            this.shapeLayer.left = GameCanvas.screenWidth - GameCanvas.tileSize;
            this.shapeLayer.top = GameCanvas.listBottom - GameCanvas.tileSize;
            this.canvas.addLayer(this.shapeLayer, 3);
            this.fitsOnScreen = 0;
         } else {
            this.fitsOnScreen = 1;
         }

      }
   }

   static {
      // Slot ids start at -1, meaning drawOptionsMenu has not yet assigned them.
      nextSlotId = 0;
      musicSlotId = -1;
      soundSlotId = -1;
      languageSlotId = -1;
      resetSlotId = -1;
      listItems = null;
      menuLabelIds = new int[]{12, 13, 32, 1, 3, 14};
      // Ten entries are enough for the six pause rows.
      menuCommandIds = new byte[10];
      transitioning = false;
   }
}
