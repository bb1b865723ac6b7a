package com.selbetor.model.domain.model;

/**
 * A third party that receives ECG records (e.g. the video-doctor service), with the client id
 * and key that go into the links sent to it.
 */
public class ThirdAgency {

    private Long id;
    private String name;
    private String clientId;
    private String inKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getInKey() {
        return inKey;
    }

    public void setInKey(String inKey) {
        this.inKey = inKey;
    }
}
