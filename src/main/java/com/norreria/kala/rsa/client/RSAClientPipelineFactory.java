/*
 * Builds a fresh Netty 3 pipeline for each client channel. Inbound bytes are cut into lines at CR
 * LF or LF, with the delimiter dropped and frames over 8192 bytes rejected, then decoded to
 * strings for an RSAClientHandler. Outbound strings are encoded back to bytes.
 */
package com.norreria.kala.rsa.client;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;

/**
 * Builds the client pipeline: line framing, string codec, then the RSA Client handler.
 */
public class RSAClientPipelineFactory implements ChannelPipelineFactory {

    /**
     * Shared by every handler this factory builds, so all channels report their events to the same
     * listener object.
     */
    private RSAClientListener rsaClientListener;

    public RSAClientPipelineFactory(RSAClientListener rsaClientListener) {
        this.rsaClientListener = rsaClientListener;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        // Decoders run on inbound data in the order listed and the encoder on outbound writes. The
        // handler comes last, so it only sees whole text lines.
        return Channels.pipeline(
                new DelimiterBasedFrameDecoder(8192, Delimiters.lineDelimiter()),
                new StringDecoder(),
                new StringEncoder(),
                new RSAClientHandler(rsaClientListener));
    }
}
