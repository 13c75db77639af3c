package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;

// A JChem structure table request for the server's tunnel.
public class JcTableInfo implements Serializable {
    public String jcPropTableName;
    public String tableName;
    public int[] fpProps;
    public String colDefs;
    public String standardizerConfig;
    public boolean absoluteStereo;
    public String options;
    public SessionInfo sessionInfo;
    // 1 create, 2 regenerate, 3 drop, 4 list (answers the names, each followed by "{sep}")
    public int operation;
}
