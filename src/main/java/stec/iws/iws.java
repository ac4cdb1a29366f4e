/*
 * Boots and runs a multi-threaded socket server from static state. init prints the banner and
 * calls startServer, which runs the trial check and resolves the base path. It then reads iws.ini,
 * session.ini and logger.ini into static fields and loads the lookup tables, connection pools,
 * logger and session store. Next it starts a pool of RequestHandler threads, creates the socket
 * handlers and opens the listening socket. run accepts connections and passes each socket to an
 * idle handler from the shared handlers vector, or starts a new one up to maxConnections, counting
 * handlerCount and busyCount under the vector's lock. destroy tears everything down once and may
 * exit the JVM, so startServer must finish before run is called.
 */
package stec.iws;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import stec.lang.DString;
import stec.sql.ConnectionPoolManager;
import stec.util.LocalStrings;

/**
 * Internet server main class.
 *
 */
public class iws {

  // Copyright string
  private static final String	copyrightNotice = "Copyright (c) 1998-2001 Examplesoft. All rights reserved.";

  // Local Strings Storage
  private static LocalStrings	localStrings = new LocalStrings("stec.iws.LocalStrings");

  // Product
  private static final String	serverName      = "Examplesoft Internet Server";
  private static final String	versionNumber   = "1.10.0";
  private static final String releaseDate    = "01/28/2001";
  private static final String	previewLabel    = "Preview Release";
  private static final String	binaryLabel     = "Binary Release";
  /**
   * Shown in the banner and returned by getServerVersion; the binary label is declared but only
   * the preview label is used.
   */
  private static final String	releaseStatus   = previewLabel;

  // Evaluation
  private static final int		evaluationDays       = 90;
  /**
   * Length of the window, counted from releaseDate, that checkEvaluationPeriod uses to decide
   * whether this build may still run at all.
   */
  private static final int		evaluationCheckDays  = 180;
  /**
   * Extra days past a record's expiry during which the server still starts but prints a countdown
   * notice instead of exiting.
   */
  private static final int		trialWarningDays     = 30;
  /**
   * 86,400,000 fits in an int, but the field is long, so products such as
   * evaluationDays*millisPerDay are computed in long arithmetic.
   */
  private static final long		millisPerDay         = 24 * 60 * 60 * 1000;
  /**
   * Expiry timestamps in the marker file are written and parsed as base-36 text with this radix,
   * so both sides must agree.
   */
  private static final int		radix                = 36;
  /**
   * Each byte of the marker text is XORed with this mask on write and XORed again on read, which
   * restores the original bytes.
   */
  private static final char		xorMask              = 0x0080;
  /**
   * A marker record matches only if its decoded text equals this string exactly, so changing the
   * version or release date makes old records unrecognised and a fresh record gets appended.
   */
  private static final String	evaluationMarker     = serverName + " " + versionNumber + " " + releaseDate;

  // Banner
  private final static String bannerText =
    "Examplesoft (R) "
    +"Application/Web Server"+" Version "+versionNumber+" "+releaseDate+" "+releaseStatus+"\n"
    +"Copyright (C) Examplesoft 1998-2001. All rights reserved.\n";

  // Usage
  private final static String usageText =
    "Syntax: iws [< archive>|<path>]";

  /** Mimetype Table */
  public static Hashtable		mimetypes;
  /** Messages Table */
  public static Hashtable		messages;
  /** Aliases Table */
  public static Hashtable		aliases;
  /** Servlets Table */
  public static Hashtable		servlets;
  /** ServletContexts Table */
  public static Hashtable		servlet_contexts;
  /** Hosts Table */
  public static Hashtable		hosts;
  /** Locales Table */
  public static Hashtable		locales;
  /** ResourceStringsManager Table */
  public static Hashtable		resources;
  /** Realms Table */
  public static Hashtable		realms;
  /** iws.ini configuration: Enable security administration flag  */
  protected static boolean	securityEnabled;
  /** request handler thread group */
  protected static ThreadGroup  	threadGroup;
  /** handlers ready for duty */
  protected static Vector		handlers;
  /** base directory or archive path */
  protected static String	basePath;
  /** iws.ini configuration: TempDirectory */
  protected static String	tempDirectory;
  /** iws.ini configuration: ContextDirectory */
  protected static String	contextDirectory;
  /** archive presence indicator */
  protected static boolean	isArchive;
  /** iws.ini configuration: Admin user name */
  protected static String	username;
  /** iws.ini configuration: Admin password */
  protected static String	password;
  /** iws.ini configuration: connection port */
  protected static int		port;
  /** iws.ini configuration: initial number of connections to establish */
  protected static int		connections;
  /** iws.ini configuration: maximum number of connections */
  protected static int          maxConnections;
  /** Current handler count */
  protected static int		handlerCount;
  /** Number of busy handlers */
  protected static int		busyCount;
  /** iws.ini configuration: client timeout */
  protected static int		timeout;
  /** iws.ini configuration: shutdown delay timeout */
  protected static int		shutdownDelay;
  /** iws.ini configuration: keep alive flag */
  protected static boolean	keepAlive;
  /** iws.ini configuration: connection alive maximum in seconds */
  protected static int		keepAliveTimeout;
  /** connection alive timeout in milliseconds */
  protected static int          keepAliveTimeoutMillis;
  /** iws.ini configuration: maximum number of requests per keep alive connection */
  protected static int		keepAliveRequests;
  /** iws.ini configuration: maximum number of connections waiting to be accepted */
  protected static int          backlog;
  /** socket server */
  protected static ServerSocket   	serverSocket;
  /** iws.ini configuration: service names for default request */
  protected static String[]     defaultServlets;
  /** iws.ini configuration: Servlet Shell enability flag */
  protected static boolean	shellEnabled;
  /** iws.ini configuration: Directory browsing enability flag */
  protected static boolean	directoryEnabled;
  /** iws.ini configuration: DNS lookup flag */
  protected static boolean	dnsLookup;
  /** iws.ini configuration: Allow remote administration flag */
  protected static boolean	remoteAdmin;
  /** iws.ini configuration: Servlet chaining flag */
  protected static boolean	servletChaining;
  /** Environment entries */
  protected static String[]	pathList;
  /** Read environment entries from ./config/env.ini, as no -Denv file is named */
  protected static boolean	useConfigEnv = System.getProperty("env") == null;
  /** Command line arguments */
  protected static String[]	arguments;
  /** iws.ini configuration: preload servlets at startup */
  protected static String	preloadServlets;
  /** Cache for Messages Page */
  protected static String       messagesPage;
  /** logger.ini configuration: log errors (default = true) */
  protected static boolean	logErrors = true;
  /** logger.ini configuration: log server events */
  protected static boolean	logEvents;
  /** logger.ini configuration: log access */
  protected static boolean	logAccess;
  /** Logger Instance */
  protected static Logger       logger;
  /** logger.ini configuration: Logger class & initialization arguments */
  protected static String	loggerClass;
  /** logger.ini configuration: list of exceptions to ignore */
  protected static String[]	ignoredExceptions;
  /** Session Store */
  protected static SessionStore		sessionStore;
  /** session.ini configuration: SessionStore class & initialization arguments */
  protected static String			sessionStoreClass;
  /** session.ini configuration: Session Store examination interval */
  protected static long			sessionInterval;
  /** session.ini configuration: Session timeout */
  protected static long			sessionTimeout;
  /** session.ini configuration: Session ID Source */
  protected static int			sessionSource;
  /** session.ini configuration: Cookie name */
  protected static String			cookieName;
  /** session.ini configuration: Cookie comment */
  protected static String			cookieComment;
  /** session.ini configuration: Cookie domain */
  protected static String			cookieDomain;
  /** session.ini configuration: Cookie path */
  protected static String			cookiePath;
  /** session.ini configuration: Cookie Max-Age */
  protected static int			cookieMaxAge;
  /** session.ini configuration: Cookie secure flag */
  protected static boolean		cookieSecure;
  /** iws.ini configuration: Connection Pool examination interval */
  protected static long			poolInterval;
  /** iws.ini configuration: IP address to bind socket to */
  protected static String			bindAddress;

