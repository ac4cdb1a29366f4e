/*
 * Maps a list kind to a config file and reads or writes that file as name/value pairs. The load
 * method passes the path to Utils.load for parsing. The save method writes each entry as "name =
 * value" under iws.basePath.
 */
package stec.iws;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import stec.lang.DString;
import stec.util.LocalStrings;

/**
 * The FileRealmAdministrator is the file based version for security
 * administration.
 * <p>
 * Loads and saves the security configuration files, like ACL's, users
 * and groups.
 *
 * @see FileRealm
 */
public class FileRealmAdministrator extends RealmAdministrator
{
    private static final String copyrightNotice =
    "Copyright (c) 1998-2001 Acme Software. All rights reserved.";

    private static LocalStrings strings =
       new LocalStrings("stec.iws.LocalStrings");

    public Hashtable load(String kind) throws Exception
    {
        // An unknown kind makes fileNameFor throw, so no file is read.
        return Utils.load(fileNameFor(kind));
    }

    public void save(String kind, Hashtable entries) throws Exception
    {
        String fName = fileNameFor(kind);
        // All output is built in memory first, so a non-String key or value fails its cast before
        // the file is opened and truncated.
        StringBuffer buff = new StringBuffer();
        Enumeration names = entries.keys();
        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            String value = (String)entries.get(name);
            // Backslashes are doubled; for example, a\b is written as a\\b. Lines follow the
            // Hashtable's enumeration order, which has no set order.
            buff.append(DString.replace(name, "\\", "\\\\"));
            buff.append(" = ");
            buff.append(DString.replace(value, "\\", "\\\\"));
            buff.append('\n');
        }

        PrintWriter fw = null;
        try
        {
            fw =
                new PrintWriter(new FileOutputStream
                                    (new File(iws.basePath, fName)));
            fw.write(buff.toString());
            // PrintWriter hides IOExceptions, so checkError, which also flushes, is the only sign
            // that a write failed.
            if (fw.checkError())
                throw new Exception(strings.getLocalString("err.unable_to_write_file", fName));
        }
        finally
        {
            if (fw != null) fw.close();
        }
    }



    // Returns the file name corresponding to list
    static private String fileNameFor(String name)
        throws Exception
    {
        // Names must match exactly and case-sensitively; "acls" maps to acl.ini, the file
        // FileRealm reads.
        if (name.equals("users"))
            return "./config/users.ini";
        else
        if (name.equals("computers"))
            return "./config/computers.ini";
        else
        if (name.equals("groups"))
            return "./config/groups.ini";
        else
        if (name.equals("rights"))
            return "./config/rights.ini";
        else
        if (name.equals("acls"))
            return "./config/acl.ini";
        else
            throw new Exception(strings.getLocalString("err.invalid_form_name",
                                                       name));
    }
}
