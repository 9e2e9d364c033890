/*
 * Stand-in for the treasury base module's mutex service: one lock per object id, entity and
 * operation, in this process; a second request while it is held is refused.
 */
package kd.tmc.fbp.common.helper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexServiceHelper {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static boolean request(String dataObjId, String entityKey, String operationKey) {
        return HELD.add(entityKey + "/" + dataObjId + "/" + operationKey);
    }

    public static boolean release(String dataObjId, String entityKey, String operationKey) {
        return HELD.remove(entityKey + "/" + dataObjId + "/" + operationKey);
    }
}
