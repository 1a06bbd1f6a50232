/*
 * Holds native metadata for an OData source. setup creates the OData2 EDM repository from the
 * session, and initializeNativeMetaData then loads every EDM into its cache and builds one package
 * per service URL with the first as default, so setup must run first. A databaseVersion attribute
 * is written and read under this file's namespace, and the expected version lets stale persisted
 * metadata be detected.
 */
package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.Session;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.PackageMeta;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.schematool.SchemaToolEntry;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata2.adapter.OData2EdmRepository;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ODataMetaData extends AbstractNativeMetaData {
    /** This metafile's namespace. */
    public static final String NAMESPACE_URI = "http://datadirect.com/cloud/native/pxodata";
    public static final String NAMESPACE_PREFIX = "po";
    static final String DATABASE_VERSION_ATTR = "databaseVersion";

    // Increment this whenever metadata is re-factored to ensure that
    // persisted files are re-built.
    static final int EXPECTED_VERSION = 7;

    /**
     * Stays "4.0" until parseNativeAttributes replaces it, which can set null when the attribute
     * is missing.
     */
    protected String databaseVersion = "4.0";

    private List<String> auditFields = new ArrayList<>();

    /** OData2 EDM repository, created in setup */
    protected OData2EdmRepository odata2Repo;

    public ODataMetaData(MetaSource schemaResolver,
                                           AbstractDriver driver,
                                           PropertySet driverProps) {
        super(schemaResolver, driver, driverProps);
    }

    @Override
    protected void initializeNativeMetaData(Session def) {
        ODataSession session = (ODataSession) def;

        // Load all of the EDMs into the repository's cache.
        odata2Repo.loadAllEdmsIntoCache(session);

        // The URL list is derived with the repository's help, after its cache is loaded.
        List<String> serviceUrls = session.getServiceUrlList(odata2Repo);

        List<PackageMeta> packages = new ArrayList<>();
        // One package for each service url; the first one is the default.
        for (String serviceUrl: serviceUrls) {
            ODataPackage odataPackage = createNativePackage();
            odataPackage.initialize(session, serviceUrl);
            packages.add(odataPackage);
        }
        // An empty service list makes get(0) throw IndexOutOfBoundsException, so at least one URL
        // is required.
        packages.get(0).setDefault(true);
        setPackages(packages);
    }

    @Override
    public void setup(Session context) {
        super.setup(context);
        odata2Repo = ((ODataSession) context).createOData2Repo();
    }

    @Override
    public void postInitialize(Session context, ArrayList<SchemaToolEntry> doNotSave) {
        super.postInitialize(context, doNotSave);
        ((ODataSession)context).postInitializeMetadata(this);
    }

    @Override
    protected ODataPackage createNativePackage() {
        return new ODataPackage(this);
    }

    @Override
    public int getExpectedVersion() {
        return EXPECTED_VERSION;
    }

    @Override
    public String getRowIdColumnName() {
        // Null means the source exposes no row-id column.
        return null;
    }

    @Override
    public String getDatabaseVersion() {
        return databaseVersion;
    }

    @Override
    public String getNativeAdapterVersion() {
        return buildInfo.getBuildNumber();
    }

    @Override
    protected void persistNativeAttributes(XMLStreamWriter out) throws XMLStreamException {
        // Write this meta file namespace specification and db version.
        out.writeNamespace("po", NAMESPACE_URI);
        // The "po" prefix is the same prefix ComplexTypeMetaObject uses for its attribute.
        out.writeAttribute("po", NAMESPACE_URI, DATABASE_VERSION_ATTR, databaseVersion);
    }

    @Override
    public void parseNativeAttributes(XMLStreamReader in) throws XMLStreamException {
        databaseVersion = in.getAttributeValue(NAMESPACE_URI, DATABASE_VERSION_ATTR);
    }

    @Override
    public boolean combineReferenceFiltersWithContextFilter() {
        return false;
    }

    public boolean isAuditField(String entityFieldPathText) {
        // Exact, case-sensitive match of the whole path text against the list.
        return auditFields.contains(entityFieldPathText);
    }

    /** Get the repository for reading OData2 EDMs. */
    public OData2EdmRepository getOData2EdmRepo() {
        return odata2Repo;
    }
}
