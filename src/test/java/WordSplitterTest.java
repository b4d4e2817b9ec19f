import static org.junit.Assert.*;

import org.junit.Test;

public class WordSplitterTest
{
	@Test
	public void splitsOnEachSpace()
	{
		WordSplitter splitter = new WordSplitter("4  2 ");
		// Neighbouring spaces give an empty word; the trailing space gives none.
		assertEquals(3, splitter.wordCount);
		assertEquals("4", splitter.wordAt(0));
		assertEquals("", splitter.wordAt(1));
		assertEquals("2", splitter.wordAt(2));
		// Indexes past either end give an empty string rather than failing.
		assertEquals("", splitter.wordAt(3));
		assertEquals("", splitter.wordAt(-1));
	}
}
