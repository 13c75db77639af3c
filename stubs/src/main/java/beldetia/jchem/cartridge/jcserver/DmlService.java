// Replaces the JChem server's "DmlServer": computes the index-table / JChem-table row of a structure (canonical
// SMILES, formula, weight, hashes, fingerprint, auto-calculated chemical terms) with CDK (see Chemistry).
// The tautomer hash is a plain stand-in: the heavy-atom skeleton with its formula, not a tautomer search.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedTableTypeConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Dml;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertFpReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class DmlService implements Dml {

    private final DbSession session;

    public DmlService(DbSession session) {
        this.session = session;
    }

    public InsertRespData createInsertData(InsertReqData req) throws RemoteException {
        try {
            // a JChem table keeps no error rows: a bad structure is refused (insertMol skips it if haltOnBadFormat:n)
            return row(req.getStructure(), props(req), req.haltOnError || req.isJChemTable, req.flags);
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    public InsertRespData createInsertData(InsertFpReqData req) throws RemoteException {
        InsertRespData r = new InsertRespData();
        r.fps = Chemistry.bits(req.fpAsBitString);
        return r;
    }

    // one row per record of a multi-record input (SD file or SMILES lines), each keeping its own text
    public InsertRespData[] createMultiInsertData(InsertReqData req) throws RemoteException {
        try {
            String s = req.getStructure() == null ? null : req.getStructure().getAsString();
            String[] recs = s == null ? new String[0] : s.contains("$$$$") ? s.split("(?m)^\\$\\$\\$\\$\\r?\\n?")
                    : s.contains("M  END") ? new String[] {s} : s.split("\\r?\\n");
            Map<String, String> p = props(req);
            List<InsertRespData> rows = new ArrayList<>();
            for (String rec : recs) {
                if (!rec.trim().isEmpty()) {
                    rows.add(row(new InputData(rec), p, req.haltOnError, req.flags));
                }
            }
            if (rows.size() <= 1) {
                return new InsertRespData[] {row(req.getStructure(), p, req.haltOnError, req.flags)};
            }
            return rows.toArray(new InsertRespData[0]);
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    // query tables take any readable structure; others no query features (any-atoms); reactions need '>'
    public boolean isInsertable(InputData structure, int tableType) throws RemoteException {
        IAtomContainer m;
        try {
            m = Chemistry.mol(structure, null, null);
        } catch (Exception e) {
            return false;
        }
        if (m == null || SharedTableTypeConstants.isQuery(tableType)) {
            return true;
        }
        boolean query = m instanceof IQueryAtomContainer;
        for (IAtom a : m.atoms()) {
            query |= a.getAtomicNumber() == null || a.getAtomicNumber() == 0;
        }
        boolean reaction = structure.getAsString().contains(">");
        switch (tableType) {
            case SharedTableTypeConstants.MOLECULES:
                return !query && !reaction;
            case SharedTableTypeConstants.REACTIONS:
                return !query && reaction;
            default:
                return !(m instanceof IQueryAtomContainer);
        }
    }

    private Map<String, String> props(InsertReqData req) throws Exception {
        return IndexService.props(session.getConnection(), req.propTableName,
                (req.isJChemTable ? "table." : "idxtable.") + req.tableName.toUpperCase() + ".");
    }

    /**
     * The row of the structure under the table properties p (JChemProperties names). NULL or empty gives an
     * empty row; an unreadable one throws if haltOnError, else gives an empty row carrying the error.
     */
    static InsertRespData row(InputData in, Map<String, String> p, boolean haltOnError, String flags) throws Exception {
        InsertRespData r = new InsertRespData();
        r.structure = in;
        r.flags = flags;
        try {
            IAtomContainer m = Chemistry.mol(in, null, p.get("standardizerConfig"));
            if (m == null) {
                return r;
            }
            if (SharedTableTypeConstants.isQuery(IndexService.intProp(p, "tableType", 0))) {
                r.smilesOrSmarts = Chemistry.write(m, "smarts");
                r.hashCode = r.smilesOrSmarts.hashCode();
                return r;
            }
            r.smilesOrSmarts = Chemistry.canonical(m);
            r.hashCode = r.smilesOrSmarts.hashCode();
            r.tautomerHashCode = tautomerHash(m);
            r.tautomerFragmentHashCode = tautomerHash(Chemistry.largestFragment(m));
            r.formula = Chemistry.formula(m);
            r.sortableFormula = sortableFormula(r.formula);
            r.mass = Chemistry.mass(m);
            r.fps = Chemistry.fingerprint(m, IndexService.fpProps(p));
            List<String[]> cts = IndexService.chemTerms(p);
            r.ctColNamesAndValues = new String[cts.size()][];
            for (int i = 0; i < cts.size(); i++) {
                r.ctColNamesAndValues[i] = new String[] {cts.get(i)[0], chemTerm(m, cts.get(i)[2])};
            }
        } catch (Exception e) {
            if (haltOnError) {
                throw e;
            }
            r = new InsertRespData();
            r.structure = in;
            r.flags = flags;
            r.errors = new String[] {String.valueOf(e.getMessage())};
        }
        return r;
    }

    /** The value of the expression as stored in a chemical-terms column ('.' decimals), null if it fails. */
    static String chemTerm(IAtomContainer m, String expression) {
        try {
            Object v = Chemistry.evaluate(m, expression);
            return v instanceof String ? (String) v : Chemistry.format(v, ".");
        } catch (Exception e) {
            return null;
        }
    }

    /** Hash of the heavy-atom skeleton (all bonds single, no hydrogens) plus the formula: equal for tautomers. */
    static int tautomerHash(IAtomContainer m) throws CDKException {
        IAtomContainer s = AtomContainerManipulator.copyAndSuppressedHydrogens(m);
        for (IBond b : s.bonds()) {
            b.setOrder(IBond.Order.SINGLE);
            b.setIsAromatic(false);
        }
        for (IAtom a : s.atoms()) {
            a.setIsAromatic(false);
            a.setImplicitHydrogenCount(0);
        }
        return (new SmilesGenerator(SmiFlavor.Canonical).create(s) + "/" + Chemistry.formula(m)).hashCode();
    }

    /** The Hill formula with each count padded to 4 digits (C0002H0006O0001), so that it sorts by counts. */
    static String sortableFormula(String formula) {
        try {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, Integer> e : Chemistry.parseFormula(formula).entrySet()) {
                b.append(e.getKey()).append(String.format("%04d", e.getValue()));
            }
            return b.toString();
        } catch (IllegalArgumentException e) {
            return formula;
        }
    }
}
