// A small stand-in for the NetWare JVM's class of this name, which no registry serves. It is
// written from its callers (stec.iws.NetwareSecureSocketHandler) and hands on to the JDK's own
// SSL (JSSE), with the same store properties as SecureServerSocketFactory (a client names its
// truststore). With no properties the JDK's default SSL socket factory is used.
package com.novell.service.security.net;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

public class SecureSocketFactory {

    private static final SecureSocketFactory factory = new SecureSocketFactory();

    private final Properties properties = new Properties();

    public static SecureSocketFactory getDefault() {
        return factory;
    }

    public void setSocketProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public Socket createSocket(String host, int port) throws IOException {
        if (properties.isEmpty())
            return SSLSocketFactory.getDefault().createSocket(host, port);
        return SecureServerSocketFactory.context(properties).getSocketFactory().createSocket(host, port);
    }
}
