package stec.iws;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The implementation of a plain socket handler.
 */
public class PlainSocketHandler extends SocketHandler {
    /**
     * copyright notice
     */
    private static final String copyrightNotice = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /**
     * Opens and creates a waiting ServerSocket object that listens on the specified port
     * for incoming connection requests.
     *
     * @param port the specified port
     * @param backlog the maximum queue length for incoming connections
     * @param address the IP interfaces that this port will listen to
     *
     * @return a plain server socket object
     * @exception Exception if something goes wrong
     */
    public ServerSocket getServerSocket(int port, int backlog, String address) throws Exception {
        // use the constructor that doesn't bind to any address
        if (address == null) {
            // A null address listens on all local interfaces.
            return new ServerSocket(port, backlog);
        }

        // use the constructor that binds to a particular address only
        return new ServerSocket(port, backlog, InetAddress.getByName(address));
    }

    /**
     * Returns a socket and establishes a connection with a server at the given destination specified by host name and port .
     *
     * @param host host name
     * @param port port to connect to
     *
     * @return a plain socket object
     *
     * @exception Exception if something goes wrong
     */
    public Socket getSocket(String host, int port) throws Exception {
        // The constructor resolves the host and connects immediately. It blocks until connected
        // and throws on an unknown host or a refused connection.
        return new Socket(host, port);
    }
}
