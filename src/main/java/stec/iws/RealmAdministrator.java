package stec.iws;

import java.util.Hashtable;

/**
 * The abstract interface that all realm administrators must implement.
 */
public abstract class RealmAdministrator {
    /**
     * copyright notice
     */
    private static final String copyrightNotice = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /**
     * Configuration parameters.
     */
    Hashtable config;

    /**
     * Initializes the realm administrator and prepares it for further use if necessary.
     *
     * @param config configuration parameters
     */
    public void init(Hashtable config) throws Exception {
        // just store the configuration parameters
        this.config = config;
    }

    /**
     * Deinitializes the realm administrator and prepares it for unload if necessary.
     */
    public void destroy() {
    }

    /**
     * Loads the table with the name specified.
     */
    public abstract Hashtable load(String name) throws Exception;

    /**
     * Saves the table under the name specified.
     */
    public abstract void save(String name, Hashtable data) throws Exception;
}
