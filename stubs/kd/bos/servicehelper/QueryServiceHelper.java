/*
 * Stand-in for the host platform's query service: an in-memory table per entity name, with header
 * and entry fields flattened into one row per entry, as the platform's query returns them.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();

    /** Stores a row in the entity's table, inside a transaction once it commits. */
    public static void store(String entityName, DynamicObject row) {
        Runnable write = () -> TABLES.computeIfAbsent(entityName, k -> new ArrayList<>()).add(row);
        TXHandle tx = TX.current();
        if (tx == null) {
            write.run();
        } else {
            tx.write(write);
        }
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : TABLES.getOrDefault(entityName, new ArrayList<>())) {
            boolean pass = true;
            for (QFilter filter : filters) {
                pass = pass && filter.test(row);
            }
            if (pass) {
                DynamicObject selected = new DynamicObject();
                for (String field : selectFields.split(",")) {
                    selected.set(field.trim(), row.get(field.trim()));
                }
                result.add(selected);
            }
        }
        return result;
    }
}
