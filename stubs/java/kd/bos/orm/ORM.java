/*
 * Stand-in for the host platform's ORM: the engine of the stand-in host's data layer over its H2
 * store. It turns select lists of dotted paths and QFilters into SQL (a path walks references
 * with a join to the referenced table, entries and multi-select fields with left joins, so a
 * query gives one row per entry row), loads whole objects, saves and deletes them.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final Pattern ITEM = Pattern.compile("(?is)^(.*?)(?:\\s+as)?\\s+(\\w+)$");
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_][\\w.]*");
    private static final Set<String> KEYWORDS = Set.of("case", "when", "then", "else", "end", "and", "or", "not",
            "null", "is", "in", "as", "like", "between", "true", "false", "desc", "asc");

    /** Rows of a query, keyed by each select item's alias (or its path when it has none). */
    public static List<Map<String, Object>> query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        Sql sql = new Sql(EntityMetadataCache.getDataEntityType(entityName));
        List<String> keys = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String[] item : items(selectFields)) {
            select.append(select.length() == 0 ? "" : ", ").append(sql.item(item[0])).append(" as c").append(keys.size());
            keys.add(item[1]);
        }
        List<Object> params = new ArrayList<>();
        String where = sql.where(filters, params);
        String order = orderBy == null || orderBy.trim().isEmpty() ? "" : " order by " + sql.expr(orderBy);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : DB.query("select " + select + sql.from() + where + order + (top > 0 ? " limit " + top : ""), params)) {
            Map<String, Object> keyed = new LinkedHashMap<>();
            for (int i = 0; i < keys.size(); i++) {
                keyed.put(keys.get(i), row.get("c" + i));
            }
            rows.add(keyed);
        }
        return rows;
    }

    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        Sql sql = new Sql(EntityMetadataCache.getDataEntityType(entityName));
        StringBuilder select = new StringBuilder();
        for (String[] item : items(selectFields)) {
            select.append(select.length() == 0 ? "" : ", ").append(sql.item(item[0])).append(" as \"").append(item[1]).append('"');
        }
        List<Object> params = new ArrayList<>();
        String where = sql.where(filters, params);
        return new DataSet("select " + select + sql.from() + where, params, orderBy);
    }

    /** Ids of the objects that have a row matching the filters (a match on any entry row counts). */
    public static List<Long> queryIds(String entityName, QFilter[] filters, String orderBy, int top) {
        Sql sql = new Sql(EntityMetadataCache.getDataEntityType(entityName));
        List<Object> params = new ArrayList<>();
        String where = sql.where(filters, params);
        String order = orderBy == null || orderBy.trim().isEmpty() ? "" : " order by " + sql.expr(orderBy);
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : DB.query("select t0.fid as id" + sql.from() + where + order, params)) {
            ids.add(((Number) row.get("id")).longValue());
        }
        List<Long> result = new ArrayList<>(ids);
        return top > 0 && result.size() > top ? result.subList(0, top) : result;
    }

    /** Checks that every path of a select list names a field of the entity. */
    public static void checkFields(String entityName, String selectFields) {
        if (selectFields != null && !selectFields.trim().isEmpty()) {
            Sql sql = new Sql(EntityMetadataCache.getDataEntityType(entityName));
            items(selectFields).forEach(item -> sql.item(item[0]));
        }
    }

    public static DynamicObject[] load(MainEntityType type, Collection<?> pks) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadObject(type, DynamicProperty.toLong(pk), true);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** A referenced object: its header fields, without entries. */
    public static DynamicObject loadReference(MainEntityType type, long id) {
        return loadObject(type, id, false);
    }

    private static DynamicObject loadObject(MainEntityType type, long id, boolean withEntries) {
        List<Map<String, Object>> rows = DB.query("select * from " + type.getAlias() + " where fid=?", List.of(id));
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Map<String, Object>> tables = new HashMap<>();
        tables.put(null, rows.get(0));
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.getExtTable() != null && !tables.containsKey(p.getExtTable())) {
                List<Map<String, Object>> ext = DB.query("select * from " + p.getExtTable() + " where fid=?", List.of(id));
                tables.put(p.getExtTable(), ext.isEmpty() ? Map.of() : ext.get(0));
            }
        }
        DynamicObject obj = new DynamicObject(type);
        fill(obj, type, tables);
        if (withEntries) {
            loadRows(obj, type, id);
        }
        return obj;
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, Map<String, Map<String, Object>> tables) {
        for (DynamicProperty p : type.getProperties().values()) {
            Map<String, Object> row = tables.get(p.getExtTable());
            if (!(p instanceof DynamicCollectionProperty) && row.containsKey(p.getColumn())) {
                obj.set(p.getName(), row.get(p.getColumn()));
            }
        }
    }

    private static void loadRows(DynamicObject owner, DynamicObjectType type, long ownerId) {
        for (DynamicProperty p : type.getProperties().values()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(p.getName());
            for (Map<String, Object> row : DB.query("select * from " + item.getAlias() + " where fid=? order by fseq", List.of(ownerId))) {
                DynamicObject child = rows.addNew();
                Map<String, Map<String, Object>> tables = new HashMap<>();
                tables.put(null, row);
                fill(child, item, tables);
                loadRows(child, item, child.getLong("id"));
            }
        }
    }

    /** Inserts or updates whole objects, entries included; rows without an id get a new one. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(obj.getDynamicObjectType().getName());
            long id = newId(obj, type);
            Map<String, List<DynamicProperty>> tables = new LinkedHashMap<>();
            for (DynamicProperty p : type.getProperties().values()) {
                if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                    tables.computeIfAbsent(p.getExtTable() == null ? type.getAlias() : p.getExtTable(), t -> new ArrayList<>()).add(p);
                }
            }
            tables.putIfAbsent(type.getAlias(), new ArrayList<>());
            for (Map.Entry<String, List<DynamicProperty>> table : tables.entrySet()) {
                StringBuilder cols = new StringBuilder("fid");
                List<Object> values = new ArrayList<>();
                values.add(id);
                for (DynamicProperty p : table.getValue()) {
                    cols.append(", ").append(p.getColumn());
                    values.add(p.toStored(obj.get(p.getName())));
                }
                DB.execute("merge into " + table.getKey() + " (" + cols + ") key(fid) values (" + marks(values.size()) + ")", values.toArray());
            }
            deleteRows(type, id);
            insertRows(obj, type, id);
        }
    }

    public static void delete(MainEntityType type, Collection<Long> ids) {
        Set<String> tables = new LinkedHashSet<>();
        tables.add(type.getAlias());
        type.getProperties().values().stream().filter(p -> p.getExtTable() != null).forEach(p -> tables.add(p.getExtTable()));
        for (Long id : ids) {
            deleteRows(type, id);
            for (String table : tables) {
                DB.execute("delete from " + table + " where fid=?", id);
            }
        }
    }

    /** A copy of the object whose entry rows are new rows (they get ids when it is saved). */
    public static DynamicObject copy(DynamicObject source, boolean keepId) {
        DynamicObjectType type = source.getDynamicObjectType();
        DynamicObject target = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties().values()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                source.getDynamicObjectCollection(p.getName()).forEach(row -> rows.add(copy(row, false)));
            } else if (keepId || !"id".equals(p.getName())) {
                target.set(p.getName(), source.get(p.getName()));
            }
        }
        return target;
    }

    private static long newId(DynamicObject obj, DynamicObjectType type) {
        long id = obj.getLong("id");
        if (id == 0) {
            id = DB.genLongId(type.getAlias());
            obj.set("id", id);
        }
        return id;
    }

    private static void deleteRows(DynamicObjectType type, long ownerId) {
        for (DynamicProperty p : type.getProperties().values()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                for (Map<String, Object> row : DB.query("select " + item.getPkColumn() + " as id from " + item.getAlias() + " where fid=?", List.of(ownerId))) {
                    deleteRows(item, ((Number) row.get("id")).longValue());
                }
                DB.execute("delete from " + item.getAlias() + " where fid=?", ownerId);
            }
        }
    }

    private static void insertRows(DynamicObject owner, DynamicObjectType type, long ownerId) {
        for (DynamicProperty p : type.getProperties().values()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            int seq = 0;
            for (DynamicObject row : owner.getDynamicObjectCollection(p.getName())) {
                long id = newId(row, item);
                StringBuilder cols = new StringBuilder(item.getPkColumn() + ", fid, fseq");
                List<Object> values = new ArrayList<>(List.of(id, ownerId, seq++));
                for (DynamicProperty f : item.getProperties().values()) {
                    if (!(f instanceof DynamicCollectionProperty) && !"id".equals(f.getName())) {
                        cols.append(", ").append(f.getColumn());
                        values.add(f.toStored(row.get(f.getName())));
                    }
                }
                DB.execute("insert into " + item.getAlias() + " (" + cols + ") values (" + marks(values.size()) + ")", values.toArray());
                insertRows(row, item, id);
            }
        }
    }

    private static String marks(int count) {
        return String.join(", ", java.util.Collections.nCopies(count, "?"));
    }

    /** Select items as {expression or path, key}: "a.b c", "a.b as c", "case ... end c", "a". */
    private static List<String[]> items(String selectFields) {
        List<String[]> items = new ArrayList<>();
        for (String raw : selectFields.split(",")) {
            String item = raw.trim();
            Matcher m = ITEM.matcher(item);
            items.add(m.matches() ? new String[]{m.group(1).trim(), m.group(2)} : new String[]{item, item});
        }
        return items;
    }

    /** The joins and column names of one query, built as its paths are resolved. */
    public static class Sql {

        private final MainEntityType root;
        private final Map<String, String> aliases = new HashMap<>();
        private final StringBuilder joins = new StringBuilder();
        private DynamicProperty lastProperty;

        public Sql(MainEntityType root) {
            this.root = root;
        }

        /** The kind of the field that the last resolved path ended on. */
        public DynamicProperty lastProperty() {
            return lastProperty;
        }

        String from() {
            return " from " + root.getAlias() + " t0" + joins;
        }

        String item(String text) {
            return text.matches("[\\w.]+") ? column(text) : expr(text);
        }

        String where(QFilter[] filters, List<Object> params) {
            StringBuilder where = new StringBuilder();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        where.append(where.length() == 0 ? " where " : " and ").append(filter.toSql(this, params));
                    }
                }
            }
            return where.toString();
        }

        /** An SQL expression whose field names are replaced by their columns. */
        public String expr(String text) {
            StringBuilder out = new StringBuilder();
            Matcher m = TOKEN.matcher(text);
            int last = 0;
            while (m.find()) {
                String token = m.group();
                out.append(text, last, m.start());
                out.append(token.startsWith("'") || KEYWORDS.contains(token.toLowerCase()) ? token : column(token));
                last = m.end();
            }
            return out.append(text.substring(last)).toString();
        }

        /** The column of a dotted path, adding the joins that the path walks. */
        public String column(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType type = root;
            String alias = "t0";
            String key = "";
            for (int i = 0; i < segs.length; i++) {
                boolean last = i == segs.length - 1;
                DynamicProperty p = type.getProperty(segs[i]);
                if (p == null) {
                    throw new IllegalArgumentException("entity " + root.getName() + " has no field " + path);
                }
                lastProperty = p;
                key += "." + segs[i];
                String pk = alias + "." + type.getPkColumn();
                if (p instanceof DynamicCollectionProperty) {
                    type = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    alias = join(key, type.getAlias(), "fid", pk);
                    if (last) {
                        return alias + "." + type.getPkColumn();
                    }
                    continue;
                }
                String column = p.getExtTable() == null ? alias + "." + p.getColumn()
                        : join(alias + "@" + p.getExtTable(), p.getExtTable(), "fid", pk) + "." + p.getColumn();
                if (last) {
                    return column;
                }
                if (!p.isRef()) {
                    throw new IllegalArgumentException("field " + segs[i] + " of " + path + " is not a reference");
                }
                if (i + 1 == segs.length - 1 && "id".equals(segs[i + 1])) {
                    return column;
                }
                type = p.getRefType();
                alias = join(key, type.getAlias(), "fid", column);
            }
            throw new IllegalArgumentException("empty path");
        }

        private String join(String key, String table, String column, String on) {
            return aliases.computeIfAbsent(key, k -> {
                String alias = "t" + (aliases.size() + 1);
                joins.append(" left join ").append(table).append(' ').append(alias)
                        .append(" on ").append(alias).append('.').append(column).append(" = ").append(on);
                return alias;
            });
        }
    }
}
