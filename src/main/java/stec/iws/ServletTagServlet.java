package stec.iws;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.util.LocalStrings;

/**
 * This servlet writes an item and processes the
 * &lt;servlet&gt;...&lt;/servlet&gt; tags it contains.
 */

public class ServletTagServlet extends HttpServlet {

    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    private static LocalStrings strings = new LocalStrings("stec.iws.LocalStrings");
    private static final String SERVLET_OPEN = "<servlet";
    private static final String SERVLET_CLOSE = "</servlet>";

    /**
     * This reads the item and runs each servlet tag found in it.
     *
     *@see javax.servlet.http
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Request req = (Request)request;
        Response res = (Response)response;

        String content = null;
        if (iws.servletChaining &&
            req.handler.chained &&
            req.handler.chainIndex > 0) {
            // is included server-in-process request…get contents from included request
            byte data[] = new byte[(int)req.inputStream.getBytesAvailable()];
            int read = req.inputStream.getInputStream().read(data, 0, data.length);
            if (read != data.length) throw new ServletException(strings.getLocalString("err.unable_to_completely_read_item"));
            content = new String(data, 0, read);

            // copy the included request's headers to the response
            for (Enumeration keys = req.headers.keys();
                 keys.hasMoreElements();) {
                String key = (String)keys.nextElement();
                Object value = req.headers.get(key);
                res.headers.put(key, value);
            }

            // reset the request's content length
            req.addHeader("Content-Length", "0");
        }
        else {
            // read from file normally
            String filename = request.getRealPath(request.getServletPath());
            response.setContentType(iws.getMimeType(filename));
            content = readFile(filename);
        }

        if (content == null) {
            // return 404 
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // process the <servlet> tags
        writeServlets(request, response, content);
    }

    private void writeServlets(HttpServletRequest request, HttpServletResponse response, String content) throws ServletException, IOException {
        // find <servlet> tag(s)...should not be nested
        ServletOutputStream out = response.getOutputStream();

        int index = 0;
        int previousIndex = 0;
        // Each pass searches from just past the previous closing tag, so tags are handled in
        // document order and a nested opening tag is never seen separately.
        while ((index = indexOfIgnoreCase(content, SERVLET_OPEN, index)) != -1) {
            // found…write content
            out.print(content.substring(previousIndex, index));

            // find matching </servlet>
            int endIndex = indexOfIgnoreCase(content, SERVLET_CLOSE, index+SERVLET_OPEN.length());
            // When no closing tag follows, the loop stops and the trailing write below prints
            // everything from the opening tag onward, so the text is passed through unchanged.
            if (endIndex == -1) {
                // no match…write it all
                endIndex = content.length();
                previousIndex = index;
                break;
            }

            // execute the code in between…
            if (!handleServlet(request, response, content.substring(index+SERVLET_OPEN.length(), endIndex))) {
                // error…write anyway
                out.print(content.substring(index, endIndex+SERVLET_CLOSE.length()));
            }

            // continue after tag
            previousIndex = index = endIndex+SERVLET_CLOSE.length();
        }

        // If the last tag ended exactly at the end of the content, there is nothing left to write.
        if (previousIndex < content.length()) {
            // write out remaining text
            out.print(content.substring(previousIndex, content.length()));
        }
    }

    /**
     * This does a linear scan with regionMatches, so each search costs O(n*m). It returns -1 when
     * from is at or past the end.
     */
    private int indexOfIgnoreCase(String searchIn, String searchString, int from) {
        // case-insensitive match at each position
        for (int index = from; index < searchIn.length(); index++) {
            if (searchIn.regionMatches(true, index, searchString, 0, searchString.length())) return index;
        }
        return -1;
    }

