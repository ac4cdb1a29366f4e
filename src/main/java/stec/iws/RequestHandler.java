package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;
import java.util.Hashtable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Serves the connections handed to it by iws.run, one at a time: reads each
 * request, finds its context and servlet, checks the realm of the resource,
 * finds the session, runs the servlet (or the servlets of a chain), writes the
 * response and logs it. Between connections it waits in iws.handlers.
 */
public class RequestHandler implements Runnable
{
  private static final String copyright = "Copyright (c) 1998-2001 Sampleware. All rights reserved.";

  protected Socket socket;
  protected Request request = new Request (this);
  protected Response response;
  protected ServletContextImpl context;     // the context of the current request
  protected ServletImpl servlet;            // the servlet running now
  protected boolean authEnabled;            // the request was authenticated through realm
  protected Realm realm;
  protected boolean chained;                // the request runs through a servlet chain
  protected int chainIndex;                 // position in the chain; >0 reads the previous output

  /** Hands a connection to this handler and wakes it. */
  protected synchronized void assignSocket (Socket socket)
  {
    this.socket = socket;
    notify ();
  }

  public void run ()
  {
    while (!iws.shuttingDown)
    {
      synchronized (this)
      {
        // The loop also covers an assignSocket that ran before wait: socket is already set, so no
        // wait happens and the notify is not missed.
        while (socket == null)
        {
          try
          {
            // An interrupt does not end the wait; only a socket does.
            wait ();
          }
          catch (InterruptedException e)
          {
          }
        }
      }
      try
      {
        serveConnection ();
      }
      catch (Throwable e)
      {
        logError (e);
      }
      finally
      {
        try
        {
          socket.close ();
        }
        catch (IOException e)
        {
        }
        // The socket is cleared before the handler goes back to the pool. Otherwise a socket
        // assigned right after addElement would be wiped out here.
        socket = null;
        synchronized (iws.handlers)
        {
          iws.handlers.addElement (this);
          // busyCount changes under the same lock as the pool, so the two stay in step.
          iws.busyCount--;
        }
      }
    }
  }

  private void serveConnection ()
    throws Exception
  {
    // -1 means no limit; a timeout of 0 blocks without end.
    socket.setSoTimeout (iws.timeout == -1 ? 0 : iws.timeout);
    request.attachSocket (socket);
    OutputStream out = new BufferedOutputStream (socket.getOutputStream ());
    // count numbers the requests of this connection from 1. With keepAliveRequests 3, requests 1
    // and 2 keep the connection and the third closes it.
    for (int count = 1; ; count++)
    {
      request.reset ();
      long start = System.currentTimeMillis ();
      // This snapshot lets the access log record the bytes of this request, not the total of the
      // connection.
      long bytesRead = request.inputStream.getBytesRead ();
      Response.State state = new Response.State ();
      state.startTime = start;
      response = new Response (this, state);
      int parsed;
      try
      {
        parsed = request.parseRequest ();
      }
      catch (Exception e)
      {
        // a malformed request line
        state.keepAlive = false;
        response.sendError (HttpServletResponse.SC_BAD_REQUEST);
        // The protocol of a malformed request is unknown, so the answer is HTTP/1.0 and the
        // connection closes.
        response.write (out, "HTTP/1.0", false);
        out.flush ();
        return;
      }
      // Any result but 1 closes the connection with no response.
      if (parsed != 1)
        return;

      String connection = request.getHeader ("Connection");
      // HTTP/1.1 stays open unless it sends "Connection: close". Other protocols stay open only
      // with an explicit "keep-alive".
      state.keepAlive = iws.keepAlive
        && (iws.keepAliveRequests == -1 || count < iws.keepAliveRequests)
        && (request.protocol.equals ("HTTP/1.1") ? !"close".equalsIgnoreCase (connection)
                                                 : "keep-alive".equalsIgnoreCase (connection));

      serveRequest ();

      int length = response.write (out, request.protocol, request.method.equals ("HEAD"));
      out.flush ();
      if (!response.noLog)
        logAccess (start, length, request.inputStream.getBytesRead () - bytesRead);
      if (!state.keepAlive)
        return;
      // the rest of an unread body comes before the next request
      request.inputStream.skip (request.inputStream.getBytesAvailable ());
      // After the first request, the wait for the next one uses the keep-alive timeout.
      socket.setSoTimeout (iws.keepAliveTimeoutMillis == -1 ? 0 : iws.keepAliveTimeoutMillis);
    }
  }

