/*
 * Drives the admin servlet's certificate pages over raw HTTP against a server started once for the
 * class. Each test checks the outcome in the returned HTML and in the key store file the server
 * writes under config. Tests create an entry by posting the entry form, then act on it through the
 * certificates page with a key parameter that names the alias. Downloads are fetched with GET, and
 * their PEM bodies are decoded and compared with what the key store holds. Every request carries
 * the same Basic credentials, and no session cookie is sent.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.*;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.*;

import sun.security.pkcs10.PKCS10;
import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

/** The certificates page: each test starts without a key store, as a fresh install does. */
public class AdminCertificatesTest {

    static File root;
    /**
     * Basic header line for the admin user, without its line ending; post supplies the CRLF after
     * it.
     */
    static final String AUTH = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
    /**
     * Entry form for a self-signed RSA key pair under alias web. The country value is "name:code",
     * and the tests expect only the code after the colon to reach the subject, as C=US.
     */
    static final String ENTRY = "page=certificate_entry&action=ok&alias=web&key_algorithm=RSA&key_size=1024&validity=365"
        + "&common_name=localhost&organization=Example&organization_unit=Web&locality=Springfield&state=Oregon"
        + "&country=United+States:US";

    @BeforeClass
    public static void start() throws Exception {
        root = TestServer.root();
        TestServer.start(root);
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
    }

    @Before
    public void noKeyStore() {
        // delete returns false when there is no store, so a test that follows one that never
        // created an entry is unaffected.
        new File(root, "config/keystore.db").delete();
    }

    static String post(String contentType, String body) throws IOException {
        // Content-Length is the character count, which equals the byte count only because every
        // body posted here is ASCII. Connection: close lets the server end the reply by closing
        // the socket.
        return TestServer.body(TestServer.send("POST /admin HTTP/1.1\r\nHost: localhost\r\n" + AUTH + "\r\nContent-Type: "
            + contentType + "\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body));
    }

    static String post(String form) throws IOException {
        return post("application/x-www-form-urlencoded", form);
    }

    static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // Opens the store as JKS with the test's store password. It throws if no entry was created
        // yet, because the file exists only after the server writes one.
        try (InputStream in = new FileInputStream(new File(root, "config/keystore.db"))) { ks.load(in, "password".toCharArray()); }
        return ks;
    }

    /** The base64 lines between the PEM markers of a download, decoded. */
    static byte[] pem(String response, String marker) {
        String body = TestServer.body(response);
        int start = body.indexOf("-----BEGIN " + marker + "-----");
        assertTrue(response, start != -1);
        // Cuts from the line break after the BEGIN marker up to the END marker, so neither marker
        // line reaches the decoder. The MIME decoder skips the line breaks inside the base64 text.
        body = body.substring(body.indexOf('\n', start), body.indexOf("-----END " + marker + "-----"));
        return Base64.getMimeDecoder().decode(body);
    }

    @Test
    public void aKeyPairIsGeneratedListedAndShown() throws Exception {
        String r = post(ENTRY);
        // Creating an entry answers with the certificates list, which must now offer the new
        // alias.
        assertTrue(r, r.contains("<option value = \"web\">web\n"));

        X509Certificate cert = (X509Certificate) keyStore().getCertificate("web");
        byte[] d = MessageDigest.getInstance("SHA1").digest(cert.getEncoded());
        StringBuilder sha1 = new StringBuilder();
        // Formats the digest as the page shows it: two uppercase hex digits per byte, a colon
        // between bytes, and a line break after every eighth byte. For the 20 SHA-1 bytes, indexes
        // 7 and 15 get a line break, index 19 gets nothing and every other byte gets a colon.
        for (int j = 0; j < d.length; j++)
            sha1.append(String.format("%02X", d[j])).append(j % 8 == 7 ? "\n" : j < d.length - 1 ? ":" : "");
        r = post("page=certificates&action=display&key=web");
        // Each name part sits on its own line. The same string is expected as issuer because the
        // generated certificate is self-signed.
        String dn = "CN=localhost<br>\nO=Example<br>\nOU=Web<br>\nL=Springfield<br>\nST=Oregon<br>\nC=US";
        assertTrue(r, r.contains("<td>Subject</td><td>" + dn + "</td>"));
        assertTrue(r, r.contains("<td>Issuer</td><td>" + dn + "</td>"));
        assertTrue(r, r.contains("<td>Valid</td><td>Yes</td>"));
        // The expiry is shown in Date.toString form.
        assertTrue(r, r.contains("<td>Valid to</td><td>" + cert.getNotAfter() + "</td>"));
        assertTrue(r, r.contains("<td>SHA1 fingerprint</td><td><pre>" + sha1 + "</pre>"));
        assertTrue(r, r.contains("<td>MD5 fingerprint</td><td><pre>"));
    }

    @Test
    public void theCertificateAndARequestAreExportedAsPem() throws Exception {
        post(ENTRY);
        X509Certificate cert = (X509Certificate) keyStore().getCertificate("web");

        String r = post("page=certificates&action=export&key=web");
        // The export page links to a download named after the alias, with each & of the query
        // escaped as &amp; inside the attribute.
        assertTrue(r, r.contains("href=\"/admin/web.cer?page=certificate_export_results&amp;action=export_results&amp;key=web\""));
        r = TestServer.get("/admin/web.cer?page=certificate_export_results&action=export_results&key=web", AUTH);
        assertEquals("application/x-x509-ca-cert", TestServer.header(r, "Content-Type"));
        // X509Certificate equality compares encodings, so the decoded download must be the stored
        // certificate byte for byte.
        assertEquals(cert, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem(r, "CERTIFICATE"))));

