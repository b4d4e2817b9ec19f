/*
 * Shows up to two logo images in turn, each centred on black for about 3 s and drawn straight onto
 * the game canvas. A missing image is skipped. Both images are dropped afterwards.
 */
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
	public PipeGame game;
	
	public Image opLogo = null;
	public Image logo = null;		
	
	public SplashScreen()
	{		
		this.game = CrazePipes.instance.main;
	}

	public final void show()
	{		
		try { logo = Image.createImage("/logo.png"); } catch (Exception e) { logo = null; }
		try { opLogo = Image.createImage("/oplogo.png"); } catch (Exception e) { opLogo = null; }		
		
		if(opLogo != null)
		{
			game.graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
			game.graphics.setColor(0x000000);
			game.graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
			game.graphics.drawImage(opLogo, (game.screenWidth - opLogo.getWidth()) / 2, (game.screenHeight - opLogo.getHeight()) / 2, 0);
	 
			game.flushGraphics();
			// waitFor(1) resets the clock's lastTime to now. Otherwise the 3000-ms wait would
			// count from an older lastTime and end early.
			CrazePipes.instance.clock.waitFor(1);
				
			// Show logo for 3 sec
			CrazePipes.instance.clock.waitFor(3000);			
		}

		if(logo != null)
		{
			game.graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
			game.graphics.setColor(0x000000);
			game.graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
			game.graphics.drawImage(logo, (game.screenWidth - logo.getWidth()) / 2, (game.screenHeight - logo.getHeight()) / 2, 0);
	 
			game.flushGraphics();
			// The same reset applies here, so the second logo also gets its full 3 s.
			CrazePipes.instance.clock.waitFor(1);
				
			// Show logo for 3 sec
			CrazePipes.instance.clock.waitFor(3000);		
		}
		
		logo = null;
		opLogo = null;		
	}	
	
}
