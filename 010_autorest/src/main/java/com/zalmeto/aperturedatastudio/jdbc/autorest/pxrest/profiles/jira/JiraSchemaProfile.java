package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.profiles.jira;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ProfileBase;

/**
 * The "JiraSchema" profile, registered by RestLoader; its schema logic belongs to the Jira driver.
 */
public class JiraSchemaProfile extends ProfileBase
{
}
