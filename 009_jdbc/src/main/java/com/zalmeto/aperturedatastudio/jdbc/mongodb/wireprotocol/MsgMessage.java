/*
 * Builds a message with an optional body section and an optional document sequence section, each
 * written after its kind byte. computeLength fills sequenceLength, which write emits, so
 * computeLength must run before write.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MsgMessage extends RequestMessage {
    public static final int KIND_DOCUMENT_SEQUENCE = 1;
    public static final int KIND_BODY = 0;
    public static final int OPTION_2 = 2;
    public static final int FLAG_NONE = 0;
    public static final int SEQUENCE_SIZE_LIMIT = 65536;
    public static final int FLAG_NONE_2 = 0;

    private byte[] identifierBytes;
    private BsonDocument body;
    private ArrayList<BsonDocument> documentSequence;
    private int sequenceLength;

    private static int HEADER_SIZE = 4;
    MongoDBSession session;

    MsgMessage(MongoDBSession session) {
        opCode = 2013;
        this.session = session;
    }

    public void setIdentifier(String identifier) {
        if (identifier != null) {
            identifierBytes = identifier.getBytes(StandardCharsets.UTF_8);
        }

    }

    /**
     * Changes the document it is given: unless the session's read preference string is "none", a
     * $readPreference command carrying that mode is appended before the body is stored.
     */
    public void setBody(BsonDocument body) {
        if (!"none".equals(session.getReadPreferenceString())) {
            BsonCommand metaElement = new BsonCommand("$readPreference");
            metaElement.addElement(new BsonStringElement("mode", session.getReadPreferenceString()));
            body.addElement(metaElement);
        }
        this.body = body;
    }

    public void setDocumentSequence(ArrayList<BsonDocument> documentSequence) {
        this.documentSequence = documentSequence;
    }

    @Override
    int computeLength() {
        length = HEADER_SIZE;
        if (body != null) {
            ++length;
            length += body.getLength();
        }

        // The sequence size counts its own 4-byte size field, the zero-terminated identifier and
        // the documents. It does not count the kind byte, which is added to length separately.
        sequenceLength = 0;
        if (documentSequence != null) {
            ++length;
            sequenceLength += 4;

            if (identifierBytes != null) {
                sequenceLength += identifierBytes.length + 1;
            }

            for (BsonDocument document : documentSequence) {
                int documentLength = document.getLength();
                sequenceLength += documentLength;
            }
        }

        // Example: a 30-byte body and the identifier "documents" with two 50-byte documents give
        // sequenceLength 4 + 10 + 100 = 114 and length 4 + 1 + 30 + 1 + 114 = 150.
        length += sequenceLength;
        return length;
    }

    @Override
    public void write(RequestBuffer writer) {
        writer.writeInt(opCode);
        // Flag bits are written as zero; the kind bytes 0 and 1 written below match KIND_BODY and
        // KIND_DOCUMENT_SEQUENCE.
        writer.writeLowInt(0L);
        if (body != null) {
            writer.writeByte((byte)0);
            body.writeTo(writer);
        }

        if (documentSequence != null) {
            writer.writeByte((byte)1);
            writer.writeInt(sequenceLength);
            if (identifierBytes != null) {
                writer.writeBytes(identifierBytes, identifierBytes.length);
                writer.writeByte((byte)0);
            }

            for (BsonDocument bsonDocument : documentSequence) {
                bsonDocument.writeTo(writer);
            }
        }

    }
}
