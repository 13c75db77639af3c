package beldetia.jchem.cartridge.sharedorajcsrv;

/**
 * Structure (table) types of index tables and JChem structure tables.
 */
public class SharedTableTypeConstants {

    public static final int MOLECULES = 0, REACTIONS = 1, ANY_STRUCTURES = 2, QUERY_STRUCTURES = 3, MARKUSH = 4;

    /** Option names of the types, indexed by type. */
    static final String[] NAMES = {"molecules", "reactions", "anyStructures", "queryStructures", "markush"};

    private SharedTableTypeConstants() {
    }

    public static int getDefault() {
        return MOLECULES;
    }

    public static int getMarkush() {
        return MARKUSH;
    }

    public static int getQuery() {
        return QUERY_STRUCTURES;
    }

    public static int getAnyStructures() {
        return ANY_STRUCTURES;
    }

    public static boolean isMarkush(int tableType) {
        return tableType == MARKUSH;
    }

    public static boolean isQuery(int tableType) {
        return tableType == QUERY_STRUCTURES;
    }
}
