package stec.iws;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Import and export of a realm's computers table. A computer is stored as its name with its IP address
 * as the value.
 */
public class AdminComputers {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	protected static int exportComputers(
	  AdminContext context, String separator, boolean header)
	  throws ServletException, IOException {

		// With lists=false there is one line per computer, holding the value whole.
		return AdminUtils.exportTable(context, "computers", new String[] {"Computer", "IP_Address"}, false, separator, header);

	}

	protected static boolean importComputer(
	  AdminContext context, String separator, String recordText, boolean overwrite)
	  throws ServletException, IOException {

		// The entry is stored at once, so no saveKeyEntry call is needed afterward.
		return AdminUtils.importRecord(context, "computers", new String[] {"computer", "ip_address"}, false, separator, recordText, overwrite);

	}

}
