/*
 * Stand-in for the host platform's main entity type: the type of a whole bill or base-data
 * object, with the table that holds its header row in getAlias().
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String table) {
        super(name, table, "fid");
    }
}
