package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/**
 * The key of a table's rows taken from other tables: which of its columns (sources) carry which
 * key columns (fields).
 */
public class KeyMetadata {

    private final ColumnBinding[] bindings;

    public KeyMetadata(ColumnBinding[] bindings) {
        this.bindings = bindings;
    }

    /** The binding of the column at that position of the table's rows; null when it has none. */
    public ColumnBinding findBinding(int columnIndex) {
        for (ColumnBinding binding : bindings) {
            if (binding.getSource().getIndex() == columnIndex) {
                return binding;
            }
        }
        return null;
    }
}
