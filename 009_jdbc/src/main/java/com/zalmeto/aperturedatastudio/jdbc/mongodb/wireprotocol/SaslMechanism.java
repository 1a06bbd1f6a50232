package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;

/**
 * The interface implemented by each SASL mechanism.
 */
public interface SaslMechanism {
    /**
    * Get the name of the mechanism.
    *
    * @return the name of the mechanism
    */
    String getName();

    /**
     * Initialize or reset the mechanism.
     *
     * @throws LoadException
     */
    void initialize() throws LoadException;

    /**
     * Get the next payload that will be sent to the server.
     *
     * @return the payload to send
     * @throws LoadException
     */
    byte[] getPayload() throws LoadException;

    /**
     * Process the response payload received from the server
     *
     * @param data  the payload returned from the server
     * @return  boolean true if the response is a success, else false to finish the authentication attempt
     * @throws LoadException
     */
    boolean processResponse(byte[] data) throws LoadException;

    /**
     * Perform any cleanup that should occur at the end of the session, either on completion,
     * failure or cancellation.
     */
    void cleanup();

    /**
     * Get any message for the user. This would likely explain
     * why the authentication attempt failed.
     *
     * @return any message returned back to the user.
     */
    String getErrorMessage();
}
