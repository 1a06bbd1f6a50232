package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/**
 * The arguments of one DatabaseMetaData call by 1-based position, each with its flag: true when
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
        return args[position - 1];
    }

    public Object get(int position) {
        return getArg(position);
    }

    public void setArg(int position, Object value) {
        args[position - 1] = value;
    }

    /** The argument no longer restricts the call (an empty catalog means any). */
    public void clearArg(int position) {
        args[position - 1] = null;
    }

    public boolean getArgFlag(int position) {
        return exact[position - 1];
    }
}
