package stec.iws;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.util.LocalStrings;

//----------------------------------------------------------------------------
// Description: This servlet prints a message on calling by a client.
//----------------------------------------------------------------------------
public class MessageServlet extends HttpServlet {

  private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

  private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

  private String message;
  private String mimeType;

  /**
   * The "message" init parameter takes precedence; "file" is read only when it is absent.
   */
  public void init(ServletConfig config) throws ServletException {
    try {
      super.init(config);
      mimeType = iws.getMimeType(".txt");
      message = config.getInitParameter("message");
      if (message == null) {
          String filename = config.getInitParameter("file");
          if (filename != null) {
            File file = new File(filename);
            if (! file.isAbsolute()) {
              // Relative file names are resolved against the server's base directory.
              filename = Utils.concatURIs(iws.getBaseDirectory(), filename);
            }
            // Reads with the platform default character encoding.
            Reader reader = new BufferedReader(new FileReader(filename));
            try {
              StringBuffer stringBuffer = new StringBuffer();
              char chars[] = new char[4096];
              int n;
              while ((n = reader.read(chars)) != -1) {
                  stringBuffer.append(chars, 0, n);
              }
              message = stringBuffer.toString();
            }
            finally {
              reader.close();
            }
            // reset MIME type to one corresponding the file extension:
            mimeType = iws.getMimeType(filename);
          } //~end-if
      } //~end-if
    } //~end-try
    catch (Exception x) {
      // Any failure, including a missing file, becomes a ServletException with the failure as
      // its root cause.
      throw new ServletException(x.getMessage(), x);
    }
    if (message == null) {
      throw new ServletException(localStrings.getLocalString(
          "err.must_be_specified", "Message"));
    }
    // A message that is missing or empty after trimming makes init fail.
    message = message.trim();
    if (message.length() == 0) {
      throw new ServletException(localStrings.getLocalString(
          "err.must_be_specified", "Message"));
    }
  } //~end-method

  public void service(HttpServletRequest request,
                      HttpServletResponse response) throws IOException, ServletException {
    // Writes the message followed by a line break, with the MIME type of its file (of .txt without one).
    response.setContentType(mimeType);
    response.getOutputStream().println(message);
  } //~end-method

} //~end-class
