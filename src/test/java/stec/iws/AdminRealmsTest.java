/*
 * Drives the admin servlet's realm pages for the realm named files, with security switched on and
 * an empty resource list. It checks both the HTML and the ini files under config. Edits, imports
 * and new entries are held in the session each test opens. They reach the ini files only when a
 * page posts action save, so each test saves before it reads a file. Imports post multipart forms
 * whose file part holds the table text; exports post the export form and then download the results
 * file.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.*;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Properties;

import org.junit.*;

/** The realms, resources and rights pages, and the import and export of a realm's tables, with security=y. */
public class AdminRealmsTest {

    static File root;
    static final String AUTH = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
    /**
     * Session cookie line for the current test, set before each test.
     */
    String cookie;

    @BeforeClass
    public static void start() throws Exception {
        root = TestServer.root();
        TestServer.config(root, "iws.ini", "security", "y");
        // Gives the admin user the GET right, which the ACL export and the resource test rely on.
        TestServer.config(root, "acl.ini", "user.admin", "GET");
        // No protected resources at start, so /private stays open until a test adds one.
        TestServer.write(root, "config/resources.ini", "");
        TestServer.start(root);
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
    }

    /** A session of its own for each test: the pending changes live in it. */
    @Before
    public void session() throws IOException {
        // A GET to /admin opens a session. The Set-Cookie header is assumed present and is cut to
        // its name=value pair.
        String c = TestServer.header(TestServer.get("/admin", AUTH), "Set-Cookie");
        cookie = "Cookie: " + c.split(";")[0];
    }

    String send(String contentType, String body) throws IOException {
        // Every post carries this test's session cookie, so the pending changes it makes stay
        // together.
        return TestServer.body(TestServer.send("POST /admin HTTP/1.1\r\nHost: localhost\r\n" + AUTH + "\r\n" + cookie
            + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body));
    }

    String post(String form) throws IOException {
        return send("application/x-www-form-urlencoded", form);
    }

    /** The import form of realm files posted with the file text as file_name. */
    String upload(String table, String format, String headers, String text) throws IOException {
        String b = "--XyZ\r\nContent-Disposition: form-data; name=\"";
        // headers is y or n and says whether the text starts with a column header line. The file
        // part is named after the table.
        return send("multipart/form-data; boundary=XyZ", b + "page\"\r\n\r\nrealm_import\r\n" + b + "action\"\r\n\r\nok\r\n"
            + b + "realm\"\r\n\r\nfiles\r\n" + b + "table\"\r\n\r\n" + table + "\r\n" + b + "file_format\"\r\n\r\n" + format
            + "\r\n" + b + "headers\"\r\n\r\n" + headers + "\r\n" + b + "file_name\"; filename=\"" + table + ".txt\"\r\n\r\n"
            + text + "\r\n--XyZ--\r\n");
    }

    /** The export form of realm files posted, then the file of its results page. */
    String export(String table, String format, String headers) throws IOException {
        String r = post("page=realm_export&action=ok&realm=files&table=" + table + "&file_format=" + format + "&headers=" + headers);
        // The results page links to a file named after the table, with each & of the link escaped
        // in the HTML.
        String link = "/admin/" + table + ".txt?page=realm_export_results&action=export_results";
        assertTrue(r, r.contains(link.replace("&", "&amp;")));
        // The download is fetched with the credentials alone, without the session cookie.
        return TestServer.body(TestServer.get(link, AUTH));
    }

