/*
 * Turns an error thrown at the top of a stored-procedure call into either a coded message string
 * or a rethrown exception. handleTopLevelError logs the error and walks its cause chain against
 * the ordered list from HandledExceptions. On the first match it builds a message of the form
 * code~text, truncates it, stores it in a PL/SQL package variable through setLastError and returns
 * it. When no listed class is found in the chain, the error is rethrown. On runtimes without
 * Throwable.getCause, the chain is searched by parsing the exception message instead.
 */
package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.HandledExceptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;

import oracle.sql.CLOB;

public class JavaStoredProcExceptionHandler {
    private static final JCartLogger logger = JCartLogger.getLogger(JavaStoredProcExceptionHandler.class);
    /**
     * This is read once when the class loads, so changing the logger's debug level later does not
     * switch between the two logging paths in handleTopLevelError.
     */
    private static final boolean doSessionTrace = logger.isDebugEnabled();
    private static final boolean backwardCompatible = false;

    private static Boolean priorJdk14 = null;
    /**
     * PL/SQL block that copies a bound CLOB into the package variable jchem_core_pkg.lastError via
     * dbms_lob.substr.
     */
    public static final String LAST_ERROR_STRING
            = "declare templob CLOB; begin templob:=?;"
            + "jchem_core_pkg.lastError := dbms_lob.substr(templob); end;";

    /**
     * The message budget is reduced by the length of the block text itself.
     */
    public static final int MAX_ERRMSG_LENGTH = 32696-LAST_ERROR_STRING.length();

    public static String handleTopLevelError(Throwable error) throws Exception {
        if(logger.isDebugEnabled()) {
            logger.debug("handleTopLevelError: handling " + JCartLogger.stackTrace(error));
        }

        if(doSessionTrace) {
            logger.error(JCartLogger.stackTrace(error));
        } else {
            JCartLogFunctions.logServerSide(JCartLogger.stackTrace(error),
                    Level.WARNING);
        }

        Throwable toHandle = null;
        int errNo = 0;

        // The loop stops at the first handled class that matches, so list order decides which
        // class wins when several appear in the chain. errNo ends as that class's one-based
        // position in the list.
        for (int i = 0; i < HandledExceptions.getHandledExceptions().size()
                && toHandle==null; ++i){
            Class<? extends Exception> eClass
                = HandledExceptions.getHandledExceptions().get(i);
            toHandle = getFirstCauseOfType(error, eClass);
            ++errNo;
        }
        if(toHandle==null){
            //could not handle the exception, delegating it further
            throwException(error);
            return error.getMessage();
        } else {
            //formatting the error message
            String errorMessage = errNo+100+"~"+toHandle.getMessage();
            errorMessage = errorMessage.substring(0,
                    Math.min(errorMessage.length(), MAX_ERRMSG_LENGTH));

            setLastError(errorMessage);

            if(logger.isDebugEnabled()){
                logger.debug("Returning error message: " + errorMessage);
            }
            return errorMessage;
        }
    }

    /**
     * Always throws. An Exception is rethrown unchanged; any other Throwable is wrapped in a
     * RuntimeException built through its Throwable constructor, or built from the message alone if
     * that constructor is absent.
     */
    private static void throwException(Throwable error) throws Exception {
        if(error instanceof Exception){
            throw (Exception)error;
        }
        try {
            Constructor<RuntimeException> constr =
                RuntimeException.class
               .getConstructor(new Class[]{Throwable.class});
            throw constr.newInstance(new Object[]{error});
        } catch (NoSuchMethodException nsme) {
            //no RuntimeException(Throwable) constructor: JDK is < 1.4
            throw new RuntimeException(error.getMessage());
        }
    }

