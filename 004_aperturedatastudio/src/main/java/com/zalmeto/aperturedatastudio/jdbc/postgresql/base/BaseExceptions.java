package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.PropertiesLoader;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.UtilDebug;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.VendorErrorException;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.logging.LogRecordBuilder;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.logging.LoggingContext;

import java.io.IOException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Assists in the creation and processing of exceptions.
 */
public class BaseExceptions {
   
    
    /**
     * SQLState when there is no other specific SQLState.
     */
    public static final String GENERAL_ERROR_SQLSTATE = "HY000";
   
    /**
     * Generic sqlstate when a connection failure occurs.
     */
    public static final String CONNECTION_FAILURE_SQLSTATE = "08001";

    // Security package returned auth errors
    // @formatter:off
    public static final int NTLM_NO_MEMORY_CODE                 = 0x80090300; // Not enough memory to complete this function 
    /**
     * These are matched against Integer.parseInt of the exception message in translateException,
     * so the message must hold the signed decimal form; 0x80090304, for example, arrives as
     * -2146893052.
     */
    public static final int NTLM_INTERNAL_ERROR_CODE            = 0x80090304; // Internal Error 
    public static final int NTLM_LOGON_DENIED_CODE              = 0x8009030C; // Logon denied 
    public static final int NTLM_INVALID_HANDLE_CODE            = 0x80090301; // The handle specified is invalid 
    public static final int NTLM_INVALID_TOKEN_CODE             = 0x80090308; // Invalid Token 
    public static final int NTLM_NO_AUTHORITY_CODE              = 0x80090311; // No authority could be contacted for authentication 
    public static final int NTLM_NO_CREDENTIALS_CODE            = 0x8009030E; // No credentials are available 
    public static final int NTLM_UNKNOWN_TARGET_CODE            = 0x80090303; // The target is unknown 
    public static final int NTLM_UNSUPPORTED_ATTRIBUTE_CODE     = 0x80090302; // The attribute is not supported 
    public static final int NTLM_MUTUAL_AUTH_FAILED_CODE        = 0x80090322; // Mutual authentication failed 
    // @formatter:on
    
    public static final int NO_VENDOR_CODE = -1;
    
    /**
     * Default set of messages.
     */
    protected BaseMessages messages;
    
    /**
     * True if Verbose mode is active.
     */
    protected boolean verbose;
  
    /**
     * Indicator that the new exception becomes the first one of the chain.
     */
    public static final int CHAIN_MODE_FIRST = 0;
  
    /**
     * Indicator that the next exception is chained after all other chained
     * exceptions.
     */
    public static final int CHAIN_MODE_LAST  = 1;
    
    /**
     * Set by init or initialize. When true, createExceptionWithState attaches the error code as
     * the vendor code.
     */
    private boolean returnVendorCode           = false;
  
    /**
     * Null until setConnection is called. While it is null, nothing is logged and an 08 SQLSTATE
     * closes no connection.
     */
    private BaseConnection      connection     = null;          
    /**
     * Shared by all instances and filled on the first IOException translated. It is compared with
     * IOException messages to decide whether the error is a disconnect.
     */
    private static String       ioErrorMessage = null;
    /**
     * Reused by createErrorWithBracketedParam and cleared at each call rather than reallocated.
     */
    private StringBuilder       sqlBuilder;
    
    /**
     * Default constructor.
     */
    public BaseExceptions() {
    }

    /**
     * Constructor, with driver name.
     * 
     * @param driverName name of the driver.
     * 
     * @throws SQLException
     */
    public BaseExceptions(String driverName) throws SQLException {
        init(driverName);
    }

    /**
     * Constructor, with set of messages and flag for returning vendor codes.
     * 
     * @param messages message set used for default messages.
     * @param returnVendorCode true if vendor code is to be returned.
     * @throws SQLException
     * 
     */
    public BaseExceptions(BaseMessages messages, boolean returnVendorCode) throws SQLException {
        initialize(messages, returnVendorCode);
    }
  
    /**
     * Init:

     * @param   driverName name of driver
     */
    public void init(String driverName) throws SQLException {
        verbose = false;
        connection = null;
        // Messages must be set before the vendor-code lookup, because a failed properties load is
        // turned into an SQLException by translateException, which formats through messages.
        messages = new BaseMessages(driverName);
        // Read from the driver's properties file. A missing driver class leaves it false.
        returnVendorCode = isVendorCodeEnabled(driverName);
    }
    
