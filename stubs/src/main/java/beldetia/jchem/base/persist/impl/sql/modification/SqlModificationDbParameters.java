// Replaces SqlModificationDbParameters of the JChem base library (not available here), written from its callers.
package beldetia.jchem.base.persist.impl.sql.modification;

import java.sql.Connection;

/** The database a {@link SqlModificationStatement} writes to. */
public interface SqlModificationDbParameters {
    boolean isDbPostGreSQL();

    boolean isDbOracle();

    boolean isDbMsSqlServer();

    boolean isDbAccess();

    /** SQL expression of the current time. */
    String getTimestamp();

    Connection getConnection();

    boolean isDbOracleCompatibilityMode();
}
