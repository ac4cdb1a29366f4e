/*
 * Drives the admin pages that map resource aliases to a realm and a set of access control lists,
 * and moves those mappings to and from delimited text files. handleAction and processEntryForm
 * send requests either to the list page or to the entry form. Form values travel through
 * context.params: loadEntry, readEntryParams or validateEntry fill them, and showEntryForm renders
 * them. storeEntry writes each mapping into the "resources" table as the default realm and the
 * acls joined by '&', and splitEntry reverses that. On import, importResource gathers consecutive
 * records for one URI in the "key" and "value" params, so saveKeyEntry must run after the last
 * record to store the final one.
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

public class AdminResources {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

	/**
	 * Column layout shared by export and import: URI, access type and access name, with the fixed
	 * widths handed to AdminRealms.formatLine and parseLine.
	 */
	private final static int COLUMNS = 3;
	private final static int URI_WIDTH = 128;
	private final static int TYPE_WIDTH = 15;
	private final static int NAME_WIDTH = 15;

	protected static void showResources(AdminContext context)
	  throws ServletException, IOException {

		context.setSection("resources");
		AdminUtils.listPage(context);

	}

	/**
	 * List-page entry point. 'add' opens an empty form, 'edit' fills params from the chosen entry
	 * before showing it, and any other command redraws the list.
	 */
	protected static void handleAction(AdminContext context)
	  throws ServletException, IOException {

		/* determine context name */
		context.setSection("resources");

		// Returns before any command is examined when AdminUtils.isAborted reports true.
		if (AdminUtils.isAborted(context)) {
			return;
		}

		/* determine current action */
		if (context.command.equals("add")) {
			showEntryForm(context);
		} else if (context.command.equals("edit")) {
			// The entry is loaded and the form shown only when isValidEntry accepts the selection;
			// otherwise nothing more is rendered here.
			if (AdminUtils.isValidEntry(context)) {
				loadEntry(context);
				showEntryForm(context);
			}
		} else {
			/* scrolling list pages or refreshing */
			AdminUtils.listPage(context);
		}

	}

	//*************
	//* Resources *
	//*************

	protected static void showEntryForm(AdminContext context)
	  throws ServletException, IOException {

		/* change section */
		context.setSection("resource_entry");

		/* merge localized strings into template */
		Hashtable params = context.params;
		// Builds the page by replacing %placeholders% in the section template. Every value taken
		// from params is HTML-escaped before insertion, because it came from the request or the
		// stored table.
		String page = Utils.getItem(context.templatePath);
		page = DString.replace(page, "%error_message%", context.errorMessage.toString());

		/* insert default realm */
		Object objRealm = params.get("realm");
		// With no realm in params, as on 'add', the default realm is preselected and also recorded
		// through AdminUtils.setRealm.
		if (objRealm == null) {
			objRealm = AdminUtils.getDefaultRealm(context);
		}
		String realm = (String) objRealm;
		AdminUtils.setRealm(context, realm);
		page = DString.replace(page, "%realm%", encodeHtml(realm));

		/* show realms list */
		StringBuffer buff = new StringBuffer();
		// A separate context set to the realms section lets getTree read the realm list without
		// changing the section of the page being built.
		AdminContext optContext = new AdminContext(context.request, context.response);
		optContext.setSection("realms");
		Hashtable table = AdminUtils.getTree(optContext);
		String[] options = new String[table.size()];
		Enumeration entryEnum = table.keys();
		while (entryEnum.hasMoreElements()) {
			String entryKey = (String) entryEnum.nextElement();
			String entryValue = entryKey;
			// Only the visible label is cut to 50 characters. The option value keeps the full key
			// so a submitted selection still matches; a 60-character realm shows its first 50.
			if (entryValue.length() > 50) {
				entryValue = entryValue.substring(0, 50);
			}
			buff.append("<option value = \"");
			buff.append(encodeHtml(entryKey));
			if (entryKey.equals(realm)) {
				buff.append("\" SELECTED>");
			} else {
				buff.append("\">");
			}
			buff.append(encodeHtml(entryValue));
			// Each row fills the next of the array's preset slots, one per realm.
			options = AdminUtils.appendString(options, buff.toString());
			buff.setLength(0);
		}
		for (int i = 0; i < options.length; i++) {
			buff.append(options[i]);
			buff.append('\n');
		}
		page = DString.replace(page, "%realms%", buff.toString());

		/* insert alias string */
		Object objAlias = params.get("alias");
		if (objAlias == null) {
			objAlias = "";
		}
		page = DString.replace(page, "%alias%", encodeHtml((String) objAlias));

		/* show access control lists */
		Object objRights = params.get("acls");
		if (objRights == null) {
			objRights = "";
		}
		String acls = (String) objRights;
		// Same pattern for ACLs, except several options can be selected: an option is marked when
		// DString.find locates its key within the comma-delimited acls string.
		optContext = new AdminContext(context.request, context.response);
		optContext.setSection("acls");
		table = AdminUtils.getTree(optContext);
		options = new String[table.size()];
		buff.setLength(0);
		entryEnum = table.keys();
		while (entryEnum.hasMoreElements()) {
			String entryKey = (String) entryEnum.nextElement();
			String entryValue = entryKey;
			if (entryValue.length() > 50) {
				entryValue = entryValue.substring(0, 50);
			}
			buff.append("<option value = \"");
			buff.append(encodeHtml(entryKey));
			if (DString.find(acls, ",", entryKey) == -1) {
				buff.append("\">");
			} else {
				buff.append("\" SELECTED>");
			}
			buff.append(encodeHtml(entryValue));
			options = AdminUtils.appendString(options, buff.toString());
			buff.setLength(0);
		}
		for (int i = 0; i < options.length; i++) {
			buff.append(options[i]);
			buff.append('\n');
		}
		page = DString.replace(page, "%acls%", buff.toString());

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
	 * Escapes the five HTML-special characters so a value can sit in element text or in a
	 * double-quoted attribute; for example a"<b becomes a&quot;&lt;b. text must not be null.
	 */
	static String encodeHtml(String text) {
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
	 * Handles a submit of the entry form, treating a missing command as 'ok'. 'ok' stores and
	 * returns to the list only when validation passes, 'cancel' discards changes, and 'change'
	 * re-reads the request. Every path that falls through redisplays the form with the current
	 * params and any error text.
	 */
	protected static void processEntryForm(AdminContext context)
	  throws ServletException, IOException {

		/* change section */
		context.setSection("resource_entry");

		/* process any ok, cancel,change or help buttons */
		String button = AdminUtils.getCommand(context);
		if (button == null) {
			button = "ok";
		}
		if (button.equals("help")) {
			AdminUtils.showHelp(context, "resources", "#entry");
			return;
		}
		if (button.equals("ok")) {
			/* validate inputs */
			if (validateEntry(context)) {
				storeEntry(context);
				showResources(context);
				return;
			}
		} else if (button.equals("cancel")) {
			/* skip all changes */
			showResources(context);
			return;
		} else if (button.equals("change")) {
			/* simply get changes and redisplay form */
			readEntryParams(context);
		}

		/* show the current form */
		showEntryForm(context);

	}

	/**
	 * Refreshes params from the request without reporting errors, falling back to the stored entry
	 * for any field left empty. When a nonblank key is posted, the stored entry is loaded through
	 * loadEntries and splitEntry, and errorMessage is cleared afterwards.
	 */
	protected static void readEntryParams(AdminContext context)
	  throws IOException, ServletException {

		Hashtable params = context.params;

		/* original key */
		String key = "";
		Object objKey = context.request.getParameter("key");
		Hashtable entry = null;
		if (objKey == null) {
			entry = new Hashtable();
		} else {
			key = (String) objKey;
			params.put("key", key);
			if (key.length() > 0) {
				entry = AdminUtils.loadEntries(context, "resources");
				entry = splitEntry(context, entry);
				context.errorMessage.setLength(0);
			} else {
				entry = new Hashtable();
			}
		}

		/* get the selected realm */
		String realm = context.request.getParameter("realms");
		if (realm == null) {
			realm = AdminUtils.getDefaultRealm(context);
		}
		params.put("realm", realm);

		/* get the alias string */
		Object objAlias = context.request.getParameter("alias");
		if (objAlias == null) {
			objAlias = entry.get("alias");
			if (objAlias != null) params.put("alias", objAlias);
		} else {
			String alias = ((String) objAlias).trim();
			if (alias.length() == 0) {
				objAlias = entry.get("alias");
				if (objAlias != null) params.put("alias", objAlias);
			} else {
				// Keeping the original key as the alias is an unchanged name and needs no
				// duplicate check. A new alias that already exists is dropped quietly, and the
				// stored alias is put back.
				if (key.equals(alias)) {
					params.put("alias", alias);
				} else {
					Hashtable table = AdminUtils.getTable(context, "resources", alias);
					if (table != null) {
						objAlias = entry.get("alias");
						if (objAlias != null) params.put("alias", objAlias);
					} else {
						params.put("alias", alias);
					}
				}
			}
		}

		/* get the selected rights */
		Object objRights = context.request.getParameterValues("acls");
		if (objRights == null) {
			objRights = entry.get("acls");
			if (objRights != null) params.put("acls", objRights);
		} else {
			String[] rights = (String[]) objRights;
			if (rights.length == 0) {
				objRights = entry.get("acls");
				if (objRights != null) params.put("acls", objRights);
			} else {
				// The selected acls are joined into one string by AdminUtils.joinValues;
				// showEntryForm later searches that string using ',' as the delimiter.
				params.put("acls", AdminUtils.joinValues(rights));
			}
		}

	}

	/**
	 * Handles fields the same way as readEntryParams, but each missing, blank or duplicate value
	 * appends a localized message to errorMessage. The stored value is then put back into params
	 * so the redisplayed form keeps it. Returns true only when no message was added, and
	 * errorMessage is reset first so text from earlier steps cannot fail the check.
	 */
	protected static boolean validateEntry(AdminContext context)
	  throws ServletException, IOException {

		/* load the entry held by the server */
		Hashtable entry = AdminUtils.loadEntries(context, "resources");
		entry = splitEntry(context, entry);
		context.errorMessage.setLength(0);

		/* get original key for editing */
		Hashtable params = context.params;
		String key = "";
		Object objKey = context.request.getParameter("key");
		if (objKey != null) {
			key = (String) objKey;
			params.put("key", key);
		}

		/* get the default realm */
		params.put("realm", AdminUtils.getDefaultRealm(context));

		/* get the alias string */
		Object objAlias = context.request.getParameter("alias");
		if (objAlias == null) {
			context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Alias"));
			objAlias = entry.get("alias");
			if (objAlias != null) params.put("alias", objAlias);
		} else {
			String alias = ((String) objAlias).trim();
			if (alias.length() == 0) {
				context.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Alias"));
				objAlias = entry.get("alias");
				if (objAlias != null) params.put("alias", objAlias);
			} else {
				if (key.equals(alias)) {
					params.put("alias", alias);
				} else {
					Hashtable table = AdminUtils.getTable(context, "resources", alias);
					if (table != null) {
						// For example, renaming /a to /b when /b already exists reports a
						// duplicate, while editing /a and keeping /a skips the lookup.
						context.errorMessage.append(localStrings.getLocalString("html_err.already_exists", "Resource", encodeHtml(alias)));
						objAlias = entry.get("alias");
						if (objAlias != null) params.put("alias", objAlias);
					} else {
						params.put("alias", alias);
					}
				}
			}
		}

		/* get the selected rights */
		Object objRights = context.request.getParameterValues("acls");
		if (objRights == null) {
			context.errorMessage.append(localStrings.getLocalString("html_err.are_required", "Access Control Lists"));
			objRights = entry.get("acls");
			if (objRights != null) params.put("acls", objRights);
		} else {
			String[] rights = (String[]) objRights;
			if (rights.length == 0) {
				context.errorMessage.append(localStrings.getLocalString("html_err.are_required", "Access Control Lists"));
				objRights = entry.get("acls");
				if (objRights != null) params.put("acls", objRights);
			} else {
				params.put("acls", AdminUtils.joinValues(rights));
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
	 * Saves params under their alias as "defaultRealm&acls". If an alias is renamed, the entry
	 * under the old key is removed.
	 */
	protected static void storeEntry(AdminContext context)
	  throws ServletException, IOException {

		/* get values from parameter object */
		Hashtable params = context.params;
		// With alias /docs, acls admin.read,user.write and default realm main, the row saved is
		// /docs -> main&admin.read,user.write.
		String alias = (String) params.get("alias");
		String entry = AdminUtils.getDefaultRealm(context) + "&" + params.get("acls");

		/* update the server entry */
		Hashtable table = AdminUtils.getTable(context, "resources");
		// Removing the original key first makes a rename replace the old row instead of adding a
		// second one; when the key equals the alias, the put below restores it.
		if (params.get("key") != null) table.remove(params.get("key"));
		table.put(alias, entry);
		AdminUtils.saveTable(context, "resources", table);

	}

	protected static void loadEntry(AdminContext context) {

		// Used on 'edit': expands, in place, the key and entry values that params holds into
		// alias, realm and acls.
		splitEntry(context, context.params);

	}

	/**
	 * Returns the table untouched when it has no key. Otherwise the alias is the key, and the
	 * stored value is cut at its first '&': main&admin.read,user.write gives realm main and acls
	 * admin.read,user.write. The stored value must contain '&' for this cut to work.
	 */
	protected static Hashtable splitEntry(AdminContext context, Hashtable entry) {

		/* was a key supplied */
		Object objKey = entry.get("key");
		if (objKey == null) {
			return entry;
		}

		/* seed parameter values with an original key for editing */
		String key = (String) objKey;
		entry.put("key", key);

		/* split alias for editing */
		entry.put("alias", key);

		/* get realm and acls from table entry */
		String fields = (String) entry.get("entry");
		int position = fields.indexOf("&");
		entry.put("realm", fields.substring(0, position));
		entry.put("acls", fields.substring(position + 1));

		return entry;

	}

	/**************
	 * Export APP *
	 **************/

	protected static int exportResources(
	  AdminContext context, String separator, boolean header)
	  throws ServletException, IOException {

		/* determine context name */
		context.setSection("resources");

		/* open the output file */
		String path = Utils.concatPaths(iws.tempDirectory, "admin/exports");
		// Output goes to resources.txt in the admin/exports work directory, which is created if
		// needed; the file is overwritten on each export. The finally block closes the writer even
		// if formatting or table access throws.
		String outdir = iws.getWorkDirectory(path);
		File dir = new File(outdir);
		dir.mkdirs();
		File outFile = new File(dir, "resources.txt");
		PrintWriter dos = new PrintWriter(new FileOutputStream(outFile));

		try {
			/* determine column sizes */
			int[] widths = new int[COLUMNS];
			widths[0] = URI_WIDTH;
			widths[1] = TYPE_WIDTH;
			widths[2] = NAME_WIDTH;

			/* write column heading */
			String[] columns = new String[COLUMNS];
			if (header) {
				columns[0] = "URI";
				columns[1] = "Type";
				columns[2] = "Name";
				String buffer = AdminRealms.formatLine(separator, columns, widths);
				dos.println(buffer);
			}

			/* enumerate over the table */
			int rights = 0;
			// Rows come from the table named by context.type. One entry Hashtable is reused for
			// every key and cleared after each, so fields from one URI cannot carry into the next.
			Hashtable table = AdminUtils.getTable(context, context.type);
			Hashtable entry = new Hashtable();
			Enumeration enumKeys = table.keys();
			while (enumKeys.hasMoreElements()) {
				String key = (String) enumKeys.nextElement();
				entry.put("key", key);
				entry.put("entry", table.get(key));
				entry = splitEntry(context, entry);

				/* output the first column */
				columns[0] = (String) entry.get("alias");

				/* output all rights for this URI */
				String permissions = (String) entry.get("acls");
				// Writes one line per field that DString.dcount counts in acls, each split at '.'
				// into the type and name columns under the same URI. For example, /docs with
				// admin.read,user.write gives two lines, so the returned count is of lines, not
				// URIs.
				int permCount = DString.dcount(permissions, ",");
				for (int i = 0; i < permCount; i++) {
					String acl = DString.extract(permissions, ",", i).trim();
					columns[1] = DString.extract(acl, ".", 0);
					columns[2] = DString.extract(acl, ".", 1);
					String buffer = AdminRealms.formatLine(separator, columns, widths);
					dos.println(buffer);
					rights++;
				}

				/* reset hash table */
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

	protected static boolean importResource(
	  AdminContext context, String separator, String recordText, boolean overwrite)
	  throws ServletException, IOException {

		// Field names and widths mirror the export columns so an exported file reads back.
		// parseLine leaves each field in params under these names, which is where the checks below
		// look.
		String[] names = new String[COLUMNS];
		names[0] = "uri";
		names[1] = "type";
		names[2] = "name";

		int[] sizes = new int[COLUMNS];
		sizes[0] = URI_WIDTH;
		sizes[1] = TYPE_WIDTH;
		sizes[2] = NAME_WIDTH;

		/* parse the record fields */
		if (!AdminRealms.parseLine(context, separator, recordText, names, sizes)) {
			return false;
		}

		/* extract and qualify URI value */
		Object objUri = context.params.get("uri");
		if (objUri == null) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "uri", recordText));
			return false;
		}
		String uri = ((String) objUri).trim();
		if (uri.length() == 0) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "uri", recordText));
			return false;
		}

		/* extract and qualify Type value */
		Object objType = context.params.get("type");
		if (objType == null) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "type", recordText));
			return false;
		}
		String type = ((String) objType).trim();
		if (type.length() == 0) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "type", recordText));
			return false;
		}

		/* extract and qualify Name value */
		Object objName = context.params.get("name");
		if (objName == null) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "name", recordText));
			return false;
		}
		String name = ((String) objName).trim();
		if (name.length() == 0) {
			context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", "name", recordText));
			return false;
		}

		/* build the acl value */
		String newValue = type + "." + name;

		/* reject an existing entry unless overwriting */
		Hashtable table = AdminUtils.getTable(context, "resources", uri);
		// An existing URI is rejected only when overwrite is off; with overwrite on, storeEntry
		// later replaces that row.
		if (table != null && !overwrite) {
			context.errorMessage.append(localStrings.getLocalString("html_err.already_exists", "uri", recordText));
			return false;
		}

		/* do we already have a key */
		String key = (String) context.params.get("key");
		StringBuffer value = (StringBuffer) context.params.get("value");
		if (uri.equals(key)) {
			/* add permission to accumulated value */
			value.append(',');
			value.append(newValue);
		} else {
			/* write prior entry if it exists */
			if (key.length() > 0) {
				context.params.put("alias", key);
				context.params.put("acls", value.toString());
				storeEntry(context);
			}

			/* store the new being accumulated */
			context.params.put("key", uri);
			value.setLength(0);
			value.append(newValue);
			context.params.put("value", value);
		}

		return true;

	}

	/**
	 * Stores the URI that importResource still holds after the last record, with all its
	 * accumulated rights. Does nothing when no key, or only a blank one, is pending.
	 */
	protected static void saveKeyEntry(
	  AdminContext context, String separator)
	  throws ServletException, IOException {

		/* was a key supplied */
		Object objKey = context.params.get("key");
		if (objKey == null) {
			return;
		}
		String key = ((String) objKey).trim();
		if (key.length() == 0) {
			return;
		}

		/* save the entry with all its rights */
		context.params.put("alias", key);
		StringBuffer value = (StringBuffer) context.params.get("value");
		context.params.put("acls", value.toString());
		storeEntry(context);

	}

}
