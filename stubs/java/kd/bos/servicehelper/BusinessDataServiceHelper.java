/*
 * Stand-in for the host platform's business data service: loads whole objects (entries,
 * multi-select rows, referenced objects) from the stand-in's H2 store.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** A new, unsaved object of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * Here selectFields only goes to ORM.checkFields, and this load and both loadSingle forms
     * return whole objects, unlike the platform, which fills only the named fields.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        ORM.checkFields(entityName, selectFields);
        return ORM.load(EntityMetadataCache.getDataEntityType(entityName), ORM.queryIds(entityName, filters, null, -1));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        ORM.checkFields(entityName, selectFields);
        DynamicObject[] objects = ORM.load(EntityMetadataCache.getDataEntityType(entityName), java.util.Collections.singletonList(pk));
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        ORM.checkFields(entityName, selectFields);
        List<Long> ids = ORM.queryIds(entityName, filters, null, 1);
        return ids.isEmpty() ? null : ORM.load(EntityMetadataCache.getDataEntityType(entityName), ids)[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }
}
