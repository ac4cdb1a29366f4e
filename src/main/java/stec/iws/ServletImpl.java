package stec.iws;

import javax.servlet.Servlet;

/**
 * A servlet loaded into a context: the servlet object and its configuration.
 */
public class ServletImpl {

    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    protected ServletInstance holder;
    protected Servlet instance;

    public ServletImpl(ServletInstance holder, ServletContextImpl context) {
        this.holder = holder;
        this.instance = holder.servlet;
        // The context is set here, before the servlet manager calls init, so getServletContext
        // works during init.
        holder.context = context;
    }
}
