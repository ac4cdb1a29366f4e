/*
 * Builds the text lines of an access log for loggers that extend this class; it declares three
 * public output streams but leaves them null. init must run before either convert method, because
 * it reads the template table from ./config/templates.ini and sets accessLogHeaderTemplate and
 * accessLogTemplate, which both convert methods read. convertToString either writes an entry's
 * fields in a fixed comma-separated order or, when a template is set, fills the template's %name%
 * placeholders one after another. In both cases null text fields become "-", port -1 becomes 80
 * and content length -1 becomes 0. convertHeaderToString fills the date, time and product name
 * into the header template. Every date string comes from formatTimeDateStamp, which builds a new
 * US-locale formatter on each call.
 */
package stec.iws;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import stec.lang.DString;
import stec.util.LocalStrings;

/**
 * The base abstract class that implements some common methods used by loggers.
 */
public abstract class OutputStreamLogger extends Logger {
    /**
     * copyright notice
     */
    private static final String copyrightNotice = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /**
     * Local strings accessor
     */
    private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

    /**
     * null placeholder string
     */
    private static final String nullPlaceholder = "-";

    /**
     * separator string between the entries
     */
    private static final String fieldSeparator = ", ";

    /**
     * access log output stream
     */
    public PrintStream accesslog = null;

    /**
     * errors log output stream
     */
    public PrintStream errorslog = null;

    /**
     * events log output stream
     */
    public PrintStream eventslog = null;

    /**
     * access log template or null if the built-in format is used
     */
    public String accessLogTemplate;

    /**
     * access log header template
     */
    public String accessLogHeaderTemplate;

    /**
     * Initializes the logger with the parameters supplied.
     *
     * @param params a parameters table
     */
    public void init(Hashtable params) throws Exception {
        // call superclass
        super.init(params);

        // load the templates
        Hashtable templates = Utils.load("./config/templates.ini");

        // get the parameter containing the name of the access log header template
        Object headerTemplateParam = params.get("access_log_header_template");

        // is a header template configured?
        if (headerTemplateParam != null) {
            // get the name of the access log header template
            String templateName = ((String[]) headerTemplateParam)[0];

            // get the access log header template
            Object template = templates.get(templateName);
            // A header template name that is configured must exist in the loaded table. Each
            // parameter value is a String array, and only its first element is used as the name.
            // Failing here ends init before the access log template is chosen, so
            // accessLogTemplate keeps its previous value, which is null on a new object.
            if (template == null) {
                // The localized message is given the parameter name and the missing template name.
                // For example, access_log_header_template=banner with no banner entry in
                // templates.ini produces err.was_not_found with those two values.
                throw new Exception(localStrings.getLocalString("err.was_not_found",
                        "access_log_header_template", templateName)
                );
            }

            // remember the access log header template
            accessLogHeaderTemplate = (String)template;
        }

        // get the parameter containing the name of the access log template
        Object templateParam = params.get("access_log_template");

        // get the name of the current template or use the default
        String name = (templateParam == null) ? "default" :
                ((String[]) templateParam)[0];

        // check whether the 'none' template name was defined
        if (name.equalsIgnoreCase("none")) {
            // set the template to null so that the default format will be used on output
            accessLogTemplate = null;

            // exit now
            return;
        }

        // get the access log template
        Object template = templates.get(name);

        // does template exist with this name? if not - load the default
        if (template == null) {
            // If the table lacks the named template, the code falls back to the default entry
            // instead of failing. For example, access_log_template=combined with no combined entry
            // uses default. When the parameter is absent, the name is already default, so this
            // repeats the same lookup. The name none, in any letter case, never gets here, because
            // that case returned earlier with a null template.
            template = templates.get("default");
        }

        // if we have no templates loaded let's return an error
        if (template == null) {
            // This is reached only when neither the requested entry nor the default entry exists.
            // The message names the requested template, not default: if
            // access_log_template=combined and both entries are missing, the error reports
            // combined. accessLogTemplate is then left unchanged.
            throw new Exception(localStrings.getLocalString("err.was_not_found",
                    "access_log_template", name)
            );
        }

        // remember the access log template
        accessLogTemplate = (String)template;
    }

