/*
 * Base class for loggers: it filters access, event and error entries by the global iws flags and
 * sends each one to a subclass's output overload. With an interval of 0, entries are written at
 * once on the caller's thread. Otherwise they are queued, and a thread running run() polls the
 * queue every interval milliseconds and drains it. destroy() writes whatever is still queued.
 */
package stec.iws;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

import stec.util.LocalStrings;

//------------------------------------------------------------------------------------------
// Description: This class is the base class for all loggers.
//------------------------------------------------------------------------------------------
public abstract class Logger implements Runnable {

  private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

  private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

  /**
   * Used only when interval is non-zero; log methods add to it and flush() removes from it.
   */
  private LogQueue queue = new LogQueue();
  private Hashtable settings;
  /**
   * Polling period in milliseconds; 0 means each entry is written synchronously by the log call
   * itself.
   */
  protected int interval;

  public void init(Hashtable settings) throws Exception {
    this.settings = settings;

    Object o = settings.get("interval");
    if (o == null) {
      interval = 0;
    }
    else {
      // Settings values are String arrays and only the first element is read; a blank value means
      // synchronous logging.
      String s = ((String[])(o))[0].trim();
      if (s.length() == 0) interval = 0;
      else {
        try {
          // For example "20" parses to 20 and is raised to 50 below, "-5" also becomes 50, and "0"
          // stays 0.
          interval = Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
          // A non-numeric interval fails init with a localized error naming logger.ini, the key
          // and the bad value.
          throw new Exception(localStrings.getLocalString(
              "err.config_must_be_numeric", "logger.ini", "interval", s));
        }
        // enforce a minimum polling interval of 50 ms
        if ((interval < 50) && (interval != 0)) interval = 50;
      } //~end-else-block
    } //~end-else-block
  } //~end-method

  public void run() {
    // With interval 0 there is nothing to poll, because the log methods call dispatch directly.
    if (interval == 0) return;

    // Sleeps while the queue is empty, rechecking iws.shuttingDown after each sleep so the loop ends without
    // a final flush; destroy() drains what is left.
    while (! iws.shuttingDown) {
      while (queue.size() == 0) {
        try { Thread.sleep(interval); } catch (InterruptedException e) {}
        if (iws.shuttingDown) return;
      }
      flush();
    } //~end-while
  } //~end-method

  /**
   * Polls until the queue is empty, so entries added while draining are written in the same pass,
   * oldest first; being synchronized, runs from run() and destroy() cannot interleave.
   */
  private synchronized void flush() {
    try {
      while (true) {
        Object o = queue.poll();
        if (o == null) break;
        dispatch(o);
      } //~end-while
    }
    catch (Exception x) {
      x.printStackTrace(System.err);
    }
  } //~end-method

  /**
   * Errors from output are caught here and printed to stderr, so one failing entry does not stop
   * flush() from writing the rest.
   */
  private synchronized void dispatch(Object o) {
    try {
      if (o instanceof AccessLogEntry) output((AccessLogEntry)o);
      else if (o instanceof EventLogEntry) output((EventLogEntry)o);
           else output((ErrorLogEntry)o);
    }
    catch (Exception x) {
      x.printStackTrace(System.err);
    }
  } //~end-method

  public abstract void output(AccessLogEntry p) throws Exception;
  public abstract void output(EventLogEntry p) throws Exception;
  public abstract void output(ErrorLogEntry p) throws Exception;

  public void destroy() {
    flush();
  } //~end-method

  public void log(AccessLogEntry p) {
    // Each entry kind is gated by its own flag (iws.logAccess, iws.logEvents, iws.logErrors); a disabled kind is dropped,
    // not queued.
    if (! iws.logAccess) return;

    if (interval == 0) dispatch(p);
    else queue.add(p);
  } //~end-method

  public void log(String message) {
    if (! iws.logEvents) return;

    EventLogEntry event = new EventLogEntry();
    event.timestamp = System.currentTimeMillis();
    event.message = message;
    if (interval == 0) dispatch(event);
    else queue.add(event);
  } //~end-method

  public void log(Throwable t, String message) {
    if (! iws.logErrors) return;

    // Unwraps nested reflection wrappers so the logged error is the exception the invoked method
    // actually threw.
    while (t instanceof InvocationTargetException)
        t = ((InvocationTargetException)t).getTargetException();

    ErrorLogEntry event = new ErrorLogEntry();
    event.timestamp = System.currentTimeMillis();
    event.error = t;
    event.message = message;
    if (interval == 0) dispatch(event);
    else queue.add(event);
  } //~end-method

  public void log(Throwable t) { log(t, ""); }

  /**
   * FIFO of pending entries; every method is synchronized because logging threads add while the
   * polling thread polls.
   */
  class LogQueue {
    private Vector entries = new Vector();

    synchronized void add(Object o) {
      entries.addElement(o);
    } //~end-method

    synchronized Object poll() {
      if (entries.size() > 0) {
        Object o = entries.elementAt(0);
        entries.removeElementAt(0);
        return o;
      }
      else return null;
    } //~end-method

    synchronized int size() {
      return entries.size();
    } //~end-method
  } //~end-class

} //~end-class
