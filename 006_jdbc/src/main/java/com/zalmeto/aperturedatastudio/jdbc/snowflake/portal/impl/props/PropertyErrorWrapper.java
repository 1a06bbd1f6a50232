package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

import com.ddtek.portal.api.IssueAPI;
import org.json.JSONObject;

import java.util.Map;

/**
 * An error that is not about one property (for example the whole configuration failed to load),
 * reported in the same map as the property issues, under a key such as "globalError".
 */
public class PropertyErrorWrapper implements IssueAPI {

    private final Exception error;

    public PropertyErrorWrapper(Exception error) {
        this.error = error;
    }

    public Exception getError() {
        return error;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public String getProblem() {
        return error == null ? null : String.valueOf(error.getMessage());
    }

    @Override
    public boolean isUsed() {
        return true;
    }

    /** The issues as JSON: for each key an object with the property name, value, problem and use. */
    public static JSONObject toJsonObject(Map<String, ? extends IssueAPI> issues) {
        JSONObject json = new JSONObject();
        if (issues != null) {
            for (Map.Entry<String, ? extends IssueAPI> e : issues.entrySet()) {
                IssueAPI issue = e.getValue();
                JSONObject entry = new JSONObject();
                if (issue != null) {
                    entry.put("name", issue.getName() == null ? JSONObject.NULL : issue.getName());
                    entry.put("value", issue.getValue() == null ? JSONObject.NULL : issue.getValue());
                    entry.put("problem", issue.getProblem() == null ? JSONObject.NULL : issue.getProblem());
                    entry.put("used", issue.isUsed());
                }
                json.put(e.getKey(), entry);
            }
        }
        return json;
    }
}
