package stec.iws;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

import stec.util.LocalStrings;

/**
 * This contains information about a specific session.
 *
 */

public class Session implements HttpSession {

    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    private static LocalStrings strings = new LocalStrings("stec.iws.LocalStrings");

    // context for this session
    protected ServletContextImpl context;

    // session id
    protected String id;

    // creation time (ms)
    protected long creationTime;

    // last accessed time (ms)
    protected long lastAccessTime;

    // max time between accesses (ms), -1 for no limit
    protected long maxInactiveMillis;

    // last time object was operated upon
    protected long lastUsedTime;

    // client address
    protected InetAddress address;

    // flag indicating session is valid
    protected boolean valid;

    // used to tell if this is a fresh session
    protected boolean fresh;

    // session attributes
    protected Hashtable attributes;

    // number of attributes that are not Serializable
    private int residentCount = 0;

    /**
     * Every session starts valid and fresh with the server-wide timeout iws.sessionTimeout, in milliseconds,
     * where -1 means no limit.
     */
    protected Session() {
        attributes = new Hashtable();
        maxInactiveMillis = iws.sessionTimeout;

        // set creation time and current
        creationTime = System.currentTimeMillis();
        lastAccessTime = creationTime;  // ms
        valid = true;
        fresh = true;
        lastUsedTime = creationTime;
    }

    public Session(String id, ServletContextImpl context, InetAddress address) {
        this();
        this.id = id;
        this.context = context;
        this.address = address;
    }

    /**
     * This returns the time created in milliseconds.
     */
    public synchronized long getCreationTime() {
        checkValid();
        return creationTime;
    }

    /**
     * This gets the session's id.
     */
    public synchronized String getId() {
        checkValid();
        return id;
    }

    /**
     * This gets the time this session was last accessed.
     *@return The time in milliseconds.
     */
    public synchronized long getLastAccessedTime() {
        checkValid();
        return lastAccessTime;
    }

    /**
     * This gets the maximum time for inactivity interval in seconds.
     *@return The maxInactiveInterval
     */
    public synchronized int getMaxInactiveInterval() {
        // Milliseconds are converted back to seconds with truncation, so 1500 ms reads as 1.
        if (maxInactiveMillis == -1) return -1;
        else return (int)(maxInactiveMillis / 1000);
    }

    /**
     * This sets the maximum time for inactivity interval in seconds.
     *@param seconds The new maxInactiveInterval
     */
    public synchronized void setMaxInactiveInterval(int seconds) {
        if (seconds == -1) maxInactiveMillis = -1;
        else maxInactiveMillis = ((long)seconds) * 1000;

        lastUsedTime = System.currentTimeMillis();
    }

    /**
     * This gets a session attribute.
     */
    public Object getAttribute(String name) {
        return getValue(name);
    }

    /**
     * @deprecated This has been replaced by getAttribute.
     *@see #getAttribute
     */
    public synchronized Object getValue(String name) {
        checkValid();
        return attributes.get(name);
    }

    /**
     * This sets a session attribute.
     */
    public void setAttribute(String name, Object value) {
        putValue(name, value);
    }

    /**
     * This is the same as #setAttribute
     *@see #setAttribute   
     */
    public synchronized void putValue(String name, Object value) {
        checkValid();

        // add to attribute table persistance flag
        storeAttribute(name, value);
    }

