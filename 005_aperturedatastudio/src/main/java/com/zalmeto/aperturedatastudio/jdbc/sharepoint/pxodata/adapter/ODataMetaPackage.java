/*
 * Builds the package of metadata objects for one OData service URL, choosing the OData 2 or OData
 * 4 path from the connection context, and saves the URL and version as XML attributes. The OData 4
 * path creates one ODataMetaObject per entity set and then one per singleton. It adds them all
 * before walking navigation property bindings to link child and parent objects, because linking
 * finds both ends by name in the package. The OData 2 path creates objects only from the default
 * container's entity sets and adds no relationships. A relationship is added only when the
 * navigation is single-valued, has a partner, has constraints for every parent key part, and keeps
 * at least one key part whose fields exist on both sides.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmEntityContainer;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmNavigationPropertyBinding;
import org.apache.olingo.commons.api.edm.EdmReferentialConstraint;
import org.apache.olingo.commons.api.edm.EdmSingleton;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.Edm;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaContainer;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaPackageBase;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataHolder;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.ChildRelationship;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.ParentRelationship;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata2.adapter.EdmCache;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata2.adapter.ServiceEdmLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ODataMetaPackage extends MetaPackageBase {
    static final String odataTag = "ODATA";
    public static final String serviceUrlAttribute = "serviceUrl";
    public static final String odataAttribute = "odata";
    /**
     * Starts empty and is set by the initialize paths, by setServiceUrl or by parse. Parse can set
     * it to null, and persistNativeAttributes then omits it.
     */
    protected String serviceUrl = "";
    /**
     * Written to XML as "2" or "4" and restored from that attribute on parse.
     */
    protected boolean odata2;


    public ODataMetaPackage(MetaContainer owner) {
        super(owner);
    }

    /**
     * The connection decides the version per service URL, and the flag is stored before either
     * path runs.
     */
    public void initialize(ConnectionContext connectionContext, String serviceUrl) {
        odata2 = connectionContext.isOData2(serviceUrl);
        if (odata2) {
            initializeOData2(connectionContext, serviceUrl);
        } else {
            initializeOData4(connectionContext, serviceUrl);
        }
    }

    /**
     * The package name is resolved with the OData 2 EDM cache even on this path. One enricher is
     * created and initialized here and shared by every object. Entity sets are processed before
     * singletons.
     */
    public void initializeOData4(ConnectionContext connectionContext, String serviceUrl) {
        this.serviceUrl = serviceUrl;
        EdmEntityContainer edmEntityContainer = connectionContext.getEdm(serviceUrl).getEntityContainer();

        setName(connectionContext.getPackageName(serviceUrl, getOData2EdmRepo()));
        odata2 = false;

        MetaDataEnricher metaDataEnricher = createMetaDataEnricher(connectionContext);
        metaDataEnricher.initialize(connectionContext);

        ArrayList<MetadataHolder> metaObjects = new ArrayList<>();

        for (EdmEntitySet edmEntitySet : edmEntityContainer.getEntitySets()) {
            metaDataEnricher.enrichBindingTarget(connectionContext, edmEntitySet);
            ODataMetaObject metaObject = (ODataMetaObject)createNativeMetaObject();
            metaObject.initializeOData4(connectionContext, edmEntitySet, metaDataEnricher);
            metaObjects.add(metaObject);
        }

        for (EdmSingleton edmSingleton : edmEntityContainer.getSingletons()) {
            metaDataEnricher.enrichBindingTarget(connectionContext, edmSingleton);
            ODataMetaObject metaObject = (ODataMetaObject)createNativeMetaObject();
            metaObject.initializeOData4(connectionContext, edmSingleton, metaDataEnricher);
            metaObjects.add(metaObject);
        }

        addMetaObjects(metaObjects);

        // Relationships are built only after addMetaObjects, because addRelationship looks up both
        // the child and the parent through getMetaObject.
        for (EdmEntitySet edmEntitySet : edmEntityContainer.getEntitySets()) {
            addRelationships(connectionContext, edmEntityContainer, edmEntitySet);
        }

        for (EdmSingleton edmSingleton : edmEntityContainer.getSingletons()) {
            addRelationships(connectionContext, edmEntityContainer, edmSingleton);
        }
    }

    /**
     * No enricher, singletons or relationships are used on this path. An EdmException from the
     * container lookup or from any object's initialization is rethrown with code 9504. Objects are
     * added only if every one of them initialized successfully.
     */
    public void initializeOData2(ConnectionContext connectionContext, String serviceUrl) {
        this.serviceUrl = serviceUrl;
        EdmCache edmRepo = getOData2EdmRepo();
        final ServiceEdmLoader serviceEdmLoader = edmRepo.getLoader(serviceUrl, connectionContext);
        setName(connectionContext.getPackageName(serviceUrl, edmRepo));
        Edm edm = serviceEdmLoader.getEdm();

        try {
            org.apache.olingo.odata2.api.edm.EdmEntityContainer entityContainer = edm.getDefaultEntityContainer();

            ArrayList<MetadataHolder> metaObjects = new ArrayList<>();
            for (org.apache.olingo.odata2.api.edm.EdmEntitySet entitySet : entityContainer.getEntitySets()) {
                ODataMetaObject metaObject = (ODataMetaObject)createNativeMetaObject();
                metaObject.initializeOData2(connectionContext, entitySet);
                metaObjects.add(metaObject);
            }
            addMetaObjects(metaObjects);

        } catch (EdmException e) {
            throw ErrorFactory.createException(connectionContext.logBuilder, e, 9504);
        }
    }


    /**
     * Reached through the metadata root, which is cast to AuditAwareMetaData.
     */
    public EdmCache getOData2EdmRepo() {
        return ((AuditAwareMetaData)getMetaData()).getOData2EdmRepo();
    }

    public boolean isOData2() {
        return odata2;
    }

    /**
     * Returns the shared default enricher. A subclass can override this to hide or enrich fields
     * differently.
     */
    public MetaDataEnricher createMetaDataEnricher(ConnectionContext connectionContext) {
        return DefaultMetaDataEnricher.DEFAULT;
    }

    private void addRelationships(ConnectionContext connectionContext, EdmEntityContainer edmEntityContainer, EdmBindingTarget edmBindingTarget) {
        List<EdmNavigationPropertyBinding> navigationPropertyBindings = edmBindingTarget.getNavigationPropertyBindings();
        for (EdmNavigationPropertyBinding navigationPropertyBinding : navigationPropertyBindings) {
            addRelationship(connectionContext, edmEntityContainer, edmBindingTarget, navigationPropertyBinding);
        }
    }

    /**
     * The binding target is the child, and the binding's target set is the parent. The binding
     * path must name a navigation property on the child's entity type; if it does not, the binding
     * is logged at FINE and skipped.
     */
    private void addRelationship(ConnectionContext connectionContext, EdmEntityContainer edmEntityContainer, EdmBindingTarget edmBindingTarget,
                                 EdmNavigationPropertyBinding navigationPropertyBinding) {
        LogBuilder logBuilder = connectionContext.logBuilder;
        EdmEntityType edmEntityType = edmBindingTarget.getEntityType();
        EdmNavigationProperty childNavigationProperty = edmEntityType.getNavigationProperty(navigationPropertyBinding.getPath());
        if (childNavigationProperty == null) {
            if (logBuilder.isFineLoggable())  {
                logBuilder.startLogMessage("Missing childNavigationProperty");
                logBuilder.addLogPair("entitySet", edmBindingTarget.getName());
                logBuilder.addLogPair("binding path", navigationPropertyBinding.getPath());
                logBuilder.addLogPair("binding target", navigationPropertyBinding.getTarget());
                logBuilder.log(Level.FINE, "MetaPackage.addRelationship");
            }
            return;
        }

        List<EdmReferentialConstraint> referentialConstraints = childNavigationProperty.getReferentialConstraints();
        EdmNavigationProperty parentNavigationProperty = childNavigationProperty.getPartner();
        // Only a single-valued navigation with a partner and a non-null constraint list can form a
        // link.
        if ((referentialConstraints != null) && (!childNavigationProperty.isCollection()) && (parentNavigationProperty != null)) {
            // The parent is found by the binding's target name; when nothing matches, no
            // relationship is made.
            EdmBindingTarget edmParentBindingTarget = getTargetEntitySet(edmEntityContainer, navigationPropertyBinding);
            if (edmParentBindingTarget != null) {
                EdmEntityType parentEntityType = edmParentBindingTarget.getEntityType();
                List<String> parentKeys = parentEntityType.getKeyPredicateNames();

                // Every part of the parent key needs a constraint, so a partial match drops the
                // whole relationship.
                if (validateAllKeysPartsHaveConstraint(referentialConstraints, parentKeys)) {
                    ODataMetaObject metaObject = (ODataMetaObject)getMetaObject(edmBindingTarget.getName());
                    ODataMetaObject parentMetaObject = (ODataMetaObject)getMetaObject(edmParentBindingTarget.getName());
                    // Key parts whose child or parent field was not loaded are dropped. If none
                    // remain, there is no relationship.
                    List<String> validatedParentKeys = getFilteredKeyNames(parentKeys, metaObject, parentMetaObject, referentialConstraints, logBuilder);
                    if (validatedParentKeys.isEmpty()) {
                        return;
                    }

                    // Both relationships are sized to the surviving key count, and index i in each
                    // refers to the same key part.
                    ChildRelationship childRelationship = new ChildRelationship(parentMetaObject, validatedParentKeys.size());
                    ParentRelationship parentRelationship = new ParentRelationship(metaObject, validatedParentKeys.size());

                    // The names cross over. The ChildRelationship, stored on the parent, takes the
                    // child object's name and the partner navigation name. The ParentRelationship,
                    // stored on the child, takes the parent object's name and the child's
                    // navigation name.
                    childRelationship.setParentTypeName(metaObject.getName());
                    childRelationship.setName(parentNavigationProperty.getName());

                    parentRelationship.setChildTypeName(parentMetaObject.getName());
                    parentRelationship.setName(childNavigationProperty.getName());

                    for (int i = 0; i < validatedParentKeys.size(); i++) {
                        String keyName = validatedParentKeys.get(i);
                        // This lookup does not return null, since every parent key was checked to
                        // have a constraint and the filtered keys are a subset of them.
                        EdmReferentialConstraint constraint = getConstraintForKey(referentialConstraints, keyName);

                        PxoProperty childField = (PxoProperty)metaObject.getField(constraint.getPropertyName());
                        // When the connection requires it, the child's key field records the
                        // child-side navigation property name.
                        if (connectionContext.requiresNavPropertyBindingOnChanges()) {
                            childField.setBindProperty(parentRelationship.getName());
                        }
                        PxoProperty parentField = (PxoProperty)parentMetaObject.getField(keyName);
                        childRelationship.setParentField(i, (MetaProperty) parentField);

                        // Each side stores the other side's field name at the same index. For
                        // example, with child Orders, constraint CustomerID and parent key ID, the
                        // ChildRelationship gets parent field Customers.ID and name "CustomerID",
                        // and the ParentRelationship gets child field Orders.CustomerID and name
                        // "ID".
                        childRelationship.setParentFieldName(i, childField.getName());

                        parentRelationship.setChildField(i, childField);
                        parentRelationship.setChildFieldName(i, parentField.getName());

                    }
                    // When the connection disables expanding to many, the parent-to-children link
                    // is marked not expandable.
                    if (connectionContext.disableExpandToMany()) {
                        childRelationship.setExpandable(false);
                    }

                    parentMetaObject.addChildRelationship(childRelationship);
                    metaObject.addParentRelationship(parentRelationship);
                }
            }
        }
    }
    /**
     * We need to know if there are non-mapped fields either on the child or parent side.
     * @param parentKeys list of parent keys, these need to be present on both child and parent side
     * @param metaObject the child
     * @param parentMetaObject the parent
     * @return list of non-missing parentKeys
     */
    private List<String> getFilteredKeyNames(List<String> parentKeys, ODataMetaObject metaObject, ODataMetaObject parentMetaObject, List<EdmReferentialConstraint> referentialConstraints, LogBuilder logBuilder) {
        // Assumes each parent key has a constraint, as checked by the caller, and keeps the parent
        // key order.
        List<String> validatedParentKeys = new ArrayList<>();
        for (String keyName : parentKeys) {
            EdmReferentialConstraint constraint = getConstraintForKey(referentialConstraints, keyName);
            if ((metaObject.getField(constraint.getPropertyName()) == null) || (parentMetaObject.getField(keyName) == null)) {
                if (logBuilder.isFineLoggable())  {
                    logBuilder.startLogMessage("Missing field in either childObject or parentObject");
                    logBuilder.addLogPair("childEntitySet", metaObject.getName());
                    logBuilder.addLogPair("parentEntitySet", parentMetaObject.getName());
                    logBuilder.addLogPair("missingField", keyName);
                    logBuilder.log(Level.FINE, "MetaPackage.getFilteredKeyNames");
                }
            } else {
                validatedParentKeys.add(keyName);
            }
        }
        return validatedParentKeys;
    }

    /**
     * Entity sets are searched before singletons, so an entity set wins on a name clash; the
     * method returns null when no name matches.
     */
    private static EdmBindingTarget getTargetEntitySet(EdmEntityContainer edmEntityContainer, EdmNavigationPropertyBinding edmNavigationPropertyBinding) {
        String target = edmNavigationPropertyBinding.getTarget();
        for (EdmEntitySet edmEntitySet : edmEntityContainer.getEntitySets()) {
            if (edmEntitySet.getName().equals(target)) {
                return edmEntitySet;
            }
        }
        for (EdmSingleton edmSingleton : edmEntityContainer.getSingletons()) {
            if (edmSingleton.getName().equals(target)) {
                return edmSingleton;
            }
        }
        return null;
    }

    /**
     * Returns true for an empty key list, since there is then no part left unmatched.
     */
    private static boolean validateAllKeysPartsHaveConstraint(List<EdmReferentialConstraint> referentialConstraints, List<String> parentKeys) {
        for (String keyName : parentKeys) {
            EdmReferentialConstraint constraint = getConstraintForKey(referentialConstraints, keyName);
            if (constraint == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches the whole referenced property name, or its last path segment, and the first
     * constraint in list order wins. For example, referenced name "OrderId" does not match key "Id".
     */
    private static EdmReferentialConstraint getConstraintForKey(List<EdmReferentialConstraint> referentialConstraints, String keyName) {
        for (EdmReferentialConstraint referentialConstraint : referentialConstraints) {
            String referencedName = referentialConstraint.getReferencedPropertyName();
            if (referencedName.equals(keyName) || referencedName.endsWith("/" + keyName)) {
                return referentialConstraint;
            }
        }
        return null;
    }


    @Override
    public MetadataHolder createNativeMetaObject() {
        return new ODataMetaObject(this);
    }

    @Override
    protected void parse(XMLStreamReader reader) throws XMLStreamException {
        // The odata attribute is compared directly, so it has to be present, and any value other
        // than "2" means OData 4.
        serviceUrl = reader.getAttributeValue("http://datadirect.com/cloud/native/pxodata", serviceUrlAttribute);
        odata2 = reader.getAttributeValue("http://datadirect.com/cloud/native/pxodata", odataAttribute).equals("2");
        super.parse(reader);
    }

    public void setServiceUrl(String sourceUrl) {
        this.serviceUrl = sourceUrl;
    }

    @Override
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
        // The version is always written as "2" or "4", which matches what parse expects; the
        // service URL is omitted when it is null.
        super.persistNativeAttributes(writer);

        if (serviceUrl != null) {
            writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", serviceUrlAttribute, serviceUrl);
        }
        writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", odataAttribute, odata2 ? "2" : "4");
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
