package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Creates the servlet contexts: the root ("/") and those of contexts.ini.
 */
public class ServletContextManager {

    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /** context path -> ServletContextImpl */
    static Hashtable contexts = new Hashtable();

    /** The context of the longest contexts.ini path that the path lies in, else the root. */
    public static ServletContextImpl getServletContext(String path) throws Exception {
        // The root "/" is the fallback when no contexts.ini path contains the path.
        String key = "/";
        for (Enumeration e = iws.servlet_contexts.keys(); e.hasMoreElements();) {
            String k = (String)e.nextElement();
            // Matches whole segments only: "/app" takes "/app" and "/app/x" but not "/apple". The
            // longest match wins.
            if ((path.equals(k) || path.startsWith(k.endsWith("/") ? k : k + "/")) && k.length() > key.length())
                key = k;
        }
        // The lock makes sure each context is created, and its sessions loaded, only once.
        synchronized (contexts) {
            ServletContextImpl context = (ServletContextImpl)contexts.get(key);
            if (context == null) {
                context = new ServletContextImpl(key, (String)iws.servlet_contexts.get(key));
                contexts.put(key, context);
                iws.sessionStore.load(context);
            }
            return context;
        }
    }

    /** Unloads the servlets and the sessions of every context. */
    public static void unloadAll() throws Exception {
        synchronized (contexts) {
            for (Enumeration e = contexts.elements(); e.hasMoreElements();) {
                ServletContextImpl context = (ServletContextImpl)e.nextElement();
                ServletManager.unloadServlets(context);
                // Sessions are unloaded only when a session store exists.
                if (iws.sessionStore != null) iws.sessionStore.unload(context);
            }
            contexts.clear();
        }
    }
}
