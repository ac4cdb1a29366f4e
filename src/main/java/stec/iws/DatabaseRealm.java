package stec.iws;

import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import stec.lang.DString;
import stec.util.LocalStrings;

/**
	Special security realm implementation using
	a relational database for authentication.
	It uses the username/password authentication model.

	The following initialization parameters must be specified:

		driver = {JDBC driver class name}
		url = {JDBC url}
		user = {JDBC username} (optional)
		password = {JDBC password} (optional)

*/

public class DatabaseRealm extends Realm
{
	private static final String copyright = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	private static LocalStrings strings = new LocalStrings("stec.iws.LocalStrings");
	private Connection connection = null;


	/**
		Initializes this object.
			parameters = Initialization parameters
	**/

	public void init(Hashtable parameters)
		throws Exception
	{
		// The whole setup sits inside the try, so even a missing driver or url makes destroy run,
		// including super.destroy, before the exception is rethrown.
		try
		{
			super.init(parameters);

			// Get database driver class name
			Object o = parameters.get("driver");
			if (o == null)
			{
				throw new Exception(strings.getLocalString("err.field_was_not_found", "driver"));
			}
			String driver = ((String[])o)[0];

			// Get JDBC url
			o = parameters.get("url");
			if (o == null)
			{
				throw new Exception(strings.getLocalString("err.field_was_not_found", "url"));
			}
			String url = ((String[])o)[0];

			// Get JDBC username
			o = parameters.get("user");
			if (o == null)
			{
				// A missing user or password becomes a one-element array holding an empty string,
				// so the cast below still works.
				o = new String[] { "" };
			}
			String user = ((String[])o)[0];

			// Get JDBC password
			o = parameters.get("password");
			if (o == null)
			{
				o = new String[] { "" };
			}
			String password = ((String[])o)[0];

			// Load driver
			Class.forName(driver);

			// Create connection
			connection = DriverManager.getConnection(url, user, password);
			connection.setAutoCommit(true);
		}
		catch (Exception ex)
		{
			// Destroy all previous initializations
			destroy();

			throw ex;
		}
	}


	/**
		Destroys this security realm.
	**/

	public synchronized void destroy()
	{
		// The connection is closed and nulled before super.destroy, which runs even if closing
		// throws. A repeated call only runs super.destroy.
		try
		{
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
			super.destroy();
		}
	}


	/**
		Performs the authentication of the user.
			acls = access control lists (may be separated by a comma ',')
				   each access control list must be preceeded with one of the
				   prefixes 'user.' and 'group.'
			username = requested username
			password = requested password
			right = requested access right
		Returns: true if the access is granted
	**/

	public boolean authenticateUser(String acls, String username, String password, String right)
			throws Exception
	{
		// Check User
		if (!checkUser(username, password))
			return false;

		int i;
		// Entries are split on commas and trimmed. The first entry that applies to the user
		// decides: if it does not grant the right, the result is false and later entries are not
		// tried. If no entry applies, the result is also false.
		int count = DString.dcount(acls, ",");
		for (i=0; i<count; i++)
		{
			int acl = findAclId(DString.extract(acls, ",", i).trim(), username);
			if (acl != -1)
				return canAccess(acl, right);
		}

		return false;
	}


	/**
		Queries for username/password pair.
	 		username = requested username
			password = requested password
	*/

