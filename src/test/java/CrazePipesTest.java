import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs, in the order a player meets them, on one MIDlet started by the host. Each test
 * begins and ends at the main menu with its first item selected. Screens are told apart by the
 * flat colours of the placeholder images.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrazePipesTest
{
	/**
	 * Flat placeholder colours as 24-bit RGB, compared after colourAt drops the alpha byte.
	 */
	static final int LOGO = 0xE08020, MENU = 0x4060C0, DARK = 0x202040, ELEMENTS = 0x20A0E0, PAUSE = 0x60C040,
			LEVEL_DONE = 0x40E040, TIME_OUT = 0xE0E040, GAME_OVER = 0xE04040, CONGRATS = 0xFFD700,
			HELP1 = 0x80E0E0, HELP2 = 0xE080E0, POD1 = 0x304030, POD2 = 0x403030;

	/**
	 * Shared by every test class in this JVM; GameBoardTest starts the host through startGame too.
	 */
	static PipeGame game;

	/** Starts the MIDlet the way the host does, once for this JVM. */
	static void startGame() throws Exception
	{
		// The host is started only on the first call, so later callers reuse the same MIDlet.
		if(game == null)
		{
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "CrazePipes" });
			// Polls at most 400 times at 25 ms, about 10 seconds, until both the MIDlet and its
			// canvas exist.
			for(int i = 0; i < 400 && (CrazePipes.instance == null || CrazePipes.instance.main == null); i++)
				Thread.sleep(25);
			game = CrazePipes.instance.main;
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		startGame();
	}

	static int colourAt(int x, int y) throws Exception
	{
		// Reads GameCanvas's offscreenBuffer field by reflection, so colours come from what was
		// last drawn there.
		Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		int[] rgb = new int[1];
		((Image)buffer.get(game)).getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB; masking keeps the low 24 bits so values match the constants.
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * Waits until the screen shows one of the colours at (x, y), and a little more: a key already
	 * held when a screen is drawn is not taken by it.
	 */
	static void waitFor(int x, int y, int... colours) throws Exception
	{
		int seen = -1;
		// 1000 tries at 25 ms, about 25 seconds, before the test fails.
		for(int i = 0; i < 1000; i++)
		{
			seen = colourAt(x, y);
			for(int c : colours)
				if(seen == c)
				{
					Thread.sleep(200);
					return;
				}
			Thread.sleep(25);
		}
		// The failure message carries the game thread's stack to show where the loop was waiting.
		Thread t = gameThread();
		fail("at " + x + "," + y + " the screen shows " + Integer.toHexString(seen) + (t == null ? "" : java.util.Arrays.toString(t.getStackTrace())));
	}

	static void waitForMenu() throws Exception { waitFor(88, 42, MENU); }
	static void waitForCentre(int colour) throws Exception { waitFor(88, 104, colour); }
	/**
	 * A preview has the dark colour in the corner and the elements image at the centre.
	 */
	static void waitForPreview() throws Exception { waitFor(2, 2, DARK); waitForCentre(ELEMENTS); }
	/**
	 * A board shows either pod colour in its top-left corner.
	 */
	static void waitForBoard() throws Exception { waitFor(2, 2, POD1, POD2); }

	static void press(int keyCode) throws Exception
	{
		game.keyPressed(keyCode);
		// Held for 60 ms so the game loop sees the key down.
		Thread.sleep(60);
		game.keyReleased(keyCode);
		// runGame ignores a press within 300 ms of the one before.
		Thread.sleep(400);
	}

	static void keys(int... actions) throws Exception
	{
		for(int a : actions)
			press(game.getKeyCode(a));
	}

	static final int U = Canvas.UP, D = Canvas.DOWN, L = Canvas.LEFT, R = Canvas.RIGHT, F = Canvas.FIRE;

	static byte[] record(String name) throws Exception
	{
		// Opened without creating, so a missing store throws; only record 1 is read.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	static void setState(int lives, int level)
	{
		game.stateData[PipeGame.livesSlot] = (byte)lives;
		game.stateData[PipeGame.levelSlot] = (byte)level;
	}

	static void assertState(int lives, int level)
	{
		assertEquals("lives", lives, game.stateData[PipeGame.livesSlot]);
		assertEquals("level", level, game.stateData[PipeGame.levelSlot]);
	}

	/** The preview of a level, then its board, at the given lives and level. */
	static void passPreview(int lives, int level) throws Exception
	{
		waitForPreview();
		assertState(lives, level);
		keys(F);
		waitForBoard();
	}

	/** Saves a game, then continues it from the main menu up to its board. */
	static void continueSaved(int lives, int level) throws Exception
	{
		setState(lives, level);
		game.saveState();
		// Clobbering the in-memory state shows that continuing reads the saved record.
		setState(0, 9);
		keys(D, F);
		passPreview(lives, level);
	}

	/** From a level's board, the pause menu's third item goes back to the main menu. */
	static void quitToMenu() throws Exception
	{
		press(Canvas.KEY_POUND);
		waitForCentre(PAUSE);
		// Two downs reach the pause menu's third item.
		keys(D, D, F);
		waitForMenu();
	}

	static Thread gameThread()
	{
		for(Thread t : Thread.getAllStackTraces().keySet())
			for(StackTraceElement e : t.getStackTrace())
				if(e.getClassName().equals("PipeGame") && e.getMethodName().equals("run"))
					return t;
		return null;
	}

	/**
	 * Tests run in name order, and each relies on the level, lives and records the one before
	 * left.
	 */
	@Test
	public void job01Start() throws Exception
	{
		assertEquals(1, CrazePipes.instance.midletState);
		waitForCentre(LOGO);
		waitForMenu();
		// Down then up: back at the first item.
		game.keyPressed(game.getKeyCode(D));
		// While the key is held, only the DOWN bit is set.
		assertEquals(1 << Canvas.DOWN, game.getKeyStates());
		Thread.sleep(60);
		game.keyReleased(game.getKeyCode(D));
		assertEquals(0, game.getKeyStates());
		Thread.sleep(400);
		keys(U);
	}

	@Test
	public void job02MainMenuWraps() throws Exception
	{
		boolean sound = CrazePipes.instance.soundstate;
		// Up from the first item wraps to the last; two more reach the sound item.
		keys(U, U, U, F);
		assertEquals(!sound, CrazePipes.instance.soundstate);
		// Five down from the sound item wrap around to it again.
		keys(D, D, D, D, D, F);
		assertEquals(sound, CrazePipes.instance.soundstate);
		keys(U, U);
	}

	@Test
	public void job03NewGame() throws Exception
	{
		// New Game must reset to 3 lives and level 1 whatever the state held before.
		setState(0, 9);
		keys(F);
		passPreview(3, 1);
	}

	@Test
	public void job04PlayLevel() throws Exception
	{
		// Level 1: the cursor starts on tile 3; tile 2 slides right up to it.
		keys(L, L, F, R);
		waitForCentre(LEVEL_DONE);
		assertState(3, 2);
		// Finishing a level saves the record as lives, then level.
		assertArrayEquals(new byte[] { 3, 2 }, record("CrazePipes.GameState"));
		keys(F);
		passPreview(3, 2);
	}

	@Test
	public void job05StarShowsPiece() throws Exception
	{
		// Star from the board goes back to the preview with lives and level unchanged.
		press(Canvas.KEY_STAR);
		passPreview(3, 2);
	}

	@Test
	public void job06PauseMenu() throws Exception
	{
		// Level 2: the cursor goes onto tile 7, which slides up under tile 5.
		keys(L, L, D);
		press(Canvas.KEY_POUND);
		waitForCentre(PAUSE);
		keys(F);
		waitForBoard();
		// The press that resumed did not select the tile.
		keys(F, U);
		waitForCentre(LEVEL_DONE);
		assertState(3, 3);
		keys(F);
		passPreview(3, 3);

		press(Canvas.KEY_POUND);
		waitForCentre(PAUSE);
		// The pause menu's second item replays the level at the cost of one life, 3 to 2.
		keys(D, F);
		passPreview(2, 3);
		quitToMenu();
		assertState(2, 3);
	}

	@Test
	public void job07TimeOut() throws Exception
	{
		continueSaved(1, 2);
		// Nothing is pressed, so the level's clock runs out.
		waitForCentre(TIME_OUT);
		// Running out of time costs the one remaining life.
		assertState(0, 2);
		keys(F);
		passPreview(0, 2);
		waitForCentre(GAME_OVER);
		// Level 2 goes back to 1, the start of its group of five.
		assertState(3, 1);
		keys(F);
		waitForMenu();
		assertArrayEquals(new byte[] { 3, 1 }, record("CrazePipes.GameState"));
	}

	@Test
	public void job08Victory() throws Exception
	{
		continueSaved(3, 3);
		keys(L, D, F, U, F, R, R, R, F, L);
		waitForCentre(CONGRATS);
		assertState(3, 4);
		// The congratulations screen stays until a key is pressed.
		Thread.sleep(500);
		waitForCentre(CONGRATS);
		keys(F);
		waitForMenu();

		// Continuing a game that is already won comes back to the menu, which still takes keys.
		boolean sound = CrazePipes.instance.soundstate;
		// Continue on a won game returns to the menu; the sound toggle below proves it takes keys.
		keys(D, F);
		keys(D, D, F);
		assertEquals(!sound, CrazePipes.instance.soundstate);
		keys(F, U, U);
		assertEquals(sound, CrazePipes.instance.soundstate);
	}

	@Test
	public void job09Continue() throws Exception
	{
		continueSaved(2, 3);
		quitToMenu();

		// With no saved record, continuing starts a fresh game at 3 lives, level 1.
		RecordStore.deleteRecordStore("CrazePipes.GameState");
		setState(0, 9);
		keys(D, F);
		passPreview(3, 1);
		quitToMenu();
	}

	@Test
	public void job10Sound() throws Exception
	{
		boolean sound = CrazePipes.instance.soundstate;
		keys(D, D, F);
		assertEquals(!sound, CrazePipes.instance.soundstate);
		// The Params record is one byte, 1 when sound is on.
		assertArrayEquals(new byte[] { (byte)(sound ? 0 : 1) }, record("CrazePipes.Params"));
		CrazePipes.instance.soundstate = sound;
		// The in-memory value is reset first, so the toggled value must come from the store.
		CrazePipes.instance.loadSettings();
		assertEquals(!sound, CrazePipes.instance.soundstate);
		keys(F, U, U);
		assertEquals(sound, CrazePipes.instance.soundstate);
	}

	@Test
	public void job11Help() throws Exception
	{
		keys(D, D, D, F);
		waitForCentre(HELP1);
		// Help does not advance on its own.
		Thread.sleep(300);
		waitForCentre(HELP1);
		keys(F);
		waitForCentre(HELP2);
		keys(F);
		waitForMenu();
		keys(U, U, U);
	}

	@Test
	public void job12Exit() throws Exception
	{
		Thread thread = gameThread();
		assertNotNull(thread);
		// Not saved yet: exiting saves it.
		CrazePipes.instance.soundstate = false;
		// Up from the first item wraps to the last one, Exit.
		keys(U, F);
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertArrayEquals(new byte[] { 0 }, record("CrazePipes.Params"));
	}
}
