/*
 * Stand-in for the host platform's distributed-transaction coordinator: records, for the current
 * thread, the session begun and each call registered with it; it runs nothing.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;

public class ECGlobalSession {

    private static final ThreadLocal<Map<String, Object>> SESSION = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<List<List<Object>>> CALLS = ThreadLocal.withInitial(ArrayList::new);

    /** Begins a new session in the current transaction. */
    public static void begin(String businessType, String route, boolean async) {
        if (!TX.inTX()) {
            throw new KDBizException("ECGlobalSession begins only in a transaction");
        }
        SESSION.get().clear();
        CALLS.get().clear();
        setBusinessType(businessType);
        SESSION.get().put("route", route);
        setAsync(async);
    }

    public static void setBusinessType(String businessType) {
        SESSION.get().put("businessType", businessType);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        SESSION.get().put("businessInfo", businessInfo);
    }

    public static void setAsync(boolean async) {
        SESSION.get().put("async", async);
    }

    public static void register(String cloud, String app, String service, CommonParam param, Object callback, String ext) {
        CALLS.get().add(Arrays.asList(cloud, app, service, param));
    }

    /** This thread's session: businessType, route, async and businessInfo. */
    public static Map<String, Object> getSession() {
        return SESSION.get();
    }

    /** This thread's registered calls, each as cloud, app, service and param. */
    public static List<List<Object>> getCalls() {
        return CALLS.get();
    }
}
