package stec.iws;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import stec.lang.QuickSort;

/**
 * A FileCache implements an in-memory cache of the contents of a set of files.
 *
 * <p>The first access to a file reads its contents through its
 * {@link IOHandler}.  Later accesses return the cached data, as long as the
 * file's last modified time and length have not changed.
 *
 * <p>The cache never holds more bytes than its capacity.  When room is needed
 * for a new file, the least recently accessed entries are flushed first.
 *
 * <p>The {@link #canCache} method tells whether a file is small enough to fit
 * into the cache at all.
 *
 * @see FileIOHandler
 */
public class FileCache
{
    private static final String copyrightNotice =
    "Copyright (c) 1998-2001 Acme Software. All rights reserved.";

    /***************************************************************************
     * CacheEntry connects a path to its cached data.
     **************************************************************************/
    class CacheEntry
    {
        String path;        // canonical path of the cached file
        long lastAccess;    // time of last access
        byte[] data;        // cached file contents
        long lastModified;  // last modified
    }

    /**
     * Invariant: usedBytes is the sum of data.length over all entries, and entriesByPath and
     * entryList always hold the same entries.
     */
    private int maxBytes;   // maximum size of cached data
    private int usedBytes;  // size of cached data in bytes
    private Hashtable entriesByPath; // Paths on records
    private Vector entryList;        // List of records

    /**
     * Creates a file cache with the specified limit.
     *
     * <p>Each cache entry consists of a {@link CacheEntry} object.
     * Entry = <code>{path, data, lastAccess, lastModified}</code>.  Where:
     * <ul>
     *  <li> <code>path</code> is the canonical path of the file.
     *  <li> <code>data</code> is a byte[] array representing the file
     *       contents.
     *  <li> <code>lastAccess</code> is the time of the last access, used for
     *       LRU tracking of file access.
     *  <li> <code>lastModified</code> is time
     *       when cached file has been modified.
     * </ul>
     */
    public FileCache(int maxBytes)
    {
        usedBytes = 0;
        entriesByPath = new Hashtable();
        entryList = new Vector();

        this.maxBytes = maxBytes;
    }

    /**
     * Gets the size in bytes of data currently stored in this cache.
     */
    public synchronized int size()
    {
        return usedBytes;
    }

    /**
     * Gets the maximum capacity of this file cache in bytes
     */
    public synchronized int capacity()
    {
        return maxBytes;
    }

    /**
     * Gets the number of bytes available for this cache to allocate, and
     * returns it. This is maxBytes minus the size of the cache.
     */
    public synchronized int available()
    {
        return maxBytes - usedBytes;
    }

    /**
     * Expands or contracts the cache size so that the maximum is the given
     * number.
     * If it contracts, it will decrease the currently used number to satisfy
     * this requirement.
     */
    public synchronized void resize(int maxBytes)
    {
        // This runs before maxBytes is replaced, because makeRoom measures free space against the
        // old limit. For example, with a limit of 100, 90 bytes used and a new limit of 60,
        // makeRoom(40) flushes until 100 - used >= 40, so at most 60 bytes stay.
        if (maxBytes < this.maxBytes)
            makeRoom(this.maxBytes - maxBytes);
        this.maxBytes = maxBytes;
    }

    /**
     * Tests whether the file of the given handler can be cached by this cache.
     * This method checks to see if the length is more than the
     * entire cache capacity, and returns true or false accordingly.
     *
     * @param handler the handler of the file
     */
    public synchronized boolean canCache(IOHandler handler)
    {
        // A file whose length is exactly maxBytes still fits.
        if (handler.length() > maxBytes)
            return false;
        return true;
    }

    /**
     * Removes the given path from the cache (if it is there).
     */
    public synchronized void remove(IOHandler handler)
        throws IOException
    {
        String path = handler.getCanonicalPath();
        Object o = entriesByPath.get(path);
        if (o != null)
        {
            CacheEntry entry = (CacheEntry) o;
            if (entry.data != null)
                usedBytes -= entry.data.length;
            entryList.removeElement(entry);
            entriesByPath.remove(path);
        }
    }

    /**
     * The main method of the cache, retrieves the file from the cache if it's
     * there, or retrieves it and stores it if it hasn't been loaded yet.
     * Reloads the cached information, if a file has been modified.
     * <p>
     * Files are invalidated if either their last modified time or the file
     * lengths change.
     *
     * @return null if the file is larger than the capacity of the cache, or
     *         if fewer bytes than its length were read (nothing is cached then).
     * @throws IOException if the file cannot be accessed.
     */
    public synchronized byte[] get(IOHandler handler)
        throws IOException
    {
        String path = handler.getCanonicalPath();
        Object o = entriesByPath.get(path);

        int size = (int)handler.length();
        if (o == null)
        {
            if (size > maxBytes)
                return null;
            // Loading for the first time
            return loadFile(path, handler);
        }
        else
        {
            CacheEntry entry = (CacheEntry) o;

            // If this file has been modified,
            // we reload the cache entry for it.
            if ((handler.lastModified() != entry.lastModified)
                || (size != entry.data.length))
            {
                // Release the stale entry
                usedBytes -= entry.data.length;
                entriesByPath.remove(path);
                entryList.removeElement(entry);
                // The stale entry is released before this check, so a file that has grown past the
                // capacity drops out of the cache and frees its bytes.
                if (size > maxBytes)
                    return null;
                return loadFile(path, handler);
            }
            // Refreshing the access time on every hit is what makes eviction least recently used
            // rather than oldest loaded.
            entry.lastAccess = System.currentTimeMillis();
            return entry.data;
        }
    }

