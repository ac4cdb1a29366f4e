package stec.iws;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import stec.lang.DString;

/**
 * The FileRealm is a realm whose users, groups and access control lists
 * are read from files.
 *
 * <p>The following files located in the <code>./config</code> folder are
 * read:
 * <ul>
 *  <li> <code>users.ini</code>   maps each user name to its password.
 *  <li> <code>groups.ini</code>  maps each group name to a comma-separated
 *                                list of its members.
 *  <li> <code>acl.ini</code>     maps each subject
 *                                (<code>user.NAME</code>,
 *                                <code>group.NAME</code>,
 *                                <code>hostname.HOST</code>,
 *                                <code>ip_address.ADDRESS</code> or
 *                                <code>ip_range.RANGE</code>) to a
 *                                comma-separated list of access types.
 * </ul>
 *
 * @see FileRealmAdministrator
 */

public class FileRealm
    extends Realm
{
    private static final String copyrightNotice =
        "Copyright (c) 1998-2001 Acme Software. All rights reserved.";

    class AclEntry
    {
        String name;    // Subject string in form: user.[userName],
                    //                      group.[groupName],
                    //                      hostname.[hostName],
                    //                      ip_address.[address] or
                    //                      ip_range.[range]
        String value;   // Comma-separated list of access types
    }

    /**
     * The users table maps each name to the password string that checkPassword compares against.
     */
    private Hashtable usersTable;   // Maps user names to
                    //                      passwords
    private Hashtable groupsTable;  // Maps group names to
                    //                      their members
    private Vector aclEntries;  // Entries of acl.ini, giving the
                    //                      access types of each
                    //                      subject.

    /**
     * Initializes the FileRealm.
     */
    public void init(Hashtable args)
        throws Exception
    {
        super.init(args);

        // Initialize an internal structure of
        // users, groups and ACL entries.
        // The entries are read from
        // ./config/users.ini
        // ./config/groups.ini
        // ./config/acl.ini
        usersTable = Utils.load("./config/users.ini");
        groupsTable = Utils.load("./config/groups.ini");

        Hashtable aclTable = Utils.load("./config/acl.ini");
        Enumeration names = aclTable.keys();
        aclEntries = new Vector();
        // The order follows Hashtable enumeration and is not defined. Lookups match whole key
        // names, which are unique, so the order does not matter.
        while (names.hasMoreElements())
        {
            AclEntry entry = new AclEntry();
            entry.name = (String)names.nextElement();
            entry.value = (String)aclTable.get(entry.name);
            aclEntries.addElement(entry);
        }
    }

    /**
     * Authenticates a user with the specified user name and password,
     * then checks the given comma-separated list of ACL subjects.
     *<p>
     * The first subject (<code>user.NAME</code> or
     * <code>group.NAME</code>) in acl.ini that applies to the user decides:
     * access is granted if its value contains the requested access type
     * or "*".
     *
     * @return value of true if the user exists, uses the correct password
     * and is granted the requested access, otherwise false.
     */
    public boolean authenticateUser(String acls, String userName,
                                        String password, String right)
        throws Exception
    {
        // An unknown user or a wrong password fails before any ACL is consulted.
        if (!checkPassword(userName, password))
            return false;
        // Subjects are tried in the order given. The first one that applies decides, and later
        // subjects are not consulted even if they would grant access.
        int count = DString.dcount(acls, ",");
        for (int i = 0; i < count; i++)
        {
            String subject = DString.extract(acls,",",i).trim();
            String aclValue = findAclValue(subject, userName );
            if (aclValue != null)
                return matchesAny( aclValue, right );
        }
        return false;
    }

    private boolean checkPassword(String userName, String password)
    {
        Object storedPassword = usersTable.get(userName);
        if (storedPassword == null)
            return false;
        // MessageDigest.isEqual compares the full UTF-8 byte arrays of the given and stored
        // passwords.
        if (!MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8),
                                   ((String)storedPassword).getBytes(StandardCharsets.UTF_8)))
            return false;
        return true;
    }

    // Common for both computers and user
    private boolean matchesAny(String csv, String value)
    {
        int count = DString.dcount( csv, "," );
        for (int i = 0; i < count; i++)
        {
            String item = DString.extract(csv, ",", i).trim();
            // A "*" item grants any access type. Other items match the requested type without
            // regard to case.
            if (item.equals("*") || item.equalsIgnoreCase(value))
                return true;
        }
        return false;
    }

    private String findAclValue(String subjectName, String userName)
        throws Exception
    {
        // A subject without a dot never applies.
        int pos = subjectName.indexOf( '.' );
        if (pos == -1)
            return null;
        String type = subjectName.substring( 0, pos );
        String name = subjectName.substring( pos + 1 );
        for (int i = 0; i < aclEntries.size(); i++)
        {
            AclEntry entry = (AclEntry)aclEntries.elementAt(i);
            // The subject must match the acl.ini key exactly, including case.
            if (entry.name.equals(subjectName))
            {
                if (type.equals("group"))
                {
                    if (checkGroup(name, userName))
                        return entry.value;
                }
                else if (type.equals("user"))
                {
                    if (name.equals(userName))
                        return entry.value;
                }
                // An entry of another type, or one naming a different user or a group the user is
                // not in, does not apply, so the caller moves on to the next subject.
                return null;
            }
        }
        return null;
    }

    /**
     * Checks to see if the named user is a member of the named group,
     * by interpreting these values in the groups.ini file in the config
     * directory.
     *<p>
     * Usually, a string in the form:<br>
     * <code> &lt;groupname&gt;=<br>
     * &lt;username1&gt;,&lt;username2&gt;,&lt;username3&gt;
     * </code><br>
     * found in the groups.ini file indicate, that that 3 users
     * belongs to this group
     *
     * @param groupName the name of the existing group
     * @param userName  the name of the existing user
     */
    public boolean checkGroup(String groupName, String userName)
        throws Exception
    {
        Object o = groupsTable.get(groupName);
        if (o == null)
            return false;
        String users = (String)o;
        int count = DString.dcount( users, "," );
        for (int i = 0; i < count; i++)
        {
            // Members are trimmed and compared with the user name case-sensitively.
            String s = DString.extract(users, ",", i).trim();
            if (s.equals(userName))
                return true;
        }
        return false;
    }


    /**
     * Checks if a particular computer or IP address is in the access control
     * list for the given comma-separated subjects, by interpreting these
     * values in the acl.ini file of the configuration directory.
     *
     * @return 1 if access is allowed, 0 if it is denied, -1 if no subject
     * applies.
     */
    public int authenticateComputer(String acls, String hostName,
                                        String ipAddress, String right)
        throws Exception
    {
        int count = DString.dcount(acls, ",");
        for (int i = 0; i < count; i++)
        {
            String subject = DString.extract( acls, "," , i).trim();
            String aclValue =
                        checkACL(subject, hostName, ipAddress);
            if (aclValue != null)
            {
                // The first applicable subject decides: 1 grants and 0 denies. A result of -1
                // means no listed subject applied.
                if (matchesAny(aclValue, right))
                    return 1;
                return 0;
            }
        }
        return -1;
    }


    /**
     * Checks whether the given subject matches the hostname or ip address
     * and, if so, returns its value from the acl.ini file.
     */
    public String checkACL(String subjectName,
                               String hostName,
                               String ipAddress)
        throws Exception
    {
        int pos = subjectName.indexOf( '.' );
        if (pos == -1)
            return null;
        String type = subjectName.substring( 0, pos );
        String name = subjectName.substring( pos + 1 );

        // Subject types, host names and addresses are compared without regard to case, but the
        // acl.ini lookup below still needs an exact match of the whole subject.
        if (type.equalsIgnoreCase("hostname"))
        {
            if (!name.equalsIgnoreCase(hostName))
                return null;
        }
        else if (type.equalsIgnoreCase("ip_address"))
        {
            if (!name.equalsIgnoreCase(ipAddress))
                return null;
        }
        else if (type.equalsIgnoreCase("ip_range"))
        {
            if (!checkRange(name, ipAddress))
                return null;
        }
        else return null;

        // if we pass hostname and ip address tests,
        // look up the subject's entry.
        for (int i = 0; i < aclEntries.size(); i++)
        {
            AclEntry entry = (AclEntry)aclEntries.elementAt(i);
            if (entry.name.equals(subjectName))
                return entry.value;
        }
        return null;
    }

    /**
     * Returns a Principal object corresponding to the specified name.
     */
    public Principal getPrincipal(String name)
    {
        // A new Principal is created on every call. The name is not checked against the users
        // table.
        return new PrincipalImpl(name);
    }
}
