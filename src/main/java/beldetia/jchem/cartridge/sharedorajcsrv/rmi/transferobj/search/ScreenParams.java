package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

// Molecular descriptor screening: the target row's MD data (null if none) and the descriptor with its config
public class ScreenParams implements Serializable {
    public final byte[] targetMdData;
    public final MdScreenParams mdScreenParams;

    public ScreenParams(byte[] targetMdData, MdScreenParams mdScreenParams) {
        this.targetMdData = targetMdData;
        this.mdScreenParams = mdScreenParams;
    }
}
