/*
 * Sends one progress update for a LongOp to the database's
 * DBMS_APPLICATION_INFO.SET_SESSION_LONGOPS procedure and keeps the rindex and slno values in a
 * LongOpOracleParams across calls. Each call first waits through waitForRefresh. Unless both
 * stored values are zero, it then reads sofar and totalwork from the LongOp and binds them with
 * the operation id as context. The call runs on the LongOp's own connection, and the rindex and
 * slno it returns are stored back into the same params object. That object is what a later call
 * passes in again.
 */
package beldetia.jchem.cartridge.oraresident.longop;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LongOpStatus {

    private static final Logger logger = Logger.getLogger(LongOpStatus.class.getName());

    public static boolean updateStatus(LongOp longOp, LongOpOracleParams longOpOracleParams) throws Exception {
        // The refresh wait always runs first, and its result is returned on every path, whether or
        // not an update is sent.
        boolean ended = longOp.waitForRefresh();
        // The update is skipped only when both values are non-null and zero. A null in either one
        // still takes the update path, where it is bound as SQL NULL.
        if ((longOpOracleParams.getRindex() != null &&
                longOpOracleParams.getRindex().longValue() == 0) &&
                (longOpOracleParams.getSlno() != null &&
                longOpOracleParams.getSlno().longValue() == 0)) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Rindex and slno are set to 0, so no further information is sent to longops. " +
                        "Id: " + longOp.getId() + ".");
            }
        } else {
            CallableStatement cs = null;
            Connection conn = longOp.getConnection();
            try {
                // op_name and target_desc are spliced in as string literals with their quotes
                // doubled, so only the five ? markers are bound. Markers 1 and 2 are both inputs
                // and outputs.
                String sql = "{call DBMS_APPLICATION_INFO.SET_SESSION_LONGOPS("+
                             "rindex => ?,"+
                             "slno => ?,"+
                             "op_name => '"+escapeLiteral(longOp.getOpName())+"',"+
                             " sofar => ?,"+
                             " totalwork => ? ,"+
                             " context => ?,"+
                             " target_desc => '"+escapeLiteral(longOp.getTarget())+"',"+
                             " units => 'rows processed')}";
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest("Longop start");
                }
                int sofar = longOp.getSofar();
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest("Changing longop values: sofar=" +
                            sofar + ".");
                }
                int totalwork = longOp.getTotalWork();
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest("Changing longop values: " +
                            "totalwork=" + totalwork + ".");
                }
                cs = conn.prepareCall(sql);
                // Registering the first two markers as outputs lets the procedure hand back the
                // rindex and slno it used, and these are read after execute.
                cs.registerOutParameter(1, Types.NUMERIC);
                cs.registerOutParameter(2, Types.NUMERIC);
                cs.setInt(3, sofar);
                cs.setInt(4, totalwork);
                // The LongOp id is passed as the context argument of the procedure.
                cs.setLong(5, longOp.getId());

                if (longOpOracleParams.getRindex() == null)
                    cs.setNull(1, Types.INTEGER);
                else
                    cs.setInt(1, longOpOracleParams.getRindex().intValue());

                if (longOpOracleParams.getSlno() == null)
                    cs.setNull(2, Types.INTEGER);
                else
                    cs.setInt(2, longOpOracleParams.getSlno().intValue());

                cs.execute();

                // getInt yields 0 for SQL NULL, so wasNull is checked to store null instead of 0.
                // If 0 were stored for both values, the next call would skip the update at the
                // check above.
                longOpOracleParams.setRindex(Integer.valueOf(cs.getInt(1)));
                if (cs.wasNull())
                    longOpOracleParams.setRindex(null);
                longOpOracleParams.setSlno(Integer.valueOf(cs.getInt(2)));
                if (cs.wasNull())
                    longOpOracleParams.setSlno(null);
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest("Returned longop function");
                }
            } catch (Exception e) {
                // Any failure in this block, including one while reading values from the LongOp,
                // is printed and swallowed. The caller still gets the ended flag, and the finally
                // block closes the statement if it was prepared.
                e.printStackTrace();
                return ended;
            } finally {
                if (cs != null) {
                    cs.close();
                }
            }
        }

        return ended;
    }

    /** Doubles single quotes so the value can be embedded in an SQL string literal. */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
