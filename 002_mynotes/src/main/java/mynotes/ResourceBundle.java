package mynotes;

import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The screens' strings in the preferred language, read from /res/lang-CODE.txt (UTF-8 lines
 * of key=text).
 */
public class ResourceBundle {

    public static final String[] langNames = {"English", "Sloven\u0161\u010dina"};
    public static final String[] langCodes = {"en", "sl"};

    private static Hashtable strings = new Hashtable();
    private static int current;

    /** Loads the strings of the preferred language, English when none is saved. */
    public static void init() {
        String code = MyNotes.properties.getStringValue("language");
        current = 0;
        for (int i = 0; i < langCodes.length; i++) {
            if (langCodes[i].equals(code)) {
                current = i;
            }
        }
        strings.clear();
        try {
            InputStreamReader in = new InputStreamReader(
                    ResourceBundle.class.getResourceAsStream("/res/lang-" + langCodes[current] + ".txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                if (c == '\n' || c == -1) {
                    String text = line.toString();
                    int eq = text.indexOf('=');
                    if (eq > 0) {
                        strings.put(text.substring(0, eq), text.substring(eq + 1));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** @return the text of key, or the key itself when the language has none. */
    public static String getString(String key) {
        String text = (String) strings.get(key);
        return text == null ? key : text;
    }

    public static String getCurrLangName() {
        return langNames[current];
    }

    /** Saves the language to load at the next start. */
    public static void savePreferredLang(String code) {
        MyNotes.properties.addPair("language", code, Properties.T_STRING);
    }
}
