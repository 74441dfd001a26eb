/*
 * Keeps every socket from this factory limited to TLS 1.2 and 1.3. It wraps the socket factory of
 * a TLS SSLContext built from the caller's key managers, trust managers and random source, so the
 * caller decides which certificates are trusted. The cipher suite queries pass straight through,
 * and each createSocket overload sends its new socket through enableTLS before returning it.
 */
package com.miroro.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Socket factory whose sockets have TLS 1.2 and 1.3 enabled (older Android versions support
 * TLS 1.2 without enabling it by default)
 */
public class TLSSocketFactory extends SSLSocketFactory
{
	private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");
	private final SSLSocketFactory delegate;

	public TLSSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException, NoSuchAlgorithmException
	{
		// Null manager arrays or a null random are allowed here, and the installed providers'
		// defaults are then used.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, random);
		delegate = context.getSocketFactory();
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

	/**
	 * The socket is not yet connected, so the narrowed protocols are in place before any
	 * handshake.
	 */
	@Override
	public Socket createSocket() throws IOException
	{
		return enableTLS(delegate.createSocket());
	}

	/**
	 * Layers TLS over an already connected socket, for example one opened through a proxy.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return enableTLS(delegate.createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return enableTLS(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return enableTLS(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return enableTLS(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Enables those of TLS 1.2 and 1.3 that the socket supports
	 */
	private Socket enableTLS(Socket socket)
	{
		// Plain sockets come back unchanged.
		if (socket instanceof SSLSocket)
		{
			List<String> enabled = new ArrayList<String>();
			// Only protocols the socket supports are enabled. For example, supported {TLSv1,
			// TLSv1.1, TLSv1.2} leaves just {TLSv1.2}. If it supports neither protocol, the list
			// is empty and no handshake can succeed.
			for (String protocol : ((SSLSocket) socket).getSupportedProtocols())
			{
				if (PROTOCOLS.contains(protocol))
				{
					enabled.add(protocol);
				}
			}
			((SSLSocket) socket).setEnabledProtocols(enabled.toArray(new String[0]));
		}
		return socket;
	}
}
