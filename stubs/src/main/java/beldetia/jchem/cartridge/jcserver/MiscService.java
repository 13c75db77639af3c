// Replaces the JChem server's "MiscellaniousServer": format conversion, formula and weight, standardizer,
// fuse and fingerprint / descriptor dissimilarity with CDK (see Chemistry), and running a program on the host.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Miscellanious;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ScreenParams;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.layout.StructureDiagramGenerator;

public class MiscService extends UnicastRemoteObject implements Miscellanious {

    /** Standardization of structures compared by fingerprint when the caller gives none. */
    static final String DEFAULT_STDR_CONFIG = "aromatize..removeexplicitH";

    public MiscService() throws RemoteException {
    }

    // runs args[0] with the non-null args[1..] on this host (no options known); a failure is a RemoteException
    public String exec(String options, String[] args) throws RemoteException {
        new CxOptions(new String[0], options);
        List<String> cmd = new ArrayList<>();
        for (String a : args) {
            if (a != null) {
                cmd.add(a);
            }
        }
        if (args.length == 0 || args[0] == null) {
            throw new RemoteException("No program to execute");
        }
        String output;
        int rc;
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getOutputStream().close();
            output = ByteArrayConverterUtil.convertToString(p.getInputStream().readAllBytes());
            rc = p.waitFor();
        } catch (java.io.IOException | InterruptedException e) {
            throw new RemoteException("Cannot execute " + String.join(" ", cmd) + ": " + e.getMessage());
        }
        if (rc != 0) {
            throw new RemoteException("Exit code " + rc + " of " + String.join(" ", cmd) + ": " + output);
        }
        return output;
    }

    // cleaningTemplate: a structure whose 2D layout the result follows where it matches
    public String standardize(InputData structure, String stdrConfig, String cleaningTemplate, String outFormat)
            throws RemoteException {
        try {
            IAtomContainer m = Chemistry.mol(structure, null, stdrConfig);
            if (m == null) {
                return null;
            }
            if (cleaningTemplate != null) {
                IAtomContainer t = Chemistry.read(cleaningTemplate, null);
                new StructureDiagramGenerator().generateAlignedCoordinates(m, t, Pattern.findSubstructure(t));
            }
            return Chemistry.write(m, outFormat);
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    public byte[] fuse(InputData first, InputData second, String inputFormat) throws RemoteException {
        try {
            IAtomContainer a = Chemistry.mol(first, inputFormat, null), b = Chemistry.mol(second, inputFormat, null);
            if (a == null || b == null) {
                return a == null && b == null ? null : (a == null ? second : first).getAsByteArray();
            }
            return ByteArrayConverterUtil.convertToByteArray(Chemistry.write(Chemistry.fuse(a, b), inputFormat));
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    public Object getMolProperty(InputData query, String stdrConfig, String colName) throws RemoteException {
        try {
            IAtomContainer m = Chemistry.mol(query, null, stdrConfig);
            if ("cd_formula".equalsIgnoreCase(colName)) {
                return m == null ? null : Chemistry.formula(m);
            } else if ("cd_molweight".equalsIgnoreCase(colName)) {
                return m == null ? Double.NaN : Chemistry.mass(m);
            }
            throw new IllegalArgumentException("Unknown molecule property: " + colName);
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    // newLineAtEnd: true ends the result with a line break, false strips trailing ones, null leaves it
    public byte[] molconvertb(InputData query, String inputFormat, String options, Boolean newLineAtEnd)
            throws RemoteException {
        try {
            if (query == null || query.isNull()) {
                return null;
            }
            String s = Chemistry.write(Chemistry.readAll(query.getAsString(), inputFormat), options);
            if (Boolean.TRUE.equals(newLineAtEnd) && !s.endsWith("\n")) {
                s += "\n";
            } else if (Boolean.FALSE.equals(newLineAtEnd)) {
                s = s.replaceAll("[\\r\\n]+$", "");
            }
            return ByteArrayConverterUtil.convertToByteArray(s);
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    // structureType 10000: target and query are fingerprint bit strings; else structures (or the target's
    // stored fingerprint), fingerprinted by fpProps; no structure means the largest dissimilarity, 1
    public double getChemFpDissimilarity(int structureType, int[] targetFp, InputData target, boolean rawTarget,
                                         InputData query, int[] fpProps, String stdrConfig,
                                         String dissimilarityMetric) throws RemoteException {
        try {
            if (structureType == 10000) {
                if (target == null || target.isNull() || query == null || query.isNull()) {
                    return 1.0;
                }
                return Chemistry.dissimilarity(Chemistry.bits(query.getAsString()), Chemistry.bits(target.getAsString()),
                        dissimilarityMetric);
            }
            String cfg = stdrConfig == null ? DEFAULT_STDR_CONFIG : stdrConfig;
            IAtomContainer q = Chemistry.mol(query, null, cfg);
            IAtomContainer t = targetFp == null ? Chemistry.mol(target, null, cfg) : null;
            if (q == null || targetFp == null && t == null) {
                return 1.0;
            }
            return Chemistry.dissimilarity(Chemistry.fingerprint(q, fpProps),
                    targetFp != null ? targetFp : Chemistry.fingerprint(t, fpProps), dissimilarityMetric);
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    // a plain stand-in for molecular descriptors: path-count descriptors of both structures (screenParams unused)
    public double getMdDissimilarity(InputData target, InputData query, String stdrConfig, ScreenParams screenParams)
            throws RemoteException {
        try {
            String cfg = stdrConfig == null ? DEFAULT_STDR_CONFIG : stdrConfig;
            IAtomContainer q = Chemistry.mol(query, null, cfg), t = Chemistry.mol(target, null, cfg);
            return q == null || t == null ? 1.0 : Chemistry.countDissimilarity(q, t);
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }
}