    /**
     * Translates the entry specified into a String using the template supplied.
     *
     * @param entry actual access log entry used for output
     */
    public String convertToString(AccessLogEntry entry) {
        // get the date/time of the entry
        Date date = new Date(entry.timestamp);

        // check if we have a template
        if (accessLogTemplate == null) {
            // create a string buffer and output the values in the default format
            StringBuffer sb = new StringBuffer();

            // output IP address
            sb.append((entry.remoteAddress == null) ? nullPlaceholder : entry.remoteAddress);

            // output separator
            sb.append(fieldSeparator);

            // output remote host name
            sb.append((entry.remoteHost == null) ? nullPlaceholder : entry.remoteHost);

            // output separator
            sb.append(fieldSeparator);

            // output date (format is MM/dd/yy)
            sb.append(formatTimeDateStamp(date, "MM/dd/yy"));

            // output separator
            sb.append(fieldSeparator);

            // output time (format is HH:mm:ss)
            sb.append(formatTimeDateStamp(date, "HH:mm:ss"));

            // output separator
            sb.append(fieldSeparator);

            // output remote user
            sb.append((entry.remoteUser == null) ? nullPlaceholder : entry.remoteUser);

            // output separator
            sb.append(fieldSeparator);

            // output host name
            sb.append((entry.host == null) ? nullPlaceholder : entry.host);

            // output separator
            sb.append(':');

            // output port
            sb.append(String.valueOf((entry.port == -1) ? 80 : entry.port));

            // output separator
            sb.append(fieldSeparator);

            // output local address
            sb.append((entry.localAddress == null) ? nullPlaceholder : entry.localAddress);

            // output separator
            sb.append(fieldSeparator);

            // output content length
            sb.append(String.valueOf((entry.contentLength == -1) ? 0 : entry.contentLength));

            // output separator
            sb.append(fieldSeparator);

            // output request length
            sb.append(String.valueOf(entry.requestLength));

            // output separator
            sb.append(fieldSeparator);

            // output response time
            sb.append(String.valueOf(entry.responseTime));

            // output separator
            sb.append(fieldSeparator);

            // output status code
            sb.append(String.valueOf(entry.statusCode));

            // output separator
            sb.append(fieldSeparator);

            // output error code
            sb.append(String.valueOf(entry.errorCode));

            // output separator
            sb.append(fieldSeparator);

            // output request method
            sb.append((entry.requestMethod == null) ? nullPlaceholder : entry.requestMethod);

            // output separator
            sb.append(fieldSeparator);

            // output request URI
            sb.append((entry.requestURI == null) ? nullPlaceholder : entry.requestURI);

            // output separator
            sb.append(fieldSeparator);

            // output user agent
            sb.append((entry.userAgent == null) ? nullPlaceholder : entry.userAgent);

            // output separator
            sb.append(fieldSeparator);

            // output referer
            sb.append((entry.referer == null) ? nullPlaceholder : entry.referer);

            // output separator
            sb.append(fieldSeparator);

            // output protocol
            sb.append((entry.protocol == null) ? nullPlaceholder : entry.protocol);

            // output separator
            sb.append(fieldSeparator);

            // output server service
            sb.append((entry.serverService == null) ? nullPlaceholder : entry.serverService);

            // get the result of the default formatting and return it
            return sb.toString();
        }

        // apply the template using DString
        return DString.replace(DString.replace(DString.replace(DString.replace(
                DString.replace(
                        DString.replace(
                                DString.replace(
                                        DString.replace(
                                                DString.replace(
                                                        DString.replace(
                                                                DString.replace(
                                                                        DString.replace(
                                                                                DString.replace(
                                                                                        DString.replace(
                                                                                                DString.replace(
                                                                                                        DString.replace(
                                                                                                                DString.replace(
                                                                                                                        DString.replace(
                                                                                                                                DString.replace(
                                                                                                                                        DString.replace(
                                                                                                                                                DString.replace(
                                                                                                                                                        DString.replace(
                                                                                                                                                                DString.replace(
                                                                                                                                                                        DString.replace(
                                                                                                                                                                                DString.replace(
                                                                                                                                                                                        DString.replace(
                                                                                                                                                                                                DString.replace(
                                                                                                                                                                                                        accessLogTemplate,
                                                                                                                                                                                                        "%remote_address%",
                                                                                                                                                                                                        (entry.remoteAddress == null) ? nullPlaceholder : entry.remoteAddress
                                                                                                                                                                                                ),
                                                                                                                                                                                                "%remote_host%",
                                                                                                                                                                                                (entry.remoteHost == null) ? nullPlaceholder : entry.remoteHost
                                                                                                                                                                                        ),
                                                                                                                                                                                        "%date%",
                                                                                                                                                                                        formatTimeDateStamp(date, "MM/dd/yy")
                                                                                                                                                                                ),
                                                                                                                                                                                "%ldate%",
                                                                                                                                                                                formatTimeDateStamp(date, "MM/dd/yyyy")
                                                                                                                                                                        ),
                                                                                                                                                                        "%xdate%",
                                                                                                                                                                        formatTimeDateStamp(date, "yyyy-MM-dd")
                                                                                                                                                                ),
                                                                                                                                                                "%edate%",
                                                                                                                                                                formatTimeDateStamp(date, "yyyy/MM/dd")
                                                                                                                                                        ),
                                                                                                                                                        "%time%",
                                                                                                                                                        formatTimeDateStamp(date, "HH:mm:ss")
                                                                                                                                                ),
                                                                                                                                                "%timestamp%",
                                                                                                                                                formatTimeDateStamp(date, "MM/dd/yyyy:HH:mm:ss zzz")
                                                                                                                                        ),
                                                                                                                                        "%xtimestamp%",
                                                                                                                                        formatTimeDateStamp(date, "dd/MMM/yyyy:HH:mm:ss zzz")
                                                                                                                                ),
                                                                                                                                "%remote_user%",
                                                                                                                                (entry.remoteUser == null) ? nullPlaceholder : entry.remoteUser
                                                                                                                        ),
                                                                                                                        "%host%",
                                                                                                                        (entry.host == null) ? nullPlaceholder : entry.host
                                                                                                                ),
                                                                                                                "%port%",
                                                                                                                String.valueOf((entry.port == -1) ? 80 : entry.port)
                                                                                                        ),
                                                                                                        "%local_address%",
                                                                                                        (entry.localAddress == null) ? nullPlaceholder : entry.localAddress
                                                                                                ),
                                                                                                "%content_length%",
                                                                                                String.valueOf((entry.contentLength == -1) ? 0 : entry.contentLength)
                                                                                        ),
                                                                                        "%request_length%",
                                                                                        String.valueOf(entry.requestLength)
                                                                                ),
                                                                                "%response_time%",
                                                                                String.valueOf(entry.responseTime)
                                                                        ),
                                                                        "%status_code%",
                                                                        String.valueOf(entry.statusCode)
                                                                ),
                                                                "%error_code%",
                                                                String.valueOf(entry.errorCode)
                                                        ),
                                                        "%request_method%",
                                                        (entry.requestMethod == null) ? nullPlaceholder : entry.requestMethod
                                                ),
                                                "%request_uri%",
                                                (entry.requestURI == null) ? nullPlaceholder : entry.requestURI
                                        ),
                                        "%base_uri%",
                                        (entry.baseURI == null) ? nullPlaceholder : entry.baseURI
                                ),
                                "%query_string%",
                                (entry.queryString == null) ? nullPlaceholder : entry.queryString
                        ),
                        "%user_agent%",
                        (entry.userAgent == null) ? nullPlaceholder : entry.userAgent
                ),
                "%xuser_agent%",
                (entry.userAgent == null) ? nullPlaceholder : DString.replace(entry.userAgent, " ", "+")
        ),
        "%referer%",
        (entry.referer == null) ? nullPlaceholder : entry.referer
        ), "%protocol%",
        (entry.protocol == null) ? nullPlaceholder : entry.protocol
        ), "%server_service%",
        (entry.serverService == null) ? nullPlaceholder : entry.serverService
        );
    }

