/*
 * Represents one HTTP request read from a client socket and exposes it through the servlet request
 * interface. The owning handler builds it, attaches the socket's stream, and calls parseRequest,
 * which fills the method, URI, paths, headers, host and port, cookies and body length. Calling
 * reset clears all per-request state so the object can be reused. Body reads go through one shared
 * RequestInputStream that is capped at Content-Length, and readState keeps getInputStream and
 * getReader from both being used. Form parameters are parsed lazily on the first lookup, and the
 * dispatcher swaps the path fields and parameters in place while a forward or include runs.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import stec.lang.DString;
import stec.util.LocalStrings;

public class Request implements HttpServletRequest
{
  private static final String copyright = "Copyright (c) 1998-2001 Sampleware. All rights reserved.";
  
  private static LocalStrings messages = new LocalStrings ("stec.iws.LocalStrings");

  protected String authType;
  protected String scheme;
  protected String pathPrefix;
  protected String rawPath;
  protected String serverSoftware;
  protected String remoteHost;
  protected String remoteAddr;
  protected String serverName;
  protected int serverPort;
  protected String method;
  protected String rawUri;
  protected String requestUri;
  protected String queryString;
  protected String servletPath;
  protected String protocol;
  protected String localAddr;
  protected String pathInfo;
  /**
   * Servlet attributes keyed by name; the table is kept across requests and emptied by reset.
   */
  protected Hashtable attributes = new Hashtable ();
  /**
   * Maps each capitalized header name to a String[] of values; getHeader returns only the first
   * value.
   */
  protected Hashtable headers = new Hashtable ();
  /**
   * Stays null until parseParameters runs, so null means not parsed yet; once filled it maps each
   * name to a String[].
   */
  protected Hashtable parameters = null;
  /**
   * Set once a servlet or the parameter parser has taken the body, so POST parsing never reads the
   * stream a second time.
   */
  private boolean bodyConsumed = false;
  protected Cookie[] cookies = null;
  protected RequestInputStream inputStream;
  protected BufferedReader reader = null;
  protected int sessionIdSource = SESSION_NONE;
  protected Session session = null;
  /**
   * Is 0 while the body is untouched, 1 after getReader and 2 after getInputStream.
   */
  protected int readState = 0;

  protected final static int SESSION_NONE = 0;
  protected final static int SESSION_FROM_URL = 1;
  protected final static int SESSION_FROM_COOKIE = 2;

  protected RequestHandler handler;

  protected Request (RequestHandler handler)
  {
    this.handler = handler;
    // The stream has no source until attachSocket runs.
    this.inputStream = new RequestInputStream (this);
  }

  protected void attachSocket (Socket socket)
    throws Exception
  {
    this.inputStream.setSource (new BufferedInputStream (socket.getInputStream ()));
  }

  // Returns 1 when the request was parsed, 0 when there was no request line
  // and -1 when the headers ended early or the server is shutting down.
  protected int parseRequest ()
    throws Exception
  {
    int     index, lastIndex;
    String  rawLine = null;

    try
    {
      // An IOException while reading the request line is reported as no request (0) rather than
      // thrown.
      rawLine = inputStream.readTextLine (Long.MAX_VALUE);
    }
    catch (IOException ioe)
    {
      return 0;
    }

    if (rawLine == null)
      return 0;
    if (rawLine.length () == 0)
      return 0;

    // The request line is split at its first and last spaces, so "GET /a/b?x=1 HTTP/1.0" gives
    // method GET, rawUri "/a/b?x=1" and protocol "HTTP/1.0".
    index = rawLine.indexOf (' ');
    if (index == -1)
    {
      throw new Exception (messages.getLocalString ("err.invalid_request", rawLine));
    }

    this.method = rawLine.substring (0, index);
    lastIndex = rawLine.lastIndexOf (' ');
    if (lastIndex == -1)
    {
      throw new Exception (messages.getLocalString ("err.invalid_request", rawLine));
    }
    // A line with exactly one space has only two tokens and is rejected.
    if (index == lastIndex)
    {
      throw new Exception (messages.getLocalString ("err.invalid_request", rawLine));
    }

    rawUri = rawLine.substring (index + 1, lastIndex);

    // The split happens at the first '?', so "/a?x=1?y" gives the query "x=1?y" and the path "/a".
    index = rawUri.indexOf ('?');
    if (index == -1)
      requestUri = rawUri;
    else
    {
      queryString = rawUri.substring (index+1);
      requestUri = rawUri.substring (0, index);
    }

    // servletPath holds the decoded and normalized path, while requestUri keeps the raw form
    // without the query.
    servletPath = Utils.normalizeUriPath (Utils.decodeURL (requestUri));

    // The pre-increment skips the space before the protocol.
    protocol = rawLine.substring (++lastIndex);

    while (true)
    {
      // The shutdown flag is checked before each header line, so a slow client cannot hold parsing
      // open.
      if (iws.shuttingDown)
        return -1;
	    String line = inputStream.readTextLine (Long.MAX_VALUE);
	    if (line == null)
	    {
		    return -1;
	    }
	    if (line.length() == 0)
      	break;

      // Header lines without a colon are skipped silently.
      index = line.indexOf (':');
      if (index != -1)
      {
        // Names are stored in capitalized form, so "content-LENGTH" is stored as "Content-Length";
        // callers must look them up in that form.
        String headerName = capitalizeHeader (line.substring (0, index).trim ());
        // Remote-User is supplied by the server after authentication only
        if (!headerName.equals ("Remote-User"))
          this.addHeader (headerName, line.substring (index + 1).trim ());
      }
    }

    InetAddress addr = handler.socket.getLocalAddress ();
    this.localAddr = addr.getHostAddress ();
    String hostname = this.getHeader ("Host");

    // Without a Host header, the name comes from the local socket address: the host name when
    // dnsLookup is set, otherwise the IP. A trailing dot is removed and the configured port is
    // used.
    if (hostname == null)
    {
    	hostname = iws.dnsLookup ? addr.getHostName () : localAddr;
      if (hostname.endsWith ("."))
        hostname = hostname.substring (0, hostname.length () - 1);
      this.serverPort = iws.port;
    }
    else
    {
      // "host:8080" gives the name "host" and port 8080, while a non-numeric port such as "host:x"
      // gives port -1.
      int i = hostname.indexOf (':');
      if (i == -1)
        this.serverPort = iws.port;
      else
      {
        String s = hostname.substring (i + 1);
        try
        {
          this.serverPort = Integer.parseInt (s);
        }
        catch (NumberFormatException nfe)
        {
          this.serverPort = -1;
        }
        hostname = hostname.substring (0, i);
      }
    }
    this.serverName = hostname;

    this.remoteAddr = handler.socket.getInetAddress ().getHostAddress ();
    this.remoteHost = iws.dnsLookup ? handler.socket.getInetAddress ().getHostName () : remoteAddr;
    this.serverSoftware = "Sampleware-IWS/1.10";

    this.cookies = Utils.parseCookieHeader (this.getHeader ("Cookie"));
    
    // A missing or non-numeric Content-Length gives -1, which the stream treats as an empty body.
    this.inputStream.setContentLength (this.getContentLength ());
    return 1;
  }

  /**
   * Clears every per-request field so the same object can serve the next request; the handler, the
   * stream and the two tables are kept, and the tables are emptied.
   */
  protected void reset ()
  {
    this.authType = null;
    this.scheme = null;
    this.pathPrefix = null;
    this.rawPath = null;
    this.serverSoftware = null;
    this.remoteHost = null;
    this.remoteAddr = null;
    this.serverName = null;
    this.serverPort = -1;
    this.method = null;
    this.rawUri = null;
    this.requestUri = null;
    this.queryString = null;
    this.servletPath = null;
    this.protocol = null;
    this.localAddr = null;
    this.pathInfo = null;
    this.cookies = null;

    this.attributes.clear ();
    this.headers.clear ();

    this.parameters = null;
    this.bodyConsumed = false;
    this.reader = null;
    this.readState = 0;
    this.sessionIdSource = SESSION_NONE;
    this.session = null;
  }

  // Servlet APIs

  public String getAuthType()
  {
    return this.authType;
  }

  public Cookie[] getCookies ()
  {
    return cookies;
  }

  public long getDateHeader (String name)
  {
    String s = getHeader (name);
    return s == null ? -1L : Utils.parseHttpDate (s);
  }

  public String getHeader (String name)
  {
    Object o = headers.get (name);
    return o == null ? null : ((String[])o)[0];
  }

  public Enumeration getHeaders (String name)
  {
    Object o = headers.get (name);
    // An absent header gives null rather than an empty enumeration.
    if (o == null)
      return null;
    String[] a = (String[])o;
    Vector v = new Vector (a.length);
    for (int i = 0; i < a.length; i++)
      v.addElement (a[i]);
    return v.elements ();
  }

  public Enumeration getHeaderNames ()
  {
    return headers.keys ();
  }

  public int getIntHeader (String name)
    throws NumberFormatException
  {
    String s = getHeader (name);
    // Returns -1 when the header is absent; a malformed value throws NumberFormatException.
    return s == null ? -1 : Integer.parseInt (s);
  }

  public String getMethod()
  {
    return this.method;
  }

  public String getContextPath ()
  {
    String contextPath = handler.servlet.holder.context.contextPath;
    // One trailing slash is dropped, so "/app/" becomes "/app" and a root of "/" becomes "".
    if (contextPath.endsWith ("/"))
      return contextPath.substring (0, contextPath.length ()-1);
    else
      return contextPath;
  }

  public String getPathInfo ()
  {
    return this.pathInfo;
  }

  public String getPathTranslated ()
  {
    // Returns null when there is no path info or when resolving it throws.
    if (this.pathInfo == null)
      return null;
    try
    {
      return Utils.resolveCanonicalPath (this.serverName, this.pathInfo);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public String getQueryString ()
  {
    return queryString;
  }

  public String getRemoteUser ()
  {
    // Returns null whenever authentication is off, even if a Remote-User header is stored.
    return handler.authEnabled ? getHeader ("Remote-User") : null;
  }

  public boolean isUserInRole (String role)
  {
    if (handler.authEnabled)
    {
      // Any exception from the realm counts as not in the role.
      try
      {
        return handler.realm.checkGroup (role, getRemoteUser ());
      }
      catch (Exception e)
      {
        return false;
      }
    }
    return false;
  }

  public Principal getUserPrincipal ()
  {
    return handler.authEnabled && handler.realm != null ?
      handler.realm.getPrincipal (getRemoteUser ()) : null;
  }

  public String getRequestedSessionId ()
  {
    // Reports the id of the current session object, including one that getSession has just
    // created.
    return session == null ? null : session.id;
  }

  public String getRequestURI ()
  {
    return this.requestUri;
  }

  public String getServletPath ()
  {
    return servletPath;
  }

  public HttpSession getSession()
  {
    return getSession (true);
  }

  public HttpSession getSession (boolean create)
  {
    // A cached session that has been invalidated is dropped before deciding whether to create a
    // new one.
    if (session != null)
    {
      if (session.isValid ())
        return session;
      session = null;
    }

    if (create)
    {
      try
      {
        session = iws.sessionStore.createSession (handler);
        return session;
      }
      catch (Exception e)
      {
        iws.logger.log (messages.getLocalString ("err.unable_to_create_session", e.getMessage ()));
        return null;
      }
    }

    return null;
  }

  public boolean isRequestedSessionIdFromCookie()
  {
    return sessionIdSource == SESSION_FROM_COOKIE;
  }

  public boolean isRequestedSessionIdFromUrl()
  {
    return isRequestedSessionIdFromURL();
  }

  public boolean isRequestedSessionIdFromURL()
  {
    return sessionIdSource == SESSION_FROM_URL;
  }

  public boolean isRequestedSessionIdValid()
  {
    if (session == null)
      return false;
    if (session.isValid ())
      return true;
    // Dropping the invalid session here also affects later getSession calls.
    session = null;
    return false;
  }

  public Object getAttribute (String name)
  {
    return attributes.get (name);
  }

  public Enumeration getAttributeNames()
  {
    return attributes.keys ();
  }

  public void setAttribute (String name, Object o)
  {
    attributes.put (name, o);
  }

  public void removeAttribute (String name)
  {
    attributes.remove (name);
  }

  public Locale getLocale()
  {
    String s = getHeader ("Accept-Language");
    if (s == null)
      return Locale.getDefault ();
    // Only the first comma-separated entry is used, so "en-US,fr" gives the locale ("en", "US",
    // ""); a null part from extract becomes "".
    s = DString.extract (s, ",", 0).trim ();
    String lang = DString.extract (s, "-", 0);
    String country = DString.extract (s, "-", 1);
    if (country == null)
      country = "";
    String variant = DString.extract (s, "-", 2);
    if (variant == null)
      variant = "";
    return new Locale (lang, country, variant);
  }

  public Enumeration getLocales()
  {
    Vector v = new Vector ();

    String s = getHeader ("Accept-Language");
    if (s != null)
    {
      int count = DString.dcount (s, ",");
      // One locale per comma entry, in header order.
      for (int i = 0; i < count; i++)
      {
        String t = DString.extract (s, ",", i).trim ();
        String lang = DString.extract (t, "-", 0);
        String country = DString.extract (t, "-", 1);
        if (country == null)
          country = "";
        String variant = DString.extract (t, "-", 2);
        if (variant == null)
          variant = "";
        v.addElement (new Locale (lang, country, variant));
      }
    }
    // Falls back to the default locale when nothing was added.
    if (v.size () == 0)
      v.addElement (Locale.getDefault ());
    return v.elements ();
  }

  public String getCharacterEncoding()
  {
    // Uses the charset from Content-Type, or ISO-8859-1 when there is none.
    return Utils.parseCharacterEncoding (getContentType (), "ISO-8859-1");
  }

  public int getContentLength()
  {
    // Returns -1 when the header is absent or not a valid int.
    String s = getHeader ("Content-Length");
    if (s == null)
      return -1;
    try
    {
      return Integer.parseInt (s);
    }
    catch (NumberFormatException nfe)
    {
      return -1;
    }
  }

  public String getContentType()
  {
    return getHeader ("Content-Type");
  }

  public String getLocalAddr()
  {
    return this.localAddr;
  }

  public ServletInputStream getInputStream()
    throws IOException
  {
    if (readState == 1) // reader already invoked
      throw new IllegalStateException (messages.getLocalString (
        "err.has_already_been_called", "getReader()"));
    // Repeated calls return the same stream; setting bodyConsumed stops parseParameters from
    // reading the body itself.
    readState = 2;
    bodyConsumed = true;
    return inputStream;
  }

  // Additional functionality

  protected void parseParameters ()
  {
    Hashtable queryParams;

    if (parameters != null)
      return;
    String s = this.getMethod ();
    if (s.equals ("GET"))
    {
      s = Utils.getParameters (this);
      if (s == null)
      {
        parameters = new Hashtable ();
        return;
      }
      parameters = HttpUtils.parseQueryString (s);
    }
    else if (s.equals ("POST"))
    {
      s = Utils.getParameters (this);
      queryParams = (s == null) ? new Hashtable () : HttpUtils.parseQueryString (s);

      if (bodyConsumed) // read by getInputStream()/getReader() first
      {
        parameters = queryParams;
        return;
      }
      // The flag is set before reading, so even a failed read is not tried again.
      bodyConsumed = true;

      ServletInputStream ri = null;
      try
      {
        ri = getInputStream ();
      }
      catch (Exception e)
      {
        // If the stream cannot be obtained, only the query parameters are used.
        parameters = queryParams;
        return;
      }
      int contentLength = getContentLength ();

      // The declared length is passed through unchanged, and a null result is replaced by an empty
      // table.
      parameters = HttpUtils.parsePostData (contentLength, ri);
      if (parameters == null)
      {
        parameters = new Hashtable ();
      }

      parameters = Utils.mergeParameters (parameters, queryParams);
    }
    else
    {
      parameters = new Hashtable ();
    }
  }

  public String getParameter (String name)
  {
    parseParameters ();
    Object o = parameters.get (name);
    // Returns only the first value of a repeated parameter.
    return o == null ? null : ((String[]) o)[0];
  }

  public Enumeration getParameterNames ()
  {
    parseParameters ();
    return parameters.keys ();
  }

  public String[] getParameterValues (String name)
  {
    parseParameters ();
    Object o = parameters.get (name);
    return o == null ? null : (String[]) o;
  }
  
  public String getProtocol ()
  {
    return protocol;
  }

  public BufferedReader getReader ()
    throws IOException
  {
    if (readState == 2) // getInputStream already invoked
      throw new IllegalStateException (messages.getLocalString (
        "err.has_already_been_called", "getInputStream()"));

    // The reader is built once with the request charset, and later calls return that same reader.
    if (reader == null)
    {
      reader = new BufferedReader (new InputStreamReader (inputStream,
                Utils.parseCharacterEncoding (getContentType (), "ISO-8859-1")));
      readState = 1;
      bodyConsumed = true;
    }
    return reader;
  }

  public String getRealPath (String path) 
  {
    try
    {
      // The path is normalized first and resolved against this request's server name; an
      // IOException gives null.
      return Utils.resolveCanonicalPath (this.serverName, Utils.normalizeUriPath (path));
    }
    catch (IOException ioe)
    {
      return null;
    }
  }

  public String getRemoteAddr ()
  {
    return remoteAddr;
  }

  public String getRemoteHost ()
  {
    return remoteHost;
  }

  public String getScheme ()
  {
    // The scheme follows the server-wide SSL flag, not the individual connection.
    return isSecure () ? "https" : "http";
  }

  public boolean isSecure ()
  {
    return iws.sslEnabled;
  }

  public RequestDispatcher getRequestDispatcher (String path)
  {
    ServletContextImpl ctx = handler.servlet.holder.context;
    String uri;
    // An absolute path is only normalized. A relative one is resolved against the directory of
    // servletPath with the context prefix removed.
    if (Utils.isAbsolutePath (path))
      uri = Utils.normalizeUriPath (path);
    else
    {
      // With context "/app" and servletPath "/app/dir/page", i is 8 and the substring is "/dir",
      // so "x" joins to "/dir" and "x". When the last slash lies inside the context path, the path
      // is resolved from "/".
      int i = servletPath.lastIndexOf ('/');
      if (i < getContextPath ().length ())
        path = Utils.concatURIs ("/", path);
      else
        path = Utils.concatURIs (servletPath.substring (getContextPath ().length (), i), path);
      uri = Utils.normalizeUriPath (path);
    }

    return ctx.getRequestDispatcher (this.serverName, uri);
  }

  public String getServerName ()
  {
    return this.serverName;
  }

  public int getServerPort ()
  {
    return this.serverPort;
  }

  private static String capitalizeHeader (String name)
  {
    StringBuffer sb = new StringBuffer ();
    boolean upperCase = true;
    for (int i = 0; i < name.length (); i++)
    {
      char c = name.charAt (i);
      if (upperCase)
      {
        c = Character.toUpperCase (c);
        upperCase = false;
      }
      else
      {
        c = Character.toLowerCase (c);
      }
      sb.append (c);
      if (c == '-')
        upperCase = true;
    }
    return sb.toString ();
  }

  protected void addHeader (String name, String value)
  {
      Utils.putSingleValue (headers, name, value);
  }

  public Socket getSocket ()
  {
    return handler.socket;
  }
}
