/*
 * Shows a Swing login window that walks a user through a line-based login exchange with a gateway
 * server. It reads a "jonecid" value and a comma-separated "jones" list of host:port entries from
 * agc.properties, and lets the user pick an entry and connect through an RSAClientNewHandler. The
 * handler calls back through the RSAClientListener methods. On connect the client sends the
 * identifier, then a user id, then passcodes. Each reply moves rsaClientState according to the
 * first character of the server's line. Several widgets share grid cells, so setVisibility must
 * run after every state change to show only the set for the current step.
 */
package com.norreria.kala.rsa.client;

import com.norreria.kala.rsa.message.MessageType;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Graphical RSA Client
 */
public class GraphicalRSAClient extends JFrame implements RSAClientListener {
	private static final long serialVersionUID = 7625628048256173488L;

	/**
	 * Current step of the dialog; setVisibility reads it to pick widgets, and
	 * jButtonOKActionPerformed reads it to pick which message the text field is sent as.
	 */
	private int rsaClientState = RSA_STATE_INITIAL;
	private static final int RSA_STATE_INITIAL = 0;
	private static final int RSA_STATE_USER_ID = 1;
	private static final int RSA_STATE_AUTHENTICATE = 2;
	private static final int RSA_STATE_SUCCESS = 3;
	private static final int RSA_STATE_ERROR = 4;
	/**
	 * Raw "host:port" entries from the jones property; if the file or property is missing, the
	 * split is skipped by the caught exception and this stays empty.
	 */
	private String [] hosts = new String[0];
	private static String jonecId = null;
	
	private JLabel jLabelServer;
	private JComboBox jComboBoxServer;
	private JButton jButtonLogin;
	private JButton jButtonExit;
	private JLabel jLabelInput;
	private JTextField jTextFieldInput;
	private JButton jButtonOK;
	private JButton jButtonCancel;
	private JLabel jLabelSuccess;
	private JButton jButtonSuccess;
	/**
	 * Connection for the current attempt; connect replaces it with a new instance after
	 * disconnecting the old one.
	 */
	private RSAClientNewHandler rsaClientHandler;
	/**
	 * Position in hosts of the next entry to try after a ConnectException; it only grows, so with
	 * three hosts successive failures try indexes 0, 1, 2 and then stop.
	 */
	private int tryIndex = 0;
	
	@Override
	public void onException(Throwable throwable) {
		// Only connection failures move on to another host; every other throwable is ignored here.
		if(throwable instanceof ConnectException){
			if(tryIndex<hosts.length){
				String rsaAddr = hosts[tryIndex];
				jComboBoxServer.setSelectedIndex(tryIndex);
				// Advanced before connecting because a failed connect calls back into onException
				// on the same thread, so this recursion walks the list one entry per failure.
				tryIndex++;
				connect(rsaAddr);
			}
		}
	}

	@Override
	public void onReceive(String message) {
		// The pipeline hands over one line without its delimiter; the first character is the type
		// code and the rest is the payload, so the line must hold at least one character.
		String type = message.substring(0, 1);
		String val = message.substring(1, message.length());
		
		MessageType msgType = MessageType.valueOfServer(type);
		// Type codes other than the three below leave the state and window unchanged.
		switch(msgType.toInt()){
		case MessageType.SVR_REQ_AUTH:
			// The input field is reused for the passcode: it is cleared and its label becomes the
			// prompt text the server sent.
			rsaClientState = RSA_STATE_AUTHENTICATE;
			setVisibility();
			jTextFieldInput.setText("");
			jLabelInput.setText(val);
			break;
		case MessageType.SVR_NOTIFY_SUCCESS:
			rsaClientState = RSA_STATE_SUCCESS;
			setVisibility();
			jLabelSuccess.setText(val);
			setTitle("Success Login");
			JOptionPane.showMessageDialog(this, "Success Login");
			break;
		case MessageType.SVR_NOTIFY_ERROR:
			// ERROR shows the same widgets as INITIAL so the user can pick a server and log in
			// again; jLabelSuccess is hidden in that state, so the text reaches the user only
			// through the dialog.
			rsaClientState = RSA_STATE_ERROR;
			setVisibility();
			jLabelSuccess.setText(val);
			JOptionPane.showMessageDialog(this, val);
			break;
		}
	}

	@Override
	public void channelOpened() {
	}
	
	@Override
	public void channelConnected(){
		System.out.println("Connected to RSA Gateway Server");
		setTitle("connected");
		sendJonecId();
		rsaClientState = RSA_STATE_USER_ID;
		jLabelInput.setText("User Id: ");
		setVisibility();
		setTitle("User Input");
	}

	@Override
	public void channelClosed() {
		// Only the title changes; rsaClientState and the visible widgets stay as they were.
		setTitle("not connected");
	}

