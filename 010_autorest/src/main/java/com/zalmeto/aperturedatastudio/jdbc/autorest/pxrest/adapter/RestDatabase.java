package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.MetadataFactory;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ActionRule;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.SampleResult;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaItem;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaLoader;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaObjectBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.ScanSettings;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The schema of a REST connection, loaded from its .rest configuration and its samples by a
 * RestLoader: schemas of tables, paging, response rules and the settings the configuration gives.
 */
public abstract class RestDatabase extends NativeMetaData implements MetadataFactory
{
    protected final DriverContext factory;
    protected final ConnectionOptions options;
    protected String databaseVersion;
    List<String> routineNames;
    private String baseURI;
    private String description;
    private RestSyntax restSyntax = RestSyntax.RESTY;
    private Integer fixedRetryDelay;
    private Pattern renamePattern;
    private PagingInfo pagingInfo;
    private Map<Integer, List<ActionRule>> restActionMap;
    private ArrayList<MetaItem> packages = new ArrayList<>();
    private final Map<String, UIOption> uiOptions = new LinkedHashMap<>();
    private final Map<String, String> connectionProperties = new LinkedHashMap<>();
    private final Map<String, SampleResult> sampleResults = new LinkedHashMap<>();

    protected RestDatabase(MetaSource source, DriverContext factory, ConnectionOptions options)
    {
        super(source);
        this.factory = factory;
        this.options = options;
    }

    public abstract int getExpectedVersion();

    public abstract String getDatabaseVersion();

    protected abstract String getDefaultSchema();

    protected abstract RestLoader createRestLoader();

    protected abstract List<String> getStaticDefinedRoutineNames();

    /**
     * Reads the connection's configuration (the bundled one, or the Config location) and samples
     * its endpoints and the Sample option's; with neither the database has one empty schema.
     */
    public void load(ConnectionContext cc)
    {
        JsonNode object = null;
        try
        {
            URL url = ((RestSession) cc).getRESTConfigUrl();
            if (url == null)
            {
                URI uri = ((RestSession) cc).getRESTConfigUri();
                url = uri == null ? null : uri.getScheme() == null ? new File(uri.getPath()).toURI().toURL() : uri.toURL();
            }
            if (url != null)
            {
                try (InputStream in = url.openStream())
                {
                    object = CoreUtils.OBJECT_MAPPER.readTree(in);
                }
            }
        }
        catch (IOException e)
        {
            throw DriverExceptions.wrapWithCode(cc.errorContext, e, 9801);
        }
        createRestLoader().initialize(cc, new ScanSettings(cc.getOptions()), new MetaLoader(), object);
    }

    /**
     * The table of that name in any schema (a "schema.table" name names the schema), or null.
     */
    public RestTable findTable(String name)
    {
        int dot = name.indexOf('.');
        for (MetaItem pkg : packages)
        {
            if (dot < 0 || pkg.getName().equalsIgnoreCase(name.substring(0, dot)))
            {
                MetaObjectBase o = pkg.findObject(dot < 0 ? name : name.substring(dot + 1));
                if (o != null)
                {
                    return (RestTable) o;
                }
            }
        }
        return null;
    }

    /**
     * The response rules of the configuration's "#http" section, or null when it has none.
     */
    public Map<Integer, List<ActionRule>> getConfigRESTActionMap(ConnectionContext session, HttpRequestBase request)
    {
        return restActionMap;
    }

    public void setRestActionMap(Map<Integer, List<ActionRule>> restActionMap)
    {
        this.restActionMap = restActionMap;
    }

    @Override
    public String getBaseURI()
    {
        return baseURI;
    }

    public void setBaseURI(String baseURI)
    {
        this.baseURI = baseURI;
    }

    public MetadataFactory getFactory()
    {
        return this;
    }

    public RestDatabase getMetaDatabase()
    {
        return this;
    }

    /**
     * The last sampling result per table and URI.
     */
    public Map<String, SampleResult> getSampleResults()
    {
        return sampleResults;
    }

    public void setUIOptionsInfo(String name, UIOption option)
    {
        uiOptions.put(name, option);
    }

    public void setConnectionProperty(String name, String value)
    {
        connectionProperties.put(name, value);
    }

    public PagingInfo getPagingInfo()
    {
        return pagingInfo;
    }

    public void setPagingInfo(PagingInfo pagingInfo)
    {
        this.pagingInfo = pagingInfo;
    }

    public ArrayList<MetaItem> getPackages()
    {
        return packages;
    }

    public void setPackages(ArrayList<MetaItem> packages)
    {
        this.packages = packages;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setDatabaseVersion(String databaseVersion)
    {
        this.databaseVersion = databaseVersion;
    }

    public RestSyntax getRestSyntax()
    {
        return restSyntax;
    }

    public void setRestSyntax(RestSyntax restSyntax)
    {
        this.restSyntax = restSyntax;
    }

    public void setFixedRetryDelay(Integer fixedRetryDelay)
    {
        this.fixedRetryDelay = fixedRetryDelay;
    }

    public void setRenamePattern(Pattern renamePattern)
    {
        this.renamePattern = renamePattern;
    }
}
