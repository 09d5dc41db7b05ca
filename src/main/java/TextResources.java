import java.util.Hashtable;
import java.util.Vector;

/**
 * The texts of the loaded language. The list resource names the languages, one a line; language i
 * has its texts in the list's name plus i, one key=value a line, where \n stands for a line break.
 * Both are UTF-8.
 */
public final class TextResources {

    /**
     * The index in the language list that the constructor loads; it must be set before the
     * constructor runs.
     */
    public static int defaultLanguage = 0;
    private static String path;
    private static Vector names = new Vector();
    private static Hashtable texts = new Hashtable();
    private static String current;

    /**
     * All state is static, so each new instance replaces the list and texts for every caller.
     */
    public TextResources(String listPath) {
        path = listPath;
        names = readLines(listPath);
        if (defaultLanguage < names.size()) {
            load((String) names.elementAt(defaultLanguage));
        }
    }

    public static int size() {
        return names.size();
    }

    public static Vector entries() {
        return names;
    }

    public static void load(String name) {
        // A name missing from the list is ignored and the loaded texts stay.
        int index = names.indexOf(name);
        if (index < 0) {
            return;
        }
        // Example: a list named "/t" keeps language 0 in "/t0" and language 1 in "/t1".
        Vector lines = readLines(path + index);
        // A missing language file still clears the table, leaving every text null.
        texts.clear();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int equals = line.indexOf('=');
            // Lines with no '=' or with an empty key are skipped. The value may itself contain
            // '='.
            if (equals <= 0) {
                continue;
            }
            StringBuffer value = new StringBuffer(line.substring(equals + 1));
            // "\n" written in the file becomes a line break.
            for (int j = value.length() - 2; j >= 0; j--) {
                if (value.charAt(j) == '\\' && value.charAt(j + 1) == 'n') {
                    value.deleteCharAt(j + 1);
                    value.setCharAt(j, '\n');
                }
            }
            texts.put(line.substring(0, equals), value.toString());
        }
        current = name;
    }

    public static String currentName() {
        return current;
    }

    public static String displayName(int index) {
        if (index < 0 || index >= names.size()) {
            return null;
        }
        return (String) names.elementAt(index);
    }

    public static String text(String key) {
        return (String) texts.get(key);
    }

    public static boolean hasText(String key) {
        return texts.containsKey(key);
    }

    /**
     * The lines of a UTF-8 resource, without their line ends; empty when the resource is missing.
     */
    private static Vector readLines(String name) {
        Vector lines = new Vector();
        byte[] data = GraphicsHelper.readResource(name);
        if (data == null) {
            return lines;
        }
        String content;
        try {
            content = new String(data, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding.
            content = new String(data);
        }
        int start = 0;
        while (start < content.length()) {
            int end = content.indexOf('\n', start);
            if (end < 0) {
                end = content.length();
            }
            String line = content.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Blank lines are dropped, so language indexes count only non-empty lines of the list.
            if (line.length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        return lines;
    }
}
