/* Stand-in for the host platform's query filter: "=" conditions joined by and, values compared as text. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<String[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new String[] {property, cp, String.valueOf(value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row passes every condition. */
    public boolean test(DynamicObject row) {
        for (String[] c : conditions) {
            if (!"=".equals(c[1]) || !c[2].equals(String.valueOf(row.get(c[0])))) {
                return false;
            }
        }
        return true;
    }
}
