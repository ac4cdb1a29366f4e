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
 * Import and export of a realm's acls table. An ACL is stored as "type.name" (user.NAME,
 * group.NAME, hostname.HOST, ip_address.ADDRESS or ip_range.RANGE) with its access rights,
 * comma separated, as the value; a file has one line per ACL and right.
 */
public class AdminACLs {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

	private final static int COLUMNS = 3;
	private final static int TYPE_WIDTH = 15;
	private final static int NAME_WIDTH = 15;
	private final static int RIGHT_WIDTH = 15;

	/**************
	 * Export APP *
	 **************/

	protected static int exportACLs(
	  AdminContext context, String separator, boolean header)
	  throws ServletException, IOException {

		/* determine context name */
		context.setSection("acls");

		/* open the output file */
		String path = Utils.concatPaths(iws.tempDirectory, "admin/exports");
		String outdir = iws.getWorkDirectory(path);
		File dir = new File(outdir);
		dir.mkdirs();
		File outFile = new File(dir, "acls.txt");
		PrintWriter dos = new PrintWriter(new FileOutputStream(outFile));

		try {
			/* determine column sizes */
			int[] widths = new int[COLUMNS];
			widths[0] = TYPE_WIDTH;
			widths[1] = NAME_WIDTH;
			widths[2] = RIGHT_WIDTH;

			/* write column heading */
			String[] columns = new String[COLUMNS];
			if (header) {
				columns[0] = "Type";
				columns[1] = "Name";
				columns[2] = "Access_Right";
				dos.println(AdminRealms.formatLine(separator, columns, widths));
			}

			/* one line for each right of each ACL */
			int rights = 0;
			Hashtable table = AdminUtils.getTable(context, context.type);
			Enumeration enumKeys = table.keys();
			while (enumKeys.hasMoreElements()) {
				String key = (String) enumKeys.nextElement();
				int position = key.indexOf('.');
				columns[0] = key.substring(0, position);
				columns[1] = key.substring(position + 1);
				String values = (String) table.get(key);
				int count = DString.dcount(values, ",");
				for (int i = 0; i < count; i++) {
					columns[2] = DString.extract(values, ",", i).trim();
					dos.println(AdminRealms.formatLine(separator, columns, widths));
					rights++;
				}
			}

			/* number of records written */
			return rights;
		} finally {
			dos.close();
		}

	}

	/**************
	 * Import APP *
	 **************/

	/**
	 * Adds one right to the ACL being built up. The lines of an ACL must come one after another;
	 * the ACL is stored when the next one starts, the last one by saveKeyEntry.
	 */
	protected static boolean importACL(
	  AdminContext context, String separator, String recordText, boolean overwrite)
	  throws ServletException, IOException {

		String[] names = new String[COLUMNS];
		names[0] = "type";
		names[1] = "name";
		names[2] = "access_right";

		int[] sizes = new int[COLUMNS];
		sizes[0] = TYPE_WIDTH;
		sizes[1] = NAME_WIDTH;
		sizes[2] = RIGHT_WIDTH;

		/* parse the record fields */
		if (!AdminRealms.parseLine(context, separator, recordText, names, sizes)) {
			return false;
		}

		/* extract and qualify the type, name and right values */
		for (int i = 0; i < COLUMNS; i++) {
			Object obj = context.params.get(names[i]);
			if (obj == null || ((String) obj).trim().length() == 0) {
				context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", names[i], recordText));
				return false;
			}
		}
		String acl = ((String) context.params.get("type")).trim() + "." + ((String) context.params.get("name")).trim();
		String right = ((String) context.params.get("access_right")).trim();

		/* reject an existing entry unless overwriting */
		if (AdminUtils.getTable(context, "acls", acl) != null && !overwrite) {
			context.errorMessage.append(localStrings.getLocalString("html_err.already_exists", "acl", recordText));
			return false;
		}

		/* add to the ACL being built up, or store it and start the next */
		String key = (String) context.params.get("key");
		StringBuffer value = (StringBuffer) context.params.get("value");
		if (acl.equals(key)) {
			value.append(',');
			value.append(right);
		} else {
			if (key.length() > 0) {
				storeACL(context, key, value.toString());
			}
			context.params.put("key", acl);
			value.setLength(0);
			value.append(right);
		}

		return true;

	}

	/**
	 * Stores the last ACL built up by importACL.
	 */
	protected static void saveKeyEntry(
	  AdminContext context, String separator)
	  throws ServletException, IOException {

		String key = (String) context.params.get("key");
		if (key.length() > 0) {
			storeACL(context, key, ((StringBuffer) context.params.get("value")).toString());
		}

	}

	private static void storeACL(AdminContext context, String acl, String rights)
	  throws ServletException, IOException {

		Hashtable table = AdminUtils.getTable(context, "acls");
		table.put(acl, rights);
		AdminUtils.saveTable(context, "acls", table);

	}

}
