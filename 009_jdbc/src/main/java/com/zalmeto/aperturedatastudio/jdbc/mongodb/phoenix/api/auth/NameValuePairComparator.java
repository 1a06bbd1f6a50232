/*
 * Orders NameValuePairs by name alone with case-sensitive String.compareTo; values are ignored,
 * and the raw Comparator casts, so any other argument type throws ClassCastException.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.NameValuePair;

import java.util.Comparator;

/**
 * Compare two NameValuePairs by name.
 */
public class NameValuePairComparator implements Comparator {

    public int compareByName(NameValuePair nvpairOne, NameValuePair nvpairTwo) {
        return nvpairOne.getName().compareTo(nvpairTwo.getName());
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareByName((NameValuePair) obj1, (NameValuePair) obj2);
    }
}
