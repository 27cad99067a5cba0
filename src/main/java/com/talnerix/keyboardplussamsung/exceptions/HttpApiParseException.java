/*
 * Another HttpApiException subtype that only passes a detail message up.
 */
package com.talnerix.keyboardplussamsung.exceptions;

public class HttpApiParseException extends HttpApiException {
	private static final long serialVersionUID = 1L;

	public HttpApiParseException(String detailMessage) {
		super(detailMessage);
	}
}
