package stec.iws;

import java.io.*;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.*;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Starts the server behind its evaluation check: the steps of iws.startServer
 * after checkEvaluation(), on a copy of the shipped server root and a free
 * loopback port, then iws.run() in a thread. stop() is iws.destroy() in
 * service mode, which does not exit.
 */
public class TestServer {

    /**
     * Set anew by each start() to a free port.
     */
    static int port;

    /** A fresh copy of the shipped server root. */
    static File root() throws IOException {
        Path target = Files.createTempDirectory("iws");
        // Relative to the working directory, so tests must run where "server" is. Files.walk gives
        // each folder before its contents, so folders exist before their files are copied.
        Path source = Paths.get("server");
        try (var paths = Files.walk(source)) {
            for (Path p : (Iterable<Path>)paths::iterator)
                Files.copy(p, target.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        return target.toFile();
    }

    /** Sets keys of a config/*.ini file: config(root, "iws.ini", "shell", "y", ...). */
    static void config(File root, String ini, String... pairs) throws IOException {
        File file = new File(root, "config/" + ini);
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) { p.load(in); }
        // Arguments are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        // store() rewrites the file in its own order, without the old comments.
        for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
        try (OutputStream out = new FileOutputStream(file)) { p.store(out, null); }
    }

    static void write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        // Creates missing folders, so nested paths such as wwwroot/dir/in.txt work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
    }

    private static Object call(String name) throws Exception {
        Method m = iws.class.getDeclaredMethod(name);
        // Lets the no-argument static methods of iws be called whatever their access.
        m.setAccessible(true);
        return m.invoke(null);
    }

    /**
     * args is a one-element out parameter. "a.B?x=1" creates a.B and puts the decoded x=1 into
     * args[0]; with no '?', an empty table.
     */
    private static Object create(String classAndParams, Hashtable[] args) throws Exception {
        int i = classAndParams.indexOf('?');
        args[0] = i == -1 ? new Hashtable() : Utils.decodeParameters(classAndParams.substring(i + 1));
        return Class.forName(i == -1 ? classAndParams : classAndParams.substring(0, i)).getDeclaredConstructor().newInstance();
    }

    /** What iws.startServer does after checkEvaluation(). */
    static void start(File base) throws Exception {
        // These are statics left over from the previous test's server. serviceMode keeps destroy()
        // from exiting.
        iws.shuttingDown = false;
        iws.serviceMode = true;
        iws.startTime = System.currentTimeMillis();
        iws.basePath = base.getCanonicalPath();
        // A base ending in .zip or .jar, in any case, is served from inside the archive.
        iws.isArchive = iws.basePath.toLowerCase().endsWith(".zip") || iws.basePath.toLowerCase().endsWith(".jar");
        iws.pathList = new String[0];
        iws.handlers = new java.util.Vector();
        call("loadServerConfig");
        call("loadSessionConfig");
        call("loadLoggerConfig");
        iws.shutdownDelay = 1000;
        iws.mimetypes = Utils.load("./config/mimetypes.ini");
        iws.messages = Utils.load("./config/messages.ini");
        iws.aliases = Utils.load("./config/aliases.ini");
        iws.servlets = Utils.load("./config/servlets.ini");
        iws.servlet_contexts = Utils.load("./config/contexts.ini");
        iws.hosts = Utils.load("./config/hosts.ini");
        iws.locales = Utils.load("./config/locales.ini");
        if (iws.securityEnabled) {
            iws.resources = Utils.load("./config/resources.ini");
            iws.realms = Utils.load("./config/realms.ini");
        }
        iws.pathList = Utils.loadEnvLines();
        call("loadConnectionPools");

        Hashtable[] args = new Hashtable[1];
        Logger logger = (Logger)create(iws.loggerClass, args);
        logger.init(args[0]);
        iws.logger = logger;
        // Daemon threads, so they never keep the JVM alive. An interval of 0 or less starts none.
        if (logger.interval > 0) daemon(logger);
        SessionStore store = (SessionStore)create(iws.sessionStoreClass, args);
        store.init(args[0]);
        iws.sessionStore = store;
        if (iws.sessionInterval > 0) daemon(store);
        iws.messagesPage = Utils.getItem("./html/messages.html");

        iws.handlerCount = iws.connections;
        iws.busyCount = 0;
        iws.threadGroup = new ThreadGroup("RequestHandlers");
        for (int i = 0; i < iws.connections; i++) {
            RequestHandler handler = new RequestHandler();
            new Thread(iws.threadGroup, handler).start();
            iws.handlers.addElement(handler);
        }
        iws.plainSocketHandler = (SocketHandler)create(iws.plainSocketHandlerClass, args);
        iws.plainSocketHandler.init(args[0]);
        if (iws.secureSocketHandlerClass != null) {
            iws.secureSocketHandler = (SocketHandler)create(iws.secureSocketHandlerClass, args);
            iws.secureSocketHandler.init(args[0]);
        }
        // Port 0 asks the system for a free port, which is released here before the server binds
        // it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        iws.port = port;
        if (iws.sslEnabled) {
            if (iws.secureSocketHandler == null)
                throw new Exception(new stec.util.LocalStrings("stec.iws.LocalStrings")
                                    .getLocalString("err.was_not_specified", "secure_socket_handler"));
            // Bound to loopback only.
            iws.serverSocket = iws.secureSocketHandler.getServerSocket(port, iws.backlog, "127.0.0.1");
        }
        else
            iws.serverSocket = iws.plainSocketHandler.getServerSocket(port, iws.backlog, "127.0.0.1");
        logger.log(new stec.util.LocalStrings("stec.iws.LocalStrings").getLocalString("msg.server_was_started"));
        call("loadPreloadServlets");
        // run() blocks, so it gets its own thread. Its exceptions can only be printed.
        Thread runner = new Thread(() -> { try { iws.run(); } catch (Exception e) { e.printStackTrace(); } });
        runner.start();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static void stop() {
        iws.destroy();
        // start() sets this only when a handler class is configured. Without clearing it, a later
        // start without a handler would reuse the old one, and the ssl check would not throw.
        iws.secureSocketHandler = null;
    }

    /** Sends raw request text and returns the whole response (the connection is closed after it). */
    static String send(String raw) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(raw.getBytes("ISO-8859-1"));
            return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
        }
    }

    /** GET of a path with extra header lines, on a connection closed after it. */
    static String get(String path, String... headers) throws IOException {
        // Host is required by HTTP/1.1.
        StringBuilder sb = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n");
        for (String h : headers) sb.append(h).append("\r\n");
        // Connection: close makes the server close the socket, which ends readAllBytes in send().
        return send(sb.append("Connection: close\r\n\r\n").toString());
    }

    /** Creates the tables of the shipped server/schema.sql. */
    static void schema(java.sql.Connection con) throws Exception {
        String schema = new String(Files.readAllBytes(Paths.get("server/schema.sql")));
        // Strips "--" comments up to the end of the line, then runs each ';'-separated piece.
        // Blank pieces, such as the one after the last ';', are skipped.
        for (String sql : schema.replaceAll("--[^\n]*", "").split(";"))
            if (sql.trim().length() > 0)
                con.createStatement().execute(sql);
    }

    static String body(String response) {
        // The +4 skips the blank line between headers and body.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    static String header(String response, String name) {
        for (String line : response.substring(0, response.indexOf("\r\n\r\n")).split("\r\n"))
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        return null;
    }
}
