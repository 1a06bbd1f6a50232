package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractDialectSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractQueryRunner;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractResultCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AdapterContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ColumnSet;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RefreshSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ResultCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RowBatch;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.SchemaAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.Span;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataAttribute;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataObject;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.NativeMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ProcedureMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadataBase;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ViewMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ColumnExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.MetadataRefExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.NameMappingWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowObjectMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowTypes;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.query.SqlWhereBuilder;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.AnalyticsReportCall;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.CsvQueryCall;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.CsvTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.CsvTables;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataValue;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.FileDataFetcher;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.GenericField;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.GenericObject;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.IdentifiedObject;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.MetaDataClass;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.MetaDataFetcher;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.NamedId;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.NamedIdHierarchy;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.NamedIdHierarchyCall;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.NamedIdValuesCall;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.ObjectOperations;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.QualifiedType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapAccessLevel;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapTransport;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool.MappedSchema;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ObjectType;

import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The adapter's view of a schema of the service: it reads the metadata (GetMetaData and
 * QueryCSV "describe"), runs queries as ROQL through QueryCSV, changes objects through
 * Create/Update/Destroy and runs the service operations that are exposed as procedures. It is
 * also the context of every SOAP request it sends.
 */
public class RightNowSession extends AbstractCloudAdapter implements RequestContext
{
	static String revision = "$Revision$";

	/** Page size of a query when the connection sets none: the most rows QueryCSV returns at once. */
	static final int DEFAULT_PAGE_SIZE = 10000;

	/** Objects sent in one Create, Update or Destroy request when no batch size is set. */
	static final int DEFAULT_BATCH_SIZE = 100;

	/** Operation names of the procedures. */
	static final String GET_VALUES_FOR_NAMED_ID = "GetValuesForNamedID";
	static final String GET_VALUES_FOR_NAMED_ID_HIERARCHY = "GetValuesForNamedIDHierarchy";
	static final String RUN_ANALYTICS_REPORT = "RunAnalyticsReport";
	static final String GET_FILE_DATA = "GetFileData";

	private final RightNowDriver driver;
	private final RightNowConnectionSettings settings;
	private RightNowAdapterOptions options;
	private SoapTransport client;

	/** Rows asked for in one page of a query. */
	public int fetchSize;

	/**
	 * Paging by ranges of IDs over the items of a batch state. This session pages by ID order, or
	 * by offset when paging by ID order is off, so the ranges are not used.
	 */
	public boolean minMaxPagingEmulated;

	private int batchSize = DEFAULT_BATCH_SIZE;
	private final StringBuilder builder = new StringBuilder();
	private char[] charBuffer = new char[8192];
	private byte[] byteBuffer = new byte[8192];
	private final ObjectType objectType = new ObjectType();
	private ProcedureMetadata[] procedures;

	public RightNowSession(RightNowDriver driver, AdapterContext context, RightNowConnectionSettings settings, ViewMetadata metadata)
	{
		super(context, metadata);
		this.driver = driver;
		this.settings = settings;
		this.fetchSize = settings.getFetchSize() > 0 ? settings.getFetchSize() : DEFAULT_PAGE_SIZE;
	}

	// ------------------------------------------------------------------ request context

	public StringBuilder getBuilder()
	{
		return builder;
	}

	/** A buffer of at least length characters, shared by the parsers of one request. */
	public char[] readChars(int length)
	{
		if (charBuffer.length < length)
			charBuffer = new char[Math.max(length, charBuffer.length * 2)];
		return charBuffer;
	}

	public byte[] readBytes(int length)
	{
		if (byteBuffer.length < length)
			byteBuffer = new byte[Math.max(length, byteBuffer.length * 2)];
		return byteBuffer;
	}

	public Logger getLogger()
	{
		return logger;
	}

	public ObjectType getObjectType()
	{
		return objectType;
	}

	public int getBufferSize()
	{
		return charBuffer.length;
	}

	/** The connection settings of the session. */
	public RightNowConnectionSettings getObjectParser()
	{
		return settings;
	}

