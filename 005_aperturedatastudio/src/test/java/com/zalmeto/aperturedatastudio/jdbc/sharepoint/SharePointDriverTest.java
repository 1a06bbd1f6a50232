package com.zalmeto.aperturedatastudio.jdbc.sharepoint;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaPackageBase;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.RelationshipEntry;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ComplexField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaData;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.RelationshipMetadataBuilder;
import com.zalmeto.aperturedatastudio.jdbcx.sharepoint.SharePointDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharePointDriverTest {
    private TestODataServer server;
    private SharePointDriver driver;

    @BeforeEach
    void start() throws Exception {
        server = new TestODataServer()
            .replyFromResource("GET /svc/$metadata", "/sp-v4.edmx")
            .replyFromResource("GET /shop/$metadata", "/shop-v2.edmx");
        driver = (SharePointDriver) DriverManager.getDriver(SharePointDriver.URL_PREFIX);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private ODataMetaData load(String path, Properties info) {
        return driver.loadMetaData(SharePointDriver.URL_PREFIX + server.url() + path, info);
    }

    private static List<String> fieldNames(ODataMetaObject object) {
        String[] names = new String[object.getFieldCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = object.getField(i).getName();
        }
        return Arrays.asList(names);
    }

    @Test
    void dataSourceConnectsThroughTheRegisteredDriverAndLoadsTheMetadata() {
        SharePointDataSource ds = new SharePointDataSource();
        ds.setServiceURL(server.url() + "/svc");
        SQLException e = assertThrows(SQLFeatureNotSupportedException.class, ds::getConnection);
        assertTrue(e.getMessage().startsWith("Metadata loaded (4 tables)"), e.getMessage());
        assertTrue(server.requests.contains("GET /svc/$metadata"));
    }

    @Test
    void odata4MetadataBuildsObjectsKeysComplexFieldsAndRelationships() {
        ODataMetaData metaData = load("/svc", new Properties());
        MetaPackageBase pkg = metaData.getPackage(0);
        assertEquals("svc", pkg.getName());
        assertTrue(pkg.isDefault());

        ODataMetaObject sites = (ODataMetaObject) pkg.getMetaObject("sites");
        ODataMetaObject lists = (ODataMetaObject) pkg.getMetaObject("lists");
        ODataMetaObject root = (ODataMetaObject) pkg.getMetaObject("root");
        assertTrue(root.isSingleton());
        assertEquals("site", sites.getEntityTypeName());
        // AuditColumns defaults to None, so the reserved column displayName is hidden
        assertEquals(List.of("id"), fieldNames(sites));
        assertEquals(List.of("id", "siteRef", "title", "price"), fieldNames(lists));
        PxoProperty id = (PxoProperty) lists.getField("id");
        assertEquals(0, id.getKeyPosition());
        assertFalse(id.isNullable());
        assertEquals(50, ((PxoProperty) lists.getField("title")).getColumnSize());
        assertEquals(10, ((PxoProperty) lists.getField("price")).getColumnSize());

        // listItem.id is hidden; the complex property holds its members
        ODataMetaObject items = (ODataMetaObject) pkg.getMetaObject("items");
        assertEquals(List.of("fields"), fieldNames(items));
        ComplexField fields = (ComplexField) items.getField(0);
        assertEquals("#test.sp.fieldValueSet", fields.getODataType());
        PxoProperty title = (PxoProperty) fields.getFields().get(0);
        assertEquals("fields", title.getComplexPropertyName());
        assertNull(title.getParent());

        assertEquals(1, sites.getChildRelationshipCount());
        assertEquals("site", lists.getParentRelationship("site").getName());
        assertEquals(sites, lists.getParentRelationship("site").getRelatedObject());
    }

    @Test
    void auditColumnsAllShowsReservedColumns() {
        Properties info = new Properties();
        info.setProperty("AuditColumns", "All");
        ODataMetaObject sites = (ODataMetaObject) load("/svc", info).getPackage(0).getMetaObject("sites");
        assertEquals(List.of("id", "displayName"), fieldNames(sites));
    }

    @Test
    void odata2MetadataIsReadThroughTheEdmCache() {
        ODataMetaData metaData = load("/shop", new Properties());
        ODataMetaObject products = (ODataMetaObject) metaData.getPackage(0).getMetaObject("Products");
        assertTrue(products.isOData2());
        assertEquals(List.of("ID", "Name", "Price"), fieldNames(products));
        assertEquals(30, ((PxoProperty) products.getField("Name")).getColumnSize());
        assertNotNull(products.getOData2EdmEntitySet(null));
    }

    @Test
    void missingMetadataIsError9504() {
        SQLException e = assertThrows(SQLException.class,
            () -> driver.connect(SharePointDriver.URL_PREFIX + server.url() + "/none", new Properties()));
        assertTrue(e.getMessage().contains("[9504]"), e.getMessage());
    }

    @Test
    void relationalMappingKeepsTablesAndJoinsListsToSites() {
        Properties info = new Properties();
        ODataMetaData metaData = load("/svc", info);
        RelationshipMetadataBuilder builder = driver.mapTables(metaData, info);
        assertEquals(List.of("sites", "lists", "items", "root"), List.copyOf(builder.getTables().keySet()));
        assertEquals(1, builder.getRelationships().size());
        RelationshipEntry entry = builder.getRelationships().get(0);
        assertEquals("sites", entry.getParent().getName());
        assertEquals("lists", entry.getChild().getName());
    }

    @Test
    void customPrefixIsStrippedUnlessTheNameIsTaken() {
        Properties info = new Properties();
        info.setProperty("CustomPrefix", "Strip");
        info.setProperty("CustomPrefixName", "SITE");
        ODataMetaData metaData = load("/svc", info);
        RelationshipMetadataBuilder builder = driver.mapTables(metaData, info);
        // "siteRef" loses the prefix; "sites" would become "s", which no other table has
        assertEquals(List.of("id", "Ref", "title", "price"), builder.getTables().get("lists"));
        assertTrue(builder.getTables().containsKey("s"));
    }
}