  /** program exit code */
  private static int			exitCode = 0;

  /** Server start time */
  protected static long	startTime;

  /** iws.ini configuration: SSL enabled flag */
  protected static boolean	sslEnabled;

  /** iws.ini configuration: plain socket handler class name */
  protected static String	plainSocketHandlerClass;
  /** plain socket handler */
  protected static SocketHandler	plainSocketHandler;
  /** iws.ini configuration: secure socket handler class name */
  protected static String	secureSocketHandlerClass;
  /** secure socket handler */
  protected static SocketHandler	secureSocketHandler;

  /** root servlet context */
  protected static ServletContextImpl  	rootContext;

  /** Shutdown flag */
  protected static boolean			shuttingDown = false;
  /** Service Mode flag */
  protected static boolean                      serviceMode = false;
  /** Shutdown hook flag */
  private static boolean                        shutdownHookAdded = false;

  /** Shell entry point
   * @param args arguments accepted on command line
   * @exception Exception a fatal error has occurred
   */
  public static void main(String args[]) throws Exception {
    // Any Throwable from startup or the accept loop is logged, and the finally block always runs
    // destroy.
    try {
      init(args);
      run();
    }
    catch (Throwable e) {
      log(e);
    }
    finally {
      // destroy itself calls System.exit when not in service mode and no shutdown hook exists.
      // When the hook is installed, destroy returns and the exit below fires the hook, whose
      // second destroy call returns at once.
      destroy();
    }
    if (!serviceMode)
      System.exit(exitCode);
  }

  /** Main server initialization */
  public static void init() throws Exception {
    // An empty argument array makes startServer fall back to "." as the base path.
    init(new String[0]);
  }

  /** Main server initialization */
  public static void init(String args) throws Exception {
    // Empty or whitespace-only input counts as no argument; otherwise the whole trimmed string
    // becomes one argument, so a path containing spaces is not split.
    String arg = args.trim();
    String[] array;
    if (arg.length() == 0)
      array = new String[0];
    else {
      array = new String[1];
      array[0] = arg;
    }
    init(array);
  }

  /** Main server initialization */
  public static void init(String args[]) throws Exception {

    // startServer uses arguments[0] only when exactly one argument is present; any other count
    // selects ".".
    arguments = args;

    // Printed before any checks run, so it appears even when the trial check or configuration
    // loading ends startup.
    System.out.println(bannerText);

    // initiate server functions
    startServer();

  }

  /** Main server loop */
  public static void run() throws Exception {

    // Reused for each accepted connection; ownership passes to a RequestHandler or the socket is
    // closed here.
    Socket	socket = null;
    // Kept so that an accept failure can be rethrown after the loop when it was not caused by
    // shutdown.
    SocketException lastException = null;

    // The loop ends either when destroy sets shuttingDown or when accept fails, which is what
    // closing serverSocket in destroy causes.
    while(!shuttingDown) {
      // listen and accept new connections
      try {
        // Blocks until a client connects or the socket is closed.
        socket = serverSocket.accept();
      }
      catch (SocketException e) {
        // The exception is saved and the loop left; the check after the loop decides whether it
        // was an expected shutdown.
        lastException = e;
        break;
      }
      // Re-checked because destroy may have set the flag while accept was blocked.
      if (!shuttingDown)
        // pass the socket for processing to some handler
        synchronized(handlers) {
          // Idle handlers are handlerCount minus busyCount. For example, with 25 handlers all
          // busy, zero are idle, so a new one is started unless 25 already reaches maxConnections.
          if (handlerCount - busyCount == 0) {
            if(handlerCount >= maxConnections) {
              // too many connections
              try { socket.close(); } catch (Exception ex) {}
              // continue skips the busyCount increment, because this connection was refused.
              continue;
            }
            else {
              // no idle handlers, start a new one
              handlerCount++;
              // handlerCount was raised first so the limit check for the next connection counts
              // this handler. The socket is assigned before its thread starts.
              RequestHandler handler = new RequestHandler();
              handler.assignSocket(socket);
              new Thread(threadGroup, handler).start();
            }
          }
          else {
            // take the first idle handler
            RequestHandler handler = (RequestHandler)handlers.elementAt(0);
            // Idle handlers are taken from the front of the vector in FIFO order.
            handlers.removeElementAt(0);
            // pass the socket to it
            handler.assignSocket(socket);
          }
          // Counted for both the reused and the newly started handler; destroy polls this count
          // down to zero before stopping threads.
          busyCount++;
        }
    }

    // handle exceptional situations
    if (!shuttingDown) {
      // Reaching here without shuttingDown means accept failed on its own; the error is thrown so
      // main logs it and runs destroy.
      if (lastException != null)
        throw lastException;
      else
        throw new Exception(localStrings.getLocalString
                            ("err.socket_listener_exited_without_shutdown"));
    }

  }

