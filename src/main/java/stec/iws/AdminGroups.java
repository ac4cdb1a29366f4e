package stec.iws;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;

import stec.lang.DString;
import stec.util.LocalStrings;

/**
 * Import and export of a realm's groups table. A group is stored as its name with its members,
 * comma separated, as the value; a file has one line per group and member.
 */
public class AdminGroups {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

	private final static int COLUMNS = 2;
	private final static int GROUP_WIDTH = 15;
	private final static int USER_WIDTH = 15;

	/**************
	 * Export APP *
	 **************/

	protected static int exportGroups(
	  AdminContext context, String separator, boolean header)
	  throws ServletException, IOException {

		/* determine context name */
		context.setSection("groups");

		/* open the output file */
		String path = Utils.concatPaths(iws.tempDirectory, "admin/exports");
		String outdir = iws.getWorkDirectory(path);
		File dir = new File(outdir);
		dir.mkdirs();
		File outFile = new File(dir, "groups.txt");
		PrintWriter dos = new PrintWriter(new FileOutputStream(outFile));

		try {
			/* determine column sizes */
			int[] widths = new int[COLUMNS];
			widths[0] = GROUP_WIDTH;
			widths[1] = USER_WIDTH;

			/* write column heading */
			String[] columns = new String[COLUMNS];
			if (header) {
				columns[0] = "Group";
				columns[1] = "User";
				dos.println(AdminRealms.formatLine(separator, columns, widths));
			}

			/* one line for each member of each group */
			int members = 0;
			Hashtable table = AdminUtils.getTable(context, context.type);
			Enumeration enumKeys = table.keys();
			while (enumKeys.hasMoreElements()) {
				columns[0] = (String) enumKeys.nextElement();
				String users = (String) table.get(columns[0]);
				int count = DString.dcount(users, ",");
				for (int i = 0; i < count; i++) {
					columns[1] = DString.extract(users, ",", i).trim();
					dos.println(AdminRealms.formatLine(separator, columns, widths));
					members++;
				}
			}

			/* number of records written */
			return members;
		} finally {
			dos.close();
		}

	}

	/**************
	 * Import APP *
	 **************/

	/**
	 * Adds one member to the group being built up. The lines of a group must come one after
	 * another; the group is stored when the next one starts, the last one by saveKeyEntry.
	 */
	protected static boolean importGroup(
	  AdminContext context, String separator, String recordText, boolean overwrite)
	  throws ServletException, IOException {

		String[] names = new String[COLUMNS];
		names[0] = "group";
		names[1] = "user";

		int[] sizes = new int[COLUMNS];
		sizes[0] = GROUP_WIDTH;
		sizes[1] = USER_WIDTH;

		/* parse the record fields */
		if (!AdminRealms.parseLine(context, separator, recordText, names, sizes)) {
			return false;
		}

		/* extract and qualify the group and user values */
		Object objGroup = context.params.get("group");
		if (objGroup == null || ((String) objGroup).trim().length() == 0) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "group", recordText));
			return false;
		}
		String group = ((String) objGroup).trim();
		Object objUser = context.params.get("user");
		if (objUser == null || ((String) objUser).trim().length() == 0) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "user", recordText));
			return false;
		}
		String user = ((String) objUser).trim();

		/* reject an existing entry unless overwriting */
		if (AdminUtils.getTable(context, "groups", group) != null && !overwrite) {
			context.errorMessage.append(localStrings.getLocalString("html_err.already_exists", "group", recordText));
			return false;
		}

		/* add to the group being built up, or store it and start the next */
		String key = (String) context.params.get("key");
		StringBuffer value = (StringBuffer) context.params.get("value");
		if (group.equals(key)) {
			value.append(',');
			value.append(user);
		} else {
			if (key.length() > 0) {
				storeGroup(context, key, value.toString());
			}
			context.params.put("key", group);
			value.setLength(0);
			value.append(user);
		}

		return true;

	}

	/**
	 * Stores the last group built up by importGroup.
	 */
	protected static void saveKeyEntry(
	  AdminContext context, String separator)
	  throws ServletException, IOException {

		String key = (String) context.params.get("key");
		if (key.length() > 0) {
			storeGroup(context, key, ((StringBuffer) context.params.get("value")).toString());
		}

	}

	private static void storeGroup(AdminContext context, String group, String users)
	  throws ServletException, IOException {

		Hashtable table = AdminUtils.getTable(context, "groups");
		table.put(group, users);
		AdminUtils.saveTable(context, "groups", table);

	}

}