    /**
     * Initialize the object:
     * @param msg Message class
     * @param returnVendorCode flag for returning vendor error codes
     */
    public void initialize (BaseMessages msg, boolean returnVendorCode) throws SQLException {
        verbose = false;
        connection = null;
        
        // The caller's message set is used as given, and no properties file is read on this path.
        messages = msg;
        this.returnVendorCode = returnVendorCode;
    }    
   
    public final BaseMessages getMessages(){
        return messages;
    }
    
    /**
     * @return true if vendor code is to be returned.
     */
    public final boolean getReturnVendorCode(){
        return returnVendorCode;
    }
    
    /**
     * Set up a link to a BaseConnection to support logging of exceptions :
     * 
     * @param connectionObject BaseConnection
     */
    public final void setConnection(BaseConnection connectionObject) {
        // This also enables CONFIG-level exception logging and closing the connection on any 08
        // SQLSTATE. Passing null turns both off.
        this.connection = connectionObject;
    }

     /**
      * Chain an exception with parameters,sqlstate, and vendor code:
     * 
     * @param dbExc database exception chain
     * @param chainMode chained exceptions ordering flag
     * @param errorCode error code
     * @param params list of parameters
     * @param sqlState error sqlstate
     * @param vendorCode error vendor code
     * @return SQLException containing chained exception
     */    
    public SQLException chainErrorWithParamsAndState(SQLException dbExc, int chainMode, int errorCode, String[] params, String sqlState, int vendorCode) {
        // The supplied vendor code is always attached, whatever getReturnVendorCode reports.
        SQLException nE =  createExceptionWithStateAndCode(errorCode,messages.getMessage(errorCode,params,true),sqlState, vendorCode);
        return chainExceptions(dbExc, nE, chainMode);
    }

     /**
     * Chain an exception with parameters and sqlstate:
      * 
     * @param dbExc database exception chain
     * @param chainMode chained exceptions ordering flag
     * @param errorCode error code
     * @param params list of parameters
     * @param sqlState error sqlstate
     * @return SQLException containing chained exception
     */    
    public SQLException chainErrorWithParams(SQLException dbExc, int chainMode, int errorCode, String[] params, String sqlState) {
        SQLException nE =  createExceptionWithState(errorCode,messages.getMessage(errorCode,params,false),sqlState);
        return chainExceptions(dbExc, nE, chainMode);
    }
    
    /**
     * Chain an exception with sqlstate:
     * 
     * @param dbExc database exception chain
     * @param chainMode chained exceptions ordering flag
     * @param errorCode error code
     * @param sqlState error sqlstate
     * @return SQLException containing chained exception
     */    
    public SQLException chainErrorWithState(SQLException dbExc, int chainMode, int errorCode, String sqlState) {
        SQLException nE =  createExceptionWithState(errorCode,messages.getMessage(errorCode,null,false),sqlState);
        return chainExceptions(dbExc, nE, chainMode);
    }
    
    /**
     * Chain an exception using parameters and default sqlstate:

     * @param dbExc database exception chain
     * @param chainMode chained exceptions ordering flag
     * @param errorCode error code
     * @param params list of parameters
     * @return SQLException containing chained exception
     */    
   public SQLException chainErrorWithParamsDefaultState(SQLException dbExc, int chainMode, int errorCode, String[] params) {
       SQLException nE =  createExceptionWithState(errorCode,messages.getMessage(errorCode,params,false),GENERAL_ERROR_SQLSTATE);
       return chainExceptions(dbExc, nE, chainMode);
   }
   /**
     * Chain an exception with an error code using the default sqlstate:
     * 
     * @param dbExc database exception chain
     * @param chainMode chained exceptions ordering flag
     * @param errorCode error code
     * @return SQLException containing chained exception
     */
  
   public SQLException chainErrorWithCode(SQLException dbExc, int chainMode, int errorCode) {
       SQLException nE =  createExceptionWithState(errorCode,messages.getMessage(errorCode,null,false),GENERAL_ERROR_SQLSTATE);
       return chainExceptions(dbExc, nE, chainMode);
   }
   
   /**
    * Chain an exception with parameters,sqlstate, and vendor code:
    * 
    * @param dbExc database exception chain
    * @param errorCode error code
    * @param params list of parameters
    * @param sqlState error sqlstate
    * @param vendorCode error vendor code
    * @return SQLException containing chained exception
    */ 
   @Deprecated
   public SQLException chainLegacyErrorWithParams(SQLException dbExc, int errorCode, String[] params, String sqlState, int vendorCode) {
       // The legacy forms always use CHAIN_MODE_FIRST, so the new error heads the chain and dbExc
       // follows it.
       return chainErrorWithParamsAndState(dbExc, CHAIN_MODE_FIRST, errorCode, params, sqlState, vendorCode);
   }

