package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.jcserver.Chemistry;
import beldetia.jchem.cartridge.oraresident.JCartDml;
import beldetia.jchem.cartridge.oraresident.JCFunctionsClob;
import beldetia.jchem.cartridge.oraresident.JFunctions;
import beldetia.jchem.cartridge.oraresident.JcSimilarity;
import beldetia.jchem.cartridge.oraresident.ScanContext;
import beldetia.jchem.cartridge.oraresident.costestim.JcOptSelectivity;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.resultset.JccResultSet;
import beldetia.jchem.cartridge.oraresident.resultset.MultiResultSet;
import beldetia.jchem.cartridge.oraresident.resultset.SearchExInfoSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.sql.ARRAY;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 24 to 30 of JOBS.md: index scans, similarity, chemical-terms and user operators, hit counts, hit colouring, cost. */
@ExtendWith(CartridgeFixture.class)
class SearchTest {

    private static final String[] MOLS = {"c1ccccc1", "Cc1ccccc1", "Oc1ccccc1", "CCO", "C1CCCCC1",
        "CC(=O)Oc1ccccc1C(=O)O", "c1ccc2ccccc2c1", "CCCC", "C1=CC=CC=C1", "c1ccncc1", "OCC(O)CO", "c1ccccc1-c1ccccc1"};
    /** id (1-based position in MOLS) to the base row's rowid. */
    private static final Map<Integer, String> ROWID = new LinkedHashMap<>();
    private static long scanId = 7_000_000;

    /** A user-defined operator: the number of heavy atoms of the structure (a SMILES) above the query's number. */
    public static class MoreAtoms implements Function<String[], String> {
        @Override
        public String apply(String[] p) {
            return String.valueOf(p[0].replaceAll("[^A-Za-z]", "").length() > Integer.parseInt(p[1]) ? 1 : 0);
        }
    }

    @BeforeAll
    static void indexedTable() throws Exception {
        CartridgeFixture.sql("CREATE TABLE srch (id NUMBER PRIMARY KEY, mol VARCHAR2(4000))");
        for (int i = 0; i < MOLS.length; i++) {
            CartridgeFixture.sql("INSERT INTO srch VALUES (" + (i + 1) + ", '" + MOLS[i] + "')");
        }
        CartridgeFixture.sql("INSERT INTO srch VALUES (13, NULL)");
        CartridgeFixture.connection().commit();
        CartridgeFixture.sql("CREATE INDEX srch_idx ON srch (mol) INDEXTYPE IS JC_IDXTYPE");
        try (Statement st = CartridgeFixture.connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT id, rowid FROM srch ORDER BY id")) {
            while (rs.next()) {
                ROWID.put(rs.getInt(1), rs.getString(2));
            }
        }
    }

    private static Set<String> rowids(Integer... ids) {
        return Arrays.stream(ids).map(ROWID::get).collect(Collectors.toCollection(TreeSet::new));
    }

    private static long scan(String op, Double start, Double stop, int opFlag, String query, String options) throws Exception {
        long id = ++scanId;
        assertNull(JFunctions.indexScan("JCC", "SRCH_IDX", null, "JCC", "SRCH", "MOL", "VARCHAR2", op, null,
            start, stop, opFlag, query, options, id));
        return id;
    }

    /** The scan's rowids fetched n at a time with getRowidsArray (or getRowidsResultSet) until none remain. */
    private static Set<String> fetch(long id, int n, boolean resultSetForm) throws Exception {
        Set<String> got = new TreeSet<>();
        long[] nr = new long[1];
        for (assertNull(JFunctions.nrRemainingRowids(id, nr)); nr[0] > 0; assertNull(JFunctions.nrRemainingRowids(id, nr))) {
            if (resultSetForm) {
                ResultSet[] h = new ResultSet[1];
                assertNull(JFunctions.getRowidsResultSet(id, n, h));
                while (h[0].next()) {
                    assertTrue(got.add(h[0].getString(2)));
                }
            } else {
                ARRAY[] h = new ARRAY[1];
                assertNull(JFunctions.getRowidsArray(id, n, h));
                for (Object r : (Object[]) h[0].getArray()) {
                    assertTrue(got.add((String) r));
                }
            }
        }
        assertNull(JFunctions.closeScanResultSet(id));
        return got;
    }

    private static Set<String> hits(String op, Double start, Double stop, int opFlag, String query, String options) throws Exception {
        return fetch(scan(op, start, stop, opFlag, query, options), 2, false);
    }

