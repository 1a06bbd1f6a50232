/*
 * Maps the protobuf enum of database object kinds to Java constants and back. forNumber translates
 * wire numbers; valueOfDescriptor and getValueDescriptor translate descriptor values; VALUE_MAP
 * lets the protobuf runtime call forNumber while decoding. UNRECOGNIZED stands for values the
 * descriptor does not know and has no usable number.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public enum ObjectType implements ProtocolMessageEnum {
    Table(0),
    View(1),
    Index(2),
    Sequence(3),
    Special(4),
    /**
     * Numbers are not contiguous: 5 to 254 are unassigned, so forNumber(5) returns null.
     */
    Other(255),
    UNRECOGNIZED(-1);
    public static final int TABLE_NUMBER = 0;
    public static final int VIEW_NUMBER = 1;
    public static final int INDEX_NUMBER = 2;
    public static final int SEQUENCE_NUMBER = 3;
    public static final int SPECIAL_NUMBER = 4;
    public static final int OTHER_NUMBER = 255;
    private static final Internal.EnumLiteMap<ObjectType> VALUE_MAP = new Internal.EnumLiteMap<ObjectType>() {
        @Override
        public ObjectType findValueByNumber(int number) {
            return ObjectType.forNumber(number);
        }
    };
    /**
     * Cached copy of values() in declaration order, which valueOfDescriptor indexes by descriptor
     * position.
     */
    private static final ObjectType[] VALUES = values();
    private final int number;


    ObjectType(int value) {
        this.number = value;
    }

    @Override
    public final int getNumber() {
        // UNRECOGNIZED has no real wire number, so asking for it throws instead of returning -1.
        if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException(
                    "Can't get the number of an unknown enum value.");
        }
        return number;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static ObjectType forNumberDeprecated(int value) {
        return forNumber(value);
    }

    /**
     * Example: 255 returns Other, while -1 or any unlisted number returns null rather than
     * UNRECOGNIZED, so callers must handle null.
     */
    public static ObjectType forNumber(int value) {
        switch (value) {
            case 0:
                return Table;
            case 1:
                return View;
            case 2:
                return Index;
            case 3:
                return Sequence;
            case 4:
                return Special;
            case 255:
                return Other;
            default:
                return null;
        }
    }

    public static Internal.EnumLiteMap<ObjectType> internalGetValueMap() {
        return VALUE_MAP;
    }

    public static final Descriptors.EnumDescriptor getObjectTypeDescriptor() {
        // Takes the second enum type (index 1) declared in the GpssProto file descriptor.
        return GpssProto.getDescriptor().getEnumTypes().get(1);
    }

    public static ObjectType valueOfDescriptor(Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getObjectTypeDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
        }
        // Index -1 marks a value that the descriptor does not know.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        // Uses the descriptor index directly as an array index, so declaration order must match
        // the descriptor's value order.
        return VALUES[desc.getIndex()];
    }

    @Override
    public final Descriptors.EnumValueDescriptor getValueDescriptor() {
        // Relies on the same match between ordinal() and descriptor value order.
        return getObjectTypeDescriptor().getValues().get(ordinal());
    }

    @Override
    public final Descriptors.EnumDescriptor getDescriptorForType() {
        return getObjectTypeDescriptor();
    }

}
