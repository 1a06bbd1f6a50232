package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmFacets;
import org.apache.olingo.odata2.api.edm.EdmProperty;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaColumn;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaContainer;

/** A primitive property of an entity or complex type: one column. */
public class ODataProperty implements MetaColumn {
    protected final MetaContainer owner;
    protected final ODataInternalType internalType;
    protected String name;
    protected boolean nullable = true;
    /** Maximum length from the EDM facets, or null when the service gives none. */
    protected Integer maxLength;
    /** Precision and scale from the EDM facets, or null when the service gives none. */
    protected Integer precision;
    protected Integer scale;
    protected boolean filtersDisabled;
    protected boolean odata2;

    public ODataProperty(MetaContainer owner, ODataInternalType internalType) {
        this.owner = owner;
        this.internalType = internalType;
    }

    /**
     * @param disableFilters true when the property may not be used in a filter, as for the fields
     *                       of a complex type
     */
    void initializeOData2(ODataSession session, EdmProperty edmProp, boolean disableFilters) throws EdmException {
        odata2 = true;
        name = edmProp.getName();
        EdmFacets facets = edmProp.getFacets();
        if (facets != null) {
            nullable = !Boolean.FALSE.equals(facets.isNullable());
            maxLength = facets.getMaxLength();
            precision = facets.getPrecision();
            scale = facets.getScale();
        }
        filtersDisabled = disableFilters;
    }

    void initializeOData4(ODataSession session, org.apache.olingo.commons.api.edm.EdmProperty edmProp, boolean disableFilters) {
        odata2 = false;
        name = edmProp.getName();
        nullable = edmProp.isNullable();
        maxLength = edmProp.getMaxLength();
        precision = edmProp.getPrecision();
        scale = edmProp.getScale();
        filtersDisabled = disableFilters;
    }

    public String getName() {
        return name;
    }

    public ODataInternalType getInternalType() {
        return internalType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Integer getScale() {
        return scale;
    }

    public boolean isFiltersDisabled() {
        return filtersDisabled;
    }

    public boolean isOData2() {
        return odata2;
    }
}
