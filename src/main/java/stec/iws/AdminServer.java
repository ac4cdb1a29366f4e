/*
 * Renders and processes the server settings page of the admin interface. display fills an HTML
 * template from the table returned by AdminUtils.getTree, replacing %name% placeholders with
 * escaped stored values or built-in defaults. validate reads the submitted form, checks each
 * field, puts only accepted values into that same table, stores it, and reports success by whether
 * context.errorMessage is empty. process picks the action from the command. validate runs before
 * display, so display shows the messages that validate appended; a rejected field keeps whatever
 * value the table held before.
 */
package stec.iws;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;

import stec.lang.DString;
import stec.util.LocalStrings;

/**
 * All members are static and hold no per-request data; each call gets everything it needs through
 * its AdminContext argument.
 */
public class AdminServer {
    
//
//---------------------------------------------------------------------------
// Attributes
//---------------------------------------------------------------------------
//
    
    private static final String COPYRIGHT =
        "Copyright (c) 1998-2001 Example Software. All rights reserved.";
    
    /**
     * Shared lookup for the error texts appended by validate; each getLocalString call passes a
     * message key plus one to three values that go into the message.
     */
    private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");
    
    /**
     * Escapes the five HTML-special characters so that a stored value or echoed input can go
     * inside element text or a quoted attribute. For example, a"<b becomes a&quot;&lt;b. Every
     * other character, including newlines, is copied unchanged. The argument must not be null,
     * because length() is called on it first; callers replace null with a default before calling.
     */
    private static String encode(String value) {
        // The starting capacity is the input length; the buffer grows as entities make the output
        // longer.
        StringBuffer buffer = new StringBuffer(value.length());
        for ( int j = 0; j < value.length(); j++ ) {
            char c = value.charAt(j);
            switch ( c ) {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '"': buffer.append("&quot;"); break;
                // The single quote becomes the numeric reference &#39;, so values stay intact
                // inside single-quoted attributes as well.
                case '\'': buffer.append("&#39;"); break;
                default: buffer.append(c);
            }
        }
        return buffer.toString();
    }
    
//
//---------------------------------------------------------------------------
// Protected Methods
//---------------------------------------------------------------------------
//
    
