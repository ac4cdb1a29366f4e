/*
 * Calls the three monitor event handlers directly, with no server running. Each handler is built,
 * given a parameter table from params, and sent events through notifyEvent; the file and database
 * handlers are then closed with destroy before their output is read. The file handler writes to a
 * temporary folder and the database handler to an in-memory H2 database. The e-mail handler talks
 * to a one-off SMTP responder on a loopback port, which runs on its own thread.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MonitorEventHandlerTest
{
    /**
     * Turns alternating names and values into a table of one-element String arrays; for example
     * params("a", "1") gives {a=["1"]}. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    static Hashtable params(String... keysAndValues)
    {
        Hashtable result = new Hashtable();
        for (int i = 0; i < keysAndValues.length; i += 2)
            result.put(keysAndValues[i], new String[] {keysAndValues[i + 1]});
        return result;
    }

    @Test
    public void fileHandlerWritesOneLinePerSubjectWithinTheInterval() throws Exception
    {
        Path dir = Files.createTempDirectory("monitor");
        FileMonitorEventHandler handler = new FileMonitorEventHandler();
        // With event_interval 5, a repeated subject inside the interval is expected to be dropped.
        handler.init(params("basedir", dir.toString(), "log_rollover_interval", "none", "event_interval", "5"));
        handler.notifyEvent("disk", "full");
        handler.notifyEvent("cpu", "busy");
        handler.notifyEvent("disk", "full again");
        handler.destroy();

        // The second "disk" event arrives within the interval, so only two lines are expected, in
        // the order they were sent.
        List<String> lines = Files.readAllLines(dir.resolve("monitor.log"));
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith("]: disk: Monitor event: full"));
        assertTrue(lines.get(1), lines.get(1).endsWith("]: cpu: Monitor event: busy"));
    }

    @Test
    public void databaseHandlerWritesARow() throws Exception
    {
        // The open connection keeps the in-memory database alive for the handler's own connection.
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:monitor"))
        {
            TestServer.schema(con);

            DatabaseMonitorEventHandler handler = new DatabaseMonitorEventHandler();
            handler.init(params("driver", "org.h2.Driver", "url", "jdbc:h2:mem:monitor"));
            handler.notifyEvent("disk", "full");
            handler.destroy();

            // The Server column holds the subject, and the message gets the prefix "Monitor event:
            // ".
            ResultSet rs = con.createStatement().executeQuery("SELECT Server, Message, Date_Time FROM MonitorEventLog");
            assertTrue(rs.next());
            assertEquals("disk", rs.getString(1));
            assertEquals("Monitor event: full", rs.getString(2));
            assertNotNull(rs.getTimestamp(3));
            // Exactly one row must exist.
            assertFalse(rs.next());
        }
    }

    // One SMTP session on loopback; returns every line the client sent.
    static String receiveMail(ServerSocket server) throws Exception
    {
        // Accepts one client and greets it with 220. Every command gets 250 except DATA, which
        // gets 354 and is followed by message lines up to a lone ".", and QUIT, which gets 221 and
        // ends the session. Every line received is recorded with '\n', including the message
        // itself.
        try (Socket s = server.accept())
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintStream out = new PrintStream(s.getOutputStream(), true);
            StringBuffer got = new StringBuffer();
            boolean data = false;
            String line;
            out.print("220 test\r\n");
            // A null line means the client closed the connection before sending QUIT.
            while ((line = in.readLine()) != null)
            {
                got.append(line).append('\n');
                if (data)
                {
                    if (line.equals("."))
                    {
                        data = false;
                        out.print("250 ok\r\n");
                    }
                }
                else if (line.equals("DATA"))
                {
                    data = true;
                    out.print("354 go\r\n");
                }
                else if (line.equals("QUIT"))
                {
                    out.print("221 bye\r\n");
                    break;
                }
                else
                    out.print("250 ok\r\n");
            }
            return got.toString();
        }
    }

    @Test
    public void emailHandlerSendsOneMailPerEvent() throws Exception
    {
        // Port 0 picks a free port, the backlog is 1, and the socket is bound only to loopback.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The responder runs on its own thread so the handler's blocking SMTP exchange has a
            // peer; get waits at most 10 seconds for the recorded lines.
            FutureTask<String> mail = new FutureTask<>(() -> receiveMail(server));
            new Thread(mail).start();

            EMailMonitorEventHandler handler = new EMailMonitorEventHandler();
            handler.init(params("email_server", "127.0.0.1:" + server.getLocalPort(), "email_address", "ops@example.com"));
            handler.notifyEvent("disk", "full");

            String got = mail.get(10, TimeUnit.SECONDS);
            assertTrue(got, got.contains("RCPT TO:<ops@example.com>\n"));
            assertTrue(got, got.contains("\nSubject: Server monitor event\n"));
            // The event line, the lone "." and QUIT must be the last lines of the exchange.
            assertTrue(got, got.matches("(?s).*\n\\[[^\n]+\\]: disk: Monitor event: full\n\\.\nQUIT\n"));
        }
    }

    @Test
    public void emailHandlerNeedsAnAddress() throws Exception
    {
        EMailMonitorEventHandler handler = new EMailMonitorEventHandler();
        handler.init(params("email_server", "127.0.0.1:1"));
        // The missing address is expected to be reported by notifyEvent, not by init.
        Exception e = assertThrows(Exception.class, () -> handler.notifyEvent("disk", "full"));
        assertEquals("monitor_event_handler_email_address was not specified.", e.getMessage());
    }
}
