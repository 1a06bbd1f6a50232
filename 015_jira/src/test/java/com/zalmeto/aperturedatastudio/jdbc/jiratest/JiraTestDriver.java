package com.zalmeto.aperturedatastudio.jdbc.jiratest;

import com.zalmeto.aperturedatastudio.jdbc.jira.JiraDriver;
import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraSession;
import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraSessionTemplate;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.engine.RestDriverApi;

import java.net.URL;

/**
 * Test code only: the Jira driver (jdbc:zalmeto:jiratest:...) whose sessions read their table
 * definitions from a plain test file, cfg/jobs.rest or the cfg file the Config option names,
 * instead of the bundled jira.rest, so the jobs run behind the checksum check, which admits
 * jira.rest only.
 */
public class JiraTestDriver extends JiraDriver
{
    public static final String PREFIX = "jdbc:zalmeto:jiratest:";

    static
    {
        registerDriver("JiraTest", new JiraTestDriver(), new RestDriverApi(new JiraFactory()
        {
            @Override
            public Request createSession(ConnectionInfo conn, PropertySet props, PropertySet connProps, DatabaseInfo meta)
            {
                return new JiraSession(this, conn, props, connProps, meta)
                {
                    @Override
                    public URL getRESTConfigUrl()
                    {
                        return JiraTestDriver.class.getResource("/cfg/" + (getOptions().isEmpty("Config") ? "jobs.rest" : getOptions().getString("Config")));
                    }
                };
            }
        }, JiraConfigTemplate.instance), JiraSessionTemplate.sessionTemplate, JiraSessionTemplate.configTemplate, null, null);
    }
}
