package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Field;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.CompareExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.LiteralValues;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.PropertyExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeDefaults;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.SqlTable;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataTypeMapper;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxODataRequestPool;

/** An OData v2 service on this machine read through the streamed JSON reader, two pages. */
class OData2ReadTest
{
    static final String METADATA = "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">"
        + "<edmx:DataServices m:DataServiceVersion=\"2.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
        + "<Schema Namespace=\"Shop\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">"
        + "<EntityType Name=\"Product\"><Key><PropertyRef Name=\"Id\"/></Key>"
        + "<Property Name=\"Id\" Type=\"Edm.Int32\" Nullable=\"false\"/>"
        + "<Property Name=\"Name\" Type=\"Edm.String\" MaxLength=\"40\"/>"
        + "<Property Name=\"Price\" Type=\"Edm.Decimal\" Precision=\"10\" Scale=\"2\"/></EntityType>"
        + "<EntityContainer Name=\"ShopContainer\" m:IsDefaultEntityContainer=\"true\">"
        + "<EntitySet Name=\"Products\" EntityType=\"Shop.Product\"/></EntityContainer>"
        + "</Schema></edmx:DataServices></edmx:Edmx>";

    @Test
    void readsAV2FeedAcrossPagesWithTheFilterPushedDown() throws Exception
    {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String root = "http://localhost:" + server.getAddress().getPort() + "/v2/";
        server.createContext("/v2/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestURI().getPath() + (query == null ? "" : "?" + URLDecoder.decode(query, StandardCharsets.UTF_8)));
            String body;
            if (exchange.getRequestURI().getPath().endsWith("$metadata"))
                body = METADATA;
            else if (query != null && query.contains("skiptoken"))
                body = "{\"d\":{\"results\":[{\"Id\":2,\"Name\":\"Ink\",\"Price\":\"2.50\"}]}}";
            else
                body = "{\"d\":{\"results\":[{\"Id\":1,\"Name\":\"Pen\",\"Price\":\"1.25\"}],\"__next\":\"" + root + "Products?$skiptoken=1\"}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "application/xml" : "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
        try
        {
            Properties settings = new Properties();
            settings.load(getClass().getResourceAsStream("/com/zalmeto/aperturedatastudio/jdbc/dynamics365/Dynamics365.properties"));
            settings.setProperty("AuthenticationMethod", "None");
            settings.setProperty("ServiceURL", root);
            ConnectionOptions options = new ConnectionOptions(settings, null);
            MetaDatabase catalog = new MetaDatabase();
            ODataSession session = new ODataSession(new ConnectionContext(new ODataTypeMapper(TypeDefaults.defaults()),
                new PxODataRequestPool()), null, options, options, catalog)
            {
                @Override
                public boolean isOData2(String serviceUrl)
                {
                    return true;
                }
            };
            session.connect();
            new ODataMetaPackage(catalog).load(session);
            ODataMetadataSet products = (ODataMetadataSet) catalog.findTable("Products");
            Field name = new Field(products.findProperty("Name"));
            Field price = new Field(products.findProperty("Price"));
            SelectQuery query = new SelectQuery(new SqlTable("Products", products), List.of(name, price));
            query.setFilter(new CompareExpression(QueryExpression.GREATER, new PropertyExpression(price),
                new LiteralValues(new java.math.BigDecimal("1.0"))));
            Cell rows = session.executeReader(query, 0, false);
            List<String> read = new ArrayList<>();
            while (rows.next())
                read.add(rows.getValue(0) + "=" + rows.getValue(1));
            rows.close();
            assertEquals(List.of("Pen=1.25", "Ink=2.50"), read);
            assertTrue(requests.contains("/v2/Products?$select=Name,Price&$filter=Price gt 1.0m"), requests.toString());
        }
        finally
        {
            server.stop(0);
        }
    }
}
