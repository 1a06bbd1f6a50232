/*
 * Maps OData metadata to JDBC table, column and relationship names, and can strip a configured
 * prefix from object and field names. readConfigOptions must run first, because it sets the prefix
 * switch, the prefix text and the entity-type-name switch that getObjectName and getFieldName
 * read. A stripped name is kept only when no other object in the first package, or no other
 * visible field of the same owner, already has it; otherwise the original name is returned. Hiding
 * rules drop excluded entity sets, unreadable or audit properties, and relationships whose sides
 * are hidden or unassigned before attribute descriptors are built.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.DriverContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.NativeSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.AttributeDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaAttribute;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaReference;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetadataMapper;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.PropertyPath;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.SecurityContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.parser.Keywords;

import java.util.ArrayList;

public class CustomPrefixNamer extends MetadataMapper
{
	/**
	 * Set by readConfigOptions; customPrefixName is read only when this is true, so it can be null
	 * while stripping is off.
	 */
	boolean customPrefixEnabled;
	String customPrefixName;
	private boolean useEntityTypeNames;

	public CustomPrefixNamer(DriverContext aContext)
	{
		super(aContext);
	}

	@Override
	public void readConfigOptions(NativeSession aSession)
	{
		// Prefix stripping is on when CustomPrefix is nonzero, not when it is 0. The prefix name
		// is read only then, and stripCustomPrefix is called only when it is on.
		customPrefixEnabled = configOptions.getInteger("CustomPrefix") != 0;
		if (customPrefixEnabled)
			customPrefixName = configOptions.getString("CustomPrefixName");

		// When set, getObjectName prefers the entity type name and falls back to the object name
		// if that is null.
		useEntityTypeNames = configOptions.getBoolean("UseEntityTypeNames");
	}

	@Override
	protected void collectAttributes(SecurityContext aSecurityContext, ArrayList<AttributeDescriptor> aResultList)
	{
		// Walks every package, object and reference, skipping hidden ones at each level, and adds
		// one descriptor per reference that has a counterpart attribute.
		int pkgCount = metaModel.getPackageCount();
		for (int pkgIndex = 0; pkgIndex < pkgCount; pkgIndex++)
		{
			MetaPackage pkg = metaModel.getPackage(pkgIndex);
			if (isHiddenPackage(pkg))
				continue;

			int objCount = pkg.getObjectCount();
			for (int objIndex = 0; objIndex < objCount; objIndex++)
			{
				Metadata mo = pkg.getMetaObject(objIndex);
				if (isHiddenObject(mo))
					continue;

				for (int fieldIndex = 0; fieldIndex < mo.getReferenceCount(); fieldIndex++)
				{
					MetaReference mf = mo.getReference(fieldIndex);
					if (isHiddenReference(mf))
						continue;

					MetaAttribute ma = mf.getRelationModel().getCounterpart(mf);
					// A reference is kept only when its counterpart exists and at least one of the
					// two sides is assigned.
					if (ma == null || !ma.isAssigned() && !mf.isAssigned())
						continue;

					aResultList.add(new AttributeDescriptor(nameResolver, nameResolver.resolve(ma.getOwnerObject()), nameResolver.resolve(mf.getOwnerObject()), mf, ma));
				}
			}
		}
	}

	@Override
	protected boolean isHiddenObject(Metadata aMO)
	{
		// Assumes every metadata object reaching here is an ODataMetadataSet; excluded sets are
		// hidden before the inherited rules run.
		ODataMetadataSet md = (ODataMetadataSet) aMO;
		if (md.isExcluded())
			return true;

		return super.isHiddenObject(aMO);
	}

	@Override
	protected boolean isHiddenField(PropertyPath aMF)
	{
		if (!(aMF instanceof PxoDataProperty))
			return super.isHiddenField(aMF);

		PxoDataProperty field = (PxoDataProperty) aMF;
		// For this property type the inherited rules are not consulted: the field is hidden only
		// when it cannot be read or is an audit field of its owner.
		boolean isAuditField = ((MetadataInitializer) field.getMetaOwner().getMetaData()).isAuditField(aMF.getName());
		return !field.isValidForRead() || isAuditField;
	}

	private String stripCustomPrefix(String aName)
	{
		// The comparison ignores case, so with prefix ab_ the name AB_Account becomes Account; if
		// the remainder is a keyword and a conflict suffix is configured, the suffix is appended.
		if (aName.toUpperCase().startsWith(customPrefixName.toUpperCase()))
		{
			aName = aName.substring(customPrefixName.length());
			if (keywordConflictSuffix != null && Keywords.isKeyword(aName))
				aName = aName.concat(keywordConflictSuffix);
		}
		return aName;
	}

	@Override
	protected String getObjectName(Metadata aMO)
	{
		String objectName = null;
		if (useEntityTypeNames)
			objectName = ((ODataMetadataSet) aMO).getEntityTypeName();

		if (objectName == null)
			objectName = aMO.getName();

		String newObjectName = objectName;

		if (customPrefixEnabled)
		{
			newObjectName = stripCustomPrefix(objectName);

			// check for potential name conflict
			if (!newObjectName.equals(objectName))
			{
				// Only the first package is searched; if an object already exists under the
				// stripped name, the original name is kept.
				if (aMO.getMetaData().getPackage(0).getMetaObject(newObjectName) != null)
					newObjectName = objectName;
			}
		}

		return newObjectName;
	}

	@Override
	protected String getFieldName(PropertyPath aMF)
	{
		String fieldName = aMF.getName();
		String newFieldName = fieldName;

		if (customPrefixEnabled)
		{
			newFieldName = stripCustomPrefix(fieldName);

			// check for potential name conflict
			if (!newFieldName.equals(fieldName))
			{
				Metadata mo = aMF.getMetaOwner();

				int fieldCount = mo.getFieldCount();
				for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++)
				{
					ColumnMetadata field = mo.getField(fieldIndex);
					// Compares case-sensitively against the other visible fields' unstripped
					// names, ignoring the field itself and hidden fields; every other field is
					// cast to PxoDataProperty.
					if (field == aMF || isHiddenField(field))
						continue;

					if (newFieldName.equals(((PxoDataProperty) field).getName()))
					{
						newFieldName = fieldName;
						break;
					}
				}
			}
		}

		// no name conflict
		return newFieldName;
	}
}
