// Stands in for the chemistry of the JChem server (structure import/export, search, fingerprints,
// formula, reactor, standardizer, Chemical Terms), done with CDK 2.12. Chemical Terms is a plain
// stand-in beyond what CDK computes: only the functions in ChemTerms.call are known, any other is an error.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.io.MDLV3000Writer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.Transform;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.smirks.Smirks;
import org.openscience.cdk.smirks.SmirksOption;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

public final class Chemistry {

    public static final IChemObjectBuilder BLD = SilentChemObjectBuilder.getInstance();
    /** Container property holding the format a structure was read from. */
    public static final String FORMAT = "jcserver.format";
    /** Container property holding the canonical SMILES of the reaction whose molecules the container holds. */
    public static final String REACTION = "jcserver.reaction";
    private static final Aromaticity AROM =
            new Aromaticity(Aromaticity.Model.Daylight, Cycles.or(Cycles.all(), Cycles.all(6)));
    private static final java.util.regex.Pattern FORMULA =
            java.util.regex.Pattern.compile("([A-Z][a-z]?)(\\d*)");

    /** A text that is no readable structure. */
    public static class FormatException extends IllegalArgumentException {
        FormatException(String msg, Throwable cause) { super(msg, cause); }
    }

    private Chemistry() { }

    // ---------------------------------------------------------------- reading

    /**
     * The first structure of the text; format null means auto-detect (SMILES, SMARTS, molfile, SD file).
     * A reaction SMILES gives one structure holding the reaction's molecules.
     */
    public static IAtomContainer read(String text, String format) {
        return readAll(text, format).get(0);
    }

