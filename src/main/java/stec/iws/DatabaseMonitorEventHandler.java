package stec.iws;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import stec.util.LocalStrings;

/**
	Outputs monitor events to a database.
	The following initialization parameters are expected:
		driver = {database driver class name}
		url = {database url}
		user = {username} (optional)
		password = {password} (optional)
**/

public class DatabaseMonitorEventHandler extends MonitorEventHandler
{
	private static final String copyright = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	private static LocalStrings strings = new LocalStrings("stec.iws.LocalStrings");

	// Members
	private Connection connection = null;
	private PreparedStatement statement = null;

	/**
		Initializes this object.
			parameters = initialization parameters
	**/

	public void init(Hashtable parameters)
		throws Exception
	{
		super.init(parameters);

		// Driver
		Object driver = parameters.get("driver");
		if (driver == null)
		{
			// The message names monitor_event_handler_driver although the key read is driver; the
			// same holds for url below.
			throw new Exception(strings.getLocalString("err.was_not_specified", "monitor_event_handler_driver"));
		}
		Class.forName(((String[])driver)[0]);

		// URL
		Object url = parameters.get("url");
		if (url == null)
		{
			throw new Exception(strings.getLocalString("err.was_not_specified", "monitor_event_handler_url"));
		}
		String urlValue = ((String[])url)[0];

		// User & Password
		Object user = parameters.get("user");
		String userValue;
		if (user == null)
		{
			userValue = "";
		}
		else
		{
			userValue = ((String[])user)[0];
		}
		Object password = parameters.get("password");
		String passwordValue;
		if (password == null)
		{
			passwordValue = "";
		}
		else
		{
			passwordValue = ((String[])password)[0];
		}

		// On failure, destroy closes whatever was opened and also runs super.destroy before the
		// exception is rethrown.
		try
		{
			// Setup connection
			connection = DriverManager.getConnection(urlValue, userValue, passwordValue);
			// Each insert is committed on its own.
			connection.setAutoCommit(true);

			// Create monitor event statement
			statement = connection.prepareStatement("INSERT INTO MonitorEventLog (Date_Time, Server, Message) VALUES (?, ?, ?)");
		}
		catch (Exception ex)
		{
			// Destroy all pending connections
			destroy();

			throw ex;
		}
	}


	/**
		Destroys this object.
	**/

	public synchronized void destroy()
	{
		try
		{
			// Close statements
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex) {}
				statement = null;
			}


			// Close connection
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex) {}
				connection = null;
			}
		}
		finally
		{
			// super.destroy runs last, even if closing throws. Both closes swallow their own
			// exceptions, and the nulled fields make a repeated call skip them.
			super.destroy();
		}
	}


	/**
		Process event.
			timestamp = timestamp of the event
			server = servername
			message = event message
	**/

	public void processEvent(long timestamp, String server, String message)
		throws SQLException
	{
		// Write event to log
		statement.setTimestamp(1, new Timestamp(timestamp));
		// Server and message are bound as given; unlike DatabaseLogger, null is not replaced by an
		// empty string.
		statement.setString(2, server);
		statement.setString(3, message);
		statement.executeUpdate();
	}
}
