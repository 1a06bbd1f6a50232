package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.PackageMeta;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.schematool.SchemaToolEntry;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.portal.impl.props.PropertySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/** Base of the native metadata of a driver: the packages loaded from the source. */
public abstract class AbstractNativeMetaData implements NativeMetaData {
    protected final MetaSource metaSource;
    /** The driver, which carries the build number. */
    protected final AbstractDriver buildInfo;
    protected final PropertySet driverProps;
    protected final LogBuilder logBuilder;
    private List<PackageMeta> packages = new ArrayList<>();

    protected AbstractNativeMetaData(MetaSource metaSource, AbstractDriver driver, PropertySet driverProps) {
        this.metaSource = metaSource;
        this.buildInfo = driver;
        this.driverProps = driverProps;
        this.logBuilder = metaSource.getLogBuilder();
    }

    /** Setup, the native load, then the final initializers. */
    @Override
    public void initialize(Session session) {
        setup(session);
        initializeNativeMetaData(session);
        postInitialize(session, new ArrayList<>());
    }

    public void setup(Session session) {
        if (logBuilder.isLoggable(Level.FINE)) {
            logBuilder.startLogMessage("Loading native metadata").addLogPair("source", metaSource.getName());
            logBuilder.log(Level.FINE, "AbstractNativeMetaData.setup");
        }
    }

    protected abstract void initializeNativeMetaData(Session session);

    /** @param doNotSave entries that are not to be saved with the metadata */
    public void postInitialize(Session session, ArrayList<SchemaToolEntry> doNotSave) {
        if (logBuilder.isLoggable(Level.FINE)) {
            logBuilder.startLogMessage("Native metadata loaded").addLogPair("packages", packages.size());
            logBuilder.log(Level.FINE, "AbstractNativeMetaData.postInitialize");
        }
    }

    protected abstract PackageMeta createNativePackage();

    public final void setPackages(List<PackageMeta> packages) {
        this.packages = new ArrayList<>(packages);
    }

    @Override
    public List<PackageMeta> getPackages() {
        return Collections.unmodifiableList(packages);
    }

    public abstract int getExpectedVersion();

    public abstract String getRowIdColumnName();

    public abstract String getDatabaseVersion();

    public abstract String getNativeAdapterVersion();

    public boolean combineReferenceFiltersWithContextFilter() {
        return true;
    }

    /** Reads the adapter's attributes of the metafile's root element. */
    protected void parseNativeAttributes(XMLStreamReader in) throws XMLStreamException {
    }

    /** Writes the adapter's attributes of the metafile's root element. */
    protected void persistNativeAttributes(XMLStreamWriter out) throws XMLStreamException {
    }
}
