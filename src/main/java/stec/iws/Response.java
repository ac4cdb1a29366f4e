/*
 * Collects the status, headers, cookies and body of one request in memory and sends them only when
 * RequestHandler calls write. Servlets write through getOutputStream or getWriter into the same
 * byte buffer, and writerMode lets a response use only one of the two. sendError and sendRedirect
 * call reset first, so they discard earlier output. Nothing reaches the socket before write, which
 * adds Content-Length, Connection, Date and Server, serializes everything and only then marks the
 * shared State committed.
 */
package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;

/**
 * The response to one request. The body is kept in memory until the servlet
 * returns; the request handler then writes the status line, the headers and
 * the body.
 */
public class Response implements HttpServletResponse
{
  private static final String copyright = "Copyright (c) 1998-2001 Sampleware. All rights reserved.";

  /** What the request handler and the servlets of one request share. */
  protected static class State
  {
    protected boolean committed;    // the status line and headers were written
    protected boolean keepAlive;    // the connection stays open after this response
    protected long startTime;       // when the request started (ms)
  }

  protected RequestHandler handler;
  protected State state;
  /**
   * Header names are case-sensitive Hashtable keys, so "content-type" and "Content-Type" are kept
   * apart; each value array grows by one per addHeader.
   */
  protected Hashtable headers = new Hashtable ();     // name -> String[]
  protected Vector cookies = new Vector ();
  protected int status = SC_OK;
  protected int errorCode = 0;      // the code given to sendError
  protected boolean noLog = false;  // true: the request is not written to the access log
  protected int writerMode = 0;     // 0 none, 1 getOutputStream, 2 getWriter
  protected PrintWriter writer = null;
  protected String charset = null;  // from setLocale
  protected ByteArrayOutputStream body = new ByteArrayOutputStream ();
  /**
   * Every byte goes straight into body, so there is nothing to flush or commit early.
   */
  protected ServletOutputStream outputStream = new ServletOutputStream ()
  {
    public void write (int b)
    {
      body.write (b);
    }

    public void write (byte b[], int offset, int length)
    {
      body.write (b, offset, length);
    }
  };

  protected Response (RequestHandler handler, State state)
  {
    this.handler = handler;
    this.state = state;
  }

  // Body

  public ServletOutputStream getOutputStream ()
  {
    if (writerMode == 2)
      throw new IllegalStateException ("getWriter()");
    writerMode = 1;
    return outputStream;
  }

  public PrintWriter getWriter ()
  {
    if (writerMode == 1)
      throw new IllegalStateException ("getOutputStream()");
    // The writer is built once per response; its encoding is fixed here, so a later setContentType
    // or setLocale does not change how this writer encodes.
    if (writer == null)
    {
      // each write is encoded into the body at once, so output of several writers
      // and of the output stream keeps its order
      final String encoding = getCharacterEncoding ();
      writer = new PrintWriter (new Writer ()
      {
        public void write (char c[], int offset, int length)
          throws IOException
        {
          outputStream.write (new String (c, offset, length).getBytes (encoding));
        }

        public void flush () { }

        public void close () { }
      });
    }
    // Set on every call, so the output stream stays locked out after the first getWriter.
    writerMode = 2;
    return writer;
  }

  /** The body bytes written so far. */
  protected int bufferedLength ()
  {
    // The writer is flushed first so its output counts in the size.
    flushWriter ();
    return body.size ();
  }

  /** Moves what the writer holds into the body. */
  protected void flushWriter ()
  {
    if (writer != null)
      writer.flush ();
  }

  /**
   * The whole body is buffered, so a requested size has no effect.
   */
  public void setBufferSize (int size) { }

  public int getBufferSize ()
  {
    // Reports the bytes written so far, not a capacity: 0 before any output.
    return body.size ();
  }

  /**
   * Nothing can be sent before write, so isCommitted stays false until then.
   */
  public void flushBuffer () { }

  public boolean isCommitted ()
  {
    return state.committed;
  }

  public void reset ()
  {
    // Clears body, headers, cookies and status only; writerMode, writer, charset, errorCode and
    // noLog are kept, so a servlet that used getWriter still cannot switch to getOutputStream.
    body.reset ();
    headers.clear ();
    cookies.removeAllElements ();
    status = SC_OK;
  }

  // Status and headers

  public void setStatus (int sc)
  {
    status = sc;
  }

  public void setStatus (int sc, String message)
  {
    // The message is ignored; write takes the reason phrase from iws.messages.
    status = sc;
  }

  public void sendError (int sc)
    throws IOException
  {
    // Looked up by the decimal code, e.g. 404 under key "404"; no entry gives an empty message.
    Object message = iws.messages.get (String.valueOf (sc));
    sendError (sc, message == null ? "" : (String)message);
  }

  /** Replaces the body with the messages page (html/messages.html) for the code. */
  public void sendError (int sc, String message)
    throws IOException
  {
    reset ();
    status = sc;
    // errorCode is kept apart from status for the access log.
    errorCode = sc;
    String page = DString.replace (iws.messagesPage, "%code%", String.valueOf (sc));
    page = DString.replace (page, "%message%", message);
    setContentType ("text/html");
    // The page bypasses the writer and goes into the body directly.
    body.write (page.getBytes ());
  }

  public void sendRedirect (String location)
    throws IOException
  {
    reset ();
    // A 302 with an empty body; the location is not passed through encodeRedirectURL here.
    status = SC_MOVED_TEMPORARILY;
    setHeader ("Location", location);
  }

  public boolean containsHeader (String name)
  {
    return headers.containsKey (name);
  }

  public void setHeader (String name, String value)
  {
    headers.put (name, new String[] {value});
  }

