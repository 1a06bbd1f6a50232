/*
 * Builds SchemaException objects for the RightNow adapter, each pairing a message with a SQLSTATE
 * string and a numeric error code. Callers catch SOAP faults, I/O, HTTP client, parser,
 * privileged-action or utility exceptions, or detect bad values, then call the matching method and
 * throw what it returns. Several methods first log the cause at CONFIG level through the logger
 * handed to the superclass constructor. The static predicates isSoftLimitError and
 * isPoorPerformanceError let callers classify an error code or an exception afterwards.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapFault;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowutil.LogUtil;
import com.zalmeto.aperturedatastudio.rightnowutil.MessageException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Right Now specific error factory to handle different error types.
 */
public class RightNowErrorFactory extends ErrorFactory {
	
	private static String revision = "$Revision$";
	
	static final String SQLSTATE_LINK_FAILURE = "08S01";
	/**
	 * HY000 is the default state for most methods here, and isPoorPerformanceError compares an
	 * exception's getSourceName() with this value.
	 */
	public static final String SQLSTATE_GENERAL_ERROR = "HY000";
	static final String SQLSTATE_TIMEOUT = "HYT00";
	static final String SQLSTATE_CONNECTION_TIMEOUT = "HYT01";

	static final String SQLSTATE_INVALID_AUTHORIZATION = "28000";
	static final String SQLSTATE_INTEGRITY_VIOLATION = "23000";
	static final String SQLSTATE_SERVER_REJECTED = "08004";
	static final String SQLSTATE_NUMERIC_OUT_OF_RANGE = "22003";
	static final String SQLSTATE_STRING_TRUNCATION = "22001";
	static final String SQLSTATE_DATA_EXCEPTION = "22000";
	static final String SQLSTATE_INVALID_DATETIME = "22007";
	static final String SQLSTATE_NOT_NULL_VIOLATION = "23502";
	static final String SQLSTATE_COLUMN_NOT_ALLOWED = "42808";
	static final String SQLSTATE_DATETIME_OVERFLOW = "22008";
	
	/**
	 * Codes from 10001 up cover SOAP and query problems, and 11000 up cover transport and utility
	 * failures. Five methods share ERROR_CODE_GENERIC, so only their SQLSTATE tells them apart.
	 */
	private static final int ERROR_CODE_SOAP_FAULT = 10001;
	private static final int ERROR_CODE_SOAP_REQUEST = 10002;
	private static final int ERROR_CODE_SOAP_RESPONSE = 10003;
	private static final int ERROR_CODE_PRIVILEGED_ACTION = 10004;
	private static final int ERROR_CODE_SOAP_RESULT = 10005;
	
	private static final int ERROR_CODE_GENERIC = 10006;
	private static final int ERROR_CODE_MISSING_COLUMN = 10007;
	private static final int ERROR_CODE_COLUMN_NOT_ALLOWED = 10008;
	private static final int ERROR_CODE_OBJECT_NOT_ALLOWED = 10009;
	private static final int ERROR_CODE_PARSER_CONFIGURATION = 10010;
	public static final int ERROR_CODE_PARSING = 10011;
	
	/**
	 * isSoftLimitError accepts this code and also the literal 179.
	 */
	public static final int ERROR_CODE_SOFT_LIMIT = 10014;
	
	public static final int ERROR_CODE_POOR_PERFORMANCE = 10015;
	
	static final int ERROR_CODE_IO = 11000;
	static final int ERROR_CODE_CLIENT_PROTOCOL = 11001;
	static final int ERROR_CODE_CONNECTION = 11002;
	static final int ERROR_CODE_AUTHENTICATION = 11003;
	static final int ERROR_CODE_UNKNOWN_HOST = 11006;
	static final int ERROR_CODE_RESERVED = 11007;
	static final int ERROR_CODE_UTIL = 11008;
	
	private static final String MISSING_COLUMN_MESSAGE = "Missing required column, %s.";
	private static final String COLUMN_NOT_ALLOWED_MESSAGE = "Column %s is not allowed in %s.";
	private static final String OBJECT_NOT_ALLOWED_MESSAGE = "Object %s is not allowed in %s.";
	private static final String DATETIME_OVERFLOW_MESSAGE = "Datetime field overflow: %s.";
	
