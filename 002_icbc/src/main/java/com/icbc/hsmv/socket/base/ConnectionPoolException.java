/*
 * Checked exception for connection-pool errors, carrying an optional message and no other state.
 */
package com.icbc.hsmv.socket.base;

public class ConnectionPoolException extends Exception {
    private static final long serialVersionUID = -5903319061891497470L;

    public ConnectionPoolException() {
    }

    public ConnectionPoolException(String s) {
        super(s);
    }
}
