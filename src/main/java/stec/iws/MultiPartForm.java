package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import stec.util.LocalStrings;

//----------------------------------------------------------------------------
// Description: This class parses requests for
//              MIME encoded forms (multipart/form-data).
//----------------------------------------------------------------------------
public class MultiPartForm {

  private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

  private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

  // Field which define string "boundary=" are used while parsing an HTML form request:
  // form contains HTML form fields separated by this specified string:

  private static final String BOUNDARY_PARAM = "boundary=";
  private static final int NO_LIMIT = -1;

  private static final int CRLF_LENGTH = "\r\n".length();

  //----------------------------------------------------------------------------
  // Description: Parse request for MIME encoded forms (multipart/form-data).
  //   Throws exception whenever an unrecoverable error occurs.
  // Parameters: "request" is a request from a client.
  //             "dir" is a full path of a directory into which uploaded files
  //               is saved. If it is a null reference, no files are saved and
  //               the FileUpload added into a parameter holds the file as a byte array.
  //             "maxLength" - if a value of this parameter is not -1, then a length
  //   of the request body is compared with the length. If it exceeds maxLength, an exception is thrown.
  // Return: Form fields contained in the given request.
  // Notice:
  //   * In case of an error occured while parsing the form, an exception is thrown.
  //   * If the parsing has succeed, a returned result is ensured to not be a null
  //     reference.
  //   * Values of the returned table is vectors of Strings or FileUpload objects,
  //     i.e. each value of the returned table is the Vector class.
  //---------------------------------------------------------------------------
  public static Hashtable parse(HttpServletRequest request,
                                String dir,
                                int maxLength) throws Exception {
    String method = request.getMethod();
    if (! method.equalsIgnoreCase("POST")) {
        throw new Exception(localStrings.getLocalString("err.unsupported",
                            "Method-Type", method));
    }
    String contentType = request.getContentType();
    if (contentType == null) {
      throw new Exception(localStrings.getLocalString("err.field_was_not_found",
                          "Content-Type"));
    }
    if (! contentType.toLowerCase().startsWith("multipart/form-data;") ) {
      throw new Exception(localStrings.getLocalString("err.unsupported",
                          "Content-Type", contentType));
    }
    // The declared Content-Length is checked, not the bytes actually read; a length of -1
    // (unknown) always passes.
    if (maxLength != NO_LIMIT) {
        int contentLength = request.getContentLength();
        if (contentLength > maxLength) {
            throw new Exception(localStrings.getLocalString(
                "err.content_length_exceeds_maximum_content_length",
                String.valueOf(contentLength), String.valueOf(maxLength)));
        }
    }
    int boundaryIndex = contentType.indexOf(BOUNDARY_PARAM);
    if (boundaryIndex == -1) {
      throw new Exception(localStrings.getLocalString(
          "err.content_boundary_was_not_found", BOUNDARY_PARAM));
    }
    String boundary = contentType.substring(
          boundaryIndex + BOUNDARY_PARAM.length());
    if (boundary == null) {
      throw new Exception(localStrings.getLocalString(
          "err.content_boundary_was_not_found", BOUNDARY_PARAM));
    }
    if (boundary.length() == 0) {
      throw new Exception(localStrings.getLocalString(
          "err.content_boundary_was_not_found", BOUNDARY_PARAM));
    }
    String begin = "--" + boundary;
    String end = begin + "--";
    int n;
    ServletInputStream in = request.getInputStream();
    byte buffer[] = new byte[8192];
    byte previous[] = new byte[8192];
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    Hashtable params = new Hashtable();
    // The first line must be the opening boundary; 2 is taken off the length for the trailing
    // CRLF.
    n = in.readLine(buffer, 0, buffer.length);
    if (n == -1) throw new Exception(localStrings.getLocalString(
        "err.unexpected_end_of_input_stream_while_searching_for_content"));
    n -= CRLF_LENGTH;  //strip trailing "\r\n"
    if (! (new String(buffer, 0, n)).startsWith(begin)) {
          throw new Exception(localStrings.getLocalString(
            "err.content_boundary_was_not_found", begin));
    }
    while ((n = in.readLine(buffer, 0, buffer.length)) != -1) {
      String line;
      boolean found = false;
      // Search content-disposition line:
      do {
          line = new String(buffer, 0, n - CRLF_LENGTH);
          if (line.toLowerCase().startsWith("content-disposition")) {
              found = true;
              break;
          }
      }
      while ((n = in.readLine(buffer, 0, buffer.length)) != -1);
      if (! found) throw new Exception(localStrings.getLocalString(
        "err.unexpected_end_of_input_stream_while_searching_for_content"));
      if (! line.toLowerCase().startsWith("content-disposition"))
          throw new Exception(localStrings.getLocalString(
            "err.invalid_content_header", line));
      int q, qq;
      String lower = line.toLowerCase();
      q = lower.indexOf(';');
      if (q == -1) throw new Exception(localStrings.getLocalString(
            "err.invalid_content_header", line));
      // The field name is the text between name=" and the next quote; q+6 skips the 6 characters
      // of name=". Because the search starts after the first ';', a filename=" attribute is not
      // mistaken for it.
      q = lower.indexOf("name=\"", q);
      qq = lower.indexOf("\"", q+6);
      if ((q == -1) || (qq == -1)) throw new Exception(
          localStrings.getLocalString("err.invalid_content_header", line));
      String name = line.substring(q+6, qq);
      // The filename search starts after the name's closing quote; q+10 skips filename=". With no
      // filename the part is a plain value.
      q = lower.indexOf("filename=\"", qq);
      qq = lower.indexOf("\"", q+10);
      String originalFilename;
      if ((q == -1) || (qq == -1)) originalFilename = null;
      else originalFilename = line.substring(q+10, qq);
      // Search Content-Type line:
      n = in.readLine(buffer, 0, buffer.length);
      if (n == -1) throw new Exception(localStrings.getLocalString(
          "err.unexpected_end_of_input_stream_while_searching_for_content"));
      line = new String(buffer, 0, n - CRLF_LENGTH);
      String partContentType;
      // Content-Type is optional; without it the part is treated as application/octet-stream.
      if (line.toLowerCase().startsWith("content-type")) {
          partContentType = line.substring("content-type:".length()).trim();
          n = in.readLine(buffer, 0, buffer.length);
          if (n == -1) throw new Exception(localStrings.getLocalString(
              "err.unexpected_end_of_input_stream_while_searching_for_content"));
          line = new String(buffer, 0, n - CRLF_LENGTH);
      }
      else {
          partContentType = "application/octet-stream";
      } //~end-else-block
      // Search empty line:
      if (line.length() != 0) {
        throw new Exception(localStrings.getLocalString(
            "err.invalid_content_header", line));
      }
      Object content;
      if (originalFilename == null) {   //parameter value only (no file)
          // Text is decoded with the platform default encoding. Each line is written only after
          // the next line is known not to be a boundary, so the last line can lose its CRLF. Lines
          // longer than the 8192-byte buffer come back in pieces.
          bos.reset();
          // the previous line is held back so its trailing "\r\n" can be dropped before the boundary
          int m = in.readLine(previous, 0, previous.length);
          if (m != -1) {
            while (true) {
              n = in.readLine(buffer, 0, buffer.length);
              if (n == -1) break;
              String s = new String(buffer, 0, n);
              if (s.startsWith(begin)) break;
              bos.write(previous, 0, m);
              System.arraycopy(buffer, 0, previous, 0, n);
              m = n;
            } //~end-while
            bos.write(previous, 0, m - CRLF_LENGTH);  // strip trailing "\r\n"
          } //~end-if
          content = bos.toString();
      } //~end-if
      else {  // found file
          OutputStream os = null;
          try {
              // An empty filename means the file field was left blank; its body is skipped and
              // nothing is recorded for the name.
              if (originalFilename.length() == 0) {  // no file was selected
                  content = null;
                  while (true) {
                      n = in.readLine(buffer, 0, buffer.length);
                      if (n == -1) break;
                      String s = new String(buffer, 0, n);
                      if (s.startsWith(begin)) break;  // exit with no skipping
                  } //~end-while
              }
              else {  // real file
                  String filename = null;
                  FileUpload fileUpload = new FileUpload();
                  fileUpload.contentType = partContentType;
                  fileUpload.originalFilename = originalFilename;
                  if (dir == null) os = new ByteArrayOutputStream();
                  else {
                      // Uploads are written to dir under the client's base name and replace any
                      // existing file of that name. With no dir they are kept in memory.
                      filename = savePath(dir, originalFilename);
                      os = new BufferedOutputStream(new FileOutputStream(filename));
                  } //~end-else
                  int m = in.readLine(previous, 0, previous.length);
                  if (m != -1) {
                      while (true) {
                        n = in.readLine(buffer, 0, buffer.length);
                        if (n == -1) break;
                        String s = new String(buffer, 0, n);
                        if (s.startsWith(begin)) break;
                        os.write(previous, 0, m);
                        System.arraycopy(buffer, 0, previous, 0, n);
                        m = n;
                      } //~end-while
                      os.write(previous, 0, m - CRLF_LENGTH);  // strip trailing "\r\n"
                  } //~end-if
                  if (dir == null) {
                      fileUpload.data = ((ByteArrayOutputStream)os).toByteArray();
                  }
                  else {
                      fileUpload.filename = filename;
                  }
                  content = fileUpload;
              } //~end-else
          } //~end-try
          finally {
              // Only file streams are closed; the in-memory stream has nothing to release.
              if ((dir != null) && (os != null)) os.close();
          } //~end-finally
      } //~end-else
      // Repeated field names collect their values in one Vector, in arrival order.
      if (content != null) {
        Vector values;
        if (params.containsKey(name)) {
          values = (Vector)params.get(name);
          values.addElement(content);
        }
        else {
          values = new Vector();
          values.addElement(content);
        }
        params.put(name, values);
      }  //~end-if
      // buffer still holds the boundary that ended this part; the closing "--boundary--" ends
      // parsing. A stream that ends without it returns what was parsed so far.
      if ((n == -1) || (new String(buffer, 0, n)).startsWith(end)) break;
    }
    return params;
  } //~end-method

  private static String savePath(String dir, String originalFilename) throws IOException {
    // keep only the last path component of the client-supplied name
    int q = originalFilename.replace('\\', '/').lastIndexOf('/');
    String filename;
    if (q == -1) filename = Utils.concatPaths(dir, originalFilename);
    else {
      filename = Utils.concatPaths(dir, originalFilename.substring(q+1));
    }
    // Normalizes every separator to the one the platform uses.
    return filename.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  } //~end-method

} //~end-class
