package com.selbetor.model.domain.enumutil;

/**
 * How the owner got a video-doctor card. getText() is shown after "来源：".
 */
public enum HHCardSource {
    purchase("购买"),
    gift("赠送");

    private final String text;

    HHCardSource(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
