// Stands in for Oracle's server-side default connection: proxies oracle.jdbc.OracleConnection (and the internal
// OracleConnection ojdbc's oracle.sql classes call) over an H2 connection, with its statements and result sets:
// statement texts rewritten for H2, Oracle error numbers, LOBs as oracle.sql.BLOB/CLOB, type descriptors.
package beldetia.jchem.cartridge.orahost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OraConnection implements InvocationHandler {

    private static final Pattern WHERE = Pattern.compile("(?is)\\bwhere\\b(.*?)(\\bfor\\s+update\\b.*)?$");

    final Connection h2;
    final oracle.jdbc.internal.OracleConnection proxy;
    private final LobStore lobs;
    private final Map<String, Object> descriptors = new HashMap<>();

    OraConnection(Connection h2) {
        this.h2 = h2;
        proxy = (oracle.jdbc.internal.OracleConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {oracle.jdbc.internal.OracleConnection.class}, this);
        lobs = new LobStore(proxy, h2);
    }

    @Override
    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
        switch (m.getName()) {
        case "physicalConnectionWithin":
            return proxy;
        case "createBlobDBAccess":
        case "createClobDBAccess":
            return lobs.access;
        case "getDescriptor":
            synchronized (descriptors) {
                Object d = descriptors.get(a[0]);
                try {
                    if (d == null && (d = OraTypes.descriptor((String) a[0], proxy)) != null) {
                        descriptors.put((String) a[0], d);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new SQLException("Cannot build descriptor of " + a[0], e);
                }
                return d;
            }
        case "newArrayDataResultSet":             // ARRAY.getResultSet(): rows (INDEX, VALUE) from index on
            oracle.sql.Datum[] data = (oracle.sql.Datum[]) a[0];
            org.h2.tools.SimpleResultSet rs = new org.h2.tools.SimpleResultSet();
            rs.addColumn("INDEX", Types.INTEGER, 10, 0);
            rs.addColumn("VALUE", Types.VARCHAR, 4000, 0);
            int from = (int) (long) (Long) a[1], count = (Integer) a[2];
            for (int i = from; i <= data.length && (count < 0 || i < from + count); i++) {
                rs.addRow(i, data[i - 1] == null ? null : data[i - 1].toJdbc());
            }
            return rs;
        case "getStructAttrCsId":
            return (short) 873;                    // AL32UTF8
        case "isDescriptorSharable":
            return true;
        case "createStatement":
        case "prepareStatement":
        case "prepareCall":
            String sql = a != null && a.length > 0 && a[0] instanceof String ? (String) a[0] : null;
            if (sql != null) {
                a[0] = OraSchema.rewrite(sql);
            }
            Statement st = (Statement) call(h2, m, a);
            return wrap(st, sql, m.getReturnType());
        default:
        }
        if (m.getDeclaringClass().isAssignableFrom(Connection.class)) {
            return call(h2, m, a);
        }
        Class<?> r = m.getReturnType();            // Oracle-only settings (statement caching etc.): no effect on H2
        return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == short.class ? (Object) (short) 0 : null;
    }

    /** The JDBC object (a connection, or a statement it made) reporting Oracle's error numbers for H2's. */
    static Object client(Object target, Class<?> type) {
        return Proxy.newProxyInstance(OraConnection.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object r = call(target, m, a);
            return r instanceof Statement ? client(r, m.getReturnType()) : r;
        });
    }

    private static Object call(Object target, Method m, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof SQLException ? OraSchema.oraError((SQLException) e.getCause()) : e.getCause();
        }
    }

    private Object wrap(Statement st, String sql, Class<?> type) {
        Map<Integer, Object> params = new TreeMap<>();
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            String name = m.getName();
            String text = sql;
            Object target = st;
            if (a != null && a.length > 0 && a[0] instanceof String && name.startsWith("execute")) {
                text = (String) a[0];
                if (OraSchema.domainIndexDdl(h2, text)) {
                    return false;                  // execute(String) of a domain-index DDL
                }
                a[0] = OraSchema.rewrite(text);
                if (st instanceof PreparedStatement) { // Oracle runs Statement.executeQuery(String) on a PreparedStatement
                    target = h2.createStatement();
                }
            } else if (name.startsWith("set") && a != null && a.length >= 2 && a[0] instanceof Integer) {
                params.put((Integer) a[0], name.equals("setNull") ? null : a[1]);
            }
            Object r = call(target, m, a);
            return r instanceof ResultSet ? wrap((ResultSet) r, text, params.values().toArray()) : r;
        });
    }

    private Object wrap(ResultSet rs, String sql, Object[] params) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResultSet.class}, (p, m, a) -> {
            Object r = call(rs, m, a);
            if (r instanceof Blob || r instanceof Clob) {
                boolean blob = r instanceof Blob;
                String content = blob ? new String(((Blob) r).getBytes(1, (int) ((Blob) r).length()),
                    java.nio.charset.StandardCharsets.ISO_8859_1) : ((Clob) r).getSubString(1, (int) ((Clob) r).length());
                Object lob = lobs.create(blob, false, content);
                Matcher w = sql == null ? null : WHERE.matcher(sql);
                if (w != null && w.find()) {        // writes through the LOB go back to its row
                    ResultSetMetaData md = rs.getMetaData();
                    int col = a[0] instanceof Integer ? (Integer) a[0] : rs.findColumn((String) a[0]);
                    LobStore.Lob l = lobs.lob(lob);
                    l.update = OraSchema.rewrite("UPDATE \"" + md.getSchemaName(col) + "\".\"" + md.getTableName(col)
                        + "\" SET \"" + md.getColumnName(col) + "\" = ? WHERE " + w.group(1));
                    l.params = params;
                }
                return lob;
            }
            return r;
        });
    }
}
