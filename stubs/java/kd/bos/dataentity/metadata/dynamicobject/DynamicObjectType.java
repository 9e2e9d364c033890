/*
 * Stand-in for the host platform's data entity type: the name, the table (alias), the column of
 * the row id and the properties of an entity, of one entry row or of one multi-select row. Query
 * results use a type without properties.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final String alias;
    private final String pkColumn;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String alias, String pkColumn) {
        this.name = name;
        this.alias = alias;
        this.pkColumn = pkColumn;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public void registerProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