  private void serveRequest ()
    throws IOException
  {
    // The handler is reused across requests, so all state of the last one is cleared.
    authEnabled = false;
    realm = null;
    servlet = null;
    chained = false;
    chainIndex = 0;
    try
    {
      context = ServletContextManager.getServletContext (request.servletPath);
      // On false, authenticate has already set the error response.
      if (iws.securityEnabled && !authenticate ())
        return;
      findSession ();
      RequestDispatcherImpl[] dispatchers = context.getDispatchers (request.rawUri);
      if (dispatchers == null)
      {
        response.sendError (HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      // Releasing a delay unloads its servlet, so the lookup is repeated to get dispatchers of
      // freshly loaded servlets.
      if (releaseDelays (dispatchers))
        dispatchers = context.getDispatchers (request.rawUri);
      chained = dispatchers.length > 1;
      for (chainIndex = 0; chainIndex < dispatchers.length; chainIndex++)
      {
        servlet = dispatchers[chainIndex].servlet;
        // A servlet still within its delay is answered with 503 and is not run.
        if (ServletManager.delays.containsKey (servlet.holder.servletName))
        {
          response.sendError (HttpServletResponse.SC_SERVICE_UNAVAILABLE);
          return;
        }
        // From the second servlet on, the previous output becomes the input.
        if (chainIndex > 0)
          chainOutput ();
        try
        {
          dispatchers[chainIndex].dispatcher (request, response);
        }
        catch (Exception e)
        {
          // an UnavailableException was turned into a delay by the dispatcher
          if (ServletManager.delays.containsKey (servlet.holder.servletName))
          {
            response.sendError (HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
          }
          throw e;
        }
      }
      // The session is saved only when every servlet ran; 503 returns and errors skip it.
      saveSession ();
    }
    catch (Throwable e)
    {
      // Anything thrown, including from authenticate or findSession, becomes a 500 with the
      // messages page.
      logError (e);
      response.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Drops the delays of UnavailableExceptions that have passed, with their
   * servlets, so that a second lookup loads them again. Whether any was dropped.
   */
  private boolean releaseDelays (RequestDispatcherImpl[] dispatchers)
  {
    boolean released = false;
    for (int i = 0; i < dispatchers.length; i++)
    {
      ServletImpl s = dispatchers[i].servlet;
      Delay delay = (Delay)ServletManager.delays.get (s.holder.servletName);
      if (delay != null && delay.getSecondsRemaining () == 0)
      {
        ServletManager.delays.remove (s.holder.servletName);
        ServletManager.unloadServlet (s.holder.context, s.holder.servletName);
        released = true;
      }
    }
    return released;
  }

  /**
   * Makes the previous servlet's output the request of the next one of a chain:
   * its body the request body and its headers the request headers.
   */
  private void chainOutput ()
  {
    byte[] body = response.body.toByteArray ();
    // The response's header table moves to the request, and the response gets a new one, so the
    // two never share it.
    request.headers = response.headers;
    // Cleared so the previous request's parameters are not reused.
    request.parameters = null;
    request.inputStream.setSource (new ByteArrayInputStream (body));
    request.inputStream.setContentLength (body.length);
    response.body.reset ();
    response.headers = new Hashtable ();
    // The next servlet may again choose either getWriter or getOutputStream.
    response.writerMode = 0;
    response.writer = null;
  }

  /**
   * Checks the realm of the resource the path lies in: a computer that its ACLs
   * deny gets 403; if no computer ACL applies, the user of the Basic credentials
   * must be granted the request method, or the answer is 401.
   */
  private boolean authenticate ()
    throws Exception
  {
    String resource = RealmManager.lookupResource (request.servletPath);
    if (resource == null)
      return true;
    // The resource reads "realm&acls". For example "staff&rules" gives realm "staff" and acls
    // "rules"; without '&' the acls are "".
    int i = resource.indexOf ('&');
    String realmName = i == -1 ? resource : resource.substring (0, i);
    String acls = i == -1 ? "" : resource.substring (i + 1);
    Realm r = RealmManager.loadRealm (realmName);
    if (r == null)
    {
      response.sendError (HttpServletResponse.SC_FORBIDDEN);
      return false;
    }
    int computer = r.authenticateComputer (acls, request.remoteHost, request.remoteAddr, request.method);
    // 0 denies the computer and 1 admits it without user checks. Any other value goes on to the
    // user check.
    if (computer == 0)
    {
      response.sendError (HttpServletResponse.SC_FORBIDDEN);
      return false;
    }
    if (computer == 1)
      return true;

    String user = null;
    String password = null;
    String authorization = request.getHeader ("Authorization");
    // The scheme is matched ignoring case; 6 is the length of "Basic ".
    if (authorization != null && authorization.regionMatches (true, 0, "Basic ", 0, 6))
    {
      String credentials = new String (Base64.getDecoder ().decode (authorization.substring (6).trim ()));
      // The split is at the first ':', so a password may itself contain ':'.
      i = credentials.indexOf (':');
      if (i != -1)
      {
        user = credentials.substring (0, i);
        password = credentials.substring (i + 1);
      }
    }
    if (user == null || !r.authenticateUser (acls, user, password, request.method))
    {
      response.sendError (HttpServletResponse.SC_UNAUTHORIZED);
      // This header is set after sendError because sendError's reset clears all headers.
      response.setHeader ("WWW-Authenticate", "Basic realm=\"" + realmName + "\"");
      return false;
    }
    authEnabled = true;
    realm = r;
    request.authType = "BASIC";
    request.addHeader ("Remote-User", user);
    return true;
  }

  /** Finds the session named by the cookie or, with source=url, the URL parameter. */
  private void findSession ()
    throws Exception
  {
    String id = null;
    if (iws.sessionSource == Request.SESSION_FROM_URL)
    {
      if (request.queryString != null && request.queryString.indexOf ('=') != -1)
      {
        Object o = HttpUtils.parseQueryString (request.queryString).get (iws.cookieName);
        if (o != null)
          id = ((String[])o)[0];
      }
    }
    else
    {
      Cookie cookie = Utils.extractCookie (request.cookies, iws.cookieName);
      if (cookie != null)
        id = cookie.getValue ();
    }
    if (id == null)
      return;
    Session session = iws.sessionStore.getSession (context, id);
    // An unknown or invalid id leaves the request without a session; it is not an error.
    if (session != null && session.isValid ())
    {
      session.touch ();
      request.session = session;
      request.sessionIdSource = iws.sessionSource;
    }
  }

  /** Saves the request's session and, for cookie sessions, sends its cookie. */
  private void saveSession ()
    throws Exception
  {
    Session session = request.session;
    if (session == null || !session.isValid ())
      return;
    iws.sessionStore.saveSession (session, false);
    if (iws.sessionSource != Request.SESSION_FROM_URL)
      Utils.addCookie (this, response.cookies, iws.cookieName, session.id);
  }

  /** Logs an error unless logger.ini ignore_exceptions names its class. */
  private void logError (Throwable e)
  {
    if (iws.ignoredExceptions != null)
    {
      for (int i = 0; i < iws.ignoredExceptions.length; i++)
      {
        // Only an exact class name matches; subclasses are still logged.
        if (e.getClass ().getName ().equals (iws.ignoredExceptions[i]))
          return;
      }
    }
    iws.log (e);
  }

  private void logAccess (long start, int contentLength, long requestLength)
  {
    if (iws.logger == null)
      return;
    AccessLogEntry entry = new AccessLogEntry ();
    entry.timestamp = start;
    entry.remoteAddress = request.remoteAddr;
    entry.remoteHost = request.remoteHost;
    entry.remoteUser = request.getRemoteUser ();
    entry.host = request.serverName;
    entry.port = request.serverPort;
    entry.localAddress = request.localAddr;
    entry.contentLength = contentLength;
    entry.requestLength = requestLength;
    // The time covers writing the response, since logging follows the flush.
    entry.responseTime = System.currentTimeMillis () - start;
    entry.statusCode = response.status;
    entry.errorCode = response.errorCode;
    entry.requestMethod = request.method;
    entry.requestURI = request.requestUri;
    entry.baseURI = request.servletPath;
    entry.queryString = request.queryString;
    entry.userAgent = request.getHeader ("User-Agent");
    entry.referer = request.getHeader ("Referer");
    entry.protocol = request.protocol;
    entry.serverService = request.serverSoftware;
    iws.logger.log (entry);
  }
}
