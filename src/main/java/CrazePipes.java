/*
 * MIDlet entry point that builds the single game canvas and its worker thread, and stores one
 * sound preference. The constructor publishes the static instance and loads the sound flag before
 * it builds the canvas, so later code can read both through instance. startApp shows the canvas
 * and starts the thread only on the first activation. destroyApp writes the flag back before the
 * MIDlet ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class CrazePipes extends MIDlet
{	
	public static CrazePipes instance;	
	public Display display;

	public RandomClock clock = new RandomClock();
	
	public boolean soundstate = true;
	
	public PipeGame main = null;	
	
	/**
	 * 0 until the first startApp, 1 while active, 2 after pauseApp; only the 0 case starts the
	 * thread.
	 */
	public int midletState;

	private Thread gameThread;
	
	public CrazePipes()
	{	
		instance = this;
			
		display = Display.getDisplay(this);
		
		loadSettings();
		
		main = new PipeGame();
		gameThread = new Thread(main);
		gameThread.setPriority(Thread.MIN_PRIORITY);
	}
	   
	public void startApp() 
	{		
		display.setCurrent(main);

		// A Thread can be started only once, so resuming after a pause must not call start again.
		if(midletState == 0)
			gameThread.start();
		
		midletState = 1;
	}
	
	public void pauseApp() 
	{		
		midletState = 2;
	}
	
	public void destroyApp(boolean unconditional) 
	{
		saveSettings();
		this.notifyDestroyed();
	}
	

	public final void loadSettings()
	{
		RecordStore record = null;		
		try 
		{
			record = RecordStore.openRecordStore("CrazePipes.Params", true);
		
			if(record.getNumRecords() > 0)
			{
				byte[] data = record.getRecord(1);			
				soundstate = (data[0] != 0);			
			}
		} catch(Exception e) { }
		
		try { if(record != null) record.closeRecordStore(); } catch(Exception e){}
	}
	
	public final void saveSettings()
	{
		RecordStore record = null;
		
		try 
		{
			// Deleting and recreating the store leaves the new byte as the only record, so it gets
			// record id 1, which loadSettings reads.
			RecordStore.deleteRecordStore("CrazePipes.Params");
		} catch(Exception e) {}
		
		try 
		{
			record = RecordStore.openRecordStore("CrazePipes.Params", true);			
			byte[] data = new byte[1];
			data[0] = (byte)(soundstate ? 1 : 0);
			record.addRecord(data, 0, 1);
		} catch(Exception e) {}
		
		try { if(record != null) record.closeRecordStore(); } catch(Exception e){}
	}
}
