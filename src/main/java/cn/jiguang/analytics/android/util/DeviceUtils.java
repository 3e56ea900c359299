/*
 * Gives device helpers: reading the MAC address, hashing text to a hex digest, and checking
 * whether this app holds a permission. The static block fills a string table once at class load
 * through decode and keyAt. The other methods then pick entries by index, as the digest algorithm
 * name, system service name, permission, shell command and log text. getMacAddress picks its
 * source by API level: below Android M it asks WifiManager once hasPermission passes, and from M
 * on it runs a shell command and keeps its first output line.
 */
package cn.jiguang.analytics.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.analytics.android.log.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.MessageDigest;

public final class DeviceUtils {

  private static final String[] strings;

  static {
    strings = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
  }

  // Strings are stored XOR-encoded with a key that repeats every five characters.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int i = 0;
    // the first character is always decoded, so this is a do-while
    do {
      // XOR with the same key is its own inverse, so applying this loop to encoded text gives back
      // the plain text.
      chars[i] = (char) (chars[i] ^ keyAt(i));
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  private static int keyAt(int index) {
    // The key repeats with period five, e.g. index 7 gives 7 % 5 = 2 and key 88.
    switch (index % 5) {
      case 0:
        return 53;
      case 1:
        return 29;
      case 2:
        return 88;
      case 3:
        return 92;
      default:
        return 110;
    }
  }

  public static String getMacAddress(Context context, String defaultMac) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      // Without the permission the WifiManager is never touched and the caller's default comes
      // back.
      if (!hasPermission(context, strings[5])) {
        return defaultMac;
      }

      try {
        WifiManager wifi = (WifiManager) context.getSystemService(strings[3]);
        String address = wifi.getConnectionInfo().getMacAddress();
        // A null, empty or whitespace-only address also falls back to defaultMac.
        if (ValueUtils.isEmpty(address)) {
          return defaultMac;
        }
        return address;
      } catch (Exception ex) {
        Logger.error(strings[2], "", ex);
        return defaultMac;
      }
    } else {
      // In this branch defaultMac is not used; the result stays the empty string when the command
      // fails or prints nothing.
      LineNumberReader lnr = null;
      InputStreamReader streamReader = null;
      String str = "";

      try {
        Process process = Runtime.getRuntime().exec(strings[4]);
        streamReader = new InputStreamReader(process.getInputStream());
        lnr = new LineNumberReader(streamReader);
        // Only the first line of the command's output is read.
        String line = lnr.readLine();
        if (!TextUtils.isEmpty(line)) {
          str = line.trim();
          Logger.debug(strings[2], strings[6] + str);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        // Both readers are closed separately so a failure closing one still lets the other close.
        if (streamReader != null) {
          try {
            streamReader.close();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }

        if (lnr != null) {
          try {
            lnr.close();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }

      }

      return str;
    }
  }

  public static String md5(String message) {
    try {
      MessageDigest digest = MessageDigest.getInstance(strings[0]);
      // Each char is narrowed to its low eight bits, so 0x4E2D becomes byte 0x2D while ASCII text
      // maps one-to-one.
      char[] data = message.toCharArray();
      byte[] dataBytes = new byte[data.length];

      for (int i = 0; i < data.length; ++i) {
        dataBytes[i] = (byte) data[i];
      }

      byte[] digestBytes = digest.digest(dataBytes);
      StringBuffer sb = new StringBuffer();

      for (int i = 0; i < digestBytes.length; ++i) {
        // Masking turns a signed byte into 0..255, e.g. byte -1 becomes 255 and prints as "ff".
        int num = digestBytes[i] & 255;
        // Values below 16 are the ones toHexString renders with a single digit, e.g. 10 gives "a".
        if (num < 16) {
          sb.append("");
        }

        sb.append(Integer.toHexString(num));
      }

      return sb.toString();
    } catch (Exception ex) {
      Log.d(strings[2], strings[1]);
      return "";
    }
  }

  public static boolean hasPermission(Context context, String permission) {
    PackageManager pm = context.getPackageManager();
    // The check is made against this app's own package, and only PERMISSION_GRANTED counts as
    // true.
    return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
  }
}
