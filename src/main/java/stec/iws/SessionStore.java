package stec.iws;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

import stec.util.LocalStrings;

/**
 * This class defines a session store.
 *
 *@see javax.servlet
 */
public abstract class SessionStore implements Runnable {
    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    private static LocalStrings strings = new LocalStrings("stec.iws.LocalStrings");
    private Random random;
    private Hashtable params;

    public SessionStore() {
        // instantiate some variables
        random = new SecureRandom();
    }

    /**
     * This is called when the session store is initialized.
     */
    public void init(Hashtable params) throws Exception {
        this.params = params;
    }

    /**
     * This is called when the session store is shutdown.
     */
    public void destroy() {
    }

    /**
     * This method is used to check session store.
     */
    public void run() {
        // The loop sleeps iws.sessionInterval ms between checks and rechecks the shutdown flag after waking,
        // so a shutdown during sleep does no more work.
        while (!iws.shuttingDown) {
            try {
                Thread.sleep(iws.sessionInterval);
            }
            catch (InterruptedException exc) {
                // continue checking
            }

            if (iws.shuttingDown) return;    // shutdown requested

            try {
                // A failed check is logged and the loop goes on, so one bad pass does not stop
                // later checks.
                checkSessionStore();
            }
            catch (Exception exc) {
                iws.logger.log(exc, strings.getLocalString("err.error_checking_session_store", exc.getMessage()));
            }
        }
    }

    /**
     * This checks the session store. It is appropriate to check
     * if requests have been made for removal or to save some session data.
     */
    public abstract void checkSessionStore() throws Exception;

    /**
     * This checks the servlet context for pending storage/retrieval requests.
     */
    public abstract void checkServletContext(ServletContextImpl context) throws Exception;

    /**
     *This checks a session for requests for removal or saving.  
     */
    public abstract void checkSession(Session sess) throws Exception;

    /**
     * This returns a session.
     *@param context The context the session is part of
     *@param id The id (key) of the session.
     */
    public abstract Session getSession(ServletContextImpl context, String id) throws Exception;

    /**
     * This removes a session from the session store.
     *@param sess The session to remove
     */
    public abstract void removeSession(Session sess) throws Exception;

    /**
     * This tells the store that this session is not serializable, and as a result cannot
     *be stored.
     */
    public abstract void removeResidentSession(Session sess) throws Exception;

    /**
     * This loads sessions from the session store that were previously saved.
     *@param context The context to load
     */
    public abstract void load(ServletContextImpl context) throws Exception;

    /**
     * This saves the sessions of a context to the session store.
     *@param context The context to save
     */
    public abstract void unload(ServletContextImpl context) throws Exception;

    /**
     * This writes the session to the session store.
     *@param sess The session to save
     *@param force If true, ignores the timer
     *@throws java.lang.Exception
     */
    public abstract void saveSession(Session sess, boolean force) throws Exception;

    /**
     * This returns true if the session store is distributed (vs. locally based)
     */
    public abstract boolean isDistributed();

    /**
     * This generates a new unique identifier.
     */
    public String getIdentifier() {
        // prevent collisions
        // a combination of timestamp with random should prevent this…

        // create random value from time and randoms
        String time = Long.toHexString(System.currentTimeMillis());
        StringBuffer buffer = new StringBuffer();
        // Random hex of whole longs (128 bits or more) is collected until it has at least 32 digits,
        // more than the time's hex digits.
        while (buffer.length() < 32) {
            buffer.append(Long.toHexString(random.nextLong()));
        }

        // echo random string value…alternate with time
        String randomHex = buffer.toString();
        buffer.setLength(0);
        // Random and time characters alternate, then the rest of the random follows. For example, a
        // time of "abc" with random "x9f5..." gives "xa9bfc5...".
        for (int i = 0; i < time.length(); ++i) {
            buffer.append(randomHex.charAt(i));
            buffer.append(time.charAt(i));
        }
        buffer.append(randomHex.substring(time.length()));

        return buffer.toString();
    }

    /**
     * This creates a session for a reqest.
     *@param request The request handler for the request
     */
    public Session createSession(RequestHandler request) throws Exception {
        // creates the session object with the getIdentifier method
        Session sess = null;

        // create session here
        InetAddress address = request.socket.getInetAddress();
        sess = new Session(getIdentifier(), request.context, address);

        // return the session
        return sess;
    }
}
