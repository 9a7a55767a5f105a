/*
 * Runs a console version of the same login exchange, with Netty driving the network side. main
 * reads agc.properties and, given exactly two arguments, connects to that host and port; otherwise
 * it tries the configured entries until run reports a successful connection. run connects, sends
 * the identifier and a user id read from standard input, then waits until bEnd is set. bEnd is set
 * by onReceive, which answers passcode prompts from the same input, or by channelClosed.
 */
package com.norreria.kala.rsa.client;

import com.norreria.kala.rsa.message.MessageType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * Simple CUI RSA Client
 */
public class RSAClient implements RSAClientListener {
	private ClientBootstrap bootstrap;
	private ChannelFuture future = null;
	private Channel channel;
	private ChannelFuture lastWriteFuture = null;
	/**
	 * Written by callbacks on Netty's I/O threads and polled by run, hence volatile.
	 */
	private volatile boolean bEnd = false;
    private String host;
    private int port;
    BufferedReader in;
    private static String[] hosts=null;
    private static String jonecId = null;
	private int tryIndex = 0;
	boolean bConnect=false;

	public static void main(String[] args) throws Exception {
    	Properties agcProps = new Properties();
    	try {
			FileInputStream in = new FileInputStream("agc.properties");
			agcProps.load(in);
			in.close();
			jonecId=agcProps.getProperty("jonecid");
			hosts=agcProps.getProperty("jones").split(",");
			
	        // Any argument count other than two falls back to the configured host list.
	        if (args.length != 2) {
	        	// No host given: try the configured hosts in turn
	        	for(int i=0;i<hosts.length;i++){
	        		String [] addr = hosts[i].split(":");
	        	    String host    = addr[0];
	        	    int port       = Integer.valueOf(addr[1]);
	        	    RSAClient rsaClient = new RSAClient(host,port);
	        	    // run returns false only when the connection fails, so a refused first entry
	        	    // such as "a:1" leads to trying "b:2"; a server-side error still counts as
	        	    // done.
	        	    if(rsaClient.run()) break;
	        	}
	        	// Without this return, the fallback path would go on to parse args.
	        	return;
	        }
	        String host = args[0];
	        int port = Integer.parseInt(args[1]);
	        RSAClient rsaClient = new RSAClient(host,port);
	        rsaClient.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	public RSAClient(String host, int port){
		this.host=host;
		this.port=port;
		 
        in = new BufferedReader(
                new InputStreamReader(System.in));

        // Configure the client.
        bootstrap = new ClientBootstrap(
                new NioClientSocketChannelFactory(
                		Executors.newCachedThreadPool(),
                		Executors.newCachedThreadPool()));

        // Gives up on a connection attempt after 10 seconds, which makes the future fail so the
        // next host is tried.
        bootstrap.setOption("connectTimeoutMillis", 10000);
        bootstrap.setPipelineFactory(new RSAClientPipelineFactory(this));
	}
	
	/**
	 * Sets up only the console reader; bootstrap, host and port stay unset.
	 */
	public RSAClient(){
	     in = new BufferedReader(
	                new InputStreamReader(System.in));
	}
	
	private boolean run() throws Exception{
		System.out.println("Trying to connect RSA Gateway Server IP: "+host+" Port: "+port+" ...");
		future = bootstrap.connect(new InetSocketAddress(host, port));
		
        // Blocks until the connection attempt succeeds or fails.
        channel = future.awaitUninterruptibly().getChannel();
        assert future.isDone();
        if (!future.isSuccess()) {
            System.out.println("Connection failed: "+future.getCause().getMessage());
            // Thread pools are released before returning false so each failed host leaves none
            // running.
            bootstrap.releaseExternalResources();
            return false;
        }
        
        //Send JONECID
    	lastWriteFuture = channel.write(String.valueOf(MessageType.CLI_AUTH_JONEC_ID)
				+ jonecId
				+ "\r\n");

        System.out.print("User Id: ");
        System.out.flush();
        String line = in.readLine();
        // End of standard input sends no user id and ends the wait at once.
        if (line == null) {
            bEnd = true;
        } else {
			lastWriteFuture = channel.write(String.valueOf(MessageType.CLI_AUTH_USER_ID)
					+ line
					+ "\r\n");
        }

		// Wait until the server ends the dialog
		while(!bEnd){
			if(bEnd){
				channel.getCloseFuture().awaitUninterruptibly();
				break;
			}
		}

		// lastWriteFuture may have been replaced by onReceive with the passcode write, so the last
		// request is flushed before the close.
		if (lastWriteFuture != null) {
			// Wait for the last write to finish before disconnecting
	        lastWriteFuture.awaitUninterruptibly();
	    }
        // Close the connection.  Make sure the close operation ends because
        // all I/O operations are asynchronous in Netty.
        channel.close().awaitUninterruptibly();

        // Shut down all thread pools to exit.
        bootstrap.releaseExternalResources();
        
        return true;
	}

	@Override
	public void onReceive(String message) {
		String type = message.substring(0, 1);
		String val = message.substring(1, message.length());
		
		MessageType msgType = MessageType.valueOfServer(type);
		switch(msgType.toInt()){
		// Prints the server's prompt, reads the answer on the calling I/O thread and sends it as a
		// passcode or PIN; end of input sets bEnd and sends nothing.
		case MessageType.SVR_REQ_AUTH:
			  System.out.print(val);
		      System.out.flush();
		      String line = "";
		      try{
			      line = in.readLine();
		      }catch(IOException e){
		    	  e.printStackTrace();
		      }
		      if (line == null) {
		          bEnd = true;
		          break;
		      }
		      String response = String.valueOf(MessageType.CLI_AUTH_PASS_CODE_OR_PIN)+line+"\r\n";
			  lastWriteFuture = channel.write(response);
			break;
		case MessageType.SVR_NOTIFY_SUCCESS:
			bEnd = true;
			System.out.print(val);
		    System.out.flush();
			break;
		// Error notices and any other type print their payload and end the session, like success.
		default:
			bEnd = true;
			System.out.print(val);
		    System.out.flush();
			break;
		}
	}

	@Override
	public void onException(Throwable throwable) {
	}

	@Override
	public void channelOpened() {
	
	}

	@Override
	public void channelClosed() {
		// A server-side close also ends the wait in run.
		bEnd = true;
	}

	@Override
	public void channelConnected() {
		System.out.println("Connected to RSA Gateway Server");
		bConnect=true;
	}
}
