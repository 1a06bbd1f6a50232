package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

/**
 * A field with members: a MAP, LIST, TUPLE, UDT (struct), SET or VARIANT, by its kind. Members are
 * found by position or, for a struct, by name. The normalization hint says how the map shows the
 * field (its own table, flattened columns, JSON text ...).
 */
public class MetaComplexField extends AbstractMetaField implements MetaItem {

    public final ComplexKind kind;
    private final List<AbstractMetaField> members = new ArrayList<>();
    private ColumnRole normalizationHint;
    /** The number of list elements shown as columns when flattened; 0 when not set. */
    private int normalizationThreshold;
    /** The column length of the field shown as JSON text; 0 for the default. */
    protected int jsonFieldLength;
    protected String remark;

    public MetaComplexField(MetaItem parent, ComplexKind kind, int normalizationThreshold) {
        super(parent);
        this.kind = kind;
        this.normalizationThreshold = normalizationThreshold;
        _flags |= 0x10;
    }

    /** A copy with the same owner and parent; copyOf copies the members. */
    protected MetaComplexField(MetaComplexField original) {
        super(original.ownerObject, original);
        this.parent = original.parent;
        this.parentField = original.parentField;
        this.kind = original.kind;
        this.normalizationHint = original.normalizationHint;
        this.normalizationThreshold = original.normalizationThreshold;
        this.jsonFieldLength = original.jsonFieldLength;
        this.remark = original.remark;
    }

    @Override
    protected AbstractMetaField copyOf(Map<AbstractColumn, String> translations, boolean needAll, MetaPath newFieldPath) {
        return copyOfImpl(new MetaComplexField(this), translations, needAll, newFieldPath);
    }

    /** Also copies the members (needAll) into the copy, under its path. */
    @Override
    protected AbstractMetaField copyOfImpl(AbstractMetaField copy, Map<AbstractColumn, String> translations, boolean needAll,
            MetaPath newFieldPath) {
        super.copyOfImpl(copy, translations, needAll, newFieldPath);
        if (needAll) {
            MetaComplexField target = (MetaComplexField) copy;
            for (AbstractMetaField member : members) {
                AbstractMetaField m = member.copyOf(translations, true, member.path);
                m.parent = target;
                m.parentField = target;
                target.addChild(m);
            }
        }
        return copy;
    }

    @Override
    public boolean isComplex() {
        return true;
    }

    public ComplexKind getComplexType() {
        return kind;
    }

    @Override
    public MetaObject getObject() {
        return ownerObject;
    }

    /** The member at the position, or null past the last one. */
    public AbstractMetaField getMember(int index) {
        return index >= 0 && index < members.size() ? members.get(index) : null;
    }

    /** The member of that name, or null. */
    public AbstractMetaField getMember(String memberName) {
        for (AbstractMetaField member : members) {
            if (member.getName() != null && member.getName().equals(memberName)) {
                return member;
            }
        }
        return null;
    }

    /** The member of a VARIANT that holds values of the type; null when there is none. */
    public AbstractMetaField getFieldFromVariant(DataType type) {
        for (AbstractMetaField member : members) {
            DataType t = member.path == null ? null : DataType.values()[member.path.getType()];
            if (t == type) {
                return member;
            }
        }
        return null;
    }

    public List<AbstractMetaField> getMembers() {
        return members;
    }

    /** The members, in order. */
    @Override
    public List<AbstractMetaField> children() {
        return members;
    }

    @Override
    public AbstractMetaField child(int index) {
        return members.get(index);
    }

    @Override
    public void addChild(AbstractMetaField child) {
        members.add(child);
    }

    void addMember(AbstractMetaField member) {
        members.add(member);
    }

    /** Replaces the members. */
    public void setFields(List<? extends AbstractMetaField> fields) {
        members.clear();
        members.addAll(fields);
    }

    public void setNormalizationHint(ColumnRole hint, int threshold) {
        this.normalizationHint = hint;
        this.normalizationThreshold = threshold;
    }

    /**
     * The hint set for the field; without one, the default of the schema format: format 0
     * (NormalizeAll) normalizes lists and structs, format 1 (Flatten) lists; in the other formats a
     * LIST with a threshold is flattened. An identifier object (isId) is shown as JSON.
     */
    public ColumnRole getNormalizationHint(int schemaFormat, int threshold, boolean isId) {
        if (normalizationHint != null) {
            return normalizationHint;
        }
        if (isId) {
            return ColumnRole.JSONIFY;
        }
        if (kind == ComplexKind.LIST) {
            int t = normalizationThreshold > 0 ? normalizationThreshold : threshold;
            return schemaFormat <= 1 ? ColumnRole.NORMALIZE : t > 0 ? ColumnRole.FLATTEN : ColumnRole.JSONIFY;
        }
        return schemaFormat == 0 ? ColumnRole.NORMALIZE : ColumnRole.JSONIFY;
    }

    public int getNormalizationThreshold() {
        return normalizationThreshold;
    }

    public int getJsonFieldLength() {
        return jsonFieldLength;
    }

    public void setJsonFieldLength(int length) {
        this.jsonFieldLength = length;
    }

    public String getRemark() {
        return remark;
    }

    /** The name of the kind, the field's native type. */
    public String getNativeTypeName() {
        return kind.name();
    }

    /** Writable when one of its members is. */
    public boolean isCreateable() {
        for (AbstractMetaField m : members) {
            if (m instanceof MetaField ? ((MetaField) m).isCreateable() : ((MetaComplexField) m).isCreateable()) return true;
        }
        return false;
    }

    public boolean isUpdateable() {
        for (AbstractMetaField m : members) {
            if (m instanceof MetaField ? ((MetaField) m).isUpdateable() : ((MetaComplexField) m).isUpdateable()) return true;
        }
        return false;
    }
}
