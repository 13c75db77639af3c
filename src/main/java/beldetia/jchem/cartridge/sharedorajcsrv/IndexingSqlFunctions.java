package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;

import java.sql.SQLException;

/**
 * Names and DDL of the objects belonging to an index table.
 */
public class IndexingSqlFunctions {

    private IndexingSqlFunctions() {
    }

    public static void createUpdateLogSequence(JcMetaDataFunctions metaData, String idxTableQName) throws SQLException {
        metaData.execDDLStatement("CREATE SEQUENCE " + generateUpdateLogSeqName(idxTableQName));
    }

    public static String generateUpdateLogTableName(String idxTableQName) {
        return idxTableQName.toUpperCase() + "_UL";
    }

    public static String generateUpdateLogSeqName(String idxTableQName) {
        return idxTableQName.toUpperCase() + "_ULS";
    }
}
