package stec.iws;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;

import stec.util.LocalStrings;

/**
 * Import and export of a realm's users table. A user is stored as its name with its password
 * as the value.
 */
public class AdminUsers {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

	private final static int COLUMNS = 2;
	private final static int USER_WIDTH = 15;
	private final static int PASSWORD_WIDTH = 15;

	/**************
	 * Export APP *
	 **************/

	protected static int exportUsers(
	  AdminContext context, String separator, boolean header)
	  throws ServletException, IOException {

		/* determine context name */
		context.setSection("users");

		/* open the output file */
		String path = Utils.concatPaths(iws.tempDirectory, "admin/exports");
		String outdir = iws.getWorkDirectory(path);
		File dir = new File(outdir);
		dir.mkdirs();
		File outFile = new File(dir, "users.txt");
		PrintWriter dos = new PrintWriter(new FileOutputStream(outFile));

		try {
			/* determine column sizes */
			int[] widths = new int[COLUMNS];
			widths[0] = USER_WIDTH;
			widths[1] = PASSWORD_WIDTH;

			/* write column heading */
			String[] columns = new String[COLUMNS];
			if (header) {
				columns[0] = "User";
				columns[1] = "Password";
				dos.println(AdminRealms.formatLine(separator, columns, widths));
			}

			/* enumerate over the table */
			int users = 0;
			Hashtable table = AdminUtils.getTable(context, context.type);
			Enumeration enumKeys = table.keys();
			while (enumKeys.hasMoreElements()) {
				columns[0] = (String) enumKeys.nextElement();
				columns[1] = (String) table.get(columns[0]);
				dos.println(AdminRealms.formatLine(separator, columns, widths));
				users++;
			}

			/* number of records written */
			return users;
		} finally {
			dos.close();
		}

	}

	/**************
	 * Import APP *
	 **************/

	protected static boolean importUser(
	  AdminContext context, String separator, String recordText, boolean overwrite)
	  throws ServletException, IOException {

		String[] names = new String[COLUMNS];
		names[0] = "user";
		names[1] = "password";

		int[] sizes = new int[COLUMNS];
		sizes[0] = USER_WIDTH;
		sizes[1] = PASSWORD_WIDTH;

		/* parse the record fields */
		if (!AdminRealms.parseLine(context, separator, recordText, names, sizes)) {
			return false;
		}

		/* extract and qualify the user and password values */
		Object objUser = context.params.get("user");
		if (objUser == null || ((String) objUser).trim().length() == 0) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "user", recordText));
			return false;
		}
		String user = ((String) objUser).trim();
		Object objPassword = context.params.get("password");
		if (objPassword == null || ((String) objPassword).trim().length() == 0) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "password", recordText));
			return false;
		}

		/* reject an existing entry unless overwriting */
		if (AdminUtils.getTable(context, "users", user) != null && !overwrite) {
			context.errorMessage.append(localStrings.getLocalString("html_err.already_exists", "user", recordText));
			return false;
		}

		/* save the entry */
		Hashtable table = AdminUtils.getTable(context, "users");
		table.put(user, ((String) objPassword).trim());
		AdminUtils.saveTable(context, "users", table);
		return true;

	}

}
