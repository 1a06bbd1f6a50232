package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.BaseLocalMessages;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builds driver error text from a per-driver message bundle, falling back to the shared default
 * bundle loaded in the static block.
 */
public final class BaseMessages {
    private static BaseLocalMessages defaultMessages;
    private final String driverName;
    private final String productSuffix;
    private final String messagePrefix;
    private BaseLocalMessages localMessages;
    static long memoryLimit;
    static final long maxHeapBytes = 17179869184L;
    static final double[] emptyDoubles;

    public String getDriverName() {
        return this.driverName;
    }

    public BaseMessages(String driverDir) throws SQLException {
        this.driverName = driverDir;
        // Example: driverDir "Redshift" loads bundle
        // "com.zalmeto.aperturedatastudio.jdbc.redshift.RedshiftLocal" and class
        // "...RedshiftLocalMessages".
        this.loadBundle(String.format("com.zalmeto.aperturedatastudio.jdbc.%s.%sLocal", driverDir.toLowerCase(), driverDir));
        // Runs after loadBundle, which either sets localMessages or throws, so it is never null
        // here.
        this.messagePrefix = this.localMessages.getMessagePrefix();
        this.productSuffix = this.localMessages.getProductSuffix(driverDir);
    }

    public BaseMessages() throws SQLException {
        this.driverName = "";
        this.productSuffix = null;
        this.loadBundle("com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseLocal");
        this.messagePrefix = this.localMessages.getMessagePrefix();
    }

    /**
     * Any failure (missing bundle, missing class, wrong type, failed instantiation) becomes a
     * SQLException.
     */
    private void loadBundle(String name) throws SQLException {
        try {
            ResourceBundle bundle  = ResourceBundle.getBundle(name);
            this.localMessages = (BaseLocalMessages) Class.forName(name + 
                    "Messages").newInstance();
            this.localMessages.setResourceBundle(bundle);
        }
        catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Lookup order: driver bundle, then default bundle, then a built "(Internal Error)" text
     * listing the code, args and memory state.
     */
    public String getMessage(int code, String[] args, boolean driverInfo) {
        String msg = null;
        if (null != this.localMessages) {
            try {
                msg = this.localMessages.getMessageText(code, args);
            }
            catch (MissingResourceException ex) {
            }
        }
        if (null == msg) {
            try {
                msg = defaultMessages.getMessageText(code, args);
            }
            catch (MissingResourceException mre) {
                StringBuilder sb = new StringBuilder();
                sb.append("(Internal Error) Message ")
                  .append(code).append(" not found.")
                  .append(" MRE: ").append(mre);
                if (null != args) {
                    for (int argIndex = 0; argIndex < args.length; ++argIndex) {
                        sb.append("; Arg ").append(argIndex).append(": ").append(args[argIndex]);
                    }
                    // The args are already written into the text, so they are cleared to stop
                    // formatMessage running MessageFormat over it.
                    args = null;
                }
                sb.append("; FreeMem == ").append(Runtime.getRuntime().freeMemory());
                // This probe allocates memory, up to memoryLimit bytes per attempt.
                final String oom = this.describeMemoryLimit();
                if (null != oom) {
                    sb.append("; OOM == ").append(oom);
                }
                msg = sb.toString();
            }
        }
        return this.formatMessage(msg, args, driverInfo);
    }

    /**
     * MessageFormat runs over the whole string, prefix included, so quotes or braces in the prefix
     * are parsed as pattern syntax too.
     */
    protected String formatMessage(String msg, String[] args, boolean withServer) {
        String allprefix = this.messagePrefix;
        if (null != this.productSuffix) {
            allprefix += this.productSuffix;
        }
        if (withServer) {
            // Needs localMessages to be set; both constructors guarantee it.
            allprefix += this.localMessages.getDriverInfo(this.driverName);
        }
        msg = allprefix + msg;
        if (null != args) {
            msg = MessageFormat.format(msg, (Object[]) args);
        }
        return msg;
    }

    // Tries allocations of growing size up to memoryLimit and returns the first size that could not be allocated.
    public String describeMemoryLimit() {
        // Sizes grow 1024, 8192, 65536, ... ; with the default limit of 33554432 the last probe is
        // 33554432 bytes.
        for (long testMemory = 1024L; testMemory <= BaseMessages.memoryLimit; testMemory *= 8L) {
            final double[] whatever = this.allocateDoubles(testMemory);
            // Identity check against the shared sentinel; a real allocation here is at least 128
            // doubles, so it never matches.
            if (BaseMessages.emptyDoubles == whatever) {
                return Long.toString(testMemory);
            }
            whatever[0] = 0.0;
        }
        return null;
    }

    /**
     * Bytes become a double count (/8), capped at Integer.MAX_VALUE because Java arrays are
     * int-indexed.
     */
    double[] allocateDoubles(final long requestBytes) {
        long request = requestBytes / 8L;
        if (request >= Integer.MAX_VALUE) {
            request = Integer.MAX_VALUE;
        }
        try {
            return new double[(int) request];
        }
        catch (Throwable ex) {
            // Catching Throwable turns OutOfMemoryError into the sentinel instead of propagating.
            return BaseMessages.emptyDoubles;
        }
    }

    static {
        // If this bundle is missing, class initialization fails and the whole class becomes
        // unusable.
        final ResourceBundle genericBundle = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseLocal");
        (BaseMessages.defaultMessages = new BaseLocalMessages()).setResourceBundle(genericBundle);
        // Default probe ceiling of 32 MiB.
        BaseMessages.memoryLimit = 33554432L;
        emptyDoubles = new double[0];
    }
}
