package stec.iws;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

import org.junit.Test;

/** The start command, and servers whose root or settings differ from the shipped ones. */
public class StartTest {

    @Test
    public void theStartEndsWithTheEvaluationNotice() throws Exception {
        // Runs in a separate JVM because the real start includes the evaluation check that
        // TestServer skips. It must still exit with 0.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                                       "-cp", System.getProperty("java.class.path"), "stec.iws.iws", "server").start();
        String out = new String(p.getInputStream().readAllBytes());
        String err = new String(p.getErrorStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertTrue(out, out.contains("Application/Web Server Version 1.10.0"));
        assertTrue(err, err.contains("evaluation period is over"));
    }

    @Test
    public void foldersAreForbiddenWithoutListing() throws Exception {
        File root = TestServer.root();
        TestServer.write(root, "wwwroot/empty/x.txt", "x");
        TestServer.start(root);
        try {
            // The folder holds a file but the response is still 403.
            assertTrue(TestServer.get("/empty/").startsWith("HTTP/1.1 403 "));
        }
        finally {
            TestServer.stop();
        }
    }

    @Test
    public void aZipArchiveIsTheServerRoot() throws Exception {
        File root = TestServer.root();
        TestServer.write(root, "wwwroot/dir/in.txt", "inside the archive");
        File zip = File.createTempFile("root", ".zip");
        Path base = root.toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             var files = Files.walk(base)) {
            for (Path p : (Iterable<Path>)files::iterator) {
                // Only files get entries. Their paths imply the folders.
                if (Files.isDirectory(p)) continue;
                // Zip entry names use '/', so Windows separators are replaced.
                out.putNextEntry(new ZipEntry(base.relativize(p).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(p));
            }
        }
        TestServer.start(zip);
        try {
            String r = TestServer.get("/dir/in.txt");
            assertEquals("text/plain", TestServer.header(r, "Content-Type"));
            assertEquals("inside the archive", TestServer.body(r));
            assertTrue(TestServer.get("/dir/missing.txt").startsWith("HTTP/1.1 404 "));
            // "/" redirects to /index.html even when the root is an archive.
            assertEquals("/index.html", TestServer.header(TestServer.get("/"), "Location"));
        }
        finally {
            TestServer.stop();
        }
    }
}
