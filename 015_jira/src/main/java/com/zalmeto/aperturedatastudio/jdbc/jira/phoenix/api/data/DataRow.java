package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

/** Named values, as a row read from or sent to a service holds them. */
public interface DataRow
{
    /** The value of that name, or null. */
    DataElement getElement(String name);

    void addElement(DataElement element);

    void removeElement(String name);

    /** The names of the values, in order. */
    String[] getKeys();

    /** The values, in the order of getKeys. */
    DataElement[] getElements();
}
