/*
 * Stand-in for the host platform's data object: values by property name with typed getters. A
 * reference loaded from the store is kept as its id and read on first use (its header fields);
 * entries and multi-select fields are row collections. Objects of query results hold their
 * columns by alias.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        Object v = values.get(name);
        if (p == null) {
            return v;
        }
        if (p instanceof DynamicCollectionProperty) {
            if (v == null) {
                v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this);
                values.put(name, v);
            }
            return v;
        }
        if (p.isRef() && v instanceof Long) {
            long id = (Long) v;
            v = id == 0 ? null : ORM.loadReference(p.getRefType(), id);
            values.put(name, v);
            return v;
        }
        return v == null ? p.getDefault() : v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        values.put(name, p == null ? value : p.normalize(value));
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        return DynamicProperty.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && DynamicProperty.toBoolean(v);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
