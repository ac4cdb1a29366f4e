package stec.iws;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;
import stec.lang.QuickSortStringArray;
import stec.util.LocalStrings;

/**
 * File servlet.
 */
public class FileServlet extends HttpServlet {
    private final static String
	COPYRIGHT = "Copyright (c) 1998-2001 Example Corp. All rights reserved.";

    // Local strings.
    private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

    /**
     * Pad width of entries in list
     */
    private static final int   PAD_WIDTH    = 10;

    // %list% is in directory.html
    private static final String LIST_PLACEHOLDER = "%list%";

    /**
     * Loaded template
     */
    private String directoryTemplate;

    /**
     * Loaded item template
     */
    private String  itemTemplate;

    // File cache, null when caching is disabled
    private FileCache cache = null;


    // sort entries
    private boolean sortEntries = true;

    /**
     * Servlet initialization.
     *
     * @param   config Configuration.
     */
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	try {
	    directoryTemplate = Utils.getItem("./html/directory.html");
	    itemTemplate = Utils.getItem("./html/directory_item.tf");

	    // CACHE_SIZE property, in megabytes
	    int cacheSize = 4;
	    String cp = config.getInitParameter("cache_size");
	    if (cp != null) {
		cp = cp.trim();
		if (cp.length() > 0) {
		    try {
			// A blank value keeps the default of 4. A non-numeric value aborts init.
			cacheSize = Integer.parseInt(cp);
		    } catch (NumberFormatException nfe) {
			throw new IllegalArgumentException(localStrings.getLocalString("err.must_be_numeric", "cache_size", cp));
		    }
		}
	    }

	    if (cacheSize > 0) {
		// Megabytes to bytes, e.g. 4 gives 4194304. The product is an int, so the value must stay
		// below 2048. Zero or a negative value disables the cache.
		cache = new FileCache(cacheSize*1024*1024);


		// FILES property: files to preload into the cache
		String files = config.getInitParameter("files");
		if (files != null) {
		    files = files.trim();
		    if (files.length() > 0) {
			// A comma-separated list of names. Each one is trimmed and loaded through cache.get.
			int dc = DString.dcount(files,",");
			for (int i = 0; i < dc; i++) {
			    String name = DString.extract(files,",",i).trim();

			    IOHandler handler = IOManager.getHandler(name);
			    cache.get(handler);
			} // End for
		    } // End if
		} // End if
	    } // End if

	    String se = config.getInitParameter("sort");
	    if (se != null) {
		// Only "y", in any case, enables sorting. Any other value disables it, and if the
		// parameter is absent the default stays true.
		if (se.equalsIgnoreCase("y")) {
		    sortEntries = true;
		} else {
		    sortEntries = false;
		}
	    }
	}
	catch (IOException e1) {
	    throw new ServletException(e1.getMessage());
	}
    }


    public void service(final HttpServletRequest request,final HttpServletResponse response) throws IOException, ServletException {

	// HEAD, GET
	String method = request.getMethod();

	boolean headMethod = false;

	// POST is served exactly like GET.
	if (method.equals("GET") || method.equals("POST")) {

	} else if (method.equals("HEAD")) {
	    headMethod = true;
	} else {
	    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	    return;
	}
	
	// Try to get the translated path
	String ptrans = request.getPathTranslated();
	// Without path info, the server root for the requested host name is served.
	if (ptrans == null) {
	    // no path info found, serve root
	    ptrans = Utils.resolveCanonicalPath(request.getServerName(), "/");
	}

	// Serve this file...
	IOHandler handler = IOManager.getHandler(ptrans);

	// Drop any cached copy of a file that no longer exists, so the cache cannot serve it later.
	if (!handler.exists()) {
	    // Remove from cache if present
	    if (cache != null) {
		cache.remove(handler);
	    }

	    response.sendError(HttpServletResponse.SC_NOT_FOUND); // not found
	    return;
	}

	// Handle If-Modified-Since & If-Unmodified-Since
	boolean modified = false;

	// If-Modified-Since
	String modifiedSince = request.getHeader("If-Modified-Since");
	if (modifiedSince != null) {
	    // Parse
	    long ims = Utils.parseHttpDate(modifiedSince);
	    // If the file is not newer than the date given, only headers are produced. The status is
	    // changed to 304 at the end of service.
	    if (handler.lastModified() <= ims) {
		headMethod = true; // If this is GET it will be converted to HEAD
		modified = true;
	    }
	}

	// If-Unmodified-Since
	String unmodifiedSince = request.getHeader("If-Unmodified-Since");
	if (unmodifiedSince != null) {
	    // Parse
	    long ims = Utils.parseHttpDate(unmodifiedSince);
	    // If the file changed after the given date, reply 412 and send nothing.
	    if (handler.lastModified() > ims) {
		response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
		return;
	    }
	}

	if (handler.isDirectory()) {
	    // Redirect to a default document if the directory contains one
	    if (iws.defaultServlets != null) {
		// The first existing non-directory entry in iws.defaultServlets wins, so the array order
		// sets the priority.
		for (int i = 0; i < iws.defaultServlets.length; i++) {
		    final IOHandler iohandler = IOManager.getHandler(handler,iws.defaultServlets[i]);

		    if (iohandler.exists() && !iohandler.isDirectory()) {
			handler = iohandler;

			// Single REDIRECT
			// Obtain URL
			String requestURI = request.getRequestURI();
			// Strip the query string before the default name is appended.
			int qi = requestURI.indexOf('?');
			if (qi != -1) {
			    requestURI = requestURI.substring(0,qi);
			} // End if
			requestURI = Utils.normalizeUriPath(requestURI);
			String redirectURI = null;
			// Avoid a double slash, e.g. "/docs/" gives "/docs/index.html" and "/docs" gives the
			// same.
			if (requestURI.endsWith("/")) {
			    redirectURI = requestURI+iws.defaultServlets[i];
			} else {
			    redirectURI = requestURI+"/"+iws.defaultServlets[i];
			}

			response.sendRedirect(redirectURI);
			return;
		    }
		}
	    }


	}

	// Still a directory here only when no default document was found.
	if (handler.isDirectory()) {
	    if (!iws.directoryEnabled) {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	    }

	    // Directory output
	    serveDirectory(request, response, handler, headMethod);
	} else {
	    serveFile(request,response,handler,headMethod);
	}

	// This must run after serveFile or serveDirectory, because both set status 200. Content-Length
	// is removed because no body follows a 304.
	if (modified) {
	    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
	    ((Response)response).headers.remove("Content-Length");
	} // End if
    }


    /**
     * Serve file.
     *
     * @param   request Request.
     * @param   response Response.
     * @param   handler IO handler
     * @param   headMethod Send headers only.
     */
    private void serveFile(final HttpServletRequest request,final HttpServletResponse response,final IOHandler handler,boolean headMethod) throws IOException {
	String cp = handler.getCanonicalPath();
	// The ETag comes from the canonical path alone, as the hex of String.hashCode. It is the same
	// whenever the path is the same.
	String etag = Integer.toHexString(cp.hashCode());
	
	response.setStatus(HttpServletResponse.SC_OK); // ok
	response.setContentType(iws.getMimeType(cp)); // get the MIME type
	// Set dates
	response.setDateHeader("Date", System.currentTimeMillis());
	response.setDateHeader("Last-Modified", handler.lastModified());

	// Dump the content...
	// header accept-ranges
	response.setHeader("Accept-Ranges","bytes"); // accept-ranges
	// ETag
	response.setHeader("ETag",etag);


	// HEAD, or a not-modified request, stops after the headers, so no body or Content-Length is
	// written.
	if (headMethod) return;


	// Resolve ranges
	// Optimize for one range


	// If-Range (two variants)
	boolean doRanges = true;
	String ifRange = request.getHeader("If-Range");
	if (ifRange == null) {
	    doRanges = true;
	} else {
	    doRanges = false;

	    // Ranges are honoured only if If-Range equals the ETag or is a date no older than the
	    // file. An unparsable date is ignored, and the whole file is sent.
	    if (ifRange.equals(etag)) doRanges = true;
	    else {
		try {
		    long dateInMillis = Utils.parseHttpDate(ifRange);
		    if (handler.lastModified() <= dateInMillis) {
			doRanges = true;
		    }

		} catch (Exception e) {

		}
	    }
	}


	boolean rangesOk = false;
	long rangeStart = 0;
	// By default the range covers the whole file.
	long rangeEnd = handler.length()-1;

	if (doRanges) {
	    String ranges = request.getHeader("Range");
	    // Format: Range: bytes=<range-spec>
	    if (ranges != null) {
		int ec = ranges.indexOf('=');
		if (ec != -1) {
		    String unit = ranges.substring(0,ec).trim();
		    if (unit.equalsIgnoreCase("bytes")) {
			String rSpec = ranges.substring(ec+1);
			// Try to process a single range only
			if (rSpec.indexOf(',') == -1) {
			    // Parse
			    int rangeDash = rSpec.indexOf('-');
			    if (rangeDash != -1) {
				// Read start and end...
				try {
				    rangeStart = Long.parseLong(rSpec.substring(0,rangeDash).trim());
				} catch (NumberFormatException nfe) {
				    rangeStart = -1;
				}

				try {
				    rangeEnd = Long.parseLong(rSpec.substring(rangeDash+1).trim());
				} catch (NumberFormatException nfe) {
				    // An open range such as "bytes=500-" has no end, so it runs to the last byte.
				    rangeEnd = handler.length()-1;
				}

				// Check start and end
				if (rangeStart == -1) {
				    // A suffix range such as "bytes=-500" has an empty start, which fails to parse
				    // and becomes -1. The number after the dash is then a byte count from the end.
				    // For a 1000-byte file this gives 500-999, and a count larger than the file
				    // starts at 0.
				    rangeStart = Math.max(0, handler.length()-rangeEnd);
				    rangeEnd = handler.length()-1;
				}
				// Clamp the end to the file. For a 1000-byte file, "0-5000" becomes 0-999.
				if (rangeEnd >= handler.length()) rangeEnd = handler.length()-1;

				// A reversed range leaves rangesOk false, and the whole file is sent with status
				// 200 instead.
				if (rangeEnd >= rangeStart) {
				    // Continue range processing...
				    rangesOk = true;
				}
			    }
			}
		    }
		}
	    }
	}
	final OutputStream os = response.getOutputStream();

	byte[] data = null;
	// A null result means the cache could not supply the data, so the file is read from the
	// handler.
	if (cache != null) {
	    data = cache.get(handler);
	}

	if (data == null) {
	    byte[] buffer = new byte[8192]; // 8k, default best block read size

	    // Transfer (no caching)
	    if (rangesOk) {
		// Read the file...

		if (handler instanceof FileIOHandler) {
		    // For bytes 500-999 of a 1000-byte file this is 500 bytes, with Content-Range "bytes
		    // 500-999/1000".
		    long rangeLength = rangeEnd-rangeStart+1;

		    StringBuffer cr = new StringBuffer();
		    cr.append("bytes ");
		    cr.append(rangeStart);
		    cr.append("-");
		    cr.append(rangeEnd);
		    cr.append("/");
		    cr.append(handler.length());

		    response.setHeader("Content-Range", cr.toString());
		    // The length is cast to int, so it must fit in an int.
		    response.setContentLength((int)rangeLength);
		    response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // partial

		    RandomAccessFile raf = new RandomAccessFile(((FileIOHandler)handler).file,"r");
		    try {
			raf.seek(rangeStart); // Move to range start.

			// Number of full blocks in the range
			long blocks = rangeLength/buffer.length;

			// Transfer data
			for (int i = 0; i < blocks; i++) {
			    // Read one block
			    os.write(buffer, 0, raf.read(buffer));
			}

			// Read tail
			int tailLength = (int)(rangeLength-blocks*buffer.length);

			// The part after the full 8192-byte blocks, e.g. 20000 bytes gives 2 blocks and a tail
			// of 3616.
			if (tailLength > 0) {
			    os.write(buffer, 0, raf.read(buffer,0,tailLength));
			}
		    }
		    // Close possibly open file
		    finally {
			if (raf != null) raf.close();
		    }
		} else {
		    BufferedInputStream bis = new BufferedInputStream(handler.getInputStream());
		    try {
			// Skip to range start
			if (rangeStart > 0) {
			    // skipNBytes throws EOFException if the stream ends before rangeStart.
			    bis.skipNBytes(rangeStart);
			}

			int rangeLength = (int)(rangeEnd-rangeStart+1);

			StringBuffer cr = new StringBuffer();
			cr.append("bytes ");
			cr.append(rangeStart);
			cr.append("-");
			cr.append(rangeEnd);
			cr.append("/");
			cr.append(handler.length());

			// Setup headers...
			response.setHeader("Content-Range", cr.toString());
			response.setContentLength(rangeLength);
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // partial

			// Number of full blocks in the range
			int blocks = rangeLength/buffer.length;

			// Transfer data progressive read
			for (int i = 0; i < blocks; i++) {
			    int bytesToRead = buffer.length;

			    // A read may return fewer bytes than asked for, so loop until the block is done.
			    // End of stream stops early.
			    while (bytesToRead > 0) {
				// Read one block
				int la = bis.read(buffer, 0, bytesToRead);
				if (la == -1) {
				    break;
				}

				os.write(buffer, 0, la);

				bytesToRead -= la;
			    } // End while
			}

			// Read tail
			int tailLength = rangeLength-blocks*buffer.length;

			while (tailLength > 0) {
			    int la = bis.read(buffer,0,tailLength);
			    if (la == -1) {
				break;
			    }

			    os.write(buffer, 0, la);
			    tailLength -= la;
			} // End while
		    }

		    // Close buffered stream
		    finally {
			if (bis != null) bis.close();
		    }
		} // End if

	    } else {
		// Setup normal headers
		response.setContentLength((int)handler.length()); // content-length

		// Read and write directly 
		BufferedInputStream bis = new BufferedInputStream(handler.getInputStream());
		try {
		    int la;
		    // Copies until read reports end of stream.
		    while ((la = bis.read(buffer)) > 0) {
			os.write(buffer, 0, la);
		    }
		} finally {
		    if (bis != null) bis.close();
		}
	    } // End if
	} else {
	    // Dump data...
	    if (rangesOk) {
		int rangeLength = (int)(rangeEnd-rangeStart+1);

		StringBuffer cr = new StringBuffer();
		cr.append("bytes ");
		cr.append(rangeStart);
		cr.append("-");
		cr.append(rangeEnd);
		cr.append("/");
		cr.append(data.length);

		// Setup headers...
		response.setHeader("Content-Range", cr.toString());
		response.setContentLength(rangeLength);
		response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // partial

		// Number of full blocks in the range
		long blocks = rangeLength/8192;

		// Transfer data in blocks
		for (int i = 0; i < blocks; i++) {
		    // Offsets index straight into the cached array, and data.length serves as the total
		    // size.
		    os.write(data, (int)(rangeStart+i*8192), 8192);
		}

		// Write tail
		int tailLength = (int)(rangeLength-blocks*8192);

		if (tailLength > 0) {
		    os.write(data, (int)(rangeStart+blocks*8192), tailLength);
		} // End if

	    } else {
		// Setup normal headers
		response.setContentLength(data.length); // content-length

		// Number of full blocks
		int blocks = data.length/8192;

		// Transfer data in blocks
		for (int i = 0; i < blocks; i++) {
		    os.write(data, i*8192, 8192);
		}

		// Write tail
		int tailLength = data.length-blocks*8192;

		if (tailLength > 0) {
		    os.write(data, blocks*8192, tailLength);
		} // End if
	    } // End if
	}

	os.flush(); // Flush output
    }

    /**
     * Serve directory.
     *
     * @param   request Request.
     * @param   response Response.
     * @param   handler IO Handler
     * @param   headMethod Send headers only.
     */
    private void serveDirectory(final HttpServletRequest request,
				final HttpServletResponse response,
				final IOHandler handler,
				boolean headMethod) throws IOException {


	/**
	 * Process headers
	 */
        response.setStatus(HttpServletResponse.SC_OK); // ok
        response.setContentType("text/html"); // get the MIME type
	// Set dates
	response.setDateHeader("Date", System.currentTimeMillis());
	response.setDateHeader("Last-Modified", handler.lastModified());


	if (headMethod) return;


	// Host
	// URI
	String requestURI = request.getRequestURI();
	int qi = requestURI.indexOf('?');
	if (qi != -1) {
	    requestURI = requestURI.substring(0,qi);
	}
	// The path is decoded for display, and the trailing slash is dropped so that lastIndexOf finds
	// the parent. For example, "/docs/img/" gives "/docs/img" with parent "/docs".
	String uri = Utils.normalizeUriPath(Utils.decodeURL(requestURI));
	// trim last / if found
	if (uri.endsWith("/")) {
	    uri = uri.substring(0,uri.length()-1);
	}

	// Modify uri...
	String parentURI = null;

	int slash = uri.lastIndexOf('/');
	// The root trims to "", giving -1. A top-level entry such as "/docs" gives 0. Both have "/" as
	// parent.
	if ((slash == -1) || (slash == 0)) {
	    parentURI = "/";
	} else {
	    parentURI = uri.substring(0,slash);
	} // End if

	// Apply template...
	String output = directoryTemplate;

	// Replace host
	output = DString.replace(output,"%host%",escapeHtml(request.getServerName()));
	// Replace URI
	output = DString.replace(output,"%uri%",escapeHtml(uri));
	// replace parent dir
	output = DString.replace(output,"%parent%",escapeHtml(parentURI));
	// replace up-to-date
	output = DString.replace(output, "%date%", new java.util.Date().toString());


	// Dump anyways...
	ServletOutputStream osw = response.getOutputStream();

	// Without %list%, the template is printed as it is and the directory is never listed.
	int listPos = output.indexOf(LIST_PLACEHOLDER);
	if (listPos == -1) {
	    // Output itself
	    osw.print(output);
	    return;
	} // End if

	// Output up to list
	osw.print(output.substring(0, listPos));

	// Obtain list
	String[] entries = handler.list();

	// A null list prints only the text around the placeholder.
	if (entries != null) {
	    if (sortEntries) {
		// Sorting ignores case, so "b" and "B" sit together.
		entries = new QuickSortStringArray().sortIgnoreCase(entries);
	    }

	    // Obtain date formatter
            SimpleDateFormat formatter = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG,Locale.US);

	    // Transfer entries
	    for (int i = 0; i < entries.length; i++) {
		final IOHandler ih = IOManager.getHandler(handler, entries[i]);

		// Obtain link
		final String linkText = Utils.concatURIs(uri,entries[i]);

		java.util.Date lastModified = new java.util.Date(ih.lastModified()); // obtain date of last modification

		// Obtain all three parts: date
		formatter.applyPattern("MM/dd/yyyy");
		// The one formatter is re-patterned for each entry, and the US locale keeps the digits
		// fixed.
		String modifiedDate = formatter.format(lastModified); // date

		String rtext = DString.replace(itemTemplate,"%date%",modifiedDate); // date
		// Time
		formatter.applyPattern("HH:mm:ss");
		rtext = DString.replace(rtext,"%time%", formatter.format(lastModified)); // time

		// File size
		if (ih.isDirectory()) {
		    // Directories show a padded type and an empty length. Files show the reverse.
		    rtext = DString.replace(rtext,"%type%", DString.pad("Directory"," ",PAD_WIDTH,'R')); // Type
		    rtext = DString.replace(rtext,"%length%",""); // Length
		} else {
		    rtext = DString.replace(rtext,"%type%",""); // Type
		    rtext = DString.replace(rtext,"%length%",DString.pad(String.valueOf(ih.length())," ",PAD_WIDTH,'R'));
		} // End if


		// Replace %link% and %name%
		rtext = DString.replace(rtext,"%link%",escapeHtml(linkText)); // href
		// Names are escaped because they come from the file system and go straight into the HTML.
		rtext = DString.replace(rtext,"%name%",escapeHtml(entries[i])); // hyperlink text

		osw.print(rtext);
	    }

	} // End if

	// The rest of the template after the placeholder.
	osw.print(output.substring(listPos+LIST_PLACEHOLDER.length()));
    }

    /**
     * Escape text for inclusion in HTML content or attribute values.
     *
     * @param   s Text.
     * @return  Escaped text.
     */
    private static String escapeHtml(String s) {
	// Null becomes an empty string, so a missing value leaves the template slot empty.
	if (s == null) return "";
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    // The apostrophe is escaped as well, so values are safe inside single-quoted attributes.
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Servlet description.
     *
     * @return  Servlet description.
     */
    public String getServletInfo() {
        return iws.getServerVersion()+"\n"+"FileServlet";
    }
}
