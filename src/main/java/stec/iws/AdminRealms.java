/*
 * Drives the administration pages for security realms: the request's command picks adding,
 * editing, loading, unloading or reloading a realm, or importing and exporting one of its tables.
 * Realm entries live in a "realms" table as a class name, optionally followed by "?" and
 * "&"-joined parameters; fillEntry splits that form into form fields and saveRealmEntry joins it
 * back. Every method works on the shared AdminContext: request values go into ac.params, messages
 * pile up in ac.errorMessage, and each path ends by sending one page. Import and export switch the
 * context to the chosen realm and table section, hand each line to the matching Admin class, and
 * restore the default realm in a finally block. formatLine and parseLine give those classes a
 * shared comma-delimited or fixed-length line format.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.ServletException;

import stec.lang.DString;
import stec.util.LocalStrings;

public class AdminRealms
{
	private static final String copyright = "Copyright (c) 1998-2001 Sampleware. All rights reserved.";

	/**
	 * Looks up the messages appended to ac.errorMessage by key, filling in any extra arguments
	 * passed with the key.
	 */
	private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

	/**
	 * Marks the context as the realms section before listing, so any handler can end on the realm
	 * list.
	 */
	protected static void showRealms(AdminContext ac)
		throws ServletException, IOException
	{
		ac.setSection("realms");
		AdminUtils.listPage(ac);
	}

	/**
	 * Dispatches on ac.command. An aborted request returns before any command runs, and an unknown
	 * or missing command falls back to the realm list.
	 */
	protected static void process(AdminContext ac) throws ServletException, IOException
	{
		ac.setSection("realms");
		if (AdminUtils.isAborted(ac)) return;
		if (ac.command.equals("add"))
			showRealmEntry(ac);
		else if (ac.command.equals("edit"))
		{
			if (AdminUtils.isValidEntry(ac))
			{
				// Fills the form fields from the stored entry named by "key" before the form is
				// drawn.
				loadEntry(ac);
				showRealmEntry(ac);
			}
		}
		else if (ac.command.equals("load"))
		{
			// The same key checks open load, unload and reload: a missing or blank key reports
			// that nothing was selected.
			String arg = ac.request.getParameter("key");
			if (arg == null) ac.errorMessage.append(localStrings.getLocalString("err.an_entry_was_not_selected"));
			else
			{
				String realmName = arg.trim();
				if (realmName.length() == 0) ac.errorMessage.append(localStrings.getLocalString("err.an_entry_was_not_selected"));
				else
				{
					// A realm must be configured in iws.realms before it can be loaded. A null
					// from loadRealm is reported as not found, and any exception becomes a message
					// instead of propagating.
					if (!iws.realms.containsKey(realmName)) ac.errorMessage.append(localStrings.getLocalString("err.was_not_found", "Realm", realmName));
					else
					{
						try
						{
							if (RealmManager.loadRealm(realmName) == null) ac.errorMessage.append(localStrings.getLocalString("err.was_not_found", "Realm", realmName));
						}
						catch(Exception e)
						{ ac.errorMessage.append(localStrings.getLocalString("err.error_loading", "Realm", realmName, e.getMessage())); }
					}
				}
			}
			// The list is shown whatever happened, carrying any message built above.
			AdminUtils.listPage(ac);
		}
		else if (ac.command.equals("unload"))
		{
			String arg = ac.request.getParameter("key");
			if (arg == null) ac.errorMessage.append(localStrings.getLocalString("err.an_entry_was_not_selected"));
			else
			{
				String realmName = arg.trim();
				// A realm that is not loaded at present is passed over without a message; only a
				// loaded one is unloaded.
				if (realmName.length() == 0) ac.errorMessage.append(localStrings.getLocalString("err.an_entry_was_not_selected"));
				else if (RealmManager.loadedRealms.containsKey(realmName))
				{
					try { RealmManager.unloadRealm(realmName); }
					catch(Exception e)
					{
						// An unload failure is logged as well as reported, unlike a load failure,
						// which is only reported.
						iws.logger.log(e);
						ac.errorMessage.append(localStrings.getLocalString("err.error_unloading", "Realm", realmName, e.getMessage()));
					}
				}
			}
			AdminUtils.listPage(ac);
		}
		else if (ac.command.equals("reload"))
		{
			String arg = ac.request.getParameter("key");
			if (arg == null) ac.errorMessage.append(localStrings.getLocalString("err.an_entry_was_not_selected"));
			else
			{
				String realmName = arg.trim();
				if (realmName.length() == 0) ac.errorMessage.append(localStrings.getLocalString("err.an_entry_was_not_selected"));
				else
				{
					if (!iws.realms.containsKey(realmName))
					{
						ac.errorMessage.append(localStrings.getLocalString("err.was_not_found", "Realm", realmName));
						ac.errorMessage.append(realmName);
					}
					else
					{
						// A reload unloads only a loaded realm. The load below still runs when
						// that unload throws, so both messages can appear together.
						if (RealmManager.loadedRealms.containsKey(realmName))
						{
							try { RealmManager.unloadRealm(realmName); }
							catch(Exception e)
							{
								iws.logger.log(e);
								ac.errorMessage.append(localStrings.getLocalString("err.error_unloading", "Realm", realmName, e.getMessage()));
							}
						}
						try
						{
							if (RealmManager.loadRealm(realmName) == null) ac.errorMessage.append(localStrings.getLocalString("err.was_not_found", "Realm", realmName));
						}
						catch(Exception e)
						{ ac.errorMessage.append(localStrings.getLocalString("err.error_loading", "Realm", realmName, e.getMessage())); }
					}
				}
			}
			AdminUtils.listPage(ac);
		}
		else if (ac.command.equals("import"))
		{
			// loadEntry sets "realm" from the key, so the import and export pages can show the
			// realm's name.
			if (AdminUtils.isValidEntry(ac))
			{
				loadEntry(ac);
				showImportForm(ac);
			}
		}
		else if (ac.command.equals("export"))
		{
			if (AdminUtils.isValidEntry(ac))
			{
				loadEntry(ac);
				showExport(ac);
			}
		}
		else AdminUtils.listPage(ac);
	}

	/**
	 * Builds the entry form from the template at ac.templatePath, putting each field from
	 * ac.params into its placeholder. A missing field becomes an empty string, so no placeholder
	 * is left in the page.
	 */
	protected static void showRealmEntry(AdminContext ac) throws ServletException, IOException
	{
		ac.setSection("realm_entry");
		Hashtable entry = ac.params;
		String page = DString.replace(Utils.getItem(ac.templatePath), "%error_message%", ac.errorMessage.toString());
		Object arg = entry.get("realm");
		if (arg == null) arg = "";
		page = DString.replace(page, "%realm%", (String)arg);
		arg = entry.get("class_file");
		if (arg == null) arg = "";
		page = DString.replace(page, "%class_file%", (String)arg);
		arg = entry.get("parameters");
		if (arg == null) arg = "";
		page = DString.replace(page, "%parameters%", (String)arg);
		arg = entry.get("preload");
		String preload = "n";
		// The key carries the name the entry was stored under, so a later save can remove that
		// name when the realm is renamed.
		arg = entry.get("key");
		if (arg == null) arg = "";
		page = DString.replace(page, "%key%", (String)arg);
		AdminUtils.sendPage(ac, page);
	}

	/**
	 * With no command given, the submission is treated as "ok". A valid entry is saved and the
	 * list shown; an invalid one brings the form back with its errors, as does any unknown
	 * command.
	 */
	protected static void processRealmEntry(AdminContext ac) throws ServletException, IOException
	{
		ac.setSection("realm_entry");
		String command = AdminUtils.getCommand(ac);
		if (command == null) command = "ok";
		if (command.equals("help")) AdminUtils.showHelp(ac, "realms", "#entry");
		else if (command.equals("ok"))
		{
			if (validateRealmEntry(ac))
			{
				saveRealmEntry(ac);
				showRealms(ac);
			}
			else showRealmEntry(ac);
		}
		else if (command.equals("cancel")) showRealms(ac);
		else showRealmEntry(ac);
	}

	protected static boolean validateRealmEntry(AdminContext ac) throws ServletException, IOException
	{
		// Fields parsed from the stored entry. They are computed before the messages are cleared
		// and are used to put back a field whose submitted value is rejected.
		Hashtable oldEntry = fillEntry(ac, AdminUtils.loadEntries(ac, "realms"));
		// Clears messages from earlier steps, so the boolean result reflects only the checks
		// below.
		ac.errorMessage.setLength(0);
		Hashtable entry = ac.params;
		String key = "";
		// The key is the entry's stored name, and it stays empty for a new entry.
		String arg = ac.request.getParameter("key");
		if (arg != null)
		{
			key = arg;
			entry.put("key", key);
		}
		arg = ac.request.getParameter("realm");
		if (arg == null)
		{
			ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Realm"));
			Object oldValue = oldEntry.get("realm");
			if (oldValue != null) entry.put("realm", oldValue);
		}
		else
		{
			String realmName = arg.trim();
			if (realmName.length() == 0)
			{
				ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Realm"));
				Object oldValue = oldEntry.get("realm");
				if (oldValue != null) entry.put("realm", oldValue);
			}
			else
			{
				// Keeping the stored name skips the duplicate check, so an edit without a rename
				// does not collide with itself. For example, key "main" with realm "main" passes,
				// but key "main" with realm "other" fails when "other" already exists.
				if (key.equals(realmName)) entry.put("realm", realmName);
				else if (AdminUtils.getTable(ac, "realms", realmName) != null)
				{
					ac.errorMessage.append(localStrings.getLocalString("html_err.already_exists", "Realm", AdminResources.encodeHtml(realmName)));
					Object oldValue = oldEntry.get("realm");
					if (oldValue != null) entry.put("realm", oldValue);
				}
				else if (realmName.indexOf("&") != -1)
				{
					// A name containing "&" is rejected, and the stored name is restored in the
					// form.
					ac.errorMessage.append(localStrings.getLocalString("html_err.cannot_contain", "Realm", "&"));
					Object oldValue = oldEntry.get("realm");
					if (oldValue != null) entry.put("realm", oldValue);
				}
				else entry.put("realm", realmName);
			}
		}
		arg = ac.request.getParameter("class_file");
		if (arg == null)
		{
			ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Class File"));
			Object oldValue = oldEntry.get("class_file");
			if (oldValue != null) entry.put("class_file", oldValue);
		}
		else
		{
			String className = arg.trim();
			if (className.length() == 0)
			{
				ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Class File"));
				Object oldValue = oldEntry.get("class_file");
				if (oldValue != null) entry.put("class_file", oldValue);
			}
			else entry.put("class_file", arg);
		}
		arg = ac.request.getParameter("parameters");
		// Parameters are optional: a missing value adds no error and leaves any earlier value in
		// place.
		if (arg != null) entry.put("parameters", arg);
		// The result is false if any check above appended a message.
		if (ac.errorMessage.length() > 0) return false;
		return true;
	}

	/**
	 * Stores the entry as class name plus encoded parameters. For example, class "a.B" with
	 * parameters "x=1\r\ny=2" is trimmed, newlines become "&" and carriage returns are dropped,
	 * giving "a.B?x=1&y=2". Blank parameters store the class name alone.
	 */
	protected static void saveRealmEntry(AdminContext ac) throws ServletException, IOException
	{
		Hashtable entry = ac.params;
		String name = (String)entry.get("realm");
		String entryValue = (String)entry.get("class_file");
		String value = (String)entry.get("parameters");
		if (value != null)
		{
			value = DString.trim(value);
			if (value.length() > 0)
			{
				// Newlines are replaced before carriage returns are removed, so CRLF and LF line
				// endings both give one "&" per line break.
				value = DString.replace(value, "\n", "&");
				value = DString.replace(value, "\r", "");
				entryValue = entryValue + "?" + value;
			}
		}
		Hashtable realms = AdminUtils.getTable(ac, "realms");
		// The old name is removed before the new one is added, so a rename leaves no entry under
		// the former name. For a new entry the key is empty and nothing matches.
		if (entry.get("key") != null) realms.remove(entry.get("key"));
		realms.put(name, entryValue);
		// The whole table is written back, with the edited entry in it.
		AdminUtils.saveTable(ac, "realms", realms);
	}

	protected static void loadEntry(AdminContext ac)
	{ fillEntry(ac, ac.params); }

	/**
	 * Turns a stored entry back into form fields. An entry without "key" is returned unchanged.
	 * Otherwise the key is also the realm name, and "entry" is split at its first "?":
	 * "a.B?x=1&y=2" gives class_file "a.B" and parameters "x=1\ny=2".
	 */
	protected static Hashtable fillEntry(AdminContext ac, Hashtable entry)
	{
		Object oldKey = entry.get("key");
		if (oldKey == null) return entry;
		String key = (String)oldKey;
		entry.put("key", key);
		entry.put("realm", key);
		// Whenever "key" is present, an "entry" value must be present too.
		String str = (String)entry.get("entry");
		int i = str.indexOf('?');
		if (i == -1) entry.put("class_file", str);
		else
		{
			entry.put("class_file", str.substring(0, i));
			entry.put("parameters", DString.replace(str.substring(i + 1), "&", "\n"));
		}
		return entry;
	}

	/**
	 * Fills the shared import and export page. Exactly one of the six table placeholders gets
	 * SELECTED for a known table, and all six are cleared for a missing or unknown one; then the
	 * file-format radio buttons are set and the page is sent.
	 */
	private static void showPage(AdminContext ac, String page)
		throws ServletException, IOException
	{
		ac.setSection("realms");
		page = DString.replace(page, "%error_message%", ac.errorMessage.toString());
		Object arg = ac.params.get("table");
		if (arg == null) arg = "";
		// Table names are compared lower-cased, so "Users" selects the users option.
		String tbl = ((String)arg).toLowerCase();
		if (tbl.equals("acls"))
		{
			page = DString.replace(page, "%acls_selected%", "SELECTED");
			page = DString.replace(page, "%rights_selected%", "");
			page = DString.replace(page, "%computers_selected%", "");
			page = DString.replace(page, "%groups_selected%", "");
			page = DString.replace(page, "%resources_selected%", "");
			page = DString.replace(page, "%users_selected%", "");
		}
		else if (tbl.equals("rights"))
		{
			page = DString.replace(page, "%acls_selected%", "");
			page = DString.replace(page, "%rights_selected%", "SELECTED");
			page = DString.replace(page, "%computers_selected%", "");
			page = DString.replace(page, "%groups_selected%", "");
			page = DString.replace(page, "%resources_selected%", "");
			page = DString.replace(page, "%users_selected%", "");
		}
		else if (tbl.equals("computers"))
		{
			page = DString.replace(page, "%acls_selected%", "");
			page = DString.replace(page, "%rights_selected%", "");
			page = DString.replace(page, "%computers_selected%", "SELECTED");
			page = DString.replace(page, "%groups_selected%", "");
			page = DString.replace(page, "%resources_selected%", "");
			page = DString.replace(page, "%users_selected%", "");
		}
		else if (tbl.equals("groups"))
		{
			page = DString.replace(page, "%acls_selected%", "");
			page = DString.replace(page, "%rights_selected%", "");
			page = DString.replace(page, "%computers_selected%", "");
			page = DString.replace(page, "%groups_selected%", "SELECTED");
			page = DString.replace(page, "%resources_selected%", "");
			page = DString.replace(page, "%users_selected%", "");
		}
		else if (tbl.equals("resources"))
		{
			page = DString.replace(page, "%acls_selected%", "");
			page = DString.replace(page, "%rights_selected%", "");
			page = DString.replace(page, "%computers_selected%", "");
			page = DString.replace(page, "%groups_selected%", "");
			page = DString.replace(page, "%resources_selected%", "SELECTED");
			page = DString.replace(page, "%users_selected%", "");
		}
		else if (tbl.equals("users"))
		{
			page = DString.replace(page, "%acls_selected%", "");
			page = DString.replace(page, "%rights_selected%", "");
			page = DString.replace(page, "%computers_selected%", "");
			page = DString.replace(page, "%groups_selected%", "");
			page = DString.replace(page, "%resources_selected%", "");
			page = DString.replace(page, "%users_selected%", "SELECTED");
		}
		else
		{
			page = DString.replace(page, "%acls_selected%", "");
			page = DString.replace(page, "%rights_selected%", "");
			page = DString.replace(page, "%computers_selected%", "");
			page = DString.replace(page, "%groups_selected%", "");
			page = DString.replace(page, "%resources_selected%", "");
			page = DString.replace(page, "%users_selected%", "");
		}
		arg = ac.params.get("file_format");
		// Comma-delimited is the default. Any value other than "fixed_length", in any letter case,
		// checks the comma-delimited button.
		if (arg == null) arg = "comma_delimited";
		if (((String)arg).equalsIgnoreCase("fixed_length"))
		{
			page = DString.replace(page, "%file_format_fixed_length%", "CHECKED");
			page = DString.replace(page, "%file_format_comma_delimited%", "");
		}
		else
		{
			page = DString.replace(page, "%file_format_fixed_length%", "");
			page = DString.replace(page, "%file_format_comma_delimited%", "CHECKED");
		}
		AdminUtils.sendPage(ac, page);
	}

	/**
	 * The headers box is checked only when the saved value is "y", in either case.
	 */
	protected static void showExport(AdminContext ac) throws ServletException, IOException
	{
		String page = DString.replace(Utils.getItem("/admin/realm_export.html"), "%realm%", (String)ac.params.get("realm"));
		String arg = (String)ac.params.get("headers");
		if (arg == null) arg = "n";
		if (arg.equalsIgnoreCase("y")) page = DString.replace(page, "%headers%", "CHECKED");
		else page = DString.replace(page, "%headers%", "");
		showPage(ac, page);
	}

	/**
	 * The overwrite and headers boxes are each checked only for "y", in either case, and default
	 * to unchecked.
	 */
	protected static void showImportForm(AdminContext ac) throws ServletException, IOException
	{
		String page = DString.replace(Utils.getItem("/admin/realm_import.html"), "%realm%", (String)ac.params.get("realm"));
		String arg = (String)ac.params.get("overwrite");
		if (arg == null) arg = "n";
		if (arg.equalsIgnoreCase("y")) page = DString.replace(page, "%overwrite%", "CHECKED");
		else page = DString.replace(page, "%overwrite%", "");
		arg = (String)ac.params.get("headers");
		if (arg == null) arg = "n";
		if (arg.equalsIgnoreCase("y")) page = DString.replace(page, "%headers%", "CHECKED");
		else page = DString.replace(page, "%headers%", "");
		showPage(ac, page);
	}

	/**
	 * "ok" returns only when importFile has sent its results page. Failed validation, a false
	 * result or an exception (whose message is appended) falls through to show the import form
	 * again, with ac.errorMessage, after the help branch as well.
	 */
	protected static void processImport(AdminContext ac) throws ServletException, IOException
	{
		ac.setSection("realm_import");
		String command = AdminUtils.getCommand(ac);
		if (command == null) command = "ok";
		if (command.equals("help")) AdminUtils.showHelp(ac, "realms", "#import");
		else if (command.equals("ok"))
		{
			if (readImportParams(ac))
			{ try { if (importFile(ac)) return; } catch(Exception e) { ac.errorMessage.append(e.getMessage()); } }
		}
		else if (command.equals("cancel"))
		{
			showRealms(ac);
			return;
		}
		showImportForm(ac);
	}

	protected static void cancelImport(AdminContext ac)
		throws ServletException, IOException
	{
		// Sets the import section before showRealms changes it back to realms.
		ac.setSection("realm_import");
		showRealms(ac);
	}

	/**
	 * Only "export_results" streams the exported file; every other command, including none, goes
	 * back to the realm list.
	 */
	protected static void processExportResult(AdminContext ac)
		throws ServletException, IOException
	{
		ac.setSection("realm_export");
		String command = AdminUtils.getCommand(ac);
		if (command == null) command = "ok";
		if (command.equals("ok")) showRealms(ac);
		else if (command.equals("export_results")) downloadExport(ac);
		else showRealms(ac);
	}

	/**
	 * Mirrors processImport: it returns only after exportTable sends its results page, and
	 * otherwise shows the export form again with any message.
	 */
	protected static void processExport(AdminContext ac) throws ServletException, IOException
	{
		ac.setSection("realm_export");
		String command = AdminUtils.getCommand(ac);
		if (command == null) command = "ok";
		if (command.equals("help")) AdminUtils.showHelp(ac, "realms", "#export");
		else if (command.equals("ok"))
		{
			if (readExportParams(ac))
			{ try { if (exportTable(ac)) return; } catch(Exception e) { ac.errorMessage.append(e.getMessage()); } }
		}
		else if (command.equals("cancel"))
		{
			showRealms(ac);
			return;
		}
		showExport(ac);
	}

	/**
	 * Copies the import form into ac.params, adding one message for each missing or blank required
	 * field. The realm is copied even when null, and overwrite and headers default to "n".
	 */
	private static boolean readImportParams(AdminContext ac) throws ServletException, IOException
	{
		String arg = null;
		ac.errorMessage.setLength(0);
		Hashtable entry = ac.params;
		arg = ac.request.getParameter("realm");
		entry.put("realm", arg);
		arg = ac.request.getParameter("table");
		if (arg == null) ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Table"));
		else
		{
			String s = arg.trim();
			if (s.length() == 0) ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Table"));
			else entry.put("table", s);
		}
		arg = ac.request.getParameter("file_name");
		if (arg == null) ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "File Name"));
		else
		{
			String s = arg.trim();
			if (s.length() == 0) ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "File Name"));
			// only an upload, saved in the temporary directory, is imported (and deleted)
			else if (!AdminUtils.isUpload(s))
				ac.errorMessage.append(localStrings.getLocalString("html_err.is_not_valid", "File Name", AdminResources.encodeHtml(s)));
			else entry.put("file_name", s);
		}
		arg = ac.request.getParameter("file_format");
		if (arg == null) ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "File Format"));
		else
		{
			String s = arg.trim();
			if (s.length() == 0) ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "File Format"));
			else entry.put("file_format", s);
		}
		arg = ac.request.getParameter("overwrite");
		if (arg == null) arg = "n";
		entry.put("overwrite", arg);
		arg = ac.request.getParameter("headers");
		if (arg == null) arg = "n";
		entry.put("headers", arg);
		if (ac.errorMessage.length() > 0) return false;
		return true;
	}

	/**
	 * Does the same for export, which has no file name and no overwrite option.
	 */
	private static boolean readExportParams(AdminContext ac) throws ServletException, IOException
	{
		String arg = null;
		ac.errorMessage.setLength(0);
		Hashtable entry = ac.params;
		arg = ac.request.getParameter("realm");
		entry.put("realm", arg);
		arg = ac.request.getParameter("table");
		if (arg == null) ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Table"));
		else
		{
			String s = arg.trim();
			if (s.length() == 0) ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "Table"));
			else entry.put("table", s);
		}
		arg = ac.request.getParameter("file_format");
		if (arg == null) ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "File Format"));
		else
		{
			String s = arg.trim();
			if (s.length() == 0) ac.errorMessage.append(localStrings.getLocalString("html_err.is_required", "File Format"));
			else entry.put("file_format", s);
		}
		arg = ac.request.getParameter("headers");
		if (arg == null) arg = "n";
		entry.put("headers", arg);
		if (ac.errorMessage.length() > 0) return false;
		return true;
	}

	private static boolean importFile(AdminContext ac)
		throws ServletException, IOException
	{
		String arg = null;
		// The form's parameters are kept here because ac.params is replaced by the target
		// section's saved parameters below; the finally block puts them back.
		Hashtable realm_params = ac.params;
		File file = null;
		DataInputStream reader = null;
		boolean includes_headers = false;
		boolean overwrite = false;
		boolean sort_needed = false;
		boolean success = false;
		int good_count = 0;
		int bad_count = 0;
		// The realm in effect before the import is restored in the finally block.
		String realm = AdminUtils.getDefaultRealm(ac);
		try
		{
			arg = (String)realm_params.get("file_name");
			file = new File(arg);
			reader = new DataInputStream(new FileInputStream(file));
			String format = ((String)realm_params.get("file_format")).toLowerCase();
			arg = (String)realm_params.get("headers");
			if (arg == null) arg = "n";
			if (arg.equalsIgnoreCase("y")) includes_headers = true;
			else includes_headers = false;
			arg = (String)realm_params.get("overwrite");
			if (arg == null) arg = "n";
			if (arg.equalsIgnoreCase("y")) overwrite = true;
			else overwrite = false;
			// From here on, arg holds the lower-cased table name. ACLs, groups and resources also
			// need their key entry saved after the import.
			arg = ((String)realm_params.get("table")).toLowerCase();
			if (arg.equals("acls"))
			{
				ac.setSection("acls");
				sort_needed = true;
			}
			else if (arg.equals("computers")) ac.setSection("computers");
			else if (arg.equals("groups"))
			{
				ac.setSection("groups");
				sort_needed = true;
			}
			else if (arg.equals("resources"))
			{
				ac.setSection("resources");
				sort_needed = true;
			}
			else if (arg.equals("rights")) ac.setSection("rights");
			else if (arg.equals("users")) ac.setSection("users");
			else
			{
				ac.errorMessage.append(localStrings.getLocalString("err.invalid", "Table", arg));
				// An unknown table stops the import with a message; the finally block still
				// deletes the file and restores the context.
				return false;
			}
			AdminUtils.setRealm(ac, (String)realm_params.get("realm"));
			// The import handlers work on the target section's saved parameters, not on the
			// form's.
			ac.params = AdminUtils.getSavedParameters(ac, ac.type);
			boolean imported = false;
			// Resets the key and starts an empty value buffer before any handler runs.
			ac.params.put("key", "");
			ac.params.put("value", new StringBuffer());
			String s;
			// DataInputStream.readLine ends a line at "\n", "\r" or "\r\n".
			while ((s = reader.readLine()) != null)
			{
				// the first line holds the column headers
				if (includes_headers)
				{
					includes_headers = false;
					continue;
				}
				// Blank lines count as neither imported nor failed.
				if (s.trim().length() == 0) continue;
				if (arg.equals("acls")) imported = AdminACLs.importACL(ac, format, s, overwrite);
				else if (arg.equals("computers")) imported = AdminComputers.importComputer(ac, format, s, overwrite);
				else if (arg.equals("groups")) imported = AdminGroups.importGroup(ac, format, s, overwrite);
				else if (arg.equals("resources")) imported = AdminResources.importResource(ac, format, s, overwrite);
				else if (arg.equals("rights")) imported = AdminRights.importRight(ac, format, s, overwrite);
				else if (arg.equals("users")) imported = AdminUsers.importUser(ac, format, s, overwrite);
				else
				{
					ac.errorMessage.append(localStrings.getLocalString("err.invalid", "Table", arg));
					return false;
				}
				if (imported) good_count++;
				else bad_count++;
			}
			// The key entry is saved only when at least one line was imported.
			if (sort_needed && (good_count > 0))
			{
				if (arg.equals("groups")) AdminGroups.saveKeyEntry(ac, format);
				else if (arg.equals("resources")) AdminResources.saveKeyEntry(ac, format);
				else if (arg.equals("acls")) AdminACLs.saveKeyEntry(ac, format);
			}
			// A newline separates the handlers' messages from the count line, for example "3
			// imported, 1 failed".
			ac.errorMessage.append('\n');
			ac.errorMessage.append(localStrings.getLocalString("err.items_imported", String.valueOf(good_count), String.valueOf(bad_count)));
			AdminUtils.sendPage(ac, DString.replace(Utils.getItem("/admin/realm_import_results.html"), "%message%", ac.errorMessage.toString()));
			// Success is reported only after the results page has been sent.
			success = true;
		}
		finally
		{
			// Runs on every exit, including exceptions (which then reach processImport): it closes
			// the reader, deletes the uploaded file and restores the parameters and realm.
			if (reader != null) try { reader.close(); } catch(Exception e) {  }
			if (file != null) try { file.delete(); } catch(Exception e) {  }
			ac.params = realm_params;
			AdminUtils.setRealm(ac, realm);
		}
		return success;
	}

	private static boolean exportTable(AdminContext ac)
		throws ServletException, IOException
	{
		// Switches to the requested realm for the export; the finally block restores the default
		// realm on every exit.
		String realm = AdminUtils.getDefaultRealm(ac);
		try
		{
			Object arg = ac.params.get("file_format");
			String format = ((String)arg).toLowerCase();
			arg = ac.params.get("headers");
			if (arg == null) arg = "n";
			boolean includes_headers = false;
			if (((String)arg).equalsIgnoreCase("y")) includes_headers = true;
			AdminUtils.setRealm(ac, (String)ac.params.get("realm"));
			arg = ac.params.get("table");
			arg = ((String)arg).toLowerCase();
			int good_count = -1;
			if (arg.equals("acls")) good_count = AdminACLs.exportACLs(ac, format, includes_headers);
			else if (arg.equals("computers")) good_count = AdminComputers.exportComputers(ac, format, includes_headers);
			else if (arg.equals("groups")) good_count = AdminGroups.exportGroups(ac, format, includes_headers);
			else if (arg.equals("resources")) good_count = AdminResources.exportResources(ac, format, includes_headers);
			else if (arg.equals("rights")) good_count = AdminRights.exportRights(ac, format, includes_headers);
			else if (arg.equals("users")) good_count = AdminUsers.exportUsers(ac, format, includes_headers);
			else
			{
				ac.errorMessage.append(localStrings.getLocalString("err.invalid", "Table", (String)arg));
				return false;
			}
			// -1 means the export failed
			if (good_count == -1) return false;
			// Exactly one item gets the singular message; any other count, zero included, gets the
			// plural.
			if (good_count == 1) ac.errorMessage.append(localStrings.getLocalString("err.item_was_exported"));
			else ac.errorMessage.append(localStrings.getLocalString("err.items_were_exported", String.valueOf(good_count)));
			// The download name is the table name plus ".txt", for example "users.txt".
			AdminUtils.sendPage(ac, DString.replace(DString.replace(Utils.getItem("/admin/realm_export_results.html"), "%message%", ac.errorMessage.toString()), "%filename%", arg + ".txt"));
			return true;
		}
		finally
		{ AdminUtils.setRealm(ac, realm); }
	}

	/**
	 * Builds one output line. In fixed-length mode each value is padded to its width and cut to
	 * it, so "cdefgh" in width 5 becomes "cdefg"; lengths must have an entry for each value. In
	 * comma mode a value with quotes is wrapped with its quotes doubled (say "5" becomes "say
	 * ""5""" in quotes), a value with a comma is just wrapped, and the trailing comma is removed,
	 * so {"a","b,c"} gives a,"b,c".
	 */
	protected static String formatLine(String format, String[] values, int[] lengths)
		throws IOException
	{
		StringBuffer buffer = new StringBuffer();
		int i;
		if (format.equals("fixed_length"))
		{
			for(i = 0;i < values.length;i++)
			{
				String str = DString.pad(values[i], " ", lengths[i], 'l');
				if (str.length() > lengths[i]) str = str.substring(0, lengths[i]);
				buffer.append(str);
			}
		}
		else
		{
			for(i = 0;i < values.length;i++)
			{
				String str;
				if (values[i].indexOf('"') != -1)
				{
					str = "\"" + DString.replace(values[i], "\"", "\"\"") + "\"";
				}
				else if (values[i].indexOf(',') != -1) str = "\"" + values[i] + "\"";
				else str = values[i];
				buffer.append(str);
				buffer.append(',');
			}
			// An empty values array leaves the buffer empty, and the result is "".
			if (buffer.length() > 0) buffer.setLength(buffer.length() - 1);
		}
		return buffer.toString();
	}

	/**
	 * Splits a line into ac.params under the given keys. Fixed-length fields are cut by width and
	 * trimmed: widths {3,5} on "ab cd" give "ab" and "cd". A field past the line's end becomes "".
	 */
	protected static boolean parseLine(AdminContext ac, String format,
		String data, String[] keys, int[] lengths)
	{
		int index = 0;
		int field = 0;
		if (format.equals("fixed_length"))
		{
			String value;
			for(field = 0;field < keys.length;field++)
			{
				if (data.length() > index + lengths[field]) value = data.substring(index, index + lengths[field]);
				else value = data.substring(Math.min(index, data.length()));
				ac.params.put(keys[field], value.trim());
				index += lengths[field];
			}
		}
		else
		{
			index = 0;
			field = 0;
			boolean in_quotes = false;
			StringBuffer buffer = new StringBuffer();
			// In comma mode a doubled quote inside quotes yields one quote, a closing quote ends
			// quoting, and text after it joins the same field, so a,"b,c","d""e" gives a, b,c and
			// d"e.
			for(index = 0;index < data.length();index++)
			{
				char c = data.charAt(index);
				if (in_quotes)
				{
					if (c == '"')
					{
						if (index + 1 < data.length())
						{
							if (data.charAt(index + 1) == '"')
							{
								buffer.append(c);
								index++;
							}
							else in_quotes = false;
						}
						else in_quotes = false;
					}
					else buffer.append(c);
				}
				else
				{
					if (c == '"') in_quotes = true;
					else if (c == ',')
					{
						// fields past the last column are passed over, as a fixed length line's are
						if (field < keys.length) ac.params.put(keys[field], buffer.toString());
						field++;
						buffer.setLength(0);
					}
					else buffer.append(c);
				}
			}
			// An unclosed quote fails the line with a message; fields stored before the failure
			// stay in ac.params.
			if (in_quotes)
			{
				ac.errorMessage.append(localStrings.getLocalString("html_err.unable_to_find_closing_quote", data));
				return false;
			}
			// The last field is stored only when non-empty, so an empty trailing field leaves that
			// key's earlier value in ac.params.
			if (buffer.length() > 0 && field < keys.length) ac.params.put(keys[field], buffer.toString());
		}
		return true;
	}

	/**
	 * Sends a file from the admin exports work directory, named by the request's path info. It
	 * streams the file in 8192-byte chunks with its MIME type and size, then deletes it, so each
	 * export can be downloaded once.
	 */
	private static void downloadExport(AdminContext ac)
		throws ServletException, IOException
	{
		File file = null;
		OutputStream out = null;
		BufferedInputStream fin = null;
		String directory = iws.getWorkDirectory(Utils.concatPaths(iws.tempDirectory, "admin/exports"));
		String file_name = ac.request.getPathInfo();
		// Every exception, including the ServletExceptions thrown below, is rethrown as a new
		// ServletException that carries only the message.
		try
		{
			File requested = new File(directory, file_name);
			// only files inside the export directory may be sent
			if (!requested.getCanonicalPath().startsWith(new File(directory).getCanonicalPath() + File.separator))
				throw new ServletException(localStrings.getLocalString("err.file_does_not_exist", Utils.concatPaths(directory, file_name)));
			file = requested;
			if (!file.exists())
				throw new ServletException(localStrings.getLocalString("err.file_does_not_exist", Utils.concatPaths(directory, file_name)));
			byte buffer[] = new byte[8192];
			int count;
			fin = new BufferedInputStream(new FileInputStream(file));
			ac.response.setContentType(iws.getMimeType(file_name));
			ac.response.setContentLength((int)file.length());
			// Asks the client to close the connection once the file has been sent.
			ac.response.setHeader("Connection", "Close");
			out = ac.response.getOutputStream();
			while ((count = fin.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		catch(Exception e) { throw new ServletException(e.getMessage()); }
		finally
		{
			if (out != null) { try { out.close(); } catch(Exception x) {  } }
			if (fin != null) { try { fin.close(); } catch(Exception x) {  } }
			// The file is deleted even when sending it failed.
			if (file != null) { try { file.delete(); } catch(Exception x) {  } }
		}
	}
}
