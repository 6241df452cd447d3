/*
 * Null-safe check; whitespace-only text such as " " counts as not empty.
 */
package kd.fi.cas.util;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
