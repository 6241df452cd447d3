package kd.fi.cas.util;

import kd.bos.cache.DistributeSessionlessCache;

/**
 * 缓存工具
 */
public class FiCacheHelper {

    /**
     * 取分布式缓存，同一区域的调用共享同一份缓存
     * @param region 缓存区域
     * @return 该区域的分布式缓存
     */
    public static DistributeSessionlessCache getSessionlessCacheInstance(String region) {
        return new DistributeSessionlessCache(region);
    }
}
