/*
 * Canvas base that builds its own bit mask of pressed game actions and star/pound flags from key
 * events, and reports a fixed 176 × 208 screen. Any key release clears the whole mask, so
 * getKeyStates is nonzero only while the last pressed key is held.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

public class InputCanvas extends GameCanvas
{	
	public boolean starPressed;
	public boolean hashPressed;
	
	public InputCanvas()
	{
		// False keeps key events flowing to keyPressed and keyReleased, which fill the mask.
		super(false);      
	}
	
	// Bit (1 << gameAction) is set for each pressed game key
	public int keyStates = 0;
	
	public final int getKeyStates()
	{
		return keyStates;	
	}

	public final void keyPressed(int keyCode) 
	{
		// Each press recomputes both flags, so pressing any other key clears them.
		starPressed = (keyCode == Canvas.KEY_STAR);
		hashPressed = (keyCode == Canvas.KEY_POUND);
		
		int gameAction = getGameAction(keyCode);
		
		switch(gameAction)
		{
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.UP:
			case Canvas.DOWN:
			case Canvas.FIRE:
			case Canvas.GAME_A:
			case Canvas.GAME_B:
			case Canvas.GAME_C:
			case Canvas.GAME_D:
			{
				keyStates |= 1 << gameAction;
				break;
			}
		}
		
	}

	public final void keyReleased(int keyCode) 
	{		
		if(keyCode == Canvas.KEY_POUND)
			hashPressed = false;
		
		if(keyCode == Canvas.KEY_STAR)
			starPressed = false;
		
		keyStates = 0;
	}

	public final int screenWidth = 176;
	public final int screenHeight = 208;
	
	public final int getWidth()
	{
		return screenWidth; 
	}
	
	public final int getHeight()
	{
		return screenHeight;
	}
}
