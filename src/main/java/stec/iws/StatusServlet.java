package stec.iws;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet writes a time value in milliseconds to the client and,
 * when the "report" parameter is given, some server counters.
 */
public class StatusServlet extends HttpServlet {

    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    public StatusServlet() {
    }

    /**
     * This writes the status information to the response.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        ((Response)response).noLog = true;
        ((Response)response).state.keepAlive = false;

        // write response
        ServletOutputStream out = response.getOutputStream();
        // This line prints the milliseconds elapsed since the time stored in the response's
        // state.startTime.
        out.println(String.valueOf(System.currentTimeMillis()-((Response)response).state.startTime));

        // write report if required
        String data = request.getParameter("report");
        // Any value of "report", even an empty one, adds five more counter lines in a fixed order
        // that readers depend on.
        if (data != null) {
            out.println(String.valueOf(iws.handlerCount));
            out.println(String.valueOf(iws.busyCount));
            out.println(String.valueOf(iws.connections));
            out.println(String.valueOf(iws.maxConnections));
            out.println(String.valueOf(iws.startTime));
        }

        // send buffered output
        out.flush();
    }

    public String getServletInfo() {
        return iws.getServerVersion() + "\nStatusServlet";
    }
}
