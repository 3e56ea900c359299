/*
 * Supplies BaseLogger with one fixed tag, decoded once when the class loads and returned unchanged
 * by getCommonTag on every call.
 */
package cn.jiguang.analytics.android.log;

import cn.jiguang.api.BaseLogger;

public final class AppLogger extends BaseLogger {

    private static final String commonTag;


    static {
        // 异或解码日志标签
        char[] chars = "".toCharArray();
        // The key cycles every five characters by pos % 5; the result is interned before being
        // stored in the final field.
        int pos = 0;
        do {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 13;
            }
            chars[pos] = (char) (chars[pos] ^ key);
            pos++;
        } while (pos < chars.length);

        commonTag = new String(chars).intern();
    }

    @Override
    public final String getCommonTag() {
        return commonTag;
    }

}
