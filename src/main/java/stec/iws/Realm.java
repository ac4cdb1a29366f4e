package stec.iws;

import java.security.Principal;
import java.util.Hashtable;

import stec.lang.DString;
import stec.util.LocalStrings;

/**
 * The base abstract class that deals with authentication.
 */
public abstract class Realm {
    /**
     * copyright notice
     */
    private static final String copyrightNotice = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /**
     * Local strings accessor
     */
    private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

    /**
     * Configuration parameters.
     */
    Hashtable config;

    /**
     * Initializes the realm specified and prepares it for further use if necessary.
     *
     * @param config realm's configuration parameters
     */
    public void init(Hashtable config) throws Exception {
        // just store the realm's configuration parameters
        this.config = config;
    }

    /**
     * Deinitializes the realm base class and prepares it for unload if necessary.
     */
    public void destroy() {
    }

    /**
     * Authenticates a user by using the user name and password .
     *
     * @param acls access control lists, separated by commas
     * @param user user name
     * @param password password
     * @param right requested access right (the http method)
     *
     * @return true on success
     *
     * @exception Exception if something goes wrong
     */
    public abstract boolean authenticateUser(String acls, String user, String password, String right) throws Exception;

    /**
     * Authenticates the ip address specified against hosts table.
     *
     * @param acls access control lists, separated by commas
     * @param hostname host name
     * @param ip IP address
     * @param right requested access right (the http method)
     *
     * @return result of the authentication
     *
     * @exception Exception is something goes wrong
     */
    public abstract int authenticateComputer(String acls, String hostname, String ip, String right) throws Exception;

    /**
     * Returns true if the user is a member of the group specified.
     *
     * @param group a group
     * @param user a user
     *
     * @return true on success
     *
     * @exception Exception if something goes wrong
     */
    public abstract boolean checkGroup(String group, String user) throws Exception;

    /**
     * Returns a Principal interface for a user specified.
     *
     * @param user a user
     *
     * @return Principal interface for the user specified
     */
    public abstract Principal getPrincipal(String user);

