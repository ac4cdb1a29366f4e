package stec.iws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is a default implementetion <code>IOHandler</code> interface,
 * backed by a file of the file system.
 **/
public class FileIOHandler implements IOHandler
{
    private static final String copyrightNotice =
    "Copyright (c) 1998-2001 Acme Software. All rights reserved.";

    protected File file;

    /**
     * Constructs FileIOHandler and initializes it using the specified
     * String containing the path.
     */
    public FileIOHandler(String path)
    {
        // Building a File does not touch the file system. A missing file shows up later as length
        // 0, lastModified 0 or an exception from getInputStream.
        file = new File(path);
    }

    /**
     * Constructs FileIOHandler and initializes it using the specified
     * parent String and the specified child String.
     *<p>
     * The child argument is taken to be a pathname relative to the parent
     * directory.
     */
    public FileIOHandler(String parent, String relpath)
    {
        file = new File(parent, relpath);
    }

    /**
     * Constructs a FileIOHandler using a parent FileIOHandler and the
     * specified child String.
     *<p>
     * The child argument is taken to be a pathname relative to the parent
     * directory.
     */
    public FileIOHandler(IOHandler parent, String relpath)
    {
        // The parent must itself be a FileIOHandler, otherwise this cast throws
        // ClassCastException.
        file = new File(((FileIOHandler)parent).file, relpath);
    }

    // Wrapped and Overridden Interface methods

    /**
     * Creates a new <code>FileInputStream</code> for the file of this
     * <code>IOHandler</code> object.
     *
     * @exception FileNotFoundException if the specified file does not exists
     * @see FileInputStream
     * @see IOHandler#getInputStream
     */
    public InputStream getInputStream() throws IOException
    {
        // may throw FileNotFoundException
        return new FileInputStream(file);
    }

    /**
     * Gets the item to which this <code>IOHandler</code>
     * object corresponds.
     *
     * @see IOHandler#getItem
     */
    public String getItem() throws IOException
    {
        return Utils.getItem(file);
    }

    /**
     * Gets the time that the file denoted by this this object
     * was last modified. The value is returned in the form of milliseconds
     * since January 1, 1970, 00:00:00 GMT.
     *
     * @return a long value representing the time the file was last modified
     *          or 0 if the file does not exist or if an I/O error occurs.
     * @see IOHandler#lastModified
     */
    public long lastModified()
    {
        // A file that has disappeared reports 0. FileCache compares this value, so the deleted
        // file no longer matches its cached entry.
        return file.lastModified();
    }

    /**
     * Gets the length of the file denoted by this <code>IOHandler</code>
     * object.
     *
     * @return the length of the file denoted by this object;
     * 0 if the file does not exist.
     * @see IOHandler#length
     */
    public long length()
    {
        return file.length();
    }

    /**
     * Tests whether the file denoted by this this object exists.
     *
     * @return <code>true</code> if and only if the file specified by this
     * object exists; <code>false</code> otherwise.
     * @see IOHandler#exists
     */
    public boolean exists()
    {
        return file.exists();
    }

    /**
     * Returns an array of strings representing the contents of the
     * directory denoted by this abstract pathname.  If this pathname is
     * not a directory, or if an I/O error occurs, <code>null</code> is
     * returned.
     *
     * <p> No ordering is guaranteed on the set of file names in the directory.
     * No distinction is made between file names and directory names.
     *
     * @return  An array of strings representing the contents of this directory.
     * @see IOHandler#list
     */
    public String[] list()
    {
        // This returns null for anything that is not a readable directory, so callers must check
        // for null.
        return file.list();
    }

    /**
     * Gets the canonical pathname string of this file.  If the file system
     * cannot provide it, the path is canonicalized by {@link Utils}.
     *
     * @return A string representing the canonical path of this file.
     * @see IOHandler#getCanonicalPath
     */
    public String getCanonicalPath() throws IOException
    {
        try
        {
            // FileCache keys its entries by this string, so handlers that reach the same file
            // through different paths share one entry.
            return file.getCanonicalPath();
        }
        catch (Exception e)
        {
            // Any failure of the file system lookup falls back to a purely textual canonical form,
            // so a path string is still returned.
            return Utils.canonicalizePath(file.getPath());
        }
    }

    /**
     * Tests whether the file denoted by this this object is a directory.
     *
     * @return True if this file is a directory, false otherwise
     * @see IOHandler#isDirectory
     */
    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    /**
     * Tests whether the file denoted by this object is a normal file.
     *
     * @return True if this file is a normal file, false otherwise
     * @see IOHandler#isFile
     */
    public boolean isFile()
    {
        return file.isFile();
    }

    /**
     * Tests whether the pathname of this object is absolute.
     *
     * @return True if this pathname is absolute, false otherwise
     * @see IOHandler#isAbsolute
     */
    public boolean isAbsolute()
    {
        return file.isAbsolute();
    }
}