    protected static void display(AdminContext context) throws ServletException, IOException {
        
        // Marks the request as belonging to the server section before rendering; process also sets
        // it, so display works the same whether it is reached through process or called directly.
        context.setSection("server");
        
        // Settings are read as Strings keyed by field name; each lookup below casts to String, so
        // a non-String value under one of these keys would throw ClassCastException.
        Hashtable hashtable = AdminUtils.getTree(context);
        
        // The template text from context.templatePath is the starting page; each DString.replace
        // below substitutes one placeholder and returns the new text.
        String content = Utils.getItem(context.templatePath);
        
        // The error text is inserted without encode. validate already passes user-supplied text
        // through encode before putting it into a message, and it is empty when nothing failed.
        content = DString.replace(content, "%error_message%", context.errorMessage.toString());
        
        String username = (String)hashtable.get("username");
        // A missing username shows as an empty field; encode cannot take null, so every field gets
        // a non-null default before it is encoded.
        if ( username == null ) {
            username = "";
        }
        content = DString.replace(content, "%username%", encode(username));
        
        String password = (String)hashtable.get("password");
        // A missing password leaves the field empty rather than showing a placeholder value.
        if ( password == null ) {
            password = "";
        }
        content = DString.replace(content, "%password%", encode(password));
        
        String vpassword = (String)hashtable.get("password");
        if ( vpassword == null ) {
            vpassword = "";
        }
        content = DString.replace(content, "%vpassword%", encode(vpassword));
        
        String ipAddress = (String)hashtable.get("ip_address");
        // "*" is the same value validate stores when the address is left blank, so a fresh form
        // and a blank submission show the same thing.
        if ( ipAddress == null ) {
            ipAddress = "*";
        }
        content = DString.replace(content, "%ip_address%", encode(ipAddress));
        
        String port = (String)hashtable.get("port");
        if ( port == null ) {
            // The port falls back to 8080 when none is stored; validate accepts values from 1 to
            // 65535.
            port = String.valueOf(8080);
        }
        content = DString.replace(content, "%port%", encode(port));
        
        String defaultDocuments = (String)hashtable.get("default");
        if ( defaultDocuments == null ) {
            defaultDocuments = "";
        }
        content = DString.replace(content, "%default%", encode(defaultDocuments));
        
        String connections = (String)hashtable.get("connections");
        if ( connections == null ) {
            // Defaults to 25; validate rejects any connections value below 5.
            connections = String.valueOf(25);
        }
        content = DString.replace(content, "%connections%", encode(connections));
        
        String maxConnections = (String)hashtable.get("max_connections");
        if ( maxConnections == null ) {
            // With no stored maximum, the field shows the connections value chosen just above. For
            // example, stored connections "40" and no maximum shows 40, and if both are missing it
            // shows 25.
            maxConnections = connections;
        }
        content = DString.replace(content, "%max_connections%", encode(maxConnections));
        
        String backlog = (String)hashtable.get("backlog");
        if ( backlog == null ) {
            // Defaults of 50 backlog, 300000 timeout, 60 shutdown delay, 15 keep-alive timeout and
            // 5 keep-alive requests fill empty fields; each one passes the matching check in
            // validate.
            backlog = String.valueOf(50);
        }
        content = DString.replace(content, "%backlog%", encode(backlog));
        
        String timeout = (String)hashtable.get("timeout");
        if ( timeout == null ) {
            timeout = String.valueOf(300000);
        }
        content = DString.replace(content, "%timeout%", encode(timeout));
        
        String shutdownDelay = (String)hashtable.get("shutdown_delay");
        if ( shutdownDelay == null ) {
            shutdownDelay = String.valueOf(60);
        }
        content = DString.replace(content, "%shutdown_delay%", encode(shutdownDelay));
        
        String keepAlive = (String)hashtable.get("keep_alive");
        if ( keepAlive == null ) {
            // Keep-alive defaults to "y", unlike the other yes/no settings below, which default to
            // "n".
            keepAlive = "y";
        }
        // Each yes/no setting is a pair of placeholders. Exactly one gets CHECKED and the other is
        // replaced with empty text, so no raw marker stays in the page. Any value other than y, in
        // any case, selects the n option.
        if ( keepAlive.equalsIgnoreCase("y") ) {
            content = DString.replace(content, "%keep_alive_n%", "");
            content = DString.replace(content, "%keep_alive_y%", "CHECKED");
        } else {
            content = DString.replace(content, "%keep_alive_y%", "");
            content = DString.replace(content, "%keep_alive_n%", "CHECKED");
        }
        
        String keepAliveTimeout = (String)hashtable.get("keep_alive_timeout");
        if ( keepAliveTimeout == null ) {
            keepAliveTimeout = String.valueOf(15);
        }
        content = DString.replace(content, "%keep_alive_timeout%", encode(keepAliveTimeout));
        
        String keepAliveRequests = (String)hashtable.get("keep_alive_requests");
        if ( keepAliveRequests == null ) {
            keepAliveRequests = String.valueOf(5);
        }
        content = DString.replace(content, "%keep_alive_requests%", encode(keepAliveRequests));
        
        String contextDir = (String)hashtable.get("contextdir");
        if ( contextDir == null ) {
            contextDir = "./contexts";
        }
        content = DString.replace(content, "%contextdir%", encode(contextDir));
        
        String tempDir = (String)hashtable.get("tempdir");
        if ( tempDir == null ) {
            tempDir = "./temp";
        }
        content = DString.replace(content, "%tempdir%", encode(tempDir));
        
        String directory = (String)hashtable.get("directory");
        if ( directory == null ) {
            // Directory access, shell, DNS lookup, security, remote administration, servlet
            // chaining and SSL all use the same pattern: a missing value becomes "n" and the page
            // shows the n option checked.
            directory = "n";
        }
        if ( directory.equalsIgnoreCase("y") ) {
            content = DString.replace(content, "%directory_n%", "");
            content = DString.replace(content, "%directory_y%", "CHECKED");
        } else {
            content = DString.replace(content, "%directory_y%", "");
            content = DString.replace(content, "%directory_n%", "CHECKED");
        }
        
        String shell = (String)hashtable.get("shell");
        if ( shell == null ) {
            shell = "n";
        }
        if ( shell.equalsIgnoreCase("y") ) {
            content = DString.replace(content, "%shell_n%", "");
            content = DString.replace(content, "%shell_y%", "CHECKED");
        } else {
            content = DString.replace(content, "%shell_y%", "");
            content = DString.replace(content, "%shell_n%", "CHECKED");
        }
        
        String dnsLookup = (String)hashtable.get("dns_lookup");
        if ( dnsLookup == null ) {
            dnsLookup = "n";
        }
        if ( dnsLookup.equalsIgnoreCase("y") ) {
            content = DString.replace(content, "%dns_lookup_n%", "");
            content = DString.replace(content, "%dns_lookup_y%", "CHECKED");
        } else {
            content = DString.replace(content, "%dns_lookup_y%", "");
            content = DString.replace(content, "%dns_lookup_n%", "CHECKED");
        }
        
        String security = (String)hashtable.get("security");
        if ( security == null ) {
            security = "n";
        }
        if ( security.equalsIgnoreCase("y") ) {
            content = DString.replace(content, "%security_n%", "");
            content = DString.replace(content, "%security_y%", "CHECKED");
        } else {
            content = DString.replace(content, "%security_y%", "");
            content = DString.replace(content, "%security_n%", "CHECKED");
        }
        
        String remoteAdmin = (String)hashtable.get("remote_admin");
        if ( remoteAdmin == null ) {
            remoteAdmin = "n";
        }
        if ( remoteAdmin.equalsIgnoreCase("y") ) {
            content = DString.replace(content, "%remote_admin_n%", "");
            content = DString.replace(content, "%remote_admin_y%", "CHECKED");
        } else {
            content = DString.replace(content, "%remote_admin_y%", "");
            content = DString.replace(content, "%remote_admin_n%", "CHECKED");
        }
        
        String servletChaining = (String)hashtable.get("servlet_chaining");
        if ( servletChaining == null ) {
            servletChaining = "n";
        }
        if ( servletChaining.equalsIgnoreCase("y") ) {
            content = DString.replace(content, "%servlet_chaining_n%", "");
            content = DString.replace(content, "%servlet_chaining_y%", "CHECKED");
        } else {
            content = DString.replace(content, "%servlet_chaining_y%", "");
            content = DString.replace(content, "%servlet_chaining_n%", "CHECKED");
        }
        
        String ssl = (String)hashtable.get("ssl");
        if ( ssl == null ) {
            ssl = "n";
        }
        if ( ssl.equalsIgnoreCase("y") ) {
            content = DString.replace(content, "%ssl_n%", "");
            content = DString.replace(content, "%ssl_y%", "CHECKED");
        } else {
            content = DString.replace(content, "%ssl_y%", "");
            content = DString.replace(content, "%ssl_n%", "CHECKED");
        }
        
        String connectionPoolInterval = (String)hashtable.get("connection_pool_interval");
        if ( connectionPoolInterval == null ) {
            // A missing interval shows 5; validate accepts 0 or any value of 1 and above.
            connectionPoolInterval = String.valueOf(5);
        }
        content = DString.replace(content, "%connection_pool_interval%", encode(connectionPoolInterval));
        
        // handlers are stored as "class?name=value&name=value", parameters are shown one per line
        String plainSocketHandler = (String)hashtable.get("plain_socket_handler");
        if ( plainSocketHandler == null ) {
            plainSocketHandler = "";
        }
        // The position of the first '?' divides the handler class from its parameter string; only
        // the first one counts, so a later '?' stays in the parameters.
        int i = plainSocketHandler.indexOf('?');
        if ( i == -1 ) {
            // With no '?', the whole stored value is shown as the class and the parameter box is
            // empty. This includes the empty default, which gives two empty fields.
            content = DString.replace(content, "%plain_socket_handler_class_file%", encode(plainSocketHandler));
            content = DString.replace(content, "%plain_socket_handler_parameters%", "");
        } else {
            // For example, "a.B?x=1&y=2" gives the class "a.B" and the parameter text "x=1\ny=2",
            // which the textarea shows as two lines.
            String plainHandler = plainSocketHandler.substring(0, i);
            content = DString.replace(content, "%plain_socket_handler_class_file%", encode(plainHandler));
            // Only "&" separators are turned into newlines. Any "=" and other characters stay as
            // they are, and encode() runs afterwards, so no "&amp;" is ever split.
            String plainParameters = DString.replace(plainSocketHandler.substring(i + 1), "&", "\n");
            content = DString.replace(content, "%plain_socket_handler_parameters%", encode(plainParameters));
        }
        
        String secureSocketHandler = (String)hashtable.get("secure_socket_handler");
        if ( secureSocketHandler == null ) {
            secureSocketHandler = "";
        }
        // The secure handler is split the same way, reusing i; its field names differ only in the
        // secure_ prefix.
        i = secureSocketHandler.indexOf('?');
        if ( i == -1 ) {
            content = DString.replace(content, "%secure_socket_handler_class_file%", encode(secureSocketHandler));
            content = DString.replace(content, "%secure_socket_handler_parameters%", "");
        } else {
            String secureHandler = secureSocketHandler.substring(0, i);
            content = DString.replace(content, "%secure_socket_handler_class_file%", encode(secureHandler));
            String secureParameters = DString.replace(secureSocketHandler.substring(i + 1), "&", "\n");
            content = DString.replace(content, "%secure_socket_handler_parameters%", encode(secureParameters));
        }
        
        // Sends the completed page; any placeholder that none of the replacements above matched
        // stays in the output as it is.
        AdminUtils.sendPage(context, content);
        
    }
    
