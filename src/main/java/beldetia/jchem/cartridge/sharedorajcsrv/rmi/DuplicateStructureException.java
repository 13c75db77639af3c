package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

// A structure that is already stored in a table with duplicate filtering.
public class DuplicateStructureException extends Exception {
    public DuplicateStructureException(String message) {
        super(message);
    }

    // what: the stored duplicate, e.g. "cd_id 12"
    public static String createDupStructExceptionMessage(String what) {
        return "Duplicate structure: already stored as " + what;
    }

    public static DuplicateStructureException createDupStructExceptionRowid(String rowid) {
        return new DuplicateStructureException(createDupStructExceptionMessage("rowid " + rowid));
    }
}