    public static Throwable getFirstCauseOfType(Throwable exception,    
                                                Class<? extends Exception> cause) throws Exception {
        if(logger.isDebugEnabled()){
            logger.debug("exception=" + exception.getClass().getName()
                    + "[\"" + exception.getMessage() + "\"]"
                    + ", cause=" + cause.getName());
        }
        if(isJdkOlderThan14()){
            return getFirstCauseOfTypePriorJdk14(exception, cause);
        }
        Throwable next = exception;
        while(next!=null){
            if(logger.isDebugEnabled()){
                logger.debug("Checking "
                        + next.getClass().getName()
                        + "[\"" + next.getMessage() + "\"]"
                        + "...");
            }
            // This is exact class equality, so a subclass of cause does not match.
            if(next.getClass().equals(cause)){
                return next;
            }
            next = getNextCause(next);
        }
        return null;
    }

    /**
     * Fallback search that uses the message text. Throwable.toString renders a wrapped cause as
     * class name, colon, space, message, so the text after the class name is taken as the cause's
     * message and a fresh instance of cause is built from it.
     */
    private static Throwable getFirstCauseOfTypePriorJdk14(Throwable exception,
            Class<? extends Exception> cause)
            throws IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        
        if(exception.getClass().equals(cause)){
            return exception;
        }

        String message = exception.getMessage();
        String causeName = cause.getName();
        int causeNameStartPos = message.indexOf(causeName);

        if(logger.isDebugEnabled()){
            logger.debug("causeNameStartPos=" + causeNameStartPos);
        }

        if(causeNameStartPos==-1){
            return null;
        }

        // The +2 skips the colon and space after the class name; for the message x:
        // java.sql.SQLException: bad, causeMessage becomes bad.
        int causeMessageStartPos = causeNameStartPos + causeName.length() + 2;
        String causeMessage = message.substring(causeMessageStartPos);
        try {
            Constructor<? extends Exception> c =
                cause.getConstructor(new Class[]{String.class});
            return c.newInstance(new Object[]{causeMessage});
        } catch (NoSuchMethodException nsme) {
            //the exception doesn't have a (String) constructor
            return cause.newInstance();
        }
    }

    // returns the cause of the throwable, looking up getCause() reflectively
    private static Throwable getNextCause(Throwable throwable) throws Exception {
        try {
            Method getCauseMethod = Throwable.class.getMethod("getCause", (Class[])null);
            return (Throwable)getCauseMethod.invoke(throwable, (Object[])null);
        } catch (Exception e){
            // A failed reflective lookup rethrows the throwable being examined, or an Exception
            // with its message when it is not an Exception, which ends the cause walk of
            // getFirstCauseOfType.
            if(throwable instanceof Exception){
                throw (Exception)throwable;
            }
            throw new Exception(throwable.getMessage());
        }
    }

    private static boolean isJdkOlderThan14(){
        // The probe runs once; its result is cached in priorJdk14 for later calls.
        if(priorJdk14 == null){
            try {
                //Throwable.getCause should not even exist in JDKs
                //prior to JDK 1.4
                Throwable.class.getMethod("getCause", (Class[])null);
                priorJdk14 = new Boolean(false);
            } catch (NoSuchMethodException nsme) {
                priorJdk14 = new Boolean(true);
            }
        }
        return priorJdk14.booleanValue();
    }

    public static void setLastError(String message) throws Exception {
        DbSession dbSession = JavaStoredProcSession.getCurrent();
        PreparedStatement pstmt = dbSession.prepareStatement(LAST_ERROR_STRING);
        try{
            Connection conn = dbSession.getConnection();
            // This is a session-duration temporary CLOB; the inner finally frees it after
            // execution whether or not binding or execution succeeds.
            CLOB tempClob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);
            try {
                JCartBasicSqlFunctions.stringToTmpClob(conn, message, tempClob);
                pstmt.setClob(1, tempClob);
                pstmt.execute();
            } finally {
                tempClob.freeTemporary();
            }
        } catch (SQLException sqlException){
            // The exception is rewrapped so the message also shows the failing PL/SQL block text.
            throw new SQLException("\"" + LAST_ERROR_STRING + "\" failed with "
                    + sqlException.getMessage());
        } finally {
            // The statement is closed on every path, including when the CLOB cannot be created.
            JavaStoredProcSession.getCurrent().close(pstmt);
        }
    }
}
