package stec.iws;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * This class defines a basic socket handler that creates server and
 * client sockets.
 */

public abstract class SocketHandler {

    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /**
     * The parameters stay null until init runs.
     */
    Hashtable parameters;

    /**
     * This gets the parameters used to initlaize the SocketHandler.
     */
    public Hashtable getParamters() {
        return parameters;
    }

    /**
     * This method is called to perform the SocketHandler to perform logic
     * required to initialize itself.
     */
    public void init(Hashtable parameters) throws Exception {
        this.parameters = parameters;
    }

    /**
     * This method is called to perform the SocketHandler to perform logic
     * to clean itself up prior to being unloaded.
     */
    public void destroy() {
    }

    /**
     * This creates a server socket.
     *@throws Exception
     */
    public abstract ServerSocket getServerSocket(int port, int backlog, String bind) throws Exception;

    /**
     * This creates a socket to connect to a server.
     */
    public abstract Socket getSocket(String host, int port) throws Exception;
}
