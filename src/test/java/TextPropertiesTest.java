/*
 * Parses text where lines starting with ';', blank lines after CRLF or LF, and a bracketed section
 * line are skipped, leaving three entries.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextPropertiesTest
{
	@Test
	public void readsEntriesSkippingCommentsBlankLinesAndSections()
	{
		TextProperties properties = new TextProperties(
				"; skipped=1\r\n\r\n\nPods= 4 2\r\n[group=a]\nname=a=b\nlast=x".getBytes());
		assertEquals(3, properties.properties.size());
		// Keys are lowercased; values keep what follows the first '='.
		assertEquals(" 4 2", properties.getProperty("PODS", null));
		assertEquals("a=b", properties.getProperty("name", null));
		assertEquals("x", properties.getProperty("last", null));
		// The comment line never became a key, so the default comes back.
		assertEquals("default", properties.getProperty("; skipped", "default"));
	}
}
