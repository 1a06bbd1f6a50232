package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.NativeMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ProcedureMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadataBase;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ViewMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool.MappedSchema;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.CacheDefinition;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.CloudSession;
import com.zalmeto.aperturedatastudio.rightnowutil.FileUtil;
import com.zalmeto.aperturedatastudio.rightnowutil.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for cloud adapters. It holds the context and metadata, applies bulk row changes in batches,
 * and sets up the class loader used to create the XML factories.
 */
public abstract class AbstractCloudAdapter {

  static String revision = "$Revision$";

  /**
   * Starts at -1 until the system property is first read, then holds 1 (workaround on) or 0 (off)
   * for the rest of the run.
   */
  private static int workaroundState = -1;

  /**
   * A single delegate shared by all threads. It is reused as long as the thread's context loader
   * is the delegate's primary loader.
   */
  private static DelegatingClassLoader workaroundLoader = null;

  private final AdapterContext context;

  protected final ViewMetadata metadata;

  protected final Logger logger;

  /**
   * Indexed by RowBatch.type - 1, so types 1 to 4 map to INSERT, DELETE, UPDATE and UPSERT. Any
   * other type fails with an index error.
   */
  private static String[] OPERATION_NAMES = {"INSERT", "DELETE", "UPDATE", "UPSERT"};

  /**
   * Creates an adapter bound to the given context and metadata.
   * @param context the adapter context
   * @param metadata the metadata for this {@link AbstractCloudAdapter}.
   */
  public AbstractCloudAdapter(AdapterContext context, ViewMetadata metadata) {
    this.metadata = metadata;
    this.context = context;
    this.logger = context.getLogger();
  }

  /**
   * Checks whether one more row would exceed the row limit and reports an
   * error if it would.
   * 
   * @return return true if the limit of rows is exceeded. 
   */
  public boolean validate()
  {
    RowLimiter adapter = context.getBuffer();

    // A fetch size of 1 skips the limit check, so no error is ever reported for it.
    if(adapter.fetchSize == 1) {
      return false;
    }

    // With maxRows 100, a rowCount of 99 passes, but a rowCount of 100 would make row 101, so
    // error 88 is added.
    if((adapter.rowCount + 1) > adapter.maxRows) {
      addError(ErrorFactory.createError(88));
      return true;
    }

    return false;
  } // end validate

  public ViewMetadata getMetadata()
  {
    return metadata;
  }

  public RowLimiter getAdapter()
  {
    return context.getBuffer();
  }

  public CloudSession getConnection()
  {
    return context.getListener();
  }

  public AdapterContext getContext()
  {
    return context;
  }

  public void addError(SchemaException error)
  {
    context.reportError(error);
  } // end addError

  public abstract void execute(AbstractDialectSettings settings) throws SchemaException;

  public abstract void flush() throws SchemaException;

  public abstract SchemaAdapter createResultSet();

  public abstract RefreshSettings getRefreshSettings();

  public abstract ResultCursor openCursor(QueryTable table, long rows, boolean scrollable) throws SchemaException;

  public abstract String buildSql(QueryTable table) throws SchemaException;

  public boolean canExecuteInBatch(QueryTable table) throws SchemaException
  {
      return true;
  }

  public abstract ColumnSet executeStatement(ProcedureMetadata meta, ColumnMeta colMeta[], Object param[]) throws SchemaException;

  public abstract ProcedureMetadata[] getOutput() throws SchemaException;

  public abstract void createTable(ProcedureMetadata meta) throws SchemaException;

  public abstract int executeChanges(RowBatch results) throws SchemaException;

  public abstract void writeResults(NativeMetadata output, ArrayList<MappedSchema> modelOrder, AbstractDialectSettings settings, OutputStream out) throws SchemaException;

  public abstract int toOptionString();

  public abstract void setBatchSize(int batchSize);

  public abstract int getFetchSize();

  public abstract int getTimeout();

  public abstract int normalizeTimeout(int timeout);

  public abstract AbstractResultCursor createJob(AbstractResultCursor.ResultSetDescriptor toDescribe) throws SchemaException;

  public abstract HashMap<String,Integer> getColumnIndexes(AbstractTable table) throws SchemaException;

  public abstract HashMap<String,Integer> getKeyMap(TableMetadata meta, boolean pad) throws SchemaException;

