/*
 * Copies Map entries into org.json JSONObjects, either into a fresh object or merged into an
 * existing one without overwriting keys, and tests JSON values for emptiness. Log tags and
 * messages come from a string table decoded once at class load by decode and keyAt.
 */
package cn.jiguang.analytics.android.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.analytics.android.log.Logger;

public final class JsonUtils {
  private static final String[] strings;

  static {
    strings = new String[] {
        decode(""), decode(""), decode(""), decode("")
    };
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
   * Key cycles every five indices, e.g. index 6 gives 6 % 5 = 1 and key 83.
   */
  private static int keyAt(int index) {
    switch (index % 5) {
      case 0:
        return 95;
      case 1:
        return 83;
      case 2:
        return 69;
      case 3:
        return 14;
      default:
        return 107;
    }
  }

  public static JSONObject mapToJson(Map map) {
    // A null map gives null, not an empty object.
    if (map == null) return null;

    Set set = map.entrySet();
    Iterator iterator = set.iterator();
    JSONObject jsonObject = new JSONObject();
    while (iterator.hasNext()) {
      try {
        Map.Entry entry = (Map.Entry) iterator.next();
        // Keys and values are cast to String; a non-String entry throws ClassCastException, which
        // this catch does not handle.
        jsonObject.put((String) entry.getKey(), (String) entry.getValue());
      } catch (JSONException e) {
        Logger.error(strings[0], strings[1], e);
      }
    }

    return jsonObject;
  }

  public static JSONObject mergeMapIntoJson(JSONObject jsonObject, Map map) {
    if (map == null) {
      // A null map returns null even when a jsonObject was passed in.
      return null;
    }

    Set set = map.entrySet();
    Iterator iterator = set.iterator();

    if (jsonObject == null) {
      // A null target is replaced by a new object, so callers must use the returned reference.
      jsonObject = new JSONObject();
    }

    while (iterator.hasNext()) {
      try {
        Map.Entry entry = (Map.Entry) iterator.next();
        // Existing keys win: {"a":"1"} merged with {a=2, b=3} gives {"a":"1","b":"3"} and logs a
        // warning for a.
        if (!jsonObject.has((String) entry.getKey())) {
          jsonObject.put((String) entry.getKey(), (String) entry.getValue());
        } else {
          Logger.warn(strings[0], strings[3] + entry.getKey());
        }
      } catch (JSONException e) {
        Logger.error(strings[0], strings[1], e);
      }
    }

    return jsonObject;
  }

  public static boolean isJsonEmpty(Object json) {
    if (json == null) {
      return true;
    }

    if (json instanceof JSONArray) {
      return ((JSONArray) json).length() <= 0;
    }

    // A JSONObject counts as empty only when its text equals a decoded table entry; any other type
    // returns false.
    return json instanceof JSONObject && json.toString().equals(strings[2]);

  }
}