    /**
     * Chain an exception with parameters, and sqlstate:
     * 
     * @param dbExc database exception chain
     * @param errorCode error code
     * @param params list of parameters
     * @param sqlState error sqlstate
     * @return SQLException containing chained exception
     */ 
@Deprecated   
    public SQLException chainLegacyErrorWithParamsState(SQLException dbExc, int errorCode, String[] params, String sqlState) {
        return chainErrorWithParams(dbExc, CHAIN_MODE_FIRST, errorCode, params,sqlState);
    }
   /**
     * Chain an exception with sqlstate:
      * 
     * @param dbExc database exception chain
     * @param errorCode error code
     * @param sqlState error sqlstate
     * @return SQLException containing chained exception
     */
@Deprecated    
   public SQLException chainLegacyErrorWithState(SQLException dbExc, int errorCode, String sqlState) {
       return chainErrorWithState(dbExc, CHAIN_MODE_FIRST, errorCode, sqlState);
   }
   
/*
     * Chain an exception with parameters:

     * @param dbExc database exception chain
     * @param errorCode error code
     * @param params list of parameters
     * @return SQLException containing chained exception
     */    
@Deprecated
   public SQLException chainLegacyErrorWithParamsOnly(SQLException dbExc, int errorCode, String[] params) {
       return chainErrorWithParamsDefaultState(dbExc, CHAIN_MODE_FIRST, errorCode, params);
   }
    /**
     * Chain an exception with an error code:
     * 
     * @param dbExc database exception chain
     * @param errorCode error code
     * @return SQLException containing chained exception
     */
@Deprecated
   public SQLException chainLegacyErrorCode(SQLException dbExc, int errorCode) {
       return chainErrorWithCode(dbExc, CHAIN_MODE_FIRST, errorCode);
   }
    /**
     * Create an Exception with parameters,sqlstate, and vendor code:

     * @param errorCode error code
     * @param params list of parameters
     * @param sqlState error sqlstate
     * @param vendorCode error vendor code
     * @return SQLException
     */    
    public SQLException createErrorWithParams(int errorCode, String[] params, String sqlState, int vendorCode) {
        return createExceptionWithStateAndCode(errorCode,messages.getMessage(errorCode,params,true),sqlState, vendorCode);
    }
    
    /**
     * Create an Exception with parameters,sqlstate, vendor code, and cause if present.
     * This should be used to preserve and translate preexisting exceptions,
     * 
     * @param errorCode error code
     * @param params list of parameters
     * @param sqlState error sqlstate
     * @param vendorCode error vendor code
     * @param cause Exception that originally caused this Exception
     * @return SQLException
     */    
    public SQLException createErrorWithCause(int errorCode, String[] params, String sqlState, int vendorCode, Exception cause) {
        SQLException newe = createExceptionWithStateAndCode(errorCode, messages.getMessage(errorCode, params, true), sqlState, vendorCode);
        // A null cause leaves the result with no cause set.
        if (cause != null ) {
            newe.initCause(cause);
        }
        return newe;
    }
       
    /**
     * Create an Exception to signal an authorization failure.
     * 
     * @param message or message format string depending on the message value
     * @param sqlState error sqlstate
     * @param vendorCode error vendor code
     * @param param message parameter
     * @return SQLException
     */    
    public SQLException createAuthorizationError(String message, String sqlState, int vendorCode, String param) {
        
        // Every authorization failure uses error code 6001 and carries the vendor code passed in.
        return createExceptionWithStateAndCode(6001,messages.buildMessage(message, param),sqlState, vendorCode);
    }

    /**
     * Create an Exception with parameters and sqlstate:
     * 
     * @param errorCode error code
     * @param params list of parameters
     * @param sqlState error sqlstate
     * @return SQLException
     */    
    public SQLException createErrorWithParamsDefaultCode(int errorCode, String[] params, String sqlState) {
        return createExceptionWithState(errorCode,messages.getMessage(errorCode,params,false),sqlState);
    }
      
