// Stands in for the Oracle host's handling of the cartridge schema (src/main/resources/cartridge/schema.sql):
// runs its tables and sequences on H2, keeps its CREATE TYPEs for OraTypes, turns its packages into statement
// rewrites, creates H2 aliases/views for the Oracle built-ins the code calls, and maps H2 errors to ORA numbers.
// Plays the data dictionary and ODCI part of domain indexes: CREATE/DROP/ALTER INDEX, TRUNCATE/DROP TABLE call Indexing.
package beldetia.jchem.cartridge.orahost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OraSchema {

    /** CREATE TYPE name -> what follows AS (e.g. "TABLE OF VARCHAR2(4000)", "OBJECT (...)"). */
    static final Map<String, String> TYPES = new HashMap<>();
    /** Package function calls and package variables -> their H2 form. */
    private static final Map<Pattern, String> PACKAGES = new LinkedHashMap<>();
    private static final List<String> STATEMENTS = new ArrayList<>();

    private static final Pattern TYPE = Pattern.compile("(?is)CREATE\\s+TYPE\\s+(\\w+)\\s+AS\\s+(.*?);?\\s*");
    private static final Pattern PACKAGE = Pattern.compile("(?is)CREATE\\s+PACKAGE\\s+(BODY\\s+)?(\\w+)(.*)");
    private static final Pattern FUNCTION = Pattern.compile("(?is)FUNCTION\\s+(\\w+)\\s+RETURN\\s+\\w+\\s+IS\\s+BEGIN\\s+RETURN\\s+(.*?);\\s*END");
    private static final Pattern VARIABLE = Pattern.compile("(?im)^\\s*(?!FUNCTION\\b|PROCEDURE\\b|END\\b)(\\w+)\\s+\\w+(?:\\s*\\([^)]*\\))?\\s*;");
    private static final Pattern CLOB_ASSIGN = Pattern.compile(
        "(?is)\\s*declare\\s+(\\w+)\\s+clob\\s*;\\s*begin\\s+\\1\\s*:=\\s*\\?\\s*;\\s*(\\w+\\.\\w+)\\s*:=\\s*dbms_lob\\.substr\\(\\s*\\1\\s*\\)\\s*;\\s*end\\s*;\\s*");
    private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");
    private static final String ID = "(\"[^\"]+\"|[A-Za-z][\\w$#]*)";
    private static final String QNAME = "(?:" + ID + "\\s*\\.\\s*)?" + ID;
    private static final String PARAMS = "(?:\\s+PARAMETERS\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\))?\\s*;?\\s*";
    private static final Pattern CREATE_INDEX = Pattern.compile("(?is)\\s*CREATE\\s+INDEX\\s+" + QNAME + "\\s+ON\\s+" + QNAME
        + "\\s*\\(\\s*" + ID + "\\s*\\)\\s*INDEXTYPE\\s+IS\\s+" + QNAME + PARAMS);
    private static final Pattern DROP_INDEX = Pattern.compile("(?is)\\s*DROP\\s+INDEX\\s+" + QNAME + "(\\s+FORCE)?\\s*;?\\s*");
    private static final Pattern ALTER_INDEX = Pattern.compile("(?is)\\s*ALTER\\s+INDEX\\s+" + QNAME + "(\\s+REBUILD)?" + PARAMS);
    private static final Pattern TABLE_DDL = Pattern.compile("(?is)\\s*(TRUNCATE|DROP)\\s+TABLE\\s+" + QNAME + "(?![\\w$#.]).*");
    private static final String DOMAIN_INDEXES = "PUBLIC.ORAHOST_DOMAIN_INDEXES";

    static {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                OraSchema.class.getResourceAsStream("/cartridge/schema.sql"), StandardCharsets.UTF_8))) {
            StringBuilder unit = new StringBuilder();
            boolean plsql = false;
            for (String line; (line = r.readLine()) != null;) {
                String t = line.trim();
                if (unit.length() == 0 && (t.isEmpty() || t.startsWith("--"))) {
                    continue;
                }
                if (t.equals("/")) {
                    plsqlUnit(unit.toString());
                    unit.setLength(0);
                    continue;
                }
                if (unit.length() == 0) {
                    plsql = t.matches("(?i)CREATE\\s+(TYPE|PACKAGE)\\b.*");
                }
                unit.append(line).append('\n');
                if (!plsql && t.endsWith(";")) {
                    STATEMENTS.add(unit.substring(0, unit.lastIndexOf(";")));
                    unit.setLength(0);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void plsqlUnit(String unit) {
        Matcher m = TYPE.matcher(unit);
        if (m.matches()) {
            TYPES.put(m.group(1).toUpperCase(), m.group(2));
            return;
        }
        m = PACKAGE.matcher(unit);
        m.matches();
        String pkg = m.group(2).toUpperCase();
        Matcher f = (m.group(1) != null ? FUNCTION : VARIABLE).matcher(m.group(3));
        while (f.find()) {
            String call = "(?i)\\b(?:\\w+\\.)?" + pkg + "\\." + f.group(1) + "\\b";
            if (m.group(1) != null) {       // a function returning an expression: inline it
                PACKAGES.put(Pattern.compile(call + "(?:\\s*\\(\\s*\\))?"), Matcher.quoteReplacement("(" + f.group(2) + ")"));
            } else {                        // a package variable: an H2 session variable
                PACKAGES.put(Pattern.compile(call), "@" + pkg + "_" + f.group(1).toUpperCase());
            }
        }
    }

    /** Installs the schema and the built-ins in a new database; sets the session to the owner's schema. */
    static void install(Connection c) throws SQLException {
        String host = OraHostDriver.class.getName() + ".";
        try (Statement s = c.createStatement()) {
            s.execute("SET NON_KEYWORDS VALUE");
            ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '"
                + OraHostDriver.OWNER + "'");
            rs.next();
            boolean fresh = rs.getInt(1) == 0;
            if (fresh) {
                String[] builtins = {
                    "SET IGNORE_CATALOGS TRUE", // kept by the database; needs admin rights
                    "CREATE SCHEMA " + OraHostDriver.OWNER,
                    "CREATE SCHEMA DBMS_ASSERT",
                    "CREATE ALIAS DBMS_ASSERT.SIMPLE_SQL_NAME FOR '" + host + "simpleSqlName'",
                    "CREATE ALIAS DBMS_ASSERT.QUALIFIED_SQL_NAME FOR '" + host + "qualifiedSqlName'",
                    "CREATE SCHEMA DBMS_APPLICATION_INFO",
                    "CREATE ALIAS DBMS_APPLICATION_INFO.SET_SESSION_LONGOPS FOR '" + host + "setSessionLongops'",
                    "CREATE ALIAS PUBLIC.SYS_CONTEXT FOR '" + host + "sysContext'",
                    "CREATE ALIAS PUBLIC.EMPTY_BLOB FOR '" + host + "emptyBlob'",
                    "CREATE ALIAS PUBLIC.EMPTY_CLOB FOR '" + host + "emptyClob'",
                    "CREATE ALIAS PUBLIC.NUM_DISTINCT FOR '" + host + "numDistinct'",
                    "CREATE VIEW PUBLIC.ALL_TABLES AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, CAST(ROW_COUNT_ESTIMATE AS NUMBER) "
                        + "NUM_ROWS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'",
                    "CREATE VIEW PUBLIC.ALL_TAB_COL_STATISTICS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME, "
                        + "NUM_DISTINCT(TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME) NUM_DISTINCT FROM INFORMATION_SCHEMA.COLUMNS",
                    "CREATE VIEW PUBLIC.NLS_SESSION_PARAMETERS(PARAMETER, VALUE) AS VALUES ('NLS_NUMERIC_CHARACTERS', '.,')",
                    "CREATE VIEW PUBLIC.NLS_DATABASE_PARAMETERS(PARAMETER, VALUE) AS VALUES ('NLS_CHARACTERSET', 'AL32UTF8')",
                    // the dictionary of domain indexes (ordinary indexes are H2's own and not listed)
                    "CREATE TABLE " + DOMAIN_INDEXES + "(OWNER VARCHAR2(128), INDEX_NAME VARCHAR2(128), TABLE_OWNER VARCHAR2(128), "
                        + "TABLE_NAME VARCHAR2(128), COLUMN_NAME VARCHAR2(128), ITYP_OWNER VARCHAR2(128), ITYP_NAME VARCHAR2(128), "
                        + "PRIMARY KEY (OWNER, INDEX_NAME))",
                    "CREATE VIEW PUBLIC.ALL_INDEXES AS SELECT OWNER, INDEX_NAME, TABLE_OWNER, TABLE_NAME, ITYP_OWNER, ITYP_NAME FROM "
                        + DOMAIN_INDEXES,
                    "CREATE VIEW PUBLIC.ALL_IND_COLUMNS AS SELECT OWNER INDEX_OWNER, INDEX_NAME, COLUMN_NAME FROM " + DOMAIN_INDEXES,
                    "CREATE VIEW PUBLIC.ALL_TAB_COLUMNS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME, CASE DATA_TYPE "
                        + "WHEN 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN 'CHARACTER LARGE OBJECT' THEN 'CLOB' "
                        + "WHEN 'BINARY LARGE OBJECT' THEN 'BLOB' ELSE DATA_TYPE END DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
                };
                for (String b : builtins) {
                    s.execute(b);
                }
            }
            s.execute("SET SCHEMA " + OraHostDriver.OWNER);
            s.execute("SET SCHEMA_SEARCH_PATH " + OraHostDriver.OWNER + ", PUBLIC");
            if (fresh) {
                for (String st : STATEMENTS) {
                    s.execute(st);
                }
                c.commit();
            }
        }
    }

    /** The statement text H2 runs for an Oracle statement text. */
    static String rewrite(String sql) {
        Matcher b = CLOB_ASSIGN.matcher(sql);
        if (b.matches()) {                  // PL/SQL block setting a package variable from a CLOB bind
            sql = "SET " + b.group(2) + " = SUBSTR(?, 1, 32767)";
        }
        StringBuilder out = new StringBuilder();
        Matcher lit = LITERAL.matcher(sql);
        int at = 0;
        while (true) {
            boolean found = lit.find();
            String code = sql.substring(at, found ? lit.start() : sql.length());
            for (Map.Entry<Pattern, String> e : PACKAGES.entrySet()) {
                code = e.getKey().matcher(code).replaceAll(e.getValue());
            }
            code = code.replaceAll("(?i)\\browid\\b", "_ROWID_")    // Oracle ROWID: H2's row key
                .replaceAll("\\b\\w+\\s*=>\\s*", "");                 // named notation: the calls pass all in order
            out.append(code);
            if (!found) {
                return out.toString();
            }
            out.append(lit.group());
            at = lit.end();
        }
    }

    /** Plays Oracle's part in DDL on domain indexes (dictionary rows, ODCIIndex* calls); true if the statement is done. */
    static boolean domainIndexDdl(Connection c, String sql) throws SQLException {
        Matcher m = CREATE_INDEX.matcher(sql);
        if (m.matches()) {
            String[] idx = qname(c, m, 1), tbl = qname(c, m, 3);
            String col = ident(m.group(5));
            if (!ident(m.group(7)).equals("JC_IDXTYPE") || m.group(6) != null && !ident(m.group(6)).equals(OraHostDriver.OWNER)) {
                throw new SQLException("ORA-29833: indextype does not exist", "42000", 29833);
            }
            if (!rows(c, "SELECT 1 FROM " + DOMAIN_INDEXES + " WHERE OWNER = ? AND INDEX_NAME = ?", idx).isEmpty()) {
                throw new SQLException("ORA-00955: name is already used by an existing object", "42000", 955);
            }
            List<String[]> type = rows(c, "SELECT DATA_TYPE FROM ALL_TAB_COLUMNS WHERE OWNER = ? AND TABLE_NAME = ? "
                + "AND COLUMN_NAME = ?", tbl[0], tbl[1], col);
            if (type.isEmpty()) {
                throw rows(c, "SELECT 1 FROM ALL_TABLES WHERE OWNER = ? AND TABLE_NAME = ?", tbl).isEmpty()
                    ? new SQLException("ORA-00942: table or view does not exist", "42000", 942)
                    : new SQLException("ORA-00904: invalid identifier", "42000", 904);
            }
            rows(c, "INSERT INTO " + DOMAIN_INDEXES + " VALUES (?, ?, ?, ?, ?, ?, 'JC_IDXTYPE')", idx[0], idx[1], tbl[0], tbl[1],
                col, OraHostDriver.OWNER);
            c.commit();
            try {
                Object error = odci("indexCreate", idx[0], idx[1], null, tbl[0], tbl[1], null, col, type.get(0)[0],
                    m.group(8) == null ? null : m.group(8).replace("''", "'"));
                if (error != null) {
                    throw new SQLException("ORA-29855: error occurred in the execution of ODCIINDEXCREATE routine\n" + error,
                        "99999", 29855);
                }
            } catch (SQLException e) {      // Oracle leaves the index FAILED (to drop with FORCE); here it goes at once
                rows(c, "DELETE FROM " + DOMAIN_INDEXES + " WHERE OWNER = ? AND INDEX_NAME = ?", idx);
                c.commit();
                throw e;
            }
            c.commit();
            return true;
        }
        boolean drop = (m = DROP_INDEX.matcher(sql)).matches();
        if (drop || (m = ALTER_INDEX.matcher(sql)).matches() && (m.group(3) != null || m.group(4) != null)) {
            String[] idx = qname(c, m, 1);
            List<String[]> on = rows(c, "SELECT I.TABLE_OWNER, I.TABLE_NAME, I.COLUMN_NAME, C.DATA_TYPE FROM " + DOMAIN_INDEXES
                + " I LEFT JOIN ALL_TAB_COLUMNS C ON C.OWNER = I.TABLE_OWNER AND C.TABLE_NAME = I.TABLE_NAME "
                + "AND C.COLUMN_NAME = I.COLUMN_NAME WHERE I.OWNER = ? AND I.INDEX_NAME = ?", idx);
            if (on.isEmpty()) {
                return false;               // not a domain index: H2's own
            }
            String[] t = on.get(0);
            if (drop) {
                try {
                    odci("indexDrop", idx[0], idx[1], null, t[0], t[1]);
                } catch (SQLException e) {
                    if (m.group(3) == null) {  // DROP INDEX ... FORCE drops it all the same
                        throw e;
                    }
                }
                rows(c, "DELETE FROM " + DOMAIN_INDEXES + " WHERE OWNER = ? AND INDEX_NAME = ?", idx);
            } else {                        // ODCIIndexAlter option: AlterIndexRebuild 2, AlterIndexNone 0
                odci("indexAlter", idx[0], idx[1], null, t[0], t[1], null, t[2], t[3],
                    m.group(4) == null ? null : m.group(4).replace("''", "'"), m.group(3) != null ? 2 : 0);
            }
            c.commit();
            return true;
        }
        if ((m = TABLE_DDL.matcher(sql)).matches()) {  // the table's domain indexes first, then H2 runs the statement
            boolean dropTable = m.group(1).equalsIgnoreCase("DROP");
            String[] tbl = qname(c, m, 2);
            for (String[] idx : rows(c, "SELECT OWNER, INDEX_NAME FROM " + DOMAIN_INDEXES + " WHERE TABLE_OWNER = ? "
                    + "AND TABLE_NAME = ?", tbl)) {
                odci(dropTable ? "indexDrop" : "indexTruncate", idx[0], idx[1], null, tbl[0], tbl[1]);
                if (dropTable) {
                    rows(c, "DELETE FROM " + DOMAIN_INDEXES + " WHERE OWNER = ? AND INDEX_NAME = ?", idx);
                }
            }
        }
        return false;
    }

    /** Calls the ODCIIndex* implementation of JC_IDXTYPE (Indexing's entry method), as Oracle does. */
    private static Object odci(String name, Object... args) throws SQLException {
        try {
            for (Method m : Class.forName("beldetia.jchem.cartridge.oraresident.Indexing").getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException("Indexing." + name);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            throw new SQLException("ORA-29855: error occurred in the execution of ODCI" + name.toUpperCase() + " routine\n"
                + (t.getMessage() != null ? t.getMessage() : t), "99999", 29855, t);
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e);
        }
    }

    /** {schema, name} of the name in groups g (optional schema) and g + 1, as Oracle resolves it. */
    private static String[] qname(Connection c, Matcher m, int g) throws SQLException {
        return new String[] {m.group(g) != null ? ident(m.group(g)) : c.getSchema(), ident(m.group(g + 1))};
    }

    private static String ident(String id) {
        return id.startsWith("\"") ? id.substring(1, id.length() - 1) : id.toUpperCase();
    }

    /** Runs the statement with the string arguments; the rows of a query. */
    private static List<String[]> rows(Connection c, String sql, String... args) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setString(i + 1, args[i]);
            }
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    String[] row = new String[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The Oracle error for an H2 error, where the code tests the Oracle number. */
    static SQLException oraError(SQLException e) {
        String ora;
        switch (e.getErrorCode()) {
        case 42102:                         // table, table with candidates, schema not found
        case 42103:
        case 90079:
            ora = "ORA-00942: table or view does not exist";
            break;
        case 90036:
            ora = "ORA-02289: sequence does not exist";
            break;
        case 42122:
            ora = "ORA-00904: invalid identifier";
            break;
        default:
            return e;
        }
        return new SQLException(ora + " (" + e.getMessage() + ")", e.getSQLState(), Integer.parseInt(ora.substring(4, 9)), e);
    }
}
