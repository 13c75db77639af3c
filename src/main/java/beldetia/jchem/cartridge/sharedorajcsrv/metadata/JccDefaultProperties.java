package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;

import java.sql.SQLException;
import java.util.Map;

/**
 * The cartridge-wide default properties (set with JcMetaDataFunctions.setDefaultProperty), read once until reset.
 */
public class JccDefaultProperties extends JChemProperties {
    private static JccDefaultProperties instance;

    private final transient DbSession session;
    private Map<String, String> props;

    private JccDefaultProperties(DbSession session) {
        this.session = session;
    }

    public static synchronized JccDefaultProperties getInstance(DbSession session) {
        if (instance == null || instance.session != session) {
            instance = new JccDefaultProperties(session);
        }
        return instance;
    }

    public synchronized void reset() {
        props = null;
    }

    @Override
    synchronized Map<String, String> getProps() throws SQLException {
        if (props == null) {
            props = new JcMetaDataFunctions(session).getDefaultProperties();
        }
        return props;
    }
}
