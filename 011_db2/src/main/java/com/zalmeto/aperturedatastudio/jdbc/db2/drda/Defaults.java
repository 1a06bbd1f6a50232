package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import java.util.ArrayList;

/**
 * Root of the request classes: the FD:OCA bytes every parameter descriptor is framed with, and the
 * columns whose data travels apart from the row as extended data (EXTDTA), in the order met.
 */
public abstract class Defaults {
    /** Triplet type and local id of the SQLDTAGRP group triplet (an NGDA with id 0xD0). */
    static final byte[] SECTION_HEADER = {0x76, (byte) 0xD0};
    /** The SQLDTA row layout triplet (RLO, id 0xE4) that closes a parameter descriptor. */
    static final byte[] TRAILER = {0x06, 0x71, (byte) 0xE4, (byte) 0xD0, 0x00, 0x01};
    /** Consistency token of a package named without one: SYSLVL01. */
    static final byte[] defaultToken = {0x53, 0x59, 0x53, 0x4C, 0x56, 0x4C, 0x30, 0x31};

    /** Columns whose value is sent or fetched as extended data; null until the first one. */
    public ArrayList<ColumnDescriptor> pendingColumns;
    /** Whether this request carries LOB data beside its rows. */
    public boolean hasLobColumns;
    private boolean streaming;

    private void addPending(ColumnDescriptor column) {
        if (pendingColumns == null) {
            pendingColumns = new ArrayList<ColumnDescriptor>();
        }
        pendingColumns.add(column);
        hasLobColumns = true;
    }

    public void processColumn(ColumnDescriptor column) {
        addPending(column);
    }

    public void processNullColumn(ColumnDescriptor column) {
        addPending(column);
    }

    public void queueColumn(ColumnDescriptor column) {
        addPending(column);
    }

    public void queueColumnDeferred(ColumnDescriptor column) {
        addPending(column);
    }

    public void queueValue(ColumnDescriptor column) {
        addPending(column);
    }

    public void sendValue(ColumnDescriptor column) {
        addPending(column);
    }

    public void sendValueDeferred(ColumnDescriptor column) {
        addPending(column);
    }

    /** Whether LOB values are read as streams from the reply rather than materialized. */
    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }
}
