package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml;

import java.io.Serializable;

// Request for the index row of an idxSubType=fp index: the fingerprint given as a bit string
public class InsertFpReqData implements Serializable {
    public String fpAsBitString;
}