    @Test
    void job24StructureSearchScan() throws Exception {
        Set<String> benzeneRings = rowids(1, 2, 3, 6, 7, 9, 12);
        assertEquals(benzeneRings, fetch(scan("JC_CONTAINS", 1.0, 1.0, 13, "c1ccccc1", "earlyResults:2"), 3, false));
        assertEquals(benzeneRings, fetch(scan("JC_CONTAINS", 1.0, 1.0, 13, "c1ccccc1", "earlyResults:2"), 3, true));
        assertEquals(benzeneRings, hits("JC_CONTAINS", 1.0, 1.0, 13, "c1ccccc1", "earlyResults:0"));
        assertEquals(benzeneRings, hits("JC_CONTAINS", 1.0, 1.0, 13, "c1ccccc1", "transport:rmi earlyResults:3"));
        assertEquals(rowids(1, 9), hits("JC_EQUALS", 1.0, 1.0, 13, "C1=CC=CC=C1", ""));
        assertEquals(rowids(7, 12), hits("JC_MATCHCOUNT", 2.0, null, 4, "c1ccccc1", ""));
        assertEquals(benzeneRings, hits("JC_COMPARE", 1.0, 1.0, 13, "c1ccccc1", "t:s"));
        assertEquals(rowids(1, 9), hits("JC_COMPARE", 1.0, 1.0, 13, "c1ccccc1", "t:d"));
        assertEquals(rowids(2), hits("JC_COMPARE", 1.0, 1.0, 13, "CC1=CC=CC=C1", "t:p"));
        assertEquals(rowids(1, 2, 9), hits("JC_COMPARE", 1.0, 1.0, 13, "Cc1ccccc1", "t:r"));
        assertEquals(rowids(4, 5, 8, 10, 11), hits("JC_CONTAINS", 0.0, 0.0, 13, "c1ccccc1", ""));
        Set<String> similar = new TreeSet<>();
        for (int i = 0; i < MOLS.length; i++) {
            if (tanimoto("Cc1ccccc1", MOLS[i]) >= 0.6) {
                similar.add(ROWID.get(i + 1));
            }
        }
        assertTrue(similar.size() > 1 && similar.size() < MOLS.length, similar.toString());
        assertEquals(similar, hits("JC_COMPARE", 1.0, 1.0, 13, "Cc1ccccc1", "t:t simThreshold:0.6"));
        // perfect search in the current transaction (requireCommit:n) sees a row the server cannot see yet
        CartridgeFixture.sql("INSERT INTO srch VALUES (14, 'CCN')");
        String rid = CartridgeFixture.query("SELECT rowid FROM srch WHERE id = 14");
        assertNull(JCartDml.insertMolIntoIndexTable("CCN", "JCC", "SRCH_IDX", null, "JCC", "SRCH", "MOL", "VARCHAR2", rid));
        assertEquals(Set.of(rid), hits("JC_COMPARE", 1.0, 1.0, 13, "NCC", "t:p requireCommit:n"));
        assertEquals(Set.of(), hits("JC_COMPARE", 1.0, 1.0, 13, "NCC", "t:p"));
        CartridgeFixture.connection().rollback();
    }

    @Test
    void job24OptionsAndErrors() throws Exception {
        assertEquals(3, hits("JC_CONTAINS", 1.0, 1.0, 13, "c1ccccc1", "maxHitCount:3").size());
        assertEquals(7, hits("JC_CONTAINS", 1.0, 1.0, 13, "c1ccccc1", "maxTime:600000 earlyResults:1").size());
        long id = ++scanId;
        assertNull(JFunctions.indexScan("JCC", "SRCH_IDX", null, "JCC", "SRCH", "MOL", "VARCHAR2", "JC_CONTAINS", null,
            1.0, 1.0, 13, (String) null, "", id));
        assertEquals(Set.of(), fetch(id, 2, false));
        assertThrows(Exception.class, () -> scan("JC_COMPARE", 1.0, 1.0, 13, "c1ccccc1", "t:t"));
        assertThrows(Exception.class, () -> scan("JC_CONTAINS", 1.0, 1.0, 13, "c1ccccc1", "earlyResults:x"));
    }

