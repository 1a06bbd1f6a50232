package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.ZephyrTableMeta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of one query of a remote table: the request URLs built for it, the slot of each
 * requested column in a result row, and the paging token.
 */
public abstract class SessionContext {
	protected final QueryRequest queryRequest;
	protected final ConnectionConfig config;
	protected final ApiFactory factory;
	protected PathResolver pathResolver;
	protected Map<ColumnMeta, Object> _values = new HashMap<>();
	protected List<UrlBuilder> queries;
	protected int index;
	protected String rootPath = ".";
	protected boolean usesExpression;
	protected String nextPageToken;
	protected final ColumnMeta[] columnsBySlot;
	protected final int[] slotByColumn;
	protected int columnIndexCounter;
	protected int rowIdSlot = -1;
	protected int rowIdIndex = -1;
	protected int deleteFlagSlot = -1;
	protected int deleteFlagIndex = -1;
	protected int lastUpdatedSlot = -1;
	protected int lastUpdatedIndex = -1;

	public SessionContext(QueryRequest queryRequest, ConnectionConfig config) {
		this.queryRequest = queryRequest;
		this.config = config;
		MetaObject meta = queryRequest.getTableMeta().getMetaObject();
		this.factory = meta instanceof NativeTableMeta ? ((NativeTableMeta) meta).getFactory() : null;
		this.columnsBySlot = new ColumnMeta[queryRequest.getColumnCount()];
		this.slotByColumn = new int[queryRequest.getColumnCount()];
	}

	/**
	 * Builds the request URLs of the query: fills queries, the column slots and the root path.
	 */
	protected abstract void buildQuery(ConnectionConfig config);

	/**
	 * Builds the request URLs unless that was done already.
	 */
	public void prepare() {
		if (queries == null) {
			buildQuery(config);
		}
	}

	/**
	 * Moves on to the next request URL.
	 *
	 * @return false when there is none
	 */
	public abstract boolean next();

	public MetaObject getMetaObject() {
		return queryRequest.getTableMeta().getMetaObject();
	}

	/**
	 * @return the paging and result settings of the table queried
	 */
	public ZephyrTableMeta getResultSpec() {
		return (ZephyrTableMeta) getMetaObject();
	}

	public int getActualColumnCount() {
		return columnIndexCounter;
	}

	/**
	 * @return the requested columns by slot, valid up to getActualColumnCount()
	 */
	public ColumnMeta[] getActualQueryColumns() {
		return columnsBySlot;
	}

	/**
	 * @return the raw values bound from the filter, by column
	 */
	public Map<ColumnMeta, Object> getParams() {
		return _values;
	}

	/**
	 * @return the slash path of the results in a response, "." for the whole response
	 */
	public String getPathToResults() {
		return rootPath;
	}

	/**
	 * @return the slot in a result row of the requested column, or -1 when it has none
	 */
	public int getValueIndex(int column) {
		return slotByColumn[column];
	}

	public int getRowidFieldIndex() {
		return rowIdIndex;
	}

	public int getRowidValueIndex() {
		return rowIdSlot;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}

	public void setNextPageToken(String token) {
		this.nextPageToken = token;
	}
}
