/*
 * Emptiness checks delegated to commons-lang ObjectUtils.isEmpty; isNoEmpty is its negation, so
 * null counts as empty.
 */
package kd.fi.cas.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 判空工具
 */
public class EmptyUtil {

    /**
     * null、空串、空集合、空 Map 和空数组为空
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
