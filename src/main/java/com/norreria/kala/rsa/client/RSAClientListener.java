/*
 * Callbacks a channel handler uses to report received lines, failures and connection changes.
 */
package com.norreria.kala.rsa.client;

/**
 * The RSA Client listener
 */
public interface RSAClientListener {
	void onReceive(String message);
	void onException(Throwable throwable);
	void channelConnected();
	void channelOpened();
	void channelClosed();
}
