package stec.iws;

import java.io.IOException;
import java.io.InputStream;

/**
 * An item of the server's storage: a file or folder of the file system, or an
 * entry of the archive the server runs from.
 */
public interface IOHandler
{
    public InputStream getInputStream() throws IOException;

    public String getItem() throws IOException;

    public long lastModified();

    public long length();

    public boolean exists();

    /**
     * Lists the names directly below this item, not full paths. Returns null when this item is not
     * a folder.
     */
    public String[] list();

    public String getCanonicalPath() throws IOException;

    public boolean isDirectory();

    public boolean isFile();

    public boolean isAbsolute();
}
