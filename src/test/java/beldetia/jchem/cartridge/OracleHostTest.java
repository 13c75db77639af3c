package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.oraresident.JCFunctionsBlob;
import beldetia.jchem.cartridge.oraresident.JCFunctionsClob;
import beldetia.jchem.cartridge.oraresident.JFunctions;
import beldetia.jchem.cartridge.oraresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oraresident.JcAspFunctions;
import beldetia.jchem.cartridge.oraresident.JcTableFunctions;
import beldetia.jchem.cartridge.oraresident.ScanContext;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.util.JCartPlsqlLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccDefaultProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static beldetia.jchem.cartridge.CartridgeFixture.connection;
import static beldetia.jchem.cartridge.CartridgeFixture.query;
import static beldetia.jchem.cartridge.CartridgeFixture.sql;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 1 (session id, statement cache), 2 (no server part), 8, 9, 10 and 11 of JOBS.md: what the Oracle stand-in alone serves. */
@ExtendWith(CartridgeFixture.class)
class OracleHostTest {

    private interface Action {
        void run() throws Exception;
    }

    /** What the action writes to System.err (the trace file), lines containing marker only. */
    private static String stderr(String marker, Action action) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return Arrays.stream(out.toString(UTF_8).split("\\R")).filter(l -> l.contains(marker)).collect(Collectors.joining("\n"));
    }

    private static byte[] blobOf(String table, String column, long id) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement("SELECT " + column + " FROM " + table + " WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                Blob b = rs.getBlob(1);
                return b.getBytes(1, (int) b.length());
            }
        }
    }

    private static String defaultStandardizer() throws SQLException {
        return JccDefaultProperties.getInstance(JavaStoredProcSession.instance()).getStandardizerConfig();
    }

    @Test
    void job2MasterAndDefaultProperties() throws Exception {
        JFunctions.checkMasterTable();
        JFunctions.setMasterProperty(null, "test.oraHost", "v1");
        assertEquals("v1", query("SELECT prop_value FROM JCC.JC_IDX_PROPERTY WHERE prop_name = 'test.oraHost'"));
        try {
            JFunctions.setDefaultProperty("standardizerConfig", "aromatize");
            assertEquals("aromatize", query("SELECT prop_value FROM JCC.JC_IDX_PROPERTY"
                    + " WHERE prop_name = 'jchem.default.standardizerConfig'"));
            assertEquals("aromatize", defaultStandardizer());

            // the server reads the defaults as they stand, also after another session changed them
            JFunctions.setDefaultProperty("fingerprint.numberOfBits", "64");
            connection().commit();
            JcTableFunctions.createJChemTable("JCC.FPD1", "JCC.JCHEMPROPERTIES", -1, -1, -1, null, null, 0, null);
            sql("UPDATE JCC.JC_IDX_PROPERTY SET prop_value = '128' WHERE prop_name = 'jchem.default.fingerprint.numberOfBits'");
            connection().commit();
            JcTableFunctions.createJChemTable("JCC.FPD2", "JCC.JCHEMPROPERTIES", -1, -1, -1, null, null, 0, null);
            assertEquals("128", query("SELECT prop_value FROM JCC.JCHEMPROPERTIES"
                    + " WHERE prop_name = 'table.JCC.FPD2.fingerprint.numberOfBits'"));
        } finally {
            JFunctions.setDefaultProperty("standardizerConfig", null);
            JFunctions.setDefaultProperty("fingerprint.numberOfBits", null);
        }
        assertEquals(1, JFunctions.getTableVersion());
    }

    @Test
    void job1SessionIdAndStatementCache() throws Exception {
        String id = JavaStoredProcSession.jccSessionId();
        assertTrue(id.startsWith(query("SELECT SYS_CONTEXT('USERENV', 'SID') FROM dual") + "_"), id);
        assertEquals(id, JavaStoredProcSession.jccSessionId());

        JavaStoredProcSession session = JavaStoredProcSession.instance();
        JavaStoredProcSession.cacheStatements(1);
        try {
            PreparedStatement first = session.prepareStatement("SELECT 0 FROM dual");
            session.close(first);                       // kept open while caching
            assertFalse(first.isClosed());
            for (int i = 0; i < 2; i++) {               // the cached statement setting the last error serves again
                assertEquals("102~No password specified", JFunctions.usePassword(null, null));
            }
            Thread.sleep(5);
            for (int i = 1; i <= 100; i++) {
                session.prepareStatement("SELECT " + i + " FROM dual");
            }
            assertEquals(100, JavaStoredProcSession.getCachedStmtCount()); // the least recently used one went
            assertTrue(first.isClosed());
        } finally {
            JavaStoredProcSession.cacheStatements(0);
        }
        assertEquals(0, JavaStoredProcSession.getCachedStmtCount());
    }

    @Test
    void job8ScanContexts() throws Exception {
        ScanContext.clear();
        ARRAY contexts = ScanContext.getScanContexts();
        assertTrue(contexts.getSQLTypeName().endsWith("SCAN_CONTEXT_ARRAY"), contexts.getSQLTypeName());
        assertEquals(0, contexts.length());
        assertNull(ScanContext.getScanContextPlSql(-1));
    }

    @Test
    void job9PlsqlLogLevels() throws Exception {
        String name = "oracle.jchem.test", tag = "[" + JCartPlsqlLogger.CLASSNAME_PREFIX + name + "] ";
        String out = stderr(tag, () -> {
            JCartPlsqlLogger.setLogLevel(name, JCartLogger.WARNING);
            JCartPlsqlLogger.error(name, "e1");
            JCartPlsqlLogger.warning(name, "w1");
            JCartPlsqlLogger.info(name, "i1");
            JCartPlsqlLogger.debug(name, "d1");
            JCartPlsqlLogger.setLogLevel(name, JCartLogger.DEBUG);
            JCartPlsqlLogger.debug(name, "d2");
            JCartPlsqlLogger.setLogLevel(name, JCartLogger.OFF);
            JCartPlsqlLogger.error(name, "e2");
        });
        assertEquals("ERROR " + tag + "e1\nWARNING " + tag + "w1\nDEBUG " + tag + "d2", out);
    }

    @Test
    void job10AspEncodeAndRecode() throws Exception {
        sql("CREATE TABLE asp_tmp (id NUMBER PRIMARY KEY, blob_loc BLOB)");
        sql("CREATE SEQUENCE asp_seq");
        BLOB text = JCFunctionsBlob.stringToTmpBlob("CCé", null);
        long[] id = new long[1];
        String trace = stderr("length of", () -> id[0] = JcAspFunctions.encode(text, "UTF-16LE", "asp_tmp", "jcc.asp_seq"));
        assertTrue(trace.contains("length of UTF-16LE encoded bytes: 6"), trace);
        assertArrayEquals("CCé".getBytes(UTF_16LE), blobOf("asp_tmp", "blob_loc", id[0]));

        JcAspFunctions.recode("asp_tmp", id[0]);        // every other byte: UTF-16LE to Latin-1
        assertArrayEquals("CCé".getBytes(ISO_8859_1), blobOf("asp_tmp", "blob_loc", id[0]));

        long utf8 = JcAspFunctions.encode(text, null, "asp_tmp", "asp_seq"); // no encoding: UTF-8
        assertEquals(id[0] + 1, utf8);
        assertArrayEquals("CCé".getBytes(UTF_8), blobOf("asp_tmp", "blob_loc", utf8));

        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement("SELECT 1 FROM dual");
        JcAspFunctions.close(null, ps);
        assertTrue(ps.isClosed());
    }

    @Test
    void job11LobUtilities() throws Exception {
        String js = "C\"C'\nO\\";
        String converted = "C\\\"C\\'\\nO\\\\";
        BLOB blob = JCFunctionsBlob.stringToTmpBlob(js, null);
        assertEquals(1, JCFunctionsBlob.areEqual(blob, JCFunctionsBlob.stringToTmpBlob(js, null)));
        assertEquals(converted, JCFunctionsBlob.convertForJavaScriptToStr(blob));
        assertEquals(1, JCFunctionsBlob.areEqual(JCFunctionsBlob.convertForJavaScript(blob),
                JCFunctionsBlob.stringToTmpBlob(converted, null)));
        CLOB clob = JCFunctionsClob.stringToTmpClob(js, null);
        assertEquals(1, JCFunctionsClob.areEqual(clob, JCFunctionsClob.stringToTmpClob(js, null)));
        assertEquals(converted, JCFunctionsClob.convertForJavaScriptToStr(clob));
        assertEquals(converted, JCFunctionsClob.convertForJavaScript(clob).stringValue());

        JCFunctionsBlob.freeTemporary(blob);
        JCFunctionsClob.freeTemporary(clob);
        assertThrows(SQLException.class, blob::length);
        assertThrows(SQLException.class, clob::length);

        sql("CREATE TABLE lob_tab (id NUMBER PRIMARY KEY, cd_id NUMBER, b BLOB, c CLOB)");
        sql("INSERT INTO lob_tab VALUES (7, 7, EMPTY_BLOB(), EMPTY_CLOB())");
        assertTrue(JCFunctionsBlob.loadBlobContent("lob_tab", "b", "CCO".getBytes(UTF_8), 7));
        assertArrayEquals("CCO".getBytes(UTF_8), blobOf("lob_tab", "b", 7));
        JCFunctionsClob.insert("lob_tab", "c", "CCO", 7);
        assertEquals("CCO", query("SELECT c FROM lob_tab WHERE cd_id = 7"));
        assertTrue(JCFunctionsClob.update("lob_tab", "c", "CCCl", 7));
        assertEquals("CCCl", query("SELECT c FROM lob_tab WHERE cd_id = 7"));
        assertTrue(JCFunctionsClob.update("lob_tab", "c", "CC", 7)); // a shorter structure leaves no old tail
        assertEquals("CC", query("SELECT c FROM lob_tab WHERE cd_id = 7"));
        assertTrue(JCFunctionsBlob.loadBlobContent("lob_tab", "b", "C".getBytes(UTF_8), 7));
        assertArrayEquals("C".getBytes(UTF_8), blobOf("lob_tab", "b", 7));
    }

    @Test
    void handledFailureReturnsCodeAndSetsLastError() throws Exception {
        assertEquals("102~No password specified", JFunctions.usePassword(null, null));
        assertEquals("102~No password specified", query("SELECT jchem_core_pkg.lastError FROM dual"));
    }

    // Rules and error paths the jobs rest on

    @Test
    void missingMasterPropertyOrTableReadsAsNull() throws Exception {
        JcMetaDataFunctions meta = JavaStoredProcSession.getJcMetaDataFunctions();
        assertNull(meta.getMasterProperty(null, "no.such.property"));
        assertNull(meta.getMasterProperty("PUBLIC", "jchem.service.endPoint.url.1")); // no master table there (ORA-942)
    }

    @Test
    void setMasterPropertyCreatesTheMasterTablesOfANewSchema() throws Exception {
        sql("CREATE SCHEMA ohtest");
        JFunctions.setMasterProperty("ohtest", "p", "v");
        assertEquals("v", JavaStoredProcSession.getJcMetaDataFunctions().getMasterProperty("OHTEST", "p"));
        assertEquals("0", query("SELECT COUNT(*) FROM OHTEST.JC_IDX_UDOP"));
    }

    @Test
    void setDefaultPropertyOverridesAndIsReadAnew() throws Exception {
        try {
            JFunctions.setDefaultProperty("standardizerConfig", "a");
            assertEquals("a", defaultStandardizer());
            JFunctions.setDefaultProperty("standardizerConfig", "b");
            assertEquals("b", defaultStandardizer());
        } finally {
            JFunctions.setDefaultProperty("standardizerConfig", null);
        }
    }

    @Test
    void unhandledErrorIsRethrownAndLeavesLastError() throws Exception {
        JavaStoredProcExceptionHandler.setLastError("before");
        IllegalStateException e = new IllegalStateException("boom");
        assertSame(e, assertThrows(IllegalStateException.class, () -> JavaStoredProcExceptionHandler.handleTopLevelError(e)));
        assertEquals("before", query("SELECT jchem_core_pkg.lastError FROM dual"));
    }

    @Test
    void lobHelpersEdgeCases() throws Exception {
        assertNull(JCFunctionsBlob.stringToTmpBlob(null, null));
        assertEquals(0, JCFunctionsBlob.areEqual(null, JCFunctionsBlob.stringToTmpBlob("C", null)));
        assertEquals(0, JCFunctionsBlob.areEqual(JCFunctionsBlob.stringToTmpBlob("CC", null), JCFunctionsBlob.stringToTmpBlob("C", null)));
        assertEquals(0, JCFunctionsClob.areEqual(JCFunctionsClob.stringToTmpClob("CO", null), JCFunctionsClob.stringToTmpClob("CN", null)));
        CLOB given = JCFunctionsClob.stringToTmpClob("", null);
        assertSame(given, JCFunctionsClob.stringToTmpClob("CCO", given));
        assertEquals("CCO", given.stringValue());
        assertEquals("C", JCFunctionsClob.stringToTmpClob("C", given).stringValue()); // a reused LOB keeps no old tail
        BLOB reused = JCFunctionsBlob.stringToTmpBlob("C", JCFunctionsBlob.stringToTmpBlob("CCO", null));
        assertArrayEquals("C".getBytes(UTF_8), reused.getBytes(1, (int) reused.length()));
    }

    @Test
    void missingRowAndInvalidNameAreRefused() throws Exception {
        sql("CREATE TABLE lob_miss (id NUMBER PRIMARY KEY, cd_id NUMBER, b BLOB, c CLOB)");
        assertFalse(JCFunctionsBlob.loadBlobContent("lob_miss", "b", new byte[] {1}, 1));
        assertFalse(JCFunctionsClob.update("lob_miss", "c", "C", 1));
        SQLException e = assertThrows(SQLException.class, () -> JCFunctionsClob.insert("lob_miss; DROP TABLE x", "c", "C", 1));
        assertEquals(44004, e.getErrorCode());
    }
}
