/*
 * Checks access to the web administration and routes each admin request to its page. service
 * rejects other computers when remote administration is off, then compares the decoded Basic
 * credentials with the configured username and password. For a multipart post it turns the parsed
 * form into string arrays on the request. It then builds an AdminContext, which carries the
 * session's pending changes, and picks a page by the page parameter. A page's show method handles
 * a plain GET, and its process method handles anything else. Any exception is logged and answered
 * with status 500.
 */
package stec.iws;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web administration. Only the iws.ini username and password get in (Basic), and only from
 * this computer when remote_admin=n. The form field page names the page a request goes to: its
 * show method for a GET without an action, else its process method. The path info is left to
 * the pages, which take it as the name of a file to download.
 */
public class AdminServlet extends HttpServlet {

    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

        // The address check comes before authentication, so a client that is not local gets 403
        // whether or not it sends credentials.
        if (!iws.remoteAdmin && !InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String authorization = request.getHeader("Authorization");
        String credentials = null;
        // The scheme match ignores case, so "basic " is also accepted; the decoded text is the
        // whole "user:password" pair, e.g. "admin:secret" for username admin and password secret.
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()));
        }
        // Without a Basic header credentials stays null, and equals(null) is false, so a missing
        // or malformed header always leads to the 401 challenge.
        if (!(iws.username + ":" + iws.password).equals(credentials)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            response.setHeader("WWW-Authenticate", "Basic realm=\"admin\"");
            return;
        }

        try {
            // an uploaded file is saved in the temporary directory and its path is the value
            String contentType = request.getContentType();
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                Hashtable form = MultiPartForm.parse(request, iws.tempDirectory, -1);
                Hashtable parameters = new Hashtable();
                Enumeration names = form.keys();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    Vector values = (Vector) form.get(name);
                    // Each field becomes a String[] in the order the parser gathered its values,
                    // the same shape getParameterValues returns.
                    String[] strings = new String[values.size()];
                    for (int i = 0; i < strings.length; i++) {
                        Object value = values.elementAt(i);
                        // A file part is replaced by the name of its saved file, so pages read
                        // uploads through the same parameter calls as plain fields.
                        if (value instanceof FileUpload) {
                            strings[i] = ((FileUpload) value).getFilename();
                        } else {
                            strings[i] = (String) value;
                        }
                    }
                    // Replacing the request's parameter table lets the getParameter calls below
                    // see multipart fields; the cast assumes the container passes its own Request
                    // class.
                    parameters.put(name, strings);
                }
                ((Request) request).parameters = parameters;
            }

            // Creates the session if needed and attaches its pending-changes table, so edits made
            // here last until a page saves or cancels them.
            AdminContext context = new AdminContext(request, response);
            String page = request.getParameter("page");
            String operation = request.getParameter("operation");
            // For example, GET ?page=realms shows the realm list, while a POST, or a GET with any
            // action such as action=save, goes to the page's process method.
            boolean show = request.getParameter("action") == null && request.getMethod().equals("GET");
            // A request without a page, like one naming an unknown page, ends on the control
            // panel.
            if (page == null) {
                AdminCPanel.show(context);
            } else if (page.equals("server")) {
                if (show) AdminServer.display(context); else AdminServer.process(context);
            } else if (page.equals("realms")) {
                if (show) AdminRealms.showRealms(context); else AdminRealms.process(context);
            } else if (page.equals("realm_entry")) {
                AdminRealms.processRealmEntry(context);
            } else if (page.equals("realm_import")) {
                AdminRealms.processImport(context);
            } else if (page.equals("realm_import_results")) {
                AdminRealms.cancelImport(context);
            } else if (page.equals("realm_export")) {
                AdminRealms.processExport(context);
            } else if (page.equals("realm_export_results")) {
                AdminRealms.processExportResult(context);
            } else if (page.equals("resources")) {
                if (show) AdminResources.showResources(context); else AdminResources.handleAction(context);
            } else if (page.equals("resource_entry")) {
                AdminResources.processEntryForm(context);
            } else if (page.equals("rights")) {
                if (show) AdminRights.showRights(context); else AdminRights.handleAction(context);
            } else if (page.equals("right_entry")) {
                AdminRights.processRightForm(context);
            } else if (page.equals("filesys") && operation == null) {
                if (show) AdminFileSystem.renderListing(context); else AdminFileSystem.dispatch(context);
            } else if (page.equals("filesys") && operation.equals("create")) {
                AdminFileSystem.handleCreate(context);
            } else if (page.equals("filesys") && operation.equals("upload")) {
                AdminFileSystem.handleUpload(context);
            } else if (page.equals("filesys") && operation.equals("delete")) {
                AdminFileSystem.handleDelete(context);
            } else if (page.equals("filesys") && operation.equals("copy")) {
                AdminFileSystem.handleCopy(context);
            } else if (page.equals("filesys") && operation.equals("move")) {
                AdminFileSystem.handleMove(context);
            } else if (page.equals("filesys") && operation.equals("rename")) {
                AdminFileSystem.handleRename(context);
            } else if (page.equals("certificates")) {
                if (show) AdminCertificates.showCertificateList(context); else AdminCertificates.dispatchAction(context);
            } else if (page.equals("certificate_entry")) {
                AdminCertificates.handleCertificateEntryAction(context);
            } else if (page.equals("display_certificate")) {
                AdminCertificates.handleDisplayCertificateAction(context);
            } else if (page.equals("certificate_export_results")) {
                AdminCertificates.handleExportAction(context);
            } else if (page.equals("certificate_import")) {
                AdminCertificates.handleImportAction(context);
            } else {
                AdminCPanel.show(context);
            }
        } catch (Exception e) {
            iws.log(e);
            // String.valueOf sends the text "null" when the exception has no message.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
        }

    }

}