    /**
     * Create an Exception inserting the passed in string, in brackets, after
     * the bracketed prefixes of the message.
     * @param errorCode error code
     * @param params list of parameters
     * @param sqlState error sqlstate
     * @param value replacement value goes in brackets
     * @return SQLException
     */
    public SQLException createErrorWithBracketedParam(int errorCode, String[] params, String sqlState,String value) {
        String message = messages.getMessage(errorCode, params,false);
        
        // The value goes after the second ']' if there is one, otherwise after the first. With
        // value v, "[A][B] text" gives "[A][B][v] text" and "[A] text" gives "[A][v] text".
        int parenIndex = message.indexOf(']');
        
        if (-1 != parenIndex) {
            int nextIndex = message.indexOf(']',parenIndex + 1);

            if (-1 != nextIndex) {
                parenIndex = nextIndex;
            }
        }
        
        // Moves the split point just past the bracket. With no ']' at all the index -1 becomes 0,
        // and the value is put at the start.
        parenIndex +=1;
        
        String result1 = message.substring(0,parenIndex);
        String result2 = message.substring(parenIndex,message.length());
        
        if (null == sqlBuilder) {
            sqlBuilder = new StringBuilder();
        }
        else {
            sqlBuilder.setLength(0);
        }
        
        sqlBuilder.append(result1);
        sqlBuilder.append('[');
        sqlBuilder.append(value);
        sqlBuilder.append(']');
        sqlBuilder.append(result2);
        
        return createExceptionWithState(errorCode,sqlBuilder.toString(),sqlState);
    }
    /**
     * Create an Exception with sqlstate:
     * 
     * @param errorCode error code
     * @param sqlState error sqlstate
     * @return SQLException
     */    
    public SQLException createErrorWithState(int errorCode, String sqlState) {
        return createExceptionWithState(errorCode,messages.getMessage(errorCode,null,false),sqlState);
    }
    
     /**
     * Create an Exception with parameters:
     * 
     * @param errorCode error code
     * @param params list of parameters
     * @return SQLException
     */    
    public SQLException createErrorWithParamsOnly(int errorCode, String[] params) {
        return createExceptionWithState(errorCode,messages.getMessage(errorCode,params,false), GENERAL_ERROR_SQLSTATE);
    }
    /**
     * Create an Exception with an error code:
     * 
     * @param errorCode error code
     * @return SQLException
     */
    public SQLException createErrorWithCodeOnly(int errorCode) {
        return createExceptionWithState(errorCode,messages.getMessage(errorCode,null,false),GENERAL_ERROR_SQLSTATE);
    }

    public SQLException createException(int errorCode) {
        return createErrorWithCodeOnly(errorCode);
    }

    public SQLException createExceptionWithArgs(int errorCode, String[] params) {
        return createErrorWithParamsOnly(errorCode, params);
    }

    public String getMessage(int errorCode) {
        return messages.getMessage(errorCode, null, false);
    }

    public SQLException create(int errorCode, String[] params) {
        return createErrorWithParamsOnly(errorCode, params);
    }

    public SQLException createWithState(int errorCode, String sqlState) {
        return createErrorWithState(errorCode, sqlState);
    }