	private boolean checkUser(String username, String password)
		throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try
		{
			// Create SQL query
			StringBuffer sql = new StringBuffer("SELECT ID FROM Users WHERE Username = ?");
			sql.append(" and Password = ?");

			// Create statement
			statement = connection.prepareStatement(sql.toString());
			statement.setString(1, username);
			statement.setString(2, password);

			resultSet = statement.executeQuery();
			// Any row means the username and password pair exists; the ID itself is not read.
			if (resultSet.next())
				return true;
			else
				return false;
		}
		finally
		{
			if (resultSet != null)
			{
				try { resultSet.close(); }
				catch (Exception ex) {}
			}

			if (statement != null)
			{
				try { statement.close(); }
				catch (Exception ex) {}
			}
		}
	}


	// Finds the ID of the ACL if it applies to the user
	private int findAclId(String acl, String username)
		throws Exception
	{
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try
		{
			// Create statement
			statement = connection.prepareStatement("SELECT ID FROM Select_ACL WHERE ACL = ?");

			// Execute SQL query to retreive ACL
			statement.setString(1, acl);
			resultSet = statement.executeQuery();
			// The ACL string must exist in Select_ACL before its prefix is examined, and only the
			// first row is used. Prefix and user name are compared case-sensitively here. Any
			// prefix other than group or user yields -1.
			if (resultSet.next())
			{
				int id = resultSet.getInt(1);

				// Check for type
				int dot = acl.indexOf('.');
				String type = acl.substring(0, dot);
				String name = acl.substring(dot+1);

				// User or Group?
				if (type.equals("group"))
				{
					if (checkGroup(name, username))
						return id;
				}
				else if (type.equals("user"))
				{
					// Compare username
					if (name.equals(username))
						return id;
				}
			}
		}
		finally
		{
			// Close resources
			if (resultSet != null)
			{
				try { resultSet.close(); }
				catch (Exception ex) {}
			}

			if (statement != null)
			{
				try { statement.close(); }
				catch (Exception ex) {}
			}
		}

		// Not found
		return -1;
	}


	/**
		Checks the group.
			group_name = requested group name
			username = requested username
		Returns: true if no error occured and user is
					member of the specified group
	**/

	public boolean checkGroup(String group_name, String username)
		throws Exception
	{
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try
		{
			// Build SQL query to check the group
			StringBuffer sql = new StringBuffer("SELECT Username FROM Users WHERE ID = (");
			{
				sql.append("SELECT User_ID FROM GroupMembers WHERE Group_ID = (");
				{
					sql.append("SELECT ID FROM Groups WHERE Groupname = ?");
				}
				sql.append(") and User_ID = (");
				{
					sql.append("SELECT ID FROM Users WHERE Username = ?");
				}
				sql.append(")");
			}
			sql.append(")");

			// Create statement and execute query
			statement = connection.prepareStatement(sql.toString());
			statement.setString(1, group_name);
			statement.setString(2, username);
			resultSet = statement.executeQuery();
			if (resultSet.next())
				return true;
			else
				return false;
		}
		finally
		{
			if (resultSet != null)
			{
				try { resultSet.close(); }
				catch (Exception ex) {}
			}

			if (statement != null)
			{
				try { statement.close(); }
				catch (Exception ex) {}
			}
		}
	}


	/**
		Checks the access right.
			acl = the ID of the requested access control list
			right = requested access right
		Returns: true if access is granted
	**/

	public boolean canAccess(int acl, String right)
		throws Exception
	{
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{

			// Execute SQL query
			statement = connection.createStatement();
			// acl is an int, so the concatenation only ever inserts a number into the query.
			resultSet = statement.executeQuery("SELECT Access_Right FROM Select_ACLRights WHERE ID = " + acl);

			// Iterate
			while (resultSet.next())
			{
				String access_right = resultSet.getString(1);

				// Allowed to execute everything?
				if (access_right.equals("*"))
				{
					// Access granted
					return true;
				}
				if (access_right.equalsIgnoreCase(right))
				{
					// Access granted
					return true;
				}
			}

			// Access denied
			return false;
		}
		finally
		{
			if (resultSet != null)
			{
				try { resultSet.close(); }
				catch (Exception ex) {}
			}

			if (statement != null)
			{
				try { statement.close(); }
				catch (Exception ex) {}
			}
		}
	}


	/**
		Performs the authentication of the computer.
			acls = access control lists (may be separated by a comma ',')
				   each access control list must be preceeded with one of the
				   prefixes 'hostname.', 'ip_address.', 'ip_range.'
			hostname = requested hostname
			ip_address = requested IP address
			right = requested access right
		Returns: 1 if the access is granted, 0 if it is denied,
				 -1 if no access control list matches
	**/

	public int authenticateComputer(String acls, String hostname, String ip_address, String right)
			throws Exception
	{
		int i;
		int count = DString.dcount(acls, ",");
		for (i=0; i<count; i++)
		{
			// The first entry matching this computer decides: 1 if it grants the right, 0 if not.
			// -1 means no entry matched.
			int acl = checkACL(DString.extract(acls, ",", i).trim(), hostname, ip_address);
			if (acl != -1)
			{
				if (canAccess(acl, right))
				{
					// Allow access
					return 1;
				}
				else
				{
					// Deny access
					return 0;
				}
			}
		}

		// Don't know
		return -1;
	}


	/**
		Checks the computer.
			acl = the requested ACL
			hostname = the hostname of the requesting computer
			ip_address = the IP address of the requesting computer
		Returns: ID of ACL if no error occured and requesting
			 	 computer matches the specified ACL
	**/

	public int checkACL(String acl, String hostname, String ip_address)
		throws Exception
	{
		// Check Computer
		int dot = acl.indexOf('.');
		// An entry without a dot has no type prefix and never matches.
		if (dot == -1)
			return -1;
		String type = acl.substring(0, dot);
		// Prefix, host name and IP address are all compared ignoring case, unlike in findAclId.
		// The computer is matched before any query, so a non-matching entry costs no database
		// round trip.
		String value = acl.substring(dot+1);

		// Compare
		if (type.equalsIgnoreCase("hostname"))
		{
			if (!value.equalsIgnoreCase(hostname))
				return -1;
		}
		else if (type.equalsIgnoreCase("ip_address"))
		{
			if (!value.equalsIgnoreCase(ip_address))
				return -1;
		}
		else if (type.equalsIgnoreCase("ip_range"))
		{
			if (!Realm.checkRange(value, ip_address))
				return -1;
		}
		else
			// Invalid type
			return -1;

		// Select ACL
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try
		{
			// The ID is returned only if the full entry, prefix included and with its case as
			// given, is listed in Select_ACL.
			statement = connection.prepareStatement("SELECT ID FROM Select_ACL WHERE ACL = ?");
			statement.setString(1, acl);
			resultSet = statement.executeQuery();

			// ACL found?
			if (resultSet.next())
			{
				return resultSet.getInt(1);
			}
		}
		finally
		{
			if (resultSet != null)
			{
				try { resultSet.close(); }
				catch (Exception ex) {}
			}

			if (statement != null)
			{
				try { statement.close(); }
				catch (Exception ex) {}
			}
		}

		// Not found!
		return -1;
	}


	/**
		Returns the Principal for the specified username.
			username = the username
		Returns: a new Principal
	**/

	public Principal getPrincipal(String username)
	{
		return new PrincipalImpl(username);
	}
}
