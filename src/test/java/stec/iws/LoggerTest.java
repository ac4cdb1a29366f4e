/*
 * Starts a new server for each test with a chosen logger.ini service and extra keys, captures
 * System.out and System.err, and matches the log text written to the console, to files or to an H2
 * database. The Thrower servlet at /throw raises a chosen exception, so the error log has a stack
 * trace to show. capture runs before each test and release after it. Most tests stop the server
 * themselves so that "Server was stopped." is written before they assert; release then stops the
 * server only if iws.shuttingDown is still false.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.*;

import org.junit.*;

/** The loggers of logger.ini through the real engine: console, file, database, interval, ignored exceptions. */
public class LoggerTest {

    /** Throws the exception class named by the parameter e (servlets.ini "thrower", alias /throw). */
    public static class Thrower extends GenericServlet {
        public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
            // e must name a class with a String constructor, which gets the message "thrown".
            // IOException and RuntimeException are rethrown as they are, and other exceptions are
            // wrapped in a ServletException built from their toString. For example,
            // e=java.lang.IllegalStateException throws IllegalStateException("thrown") directly.
            try { throw (Exception)Class.forName(req.getParameter("e")).getConstructor(String.class).newInstance("thrown"); }
            catch (IOException | RuntimeException e) { throw e; }
            catch (Exception e) { throw new ServletException(e.toString()); }
        }
    }

    static ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    static PrintStream stdout = System.out, stderr = System.err;

    @Before
    public void capture() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void release() {
        // A server that a test has already stopped is not stopped a second time.
        if (!iws.shuttingDown) TestServer.stop();
        System.setOut(stdout);
        System.setErr(stderr);
        // The buffers are cleared so the next test sees only its own output.
        out.reset();
        err.reset();
    }

    /** Starts a server root with the given logger.ini service and other logger.ini keys. */
    static void start(String service, String... keys) throws Exception {
        File root = TestServer.root();
        TestServer.config(root, "servlets.ini", "thrower", "stec.iws.LoggerTest$Thrower");
        TestServer.config(root, "aliases.ini", "/throw", "thrower");
        TestServer.config(root, "logger.ini", "service", service);
        // keys holds further name and value pairs, such as log_access and n, or nothing at all.
        TestServer.config(root, "logger.ini", keys);
        TestServer.start(root);
    }

    static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void consoleLoggerPrintsHeaderEventsAndErrorsWithTheirStackTrace() throws Exception {
        start("stec.iws.ConsoleLogger?access_log_header_template=header");
        TestServer.get("/throw?e=java.lang.IllegalStateException");
        // Stopping first makes the stopped event the last line of out.
        TestServer.stop();
        // Allows earlier lines, then expects a header line with a dd/dd/dddd time, the started
        // event, anything else, and the stopped event at the very end.
        assertTrue(out.toString(), out.toString().matches("(?s)(.*\\n)?# .+ access log, \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\r?\\n"
            + "\\[[^]]+\\] Server was started\\.\\r?\\n.*\\[[^]]+\\] Server was stopped\\.\\r?\\n"));
        // An error entry starts with a bracketed time and an empty message line, followed by the
        // exception and a frame inside Thrower.service.
        assertTrue(err.toString(), err.toString().matches("(?s)\\[[^]]+\\] \\r?\\n"
            + "java\\.lang\\.IllegalStateException: thrown\\r?\\n\\tat .*LoggerTest\\$Thrower\\.service.*"));
    }

    @Test
    public void fileLoggerWritesItsThreeFilesAndOnlyTheEnabledOnes() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        start("stec.iws.FileLogger?basedir=" + dir + "&log_rollover_interval=none");
        TestServer.get("/throw?e=java.lang.IllegalStateException");
        TestServer.stop();
        // access.log must hold exactly one line: the /throw request, answered with status 500.
        assertTrue(read(dir, "access.log").matches("127\\.0\\.0\\.1 - - \\[[^]]+\\] \"GET /throw HTTP/1\\.1\" 500 \\d+\\r?\\n"));
        assertTrue(read(dir, "events.log").matches("(?s)\\[[^]]+\\] Server was started\\.\\r?\\n.*\\[[^]]+\\] Server was stopped\\.\\r?\\n"));
        assertTrue(read(dir, "errors.log").matches("(?s)\\[[^]]+\\] \\r?\\njava\\.lang\\.IllegalStateException: thrown\\r?\\n\\tat .*"));

        dir = Files.createTempDirectory("logs").toFile();
        // With daily rollover the files are expected to get a yyyyMMdd_ prefix, and log_access=n
        // means no access file is written at all.
        start("stec.iws.FileLogger?basedir=" + dir + "&log_rollover_interval=daily", "log_access", "n");
        TestServer.get("/index.html");
        TestServer.stop();
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String[] files = dir.list();
        // File.list gives no fixed order, so the names are sorted before they are compared.
        Arrays.sort(files);
        assertArrayEquals(new String[] {day + "_errors.log", day + "_events.log"}, files);
    }

    @Test
    public void databaseLoggerWritesOneRowPerEntryAndNeedsDriverAndUrl() throws Exception {
        // The open connection keeps this in-memory database alive (there is no DB_CLOSE_DELAY)
        // while the server writes to it and the test reads it.
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:logger")) {
            TestServer.schema(con);
            start("stec.iws.DatabaseLogger?driver=org.h2.Driver&url=jdbc:h2:mem:logger");
            TestServer.get("/index.html");
            // Logs the exception together with a message; the test expects one ErrorLog row and
            // the same text on System.err.
            iws.log(new IllegalStateException("thrown"), "while testing");
            TestServer.stop();
            ResultSet rs = con.createStatement().executeQuery("SELECT Request_Method, Request_URI, Status_Code FROM AccessLog");
            assertTrue(rs.next());
            assertEquals("GET /index.html 200", rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3));
            // Counts only the start and stop events, so any other event rows do not matter.
            rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM EventLog WHERE Message IN ('Server was started.', 'Server was stopped.')");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            rs = con.createStatement().executeQuery("SELECT Exception, Message FROM ErrorLog");
            assertTrue(rs.next());
            assertEquals("java.lang.IllegalStateException: thrown, while testing", rs.getString(1) + ", " + rs.getString(2));
            assertTrue(err.toString(), err.toString().startsWith("while testing" + System.lineSeparator() + "java.lang.IllegalStateException: thrown"));
        }
        // init has to reject a url without a driver, and then a driver without a url.
        Hashtable params = new Hashtable();
        params.put("url", new String[] {"jdbc:h2:mem:logger"});
        try { new DatabaseLogger().init(params); fail(); }
        catch (Exception e) { assertEquals("driver was not specified.", e.getMessage()); }
        params.put("driver", new String[] {"org.h2.Driver"});
        params.remove("url");
        try { new DatabaseLogger().init(params); fail(); }
        catch (Exception e) { assertEquals("url was not specified.", e.getMessage()); }
    }

    @Test
    public void withAnIntervalTheLoggerThreadWritesAndDestroyFlushes() throws Exception {
        // request handlers are not daemon threads; the logger's own thread is
        Vector<String> byLoggerThread = new Vector<>();
        // Lines printed by a daemon thread are recorded, which separates the logger's own writes
        // from the request threads' writes.
        System.setOut(new PrintStream(out, true) {
            public void println(String s) {
                if (Thread.currentThread().isDaemon()) byLoggerThread.add(s);
                super.println(s);
            }
        });
        start("stec.iws.ConsoleLogger?interval=100");
        TestServer.get("/index.html");
        // 500 ms is several times the 100 interval, so the logger thread has had time to write the
        // access line.
        Thread.sleep(500);
        assertTrue(byLoggerThread.toString(), byLoggerThread.toString().contains("\"GET /index.html HTTP/1.1\" 200"));
        TestServer.stop();
        // After stop, the whole output has to show the started event, then the request, then the
        // stopped event at the end.
        assertTrue(out.toString(), out.toString().matches("(?s).*Server was started\\..*\"GET /index\\.html HTTP/1\\.1\" 200.*Server was stopped\\.\\r?\\n"));
    }

    @Test
    public void ignoredExceptionsAreNotLogged() throws Exception {
        // ignore_exceptions names exception classes whose errors are not logged.
        start("stec.iws.ConsoleLogger", "ignore_exceptions", "java.net.SocketException");
        TestServer.get("/throw?e=java.net.SocketException");
        TestServer.get("/throw?e=java.lang.IllegalStateException");
        TestServer.stop();
        // The SocketException request must leave no trace on err, while the IllegalStateException
        // request must appear.
        assertFalse(err.toString(), err.toString().contains("SocketException"));
        assertTrue(err.toString(), err.toString().contains("java.lang.IllegalStateException: thrown"));
    }
}
