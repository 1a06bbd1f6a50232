/*
 * Maps original names to unique, sanitized identifiers at three levels, parent, parent.name and
 * parent.name.child, keeping two maps as inverses of each other. registerAll fills the maps by
 * sanitizing each level and settling clashes in registerUnique, and the lookup methods and
 * getFullName only find names registered earlier. The static helpers work apart from that state:
 * makeUnique adds numeric suffixes against a caller's set, and truncate and abbreviate shorten
 * names to MAX_IDENTIFIER_LENGTH characters.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.parser.SqlKeywords;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class IdentifierTruncator {
    /**
     * Inverse of uniqueByOriginal; registerUnique updates both together so a unique name maps back
     * to exactly one original.
     */
    private HashMap<String, String> originalByUnique = new HashMap<String, String>();
    private HashMap<String, String> uniqueByOriginal = new HashMap<String, String>();
    private final boolean upperCase;
    private final String suffix;
    
    /**
     * @param upperCase if <code>true</code> force all generated names to be in upper case
     * @param suffix suffix to append for reserved words
     */
    public IdentifierTruncator(boolean upperCase, String suffix) {
        super();
        this.upperCase = upperCase;
        this.suffix = suffix;
    }

    /**
     * Try to build a sensible "bare" name from a fully qualified name.
     * @param fqName
     *            fully qualified name to reduce
     * @return bare name
     */
    private static String sanitize(String fqName, String suffix) {
        // Skips characters up to the first identifier-start character, then keeps only
        // identifier-part characters. A keyword gets the suffix. Any result differing from the
        // input gets '_' plus a random UUID, so "order-id" becomes "orderid_" followed by a UUID
        // that differs between runs.
        int length = fqName.length();
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < length) {
            char c = fqName.charAt(i++);
            if (Character.isUnicodeIdentifierStart(c)) {
                out.append(c);
                break;
            }
        }
        while (i < length) {
            char c = fqName.charAt(i++);
            if (Character.isUnicodeIdentifierPart(c)) {
                out.append(c);
            }
        }
        String ret = out.toString();
        if (SqlKeywords.isKeyword(ret))
            ret = ret.concat(suffix);
        if (ret.equals(fqName))
            return fqName;
        else
            return ret + '_' + UUID.randomUUID();
    }

    /**
     * When unique is taken, the first free name unique_2, unique_3 and so on is found. An original
     * identical to its unique name takes that name and moves the earlier holder to the numbered
     * one: registering "X" as "X" while "Y" holds "X" moves "Y" to "X_2". Otherwise the newcomer
     * takes the numbered name. Returns the name finally assigned to original.
     */
    private String registerUnique(String original, String unique) {
        String old = originalByUnique.get(unique);

        if (null != old) {
            int cnt = 1;
            String newchild = null;

            while (null != (originalByUnique.get(newchild = unique + '_' + ++cnt)));
            if (original.equals(unique)) {
                uniqueByOriginal.put(original, unique);
                originalByUnique.put(unique, original);

                uniqueByOriginal.put(old, newchild);
                originalByUnique.put(newchild, old);
            }
            else {
                uniqueByOriginal.put(original, newchild);
                originalByUnique.put(newchild, original);
            }
        }
        else {
            uniqueByOriginal.put(original, unique);
            originalByUnique.put(unique, original);
        }

        return uniqueByOriginal.get(original);
    }
    
    /**
     * Register a sub-name tuple so we can later fetch corresponding unique name
     */
    public void register(String parent, String name, String child) {
        registerAll(parent, name, name, child);
    }

    /**
     * Register a sub-name tuple so we can later fetch corresponding unique name
     */
    public void registerAll(String parent, String name, String fallback, String child) {
        // A null parent is stored under the empty key, so later lookups must pass the same value.
        if (parent == null)
            parent = "";
        
        // Each parent is registered once; later calls reuse its mapping.
        if (getMapped(parent)==null) {
            String parentUniq = sanitize(parent, suffix);
            if (upperCase)
                parentUniq = parentUniq.toUpperCase();
            registerUnique(parent, parentUniq);
        }
        
        if (null != name) {
            String uniq = lookupName(parent, name);
            // An existing name mapping is reused; otherwise the sanitized fallback, prefixed with
            // the parent, is registered under parent.name.
            if (uniq == null) {
                uniq = sanitize(fallback, suffix);
                if (upperCase)
                    uniq = uniq.toUpperCase();
                uniq = parent + '.' + uniq;
                uniq = registerUnique(parent + '.' + name, uniq);
            }
            if (null != child) {
                String childUniq = sanitize(child, suffix);
                if (upperCase)
                    childUniq = childUniq.toUpperCase();
                registerUnique(parent + '.' + name + '.' + child, parent + '.' + uniq + '.' + childUniq);
            }
        }
    }
    
    /**
     * Lookup a field name
     * @return unique name
     */
    public String lookupSubName(String parent, String name, String child) {
        String fullFieldname = uniqueByOriginal.get(parent + '.' + name + '.' + child);

        if (null!=fullFieldname)
            fullFieldname = fullFieldname.substring(fullFieldname.lastIndexOf('.')+1);
        
        return fullFieldname;
    }

    /**
     * Lookup a field name
     * @return unique name
     */
    public String lookupName(String parent, String name) {
        String fullFieldname = uniqueByOriginal.get(parent + '.' + name);

        if (null!=fullFieldname)
            fullFieldname = fullFieldname.substring(fullFieldname.indexOf('.')+1);
        
        return fullFieldname;
    }
    
    public String getMapped(String original) {
        return uniqueByOriginal.get(original);
    }
    
    
    /**
     * Get full, case sensitive name of field, to be passed as fully qualified to remote server.
     * @return fully qualified field name, e.g. parent_name.field_name.child_name
     */
    public String getFullName(String parent, String name, String child) {
        // Parent, name and child must all be registered first.
        return new StringBuilder(getMapped(parent)).append('.').append(lookupName(parent, name)).append('.').append(lookupSubName(parent, name, child)).toString();
    }

    public final static int MAX_IDENTIFIER_LENGTH = 128;
    
    /**
     * Attempt to create a unique identifier
     * @return unique identifiable string
     */
    public static String makeUnique(String key, HashSet<String> map) {
        // The result is not added to the set; the caller must add it to keep later calls unique.
        int cnt = 1;
        
        if (key.length() > MAX_IDENTIFIER_LENGTH) {
            key = key.substring(0, MAX_IDENTIFIER_LENGTH);
        }
        String ret = key;
        
        while (map.contains(ret)) {
            String incstr = "_" + Integer.toString(cnt++);
            // Shortens the base so base plus suffix stays within the limit: a taken 128-character
            // key with "_1" is cut to 126 characters, giving 128 in all.
            if (key.length() + incstr.length() > MAX_IDENTIFIER_LENGTH)
                key = key.substring(0, MAX_IDENTIFIER_LENGTH - incstr.length());
            ret = key + incstr;
        }
        
        return ret;
    }

    /**
     * Replace a leading underscore with the prefix provided.
     */
    public static String replacePrefix(String name, String prefix) {
        // Only a name starting with '_' is changed, and a prefix of "_" leaves it unchanged.
        return (null != name && !"_".equals(prefix) && name.charAt(0) == '_') ? prefix + name.substring(1) : name;
    }
    
    public final static int ABBREVIATION_LENGTH = 3;

    /** Shortens the name to at most 128 characters: abbreviated first, then cut. */
    public static String truncate(String name) {
        // Names within the limit, and null, are returned as they are.
        if (name == null || name.length() <= MAX_IDENTIFIER_LENGTH) return name;
        String r = abbreviate(name);
        return r.length() > MAX_IDENTIFIER_LENGTH ? r.substring(0, MAX_IDENTIFIER_LENGTH) : r;
    }
    
    public static String abbreviate(String key) {
        String r = key;
        // Splitting on '_' drops trailing empty segments, so trailing underscores are lost once a
        // segment is shortened.
        String[] m = key.split("_");
        
        if (m.length > 1) {
            ret: {
                // try to create a meaninful abbreviation
                for (int i=0; i<m.length; i++) {
                    // Segments are cut to three characters one at a time from the left, rebuilding
                    // the name after each, so "customer_address" first becomes "cus_address";
                    // shortening stops once the name is under the limit.
                    if (m[i].length() > ABBREVIATION_LENGTH) {
                        m[i] = m[i].substring(0, ABBREVIATION_LENGTH);
                        
                        // reconstruct name
                        r = "";
                        for (int x=0; x<m.length; x++) {
                            r += m[x];
                            if (x+1 < m.length)
                                r += '_';
                        }
                        
                        if (r.length() < MAX_IDENTIFIER_LENGTH)
                            break ret;
                    }
                }
            }
        }

        // try brute force
        while (r.length() > MAX_IDENTIFIER_LENGTH) {
            // Removes characters from the front, together with any underscores that become
            // leading, so the end of the name is kept.
            r = r.substring(1);
            while (r.charAt(0) == '_' && 1!=r.length())
                r = r.substring(1);
        }
        
        return r;
    }
}
