/*
 * Checked exception with two constructors, one taking only a message and one also keeping the
 * cause that led to the failure.
 */
package com.renriza.ws.client;

/**
 * A web-service request to the server failed.
 */
public class FortifyWebServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public FortifyWebServiceException(String message) {
        super(message);
    }

    public FortifyWebServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
