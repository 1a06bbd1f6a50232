package com.zalmeto.aperturedatastudio.jdbc.jiratest;

import com.zalmeto.aperturedatastudio.jdbc.jira.JiraImplConnection;

/** Test code only: the connection of JiraTestDriver, found by its name. */
public class JiraTestImplConnection extends JiraImplConnection
{
}
