/*
 * Stand-in for the host platform's form data model, as the form hands it to the helpers.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    Object getValue(String key, int row);

    void setValue(String key, Object value, int row);
}
