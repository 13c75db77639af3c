package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml;

import java.io.Serializable;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

// Request to compute the index row data of a structure for the table named
public class InsertReqData implements Serializable {
    private InputData structure;
    public boolean haltOnError;
    public String userDefinedColMap;
    public String flags;
    public SessionInfo userInfo;
    public String tableName;
    public boolean isJChemTable;
    public String propTableName;
    public String tableTimeStamp;

    public InsertReqData(InputData structure) {
        resetWithStructure(structure);
    }

    public InputData getStructure() {
        return structure;
    }

    public void setStructure(InputData structure) {
        this.structure = structure;
    }

    public void resetWithStructure(InputData structure) {
        this.structure = structure;
        haltOnError = true;
        userDefinedColMap = null;
        flags = null;
        userInfo = null;
        tableName = null;
        isJChemTable = false;
        propTableName = null;
        tableTimeStamp = null;
    }
}
