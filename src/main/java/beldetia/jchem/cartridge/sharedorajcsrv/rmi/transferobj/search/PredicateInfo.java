package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

// The operator's return value bounds (null: unbounded) and the ODCI predicate flags
public class PredicateInfo implements Serializable {
    public final Double start;
    public final Double stop;
    public final int opFlag;

    public PredicateInfo(Double start, Double stop, int opFlag) {
        this.start = start;
        this.stop = stop;
        this.opFlag = opFlag;
    }
}
