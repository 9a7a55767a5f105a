package com.norreria.kala.rsa.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RSAClientTest {
    /**
     * The real console streams, captured when JUnit creates the instance, so run can restore them.
     */
    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;
    private GatewayStubProcess gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = new GatewayStubProcess("1234");
    }

    @After
    public void stopGateway() throws Exception {
        gateway.close();
    }

    /** Runs RSAClient.main with the given console input and returns what it printed. */
    private String run(String input, String... args) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Each line of input answers one prompt in order, the user id and then the passcode.
        System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            RSAClient.main(args);
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        return printed.toString("UTF-8");
    }

    @Test(timeout = 30000)
    public void logsInAtTheGivenGateway() throws Exception {
        String printed = run("alice\n1234\n", "127.0.0.1", String.valueOf(gateway.port));

        // The prompt is printed without a newline, so the server's success text follows it
        // directly and ends the output.
        assertTrue(printed, printed.endsWith("Passcode: Login successful"));
        // Type digit plus value for each line: the JONEC id, the user id, then the passcode.
        assertEquals(Arrays.asList("0" + gateway.jonecId, "1alice", "21234"), gateway.received());
    }

    @Test(timeout = 30000)
    public void printsTheGatewaysErrorForAWrongPasscode() throws Exception {
        String printed = run("alice\n9999\n", "127.0.0.1", String.valueOf(gateway.port));

        assertTrue(printed, printed.endsWith("Access denied: wrong passcode"));
    }

    @Test(timeout = 10000)
    public void endsWhenTheGatewayClosesWithoutAnAnswer() throws Exception {
        // Port 0 takes any free loopback port. The thread accepts one connection and closes it at
        // once, so the client gets a close with no answer. Passing means main returned within 10
        // seconds after showing the user id prompt.
        try (ServerSocket closing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    closing.accept().close();
                } catch (IOException e) {
                    // the test is over
                }
            }).start();

            String printed = run("alice\n1234\n", "127.0.0.1", String.valueOf(closing.getLocalPort()));

            assertTrue(printed, printed.contains("User Id: "));
        }
    }

    @Test(timeout = 30000)
    public void withoutArgumentsMovesPastARefusedGateway() throws Exception {
        // With no arguments the client uses the configured gateways. Only the last one is served,
        // so a "Connection failed" message must come before the successful login.
        String printed = run("alice\n1234\n");

        assertTrue(printed, printed.contains("Connection failed"));
        assertTrue(printed, printed.endsWith("Login successful"));
        assertEquals(Arrays.asList("0" + gateway.jonecId, "1alice", "21234"), gateway.received());
    }
}
