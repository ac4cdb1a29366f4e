package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;

/**
 * Loads the servlets of servlets.ini (name = class?init parameters) into
 * contexts, and keeps the delays of servlets that said they are unavailable.
 */
public class ServletManager {

    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /** servlet name -> Delay */
    static Hashtable delays = new Hashtable();

    /** The servlet of that servlets.ini name in the context, loaded if need be; null if unknown. */
    public static ServletImpl loadServlet(ServletContextImpl context, String name) throws Exception {
        // An empty table leaves the servlets.ini parameters as they are.
        return getServlet(context, name, new Hashtable());
    }

    /**
     * The same, with init parameters that take the place of the servlets.ini ones
     * when the servlet is loaded now.
     */
    static ServletImpl getServlet(ServletContextImpl context, String name, Hashtable initParams) throws Exception {
        synchronized (context.servlets) {
            ServletImpl servlet = (ServletImpl)context.servlets.get(name);
            // An already loaded servlet is returned as is, so initParams is ignored then.
            if (servlet != null) return servlet;

            Object o = iws.servlets.get(name);
            // Null for a name missing from servlets.ini. getDispatchers may then try it as a
            // class.
            if (o == null) return null;
            String definition = (String)o;
            Hashtable params = new Hashtable();
            int i = definition.indexOf('?');
            if (i != -1) {
                params = Utils.decodeParameters(definition.substring(i+1));
                definition = definition.substring(0, i);
            }
            // Passed parameters override servlets.ini ones of the same name.
            params.putAll(initParams);
            return load(context, name, definition.trim(), params);
        }
    }

    /** Loads and initializes a servlet of the class under the name. */
    static ServletImpl load(ServletContextImpl context, String name, String className, Hashtable params) throws Exception {
        synchronized (context.servlets) {
            // The context's loader finds the class in the context folder. The class needs a public
            // no-argument constructor.
            Servlet servlet = (Servlet)context.loader.loadClass(className).newInstance();
            ServletInstance holder = new ServletInstance(className, servlet, params);
            holder.servletName = name;
            ServletImpl impl = new ServletImpl(holder, context);
            // init runs before the servlet is registered. If init throws, nothing is stored and
            // the next request tries loading again.
            servlet.init(holder);
            context.servlets.put(name, impl);
            return impl;
        }
    }

    public static void unloadServlet(ServletContextImpl context, String name) {
        // Removed before destroy, so later lookups load a new instance rather than the destroyed
        // one.
        ServletImpl servlet = (ServletImpl)context.servlets.remove(name);
        if (servlet != null) servlet.instance.destroy();
    }

    public static void unloadServlets(ServletContextImpl context) {
        synchronized (context.servlets) {
            // Iterates over a clone because unloadServlet removes entries from the table.
            for (Enumeration e = ((Hashtable)context.servlets.clone()).keys(); e.hasMoreElements();) {
                unloadServlet(context, (String)e.nextElement());
            }
        }
    }
}
