package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365Session;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.DriverContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeDefaults;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.ConnectionOptions;

/** SQL names of tables and fields with the custom prefix stripped. */
class CustomPrefixNamerTest
{
    @Test
    void theCustomPrefixIsStrippedUnlessTheShortNameIsTaken() throws Exception
    {
        Properties config = new Properties();
        config.load(getClass().getResourceAsStream("/com/zalmeto/aperturedatastudio/jdbc/dynamics365/dynamics365.properties"));
        config.setProperty("CustomPrefix", "1");
        config.setProperty("CustomPrefixName", "new_");
        ConnectionOptions options = new ConnectionOptions(config, null);
        ODataTypeMapper types = new ODataTypeMapper(TypeDefaults.defaults());
        ODataSession session = new Dynamics365Session(new ConnectionContext(types, new PxODataRequestPool()), null, options,
            options, new MetaDatabase());
        ODataMetaPackage metaPackage = new ODataMetaPackage(new MetaDatabase());
        MetadataInitializer model = new MetadataInitializer(List.of(metaPackage), Set.of("createdon"));
        ODataMetadataSet orders = table(metaPackage, model, "new_orders");
        ODataMetadataSet items = table(metaPackage, model, "new_items");
        table(metaPackage, model, "items");
        ODataMetadataSet select = table(metaPackage, model, "new_select");
        PxoDataProperty amount = field(session, types, orders, "new_amount");
        PxoDataProperty total = field(session, types, orders, "new_total");
        field(session, types, orders, "total");
        PxoDataProperty created = field(session, types, orders, "createdon");

        CustomPrefixNamer namer = new CustomPrefixNamer(new DriverContext(options, model, "_"));
        namer.readConfigOptions(session);
        assertEquals("orders", namer.resolveName(orders));
        assertEquals("new_items", namer.resolveName(items));
        assertEquals("select_", namer.resolveName(select));
        assertEquals("amount", namer.resolveName(amount));
        assertEquals("new_total", namer.resolveName(total));
        assertNull(namer.resolveName(created));
    }

    private static ODataMetadataSet table(ODataMetaPackage metaPackage, MetadataInitializer model, String name)
    {
        ODataMetadataSet table = new ODataMetadataSet(name, "http://localhost/svc", false);
        table.setMetaData(model);
        metaPackage.getTables().add(table);
        return table;
    }

    private static PxoDataProperty field(ODataSession session, ODataTypeMapper types, ODataMetadataSet table, String name)
    {
        PxoDataProperty field = new PxoDataProperty(session, types.stringType);
        field.setName(name);
        table.addField(field);
        return field;
    }
}