  public void addHeader (String name, String value)
  {
    String[] old = (String[])headers.get (name);
    if (old == null)
    {
      setHeader (name, value);
      return;
    }
    String[] values = new String[old.length + 1];
    System.arraycopy (old, 0, values, 0, old.length);
    values[old.length] = value;
    headers.put (name, values);
  }

  public void setIntHeader (String name, int value)
  {
    setHeader (name, String.valueOf (value));
  }

  public void addIntHeader (String name, int value)
  {
    addHeader (name, String.valueOf (value));
  }

  public void setDateHeader (String name, long date)
  {
    setHeader (name, formatDate (date));
  }

  public void addDateHeader (String name, long date)
  {
    addHeader (name, formatDate (date));
  }

  private static String formatDate (long date)
  {
    // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
    // between handler threads; a date of 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
    SimpleDateFormat format = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    format.setTimeZone (TimeZone.getTimeZone ("GMT"));
    return format.format (new Date (date));
  }

  public void setContentLength (int length)
  {
    setIntHeader ("Content-Length", length);
  }

  public void setContentType (String type)
  {
    // With charset "UTF-8", "text/html" becomes "text/html; charset=UTF-8", while "image/png" or a
    // type already naming a charset is left as it is.
    if (charset != null && type.indexOf ("charset=") == -1 && type.startsWith ("text/"))
      type = type + "; charset=" + charset;
    setHeader ("Content-Type", type);
  }

  /** Sets Content-Language and the charset locales.ini gives the locale or its language. */
  public void setLocale (Locale locale)
  {
    // Locale("en", "US") gives "en-US".
    setHeader ("Content-Language", locale.toString ().replace ('_', '-'));
    // The full locale key is tried before the language, e.g. "fr_CA" before "fr".
    Object value = iws.locales.get (locale.toString ());
    if (value == null)
      value = iws.locales.get (locale.getLanguage ());
    if (value != null)
    {
      charset = (String)value;
      String type = getHeader ("Content-Type");
      if (type != null)
        setContentType (DString.extract (type, ";", 0));
    }
  }

  public Locale getLocale ()
  {
    String language = getHeader ("Content-Language");
    if (language == null)
      return Locale.getDefault ();
    // "en-US" gives Locale("en", "US") and "en" gives Locale("en", "").
    return new Locale (DString.extract (language, "-", 0),
                       language.indexOf ('-') == -1 ? "" : DString.extract (language, "-", 1));
  }

  public String getCharacterEncoding ()
  {
    // ISO-8859-1 is the fallback when setLocale found no charset.
    return Utils.parseCharacterEncoding (getHeader ("Content-Type"),
                                         charset == null ? "ISO-8859-1" : charset);
  }

  private String getHeader (String name)
  {
    Object o = headers.get (name);
    // Only the first value of a header is returned.
    return o == null ? null : ((String[])o)[0];
  }

  public void addCookie (Cookie cookie)
  {
    cookies.addElement (cookie);
  }

  // Session ids in URLs

  public String encodeURL (String url)
  {
    Session session = handler.request.session;
    // Only a valid session with URL-borne ids changes the URL; otherwise it comes back unchanged.
    if (iws.sessionSource != Request.SESSION_FROM_URL || session == null || !session.isValid ())
      return url;
    return Session.encodeUrl (url, session.id);
  }

  public String encodeRedirectURL (String url)
  {
    return encodeURL (url);
  }

  public String encodeUrl (String url)
  {
    return encodeURL (url);
  }

  public String encodeRedirectUrl (String url)
  {
    return encodeURL (url);
  }

  /**
   * Writes the status line, the headers, the cookies and (unless head) the body.
   * The length of the body written is returned.
   */
  protected int write (OutputStream out, String protocol, boolean head)
    throws IOException
  {
    flushWriter ();
    // HEAD, 304 and 204 responses get no body and no new Content-Length.
    boolean noBody = head || status == SC_NOT_MODIFIED || status == SC_NO_CONTENT;
    if (!noBody)
      setContentLength (body.size ());
    // Overwrites any Connection header the servlet set, so it matches the keep-alive decision.
    setHeader ("Connection", state.keepAlive ? "keep-alive" : "close");
    // A Date the servlet set is kept.
    if (!headers.containsKey ("Date"))
      setDateHeader ("Date", System.currentTimeMillis ());
    setHeader ("Server", iws.getProductName ());

    Object reason = iws.messages.get (String.valueOf (status));
    StringBuffer sb = new StringBuffer ();
    // A protocol that does not start with "HTTP/" falls back to "HTTP/1.0", as does an empty one.
    sb.append (protocol.startsWith ("HTTP/") ? protocol : "HTTP/1.0");
    sb.append (' ').append (status).append (' ').append (reason == null ? "" : (String)reason);
    sb.append ("\r\n");
    // Hashtable order is unspecified, so header order can vary between responses.
    for (Enumeration e = headers.keys (); e.hasMoreElements (); )
    {
      String name = (String)e.nextElement ();
      String[] values = (String[])headers.get (name);
      for (int i = 0; i < values.length; i++)
        sb.append (name).append (": ").append (values[i]).append ("\r\n");
    }
    for (int i = 0; i < cookies.size (); i++)
      sb.append ("Set-Cookie: ").append (Utils.encodeCookie ((Cookie)cookies.elementAt (i))).append ("\r\n");
    sb.append ("\r\n");
    // The head is encoded as ISO-8859-1 regardless of the body's charset.
    out.write (sb.toString ().getBytes ("ISO-8859-1"));
    state.committed = true;
    if (noBody)
      return 0;
    body.writeTo (out);
    // The count is the body only; header bytes are not included, and a body held for HEAD counts
    // as 0.
    return body.size ();
  }
}
