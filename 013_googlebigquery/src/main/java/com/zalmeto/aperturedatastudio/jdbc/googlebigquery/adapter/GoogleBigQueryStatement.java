package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io.StatementCategory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io.SyntaxType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement passed through to BigQuery, with what the syntax analysis found in it.
 */
public class GoogleBigQueryStatement {
	private final String sql;
	private SyntaxType syntax;
	private int token;
	private boolean createAsSelect;
	private String schemaName;
	private String tableName;
	private Table table;
	private ColumnMeta[] columns;
	private final List<String> parameters = new ArrayList<>();

	public GoogleBigQueryStatement(String sql) {
		this.sql = sql;
	}

	public String sql() {
		return sql;
	}

	public SyntaxType syntax() {
		return syntax;
	}

	public void setSyntax(SyntaxType syntax) {
		this.syntax = syntax;
	}

	public void setSyntaxIfNotSet(SyntaxType syntax) {
		if (this.syntax == null) {
			this.syntax = syntax;
		}
	}

	/**
	 * @return the keyword code of the statement's first token
	 */
	public int getToken() {
		return token;
	}

	public void setToken(int token) {
		this.token = token;
	}

	/**
	 * INSERT, DELETE, UPDATE and MERGE change data; CREATE, DROP and code 4 change definitions.
	 */
	public StatementCategory category() {
		switch (token) {
			case 135:
			case 79:
			case 303:
			case 166:
				return StatementCategory.DML;
			case 4:
			case 55:
			case 88:
				return StatementCategory.DDL;
			default:
				return StatementCategory.QUERY;
		}
	}

	public boolean isCreateAsSelect() {
		return createAsSelect;
	}

	public void setCreateAsSelect(boolean createAsSelect) {
		this.createAsSelect = createAsSelect;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Table getTable() {
		return table;
	}

	public ColumnMeta[] getColumns() {
		return columns;
	}

	public void setTableAndColumns(Table table, ColumnMeta[] columns) {
		this.table = table;
		this.columns = columns;
	}

	/**
	 * @param name the name of an @name parameter, or null for a positional one
	 */
	public void registerParameter(String name) {
		parameters.add(name);
	}

	public List<String> getParameters() {
		return parameters;
	}
}
