/*
 * Stand-in for the host platform's stored filter condition: rows of field, operator and value,
 * read from JSON such as {"filterRow":[{"fieldName":"billstatus","compareType":"=","value":"C"}]}.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
