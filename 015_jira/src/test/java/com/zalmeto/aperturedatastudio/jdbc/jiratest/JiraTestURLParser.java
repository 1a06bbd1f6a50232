package com.zalmeto.aperturedatastudio.jdbc.jiratest;

import com.zalmeto.aperturedatastudio.jdbc.jira.JiraURLParser;

/** Test code only: the URL parser of JiraTestDriver, found by its name. */
public class JiraTestURLParser extends JiraURLParser
{
}
