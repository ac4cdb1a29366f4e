/*
 * Starts a server with security=y for each test, with WhoServlet at /private/who, and sends Basic
 * credentials built by auth to check for 401, 403 and 200 answers. Users, ACLs and resources come
 * from ini entries set by each test, or from a database realm on an in-memory H2 database that
 * insert fills. started records whether a server was launched, so the @After method stops only a
 * server that exists. checkRange is tested as a static method with no server.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.*;
import java.sql.*;
import java.util.Base64;

import javax.servlet.http.*;

import org.junit.*;

/** Realms over real HTTP with security=y: Basic users and rights, computer ACLs, the database realm. */
public class SecurityTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the rows after the setup connection closes, because the server
     * connects only later.
     */
    static final String DB = "jdbc:h2:mem:realm;DB_CLOSE_DELAY=-1";
    static boolean started;

    /** Shows what the request knows of its user. */
    public static class WhoServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // Prints the remote user, the principal name and the results for roles "staff" and
            // "other"; the admin user gives "admin,admin,true,false".
            res.getWriter().print(req.getRemoteUser() + "," + req.getUserPrincipal().getName() + ","
                                  + req.isUserInRole("staff") + "," + req.isUserInRole("other"));
        }
    }

    /** A server root with security=y and the servlet at /private/who. */
    static File root() throws Exception {
        File root = TestServer.root();
        TestServer.config(root, "iws.ini", "security", "y");
        TestServer.config(root, "servlets.ini", "who", WhoServlet.class.getName());
        TestServer.config(root, "aliases.ini", "/private/who", "who");
        return root;
    }

    static void start(File root) throws Exception {
        // started is set even if start throws, so the @After method still calls stop.
        started = true;
        TestServer.start(root);
    }

    @After
    public void stop() {
        if (started)
            TestServer.stop();
        started = false;
    }

    static String auth(String user, String password) {
        // The header is "user:password" encoded in Base64, using the platform's default charset
        // for the bytes.
        return "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    @Test
    public void protectedFolderAsksForAUserWithTheRight() throws Exception {
        // Relies on the default security files of TestServer.root to protect /private with the
        // realm "files" and the user admin/admin.
        start(root());
        String r = TestServer.get("/private/index.html");
        assertTrue(r, r.startsWith("HTTP/1.1 401 "));
        assertEquals("Basic realm=\"files\"", TestServer.header(r, "WWW-Authenticate"));
        r = TestServer.get("/private/index.html", auth("admin", "wrong"));
        assertTrue(r, r.startsWith("HTTP/1.1 401 "));
        r = TestServer.get("/private/index.html", auth("admin", "admin"));
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertEquals("admin,admin,true,false", TestServer.body(TestServer.get("/private/who", auth("admin", "admin"))));
    }

    @Test
    public void usersWithoutTheRightAreRefused() throws Exception {
        File root = root();
        TestServer.config(root, "users.ini", "bob", "pw", "carl", "pw");
        TestServer.config(root, "acl.ini", "user.bob", "HEAD");
        // The realm name comes before '&', and the ACL names allowed on /private follow it.
        TestServer.config(root, "resources.ini", "/private", "files&user.bob,group.staff");
        start(root);
        String head = "HEAD /private/index.html HTTP/1.0\r\n" + auth("bob", "pw") + "\r\n\r\n";
        // bob holds only the HEAD right, so HEAD succeeds while GET on the next line gets 401.
        assertTrue(TestServer.send(head).startsWith("HTTP/1.0 200 "));
        assertTrue(TestServer.get("/private/index.html", auth("bob", "pw")).startsWith("HTTP/1.1 401 "));
        // carl has a password but no ACL entry of his own, so he is refused.
        assertTrue(TestServer.get("/private/index.html", auth("carl", "pw")).startsWith("HTTP/1.1 401 "));
        assertTrue(TestServer.get("/index.html").startsWith("HTTP/1.1 200 "));
    }

    @Test
    public void computerAclsAllowOrDenyLoopback() throws Exception {
        File root = root();
        // The loopback address is granted GET, and the loopback range only POST.
        TestServer.config(root, "acl.ini", "ip_address.127.0.0.1", "GET", "ip_range.127.0.0.0-127.0.0.255", "POST");
        TestServer.config(root, "resources.ini", "/private", "files&ip_address.127.0.0.1",
                          "/closed", "files&ip_range.127.0.0.0-127.0.0.255");
        start(root);
        assertTrue(TestServer.get("/private/index.html").startsWith("HTTP/1.1 200 "));
        // A GET to /closed, whose range grants only POST, is expected to get 403 rather than a
        // request for credentials.
        assertTrue(TestServer.get("/closed/index.html").startsWith("HTTP/1.1 403 "));
    }

    @Test
    public void databaseRealmProtectsTheFolder() throws Exception {
        try (Connection con = DriverManager.getConnection(DB)) {
            TestServer.schema(con);
            // Rows are inserted by position: user 1 is placed in group 1, and ACL 1 for
            // group.staff is granted GET.
            insert(con, "Users", 1, "ann", "secret");
            insert(con, "Groups", 1, "staff");
            insert(con, "GroupMembers", 1, 1);
            insert(con, "Select_ACL", 1, "group.staff");
            insert(con, "Select_ACLRights", 1, "GET");
        }
        File root = root();
        TestServer.config(root, "realms.ini", "db", "stec.iws.DatabaseRealm?driver=org.h2.Driver&url=" + DB);
        TestServer.config(root, "resources.ini", "/private", "db&group.staff");
        start(root);
        assertTrue(TestServer.get("/private/index.html", auth("ann", "wrong")).startsWith("HTTP/1.1 401 "));
        assertEquals("ann,ann,true,false", TestServer.body(TestServer.get("/private/who", auth("ann", "secret"))));
    }

    static void insert(Connection con, String table, Object... values) throws SQLException {
        // Builds one placeholder per value, e.g. "(?,?,?)" for three values. An empty values array
        // would make repeat(-1) throw IllegalArgumentException.
        PreparedStatement s = con.prepareStatement("INSERT INTO " + table + " VALUES (?" + ",?".repeat(values.length - 1) + ")");
        for (int i = 0; i < values.length; i++)
            s.setObject(i + 1, values[i]);
        s.execute();
    }

    @Test
    public void checkRangeTakesMasksAndRanges() throws Exception {
        // "*" matches any value of that octet.
        assertTrue(Realm.checkRange("10.0.*.*", "10.0.3.4"));
        assertFalse(Realm.checkRange("10.0.*.*", "10.1.3.4"));
        assertTrue(Realm.checkRange("10.0.0.1-10.0.1.0", "10.0.0.255"));
        assertFalse(Realm.checkRange("10.0.0.1-10.0.1.0", "10.0.1.1"));
        try {
            // A start address above the end address is rejected with the message checked below.
            Realm.checkRange("10.0.1.0-10.0.0.1", "10.0.0.5");
            fail();
        }
        catch (Exception e) {
            assertEquals("Invalid range: 10.0.1.0-10.0.0.1", e.getMessage());
        }
    }
}
