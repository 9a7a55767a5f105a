package com.norreria.kala.rsa.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

/** Drives the window as a user would; needs a display (xvfb-run). */
public class GraphicalRSAClientTest {

    @Test(timeout = 30000)
    public void logsInThroughTheWindow() throws Exception {
        try (GatewayStubProcess gateway = new GatewayStubProcess("1234")) {
            // The frame is found by polling all frames for a showing GraphicalRSAClient, so the
            // search works whether or not main has shown it yet.
            GraphicalRSAClient.main(new String[0]);
            Frame frame = waitFor(() -> {
                for (Frame f : Frame.getFrames()) {
                    if (f instanceof GraphicalRSAClient && f.isShowing()) {
                        return f;
                    }
                }
                return null;
            });

            // the first configured gateway refuses; a wrong passcode brings the error, then the server screen
            login(frame, "9999");
            assertEquals("Access denied: wrong passcode", closeDialog());
            // Waiting for the server screen's title keeps the second login from looking for a
            // Login button before that screen is back.
            waitFor(() -> frame.getTitle().endsWith("not connected") ? frame : null);

            // Login again, with the right passcode: the success dialog and screen
            login(frame, "1234");
            assertEquals("Success Login", closeDialog());
            waitFor(() -> find(frame, JLabel.class, "Login successful"));
            onEdt(() -> { frame.dispose(); return null; });

            // Each login opens its own connection and sends three lines: the JONEC id (type 0),
            // user id (1) and passcode (2). Two logins therefore give six lines in this order.
            String jonecId = "0" + gateway.jonecId;
            assertEquals(Arrays.asList(jonecId, "1alice", "29999", jonecId, "1alice", "21234"), gateway.received());
        }
    }

    /** Cancel right after OK: disconnect first sends what was written. Its loss is a race, so five tries. */
    @Test(timeout = 30000)
    public void disconnectSendsTheLastRequestFirst() throws Exception {
        try (GatewayStubProcess gateway = new GatewayStubProcess("1234")) {
            List<String> sent = new ArrayList<String>();
            // Each connection sends a user id without a JONEC id. The stub prints the line before
            // it answers with an error and closes, so received shows whether the write got out
            // before disconnect.
            for (int i = 0; i < 5; i++) {
                RSAClientNewHandler handler = new RSAClientNewHandler("127.0.0.1", gateway.port, new RSAClientListener() {
                    public void onReceive(String message) { }
                    public void onException(Throwable throwable) { }
                    public void channelConnected() { }
                    public void channelOpened() { }
                    public void channelClosed() { }
                });
                handler.connect();
                // Entries "1alice0" to "1alice4" are already in sorted order. Sorting the received
                // lines therefore only removes the order in which the stub's threads printed them.
                sent.add("1alice" + i);
                handler.sendRequest("1alice" + i + "\r\n");
                handler.disconnect();
            }
            // A fixed pause lets the stub print the last lines; anything printed later would make
            // the comparison fail.
            Thread.sleep(1000);
            List<String> received = gateway.received();
            Collections.sort(received);
            assertEquals(sent, received);
        }
    }

    @Test(timeout = 30000)
    public void opensWithoutAgcProperties() throws Exception {
        File props = new File("agc.properties");
        File aside = new File("target/agc.properties.aside");
        // Files.move without options will not overwrite, so target/agc.properties.aside must not
        // exist already. The finally block puts the file back even if construction throws.
        Files.move(props.toPath(), aside.toPath());
        try {
            GraphicalRSAClient window = onEdt(GraphicalRSAClient::new);
            onEdt(() -> { window.dispose(); return null; });
        } finally {
            Files.move(aside.toPath(), props.toPath());
        }
    }

    /** Presses Login on the server screen and logs in as alice. */
    private void login(Frame frame, String passcode) throws Exception {
        click(waitFor(() -> find(frame, AbstractButton.class, "Login")));
        waitFor(() -> frame.getTitle().endsWith("User Input") ? frame : null);
        // Checked once rather than polled, because the user id label must already be present once
        // the title has changed.
        assertTrue(onEdt(() -> find(frame, JLabel.class, "User Id: ")) != null);
        enter(frame, "alice");
        // Waiting for the passcode label keeps the passcode from being typed into the user id
        // screen's field.
        waitFor(() -> find(frame, JLabel.class, "Passcode: "));
        enter(frame, passcode);
    }

    private void enter(Frame frame, String text) throws Exception {
        // A null text matches any showing text field, and the first one in component order is
        // used. Each input screen must therefore show only one.
        JTextField field = waitFor(() -> find(frame, JTextField.class, null));
        onEdt(() -> { field.setText(text); return null; });
        click(waitFor(() -> find(frame, AbstractButton.class, "OK")));
    }

    /** Presses OK on the message dialog that is showing and returns its message. */
    private String closeDialog() throws Exception {
        // Takes the first showing JDialog, which assumes only one message dialog is open at a
        // time.
        JDialog dialog = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            return null;
        });
        // getMessage returns an Object; String.valueOf turns it into the text compared by the
        // callers.
        String message = onEdt(() -> String.valueOf(find(dialog, JOptionPane.class, null).getMessage()));
        click(waitFor(() -> find(dialog, AbstractButton.class, "OK")));
        return message;
    }

    private void click(AbstractButton button) {
        // Queued without waiting, so a click that opens a modal dialog cannot block the test
        // thread that must then close that dialog.
        EventQueue.invokeLater(button::doClick);
    }

    /** The showing component of that type below parent, with that text where text is given. */
    private static <T extends Component> T find(Container parent, Class<T> type, String text) {
        // Depth-first search. Components that are not showing are skipped along with all their
        // children.
        for (Component c : parent.getComponents()) {
            if (!c.isShowing()) {
                continue;
            }
            // When text is given, a matching component that is not a JLabel is cast to
            // AbstractButton. Text searches therefore need one of those two types.
            if (type.isInstance(c) && (text == null
                    || text.equals(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * task.get blocks until the call has run and rethrows its failure wrapped in an
     * ExecutionException. Calling this from the dispatch thread itself would never return.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        EventQueue.invokeLater(task);
        return task.get();
    }

    /**
     * Polls with no limit of its own and relies on the test timeout to stop a wait that never
     * succeeds.
     */
    private static <T> T waitFor(Callable<T> call) throws Exception {
        T found;
        while ((found = onEdt(call)) == null) {
            Thread.sleep(50);
        }
        return found;
    }
}
