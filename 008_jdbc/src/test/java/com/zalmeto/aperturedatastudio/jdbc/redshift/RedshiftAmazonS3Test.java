package com.zalmeto.aperturedatastudio.jdbc.redshift;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.p008.S3StandIn;

import javax.net.ssl.HttpsURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S3 bulk load: a prepared INSERT batch on a connection with the S3 properties is
 * written as gzip CSV, PUT with a SigV4 signature to S3Host (the S3 stand-in, which stores it in a
 * folder), then loaded with COPY ... FROM 's3://...'. PostgreSQL stands in for the server and
 * refuses Redshift's COPY options, so the COPY error reaches the caller.
 */
class RedshiftAmazonS3Test
{
    @Test
    void batchGoesToS3ThenCopy(@TempDir Path folder) throws Exception
    {
        try (S3StandIn s3 = new S3StandIn(0, folder);
             Connection connection = DriverManager.getConnection(RedshiftDriverTest.URL + ";S3AccessKey=AKID;S3SecretAccessKey=SECRET"
                     + ";S3Role=arn:aws:iam::1:role/load;S3Region=us-east-1;S3Bucket=bucket;S3Folder=load"
                     + ";S3Host=https://localhost:" + s3.getPort() + "/", "postgres", "postgres");
             Statement s = connection.createStatement()) {
            HttpsURLConnection.setDefaultSSLSocketFactory(s3.getSslContext().getSocketFactory());
            s.execute("DROP TABLE IF EXISTS p008_s3");
            s.execute("CREATE TABLE p008_s3 (id int, name text)");
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO p008_s3 (id, name) VALUES (?, ?)")) {
                ps.setInt(1, 1);
                ps.setString(2, "a\u007fb");
                ps.addBatch();
                ps.setInt(1, 2);
                ps.setString(2, null);
                ps.addBatch();
                SQLException e = assertThrows(SQLException.class, ps::executeBatch);
                assertEquals("42601", e.getSQLState());
            }
            // the stand-in stored the signed PUT under its key; the DELETE follows only a COPY that succeeds
            List<Path> stored;
            try (var files = Files.walk(folder)) {
                stored = files.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            assertEquals(1, stored.size(), stored.toString());
            assertTrue(folder.relativize(stored.get(0)).toString().matches("load/[0-9a-f-]{36}\\.tmp"), stored.toString());
            String csv = new String(new GZIPInputStream(Files.newInputStream(stored.get(0))).readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("\u007f1\u007f\u001f\u007fa\u007f\u007fb\u007f\n\u007f2\u007f\u001f\u0001\n", csv);

            // the session is still in step with the server
            try (ResultSet rs = s.executeQuery("SELECT count(*) FROM p008_s3")) {
                assertTrue(rs.next());
                assertEquals(0, rs.getInt(1));
            }
            s.execute("DROP TABLE p008_s3");
        }
    }

    @Test
    void refusedUploadIsReported(@TempDir Path folder) throws Exception
    {
        // a '%' in the folder is not a valid request path, so the stand-in answers the PUT with 400
        try (S3StandIn s3 = new S3StandIn(0, folder);
             Connection connection = DriverManager.getConnection(RedshiftDriverTest.URL + ";S3AccessKey=AKID;S3SecretAccessKey=SECRET"
                     + ";S3Role=arn:aws:iam::1:role/load;S3Region=us-east-1;S3Bucket=bucket;S3Folder=50%"
                     + ";S3Host=https://localhost:" + s3.getPort() + "/", "postgres", "postgres");
             Statement s = connection.createStatement()) {
            HttpsURLConnection.setDefaultSSLSocketFactory(s3.getSslContext().getSocketFactory());
            s.execute("DROP TABLE IF EXISTS p008_s3_refused");
            s.execute("CREATE TABLE p008_s3_refused (id int)");
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO p008_s3_refused (id) VALUES (?)")) {
                ps.setInt(1, 1);
                ps.addBatch();
                SQLException e = assertThrows(SQLException.class, ps::executeBatch);
                assertEquals("HY000", e.getSQLState());
                assertTrue(e.getMessage().contains("HTTP status 400"), e.getMessage());
            }
            try (var files = Files.walk(folder)) {
                assertEquals(0, files.filter(Files::isRegularFile).count());
            }
            try (ResultSet rs = s.executeQuery("SELECT count(*) FROM p008_s3_refused")) {
                assertTrue(rs.next());
                assertEquals(0, rs.getInt(1));
            }
            s.execute("DROP TABLE p008_s3_refused");
        }
    }
}
