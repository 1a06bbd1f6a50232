/*
 * Path element for a bracketed array position such as [2]; it reports itself as an index and
 * returns the number the parser read between the brackets.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.json;

/**
 * Array index element
 */
class IndexElement implements PathElement {
    final int index;

    IndexElement(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return String.format("[%d]", index);
    }

    @Override
    public boolean isIndex() {
        return true;
    }

    @Override
    public int index() {
        return index;
    }
}
