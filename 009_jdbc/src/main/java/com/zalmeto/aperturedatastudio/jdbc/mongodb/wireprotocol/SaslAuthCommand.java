/*
 * Runs a SASL conversation with the server and hands each payload to a SaslMechanism. The first
 * round sends saslStart with the mechanism name, and each later round sends saslContinue with the
 * conversation id taken from the previous reply. authenticate builds the command document for each
 * round and wraps it either as an OP_MSG body tagged with $db or as a one-row query on db.$cmd,
 * depending on the session. runStep sends that command and reads ok, conversationId, done and
 * payload from the single reply document. The loop repeats until the server reports done, and
 * mechanism or server failures end it with an exception.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.SocketConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SaslAuthCommand extends Authenticator {

    private static final String authFailedMessage = "Authentication failed.";

    private SaslMechanism saslMechanism;

    private static final String PAYLOAD_NAME = "payload";
    private static final String CONVERSATION_ID_NAME = "conversationId";

    /**
     * These element objects are static, so every instance and every round shares them; the code
     * here only adds them to documents and never changes them.
     */
    private static final BsonInt32Element saslStartElement = new BsonInt32Element("saslStart", 1);
    private static final BsonInt32Element saslContinueElement = new BsonInt32Element("saslContinue", 1);
    /**
     * Used when the mechanism has no payload for a round, so each command still carries a payload
     * field.
     */
    private static final BinaryElement emptyPayloadElement = new BinaryElement(PAYLOAD_NAME, null);
    private BsonStringElement mechanismElement;

    // Used in continuing conversation.
    private static final byte[] PAYLOAD_KEY = new byte[] { 'p', 'a', 'y', 'l', 'o', 'a', 'd' };
    /**
     * Matchers over the raw key bytes, which runStep uses to locate fields in the reply.
     */
    private static final ByteKeyMatcher payloadMatcher = new ByteKeyMatcher(PAYLOAD_KEY, 0, PAYLOAD_KEY.length);
    private static final byte[] CONVERSATION_ID_KEY = new byte[] { 'c', 'o', 'n', 'v', 'e', 'r', 's', 'a', 't', 'i', 'o', 'n', 'I', 'd' };
    private static final ByteKeyMatcher conversationIdMatcher = new ByteKeyMatcher(CONVERSATION_ID_KEY, 0, CONVERSATION_ID_KEY.length);
    private static final byte[] DONE_KEY = new byte[] { 'd', 'o', 'n', 'e' };
    private static final ByteKeyMatcher doneMatcher = new ByteKeyMatcher(DONE_KEY, 0, DONE_KEY.length);

    /**
     * Holds the command for the current round and the id the server returned in the previous one;
     * the id is -1 before the first reply.
     */
    private class SaslConversationState {
        RequestMessage command;
        int conversationId;
    }

    /**
     * The defaults stay when the reply lacks a field or holds it with another type: not done, no
     * payload and an id of -1.
     */
    private class SaslStepResult {
        boolean done = false;
        byte[] payload = null;
        int conversationId = -1;
    }


    /**
     * Create an authentication command object.
     */
    SaslAuthCommand(SaslMechanism mechanism, MongoDBSession sess, SocketConnection socket)
    {
        super(sess, socket);
        saslMechanism = mechanism;
        mechanismElement = new BsonStringElement("mechanism", mechanism.getName());
    }

    @Override
    public void authenticate(String db) throws PhoenixException {
        boolean firstStep = true;

        try {
            // The mechanism is initialized once per authenticate call, before any payload is
            // requested.
            saslMechanism.initialize();
        } catch (LoadException e) {
            throw errorFactory.authenticationFailedError(db, e.getMessage());
        }

        SaslConversationState conversationState = new SaslConversationState();
        conversationState.conversationId = -1;
        do {
            // A new document is built each round because start and continue rounds carry different
            // elements.
            BsonDocument saslCommandDoc = new BsonDocument();

            if (firstStep) {
                saslCommandDoc.addElement(saslStartElement);
                saslCommandDoc.addElement(mechanismElement);
                firstStep = false;
            } else {
                saslCommandDoc.addElement(saslContinueElement);
                // If the previous reply had no integer conversationId, -1 is sent here.
                saslCommandDoc.addElement(new BsonInt32Element(CONVERSATION_ID_NAME, conversationState.conversationId));
            }

            byte[] payload = null;
            try {
                // The payload is requested on every round, after processResponse has handled the
                // previous server payload.
                payload = saslMechanism.getPayload();
            } catch (LoadException e) {
                throw errorFactory.authenticationFailedError(db, e.getMessage());
            }
            if (payload != null) {
                saslCommandDoc.addElement(new BinaryElement(PAYLOAD_NAME, payload));
            } else {
                saslCommandDoc.addElement(emptyPayloadElement);
            }

            RequestMessage saslCommandMessage;
            // The OP_MSG form names the target database inside the body through $db, while the
            // query form names it in the collection string instead.
            if (session.useOpMsg()) {
                saslCommandDoc.addElement(new BsonStringElement("$db", db));
                saslCommandMessage = new MsgMessage(session);
                ((MsgMessage) saslCommandMessage).setBody(saslCommandDoc);
            } else {
                saslCommandMessage = new QueryMessage(session);
                ((QueryMessage) saslCommandMessage).setCollectionName(db + ".$cmd");
                ((QueryMessage) saslCommandMessage).setLimit(1);
                ((QueryMessage) saslCommandMessage).setQuery(saslCommandDoc);
            }
            conversationState.command = saslCommandMessage;

            SaslStepResult saslStepResult = runStep(conversationState);

            // When done is true, any payload in that final reply is never passed to
            // processResponse.
            if (saslStepResult.done) {
                return;
            } else {
                try {
                    // processResponse receives null when the reply carried no binary payload. A
                    // false result or a LoadException fails authentication with the mechanism's
                    // own error message.
                    if (!saslMechanism.processResponse(saslStepResult.payload)) {
                        throw errorFactory.authenticationFailedError(db, saslMechanism.getErrorMessage());
                    }
                } catch (LoadException e) {
                    throw errorFactory.authenticationFailedError(db, saslMechanism.getErrorMessage());
                }
                conversationState.conversationId = saslStepResult.conversationId;
            }
        } while(true);
    }

    private SaslStepResult runStep(SaslConversationState conversationState) {
        SaslStepResult saslStepResult = new SaslStepResult();

        sendMessage(conversationState.command);
        readReply(requestId - 1);

        String errMsg = null;
        if (0 < batchCount)
        {
            BsonDocumentReader docReader = new BsonDocumentReader();
            readRow(docReader);

            if (1 == batchCount)
            {
                byte [] msg = docReader.getBuffer();
                // A reply whose ok field is not true fails the step. The errmsg text is added only
                // when it exists and is not BSON null; otherwise the message ends in "null".
                if (!isTrueValue(msg, docReader.findField(okKey)))
                {
                    int[] offAndSize = docReader.findField(errmsgKey);
                    if (null != offAndSize && BsonType.NULL_TYPE != msg[offAndSize[0]])
                    {
                        // Skips the 4-byte length and drops the trailing zero, so a value size of
                        // 10 yields 5 UTF-8 bytes.
                        errMsg = new String(msg, offAndSize[1]+4, offAndSize[2]-5,
                                StandardCharsets.UTF_8);
                    }
                    throw errorFactory.authenticationError("saslContinue command failed in executeAuthenticate: " + errMsg);
                }

                // Retrieve the conversation id, if any.
                int[] offAndSize = docReader.locateField(conversationIdMatcher, null);
                if (null != offAndSize)
                {
                    if (BsonType.INTEGER_TYPE == getFieldType(msg, offAndSize))
                    {
                        saslStepResult.conversationId = BsonDocumentReader.readInt32(msg, offAndSize[1]);
                    }
                }

                // Retrieve the done condition, if any.
                offAndSize = docReader.locateField(doneMatcher, null);
                if (null != offAndSize)
                {
                    if (BsonType.BOOLEAN_TYPE == getFieldType(msg, offAndSize))
                    {
                        saslStepResult.done = BsonDocumentReader.readBoolean(msg, offAndSize[1]);
                    }
                }

                // Retrieve the payload, if any.
                offAndSize = docReader.locateField(payloadMatcher, null);
                if (null != offAndSize)
                {
                    if (BsonType.BINDATA_TYPE == getFieldType(msg, offAndSize))
                    {
                        // BSON binary data starts with a 4-byte length and a subtype byte, so the
                        // copy runs from 5 bytes in to the value's end; a 3-byte payload has size
                        // 8 and copies offsets +5 up to +8.
                        saslStepResult.payload = Arrays.copyOfRange(msg, offAndSize[1] + 5,
                                offAndSize[1] + offAndSize[2]);
                    }
                }
            }

            // With more than one document the fields above are never parsed, because that parsing
            // only runs for exactly one document; the first row is read and then the error is
            // thrown.
            if (1 < batchCount)
            {
                throw ErrorFactory.error(9542);
            }
        }
        else
        {
            // A reply with no document fails the step instead of yielding default results.
            throw errorFactory.authenticationError("Unexpected server response during authentication.");
        }

        return saslStepResult;
    }
}
