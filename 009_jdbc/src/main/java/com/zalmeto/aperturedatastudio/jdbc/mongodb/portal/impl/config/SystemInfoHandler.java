/*
 * Reports JVM diagnostics as JSON in three sections: the processor count and memory figures, the
 * driver's third-party component names for this caller, and every system property. Memory values
 * pass through formatBytes to become readable text.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.TreeMap;

public class SystemInfoHandler {
    private final BaseDriver driver;
    private final Caller caller;

    SystemInfoHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder handle(String remainingUri) {
        final JSONObject ret = new JSONObject();
        final JSONObject usageInfo = new JSONObject();
        final JSONObject sysProps = new JSONObject();
        final JSONObject thirdParty = new JSONObject();
        ret.put("JVM Status", usageInfo);
        ret.put("Third-Party Components", thirdParty);
        ret.put("System Properties", sysProps);
        usageInfo.put("Available Processors", Runtime.getRuntime().availableProcessors());
        usageInfo.put("Free Memory", formatBytes(Runtime.getRuntime().freeMemory()));
        usageInfo.put("Total Memory", formatBytes(Runtime.getRuntime().totalMemory()));
        usageInfo.put("Maximum Memory", formatBytes(Runtime.getRuntime().maxMemory()));
        // Copying into a TreeMap turns the keys into strings and visits them in sorted order
        // before they go into the JSON section.
        Map<String, Object> sys = new TreeMap<String, Object>();
        for (Map.Entry<Object, Object> me : System.getProperties().entrySet()) {
            sys.put(me.getKey().toString(), me.getValue());
        }
        for (Map.Entry<String, Object> me : sys.entrySet()) {
            // Each property value is stored as its string form.
            sysProps.put(me.getKey(), me.getValue().toString());
        }
        for (String comp : driver.getThirdPartyComponents(caller)) {
            // Component names become keys with empty-string values, so a repeated name collapses
            // into one entry.
            thirdParty.put(comp, "");
        }
        return new ResponseBuilder().mime(MIME.JSON).json(ret).status(200);
    }

    private static final BigDecimal GIGABYTE_THRESHOLD = new BigDecimal(1000000000);
    private static final BigDecimal MEGABYTE_THRESHOLD = new BigDecimal(1000000);

    /**
     * Uses decimal units of 10^9 and 10^6 with one decimal place, rounded half up. So
     * 1,536,000,000 gives "1.5 gigabytes", 2,550,000 gives "2.6 megabytes", and 999,999 gives
     * "999,999 bytes" with the default locale's grouping separator. Dividing by a power of ten
     * always has an exact decimal result, so divide without a rounding mode cannot throw.
     */
    private static String formatBytes(long numBytes) {
        if (numBytes >= GIGABYTE_THRESHOLD.longValue()) {
            return new BigDecimal(numBytes).divide(GIGABYTE_THRESHOLD).setScale(1, RoundingMode.HALF_UP).toPlainString()
                    + " gigabytes";
        } else if (numBytes >= MEGABYTE_THRESHOLD.longValue()) {
            return new BigDecimal(numBytes).divide(MEGABYTE_THRESHOLD).setScale(1, RoundingMode.HALF_UP).toPlainString()
                    + " megabytes";
        } else {
            return String.format("%,d", numBytes) + " bytes";
        }
    }
}
