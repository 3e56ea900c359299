/*
 * Rounds doubles by formatting them with a pattern built from a decoded prefix plus the scale and
 * parsing the text back, and tests strings for blankness.
 */
package cn.jiguang.analytics.android.util;

import java.util.Locale;

public final class ValueUtils {
  private static final String formatPattern;
  private static String defaultValue;

  static {
    formatPattern = decode("");
    defaultValue = decode("");
  }

  // Strings are stored XOR-encoded with a key that repeats every five characters.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int i = 0;
    // the first character is always decoded, so this is a do-while
    do {
      chars[i] = (char) (chars[i] ^ keyAt(i));
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  /**
   * Key cycles every five indices, e.g. index 3 gives key 77.
   */
  private static int keyAt(int index) {
    switch (index % 5) {
      case 0:
        return 35;
      case 1:
        return 33;
      case 2:
        return 9;
      case 3:
        return 77;
      default:
        return 121;
    }
  }

    public static double round(double value, int scale) {
        try {
            String pattern = formatPattern + String.valueOf(scale) + "";
            // Locale.US keeps a dot as decimal separator, which Double.parseDouble needs; a comma
            // locale would make parsing fail.
            String result = String.format(Locale.US, pattern, value);
            return Double.parseDouble(result);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any bad pattern or parse failure returns the input unchanged.
            return value;
        }
    }

    public static boolean isEmpty(String str) {
        if (str == null) {
            return true;
        } else if (str.length() == 0) {
            return true;
        } else {
            // Whitespace-only text counts as empty, e.g. "  " returns true.
            return str.trim().length() == 0;
        }
    }
}
