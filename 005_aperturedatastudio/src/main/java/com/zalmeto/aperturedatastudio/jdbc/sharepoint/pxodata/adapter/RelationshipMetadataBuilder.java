/*
 * Builds relational metadata for OData objects: relationship entries, visibility rules and mapped
 * names. configure must run first, because it reads the custom-prefix, prefix-name and
 * entity-type-name options that name mapping depends on. collectRelationships walks every package
 * and object that is not excluded, pairs each child relationship with the matching parent
 * relationship, and adds an entry only when one side is navigable. mapObjectName and mapFieldName
 * strip the custom prefix without regard to case, but keep the original name when the stripped one
 * would clash.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataSource;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.ChildRelationship;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetadataBuilder;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.ParentRelationship;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.RelationshipBuildContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.RelationshipEntry;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.parser.Keywords;

import java.util.ArrayList;

public class RelationshipMetadataBuilder extends MetadataBuilder {
   boolean customPrefixEnabled;
   String customPrefix;
   private boolean useEntityTypeNames;

   public RelationshipMetadataBuilder(MetadataSource source) {
      super(source);
   }

   @Override
   public void configure(MetadataContext context) {
      // Prefix stripping is on only when the CustomPrefix option equals 0, and the prefix name is
      // read only in that case, so stripCustomPrefix depends on configure having run.
      this.customPrefixEnabled = this.configOptions.getInteger("CustomPrefix").intValue() == 0;
      if (this.customPrefixEnabled) {
         this.customPrefix = this.configOptions.getString("CustomPrefixName");
      }

      this.useEntityTypeNames = this.configOptions.getBoolean("UseEntityTypeNames");
   }

   @Override
   protected void collectRelationships(RelationshipBuildContext buildContext, ArrayList<RelationshipEntry> entries) {
      int packageCount = this.metaModel.getPackageCount();

      for(int packageIndex = 0; packageIndex < packageCount; ++packageIndex) {
         MetaPackage metaPackage = this.metaModel.getPackage(packageIndex);
         if (!this.isPackageExcluded(metaPackage)) {
            int objectCount = metaPackage.getObjectCount();

            for(int objectIndex = 0; objectIndex < objectCount; ++objectIndex) {
               MetaObject metaObject = metaPackage.getMetaObject(objectIndex);
               if (!this.isObjectExcluded(metaObject)) {
                  for(int relationshipIndex = 0; relationshipIndex < metaObject.getChildRelationshipCount(); ++relationshipIndex) {
                     ChildRelationship childRelationship = metaObject.getChildRelationship(relationshipIndex);
                     if (!this.isRelationshipExcluded(childRelationship)) {
                        // The child object is asked for the parent side of this relationship; null
                        // means there is no counterpart, and no entry is made.
                        ParentRelationship parentRelationship = childRelationship.getChildObject().getParentRelationship(childRelationship);
                        // Navigable from either side is enough to add the relationship.
                        if (parentRelationship != null && (parentRelationship.isNavigable() || childRelationship.isNavigable())) {
                           entries.add(new RelationshipEntry(this.objectResolver, this.objectResolver.resolve(parentRelationship.getObject()), this.objectResolver.resolve(childRelationship.getObject()), childRelationship, parentRelationship));
                        }
                     }
                  }
               }
            }
         }
      }

   }

   @Override
   protected boolean isObjectExcluded(MetaObject metaObject) {
      // Internal objects are always hidden; the base rules apply only to the rest.
      return ((ODataMetaObject)metaObject).isInternal() ? true : super.isObjectExcluded(metaObject);
   }

   @Override
   protected boolean isFieldExcluded(MetaProperty field) {
      // For PxoProperty fields the base rules are not consulted at all; only read validity and the
      // owner's audit-field check decide.
      if (field instanceof PxoProperty) {
         PxoProperty property = (PxoProperty)field;
         boolean auditField = ((AuditAwareMetaData)property.getOwner().getMetaData()).isAuditField(field.getName());
         return !property.isValidForRead() || auditField;
      } else {
         return super.isFieldExcluded(field);
      }
   }

   private String stripCustomPrefix(String name) {
      // The comparison ignores case, so prefix "new_" and name "NEW_Account" give "Account"; names
      // without the prefix come back unchanged.
      if (name.toUpperCase().startsWith(this.customPrefix.toUpperCase())) {
         name = name.substring(this.customPrefix.length());
         // a stripped name that is a keyword gets the conflict suffix
         if (this.keywordConflictSuffix != null && Keywords.isKeyword(name)) {
            name = name.concat(this.keywordConflictSuffix);
         }
      }

      return name;
   }

   @Override
   protected String mapObjectName(MetaObject metaObject) {
      String entityTypeName = null;
      // The entity type name is used only when the option is on and the object supplies one;
      // otherwise the object's own name is used.
      if (this.useEntityTypeNames) {
         entityTypeName = ((ODataMetaObject)metaObject).getEntityTypeName();
      }

      if (null == entityTypeName) {
         entityTypeName = metaObject.getName();
      }

      String mappedName = entityTypeName;
      if (this.customPrefixEnabled) {
         mappedName = this.stripCustomPrefix(entityTypeName);
         if (!mappedName.equals(entityTypeName)) {
            // keep the original name when the stripped one is already taken
            MetaObject existing = metaObject.getMetaData().getPackage(0).getMetaObject(mappedName);
            if (existing != null) {
               mappedName = entityTypeName;
            }
         }
      }

      return mappedName;
   }

   @Override
   protected String mapFieldName(MetaProperty field) {
      String name = field.getName();
      String mappedName = name;
      if (this.customPrefixEnabled) {
         mappedName = this.stripCustomPrefix(name);
         if (!mappedName.equals(name)) {
            MetaObject owner = field.getOwner();
            int fieldCount = owner.getFieldCount();

            // keep the original name when another visible field already uses the stripped one
            for(int fieldIndex = 0; fieldIndex < fieldCount; ++fieldIndex) {
               MetaField otherField = (MetaField)owner.getField(fieldIndex);
               // Excluded fields do not block the stripped name, and the check uses the other
               // field's raw name: with visible fields "new_Name" and "Name", "new_Name" keeps its
               // prefix.
               if (otherField != field && !this.isFieldExcluded(otherField) && mappedName.equals(((PxoProperty)otherField).getName())) {
                  mappedName = name;
                  break;
               }
            }
         }
      }

      return mappedName;
   }
}
