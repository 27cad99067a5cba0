/*
 * An HttpApiException subtype that carries only a detail message.
 */
package com.talnerix.keyboardplussamsung.exceptions;

public class HttpApiError extends HttpApiException {

	private static final long serialVersionUID = 1L;

	public HttpApiError(String detailMessage) {
		super(detailMessage);
	}
	
}
