package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.IndexingErrorHandlingOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;

/** Oracle resident Java Stored Procedures.
 * Functions:
 *   killTask    - kills the specified task
 *   removeZombies - removes killed tasks from the admin server.
 */
public class AdminSp {
    public static JCartLogger logger = JCartLogger.getLogger(AdminSp.class);

    /** Task killer.
     */
    public static int killTask(long taskId) throws Exception {
        String realUser = JavaStoredProcSession.instance().getRealUser();
        String cartOwner = JavaStoredProcSession.instance().getJccOwner();
        String userSelector = realUser.equals(cartOwner) ? null : realUser;
        Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
        return admin.killTask(userSelector, new Long(taskId));
    }
    
    /** Removes zombies.
     */
    public static void removeZombies() throws Exception {
        String realUser = JavaStoredProcSession.instance().getRealUser();
        String cartOwner = JavaStoredProcSession.instance().getJccOwner();
        String userSelector = realUser.equals(cartOwner) ? null : realUser;
        Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
        admin.removeZombies(userSelector);
    }

    /** Loads an index to cache
     */
    public static void loadCache(String idxSchema, String idxName,
            String idxPartition, String options) throws Exception {
        try {
            JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);

            // process options
            String allowedOptions[] = { "haltOnError", "pinCache", };
            CxOptions cxOptions = new CxOptions(allowedOptions, options);

            // get options; the index's error handling mode is the default
            String haltOnError = idxDescriptor.getIndexErrorHandlingMode();
            haltOnError = cxOptions.getStringValue("haltOnError", haltOnError);
            boolean doHaltOnError = IndexingErrorHandlingOptions.userOption2IndexingOperationBehaviour(haltOnError)
                .equals("y");

            boolean pinCache = cxOptions.getBoolValue("pinCache", false);
            if (logger.isInfoEnabled()) {
                logger.info("load cache, idxDescriptor:" + idxDescriptor + ", doHaltOnError:" + doHaltOnError);
            }
            Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
            admin.loadCache(idxDescriptor.createTableOpInfo(), doHaltOnError, pinCache);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /** Unloads an index from cache
     */
    public static void unLoadCache(String idxSchema, String idxName, String idxPartition) throws Exception {
        try {
            JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
            if (logger.isInfoEnabled()) {
                logger.info("unload cache, idxDescriptor:" + idxDescriptor);
            }
            Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
            admin.unLoadCache(idxDescriptor.createTableOpInfo());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /** Modifies node list
     */
    public static void changeNode(String oldNodeConfig, String newNodeConfig) throws Exception {
        if (!AdminProperties.isDistributedWithRmi()) {
            throw new UnsupportedOperationException("Only available in distributed mode.");
        }
        try {
            Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
            admin.changeNode(oldNodeConfig, newNodeConfig);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /** Restarts the new nodes.
     */
    public static void restartNewNodes() throws Exception {
        if (!AdminProperties.isDistributedWithRmi()) {
            throw new UnsupportedOperationException("Only available in distributed mode.");
        }
        try {
            Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
            admin.restartNewNodes(JavaStoredProcSession.instance().getUserInfo());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static void changeCache(String tableName, long cdId, String cdStructure, long event) throws Exception {
        Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
        admin.changeCache(tableName, cdId, cdStructure, event);
    }

}
