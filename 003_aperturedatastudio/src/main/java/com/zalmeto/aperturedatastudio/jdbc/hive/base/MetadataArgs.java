package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/**
 * The arguments of one DatabaseMetaData call by position (1 catalog, 2 schema, 3 name, 4 the
 * rest; 0 is left to the request), each with its flag: true when
 * the argument is a name taken as is, false when it is a LIKE pattern.
 */
public class MetadataArgs {
    private final Object[] args;
    private final boolean[] exact;

    public MetadataArgs(Object[] args, boolean[] exact) {
        this.args = args.clone();
        this.exact = exact.clone();
    }

    public int getArgCount() {
        return args.length;
    }

    public Object getArg(int position) {
        return args[position];
    }

    public Object get(int position) {
        return getArg(position);
    }

    public void setArg(int position, Object value) {
        args[position] = value;
    }

    /** The argument no longer restricts the call (an empty catalog means any). */
    public void clearArg(int position) {
        args[position] = null;
    }

    public boolean getArgFlag(int position) {
        return exact[position];
    }

    /** The request has taken what it needs: the values are released. */
    public void finish() {
        java.util.Arrays.fill(args, null);
    }
}