    /*
     * Loads a file and returns it as an array byte, not updating the cache.
     * Returns null if fewer bytes than the file length were read.
     */
    private byte[] readFile(IOHandler handler)
        throws IOException
    {
        BufferedInputStream bis = null;

        try
        {
            bis = new BufferedInputStream(handler.getInputStream());

            int nread;
            int bytesToRead = (int) handler.length();
            byte[] data = new byte[bytesToRead];
            // For a FileIOHandler a single read call must return the whole file. Other handlers
            // are read in a loop until the length is reached or the stream ends. A zero-length
            // file gives an empty array either way.
            if (handler instanceof FileIOHandler)
            {
                nread = bis.read(data);
                bytesToRead -= nread;
            }
            else
            {
                int offset = 0;
                while (bytesToRead > 0)
                {
                    nread = bis.read(data, offset, bytesToRead);
                    if (nread == -1)
                        break;
                    offset += nread;
                    bytesToRead -= nread;
                }
            }
            // A short read yields null, so incomplete content is never stored and get returns
            // null.
            if (bytesToRead != 0)
            {
                data = null;
            }
            return data;
        }
        finally
        {
            // make sure to close the file on exceptions
            if (bis != null)
                bis.close();
        }
    }


    /**
     * loads a file, stores it in the cache and returns it as an array byte.
     */
    private byte[] loadFile(String path, IOHandler handler)
        throws IOException
    {
        byte[] data = readFile(handler);
        if (data == null)
            return null;
        int size = (int) handler.length();
        CacheEntry entry = new CacheEntry();
        entry.data = data;
        entry.lastModified = handler.lastModified();
        entry.path = path;
        entry.lastAccess = System.currentTimeMillis();
        // Room is made only after a successful read, so a failed read evicts nothing. The new
        // entry is not yet in entryList, so it cannot flush itself.
        makeRoom(size);
        usedBytes += size;
        entriesByPath.put(path, entry);
        entryList.addElement(entry);
        return data;
    }

    /*
     * Makes room for size bytes by flushing entries out if necessary,
     * least recently accessed first.
     */
    private void makeRoom(int size)
    {
        // If the entry already fits, the cache skips the copy and sort.
        if (size > maxBytes - usedBytes)
        {
            LruSorter lruSorter = new LruSorter();

            int nObjects = entryList.size();
            CacheEntry[] flushEntries = new CacheEntry[nObjects];
            // The sort and the flushing work on a copy, so removing entries from entryList does
            // not disturb the loop.
            entryList.copyInto(flushEntries);
            flushEntries = lruSorter.sortEntries(flushEntries);
            for (int i=0; i<nObjects; i++)
            {
                // Free space is checked before each flush, so only as many of the oldest entries
                // as needed are dropped. Callers never ask for more than maxBytes, so emptying the
                // cache is always enough.
                if (maxBytes - usedBytes >= size)
                        return;
                CacheEntry entry = flushEntries[i];
                usedBytes -= entry.data.length;
                entryList.removeElement(entry);
                entriesByPath.remove(entry.path);
            }
        }
    }

    // Sorts cache entries by their last access time
    class LruSorter extends QuickSort
    {
        public CacheEntry[] sortEntries(CacheEntry[] valueSet)
        {
            return (CacheEntry[])super.sort(valueSet);
        }

        /**
         * Sorts ascending by lastAccess, so the least recently accessed entry comes first.
         */
        public int compare(Object value1, Object value2)
        {
            CacheEntry a = (CacheEntry)value1;
            CacheEntry b = (CacheEntry)value2;
            return Long.compare(a.lastAccess, b.lastAccess);
        }

        public int count(Object valueSet)
        {
            CacheEntry[] objects = (CacheEntry[])valueSet;
            return objects.length;
        }

        public Object extract(Object valueSet, int index)
        {
            CacheEntry[] objects = (CacheEntry[])valueSet;
            return objects[index];
        }

        public Object replace(Object valueSet, int index, Object newValue)
        {
            CacheEntry[] objects = (CacheEntry[])valueSet;
            objects[index] = (CacheEntry)newValue;
            return objects;
        }
    };
}
