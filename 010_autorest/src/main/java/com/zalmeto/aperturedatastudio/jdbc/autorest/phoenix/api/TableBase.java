package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.Paging;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.CollectionKind;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaContainer;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaElement;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaGroup;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaObjectBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.TableType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.zephyr.Endpoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A table of a schema: its column tree, endpoints, keys and paging, and the attributes it keeps
 * when persisted as XML.
 */
public abstract class TableBase extends MetaContainer implements MetaObjectBase
{
    protected final Schema container;
    protected final MetadataFactory context;
    private boolean updatable;
    private boolean sendOnlyUpdated;
    private TableType tableType = TableType.TABLE;
    private Map<String, String> properties = new LinkedHashMap<>();
    private String sampleDetails;
    private final List<TableBase> relations = new ArrayList<>();

    protected TableBase(Schema container)
    {
        super(null);
        this.container = container;
        this.context = container == null ? null : container.getFactory();
    }

    public abstract Endpoint[] getPaths();

    public abstract List<String> getPrimaryKeys();

    public abstract Paging getPaging();

    public abstract int getPageSize();

    public abstract List<List<MetaNode>> getPathColumnSets(MetadataFactory context, boolean aggressive);

    public abstract MetaGroup newGroup(MetaContainer parent, CollectionKind kind, int level);

    public abstract NativeColumn newNativeColumn(MetaContainer parent, String name);

    public abstract MetaElement newColumn(MetaContainer parent, String name);

    /**
     * Picks the key columns once all columns are known.
     */
    public abstract void finishColumns();

    /**
     * The top-level columns and groups.
     */
    public List<MetaElement> getColumns()
    {
        return getFields();
    }

    /**
     * Settles keys after columns were added or widened by sampling.
     */
    public void refreshColumns()
    {
        finishColumns();
    }

    public void setUpdatable(boolean updatable)
    {
        this.updatable = updatable;
    }

    public boolean isSendOnlyUpdated()
    {
        return sendOnlyUpdated;
    }

    public void setSendOnlyUpdated(Boolean sendOnlyUpdated)
    {
        this.sendOnlyUpdated = Boolean.TRUE.equals(sendOnlyUpdated);
    }

    public TableType getTableType()
    {
        return tableType;
    }

    public void setTableType(TableType tableType)
    {
        this.tableType = tableType;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    public void setProperties(Map<String, String> properties)
    {
        this.properties = properties;
    }

    public String getSampleDetails()
    {
        return sampleDetails;
    }

    public void setSampleDetails(String sampleDetails)
    {
        this.sampleDetails = sampleDetails;
    }

    /**
     * Where the columns were sampled from and how many there are.
     */
    public String getSampleSummary()
    {
        return (sampleDetails == null ? "" : sampleDetails + ": ") + getFieldCount() + " columns";
    }

    /**
     * Tables whose rows hang off this table's rows.
     */
    public List<TableBase> getRelations()
    {
        return relations;
    }

    protected void loadNativeAttributes(XMLStreamReader reader) throws XMLStreamException
    {
        String n = reader.getAttributeValue(null, "name");
        if (n != null)
        {
            setName(n);
        }
        label = reader.getAttributeValue(null, "label");
        if ("VIEW".equals(reader.getAttributeValue(null, "type")))
        {
            tableType = TableType.VIEW;
        }
    }

    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeAttribute("name", getName());
        if (label != null)
        {
            writer.writeAttribute("label", label);
        }
        if (tableType == TableType.VIEW)
        {
            writer.writeAttribute("type", "VIEW");
        }
    }
}
