/*
 * Holder for the client id and secret sent to get a Nalon access token. It is filled either by the
 * two-argument constructor or by the setters.
 */
package com.selbetor.model.domain.nalon;

/**
 * Body of the Nalon client-credentials token request.
 */
public class ClientTokenRequest {

    private String clientId;
    private String clientSecret;

    /**
     * No-argument constructor, for libraries that create the object first and fill its fields
     * afterwards.
     */
    public ClientTokenRequest() {
    }

    public ClientTokenRequest(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
