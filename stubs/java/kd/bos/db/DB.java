/*
 * Stand-in for the host platform's database access (kd.bos.db.DB). The stand-in host keeps all
 * entity data in one in-memory H2 database; this class owns that connection, runs SQL on it for
 * the stand-in's data layer and for the callers' own SQL, and hands out ids.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong ID_SEQ = new AtomicLong(100000L);
    private static Connection connection;
    private static int generation;

    /** Runs one SQL statement per parameter set and returns each statement's update count. */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = execute(sql, paramsList.get(i));
        }
        return counts;
    }

    public static long genLongId(String tableName) {
        return ID_SEQ.incrementAndGet();
    }

    /** Stand-in only: empties the store, so that a run or a test starts from no data. */
    public static synchronized void reset() {
        execute("drop all objects");
        generation++;
    }

    /** Stand-in only: changes whenever reset empties the store, so created tables are made again. */
    public static int generation() {
        return generation;
    }

    public static synchronized int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Rows keyed by column label, values as the data layer hands them on. */
    public static synchronized List<Map<String, Object>> query(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params.toArray()); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), toJava(rs.getObject(i)));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Decimals lose trailing zeros (1000.0000000000 reads as 1000), timestamps become dates. */
    private static Object toJava(Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal bd = ((BigDecimal) value).stripTrailingZeros();
            return bd.scale() < 0 ? bd.setScale(0) : bd;
        }
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        return value;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }

    private static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:tmc;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE", "sa", "");
        }
        return connection;
    }
}
