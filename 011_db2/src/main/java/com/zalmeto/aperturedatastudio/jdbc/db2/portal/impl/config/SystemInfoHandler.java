package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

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

    ResponseBuilder handle(String urlPath) {
        final JSONObject systemInfoMap = new JSONObject();

        final JSONObject jvmStatus = new JSONObject();
        final JSONObject systemProperties = new JSONObject();
        final JSONObject thirdPartyComponents = new JSONObject();
        systemInfoMap.put("JVM Status", jvmStatus);
        systemInfoMap.put("Third-Party Components", thirdPartyComponents);
        systemInfoMap.put("System Properties", systemProperties);

        jvmStatus.put("Available Processors", Runtime.getRuntime().availableProcessors());
        jvmStatus.put("Free Memory", formatBytes(Runtime.getRuntime().freeMemory()));
        jvmStatus.put("Total Memory", formatBytes(Runtime.getRuntime().totalMemory()));
        jvmStatus.put("Maximum Memory", formatBytes(Runtime.getRuntime().maxMemory()));

        final Map<String, Object> propertiesMap = new TreeMap<>();
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            propertiesMap.put(entry.getKey().toString(), entry.getValue());
        }
        for (Map.Entry<String, Object> entry : propertiesMap.entrySet()) {
            systemProperties.put(entry.getKey(), entry.getValue().toString());
        }

        final String[] components = driver.getThirdPartyComponents(caller);
        for (String component : components) {
            thirdPartyComponents.put(component, "");
        }

        return new ResponseBuilder().setMimeType(MIME.JSON).setJson(systemInfoMap).setStatus(200);
    }

    private static final BigDecimal gigabyteThreshold = new BigDecimal(1_000_000_000);
    private static final BigDecimal megabyteThreshold = new BigDecimal(1_000_000);

    private static String formatBytes(long bytes) {
        if (bytes >= gigabyteThreshold.longValue()) {
            return new BigDecimal(bytes).divide(gigabyteThreshold).setScale(1, RoundingMode.HALF_UP).toPlainString() + " gigabytes";
        }

        if (bytes >= megabyteThreshold.longValue()) {
            return new BigDecimal(bytes).divide(megabyteThreshold).setScale(1, RoundingMode.HALF_UP).toPlainString() + " megabytes";
        }

        return String.format("%,d bytes", bytes);
    }
}
