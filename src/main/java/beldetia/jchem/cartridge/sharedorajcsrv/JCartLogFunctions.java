package beldetia.jchem.cartridge.sharedorajcsrv;

import java.util.logging.Level;

/**
 * Trace output of the cartridge: session trace and server-side log, both through JCartLogger.
 */
public class JCartLogFunctions {

    private static final JCartLogger TRACE = JCartLogger.getLogger("beldetia.jchem.cartridge.trace");
    private static final JCartLogger SERVER_LOG = JCartLogger.getLogger("beldetia.jchem.cartridge.serverlog");

    private JCartLogFunctions() {
    }

    /** Debug trace of constructor arguments and progress. */
    public static void traceKarg(String msg) {
        TRACE.debug(msg);
    }

    public static void trace(String msg) {
        trace(msg, Level.INFO);
    }

    public static void trace(String msg, Level level) {
        TRACE.log(toLevel(level), msg);
    }

    public static void logServerSide(String msg, Level level) {
        SERVER_LOG.log(toLevel(level), msg);
    }

    public static String stackTrace(Throwable t) {
        return JCartLogger.stackTrace(t);
    }

    private static int toLevel(Level level) {
        int v = level.intValue();
        return v >= Level.SEVERE.intValue() ? JCartLogger.ERROR : v >= Level.WARNING.intValue() ? JCartLogger.WARNING
                : v >= Level.INFO.intValue() ? JCartLogger.INFO : JCartLogger.DEBUG;
    }
}