    /**
     * Checks every field independently and keeps going after a failure, so one submission reports
     * all of its problems at once. The result is true only when context.errorMessage is empty
     * after all checks. Any text already in it before the call also makes the result false.
     */
    protected static boolean validate(AdminContext context) throws ServletException, IOException {
        
        // The table is changed in place as each field passes, and it is stored once at the end
        // whether or not errors occurred.
        Hashtable hashtable = AdminUtils.getTree(context);
        
        String username = context.request.getParameter("username");
        // A missing or all-blank username gives the same "required" message. An accepted username
        // is stored as submitted, without trimming.
        if ( username == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Username"));
        } else if ( username.trim().length() == 0 ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Username"));
        } else {
            hashtable.put("username", username);
        }
        
        String password = null;
        // Both password fields are trimmed before comparing. For example, " abc" and "abc " both
        // become "abc", match, and "abc" is stored under both keys.
        String pass = context.request.getParameter("password");
        if ( pass != null ) {
            password = pass.trim();
        }
        String vpassword = null;
        String vpass = context.request.getParameter("vpassword");
        // Only one field missing, or only one field empty after trimming, counts as a mismatch.
        // Both missing or both empty counts as "required", and two different non-empty values are
        // also a mismatch.
        if ( pass == null && vpass == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Password"));
        } else if ( pass == null || vpass == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.mismatch", "Password"));
        } else {
            vpassword = vpass.trim();
            if (password.length() == 0 && vpassword.length() == 0) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Password"));
            } else if ( password.length() == 0 || vpassword.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.mismatch", "Password"));
            } else  if ( password.equals(vpassword) ) {
                hashtable.put("password", password);
                hashtable.put("vpassword", vpassword);
            } else {
                context.errorMessage.append(localStrings.getLocalString("html_err.mismatch", "Password"));
            }
        }
        
