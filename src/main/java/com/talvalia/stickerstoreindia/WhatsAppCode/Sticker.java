/*
 * Holds one sticker's image file name and emojis; the provider returns the name as
 * sticker_file_name and the emojis comma-joined, with a null list giving an empty string.
 */
package com.talvalia.stickerstoreindia.WhatsAppCode;

import java.util.List;

public class Sticker {
    private String imageFileName;
    private List<String> emojis;

    public Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public List<String> getEmojis() {
        return emojis;
    }

    public void setEmojis(List<String> emojis) {
        this.emojis = emojis;
    }
}
