package com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter;

import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.EntitySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ComplexMetaField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter.ODataChangeRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Change request whose updates are counted as successful on status 200, and which nests
 * complex-member values inside their parent complex properties.
 */
public class SharePointChangeRequest extends ODataChangeRequest {

    public SharePointChangeRequest(ODataSession session, EntitySet entitySet) {
        super(session, entitySet);
        // Assigned after super() so it replaces any value the base constructor set.
        updateSuccessStatus = 200;
    }

    @Override
    protected void addValueToEntityProperties(ClientEntity entity, MetaField window, ClientObjectFactory clientObjectFactory, Object value){
        ClientProperty clientProperty = window.createClientProperty(value, clientObjectFactory, conversionContext);
        if (window.isComplexMember()) {
            String complexFieldName = window.getComplexFieldName();
            ClientComplexValue cpv;
            // Reusing an existing top-level property keeps several members of one complex field
            // inside a single property instead of adding duplicates.
            ClientProperty field = entity.getProperty(complexFieldName);
            if (field == null) {
                cpv = clientObjectFactory.newComplexValue(null);
                ClientProperty  cp = clientObjectFactory.newComplexProperty(complexFieldName, cpv);
                entity.getProperties().add(cp);
            } else {
                cpv = field.getComplexValue();
            }
            // With no parent chain this returns cpv unchanged.
            cpv = getComplexParentField(window, clientObjectFactory, cpv);

            cpv.add(clientProperty);
        } else {
            entity.getProperties().add(clientProperty);
        }
    }

    /**
     * Walks up the field's parent chain, creating any missing nested complex values,
     * and returns the innermost complex value that the field belongs to.
     */
    protected ClientComplexValue getComplexParentField(MetaField field, ClientObjectFactory clientObjectFactory,
                                                       ClientComplexValue cpv) {
        // Every parent must be a ComplexMetaField, or the cast throws ClassCastException.
        ComplexMetaField parent = (ComplexMetaField) field.getParent();
        if(null != parent) {
            ClientComplexValue cv = cpv;
            // Parents are collected innermost first, so the loop below runs backwards to descend
            // from the outermost. For a chain a > b > field, the list is [b, a] and the loop
            // visits a, then b.
            List<ComplexMetaField> fields = new ArrayList<>();
            while (null != parent) {
                fields.add(parent);
                parent = (ComplexMetaField) parent.getParent();
            }
            int count = fields.size() - 1;
            for (int index = count; index >= 0; index--) {
                parent = fields.get(index);
                // Reusing an existing nested value lets sibling fields share one object.
                ClientProperty cp = cv.get(parent.getName());
                if (null != cp) {
                    cv = cp.getComplexValue();
                } else {
                    ClientComplexValue ccv = clientObjectFactory.newComplexValue(null);
                    cv.add(clientObjectFactory.newComplexProperty(parent.getName(), ccv));
                    String odataType = parent.getODataType();
                    if (null != odataType) {
                        // The type annotation is added only when the value is first created, so it
                        // is never added twice.
                        ccv.add(clientObjectFactory.newPrimitiveProperty("@odata.type", clientObjectFactory.newPrimitiveValueBuilder().buildString(odataType)));
                    }
                    cv = ccv;
                }
            }
            return cv;
        }
        return cpv;
    }
}
