/*
 * Redshift subclass of BaseLocalMessages that adds no members of its own.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift;

import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.BaseLocalMessages;

public class RedshiftLocalMessages extends BaseLocalMessages
{
}
