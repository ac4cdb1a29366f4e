/*
 * Starts one server for the whole class and checks raw HTTP exchanges against it. The server has
 * directory listing turned on, a second virtual host, a file alias and a database pool, and the
 * test writes the files it later fetches. System.out is redirected into console before the server
 * starts, so the access-log lines it prints can be matched afterwards; stop restores System.out
 * once the server is down. Every test shares this one server, and none of them changes the
 * configuration.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import java.util.zip.*;

import org.junit.*;

/** The request engine over real HTTP: files, folders, hosts, aliases, keep-alive, logging, pools. */
public class EngineTest {

    static File root;
    /**
     * Collects everything printed to System.out while the class runs; the PrintStream flushes
     * automatically.
     */
    static ByteArrayOutputStream console = new ByteArrayOutputStream();
    static PrintStream stdout = System.out;

    @BeforeClass
    public static void start() throws Exception {
        root = TestServer.root();
        TestServer.config(root, "iws.ini", "directory", "y");
        // Requests for host other.test are served from the other folder under the root.
        TestServer.config(root, "hosts.ini", "other.test", "./other");
        // Maps /docs to the sub folder, so /docs/page.txt serves wwwroot/sub/page.txt.
        TestServer.config(root, "aliases.ini", "/docs", "file:$wwwroot/sub");
        TestServer.config(root, "dbpools.ini", "test", "driver=org.h2.Driver&url=jdbc:h2:mem:pool&init_size=1&max_size=2");
        TestServer.write(root, "wwwroot/hello.txt", "Hello, world");
        TestServer.write(root, "wwwroot/sub/page.txt", "sub page");
        TestServer.write(root, "wwwroot/sub/index.html", "sub index");
        // The names b.txt and A.txt differ in case, so the listing test can check that A.txt is
        // listed before b.txt.
        TestServer.write(root, "wwwroot/list/b.txt", "b");
        TestServer.write(root, "wwwroot/list/A.txt", "a");
        TestServer.write(root, "other/hello.txt", "other host");
        // Redirected before start so that everything the server prints goes into console.
        System.setOut(new PrintStream(console, true));
        TestServer.start(root);
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
        System.setOut(stdout);
    }

