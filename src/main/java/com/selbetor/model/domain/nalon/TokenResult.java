package com.selbetor.model.domain.nalon;

/**
 * Reply of the Nalon token request: the access token sent as "Bearer <accessToken>" and its
 * lifetime in seconds.
 */
public class TokenResult {

    private String accessToken;
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }
}
