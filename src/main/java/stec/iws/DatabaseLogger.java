package stec.iws;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import stec.util.LocalStrings;

/**
 * Outputs log entries to a database.
 * The following initialization parameters are expected:
 * <pre>
 * driver = {database driver class name}
 * url = {database url}
 * user = {username} (optional)
 * password = {password} (optional)
 * </pre>
 */

public class DatabaseLogger extends Logger
{
	private static final String copyright = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	private static LocalStrings strings = new LocalStrings("stec.iws.LocalStrings");
	private static String empty = "";

	// Members
	private Connection connection = null;
	private PreparedStatement errorLogStatement = null;
	private PreparedStatement eventLogStatement = null;
	private PreparedStatement accessLogStatement = null;


	/**
	 * Initializes this logger.
	 *
	 * @param parameters initialization parameters
	 */

	public void init(Hashtable parameters) throws Exception
	{
		super.init(parameters);

		// Driver
		Object driver = parameters.get("driver");
		if (driver == null) {
			throw new Exception(strings.getLocalString("err.was_not_specified", "driver"));
		}
		// Only the first element of each parameter's String array is used. The driver class is
		// loaded before getConnection so it can register itself with DriverManager.
		Class.forName(((String[])driver)[0]);

		// URL
		Object url = parameters.get("url");
		if (url == null) {
			throw new Exception(strings.getLocalString("err.was_not_specified", "url"));
		}
		String urlValue = ((String[])url)[0];

		// User & Password
		Object user = parameters.get("user");
		String userValue;
		// A missing user or password is passed to the driver as an empty string rather than null.
		if (user == null) {
			userValue = "";
		}
		else {
			userValue = ((String[])user)[0];
		}
		Object password = parameters.get("password");
		String passwordValue;
		if (password == null) {
			passwordValue = "";
		}
		else {
			passwordValue = ((String[])password)[0];
		}

		try {
			// Setup connection
			connection = DriverManager.getConnection(urlValue, userValue, passwordValue);
			// Every executeUpdate commits on its own; nothing in this class calls commit.
			connection.setAutoCommit(true);

			StringBuffer sql = new StringBuffer();

			// Create access log statement
			sql.append("INSERT INTO AccessLog (");
			sql.append("Date_Time");
			sql.append(", Remote_Address");
			sql.append(", Remote_Host");
			sql.append(", Remote_User");
			sql.append(", Host");
			sql.append(", Port");
			sql.append(", Local_Address");
			sql.append(", Content_Length");
			sql.append(", Request_Length");
			sql.append(", Response_Time");
			sql.append(", Status_Code");
			sql.append(", Error_Code");
			sql.append(", Request_Method");
			sql.append(", Request_URI");
			sql.append(", User_Agent");
			sql.append(", Referer");
			sql.append(", Protocol");
			sql.append(", Server_Service");
			// The eighteen placeholders follow the column order above. output(AccessLogEntry)
			// binds them by index 1 to 18, so both lists must change together.
			sql.append(") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			accessLogStatement = connection.prepareStatement(sql.toString());

			// Create event log statement
			sql.setLength(0);
			sql.append("INSERT INTO EventLog (");
			sql.append("Date_Time");
			sql.append(", Message");
			sql.append(") VALUES (?,?)");
			eventLogStatement = connection.prepareStatement(sql.toString());

			// Create error log statement
			sql.setLength(0);
			sql.append("INSERT INTO ErrorLog (");
			sql.append("Date_Time");
			sql.append(", Exception");
			sql.append(", Message");
			sql.append(") VALUES (?,?,?)");
			errorLogStatement = connection.prepareStatement(sql.toString());
		}
		catch (Exception e) {
			// Closes any statements already prepared, then the connection, so a failed init leaves
			// nothing open. super.destroy is not run here, and the original exception is rethrown.
			closeStatements();
			throw e;
		}
	}


	/**
	 * Prints the error log entry to the standard error stream and
	 * writes it to the database.
	 *
	 * @param entry object containing the parsed error log data
	 * @exception SQLException a database error has occured
	 */

	public void output(ErrorLogEntry entry) throws SQLException
	{
		// The entry is echoed to standard error before the insert, so it is still seen when the
		// database write fails.
		System.err.println(entry.message);
		if (entry.error != null) {
			entry.error.printStackTrace(System.err);
		}
		// Substitute values and execute statement
		errorLogStatement.setTimestamp(1, new Timestamp(entry.timestamp));
		// Null fields are written as empty strings, not as SQL NULL, here and in the other output
		// methods.
		errorLogStatement.setString(2, (entry.error == null) ? empty : entry.error.toString());
		errorLogStatement.setString(3, (entry.message == null) ? empty : entry.message);
		errorLogStatement.executeUpdate();
	}


	/**
	 * Writes the event log entry to the database.
	 *
	 * @param entry object containing the parsed event log data
	 * @exception SQLException a database error has occured
	 */

	public void output(EventLogEntry entry) throws SQLException
	{
		// Substitute values and execute statement
		eventLogStatement.setTimestamp(1, new Timestamp(entry.timestamp));
		eventLogStatement.setString(2, (entry.message == null) ? empty : entry.message);
		eventLogStatement.executeUpdate();
	}


	/**
	 * Writes the access log entry to the database.
	 *
	 * @param entry object containing the parsed access data
	 * @exception SQLException a database error has occured
	 */

	public void output(AccessLogEntry entry) throws SQLException
	{
		// Substitute values and execute statement
		accessLogStatement.setTimestamp(1, new Timestamp(entry.timestamp));
		accessLogStatement.setString(2, (entry.remoteAddress == null) ? empty : entry.remoteAddress);
		accessLogStatement.setString(3, (entry.remoteHost == null) ? empty : entry.remoteHost);
		accessLogStatement.setString(4, (entry.remoteUser == null) ? empty : entry.remoteUser);
		accessLogStatement.setString(5, (entry.host == null) ? empty : entry.host);
		// A port of -1 is stored as 80 and a content length of -1 as 0, so neither column receives
		// -1 from this method.
		accessLogStatement.setInt(6, (entry.port == -1) ? 80 : entry.port);
		accessLogStatement.setString(7, (entry.localAddress == null) ? empty : entry.localAddress);
		accessLogStatement.setInt(8, (entry.contentLength == -1) ? 0 : (int)entry.contentLength);
		accessLogStatement.setInt(9, (int)entry.requestLength);
		accessLogStatement.setInt(10, (int)entry.responseTime);
		accessLogStatement.setInt(11, entry.statusCode);
		accessLogStatement.setInt(12, entry.errorCode);
		accessLogStatement.setString(13, (entry.requestMethod == null) ? empty : entry.requestMethod);
		accessLogStatement.setString(14, (entry.requestURI == null) ? empty : entry.requestURI);
		accessLogStatement.setString(15, (entry.userAgent == null) ? empty : entry.userAgent);
		accessLogStatement.setString(16, (entry.referer == null) ? empty : entry.referer);
		accessLogStatement.setString(17, (entry.protocol == null) ? empty : entry.protocol);
		accessLogStatement.setString(18, (entry.serverService == null) ? empty : entry.serverService);
		accessLogStatement.executeUpdate();
	}


	/**
	 * Destroys this logger.
	 */

	public synchronized void destroy()
	{
		try {
			super.destroy();
		}
		finally {
			// Runs in finally so the database resources are released even if super.destroy throws.
			closeStatements();
		}
	}


	// Close connections & statements
	private void closeStatements()
	{
		// Each close swallows its own exception, so one failure does not leave the rest open.
		// Nulling the fields makes a repeated call do nothing, and any later output call throws
		// NullPointerException.
		if (eventLogStatement != null) {
			try { eventLogStatement.close(); }
			catch (Exception ex) { }
			eventLogStatement = null;
		}

		if (errorLogStatement != null) {
			try { errorLogStatement.close(); }
			catch (Exception ex) { }
			errorLogStatement = null;
		}

		if (accessLogStatement != null) {
			try { accessLogStatement.close(); }
			catch (Exception ex) { }
			accessLogStatement = null;
		}

		if (connection != null) {
			try { connection.close(); }
			catch (Exception ex) { }
			connection = null;
		}
	}
}
