/*
 * Stand-in for the host platform's query filter: a condition on a dotted field path, or an SQL
 * expression, to which and/or append further filters. and/or change the filter itself and return
 * it. Values go to SQL as parameters, converted by the field's kind; "in" takes a collection, an
 * array or one value, and an empty one matches nothing.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter given as an SQL expression over field names, such as "1!=1". */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, "expr", params);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The filter as SQL for one query; each nest groups everything before it. */
    public String toSql(ORM.Sql sql, List<Object> params) {
        String text = "(" + condition(sql, params) + ")";
        for (Object[] nest : nests) {
            text = "(" + text + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(sql, params) + ")";
        }
        return text;
    }

    private String condition(ORM.Sql sql, List<Object> params) {
        if ("expr".equals(cp)) {
            for (Object param : (Object[]) value) {
                params.add(param);
            }
            return sql.expr(property);
        }
        String column = sql.column(property);
        DynamicProperty field = sql.lastProperty();
        if ("is null".equals(cp)) {
            return column + " is null";
        }
        if ("in".equals(cp)) {
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    values.add(Array.get(value, i));
                }
            } else {
                values.add(value);
            }
            if (values.isEmpty()) {
                return "1=0";
            }
            values.forEach(v -> params.add(field.toStored(v)));
            return column + " in (" + String.join(", ", java.util.Collections.nCopies(values.size(), "?")) + ")";
        }
        if (value == null) {
            return column + ("=".equals(cp) ? " is null" : " is not null");
        }
        params.add(field.toStored(value));
        return column + " " + cp + " ?";
    }
}
