// Stand-in for the chat UI kit's EaseAvatarOptions: how avatars (EaseImageView) are drawn app-wide.
package com.hyphenate.easeui.domain;

/**
 * The avatar look the app sets once on EaseUI and the lists apply to each EaseImageView.
 * A zero value means "leave the view as it is" (the callers skip zero values).
 * Shapes: 0 none, 1 circle, 2 rounded rectangle (see EaseImageView).
 */
public class EaseAvatarOptions {
    private int avatarShape;
    private int avatarRadius;
    private int avatarBorderColor;
    private int avatarBorderWidth;

    public int getAvatarShape() {
        return avatarShape;
    }

    public void setAvatarShape(int avatarShape) {
        this.avatarShape = avatarShape;
    }

    public int getAvatarRadius() {
        return avatarRadius;
    }

    public void setAvatarRadius(int avatarRadius) {
        this.avatarRadius = avatarRadius;
    }

    public int getAvatarBorderColor() {
        return avatarBorderColor;
    }

    public void setAvatarBorderColor(int avatarBorderColor) {
        this.avatarBorderColor = avatarBorderColor;
    }

    public int getAvatarBorderWidth() {
        return avatarBorderWidth;
    }

    public void setAvatarBorderWidth(int avatarBorderWidth) {
        this.avatarBorderWidth = avatarBorderWidth;
    }
}
