/*
 * Stand-in for the treasury base module's data helper over the host's ORM: loads of whole objects
 * by id or filter (through BusinessDataServiceHelper), exists, save and clone, on the stand-in's
 * H2 store. The *FromCache forms load
 * from the store, as the stand-in has no cache.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        ORM.checkFields(entityName, selectFields);
        return ORM.load(EntityMetadataCache.getDataEntityType(entityName), ORM.queryIds(entityName, filters, orderBy, top));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.load(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }

    public static DynamicObject[] loadByFilter(String entityName, QFilter[] filters) {
        return load(entityName, null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectFields);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName, selectFields);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    /** The found objects keyed by their id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject obj : ORM.load(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pks))) {
            objects.put(obj.getPkValue(), obj);
        }
        return objects;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        List<Long> ids = ORM.queryIds(entityName, filters, null, 1);
        return !ids.isEmpty();
    }

    public static Object[] save(DynamicObject[] objects) {
        ORM.save(objects);
        return objects;
    }

    public static DynamicObject clone(DynamicObject source) {
        return ORM.copy(source, true);
    }
}
