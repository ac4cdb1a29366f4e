/*
 * Runs a target servlet on an existing request and response, either replacing the output (forward)
 * or adding to it (include). dispatcher writes the target's URI, paths and query string from this
 * object's fields into the Request and clears the cached parameters so they are parsed again. It
 * then calls service and restores every swapped field in a finally block. Servlets that implement
 * SingleThreadModel are serialized on their instance, and an UnavailableException records a delay
 * and can unload the servlet.
 */
package stec.iws;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;

import stec.util.LocalStrings;

public class RequestDispatcherImpl implements RequestDispatcher
{
  private static final String copyright = "Copyright (c) 1998-2001 Sampleware. All rights reserved.";
  
  private static LocalStrings messages = new LocalStrings ("stec.iws.LocalStrings");

  /**
   * The target URI copied into the request's rawUri during dispatch.
   */
  protected String uri;
  protected String pathInfo;
  protected String servletPath;
  protected String queryString;
  protected String requestUri;

  protected ServletImpl servlet;

  public void forward (ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    Response res = (Response) response;
    // Once the response is committed a forward is refused. Otherwise reset discards the buffered
    // output before the target runs.
    if (res.state.committed)
    {
      throw new IllegalStateException (messages.getLocalString ("err.unable_to_use"));
    }
    else
    {
      res.reset ();
    }
    dispatcher (request, response);
  }

  public void include (ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    Response res = (Response) response;
    // Saves the headers, buffered length and writer state. The target gets a fresh header table,
    // so its header changes are dropped, and a cleared writer, so it can choose a stream or a
    // writer.
    Hashtable oldHeaders = res.headers;
    int oldBufferedLength = res.bufferedLength ();
    res.flushWriter ();
    int writerMode = res.writerMode;
    PrintWriter writer = res.writer;
    res.writerMode = 0;
    res.writer = null;
    try
    {
      res.headers = new Hashtable ();
      dispatcher (request, response);
    }
    finally
    {
      res.flushWriter ();
      res.writerMode = writerMode;
      res.writer = writer;
      int bufferedLength = res.bufferedLength ();
      res.headers = oldHeaders;
      // When a buffered length is reported, the content length becomes the earlier length plus the
      // new one, so 100 and 50 give 150.
      if (bufferedLength > -1)
        res.setContentLength (oldBufferedLength + bufferedLength);
    }
  }

  public void dispatcher (ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    Request req = (Request) request;

      String oldRawUri = req.rawUri;
      String oldRequestUri = req.requestUri;
      String oldPathInfo = req.pathInfo;
      String oldServletPath = req.servletPath;
      String oldQueryString = req.queryString;
      Hashtable oldParameters = req.parameters;

    Response res = (Response) response;
    // Output already written through the writer is flushed before the target runs.
    res.flushWriter ();
    int writerMode = res.writerMode;
    PrintWriter writer = res.writer;

      req.rawUri = this.uri;
      req.requestUri = this.requestUri;
      req.pathInfo = this.pathInfo;
      req.servletPath = this.servletPath;
      req.queryString = this.queryString;
      // Setting parameters to null forces them to be parsed again from the target's query string.
      req.parameters = null;
    try
    {
      if (servlet.instance instanceof SingleThreadModel)
      {
        synchronized (servlet.instance)
        {
          servlet.instance.service (request, response);
        }
      }
      else
      {
        servlet.instance.service (request, response);
      }
    }
    catch (UnavailableException e)
    {
      String servletName = servlet.holder.servletName;
      int time = e.getUnavailableSeconds ();

      // The delay is stored under the servlet's name, using the seconds the exception reports.
      ServletManager.delays.put (servletName, new Delay (time));

      if (e.isPermanent ())
        ServletManager.unloadServlet (servlet.holder.context, servletName);

      // Only the message is carried into the ServletException.
      throw new ServletException (e.getMessage ());
    }
    finally
    {
      // Restores the request even when service throws, so the caller sees its own paths and
      // parameters again.
      req.rawUri = oldRawUri;
      req.requestUri = oldRequestUri;
      req.pathInfo = oldPathInfo;
      req.servletPath = oldServletPath;
      req.queryString = oldQueryString;
      req.parameters = oldParameters;
    }
  }
}
