package beldetia.jchem.cartridge.oraresident.util;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;

/**
 * Static class for PL/SQL portable logging. 
 * Implements a static JCartPlsqlLogger interface for the logger instantiation 
 * based on JCartPlsqlLogger.CLASSNAME_PREFIX static constant and 
 * the provided loggerName.
 * JCartPlsqlLogger.CLASSNAME_PREFIX = "beldetia/JCartPlsqlLogger/" and
 * the provided loggerName, e.g. "oracle.jchem.jdbc.JchemCartridge",
 * lead currently to the 
 * "beldetia/JCartPlsqlLogger/oracle.jchem.jdbc.JchemCartridge" Logger name.
 */
public class JCartPlsqlLogger {
		
    /**
     * Every logger name used here is this prefix followed by the caller's name. Level setting and
     * lookup must build the name the same way, or they refer to different loggers.
     */
    public static String CLASSNAME_PREFIX =  "beldetia/JCartPlsqlLogger/";
    
    // making it non-instantiable
    private JCartPlsqlLogger() {}
    
    /**
     * Sets the specified level for the given logger.
     */
    public static void setLogLevel( String loggerName, int level ) {
    	// The level value is passed through unchanged; its meaning is defined by JCartLogger.
    	JCartLogger.setLevel(CLASSNAME_PREFIX + loggerName, level);
    }
    
    	
    /**
     * The logger is looked up again on every call; no logger is cached here.
     */
    private static JCartLogger getLogger (String loggerName) {
        return  JCartLogger.getLogger ( CLASSNAME_PREFIX + loggerName );
    }
    
        
    public static void error (String loggerName, String message) {
    	JCartLogger logger = getLogger(loggerName);
    	// The caller has already built the message by this point, so the check only skips the
    	// logging call itself.
    	if(logger.isErrorEnabled()){
    		logger.error(message);
    	}
    }    
	public static void warning (String loggerName, String message) {
		JCartLogger logger = getLogger(loggerName);
    	if(logger.isWarningEnabled()){
    		logger.warning(message);
    	}
    }
	public static void info (String loggerName, String message) {
		JCartLogger logger = getLogger(loggerName);
    	if(logger.isInfoEnabled()){
    		logger.info(message);
    	}
    }
	public static void debug (String loggerName, String message) {
		JCartLogger logger = getLogger(loggerName);
    	if(logger.isDebugEnabled()){
    		logger.debug(message);
    	}
    }  	
}
