/*
 * Unchecked exception the client throws on setup failures, optionally wrapping a cause.
 */
package com.qcloud.cmq;

public class CMQClientException extends RuntimeException {

	public CMQClientException(String message) {
		super(message);
	}

	public CMQClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
