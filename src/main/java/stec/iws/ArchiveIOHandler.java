/*
 * Presents one entry of the archive at iws.basePath through the IOHandler calls, as a file, a
 * folder or neither. Each query reopens the archive through entries() and scans its whole entry
 * list, so nothing is cached and every answer reflects the archive on disk at that moment. A name
 * is a file when a non-directory entry has exactly that name, and a folder when some entry name
 * starts with it plus '/'. The empty name is the root, which isDirectory reports as a folder
 * without looking at the archive.
 */
package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An IOHandler backed by an entry of the .jar or .zip archive named by
 * iws.basePath. Folders need no entries of their own: a name is a folder when
 * other entries lie below it.
 */
public class ArchiveIOHandler implements IOHandler
{
    private static final String copyrightNotice =
    "Copyright (c) 1998-2001 Acme Software. All rights reserved.";

    // entry name with '/' separators, no leading or trailing '/'; "" is the archive root
    protected String entry;

    public ArchiveIOHandler(String path)
    {
        // One leading and one trailing '/' are stripped after normalizing, to give the form the
        // field comment states.
        entry = Utils.normalizeUriPath(path.replace(File.separatorChar, '/'));
        if (entry.startsWith("/"))
            entry = entry.substring(1);
        if (entry.endsWith("/"))
            entry = entry.substring(0, entry.length() - 1);
    }

    // the entries of the archive, none when it cannot be read
    private static Vector entries()
    {
        Vector entries = new Vector();
        // A missing or unreadable archive yields an empty vector instead of an exception, so
        // callers then see no file and, except at the root, no folder.
        try
        {
            ZipFile zip = new ZipFile(iws.basePath);
            try
            {
                for (Enumeration e = zip.entries(); e.hasMoreElements(); )
                    entries.addElement(e.nextElement());
            }
            finally
            {
                zip.close();
            }
        }
        catch (IOException e)
        {
        }
        return entries;
    }

    // the archive entry of this file, or null
    private ZipEntry getEntry()
    {
        Vector entries = entries();
        for (int i = 0; i < entries.size(); i++)
        {
            ZipEntry e = (ZipEntry)entries.elementAt(i);
            // Directory entries are skipped, so only a file entry can match; a name without one
            // gives null.
            if (!e.isDirectory() && e.getName().equals(entry))
                return e;
        }
        return null;
    }

    public InputStream getInputStream() throws IOException
    {
        ZipFile zip = new ZipFile(iws.basePath);
        try
        {
            ZipEntry e = getEntry();
            if (e == null)
                throw new FileNotFoundException(getCanonicalPath());
            // The bytes are read whole so the returned stream stays usable after the finally block
            // closes the archive; a missing entry has already thrown FileNotFoundException naming
            // the canonical path.
            return new ByteArrayInputStream(zip.getInputStream(e).readAllBytes());
        }
        finally
        {
            zip.close();
        }
    }

    public String getItem() throws IOException
    {
        return Utils.getItem(this);
    }

    public long lastModified()
    {
        ZipEntry e = getEntry();
        // Folders and the root have no file entry, so they report the archive file's own
        // modification time.
        return e == null ? new File(iws.basePath).lastModified() : e.getTime();
    }

    public long length()
    {
        ZipEntry e = getEntry();
        // ZipEntry.getSize gives -1 when the size is unknown; a name with no file entry gives 0.
        return e == null ? 0L : e.getSize();
    }

    public boolean exists()
    {
        return isFile() || isDirectory();
    }

    public String[] list()
    {
        if (!isDirectory())
            return null;
        // Only the first name part below the prefix is kept and duplicates are dropped: with entry
        // "img" and entries "img/a.gif", "img/sub/b.gif" and "img/sub/c.gif" the result is
        // "a.gif", "sub".
        String prefix = entry.length() == 0 ? "" : entry + "/";
        Vector entries = entries();
        Vector names = new Vector();
        for (int i = 0; i < entries.size(); i++)
        {
            String name = ((ZipEntry)entries.elementAt(i)).getName();
            if (name.startsWith(prefix) && name.length() > prefix.length())
            {
                name = name.substring(prefix.length());
                int slash = name.indexOf('/');
                if (slash != -1)
                    name = name.substring(0, slash);
                if (!names.contains(name))
                    names.addElement(name);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public String getCanonicalPath() throws IOException
    {
        return entry.length() == 0 ? iws.basePath : iws.basePath + File.separator + entry;
    }

    public boolean isDirectory()
    {
        if (entry.length() == 0)
            return true;
        Vector entries = entries();
        for (int i = 0; i < entries.size(); i++)
        {
            // Testing with the trailing '/' keeps "img" from matching "images/x.gif".
            if (((ZipEntry)entries.elementAt(i)).getName().startsWith(entry + "/"))
                return true;
        }
        return false;
    }

    public boolean isFile()
    {
        return getEntry() != null;
    }

    public boolean isAbsolute()
    {
        return true;
    }
}
