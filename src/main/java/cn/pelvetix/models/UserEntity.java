/*
 * Collects the fields one portal login needs: hotspot SSID and portal address, the user's phone
 * and password, client IP and MAC, AP MAC and BSSID, and the phone's IMEI and IMSI.
 * PortalResponse.responsePortalInfo fills the portal address, SSID, user IP, user MAC and AP MAC
 * from the redirect; PortalRequest.requestLogin posts the mobile, password and the other fields,
 * so those must be set through the setters first. Unset fields stay null and go out as empty form
 * values.
 */
package cn.pelvetix.models;

import java.io.Serializable;

/**
 * 用户上网认证信息
 */
public class UserEntity implements Serializable, Cloneable {
    private String ssid;
    private String portalIp;
    private String mobile;
    private String password;
    private String userIp;
    private String userMac;
    private String apMac;
    private String bssid;
    private String imei;
    private String imsi;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPortalIp() {
        return portalIp;
    }

    public void setPortalIp(String portalIp) {
        this.portalIp = portalIp;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public String getUserMac() {
        return userMac;
    }

    public void setUserMac(String userMac) {
        this.userMac = userMac;
    }

    public String getApMac() {
        return apMac;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    /**
     * A field-by-field copy through Object.clone; the fields are immutable Strings, so setters on
     * the copy never affect the original, and the catch is unreachable because the class
     * implements Cloneable.
     */
    @Override
    public UserEntity clone() {
        try {
            return (UserEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
