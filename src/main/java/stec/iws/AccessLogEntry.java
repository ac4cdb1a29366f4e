package stec.iws;

/**
 * Holds one access record: one request, as the request handler passes it to
 * the logger.
 */
public class AccessLogEntry {

    private static final String COPYRIGHT =
    "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /**
     * These fields are public and unchecked. The request handler fills them and the logger reads
     * them, so the -1 and 0 markers noted here are the only way to mark a value unknown.
     */
    public long   timestamp;        // request start (ms)
    public String remoteAddress;
    public String remoteHost;
    public String remoteUser;
    public String host;
    public int    port;             // -1 when unknown
    public String localAddress;
    public long   contentLength;    // response body bytes, -1 when unknown
    public long   requestLength;    // bytes read from the client
    /**
     * Milliseconds, on the same clock as timestamp.
     */
    public long   responseTime;     // ms
    public int    statusCode;
    public int    errorCode;        // code passed to sendError, 0 if none
    public String requestMethod;
    public String requestURI;
    public String baseURI;
    public String queryString;
    public String userAgent;
    public String referer;
    public String protocol;
    public String serverService;
}
