/*
 * Turns a context path and its contexts.ini definition into a servlet context, and maps request
 * URIs to servlets. The constructor takes init parameters from the text after '?' and, when a
 * folder is named, a class loader for it. getDispatchers checks the URI against aliases.ini, then
 * the /servlet/ shell, then falls back to the file servlet. ServletManager loads and caches each
 * named servlet in the servlets table, using this context's loader. The other members serve the
 * ServletContext API from the shared Hashtables or pass the call on to iws.
 */
package stec.iws;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import stec.lang.DString;

/**
 * A servlet context: the root ("/") or a contexts.ini entry
 * (path = folder?init parameters, the folder under iws.contextDirectory holding
 * the context's own classes). It holds the context's servlets, sessions and
 * attributes, and finds the servlet for a request URI.
 */
public class ServletContextImpl implements ServletContext {

    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /** servlets.ini name of the servlet that serves files */
    static final String FILE_SERVLET = "file";

    protected String contextPath;
    protected Hashtable servlets = new Hashtable();     // name -> ServletImpl
    protected Hashtable sessions = new Hashtable();     // id -> Session
    protected Hashtable attributes = new Hashtable();
    protected Hashtable initParameters = new Hashtable();
    /**
     * Starts as the server's own loader and is replaced in the constructor only when the
     * definition names a folder.
     */
    protected ClassLoader loader = ServletContextImpl.class.getClassLoader();

