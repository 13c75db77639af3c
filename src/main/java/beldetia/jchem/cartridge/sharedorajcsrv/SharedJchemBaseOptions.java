package beldetia.jchem.cartridge.sharedorajcsrv;

/**
 * Option values shared by the cartridge and the JChem server.
 */
public class SharedJchemBaseOptions {

    private SharedJchemBaseOptions() {
    }

    /** Maps a structureType / tableType option value (e.g. "markush", "query", "any") to a table type. */
    public static int tableTypeStringToInt(String tableType) {
        String t = tableType.trim().toLowerCase();
        for (int i = 0; i < SharedTableTypeConstants.NAMES.length; i++) {
            String name = SharedTableTypeConstants.NAMES[i].toLowerCase();
            if (name.equals(t) || name.startsWith(t) && t.length() >= 3) {
                return i;
            }
        }
        throw new IllegalArgumentException("Invalid structure type: " + tableType);
    }
}
