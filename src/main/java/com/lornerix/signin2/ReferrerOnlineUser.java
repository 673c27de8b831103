/*
 * Mutable holder for the referrer record: muid, mac, androidid and the raw value. Each field has a
 * setter, so one instance can be updated in place instead of being rebuilt.
 */
package com.lornerix.signin2;

/**
 * The device ids sent to the referrer server, and the raw referrer data stored for them.
 */
public class ReferrerOnlineUser {
    private String muid;
    private String mac;
    private String androidid;
    private String raw;

    public ReferrerOnlineUser(String muid, String mac, String androidid, String raw) {
        this.muid = muid;
        this.mac = mac;
        this.androidid = androidid;
        this.raw = raw;
    }

    public String getMuid() {
        return muid;
    }

    public void setMuid(String muid) {
        this.muid = muid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getAndroidid() {
        return androidid;
    }

    public void setAndroidid(String androidid) {
        this.androidid = androidid;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }
}
