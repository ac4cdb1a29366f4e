/*
 * Keeps servlet sessions in a JDBC database, on top of the in-memory store it extends. Sessions
 * missing from memory are read from the Sessions and SessionData tables, and sessions are written
 * back either on every save (interval zero) or once the save interval has passed since last use.
 * Expired and removed sessions are deleted. Each operation takes its own pooled connection with
 * auto-commit off, commits on success, and rolls back before rethrowing on failure. Public methods
 * that touch one session's rows do so while holding that session's cookie-id lock from lockTable.
 * init must run first, since it sets the pool, distributed, master, persistent and save-interval
 * values the other methods read.
 */
package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

import stec.sql.Connection;
import stec.sql.ConnectionPoolManager;
import stec.util.LocalStrings;

public class DatabaseSessionStore extends MemorySessionStore {

    private static final String COPYRIGHT =
    "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

	/**
	 * Name of the ConnectionPoolManager pool that every query in this class takes its connection
	 * from; init defaults it to iserver and fails if the pool is not registered.
	 */
	private String    connectionPoolName;
    /**
     * Also decides what load and unload do: when false, both delete the context's stored sessions
     * instead of saving them.
     */
    private boolean   persistent = true;   // keep sessions in the database across unloads
    /**
     * Milliseconds between timed saves in checkSession. A value of 0 means write-through, where
     * every saveSession call saves, and distributed mode forces 0.
     */
    private long      saveInterval;
	private LockTable lockTable = new LockTable(); // session locks
    /**
     * True only while checkSessionStore runs; the finally there resets it even when the check
     * throws.
     */
    private boolean   checking = false;
	/**
	 * When distributed, expired rows are swept only by the instance whose master flag is set.
	 */
	private boolean   distributed;
	private boolean   master;
	
	/**
	 * Each value in props is a String array and only its first element is read. A missing flag
	 * counts as n, and any value other than y, in any letter case, gives false.
	 */
	public void init(Hashtable props) throws Exception {
        super.init(props);

		// connection_pool

		Object prop = props.get("connection_pool");
		
		if (prop == null)
			connectionPoolName = "iserver";
        else
			connectionPoolName = ((String[])prop)[0];

		// Fails at startup rather than on the first session query if the named pool does not
		// exist.
		if (!ConnectionPoolManager.containsConnectionPool(connectionPoolName))
			throw new Exception(localStrings.getLocalString("err.connection_pool_does_not_exist", connectionPoolName));
		
		// master
		
		prop = props.get("master");

		String flag;

		if (prop == null)
			flag = "n";
		else
			flag = ((String[])prop)[0];

		if (flag.equalsIgnoreCase("y"))
			master = true;
		else
			master = false;

		// distributed
		
		prop = props.get("distributed");

		if (prop == null)
			flag = "n";
		else
			flag = ((String[])prop)[0];

		if (flag.equalsIgnoreCase("y"))
			distributed = true;
		else
			distributed = false;

		// Distributed mode overrides the persistent and save_interval options, so sessions are
		// always kept in the database and each saveSession call writes through.
		if (distributed) {
			persistent = true;
			saveInterval = 0;
		}
		else {
			// persistent

			prop = props.get("persistent");

			if (prop == null)
				flag = "n";
			else
				flag = ((String[])prop)[0];

			if (flag.equalsIgnoreCase("y"))
				persistent = true;
			else
				persistent = false;

			// save_interval
	
			prop = props.get("save_interval");
	
			long minutes;
	
			// save_interval is in minutes; a missing, non-numeric or negative value gives the
			// default of 5 minutes, 2 gives 120000 ms, and 0 gives write-through.
			if (prop == null)
				saveInterval = 5 * 60000; // 5 minutes
			else {
				try {
					minutes = Integer.parseInt(((String[])prop)[0]);
				}
				catch (NumberFormatException e) {
					minutes = -1;
				}
	    
				if (minutes < 0)
					saveInterval = 5 * 60000; // 5 minutes
				else
					saveInterval = minutes * 60000;  // min
			}
		}
	}

    /**
     * Runs the parent's periodic check, then sweeps expired database rows unless this is a
     * non-master instance of a distributed setup.
     */
    public void checkSessionStore() throws Exception {

        checking = true;
    
        try {
            super.checkSessionStore();

            if (!distributed || master)
                expireSessions();
        }
        finally {
            checking = false;
        }
    }
    
    // Deletes the sessions whose expiry time has passed from the database.

