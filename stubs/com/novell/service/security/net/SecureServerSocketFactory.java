// A small stand-in for the NetWare JVM's class of this name, which no registry serves. It is
// written from its callers (stec.iws.NetwareSecureSocketHandler) and hands on to the JDK's own
// SSL (JSSE). Properties: keystore, keystore_type, keystore_password, truststore,
// truststore_type, truststore_password; a relative store path is taken from the server root.
// With no properties the JDK's default SSL server socket factory is used.
package com.novell.service.security.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SecureServerSocketFactory {

    private static final SecureServerSocketFactory factory = new SecureServerSocketFactory();

    private final Properties properties = new Properties();

    public static SecureServerSocketFactory getDefault() {
        return factory;
    }

    public void setServerSocketProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return factory().createServerSocket(port, backlog);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return factory().createServerSocket(port, backlog, address);
    }

    private ServerSocketFactory factory() throws IOException {
        if (properties.isEmpty())
            return SSLServerSocketFactory.getDefault();
        return context(properties).getServerSocketFactory();
    }

    /** An SSL context with the key store and trust store the properties name. */
    static SSLContext context(Properties p) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            KeyManagerFactory keys = null;
            TrustManagerFactory trust = null;
            KeyStore store = load(p, "keystore");
            if (store != null) {
                keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, p.getProperty("keystore_password", "").toCharArray());
            }
            store = load(p, "truststore");
            if (store != null) {
                trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(store);
            }
            context.init(keys == null ? null : keys.getKeyManagers(),
                         trust == null ? null : trust.getTrustManagers(), null);
            return context;
        }
        catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore load(Properties p, String name) throws IOException, GeneralSecurityException {
        String path = p.getProperty(name);
        if (path == null)
            return null;
        File file = new File(path);
        if (!file.isAbsolute())
            file = new File(stec.iws.iws.getBaseDirectory(), path);
        KeyStore store = KeyStore.getInstance(p.getProperty(name + "_type", KeyStore.getDefaultType()));
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, p.getProperty(name + "_password", "").toCharArray());
        }
        return store;
    }
}
