/*
 * Keeps one database's connections as a stack of idle Connection wrappers plus a count of every
 * connection opened. getConnection pops an idle one, opens a new one while under maxSize, or
 * waits. release stamps the connection and pushes it back. expire closes stale idle connections
 * down to initSize. All of these synchronize on the pool, so count and free change together.
 */
package stec.sql;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * The connections of one dbpools.ini entry.
 */
class ConnectionPool
{
    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    String url;
    Properties properties;
    int initSize;
    int maxSize;
    long timeout;                  // idle lifetime (ms), -1 = never
    Vector free = new Vector();    // idle Connections
    int count;                     // connections open, idle or handed out

    ConnectionPool(String url, Properties properties, int initSize, int maxSize, long timeout)
        throws SQLException
    {
        this.url = url;
        this.properties = properties;
        this.initSize = initSize;
        this.maxSize = maxSize;
        this.timeout = timeout;
        for (int i = 0; i < initSize; i++)
            release(open());
    }

    private Connection open() throws SQLException
    {
        Connection con = new Connection(DriverManager.getConnection(url, properties), this);
        count++;
        return con;
    }

    /** An idle connection, a new one while under max_size, or else waits for one. */
    synchronized Connection getConnection() throws SQLException
    {
        // Uses while, not if, because after a notify another caller may take the released
        // connection first.
        while (free.size() == 0)
        {
            if (count < maxSize)
                return open();
            try
            {
                // wait gives up the pool's monitor so release can push a connection and call
                // notify.
                wait();
            }
            catch (InterruptedException e)
            {
                throw new SQLException(e.getMessage());
            }
        }
        // Takes the most recently released connection, so the older ones keep aging toward expire.
        Connection con = (Connection)free.elementAt(free.size() - 1);
        free.removeElementAt(free.size() - 1);
        return con;
    }

    synchronized void release(Connection con)
    {
        con.lastUsed = System.currentTimeMillis();
        free.addElement(con);
        notify();
    }

    /** Closes idle connections older than timeout, keeping init_size open. */
    synchronized void expire()
    {
        if (timeout == -1)
            return;
        long now = System.currentTimeMillis();
        // Walks from the end so a removal does not shift the indexes still to visit. It stops once
        // count drops to initSize, so with initSize 2 and count 5, at most three are closed.
        for (int i = free.size() - 1; i >= 0 && count > initSize; i--)
        {
            Connection con = (Connection)free.elementAt(i);
            if (now > con.lastUsed + timeout)
            {
                free.removeElementAt(i);
                count--;
                try
                {
                    con.connection.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
    }

    /** Closes every idle connection. */
    synchronized void destroy()
    {
        for (int i = 0; i < free.size(); i++)
        {
            try
            {
                ((Connection)free.elementAt(i)).connection.close();
            }
            catch (SQLException e)
            {
            }
        }
        free.removeAllElements();
        // Handed-out connections are no longer counted.
        count = 0;
    }
}
