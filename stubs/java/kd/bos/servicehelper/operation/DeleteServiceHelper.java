/*
 * Stand-in for the host platform's delete service: removes the objects that match the filters,
 * with their entries, and returns how many it removed.
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Long> ids = ORM.queryIds(entityName, filters, null, -1);
        ORM.delete(EntityMetadataCache.getDataEntityType(entityName), ids);
        return ids.size();
    }
}
