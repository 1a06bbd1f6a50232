package com.zalmeto.aperturedatastudio.jdbc.sharepoint;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter.SharePointConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter.SharePointFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaObjectBase;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.EntitySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Environment;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ComplexField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** INSERT, UPDATE and DELETE as OData change requests, v4 through the SharePoint session and v2. */
class ChangeRequestTest {
    private TestODataServer server;
    private ConnectionContext session;

    private ODataMetaObject open(String path, String table) throws Exception {
        server.replyFromResource("GET /svc/$metadata", "/sp-v4.edmx").replyFromResource("GET /shop/$metadata", "/shop-v2.edmx");
        Properties info = new Properties();
        info.setProperty(ConnectionContext.SERVICE_URL, server.url() + path);
        SharePointDriver driver = (SharePointDriver) DriverManager.getDriver(SharePointDriver.URL_PREFIX);
        ODataMetaObject object = (ODataMetaObject) driver.loadMetaData(SharePointDriver.URL_PREFIX, info).getPackage(0).getMetaObject(table);
        session = (ConnectionContext) new SharePointFactory().createSession(new Environment(Logger.getLogger("test")),
            SharePointConfigTemplate.INSTANCE.createSettings(info), new PropertySet(info), new MetaInfo("test"));
        return object;
    }

    private static MetaObjectBase[] columns(ODataMetaObject object, String... names) {
        MetaObjectBase[] columns = new MetaObjectBase[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = (MetaObjectBase) object.getField(names[i]);
        }
        return columns;
    }

    @AfterEach
    void stop() {
        session.close();
        server.close();
    }

    @Test
    void odata4InsertSendsNonNullColumnsAndCopiesTheReturnedKey() throws Exception {
        server = new TestODataServer().reply("POST /svc/lists", 201, "application/json",
            "{\"id\":\"l9\",\"title\":\"New\",\"price\":2.5}");
        ODataMetaObject lists = open("/svc", "lists");
        Object[][] rows = {{null, "New", new BigDecimal("2.5")}};
        EntitySet change = new EntitySet(lists, EntitySet.INSERT, columns(lists, "id", "title", "price"), rows);
        assertEquals(1, session.changeRows(change));
        assertEquals("l9", rows[0][0]);
        String body = server.bodies.get(server.requests.indexOf("POST /svc/lists"));
        assertTrue(body.contains("\"title\":\"New\""), body);
        assertFalse(body.contains("\"id\""), body);
    }

    @Test
    void complexMembersAreNestedInTheirComplexProperty() throws Exception {
        server = new TestODataServer().reply("POST /svc/items", 201, "application/json", "{\"id\":\"i1\"}");
        ODataMetaObject items = open("/svc", "items");
        ComplexField fields = (ComplexField) items.getField("fields");
        MetaObjectBase[] columns = {(MetaObjectBase) fields.getFields().get(0), (MetaObjectBase) fields.getFields().get(1)};
        assertEquals(1, session.changeRows(new EntitySet(items, EntitySet.INSERT, columns, new Object[][] {{"x", 3}})));
        String body = server.bodies.get(server.requests.indexOf("POST /svc/items"));
        assertTrue(body.replace(" ", "").contains("\"fields\":{\"Title\":\"x\",\"Rank\":3}"), body);
    }

    @Test
    void aNestedComplexMemberGetsItsTypedParentValue() throws Exception {
        server = new TestODataServer().reply("POST /svc/items", 201, "application/json", "{\"id\":\"i2\"}");
        ODataMetaObject items = open("/svc", "items");
        ComplexField location = (ComplexField) ((ComplexField) items.getField("fields")).getFields().get(2);
        MetaObjectBase[] columns = {(MetaObjectBase) location.getFields().get(0)};
        assertEquals(1, session.changeRows(new EntitySet(items, EntitySet.INSERT, columns, new Object[][] {{"Oslo"}})));
        String body = server.bodies.get(server.requests.indexOf("POST /svc/items")).replace(" ", "");
        assertTrue(body.contains("\"fields\":{\"Location\":{\"@odata.type\":\"#test.sp.geo\",\"City\":\"Oslo\"}}"), body);
    }

    @Test
    void odata4UpdateOfAMissingEntityIsRowError9564AndDeleteCountsTheRow() throws Exception {
        server = new TestODataServer()
            .reply("PATCH /svc/lists('l1')", 404, "application/json", "{\"error\":{\"code\":\"404\",\"message\":\"No resources were found\"}}")
            .reply("DELETE /svc/lists('l2')", 204, "application/json", "");
        ODataMetaObject lists = open("/svc", "lists");
        EntitySet update = new EntitySet(lists, EntitySet.UPDATE, columns(lists, "id", "title"), new Object[][] {{"l1", "T"}});
        assertEquals(0, session.changeRows(update));
        assertEquals(9564, update.getRowErrors().get(0).getErrorCode());
        assertEquals(1, session.changeRows(new EntitySet(lists, EntitySet.DELETE, columns(lists, "id"), new Object[][] {{"l2"}})));
    }

    @Test
    void odata2InsertWritesTheEntryWithEntityProviderAndReadsItBack() throws Exception {
        server = new TestODataServer().reply("POST /shop/Products", 201, "application/json",
            "{\"d\":{\"__metadata\":{\"uri\":\"x/Products(7)\",\"type\":\"Shop.Product\"},\"ID\":7,\"Name\":\"Pen\",\"Price\":\"1.50\"}}");
        ODataMetaObject products = open("/shop", "Products");
        Object[][] rows = {{7, "Pen", new BigDecimal("1.50")}};
        assertEquals(1, session.changeRows(new EntitySet(products, EntitySet.INSERT, columns(products, "ID", "Name", "Price"), rows)));
        String body = server.bodies.get(server.requests.indexOf("POST /shop/Products"));
        assertTrue(body.contains("\"Name\":\"Pen\""), body);
        assertEquals(7, rows[0][0]);
    }

    @Test
    void odata2FailedInsertIsRowError9500() throws Exception {
        server = new TestODataServer().reply("POST /shop/Products", 400, "application/json", "{}");
        ODataMetaObject products = open("/shop", "Products");
        EntitySet change = new EntitySet(products, EntitySet.INSERT, columns(products, "ID", "Name"), new Object[][] {{8, "Cup"}});
        assertEquals(0, session.changeRows(change));
        assertEquals(9500, change.getRowErrors().get(0).getErrorCode());
        assertEquals("HY000", change.getRowErrors().get(0).getSqlState());
    }
}
