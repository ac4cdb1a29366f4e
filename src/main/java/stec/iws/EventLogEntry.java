/*
 * Holds one event log record: its timestamp and message text.
 */
package stec.iws;

public class EventLogEntry {

    private static final String COPYRIGHT =
    "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    public long   timestamp;
    public String message;
}