    private boolean handleServlet(HttpServletRequest request, HttpServletResponse response, String content) throws ServletException, IOException {
        // extract init parameters…the text before the first '>'
        String params = null;
        int index = content.indexOf('>');
        // A tag with no '>' counts as handled, so nothing is run and the raw text is dropped from
        // the output.
        if (index == -1) return true;
        params = content.substring(0, index);
        Hashtable initParams = parseInitParams(params);
        if (initParams == null) {
            throw new ServletException(strings.getLocalString("err.invalid_initialization_parameters", params));
        }

        // extract servlet parameters
        params = content.substring(index+1);
        Hashtable servletParams = parseParams(params);
        if (servletParams == null) {
            throw new ServletException(strings.getLocalString("err.invalid_parameters", params));
        }

        // process servlet code here
        String filename = null;
        ServletImpl servlet = null;
        boolean loadRequested = false;

        // get context
        ServletContextImpl context = (ServletContextImpl)getServletConfig().getServletContext();

        // if 'name' is set, the servlet is looked up with ServletManager,
        // otherwise the 'code' class is loaded on-the-fly.
        Object values = initParams.get("name");
        // A "name" attribute takes priority over "code"; only the first value is used when the
        // attribute repeats.
        if (values != null) {  // uses servlet name
            filename = ((String[])values)[0];

            // perform lookup
            try {
                servlet = ServletManager.getServlet(context, filename, initParams);
            }
            catch (Exception exc) {
                throw new ServletException(strings.getLocalString("err.error_loading", "Servlet", filename, exc.getMessage()));
            }
        }
        else {  // otherwise, uses class
            values = initParams.get("code");
            if (values == null) throw new ServletException(strings.getLocalString("err.servlet_or_class_must_be_specified"));
            filename = ((String[])values)[0];
            // A trailing ".class" is stripped, case-insensitively, so "Foo.class" and "Foo" load
            // the same class.
            int dotIndex = filename.lastIndexOf('.');
            if (dotIndex != -1 && filename.substring(dotIndex).equalsIgnoreCase(".class")) {
                filename = filename.substring(0, dotIndex);
            }

            // load servlet
            try {
                servlet = loadServlet(context, filename, initParams);
                // This marks the servlet as built for this tag alone, so finally destroys it after
                // the single call.
                loadRequested = true;
            }
            catch (Exception exc) {
                throw new ServletException(strings.getLocalString("err.error_loading", "Class", filename, exc.getMessage()));
            }
        }

        if (servlet == null) {
            throw new ServletException(strings.getLocalString("err.unable_to_load", "Servlet", filename));
        }

        // execute request and add response
        int savedWriterMode = ((Response)response).writerMode;
        ((Response)response).writerMode = 0;
        try {
            // set parameters here…use parser parameters and override
            Hashtable savedParams = ((Request)request).parameters;
            ((Request)request).parameters = servletParams;
            // A SingleThreadModel servlet is locked on its own instance, so tags on different
            // requests that share it do not run it at once.
            if (servlet.instance instanceof SingleThreadModel) {
                synchronized(servlet.instance) {
                    servlet.instance.service(request, response);
                }
            }
            else {
                servlet.instance.service(request, response);
            }
            ((Request)request).parameters = savedParams;
        }
        catch (UnavailableException exc) {
            // add to unloaded servlets…do not get again until time passes
            String key = servlet.holder.servletName;
            // The servlet's key is recorded in ServletManager.delays with a Delay of the reported
            // seconds, so later lookups are held off until that time passes.
            int duration = exc.getUnavailableSeconds();
            ServletManager.delays.put(key, new Delay(duration));

            // unload servlet from ServletManager if permanent
            if (exc.isPermanent()) {
                ServletManager.unloadServlet(context, key);
            }

            throw new ServletException(exc.getMessage());
        }
        finally {
            ((Response)response).writerMode = savedWriterMode;
            if (loadRequested) servlet.instance.destroy();
        }

        // return success
        return true;
    }

    /**
     * This parses name=value pairs separated by whitespace; a quoted value may hold spaces. It
     * returns null when a name is not followed by '='. A missing final value becomes "". Repeated
     * names keep every value in order.
     */
    private Hashtable parseInitParams(String params) {
        // look for x=y parameters in space delimited form

        // read tokens into hash table
        Hashtable hashtable = new Hashtable();
        Tokenizer tok = new Tokenizer(params, "=");

        String name, equals, value;
        while ((name = tok.next()) != null) {    // end of string
            if ((equals = tok.next()) == null) return null;     // error
            if (!equals.equals("=")) return null;   // error
            if ((value = tok.next()) == null) value = "";
            addValue(hashtable, name, value);
        }

        // convert to string arrays
        return toStringArrays(hashtable);
    }

