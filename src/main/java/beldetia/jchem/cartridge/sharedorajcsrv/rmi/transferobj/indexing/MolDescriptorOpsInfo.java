package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolDescriptorOpsInfo implements Serializable {
    public final List<MdManagementInfo> mdOps = new ArrayList<MdManagementInfo>();

    public void addMdManagementData(MdManagementInfo info) {
        mdOps.add(info);
    }
}
