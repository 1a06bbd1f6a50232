package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Answers /diags: the JVM's memory, the system properties and the driver's third-party
 * components.
 */
public class DiagnosticsHandler {

    private final BaseDriver driver;
    private final Caller caller;

    DiagnosticsHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    PortalResponse handle(String path) {
        JSONObject usage = new JSONObject();
        Runtime rt = Runtime.getRuntime();
        usage.put("Available Processors", rt.availableProcessors());
        usage.put("Free Memory", formatBytes(rt.freeMemory()));
        usage.put("Total Memory", formatBytes(rt.totalMemory()));
        usage.put("Maximum Memory", formatBytes(rt.maxMemory()));
        JSONObject sysProps = new JSONObject();
        Map<String, String> sorted = new TreeMap<>();
        System.getProperties().forEach((k, v) -> sorted.put(String.valueOf(k), String.valueOf(v)));
        sorted.forEach(sysProps::put);
        JSONObject thirdParty = new JSONObject();
        for (String component : driver.getThirdPartyComponents(caller)) {
            thirdParty.put(component, "");
        }
        JSONObject result = new JSONObject();
        result.put("JVM Status", usage);
        result.put("Third-Party Components", thirdParty);
        result.put("System Properties", sysProps);
        return new PortalResponse().withStatus(200).withMIME(MIME.JSON).withText(result.toString());
    }

    private static String formatBytes(long bytes) {
        if (bytes >= 1_000_000_000L) {
            return String.format("%.1f gigabytes", bytes / 1e9);
        }
        if (bytes >= 1_000_000L) {
            return String.format("%.1f megabytes", bytes / 1e6);
        }
        return String.format("%,d bytes", bytes);
    }
}