    @Test
    public void getAndHeadOfAFile() throws Exception {
        String r = TestServer.get("/hello.txt");
        assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("text/plain", TestServer.header(r, "Content-Type"));
        // "Hello, world" is 12 bytes long.
        assertEquals("12", TestServer.header(r, "Content-Length"));
        assertNotNull(TestServer.header(r, "Last-Modified"));
        assertEquals("Hello, world", TestServer.body(r));

        // The reply keeps the HTTP/1.0 version of the request and has an empty body because the
        // method is HEAD.
        r = TestServer.send("HEAD /hello.txt HTTP/1.0\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
        assertEquals("", TestServer.body(r));
    }

    @Test
    public void conditionalAndRangeRequests() throws Exception {
        // A date far in the future is later than the file's modification time, so the expected
        // answer is 304 with no body.
        String r = TestServer.get("/hello.txt", "If-Modified-Since: Fri, 01 Jan 2100 00:00:00 GMT");
        assertTrue(r, r.startsWith("HTTP/1.1 304 "));
        assertEquals("", TestServer.body(r));

        // Bytes 7 to 11, both included, of the 12-byte file are "world".
        r = TestServer.get("/hello.txt", "Range: bytes=7-11");
        assertTrue(r, r.startsWith("HTTP/1.1 206 "));
        assertEquals("bytes 7-11/12", TestServer.header(r, "Content-Range"));
        assertEquals("world", TestServer.body(r));

        // The end position 100 is past the file, so it is cut down to the last byte, 11.
        r = TestServer.get("/hello.txt", "Range: bytes=7-100");
        assertEquals("bytes 7-11/12", TestServer.header(r, "Content-Range"));
        assertEquals("world", TestServer.body(r));
        // A suffix range of 20 bytes is longer than the file, so the whole file 0-11 comes back.
        r = TestServer.get("/hello.txt", "Range: bytes=-20");
        assertEquals("bytes 0-11/12", TestServer.header(r, "Content-Range"));
        assertEquals("Hello, world", TestServer.body(r));
    }

    @Test
    public void foldersRedirectToTheDefaultDocumentOrAreListed() throws Exception {
        // /sub/ has an index.html and is redirected to it; /list/ has none and is listed instead.
        String r = TestServer.get("/sub/");
        assertTrue(r, r.startsWith("HTTP/1.1 302 "));
        assertEquals("/sub/index.html", TestServer.header(r, "Location"));

        String body = TestServer.body(TestServer.get("/list/"));
        assertTrue(body, body.contains("Index of /list on localhost"));
        // Comparing the positions of the two link texts checks their order in the listing.
        int a = body.indexOf(">A.txt</a>"), b = body.indexOf(">b.txt</a>");
        assertTrue(body, a > 0 && b > a);
        assertTrue(body, body.contains("href=\"/list/b.txt\""));
    }

    @Test
    public void aMissingFileGetsTheMessagesPage() throws Exception {
        String r = TestServer.get("/missing.html");
        assertTrue(r, r.startsWith("HTTP/1.1 404 Not Found\r\n"));
        assertTrue(r, TestServer.body(r).contains("<h1>404 Not Found</h1>"));
    }

    @Test
    public void hostsAndFileAliases() throws Exception {
        // Host matching is expected to ignore case and the port, so "Other.Test:80" selects
        // other.test.
        assertEquals("other host", TestServer.body(TestServer.send(
            "GET /hello.txt HTTP/1.0\r\nHost: Other.Test:80\r\n\r\n")));
        // An unknown host falls back to the default wwwroot.
        assertEquals("Hello, world", TestServer.body(TestServer.send(
            "GET /hello.txt HTTP/1.0\r\nHost: unknown.test\r\n\r\n")));
        assertEquals("sub page", TestServer.body(TestServer.get("/docs/page.txt")));
    }

    @Test
    public void keepAliveServesSeveralRequestsOnOneConnection() throws Exception {
        try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
            OutputStream out = s.getOutputStream();
            // Three requests are sent at once on one connection. The last asks for Connection:
            // close, so the server closes the socket and readAllBytes can return.
            out.write(("GET /hello.txt HTTP/1.1\r\nHost: localhost\r\n\r\n"
                       + "GET /sub/page.txt HTTP/1.1\r\nHost: localhost\r\n\r\n"
                       + "GET /hello.txt HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes());
            String all = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
            // The number of split pieces minus one counts matches: three 200 answers, and
            // keep-alive on only the first two.
            assertEquals(3, all.split("HTTP/1.1 200 OK").length - 1);
            assertEquals(2, all.split("Connection: keep-alive").length - 1);
            assertTrue(all, all.endsWith("Hello, world"));
        }
    }

    @Test
    public void eachRequestWritesOneAccessLogLine() throws Exception {
        TestServer.get("/hello.txt?x=1");
        // Leaves time for the log line to be printed after the response has already been read.
        Thread.sleep(100);
        // The query string is expected to be left out of the logged request line; 12 is the body
        // size.
        assertTrue(console.toString(), console.toString().matches(
            "(?s).*127\\.0\\.0\\.1 - - \\[[^]]+\\] \"GET /hello.txt HTTP/1\\.1\" 200 12\\r?\\n.*"));
    }

    @Test
    public void badRequestsAndUnknownMethods() throws Exception {
        // A line with no method, URI and version is expected to get 400 as HTTP/1.0; an unknown
        // method gets 405.
        assertTrue(TestServer.send("NONSENSE\r\n\r\n").startsWith("HTTP/1.0 400 "));
        assertTrue(TestServer.send("BREW /hello.txt HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 405 "));
    }

    @Test
    public void dbpoolsIniPoolHandsOutWorkingConnections() throws Exception {
        stec.sql.Connection a = stec.sql.ConnectionPoolManager.getConnection("test");
        stec.sql.Connection b = stec.sql.ConnectionPoolManager.getConnection("test");
        assertTrue(a.createStatement().executeQuery("SELECT 1").next());
        // With max_size=2 and a still held, the test expects a third connection once b has been
        // closed.
        b.close();
        assertNotNull(stec.sql.ConnectionPoolManager.getConnection("test"));
        assertTrue(stec.sql.ConnectionPoolManager.containsConnectionPool("test"));
    }
}
