/*
 * Drives the admin pages that list, add, rename and edit access rights, and exports or imports
 * them as one-column text records. handleAction routes list commands and processRightForm handles
 * form submits; values pass between the request, validateRight and showRightForm through
 * context.params under 'key' and 'access_right'. Each right is stored in the 'rights' table with
 * its name as the key and an empty string as the value, so splitRight only copies the key back
 * into access_right.
 */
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

public class AdminRights {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

	/**
	 * One column, the right name, with a fixed width shared by export and import.
	 */
	private final static int COLUMNS = 1;
	private final static int WIDTH = 15;

	protected static void showRights(AdminContext context)
	  throws ServletException, IOException {

		context.setSection("rights");
		AdminUtils.listPage(context);

	}

	/**
	 * 'add' opens an empty form, 'edit' loads the chosen right first, and 'change' runs
	 * AdminUtils.applyChanges before relisting. Any other command just redraws the list, and
	 * isAborted is checked before any of them.
	 */
	protected static void handleAction(AdminContext context)
	  throws ServletException, IOException {

		/* determine context name */
		context.setSection("rights");

		if (AdminUtils.isAborted(context)) {
			return;
		}

		/* determine current action */
		if (context.command.equals("add")) {
			showRightForm(context);
		} else if (context.command.equals("edit")) {
			if (AdminUtils.isValidEntry(context)) {
				loadRight(context);
				showRightForm(context);
			}
		} else if (context.command.equals("change")) {
			AdminUtils.applyChanges(context);
			AdminUtils.listPage(context);
		} else {
			/* scrolling list pages or refreshing */
			AdminUtils.listPage(context);
		}

	}

	//**********
	//* Rights *
	//**********

	protected static void showRightForm(AdminContext context)
	  throws ServletException, IOException {

		/* change section */
		context.setSection("right_entry");

		/* merge localized strings into template */
		Hashtable params = context.params;
		// Fills the template placeholders with HTML-escaped values. The original key is echoed so
		// the next submit returns it, which lets validateRight and addRight detect a rename.
		String page = Utils.getItem(context.templatePath);
		page = DString.replace(page, "%error_message%", context.errorMessage.toString());

		/* insert "access_right" string */
		Object objName = params.get("access_right");
		if (objName == null) {
			objName = "";
		}
		page = DString.replace(page, "%access_right%", encodeHtml((String) objName));

		/* insert original key */
		Object objKey = context.params.get("key");
		if (objKey == null) {
			objKey = "";
		}
		page = DString.replace(page, "%key%", encodeHtml((String) objKey));

		/* send results to client */
		AdminUtils.sendPage(context, page);

	}

