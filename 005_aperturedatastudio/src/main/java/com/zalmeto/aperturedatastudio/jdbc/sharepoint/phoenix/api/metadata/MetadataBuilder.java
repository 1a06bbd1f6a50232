package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaContainer;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataSource;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the native model to relational tables: the tables and columns that are not excluded, under
 * their mapped names, and the relationships between them.
 */
public abstract class MetadataBuilder {
    protected final MetaContainer metaModel;
    protected final MetadataSource objectResolver;
    protected final PropertySet configOptions;
    protected final String keywordConflictSuffix;
    private final MetadataContext context;
    private final Map<String, List<String>> tables = new LinkedHashMap<>();
    private final ArrayList<RelationshipEntry> relationships = new ArrayList<>();

    protected MetadataBuilder(MetadataSource source) {
        this.objectResolver = source;
        this.metaModel = source.getMetaModel();
        this.context = source.getContext();
        this.configOptions = context.getConfigOptions();
        this.keywordConflictSuffix = configOptions.getString("KeywordConflictSuffix");
    }

    public abstract void configure(MetadataContext context);

    /** Maps every table and column that is not excluded, then collects the relationships. */
    public void build() {
        configure(context);
        RelationshipBuildContext buildContext = new RelationshipBuildContext();
        for (int p = 0; p < metaModel.getPackageCount(); p++) {
            MetaPackage metaPackage = metaModel.getPackage(p);
            if (isPackageExcluded(metaPackage)) {
                continue;
            }
            for (int o = 0; o < metaPackage.getObjectCount(); o++) {
                MetaObject object = metaPackage.getMetaObject(o);
                if (isObjectExcluded(object)) {
                    continue;
                }
                List<String> columns = new ArrayList<>();
                for (int f = 0; f < object.getFieldCount(); f++) {
                    MetaProperty field = object.getField(f);
                    if (!isFieldExcluded(field)) {
                        columns.add(mapFieldName(field));
                    }
                }
                String tableName = mapObjectName(object);
                buildContext.tableNames.put(object, tableName);
                tables.put(tableName, columns);
            }
        }
        collectRelationships(buildContext, relationships);
    }

    /** The mapped tables with their mapped columns, in model order. */
    public Map<String, List<String>> getTables() {
        return tables;
    }

    public List<RelationshipEntry> getRelationships() {
        return relationships;
    }

    protected abstract void collectRelationships(RelationshipBuildContext buildContext, ArrayList<RelationshipEntry> entries);

    protected boolean isPackageExcluded(MetaPackage metaPackage) {
        return false;
    }

    protected boolean isObjectExcluded(MetaObject metaObject) {
        return false;
    }

    protected boolean isFieldExcluded(MetaProperty field) {
        return false;
    }

    /** A relationship is left out when either side's object is excluded. */
    protected boolean isRelationshipExcluded(ChildRelationship relationship) {
        MetaObject child = relationship.getChildObject();
        return child == null || isObjectExcluded(child);
    }

    protected String mapObjectName(MetaObject metaObject) {
        return metaObject.getName();
    }

    protected String mapFieldName(MetaProperty field) {
        return field.getName();
    }
}
