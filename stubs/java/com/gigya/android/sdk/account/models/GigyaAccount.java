package com.gigya.android.sdk.account.models;

/**
 * Stand-in for the Gigya account model: the signed identity of a login. The setters are for the
 * Gigya stand-in that fills it.
 */
public class GigyaAccount {
    private String UID;
    private String UIDSignature;
    private String signatureTimestamp;
    private String socialProviders;
    private final Profile profile = new Profile();

    public String getUID() {
        return UID;
    }

    public String getUIDSignature() {
        return UIDSignature;
    }

    public String getSignatureTimestamp() {
        return signatureTimestamp;
    }

    public String getSocialProviders() {
        return socialProviders;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setUID(String uid) {
        UID = uid;
    }

    public void setUIDSignature(String uidSignature) {
        UIDSignature = uidSignature;
    }

    public void setSignatureTimestamp(String timestamp) {
        signatureTimestamp = timestamp;
    }

    public void setSocialProviders(String providers) {
        socialProviders = providers;
    }
}
