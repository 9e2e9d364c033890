/*
 * Stand-in for the host platform's org service, over the org tree that bos_org.parent holds in
 * the stand-in's store. The view type is not used: the stand-in has one org tree.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** True when parentOrgId stands above orgId in the org tree. */
    public static boolean isParentOrg(String viewType, long parentOrgId, long orgId) {
        Set<Long> seen = new HashSet<>();
        long current = parentOf(orgId);
        while (current != 0 && seen.add(current)) {
            if (current == parentOrgId) {
                return true;
            }
            current = parentOf(current);
        }
        return false;
    }

    /** The orgs below the given ones, at every level, with the given ones when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Set<Long> level = new HashSet<>(orgIds);
        while (!level.isEmpty()) {
            DynamicObjectCollection children = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("parent", "in", level)});
            level = new HashSet<>();
            for (DynamicObject child : children) {
                if (result.add(child.getLong("id"))) {
                    level.add(child.getLong("id"));
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The first org without a parent. */
    public static long getRootOrgId() {
        DynamicObjectCollection roots = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("parent", "=", 0L)}, "id", 1);
        return roots.isEmpty() ? 0L : roots.get(0).getLong("id");
    }

    private static long parentOf(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? 0L : org.getLong("parent");
    }
}