	/**
	 * Same escaping as AdminResources.encodeHtml, kept private here; for example R&D becomes
	 * R&amp;D.
	 */
	private static String encodeHtml(String text) {
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * A missing command is treated as 'ok'. Only a valid 'ok' saves and returns to the list;
	 * failed validation or an unrecognized button redisplays the form with the current params and
	 * errors.
	 */
	protected static void processRightForm(AdminContext context)
	  throws ServletException, IOException {

		/* change section */
		context.setSection("right_entry");

		/* process any ok, cancel or help buttons */
		String button = AdminUtils.getCommand(context);
		if (button == null) {
			button = "ok";
		}
		if (button.equals("help")) {
			AdminUtils.showHelp(context, "rights", "#entry");
			return;
		}
		if (button.equals("ok")) {
			/* validate inputs */
			if (validateRight(context)) {
				addRight(context);
				showRights(context);
				return;
			}
		} else if (button.equals("cancel")) {
			/* skip all changes */
			showRights(context);
			return;
		}

		/* show the current form */
		showRightForm(context);

	}

	/**
	 * errorMessage is cleared after the stored entry loads and before any check, so true means
	 * every check below passed. A missing or blank name, or a new name already in the table, adds
	 * a localized error and restores the stored name in params.
	 */
	protected static boolean validateRight(AdminContext context)
	  throws ServletException, IOException {

		/* load the entry held by the server */
		Hashtable entry = AdminUtils.loadEntries(context, "rights");
		entry = splitRight(context, entry);
		context.errorMessage.setLength(0);

		/* get original key for editing */
		Hashtable params = context.params;
		String key = "";
		Object objKey = context.request.getParameter("key");
		if (objKey != null) {
			key = (String) objKey;
			params.put("key", key);
		}

		/* get the access right string */
		Object objRight = context.request.getParameter("access_right");
		if (objRight == null) {
			context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Access Right"));
			objRight = entry.get("access_right");
			if (objRight != null) params.put("access_right", objRight);
		} else {
			String right = ((String) objRight).trim();
			if (right.length() == 0) {
				context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Access Right"));
				objRight = entry.get("access_right");
				if (objRight != null) params.put("access_right", objRight);
			} else {
				// Keeping the original name is accepted without a lookup, as when editing 'read'
				// and submitting 'read'.
				if (key.equals(right)) {
					params.put("access_right", right);
				} else {
					Hashtable table = AdminUtils.getTable(context, "rights", right);
					if (table != null) {
						context.errorMessage.append(localStrings.getLocalString("html_err.already_exists", "Access Right", encodeHtml(right)));
						objRight = entry.get("access_right");
						if (objRight != null) params.put("access_right", objRight);
					} else {
						params.put("access_right", right);
					}
				}
			}
		}

		/* were all values valid */
		if (context.errorMessage.length() > 0) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Only the name is stored, and the value saved is always empty. Removing the posted original
	 * key first turns a rename into a replacement: key read with name view drops read and adds
	 * view. The full table is then saved.
	 */
	protected static void addRight(AdminContext context)
	  throws ServletException, IOException {

		/* get values from parameter object */
		String name = (String) context.params.get("access_right");
		String value = "";

		/* update the server table */
		Hashtable table = AdminUtils.getTable(context, "rights");
		if (context.params.get("key") != null) table.remove(context.params.get("key"));
		table.put(name, value);
		AdminUtils.saveTable(context, "rights", table);

	}

	protected static void loadRight(AdminContext context) {

		splitRight(context, context.params);

	}

	/**
	 * Returns the table untouched when it has no key. Otherwise the key itself becomes the right
	 * name, since nothing else is stored for a right.
	 */
	protected static Hashtable splitRight(AdminContext context, Hashtable entry) {

		/* was a key supplied */
		Object objKey = entry.get("key");
		if (objKey == null) {
			return entry;
		}

		/* seed parameter values with an original key for editing */
		String key = (String) objKey;
		entry.put("key", key);

		/* split access right for display */
		entry.put("access_right", key);

		return entry;

	}

	/**************
	 * Export APP *
	 **************/

	protected static int exportRights(
	  AdminContext context, String separator, boolean header)
	  throws ServletException, IOException {

		/* determine context name */
		context.setSection("rights");

		/* open the output file */
		String path = Utils.concatPaths(iws.tempDirectory, "admin/exports");
		// Writes rights.txt into the admin/exports work directory, with an optional header and one
		// line per key of the table named by context.type. The writer is closed in finally, and
		// the returned count covers data lines only.
		String outdir = iws.getWorkDirectory(path);
		File dir = new File(outdir);
		dir.mkdirs();
		File outFile = new File(dir, "rights.txt");
		PrintWriter dos = new PrintWriter(new FileOutputStream(outFile));

		try {
			/* determine column sizes */
			int[] widths = new int[COLUMNS];
			widths[0] = WIDTH;

			/* write column heading */
			String[] columns = new String[COLUMNS];
			if (header) {
				columns[0] = "Access_Right";
				String buffer = AdminRealms.formatLine(separator, columns, widths);
				dos.println(buffer);
			}

			/* enumerate over the table */
			int rights = 0;
			Hashtable table = AdminUtils.getTable(context, context.type);
			Hashtable entry = new Hashtable();
			Enumeration enumKeys = table.keys();
			while (enumKeys.hasMoreElements()) {
				String key = (String) enumKeys.nextElement();
				entry.put("key", key);
				entry.put("entry", table.get(key));
				entry = splitRight(context, entry);
				columns[0] = (String) entry.get("access_right");
				String buffer = AdminRealms.formatLine(separator, columns, widths);
				dos.println(buffer);
				rights++;
				entry.clear();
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

	protected static boolean importRight(
	  AdminContext context, String separator, String recordText, boolean overwrite)
	  throws ServletException, IOException {

		// The single field name and width mirror the export so an exported file reads back.
		String[] names = new String[COLUMNS];
		names[0] = "access_right";

		int[] sizes = new int[COLUMNS];
		sizes[0] = WIDTH;

		/* parse the rights fields */
		if (!AdminRealms.parseLine(context, separator, recordText, names, sizes)) {
			return false;
		}

		/* extract and qualify access_right value */
		Object objRight = context.params.get("access_right");
		if (objRight == null) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "access_right", recordText));
			return false;
		}
		if (((String) objRight).trim().length() == 0) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "access_right", recordText));
			return false;
		}

		/* reject an existing entry unless overwriting */
		Hashtable table = AdminUtils.getTable(context, "rights", (String) objRight);
		// An existing right is rejected unless overwrite is set; with overwrite on, the put in
		// addRight replaces the empty-valued row.
		if (table != null && !overwrite) {
			context.errorMessage.append(localStrings.getLocalString("html_err.already_exists", "access_right", recordText));
			return false;
		}

		/* save the entry */
		addRight(context);
		return true;

	}

}
