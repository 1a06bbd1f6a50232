/*
 * Parses a column definition's comma-separated fields into a column type's flags, enum values and
 * formatting, and exposes them through overrides of the base type's getters. The constructor does
 * all the parsing once. The fourth field supplies single-letter flags. The fifth field becomes the
 * enum value list when the accessor is the enum template, and the formatting text otherwise.
 * buildFlagString writes the flags and formatting back into the same field layout, and toString
 * renders the native name with its size.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.DefaultZephyrConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.EnumConverter;

import java.util.HashMap;

public class ProfiledColumnType extends BaseColumnType {
    private final boolean longData;
    private final boolean array;
    private final boolean hash;
    private final boolean errorIgnorable;
    private final String profileString;
    /**
     * Both enum fields are filled only when the accessor is EnumConverter.INSTANCE and stay null
     * for every other type, so the enum lookup methods below require an enum type.
     */
    private String[] enumValues;
    private HashMap<String, Integer> enumIndexes;

    public ProfiledColumnType(final ZephyrTypeFactory zephyrTypeFactory, final ColumnDefinition columnDefinition) {
        super(zephyrTypeFactory, columnDefinition);
        // Tabs are removed and the ends trimmed before splitting, and the limit of 8 keeps any
        // commas after the seventh inside the eighth field; this is the same split
        // ZephyrTypeFactory.buildType applies to its type definitions.
        final String[] split = columnDefinition.getDefinitionString().trim().replace("\t", "").split(",", 8);
        // the fourth field holds single-letter flags
        this.array = (split.length > 3 && split[3].contains("a"));
        this.errorIgnorable = (split.length > 3 && split[3].contains("g"));
        // 'h' is dropped when 'a' is also present, so flags "ah" give an array that is not a hash.
        this.hash = (split.length > 3 && split[3].contains("h") && !this.array);
        // True even without the 'j' flag whenever the accessor is the JSON template.
        this.json = ((split.length > 3 && split[3].contains("j")) || this.getAccessor() == DefaultZephyrConverter.DEFAULT);
        this.longData = (split.length > 3 && split[3].contains("l"));
        if (this.getAccessor() == EnumConverter.INSTANCE) {
            // enum types list their values, separated by '|', in the fifth field
            this.enumValues = split[4].trim().replace(" ", "").split("\\|");
            this.enumIndexes = new HashMap<String, Integer>(this.enumValues.length);
            for (final String value : this.enumValues) {
                // Each value maps to its 0-based position, taken from the map size before
                // insertion; for "red|green|blue", green maps to 1.
                this.enumIndexes.put(value, this.enumIndexes.size());
            }
        }
        else {
            this.enumValues = null;
            this.enumIndexes = null;
            // Non-enum types take the fifth field as their formatting, or an empty string when the
            // definition has fewer than five fields.
            this.setFormatting((split.length > 4) ? split[4] : "");
        }
        // Keeps the untrimmed definition, tabs included, for getProfileString.
        this.profileString = columnDefinition.getDefinitionString();
    }

    public String buildFlagString() {
        // Capacity 9 covers the four commas plus up to five flag letters, with extra room for the
        // formatting text.
        final StringBuilder sb = new StringBuilder(9 + ((this.getFormatting() == null) ? 0 : this.getFormatting().length()));
        // The three leading commas leave the name, kind and size fields empty so the flags land in
        // the fourth field and the formatting in the fifth, where the constructor reads them; an
        // array, long-data type with formatting "x" gives ",,,al,x".
        sb.append(",,,");
        if (this.array) {
            sb.append('a');
        }
        if (this.errorIgnorable) {
            sb.append('g');
        }
        if (this.hash) {
            sb.append('h');
        }
        // json includes the accessor-derived case, so a JSON-template type writes 'j' even if its
        // definition had none.
        if (this.json) {
            sb.append('j');
        }
        if (this.longData) {
            sb.append('l');
        }
        sb.append(',');
        if (this.getFormatting() != null) {
            sb.append(this.getFormatting());
        }
        return sb.toString();
    }

    @Override
    public String getProfileString() {
        return this.profileString;
    }

    public int getLength() {
        return this.getJDBCPrecision();
    }

    @Override
    public int getScale() {
        return this.getJDBCScale();
    }

    @Override
    public boolean isNullable() {
        // Every profiled column reports nullable, whatever its definition says.
        return true;
    }

    @Override
    public boolean isLongData() {
        return this.longData;
    }

    @Override
    public boolean isArray() {
        return this.array;
    }

    @Override
    public boolean isHash() {
        return this.hash;
    }

    @Override
    public boolean isJSON() {
        return this.json;
    }

    // enum indexes are 1-based; 0 means no value
    public String getEnumValue(final int index) {
        // For values "red|green|blue", index 2 returns "green"; 0, negatives and anything above
        // the value count return null.
        if (index > 0 && index <= this.enumValues.length) {
            return this.enumValues[index - 1];
        }
        return null;
    }

    public int getEnumIndex(final String key) {
        // Unknown keys return 0, the no-value index, and known keys their position plus one, so
        // getEnumValue(getEnumIndex(v)) returns v for a list of distinct values.
        final Integer position = this.enumIndexes.get(key);
        return (position == null) ? 0 : (position + 1);
    }

    @Override
    public boolean isErrorIgnorable() {
        return this.errorIgnorable;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(this.getInternalNativeName());
        // Source 1 gives "(precision)", or "(precision,scale)" when the type accepts a scale.
        // Source 2 gives "(precision)", or "(MAX)" for 16777215, the size buildType assigns to MAX
        // and long-data definitions. Any other source leaves the bare native name.
        switch (this.getPrecisionSource()) {
            case 1: {
                sb.append('(').append(this.getJDBCPrecision());
                if (this.acceptsScale()) {
                    sb.append(',').append(this.getJDBCScale());
                }
                sb.append(')');
                break;
            }
            case 2: {
                if (this.getJDBCPrecision() == 16777215) {
                    sb.append("(MAX)");
                    break;
                }
                sb.append('(').append(this.getJDBCPrecision()).append(')');
                break;
            }
        }
        return sb.toString();
    }
}
