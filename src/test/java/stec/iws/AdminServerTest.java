/*
 * Checks the admin servlet's login challenge, the server settings page and the handling of
 * multipart posts, against a server whose iws.ini sets the admin credentials. The settings test
 * opens a session with a GET and reuses its cookie, because posted values are kept in that session
 * until a save or a cancel. Only a save that passes validation changes iws.ini. The multipart test
 * swaps in small templates for the file system page, so the uploaded file's listing row can be
 * matched exactly.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.*;

/** The admin servlet: credentials, the server settings page, multipart posts. */
public class AdminServerTest {

    static File root;
    static final String AUTH = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes());
    /**
     * Complete server settings form. Its port 9090 differs from the 8080 the page starts with, so
     * a successful save shows in iws.ini; tests change single fields with replace.
     */
    static final String FORM = "page=server&username=admin&password=secret&vpassword=secret&ip_address=*&port=9090"
        + "&default=index.html&connections=25&max_connections=25&backlog=50&timeout=300000&shutdown_delay=60"
        + "&keep_alive=y&keep_alive_timeout=15&keep_alive_requests=5&contextdir=./contexts&tempdir=./temp"
        + "&directory=n&shell=n&dns_lookup=n&security=n&remote_admin=y&servlet_chaining=n&ssl=n"
        + "&connection_pool_interval=5&plain_socket_handler_class_file=stec.iws.PlainSocketHandler"
        + "&secure_socket_handler_class_file=";

    @BeforeClass
    public static void start() throws Exception {
        root = TestServer.root();
        TestServer.config(root, "iws.ini", "username", "admin", "password", "secret");
        TestServer.start(root);
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
    }

    /** A POST to /admin with the credentials and the header lines given. */
    static String send(String contentType, String body, String... headers) throws IOException {
        // Extra header lines go between the credentials and Content-Type, each ended with CRLF.
        StringBuilder sb = new StringBuilder("POST /admin HTTP/1.1\r\nHost: localhost\r\n" + AUTH + "\r\n");
        for (String h : headers) sb.append(h).append("\r\n");
        return TestServer.send(sb.append("Content-Type: " + contentType + "\r\nContent-Length: " + body.length()
            + "\r\nConnection: close\r\n\r\n" + body).toString());
    }

    static String post(String cookie, String form) throws IOException {
        // The cookie line is passed as the one extra header.
        return send("application/x-www-form-urlencoded", form, cookie);
    }

    static Properties iwsIni() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(root, "config/iws.ini"))) { p.load(in); }
        return p;
    }

    @Test
    public void theControlPanelNeedsTheCredentials() throws Exception {
        String r = TestServer.get("/admin");
        assertTrue(r, r.startsWith("HTTP/1.1 401 "));
        // Without credentials the reply is 401, with a Basic challenge for the realm admin.
        assertEquals("Basic realm=\"admin\"", TestServer.header(r, "WWW-Authenticate"));

        r = TestServer.get("/admin", AUTH);
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertTrue(r, TestServer.body(r).contains("<h1>Administration</h1>"));
    }

    @Test
    public void theServerPageEditsIwsIni() throws Exception {
        String r = TestServer.get("/admin?page=server", AUTH);
        String c = TestServer.header(r, "Set-Cookie");
        // Keeps the cookie up to its first ';', or the whole value when there is none.
        String cookie = "Cookie: " + c.substring(0, c.indexOf(';') == -1 ? c.length() : c.indexOf(';'));
        assertTrue(r, TestServer.body(r).contains("name=\"port\" value=\"8080\""));

        // a wrong port and no connections: the form again with both messages; the valid timeout stays pending
        byte[] before = Files.readAllBytes(new File(root, "config/iws.ini").toPath());
        r = post(cookie, FORM.replace("port=9090", "port=abc").replace("&connections=25", "&connections=")
            .replace("timeout=300000", "timeout=600000"));
        // The errors come back in the order of the form fields, each followed by <br>.
        assertTrue(r, TestServer.body(r).contains("Port must be numeric: abc<br>Connections is required.<br>"));
        // The file's bytes are unchanged, so a post that fails validation writes nothing.
        assertArrayEquals(before, Files.readAllBytes(new File(root, "config/iws.ini").toPath()));
        assertTrue(TestServer.body(TestServer.get("/admin?page=server", AUTH, cookie)).contains("value=\"600000\""));

        // cancel drops it
        r = post(cookie, "page=server&action=cancel");
        assertTrue(r, TestServer.body(r).contains("<h1>Administration</h1>"));
        // 300000 is the value iws.ini still holds, because the pending 600000 was never saved.
        assertTrue(TestServer.body(TestServer.get("/admin?page=server", AUTH, cookie)).contains("name=\"timeout\" value=\"300000\""));

        // help: the page's help file
        r = post(cookie, "page=server&action=help");
        // The help action answers with a redirect, and the help file is then served without
        // credentials.
        assertEquals("/admin/help/server.html", TestServer.header(r, "Location"));
        assertTrue(TestServer.body(TestServer.get("/admin/help/server.html")).contains("<h1>Server settings</h1>"));

        r = post(cookie, FORM + "&action=save");
        assertTrue(r, TestServer.body(r).contains("<h1>Administration</h1>"));
        assertEquals("9090", iwsIni().getProperty("port"));
        // Saving with the same password keeps it in iws.ini.
        assertEquals("secret", iwsIni().getProperty("password"));

        // the highest port is 65535
        r = post(cookie, FORM.replace("port=9090", "port=65536") + "&action=save");
        // The refused save leaves the port saved earlier in place.
        assertTrue(r, TestServer.body(r).contains("Port must be greater than or equal to 1 and less than or equal to 65535."));
        assertEquals("9090", iwsIni().getProperty("port"));
    }

    @Test
    public void aMultipartPostHandsTheSavedFileToThePage() throws Exception {
        // Minimal templates: the page prints the error message, a bar, then the list. Each item is
        // its name, a space and its size on one line.
        TestServer.write(root, "admin/filesys.html", "%error_message%|%list%");
        TestServer.write(root, "admin/filesys_item.tf", "%name% %size%\n");
        String basedir = new File(root, "wwwroot").getCanonicalPath();
        String b = "--XyZ\r\nContent-Disposition: form-data; name=\"";
        String body = b + "page\"\r\n\r\nfilesys\r\n" + b + "operation\"\r\n\r\nupload\r\n" + b + "action\"\r\n\r\nok\r\n"
            + b + "basedir\"\r\n\r\n" + basedir + "\r\n"
            + b + "key\"; filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n\r\nsome notes\r\n--XyZ--\r\n";
        String r = send("multipart/form-data; boundary=XyZ", body);
        // The list starts with the parent entry, whose size is &nbsp;, followed by the folder's
        // existing files.
        assertTrue(r, TestServer.body(r).contains("|.. &nbsp;\nindex.html "));
        // "some notes" is 10 characters, so the saved file is listed with size 10.
        assertTrue(r, TestServer.body(r).contains("\nnotes.txt 10\n"));
        assertEquals("some notes", new String(Files.readAllBytes(new File(basedir, "notes.txt").toPath())));
        // After the upload, the copy in the temporary directory is gone.
        assertFalse(new File(iws.tempDirectory, "notes.txt").exists());
    }
}