    /**
     * Translates the log header entry specified into a String using the template supplied.
     */
    public String convertHeaderToString() {
        // get current date/time
        Date date = new Date();

        // apply the template using DString
        return DString.replace(
                DString.replace(
                        DString.replace(
                                DString.replace(
                                        DString.replace(
                                                DString.replace(
                                                        accessLogHeaderTemplate,
                                                        "%date%",
                                                        formatTimeDateStamp(date, "MM/dd/yy")
                                                ),
                                                "%ldate%",
                                                formatTimeDateStamp(date, "MM/dd/yyyy")
                                        ),
                                        "%xdate%",
                                        formatTimeDateStamp(date, "yyyy-MM-dd")
                                ),
                                "%edate%",
                                formatTimeDateStamp(date, "yyyy/MM/dd")
                        ),
                        "%time%",
                        formatTimeDateStamp(date, "HH:mm:ss")
                ),
                "%logo%",
                iws.getProductName()
        );
    }


    /**
     * Returns a formatted date given the date and the pattern supplied.
     */
    public static String formatTimeDateStamp(Date date, String pattern) {
        // get a date format object
        SimpleDateFormat fmt = (SimpleDateFormat) DateFormat.getDateTimeInstance(
                DateFormat.LONG, DateFormat.LONG, Locale.US
        );

        // apply the pattern to it
        fmt.applyPattern(pattern);

        // use the object to format the date
        return fmt.format(date);
    }
}
