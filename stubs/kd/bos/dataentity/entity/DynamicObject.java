/* Stand-in for the host platform's data row: named values. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values = new HashMap<>();

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /** A missing value is false. */
    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(values.get(name));
    }
}
