package stec.iws;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Import and export of a realm's users table. A user is stored as its name with its password as
 * the value.
 */
public class AdminUsers {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	protected static int exportUsers(
	  AdminContext context, String separator, boolean header)
	  throws ServletException, IOException {

		// There are two columns and one line per user, with the value written whole.
		return AdminUtils.exportTable(context, "users", new String[] {"User", "Password"}, false, separator, header);

	}

	protected static boolean importUser(
	  AdminContext context, String separator, String recordText, boolean overwrite)
	  throws ServletException, IOException {

		// The entry is stored at once, so no saveKeyEntry call is needed.
		return AdminUtils.importRecord(context, "users", new String[] {"user", "password"}, false, separator, recordText, overwrite);

	}

}
