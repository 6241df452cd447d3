/*
 * Stand-in for the host platform's distributed cache: one in-memory store per region for the whole
 * process, standing for the cache server.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private static final Map<String, Map<String, Object[]>> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Object[]> store;

    public DistributeSessionlessCache(String region) {
        store = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
    }

    /** Keeps the value until the timeout passes. */
    public void put(String key, Object value, long timeout, TimeUnit unit) {
        store.put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    /** The value, or null once absent or expired. */
    public Object get(String key) {
        Object[] entry = store.get(key);
        if (entry == null || (Long) entry[1] <= System.currentTimeMillis()) {
            return null;
        }
        return entry[0];
    }
}
