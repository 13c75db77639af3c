package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import java.io.Serializable;

// One molecular descriptor operation (addDfltMdConf, addMd, delMd, addMdConf, delMdConf) with its option value
public class MdManagementInfo implements Serializable {
    public final String operation;
    public final String value;

    public MdManagementInfo(String operation, String value) {
        this.operation = operation;
        this.value = value;
    }
}
