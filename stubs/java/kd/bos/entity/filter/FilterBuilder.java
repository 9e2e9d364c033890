/*
 * Stand-in for the host platform's filter builder: turns a filter condition on an entity into one
 * QFilter, the AND of its rows; a condition without rows matches every bill. With ignoreUnknownField,
 * a row naming a field the entity lacks is left out; without it, such a row throws.
 */
package kd.bos.entity.filter;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreUnknownField) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreUnknownField) {
        QFilter filter = QFilter.of("1=1");
        for (SimpleFilterRow row : condition.getFilterRow()) {
            try {
                ORM.checkFields(entityType.getName(), row.getFieldName());
            } catch (IllegalArgumentException e) {
                if (ignoreUnknownField) {
                    continue;
                }
                throw e;
            }
            Object value = "in".equalsIgnoreCase(row.getCompareType()) ? Arrays.asList(row.getValue().split(",")) : row.getValue();
            filter.and(new QFilter(row.getFieldName(), row.getCompareType(), value));
        }
        qFilter = filter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