  /** Main server cleanup */
  public static synchronized void destroy() {

    // The synchronized method plus this flag make teardown run once; later calls from main,
    // shutdown or the JVM hook return immediately.
    if (shuttingDown)
      return;
    else
      shuttingDown = true;

    // Closing the socket makes the blocked accept in run throw, which ends the accept loop.
    if(serverSocket != null) {
      // stop accepting incoming connections on the socket
      try {serverSocket.close();}
      catch(Exception e) {log(e);}
      // Cleared so that a restart in the same JVM begins from a null socket.
      serverSocket = null;
    }

    // threadGroup is null if startup failed before handler threads were created, and then the wait
    // and stop are skipped.
    if(threadGroup != null) {
      try {
        // -1 is the only negative value loadServerConfig keeps, and it means wait with no time
        // limit for busy handlers to finish.
        if(shutdownDelay == -1)
          // wait for all handlers to go off duty w/o time out
          while(busyCount > 0)
            try {Thread.sleep(1000);} catch(InterruptedException e) {}
        else {
          // wait for all handlers to go off duty w/ a time out
          long stopTime = System.currentTimeMillis() + shutdownDelay;
          // Polls once a second until busyCount reaches zero or the delay ends; with the default
          // 60000 ms that is at most about a minute.
          while(System.currentTimeMillis() < stopTime && busyCount > 0)
            try {Thread.sleep(1000);} catch(InterruptedException e) {}
        }
      }
      catch(Exception e) {log(e);}
      // Any handler thread still running after the wait is stopped by force through its group.
      try {threadGroup.stop();}
      catch(Exception e) {log(e);}
      threadGroup = null;
    }

    // Socket handlers are destroyed only after request threads have stopped, so no handler is
    // mid-request when they go.
    if (plainSocketHandler != null) {
      try {plainSocketHandler.destroy();}
      catch(Exception e) {log(e);}
    }

    if (secureSocketHandler != null) {
      try {secureSocketHandler.destroy();}
      catch(Exception e) {log(e);}
    }

    // rootContext is set only by loadPreloadServlets when a preload list exists; otherwise this
    // step is skipped.
    if (rootContext != null) {
      try {
        ServletManager.unloadServlets(rootContext);
      }
      catch(Exception e) {log(e);}
    }
    try {
      // Unloads every servlet context, including ones created on demand after startup.
      ServletContextManager.unloadAll();
    }
    catch(Exception e) {log(e);}

    // The field is cleared on both paths, so a failing destroy still leaves no stale store for a
    // restart.
    if (sessionStore != null) {
      try {sessionStore.destroy();}
      catch(Exception e) {
        sessionStore = null;
        log(e);
      }
      sessionStore = null;
    }

    // Realms, then JDBC pools, are released after the servlets that might still use them have been
    // unloaded.
    try {RealmManager.unloadAll();}
    catch(Exception e) {log(e);}

    try {ConnectionPoolManager.destroyAllConnectionPools();}
    catch(Exception e) {log(e);}

    // Logged while the configured logger still exists, so the message reaches it instead of the
    // console.
    log(localStrings.getLocalString("msg.server_was_stopped"));

    // After this block logger is null, and later log calls fall back to System.out and System.err.
    if (logger != null) {
      try {logger.destroy();}
      catch(Exception e) {
        logger = null;
        log(e);
      }
      logger = null;
    }

    // With a shutdown hook installed this returns instead, leaving the exit to main or to the JVM
    // shutdown already in progress.
    if (!serviceMode && !shutdownHookAdded)
      System.exit(exitCode);

  }

  /**
   * Lets callers stop the server with a chosen process exit code.
   */
  public static void shutdown(int code) {
    // Stored before destroy so that whichever System.exit runs afterwards uses this code.
    iws.exitCode = code;
    destroy();
  }

  /** Common exception logging */
  public static void log(Throwable e, String s) {
    // Logging failures are caught and printed, so a log call never throws to its caller.
    try {
      // The console fallback applies before a logger is installed and after destroy has cleared
      // it.
      if (logger == null) {
        // Reflection wraps errors in InvocationTargetException; unwrapping the chain prints the
        // real cause rather than the wrapper.
        Throwable ex = e;
        while(ex instanceof InvocationTargetException) {
           ex = ((InvocationTargetException) ex).getTargetException();
        }
        // A null or empty message prints nothing, so log(e) produces just the stack trace.
        if (s != null && s.length() > 0) {
          System.err.println(s);
        }
        ex.printStackTrace(System.err);
      }
      else {
        // The configured logger receives the original, still-wrapped exception and the message.
        logger.log(e, s);
      }
    }
    catch(Exception ex) {
      ex.printStackTrace(System.err);
    }
  }

  /** Common message logging */
  public static void log(String s) {
    // Same fallback rule as the Throwable variant: console when no logger is installed.
    try {
      if (logger == null) {
        System.out.println(s);
      }
      else {
        logger.log(s);
      }
    }
    catch(Exception ex) {
      // Errors thrown by the logger are printed to stderr and swallowed.
      ex.printStackTrace(System.err);
    }
  }

  /** Common message logging */
  public static void log(Throwable e) {
    // The empty message means only the stack trace is written when no logger exists.
    log(e, "");
  }

