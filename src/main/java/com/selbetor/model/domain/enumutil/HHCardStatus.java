package com.selbetor.model.domain.enumutil;

/**
 * State of a video-doctor card. A card given away stays locked until the receiver accepts or
 * rejects it. getText() is shown on the package lists.
 */
public enum HHCardStatus {
    unUsed("未使用"),
    used("已使用"),
    locked("已锁定");

    private final String text;

    HHCardStatus(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