    /**
     * This expects only a sequence of <param name=... [value=...]> tags, and any other token makes
     * it return null. For example, <param name=a value=1><param name=a> gives a -> {"1", ""}.
     */
    private Hashtable parseParams(String params) {
        // look for <param name="x" value="y"> parameters …space and linefeed/tab delimited

        // read tokens into hash table
        Hashtable hashtable = new Hashtable();
        Tokenizer tok = new Tokenizer(params, "=>");

        String name, equals, value, token;
        while ((token = tok.next()) != null) {    // end of string
            if (token == null) return null;   // error
            if (!token.equalsIgnoreCase("<param")) return null; // error

            // read name=value clause
            if ((token = tok.next()) == null) return null;   // error
            if (!token.equalsIgnoreCase("name")) return null;    // error
            if ((equals = tok.next()) == null) return null;     // error
            if (!equals.equals("=")) return null;   // error
            if ((name = tok.next()) == null) return null;   // error
            if ((token = tok.next()) == null) return null;  // error

            // look for value=x clause
            if (token.equalsIgnoreCase("value")) {
                if ((equals = tok.next()) == null) return null; // error
                if (!equals.equals("=")) return null;   // error
                if ((value = tok.next()) == null) value = "";

                // look for close (tag without / )
                if (value.equals(">")) {
                    token = value;
                    value = "";
                }
                else {  // continue search for end of tag
                    if ((token = tok.next()) == null) return null;
                }
            }
            else value = "";

            // if this is the end, add value
            if (token.equals(">")) addValue(hashtable, name, value);
            else return null;
        }

        // convert to string arrays
        return toStringArrays(hashtable);
    }

    /**
     * Each Vector of collected values is replaced in place by a String[]. Putting a value for an
     * existing key while enumerating does not change the key set.
     */
    private static Hashtable toStringArrays(Hashtable hashtable) {
        // read all of the string values into arrays…replace result
        for (Enumeration keys = hashtable.keys();
            keys.hasMoreElements();) {
            String name = (String)keys.nextElement();
            Vector vector = (Vector)hashtable.get(name);
            String values[] = new String[vector.size()];
            vector.copyInto(values);
            hashtable.put(name, values);
        }
            
        return hashtable;
    }

    /**
     * Values for the same name are appended in the order they appear. The put is also made for an
     * existing key, which is harmless because it is the same Vector.
     */
    private static void addValue(Hashtable hashtable, String name, String value) {
        // add value to name string
        Vector vector;
        if (hashtable.containsKey(name)) {
            vector = (Vector)hashtable.get(name);
            vector.addElement(value);
        }
        else {
            vector = new Vector();
            vector.addElement(value);
        }
        hashtable.put(name, vector);
    }

    private static String readFile(String filename) throws IOException {
        // get IOHandler
        IOHandler handler = IOManager.getHandler(filename);

        // return null if item does not exist or is a directory
        if (!handler.exists() || handler.isDirectory()) return null;

        // read file as string
        return Utils.getItem(handler);
    }

    /**
     *This gets the servlet information
     */
    public String getServletInfo() {
        return iws.getServerVersion() + "\nServletTagServlet";
    }

    private ServletImpl loadServlet(ServletContextImpl context, String classname, Hashtable params) throws Exception {
        // load class
        Servlet servlet = (Servlet)Class.forName(classname).newInstance();

        // wrap in servlet instance and servlet
        ServletInstance instance = new ServletInstance(classname, servlet, params);
        ServletImpl impl = new ServletImpl(instance, context);

        // initialize servlet
        impl.instance.init(impl.holder);

        return impl;
    }

    /**
     * This splits text into tokens of three kinds: a single delimiter character, a quoted string
     * with the quotes removed, or a run of characters ending at whitespace or a delimiter. The
     * one-argument constructor leaves delimiters null, so next() would fail on it.
     */
    class Tokenizer {
        String text;
        String delimiters;
        int pos;

        Tokenizer(String text) {
            this.text = text;
            this.pos = 0;
        }

        Tokenizer(String text, String delimiters) {
            this.text = text;
            this.delimiters = delimiters;
            this.pos = 0;
        }

        String next() {
            if (pos >= text.length()) return null;

            // skip whitespace
            int start = pos;
            while (start < text.length() && Character.isWhitespace(text.charAt(start))) ++start;
            if (start >= text.length()) {
                pos = start;    // end of search
                return null;
            }

            char c = text.charAt(start);
            int end = start;
            if (delimiters.indexOf(c) != -1) {
                // delimiter…next is next delimiter
                end = start + 1;
            }
            else if (c == '\"' || c == '\'') {
                // quote char? start quote rules
                char quoteChar = c;

                // look for matching quote for end
                ++end;
                // An unclosed quote falls through to the end, and the returned token keeps its
                // opening quote and runs to the end of the text.
                while (end < text.length()) {
                    if (text.charAt(end) == quoteChar) {
                        pos = end + 1;  // after
                        return text.substring(start + 1, end);
                    }
                    ++end;
                } 
            }
            else {
                // looks like a continuous string…look for end (any delimiter or whitespace)
                ++end;
                while (end < text.length()) {
                    c = text.charAt(end);
                    if (Character.isWhitespace(c) || delimiters.indexOf(c) != -1) break;
                    ++end;
                }
            }

            // return token
            pos = end;
            return text.substring(start, end);
        }
    };
}
