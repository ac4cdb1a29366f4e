package stec.lang;

import static org.junit.Assert.*;

import org.junit.Test;

public class DStringTest
{
    @Test
    public void extractCountsFieldsFromZeroAndGivesNullPastTheEnd()
    {
        assertEquals("b", DString.extract("a; b; c", "; ", 1));
        // A trailing delimiter gives an empty last field. Past the last field, null.
        assertEquals("", DString.extract("a,", ",", 1));
        assertNull(DString.extract("a,b", ",", 2));
        // An empty string has no fields, but empty fields between delimiters count.
        assertEquals(0, DString.dcount("", ","));
        assertEquals(3, DString.dcount("a,,c", ","));
    }

    @Test
    public void padJustifiesWithoutTruncating()
    {
        // The justify letter works in either case.
        assertEquals("   42", DString.pad("42", " ", 5, 'R'));
        assertEquals("42   ", DString.pad("42", " ", 5, 'l'));
        assertEquals("toolong", DString.pad("toolong", " ", 3, 'L'));
    }

    @Test
    public void replaceAndFind()
    {
        assertEquals("x-x-a", DString.replace("a.b.a.b.a", "a.b.", "x-"));
        // Inserted text is not scanned again.
        assertEquals("%a%%", DString.replace("%b%%", "%b%", "%a%"));
        assertEquals(1, DString.find("user.a,group.b", ",", "group.b"));
        assertEquals(-1, DString.find("user.a,group.b", ",", "group"));
    }
}
