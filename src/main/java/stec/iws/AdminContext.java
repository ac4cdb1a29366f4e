package stec.iws;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The state of one admin request: the request and response, the section (page) being worked on,
 * its messages and form values, and the administrator's pending changes, which live in the
 * session from one request to the next until they are saved or cancelled.
 */
public class AdminContext {

    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    HttpServletRequest request;

    HttpServletResponse response;

    /** Section name, which is also the name of its table. */
    String type;

    /** Template of the section: /admin/<section>.html */
    String templatePath;

    /** Name of the list field and of the form on a list page. */
    String fieldName;
    String formName;

    /** Messages shown in %error_message%. */
    StringBuffer errorMessage = new StringBuffer();

    /** Form and entry values of this request. */
    Hashtable params = new Hashtable();

    /** Pending changes of the administrator: table name to table. */
    Hashtable changes;

    /** The button or command posted. */
    String command;

    /**
     * The pending changes live in the session. The same Hashtable is reused on every request, so
     * edits to it persist without calling setAttribute again.
     */
    public AdminContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        // Creates a session when there is none, so every admin request has a place for changes.
        HttpSession session = request.getSession(true);
        changes = (Hashtable)session.getAttribute("stec.iws.admin");
        if (changes == null) {
            changes = new Hashtable();
            session.setAttribute("stec.iws.admin", changes);
        }
    }

    /**
     * fieldName is always "key", the parameter that isValidEntry and loadEntries read.
     */
    void setSection(String section) {
        type = section;
        templatePath = "/admin/" + section + ".html";
        fieldName = "key";
        formName = section;
    }

}
