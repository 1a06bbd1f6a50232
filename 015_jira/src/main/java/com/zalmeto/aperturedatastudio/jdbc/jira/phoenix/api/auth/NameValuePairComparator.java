/*
 * Orders NameValuePair objects by name with String.compareTo, which is case-sensitive and
 * lexicographic. Arguments of any other type fail the cast in compare.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import org.apache.http.NameValuePair;

import java.util.Comparator;

public class NameValuePairComparator implements Comparator {
    public int compareByName(NameValuePair first, NameValuePair second) {
        return first.getName().compareTo(second.getName());
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareByName((NameValuePair)first, (NameValuePair)second);
    }
}
