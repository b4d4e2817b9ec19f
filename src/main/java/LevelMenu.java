/*
 * Runs the level loop of the pipe puzzle. runGame loads the saved level into a full-screen
 * GameBoard and shows it until a key is pressed. It then polls game.keyStates every 25 ms, passes
 * key codes 1 to 5 to the board, updates and repaints it, and plays tones chosen by the status
 * text. A solved board advances and saves the level, a timeout or giving up costs a life, and the
 * pause menu can quit. One Player is held in music and is stopped before each new track and when a
 * level ends, while the wait helpers keep a held key from carrying over into the next screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class LevelMenu {

  /**
   * Reads clock and main from CrazePipes.instance, so that instance must be set before a LevelMenu
   * is built; the board spans the whole screen.
   */
  public LevelMenu() {
    clock = CrazePipes.instance.clock;
    game = CrazePipes.instance.main;
    board = new GameBoard(0, 0, game.screenWidth, game.screenHeight);
  }

  /**
   * Plays a tone at volume 99 only when sound is switched on; the note is a MIDI note number and
   * the duration is in milliseconds, and any failure of the device is ignored.
   */
  private static void playTone(int note, int duration) {
    if (CrazePipes.instance.soundstate) {
      try {
        Manager.playTone(note, duration, 99);
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Stops and closes the current player and drops the reference so the next track starts from a
   * fresh player; errors from stop or close are ignored, and the field is cleared either way.
   */
  private void stopMusic() {
    if (music != null) {
      try {
        music.stop();
        music.close();
      }
      catch (Exception e) {
      }
      music = null;
      System.gc();
    }
  }

  /**
   * Builds a resource path from a bare name, so "victory" loads /victory.mid, after releasing any
   * track still playing.
   */
  private void playMusic(String filename) {
    stopMusic();
    music = game.playMusic("/" + filename + ".mid", 1);
  }

  /**
   * Polls every 5 ms until no key is held; if nothing is pressed it returns after one sleep.
   */
  private void waitWhileHeld() {
    do {
      try {
        Thread.sleep(5L);
      }
      catch (Exception e) {
      }
    }
    while (game.keyStates != 0);
  }

  /**
   * Polls every 5 ms until some key is held, the counterpart of waitWhileHeld.
   */
  private void waitForPress() {
    do {
      try {
        Thread.sleep(5L);
      }
      catch (Exception e) {
      }
    }
    while (game.keyStates == 0);
  }

  /**
   * Scrolls a banner made of tile sprites back and forth behind a centred congratulations image,
   * redrawing every 25 ms until FIRE is held.
   */
  private void showVictory() {
    waitWhileHeld();
    Image congrats = PipeGame.loadImage("/congrats.png");
    // Cells are stored column first, transposed from the row strings in glyphs; each character
    // becomes its index in glyphPalette, and any character outside it, such as '.', becomes -1,
    // which leaves the cell empty.
    byte[][] bannerCells = new byte[61][8];
    String glyphPalette = "xy1234567890abcde";
    for (int row = 0; row < 8; row++) {
      for (int col = 0; col < 61; col++) {
        bannerCells[col][row] = (byte)glyphPalette.indexOf(
          glyphs[row].charAt(col));
      }
    }

    // The scroll offset bounces between one tile and right, moving half a tile per frame; with
    // 16-pixel tiles on a 176-pixel screen, right is 960 - 176 = 784 and the step is 8.
    int right = 60 * game.tileWidth - game.screenWidth;
    int scrollX = game.tileWidth;
    int scrollStep = game.tileWidth / 2;
    int topY = (game.screenHeight - 8 * game.tileHeight) / 2;
    int centerX = (game.screenWidth - congrats.getWidth()) / 2;
    int centerY = (game.screenHeight - congrats.getHeight()) / 2;
    int visibleColumns = 1 + game.screenWidth / game.tileWidth;

    do {
      scrollX += scrollStep;
      // The step flips only after the offset has passed a bound, so the banner goes one step
      // beyond it before turning back.
      if (scrollX < game.tileWidth || scrollX > right) scrollStep = -scrollStep;
      
      game.graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
      game.graphics.setColor(0);
      game.graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);

      // Drawing starts from the banner column under the left edge, and the end is capped at the 61
      // banner columns.
      int startCol = scrollX / game.tileWidth;
      int endCol = scrollX + visibleColumns;
      if (endCol > 61) endCol = 61;
      
      for (int row = 0; row < 8; row++) {
        for (int col = startCol; col < endCol; col++) {
          if (bannerCells[col][row] > -1) {
            int screenX = col * game.tileWidth - scrollX;
            int screenY = row * game.tileHeight + topY;
            // Clipping to one tile and drawing the whole element sheet shifted by the sprite's
            // offset shows just that sprite in the cell.
            game.graphics.setClip(screenX, screenY, game.tileWidth, game.tileHeight);
            game.graphics.drawImage(game.elementsImage, 
              screenX - game.spriteOffsetX[bannerCells[col][row]], 
              screenY - game.spriteOffsetY[bannerCells[col][row]], 0);
          }
        }
      }
      
      // The clip is reset here, or the congratulations image would be cut to the last tile drawn.
      game.graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
      game.graphics.drawImage(congrats, centerX, centerY, 0);
      
      game.flushGraphics();
      
      CrazePipes.instance.clock.waitFor(25L);
    } while ((game.keyStates & (1 << Canvas.FIRE)) == 0);
    
    System.gc();
  }

  /**
   * Shows a three-button pause menu and returns the chosen index, 0, 1 or 2; runGame treats 1 as
   * giving up the level, 2 as quitting, and anything else as resuming.
   */
  private int runPauseMenu() {
    Image menuSheet = null;
    try {
      menuSheet = Image.createImage("/igmenu.png");
    } catch (Exception e) {}
    
    // The sheet holds two columns of three button rows; the left column is drawn for plain buttons
    // and the right one for the selected button.
    int menuButtonWidth = menuSheet.getWidth() / 2;
    int menuButtonHeight = menuSheet.getHeight() / 3;
    Image menuPanel = game.createBorderedImage(menuButtonWidth + 4, menuButtonHeight * 3 + 8);
    
    game.graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
    game.fillBackground(game.graphics, game.screenWidth, game.screenHeight);
    
    int panelX = (game.screenWidth - menuPanel.getWidth()) / 2;
    int panelY = (game.screenHeight - menuPanel.getHeight()) / 2;
    game.graphics.drawImage(menuPanel, panelX, panelY, 0);
    
    game.flushGraphics();
    
    int buttonX = panelX + (menuPanel.getWidth() - menuButtonWidth) / 2;
    // Buttons are stacked with 2 pixels between them and centred in the bordered panel.
    int buttonStartY = panelY + (menuPanel.getHeight() - menuButtonHeight * 3 - 4) / 2;
    int[] buttonYPositions = { buttonStartY, buttonStartY + 2 + menuButtonHeight, buttonStartY + 4 + menuButtonHeight * 2 };
    System.gc();
    
    int selectedIndex = 0;
    boolean chosen = false;
    
    do {
      int keys = game.keyStates;
      if ((keys & (1 << Canvas.UP)) != 0) {
        // Selection wraps, so up from 0 goes to 2 and down from 2 goes to 0; waiting for release
        // makes one press move exactly one step.
        if (--selectedIndex < 0) selectedIndex = 2;
        playTone(32, 80);
        waitWhileHeld();
      } else if ((keys & (1 << Canvas.DOWN)) != 0) {
        if (++selectedIndex > 2) selectedIndex = 0;
        playTone(32, 80);
        waitWhileHeld();
      } else if ((keys & (1 << Canvas.FIRE)) != 0) {
        chosen = true;
        playTone(44, 80);
      }
      
      for (int i = 0; i < 3; ++i) {
        game.graphics.setClip(buttonX, buttonYPositions[i], menuButtonWidth, menuButtonHeight);
        // Shifting the sheet left by one button width exposes its right column, and shifting it up
        // by i rows exposes row i inside the clip.
        game.graphics.drawImage(menuSheet, 
            (i == selectedIndex ? buttonX - menuButtonWidth : buttonX), 
            buttonYPositions[i] - i * menuButtonHeight, 0);
      }
      game.flushGraphics();
      // The menu redraws only after a key press, so the loop blocks here between inputs.
      waitForPress();
    } while (!chosen);
    
    System.gc();
    return selectedIndex;
  }

  /**
   * Shows a framed image centred on the background until a key is pressed; waiting for release
   * before and after keeps the key that led here from closing it, and keeps the closing key from
   * reaching what follows.
   */
  private void showScreen(String filename) {
    Image image = game.createFramedImage(PipeGame.loadImage(filename));
    game.graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
    game.fillBackground(game.graphics, game.screenWidth, game.screenHeight);
    game.graphics.drawImage(image, (game.screenWidth - image.getWidth()) / 2, (game.screenHeight - image.getHeight()) / 2, 0);
    game.flushGraphics();
    waitWhileHeld();
    waitForPress();
    waitWhileHeld();
    System.gc();
  }

  /**
   * Paints the board and its preview, then holds until a full press and release, so the caller's
   * resetTimer runs only once the player is ready.
   */
  private void startLevel() {
    board.paint(game.graphics);
    board.drawPreview();
    waitWhileHeld();
    waitForPress();
    waitWhileHeld();
  }

  /**
   * Plays levels until the game is won, lost or quit, or no level remains. Each pass loads the
   * level stored in stateData, runs a frame loop until the level ends, then settles lives and
   * shows the matching screen.
   */
  public final void runGame() {
    boolean finished = false;
    do {
      // Music left playing by the previous level's screen is stopped before the next level loads.
      stopMusic();
      boolean levelFailed = false;
      boolean gaveUp = false;
      // A random pod, the background and block style, is chosen for each level.
      int podIndex = clock.randomBelow(game.podOrder.length);
      if (board.loadLevel(game.stateData[PipeGame.levelSlot], podIndex)) {
        startLevel();
        board.resetTimer();
        boolean levelEnded = false;
        int repeatCount = 0;
        long lastRepeat = System.currentTimeMillis();
        int firstRepeatDelay = 300;
        int repeatDelay = 100;
        do {
          int keys = game.keyStates;
          long now = System.currentTimeMillis();
          // 358 masks UP, LEFT, RIGHT, DOWN and FIRE (bits 1, 2, 5, 6 and 8). With none held,
          // input is handled every frame and the repeat count resets. While a key is held, a press
          // is taken once 300 ms have passed since the last one, and the gap drops to 100 ms
          // before the third and later presses.
          if ((keys & 358) == 0 || now - lastRepeat > (repeatCount > 1 ? repeatDelay : firstRepeatDelay)) {
            if ((keys & 358) != 0) {
              ++repeatCount;
              lastRepeat = now;
            } else {
              repeatCount = 0;
            }
            if ((keys & (1 << Canvas.UP)) != 0) {
              board.handleKey(1);
            }
            if ((keys & (1 << Canvas.DOWN)) != 0) {
              board.handleKey(2);
            }
            if ((keys & (1 << Canvas.LEFT)) != 0) {
              board.handleKey(3);
            }
            if ((keys & (1 << Canvas.RIGHT)) != 0) {
              board.handleKey(4);
            }
            if ((keys & (1 << Canvas.FIRE)) != 0) {
              board.handleKey(5);
              // FIRE is taken once per press and never repeats.
              waitWhileHeld();
            }
            // Star shows the preview again until a full press and release, then calls resetTimer,
            // the same as after startLevel.
            if (game.starPressed) {
              board.drawPreview();
              waitWhileHeld();
              waitForPress();
              waitWhileHeld();
              board.resetTimer();
            }
            if (game.hashPressed) {
              int pauseResult = runPauseMenu();
              // The press that closed the menu must not reach the board.
              waitWhileHeld();
              if (pauseResult == 1) {
                levelEnded = true;
                gaveUp = true;
                levelFailed = true;
              } else if (pauseResult == 2) {
                finished = true;
                levelEnded = true;
              }
            }
          }
          board.update();
          board.paint(game.graphics);
          game.flushGraphics(0, 0, game.screenWidth, game.screenHeight);
          // A non-empty status text picks a tone by its prefix and is then cleared, so each
          // message sounds once.
          if (game.statusText.length() > 0) {
            if (game.statusText.startsWith("cursor")) {
              playTone(32, 80);
            } else if (game.statusText.startsWith("collide")) {
              playTone(80, 80);
            } else if (game.statusText.startsWith("move")) {
              playTone(44, 250);
            }
            game.statusText = "";
          }
          // Running out of time counts as a failure only if the board is not solved in the same
          // frame.
          if (board.timeLeft == 0 && !board.hasMatch) {
            levelEnded = true;
            levelFailed = true;
          }
          if (board.hasMatch) {
            levelEnded = true;
            // The next level is saved before any screen is shown; once it passes levelCount every
            // level is done, so the victory banner ends the game.
            game.stateData[PipeGame.levelSlot]++;
            game.saveState();
            if (game.stateData[PipeGame.levelSlot] > board.levelCount) {
              playMusic("victory");
              showVictory();
              finished = true;
            } else {
              playMusic("completed");
              showScreen("/lvcomp.png");
            }
          }
          // Adds about 25 ms between frames on top of the work above.
          clock.waitFor(25L);
        } while (!levelEnded);
        stopMusic();
        if (levelFailed) {
          boolean gameOver = false;
          // Each failure uses up one life. When lives drop below zero, they are set back to 3 and
          // the level goes back to the first of its group of five; for example, 13 and 15 become
          // 11.
          game.stateData[PipeGame.livesSlot]--;
          if (game.stateData[PipeGame.livesSlot] < 0) {
            game.stateData[PipeGame.livesSlot] = 3;
            game.stateData[PipeGame.levelSlot] = (byte)((game.stateData[PipeGame.levelSlot] - 1) / 5 * 5 + 1);
            finished = true;
            gameOver = true;
            playMusic("incompleted");
            showScreen("/gameover.png");
          }
          game.saveState();
          // Giving up skips the timeout screen, and a game over has already shown its own screen.
          if (!gaveUp && !gameOver) {
            playMusic("incompleted");
            showScreen("/timeout.png");
          }
        }
      } else {
        // No such level: the saved game already passed the last one.
        finished = true;
      }
    } while (!finished);
    stopMusic();
    waitWhileHeld();
  }

  /**
   * Shared clock used to pace frames and to pick the random pod for each level.
   */
  public RandomClock clock;
  
  public PipeGame game;
  
  public GameBoard board;
  
  /**
   * Eight rows of 61 characters each, read by showVictory through its glyphPalette.
   */
  public String[] glyphs     = {
    "..xxx..xxx.xxxxx..xxxxx..xxxxxxx..xxxxx..xxxxxxx.xxxxxx.xxx..",
    "..xex..xex.xd9bx.x36662x.xd696bx.x36662x.x36662x.xexxex.xex..",
    "..x5x..x5x.xx5xx.x5xxxxx.xxx5xxx.x5xxx5x.x5xxx5x.x5xx5x.x5x..",
    "..x5x..x5x..x5x..x5x.......x5x...x5x.x5x.x86661x.x5xx5x.x5x..",
    "..x42xx31x..x5x..x5x.......x5x...x5x.x5x.x862xx..x4660x.xcx..",
    "...x4231x..xx5xx.x5xxxxx...x5x...x5xxx5x.x5x42x..xxxx5x.xxx..",
    "....x41x...xdabx.x46661x...xcx...x46661x.xcxx4bx.xd661x.x7x..",
    ".....xx....xxxxx..xxxxx....xxx....xxxxx..xxx.xxx.xxxxx..xxx.."
  };
  
  /**
   * The track now playing, or null; playMusic sets it and stopMusic clears it.
   */
  public Player music        = null;
}
