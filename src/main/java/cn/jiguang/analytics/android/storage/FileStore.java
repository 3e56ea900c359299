/*
 * Persists app data in two ways: a lazily created singleton that reads and writes long values in
 * one private SharedPreferences file, and static helpers that serialize objects or lists into
 * private files and read them back. The static helpers synchronize on the class, while getInstance
 * and putLong synchronize on the separate lock object, so the two groups do not block each other.
 * Failures are logged or printed instead of thrown; reads then return null or an empty list.
 */
package cn.jiguang.analytics.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.analytics.android.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public final class FileStore {

    public static FileStore instance;

   /**
    * Created at the end of the static block, before any method can run, so getInstance never
    * synchronizes on null.
    */
   public static Object lock;

    private SharedPreferences prefs = null;
    private static final String[] strings;

    private FileStore(Context context) {
        // The preferences file name comes from the string table, so every instance uses the same
        // file.
        prefs = context.getSharedPreferences(strings[8], Context.MODE_PRIVATE);
    }

    public static FileStore getInstance(Context context) {
        synchronized (lock) {
            // Checked inside the lock so concurrent first calls build one instance; the context
            // only matters on that first call.
            if (instance == null) {
                instance = new FileStore(context);
            }
        }
        return instance;
    }

    /**
     * Returns null for a null context, and also when opening or deserializing fails, for example
     * when the file does not exist.
     */
    public static synchronized Object readObject(Context context, String fileName)
    {
        Object result = null;
        if (context == null)
        {
            Logger.warn(strings[5], strings[4]);
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(fileName));
            result = in.readObject();
        } catch (Exception e) {
            Logger.warn(strings[5], strings[6] + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return result;
    }

    public static synchronized void writeObject(Context context, String fileName, Object data)
    {
        // MODE_PRIVATE replaces any existing file; try-with-resources closes the stream, and
        // errors such as a non-serializable object are only printed.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {

            out.writeObject(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static synchronized <T> void writeList(Context context, String fileName, ArrayList<T> data) {
        Logger.debug(strings[5], strings[3]);

        // Null inputs return before the file is opened, so an existing file keeps its old
        // contents.
        if (context == null) {
            Logger.warn(strings[5], strings[4]);
            return ;
        }

        if (data == null) {
            Logger.warn(strings[5], strings[2]);
            return ;
        }

        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(data);
        } catch (FileNotFoundException e) {
            Logger.error(strings[5], strings[1] + e.getMessage());
        } catch (IOException e) {
            Logger.error(strings[5], strings[0] + e.getMessage());
        }
    }

    public static synchronized void deleteFile(Context context, String fileName) {
        if (context == null) {
            Logger.warn(strings[5], strings[4]);
            return ;
        }
        // Resolves against getFilesDir, the directory openFileOutput writes to; the result of
        // delete is ignored.
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    public static synchronized <T> ArrayList<T> readList(Context context, String fileName) {
        if (context == null) {
            Logger.warn(strings[5], strings[4]);
            return null;
        }
        // Starting from an empty list means a missing file, or a stored object that is not an
        // ArrayList, yields an empty list rather than null; element types are not checked by the
        // unchecked cast.
        ArrayList<T> list = new ArrayList<T>();
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(fileName));
            list = (ArrayList<T>) in.readObject();
        } catch (Exception e) {
            Logger.warn(strings[5], strings[7] + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return list;
    }

    public final void putLong(String key, long value) {
        if (prefs != null) {
            // Silently skipped when prefs is null; apply saves asynchronously without reporting
            // failure.
            synchronized (lock) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(key, value);
                editor.apply();
            }
        }
    }

    public final long getLong(String key, long defaultValue) {
        // Falls back to defaultValue when prefs is null or the key was never stored.
        if (prefs != null) {
            return prefs.getLong(key, defaultValue);
        }
        return defaultValue;
    }
    static {
        // 按顺序逐个异或解码字符串表，完成后创建锁对象
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 95;
                        break;
                    case 1:
                        key = 43;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 33;
                        break;
                    default:
                        key = 51;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        lock = new Object();
    }
}
