/*
 * A plain stand-in for the RSA Gateway Server, a sign-in service that is not rebuilt here.
 * It listens on loopback and speaks the clients' line protocol: it wants 0+JONEC id first,
 * answers 1+user id with 2+a passcode prompt, and 2+passcode with 3+a success text when the
 * passcode equals PASSCODE, else with 0+an error text. After a 3 or 0 answer it closes the
 * connection. Each line it receives is printed to standard output.
 *
 * From the project root, after a build: java -cp target/classes stubs/RSAGatewayStub.java PORT PASSCODE
 */
import com.norreria.kala.rsa.message.MessageType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RSAGatewayStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String passcode = args[1];
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("RSA Gateway stand-in listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, passcode)).start();
        }
    }

    private static void serve(Socket socket, String passcode) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            boolean jonecIdReceived = false;
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("received " + line);
                String answer;
                try {
                    int type = MessageType.valueOfClient(line.substring(0, Math.min(1, line.length()))).toInt();
                    String value = line.substring(1);
                    if (type == MessageType.CLI_AUTH_JONEC_ID) {
                        jonecIdReceived = true;
                        continue;
                    } else if (!jonecIdReceived) {
                        answer = MessageType.SVR_NOTIFY_ERROR + "JONEC id expected first";
                    } else if (type == MessageType.CLI_AUTH_USER_ID) {
                        answer = MessageType.SVR_REQ_AUTH + "Passcode: ";
                    } else if (value.equals(passcode)) {
                        answer = MessageType.SVR_NOTIFY_SUCCESS + "Login successful";
                    } else {
                        answer = MessageType.SVR_NOTIFY_ERROR + "Access denied: wrong passcode";
                    }
                } catch (IllegalArgumentException e) {
                    answer = MessageType.SVR_NOTIFY_ERROR + e.getMessage();
                }
                out.write(answer + "\r\n");
                out.flush();
                if (!answer.startsWith(String.valueOf(MessageType.SVR_REQ_AUTH))) {
                    break;
                }
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e.getMessage());
        }
    }
}
