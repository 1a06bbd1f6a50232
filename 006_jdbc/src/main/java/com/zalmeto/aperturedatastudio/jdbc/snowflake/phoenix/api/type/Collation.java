/*
 * Collation contract: get or set case sensitivity and get its NameSpace collator.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.NameSpace;

public interface Collation {

	public boolean isCaseSensitive();

	public NameSpace getCollator();

	public void setCaseSensitive(boolean val);
}
