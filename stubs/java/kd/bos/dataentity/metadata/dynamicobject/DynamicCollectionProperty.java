/*
 * Stand-in for the host platform's collection property: an entry (rows with their own fields) or
 * a multi-select reference (rows holding fbasedataid). Its item type describes one row.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, String kind, DynamicObjectType itemType) {
        super(name, kind, null, null, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