    @Test
    void job25SimilarityScan() throws Exception {
        Set<String> similar = new TreeSet<>();
        for (int i = 0; i < MOLS.length; i++) {
            if (tanimoto("Oc1ccccc1", MOLS[i]) >= 0.5) {
                similar.add(ROWID.get(i + 1));
            }
        }
        assertTrue(similar.size() > 1 && similar.size() < MOLS.length, similar.toString());
        long id = ++scanId;
        assertNull(JcSimilarity.getSimilarity("Oc1ccccc1", "JC_TANIMOTO", 0.5, null, 4, "earlyResults:2", "JCC", "SRCH_IDX",
            null, "JCC", "SRCH", "MOL", "VARCHAR2", id));
        assertEquals(similar, fetch(id, 1, false));
        assertNull(JCFunctionsClob.getSimilarity(clob("Oc1ccccc1"), "JC_DISSIMILARITY", null, 0.5, 8, "", "JCC", "SRCH_IDX",
            null, "JCC", "SRCH", "MOL", "VARCHAR2", ++id));
        scanId = id;
        assertEquals(similar, fetch(id, 5, false));
    }

    @Test
    void job26ChemicalTermsAndUserOperatorScans() throws Exception {
        assertEquals(rowids(7, 12), hits("JC_EVALUATE", 2.0, null, 4, "aromaticRingCount()", ""));
        assertEquals(rowids(1, 9), hits("JC_EVALUATE", 1.0, 1.0, 13, "aromaticRingCount() == 1 && atomCount() == 12", ""));
        CartridgeFixture.sql("INSERT INTO JC_IDX_UDOP VALUES ('op:moreAtoms', '" + MoreAtoms.class.getName() + "', ',')");
        assertEquals(rowids(6, 7, 12), hits("MOREATOMS_OP", 1.0, 1.0, 13, "7", "op:moreAtoms"));
        assertEquals("Operator not registered: op:other",
            assertThrows(Exception.class, () -> scan("OTHER_OP", 1.0, 1.0, 13, "7", "op:other")).getMessage());
    }

    @Test
    void job27HitCountsAndScreening() throws Exception {
        JavaStoredProcSession.cacheStatements(1);
        try {                                           // the cached scan id statement serves again
            assertEquals(7, JFunctions.getHitCount("JCC", "SRCH", "MOL", "c1ccccc1", "t:s"));
            assertEquals(2, JFunctions.getHitCount("JCC", "SRCH", "MOL", "c1ccccc1", "t:d"));
        } finally {
            JavaStoredProcSession.cacheStatements(0);
        }
        String jp = JavaStoredProcSession.getJcMetaDataFunctions().getPropertyTableName("JCC", "SRCH_IDX", null);
        assertEquals(hits("JC_MATCHCOUNT", 2.0, null, 4, "c1ccccc1", "").size(), JCFunctionsClob.getHitCount("JCC", "SRCH_IDX",
            null, "JCC", "SRCH", "MOL", "VARCHAR2", jp, "JC_MATCHCOUNT", null, 2.0, null, 4, clob("c1ccccc1"), "", ++scanId));
        assertEquals(2, JCFunctionsClob.getHitCount("JCC", "SRCH_IDX", null, "JCC", "SRCH", "MOL", "VARCHAR2", jp,
            "JC_EVALUATE", null, 2.0, null, 4, clob("aromaticRingCount()"), "", ++scanId));
        assertEquals(0, JCFunctionsClob.getHitCount("JCC", "SRCH_IDX", null, "JCC", "SRCH", "MOL", "VARCHAR2", jp,
            "JC_CONTAINS", null, 1.0, 1.0, 13, null, "", ++scanId));

        assertEquals(7, hits("JC_CONTAINS", 1.0, 1.0, 13, "c1ccccc1", "usrOpId:q1 earlyResults:2").size());
        Object[] info = ((STRUCT) SearchExInfoSupport.getSearchExInfo("q1")).getAttributes();
        int unique = ((Number) info[0]).intValue(), total = ((Number) info[1]).intValue();
        assertTrue(total >= 7 && total < MOLS.length && unique <= total && unique >= 6, unique + " " + total);
        assertNull(SearchExInfoSupport.getSearchExInfo("q1"));
    }

    @Test
    void job28HitColorAndAlign() throws Exception {
        Array a = JCFunctionsClob.hitColorAndAlignOptions("JCC", "SRCH", "MOL", clob("c1ccccc1"),
            ROWID.get(2) + "," + ROWID.get(12) + "," + ROWID.get(4), "t:s", "coloring:y", ++scanId);
        Object[] out = (Object[]) a.getArray();
        assertEquals(3, out.length);
        assertEquals(6, mapped(out[0]));
        assertEquals(6, mapped(out[1]));
        assertEquals(0, mapped(out[2]));
    }

