/*
 * Checked exception pairing a message with a result code that fetchRecord returns.
 */
package com.telravio.directcontrol.sso;

public class SsoException extends Exception {
    protected int errorCode;

    public SsoException(int code, String message) {
        super(message);

        errorCode = code;
    }
}