	/**
	 * Takes four arguments, with the name used twice: ("Limit", 5000, 1000) gives "The given Limit
	 * value of 5000 is greater than the maximum value 1000, as defined by the service.  Limit will
	 * be reduced to the maximum value."
	 */
	private static final String VALUE_EXCEEDS_MAXIMUM_MESSAGE = 
		  "The given %s value of %d is greater than the maximum value %d, as defined by the service."
		+ "  %s will be reduced to the maximum value.";
	
	/**
	 * ("Timeout", 0, 0) formats as "The given Timeout value of 0 is invalid.  Please use a value
	 * greater than 0"; both numeric arguments must be integers for %d.
	 */
	private static final String VALUE_INVALID_MESSAGE = 
		"The given %s value of %d is invalid.  Please use a value greater than %d";
	
	private static final String UNSUPPORTED_SITE_MESSAGE = 
	    "Connections to sites prior to February 2014 are not supported.  Connection failed.";
		
	public static final String PARSING_ERROR_MESSAGE = "Parsing error.";
	public static final String INVALID_QUERY_DATABASE_OPTION_MESSAGE = "'%s' is an invalid value for the query database option.";
	public static final String READ_ONLY_QUERY_DATABASE_OPTION_MESSAGE = "The '%s' value for the query database option is only valid in read-only mode.";
	
	/**
	 *  Utility method to determine if a SQL exception is a soft limit.
	 *  
	 * @param errorCode the error code to check if it is a soft limit error
	 * @return whether this error is a soft limit error
	 */
	public static boolean isSoftLimitError(int errorCode) {
		// For example, 10014 and 179 return true, while 10015 returns false.
		return errorCode == ERROR_CODE_SOFT_LIMIT || errorCode == 179;
	}

    /**
     * Construct error factory.
     * 
     * @param logger The logger to use when logging error messages.
     */
    public RightNowErrorFactory(Logger logger)
    {
        super(logger);
    }    
    
    /**
     * The fault string becomes the exception message, and the fault itself is logged as the
     * throwable only when CONFIG is enabled; the result carries HY000 and code 10001.
     */
    public SchemaException soapFaultError(SoapFault e)
    {
        String message = e.getFaultString();
        String sqlState = SQLSTATE_GENERAL_ERROR;
        
        if (logger.isLoggable(Level.CONFIG)) {
        	logger.log(Level.CONFIG, message, e);
        }
        
        return new SchemaException(message, sqlState, ERROR_CODE_SOAP_FAULT);
    }    
    
    /**
     * Same flow as soapFaultError, but tagged with code 10002.
     */
    public SchemaException soapRequestError(SoapFault e)
    {
        String message = e.getFaultString();
        String sqlState = SQLSTATE_GENERAL_ERROR;
        
        if (logger.isLoggable(Level.CONFIG)) {
        	logger.log(Level.CONFIG, message, e);
        }
        
        return new SchemaException(message, sqlState, ERROR_CODE_SOAP_REQUEST);
    }  
    
    /**
     * Same flow as soapFaultError, but tagged with code 10003.
     */
    public SchemaException soapResponseError(SoapFault e)
    {
        String message = e.getFaultString();
        String sqlState = SQLSTATE_GENERAL_ERROR;
        
        if (logger.isLoggable(Level.CONFIG)) {
        	logger.log(Level.CONFIG, message, e);
        }
        
        return new SchemaException(message, sqlState, ERROR_CODE_SOAP_RESPONSE);
    }   
    
    /**
     * The caller's message is the log text, and the parameter is sqlState, code and message joined
     * with no separators, so ("HY000", 10006, "Bad") logs a parameter of "HY00010006Bad".
     */
    public SchemaException customError (String sqlState, int errorCode, String message) 
    {
        if (logger.isLoggable(Level.CONFIG)) {
	        logger.log(Level.CONFIG, message, sqlState + String.valueOf(errorCode) + message);
        }
        return new SchemaException(message, sqlState, errorCode);
    }
    
    /**
     * Unlike customError, this passes the concatenated text straight to LogUtil with no isLoggable
     * check here.
     */
    public SchemaException customErrorQuiet (String sqlState, int errorCode, String message) 
    {
        LogUtil.log(Level.CONFIG, logger, sqlState + String.valueOf(errorCode) + message);
        return new SchemaException(message, sqlState, errorCode);
    }
    
