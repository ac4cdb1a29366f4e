/*
 * Creates SSL server and client sockets through the Novell secure socket factories. Before each
 * socket is created, the key/value pairs that Utils.load returns for the first value of the
 * server_properties or client_properties parameter are set on the factory, when that parameter
 * exists.
 */
package stec.iws;

import com.novell.service.security.net.SecureServerSocketFactory;
import com.novell.service.security.net.SecureSocketFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

//------------------------------------------------------------------------------------------
// Description: This class handles Secure Sockets Layer (SSL) socket connections.
//------------------------------------------------------------------------------------------
public class NetwareSecureSocketHandler extends SocketHandler {

  private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

  public ServerSocket getServerSocket(int port, int backlog, String bindAddrName) throws Exception {
    SecureServerSocketFactory f = SecureServerSocketFactory.getDefault();
    Object o = parameters.get("server_properties");
    if (o != null) {
        // Every loaded pair is passed as a string property to the factory before the server socket
        // is created.
        Hashtable p = Utils.load(((String[])(o))[0]);
        Enumeration k = p.keys();
        while (k.hasMoreElements()) {
            String param = (String)(k.nextElement());
            f.setServerSocketProperty(param, ((String)(p.get(param))));
        } //~end-while
    } //~end-if
    // Without a bind address the two-argument call is used; otherwise the name is resolved with
    // InetAddress.getByName, which throws UnknownHostException if it cannot be resolved.
    if (bindAddrName == null) return f.createServerSocket(port, backlog);
    else return f.createServerSocket(port, backlog, InetAddress.getByName(bindAddrName));
  } //~end-method

  public Socket getSocket(String host, int port) throws Exception {
    SecureSocketFactory f = SecureSocketFactory.getDefault();
    Object o = parameters.get("client_properties");
    if (o != null) {
        Hashtable p = Utils.load(((String[])(o))[0]);
        Enumeration k = p.keys();
        while (k.hasMoreElements()) {
            String param = (String)(k.nextElement());
            f.setSocketProperty(param, ((String)(p.get(param))));
        } //~end-while
    } //~end-if

    // Connects to host and port with any client properties already applied to the factory.
    return f.createSocket(host, port);
  } //~end-method

} //~end-class
