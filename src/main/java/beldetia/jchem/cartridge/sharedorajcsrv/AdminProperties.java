package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;

/**
 * Administration properties: master properties of the cartridge owner (set with JFunctions.setMasterProperty).
 */
public class AdminProperties {

    private AdminProperties() {
    }

    /** True if the JChem server runs distributed over several RMI nodes. */
    public static boolean isDistributedWithRmi() throws Exception {
        return Boolean.parseBoolean(getProperty("beldetia.jchem.cartridge.distributedWithRmi"));
    }

    /** The property value, or null if it is not set. */
    public static String getProperty(String key) throws Exception {
        DbSession session = DbSessionBase.getJspSessionInstance();
        return new JcMetaDataFunctions(session).getMasterProperty(session.getJccOwner(), key);
    }
}
