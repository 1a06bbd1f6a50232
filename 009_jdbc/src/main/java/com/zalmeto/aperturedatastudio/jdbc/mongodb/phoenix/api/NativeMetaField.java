package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaItem;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.CollationType;

import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The NativeMetaField class extends {@link MetaField} to add support for the native types used by
 * the adapter frameworks.
 */
public class NativeMetaField extends MetaField {

    protected final DriverApiBase factory;
    protected BaseColumnType nativeType;

    /**
     * Creates an instance with a type derived from the named native type with its default
     * precision and scale.
     * @param item - the parent MetaItem instance.
     * @param templateInfo - the external native name of the type.
     */
    public NativeMetaField(MetaItem item, String templateInfo) {
        super(item, templateInfo);
        this.factory = ((NativeMetaObject) item.getObject()).getFactory();
        this.nativeType = this.factory.getTypeFactory().getTypeByExternalNativeName(templateInfo);
        if (this.nativeType == null) {
            throw ExceptionFactory.newException(9991, new Object[] {
                    ((NativeMetaObject) item.getObject()).getName(), "<init>", templateInfo});
        }
        // The field starts at the template's default precision and scale, with length mirroring
        // precision.
        this.typeTemplate = this.nativeType.getTypeTemplate();
        this.precision = this.typeTemplate.getJDBCPrecision();
        this.length = this.precision;
        this.scale = this.typeTemplate.getJDBCScale();
    }

    /**
     * Creates an instance with a type derived from the supplied type information.
     * @param item - the parent MetaItem instance.
     * @param name - the name of the field to be added.
     * @param templateName - the external native name of the type.
     * @param lengthOrPrecision - the max length for variable length types, or the precision.
     * @param scale - the scale, if applicable.
     */
    public NativeMetaField(MetaItem item, String name, String templateName, long lengthOrPrecision,
            int scale) {
        super(item, templateName);
        this.factory = ((NativeMetaObject) item.getObject()).getFactory();
        setName(name);
        // The type, precision, length and scale all come from alterType.
        alterType(templateName, lengthOrPrecision, scale);
    }

    /**
     * Create a new instance as a copy of the source field.
     * @param newParent - the new MetaObject for the parent of this native field.
     * @param source - the source field that is being copied.
     */
    protected NativeMetaField(NativeMetaObject newParent, NativeMetaField source) {
        super(newParent, source);
        this.factory = newParent.getFactory();
        this.nativeType = source.nativeType;
        this.formatting = source.formatting;
        this.parentField = source.parentField;
        this.regexResolved = source.regexResolved;
        this.regex = source.regex;
    }

    /**
     * {@inheritDoc}
     * @return the copy of this field.
     */
    @Override
    protected NativeMetaField copyOf(Map<AbstractColumn, String> translations, boolean needAll,
            final int offset) {
        // An offset of 0 keeps the existing field path. Any other offset builds a new path from
        // the path spec.
        return this.copyOf(translations, needAll,
                offset == 0 ? this.path
                        : new MetaPath(this.parentField.getMetaPath(), offset, DataType.DEFAULT));
    }

    /**
     * {@inheritDoc}
     * @return the copy of this field.
     */
    @Override
    protected NativeMetaField copyOf(Map<AbstractColumn, String> translations, boolean needAll,
            MetaPath newFieldPath) {
        // The copy constructor carries over the native type, formatting, path spec and regex cache
        // before the common copy logic runs.
        return (NativeMetaField) copyOfImpl(new NativeMetaField((NativeMetaObject) this.ownerObject, this),
                translations, needAll, newFieldPath);
    }

    /**
     * Alter the type for the field.
     * @param type - the external native name of the new type.
     * @param size - the new precision or length, used when the type takes one.
     * @param scale - the new scale, used when the type takes one.
     */
    public void alterType(String type, long size, int scale) {
        this.nativeType = this.factory.getTypeFactory().getTypeByExternalNativeName(type);
        // Precision sources 1 and 2 take the given size and scale, and the long size is narrowed
        // to int. Any other source ignores both arguments and uses the type's defaults. Length
        // always mirrors precision.
        switch (this.nativeType.getPrecisionSource()) {
            case 1:
            case 2:
                this.precision = (int) size;
                this.scale = scale;
                this.length = this.precision;
                break;
            default:
                this.precision = this.nativeType.getJDBCPrecision();
                this.scale = this.nativeType.getJDBCScale();
                this.length = this.precision;
        }
        // A differing precision or scale requires a copy of the native type.
        if ((this.typeTemplate == null) || (this.nativeType.getJDBCPrecision() != this.precision)
                || (this.nativeType.getJDBCScale() != this.scale)) {
            // For example, a type with default precision 255 altered to 50 is replaced by a copy
            // with precision 50 and the same scale. A null typeTemplate also forces a copy.
            this.nativeType = this.factory.getTypeFactory().copyType(this.nativeType.getNativeTypeId(),
                    this.nativeType.getNativeTypeId(), Long.valueOf(this.precision),
                    Integer.valueOf(this.scale), this.nativeType.getProfileString());
        }
        // The template is refreshed from whichever type was finally chosen.
        this.typeTemplate = this.nativeType.getTypeTemplate();
    }

