package com.norreria.kala.rsa.client;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs the gateway stand-in, stubs/RSAGatewayStub.java, as the README starts it, on the last
 * gateway of agc.properties, and keeps the lines that it received.
 */
class GatewayStubProcess implements AutoCloseable {
    /**
     * Read from agc.properties; the tests expect the client to send it with a 0 type prefix as its
     * first line.
     */
    final String jonecId;
    final int port;
    private final Process process;
    private final List<String> received = new ArrayList<String>();

    GatewayStubProcess(String passcode) throws Exception {
        Properties agcProps = new Properties();
        FileInputStream in = new FileInputStream("agc.properties");
        agcProps.load(in);
        in.close();
        jonecId = agcProps.getProperty("jonecid");
        String[] hosts = agcProps.getProperty("jones").split(",");
        port = Integer.parseInt(hosts[hosts.length - 1].split(":")[1]);

        // Launches the stub as a single source file with the built classes on the classpath, so it
        // can use MessageType. Merging stderr lets one reader see startup failures too.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "stubs/RSAGatewayStub.java", String.valueOf(port), passcode).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // A null line means the process ended without output. Any other first line, such as a
        // merged exception trace from a failed bind, also fails the check.
        String first = out.readLine();
        if (first == null || !first.contains("listening")) {
            throw new IllegalStateException("the gateway stand-in did not start: " + first);
        }
        // Draining the output keeps the child from stalling on a full pipe. Only lines that start
        // with "received " are kept, with that prefix cut off.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("received ")) {
                        synchronized (received) {
                            received.add(line.substring("received ".length()));
                        }
                    }
                }
            } catch (Exception e) {
                // the stand-in was stopped
            }
        });
        // Daemon, so a reader still blocked on output never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Returns a copy, so callers can sort or compare it while the reader goes on appending.
     */
    List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