    /**
     *  Translate a socket Exception:
     * 
     * @param ex high level exception
     * @return SQLException
     */
    public SQLException translateException (Exception ex) {
        // Vendor codes are read only from a VendorErrorException. Any other exception keeps
        // NO_VENDOR_CODE and reaches the default branch of the switch below.
        int isVendor = 0;
        int vendorCode= NO_VENDOR_CODE;
        boolean disconnectable = false;
        String disconnectMessage = null;

        VendorErrorException eve = null;

        if (ex instanceof VendorErrorException) {
            eve = (VendorErrorException) ex;
            isVendor = 1;
            vendorCode = eve.getVendorCode();
            disconnectable = eve.isDisconnectable();
        }
        
        if (ex instanceof IOException) {
            // The reference text is the message of a VendorErrorException built with 1046 and
            // empty text. It is built once and kept in the static field.
            if (ioErrorMessage == null) { 
                VendorErrorException ee = new VendorErrorException(1046, "");
                ioErrorMessage = ee.getMessage();
            }
            
            String message = ex.getMessage();

            if (null != message) {
                // An IOException counts as a disconnect only when its message matches that text
                // exactly. A null message leaves disconnectable unchanged.
                disconnectable = message.equals(ioErrorMessage);
            }
         }


        switch (vendorCode) {
            case 1018:
                // translateExceptionWithState reports 08S01 instead of the given state when the
                // exception is disconnectable.
                return translateExceptionWithState(ex,"08S01");
            case 1069:
                // This returns a two-link chain, 6191 with 08S01 first and then 6192 with HYT00.
                // Building 6191 with an 08 state marks any linked connection closed.
                SQLException e1 = createErrorWithState(6192, "HYT00");
                SQLException e2 = createErrorWithState(6191, "08S01");
                e2.setNextException(e1);

                return e2;
            case 1001:
                // If the exception is disconnectable, translateExceptionWithState reports 08S01
                // instead of 08006.
                return translateExceptionWithState(ex,"08006");
            
            // This case builds the exception directly, so it is not logged and cannot close the
            // connection.
            case 1029:
                // Socket timed out
                return new DriverSQLException("SOCKETTIMEOUT", "HYT00", vendorCode);                
        default:
            // Reached for every vendor code not listed above and for all exceptions that are not
            // vendor exceptions.
            if (disconnectable) {
                // Some sort of connection problem
                return translateExceptionWithState(ex,"08S01");
            }
            // If this connection returns vendorcodes and vendor code info available, then
            // reference the original socket error
            if ((isVendor != 0) && (returnVendorCode)) {
                // eve is non-null here because isVendor is only set together with it. The vendor
                // code attached is the one ex carries.
                return createExceptionWithStateAndCode(NO_VENDOR_CODE, messages.formatMessage(ex.getMessage(), null, false),GENERAL_ERROR_SQLSTATE, eve.getVendorCode());
            }
            else
                switch (vendorCode) {
                    // Vendor code 1070 implies a VendorErrorException, so this case runs only when
                    // returnVendorCode is false.
                    case 1070: {
                        // Translate NTLM vendor codes into textual error messages
                        int intMsg = 0;
                        try {
                             // A null or non-numeric message throws NumberFormatException and
                             // leaves intMsg at 0, which matches no NTLM constant.
                             intMsg = Integer.parseInt(ex.getMessage());
                        } catch (NumberFormatException e) {
                            // An unparsable code ends up as an unknown error code
                        }
                        
                        String sqlState;
                        // Each known code replaces this text. The default appends the raw message,
                        // so abc gives "Unknown error code:abc" and a null message gives "Unknown
                        // error code:null".
                        disconnectMessage = "Unknown error code:";
                        
                        switch (intMsg){
                            case NTLM_NO_MEMORY_CODE:
                                sqlState = "HY001";
                                disconnectMessage = "NTLM authentication failed due to insufficient memory";
                                break;
                            case NTLM_INTERNAL_ERROR_CODE:
                                sqlState = "HY000";
                                disconnectMessage = "NTLM authentication failed due to unknown internal error.";
                                break;
                            case NTLM_LOGON_DENIED_CODE:
                                sqlState = "28000";
                                disconnectMessage = "NTLM authentication logon denied.";
                                break;    
                            case NTLM_INVALID_HANDLE_CODE:
                                sqlState = "HY000";
                                disconnectMessage = "NTLM authentication failed due to an invalid handle.";
                                break;
                            case NTLM_INVALID_TOKEN_CODE:
                                sqlState = "HY000";
                                disconnectMessage = "NTLM authentication failed due to an invalid or corrupt token.";
                                break;
                            case NTLM_NO_AUTHORITY_CODE:
                                sqlState = "08001";
                                disconnectMessage = "No authority could be contacted for NTLM authentication.";
                                break;
                            case NTLM_NO_CREDENTIALS_CODE:
                                sqlState = "08001";
                                disconnectMessage = "No credentials available for NTLM authentication.";
                                break;
                            case NTLM_UNKNOWN_TARGET_CODE:
                                sqlState = "08001";
                                disconnectMessage = "NTLM authentication failed due to unknown target.";
                                break;
                            case NTLM_UNSUPPORTED_ATTRIBUTE_CODE:
                                sqlState = "HY000";
                                disconnectMessage = "Unsupported NTLM authentication attribute.";
                                break;
                            case NTLM_MUTUAL_AUTH_FAILED_CODE:
                                sqlState = "08001";
                                disconnectMessage = "NTLM mutual authentication failed.";
                                break;
                            default:
                                sqlState = "HY000";
                                disconnectMessage += ex.getMessage();
                                break;
                            }
                        
                        // e2 is the variable declared under case 1069. All labels of the outer
                        // switch share one scope, and e2 is assigned here before it is read. Error
                        // code 1070 matches no typed case, so the SQLSTATE alone picks the class,
                        // such as SQLInvalidAuthorizationSpecException for 28000.
                        e2 = createExceptionNoLog(1070, messages.formatMessage(disconnectMessage, null, false), sqlState);

                        return e2;                        
                    }                    
                    // Keeps the original message, with the general SQLSTATE and no vendor code.
                    default:
                        // Create an Exception without vendor code
                        return createExceptionNoLog(NO_VENDOR_CODE, messages.formatMessage(ex.getMessage(), null, false),GENERAL_ERROR_SQLSTATE);
                     
                }
        }
    }
    
   
    /**
     * Translate an exception and use the supplied sqlstate:
    
     * @param e Exception
     * @param sqlState error sqlstate
     * @return SQLException
     */
    public SQLException translateExceptionWithState (Exception e, String sqlState) {
        // The supplied sqlState is used unless the exception is disconnectable, which gives 08S01,
        // or carries vendor code 1029.
        int vendorCode= NO_VENDOR_CODE;
        int isVendor= 0;
        VendorErrorException vee = null;
        boolean disconnectThis = false;
        
        if (e instanceof VendorErrorException) {
            vee = (VendorErrorException) e;
            isVendor = 1;
            vendorCode = vee.getVendorCode();
            disconnectThis = vee.isDisconnectable();
        }
        
        switch (vendorCode) {
        // The timeout result is built without an SQLSTATE or vendor code and bypasses logging and
        // connection closing.
        case 1029:
            // Socket timed out
            return new DriverSQLException("SOCKETTIMEOUT");
        default:
            // Some sort of connection problem
            if (disconnectThis) {
                // 08S01 takes priority over the caller's state, so the connection linked by
                // setConnection is marked closed.
                return createExceptionNoLog(NO_VENDOR_CODE, messages.formatMessage(e.getMessage(), null, false),"08S01");
            }
            // If this connection returns vendorcodes and vendor code info available, then
            // reference the original socket error
            else if ((isVendor != 0) && (returnVendorCode)) {
                return createExceptionWithStateAndCode(NO_VENDOR_CODE, messages.formatMessage(e.getMessage(), null, false),sqlState, vee.getVendorCode());
            } else {
                // Create an Exception without vendor code
                return createExceptionNoLog(NO_VENDOR_CODE, messages.formatMessage(e.getMessage(), null, false),sqlState);
            }
        }
    }
    


