/*
 * Stand-in for the host platform's entity metadata cache. Entity metadata is read from
 * metadata/<entity>.json on the classpath:
 *   {"table": "t_x", "fields": {"name": kind, ...}}  or  {"viewof": "other_entity"}
 * where a kind is text, int, long, decimal, boolean or date (with "@t_other" when the field lives
 * in a second table keyed by fid), an entity name (a reference, stored as its id), "[entity]" (a
 * multi-select reference) or {"table": ..., "fields": {...}} (an entry, which may nest). "viewof"
 * makes a second entity over the same table and fields. The tables are created in the stand-in's
 * H2 store on first use.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;

public class EntityMetadataCache {

    private static final Set<String> SCALARS = Set.of("text", "int", "long", "decimal", "boolean", "date");
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Set<String> CREATED = new HashSet<>();
    private static int createdGeneration = -1;

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = read(entityName);
            TYPES.put(entityName, type);
        }
        if (createdGeneration != DB.generation()) {
            CREATED.clear();
            createdGeneration = DB.generation();
        }
        if (CREATED.add(entityName)) {
            // Only this stub creates tables when an entity is first read, and again after each
            // store reset; the host platform's metadata cache reads metadata and does not change
            // the database.
            createTables(type);
        }
        return type;
    }

    private static MainEntityType read(String entityName) {
        JSONObject js;
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entityName + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entityName);
            }
            js = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField, Feature.AllowComment);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String viewOf = js.getString("viewof");
        if (viewOf != null) {
            MainEntityType base = getDataEntityType(viewOf);
            MainEntityType type = new MainEntityType(entityName, base.getAlias());
            base.getProperties().values().forEach(type::registerProperty);
            return type;
        }
        MainEntityType type = new MainEntityType(entityName, js.getString("table"));
        addFields(type, js.getJSONObject("fields"));
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.registerProperty(new DynamicProperty("id", "long", type.getPkColumn(), null, null));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                JSONObject entry = (JSONObject) field.getValue();
                DynamicObjectType item = new DynamicObjectType(name, entry.getString("table"), "fentryid");
                addFields(item, entry.getJSONObject("fields"));
                type.registerProperty(new DynamicCollectionProperty(name, "entry", item));
                continue;
            }
            String spec = field.getValue().toString();
            if (spec.startsWith("[")) {
                DynamicObjectType item = new DynamicObjectType(name, type.getAlias() + "_" + name, "fpkid");
                item.registerProperty(new DynamicProperty("id", "long", "fpkid", null, null));
                item.registerProperty(new DynamicProperty("fbasedataid", "ref", "fbasedataid", null, spec.substring(1, spec.length() - 1)));
                type.registerProperty(new DynamicCollectionProperty(name, "multi", item));
                continue;
            }
            String[] parts = spec.split("@");
            boolean scalar = SCALARS.contains(parts[0]);
            type.registerProperty(new DynamicProperty(name, scalar ? parts[0] : "ref", "f" + name,
                    parts.length > 1 ? parts[1] : null, scalar ? null : parts[0]));
        }
    }

    private static void createTables(DynamicObjectType type) {
        boolean main = type instanceof MainEntityType;
        DB.execute("create table if not exists " + type.getAlias() + " (" + type.getPkColumn() + " bigint primary key"
                + (main ? "" : ", fid bigint, fseq int") + ")");
        for (DynamicProperty p : type.getProperties().values()) {
            if (p instanceof DynamicCollectionProperty) {
                createTables(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
            } else if (p.getColumn() != null && !p.getColumn().equals(type.getPkColumn())) {
                String table = type.getAlias();
                if (p.getExtTable() != null) {
                    table = p.getExtTable();
                    DB.execute("create table if not exists " + table + " (fid bigint primary key)");
                }
                DB.execute("alter table " + table + " add column if not exists " + p.getColumn() + " " + p.sqlType());
            }
        }
    }
}