  /** Evaluation check */
  private final static void checkEvaluation() throws Exception {
    // Every exception inside this try ends in the -3 notice and exit code 0.
    try {
      // Prefix for the marker file name, so the name starts with a dot.
      String seq = ".";
      // Candidate directories tried in order; the last is the running Java home.
      String dir[] = {
        "c:/windows/system",
        "c:/winnt/system32",
        "/etc",
        "/var/tmp",
        System.getProperty("java.home")};
      File file = null;
      int i;
      boolean ok = false;
      String filename = null;

      // Picks the first directory that exists and is readable and writable, and whose marker file
      // is either absent or itself readable and writable.
      for (i=0; i<dir.length; i++) {
        file = new File(dir[i]);
        if(file.exists() && file.canRead() && file.canWrite()) {
          // The name includes user.name, so each operating-system user has a separate marker file.
          filename = dir[i]+"/"+seq+System.getProperty("user.name")+".font.properties";
          file = new File(filename);
          if(!file.exists()) {
            // preferred marker file does not exist
            ok = true;
            break;
          }
          else if(file.canRead() && file.canWrite()) {
            // found accessible marker file
            ok = true;
            break;
          }
        }
      }

      // No usable location was found, so startup cannot continue.
      if(!ok) {
        // could not find path for the marker file
        printEvaluationNotice(-3);
        System.exit(0);
      }

      // Read once and used for every comparison below so all checks agree on one instant.
      long current = System.currentTimeMillis();
      boolean recognized = false;

      // Only an existing file has records to scan; otherwise flow goes straight to creating the
      // first record.
      if(file.exists()) {
        // check date
        if(current < file.lastModified()) {
          // current date < marker file date
          printEvaluationNotice(-1);
          System.exit(0);
        }
        // loop for found licence record if present
        FileInputStream fis = new FileInputStream(file);
        int n;
        byte []b;
        String s;
        long expire1, expire2;

        // Each record starts with a length byte, and the loop ends at end of file; the record
        // format is described at the write below.
        while ((n = fis.read()) != -1) {
          // read expiration date
          b = new byte[n];
          n = fis.read(b);
          s = new String(b);
          // expire1 is an absolute time in milliseconds, decoded from base 36.
          expire1 = Long.parseLong(s, radix);
          // Adds the grace period: an expiry at day 90 allows starts until day 120.
          expire2 = expire1 + trialWarningDays*millisPerDay;
          // read and decode icense record
          n = fis.read();
          b = new byte[n];
          n = fis.read(b);
          // Reverses the XOR applied when the record was written.
          for(i=0; i<b.length; i++)
            b[i] ^= xorMask;
          s = new String(b, 0, n);
          // Records whose marker differs are skipped, so one file can hold records for several
          // builds.
          if(s.equals(evaluationMarker)) {
            // marker found, check expiration date
            if(current > expire2) {
              // beyond trialWarningDays grace period
              printEvaluationNotice(-1);
              System.exit(0);
            }
            else {
              // in grace period
              int serialDays = evaluationDays - (int)((expire1-current)/millisPerDay);
              // Below 1 only when more than 90 days remain, as with a clock earlier than the
              // record; 95 days left gives -5, which becomes 6.
              if(serialDays < 1) {
                // clock wound back
                serialDays *= -1;
                serialDays++;
              }
              // Days left including grace: 120 minus days used, so 95 days used leaves 25.
              int overflow = (evaluationDays + trialWarningDays) - serialDays;
              // Also enforces the release-based window, which may exit first.
              checkEvaluationPeriod(overflow);
              // Past the real expiry the countdown notice is shown; before it the standard notice
              // is shown.
              if(current > expire1)
                printEvaluationNotice(overflow);
              else
                printEvaluationNotice(-2);
            }
            // licence accepted
            recognized = true;
            break;
          }
        }
      } // end markerFile exists

      // Reached when the file is absent or holds no record for this marker, so a new evaluation
      // period starts now.
      if(!recognized) {
        // marker file does not exist or was not recognized
        checkEvaluationPeriod(evaluationDays + trialWarningDays);
        // append new license record to marker file
        FileOutputStream fos = new FileOutputStream(filename, true);
        // license record format:
        //
        // byte pad
        // byte expire[pad]
        // byte evaluationMarker.length()
        // byte evaluationMarker[evaluationMarker.length()]
        //
        // expire stored in base36, pad byte contains length of
        // following date string
        // evaluationMarker stored xorMask'ed

        String expire = Long.toString(current+evaluationDays*millisPerDay,radix);
        // The length byte lets the reader know how many digit bytes follow.
        fos.write(expire.length());
        fos.write(expire.getBytes());
        // write(int) stores only the low 8 bits, so the marker must stay shorter than 256 bytes to
        // round-trip.
        fos.write(evaluationMarker.length());
        // sequentially xor evaluation mark
        byte []b = evaluationMarker.getBytes();
        // The bytes are masked before writing, the same way the reader unmasks them.
        for (i=0; i<b.length; i++)
          b[i] ^= xorMask;
        fos.write(b);
        fos.close();
        // A fresh record always reports the standard notice, never a countdown.
        printEvaluationNotice(-2);
      }
    }
    catch (Exception e) {
      // log exception
      e.printStackTrace();
      // trouble
      printEvaluationNotice(-3);
      System.exit(0);
    }
  }

  /** Evaluation grace perdiod check */
  private final static void checkEvaluationPeriod(int days) throws Exception {

    // get threshold date
    DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    // overflow works out to days elapsed since releaseDate. For example, 200 days after release
    // gives 180 - (180 - 200) = 200.
    long current = System.currentTimeMillis();
    int overflow =
      evaluationCheckDays -
      (int)((formatter.parse(releaseDate).getTime()
            + evaluationCheckDays*millisPerDay
            - current)/millisPerDay);
    // A non-positive result means the clock is before the release date; it is negated and
    // incremented, as in checkEvaluation.
    if(overflow < 1) {
      // clock wound back
      overflow *= -1;
      overflow++;
    }

    // Exits if more than 210 days have passed since release, or if the days requested exceed what
    // remains of those 210. With 100 days elapsed, a request of 120 exceeds 110 and exits. The US
    // MM/dd/yyyy parse above must match releaseDate's format, or the caller's catch exits.
    if(overflow > evaluationCheckDays+trialWarningDays
       || days > (evaluationCheckDays+trialWarningDays) - overflow) {
      // beyond end of evaluation period
      System.err.println
        ("This product's evaluation period is over."+
         " Please download a newer version.");
      System.exit(0);
    }
  }

  /** Notifies about evaluation state */
  private final static void printEvaluationNotice(int days) throws Exception {
    // -1, -2 and -3 select fixed messages; any other value is read as the number of days
    // remaining.
    if(days == -1) {
      System.err.print("Your ");
      System.err.print(evaluationDays);
      System.err.print(" day evaluation period is over. If you would like to continue to use\n");
      System.err.print(serverName);
      System.err.println(", you must purchase the licensed version.");
    } else if(days == -2) {
      System.err.print("This is a ");
      System.err.print(evaluationDays);
      System.err.print(" day evaluation version of ");
      System.err.print(serverName);
      System.err.print(". If after\n");
      System.err.println("evaluation period you would like to continue to use it, you must purchase the\nlicensed version.");
    } else if(days == -3) {
      System.err.println("Unable to initialize "+serverName);
    } else {
      System.err.print("Your ");
      System.err.print(evaluationDays);
      System.err.print(" day evaluation period is over. After ");
      // A value of 1 prints "today" instead of "1 days".
      if(days == 1)
        System.err.print("today");
      else {
        System.err.print(days);
        System.err.print(" days");
      }
      System.err.print(" this software will not\nrun. If you would like to continue to use ");
      System.err.print(serverName);
      System.err.println(", you must\npurchase the licensed version.");
    }
    // Blank line separating the notice from later output.
    System.err.println();
  }

