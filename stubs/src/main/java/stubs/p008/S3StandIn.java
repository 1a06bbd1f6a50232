/*
 * Stand-in for the Amazon S3 endpoint that part 008's bulk load writes its temporary file to
 * (RedshiftAmazonS3, S3Host option): an HTTPS server on the loopback address that stores each PUT
 * object as a file under a folder, the request path being its key, and removes it on DELETE. As S3
 * does, a PUT is refused without an AWS4-HMAC-SHA256 Authorization header (403) or when its
 * x-amz-content-sha256 header does not match the body (400); the signature itself is not checked.
 * Its certificate, for localhost, is made with the JDK's keytool; a client trusts it through the
 * trust store it prints (javax.net.ssl.trustStore).
 *
 * Run: java -cp stubs/target/classes stubs.p008.S3StandIn PORT FOLDER
 */
package stubs.p008;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class S3StandIn implements AutoCloseable
{
    public static final String STORE_PASSWORD = "changeit";

    private final Path folder;
    private final Path trustStore;
    private final SSLContext sslContext;
    private final HttpsServer server;

    public S3StandIn(int port, Path folder) throws Exception
    {
        this.folder = folder;
        trustStore = Files.createTempDirectory("s3-standin").resolve("s3.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s3",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", STORE_PASSWORD)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(trustStore)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
        int status;
        switch (exchange.getRequestMethod()) {
            case "PUT": {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !authorization.startsWith("AWS4-HMAC-SHA256 ")) {
                    status = 403;
                } else if (!sha256Hex(body).equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
                    status = 400;
                } else {
                    Files.createDirectories(file.getParent());
                    Files.write(file, body);
                    status = 200;
                }
                break;
            }
            case "DELETE":
                Files.deleteIfExists(file);
                status = 204;
                break;
            default:
                status = 405;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String sha256Hex(byte[] data)
    {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** The context a client in this JVM trusts the stand-in's certificate with. */
    public SSLContext getSslContext()
    {
        return sslContext;
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        Path folder = Paths.get(args.length > 1 ? args[1] : "s3");
        Files.createDirectories(folder);
        S3StandIn s3 = new S3StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0, folder);
        System.out.println("S3 stand-in on https://localhost:" + s3.getPort() + "/ storing into " + folder.toAbsolutePath()
                + "; trust store " + s3.trustStore + " (PKCS12, password " + STORE_PASSWORD + ")");
    }
}
