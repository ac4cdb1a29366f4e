/*
 * Throttles monitor notifications per subject. notifyEvent forwards an event to the subclass's
 * processEvent only if it is the first for that subject, or if eventInterval has passed since the
 * last forwarded one. init must run first to set the interval.
 */
package stec.iws;

import java.util.Hashtable;

import stec.util.LocalStrings;

//----------------------------------------------------------------------------
// Description: Basic class for monitor event handler.
//----------------------------------------------------------------------------
public abstract class MonitorEventHandler {

  private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

  private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

  protected Hashtable settings;
  protected long eventInterval;

  /**
   * Time of the last forwarded event per subject, in milliseconds; suppressed events leave it
   * unchanged.
   */
  Hashtable lastEventTimes = new Hashtable();

  public void init(Hashtable settings) throws Exception {
    this.settings = settings;

    Object o = settings.get("event_interval");
    if (o == null) {
      eventInterval = 0;
    }
    else {
      try {
        // The value is in minutes and is not trimmed: "5" gives 300000 ms, negatives become 1
        // minute, and a non-numeric value gives 0, which means no throttling.
        eventInterval = Integer.parseInt(((String[])(o))[0]);
        if ((eventInterval < 1) && (eventInterval != 0)) eventInterval = 1;
        // minutes to milliseconds
        eventInterval *= 60000;
      } //~end-try
      catch (NumberFormatException e) {
        eventInterval = 0;
      } //~end-catch
    } //~end-else-block
  } //~end-method

  public abstract void processEvent(long timestamp, String subject, String message) throws Exception;

  protected void notifyEvent(String subject, String message) throws Exception {
      long now = System.currentTimeMillis();
      Object o = lastEventTimes.get(subject);
      long lastEventTime;
      if (o == null) lastEventTime = -1;
      else lastEventTime = ((Long)o).longValue();
      // With a 1-minute interval and a last event at t=0, an event at t=60000 is dropped and one
      // at t=60001 is forwarded, since the test is strict.
      if ((eventInterval == 0) || (lastEventTime == -1) ||
          (now > lastEventTime + eventInterval)) {
          lastEventTimes.put(subject, new Long(now));
          message = localStrings.getLocalString("msg.monitor_event_handler_message", message);
          processEvent(now, subject, message);
      } //~end-if
  } //~end-method

  public void destroy() { }

} //~end-class
