package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props;

import com.ddtek.portal.api.IssueAPI;
import org.json.JSONObject;

import java.util.Map;

public class ConnectionStringIssue implements IssueAPI {

    private final String name;   		// Keyword name
    private final String value;  		// Keyword value
    private final String problem;  		// Reason for none-processing
    private final boolean used;  		// Flag to indicate if used or not

    /**
     *	Constructor version #1: keyword without a problem.
     */
    public ConnectionStringIssue(ConnectionStringParser csp, boolean used)
    {
	this.name = csp.getKey();
	this.used = used;

	this.value = null;
	this.problem = null;
    }

    /**
     *	Constructor version #2: keyword and value with a problem.
     */
    public ConnectionStringIssue(ConnectionStringParser csp, Exception problem)
    {
	// Key and value are read now, so this must run before the parser's next parseNext overwrites
	// them.
	this.name = csp.getKey();
	this.value = csp.getValue();
	// getMessage may return null; toJson then leaves this issue out.
	this.problem = problem.getMessage();

	this.used = true;	
    }

    /**
     *	Constructor version #3: problem without a keyword.
     */
    public ConnectionStringIssue(Exception problem)
    {
	this.name = null;
	this.value = null;
	this.problem = problem.getMessage();

	this.used = true;	
    }

    public String getName()
    {
	return this.name;
    }

    public String getValue()
    {
	return this.value;
    }

    public String getProblem()
    {
	return this.problem;
    }

    public boolean isUsed()
    {
	return this.used;
    }

    public String toString()
    {
	// Absent parts print as "null", e.g. "user=null null" from constructor #1.
	return (this.name + "=" + this.value + " " + this.problem);
    }

    
    public static JSONObject toJson(Map<String, IssueAPI> issues)
    {
	JSONObject output = new JSONObject();
	
	// Put entries into the JSON object
	for (Map.Entry<String, IssueAPI> entry : issues.entrySet())
	{
	    // Only issues with a problem are written. "Cloud.Map" becomes "cloudmap"; keys that then
	    // coincide keep the last one iterated.
	    if (entry.getValue().getProblem() != null)
	    {
		// Key without dots, in lower case, mapped to the problem
		output.put(entry.getKey().replace(".","").toLowerCase(), entry.getValue().getProblem());
	    }
	}
	return output;
    }
}
