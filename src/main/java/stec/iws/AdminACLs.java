package stec.iws;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Import and export of a realm's acls table. An ACL is stored as "type.name" (user.NAME,
 * group.NAME, hostname.HOST, ip_address.ADDRESS or ip_range.RANGE) with its access rights,
 * comma separated, as the value; a file has one line per ACL and right.
 */
public class AdminACLs {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	protected static int exportACLs(
	  AdminContext context, String separator, boolean header)
	  throws ServletException, IOException {

		// The key "type.name" is split at its first dot into the Type and Name columns. With
		// lists=true, one line is written per comma separated right.
		return AdminUtils.exportTable(context, "acls", new String[] {"Type", "Name", "Access_Right"}, true, separator, header);

	}

	protected static boolean importACL(
	  AdminContext context, String separator, String recordText, boolean overwrite)
	  throws ServletException, IOException {

		// Lines of one ACL must come one after another. Its rights are gathered in the context's
		// params and stored only when a line with another key arrives.
		return AdminUtils.importRecord(context, "acls", new String[] {"type", "name", "access_right"}, true, separator, recordText, overwrite);

	}

	/**
	 * Stores the last ACL built up by importACL.
	 */
	protected static void saveKeyEntry(
	  AdminContext context, String separator)
	  throws ServletException, IOException {

		// Call this once after the last importACL line, or the final ACL stays only in params.
		AdminUtils.saveKeyEntry(context, "acls");

	}

}
