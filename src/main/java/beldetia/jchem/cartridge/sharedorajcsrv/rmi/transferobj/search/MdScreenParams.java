package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;

public class MdScreenParams implements Serializable {
    public final MdMetaData mdMetaData;
    public final String mdScreenConfig;

    public MdScreenParams(MdMetaData mdMetaData, String mdScreenConfig) {
        this.mdMetaData = mdMetaData;
        this.mdScreenConfig = mdScreenConfig;
    }
}
