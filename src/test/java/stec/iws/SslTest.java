package stec.iws;

import static org.junit.Assert.*;

import java.io.*;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.*;

import org.junit.*;

/** HTTPS through NetwareSecureSocketHandler, with a key store the test makes with keytool. */
public class SslTest {

    static File root;

    @BeforeClass
    public static void keyStore() throws Exception {
        root = TestServer.root();
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                                       "-genkeypair", "-keyalg", "RSA", "-alias", "iws", "-dname", "CN=localhost",
                                       "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-storepass", "changeit",
                                       "-keystore", new File(root, "config/keystore.p12").getPath())
                                       .redirectErrorStream(true).start();
        // Output is read to the end before waitFor so keytool cannot block on a full pipe. stderr
        // is merged into this stream.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        TestServer.write(root, "config/client.properties",
                         "truststore=./config/keystore.p12\ntruststore_type=PKCS12\ntruststore_password=changeit\n");
        // The client truststore is the server's own key store, so getSocket trusts the self-signed
        // certificate.
        TestServer.config(root, "iws.ini", "ssl", "y", "secure_socket_handler",
                          "stec.iws.NetwareSecureSocketHandler?server_properties=./config/ssl.properties"
                          + "&client_properties=./config/client.properties");
    }

    @After
    public void stop() {
        TestServer.stop();
    }

    @Test
    public void theServerAnswersHttps() throws Exception {
        TestServer.start(root);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(root, "config/keystore.p12"))) {
            store.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers: the client sends no certificate and trusts only the generated store.
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection con = (HttpsURLConnection)new URL("https://127.0.0.1:" + TestServer.port + "/index.html").openConnection();
        con.setSSLSocketFactory(context.getSocketFactory());
        assertEquals(200, con.getResponseCode());
        assertTrue(new String(con.getInputStream().readAllBytes()).contains("It works"));
    }

    @Test
    public void sslWithoutAHandlerStopsTheStart() throws Exception {
        File plain = TestServer.root();
        TestServer.config(plain, "iws.ini", "ssl", "y");
        try {
            TestServer.start(plain);
            fail();
        }
        catch (Exception e) {
            // The same message TestServer.start throws when ssl is on and no handler is set.
            assertEquals("secure_socket_handler was not specified.", e.getMessage());
        }
    }

    @Test
    public void getSocketOpensAnSslConnection() throws Exception {
        TestServer.start(root);
        try (Socket s = iws.secureSocketHandler.getSocket("127.0.0.1", TestServer.port)) {
            assertTrue(s instanceof SSLSocket);
            s.getOutputStream().write("GET /index.html HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
            assertTrue(new String(s.getInputStream().readAllBytes(), "ISO-8859-1").startsWith("HTTP/1.0 200 OK\r\n"));
        }
    }
}
