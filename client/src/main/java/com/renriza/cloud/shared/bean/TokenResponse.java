package com.renriza.cloud.shared.bean;

/**
 * Reply to a job submission: the job token and an optional message for the user.
 */
public class TokenResponse extends AbstractResponse {

    private String token;
    private String detailsMessage;

    public TokenResponse() {
    }

    public TokenResponse(String token, String detailsMessage) {
        this.token = token;
        this.detailsMessage = detailsMessage;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDetailsMessage() {
        return detailsMessage;
    }

    public void setDetailsMessage(String detailsMessage) {
        this.detailsMessage = detailsMessage;
    }
}