  /** Startup procedure */
  private static final void startServer() throws Exception {

    // Runs first so a rejected trial exits before any file, thread or socket is opened.
    checkEvaluation();

    // Reset so a second start in the same JVM, as in service mode, does not inherit a previous
    // shutdown state.
    exitCode = 0;
    shuttingDown = false;

    // FORCE_EXIT suppresses the shutdown hook; SERVICE stops main and destroy from calling
    // System.exit.
    boolean excludeHook = System.getProperty("FORCE_EXIT") != null;
    serviceMode = System.getProperty("SERVICE") != null;

    // The hook is registered at most once per JVM, even across restarts.
    if (!serviceMode && !shutdownHookAdded && !excludeHook) {
      try {
        // Runs destroy when the JVM exits, for example on an interrupt, so pools and handlers are
        // still released.
        Runtime.getRuntime().addShutdownHook(new Thread() {
          public void run() {
            iws.destroy();
          }
        });
        // Set only after registration succeeds; the catch leaves it false on runtimes without
        // addShutdownHook.
        shutdownHookAdded = true;
      }
      catch (NoSuchMethodError e) {
      }
    }

    // Returned by getStartTime.
    startTime = System.currentTimeMillis();
    String s;

    // Cleared so destroy skips the close if startup fails before the socket is opened.
    serverSocket = null;

    // get search HTML directory
    if(arguments.length == 1) {
      // Exactly one argument is taken as a directory or archive path.
      basePath = arguments[0];
    }
    else {
      basePath = ".";
    }

    // check iws location
    File dir = new File(basePath);
    // A missing base path stops startup with a localized error.
    if (!dir.exists()) {
      throw new Exception(localStrings.getLocalString("err.base_directory_does_not_exist", basePath));
    }
    // Canonical form lets getBaseDirectory reliably strip the last separator when the base path is
    // an archive.
    basePath = dir.getCanonicalPath();
    s = basePath.toLowerCase();
    // A case-insensitive .jar or .zip suffix marks the base as an archive, whose parent directory
    // then becomes the base directory.
    if (s.endsWith(".jar") || s.endsWith(".zip")) {
      isArchive = true;
    }
    else {
      isArchive = false;
    }

    // Empty until Utils.loadEnvLines fills it later in startup.
    pathList = new String[0];

    // A fresh vector is needed before handler threads are added to it below.
    handlers = new Vector();

    // load all configurations
    loadServerConfig();
    // loadServerConfig runs first and already uses basePath and isArchive to resolve tempdir and
    // contextdir.
    loadSessionConfig();
    loadLoggerConfig();
    // load configuration tables
    mimetypes        = Utils.load("./config/mimetypes.ini");
    messages         = Utils.load("./config/messages.ini");
    aliases          = Utils.load("./config/aliases.ini");
    servlets         = Utils.load("./config/servlets.ini");
    servlet_contexts = Utils.load("./config/contexts.ini");
    hosts            = Utils.load("./config/hosts.ini");
    locales          = Utils.load("./config/locales.ini");
    // Resource and realm tables are loaded only when security is "y"; otherwise they keep their
    // previous values, null on first start.
    if(securityEnabled) {
      resources = Utils.load("./config/resources.ini");
      realms    = Utils.load("./config/realms.ini");
    }

    // load server environment variables
    pathList = Utils.loadEnvLines();

    // initialize the jdbc resources
    loadConnectionPools();

    // get logger installed and run it (if necessary)
    int delimiter = loggerClass.indexOf('?');
    // loggerClass has the form classname?arguments; text after the first '?' is decoded into a
    // Hashtable of init arguments, and without '?' the Hashtable is empty.
    String classname;
    Hashtable initArgs;
    if(delimiter == -1) {
      classname = loggerClass;
      initArgs = new Hashtable();
    }
    else {
      classname = loggerClass.substring(0, delimiter);
      initArgs = Utils.decodeParameters(loggerClass.substring(delimiter+1));
    }
    // The local variable shadows the field, so iws.logger is set only after init succeeds; until
    // then, log calls fall back to the console.
    Logger logger = (Logger)(Class.forName(classname).newInstance());
    logger.init(initArgs);
    iws.logger = logger;
    // Only a positive interval starts a logger thread, and it is a daemon so it does not keep the
    // JVM alive.
    if(iws.logger.interval > 0) {
      Thread loggerThread = new Thread(iws.logger);
      loggerThread.setDaemon(true);
      loggerThread.start();
    }

    // get session store installed and run it (if necessary)
    delimiter = sessionStoreClass.indexOf('?');
    if(delimiter == -1) {
      classname = sessionStoreClass;
      initArgs = new Hashtable();
    }
    else {
      classname = sessionStoreClass.substring(0, delimiter);
      initArgs = Utils.decodeParameters(sessionStoreClass.substring(delimiter+1));
    }
    SessionStore sessionStore = (SessionStore)(Class.forName(classname).newInstance());
    sessionStore.init(initArgs);
    iws.sessionStore = sessionStore;
    // A session interval of 0 or -1 means no background thread for the store.
    if(sessionInterval > 0) {
      Thread sessionsThread = new Thread(iws.sessionStore);
      sessionsThread.setDaemon(true);
      sessionsThread.start();
    }

    // cache html message
    messagesPage = Utils.getItem("./html/messages.html");

    // start a pool of connection handlers
    handlerCount = connections;
    busyCount = 0;

    threadGroup = new ThreadGroup("RequestHandlers");
    // Exactly connections threads are started, each in threadGroup so destroy can stop them
    // together.
    for(int i=0; i < connections; i++) {
      RequestHandler handler = new RequestHandler();
      new Thread(threadGroup, handler).start();
      handlers.addElement(handler);
    }

    // instantiate plain socket handler
    delimiter = plainSocketHandlerClass.indexOf('?');
    if(delimiter == -1) {
      classname = plainSocketHandlerClass;
      initArgs = new Hashtable();
    }
    else {
      classname = plainSocketHandlerClass.substring(0, delimiter);
      initArgs = Utils.decodeParameters(plainSocketHandlerClass.substring(delimiter+1));
    }
    plainSocketHandler = (SocketHandler)Class.forName(classname).newInstance();
    plainSocketHandler.init(initArgs);

    // instantiate secure socket handler
    if(secureSocketHandlerClass != null) {
      delimiter = secureSocketHandlerClass.indexOf('?');
      if(delimiter == -1) {
        classname = secureSocketHandlerClass;
        initArgs = new Hashtable();
      }
      else {
        classname = secureSocketHandlerClass.substring(0, delimiter);
        initArgs = Utils.decodeParameters(secureSocketHandlerClass.substring(delimiter+1));
      }
      secureSocketHandler = (SocketHandler)Class.forName(classname).newInstance();
      secureSocketHandler.init(initArgs);
    }

    // get server socket
    if(sslEnabled) {
      // SSL without a secure handler class stops startup with a localized error.
      if(secureSocketHandler == null)
        throw new Exception(localStrings.getLocalString
                            ("err.was_not_specified", "secure_socket_handler"));
      // The listening socket comes from the handler matching the ssl setting, using port, backlog
      // and bindAddress.
      serverSocket = secureSocketHandler.getServerSocket(port, backlog, bindAddress);
    }
    else
      serverSocket = plainSocketHandler.getServerSocket(port, backlog, bindAddress);

    // server is up and running
    logger.log(localStrings.getLocalString("msg.server_was_started"));

    // load servlets
    loadPreloadServlets();
  }