    /** The number of atoms of a molfile with an atom map (the hit marks). */
    private static int mapped(Object clob) throws Exception {
        String mol = ((java.sql.Clob) clob).getSubString(1, (int) ((java.sql.Clob) clob).length());
        String[] lines = mol.split("\\r?\\n");
        int n = Integer.parseInt(lines[3].substring(0, 3).trim()), marked = 0;
        for (int i = 4; i < 4 + n; i++) {
            marked += lines[i].length() >= 63 && Integer.parseInt(lines[i].substring(60, 63).trim()) > 0 ? 1 : 0;
        }
        return marked;
    }

    @Test
    void job29FormulaAndMolweightScans() throws Exception {
        assertEquals(rowids(2), column(JFunctions.getSqlForFormulaScan("JCC", "SRCH_IDX", null, "C7H8", "1")));
        assertEquals(rowids(1, 9), column(JFunctions.getSqlForMolweightScan("JCC", "SRCH_IDX", null, "78", "79", 12)));
    }

    private static Set<String> column(String sql) throws Exception {
        Set<String> values = new TreeSet<>();
        try (Statement st = CartridgeFixture.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    @Test
    void job30CostEstimation() throws Exception {
        int rows = JcOptSelectivity.getNumRows("JCC", "SRCH_IDX", null);
        assertEquals(Integer.parseInt(CartridgeFixture.query("SELECT count(*) FROM "
            + JFunctions.getIdxTableQName("JCC", "SRCH_IDX", null, 0))), rows);
        assertEquals(100f * 7 / rows, JcOptSelectivity.getSelectivity("JCC", "JC_CONTAINS", "JCC", "SRCH", "MOL", null, null,
            1.0, 1.0, 13, "c1ccccc1", null), 0.001);
        float eq = JcOptSelectivity.getSelectivity("JCC", "JC_EQUALS", "JCC", "SRCH", "MOL", null, null, 1.0, 1.0, 13,
            "c1ccccc1", null);
        assertTrue(eq > 0 && eq < 100, String.valueOf(eq));
        assertEquals(50f, JcOptSelectivity.getSelectivity("JCC", "JC_MATCHCOUNT", "JCC", "SRCH", "MOL", null, null, 2.0, null,
            4, "c1ccccc1", null));
        assertEquals(-1f, JcOptSelectivity.getSelectivity("JCC", "JC_COMPARE", "JCC", "SRCH", "MOL", null, null, 1.0, 1.0,
            13, "c1ccccc1", "t:r"));
    }

    @Test
    void scanContextListsAnOpenScan() throws Exception {
        long id = scan("JC_CONTAINS", 1.0, 1.0, 13, "c1ccccc1", "t:s");
        boolean listed = false;
        for (Object[] ctx : CartridgeFixture.records(ScanContext.getScanContexts())) {
            listed |= ((Number) ctx[0]).longValue() == id && "SRCH_IDX".equals(ctx[5]) && "JC_CONTAINS".equals(ctx[8])
                && Arrays.asList((Object[]) ((Array) ctx[9]).getArray()).equals(List.of("c1ccccc1", "t:s"));
        }
        assertTrue(listed);
        assertNull(JFunctions.closeScanResultSet(id));
    }

    @Test
    void closingAPerfectSearchEarlyCleansUpEachPart() throws Exception {
        List<String> cleaned = new ArrayList<>();
        MultiResultSet perfect = new MultiResultSet(); // as JCartSearch.perfectSearchInTx builds it, one part a structure
        for (String part : new String[] {"a", "b", "c"}) {
            perfect.add(new JccResultSet() {
                public ARRAY getRowidsArray(int count) { return null; }
                public ResultSet getRowidsResultSet(int count) { return null; }
                public int getNrRemainingRowids() { return 1; }
                public void cleanup() { cleaned.add(part); }
            });
        }
        assertEquals(1, perfect.getNrRemainingRowids());
        perfect.cleanup();
        assertEquals(List.of("a", "b", "c"), cleaned);
    }

    private static CLOB clob(String s) throws Exception {
        return JCartBasicSqlFunctions.stringToTmpClob(CartridgeFixture.connection(), s, null);
    }

    private static double tanimoto(String a, String b) throws Exception {
        return 1 - Chemistry.dissimilarity(Chemistry.fingerprint(Chemistry.read(a, null), null),
            Chemistry.fingerprint(Chemistry.read(b, null), null), null);
    }
}
