/*
 * Wraps a connection's socket stream for one request at a time and counts the bytes taken from it.
 * The protected methods read the raw source without a body limit, and Request uses them to read
 * the request line and headers. The public ServletInputStream methods cap each read at remaining,
 * the body length set by setContentLength after the headers, and report end of stream once it
 * reaches zero or below. close does nothing, so a servlet that closes this stream leaves the
 * socket open.
 */
package stec.iws;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class RequestInputStream extends ServletInputStream
{
  private static final String copyright = "Copyright (c) 1998-2001 Sampleware. All rights reserved.";

  private Request request;
  private InputStream source;
  /**
   * Total bytes taken from the source since setSource, headers included.
   */
  private long bytesRead;
  /**
   * Body bytes still allowed; zero or less means end of body, including the -1 used for an unknown
   * length.
   */
  private long remaining;

  public RequestInputStream (Request request)
  {
    this.request = request;
  }

  protected void setSource (InputStream source)
  {
    this.source = source;
    // Zeroing remaining means no body can be read until setContentLength is called.
    this.bytesRead = 0L;
    this.remaining = 0L;
  }
  
  protected int readByte ()
    throws IOException
  {
    int b = source.read ();
    if (b != -1)
      this.bytesRead++;
    return b;
  }

  protected int readBuffer (byte b[])
    throws IOException
  {
    return readInto (b, 0, b.length);
  }

  protected int readInto (byte b[], int offset, int length)
    throws IOException
  {
    int bytesCount = source.read (b, offset, length);
    if (bytesCount > 0)
        this.bytesRead += bytesCount;
    return bytesCount;
  }
  
  protected long skipBytes (long n)
    throws IOException
  {
    long bytesSkipped = source.skip (n);
    if (bytesSkipped > 0)
      this.bytesRead += bytesSkipped;
    return bytesSkipped;
  }
  
  private static byte[] growArray (byte a[], int size)
  {
    byte temp[] = new byte[a.length+size];
    System.arraycopy (a, 0, temp, 0, a.length);
    return temp;
  }
  
  /**
   * Collects bytes until a '\n' and returns the line without its "\n" or "\r\n", so "Host: a\r\n"
   * gives "Host: a". It returns null only when nothing was read; a partial line cut off by the
   * limit or by end of stream is returned without stripping.
   */
  protected String readTextLine (long limit)
    throws IOException
  {
    int increment = 1024;
    byte b[] = new byte[increment];
    int startPos = 0;
    int avail = increment;
    int bytesReadNow;

    while (startPos < limit && (bytesReadNow = readLineBytes (b, startPos, (int)Math.min (avail, limit - startPos))) != -1)
    {
      // Zero-byte reads are retried.
      if (bytesReadNow <= 0)
        continue;
      startPos += bytesReadNow;
      if (b[startPos-1] != '\n') // no line end yet
      {
        // The buffer grows by 1024 when fewer than 128 bytes are free: after 900 bytes avail is
        // 124, so the array becomes 2048 bytes and avail becomes 1148.
        if ((avail -= bytesReadNow) < (increment >> 3))
        {
          avail += increment;
          b = growArray (b, increment);
        }
      }
      else // line end
      {
        startPos--;
        return new String (b, 0, startPos > 0 && b[startPos-1] == '\r' ? startPos - 1 : startPos);
      }
    }
    return startPos == 0 ? null : new String (b, 0, startPos);
  }

  protected int readLineBytes (byte b[], int offset, int length)
    throws IOException
  {
    int bytesRead = Utils.readLine (this.source, b, offset, length);
    if (bytesRead > 0)
        this.bytesRead += bytesRead;
    return bytesRead;
  }
  
  protected void setContentLength (long length)
  {
    this.remaining = length;
  }
  
  // ServletInputStream APIs

  public int read ()
    throws IOException
  {
    if (this.remaining <= 0)
      return -1;
    int b = readByte ();
    // An early end of stream zeroes remaining, so later reads return -1 at once.
    if (b == -1)
      this.remaining = 0L;
    else
      this.remaining--;
    return b;
  }

  public int read (byte b[])
    throws IOException
  {
    return read (b, 0, b.length);
  }

  public int read (byte b[], int offset, int length)
    throws IOException
  {
    if (this.remaining <= 0)
      return -1;
    // The request is clipped to the body, so with 10 bytes remaining a 4096-byte read asks for at
    // most 10.
    if (length > this.remaining)
      length = (int)this.remaining;
    int bytesRead = readInto (b, offset, length);
    if (bytesRead == -1)
      this.remaining = 0L;
    else
      this.remaining -= bytesRead;
    return bytesRead;
  }
  
  public long skip (long n)
    throws IOException
  {
    // Returns 0 rather than -1 once the body is used up.
    if (this.remaining <= 0)
      return 0L;
    if (n > this.remaining)
      n = this.remaining;
    long bytesSkipped = skipBytes (n);
    if (bytesSkipped > 0)
      this.remaining -= bytesSkipped;
    return bytesSkipped;
  }
  
  public String readLine ()
    throws IOException
  {
    if (this.remaining <= 0)
      return null;
    // The bytes consumed are measured through bytesRead, so the line terminator counts: "ab\r\n"
    // lowers remaining by 4, not 2.
    long start = this.bytesRead;
    String line = readTextLine (this.remaining);
    if (line == null)
      this.remaining = 0L;
    else
      this.remaining -= this.bytesRead - start;
    return line;
  }

  public int readLine (byte b[], int offset, int length)
    throws IOException
  {
    if (this.remaining <= 0)
      return -1;
    if (length > this.remaining)
      length = (int)this.remaining;
    int bytesRead = readLineBytes (b, offset, length);
    if (bytesRead == -1)
      this.remaining = 0L;
    else
      this.remaining -= bytesRead;
    return bytesRead;
  }
  
  public void close ()
    throws IOException
  {
  }
  
  public long getBytesRead ()
  {
    return this.bytesRead;
  }
  
  public long getBytesAvailable ()
  {
    return this.remaining;
  }
  
  public InputStream getInputStream ()
  {
    // Gives the raw source, whose reads bypass both the body limit and the byte count.
    return this.source;
  }
}
