package stec.iws;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;
import stec.util.LocalStrings;

/**
 * Helpers of the admin pages. The pages work on tables (name to value) loaded from the ini
 * files, or from a realm's administrator for the realm's tables, and kept in the context's
 * pending changes until saveChanges writes them back or clearChanges drops them.
 */
public class AdminUtils {

    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

    /** Tables that belong to a realm and go through its RealmAdministrator. */
    private static final String REALM_TABLES = "users,groups,computers,rights,acls";

    //
    // Tables
    //

    /**
     * The working copy of a table: the pending one, or else the one loaded from its store,
     * which is then kept with the changes. A table without a store starts empty.
     */
    protected static Hashtable getTable(AdminContext context, String name)
      throws ServletException, IOException {

        // For a realm table the key carries the realm, for example "users.main". The realm name is
        // cut back out of it below.
        String key = tableKey(context, name);
        Hashtable table = (Hashtable) context.changes.get(key);
        if (table == null) {
            try {
                if (DString.find(REALM_TABLES, ",", name) != -1) {
                    // With key "users.main" and name "users", this loads from the administrator of
                    // realm "main".
                    table = getAdministrator(context, key.substring(name.length() + 1)).load(name);
                } else if (iniFile(name) != null) {
                    table = Utils.load(iniFile(name));
                } else {
                    table = new Hashtable();
                }
            } catch (FileNotFoundException e) {
                // A store file that does not exist yet counts as an empty table.
                table = new Hashtable();
            } catch (Exception e) {
                throw new ServletException(e.getMessage());
            }
            // The loaded table is cached without a "saved." marker. Callers edit this same object,
            // but saveChanges writes it only after saveTable has marked it.
            context.changes.put(key, table);
        }
        return table;

    }

    /**
     * The entry of a table as {key, entry}, or null when the table has no such key.
     */
    protected static Hashtable getTable(AdminContext context, String name, String key)
      throws ServletException, IOException {

        Object value = getTable(context, name).get(key);
        if (value == null) {
            return null;
        }
        Hashtable entry = new Hashtable();
        entry.put("key", key);
        entry.put("entry", value);
        return entry;

    }

    /** Makes the table pending, to be written by saveChanges. */
    protected static void saveTable(AdminContext context, String name, Hashtable table)
      throws ServletException, IOException {

        String key = tableKey(context, name);
        context.changes.put(key, table);
        // The "saved." marker is what saveChanges looks for. It maps to the table's key.
        context.changes.put("saved." + key, key);

    }

    /** The table of the context's section. */
    protected static Hashtable getTree(AdminContext context)
      throws ServletException, IOException {

        return getTable(context, context.type);

    }

    protected static void storeTree(AdminContext context, Hashtable table)
      throws ServletException, IOException {

        saveTable(context, context.type, table);

    }

    /** Keeps the tree of the request for the next one. */
    protected static void finishRequest(AdminContext context)
      throws ServletException, IOException {

        // Re-marks the section's table as pending, so it is written on the next save even if it
        // was only loaded.
        storeTree(context, getTree(context));

    }

