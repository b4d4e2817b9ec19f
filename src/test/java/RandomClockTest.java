/*
 * Draws randomBelow(3) a thousand times and checks that every result lies in 0 to 2 and that each
 * of the three values turns up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RandomClockTest
{
	@Test
	public void randomBelowStaysInRangeAndReachesEveryValue()
	{
		RandomClock clock = new RandomClock();
		boolean[] seen = new boolean[3];
		for(int i = 0; i < 1000; i++)
		{
			int n = clock.randomBelow(3);
			assertTrue(n >= 0 && n < 3);
			seen[n] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
	}
}
