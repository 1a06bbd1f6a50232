/*
 * Builds the OData entity payload for SharePoint inserts and updates on top of the generic OData 4
 * change request. Each value is first converted to a client property. It is then placed either
 * directly on the entity or inside nested complex values, which getComplexParentField finds or
 * creates by walking the field's parent chain from outermost to innermost. Nested levels it
 * creates get an "@odata.type" entry when the parent declares a type.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter;

import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.TraceLogger;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ComplexField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter.PxOData4ChangeRequest;

import java.util.ArrayList;
import java.util.List;

public class SharePointChangeRequest extends PxOData4ChangeRequest {

    public SharePointChangeRequest(ConnectionContext session, TraceLogger traceLogger) {
        // The parent constructor runs first, so the 200 set here replaces any update success
        // status the parent assigned.
        super(session, traceLogger);
        updateSuccessStatus = 200;
    }

    @Override
    protected void addValueToEntityProperties(ClientEntity entity, PxoProperty window, ClientObjectFactory clientObjectFactory, Object value){
        ClientProperty clientProperty = window.toClientProperty(value, clientObjectFactory, session);
        if (window.isComplexMember()) {
            String complexFieldName = window.getComplexPropertyName();
            ClientComplexValue cpv;
            // Reusing an existing top-level complex property means several members of the same
            // complex field, added one call at a time, end up under one property instead of one
            // property each.
            ClientProperty field = entity.getProperty(complexFieldName);
            if (field == null) {
                cpv = clientObjectFactory.newComplexValue(null);
                ClientProperty  cp = clientObjectFactory.newComplexProperty(complexFieldName, cpv);
                entity.getProperties().add(cp);
            } else {
                cpv = field.getComplexValue();
            }
            // cpv moves from the top-level complex value down to the innermost parent of this
            // member; with no parent it stays the top-level value.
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
    protected ClientComplexValue getComplexParentField(PxoProperty field, ClientObjectFactory clientObjectFactory,
                                                       ClientComplexValue cpv) {
        // Every parent must be a ComplexField, or the cast throws ClassCastException.
        ComplexField parent = (ComplexField) field.getParent();
        if(null != parent) {
            ClientComplexValue cv = cpv;
            // Collected innermost first: for a member whose parent is A and whose grandparent is
            // B, the list is [A, B].
            List<ComplexField> fields = new ArrayList<>();
            while (null != parent) {
                fields.add(parent);
                parent = (ComplexField) parent.getParent();
            }
            int count = fields.size() - 1;
            // Iterating backwards descends from the outermost ancestor: with [A, B], B is looked
            // up or created in cpv first, then A inside B, and A's complex value is returned.
            for (int index = count; index >= 0; index--) {
                parent = fields.get(index);
                ClientProperty cp = cv.get(parent.getName());
                if (null != cp) {
                    cv = cp.getComplexValue();
                } else {
                    ClientComplexValue ccv = clientObjectFactory.newComplexValue(null);
                    cv.add(clientObjectFactory.newComplexProperty(parent.getName(), ccv));
                    String odataType = parent.getODataType();
                    // Only newly created levels get the type annotation; levels that already exist
                    // are left unchanged.
                    if (null != odataType) {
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