    private void expireSessions() throws Exception {
		Connection    con = null;
        Statement     stmt = null;
        ResultSet     rs = null;
        int           id;
        String        cookieId;
        Object        rowLock;

        try {
            con = ConnectionPoolManager.getConnection(connectionPoolName);
            con.setAutoCommit(false);
            // Every connection in this class uses read-committed isolation inside one explicit
            // transaction per operation.
            con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

            stmt = con.createStatement();
        
            // NOW() is evaluated by the database, so expiry is judged by the database clock. Rows
            // with NULL Expires are skipped; persistSession writes NULL for sessions whose timeout
            // is -1.
            rs = stmt.executeQuery("SELECT ID, Cookie_ID FROM Sessions WHERE " +
                                   "Expires is not NULL AND NOW() > Expires");

            while (rs.next()) {
                id = rs.getInt("ID");
				cookieId = rs.getString("Cookie_ID");
				
				// lock cookie id
	
				rowLock = lockTable.lock(cookieId);

				synchronized (rowLock) {
					try {
						deleteSession(con, id);
					}
					finally {
						lockTable.unlock(rowLock);
					}
				}
            }

            con.commit();
        }
        catch (Exception e) {
            if (con != null)
                con.rollback();
            throw e;
        }
        finally {
            if (rs != null)
                try {
                    rs.close();
                }
                catch (Exception e) {}

            if (stmt != null)
                try {
                    stmt.close();
                }
				catch (Exception e) {}

            if (con != null)
                try {
                    con.close();
                }
				catch (Exception e) {}
        }
    }

    // Persists the session once the save interval has elapsed since it was last saved
    public void checkSession(Session session) throws Exception {
		// The lock is taken before the parent check, so the timed save below cannot overlap
		// another load, save or removal of the same session.
		Object rowLock;
		
		// lock cookie id

		rowLock = lockTable.lock(session.id);

		synchronized (rowLock) {
			try {
				super.checkSession(session);
	
				// Saves only when the session is marked for saving, timed saves are enabled and
				// the interval has passed; setting lastUsedTime to -1 before persisting stops a second save
				// until the session is touched again.
				if (session.valid && saveInterval > 0 &&
					(System.currentTimeMillis() > session.lastUsedTime + saveInterval) &&
					(session.lastUsedTime != -1)) {
	                // For example, with an interval of 300000 and lastUsedTime 1000, a check at
	                // time 301001 saves once, and later checks skip it until lastUsedTime is set
	                // again.
	                session.lastUsedTime = -1;
					persistSession(session);
	            }
			}
			finally {
				lockTable.unlock(rowLock);
			}
		}
    }

    // Returns a session with matching id to context.
    // Gets (existing) session from the parent, otherwise loads it from the database.

    public Session getSession(ServletContextImpl context, String cookieId) throws Exception {
		Session result = null;
        Object  rowLock;

		// lock cookie

		rowLock = lockTable.lock(cookieId);

		// The memory lookup and the database load happen under one lock, so two requests for the
		// same cookie do not both load and register it.
		synchronized (rowLock) {
			try {
				// get session from parent

				result = super.getSession(context, cookieId);

				// Stays null when neither memory nor the database holds an active session for this
				// cookie in this context.
				if (result == null)
					result = loadSession(context, cookieId);
			}
			finally {
				lockTable.unlock(rowLock);
			}
		}

		return result;
    }

