/*
 * Tests a database-backed session store by starting the test server on a fresh in-memory H2
 * database, driving a counting servlet over HTTP, and reading the Sessions and SessionData tables
 * directly. root writes the configuration and sets the static url that rows and the expiry test
 * later use, so root must run before either of them. newSession opens a session and returns its
 * cookie header. swapOut then reaches into the root context's session table, ages the session and
 * runs the store check, so the next request has to read the session back from the database.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.*;
import java.sql.*;
import java.util.Hashtable;

import javax.servlet.http.*;

import org.junit.*;

/** DatabaseSessionStore on an H2 pool of dbpools.ini: swap-out, persistence, expiry, a missing pool. */
public class DatabaseSessionTest {

    /** Counts the requests of its session. */
    public static class Counter extends HttpServlet {
        /**
         * The count starts at 1 when the attribute is null and otherwise goes up by one, so the
         * body shows whether earlier state survived: "2" means one earlier request was remembered.
         */
        public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            HttpSession session = req.getSession(true);
            Integer n = (Integer)session.getAttribute("n");
            session.setAttribute("n", Integer.valueOf(n == null ? 1 : n.intValue() + 1));
            res.getWriter().print(session.getAttribute("n"));
        }
    }

    /**
     * Set by the latest root call; rows and the expiry test open their own connections with it.
     */
    static String url;

    /** A server root whose session store keeps sessions in the new H2 database db. */
    static File root(String db, String persistent) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes, so the schema and the store's rows stay visible to later connections. Each test
        // passes its own name (swap, restarty, restartn, expire), so tests never share rows.
        url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
        try (Connection con = DriverManager.getConnection(url)) { TestServer.schema(con); }
        File root = TestServer.root();
        TestServer.config(root, "dbpools.ini", "sessions", "driver=org.h2.Driver&url=" + url + "&init_size=1&max_size=4");
        // persistent arrives as "y" or "n"; save_interval=1 is the idle threshold that swapOut's
        // two-minute ageing has to exceed.
        TestServer.config(root, "session.ini", "interval", "-1", "session_store",
            "stec.iws.DatabaseSessionStore?connection_pool=sessions&persistent=" + persistent + "&save_interval=1");
        TestServer.config(root, "servlets.ini", "counter", Counter.class.getName());
        TestServer.config(root, "aliases.ini", "/counter", "counter");
        return root;
    }

    /** The counter of a request, with "Cookie: name=id" or none. */
    static String count(String... cookie) throws Exception {
        // With no cookie argument the request carries no Cookie header, so the servlet starts a
        // new session.
        return TestServer.body(TestServer.get("/counter", cookie));
    }

    /** The cookie of a new session, as a Cookie header. */
    static String newSession() throws Exception {
        String r = TestServer.get("/counter");
        assertEquals("1", TestServer.body(r));
        String c = TestServer.header(r, "Set-Cookie");
        // The Set-Cookie value is cut at its first ';' to drop attributes, or kept whole if it has
        // none; for example "ID=abc; Path=/" becomes "Cookie: ID=abc".
        return "Cookie: " + c.substring(0, c.indexOf(';') == -1 ? c.length() : c.indexOf(';'));
    }

    /** Makes the session look idle past save_interval and runs the store's check, which swaps it out. */
    static void swapOut(String cookie) throws Exception {
        ServletContextImpl context = (ServletContextImpl)ServletContextManager.contexts.get("/");
        // The session id is everything after the first '=' of the header, and it is the key into
        // the context's session table.
        Session session = (Session)context.sessions.get(cookie.substring(cookie.indexOf('=') + 1));
        // Moving lastUsedTime back by 120000 ms makes the session look idle without having to
        // wait.
        session.lastUsedTime -= 2 * 60000;
        // The check runs on this thread, so the swap is finished before the assertion below.
        iws.sessionStore.checkSessionStore();
        assertFalse(context.sessions.contains(session));
    }

    static int rows(String table) throws Exception {
        try (Connection con = DriverManager.getConnection(url)) {
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void anIdleSessionIsSwappedOutAndReadBack() throws Exception {
        TestServer.start(root("swap", "n"));
        try {
            String cookie = newSession();
            swapOut(cookie);
            // One SessionData row shows that the swapped-out attributes were written.
            assertEquals(1, rows("SessionData"));
            // "2" shows that the next request restored the count from the database.
            assertEquals("2", count(cookie));
        }
        finally {
            TestServer.stop();
        }
    }

    @Test
    public void persistentSessionsSurviveARestartOthersDoNot() throws Exception {
        // The same scenario runs for "y" and then "n", each on its own database, so the "n" pass
        // cannot see the rows left by the "y" pass.
        for (String persistent : new String[] {"y", "n"}) {
            File root = root("restart" + persistent, persistent);
            TestServer.start(root);
            String cookie;
            try {
                cookie = newSession();
            }
            finally {
                TestServer.stop();
            }
            // The restart reuses the same root and therefore the same in-memory database.
            TestServer.start(root);
            try {
                // With "y" the old session continues at 2; with "n" the cookie no longer matches
                // anything and a new session starts at 1.
                assertEquals(persistent.equals("y") ? "2" : "1", count(cookie));
            }
            finally {
                TestServer.stop();
            }
        }
    }

    @Test
    public void expiredSessionsAreDeletedByTheCheck() throws Exception {
        TestServer.start(root("expire", "n"));
        try {
            String cookie = newSession();
            swapOut(cookie);
            try (Connection con = DriverManager.getConnection(url)) {
                // Setting Expires one minute in the past on every row makes the swapped-out
                // session expired.
                PreparedStatement ps = con.prepareStatement("UPDATE Sessions SET Expires = ?");
                ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 60000));
                ps.executeUpdate();
            }
            iws.sessionStore.checkSessionStore();
            assertEquals(0, rows("Sessions"));
            assertEquals(0, rows("SessionData"));
            // "1" shows that the old cookie now starts a fresh session.
            assertEquals("1", count(cookie));
        }
        finally {
            TestServer.stop();
        }
    }

    @Test
    public void aMissingPoolStopsInit() throws Exception {
        // init takes a table that maps each parameter name to an array of values.
        Hashtable params = new Hashtable();
        params.put("connection_pool", new String[] {"xyz"});
        try {
            new DatabaseSessionStore().init(params);
            fail();
        }
        catch (Exception e) {
            assertEquals("Connection pool xyz does not exist.", e.getMessage());
        }
    }
}
