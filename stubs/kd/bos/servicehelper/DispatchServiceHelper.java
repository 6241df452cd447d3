/*
 * Stand-in for the host platform's service dispatcher: calls a service object registered under its
 * cloud, app and service name, standing for a deployed app.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Registers a service object, standing for a deployed app. */
    public static void register(String cloud, String app, String service, Object target) {
        SERVICES.put(cloud + "." + app + "." + service, target);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        Object target = SERVICES.get(cloud + "." + app + "." + service);
        Object[] args = params == null ? new Object[0] : params;
        if (target != null) {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw DispatchServiceHelper.<RuntimeException>rethrow(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
        throw new KDBizException("no service " + cloud + "." + app + "." + service + "." + method);
    }

    /** A cross-cloud call. */
    public static Object invokeService(String cloud, String app, String service, String method, Object... params) {
        return invokeBizService(cloud, app, service, method, params);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable t) throws E {
        throw (E) t;
    }
}
