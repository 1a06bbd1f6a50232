/*
 * Runs a stored routine through the store registered under the statement's table name and returns
 * the report it produces as a query result. prepare installs a ResultSetSupplier. Its
 * executeNative builds a parameter descriptor from the routine's parameters, calls the adapter's
 * executeReport, then builds column descriptors from the returned table's field metadata. The
 * parameter descriptor lives on the outer statement and the result descriptor on the supplier, so
 * getParameterMeta and describeResult report what the latest execution built.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DataTypes;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.TypeComparator;

/**
 * Statement that runs a stored function through the store of its table
 * and returns the report of the function as a result.
 */
public class IndexedStatement extends BaseStatement {

	/**
	 * Must be set through setFunction before execution, since executeNative dereferences it.
	 */
	com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Routine function;
	protected ResultCallback resultDesc;


	public IndexedStatement(int type) {
		super(type);
	}

	/**
	 * Set the associated function for the statement.
	 */
	public void setFunction(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Routine function) {
		this.function = function;
	}

	public com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Routine getFunction() {
		return function;
	}

	@Override
	public int getRowKind() {
		// Fixed at 1, so the supplier picks result type 2 and executeNative writes each result
		// into the session's last result slot.
		return 1;
	}

	@Override
	public void prepare(Session session, Hooks.Listener context) {
		// Each call replaces the executor with a new supplier bound to this statement.
		executor =  new ResultSetSupplier(this);
	}

	/**
	 * Executes the function and builds the parameter and result descriptors.
	 */
	class ResultSetSupplier extends CachedStatement {


		private IndexedStatement owner;
		private ResultCallback currentResultDesc;

		ResultSetSupplier(IndexedStatement owner) {
			super(44);

			this.owner = owner;
			// getRowKind returns 1, so this always selects 2.
			resultType = IndexedStatement.this.getRowKind() > 0
					? 2
					: 58;
		}

		@Override
		public com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult executeNative(Session session) {

			String tableName = owner.getTable().name;
			// The store is looked up by the statement's table name.
			com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter adaptor = session.getStoreNamed(tableName);
			com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.AbstractParameter[] parameters = null;


			// Without parameters, the array passed on stays null and the outer resultDesc keeps
			// whatever it held before.
			if(owner.function.hasParameters()) {

				int parameterCount  = owner.function.getParameterCount();
				parameters = new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.AbstractParameter[parameterCount];
				IndexedStatement.this.resultDesc = ResultCallback.ofParams(parameterCount);

				for(int i=0; i < parameterCount; i++) {

					com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.AbstractParameter param = owner.function.getParameter(i);
					parameters[i] = param;

					// Parameters are named by position, for example @p0 and @p1. Each gets mode 1
					// and a nullable flag of 1 or 0 from the routine's parameter.
					IndexedStatement.this.resultDesc.names[i] = "@p" + i;
					IndexedStatement.this.resultDesc.columnTypes[i] = DataTypes.fromTypeCode(param.getTypeCode());
					IndexedStatement.this.resultDesc.paramModes[i] = 1;
					IndexedStatement.this.resultDesc.paramNullable[i] = param.isNullable() ? (byte) 1 : (byte) 0;

				}
			}

			// The session's result array is passed along with the routine and its parameters.
			com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultTable rsStore = adaptor.executeReport(owner.function, parameters,session.state.results);

			// Inspect the metadata of the store to get the column names and types.

			int columnCount = rsStore.getFieldCount();
			currentResultDesc = ResultCallback.ofFields(columnCount);
			currentResultDesc.displaySizes = new int[columnCount];


			for(int i=0; i < columnCount; i++) {

				String name = rsStore.getName(i);
				String tableNameStore = null;
				String columnName = name;
				// Each field's type code is converted, then combined below with the default object
				// type, the default comparator and the store's precision, scale and display size.
				int columnType = DataTypes.toTypeCode(rsStore.getFieldType(i));
				int columnSize = rsStore.getDisplaySize(i);

				com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.TypeSettings columnObjectType = DataTypes.DEFAULT_TYPE.getDefault();
				TypeComparator compare = TypeComparator.DEFAULT_COMPARATOR;

				long precision = rsStore.getPrecision(i);
				int scale = rsStore.getScale(i);

				// The column is tied to the statement's table name, with no store table name, and
				// takes the field name as its column name.
				currentResultDesc.columns[i] = new ColumnInfo(null, tableName, tableNameStore, columnName);
				currentResultDesc.columnTypes[i] = DataTypes.create(
						columnType,
						columnObjectType,
						compare,
						precision,
						scale,
						columnSize
				);

				currentResultDesc.names[i] = name;
				currentResultDesc.displaySizes[i] = columnSize;

			}

			com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult result = com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult.newDataResult(new RowNavigator(session, rsStore));

			result.metaData = currentResultDesc;
			result.parameterMetaData = getParameterMeta();

			// Because getRowKind returns 1, the last element of session.state.results is
			// overwritten, so that array must have at least one element.
			if (owner.getRowKind() > 0) {
				session.state.results[session.state.results.length - 1] = result;
			}

			return result;

		}

		@Override
		public ResultCallback getParameterMeta() {
			return IndexedStatement.this.resultDesc;
		}

		@Override
		public ResultCallback describeResult() {
			return currentResultDesc;
		}

		@Override
		public String describe(Session session) {
			// Gives the routine's name and description separated by " : ".
			return owner.function.getName() + " : " + owner.function.getDescription();
		}
	}
}
