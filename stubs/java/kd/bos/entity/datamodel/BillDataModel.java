/*
 * Stand-in for the host platform's form data model over one bill's object: entry rows of the
 * bill, and values of entry fields by row (the field is looked up in the bill's entries).
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BillDataModel implements IDataModel {

    private final DynamicObject bill;

    public BillDataModel(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return bill.getDynamicObjectCollection(entryKey).get(row);
    }

    @Override
    public Object getValue(String key, int row) {
        return entryOf(key).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        entryOf(key).get(row).set(key, value);
    }

    private DynamicObjectCollection entryOf(String field) {
        for (DynamicProperty p : bill.getDynamicObjectType().getProperties().values()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return bill.getDynamicObjectCollection(p.getName());
            }
        }
        throw new IllegalArgumentException("no entry of " + bill.getDynamicObjectType().getName() + " has field " + field);
    }
}
