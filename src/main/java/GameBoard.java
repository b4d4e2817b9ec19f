/*
 * Holds one puzzle level of sliding tiles. The constructor reads a table of level offsets.
 * loadLevel decodes one level into the board grid and a target piece pattern, then renders the
 * static background and preview images. handleKey moves a cursor, selects a tile and starts
 * slides. update advances the slide animation, the blink and the countdown, and after each
 * completed slide checks whether the board contains the target pattern. paint composes the cached
 * background, the tiles, the cursor or moving tile, and the bottom status line. loadLevel must
 * succeed before handleKey, update or paint touch the grids.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard
{
	/**
	 * Tile values from 2 up to one less than this can be picked up by the cursor; see handleKey.
	 */
	public static int maxTileType = 29;
	public PipeGame game;
	public int levelCount;
	public int[] levelOffsets;
	public byte[] levelData;
	public int columns;
	public int rows;
	public int pieceColumns;
	public int pieceRows;
	/**
	 * Target pattern indexed [x][y]; cells holding -1 act as wildcards when matching against the
	 * board.
	 */
	public byte[][] pieceGrid;
	public Image boardImage;
	/**
	 * Level grid indexed [x][y]: -1 is an empty cell a tile can slide through, 0 is a wall, and
	 * positive values are tiles. loadLevel forces every border cell to 0.
	 */
	public byte[][] board;
	public Image previewImage;
	public int screenWidth;
	public int screenHeight;
	public int offsetX;
	public int offsetY;
	
	public Image podImage;
	public int podIndex;
	
	public Graphics boardGraphics;
	
	/**
	 * Offsets indexed by key code: 0 is no move, 1 up, 2 down, 3 left, 4 right, with y growing
	 * downward on screen.
	 */
	public static int[][] DIRECTIONS = { { 0, 0 }, { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
	public static final int CURSOR = 0;
	public static final int PIECE = 1;
	public static final int MOVING_PIECE = 2;
	/**
	 * One of CURSOR, PIECE or MOVING_PIECE.
	 */
	public int state;
	public int timeLeft;
	public long lastTickTime;
	public String timeText;
	public boolean blinkOn;
	public long lastBlinkTime;
	/**
	 * Recomputed by hasPieceMatch each time a slide finishes.
	 */
	public boolean hasMatch;
	public int cursorX, cursorY;
	public int targetX;
	public int targetY;
	public byte movingTile;
	/**
	 * Pixel positions, relative to the board origin, for each frame of the current slide; animStep
	 * indexes them while state is MOVING_PIECE.
	 */
	public int[] animXs;
	public int[] animYs;
	public int animStep;
	public int livesIconX;
	public int livesX;
	public int timeIconX;
	public int timeX;
	public int levelIconX;
	public int levelX;
	public int hudY;
	
	public GameBoard(int imageWidth, int imageHeight, int w, int h)
	{
		state = CURSOR;
		levelCount = 0;
		timeLeft = 0;
		lastTickTime = 0;

		blinkOn = false;
		lastBlinkTime = 0;
		hasMatch = false;
		
		screenWidth = w;
		screenHeight = h;
		
		game = CrazePipes.instance.main;
		
		// The status line needs room for seven digit glyphs (one for lives, four for the time, two
		// for the level), the three icons and 14 pixels of gaps (2+4+2+4+2), matching the spacing
		// used below.
		int totalWidth = game.digitsImage.getWidth() * 7 + game.retryImage.getWidth() + game.levelImage.getWidth() + game.timeImage.getWidth() + 14;
		
		livesIconX = (w - totalWidth) / 2;
		livesX = livesIconX + 2 + game.retryImage.getWidth();
		timeIconX = livesX + 4 + game.digitsImage.getWidth();
		timeX = timeIconX + 2 + game.timeImage.getWidth();
		levelIconX = timeX + 4 + game.digitsImage.getWidth() * 4;
		levelX = levelIconX + 2 + game.levelImage.getWidth();
		hudY = screenHeight - 2 - game.levelImage.getHeight();
		
		ResourceReader reader = new ResourceReader();
		byte[] levelOffsetBytes;
		if ((levelOffsetBytes = reader.readResource("/maps.loc")).length > 1)
		{
			// Each offset is two bytes, low byte first, so a 6-byte table gives three levels;
			// bytes 0x10 and 0x02 give 16 + 2*256 = 528.
			levelCount = levelOffsetBytes.length / 2;
			levelOffsets = new int[levelCount];
			ByteArrayInputStream input = new ByteArrayInputStream(levelOffsetBytes);
			for (int i = 0; i < levelCount; i++)
			{
				levelOffsets[i] = input.read() + (input.read() * 256);
			}
			levelData = reader.readResource("/maps.bin");
		}
		System.gc();
	}
	
	/**
	 * levelIndex is 1-based: level n spans from offsets[n-1] to offsets[n], or to the end of the
	 * data for the last level. An index outside 1..levelCount returns false, but the screen image
	 * is still rebuilt with the current grid and the given pod background.
	 */
	public boolean loadLevel(int levelIndex, int podIndex)
	{
		boolean result = false;
		if (levelIndex > 0 && levelIndex < levelOffsets.length + 1)
		{
			int sz;
			if (levelIndex < levelOffsets.length)
				sz = levelOffsets[levelIndex] - levelOffsets[levelIndex - 1];
			else
				sz = levelData.length - levelOffsets[levelIndex - 1];
			ByteArrayInputStream input = new ByteArrayInputStream(levelData, levelOffsets[levelIndex - 1], sz);
			// Read Level Header
			pieceGrid = null;
			board = null;
			state = CURSOR;
			columns = input.read();
			rows = input.read();
			pieceColumns = input.read();
			pieceRows = input.read();
			// Centres the grid; for example, 10 columns of 16-pixel tiles on a 176-pixel screen
			// start at x = 8.
			offsetX = (screenWidth - columns * game.tileWidth) / 2;
			offsetY = (screenHeight - rows * game.tileHeight) / 2;
			// Time limit in seconds, two bytes with the low byte first.
			timeLeft = input.read() + (input.read() * 256);
			timeText = formatTime();
			
			System.gc();
	
			// Read board
			board = new byte[columns][rows];
			for (int y = 0; y < rows; y++)
			{
				for (int x = 0; x < columns; x++)
				{
					sz = input.read();
					// Bytes are read as 0..255; anything above 127 is stored as -1, which marks an
					// empty cell.
					if (sz > 127)
					{
						sz = -1;
					}
					board[x][y] = (byte) sz;
				}
			}
			System.gc();
			// Read Piece
			pieceGrid = new byte[pieceColumns][pieceRows];
			for (int y = 0; y < pieceRows; y++)
			{
				for (int x = 0; x < pieceColumns; x++)
				{
					sz = input.read();
					if (sz > 127)
					{
						sz = -1;
					}
					pieceGrid[x][y] = (byte) sz;
				}
			}
			System.gc();
			// Create borders
			for (int x = 0; x < columns; x++)
			{
				// Turning the outer ring into walls guarantees that a slide in startSlide stops
				// before leaving the array.
				board[x][0] = 0;
				board[x][rows - 1] = 0;
			}
			System.gc();
			for (int y = 0; y < rows; y++)
			{
				board[0][y] = 0;
				board[columns - 1][y] = 0;
			}
			// Paint preview image
			try
			{
				previewImage = null;
				System.gc();
				// The preview holds the piece grid plus a 2-pixel margin on each side, with the
				// tiles centred inside it.
				previewImage = game.createBorderedImage(pieceColumns * game.tileWidth + 4, pieceRows * game.tileHeight + 4);
				Graphics g = previewImage.getGraphics();
				int fillX = (previewImage.getWidth() - pieceColumns * game.tileWidth) / 2;
				int fillY = (previewImage.getHeight() - pieceRows * game.tileHeight) / 2;
				for (int y = 0; y < pieceRows; y++)
				{
					for (int x = 0; x < pieceColumns; x++)
					{
						if (pieceGrid[x][y] > -1)
						{
							sz = fillX + x * game.tileWidth;
							g.setClip(sz, fillY + y * game.tileHeight, game.tileWidth, game.tileHeight);
							// Each tile is cut from the elements sprite sheet by clipping to the
							// cell and shifting the sheet by that tile's sprite offset.
							g.drawImage(game.elementsImage, sz - game.spriteOffsetX[pieceGrid[x][y]], fillY + y * game.tileHeight
									- game.spriteOffsetY[pieceGrid[x][y]], 0);
						}
					}
				}
				g.setClip(0, 0, previewImage.getWidth(), previewImage.getHeight());
				
				System.gc();
			}
			catch (Exception ex)
			{}

			cursorX = columns / 2;
			cursorY = rows / 2;

			hasMatch = false;
			// Restarting the tick clock keeps the loading time from being charged against the
			// level's time.
			lastTickTime = System.currentTimeMillis();
			result = true;
		}
		// Clear old pod strip
		podImage = null;
		boardImage = null;
		System.gc();
		
		// Draw new screen
		boardImage = Image.createImage(screenWidth, screenHeight);
		boardGraphics = boardImage.getGraphics();
		boardGraphics.setClip(0, 0, screenWidth, screenHeight);
		boardGraphics.setColor(0);
		boardGraphics.fillRect(0, 0, screenWidth, screenHeight);
		try
		{
			// podOrder maps the index to an image file number; if loading fails, the black fill
			// stays.
			podImage = Image.createImage("/pod" + CrazePipes.instance.main.podOrder[podIndex] + ".png");
			boardGraphics.drawImage(podImage, 0, 0, 0);
		}
		catch (Exception ex)
		{}

		podImage = null;
		System.gc();
		System.gc();
		this.podIndex = podIndex;
		int gridX;
		int pixelX;
		for (int y = 0; y < rows; y++)
		{
			for (gridX = 0; gridX < columns; gridX++)
			{
				pixelX = gridX * game.tileWidth + offsetX;
				int pixelY = y * game.tileHeight + offsetY;
				boardGraphics.setClip(pixelX, pixelY, game.tileWidth, game.tileHeight);
				if (board[gridX][y] < 1)
				{
					// Empty cells (-1) and tiles get block variant 1 and walls (0) get variant 0;
					// the tiles themselves are drawn on every frame by paint.
					game.drawBlock(this.podIndex, (board[gridX][y] == -1) ? 1 : 0, pixelX, pixelY, boardGraphics);
				}
				else
				{
					game.drawBlock(this.podIndex, 1, pixelX, pixelY, boardGraphics);
				}
			}
		}
		boardGraphics = null;
		System.gc();
		// Copying into an immutable image lets the mutable one and its Graphics be released. The
		// gc calls around it free each large image before the next one is allocated.
		Image i = Image.createImage(boardImage);
		boardImage = null;
		System.gc();
		boardImage = i;
		System.gc();
		return result;
	}

	/**
	 * Moves the target pattern over the board and returns true at the first placement where every
	 * non-wildcard piece cell equals the board cell. Boards with 3 or fewer rows or columns, and
	 * pieces of fewer than 3 cells, never match.
	 */
	private boolean hasPieceMatch()
	{
		if (columns > 3 && rows > 3 && pieceColumns * pieceRows > 2)
		{
			for (int boardY = 0; boardY < rows - pieceRows; boardY++)
			{
				for (int boardX = 0; boardX < columns - pieceColumns; boardX++)
				{
					boolean match = true;
					for (int pieceY = 0; pieceY < pieceRows; pieceY++)
					{
						for (int pieceX = 0; pieceX < pieceColumns; pieceX++)
						{
							if (pieceGrid[pieceX][pieceY] > -1 && board[boardX + pieceX][boardY + pieceY] != pieceGrid[pieceX][pieceY])
							{
								match = false;
								break;
							}
						}
						if (match == false)
						{
							break;
						}
					}
					if (match)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Walks from the cursor in the given direction while the next cell is empty; because the
	 * borders are walls, the walk stops inside the grid. If at least one step is possible, the
	 * tile is lifted off the board and four frames per cell are interpolated. Example: two cells
	 * right from column 3 with 16-pixel tiles gives startX 48, endX 80 and eight frames at 48, 52,
	 * ... 76.
	 */
	private void startSlide(int direction)
	{
		int slideSteps = 0;
		int destX = this.cursorX;
		int destY = this.cursorY;
		while (board[destX + DIRECTIONS[direction][0]][destY + DIRECTIONS[direction][1]] == -1)
		{
			if (destX + DIRECTIONS[direction][0] > -1
					&& destX + DIRECTIONS[direction][0] < this.columns
					&& destY + DIRECTIONS[direction][1] > -1
					&& destY + DIRECTIONS[direction][1] < this.rows
					)
			{
				slideSteps++;
				destX += DIRECTIONS[direction][0];
				destY += DIRECTIONS[direction][1]; 
			}
			else
			{
				break;
			}
		}

		if (slideSteps > 0)
		{
			this.state = MOVING_PIECE;
			this.movingTile = this.board[this.cursorX][this.cursorY];
			this.targetX = destX;
			this.targetY = destY;
			this.board[this.cursorX][this.cursorY] = -1;
			this.animStep = slideSteps * 4;
			this.animXs = new int[animStep];
			this.animYs = new int[animStep];
			int startX = cursorX * game.tileWidth;
			int startY = cursorY * game.tileHeight;
			int endX = destX * game.tileWidth;
			int endY = destY * game.tileHeight;
			for (int i = 0; i < animStep; i++)
			{
				animXs[i] = startX + (endX - startX) * i / animStep;
				animYs[i] = startY + (endY - startY) * i / animStep;
			}
			// Reused from here on as the frame index for update and paint.
			animStep = 0;
		}
	}

	/**
	 * Keys 1-4 move the cursor in CURSOR state or start a slide in PIECE state, and key 5 toggles
	 * between those two states. All input is ignored while a tile is moving.
	 */
	public void handleKey(int key)
	{
		if (this.state == CURSOR || this.state == PIECE)
		{
			if (key > 0 && key < 5)
			{
				// direction
				if (this.state == CURSOR)
				{
					// Each axis is clamped separately, so the cursor stays on the grid.
					if (this.cursorX + DIRECTIONS[key][0] > -1 && this.cursorX + DIRECTIONS[key][0] < this.columns)
					{
						this.cursorX += DIRECTIONS[key][0];
					}
					if (this.cursorY + DIRECTIONS[key][1] > -1 && this.cursorY + DIRECTIONS[key][1] < this.rows)
					{
						this.cursorY += DIRECTIONS[key][1];
					}
					if (DIRECTIONS[key][0] != 0 || DIRECTIONS[key][1] != 0)
					{
						this.game.statusText = "cursor";
					}
				}
				else if (this.state == PIECE)
				{
					this.game.statusText = "move";
					this.startSlide(key);
				}
			}
			else if (key == 5)
			{
				// select or release the piece under the cursor
				if (this.state == CURSOR)
				{
					// Only tile values from 2 to maxTileType-1 can be picked; walls, empty cells
					// and value 1 cannot.
					if (this.board[this.cursorX][this.cursorY] > 1 && this.board[this.cursorX][this.cursorY] < GameBoard.maxTileType)
					{
						this.state = PIECE;
					}
				}
				else if (this.state == PIECE)
				{
					this.state = CURSOR;
				}
			}
		}
	}
	/**
	 * Returns false when something visible changed (a slide frame advanced or the blink toggled)
	 * and true otherwise. A slide ends once its last frame has been shown; the tile is then
	 * dropped at the target and hasMatch is recomputed.
	 */
	public boolean update()
	{
		boolean result = true;
		long time = System.currentTimeMillis();
		if (this.state == MOVING_PIECE)
		{
			if (this.animStep < this.animXs.length - 1)
			{
				this.animStep++;
				result = false;
			}
			else
			{
				this.state = PIECE;
				this.board[this.targetX][this.targetY] = this.movingTile;
				this.cursorX = this.targetX;
				this.cursorY = this.targetY;
				this.game.statusText = "collide";
				this.hasMatch = this.hasPieceMatch();
			}
		}
		// The blink toggles at most once every 100 ms, which drives the cursor flash in PIECE
		// state.
		if (time - this.lastBlinkTime > 100)
		{
			this.blinkOn = !this.blinkOn;
			this.lastBlinkTime = time;
			result = false;
		}
		int seconds = (int)((time - this.lastTickTime) / 1000);
		if (seconds > 0)
		{
			// Advancing by whole seconds keeps the leftover milliseconds: 2500 ms elapsed removes
			// 2 seconds and carries 500 ms over.
			this.lastTickTime += seconds * 1000;
			this.timeLeft -= seconds;
			if (this.timeLeft < 0)
			{
				this.timeLeft = 0;
			}
			this.timeText = formatTime();
		}
		return result;
	}
	/**
	 * Restarts the second count from now, so time spent outside update is not deducted.
	 */
	public void resetTimer()
	{
		this.lastTickTime = System.currentTimeMillis();
	}
	/**
	 * Minutes and zero-padded seconds: 125 gives "2:05".
	 */
	private String formatTime()
	{
		int secs = this.timeLeft % 60;
		return Integer.toString(this.timeLeft / 60) + ":" + (secs < 10 ? "0" : "") + Integer.toString(secs);
	}
	public void drawPreview()
	{
		this.game.fillBackground(this.game.graphics, this.screenWidth, this.screenHeight);
		this.game.graphics.drawImage(this.previewImage, (this.screenWidth - this.previewImage.getWidth()) / 2,
				(this.screenHeight - this.previewImage.getHeight()) / 2, 0);
		this.game.flushGraphics();
	}
	/**
	 * Draws the cached background, then every positive tile from the sprite sheet. The cursor is
	 * shown steadily in CURSOR state and on blink phases in PIECE state; while sliding, the lifted
	 * tile is drawn at the current frame position. Ends with lives, time and level in the status
	 * line.
	 */
	public void paint(Graphics g)
	{
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.drawImage(this.boardImage, 0, 0, 0);
		for (int y = 0; y < this.rows; y++)
		{
			for (int x = 0; x < this.columns; x++)
			{
				if (this.board[x][y] > 0)
				{
					int pixelX = x * this.game.tileWidth + offsetX;
					int pixelY = y * this.game.tileHeight + offsetY;
					g.setClip(pixelX, pixelY, this.game.tileWidth, this.game.tileHeight);
					g.drawImage(this.game.elementsImage, (pixelX - this.game.spriteOffsetX[this.board[x][y]]),
							(pixelY - this.game.spriteOffsetY[this.board[x][y]]), 0);
				}
			}
		}
		if (this.state == CURSOR || (this.state == PIECE && this.blinkOn))
		{
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.drawImage(this.game.cursorImage, this.offsetX + this.cursorX * this.game.tileWidth, this.offsetY + this.cursorY * this.game.tileHeight,
					0);
		}
		else if (this.state == MOVING_PIECE)
		{
			int pixelX = this.offsetX + this.animXs[this.animStep];
			int pixelY = this.offsetY + this.animYs[this.animStep];
			g.setClip(pixelX, pixelY, this.game.tileWidth, this.game.tileHeight);
			g.drawImage(this.game.elementsImage, (pixelX - this.game.spriteOffsetX[this.movingTile]),
					(pixelY - this.game.spriteOffsetY[this.movingTile]), 0);
		}
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.drawImage(this.game.retryImage, this.livesIconX, this.hudY, 0);
		g.drawImage(this.game.timeImage, this.timeIconX, this.hudY, 0);
		g.drawImage(this.game.levelImage, this.levelIconX, this.hudY, 0);
		this.game.drawDigits(g, Integer.toString(game.stateData[PipeGame.livesSlot]), this.livesX, this.hudY);
		this.game.drawDigits(g, this.timeText, this.timeX, this.hudY);
		String levelString = Integer.toString(game.stateData[PipeGame.levelSlot]);
		// The level is shown with at least two digits, so 7 appears as "07".
		if (levelString.length() < 2)
		{
			levelString = "0" + levelString;
		}
		this.game.drawDigits(g, levelString, this.levelX, this.hudY);
	}
}
