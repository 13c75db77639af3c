// Plays Oracle's PL/SQL call specs for one database session: a line such as
// JFunctions.getTableVersion() or util.JCartPlsqlLogger.setLogLevel('x', 4) calls that public static
// entry method of beldetia.jchem.cartridge.oraresident; any other line runs as SQL on the session.
package beldetia.jchem.cartridge.orahost;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Start {

    private static final String PACKAGE = "beldetia.jchem.cartridge.oraresident.";
    private static final Pattern CALL = Pattern.compile("([A-Za-z_][\\w.]*)\\.(\\w+)\\s*\\((.*)\\)\\s*;?", Pattern.DOTALL);
    private static final String QUOTED = "'([^']*(?:''[^']*)*)'";
    private static final Pattern ARG = Pattern.compile("\\s*(?:(null)|(blob|clob)\\s*\\(\\s*" + QUOTED + "\\s*\\)|" + QUOTED
            + "|([-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?))\\s*(?:,|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Object NO = new Object(); // an argument that does not convert to the parameter type

    private static Connection conn;

    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(args.length > 0 ? new FileReader(args[0], UTF_8)
                : new InputStreamReader(System.in, UTF_8));
        conn = DriverManager.getConnection("jdbc:default:connection:");
        boolean failed = false;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("--") || line.equals("/")) continue;
            for (String next; line.chars().filter(c -> c == '\'').count() % 2 == 1 && (next = in.readLine()) != null; ) {
                line += "\n" + next; // a quoted string goes on over several lines (e.g. a molfile)
            }
            if (args.length > 0) System.out.println("> " + line);
            try {
                Matcher m = CALL.matcher(line);
                if (m.matches()) {
                    call(m.group(1), m.group(2), parseArgs(m.group(3)));
                } else {
                    sql(line);
                }
            } catch (Throwable e) {
                System.out.println("ERROR: " + (e instanceof ClassNotFoundException ? "no class " : "")
                        + (e.getMessage() != null ? e.getMessage() : e.toString()));
                failed = true;
            }
        }
        if (!conn.getAutoCommit()) conn.commit(); // as SQL*Plus does on exit
        System.exit(failed ? 1 : 0);
    }

    private static void call(String className, String name, List<String[]> args) throws Throwable {
        // first an overload taking each number as a number, then one taking it as text (e.g. a rowid or an id)
        for (int pass = 0; pass < 2; pass++) for (Method m : Class.forName(PACKAGE + className).getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size()
                    || !Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            int i = 0;
            while (i < types.length && (values[i] = convert(args.get(i), types[i], pass == 1)) != NO) i++;
            if (i < types.length) continue;
            Object result;
            try {
                result = m.invoke(null, values);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (m.getReturnType() != void.class) System.out.println(text(result));
            for (i = 0; i < types.length; i++) {
                if (isOut(types[i])) System.out.println("OUT " + (i + 1) + ": " + text(Array.get(values[i], 0)));
            }
            return;
        }
        throw new NoSuchMethodException("no " + className + "." + name + " for these " + args.size() + " arguments");
    }

    /* Each argument is null or {kind, text}, kind one of str, num, blob, clob. */
    private static List<String[]> parseArgs(String s) {
        List<String[]> args = new ArrayList<>();
        Matcher m = ARG.matcher(s);
        for (int at = s.isBlank() ? s.length() : 0; at < s.length(); at = m.end()) {
            if (!m.region(at, s.length()).lookingAt()) {
                throw new IllegalArgumentException("cannot read the arguments from: " + s.substring(at));
            }
            if (m.group(1) != null) {
                args.add(null);
            } else if (m.group(2) != null) {
                args.add(new String[] {m.group(2).toLowerCase(), m.group(3).replace("''", "'")});
            } else if (m.group(4) != null) {
                // as in Oracle, '' is NULL
                args.add(m.group(4).isEmpty() ? null : new String[] {"str", m.group(4).replace("''", "'")});
            } else {
                args.add(new String[] {"num", m.group(5)});
            }
        }
        return args;
    }

    private static boolean isOut(Class<?> type) {
        return type.isArray() && type != byte[].class;
    }

    private static Object convert(String[] arg, Class<?> type, boolean numberAsText) throws SQLException {
        if (isOut(type)) {
            Object holder = Array.newInstance(type.getComponentType(), 1);
            Object value = arg == null ? null : convert(arg, type.getComponentType(), numberAsText);
            if (value != null && value != NO) Array.set(holder, 0, value);
            return value == NO ? NO : holder;
        }
        if (arg == null) return type.isPrimitive() ? NO : null;
        String kind = arg[0], text = arg[1];
        if (kind.equals("blob") && type.isAssignableFrom(BLOB.class)) {
            BLOB blob = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
            blob.setBytes(1, text.getBytes(UTF_8));
            return blob;
        }
        if (kind.equals("clob") && type.isAssignableFrom(CLOB.class)) {
            CLOB clob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);
            clob.setString(1, text);
            return clob;
        }
        if (kind.equals("str")) {
            return type == String.class ? text : type == byte[].class ? text.getBytes(UTF_8) : NO;
        }
        try {
            if (!kind.equals("num")) return NO;
            if (type == String.class) return numberAsText ? text : NO;
            if (type == int.class) return Integer.valueOf(text);
            if (type == long.class || type == Long.class) return Long.valueOf(text);
            if (type == Double.class) return Double.valueOf(text);
        } catch (NumberFormatException e) {
            // does not convert
        }
        return NO;
    }

    private static void sql(String line) throws SQLException {
        if (line.endsWith(";") && !line.matches("(?is)(begin|declare)\\b.*")) line = line.substring(0, line.length() - 1);
        try (Statement st = conn.createStatement()) {
            if (st.execute(line)) {
                String rows = text(st.getResultSet());
                if (!rows.isEmpty()) System.out.println(rows);
            }
        }
    }

    private static String text(Object value) throws SQLException {
        if (value instanceof Blob) {
            return new String(((Blob) value).getBytes(1, (int) ((Blob) value).length()), UTF_8);
        } else if (value instanceof Clob) {
            return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        } else if (value instanceof java.sql.Array) {
            return text(((java.sql.Array) value).getArray());
        } else if (value instanceof Struct) {
            String attributes = text(((Struct) value).getAttributes());
            return "(" + attributes.substring(1, attributes.length() - 1) + ")";
        } else if (value instanceof ResultSet) {
            ResultSet rs = (ResultSet) value;
            StringJoiner rows = new StringJoiner("\n");
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringJoiner row = new StringJoiner("\t");
                for (int i = 1; i <= columns; i++) {
                    row.add(text(rs.getObject(i)));
                }
                rows.add(row.toString());
            }
            return rows.toString();
        } else if (value instanceof byte[]) {
            return new String((byte[]) value, UTF_8);
        } else if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).toPlainString(); // 10, not 1E+1
        } else if (value != null && value.getClass().isArray()) {
            StringJoiner elements = new StringJoiner(", ", "[", "]");
            for (int i = 0; i < Array.getLength(value); i++) {
                elements.add(text(Array.get(value, i)));
            }
            return elements.toString();
        }
        return String.valueOf(value);
    }
}
