package com.zalmeto.aperturedatastudio.jdbc.autorest;

import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.AutoRESTConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.AutoRESTFactory;
import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.AutoRESTFunctions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.AutoRESTSession;
import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.AutoRESTTables;
import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.OSCKA;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.IoSettings;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.sql.SessionRegistry;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyException;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestDatabase;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * The AutoREST JDBC driver, URL jdbc:zalmeto:autorest:Option=value;Option=value... The options (and the
 * given properties) are checked by AutoRESTConfigTemplate, an AutoRESTSession is opened on them by
 * AutoRESTFactory and bound to the thread for each call on the connection, and the SQL engine gets
 * the driver's procedures and domains, and the REST tables AutoRESTMetaData loads, read from the
 * service on each query and written to it.
 */
public class AutoRESTLocal implements Driver
{
    public static final String PREFIX = "jdbc:zalmeto:autorest:";

    private static final AtomicInteger DATABASES = new AtomicInteger();

    static
    {
        try
        {
            DriverManager.registerDriver(new AutoRESTLocal());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            return null;
        }
        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (info != null)
        {
            info.forEach((k, v) -> values.put(k.toString(), v));
        }
        for (String pair : url.substring(PREFIX.length()).split(";"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        Connection engine = null;
        AutoRESTSession session = null;
        try
        {
            ConnectionOptions options = AutoRESTConfigTemplate.INSTANCE.getTemplate().createOptions(null, values);
            AutoRESTFactory factory = new AutoRESTFactory();
            MetaSource source = new MetaSource(false);
            session = (AutoRESTSession) factory.createSession(new IoSettings(0, 0), options, options, source);
            if ("OSCKA".equalsIgnoreCase(options.getString("AuthenticationMethod")))
            {
                session.setAuthenticationModel(new OSCKA());
            }
            engine = new org.hsqldb.jdbc.JDBCDriver().connect("jdbc:hsqldb:mem:autorest" + DATABASES.incrementAndGet() + ";shutdown=true", new Properties());
            try (Statement st = engine.createStatement())
            {
                for (String ddl : AutoRESTFunctions.register())
                {
                    st.execute(ddl.endsWith(";") ? ddl.substring(0, ddl.length() - 1) : ddl);
                }
            }
            RestDatabase database = (RestDatabase) factory.createNativeMetaData(source, options);
            database.load(session);
            AutoRESTTables.serve(engine, database);
            Handle handle = new Handle(engine, engine, session, null);
            handle.connection = handle.proxy(Connection.class);
            return (Connection) handle.connection;
        }
        catch (RuntimeException | SQLException | PropertyException e)
        {
            try
            {
                if (engine != null)
                {
                    engine.close();
                }
                if (session != null)
                {
                    session.close();
                }
            }
            catch (IOException | SQLException ignored)
            {
                // the connect error is the one reported
            }
            throw sqlException(e);
        }
    }

    /**
     * The driver's error in e or its causes (a PhoenixException) with its code; an option refused
     * with SQLState HY024; any other SQLException as it is, and any other error wrapped.
     */
    static SQLException sqlException(Throwable e)
    {
        for (Throwable t = e; t != null; t = t.getCause())
        {
            if (t instanceof PhoenixException)
            {
                return new SQLException(t.getMessage(), "HY000", ((PhoenixException) t).getErrorCode(), e);
            }
        }
        return e instanceof SQLException ? (SQLException) e : new SQLException(e.toString(), e instanceof PropertyException ? "HY024" : "HY000", e);
    }

    /**
     * A JDBC object of the engine as the application sees it: each call runs with the
     * connection's session bound to the thread, the statements, result sets and metadata it returns
     * are handled the same way, errors come out as sqlException makes them, and closing the
     * connection closes its session.
     */
    private static final class Handle implements InvocationHandler
    {
        private static final List<Class<?>> WRAPPED = Arrays.asList(Connection.class, Statement.class, PreparedStatement.class, CallableStatement.class, ResultSet.class, DatabaseMetaData.class);

        private final Object target;
        private final Connection engine;
        private final AutoRESTSession session;
        private Object connection;

        Handle(Object target, Connection engine, AutoRESTSession session, Object connection)
        {
            this.target = target;
            this.engine = engine;
            this.session = session;
            this.connection = connection;
        }

        Object proxy(Class<?> type)
        {
            return Proxy.newProxyInstance(AutoRESTLocal.class.getClassLoader(), new Class<?>[] { type }, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            SessionRegistry previous = SessionRegistry.bind(session);
            try
            {
                Object result = method.invoke(target, args);
                if (target == engine && method.getName().equals("close"))
                {
                    session.close();
                }
                if (result == engine)
                {
                    return connection;
                }
                if (result == null || !WRAPPED.contains(method.getReturnType()))
                {
                    return result;
                }
                return new Handle(result, engine, session, connection).proxy(method.getReturnType());
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause() instanceof SQLException || e.getCause() instanceof RuntimeException ? sqlException(e.getCause()) : e.getCause();
            }
            finally
            {
                SessionRegistry.restore(previous);
            }
        }
    }

    @Override
    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Connects with args[0]; with verb args[1] SQL runs the statements of args[2] (split at ';'),
     * printing the rows or the update count of each; with any other verb calls REST_TO_STRING with
     * it on URI args[2], printing the status, the response headers and the entity.
     */
    public static void main(String[] args) throws SQLException
    {
        try (Connection c = DriverManager.getConnection(args[0]))
        {
            if ("SQL".equalsIgnoreCase(args[1]))
            {
                for (String sql : args[2].split(";"))
                {
                    try (Statement st = c.createStatement())
                    {
                        if (!st.execute(sql))
                        {
                            System.out.println("count=" + st.getUpdateCount());
                            continue;
                        }
                        ResultSet rs = st.getResultSet();
                        while (rs.next())
                        {
                            StringBuilder row = new StringBuilder();
                            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                            {
                                row.append(i == 1 ? "" : " | ").append(rs.getObject(i));
                            }
                            System.out.println(row);
                        }
                    }
                }
                return;
            }
            try (CallableStatement cs = c.prepareCall("CALL REST_TO_STRING(?, ?, ?, ?, ?)"))
            {
                cs.setString(1, args[1]);
                cs.setString(2, args[2]);
                cs.setString(3, null);
                cs.registerOutParameter(3, Types.VARCHAR);
                cs.registerOutParameter(4, Types.INTEGER);
                cs.setObject(5, null);
                cs.registerOutParameter(5, Types.OTHER);
                cs.execute();
                System.out.println(cs.getInt(4));
                System.out.println(cs.getString(3));
                System.out.println(cs.getObject(5));
            }
        }
    }
}
