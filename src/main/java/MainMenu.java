/*
 * Main menu screen that draws a random window of a pipe map as the background and lays five item
 * sprites over it. It then loops on the key bits until an item that ends the menu is chosen. The
 * background is rendered into menuBuffer and re-rendered with a new random window every 10 s. Each
 * frame copies it to the game's graphics and flushes. The menu borrows the canvas, clock and
 * images of PipeGame through CrazePipes.instance, so it must be built after the game. Call release
 * after runMenu to stop the music and drop the images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MainMenu 
{
	public Player music = null;
	
	public RandomClock clock;
	
	public Graphics graphics;	
	public PipeGame game;	
	public Image menuImage;
	public Image menuBuffer;		
	public int menuX;
	public int itemWidth, itemHeight;	
	public int selectedItem;
	
	public int mapWidth = 26, mapHeight = 48;
	public int[] itemY;
	public int[] itemFrames;
	
	public long lastRedraw;	
	public int selectMask;
	
	/**
	 * renderMap looks up each character in "xy1234567": 'x' draws block column 0, a space draws
	 * block column 1, and '1' to '7' draw column 1 plus element sprites 2 to 8.
	 */
	public String[] mapRows = 
	{
		"xxxxxxxxxxxxxxxxxxxxxxxxxx",
		"x     366666666666662    x",
		"662xxx5xxxxxxxxxxxxx5xxxxx",
		"6676661   x      x  5 x  x",
		"6246666666666662 x  5 x  x",
		"x5 323232 x  36766661 x  x",
		"x5 555555 x  5 5xxxxxxxxxx",
		"x5 555555 x  5 5 3666662 x",
		"x5 555555 x  5 5 4666625 x",
		"x46141414666676766666615 x",
		"xxxxxxxxxxxxx5x5xxxxxxx5xx",
		"x  x   3666661 5       5 x",
		"xxxxxxx5xxxxxxx5xxxxxxx5xx",
		"x 3666676666666766666661 x",
		"xx5xxxx5xxxxxxx5xxxxxxxx x",
		"x 53666766666667666662 x x",
		"xx55xx 5 xxxxxx5x x x5xxxx",
		"x 55 x 5 x 366676666676666",
		"xx55xxx5xxx5xxx5xxxxx5xxxx",
		"x 55 x 5 x 5   4662  5 x x",
		"x 55 x 5 x 5      5  5 x x",
		"x 55 x 46667666666766762 x",
		"x 55 xxxxxx5 36666766761 x",
		"667766666661 5 xx 5  5 x x",
		"x 55 x   x x 5 xx 5  5 x x",
		"x 55xxxxxxxxx5xxxx5xx5xxxx",
		"x 41   366666766667661 x x",
		"xxxxxx3766666766661xxxxx x",
		"x    x55 x x 5xxxxxx x   x",
		"x    x55 x x 5       x   x",
		"x    x55 x x 466662  x   x",
		"xxxxxx55xxxxx366661xxxxxxx",
		"x xx x55 x x 466666662   x",
		"x xx x55 x xxxxxxxxxx5xxxx",
		"x xx x55 x x         46666",
		"x xx x55 xxxxxxxxxxxxxxxxx",
		"x xx x546666666666662    x",
		"xxxxxx466666666662xx5xxxxx",
		"x 3666666662     5  5 x  x",
		"x 5x x   3676666676672x  x",
		"x 5x x   5 5     5  55x  x",
		"x 5x36666767666625  55x  x",
		"x 5x5x   5 5    55  55x  x",
		"xx5x5xxxx4676666776615xxxx",
		"x 5x5x     5    476625x  x",
		"xx5x46666661xxxxx5xx55x  x",
		"x 4666666666666661  55x  x",
		"xxxxxxxxxxxxxxxxxxxx55xxxx"
	};
	
	public MainMenu()
	{		
		game = CrazePipes.instance.main;
		graphics = game.graphics;
		clock = CrazePipes.instance.clock;
		
		// Keys that must be released before the next menu action
		selectMask = (1 << Canvas.UP) | (1 << Canvas.DOWN) | (1 << Canvas.FIRE);
		
		try { menuImage = Image.createImage("/mainmenu.png"); } catch(Exception e){};

		
		selectedItem = 0;
		
		// menuImage holds two columns (normal and selected) and six rows of frames; itemFrames
		// picks the row for each of the five items.
		itemWidth = menuImage.getWidth() / 2;
		itemHeight = menuImage.getHeight() / 6;

		// The gap between items is a third of an item height. For example, 30-px items give 10-px
		// gaps and menuY = (208 − 150 − 40) / 2 = 9.
		int interval = itemHeight / 3;
		
		menuX = (game.screenWidth - itemWidth) / 2;
		int menuY = (game.screenHeight - itemHeight * 5 - interval * 4) / 2;
		
		itemFrames = new int[5];
		
		itemFrames[0] = 0;
		itemFrames[1] = 3;
		// The sound item shows frame 1 when sound is on and frame 2 when it is off; runMenu
		// updates it on each toggle.
		itemFrames[2] = (CrazePipes.instance.soundstate ? 1 : 2);
		itemFrames[3] = 4;
		itemFrames[4] = 5;
		
		itemY = new int[5];
		int y = menuY;
		for(int i = 0; i < 5; i++)
		{
			itemY[i] = y;
			y += itemHeight + interval;
		}
		
		menuBuffer = Image.createImage(game.screenWidth, game.screenHeight);
		
		renderMap();
		lastRedraw = System.currentTimeMillis();
	}

	public final void release()
	{
		stopMusic();
		
		menuImage = null;
		menuBuffer = null;
		
		itemY = null;
		itemFrames = null;
		
		System.gc();
	}
	
	private void stopMusic()
	{
		if(music != null)
		{
			try 
			{
				music.stop();
				music.close();
			} catch(Exception e) { }
			music = null;
			System.gc();
		}
	}
	
	private void playMenuMusic()
	{
		stopMusic();
		music = game.playMusic("/menu.mid", -1);
	}
	
	private void renderMap()
	{
		// One extra tile in each direction covers a partly visible last tile; with 10-px tiles
		// that is 18 × 21 cells.
		int mx = 1 + game.screenWidth / game.tileWidth;
		int my = 1 + game.screenHeight / game.tileHeight;
		
		// Keeps the window inside the 26 × 48 map. With 18 × 21 cells, x is 0..7 and y is 0..26,
		// so the furthest cell read is column 24, row 46.
		int x = clock.randomBelow(mapWidth - mx);
		int y = clock.randomBelow(mapHeight - my);
		
		// One random row of blockImage gives the whole background a single block style.
		int blockOrder = clock.randomBelow(game.blockImage.getHeight() / game.tileHeight);
		
		String elementLabels = "xy1234567";
		
		Graphics gr = menuBuffer.getGraphics();
		
		for(int i = 0; i < my; i++)
		{
			for(int j = 0; j < mx; j++)
			{
				int element = elementLabels.indexOf(mapRows[i + y].charAt(j + x));
				int dx = j * game.tileWidth, dy = i * game.tileHeight;
				
				gr.setClip(dx, dy, game.tileWidth, game.tileHeight);
				
				if(element > 1)
				{
					game.drawBlock(blockOrder, 1, dx, dy, gr);
					gr.drawImage(game.elementsImage, dx - game.spriteOffsetX[element], dy - game.spriteOffsetY[element], 0);
				}
				else
					game.drawBlock(blockOrder, ((element == -1) ? 1 : 0), dx, dy, gr);
			}
		}
		
		// borderImage is read in 4-px columns: corners at source x 0, 4, 8 and 12, the horizontal
		// edge at 16 and the vertical edge at 20. Each draw is offset so that the clip shows that
		// column.
		for(int i = 0; i < menuBuffer.getWidth(); i += 4)
		{
			gr.setClip(i, 0, 4, menuBuffer.getHeight());
			gr.drawImage(game.borderImage, i - 16, 0, 0);
			
			gr.drawImage(game.borderImage, i - 16, menuBuffer.getHeight() - 4, 0);
		}
		
		for(int i = 0; i < menuBuffer.getHeight(); i += 4)
		{
			gr.setClip(0, i, 4, 4);
			gr.drawImage(game.borderImage, -20, i, 0);

			gr.setClip(menuBuffer.getWidth() - 4, i, 4, 4);
			gr.drawImage(game.borderImage, menuBuffer.getWidth() - 24, i, 0);
		}
		
		gr.setClip(0, 0, 4, 4);
		gr.drawImage(game.borderImage, 0, 0, 0);
		
		gr.setClip(menuBuffer.getWidth() - 4, 0, 4, 4);
		gr.drawImage(game.borderImage, menuBuffer.getWidth() - 8, 0, 0);
		
		gr.setClip(0, menuBuffer.getHeight() - 4, 4, 4);
		gr.drawImage(game.borderImage, -8, menuBuffer.getHeight() - 4, 0);
		
		gr.setClip(menuBuffer.getWidth() - 4, menuBuffer.getHeight() - 4, 4, 4);
		gr.drawImage(game.borderImage, menuBuffer.getWidth() - 16, menuBuffer.getHeight() - 4, 0);
		
		// Resets the clip so that later draws into menuBuffer are not limited to the last corner.
		gr.setClip(0, 0, menuBuffer.getWidth(), menuBuffer.getHeight());		
	}
	
	private void drawMenu()
	{
		graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
		graphics.drawImage(menuBuffer, 0, 0, 0);
		
		for(int i = 0; i < 5; i++)
		{
			graphics.setClip(menuX, itemY[i], itemWidth, itemHeight);
			// Shifting left by itemWidth shows the selected column, and shifting up by itemHeight
			// × frame shows that item's row.
			graphics.drawImage(menuImage, menuX - (i == selectedItem ? itemWidth : 0), itemY[i] - (itemHeight * itemFrames[i]), 0);
		}
	}
	
	private void refreshMap()
	{
		long currentTime = System.currentTimeMillis();
		// Both the menu loop and the intro pages call this, so the map changes at the same pace on
		// both.
		if(currentTime - lastRedraw > 10000)
		{
			renderMap();
			lastRedraw = currentTime;
		}
	}	

	private void playIntro()
	{
		String[] images = { "/menu5.png", "/menu6.png" };
		
		Image img = null;
		
		for(int i = 0; i < 2; i++)
		{
			// Waits until every key is released, so the press that opened this page does not also
			// close it.
			do { try { Thread.sleep(5); } catch(Exception e){} } while(game.getKeyStates() != 0);
			
			try { img = Image.createImage(images[i]); } catch(Exception e){}
			
			// Repeats until any key is pressed, keeping the map refreshed behind the centred
			// image.
			do
			{
				try { Thread.sleep(5); } catch(Exception e){}
				refreshMap();
				
				graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
				graphics.drawImage(menuBuffer, 0, 0, 0);
				graphics.drawImage(img, (game.screenWidth - img.getWidth()) / 2, (game.screenHeight - img.getHeight()) / 2, 0);
				
				game.flushGraphics();
			} while(game.getKeyStates() == 0);	
			
			img = null;
			System.gc();			
		}
		
		// This last release wait keeps the closing press from reaching runMenu as a new action.
		do { try { Thread.sleep(5); } catch(Exception e){} } while(game.getKeyStates() != 0);		
	}
	
	public final int runMenu()
	{
		playMenuMusic();
		
		int keyStates = 0;
		
		boolean chosen = false, pressed = false;
		
		do
		{
			keyStates = game.getKeyStates();
			
			// Each press acts only once: after an action, pressed stays true until UP, DOWN and
			// FIRE are all released.
			if(pressed && ((keyStates & selectMask) == 0))
				pressed = false;
			
			if(!pressed)
			{
				if((keyStates & (1 << Canvas.UP)) != 0)
				{
					selectedItem--;
					// The selection wraps around: UP on item 0 goes to item 4, and DOWN on item 4
					// goes to item 0.
					if(selectedItem < 0)
						selectedItem = 4;				
				}
				
				if((keyStates & (1 << Canvas.DOWN)) != 0)
				{
					selectedItem++;
					if(selectedItem > 4)
						selectedItem = 0;				
				}
				
				if((keyStates & (1 << Canvas.FIRE)) != 0)
				{		
					if(selectedItem == 2)
					{
						// Sound is saved at once rather than only in destroyApp, and music
						// restarts only when sound is now on.
						CrazePipes.instance.soundstate = !CrazePipes.instance.soundstate;						
						itemFrames[2] = (CrazePipes.instance.soundstate ? 1 : 2);
						
						CrazePipes.instance.saveSettings();
						
						if(CrazePipes.instance.soundstate)
							playMenuMusic();
						else
							stopMusic();						
					}
					else 
						if(selectedItem == 3)
						{
							playIntro();
						}
						else 
							if((selectedItem == 0) || (selectedItem == 1) || (selectedItem == 4))
								chosen = true;
				}
				
				pressed = ((keyStates & selectMask) != 0);
			}
			
			refreshMap();			
			drawMenu();
			
			game.flushGraphics();
			// Paces the loop to about one frame per 25 ms, measured from the end of the previous
			// wait.
			clock.waitFor(25);
			
		} while(!chosen);
		
		return selectedItem;
	}
	
}
