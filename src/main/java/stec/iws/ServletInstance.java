package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The configuration of a loaded servlet: its name, class, init parameters
 * (String[] values) and context.
 */
public class ServletInstance implements ServletConfig {

    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    protected String servletName;
    protected String className;
    protected Servlet servlet;
    protected Hashtable initParams;
    protected ServletContextImpl context;

    /** The name is the class name until the servlet manager names it. */
    public ServletInstance(String className, Servlet servlet, Hashtable initParams) {
        // The name starts as the class name. The servlet manager then sets it to the servlets.ini
        // or /servlet/ name.
        this.servletName = className;
        this.className = className;
        this.servlet = servlet;
        this.initParams = initParams;
    }

    public String getServletName() {
        return servletName;
    }

    public String getInitParameter(String name) {
        Object o = initParams.get(name);
        // Values are String[]. The first is returned. initParams must not be null.
        return o == null ? null : ((String[])o)[0];
    }

    public Enumeration getInitParameterNames() {
        return initParams.keys();
    }

    public ServletContext getServletContext() {
        return context;
    }
}
