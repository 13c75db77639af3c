// Stands in for JChem's Chemical Terms evaluator: a plain stand-in that knows only the functions in
// call() (computed by CDK), numbers, strings, + - * /, comparisons, && || ! (and/or/not); anything else is an error.
package beldetia.jchem.cartridge.jcserver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.IMolecularDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.ALOGPDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondAcceptorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondDonorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.RotatableBondsCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.TPSADescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleArrayResult;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.qsar.result.IntegerResult;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

final class ChemTerms {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?|\"[^\"]*\"|'[^']*'|[A-Za-z_][A-Za-z_0-9]*|&&|\\|\\||[<>!=]=|[-+*/<>!(),])");
    private final IAtomContainer mol;
    private final List<String> tok = new ArrayList<>();
    private int pos;
    private IAtomContainer typed;

    ChemTerms(IAtomContainer mol, String expr) {
        this.mol = mol;
        if (expr == null || expr.trim().isEmpty()) {
            throw new IllegalArgumentException("No Chemical Terms expression");
        }
        Matcher m = TOKEN.matcher(expr);
        int end = 0;
        while (m.lookingAt()) {
            tok.add(m.group(1));
            end = m.end();
            m.region(end, expr.length());
        }
        if (!expr.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("Syntax error in expression at: " + expr.substring(end));
        }
    }

    Object run() throws CDKException {
        Object v = or();
        if (pos < tok.size()) {
            throw new IllegalArgumentException("Syntax error in expression at: " + tok.get(pos));
        }
        return v;
    }

    private boolean take(String... ops) {
        if (pos < tok.size()) {
            for (String op : ops) {
                if (tok.get(pos).equalsIgnoreCase(op)) {
                    pos++;
                    return true;
                }
            }
        }
        return false;
    }

    private Object or() throws CDKException {
        Object v = and();
        while (take("||", "or")) {
            Object r = and();
            v = bool(v) || bool(r);
        }
        return v;
    }

    private Object and() throws CDKException {
        Object v = cmp();
        while (take("&&", "and")) {
            Object r = cmp();
            v = bool(v) && bool(r);
        }
        return v;
    }

    private Object cmp() throws CDKException {
        Object v = add();
        String op = pos < tok.size() ? tok.get(pos) : "";
        if (take("<", "<=", ">", ">=", "==", "!=")) {
            Object r = add();
            if (op.equals("==") || op.equals("!=")) {
                boolean eq = v instanceof String || r instanceof String ? String.valueOf(v).equals(String.valueOf(r)) : num(v) == num(r);
                return op.equals("==") == eq;
            }
            double a = num(v), b = num(r);
            return op.equals("<") ? a < b : op.equals("<=") ? a <= b : op.equals(">") ? a > b : a >= b;
        }
        return v;
    }

    private Object add() throws CDKException {
        Object v = mul();
        while (pos < tok.size() && (tok.get(pos).equals("+") || tok.get(pos).equals("-"))) {
            boolean plus = tok.get(pos++).equals("+");
            double r = num(mul());
            v = plus ? num(v) + r : num(v) - r;
        }
        return v;
    }

    private Object mul() throws CDKException {
        Object v = unary();
        while (pos < tok.size() && (tok.get(pos).equals("*") || tok.get(pos).equals("/"))) {
            boolean times = tok.get(pos++).equals("*");
            double r = num(unary());
            v = times ? num(v) * r : num(v) / r;
        }
        return v;
    }

    private Object unary() throws CDKException {
        if (take("-")) {
            return -num(unary());
        }
        if (take("!", "not")) {
            return !bool(unary());
        }
        if (pos >= tok.size()) {
            throw new IllegalArgumentException("Unexpected end of expression");
        }
        String t = tok.get(pos++);
        if (t.equals("(")) {
            Object v = or();
            expect(")");
            return v;
        }
        if (Character.isDigit(t.charAt(0))) {
            return Double.parseDouble(t);
        }
        if (t.charAt(0) == '"' || t.charAt(0) == '\'') {
            return t.substring(1, t.length() - 1);
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(t.toLowerCase());
        }
        if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') {
            throw new IllegalArgumentException("Syntax error in expression at: " + t);
        }
        List<Object> args = new ArrayList<>();
        if (take("(") && !take(")")) {
            do {
                args.add(or());
            } while (take(","));
            expect(")");
        }
        return call(t, args);
    }

    private void expect(String s) {
        if (!take(s)) {
            throw new IllegalArgumentException("Expected '" + s + "' in expression");
        }
    }

    private static double num(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        throw new IllegalArgumentException("Not a number: " + v);
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : num(v) != 0;
    }

    private Object call(String name, List<Object> args) throws CDKException {
        if (mol == null) {
            throw new IllegalArgumentException("No structure to evaluate " + name + "() on");
        }
        switch (name.toLowerCase()) {
            case "mass": case "molweight": case "molecularweight":
                return Chemistry.mass(mol);
            case "exactmass":
                return AtomContainerManipulator.getMass(mol, AtomContainerManipulator.MonoIsotopic);
            case "formula": case "molformula": case "molecularformula":
                return Chemistry.formula(mol);
            case "atomcount": // the element by symbol or atomic number
                return (double) atomCount(args.isEmpty() ? null : args.get(0) instanceof Number
                        ? String.valueOf(((Number) args.get(0)).intValue()) : String.valueOf(args.get(0)));
            case "heavyatomcount":
                return (double) Chemistry.heavyAtomCount(mol);
            case "bondcount":
                return (double) mol.getBondCount();
            case "charge": case "formalcharge":
                return (double) AtomContainerManipulator.getTotalFormalCharge(mol);
            case "fragmentcount":
                return (double) ConnectivityChecker.partitionIntoMolecules(mol).getAtomContainerCount();
            case "ringcount":
                return (double) Cycles.sssr(mol).numberOfCycles();
            case "aromaticringcount":
                int n = 0;
                IAtomContainer ar = typed();
                for (int[] path : Cycles.sssr(ar).paths()) {
                    boolean all = true;
                    for (int i = 0; i < path.length - 1; i++) {
                        all &= ar.getAtom(path[i]).isAromatic();
                    }
                    n += all ? 1 : 0;
                }
                return (double) n;
            case "logp": case "xlogp":
                return descriptor(new XLogPDescriptor(), typed());
            case "alogp":
                IAtomContainer h = Chemistry.clone(typed()); // the explicit hydrogens must not reach typed
                AtomContainerManipulator.convertImplicitToExplicitHydrogens(h);
                return descriptor(new ALOGPDescriptor(), h);
            case "rotatablebondcount":
                return descriptor(new RotatableBondsCountDescriptor(), typed());
            case "donorcount":
                return descriptor(new HBondDonorCountDescriptor(), typed());
            case "acceptorcount":
                return descriptor(new HBondAcceptorCountDescriptor(), typed());
            case "tpsa": case "topologicalpolarsurfacearea": case "psa":
                return descriptor(new TPSADescriptor(), typed());
            case "match":
                if (args.size() != 1) {
                    throw new IllegalArgumentException("match() takes one SMARTS argument");
                }
                return SmartsPattern.create(String.valueOf(args.get(0))).matches(typed());
            default:
                throw new IllegalArgumentException("Unknown Chemical Terms function: " + name);
        }
    }

    private int atomCount(String element) {
        int n = 0;
        for (IAtom a : mol.atoms()) {
            int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
            if (element == null) {
                n += 1 + h;
            } else {
                n += element.equals(a.getSymbol()) || element.equals(String.valueOf(a.getAtomicNumber())) ? 1 : 0;
                n += element.equals("H") || element.equals("1") ? h : 0;
            }
        }
        return n;
    }

    /** A copy with CDK atom types and aromaticity, as the descriptors need. */
    private IAtomContainer typed() throws CDKException {
        if (typed == null) {
            typed = Chemistry.clone(mol);
            AtomContainerManipulator.percieveAtomTypesAndConfigureUnsetProperties(typed);
            Chemistry.aromatize(typed);
        }
        return typed;
    }

    private static double descriptor(IMolecularDescriptor d, IAtomContainer m) {
        DescriptorValue v = d.calculate(m);
        if (v.getException() != null) {
            throw new IllegalArgumentException(v.getNames()[0] + ": " + v.getException().getMessage(), v.getException());
        }
        Object r = v.getValue();
        return r instanceof DoubleResult ? ((DoubleResult) r).doubleValue()
                : r instanceof IntegerResult ? ((IntegerResult) r).intValue() : ((DoubleArrayResult) r).get(0);
    }
}
