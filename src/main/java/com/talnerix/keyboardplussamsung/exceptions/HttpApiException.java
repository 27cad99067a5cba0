/*
 * Checked exception that carries only a detail message, with no cause.
 */
package com.talnerix.keyboardplussamsung.exceptions;

public class HttpApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpApiException(String detailMessage) {
        super(detailMessage);
    }
}