        int port = 0;
        String portParam = context.request.getParameter("port");
        if ( portParam == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Port"));
        } else {
            String portText = portParam.trim();
            if ( portText.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Port"));
            } else {
                try {
                    // Parsing uses the trimmed text, but the untrimmed parameter is what gets
                    // stored. For example, "70000" fails the 1 to 65535 range check and "80a"
                    // fails parsing; its encoded text is echoed in the message.
                    port = Integer.parseInt(portText);
                    if ( port < 1 || port > 65535 ) {
                        context.errorMessage.append(localStrings.getLocalString("html_err.must_be_greater_than_or_equal_to_and_less_than_or_equal_to", "Port", "1", String.valueOf(65535)));
                    } else {
                        hashtable.put("port", portParam);
                    }
                } catch (java.lang.NumberFormatException e) {
                    context.errorMessage.append(localStrings.getLocalString("html_err.must_be_numeric", "Port", encode(portText)));
                }
            }
        }
        
        String ipAddress = context.request.getParameter("ip_address");
        // The IP address never produces an error. A missing or blank value is stored as "*" and
        // any other text is stored as submitted.
        if ( ipAddress == null ) {
            ipAddress = "*";
        } else if ( ipAddress.trim().length() == 0 ) {
            ipAddress = "*";
        }
        hashtable.put("ip_address", ipAddress);
        
        String defaultDocuments = context.request.getParameter("default");
        // The default documents value is stored whenever it is present, even if empty; a missing
        // parameter leaves the stored value unchanged.
        if ( defaultDocuments != null ) {
            hashtable.put("default", defaultDocuments);
        }
        
        // lower bound for the maximum connections, only raised by a valid connections value
        int connections = 1;
        // Connections is required and must be at least 5. Only an accepted value replaces the
        // lower bound of 1 that the maximum is checked against.
        String connectionsParam = context.request.getParameter("connections");
        if ( connectionsParam == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Connections"));
        } else {
            String connectionsText = connectionsParam.trim();
            if ( connectionsText.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Connections"));
            } else {
                try {
                    int connectionsValue = Integer.parseInt(connectionsText);
                    if ( connectionsValue < 5 ) {
                        context.errorMessage.append(localStrings.getLocalString("html_err.must_be_greater_than_or_equal_to", "Connections", String.valueOf(5)));
                    } else {
                        hashtable.put("connections", connectionsParam);
                        // For example, connections 10 with a maximum of 8 reports that the maximum
                        // must be at least 10. If connections was rejected, the maximum only has
                        // to be at least 1.
                        connections = connectionsValue;
                    }
                } catch (java.lang.NumberFormatException e) {
                    context.errorMessage.append(localStrings.getLocalString("html_err.must_be_numeric", "Connections", encode(connectionsText)));
                }
            }
        }
        
