/*
 * Exercises the admin servlet's file system page on a temporary folder made fresh for each test.
 * Each test posts forms that name the folder as basedir, then checks the listing HTML and the
 * files on disk. Most operations take two posts. The first selects an item through key, an item
 * name prefixed with I, and opens a form. The next sends operation with action ok or yes and no
 * key, so the selection has to survive in the server session. send therefore keeps the session
 * cookie from each response and returns it on the next request of the same test.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.junit.*;

/** The file system page of the admin servlet, on a temporary folder as basedir. */
public class AdminFileSystemTest {

    static final String AUTH = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes());
    /**
     * Placeholder header line used before a session exists, so send can always insert a line here.
     * JUnit makes a new instance per test, so each test starts without a session.
     */
    String cookie = "X-None: 0";
    File dir;
    String base;

    @BeforeClass
    public static void start() throws Exception {
        File root = TestServer.root();
        TestServer.config(root, "iws.ini", "username", "admin", "password", "secret");
        TestServer.start(root);
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
    }

    @Before
    public void folder() throws IOException {
        // Canonical form, so the paths the assertions build are in the same resolved form as the
        // ones the page prints.
        dir = Files.createTempDirectory("filesys").toFile().getCanonicalFile();
        base = "page=filesys&basedir=" + enc(dir);
        // Fixture: a.txt of 5 bytes, and a folder sub that holds b.txt of 3 bytes and an empty
        // folder deeper.
        write("a.txt", "hello");
        new File(dir, "sub/deeper").mkdirs();
        write("sub/b.txt", "bee");
    }

    static String enc(File f) throws IOException {
        // Paths hold separators and other characters that are special in a form body, so they are
        // URL-encoded first.
        return URLEncoder.encode(f.getPath(), "UTF-8");
    }

    void write(String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes());
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    /** Posts to /admin in this test's session; returns the whole response. */
    String send(String contentType, String body) throws IOException {
        String r = TestServer.send("POST /admin HTTP/1.1\r\nHost: localhost\r\n" + AUTH + "\r\n" + cookie
            + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body);
        // Only the first name=value pair is kept, so "id=7; Path=/" becomes "Cookie: id=7". A
        // response without Set-Cookie leaves the previous cookie in place.
        String c = TestServer.header(r, "Set-Cookie");
        if (c != null) cookie = "Cookie: " + c.split(";")[0];
        return r;
    }

    String post(String form) throws IOException {
        return TestServer.body(send("application/x-www-form-urlencoded", form));
    }

    @Test
    public void browseAFolder() throws Exception {
        // Expected modification time in the listing's format, taken from the file itself so the
        // test does not depend on when it runs.
        String date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(new File(dir, "a.txt").lastModified()));
        String r = post(base + "&action=refresh");
        // A file row shows its size in bytes and a blank type. A folder row is the reverse: blank
        // size and DIR.
        assertTrue(r, r.contains("<td>a.txt</td><td>5</td><td>&nbsp;</td><td>" + date + "</td>"));
        assertTrue(r, r.contains("<td>sub</td><td>&nbsp;</td><td>DIR</td>"));

        // Isub opens the folder sub. The key .. further down has no prefix and moves to the
        // parent.
        r = post(base + "&action=open&key=Isub");
        assertTrue(r, r.contains("name=\"basedir\" value=\"" + new File(dir, "sub") + "\""));
        assertTrue(r, r.contains("<td>b.txt</td><td>3</td>"));
        assertTrue(r, r.contains("<td>deeper</td><td>&nbsp;</td><td>DIR</td>"));

        r = post("page=filesys&basedir=" + enc(new File(dir, "sub")) + "&action=open&key=..");
        assertTrue(r, r.contains("name=\"basedir\" value=\"" + dir + "\""));
        assertTrue(r, r.contains("<td>a.txt</td>"));

        // a folder name is HTML text in the page
        new File(dir, "R&D").mkdir();
        // The & in the folder name is escaped as &amp; in the basedir field, both after opening
        // the folder and on the create form.
        assertTrue(post(base + "&action=open&key=IR%26D").contains("name=\"basedir\" value=\"" + dir + File.separator + "R&amp;D\""));
        r = post("page=filesys&basedir=" + enc(new File(dir, "R&D")) + "&action=create");
        assertTrue(r, r.contains("name=\"basedir\" value=\"" + dir + File.separator + "R&amp;D\""));
    }

    @Test
    public void createRenameAndDelete() throws Exception {
        assertTrue(post(base + "&action=create").contains("name=\"operation\" value=\"create\""));
        post(base + "&operation=create&action=ok&value=made");
        assertTrue(new File(dir, "made").isDirectory());

        assertTrue(post(base + "&action=rename&key=Ia.txt").contains("Rename a.txt"));
        // No key here: the item renamed is the one the previous post chose in this session.
        String r = post(base + "&operation=rename&action=ok&value=c.txt");
        assertTrue(r, r.contains("<td>c.txt</td><td>5</td>"));
        assertEquals("hello", read("c.txt"));
        assertFalse(new File(dir, "a.txt").exists());

        // Delete first asks for confirmation; only action yes performs it.
        assertTrue(post(base + "&action=delete&key=Ic.txt").contains("Delete the selected items?"));
        post(base + "&operation=delete&action=yes");
        assertFalse(new File(dir, "c.txt").exists());

        post(base + "&action=delete&key=Isub");
        // The folder sub still holds files; it goes when subdirectories=y is sent with the
        // confirmation.
        post(base + "&operation=delete&action=yes&subdirectories=y");
        assertFalse(new File(dir, "sub").exists());
    }

    @Test
    public void copyAndMoveIntoAnotherFolder() throws Exception {
        write("sub/a.txt", "old");
        String r = send("application/x-www-form-urlencoded", base + "&action=copy&key=Ia.txt");
        assertEquals("text/html", TestServer.header(r, "Content-Type"));
        assertTrue(r, r.contains("&value=Isub\">sub</a>"));
        r = post(base + "&operation=copy&action=ok&nbasedir=" + enc(dir));
        // A target folder nbasedir equal to the source folder is refused.
        assertTrue(r, r.contains("Cannot copy to the same directory."));

        String into = base + "&nbasedir=" + enc(dir) + "&value=Isub";
        // action open with a value moves the target picker into sub, which then shows in the
        // nbasedir field.
        r = post(into.replace("&value", "&operation=copy&action=open&value"));
        assertTrue(r, r.contains("name=\"nbasedir\" value=\"" + new File(dir, "sub") + "\""));
        String to = base + "&nbasedir=" + enc(new File(dir, "sub"));
        r = post(to + "&operation=copy&action=ok");
        assertTrue(r, r.contains("Item " + new File(dir, "sub/a.txt") + " already exists."));
        post(to + "&operation=copy&action=ok&overwrite=y");
        assertEquals("hello", read("sub/a.txt"));
        assertEquals("hello", read("a.txt"));

        write("sub/a.txt", "old");
        post(base + "&action=move&key=Ia.txt");
        r = post(to + "&operation=move&action=ok");
        assertTrue(r, r.contains("Item " + new File(dir, "sub/a.txt") + " already exists."));
        // Move follows the same overwrite rule, but the source is gone afterwards.
        post(to + "&operation=move&action=ok&overwrite=y");
        assertEquals("hello", read("sub/a.txt"));
        assertFalse(new File(dir, "a.txt").exists());

        // a move the file system refuses is an error, and the item stays
        write("c.txt", "see");
        // The target name c.txt is taken by a folder that is not empty, so the move fails even
        // with overwrite.
        new File(dir, "sub/c.txt").mkdir();
        write("sub/c.txt/d.txt", "dee");
        post(base + "&action=move&key=Ic.txt");
        r = post(to + "&operation=move&action=ok&overwrite=y");
        assertTrue(r, r.contains("Unable to move " + new File(dir, "c.txt") + " to " + new File(dir, "sub/c.txt") + "."));
        assertEquals("see", read("c.txt"));
    }

    @Test
    public void uploadAndDownload() throws Exception {
        assertTrue(post(base + "&action=upload").contains("enctype=\"multipart/form-data\""));
        String b = "--XyZ\r\nContent-Disposition: form-data; name=\"";
        // The file part is named key, the same field that holds the selected item in the other
        // operations.
        String r = TestServer.body(send("multipart/form-data; boundary=XyZ", b + "page\"\r\n\r\nfilesys\r\n"
            + b + "operation\"\r\n\r\nupload\r\n" + b + "action\"\r\n\r\nok\r\n" + b + "basedir\"\r\n\r\n" + dir + "\r\n"
            + b + "key\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nuploaded\r\n--XyZ--\r\n"));
        assertTrue(r, r.contains("<td>up.txt</td><td>8</td>"));
        assertEquals("uploaded", read("up.txt"));

        // into a folder that is gone: the upload form again with the error
        r = TestServer.body(send("multipart/form-data; boundary=XyZ", b + "page\"\r\n\r\nfilesys\r\n"
            + b + "operation\"\r\n\r\nupload\r\n" + b + "action\"\r\n\r\nok\r\n" + b + "basedir\"\r\n\r\n" + dir + "/gone\r\n"
            + b + "key\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nuploaded\r\n--XyZ--\r\n"));
        // The error names a move, so the received file is moved into basedir as a separate step,
        // and that step fails here.
        assertTrue(r, r.contains("Unable to move ") && r.contains("enctype=\"multipart/form-data\""));

        // Export is a GET in the same session. The file comes back as text/plain, with its content
        // as the body.
        r = TestServer.get("/admin?" + base + "&action=export&key=up.txt", AUTH, cookie);
        assertEquals("text/plain", TestServer.header(r, "Content-Type"));
        assertEquals("uploaded", TestServer.body(r));
    }
}
