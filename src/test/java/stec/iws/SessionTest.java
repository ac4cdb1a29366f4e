package stec.iws;

import static org.junit.Assert.*;

import java.io.*;

import javax.servlet.http.*;

import org.junit.*;

/** Sessions in memory, by cookie or by URL, with expiry. */
public class SessionTest {

    /**
     * Counts requests per session in attribute "n" and prints the count, a space and the encoded
     * "/counter" URL. The parameters reset, bind and invalidate each trigger one extra step.
     */
    public static class Counter extends HttpServlet {
        public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            HttpSession session = req.getSession();
            // Setting null removes the attribute, so the count below restarts at 1.
            if (req.getParameter("reset") != null) session.setAttribute("n", null);
            Integer n = (Integer)session.getAttribute("n");
            session.setAttribute("n", n = n == null ? 1 : n + 1);
            if (req.getParameter("bind") != null) session.setAttribute("listener", new Listener());
            res.getWriter().print(n + " " + res.encodeURL("/counter"));
            // Runs after printing, so the response still shows this request's count.
            if (req.getParameter("invalidate") != null) session.invalidate();
        }
    }

    public static class Listener implements HttpSessionBindingListener, Serializable {
        /**
         * Static because the instance lives inside the session and the test reads the flag
         * afterwards. It is never reset, so once set it stays true for the JVM.
         */
        static boolean unbound;
        public void valueBound(HttpSessionBindingEvent e) { }
        public void valueUnbound(HttpSessionBindingEvent e) { unbound = true; }
    }

    @BeforeClass
    public static void start() throws Exception {
        File root = TestServer.root();
        TestServer.config(root, "session.ini", "timeout", "1");
        TestServer.config(root, "servlets.ini", "counter", "stec.iws.SessionTest$Counter");
        TestServer.config(root, "aliases.ini", "/counter", "counter");
        TestServer.start(root);
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
    }

    static String cookie(String response) {
        String c = TestServer.header(response, "Set-Cookie");
        // Keeps only the name=value part before the first ';', or the whole header if there is
        // none.
        return c.substring(0, c.indexOf(';') == -1 ? c.length() : c.indexOf(';'));
    }

    @Test
    public void aCookieKeepsTheSession() throws Exception {
        String r = TestServer.get("/counter");
        String cookie = cookie(r);
        assertTrue(cookie, cookie.startsWith("iwsSessionID="));
        // eleven hex digits of the time and at least 32 random ones
        assertTrue(cookie, cookie.length() >= "iwsSessionID=".length() + 11 + 32);
        assertTrue(TestServer.body(r).startsWith("1 "));
        assertTrue(TestServer.body(TestServer.get("/counter", "Cookie: " + cookie)).startsWith("2 "));
        assertTrue(TestServer.body(TestServer.get("/counter", "Cookie: " + cookie)).startsWith("3 "));
        // Without a cookie, or with an unknown ID, a new session starts again at 1.
        assertTrue(TestServer.body(TestServer.get("/counter")).startsWith("1 "));
        assertTrue(TestServer.body(TestServer.get("/counter", "Cookie: iwsSessionID=unknown")).startsWith("1 "));
    }

    @Test
    public void aNullValueRemovesTheAttribute() throws Exception {
        String cookie = cookie(TestServer.get("/counter"));
        assertTrue(TestServer.body(TestServer.get("/counter", "Cookie: " + cookie)).startsWith("2 "));
        assertTrue(TestServer.body(TestServer.get("/counter?reset=y", "Cookie: " + cookie)).startsWith("1 "));
    }

    @Test
    public void theUrlCarriesTheSessionWhenTheSourceIsUrl() throws Exception {
        iws.sessionSource = Request.SESSION_FROM_URL;
        try {
            String r = TestServer.get("/counter");
            assertNull(TestServer.header(r, "Set-Cookie"));
            // Drops the leading "1 ". A fresh session's count is one digit.
            String link = TestServer.body(r).substring(2);
            assertTrue(link, link.startsWith("/counter?iwsSessionID="));
            // The link carries the session ID, so following it counts 2.
            assertEquals("2 " + link, TestServer.body(TestServer.get(link)));
        }
        finally {
            // sessionSource is static and shared with the other tests, so it is restored even on
            // failure.
            iws.sessionSource = Request.SESSION_FROM_COOKIE;
        }
    }

    @Test
    public void theStoreExpiresIdleSessionsAndTellsTheirListeners() throws Exception {
        String cookie = cookie(TestServer.get("/counter?bind=y"));
        ServletContextImpl root = (ServletContextImpl)ServletContextManager.contexts.get("/");
        // 13 is the length of "iwsSessionID=".
        Session session = (Session)root.sessions.get(cookie.substring(13));
        // Moves the last access two minutes back instead of waiting for the timeout.
        session.lastAccessTime -= 2 * 60 * 1000;
        iws.sessionStore.checkSessionStore();
        assertTrue(Listener.unbound);
        assertFalse(root.sessions.containsKey(session.id));
        assertTrue(TestServer.body(TestServer.get("/counter", "Cookie: " + cookie)).startsWith("1 "));
    }

    @Test
    public void invalidateEndsTheSession() throws Exception {
        String cookie = cookie(TestServer.get("/counter"));
        TestServer.get("/counter?invalidate=y", "Cookie: " + cookie);
        String r = TestServer.get("/counter", "Cookie: " + cookie);
        assertTrue(TestServer.body(r).startsWith("1 "));
        // The old session is gone, so the server sets a new cookie.
        assertNotEquals(cookie, cookie(r));
    }
}
