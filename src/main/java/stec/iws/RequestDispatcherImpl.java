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

  protected String uri;
  protected String pathInfo;
  protected String servletPath;
  protected String queryString;
  protected String requestUri;

  protected ServletImpl servlet;

  public void forward (ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    Response response1 = (Response) response;
    if (response1.state.committed)
    {
      throw new IllegalStateException (messages.getLocalString ("err.unable_to_use"));
    }
    else
    {
      response1.reset ();
    }
    dispatcher (request, response);
  }

  public void include (ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    Response response1 = (Response) response;
    Hashtable oldHeaders = response1.headers;
    int oldBufferedLength = response1.bufferedLength ();
    response1.discardBuffer ();
    int writerMode = response1.writerMode;
    PrintWriter writer = response1.writer;
    response1.writerMode = 0;
    response1.writer = null;
    try
    {
      response1.headers = new Hashtable ();
      dispatcher (request, response);
    }
    finally
    {
      response1.discardBuffer ();
      response1.writerMode = writerMode;
      response1.writer = writer;
      int bufferedLength = response1.bufferedLength ();
      response1.headers = oldHeaders;
      if (bufferedLength > -1)
        response1.setContentLength (oldBufferedLength + bufferedLength);
    }
  }

  public void dispatcher (ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    Request request1 = (Request) request;

      String oldRawUri = request1.rawUri;
      String oldRequestUri = request1.requestUri;
      String oldPathInfo = request1.pathInfo;
      String oldServletPath = request1.servletPath;
      String oldQueryString = request1.queryString;
      Hashtable oldParameters = request1.parameters;

    Response response1 = (Response) response;
    response1.discardBuffer ();
    int writerMode = response1.writerMode;
    PrintWriter writer = response1.writer;

      request1.rawUri = this.uri;
      request1.requestUri = this.requestUri;
      request1.pathInfo = this.pathInfo;
      request1.servletPath = this.servletPath;
      request1.queryString = this.queryString;
      request1.parameters = null;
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

      ServletManager.delays.put (servletName, new Delay (time));

      if (e.isPermanent ())
        ServletManager.unloadServlet (servlet.holder.context, servletName);

      throw new ServletException (e.getMessage ());
    }
    finally
    {
      request1.rawUri = oldRawUri;
      request1.requestUri = oldRequestUri;
      request1.pathInfo = oldPathInfo;
      request1.servletPath = oldServletPath;
      request1.queryString = oldQueryString;
      request1.parameters = oldParameters;
    }
  }
}
