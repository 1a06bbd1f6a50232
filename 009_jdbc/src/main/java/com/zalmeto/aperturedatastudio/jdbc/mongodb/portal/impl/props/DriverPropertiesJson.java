package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

import com.ddtek.portal.api.IssueAPI;
import org.json.JSONObject;

import java.util.Map;

/**
 * An issue found while reading the driver properties of a connection string, and the JSON form of a
 * map of such issues that the configuration UI shows.
 */
public class DriverPropertiesJson implements IssueAPI {
    private final String name;
    private final String value;
    private final String problem;
    private final boolean used;

    /** An error that stopped the properties from being read at all. */
    public DriverPropertiesJson(Exception error) {
        this.name = null;
        this.value = null;
        this.problem = error.getMessage() != null ? error.getMessage() : error.toString();
        this.used = false;
    }

    /** A property read from the connection string; used tells whether the driver knows it. */
    public DriverPropertiesJson(String name, String value, boolean used, String problem) {
        this.name = name;
        this.value = value;
        this.problem = problem;
        this.used = used;
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getValue() { return value; }

    @Override
    public String getProblem() { return problem; }

    @Override
    public boolean isUsed() { return used; }

    /** One member per entry: name, value, used and, where there is one, the problem. */
    public static JSONObject toJson(Map<String, ? extends IssueAPI> issues) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ? extends IssueAPI> e : issues.entrySet()) {
            IssueAPI issue = e.getValue();
            JSONObject entry = new JSONObject();
            if (issue != null) {
                if (issue.getName() != null) entry.put("name", issue.getName());
                if (issue.getValue() != null) entry.put("value", issue.getValue());
                entry.put("used", issue.isUsed());
                if (issue.getProblem() != null) entry.put("problem", issue.getProblem());
            }
            json.put(e.getKey(), entry);
        }
        return json;
    }
}
