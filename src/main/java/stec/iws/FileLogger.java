package stec.iws;

import java.io.BufferedOutputStream;
import java.io.CharArrayWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import stec.util.LocalStrings;

/**
 * This class is the version of the OutputStreamLogger which logs to a file.
 */
public class FileLogger
    extends OutputStreamLogger
{
    private static final String copyrightNotice =
    "Copyright (c) 1998-2001 Acme Software. All rights reserved.";

    private static LocalStrings strings =
            new LocalStrings("stec.iws.LocalStrings");

    /**
     * The mode decides both the file name suffix and how currentPeriodStart rounds the time.
     */
    private int rolloverMode; // 0 = none, 1 = daily, 2 = weekly, 3 = monthly
    private String baseDir;

    private Calendar accessDay;
    private Calendar errorDay;
    private Calendar eventDay;

    /**
     * Initializes this FileLogger using the given argument list.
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
     *  'none' or 'n' - no date is added to the log file names.
     *                                </td>
     *  <td align=left> log_rollover_interval=d</td>
     * <tr><td align=left> basedir</td>
     *  <td align=center>N</td>
     *  <td align=center>./logs</td>
     *  <td align=left>The directory for logs.
     *                                </td>
     *  <td align=left> basedir=c:/temp</td>
     * </table>
     *
     * @exception Exception if an error occurs during initialization.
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
                // Argument values are String arrays. Only the first element is used, and it is
                // compared without regard to case.
                String modestr = ((String[]) mode)[0].toLowerCase();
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
                    // An unknown interval fails init. The catch below closes any logs already
                    // opened before rethrowing.
                    throw new Exception(strings.getLocalString("err.invalid",
                        "log_rollover_interval", modestr));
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

            // All three logs start in the same period, so their suffixes agree.
            Calendar now = currentPeriodStart();
            openAccessLog(now);
            openErrorLog(now);
            openEventLog(now);

        } catch (Exception e) {
            // This closes only this class's files and sets the fields to null, then the original
            // exception propagates.
            _destroy();
            throw e;
        }
    }

    private String formatSuffix(Calendar when)
    {
        String suffix;
        // With no rollover the suffix is empty, so every period writes to the same file names.
        if (rolloverMode == 0)
            suffix = "";
        else
        {
            SimpleDateFormat format =
                    new SimpleDateFormat("yyyyMMdd",Locale.US);
            // The suffix is eight digits followed by an underscore, giving names such as
            // YYYYMMDD_access.log.
            suffix = format.format(when.getTime()) + "_";
        }
        return suffix;
    }

    private void openAccessLog(Calendar when)
        throws IOException
    {
        // When access logging is disabled, no file is opened and accessDay stays null.
        if (iws.logAccess)
        {
            accessDay = when;

            String suffix = formatSuffix(accessDay);

            // The previous period's stream is closed before the new file replaces it.
            if (accesslog != null)
                accesslog.close();

            // The file is opened in append mode, so reopening within the same period adds to the
            // existing file instead of truncating it.
            accesslog = new PrintStream(new BufferedOutputStream(
                new FileOutputStream(Utils.canonicalizePath
                (Utils.concatPaths(baseDir, suffix + "access.log")),
                true)));

            // The header is written every time the file is opened, including when appending to an
            // existing file.
            if (accessLogHeaderTemplate != null)
            {
                accesslog.println(convertHeaderToString());
                accesslog.flush();
            }
        }
    }

    private void openErrorLog(Calendar when)
        throws IOException
    {
        if (iws.logErrors)
        {
            errorDay = when;

            String suffix = formatSuffix(errorDay);

            if (errorslog != null)
                errorslog.close();

            errorslog = new PrintStream(new BufferedOutputStream(
                new FileOutputStream(Utils.canonicalizePath
                (Utils.concatPaths(baseDir, suffix + "errors.log")),
                true)));
        }
    }

    private void openEventLog(Calendar when)
        throws IOException
    {
        if (iws.logEvents)
        {
            eventDay = when;

            String suffix = formatSuffix(eventDay);

            if (eventslog != null)
                eventslog.close();

            eventslog = new PrintStream(new BufferedOutputStream(
                new FileOutputStream(Utils.canonicalizePath
                (Utils.concatPaths(baseDir, suffix+"events.log")),
                true)));
        }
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
            // Daily mode rounds to midnight today.
            now.set(now.get(now.YEAR), now.get(now.MONTH),
                now.get(now.DAY_OF_MONTH), 0, 0, 0);
        }
        else if (rolloverMode == 3)
        {
            // Monthly mode rounds to midnight on the first of the month.
            now.set(now.get(now.YEAR), now.get(now.MONTH),
                1, 0, 0, 0);
        }
        else
        {
            // Weekly mode, and also mode 0, rounds back to Sunday, where DAY_OF_WEEK is 1. For
            // example, Wednesday (4) the 10th gives 10 - 4 + 1 = the 7th. A result of 0 or below
            // rolls leniently into the previous month.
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
        // Both arguments are period starts, so in weekly or monthly mode this reports a change
        // only when the period start moves, not each midnight.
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
     * Outputs a information about a user's accesses to the target page
     * to an output device
     *
     * @exception Exception if the access to an output device has
     * failed.
     */
    public void output(AccessLogEntry entry)
        throws Exception
    {
        // The period is recomputed on every entry. When it changes, the log is reopened under the
        // new suffix before writing.
        Calendar now = currentPeriodStart();
        if (isDifferentDay(accessDay,now))
            openAccessLog(now);
        accesslog.println(convertToString(entry));
        accesslog.flush();
    }

    /**
     * Outputs an event .
     *
     * @exception Exception if the access to an output device has
     * failed.
     */
    public void output(EventLogEntry entry)
        throws Exception
    {
        Calendar now = currentPeriodStart();
        if (isDifferentDay(eventDay,now))
            openEventLog(now);
        eventslog.print("[");
        eventslog.print(new Date(entry.timestamp).toString());
        eventslog.print("] ");
        eventslog.println(entry.message);
        eventslog.flush();
    }

    /**
     *  Outputs an error .
     *
     * @exception Exception if the access to an output device has
     * failed.
     */
    public void output(ErrorLogEntry entry)
        throws Exception
    {
        // always send errors to standard err
        System.err.println(entry.message);
        // The error goes to standard error first, so it still appears if writing the log file
        // fails.
        entry.error.printStackTrace(System.err);

        Calendar now = currentPeriodStart();
        if (isDifferentDay(errorDay, now))
            openErrorLog(now);
        errorslog.print("[");
        errorslog.print(new Date(entry.timestamp).toString());
        errorslog.print("] ");
        errorslog.println(entry.message);
        // The stack trace is collected into a buffer so it can be written to the PrintStream in
        // one println.
        CharArrayWriter caw = new CharArrayWriter();
        PrintWriter out = new PrintWriter(caw);
        entry.error.printStackTrace(out);
        errorslog.println(caw.toString());
        errorslog.flush();
    }

    /**
     * Destroys this logger and closes its log files
     */
    public synchronized void destroy()
    {
        try
        {
            super.destroy();
        }
        finally
        {
            // Runs in finally, so the files are closed even if super.destroy throws.
            _destroy();
        }
    }

    /**
     * Closes the log files for this logger
     */
    public void _destroy()
    {
        // close access log file
        if (accesslog != null)
        {
            // Close failures are ignored so the remaining logs are still closed. The fields are
            // set to null, so calling this again does nothing.
            try { accesslog.close(); } catch(Exception ignore) {}
            accesslog = null;
        }

        // close error log file
        if (errorslog != null)
        {
            try { errorslog.close(); } catch(Exception ignore) {}
            errorslog = null;
        }

        // close events log file
        if (eventslog != null)
        {
            try { eventslog.close(); } catch(Exception ignore) {}
            eventslog = null;
        }

    }
}
