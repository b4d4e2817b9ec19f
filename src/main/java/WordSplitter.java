/*
 * Splits a string on single spaces into a Vector of words and counts them in wordCount.
 */
import java.util.Vector;

public final class WordSplitter {
	public Vector words;
	public int wordCount = 0;
	
	public WordSplitter(String s) {
		words = new Vector();
		if (s.length() > 0) {
			StringBuffer buffer = new StringBuffer(0);
			int i = 0;
			while (i < s.length()) {
				char c;
				// Each space ends a word, so consecutive spaces yield empty words; the final word
				// is added after the loop.
				if ((c = s.charAt(i)) == ' ') {
					words.addElement(buffer.toString());
					wordCount++;
					buffer.setLength(0);
				} else {
					buffer.append(c);
				}
				i++;
			}
			if (buffer.length() > 0) {
				words.addElement(buffer.toString());
				wordCount++;
			}
		}
	}
	
	public String wordAt(int index) {
		String ret = "";
		if (-1 < index && index < wordCount) {
			ret = (String)words.elementAt(index);
		}
		return ret;
	}
}
