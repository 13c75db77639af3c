package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

public class TautomerSearchParams implements Serializable {
    public final boolean tautomerSearch;
    public final boolean tautomerDuplicateSearch;
    public final String tautomerEqualityMode;

    public TautomerSearchParams(boolean tautomerSearch, boolean tautomerDuplicateSearch, String tautomerEqualityMode) {
        this.tautomerSearch = tautomerSearch;
        this.tautomerDuplicateSearch = tautomerDuplicateSearch;
        this.tautomerEqualityMode = tautomerEqualityMode;
    }
}
