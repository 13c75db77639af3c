package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.oraresident.AdminSp;
import beldetia.jchem.cartridge.oraresident.Indexing;
import beldetia.jchem.cartridge.oraresident.JCartDml;
import beldetia.jchem.cartridge.oraresident.JFunctions;
import beldetia.jchem.cartridge.oraresident.JcTableFunctions;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;

import java.math.BigDecimal;
import java.sql.Array;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static beldetia.jchem.cartridge.CartridgeFixture.query;
import static beldetia.jchem.cartridge.CartridgeFixture.sql;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 21, 22 and 23 of JOBS.md: the domain index and JChem structure tables. */
@ExtendWith(CartridgeFixture.class)
class IndexTest {

    private static final String S = "JCC";

    private static String contains(String target, String query, String rid, String idx, String tbl) throws Exception {
        String[] r = new String[1];
        assertNull(JFunctions.execFunction("CONTAINS", target, query, null, rid, S, idx, null, S, tbl, "MOL", "VARCHAR2",
                0, 0, r));
        return r[0];
    }

    private static String rid(String tbl, int id) throws Exception {
        return query("SELECT rowid FROM " + tbl + " WHERE id = " + id);
    }

    @Test
    void job21IndexLifecycle() throws Exception {
        sql("CREATE TABLE CMP (id NUMBER PRIMARY KEY, mol VARCHAR2(4000))");
        sql("INSERT INTO CMP VALUES (1, 'c1ccccc1O')");
        sql("INSERT INTO CMP VALUES (2, 'CCO')");
        sql("INSERT INTO CMP VALUES (3, 'C1CC(')");
        CartridgeFixture.connection().commit();
        sql("CREATE INDEX CMP_IX ON CMP(mol) INDEXTYPE IS jc_idxtype "
                + "PARAMETERS('sep=! AUTOCALCCT=numeric(10,0);rotatableBondCount()!haltOnError=n')");
        String t = "JCC.CMP_IX_JCX";
        assertEquals(t, JFunctions.getIdxTableQName(S, "CMP_IX", null, 0));
        assertEquals("false", JFunctions.isJChemTable(S, "CMP_IX", null, S, "CMP"));
        assertEquals("3", query("SELECT count(*) FROM " + t));
        assertEquals("Oc1ccccc1", query("SELECT cd_smiles FROM " + t + " WHERE rid = '" + rid("CMP", 1) + "'"));
        assertEquals("C6H6O", query("SELECT cd_formula FROM " + t + " WHERE rid = '" + rid("CMP", 1) + "'"));
        assertEquals("1", query("SELECT cd_invalid FROM " + t + " WHERE rid = '" + rid("CMP", 3) + "'"));
        String err = Indexing.getErrorTableName(S, "CMP_IX", null);
        assertEquals("JCC.CMP_IX_ERR", err);
        assertEquals(rid("CMP", 3), query("SELECT rid FROM " + err));
        JFunctions.checkTableVersion(S, "CMP_IX", null, S, "CMP", "MOL", "VARCHAR2");
        assertArrayEquals(new Object[] {"CT_1"}, (Object[]) JFunctions.getAutoCalcCtsARR(S, "CMP_IX", null).getArray());

        // the target comes from the index table row of the rowid, not from the value passed
        assertEquals("1", contains("CCO", "c1ccccc1", rid("CMP", 1), "CMP_IX", "CMP"));
        assertEquals("0", contains("CCO", "c1ccccc1", rid("CMP", 2), "CMP_IX", "CMP"));
        JavaStoredProcSession.cacheStatements(1);
        try {                                           // each new scan's cached filter query serves again
            for (int scanId = 8_000_001; scanId <= 8_000_002; scanId++) {
                String[] r = new String[1];
                assertNull(JFunctions.execFunction("CONTAINS", "CCO", "c1ccccc1", "sep=! filterQuery:SELECT rowid FROM CMP",
                        rid("CMP", 1), S, "CMP_IX", null, S, "CMP", "MOL", "VARCHAR2", scanId, 0, r));
                assertEquals("1", r[0]);
            }
        } finally {
            JavaStoredProcSession.cacheStatements(0);
        }

        sql("ALTER INDEX CMP_IX PARAMETERS('sep=! addAutoCalcCt=numeric(10,0);heavyAtomCount()!delAutoCalcCt=CT_1')");
        assertArrayEquals(new Object[] {"CT_1"}, (Object[]) JFunctions.getAutoCalcCtsARR(S, "CMP_IX", null).getArray());
        assertEquals("3", query("SELECT ct_1 FROM " + t + " WHERE rid = '" + rid("CMP", 2) + "'"));
        String stats = Indexing.getIndexStatistics(S, "CMP_IX", null);
        assertTrue(stats.contains("Rows: 3") && stats.contains("Invalid rows: 1"), stats);
        assertThrows(UnsupportedOperationException.class, () -> Indexing.exchangePartitions(S, "CMP_IX", "P1", S, "G"));

        sql("TRUNCATE TABLE CMP");
        assertEquals("0", query("SELECT count(*) FROM " + t));
        sql("DROP INDEX CMP_IX");
        assertNull(JFunctions.getIdxTableQName(S, "CMP_IX", null, 0));
        assertEquals("0", query("SELECT count(*) FROM all_tables WHERE owner = 'JCC' AND table_name LIKE 'CMP_IX%'"));

        sql("INSERT INTO CMP VALUES (4, 'CC=O>>CCO')");
        CartridgeFixture.connection().commit();
        sql("CREATE INDEX CMP_IX ON CMP(mol) INDEXTYPE IS jc_idxtype PARAMETERS('structureType=reactions')");
        assertEquals("O=CC>>OCC", query("SELECT cd_smiles FROM " + t));
        sql("DROP INDEX CMP_IX");
    }

