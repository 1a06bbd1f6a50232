package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.EscapeFunctions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.FunctionTranslator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The server functions each JDBC string escape function is written with. */
public class HiveFunctionTranslator extends FunctionTranslator {
    final HiveConnection connection;

    public HiveFunctionTranslator(HiveConnection connection) {
        this.connection = connection;
    }

    @Override
    public List<String> getFunctionNames(int escapeCode) {
        String name = escapeCode >= 0 && escapeCode < EscapeFunctions.names.length ? EscapeFunctions.names[escapeCode] : null;
        if (null == name) return Collections.emptyList();
        switch (name) {
            case "INSERT": return Arrays.asList("CONCAT", "SUBSTR");
            case "LCASE": return Collections.singletonList("LOWER");
            case "UCASE": return Collections.singletonList("UPPER");
            case "LEFT": return Collections.singletonList("SUBSTR");
            case "RIGHT": return Arrays.asList("SUBSTR", "LENGTH");
            case "LOCATE_2": return Collections.singletonList("LOCATE");
            case "REPLACE": return Collections.singletonList("REGEXP_REPLACE");
            case "SUBSTRING": return Collections.singletonList("SUBSTR");
            default: return Collections.singletonList(name);
        }
    }

    /** The escape functions whose arguments move: INSERT, LEFT and RIGHT; IFNULL is NVL. */
    @Override
    public String function(String name, List<String> args) {
        switch (name.toUpperCase(java.util.Locale.ROOT)) {
            case "INSERT": return args.size() != 4 ? super.function(name, args)
                    : "CONCAT(SUBSTR(" + args.get(0) + ", 1, " + args.get(1) + " - 1), " + args.get(3) + ", SUBSTR(" + args.get(0) + ", " + args.get(1) + " + " + args.get(2) + "))";
            case "LEFT": return args.size() != 2 ? super.function(name, args) : "SUBSTR(" + args.get(0) + ", 1, " + args.get(1) + ")";
            case "RIGHT": return args.size() != 2 ? super.function(name, args)
                    : "SUBSTR(" + args.get(0) + ", LENGTH(" + args.get(0) + ") - (" + args.get(1) + ") + 1)";
            case "IFNULL": return "NVL(" + String.join(", ", args) + ")";
            default: return super.function(name, args);
        }
    }
}
