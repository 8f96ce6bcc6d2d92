/*
 * Wraps one boolean, sent with "type" BooleanResponse through the subtype mapping of
 * AbstractResponse.
 */
package com.renriza.cloud.shared.bean;

/**
 * Yes/no reply of the Controller.
 */
public class BooleanResponse extends AbstractResponse {

    private boolean booleanValue;

    /**
     * A JSON reader needs this constructor; the value starts false.
     */
    public BooleanResponse() {
    }

    public BooleanResponse(boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(boolean booleanValue) {
        this.booleanValue = booleanValue;
    }
}