    /**
     * Set the field type to a string type.
     * @param nativeTypeID - the ID of the new type.
     * @param length - the max length for the field.
     * @param collationType - the collation for the field.
     */
    public void alterStringType(int nativeTypeID, final Long length,
            final CollationType collationType) {
        // Unlike alterType, this leaves the precision, length and scale fields unchanged.
        this.nativeType = this.factory.getTypeFactory().copyStringType(nativeTypeID, length,
                collationType);
        this.typeTemplate = this.nativeType.getTypeTemplate();
    }

    /**
     * Override to add the formatting to the comparison.
     * @param other - the other field.
     */
    @Override
    public boolean isSame(MetaField other) {
        if (!super.isSame(other)) {
            return false;
        }
        if (!(other instanceof NativeMetaField)) {
            return false;
        }
        NativeMetaField f = (NativeMetaField) other;

        // Beyond the base comparison, the formatting must also match, and a non-native field is
        // never the same.
        return areObjectsEquivalent(this.formatting, f.formatting);
    }

    /**
     * Get the native data type id of the field.
     * @return the native data type id.
     */
    @Override
    public int getNativeTypeId() {
        return this.nativeType.getNativeTypeId();
    }

    /**
     * Get the native type.
     * @return the native type.
     */
    public BaseColumnType getNativeType() {
        return this.nativeType;
    }

    /**
     * Get the factory that created the adapter.
     * @return the factory instance.
     */
    public final DriverApiBase getFactory() {
        return this.factory;
    }

