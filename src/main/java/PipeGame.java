/*
 * Game canvas and main game thread. At construction it loads the shared images and the pod order.
 * It offers drawing helpers used by the menu and other screens, keeps a two-byte save state in a
 * record store, and starts MIDI music. run, executed on the thread created by CrazePipes, shows
 * the splash screen and then alternates between MainMenu and a level session until exit is chosen.
 * resetState or loadState fills stateData before each session, and saveState writes it back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class PipeGame extends InputCanvas implements Runnable
{
	public Graphics graphics;
	
	public int tileWidth = 10, tileHeight = 10;
	
	public Image blockImage;
	public Image elementsImage;
	public Image digitsImage;
	public Image cursorImage;
	public Image borderImage;
	public Image darkImage;
	public Image retryImage;
	public Image timeImage;
	public Image levelImage;
	
	public int[] podOrder;
	public int[] spriteOffsetX, spriteOffsetY;
	
	public static int livesSlot = 0, levelSlot = 1;
	/**
	 * stateData holds one byte per slot: lives at livesSlot and level at levelSlot.
	 */
	public int stateSize = 2;
	public byte[] stateData = new byte[stateSize];
	public String statusText = "";
	
	public PipeGame()
	{
		graphics = getGraphics();
		
		resetState();
		
		try
		{
			blockImage = Image.createImage("/block.png");
			elementsImage = Image.createImage("/elements.png");
			digitsImage = Image.createImage("/digits.png");
			cursorImage = Image.createImage("/cursor.png");
			borderImage = Image.createImage("/border.png");
			darkImage = Image.createImage("/dark.png");
			retryImage = Image.createImage("/retry.png");
			levelImage = Image.createImage("/level.png");
			timeImage = Image.createImage("/time.png");
		} catch (Exception e)
		{ e.printStackTrace();	}
		
		// blockImage has two columns of block states, so a tile is half its width; tiles are taken
		// as square.
		tileHeight = tileWidth = (blockImage.getWidth() / 2);

		// elementsImage holds two rows of 15 sprite cells: index i is column i % 15, row i / 15.
		// For example, index 17 sits at (2 × tileWidth, tileHeight).
		spriteOffsetX = new int[30];
		spriteOffsetY = new int[30];		
		for(int i = 0; i < 15; i++)
		{
			spriteOffsetX[i] = i * tileWidth;
			spriteOffsetY[i] = 0;
			
			spriteOffsetX[i + 15] = i * tileWidth;
			spriteOffsetY[i + 15] = tileHeight;
		}

		ResourceReader reader = new ResourceReader();

		byte[] data = reader.readResource("/pods.cfg");
		TextProperties properties = new TextProperties(data);
		
		// podOrder gets one integer for each space-separated word of the pods property.
		WordSplitter splitter = new WordSplitter(properties.getProperty("pods", "4 2 11 8 5 3 6 9 10 1"));
		
		podOrder = new int[splitter.wordCount];
		
		for(int i = 0; i < splitter.wordCount; i++)
			podOrder[i] = Integer.parseInt(splitter.wordAt(i));
		
		System.gc();
	}
	
	public static Image loadImage(String path)
	{
		Image image = null;
		try { image = Image.createImage(path); } catch(Exception e) 
		{
			image = Image.createImage(1, 1);
		}
		
		return image;
	}
	
	public final Image createBorderedImage(int width, int height)
	{
		// Adds 6 px on each side: 4 px of border and a 2-px black margin, on a black fill.
		Image image = Image.createImage(width + 12, height + 12);
		
		Graphics gr = image.getGraphics();		
		gr.setColor(0x000000);
		gr.fillRect(0, 0, image.getWidth(), image.getHeight());
		
		// Uses the same 4-px border layout as MainMenu.renderMap: corners at source x 0, 4, 8 and
		// 12, the horizontal edge at 16 and the vertical edge at 20.
		for(int i = 0; i < image.getWidth(); i += 4)
		{
			gr.setClip(i, 0, 4, image.getHeight());
			gr.drawImage(borderImage, i - 16, 0, 0);
			
			gr.drawImage(borderImage, i - 16, image.getHeight() - 4, 0);
		}
		
		for(int i = 0; i < image.getHeight(); i += 4)
		{
			gr.setClip(0, i, 4, 4);
			gr.drawImage(borderImage, -20, i, 0);

			gr.setClip(image.getWidth() - 4, i, 4, 4);
			gr.drawImage(borderImage, image.getWidth() - 24, i, 0);
		}
		
		gr.setClip(0, 0, 4, 4);
		gr.drawImage(borderImage, 0, 0, 0);
		
		gr.setClip(image.getWidth() - 4, 0, 4, 4);
		gr.drawImage(borderImage, image.getWidth() - 8, 0, 0);
		
		gr.setClip(0, image.getHeight() - 4, 4, 4);
		gr.drawImage(borderImage, -8, image.getHeight() - 4, 0);
		
		gr.setClip(image.getWidth() - 4, image.getHeight() - 4, 4, 4);
		gr.drawImage(borderImage, image.getWidth() - 16, image.getHeight() - 4, 0);
		
		gr.setClip(0, 0, image.getWidth(), image.getHeight());
		
		System.gc();
		
		return image;
	}
	
	public final void drawBlock(int blockOrder, int blockState, int x, int y, Graphics g)
	{
		g.setClip(x, y, tileWidth, tileHeight);
		// Shows column blockState and row blockOrder of blockImage through the tile clip.
		g.drawImage(blockImage, x - (blockState * tileWidth), y - (blockOrder * tileHeight), 0);
	}
	
	public final Image createFramedImage(Image source)
	{
		// Adds 2 px to the 12 px of the border. For example, a 50 × 20 source gives a 64 × 34
		// image with the source at (7, 7).
		Image image = createBorderedImage(source.getWidth() + 2, source.getHeight() + 2);
		
		Graphics gr = image.getGraphics();
		
		gr.drawImage(source, (image.getWidth() - source.getWidth()) / 2, (image.getHeight() - source.getHeight()) / 2, 0);
		
		return image;
	}
	
	public final void fillBackground(Graphics g, int width, int height)
	{
		int xc = darkImage.getWidth();
		// The +1 covers a partial last tile; for example, width 176 with 32-px tiles draws 6
		// columns, 192 px.
		int mx = width / xc + 1;
		
		int yc = darkImage.getHeight();
		int my = height / yc + 1;
		
		for(int y = 0; y < my; y++)
		{
			for(int x = 0; x < mx; x++)
			{
				g.drawImage(darkImage, xc * x, yc * y, 0);
			}
		}
	}
	
	public final void drawDigits(Graphics g, String number, int x, int y)
	{
		String digits = "0123456789:";
		
		int width = digitsImage.getWidth();
		// digitsImage has 12 rows. Row 0 is drawn under every character, and rows 1 to 11 hold "0"
		// to "9" and ":". Any other character shows only row 0, and ':' (index 10) is drawn from
		// row 11.
		int height = digitsImage.getHeight() / 12;
		
		// These are saved so that the caller's clip can be restored after the per-character clips.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		
		for(int i = 0; i < number.length(); i++)
		{
			g.setClip(x + i * width, y, width, height);
			g.drawImage(digitsImage, x + i * width, y, 0);
			
			int digit = digits.indexOf(number.charAt(i));
			if(digit > -1)
			{	
				g.drawImage(digitsImage, x + i * width, y - (digit + 1) * height, 0);
			}
		}
		
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	private boolean loadState()
	{
		boolean loaded = false;
		RecordStore record = null;
		try 
		{
			record = RecordStore.openRecordStore("CrazePipes.GameState", true);
			if(record.getNumRecords() > 0)
			{
				// The record is accepted only if it is exactly stateSize bytes; a false result
				// makes run fall back to resetState.
				if(record.getRecordSize(1) == stateSize && (record.getRecord(1, stateData, 0) == stateSize))
					loaded = true;
			}
		} catch(Exception e) {}
		
		try { if(record != null) record.closeRecordStore(); } catch(Exception e) {}
		System.gc();
		
		return loaded;
	}
	
	public final void saveState()
	{
		// Deleting first leaves this as the only record, record 1, which loadState reads.
		try { RecordStore.deleteRecordStore("CrazePipes.GameState"); } catch(Exception e) {}
		
		try 
		{ 
			RecordStore record = RecordStore.openRecordStore("CrazePipes.GameState", true);
			record.addRecord(stateData, 0, stateSize);
			record.closeRecordStore();
		} catch(Exception e) {}
		
		System.gc();
	}
	
	private void resetState()
	{
		// Fresh state: three lives, level 1.
		stateData[livesSlot] = 3;
		stateData[levelSlot] = 1;
	}
	
	public final Player playMusic(String music, int repeatCount)
	{
		Player player = null;
		
		// Returns null when sound is off or the player cannot be built, so callers must check for
		// null, as MainMenu.stopMusic does.
		if(CrazePipes.instance.soundstate == false) return player;
		
		try 
		{
			player = Manager.createPlayer(getClass().getResourceAsStream(music), "audio/midi");
			player.realize();
			player.prefetch();
			// A repeatCount of -1 loops indefinitely under the media API.
			player.setLoopCount(repeatCount);
			player.start();
		} catch(Exception e)
		{ player = null; }
		return player;
	}
	
	public final void run()
	{		
		setFullScreenMode(true);
		// Full-screen mode gives the canvas a new off-screen buffer, so the Graphics is taken again.
		graphics = getGraphics();
		repaint();
		serviceRepaints();
		
		SplashScreen screen = new SplashScreen();
		screen.show();
		System.gc();

		boolean terminated = false;
		
		do
		{		
			MainMenu menu = new MainMenu();
			int result = menu.runMenu();
			
			// Menu music and images are dropped before a session starts.
			menu.release();
			System.gc();
	
			// 0 starts fresh, 1 continues from the saved state and 4 ends the loop; runMenu
			// returns no other value.
			if(result == 0)
				resetState();
			else
				if(result == 1)
				{
					if(loadState() == false)
						resetState();					
				}			
			else
				if(result == 4)
					terminated = true;
			
			if(result == 0 || result == 1)
			{
				LevelMenu game = new LevelMenu();
				game.runGame();
				System.gc();
			}
			
		} while(!terminated);
		
		// Leaving the loop ends the MIDlet, and destroyApp saves the settings.
		CrazePipes.instance.destroyApp(true);
	}
}
