package stec.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/************************************************************************

    This module implements a helper that looks up localized strings
    in a ResourceBundle and merges arguments into them.

 ************************************************************************/

public class LocalStrings {

    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    private ResourceBundle bundle;    // The bundle from which we'll be getting our strings from.

    //--------------------------------------------------------------------------------
    //
    // Constructors
    //
    //--------------------------------------------------------------------------------

    public LocalStrings(String baseName)
    {
	// The bundle is resolved once for the default locale in effect now; later changes to the
	// default locale do not affect this instance.
	bundle = ResourceBundle.getBundle(baseName);
    }



    //--------------------------------------------------------------------------------
    //
    // Helper methods that will return:
    //    A String of the specified entry in the underlying ResourceBundle
    //          possibly including {0}-,{1}-,{2}- etc. MessageFormat-style placeholders
    //          for other args to merge-in.
    //
    //--------------------------------------------------------------------------------

    // NO args to merge into the resulting string
    public String getLocalString(String key)
    {

	// The empty array still sends the text through MessageFormat, so quoting rules apply even when
	// nothing is merged.
	return getLocalString(key, new Object[] {});
    }

    public String getLocalString(String key, Object[] args)
    {

	// The stored pattern is always parsed by MessageFormat, so a literal single quote must be
	// written as two quotes in the bundle and a literal brace must be quoted; placeholders with no
	// matching argument stay in the output as written. A missing key throws
	// MissingResourceException.
	return MessageFormat.format(bundle.getString(key), args);
    }



    // 1 arg to merge into the resulting string
    public String getLocalString(String key, String a1)
    {
	return getLocalString(key, new Object[] {a1});
    }



    // 2 args to merge into the resulting string
    public String getLocalString(String key, String a1, String a2)
    {
	return getLocalString(key, new Object[] {a1, a2});
    }



    // 3 args to merge into the resulting string
    public String getLocalString(String key, String a1, String a2, String a3)
    {
	return getLocalString(key, new Object[] {a1, a2, a3});
    }



    // 4 args to merge into the resulting string
    public String getLocalString(String key, String a1, String a2, String a3, String a4)
    {
	return getLocalString(key, new Object[] {a1, a2, a3, a4});
    }

}