        int maxConnections = 0;
        String maxConnectionsParam = context.request.getParameter("max_connections");
        // The maximum is optional. A missing or blank value adds no error and leaves the stored
        // maximum as it was, and display then falls back to the connections value when none is
        // stored.
        if ( maxConnectionsParam != null ) {
            String maxConnectionsText = maxConnectionsParam.trim();
            if ( maxConnectionsText.length() != 0 ) {
                try {
                    maxConnections = Integer.parseInt(maxConnectionsText);
                    if ( maxConnections < connections ) {
                        context.errorMessage.append(localStrings.getLocalString("html_err.must_be_greater_than_or_equal_to", "Maximum Connections", String.valueOf(connections)));
                    } else {
                        hashtable.put("max_connections", maxConnectionsParam);
                    }
                } catch (java.lang.NumberFormatException e) {
                    context.errorMessage.append(localStrings.getLocalString("html_err.must_be_numeric", "Maximum Connections", encode(maxConnectionsText)));
                }
            }
        }
        
        int backlog = 0;
        String backlogParam = context.request.getParameter("backlog");
        if ( backlogParam == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Backlog"));
        } else {
            String backlogText = backlogParam.trim();
            if ( backlogText.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Backlog"));
            } else {
                try {
                    backlog = Integer.parseInt(backlogText);
                    // The backlog accepts zero and any positive number; every negative value is
                    // rejected.
                    if ( backlog < 0 ) {
                        context.errorMessage.append(localStrings.getLocalString("html_err.must_be_greater_than_or_equal_to", "Backlog", "0"));
                    } else {
                        hashtable.put("backlog", backlogParam);
                    }
                } catch (java.lang.NumberFormatException e) {
                    context.errorMessage.append(localStrings.getLocalString("html_err.must_be_numeric", "Backlog", encode(backlogText)));
                }
            }
        }
        
        int timeout = 0;
        String timeoutParam = context.request.getParameter("timeout");
        if ( timeoutParam == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Timeout"));
        } else {
            String timeoutText = timeoutParam.trim();
            if ( timeoutText.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Timeout"));
            } else {
                try {
                    timeout = Integer.parseInt(timeoutText);
                    // The timeout must be at least 1000 or exactly -1. For example, 500 and 0 are
                    // rejected, while -1 and 300000 are accepted.
                    if ( timeout < 1000 && timeout != -1 ) {
                        context.errorMessage.append(localStrings.getLocalString("html_err.must_be_greater_than_or_equal_to", "Timeout", String.valueOf(1000)));
                    } else {
                        hashtable.put("timeout", timeoutParam);
                    }
                } catch (java.lang.NumberFormatException e) {
                    context.errorMessage.append(localStrings.getLocalString("html_err.must_be_numeric", "Timeout", encode(timeoutText)));
                }
            }
        }
        
        int shutdownDelay = 0;
        String shutdownDelayParam = context.request.getParameter("shutdown_delay");
        if ( shutdownDelayParam == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Shutdown Delay"));
        } else {
            String shutdownDelayText = shutdownDelayParam.trim();
            if ( shutdownDelayText.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Shutdown Delay"));
            } else {
                try {
                    shutdownDelay = Integer.parseInt(shutdownDelayText);
                    // Only -1 among the negative numbers passes, and zero and all positive values
                    // are accepted, so the allowed set is -1 and 0 upward.
                    if ( shutdownDelay < 0 && shutdownDelay != -1 ) {
                        context.errorMessage.append(localStrings.getLocalString("html_err.must_be_greater_than_or_equal_to", "Shutdown Delay", "0"));
                    } else {
                        hashtable.put("shutdown_delay", shutdownDelayParam);
                    }
                } catch (java.lang.NumberFormatException e) {
                    context.errorMessage.append(localStrings.getLocalString("html_err.must_be_numeric", "Shutdown Delay", encode(shutdownDelayText)));
                }
            }
        }
        
