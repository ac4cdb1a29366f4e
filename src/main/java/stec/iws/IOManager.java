package stec.iws;

import java.io.File;
import java.io.IOException;

/**
 * Hands out the IOHandler for a path: an ArchiveIOHandler for a path inside the
 * .jar or .zip archive the server runs from, a FileIOHandler otherwise.
 */
public class IOManager
{
    private static final String copyrightNotice =
    "Copyright (c) 1998-2001 Acme Software. All rights reserved.";

    /** The handler of an absolute path. */
    public static IOHandler getHandler(String path) throws IOException
    {
        // The separator test keeps a sibling such as basePath + "x" outside the archive. basePath
        // itself maps to entry "", the archive root.
        if (iws.isArchive && (path.equals(iws.basePath)
                              || path.startsWith(iws.basePath + File.separator)))
            return new ArchiveIOHandler(path.substring(iws.basePath.length()));
        return new FileIOHandler(path);
    }

    /** The handler of rel below base; base is usually iws.basePath. */
    public static IOHandler getHandler(String base, String rel) throws IOException
    {
        // Only an exact match of base reaches the archive, and rel is then taken from its root.
        if (iws.isArchive && base.equals(iws.basePath))
            return new ArchiveIOHandler(rel);
        return new FileIOHandler(base, rel);
    }

    /** The handler of rel below parent, of the same kind as parent. */
    public static IOHandler getHandler(IOHandler parent, String rel) throws IOException
    {
        if (parent instanceof ArchiveIOHandler)
            return new ArchiveIOHandler(((ArchiveIOHandler)parent).entry + "/" + rel);
        return new FileIOHandler(parent, rel);
    }
}
