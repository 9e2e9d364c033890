/*
 * Stand-in for the host platform's join step of a data set: leftJoin(ds).on(a, b).select(items)
 * .finish(). Select items are column names or SQL expressions with an alias.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] items;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] items) {
        this.items = items;
        return this;
    }

    public DataSet finish() {
        StringBuilder select = new StringBuilder();
        for (String item : items) {
            String text = item.trim();
            int space = text.lastIndexOf(' ');
            select.append(select.length() == 0 ? "" : ", ").append(space < 0 ? '"' + text + "\" as \"" + text + '"'
                    : text.substring(0, space) + " as \"" + text.substring(space + 1) + '"');
        }
        List<Object> params = new ArrayList<>(left.params());
        params.addAll(right.params());
        return new DataSet("select " + select + " from (" + left.sql() + ") a left join (" + right.sql() + ") b on a.\""
                + leftField + "\" = b.\"" + rightField + '"', params, null);
    }
}