        r = post("page=certificates&action=request&key=web");
        assertTrue(r, r.contains("href=\"/admin/web.csr?page=certificate_export_results&amp;action=export_request_results&amp;key=web\""));
        r = TestServer.get("/admin/web.csr?page=certificate_export_results&action=export_request_results&key=web", AUTH);
        assertEquals("application/pkcs10", TestServer.header(r, "Content-Type"));
        PKCS10 request = new PKCS10(pem(r, "NEW CERTIFICATE REQUEST"));
        // The signing request must carry the certificate's subject and public key.
        assertEquals(cert.getSubjectX500Principal(), request.getSubjectName().asX500Principal());
        assertEquals(cert.getPublicKey(), request.getSubjectPublicKeyInfo());

        // No entry named R&D exists, yet the export page still builds its link, escaping the &
        // both in the query and in the file name.
        r = post("page=certificates&action=export&key=R%26D");
        assertTrue(r, r.contains("&amp;key=R&amp;D\">R&amp;D.cer</a>"));
    }

    @Test
    public void aCertificateFileIsImportedAsTrustedAndDeleted() throws Exception {
        CertAndKeyGen gen = new CertAndKeyGen("RSA", "MD5WithRSA");
        gen.generate(1024);
        // Self-signed certificate valid for 86400 seconds, one day. It is not among the CA
        // certificates, so the server warns on import.
        X509Certificate ca = gen.getSelfCertificate(new X500Name("CN=Test CA"), 86400);
        // Opening of every multipart part. The parts give page, action, alias and a file part that
        // holds the certificate as PEM.
        String b = "--XyZ\r\nContent-Disposition: form-data; name=\"";
        String form = b + "page\"\r\n\r\ncertificate_import\r\n" + b + "action\"\r\n\r\nok\r\n" + b + "alias\"\r\n\r\nca\r\n"
            + b + "file_name\"; filename=\"ca.cer\"\r\nContent-Type: application/x-x509-ca-cert\r\n\r\n-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder().encodeToString(ca.getEncoded()) + "\n-----END CERTIFICATE-----\n\r\n";

        // self-signed and not in the CA certificates: only taken when warnings are ignored
        String r = post("multipart/form-data; boundary=XyZ", form + "--XyZ--\r\n");
        assertTrue(r, r.contains("Unable to import Certificate ca: The certificate is not trusted."));
        r = post("multipart/form-data; boundary=XyZ", form + b + "ignore_warnings\"\r\n\r\ny\r\n--XyZ--\r\n");
        assertTrue(r, r.contains("<option value = \"ca\">ca\n"));
        // Stored as a trusted certificate entry, not a key entry, and equal to the uploaded one.
        assertTrue(keyStore().isCertificateEntry("ca"));
        assertEquals(ca, keyStore().getCertificate("ca"));
        // The upload's copy in the server's temporary directory is gone once the import is done.
        assertFalse(new File(iws.tempDirectory, "ca.cer").exists());

        // only an uploaded file is imported
        File pem = new File(root, "wwwroot/ca.cer");
        TestServer.write(root, "wwwroot/ca.cer", "-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder().encodeToString(ca.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        // A server-side path passed as a plain form field is refused, and the named file is left
        // in place.
        r = post("page=certificate_import&action=ok&alias=other&ignore_warnings=y&file_name=" + URLEncoder.encode(pem.getPath(), "UTF-8"));
        assertTrue(r, r.contains("File Name is not valid: " + pem.getPath()) && pem.exists());

        r = post("page=certificates&action=delete");
        // Delete without a key only reports that nothing was chosen; the list still shows ca.
        assertTrue(r, r.contains("<p>An entry was not selected.</p>") && r.contains("<option value = \"ca\">ca\n"));
        r = post("page=certificates&action=delete&key=ca");
        assertFalse(r, r.contains("\"ca\""));
        assertFalse(keyStore().containsAlias("ca"));
    }

    @Test
    public void aCommaInAFieldStaysInItsNamePart() throws Exception {
        // %2C decodes to a comma inside the organization value.
        post(ENTRY.replace("organization=Example", "organization=Example%2C+Inc."));
        X509Certificate cert = (X509Certificate) keyStore().getCertificate("web");
        // In the RFC 2253 name the comma is escaped with a backslash, so "Example, Inc." stays one
        // O value instead of being split.
        assertEquals("CN=localhost,O=Example\\, Inc.,OU=Web,L=Springfield,ST=Oregon,C=US", cert.getSubjectX500Principal().getName());
    }

    @Test
    public void aKeySizeThatIsNotANumberShowsTheFormAgain() throws Exception {
        String r = post(ENTRY.replace("key_size=1024", "key_size=big"));
        // A non-numeric key size is reported, and the form comes back filled with what was posted,
        // including the selected country.
        assertTrue(r, r.contains("<p>Key Size must be numeric: big<br></p>"));
        assertTrue(r, r.contains("name=\"alias\" value=\"web\""));
        assertTrue(r, r.contains("<option value = \"United States:US\" SELECTED>United States"));
        // No key pair was generated, so no key store file was written.
        assertFalse(new File(root, "config/keystore.db").exists());
    }
}
