/*
 * Builds small boards through the game's own loadLevel, after starting the host so the game's
 * classes can run, and checks the board rules: which cells are walls or free, which tiles can be
 * picked up, how far a slide goes, and how the clock counts down.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board's rules, on boards built by the game's own loadLevel inside the host. */
public class GameBoardTest
{
	/**
	 * A level byte of 0xFF; as a byte it reads back as -1, the free cell.
	 */
	static final int F = 0xFF;

	@BeforeClass
	public static void start() throws Exception
	{
		CrazePipesTest.startGame();
	}

	/**
	 * A 6 x 5 level of 65 seconds whose ring holds tiles; its piece is 2, any, 4 in a row. Tile 2
	 * slides right up to the fixed tile 1 and completes it.
	 */
	static GameBoard load()
	{
		// The map is 6 by 5 and is read row by row. Its last three bytes are the piece.
		int[] level = {
			6, 5, 3, 1, 65, 0,
			9, 9, 9, 9, 9, 9,
			9, F, F, F, F, 9,
			9, 2, F, 1, 4, 9,
			9, 29, F, F, 28, 9,
			9, 9, 9, 9, 9, 9,
			2, F, 4 };
		GameBoard board = new GameBoard(0, 0, 176, 208);
		board.levelData = new byte[level.length];
		for(int i = 0; i < level.length; i++)
			board.levelData[i] = (byte)level[i];
		// One offset, so level 1 is read from the start of levelData; level numbers start at 1.
		board.levelOffsets = new int[] { 0 };
		assertTrue(board.loadLevel(1, 0));
		return board;
	}

	static void select(GameBoard board, int x, int y)
	{
		// The board is forced into the cursor state first, so that the key acts on the cell at (x,
		// y) whatever state an earlier step left it in.
		board.state = GameBoard.CURSOR;
		board.cursorX = x;
		board.cursorY = y;
		board.handleKey(5);
	}

	@Test
	public void levelNumbersOutOfRangeGiveFalse()
	{
		GameBoard board = new GameBoard(0, 0, 176, 208);
		// The count comes from the game's own level data, so 0 and 4 fall on either side of the
		// valid range 1 to 3.
		assertEquals(3, board.levelCount);
		assertFalse(board.loadLevel(0, 0));
		assertFalse(board.loadLevel(4, 0));
		assertTrue(board.loadLevel(3, 1));
	}

	@Test
	public void wallRingIsForced()
	{
		GameBoard board = load();
		for(int x = 0; x < 6; x++)
			assertTrue(board.board[x][0] == 0 && board.board[x][4] == 0);
		for(int y = 0; y < 5; y++)
			assertTrue(board.board[0][y] == 0 && board.board[5][y] == 0);
		// The 9s in the map's ring have become 0, while F inside it has become -1.
		assertEquals(-1, board.board[1][1]);
	}

	@Test
	public void onlyTiles2To28CanBeSelected()
	{
		GameBoard board = load();
		// (3, 2) holds tile 1, (1, 3) holds tile 29, and only (4, 3), which holds tile 28, starts
		// a move.
		select(board, 3, 2);
		assertEquals(GameBoard.CURSOR, board.state);
		select(board, 1, 3);
		assertEquals(GameBoard.CURSOR, board.state);
		select(board, 4, 3);
		assertEquals(GameBoard.PIECE, board.state);
	}

	@Test
	public void slideStopsBeforeTheFirstCellNotFreeAndMinusOneMatchesAnything()
	{
		GameBoard board = load();
		// Tile 28 has a wall below it: no move.
		select(board, 4, 3);
		board.handleKey(2);
		assertEquals(GameBoard.PIECE, board.state);
		assertEquals(28, board.board[4][3]);

		select(board, 1, 2);
		board.handleKey(4);
		assertEquals(GameBoard.MOVING_PIECE, board.state);
		// Each update advances the slide until the tile stops.
		while(board.state == GameBoard.MOVING_PIECE)
			board.update();
		// Tile 2 leaves (1, 2) and stops at (2, 2), next to tile 1. The row then reads 2, 1, 4,
		// which matches the piece 2, any, 4.
		assertEquals(-1, board.board[1][2]);
		assertEquals(2, board.board[2][2]);
		assertEquals(2, board.cursorX);
		assertTrue(board.hasMatch);
	}

	@Test
	public void timeStopsAtZeroAndReadsMinutesAndSeconds()
	{
		GameBoard board = load();
		assertEquals("1:05", board.timeText);
		board.timeLeft = 2;
		// Moving the last tick five seconds back asks for more seconds than the 2 that are left.
		board.lastTickTime -= 5000;
		board.update();
		assertEquals(0, board.timeLeft);
		assertEquals("0:00", board.timeText);
	}
}
