package beldetia.jchem.cartridge.sharedorajcsrv;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named logger writing to System.err (the trace file inside Oracle).
 * Levels: 0 off, 1 error, 2 warning, 3 info (default), 4 debug.
 */
public class JCartLogger {

    public static final int OFF = 0, ERROR = 1, WARNING = 2, INFO = 3, DEBUG = 4;

    private static final Map<String, JCartLogger> LOGGERS = new ConcurrentHashMap<String, JCartLogger>();

    private final String name;
    private volatile int level = INFO;

    private JCartLogger(String name) {
        this.name = name;
    }

    public static JCartLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public static JCartLogger getLogger(String name) {
        return LOGGERS.computeIfAbsent(name, JCartLogger::new);
    }

    public static void setLevel(String loggerName, int level) {
        getLogger(loggerName).level = level;
    }

    public static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public boolean isDebugEnabled() {
        return level >= DEBUG;
    }

    public boolean isInfoEnabled() {
        return level >= INFO;
    }

    public boolean isWarningEnabled() {
        return level >= WARNING;
    }

    public boolean isErrorEnabled() {
        return level >= ERROR;
    }

    void log(int msgLevel, String msg) {
        if (level >= msgLevel) {
            System.err.println(new String[] {"", "ERROR", "WARNING", "INFO", "DEBUG"}[msgLevel] + " [" + name + "] " + msg);
        }
    }

    public void debug(String msg) {
        log(DEBUG, msg);
    }

    public void info(String msg) {
        log(INFO, msg);
    }

    public void warning(String msg) {
        log(WARNING, msg);
    }

    public void error(String msg) {
        log(ERROR, msg);
    }

    public void error(Throwable t) {
        log(ERROR, stackTrace(t));
    }
}