    public static List<IAtomContainer> readAll(String text, String format) {
        if (text == null || text.trim().isEmpty()) {
            throw new FormatException("Empty structure", null);
        }
        String f = formatName(format);
        boolean ctab = f.startsWith("mol") || f.startsWith("sd") || f.equals("mdl") || f.isEmpty()
                && (text.contains("M  END") || text.contains("V2000") || text.contains("V3000"));
        if (!ctab && !f.isEmpty() && !f.equals("smarts") && !f.startsWith("smi") && !f.equals("cxsmiles")) {
            throw new IllegalArgumentException("Unsupported input format: " + format);
        }
        List<IAtomContainer> mols = new ArrayList<>();
        try {
            if (ctab) {
                for (String rec : text.split("(?m)^\\$\\$\\$\\$\\r?\\n?")) {
                    if (rec.trim().isEmpty()) {
                        continue;
                    }
                    IAtomContainer m = rec.contains("V3000")
                            ? new MDLV3000Reader(new StringReader(rec)).read(BLD.newAtomContainer())
                            : new MDLV2000Reader(new StringReader(rec)).read(BLD.newAtomContainer());
                    m.setProperty(FORMAT, text.contains("$$$$") ? "sdf" : "mol");
                    mols.add(m);
                }
            } else if (f.equals("smarts")) {
                mols.add(smarts(text.trim()));
            } else {
                SmilesParser sp = new SmilesParser(BLD);
                sp.setStrict(f.isEmpty()); // auto-detect: what is not strict SMILES is read as SMARTS
                for (String line : text.split("\\r?\\n")) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    IAtomContainer m;
                    try {
                        m = line.contains(">") ? reaction(sp.parseReactionSmiles(line.trim())) : sp.parseSmiles(line.trim());
                        m.setProperty(FORMAT, "smiles");
                    } catch (CDKException e) {
                        if (!f.isEmpty()) {
                            throw e;
                        }
                        m = smarts(line.trim());
                    }
                    mols.add(m);
                }
            }
        } catch (FormatException e) {
            throw e;
        } catch (CDKException | RuntimeException e) {
            throw new FormatException("Cannot read structure: " + e.getMessage(), e);
        }
        if (mols.isEmpty() || mols.get(0).getAtomCount() == 0 && !text.contains("M  END")) {
            throw new FormatException("No structure in input", null);
        }
        return mols;
    }

    private static IAtomContainer reaction(IReaction r) throws CDKException {
        IAtomContainer m = ReactionManipulator.toMolecule(r);
        m.setProperty(REACTION, new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols).create(r));
        return m;
    }

    private static IAtomContainer smarts(String s) {
        QueryAtomContainer q = new QueryAtomContainer(BLD);
        if (!Smarts.parse(q, s)) {
            throw new FormatException("Cannot read structure: " + Smarts.getLastErrorMesg() + " in '" + s + "'", null);
        }
        q.setProperty(FORMAT, "smarts");
        return q;
    }

    private static String formatName(String format) {
        if (format == null) {
            return "";
        }
        int c = format.indexOf(':');
        return (c < 0 ? format : format.substring(0, c)).trim().toLowerCase();
    }

    // ---------------------------------------------------------------- writing

    /**
     * Writes the structures in the format "name[:options]": smiles/smi/cxsmiles, smarts, mol/molfile
     * (option V3 for V3000), sdf. Options: a aromatize, -a dearomatize, u unique (canonical) SMILES,
     * H add explicit hydrogens, -H remove them. Format null means the format the first one was read from.
     */
    public static String write(List<IAtomContainer> mols, String format) throws CDKException, IOException {
        if (format == null || format.trim().isEmpty()) {
            format = mols.get(0).getProperty(FORMAT) == null ? "smiles" : mols.get(0).getProperty(FORMAT);
        }
        String f = formatName(format);
        String o = format.indexOf(':') < 0 ? "" : format.substring(format.indexOf(':') + 1);
        List<IAtomContainer> out = new ArrayList<>();
        for (IAtomContainer m : mols) {
            if (!(m instanceof IQueryAtomContainer)) {
                m = clone(m);
                m.removeProperty(FORMAT);
            }
            if (o.matches(".*(^|[^-])a.*")) {
                aromatize(m);
            } else if (o.contains("-a")) {
                dearomatize(m);
            }
            if (o.matches(".*(^|[^-])H.*")) {
                AtomContainerManipulator.convertImplicitToExplicitHydrogens(m);
            } else if (o.contains("-H")) {
                m = AtomContainerManipulator.suppressHydrogens(m);
            }
            out.add(m);
        }
        StringWriter sw = new StringWriter();
        if (f.equals("smarts") || f.startsWith("smi") || f.equals("cxsmiles")) {
            for (IAtomContainer m : out) {
                sw.append(sw.getBuffer().length() == 0 ? "" : "\n");
                if (m instanceof IQueryAtomContainer) {
                    sw.append(Smarts.generate(m));
                } else if (m.getProperty(REACTION) != null) {
                    sw.append(m.<String>getProperty(REACTION));
                } else { // a molecule's SMILES serves as its SMARTS
                    // canonical SMILES with stereo or isotopes would need cdk-inchi, so u leaves them out
                    int flavor = (o.contains("u") ? SmiFlavor.Canonical : SmiFlavor.Stereo | SmiFlavor.AtomicMass)
                            | (isAromatic(m) ? SmiFlavor.UseAromaticSymbols : 0)
                            | (f.equals("cxsmiles") ? SmiFlavor.CxSmiles : 0);
                    sw.append(new SmilesGenerator(flavor).create(m));
                }
            }
        } else if (f.startsWith("mol") || f.equals("mdl") || f.startsWith("sd")) {
            boolean sdf = f.startsWith("sd") || out.size() > 1;
            for (IAtomContainer m : out) {
                if (m instanceof IQueryAtomContainer) {
                    throw new IllegalArgumentException("A query structure cannot be written as " + f);
                }
                layout(m);
                if (sdf) {
                    SDFWriter w = new SDFWriter(sw);
                    w.setAlwaysV3000(o.contains("V3"));
                    w.write(m);
                    w.close();
                } else if (o.contains("V3")) {
                    try (MDLV3000Writer w = new MDLV3000Writer(sw)) {
                        w.write(m);
                    }
                } else {
                    try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
                        w.write(m);
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("Unsupported output format: " + format);
        }
        return sw.toString();
    }

    public static String write(IAtomContainer mol, String format) throws CDKException, IOException {
        return write(List.of(mol), format);
    }

    private static void layout(IAtomContainer m) throws CDKException {
        if (m.getAtomCount() > 0 && !GeometryUtil.has2DCoordinates(m)) {
            new StructureDiagramGenerator().generateCoordinates(m);
        }
    }

    static IAtomContainer clone(IAtomContainer m) {
        try {
            return m.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isAromatic(IAtomContainer m) {
        for (IAtom a : m.atoms()) {
            if (a.isAromatic()) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- properties

    /** Hill formula. */
    public static String formula(IAtomContainer m) {
        return MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(m));
    }

    /** Average molecular weight (implicit hydrogens included). */
    public static double mass(IAtomContainer m) {
        return AtomContainerManipulator.getMass(m, AtomContainerManipulator.MolWeight);
    }

    // ---------------------------------------------------------------- standardizer

    public static void aromatize(IAtomContainer m) throws CDKException {
        if (!(m instanceof IQueryAtomContainer)) {
            AROM.apply(m);
        }
    }

    public static void dearomatize(IAtomContainer m) throws CDKException {
        if (!(m instanceof IQueryAtomContainer)) {
            Kekulization.kekulize(m);
            for (IAtom a : m.atoms()) {
                a.setIsAromatic(false);
            }
            for (IBond b : m.bonds()) {
                b.setIsAromatic(false);
            }
        }
    }

    /**
     * Applies the actions of a standardizer configuration "action1..action2", e.g.
     * "aromatize..removeexplicitH". Known actions: aromatize, dearomatize, removeexplicitH,
     * addexplicitH, stripsalts (keep the largest fragment), clean (new 2D coordinates).
     */
    public static IAtomContainer standardize(IAtomContainer m, String config) throws CDKException {
        if (config == null || config.trim().isEmpty() || m instanceof IQueryAtomContainer) {
            return m;
        }
        Object format = m.getProperty(FORMAT);
        for (String action : config.trim().split("\\.\\.")) {
            String a = formatName(action);
            if (a.equals("aromatize")) {
                aromatize(m);
            } else if (a.equals("dearomatize")) {
                dearomatize(m);
            } else if (a.equals("removeexplicith")) {
                m = AtomContainerManipulator.suppressHydrogens(m);
            } else if (a.equals("addexplicith")) {
                AtomContainerManipulator.convertImplicitToExplicitHydrogens(m);
            } else if (a.equals("stripsalts")) {
                m = largestFragment(m);
            } else if (a.equals("clean")) {
                for (IAtom at : m.atoms()) {
                    at.setPoint2d(null);
                }
                layout(m);
            } else {
                throw new IllegalArgumentException("Unknown standardizer action: " + action);
            }
        }
        m.setProperty(FORMAT, format);
        return m;
    }

    /** The two structures as one (not bonded to each other). */
    public static IAtomContainer fuse(IAtomContainer a, IAtomContainer b) {
        IAtomContainer f = clone(a);
        f.add(clone(b));
        for (IAtom at : f.atoms()) {
            at.setPoint2d(null); // new layout, so the parts do not overlap
        }
        return f;
    }

    /** The fragment with the most heavy atoms (the first of equals). */
    static IAtomContainer largestFragment(IAtomContainer m) {
        IAtomContainer largest = null;
        for (IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(m).atomContainers()) {
            if (largest == null || heavyAtomCount(frag) > heavyAtomCount(largest)) {
                largest = frag;
            }
        }
        return largest;
    }

    static int heavyAtomCount(IAtomContainer m) {
        int n = 0;
        for (IAtom a : m.atoms()) {
            n += a.getAtomicNumber() != null && a.getAtomicNumber() == 1 ? 0 : 1;
        }
        return n;
    }

    // ---------------------------------------------------------------- search

    /** Query atoms match element and aromaticity, and the charge where the query atom has one. */
    static Pattern pattern(IAtomContainer q) {
        if (q instanceof IQueryAtomContainer) {
            return Pattern.findSubstructure(q);
        }
        QueryAtomContainer qc = QueryAtomContainer.create(q,
                Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT, Expr.Type.ALIPHATIC_ORDER);
        for (int i = 0; i < q.getAtomCount(); i++) {
            Integer c = q.getAtom(i).getFormalCharge();
            if (c != null && c != 0) {
                ((QueryAtom) qc.getAtom(i)).getExpression().and(new Expr(Expr.Type.FORMAL_CHARGE, c));
            }
        }
        return Pattern.findSubstructure(qc);
    }

    /** Number of distinct (by atom set) occurrences of the query in the target. */
    public static int matchCount(IAtomContainer query, IAtomContainer target) {
        SmartsPattern.prepare(target);
        return pattern(query).matchAll(target).countUnique();
    }

    /**
     * Structure search of the given type (the values of option t and the long names):
     * s/substructure, f/full, ff/fullfragment, d/duplicate, p/perfect, e/exact, r/superstructure.
     */
    public static boolean matches(IAtomContainer query, IAtomContainer target, String type) throws CDKException {
        String t = type == null ? "s" : type.trim().toLowerCase();
        SmartsPattern.prepare(target);
        switch (t) {
            case "s": case "sub": case "substructure":
                return pattern(query).matches(target);
            case "r": case "superstructure":
                if (target instanceof IQueryAtomContainer) {
                    throw new IllegalArgumentException("Superstructure search needs a target molecule, not a query");
                }
                return matches(target, query, "s");
            case "f": case "full":
                return heavyAtomCount(query) == heavyAtomCount(target) && pattern(query).matches(target);
            case "ff": case "fullfragment":
                for (IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(target).atomContainers()) {
                    if (matches(query, frag, "f")) {
                        return true;
                    }
                }
                return false;
            case "d": case "duplicate": case "p": case "perfect": case "e": case "exact":
                if (query instanceof IQueryAtomContainer) {
                    return matches(query, target, "f");
                }
                IAtomContainer q = AtomContainerManipulator.suppressHydrogens(clone(query));
                IAtomContainer tg = AtomContainerManipulator.suppressHydrogens(clone(target));
                aromatize(q);
                aromatize(tg);
                return q.getAtomCount() == tg.getAtomCount() && q.getBondCount() == tg.getBondCount()
                        && Pattern.findSubstructure(QueryAtomContainer.create(q, Expr.Type.ALIPHATIC_ELEMENT,
                        Expr.Type.AROMATIC_ELEMENT, Expr.Type.FORMAL_CHARGE, Expr.Type.ISOTOPE, Expr.Type.TOTAL_H_COUNT,
                        Expr.Type.ALIPHATIC_ORDER, Expr.Type.STEREOCHEMISTRY)).matches(tg);
            default:
                throw new IllegalArgumentException("Unknown search type: " + type);
        }
    }

    /**
     * Canonical SMILES (stereo and isotopes left out) of the aromatized, hydrogen-suppressed structure;
     * of a reaction, its canonical reaction SMILES.
     */
    public static String canonical(IAtomContainer m) throws CDKException {
        if (m.getProperty(REACTION) != null) {
            return m.getProperty(REACTION);
        }
        IAtomContainer c = AtomContainerManipulator.suppressHydrogens(clone(m));
        aromatize(c);
        return new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols).create(c);
    }

    // ---------------------------------------------------------------- fingerprints

    /**
     * Path fingerprint with props {length in bits, bits set per pattern, pattern length in bonds}
     * (null or -1 values give 512, 2, 5), as 32-bit words.
     */
    public static int[] fingerprint(IAtomContainer m, int[] props) throws CDKException {
        int bits = props != null && props[0] > 0 ? props[0] : 512;
        int ones = props != null && props[1] > 0 ? props[1] : 2;
        int depth = props != null && props[2] > 0 ? props[2] : 5;
        if (m instanceof IQueryAtomContainer) {
            throw new IllegalArgumentException("No fingerprint for a query structure");
        }
        int[] w = new int[(bits + 31) / 32];
        for (String path : new Fingerprinter(bits, depth).getRawFingerprint(m).keySet()) {
            Random r = new Random(path.hashCode());
            for (int i = 0; i < ones; i++) {
                int b = r.nextInt(bits);
                w[b >> 5] |= 1 << (b & 31);
            }
        }
        return w;
    }

    /** A fingerprint given as a bit string ("0110..."; other characters are skipped), as 32-bit words. */
    public static int[] bits(String s) {
        String b = s.replaceAll("[^01]", "");
        int[] w = new int[(b.length() + 31) / 32];
        for (int i = 0; i < b.length(); i++) {
            if (b.charAt(i) == '1') {
                w[i >> 5] |= 1 << (i & 31);
            }
        }
        return w;
    }

    /**
     * Dissimilarity of two fingerprints by the metric (null: Tanimoto): tanimoto, tversky[;alpha;beta]
     * (default 0.5;0.5, alpha weighs the bits only in a), dice, cosine (each 1 - similarity),
     * euclidean, normalized_euclidean.
     */
    public static double dissimilarity(int[] a, int[] b, String metric) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("Fingerprint lengths differ: " + a.length * 32 + ", " + b.length * 32);
        }
        double c = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            c += Integer.bitCount(a[i] & b[i]);
            na += Integer.bitCount(a[i]);
            nb += Integer.bitCount(b[i]);
        }
        String[] p = (metric == null || metric.trim().isEmpty() ? "tanimoto" : metric.trim().toLowerCase())
                .split("[;,:()\\s]+");
        double sim;
        switch (p[0]) {
            case "tanimoto":
                sim = na + nb - c == 0 ? 1 : c / (na + nb - c);
                break;
            case "tversky":
                double al = p.length > 1 ? Double.parseDouble(p[1]) : 0.5, be = p.length > 2 ? Double.parseDouble(p[2]) : 0.5;
                double d = c + al * (na - c) + be * (nb - c);
                sim = d == 0 ? 1 : c / d;
                break;
            case "dice":
                sim = na + nb == 0 ? 1 : 2 * c / (na + nb);
                break;
            case "cosine":
                sim = na * nb == 0 ? (na + nb == 0 ? 1 : 0) : c / Math.sqrt(na * nb);
                break;
            case "euclidean":
                return Math.sqrt(na + nb - 2 * c);
            case "normalized_euclidean": case "normalizedeuclidean":
                return Math.sqrt((na + nb - 2 * c) / (a.length * 32.0));
            default:
                throw new IllegalArgumentException("Unknown dissimilarity metric: " + metric);
        }
        return 1 - sim;
    }

    /** Dissimilarity of two structures by their path-count descriptors (1 - Tanimoto on counts). */
    public static double countDissimilarity(IAtomContainer a, IAtomContainer b) throws CDKException {
        Map<String, Integer> ca = new Fingerprinter().getRawFingerprint(a), cb = new Fingerprinter().getRawFingerprint(b);
        double min = 0, max = 0;
        for (Map.Entry<String, Integer> e : ca.entrySet()) {
            int v = cb.getOrDefault(e.getKey(), 0);
            min += Math.min(e.getValue(), v);
            max += Math.max(e.getValue(), v);
        }
        for (Map.Entry<String, Integer> e : cb.entrySet()) {
            max += ca.containsKey(e.getKey()) ? 0 : e.getValue();
        }
        return max == 0 ? 0 : 1 - min / max;
    }

    // ---------------------------------------------------------------- formula search

    /** Element counts of a Hill formula, e.g. "C2H6O". */
    public static Map<String, Integer> parseFormula(String f) {
        String s = f.trim();
        if (!s.matches("([A-Z][a-z]?\\d*)+")) {
            throw new IllegalArgumentException("Not a formula: " + f);
        }
        Map<String, Integer> map = new LinkedHashMap<>();
        Matcher m = FORMULA.matcher(s);
        while (m.find()) {
            map.merge(m.group(1), m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2)), Integer::sum);
        }
        return map;
    }

    /**
     * Formula search. The target is a structure or a formula, the query a formula. Types: exact (default,
     * also e), subformula (s, sub: the target has at least the query's atoms), exactsubformula (es: the
     * query's elements in exactly its counts, other elements allowed).
     */
    public static boolean formulaMatches(String target, String query, String type) {
        Map<String, Integer> t;
        try {
            t = parseFormula(formula(read(target, null)));
        } catch (FormatException e) {
            t = parseFormula(target);
        }
        Map<String, Integer> q = parseFormula(query);
        String ty = type == null ? "exact" : type.trim().toLowerCase();
        switch (ty) {
            case "exact": case "e":
                return t.equals(q);
            case "subformula": case "sub": case "s": case "exactsubformula": case "es":
                for (Map.Entry<String, Integer> e : q.entrySet()) {
                    int n = t.getOrDefault(e.getKey(), 0);
                    if (ty.startsWith("e") ? n != e.getValue() : n < e.getValue()) {
                        return false;
                    }
                }
                return true;
            default:
                throw new IllegalArgumentException("Unknown formula search type: " + type);
        }
    }

    // ---------------------------------------------------------------- reactions

    /**
     * Applies a SMIRKS reaction to the reactants taken together. Each result is one product set:
     * the molecules of the outcome that are not unchanged reactants. Duplicate sets are dropped.
     */
    public static List<List<IAtomContainer>> react(String smirks, List<IAtomContainer> reactants) throws CDKException {
        if (smirks == null || !smirks.contains(">")) {
            throw new IllegalArgumentException("The reaction must be given as SMIRKS (reaction SMARTS with atom maps)");
        }
        Transform tr = new Transform();
        if (!Smirks.parse(tr, smirks.trim(), SmirksOption.RECOMPUTE_HYDROGENS)) {
            throw new IllegalArgumentException("Cannot read reaction: " + tr.message());
        }
        IAtomContainer all = BLD.newAtomContainer();
        List<String> unchanged = new ArrayList<>();
        for (IAtomContainer r : reactants) {
            IAtomContainer c = clone(r);
            for (IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(c).atomContainers()) {
                unchanged.add(canonical(frag));
            }
            all.add(c);
        }
        List<List<IAtomContainer>> sets = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        SmartsPattern.prepare(all);
        for (IAtomContainer out : tr.apply(all, Transform.Mode.Unique)) {
            List<String> left = new ArrayList<>(unchanged);
            List<IAtomContainer> products = new ArrayList<>();
            StringBuilder key = new StringBuilder();
            for (IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(out).atomContainers()) {
                String can = canonical(frag);
                if (!left.remove(can)) {
                    frag.setProperty(FORMAT, "smiles");
                    products.add(frag);
                    key.append(can).append('.');
                }
            }
            if (!products.isEmpty() && !seen.contains(key.toString())) {
                seen.add(key.toString());
                sets.add(products);
            }
        }
        return sets;
    }

    // ---------------------------------------------------------------- for the remote services

    /** The structure of the input, read and standardized; null for SQL NULL or empty input. */
    public static IAtomContainer mol(InputData in, String format, String stdrConfig) throws CDKException {
        if (in == null || in.isNull() || in.getAsString().trim().isEmpty()) {
            return null;
        }
        return standardize(read(in.getAsString(), format), stdrConfig);
    }

    /**
     * The exception for a remote caller: an unreadable structure becomes a StructureFormatException
     * (as cause of a RemoteException), other runtime exceptions are thrown as they are.
     */
    public static RemoteException remote(Exception e) {
        if (e instanceof FormatException) {
            return new RemoteException(e.getMessage(), new StructureFormatException(e.getMessage()));
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        return e instanceof RemoteException ? (RemoteException) e : new RemoteException(e.getMessage(), e);
    }

    // ---------------------------------------------------------------- Chemical Terms

    /** Evaluates a Chemical Terms expression; the result is a Double, Boolean or String. */
    public static Object evaluate(IAtomContainer m, String expression) throws CDKException {
        return new ChemTerms(m, expression).run();
    }

    /** A number formatted with the decimal separator (integral values without fraction). */
    public static String format(Object v, String decimalSeparator) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        double d = ((Number) v).doubleValue();
        java.text.DecimalFormatSymbols s = java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT);
        s.setDecimalSeparator(decimalSeparator == null || decimalSeparator.isEmpty() ? '.' : decimalSeparator.charAt(0));
        return new java.text.DecimalFormat("0.######", s).format(d);
    }
}
