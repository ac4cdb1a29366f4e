package stec.iws;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * This contains information about a session context.
 *@deprecated This is no longer used in servlet specifications.
 */

public class SessionContext implements HttpSessionContext {

    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /**
     * Returns the ids for this sesion.
     * This is an empty enumeration.
     */
    @SuppressWarnings("deprecation")
    public Enumeration getIds() {
        // Ids are not exposed through this context, so callers always get an empty enumeration.
        return (new Vector(0)).elements();
    }

    /**
     * This gets a session by id.  It always returns null.
     */
    @SuppressWarnings("deprecation")
    public HttpSession getSession(String id) {
        // Lookup by id is not supported here, so this always returns null.
        return null;
    }
}