    /**
     * Translate an exception and use the supplied sqlstate and vendor code:

     * @param e Exception
     * @param sqlState error sqlstate
     * @param vendorCode vendor error code
     * @return SQLException
     */
    public SQLException translateExceptionWithStateAndCode (Exception e, String sqlState, int vendorCode) {
        // The vendorCode argument is attached to every result except the 1029 timeout. The
        // exception's own vendor code only selects that case.
        int vendorTransCode = NO_VENDOR_CODE;
        int isVendor= 0;
        VendorErrorException vee = null;
        
        if (e instanceof VendorErrorException) {
            vee = (VendorErrorException) e;
            isVendor = 1;
            vendorTransCode = vee.getVendorCode();
        }
        
        switch (vendorTransCode) {
        case 1029:
            // Socket timed out
            return new DriverSQLException("SOCKETTIMEOUT");
        default:
                return createExceptionWithStateAndCode(NO_VENDOR_CODE, messages.formatMessage(e.getMessage(), null, false),sqlState, vendorCode);
        }
    }
    
   /**
     * Set the verbose mode for all logging activity:
    
     * @param newState true for verbose
     */
    public void setVerbose (boolean newState) {
        verbose = newState;
    }
	
    /**
     * Returns true if verbose mode is active:
     * 
     * @return true if verbose mode is active
     */
    public boolean getVerbose() {
        return verbose;
    }
    
    /*
     * IMPLEMENTATION SECTION
     */
    
     /**
     * Build a chain of exception objects by linking a srcE to a dstE.
     *
     * @param chainMode This indicates how a given new SQLException should be linked 
     *         <br> into a chain of SQLExceptions. Possible values are:
     *               CHAIN_MODE_FIRST indicates that dstE should become the first
     *                   SQLException in the chain.
     *               CHAIN_MODE_LAST  indicates that dstE should become the last
     *                   SQLException in the chain.     
     * @param       srcE the existing SQLException chain, may be null.
     * @param       dstE the new SQLException to chain.
     * @return SQLException objectct which graphs a chain of SQLExceptions.
     * 
     */
    private SQLException chainExceptions (SQLException srcE, SQLException dstE, int chainMode) {
        
        // With a null srcE the new exception is returned alone, whatever chainMode is.
        SQLException result = dstE;
        
        if (srcE != null) {
            // Return the graph which contains srcE as the last node.
            if (chainMode == CHAIN_MODE_FIRST) {
                // dstE is new, so srcE and everything after it follow dstE directly.
                dstE.setNextException(srcE);
            }
            else {
                // Add the new SQLException to the chain of SQLExceptions after
                // <i>all</i> other chained exceptions.
                
                UtilDebug.assertTrue("Bad chain value specified",chainMode == CHAIN_MODE_LAST);
                
                // setNextException appends at the end of srcE's chain, and srcE stays the head.
                // Any mode other than CHAIN_MODE_FIRST reaches this branch once the assertion
                // passes.
                srcE.setNextException(dstE);
                result = srcE;
            }
        }
        
        return result;
    }

