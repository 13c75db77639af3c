// Stands in for the Oracle host's handling of the cartridge schema (src/main/resources/cartridge/schema.sql):
// runs its tables and sequences on H2, keeps its CREATE TYPEs for OraTypes, turns its packages into statement
// rewrites, creates H2 aliases/views for the Oracle built-ins the code calls, and maps H2 errors to ORA numbers.
package beldetia.jchem.cartridge.orahost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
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

    private static final Pattern TYPE = Pattern.compile("(?is)CREATE\\s+(?:OR\\s+REPLACE\\s+)?TYPE\\s+(\\w+)\\s+(?:AS|IS)\\s+(.*?);?\\s*");
    private static final Pattern PACKAGE = Pattern.compile("(?is)CREATE\\s+(?:OR\\s+REPLACE\\s+)?PACKAGE\\s+(BODY\\s+)?(\\w+)(.*)");
    private static final Pattern FUNCTION = Pattern.compile("(?is)FUNCTION\\s+(\\w+)\\s+RETURN\\s+\\w+\\s+(?:IS|AS)\\s+BEGIN\\s+RETURN\\s+(.*?);\\s*END");
    private static final Pattern VARIABLE = Pattern.compile("(?im)^\\s*(?!FUNCTION\\b|PROCEDURE\\b|END\\b)(\\w+)\\s+\\w+(?:\\s*\\([^)]*\\))?\\s*;");
    private static final Pattern CLOB_ASSIGN = Pattern.compile(
        "(?is)\\s*declare\\s+(\\w+)\\s+clob\\s*;\\s*begin\\s+\\1\\s*:=\\s*\\?\\s*;\\s*(\\w+\\.\\w+)\\s*:=\\s*dbms_lob\\.substr\\(\\s*\\1\\s*\\)\\s*;\\s*end\\s*;\\s*");
    private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");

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
                    plsql = t.matches("(?i)CREATE\\s+(OR\\s+REPLACE\\s+)?(TYPE|PACKAGE)\\b.*");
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
        if (!m.matches()) {
            throw new IllegalStateException("schema.sql: unsupported unit " + unit);
        }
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
            s.execute("SET IGNORE_CATALOGS TRUE");
            s.execute("SET NON_KEYWORDS VALUE");
            ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '"
                + OraHostDriver.OWNER + "'");
            rs.next();
            boolean fresh = rs.getInt(1) == 0;
            if (fresh) {
                String[] builtins = {
                    "CREATE SCHEMA " + OraHostDriver.OWNER,
                    "CREATE SCHEMA IF NOT EXISTS DBMS_ASSERT",
                    "CREATE ALIAS DBMS_ASSERT.SIMPLE_SQL_NAME FOR '" + host + "simpleSqlName'",
                    "CREATE ALIAS DBMS_ASSERT.QUALIFIED_SQL_NAME FOR '" + host + "qualifiedSqlName'",
                    "CREATE SCHEMA IF NOT EXISTS DBMS_APPLICATION_INFO",
                    "CREATE ALIAS DBMS_APPLICATION_INFO.SET_SESSION_LONGOPS FOR '" + host + "setSessionLongops'",
                    "CREATE ALIAS PUBLIC.SYS_CONTEXT FOR '" + host + "sysContext'",
                    "CREATE ALIAS PUBLIC.EMPTY_BLOB FOR '" + host + "emptyBlob'",
                    "CREATE ALIAS PUBLIC.NUM_DISTINCT FOR '" + host + "numDistinct'",
                    "CREATE VIEW PUBLIC.ALL_TABLES AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, CAST(ROW_COUNT_ESTIMATE AS NUMBER) "
                        + "NUM_ROWS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'",
                    "CREATE VIEW PUBLIC.ALL_TAB_COL_STATISTICS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME, "
                        + "NUM_DISTINCT(TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME) NUM_DISTINCT FROM INFORMATION_SCHEMA.COLUMNS",
                    "CREATE VIEW PUBLIC.NLS_SESSION_PARAMETERS(PARAMETER, VALUE) AS VALUES "
                        + "('NLS_NUMERIC_CHARACTERS', '.,'), ('NLS_LANGUAGE', 'AMERICAN'), ('NLS_TERRITORY', 'AMERICA')",
                    "CREATE VIEW PUBLIC.NLS_DATABASE_PARAMETERS(PARAMETER, VALUE) AS VALUES "
                        + "('NLS_CHARACTERSET', 'AL32UTF8'), ('NLS_NCHAR_CHARACTERSET', 'AL16UTF16'), ('NLS_NUMERIC_CHARACTERS', '.,')"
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

    /** The Oracle error for an H2 error, where the code tests the Oracle number. */
    static SQLException oraError(SQLException e, String sql) {
        String ora;
        switch (e.getErrorCode()) {
        case 42102:
        case 42103:
        case 42104:
            ora = "ORA-00942: table or view does not exist";
            break;
        case 90079:
            ora = sql != null && sql.matches("(?is).*\\b(sequence|nextval|currval)\\b.*")
                ? "ORA-02289: sequence does not exist" : "ORA-00942: table or view does not exist";
            break;
        case 90036:
            ora = "ORA-02289: sequence does not exist";
            break;
        case 42122:
            ora = "ORA-00904: invalid identifier";
            break;
        case 23505:
            ora = "ORA-00001: unique constraint violated";
            break;
        default:
            return e;
        }
        SQLException o = new SQLException(ora + " (" + e.getMessage() + ")", e.getSQLState(),
            Integer.parseInt(ora.substring(4, 9)), e);
        return o;
    }
}
