// Plain stand-in for the host platform: SQL on H2 in memory, one database per route key;
// db/<routekey>.sql on the classpath runs when a database is created.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {
    private static final Map<String, Connection> DBS = new ConcurrentHashMap<>();
    private static int generation;

    public static synchronized void reset() {
        for (Connection c : DBS.values()) {
            try {
                c.close();
            } catch (SQLException ignored) {
                // already gone
            }
        }
        DBS.clear();
        generation++;
    }

    public static synchronized Connection connection(String routeKey) {
        return DBS.computeIfAbsent(routeKey, k -> {
            try {
                Connection c = DriverManager.getConnection("jdbc:h2:mem:" + k + "_" + generation + ";DB_CLOSE_DELAY=-1", "sa", "");
                try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/" + k + ".sql")) {
                    if (in != null) {
                        try (Statement s = c.createStatement()) {
                            s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                }
                return c;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * The algoKey is ignored, and every row is read into memory before returning. The host's
     * DataSet instead reads rows as they are iterated and holds resources until it is closed.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Row> rows = query(route, sql, params, rs -> {
            List<Row> out = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    m.put(md.getColumnLabel(i), rs.getObject(i));
                }
                out.add(new MapRow(m));
            }
            return out;
        });
        return new DataSet() {
            public Iterator<Row> iterator() {
                return rows.iterator();
            }

            public void close() {
                // rows are read already
            }
        };
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = connection(route.getRouteKey()).prepareStatement(trim(sql))) {
            bind(ps, params);
            ps.execute();
            return ps.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + where(route), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection(route.getRouteKey()).prepareStatement(trim(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + where(route), e);
        }
    }

    /** As the host's database errors, the message names the connection: [user@ip:port/instance]. */
    private static String where(DBRoute route) {
        kd.bos.context.RequestContext c = kd.bos.context.RequestContext.get();
        kd.bos.dc.api.model.DBInstance i = kd.bos.dc.utils.AccountUtils.getCorrectAccount(c.getAccountId(), c.getTenantId())
                .getDBInstanceByRouteKey(route.getRouteKey());
        return " [" + i.getDbuser() + "@" + i.getDbip() + ":" + i.getDbport() + "/" + i.getDBInsatnce() + "]";
    }

    private static String trim(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private static class MapRow implements Row {
        private final Map<String, Object> m;

        MapRow(Map<String, Object> m) {
            this.m = m;
        }

        public Long getLong(String column) {
            Object v = m.get(column);
            return v == null ? null : ((Number) v).longValue();
        }
    }
}