    /**
     * The exception's getMessage() is used as is, and the full exception is passed to LogUtil for
     * logging.
     */
    public SchemaException privilegedActionError(PrivilegedActionException e) {
        String message = e.getMessage();
        String sqlState = SQLSTATE_GENERAL_ERROR;
        
        LogUtil.log(logger, Level.CONFIG, message, e);
        
        return new SchemaException(message, sqlState, ERROR_CODE_PRIVILEGED_ACTION);
    }
    
    /**
     * Unlike the other SOAP methods, this logs nothing and only wraps the fault string with code
     * 10005.
     */
    public SchemaException soapResultError(SoapFault e)
    {
        String message = e.getFaultString();
        String sqlState = SQLSTATE_GENERAL_ERROR;
        
        return new SchemaException(message, sqlState, ERROR_CODE_SOAP_RESULT);
    }
    
    /**
     * Returns state 22007 with the generic code; datetimeOverflowError (22008) and dataError
     * (22000) follow the same shape.
     */
    public SchemaException invalidDateTimeError(Exception e)
    {
    	String message = e.getMessage();
    	String sqlState = SQLSTATE_INVALID_DATETIME;
    	
    	return new SchemaException(message, sqlState, ERROR_CODE_GENERIC);
    }
    
    public SchemaException datetimeOverflowError(String columnName)
    {
    	// ("CreatedTime") yields "Datetime field overflow: CreatedTime."
    	String message = String.format(DATETIME_OVERFLOW_MESSAGE, columnName);
    	String sqlState = SQLSTATE_DATETIME_OVERFLOW;
    	
    	return new SchemaException(message, sqlState, ERROR_CODE_GENERIC);
    }
    
    /**
     * Returns HY000 with the generic code, so the message is the only thing that marks a value
     * above the service maximum.
     */
    public SchemaException valueExceedsMaximumError(String name, int value, int maximum) {
    	String message = String.format(VALUE_EXCEEDS_MAXIMUM_MESSAGE, name, value, maximum, name);
    	String sqlState = SQLSTATE_GENERAL_ERROR;
    	
    	return new SchemaException(message, sqlState, ERROR_CODE_GENERIC);
    }
    
    public SchemaException valueInvalidError(String name, int value, int goodValue) {
    	String message = String.format(VALUE_INVALID_MESSAGE, name, value, goodValue);
    	String sqlState = SQLSTATE_GENERAL_ERROR;
    	
    	return new SchemaException(message, sqlState, ERROR_CODE_GENERIC);
    }
    
    public SchemaException dataError(Exception e)
    {
    	String message = e.getMessage();
    	String sqlState = SQLSTATE_DATA_EXCEPTION;
    	
    	return new SchemaException(message, sqlState, ERROR_CODE_GENERIC);
    }
    
    /**
     * Logs the configuration failure through LogUtil, then returns HY000 with code 10010.
     */
    public SchemaException parserConfigurationError(ParserConfigurationException e)
    {
        String message = e.getMessage();
        String sqlState = SQLSTATE_GENERAL_ERROR;
        
        LogUtil.log(logger, Level.CONFIG, message, e);
        
        return new SchemaException(message, sqlState, ERROR_CODE_PARSER_CONFIGURATION);
    }
    
    /**
     * Uses the not-null violation state 23502, so ("Name") yields "Missing required column, Name."
     */
    public SchemaException missingColumnError(String column)
    {
        String message = String.format(MISSING_COLUMN_MESSAGE, column);
        String sqlState = SQLSTATE_NOT_NULL_VIOLATION;
        
        return new SchemaException(message, sqlState, ERROR_CODE_MISSING_COLUMN);
    }
    
    /**
     * ("Id", "Contact") formats as "Column Id is not allowed in Contact." with state 42808 and
     * code 10008.
     */
    public SchemaException columnNotAllowedError(String column, String object) 
    {
    	String message = String.format(COLUMN_NOT_ALLOWED_MESSAGE, column, object);
    	String sqlState = SQLSTATE_COLUMN_NOT_ALLOWED;
    	
    	return new SchemaException(message, sqlState, ERROR_CODE_COLUMN_NOT_ALLOWED);
    }
    