    /**
     * Writes every table a page made pending that has a store: ini tables as name=value lines,
     * realm tables through the realm's administrator. The server then uses the saved realms and
     * resources.
     */
    protected static void saveChanges(AdminContext context)
      throws ServletException, IOException {

        // This iterates over a copy. getAdministrator may load and put the realms table into
        // changes during the loop, which would disturb an enumeration of the live table.
        Enumeration keys = ((Hashtable) context.changes.clone()).keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (!key.startsWith("saved.")) {
                continue;
            }
            key = (String) context.changes.get(key);
            // The key is split at its first dot. "users.main" gives table "users" and realm
            // "main", and a realm name containing dots stays whole. A key without a dot, such as
            // "server", goes to the ini branch.
            int i = key.indexOf('.');
            try {
                if (i != -1 && DString.find(REALM_TABLES, ",", key.substring(0, i)) != -1) {
                    getAdministrator(context, key.substring(i + 1)).save(key.substring(0, i), (Hashtable) context.changes.get(key));
                } else if (iniFile(key) != null) {
                    writeTable(iniFile(key), (Hashtable) context.changes.get(key));
                }
            } catch (Exception e) {
                throw new ServletException(e.getMessage());
            }
        }
        // The running server takes over realms and resources only after every pending table has
        // been written.
        if (context.changes.containsKey("saved.realms")) {
            iws.realms = (Hashtable) context.changes.get("realms");
        }
        if (context.changes.containsKey("saved.resources")) {
            iws.resources = (Hashtable) context.changes.get("resources");
        }

    }

    protected static void clearChanges(Hashtable changes) {

        // This also drops the chosen realm and any saved form values, since they are kept in the
        // same table.
        changes.clear();

    }

    /** The key of a table in the changes; a realm's table carries the realm name. */
    private static String tableKey(AdminContext context, String name)
      throws ServletException, IOException {

        // The realm comes from getDefaultRealm, so which realm a table key names depends on the
        // current realm choice.
        if (DString.find(REALM_TABLES, ",", name) != -1) {
            return name + "." + getDefaultRealm(context);
        }
        return name;

    }

    private static String iniFile(String name) {

        if (name.equals("server")) {
            // These paths are relative. writeTable resolves them under iws.basePath.
            return "./config/iws.ini";
        } else if (name.equals("realms")) {
            return "./config/realms.ini";
        } else if (name.equals("resources")) {
            return "./config/resources.ini";
        } else if (name.equals("keystore") || name.equals("country_codes")) {
            return "./config/" + name + ".ini";
        }
        return null;

    }

    private static void writeTable(String fileName, Hashtable table) throws IOException {

        // Each backslash is doubled, so a value C:\x is written as C:\\x. Line order follows the
        // Hashtable and is not stable. Every value must be a String.
        StringBuffer buff = new StringBuffer();
        Enumeration names = table.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            buff.append(DString.replace(name, "\\", "\\\\"));
            buff.append('=');
            buff.append(DString.replace((String) table.get(name), "\\", "\\\\"));
            buff.append('\n');
        }
        // The whole text is built before the file is opened, so a failure while building leaves
        // the old file untouched.
        PrintWriter fw = new PrintWriter(new FileOutputStream(new File(iws.basePath, fileName)));
        try {
            fw.write(buff.toString());
        } finally {
            fw.close();
        }

    }

    /**
     * The administrator of a realm of the realms table: the realm's class name + "Administrator",
     * initialized with the realm's parameters.
     */
    private static RealmAdministrator getAdministrator(AdminContext context, String realm)
      throws Exception {

        Object entry = getTable(context, "realms").get(realm);
        if (entry == null) {
            throw new Exception(localStrings.getLocalString("err.was_not_found", "Realm", realm));
        }
        String className = (String) entry;
        Hashtable config = new Hashtable();
        // A realm value may be "className?parameters". With "a.B?x=1", the class a.BAdministrator
        // is created and initialized with the parameters decoded from "x=1".
        int i = className.indexOf('?');
        if (i != -1) {
            config = Utils.decodeParameters(className.substring(i + 1));
            className = className.substring(0, i);
        }
        // A new administrator instance is created and initialized on every call.
        RealmAdministrator administrator = (RealmAdministrator) Class.forName(className + "Administrator").newInstance();
        administrator.init(config);
        return administrator;

    }

    //
    // Realm tables in files
    //

    /** Width of a column of a fixed_length file. */
    private static final int COLUMN_WIDTH = 15;

    /**
     * Exports a realm table to <table>.txt in the exports folder, under the headings of its
     * columns: a line per entry, or with lists a line per comma separated item of the value.
     * With three columns the key is "type.name". The number of lines written.
     */
    protected static int exportTable(AdminContext context, String table, String[] headings,
      boolean lists, String separator, boolean header) throws ServletException, IOException {

        context.setSection(table);
        // The export file is overwritten on each export of the table.
        File dir = new File(iws.getWorkDirectory(Utils.concatPaths(iws.tempDirectory, "admin/exports")));
        PrintWriter out = new PrintWriter(new FileOutputStream(new File(dir, table + ".txt")));
        try {
            int last = headings.length - 1;
            int[] widths = new int[headings.length];
            for (int i = 0; i <= last; i++) {
                widths[i] = COLUMN_WIDTH;
            }
            if (header) {
                out.println(AdminRealms.formatLine(separator, headings, widths));
            }
            int lines = 0;
            String[] columns = new String[headings.length];
            Hashtable entries = getTable(context, table);
            Enumeration keys = entries.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) entries.get(key);
                columns[0] = key;
                // With three columns the key is split at its first dot. "user.bob" gives "user"
                // and "bob".
                if (last == 2) {
                    columns[0] = key.substring(0, key.indexOf('.'));
                    columns[1] = key.substring(key.indexOf('.') + 1);
                }
                // With lists, the value "a, b" gives two lines, "a" and "b", with the items
                // trimmed. The count returned is of lines written, not of entries.
                int count = lists ? DString.dcount(value, ",") : 1;
                for (int i = 0; i < count; i++) {
                    columns[last] = lists ? DString.extract(value, ",", i).trim() : value;
                    out.println(AdminRealms.formatLine(separator, columns, widths));
                    lines++;
                }
            }
            return lines;
        } finally {
            out.close();
        }

    }

    /**
     * Imports a line of a file into a realm table, its columns named as given; with three columns
     * the key is "type.name". Without lists the entry is stored at once. With lists the lines of
     * a key come one after another: its items are gathered in params (key, value) and stored when
     * the next key starts, the last by saveKeyEntry.
     */
    protected static boolean importRecord(AdminContext context, String table, String[] names,
      boolean lists, String separator, String recordText, boolean overwrite)
      throws ServletException, IOException {

        // Each column's previous value is removed first. Otherwise a column missing from this line
        // would keep the value from the previous line.
        int last = names.length - 1;
        int[] sizes = new int[names.length];
        for (int i = 0; i <= last; i++) {
            sizes[i] = COLUMN_WIDTH;
            context.params.remove(names[i]);
        }
        // parseLine fills params with one value per column name.
        if (!AdminRealms.parseLine(context, separator, recordText, names, sizes)) {
            return false;
        }
        String[] values = new String[names.length];
        for (int i = 0; i <= last; i++) {
            Object value = context.params.get(names[i]);
            // A missing or blank column rejects the whole line.
            if (value == null || ((String) value).trim().length() == 0) {
                context.errorMessage.append(localStrings.getLocalString("html_err.was_not_found", names[i], recordText));
                return false;
            }
            values[i] = ((String) value).trim();
        }
        // With three columns the key is built as "type.name", matching the split in exportTable.
        String key = last == 2 ? values[0] + "." + values[1] : values[0];

        /* reject an existing entry unless overwriting */
        if (getTable(context, table, key) != null && !overwrite) {
            // With lists, the key being gathered is not in the table yet, so its own following
            // lines pass this check. The same key appearing again after another key is rejected,
            // or replaces the earlier items when overwrite is true.
            context.errorMessage.append(localStrings.getLocalString("html_err.already_exists", names[0], recordText));
            return false;
        }

        if (!lists) {
            storeEntry(context, table, key, values[last]);
        } else if (key.equals(context.params.get("key"))) {
            ((StringBuffer) context.params.get("value")).append(',').append(values[last]);
        } else {
            // The previous key's gathered items are stored before the switch. On the first line
            // the key is "", so nothing is stored.
            saveKeyEntry(context, table);
            context.params.put("key", key);
            ((StringBuffer) context.params.get("value")).setLength(0);
            ((StringBuffer) context.params.get("value")).append(values[last]);
        }
        return true;

    }

    /** Stores the entry importRecord gathered last. */
    protected static void saveKeyEntry(AdminContext context, String table)
      throws ServletException, IOException {

        String key = (String) context.params.get("key");
        // An empty key means nothing has been gathered yet.
        if (key.length() > 0) {
            storeEntry(context, table, key, context.params.get("value").toString());
        }

    }

    private static void storeEntry(AdminContext context, String table, String key, String value)
      throws ServletException, IOException {

        Hashtable entries = getTable(context, table);
        entries.put(key, value);
        // Marks the table pending, so saveChanges writes the imported entry.
        saveTable(context, table, entries);

    }

    //
    // Realm
    //

    /** The realm being worked on; the first of the realms table when none was chosen. */
    protected static String getDefaultRealm(AdminContext context)
      throws ServletException, IOException {

        // The realm choice is kept in the session's changes, so it is also dropped by save and
        // cancel.
        String realm = (String) context.changes.get("realm");
        if (realm == null) {
            Enumeration realms = getTable(context, "realms").keys();
            if (realms.hasMoreElements()) {
                // "First" here is the first key the Hashtable enumerates, not a fixed order. The
                // result is null when the realms table is empty.
                realm = (String) realms.nextElement();
            }
        }
        return realm;

    }

    protected static void setRealm(AdminContext context, String realm) {

        if (realm == null) {
            context.changes.remove("realm");
        } else {
            context.changes.put("realm", realm);
        }

    }

    /** The realm chosen on a list page. */
    protected static void applyChanges(AdminContext context) {

        String realm = context.request.getParameter("realms");
        // A request without the realms field keeps the current choice.
        if (realm != null) {
            setRealm(context, realm);
        }

    }

    //
    // Saved form values
    //

    protected static Hashtable getSavedParameters(AdminContext context, String name) {

        // Form values are kept in the session's changes under "params.<name>" across requests,
        // until save or cancel clears them.
        Hashtable params = (Hashtable) context.changes.get("params." + name);
        if (params == null) {
            params = new Hashtable();
        }
        return params;

    }

    protected static void saveParameters(AdminContext context, String name, Hashtable params) {

        context.changes.put("params." + name, params);

    }

    protected static void clearSavedParameters(AdminContext context, String name) {

        context.changes.remove("params." + name);

    }

    //
    // Entries
    //

    /**
     * Puts the selected entry (request parameter key) of the section's table into params as key
     * and entry. Without one, shows the list again with the message and returns false.
     */
    protected static boolean isValidEntry(AdminContext context)
      throws ServletException, IOException {

        String key = context.request.getParameter("key");
        if (key == null || key.trim().length() == 0) {
            context.errorMessage.append(localStrings.getLocalString("err.an_entry_was_not_selected"));
            // The list page is already sent here. A caller that gets false must not write a
            // response.
            listPage(context);
            return false;
        }
        Hashtable entry = getTable(context, context.type, key);
        if (entry == null) {
            context.errorMessage.append(localStrings.getLocalString("err.was_not_found", context.type, key));
            listPage(context);
            return false;
        }
        // Adds "key" and "entry" to params for the page.
        context.params.putAll(entry);
        return true;

    }

    /** The entry of the request parameter key as {key, entry}; empty when there is none. */
    protected static Hashtable loadEntries(AdminContext context, String name)
      throws ServletException, IOException {

        String key = context.request.getParameter("key");
        Hashtable entry = null;
        if (key != null) {
            entry = getTable(context, name, key);
        }
        if (entry == null) {
            entry = new Hashtable();
        }
        return entry;

    }

    /** Whether the file is inside the temporary directory, where uploads are saved. */
    protected static boolean isUpload(String fileName) throws IOException {
        // Canonical paths resolve ".." and links before the prefix test. The trailing separator
        // keeps a sibling directory such as "/tmp2" from matching "/tmp".
        return new File(fileName).getCanonicalPath().startsWith(new File(iws.tempDirectory).getCanonicalPath() + File.separator);
    }

    /** items with item in its first empty (null) slot; a full array grows by one. */
    protected static String[] appendString(String[] items, String item) {

        // The argument array is changed in place when it has a free slot. Callers must use the
        // returned array, since a full one is replaced.
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = item;
                return items;
            }
        }
        String[] result = new String[items.length + 1];
        System.arraycopy(items, 0, result, 0, items.length);
        result[items.length] = item;
        return result;

    }

    protected static String joinValues(String[] values) {

        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buff.append(',');
            }
            buff.append(values[i]);
        }
        return buff.toString();

    }

    //
    // Pages
    //

    /** The button or command posted (parameter action), or null. */
    protected static String getCommand(AdminContext context) {

        return context.request.getParameter("action");

    }

    protected static void sendPage(AdminContext context, String page)
      throws ServletException, IOException {

        context.response.setStatus(HttpServletResponse.SC_OK);
        context.response.setContentType("text/html");
        context.response.setDateHeader("Date", System.currentTimeMillis());
        context.response.getWriter().print(page);

    }

    /** The section's list page: its table's keys as options of %list%. */
    protected static void listPage(AdminContext context)
      throws ServletException, IOException {

        String page = Utils.getItem(context.templatePath);
        page = DString.replace(page, "%error_message%", context.errorMessage.toString());
        StringBuffer list = new StringBuffer();
        Enumeration keys = getTree(context).keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String label = key;
            // Only the visible label is cut to 50 characters. The option value keeps the whole
            // key.
            if (label.length() > 50) {
                label = label.substring(0, 50);
            }
            list.append("<option value = \"" + key + "\">" + label);
            list.append('\n');
        }
        page = DString.replace(page, "%list%", list.toString());
        page = DString.replace(page, "%field_name%", context.fieldName);
        page = DString.replace(page, "%form_name%", context.formName);
        sendPage(context, page);

    }

    protected static void showHelp(AdminContext context, String topic, String anchor)
      throws ServletException, IOException {

        // The anchor is appended verbatim, so it must include its own "#"; "" means none.
        context.response.sendRedirect("/admin/help/" + topic + ".html" + anchor);

    }

    protected static void showPageHelp(AdminContext context)
      throws ServletException, IOException {

        showHelp(context, context.type, "");

    }

    /**
     * Sets the command (refresh when none) and does the actions every page shares: help, save
     * and cancel (then the control panel), and delete of the selected entry. Returns true when
     * the response was written.
     */
    protected static boolean isAborted(AdminContext context)
      throws ServletException, IOException {

        context.command = getCommand(context);
        if (context.command == null) {
            context.command = "refresh";
        }

        if (context.command.equals("help")) {
            showPageHelp(context);
        } else if (context.command.equals("save")) {
            // Save writes every marked table and then drops all pending state, including the realm
            // choice and saved form values.
            saveChanges(context);
            clearChanges(context.changes);
            AdminCPanel.show(context);
        } else if (context.command.equals("cancel")) {
            clearChanges(context.changes);
            AdminCPanel.show(context);
        } else if (context.command.equals("delete")) {
            // Certificates are deleted from the keystore directly. Other sections remove the entry
            // from their pending table and show the list again.
            if (context.type.equals("certificates")) {
                if (AdminCertificates.checkEntrySelected(context)) {
                    AdminCertificates.deleteKeyStoreEntry(context, (String) context.params.get("key"));
                }
                AdminCertificates.showCertificateList(context);
            } else if (isValidEntry(context)) {
                Hashtable table = getTree(context);
                table.remove(context.params.get("key"));
                storeTree(context, table);
                listPage(context);
            }
        } else {
            // Commands other than these, including the default "refresh", are left to the calling
            // page.
            return false;
        }
        return true;

    }

}
