package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;

/**
 * Structure-handling properties of a table, an index or the cartridge defaults:
 * standardizerConfig, fingerprint.numberOfBits / numberOfOnes / numberOfEdges, absoluteStereo, tdf.
 */
public abstract class JChemProperties implements Serializable {
    public static final Boolean ABSOLUTE_STEREO_DEFAULT = Boolean.FALSE;

    /** Property name to value. */
    abstract Map<String, String> getProps() throws SQLException;

    String prop(String name) throws SQLException {
        return getProps().get(name);
    }

    int intProp(String name, int defaultValue) throws SQLException {
        String v = prop(name);
        return v == null ? defaultValue : Integer.parseInt(v.trim());
    }

    boolean boolProp(String name, boolean defaultValue) throws SQLException {
        String v = prop(name);
        return v == null ? defaultValue : v.trim().equalsIgnoreCase("true") || v.trim().equalsIgnoreCase("y");
    }

    public String getStandardizerConfig() throws SQLException {
        return prop("standardizerConfig");
    }

    /** {fingerprint length in bits, bits per pattern, pattern length}, or null if not set. */
    public int[] getFingerPrintProps() throws SQLException {
        if (prop("fingerprint.numberOfBits") == null) {
            return null;
        }
        return new int[] {intProp("fingerprint.numberOfBits", -1), intProp("fingerprint.numberOfOnes", -1),
                intProp("fingerprint.numberOfEdges", -1)};
    }

    /** The absoluteStereo search option ('y', 'n', 't' = table setting, null) applied to the table setting. */
    public boolean isAbsoluteStereo(Character absoluteStereoOption) throws SQLException {
        if (absoluteStereoOption == null || JccIndexDescriptor.isAbsoluteStereoTableOption(absoluteStereoOption)) {
            return boolProp("absoluteStereo", ABSOLUTE_STEREO_DEFAULT.booleanValue());
        }
        switch (Character.toLowerCase(absoluteStereoOption.charValue())) {
            case 'y':
                return true;
            case 'n':
                return false;
            default:
                throw new IllegalArgumentException("Invalid absoluteStereo option: " + absoluteStereoOption);
        }
    }

    /** The default of tautomer duplicate search (the TDF option). */
    public boolean isDuplicateSearchTautomer() throws SQLException {
        return boolProp("tdf", false);
    }
}
