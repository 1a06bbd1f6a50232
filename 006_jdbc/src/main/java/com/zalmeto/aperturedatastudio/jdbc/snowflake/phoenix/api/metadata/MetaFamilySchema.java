/*
 * Builds the root family of the metadata map for one schema; its children are the storage families
 * of the schema's tables and mapped complex columns. Contexts are handled first: a context that
 * maps a whole table, or a complex field whose mode is JSONIFY, RAWDATA or FLATTEN, gets its
 * family at once. Every other context waits for a second pass, which can attach it under a table
 * family that already exists. After that, each object gets a table family unless it is hidden or,
 * under the schema tool, already claimed by a context.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

class MetaFamilySchema extends MetaFamily
{
    /*-----------------------------------------------------------------------------------
    Construction
    -----------------------------------------------------------------------------------*/
    MetaFamilySchema(MetaMapBuilder builder, MetaSchema schema, ContextList contexts)
    {
        // The root has no parent family, so it passes null for the parent and -1 for the index.
        super(builder, null, -1, false, schema.metaPackage, FieldOrigin.DONT_EVEN_TRY, null);
        this.children = new LinkedList<MetaFamily>();
        MetaPackage root = schema.metaPackage;
        this.contextId = schema.name;
        this.destiny = NodeKind.PACKAGE;
        this.unwound = null;
        // Holds contexts whose field resolves to any other mode, for the second pass.
        List<ComplexContext> deferredContexts = new ArrayList<ComplexContext>();

        // Trace this contruction
        AsyncLogger logBuilder = builder.logBuilder;
        if (logBuilder.isFinestLoggable())
        {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("schema", schema.name);
            logBuilder.addLogPair("package", schema.metaPackage.name);

            if (contexts != null)
            {
                logBuilder.addSection("cxs");
                logBuilder.addText(contexts.toString());
                logBuilder.endSection();
            }

            logBuilder.log(Level.FINEST, "MetaFamilySchema");
        }



        // Create storage classes for all of the complex data types mapped in the data warehouse
        if (contexts != null)
        {
            for (ComplexContext context : contexts)
            {
                // Find the object this context belongs to
                MetaObject object = root.getObjectByName(context.objectName);
                // A context that names an object absent from the package is dropped without a
                // family.
                if (object == null) continue;

                // Determine whether this context was mapped as a complex or shrouded column
                boolean hasContext = true;
                MetaNode shroud = null;
                MetadataField complex = null;
                // With no path, hasContext stays true and complex stays null, so the context maps
                // a whole table.
                if (context.path != null)
                {
                    MetaNode tail = context.path.resolve(object, false);

                    if (tail instanceof MetadataField)
                    {
                        complex = (MetadataField) tail;
                        // If the field's type ordinal differs from the type recorded in the path,
                        // the field is looked up again by the path's first entry. If that field is
                        // a VARIANT, its child of the matching type becomes the shroud.
                        if (complex.getType().getTypeOrdinal() != context.path.getType())
                        {
                            // Resolve the complex variant
                            MetaPath.MetaEntry head = context.path.iterator().next();

                            complex = (MetadataField) object.getChildByName(head.stringValue);
                            if (complex.getType() == TypeKind.VARIANT)
                            {
                                shroud = complex.findVariantChild(context.path.getType());

                                // Update the context column paths
                                for (ColumnMetadata column : context)
                                {
                                    if (column.path.startsWith(context.path))
                                    {
                                        // Column paths are rebased while context.path still holds
                                        // the old path, because both the prefix test and the count
                                        // of skipped elements come from it. Reassigning
                                        // context.path first would leave the columns unchanged.
                                        column.path = MetaMapBuilder.appendPathSkipping(context.path.countElements(), shroud.typeRef, column.path);
                                    }
                                }

                                context.path = shroud.typeRef;
                            }
                        }
                    }
                    else
                    {
                        // A path that resolves to null or to a node that is not a MetadataField is
                        // logged and skipped.
                        logBuilder.log(Level.WARNING, "mf is not an instance of MetaNativeComplexField for cxt=" + context.contextId + " and object=" + object.name);
                        continue;
                    }

                    NestingMode mode = complex.resolveMode(builder.schemaFormat, builder.arrayNormalizationThreshold, this.origin.isKey());
                    switch (mode)
                    {
                        case JSONIFY:
                        case RAWDATA:
                        case FLATTEN:
                            hasContext = true;
                            break;

                        default:
                            // NORMALIZE, UNWIND and any other mode leave the context for the
                            // second pass.
                            hasContext = false;
                            break;
                    }
                }

                if (hasContext)
                {
                    // Marking the object as not new makes the table loop below skip it when the
                    // schema tool is in use.
                    object.setNew(false);

                    if (complex != null)
                    {
                        // Create a storage container for this shrouded mapping
                        if (shroud == null)
                            new MetaFamilyComplex(this, complex, 0, FieldOrigin.FIELD, 0, context);
                        else
                            new MetaFamilyComplex(this, (MetadataField) shroud, 0, FieldOrigin.FIELD, 0, context);
                    }
                    else
                    {
                        // Create a storage container for this table mapping
                        new TableMetadata(this, object, context);
                    }
                }
                else
                {
                    deferredContexts.add(context);
                }
            }

            // Every deferred context has a non-null object and path, since only contexts that
            // passed both checks reach this list.
            for (ComplexContext context : deferredContexts)
            {
                MetaObject object = root.getObjectByName(context.objectName);

                object.setNew(false);

                // If the resolved field's path differs from the context path, a copy with the
                // context path replaces it in its owner, so later lookups see the mapped type.
                MetadataField complexField = (MetadataField)context.path.resolve(object, false);
                if (!complexField.typeRef.equals(context.path))
                {
                    // Mask the mapped path type
                    MetadataField originalField = complexField;
                    complexField =  complexField.copyWithPath(builder.columnNames, false, context.path);
                    originalField.getOwner().replaceChild(originalField, complexField);
                }

                // Determine whether the target family for this complex field has already been created
                MetaFamily targetFamily = this;
                // The family goes under the first family whose node is the field's table, or
                // directly under the schema root if none matches.
                for (MetaFamily family : this.children)
                {
                    if (family.node == complexField.table)
                    {
                        targetFamily = family;
                        break;
                    }
                }

                // Create a storage container for this complex context
                new MetaFamilyComplex(targetFamily, complexField, 0, FieldOrigin.FIELD, 0, context);
            }
        }

        // Create storage classes for all of the tables mapped in the data warehouse
        boolean beta = builder.session.usesSchemaTool();
        // Objects claimed by a context were marked not new above, so in schema-tool mode they get
        // no second table family here; hidden objects are skipped in every mode.
        for (MetaObject object : root.getObjects())
        {
            // Choose to include or exclude this table from the destination package
            if (beta && !object.isNew() || builder.isColumnHidden(object)) continue;

            // Create a table metadata object
            new TableMetadata(this, object, null);
        }

        // Register this node to be resolved in the post-parsing phase
        builder.pendingNodes.put(this.node, this);
    }


/*-----------------------------------------------------------------------------------
Methods
-----------------------------------------------------------------------------------*/
    @Override
    protected MetaKind getKind() { return MetaKind.SCHEMA; }


}
