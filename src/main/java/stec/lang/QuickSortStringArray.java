/*
 * Gives QuickSort a String array. Elements are compared with compareToIgnoreCase.
 */
package stec.lang;

/**
 * Sorts an array of strings, ignoring case.
 */
public class QuickSortStringArray extends QuickSort
{
    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    public String[] sortIgnoreCase(String[] valueSet)
    {
        return (String[])sort(valueSet);
    }

    public int compare(Object value1, Object value2)
    {
        return ((String)value1).compareToIgnoreCase((String)value2);
    }

    public int count(Object valueSet)
    {
        return ((String[])valueSet).length;
    }

    public Object extract(Object valueSet, int index)
    {
        return ((String[])valueSet)[index];
    }

    public Object replace(Object valueSet, int index, Object newValue)
    {
        ((String[])valueSet)[index] = (String)newValue;
        return valueSet;
    }
}
