/*
 * Static helpers for an HTTP server: URL and query-string decoding, cookie parsing and formatting,
 * HTTP date parsing, and mapping a request's servlet path to a file path. A request path is
 * normalized with '/' separators, matched against the alias table, and otherwise resolved under
 * the host's document root; both tables are read from the shared fields of iws. The drive-prefix
 * helpers let the same file-path code work where the separator is '\\'. Parameter tables map each
 * name to a String[] of values, so decoding, merging and concatenating can append values for
 * repeated names.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import stec.lang.DString;
import stec.util.LocalStrings;

public class Utils
{
    private static final String copyright = "Copyright (c) 1998-2001 Example Software. All rights reserved.";
    /**
     * Message bundle used for the localized text of the exceptions thrown by decodeURL and
     * loadProperties.
     */
    private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");
    
    /**
     * URLEncoder.encode(String) encodes with the platform default charset; null is passed straight
     * through.
     */
    public static final String encodeURL (final String value) {
        if(value == null) {
            return null;
        }
        return URLEncoder.encode(value);
    }
    
    /**
     * Copies runs of plain characters in one piece and handles '+' and '%' one at a time. Each
     * "%XX" becomes the single char with that hex code, so "a+b%41" decodes to "a bA". Multi-byte
     * sequences are not combined into one character.
     */
    public static final String decodeURL (final String value) throws IllegalArgumentException {
        if(value == null) {
            return null;
        }
        final StringBuffer buffer = new StringBuffer();
        int i = 0;
        buffer.ensureCapacity(value.length());
        while(i < value.length()) {
            int end;
            for(end = i; end < value.length(); ++end) {
                final char ch = value.charAt(end);
                if(ch == '+' || ch == '%') {
                    break;
                }
            }
            // Flush the plain run before the escape; if the string ends here, the check below
            // stops the loop.
            if(end > i) {
                buffer.append(value.substring(i, end));
                i = end;
            }
            if(i >= value.length()) {
                break;
            }
            final char ch = value.charAt(i);
            if(ch == '+') {
                buffer.append(' ');
                ++i;
            }
            else {
                if(ch != '%') {
                    continue;
                }
                // substring throws when fewer than two characters follow '%', and parseInt throws
                // on non-hex digits; both become an IllegalArgumentException naming the bad
                // digits.
                try {
                    buffer.append((char)Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 3;
                }
                catch(NumberFormatException | IndexOutOfBoundsException ex) {
                    throw new IllegalArgumentException(localStrings.getLocalString("err.invalid_hex_value", value.substring(i + 1, Math.min(i + 3, value.length()))));
                }
            }
        }
        return buffer.toString();
    }
    
    /**
     * Splits a Cookie header on "; " into entries. An entry without '=' becomes a cookie with that
     * name and an empty value. An empty or null header gives an empty array, never null.
     */
    public static final Cookie[] parseCookieHeader (final String value) {
        final Vector cookies = new Vector();
        if(value != null) {
            final int n = DString.dcount(value, "; ");
            for(int i = 0; i < n; ++i) {
                final String entry = DString.extract(value, "; ", i);
                final int start = entry.indexOf('=');
                String name;
                String cookieValue;
                if(start == -1) {
                    name = entry;
                    cookieValue = "";
                }
                else {
                    name = entry.substring(0, start);
                    cookieValue = entry.substring(start + 1);
                }
                // The servlet Cookie constructor throws IllegalArgumentException for names it
                // rejects, and that exception propagates to the caller.
                cookies.addElement(new Cookie(name, cookieValue));
            }
        }
        final Cookie[] array = new Cookie[cookies.size()];
        cookies.copyInto(array);
        return array;
    }
    
    /**
     * Writes a Set-Cookie style value with an absolute "expires" date in GMT rather than a Max-Age
     * attribute; the cookie's comment is not written.
     */
    public static final String encodeCookie (final Cookie cookie) {
        final StringBuffer buf = new StringBuffer(cookie.getName());
        buf.append('=');
        buf.append(cookie.getValue());
        final int age = cookie.getMaxAge();
        // A negative max age means a session cookie, so no expires is written. Zero gives an
        // expiry of the current time.
        if(age >= 0) {
            final SimpleDateFormat fmt = new SimpleDateFormat("EEEE, dd-MMM-yyyy HH:mm:ss zz", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            buf.append("; expires=");
            // age * 1000L is computed as a long, so large ages do not overflow int; an age of 3600
            // gives now + 3,600,000 ms.
            buf.append(fmt.format(new Date(System.currentTimeMillis() + age * 1000L)));
        }
        final String domain = cookie.getDomain();
        if(domain != null) {
            buf.append("; domain=");
            buf.append(domain);
        }
        final String path = cookie.getPath();
        if(path != null) {
            buf.append("; path=");
            buf.append(path);
        }
        if(cookie.getSecure()) {
            buf.append("; secure");
        }
        return buf.toString();
    }
    
    /**
     * Name match here ignores case, unlike the Vector overload below, which compares exactly.
     */
    public static Cookie extractCookie (final Cookie[] cookies, final String name) {
        if(cookies == null) {
            return null;
        }
        for(int i = 0; i < cookies.length; ++i) {
            if(name.equalsIgnoreCase(cookies[i].getName())) {
                return cookies[i];
            }
        }
        return null;
    }
    
    public static Cookie extractCookie (final Vector cookies, final String name) {
        if(cookies == null) {
            return null;
        }
        for(int i = 0; i < cookies.size(); ++i) {
            final Cookie cookie = (Cookie)cookies.elementAt(i);
            if(name.equals(cookie.getName())) {
                return cookie;
            }
        }
        return null;
    }
    
    /**
     * Takes the text after "charset=" up to the next ';', so "text/html; charset=UTF-8; x=y" gives
     * "UTF-8". The search is case-sensitive and any quotes are kept.
     */
    public static final String parseCharacterEncoding (final String value, final String defaultValue) {
        if(value == null) {
            return defaultValue;
        }
        int i = value.indexOf("charset=");
        if(i == -1) {
            return defaultValue;
        }
        final String setting = value.substring(i + 8);
        i = setting.indexOf(';');
        if(i == -1) {
            return setting;
        }
        return setting.substring(0, i);
    }
    
    /**
     * Builds the path plus the query part that comes before the first name=value pair, joined with
     * '+' and URL-decoded as a whole. Query "x&a=1" gives the path plus "+x" (after decoding, a
     * space and then "x"). A query with no '=' is appended in full; "a=1" adds nothing.
     */
    public static String getArgs (final HttpServletRequest request) throws IOException {
        final String path = resolveCanonicalPath(request.getServerName(), request.getServletPath());
        final String querystr = request.getQueryString();
        if(querystr == null) {
            return path;
        }
        final int equals = querystr.indexOf('=');
        if(equals == -1) {
            final StringBuffer buffer = new StringBuffer(path);
            buffer.append('+');
            buffer.append(querystr);
            return decodeURL(buffer.toString());
        }
        // Last '&' before the first '=' marks where the name=value pairs start; getParameters uses
        // the same split.
        final int n = querystr.substring(0, equals).lastIndexOf('&');
        if(n == -1) {
            return path;
        }
        final StringBuffer buffer = new StringBuffer(path);
        buffer.append('+');
        buffer.append(querystr.substring(0, n));
        return decodeURL(buffer.toString());
    }
    
    /**
     * Returns the query from the first name=value pair onward: "x&a=1&b=2" gives "a=1&b=2". A
     * query with no '=' gives null.
     */
    public static String getParameters (final HttpServletRequest request) {
        final String querystr = request.getQueryString();
        if(querystr == null) {
            return null;
        }
        final int equals = querystr.indexOf('=');
        if(equals == -1) {
            return null;
        }
        final int n = querystr.substring(0, equals).lastIndexOf('&');
        if(n == -1) {
            return querystr;
        }
        return querystr.substring(n + 1);
    }
    
    /**
     * Splits on both '/' and '\\', drops "." segments, and lets ".." remove the last segment.
     * "/a/./b/../c/" traces to "/a", "/a/b", "/a", "/a/c", and then gets its trailing '/' back. A
     * leading ".." cannot climb above the root; an empty result becomes "/".
     */
    protected static String normalizeUriPath (final String path) {
        final StringBuffer uri = new StringBuffer();
        if(path.length() == 0) {
            return "/";
        }
        final StringTokenizer strtok = new StringTokenizer(path, "/\\");
        // A relative path's first segment is appended without a leading '/', so "a/b" stays
        // relative as "a/b".
        if(path.charAt(0) != '/' && path.charAt(0) != '\\' && strtok.hasMoreTokens()) {
            final String item = strtok.nextToken();
            if(!item.equals(".")) {
                if(item.equals("..")) {
                    int n = uri.toString().lastIndexOf('/');
                    if(n == -1) {
                        n = 0;
                    }
                    uri.setLength(n);
                }
                else {
                    uri.append(item);
                }
            }
        }
        while(strtok.hasMoreTokens()) {
            final String item = strtok.nextToken();
            if(item.equals(".")) {
                continue;
            }
            if(item.equals("..")) {
                int n = uri.toString().lastIndexOf('/');
                if(n == -1) {
                    n = 0;
                }
                uri.setLength(n);
            }
            else {
                uri.append('/');
                uri.append(item);
            }
        }
        // Keep a trailing separator, so a directory request still ends in '/'.
        final char c = path.charAt(path.length() - 1);
        if(c == '/' || c == '\\') {
            uri.append('/');
        }
        if(uri.length() == 0) {
            return "/";
        }
        return uri.toString();
    }
    
    /**
     * Same segment folding as normalizeUriPath, but joined with File.separatorChar. On Windows the
     * drive prefix is kept in front, so "C:\\a\\..\\b" gives "C:" + "\\b".
     */
    protected static String normalizeFilePath (final String path) throws IOException {
        final StringBuffer filePath = new StringBuffer();
        String pathWithoutDrive;
        if(File.separatorChar == '\\') {
            final String drivePrefix = getDrivePrefix(path);
            filePath.append(drivePrefix);
            pathWithoutDrive = stripDrivePrefix(path);
        }
        else {
            pathWithoutDrive = path;
        }
        final StringBuffer endPath = new StringBuffer();
		if ( pathWithoutDrive.length() > 0 )
		{
			final StringTokenizer strtok = new StringTokenizer(pathWithoutDrive, "/\\");
			if(pathWithoutDrive.charAt(0) != '/' && pathWithoutDrive.charAt(0) != '\\' && strtok.hasMoreTokens()) {
				final String item = strtok.nextToken();
				if(!item.equals(".")) {
					if(item.equals("..")) {
						int n = endPath.toString().lastIndexOf(File.separatorChar);
						if(n == -1) {
							n = 0;
						}
						endPath.setLength(n);
					}
					else {
						endPath.append(item);
					}
				}
			}
			while(strtok.hasMoreTokens()) {
				final String item = strtok.nextToken();
				if(item.equals(".")) {
					continue;
				}
				if(item.equals("..")) {
					int n = endPath.toString().lastIndexOf(File.separatorChar);
					if(n == -1) {
						n = 0;
					}
					endPath.setLength(n);
				}
				else {
					endPath.append(File.separatorChar);
					endPath.append(item);
				}
			}
		}
		// A path that folds away completely still names the root, for example "C:" + "\\".
		if (endPath.length() == 0)
			filePath.append(File.separatorChar);
		else
			filePath.append(endPath.toString());

        return filePath.toString();
    }
    
    /**
     * The servlet path is normalized and checked against the aliases first. An absolute alias
     * target is canonicalized as a file path. A relative alias target, or the plain path when no
     * alias matches, is resolved through the host's root handler.
     */
    protected static String resolveCanonicalPath (final String canonicalHostName, final String path) throws IOException {
        String resolvedPath = null;
        final String localPath = normalizeUriPath(path);
        final String alias = resolveAlias(canonicalHostName, localPath);
        if(alias != null) {
            if(isAbsolutePath(alias)) {
                return canonicalizePath(normalizeUriPath(alias));
            }
            resolvedPath = alias;
        }
        else {
            resolvedPath = localPath;
        }
        return IOManager.getHandler(getRootHandler(canonicalHostName), resolvedPath).getCanonicalPath();
    }
    
    public static final String concatPaths (final String path1, final String path2) {
        return joinPaths(path1, path2, File.separatorChar);
    }
    
    public static final String concatURIs (final String uri1, final String uri2) {
        return joinPaths(uri1, uri2, '/');
    }
    
    /**
     * Joins with exactly one separator: ("a","b") gives "a" + separator + "b", and ("a/","/b")
     * drops one slash. Either side may already use '/' or '\\'. An empty side returns the other
     * side unchanged.
     */
    private static final String joinPaths (final String path1, final String path2, final char separator) {
        if(path1.length() == 0) {
            return path2;
        }
        if(path2.length() == 0) {
            return path1;
        }
        final StringBuffer buffer = new StringBuffer(path1);
        final char start = path2.charAt(0);
        if(!path1.endsWith("/")) {
            if(!path1.endsWith("\\")) {
                if(start == '/' || start == '\\') {
                    buffer.append(path2);
                }
                else {
                    buffer.append(separator);
                    buffer.append(path2);
                }
            }
            else if(start == '/' || start == '\\') {
                buffer.append(path2.substring(1));
            }
            else {
                buffer.append(path2);
            }
        }
        else if(start == '/' || start == '\\') {
            buffer.append(path2.substring(1));
        }
        else {
            buffer.append(path2);
        }
        return buffer.toString();
    }
    
    /**
     * The host is looked up lowercased, so hosts.ini keys must be lowercase, which loadProperties
     * does when it loads that file. Fallbacks are the "*" entry and then "./wwwroot". A relative
     * root is taken from iws.basePath.
     */
    public static IOHandler getRootHandler (final String host) throws IOException {
        String value = (String)iws.hosts.get(host.toLowerCase());
        if(value == null) {
            value = (String)iws.hosts.get("*");
            if(value == null) {
                value = "./wwwroot";
            }
        }
        if(isAbsolutePath(value)) {
            return IOManager.getHandler(value);
        }
        return IOManager.getHandler(iws.basePath, value);
    }
    
    /**
     * The prefix shrinks one step at a time. "/docs/a.html" tries "/docs/a.html", "/docs/",
     * "/docs", "/" and "". Only entries whose value starts with "file:" are used; the part of the
     * path after the matched prefix is appended to the target.
     */
    protected static String resolveAlias (final String canonicalHostName, final String path) throws IOException {
        // walk up the path until an alias matches its leading part
        String prefix = path;
        while(true) {
            final Object value = iws.aliases.get(prefix);
            if(value != null) {
                final String source = (String)value;
                if(source.startsWith("file:")) {
                    final String aliasPath = source.substring("file:".length());
                    final String dest = path.substring(prefix.length());
                    // The $wwwroot token in the alias target is handled by DString.change, with
                    // the host root's canonical path supplied for it.
                    final String destinationPath = DString.change(aliasPath, "$wwwroot", getRootHandler(canonicalHostName).getCanonicalPath());
                    return concatPaths(destinationPath, dest);
                }
            }
            if(prefix.endsWith("/")) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            else {
                final int n = prefix.lastIndexOf('/');
                if(n == -1) {
                    prefix = null;
                }
                else {
                    prefix = prefix.substring(0, n + 1);
                }
            }
            // An empty prefix has no '/', so it ends the walk after it has itself been tried.
            if(prefix == null) {
                break;
            }
        }
        return null;
    }
    
    /**
     * Tries the three HTTP date forms in turn (RFC 1123, RFC 850, asctime) and returns -1 when
     * none parses, so callers must treat -1 as "no date".
     */
    protected static long parseHttpDate (final String date) {
        final SimpleDateFormat rfc1123Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        try {
            return rfc1123Format.parse(date).getTime();
        }
        catch(Exception e2) {
            final SimpleDateFormat rfc850Format = new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
            try {
                return rfc850Format.parse(date).getTime();
            }
            catch(Exception e3) {
                final SimpleDateFormat asctimeFormat = new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US);
                try {
                    return asctimeFormat.parse(date).getTime();
                }
                catch(Exception e) {
                    return -1L;
                }
            }
        }
    }
    
    /**
     * Reads one byte at a time until it reaches '\n' (which is stored), the end of the stream, or
     * the end of the window. It returns the byte count, 0 when length <= 0, and -1 when the stream
     * is already at its end.
     */
    public static int readLine (final InputStream in, final byte[] buffer, final int off, final int length) throws IOException {
        if(length <= 0) {
            return 0;
        }
        int n = 0;
        int maxOfs;
        // The window is clamped to the array: off=10, length=100 and a 50-byte buffer read at most
        // 40 bytes.
        if((maxOfs = off + length) > buffer.length) {
            maxOfs = buffer.length;
        }
        for(int ofs = off; ofs < maxOfs; ++ofs) {
            final int b;
            if((b = in.read()) != -1) {
                ++n;
                buffer[ofs] = (byte)b;
                if(b == '\n') {
                    break;
                }
                continue;
            }
            break;
        }
        if(n > 0) {
            return n;
        }
        return -1;
    }
    
    /**
     * Reads the stream to its end in 8 KB chunks but does not close it; the overloads below own
     * and close their streams.
     */
    public static String getItem (final InputStream dataSource) throws IOException {
        final byte[] buffer = new byte[8192];
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i;
        while((i = dataSource.read(buffer)) != -1) {
            out.write(buffer, 0, i);
        }
        // The whole content is decoded once, with the platform default charset.
        return out.toString();
    }
    
    public static String getItem (final File source) throws IOException {
        BufferedInputStream inStream = null;
        try {
            inStream = new BufferedInputStream(new FileInputStream(source));
            return getItem(inStream);
        }
        finally {
            if(inStream != null) {
                inStream.close();
            }
        }
    }
    
    public static String getItem (final IOHandler source) throws IOException {
        BufferedInputStream inStream = null;
        try {
            inStream = new BufferedInputStream(source.getInputStream());
            return getItem(inStream);
        }
        finally {
            if(inStream != null) {
                inStream.close();
            }
        }
    }
    
    /**
     * The name is resolved relative to iws.basePath.
     */
    public static String getItem (final String source) throws IOException {
        return getItem(IOManager.getHandler(iws.basePath, source));
    }
    
    public static Hashtable load (final String name) throws IOException {
        return loadProperties(name, false);
    }
    
    /**
     * Throws FileNotFoundException with a localized message when the file is absent. The
     * properties are copied into a Hashtable, and some keys are rewritten depending on which
     * config file is named.
     */
    protected static Hashtable loadProperties (final String name, final boolean convertToLowerCase) throws IOException {
        final IOHandler propFile = IOManager.getHandler(iws.basePath, name);
        if(!propFile.exists()) {
            throw new FileNotFoundException(localStrings.getLocalString("err.file_was_not_found", name));
        }
        InputStream propStream = null;
        try {
            propStream = new BufferedInputStream(propFile.getInputStream());
            final Properties properties = new Properties();
            properties.load(propStream);
            final Hashtable hashtable = new Hashtable();
            final Enumeration keys = properties.keys();
            // Alias and resource keys get '\\' turned into '/', so they match the '/'-separated
            // prefixes that resolveAlias looks up.
            if(name == "./config/aliases.ini" || name == "./config/resources.ini") {
                while(keys.hasMoreElements()) {
                    final String key = (String)keys.nextElement();
                    final String value = (String)properties.get(key);
                    hashtable.put(key.replace('\\', '/'), value);
                }
            }
            else if(name == "./config/hosts.ini" && !convertToLowerCase) {
                while(keys.hasMoreElements()) {
                    final String key = (String)keys.nextElement();
                    final String value = (String)properties.get(key);
                    hashtable.put(key.toLowerCase(), value);
                }
            }
            else {
                while(keys.hasMoreElements()) {
                    final String key = (String)keys.nextElement();
                    hashtable.put(key, properties.get(key));
                }
            }
            return hashtable;
        }
        finally {
            if(propStream != null) {
                propStream.close();
            }
        }
    }
    
    /**
     * Reads the config env file when iws.useConfigEnv is set, and otherwise the file named by the
     * "env" system property. A missing name or missing file gives an empty array. Lines are
     * decoded with the platform default charset.
     */
    protected static String[] loadEnvLines () throws Exception {
        String envFile;
        if(iws.useConfigEnv) {
            envFile = "./config/env.ini";
        }
        else {
            envFile = System.getProperty("env");
        }
        if(envFile == null) {
            return new String[0];
        }
        final IOHandler propFile = IOManager.getHandler(iws.basePath, envFile);
        if(!propFile.exists()) {
            return new String[0];
        }
        BufferedReader propStream = null;
        try {
            propStream = new BufferedReader(new InputStreamReader(propFile.getInputStream()));
            String keyval;
            final Vector envLines = new Vector();
            while((keyval = propStream.readLine()) != null) {
                // Keeps only lines with a non-empty name before '=': "=x" and lines with no '='
                // are dropped.
                if(keyval.indexOf('=') > 0) {
                    envLines.addElement(keyval);
                }
            }
            final String[] array = new String[envLines.size()];
            envLines.copyInto(array);
            return array;
        }
        finally {
            if(propStream != null) {
                propStream.close();
            }
        }
    }
    
    /**
     * Splits on '&' and skips pieces without '='. Repeated names collect their values in order, so
     * "a=1&b=2&a=3" gives a -> ["1","3"] and b -> ["2"]. Values are not URL-decoded.
     */
    public static final Hashtable decodeParameters (final String queryString) {
        final Hashtable params = new Hashtable();
        final int n = DString.dcount(queryString, "&");
        for(int i = 0; i < n; ++i) {
            final String p = DString.extract(queryString, "&", i);
            final int end = p.indexOf('=');
            if(end != -1) {
                final String key = p.substring(0, end);
                final String value = p.substring(end + 1);
                final Object current = params.get(key);
                String[] newVals;
                if(current == null) {
                    newVals = new String[] { value };
                }
                else {
                    final String[] oldVals = (String[])current;
                    newVals = new String[oldVals.length + 1];
                    System.arraycopy(oldVals, 0, newVals, 0, oldVals.length);
                    newVals[oldVals.length] = value;
                }
                params.put(key, newVals);
            }
        }
        return params;
    }
    
    /**
     * Each value is cast to String, so this table must hold single strings, not the String[]
     * values that decodeParameters builds. Pair order follows Hashtable enumeration, and the
     * trailing '&' is trimmed.
     */
    public static final String encodeParameters (final Hashtable parameters) {
        final StringBuffer buf = new StringBuffer();
        final Enumeration keys = parameters.keys();
        while(keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();
            final String value = (String)parameters.get(key);
            buf.append(key);
            buf.append('=');
            buf.append(value);
            buf.append('&');
        }
        if(buf.length() > 0) {
            buf.setLength(buf.length() - 1);
        }
        return buf.toString();
    }
    
    /**
     * Absolute means a leading '/' or '\\'. On Windows it also means a first ':' followed by a
     * separator, so "C:\\x" counts as absolute but "C:x" does not.
     */
    protected static final boolean isAbsolutePath (final String path) {
        if(path.length() == 0) {
            return false;
        }
        if(path.charAt(0) == '/' || path.charAt(0) == '\\') {
            return true;
        }
        if(File.separatorChar == '\\') {
            final int n = path.indexOf(":");
            if(n != -1 && n + 1 < path.length()) {
                final char ch = path.charAt(n + 1);
                if(ch == '/' || ch == '\\') {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A relative path is anchored at the canonical form of its drive prefix: "" on Unix, which
     * File resolves to the working directory, or "C:" on Windows. The rest of the path is then
     * joined on. The drive letter is uppercased before the final segment folding.
     */
    protected static final String canonicalizePath (final String path) throws IOException {
        String canonicalPath;
        if(isAbsolutePath(path)) {
            canonicalPath = path;
        }
        else {
            final String prefix = getDrivePrefix(path);
            final String suffix = stripDrivePrefix(path);
            final File subDir = new File(prefix);
            final String canonicalSubDir = subDir.getCanonicalPath();
            canonicalPath = concatPaths(canonicalSubDir, suffix);
        }
        if(File.separatorChar == '\\') {
            final int n = canonicalPath.indexOf(":");
            if(n != -1) {
                final String drive = canonicalPath.substring(0, n).toUpperCase();
                final String dir = canonicalPath.substring(n);
                canonicalPath = drive + dir;
            }
        }
        return normalizeFilePath(canonicalPath);
    }
    
    /**
     * Only Windows-style separators yield a prefix, namely the text up to and including the first
     * ':'. Without one, the drive of iws.basePath, or else of the working directory, is used.
     */
    protected static final String getDrivePrefix (final String path) throws IOException {
        if(File.separatorChar == '\\') {
            if(path.length() == 0) {
                return getDefaultDrivePrefix();
            }
            final int n = path.indexOf(":");
            if(n == -1) {
                return getDefaultDrivePrefix();
            }
            return path.substring(0, n + 1);
        }
        else {
            return "";
        }
    }
    
    private static final String getDefaultDrivePrefix () throws IOException {
        final String path = iws.basePath;
        int n = path.indexOf(':');
        if(n == -1) {
            final String currentDir = new File(".").getCanonicalPath();
            n = currentDir.indexOf(':');
            if(n == -1) {
                return "";
            }
            return currentDir.substring(0, n + 1);
        }
        else {
            return path.substring(0, n + 1);
        }
    }
    
    /**
     * Drops everything up to and including the first ':', the same split that getDrivePrefix uses.
     */
    protected static final String stripDrivePrefix (final String path) {
        if(File.separatorChar == '\\') {
            final int n = path.indexOf(":");
            if(n != -1) {
                return path.substring(n + 1);
            }
        }
        return path;
    }
    
    /**
     * Changes parameters1 in place. Values from parameters2 are appended after existing ones, and
     * a key new to parameters1 stores parameters2's own array, so both tables then share it.
     */
    public static final Hashtable mergeParameters (final Hashtable parameters1, final Hashtable parameters2) {
        final Enumeration keys = parameters2.keys();
        while(keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();
            final String[] newVals = (String[])parameters2.get(key);
            final Object current = parameters1.get(key);
            String[] vals;
            if(current == null) {
                vals = newVals;
            }
            else {
                final String[] oldVals = (String[])current;
                vals = new String[oldVals.length + newVals.length];
                System.arraycopy(oldVals, 0, vals, 0, oldVals.length);
                System.arraycopy(newVals, 0, vals, oldVals.length, newVals.length);
            }
            parameters1.put(key, vals);
        }
        return parameters1;
    }
    
    /**
     * Same merge as mergeParameters, but into a shallow clone, so parameters1 keeps its entries;
     * value arrays that are not extended are shared with the inputs.
     */
    public static final Hashtable concatParameters (final Hashtable parameters1, final Hashtable parameters2) {
        final Hashtable result = (Hashtable)parameters1.clone();
        final Enumeration keys = parameters2.keys();
        while(keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();
            final String[] newVals = (String[])parameters2.get(key);
            final Object current = result.get(key);
            String[] vals;
            if(current == null) {
                vals = newVals;
            }
            else {
                final String[] oldVals = (String[])current;
                vals = new String[oldVals.length + newVals.length];
                System.arraycopy(oldVals, 0, vals, 0, oldVals.length);
                System.arraycopy(newVals, 0, vals, oldVals.length, newVals.length);
            }
            result.put(key, vals);
        }
        return result;
    }
    
    /**
     * Each '\n' becomes a space before the value is stored as a one-element array, so "a\nb" is
     * stored as ["a b"]; '\r' is left as is.
     */
    protected static void putSingleValue (final Hashtable table, final String key, final String value) {
        String newValue = value;
        int n = value.indexOf('\n');
        if(n != -1) {
            final char[] chars = value.toCharArray();
            chars[n] = ' ';
            while((n = value.indexOf('\n', n + 1)) != -1) {
                chars[n] = ' ';
            }
            newValue = new String(chars);
        }
        table.put(key, new String[] { newValue });
    }
    
    /**
     * Builds the cookie from the server-wide settings in iws and fills the path placeholders from
     * the current request. It then replaces any cookies in the vector that have the same exact
     * name, so only the new one remains.
     */
    public static void addCookie (final RequestHandler requestHandler, final Vector cookies, final String cookieName, final String cookieValue) {
        final Cookie cookie = new Cookie(cookieName, cookieValue);
        if(iws.cookieComment != null) {
            cookie.setComment(iws.cookieComment);
        }
        if(iws.cookieDomain != null) {
            cookie.setDomain(iws.cookieDomain);
        }
        if(iws.cookiePath != null) {
            String cookiePath = iws.cookiePath;
            cookiePath = DString.replace(cookiePath, "%base_uri%", requestHandler.request.getRequestURI());
            cookiePath = DString.replace(cookiePath, "%request_uri%", requestHandler.request.getRequestURI());
            cookiePath = DString.replace(cookiePath, "%script_name%", requestHandler.request.getServletPath());
            cookiePath = DString.replace(cookiePath, "%servlet_context_path%", requestHandler.request.getContextPath());
            cookie.setPath(cookiePath);
        }
        cookie.setMaxAge(iws.cookieMaxAge);
        cookie.setSecure(iws.cookieSecure);
        int i = 0;
        // The loop runs once per original element, and i advances only when nothing is removed, so
        // removals do not skip the element that shifts into place.
        for(int size = cookies.size(), n = 0; n < size; ++n) {
            if(((Cookie)cookies.elementAt(i)).getName().equals(cookieName)) {
                cookies.removeElementAt(i);
            }
            else {
                ++i;
            }
        }
        cookies.addElement(cookie);
    }
    
}
