package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Realm Manager handles the realms such as loading and unloading them etc.
 */
public class RealmManager {
    /**
     * copyright notice
     */
    private static final String copyrightNotice = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /**
     * a Hashtable of all loaded realms
     */
    protected static Hashtable loadedRealms = new Hashtable();

    /**
     * Loads a realm specified by it's name.
     *
     * @param realmName realm name to be loaded
     *
     * @return a reference to the realm just loaded
     *
     * @exception Exception if something fails during load
     */
    public static Realm loadRealm(String realmName) throws Exception {
        // lock the loadedRealms table and all other accesses of it
        synchronized (loadedRealms) {
            // try to lookup the Realm in loadedRealms
            Object item = loadedRealms.get(realmName);

            // has it been loaded?
            if (item != null) {
                // already loaded, return it
                return (Realm)item;
            }

            // look up the realm's declaration
            item = iws.realms.get(realmName);

            // is there a registered realm with this name?
            if (item == null) {
                // realm was not registered, just exit
                return null;
            }

            // get the realm declaration string
            String realmDef = (String)item;

            // A declaration has the form class name, optionally followed by '?' and parameters.
            // For example, "pkg.MyRealm?x=1" loads class "pkg.MyRealm" with parameters decoded
            // from "x=1". The realm is cached only after init returns. A failing init is therefore
            // not remembered, and the next call tries again. An unregistered name returns null, so
            // callers must check for it.
            Hashtable config;

            // check whether the realm declaration string has parameters
            int qpos = realmDef.indexOf('?');

            // analyze the query string of the realm declaration
            if (qpos == -1) {
                // it doesn't have parameters
                config = new Hashtable();
            }
            else {
                // get the parameters
                config = Utils.decodeParameters(realmDef.substring(qpos + 1));

                // adjust the real declaration to the class name only
                realmDef = realmDef.substring(0, qpos);
            }

            // load the realm
            Realm realm = (Realm)Class.forName(realmDef).newInstance();

            // initialize it
            realm.init(config);

            // remember the loaded realm
            loadedRealms.put(realmName, realm);

            // return the realm for future use
            return realm;
        }
    }

    /**
     * Unloads a realm specified by it's name.
     *
     * @param realmName realm name to be unloaded
     *
     * @exception Exception if something fails during unload
     */
    public static void unloadRealm(String realmName) throws Exception {
        // lookup the Realm
        Object item = loadedRealms.remove(realmName);

        // not found ? then skip this
        if (item == null) {
            // Names that were never loaded or are already unloaded are ignored. The entry is
            // removed before destroy, so a later loadRealm builds a fresh instance.
            return;
        }

        // adjust to Realm
        Realm realm = (Realm)item;

        // destroy the realm
        realm.destroy();
    }

    /**
     * Returns true if a realm with a name specified is loaded.
     *
     * @param realmName realm name to be checked
     */
    public static boolean isRealmLoaded(String realmName) {
        // This reports only realms that have been loaded, not those that are merely registered.
        return loadedRealms.containsKey(realmName);
    }

    /**
     * Destroys all loaded realms and forgets them, so a later loadRealm builds fresh ones.
     */
    protected static void unloadAll() {
        // nothing to do without a table
        if (loadedRealms == null) {
            return;
        }

        // lock the loadedRealms table and all other accesses of it
        synchronized (loadedRealms) {
            // now get all realms one-by-one and destroy them
            Enumeration realms = loadedRealms.elements();

            // process realms
            while (realms.hasMoreElements()) {
                // destroy the realm
                try {
                    // get the next realm
                    Realm realm = (Realm)realms.nextElement();

                    // A failing destroy is logged and the loop goes on, so the remaining realms
                    // are still destroyed.
                    realm.destroy();
                }
                catch (Exception e) {
                    // log error occurred
                    iws.logger.log(e);
                }
            }

            // forget the destroyed realms
            loadedRealms.clear();
        }
    }

    /**
     * Returns the longest resource key that the <code>path</code> starts with.
     *
     * @param path to be parsed
     *
     * @return null on failure or the resource key found
     */
    protected static String findResourceKey(String path) {
        // find resource key starting with path, then reducing it by right slash
        while (iws.resources.get(path) == null) {
            // is the path ending with /
            if (path.endsWith("/")) {
                // adjust the path and ignore this '/'
                path = path.substring(0, path.length() - 1);
            }
            else {
                // find the last occurence of '/'
                int pos = path.lastIndexOf('/');

                // if no '/' just return null
                if (pos == -1) {
                    // The walk tries each parent with and without its trailing slash. For example,
                    // "/a/b" tries "/a/b", "/a/", "/a", "/", "", and then gives null. The path
                    // must not be null, because Hashtable.get rejects null keys.
                    return null;
                }

                // find the lowest directory
                path = path.substring(0, pos + 1);
            }
        }

        // return the resulting path
        return path;
    }

    /**
     * Returns the resource assigned to the <code>path</code> or to its closest parent.
     *
     * @param path to be parsed
     *
     * @return null on failure or resource located for the <code>path</code>
     */
    protected static String lookupResource(String path) {
        // find resource key starting with path, then reducing it by right slash
        while (true) {
            // The walk is the same as in findResourceKey, but this returns the stored value rather
            // than the key that matched.
            Object item = iws.resources.get(path);

            // resource was located? then return it
            if (item != null) {
                // Resource values are cast to String, so the resources table must hold only
                // Strings.
                return (String)item;
            }

            // is the path ending with /
            if (path.endsWith("/")) {
                // adjust the path and ignore this '/'
                path = path.substring(0, path.length() - 1);
            }
            else {
                // find the last occurence of '/'
                int pos = path.lastIndexOf('/');

                // if no '/' just return null
                if (pos == -1) {
                    return null;
                }

                // find the lowest directory
                path = path.substring(0, pos + 1);
            }
        }
    }
}