  /**
   * Builds a JDBC connection pool for each dbpools.ini entry. Errors are caught per entry, so one
   * bad entry is logged and skipped while the others still load.
   */
  private static void loadConnectionPools()
    throws Exception {

    // Each key is a pool name and each value a parameter string decoded into name to String[]
    // pairs.
    Hashtable jdbcEntries = Utils.load("./config/dbpools.ini");
    Enumeration keys = jdbcEntries.keys();
    while(keys.hasMoreElements()) {

      try {

        String key = (String)keys.nextElement();
        String s;
        // Only the first value of each parameter is used.
        Hashtable args = Utils.decodeParameters((String)jdbcEntries.get(key));

        // Known keys are removed as they are read, so only unknown keys are left over to become
        // driver properties.
        Object obj = args.remove("driver");
        if (obj == null)
          throw new Exception(
                localStrings.getLocalString(
                    "err.invalid_connection_pool_entry_was_not_specified"
                    ,key,"driver"));
        String driverClass = ((String[])obj)[0];

        obj = args.remove("url");
        if (obj == null)
          throw new Exception(
                localStrings.getLocalString(
                    "err.invalid_connection_pool_entry_was_not_specified"
                    ,key,"url"));
        String url = ((String[])obj)[0];

        int initSize;
        int maxSize;
        // init_size defaults to 10 and max_size to 20 when missing or blank; non-numeric values
        // reject the entry.
        obj = args.remove("init_size");
        if (obj == null)
          initSize = 10;
        else {
          s = ((String[])obj)[0].trim();
          if(s.length() == 0)
            initSize = 10;
          else
            try {initSize = Integer.parseInt(s);}
            catch (NumberFormatException e) {
              throw new Exception(
                    localStrings.getLocalString(
                      "err.invalid_connection_pool_entry_must_be_numeric"
                      ,key,"init_size",s));
            }
        }

        obj = args.remove("max_size");
        if (obj == null)
          maxSize = 20;
        else {
          s = ((String[])obj)[0].trim();
          if(s.length() == 0)
            maxSize = 20;
          else
            try {maxSize = Integer.parseInt(s);}
            catch (NumberFormatException e) {
              throw new Exception(
                    localStrings.getLocalString(
                      "err.invalid_connection_pool_entry_must_be_numeric"
                      ,key,"max_size",s));
            }
        }
        // max_size is raised to init_size when smaller; init 30 with max 20 gives both 30.
        if(initSize > maxSize)
          maxSize = initSize;

        long timeout;
        // timeout is given in minutes: -1 is kept as is, values below 1 become one minute, others
        // are multiplied by 60000, so 15 becomes 900000. It defaults to 30 minutes.
        obj = args.remove("timeout");
        if (obj == null)
          timeout = 30 * 60 * 1000;
        else {
          s = ((String[])obj)[0].trim();
          if(s.length() == 0)
            timeout = 30 * 60 * 1000;
          else {
            try {timeout = Integer.parseInt(s);}
            catch (NumberFormatException e) {
              throw new Exception(
                    localStrings.getLocalString(
                      "err.invalid_connection_pool_entry_must_be_numeric"
                      ,key,"timeout",s));
            }
            if(timeout == -1)
              ;
            else if(timeout < 1)
              timeout = 1 * 60 * 1000;
            else
              timeout *= 60 * 1000;
          }
        }

        // Every remaining parameter becomes a JDBC property passed to the pool.
        Properties dbProperties = new Properties();
        Enumeration propertyKeys;
        String propertyKey;
        if(args.size() > 0) {
          propertyKeys = args.keys();
          while(propertyKeys.hasMoreElements()) {
            propertyKey = (String)propertyKeys.nextElement();
            dbProperties.put(propertyKey, ((String[])args.get(propertyKey))[0]);
          }
        }

        ConnectionPoolManager.createConnectionPool(
            key, driverClass, url, dbProperties, initSize, maxSize, timeout);
      }
      catch (Exception e) {
        log(e);
      }

    }

    // DB Connection Pool Poller
    if (poolInterval > 0) {
      // The pool poller runs only for a positive poolInterval, already converted to milliseconds
      // by loadServerConfig, on a daemon thread.
      ConnectionPoolManager manager = new ConnectionPoolManager(poolInterval);
      Thread poolThread = new Thread(manager);
      poolThread.setDaemon(true);
      poolThread.start();
    }
  }

