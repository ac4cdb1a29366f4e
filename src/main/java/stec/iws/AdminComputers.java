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
 * Import and export of a realm's computers table. A computer is stored as its name with its
 * IP address as the value.
 */
public class AdminComputers {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

	private final static int COLUMNS = 2;
	private final static int COMPUTER_WIDTH = 15;
	private final static int ADDRESS_WIDTH = 15;

	/**************
	 * Export APP *
	 **************/

	protected static int exportComputers(
	  AdminContext context, String separator, boolean header)
	  throws ServletException, IOException {

		/* determine context name */
		context.setSection("computers");

		/* open the output file */
		String path = Utils.concatPaths(iws.tempDirectory, "admin/exports");
		String outdir = iws.getWorkDirectory(path);
		File dir = new File(outdir);
		dir.mkdirs();
		File outFile = new File(dir, "computers.txt");
		PrintWriter dos = new PrintWriter(new FileOutputStream(outFile));

		try {
			/* determine column sizes */
			int[] widths = new int[COLUMNS];
			widths[0] = COMPUTER_WIDTH;
			widths[1] = ADDRESS_WIDTH;

			/* write column heading */
			String[] columns = new String[COLUMNS];
			if (header) {
				columns[0] = "Computer";
				columns[1] = "IP_Address";
				dos.println(AdminRealms.formatLine(separator, columns, widths));
			}

			/* enumerate over the table */
			int computers = 0;
			Hashtable table = AdminUtils.getTable(context, context.type);
			Enumeration enumKeys = table.keys();
			while (enumKeys.hasMoreElements()) {
				columns[0] = (String) enumKeys.nextElement();
				columns[1] = (String) table.get(columns[0]);
				dos.println(AdminRealms.formatLine(separator, columns, widths));
				computers++;
			}

			/* number of records written */
			return computers;
		} finally {
			dos.close();
		}

	}

	/**************
	 * Import APP *
	 **************/

	protected static boolean importComputer(
	  AdminContext context, String separator, String recordText, boolean overwrite)
	  throws ServletException, IOException {

		String[] names = new String[COLUMNS];
		names[0] = "computer";
		names[1] = "ip_address";

		int[] sizes = new int[COLUMNS];
		sizes[0] = COMPUTER_WIDTH;
		sizes[1] = ADDRESS_WIDTH;

		/* parse the record fields */
		if (!AdminRealms.parseLine(context, separator, recordText, names, sizes)) {
			return false;
		}

		/* extract and qualify the computer and address values */
		Object objComputer = context.params.get("computer");
		if (objComputer == null || ((String) objComputer).trim().length() == 0) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "computer", recordText));
			return false;
		}
		String computer = ((String) objComputer).trim();
		Object objAddress = context.params.get("ip_address");
		if (objAddress == null || ((String) objAddress).trim().length() == 0) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "ip_address", recordText));
			return false;
		}

		/* reject an existing entry unless overwriting */
		if (AdminUtils.getTable(context, "computers", computer) != null && !overwrite) {
			context.errorMessage.append(localStrings.getLocalString("html_err.already_exists", "computer", recordText));
			return false;
		}

		/* save the entry */
		Hashtable table = AdminUtils.getTable(context, "computers");
		table.put(computer, ((String) objAddress).trim());
		AdminUtils.saveTable(context, "computers", table);
		return true;

	}

}