    @Test
    void asynchronousCreationReportsProgressAndRebuildCatchesUp() throws Exception {
        sql("CREATE TABLE ASY (id NUMBER PRIMARY KEY, mol VARCHAR2(4000))");
        for (int i = 1; i <= 5; i++) {
            sql("INSERT INTO ASY VALUES (" + i + ", '" + "C".repeat(i) + "O')");
        }
        CartridgeFixture.connection().commit();
        JFunctions.setMasterProperty(null, "beldetia.jchem.cartridge.indexingIsAsynch", "true");
        try {
            sql("CREATE INDEX ASY_IX ON ASY(mol) INDEXTYPE IS jc_idxtype PARAMETERS('refreshPeriod=10')");
        } finally {
            JFunctions.setMasterProperty(null, "beldetia.jchem.cartridge.indexingIsAsynch", "false");
        }
        assertEquals("5", query("SELECT count(*) FROM JCC.ASY_IX_JCX"));
        sql("INSERT INTO ASY VALUES (6, 'CCN')"); // not through the index: the rebuild adds it
        CartridgeFixture.connection().commit();
        sql("ALTER INDEX ASY_IX REBUILD PARAMETERS('usrOpId=r1')");
        assertEquals("6", query("SELECT count(*) FROM JCC.ASY_IX_JCX"));
        String stats = Indexing.getIndexStatistics(S, "ASY_IX", null, "r1");
        assertTrue(stats.contains("Operation r1: REBUILD INDEX JCC.ASY_IX, 6 of 6 rows, 0 errors, ended"), stats);
        sql("DROP INDEX ASY_IX");
    }

    @Test
    void badStructureHaltsCreationByDefault() throws Exception {
        sql("CREATE TABLE BAD (id NUMBER PRIMARY KEY, mol VARCHAR2(4000))");
        sql("INSERT INTO BAD VALUES (1, 'C1CC(')");
        CartridgeFixture.connection().commit();
        java.sql.SQLException e = assertThrows(java.sql.SQLException.class,
                () -> sql("CREATE INDEX BAD_IX ON BAD(mol) INDEXTYPE IS jc_idxtype"));
        assertTrue(e.getMessage().contains("Row " + rid("BAD", 1)), e.getMessage());
        assertNull(Indexing.getErrorTableName(S, "BAD_IX", null));
    }

    @Test
    void nfpModeIndexesBadStructuresAndLogsThem() throws Exception {
        sql("CREATE TABLE NFP (id NUMBER PRIMARY KEY, mol VARCHAR2(4000))");
        CartridgeFixture.connection().commit();
        sql("CREATE INDEX NFP_IX ON NFP(mol) INDEXTYPE IS jc_idxtype PARAMETERS('haltOnError=nfp')");
        sql("INSERT INTO NFP VALUES (1, 'C1CC(')");
        assertNull(JCartDml.insertMolIntoIndexTable("C1CC(", S, "NFP_IX", null, S, "NFP", "MOL", "VARCHAR2", rid("NFP", 1)));
        String t = "JCC.NFP_IX_JCX WHERE rid = '" + rid("NFP", 1) + "'";
        assertEquals("0", query("SELECT cd_invalid + cd_fp1 + cd_fp16 FROM " + t));
        assertNull(query("SELECT cd_smiles FROM " + t));
        assertTrue(query("SELECT error_message FROM JCC.NFP_IX_ERR").startsWith("Cannot read structure"));
        sql("DROP INDEX NFP_IX");
    }

