package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.Paging;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.PropertyMap;

/**
 * Describes a data source: its settings, the paging that applies to all its tables, and whether
 * it may be written to.
 */
public class ApiFactory {
	protected final PropertyMap properties;
	private final Paging globalPaging;
	private final boolean readOnly;

	public ApiFactory(PropertyMap properties, Paging globalPaging, boolean readOnly) {
		this.properties = properties == null ? new PropertyMap() : properties;
		this.globalPaging = globalPaging;
		this.readOnly = readOnly;
	}

	public PropertyMap getProperties() {
		return properties;
	}

	public Paging getGlobalPagingInfo() {
		return globalPaging;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Creates the filter interpreter named by the "expressionvisitor" setting, a class with a
	 * public constructor taking the connection configuration.
	 *
	 * @return the interpreter, or null when none is set
	 */
	public Object createQueryExpressionVisitorClass(ConnectionConfig config) {
		String className = properties.get("expressionvisitor");
		if (className == null || className.isEmpty()) {
			return null;
		}
		try {
			return Class.forName(className).getConstructor(ConnectionConfig.class).newInstance(config);
		} catch (ReflectiveOperationException e) {
			throw ErrorFactory.newException(9936, "Cannot create the filter interpreter " + className + ": " + e);
		}
	}
}
