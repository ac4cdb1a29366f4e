package stec.iws;

import java.security.Principal;

/**
 * The implementation of a Principal interface.
 */
public class PrincipalImpl implements Principal {
    /**
     * copyright notice
     */
    private static final String copyrightNotice = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /**
     * The name of this Principal.
     */
    String name;

    /**
     * Constructs a Principal representing a name.
     */
    public PrincipalImpl(String name) {
        this.name = name;
    }

    /**
     * Returns the name for this Principal.
     */
    public String getName() {
        return name;
    }

    /**
     * Compares two Principals for equality.
     */
    public boolean equals(Object o) {
        // only Principals are compared, by their names
        if (o instanceof Principal) {
            // Any Principal implementation with an equal name matches, and the comparison is
            // case-sensitive.
            return name.equals(((Principal)o).getName());
        }

        return false;
    }

    /**
     * Returns a hash code of the name, so equal Principals hash alike.
     */
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Returns the name of this Principal.
     */
    public String toString() {
        return name;
    }
}