  /** Server configuration loader */
  private static void loadServerConfig()
    throws Exception, IOException {

    Object obj;
    int index;
    int count;

    // set defaults
    username                     = "";
    password                     = "";
    preloadServlets              = null;
    connections                  = 25;
    // maxConnections defaults to connections, so without max_connections the handler pool does not
    // grow past its initial size.
    maxConnections               = connections;
    backlog                      = 50;
    keepAlive                    = true;
    keepAliveTimeout             = 15;
    keepAliveRequests            = 5;
    port                         = 8080;
    timeout                      = 5 * 60 * 1000;
    shutdownDelay                = 60 * 1000;
    defaultServlets              = null;
    shellEnabled                 = false;
    directoryEnabled             = false;
    dnsLookup                    = false;
    remoteAdmin                  = true;
    servletChaining              = false;
    securityEnabled              = false;
    sslEnabled                   = false;
    plainSocketHandlerClass      = "stec.iws.PlainSocketHandler";
    secureSocketHandlerClass     = null;
    poolInterval                 = 5 * 60 * 1000;
    bindAddress                  = null;
    tempDirectory                = "./temp";
    contextDirectory             = "./contexts";

    // Keys missing from iws.ini keep the defaults set above.
    Hashtable config = Utils.load("./config/iws.ini");

    // set defined values
    obj = config.get("default");
    // default holds a comma-separated list; entries are trimmed, and a blank value leaves
    // defaultServlets null.
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        count = DString.dcount(s, ",");
        if(count > 0) {
          defaultServlets = new String[count];
          for(index=0; index < count; index++)
            defaultServlets[index] = DString.extract(s, ",", index).trim();
        }
      }
    }

    // For this and the other flags, only "y" in any case enables; any other value present
    // disables.
    obj = config.get("shell");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        shellEnabled = true;
      else
        shellEnabled = false;
    }

    obj = config.get("directory");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        directoryEnabled = true;
      else
        directoryEnabled = false;
    }

    obj = config.get("dns_lookup");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        dnsLookup = true;
      else
        dnsLookup = false;
    }

    obj = config.get("remote_admin");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        remoteAdmin = true;
      else
        remoteAdmin = false;
    }

    obj = config.get("security");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        securityEnabled = true;
      else
        securityEnabled = false;
    }

    obj = config.get("ssl");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        sslEnabled = true;
      else
        sslEnabled = false;
    }

    // Taken as is, without trimming, and may carry ?arguments for the handler's init.
    obj = config.get("plain_socket_handler");
    if(obj != null)
      plainSocketHandlerClass = (String)obj;

    // A blank value leaves the secure handler unset, so enabling ssl then fails in startServer.
    obj = config.get("secure_socket_handler");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0)
        secureSocketHandlerClass = s;
    }

    obj = config.get("connection_pool_interval");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {poolInterval = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"iws.ini", "connection_pool_interval", s));
        }
        // Given in minutes: 0 disables the poller, any negative becomes one minute, and others are
        // multiplied by 60000, so 5 gives 300000.
        if(poolInterval < 1 && poolInterval != 0)
          poolInterval = 1 * 60 * 1000;
        else if(poolInterval != 0)
          poolInterval *= 60 * 1000;
      }
    }

    obj = config.get("servlet_chaining");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        servletChaining = true;
      else
        servletChaining = false;
    }

    // Used as milliseconds with no scaling; the checks below raise it to at least 1000 unless it
    // is -1.
    obj = config.get("timeout");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {timeout = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"iws.ini", "timeout", s));
        }
      }
    }

    obj = config.get("port");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {port = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"iws.ini", "port", s));
        }
      }
    }

    obj = config.get("connections");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {connections = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"iws.ini", "connections", s));
        }
      }
    }

    obj = config.get("max_connections");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {maxConnections = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"iws.ini", "max_connections", s));
        }
      }
    }

    obj = config.get("backlog");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {backlog = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"iws.ini", "backlog", s));
        }
      }
    }

    obj = config.get("keep_alive");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        keepAlive = true;
      else
        keepAlive = false;
    }

    obj = config.get("keep_alive_timeout");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {keepAliveTimeout = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"iws.ini", "keep_alive_timeout", s));
        }
      }
    }

    obj = config.get("keep_alive_requests");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {keepAliveRequests = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"iws.ini", "keep_alive_requests", s));
        }
      }
    }

    // Given in seconds: -1 means wait indefinitely in destroy, other negatives become 60000 ms,
    // and others are multiplied by 1000, so 30 gives 30000.
    obj = config.get("shutdown_delay");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {shutdownDelay = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"iws.ini", "shutdown_delay", s));
        }
        if(shutdownDelay != -1) {
          if(shutdownDelay < 0)
            shutdownDelay = 60 * 1000;
          else
            shutdownDelay *= 1000;         
        }
      }
    }

    // Used exactly as written, with no trimming.
    obj = config.get("username");
    if(obj != null)
      username = (String)obj;

    obj = config.get("password");
    if(obj != null)
      password = (String)obj;

    // A blank value or "*" leaves bindAddress null.
    obj = config.get("ip_address");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0 && !s.equals("*"))
        bindAddress = s;
    }

    // check defaults
    if(timeout < 1000 && timeout != -1) // min timeout = 1 second
      timeout = 1000;
    // A port of 0 falls back to 8080.
    if(port == 0)
      port = 8080;
    // At least 5 handlers start, and the maximum is never below that; connections 3 with max 4
    // gives 5 and 5.
    if(connections < 5)
      connections = 5;
    if(maxConnections < connections)
      maxConnections = connections;
    // A negative backlog is clamped to 0.
    if(backlog < 0)
      backlog = 0;
    // Keep-alive time is in seconds with a floor of 15 unless it is -1.
    if(keepAliveTimeout < 15 && keepAliveTimeout != -1)
      keepAliveTimeout = 15;
    // The millisecond copy keeps -1 unchanged, so 15 becomes 15000 while -1 stays -1.
    if(keepAliveTimeout == -1)
      keepAliveTimeoutMillis = -1;
    else
      keepAliveTimeoutMillis = keepAliveTimeout*1000;
    // Requests per keep-alive connection have a floor of 5 unless -1.
    if(keepAliveRequests < 5 && keepAliveRequests != -1)
      keepAliveRequests = 5;

    // preload servlets (if any)
    obj = config.get("preload_servlets");
    // Kept as the raw comma list; loadPreloadServlets splits it after the server socket is open.
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0)
        preloadServlets = s;
    }

    obj = config.get("tempdir");
    if(obj != null)
      tempDirectory = (String)obj;
    // Relative paths are resolved against the base directory and created if missing, which needs
    // basePath set beforehand.
    tempDirectory = getWorkDirectory(tempDirectory);

    obj = config.get("contextdir");
    if(obj != null)
      contextDirectory = (String)obj;
    // Same resolution and creation as tempDirectory.
    contextDirectory = getWorkDirectory(contextDirectory);
  }

  /** Logger configuration loader */
  private static void loadLoggerConfig()
    throws Exception, IOException {


    // set defaults
    logger              = null;
    // The logger field is cleared, so logging uses the console until startServer installs the new
    // logger. All three flags default to true here, overriding the field initializers.
    logErrors           = true;
    logEvents           = true;
    logAccess           = true;
    loggerClass         = null;
    ignoredExceptions   = null;

    // Keys missing from logger.ini keep these defaults.
    Hashtable config = Utils.load("./config/logger.ini");

    Object obj;

    // set defined values
    obj = config.get("log_errors");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        logErrors = true;
      else
        logErrors = false;
    }

    obj = config.get("log_events");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        logEvents = true;
      else
        logEvents = false;
    }

    obj = config.get("log_access");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        logAccess = true;
      else
        logAccess = false;
    }

    // service names the logger class with optional ?arguments; if missing or blank, the console
    // logger is used.
    obj = config.get("service");
    if(obj == null)
      loggerClass = "stec.iws.ConsoleLogger";
    else {
      loggerClass = ((String)obj).trim();
      if(loggerClass.length() == 0)
        loggerClass = "stec.iws.ConsoleLogger";
    }

    // A comma list of trimmed entries; a blank value leaves ignoredExceptions null.
    obj = config.get("ignore_exceptions");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        int count = DString.dcount(s, ",");
        if(count > 0) {
          ignoredExceptions = new String[count];
          for(int i=0; i < count; i++)
            ignoredExceptions[i] = DString.extract(s, ",", i).trim();
        }
      }
    }
  }

  /** Session configuration loader */
  private static void loadSessionConfig()
    throws Exception, IOException {


    // set defaults
    sessionStoreClass   = "stec.iws.MemorySessionStore";
    // Defaults apply on each call. cookieComment, cookieDomain and cookiePath get none here and
    // change only when session.ini supplies a non-blank value.
    sessionInterval     = 5 * 60 * 1000;
    sessionTimeout      = 30 * 60 * 1000;
    sessionSource       = Request.SESSION_FROM_COOKIE;
    cookieName          = "iwsSessionID";
    cookieMaxAge        = -1;
    cookieSecure        = false;

    // Keys missing from session.ini keep the defaults above.
    Hashtable config = Utils.load("./config/session.ini");

    Object obj;

    // Given in minutes: -1 is kept, values below 1 become one minute, others are multiplied by
    // 60000, so 30 gives 1800000.
    obj = config.get("timeout");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {sessionTimeout = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"session.ini", "timeout", s));
        }
        if(sessionTimeout == -1)
          ;
        else if(sessionTimeout < 1)
          sessionTimeout = 1 * 60 * 1000;
        else
          sessionTimeout *= 60 * 1000;
      }
    }

    // Same minute rules as timeout; since startServer starts the store thread only for positive
    // values, -1 disables it.
    obj = config.get("interval");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {sessionInterval = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"session.ini", "interval", s));
        }
        if(sessionInterval == -1)
          ;
        else if(sessionInterval < 1)
          sessionInterval = 1 * 60 * 1000;
        else
          sessionInterval *= 60 * 1000;
      }
    }

    // "url" in any case gives SESSION_FROM_URL; any other value the default, SESSION_FROM_COOKIE.
    obj = config.get("source");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("url"))
        sessionSource = Request.SESSION_FROM_URL;
      else
        sessionSource = Request.SESSION_FROM_COOKIE;
    }

    obj = config.get("name");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0)
        cookieName = s;
    }

    obj = config.get("comment");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0)
        cookieComment = s;
    }

    obj = config.get("domain");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0)
        cookieDomain = s;
    }

    obj = config.get("path");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0)
        cookiePath = s;
    }

    // Used as given with no scaling; the default -1 is kept unless session.ini sets another
    // number.
    obj = config.get("max_age");
    if(obj != null) {
      String s = ((String)obj).trim();
      if(s.length() > 0) {
        try {cookieMaxAge = Integer.parseInt(s);}
        catch (NumberFormatException e) {
          throw new Exception(
                localStrings.getLocalString("err.config_must_be_numeric"
                  ,"session.ini", "max_age", s));
        }
      }
    }

    obj = config.get("secure");
    if(obj != null) {
      if(((String)obj).equalsIgnoreCase("y"))
        cookieSecure = true;
      else
        cookieSecure = false;
    }

    // Taken as is and may carry ?arguments, which startServer splits off.
    obj = config.get("session_store");
    if(obj != null)
      sessionStoreClass = (String)obj;
  }

  /** Load servlets listed in the iws.ini preload_servlets entry */
  private static void loadPreloadServlets() throws Exception {
		int index;
		String key;

		// With no preload list, rootContext stays unset and destroy skips unloading it.
		if (preloadServlets == null) {
				return;
		}

		index = 0;
		// All preloaded servlets go into the root context "/".
		rootContext = ServletContextManager.getServletContext("/");
		// The index moves on each pass, and the loop ends when DString.extract returns null past
		// the last item.
		while((key = DString.extract(preloadServlets, ",", index++)) != null) {
			key = key.trim();
			try {
				// A null result is logged as not found. An exception is logged with the servlet
				// name, and the loop moves on to the next entry.
				if(ServletManager.loadServlet(rootContext, key) == null) {
						log(localStrings.getLocalString("err.was_not_found", "Servlet", key));
				}
			}
			catch (Exception e) {
				log(e, localStrings.getLocalString("err.unable_to_load", "Servlet", key));
			}
		}
  }

  /*** PUBLIC METHODS ***/

  public static String getServerVersion() {
		// Joins version, release date and status with single spaces.
		return versionNumber+" "+releaseDate+" "+releaseStatus;
  }

  protected static String getProductName() {
    return serverName+" "+getServerVersion();
  }

  /** Get mime-type corresponding to filename */
  public static String getMimeType(String name) {
		String key;
		String type = null;

		// The key keeps the dot and is lowercased, so "Index.HTML" looks up ".html".
		int delimiter = name.lastIndexOf('.');
		if (delimiter != -1) {
				key = name.substring(delimiter);
				type = (String)mimetypes.get(key.toLowerCase());
		}
		// Names without a match or without a dot use the "*" entry, and the result is null if that
		// is missing too.
		if (type == null) {
				type = (String)mimetypes.get("*");
		}
		return type;
  }

  /** getBaseDirectory */
  public static String getBaseDirectory() {
    // For an archive, the base directory is the folder holding it; "/opt/srv/iws.jar" gives
    // "/opt/srv".
    if(isArchive) {
      int index = basePath.lastIndexOf(File.separatorChar);

      // With no separator at all, the root separator is returned.
      if(index == -1)
        return File.separator;

      return basePath.substring(0, index);
    }
    else {
      return basePath;
    }
  }

  /** getStartTime */
  public static long getStartTime() {
    return startTime;
  }

  /** getWorkDirectory */
  public static String getWorkDirectory(String filePath) throws IOException {
    String fullPath;

    // A relative path is joined to the base directory after URI-style normalisation; an absolute
    // path is only normalised.
    if(!Utils.isAbsolutePath(filePath))
      fullPath =
        Utils.concatPaths
          (getBaseDirectory(), Utils.normalizeUriPath(filePath));
    else
      fullPath = Utils.normalizeFilePath(filePath);

    // An existing non-directory is an error, and a missing directory is created with any parents.
    File dir = new File(fullPath);
    if(dir.exists()) {
      if(!dir.isDirectory())
        throw new IOException(
                    localStrings.getLocalString
                      ("err.path_is_not_a_directory", fullPath));
    } else
      dir.mkdirs();

    // Canonical form gives callers one stable spelling of the directory.
    return dir.getCanonicalPath();
  }

  /**
   * Reports whether destroy has begun; it does not start a shutdown.
   */
  public static boolean shutdown() {
    return shuttingDown;
  }

  /**
   * Returns the code set by shutdown(int), or 0 after startServer.
   */
  public static int getShutdownCode() {
    return exitCode;
  }

}