    protected ServletContextImpl(String contextPath, String definition) throws Exception {
        this.contextPath = contextPath;
        // A null definition keeps the empty init parameters and the server loader.
        if (definition == null) return;
        int i = definition.indexOf('?');
        if (i != -1) {
            // For "shop?x=1" the parameters come from "x=1" and "shop" is left as the folder.
            initParameters = Utils.decodeParameters(definition.substring(i+1));
            definition = definition.substring(0, i);
        }
        definition = definition.trim();
        // A definition with only parameters, such as "?x=1", leaves an empty folder and keeps the
        // server loader.
        if (definition.length() > 0) {
            File dir = new File(iws.getWorkDirectory(Utils.concatPaths(iws.contextDirectory, definition)));
            // URLClassLoader asks its parent first, so a class the server can already load is
            // taken from the server, not from the folder.
            loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, loader);
        }
    }

    /**
     * The dispatchers that serve a URI of this server (with its query): one for
     * each servlet of a chain, else one. Resolved, in order, by the nearest
     * aliases.ini entry when it is not a file: alias (a servlet name, or with
     * servlet_chaining a comma list), by /servlet/<name or class> when the shell
     * is on, else by the file servlet. Null when the named servlet is unknown.
     */
    RequestDispatcherImpl[] getDispatchers(String uri) throws Exception {
        String requestUri = uri;
        String queryString = null;
        // The query is split off before decoding, so an encoded '?' stays part of the path.
        int i = uri.indexOf('?');
        if (i != -1) {
            queryString = uri.substring(i+1);
            requestUri = uri.substring(0, i);
        }
        String path = Utils.normalizeUriPath(Utils.decodeURL(requestUri));

        String names = null;
        String servletPath = path;
        boolean classAllowed = false;
        // Walks from the full path to ever shorter prefixes: "/a/b/c", "/a/b/", "/a/b", "/a/",
        // "/a", "/". The first aliases.ini hit ends the search.
        for (String prefix = path; prefix.length() > 0;
             prefix = prefix.endsWith("/") ? prefix.substring(0, prefix.length()-1) : prefix.substring(0, prefix.lastIndexOf('/')+1)) {
            Object value = iws.aliases.get(prefix);
            if (value != null) {
                // A "file:" entry ends the search but names no servlet, so the shell check or the
                // file servlet still decides.
                if (!((String)value).startsWith("file:")) {
                    names = ((String)value).trim();
                    servletPath = prefix;
                }
                break;
            }
        }
        // The length test needs at least one character after the nine of "/servlet/". For
        // "/servlet/Hello/x", servletPath is "/servlet/Hello", the name is "Hello" and pathInfo is
        // "/x".
        if (names == null && iws.shellEnabled && path.startsWith("/servlet/") && path.length() > 9) {
            i = path.indexOf('/', 9);
            servletPath = i == -1 ? path : path.substring(0, i);
            names = servletPath.substring(9);
            classAllowed = true;
        }
        String pathInfo = null;
        if (names == null) {
            names = FILE_SERVLET;
            pathInfo = path;
        }
        else {
            // The trailing slash is dropped so pathInfo keeps its leading '/'. For alias "/docs/"
            // and path "/docs/a.html", the result is "/docs" and "/a.html".
            if (servletPath.endsWith("/")) servletPath = servletPath.substring(0, servletPath.length()-1);
            if (path.length() > servletPath.length()) pathInfo = path.substring(servletPath.length());
        }

        // Without chaining, a name that holds commas is used whole as one name.
        int count = iws.servletChaining ? DString.dcount(names, ",") : 1;
        RequestDispatcherImpl[] dispatchers = new RequestDispatcherImpl[count];
        for (i = 0; i < count; i++) {
            String name = count == 1 ? names : DString.extract(names, ",", i).trim();
            ServletImpl servlet = ServletManager.loadServlet(this, name);
            if (servlet == null && classAllowed) servlet = ServletManager.load(this, name, name, new Hashtable());
            // If any name of a chain is unknown, the whole result is null, but servlets already
            // loaded stay cached in the context.
            if (servlet == null) return null;
            RequestDispatcherImpl dispatcher = new RequestDispatcherImpl();
            // All dispatchers of a chain share the same URI parts and differ only in their
            // servlet.
            dispatcher.uri = uri;
            dispatcher.requestUri = requestUri;
            dispatcher.queryString = queryString;
            dispatcher.servletPath = servletPath;
            dispatcher.pathInfo = pathInfo;
            dispatcher.servlet = servlet;
            dispatchers[i] = dispatcher;
        }
        return dispatchers;
    }

    /** The dispatcher of a URI relative to this context, or null. */
    public RequestDispatcher getRequestDispatcher(String host, String uri) {
        try {
            // The URI is joined to contextPath, so it is resolved against the server-wide aliases.
            // Any exception is logged and gives null, the same as an unknown servlet.
            RequestDispatcherImpl[] dispatchers = getDispatchers(Utils.concatURIs(contextPath, uri));
            return dispatchers == null ? null : dispatchers[0];
        }
        catch (Exception e) {
            iws.log(e);
            return null;
        }
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return getRequestDispatcher(null, path);
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    public ServletContext getContext(String uripath) {
        try {
            // A failure while creating the context gives null.
            return ServletContextManager.getServletContext(uripath);
        }
        catch (Exception e) {
            return null;
        }
    }

    public int getMajorVersion() {
        return 2;
    }

    public int getMinorVersion() {
        return 2;
    }

    public String getMimeType(String file) {
        return iws.getMimeType(file);
    }

    public String getRealPath(String path) {
        try {
            // Any exception gives null, which getResource passes on as a null URL.
            return Utils.resolveCanonicalPath("", Utils.concatURIs(contextPath, path));
        }
        catch (Exception e) {
            return null;
        }
    }

    public URL getResource(String path) throws MalformedURLException {
        String realPath = getRealPath(path);
        return realPath == null ? null : new File(realPath).toURI().toURL();
    }

    public InputStream getResourceAsStream(String path) {
        try {
            // Any exception, including one caused by a path that does not resolve, gives null.
            return IOManager.getHandler(getRealPath(path)).getInputStream();
        }
        catch (Exception e) {
            return null;
        }
    }

    public String getServerInfo() {
        return iws.getProductName();
    }

    /** @deprecated */
    public Servlet getServlet(String name) {
        return null;
    }

    /** @deprecated */
    public Enumeration getServlets() {
        return new Vector().elements();
    }

    /** @deprecated */
    public Enumeration getServletNames() {
        return new Vector().elements();
    }

    public void log(String message) {
        iws.log(message);
    }

    /** @deprecated */
    public void log(Exception e, String message) {
        iws.log(e, message);
    }

    public void log(String message, Throwable t) {
        // iws.log takes the Throwable first, so the arguments are swapped here.
        iws.log(t, message);
    }

    public String getInitParameter(String name) {
        Object o = initParameters.get(name);
        // Values are String arrays, and only the first value of a repeated parameter is returned.
        return o == null ? null : ((String[])o)[0];
    }

    public Enumeration getInitParameterNames() {
        return initParameters.keys();
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }
}