    /**
     * Override to persist the deleteFlag, timestamp, notKey, formatting and regex attributes.
     */
    @Override
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
        super.persistNativeAttributes(writer);
        // The boolean flags are written against a default of false.
        writeAttribute(writer, AbstractNativeAdapter.deleteFlagAttribute, isDeleteFlag(), false);
        writeAttribute(writer, AbstractNativeAdapter.timestampAttribute, isLastUpdated(), false);
        writeAttribute(writer, AbstractNativeAdapter.notKeyAttribute, isBadKeyCandidate(), false);
        writeAttribute(writer, AbstractNativeAdapter.formattingAttribute, this.formatting);
        // The regex is written only once it has been set or resolved. A pattern still pending from
        // a "~" formatting is not written, but the formatting itself is.
        if (this.regex != null) {
            writeAttribute(writer, AbstractNativeAdapter.regexAttribute, this.regex.pattern());
        }
    }

    /**
     * Persist the precision, length and scale as required by the precision source of the native
     * type.
     */
    @Override
    protected void persistDimensions(XMLStreamWriter writer, MetaField defaults)
            throws XMLStreamException {
        // Source 1 persists precision and source 2 persists length, each with scale. Other sources
        // write no dimensions, since alterType takes them from the native type.
        switch (this.nativeType.getPrecisionSource()) {
            case 1: // precision and scale
                writeAttribute(writer, "precision", this.precision, defaults.getPrecision());
                writeAttribute(writer, "scale", this.scale, defaults.getScale());
                break;
            case 2: // length and scale
                writeAttribute(writer, "length", this.length, defaults.getLength());
                writeAttribute(writer, "scale", this.scale, defaults.getScale());
                break;
            default:
                break;
        }
    }

    /**
     * Override to restore the timestamp, deleteFlag, notKey, formatting and regex attributes.
     */
    @Override
    protected void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
        // The base attributes are read before the native ones.
        super.parseNativeAttributes(reader);
        setLastUpdated(getAttributeValue(reader, null, AbstractNativeAdapter.timestampAttribute,
                false));
        setDeleteFlag(getAttributeValue(reader, null, AbstractNativeAdapter.deleteFlagAttribute,
                false));
        setBadKeyCandidate(getAttributeValue(reader, null, AbstractNativeAdapter.notKeyAttribute,
                false));
        setFormatting(reader.getAttributeValue(null, AbstractNativeAdapter.formattingAttribute));
        final String temp = reader.getAttributeValue(null, AbstractNativeAdapter.regexAttribute);
        // A stored regex marks the cache resolved, so getRegex will not recompile it from the
        // formatting.
        if (temp != null) {
            this.regexResolved = true;
            this.regex = Pattern.compile(temp);
        }
        // The native type takes the parsed size, as alterType gives a field built with one.
        alterType(this.nativeTypeName, this.nativeType.getPrecisionSource() == 2 ? this.length : this.precision, this.scale);
    }

    /**
     * Check the delete flag setting for the field.
     * @return true if the delete flag is set, else false.
     */
    public boolean isDeleteFlag() {
        return (this._flags & 0x200000) != 0;
    }

    /**
     * Set the delete flag for the field.
     * @param flag - enable the flag if true, else disable.
     */
    public void setDeleteFlag(boolean flag) {
        // Each flag is one bit of _flags. Setters clear that bit and then set it as requested,
        // leaving all other bits untouched.
        this._flags = (this._flags & ~0x200000) | (flag ? 0x200000 : 0);
    }

    /**
     * Check whether this field is the last-updated timestamp of the resource.
     * @return true if this field is the last-updated timestamp.
     */
    public boolean isLastUpdated() {
        return (_flags & 0x2000) != 0;
    }

    /**
     * Mark the field as the last-updated timestamp of the resource.
     * @param flag - true to identify the field as the last update timestamp and false otherwise.
     */
    public void setLastUpdated(boolean flag) {
        this._flags = (_flags & ~0x2000) | (flag ? 0x2000 : 0);
    }

    /** Internal storage for the formatting style associated with the column. */
    private String formatting = null;

    /**
     * Set the formatting style of the field.
     * @param formatting - the formatting style.
     */
    public void setFormatting(String formatting) {
        this.formatting = BaseColumnType.internFormat(formatting);
    }

    /**
     * Get the formatting style of the field.
     * @return the formatting style.
     */
    public String getFormatting() {
        return this.formatting;
    }

    /**
     * Get the default expression of the field.
     * @return the default expression string, or null for none.
     */
    public String getExpression() {
        return null;
    }

    /**
     * Set the regex extract expression used to return a portion of a string.
     * @param pattern - the new pattern to set.
     */
    public void setExtractPattern(String pattern) {
        // An explicit pattern overrides any "~" formatting. Pattern.compile throws
        // PatternSyntaxException on invalid syntax.
        this.regexResolved = true;
        this.regex = Pattern.compile(pattern);
    }

    /**
     * Get the raw regex extract expression.
     * @return the regex pattern, or null for none.
     */
    public String getExtractPattern() {
        // Goes through getRegex, so a pattern taken from a "~" formatting is reported too.
        Pattern p = getRegex();

        return p == null ? null : p.pattern();
    }

    /** Cached storage for the regex compiled expression. */
    private boolean regexResolved = false;
    private Pattern regex = null;

    /**
     * Get the regex used to extract the content of the field. Unless set explicitly, a formatting
     * string beginning with {@code ~} is compiled as the pattern. The result is cached on the first
     * call and not affected by later changes of the formatting string.
     * @return the compiled pattern, or {@code null} for none.
     */
    public Pattern getRegex() {
        if (!this.regexResolved) {
            // A formatting such as "~(\d+)" compiles to "(\d+)", and anything else yields no
            // regex.
            if ((this.formatting == null) || !this.formatting.startsWith("~")) {
                this.regex = null;
            } else {
                this.regex = Pattern.compile(this.formatting.substring(1));
            }
            // The result, including null, is cached until setExtractPattern or parsing replaces
            // it. setFormatting does not reset it.
            this.regexResolved = true;
        }
        return this.regex;
    }

    /**
     * Mark the field as derived from the HTTP content.
     * @param flag - {@code true} to mark the field as derived from HTTP content.
     */
    public void setFromHttpContent(boolean flag) {
        this._flags = (this._flags & ~0x2000000) | (flag ? 0x2000000 : 0);
    }

    /**
     * Check whether this field is derived from the HTTP content.
     * @return {@code true} if the field is derived from the HTTP content.
     */
    public boolean fromHttpContent() {
        return (this._flags & 0x2000000) != 0;
    }

    /**
     * Mark the field as derived from the HTTP response headers.
     * @param flag - {@code true} to mark the field as derived from HTTP response headers.
     */
    public void setFromHttpHeader(boolean flag) {
        this._flags = (this._flags & ~0x4000000) | (flag ? 0x4000000 : 0);
    }

    /**
     * Check whether this field is derived from the HTTP response headers.
     * @return {@code true} if the field is derived from response headers.
     */
    public boolean fromHttpHeader() {
        return (this._flags & 0x4000000) != 0;
    }

    /**
     * Mark the field as one whose errors can be ignored.
     * @param flag - {@code true} to allow errors on the field to be ignored.
     */
    public void setErrorIgnorable(boolean flag) {
        this._flags = (this._flags & ~0x8000000) | (flag ? 0x8000000 : 0);
    }

    /**
     * Check whether errors on the field can be ignored.
     * @return {@code true} if errors on the field can be ignored.
     */
    public boolean canIgnoreError() {
        return (this._flags & 0x8000000) != 0;
    }

    /**
     * Set a flag indicating the field is a bad key candidate. If this flag is set, the field will
     * not be marked as a unique key.
     * @param flag - true to mark as a bad unique key candidate.
     */
    public void setBadKeyCandidate(boolean flag) {
        this._flags = (this._flags & ~0x400000) | (flag ? 0x400000 : 0);
    }

    /**
     * Returns a flag indicating whether this field is a bad key candidate. If this flag is set, the
     * field will not be marked as a unique key.
     * @return true if the field shouldn't be a key candidate.
     */
    public boolean isBadKeyCandidate() {
        return (this._flags & 0x400000) != 0;
    }
}
