/*
 * Starts one server for the class with shell, servlet chaining and preload turned on. It registers
 * the nested test servlets along with the names message, status and tags that the engine is
 * expected to provide, and maps aliases and an /app context. Tests compare bodies built mostly by
 * Echo, which joins its init parameter, context path, servlet path, path info, the context's
 * color, parameter p and a hit counter with '|'. The hit counters and Flaky.inits are static or
 * context-wide state shared across tests. Only aContextsServletsSeeTheirOwnPathAndAttributes uses
 * /app, so the /app counts it asserts (1, 2, 3) belong to it alone.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.*;

import javax.servlet.*;
import javax.servlet.http.*;

import org.junit.*;

/** Servlets through the engine: names, aliases, shell, preload, delays, dispatch, contexts, chains, tags. */
public class ServletTest {

    public static class Echo extends HttpServlet {
        public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            Integer hits = (Integer)getServletContext().getAttribute("hits");
            // The counter is a context attribute, so /app keeps a count separate from the root
            // context's.
            getServletContext().setAttribute("hits", hits = hits == null ? 1 : hits + 1);
            // With locale=ja the test expects the charset Shift_JIS in Content-Type.
            if (req.getParameter("locale") != null) res.setLocale(new java.util.Locale(req.getParameter("locale")));
            res.setContentType("text/plain");
            res.getWriter().print(getInitParameter("greeting") + "|" + req.getContextPath() + "|" + req.getServletPath()
                                  + "|" + req.getPathInfo() + "|" + getServletContext().getInitParameter("color")
                                  + "|" + req.getParameter("p") + "|" + hits);
        }
    }

    public static class Preloaded extends HttpServlet {
        static boolean initialized, destroyed;
        public void init() { initialized = true; }
        public void destroy() { destroyed = true; }
    }

    public static class Flaky extends HttpServlet {
        static int inits;
        public void init() { inits++; }
        public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            // While inits is 1, every request fails as unavailable. The test expects a new
            // instance to be created once the delay has passed, after which inits is 2 and the
            // servlet answers "back".
            if (inits == 1) throw new UnavailableException("resting", 2);
            res.getWriter().print("back");
        }
    }

    public static class Dispatch extends HttpServlet {
        public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            RequestDispatcher rd = req.getRequestDispatcher(req.getParameter("to"));
            // Written before the forward; the test expects forward to discard it.
            if (req.getParameter("first") != null) res.getWriter().print(req.getParameter("first"));
            if ("forward".equals(req.getParameter("mode"))) { rd.forward(req, res); return; }
            // The brackets go through the output stream around the included content, so including
            // hello.txt gives "[hello]", 7 bytes.
            res.getOutputStream().print("[");
            rd.include(req, res);
            res.getOutputStream().print("]");
        }
    }

    public static class Page extends HttpServlet {
        public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/html");
            // The tag is replaced only when the output passes on to tags, as on the /chain alias.
            res.getWriter().print("<p><servlet name=message></servlet></p>");
        }
    }

    public static class Lines extends HttpServlet {
        public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            RequestInputStream in = (RequestInputStream)req.getInputStream();
            String line;
            // Reads at most five lines of the body through the engine's readLine and ends each one
            // with '|'.
            for (int i = 0; i < 5 && (line = in.readLine()) != null; i++) res.getWriter().print(line + "|");
        }
    }

    /**
     * 8191 ASCII characters followed by one non-ASCII character; under a UTF-8 default charset the
     * last character's two bytes sit at offsets 8191 and 8192.
     */
    static final String BIG = "x".repeat(8191) + "\u00e9";

    @BeforeClass
    public static void start() throws Exception {
        File root = TestServer.root();
        TestServer.config(root, "iws.ini", "shell", "y", "servlet_chaining", "y", "preload_servlets", "preload");
        // Text after '?' gives init parameters; for example, echo gets greeting=hi.
        TestServer.config(root, "servlets.ini",
            "echo", "stec.iws.ServletTest$Echo?greeting=hi",
            "preload", "stec.iws.ServletTest$Preloaded",
            "flaky", "stec.iws.ServletTest$Flaky",
            "dispatch", "stec.iws.ServletTest$Dispatch",
            "page", "stec.iws.ServletTest$Page",
            "lines", "stec.iws.ServletTest$Lines",
            "note", "stec.iws.MessageServlet?file=note.txt");
        // "page,tags" chains two servlets, and "nosuch" is a name with no servlet behind it.
        TestServer.config(root, "aliases.ini", "/echo", "echo", "/app/echo", "echo", "/flaky", "flaky",
            "/dispatch", "dispatch", "/chain", "page,tags", "/tags.html", "tags", "/broken.html", "tags",
            "/message", "message", "/note", "note", "/status", "status", "/nothing", "nosuch",
            "/app", "dispatch", "/lines", "lines", "/big.html", "tags");
        // Creates the context /app, whose init parameter color is blue.
        TestServer.config(root, "contexts.ini", "/app", "app?color=blue");
        TestServer.write(root, "note.txt", "from a file\n");
        TestServer.write(root, "wwwroot/hello.txt", "hello");
        TestServer.write(root, "wwwroot/tags.html",
            "A<servlet name=message></servlet>B<SERVLET name=echo><param name=p value=tag></SERVLET>C<servlet name=x");
        // A param with no value is expected to make the page fail with 500.
        TestServer.write(root, "wwwroot/broken.html", "<servlet><param name=p></servlet>");
        java.nio.file.Files.write(new File(root, "wwwroot/big.html").toPath(), BIG.getBytes());
        // Checked before start so that the later true value proves the servlet was preloaded.
        assertFalse(Preloaded.initialized);
        TestServer.start(root);
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
        assertTrue(Preloaded.destroyed);
    }

    @Test
    public void namedServletsByAliasAndByShell() throws Exception {
        assertTrue(Preloaded.initialized);
        // The context path is empty, the servlet path is /echo, the path info is /x, and color is
        // null outside /app.
        assertTrue(TestServer.body(TestServer.get("/echo/x?p=1")).startsWith("hi||/echo|/x|null|1|"));
        String r = TestServer.get("/servlet/echo?locale=ja");
        assertTrue(TestServer.body(r).startsWith("hi||/servlet/echo|null|"));
        assertEquals("text/plain; charset=Shift_JIS", TestServer.header(r, "Content-Type"));
        // Turned back on in finally, because unknownServletsAndClasses needs /servlet/ to reach
        // the shell.
        iws.shellEnabled = false;
        try {
            assertTrue(TestServer.get("/servlet/echo").startsWith("HTTP/1.1 404 "));
        }
        finally {
            iws.shellEnabled = true;
        }
    }

    @Test
    public void anUnavailableServletAnswers503UntilItsDelayPasses() throws Exception {
        assertTrue(TestServer.get("/flaky").startsWith("HTTP/1.1 503 "));
        assertTrue(TestServer.get("/flaky").startsWith("HTTP/1.1 503 "));
        // 1100 ms passes the unavailability delay the test relies on.
        Thread.sleep(1100);
        assertEquals("back", TestServer.body(TestServer.get("/flaky")));
        assertEquals(2, Flaky.inits);
    }

    @Test
    public void forwardAndInclude() throws Exception {
        // %3F and %3D decode within the to parameter, so the forward target carries the query p=2.
        assertTrue(TestServer.body(TestServer.get("/dispatch?mode=forward&to=/echo/y%3Fp%3D2"))
                   .startsWith("hi||/echo|/y|null|2|"));
        String body = TestServer.body(TestServer.get("/dispatch?mode=forward&first=dropped&to=/echo/z"));
        assertTrue(body, body.startsWith("hi||/echo|/z|"));
        // The relative path hello.txt resolves beside /dispatch; 7 is "[" plus the five bytes of
        // hello plus "]".
        String r = TestServer.get("/dispatch?to=hello.txt");
        assertEquals("[hello]", TestServer.body(r));
        assertEquals("7", TestServer.header(r, "Content-Length"));
    }

    @Test
    public void aContextsServletsSeeTheirOwnPathAndAttributes() throws Exception {
        // Raises only the root context's counter, so /app still starts at 1.
        TestServer.get("/echo");
        assertTrue(TestServer.body(TestServer.get("/app/echo")).startsWith("hi|/app|/app/echo|null|blue|null|1"));
        // The encoded ".." segment is expected to be normalised away, so the request reaches
        // /app/echo as the second /app hit.
        String body = TestServer.body(TestServer.get("/x/%2e%2e/app/echo?p=2"));
        assertTrue(body, body.startsWith("hi|/app|/app/echo|null|blue|2|2"));
        // "/app" alone maps to dispatch inside the context, and the relative "echo?p=3" resolves
        // to /app/echo.
        body = TestServer.body(TestServer.get("/app?mode=forward&to=echo%3Fp%3D3"));
        assertTrue(body, body.startsWith("hi|/app|/app/echo|null|blue|3|3"));
    }

    @Test
    public void chainedAndTaggedServlets() throws Exception {
        assertEquals("<p>The server is running.\r\n</p>", TestServer.body(TestServer.get("/chain")));
        String body = TestServer.body(TestServer.get("/tags.html"));
        assertTrue(body, body.matches("AThe server is running.\r\nBhi\\|\\|/tags.html\\|null\\|null\\|tag\\|\\d+C<servlet name=x"));
        assertTrue(TestServer.get("/broken.html").startsWith("HTTP/1.1 500 "));
        body = TestServer.body(TestServer.get("/big.html"));
        // The large file has to pass through the tags servlet unchanged.
        assertTrue(new String(BIG.getBytes()).equals(body));
    }

    @Test
    public void bodyLinesEndAtTheContentLengthAndAtTheEndOfTheStream() throws Exception {
        // Content-Length 6 covers exactly "ab\r\ncd", so reading stops there and the GET that
        // follows is served as a separate request.
        String all = TestServer.send("POST /lines HTTP/1.1\r\nHost: x\r\nContent-Length: 6\r\n\r\nab\r\ncd"
                                     + "GET /hello.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
        assertTrue(all, all.contains("\r\n\r\nab|cd|HTTP/1.1 200 OK\r\n") && all.endsWith("\r\n\r\nhello"));
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", TestServer.port)) {
            // Claims 20 bytes but sends 4 and then shuts the output, so readLine has to stop at
            // the end of the stream, giving "ab|".
            s.getOutputStream().write("POST /lines HTTP/1.0\r\nContent-Length: 20\r\n\r\nab\r\n".getBytes());
            s.shutdownOutput();
            assertEquals("ab|", TestServer.body(new String(s.getInputStream().readAllBytes())));
        }
    }

    @Test
    public void messageAndStatusServlets() throws Exception {
        assertEquals("The server is running.\r\n", TestServer.body(TestServer.get("/message")));
        // The file's "\n" line end is expected to come back as "\r\n".
        assertEquals("from a file\r\n", TestServer.body(TestServer.get("/note")));
        String[] lines = TestServer.body(TestServer.get("/status?report=y")).split("\r\n");
        assertEquals(6, lines.length);
        assertTrue(Long.parseLong(lines[0]) >= 0);
        assertEquals(String.valueOf(iws.connections), lines[3]);
        assertEquals(String.valueOf(iws.startTime), lines[5]);
        // /status is expected to close the connection even on HTTP/1.1.
        assertEquals("close", TestServer.header(TestServer.send("GET /status HTTP/1.1\r\nHost: x\r\n\r\n"), "Connection"));
    }

    @Test
    public void unknownServletsAndClasses() throws Exception {
        assertTrue(TestServer.get("/nothing").startsWith("HTTP/1.1 404 "));
        // An unknown class name reached through the shell gets 500, while an alias to an unknown
        // name gets 404.
        assertTrue(TestServer.get("/servlet/no.such.Servlet").startsWith("HTTP/1.1 500 "));
    }
}
