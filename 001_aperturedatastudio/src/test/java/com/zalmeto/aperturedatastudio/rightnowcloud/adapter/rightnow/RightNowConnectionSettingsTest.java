package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalmeto.aperturedatastudio.jdbc.oracleservicecloud.OracleServiceCloudLocalMessages;
import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.ConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.ExceptionGenerator;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.sql.SQLException;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class RightNowConnectionSettingsTest {

    final ExceptionGenerator exceptions = new ExceptionGenerator(new OracleServiceCloudLocalMessages());

    String loginUrl(String options) throws SQLException {
        return RightNowConnectionSettings.resolveLoginUrl(new ConnectionProperties(options, null), exceptions);
    }

    @Test
    void loginUrlComesFromTheSettingOrTheHost() throws SQLException {
        assertEquals("http://127.0.0.1:8080/soap", loginUrl("loginurl=http://127.0.0.1:8080/soap;loginhost=x"));
        assertEquals("https://site.example/services/soap/connect/soap", loginUrl("loginhost=site.example"));
        assertEquals("https://site.example/services/soap/connect/soap", loginUrl("servername=site.example"));
        assertEquals("https://site.example/services/soap/connect/soap", loginUrl("loginhost=http://site.example/"));
        SQLException e = assertThrows(SQLException.class, () -> loginUrl("user=x"));
        assertEquals("08001", e.getSQLState());
        assertEquals("The required connection property loginhost was not specified.", e.getMessage());
        assertEquals("127.0.0.1", RightNowConnectionSettings.resolveLoginHost(
                new ConnectionProperties("loginurl=http://127.0.0.1:8080/soap", null), exceptions));
    }

    @Test
    void optionsAreParsedAndChecked() throws SchemaException {
        ErrorFactory errors = new ErrorFactory(Logger.getLogger("test"));
        RightNowConnectionSettings settings = new RightNowConnectionSettings(
                "loginurl=http://127.0.0.1:8080/soap;userid=Admin;password='p;w';wscompressdata=NONE", errors);
        assertEquals("p;w", settings.getPassword());
        assertEquals(RightNowConnectionSettings.COMPRESS_DISABLED, settings.getCompressMode());
        assertEquals("loginurl=http://127.0.0.1:8080/soap;userid=admin", settings.getSettingsKey());

        SchemaException unknown = assertThrows(SchemaException.class, () -> new RightNowConnectionSettings("nosuchoption=1", errors));
        assertEquals("Unknown option: nosuchoption", unknown.getMessage());
        SchemaException port = assertThrows(SchemaException.class, () -> new RightNowConnectionSettings("proxyport=-1", errors));
        assertEquals(ErrorFactory.ERROR_503, port.getErrorCode());
        SchemaException unterminated = assertThrows(SchemaException.class, () -> new RightNowConnectionSettings("userid='abc", errors));
        assertEquals(ErrorFactory.ERROR_501, unterminated.getErrorCode());
    }
}
