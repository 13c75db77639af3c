package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.oraresident.ErrorCacheSp;
import beldetia.jchem.cartridge.oraresident.JCFunctionsBlob;
import beldetia.jchem.cartridge.oraresident.JCFunctionsClob;
import beldetia.jchem.cartridge.oraresident.JFunctions;
import beldetia.jchem.cartridge.oraresident.JccFormulaSearch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.List;

import oracle.sql.BLOB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import static beldetia.jchem.cartridge.CartridgeFixture.records;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 12-17, 19 and 20 of JOBS.md (job 18 is in SessionAdminTest): chemistry on plain column values. */
@ExtendWith(CartridgeFixture.class)
class ChemistryTest {

    private static final String ASPIRIN = "CC(=O)Oc1ccccc1C(=O)O";

    @AfterEach
    void clearErrors() throws Exception {
        ErrorCacheSp.clearCache();
    }

    /** execFunction on a plain value: the error text (null on success); the value goes to r[0]. */
    private static String run(String op, String target, String query, String options, String[] r) throws Exception {
        return JFunctions.execFunction(op, target, query, options, null, null, null, null, null, null, null, null, 0, 0, r);
    }

    private static String exec(String op, String target, String query, String options) throws Exception {
        String[] r = new String[1];
        assertNull(run(op, target, query, options, r));
        return r[0];
    }

    private static String convert(String s, String inFormat, String outFormat, String other) throws Exception {
        return JFunctions.molConvertVV(s, inFormat, outFormat, other, null, null, null, null, null, null);
    }

    @Test
    void job12FormatConversion(@TempDir Path dir) throws Exception {
        String mol = convert("CCO", null, "mol", null);
        assertTrue(mol.contains("V2000") && mol.contains("M  END"), mol);
        assertEquals("CCO", convert(mol, null, "smiles", null));

        BLOB blob = JCFunctionsBlob.molConvertBV("CCO", "smiles", "mol", null, null, null, null, null, null, null, null);
        assertEquals("CCO", JFunctions.molConvertVB(blob, null, "smiles", null, null, null, null, null, null, null));

        String file = dir.resolve("ethanol.mol").toString();
        JFunctions.writeMol(file, "CCO", null, "mol", null);
        assertTrue(Files.readString(Path.of(file)).contains("M  END"));
        assertEquals("CCO", JFunctions.readMol(file, null, "smiles", null));
    }

    @Test
    void job13FormulaAndWeight() throws Exception {
        assertEquals("C9H8O4", JFunctions.calcMolProp(ASPIRIN, "molformula", null, null, null, null, null, null));
        assertEquals(180.16, JFunctions.calcMolPropNum(ASPIRIN, "molweight", null, null, null, null, null, null), 0.01);
    }

    @Test
    void job14ChemicalTerms() throws Exception {
        assertEquals("3", exec("EVALUATE", "CCO", null, "heavyAtomCount()"));
        assertEquals("C2H6O", exec("EVALUATE_X", "CCO", null, "chemTerms:formula()"));
        Object[] values = (Object[]) JFunctions.evaluateArr(ASPIRIN, "chemTerms:formula()", null, null, null, null, null, null)
                .getArray();
        assertArrayEquals(new Object[] {"C9H8O4"}, values);
    }

    @Test
    void job15React() throws Exception {
        String amide = "[C:1](=[O:2])[OH].[N;H2:3]>>[C:1](=[O:2])[N:3]";
        assertEquals("CC(=O)NC", JFunctions.react(amide, "CC(=O)O", "CN", null, null, null, null));
        List<Object[]> products = records(JFunctions.reactArr(amide, "CC(=O)O", "CN", null, null, null, null));
        assertEquals(1, products.size());
        assertEquals("CC(=O)NC", products.get(0)[0]);
    }

    @Test
    void job16Standardize() throws Exception {
        assertEquals("c1ccccc1", JFunctions.standardize("C1=CC=CC=C1", "config:aromatize"));
    }

    @Test
    void job17Fuse() throws Exception {
        assertEquals("CCO.c1ccccc1", JFunctions.fuse("CCO", "c1ccccc1", null));
    }

    @Test
    void job19FormulaMatch() throws Exception {
        String[] r = new String[1];
        assertNull(JccFormulaSearch.isMatching("CCO", "C2H6O", null, r));
        assertEquals("1", r[0]);
        assertNull(JccFormulaSearch.isMatching("CCO", "C2H6", null, r));
        assertEquals("0", r[0]);
    }

    @Test
    void job20StructureSearchOperators() throws Exception {
        assertEquals("1", exec("CONTAINS", "Cc1ccccc1", "c1ccccc1", null));
        assertEquals("0", exec("CONTAINS", "C1CCCCC1", "c1ccccc1", null));
        assertEquals("2", exec("MATCHCOUNT", "c1ccc(cc1)-c1ccccc1", "c1ccccc1", null));
        assertEquals("0", exec("CONTAINS", "CCO", "[#7]", null)); // not strict SMILES: read as SMARTS
        assertEquals("3", exec("MATCHCOUNT", "OCC(O)CO", "[OX2H]", null));
        assertEquals("1", exec("EQUALS", "OCC", "CCO", null));
        assertEquals("1", exec("COMPARE", "Cc1ccccc1", "c1ccccc1", "t:s"));
        assertEquals("1", exec("COMPARE", "C1=CC=CC=C1", "c1ccccc1", "t:d"));
        assertEquals("0", exec("COMPARE", "Cc1ccccc1", "c1ccccc1", "t:p"));
        assertEquals("1", exec("COMPARE", ASPIRIN, ASPIRIN, "t:t simThreshold:1"));
    }

