/*
 * Holds one pack's metadata and its stickers; StickerContentProvider reads every getter to fill
 * its metadata and sticker cursors. The constructor sets all fields but stickers, which stays null
 * until setStickers, and readers such as the provider treat null as no stickers. Only
 * trayImageFile and stickers have setters, so the identity and text fields are fixed once built.
 */
package com.talvalia.stickerstoreindia.WhatsAppCode;

import java.util.List;

/**
 * A saved pack. Gson stores it by these field names (Prefs, DataArchiver), so renaming a field
 * loses saved data.
 */
public class StickerPack {
    /**
     * Also the folder name under filesDir, and the value that metadata/<id> and stickers/<id> are
     * matched against.
     */
    private String identifier;
    private String name;
    private String publisher;
    /**
     * A file name inside filesDir/<identifier>/, reported as sticker_pack_icon.
     */
    private String trayImageFile;
    private String publisherEmail;
    private String publisherWebsite;
    private String privacyPolicyWebsite;
    private String licenseAgreementWebsite;
    private List<Sticker> stickers;

    public StickerPack(String identifier, String name, String publisher, String trayImageFile,
                       String publisherEmail, String publisherWebsite, String privacyPolicyWebsite,
                       String licenseAgreementWebsite) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getTrayImageFile() {
        return trayImageFile;
    }

    public void setTrayImageFile(String trayImageFile) {
        this.trayImageFile = trayImageFile;
    }

    public String getPublisherEmail() {
        return publisherEmail;
    }

    public String getPublisherWebsite() {
        return publisherWebsite;
    }

    public String getPrivacyPolicyWebsite() {
        return privacyPolicyWebsite;
    }

    public String getLicenseAgreementWebsite() {
        return licenseAgreementWebsite;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }
}
