package stec.iws;

import java.util.Enumeration;

//------------------------------------------------------------------------------------------
// Description: This class implements session store logic which resides at the memory.
//------------------------------------------------------------------------------------------
public class MemorySessionStore extends SessionStore {

  private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

  /**
   * Walks every context's sessions; stops early once iws.shuttingDown is set.
   */
  public void checkSessionStore() throws Exception {
    Enumeration e = ServletContextManager.contexts.elements();
    while (e.hasMoreElements()) {
        if (iws.shuttingDown) return;
        ServletContextImpl context = (ServletContextImpl)e.nextElement();
        checkServletContext(context);
    } //~end-while
  } //~end-method

  public void checkServletContext(ServletContextImpl context) throws Exception {
    Enumeration e = context.sessions.elements();
    while (e.hasMoreElements()) {
        if (iws.shuttingDown) return;

        Session session = (Session)e.nextElement();
        checkSession(session);
    } //~end-while
  } //~end-method

  public void checkSession(Session session) throws Exception {
    // isValid() is called only for its side effects; the result is ignored.
    session.isValid();
  } //~end-method

  public Session getSession(ServletContextImpl context,
               String sessionID) throws Exception {
    return (Session)context.sessions.get(sessionID);
  } //~end-method

  public Session createSession(RequestHandler request) throws Exception {
    Session session = super.createSession(request);
    // Sessions are keyed by session.id in the owning context's sessions table; getSession and
    // removeSession use the same key.
    request.context.sessions.put(session.id, session);
    return session;
  } //~end-method

  public void removeSession(Session session) throws Exception {
    session.context.sessions.remove(session.id);
  } //~end-method

  /**
   * Memory sessions are never persisted, so resident removal, load and save do nothing.
   */
  public void removeResidentSession(Session session) throws Exception { }
  public void load(ServletContextImpl context) throws Exception { }

  /**
   * Calls reset() on every session of the context being unloaded, with no check of iws.shuttingDown.
   */
  public void unload(ServletContextImpl context) throws Exception {
    Enumeration e = context.sessions.elements();
    while (e.hasMoreElements()) {
        Session session = (Session)e.nextElement();
        session.reset();
    } //~end-while
  } //~end-method

  public void saveSession(Session session, boolean force) throws Exception { }
  public boolean isDistributed() { return false; }

} //~end-class
