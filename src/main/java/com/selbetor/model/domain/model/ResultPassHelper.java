package com.selbetor.model.domain.model;

/**
 * Generic name/value reply of the server. The name is "success" or "error"; the value carries
 * the result (a new id, an order string, a message) or the error key ("timeout",
 * "oauth_token_error", "invalid_client", ...).
 */
public class ResultPassHelper {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Sets both properties and returns this helper, so a reply can be built in one expression.
     */
    public ResultPassHelper setProps(String name, String value) {
        this.name = name;
        this.value = value;
        return this;
    }
}