    @Test
    void job22IndexMaintenanceOnDml() throws Exception {
        sql("CREATE TABLE DMLT (id NUMBER PRIMARY KEY, mol VARCHAR2(4000))");
        sql("INSERT INTO DMLT VALUES (1, 'CCN')");
        CartridgeFixture.connection().commit();
        sql("CREATE INDEX DMLT_IX ON DMLT(mol) INDEXTYPE IS jc_idxtype");
        String t = "JCC.DMLT_IX_JCX";
        sql("INSERT INTO DMLT VALUES (2, 'c1ccncc1')");
        assertNull(JCartDml.insertMolIntoIndexTable("c1ccncc1", S, "DMLT_IX", null, S, "DMLT", "MOL", "VARCHAR2", rid("DMLT", 2)));
        assertEquals("C5H5N", query("SELECT cd_formula FROM " + t + " WHERE rid = '" + rid("DMLT", 2) + "'"));
        assertNull(JCartDml.updateMolIndexTable("c1ccncc1", "CCCl", S, "DMLT_IX", null, S, "DMLT", "MOL", "VARCHAR2",
                rid("DMLT", 2)));
        assertEquals("ClCC", query("SELECT cd_smiles FROM " + t + " WHERE rid = '" + rid("DMLT", 2) + "'"));
        String cdId = query("SELECT cd_id FROM " + t + " WHERE rid = '" + rid("DMLT", 2) + "'");
        JCartDml.deleteMolFromIndexTable(S, "DMLT_IX", null, S, "DMLT", rid("DMLT", 2));
        assertEquals("1", query("SELECT count(*) FROM " + t));
        assertEquals("4;" + cdId + ";1", query("SELECT update_info FROM " + t + "_UL WHERE update_id = (SELECT min(update_id) FROM " + t + "_UL)"));
        assertEquals("2;" + cdId + ";1", query("SELECT update_info FROM " + t + "_UL WHERE update_id = (SELECT max(update_id) FROM " + t + "_UL)"));

        // a cache coming on line gets each earlier update once, however many caches were on line when it was made
        String newCache = "INSERT INTO JCC.JCHEMPROPERTIES (prop_name, prop_value) VALUES ('cache.registration.%s', '0')";
        String renewed = "UPDATE JCC.JCHEMPROPERTIES SET prop_value = prop_value || '%s' WHERE prop_name = 'cache.validity_timestamp'";
        try {
            sql(String.format(newCache, "T2"));
            sql(String.format(renewed, "T2"));
            sql("INSERT INTO DMLT VALUES (3, 'CCS')");
            assertNull(JCartDml.insertMolIntoIndexTable("CCS", S, "DMLT_IX", null, S, "DMLT", "MOL", "VARCHAR2", rid("DMLT", 3)));
            sql(String.format(newCache, "T3"));
            sql(String.format(renewed, "T3"));
            JCartDml.deleteMolFromIndexTable(S, "DMLT_IX", null, S, "DMLT", rid("DMLT", 3));
            String buffered = "SELECT count(*) FROM " + t + "_UL WHERE update_info LIKE '%;0' AND cache_id = ";
            assertEquals(Integer.parseInt(query(buffered + "'T2'")) + 1, Integer.parseInt(query(buffered + "'T3'")));
        } finally {
            sql("DELETE FROM JCC.JCHEMPROPERTIES WHERE prop_name IN ('cache.registration.T2', 'cache.registration.T3')");
        }

        AdminSp.loadCache(S, "DMLT_IX", null, null);
        AdminSp.changeCache(t, 1, "CCN", 0);
        AdminSp.unLoadCache(S, "DMLT_IX", null);
        assertTrue(JCartDml.isInsertable("CCO", S, "DMLT", "MOL") == 1);
        sql("DROP INDEX DMLT_IX");
    }