    @Test
    void job20SimilarityOperators() throws Exception {
        assertEquals("1", exec("SIMILARITY", ASPIRIN, ASPIRIN, null));
        double tanimoto = Double.parseDouble(exec("TANIMOTO", "Cc1ccccc1", "c1ccccc1", null));
        assertTrue(tanimoto > 0 && tanimoto < 1, "" + tanimoto);
        assertEquals(tanimoto, 1 - Double.parseDouble(exec("DISSIMILARITY", "Cc1ccccc1", "c1ccccc1", null)), 1e-6);
        // a query contained in the target: Tversky(1, 0) counts only the query's bits
        assertEquals("1", exec("TVERSKY", "Cc1ccccc1", "c1ccccc1", "dissimilarityMetric:tversky;1;0"));
    }

    @Test
    void job5BadStructureUnderHaltOnErrorNIsRecorded() throws Exception {
        String[] r = {"x"};
        assertNull(run("CONTAINS", "C1CC(", "c1ccccc1", "haltOnError:n", r));
        assertNull(r[0]);
        assertNull(convert("C1CC(", null, "smiles", "haltOnError:n"));
        List<Object[]> errors = records(ErrorCacheSp.getErrors(null, 10));
        assertEquals(2, errors.size());
        for (Object[] error : errors) {
            assertTrue(error[2].toString().contains("Cannot read structure: "), error[2].toString());
        }
    }

    // Rules and error paths the jobs rest on

    @Test
    void unreadableStructureWithoutHaltOnErrorIsRethrown() throws Exception {
        // the server's StructureFormatException is no handled exception: the call fails (ORA-29532 in Oracle)
        Exception e = assertThrows(RemoteException.class, () -> run("CONTAINS", "C1CC(", "c1ccccc1", null, new String[1]));
        assertTrue(e.getMessage().contains("Cannot read structure: "), e.getMessage());
        assertEquals(0, records(ErrorCacheSp.getErrors(null, 10)).size());
    }

    @Test
    void illegalSearchOptionGivesHandledCode() throws Exception {
        String err = run("CONTAINS", "CCO", "C", "CTFILTER:y", new String[1]);
        assertEquals("104~To use chemical terms filter in non-scan access mode, use jc_evaluate", err);
    }

    @Test
    void missingStructureOrProductGivesNoValue() throws Exception {
        assertEquals("0", exec("CONTAINS", null, "c1ccccc1", null));
        assertNull(convert(null, null, "smiles", null));
        assertNull(JFunctions.react("[C:1][OH]>>[C:1]N", "CC", null, null, null, null, null));
        assertEquals("CCO", JFunctions.fuse("CCO", null, null));
    }

    @Test
    void unknownFunctionsFormatsAndActionsAreErrors() throws Exception {
        Exception e = assertThrows(Exception.class, () -> run("EVALUATE", "CCO", null, "noSuchFunction()", new String[1]));
        assertTrue(e.getMessage().contains("Unknown Chemical Terms function: noSuchFunction"), e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> JFunctions.standardize("CCO", "config:frobnicate"));
        assertTrue(e.getMessage().contains("Unknown standardizer action: frobnicate"), e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> convert("CCO", null, "png", null));
        assertEquals("Unsupported output format: png", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> convert("CCO", null, "smiles", "noSuchOption:y"));
        assertTrue(e.getMessage().contains("noSuchOption"), e.getMessage());
        e = assertThrows(Exception.class, () -> JccFormulaSearch.isMatching("CCO", "C2H6O", "t:nearly", new String[1]));
        assertTrue(e.getMessage().contains("Unknown formula search type"), e.getMessage());
        e = assertThrows(Exception.class, () -> run("COMPARE", "CCO", "CO", "t:r", new String[1]));
        assertTrue(e.getMessage().contains("can be used only for search in indexed tables"), e.getMessage());
    }

    @Test
    void standardizeOnErrorAndConfigSources() throws Exception {
        assertNull(JFunctions.standardize("C1CC(", "config:aromatize onError:null"));
        assertEquals("C1CC(", JFunctions.standardize("C1CC(", "config:aromatize onError:inputStructure"));
        assertEquals(2, records(ErrorCacheSp.getErrors(null, 10)).size());
        assertThrows(IllegalArgumentException.class, () -> JFunctions.standardize("CCO", "config:aromatize onError:skip"));
        assertThrows(IllegalArgumentException.class, () -> JFunctions.standardize("CCO", "outFormat:smiles"));
        assertEquals("c1ccccc1", JFunctions.standardize("C1=CC=CC=C1", "sep=; sql:SELECT 'aromatize' FROM dual"));
        assertTrue(JCFunctionsClob.standardize(JCFunctionsClob.stringToTmpClob("C1=CC=CC=C1", null), "config:aromatize"
                + " outFormat:mol", null).stringValue().contains("M  END"));
    }
}
