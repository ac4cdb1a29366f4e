package stec.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A connection handed out by a pool of ConnectionPoolManager. close() does not
 * close the database connection: it rolls back what was not committed and gives
 * the connection back to its pool.
 */
public class Connection
{
    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    java.sql.Connection connection;   // the database connection
    ConnectionPool pool;              // its pool
    long lastUsed;                    // when it was given back (ms)
    boolean closed;

    Connection(java.sql.Connection connection, ConnectionPool pool)
    {
        this.connection = connection;
        this.pool = pool;
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        connection.setAutoCommit(autoCommit);
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        connection.setTransactionIsolation(level);
    }

    public Statement createStatement() throws SQLException
    {
        return connection.createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return connection.prepareStatement(sql);
    }

    public void commit() throws SQLException
    {
        connection.commit();
    }

    public void rollback() throws SQLException
    {
        connection.rollback();
    }

    /** Gives the connection back to its pool; a second call does nothing. */
    public synchronized void close() throws SQLException
    {
        if (closed)
            return;
        // Set under the lock, so a second or concurrent close does nothing.
        closed = true;
        // Uncommitted work is rolled back and auto-commit restored. The next borrower then starts
        // in auto-commit mode.
        if (!connection.getAutoCommit())
        {
            connection.rollback();
            connection.setAutoCommit(true);
        }
        // A fresh wrapper goes back to the pool. This one stays closed, and the next borrower gets
        // closed = false.
        pool.release(new Connection(connection, pool));
    }
}
