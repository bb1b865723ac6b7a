package com.selbetor.model.domain.enumutil;

/**
 * Which client app talks to the server. name() is sent where the server wants the app key
 * (uploadInfo, getNewVersion); getText() is the app name that the SMS gateway signs with.
 */
public enum AppType {
    anYYVideoDoctor("视频医生"),
    patientApp("患者端");

    private final String text;

    AppType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
