package stec.iws;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Import and export of a realm's groups table. A group is stored as its name with its members,
 * comma separated, as the value; a file has one line per group and member.
 */
public class AdminGroups {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	protected static int exportGroups(
	  AdminContext context, String separator, boolean header)
	  throws ServletException, IOException {

		// Writes one line per member. A group with three members gives three lines with the same
		// Group column.
		return AdminUtils.exportTable(context, "groups", new String[] {"Group", "User"}, true, separator, header);

	}

	protected static boolean importGroup(
	  AdminContext context, String separator, String recordText, boolean overwrite)
	  throws ServletException, IOException {

		// Lines of one group must be consecutive. Members are gathered in params and stored when
		// the next group starts.
		return AdminUtils.importRecord(context, "groups", new String[] {"group", "user"}, true, separator, recordText, overwrite);

	}

	/**
	 * Stores the last group built up by importGroup.
	 */
	protected static void saveKeyEntry(
	  AdminContext context, String separator)
	  throws ServletException, IOException {

		// Call this after the last importGroup line, or the final group is never stored.
		AdminUtils.saveKeyEntry(context, "groups");

	}

}
