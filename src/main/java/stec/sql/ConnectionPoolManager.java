/*
 * Keeps named ConnectionPools in one static table. createConnectionPool fills the table,
 * getConnection hands out connections by pool name, and destroyAllConnectionPools empties it. When
 * run as a thread, the manager calls expire on every pool after each interval until iws reports
 * shutdown.
 */
package stec.sql;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import stec.iws.iws;

/**
 * The JDBC connection pools of dbpools.ini, by name. Run as a thread, it closes
 * connections that stayed idle past their pool's timeout.
 */
public class ConnectionPoolManager implements Runnable
{
    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    private static Hashtable pools = new Hashtable();

    private long interval;

    public ConnectionPoolManager(long interval)
    {
        this.interval = interval;
    }

    public static void createConnectionPool(String name, String driverClass, String url,
                                            Properties properties, int initSize, int maxSize,
                                            long timeout)
        throws Exception
    {
        // Loading the driver class lets it register with DriverManager before the pool opens its
        // first connections.
        Class.forName(driverClass);
        // Opening the initial connections happens here, so a connection failure propagates to the
        // caller. An existing name is replaced in the table.
        pools.put(name, new ConnectionPool(url, properties, initSize, maxSize, timeout));
    }

    public static boolean containsConnectionPool(String name)
    {
        return pools.containsKey(name);
    }

    public static Connection getConnection(String name) throws SQLException
    {
        ConnectionPool pool = (ConnectionPool)pools.get(name);
        // The exception's message is the pool name.
        if (pool == null)
            throw new SQLException(name);
        // May block until another caller releases a connection.
        return pool.getConnection();
    }

    public static void destroyAllConnectionPools() throws Exception
    {
        for (Enumeration e = pools.elements(); e.hasMoreElements(); )
            ((ConnectionPool)e.nextElement()).destroy();
        pools.clear();
    }

    public void run()
    {
        // Shutdown is checked only between rounds, so one more expire round can run after the
        // sleep.
        while (!iws.shutdown())
        {
            try
            {
                // An interrupted sleep is ignored, and that round of expiry still runs.
                Thread.sleep(interval);
            }
            catch (InterruptedException e)
            {
            }
            for (Enumeration e = pools.elements(); e.hasMoreElements(); )
                ((ConnectionPool)e.nextElement()).expire();
        }
    }
}