    /**
     * Reads the Sessions row for this cookie and context, then rebuilds a Session from its columns
     * and its serialized SessionData values and registers it in context.sessions. Returns null if
     * no row exists. If isActive reports the rebuilt session inactive, the row is deleted and null
     * is returned.
     */
    private Session loadSession(ServletContextImpl context, String cookieId) throws Exception {
        Session           result = null;
        Connection        con = null;
        PreparedStatement pstmt = null;
        Statement         stmt = null;
        ResultSet         rs = null;
		StringBuffer      query = new StringBuffer();

        try {
            con = ConnectionPoolManager.getConnection(connectionPoolName);
            con.setAutoCommit(false);
            con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

            stmt = con.createStatement();
            
            query.append("SELECT ID, Cookie_ID, Creation_Time, Last_Accessed_Time, ");
            query.append("Session_Timeout, Remote_Address, isNew FROM Sessions ");
            query.append("WHERE Cookie_ID = ? AND Context_ID = ?");

            pstmt = con.prepareStatement(query.toString());
            pstmt.setString(1, cookieId);
            // getContextId returns -1 when the context has no Contexts row.
            pstmt.setInt(2, getContextId(con, context));

            rs = pstmt.executeQuery();

            if (rs.next()) {
				int sessionId = rs.getInt("ID");

				result = new Session();
				
				result.context = context;
                // A lastUsedTime of -1 marks the freshly loaded session as already saved, so
                // checkSession and saveIfDirty skip it until it is used again.
                result.lastUsedTime = -1;
                result.valid = true;
				result.id = rs.getString("Cookie_ID");

				result.creationTime = rs.getTimestamp("Creation_Time").getTime();
				result.lastAccessTime = rs.getTimestamp("Last_Accessed_Time").getTime();
				// Session_Timeout holds the timeout as a timestamp whose millisecond value is the
				// timeout length; a stored 0 is read back as -1.
				result.maxInactiveMillis = rs.getTimestamp("Session_Timeout").getTime();
                if (result.maxInactiveMillis == 0)
					result.maxInactiveMillis = -1;
                
                if (result.isActive()) {
                    // Remote_Address and each DataValue hold Java-serialized objects, and any
                    // readObject failure propagates, so the whole load throws.
                    byte[] bytes = rs.getBytes("Remote_Address");
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    result.address = (InetAddress)ois.readObject();
					result.fresh = rs.getBoolean("isNew");

					try {
						// The first result set is closed before rs is reused for the SessionData
						// query, so it is not left open.
						rs.close();
						rs = null;
					} catch (SQLException sqle) {}

					query.setLength(0);
					query.append("SELECT DataKey, DataValue FROM SessionData ");
					query.append("WHERE Session_ID = ");
					query.append(sessionId);

					rs = stmt.executeQuery(query.toString());

					while (rs.next()) {
						String key = rs.getString("DataKey");
						bytes = rs.getBytes("DataValue");
						bais = new ByteArrayInputStream(bytes);
						ois = new ObjectInputStream(bais);
						result.storeAttribute(key, ois.readObject());
					}
					
					// Registering the session here lets the parent lookup in getSession find it in
					// memory next time.
					context.sessions.put(result.id, result);
				}
				else {
					// expired session, remove it from the database
					try {
						// This delete is committed on its own before null is returned.
						deleteSession(con, sessionId);
						con.commit();
						result = null;
					}
					catch (Exception e) {
						con.rollback();
						throw e;
					}
                }
            }
        }
        finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException sqle) {}
            if (pstmt != null)
                try {
                    pstmt.close();
                } catch (SQLException sqle) {}
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException sqle) {}
            if (con != null)
                try {
                    con.close();
                } catch (SQLException sqle) {}
        }
        return result;
    }

    /**
     * Ensures the context has a row in Contexts, inserting one keyed by its path when getContextId
     * finds none. For non-persistent stores it then clears any sessions left in the database for
     * that context.
     */
    public void load(ServletContextImpl context) throws Exception {
		Connection  con = null;
        
        try {
            con = ConnectionPoolManager.getConnection(connectionPoolName);
            con.setAutoCommit(false);
            con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

            if (getContextId(con, context) == -1) {
				PreparedStatement pstmt = null;

				try {
					pstmt = con.prepareStatement("INSERT INTO Contexts (Name) VALUES (?)");
					// String.valueOf turns a null context path into the text null, which is the
					// same form getContextId looks up, so inserts and lookups match.
					pstmt.setString(1, String.valueOf(context.contextPath));
					pstmt.executeUpdate();
				}
				finally {
					if (pstmt != null)
						try {
							pstmt.close();
						} catch (Exception e) {}
				}

                con.commit();
            }
        }
        catch (Exception e) {
            if (con != null)
                con.rollback();
            throw e;
        }
        finally {
            if (con != null)
                try {
                    con.close();
                } catch (Exception e) {}
        }

		if (!persistent)
			// when non-persistent, remove sessions too
			deleteContextSessions(context);	
	}

    /**
     * Saves or deletes the context's database sessions depending on persistent, then lets the
     * parent unload run even if that step throws.
     */
    public void unload(ServletContextImpl context) throws Exception {
        try {
			if (persistent)
				// persist current memory sessions
				unloadSessions(context);
			else
				// non persistent, remove all sessions
				deleteContextSessions(context);
        }
        finally {
            super.unload(context);
        }
    }

    // throttles
    public void saveSession(Session session, boolean force) throws Exception {
        // Timed saves are left to checkSession; a save happens here only in write-through mode or
        // when it is forced, as by Session.sync.
        if (saveInterval == 0 ||
            force)
			saveIfDirty(session);
    }

	/**
	 * Saves a valid session under its cookie-id lock unless lastUsedTime is already -1, which
	 * means it was saved or loaded and not touched since. Setting -1 first makes a repeated call
	 * do nothing.
	 */
	private void saveIfDirty(Session session) throws Exception {
		Object rowLock;

		rowLock = lockTable.lock(session.id);

		synchronized (rowLock) {
			try {
				if (session.isValid() &&
					session.lastUsedTime != -1) {
					session.lastUsedTime = -1;
					persistSession(session);
				}
			}
			finally {
				lockTable.unlock(rowLock);
			}
		}
	}

	/**
	 * Writes one session in a single transaction: it updates the session's Sessions row or inserts
	 * one, then replaces all its SessionData rows with freshly serialized attributes.
	 */
	private void persistSession(Session session) throws Exception {
		Connection        con = null;
		PreparedStatement pstmt = null;
		PreparedStatement idQuery = null;
		Statement         stmt = null;
		ResultSet         rs = null;
		String            key;
		Object            value;
		StringBuffer      query = new StringBuffer();
		ObjectOutputStream oos;
		ByteArrayOutputStream bos;
		byte[]            bytes;
		ByteArrayInputStream bais;
		int               id;
		int               contextId;
		Enumeration       keys;
        
		// don't persist if not serializable
		
		synchronized (session) {
			// Unserializable sessions return here, before the removal from context.sessions, so
			// they stay in memory and nothing is written.
			if (!session.canSerialize())
				return;

			// The session is taken out of the context table while it is written; the unbindAll and clearAttributes
			// calls around the transaction bracket the write and run in finally even on failure.
			session.context.sessions.remove(session.id);

			try {
				session.unbindAll();
		
				con = ConnectionPoolManager.getConnection(connectionPoolName);
				con.setAutoCommit(false);
				con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

				// Inserts and updates are keyed by this context ID together with the cookie id.
				contextId = getContextId(con, session.context);

				idQuery = con.prepareStatement("SELECT ID FROM Sessions WHERE Cookie_ID = ? AND Context_ID = ?");
				idQuery.setString(1, session.id);
				idQuery.setInt(2, contextId);

				rs = idQuery.executeQuery();

				// An existing row keeps its ID and Creation_Time. All of its attribute rows are
				// deleted first, so attributes removed from the session do not survive the save.
				if (rs.next()) {
					// replace existing database version of session.
	
					id = rs.getInt("ID");

					try {
						rs.close();
						rs = null;
					} catch (SQLException sqle) {}

					query.setLength(0);
					query.append("DELETE FROM SessionData WHERE Session_ID = ");
					query.append(id);

					stmt = con.createStatement();
					stmt.executeUpdate(query.toString());

					pstmt = con.prepareStatement(
						"UPDATE Sessions " +
						"SET Last_Accessed_Time = ?, " +
						"Session_Timeout = ?, " +
						"isNew = ?, " +
						"Remote_Address = ?, " +
						"Expires = ? " +
						"WHERE ID = ?");

					pstmt.setTimestamp(1, new Timestamp(session.lastAccessTime));
					// The timeout length is stored as a timestamp of that many milliseconds,
					// matching how loadSession reads it back.
					pstmt.setTimestamp(2, new Timestamp(session.maxInactiveMillis));
					pstmt.setBoolean(3, session.fresh);
					
					bos = new ByteArrayOutputStream();
					oos = new ObjectOutputStream(bos);
					oos.writeObject(session.address);
					pstmt.setBytes(4, bos.toByteArray());
                	
					// A timeout of -1 stores NULL so expireSessions never picks the row. Otherwise
					// Expires is last access plus the timeout; for example, last access 1000 with
					// timeout 1800000 expires at 1801000 ms.
					if (session.maxInactiveMillis == -1)
						pstmt.setNull(5, Types.TIMESTAMP);
					else
						pstmt.setTimestamp(5, new Timestamp(session.lastAccessTime + session.maxInactiveMillis));
	
					pstmt.setInt(6, id);
	                	
					pstmt.executeUpdate();

					try {
						pstmt.close();
						pstmt = null;
					} catch (SQLException sqle) {}
				}
				else {
					// first persist of session
					
					try {
						rs.close();
						rs = null;
					} catch (SQLException sqle) {}
	
					pstmt = con.prepareStatement(
						"INSERT INTO Sessions " +
						"(Context_ID, Cookie_ID, Creation_Time, Last_Accessed_Time, Session_Timeout, isNew, Remote_Address, Expires) " +
						"VALUES " +
						"(?, ?, ?, ?, ?, ?, ?, ?)");
					
					pstmt.setInt(1, contextId);
					pstmt.setString(2, session.id);
					pstmt.setTimestamp(3, new Timestamp(session.creationTime));
					pstmt.setTimestamp(4, new Timestamp(session.lastAccessTime));
					pstmt.setTimestamp(5, new Timestamp(session.maxInactiveMillis));
					pstmt.setBoolean(6, session.fresh);
					
					bos = new ByteArrayOutputStream();
					oos = new ObjectOutputStream(bos);
					oos.writeObject(session.address);
					pstmt.setBytes(7, bos.toByteArray());
					
					if (session.maxInactiveMillis == -1)
						pstmt.setNull(8, Types.TIMESTAMP);
					else
						pstmt.setTimestamp(8, new Timestamp(session.lastAccessTime + session.maxInactiveMillis));
	
					pstmt.executeUpdate();

					try {
						pstmt.close();
						pstmt = null;
					} catch (SQLException sqle) {}

					// The new ID is found by rerunning the cookie and context query inside the
					// same transaction, where the inserted row is visible. Finding none throws,
					// which rolls the insert back.
					rs = idQuery.executeQuery();
					
					if (rs.next()) {
						id = rs.getInt("ID");

						try {
							rs.close();
							rs = null;
						} catch (SQLException sqle) {}
					}
					else
						throw(new Exception(localStrings.getLocalString("err.unable_to_insert_into_table",
															 "Sessions", session.context.contextPath, session.id)));
	                
				}

				// One prepared insert is reused for every attribute, with its three parameters set
				// again on each pass.
				pstmt = con.prepareStatement(
					"INSERT INTO SessionData " +
					"(Session_ID, DataKey, DataValue) " +
					"VALUES " +
					"(?, ?, ?)");

				bos = new ByteArrayOutputStream();
				oos = new ObjectOutputStream(bos);
	
				keys = session.attributes.keys();

				while (keys.hasMoreElements()) {
					key = (String)keys.nextElement();
					value = session.attributes.get(key);
	
					pstmt.setInt(1, id);
					pstmt.setString(2, key);
					
					// bos is reset and a new ObjectOutputStream is made per value, so each
					// DataValue is a complete stream with its own header, matching the fresh
					// ObjectInputStream loadSession opens per row.
					bos.reset();
					oos = new ObjectOutputStream(bos);
					oos.writeObject(value);
					bytes = bos.toByteArray();
	
					bais = new ByteArrayInputStream(bytes);

					pstmt.setBinaryStream(3, bais, bytes.length);

					pstmt.executeUpdate();
				}

				con.commit();
			}
			catch (Exception e) {
				if (con != null)
					con.rollback();
				throw e;
			}
			finally {
				if (rs != null)
					try {
						rs.close();
					} catch (Exception e) {}
				
				if (pstmt != null)
					try {
						pstmt.close();
					} catch (SQLException sqle) {}
				
				if (idQuery != null)
					try {
						idQuery.close();
					} catch (Exception e) {}
				
				if (stmt != null)
					try {
						stmt.close();
					} catch (Exception e) {}
				
				if (con != null)
					try {
						con.close();
					} catch (Exception e) {}
				
				// clearAttributes is called whether or not the write succeeded, and the session
				// has already been taken out of context.sessions above.
				session.clearAttributes();
			}
		}
	}

    
    // Removes the session from memory and from the database.
    public void removeSession(Session session) throws Exception {
		Object rowLock;

		rowLock = lockTable.lock(session.id);

		synchronized (rowLock) {
			try {
				// Memory removal comes first, then the database row, both under the same cookie-id
				// lock.
				super.removeSession(session);
				removeSessionRow(session);
			}
			finally {
				lockTable.unlock(rowLock);
			}
		}
    }

    // Remove resident session only from database
    public void removeResidentSession(Session session) throws Exception {
		Object rowLock;

		rowLock = lockTable.lock(session.id);

		synchronized (rowLock) {
			try {
				// Only the database row and its data are deleted; the in-memory session is left as
				// it is.
				removeSessionRow(session);
			}
			finally {
				lockTable.unlock(rowLock);
			}
		}
    }

    // remove from database table
    protected void removeSessionRow(Session session) throws Exception {
		// Looks up the row by cookie id and context and deletes it along with its data. When no
		// row matches, the transaction is committed with no changes.
		Connection con = null;
        PreparedStatement stmt = null;
        ResultSet  rs = null;
		int id;

        try {
            con = ConnectionPoolManager.getConnection(connectionPoolName);
            con.setAutoCommit(false);
            con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

            stmt = con.prepareStatement("SELECT ID FROM Sessions WHERE Cookie_ID = ? AND Context_ID = ?");
            stmt.setString(1, session.id);
            stmt.setInt(2, getContextId(con, session.context));

            rs = stmt.executeQuery();

            if (rs.next()) {
				id = rs.getInt("ID");
				deleteSession(con, id);               
			}

			con.commit();
        }
		catch (Exception e) {
			if (con != null)
				con.rollback();
			throw e;
		}
		finally {
			if (rs != null)
				try {
					rs.close();
				}
				catch (Exception e) {}
			
            if (stmt != null)
					try {
						stmt.close();
					}
					catch (Exception e) {}

            if (con != null)
					try {
						con.close();
					}
					catch (Exception e) {}
        }
    }

    // Deletes a row in the Sessions table and associated rows in SessionData.
	// Session must have row lock (lock on cookie id)
    private void deleteSession(Connection con, int id) throws Exception {
		// SessionData rows go first, then the Sessions row, both on the caller's connection and
		// transaction; nothing is committed here.
		StringBuffer query = new StringBuffer();

		query.append("DELETE FROM SessionData WHERE Session_ID = ");
        query.append(id);
		
		executeUpdate(con, query.toString());
		
		query.setLength(0);
		query.append("DELETE FROM Sessions WHERE ID = ");
        query.append(id);
		
		executeUpdate(con, query.toString());
    }
	
	/**
	 * Each session of the context goes through saveIfDirty, so sessions whose lastUsedTime is
	 * already -1 are not written again.
	 */
	private void unloadSessions(ServletContextImpl context) throws Exception {
        Session session;
        Enumeration e = context.sessions.elements();
        
        while (e.hasMoreElements()) {
            session = (Session)e.nextElement();
			saveIfDirty(session);
        }
    }


	/**
	 * Deletes every stored session of the context in one transaction, taking each row's cookie-id
	 * lock for its delete as expireSessions does.
	 */
	private void deleteContextSessions(ServletContextImpl context) throws Exception {
		Connection con = null;
        Statement stmt = null;
        ResultSet rs   = null;
		StringBuffer query = new StringBuffer();
        int id, contextId;
        String cookieId;
		Object rowLock;

        try {
			con = ConnectionPoolManager.getConnection(connectionPoolName);
            con.setAutoCommit(false);
            con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
			
			contextId = getContextId(con, context);

            stmt = con.createStatement();        
            query.append("SELECT ID, Cookie_ID FROM Sessions WHERE Context_ID = ");
			query.append(contextId);

            rs = stmt.executeQuery(query.toString());

            while (rs.next()) {
                id = rs.getInt("ID");
				cookieId = rs.getString("Cookie_ID");

				// lock cookie id
	
				rowLock = lockTable.lock(cookieId);

				synchronized (rowLock) {
					try {
						deleteSession(con, id);
					}
					finally {
						lockTable.unlock(rowLock);
					}
				}
            }

            con.commit();
        }
        catch (Exception e) {
            if (con != null)
                con.rollback();
            throw e;
        }
        finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception e) {}

            if (stmt != null)
                try {
                    stmt.close();
                } catch (Exception e) {}

            if (con != null)
                try {
                    con.close();
                } catch (Exception e) {}
        }
    }
	
    
    /**
     * Runs one statement on the caller's connection and returns the affected row count; the
     * statement is closed even when the update throws.
     */
    private int executeUpdate(Connection con, String sql) throws Exception {
		Statement stmt = null;
		
		try {
			stmt = con.createStatement();
			return stmt.executeUpdate(sql);
		}
		finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {}
		}
    }

    
    /**
     * Returns the ID of the Contexts row named by the context path, or -1 when there is none; if
     * names repeat, the first row returned wins.
     */
    private int getContextId(Connection con, ServletContextImpl context) throws Exception {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = con.prepareStatement("SELECT ID FROM Contexts WHERE Name = ?");
            stmt.setString(1, String.valueOf(context.contextPath));

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getInt("ID");
            }

            return -1;
        }
        finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception e) {}

            if (stmt != null)
                try {
                    stmt.close();
                } catch (Exception e) {}
        }
    }

    
    public boolean isDistributed() {
		return distributed;
    }
}
