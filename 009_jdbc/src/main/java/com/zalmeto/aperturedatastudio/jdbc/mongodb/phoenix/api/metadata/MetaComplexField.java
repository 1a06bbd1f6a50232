package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A field with members: a MAP, LIST, TUPLE, UDT (struct), SET or VARIANT, by its kind. Members are
 * found by position or, for a struct, by name.
 */
public class MetaComplexField extends MetaField2 {

    public final ComplexKind kind;
    private final List<MetaField2> members = new ArrayList<>();

    public MetaComplexField(MetaObject owner, MetaComplexField parentField, String name, MetaPath metaPath,
            ComplexKind kind) {
        super(owner, parentField, name, metaPath);
        this.kind = kind;
    }

    @Override
    public boolean isComplex() {
        return true;
    }

    /** The member at the position, or null past the last one. */
    public MetaField2 getMember(int index) {
        return index >= 0 && index < members.size() ? members.get(index) : null;
    }

    /** The member of that name, or null. */
    public MetaField2 getMember(String memberName) {
        for (MetaField2 member : members) {
            if (member.getName() != null && member.getName().equals(memberName)) {
                return member;
            }
        }
        return null;
    }

    public List<MetaField2> getMembers() {
        return members;
    }

    /** The members, in order. */
    public List<MetaField2> children() {
        return members;
    }

    void addMember(MetaField2 member) {
        members.add(member);
    }
}