	/** Clears the text built by the previous request. */
	public void reset()
	{
		builder.setLength(0);
	}

	// ------------------------------------------------------------------ service access

	public RightNowErrorFactory getErrorFactory()
	{
		return driver.getLogWriter();
	}

	public Logger getLogger2()
	{
		return logger;
	}

	/** How strictly the metadata is described, from the named ID behaviour of the options. */
	public int getStatementMode()
	{
		return options().getNamedIdBehavior();
	}

	private RightNowAdapterOptions options() throws RuntimeException
	{
		if (options == null) {
			try {
				options = (RightNowAdapterOptions) driver.findTable(metadata.getConfigOptions());
			}
			catch (SchemaException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return options;
	}

	private SoapTransport client() throws SchemaException
	{
		if (client == null)
			client = driver.getSoapClient(this, options());
		return client;
	}

	/**
	 * Reads the classes of the service (GetMetaData). When the connection names managed objects,
	 * the other classes of the objects namespace are added to excluded.
	 */
	public List<MetaDataClass> describeObjects(HashSet<String> excluded) throws SchemaException
	{
		ArrayList<MetaDataClass> classes = MetaDataFetcher.instance.fetchMetaData(client(), this);
		String managed = settings.getManagedObjects();
		if (managed != null && managed.trim().length() > 0) {
			HashSet<String> names = new HashSet<String>();
			for (String name : managed.split(","))
				names.add(name.trim());
			for (MetaDataClass metaClass : classes) {
				QualifiedType type = metaClass.getName();
				if (!names.contains(type.getTypeName()))
					excluded.add(type.getTypeName());
			}
		}
		return classes;
	}

	/**
	 * Runs a query through QueryCSV.
	 * @param query ROQL, or "describe" and an object name
	 * @param rawResults Ask for the raw values of the service rather than formatted ones.
	 * @param headerOnly Ask for one row at most, when only the columns are wanted.
	 */
	public CsvTables executeCsvQuery(String query, boolean rawResults, boolean headerOnly) throws SchemaException
	{
		SoapTransport transport = client();
		transport.setReturnRawResults(rawResults);
		if (logger.isLoggable(Level.FINE))
			logger.fine("QueryCSV: " + query);
		return CsvQueryCall.instance.runCsvQuery(transport, this, query, headerOnly ? 1 : fetchSize, ",");
	}

	public CsvTables queryCsvWithMode(String query, boolean rawResults) throws SchemaException
	{
		return executeCsvQuery(query, rawResults, false);
	}

	/** Runs one page of a query built by generatePagingCommand. */
	public CsvTables queryObjects(String query) throws SchemaException
	{
		return executeCsvQuery(query, true, false);
	}

	/**
	 * The content of a file attached to an object (GetFileData), Base64 encoded.
	 */
	public char[] getAttachmentData(String objectType, long fileId, long objectId) throws SchemaException
	{
		byte[] data = FileDataFetcher.instance.fetchFileData(client(), this, objectType, objectId, fileId).getBytes();
		return Base64BinaryType.encodeBase64(data, data.length);
	}

	// ------------------------------------------------------------------ queries

	/** The object a query reads FROM: the primary object of the table's native object. */
	private static String objectName(QueryTable query)
	{
		MetaDataObject object = query.getMetadata().getMetaDataObject();
		if (object instanceof RightNowObjectMetadata && ((RightNowObjectMetadata) object).getPrimaryObject() != null)
			return ((RightNowObjectMetadata) object).getPrimaryObject();
		return object != null ? object.getName() : query.getMetadata().getName();
	}

	/** Appends the columns of the query and of its nested queries, in reading order. */
	private void appendColumns(SqlWhereBuilder sql, QueryTable query, com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter relation, StringBuilder out) throws SchemaException
	{
		for (int i = 0; i < query.getColumnCount(); i++) {
			QueryExpr column = new ColumnExpr(query.getColumn(i));
			sql.reset();
			String text = sql.toSql(relation == null ? column : new MetadataRefExpr(column, relation));
			if (out.length() > 0)
				out.append(", ");
			out.append(text);
		}
		for (int i = 0; i < query.childCount(); i++) {
			QueryTable child = query.getChild2(i);
			appendColumns(sql, child, child.getMetadata2(), out);
		}
	}

	/** The index of the query's ID column, -1 when it selects none. */
	private static int idColumnIndex(QueryTable query)
	{
		for (int i = 0; i < query.getColumnCount(); i++) {
			MetaDataAttribute attribute = query.getColumn(i).getAttribute();
			if (attribute instanceof RightNowFieldMetadata
					&& (((RightNowFieldMetadata) attribute).isPrimaryKey() || ((RightNowFieldMetadata) attribute).isIdField()))
				return i;
		}
		return -1;
	}

	/** SELECT columns FROM object [WHERE filter], without paging. */
	private String selectText(QueryTable query, SqlWhereBuilder sql) throws SchemaException
	{
		sql.reset();
		String from = objectName(query);
		StringBuilder text = new StringBuilder("SELECT ");
		// no column, or the key alone: the IDs of the object's own rows (a nested object's, not its parent's)
		if (query.getColumnCount() == idColumnIndex(query) + 1 && query.getColumnCount() < 2 && query.childCount() == 0)
			text.append(query.getMetadata().getMetaDataObject().getName()).append(".ID");
		else
			text.append(sqlColumns(query, sql));
		text.append(" FROM ").append(from);
		if (query.getFilter() != null) {
			sql.reset();
			text.append(" WHERE ").append(sql.toSql(query.getFilter()));
		}
		return text.toString();
	}

	private String sqlColumns(QueryTable query, SqlWhereBuilder sql) throws SchemaException
	{
		StringBuilder out = new StringBuilder();
		appendColumns(sql, query, null, out);
		return out.toString();
	}

	/**
	 * The ROQL of the next page of a query. With paging by ID order the rows come ordered by ID
	 * and a page after the first starts after the ID of the last row read; otherwise (and for a
	 * nested object, whose rows carry their parent's ID) a page starts at the offset of the rows read so far.
	 * @param query The query.
	 * @param state Paging state of the query; counts the rows asked for when paging by offset.
	 * @param pageSize Rows of a page.
	 * @param lastRow Values of the last row read, null for the first page.
	 * @param first True for the first page.
	 */
	public String generatePagingCommand(QueryTable query, RightNowBatchState state, int pageSize, List<Object> lastRow, boolean first) throws SchemaException
	{
		SqlWhereBuilder sql = new SqlWhereBuilder(this);
		String from = objectName(query);
		StringBuilder text = new StringBuilder("SELECT ");
		text.append(query.getColumnCount() == idColumnIndex(query) + 1 && query.getColumnCount() < 2 && query.childCount() == 0
				? query.getMetadata().getMetaDataObject().getName() + ".ID" : sqlColumns(query, sql));
		text.append(" FROM ").append(from);
		String filter = null;
		if (query.getFilter() != null) {
			sql.reset();
			filter = sql.toSql(query.getFilter());
		}
		int size = state.status > 0 && state.isPartial ? Math.min(pageSize, state.status) : pageSize;
		if (first)
			state.startIndex = 0;
		int idIndex = idColumnIndex(query);
		if (settings.isEnablePagingWithOrderById() && idIndex != -1 && from.equals(query.getMetadata().getMetaDataObject().getName())) {
			Object lastId = first || lastRow == null ? null : lastRow.get(idIndex);
			if (filter != null || lastId != null) {
				text.append(" WHERE ");
				if (filter != null)
					text.append('(').append(filter).append(')');
				if (filter != null && lastId != null)
					text.append(" AND ");
				if (lastId != null)
					text.append(from).append(".ID > ").append(lastId);
			}
			text.append(" ORDER BY ").append(from).append(".ID");
			text.append(" LIMIT ").append(size);
		}
		else {
			if (filter != null)
				text.append(" WHERE ").append(filter);
			text.append(" LIMIT ").append(size);
			if (state.startIndex > 0)
				text.append(" OFFSET ").append(state.startIndex);
		}
		state.startIndex += size;
		state.pageSize = size;
		return text.toString();
	}

	@Override
	public String buildSql(QueryTable table) throws SchemaException
	{
		return selectText(table, new SqlWhereBuilder(this));
	}

	/**
	 * Opens a reader of the query's rows with its first page.
	 * @param rows Most rows wanted, 0 for all.
	 */
	@Override
	public ResultCursor openCursor(QueryTable table, long rows, boolean scrollable) throws SchemaException
	{
		RightNowBatchState state = new RightNowBatchState();
		state.tableName = objectName(table);
		int pageSize = rows > 0 && rows < fetchSize ? (int) rows : fetchSize;
		QueryResultReader reader = new QueryResultReader(this, table, state);
		reader.setResponse(queryObjects(generatePagingCommand(table, state, pageSize, null, true)));
		return reader;
	}

	@Override
	public ResultCursor queryRows(TableMetadata table, QueryExpr target, long offset) throws SchemaException
	{
		throw ErrorFactory.createUnsupported(128);
	}

	// ------------------------------------------------------------------ options and schema

	/** Takes the adapter options of the schema and opens the SOAP client they need. */
	@Override
	public void execute(AbstractDialectSettings dialectSettings) throws SchemaException
	{
		options = (RightNowAdapterOptions) dialectSettings;
		client = driver.getSoapClient(this, options);
	}

	/** Nothing is held back: changes are sent when made. Logs the calls made so far. */
	@Override
	public void flush() throws SchemaException
	{
		if (client != null && logger.isLoggable(Level.FINE))
			logger.fine("SOAP calls: " + client.getCallCount());
	}

	@Override
	public SchemaAdapter createResultSet()
	{
		return driver;
	}

	@Override
	public RefreshSettings getRefreshSettings()
	{
		return settings;
	}

	/** Writes the map of the native metadata, with the names the options ask for. */
	@Override
	public void writeResults(NativeMetadata output, ArrayList<MappedSchema> modelOrder, AbstractDialectSettings dialectSettings, OutputStream out) throws SchemaException
	{
		new NameMappingWriter(dialectSettings, getErrorFactory()).write(output, out);
	}

	/** The dirty-cache refresh mode of the connection. */
	@Override
	public int toOptionString()
	{
		return settings.getDirtyCacheMode();
	}

	@Override
	public void setBatchSize(int batchSize)
	{
		this.batchSize = batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE;
	}

	@Override
	public int getFetchSize()
	{
		return fetchSize;
	}

	@Override
	public int getTimeout()
	{
		return settings.getTimeoutSeconds();
	}

	/** Rows sent in one request of a change operation; the same for every operation. */
	@Override
	public int normalizeTimeout(int operation)
	{
		return batchSize;
	}

	/**
	 * A mark of the service's rows at this moment, from the client's clock: rows changed after
	 * it have a later UpdatedTime.
	 */
	@Override
	public long getRowVersion() throws SchemaException
	{
		return System.currentTimeMillis();
	}

	@Override
	public String getProductName()
	{
		return RightNowDriver.productName;
	}

	@Override
	public String getVersion()
	{
		return RightNowDriver.apiVersionFull;
	}

	// ------------------------------------------------------------------ column maps

	/** Column name to index of an adapter table. */
	@Override
	public HashMap<String, Integer> getColumnIndexes(AbstractTable table) throws SchemaException
	{
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < table.getColumnCount(); i++)
			map.put(table.getColumn(i).getName(), i);
		return map;
	}

	/** Key column name to key position; with pad the other columns follow the keys. */
	@Override
	public HashMap<String, Integer> getKeyMap(TableMetadata meta, boolean pad) throws SchemaException
	{
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		Column[] keys = meta.getIndexedColumns();
		for (int i = 0; i < keys.length; i++)
			map.put(keys[i].getName(), i);
		if (pad) {
			int next = keys.length;
			for (Column column : meta.getColumns()) {
				if (!map.containsKey(column.getName()))
					map.put(column.getName(), next++);
			}
		}
		return map;
	}

	/**
	 * Name to index of the columns a change may set: on insert (mode 1) those the service allows
	 * on create, otherwise those it allows on update.
	 */
	@Override
	public HashMap<String, Integer> getUpdateMap(TableMetadata meta, AbstractQueryRunner query, int mode) throws SchemaException
	{
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (Column column : meta.getColumns()) {
			MetaDataAttribute attribute = column.getAttribute();
			if (!(attribute instanceof RightNowFieldMetadata))
				continue;
			RightNowFieldMetadata field = (RightNowFieldMetadata) attribute;
			SoapAccessLevel usage = mode == RowBatch.KIND_SIMPLE ? field.getUsageOnCreate() : field.getUsageOnUpdate();
			if (usage != SoapAccessLevel.NOT_ALLOWED)
				map.put(column.getName(), column.getIndex());
		}
		return map;
	}

	/** Name to index of the columns of the column's table. */
	@Override
	public HashMap<String, Integer> getColumnMapFor(Column column) throws SchemaException
	{
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (Column each : column.getTable().getColumns())
			map.put(each.getName(), each.getIndex());
		return map;
	}

	/** Name to index of the table's columns, without the given column. */
	@Override
	public HashMap<String, Integer> getColumnMap(TableMetadata meta, Column column, TableMetadataBase sort) throws SchemaException
	{
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (Column each : meta.getColumns()) {
			if (each != column)
				map.put(each.getName(), each.getIndex());
		}
		return map;
	}

	// ------------------------------------------------------------------ changes

	@Override
	public int executeChanges(RowBatch results) throws SchemaException
	{
		return applyBulkChanges(results);
	}

	/** A job that sends the batches of a change through Create, Update or Destroy. */
	@Override
	public AbstractResultCursor createJob(AbstractResultCursor.ResultSetDescriptor toDescribe) throws SchemaException
	{
		return new ChangeJob(toDescribe);
	}

	private final class ChangeJob extends AbstractResultCursor
	{
		private final ArrayList<Object[]> rows = new ArrayList<Object[]>();
		private int changed;
		private int[] generatedColumns;

		ChangeJob(ResultSetDescriptor descriptor)
		{
			super(RightNowSession.this, descriptor);
		}

		@Override
		public void open() throws SchemaException
		{
			rows.clear();
			changed = 0;
			done = false;
		}

		@Override
		public void prepare(RowBatch batch) throws SchemaException
		{
			generatedColumns = batch.columnIndexes;
			ArrayList<IdentifiedObject> objects = new ArrayList<IdentifiedObject>();
			ArrayList<IdentifiedObject> updates = new ArrayList<IdentifiedObject>();
			for (Object[] row : batch.rows) {
				if (row == null)
					continue;
				rows.add(row);
				GenericObject object = toObject(batch, row);
				if (metadata.type == 4 && object.getId() != null)
					updates.add(object);
				else
					objects.add(object);
			}
			ObjectOperations operations = new ObjectOperations(client(), RightNowSession.this, batch, getErrorFactory());
			switch (metadata.type) {
			case 1:
			case 4:
				changed += operations.create(objects, 0, objects.size());
				if (!updates.isEmpty())
					changed += operations.update(updates, objects.size(), updates.size());
				break;
			case 2:
				changed += operations.destroy(objects, 0, objects.size());
				break;
			case 3:
				changed += operations.update(objects, 0, objects.size());
				break;
			default:
				throw ErrorFactory.createUnsupported(128);
			}
		}

		/** Ends the job (mode 1) or closes it (mode 2); returns the rows changed. */
		@Override
		public int fetchRows(int mode, ArrayList<Span> results) throws SchemaException
		{
			done = true;
			return mode == 1 ? changed : 0;
		}

		@Override
		public int getRowCount()
		{
			return changed;
		}

		/** The generated values of each row: the IDs Create stored in the rows. */
		@Override
		public Object[] getValues()
		{
			Object[] values = new Object[rows.size()];
			int[] columns = generatedColumns == null ? new int[0] : generatedColumns;
			for (int i = 0; i < values.length; i++) {
				Object[] row = rows.get(i);
				Object[] generated = new Object[columns.length];
				for (int j = 0; j < columns.length; j++)
					generated[j] = row[columns[j]];
				values[i] = generated;
			}
			return values;
		}
	}

	/** The object of a row: its ID and one field per column of the batch with a value. */
	private GenericObject toObject(RowBatch batch, Object[] row) throws SchemaException
	{
		GenericObject object = new GenericObject();
		TableMetadata table = (TableMetadata) batch.metadata;
		MetaDataObject native0 = table.getMetaDataObject();
		QualifiedType type = new QualifiedType();
		String name = native0 instanceof RightNowObjectMetadata && ((RightNowObjectMetadata) native0).getPrimaryObject() != null
				? ((RightNowObjectMetadata) native0).getPrimaryObject() : table.getName();
		if (native0 instanceof RightNowObjectMetadata && ((RightNowObjectMetadata) native0).isCustom())
			type.setNamespace(((RightNowObjectMetadata) native0).getNamespace());
		type.setTypeName(name);
		object.setType(type);
		for (int c = 0; c < batch.columns.length; c++) {
			ColumnMetadata column = batch.columns[c];
			Object value = row[c];
			MetaDataAttribute attribute = column instanceof Column ? ((Column) column).getAttribute() : null;
			if (!(attribute instanceof RightNowFieldMetadata))
				continue;
			RightNowFieldMetadata field = (RightNowFieldMetadata) attribute;
			if (field.isIdField() || field.isPrimaryKey()) {
				if (value != null)
					object.setId(((Number) value).longValue());
				continue;
			}
			if (value == null && batch.type != 3)
				continue;
			int code = field.getDataType();
			DataType dataType = DataType.fromTypeName(code == 26 ? "STRING" : RightNowTypes.typeName(code));
			GenericField genericField = new GenericField();
			genericField.setName(field.getName());
			genericField.setDataType(dataType);
			DataValue dataValue = new DataValue(dataType);
			dataValue.setValue(value);
			genericField.setDataValue(dataValue);
			object.getFields().add(genericField);
		}
		return object;
	}

	// ------------------------------------------------------------------ procedures

	/**
	 * The service operations exposed as procedures: the values of a named ID field, those of a
	 * named ID hierarchy field, the rows of an analytics report and the data of a file
	 * attachment.
	 */
	@Override
	public ProcedureMetadata[] getOutput() throws SchemaException
	{
		if (procedures == null) {
			procedures = new ProcedureMetadata[] {
				new RightNowTableMetadata(GET_VALUES_FOR_NAMED_ID, new RightNowColumnMetadata[] {
						new RightNowColumnMetadata("PackageName", Types.VARCHAR),
						new RightNowColumnMetadata("FieldName", Types.VARCHAR) }),
				new RightNowTableMetadata(GET_VALUES_FOR_NAMED_ID_HIERARCHY, new RightNowColumnMetadata[] {
						new RightNowColumnMetadata("FieldName", Types.VARCHAR) }),
				new RightNowTableMetadata(RUN_ANALYTICS_REPORT, new RightNowColumnMetadata[] {
						new RightNowColumnMetadata("ReportID", Types.BIGINT),
						new RightNowColumnMetadata("Filters", Types.VARCHAR) }),
				new RightNowTableMetadata(GET_FILE_DATA, new RightNowColumnMetadata[] {
						new RightNowColumnMetadata("ObjectType", Types.VARCHAR),
						new RightNowColumnMetadata("ObjectID", Types.BIGINT),
						new RightNowColumnMetadata("FileID", Types.BIGINT) })
			};
		}
		return procedures;
	}

	/** Checks that the procedure is one of this session's; their columns are fixed. */
	@Override
	public void createTable(ProcedureMetadata meta) throws SchemaException
	{
		for (ProcedureMetadata procedure : getOutput()) {
			if (procedure.getName().equals(meta.getName()))
				return;
		}
		throw ErrorFactory.withArgument(28, meta.getName());
	}

	/** Runs a procedure with the parameter values in the order of its columns. */
	@Override
	public ColumnSet executeStatement(ProcedureMetadata meta, ColumnMeta[] colMeta, Object[] param) throws SchemaException
	{
		String name = meta.getName();
		if (name.equals(GET_VALUES_FOR_NAMED_ID) || name.equals(GET_VALUES_FOR_NAMED_ID_HIERARCHY)) {
			boolean hierarchy = name.equals(GET_VALUES_FOR_NAMED_ID_HIERARCHY);
			// the ID of a named ID value is a number
			RightNowRowSet rows = new RightNowRowSet(hierarchy ? new String[] { "ID", "Name", "Parents" } : new String[] { "ID", "Name" }, getErrorFactory()) {
				@Override
				public int getColumnType(int ordinal)
				{
					return ordinal == 0 ? Types.BIGINT : super.getColumnType(ordinal);
				}

				@Override
				public Object getObject(int index) throws SchemaException
				{
					Object value = super.getObject(index);
					return index == 0 && value != null ? Long.valueOf((String) value) : value;
				}
			};
			if (hierarchy) {
				for (NamedIdHierarchy value : NamedIdHierarchyCall.instance.getValuesForNamedIdHierarchy(client(), this, text(param, 0))) {
					StringBuilder parents = new StringBuilder();
					for (NamedId parent : value.getParents()) {
						if (parents.length() > 0)
							parents.append(',');
						parents.append(parent.getId());
					}
					rows.addRow(new String[] { String.valueOf(value.getId()), value.getName(), parents.toString() });
				}
			}
			else {
				for (NamedId value : NamedIdValuesCall.instance.getValuesForNamedId(client(), this, text(param, 0), text(param, 1)))
					rows.addRow(new String[] { String.valueOf(value.getId()), value.getName() });
			}
			rows.applyMinimumWidths();
			return rows;
		}
		if (name.equals(RUN_ANALYTICS_REPORT)) {
			Long reportId = param.length > 0 && param[0] != null ? Long.valueOf(((Number) param[0]).longValue()) : null;
			CsvTables tables = AnalyticsReportCall.instance.runReport(client(), this, reportId, text(param, 1), fetchSize, ",");
			return toRowSet(tables);
		}
		if (name.equals(GET_FILE_DATA)) {
			RightNowRowSet rows = new RightNowRowSet(new String[] { "Data" }, getErrorFactory());
			long objectId = ((Number) param[1]).longValue();
			long fileId = ((Number) param[2]).longValue();
			rows.addRow(new String[] { new String(getAttachmentData(text(param, 0), fileId, objectId)) });
			rows.applyMinimumWidths();
			return rows;
		}
		throw ErrorFactory.withArgument(28, name);
	}

	private static String text(Object[] param, int index)
	{
		return index < param.length && param[index] != null ? param[index].toString() : null;
	}

	/** The rows of the first CSV table, all of them strings. */
	private RightNowRowSet toRowSet(CsvTables tables) throws SchemaException
	{
		List<CsvTable> list = tables.getTables();
		if (list.isEmpty())
			return new RightNowRowSet(new String[0], getErrorFactory());
		CsvTable table = list.get(0);
		String[] columns = table.getColumns().split(",", -1);
		RightNowRowSet rows = new RightNowRowSet(columns, getErrorFactory());
		for (String line : table.getRows()) {
			char[] chars = line.toCharArray();
			String[] values = new String[columns.length];
			AbstractSoapValueCodec.splitFields(chars, 0, chars.length, values);
			rows.addRow(values);
		}
		rows.applyMinimumWidths();
		return rows;
	}
}