    static Properties ini(String name) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(root, "config/" + name))) { p.load(in); }
        return p;
    }

    static String pad(String s) {
        // Fixed length files use 15-character left-justified columns for these tables, so
        // pad("staff") is staff followed by 10 spaces. The resource column is 128 wide.
        return String.format("%-15s", s);
    }

    @Test
    public void realmsAreListedAddedAndLoaded() throws Exception {
        assertTrue(TestServer.body(TestServer.get("/admin?page=realms", AUTH, cookie)).contains("<option value = \"files\">files\n"));
        assertTrue(post("page=realms&action=add").contains("name=\"class_file\" value=\"\""));
        // The parameters field decodes to two lines, a=1 and b=2. The save below joins them into
        // the query after the class name.
        String r = post("page=realm_entry&action=ok&key=&realm=more&class_file=stec.iws.FileRealm&parameters=a%3D1%0D%0Ab%3D2");
        assertTrue(r, r.contains("<option value = \"more\">more\n"));
        post("page=realms&action=save");
        assertEquals("stec.iws.FileRealm?a=1&b=2", ini("realms.ini").getProperty("more"));

        post("page=realms&action=load&key=more");
        // RealmManager reports the realm as loaded right after the load post, without a save in
        // between.
        assertTrue(RealmManager.isRealmLoaded("more"));
        post("page=realms&action=unload&key=more");
        assertFalse(RealmManager.isRealmLoaded("more"));
        post("page=realms&action=reload&key=more");
        assertTrue(RealmManager.isRealmLoaded("more"));

        r = post("page=realms&action=edit");
        assertTrue(r, r.contains("<p>An entry was not selected.</p>") && r.contains("<option value = \"files\">files\n"));

        // a new name replaces the old one
        r = post("page=realm_entry&action=ok&key=more&realm=most&class_file=stec.iws.FileRealm");
        assertTrue(r, r.contains("<option value = \"most\">most\n") && !r.contains("\"more\""));
    }

    @Test
    public void theUsersAreExportedAndImported() throws Exception {
        assertTrue(post("page=realms&action=export&key=files").contains("<h1>Export from realm files</h1>"));
        // With headers=y the export starts with the column names, then one line per user.
        assertEquals("User,Password\nadmin,admin\n", export("users", "comma_delimited", "y"));

        assertTrue(post("page=realms&action=import&key=files").contains("enctype=\"multipart/form-data\""));
        String r = upload("users", "comma_delimited", "n", "admin,other\nbob,pw\nhank\n");
        // Worked count: admin,other is rejected because the user exists, bob,pw is imported, and
        // hank has no password field, which gives 1 imported and 2 rejected. A rejected line is
        // quoted whole in its message.
        assertTrue(r, r.contains("user admin,other already exists.<br>password was not found in: hank<br>\n"
            + "1 items were imported, 2 items were rejected."));
        // a fixed length line may end before its last field
        assertTrue(upload("users", "fixed_length", "n", pad("carl") + "pw\nhank\n").contains("1 items were imported, 1 items were rejected."));
        // a comma delimited line may hold more fields than the table has columns
        assertTrue(upload("users", "comma_delimited", "n", "erin,pw,more\n").contains("1 items were imported, 0 items were rejected."));
        // only an uploaded file is imported
        File text = new File(root, "wwwroot/users.txt");
        TestServer.write(root, "wwwroot/users.txt", "dave,pw\n");
        // A server-side path in a plain form field is refused, and the named file is not touched.
        r = post("page=realm_import&action=ok&realm=files&table=users&file_format=comma_delimited&headers=n&file_name="
            + URLEncoder.encode(text.getPath(), "UTF-8"));
        assertTrue(r, r.contains("File Name is not valid: " + text.getPath()) && text.exists());
        // Confirms the import results, then the save writes users.ini: bob is added, admin keeps
        // its old password and hank is absent.
        post("page=realm_import_results&action=ok");
        post("page=realms&action=save");
        assertEquals("pw", ini("users.ini").getProperty("bob"));
        assertEquals("admin", ini("users.ini").getProperty("admin"));
        assertNull(ini("users.ini").getProperty("hank"));
    }

    @Test
    public void eachTableHasItsColumns() throws Exception {
        // A group exports one line per member: the group name, then the member.
        assertEquals(pad("staff") + pad("admin") + "\n", export("groups", "fixed_length", "n"));
        assertEquals("Computer,IP_Address\nlocalhost,127.0.0.1\n", export("computers", "comma_delimited", "y"));
        String acls = export("acls", "fixed_length", "y");
        assertTrue(acls, acls.startsWith(pad("Type") + pad("Name") + pad("Access_Right") + "\n"));
        assertTrue(acls, acls.contains("\n" + pad("group") + pad("staff") + pad("POST") + "\n"));
        assertTrue(acls, acls.contains("\n" + pad("user") + pad("admin") + pad("GET") + "\n"));
        assertTrue(export("rights", "comma_delimited", "n").contains("HEAD\n"));

        // a group, an ACL and a resource take one line for each member, right or ACL
        assertTrue(upload("groups", "fixed_length", "n", pad("staff") + "bob\n" + pad("web") + "ann\n" + pad("web") + "bob\n")
            .contains("2 items were imported, 1 items were rejected."));
        // bob's two rights are imported, giving GET,POST below; by the count, the group staff GET
        // line is the one rejected.
        assertTrue(upload("acls", "comma_delimited", "y", "Type,Name,Access_Right\nuser,bob,GET\nuser,bob,POST\ngroup,staff,GET\n")
            .contains("2 items were imported, 1 items were rejected."));
        // box is imported; localhost, already in the table, is the rejected line.
        assertTrue(upload("computers", "comma_delimited", "n", "box,127.0.0.2\nlocalhost,127.0.0.3\n")
            .contains("1 items were imported, 1 items were rejected."));
        // The header line is skipped because headers=y. OPTIONS is imported with an empty value,
        // and GET is rejected.
        assertTrue(upload("rights", "fixed_length", "y", pad("Access_Right") + "\nOPTIONS\nGET\n")
            .contains("1 items were imported, 1 items were rejected."));
        // Each resource line adds one ACL to /docs. The export shows them as two lines, with the
        // alias padded to 128.
        assertTrue(upload("resources", "comma_delimited", "n", "/docs,group,staff\n/docs,user,admin\n")
            .contains("2 items were imported, 0 items were rejected."));
        assertTrue(export("resources", "fixed_length", "n").contains(String.format("%-128s", "/docs") + pad("group") + pad("staff")
            + "\n" + String.format("%-128s", "/docs") + pad("user") + pad("admin") + "\n"));

        post("page=realms&action=save");
        // Both web lines were imported, so of the three group lines the staff one was rejected.
        assertEquals("ann,bob", ini("groups.ini").getProperty("web"));
        assertEquals("GET,POST", ini("acl.ini").getProperty("user.bob"));
        assertEquals("127.0.0.2", ini("computers.ini").getProperty("box"));
        assertEquals("", ini("rights.ini").getProperty("OPTIONS"));
        // A saved resource value is the realm name, then &, then its ACLs joined by commas.
        assertEquals("files&group.staff,user.admin", ini("resources.ini").getProperty("/docs"));
    }

    @Test
    public void aResourceEntryProtectsItsFolder() throws Exception {
        assertTrue(TestServer.get("/private/index.html").startsWith("HTTP/1.1 200 "));
        String r = post("page=resources&action=add");
        // The add form must render without any unset value printed as null.
        assertFalse(r, r.contains("null"));
        // action change with a realm chosen shows the form again, with that realm selected and its
        // ACLs offered for choice.
        r = post("page=resource_entry&action=change&key=&realms=files&alias=/private");
        assertTrue(r, r.contains("<option value = \"files\" SELECTED>files\n") && r.contains("<option value = \"user.admin\">user.admin\n"));
        // acls is sent once for each chosen ACL.
        r = post("page=resource_entry&action=ok&key=&alias=/private&acls=group.staff&acls=user.admin");
        assertTrue(r, r.contains("<option value = \"/private\">/private\n"));
        // The save writes resources.ini; after it, the folder asks for credentials, as the 401
        // below shows.
        post("page=resources&action=save");
        assertEquals("files&group.staff,user.admin", ini("resources.ini").getProperty("/private"));
        post("page=resource_entry&action=ok&key=&alias=/r%26d&acls=user.admin");
        // Posted twice: the second add of the same alias is refused, with & escaped in the
        // message.
        r = post("page=resource_entry&action=ok&key=&alias=/r%26d&acls=user.admin");
        assertTrue(r, r.contains("Resource /r&amp;d already exists."));

        assertTrue(TestServer.get("/private/index.html").startsWith("HTTP/1.1 401 "));
        assertTrue(TestServer.get("/private/index.html", AUTH).startsWith("HTTP/1.1 200 "));
    }

    @Test
    public void rightsAreAddedAndEdited() throws Exception {
        // Chooses the realm files for the rights page; the posts that follow act on it within the
        // session.
        post("page=rights&action=change&realms=files");
        assertTrue(post("page=rights&action=add").contains("name=\"access_right\" value=\"\""));
        assertTrue(post("page=right_entry&action=ok&key=&access_right=PUT").contains("<option value = \"PUT\">PUT\n"));
        assertTrue(post("page=rights&action=edit&key=PUT").contains("name=\"access_right\" value=\"PUT\""));
        // Editing key PUT with a new value renames the right. After the save, DELETE is present
        // with an empty value and PUT is gone.
        assertTrue(post("page=right_entry&action=ok&key=PUT&access_right=DELETE").contains("<option value = \"DELETE\">DELETE\n"));
        post("page=rights&action=save");
        assertEquals("", ini("rights.ini").getProperty("DELETE"));
        assertNull(ini("rights.ini").getProperty("PUT"));
    }
}
