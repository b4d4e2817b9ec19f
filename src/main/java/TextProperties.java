/*
 * Parses a byte array of key=value lines into a lookup table with case-insensitive keys. Bytes are
 * mapped one by one to characters through a fixed table, a CR or LF ends a line, and each finished
 * line becomes an entry. Lookups go through getProperty, which falls back to a given default.
 */
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

public final class TextProperties {
    public Hashtable properties = null;

    public TextProperties(byte[] data) {
        parse(data);
    }

    /**
     * Bytes below 32 other than CR and LF, tabs included, are dropped; a run of CR and LF counts
     * as one break, and a last line with no break is still added at the end of input.
     */
    private void parse(byte[] data) {
        String charTable;
        boolean lineEnded;
        StringBuffer line;
        int ch;

        // Character for each byte value, indexed by the byte read
        charTable = "                                 !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~                                                         \u0451       \u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043A\u043B\u043C\u043D\u043E\u043F\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044A\u044B\u044C\u044D\u044E\u044F";
        lineEnded = false;
        line = new StringBuffer(0);
        properties = new Hashtable();
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        do {
            if ((ch = input.read()) <= -1) {
                if (line.length() > 0) {
                    addEntry(line);
                }
            } else if (lineEnded) {
                if (ch == 13 || ch == 10) {
                    continue;
                }
                lineEnded = false;
                line.setLength(0);
                if (ch > 31) {
                    line.append(charTable.substring(ch, ch + 1));
                }
            } else {
                if (ch > 31) {
                    line.append(charTable.substring(ch, ch + 1));
                }
                if (ch == 13 || ch == 10) {
                    lineEnded = true;
                    addEntry(line);
                    line.setLength(0);
                }
            }
        } while (ch != -1);
    }

    /**
     * Blank lines and lines starting with ';' are skipped, as is any line whose first '[' comes
     * before its first '='. The key is trimmed and lowercased, but the value keeps its leading
     * spaces, so "Title = Pipes" stores " Pipes" under "title". A repeated key replaces the
     * earlier value.
     */
    private void addEntry(StringBuffer line) {
        String entry = line.toString().trim();
        if (entry.length() > 0 && entry.charAt(0) != ';') {
            int separator = entry.indexOf('=');
            if (separator > -1 && (entry.indexOf('[') < 0 || separator < entry.indexOf('['))) {
                String key = entry.substring(0, separator).trim().toLowerCase();
                String value = entry.substring(separator + 1);
                properties.put(key, value);
            }
        }
    }

    /**
     * Lowercases the key to match how keys were stored, and returns defaultVal when the key is
     * absent.
     */
    public final String getProperty(String key, String defaultVal) {
        String value;
        if ((value = (String)properties.get(key.toLowerCase())) == null) {
            value = defaultVal;
        }
        return value;
    }
}
