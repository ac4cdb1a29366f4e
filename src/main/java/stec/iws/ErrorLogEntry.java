/*
 * Holds one error log record: when it happened, the error thrown and its message.
 */
package stec.iws;

public class ErrorLogEntry {

    private static final String COPYRIGHT =
    "Copyright (c) 1998-2001 Example Software. All rights reserved.";

	public long      timestamp;
    public Throwable error;
    public String    message;
}
