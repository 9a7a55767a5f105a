/*
 * Owns one client connection. It builds its own Netty bootstrap and serves as both pipeline
 * factory and final handler, so each server line is split at line endings, decoded to a String and
 * passed to the listener. A caller constructs it, calls connect, which blocks, and then
 * sendRequest. disconnect waits for the last write, closes the channel and releases the
 * bootstrap's thread pools, so an instance is not reused after it.
 */
package com.norreria.kala.rsa.client;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;

/**
 * Handles a client-side channel.
 */
public class RSAClientNewHandler extends SimpleChannelUpstreamHandler implements ChannelPipelineFactory {
    private String host;	            
    private int port;  
    private ClientBootstrap bootstrap;
    private RSAClientListener rsaClientListener;
    /**
     * Set by channelConnected, which can run before connect returns, so the listener can send its
     * first request from inside that callback; connect sets it again afterwards.
     */
    private Channel channel;
    private ChannelFuture lastWriteFuture = null;
    
    public RSAClientNewHandler(String host, int port, RSAClientListener rsaClientListener) {
    	this.host=host;
    	this.port=port;
        this.rsaClientListener = rsaClientListener;

        bootstrap = new ClientBootstrap(
                new NioClientSocketChannelFactory(
                		Executors.newCachedThreadPool(),
                		Executors.newCachedThreadPool()));

        bootstrap.setPipelineFactory(this);
    }

    public void connect(){
	    // The calling thread waits here until the attempt completes.
	    ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
        channel = future.awaitUninterruptibly().getChannel();
        // On failure the thread pools are released and the listener gets the cause on the calling
        // thread.
        if (!future.isSuccess()) {
        	future.getCause().printStackTrace();
            bootstrap.releaseExternalResources();
            rsaClientListener.onException(future.getCause());
            return;
        }
    }
    
    public void disconnect(){
        // Waiting for the last write keeps a queued request from being cut off by the close.
        if (lastWriteFuture != null) {
            lastWriteFuture.awaitUninterruptibly();
        }
        channel.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }
    
    public void sendRequest(String request){
    	if(channel==null || !channel.isConnected()){
    		// Reported as a plain Throwable, so GraphicalRSAClient, which reacts only to
    		// ConnectException, takes no action on it.
    		rsaClientListener.onException(new Throwable("not connected"));
    	}else{
    		lastWriteFuture = channel.write(request);
    	}
    }

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        super.handleUpstream(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        String message = (String) e.getMessage();
        rsaClientListener.onReceive(message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // The listener is told only while the link is up; the channel is closed in either case.
        if (e.getChannel().isConnected()) {
            rsaClientListener.onException(e.getCause());
        }
        e.getChannel().close();
    }

	@Override
	public ChannelPipeline getPipeline() throws Exception {
        // Create a default pipeline implementation.
        ChannelPipeline pipeline = Channels.pipeline();
        
        // Splits input at "\n" or "\r\n", stripping the delimiter. A line longer than 8192 bytes
        // without one raises an exception that reaches exceptionCaught.
        pipeline.addLast("framer", new DelimiterBasedFrameDecoder(8192, Delimiters.lineDelimiter()));
        pipeline.addLast("decoder", new StringDecoder());
        // Outgoing strings are encoded as-is, which is why callers append the CRLF themselves.
        pipeline.addLast("encoder", new StringEncoder());

        // and then business logic.
        pipeline.addLast("handler", this);
		return pipeline;
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx,
			ChannelStateEvent e) throws Exception {
		// Netty raises disconnected and then closed on a normal close, so the listener's
		// channelClosed runs twice.
		rsaClientListener.channelClosed();
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx,
			ChannelStateEvent e) throws Exception {
		// The channel is stored before the listener runs so that sendRequest inside the callback
		// finds it connected.
		channel = e.getChannel();
		rsaClientListener.channelConnected();
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx,
			ChannelStateEvent e) throws Exception {
		rsaClientListener.channelClosed();
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx,
			ChannelStateEvent e) throws Exception {
		rsaClientListener.channelOpened();
	}
	
}