    @Test
    void job23JChemTables() throws Exception {
        JcTableFunctions.createJChemTable("JCC.MOLS", "JCC.JCHEMPROPERTIES", 16, 2, 6, "name VARCHAR2(100)", null, 0, null);
        assertTrue(java.util.Arrays.asList((Object[]) JcTableFunctions.listJChemTablesArr("JCC.JCHEMPROPERTIES").getArray())
                .contains("JCC.MOLS"));
        Array ids = JCartDml.insertMol("CCO", "JCC.MOLS", "JCC.JCHEMPROPERTIES", "FALSE", "FALSE", null);
        Object[] cdIds = (Object[]) ids.getArray();
        assertEquals(1, cdIds.length);
        int id = ((BigDecimal) cdIds[0]).intValue();
        assertEquals("C2H6O", query("SELECT cd_formula FROM JCC.MOLS WHERE cd_id = " + id));
        assertEquals(2, ((Object[]) JCartDml.insertMol("CCCl\nCCBr", "JCC.MOLS", "JCC.JCHEMPROPERTIES", "FALSE", "FALSE", null)
                .getArray()).length);
        assertEquals("CCBr", query("SELECT cd_structure FROM JCC.MOLS WHERE cd_formula = 'C2H5Br'").trim());
        assertEquals(0, JCartDml.updateMol("CCN", "JCC.MOLS", id, "JCC.JCHEMPROPERTIES", null));
        assertEquals("C2H7N", query("SELECT cd_formula FROM JCC.MOLS WHERE cd_id = " + id));
        sql("CREATE INDEX MOLS_IX ON MOLS(cd_structure) INDEXTYPE IS jc_idxtype PARAMETERS('JCHEMPROPERTIESTABLE=JCHEMPROPERTIES')");
        assertEquals("true", JFunctions.isJChemTable(S, "MOLS_IX", null, S, "MOLS"));
        assertEquals("JCC.MOLS", JFunctions.getIdxTableQName(S, "MOLS_IX", null, 1));
        String rowid = query("SELECT rowid FROM JCC.MOLS WHERE cd_id = " + id);
        assertEquals("C2H7N", JFunctions.calcMolPropFromRowid(rowid, "molformula", S, "MOLS_IX", null, S, "MOLS"));
        assertEquals("CCN", JFunctions.molconvertFromRowid(rowid, "smiles", S, "MOLS_IX", null, S, "MOLS"));
        assertEquals(1, JCartDml.isInsertable("CCC", S, "MOLS", "CD_STRUCTURE"));
        assertEquals(0, JCartDml.isInsertable("C1CC(", S, "MOLS", "CD_STRUCTURE"));
        sql("DROP INDEX MOLS_IX");
        assertEquals(0, JCartDml.deleteMol("JCC.MOLS", "WHERE cd_id >= " + id, "JCC.JCHEMPROPERTIES"));
        assertEquals("0", query("SELECT count(*) FROM JCC.MOLS"));
        CartridgeFixture.connection().commit();
        JcTableFunctions.dropJChemTable("JCC.MOLS", "JCC.JCHEMPROPERTIES");
        assertEquals("0", query("SELECT count(*) FROM all_tables WHERE owner = 'JCC' AND table_name = 'MOLS'"));

        JcTableFunctions.createJChemTable("JCC.JT9", "JCC.MYPROPS", 2, 2, 5, null, null, 0, null); // a new JChemProperties table
        assertArrayEquals(new Object[] {"JCC.JT9"}, (Object[]) JcTableFunctions.listJChemTablesArr("JCC.MYPROPS").getArray());

        JcTableFunctions.createJChemTable("JCC.RX", "JCC.JCHEMPROPERTIES", 2, 2, 5, null, null, 0, "tableType:reactions");
        assertEquals(1, ((Object[]) JCartDml.insertMol("CC=O>>CCO", "JCC.RX", "JCC.JCHEMPROPERTIES", "FALSE", "FALSE", null)
                .getArray()).length);
        assertEquals("O=CC>>OCC", query("SELECT cd_smiles FROM JCC.RX"));
        CartridgeFixture.connection().commit();
        sql("CREATE INDEX RX_IX ON RX(cd_structure) INDEXTYPE IS jc_idxtype PARAMETERS('JCHEMPROPERTIESTABLE=JCHEMPROPERTIES')");
        assertEquals(1, JCartDml.isInsertable("CC=O>>CCO", S, "RX", "CD_STRUCTURE"));
        sql("DROP INDEX RX_IX");
    }
}
