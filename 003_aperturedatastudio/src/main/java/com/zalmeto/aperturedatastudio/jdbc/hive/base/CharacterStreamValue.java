package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;

/**
 * A long character value collected in a CharStreamBuffer while the row is read; charStreamReady
 * tells that the buffer holds the value of the present row.
 */
public abstract class CharacterStreamValue extends BaseValue {
    public CharStreamBuffer charStream;
    public boolean charStreamReady;
    /** The chars of a value decoded in one piece, when accumulatorInUse. */
    protected CharAccumulator accumulator;
    protected boolean accumulatorInUse;

    protected CharacterStreamValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    protected void resetCharStream() {
        if (charStream != null) charStream.reset();
        charStreamReady = false;
    }

    protected void clearValue() {
        resetCharStream();
        if (accumulator != null) accumulator.reset();
        accumulatorInUse = false;
        isNull = false;
    }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        if (isNull()) return null;
        if (accumulatorInUse && accumulator != null) return accumulator.toString();
        if (!charStreamReady || charStream == null) return null;
        return charStream.toString();
    }

    @Override
    protected void copyFrom(CommandHandler other) throws SQLException {
        super.copyFrom(other);
        if (other instanceof CharacterStreamValue) {
            CharacterStreamValue o = (CharacterStreamValue) other;
            if (o.charStream != null) {
                charStream = new CharStreamBuffer(16, o.charStream.exceptions);
                charStream.append(o.charStream.toString().toCharArray(), 0, o.charStream.length());
            }
            charStreamReady = o.charStreamReady;
            if (o.accumulator != null) {
                accumulator = new CharAccumulator(16, o.accumulator.exceptions);
                accumulator.append(o.accumulator.toString().toCharArray(), 0, o.accumulator.length());
            }
            accumulatorInUse = o.accumulatorInUse;
        }
    }
}
