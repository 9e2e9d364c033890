/*
 * Stand-in for the host platform's entity property metadata. A property has a name, a kind (text,
 * int, long, decimal, boolean, date, ref), the column that stores it, the second table that holds
 * it when it is not in the entity's own table, and for a reference the entity it points at.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicProperty {

    private final String name;
    private final String kind;
    private final String column;
    private final String extTable;
    private final String refEntity;

    public DynamicProperty(String name, String kind, String column, String extTable, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.extTable = extTable;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public String getColumn() {
        return column;
    }

    public String getExtTable() {
        return extTable;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public MainEntityType getRefType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }

    /** The value an object holds before anything is set. */
    public Object getDefault() {
        switch (kind) {
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "long": return 0L;
            case "int": return 0;
            case "text": return "";
            default: return null;
        }
    }

    /** The value as an object holds it: the code sets booleans as "1", 1, '0' or true alike. */
    public Object normalize(Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "boolean": return toBoolean(value);
            case "decimal": return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "long": return toLong(value);
            case "int": return (int) toLong(value);
            case "text": return value.toString();
            case "ref": return value instanceof DynamicObject ? value : (Object) toLong(value);
            default: return value;
        }
    }

    /** The value as the database stores it; an empty reference is 0, as the platform keeps it. */
    public Object toStored(Object value) {
        if (value == null) {
            return "ref".equals(kind) ? (Object) 0L : getDefault();
        }
        Object v = normalize(value);
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    public String sqlType() {
        switch (kind) {
            case "decimal": return "decimal(23,10) default 0";
            case "boolean": return "boolean default false";
            case "int": return "int default 0";
            case "text": return "varchar default ''";
            case "date": return "timestamp";
            default: return "bigint default 0";
        }
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = String.valueOf(value).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }
}