    /**
     * Unbinding first means that replacing a value fires valueUnbound on the old one and
     * decrements residentCount before the new value is counted.
     */
    protected synchronized void storeAttribute(String name, Object value) {
        // clear old value and unbind…do if value is changing
        unbindAttribute(name);
        if (value == null) return;  // a null value only removes the attribute

        // add to attributes
        attributes.put(name, value);

        // increment resident count if not serializable
        if (!(value instanceof Serializable)) resident();

        // call bound method if required
        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, name));
        }

        // update use time
        lastUsedTime = System.currentTimeMillis();
    }

    /**
     * This removes a session attribute.
     */
    public void removeAttribute(String name) {
        removeValue(name);
    }

    /**
     *@deprecated This has been replaced by removeAttribute.
     *@see #removeAttribute   
     */
    public synchronized void removeValue(String name) {
        checkValid();
        unbindAttribute(name);
    }

    private void unbindAttribute(String name) {
        // remove existing attribute
        Object value = attributes.remove(name);
        if (value == null) return;  // no attribute

        // decrement resident count if not serializable
        if (!(value instanceof Serializable)) --residentCount;

        // call unbound method if required
        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent(this, name));
        }

        // update use time
        lastUsedTime = System.currentTimeMillis();
    }

    /**
     * This gets the names of the session attributes.
     */
    public synchronized Enumeration getAttributeNames() {
        checkValid();
        // This returns the live Hashtable enumeration, so changes made while iterating show up in
        // it.
        return attributes.keys();
    }

    /**
     *@deprecated This has been replaced by getAttributeNames
     */
    public synchronized String[] getValueNames() {
        // build list here from attribute names

        // validate session
        checkValid();

        // build string array
        int i = 0;
        String names[] = new String[attributes.size()];
        for (Enumeration keys = attributes.keys();
            keys.hasMoreElements();) {
            names[i++] = keys.nextElement().toString();
        }

        return names;
    }

    /**
     * This clears the session.
     */
    public synchronized void clear() {
        checkValid();

        // clear session without invalidating must call all unbind methods and clear attributes
        reset();
    }

    /*
     * This clears the session.
     */
    protected synchronized void clearAttributes() {
        attributes.clear();
        residentCount = 0;
    }

    /**
     * This returns a session context
     *@deprecated Method is deprecated in J2EE.
     */
    @SuppressWarnings("deprecation")
    public HttpSessionContext getSessionContext() {
        return new SessionContext();
    }

    /**
     * This invalidates a session.
     */
    public synchronized void invalidate() {
        // valid?
        checkValid();

        // invalidate
        invalidateSession();
    }

    /**
     *@return This should return true if a brand new client request is assoicated with the session
     */
    public synchronized boolean isNew() {
        // valid?
        checkValid();
        return fresh;
    }

    /**
     *@return This gets the current status of the session.
     */
    public synchronized boolean isValid() {
        // check for maximum in active interval
        if (!isActive()) invalidateSession();

        // return value
        return valid;
    }

    /**
     * This synchronizes a session to the session store.
     */
    public synchronized void sync() throws Exception {
        iws.sessionStore.saveSession(this, true);
    }

    /**
     * This invalidates a session.
     */
    protected synchronized void invalidateSession() {
        // already invalid?
        if (!valid) return;

        // valid is cleared before the store and unbind calls, so listeners calling back into the
        // session get IllegalStateException instead of recursion.
        valid = false;

        try {
            iws.sessionStore.removeSession(this);
        }
        catch (Exception exc) {
            iws.logger.log(strings.getLocalString("err.unable_to_remove_session", id, exc.getMessage()));
        }

        // call unbind and clear list
        reset();
    }

    /*
     *This resets a session. Same as clear but does not check for valid session.
     */
    protected synchronized void reset() {
        unbindAll();
        attributes.clear();
        residentCount = 0;

        // update use time
        lastUsedTime = System.currentTimeMillis();
    }

    /*
     *This unbinds all values.
     */
    protected synchronized void unbindAll() {
        // call unbind in all attributes that need it
        for (Enumeration keys = attributes.keys();
            keys.hasMoreElements();) {
            String name = (String)keys.nextElement();
            Object value = attributes.get(name);
            if (value instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent(this, name));
            }
        }

        // update use time
        lastUsedTime = System.currentTimeMillis();
    }

    /*
     *This determines if the session is still active. It also verifies for the maximum interval.
     */
    protected synchronized boolean isActive() {
        // has passed last access + maximum? 
        if (!valid ||
            maxInactiveMillis == -1 ||
            System.currentTimeMillis() <= lastAccessTime + maxInactiveMillis) return valid;

        // not valid…see isValid
        return false;
    }

    /*
     * This updates the last accessed time of this session.
     */
    protected synchronized void touch() {
        // update the access times
        lastAccessTime = System.currentTimeMillis();  // ms
        fresh = false;

        // update use time
        lastUsedTime = lastAccessTime;
    }

    /**
     * This returns a new url based on old url and session id
     */
    protected static String encodeUrl(String url, String id) {
        StringBuffer buffer = new StringBuffer(iws.cookieName);
        buffer.append('=');
        buffer.append(id);
        String param = buffer.toString();
        buffer.setLength(0);

        if (url.indexOf('?') == -1) {
            // add at end
            buffer.append(url);
            buffer.append('?');
            buffer.append(param);
        }
        else {
            // add to end of parameters (based on delimiter)
            String token = iws.cookieName + "=";
            String pattern = "?"+token;
            int index = url.indexOf(pattern);
            if (index == -1) {
                // not first parameter
                pattern = "&"+token;
                index = url.indexOf(pattern);
                if (index == -1) {
                    // not present, append with '&'
                    buffer.append(url);
                    buffer.append('&');
                    buffer.append(param);
                }
                else {
                    // insert into '&' clause
                    buffer.append(url.substring(0, index+1));
                    buffer.append(param);
                
                    // find end of '&' clause
                    index = url.indexOf('&', index+token.length()+1);
                    if (index != -1) buffer.append(url.substring(index));
                }
            }
            else {
                // insert into '?' clause
                buffer.append(url.substring(0, index+1));
                buffer.append(param);
                
                // find end of '?' clause
                index = url.indexOf('&', index+token.length()+1);
                if (index != -1) buffer.append(url.substring(index));
            }
        }

        return buffer.toString();
    }

    /*
     * @exception IllegalStateException
     */
    private void checkValid() {
        if (!isValid()) throw new IllegalStateException(strings.getLocalString("err.session_id_is_not_valid", id));
    }

    /**
     * @return If all attributes are serializeable, this returns true.
     */
    public boolean canSerialize() {
        // if no resident elements, this session can be serialized
        return (residentCount == 0);
    }

    /**
     * This increments the resident count for this session…route to session store (if first)
     */
    public void resident() {
        // non-serializable object…add to resident list
        if (residentCount == 0) {
            try {
                iws.sessionStore.removeResidentSession(this);
            }
            catch (Exception exc) {
                iws.logger.log(strings.getLocalString("err.unable_to_remove_session", id, exc.getMessage()));
            }
        }

        // increment count
        ++residentCount;
    }
}