    /**
     * Compares a range of IP addresses or short IP address masks with the one specified.
     * Short IP addresses must be of format A.B.C.D, and in fact are defined by their masks,
     * like A.B.*.*, A.*.*.*, et cetera. If a range string to be compared does not contain
     * character '-' then it's treated as short IP address,
     *
     * Ranges must have the following format: A.B.C.D-E.F.G.H where an A-H are decimal numbers.
     *
     * @param range To compare against
     * @param ip address specified
     *
     * @return true if the IP is within the specified range of addresses, false otherwise
     * @exception Exception if something goes wrong (for example invalid ranges etc..)
     */
    public static boolean checkRange(String range, String ip) throws Exception {
        // is the range a short IP address based form?
        if (range.indexOf('-') == -1) {
            // we must have the same count of address' parts
            int parts = DString.dcount(ip, ".");

            // is this the case? if not return false
            if (DString.dcount(range, ".") != parts) {
                return false;
            }

            // for each part
            for (int i = 0; i < parts; i++) {
                // extract the range's i-th element
                String rangePart = DString.extract(range, ".", i);

                // if the range element is just a wildcard then it matches up anything
                if (rangePart.equals("*")) {
                    // just continue the loop
                    continue;
                }

                // it must be equal to the same part of the ip address
                if (!DString.extract(ip, ".", i).equals(rangePart)) {
                    // The comparison is textual, not numeric: "010" does not match "10", and "1*"
                    // is not a wildcard, only a literal part.
                    return false;
                }
            }
        }
        else {
            // get the first address of the range
            String s = DString.extract(range, "-", 0).trim();

            // get the first octet of the first part of the range
            String octet1 = DString.extract(s, ".", 0);

            // make this octet to a number
            long v1;
            try {
                // Each parse failure is rethrown as a plain Exception carrying the localized
                // invalid_range message. Callers therefore never see a NumberFormatException.
                v1 = Integer.parseInt(octet1);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_range", range));
            }

            // shift it into the highest byte
            v1 <<= 24;

            // get the second octet
            String octet2 = DString.extract(s, ".", 1);

            // try to make this to a number
            long v2;
            try {
                v2 = Integer.parseInt(octet2);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_range", range));
            }

            // adjust v2
            v2 <<= 16;

            // add it
            v1 += v2;

            // get the third octet
            String octet3 = DString.extract(s, ".", 2);

            // try to make this to a number
            try {
                v2 = Integer.parseInt(octet3);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_range", range));
            }

            // adjust v2
            v2 <<= 8;

            // add it
            v1 += v2;

            // get the fourth octet
            String octet4 = DString.extract(s, ".", 3);

            // try to make this to a number
            try {
                // The fourth octet is added without a shift. It fills the lowest byte.
                v2 = Integer.parseInt(octet4);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_range", range));
            }

            // add it
            v1 += v2;

            // the numeric value of the first part of the ip range
            long from = v1;

            // get the second part of the ip range
            s = DString.extract(range, "-", 1).trim();

            // get the first octet
            octet1 = DString.extract(s, ".", 0);

            // make this octet to a number
            try {
                v1 = Integer.parseInt(octet1);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_range", range));
            }

            // shift it into the highest byte
            v1 <<= 24;

            // get the second octet
            octet2 = DString.extract(s, ".", 1);

            // try to make this to a number
            try {
                v2 = Integer.parseInt(octet2);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_range", range));
            }

            // adjust v2
            v2 <<= 16;

            // add it
            v1 += v2;

            // get the third octet
            octet3 = DString.extract(s, ".", 2);

            // try to make this to a number
            try {
                v2 = Integer.parseInt(octet3);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_range", range));
            }

            // adjust v2
            v2 <<= 8;

            // add it
            v1 += v2;

            // get the fourth octet
            octet4 = DString.extract(s, ".", 3);

            // try to make this to a number
            try {
                v2 = Integer.parseInt(octet4);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_range", range));
            }

            // add it
            v1 += v2;

            // the numeric value of the second part of the ip range
            long to = v1;

            // check the validity of the range
            if (from <= to) {
                // the range is valid
            }
            else {
                // return invalid range error
                throw new Exception(localStrings.getLocalString("err.invalid_range", range));
            }

            // get the first octet of the ip address
            octet1 = DString.extract(ip, ".", 0);

            // make this octet to a number
            try {
                // The IP is parsed only after the range has been read and checked for from <= to.
                // A bad range is therefore reported as invalid_range even when the IP is bad too.
                // IP parse failures use the invalid_ip_address message instead. Unlike the range
                // bounds, the IP is not trimmed.
                v1 = Integer.parseInt(octet1);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_ip_address", ip));
            }

            // shift it into the highest byte
            v1 <<= 24;

            // get the second octet of the ip address
            octet2 = DString.extract(ip, ".", 1);

            // try to make this to a number
            try {
                v2 = Integer.parseInt(octet2);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_ip_address", ip));
            }

            // adjust v2
            v2 <<= 16;

            // add it
            v1 += v2;

            // get the third octet of the ip address
            octet3 = DString.extract(ip, ".", 2);

            // try to make this to a number
            try {
                v2 = Integer.parseInt(octet3);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_ip_address", ip));
            }

            // adjust v2
            v2 <<= 8;

            // add it
            v1 += v2;

            // get the fourth octet of the ip address
            octet4 = DString.extract(ip, ".", 3);

            // try to make this to a number
            try {
                // Both bounds are inclusive, so a range "a-a" matches exactly the address a. In
                // the short, dash-free form the IP is never parsed as numbers, so no exception
                // arises there.
                v2 = Integer.parseInt(octet4);
            }
            catch (NumberFormatException e) {
                // it's not a number, so exit
                throw new Exception(localStrings.getLocalString("err.invalid_ip_address", ip));
            }

            // add it
            v1 += v2;

            // store the number to ip
            long value = v1;

            // now we have the numeric values of the begin and the end of
            // the address range and of the ip address to be checked so we are
            // able to perform simple calculations to determine whether the
            // ip address is in the address range
            if ((value >= from) && (value <= to)) {
                // the ip address is in the range
            }
            else {
                // not successful match
                return false;
            }
        }

        // ip address looks ok for the range
        return true;
    }
}
