/*
 * Provides one shared SSLSocketFactory built on a TLS SSLContext whose only trust manager is
 * BlindTrustManager. Every socket-creating and cipher-suite method simply passes through to the
 * factory of that context. The instance is created lazily through a holder class the first time
 * getDefault is called.
 */
package com.ibm.csm.server.security.tpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * javax.net.ssl.SSLSocketFactory implementation whose sockets blindly accept every server
 * certificate, the counterpart of BlindHostnameVerifier.
 */
public class BlindSslSocketFactory extends SSLSocketFactory
{
    /**
     * The holder class is not loaded until getDefault first refers to it, so the SSLContext is
     * only set up when it is first needed.
     */
    private static class SingletonHolder
    {
        // JVM ensures laziness and that this initialization happens atomically.
        private static final BlindSslSocketFactory INSTANCE = new BlindSslSocketFactory();
    }

    /**
     * Trusts every certificate chain.
     */
    private static class BlindTrustManager implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }

    private final SSLSocketFactory delegate;

    private BlindSslSocketFactory()
    {
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            // The null key managers and null SecureRandom make the context use the installed
            // providers' defaults for those, so only the trust managers are replaced.
            context.init(null, new TrustManager[] { new BlindTrustManager() }, null);
            delegate = context.getSocketFactory();
        }
        catch (GeneralSecurityException e)
        {
            // Failing to set up the context is reported as an unchecked exception; because it
            // happens during class initialization of the holder, getDefault fails as well.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Retrieves the singleton of this class.
     * @return usable BlindSslSocketFactory instance.
     */
    public static SSLSocketFactory getDefault()
    {
        // The return type is plain SSLSocketFactory, so callers can use it wherever the standard
        // getDefault factory is expected.
        return SingletonHolder.INSTANCE;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // This overload layers TLS over a socket that is already connected; autoClose decides
        // whether closing the TLS socket also closes the one beneath it.
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
