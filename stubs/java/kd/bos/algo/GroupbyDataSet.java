/*
 * Stand-in for the host platform's grouping step of a data set: groupBy(...).sum(...).finish().
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        String groups = Arrays.stream(keys).map(k -> '"' + k + '"').collect(Collectors.joining(", "));
        String select = sums.stream().map(f -> ", sum(\"" + f + "\") as \"" + f + '"').collect(Collectors.joining());
        return new DataSet("select " + groups + select + " from (" + source.sql() + ") d group by " + groups, source.params(), null);
    }
}