    private SQLException buildException(int code, String message, String sqlState, int vendorCode, boolean hasVendorCode){
        SQLException result = null;
        
        ImplConnection ctx = null;

        if(null != this.connection) {
            ctx = this.connection.implConnection;
        }
        
        LogRecordBuilder flow = null;

        if( null != ctx ) {
            flow = ctx.getLoggingContext();
        }
        
        // Logging happens only when a connection is linked, it has a logging context, and CONFIG
        // is loggable. Otherwise the exception is just built.
        if ((null != flow) && (flow.isLoggable(Level.CONFIG))){
            result = logException(this.connection.implConnection, buildTypedException(code,message, sqlState, vendorCode, hasVendorCode),vendorCode);
        }
        else{
            result = buildTypedException(code,message, sqlState, vendorCode, hasVendorCode);
        }
        
        return result;
    }
    
    protected SQLException buildTypedException(int code, String message, String sqlState, int vendorCode, boolean hasVendorCode){
        // sqlState must not be null. Any SQLSTATE of class 08 marks the linked connection closed,
        // as state 1, and closes it once.
        if(this.connection != null && sqlState.startsWith("08")) {
            ImplConnection ctx = this.connection.implConnection;

            if(null != ctx) {
                // Computed before the state change, so a connection already in state 1 is not
                // closed again.
                boolean needsClose = (ctx.connectionState != 1);

                // Mark the connection as closed.
                ctx.setConnectionState(1);

                // The state is set before close, so any 08 error built during close finds state 1
                // and skips a second close. Close failures are dropped so the original error is
                // still returned.
                if(needsClose) {
                    try{
                        ctx.close();
                    }
                    catch( Exception closeExc ) { }
                }
            }
        }
        
        SQLException result = null;
        if(hasVendorCode){
            // Verbose mode returns a DriverSQLException for every code and state, bypassing the
            // typed subclasses below.
            if(verbose){
                //Common Verbose message
                result = new DriverSQLException(message,sqlState, vendorCode);
            }
        }
        else{
            if(verbose){
                result = new DriverSQLException(message, sqlState);
            }
        }
        
        if(null == result){
            // Error codes 6003, 6189, 6109 and 6085 pick their class regardless of SQLSTATE. All
            // other codes go by SQLSTATE class.
            switch(code){
                case 6003:
                case 6189:
                case 6109:{
                    if( hasVendorCode ){
                        result = new SQLFeatureNotSupportedException(message,sqlState,vendorCode);
                    }
                    else{
                        result = new SQLFeatureNotSupportedException(message,sqlState);
                    }    
                    break;
                }
                case 6085:{
                    if( hasVendorCode ){
                        result = new SQLTimeoutException(message,sqlState,vendorCode);
                    }
                    else{
                        result = new SQLTimeoutException(message,sqlState);
                    }    
                    break;
                }
                default:{
                    // The prefixes follow the standard SQLSTATE classes: 08 connection, 22 data,
                    // 23 integrity constraint, 28 authorization, 42 syntax or access rule, 40
                    // transaction rollback. Any other class becomes a plain SQLException.
                    if(sqlState.startsWith("08")){
                        if( hasVendorCode ){
                            result = new SQLNonTransientConnectionException(message , sqlState, vendorCode);
                        }
                        else{
                            result = new SQLNonTransientConnectionException(message , sqlState);
                        }    
                    }
                    else if(sqlState.startsWith("22")){
                        if( hasVendorCode ){
                            result = new SQLDataException(message , sqlState, vendorCode);
                        }
                        else{
                            result = new SQLDataException(message , sqlState);
                        }    
                    }
                    else if(sqlState.startsWith("23")){
                        if( hasVendorCode ){
                            result = new SQLIntegrityConstraintViolationException(message , sqlState, vendorCode);
                        }
                        else{
                            result = new SQLIntegrityConstraintViolationException(message , sqlState);
                        }    
                    }
                    else if(sqlState.startsWith("28")){
                        if( hasVendorCode ){
                            result = new SQLInvalidAuthorizationSpecException(message , sqlState, vendorCode);
                        }
                        else{
                            result = new SQLInvalidAuthorizationSpecException(message , sqlState);
                        }    
                    }
                    else if(sqlState.startsWith("42")){
                        if( hasVendorCode ){
                            result = new SQLSyntaxErrorException(message , sqlState, vendorCode);
                        }
                        else{
                            result = new SQLSyntaxErrorException(message , sqlState);
                        }     
                    }
                    else if(sqlState.startsWith("40")){
                        if( hasVendorCode ){
                            result = new SQLTransactionRollbackException(message , sqlState, vendorCode);
                        }
                        else{
                            result = new SQLTransactionRollbackException(message , sqlState);
                        }    
                    }
                    else{
                        if( hasVendorCode ){
                            result = new SQLException(message , sqlState, vendorCode);
                        }
                        else{
                            result = new SQLException(message , sqlState);
                        }    
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Common exception generation routine:
     * 
     * @param errorCode error code
     * @param message the message for the exception
     * @param sqlState error sqlstate
     * @return SQLException
     */    
    private SQLException createExceptionWithState(int errorCode, String message, String sqlState) {
        // The error code doubles as the vendor code and is attached only when returnVendorCode is
        // true.
        return buildException(errorCode,message,sqlState,errorCode,getReturnVendorCode());
    }
    
     /**
     * Common exception generation routine (with vendor error code):
     * 
     * @param errorCode error code
     * @param message the message for the exception
     * @param sqlState error sqlstate
     * @param vendorCode vendor error code
     * @return SQLException
     */    
    private SQLException createExceptionWithStateAndCode(int errorCode, String message, String sqlState, int vendorCode) {
        // vendorCode is always attached, and errorCode only selects the typed subclass.
        return buildException(errorCode,message,sqlState,vendorCode,true);
    }

     /**
     * Common exception generation routine (without vendor error code):
     * 
     * @param errorCode error code
     * @param message the message for the exception
     * @param sqlState error sqlstate
     * @return SQLException
     */      
    private SQLException createExceptionNoLog(int errorCode, String message, String sqlState) {
        // No vendor code is attached. The result is still logged by buildException when CONFIG
        // logging is on.
        return buildException(errorCode, message, sqlState, 0, false);
    }
    
    /*
     * Determine if user can obtain vendor codes
     * @return true if the driver's properties file sets returnVendorCode=\"true\" 
     * 
     */
    private boolean isVendorCodeEnabled(String bDriverName) throws SQLException{
        // For the driver name PostgreSQL this loads class
        // com.zalmeto.aperturedatastudio.jdbc.postgresql.PostgreSQLDriver and reads
        // postgresql.properties. A null name throws NullPointerException.
        String strDriverName = bDriverName.toLowerCase();
        String clsD        = "com.zalmeto.aperturedatastudio.jdbc." + strDriverName + '.';
        String dN = bDriverName;
        boolean result = false;
        try{
            PropertiesLoader pL = new PropertiesLoader(Class.forName(clsD + dN + "Driver"), strDriverName + ".properties");
            Properties bDProps = pL.getProperties();
            // Only the text true, in any letter case, enables vendor codes. An absent key counts
            // as false.
            result = bDProps.getProperty("returnVendorCode", "false").equalsIgnoreCase("true") ? true : false;
        }
        catch( VendorErrorException derv ) {
            // Load failures reported as VendorErrorException are rethrown as SQLException, while a
            // missing driver class just means false.
            throw translateException(derv);
        }
        catch(java.lang.ClassNotFoundException classExc){
           result = false;
        }
        
        return result;
    } 
    
    /**
     * Logs an exception that is being thrown out of the driver. This may, or may not,
     * actually write the exception to the log. This will be determined by the
     * configuration of the logging facilities.
     * 
     * @param lCtx
     *            connection whose logging context is used.
     * @param excObj
     *            Exception being thrown. Cannot be null.
     * @param cNumber
	 *            vendor code logged with the exception.
     * @return excObj is returned to the caller.
     */    
    public SQLException logException(ImplConnection lCtx, SQLException excObj, int cNumber) {
      // lCtx must not be null. A null logging context means nothing is logged.
      LoggingContext ctx = lCtx.getLoggingContext();
      if( null != ctx ) {
        LogRecordBuilder flow = ctx.getRecordBuilder();
        Logger log = flow.getLogger();
        
        // The logger itself is checked, separately from the check in buildException.
        if( log.isLoggable(Level.CONFIG) ) {
            flow.begin("SQL Exception")
                .addString("sqlState",excObj.getSQLState())
                .addValue("errorCode",excObj.getErrorCode())
                .addValue("vendorCode",cNumber)
                .addThrowable(excObj,true)
                .logFrom("BaseExceptions.logException");
          // Exceptions selected by shouldDump get an extra DUMP_ALERT line at CONFIG level.
          if(ctx.shouldDump(excObj)) {
            flow.getLogger().log(Level.CONFIG,"**DUMP_ALERT**");
          }
         }
      }
        
      // excObj is returned unchanged so the caller can throw the result directly.
      return excObj;
    }
  
}
