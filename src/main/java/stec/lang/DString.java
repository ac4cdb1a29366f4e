package stec.lang;

/**
 * Static helpers for delimited strings: fields are counted and numbered from 0,
 * and a delimiter may be longer than one character.
 */
public class DString
{
    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /** Number of fields in s; 0 for an empty string. */
    public static int dcount(String s, String delim)
    {
        // Null or "" gives 0. "a,,b" gives 3 and "a," gives 2.
        if (s == null || s.length() == 0)
            return 0;
        int count = 1;
        int index = 0;
        while ((index = s.indexOf(delim, index)) != -1)
        {
            count++;
            // The search resumes after the delimiter, so matches never overlap: "aaa" split by
            // "aa" gives 2 fields.
            index += delim.length();
        }
        return count;
    }

    /** Field i (0-based) of s, or null past the last field. */
    public static String extract(String s, String delim, int i)
    {
        // Null input or a negative index gives null.
        if (s == null || i < 0)
            return null;
        int start = 0;
        for (int field = 0; field < i; field++)
        {
            start = s.indexOf(delim, start);
            // Fewer delimiters than i means there is no field i.
            if (start == -1)
                return null;
            start += delim.length();
        }
        int end = s.indexOf(delim, start);
        // The last field runs to the end: extract("a,b,c", ",", 1) is "b" and index 2 is "c".
        return end == -1 ? s.substring(start) : s.substring(start, end);
    }

    /** Every literal occurrence of find in s replaced with repl. */
    public static String replace(String s, String find, String repl)
    {
        // An empty find would match at the same place forever, so s is returned unchanged.
        if (s == null || find == null || find.length() == 0)
            return s;
        StringBuffer buffer = new StringBuffer();
        int start = 0;
        int index;
        while ((index = s.indexOf(find, start)) != -1)
        {
            buffer.append(s.substring(start, index));
            buffer.append(repl);
            // Searching resumes after the match, so a repl containing find is not replaced again.
            start = index + find.length();
        }
        buffer.append(s.substring(start));
        return buffer.toString();
    }

    /** The same as replace. */
    public static String change(String s, String find, String repl)
    {
        return replace(s, find, repl);
    }

    /**
     * s justified to width with padChar: 'R' (or 'r') pads on the left, any other
     * value on the right. A longer s is returned whole.
     */
    public static String pad(String s, String padChar, int width, char just)
    {
        StringBuffer padding = new StringBuffer();
        // pad("7", "0", 3, 'R') gives "007". A padChar longer than one character can overshoot
        // width. An empty one never ends the loop.
        while (s.length() + padding.length() < width)
            padding.append(padChar);
        if (Character.toUpperCase(just) == 'R')
            return padding.toString() + s;
        return s + padding.toString();
    }

    /** The 0-based field index of item in list, or -1 when it is absent. */
    public static int find(String list, String delim, String item)
    {
        int count = dcount(list, delim);
        for (int i = 0; i < count; i++)
        {
            // The comparison is exact and case-sensitive.
            if (extract(list, delim, i).equals(item))
                return i;
        }
        return -1;
    }

    /** s without leading and trailing whitespace. */
    public static String trim(String s)
    {
        // s must not be null.
        return s.trim();
    }
}
