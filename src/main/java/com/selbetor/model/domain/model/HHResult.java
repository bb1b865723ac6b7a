/*
 * Plain bean for the service's reply, an int status and a message. The class itself does not test
 * the status against 200.
 */
package com.selbetor.model.domain.model;

/**
 * Reply of the video-doctor service; status 200 means accepted.
 */
public class HHResult {

    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
