/*
 * Logs in with a two-round challenge-response exchange on one socket. The first round sends a
 * getnonce request and takes the nonce string from the single reply document. The second round
 * sends an authenticate request built from that nonce and checks the reply's ok flag. Both rounds
 * use the inherited send, read and row helpers, and resetCursorState is called between them,
 * before the second send. A reply holding more than one document raises error 9542, and a reply
 * whose ok field is not true becomes an exception that carries the server's errmsg when one is
 * found.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.SocketConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;

class CrAuthCommand extends Authenticator {

    /**
     * Create an authentication command object.
     */
    CrAuthCommand(MongoDBSession sess, SocketConnection socket)
    {
        super(sess, socket);
    }

    /** The byte sequence that matches the nonce field. */
    private static final byte[] NONCE_KEY = new byte[] { 'n', 'o', 'n', 'c', 'e' };

    /** The byte sequence that matches the error message field. */
    private static final byte[] ERRMSG_KEY = new byte[] { 'e', 'r', 'r', 'm', 's', 'g' };

    /**
     * Authenticate the user against the given database.
     *
     * @param db name of the database to authenticate against
     * @throws PhoenixException
     */
    @Override
    public void authenticate(String db) throws PhoenixException
    {
        String errMsg = null;
        String nonce = null;

        // First we must have the nonce. Retrieve it from the database by sending a getnonce
        // command. Parse the reply to find the nonce string replied with.
        AuthCommandBuilder cmd = new AuthCommandBuilder(session);
        sendMessage(cmd.getNonceRequest(db));	// Build and send the getnonce command.
        readReply(requestId - 1);
        // The nonce stays empty when the reply has no document, or when the nonce field is absent,
        // is not a string or fails to decode; the authenticate request is still sent with that
        // empty value.
        nonce = ""; //$NON-NLS-1$
        if (0 < batchCount)
        {
            BsonDocumentReader docReader = new BsonDocumentReader();
            readRow(docReader);
            if (1 == batchCount)
            {
            	byte [] msg = docReader.getBuffer();
                // A reply whose ok field is not true ends the login here. The errmsg text is
                // included only when that field exists and is not BSON null.
                if (!isTrueValue(msg, docReader.findField(okKey)))
                {
                    int[] offAndSize = docReader.findFieldByName(ERRMSG_KEY);
                    if (null != offAndSize && BsonType.NULL_TYPE != msg[offAndSize[0]])
                    {
                        // A BSON string value is a 4-byte length, the bytes and a trailing zero,
                        // so the text starts 4 bytes in and is the value size minus 5 long; for
                        // "abc" the value is 8 bytes and 3 are read.
                        errMsg = new String(msg, offAndSize[1]+4, offAndSize[2]-5);
                        throw errorFactory.commandNotOk("GetNonce command failed in executeAuthenticateDb: " + errMsg);
                    }
                    else
                    {
                        throw errorFactory.commandNotOk("GetNonce command failed in executeAuthenticateDb.");
                    }
                }

                int[] offAndSize = docReader.findFieldByName(NONCE_KEY);
                String hexNonce = null;
                if (null != offAndSize && BsonType.STRING_TYPE == msg[offAndSize[0]])
                {
                    // A decode failure is swallowed and leaves the nonce empty instead of aborting
                    // the login.
                    try { hexNonce = this.connection.bufferPool.decodeString(msg, offAndSize[1]+4, offAndSize[2]-5); } catch (LoadException e) { hexNonce = null; }
                    if (null != hexNonce)
                    {
                        nonce = hexNonce.toString();
                    }
                }
            }

            // With more than one document only the first row has been read, and it is not examined
            // before the error is thrown.
            if (1 < batchCount)
            {
                throw ErrorFactory.error(9542);
            }
        }

        // Now call the authenticate command using the nonce and user name and password.
        resetCursorState();
        AuthCommandBuilder authCmd = new AuthCommandBuilder(session);
        sendMessage(authCmd.authenticateRequest(db, nonce));
        readReply(requestId - 1);
        if (1 < batchCount)
        {
            throw ErrorFactory.error(9542);
        }
        else if (0 < batchCount)
        {
            int code = 0;
            int offAndSize[];

            BsonDocumentReader docReader = new BsonDocumentReader();
            readRow(docReader);
            if (1 == batchCount)
            {
            	byte [] msg = docReader.getBuffer();

                // The code is read before the ok check so it can go into the failure exception; it
                // stays 0 when the reply has no code field.
                offAndSize = docReader.findField(codeKey);
                if (null != offAndSize)
                {
                    code = BsonDocumentReader.readInt32(msg, offAndSize[1]);
                }

                // Only a true ok value lets the method return normally.
                if (!isTrueValue(msg, docReader.findField(okKey)))
                {
                    offAndSize = docReader.findFieldByName(ERRMSG_KEY);
                    if (null != offAndSize)
                    {
                        errMsg = new String(msg, offAndSize[1]+4, offAndSize[2]-5);
                        throw errorFactory.bsonError("Authentication FAILED for database name: " + db + ", with error: " + errMsg + ".", code);
                    }
                }
                else
                {
                    return;
                }
            }
            // Reached when ok is not true and the reply has no errmsg field.
            throw errorFactory.commandNotOk("Authentication command failed in executeAuthenticateDb.");
        }
    }
}
