/*
 * Wraps one message string. The no-argument constructor leaves it null and the setter can fill it
 * in later.
 */
package com.renriza.cloud.shared.bean;

/**
 * Message reply of the Controller.
 */
public class StringResponse extends AbstractResponse {

    private String message;

    public StringResponse() {
    }

    public StringResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
