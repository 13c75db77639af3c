package beldetia.jchem.cartridge.sharedorajcsrv.errorhandling;

/**
 * Index error handling: the haltOnError / haltOnBadFormat option mapped to the index behaviour
 * "y" (halt on error), "n" (index bad structures as invalid) or "nfp" (index them with zero fingerprints).
 */
public class IndexingErrorHandlingOptions {

    private IndexingErrorHandlingOptions() {
    }

    public static String userOption2IndexingOperationBehaviour(String userOption) {
        if (userOption == null) {
            return "y";
        }
        String o = userOption.trim().toLowerCase();
        if (o.equals("true") || o.equals("y") || o.equals("yes")) {
            return "y";
        } else if (o.equals("false") || o.equals("n") || o.equals("no")) {
            return "n";
        } else if (o.equals("nfp")) {
            return "nfp";
        }
        throw new IllegalArgumentException("Invalid error handling option: " + userOption);
    }
}
