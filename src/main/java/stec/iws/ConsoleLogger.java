/*
 * Writes log entries to the console: access and event lines to standard output, errors with any
 * stack trace to standard error, with event and error lines prefixed by their timestamp in
 * brackets.
 */
package stec.iws;

import java.util.Date;
import java.util.Hashtable;

/**
 * The default logger: access and event lines go to standard output, errors
 * with their stack trace to standard error.
 */
public class ConsoleLogger extends OutputStreamLogger {

    private static final String copyrightNotice = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    public void init(Hashtable params) throws Exception {
        // The streams are assigned after super.init, and the access log header, when a template is
        // set, is printed once here.
        super.init(params);
        accesslog = System.out;
        eventslog = System.out;
        errorslog = System.err;
        if (accessLogHeaderTemplate != null)
            accesslog.println(convertHeaderToString());
    }

    public void output(AccessLogEntry entry) throws Exception {
        accesslog.println(convertToString(entry));
    }

    public void output(EventLogEntry entry) throws Exception {
        eventslog.println("[" + new Date(entry.timestamp).toString() + "] " + entry.message);
    }

    public void output(ErrorLogEntry entry) throws Exception {
        errorslog.println("[" + new Date(entry.timestamp).toString() + "] " + entry.message);
        if (entry.error != null)
            entry.error.printStackTrace(errorslog);
    }
}