        String keepAlive = context.request.getParameter("keep_alive");
        if ( keepAlive == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Keep Alive Enabled"));
        } else {
            // The value is matched ignoring case and stored as lowercase "y" or "n", which is what
            // the display comparisons expect. Any other text is reported as not valid.
            if ( keepAlive.equalsIgnoreCase("y") ) {
                hashtable.put("keep_alive", "y");
            } else if ( keepAlive.equalsIgnoreCase("n") ) {
                hashtable.put("keep_alive", "n");
            } else {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_not_valid", "Keep Alive Enabled", encode(keepAlive)));
            }
        }
        
        int keepAliveTimeout = 0;
        String keepAliveTimeoutParam = context.request.getParameter("keep_alive_timeout");
        if ( keepAliveTimeoutParam == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Keep Alive Timeout"));
        } else {
            String keepAliveTimeoutText = keepAliveTimeoutParam.trim();
            if ( keepAliveTimeoutText.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Keep Alive Timeout"));
            } else {
                try {
                    keepAliveTimeout = Integer.parseInt(keepAliveTimeoutText);
                    // The keep-alive timeout must be 15 or more, or exactly -1. For example, 10 is
                    // rejected and 15 is accepted.
                    if (keepAliveTimeout < 15 && keepAliveTimeout != -1) {
                        context.errorMessage.append(localStrings.getLocalString("html_err.must_be_greater_than_or_equal_to", "Keep Alive Timeout", String.valueOf(15)));
                    } else {
                        hashtable.put("keep_alive_timeout", keepAliveTimeoutParam);
                    }
                } catch (java.lang.NumberFormatException e) {
                    context.errorMessage.append(localStrings.getLocalString("html_err.must_be_numeric", "Keep Alive Timeout", encode(keepAliveTimeoutText)));
                }
            }
        }
        
        int keepAliveRequests = 0;
        String keepAliveRequestsParam = context.request.getParameter("keep_alive_requests");
        if ( keepAliveRequestsParam == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Keep Alive Requests"));
        } else {
            String keepAliveRequestsText = keepAliveRequestsParam.trim();
            if ( keepAliveRequestsText.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Keep Alive Requests"));
            } else {
                try {
                    keepAliveRequests = Integer.parseInt(keepAliveRequestsText);
                    // The keep-alive request count must be 5 or more, or exactly -1. For example,
                    // 0 and 4 are rejected.
                    if ( keepAliveRequests < 5 && keepAliveRequests != -1 ) {
                        context.errorMessage.append(localStrings.getLocalString("html_err.must_be_greater_than_or_equal_to", "Keep Alive Requests", String.valueOf(5)));
                    } else {
                        hashtable.put("keep_alive_requests", keepAliveRequestsParam);
                    }
                } catch (java.lang.NumberFormatException e) {
                    context.errorMessage.append(localStrings.getLocalString("html_err.must_be_numeric", "Keep Alive Requests", encode(keepAliveRequestsText)));
                }
            }
        }
        
        String contextDir = context.request.getParameter("contextdir");
        if ( contextDir == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Context Directory"));
        } else {
            String contextDirText = contextDir.trim();
            if ( contextDirText.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Context Directory"));
            } else {
                try {
                    // The value returned by iws.getWorkDirectory is discarded; the directory
                    // counts as valid only if the call throws no exception, and any exception
                    // makes it invalid. The trimmed text is what gets stored.
                    iws.getWorkDirectory(contextDirText);
                    hashtable.put("contextdir", contextDirText);
                } catch (Exception e) {
                    context.errorMessage.append(localStrings.getLocalString("html_err.is_not_valid", "Context Directory", encode(contextDirText)));
                }
            }
        }
        
        String tempDir = context.request.getParameter("tempdir");
        if ( tempDir == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Temporary Directory"));
        } else {
            String tempDirText = tempDir.trim();
            if ( tempDirText.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Temporary Directory"));
            } else {
                try {
                    // The temporary directory gets the same check as the context directory: only
                    // whether the call throws decides validity, and the trimmed path is stored.
                    iws.getWorkDirectory(tempDirText);
                    hashtable.put("tempdir", tempDirText);
                } catch (Exception e) {
                    context.errorMessage.append(localStrings.getLocalString("html_err.is_not_valid", "Temporary Directory", encode(tempDirText)));
                }
            }
        }
        
        String directory = context.request.getParameter("directory");
        if ( directory == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Directory Access"));
        } else {
            // Like keep-alive, these yes/no fields are required, matched ignoring case, and stored
            // as lowercase. Any other submitted text is echoed, encoded, as not valid.
            if ( directory.equalsIgnoreCase("y") ) {
                hashtable.put("directory", "y");
            } else if ( directory.equalsIgnoreCase("n") ) {
                hashtable.put("directory", "n");
            } else {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_not_valid", "Directory Access", encode(directory)));
            }
        }
        
