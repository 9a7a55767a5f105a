/*
 * Passes events from a Netty channel to an RSAClientListener: received messages, exceptions,
 * connects and closes each become one listener call. It expects earlier handlers in the pipeline
 * to have decoded each message into a String. On any exception it closes the channel before
 * notifying the listener.
 */
package com.norreria.kala.rsa.client;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Handles a client-side channel.
 */
public class RSAClientHandler extends SimpleChannelUpstreamHandler {

    private RSAClientListener rsaClientListener;
    
    public RSAClientHandler(RSAClientListener rsaClientListener) {
        this.rsaClientListener = rsaClientListener;
    }

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        // SimpleChannelUpstreamHandler dispatches each event to the typed methods below.
        super.handleUpstream(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Throws ClassCastException if the pipeline delivers anything other than a String.
        String message = (String) e.getMessage();
        rsaClientListener.onReceive(message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // The channel is closed before the listener hears of the failure, so the listener always
        // sees a closing connection.
        e.getChannel().close();
        rsaClientListener.onException(e.getCause());
    }
    
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		// The default handling forwards the event upstream first, then the listener is told.
		super.channelConnected(ctx, e);
		rsaClientListener.channelConnected();
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		super.channelClosed(ctx, e);
		rsaClientListener.channelClosed();
	}


}
