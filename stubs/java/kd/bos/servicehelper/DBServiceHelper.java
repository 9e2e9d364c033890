/*
 * Stand-in for the host platform's id service.
 */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genLongId(tableName);
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return DB.genLongId("global");
    }
}