        String shell = context.request.getParameter("shell");
        if ( shell == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Shell Access"));
        } else {
            if ( shell.equalsIgnoreCase("y") ) {
                hashtable.put("shell", "y");
            } else if ( shell.equalsIgnoreCase("n") ) {
                hashtable.put("shell", "n");
            } else {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_not_valid", "Shell Access", encode(shell)));
            }
        }
        
        String dnsLookup = context.request.getParameter("dns_lookup");
        if ( dnsLookup == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "DNS Lookup"));
        } else {
            if ( dnsLookup.equalsIgnoreCase("y") ) {
                hashtable.put("dns_lookup", "y");
            } else if ( dnsLookup.equalsIgnoreCase("n") ) {
                hashtable.put("dns_lookup", "n");
            } else {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_not_valid", "DNS Lookup", encode(dnsLookup)));
            }
        }
        
        String security = context.request.getParameter("security");
        if ( security == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Security Enabled"));
        } else {
            if ( security.equalsIgnoreCase("y") ) {
                hashtable.put("security", "y");
            } else if ( security.equalsIgnoreCase("n") ) {
                hashtable.put("security", "n");
            } else {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_not_valid", "Security Enabled", encode(security)));
            }
        }
        
        String remoteAdmin = context.request.getParameter("remote_admin");
        if ( remoteAdmin == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Remote Administer"));
        } else {
            if ( remoteAdmin.equalsIgnoreCase("y") ) {
                hashtable.put("remote_admin", "y");
            } else if ( remoteAdmin.equalsIgnoreCase("n") ) {
                hashtable.put("remote_admin", "n");
            } else {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_not_valid", "Remote Administer", encode(remoteAdmin)));
            }
        }
        
        String servletChaining = context.request.getParameter("servlet_chaining");
        if ( servletChaining == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Servlet Chaining"));
        } else {
            if ( servletChaining.equalsIgnoreCase("y") ) {
                hashtable.put("servlet_chaining", "y");
            } else if ( servletChaining.equalsIgnoreCase("n") ) {
                hashtable.put("servlet_chaining", "n");
            } else {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_not_valid", "Servlet Chaining", encode(servletChaining)));
            }
        }
        
        String ssl = context.request.getParameter("ssl");
        if ( ssl == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "SSL Support"));
        } else {
            if ( ssl.equalsIgnoreCase("y") ) {
                hashtable.put("ssl", "y");
            } else if ( ssl.equalsIgnoreCase("n") ) {
                hashtable.put("ssl", "n");
            } else {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_not_valid", "SSL Support", encode(ssl)));
            }
        }
        
        int connectionPoolInterval = 0;
        String connectionPoolIntervalParam = context.request.getParameter("connection_pool_interval");
        if ( connectionPoolIntervalParam == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Connection Pool Monitor Interval"));
        } else {
            String connectionPoolIntervalText = connectionPoolIntervalParam.trim();
            if ( connectionPoolIntervalText.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Connection Pool Monitor Interval"));
            } else {
                try {
                    connectionPoolInterval = Integer.parseInt(connectionPoolIntervalText);
                    // The interval accepts 0 and every value of 1 or more. For example, 0 and 5
                    // are stored, while -3 is rejected.
                    if ( connectionPoolInterval < 1 && connectionPoolInterval != 0 ) {
                        context.errorMessage.append(localStrings.getLocalString("html_err.must_be_greater_than_or_equal_to", "Connection Pool Monitor Interval", "1"));
                    } else {
                        hashtable.put("connection_pool_interval", connectionPoolIntervalParam);
                    }
                } catch (java.lang.NumberFormatException e) {
                    context.errorMessage.append(localStrings.getLocalString("html_err.must_be_numeric", "Connection Pool Monitor Interval", encode(connectionPoolIntervalText)));
                }
            }
        }
        
        // rebuild "class?name=value&name=value" from the class field and the one-per-line parameters
        String plainSocketHandler = (String)hashtable.get("plain_socket_handler");
        if ( plainSocketHandler == null ) {
            plainSocketHandler = "";
        }
        // Any stored parameters are removed first, so the result holds only the parameters
        // submitted now. A rejected class field keeps the stored class. For example, stored
        // "A?x=1", a blank class and parameters "y=2" report an error but still save "A?y=2".
        int i = plainSocketHandler.indexOf('?');
        if ( i != -1 ) {
            plainSocketHandler = plainSocketHandler.substring(0, i);
        }
        String plainClassFile = context.request.getParameter("plain_socket_handler_class_file");
        if ( plainClassFile == null ) {
            context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Plain Socket Handler"));
        } else {
            String plainClassFileText = plainClassFile.trim();
            if ( plainClassFileText.length() == 0 ) {
                context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Plain Socket Handler"));
            } else {
                // An accepted class name is stored untrimmed, because the trimmed text is used
                // only for the blank check.
                plainSocketHandler = plainClassFile;
            }
        }
        String plainParameters = context.request.getParameter("plain_socket_handler_parameters");
        if (plainParameters != null) {
            String plainParametersText = DString.trim(plainParameters);
            if ( plainParametersText.length() > 0 ) {
                // Newlines are turned into '&' before carriage returns are removed. So
                // "a=1\r\nb=2" becomes "a=1\r&b=2" and then "a=1&b=2", which matches the split
                // done in display.
                plainParametersText = DString.replace(plainParametersText, "\n", "&");
                plainParametersText = DString.replace(plainParametersText, "\r", "");
                // The '?' is added only when parameter text remains, so an empty parameter box
                // saves just the class name.
                plainSocketHandler += "?" + plainParametersText;
            }
        }
        hashtable.put("plain_socket_handler", plainSocketHandler);
        
        String secureSocketHandler = (String)hashtable.get("secure_socket_handler");
        if ( secureSocketHandler == null ) {
            secureSocketHandler = "";
        }
        i = secureSocketHandler.indexOf('?');
        if ( i != -1 ) {
            secureSocketHandler = secureSocketHandler.substring(0, i);
        }
        String secureClassFile = context.request.getParameter("secure_socket_handler_class_file");
        // The secure class is optional and has no blank check. A missing field keeps the stored
        // class, and a present one, even if empty, replaces it after trimming.
        if ( secureClassFile != null ) {
            secureSocketHandler = secureClassFile.trim();
        }
        String secureParameters = context.request.getParameter("secure_socket_handler_parameters");
        if (secureParameters != null) {
            String secureParametersText = DString.trim(secureParameters);
            if ( secureParametersText.length() > 0 ) {
                secureParametersText = DString.replace(secureParametersText, "\n", "&");
                secureParametersText = DString.replace(secureParametersText, "\r", "");
                secureSocketHandler += "?" + secureParametersText;
            }
        }
        hashtable.put("secure_socket_handler", secureSocketHandler);
        
        // The table is stored even when errors were found, so accepted fields are kept while
        // rejected ones keep their earlier values.
        AdminUtils.storeTree(context, hashtable);
        
        if ( context.errorMessage.length() > 0 ) {
            return false;
        } else {
            return true;
        }
        
    }
    
    /**
     * Chooses the action from the command. Help and cancel never validate. Save persists and
     * returns to the control panel only when validation passes. Any other command validates and
     * may stop early. Every path that does not return ends by redrawing this form.
     */
    protected static void process(AdminContext context) throws ServletException, IOException {
        
        context.setSection("server");
        
        // With no command, the request is treated as a save, so a plain form submit validates the
        // input.
        context.command = AdminUtils.getCommand(context);
        if (context.command == null) {
            context.command = "save";
        }
        
        // Help shows its own page and returns before the form is drawn.
        if ( context.command.equals("help") ) {
            
            AdminUtils.showPageHelp(context);
            
            return;
            
        } else if ( context.command.equals("save") ) {
            
            // On success, the changes are saved and the pending change list is cleared before the
            // control panel is shown. On failure, control falls through to display, which shows
            // the error messages.
            if ( AdminServer.validate(context) ) {
                
                AdminUtils.saveChanges(context);
                
                AdminUtils.clearChanges(context.changes);
                AdminCPanel.show(context);
                
                return;
                
            }
            
        } else if ( context.command.equals("cancel") ) {
            
            // Cancel discards pending changes without reading or checking the submitted fields.
            AdminUtils.clearChanges(context.changes);
            AdminCPanel.show(context);
            
            return;
            
        } else {
            
            // Any other command still validates and stores the input. If validation passes and
            // AdminUtils.isAborted returns true, nothing more is sent. Otherwise, including when
            // validation fails, the form is drawn again.
            if ( AdminServer.validate(context) ) {
                if ( AdminUtils.isAborted(context) ) {
                    return;
                }
            }
            
        }
        // Reached after a failed save, or after another command that did not stop early; the
        // messages in context.errorMessage appear in the redrawn page.
        AdminServer.display(context);
        
    }
    
}
