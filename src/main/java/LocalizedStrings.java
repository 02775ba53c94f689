/*
 * Serves text in the selected language from a resource named /localexs_ plus the language plus
 * .dat, which begins with a table of 154 shorts, each the file offset of one string, followed by
 * modified-UTF-8 strings. setLanguage clears the cache and preloads short strings; getString
 * answers from the cache or seeks through the table, then fills %1, %2 and so on with the given
 * values. Failures come back as the strings "NoLangSet", "NoLang" or "Err" instead of exceptions.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LocalizedStrings {
    private static String resourcePrefix = "/localexs_";
    private static String resourceSuffix = ".dat";
    private static LocalizedStrings instance = null;
    /**
     * Shared by both reading paths; the synchronized methods keep them from using it at once.
     */
    private static DataInputStream reader = null;
    private static String currentLanguage = "";
    /**
     * Holds only strings under 20 characters; longer ones are read from the resource on every
     * call.
     */
    private static String[] stringCache = new String[154];

    private LocalizedStrings() {
    }

    public static final synchronized void setLanguage(String language) {
        currentLanguage = language;
        clearCache();
        if (instance == null) {
            instance = new LocalizedStrings();
        }
        try {
            InputStream stream = instance.getClass().getResourceAsStream(resourcePrefix + currentLanguage + resourceSuffix);
            if (stream != null) {
                reader = new DataInputStream(stream);
                // skip the offset table (one short per string)
                reader.skipBytes(308);
                // Reads strings in file order, so entry i is the i-th string after the table,
                // while getString follows the offset table.
                for (int i = 0; i < 154; i++) {
                    String value = reader.readUTF();
                    if (value.length() < 20) {
                        stringCache[i] = value;
                    }
                }
                reader.close();
            }
            reader = null;
        } catch (IOException ex) {
        }
        System.gc();
    }

    public static final void clearCache() {
        for (int i = 0; i < stringCache.length; i++) {
            stringCache[i] = null;
        }
        System.gc();
    }

    public static final String replaceFirst(String source, String search, String replacement) {
        int index = source.indexOf(search);
        if (index < 0) {
            return source;
        }
        return source.substring(0, index) + replacement + source.substring(index + search.length());
    }

    public static final synchronized String getString(int index) {
        return getString(index, (String[]) null);
    }

    public static final synchronized String getString(int index, String value) {
        return getString(index, new String[]{value});
    }

    public static final synchronized String getString(int index, int value) {
        return getString(index, new String[]{Integer.toString(value)});
    }

    public static final synchronized String getString(int index, int value1, int value2) {
        return getString(index, new String[]{Integer.toString(value1), Integer.toString(value2)});
    }

    public static final synchronized String getString(int index, String[] values) {
        if (currentLanguage.equals("")) {
            return "NoLangSet";
        }
        try {
            String string = stringCache[index];
            if (string == null) {
                if (instance == null) {
                    instance = new LocalizedStrings();
                }
                InputStream stream = instance.getClass().getResourceAsStream(resourcePrefix + currentLanguage + resourceSuffix);
                if (stream == null) {
                    return "NoLang";
                }
                reader = new DataInputStream(stream);
                reader.skipBytes(index * 2);
                short offset = reader.readShort();
                // The offset counts from the file start and index*2+2 bytes are already consumed:
                // for index 5 and an offset of 400 this skips 388 more.
                reader.skipBytes(offset - (index * 2) - 2);
                string = reader.readUTF();
                reader.close();
                reader = null;
                if (string.length() < 20) {
                    stringCache[index] = string;
                }
            }
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    // Each value replaces only the first occurrence of its placeholder, %1 first,
                    // then %2.
                    string = replaceFirst(string, "%" + (i + 1), values[i]);
                }
            }
            return string;
        } catch (Exception ex) {
            return "Err";
        }
    }
}