	@Override
	public void setTitle(String title) {
		// Every title, including the empty one set at startup, gets the prefix, so setTitle("")
		// yields "RSA Client - ".
		super.setTitle("RSA Client - "+title);
	}
	
    public GraphicalRSAClient() {
    	Properties agcProps = new Properties();
    	// The file is read from the working directory; any failure is printed and the window still
    	// opens with whatever values were loaded before the failure.
    	try {
			FileInputStream in = new FileInputStream("agc.properties");
			agcProps.load(in);
			in.close();
			jonecId=agcProps.getProperty("jonecid");
			hosts=agcProps.getProperty("jones").split(",");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// The combo box is created here, so components must exist before the host list fills it.
    	initComponents();
        for(int i=0;i<hosts.length;i++){
        	// Only the combo box entries are trimmed; onException passes entries from hosts
        	// unchanged.
        	jComboBoxServer.addItem(hosts[i].trim());
        }
        rsaClientState = RSA_STATE_INITIAL;
        setVisibility();
        setTitle("");
    }

    /**
     * Builds a three-by-three grid whose columns add up to 36 + 167 + 99 = 302 pixels. Components
     * deliberately overlap: the two labels share cell (1,0), the text field and combo box share
     * (1,1), Login, success OK and input OK share (1,2), and Exit and Cancel share (2,2).
     */
    private void initComponents() {
        jLabelServer = new JLabel();
        jComboBoxServer = new JComboBox();
        jButtonLogin = new JButton();
        jButtonExit = new JButton();
        jLabelInput = new JLabel();
        jTextFieldInput = new JTextField();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();
        jLabelSuccess = new JLabel();
        jButtonSuccess = new JButton();

        // Closing the window ends the JVM without disconnecting, as the Exit button does.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(300, 100));
        setPreferredSize(new Dimension(320, 120));
        setResizable(false);

        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        ((GridBagLayout)contentPane.getLayout()).columnWidths = new int[] {36, 167, 99};
        ((GridBagLayout)contentPane.getLayout()).rowHeights = new int[] {10, 31, 31};
        ((GridBagLayout)contentPane.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0};
        ((GridBagLayout)contentPane.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0};

        jLabelSuccess.setText("");
        contentPane.add(jLabelSuccess, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        jLabelInput.setText("User Id: "); 
        contentPane.add(jLabelInput, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        jLabelServer.setText("Server");
        contentPane.add(jLabelServer, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        contentPane.add(jTextFieldInput, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 10), 0, 0));
        contentPane.add(jComboBoxServer, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 10), 0, 0));

        jButtonLogin.setText("Login");
        jButtonLogin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonLoginActionPerformed();
            }
        });
        contentPane.add(jButtonLogin, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 70), 0, 0));

        jButtonExit.setText("Exit");
        jButtonExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonExitActionPerformed();
            }
        });
        contentPane.add(jButtonExit, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 10), 0, 0));

        jButtonSuccess.setText("OK");
        jButtonSuccess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonSuccessActionPerformed();
            }
        });
        contentPane.add(jButtonSuccess, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 70), 0, 0));

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonOKActionPerformed();
            }
        });
        contentPane.add(jButtonOK, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 70), 0, 0));

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonCancelActionPerformed();
            }
        });
        contentPane.add(jButtonCancel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 10), 0, 0));

        pack();
        setLocationRelativeTo(getOwner());
    }

    protected void jButtonSuccessActionPerformed() {
    	// Reached only from the success state, which exists only after a connection, so
    	// rsaClientHandler is set.
    	rsaClientHandler.disconnect();
    	this.dispose();
    	System.exit(0);
	}

	protected void jButtonCancelActionPerformed() {
    	rsaClientHandler.disconnect();
    	this.dispose();
    	System.exit(0);
	}

	protected void jButtonOKActionPerformed() {
		// The first press sends the user id and switches to AUTHENTICATE, so every later press
		// sends the field as a passcode or PIN. The field is cleared only when the server's prompt
		// arrives.
		if(rsaClientState==RSA_STATE_USER_ID){
			sendUserId();
			rsaClientState=RSA_STATE_AUTHENTICATE;
		}else{
			sendAuthenticate();
		}
	}
    
    protected void jButtonExitActionPerformed() {
    	this.dispose();
    	System.exit(0);
	}

    protected void jButtonLoginActionPerformed() {
    	try{

    	    // The selected entry is a "host:port" string from the combo box.
    	    String rsaAddr    = (String)jComboBoxServer.getSelectedItem();
    	    connect(rsaAddr);
    	}catch(NumberFormatException e){
    		onException(e);
    	}
    }
    
    /**
     * Parses an entry such as "gw:7000" into host "gw" and port 7000. A missing port raises
     * ArrayIndexOutOfBoundsException, a non-numeric one raises NumberFormatException, and a port
     * out of range raises IllegalArgumentException in InetSocketAddress. Each of these goes to
     * onException, which does nothing for them.
     */
    private void connect(String rsaAddr){
    	try{
    		setTitle("connecting...");
    	    if(rsaClientHandler!=null){
    	    	rsaClientHandler.disconnect();
    	    }
    	    String addr[] = rsaAddr.split(":");
    	    String host    = addr[0];
    	    int port       = Integer.valueOf(addr[1]);
    		System.out.println("Trying to connect RSA Gateway Server IP: "+host+" Port: "+port+" ...");
    	    rsaClientHandler= new RSAClientNewHandler(host,port,this);
    	    // Blocks until the attempt finishes; on failure the handler reports the cause to
    	    // onException before returning.
    	    rsaClientHandler.connect();
    	}catch(NumberFormatException e){
    		onException(e);
    	}catch(IllegalArgumentException e){
    		onException(e);
    	}catch(ArrayIndexOutOfBoundsException e){
    		onException(e);
    	}
    }
    
    private void setVisibility(){
    	// INITIAL and ERROR show the server chooser, USER_ID and AUTHENTICATE show the input row,
    	// and SUCCESS shows only the result label and its OK button. The text field is cleared in
    	// every state except SUCCESS.
    	if(rsaClientState==RSA_STATE_INITIAL){
    		jLabelServer.setVisible(true);
    		jComboBoxServer.setVisible(true);
    		jButtonLogin.setVisible(true);
    		jButtonExit.setVisible(true);
    		
    		jLabelInput.setVisible(false);
    		jTextFieldInput.setVisible(false);
    		jButtonOK.setVisible(false);
    		jButtonCancel.setVisible(false);
    		jTextFieldInput.setText("");
    		
    		jLabelSuccess.setVisible(false);
    		jButtonSuccess.setVisible(false);
    	}
    	
    	if(rsaClientState==RSA_STATE_ERROR){

    		jLabelServer.setVisible(true);
    		jComboBoxServer.setVisible(true);
    		jButtonLogin.setVisible(true);
    		jButtonExit.setVisible(true);
    		
    		jLabelInput.setVisible(false);
    		jTextFieldInput.setVisible(false);
    		jButtonOK.setVisible(false);
    		jButtonCancel.setVisible(false);
    		jTextFieldInput.setText("");
    		
    		jLabelSuccess.setVisible(false);
    		jButtonSuccess.setVisible(false);
    	}else if(rsaClientState==RSA_STATE_USER_ID || rsaClientState==RSA_STATE_AUTHENTICATE){
    		jLabelServer.setVisible(false);
    		jComboBoxServer.setVisible(false);
    		jButtonLogin.setVisible(false);
    		jButtonExit.setVisible(false);
    		
    		jLabelInput.setVisible(true);
    		jTextFieldInput.setVisible(true);
    		jButtonOK.setVisible(true);
    		jButtonCancel.setVisible(true);
    		jTextFieldInput.setText("");
    		
    		jLabelSuccess.setVisible(false);
    		jButtonSuccess.setVisible(false);
    	}else if(rsaClientState==RSA_STATE_SUCCESS){
    		jLabelServer.setVisible(false);
    		jComboBoxServer.setVisible(false);
    		jButtonLogin.setVisible(false);
    		jButtonExit.setVisible(false);
    		
    		jLabelInput.setVisible(false);
    		jTextFieldInput.setVisible(false);
    		jButtonOK.setVisible(false);
    		jButtonCancel.setVisible(false);

    		jLabelSuccess.setVisible(true);
    		jButtonSuccess.setVisible(true);
    	}
    }
    
    private void sendJonecId(){
    	// Every request is the type code, then the payload, then CRLF. The encoder adds no
    	// delimiter, so the line ending must be written here for the server to frame the line.
    	rsaClientHandler.sendRequest(String.valueOf(MessageType.CLI_AUTH_JONEC_ID)
				+ jonecId
				+ "\r\n");
    }
    
    private void sendUserId(){
    	rsaClientHandler.sendRequest(String.valueOf(MessageType.CLI_AUTH_USER_ID)
				+ jTextFieldInput.getText()
				+ "\r\n");
    }
    
    private void sendAuthenticate(){
    	// Sent for any OK press outside the USER_ID state.
    	rsaClientHandler.sendRequest(String.valueOf(MessageType.CLI_AUTH_PASS_CODE_OR_PIN)
				+ jTextFieldInput.getText()
				+ "\r\n");
    }
	
    public static void main(String args[]) {
        try {
        	// If the system look and feel cannot be set, the default one is kept silently.
        	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        // The frame is created and shown on the Swing event thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new GraphicalRSAClient().setVisible(true);
            }
        });
    }
}
