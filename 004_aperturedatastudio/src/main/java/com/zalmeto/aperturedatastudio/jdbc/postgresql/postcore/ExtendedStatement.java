package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseBatchUpdateException;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseResultSet;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseStatement;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.Parameter;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.ParameterDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.ParameterSet;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.ParsedQuery;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.ResultMetadata;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.RowsResultSet;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.SizedInputStream;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.StreamValue;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.Warnings;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.copy.CopyBatch;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.copy.CopyInTask;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.copy.CopyOutTask;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.copy.CopyParser;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.copy.CopyTask;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.Message;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.ProtocolState;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.QueryStream;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.BooleanUtils;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.ObjectList;

import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtendedStatement extends BaseStatement
{
	private static String footprint = "$Revision: #24 $";

	protected ExtendedConnection connection;                    // The connection who created us
	protected ProtocolState protocolState;                // Protocol state shared with the connection
	protected QueryStream queryStream;                   // Query-specific protocol stream

	public  String preparedName; // Name of the prepared statement of the query
	public List<String> preparedNames; //used for prepared batch statements

	private boolean executeStarted; //used to determine if the query has started executing
	private boolean parsedOnly; // set once the server reported a completed parse
	public boolean isFunctionCall; //are we executing a user defined function

	public String describeQuery; // The query format to use with describe requests

	public int state;                       // 0=Idle 1=Busy 2=Resume
	private boolean rowDescriptionSent;     // If we have read the returned row for the current query
	private boolean rebindNeeded; //keeps track of rebinds, gets reset by a new query

	private int updateCount;                // returned update count
	public  ColumnField[] fields;                   // Fields returned by executing the query

	private byte[] typeOidBytes;            // Saved result format codes as byte[]
	private byte[] paramBytes;              // Saved parameter format codes as byte[]
	private int paramCount = -1;            // stores the parameter count
	private ResultMetadata generatedKeys;   // Container for holding column values when a query is flagged as returning generated keys
	DataValue[][] resultRows;         // Container for holding row values

	//control what statements should be returned and which modes are on
	boolean returnsGeneratedKeys = false;
	boolean usesNamedStatement = false;
	boolean preparedOnThreshold = false;
	boolean batchPrepared = false;

	int executionCount = 0; //counts how many times the statement has been executed
	boolean useServerPrepare = false; // flag that determines if it should be prepared or plain

	ParameterSet pendingParams; // saves parameters for use later on postponed prepares

	// flag used to remember if we have done a describe yet
	boolean binaryDescribed = false;

	//count batch sizes
	protected int[] updateCounts;

	private boolean copyMode = false;

	private static final char quoteChar = '\'';
	private StringBuilder scratchBuilder = new StringBuilder();

	boolean[] paramSet; // flags for the parameters that already have a description
	private boolean batchFailed;
	private boolean syncPending;

	static final int stateResume = 2;
	static final int stateIdle = 0;
	static final int stateBusy = 1;

	// Default Constructor
	protected ExtendedStatement(ExtendedConnection connection)
	{

		this.connection = connection;
		protocolState = connection.protocolState;
		state = stateBusy;

		if (shouldUseServerPrepare())
			useServerPrepare = true;

		preparedNames = new ArrayList<String>();
	}

	protected boolean isPrepareEnabled()
	{
		return connection.supportsServerPrepare()
				&& connection.getEnablePrepareThreshold();
	}

	protected boolean shouldUseServerPrepare()
	{
		return isPrepareEnabled()
				&& (connection.getPrepareThreshold() > 1
				|| connection.getPrepareThreshold() == 0);
	}

	// sets up the query stream after the base initialization
	@Override
	public void initialize(BaseConnection conn, Warnings resources)
	{
		super.initialize(conn, resources);
		queryStream = new QueryStream(protocolState, resources);
	}

	// Used by PreparedStatement to save the expected parameter count
	boolean[] allocateParamFlags(int paramCount)
	{
		paramSet = new boolean[paramCount];
		return paramSet;
	}


	//used to send a describe or describe batch message immediately followed by a bind
	private void describeAndBind(ParameterSet parameters) throws SQLException
	{
		if (query.isSimpleStatement())
			bindAndDescribeBatch(parameters);
		else
			sendDescribePortal();

		queryStream.flush();
		processMessages(parameters);
	}

	private void bindAndDescribeBatch(ParameterSet parameters) throws SQLException
	{
		List<String> queries = query.getTableNames();
		int numQueries = queries.size();
		List<ObjectList> paramList = null;

		if (batchParams != null)
			paramList = query.buildParamBatches(parameters);

		ObjectList paramBatch = null;
		List totalMsgs = new ArrayList();

		for (int i = 0; i < numQueries; i++)
		{
			String sql = queries.get(i);
			ParsedQuery tempQuery = new ParsedQuery(sql, translateSql(sql), new ParsedQuery.QueryFlags(context.escapeProcessing, context.nativeSql, context.parameterMarkers), session, connection.exceptions);

			//if it is not null, then there are parameters in the query
			if (!(paramList == null || paramList.isEmpty()))
				paramBatch = paramList.get(i);

			Message queryMsg = sendPrepare(sql, tempQuery, paramBatch);
			queryMsg.complete();
			totalMsgs.add(queryMsg.toByteArray());
			preparedNames.add(preparedName);
		}

		//bind all of the messages together into one stream
		Message message = queryStream.newMessage('\u0001');

		for (int i = 0; i < totalMsgs.size(); i++)
			message.writeBytes((byte[]) totalMsgs.get(i), 0, ((byte[]) totalMsgs.get(i)).length);

		message.endWith('S');
	}

	//used by bindAndDescribe to send the describe portal message
	private void sendDescribePortal() throws SQLException
	{
		sendPrepare(getExecutableSql(), query, batchParams).beginMessage('S');
	}

	private Message sendPrepare(String sql, ParsedQuery tempQuery, ObjectList binding) throws SQLException
	{
		preparedName = "PS" + connection.nextStatementId();

		//send
		Message queryMsg = queryStream.newMessage('P'); //parse
		queryMsg.writeString(preparedName); //name
		queryMsg.writeString(sql); //query

		//writes parameters to let database know what parameter types are being used
		//only calls send their parameter types here
		if (tempQuery.getType() == 3)
			writeBindTypesFrom(queryMsg, tempQuery.getParameterCount(), binding);
		else
			queryMsg.writeShort(0);

		//send the describe statement message
		queryMsg.beginMessage('D');
		queryMsg.writeByte((byte) 'S'); //prepare
		queryMsg.writeString(preparedName);

		return queryMsg;
	}

	private void writeBindTypes(Message msg) throws SQLException
	{
		writeBindTypesFrom(msg, query.getParameterCount(), batchParams);
	}

	//writes the parameters types out
	private void writeBindTypesFrom(Message msg, int params, ObjectList binding) throws SQLException
	{
		int count = 0;
		int length = params;

		if (isFunctionCall)
		{
			//
			// If this is a function call, the return value is not sent as a parameter.
			//
			count++;
			msg.writeShort(length - 1);
			rebindNeeded = true; // since we don't know the return type yet
		} else
		{
			msg.writeShort(length);
		}

		if (binding == null)
		{
			//we do not have a parameter yet
			//send 0 for every parameter type
			for (int i = 0; i < length; i++)
				msg.writeInt(0);
		} else
		{
			ParameterSet parameterSet = (ParameterSet) binding.get(0);

			for (; count < length; count++)
			{
				boolean hasValue = false;
				boolean hasOutput = false;

				if (parameterSet.parameters[count] != null)
					hasValue = true;

				if (parameterSet.outputParameters[count] != null)
				{
					hasOutput = true;
					rebindNeeded = true;
				}

				if (hasOutput && !hasValue)
				{
					//output only parameters are sent as void
					msg.writeInt(2278);
				} else
				{
					//convert type to what is expected
					int oid;
					ParameterDescriptor desc;

					if ((desc = parameterSet.getDescriptor(count)) != null)
						oid = desc.typeOid;
					else if (isPrepareEnabled() && usesNamedStatement || connection.sendParameterTypes)
						oid = connection.typeOidFor(parameterSet.parameters[count].sqlType, useServerPrepare);
					else
						oid = 0; //oid will be 0 if it cannot be determined

					msg.writeInt(oid);
				}
			}
		}
	}

	@Override
	public void prepare(ParameterSet parameters) throws SQLException
	{
		//batched parameters are not supported with stored procedures
		if (query.isSimpleStatement() && isFunctionCall)
			throw context.exceptions.create(7031, new String[]{"for calling User Defined Functions"});

		returnsGeneratedKeys = returningAll || returningColumns != null;
		executeStarted = true;

		int i = 0;

		//if this is a function call, the first parameter is the return value
		if (isFunctionCall)
		{
			query.setParamValue(0, "");
			i++;
		}

		int params = query.getParameterCount();

		//set all of the parameters not already set to $ characters for binding
		if (query.isSimpleStatement())
		{
			List<Integer> suffix = query.getParamSizes();
			//process each query
			while (i < params)
			{
				//process each length
				for (int j = 0; j < suffix.size(); j++)
				{
					//expand the length
					for (int z = 1; z <= suffix.get(j).intValue(); z++)
					{
						query.setParamValue(i, "$" + z);
						i++;
					}
				}
			}
		} else
		{
			//load in normal parameters
			for (int j = 1; i < params; i++)
				query.setParamValue(i, "$" + j++);
		}

		if (isPrepareEnabled())
			pendingParams = parameters;

		//calls are described later
		if (query.getType() == 3)
		{
			return;
		}

		if (!isPrepareEnabled())
			describeAndBind(parameters);
	}

	@Override
	public void execute() throws SQLException
	{
		state = stateIdle;

		String sql = getQuery().getSqlText().trim();
		String copyFrom = null;
		CopyParser.Command copyCmd = null;

		//look for COPY FROM and COPY TO queries
		//if they are copy queries we need to process the table name to know what to copy
		if (sql.toUpperCase().startsWith("COPY"))
		{
			try
			{
				copyCmd = CopyParser.parse(sql, connection.getCopySettings());
			}
			catch (ParseException err)
			{
				throw context.exceptions.create(7025, new String[]{sql, err.getMessage()});
			}
			copyFrom = copyCmd.getTableName();
		}

		//if this is a copy query we need to do something special
		if (copyFrom != null && copyFrom.length() > 0)
		{
			copyMode = true;
			CopyTask copyTask = null;
			String cmd = copyCmd.getDirection();

			if (cmd == null)
				throw context.exceptions.create(7024, new String[]{cmd});

			if (cmd.equals("STDIN"))
			{
				//copies data in from the client
				copyTask = new CopyInTask(connection, copyCmd);
			} else if (cmd.equals("STDOUT"))
			{
				//copies data out to the client
				copyTask = new CopyOutTask(connection, copyCmd);
			}
			copyTask.run(queryStream);

			updateCount = copyTask.getRowCount();

		} else
		{
			// Not a copying query, so flip back to normal behaviour
			copyMode = false;
			updateCounts = null;

			// used to know that prepared has been started
			if (isPrepareEnabled())
				binaryDescribed = true;

			returnsGeneratedKeys = returningAll || returningColumns != null;

			if (executeStarted)
			{
				if (shouldUseServerPrepare() && !preparedOnThreshold)
				{
					executeWithPrepareThreshold();
				} else                // assume fall through is unprepared
				{
					// request the query metadata if it was not done yet
					if (!parsedOnly)
						describeAndBind((ParameterSet) batchParams.get(0));
					state = stateIdle;

					sendRebind();
				}
			} else
			{
				sendQueryUnprepared();
			}

			rowDescriptionSent = false;
			queryStream.flush();
		}
	}

	private void sendQueryUnprepared() throws SQLException
	{
		//with a row limit the extended protocol is used
		//otherwise a simple query message is sent
		if (maxRows > 0 && !query.isSimpleStatement() && connection.supportsMaxRows())
		{
			usesNamedStatement = true;
			sendExecute(false);
		} else
		{
			Message message = queryStream.newMessage('Q');
			message.writeString(getExecutableSql());
		}
	}

	private void executeWithPrepareThreshold() throws SQLException
	{
		int prepareThreshold = connection.getPrepareThreshold();
		pendingParams = (ParameterSet) batchParams.get(0);
		usesNamedStatement = true;
		state = stateIdle;

		if (prepareThreshold > 1)
			executionCount++;

		if (prepareThreshold != 0 && executionCount >= prepareThreshold)
		{
			if (executionCount == prepareThreshold)
			{
				//prepare the statement only once
				preparedOnThreshold = true;

				//prepare and execute
				sendExecute(true);
			} else
			{
				//Statement is already prepared
				usesNamedStatement = false;

				//send bind and execute only
				sendRebind();
			}
		} else
		{
			sendExecute(false);
		}
	}

	private void sendExecute(boolean isPrepareAndExecute) throws SQLException
	{

		//this will determine which message to send when executing
		//it will prepareAndExecute too if need be
		if (query.isSimpleStatement())
			sendPreparedBatch(isPrepareAndExecute);
		else
			sendUnnamedExecute(isPrepareAndExecute);
	}

	private void sendPreparedBatch(boolean isPrepareAndExecute) throws SQLException
	{
		List<String> queries = query.getTableNames();
		List<ObjectList> paramList = query.buildParamBatches((ParameterSet) batchParams.get(0));
		ObjectList paramBatch = null;
		Message message;
		List totalMsgs = new ArrayList();

		//register names and set the parameters
		for (int i = 0; i < queries.size(); i++)
		{
			//register the prepare name
			preparedName = newStatementName(isPrepareAndExecute);

			//add the parameters if there is an entry
			if (!paramList.isEmpty() && paramList.get(i) != null)
				paramBatch = paramList.get(i);
			else //no parameters, process it without a batch
				paramBatch = null;

			//append returning clause if we need it
			String finalSql = appendReturningClause(queries.get(i));
			//send bind and execute
			message = sendBindExecute(preparedName, finalSql, paramBatch);
			message.complete();
			totalMsgs.add(message.toByteArray());

			//prepare threshold was reached, we should record the name
			if (isPrepareAndExecute)
				preparedNames.add(preparedName);
		}

		//merge all of the messages together
		message = queryStream.newMessage('\u0001');

		//bind all of the messages together into one stream
		for (int i = 0; i < totalMsgs.size(); i++)
			message.writeBytes((byte[]) totalMsgs.get(i), 0, ((byte[]) totalMsgs.get(i)).length);

		message.endWith('S');
	}

	private void sendUnnamedExecute(boolean isPrepareAndExecute) throws SQLException
	{
		preparedName = newStatementName(isPrepareAndExecute);

		sendBindExecute(preparedName, getExecutableSql(), batchParams).beginMessage('S');
	}

	private Message sendBindExecute(String whichName, String finalQuery, ObjectList binding) throws SQLException
	{
		Message message;

		// unnamed statements use the "I" name or none at all
		if (null == whichName || whichName.startsWith("I"))
			message = queryStream.startMessage('P', true);
		else
			message = queryStream.startMessage('P', false);

		if (null == whichName)
			message.writeShort(0);
		else
			message.writeString(whichName);
		message.writeString(finalQuery);


		int count = null == binding ? 0 : ((ParameterSet) binding.get(0)).parameters.length;

		writeBindTypesFrom(message, count, binding);

		message.beginMessage('B');
		message.writeEmptyString();        // Destination portal (nameless)

		if (null == whichName || whichName.startsWith("I"))
		{
			message.writeEmptyString();    // Statement (nameless)
		} else
		{
			message.writeString(whichName);
		}

		if (null == binding)
		{
			message.writeInt(0);        // No parameters
		} else
		{
			writeParamValues(message, (ParameterSet) binding.get(0));
		}

		writeResultFormats(message);

		message.beginMessage('D');
		message.writeByte((byte) 'P');			// Portal
		message.writeEmptyString();        // Portal (nameless)

		//add some execute params
		sendExecuteMessage(message);

		return message;
	}

	//this assigns a name based on if a pname is used or the query will be anonymous
	private String newStatementName(boolean isPname)
	{
		return isPname ? "PS" + connection.nextStatementId() : "I";
	}

	//decides if a single or multiple rebind is needed
	private void sendRebind() throws SQLException
	{
		if (query.isSimpleStatement())
			sendBatchRebind();
		else
			sendSingleRebind();
	}

	private void sendBatchRebind() throws SQLException
	{
		Message message;
		ParameterSet parameters = null;
		int queries = preparedNames.size();
		List<ObjectList> paramList = query.buildParamBatches((ParameterSet) batchParams.get(0));
		List totalMsgs = new ArrayList();

		//register names and set the parameters
		for (int i = 0; i < queries; i++)
		{
			if (!paramList.isEmpty() && paramList.get(i) != null)
				parameters = (ParameterSet) paramList.get(i).elementAt(0);
			else //no parameters, process it without a batch
				parameters = null;

			message = sendBindBatchEntry(preparedNames.get(i), parameters);
			message.complete();
			totalMsgs.add(message.toByteArray());
		}

		//merge all of the messages together
		message = queryStream.newMessage('\u0001');
		//bind all of the messages together into one stream
		for (int i = 0; i < totalMsgs.size(); i++)
			message.writeBytes((byte[]) totalMsgs.get(i), 0, ((byte[]) totalMsgs.get(i)).length);

		message.endWith('S');
	}

	private void sendSingleRebind() throws SQLException
	{
		sendBindBatchEntry(preparedName, (ParameterSet) batchParams.get(0)).beginMessage('S');
	}

	private Message sendBindBatchEntry(String name, ParameterSet parameters) throws SQLException
	{
		Message message;

		message = queryStream.newMessage('B');
		message.writeEmptyString();	// Destination portal (nameless)
		message.writeString(name);            // prepared statement name

		try
		{
			writeParamValues(message, parameters);
		}

		//roll back the transaction when the whole batch is rolled back on errors
		catch (SQLException err)
		{
			if (!connection.jdbcConnection.getAutoCommit() && protocolState.batchErrorMode == 1)
				connection.rollbackTransaction();

			throw err;
		}

		writeResultFormats(message);

		//add some execute params
		sendExecuteMessage(message);

		return message;
	}

	//determines the format of the results
	private void writeResultFormats(Message message) throws SQLException
	{
		if (fields == null || usesNamedStatement)
		{
			// If there are no columns, send an empty result format count.
			message.writeZeroShort();
		} else
		{
			int cols = fields.length;

			if (typeOidBytes == null || typeOidBytes.length != cols * 2)
			{
				typeOidBytes = new byte[cols * 2];

				for (int p = 0; p < cols; p++)
				{
					typeOidBytes[p * 2 + 1] = (byte) fields[p].format;
				}
			}

			message.writeShort(cols);
			message.writeBytes(typeOidBytes, 0, typeOidBytes.length);
		}
	}

	//add some execute params
	private void sendExecuteMessage(Message message) throws SQLException
	{
		message.beginMessage('E');
		message.writeEmptyString();        // Portal name
		message.writeInt(maxRows);    // Max rows
	}

	@Override
	public int nextResultType() throws SQLException
	{
		//if we already received a result this will not be executed again
		if (state == stateBusy)
		{
			return 1;
		}

		if (copyMode)
		{
			state = stateBusy; //this prevents infinite loops during copy transactions
			return 3;
		}
		//if there are no update counts read the next result
		else if (updateCounts == null)
		{
			ParameterSet parameters = null;

			if (batchParams != null)
			{
				parameters = (ParameterSet) batchParams.get(0);
			}

			processMessages(parameters);

			if (state == stateBusy)
			{
				return 1;
			}
			while (returnsGeneratedKeys && state == stateResume)
			{
				processMessages(parameters);
			}

			int result = state;

			if (queryStream.peekTag() == 'Z')
			{
				queryStream.consumeTag();
				queryStream.finishReadyForQuery();
				state = stateBusy;
			}

			return result;
		}

		//returning update count for batches of queries
		return 3;
	}

	@Override
	public ResultMetadata getResultMetadata(ResultMetadata fields) throws SQLException
	{
		//execute the postponed describe if it has not been done yet
		if (isPrepareEnabled() && executeStarted && !binaryDescribed)
		{
			// used to know that prepared has been started
			binaryDescribed = true;

			if (shouldUseServerPrepare())
			{
				//parse, describe, and sync
				Message message = queryStream.startMessage('P', true); //parse
				message.writeZeroShort();
				message.writeString(getExecutableSql()); //query
				//sends no parameters

				message.writeZeroShort();

				message.beginMessage('D');
				message.writeByte((byte) 'S'); //prepare
				message.writeEmptyString();

				message.beginMessage('S'); //sync
				queryStream.flush();

				processMessages(pendingParams);
			} else
			{
				// request the query metadata now
				describeAndBind(pendingParams);
			}
		}

		if (resultMode != 0)
			return fields;

		if (this.fields != null)
		{
			if (connection.extendedMetadata && this.fields.length > 0)
				loadExtendedMetadata(query);

			// Convert fields to meta data
			ResultMetadata tFields = new ResultMetadata();
			for (int p = 0; p < this.fields.length; p++)
				tFields.addField(this.fields[p]);

			return tFields;
		} else
		{
			return null;
		}
	}

	public void loadExtendedMetadata(ParsedQuery originalQuery) throws SQLException
	{
		//fills the fields with column details read from the catalog

		QueryStream stream = new QueryStream(protocolState, warnings);

		int tableOid = 0;
		int num = 0;
		int fld = 0;
		int nullCount = 0;

		// We need to rewrite the SQL query to return all needed descriptors
		StringBuilder sqlBuffer = new StringBuilder(4096);

		// Save old parameters
		long oldDb = connection.serverMajorVersion;
		boolean oldSync = protocolState.autoSync;

		disableAutoSync();

		sqlBuffer.append("select c.oid,a.attnum,n.nspname,c.relname,a.attname,t.typname,a.attnotnull,"
				+ (connection.supportsPgGetExpr() ? "pg_catalog.pg_get_expr(d.adbin, d.adrelid)" : "d.adsrc")
				+ ",r.contype " +
				"from ((((pg_catalog.pg_class c inner join pg_catalog.pg_namespace n on n.oid=c.relnamespace and (");

		// add each table once
		for (int p = 0; p < fields.length; p++)
		{
			if (tableOid != fields[p].tableOid && fields[p].tableOid > 0)
			{
				tableOid = fields[p].tableOid;
				if (num > 0)
					sqlBuffer.append(" or ");
				num++;

				sqlBuffer.append("c.oid=");
				sqlBuffer.append(fields[p].tableOid);
			}
		}

		if (num > 0)
		{
			sqlBuffer.append(")) inner join pg_catalog.pg_attribute a on (not a.attisdropped) and ");

			//a star before the from clause selects all columns
			String strippedQuery = originalQuery.getSqlText().toLowerCase();
			int fromIndex = strippedQuery.indexOf("from");
			int starIndex = strippedQuery.indexOf('*');
			Boolean isMatch = Boolean.valueOf(starIndex > 0 && fromIndex > starIndex);

			if (isMatch)
			{
				sqlBuffer.append("a.attnum>0");
			} else
			{
				sqlBuffer.append('(');

				num = 0;
				for (int p = 0; p < fields.length; p++)
				{
					if (fields[p].columnNumber == 0)
						nullCount++;

					if (num > 0)
						sqlBuffer.append(" or ");
					num++;

					sqlBuffer.append("a.attnum=");
					sqlBuffer.append(Short.toString(fields[p].columnNumber));
				}
				sqlBuffer.append(')');
			}

			sqlBuffer.append(" and a.attrelid=c.oid) inner join pg_catalog.pg_type t on t.oid=a.atttypid) " +
					"left outer join pg_attrdef d on a.atthasdef and d.adrelid=a.attrelid and d.adnum=a.attnum)");

			//left outer join of any single column constraint
			sqlBuffer.append(" left outer join pg_constraint r on r.conrelid=a.attrelid and r.conkey=array[a.attnum]");

			Message msg = stream.newMessage('Q');
			msg.writeString(sqlBuffer.toString());

			rowDescriptionSent = false;

			// Read in metdata from the server
			stream.flush();

			// Read the tag and get the tuple response
			if (84 == stream.readTag())
			{
				fields = stream.readColumnMetadata(connection.supportsMultiRowInsert, fields, nullCount);
			} else
			{
				stream.drain(); //clear out the stream if the response was not what was expected
			}

			protocolState.autoSync = oldSync;
		}
	}

	@Override
	public int getUpdateCount() throws SQLException
	{
		return updateCount;
	}

	@Override
	public void close() throws SQLException
	{
		//ensure that any leftover streams are cleared out
		if (this.state != stateIdle && this.state != stateBusy)
			queryStream.drain();

		//deallocate all preps
		if (parsedOnly && (!isPrepareEnabled() || preparedOnThreshold))
		{
			if (query.isSimpleStatement())
			{
				for (String storedQuery : preparedNames)
					connection.executeInternal(buildDeallocateSql(storedQuery));
			} else
			{
				connection.executeInternal(buildDeallocateSql(preparedName));
			}
		}

		// Clean up our memory references
		clearFields();
	}

	//takes a query name and formats it correctly for deletion
	private String buildDeallocateSql(String queryName)
	{
		return "DEALLOCATE \"" + queryName + "\"";
	}

	public void clearFields()
	{
		if (fields == null)
			return;

		// Need to close the fields so that streams that might be in
		// a field can be closed promptly.

		int l_numFields = fields.length;

		try
		{
			for (int i = 0; i < l_numFields; i++)
			{
				if (fields[i] != null)
				{
					int typeKind = fields[i].value.getType();
					if (typeKind == 166 || typeKind == 172)
					{
						((StreamValue) fields[i].value).closeStream();
					}
				}
			}
		} catch (SQLException ex)
		{
			//Ignore
		}

		// Let go of field references
		fields = null;

	}


	@Override
	public void cancel() throws SQLException
	{
		// Synchronously cancel the backend.
		ProtocolState cancel = new ProtocolState(connection);
		try
		{
			QueryStream oqs = new QueryStream(cancel, this.warnings);

			Message msg = oqs.newMessage('\0');
			msg.writeInt(80877102);          // Cancel request code
			msg.writeInt(connection.backendProcessId);     // remember these from BackendKeyData
			msg.writeInt(connection.backendSecretKey);

			oqs.flush();
			queryStream.cancelled = true;         // Marks the running query as cancelled
		} finally
		{
			cancel.close();
		}
	}

	@Override
	public void discardResults() throws SQLException
	{
		queryStream.drain();
	}

	@Override
	public ResultMetadata getGeneratedKeysMetadata()
			throws SQLException
	{
		return generatedKeys;
	}

	@Override
	public BaseResultSet getGeneratedKeys() throws SQLException
	{
		return new RowsResultSet(resultRows);
	}

	@Override
	public boolean usesStandardBatch()
	{
		return !usesMultiRowInsert();
	}

	@Override
	public boolean usesMultiRowInsert()
	{
		//determines if batched actions are being used

		if (query.getType() != 4)
			return false;
		if (executor.getBatchCount() <= 1)
			return false;

		String preferredMode = context.properties.getProperty("BatchMechanism");

		//these queries can not be batched
		if (query.isScrollable())
		{
			if (preferredMode != null && (preferredMode.equalsIgnoreCase("MultiRowInsert") || preferredMode.equalsIgnoreCase("Copy")))
				warnings.addWarning(7032);
			return false;
		}

		//use the connection default when no mode is set
		if (preferredMode == null || preferredMode.length() == 0)
		{
			if (connection.supportsMultiRowInsert)
				return true;
		} else
		{
			if (preferredMode.equalsIgnoreCase("MultiRowInsert"))
				return true;
		}

		return false;
	}

	@Override
	public int getMaxParameterCount()
	{
		return 32767;
	}

	@Override
	public boolean supportsBatchUpdates()
	{
		return true;
	}

	@Override
	public void executeBatch() throws SQLException
	{
		//error if simple query because it cause undefined or inaccurate behavior
		if (query.isSimpleStatement())
			throw context.exceptions.create(7031, new String[]{"with executeBatch() operation"});

		state = stateIdle;

		//describe before bind when supported
		if (connection.copySupported && query.isSimpleStatement())
			describeAndBind(pendingParams);

		//a null batch sends the queries as one multi statement query
		if (batchParams != null)
		{
			if (isPrepareEnabled())
			{
				//stop using anonymous or named to avoid conflicts
				usesNamedStatement = false;
				useServerPrepare = false;

				//save the first query's columns and params if they were not already sent
				pendingParams = (ParameterSet) batchParams.get(0);
				if (!preparedOnThreshold)
				{
					describeAndBind(pendingParams);
					preparedOnThreshold = true;
					propagateLastResult();
					state = stateIdle;
				}

			} else
			{
				//request the query metadata if it was not done yet
				if (!parsedOnly)
				{
					describeAndBind((ParameterSet) batchParams.get(0));
				}
			}

			boolean multiRowInsert = false;
			String preferredMode = connection.properties.getProperty("BatchMechanism");

			if (connection.serverMajorVersion >= 8 && connection.copySupported)
				multiRowInsert = true;

			boolean binaryCopy = false;

			if (connection.copySupported && ((connection.serverMajorVersion > 9) || (connection.serverMajorVersion == 9 && connection.serverMinorVersion > 0)))
				binaryCopy = true;

			boolean mxs = connection.forceCopy;

			//use COPY when it is requested and all parameters allow it
			if ("Copy".equalsIgnoreCase(preferredMode) && query.getType() == 4 && batchParams.size() > 1 && query.getParameterCount() > 0
					&& !hasNonTrivialParam((ParameterSet) batchParams.get(0), query.getParameterCount()) && (multiRowInsert || mxs) && !query.isScrollable())
			{
				CopyBatch batchOp = new CopyBatch(connection);
				updateCounts = batchOp.execute(queryStream, query, batchParams, binaryCopy || mxs);
				return;
			}

			// otherwise the batch is sent row by row
			executeBatchInternal();

			//signal that all setup work for prepare has been done
			if (isPrepareEnabled() && batchPrepared == false)
			{
				batchPrepared = true;
			}

			return;
		} else
		{
			//executes batched queries separated by ;
			executeMultiQuery();
		}
	}

	protected boolean supportsMultiBatch() throws SQLException
	{
		return false;
	}

	//forwards the bind state of the first parameters to all of the batched parameters
	private void propagateLastResult()
	{
		executor.currentParameters.bindState = pendingParams.bindState;

		for (int i = 0; i < batchParams.size(); i++)
			((ParameterSet) batchParams.elementAt(i)).bindState = pendingParams.bindState;
	}


	//checks for parameter types that COPY can not send
	boolean hasNonTrivialParam(ParameterSet parameters, int paramCount)
	{
		Parameter[] allParameters = parameters.parameters;
		//iterate through all parameters
		for (int p = 0; p < paramCount; p++)
		{
			Parameter param = allParameters[p];
			if (!param.isNull())
			{
				int type = param.getType();

				if (type >= 14 && type != 18)
					return true;
			}
		}

		return false;
	}

	private void executeBatchInternal() throws SQLException
	{
		batchFailed = false;

		if (query.getType() == 1)
			throw new BaseBatchUpdateException(connection.exceptions.getMessage(6053), new int[0]);

		int queries = batchParams.size();
		int count = 0; //size of this multiblock
		SQLException error = null;
		Message binder = queryStream.newMessage('B');
		BatchWorker threadedReader = null;

		int[] oneBatch = null;
		int idx = 0;
		int lastIndex = 0;
		boolean stmt = true;

		//determines if it can use the background thread to read
		boolean requestThreadedReader = protocolState.isThreadedReadEnabled();

		//initiate the threaded Reader if threading is enabled
		if (requestThreadedReader)
		{
			threadedReader = new BatchWorker(queries);
			threadedReader.start();
		} else
		{
			oneBatch = new int[queries];
		}

		for (int i = 0; i < queries; i++)
		{
			binder.writeEmptyString();
			binder.writeString(preparedName);

			try
			{
				writeParamValues(binder, (ParameterSet) batchParams.get(i));
			} catch (SQLException err)
			{
				batchFailed = true;
				error = err;

				binder.discard();
				break;
			}

			binder.writeZeroShort();

			binder.beginMessage('E');
			binder.writeEmptyString();
			binder.writeInt(0);
			count++;

			//if the thread is reading, check to see if an error already occurred
			if (requestThreadedReader)
				checkWorkerError(threadedReader);

			//send the messages when the flush size is reached
			if (count == protocolState.batchFlushSize)
			{
				//only flushed if we are not at the end
				if (i == (queries - 1))
					break;

				if (!requestThreadedReader)
					binder.beginMessage('S');

				queryStream.flushBatch(stmt);
				lastIndex = (i + 1);

				//read the results of the sent messages
				if (!requestThreadedReader)
				{
					for (int updated : readBatchResults(count, oneBatch, idx, true))
						oneBatch[idx++] = updated;
				}

				stmt = false;

				queryStream.resetBatch();
				count = 0;

				if (i != queries - 1)
					binder.restart();
			} else
			{
				//more rows to process
				if (i != queries - 1)
					binder.beginMessage('B');
			}
		}

		//throws if the threaded reader had an error
		if (requestThreadedReader)
			checkWorkerError(threadedReader);

		binder.beginMessage('S');

		//flush all waiting messages
		queryStream.flushBatch(stmt);

		//send another sync when the batch failed while a sync was pending
		if (batchFailed && syncPending)
		{
			binder.beginMessage('S');
			queryStream.flushBatch(stmt);
		}

		if (requestThreadedReader)
		{
			try
			{
				threadedReader.join();
			}

			catch (InterruptedException ie)
			{
				//record current thread interrupted
				Thread.currentThread().interrupt();

				//throw a more detailed exception
				throw new SQLException("Threading was interrupted " + "while waiting on a join", "HY000", 6052);
			}

			//if an exception occurs from the reader, throw it
			checkWorkerError(threadedReader);

			//update the update counts for the threaded return
			updateCounts = threadedReader.getBatchResults();
		} else
		{
			//read the update counts of the remaining rows
			for (int updated : readBatchResults(count, oneBatch, idx, true))
				oneBatch[idx++] = updated;

			updateCounts = oneBatch;
		}

		syncPending = false;

		batchFailed = false;

		//throw a batch update exception with the correct metadata
		if (error != null)
		{
			String extraMessage = "";

			int numberReceived = lastIndex + count;

			//if autocommit is off and were are in a transaction
			if (!connection.jdbcConnection.getAutoCommit())
			{
				if (protocolState.batchErrorMode == 2)
				{
					//rollback original savepoint
					connection.rollbackToSavepoint();
					extraMessage = " The transaction was rolled back to the savepoint created before the exception.";
				} else if (protocolState.batchErrorMode == 1)
				{
					//rollback
					connection.rollbackTransaction();
					extraMessage = " The entire batch operation was rolled back.";
					//no update was kept
					lastIndex = 0;
				}
			}

			throwBatchException(error, updateCounts, numberReceived, lastIndex, extraMessage);
		}
	}

	private void throwBatchException(SQLException error, int[] oneBatch, int numberReceived, int lastIndex, String extraMessage) throws BatchUpdateException
	{
		//package this to the return type
		int[] batchResults = new int[numberReceived];
		System.arraycopy(oneBatch, 0, batchResults, 0, lastIndex);

		//mark the remaining rows as failed
		for (int i = lastIndex; i < batchResults.length; i++)
			batchResults[i] = Statement.EXECUTE_FAILED;

		throw new BatchUpdateException(
				error.getMessage() + extraMessage,
				error.getSQLState(),
				error.getErrorCode(),
				batchResults);
	}

	//executes multiple queries separated by semicolons
	private void executeMultiQuery() throws SQLException
	{

		int size = query.getBatchSize();

		StringBuilder buff = new StringBuilder();

		for (int i = 0; i < size; i++)
		{
			query.nextBatchEntry();
			String sql = query.getSqlText();

			if (query.getType() == 1)
				throw new BaseBatchUpdateException(connection.exceptions.getMessage(6053), new int[0]);

			//append all statements together separated by ;
			buff.append(BooleanUtils.sequenceOf(sql), BooleanUtils.contentStart(sql), sql.length());

			//add the separator if this is not the last statement
			if (i != size - 1)
				buff.append(';');
		}

		Message message = queryStream.newMessage('Q');
		message.writeString(buff.toString());

		// Send execute to back end
		queryStream.flush();
		//array to contain all update count values
		updateCounts = readBatchResults(size, null, 0, false);
	}


	//reads all of the results to the data stream
	public int[] readBatchResults(int queries, int[] batches, int lastIndex, boolean isAlreadyReading) throws SQLException
	{
		//contains update count values
		int[] updateCounts = new int[queries];
		int longestIndex = 0; //number of update counts read
		SQLException error = null;
		int highestIndex = 0;

		skipPendingSync();

		boolean processingComplete = false;
		while (!processingComplete)
		{
			//read all of the waiting messages
			byte tag = queryStream.readTag();

			switch (tag)
			{
				case 'C':
					//read in update counts
					longestIndex = readUpdateCount(queries, updateCounts, longestIndex);
					break;
				case 'E':
					processingComplete = true;

					error = queryStream.readError();
					break;
				default:
					processingComplete = handleMessage(tag);
					break;
			}

			//if an error occurred throw it now
			if (error != null)
			{
				int[] batchResults = new int[longestIndex + lastIndex];		//package this to the return type
				String extraMessage = "";

				//keep the earlier update counts unless the whole batch was rolled back
				if ((batches != null && connection.jdbcConnection.getAutoCommit()) || (!protocolState.isThreadedReadEnabled() && protocolState.batchErrorMode != 1))
				{
					//copy over data already committed
					for (int i = 0; i < lastIndex; i++)
						batchResults[i] = batches[i];

					for (int i = lastIndex; i < batchResults.length; i++)
						batchResults[i] = Statement.EXECUTE_FAILED;

					if (protocolState.batchErrorMode == 2)
						extraMessage = " The transaction was rolled back to the savepoint created before the exception.";
				} else
				{
					Arrays.fill(batchResults, Statement.EXECUTE_FAILED);
					extraMessage = " The entire batch operation was rolled back.";
				}

				throw new BatchUpdateException(error.getMessage() + extraMessage, error.getSQLState(), error.getErrorCode(), batchResults);
			}
		}

		return updateCounts;
	}

	protected boolean handleMessage(int tag) throws SQLException
	{
		boolean processComplete = false;
		switch (tag)
		{
			//information response
			case 'N':
				queryStream.readNotice();
				break;
			case 'S':
				queryStream.skipMessage();
				break;
			case 'Z':
				queryStream.readReadyForQuery();
				processComplete = true;
				break;
			default:
				break;
		}

		return processComplete;
	}

	protected int readUpdateCount(int queries, int[] updateCounts, int longestIndex) throws SQLException
	{
		if (longestIndex < queries)
			updateCounts[longestIndex++] = queryStream.readUpdateCount();

		//more results than expected are skipped
		else
			queryStream.skipMessage();

		return longestIndex;
	}

	//skips the messages up to the first command complete when auto sync is on
	protected void skipPendingSync() throws SQLException
	{
		if (protocolState.autoSync)
		{
			syncPending = true;

			boolean syncCleared = false;

			while (!syncCleared)
			{
				if (batchFailed)
					syncCleared = true;
				else if (queryStream.readTag() == 'C')
				{
					syncCleared = true;
					queryStream.readUpdateCount();
				} else
					queryStream.skipMessage();
			}
		}
	}


	public void checkWorkerError(BatchWorker localThread) throws SQLException
	{
		//this throws an error of the reader without the thread having to finish
		SQLException error = null;
		error = localThread.getError();

		if (error != null)
			throw error;
	}

	@Override
	public int[] getBatchUpdateCounts() throws SQLException
	{
		return updateCounts;
	}

	@Override
	public BaseResultSet createResultSet(int holdability) throws SQLException
	{
		//return the correct type of result set
		ExtendedResultSet statementResults;
		if (holdability == 1)
			statementResults = new UpdatableResultSet();
		else
			statementResults = new ExtendedResultSet();

		statementResults.attach(this);

		return statementResults;
	}

	@Override
	public BaseResultSet createGeneratedKeysResultSet() throws SQLException
	{
		ExtendedResultSet results = new ExtendedResultSet();
		results.attach(this);

		return results;
	}

	@Override
	public int getResultSetKind()
	{
		if (resultMode == 0)
			return 0;
		else
			return 1;
	}

	class BatchWorker extends Thread
	{
		private int[] batchResults;  //saved here, will be passed back when calling join
		private int queries;     //number of update counts to read
		private SQLException error;  //used to throw when it completes

		public BatchWorker(int queries)
		{
			this.queries = queries;
			batchResults = new int[this.queries];
		}

		@Override
		public void run()
		{
			//reads all of the results to the data stream
			try
			{
				//an exception here will be caught and thrown by the calling thread
				batchResults = readBatchResults(queries, null, 0, true);
			}
			//trap any error and throw with the main thread instead
			catch (SQLException err)
			{
				error = err;
			}
		}

		//pass an exception back to the calling program
		public SQLException getError()
		{
			return error;
		}

		//pass the update counts back to the calling program
		public int[] getBatchResults()
		{
			return batchResults;
		}
	}

	@Override
	public String getCursorName()
	{
		return null;
	}

	//finds the row where the described parameters start, -1 if there is none
	int findMatchingDescribeRow(ResultSet rs, int numParams) throws SQLException
	{
		int totalRows = 0;

		while (rs.next())
			totalRows++;

		//no rows in result
		if (totalRows == 0)
			return -1;

		//rewind
		rs.beforeFirst();

		int startOfPossibleMatch = -1;

		int oldParamType = -1;   //position of the previous row

		int paramPosition = 0;
		int currentRow = 0;
		int beginUnmatched = 1;
		int matchLength = 0;
		int paramType = 0;

		boolean next = true;
		while (next)
		{
			next = rs.next();
			if (next)
			{
				currentRow++;
				paramPosition = rs.getInt(7);
				paramType = rs.getInt(6);
			}

			//the positions still increase within the same group
			if ((paramPosition > oldParamType) && next)
			{
				//refcursor parameters only count as the result
				if (paramType != 1790)
					matchLength++;
				else if (paramPosition == 0)
					matchLength++;
			} else
			{
				//captures a new current match
				if (matchLength >= numParams)
				{
					//determines if this is the first match
					if (startOfPossibleMatch == -1)
						startOfPossibleMatch = beginUnmatched;
					else
					{
						String[] errors = {describeQuery};
						throw connection.exceptions.create(7002, errors);
					}
				}

				//reset search
				matchLength = 1;
				beginUnmatched = currentRow;
			}

			oldParamType = paramPosition;
		}

		return startOfPossibleMatch;
	}

	//describes the parameters that are not described yet
	@Override
	public void describeParameters(ParameterSet parameters) throws SQLException
	{
		if (isPrepareEnabled() && !parsedOnly && describeQuery == null)
		{
			if (shouldUseServerPrepare())
			{
				//parse, describe, and sync
				Message bindMsg = queryStream.startMessage('P', true); //parse
				bindMsg.writeString("I");
				bindMsg.writeString(getExecutableSql()); //query
				writeBindTypes(bindMsg);

				bindMsg.beginMessage('D');
				bindMsg.writeByte((byte) 'S'); //prepare
				bindMsg.writeEmptyString();

				bindMsg.beginMessage('S'); //sync

				queryStream.flush();

				//read the results of the describe
				processMessages(parameters);
			} else
			{
				describeAndBind(parameters);
			}
		}

		if (parsedOnly)
		{
			return;
		}

		//if we don't have a describe query do nothing
		if (describeQuery == null)
			return;

		ResultSet rs = null;
		Statement describeStmt = null;

		try
		{
			String sql = ProcedureColumns.buildQuery(connection, null, describeQuery, null, true);

			describeStmt = connection.jdbcConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs = describeStmt.executeQuery(sql);

			int index = findMatchingDescribeRow(rs, paramSet.length);

			//if no match pattern was found
			if (index < 0)
				return;

			//jump to the start of the match
			boolean next = rs.absolute(index);
			int paramInx = 0;
			for (int currentParamPlace = 0; currentParamPlace < paramSet.length; currentParamPlace++)
			{
				int paramOid = rs.getInt(6);
				if (currentParamPlace != 0)
				{
					//skip refcursor rows
					while (next && paramOid == 1790)
					{
						next = rs.next();
						if (next)
							paramOid = rs.getInt(6);
						else
							break;
					}
				}
				if (!paramSet[currentParamPlace])
				{
					if (!next)
						return;    //something went wrong
					TypeInfo typeInfo = connection.getTypeInfo(paramOid, -1, -1, 2, -1);

					ParameterDescriptor paramDesc = new ParameterDescriptor();
					paramDesc.typeOid = paramOid;
					paramDesc.sqlType = typeInfo.sqlType;
					paramDesc.precision = typeInfo.precision;
					paramDesc.scale = typeInfo.scale;
					paramDesc.typeName = typeInfo.typeName;
					paramDesc.signed = false;
					paramDesc.encoding = protocolState.getEncoding();
					paramDesc.nullability = 1;
					paramDesc.mode = toSqlTypeCode(rs.getInt(5));
					paramDesc.valueKind = DataValue.kindFor(paramDesc.sqlType);

					//set the direct param
					parameters.setDescriptor(currentParamPlace, paramDesc);

					paramInx++;
				}

				//next query pattern
				next = rs.next();
			}
		} finally
		{
			if (rs != null)
				rs.close();
			if (describeStmt != null)
				describeStmt.close();
		}
	}

	// Maps the mode code of a described parameter to a JDBC parameter mode
	private int toSqlTypeCode(int rsCode)
	{
		switch (rsCode)
		{
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			default:
				return 0;
		}
	}

	// Sets a new query and drops the fields of the previous one.
	@Override
	public void setQuery(ParsedQuery query) throws SQLException
	{
		rebindNeeded = false;
		super.setQuery(query);

		clearFields();
	}

	@Override
	public void setConnection(BaseConnection connection)
	{
	}

	@Override
	public void addResultRows(BaseResultSet addResultRows) throws SQLException
	{
		((ExtendedResultSet) addResultRows).attach(this);
	}

	/**
	 * Processes the messages of the server until a result, a suspended
	 * row set or the end of the query is reached.
	 *
	 * @param binding the parameters to use for any describes.
	 * @throws SQLException if a database access error occurs
	 */
	public void processMessages(ParameterSet binding) throws SQLException
	{
		if (isPrepareEnabled() && executeStarted && usesNamedStatement)
			fields = null;

		QueryStream ostream = queryStream;
		byte tag = queryStream.readTag();
		boolean bindReceived = false;

		while (true)
		{
			switch (tag)
			{
				case '1':
					if (executeStarted)
					{
						bindReceived = true;
						parsedOnly = true;
					}
					break;

				case '2':
					if (!protocolState.autoSync && fields != null && !rebindNeeded)
					{
						if (queryStream.peekTag() == 'E')
						{
							queryStream.consumeTag();
							break;
						}
						state = stateResume;
						return;
					}
					break;

				case 'C':
				{
					updateCount = ostream.readUpdateCount();
					byte next = ostream.peekTag();
					if (updateCount != -1
							&& next != 'N'
							&& (!query.isSimpleStatement()
							|| next != 'E' && next != '1' && next != '2'))
					{
						state = 3;
						return;
					}
					break;
				}

				case 'D':
					if (!returnsGeneratedKeys && (!rebindNeeded || batchParams == null || rowDescriptionSent))
					{
						ostream.skipMessage();
						break;
					}

					ostream.readDataRow(fields);

					//load the output parameters from the row
					if (batchParams != null)
					{
						ParameterSet outParams = (ParameterSet) batchParams.get(0);
						int totalParams = outParams.getCount();
						int fld = 0;

						for (int p = 0; p < totalParams; p++)
						{
							Parameter paramVal = outParams.outputParameters[p];

							if (paramVal != null)
							{
								paramVal.setOutputValue(fields[fld++].value);
							}
						}
					}

					//keep the returned row as generated keys
					if (returnsGeneratedKeys)
					{
						generatedKeys = new ResultMetadata();
						resultRows = new DataValue[1][fields.length];

						for (int fld = 0; fld < fields.length; fld++)
						{
							generatedKeys.addField(fields[fld]);
							resultRows[0][fld] = fields[fld].value;
						}
					}

					rowDescriptionSent = true;
					break;

				case 'E':
					disableAutoSync();
					state = stateBusy;
					throw queryStream.readError();

				case 'N':
					queryStream.readNotice();
					break;

				case 'S':
				{
					if (2 == queryStream.matchSetting(ExtendedConnection.TRACKED_SETTINGS))
					{
						String value = queryStream.readSettingValue();
						if (value.equals("on"))
						{
							connection.trackedSettingOn = true;
							break;
						}
						if (value.equals("off"))
						{
							connection.trackedSettingOn = false;
						}
						break;
					}
					ostream.readParameterStatus();
					break;
				}

				case 'T':
					if (shouldUseDescribe(bindReceived))
					{
						fields = ostream.readRowDescription(connection, query.getType() != 3);
						onDescribeComplete();
						break;
					}
					if (ostream.cancelled)
					{
						fields = ostream.readRowDescription(connection, query.getType() != 3);
						ostream.drain();
						throw connection.exceptions.createWithState(6078, "HY008");
					}
					fields = ostream.readRowDescription(connection, false);
					state = stateResume;
					return;

				case 'Z':
					ostream.readReadyForQuery();
					state = stateBusy;
					return;

				case 't':
					ostream.readParameterDescription(connection, binding, isFunctionCall);
					break;

				default:
					break;
			}
			tag = ostream.readTag();
		}
	}

	//stubbed can be used as a trigger/hook
	protected void onDescribeComplete()
	{
	}

	private boolean shouldUseDescribe(boolean bindReceived)
	{
		if (!this.isPrepareEnabled())
			return bindReceived;
		else
			return bindReceived && (rebindNeeded || !usesNamedStatement);
	}

	/**
	 * disable auto sync for named statements once they started executing.
	 */
	private void disableAutoSync()
	{
		if (shouldUseServerPrepare() && protocolState.autoSync && executeStarted)
			protocolState.autoSync = false;
	}

	private void writeParamValues(Message msg, ParameterSet parameter) throws SQLException
	{
		int count;

		int length = parameter == null ? 0 : parameter.getCount();
		int begin = isFunctionCall ? 1 : 0;

		if (query.isSimpleStatement() || paramCount != length - begin)
		{
			paramCount = length - begin;
			paramBytes = new byte[paramCount * 2];

			for (int p = begin, inx = 0; p < length; p++, inx++)
			{
				count = inx * 2;
				ParameterDescriptor desc;
				int oid;

				if ((desc = parameter.getDescriptor(p)) != null)
					oid = desc.typeOid;
				else if (parameter.parameters[p] == null)
					oid = 2278;
				else
					oid = connection.typeOidFor(parameter.parameters[p].sqlType, useServerPrepare);

				paramBytes[count + 1] = connection.formatCodeFor(oid);
			}
		}

		msg.writeShort(paramCount);
		if (paramCount > 0)
			msg.writeBytes(paramBytes, 0, paramBytes.length);

		msg.writeShort(paramCount);

		for (int p = begin; p < length; p++)
		{
			Parameter param = parameter.parameters[p];
			DataValue ordinalObj = null;
			int type;

			if (param != null)
				ordinalObj = param.getValue();

			if (ordinalObj == null || ordinalObj.isNull())
			{
				msg.writeNull();
				continue;
			}

			type = ordinalObj.getType();

			ParameterDescriptor desc;
			int oid;
			if ((desc = parameter.getDescriptor(p)) != null)
			{
				oid = desc.typeOid;
			} else
				oid = connection.typeOidFor(parameter.parameters[p].sqlType, useServerPrepare);

			switch (mapParamOid(oid, parameter.parameters[p].sqlType))
			{
				case 16:	// bool
					if (type != 9 && type != 1 && type != 3 && type != 4 && type != 5 && type != 6 && type != 7
							&& type != 8)
					{
						msg.writeTextValue(ordinalObj.getString(-1, connection.exceptions));
					} else
					{
						msg.writeBool(ordinalObj.getBoolean(connection.exceptions));
					}
					break;

				case 17:	// bytea
					if (type == 14)
					{
						InputStream is = ordinalObj.getStream();
						long length1 = -1;
						if (is instanceof SizedInputStream)
							length1 = ((SizedInputStream) is).length();

						if (length1 == -1)
							msg.writeBytea(ordinalObj.getBytes(-1, connection.exceptions));
						else
							msg.writeStream(is, length1);
					} else
					{
						msg.writeBytea(ordinalObj.getBytes(-1, connection.exceptions));
					}
					break;

				case 20:	// int8
					msg.writeInt8(ordinalObj.getLong(connection.exceptions));
					break;
				case 21:	// int2
					msg.writeInt2(ordinalObj.getShort(connection.exceptions));
					break;
				case 23:	// int4
					msg.writeInt4(ordinalObj.getInt(connection.exceptions));
					break;
				case 700:	// float4
					msg.writeFloat4(ordinalObj.getFloat(connection.exceptions));
					break;
				case 701:	// float8
					msg.writeFloat8(ordinalObj.getDouble(connection.exceptions));
					break;

				case 1082:	// date
					if (type == 11)
						msg.writeDate(ordinalObj.getDate(-9999, connection.exceptions));
					else if (type == 13)
						msg.writeDateFromTimestamp(ordinalObj.getTimestamp(-9999, connection.exceptions));
					else
						msg.writeTextValue(ordinalObj.getString(-1, connection.exceptions));
					break;

				case 1083:	// time
				case 1266:	// timetz
					if (type == 12)
						msg.writeTime(ordinalObj.getTime(-9999, connection.exceptions));
					else if (type == 13)
						msg.writeTimeFromTimestamp(ordinalObj.getTimestamp(-9999, connection.exceptions));
					else
						msg.writeTextValue(ordinalObj.getString(-1, connection.exceptions));
					break;

				case 1114:	// timestamp
				case 1184:	// timestamptz
					if (type == 12)
						msg.writeTimestampFromTime(ordinalObj.getTime(-9999, connection.exceptions));
					else if (type == 11)
						msg.writeTimestampFromDate(ordinalObj.getDate(-9999, connection.exceptions));
					else if (type == 13)
						msg.writeTimestamp(ordinalObj.getTimestamp(-9999, connection.exceptions));
					else
						msg.writeTextValue(ordinalObj.getString(-1, connection.exceptions));
					break;

				case 1560:	// bit
				case 1562:	// varbit
					if (type != 2 && type != 14 && type != 19)
					{
						if (type == 9)
							msg.writeBit(ordinalObj.getBoolean(connection.exceptions));
						else
							msg.writeTextValue(ordinalObj.getString(-1, connection.exceptions));
					} else
					{
						msg.writeBitString(ordinalObj.getBytes(-1, connection.exceptions));
					}
					break;

				case 1700:	// numeric
					writeBinaryValue(msg, ordinalObj, type);
					break;

				default:
					msg.writeText(ordinalObj.getString(-1, connection.exceptions));
					break;
			}
		}
	}

	// Writes a numeric value, can be overridden by subclasses
	protected void writeBinaryValue(Message msg, DataValue ordinalObj, int type) throws SQLException
	{
		if (type != 9 && type != 1 && type != 3 && type != 4 && type != 5)
			msg.writeTextValue(ordinalObj.getString(-1, connection.exceptions));
		else
			msg.writeNumeric(ordinalObj.getLong(connection.exceptions));
	}

	// hook for subclasses to map the type oid that decides how a value is written
	protected int mapParamOid(int oid, int sqlType)
	{
		return oid;
	}

	// Returns the prepared name associated with this statement handle.
	@Override
	public String getStatementName()
	{
		return preparedName;
	}

	@Override
	public void setStatementName(String newPreparedName)
	{
		preparedName = newPreparedName;
	}

	public String getExecutableSql()
	{
		return appendReturningClause(query.getSqlText());
	}

	public String appendReturningClause(String sql)
	{
		StringBuilder output = new StringBuilder(sql);

		//If the proper flags were set, adds the returning statement to the query string
		if (returnsGeneratedKeys)
		{
			output.append(" returning ");
			if (returningColumns != null)
			{
				for (int i = 0; i < returningColumns.length; i++)
				{
					if (i > 0)
						output.append(", ");
					output.append(returningColumns[i]);
				}
			} else
				output.append("*");
		}
		return output.toString();
	}

	@Override
	public BatchUpdateException createBatchUpdateException(SQLException query, int[] prefix, int limit) throws SQLException
	{

		Arrays.fill(prefix, limit, prefix.length, Statement.EXECUTE_FAILED);
		BatchUpdateException extractedResultsToReturn = super.buildBatchUpdateException(query, prefix);

		String errorMessage = extractedResultsToReturn.getMessage();
		String extraMessage = "";

		if (!connection.jdbcConnection.getAutoCommit())
		{
			if (protocolState.batchErrorMode == 2)
				extraMessage = " The transaction was rolled back to the savepoint created before the exception.";
			else if (protocolState.batchErrorMode == 1)
			{
				Arrays.fill(prefix, Statement.EXECUTE_FAILED);
				extraMessage = " The entire batch operation was rolled back.";
			}
		}

		return new BatchUpdateException(errorMessage + extraMessage,
				extractedResultsToReturn.getSQLState(),
				extractedResultsToReturn.getErrorCode(),
				prefix);
	}
}
