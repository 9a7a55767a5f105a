/*
 * Turns the digit strings "0", "1" and "2" (client) or "0", "2" and "3" (server) into MessageType
 * objects that hold the matching int code, which toInt returns. Client and server codes overlap,
 * so an object holding 0 means CLI_AUTH_JONEC_ID or SVR_NOTIFY_ERROR depending on which factory
 * built it.
 */
package com.norreria.kala.rsa.message;

/**
 * Client/Server Message Types
 */
public class MessageType {

    /**
     * Only set through the private constructor, so every instance comes from one of the two
     * factories.
     */
    private final int num;

    private MessageType(int num) {
        this.num = num;
    }

    public int toInt() {
        return num;
    }

    public static final int CLI_AUTH_JONEC_ID       =    0;

    public static final int CLI_AUTH_USER_ID        =    1;

    public static final int CLI_AUTH_PASS_CODE_OR_PIN  = 2;

    public static final int SVR_NOTIFY_ERROR        =    0;

    public static final int SVR_REQ_AUTH            =    2;

    public static final int SVR_NOTIFY_SUCCESS      =    3;

    /**
     * Get message type object from string, for client only
     */
    public static MessageType valueOfClient(String string) {
        // Uppercasing leaves digit strings unchanged, and a null argument throws
        // NullPointerException here.
        string = string.toUpperCase();

        if ("0".equals(string)) {
            return new MessageType(CLI_AUTH_JONEC_ID);
        }
        else if ("1".equals(string)) {
            return new MessageType(CLI_AUTH_USER_ID);
        }
        else if ("2".equals(string)) {
            return new MessageType(CLI_AUTH_PASS_CODE_OR_PIN);
        }
        // Any other input lands here, for example "3" or " 1" with a space.
        throw new IllegalArgumentException("Unrecognized command: " + string);
    }

    /**
     * Get message type object from string, for server only
     */
    public static MessageType valueOfServer(String string) {
        string = string.toUpperCase();
        if ("0".equals(string)) {
            return new MessageType(SVR_NOTIFY_ERROR);
        }
        else if ("2".equals(string)) {
            return new MessageType(SVR_REQ_AUTH);
        }
        else if ("3".equals(string)) {
            return new MessageType(SVR_NOTIFY_SUCCESS);
        }
        // The server side has no code 1, so "1" is rejected here too.
        throw new IllegalArgumentException("Unrecognized command: " + string);
    }
}