    /**
     * The second argument names the operation, as in "Object X is not allowed in update.", and the
     * state is HY000.
     */
    public SchemaException objectNotAllowedError(String object, String operation) 
    {
    	String message = String.format(OBJECT_NOT_ALLOWED_MESSAGE, object, operation);
    	String sqlState = SQLSTATE_GENERAL_ERROR;
    	
    	return new SchemaException(message, sqlState, ERROR_CODE_OBJECT_NOT_ALLOWED);
    }

    /**
     * The exception is built before logging so it can go to LogUtil with the message key and the
     * fault code. Its message is the raw fault string, which isPoorPerformanceError later checks
     * for known prefixes.
     */
    public SchemaException poorPerformanceError(SoapFault e) {
        String message = e.getFaultString();
        String faultCode = e.getFaultCode();
        SchemaException exception = new SchemaException(message, SQLSTATE_GENERAL_ERROR, ERROR_CODE_POOR_PERFORMANCE);
        LogUtil.log(Level.CONFIG, logger, "RightNowError.soapFault", faultCode, exception);
        return exception;
    }

    public SchemaException clientProtocolError(ClientProtocolException ex) {
        LogUtil.log(Level.CONFIG, logger, "RightNowError.clientProtocolException", "HTTP Client Protocol Exception", ex);
        return new SchemaException(ex.getMessage(), SQLSTATE_GENERAL_ERROR, ERROR_CODE_CLIENT_PROTOCOL);
    }

    /**
     * The exception is logged before being classified by type; isLoginConnection only matters for
     * the timeout branch.
     */
    public SchemaException ioError(IOException ex, boolean isLoginConnection) {
        LogUtil.log(Level.CONFIG, logger, "RightNowError.ioException", "IO Exception", ex);
        String message = ex.getMessage();
        // java.net.ConnectException extends SocketException, so refused connections also land
        // here. A socket failure during login gives HYT01, and at other times HYT00, both with
        // code 11000.
        if (ex instanceof SocketTimeoutException || ex instanceof ConnectTimeoutException || ex instanceof SocketException) {
            if( isLoginConnection ) {
                return new SchemaException(message, SQLSTATE_CONNECTION_TIMEOUT, ERROR_CODE_IO);
            } else {
                return new SchemaException(message, SQLSTATE_TIMEOUT, ERROR_CODE_IO);
            }
        } else if (ex instanceof UnknownHostException) {
            message = "Unknown host: " + message;
            return new SchemaException(message, SQLSTATE_GENERAL_ERROR, ERROR_CODE_UNKNOWN_HOST);
        } else {
            return new SchemaException(message, SQLSTATE_GENERAL_ERROR, ERROR_CODE_IO);
        }
    }

    /**
     * Logs the utility exception, then keeps its message with state HY000 and code 11008.
     */
    public SchemaException utilError(MessageException ex) {
        LogUtil.log(Level.CONFIG, logger, "RightNowError.utilException", "Util Exception", ex);
        return new SchemaException(ex.getMessage(), SQLSTATE_GENERAL_ERROR, ERROR_CODE_UTIL);
    }

    /**
     * Fixed message with no logging; the public constants let callers match it by code 10011.
     */
    public SchemaException parsingError() {
        return new SchemaException(PARSING_ERROR_MESSAGE, SQLSTATE_GENERAL_ERROR, ERROR_CODE_PARSING);
    }

    /**
     * Reuses code 10002 from soapRequestError, so only the fixed message separates the two.
     */
    public SchemaException unsupportedSiteError() {
        return new SchemaException(UNSUPPORTED_SITE_MESSAGE, SQLSTATE_GENERAL_ERROR, ERROR_CODE_SOAP_REQUEST);
    }
    
    /**
     * All three must hold: code 10015, source name HY000, and a message starting with one of the
     * two prefixes. A poorPerformanceError result whose fault string lacks both prefixes returns
     * false.
     */
    public static boolean isPoorPerformanceError( SchemaException error ) {
        if( error.getErrorCode() == ERROR_CODE_POOR_PERFORMANCE && error.getSourceName().equals( SQLSTATE_GENERAL_ERROR ) ) {
            String errorMessage = error.getMessage();
            if( errorMessage.startsWith( "Poor performing query - " ) ) {
                return true;
            } else if( errorMessage.startsWith( "Query not allowed to run against database specified in USE statement" ) ) {
                return true;
            }
        }
        return false;
    }
}
