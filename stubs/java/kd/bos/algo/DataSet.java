/*
 * Stand-in for the host platform's data set: a query over the stand-in's H2 store that the calls
 * compose (group and sum, filter, left join) and that runs when its rows are read. Iterating it,
 * or reading it with hasNext/next, runs the query; copy() gives the same query again.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;

public class DataSet implements Iterable<Row>, Iterator<Row> {

    private final String sql;
    private final List<Object> params;
    private final String orderBy;
    private Iterator<Row> cursor;

    public DataSet(String sql, List<Object> params, String orderBy) {
        this.sql = sql;
        this.params = params;
        this.orderBy = orderBy;
    }

    String sql() {
        return sql;
    }

    List<Object> params() {
        return params;
    }

    private List<Row> rows() {
        String text = orderBy == null || orderBy.trim().isEmpty() ? sql : "select * from (" + sql + ") d order by " + orderBy;
        return DB.query(text, params).stream().map(Row::new).collect(Collectors.toList());
    }

    public DataSet copy() {
        return new DataSet(sql, params, orderBy);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Keeps the rows for which the SQL condition over the data set's columns holds. */
    public DataSet filter(String expression) {
        return new DataSet("select * from (" + sql + ") d where " + expression, params, null);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public boolean isEmpty() {
        return rows().isEmpty();
    }

    @Override
    public boolean hasNext() {
        if (cursor == null) {
            cursor = rows().iterator();
        }
        return cursor.hasNext();
    }

    @Override
    public Row next() {
        hasNext();
        return cursor.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows().iterator();
    }

    /** Releases the rows read so far, where the host frees the data set's query. */
    public void close() {
        cursor = null;
    }
}
