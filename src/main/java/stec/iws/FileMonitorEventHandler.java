package stec.iws;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import stec.util.LocalStrings;

/**
 * This class is a monitor event handler which logs the events to a file.
 */
public class FileMonitorEventHandler
    extends MonitorEventHandler
{
    private static final String copyrightNotice =
    "Copyright (c) 1998-2001 Acme Software. All rights reserved.";

    private static LocalStrings strings =
        new LocalStrings("stec.iws.LocalStrings");

    /**
     * The stream is null until openLog runs, and destroy sets it back to null.
     */
    private PrintStream out = null;

    private int rolloverMode; // 0 = none, 1 = daily, 2 = weekly, 3 = monthly
    private String baseDir;
    private Calendar day;

    /**
     * Initializes the FileMonitorEventHandler.
     *
     * <table border="1" cellspacing="2">
     * <tr><th align="left" nowrap width=10%>
     *  <th align="center" > Property
     *                              </th>
     *  <th align="center" width=5%> Required
     *                               </th>
     *  <th align="center" nowrap width=10%> Default
     *                                       </th>
     *  <th align="center" width=30%> Description</th>
     *  <th align="center" width=30%> Example</th>
     * <tbody>
     * <tr valign=top><td align=left> log_rollover_interval</td>
     *  <td align=center>N</td>
     *  <td align=center>weekly</td>
     *  <td align=left>The interval when the logs rollover.
     *  Valid values are: 'daily' or 'd' - rollover occurs at midnight each day;
     *  'weekly' or 'w' - rollover occurs at midnight each Sunday;
     *  'monthly' or 'm' - rollover occurs at midnight on the first day of
     *  each month;
     *  'none' or 'n' - no date is added to the log file name.
     *                                </td>
     *  <td align=left> log_rollover_interval=d</td>
     * <tr><td align=left> basedir</td>
     *  <td align=center>N</td>
     *  <td align=center>./logs</td>
     *  <td align=left>The directory for logs.
     *                                </td>
     *  <td align=left> basedir=c:/temp</td>
     * </table>
     */
    public void init(Hashtable args)
        throws Exception
    {
        try {
            super.init(args);

            // log_rollover_interval
            Object mode = args.get("log_rollover_interval");
            if (mode == null)
            {
                // When the argument is absent, the rollover is weekly.
                rolloverMode = 2;
            }
            else
            {
                // Only the first element of the String array is used, compared without regard to
                // case.
                String modestr = ((String[])mode)[0].toLowerCase();
                if (modestr.equals("daily") || modestr.equals("d"))
                {
                    rolloverMode = 1;
                }
                else if (modestr.equals("weekly") || modestr.equals("w"))
                {
                    rolloverMode = 2;
                }
                else if (modestr.equals("monthly") || modestr.equals("m"))
                {
                    rolloverMode = 3;
                }
                else if (modestr.equals("none") || modestr.equals("n"))
                {
                    rolloverMode = 0;
                }
                else
                {
                    // The message names monitor_event_handler_log_rollover_interval, the key
                    // reported for this handler.
                    throw new Exception(strings.getLocalString("err.invalid",
                    "monitor_event_handler_log_rollover_interval",
                    modestr));
                }
            }

            // Base directory
            Object baseDirParam = args.get("basedir");
            if (baseDirParam == null)
                baseDir = "./logs";
            else
                baseDir = ((String[]) baseDirParam)[0];

            // Resolve the base directory through the server
            baseDir = iws.getWorkDirectory(baseDir);

            Calendar now = currentPeriodStart();
            openLog(now);

        } catch (Exception e) {
            // On failure, destroy closes any open file and also runs super.destroy before the
            // exception is rethrown.
            destroy();
            throw e;
        }
    }

    /**
     * Closes the log file of this handler
     */
    public synchronized void destroy()
    {
        try
        {
            // close monitor log file
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch(Exception ignore) {}
                out = null;
            }
        }
        finally
        {
            super.destroy();
        }
    }

    private String formatSuffix(Calendar when)
    {
        String suffix;
        if (rolloverMode == 0)
            suffix = "";
        else
        {
            SimpleDateFormat format =
                new SimpleDateFormat("yyyyMMdd",Locale.US);
            suffix = format.format(when.getTime()) + "_";
        }
        return suffix;
    }

    private void openLog(Calendar when)
        throws IOException
    {
        this.day = when;

        String suffix = formatSuffix(this.day);

        // The previous period's stream is closed before the new file replaces it.
        if (out != null)
            out.close();

        // The file is opened in append mode, so reopening within a period keeps earlier lines.
        out = new PrintStream(new BufferedOutputStream(
            new FileOutputStream(Utils.canonicalizePath
            (Utils.concatPaths(baseDir, suffix + "monitor.log")),
            true)));
    }

    /**
     * Returns a Calendar instance representing the start of the
     * current logging period, for example, the last Sunday.
     */
    private Calendar currentPeriodStart()
    {
        Calendar now = Calendar.getInstance();
        if (rolloverMode == 1)
        {
            now.set(now.get(now.YEAR), now.get(now.MONTH),
            now.get(now.DAY_OF_MONTH), 0, 0, 0);
        }
        else if (rolloverMode == 3)
        {
            now.set(now.get(now.YEAR), now.get(now.MONTH),
            1, 0, 0, 0);
        }
        else
        {
            // Weekly mode, and also mode 0, rounds back to Sunday (DAY_OF_WEEK 1). For example,
            // Friday (6) the 3rd gives 3 - 6 + 1 = -2, which rolls leniently into the previous
            // month.
            now.set(now.get(now.YEAR), now.get(now.MONTH),
            now.get(now.DAY_OF_MONTH) -
            now.get(now.DAY_OF_WEEK) + 1, 0, 0, 0);
        }
        return now;
    }

    /**
     * Returns true if this is a new day different than the given day,
     * false otherwise.
     */
    private boolean isDifferentDay(Calendar day, Calendar when)
    {
        // Both arguments are period starts, so a change is seen only when the period itself moves.
        if (when.get(when.YEAR) != day.get(day.YEAR))
            return true;
        if (when.get(when.MONTH) != day.get(day.MONTH))
            return true;

        // Check that they are not only in the same month, but the same day
        if (when.get(when.DAY_OF_MONTH) != day.get(day.DAY_OF_MONTH))
            return true;
        return false;
    }

    /**
     * Processes an event relating to the monitor.
     * @param timestamp the time of the event
     * @param category the category that the event belongs to
     * @param description a description of the event
     */
    public void processEvent(long timestamp, String category,
    String description)
        throws Exception
    {
        Calendar now = currentPeriodStart();
        // The log is reopened under the new suffix before the first line of a new period.
        if (isDifferentDay(this.day, now))
            openLog(now);
        out.print("[");
        out.print(new Date(timestamp).toString());
        // Each line has the form "[date]: category: description".
        out.print("]: ");
        out.print(category);
        out.print(": ");
        out.println(description);
        out.flush();
    }
}
