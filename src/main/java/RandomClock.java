/*
 * Shared random source and frame pacer; waitFor measures each wait from where the previous one
 * ended.
 */
import java.util.Random;

public final class RandomClock
{	
	private long lastTime = 0;
	public Random random;
	
	public RandomClock()
	{	
		lastTime = System.currentTimeMillis();
		random = new Random(lastTime);
	}
	
	public final int randomBelow(int maxValue)
	{
		// The remainder lies in −(maxValue−1)..maxValue−1, so negating it gives 0..maxValue−1.
		int number = random.nextInt() % maxValue;
		if(number < 0)
			return -number;
		else
			return number;
	}

	/**
	 * Sleeps in 10-ms steps until the time has passed since lastTime, so drawing time counts
	 * toward the period.
	 */
	public final void waitFor(long milliseconds)
	{
		long time;
		do
		{
			try 
			{
				Thread.sleep(10);
			} catch(Exception e) { }

			time = System.currentTimeMillis();
		} while((time - lastTime) < milliseconds);

		lastTime = time;
	}
	
}
