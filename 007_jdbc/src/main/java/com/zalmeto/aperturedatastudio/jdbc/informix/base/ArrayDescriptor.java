package com.zalmeto.aperturedatastudio.jdbc.informix.base;

/**
 * The elements of an array value with their base type (java.sql.Types) and element information (the
 * elements' precision).
 */
public class ArrayDescriptor {
    private final int baseType;
    private final int elementInfo;
    private ArrayElement[] elements;

    public ArrayDescriptor(int baseType, int elementInfo, ArrayElement[] elements) {
        this.baseType = baseType;
        this.elementInfo = elementInfo;
        this.elements = elements;
    }

    public int getBaseType() {
        return baseType;
    }

    public int getElementInfo() {
        return elementInfo;
    }

    public Object[] getElements() {
        return elements;
    }

    public void free() {
        elements = new ArrayElement[0];
    }
}
