/*
 * Wraps the system WifiManager for the portal flow: turn WiFi on, scan, keep only results whose
 * SSID is in a given list, add a matching open hotspot and connect to it. getScanResults only sees
 * what the last finished scan found, and connectWifi takes the id that addWifi returned. Each
 * getInstance call builds a new wrapper.
 */
package cn.pelvetix.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * WiFi控制:打开、扫描、添加并连接热点
 */
public class WifiControl {
    private WifiManager wifiManager;

    private WifiControl(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiControl getInstance(Context context) {
        return new WifiControl(context);
    }

    public void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void scanWifi() {
        wifiManager.startScan();
    }

    /**
     * 扫描结果中SSID在ssids里的热点
     */
    public List<ScanResult> getScanResults(String[] ssids) {
        List<String> names = Arrays.asList(ssids);
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (ScanResult result : wifiManager.getScanResults()) {
            // Every access point with a listed SSID is kept, so one SSID served by several APs
            // appears several times, in scan order.
            if (names.contains(result.SSID)) {
                results.add(result);
            }
        }
        return results;
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public boolean isConnectedWifi(ScanResult result) {
        WifiInfo info = getConnectionInfo();
        // WifiInfo reports the SSID in double quotes while ScanResult does not, so the quotes are
        // stripped before comparing.
        return info != null && result.SSID.equals(removeDoubleQuotes(info.getSSID()));
    }

    /**
     * 添加为开放热点,返回其networkId
     */
    public int addWifi(ScanResult result) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a plain-text SSID wrapped in double quotes, and KeyMgmt.NONE
        // marks it open; addNetwork returns -1 on failure.
        config.SSID = "\"" + result.SSID + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return wifiManager.addNetwork(config);
    }

    public void connectWifi(int netId) {
        wifiManager.enableNetwork(netId, true);
    }

    public String getBSSID() {
        return getConnectionInfo().getBSSID();
    }

    public static String removeDoubleQuotes(String ssid) {
        // Strips one pair of enclosing quotes, so a quoted ChinaNet becomes ChinaNet, while a lone
        // quote character or null comes back unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