  public abstract HashMap<String,Integer> getUpdateMap(TableMetadata meta, AbstractQueryRunner query, int mode) throws SchemaException;

  public abstract HashMap<String,Integer> getColumnMapFor(Column column) throws SchemaException;

  public abstract HashMap<String,Integer> getColumnMap(TableMetadata meta, Column column, TableMetadataBase sort) throws SchemaException;

  public abstract long getRowVersion()  throws SchemaException;

  public abstract ResultCursor queryRows(TableMetadata table, QueryExpr target, long offset) throws SchemaException;

  public abstract String getProductName() ;

  public abstract String getVersion();

  protected void logBulkRows(RowBatch results, int offset, int len) {

    String op = OPERATION_NAMES[results.type - 1];
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < len; i++) {

      // Only rows offset to offset+len-1 are logged, and the row number in the log counts from 1
      // within this call.
      Object row[] = results.rows[i + offset];

      sb.append(op);
      sb.append("(");
      sb.append(results.metadata.getName());
      sb.append(")-Row#:");
      sb.append(i + 1);
      sb.append(";");

      for (int j = 0; j < results.columns.length; j++) {

        // inserts only log the listed columns
        if(results.type == 1){
          // binarySearch needs columnIndexes sorted ascending. If they are not, listed columns can
          // be skipped.
          if(Arrays.binarySearch(results.columnIndexes, j) < 0) {
            continue;
          }
        }

        sb.append(results.columns[j].getName());
        sb.append("=");
        sb.append(row[j]);
        sb.append(";");
      }

      LogUtil.log(Level.FINEST, logger, sb.toString());
      // Reset the builder so each row goes out as its own log entry.
      sb.setLength(0);
    } // end for

  } // end logBulkRows

  protected void logRowFailure(RowBatch results, int index, Span span) {

    String op = OPERATION_NAMES[results.type - 1];
    StringBuilder sb = new StringBuilder();
    sb.append(op);
    sb.append("-Row#:");
    // The index is zero-based, and the log shows it one-based.
    sb.append(index + 1);
    sb.append(" FAILED: ");
    sb.append(span.getTag());
    sb.append(" SQLSTATE: ");
    sb.append(span.getName());
    sb.append(" ERROR NO: ");
    sb.append(span.getLevel());

    logger.finer(sb.toString());
  } // end logRowFailure

  protected int applyBulkChanges(RowBatch changes) throws SchemaException  {

    int ret = 0;

    // buffer the results returned when the job ends so they are
    // added to changes after the per-batch results
    ArrayList<Span> contents = new ArrayList<Span>();

    // indexes of the columns that receive generated values
    int cols[] = changes.columnIndexes;

    // first split the changes into multiple batches
    RowBatch perJob[] = changes.split(normalizeTimeout(-1));
    // request generated values for inserts and upserts when
    // there are columns to receive them
    boolean inline = cols.length > 0                                &&
                            (changes.type == 1 ||
                                    changes.type == 4 );

    // Generated values are requested only when inline is true. Later code reads them only in that
    // case.
    AbstractResultCursor job = createJob(new AbstractResultCursor.ResultSetDescriptor(changes.metadata,
            changes.columns, changes.keys, null, changes.type,
            -1, inline, 0));

    if(logger.isLoggable(Level.FINE))
      logger.fine("XDBC-11132 Bulk issue: Change rows- Starting the bulk job");

    // start the bulk job
    job.open();
    if(logger.isLoggable(Level.FINE))
      logger.fine("XDBC-11132 Bulk issue: Change rows- bulk job id :"+job.describe());

    try {

      // send the rows to the server and read back the results
      for (int i = 0; i < perJob.length; i++) {

        RowBatch results = perJob[i];
        // Sends this batch and fills its results, which are then copied into the original batch
        // (a single batch is the original batch, whose results are already in place).
        job.prepare(results);
        int num = results == changes ? 0 : results.getResultCount();

        // append the server results to the original list
        for (int j = 0; j < num; j++) {

          Span span = results.getResult(j);

         // tag results of later batches with their batch number
         if (i > 0) {
           // Results of the first batch are kept as they are. With three batches, the second and
           // third get tags 1 and 2.
           span = new Span(i, span);
         }

         changes.addResult(span);
        }

      } // end for

      // If a batch throws, the end-of-job fetch below is skipped and only the finally block runs.
      if(logger.isLoggable(Level.FINE))
        logger.fine("XDBC-11132 Bulk issue: Change rows- Bulk job - before end bulk "+job.describe());
      // finish the job
      ret = job.fetchRows(1, contents);

    } finally {

      // Runs even when a batch fails, so a finished job is still closed with mode 2. Its results
      // go into the same buffer.
      if(job.isDone()) {

        if(logger.isLoggable(Level.FINE))
            logger.fine("XDBC-11132 Bulk issue: Change rows- Closing the bulk job");

          job.fetchRows(2, contents);
      }
    }

    // added the buffered rows now that we are finished
    int len = contents.size();

    // End-of-job results always follow every per-batch result in changes, because they were
    // buffered until now.
    for (int i = 0; i < len; i++) {
      changes.addResult(contents.get(i));
    }

    // generated values are only read when they were requested
    if (inline) {

      Object[] values = job.getValues();
      // One entry per original row across all batches. Any other count fails the check.
      ErrorFactory.check(values.length==changes.rows.length);

      for (int i = 0; i < values.length; i++) {

        Object row[] = changes.rows[i];
        Object nrow[] = (Object[]) values[i];

        // A null entry means the server gave no values for that row, so the row keeps what it had.
        if (nrow == null) {
          continue;
        }

        for (int j = 0; j < cols.length; j++) {
          // The row is updated in place. With cols {0,3}, nrow[0] goes to column 0 and nrow[1] to
          // column 3.
          row[cols[j]] = nrow[j];
        }

      } // end for

    } // end if

    if(logger.isLoggable(Level.FINE))
        logger.fine("XDBC-11132 Bulk issue: Change rows- No rows returned :"+ret);

    // The count comes only from the end-of-job fetch, not from the per-batch results.
    return ret;
  } // end applyBulkChanges


  /**
   * The workaround is installed first, so the factory lookup runs with the delegating loader as
   * the thread's context loader.
   */
  public static XMLInputFactory newXmlInputFactory() {

    installClassLoaderWorkaround();

    return XMLInputFactory.newInstance();
  }

  public static XMLOutputFactory newXmlOutputFactory() {

    installClassLoaderWorkaround();

    return XMLOutputFactory.newInstance();
  }

  public static XMLEventFactory newXmlEventFactory() {

    installClassLoaderWorkaround();

    return XMLEventFactory.newInstance();
  }

  /**
   * Replaces the current thread's context class loader with a delegate that falls back to this
   * adapter's loader. The replacement is not undone afterwards.
   */
  public static synchronized void installClassLoaderWorkaround() {

    if(workaroundState==-1) {
      // Defaults to true when the property is absent. It is read once and the result is cached.
      workaroundState = getBooleanPrivledge("DDTEK.enableClassLoaderWorkaround", true)? 1: 0;
    }

    if(workaroundState==1) {
      // Any failure, such as a refused setContextClassLoader, is swallowed and leaves the context
      // loader as it was.
      try {

        ClassLoader context = Thread.currentThread().getContextClassLoader();

        // don't replace it if it is already the delegate or the adapter's own loader
        if((context == workaroundLoader) || (context == AbstractCloudAdapter.class.getClassLoader())) {
          // Nothing to do when the thread already sees this adapter's classes.
          return;
        }

        // don't create another delegate if its on the same class loader
        if((workaroundLoader == null) || (workaroundLoader.getPrimaryLoader() != context)) {

          // check to see if its a delegate from another adapter
          if(context.getClass().getName().equals(DelegatingClassLoader.class.getName())) {
            // peel off the last delegate
            context = context.getParent();
          }

          // create the new delegate
          workaroundLoader = new DelegatingClassLoader(context,
                  AbstractCloudAdapter.class.getClassLoader());
        }

        // make the delegate the thread's context class loader
        Thread.currentThread().setContextClassLoader(workaroundLoader);
      }
      catch(Throwable e) {
        // ignore
      }
    }

  } // end installClassLoaderWorkaround

  /**
   * A class loader that searches the primary class loader first and falls
   * back to the secondary one.
   *
   */
  public static class DelegatingClassLoader extends ClassLoader {

    /**
     * Consulted first. The secondary loader is used only when the primary yields nothing or
     * throws.
     */
    private ClassLoader primary;
    private ClassLoader secondary;

    /**
     * On initialization the primary and secondary class loader to use.
     * @param primary the original class loader to extend.
     * @param secondary the {@link com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter} class loader.
     */
    public DelegatingClassLoader(ClassLoader primary, ClassLoader secondary) {
      this.primary = primary;
      this.secondary = secondary;
    }

    @Override
    public synchronized void clearAssertionStatus() {
      // Assertion settings are applied to both loaders so they behave alike.
      primary.clearAssertionStatus();
      secondary.clearAssertionStatus();
    }

    @Override
    public URL getResource(String resource) {
      URL ret = null;

      try {
        // Exceptions from the primary are swallowed so the secondary still gets a chance.
        ret = primary.getResource(resource);

        if(ret!=null) {
          return ret;
        }
      } catch(Throwable e) {

      }

      return secondary.getResource(resource);

    } // end getResource

    @Override
    public InputStream getResourceAsStream(String resource) {

      InputStream ret = null;

      try {
        // A null stream or an exception from the primary falls through to the secondary.
        ret = FileUtil.openResource(primary, resource);

        if(ret!=null) {
          return ret;
        }
      } catch(Throwable e) {

      }

      return FileUtil.openResource(secondary, resource);

    }

    @Override
    public Enumeration<URL> getResources(String resource) throws IOException {

      Enumeration<URL> ret = null;

      try {

        ret = primary.getResources(resource);

        // An empty result counts as not found. Results from the two loaders are never merged.
        if(ret!=null && ret.hasMoreElements()) {
          return ret;
        }
      } catch(Throwable e) {
        // pass
      }

      return secondary.getResources(resource);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {

      Class ret = null;

      try {
        // The returned class is defined by the primary or secondary loader, not by this delegate.
        ret = primary.loadClass(name);

        if(ret!=null) {
          return ret;
        }
      } catch(Throwable e) {

      }

      return secondary.loadClass(name);

    } // end loadClass

    @Override
    public synchronized void setClassAssertionStatus(String name, boolean enabled) {
      primary.setClassAssertionStatus(name, enabled);
      secondary.setClassAssertionStatus(name, enabled);
    }

    @Override
    public synchronized void setDefaultAssertionStatus(boolean enabled) {
      primary.setDefaultAssertionStatus(enabled);
      secondary.setDefaultAssertionStatus(enabled);
    }

    @Override
    public synchronized void setPackageAssertionStatus(String name, boolean enabled) {
      primary.setPackageAssertionStatus(name, enabled);
      secondary.setPackageAssertionStatus(name, enabled);
    }

    /**
     * Access the old (primary) class loader used on delegation.
     * @return the primary class loader.
     */
    public ClassLoader getPrimaryLoader() {
      return primary;
    }


  } // end DelegatingClassLoader

  static boolean getBooleanPrivledge(final String name, final boolean defaultValue) {
    // The property read is wrapped in doPrivileged so it runs with this code's permissions.
    return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
      @Override
      public Boolean run() {

        String value = System.getProperty(name);

        if (null==value) {
          return defaultValue;
        }

        // Any value other than "true", ignoring case, gives false.
        return Boolean.parseBoolean(value);
      }
    });
  } // end getBooleanPrivledge

  public int resolveValue(int mode, CacheDefinition info) {

    if (mode == 0) {
      // Mode 0 is resolved from the cache definition. Any other mode is returned unchanged.
      mode = info.resolveRefreshMode();
    }

    return mode;
  } // end resolveValue


  public String getDescription() {
    return null;
  }

  public void registerKey(String key) throws SchemaException {
    // nothing to register by default
  } // end registerKey

  public int requireNonNegative(int num) throws SchemaException {
    if (num<0) {
      // Only negative values give error 93. Zero is accepted.
      throw ErrorFactory.createError(93);
    }
    return num;
  } // end requireNonNegative

  /** The settings of the service's metadata, e.g. its refresh mode. */
  public com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.NativeMetadata getSettings() {
    return getMetadata().getDatabase().getNativeMetadata();
  }

  /** The job that runs a bulk operation on the described result set. */
  public AbstractResultCursor prepare(AbstractResultCursor.ResultSetDescriptor descriptor) throws SchemaException {
    return createJob(descriptor);
  }
} // end AbstractCloudAdapter
