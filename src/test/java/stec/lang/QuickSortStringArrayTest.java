package stec.lang;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuickSortStringArrayTest
{
    @Test
    public void sortsIgnoringCase()
    {
        String[] sorted = new QuickSortStringArray().sortIgnoreCase(
            new String[] {"beta", "Delta", "alpha", "Charlie", "ALPHA2", "b"});
        // "alpha" comes before "ALPHA2" and "b" before "beta": case is ignored and a prefix sorts
        // first.
        assertArrayEquals(new String[] {"alpha", "ALPHA2", "b", "beta", "Charlie", "Delta"}, sorted);
        assertEquals(0, new QuickSortStringArray().sortIgnoreCase(new String[0]).length);
    }
}
