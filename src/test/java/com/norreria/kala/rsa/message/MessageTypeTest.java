/*
 * Checks that MessageType parses one-character codes separately per direction. Client codes 0 to 2
 * and server codes 0, 2 and 3 map to their constants, and client 3 and server 1 fail with
 * IllegalArgumentException.
 */
package com.norreria.kala.rsa.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MessageTypeTest {

    @Test
    public void eachDirectionParsesOnlyItsOwnCodes() {
        assertEquals(MessageType.CLI_AUTH_JONEC_ID, MessageType.valueOfClient("0").toInt());
        assertEquals(MessageType.CLI_AUTH_USER_ID, MessageType.valueOfClient("1").toInt());
        assertEquals(MessageType.CLI_AUTH_PASS_CODE_OR_PIN, MessageType.valueOfClient("2").toInt());
        assertThrows(IllegalArgumentException.class, () -> MessageType.valueOfClient("3"));

        // The same digit means different things per direction: 0 is a JONEC id from the client but
        // an error from the server.
        assertEquals(MessageType.SVR_NOTIFY_ERROR, MessageType.valueOfServer("0").toInt());
        assertEquals(MessageType.SVR_REQ_AUTH, MessageType.valueOfServer("2").toInt());
        assertEquals(MessageType.SVR_NOTIFY_SUCCESS, MessageType.valueOfServer("3").toInt());
        assertThrows(IllegalArgumentException.class, () -> MessageType.valueOfServer("1"));
    }
}
