/*
 * Sorts an indexed container with a middle-element pivot and two converging indexes. A subclass
 * supplies compare, count, extract and replace, so one algorithm works for any container. Every
 * element access goes through those four methods.
 */
package stec.lang;

/**
 * Quick sort over any indexed container; a subclass says how to count, read,
 * write and compare its elements.
 */
public abstract class QuickSort
{
    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /** Sorts valueSet in place and returns it. */
    public Object sort(Object valueSet)
    {
        return sort(valueSet, 0, count(valueSet) - 1);
    }

    private Object sort(Object valueSet, int low, int high)
    {
        // Covers an empty set: count 0 gives high -1, so nothing is sorted.
        if (low >= high)
            return valueSet;
        Object pivot = extract(valueSet, (low + high) / 2);
        int i = low;
        int j = high;
        while (i <= j)
        {
            while (compare(extract(valueSet, i), pivot) < 0)
                i++;
            while (compare(extract(valueSet, j), pivot) > 0)
                j--;
            if (i <= j)
            {
                Object value = extract(valueSet, i);
                // replace returns the container, and it is reassigned so a subclass may return a
                // new one. Example [3,1,2]: pivot 1, the 3 and 1 swap to give [1,3,2], then the
                // range [3,2] sorts to [1,2,3].
                valueSet = replace(valueSet, i, extract(valueSet, j));
                valueSet = replace(valueSet, j, value);
                i++;
                j--;
            }
        }
        // After partitioning, j < i. Each side is sorted separately.
        valueSet = sort(valueSet, low, j);
        return sort(valueSet, i, high);
    }

    public abstract int compare(Object value1, Object value2);

    public abstract int count(Object valueSet);

    public abstract Object extract(Object valueSet, int index);

    public abstract Object replace(Object valueSet, int index, Object newValue);
}
