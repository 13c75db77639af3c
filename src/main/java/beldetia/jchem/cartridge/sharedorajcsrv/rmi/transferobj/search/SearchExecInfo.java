package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

// Screening statistics of a finished search
public class SearchExecInfo implements Serializable {
    public int screenedCountUnique;
    public int screenedCountTotal;
}
