/*
 * Contract shared by the root object and complex fields: child access by index or name, adding and
 * replacing children, and moving up to the parent and root.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.Collection;
import java.util.List;

public interface MetadataNode {
	MetaObject getRoot();

	void addChild(MetaNode child);

	void addChildren(Collection<? extends MetaNode> children);

	void setChildren(Collection<? extends MetaNode> children);

	List<MetaNode> getChildren();

	MetaNode getChild(int index);
	
	void replaceChild(MetaNode oldChild, MetaNode newChild);

	MetaNode getChildByName(String name);
		
	MetadataNode getParent();

	String getName();

	String getPath2();
}
