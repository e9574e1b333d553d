/*
 * Hands out sockets from a default TLS SSLContext and passes each one through enableTLSOnSocket
 * before returning it. That step rewrites the socket's enabled protocols so that TLSv1.1 and
 * TLSv1.2 are on and every protocol without TLS in its name is off. Non-SSL and null sockets pass
 * through unchanged. Cipher suite queries go straight to the delegate.
 */
package com.zalrebex.zangi.core.services.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null managers and a null random make the context use the platform's default key
        // managers, trust managers and SecureRandom.
        context.init(null, null, null);
        HttpsURLConnection.getDefaultSSLSocketFactory();
        delegate = context.getSocketFactory();
    }

    private Socket enableTLSOnSocket(Socket socket) {
        if(socket != null && (socket instanceof SSLSocket)) {
            ArrayList<String> acceptableProtocols = new ArrayList<String>();
            String[] protocols = ((SSLSocket)socket).getEnabledProtocols();
            SSLSocket sslSocket = (SSLSocket)socket;
            for(String protocol : protocols) {
                // The match ignores case, so SSLv3 and SSLv2Hello are dropped while TLSv1 stays.
                if (protocol.toUpperCase().contains("TLS")) {
                    acceptableProtocols.add(protocol);
                }
            }
            // Added after the kept entries; for an enabled list of SSLv3 and TLSv1 the result is
            // TLSv1, TLSv1.1, TLSv1.2.
            if(!acceptableProtocols.contains("TLSv1.1")) {
                acceptableProtocols.add("TLSv1.1");
            }
            if(!acceptableProtocols.contains("TLSv1.2")) {
                acceptableProtocols.add("TLSv1.2");
            }
            // setEnabledProtocols throws IllegalArgumentException if the socket does not support
            // one of the names, so this call fails on a platform lacking TLSv1.1 or TLSv1.2.
            sslSocket.setEnabledProtocols(acceptableProtocols.toArray(new String[acceptableProtocols.size()]));
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLSOnSocket(delegate.createSocket());
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port,
                               boolean autoClose) throws IOException {
        // Layers TLS over the already-connected socket s; autoClose decides whether closing the
        // TLS socket also closes s.
        return enableTLSOnSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(delegate.createSocket(host, port, localHost,
                localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(address, port,
                localAddress, localPort));
    }

}
